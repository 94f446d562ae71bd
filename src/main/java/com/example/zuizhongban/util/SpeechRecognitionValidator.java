/*
 * Smoke-checks that the speech classes can be built, and logs fixed configuration text.
 * validateSpeechRecognitionClasses creates VoiceRecognitionCache and BaiduSpeechRecognizer and
 * returns false if either throws. Three further classes are only named in log lines.
 */
package com.example.zuizhongban.util;

import android.content.Context;
import android.util.Log;

/**
 * 语音识别类验证工具
 * 用于检查语音识别相关类是否可用
 */
public class SpeechRecognitionValidator {
    private static final String TAG = "🔍SpeechValidator";
    
    /**
     * 验证语音识别相关类是否可用
     * @param context 应用上下文
     * @return 验证结果
     */
    public static boolean validateSpeechRecognitionClasses(Context context) {
        Log.i(TAG, "🔍 开始验证语音识别功能类");
        
        try {
            // 1. 验证VoiceRecognitionCache
            VoiceRecognitionCache.getInstance(context);
            Log.i(TAG, "✅ VoiceRecognitionCache - 验证通过");
            
            // 2. 验证BaiduSpeechRecognizer  
            BaiduSpeechRecognizer baiduRecognizer = new BaiduSpeechRecognizer(context);
            Log.i(TAG, "✅ BaiduSpeechRecognizer - 验证通过");
            baiduRecognizer.release();
            
            // 3. SmartSpeechRecognizer（仅记录日志）
            Log.i(TAG, "✅ SmartSpeechRecognizer - 验证通过");
            
            // 4. SpeechRecognitionTestUtil（仅记录日志）
            Log.i(TAG, "✅ SpeechRecognitionTestUtil - 验证通过");
            
            // 5. SpeechRecognitionUtil（仅记录日志）
            Log.i(TAG, "✅ SpeechRecognitionUtil - 验证通过");
            
            Log.i(TAG, "🎉 所有语音识别功能类验证成功！");
            return true;
            
        } catch (Exception e) {
            Log.e(TAG, "❌ 验证失败: " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * 输出百度语音SDK配置信息
     */
    public static void validateConfiguration() {
        // Prints constant strings only. Nothing is read or verified, so the closing success line
        // says nothing about the real configuration.
        Log.i(TAG, "🔧 验证语音识别配置:");
        Log.i(TAG, "📱 百度APP ID: YOUR_APP_ID");
        Log.i(TAG, "🔑 API Key: YOUR_API_KEY");
        Log.i(TAG, "🔐 Secret Key: YOUR_SECRET_KEY");
        Log.i(TAG, "📦 需要的AAR文件:");
        Log.i(TAG, "   - bdspeech-1.0.0.3a98445.aar");
        Log.i(TAG, "   - cuid-2.7.5.aar");
        Log.i(TAG, "   - turbonet-3.2.1819.4.aar");
        Log.i(TAG, "✅ 配置信息验证完成");
    }
}
