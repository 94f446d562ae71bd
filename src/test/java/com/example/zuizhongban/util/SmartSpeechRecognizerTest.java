/*
 * Tests SmartSpeechRecognizer against two servers: the shared stub, which is the default origin,
 * and an AnswerServer that stands in for the speech service and replays queued answers. recognize
 * points the "zuizhongban.server" system property at a chosen origin for one call, always restores
 * the stub, and collects callbacks as tagged strings. outcome queues one answer, checks that the
 * first callback is the progress message and returns the second. wav writes the test audio into
 * the app's files directory.
 */
package com.example.zuizhongban.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.example.zuizhongban.TestSupport;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** Outcomes of SmartSpeechRecognizer and the BaiduSpeechRecognizer request under it. */
@RunWith(RobolectricTestRunner.class)
public class SmartSpeechRecognizerTest {

    private static String stubServer;
    private static AnswerServer speech;

    @BeforeClass
    public static void startServers() throws Exception {
        stubServer = TestSupport.startServer();
        speech = new AnswerServer();
    }

    @AfterClass
    public static void stopSpeech() {
        speech.stop();
    }

    /** A 16 kHz mono 16-bit WAV of a 440 Hz tone (amplitude 0 gives silence). */
    public static File wav(String name, double seconds, int amplitude) throws Exception {
        // One second gives 16000 samples, 32000 data bytes and a 32044-byte file.
        int samples = (int) (16000 * seconds);
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is 36 plus the data length; fmt chunk 16, PCM (1), mono, 16000 Hz, byte rate
        // 32000 = 16000 × 2, block align 2, 16 bits, then the data length.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            // Each sample is amplitude × sin truncated to a short; amplitude 0 gives all zeros.
            b.putShort((short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 16000)));
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    /** Runs one recognition and gives the callbacks in order: "progress|..", then "success|.." or "error|..". */
    private static List<String> recognize(File file, String origin) throws Exception {
        List<String> calls = new ArrayList<>();
        // The property is reset to the stub in finally so later calls and tests go to the stub
        // even if this one throws.
        System.setProperty("zuizhongban.server", origin);
        try {
            SmartSpeechRecognizer.recognizeAudioFile(RuntimeEnvironment.getApplication(), file,
                    new SmartSpeechRecognizer.RecognitionCallback() {
                        @Override
                        public void onSuccess(String result) {
                            calls.add("success|" + result);
                        }

                        @Override
                        public void onError(String error) {
                            calls.add("error|" + error);
                        }

                        @Override
                        public void onProgress(String message) {
                            calls.add("progress|" + message);
                        }
                    });
        } finally {
            System.setProperty("zuizhongban.server", stubServer);
        }
        // Waits up to 10 s for the first callback that is not progress, since the outcome arrives
        // asynchronously.
        assertTrue("no outcome", TestSupport.await(() -> calls.stream().anyMatch(c -> !c.startsWith("progress|")), 10000));
        return calls;
    }

    private static String outcome(File file, String answer) throws Exception {
        speech.answers.add(answer);
        List<String> calls = recognize(file, speech.origin);
        assertEquals("progress|正在使用百度语音识别...", calls.get(0));
        return calls.get(1);
    }

    @Test
    public void speechIsSentWithTheKeyAndTheResultLosesFillerWords() throws Exception {
        File tone = wav("tone.wav", 1, 8000);
        // The stub answers a real tone with a success that describes the take: its duration, 1.0
        // s, and its average level.
        List<String> calls = recognize(tone, stubServer);
        assertEquals(2, calls.size());
        assertTrue(calls.get(1), calls.get(1).startsWith("success|录音时长1.0秒，平均电平"));

        // Only the first result is used; the spaces and the filler words are dropped from it.
        assertEquals("success|我想去", outcome(tone, "{\"err_no\":0,\"result\":[\"嗯 我想 那个 去\",\"其他\"]}"));
        // The request body carries the format, rate, channel count, file length and the whole file
        // in Base64, with a Bearer token in the Authorization header.
        JSONObject sent = new JSONObject(speech.lastBody);
        assertEquals("wav", sent.getString("format"));
        assertEquals(16000, sent.getInt("rate"));
        assertEquals(1, sent.getInt("channel"));
        assertEquals(tone.length(), sent.getLong("len"));
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(tone.toPath()), Base64.getDecoder().decode(sent.getString("speech"))));
        assertTrue(speech.lastAuthorization, speech.lastAuthorization.matches("Bearer \\S+"));

        // A lone filler word surrounded by spaces is trimmed, not removed, and an empty result
        // list gives an empty success.
        assertEquals("success|嗯", outcome(tone, "{\"err_no\":0,\"result\":[\" 嗯 \"]}"));
        assertEquals("success|", outcome(tone, "{\"err_no\":0,\"result\":[]}"));
    }

    @Test
    public void failuresComeAsErrors() throws Exception {
        File silence = wav("silence.wav", 1, 0);
        List<String> calls = recognize(silence, stubServer);
        // The stub answers silence with err_no 3301.
        assertTrue(calls.get(1), calls.get(1).startsWith("error|识别失败 err_no=3301"));

        File tone = wav("tone.wav", 0.5, 8000);
        assertTrue(outcome(tone, "{\"err_no\":3302,\"err_msg\":\"authentication failed.\"}").contains("3302"));
        // A bare status code yields an HTTP error naming the status; truncated JSON yields a parse
        // error.
        assertEquals("error|HTTP请求失败: 状态码 500", outcome(tone, "500"));
        assertTrue(outcome(tone, "{\"err_no\":0,\"result\":").startsWith("error|解析识别结果失败"));
        // Cleared so no unused answer is left for a later request.
        speech.answers.clear();
        // Nothing listens on port 1, so the connection fails and is reported as an HTTP request
        // failure.
        calls = recognize(tone, "http://127.0.0.1:1");
        assertTrue(calls.get(1), calls.get(1).startsWith("error|HTTP请求失败"));

        // A missing file gives a single error with no progress callback before it.
        List<String> missing = recognize(new File(tone.getParent(), "none.wav"), stubServer);
        assertEquals(List.of("error|音频文件不存在或无法读取"), missing);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, only the network error is reported, before any request.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(List.of("error|网络不可用，请检查网络连接"), recognize(tone, stubServer));
    }

    @Test
    public void baiduRecognizerUsesTheCallbackSetBeforeAndNamesAMissingFile() throws Exception {
        List<String> calls = new ArrayList<>();
        BaiduSpeechRecognizer recognizer = new BaiduSpeechRecognizer(RuntimeEnvironment.getApplication());
        recognizer.setCallback(new BaiduSpeechRecognizer.VoiceRecognitionCallback() {
            @Override
            public void onRecognitionResult(String result) {
                calls.add("result|" + result);
            }

            @Override
            public void onRecognitionError(String error) {
                calls.add("error|" + error);
            }
        });
        // The callback set earlier is used even though the call passes null; a missing file is
        // reported with the FILE_NOT_FOUND prefix.
        recognizer.recognizeAudioFile("/data/none.wav", null);
        assertTrue(TestSupport.await(() -> !calls.isEmpty(), 5000));
        assertTrue(calls.get(0), calls.get(0).startsWith("error|FILE_NOT_FOUND"));

        // The same recognizer serves a second call, which the stub answers with a result starting
        // with the take's duration.
        recognizer.recognizeAudioFile(wav("tone.wav", 1, 8000).getPath(), null);
        assertTrue(TestSupport.await(() -> calls.size() == 2, 10000));
        assertTrue(calls.get(1), calls.get(1).startsWith("result|录音时长1.0秒"));
    }
}
