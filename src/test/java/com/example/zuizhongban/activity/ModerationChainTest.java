/*
 * Drives MainTabActivity under Robolectric through one recorded take and checks what the chain
 * leaves behind: the uploaded original, its audit record, the recognition cache, toasts and the
 * media player. Before each test, static state on MyApplication, the moderation manager singleton
 * and the recognition cache are reset, and the signed-in user and permissions are put in place
 * before the activity is built. Each test then records through recordTake and polls with
 * TestSupport.await, because upload, moderation and recognition finish later than the main
 * looper's idling. Teardown destroys the activity, clears the microphone source and nulls the
 * singleton so an injected manager cannot leak into the next test.
 */
package com.example.zuizhongban.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.TestSupport;
import com.example.zuizhongban.util.AnswerServer;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.example.zuizhongban.util.VoiceModerationManager;
import com.example.zuizhongban.util.VoiceModerationManagerTest;
import com.example.zuizhongban.util.VoiceRecognitionCache;
import com.example.zuizhongban.util.VoiceRecognitionCacheTest;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.Map;

/**
 * The moderation chain MainTabActivity runs for a take made as the trial tab makes it: upload of the original to the object
 * store, its audit record, moderation, speech-to-text into the cache, and playback of the changed voice once
 * moderation has passed.
 */
@RunWith(RobolectricTestRunner.class)
public class ModerationChainTest {

    /**
     * Stored as JSON under the "user" preference so the activity starts with a signed-in user who
     * is neither VIP (vip 0) nor admin.
     */
    private static final String USER = "{\"id\":7,\"name\":\"13800138000\",\"nick\":\"用户8000\",\"vip\":0,\"isAdmin\":false}";

    private ActivityController<MainTabActivity> controller;
    private MainTabActivity activity;

    @BeforeClass
    public static void server() throws Exception {
        // Started once for the whole class, before any activity exists, so every test talks to the
        // same stub.
        TestSupport.startServer();
    }

    @Before
    public void start() throws Exception {
        // Static fields on MyApplication outlive a single test in the same JVM, so they are reset
        // before each new activity is built.
        MyApplication.mUserData = null;
        MyApplication.isCe = false;
        // Clears the singleton so the two tests that inject nothing never see the
        // AnswerServer-backed manager of the failed-moderation test.
        moderationManager(null);
        // Restarting the cache makes counts start from nothing, which the exact "总计:1" statistic
        // in failedRecognitionIsMarkedFailedAndStillPlays relies on.
        VoiceRecognitionCacheTest.restart();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        // Preferences are written before setup() so they are already in place when the activity is
        // created.
        SharePreferenceUtils.put(app, "fi", true);
        SharePreferenceUtils.put(app, "user", USER);
        // Every data source reports a 1000 ms duration, so the shadow player can prepare and start
        // whatever file the activity plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildActivity(MainTabActivity.class).setup();
        activity = controller.get();
        // The screen settles (the floating window is restored 1.2 s after resuming) before the user records.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @After
    public void stop() throws Exception {
        // Lifecycle steps run in the order Android uses: pause, then stop, then destroy.
        controller.pause().stop().destroy();
        // Without clearing, the tone or silence source of this test would keep feeding the next
        // test's recorder.
        ShadowAudioRecord.clearSource();
        moderationManager(null);
    }

    /**
     * Writes the private static field "instance" by reflection; passing null clears it, and
     * passing a manager makes every later lookup of the singleton use that manager.
     */
    private static void moderationManager(VoiceModerationManager manager) throws Exception {
        Field instance = VoiceModerationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, manager);
    }

    /**
     * A 1.5 s take as the trial tab's record button makes it: the press marks a trial and has the activity record
     * without the automatic voice change, the release stops and ends the recorder. The microphone hears a 440 Hz
     * tone or silence (and gives out after 5 s of sound, should the clock run away).
     */
    private void recordTake(boolean tone) {
        // Counts shorts handed out; past 16000 * 5 = 80000 shorts (5 s at 16 kHz) each read
        // returns -1.
        AtomicInteger heard = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                if (heard.addAndGet(sizeInShorts) > 16000 * 5) {
                    return -1;
                }
                for (int i = 0; i < sizeInShorts; i++) {
                    // A 440 Hz sine at amplitude 8000 sampled at 16 kHz; i restarts at 0 on every
                    // read, so the phase restarts with each buffer, and the silent case fills
                    // zeros.
                    audioData[offsetInShorts + i] = tone ? (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0)) : 0;
                }
                return sizeInShorts;
            }
        });
        // The trial flag is set and the record file cleared before recording starts, so this take
        // gets a new file rather than reusing the last one.
        MyApplication.isCe = true;
        activity.setRecordFile(null);
        activity.startRecordWithCustomBehavior(false);
        // Advancing the main looper by 1500 ms gives the take its length, which the recognition
        // result later reports as 1.5 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        activity.isHere = true;
        activity.stopRecord();
        activity.destroyRecord();
    }

    /**
     * Scans every audit record and returns the first whose original_url matches, or null when none
     * does.
     */
    private static Map<String, String> auditRecordOf(String originalUrl) throws Exception {
        for (Map<String, String> record : VoiceModerationManagerTest.auditRecords().values()) {
            if (originalUrl.equals(record.get("original_url"))) {
                return record;
            }
        }
        return null;
    }

    private void assertPlaysTheChangedVoice() throws Exception {
        // Playback only begins once moderation has passed, so this waits up to 20 s for the player
        // to exist.
        assertTrue("no playback", TestSupport.await(() -> activity.mediaPlayer != null, 20000));
        ShadowMediaPlayer player = shadowOf(activity.mediaPlayer);
        // The player must be reading successFile, the changed voice, and not the raw recordFile.
        assertEquals(DataSource.toDataSource(activity.successFile.getAbsolutePath()), player.getDataSource());
        // PLAYBACK_COMPLETED is also accepted because the 1000 ms duration from the media info
        // provider may already have run out by the time this is checked.
        assertTrue(player.getState().toString(), player.getState() == ShadowMediaPlayer.State.STARTED
                || player.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
    }

    private String pref(String key) {
        // Gives null when the key is missing; a stored value that is not a String would fail the
        // cast.
        return (String) SharePreferenceUtils.get(activity, key, null);
    }

    @Test
    public void passedModerationRecognisesTheTakeAndPlaysTheChangedVoice() throws Exception {
        recordTake(true);
        assertPlaysTheChangedVoice();
        assertTrue(activity.isAudioModerationPassed);
        assertTrue(ShadowToast.showedToast("🎵 正在播放变声效果"));

        // Downloads the uploaded original from its URL and compares it byte for byte with the
        // local take, proving that the upload is intact.
        String original = pref("last_original_audio_url");
        try (InputStream in = new URL(original).openStream()) {
            assertArrayEquals(Files.readAllBytes(activity.recordFile.toPath()), in.readAllBytes());
        }
        Map<String, String> record = auditRecordOf(original);
        assertNotNull(record);
        // The record is updated after the upload, so the check polls up to 5 s until the status is
        // "通过" and the processed_url equals the preference.
        assertTrue(TestSupport.await(() -> "通过".equals(record.get("status"))
                && record.get("processed_url") != null && record.get("processed_url").equals(pref("last_processed_audio_url")), 5000));

        VoiceRecognitionCache cache = VoiceRecognitionCache.getInstance(activity);
        String take = activity.recordFile.getAbsolutePath();
        // Recognition writes the cache asynchronously, so the test waits up to 10 s before reading
        // the result for this take's path.
        assertTrue(TestSupport.await(() -> cache.getRecognitionResult(take) != null, 10000));
        assertTrue(cache.getRecognitionResult(take).startsWith("录音时长1.5秒"));
        assertTrue(ShadowToast.showedToast("AI生成内容: " + cache.getRecognitionResult(take)));
    }

    @Test
    public void failedModerationCachesStarsForTheTakeAndNothingPlays() throws Exception {
        AnswerServer service = new AnswerServer();
        try {
            // The injected manager talks to a local AnswerServer; its first queued answer
            // acknowledges the submission, and the second returns a profanity label; any later
            // request gets a 500.
            moderationManager(VoiceModerationManagerTest.managerAt(service));
            service.answers.add(VoiceModerationManagerTest.submitted());
            service.answers.add(VoiceModerationManagerTest.result("{\"Labels\":\"profanity\",\"Text\":\"骂人\"}"));
            recordTake(true);
            // The refusal toast shows "***" in place of the text, and the cache keeps "***" for
            // the take.
            assertTrue(TestSupport.await(() -> ShadowToast.showedToast("音频内容不符合规范: ***"), 20000));
            String take = activity.recordFile.getAbsolutePath();
            assertEquals("***", VoiceRecognitionCache.getInstance(activity).getRecognitionResult(take));

            // The voice change still runs after a refusal, so the processed URL preference
            // appears.
            assertTrue("no voice change", TestSupport.await(() -> pref("last_processed_audio_url") != null, 20000));
            // A predicate that is never true just waits 1.5 s, giving any late playback or
            // recognition time to show before the checks below.
            TestSupport.await(() -> false, 1500);
            assertFalse(activity.isAudioModerationPassed);
            assertNull(activity.mediaPlayer);
            // Checked again after the wait to show that a later recognition did not overwrite the
            // stars.
            assertEquals("***", VoiceRecognitionCache.getInstance(activity).getRecognitionResult(take));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            service.stop();
        }
    }

    @Test
    public void failedRecognitionIsMarkedFailedAndStillPlays() throws Exception {
        // A silent take makes recognition fail while the rest of the chain carries on.
        recordTake(false);
        assertTrue(TestSupport.await(() -> ShadowToast.showedToast("语音识别失败"), 20000));
        VoiceRecognitionCache cache = VoiceRecognitionCache.getInstance(activity);
        String take = activity.recordFile.getAbsolutePath();
        assertNull(cache.getRecognitionResult(take));
        assertFalse(cache.isRecognizing(take));
        // One entry, zero in progress, zero successes and one failure: a failure is counted, and
        // no result is stored.
        assertEquals("缓存统计 - 总计:1, 识别中:0, 成功:0, 失败:1", cache.getCacheStats());
        // A recognition failure does not block playback of the changed voice.
        assertPlaysTheChangedVoice();
    }
}
