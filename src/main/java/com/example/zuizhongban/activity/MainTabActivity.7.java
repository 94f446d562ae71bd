package com.example.zuizhongban.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.example.zuizhongban.bean.MainBean;
import com.example.zuizhongban.bean.VoiceHistoryBean;
import com.example.zuizhongban.flow.SoundService;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.example.zuizhongban.util.VoiceHistoryManager;
import com.example.zuizhongban.util.VoiceRecognitionCache;
import com.example.zuizhongban.voice.AudioFocusHandler;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class MainTabActivity extends AppCompatActivity {
    public MainBean mSelectBean;
    public Dialog dialog;
    private View floatingView; // 全局悬浮窗视图

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = cm.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities nc = cm.getNetworkCapabilities(network);
                    // On M and above, only Wi-Fi or cellular transport counts as available. A
                    // network with neither transport returns false even if it is connected.
                    return nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
                }
            } else {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                return activeNetwork != null && activeNetwork.isConnected();
            }
        }
        return false;
    }

    // 悬浮窗相关
    private BroadcastReceiver audioSetupReceiver; // 音频设置广播接收器
    public AudioFocusHandler audioFocusHandler;
    private boolean isFloatingWindowShowing = false;
    private boolean isCreatingFloatingWindow = false;
    private long lastFloatingWindowCreateTime = 0;

    /**
     * 保存到历史记录，支持识别文字
     */
    private void saveToHistoryRecord(String filePath, String voiceName) {
        try {
            Log.d("MainTabActivity", "开始保存历史记录: " + voiceName);

            File voiceFile = new File(filePath);
            // A missing file returns early, so no history record is written for it.
            if (!voiceFile.exists()) {
                Log.e("MainTabActivity", "文件不存在: " + filePath);
                return;
            }

            // 获取当前变声类型
            String currentVoiceType = "原音"; // 默认值
            // The type resolves in this order: the selected bean's name, then the
            // "current_voice_type" preference, then "原音". If lookup throws, the default "原音" is
            // kept.
            try {
                // 尝试从配置获取当前变声类型
                if (mSelectBean != null) {
                    currentVoiceType = mSelectBean.getName();
                } else {
                    // 或者从SharedPreferences获取
                    SharedPreferences prefs = getSharedPreferences("voice_settings", MODE_PRIVATE);
                    currentVoiceType = prefs.getString("current_voice_type", "原音");
                }
            } catch (Exception e) {
                Log.e("MainTabActivity", "获取变声类型失败: " + e.getMessage());
            }

            long timestamp = System.currentTimeMillis();

            // 🔥 重要：获取识别文字
            String recognizedText = null;
            VoiceRecognitionCache cache = VoiceRecognitionCache.getInstance(this);

            // 方法1：通过文件路径获取识别结果
            recognizedText = cache.getRecognitionResult(filePath);

            // 方法2：通过文件名模式匹配
            if (recognizedText == null) {
                recognizedText = cache.findRecognitionResultByPattern(voiceName);
            }

            // 方法3：获取最新的识别结果
            if (recognizedText == null) {
                recognizedText = cache.getLatestRecognitionResult();
            }

            if (recognizedText != null) {
                Log.d("MainTabActivity", "发现对应的识别结果，尝试匹配时间戳");
            }

            // 🔥 创建历史记录对象，包含识别文字
            VoiceHistoryBean record = new VoiceHistoryBean(voiceName, filePath, currentVoiceType, timestamp);
            record.setFileSize(voiceFile.length());
            // Duration is always stored as 0 here. Only the file size is measured.
            record.setDuration(0);

            // 🔥 关键：将识别文字保存到历史记录
            if (recognizedText != null && !recognizedText.isEmpty()) {
                record.setRecognizedText(recognizedText);
                Log.d("MainTabActivity", "历史记录已设置识别文字: [" + recognizedText + "]");
            }

            // 保存到历史记录
            VoiceHistoryManager historyManager = new VoiceHistoryManager(this);
            historyManager.addHistory(record);

            Log.d("MainTabActivity", "历史记录保存成功: " + voiceName +
                    ", 类型: " + currentVoiceType +
                    (recognizedText != null ? ", 识别文字: [" + recognizedText + "]" : ", 无识别文字"));

        } catch (Exception e) {
            // Any failure is logged and swallowed, so callers never see an exception from saving
            // history.
            Log.e("MainTabActivity", "保存历史记录失败: " + e.getMessage(), e);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeFloatingWindow();

        // 注销音频设置广播接收器
        if (audioSetupReceiver != null) {
            // The receiver may already be unregistered, so a failure here is logged rather than
            // allowed to break teardown.
            try {
                unregisterReceiver(audioSetupReceiver);
                Log.d("AudioSetupReceiver", "悬浮窗音频设置广播接收器已注销");
            } catch (Exception e) {
                Log.e("AudioSetupReceiver", "注销广播接收器失败", e);
            }
        }

        EventBus.getDefault().unregister(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // 🔥 只重置创建标志，不隐藏悬浮窗，让悬浮窗跟着App在后台运行
        isCreatingFloatingWindow = false;
        Log.d("FloatingWindow", "Activity暂停，重置悬浮窗创建标志");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("FloatingWindow", "Activity恢复");

        // 🔥 重新注册广播接收器（防止被注销）
        if (audioSetupReceiver == null) {
            Log.d("AudioSetupReceiver", "Activity恢复时发现广播接收器为null，重新初始化");
            initAudioSetupReceiver();
        } else {
            Log.d("AudioSetupReceiver", "Activity恢复时广播接收器已存在，检查注册状态");
            // Unregistering before re-registering keeps one registration per resume instead of
            // stacking a new one each time. unregisterReceiver throws if the receiver is not
            // registered, so that failure is caught and only logged.
            try {
                unregisterReceiver(audioSetupReceiver);
                Log.d("AudioSetupReceiver", "先注销旧的广播接收器");
            } catch (Exception e) {
                Log.d("AudioSetupReceiver", "注销旧接收器失败（可能已注销）: " + e.getMessage());
            }
            initAudioSetupReceiver();
        }

        // 🔥 清理悬浮窗相关的语音包状态，确保应用隔离
        clearVoicePackageAudioState();

        // 延迟检查并恢复悬浮窗（避免Activity完全恢复前创建）
        new android.os.Handler().postDelayed(() -> {
            Log.d("FloatingWindow", "Activity恢复后检查悬浮窗状态");
            checkAndRestoreFloatingWindow();
        }, 1200); // 延迟1.2秒

        // 延迟检查VIP过期弹窗
        if((boolean) SharePreferenceUtils.get(this,"fi",false)) {
            new android.os.Handler().postDelayed(() -> {
                try {
                    com.example.zuizhongban.util.VipStartupDialog dialog =
                            new com.example.zuizhongban.util.VipStartupDialog(this);
                    if (!dialog.isShowing()) {
                        dialog.checkAndShow();
                    }
                } catch (Exception e) {
                    Log.e("VipDialog", "onResume中显示VIP弹窗失败", e);
                }
            }, 2000);
        }
    }

    /**
     * 初始化悬浮窗音频设置广播接收器
     */
    private void initAudioSetupReceiver() {
        Log.d("AudioSetupReceiver", "=== 开始初始化悬浮窗音频设置广播接收器 ===");

        audioSetupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    Log.d("AudioSetupReceiver", "=== 收到广播 ===");
                    Log.d("AudioSetupReceiver", "广播Action: " + action);
                    Log.d("AudioSetupReceiver", "接收器实例: " + this.hashCode());

                    if ("com.example.zuizhongban.SET_AUDIO_FOR_SEND".equals(action)) {
                        String filePath = intent.getStringExtra("file_path");
                        Log.d("AudioSetupReceiver", "收到悬浮窗音频设置广播: " + filePath);
                        Log.d("AudioSetupReceiver", "audioFocusHandler状态: " + (audioFocusHandler != null ? "存在" : "null"));

                        // The file is handed over only when both the path and the main
                        // audioFocusHandler exist. Otherwise the broadcast is dropped with a
                        // warning.
                        if (filePath != null && audioFocusHandler != null) {
                            // 🚨 设置一次性模式，不影响其他功能
                            audioFocusHandler.setRecordFileOneTime(filePath);
                            Log.d("AudioSetupReceiver", "已设置悬浮窗音频到主AudioFocusHandler，等待音频焦点时播放");
                        } else {
                            Log.w("AudioSetupReceiver", "设置广播参数无效: filePath=" + filePath + ", audioFocusHandler=" + (audioFocusHandler != null));
                        }
                    } else {
                        Log.w("AudioSetupReceiver", "收到未知广播Action: " + action);
                    }

                } catch (Exception e) {
                    Log.e("AudioSetupReceiver", "处理悬浮窗广播失败", e);
                }
            }
        };

        // 注册广播接收器
        try {
            android.content.IntentFilter filter = new android.content.IntentFilter();
            filter.addAction("com.example.zuizhongban.SET_AUDIO_FOR_SEND");

            Log.d("AudioSetupReceiver", "准备注册广播接收器，接收器实例: " + audioSetupReceiver.hashCode());
            Log.d("AudioSetupReceiver", "Android版本: " + android.os.Build.VERSION.SDK_INT);

            // 所有Android版本均以不导出方式注册接收器，仅接收本应用发送的广播
            ContextCompat.registerReceiver(this, audioSetupReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            Log.d("AudioSetupReceiver", "使用RECEIVER_NOT_EXPORTED方式注册");
            Log.d("AudioSetupReceiver", "悬浮窗音频设置广播接收器已注册成功");
        } catch (Exception e) {
            Log.e("AudioSetupReceiver", "注册广播接收器失败", e);
            // 如果注册失败，设置为null避免后续使用
            audioSetupReceiver = null;
        }
    }

    /**
     * 清理悬浮窗相关的语音包音频状态，确保应用隔离
     */
    private void clearVoicePackageAudioState() {
        try {
            Log.d("VoicePackageCleanup", "=== Activity恢复时清理语音包音频状态 ===");

            // 清理所有临时AudioFocusHandler实例中的语音包模式状态
            AudioFocusHandler.clearAllTemporaryInstances();

            // 清理语音识别缓存中的旧缓存（只清理语音包相关的）
            try {
                VoiceRecognitionCache cache = VoiceRecognitionCache.getInstance(this);
                cache.clearAllVoicePackageCache();
                Log.d("VoicePackageCleanup", "已清理语音包相关的语音识别缓存");
            } catch (Exception e) {
                Log.e("VoicePackageCleanup", "清理语音识别缓存失败", e);
            }

            // 确保当前活跃的AudioFocusHandler不处于语音包模式
            if (audioFocusHandler != null) {
                // 清除语音包模式标志
                audioFocusHandler.setNotMe(false);

                Log.d("VoicePackageCleanup", "保留主实例音频文件状态，避免影响悬浮窗录音");

                Log.d("VoicePackageCleanup", "当前活跃AudioFocusHandler实例数: " + AudioFocusHandler.getActiveInstanceCount());
            }

            Log.d("VoicePackageCleanup", "=== 语音包状态清理完成，应用已隔离 ===");

        } catch (Exception e) {
            Log.e("VoicePackageCleanup", "清理语音包音频状态失败", e);
        }
    }

    /**
     * 检查并恢复悬浮窗显示状态
     */
    private void checkAndRestoreFloatingWindow() {
        try {
            // 检查用户是否已登录
            if (com.example.zuizhongban.MyApplication.mUserData == null) {
                Log.d("FloatingWindow", "Activity恢复时用户未登录，不创建悬浮窗");
                return;
            }

            // 🔥 检查悬浮窗权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The overlay permission is checked only on M and above. Below M, recreation
                // depends only on the showing check.
                if (!Settings.canDrawOverlays(this)) {
                    Log.d("FloatingWindow", "Activity恢复时没有悬浮窗权限");
                    return;
                }

                // 检查悬浮窗是否真的还在显示
                if (!isFloatingWindowReallyShowing()) {
                    Log.d("FloatingWindow", "Activity恢复时发现悬浮窗不存在，尝试重新创建");

                    // 🔥 重新创建悬浮窗
                    tryInitializeFloatingWindow();
                } else {
                    Log.d("FloatingWindow", "Activity恢复时悬浮窗已存在，无需重新创建");
                }
            } else {
                // Android M以下使用传统检查
                if (!isFloatingWindowReallyShowing()) {
                    Log.d("FloatingWindow", "Activity恢复时发现悬浮窗不存在，Android M以下版本重新创建");
                    tryInitializeFloatingWindow();
                }
            }

        } catch (Exception e) {
            Log.e("FloatingWindow", "检查和恢复悬浮窗失败: " + e.getMessage(), e);
        }
    }

    /**
     * 检查悬浮窗是否真的在显示（适用于全局悬浮窗）
     */
    private boolean isFloatingWindowReallyShowing() {
        try {
            if (!isFloatingWindowShowing) {
                return false;
            }

            if (floatingView == null) {
                return false;
            }

            // 简单检查：如果距离上次创建时间很短（2秒内），认为还是有效的
            long timeSinceCreation = System.currentTimeMillis() - lastFloatingWindowCreateTime;
            // Within 2000 ms of the last creation the window is treated as showing without
            // checking attachment. For example, created at t and checked at t+1500 gives true,
            // while at t+2500 the result depends on isAttachedToWindow(). With
            // lastFloatingWindowCreateTime still 0, the elapsed time is huge, so the attachment
            // check decides.
            if (timeSinceCreation < 2000) {
                Log.d("FloatingWindow", "悬浮窗在2秒内创建，认为有效");
                return true;
            }

            // 对于超过2秒的悬浮窗，检查视图是否仍然附加到窗口
            boolean isAttached = floatingView.isAttachedToWindow();
            Log.d("FloatingWindow", "悬浮窗视图附加状态: " + isAttached);
            return isAttached;
        } catch (Exception e) {
            Log.e("FloatingWindow", "检查悬浮窗真实状态失败: " + e.getMessage());
            return false;
        }
    }

    private void startSoundServiceSafely() {
        try {
            // 检查麦克风权限
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.w("MainTabActivity", "缺少录音权限，暂不启动音频服务");
                return;
            }

            // 启动服务
            Context context = getApplicationContext();
            Intent serviceIntent = new Intent(MainTabActivity.this, SoundService.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On O and above a service started this way must call startForeground within the
                // system time limit, or the system stops it.
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }

            Log.d("MainTabActivity", "音频服务启动成功");

        } catch (SecurityException e) {
            Log.e("MainTabActivity", "启动音频服务失败，缺少必要权限: " + e.getMessage());
        } catch (Exception e) {
            Log.e("MainTabActivity", "启动音频服务时发生错误: " + e.getMessage());
        }
    }
}
