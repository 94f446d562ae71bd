package com.example.zuizhongban.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.example.zuizhongban.R;
import com.example.zuizhongban.adapter.MainAdapter;
import com.example.zuizhongban.bean.MainBean;
import com.example.zuizhongban.util.AudioModerationChecker;
import com.example.zuizhongban.voice.AudioFocusHandler;
import com.lqr.audio.AudioRecordManager;

import java.io.File;

/**
 * Activity that owns the floating recorder window. Its public fields carry recording state between
 * the window's buttons, so every handler reads and writes the same successFile, isRecord and
 * mediaPlayer.
 */
public class MainTabActivity extends AppCompatActivity  {

    // 声明
    public boolean isRecord = false;
    public MediaPlayer mediaPlayer;

    public File recordFile = null;
    private MainAdapter adapter;
    public File mAudioDir;
    public MainBean mSelectBean;

    // 录音文件相关变量
    public File successFile = null;

    // 音频焦点处理器
    public AudioFocusHandler audioFocusHandler;

    // 悬浮窗相关
    private WindowManager windowManager;
    private View floatingView;
    private boolean isFloatingWindowShowing = false;

    // 防抖机制相关
    public boolean isRequestingPermission = false;
    
    // Audio moderation status - for disabling player button when parsing fails
    public boolean isAudioModerationPassed = false;

    // 初始化悬浮窗所有逻辑
    private void initFloatingWindowComponents() {

        // 对原生悬浮窗用到的组件进行初始化和事件监听
        Log.d("FloatingWindow", "\u5f00\u59cb\u521d\u59cb\u5316\u60ac\u6d6e\u7a97\u7ec4\u4ef6");
        
        // 确保AudioRecordManager在悬浮窗启动时可用
        AudioRecordManager.getInstance(this).setMaxVoiceDuration(60);

        // 设置录音结果目录
        if (!(mAudioDir = new File(getFilesDir(), "LQR_AUDIO")).exists()) {
            mAudioDir.mkdirs();
        }
        AudioRecordManager.getInstance(this).setAudioSavePath(mAudioDir.getAbsolutePath());

        initRecoreListener();

        FrameLayout flOld = floatingView.findViewById(R.id.fl_old);
        LinearLayout flNew = floatingView.findViewById(R.id.fl_new);
        LinearLayout llToOld = floatingView.findViewById(R.id.ll_to_old);
        RecyclerView rv = floatingView.findViewById(R.id.rv);
        TextView tvRecord = floatingView.findViewById(R.id.tv_record);
        LinearLayout llAlready = floatingView.findViewById(R.id.ll_already);
        TextView tvReset = floatingView.findViewById(R.id.tv_reset);
        TextView tvPlayer = floatingView.findViewById(R.id.tv_player);
        TextView tvSend = floatingView.findViewById(R.id.tv_send);
        TextView tvSave = floatingView.findViewById(R.id.tv_save);

        // Start collapsed. The tap toggle in setupFloatingWindowInteraction decides between expand
        // and collapse only from fl_new's visibility, so these two must always be set as a pair.
        flOld.setVisibility(View.VISIBLE);
        flNew.setVisibility(View.GONE);
        floatingView.setAlpha(1f);

        llToOld.setOnClickListener((v) -> {
            flOld.setVisibility(View.VISIBLE);
            flNew.setVisibility(View.GONE);
            floatingView.setAlpha(1f);
        });

        tvReset.setOnClickListener((v) -> {
            Log.d("FloatingWindow", "=== \u91cd\u5f55\u6309\u94ae\u88ab\u70b9\u51fb\uff0c\u5f00\u59cb\u5b8c\u6574\u91cd\u7f6e\u72b6\u6001 ===");
            tvRecord.setVisibility(View.VISIBLE);
            llAlready.setVisibility(View.GONE);

            if (flNew != null && flNew.getVisibility() == View.VISIBLE) {
                floatingView.setAlpha(1f);
                Log.d("FloatingWindow", "\u60ac\u6d6e\u7a97\u5904\u4e8e\u5c55\u5f00\u72b6\u6001\uff0c\u4fdd\u630150%\u900f\u660e\u5ea6");
            }

            // 1. 清理AudioFocusHandler中的recordFile
            if (audioFocusHandler != null) {
                audioFocusHandler.setNotMe(false);
                // 清除上一次录音的所有状态
                audioFocusHandler.clearRecordFile();
                Log.d("FloatingWindow", "\u5df2\u6e05\u9664AudioFocusHandler\u4e2d\u7684recordFile");
            }

            // 2. 清理MainTabActivity中的successFile和recordFile引用
            successFile = null;
            recordFile = null;
            Log.d("FloatingWindow", "\u5df2\u6e05\u9664successFile\u548crecordFile\u5f15\u7528");

            // 3. 释放MediaPlayer资源
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                    // Nulled only if stop and release did not throw. On an exception the field
                    // keeps the old player.
                    mediaPlayer = null;
                    Log.d("FloatingWindow", "\u5df2\u91ca\u653eMediaPlayer\u8d44\u6e90");
                } catch (Exception e) {
                    Log.e("FloatingWindow", "\u91ca\u653eMediaPlayer\u65f6\u51fa\u9519", e);
                }
            }

            Log.d("FloatingWindow", "=== \u91cd\u5f55\u6309\u94ae\u5904\u7406\u5b8c\u6210\uff0c\u72b6\u6001\u5df2\u5b8c\u5168\u91cd\u7f6e ===");
        });

        // 发送按钮事件监听 - 设置音频文件让微信/QQ自动播放
        tvSend.setOnClickListener((v) -> {
            Log.d("FloatingWindow", "=== \u60ac\u6d6e\u7a97\u53d1\u9001\u6309\u94ae\u88ab\u70b9\u51fb ===");
            Log.d("FloatingWindow", "\u6309\u94ae\u53ef\u70b9\u51fb\u72b6\u6001: " + tvSend.isClickable());
            Log.d("FloatingWindow", "\u6309\u94ae\u53ef\u89c1\u6027: " + tvSend.getVisibility());
            Log.d("FloatingWindow", "successFile\u72b6\u6001: " + (successFile != null ? successFile.getAbsolutePath() : "null"));
            Log.d("FloatingWindow", "\u6587\u4ef6\u5b58\u5728\u6027: " + (successFile != null && successFile.exists()));
            
            if (successFile != null && successFile.exists()) {
                // 发送前检查音频审核状态
                if (!AudioModerationChecker.checkModerationStatus(isAudioModerationPassed, this)) {
                    Log.w("FloatingWindow", "\u97f3\u9891\u672a\u901a\u8fc7\u5ba1\u6838\uff0c\u65e0\u6cd5\u53d1\u9001");
                    return;
                }
                
                Log.d("FloatingWindow", "\u60ac\u6d6e\u7a97\u53d1\u9001\uff1a\u8bbe\u7f6e\u97f3\u9891\u6587\u4ef6\u7b49\u5f85\u64ad\u653e");

                // 通过广播通知设置待发送的音频文件
                try {
                    // setPackage limits delivery to receivers inside this app, so the file path is
                    // not broadcast to other packages.
                    Intent intent = new Intent("com.example.zuizhongban.SET_AUDIO_FOR_SEND");
                    intent.setPackage(getPackageName());
                    intent.putExtra("file_path", successFile.getAbsolutePath());

                    sendBroadcast(intent);
                    Log.d("FloatingWindow", "\u5df2\u53d1\u9001\u97f3\u9891\u8bbe\u7f6e\u5e7f\u64ad\uff0c\u7b49\u5f85\u5fae\u4fe1/QQ\u5f55\u97f3\u65f6\u81ea\u52a8\u64ad\u653e");
                } catch (Exception e) {
                    Log.e("FloatingWindow", "\u53d1\u9001\u97f3\u9891\u8bbe\u7f6e\u5e7f\u64ad\u5931\u8d25", e);
                }

                Log.d("FloatingWindow", "\u97f3\u9891\u6587\u4ef6\u5df2\u8bbe\u7f6e\uff0c\u5c06\u5728\u5fae\u4fe1/QQ\u5f55\u97f3\u65f6\u81ea\u52a8\u64ad\u653e");

                // 显示发送选择对话框
                showSendChoiceDialog();
            } else {
                Log.d("FloatingWindow", "\u6ca1\u6709\u53ef\u53d1\u9001\u7684\u5f55\u97f3\u6587\u4ef6");
                Toast.makeText(this, "\u6ca1\u6709\u5f55\u97f3\u6587\u4ef6\u53ef\u53d1\u9001", Toast.LENGTH_SHORT).show();
            }
        });

        // 保存按钮事件监听
        tvSave.setOnClickListener((v) -> {
            Log.d("FloatingWindow", "\u4fdd\u5b58\u6309\u94ae\u88ab\u70b9\u51fb");
            if (successFile != null && successFile.exists()) {
                // 保存前检查音频审核状态
                if (!AudioModerationChecker.checkModerationStatus(isAudioModerationPassed, this)) {
                    Log.w("FloatingWindow", "\u97f3\u9891\u672a\u901a\u8fc7\u5ba1\u6838\uff0c\u65e0\u6cd5\u4fdd\u5b58");
                    return;
                }
                
                Log.d("FloatingWindow", "\u5f55\u97f3\u6587\u4ef6\u5b58\u5728\u4e14\u5ba1\u6838\u901a\u8fc7\uff0c\u5f00\u59cb\u4fdd\u5b58: " + successFile.getAbsolutePath());
                saveRecordingToPublicStorage();
            } else {
                Log.w("FloatingWindow", "\u5f55\u97f3\u6587\u4ef6\u4e0d\u5b58\u5728\u6216\u4e3anull");
                Toast.makeText(this, "\u6ca1\u6709\u5f55\u97f3\u6587\u4ef6\u53ef\u4fdd\u5b58", Toast.LENGTH_SHORT).show();
            }

        });

        // 已有录音按钮的播放功能
        tvPlayer.setOnClickListener((v) -> playSuccessFile());

        // 录音按钮的录音功能
        tvRecord.setOnClickListener((v) -> handleRecordClick(tvRecord, llAlready));

        setupVoiceList(rv);

        Log.d("FloatingWindow", "\u60ac\u6d6e\u7a97\u7ec4\u4ef6\u521d\u59cb\u5316\u5b8c\u6210");
    }

    // 显示原生悬浮窗
    private void showNativeFloatingWindow() {
        // Adding the view needs the overlay permission; without it addView throws.
        // TYPE_APPLICATION_OVERLAY is required from API 26, and TYPE_PHONE is used only below
        // that.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // 设置悬浮窗参数
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        windowParams.format = android.graphics.PixelFormat.TRANSLUCENT;

        // 设置布局参数
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // With START | CENTER_VERTICAL, x is measured from the left edge and y from the vertical
        // centre, so y = 0 centres the window. Dragging adds deltas to these same offsets.
        windowParams.gravity = android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL;
        windowParams.x = 50; // 距离左边距
        windowParams.y = 0; // 垂直居中

        // 添加悬浮窗到WindowManager
        wm.addView(floatingView, windowParams);

        // 设置拖拽和触摸事件
        setupFloatingWindowInteraction(windowParams, wm);

        // 设置按钮点击事件
        setupFloatingWindowButtons();

        // 保存WindowManager引用
        windowManager = wm;
        isFloatingWindowShowing = true;

        Toast.makeText(this, "\u60ac\u6d6e\u7a97\u5df2\u663e\u793a", Toast.LENGTH_SHORT).show();
    }

    // 设置悬浮窗交互事件：拖拽移动，点击切换收起/展开
    private void setupFloatingWindowInteraction(WindowManager.LayoutParams windowParams, WindowManager wm) {
        // 获取悬浮窗中的布局组件
        View flAll = floatingView.findViewById(R.id.fl_all);
        FrameLayout flOld = floatingView.findViewById(R.id.fl_old);
        LinearLayout flNew = floatingView.findViewById(R.id.fl_new);

        // Without fl_all the window can neither be dragged nor toggled and stays in its initial
        // layout.
        if (flAll == null) {
            return;
        }


        // Returning true on ACTION_DOWN is what keeps MOVE and UP events coming to this listener.
        // ACTION_CANCEL falls through to false.
        flAll.setOnTouchListener(new View.OnTouchListener() {
            private float lastX, lastY;
            private static final int CLICK_THRESHOLD = 10; // 点击阈值
            private boolean isDragging = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        isDragging = false;
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // 计算移动距离
                        float deltaX = event.getRawX() - lastX;
                        float deltaY = event.getRawY() - lastY;

                        // 如果移动距离超过阈值，认为是拖拽
                        if (Math.abs(deltaX) > CLICK_THRESHOLD || Math.abs(deltaY) > CLICK_THRESHOLD) {
                            isDragging = true;
                            // The cast truncates toward zero, so a delta of 12.7 moves the window
                            // by 12 and -12.7 by -12.
                            windowParams.x += (int) deltaX;
                            windowParams.y += (int) deltaY;
                            wm.updateViewLayout(floatingView, windowParams);
                        }

                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        return true;

                    // Toggles only if no MOVE since ACTION_DOWN went past the threshold. A drag
                    // never expands or collapses the window.
                    case MotionEvent.ACTION_UP:

                        // 判断收起/展开状态
                        if (!isDragging) {
                            // 判断当前状态：如果fl_new可见，则收起；如果fl_new隐藏，则展开
                            if (flNew.getVisibility() == View.VISIBLE) {
                                // 收起状态：隐藏fl_new，显示fl_old
                                Log.d("FloatingWindow", "\u60ac\u6d6e\u7a97\u6536\u8d77");
                                flNew.setVisibility(View.GONE);
                                flOld.setVisibility(View.VISIBLE);
                                floatingView.setAlpha(1f);
                            } else {
                                // 展开状态：隐藏fl_old，显示fl_new
                                Log.d("FloatingWindow", "\u60ac\u6d6e\u7a97\u5c55\u5f00");
                                flOld.setVisibility(View.GONE);
                                flNew.setVisibility(View.VISIBLE);
                                floatingView.setAlpha(1f);

                                // 只记录数据量，不刷新列表
                                RecyclerView rv = floatingView.findViewById(R.id.rv);
                                if (rv != null && adapter != null) {
                                    Log.d("FloatingWindow", "\u60ac\u6d6e\u7a97\u5c55\u5f00\u65f6adapter\u6570\u636e\u91cf: " + adapter.getData().size());
                                } else {
                                    Log.d("FloatingWindow", "\u60ac\u6d6e\u7a97\u5c55\u5f00\u65f6RecyclerView\u6216adapter\u4e3anull");
                                }
                            }
                        }

                        return true;
                }
                return false;
            }
        });
    }

    // 设置悬浮窗按钮点击事件
    private void setupFloatingWindowButtons() {
        // 获取按钮组件
        if (floatingView == null) {
            return;
        }

        TextView tvSave = floatingView.findViewById(R.id.tv_save);
        TextView tvRecord = floatingView.findViewById(R.id.tv_record);
        TextView tvPlayer = floatingView.findViewById(R.id.tv_player);
        LinearLayout llAlready = floatingView.findViewById(R.id.ll_already);
        RecyclerView rv = floatingView.findViewById(R.id.rv);

        // 保存按钮
        if (tvSave != null) {
            tvSave.setOnClickListener(v -> {
                Log.d("FloatingWindow", "\u60ac\u6d6e\u7a97\u4fdd\u5b58\u6309\u94ae\u88ab\u70b9\u51fb");
                if (successFile != null && successFile.exists()) {
                    // 保存前检查音频审核状态
                    if (!AudioModerationChecker.checkModerationStatus(isAudioModerationPassed, this)) {
                        Log.w("FloatingWindow", "\u97f3\u9891\u672a\u901a\u8fc7\u5ba1\u6838\uff0c\u65e0\u6cd5\u4fdd\u5b58");
                        return;
                    }
                    
                    Log.d("FloatingWindow", "\u60ac\u6d6e\u7a97\u5f55\u97f3\u6587\u4ef6\u5b58\u5728\u4e14\u5ba1\u6838\u901a\u8fc7\uff0c\u5f00\u59cb\u4fdd\u5b58: " + successFile.getAbsolutePath());
                    saveRecordingToPublicStorage();
                } else {
                    Log.w("FloatingWindow", "\u60ac\u6d6e\u7a97\u5f55\u97f3\u6587\u4ef6\u4e0d\u5b58\u5728\u6216\u4e3anull");
                    Toast.makeText(this, "\u6ca1\u6709\u5f55\u97f3\u6587\u4ef6\u53ef\u4fdd\u5b58", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // 录音按钮：先检查录音权限
        if (tvRecord != null) {
            tvRecord.setOnClickListener(v -> {
                // 录音权限未授予时触发权限申请
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    Log.d("FloatingWindow", "\u60ac\u6d6e\u7a97\u5f55\u97f3\u6743\u9650\u672a\u6388\u4e88\uff0c\u5f00\u59cb\u6743\u9650\u7533\u8bf7\u6d41\u7a0b");
                    if (!isRequestingPermission) {
                        requestPermission();
                    }
                    return;
                }
                
                // 权限已授予，继续录音逻辑
                Log.d("FloatingWindow", "\u60ac\u6d6e\u7a97\u5f55\u97f3\u6743\u9650\u5df2\u6388\u4e88\uff0c\u53ef\u4ee5\u5f00\u59cb\u5f55\u97f3");
                
                // Recording is refused until a voice role has been selected in the list.
                if (mSelectBean == null) {
                    Toast.makeText(this, "\u8bf7\u5148\u9009\u62e9\u4e00\u4e2a\u53d8\u58f0\u89d2\u8272", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // 检查麦克风是否被占用
                AudioManager audioManager = (AudioManager) this.getSystemService(this.AUDIO_SERVICE);
                
                if (!isRecord) {
                    // 开始录音
                    if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION ||
                            audioManager.isMicrophoneMute()) {
                        Toast.makeText(this, "\u9ea6\u514b\u98ce\u88ab\u5360\u7528", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    
                    // The flag and label change before startRecord. If startRecord throws, both
                    // are put back so the next tap tries to start again.
                    isRecord = true;
                    tvRecord.setText("\u6b63\u5728\u5f55\u97f3\u4e2d");
                    
                    try {
                        startRecord();
                    } catch (Exception e) {
                        Log.e("FloatingWindow", "\u542f\u52a8\u5f55\u97f3\u5931\u8d25", e);
                        isRecord = false;
                        tvRecord.setText("\u5f00\u59cb\u5f55\u97f3");
                        Toast.makeText(this, "\u5f55\u97f3\u542f\u52a8\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // 停止录音
                    isRecord = false;
                    tvRecord.setText("\u5f00\u59cb\u5f55\u97f3");
                    
                    // The swap to the finished-take controls happens only if that layout exists.
                    // stopRecord runs either way.
                    if (llAlready != null) {
                        tvRecord.setVisibility(View.GONE);
                        llAlready.setVisibility(View.VISIBLE);
                    }
                    
                    stopRecord();
                }
            });
        }

        // 播放按钮
        if (tvPlayer != null) {
            tvPlayer.setOnClickListener(v -> playSuccessFile());
        }
        
        // 设置RecyclerView的点击事件
        if (rv != null) {
            setupVoiceList(rv);
        }
    }

    // 处理录音按钮点击
    private void handleRecordClick(TextView tv_record, LinearLayout ll_already) {
        // Starting a new take clears the previous file references first, so play, send and save
        // cannot act on the old recording while the new one is in progress.
        if (!isRecord) {
            AudioManager audioManager = (AudioManager) this.getSystemService(this.AUDIO_SERVICE);
            boolean isOccupied = audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION || audioManager.isMicrophoneMute();
            if (isOccupied) {
                Toast.makeText(this, "\u9ea6\u514b\u98ce\u88ab\u5360\u7528", Toast.LENGTH_SHORT).show();
                return;
            }

            // 开始录音前，清除所有之前的录音状态
            Log.d("FloatingWindow", "=== \u5f00\u59cb\u65b0\u5f55\u97f3\uff0c\u6e05\u9664\u4e4b\u524d\u72b6\u6001 ===");
            
            // 录音开始时清除所有AudioFocusHandler临时实例
            AudioFocusHandler.clearAllTemporaryInstances();
            
            // 清除成功文件引用
            successFile = null;
            recordFile = null;
            Log.d("FloatingWindow", "\u5df2\u6e05\u9664successFile\u548crecordFile\u5f15\u7528");

            // 清除AudioFocusHandler中的文件引用
            if (audioFocusHandler != null) {
                audioFocusHandler.clearRecordFile();
                Log.d("FloatingWindow", "\u5df2\u6e05\u9664AudioFocusHandler\u4e2d\u7684\u65e7\u5f55\u97f3\u6587\u4ef6");
            }

            isRecord = true;
            tv_record.setText("\u6b63\u5728\u5f55\u97f3\u4e2d");
            startRecord();
        } else {
            isRecord = false;
            tv_record.setText("\u70b9\u51fb\u5f55\u97f3");

            tv_record.setVisibility(View.GONE);
            ll_already.setVisibility(View.VISIBLE);

            stopRecord();
        }
    }
}
