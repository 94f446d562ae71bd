package com.example.zuizhongban.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** How VoiceRecognitionCache keeps results and which stored result each lookup finds. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecognitionCacheTest {

    private static final String REC = "/data/user/0/com.example.zuizhongban/files/audio/";
    private VoiceRecognitionCache cache;

    @Before
    public void freshCache() throws Exception {
        cache = restart();
    }

    /** The cache as the app finds it after a restart: a new instance that loads what was saved. */
    public static VoiceRecognitionCache restart() throws Exception {
        Field instance = VoiceRecognitionCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return VoiceRecognitionCache.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void recognitionStatesArePersistedAndExpireAfterADay() throws Exception {
        String a = REC + "1753054145324.wav";
        String b = REC + "1753054146000.wav";
        cache.startRecognition(a);
        assertTrue(cache.isRecognizing(a));
        assertFalse(cache.hasRecognitionResult(a));
        cache.putRecognitionResult(a, "你好");
        assertFalse(cache.isRecognizing(a));
        assertEquals("你好", cache.getRecognitionResult(a));
        cache.markRecognitionFailed(a, "识别失败 err_no=3301");
        assertNull(cache.getRecognitionResult(a));
        assertFalse(cache.hasRecognitionResult(a));
        cache.putRecognitionResult(b, "再见");
        cache.startRecognition(b);
        assertNull(cache.getRecognitionResult(b));
        cache.putRecognitionResult(b, "再见");

        cache = restart();
        assertEquals("再见", cache.getRecognitionResult(b));
        assertEquals("缓存统计 - 总计:2, 识别中:0, 成功:1, 失败:1", cache.getCacheStats());
        cache.removeCache(a);
        assertEquals("缓存统计 - 总计:1, 识别中:0, 成功:1, 失败:0", cache.getCacheStats());

        long now = System.currentTimeMillis();
        RuntimeEnvironment.getApplication().getSharedPreferences("voice_recognition_cache", Context.MODE_PRIVATE).edit()
                .putString("recognition_cache", "{\"" + a + "\":" + item("旧", now - 25 * 3600_000L)
                        + ",\"" + b + "\":" + item("新", now - 23 * 3600_000L) + "}").commit();
        cache = restart();
        assertNull(cache.getRecognitionResult(a));
        assertEquals("新", cache.getRecognitionResult(b));
        cache = restart();
        assertEquals("缓存统计 - 总计:1, 识别中:0, 成功:1, 失败:0", cache.getCacheStats());
    }

    private static String item(String text, long timestamp) {
        return "{\"recognizedText\":\"" + text + "\",\"timestamp\":" + timestamp + ",\"recognitionSuccess\":true}";
    }

    @Test
    public void latestResultIsTheNewestSuccessfulOne() throws Exception {
        assertNull(cache.getLatestRecognitionResult());
        cache.putRecognitionResult(REC + "a.wav", "甲");
        Thread.sleep(5);
        cache.putRecognitionResult(REC + "b.wav", "乙");
        assertEquals("乙", cache.getLatestRecognitionResult());
        cache.markRecognitionFailed(REC + "b.wav", "失败");
        assertEquals("甲", cache.getLatestRecognitionResult());
    }

    @Test
    public void patternMatchesTheSameTimestampOrARecordingUpToFiveSecondsEarlier() {
        cache.putRecognitionResult(REC + "1753054145324.wav", "甲");
        cache.putRecognitionResult("/storage/emulated/0/voice_messages/1753054200000_voice.mp3", "包");

        assertEquals("甲", cache.findRecognitionResultByPattern("1753054145324_processed.aac"));
        assertEquals("甲", cache.findRecognitionResultByPattern("1753054150324.m4a"));
        assertNull(cache.findRecognitionResultByPattern("1753054150325.m4a"));
        assertNull(cache.findRecognitionResultByPattern("1753054145000.m4a"));
        assertNull(cache.findRecognitionResultByPattern("1753054145324_voice.mp3"));
        assertNull(cache.findRecognitionResultByPattern("output.m4a"));
        // A voice pack result is never taken for a recording made just after it.
        assertNull(cache.findRecognitionResultByPattern("1753054201000.m4a"));

        cache.markRecognitionFailed(REC + "1753054145324.wav", "失败");
        assertNull(cache.findRecognitionResultByPattern("1753054145324.m4a"));
    }

    @Test
    public void historyTimeMatchesFileTimestampThenRelatedFileThenNearestWithinFiveMinutes() throws Exception {
        cache.putRecognitionResult(REC + "1753054145324.wav", "甲");
        long stored = System.currentTimeMillis();

        assertEquals("甲", cache.findRecognitionResultByHistoryTime(0, "1753054145324_御姐.wav"));
        // Files recorded within 30 s of each other are related; the history entry may be up to 5 minutes later.
        assertEquals("甲", cache.findRecognitionResultByHistoryTime(stored + 60_000, "1753054170000.aac"));
        assertNull(cache.findRecognitionResultByHistoryTime(stored + 301_000, "1753054170000.aac"));
        assertNull(cache.findRecognitionResultByHistoryTime(stored - 1_000, "1753054170000.aac"));

        cache = restartEmpty();
        cache.putRecognitionResult(REC + "a.wav", "甲");
        Thread.sleep(30);
        cache.putRecognitionResult(REC + "b.wav", "乙");
        long now = System.currentTimeMillis() + 1_000;
        assertEquals("乙", cache.findRecognitionResultByHistoryTime(now, "c.wav"));
        // A temporary recording is related to an output file and wins over a nearer unrelated result.
        cache.putRecognitionResult(REC + "temp.m4a", "临时");
        Thread.sleep(30);
        cache.putRecognitionResult(REC + "d.wav", "丁");
        assertEquals("临时", cache.findRecognitionResultByHistoryTime(System.currentTimeMillis() + 1_000, "output_御姐.wav"));
    }

    private static VoiceRecognitionCache restartEmpty() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("voice_recognition_cache", Context.MODE_PRIVATE)
                .edit().clear().commit();
        return restart();
    }

    @Test
    public void voicePackResultsAreClearedAndRecordingsKept() {
        String internal = REC + "1753054145324.wav";
        String pack = "/storage/emulated/0/voice_messages/1_voice.mp3";
        String packAac = "/storage/emulated/0/Download/2_voice.aac";
        String appData = "/storage/emulated/0/Android/data/com.example.zuizhongban/cache/3_voice_x.m4a";
        String internalPack = "/data/user/0/com.example.zuizhongban/files/voice_messages/4_voice.mp3";
        for (String path : new String[]{internal, pack, packAac, appData, internalPack}) {
            cache.putRecognitionResult(path, "文字");
        }

        cache.cleanupPotentialPollutedCache();
        assertNull(cache.getRecognitionResult(pack));
        assertNull(cache.getRecognitionResult(packAac));
        assertEquals("文字", cache.getRecognitionResult(appData));
        assertEquals("文字", cache.getRecognitionResult(internalPack));

        cache.clearAllVoicePackageCache();
        assertNull(cache.getRecognitionResult(appData));
        assertEquals("文字", cache.getRecognitionResult(internal));
        assertEquals("文字", cache.getRecognitionResult(internalPack));
    }
}
