package com.example.zuizhongban.activity;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import com.example.zuizhongban.CeFragment;
import com.example.zuizhongban.R;
import com.example.zuizhongban.flow.RecordEvent;
import com.example.zuizhongban.flow.RequestEvent;
import com.example.zuizhongban.util.VoiceRecognitionCache;
import com.example.zuizhongban.voice.AudioFocusHandler;
import com.lqr.audio.AudioRecordManager;
import com.lqr.audio.IAudioRecordListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Hosts the main tabs and owns recording, playback of the processed file, and the flags that hold
 * playback back until the audio moderation check passes.
 */
public class MainTabActivity extends AppCompatActivity {

    /**
     * playMedia dereferences this without a null check, so it must be assigned before any
     * playback.
     */
    public AudioFocusHandler audioFocusHandler;
    public MediaPlayer mediaPlayer;

    /**
     * 🎯 内容审核状态管理
     */
    public boolean isAudioModerationPassed = false; // 音频审核是否通过
    /**
     * Set to true only by playMedia when playback is asked for before moderation passes.
     */
    private boolean shouldPlayAfterModeration = false; // 标记是否需要在审核通过后播放

    public File mAudioDir; // 音频文件保存目录
    public File recordFile; // 录音文件(可丢弃)
    public File successFile; // 变声成功文件(可丢弃)
    private FrameLayout ll_root;
    private List<Fragment> mFragments;

    /**
     * 播放音频文件
     * 审核未通过时只标记为审核通过后播放
     */
    public void playMedia() {
        Log.d("🎵PlayControl", "尝试播放音频");
        if (successFile != null && successFile.exists()) {
            // Moderation gate: nothing touches the player here. The flag only records the request
            // so playback can start once the check passes.
            if (!isAudioModerationPassed) {
                Log.w("🎵PlayControl", "⏳ 音频审核未通过，暂不播放");
                Log.i("🎵PlayControl", "💡 将在审核通过后自动播放");
                shouldPlayAfterModeration = true;
                return;
            }

            Log.i("🎵PlayControl", "✅ 审核已通过，开始播放音频");
            // Posted to the UI thread, so playMedia itself may be called from any thread.
            runOnUiThread(() -> {
                Toast.makeText(this, "🎵 正在播放变声效果", Toast.LENGTH_SHORT).show();
            });

            try {
                // Releases any earlier player first, so at most one MediaPlayer exists and
                // playbacks never overlap.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(successFile.getAbsolutePath());
                // Stays true while this player is active and goes back to false in the completion
                // listener below.
                audioFocusHandler.setNotMe(true);// 播放过程中，设置状态为播放过程。
                // prepare() is synchronous and blocks the calling thread until the file is ready.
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

            }
        } else {

            Log.w("🎵PlayControl", "❌ 音频文件不存在，无法播放");
        }
    }

    /**
     * 通知CeFragment语音处理完成
     */
    private void notifyCeFragmentProcessingComplete() {
        try {
            // 通过FragmentManager查找CeFragment
            Fragment ceFragment = getSupportFragmentManager().findFragmentByTag("ce_fragment");
            // The lookup by tag comes first. If that fails, index 1 of mFragments is tried. Any
            // exception is only logged, so a failed notification never reaches the caller.
            if (ceFragment instanceof CeFragment) {

                ((CeFragment) ceFragment).notifyVoiceProcessingComplete();
            } else {

                // 尝试通过其他方式查找Fragment
                if (mFragments != null && mFragments.size() > 1) {
                    // The fallback depends on list order. If index 1 is not a CeFragment, nothing
                    // is notified.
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
        try {
            // 通过FragmentManager查找CeFragment
            Fragment ceFragment = getSupportFragmentManager().findFragmentByTag("ce_fragment");
            // Same lookup order as notifyCeFragmentProcessingComplete.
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
        try {
            // 通过FragmentManager查找CeFragment
            Fragment ceFragment = getSupportFragmentManager().findFragmentByTag("ce_fragment");
            // Same lookup order as notifyCeFragmentProcessingComplete.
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
     * @return 输出的AAC文件对象，写入失败时也返回该文件
     */
    public File convertBase64ToAac(String base64AudioData, Context context) {
        // 解码Base64数据
        byte[] audioData = Base64.decode(base64AudioData, Base64.DEFAULT);

        // 创建输出文件
        File outputFile = new File(context.getFilesDir(), System.currentTimeMillis() +"output.aac");

        // 写入二进制数据到文件
        FileOutputStream fos = null;
        try {
            // Opening the stream truncates any existing file of the same name.
            fos = new FileOutputStream(outputFile);
            fos.write(audioData);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the descriptor even when the write throws.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The name is the current millisecond count followed by "output.aac". Two calls in the
        // same millisecond share one path, and the second overwrites the first. Write errors are
        // only printed, so the returned file may be missing or partial.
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
            // Returns before the cache cleanup and before touching the recorder.
            Log.d("MainTabActivity", "startRecord: 权限检查失败，取消录音");
            return;
        }
        Log.d("MainTabActivity", "startRecord: 权限检查通过，开始录音");

        // 🎵 录音开始前立即清理可能的污染缓存
        VoiceRecognitionCache.getInstance(this).cleanupPotentialPollutedCache();

        // Installs no listener. The shared manager uses whichever listener the other start methods
        // set last.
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

        // When true, the listener already on the shared manager is kept. When false, it is
        // replaced, and the replacement stays in place for later startRecord calls too.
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
        // Replaces any earlier listener on the shared AudioRecordManager instance.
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
                // ll_root must be non-null and attached to a window for the popup to show.
                mRecordWindow.showAtLocation(ll_root, Gravity.CENTER, 0, 0);
                mRecordWindow.setFocusable(true);
                mRecordWindow.setOutsideTouchable(false);
                // Not touchable, so gestures pass through to the window below while the popup is
                // up.
                mRecordWindow.setTouchable(false);
            }

            @Override
            public void setTimeoutTipView(int counter) {
                // Every tip update checks the window, because destroyTipView clears these views
                // and callbacks may still arrive afterwards.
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
                    // Clearing the views makes any late callback hit the null checks instead of a
                    // dismissed popup.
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

                // getPath() can be null even for a non-null Uri, so both are checked before
                // building the File.
                if (audioPath != null && audioPath.getPath() != null) {
                    recordFile = new File(audioPath.getPath());
                    if (recordFile.exists()) {

                        Log.i("🎵MainTabActivity", "📝 录音完成（不自动变声），准备上传和审核");
                        // 🎙️ 上传录音文件到OSS并进行内容审核
                        uploadAudioToOSS(recordFile, "original");

                        // 只需要发送录音完成事件，不启动变声队列
                        Log.d("🎵MainTabActivity", "📢 发送录音完成事件（不自动变声）");
                        // Posts type 3 with the recording path. No RequestEvent is posted on this
                        // path.
                        EventBus.getDefault().post(new RecordEvent(3, recordFile.getAbsolutePath())); // 不同的事件类型
                    }
                }
            }

            @Override
            public void onAudioDBChanged(int db) {
                // Integer division buckets the level in steps of five: 0–4 shows ic_volume_1, 5–9
                // shows ic_volume_2, 30–34 shows ic_volume_7, and 35 or more shows ic_volume_8.
                switch (db / 5) {
                    case 0:
                        // The icon view is null once the tip view is destroyed.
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

        // mAudioDir must be non-null. The directory is created before recording starts.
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

                        // The raw recording becomes the file playMedia plays once moderation
                        // passes.
                        successFile = recordFile; // 直接使用录制的文件作为成功的文件
                        Log.i("🎙️MainTabActivity", "📝 主界面录音完成，准备上传和审核");
                        // 🎙️ 上传录音文件到OSS并进行内容审核
                        uploadAudioToOSS(recordFile, "original");
                        // 发送RequestEvent事件
                        Log.d("🎙️MainTabActivity", "📢 发送RequestEvent事件");
                        // This path posts RequestEvent, not RecordEvent.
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

    public void setRecordFile(String path) {

        // Ignored until audioFocusHandler is assigned.
        if(audioFocusHandler!=null){
            audioFocusHandler.setRecordFile(path);
        }
    }

    public void setRecordFileOneTime(String path) {

        if(audioFocusHandler!=null){
            audioFocusHandler.setRecordFileOneTime(path);
        }
    }
}
