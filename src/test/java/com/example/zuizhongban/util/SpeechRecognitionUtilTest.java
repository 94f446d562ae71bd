package com.example.zuizhongban.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.content.Intent;
import android.media.AudioFormat;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.example.zuizhongban.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Outcomes of SpeechRecognitionUtil: file checks, the system recognizer's answers, and the simulated recognition. */
@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionUtilTest {

    private final List<String> calls = java.util.Collections.synchronizedList(new ArrayList<>());
    private final SpeechRecognitionUtil.RecognitionCallback callback = new SpeechRecognitionUtil.RecognitionCallback() {
        @Override
        public void onSuccess(String text) {
            calls.add("success|" + text);
        }

        @Override
        public void onError(String error) {
            calls.add("error|" + error);
        }
    };

    private ParcelFileDescriptor source;

    /** Starts a recognition and checks that the recognizer is handed the file's audio (16 kHz mono 16-bit), not the microphone. */
    private ShadowSpeechRecognizer start(File file) throws Exception {
        SpeechRecognitionUtil.recognizeAudioFile(RuntimeEnvironment.getApplication(), file, callback);
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Intent intent = recognizer.getLastRecognizerIntent();
        assertEquals(3, intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        source = intent.getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, ParcelFileDescriptor.class);
        assertArrayEquals(Files.readAllBytes(file.toPath()), new FileInputStream(source.getFileDescriptor()).readAllBytes());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, intent.getIntExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, 0));
        assertEquals(1, intent.getIntExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 0));
        assertEquals(16000, intent.getIntExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 0));
        return recognizer;
    }

    private static Bundle results(String... texts) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return bundle;
    }

    @Test
    public void systemRecognizerGivesTheFirstCandidateOrAnError() throws Exception {
        File file = SmartSpeechRecognizerTest.wav("speech.wav", 1, 8000);
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");

        ShadowSpeechRecognizer recognizer = start(file);
        recognizer.triggerOnResults(results("今天天气不错", "今天天气不措"));
        assertTrue(recognizer.isDestroyed());
        assertFalse(source.getFileDescriptor().valid());
        start(file).triggerOnResults(results());
        start(file).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        start(file).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        start(file).triggerOnError(99);
        assertEquals(Arrays.asList("success|今天天气不错", "error|无法识别音频内容", "error|语音识别失败: 网络错误",
                "error|语音识别失败: 无法识别", "error|语音识别失败: 未知错误"), calls);
    }

    @Test
    public void missingLongOrUnreadableFilesAreRefusedBeforeRecognition() throws Exception {
        File file = SmartSpeechRecognizerTest.wav("long.wav", 0.1, 8000);
        SpeechRecognitionUtil.recognizeAudioFile(RuntimeEnvironment.getApplication(), new File(file.getParent(), "none.wav"), callback);
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "60001");
        SpeechRecognitionUtil.recognizeAudioFile(RuntimeEnvironment.getApplication(), file, callback);
        File broken = SmartSpeechRecognizerTest.wav("broken.wav", 0.1, 8000);
        ShadowMediaMetadataRetriever.addException(org.robolectric.shadows.util.DataSource.toDataSource(broken.getAbsolutePath()),
                new IllegalArgumentException("bad file"));
        SpeechRecognitionUtil.recognizeAudioFile(RuntimeEnvironment.getApplication(), broken, callback);
        assertEquals(Arrays.asList("error|音频文件不存在", "error|音频文件格式不支持或时长过长", "error|音频文件格式不支持或时长过长"), calls);
        assertEquals(null, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void simulatedRecognitionAnswersAfterTwoSecondsFromTheFileName() throws Exception {
        File file = SmartSpeechRecognizerTest.wav("1753054145324.wav", 0.1, 8000);
        SpeechRecognitionUtil.mockRecognizeAudioFile(RuntimeEnvironment.getApplication(), new File(file.getParent(), "none.wav"), callback);
        assertEquals(Arrays.asList("error|音频文件不存在"), calls);
        calls.clear();
        SpeechRecognitionUtil.mockRecognizeAudioFile(RuntimeEnvironment.getApplication(), file, callback);
        SpeechRecognitionUtil.mockRecognizeAudioFile(RuntimeEnvironment.getApplication(), file, callback);
        Thread.sleep(1500);
        assertTrue(calls.isEmpty());
        assertTrue(TestSupport.await(() -> calls.size() == 2, 5000));
        assertEquals(calls.get(0), calls.get(1));
        assertTrue(calls.get(0), calls.get(0).startsWith("success|") && calls.get(0).length() > 8);
    }
}
