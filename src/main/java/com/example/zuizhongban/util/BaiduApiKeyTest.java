/*
 * Diagnostic helpers whose only output is the log: one runs a single speech recognition on a given
 * audio file and reports success or a classified failure, the other prints fixed configuration
 * text. testApiKeyAuth creates a fresh BaiduSpeechRecognizer, sets its callback and only then
 * starts recognition, so the outcome is reported through that callback.
 */
package com.example.zuizhongban.util;

import android.content.Context;
import android.util.Log;

/**
 * 百度API Key鉴权方式测试工具
 * 用于验证新的API Key鉴权功能
 */
public class BaiduApiKeyTest {
    private static final String TAG = "🧪BaiduApiKeyTest";
    
    /**
     * 测试API Key鉴权方式
     */
    public static void testApiKeyAuth(Context context, String testAudioPath) {
        Log.i(TAG, "🔬 开始测试百度新API Key鉴权方式");
        Log.i(TAG, "📋 测试信息:");
        Log.i(TAG, "   - API Key: <API_KEY>...");
        Log.i(TAG, "   - 鉴权方式: Authorization Header (Bearer)");
        Log.i(TAG, "   - 测试音频: " + testAudioPath);
        
        BaiduSpeechRecognizer recognizer = new BaiduSpeechRecognizer(context);
        
        // The callback must be set before recognizeAudioFile is called, so the outcome reaches
        // these log handlers.
        recognizer.setCallback(new BaiduSpeechRecognizer.VoiceRecognitionCallback() {
            @Override
            public void onRecognitionResult(String result) {
                Log.i(TAG, "✅ 识别成功: " + result);
                Log.i(TAG, "🎉 新API Key鉴权方式测试通过!");
            }
            
            @Override
            public void onRecognitionError(String error) {
                Log.e(TAG, "❌ 识别失败: " + error);
                
                // 分析错误类型
                if (error.contains("3302")) {
                    Log.e(TAG, "🔴 鉴权失败！请检查API Key是否正确");
                } else if (error.contains("FILE_NOT_FOUND")) {
                    Log.e(TAG, "📂 测试音频文件不存在");
                } else if (error.contains("HTTP请求失败")) {
                    Log.e(TAG, "🌐 网络请求失败，请检查网络连接");
                } else {
                    Log.e(TAG, "🤔 其他错误，请查看详细信息");
                }
            }
        });
        
        // 使用现有的音频文件进行测试
        recognizer.recognizeAudioFile(testAudioPath, null);
    }
    
    /**
     * 显示当前API Key配置信息
     */
    public static void printApiKeyInfo() {
        Log.i(TAG, "📋 当前API Key配置信息:");
        Log.i(TAG, "   🔑 API Key: <API_KEY>");
        Log.i(TAG, "   🏢 鉴权方式: 新版API Key鉴权");
        Log.i(TAG, "   📖 参考文档: https://cloud.baidu.com/doc/AI_REFERENCE/s/Hm5us339w");
        Log.i(TAG, "   🎯 API文档: https://cloud.baidu.com/doc/SPEECH/s/Jlbxdezuf");
        Log.i(TAG, "   ✨ 优势: 无需获取access_token，直接使用API Key调用");
    }
}
