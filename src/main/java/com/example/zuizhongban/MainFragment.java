/*
 * Shows a 3-column grid of voice roles (MainBean items), a hold-to-record button, a Save button, a
 * history dialog and a button for the system overlay window. The role list comes either from a
 * one-hour SharedPreferences cache or from GET /getVoiceList. The isLoadingVoiceList and
 * isVoiceListLoaded flags guard that loading, and onResume, refreshVoiceList and the network
 * callbacks all read and write them. Recording runs through the host MainTabActivity, whose fields
 * mSelectBean, recordFile and successFile this fragment reads and sets. RecordEvent messages from
 * EventBus turn Save on or off. Saved takes are copied into app storage and listed through
 * VoiceHistoryManager, where they can be deleted or handed to another app.
 */
package com.example.zuizhongban;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.example.zuizhongban.activity.BecomeMemberActivity;
import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.adapter.VoiceCardAdapter;
import com.example.zuizhongban.adapter.VoiceHistoryAdapter;
import com.example.zuizhongban.bean.MainBean;
import com.example.zuizhongban.bean.VoiceHistoryBean;
import com.example.zuizhongban.flow.RecordEvent;
import com.example.zuizhongban.util.AudioModerationChecker;
import com.example.zuizhongban.util.VoiceHistoryManager;
import com.example.zuizhongban.util.VoiceRecognitionCache;
import com.example.zuizhongban.view.AutoScrollTextView;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;
import com.zhouyou.http.request.GetRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Must be hosted by MainTabActivity, because getActivity() is cast to it throughout. initView must
 * run before initFloatingWindowButton, because the floating button is added to fl_root, which
 * initView assigns.
 */
public class MainFragment extends Fragment {

    private RecyclerView rv;
    private Button fl_voice;
    private Button btnHistory;  // 历史记录按钮
    private Button btnSave;     // 保存按钮
    private TextView tvRecordStatus;  // 录音状态提示
    /**
     * Grid adapter for the role list. Its list is replaced by setNewData on a cache load, on
     * network success and in showEmptyState. The select flag on its items marks the chosen role.
     */
    private VoiceCardAdapter adapter;
    /**
     * Created in initView and released in onDestroy, so it lives as long as the fragment rather
     * than the view.
     */
    private MediaPlayer mediaPlayer;
    private TextView tvFloatingWindow; // 浮窗按钮
    private CoordinatorLayout fl_root;
    /**
     * Set true by a cache hit or a network onSuccess, and cleared only by refreshVoiceList. While
     * it is true, onResume reloads only when the adapter is empty.
     */
    private boolean isVoiceListLoaded = false; // 标记变声角色列表是否已加载
    /**
     * Guards against overlapping requests. It is set just before the GET is sent and cleared in
     * both callbacks. While it is true, loadVoiceList and loadVoiceListFromNetwork(boolean) return
     * at once.
     */
    private boolean isLoadingVoiceList = false; // 标记是否正在加载
    /**
     * Stays null when the inflated root is not a CoordinatorLayout, because createLoadingView
     * assigns it only in that branch.
     */
    private View loadingView; // 加载提示视图


    /**
     * Order matters here: initView assigns fl_root, and initFloatingWindowButton then adds its
     * button to it. The isRegistered check stops a re-created view from registering the fragment
     * with EventBus a second time, since unregistering happens only in onDestroy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main_new, container, false);
        initView(v);
        // 初始化浮窗按钮
        initFloatingWindowButton(v);


        // 注册EventBus监听
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // 记录语音识别缓存统计信息
        logRecognitionCacheStats();

        return v;
    }

    /**
     * There are three outcomes. With nothing loaded and nothing pending, a load starts. With the
     * loaded flag set but an empty adapter, for example after showEmptyState cleared it, the list
     * is loaded again. Otherwise the shown list is kept. A request still in flight with an empty
     * adapter also reaches loadVoiceListFromNetwork, where the loading guard stops it.
     */
    @Override
    public void onResume() {
        super.onResume();

        // 未加载或数据为空时请求数据
        if (!isVoiceListLoaded && !isLoadingVoiceList) {
            Log.d("MainFragment", "\u9996\u6b21\u52a0\u8f7d\u6216\u9700\u8981\u5237\u65b0\uff0c\u5f00\u59cb\u7f51\u7edc\u8bf7\u6c42");
            loadVoiceListFromNetwork();
        } else {
            if (adapter.getData().isEmpty()) {
                Log.d("MainFragment", "\u9002\u914d\u5668\u6570\u636e\u4e3a\u7a7a\uff0c\u663e\u793a\u52a0\u8f7d\u5e76\u91cd\u65b0\u8bf7\u6c42");
                loadVoiceListFromNetwork();
            } else {
                Log.d("MainFragment", "\u6570\u636e\u5df2\u5b58\u5728\uff0c\u8df3\u8fc7\u52a0\u8f7d");
            }
        }
    }

    /**
     * 加载变声角色列表
     */
    private void loadVoiceListFromNetwork() {
        // Delegates to loadVoiceList, which tries the cache before the network. The boolean
        // overload of the same name skips the cache.
        loadVoiceList(); // 调用现有的加载方法
    }

    /**
     * 强制刷新变声角色列表（供外部调用）
     */
    public void refreshVoiceList() {
        // Clearing both flags means a request already in flight no longer blocks a new one. Two
        // responses can then arrive, and the later UI post decides the shown list.
        isVoiceListLoaded = false;
        isLoadingVoiceList = false;
        loadVoiceListFromNetwork();
    }

    /**
     * Undoes the EventBus registration made in onCreateView and releases the player created in
     * initView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    private void initView(View v) {
        Log.d("MainFragment", "\u5f00\u59cb\u521d\u59cb\u5316\u89c6\u56fe");
        // Captured once here and used later by the grid click listener to set mSelectBean and call
        // requestRecord.
        MainTabActivity hostActivity = (MainTabActivity) getActivity();
        rv = v.findViewById(R.id.rv);
        fl_voice = v.findViewById(R.id.fl_voice);
        btnHistory = v.findViewById(R.id.btn_history);
        btnSave = v.findViewById(R.id.btn_save);
        fl_root = v.findViewById(R.id.fl_root);
        tvRecordStatus = v.findViewById(R.id.tv_record_status);

        // 检查按钮是否找到
        Log.d("MainFragment", "fl_voice: " + (fl_voice != null ? "\u627e\u5230" : "\u672a\u627e\u5230"));
        Log.d("MainFragment", "btnHistory: " + (btnHistory != null ? "\u627e\u5230" : "\u672a\u627e\u5230"));
        Log.d("MainFragment", "btnSave: " + (btnSave != null ? "\u627e\u5230" : "\u672a\u627e\u5230"));


        // 初始化历史记录按钮
        if (btnHistory != null) {
            Log.d("MainFragment", "\u5386\u53f2\u8bb0\u5f55\u6309\u94ae\u521d\u59cb\u5316\u6210\u529f");
            btnHistory.setVisibility(View.VISIBLE); // 确保按钮显示
            setupHistoryButtonListener();
        } else {
            Log.e("MainFragment", "\u5386\u53f2\u8bb0\u5f55\u6309\u94ae\u521d\u59cb\u5316\u5931\u8d25 - findViewById\u8fd4\u56denull");
        }

        // 初始化保存按钮
        if (btnSave != null) {
            Log.d("MainFragment", "\u4fdd\u5b58\u6309\u94ae\u521d\u59cb\u5316\u6210\u529f");
            btnSave.setVisibility(View.VISIBLE);  // 确保显示
            // Save stays disabled until a RecordEvent of type 3 enables it in onRecordEvent. Alpha
            // 0.5 is the visual partner of the disabled state, and every place here changes both
            // together.
            btnSave.setEnabled(false);  // 初始禁用
            btnSave.setAlpha(0.5f);  // 初始半透明

            // 设置点击监听
            setupSaveButtonListener();
        } else {
            Log.e("MainFragment", "\u4fdd\u5b58\u6309\u94ae\u521d\u59cb\u5316\u5931\u8d25 - findViewById\u8fd4\u56denull");
        }

        /*** 按住说话 ***/
        fl_voice.setOnTouchListener(new View.OnTouchListener() {
            // Installed with the view, so holding to record works whether or not the voice list
            // could be loaded, offline included.
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The activity is read again on every event. When the fragment is detached,
                // returning false leaves the event to the button's own handling.
                MainTabActivity activity = (MainTabActivity) MainFragment.this.getActivity();
                if (activity == null) return false;

                // Permission is checked on every touch event, not once, so a grant given in
                // settings takes effect on the next press. When permission is held, the listener
                // returns false. The Button's own touch handling then consumes ACTION_DOWN, which
                // keeps the later MOVE and UP events coming to this listener.
                if(ContextCompat.checkSelfPermission(MainFragment.this.getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    switch (motionEvent.getAction()) {
                        // 按住
                        case MotionEvent.ACTION_DOWN:
                            activity.setRecordFile(null);
                            // 开始录音
                            activity.startRecord();
                            // 按钮按下缩小
                            view.animate().scaleX(0.9f).scaleY(0.9f).setDuration(150).start();
                            // 更新UI提示
                            tvRecordStatus.setText("\u6b63\u5728\u5f55\u97f3...");
                            tvRecordStatus.setTextColor(getResources().getColor(R.color.voice_error));
                            break;
                        // 抬起手指
                        case MotionEvent.ACTION_UP:
                        // A gesture the system cancels (e.g. a parent takes it over) ends the take
                        // too, but the take is marked for cancel first so it is discarded.
                        case MotionEvent.ACTION_CANCEL:
                            // 抬起手指的时候停止
                            activity.isHere = true;
                            if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                                activity.willCancelRecord();
                            }
                            // UP and CANCEL share this path. The only difference is the extra
                            // willCancelRecord call made just above for CANCEL, on top of any made
                            // earlier from MOVE events.
                            activity.stopRecord();
                            activity.destroyRecord();
                            // 按钮恢复
                            view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
                            // 更新UI提示
                            tvRecordStatus.setText("\u6309\u4f4f\u5f55\u97f3");
                            tvRecordStatus.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
                            break;
                        // Each MOVE decides afresh. After sliding outside the button area, the
                        // finger can come back inside, and continueRecord is then called again.
                        case MotionEvent.ACTION_MOVE:
                            // 判断取消录音
                            if (isCancelled(view, motionEvent)) {
                                activity.willCancelRecord();
                            } else {// 继续录音
                                activity.continueRecord();
                            }
                            break;
                    }
                    // Returning false keeps the Button's own handling, such as pressed state and
                    // click, running alongside this listener.
                    return false;
                } else {
                    // Without permission the event is consumed. isRequestingPermission stops the
                    // stream of MOVE events from launching a new request each time.
                    if (!activity.isRequestingPermission) {
                        activity.requestPermission();
                    }
                    return true;
                }
            }
        });

        mediaPlayer = new MediaPlayer();

        // 初始化自动滚动文字
        AutoScrollTextView tvWarning = v.findViewById(R.id.tv_warning);
        if (tvWarning != null) {
            // 设置滚动速度
            tvWarning.setScrollSpeed(8);
            // 设置滚动暂停时间
            tvWarning.setScrollPause(2000);
            // 启动滚动
            tvWarning.requestFocus();
        }

        // 设置每一项的上下左右间距
        rv.addItemDecoration(new RecyclerView.ItemDecoration() {
            // Adds 8 px on every side of every card. Two neighbouring cards therefore sit 16 px
            // apart, while the outer edge of the grid gets 8 px.
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

                // 设置统一的间距
                outRect.left = 8;
                outRect.right = 8;
                outRect.top = 8;
                outRect.bottom = 8;
            }
        });

        // 设置Grid
        rv.setLayoutManager(new GridLayoutManager(getContext(), 3));

        // 添加性能优化配置
        rv.setItemViewCacheSize(20);
        rv.setDrawingCacheEnabled(true);
        rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // 初始化空数据适配器
        List<MainBean> data = new ArrayList<>();
        // Starts empty so the grid exists before data arrives. onResume triggers the first load.
        adapter = new VoiceCardAdapter(R.layout.item_voice_card_new, data);

        // 设置点击
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Gate order: a user who is not logged in gets a Toast and the method returns. A
                // logged-in user with vip != 1 who is not an admin is sent to
                // BecomeMemberActivity.
                if(MyApplication.mUserData == null) {
                    // 未登录
                    Toast.makeText(getContext(), "\u8bf7\u5148\u767b\u5f55", Toast.LENGTH_SHORT).show();
                    return;
                }else if(MyApplication.mUserData.vip != 1 && ! MyApplication.mUserData.isAdmin) {
                    // 非会员且不是管理员
                    Toast.makeText(getContext(), "\u8bf7\u5148\u5145\u503c\u4f1a\u5458", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getContext(), BecomeMemberActivity.class));
                    return;
                }
                // 每次只能选中一个（被拒绝的点击不清除当前选中）
                setAllUnselect();
                // setAllUnselect hands the same list back to setNewData, so the clicked position
                // still points at the same bean. notifyItemChanged then redraws only that card.
                MainFragment.this.adapter.getData().get(position).setSelect(true);
                MainFragment.this.adapter.notifyItemChanged(position);
                // 记录当前选中的变声类型
                hostActivity.mSelectBean = MainFragment.this.adapter.getData().get(position);
                if (hostActivity.recordFile != null && hostActivity.recordFile.exists()) {
                    hostActivity.requestRecord();
                }
            }
        });

        MainFragment.this.rv.setAdapter(MainFragment.this.adapter);

        // 创建加载提示视图
        createLoadingView(v);

        Log.d("MainFragment", "initView\u5b8c\u6210\uff0c\u7b49\u5f85onResume\u52a0\u8f7d\u6570\u636e");
    }

    /**
     * 创建加载提示视图
     */
    private void createLoadingView(View rootView) {
        // Builds the overlay in code: a centred, vertical, white panel holding a ProgressBar and
        // 16 sp text. It fills the parent and starts GONE. Any exception is logged and leaves
        // loadingView unchanged.
        try {
            // 创建加载视图容器
            LinearLayout loadingContainer = new LinearLayout(getContext());
            loadingContainer.setOrientation(LinearLayout.VERTICAL);
            loadingContainer.setGravity(Gravity.CENTER);
            loadingContainer.setBackgroundColor(getResources().getColor(android.R.color.white));

            // 添加进度条
            ProgressBar progressBar = new ProgressBar(getContext());
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // Leaves a 16 px gap under the spinner, before the text.
            progressParams.setMargins(0, 0, 0, 16);
            loadingContainer.addView(progressBar, progressParams);

            // 添加提示文字
            TextView tvLoading = new TextView(getContext());
            tvLoading.setText("\u6b63\u5728\u52a0\u8f7d\u53d8\u58f0\u89d2\u8272...");
            tvLoading.setTextSize(16);
            tvLoading.setTextColor(getResources().getColor(android.R.color.darker_gray));
            tvLoading.setGravity(Gravity.CENTER);
            loadingContainer.addView(tvLoading);

            // 设置容器参数
            CoordinatorLayout.LayoutParams containerParams = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT,
                CoordinatorLayout.LayoutParams.MATCH_PARENT
            );
            loadingContainer.setLayoutParams(containerParams);
            loadingContainer.setVisibility(View.GONE); // 初始隐藏

            // 将加载视图添加到根布局
            if (rootView instanceof CoordinatorLayout) {
                // rootView is the inflated layout root. View.findViewById checks the view itself
                // first, so this returns the root when the root carries the fl_root id.
                CoordinatorLayout root = rootView.findViewById(R.id.fl_root);
                root.addView(loadingContainer);
                loadingView = loadingContainer;
                Log.d("MainFragment", "\u52a8\u6001\u521b\u5efa\u52a0\u8f7d\u63d0\u793a\u89c6\u56fe\u6210\u529f");
            }
        } catch (Exception e) {
            Log.e("MainFragment", "\u521b\u5efa\u52a0\u8f7d\u63d0\u793a\u89c6\u56fe\u5931\u8d25: " + e.getMessage(), e);
        }
    }


    /**
     * 检查网络连接状态
     *
     * @return true: 网络可用; false: 网络不可用
     */
    private boolean isNetworkAvailable() {
        // With no context the fragment is detached, so it reports no network instead of calling
        // getSystemService.
        if (getContext() == null) {
            return false;
        }

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {
                // Below API 23, only an active NetworkInfo that is connected counts. From API 23,
                // the active network must report a Wi-Fi, cellular or Ethernet transport, so a
                // network with only another transport, such as Bluetooth, counts as unavailable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // Android 6.0以下版本
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
                } else {
                    // Android 6.0及以上版本
                    Network activeNetwork = connectivityManager.getActiveNetwork();
                    if (activeNetwork != null) {
                        NetworkCapabilities networkCapabilities = connectivityManager
                                .getNetworkCapabilities(activeNetwork);

                        return networkCapabilities != null &&
                                (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MainFragment", "\u68c0\u67e5\u7f51\u7edc\u72b6\u6001\u5931\u8d25: " + e.getMessage());
        }

        // Reached when the manager is null, when there is no active network, or when the check
        // threw.
        return false;
    }

    /**
     * 显示空状态
     *
     * @param message 提示信息
     */
    private void showEmptyState(String message) {
        // Does nothing once the fragment is detached. It runs on the UI thread and first clears
        // the grid, so any list shown before is removed.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // A message containing any of the three fixed keywords gets a dialog with Retry
                // and Cancel. Any other message gets only a long Toast. The offline text and all
                // four texts built in onError contain a keyword, so they get the dialog. The
                // empty-list and parse-error texts contain none, so they get a Toast.
                adapter.setNewData(new ArrayList<>());

                // 根据错误类型提供不同的重试行为
                if (message.contains("\u7f51\u7edc") || message.contains("\u8fde\u63a5") || message.contains("\u52a0\u8f7d\u5931\u8d25")) {
                    // 网络相关错误，提供重试对话框
                    new AlertDialog.Builder(getContext())
                            .setTitle("\u52a0\u8f7d\u5931\u8d25")
                            .setMessage(message + "\n\n\u53ef\u80fd\u7684\u89e3\u51b3\u65b9\u6848\uff1a\n1. \u68c0\u67e5\u7f51\u7edc\u8fde\u63a5\n2. \u91cd\u65b0\u542f\u52a8\u5e94\u7528\n3. \u7a0d\u540e\u91cd\u8bd5")
                            .setPositiveButton("\u91cd\u8bd5", (dialog, which) -> {
                                // Retry calls the boolean overload directly with false. That skips
                                // the cache lookup in loadVoiceList and shows errors again if the
                                // retry fails.
                                Log.d("MainFragment", "\u7528\u6237\u70b9\u51fb\u91cd\u8bd5\uff0c\u91cd\u65b0\u52a0\u8f7d\u53d8\u58f0\u89d2\u8272\u5217\u8868");
                                loadVoiceListFromNetwork(false);
                            })
                            .setNegativeButton("\u53d6\u6d88", (dialog, which) -> {
                                dialog.dismiss();
                            })
                            .setCancelable(true)
                            .show();
                } else {
                    // 其他情况，使用简单的Toast提示
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                }

                Log.d("MainFragment", "\u663e\u793a\u7a7a\u72b6\u6001: " + message);
            });
        }
    }

    /**
     * 处理浮窗逻辑的辅助方法
     */
    private void handleFloatingWindowLogic(MainTabActivity activity, List<MainBean> result) {
        // Runs only while the fragment still has a view, and the work is posted to that view's
        // queue. updateFloatingWindowData is called whether or not the window is showing; the
        // branch only picks the log line. Exceptions are only logged.
        if (getView() != null) {
            getView().post(() -> {
                try {
                    // 更新悬浮窗数据
                    activity.updateFloatingWindowData(result);
                    Log.d("FloatingWindow", "\u8c03\u7528updateFloatingWindowData\uff0c\u6570\u636e\u91cf: " + result.size());

                    if (activity.isFloatingWindowShowing()) {
                        Log.d("FloatingWindow", "\u60ac\u6d6e\u7a97\u5df2\u663e\u793a\uff0c\u6570\u636e\u5df2\u66f4\u65b0");
                    } else {
                        Log.d("FloatingWindow", "\u60ac\u6d6e\u7a97\u672a\u663e\u793a\uff0c\u6570\u636e\u5df2\u4fdd\u5b58\u4f9b\u540e\u7eed\u4f7f\u7528");
                    }
                } catch (Exception e) {
                    Log.e("FloatingWindow", "\u5904\u7406\u60ac\u6d6e\u7a97\u903b\u8f91\u5931\u8d25: " + e.getMessage(), e);
                }
            });
        }
    }

    /**
     * 加载缓存的数据
     */
    private void loadCachedVoiceList() {
        // Applies the same one-hour rule as getCachedVoiceList. A valid, non-empty list fills the
        // grid without touching either loading flag. Otherwise it calls showEmptyState, with a
        // text that gets a Toast.
        try {
            android.content.SharedPreferences prefs = getContext().getSharedPreferences("voice_list_cache", android.content.Context.MODE_PRIVATE);
            String cachedData = prefs.getString("cached_voice_list", null);
            // A missing timestamp reads as 0. The age is then the whole epoch time, so the entry
            // counts as expired.
            long cacheTime = prefs.getLong("cache_time", 0);

            // 缓存1小时有效
            if (cachedData != null && (System.currentTimeMillis() - cacheTime) < 3600000) {
                java.lang.reflect.Type listType = new com.google.gson.reflect.TypeToken<List<MainBean>>() {}.getType();
                // Gson returns null for empty JSON text and throws on malformed JSON. Both end in
                // showEmptyState. The catch passes the same text as the third keyword, so that
                // case gets the retry dialog.
                List<MainBean> cachedList = new com.google.gson.Gson().fromJson(cachedData, listType);

                if (cachedList != null && !cachedList.isEmpty()) {
                    adapter.setNewData(cachedList);
                    Log.d("MainFragment", "\u4ece\u7f13\u5b58\u52a0\u8f7d\u53d8\u58f0\u89d2\u8272\u5217\u8868\uff0c\u6570\u91cf: " + cachedList.size());
                    return;
                }
            }

            // 如果缓存也无效，显示空状态
            showEmptyState("\u6682\u65e0\u53d8\u58f0\u89d2\u8272");

        } catch (Exception e) {
            Log.e("MainFragment", "\u52a0\u8f7d\u7f13\u5b58\u6570\u636e\u5931\u8d25: " + e.getMessage());
            showEmptyState("\u52a0\u8f7d\u5931\u8d25");
        }
    }

    /**
     * 缓存数据到本地
     */
    private void cacheVoiceList(Object data) {
        // Accepts a raw JSON String, stored as is, or a List, serialised with Gson. Anything else
        // is logged and skipped. The JSON and the write time go into one editor and one apply(),
        // so readers see both keys change together. It is called from a worker thread in
        // onSuccess.
        try {
            android.content.SharedPreferences prefs = getContext().getSharedPreferences("voice_list_cache", android.content.Context.MODE_PRIVATE);
            String jsonData;

            if (data instanceof String) {
                jsonData = (String) data;
            } else if (data instanceof List) {
                jsonData = new com.google.gson.Gson().toJson(data);
            } else {
                Log.e("MainFragment", "\u4e0d\u652f\u6301\u7684\u7f13\u5b58\u6570\u636e\u7c7b\u578b");
                return;
            }

            long currentTime = System.currentTimeMillis();

            prefs.edit()
                    .putString("cached_voice_list", jsonData)
                    .putLong("cache_time", currentTime)
                    .apply();

            Log.d("MainFragment", "\u53d8\u58f0\u89d2\u8272\u5217\u8868\u5df2\u7f13\u5b58");

        } catch (Exception e) {
            Log.e("MainFragment", "\u7f13\u5b58\u6570\u636e\u5931\u8d25: " + e.getMessage());
        }
    }

    /**
     * 获取缓存的数据
     */
    private String getCachedVoiceList() {
        // Returns the stored JSON only while it is younger than one hour. An expired entry is left
        // in place and simply not returned. Any failure, such as a null context, yields null.
        try {
            android.content.SharedPreferences prefs = getContext().getSharedPreferences("voice_list_cache", android.content.Context.MODE_PRIVATE);
            String cachedData = prefs.getString("cached_voice_list", null);
            // Example: an entry cached 59 min 59 s ago is 3,599,000 ms old, under 3,600,000, so it
            // is used. At exactly one hour the age equals 3,600,000 and the entry is rejected.
            long cacheTime = prefs.getLong("cache_time", 0);

            // 检查缓存是否在1小时内
            if (cachedData != null && (System.currentTimeMillis() - cacheTime) < 3600000) {
                Log.d("MainFragment", "\u627e\u5230\u6709\u6548\u7f13\u5b58\u6570\u636e");
                return cachedData;
            } else {
                if (cachedData != null) {
                    Log.d("MainFragment", "\u7f13\u5b58\u6570\u636e\u5df2\u8fc7\u671f");
                }
                return null;
            }
        } catch (Exception e) {
            Log.e("MainFragment", "\u83b7\u53d6\u7f13\u5b58\u6570\u636e\u5931\u8d25: " + e.getMessage());
            return null;
        }
    }

    /**
     * 加载变声角色列表
     */
    private void loadVoiceList() {
        Log.d("MainFragment", "\u5f00\u59cb\u52a0\u8f7d\u53d8\u58f0\u89d2\u8272\u5217\u8868");

        // Steps run in order: an attached activity, no request pending, the cache, then the
        // network.
        MainTabActivity activity = (MainTabActivity) getActivity();
        if (activity == null) {
            Log.e("MainFragment", "Activity\u4e3anull\uff0c\u65e0\u6cd5\u52a0\u8f7d\u6570\u636e");
            return;
        }

        // 避免重复加载
        if (isLoadingVoiceList) {
            Log.d("MainFragment", "\u6b63\u5728\u52a0\u8f7d\u4e2d\uff0c\u8df3\u8fc7\u91cd\u590d\u8bf7\u6c42");
            return;
        }

        // 1. 先检查缓存
        String cachedData = getCachedVoiceList();
        // A valid cache fills the grid at once and marks the list loaded, then starts a background
        // request. Because isBackgroundUpdate is true, that request's failures stay silent and the
        // cached list remains. A cache that parses to null or empty, or throws, falls through to a
        // normal foreground load.
        if (cachedData != null && !cachedData.isEmpty()) {
            Log.d("MainFragment", "\u627e\u5230\u7f13\u5b58\u6570\u636e\uff0c\u4f18\u5148\u4f7f\u7528\u7f13\u5b58");
            // 直接使用缓存数据
            try {
                java.lang.reflect.Type listType = new com.google.gson.reflect.TypeToken<List<MainBean>>() {
                }.getType();
                List<MainBean> cachedList = new com.google.gson.Gson().fromJson(cachedData, listType);
                if (cachedList != null && !cachedList.isEmpty()) {
                    // setDefaultSelectedVoice is not called on this path. mSelectBean is set only
                    // later, by a grid click or by the network success that follows.
                    adapter.setNewData(cachedList);
                    isVoiceListLoaded = true; // 标记数据已加载
                    Log.d("MainFragment", "\u7f13\u5b58\u6570\u636e\u52a0\u8f7d\u6210\u529f\uff0c\u6570\u91cf: " + cachedList.size());

                    // 在后台检查更新
                    loadVoiceListFromNetwork(true); // 传入true表示后台更新
                    // Returns before the foreground load, so a cache hit never shows the offline
                    // or error empty state during this call.
                    return;
                }
            } catch (Exception e) {
                Log.e("MainFragment", "\u89e3\u6790\u7f13\u5b58\u6570\u636e\u5931\u8d25: " + e.getMessage());
            }
        }

        // 2. 无缓存或缓存失效，从网络加载
        loadVoiceListFromNetwork(false); // 传入false表示正常加载
    }

    /**
     * 从网络加载变声角色列表
     *
     * @param isBackgroundUpdate 是否为后台更新
     */
    private void loadVoiceListFromNetwork(boolean isBackgroundUpdate) {
        // A second guard for callers that skip loadVoiceList, such as the Retry button.
        if (isLoadingVoiceList) {
            return;
        }

        // 检查网络连接状态
        if (!isNetworkAvailable()) {
            Log.e("MainFragment", "\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u65e0\u6cd5\u52a0\u8f7d\u53d8\u58f0\u89d2\u8272\u5217\u8868");
            // The offline message is shown only for a foreground load with nothing loaded yet. A
            // background check, or a load after the list was already filled, stays silent.
            if (!isBackgroundUpdate && !isVoiceListLoaded) {
                showEmptyState("\u7f51\u7edc\u8fde\u63a5\u4e0d\u53ef\u7528\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e");
            }
            return;
        }

        // Set before execute, so a second call made before any callback arrives returns at the
        // guard above.
        isLoadingVoiceList = true;
        Log.d("MainFragment", "\u5f00\u59cb\u4ece\u7f51\u7edc\u52a0\u8f7d\u53d8\u58f0\u89d2\u8272\u5217\u8868\uff0c\u7f51\u7edc\u72b6\u6001: \u53ef\u7528");

        // Read and write timeouts are 15000 ms each, and the connect timeout is 10000 ms. The body
        // comes back as a raw String and is parsed in onSuccess.
        GetRequest voiceListRequest = EasyHttp.get("/getVoiceList")
                .timeStamp(true)
                .readTimeOut(15000)   // 15秒读取超时
                .writeTimeOut(15000)  // 15秒写入超时
                .connectTimeout(10000); // 10秒连接超时

        // 发起请求
        voiceListRequest.execute(new SimpleCallBack<String>() {
            @Override
            public void onError(ApiException e) {
                // Cleared first so that a Retry from the dialog shown below is not blocked.
                isLoadingVoiceList = false;

                // 详细的错误分析
                String errorMsg = "\u9519\u8bef\u4ee3\u7801: " + e.getCode() + ", \u9519\u8bef\u4fe1\u606f: " + e.getMessage() +
                        ", \u9519\u8bef\u7c7b\u578b: " + e.getClass().getSimpleName();
                Log.e("MainFragment", "\u83b7\u53d6\u53d8\u58f0\u89d2\u8272\u5217\u8868\u5931\u8d25: " + errorMsg);

                // Starts from a generic text and narrows it by substring checks on the exception
                // message: connection failure first, then timeout, then DNS or unknown host. The
                // first match wins, and a null message keeps the generic text.
                String userFriendlyMsg = "\u7f51\u7edc\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";

                // 更具体的错误信息
                if (e.getMessage() != null) {
                    if (e.getMessage().contains("\u8fde\u63a5\u5931\u8d25") || e.getMessage().contains("ConnectException")) {
                        Log.e("MainFragment", "\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25\uff0c\u53ef\u80fd\u7684\u539f\u56e0\uff1a1.\u7f51\u7edc\u4e0d\u7a33\u5b9a 2.\u670d\u52a1\u5668\u65e0\u54cd\u5e94 3.\u9632\u706b\u5899\u963b\u6b62");
                        userFriendlyMsg = "\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5";
                    } else if (e.getMessage().contains("\u8d85\u65f6") || e.getMessage().contains("timeout")) {
                        Log.e("MainFragment", "\u7f51\u7edc\u8bf7\u6c42\u8d85\u65f6\uff0c\u670d\u52a1\u5668\u54cd\u5e94\u7f13\u6162");
                        userFriendlyMsg = "\u7f51\u7edc\u8bf7\u6c42\u8d85\u65f6\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
                    } else if (e.getMessage().contains("DNS") || e.getMessage().contains("UnknownHost")) {
                        Log.e("MainFragment", "DNS\u89e3\u6790\u5931\u8d25\uff0c\u65e0\u6cd5\u627e\u5230\u670d\u52a1\u5668\u5730\u5740");
                        userFriendlyMsg = "\u57df\u540d\u89e3\u6790\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e";
                    }
                }

                // 如果不是后台更新但出错了，显示错误提示
                if (!isBackgroundUpdate && !isVoiceListLoaded) {
                    // A foreground failure with nothing loaded gets both showEmptyState and a
                    // Toast. A foreground failure after the list was loaded shows nothing, and a
                    // background failure is only logged.
                    showEmptyState(userFriendlyMsg);
                    // The screen may have been left while the request was pending.
                    if (getContext() != null) {
                        Toast.makeText(getContext(), userFriendlyMsg, Toast.LENGTH_SHORT).show();
                    }
                } else if (isBackgroundUpdate) {
                    // 后台更新失败，继续使用缓存数据
                    Log.d("MainFragment", "\u540e\u53f0\u66f4\u65b0\u5931\u8d25\uff0c\u7ee7\u7eed\u4f7f\u7528\u7f13\u5b58\u6570\u636e");
                }
            }

            @Override
            public void onSuccess(String response) {
                // Both flags change before parsing, so the list counts as loaded even if parsing
                // fails. After such a failure, onResume reloads only because the adapter is empty.
                isLoadingVoiceList = false;
                isVoiceListLoaded = true; // 标记数据已加载
                Log.d("MainFragment", "\u83b7\u53d6\u53d8\u58f0\u89d2\u8272\u5217\u8868\u6210\u529f\uff0c\u54cd\u5e94\u957f\u5ea6: " + response.length());

                // 异步解析JSON，避免阻塞主线程
                new Thread(() -> {
                    // Parsing runs on a plain new thread. Every adapter change is posted back with
                    // runOnUiThread, and each post is skipped when the fragment is detached.
                    try {
                        java.lang.reflect.Type listType = new com.google.gson.reflect.TypeToken<List<MainBean>>() {}.getType();
                        List<MainBean> result = new com.google.gson.Gson().fromJson(response, listType);

                        if (result != null && !result.isEmpty()) {
                            Log.d("MainFragment", "\u89e3\u6790\u5230\u53d8\u58f0\u89d2\u8272\u6570\u91cf: " + result.size());

                            // 缓存数据
                            cacheVoiceList(result);

                            // The cache was written on this worker thread before the selection
                            // merge below. It therefore holds the freshly parsed beans before any
                            // select flag is copied onto them.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    try {
                                        Log.d("MainFragment", "\u5f00\u59cb\u66f4\u65b0\u9002\u914d\u5668\uff0c\u5f53\u524d\u6570\u636e\u5927\u5c0f: " + result.size());
                                        // 保留用户在当前列表（如缓存列表）上已选的角色
                                        for (MainBean shown : adapter.getData()) {
                                            // Copies the selection of each selected shown card
                                            // onto new beans with the same id, taking n·m
                                            // comparisons for n shown and m new items. Example:
                                            // card id 7 selected in the cached list and present in
                                            // the response stays selected. setDefaultSelectedVoice
                                            // then keeps it as mSelectBean instead of picking a
                                            // default.
                                            for (MainBean bean : result) {
                                                if (shown.isSelect() && bean.getId() == shown.getId()) {
                                                    bean.setSelect(true);
                                                }
                                            }
                                        }
                                        adapter.setNewData(result);

                                        // 设置默认选中的变声角色
                                        setDefaultSelectedVoice(result);

                                        // 刷新RecyclerView
                                        adapter.notifyDataSetChanged();
                                        Log.d("MainFragment", "\u9002\u914d\u5668\u66f4\u65b0\u5b8c\u6210\uff0c\u5f53\u524d\u9002\u914d\u5668\u6570\u636e\u5927\u5c0f: " + adapter.getData().size());

                                        if (rv != null) {
                                            Log.d("MainFragment", "RecyclerView\u72b6\u6001 - \u53ef\u89c1\u6027: " + rv.getVisibility() + ", \u5b50\u9879\u6570\u91cf: " + rv.getChildCount());
                                        }

                                        Log.d("MainFragment", "\u53d8\u58f0\u89d2\u8272\u5217\u8868\u66f4\u65b0\u5b8c\u6210");

                                        // 处理悬浮窗逻辑
                                        handleFloatingWindowLogic((MainTabActivity) getActivity(), result);
                                    } catch (Exception e) {
                                        Log.e("MainFragment", "\u66f4\u65b0\u9002\u914d\u5668\u65f6\u51fa\u9519: " + e.getMessage(), e);
                                    }
                                });
                            }
                        } else {
                            Log.e("MainFragment", "\u89e3\u6790\u5230\u7684\u53d8\u58f0\u89d2\u8272\u5217\u8868\u4e3a\u7a7a");
                            // A null or empty parsed list shows the empty state only for a
                            // foreground load. A background update keeps the cached cards.
                            if (getActivity() != null && !isBackgroundUpdate) {
                                getActivity().runOnUiThread(() -> {
                                    showEmptyState("\u6682\u65e0\u53d8\u58f0\u89d2\u8272\u6570\u636e");
                                });
                            }
                        }
                    } catch (Exception e) {
                        Log.e("MainFragment", "\u89e3\u6790\u53d8\u58f0\u89d2\u8272\u5217\u8868JSON\u5931\u8d25: " + e.getMessage(), e);
                        // The same rule applies to a JSON error: a foreground load clears the grid
                        // and shows a Toast, while a background update only logs.
                        if (getActivity() != null && !isBackgroundUpdate) {
                            getActivity().runOnUiThread(() -> {
                                showEmptyState("\u6570\u636e\u89e3\u6790\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                                Toast.makeText(getContext(), "\u6570\u636e\u89e3\u6790\u5931\u8d25", Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * 判断是否取消录音
     */
    private boolean isCancelled(View view, MotionEvent event) {
        // Cancels when the raw touch point leaves the button horizontally or rises more than 40 px
        // above its top. Moving below the bottom edge never cancels. Example: for a button at
        // x=100, width 200, top y=1500, a finger at (350, 1600) cancels, (200, 1470) does not, and
        // (200, 1455) does.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return event.getRawX() < location[0] || event.getRawX() > location[0] + view.getWidth()
                || event.getRawY() < location[1] - 40;
    }

    /**
     * 取消所有项的选中状态
     */
    private void setAllUnselect() {
        // Clears every bean's flag in place, then hands the same list back to setNewData to
        // refresh the grid. An empty list returns early.
        List<MainBean> data = adapter.getData();
        if(data.isEmpty()) {
            return;
        }
        for (MainBean bean : data) {
            bean.setSelect(false);
        }
        adapter.setNewData(data);
    }


    /***
     * 录音事件，根据类型切换保存按钮状态
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecordEvent(RecordEvent event) {
        // Handled on the main thread, so the button can be changed directly. Type 1 (start) and 4
        // (failure) disable Save, and 3 (success) enables it. Any other type leaves the button as
        // it is. Save is therefore usable only between a success event and the next start, failure
        // or successful save.
        MainTabActivity activity = (MainTabActivity) getActivity();
        if (activity == null) return;

        // 根据事件类型处理按钮状态
        switch (event.getType()) {
            case 1:  // 开始录音
                Log.d("MainFragment", "\u6536\u5230\u5f55\u97f3\u5f00\u59cb\u4e8b\u4ef6\uff0c\u7981\u7528\u4fdd\u5b58\u6309\u94ae");
                if (btnSave != null) {
                    btnSave.setEnabled(false);
                    btnSave.setAlpha(0.5f);
                }
                break;
            case 3:  // 录音成功
                Log.d("MainFragment", "\u6536\u5230\u5f55\u97f3\u6210\u529f\u4e8b\u4ef6\uff0c\u542f\u7528\u4fdd\u5b58\u6309\u94ae");
                if (btnSave != null) {
                    btnSave.setEnabled(true);
                    btnSave.setAlpha(1.0f);
                }
                break;
            case 4:  // 录音失败
                Log.d("MainFragment", "\u6536\u5230\u5f55\u97f3\u5931\u8d25\u4e8b\u4ef6\uff0c\u7981\u7528\u4fdd\u5b58\u6309\u94ae");
                if (btnSave != null) {
                    btnSave.setEnabled(false);
                    btnSave.setAlpha(0.5f);
                }
                break;
        }

        Log.d("MainFragment", "\u6536\u5230RecordEvent: " + event.getType());
    }

    /**
     * 处理悬浮窗权限授权回调
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("FloatingWindow", "\u6536\u5230onActivityResult\u56de\u8c03: requestCode=" + requestCode + ", resultCode=" + resultCode);

        // 666 is the request code used when the floating button opens the overlay settings screen.
        // The result code is ignored: only Settings.canDrawOverlays decides, and below API 23
        // nothing happens.
        if (requestCode == 666) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(getActivity())) {
                    Log.d("FloatingWindow", "\u6743\u9650\u5df2\u6388\u4e88\uff0c\u68c0\u67e5\u767b\u5f55\u72b6\u6001");

                    // 检查用户登录状态
                    if (MyApplication.mUserData == null) {
                        // Login is checked again after returning from settings, so a grant alone
                        // does not show the window.
                        Log.d("FloatingWindow", "\u7528\u6237\u672a\u767b\u5f55\uff0c\u4e0d\u663e\u793a\u60ac\u6d6e\u7a97");
                        Toast.makeText(getContext(), "\u8bf7\u5148\u767b\u5f55\u540e\u518d\u4f7f\u7528\u60ac\u6d6e\u7a97\u529f\u80fd", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    MainTabActivity activity = (MainTabActivity) getActivity();
                    if (activity != null) {
                        // 检查悬浮窗是否已经存在
                        if (activity.isFloatingWindowShowing()) {
                            Log.d("FloatingWindow", "\u60ac\u6d6e\u7a97\u5df2\u5b58\u5728\uff0c\u4e0d\u91cd\u590d\u521b\u5efa");
                            Toast.makeText(getContext(), "\u60ac\u6d6e\u7a97\u5df2\u7ecf\u663e\u793a", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Log.d("FloatingWindow", "\u4ece\u6743\u9650\u56de\u8c03\u4e2d\u8c03\u7528showFloatingWindow()");
                        // This path starts the floating-window service as well as showing the
                        // window. The click path, when permission is already held, calls only
                        // showFloatingWindow.
                        activity.showFloatingWindow();
                        activity.startFloatingWindowService();
                    } else {
                        Log.e("FloatingWindow", "onActivityResult\u4e2dgetActivity()\u8fd4\u56denull");
                    }
                } else {
                    Log.d("FloatingWindow", "\u6743\u9650\u672a\u6388\u4e88");
                    Toast.makeText(getContext(), "\u9700\u8981\u6388\u4e88\u60ac\u6d6e\u7a97\u6743\u9650\u624d\u80fd\u4f7f\u7528\u6d6e\u7a97\u529f\u80fd", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * 初始化浮窗按钮
     */
    private void initFloatingWindowButton(View v) {
        Log.d("FloatingWindow", "\u521d\u59cb\u5316\u6d6e\u7a97\u6309\u94ae");

        // 创建浮窗按钮
        tvFloatingWindow = new TextView(getContext());
        tvFloatingWindow.setText("\u6d6e\u7a97");
        tvFloatingWindow.setTextColor(getResources().getColor(android.R.color.white));
        tvFloatingWindow.setTextSize(14);
        tvFloatingWindow.setGravity(Gravity.CENTER);
        tvFloatingWindow.setPadding(20, 10, 20, 10);

        // 设置背景
        tvFloatingWindow.setBackgroundResource(R.drawable.flow_circle);

        // 设置布局参数：左下角
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.WRAP_CONTENT,
                CoordinatorLayout.LayoutParams.WRAP_CONTENT
        );
        // Sits bottom-left with 50 px margins. Elevation 1000 places it above its siblings in
        // fl_root for drawing and touch, including the grid and the loading panel.
        params.gravity = Gravity.START | Gravity.BOTTOM;
        params.bottomMargin = 50;
        params.leftMargin = 50;

        tvFloatingWindow.setElevation(1000);

        // 添加到根布局
        try {
            // Throws, caught and logged, if fl_root is null. The click listeners below are still
            // set on the unattached view.
            fl_root.addView(tvFloatingWindow, params);
            Log.d("FloatingWindow", "\u6d6e\u7a97\u6309\u94ae\u6dfb\u52a0\u6210\u529f");
        } catch (Exception e) {
            Log.e("FloatingWindow", "\u6dfb\u52a0\u6d6e\u7a97\u6309\u94ae\u5931\u8d25: " + e.getMessage(), e);
        }

        // 设置点击事件
        tvFloatingWindow.setOnClickListener(v1 -> {
            // Checks run in order: login, activity, already showing (which resets instead of
            // showing), then overlay permission on API 23 and up. Below API 23 the window is shown
            // without a permission check.
            Log.d("FloatingWindow", "\u6d6e\u7a97\u6309\u94ae\u88ab\u70b9\u51fb");

            // 检查用户是否已登录
            if (MyApplication.mUserData == null) {
                Log.d("FloatingWindow", "\u7528\u6237\u672a\u767b\u5f55\uff0c\u63d0\u793a\u5148\u767b\u5f55");
                Toast.makeText(getContext(), "\u8bf7\u5148\u767b\u5f55\u540e\u518d\u4f7f\u7528\u60ac\u6d6e\u7a97\u529f\u80fd", Toast.LENGTH_SHORT).show();
                return;
            }

            MainTabActivity activity = (MainTabActivity) getActivity();
            if (activity == null) {
                Log.e("FloatingWindow", "Activity\u4e3anull");
                return;
            }

            // 检查悬浮窗是否已经显示
            if (activity.isFloatingWindowShowing()) {
                Log.d("FloatingWindow", "\u60ac\u6d6e\u7a97\u5df2\u5b58\u5728\uff0c\u5c1d\u8bd5\u91cd\u7f6e");
                Toast.makeText(getContext(), "\u60ac\u6d6e\u7a97\u5df2\u5b58\u5728\uff0c\u6b63\u5728\u91cd\u7f6e...", Toast.LENGTH_SHORT).show();
                activity.resetFloatingWindow();
                return;
            }

            // 检查权限并显示悬浮窗
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.d("FloatingWindow", "\u68c0\u67e5\u60ac\u6d6e\u7a97\u6743\u9650");
                if (!Settings.canDrawOverlays(getActivity())) {
                    Log.d("FloatingWindow", "\u6ca1\u6709\u60ac\u6d6e\u7a97\u6743\u9650\uff0c\u8df3\u8f6c\u5230\u6743\u9650\u6388\u6743\u9875\u9762");
                    try {
                        // Opens the system overlay screen for this package. The result comes back
                        // to onActivityResult with request code 666.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getActivity().getPackageName()));
                        startActivityForResult(intent, 666);
                        Toast.makeText(getContext(), "\u9700\u8981\u6388\u4e88\u60ac\u6d6e\u7a97\u6743\u9650", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Log.e("FloatingWindow", "\u8df3\u8f6c\u5230\u6743\u9650\u9875\u9762\u5931\u8d25", e);
                        Toast.makeText(getContext(), "\u8df3\u8f6c\u5230\u6743\u9650\u9875\u9762\u5931\u8d25: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Log.d("FloatingWindow", "\u5df2\u6709\u60ac\u6d6e\u7a97\u6743\u9650\uff0c\u5c1d\u8bd5\u663e\u793a\u60ac\u6d6e\u7a97");
                    activity.showFloatingWindow();
                }
            } else {
                Log.d("FloatingWindow", "Android\u7248\u672c\u4f4e\u4e8eM\uff0c\u76f4\u63a5\u663e\u793a\u60ac\u6d6e\u7a97");
                activity.showFloatingWindow();
            }
        });

        // 添加长按事件，用于重置悬浮窗
        tvFloatingWindow.setOnLongClickListener(v1 -> {
            // Returning true consumes the long press, so the normal click does not also fire.
            MainTabActivity activity = (MainTabActivity) getActivity();
            if (activity != null) {
                Toast.makeText(getContext(), "\u957f\u6309\u91cd\u7f6e\u60ac\u6d6e\u7a97", Toast.LENGTH_SHORT).show();
                activity.resetFloatingWindow();
            }
            return true;
        });

        Log.d("FloatingWindow", "\u6d6e\u7a97\u6309\u94ae\u521d\u59cb\u5316\u5b8c\u6210");
    }


    /**
     * 保存录音到应用内部目录
     */
    private boolean saveRecordingToAppStorage(MainTabActivity activity) {
        // Copies activity.successFile into filesDir/saved_recordings under a name with second
        // resolution. Two saves within the same second produce the same name, and FileOutputStream
        // truncates and overwrites the earlier copy. The history entry is added only after the
        // copy finishes. Returns whether the copy was saved.
        Log.i("\ud83d\udcbeMainFragment", "\ud83d\udce6\ud83d\udce6\ud83d\udce6 \u5f00\u59cb\u6267\u884c\u4fdd\u5b58\u5f55\u97f3\u6587\u4ef6 \ud83d\udce6\ud83d\udce6\ud83d\udce6");

        try {
            Log.d("\ud83d\udcbeMainFragment", "\ud83d\udcc1 \u83b7\u53d6\u6e90\u5f55\u97f3\u6587\u4ef6");
            File sourceFile = activity.successFile;
            if (sourceFile == null || !sourceFile.exists()) {
                Log.e("\ud83d\udcbeMainFragment", "\u274c \u6e90\u5f55\u97f3\u6587\u4ef6\u4e0d\u5b58\u5728");
                Log.e("\ud83d\udcbeMainFragment", "   sourceFile: " + (sourceFile != null ? sourceFile.getAbsolutePath() : "null"));
                Toast.makeText(getContext(), "\u5f55\u97f3\u6587\u4ef6\u4e0d\u5b58\u5728", Toast.LENGTH_SHORT).show();
                return false;
            }

            // 生成保存文件名
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            String timeStr = sdf.format(new Date());
            String fileName = "\u53d8\u58f0\u5f55\u97f3_" + timeStr + ".aac";

            // 使用应用内部目录下的saved_recordings目录存储
            File appDir = new File(getContext().getFilesDir(), "saved_recordings");
            // If the folder cannot be created, FileOutputStream throws FileNotFoundException,
            // which is an IOException. The catch below then reports failure.
            if (!appDir.exists()) {
                appDir.mkdirs();
            }

            File targetFile = new File(appDir, fileName);

            // 执行文件复制
            // The streams are also closed when a read or write throws.
            try (FileInputStream fis = new FileInputStream(sourceFile);
                 FileOutputStream fos = new FileOutputStream(targetFile)) {

                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of stream, which ends the loop. Data is copied in chunks
                // of up to 1024 bytes as they arrive.
                while ((length = fis.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }

                fis.close();
                fos.close();

                Log.i("\ud83d\udcbeMainFragment", "\u2705 \u6587\u4ef6\u4fdd\u5b58\u6210\u529f\u5230\u5185\u90e8\u5b58\u50a8: " + targetFile.getAbsolutePath());
                Toast.makeText(getContext(), "\u5f55\u97f3\u4fdd\u5b58\u6210\u529f", Toast.LENGTH_SHORT).show();

                // 保存到历史记录
                VoiceHistoryManager historyManager = new VoiceHistoryManager(getContext());
                // The entry gets only the name, path, a fixed type label and the current time. No
                // setFileSize or setRecognizedText call is made on this path, unlike in
                // saveToHistory.
                VoiceHistoryBean historyItem = new VoiceHistoryBean(
                        fileName,
                        targetFile.getAbsolutePath(),
                        "\u53d8\u58f0\u5f55\u97f3",
                        System.currentTimeMillis()
                );
                // addHistory runs after the copy and its success Toast. If it throws, the outer
                // catch handles it and the method returns false, while the copied file stays in
                // saved_recordings.
                historyManager.addHistory(historyItem);
                return true;

            } catch (IOException e) {
                Log.e("\ud83d\udcbeMainFragment", "\u274c \u4fdd\u5b58\u5931\u8d25: " + e.getMessage());
                Toast.makeText(getContext(), "\u4fdd\u5b58\u5931\u8d25: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            Log.e("\ud83d\udcbeMainFragment", "\ud83d\udca5 \u4fdd\u5b58\u8fc7\u7a0b\u5f02\u5e38: " + e.getMessage());
            e.printStackTrace();
            Toast.makeText(getContext(), "\u4fdd\u5b58\u8fc7\u7a0b\u51fa\u73b0\u5f02\u5e38", Toast.LENGTH_SHORT).show();
        }
        // Reached after either catch. The user has already seen a failure Toast.
        return false;
    }


    /**
     * 检查是否需要更新
     */
    private void checkForUpdates() {
        // Refreshes when the cache timestamp is more than 30 minutes (1800000 ms) old. A missing
        // timestamp reads as 0 and always qualifies.
        try {
            android.content.SharedPreferences prefs = getContext().getSharedPreferences("voice_list_cache", android.content.Context.MODE_PRIVATE);
            long cacheTime = prefs.getLong("cache_time", 0);

            // 如果缓存超过30分钟，后台更新
            if ((System.currentTimeMillis() - cacheTime) > 1800000) { // 30分钟
                Log.d("MainFragment", "\u7f13\u5b58\u8f83\u65e7\uff0c\u8fdb\u884c\u540e\u53f0\u66f4\u65b0");

                // Sent without explicit timeouts and without setting isLoadingVoiceList, so it can
                // overlap a load started by loadVoiceList. On success the grid is replaced without
                // the selection merge or setDefaultSelectedVoice.
                EasyHttp.get("/getVoiceList")
                        .timeStamp(true)
                        .execute(new SimpleCallBack<String>() {
                            @Override
                            public void onError(ApiException e) {
                                Log.d("MainFragment", "\u540e\u53f0\u66f4\u65b0\u5931\u8d25: " + e.getMessage());
                            }

                            @Override
                            public void onSuccess(String response) {
                                try {
                                    java.lang.reflect.Type listType = new com.google.gson.reflect.TypeToken<List<MainBean>>() {
                                    }.getType();
                                    List<MainBean> newResult = new com.google.gson.Gson().fromJson(response, listType);

                                    if (newResult != null && !newResult.isEmpty()) {
                                        // The raw response String goes to cacheVoiceList
                                        // unchanged, so the cache keeps the server's JSON text
                                        // rather than a re-serialised list.
                                        cacheVoiceList(response);
                                        adapter.setNewData(newResult);
                                        Log.d("MainFragment", "\u540e\u53f0\u66f4\u65b0\u6210\u529f\uff0c\u6570\u91cf: " + newResult.size());
                                    }
                                } catch (Exception e) {
                                    Log.e("MainFragment", "\u540e\u53f0\u66f4\u65b0\u89e3\u6790\u5931\u8d25: " + e.getMessage());
                                }
                            }
                        });
            }
        } catch (Exception e) {
            Log.e("MainFragment", "\u68c0\u67e5\u66f4\u65b0\u5931\u8d25: " + e.getMessage());
        }
    }


    /**
     * 权限请求结果回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Matches request code 1001 and looks only at the first grant result. A grant runs the
        // copy directly, without the enabled-button and moderation checks in saveCurrentRecording.
        if (requestCode == 1001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限被授予，保存文件
                MainTabActivity activity = (MainTabActivity) getActivity();
                if (activity != null) {
                    saveRecordingToAppStorage(activity);
                }
            } else {
                // 权限被拒绝
                Toast.makeText(getContext(), "\u9700\u8981\u5b58\u50a8\u6743\u9650\u624d\u80fd\u4fdd\u5b58\u5f55\u97f3\u6587\u4ef6", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 设置历史记录按钮点击监听
     */
    private void setupHistoryButtonListener() {
        // Called only from initView after btnHistory was found, so the else branch only logs.
        Log.d("MainFragment", "\u8bbe\u7f6e\u5386\u53f2\u8bb0\u5f55\u6309\u94ae\u70b9\u51fb\u4e8b\u4ef6");
        if (btnHistory != null) {
            Log.d("MainFragment", "\u5386\u53f2\u8bb0\u5f55\u6309\u94ae\u4e0d\u4e3a\u7a7a\uff0c\u8bbe\u7f6e\u70b9\u51fb\u76d1\u542c\u5668");
            btnHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("MainFragment", "\u5386\u53f2\u8bb0\u5f55\u6309\u94ae\u88ab\u70b9\u51fb");
                    showHistoryDialog();
                }
            });
        } else {
            Log.e("MainFragment", "\u5386\u53f2\u8bb0\u5f55\u6309\u94ae\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u8bbe\u7f6e\u70b9\u51fb\u76d1\u542c\u5668");
        }
    }


    /**
     * 设置保存按钮点击监听
     */
    private void setupSaveButtonListener() {
        Log.d("MainFragment", "\u8bbe\u7f6e\u4fdd\u5b58\u6309\u94ae\u70b9\u51fb\u4e8b\u4ef6");
        if (btnSave != null) {
            Log.d("MainFragment", "\u4fdd\u5b58\u6309\u94ae\u4e0d\u4e3a\u7a7a\uff0c\u8bbe\u7f6e\u70b9\u51fb\u76d1\u542c\u5668");
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("MainFragment", "\u4fdd\u5b58\u6309\u94ae\u88ab\u70b9\u51fb");
                    saveCurrentRecording();
                }
            });
        } else {
            Log.e("MainFragment", "\u4fdd\u5b58\u6309\u94ae\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u8bbe\u7f6e\u70b9\u51fb\u76d1\u542c\u5668");
        }
    }


    /**
     * 保存当前录音
     */
    private void saveCurrentRecording() {
        // Checks run in order: an attached activity, Save enabled, successFile present, moderation
        // passed; only then is the file copied. A disabled button receives no clicks, so the
        // enabled check matters only for other callers.
        MainTabActivity activity = (MainTabActivity) getActivity();
        if (activity == null) {
            Log.e("MainFragment", "Activity\u4e3anull\uff0c\u65e0\u6cd5\u4fdd\u5b58\u5f55\u97f3");
            Toast.makeText(getContext(), "\u4fdd\u5b58\u5931\u8d25\uff1aActivity\u4e0d\u53ef\u7528", Toast.LENGTH_SHORT).show();
            return;
        }

        // 检查按钮是否可用
        if (btnSave != null && !btnSave.isEnabled()) {
            Toast.makeText(getContext(), "\u8bf7\u5148\u5f55\u97f3\u540e\u518d\u4fdd\u5b58", Toast.LENGTH_SHORT).show();
            return;
        }

        // 检查是否有有效的录音文件
        if (activity.successFile != null && activity.successFile.exists()) {
            // 验证音频审核状态
            if (!AudioModerationChecker.checkModerationStatus(activity.isAudioModerationPassed, getContext())) {
                // A false result from checkModerationStatus stops the save here, with only a
                // warning logged in this method.
                Log.w("MainFragment", "\u97f3\u9891\u672a\u901a\u8fc7\u5ba1\u6838\uff0c\u65e0\u6cd5\u4fdd\u5b58");
                return;
            }

            Log.d("MainFragment", "\u5f00\u59cb\u4fdd\u5b58\u5f55\u97f3\u6587\u4ef6: " + activity.successFile.getAbsolutePath());
            // 使用已有的保存方法
            boolean saved = saveRecordingToAppStorage(activity);
            // 保存成功后禁用按钮，保存失败时保持可用以便重试
            if (saved && btnSave != null) {
                btnSave.setEnabled(false);
                btnSave.setAlpha(0.5f);
            }
            Log.d("MainFragment", "\u4fdd\u5b58\u64cd\u4f5c\u5b8c\u6210");
        } else {
            Log.w("MainFragment", "\u6ca1\u6709\u53ef\u4fdd\u5b58\u7684\u5f55\u97f3\u6587\u4ef6");
            Toast.makeText(getContext(), "\u8bf7\u5148\u5f55\u97f3\u540e\u518d\u4fdd\u5b58", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * 显示历史记录弹窗
     */
    private void showHistoryDialog() {
        Log.d("MainFragment", "\u663e\u793a\u5386\u53f2\u8bb0\u5f55\u5f39\u7a97");
        try {
            // Each opening builds a new Dialog, VoiceHistoryManager and VoiceHistoryAdapter.
            // Nothing is kept in fields, so dialog state lives only in these locals and the
            // listeners that capture them.
            Dialog dialog = new Dialog(getContext(), R.style.CustomDialogStyle);
            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_voice_history, null);
            dialog.setContentView(dialogView);

            // 设置弹窗尺寸
            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                dialog.getWindow().setGravity(Gravity.CENTER);
            }

            // 初始化视图
            RecyclerView rvHistory = dialogView.findViewById(R.id.rv_history);
            LinearLayout llEmpty = dialogView.findViewById(R.id.ll_empty);
            LinearLayout llLoading = dialogView.findViewById(R.id.ll_loading);  // 加载状态
            TextView tvHistoryCount = dialogView.findViewById(R.id.tv_history_count);
            TextView tvClearAll = dialogView.findViewById(R.id.tv_clear_all);
            ImageView ivClose = dialogView.findViewById(R.id.iv_close);

            // 初始化历史记录管理器
            VoiceHistoryManager historyManager = new VoiceHistoryManager(getContext());

            // 设置RecyclerView
            rvHistory.setLayoutManager(new LinearLayoutManager(getContext()));
            // The list is read once when the dialog opens. Deletes and clears then re-read it or
            // replace it explicitly.
            List<VoiceHistoryBean> historyList = historyManager.getHistoryList();
            // This local shadows the grid adapter field. Inside this method and its listeners,
            // adapter means the history list.
            VoiceHistoryAdapter adapter = new VoiceHistoryAdapter(getContext(), historyList);
            rvHistory.setAdapter(adapter);

            // 设置条目操作监听
            adapter.setOnItemActionListener(new VoiceHistoryAdapter.OnItemActionListener() {
                @Override
                public void onPlayClick(VoiceHistoryBean voiceHistoryBean, int position) {
                    Log.d("MainFragment", "\u64ad\u653e\u5386\u53f2\u8bb0\u5f55: " + voiceHistoryBean.getDisplayName());
                }

                @Override
                public void onDeleteClick(VoiceHistoryBean voiceHistoryBean, int position) {
                    Log.d("MainFragment", "\u5220\u9664\u5386\u53f2\u8bb0\u5f55: " + voiceHistoryBean.getDisplayName());
                    showDeleteConfirmDialog(voiceHistoryBean, position, adapter, historyManager, tvHistoryCount, llEmpty);
                }

                @Override
                public void onItemClick(VoiceHistoryBean voiceHistoryBean, int position) {
                    Log.d("MainFragment", "\u70b9\u51fb\u5386\u53f2\u8bb0\u5f55: " + voiceHistoryBean.getDisplayName());
                }

                @Override
                public void onRecognizeTextClick(VoiceHistoryBean voiceHistoryBean, int position) {
                    Log.d("MainFragment", "\u8bed\u97f3\u8bc6\u522b\u5b8c\u6210: " + voiceHistoryBean.getDisplayName() +
                            ", \u8bc6\u522b\u6587\u5b57: " + voiceHistoryBean.getRecognizedText());

                    // 保存识别结果
                    try {
                        // Persists the bean carrying the recognised text. A false result means the
                        // manager found no matching entry, and is only logged.
                        boolean updated = historyManager.updateHistory(voiceHistoryBean);
                        if (updated) {
                            Log.d("MainFragment", "\u8bed\u97f3\u8bc6\u522b\u7ed3\u679c\u5df2\u4fdd\u5b58");
                        } else {
                            Log.w("MainFragment", "\u672a\u627e\u5230\u8981\u66f4\u65b0\u7684\u5386\u53f2\u8bb0\u5f55");
                        }
                    } catch (Exception e) {
                        Log.e("MainFragment", "\u4fdd\u5b58\u8bed\u97f3\u8bc6\u522b\u7ed3\u679c\u5931\u8d25", e);
                    }
                }

                @Override
                public void onSendToWechatClick(VoiceHistoryBean voiceHistoryBean, int position) {
                    Log.d("MainFragment", "\u53d1\u9001\u5230\u5fae\u4fe1: " + voiceHistoryBean.getDisplayName());
                    sendToWechat(voiceHistoryBean);
                }

                @Override
                public void onSendToQQClick(VoiceHistoryBean voiceHistoryBean, int position) {
                    Log.d("MainFragment", "\u53d1\u9001\u5230QQ: " + voiceHistoryBean.getDisplayName());
                    sendToQQ(voiceHistoryBean);
                }
            });

            // 更新UI状态
            updateHistoryUI(historyList, llEmpty, tvHistoryCount);

            // 设置点击事件
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 停止播放
                    adapter.stopPlaying();
                    // stopPlaying runs before dismiss. Dismissing then triggers the listener
                    // below, which calls release, so closing by this button or by the back key
                    // both release the adapter.
                    dialog.dismiss();
                }
            });

            tvClearAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showClearAllConfirmDialog(historyManager, adapter, tvHistoryCount, llEmpty);
                }
            });

            // 设置对话框关闭监听器，确保释放资源
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    adapter.release();
                }
            });

            // show is the last step. A failure in any setup step above lands in the catch, and no
            // dialog appears.
            dialog.show();

        } catch (Exception e) {
            Log.e("MainFragment", "\u663e\u793a\u5386\u53f2\u8bb0\u5f55\u5f39\u7a97\u5931\u8d25", e);
            Toast.makeText(getContext(), "\u663e\u793a\u5386\u53f2\u8bb0\u5f55\u5931\u8d25", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * 更新历史记录UI状态
     */
    private void updateHistoryUI(List<VoiceHistoryBean> historyList, LinearLayout llEmpty, TextView tvHistoryCount) {
        // The empty panel is shown only for zero items. The label is built from the fixed prefix,
        // the count and the fixed suffix, and zero uses a constant string.
        int count = historyList.size();

        if (count == 0) {
            // 显示空状态
            llEmpty.setVisibility(View.VISIBLE);
            tvHistoryCount.setText("\u51710\u6761\u8bb0\u5f55");
        } else {
            // 隐藏空状态
            llEmpty.setVisibility(View.GONE);
            tvHistoryCount.setText("\u5171" + count + "\u6761\u8bb0\u5f55");
        }
    }


    /**
     * 显示删除确认对话框
     */
    private void showDeleteConfirmDialog(VoiceHistoryBean bean, int position, VoiceHistoryAdapter adapter,
                                         VoiceHistoryManager historyManager, TextView tvHistoryCount,
                                         LinearLayout llEmpty) {
        // Deletes by the bean's id, then reloads the whole list from the manager instead of
        // removing the row at position. The shown list therefore matches storage after each
        // delete, and position is only logged.
        new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setTitle("\u786e\u8ba4\u5220\u9664")
                .setMessage("\u662f\u5426\u5220\u9664\u5f55\u97f3\uff1a" + bean.getDisplayName() + "\uff1f")
                .setPositiveButton("\u5220\u9664", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Log.d("MainFragment", "\u5f00\u59cb\u5220\u9664\u5386\u53f2\u8bb0\u5f55: " + bean.getDisplayName() + ", position: " + position);

                            // 删除记录
                            boolean success = historyManager.deleteHistory(bean.getId());
                            if (success) {
                                Log.d("MainFragment", "\u6570\u636e\u5220\u9664\u6210\u529f");

                                // 刷新整个列表数据
                                List<VoiceHistoryBean> newHistoryList = historyManager.getHistoryList();
                                adapter.updateData(newHistoryList);

                                // 更新UI状态
                                updateHistoryUI(newHistoryList, llEmpty, tvHistoryCount);

                                Toast.makeText(getContext(), "\u5220\u9664\u6210\u529f", Toast.LENGTH_SHORT).show();
                                Log.d("MainFragment", "\u5386\u53f2\u8bb0\u5f55\u5220\u9664\u5b8c\u6210\uff0c\u5269\u4f59: " + newHistoryList.size() + " \u6761");
                            } else {
                                Log.e("MainFragment", "\u6570\u636e\u5220\u9664\u5931\u8d25");
                                Toast.makeText(getContext(), "\u5220\u9664\u5931\u8d25", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Log.e("MainFragment", "\u5220\u9664\u5386\u53f2\u8bb0\u5f55\u65f6\u53d1\u751f\u5f02\u5e38: " + e.getMessage(), e);
                            Toast.makeText(getContext(), "\u5220\u9664\u5931\u8d25: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("\u53d6\u6d88", null)
                .show();
    }


    /**
     * 显示全部清空确认对话框
     */
    private void showClearAllConfirmDialog(VoiceHistoryManager historyManager, VoiceHistoryAdapter adapter,
                                           TextView tvHistoryCount, LinearLayout llEmpty) {
        new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setTitle("\u786e\u8ba4\u6e05\u7a7a")
                .setMessage("\u662f\u5426\u6e05\u7a7a\u6240\u6709\u5386\u53f2\u8bb0\u5f55\uff1f\u6b64\u64cd\u4f5c\u4e0d\u53ef\u6062\u590d\u3002")
                .setPositiveButton("\u6e05\u7a7a", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Storage is cleared first. The adapter and the labels then get fresh
                        // empty lists instead of re-reading storage.
                        historyManager.clearAllHistory();
                        adapter.updateData(new ArrayList<>());
                        updateHistoryUI(new ArrayList<>(), llEmpty, tvHistoryCount);
                        Toast.makeText(getContext(), "\u5df2\u6e05\u7a7a\u6240\u6709\u8bb0\u5f55", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("\u53d6\u6d88", null)
                .show();
    }

    /**
     * 保存录音到历史记录
     */
    private void saveToHistory(String filePath, String fileName, MainTabActivity activity) {
        // Builds a fuller history entry than saveRecordingToAppStorage, with file size, voice type
        // and any recognised text. It returns quietly if the file is missing, and every failure is
        // only logged.
        try {
            Log.i("\ud83d\udcbeMainFragment", "\ud83d\udcc1 \u5f00\u59cb\u4fdd\u5b58\u5386\u53f2\u8bb0\u5f55");
            Log.i("\ud83d\udcbeMainFragment", "\ud83d\udcc4 \u6587\u4ef6\u540d: " + fileName);
            Log.i("\ud83d\udcbeMainFragment", "\ud83d\udccd \u6587\u4ef6\u8def\u5f84: " + filePath);

            // 验证文件是否存在
            File file = new File(filePath);
            // new File succeeds for any path, so the file's existence has to be checked
            // explicitly.
            if (!file.exists()) {
                Log.e("\ud83d\udcbeMainFragment", "\u274c \u6587\u4ef6\u4e0d\u5b58\u5728: " + filePath);
                return;
            }

            Log.d("\ud83d\udcbeMainFragment", "\ud83d\udccf \u6587\u4ef6\u5927\u5c0f: " + file.length() + " bytes");

            // 获取缓存实例
            VoiceRecognitionCache cache = VoiceRecognitionCache.getInstance(getContext());

            // 尝试获取已有的识别文字（优先使用缓存中的结果）
            String recognizedText = null;
            // Lookup order: the exact cache entry for successFile's absolute path, then
            // findRecognitionResultByPattern on its file name, then getLatestRecognitionResult.
            // The first non-null result wins.
            if (activity != null && activity.successFile != null) {
                // 使用完整的原始文件路径查找
                String originalPath = activity.successFile.getAbsolutePath();
                Log.i("\ud83d\udcbeMainFragment", "\ud83d\udd0d \u4ece\u7f13\u5b58\u67e5\u627e\u8bc6\u522b\u7ed3\u679c");
                Log.i("\ud83d\udcbeMainFragment", "\ufffd \u539f\u59cb\u6587\u4ef6\u8def\u5f84: " + originalPath);
                Log.i("\ud83d\udcbeMainFragment", "\ud83d\udcc1 \u539f\u59cb\u6587\u4ef6\u540d: " + activity.successFile.getName());

                // 调试：显示缓存中的所有项目
                cache.printAllCacheItems();

                // 从缓存中查找识别结果
                recognizedText = cache.getRecognitionResult(originalPath);
                if (recognizedText != null) {
                    Log.i("\ud83d\udcbeMainFragment", "\u2705 \u627e\u5230\u8bc6\u522b\u6587\u5b57: [" + recognizedText + "]");
                } else {
                    Log.w("\ud83d\udcbeMainFragment", "\u274c \u672a\u627e\u5230\u8bc6\u522b\u6587\u5b57");

                    // 尝试查找其他可能的文件路径
                    Log.d("\ud83d\udcbeMainFragment", "\ud83d\udd0d \u5c1d\u8bd5\u67e5\u627e\u5176\u4ed6\u53ef\u80fd\u7684\u6587\u4ef6\u8def\u5f84...");

                    // 1. 尝试通过文件名模式查找
                    String successFileName = activity.successFile.getName();
                    Log.d("\ud83d\udcbeMainFragment", "\ud83d\udd0d \u5c1d\u8bd5\u5339\u914d\u6587\u4ef6\u540d: " + successFileName);
                    recognizedText = cache.findRecognitionResultByPattern(successFileName);
                    if (recognizedText != null) {
                        Log.i("\ud83d\udcbeMainFragment", "\u2705 \u901a\u8fc7\u6587\u4ef6\u540d\u5339\u914d\u627e\u5230\u8bc6\u522b\u6587\u5b57: [" + recognizedText + "]");
                    } else {
                        // 2. 尝试获取最近的识别结果
                        recognizedText = cache.getLatestRecognitionResult();
                        if (recognizedText != null) {
                            Log.i("\ud83d\udcbeMainFragment", "\u2705 \u4f7f\u7528\u6700\u65b0\u8bc6\u522b\u7ed3\u679c: [" + recognizedText + "]");
                        } else {
                            Log.w("\ud83d\udcbeMainFragment", "\u274c \u6240\u6709\u65b9\u6cd5\u90fd\u672a\u627e\u5230\u8bc6\u522b\u7ed3\u679c");
                        }
                    }
                }
            } else {
                Log.w("\ud83d\udcbeMainFragment", "\u26a0\ufe0f  \u65e0\u6cd5\u83b7\u53d6\u539f\u59cb\u6587\u4ef6\u8def\u5f84");
                Log.d("\ud83d\udcbeMainFragment", "   activity: " + (activity != null ? "\u5b58\u5728" : "null"));
                Log.d("\ud83d\udcbeMainFragment", "   successFile: " + (activity != null && activity.successFile != null ? "\u5b58\u5728" : "null"));
            }

            // 获取当前选择的变声类型
            String voiceTypeName = "\u539f\u97f3"; // 默认值

            // 尝试从activity获取变声类型
            try {
                // The name of the activity's mSelectBean wins. Otherwise the current_voice_type
                // key in the voice_settings preferences is read. An exception keeps the default
                // string.
                if (activity != null && activity.mSelectBean != null) {
                    voiceTypeName = activity.mSelectBean.getName();
                } else if (getContext() != null) {
                    // 尝试从SharedPreferences获取
                    voiceTypeName = getContext()
                            .getSharedPreferences("voice_settings", Context.MODE_PRIVATE)
                            .getString("current_voice_type", "\u539f\u97f3");
                }
                Log.d("\ud83d\udcbeMainFragment", "\ud83c\udfad \u53d8\u58f0\u7c7b\u578b: " + voiceTypeName);
            } catch (Exception e) {
                Log.e("\ud83d\udcbeMainFragment", "\u274c \u83b7\u53d6\u53d8\u58f0\u7c7b\u578b\u5931\u8d25: " + e.getMessage());
            }

            // 创建历史记录条目
            VoiceHistoryBean bean = new VoiceHistoryBean(
                    fileName,
                    filePath,
                    voiceTypeName,
                    System.currentTimeMillis()
            );

            // 设置文件大小
            bean.setFileSize(file.length());

            // 时长暂设为0
            bean.setDuration(0);

            // 设置识别文字（如果有的话）
            if (recognizedText != null && !recognizedText.trim().isEmpty()) {
                // Text that is blank after trimming counts as none, so hasRecognizedText is true
                // only when visible text exists.
                bean.setRecognizedText(recognizedText);
                bean.setHasRecognizedText(true);
                Log.i("\ud83d\udcbeMainFragment", "\u2705 \u4fdd\u5b58\u65f6\u5305\u542b\u8bc6\u522b\u6587\u5b57: [" + recognizedText + "]");
            } else {
                bean.setHasRecognizedText(false);
                Log.d("\ud83d\udcbeMainFragment", "\ud83d\udcdd \u4fdd\u5b58\u65f6\u6ca1\u6709\u8bc6\u522b\u6587\u5b57");
            }

            // 保存到历史记录
            VoiceHistoryManager historyManager = new VoiceHistoryManager(getContext());
            historyManager.addHistory(bean);

            // 详细的成功保存日志
            Log.i("\ud83d\udcbeMainFragment", "\u2705 \u5386\u53f2\u8bb0\u5f55\u4fdd\u5b58\u6210\u529f");
            Log.i("\ud83d\udcbeMainFragment", "\ud83d\udcca \u4fdd\u5b58\u4fe1\u606f\u6c47\u603b:");
            Log.i("\ud83d\udcbeMainFragment", "   \ud83d\udcc4 \u6587\u4ef6: " + fileName);
            Log.i("\ud83d\udcbeMainFragment", "   \ud83c\udfad \u7c7b\u578b: " + voiceTypeName);
            Log.i("\ud83d\udcbeMainFragment", "   \ud83d\udcdd \u8bc6\u522b\u6587\u5b57: " + (recognizedText != null ? "[" + recognizedText + "]" : "\u65e0"));
            Log.i("\ud83d\udcbeMainFragment", "   \ud83d\udccf \u5927\u5c0f: " + bean.getFormattedFileSize());

        } catch (Exception e) {
            Log.e("\ud83d\udcbeMainFragment", "\u274c \u4fdd\u5b58\u5386\u53f2\u8bb0\u5f55\u5931\u8d25: " + e.getMessage(), e);
        }
    }


    /**
     * 记录语音识别缓存统计信息
     */
    private void logRecognitionCacheStats() {
        // Diagnostic only: logs the stats and every cached item each time the view is created.
        // Failures are logged and never reach the UI.
        try {
            VoiceRecognitionCache cache = VoiceRecognitionCache.getInstance(getContext());
            Log.i("\ud83d\udccaMainFragment", "\u8bed\u97f3\u8bc6\u522b\u7f13\u5b58\u7edf\u8ba1: " + cache.getCacheStats());

            // 同时显示缓存内容
            cache.printAllCacheItems();
        } catch (Exception e) {
            Log.e("\ud83d\udccaMainFragment", "\u83b7\u53d6\u7f13\u5b58\u7edf\u8ba1\u5931\u8d25", e);
        }
    }

    /**
     * 设置默认选中的变声角色
     *
     * @param result 获取到的角色列表
     */
    private void setDefaultSelectedVoice(List<MainBean> result) {
        // Picks mSelectBean from the new list. It takes the first bean already flagged as
        // selected, as carried over by onSuccess. Otherwise it takes the bean whose nick is adxj
        // with the fixed name, or else the first bean. Only the fallback choices get
        // setSelect(true). Example: with no flags and no adxj match in [A, B, C], A is selected.
        if (result == null || result.isEmpty()) {
            return;
        }

        MainTabActivity activity = (MainTabActivity) getActivity();
        if (activity == null) {
            return;
        }

        // 首先检查是否有已选中的角色
        MainBean previouslySelected = null;
        for (MainBean bean : result) {
            if (bean.isSelect()) {
                previouslySelected = bean;
                break;
            }
        }

        MainBean defaultVoice = previouslySelected;

        // 如果没有之前选中的角色，则选择默认角色
        if (defaultVoice == null) {
            // 在结果列表中查找指定的默认角色
            for (MainBean bean : result) {
                if ("adxj".equals(bean.getNick()) && "\u97f5\u513f".equals(bean.getName())) {
                    defaultVoice = bean;
                    break;
                }
            }

            // 如果找不到指定角色，则以第一个为默认值
            if (defaultVoice == null) {
                defaultVoice = result.get(0);
            }

            // 设置选中状态
            defaultVoice.setSelect(true);
            Log.d("MainFragment", "\u8bbe\u7f6e\u9ed8\u8ba4\u9009\u4e2d\u89d2\u8272: " + defaultVoice.getName() + " (nick: " + defaultVoice.getNick() + ")");
        }

        // 记录选中的变声类型
        activity.mSelectBean = defaultVoice;
    }

    /**
     * 发送到微信
     */
    private void sendToWechat(VoiceHistoryBean bean) {
        // A missing file stops with a Toast. Before the app opens, the file is handed to the
        // activity's audioFocusHandler in one-time mode. When the handler is null, that step is
        // skipped but the app is still opened.
        try {
            Log.d("MainFragment", "\u5f00\u59cb\u53d1\u9001\u5386\u53f2\u8bb0\u5f55\u5230\u5fae\u4fe1: " + bean.getDisplayName());

            String audioFilePath = bean.getFilePath();
            File audioFile = new File(audioFilePath);

            if (!audioFile.exists()) {
                Toast.makeText(getContext(), "\u97f3\u9891\u6587\u4ef6\u4e0d\u5b58\u5728\uff0c\u65e0\u6cd5\u53d1\u9001", Toast.LENGTH_SHORT).show();
                return;
            }

            // 获取MainTabActivity实例并设置参数
            MainTabActivity activity = (MainTabActivity) getActivity();
            // When getActivity() is null, nothing further happens and no Toast is shown.
            if (activity != null) {
                // 设置音频焦点相关参数
                if (activity.audioFocusHandler != null) {
                    // 设置为一次性播放模式
                    activity.audioFocusHandler.setRecordFileOneTime(audioFilePath);
                    activity.audioFocusHandler.setNotMe(false);

                    Log.d("MainFragment", "\u5df2\u5c06\u5386\u53f2\u8bb0\u5f55\u6587\u4ef6\u8bbe\u7f6e\u5230AudioFocusHandler\uff08\u4e00\u6b21\u6027\u6a21\u5f0f\uff09: " + audioFilePath);
                }

                // 打开微信
                String wechatPackage = "com.tencent.mm";
                // The boolean from tryOpenApp picks the Toast, and false is treated as not
                // installed.
                if (activity.tryOpenApp(wechatPackage, "\u5fae\u4fe1")) {
                    Toast.makeText(getContext(), "\u8bf7\u5728\u5fae\u4fe1\u4e2d\u6309\u4f4f\u8bf4\u8bdd\u53d1\u9001\u8bed\u97f3", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), "\u672a\u5b89\u88c5\u5fae\u4fe1\uff0c\u8bf7\u5148\u5b89\u88c5\u5fae\u4fe1\u5e94\u7528", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            Log.e("MainFragment", "\u53d1\u9001\u5230\u5fae\u4fe1\u5931\u8d25", e);
            Toast.makeText(getContext(), "\u53d1\u9001\u5931\u8d25: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 发送到QQ
     */
    private void sendToQQ(VoiceHistoryBean bean) {
        // Uses the same file check and handler handoff as sendToWechat.
        try {
            Log.d("MainFragment", "\u5f00\u59cb\u53d1\u9001\u5386\u53f2\u8bb0\u5f55\u5230QQ: " + bean.getDisplayName());

            String audioFilePath = bean.getFilePath();
            File audioFile = new File(audioFilePath);

            if (!audioFile.exists()) {
                Toast.makeText(getContext(), "\u97f3\u9891\u6587\u4ef6\u4e0d\u5b58\u5728\uff0c\u65e0\u6cd5\u53d1\u9001", Toast.LENGTH_SHORT).show();
                return;
            }

            // 获取MainTabActivity实例并设置参数
            MainTabActivity activity = (MainTabActivity) getActivity();
            if (activity != null) {
                // 设置音频焦点相关参数
                if (activity.audioFocusHandler != null) {
                    // 设置为一次性播放模式
                    activity.audioFocusHandler.setRecordFileOneTime(audioFilePath);
                    activity.audioFocusHandler.setNotMe(false);

                    Log.d("MainFragment", "\u5df2\u5c06\u5386\u53f2\u8bb0\u5f55\u6587\u4ef6\u8bbe\u7f6e\u5230AudioFocusHandler\uff08\u4e00\u6b21\u6027\u6a21\u5f0f\uff09: " + audioFilePath);
                }

                // 依次尝试多个QQ包名
                String[] qqPackages = {
                        "com.tencent.mobileqq",
                        "com.tencent.qqlite",
                        "com.tencent.tim",
                        "com.tencent.qq",
                        "com.tencent.qqmusic",
                        "com.tencent.mobileqqi"
                };

                boolean qqOpened = false;
                // Tries the package names in array order and stops at the first one tryOpenApp
                // opens. The not-installed Toast appears only when none opens.
                for (String packageName : qqPackages) {
                    if (activity.tryOpenApp(packageName, "QQ")) {
                        qqOpened = true;
                        break;
                    }
                }

                if (qqOpened) {
                    Toast.makeText(getContext(), "\u8bf7\u5728QQ\u4e2d\u6309\u4f4f\u8bf4\u8bdd\u53d1\u9001\u8bed\u97f3", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), "\u672a\u5b89\u88c5QQ\uff0c\u8bf7\u5148\u5b89\u88c5QQ\u5e94\u7528", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Log.e("MainFragment", "\u53d1\u9001\u5230QQ\u5931\u8d25", e);
            Toast.makeText(getContext(), "\u53d1\u9001\u5931\u8d25: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

}
