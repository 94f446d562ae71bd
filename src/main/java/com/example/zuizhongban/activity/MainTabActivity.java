package com.example.zuizhongban.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.adapter.MainAdapter;
import com.example.zuizhongban.bean.MainBean;
import com.example.zuizhongban.util.AudioAuditBackendManager;
import com.example.zuizhongban.voice.AudioFocusHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MainTabActivity extends AppCompatActivity {

    private ViewPager vp_main;
    private ImageView iv1, iv2, iv21, iv3;
    private TextView tv1, tv2, tv21, tv3;
    private LinearLayout ll_1, ll_2, ll_21, ll_3;
    private FrameLayout ll_root;


    private Dialog desDialog;
    private int currentAudioRecordId = -1;
    
    // 用于标记当前音频是否已通过审核
    public boolean isAudioModerationPassed = false;
    private boolean shouldPlayAfterModeration = false;
    private BroadcastReceiver audioSetupReceiver;

    // 录音相关变量
    public File recordFile;
    public File successFile;
    public boolean isRecord;
    public boolean isHere;
    public File mAudioDir;
    public MediaPlayer mediaPlayer;
    public List<MainBean> mVoiceList = new ArrayList<>();
    private List<Fragment> mFragments;
    private MainAdapter adapter;
    public MainBean mSelectBean;
    public Dialog dialog;
    public AudioFocusHandler audioFocusHandler;
    private AudioAuditBackendManager auditBackendManager;
    
    // 悬浮窗相关
    private WindowManager windowManager;
    private View floatingView;
    private View explanationView;
    private boolean flowShow;

    private boolean isFloatingWindowShowing = false; // 悬浮窗是否显示
    public boolean isRequestingPermission = false; // 权限请求状态标记
    private boolean isProcessingVoiceChange = false; // 是否正在处理语音切换
    private boolean isCreatingFloatingWindow = false; // 是否正在创建悬浮窗
    private long lastFloatingWindowCreateTime = 0; // 上次创建悬浮窗的时间
    private static final long MIN_FLOATING_WINDOW_CREATE_INTERVAL = 3000; // 最小创建间隔

    public boolean hasFloatingWindowPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasPermission = Settings.canDrawOverlays(this);
            android.util.Log.d("FloatingWindow", "悬浮窗权限检查结果: " + hasPermission);
            return hasPermission;
        }
        android.util.Log.d("FloatingWindow", "Android M以下版本，无需权限检查");
        // Below API 23 drawing overlays needs no runtime grant, so this always returns true there.
        return true; // Android M以下版本默认有权限
    }

    // 更严格的权限验证方法
    public boolean hasFloatingWindowPermissionStrict() {
        // Unlike hasFloatingWindowPermission, on API 23+ this returns true only when
        // canDrawOverlays holds and a WindowManager is obtained. Any exception yields false.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean hasPermission = Settings.canDrawOverlays(this);
                android.util.Log.d("FloatingWindow", "严格权限检查: canDrawOverlays=" + hasPermission);
                
                if (hasPermission) {
                    // 确认WindowManager可用
                    try {
                        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                        if (wm != null) {
                            android.util.Log.d("FloatingWindow", "WindowManager可用，权限检查通过");
                            return true;
                        } else {
                            android.util.Log.e("FloatingWindow", "WindowManager不可用");
                            return false;
                        }
                    } catch (Exception e) {
                        android.util.Log.e("FloatingWindow", "权限验证失败: " + e.getMessage());
                        return false;
                    }
                }
                return false;
            }
            return true;
        } catch (Exception e) {
            android.util.Log.e("FloatingWindow", "权限检查异常: " + e.getMessage(), e);
            return false;
        }
    }
    /**
     * 检查权限是否允许
     */

    public boolean isRecordingEnabled() {
        // Overlay permission is checked before the recording permission, so without it the user
        // only sees the toast and no recording request is made.
        if (!hasFloatingWindowPermission()) {
            Toast.makeText(this, "需先授权悬浮窗权限", Toast.LENGTH_SHORT).show();
            return false;
        } else if (ContextCompat.checkSelfPermission(MainTabActivity.this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            android.util.Log.d("MainTabActivity","录音权限未授予");
            // A second request is skipped while one is pending. Either way false is returned, so
            // the caller has to check again once the result arrives.
            if(!isRequestingPermission){
                requestPermission();
            }
            return false;
        }
        return true;
    }

    /**
     * Reports showing whenever the flag is set and either the window was created under a second
     * ago or floatingView is non-null, attached or not. Only a set flag with a null view counts as
     * stale, and then the flag is cleared here as a side effect. On an exception the flag is
     * returned unchanged.
     */
    public boolean isFloatingWindowShowing(){
        try {
            // 首先检查标记
            if (!isFloatingWindowShowing) {
                return false;
            }
            
            // 检查时间保护期 - 给悬浮窗创建和初始化留出时间
            long currentTime = System.currentTimeMillis();
            // Within 1000 ms of the last creation the view may not be attached yet, so it counts
            // as present. For example, created at 10000 ms and queried at 10400 ms gives 400 ms,
            // so this returns true.
            if (currentTime - lastFloatingWindowCreateTime < 1000) { // 1秒保护期
                android.util.Log.d("FloatingWindow", "悬浮窗刚创建(" + (currentTime - lastFloatingWindowCreateTime) + "ms)，认为存在");
                return true;
            }
            
            // 检查floatingView是否存在且有效
            if (floatingView != null && floatingView.isAttachedToWindow()) {
                android.util.Log.d("FloatingWindow", "悬浮窗存在且已附加到窗口");
                return true;
            }
            
            // 如果floatingView存在但未附加，可能是正在初始化
            if (floatingView != null) {
                android.util.Log.d("FloatingWindow", "悬浮窗视图存在但未附加，可能正在初始化");
                return true;
            }
            
            // 如果所有检查都失败但标记为true，清理无效实例
            android.util.Log.d("FloatingWindow", "悬浮窗实例存在但视图为null，清理无效实例");
            // Only the flag needs clearing, since floatingView is already null on this path.
            isFloatingWindowShowing = false;
            return false;
            
        } catch (Exception e) {
            android.util.Log.e("FloatingWindow", "检查悬浮窗状态失败: " + e.getMessage(), e);
            // 异常时返回当前标记状态
            return isFloatingWindowShowing;
        }
    }

    // 检查是否可以创建悬浮窗
    private boolean canCreateFloatingWindow() {
        // Checks run in this order: login, overlay permission, existing window, creation in
        // progress, then spacing. The existing-window step can clear stale state before a later
        // check refuses, so a false result may still have reset isFloatingWindowShowing and
        // floatingView.
        android.util.Log.d("FloatingWindow", "开始检查悬浮窗创建条件");
        
        // 检查是否有用户数据
        if (MyApplication.mUserData == null) {
            android.util.Log.d("FloatingWindow", "用户未登录，不能创建悬浮窗");
            return false;
        }
        
        // 检查权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasPermission = Settings.canDrawOverlays(this);
            if (!hasPermission) {
                android.util.Log.d("FloatingWindow", "没有悬浮窗权限，不能创建悬浮窗");
                return false;
            }
        }
        
        // 检查是否已经存在
        if (isFloatingWindowShowing && floatingView != null) {
            try {
                if (floatingView.isAttachedToWindow()) {
                    android.util.Log.d("FloatingWindow", "悬浮窗已存在且正在显示，跳过创建");
                    return false;
                } else {
                    // 如果悬浮窗存在但未附加到窗口，给一些时间让它完成初始化
                    long currentTime = System.currentTimeMillis();
                    // A view created under a second ago but not yet attached is left alone. Past
                    // that, it is dropped without removeView so a new one can be made.
                    if (currentTime - lastFloatingWindowCreateTime < 1000) { // 1秒内刚创建的
                        android.util.Log.d("FloatingWindow", "悬浮窗刚创建(" + (currentTime - lastFloatingWindowCreateTime) + "ms)，跳过重复创建");
                        return false;
                    } else {
                        // 悬浮窗存在但未附加且时间超过1秒，清理并允许重新创建
                        android.util.Log.d("FloatingWindow", "悬浮窗实例存在但视图长时间未附加，清理后允许重新创建");
                        isFloatingWindowShowing = false;
                        floatingView = null;
                    }
                }
            } catch (Exception e) {
                android.util.Log.w("FloatingWindow", "检查悬浮窗状态时出错，清理后允许重新创建: " + e.getMessage());
                // 清理无效状态
                isFloatingWindowShowing = false;
                floatingView = null;
            }
        } else if (isFloatingWindowShowing && floatingView == null) {
            // 标记为显示但视图为null，清理无效状态
            android.util.Log.d("FloatingWindow", "悬浮窗实例存在但视图为null，清理后允许重新创建");
            isFloatingWindowShowing = false;
        }
        
        // 检查是否正在创建中
        if (isCreatingFloatingWindow) {
            android.util.Log.d("FloatingWindow", "悬浮窗正在创建中，跳过重复创建");
            return false;
        }
        
        // 检查创建间隔
        long currentTime = System.currentTimeMillis();
        long timeSinceLastCreate = currentTime - lastFloatingWindowCreateTime;
        // This is separate from the one-second grace above: calls less than 500 ms after the last
        // creation are refused. While lastFloatingWindowCreateTime is still 0 the difference is
        // the whole clock value, so the first call passes.
        if (timeSinceLastCreate < 500) {
            android.util.Log.d("FloatingWindow", "距离上次创建时间过短（" + timeSinceLastCreate + "ms），跳过创建");
            return false;
        }
        
        android.util.Log.d("FloatingWindow", "所有条件检查通过，可以创建悬浮窗");
        return true;
    }
    
    // 公开的悬浮窗初始化检查方法
    public void tryInitializeFloatingWindow() {
        android.util.Log.d("FloatingWindow", "收到初始化悬浮窗请求");
        
        // This path runs every creation check; resetFloatingWindow calls showFloatingWindow
        // directly instead.
        if (canCreateFloatingWindow()) {
            android.util.Log.d("FloatingWindow", "条件满足，开始创建悬浮窗");
            showFloatingWindow();
        } else {
            android.util.Log.d("FloatingWindow", "条件不满足，跳过悬浮窗创建");
        }
    }
    
    // 关闭悬浮窗的方法
    public void closeFloatingWindow() {
        try {
            if (floatingView != null && windowManager != null) {
                android.util.Log.d("FloatingWindow", "关闭原生悬浮窗");
                windowManager.removeView(floatingView);
                floatingView = null;
            }
            // windowManager is nulled even when there was no view to remove.
            windowManager = null;
            isFloatingWindowShowing = false;
            android.util.Log.d("FloatingWindow", "悬浮窗资源清理完成");
        } catch (Exception e) {
            android.util.Log.e("FloatingWindow", "关闭悬浮窗时出现异常: " + e.getMessage(), e);
            // 即使出现异常，也要确保状态正确
            windowManager = null;
            isFloatingWindowShowing = false;
            floatingView = null;
        }
    }

    /**
     * 更新原生悬浮窗数据
     */
    public void updateFloatingWindowData(List<MainBean> list) {
        // Null or empty input returns before mVoiceList is touched, so the previous list stays in
        // place.
        if(list == null || list.isEmpty()) {
            android.util.Log.d("FloatingWindow", "要更新的数据为空，跳过更新");
            return;
        }
        
        android.util.Log.d("FloatingWindow", "开始更新悬浮窗数据，数据量: " + list.size());
        // The list is stored even when no window is shown, so the latest non-empty list is kept
        // for later use.
        mVoiceList = list;
        
        // Selection and the list refresh happen only while the window is flagged and its view
        // exists. Otherwise mSelectBean is left unchanged.
        if (isFloatingWindowShowing && floatingView != null) {
            android.util.Log.d("FloatingWindow", "悬浮窗存在，准备更新数据");
            
            // 查找当前选中的音色
            boolean found = false;
            // Only the first bean marked selected becomes mSelectBean; any later marked beans keep
            // their mark.
            for (MainBean bean : list) {
                if (bean.isSelect()) {
                    mSelectBean = bean;
                    found = true;
                    break;
                }
            }
            
            // 如果没有选中项，默认选中"adxj"的"韵儿"音色
            if (!found && !list.isEmpty()) {
                MainBean defaultVoice = null;
                // 首先查找"adxj"的"韵儿"音色
                for (MainBean bean : list) {
                    if ("adxj".equals(bean.getNick()) && "韵儿".equals(bean.getName())) {
                        defaultVoice = bean;
                        break;
                    }
                }
                
                // 如果找不到"adxj"的"韵儿"音色，则选择第一个
                if (defaultVoice == null) {
                    defaultVoice = list.get(0);
                }
                
                // The default is marked on the bean itself, so the caller's list and mVoiceList
                // both see the change.
                defaultVoice.setSelect(true);
                mSelectBean = defaultVoice;
                android.util.Log.d("FloatingWindow", "设置默认选择: " + defaultVoice.getName() + " (nick: " + defaultVoice.getNick() + ")");
            }
            
            // 更新列表 - 重新获取RecyclerView控件（如果需要）
            RecyclerView rv = floatingView.findViewById(R.id.rv);
            if (rv != null) {
                // With no adapter yet, setupVoiceList is handed this RecyclerView instead of
                // pushing data into an adapter.
                if(adapter == null) {
                    android.util.Log.d("FloatingWindow", "adapter为null，重新创建adapter");
                    setupVoiceList(rv);
                } else {
                    android.util.Log.d("FloatingWindow", "更新现有adapter数据");
                    adapter.setNewData(list);
                    adapter.notifyDataSetChanged();
                }
                android.util.Log.d("FloatingWindow", "悬浮窗数据更新完成，当前adapter数据量: " + (adapter != null ? adapter.getData().size() : 0));
            } else {
                android.util.Log.e("FloatingWindow", "找不到RecyclerView控件");
            }
        } else {
            android.util.Log.d("FloatingWindow", "悬浮窗未显示或floatingView为null，保存数据供后续使用");
        }
    }

    /**
     * 设置音频焦点处理器的 notMe 标志
     */
    public void setAudioFocusNotMe(boolean enabled) {
        // Does nothing when audioFocusHandler has not been set.
        if (audioFocusHandler != null) {
            audioFocusHandler.setNotMe(enabled);
        }
    }

    /**
     * 重置悬浮窗状态
     */
    public void resetFloatingWindow() {
        android.util.Log.d("FloatingWindow", "开始重置悬浮窗");
        // The close runs first, and the new window is shown 100 ms later from a posted task
        // without the canCreateFloatingWindow checks.
        closeFloatingWindow();
        
        // 延迟一点时间再重新创建
        new Handler().postDelayed(() -> {
            // The window is not recreated if the user data was cleared during the delay.
            if (MyApplication.mUserData != null) {
                showFloatingWindow();
            }
        }, 100);
    }

}
