/*
 * Checks whether the speech SDK library is on the classpath by loading three of its classes by
 * name, then logs success or a list of likely causes; nothing is returned, so the log is the only
 * result.
 */
package com.example.zuizhongban.util;

import android.content.Context;
import android.util.Log;

/**
 * 百度SDK连接测试工具
 * 用于验证百度SDK是否正确加载和可用
 */
public class BaiduSdkConnectionTest {
    private static final String TAG = "🧪BaiduSdkTest";
    
    /**
     * 测试百度SDK是否可用
     */
    public static void testSdkConnection(Context context) {
        try {
            Log.i(TAG, "🔍 测试百度SDK类是否可用...");
            
            // 尝试加载EventManagerFactory类
            Class.forName("com.baidu.speech.EventManagerFactory");
            Log.i(TAG, "✅ EventManagerFactory 类加载成功");
            
            // 尝试加载SpeechConstant类
            Class.forName("com.baidu.speech.asr.SpeechConstant");
            Log.i(TAG, "✅ SpeechConstant 类加载成功");
            
            // 尝试加载EventManager类
            Class.forName("com.baidu.speech.EventManager");
            Log.i(TAG, "✅ EventManager 类加载成功");
            
            Log.i(TAG, "🎉 百度SDK AAR文件加载成功！");
            
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "❌ 百度SDK类未找到: " + e.getMessage());
            Log.e(TAG, "💡 可能的问题:");
            Log.e(TAG, "   1. AAR文件路径不正确");
            Log.e(TAG, "   2. AAR文件损坏或不完整");
            Log.e(TAG, "   3. AAR文件版本与项目不兼容");
        } catch (Exception e) {
            Log.e(TAG, "❌ 百度SDK测试异常: " + e.getMessage(), e);
        }
    }
}
