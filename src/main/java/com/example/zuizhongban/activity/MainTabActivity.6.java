package com.example.zuizhongban.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.example.zuizhongban.R;
import com.example.zuizhongban.bean.MainBean;
import com.example.zuizhongban.util.AudioModerationChecker;
import com.example.zuizhongban.util.VoiceRecognitionCache;
import com.example.zuizhongban.voice.AudioFocusHandler;
import com.lqr.audio.AudioRecordManager;
import com.lqr.audio.IAudioRecordListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainTabActivity extends AppCompatActivity {

    /**
     * This must be non-null before recording starts. Recorded files are expected to live here.
     */
    public File mAudioDir;
    public MainBean mSelectBean;

    /**
     * 录音相关变量,原始录音文件和合成的卡通音频文件
     */
    public File recordFile; // 原始录音文件
    /**
     * This stays null until a recording is found on disk, and both send and save refuse while it
     * is null or missing.
     */
    public File successFile; // 生成的卡通文件
    
    /**
     * 重复弹窗拦截机制
     */
    public boolean isRequestingPermission = false; // 是否正在请求权限
  
    /**
     * 音频审核状态标志
     */
    public boolean isAudioModerationPassed = false; // 音频是否通过审核
    
    /**
     * 启动悬浮窗录音
     */
    private void startFloatingWindowRecord() {
        Log.d("FloatingWindow", "开始悬浮窗录音");

        AudioFocusHandler.clearAllTemporaryInstances();

        // 清理可能污染的缓存
        VoiceRecognitionCache cache = VoiceRecognitionCache.getInstance(this);
        cache.cleanupPotentialPollutedCache();

        // 清除之前的录音文件，避免使用旧文件
        recordFile = null;
        successFile = null;
        Log.d("FloatingWindow", "悬浮窗录音前清除之前的录音文件");

        // 检查录音权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.d("FloatingWindow", "录音权限未授予，需要权限但避免重复弹窗");
            // 简单权限检查，确保不重复弹窗
            if (!isRequestingPermission) {
                requestPermission();
            }
            return;
        }

        // 确保音频目录存在
        if (!mAudioDir.exists()) {
            mAudioDir.mkdirs();
        }

        // 停止之前的录音
        try {
            AudioRecordManager.getInstance(this).destroyRecord();
        } catch (Exception e) {
            Log.w("FloatingWindow", "停止之前录音时出错: " + e.getMessage());
        }

        // 设置录音监听
        AudioRecordManager.getInstance(this).setAudioRecordListener(new IAudioRecordListener() {
            @Override
            public void initTipView() {
            }

            @Override
            public void setCancelTipView() {
            }

            @Override
            public void setRecordingTipView() {
            }

            @Override
            public void setAudioShortTipView() {
            }

            @Override
            public void setTimeoutTipView(int counter) {
            }

            @Override
            public void destroyTipView() {
            }

            @Override
            public void onStartRecord() {
                Log.d("FloatingWindow", "悬浮窗录音开始，重置审核状态");
                // 录音开始时重置审核状态
                resetModerationState();
            }

            @Override
            public void onFinish(Uri audioPath, int recordTime) {
                // 悬浮窗录音完成后的处理逻辑
                Log.i("🎈FloatingWindow", "📁 悬浮窗录音完成");
                Log.i("🎈FloatingWindow", "📍 文件路径: " + (audioPath != null ? audioPath.getPath() : "null"));
                Log.i("🎈FloatingWindow", "⏰ 录音时长: " + recordTime + "秒");

                // 设置录音文件
                if (audioPath != null && audioPath.getPath() != null) {
                    recordFile = new File(audioPath.getPath());
                    if (recordFile.exists()) {
                        // successFile starts as the same file as recordFile, so sending and saving
                        // work on the raw recording even if no voice change runs. If the file is
                        // missing, recordFile still points at that path but successFile stays null
                        // from the reset at the start, so send and save refuse.
                        successFile = recordFile; // 为了兼容后续处理
                        
                        Log.i("🎈FloatingWindow", "📝 悬浮窗录音完成，准备上传和审核");
                        
                        // 录音完成后立即上传原始文件进行审核
                        uploadAudioToOSS(recordFile, "original");
                        
                        // 执行自动变声处理
                        if (mSelectBean != null) {
                            Log.d("🎈FloatingWindow", "🔧 开始执行变声处理");
                            requestRecord();
                        } else {
                            Log.w("🎈FloatingWindow", "⚠️  mSelectBean为null，无法进行变声处理");
                        }
                    } else {
                        Log.e("🎈FloatingWindow", "❌ 录音文件不存在: " + audioPath.getPath());
                    }
                } else {
                    Log.e("🎈FloatingWindow", "❌ 悬浮窗录音完成但audioPath为null");
                }
            }

            @Override
            public void onAudioDBChanged(int db) {
            }
        });

        // 延迟100毫秒开始录音
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    AudioRecordManager.getInstance(MainTabActivity.this).startRecord();
                } catch (Exception e) {
                    Log.e("FloatingWindow", "开始录音失败: " + e.getMessage(), e);
                    Toast.makeText(MainTabActivity.this, "录音失败，请重试", Toast.LENGTH_SHORT).show();
                }
            }
        }, 100);
    }

    /**
     * 停止悬浮窗录音
     */
    private void stopFloatingWindowRecord() {
        try {
            AudioRecordManager.getInstance(this).stopRecord();
        } catch (Exception e) {
            Log.e("FloatingWindow", "停止录音失败: " + e.getMessage(), e);
        }
    }

    /**
     * 转移识别结果 - 从原始录音文件到变声文件
     * 变声文件已有识别结果时跳过转移
     */
    private void transferRecognitionResult() {
        try {
            if (recordFile == null || successFile == null) {
                Log.w("VoiceRecognition", "无法转移识别结果：recordFile或successFile为null");
                return;
            }

            VoiceRecognitionCache cache = VoiceRecognitionCache.getInstance(this);
            String originalPath = recordFile.getAbsolutePath();
            String voicedPath = successFile.getAbsolutePath();
            
            Log.d("VoiceRecognition", "开始转移识别结果");
            Log.d("VoiceRecognition", "原始文件: " + originalPath);
            Log.d("VoiceRecognition", "变声文件: " + voicedPath);
            
            // 检查变声文件是否已有识别结果，避免重复转移
            if (cache.hasRecognitionResult(voicedPath)) {
                Log.i("VoiceRecognition", "✅ 变声文件已有识别结果，跳过转移");
                return;
            }
            
            // 获取原始录音文件的识别结果
            String recognitionResult = cache.getRecognitionResult(originalPath);
            
            if (recognitionResult != null) {
                // 直接转移给变声文件
                cache.putRecognitionResult(voicedPath, recognitionResult);
                Log.i("VoiceRecognition", "✅ 识别结果转移成功: [" + recognitionResult + "]");
            } else {
                // 备用方案1：通过模糊匹配查找识别结果
                Log.d("VoiceRecognition", "直接匹配失败，尝试其他匹配方式");
                String fallbackResult = cache.findRecognitionResultByPattern(recordFile.getName());
                if (fallbackResult != null) {
                    cache.putRecognitionResult(voicedPath, fallbackResult);
                    Log.i("VoiceRecognition", "✅ 通过模糊匹配转移识别结果: [" + fallbackResult + "]");
                } else {
                    // 备用方案2：尝试获取最新的识别结果
                    Log.d("VoiceRecognition", "模糊匹配失败，尝试获取最新识别结果");
                    // This takes whatever result the cache reports as latest, without checking it
                    // against this recording's name.
                    String latestResult = cache.getLatestRecognitionResult();
                    if (latestResult != null) {
                        cache.putRecognitionResult(voicedPath, latestResult);
                        Log.i("VoiceRecognition", "✅ 通过最新结果匹配转移识别结果: [" + latestResult + "]");
                    } else {
                        Log.w("VoiceRecognition", "❌ 未找到可转移的识别结果");
                    }
                }
            }
            
        } catch (Exception e) {
            Log.e("VoiceRecognition", "转移识别结果失败", e);
        }
    }

    /**
     * 公开的发送选择对话框显示方法 - 供外部调用
     */
    public void showSendChoiceDialogPublic() {
        // 确保有可发送的录音文件
        if (successFile == null || !successFile.exists()) {
            Log.w("SendDialog", "没有可发送的录音文件");
            Toast.makeText(this, "没有录音文件可发送", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 检查音频审核状态
        if (!AudioModerationChecker.checkModerationStatus(isAudioModerationPassed, this)) {
            Log.w("SendDialog", "音频未通过审核，无法发送");
            return;
        }
        
        // 显示发送选择对话框
        showSendChoiceDialog();
    }

    // 选择发送方式
    private void showSendChoiceDialog() {
        Toast.makeText(this, "显示发送选择对话框", Toast.LENGTH_SHORT).show();
        
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_send_choice, null);
        LinearLayout llWechat = view.findViewById(R.id.ll_wechat);
        LinearLayout llQq = view.findViewById(R.id.ll_qq);
        TextView tvCancel = view.findViewById(R.id.tv_cancel);

        Dialog dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        Window window = dialog.getWindow();
        window.setContentView(view);
        window.setGravity(Gravity.CENTER);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.dialogAnim);
        dialog.setCanceledOnTouchOutside(true);

        // 微信按钮
        llWechat.setOnClickListener(v -> {
            Toast.makeText(this, "点击了微信选项", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            openWechat();
        });

        // QQ按钮
        llQq.setOnClickListener(v -> {
            Toast.makeText(this, "点击了QQ选项", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            openQQ();
        });

        // 取消按钮
        tvCancel.setOnClickListener(v -> {
            Toast.makeText(this, "点击了取消", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        });

        dialog.show();
    }

    // 打开微信
    private void openWechat() {
        if (!tryOpenApp("com.tencent.mm", "微信")) {
            Toast.makeText(this, "未安装微信，请先安装微信应用", Toast.LENGTH_SHORT).show();
        }
    }

    // 打开QQ - 多个包名变体支持
    private void openQQ() {
        Toast.makeText(this, "正在尝试打开QQ...", Toast.LENGTH_SHORT).show();
        Log.d("QQLaunch", "开始尝试打开QQ应用");
        
        // QQ可能的包名变体
        String[] possiblePackages = {
            "com.tencent.mobileqq",    // 标准QQ
            "com.tencent.qqlite",      // QQ Lite
            "com.tencent.tim",         // TIM
            "com.tencent.qq",          // 旧版QQ
            "com.tencent.qqmusic",     // QQ音乐
            "com.tencent.mobileqqi"    // QQ国际版
        };
        
        Log.d("QQLaunch", "尝试" + possiblePackages.length + "个QQ包名变体");
        
        // The array order is the priority order. The first package that both resolves and launches
        // ends the search, and the "not installed" toast appears only after every entry fails.
        for (int i = 0; i < possiblePackages.length; i++) {
            String packageName = possiblePackages[i];
            Log.d("QQLaunch", "尝试第" + (i+1) + "个包名: " + packageName);
            
            if (tryOpenApp(packageName, "QQ")) {
                Log.d("QQLaunch", "成功打开QQ: " + packageName);
                return; // 成功打开任一QQ版本就退出
            }
        }
        
        // 所有QQ版本都未找到
        Log.d("QQLaunch", "所有QQ包名都尝试失败");
        Toast.makeText(this, "未安装QQ，请先安装QQ应用", Toast.LENGTH_LONG).show();
    }

    // 通用的应用打开方法
    public boolean tryOpenApp(String packageName, String appName) {
        try {
            Log.d("AppLaunch", "正在尝试打开应用: " + packageName);
            
            PackageManager packageManager = getPackageManager();
            
            // 先检查应用是否安装
            try {
                packageManager.getPackageInfo(packageName, 0);
                Log.d("AppLaunch", packageName + " 已安装");
            } catch (PackageManager.NameNotFoundException e) {
                Log.d("AppLaunch", packageName + " 未安装");
                return false;
            }
            
            // 通过包管理器获取标准启动Intent
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent != null) {
                Log.d("AppLaunch", "获取到启动Intent: " + intent.toString());
                
                // 在新任务中启动
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                
                Log.d("AppLaunch", "启动" + appName + "成功");
                
                // 显示提示信息
                Toast.makeText(this, "请在" + appName + "中按住说话发送语音", Toast.LENGTH_LONG).show();
                return true;
            } else {
                Log.d("AppLaunch", packageName + " 的启动Intent为null");
            }
        } catch (Exception e) {
            Log.e("AppLaunch", packageName + " 打开失败", e);
        }
        
        return false;
    }
    
    /**
     * 保存录音文件到公共存储目录
     */
    private void saveRecordingToPublicStorage() {
        try {
            // 检查音频审核状态
            if (!AudioModerationChecker.checkModerationStatus(isAudioModerationPassed, this, false)) {
                Log.w("SaveRecording", "❌ 音频未通过审核，终止保存操作");
                Toast.makeText(this, "音频正在审核中或未通过审核，暂时无法保存", Toast.LENGTH_LONG).show();
                return;
            }
            
            // 检查存储权限（Android 6.0 到 9）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // 请求存储权限
                    ActivityCompat.requestPermissions(this, 
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                            1001);
                    return;
                }
            }
            
            if (successFile == null || !successFile.exists()) {
                Toast.makeText(this, "录音文件不存在", Toast.LENGTH_SHORT).show();
                return;
            }
            
            Log.i("SaveRecording", "✅ 开始保存审核通过的录音文件: " + successFile.getName());
            
            // 生成文件名
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            String timestamp = sdf.format(new Date());
            String recordFileName = "变声录音_" + timestamp + ".m4a";
            
            // On API 29 and up the save goes through MediaStore. Below that, it writes straight
            // into the public Downloads folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 使用 MediaStore API
                saveToDownloadsWithMediaStore(successFile, recordFileName);
            } else {
                // Android 9 及以下版本使用传统文件操作
                saveToDownloadsLegacy(successFile, recordFileName);
            }
            
        } catch (Exception e) {
            Log.e("FloatingWindow", "保存录音文件失败", e);
            Toast.makeText(this, "保存失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 使用MediaStore API保存到Downloads（Android 10+）
     */
    private void saveToDownloadsWithMediaStore(File sourceFile, String fileName) {
        try {
            // 使用MediaStore保存到Downloads
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            values.put(MediaStore.Downloads.MIME_TYPE, "audio/mp4");
            // RELATIVE_PATH places the entry under Downloads/VoiceChanger, which matches the
            // legacy folder.
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/VoiceChanger");
            
            ContentResolver resolver = getContentResolver();
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            
            // A null URI is turned into an exception so that it takes the same legacy fallback as
            // any other failure in this block.
            if (uri != null) {
                // 复制文件到新位置
                FileInputStream in = new FileInputStream(sourceFile);
                ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "w");
                FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
                
                // 传输数据
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                
                in.close();
                out.close();
                pfd.close();
                
                Log.d("FloatingWindow", "录音文件保存成功到Downloads: " + fileName);
                Toast.makeText(this, "录音已保存到Downloads/VoiceChanger/" + fileName, Toast.LENGTH_LONG).show();
                
                // 保存到历史记录
                saveToHistoryRecord(sourceFile.getAbsolutePath(), fileName);
            } else {
                throw new IOException("无法创建文件URI");
            }
            
        } catch (Exception e) {
            // Any failure here retries through the legacy file copy, which reports its own errors.
            Log.e("FloatingWindow", "MediaStore保存失败", e);
            // 如果MediaStore失败，尝试传统方法
            saveToDownloadsLegacy(sourceFile, fileName);
        }
    }
    
    /**
     * 传统方式保存到Downloads（Android 9及以下）
     */
    private void saveToDownloadsLegacy(File sourceFile, String fileName) {
        try {
            // 获取Downloads目录
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File voiceChangerDir = new File(downloadsDir, "VoiceChanger");
            
            // 创建目录
            if (!voiceChangerDir.exists()) {
                // The mkdirs result is ignored. If the folder cannot be made, the FileOutputStream
                // below throws and the catch shows the error.
                voiceChangerDir.mkdirs();
            }
            
            // 复制文件
            File destFile = new File(voiceChangerDir, fileName);
            FileInputStream in = new FileInputStream(sourceFile);
            FileOutputStream out = new FileOutputStream(destFile);
            
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            
            in.close();
            out.close();
            
            // 通知系统媒体库更新
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(destFile));
            sendBroadcast(intent);
            
            Log.d("FloatingWindow", "录音文件保存成功: " + destFile.getAbsolutePath());
            Toast.makeText(this, "录音已保存到: " + destFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
            
            // 保存到历史记录
            saveToHistoryRecord(destFile.getAbsolutePath(), fileName);
            
        } catch (Exception e) {
            Log.e("FloatingWindow", "传统方法保存失败", e);
            Toast.makeText(this, "保存失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

}
