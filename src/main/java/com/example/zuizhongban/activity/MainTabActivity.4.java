package com.example.zuizhongban.activity;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.adapter.MainAdapter;
import com.example.zuizhongban.bean.MainBean;
import com.example.zuizhongban.flow.RecordEvent;
import com.example.zuizhongban.flow.RequestEvent;
import com.example.zuizhongban.voice.AudioFocusHandler;
import com.lqr.audio.AudioRecordManager;
import com.lqr.audio.IAudioRecordListener;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.ProgressDialogCallBack;
import com.zhouyou.http.exception.ApiException;
import com.zhouyou.http.request.PostRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainTabActivity extends AppCompatActivity {
    private ViewPager vp_main;

    private LinearLayout ll_1;
    private ImageView iv1;
    private TextView tv1;
    private LinearLayout ll_2;
    private ImageView iv2;
    private TextView tv2;
    private LinearLayout ll_21;
    private ImageView iv21;
    private TextView tv21;
    private LinearLayout ll_3;
    private ImageView iv3;
    private TextView tv3;
    public Dialog dialog;
    private FrameLayout ll_root;
    public MainBean mSelectBean;
    public File recordFile,successFile;
    public List<MainBean> mVoiceList = new ArrayList<>();
    public MediaPlayer mediaPlayer;//播放音频的mediaplayer
    private MainAdapter adapter;
    private boolean isProcessingVoiceChange = false;  // 变声处理状态标志
    public boolean isAudioModerationPassed = false;  // 音频审核状态标志，默认false，审核通过后为true
    public AudioFocusHandler audioFocusHandler;

  

    /**
     * 播放变声效果文件（使用MediaPlayer）
     */
    private void playSuccessFile() {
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

        // ✅ 检查音频是否审核通过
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
        }
    }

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

    private void setAllUnselect() {
        List<MainBean> datas = adapter.getData();
        if (datas.isEmpty()) return;
        for (MainBean bean : datas) {
            bean.setSelect(false);
        }
        adapter.setNewData(datas);
    }


    private void setAll() {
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


    public void setCurrent(int i) {
        vp_main.setCurrentItem(i);
    }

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


        dialog.show();

        PostRequest  postRequest = EasyHttp.post("upload")//
                .baseUrl("http://203.0.113.10:9080/")
                .readTimeOut(30000L)//
                .writeTimeOut(30000L)//
                .connectTimeout(15000L)
                .params("file", recordFile, null)
                .params("name", mSelectBean.getNick())
                .params("up_key", key)
                .accessToken(true)
                .timeStamp(true);
              postRequest.execute(new ProgressDialogCallBack<String>(null, false, false) {
            @Override
            public void onError(ApiException e) {
                super.onError(e);
                Log.e("hao", "onError:" + e.toString());

                // 重置处理状态
                isProcessingVoiceChange = false;
                dialog.dismiss();

                // 通知CeFragment变声失败
                notifyCeFragmentProcessingFailed();

                Toast.makeText(MainTabActivity.this, "网络错误，变声失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String response) {
                if (response == null) {
                    return;
                }
                try {
                    // ✅ 处理流程：base64→文件，文件上传→审核，审核通过→播放
                    Log.d("FloatingWindow", "=== 变声处理成功，开始设置文件 ===");

                    // 1. 转换base64为文件
                    successFile = convertBase64ToAac(response, MainTabActivity.this);
                    Log.d("FloatingWindow", "变声后文件路径: " + successFile.getAbsolutePath());

                    // ✅ 设置到AudioFocusHandler（一次性播放模式）
                    audioFocusHandler.setRecordFileOneTime(successFile.getAbsolutePath());
                    Log.d("FloatingWindow", "已将变声文件设置到AudioFocusHandler（一次性播放模式）");

                    // 4. 转文字
                    transferRecognitionResult();

                    // ✅ 6. 上传到OSS并审核
                    uploadAudioToOSS(successFile, "processed");

                    // 7. ✅ 重置处理状态和播放
                    isProcessingVoiceChange = false;
                    dialog.dismiss();

                    // 通知CeFragment变声完成
                    notifyCeFragmentProcessingComplete();

                    // 5. 播放
                    Log.d("FloatingWindow", "变声完成，等待审核通过后播放");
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

}
