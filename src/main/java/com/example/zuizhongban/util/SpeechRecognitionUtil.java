/*
 * Validates a local recording and hands it to the platform speech recognizer, reporting the
 * outcome through a two-method callback. recognizeAudioFile runs its checks in order: the file
 * exists, isValidAudioFile accepts its size and length, and the device runs Android 13 or later.
 * It then opens the file read-only and passes the descriptor in the intent, so the recognizer
 * reads the file instead of the microphone. The anonymous listener holds the recognizer and
 * descriptor and releases both in onError and onResults. mockRecognizeAudioFile skips the
 * recognizer and returns a canned sentence chosen by generateMockText after a two-second delay on
 * a new thread.
 */
package com.example.zuizhongban.util;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class SpeechRecognitionUtil {
    private static final String TAG = "🎯SpeechRecognitionUtil";

    /**
     * A result arrives either as text through onSuccess or as a readable Chinese message through
     * onError; numeric error codes are never passed to the caller.
     */
    public interface RecognitionCallback {
        void onSuccess(String text);
        void onError(String error);
    }

    // 使用Android系统语音识别器识别音频文件
    public static void recognizeAudioFile(Context context, File audioFile, RecognitionCallback callback) {
        Log.i(TAG, "🎵 开始Android系统语音识别");
        Log.i(TAG, "📁 文件名: " + audioFile.getName());
        Log.i(TAG, "📏 文件大小: " + audioFile.length() + " bytes");

        // This is checked before isValidAudioFile so a missing file gets its own message, not the
        // generic format or duration error that a failing retriever would produce.
        if (!audioFile.exists()) {
            Log.e(TAG, "❌ 音频文件不存在");
            callback.onError("音频文件不存在");
            return;
        }

        if (!isValidAudioFile(audioFile)) {
            Log.e(TAG, "❌ 音频文件格式不支持或时长过长");
            callback.onError("音频文件格式不支持或时长过长");
            return;
        }

        Log.d(TAG, "✅ 音频文件验证通过");

        // The system recognizer reads an audio file (EXTRA_AUDIO_SOURCE) only from Android 13 on.
        // Earlier it would listen to the microphone instead of the file.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Log.e(TAG, "❌ 系统版本过低，不支持识别音频文件");
            callback.onError("系统版本过低，不支持识别音频文件");
            return;
        }

        // Any exception from creating the recognizer, opening the descriptor or starting the
        // session lands in the catch below and becomes an onError message carrying the exception
        // text.
        try {
            // 创建语音识别器
            SpeechRecognizer speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);

            if (speechRecognizer == null) {
                Log.e(TAG, "❌ 设备不支持语音识别");
                callback.onError("设备不支持语音识别");
                return;
            }

            Log.d(TAG, "🤖 语音识别器创建成功");
            // Opened read-only here and closed only by the listener's terminal callbacks, so the
            // descriptor stays open for as long as the recognizer streams from it.
            ParcelFileDescriptor audioSource = ParcelFileDescriptor.open(audioFile, ParcelFileDescriptor.MODE_READ_ONLY);

            // 设置识别监听器
            speechRecognizer.setRecognitionListener(new RecognitionListener() {
                @Override
                public void onReadyForSpeech(Bundle params) {
                    Log.d(TAG, "🎙️  准备开始语音识别");
                }

                @Override
                public void onBeginningOfSpeech() {
                    Log.d(TAG, "🔊 检测到语音输入");
                }

                @Override
                public void onRmsChanged(float rmsdB) {
                    // 音量变化回调，不做处理
                }

                @Override
                public void onBufferReceived(byte[] buffer) {
                    Log.d(TAG, "📦 接收到音频数据: " + buffer.length + " bytes");
                }

                @Override
                public void onEndOfSpeech() {
                    Log.d(TAG, "🔇 语音输入结束");
                }

                @Override
                public void onError(int error) {
                    String errorMessage = getErrorMessage(error);
                    Log.e(TAG, "❌ 语音识别失败: " + errorMessage + " (错误码: " + error + ")");
                    callback.onError("语音识别失败: " + errorMessage);
                    // Each terminal listener callback destroys the recognizer and closes the audio
                    // file. Only this listener holds references to them, so nothing else releases them.
                    speechRecognizer.destroy();
                    closeQuietly(audioSource);
                }

                @Override
                public void onResults(Bundle results) {
                    // The candidate at index 0 goes to the caller. The rest, up to the three
                    // requested through EXTRA_MAX_RESULTS, are only logged. A null or empty list
                    // is reported as an error but still ends the session below.
                    ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    if (matches != null && !matches.isEmpty()) {
                        String result = matches.get(0);
                        Log.i(TAG, "🎯 识别成功！");
                        Log.i(TAG, "📝 识别结果: [" + result + "]");
                        Log.i(TAG, "📊 识别候选数: " + matches.size());

                        // 记录所有候选结果
                        for (int i = 0; i < matches.size(); i++) {
                            Log.d(TAG, "📋 候选" + (i + 1) + ": [" + matches.get(i) + "]");
                        }

                        callback.onSuccess(result);
                    } else {
                        Log.w(TAG, "⚠️  无法识别音频内容");
                        callback.onError("无法识别音频内容");
                    }
                    // Runs after either branch, so the recognizer and file are released whether or
                    // not a match was found.
                    speechRecognizer.destroy();
                    closeQuietly(audioSource);
                }

                @Override
                public void onPartialResults(Bundle partialResults) {
                    // Partial results are only logged. This intent does not set
                    // EXTRA_PARTIAL_RESULTS, so this callback may never fire.
                    ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    if (matches != null && !matches.isEmpty()) {
                        Log.d(TAG, "🔄 部分识别结果: [" + matches.get(0) + "]");
                    }
                }

                @Override
                public void onEvent(int eventType, Bundle params) {
                    Log.d(TAG, "📢 识别事件: " + eventType);
                }
            });

            // 准备识别意图
            Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // The device locale is sent as a language tag such as zh-CN, so recognition follows
            // the system language and not a fixed one.
            speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
            speechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);

            // 记录识别参数
            Log.d(TAG, "🔧 识别参数配置:");
            Log.d(TAG, "   📍 语言: " + Locale.getDefault());
            Log.d(TAG, "   🎯 最大结果数: 3");
            Log.d(TAG, "   📄 模型: FREE_FORM");

            // 识别器读取打开的音频文件而不是麦克风；录音是16kHz、单声道、16位PCM的WAV
            speechIntent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, audioSource);
            // These values describe the stream to the recognizer and are not read from the file.
            // Nothing here checks that the recording really has this format.
            speechIntent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            speechIntent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1);
            speechIntent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16000);

            Log.d(TAG, "🎬 开始执行语音识别...");
            // Starts the asynchronous session. The listener must already be attached, because
            // results and errors arrive only through it.
            speechRecognizer.startListening(speechIntent);

        } catch (Exception e) {
            // The exception message may be null, in which case the caller receives the prefix
            // followed by "null".
            Log.e(TAG, "💥 语音识别异常", e);
            callback.onError("语音识别异常: " + e.getMessage());
        }
    }

    // 模拟语音识别（用于测试）
    public static void mockRecognizeAudioFile(Context context, File audioFile,
                                              RecognitionCallback callback) {
        Log.i(TAG, "🎭 开始模拟语音识别");
        Log.i(TAG, "📁 文件: " + audioFile.getName());

        if (!audioFile.exists()) {
            Log.e(TAG, "❌ 音频文件不存在");
            callback.onError("音频文件不存在");
            return;
        }

        Log.d(TAG, "⏳ 模拟识别处理中...");

        // 在后台线程模拟处理时间
        new Thread(() -> {
            try {
                Thread.sleep(2000); // 模拟2秒处理时间

                // 基于文件名生成模拟文本
                String fileName = audioFile.getName();
                String mockText = generateMockText(fileName);

                Log.i(TAG, "🎪 模拟识别完成");
                Log.i(TAG, "📝 模拟结果: [" + mockText + "]");
                Log.i(TAG, "🎯 基于文件名: " + fileName);
                callback.onSuccess(mockText);
            } catch (InterruptedException e) {
                // An interrupt during the two-second sleep is reported as an error, and no text is
                // produced.
                Log.e(TAG, "❌ 模拟识别被中断");
                callback.onError("识别被中断");
            }
        }).start();
    }

    // 根据文件名生成模拟识别文本
    private static String generateMockText(String fileName) {
        Log.d(TAG, "🎲 生成模拟识别文字，基于文件名: " + fileName);

        String[] mockTexts = {
                "你好，这是一段测试录音",
                "今天天气真不错",
                "我正在使用变声器应用",
                "语音识别功能测试成功",
                "这是一个很有趣的功能",
                "希望你喜欢这个应用",
                "变声效果非常棒",
                "录音质量很清晰",
                "感谢使用我们的产品",
                "这个功能很实用"
        };

        // 基于文件名的哈希值选择文本
        int index = Math.abs(fileName.hashCode()) % mockTexts.length;
        String selectedText = mockTexts[index];

        Log.d(TAG, "🎯 选择的模拟文字索引: " + index + " -> [" + selectedText + "]");
        return selectedText;
    }

    // 检查是否为有效的音频文件
    private static boolean isValidAudioFile(File audioFile) {
        Log.d(TAG, "🔍 检查音频文件有效性");
        Log.d(TAG, "📁 文件: " + audioFile.getName());
        Log.d(TAG, "📏 大小: " + audioFile.length() + " bytes");

        MediaMetadataRetriever retriever = null;
        try {
            // 检查文件大小（不超过8MB）
            long maxSize = 8 * 1024 * 1024;
            if (audioFile.length() > maxSize) {
                Log.w(TAG, "⚠️  文件过大: " + audioFile.length() + " > " + maxSize);
                return false;
            }

            // 检查音频时长
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(audioFile.getAbsolutePath());

            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // When no duration is reported, the length limit is skipped and the file can still
            // pass.
            if (durationStr != null) {
                // A non-numeric value throws NumberFormatException, which the catch turns into
                // false.
                long duration = Long.parseLong(durationStr);
                Log.d(TAG, "⏰ 音频时长: " + duration + " ms (" + (duration/1000) + " 秒)");

                // 检查时长（不超过60秒）
                long maxDuration = 60 * 1000; // 60秒
                // The limit is 60,000 ms. A 60,000 ms clip passes, and a 60,001 ms clip is
                // rejected.
                if (duration > maxDuration) {
                    Log.w(TAG, "⚠️  音频时长过长: " + (duration/1000) + " 秒 > 60 秒");
                    retriever.release();
                    return false;
                }
            }

            // 记录音频格式
            String mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            Log.d(TAG, "🎵 MIME类型: " + mimeType);
            retriever.release();

            Log.d(TAG, "✅ 音频文件验证通过");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "❌ 检查音频文件失败", e);
            // retriever is still null when the exception came before it was created, so there is
            // nothing to release then.
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
            return false;
        }
    }

    // 关闭音频文件，忽略关闭时的异常
    private static void closeQuietly(ParcelFileDescriptor audioSource) {
        try {
            audioSource.close();
        } catch (IOException ignored) {
        }
    }

    // 获取错误信息描述
    private static String getErrorMessage(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                return "音频录制错误";
            case SpeechRecognizer.ERROR_CLIENT:
                return "客户端错误";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "权限不足";
            case SpeechRecognizer.ERROR_NETWORK:
                return "网络错误";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "网络超时";
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "无法识别";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "识别器忙碌";
            case SpeechRecognizer.ERROR_SERVER:
                return "服务器错误";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "语音输入超时";
            default:
                return "未知错误";
        }
    }
}
