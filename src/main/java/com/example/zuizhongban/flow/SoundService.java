/*
 * Runs as a started foreground service that records and plays audio in response to EventBus
 * events. It registers on the default bus in onCreate and unregisters in onDestroy, and installs a
 * recording listener whose onFinish posts a RequestEvent carrying the recorded file path.
 * RecordEvent type 1 starts a recording to the given path with a 60-second cap and type 2 stops
 * it; PlaySoundEvent plays a URL, or with a null URL stops and frees the player. The isMyRecording
 * flag makes playSound ignore play requests while recording, and mediaPlayer holds the single
 * player shared by all playback paths.
 */
package com.example.zuizhongban.flow;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.example.zuizhongban.R;
import com.lqr.audio.AudioRecordManager;
import com.lqr.audio.IAudioRecordListener;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SoundService extends Service {
    private String filePath;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration must happen before any RecordEvent or PlaySoundEvent can reach the
        // subscriber methods; it is paired with unregister in onDestroy.
        EventBus.getDefault().register(this);
        // 在服务中注册录音监听器
        initRecoreListener();
    }

    // 初始化录音监听器
    private void initRecoreListener() {
        // The listener is set on the shared AudioRecordManager instance for this context; only
        // onFinish does any work, every other callback is left empty.
        AudioRecordManager.getInstance(this)
                .setAudioRecordListener(new IAudioRecordListener() {
                    @Override
                    public void initTipView() {
                    }

                    @Override
                    public void setTimeoutTipView(int counter) {
                    }

                    @Override
                    public void setRecordingTipView() {
                    }

                    @Override
                    public void setAudioShortTipView() {
                    }

                    @Override
                    public void setCancelTipView() {
                    }

                    @Override
                    public void destroyTipView() {
                    }

                    @Override
                    public void onStartRecord() {
                    }

                    @Override
                    public void onFinish(Uri audioPath, int duration) {
                        // 录音完成，发送录音文件路径
                        String path = audioPath != null ? audioPath.getPath() : null;
                        if (path != null) {
                            EventBus.getDefault().post(new RequestEvent(path));
                        } else {
                            Log.e("SoundService", "录音完成但audioPath为null");
                        }
                    }

                    @Override
                    public void onAudioDBChanged(int db) {
                    }
                });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is driven only by being started and
        // by EventBus events.
        return null;
    }

    /**
     * 以前台服务方式启动
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 为 Android 26+ 设置前台服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later the channel must exist before startForeground posts a
            // notification on it.
            createNotificationChannel();
        }
        
        // 启动前台服务
        startForeground(30001, createForegroundNotification());
        
        // START_STICKY asks the system to recreate the service after it is killed; a recreated
        // start may pass a null intent, which this method never reads.
        return START_STICKY;
    }

    /**
     * 创建通知渠道（Android 8.0+ 必需）
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "SOUND_SERVICE_CHANNEL";
            String channelName = "变声服务";
            String description = "变声器后台服务";
            // Low importance keeps the ongoing notification silent.
            int importance = NotificationManager.IMPORTANCE_LOW; // 低重要性

            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(description);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * 创建前台服务通知
     */
    private Notification createForegroundNotification() {
        // Before API 26 channels do not exist, so an empty id is passed and NotificationCompat
        // ignores it.
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = "SOUND_SERVICE_CHANNEL";
        }

        return new NotificationCompat.Builder(this, channelId)
                .setContentTitle("变声器")
                .setContentText("变声服务正在运行")
                .setSmallIcon(R.mipmap.ic_b_logo)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true) // 设置为持续通知
                .build();
    }

    /**
     * type=1 时保存录音路径并开始录音，type=2 时停止录音
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecordEvent(RecordEvent event) {
        switch (event.getType()) {
            case 1:
                filePath = event.getUrl();
                // The flag is raised before startRecord, so playSound already rejects playback
                // when recording begins.
                isMyRecording = true;
                // Duration cap and save path are set before startRecord so the new recording uses
                // them.
                AudioRecordManager.getInstance(this).setMaxVoiceDuration(60); // 最长60秒
                AudioRecordManager.getInstance(this)
                        .setAudioSavePath(event.getUrl());
                AudioRecordManager.getInstance(this).startRecord();
                break;
            case 2:
                // Clearing the flag re-enables playback; the recorded path is delivered separately
                // through the listener's onFinish.
                isMyRecording = false;
                AudioRecordManager.getInstance(this).stopRecord();
                break;
            default:
                break;
        }
    }

    /**
     * Written by onRecordEvent and read by playSound; both run on the main thread when reached
     * through the subscribers.
     */
    private boolean isMyRecording;
    /**
     * At most one player is kept; every new play or stop request releases the previous one before
     * replacing or clearing it.
     */
    private MediaPlayer mediaPlayer;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PlaySoundEvent event) {
        // 如果事件中的URL为null，说明要停止播放
        if (event.getUrl() == null) {
            // A stop request with no active player does nothing.
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                } catch (IllegalStateException e) {
                    // MediaPlayer处于错误状态，直接释放
                    Log.e("SoundService", "MediaPlayer状态异常，直接释放: " + e.getMessage());
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
            return;
        }
        Log.e("hao", "PlaySoundEvent:" + event.getUrl());
        playSound(event.getUrl());
    }

    public void playSound(String path) {
        // Play requests during a recording are dropped, not queued.
        if (isMyRecording) return;
        if (mediaPlayer != null) {
            // release() also stops the previous player, so only the new one plays.
            mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
        } else {
            mediaPlayer = new MediaPlayer();
        }

        try {
            mediaPlayer.setDataSource(path);
            // prepare() is synchronous and must finish before start(); on IOException the player
            // stays allocated and is released by the next play or stop request.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("hao", "mediaPlayer error:" + e.toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        Log.e("hao", "onDestroy");
        // Unregistering stops the bus from delivering events to a destroyed service.
        EventBus.getDefault().unregister(this);
    }
}
