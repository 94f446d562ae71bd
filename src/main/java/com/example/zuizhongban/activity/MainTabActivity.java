/*
 * Runs a four-page tab screen and a system overlay recorder whose buttons all drive one shared set
 * of fields: recordFile, successFile, isRecord, mediaPlayer, mSelectBean and the moderation flags.
 * A finished recording arrives in whichever IAudioRecordListener was installed on
 * AudioRecordManager last, and that listener uploads the raw file through OSSUploadManager; the
 * upload's success callback creates a backend record and starts moderation, and only a moderation
 * pass sets isAudioModerationPassed, starts speech recognition and runs any deferred playMedia.
 * requestRecord posts the raw file with the selected voice nick, writes the base64 reply to
 * successFile, hands it to audioFocusHandler, uploads it as "processed" and calls playMedia, which
 * waits on the moderation flag. Play, save and send each check successFile and the moderation flag
 * before acting. The overlay is built lazily, restored from onResume, kept through onPause and
 * removed in onDestroy.
 */
package com.example.zuizhongban.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.example.zuizhongban.CeFragment;
import com.example.zuizhongban.MainFragment;
import com.example.zuizhongban.MsgFragment;
import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.WebFragment;
import com.example.zuizhongban.adapter.MainAdapter;
import com.example.zuizhongban.bean.MainBean;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.bean.VoiceHistoryBean;
import com.example.zuizhongban.flow.FloatingWindowService;
import com.example.zuizhongban.flow.RecordEvent;
import com.example.zuizhongban.flow.RequestEvent;
import com.example.zuizhongban.flow.SoundService;
import com.example.zuizhongban.util.AudioAuditBackendManager;
import com.example.zuizhongban.util.AudioModerationChecker;
import com.example.zuizhongban.util.OSSUploadManager;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.example.zuizhongban.util.SmartSpeechRecognizer;
import com.example.zuizhongban.util.TabViewPagerAdapter;
import com.example.zuizhongban.util.VipStartupDialog;
import com.example.zuizhongban.util.VoiceHistoryManager;
import com.example.zuizhongban.util.VoiceModerationManager;
import com.example.zuizhongban.util.VoiceRecognitionCache;
import com.example.zuizhongban.voice.AudioFocusHandler;
import com.example.zuizhongban.voice.VoicePackOverlayHelper;
import com.google.gson.Gson;
import com.gyf.immersionbar.ImmersionBar;
import com.lqr.audio.AudioRecordManager;
import com.lqr.audio.IAudioRecordListener;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.ProgressDialogCallBack;
import com.zhouyou.http.exception.ApiException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Hosts the main tabs and owns recording, playback of the processed file, and the flags that hold
 * playback back until the audio moderation check passes.
 *
 * Activity that owns the floating recorder window. Its public fields carry recording state between
 * the window's buttons, so every handler reads and writes the same successFile, isRecord and
 * mediaPlayer.
 */
public class MainTabActivity extends AppCompatActivity {

    /**
     * Page index and tab views pair up in a fixed order: page 0 uses iv1, tv1 and ll_1; page 1 the
     * 2 set; page 2 the 21 set; page 3 the 3 set. Swipes, tab taps and setCurrent all have to keep
     * that mapping, so index 2 is the 21 set and not the 3 set.
     */
    private ViewPager vp_main;
    private ImageView iv1, iv2, iv21, iv3;
    private TextView tv1, tv2, tv21, tv3;
    private LinearLayout ll_1, ll_2, ll_21, ll_3;
    /**
     * Anchor view for the full-screen recording popup that the recorder listeners show in
     * initTipView, so those popups need this activity's layout attached to appear.
     */
    private FrameLayout ll_root;


    /**
     * Top-of-screen explanation dialog created by showTopExplanation when the user confirms the
     * permission rationale; onRequestPermissionsResult dismisses it for every request code, so it
     * closes whatever the outcome.
     */
    private Dialog desDialog;
    /**
     * Backend record id from the latest successful createAudioRecordInBackend call; it starts at
     * -1, and updateProcessedAudioInBackend acts only while the value is above 0, so a processed
     * upload that lands before any record exists is only logged.
     */
    private int currentAudioRecordId = -1;
    
    // 用于标记当前音频是否已通过审核
    // Audio moderation status - for disabling player button when parsing fails
    /**
     * 🎯 内容审核状态管理
     *
     * 音频审核状态标志
     *
     * Set only when moderation passes, and never cleared on failure or error except by
     * resetModerationState().
     */
    public boolean isAudioModerationPassed = false;  // 音频审核状态标志，默认false，审核通过后为true
    /**
     * Deferred-play request: playMedia sets it when moderation has not passed yet, the
     * moderation-pass callback reads it, clears it and plays, and resetModerationState clears it
     * at the start of each new recording so an older request can't play a newer take.
     */
    private boolean shouldPlayAfterModeration = false; // 标记是否需要在审核通过后播放
    /**
     * Holds the currently registered SET_AUDIO_FOR_SEND receiver; onResume unregisters and
     * replaces it, onDestroy unregisters it, and a failed registration leaves it null so the next
     * onResume builds a new one.
     */
    private BroadcastReceiver audioSetupReceiver; // 音频设置广播接收器

    // 录音相关变量
    /**
     * 录音相关变量,原始录音文件和合成的卡通音频文件
     */
    public File recordFile; // 录音文件(可丢弃)
    // 录音文件相关变量
    public File successFile; // 变声成功文件(可丢弃)
    // 声明
    public boolean isRecord = false;
    public boolean isHere;
    /**
     * Set by initFloatingWindowComponents to the LQR_AUDIO folder under internal files and passed
     * to AudioRecordManager as its save path; the other start methods read it to create the folder
     * when it has gone missing.
     */
    public File mAudioDir; // 音频文件保存目录
    /**
     * At most one player is kept: playSuccessFile and playMedia release any existing instance
     * before creating a new one, the reset button stops and releases it, and onDestroy releases
     * it.
     */
    public MediaPlayer mediaPlayer;//播放音频的mediaplayer
    /**
     * Voice list shown in the overlay; updateFloatingWindowData replaces the whole reference with
     * a non-empty list, and setupVoiceList builds its adapter from whatever list is held here at
     * that moment.
     */
    public List<MainBean> mVoiceList = new ArrayList<>();
    /**
     * Filled in onCreate with the four pages in index order; the notify methods fall back to index
     * 1 when no fragment is found under the ce_fragment tag.
     */
    private List<Fragment> mFragments;
    /**
     * Recreated on every setupVoiceList call, so after an overlay rebuild only the newest adapter
     * is held here; setAllUnselect and updateFloatingWindowData work on this latest one.
     */
    private MainAdapter adapter;
    /**
     * Voice chosen in the overlay list or defaulted by updateFloatingWindowData; requestRecord
     * refuses to run while it is null, its nick picks the up_key value, and its name becomes the
     * history record's voice type.
     */
    public MainBean mSelectBean;
    /**
     * Loading dialog shown while requestRecord's upload runs; it is built once in onCreate and
     * closed by every exit of the request callbacks.
     */
    public Dialog dialog;
    // 声音处理相关组件
    // 音频焦点处理器
    public AudioFocusHandler audioFocusHandler;
    // 音频审核后台管理器
    private AudioAuditBackendManager auditBackendManager;
    
    // 悬浮窗相关
    // 原生悬浮窗相关
    private WindowManager windowManager;
    /**
     * Root of the overlay's inflated layout; the non-null and attached state of this view,
     * together with isFloatingWindowShowing, is what the creation and status checks compare.
     */
    private View floatingView; // 全局悬浮窗视图
    /**
     * Content view of the top explanation dialog, inflated again on each showTopExplanation call.
     */
    private View explanationView;
    private boolean flowShow;

    /**
     * Set true only after WindowManager.addView succeeds and cleared by closeFloatingWindow or by
     * the stale-state cleanup in the status checks; a true value with a null or detached view is
     * treated as stale.
     */
    private boolean isFloatingWindowShowing = false; // 悬浮窗是否显示
    // 防抖机制相关
    /**
     * 重复弹窗拦截机制
     *
     * Only read in the delayed permission check here. It is expected to be set while a request is
     * active.
     */
    public boolean isRequestingPermission = false; // 权限请求状态标记
    /**
     * Set just before the change request is sent and cleared on every success and failure path, so
     * a second requestRecord while one is in flight only shows a toast.
     */
    private boolean isProcessingVoiceChange = false; // 是否正在处理语音切换
    /**
     * Checked by canCreateFloatingWindow to refuse a second build and reset to false in onPause.
     */
    private boolean isCreatingFloatingWindow = false; // 是否正在创建悬浮窗
    /**
     * Time of the last overlay creation in milliseconds; canCreateFloatingWindow compares against
     * it with 500 ms and 1 s windows, isFloatingWindowShowing with 1 s, and
     * isFloatingWindowReallyShowing with 2 s.
     */
    private long lastFloatingWindowCreateTime = 0; // 上次创建悬浮窗的时间
    private static final long MIN_FLOATING_WINDOW_CREATE_INTERVAL = 3000; // 最小创建间隔

    /**
     * Below API 23 overlay drawing needs no runtime grant, so the result is true there; from API
     * 23 on the answer comes from Settings.canDrawOverlays alone.
     */
    public boolean hasFloatingWindowPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasPermission = Settings.canDrawOverlays(this);
            android.util.Log.d("FloatingWindow", "悬浮窗权限检查结果: " + hasPermission);
            return hasPermission;
        }
        android.util.Log.d("FloatingWindow", "Android M以下版本，无需权限检查");
        return true; // Android M以下版本默认有权限
    }

    // 更严格的权限验证方法
    public boolean hasFloatingWindowPermissionStrict() {
        // Adds a WindowManager lookup on top of canDrawOverlays, and every failure mode, including
        // an exception at either stage, returns false instead of throwing to the caller.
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
        // Gate shared by all three start methods: overlay permission first, then RECORD_AUDIO. A
        // missing microphone grant opens the rationale dialog unless one is already open, and
        // either failure returns false so the caller never reaches AudioRecordManager.startRecord.
        if (!hasFloatingWindowPermission()) {
            Toast.makeText(this, "需先授权悬浮窗权限", Toast.LENGTH_SHORT).show();
            return false;
        } else if (ContextCompat.checkSelfPermission(MainTabActivity.this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            android.util.Log.d("MainTabActivity","录音权限未授予");
            if(!isRequestingPermission){
                requestPermission();
            }
            return false;
        }
        return true;
    }

    /**
     * Lenient status check: with the flag set it reports true within 1 s of creation, or whenever
     * floatingView exists, attached or not. Only a set flag with a null view clears the flag and
     * returns false. Example: flag true and a view inflated but not yet added gives true.
     */
    public boolean isFloatingWindowShowing(){
        try {
            // 首先检查标记
            if (!isFloatingWindowShowing) {
                return false;
            }
            
            // 检查时间保护期 - 给悬浮窗创建和初始化留出时间
            long currentTime = System.currentTimeMillis();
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
        // Checks run in a fixed order, login, overlay permission, stale-state cleanup, in-progress
        // flag, 500 ms spacing, and the first failure returns false. The cleanup step can null
        // floatingView and clear isFloatingWindowShowing as a side effect even when a later check
        // then refuses the build.
        android.util.Log.d("FloatingWindow", "开始检查悬浮窗创建条件");
        
        // 检查是否有用户数据
        if (MyApplication.mUserData == null) {
            android.util.Log.d("FloatingWindow", "用户未登录，不能创建悬浮窗");
            return false;
        }
        
        // 检查权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                android.util.Log.d("FloatingWindow", "没有悬浮窗权限，不能创建悬浮窗");
                return false;
            }
        }
        
        // 检查是否已经存在
        if (isFloatingWindowShowing && floatingView != null) {
            // An attached view means the overlay is live and no build is needed; a detached one
            // gets 1 s from lastFloatingWindowCreateTime to finish attaching before it is dropped
            // so a new overlay can replace it.
            try {
                if (floatingView.isAttachedToWindow()) {
                    android.util.Log.d("FloatingWindow", "悬浮窗已存在且正在显示，跳过创建");
                    return false;
                } else {
                    // 如果悬浮窗存在但未附加到窗口，给一些时间让它完成初始化
                    long currentTime = System.currentTimeMillis();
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
        // Minimum spacing between builds. Example: last creation at 10000 ms and now 10300 ms
        // gives 300, below 500, so the build is refused; at 10600 ms the gap is 600 and the build
        // goes ahead.
        long timeSinceLastCreate = currentTime - lastFloatingWindowCreateTime;
        if (timeSinceLastCreate < 500) {
            android.util.Log.d("FloatingWindow", "距离上次创建时间过短（" + timeSinceLastCreate + "ms），跳过创建");
            return false;
        }
        
        android.util.Log.d("FloatingWindow", "所有条件检查通过，可以创建悬浮窗");
        return true;
    }
    
    // 公开的悬浮窗初始化检查方法
    public void tryInitializeFloatingWindow() {
        // Public entry for fragments and onResume. It goes through canCreateFloatingWindow so
        // repeated calls don't stack overlays, whereas showFloatingWindow on its own always tears
        // down and rebuilds.
        android.util.Log.d("FloatingWindow", "收到初始化悬浮窗请求");
        
        if (canCreateFloatingWindow()) {
            android.util.Log.d("FloatingWindow", "条件满足，开始创建悬浮窗");
            showFloatingWindow();
        } else {
            android.util.Log.d("FloatingWindow", "条件不满足，跳过悬浮窗创建");
        }
    }
    
    // 关闭悬浮窗的方法
    public void closeFloatingWindow() {
        // Removes the overlay view from the stored WindowManager and then drops that reference. On
        // both the normal and the exception path the view, the manager and the showing flag end
        // cleared, so a rebuild can follow straight away.
        try {
            if (floatingView != null && windowManager != null) {
                android.util.Log.d("FloatingWindow", "关闭原生悬浮窗");
                windowManager.removeView(floatingView);
                floatingView = null;
            }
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
        // A null or empty list returns before mVoiceList is touched, so an empty reload keeps the
        // voices already shown.
        if(list == null || list.isEmpty()) {
            android.util.Log.d("FloatingWindow", "要更新的数据为空，跳过更新");
            return;
        }
        
        android.util.Log.d("FloatingWindow", "开始更新悬浮窗数据，数据量: " + list.size());
        // The list is stored even when no overlay is showing, because setupVoiceList reads
        // mVoiceList later when the overlay is built.
        mVoiceList = list;
        
        if (isFloatingWindowShowing && floatingView != null) {
            android.util.Log.d("FloatingWindow", "悬浮窗存在，准备更新数据");
            
            // 查找当前选中的音色
            boolean found = false;
            // The first bean flagged as selected becomes mSelectBean; later flagged beans are
            // ignored.
            for (MainBean bean : list) {
                if (bean.isSelect()) {
                    mSelectBean = bean;
                    found = true;
                    break;
                }
            }
            
            // 如果没有选中项，默认选中"adxj"的"韵儿"音色
            if (!found && !list.isEmpty()) {
                // Fallback when nothing is flagged: the bean with nick adxj and name 韵儿, or else
                // index 0. It is marked selected in the list itself so the adapter draws it
                // highlighted, and it becomes the voice that requestRecord uses.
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
                
                defaultVoice.setSelect(true);
                mSelectBean = defaultVoice;
                android.util.Log.d("FloatingWindow", "设置默认选择: " + defaultVoice.getName() + " (nick: " + defaultVoice.getNick() + ")");
            }
            
            // 更新列表 - 重新获取RecyclerView控件（如果需要）
            RecyclerView rv = floatingView.findViewById(R.id.rv);
            // An adapter left from the current overlay just takes the new list; only a null
            // adapter leads to a full setupVoiceList, which also binds the item click handler
            // again.
            if (rv != null) {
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
        // Does nothing before onCreate has created audioFocusHandler; setting notMe true tells the
        // handler that playback here is the app's own.
        if (audioFocusHandler != null) {
            audioFocusHandler.setNotMe(enabled);
        }
    }

    /**
     * 重置悬浮窗状态
     */
    public void resetFloatingWindow() {
        // Tears down and rebuilds after 100 ms. The rebuild calls showFloatingWindow directly, so
        // it skips canCreateFloatingWindow's permission and spacing checks and only requires a
        // logged-in user.
        android.util.Log.d("FloatingWindow", "开始重置悬浮窗");
        closeFloatingWindow();
        
        // 延迟一点时间再重新创建
        new Handler().postDelayed(() -> {
            if (MyApplication.mUserData != null) {
                showFloatingWindow();
            }
        }, 100);
    }

    /**
     * Sets up the tabs, restores the saved user, starts the audio focus handler and the send
     * receiver, and builds the loading dialog; the overlay is not created here. initFirstDialog
     * runs last, after every view and handler above exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // LAYOUT_FULLSCREEN together with LAYOUT_STABLE lets the content extend behind the status
        // bar while keeping the insets stable, and ImmersionBar styles the bars afterwards.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_home);
        // Registered here and unregistered in onDestroy; while registered, onRecordEvent receives
        // RequestEvent on the main thread.
        EventBus.getDefault().register(this);

        vp_main = findViewById(R.id.vp_main);
        ll_root = findViewById(R.id.ll_root);

        // 启动声音服务（使用安全版本）
        startSoundServiceSafely();

        // A stored user JSON is parsed into MyApplication.mUserData. A missing key, an empty
        // string or a null parse leave mUserData unchanged, and the login gates for the overlay,
        // voice selection and requestRecord all read it.
        if (SharePreferenceUtils.contains(this, "user")) {
            String json = (String) SharePreferenceUtils.get(this, "user", "");
            if (json != null && !"".equals(json)) {
                Gson gson = new Gson();
                UserDetaiBean userDetaiBean = gson.fromJson(json, UserDetaiBean.class);
                if (userDetaiBean != null) {
                    MyApplication.mUserData = userDetaiBean;
                }
            }
        }

        iv1 = findViewById(R.id.iv1);
        iv2 = findViewById(R.id.iv2);
        iv21 = findViewById(R.id.iv21);
        iv3 = findViewById(R.id.iv3);

        tv1 = findViewById(R.id.tv1);
        tv2 = findViewById(R.id.tv2);
        tv3 = findViewById(R.id.tv3);
        tv21 = findViewById(R.id.tv21);

        ll_1 = findViewById(R.id.ll_1);
        ll_2 = findViewById(R.id.ll_2);
        ll_3 = findViewById(R.id.ll_3);
        ll_21 = findViewById(R.id.ll_21);

        mFragments = new ArrayList<>();

        ImmersionBar.with(this)
                .init();

        // The order sets the page indexes: 0 MainFragment, 1 CeFragment (the index the notify
        // fallbacks read), 2 WebFragment, 3 MsgFragment.
        mFragments.add(new MainFragment());
        mFragments.add(new CeFragment());
        mFragments.add(new WebFragment());
        mFragments.add(new MsgFragment());

        vp_main.setAdapter(new TabViewPagerAdapter(getSupportFragmentManager(), mFragments));
        // A limit of 4 with four pages keeps every page's fragment alive once it has been created,
        // so swiping between tabs does not rebuild them.
        vp_main.setOffscreenPageLimit(4);
        vp_main.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Swipes are styled here: all four tabs are reset, then the matching case
                // highlights one. Tab taps call setCurrentItem, which lands here, and then repeat
                // the same styling, so both routes end in the same state.
                clearTabSelection();
                switch (position) {
                    case 0:
                        iv1.setSelected(true);
                        tv1.setTextColor(getResources().getColor(R.color.tv_select));
                        ll_1.setBackgroundResource(R.drawable.nav_item_selected_bg);
                        break;
                    case 1:
                        iv2.setSelected(true);
                        tv2.setTextColor(getResources().getColor(R.color.tv_select));
                        ll_2.setBackgroundResource(R.drawable.nav_item_selected_bg);
                        break;
                    case 2:
                        iv21.setSelected(true);
                        tv21.setTextColor(getResources().getColor(R.color.tv_select));
                        ll_21.setBackgroundResource(R.drawable.nav_item_selected_bg);
                        break;
                    case 3:
                        iv3.setSelected(true);
                        tv3.setTextColor(getResources().getColor(R.color.tv_select));
                        ll_3.setBackgroundResource(R.drawable.nav_item_selected_bg);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // 初始化默认状态
        iv1.setSelected(true);
        // Page 0 is the pager's starting page, and onPageSelected does not fire for it, so its
        // styling is applied by hand here.
        tv1.setTextColor(getResources().getColor(R.color.tv_select));
        ll_1.setBackgroundResource(R.drawable.nav_item_selected_bg);
        ll_2.setBackgroundResource(R.drawable.nav_item_normal_bg);
        ll_21.setBackgroundResource(R.drawable.nav_item_normal_bg);
        ll_3.setBackgroundResource(R.drawable.nav_item_normal_bg);

        // 初始化音频处理可用
        audioFocusHandler = AudioFocusHandler.createMainInstance(this);
        // Started before initAudioSetupReceiver and before any recording can happen, because the
        // receiver, playMedia and requestRecord's success path call this handler without a null
        // check of their own.
        audioFocusHandler.start();
        initAudioSetupReceiver();

        // Loading dialog reused by every requestRecord; touches outside it don't dismiss it, so
        // only the request callbacks close it.
        View mView = LayoutInflater.from(this).inflate(R.layout.dialog_load, null);
        dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        Window window = dialog.getWindow();
        window.setContentView(mView);
        window.setGravity(Gravity.CENTER);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(false);

        ll_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vp_main.setCurrentItem(0);
                clearTabSelection();
                iv1.setSelected(true);
                tv1.setTextColor(getResources().getColor(R.color.tv_select));
                ll_1.setBackgroundResource(R.drawable.nav_item_selected_bg);
            }
        });

        ll_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vp_main.setCurrentItem(1);
                clearTabSelection();
                iv2.setSelected(true);
                tv2.setTextColor(getResources().getColor(R.color.tv_select));
                ll_2.setBackgroundResource(R.drawable.nav_item_selected_bg);
            }
        });

        ll_21.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vp_main.setCurrentItem(2);
                clearTabSelection();
                iv21.setSelected(true);
                tv21.setTextColor(getResources().getColor(R.color.tv_select));
                ll_21.setBackgroundResource(R.drawable.nav_item_selected_bg);
            }
        });

        // 声音包按钮
        findViewById(R.id.ll_voice_pack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 显示声音包蒙版
                VoicePackOverlayHelper.showVoicePackOverlay(MainTabActivity.this, true);
            }
        });

        ll_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vp_main.setCurrentItem(3);
                clearTabSelection();
                iv3.setSelected(true);
                tv3.setTextColor(getResources().getColor(R.color.tv_select));
                ll_3.setBackgroundResource(R.drawable.nav_item_selected_bg);
            }
        });

        // 使用新式返回手势分发器
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Back first closes the voice pack overlay if it is open; otherwise it sends the user
            // to the home screen instead of finishing, so this activity and its overlay stay alive
            // in the background.
            @Override
            public void handleOnBackPressed() {
                // 如果声音包蒙版正在显示，关闭蒙版
                if (VoicePackOverlayHelper.isVoicePackOverlayShowing()) {
                    VoicePackOverlayHelper.hideVoicePackOverlay();
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // 原生悬浮窗不在Activity启动时创建
        Log.d("FloatingWindow", "onCreate完成，悬浮窗创建将由Fragment数据加载或Activity恢复触发");

        // Looks for request_permission and permission_type extras on the launch intent and may
        // open the recording permission flow after a delay.
        handleFloatingWindowPermissionRequest();

        // 初始化音频审核后台管理器
        auditBackendManager = AudioAuditBackendManager.getInstance();
        Log.i("🔗AudioAuditBackend", "音频审核后台管理器初始化完成");

        // Shows the agreement dialog only until the fi preference is set; confirming it leads on
        // to the VIP dialog check.
        initFirstDialog();
    }

    /**
     * Only request code 666 on API 23 and up is handled. The grant is judged by calling
     * canDrawOverlays again, not by resultCode, and with no logged-in user nothing is started even
     * when the permission was granted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 666 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                // 只有在用户已登录的情况下才启动悬浮窗服务
                if (MyApplication.mUserData == null) {
                    Log.d("FloatingWindow", "权限已授予但用户未登录，不启动悬浮窗服务");
                    Toast.makeText(this, "请先登录后再使用悬浮窗功能", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 启动悬浮窗服务
                startFloatingWindowService();
            } else {
                Toast.makeText(this, "需要授予悬浮窗权限", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 启动悬浮窗服务
     */
    public void startFloatingWindowService() {
        // 只有在用户已登录的情况下才启动悬浮窗服务
        if (MyApplication.mUserData == null) {
            Log.d("FloatingWindow", "用户未登录，不启动悬浮窗服务");
            Toast.makeText(this, "请先登录后再使用悬浮窗功能", Toast.LENGTH_SHORT).show();
            return;
        }

        // Starts FloatingWindowService with a plain startService; a failure is caught and reported
        // by toast instead of being thrown to the caller.
        try {
            startService(new Intent(this, FloatingWindowService.class));
            Toast.makeText(this, "悬浮窗已启动", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("FloatingWindow", "启动悬浮窗服务失败: " + e.getMessage(), e);
            Toast.makeText(this, "启动悬浮窗失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The fi preference records that the agreement was accepted. Cancel finishes the activity
     * without setting it, so the dialog returns on the next launch; confirm stores fi=true and
     * then schedules the VIP dialog.
     */
    private void initFirstDialog() {
        if ((boolean) SharePreferenceUtils.get(this, "fi", false)) {
            return;
        }
        View mView = LayoutInflater.from(this).inflate(R.layout.dialog_xy, null);
        WebView webView = mView.findViewById(R.id.web);
        TextView tv_cancel = mView.findViewById(R.id.tv_cancel);
        TextView tv_confirm = mView.findViewById(R.id.tv_confirm);

        webView.getSettings().setJavaScriptEnabled(true);
        // JavaScript is enabled for the agreement page, and its address passes through
        // MyApplication.server before the WebView loads it.
        webView.loadUrl(MyApplication.server("http://203.0.113.10:9082/ysxy.html"));

        Dialog agreementDialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        Window window = agreementDialog.getWindow();
        window.setContentView(mView);
        window.setGravity(Gravity.CENTER);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.dialogAnim);
        agreementDialog.setCanceledOnTouchOutside(false);

        tv_cancel.setOnClickListener(v -> {
            agreementDialog.dismiss();
            finish();
        });

        tv_confirm.setOnClickListener(v -> {
            agreementDialog.dismiss();
            SharePreferenceUtils.put(this, "fi", true);
            // 隐私协议确认后，检查并显示VIP开通提示
            checkAndShowVipDialog();
        });
        agreementDialog.show();
    }

    /**
     * 检查并显示VIP开通提示弹窗
     */
    private void checkAndShowVipDialog() {
        // 延迟3秒后检查用户数据
        new Handler().postDelayed(() -> {
            // Waits 3 s and then shows VipStartupDialog. If mUserData is still null it waits
            // another 2 s and shows the dialog without checking again, so the longest delay is 5
            // s. Exceptions at either stage are logged and not thrown.
            try {
                // 检查用户是否已登录
                if (MyApplication.mUserData == null) {
                    Log.d("VipDialog", "用户数据尚未加载，延迟重试");
                    // 用户数据未加载，延迟重试
                    new Handler().postDelayed(() -> {
                        try {
                            VipStartupDialog vipDialog = new VipStartupDialog(this);
                            vipDialog.checkAndShow();
                        } catch (Exception e) {
                            Log.e("VipDialog", "延迟重试显示VIP弹窗失败", e);
                        }
                    }, 2000);
                    return;
                }
                // 显示VIP开通提示弹窗
                VipStartupDialog vipDialog = new VipStartupDialog(this);
                vipDialog.checkAndShow();
            } catch (Exception e) {
                Log.e("VipDialog", "显示VIP弹窗失败", e);
            }
        }, 3000); // 延迟3秒
    }

    /**
     * Opens the permission rationale at most once at a time: the flag set here stays true until
     * the cancel button or onRequestPermissionsResult clears it. Confirm shows the top explanation
     * and then asks for the seven permissions below under request code 123.
     */
    public void requestPermission() {
        // 防止重复弹窗
        if (isRequestingPermission) {
            return;
        }
        isRequestingPermission = true;

        View mView = LayoutInflater.from(this).inflate(R.layout.dialog_user_xy, null);
        TextView tv = mView.findViewById(R.id.tv);
        TextView tv_cancel = mView.findViewById(R.id.tv_cancel);
        TextView tv_confirm = mView.findViewById(R.id.tv_confirm);

        tv.setText("您现在使用变声器，需要申请录音、内部存储等权限，请点击同意授予权限。");

        Dialog permissionDialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        Window window = permissionDialog.getWindow();
        window.setContentView(mView);
        window.setGravity(Gravity.CENTER);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.dialogAnim);
        permissionDialog.setCanceledOnTouchOutside(false);

        tv_cancel.setOnClickListener(v -> {
            permissionDialog.dismiss();
            isRequestingPermission = false; // 重置请求权限标志
        });

        tv_confirm.setOnClickListener(v -> {
            permissionDialog.dismiss();

            // 先显示顶部说明弹窗
            showTopExplanation();

            // 然后请求权限
            final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.MODIFY_AUDIO_SETTINGS, "android.permission.MANAGE_EXTERNAL_STORAGE", "android.permission.FOREGROUND_SERVICE", Manifest.permission.VIBRATE, Manifest.permission.RECORD_AUDIO};
            // The result comes back in onRequestPermissionsResult under code 123, which also
            // dismisses the top explanation and clears the request flag.
            ActivityCompat.requestPermissions(MainTabActivity.this, permissions, 123);
        });
        permissionDialog.show();
    }

    /**
     * Shows the explanation as a Dialog anchored at the top of the screen while the system
     * permission prompt is up; it is kept in desDialog so the permission result can dismiss it.
     */
    private void showTopExplanation() {
        // 获取WindowManager
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        explanationView = LayoutInflater.from(this).inflate(R.layout.explanation_layout, null);

        desDialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        Window window = desDialog.getWindow();
        window.setContentView(explanationView);
        window.setGravity(Gravity.TOP); // 顶部
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        desDialog.setCanceledOnTouchOutside(false);
        desDialog.show();
    }

    /**
     * Clears the request flag and closes the explanation for every request code before branching,
     * so a later prompt can open. Code 1001 comes from saveRecordingToPublicStorage asking for a
     * single storage permission, which is why only grantResults[0] is read there.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 重置请求权限标志
        isRequestingPermission = false;

        // 关闭顶部说明弹窗
        if (desDialog!=null&&desDialog.isShowing()) {
            desDialog.dismiss();
        }

        // On a storage grant the save runs again only if successFile still exists and moderation
        // passed; a denial just shows a toast and the file stays unsaved.
        if (requestCode == 1001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限同意后再保存
                if (successFile != null && successFile.exists()) {
                    // 检查是否通过音频审核，如果通过则保存到公共存储
                    if (AudioModerationChecker.checkModerationStatus(isAudioModerationPassed, this)) {
                        saveRecordingToPublicStorage();
                    }
                } else {
                    Toast.makeText(this, "没有录音文件可保存", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "需要存储权限才能保存录音文件", Toast.LENGTH_SHORT).show();
            }
        }

        // Code 123 is the seven-entry request from requestPermission; the result toasts below
        // depend on which entries came back granted.
        if (requestCode == 123) {
            // 检查录音权限是否已授予
            boolean recordPermissionGranted = false;
            boolean allPermissionsGranted = true;

            for (int i = 0; i < permissions.length; i++) {
                // recordPermissionGranted reflects only the RECORD_AUDIO entry.
                // allPermissionsGranted turns false if any entry but the all-files one (never
                // granted at runtime) is denied.
                if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])) {
                    recordPermissionGranted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                }

                if (grantResults[i] != PackageManager.PERMISSION_GRANTED && !"android.permission.MANAGE_EXTERNAL_STORAGE".equals(permissions[i])) {
                    allPermissionsGranted = false;
                }
            }

            // 如果录音权限已授予，显示提示信息
            if (recordPermissionGranted) {
                Toast.makeText(this, "录音权限已授予，现在可以在悬浮窗中使用录音功能了", Toast.LENGTH_LONG).show();
                Log.d("MainTabActivity", "录音权限授予成功");
            }

            // 显示总体权限结果
            if (allPermissionsGranted) {
                // Example: everything granted except WRITE_EXTERNAL_STORAGE gives
                // allPermissionsGranted false and recordPermissionGranted true, so only the
                // record-granted toast appears and neither of the two toasts below it does.
                Toast.makeText(this, "所有权限授予成功", Toast.LENGTH_SHORT).show();
            } else if (!recordPermissionGranted) {
                Toast.makeText(this, "录音权限未授予，悬浮窗录音功能将无法使用", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Always rebuilds: an existing overlay is closed first, then a new view is inflated, wired and
     * added. initFloatingWindowComponents has to run before showNativeFloatingWindow, whose
     * setupFloatingWindowButtons then sets the final listeners. If addView throws, floatingView
     * stays inflated while isFloatingWindowShowing remains false.
     */
    public void showFloatingWindow() {
        Log.d("FloatingWindow", "开始创建原生悬浮窗");

        // 如果已存在，先关闭
        if (isFloatingWindowShowing || floatingView != null) {
            Log.d("FloatingWindow", "悬浮窗已存在，先关闭");
            closeFloatingWindow();
        }

        try {
            // 创建悬浮窗视图
            floatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_window, null);

            initFloatingWindowComponents();

            // 显示原生悬浮窗
            showNativeFloatingWindow();

            Log.d("FloatingWindow", "原生悬浮窗创建完成");
        } catch (Exception e) {
            Log.e("FloatingWindow", "创建悬浮窗失败: " + e.getMessage(), e);
            Toast.makeText(this, "创建悬浮窗失败", Toast.LENGTH_SHORT).show();
        }
    }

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
        // mAudioDir is assigned inside the preceding condition, so it is set whether or not the
        // folder already existed, and from now on the recorder saves its files there.
        AudioRecordManager.getInstance(this).setAudioSavePath(mAudioDir.getAbsolutePath());

        // Installs the overlay's default listener, which uploads the raw file and posts
        // RecordEvent(3, path) when recording finishes; the later start methods can replace it
        // with their own.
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

        // A new overlay always opens collapsed, with fl_old shown and fl_new hidden, whatever
        // state the previous overlay was in.
        flOld.setVisibility(View.VISIBLE);
        flNew.setVisibility(View.GONE);
        floatingView.setAlpha(1f);

        llToOld.setOnClickListener((v) -> {
            flOld.setVisibility(View.VISIBLE);
            flNew.setVisibility(View.GONE);
            floatingView.setAlpha(1f);
        });

        // Returns the overlay to its record state: tv_record shows again and both file fields, the
        // handler's file and the player are cleared, so play, save and send report no file until
        // the next recording finishes. Moderation flags are left alone here; the next
        // onStartRecord resets them.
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
            // Send requires an existing successFile that passed moderation. It then broadcasts the
            // file path to this app's own receiver, which loads the file into audioFocusHandler in
            // one-time mode, and finally opens the send choice dialog.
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
                    // setPackage keeps the broadcast inside this package, which matches the
                    // not-exported receiver that initAudioSetupReceiver registers.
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
            // Gates on the file, then on moderation, then hands over to
            // saveRecordingToPublicStorage, which checks moderation again and may ask for storage
            // permission first.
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

        // Binds the overlay list to the current mVoiceList; setupFloatingWindowButtons later binds
        // it once more with a newly built adapter.
        setupVoiceList(rv);

        Log.d("FloatingWindow", "\u60ac\u6d6e\u7a97\u7ec4\u4ef6\u521d\u59cb\u5316\u5b8c\u6210");
    }

    // 显示原生悬浮窗
    private void showNativeFloatingWindow() {
        // From API 26 on an app overlay has to use TYPE_APPLICATION_OVERLAY; older versions fall
        // back to TYPE_PHONE, and both need the overlay permission that the callers check.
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
        // NOT_FOCUSABLE leaves key input with whatever app is underneath, NOT_TOUCH_MODAL passes
        // touches outside the overlay through to it, and TRANSLUCENT allows the layout's
        // transparency.
        windowParams.format = android.graphics.PixelFormat.TRANSLUCENT;

        // 设置布局参数
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // With START and CENTER_VERTICAL gravity, x is measured from the left edge and y from the
        // vertical centre, so the overlay starts 50 px in from the left at mid-height, and the
        // drag handler adds its deltas to these two values.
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
        // The flag is set only after addView has succeeded, so isFloatingWindowShowing true
        // implies the view was added at least once.
        isFloatingWindowShowing = true;

        Toast.makeText(this, "\u60ac\u6d6e\u7a97\u5df2\u663e\u793a", Toast.LENGTH_SHORT).show();
    }

    // 设置悬浮窗交互事件：拖拽移动，点击切换收起/展开
    private void setupFloatingWindowInteraction(WindowManager.LayoutParams windowParams, WindowManager wm) {
        // 获取悬浮窗中的布局组件
        View flAll = floatingView.findViewById(R.id.fl_all);
        // Every touch lands on fl_all. Collapsing and expanding swap the visibility of fl_old and
        // fl_new instead of resizing the window, and WRAP_CONTENT lets the window follow the
        // visible part.
        FrameLayout flOld = floatingView.findViewById(R.id.fl_old);
        LinearLayout flNew = floatingView.findViewById(R.id.fl_new);

        // Without fl_all in the layout the overlay can be neither dragged nor toggled, but its
        // buttons still work.
        if (flAll == null) {
            return;
        }


        flAll.setOnTouchListener(new View.OnTouchListener() {
            private float lastX, lastY;
            // Distance in raw pixels a finger may move from the last recorded point before the
            // press counts as a drag instead of a tap.
            private static final int CLICK_THRESHOLD = 10; // 点击阈值
            private boolean isDragging = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        isDragging = false;
                        // Consuming DOWN is what makes the following MOVE and UP events reach this
                        // listener.
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // 计算移动距离
                        float deltaX = event.getRawX() - lastX;
                        float deltaY = event.getRawY() - lastY;

                        // 如果移动距离超过阈值，认为是拖拽
                        if (isDragging || Math.abs(deltaX) > CLICK_THRESHOLD || Math.abs(deltaY) > CLICK_THRESHOLD) {
                            // Once dragging, every move shifts the window. lastX and lastY advance
                            // only on movement, so small jitters below the threshold add up.
                            // Example: DOWN at (100,200) and MOVE to (106,215) gives |dy| 15 above
                            // 10, so x grows by 6 and y by 15.
                            isDragging = true;
                            windowParams.x += (int) deltaX;
                            windowParams.y += (int) deltaY;
                            wm.updateViewLayout(floatingView, windowParams);
                            lastX = event.getRawX();
                            lastY = event.getRawY();
                        }
                        return true;

                    // Toggles only if the finger never got past the threshold from ACTION_DOWN. A
                    // drag never expands or collapses the window.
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
                // Actions other than DOWN, MOVE and UP, such as CANCEL, fall through here, so a
                // cancelled gesture neither toggles the overlay nor resets isDragging before the
                // next DOWN.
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

        // Runs from showNativeFloatingWindow after initFloatingWindowComponents, so the save,
        // record and play listeners set here replace the ones set there, and the voice list is
        // bound a second time with a new adapter.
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
            // Toggles on isRecord. Starting needs RECORD_AUDIO, a selected voice and a free
            // microphone, where communication mode or a muted mic counts as busy. Stopping hides
            // tv_record, shows the result row and calls stopRecord, and the installed listener's
            // onFinish then takes the file.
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
                    
                    isRecord = true;
                    tvRecord.setText("\u6b63\u5728\u5f55\u97f3\u4e2d");
                    
                    // isRecord and the label change before startRecord so that an exception can
                    // roll both back to the idle state.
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
        // The start path clears the temporary handler instances, both file fields and the
        // handler's stored file before recording, so nothing from an earlier take can be played or
        // sent during the new one.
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

  

    /**
     * 播放变声效果文件（使用MediaPlayer）
     */
    private void playSuccessFile() {
        // Three gates in order: a non-null file, a file that still exists (a vanished one also
        // clears successFile), and a passed moderation. Only after all three is any earlier player
        // released and a new one built for this file.
        Log.d("FloatingWindow", "播放按钮被点击，检查录音文件状态");

        // 检查是否有可播放的录音文件
        if (successFile == null) {
            Log.d("FloatingWindow", "没有可播放的录音文件");
            Toast.makeText(MainTabActivity.this, "请先录音", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!successFile.exists()) {
            Log.d("FloatingWindow", "录音文件不存在: " + successFile.getAbsolutePath());
            Toast.makeText(MainTabActivity.this, "录音文件不存在", Toast.LENGTH_SHORT).show();
            successFile = null;
            return;
        }

        // 检查音频是否审核通过
        if (!isAudioModerationPassed) {
            Log.w("FloatingWindow", "⏳ 音频审核未通过，无法播放");
            Toast.makeText(MainTabActivity.this, "⏳ 音频正在审核中，请稍候...", Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d("FloatingWindow", "开始播放录音文件: " + successFile.getAbsolutePath());
        Toast.makeText(MainTabActivity.this, "🎵 正在播放变声效果", Toast.LENGTH_SHORT).show();

        // 释放当前MediaPlayer
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        try {
            // 设置notMe标志位，避免录音触发播放器的自动恢复
            if (null != audioFocusHandler) {
                // notMe stays true from before prepare until completion or an IOException, so the
                // handler treats this playback as the app's own the whole time.
                audioFocusHandler.setNotMe(true);
            }

            mediaPlayer.setDataSource(successFile.getAbsolutePath());
            mediaPlayer.prepare();
            mediaPlayer.setLooping(false);
            mediaPlayer.start();

            // 播放完成后的处理
            mediaPlayer.setOnCompletionListener(mp -> {
                Log.d("FloatingWindow", "录音播放完成");

                // 清理状态标志
                if (null != audioFocusHandler) {
                    audioFocusHandler.setNotMe(false);
                }
            });

        } catch (IOException e) {
            Log.e("FloatingWindow", "播放录音文件失败", e);
            Toast.makeText(MainTabActivity.this, "播放失败", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            if (null != audioFocusHandler) {
                audioFocusHandler.setNotMe(false);
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Builds a new MainAdapter from mVoiceList and a horizontal layout for it. A tap selects a
     * voice only for VIP or admin users; anyone else is sent to the membership screen. Selecting
     * while a recordFile exists runs requestRecord again right away with the new voice.
     */
    private void setupVoiceList(RecyclerView rv) {
        // 安全处理：确保传入的是有效的List<MainBean>
        List<MainBean> validVoiceList = (mVoiceList != null) ? mVoiceList : new ArrayList<MainBean>();
        Log.d("FloatingWindow", "setupVoiceList被调用，数据量: " + validVoiceList.size());
        Log.d("FloatingWindow", "mVoiceList是否为null: " + (mVoiceList == null));

        adapter = new MainAdapter(R.layout.item_flow_main, validVoiceList);
        adapter.setOnItemClickListener((adapter1, view, position) -> {
            if (MyApplication.mUserData == null) {
                Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            } else if (MyApplication.mUserData.vip == 1 || MyApplication.mUserData.isAdmin) {
                // Clearing every flag before setting the tapped one leaves exactly one bean
                // selected, and mSelectBean follows that bean.
                setAllUnselect();
                adapter.getData().get(position).setSelect(true);
                adapter.notifyItemChanged(position);
                mSelectBean = adapter.getData().get(position);
                if (recordFile != null && recordFile.exists()) {
                    requestRecord();
                }
            } else {

                Toast.makeText(this, "请先充值会员", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, BecomeMemberActivity.class));
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv.setLayoutManager(layoutManager);
        rv.setAdapter(adapter);
        Log.d("FloatingWindow", "setupVoiceList完成，adapter数据量: " + adapter.getData().size());
    }



    /**
     * 检查触摸点是否在移动按钮区域内
     */
    private boolean isTouchInMoveButton(MotionEvent event, ImageView moveButton) {
        // A null or hidden button never matches. The button's screen bounds are compared with raw
        // touch coordinates, padded by 20 px on every side. Example: a 40 by 40 button at
        // (300,500) accepts touches from 280 to 360 across and from 480 to 560 down.
        if (moveButton == null || moveButton.getVisibility() != View.VISIBLE) {
            return false;
        }

        int[] location = new int[2];
        moveButton.getLocationOnScreen(location);
        int buttonLeft = location[0];
        int buttonTop = location[1];
        int buttonRight = buttonLeft + moveButton.getWidth();
        int buttonBottom = buttonTop + moveButton.getHeight();

        // 扩大点击区域以便更容易点击
        int expandSize = 20;
        buttonLeft -= expandSize;
        buttonTop -= expandSize;
        buttonRight += expandSize;
        buttonBottom += expandSize;

        float touchX = event.getRawX();
        float touchY = event.getRawY();

        boolean isInRange = touchX >= buttonLeft && touchX <= buttonRight &&
                touchY >= buttonTop && touchY <= buttonBottom;

        if (isInRange) {
            Log.d("FloatingWindow", "触摸在移动按钮区域: " +
                    "touch(" + touchX + "," + touchY + "), " +
                    "MoveButton bounds(" + buttonLeft + "," + buttonTop + "," + buttonRight + "," + buttonBottom + ")");
        }

        return isInRange;
    }

    /**
     * Returns at once for an empty list; otherwise clears every bean's flag and hands the same
     * list back to the adapter so it redraws.
     */
    private void setAllUnselect() {
        List<MainBean> datas = adapter.getData();
        if (datas.isEmpty()) return;
        for (MainBean bean : datas) {
            bean.setSelect(false);
        }
        adapter.setNewData(datas);
    }


    /**
     * Resets all four tabs to the unselected icon state, text colour and background; callers then
     * highlight exactly one tab.
     */
    private void clearTabSelection() {
        iv1.setSelected(false);
        iv2.setSelected(false);
        iv3.setSelected(false);
        iv21.setSelected(false);

        tv1.setTextColor(getResources().getColor(R.color.tv_unselect));
        tv2.setTextColor(getResources().getColor(R.color.tv_unselect));
        tv3.setTextColor(getResources().getColor(R.color.tv_unselect));
        tv21.setTextColor(getResources().getColor(R.color.tv_unselect));

        // 重置背景
        ll_1.setBackgroundResource(R.drawable.nav_item_normal_bg);
        ll_2.setBackgroundResource(R.drawable.nav_item_normal_bg);
        ll_21.setBackgroundResource(R.drawable.nav_item_normal_bg);
        ll_3.setBackgroundResource(R.drawable.nav_item_normal_bg);
    }


    /**
     * Lets fragments switch pages; the tab styling follows through onPageSelected.
     */
    public void setCurrent(int i) {
        vp_main.setCurrentItem(i);
    }

    /**
     * Subscribed to RequestEvent on the main thread; startRecordWithoutCancelUI posts one after a
     * main-screen recording. The event's path becomes recordFile and, if that file exists,
     * requestRecord starts the voice change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecordEvent(RequestEvent event) {
        String recordPath = event.getUrl();
        if (recordPath == null || recordPath.isEmpty()) {
            Log.e("MainTabActivity", "录音路径为空，无法处理录音事件");
            return;
        }
        recordFile = new File(recordPath);
        if (recordFile.exists()) {
            Log.e("hao", "requestRecord");
            requestRecord();
        } else {
            Log.e("MainTabActivity", "录音文件不存在: " + recordPath);
        }
    }


    /**
     * Installs the overlay's default recorder listener: a full-screen tip popup while recording, a
     * moderation reset at start, and on finish an original upload plus RecordEvent(3, path),
     * without starting a voice change.
     */
    private void initRecoreListener() {
        AudioRecordManager manager = AudioRecordManager.getInstance(this);

        manager.setAudioRecordListener(new IAudioRecordListener() {
            private PopupWindow mRecordWindow;
            private TextView mStateTV, mTimerTV;
            private ImageView mStateIV;

            @Override
            public void initTipView() {
                View view = View.inflate(MainTabActivity.this, R.layout.popup_audio_wi_vo, null);
                mStateIV = view.findViewById(R.id.rc_audio_state_image);
                mStateTV = view.findViewById(R.id.rc_audio_state_text);
                mTimerTV = view.findViewById(R.id.rc_audio_timer);

                // 全屏显示录音界面
                mRecordWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // The popup is anchored to ll_root and shown before its focus and touch settings
                // are applied.
                mRecordWindow.showAtLocation(ll_root, Gravity.CENTER, 0, 0);
                mRecordWindow.setFocusable(true);
                mRecordWindow.setOutsideTouchable(false);
                mRecordWindow.setTouchable(false);
            }

            @Override
            public void setTimeoutTipView(int counter) {
                // Tip updates that arrive before initTipView or after destroyTipView are ignored
                // through this null check.
                if (mRecordWindow != null) {
                    mStateIV.setVisibility(View.GONE);
                    mStateTV.setVisibility(View.VISIBLE);
                    mStateTV.setText(R.string.voice_rec);
                    mStateTV.setBackgroundResource(R.drawable.bg_voice_popup);
                    mTimerTV.setText(String.format("%s", counter));
                    mTimerTV.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void setRecordingTipView() {
                if (mRecordWindow != null) {
                    mStateIV.setVisibility(View.VISIBLE);
                    mStateIV.setImageResource(R.mipmap.ic_volume_1);
                    mStateTV.setVisibility(View.VISIBLE);
                    mStateTV.setText(R.string.voice_rec);
                    mStateTV.setBackgroundResource(R.drawable.bg_voice_popup);
                    mTimerTV.setVisibility(View.GONE);
                }
            }

            @Override
            public void setAudioShortTipView() {
                if (mRecordWindow != null) {
                    mStateIV.setImageResource(R.mipmap.ic_volume_wraning);
                    mStateTV.setText(R.string.voice_short);
                }
            }

            @Override
            public void setCancelTipView() {
                if (mRecordWindow != null) {
                    mTimerTV.setVisibility(View.GONE);
                    mStateIV.setVisibility(View.VISIBLE);
                    mStateIV.setImageResource(R.mipmap.ic_volume_cancel);
                    mStateTV.setVisibility(View.VISIBLE);
                    mStateTV.setText(R.string.voice_cancel);
                    mStateTV.setBackgroundResource(R.drawable.corner_voice_style);
                }
            }

            @Override
            public void destroyTipView() {
                if (mRecordWindow != null) {
                    mRecordWindow.dismiss();
                    mRecordWindow = null;
                    mStateIV = null;
                    mStateTV = null;
                    mTimerTV = null;
                }
            }

            @Override
            public void onStartRecord() {
                // 录音开始时重置审核状态
                Log.d("🎵MainTabActivity", "录音开始，重置审核状态");
                resetModerationState();
            }

            @Override
            public void onFinish(Uri audioPath, int duration) {
                Log.i("🎵MainTabActivity", "📁 普通录音完成回调");
                Log.i("🎵MainTabActivity", "📍 文件路径: " + (audioPath != null ? audioPath.getPath() : "null"));
                Log.i("🎵MainTabActivity", "⏰ 录音时长: " + duration + "秒");
                
                if (audioPath != null && audioPath.getPath() != null) {
                    recordFile = new File(audioPath.getPath());
                    if (recordFile.exists()) {
                        Log.i("🎵MainTabActivity", "📝 普通录音完成，准备上传和审核");
                        // Only this original upload goes on to moderation; isAudioModerationPassed
                        // turns true later from performAudioModerationAndRecognition, not from the
                        // upload itself.
                        uploadAudioToOSS(recordFile, "original");
                        
                        Log.d("🎵MainTabActivity", "📝 录音完成，等待用户选择变声操作");
                        EventBus.getDefault().post(new RecordEvent(3, recordFile.getAbsolutePath()));
                    } else {
                        Log.e("🎵MainTabActivity", "❌ 录音文件不存在: " + audioPath.getPath());
                    }
                } else {
                    Log.e("🎵MainTabActivity", "❌ 录音完成但audioPath为null");
                }
            }

            @Override
            public void onAudioDBChanged(int db) {
                // Volume is bucketed in steps of 5: db 0 to 4 gives image 1, 5 to 9 image 2, and
                // so on up to 30 to 34 for image 7, while 35 and above use image 8. Example: db 17
                // gives 17/5 = 3, so ic_volume_4.
                switch (db / 5) {
                    case 0:
                        mStateIV.setImageResource(R.mipmap.ic_volume_1);
                        break;
                    case 1:
                        mStateIV.setImageResource(R.mipmap.ic_volume_2);
                        break;
                    case 2:
                        mStateIV.setImageResource(R.mipmap.ic_volume_3);
                        break;
                    case 3:
                        mStateIV.setImageResource(R.mipmap.ic_volume_4);
                        break;
                    case 4:
                        mStateIV.setImageResource(R.mipmap.ic_volume_5);
                        break;
                    case 5:
                        mStateIV.setImageResource(R.mipmap.ic_volume_6);
                        break;
                    case 6:
                        mStateIV.setImageResource(R.mipmap.ic_volume_7);
                        break;
                    default:
                        mStateIV.setImageResource(R.mipmap.ic_volume_8);
                        break;
                }
            }
        });
    }

    /**
     * 上传录音并按所选人物请求变声
     */
    public void requestRecord() {
        // Guards run in order: selected voice, existing recordFile, trial or membership, no
        // request in flight, network. MyApplication.isCe allows one non-member run and is cleared
        // before the in-flight and network checks, so the trial is used up even when those checks
        // stop the request.
        if (mSelectBean == null) {
            Toast.makeText(this, "请选择一个人物", Toast.LENGTH_SHORT).show();
            return;
        }
        if (recordFile == null || !recordFile.exists()) {
            Toast.makeText(this, "请先录音", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 检查变声权限
        if (MyApplication.isCe) {
            // 试用功能：允许执行，但执行后禁止
        MyApplication.isCe = false;
        } else {
            // 非试用状态：检查会员权限
            if (MyApplication.mUserData == null || (MyApplication.mUserData.vip != 1 && !MyApplication.mUserData.isAdmin)) {
                Toast.makeText(this, "请先充值会员", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, BecomeMemberActivity.class));
                return;
            }
        }

        // 检查是否正在处理变声，避免重复提交
        if (isProcessingVoiceChange) {
            Toast.makeText(this, "正在处理中，请稍候...", Toast.LENGTH_SHORT).show();
            return;
        }

        // 检查网络连接
        if (!isNetworkAvailable()) {
            Toast.makeText(this, "网络连接不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
            return;
        }

        // up_key is "-12" for nicks ny1, ny2 and ny3 and "12" for every other nick; the kiki, adxj
        // and ye branch sets the same value as the default.
        String key = "12";
        if ("kiki".equals(mSelectBean.getNick()) || "adxj".equals(mSelectBean.getNick()) || "ye".equals(mSelectBean.getNick())) {
            key = "12";
        } else if ("ny1".equals(mSelectBean.getNick()) || "ny2".equals(mSelectBean.getNick()) || "ny3".equals(mSelectBean.getNick())) {
            key = "-12";
        }
        Log.e("hao", "key:" + key);
        Log.e("hao", "name:" + mSelectBean.getNick());

        // 设置处理状态
        isProcessingVoiceChange = true;

        // 通知CeFragment开始变声处理
        notifyCeFragmentProcessingStart();


        // The loading dialog stays up until onError or onSuccess closes it; each exit path also
        // clears isProcessingVoiceChange and tells CeFragment the outcome.
        dialog.show();

        // Multipart post to "upload" with a 15 s connect timeout and 30 s read and write timeouts;
        // the fields are the raw file, name as the voice nick, and up_key.
        EasyHttp.post("upload")//
                .baseUrl(MyApplication.server("http://203.0.113.10:9080/"))
                .readTimeOut(30000L)//
                .writeTimeOut(30000L)//
                .connectTimeout(15000L)
                .params("file", recordFile, null)
                .params("name", mSelectBean.getNick())
                .params("up_key", key)
                .accessToken(true)
                .timeStamp(true)
                .execute(new ProgressDialogCallBack<String>(null, false, false) {
            @Override
            public void onError(ApiException e) {
                super.onError(e);
                Log.e("hao", "onError:" + e.toString());

                // 重置处理状态
                isProcessingVoiceChange = false;
                // Failure path: the in-flight flag and dialog are cleared before CeFragment is
                // told, so a new attempt can start straight away.
                dialog.dismiss();

                // 通知CeFragment变声失败
                notifyCeFragmentProcessingFailed();

                Toast.makeText(MainTabActivity.this, "网络错误，变声失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String response) {
                if (response == null) {
                    isProcessingVoiceChange = false;
                    dialog.dismiss();
                    notifyCeFragmentProcessingFailed();
                    Toast.makeText(MainTabActivity.this, "处理响应数据失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // 处理流程：base64→文件，文件上传→审核，审核通过→播放
                    Log.d("FloatingWindow", "=== 变声处理成功，开始设置文件 ===");

                    // 转换base64为文件
                    successFile = convertBase64ToAac(response, MainTabActivity.this);
                    // A null from convertBase64ToAac throws on this line, and the catch below
                    // turns that into the failure path with successFile left null.
                    Log.d("FloatingWindow", "变声后文件路径: " + successFile.getAbsolutePath());

                    // 设置到AudioFocusHandler（一次性播放模式）
                    audioFocusHandler.setRecordFileOneTime(successFile.getAbsolutePath());
                    Log.d("FloatingWindow", "已将变声文件设置到AudioFocusHandler（一次性播放模式）");

                    // 转文字
                    transferRecognitionResult();

                    // 上传到OSS并审核
                    uploadAudioToOSS(successFile, "processed");

                    // 重置处理状态和播放
                    isProcessingVoiceChange = false;
                    dialog.dismiss();

                    // 通知CeFragment变声完成
                    notifyCeFragmentProcessingComplete();

                    // 播放
                    Log.d("FloatingWindow", "变声完成，等待审核通过后播放");
                    // Steps up to here run in order: handler set, recognition text copied,
                    // processed upload started. playMedia then plays only if the original upload's
                    // moderation has already passed; otherwise it marks shouldPlayAfterModeration
                    // and the moderation-pass callback plays later.
                    playMedia();

                    Log.e("hao", "onSuccess");

                } catch (Exception e) {
                    // 异常处理：重置处理状态
                    Log.e("hao", "onSuccess:" + e.toString());

                    isProcessingVoiceChange = false;
                    dialog.dismiss();

                    // 通知CeFragment变声失败
                    notifyCeFragmentProcessingFailed();

                    Toast.makeText(MainTabActivity.this, "处理响应数据失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 播放音频文件
     * 审核未通过时只标记为审核通过后播放
     */
    public void playMedia() {
        // Reached from requestRecord and from the moderation-pass callback. While moderation
        // hasn't passed it only sets shouldPlayAfterModeration; a missing file is logged and sets
        // no flag, so nothing plays later either.
        Log.d("🎵PlayControl", "尝试播放音频");
        if (successFile != null && successFile.exists()) {
            if (!isAudioModerationPassed) {
                Log.w("🎵PlayControl", "⏳ 音频审核未通过，暂不播放");
                Log.i("🎵PlayControl", "💡 将在审核通过后自动播放");
                shouldPlayAfterModeration = true;
                return;
            }

            Log.i("🎵PlayControl", "✅ 审核已通过，开始播放音频");
            // runOnUiThread runs the toast immediately on the main thread and posts it from any
            // other thread, so the toast works from either caller.
            runOnUiThread(() -> {
                Toast.makeText(this, "🎵 正在播放变声效果", Toast.LENGTH_SHORT).show();
            });

            try {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(successFile.getAbsolutePath());
                audioFocusHandler.setNotMe(true);// 播放过程中，设置状态为播放过程。
                mediaPlayer.prepare();
                mediaPlayer.setLooping(false);
                mediaPlayer.start();

                Log.i("🎵PlayControl", "🔊 音频开始播放");

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Log.d("🎵PlayControl", "✅ 音频播放完成");
                        audioFocusHandler.setNotMe(false);// 播放过程中，设置状态为播放结束。
                    }
                });
            } catch (IOException e) {

                Log.e("🎵PlayControl", "❌ 播放音频失败: " + e.getMessage(), e);
                e.printStackTrace();
                audioFocusHandler.setNotMe(false);
                mediaPlayer.release();
                mediaPlayer = null;

            }
        } else {

            Log.w("🎵PlayControl", "❌ 音频文件不存在，无法播放");
        }
    }

    /**
     * 通知CeFragment语音处理完成
     */
    private void notifyCeFragmentProcessingComplete() {
        // Looks the fragment up by the ce_fragment tag first and falls back to mFragments index 1,
        // which onCreate fills with CeFragment; any exception is only logged, so the caller's flow
        // carries on.
        try {
            // 通过FragmentManager查找CeFragment
            Fragment ceFragment = getSupportFragmentManager().findFragmentByTag("ce_fragment");
            if (ceFragment instanceof CeFragment) {

                ((CeFragment) ceFragment).notifyVoiceProcessingComplete();
            } else {

                // 尝试通过其他方式查找Fragment
                if (mFragments != null && mFragments.size() > 1) {
                    Fragment fragment = mFragments.get(1); // ce_fragment在index=1的位置
                    if (fragment instanceof CeFragment) {
                        ((CeFragment) fragment).notifyVoiceProcessingComplete();
                    }
                }
            }
        } catch (Exception e) {

            Log.e("MainTabActivity", "Failed to notify CeFragment: " + e.getMessage());
        }
    }

    /**
     * 通知CeFragment开始处理UI状态
     */
    private void notifyCeFragmentProcessingStart() {
        // Same lookup as the completion notice, used when the request starts so CeFragment can
        // show its processing state.
        try {
            // 通过FragmentManager查找CeFragment
            Fragment ceFragment = getSupportFragmentManager().findFragmentByTag("ce_fragment");
            if (ceFragment instanceof CeFragment) {

                ((CeFragment) ceFragment).startProcessingUI();
            } else {

                // 尝试通过其他方式查找Fragment
                if (mFragments != null && mFragments.size() > 1) {
                    Fragment fragment = mFragments.get(1); // ce_fragment在index=1的位置
                    if (fragment instanceof CeFragment) {
                        ((CeFragment) fragment).startProcessingUI();
                    }
                }
            }
        } catch (Exception e) {

            Log.e("MainTabActivity", "Failed to notify CeFragment start processing: " + e.getMessage());
        }
    }

    /**
     * 通知CeFragment处理失败
     */
    private void notifyCeFragmentProcessingFailed() {
        // Same lookup again; called from each failure path of requestRecord, including a null
        // response and an exception in onSuccess.
        try {
            // 通过FragmentManager查找CeFragment
            Fragment ceFragment = getSupportFragmentManager().findFragmentByTag("ce_fragment");
            if (ceFragment instanceof CeFragment) {

                ((CeFragment) ceFragment).notifyVoiceProcessingFailed();
            } else {

                // 尝试通过其他方式查找Fragment
                if (mFragments != null && mFragments.size() > 1) {
                    Fragment fragment = mFragments.get(1); // ce_fragment在index=1的位置
                    if (fragment instanceof CeFragment) {
                        ((CeFragment) fragment).notifyVoiceProcessingFailed();
                    }
                }
            }
        } catch (Exception e) {

            Log.e("MainTabActivity", "Failed to notify CeFragment processing failed: " + e.getMessage());
        }
    }

    /**
     * 加载音频文件数据
     */
    private void loadData() {
        File[] audios = null;
        if (mAudioDir.exists()) {
            audios = mAudioDir.listFiles();
            for (File file : audios) {
                if(file.getAbsolutePath().endsWith("m4a")){
                }
            }
        }
    }

    /**
     * 将Base64编码的音频数据转换为AAC文件
     *
     * @param base64AudioData Base64编码的音频数据字符串
     * @param context 应用上下文，用于获取文件输出目录
     * @return 输出的AAC文件对象，写入失败时返回null
     */
    public File convertBase64ToAac(String base64AudioData, Context context) {
        // 解码Base64数据
        byte[] audioData = Base64.decode(base64AudioData, Base64.DEFAULT);

        // 创建输出文件
        File outputFile = new File(context.getFilesDir(), System.currentTimeMillis() +"output.aac");

        // 写入二进制数据到文件
        FileOutputStream fos = null;
        try {
            // Decoding above is outside this try, so bad base64 makes Base64.decode throw
            // IllegalArgumentException up to requestRecord's catch; only write errors are handled
            // here.
            fos = new FileOutputStream(outputFile);
            fos.write(audioData);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            outputFile = null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The name is the current millisecond count followed by "output.aac". Two calls in the
        // same millisecond share one path, and the second overwrites the first. A write error
        // gives null, which the caller's catch reports as a failed change.
        return outputFile;
    }


    /*
     * ================================================
     * 【语音录制核心方法区】
     * 负责管理录音权限验证和录音流程启动
     * - startRecord()：带权限检查的标准录音启动
     * ================================================
     */

    /**
     * 开始录音
     */
    public void startRecord() {
        // 检查录音权限
        if (!isRecordingEnabled()) {
            Log.d("MainTabActivity", "startRecord: 权限检查失败，取消录音");
            return;
        }
        // This method installs no listener of its own, so whichever listener is currently on
        // AudioRecordManager decides what happens when this recording finishes.
        Log.d("MainTabActivity", "startRecord: 权限检查通过，开始录音");

        // 🎵 录音开始前立即清理可能的污染缓存
        VoiceRecognitionCache.getInstance(this).cleanupPotentialPollutedCache();

        AudioRecordManager.getInstance(this).startRecord();
    }

    /**
     * 带自定义行为的录音启动方法
     * @param autoVoiceChange 录音完成后是否自动触发变声处理
     */
    public void startRecordWithCustomBehavior(boolean autoVoiceChange) {
        // 检查录音权限
        if (!isRecordingEnabled()) {
            return;
        }

        // true starts with whatever listener is installed; false first installs the listener from
        // setupRecordListenerWithoutAutoVoiceChange, and that one stays installed for later
        // recordings until another method replaces it.
        if (autoVoiceChange) {
            // 使用默认行为
            AudioRecordManager.getInstance(this).startRecord();
        } else {
            // 设置自定义监听器，录音完成后不触发变声
            setupRecordListenerWithoutAutoVoiceChange();
            AudioRecordManager.getInstance(this).startRecord();
        }
    }

    /**
     * 设置不自动变声的录音监听器（用于主界面录音）
     */
    private void setupRecordListenerWithoutAutoVoiceChange() {
        // Installs a listener with the same popup and moderation reset as initRecoreListener; on
        // finish it uploads the original and posts RecordEvent(3, path) but does not call
        // requestRecord, and a missing file is dropped without a log.
        AudioRecordManager.getInstance(this).setAudioRecordListener(new IAudioRecordListener() {
            private PopupWindow mRecordWindow;
            private TextView mStateTV, mTimerTV;
            private ImageView mStateIV;

            @Override
            public void initTipView() {

                View view = View.inflate(MainTabActivity.this, R.layout.popup_audio_wi_vo, null);
                mStateIV = view.findViewById(R.id.rc_audio_state_image);
                mStateTV = view.findViewById(R.id.rc_audio_state_text);
                mTimerTV = view.findViewById(R.id.rc_audio_timer);
                mRecordWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                mRecordWindow.showAtLocation(ll_root, Gravity.CENTER, 0, 0);
                mRecordWindow.setFocusable(true);
                mRecordWindow.setOutsideTouchable(false);
                mRecordWindow.setTouchable(false);
            }

            @Override
            public void setTimeoutTipView(int counter) {
                if (mRecordWindow != null) {
                    mStateIV.setVisibility(View.GONE);
                    mStateTV.setVisibility(View.VISIBLE);
                    mStateTV.setText(R.string.voice_rec);
                    mStateTV.setBackgroundResource(R.drawable.bg_voice_popup);
                    mTimerTV.setText(String.format("%s", counter));
                    mTimerTV.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void setRecordingTipView() {
                if (mRecordWindow != null) {
                    mStateIV.setVisibility(View.VISIBLE);
                    mStateIV.setImageResource(R.mipmap.ic_volume_1);
                    mStateTV.setVisibility(View.VISIBLE);
                    mStateTV.setText(R.string.voice_rec);
                    mStateTV.setBackgroundResource(R.drawable.bg_voice_popup);
                    mTimerTV.setVisibility(View.GONE);
                }
            }

            @Override
            public void setAudioShortTipView() {
                if (mRecordWindow != null) {
                    mStateIV.setImageResource(R.mipmap.ic_volume_wraning);
                    mStateTV.setText(R.string.voice_short);
                }
            }

            @Override
            public void setCancelTipView() {
                if (mRecordWindow != null) {
                    mTimerTV.setVisibility(View.GONE);
                    mStateIV.setVisibility(View.VISIBLE);
                    mStateIV.setImageResource(R.mipmap.ic_volume_cancel);
                    mStateTV.setVisibility(View.VISIBLE);
                    mStateTV.setText(R.string.voice_cancel);
                    mStateTV.setBackgroundResource(R.drawable.corner_voice_style);
                }
            }

            @Override
            public void destroyTipView() {
                if (mRecordWindow != null) {
                    mRecordWindow.dismiss();
                    mRecordWindow = null;
                    mStateIV = null;
                    mStateTV = null;
                    mTimerTV = null;
                }
            }

            @Override
            public void onStartRecord() {
                // 🎵 录音开始时重置所有状态
                Log.d("🎵MainTabActivity", "录音开始，重置审核状态");
                resetModerationState();
            }

            @Override
            public void onFinish(Uri audioPath, int duration) {

                // 录音完成，但不立即触发变声（主界面录音行为）
                Log.i("🎵MainTabActivity", "📁 录音完成（不自动变声）");
                Log.i("🎵MainTabActivity", "📍 文件路径: " + (audioPath != null ? audioPath.getPath() : "null"));

                if (audioPath != null && audioPath.getPath() != null) {
                    recordFile = new File(audioPath.getPath());
                    if (recordFile.exists()) {

                        Log.i("🎵MainTabActivity", "📝 录音完成（不自动变声），准备上传和审核");
                        // 🎙️ 上传录音文件到OSS并进行内容审核
                        uploadAudioToOSS(recordFile, "original");

                        // 只需要发送录音完成事件，不启动变声队列
                        Log.d("🎵MainTabActivity", "📢 发送录音完成事件（不自动变声）");
                        EventBus.getDefault().post(new RecordEvent(3, recordFile.getAbsolutePath())); // 不同的事件类型
                    }
                }
            }

            @Override
            public void onAudioDBChanged(int db) {
                switch (db / 5) {
                    case 0:
                        if (mStateIV != null)
                            mStateIV.setImageResource(R.mipmap.ic_volume_1);
                        break;
                    case 1:
                        if (mStateIV != null)
                            mStateIV.setImageResource(R.mipmap.ic_volume_2);
                        break;
                    case 2:
                        if (mStateIV != null)
                            mStateIV.setImageResource(R.mipmap.ic_volume_3);
                        break;
                    case 3:
                        if (mStateIV != null)
                            mStateIV.setImageResource(R.mipmap.ic_volume_4);
                        break;
                    case 4:
                        if (mStateIV != null)
                            mStateIV.setImageResource(R.mipmap.ic_volume_5);
                        break;
                    case 5:
                        if (mStateIV != null)
                            mStateIV.setImageResource(R.mipmap.ic_volume_6);
                        break;
                    case 6:
                        if (mStateIV != null)
                            mStateIV.setImageResource(R.mipmap.ic_volume_7);
                        break;
                    default:
                        if (mStateIV != null)
                            mStateIV.setImageResource(R.mipmap.ic_volume_8);
                }
            }
        });
    }



    /**
     * 开始录音（主界面tab专用，取消ui提示）
     */
    public void startRecordWithoutCancelUI() {
        // 检查录音权限
        if (!isRecordingEnabled()) {
            return;
        }

        // Installs a listener whose tip methods are all empty, so nothing shows on screen while
        // recording. The folder check reads mAudioDir, which initFloatingWindowComponents assigns.
        if (!mAudioDir.exists()) {
            mAudioDir.mkdirs();
        }

        // 设置录音监听器
        AudioRecordManager.getInstance(this).setAudioRecordListener(new IAudioRecordListener() {

            @Override
            public void initTipView() {
                // 不显示提示view
            }

            @Override
            public void setTimeoutTipView(int counter) {
                // 不显示提示view
            }

            @Override
            public void setRecordingTipView() {
                // 不显示提示view
            }

            @Override
            public void setAudioShortTipView() {
                // 不显示提示view
            }

            @Override
            public void setCancelTipView() {
                // 不显示提示view
            }

            @Override
            public void destroyTipView() {
                // 不显示提示view
            }

            @Override
            public void onStartRecord() {
                // 🎵 录音开始时重置所有状态（确保每次录音都是干净的状态）
                Log.d("MainTabActivity", "录音开始，重置审核状态");
                resetModerationState();
            }

            @Override
            public void onFinish(Uri audioPath, int duration) {
                Log.i("🎙️MainTabActivity", "📁 主界面录音完成");
                Log.i("🎙️MainTabActivity", "📍 文件路径: " + (audioPath != null ? audioPath.getPath() : "null"));
                Log.i("🎙️MainTabActivity", "⏰ 录音时长: " + duration + "秒");

                if (audioPath != null && audioPath.getPath() != null) {
                    recordFile = new File(audioPath.getPath());
                    if (recordFile.exists()) {

                        // Until requestRecord succeeds, successFile is the raw recording itself,
                        // so play, save and send act on the unchanged take in the meantime.
                        successFile = recordFile; // 直接使用录制的文件作为成功的文件
                        Log.i("🎙️MainTabActivity", "📝 主界面录音完成，准备上传和审核");
                        // 🎙️ 上传录音文件到OSS并进行内容审核
                        uploadAudioToOSS(recordFile, "original");
                        // 发送RequestEvent事件
                        Log.d("🎙️MainTabActivity", "📢 发送RequestEvent事件");
                        // onRecordEvent receives this on the main thread and runs requestRecord,
                        // which replaces successFile with the changed file on success.
                        EventBus.getDefault().post(new RequestEvent(recordFile.getAbsolutePath()));
                    } else {
                        Log.e("🎙️MainTabActivity", "❌ 录音文件不存在: " + audioPath.getPath());
                    }
                } else {
                    Log.e("🎙️MainTabActivity", "❌ 录音完成但audioPath为null");
                }
            }

            @Override
            public void onAudioDBChanged(int db) {
                // 不显示提示view
            }
        });

        AudioRecordManager.getInstance(this).startRecord();
    }


    /**
     * 取消录音
     */
    public void willCancelRecord() {
        // Thin pass-throughs to the AudioRecordManager singleton; what happens after a stop
        // depends on whichever listener is installed at that moment.
        AudioRecordManager.getInstance(this).willCancelRecord();
    }

    /**
     * 继续录音
     */
    public void continueRecord() {
        AudioRecordManager.getInstance(this).continueRecord();
    }

    /**
     * 停止录音
     */
    public void stopRecord() {
        AudioRecordManager.getInstance(this).stopRecord();
    }

    /**
     * 销毁录音功能
     */
    public void destroyRecord() {
        AudioRecordManager.getInstance(this).destroyRecord();
    }

    /**
     * Forwards to audioFocusHandler and is ignored until it exists; the one-time variant below is
     * the mode that the send broadcast and requestRecord use.
     */
    public void setRecordFile(String path) {

        if(audioFocusHandler!=null){
            audioFocusHandler.setRecordFile(path);
        }
    }

    public void setRecordFileOneTime(String path) {

        if(audioFocusHandler!=null){
            audioFocusHandler.setRecordFileOneTime(path);
        }
    }
    
    /**
     * 启动悬浮窗录音
     */
    private void startFloatingWindowRecord() {
        // Both file fields and the temporary handler instances are cleared before the permission
        // check, so even a start that the check stops still discards the previous result.
        Log.d("FloatingWindow", "开始悬浮窗录音");

        AudioFocusHandler.clearAllTemporaryInstances();

        // 清理可能污染的缓存
        VoiceRecognitionCache.getInstance(this).cleanupPotentialPollutedCache();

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
            // Calls destroyRecord on the shared recorder before this listener is installed; errors
            // from it are only logged and the start continues.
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
                        // successFile starts out as the raw file and is replaced when
                        // requestRecord's voice change succeeds.
                        successFile = recordFile; // 为了兼容后续处理
                        
                        Log.i("🎈FloatingWindow", "📝 悬浮窗录音完成，准备上传和审核");
                        
                        // 录音完成后立即上传原始文件进行审核
                        uploadAudioToOSS(recordFile, "original");
                        
                        // 执行自动变声处理
                        if (mSelectBean != null) {
                            // Unlike the other listeners, this one goes straight on to
                            // requestRecord, so the voice change starts without a tap; a null
                            // mSelectBean leaves only the raw file and its upload.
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
                // Recording starts 100 ms after the listener is installed, and a start failure
                // becomes a toast instead of an exception.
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
            // Errors from stopRecord are logged and not thrown; the listener's onFinish handles
            // the resulting file.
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
        // Copies recognition text from recordFile's path to successFile's path in
        // VoiceRecognitionCache. It tries an exact path match, then a pattern match on the raw
        // file's name, then the latest result, and the first non-null one is stored. Nothing is
        // copied if the changed file already has text.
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
            
            // Exact match on the raw file's absolute path, the key that performVoiceRecognition
            // writes.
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
            // Same file and moderation checks as the overlay send button, but with no broadcast,
            // so audioFocusHandler keeps whatever file it already had.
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
        // Each option closes the dialog before launching; tapping outside also closes it, with no
        // app launched.
        Toast.makeText(this, "显示发送选择对话框", Toast.LENGTH_SHORT).show();
        
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_send_choice, null);
        LinearLayout llWechat = view.findViewById(R.id.ll_wechat);
        LinearLayout llQq = view.findViewById(R.id.ll_qq);
        TextView tvCancel = view.findViewById(R.id.tv_cancel);

        // A local dialog that shadows the loading-dialog field; it is created again on every call.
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
        // Tries a single package name; a false result, meaning not installed or no launch intent,
        // shows the install toast here.
        if (!tryOpenApp("com.tencent.mm", "微信")) {
            Toast.makeText(this, "未安装微信，请先安装微信应用", Toast.LENGTH_SHORT).show();
        }
    }

    // 打开QQ - 多个包名变体支持
    private void openQQ() {
        // Tries six package names in array order and stops at the first that launches; tryOpenApp
        // shows its own toast on success, so only a total failure shows the toast at the end.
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
        // The installed check comes first through getPackageInfo, then getLaunchIntentForPackage;
        // a package that is installed but has no launcher activity also returns false. Any other
        // exception is logged and returns false.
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
            // NEW_TASK replaces any flags on the launch intent so the other app opens in its own
            // task.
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
        // Order: moderation, storage permission on API 23 to 28, file presence, then naming and
        // routing by API level. A missing permission asks under code 1001 and returns;
        // onRequestPermissionsResult calls back here once it is granted.
        try {
            // 检查音频审核状态
            if (!AudioModerationChecker.checkModerationStatus(isAudioModerationPassed, this, false)) {
                Log.w("SaveRecording", "❌ 音频未通过审核，终止保存操作");
                Toast.makeText(this, "音频正在审核中或未通过审核，暂时无法保存", Toast.LENGTH_LONG).show();
                return;
            }
            
            // 检查存储权限（Android 6.0 到 9）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // On API 29 and up saving goes through MediaStore, which needs no storage
                // permission, so this request only happens on API 23 to 28.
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
            // The yyyyMMdd_HHmmss stamp has one-second resolution, so two saves within the same
            // second produce the same file name.
            String timestamp = sdf.format(new Date());
            String recordFileName = "变声录音_" + timestamp + ".m4a";
            
            // API 29 and up write through MediaStore; older versions copy the file directly into
            // the public Downloads folder.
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
        // Inserts a Downloads entry under Download/VoiceChanger and then streams the file through
        // a write descriptor in 1 KB chunks. Any failure, including a null URI, falls back to the
        // legacy copy. The history record stores the private source path.
        try {
            // 使用MediaStore保存到Downloads
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            values.put(MediaStore.Downloads.MIME_TYPE, "audio/mp4");
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/VoiceChanger");
            
            ContentResolver resolver = getContentResolver();
            // A null URI from insert is turned into an IOException below so that it reaches the
            // fallback.
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            
            if (uri != null) {
                // 复制文件到新位置
                try (FileInputStream in = new FileInputStream(sourceFile);
                     ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "w");
                     FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor())) {
                    // 传输数据
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                }
                
                Log.d("FloatingWindow", "录音文件保存成功到Downloads: " + fileName);
                Toast.makeText(this, "录音已保存到Downloads/VoiceChanger/" + fileName, Toast.LENGTH_LONG).show();
                
                // 保存到历史记录
                saveToHistoryRecord(sourceFile.getAbsolutePath(), fileName);
            } else {
                throw new IOException("无法创建文件URI");
            }
            
        } catch (Exception e) {
            Log.e("FloatingWindow", "MediaStore保存失败", e);
            // 如果MediaStore失败，尝试传统方法
            saveToDownloadsLegacy(sourceFile, fileName);
        }
    }
    
    /**
     * 传统方式保存到Downloads（Android 9及以下）
     */
    private void saveToDownloadsLegacy(File sourceFile, String fileName) {
        // Copies the file into public Downloads/VoiceChanger, asks the media scanner to index the
        // new file, and records the destination path in history. Failures are shown as a toast and
        // nothing is retried.
        try {
            // 获取Downloads目录
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File voiceChangerDir = new File(downloadsDir, "VoiceChanger");
            
            // 创建目录
            if (!voiceChangerDir.exists()) {
                voiceChangerDir.mkdirs();
            }
            
            // 复制文件
            File destFile = new File(voiceChangerDir, fileName);
            try (FileInputStream in = new FileInputStream(sourceFile);
                 FileOutputStream out = new FileOutputStream(destFile)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            }
            
            // 通知系统媒体库更新
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            // A file URI for the copied file makes the scanner add it to the media library.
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

    /**
     * From API 23 on only Wi-Fi or cellular transports count, so an active network of another
     * type, such as Ethernet, reports false; older versions accept any connected network. A null
     * ConnectivityManager also gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = cm.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities nc = cm.getNetworkCapabilities(network);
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

    /**
     * 保存到历史记录，支持识别文字
     */
    private void saveToHistoryRecord(String filePath, String voiceName) {
        try {
            Log.d("MainTabActivity", "开始保存历史记录: " + voiceName);

            File voiceFile = new File(filePath);
            if (!voiceFile.exists()) {
                Log.e("MainTabActivity", "文件不存在: " + filePath);
                return;
            }

            // 获取当前变声类型
            String currentVoiceType = "原音"; // 默认值
            // The voice type comes from mSelectBean's name, else from the current_voice_type
            // preference, else 原音; a failed lookup keeps the default.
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
            // Text lookup runs in order: exact path, name pattern, latest result; the first
            // non-null wins, and an empty string is not stored on the record.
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
            // Duration is always stored as 0 here, and the size comes from the file on disk.
            record.setDuration(0);

            // 🔥 关键：将识别文字保存到历史记录
            if (recognizedText != null && !recognizedText.isEmpty()) {
                record.setRecognizedText(recognizedText);
                Log.d("MainTabActivity", "历史记录已设置识别文字: [" + recognizedText + "]");
            }

            // 保存到历史记录
            new VoiceHistoryManager(this).addHistory(record);

            Log.d("MainTabActivity", "历史记录保存成功: " + voiceName +
                    ", 类型: " + currentVoiceType +
                    (recognizedText != null ? ", 识别文字: [" + recognizedText + "]" : ", 无识别文字"));

        } catch (Exception e) {
            Log.e("MainTabActivity", "保存历史记录失败: " + e.getMessage(), e);
        }
    }
    /**
     * Tear-down order: overlay, audio focus handler, player, send receiver, EventBus, so the
     * overlay outlives onPause but not the activity's destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeFloatingWindow();
        audioFocusHandler.stop();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // 注销音频设置广播接收器
        if (audioSetupReceiver != null) {
            try {
                unregisterReceiver(audioSetupReceiver);
                Log.d("AudioSetupReceiver", "悬浮窗音频设置广播接收器已注销");
            } catch (Exception e) {
                Log.e("AudioSetupReceiver", "注销广播接收器失败", e);
            }
        }

        EventBus.getDefault().unregister(this);
    }
    /**
     * Only the creation flag is reset; the overlay stays in place while the app is in the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // 🔥 只重置创建标志，不隐藏悬浮窗，让悬浮窗跟着App在后台运行
        isCreatingFloatingWindow = false;
        Log.d("FloatingWindow", "Activity暂停，重置悬浮窗创建标志");
    }

    /**
     * Re-registers the send receiver on every resume, then clears voice pack state, schedules the
     * overlay check after 1.2 s and, once the agreement is accepted, the VIP dialog check after 2
     * s.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("FloatingWindow", "Activity恢复");

        // 🔥 重新注册广播接收器（防止被注销）
        if (audioSetupReceiver == null) {
            // A null receiver means registration failed earlier, so a fresh one is built without
            // unregistering.
            Log.d("AudioSetupReceiver", "Activity恢复时发现广播接收器为null，重新初始化");
            initAudioSetupReceiver();
        } else {
            Log.d("AudioSetupReceiver", "Activity恢复时广播接收器已存在，检查注册状态");
            // Unregistering first keeps only one registration alive, since initAudioSetupReceiver
            // replaces the field; an exception here just means it was not registered.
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
            // The 1.2 s delay lets the activity finish resuming before the overlay is checked and
            // possibly rebuilt.
            Log.d("FloatingWindow", "Activity恢复后检查悬浮窗状态");
            checkAndRestoreFloatingWindow();
        }, 1200); // 延迟1.2秒

        // 延迟检查VIP过期弹窗
        if((boolean) SharePreferenceUtils.get(this,"fi",false)) {
            // A new VipStartupDialog is built on each resume, and its checkAndShow decides whether
            // it appears.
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
        // Registers a not-exported receiver for SET_AUDIO_FOR_SEND; a received file_path goes to
        // audioFocusHandler in one-time mode. Each call replaces the field with a new receiver, so
        // callers unregister the old one first, as onResume does.
        Log.d("AudioSetupReceiver", "=== 开始初始化悬浮窗音频设置广播接收器 ===");

        audioSetupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    Log.d("AudioSetupReceiver", "=== 收到广播 ===");
                    Log.d("AudioSetupReceiver", "广播Action: " + action);
                    Log.d("AudioSetupReceiver", "接收器实例: " + this.hashCode());

                    // Any other action is logged and ignored; the filter only names this one, so
                    // in practice only this one arrives.
                    if ("com.example.zuizhongban.SET_AUDIO_FOR_SEND".equals(action)) {
                        String filePath = intent.getStringExtra("file_path");
                        Log.d("AudioSetupReceiver", "收到悬浮窗音频设置广播: " + filePath);
                        Log.d("AudioSetupReceiver", "audioFocusHandler状态: " + (audioFocusHandler != null ? "存在" : "null"));

                        // A null path or a missing handler leaves the handler's current file
                        // unchanged.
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
            // Uses a single-action filter; ContextCompat applies the not-exported flag on every
            // API level, so other apps cannot deliver this broadcast.
            android.content.IntentFilter filter = new android.content.IntentFilter();
            filter.addAction("com.example.zuizhongban.SET_AUDIO_FOR_SEND");

            Log.d("AudioSetupReceiver", "准备注册广播接收器，接收器实例: " + audioSetupReceiver.hashCode());
            Log.d("AudioSetupReceiver", "Android版本: " + android.os.Build.VERSION.SDK_INT);

            // 所有Android版本均以不导出方式注册接收器，仅接收本应用发送的广播
            ContextCompat.registerReceiver(this, audioSetupReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            Log.d("AudioSetupReceiver", "使用RECEIVER_NOT_EXPORTED方式注册");
            Log.d("AudioSetupReceiver", "悬浮窗音频设置广播接收器已注册成功");
        } catch (Exception e) {
            // Clearing the field on failure makes the next onResume take the null branch and
            // register again.
            Log.e("AudioSetupReceiver", "注册广播接收器失败", e);
            // 如果注册失败，设置为null避免后续使用
            audioSetupReceiver = null;
        }
    }

    /**
     * 清理悬浮窗相关的语音包音频状态，确保应用隔离
     */
    private void clearVoicePackageAudioState() {
        // Clears temporary handler instances and voice-pack recognition cache entries and sets
        // notMe false on the main handler. The main handler's stored file is kept, so a file
        // queued for sending stays queued across a resume.
        try {
            Log.d("VoicePackageCleanup", "=== Activity恢复时清理语音包音频状态 ===");

            // 清理所有临时AudioFocusHandler实例中的语音包模式状态
            AudioFocusHandler.clearAllTemporaryInstances();

            // 清理语音识别缓存中的旧缓存（只清理语音包相关的）
            try {
                // A cache cleanup failure is logged and does not stop the handler cleanup below.
                VoiceRecognitionCache.getInstance(this).clearAllVoicePackageCache();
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
        // Needs a logged-in user and, on API 23 and up, overlay permission. If
        // isFloatingWindowReallyShowing is false it calls tryInitializeFloatingWindow, which runs
        // its own checks before building anything.
        try {
            // 检查用户是否已登录
            if (com.example.zuizhongban.MyApplication.mUserData == null) {
                Log.d("FloatingWindow", "Activity恢复时用户未登录，不创建悬浮窗");
                return;
            }

            // 🔥 检查悬浮窗权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
        // Stricter than isFloatingWindowShowing(): a detached view counts as showing only within 2
        // s of lastFloatingWindowCreateTime, and after that attachment alone decides. Example:
        // detached 1500 ms after creation gives true; detached at 2500 ms gives false.
        try {
            if (!isFloatingWindowShowing) {
                return false;
            }

            if (floatingView == null) {
                return false;
            }

            // 简单检查：如果距离上次创建时间很短（2秒内），认为还是有效的
            long timeSinceCreation = System.currentTimeMillis() - lastFloatingWindowCreateTime;
            // Gives a freshly added view time to attach before it is judged missing.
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

    /**
     * Skipped when RECORD_AUDIO is not granted, and onRequestPermissionsResult does not start the
     * service later. Security and other exceptions are logged, not thrown.
     */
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

            // From API 26 on a service started in this state has to go through
            // startForegroundService, which then obliges it to call startForeground soon after
            // starting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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

	/**
	 * Only permission_type record is acted on, but both extras are removed whatever the type, so
	 * the same intent object does not trigger the flow twice.
	 */
	private void handleFloatingWindowPermissionRequest() {
		Intent intent = getIntent();
		Log.d("MainTabActivity", "检查Intent中的权限申请标志");
		if (intent != null && intent.getBooleanExtra("request_permission", false)) {
			String permissionType = intent.getStringExtra("permission_type");
			Log.d("MainTabActivity", "收到悬浮窗权限申请请求，权限类型: " + permissionType);
			// An already granted microphone permission gets a toast only; otherwise the request
			// opens after 500 ms unless a prompt is already open.
			if ("record".equals(permissionType)) {
				boolean hasAudioPermission = ContextCompat.checkSelfPermission(this,
						 Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
				Log.d("MainTabActivity", "当前录音权限状态: " + (hasAudioPermission ? "已授予" : "未授予"));
				if (!hasAudioPermission) {
					Log.d("MainTabActivity", "录音权限未授予，开始权限申请流程");
					// 延迟500毫秒后再请求权限
					new Handler().postDelayed(() -> {
						// Checked again after the delay, because a prompt may have opened during
						// those 500 ms.
						if (!isRequestingPermission) {
							Log.d("MainTabActivity", "调用requestPermission()方法");
							requestPermission();
						} else {
							Log.d("MainTabActivity", "权限申请正在进行中，跳过重复请求");
						}
					}, 500);
				} else {
					Log.d("MainTabActivity", "录音权限已存在，无需申请");
					Toast.makeText(this, "录音权限已授予，可以在悬浮窗中使用录音功能了", Toast.LENGTH_SHORT).show();
				}
			}

			Log.d("MainTabActivity", "清除Intent中的权限申请标志");
			// Removing the extras changes the intent returned by getIntent, so a later call to
			// this method on the same activity sees no request.
			intent.removeExtra("request_permission");
			intent.removeExtra("permission_type");
		} else {
			Log.d("MainTabActivity", "Intent中没有权限申请请求");
		}
	}

	/**
	 * Type "original" or "processed" decides what success does: both store the URL locally;
	 * original also creates the backend record and starts moderation and recognition, while
	 * processed attaches the URL to the current backend record. A missing file returns before any
	 * upload.
	 */
	private void uploadAudioToOSS(File audioFile, String audioType) {
		if (audioFile == null || !audioFile.exists()) {
			Log.w("🌐OSS", "❌ 音频文件不存在，跳过OSS上传");
			return;
		}
		// Any type other than "original" is logged and stored under the processed keys.
		String audioTypeName = "original".equals(audioType) ? "原始录音" : "变声处理后";
		Log.i("🌐OSS", "🚀 开始上传" + audioTypeName + "音频文件到OSS");
		Log.i("🌐OSS", "📁 文件名: " + audioFile.getName());
		Log.i("🌐OSS", "📏 文件大小: " + (audioFile.length() / 1024) + " KB");
		Log.i("🌐OSS", "🎵 音频类型: " + audioTypeName);
		// Each upload is separate, so a raw and a processed upload for the same take can complete
		// in either order.
		OSSUploadManager.getInstance(this).uploadAudioFile(audioFile, audioType, new OSSUploadManager.UploadCallback() {
			@Override
			public void onSuccess(String publicUrl) {
				Log.i("🌐OSS", "✅ " + audioTypeName + "音频文件上传成功！");
				Log.i("🌐OSS", "🔗 公网访问URL: " + publicUrl);
				saveAudioUrlToDatabase(publicUrl, audioFile.getName(), audioType);
				// Record creation and moderation both start from the same success callback, and
				// neither waits for the other.
				if ("original".equals(audioType)) {
					createAudioRecordInBackend(publicUrl);
					performAudioModerationAndRecognition(audioFile, publicUrl);
				} else if ("processed".equals(audioType)) {
					updateProcessedAudioInBackend(publicUrl);
				}
			}

			@Override
			public void onFailure(String error) {
				Log.e("🌐OSS", "❌ " + audioTypeName + "音频文件上传失败: " + error);
				// runOnUiThread because the failure callback may arrive off the main thread, and
				// Toast needs the main looper.
				runOnUiThread(() -> {
					Toast.makeText(MainTabActivity.this, audioTypeName + "音频上传失败: " + error, Toast.LENGTH_SHORT).show();
				});
			}

			@Override
			public void onProgress(int progress) {
				Log.d("🌐OSS", "📊 " + audioTypeName + "上传进度: " + progress + "%");
			}
		});
	}

	/**
	 * Writes per-type URL, name and time keys plus the shared last_uploaded keys, so the shared
	 * keys hold the latest upload of either type. Exceptions are logged.
	 */
	private void saveAudioUrlToDatabase(String publicUrl, String fileName, String audioType) {
		try {
			String audioTypeName = "original".equals(audioType) ? "原始录音" : "变声处理后";
			Log.i("🌐OSS", "💾 保存" + audioTypeName + "音频URL到本地记录");
			Log.i("🌐OSS", "🔗 URL: " + publicUrl);
			Log.i("🌐OSS", "📁 文件名: " + fileName);
			Log.i("🌐OSS", "🎵 音频类型: " + audioTypeName);
			if ("original".equals(audioType)) {
				SharePreferenceUtils.put(this, "last_original_audio_url", publicUrl);
				SharePreferenceUtils.put(this, "last_original_audio_name", fileName);
				SharePreferenceUtils.put(this, "last_original_upload_time", System.currentTimeMillis());
			} else {
				SharePreferenceUtils.put(this, "last_processed_audio_url", publicUrl);
				SharePreferenceUtils.put(this, "last_processed_audio_name", fileName);
				SharePreferenceUtils.put(this, "last_processed_upload_time", System.currentTimeMillis());
			}
			// Overwritten by every upload regardless of type.
			SharePreferenceUtils.put(this, "last_uploaded_audio_url", publicUrl);
			SharePreferenceUtils.put(this, "last_uploaded_audio_name", fileName);
			SharePreferenceUtils.put(this, "last_upload_time", System.currentTimeMillis());
			Log.i("🌐OSS", "✅ " + audioTypeName + "音频URL已保存到本地记录");
		} catch (Exception e) {
			Log.e("🌐OSS", "❌ 保存音频URL失败: " + e.getMessage(), e);
		}
	}

	/**
	 * Null until an upload of the matching type has succeeded; getAudioUploadInfo reads both
	 * getters.
	 */
	public String getLastOriginalAudioUrl() {
		return (String) SharePreferenceUtils.get(this, "last_original_audio_url", null);
	}

	public String getLastProcessedAudioUrl() {
		return (String) SharePreferenceUtils.get(this, "last_processed_audio_url", null);
	}

	/**
	 * Builds a text summary from the stored keys; a section appears only when its URL exists, and
	 * with neither URL stored the fallback text is returned.
	 */
	public String getAudioUploadInfo() {
		StringBuilder info = new StringBuilder();
		String originalUrl = getLastOriginalAudioUrl();
		String processedUrl = getLastProcessedAudioUrl();
		if (originalUrl != null) {
			String originalName = (String) SharePreferenceUtils.get(this, "last_original_audio_name", "未知");
			// Missing name defaults to 未知 and missing time to 0L, which still formats as a
			// timestamp.
			long originalTime = (Long) SharePreferenceUtils.get(this, "last_original_upload_time", 0L);
			info.append("📁 原始录音: ").append(originalName).append("\n");
			info.append("🔗 URL: ").append(originalUrl).append("\n");
			info.append("⏰ 上传时间: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(originalTime))).append("\n\n");
		}
		if (processedUrl != null) {
			String processedName = (String) SharePreferenceUtils.get(this, "last_processed_audio_name", "未知");
			long processedTime = (Long) SharePreferenceUtils.get(this, "last_processed_upload_time", 0L);
			info.append("🎵 变声后音频: ").append(processedName).append("\n");
			info.append("🔗 URL: ").append(processedUrl).append("\n");
			info.append("⏰ 上传时间: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(processedTime))).append("\n");
		}
		// Both URLs absent leaves the builder empty, so the fallback line is the whole result.
		if (info.length() == 0) {
			info.append("暂无音频上传记录");
		}
		return info.toString();
	}

	/**
	 * Called from onStartRecord in every recorder listener in this class, so each new take starts
	 * blocked until its own original upload passes moderation.
	 */
	private void resetModerationState() {
		isAudioModerationPassed = false;
		shouldPlayAfterModeration = false;
		Log.d("🛡️ModerationState", "🔄 已重置审核状态：isAudioModerationPassed=false, shouldPlayAfterModeration=false");
	}

	/**
	 * A pass sets the flag and, 1 s later on the main looper, starts recognition of the raw file
	 * and runs any deferred playMedia. A failure stores *** as the raw file's recognition text and
	 * leaves the flag false, blocking play, save and send; an error also leaves it false.
	 */
	private void performAudioModerationAndRecognition(File audioFile, String audioUrl) {
		Log.i("🛡️MainTabActivity", "🚀 开始对原始录音进行内容审核");
		Log.i("🛡️MainTabActivity", "📁 文件: " + audioFile.getName());
		Log.i("🛡️MainTabActivity", "🔗 URL: " + audioUrl);
		VoiceModerationManager.getInstance(this).moderateAudio(audioUrl, new VoiceModerationManager.ModerationCallback() {
			@Override
			public void onModerationPassed(String url) {
				Log.i("🛡️MainTabActivity", "✅ 音频审核通过，开始语音识别");
				// Set before the 1 s delay, so play, save and send open up at once while the
				// deferred play waits.
				isAudioModerationPassed = true;
				Log.i("🛡️MainTabActivity", "🔓 已标记音频审核通过，允许播放");
				// Posting to the main looper moves recognition and playback onto the main thread
				// whatever thread the moderation callback ran on.
				new Handler(Looper.getMainLooper()).postDelayed(() -> {
					performVoiceRecognition(audioFile);
					if (shouldPlayAfterModeration) {
						Log.i("🛡️MainTabActivity", "🎵 检测到待播放请求，现在执行播放");
						shouldPlayAfterModeration = false;
						playMedia();
					}
				}, 1000);
			}

			@Override
			public void onModerationFailed(String url, String reason) {
				Log.w("🛡️MainTabActivity", "❌ 音频审核不通过: " + reason);
				// recordFile is read when the failure arrives, so if a newer take has already
				// replaced it, the placeholder text goes to that newer file's key.
				if (recordFile != null) {
					VoiceRecognitionCache.getInstance(MainTabActivity.this)
							 .putRecognitionResult(recordFile.getAbsolutePath(), "***");
				}
				runOnUiThread(() -> {
					Toast.makeText(MainTabActivity.this, "音频内容不符合规范: " + "***", Toast.LENGTH_LONG).show();
				});
			}

			@Override
			public void onModerationError(String url, String error) {
				Log.e("🛡️MainTabActivity", "❌ 音频审核出错: " + error);
				runOnUiThread(() -> {
					Toast.makeText(MainTabActivity.this, "音频审核服务暂时不可用，无法进行文字识别", Toast.LENGTH_LONG).show();
				});
			}
		});
	}

	/**
	 * Skips when the cache already holds a result or a run is in progress for this path;
	 * startRecognition marks it in progress before the async call, and success or
	 * markRecognitionFailed settles it.
	 */
	private void performVoiceRecognition(File audioFile) {
		if (audioFile == null || !audioFile.exists()) {
			Log.w("🎵MainTabActivity", "❌ 音频文件不存在，跳过语音识别");
			return;
		}
		String audioKey = audioFile.getAbsolutePath();
		VoiceRecognitionCache cache = VoiceRecognitionCache.getInstance(this);
		// The key is the absolute path, which is the same key transferRecognitionResult reads for
		// the raw file.
		if (cache.hasRecognitionResult(audioKey) || cache.isRecognizing(audioKey)) {
			Log.d("MainTabActivity", "已有语音识别结果或正在识别中: " + audioFile.getName());
			return;
		}
		Log.i("🎵MainTabActivity", "🚀 开始进行语音识别: " + audioFile.getName());
		// Marked before the recognizer starts, so a second call during the run sees isRecognizing
		// and returns.
		cache.startRecognition(audioKey);
		SmartSpeechRecognizer.recognizeAudioFile(this, audioFile, new SmartSpeechRecognizer.RecognitionCallback() {
			@Override
			public void onSuccess(String recognizedText) {
				Log.i("🎵MainTabActivity", "✅ 语音识别成功: [" + recognizedText + "]");
				cache.putRecognitionResult(audioKey, recognizedText);
				runOnUiThread(() -> {
					if (recognizedText != null && !recognizedText.trim().isEmpty()) {
						Toast.makeText(MainTabActivity.this, "AI生成内容: " + recognizedText, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(MainTabActivity.this, "识别完成，但未检测到有效语音内容", Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void onError(String error) {
				Log.e("🎵MainTabActivity", "❌ 语音识别失败: " + error);
				cache.markRecognitionFailed(audioKey, error);
				runOnUiThread(() -> {
					Toast.makeText(MainTabActivity.this, "语音识别失败", Toast.LENGTH_SHORT).show();
				});
			}

			@Override
			public void onProgress(String message) {
				Log.d("MainTabActivity", "语音识别进度: " + message);
			}
		});
	}

	/**
	 * Stores the new id in currentAudioRecordId and links it to the URL in VoiceModerationManager.
	 * Moderation is started from the same upload callback right after this request, so the link
	 * can be made after moderation has already begun. A null manager skips creation silently.
	 */
	private void createAudioRecordInBackend(String originalAudioUrl) {
		if (auditBackendManager != null) {
			auditBackendManager.createAudioRecord(originalAudioUrl, new AudioAuditBackendManager.AudioRecordCallback() {
				@Override
				public void onSuccess(int recordId) {
					currentAudioRecordId = recordId;
					Log.i("AudioAuditBackend", "音频记录创建成功，ID: " + recordId);
					VoiceModerationManager.getInstance(MainTabActivity.this)
							 .setCurrentAudioRecordId(originalAudioUrl, recordId);
				}

				@Override
				public void onError(String error) {
					Log.e("AudioAuditBackend", "创建音频记录失败: " + error);
				}
			});
		}
	}

	/**
	 * Needs a positive id. If the processed upload finishes before the original's record is
	 * created, or creation failed, the URL is only logged; an id from an earlier take is used as
	 * it stands.
	 */
	private void updateProcessedAudioInBackend(String processedAudioUrl) {
		if (auditBackendManager != null && currentAudioRecordId > 0) {
			auditBackendManager.updateProcessedAudio(currentAudioRecordId, processedAudioUrl);
		} else {
			Log.w("AudioAuditBackend", "无法更新变声音频：recordId=" + currentAudioRecordId);
		}
	}

}
