package com.example.zuizhongban.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.example.zuizhongban.CeFragment;
import com.example.zuizhongban.MainFragment;
import com.example.zuizhongban.MsgFragment;
import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.WebFragment;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.flow.FloatingWindowService;
import com.example.zuizhongban.util.AudioAuditBackendManager;
import com.example.zuizhongban.util.AudioModerationChecker;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.example.zuizhongban.util.TabViewPagerAdapter;
import com.example.zuizhongban.util.VipStartupDialog;
import com.example.zuizhongban.voice.AudioFocusHandler;
import com.example.zuizhongban.voice.VoicePackOverlayHelper;
import com.google.gson.Gson;
import com.gyf.barlibrary.ImmersionBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MainTabActivity extends AppCompatActivity {

    private ViewPager vp_main;
    private LinearLayout ll_1, ll_2, ll_3, ll_21;
    private TextView tv1, tv2, tv3, tv21;
    private ImageView iv1, iv2, iv3, iv21;
    public Dialog dialog;
    private List<Fragment> mFragments;

    private FrameLayout ll_root;
    public File successFile;
    public boolean isAudioModerationPassed = false;
    public boolean isRequestingPermission = false;

    // 原生悬浮窗相关
    private WindowManager windowManager;
    private View floatingView;

    // 声音处理相关组件
    public AudioFocusHandler audioFocusHandler;

    private boolean isFloatingWindowShowing = false;

    // 音频审核后台管理器
    private AudioAuditBackendManager auditBackendManager;

    private Dialog desDialog;
    private View explanationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Lets the layout extend under the status bar while keeping insets stable. ImmersionBar
        // below then styles the bars over that layout.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_home);
        EventBus.getDefault().register(this);

        vp_main = findViewById(R.id.vp_main);
        ll_root = findViewById(R.id.ll_root);

        // 启动声音服务（使用安全版本）
        startSoundServiceSafely();

        // mUserData is replaced only when the stored "user" JSON parses to a non-null bean. An
        // empty or missing entry leaves it as it was.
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

        mFragments.add(new MainFragment());
        mFragments.add(new CeFragment());
        mFragments.add(new WebFragment());
        mFragments.add(new MsgFragment());

        TabViewPagerAdapter adapter = new TabViewPagerAdapter(getSupportFragmentManager(), mFragments);
        vp_main.setAdapter(adapter);
        // With four pages, a limit of 4 keeps every fragment alive, so switching tabs never
        // recreates one.
        vp_main.setOffscreenPageLimit(4);
        vp_main.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Page index and tab view do not follow the view names: index 2 is ll_21
                // (WebFragment) and index 3 is ll_3 (MsgFragment). Keep this switch, the click
                // handlers and the order of mFragments in step.
                setAll();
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
        tv1.setTextColor(getResources().getColor(R.color.tv_select));
        ll_1.setBackgroundResource(R.drawable.nav_item_selected_bg);
        ll_2.setBackgroundResource(R.drawable.nav_item_normal_bg);
        ll_21.setBackgroundResource(R.drawable.nav_item_normal_bg);
        ll_3.setBackgroundResource(R.drawable.nav_item_normal_bg);

        // 初始化音频处理可用
        audioFocusHandler = AudioFocusHandler.createMainInstance(this);
        audioFocusHandler.start();
        initAudioSetupReceiver();

        // Shared loading dialog, built once and not shown here. Touches outside it do not dismiss
        // it.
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
                // The styling is repeated after setCurrentItem because selecting the page that is
                // already current does not fire onPageSelected.
                vp_main.setCurrentItem(0);
                setAll();
                iv1.setSelected(true);
                tv1.setTextColor(getResources().getColor(R.color.tv_select));
                ll_1.setBackgroundResource(R.drawable.nav_item_selected_bg);
            }
        });

        ll_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vp_main.setCurrentItem(1);
                setAll();
                iv2.setSelected(true);
                tv2.setTextColor(getResources().getColor(R.color.tv_select));
                ll_2.setBackgroundResource(R.drawable.nav_item_selected_bg);
            }
        });

        ll_21.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vp_main.setCurrentItem(2);
                setAll();
                iv21.setSelected(true);
                tv21.setTextColor(getResources().getColor(R.color.tv_select));
                ll_21.setBackgroundResource(R.drawable.nav_item_selected_bg);
            }
        });

        // 声音包按钮
        ((LinearLayout) findViewById(R.id.ll_voice_pack)).setOnClickListener(new View.OnClickListener() {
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
                setAll();
                iv3.setSelected(true);
                tv3.setTextColor(getResources().getColor(R.color.tv_select));
                ll_3.setBackgroundResource(R.drawable.nav_item_selected_bg);
            }
        });

        // 使用新式返回手势分发器
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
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

        handleFloatingWindowPermissionRequest();

        // 初始化音频审核后台管理器
        auditBackendManager = AudioAuditBackendManager.getInstance();
        Log.i("🔗AudioAuditBackend", "音频审核后台管理器初始化完成");

        initFirstDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 666 is the result of the overlay-permission settings screen. Permission is read from
        // Settings.canDrawOverlays rather than resultCode. Below API 23 nothing is done here.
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
    private void startFloatingWindowService() {
        // 只有在用户已登录的情况下才启动悬浮窗服务
        if (MyApplication.mUserData == null) {
            Log.d("FloatingWindow", "用户未登录，不启动悬浮窗服务");
            Toast.makeText(this, "请先登录后再使用悬浮窗功能", Toast.LENGTH_SHORT).show();
            return;
        }

        // A failure to start the service is reported with a toast and a log entry instead of being
        // propagated.
        try {
            startService(new Intent(this, FloatingWindowService.class));
            Toast.makeText(this, "悬浮窗已启动", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("FloatingWindow", "启动悬浮窗服务失败: " + e.getMessage(), e);
            Toast.makeText(this, "启动悬浮窗失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void initFirstDialog() {
        // "fi" must hold a Boolean, otherwise the cast throws. It becomes true only on confirm, so
        // the agreement dialog reappears on every launch until accepted.
        Object i = SharePreferenceUtils.get(this, "fi", false);
        if ((boolean) i) {
            return;
        }
        View mView = LayoutInflater.from(this).inflate(R.layout.dialog_xy, null);
        WebView webView = mView.findViewById(R.id.web);
        TextView tv_cancel = mView.findViewById(R.id.tv_cancel);
        TextView tv_confirm = mView.findViewById(R.id.tv_confirm);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("http://203.0.113.10:9082/ysxy.html");

        Dialog dialog2 = new Dialog(this, R.style.ActionSheetDialogStyle);
        Window window = dialog2.getWindow();
        window.setContentView(mView);
        window.setGravity(Gravity.CENTER);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.dialogAnim);
        dialog2.setCanceledOnTouchOutside(false);

        // Declining the agreement closes this activity.
        tv_cancel.setOnClickListener(v -> {
            dialog2.dismiss();
            finish();
        });

        tv_confirm.setOnClickListener(v -> {
            dialog2.dismiss();
            SharePreferenceUtils.put(this, "fi", true);
            // 隐私协议确认后，检查并显示VIP开通提示
            checkAndShowVipDialog();
        });
        dialog2.show();
    }

    /**
     * 检查并显示VIP开通提示弹窗
     */
    private void checkAndShowVipDialog() {
        // 延迟3秒后检查用户数据
        new Handler().postDelayed(() -> {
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

        Dialog dialog2 = new Dialog(this, R.style.ActionSheetDialogStyle);
        Window window = dialog2.getWindow();
        window.setContentView(mView);
        window.setGravity(Gravity.CENTER);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.dialogAnim);
        dialog2.setCanceledOnTouchOutside(false);

        tv_cancel.setOnClickListener(v -> {
            dialog2.dismiss();
            isRequestingPermission = false; // 重置请求权限标志
        });

        tv_confirm.setOnClickListener(v -> {
            dialog2.dismiss();

            // 先显示顶部说明弹窗
            showTopExplanation();

            // 然后请求权限
            final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.MODIFY_AUDIO_SETTINGS, "android.permission.MANAGE_EXTERNAL_STORAGE", "android.permission.FOREGROUND_SERVICE", Manifest.permission.VIBRATE, Manifest.permission.RECORD_AUDIO};
            // Request code 123 is handled in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(MainTabActivity.this, permissions, 123);
        });
        dialog2.show();
    }

    private void showTopExplanation() {
        // 获取WindowManager
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        explanationView = LayoutInflater.from(this).inflate(R.layout.explanation_layout, null);

        // Each call replaces desDialog, so only the most recent explanation dialog can be
        // dismissed by the result callback.
        desDialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        Window window = desDialog.getWindow();
        window.setContentView(explanationView);
        window.setGravity(Gravity.TOP); // 顶部
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        desDialog.setCanceledOnTouchOutside(false);
        desDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 重置请求权限标志
        isRequestingPermission = false;

        // 关闭顶部说明弹窗
        if (desDialog!=null&&desDialog.isShowing()) {
            desDialog.dismiss();
        }

        // 1001 is the storage request made before saving a recording. Only the first grant result
        // is checked.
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

        if (requestCode == 123) {
            // 检查录音权限是否已授予
            boolean recordPermissionGranted = false;
            boolean allPermissionsGranted = true;

            for (int i = 0; i < permissions.length; i++) {
                // recordPermissionGranted reflects only the RECORD_AUDIO entry.
                // allPermissionsGranted turns false if any entry is denied.
                if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])) {
                    recordPermissionGranted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                }

                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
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
                Toast.makeText(this, "所有权限授予成功", Toast.LENGTH_SHORT).show();
            } else if (!recordPermissionGranted) {
                Toast.makeText(this, "录音权限未授予，悬浮窗录音功能将无法使用", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void showFloatingWindow() {
        Log.d("FloatingWindow", "开始创建原生悬浮窗（完全重构版本）");

        // 如果已存在，先关闭
        if (isFloatingWindowShowing || floatingView != null) {
            Log.d("FloatingWindow", "悬浮窗已存在，先关闭");
            closeFloatingWindow();
        }

        // Any failure while inflating or attaching the view ends in a toast rather than a crash.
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

}
