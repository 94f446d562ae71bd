/*
 * Runs speech recognition on a recorded audio file by handing it to BaiduSpeechRecognizer, after
 * checking that the file is readable and that a network connection is active. Results come back
 * through RecognitionCallback: onProgress once before the request starts, then onSuccess with text
 * cleaned of filler words and whitespace, or onError with a message. Each request creates its own
 * recognizer and releases it after it reports a result or an error, and the class keeps no state
 * between calls.
 */
package com.example.zuizhongban.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;

/**
 * 智能语音识别器
 * HTTP API方式（百度语音识别）
 */
public class SmartSpeechRecognizer {
    private static final String TAG = "🎤SmartSpeechRecognizer";

    /**
     * Callers supply this to receive progress text, the cleaned transcript or an error message.
     */
    public interface RecognitionCallback {
        void onSuccess(String result);
        void onError(String error);
        void onProgress(String message);
    }

    /**
     * 主要的语音识别方法
     * 只使用百度HTTP API
     */
    public static void recognizeAudioFile(Context context, File audioFile, RecognitionCallback callback) {
        String fileName = audioFile.getName();
        Log.i(TAG, "🚀 开始语音识别（HTTP API）");
        Log.i(TAG, "📁 文件: " + fileName);
        // File.length() returns 0 for a missing file, so this logging does not fail before the
        // existence check below.
        Log.i(TAG, "📏 大小: " + formatFileSize(audioFile.length()));
        Log.i(TAG, "📍 路径: " + audioFile.getAbsolutePath());

        // 检查文件
        if (!audioFile.exists() || !audioFile.canRead()) {
            Log.e(TAG, "❌ 音频文件不存在或无法读取");
            callback.onError("音频文件不存在或无法读取");
            return;
        }

        // 检查网络状态
        boolean networkAvailable = isNetworkAvailable(context);
        Log.i(TAG, "🌐 网络状态: " + (networkAvailable ? "可用" : "不可用"));

        // Without a connection no request is sent, and the error is reported immediately.
        if (networkAvailable) {
            // 网络可用，使用百度HTTP API
            Log.i(TAG, "🔗 使用百度语音识别HTTP API");
            callback.onProgress("正在使用百度语音识别...");
            recognizeWithBaiduAPI(context, audioFile, callback);
        } else {
            // 网络不可用，无法进行语音识别
            Log.w(TAG, "❌ 网络不可用，无法进行语音识别");
            callback.onError("网络不可用，请检查网络连接");
        }
    }
    
    /**
     * 百度HTTP API识别
     * 只使用BaiduSpeechRecognizer
     */
    private static void recognizeWithBaiduAPI(Context context, File audioFile, RecognitionCallback callback) {
        Log.d(TAG, "🎯 启动百度语音识别HTTP API");
        
        try {
            // 直接使用百度语音识别
            BaiduSpeechRecognizer baiduRecognizer = new BaiduSpeechRecognizer(context);
            
            baiduRecognizer.recognizeAudioFile(audioFile.getAbsolutePath(), new BaiduSpeechRecognizer.VoiceRecognitionCallback() {
                @Override
                public void onRecognitionResult(String text) {
                    Log.i(TAG, "🎯 百度识别原始结果: [" + text + "]");
                    
                    // 🔧 应用后处理（移除语气词）
                    String processedText = postProcessRecognitionResult(text);
                    Log.i(TAG, "✨ 后处理后的结果: [" + processedText + "]");
                    
                    callback.onSuccess(processedText);
                    // Release comes after the callback, so the recognizer is still alive while
                    // onSuccess runs.
                    baiduRecognizer.release();
                }

                @Override
                public void onRecognitionError(String error) {
                    Log.e(TAG, "❌ 百度识别失败: " + error);
                    callback.onError(error);
                    baiduRecognizer.release();
                }
            });
            
        } catch (Exception e) {
            Log.e(TAG, "💥 百度识别异常", e);
            // Catches failures thrown while the recognizer is being built or started; errors that
            // the recognizer reports itself arrive through onRecognitionError instead.
            callback.onError("百度识别异常: " + e.getMessage());
        }
    }

    /**
     * 🔧 后处理识别结果（移除语气词和空白）
     */
    private static String postProcessRecognitionResult(String originalText) {
        if (originalText == null || originalText.trim().isEmpty()) {
            return "";
        }

        String cleaned = originalText.trim();

        // ✅ 移除语气词
        String[] fillerWords = {"嗯", "额", "呃", "那个", "这个"};
        for (String filler : fillerWords) {
            // Each filler word is removed wherever it occurs, not only when it stands alone; for
            // example, '嗯 今天好' becomes ' 今天好' here and then '今天好' after the whitespace step.
            cleaned = cleaned.replace(filler, "");
        }

        // ✅ 移除多余空格
        cleaned = cleaned.replaceAll("\\s+", "");

        // ✅ 如果清理后为空，返回原文
        if (cleaned.trim().isEmpty()) {
            cleaned = originalText.trim();
        }

        return cleaned;
    }

    /**
     * 检查网络是否可用
     */
    private static boolean isNetworkAvailable(Context context) {
        if (context == null) return false;
        
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Returns false for a null context, a missing service, no active network or any
            // exception, so callers treat all of these as offline.
            return activeNetwork != null && activeNetwork.isConnected();
        } catch (Exception e) {
            Log.e(TAG, "检查网络状态失败", e);
            return false;
        }
    }

    /**
     * 格式化文件大小
     */
    private static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            // Units step by 1024: 1536 bytes gives 1.5 KB and 2097152 bytes gives 2.0 MB.
            return String.format("%.1f KB", bytes / 1024.0);
        } else {
            return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        }
    }
}
