package com.example.zuizhongban;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.example.zuizhongban.activity.BecomeMemberActivity;
import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.activity.SmsLoginActivity;
import com.example.zuizhongban.bean.MainBean;
import com.example.zuizhongban.flow.RecordEvent;
import com.example.zuizhongban.util.SharePreferenceUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/**
 * Hold-to-record voice-changer tab. It relies on the hosting MainTabActivity for recording,
 * conversion and playback, and on the "sy" preference for the number of free trials used.
 */
public class CeFragment extends Fragment  {
    private CardView cardMaleToFemale, cardYuner;
    private Button fl_voice;
    private MainBean selectedVoiceType;

    private TextView tvTrialCount;
    //已用试用次数
    private int trialUsed;
    //是否正在录音
    private boolean isRecording = false;
    //处理状态
    private boolean isProcessing = false;
    private TextView tvStatus;
    private ImageButton btnHistory;
    private LinearLayout layoutStatus;
    private View indicatorRecording;
    //用于UI更新
    private Handler uiHandler = new Handler();

    public CeFragment() {
        // Required empty public constructor
    }

    /**
     * The view is inflated without attaching, because the fragment manager adds it to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_ce,container,false);

        initView(view);

        // 避免重复注册EventBus
        if (!EventBus.getDefault().isRegistered(this)) {
            // Registration is undone only in onDestroy, but onCreateView can run again on the same
            // instance while it is still registered. Registering twice would make EventBus throw.
            EventBus.getDefault().register(this);
        }

        return view;
    }
    /**
     * Assumes the host is a MainTabActivity; the cast and the use of activity further down fail
     * otherwise. The default voice (id 2) is also pushed to the activity, so a recording made
     * before any card is tapped still has a voice type.
     */
    private void initView(View view) {
        Log.d("CeFragment", "开始初始化视图");

        // 初始化录音按钮和历史记录按钮
        fl_voice = view.findViewById(R.id.fl_voice);
        btnHistory = view.findViewById(R.id.btn_history);

        // 检查按钮是否成功初始化
        Log.d("CeFragment", "fl_voice: " + (fl_voice != null ? "找到" : "未找到"));
        Log.d("CeFragment", "btnHistory: " + (btnHistory != null ? "找到" : "未找到"));

        // 强制确保历史记录按钮可见
        if (btnHistory != null) {
            Log.d("CeFragment", "历史记录按钮初始化成功");
            btnHistory.setVisibility(View.VISIBLE); // 确保按钮可见
        } else {
            Log.e("CeFragment", "历史记录按钮初始化失败 - findViewById返回null");
        }

        // 初始化变声选择卡片
        cardMaleToFemale = view.findViewById(R.id.card_male_to_female);
        cardYuner = view.findViewById(R.id.card_yuner);

        // 初始化试用次数显示
        tvTrialCount = view.findViewById(R.id.tv_trial_count);

        // 初始化状态显示
        layoutStatus = view.findViewById(R.id.layout_status);
        tvStatus = view.findViewById(R.id.tv_status);
        indicatorRecording = view.findViewById(R.id.indicator_recording);

        // 获取MainTabActivity引用
        MainTabActivity activity = (MainTabActivity) getActivity();

        // 设置默认变声为御姐
        selectedVoiceType = new MainBean(2, "御姐", String.valueOf(R.mipmap.ic_h_one), "adxj", true);
        // 同时也设置到activity中
        activity.mSelectBean = selectedVoiceType;

        // 更新选中状态（确保选中状态与selectedVoiceType一致）
        updateCardSelection();

        // 从SharedPreferences获取已用试用次数
        trialUsed = (int) SharePreferenceUtils.get(getContext(), "sy", 0);
        // Called after trialUsed is read, so the label reflects the stored count rather than 0.
        updateTrialCount();


        // 设置变声卡片选择监听
        setupVoiceCardListeners(activity, view);

        // 设置录音按钮触摸监听
        setupRecordButtonListener(activity);

        // 设置我的记录按钮点击监听
        setupHistoryButtonListener();
    }
    /**
     * 更新剩余试用次数显示
     */
    private void updateTrialCount() {
        // This can run before initView has found the view, or if the layout has no such id.
        if (tvTrialCount == null) return;

        // 直接检查mUserData
        if (MyApplication.mUserData != null && (MyApplication.mUserData.vip == 1 || MyApplication.mUserData.isAdmin)) {
            // 情况1：用户已登录且是VIP/管理员 -> 无限使用
            tvTrialCount.setText("✨ 会员专享：无限制使用");
            if (getContext() != null) {
                tvTrialCount.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            }
        } else {
            // 情况2：用户未登录 或 是普通用户 -> 显示试用次数
            int remainingTrials = Math.max(0, 3 - trialUsed);
            // Clamped at zero. For example, trialUsed 5 gives max(0, 3 - 5) = 0, never a negative
            // count.
            tvTrialCount.setText("剩余试用次数：" + remainingTrials + "次");

            // 如果试用次数用完，修改文字样式
            if (remainingTrials == 0) {
                // Replaces the count text just set, so an exhausted user sees only this message.
                tvTrialCount.setText("试用次数已用完");
                if (getContext() != null) {
                    tvTrialCount.setTextColor(ContextCompat.getColor(getContext(), R.color.text_error));
                }
            }
        }
    }

    /**
     * 设置变声卡片选择监听（只检查登录）
     */
    private void setupVoiceCardListeners(MainTabActivity activity, View view) {
        // 御姐卡片点击监听
        cardMaleToFemale.setOnClickListener(v -> {
            // 不检测VIP权限，登录用户都可以选择
            if (checkUserPermissions()) {
                // 使用类型名称 "adxj"
                selectedVoiceType = new MainBean(2, "御姐", String.valueOf(R.mipmap.ic_h_one), "adxj", true);
                // 同时也设置到activity中
                activity.mSelectBean = selectedVoiceType;
                // updateCardSelection highlights by id, so the ids 2 and 3 here must match its
                // switch cases.
                updateCardSelection();
                Toast.makeText(getContext(), "已选择：御姐(成熟魅力的御姐声)", Toast.LENGTH_SHORT).show();
            }
        });

        // 韵儿卡片点击监听
        cardYuner.setOnClickListener(v -> {
            // 不检测VIP权限，登录用户都可以选择
            if (checkUserPermissions()) {
                // 使用类型名称 "ye"
                selectedVoiceType = new MainBean(3, "韵儿", String.valueOf(R.mipmap.ic_h_two), "ye", true);
                // 同时也设置到activity中
                activity.mSelectBean = selectedVoiceType;
                updateCardSelection();
                Toast.makeText(getContext(), "已选择：韵儿(清甜悦耳)", Toast.LENGTH_SHORT).show();
            }
        });

        // 播放按钮点击事件 - 显示提示
        View playIconMaleToFemale = view.findViewById(R.id.play_icon_male_to_female);
        View playIconYuner = view.findViewById(R.id.play_icon_yuner);

        if (playIconMaleToFemale != null) {
            playIconMaleToFemale.setOnClickListener(v -> {
                Toast.makeText(getContext(), "🎵 长按录音按钮试听男变女声效果", Toast.LENGTH_SHORT).show();
            });
        }

        if (playIconYuner != null) {
            playIconYuner.setOnClickListener(v -> {
                Toast.makeText(getContext(), "🎵 长按录音按钮试听韵儿音效", Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * 检查用户权限（只检查登录）
     */
    private boolean checkUserPermissions() {
        // 检查是否登录
        if (MyApplication.mUserData == null) {
            // This only checks login. VIP and trial limits are enforced by the record button, not
            // by card selection.
            Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();

            // 跳转到登录页面
            Intent intent = new Intent(getContext(), SmsLoginActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a login screen already on the back stack instead of
            // stacking another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return false;
        }

        // 不检查VIP权限，所有登录用户都可以使用
        return true;
    }


    /**
     * 根据选中的变声类型更新卡片高亮
     */
    private void updateCardSelection() {
        // 上下文为null时不执行
        if (getContext() == null) {
            return;
        }

        // 重置所有卡片样式
        resetCardSelection();

        // 根据当前选中的变声类型更新高亮
        if (selectedVoiceType != null) {

            Log.d("CeFragment", "更新卡片选中状态 - 当前选中角色ID: " + selectedVoiceType.getId() +
                    ", 名称: " + selectedVoiceType.getName());

            // Only ids 2 and 3 get a highlight. Any other id leaves both cards white after the
            // reset above.
            switch (selectedVoiceType.getId()) {
                case 2: // 御姐
                    // 确保cardMaleToFemale不为null
                    if (cardMaleToFemale != null) {
                        cardMaleToFemale.setCardBackgroundColor(
                                ContextCompat.getColor(getContext(), R.color.card_selected)
                        );
                        Log.d("CeFragment", "御姐卡片已设置为选中状态");
                    }
                    break;
                case 3: // 韵儿
                    // 确保cardYuner不为null
                    if (cardYuner != null) {
                        cardYuner.setCardBackgroundColor(
                                ContextCompat.getColor(getContext(), R.color.card_selected)
                        );
                        Log.d("CeFragment", "韵儿卡片已设置为选中状态");
                    }
                    break;
            }
        } else {
            Log.d("CeFragment", "没有选中的变声类型");
        }
    }
    /**
     * 重置所有卡片选中状态
     */
    private void resetCardSelection() {
        // 确保在有效的上下文中进行操作
        if (getContext() == null) {
            return;
        }

        Log.d("CeFragment", "重置所有卡片选中状态");
        // 使用ArrayList存储卡片引用，更便于管理
        ArrayList<CardView> cardViews = new ArrayList<>();
        if (cardMaleToFemale != null) cardViews.add(cardMaleToFemale);
        if (cardYuner != null) cardViews.add(cardYuner);

        // 缓存颜色值
        int backgroundColor = ContextCompat.getColor(getContext(), android.R.color.white);

        // 批量重置所有卡片
        for (CardView card : cardViews) {
            if (card != null) {
                card.setCardBackgroundColor(backgroundColor);
            }
        }
    }
    /**
     * 设置录音按钮触摸监听
     */
    private void setupRecordButtonListener(MainTabActivity activity) {
        // Every touch event (DOWN, MOVE, UP) passes through all the checks below, in this order:
        // login, trials, selection, processing, permission. A check that fails on DOWN also blocks
        // the matching UP.
        fl_voice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 检查是否登录
                if (MyApplication.mUserData == null) {
                    // 登录检测（只跳转登录，不弹提示）
                    Intent intent = new Intent(getContext(), SmsLoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    // Returning true consumes the event, so the button's own click handling never
                    // runs.
                    return true;
                }

                // VIP/管理员免检
                boolean isVipUser = (MyApplication.mUserData.vip == 1) || MyApplication.mUserData.isAdmin;

                // 试用次数检测（仅非VIP生效）
                if (!isVipUser && trialUsed >= 3) {
                    // The check is trialUsed >= 3, so with the limit at 3 the fourth press is the
                    // first one refused. VIP status is re-read on every event, so becoming VIP
                    // lifts the limit immediately.
                    Toast.makeText(getContext(), "试用次数已用完，请开通VIP继续使用", Toast.LENGTH_SHORT).show();

                    // 试用次数用完，直接跳转到会员页面
                    Intent intent = new Intent(getContext(), BecomeMemberActivity.class);
                    startActivity(intent);

                    // 保存试用次数
                    SharePreferenceUtils.put(getContext(), "sy", trialUsed);
                    // The value written is unchanged here. It only re-saves the count that is
                    // already held.
                    return true;
                }

                // 检查是否已选择变声效果
                if (selectedVoiceType == null) {
                    Toast.makeText(getContext(), "请先选择一个变声效果", Toast.LENGTH_SHORT).show();
                    return true;
                }

                // Recording is blocked from the moment processing starts until a completion or
                // failure notification runs finishProcessingUI.
                if (isProcessing) {
                    Toast.makeText(getContext(), "正在处理中，请稍候...", Toast.LENGTH_SHORT).show();
                    return true;
                }

                // Set on every event that reaches this point, including when the audio permission
                // is still missing.
                MyApplication.isCe = true;

                // 录音逻辑
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    // ACTION_CANCEL (the system takes the gesture away, e.g. a parent intercepts
                    // it) discards the take without charging a trial.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            Log.d("Recording", "按钮按下，开始录音");
                            // The previous file reference is cleared before starting, so a stale
                            // recording cannot be picked up as the new one.
                            activity.setRecordFile(null);
                            activity.startRecordWithCustomBehavior(false);
                            startRecordingUI();
                            break;
                        case MotionEvent.ACTION_UP:
                            Log.d("Recording", "按钮松开，停止录音");
                            // The flag is set before stopRecord so the activity sees it while it
                            // handles the stop.
                            activity.isHere = true;
                            stopRecordingUI();
                            activity.stopRecord();

                            // 仅非VIP时扣次数
                            if (!isVipUser) {
                                // A trial is charged on release, not on press. For example, 2 used
                                // becomes 3 here, and the label then reads that trials are used
                                // up.
                                trialUsed++;
                                updateTrialCount();
                                SharePreferenceUtils.put(getContext(), "sy", trialUsed);
                            }
                            // The recorder is torn down after stopping and after the count is
                            // saved.
                            activity.destroyRecord();
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            stopRecordingUI();
                            activity.destroyRecord();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Re-evaluated on every move, so sliding back inside the area resumes
                            // a recording that was marked for cancel.
                            if (isCancelled(v, event)) {
                                activity.willCancelRecord();
                            } else {
                                activity.continueRecord();
                            }
                            break;
                    }
                } else {
                    // MOVE events keep arriving while the dialog is up. The flag stops a new
                    // permission request from being issued for each one.
                    if (!activity.isRequestingPermission) {
                        activity.requestPermission();
                    }
                }
                return true;
            }
        });
    }

    /**
     * 开始录音UI更新
     */
    private void startRecordingUI() {
        // The flag must be set before starting the animation, because the animation loop checks it
        // at every step.
        isRecording = true;
        layoutStatus.setVisibility(View.VISIBLE);
        tvStatus.setText("正在录音...");
        startRecordingAnimation();
    }

    /**
     * 停止录音UI更新
     */
    private void stopRecordingUI() {
        // Clearing the flag first makes the pending breathing step see false and end its loop.
        isRecording = false;
        stopRecordingAnimation();

        // 强制隐藏状态布局和动画指示器
        if (layoutStatus != null) {
            layoutStatus.setVisibility(View.GONE);
        }

        if (indicatorRecording != null) {
            indicatorRecording.setVisibility(View.GONE);
        }

        // 移除所有待处理的UI更新
        if (uiHandler != null) {
            // A null token removes every runnable pending on uiHandler, including completion or
            // failure posts that have not run yet.
            uiHandler.removeCallbacksAndMessages(null);
        }
    }
    /**
     * 开始处理音频UI
     */
    public void startProcessingUI() {
        // This blocks further presses of the record button until finishProcessingUI clears it.
        isProcessing = true;
        layoutStatus.setVisibility(View.VISIBLE);
        tvStatus.setText("正在处理变声，请稍候...");

        // 保持呼吸动画可见，以提供视觉反馈
        indicatorRecording.setVisibility(View.VISIBLE);

        // 确保停止所有可能导致UI状态冲突的操作
        uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 完成音频处理UI更新
     */
    private void finishProcessingUI() {
        isProcessing = false;
        layoutStatus.setVisibility(View.GONE);  // 隐藏整个状态布局
    }

    /**
     * 通知音频处理完成
     */
    public void notifyVoiceProcessingComplete() {
        if (uiHandler != null) {
            // Posted to uiHandler's looper, the thread that constructed this fragment, because the
            // callers may run elsewhere and the work touches views.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    finishProcessingUI();

                    // 立即开始播放变声音频
                    startAutoPlayback();
                }
            });
        }
    }

    /**
     * 通知音频处理失败
     */
    public void notifyVoiceProcessingFailed() {
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    finishProcessingUI();
                }
            });
        }
    }

    /**
     * 自动播放变声结果
     */
    private void startAutoPlayback() {
        // The file must exist on disk, not merely be set, before playMedia is called.
        MainTabActivity activity = (MainTabActivity) getActivity();
        if (activity == null) return;

        // 仅检查文件是否存在
        if (activity.successFile != null && activity.successFile.exists()) {
            // 播放变声结果
            activity.playMedia();
        } else {
            // 显示播放失败提示
            Toast.makeText(getContext(), "⚠️ 播放失败：音频文件不存在", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * 开始录音动画效果
     */
    private void startRecordingAnimation() {
        // 仅在录音中执行动画
        if (isRecording && indicatorRecording != null) {
            indicatorRecording.setVisibility(View.VISIBLE);

            // 呼吸动画
            indicatorRecording.animate()
                    .alpha(0.3f)
                    .setDuration(500)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // Checked between the two halves as well, so the loop stops within one
                            // 500 ms step after recording ends.
                            if (isRecording && indicatorRecording != null) {
                                indicatorRecording.animate()
                                        .alpha(1f)
                                        .setDuration(500)
                                        .withEndAction(new Runnable() {
                                            @Override
                                            public void run() {
                                                // 递归调用前再次检查
                                                startRecordingAnimation();
                                            }
                                        });
                            }
                        }
                    });
        }
    }

    /**
     * 停止录音动画
     */
    private void stopRecordingAnimation() {
        if (indicatorRecording != null) {
            // 先清除所有正在进行的动画
            indicatorRecording.clearAnimation();
            indicatorRecording.animate().cancel();
            // Alpha is reset to full so the indicator does not stay half-faded for the processing
            // state.
            indicatorRecording.setAlpha(1f);
        }
    }

    /**
     * 判断手指是否移出录音取消区域
     */
    private boolean isCancelled(View view, MotionEvent motionEvent) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The cancel area is the button's width and extends upward to 40 px above its top edge.
        // Moving below the button never cancels. For example, a button at x=100 and width 200
        // cancels when rawX is below 100 or above 300.
        if (motionEvent.getRawX() < location[0]
                || motionEvent.getRawX() > location[0] + view.getWidth()
                || motionEvent.getRawY() < location[1] - 40) {
            return true;
        }
        return false;
    }

    /**
     * 设置我的记录按钮点击监听
     */
    private void setupHistoryButtonListener() {
        Log.d("CeFragment", "设置历史记录按钮点击事件");

        if (btnHistory != null) {
            Log.d("CeFragment", "历史记录按钮不为空，设置点击监听器");
            btnHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("CeFragment", "历史记录按钮被点击");
                    showHistoryDialog();
                }
            });
        } else {
            Log.e("CeFragment", "历史记录按钮为空，无法设置点击监听器");
        }
    }//历史记录

    /**
     * 历史记录按钮点击处理（目前仅提示）
     */
    private void showHistoryDialog() {
        Toast.makeText(getContext(), "点击了历史记录按钮", Toast.LENGTH_SHORT).show();
        Log.d("CeFragment", "历史记录按钮被点击");
    }//历史点击

    @Override
    public void onDestroy() {
        // Unregistered here rather than in onDestroyView, matching registration in onCreateView.
        super.onDestroy();
        // 取消注册EventBus
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * 接收录音完成事件 - 录音完成后自动开始变声处理
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecordEvent(RecordEvent re) {
        MainTabActivity mainActivity = (MainTabActivity) getActivity();
        if (mainActivity == null) return;
        // Only type 3 of a take made on this tab (isCe) is handled here; other events are ignored.
        if (re.getType() == 3 && MyApplication.isCe) { // 录音完成
            Log.d("CeFragment", "收到录音完成事件，显示变声选择");

            // 立即停止录音动画和隐藏状态UI
            stopRecordingUI();

            // Conversion starts only when a recorded file actually exists. Otherwise the status UI
            // just stays hidden.
            if (mainActivity.recordFile != null && mainActivity.recordFile.exists()) {
                // 检查用户是否已选择变声类型
                if (selectedVoiceType != null) {
                    // 设置变声类型到activity
                    mainActivity.mSelectBean = selectedVoiceType;
                    updateCardSelection();  // 刷新卡片选中状态

                    Log.d("CeFragment", "开始自动变声处理: " + selectedVoiceType.getName());

                    // 开始处理音频UI状态
                    startProcessingUI();

                    // 给一点延迟让界面稳定
                    new Handler().postDelayed(() -> {
                        // Runs after 500 ms. The activity may be finishing by then, so it is
                        // checked again before requesting.
                        if (mainActivity != null && !mainActivity.isFinishing()) {
                            Log.d("CeFragment", "执行变声请求");
                            mainActivity.requestRecord();
                        }
                    }, 500);
                } else {
                    Log.d("CeFragment", "用户未选择变声类型，不自动变声");
                    Toast.makeText(getContext(), "录音完成，请选择变声效果", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
