/*
 * Watches the system's count of active recordings. When the count grows while a file is set and
 * the own-app flag is clear, it posts a PlaySoundEvent on EventBus for that file. The recording
 * callback is registered on the main looper, so onOtherAppRecording runs there. The flags and the
 * file path are volatile because the setters may be called from other threads. Temporary instances
 * stay in a static list until clearAllTemporaryInstances stops and removes them.
 */
package com.example.zuizhongban.voice;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.zuizhongban.flow.PlaySoundEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Plays a prepared recording into another app: once started it listens for another app starting
 * to record and then posts a PlaySoundEvent with the file, which SoundService plays. The activity
 * holds the one main instance (createMainInstance); every instance made with the public
 * constructor is temporary (a voice pack item) and is stopped and dropped by
 * clearAllTemporaryInstances.
 */
public class AudioFocusHandler {
    private static final String TAG = "AudioFocusHandler";

    /**
     * Replaced by createMainInstance, which stops the previous one; it is never added to
     * temporaryInstances.
     */
    private static AudioFocusHandler mainInstance;
    /**
     * Also the lock for every read or change of this list.
     */
    private static final List<AudioFocusHandler> temporaryInstances = new ArrayList<>();

    private final AudioManager audioManager;
    private AudioManager.AudioRecordingCallback recordingCallback;
    /**
     * The number of active recordings seen last, seeded by start. Each new count is compared with
     * it to detect a rise.
     */
    private int lastRecordingCount;

    // 本应用自己在播放或录音时为true，此时不触发播放
    private volatile boolean notMe;
    private volatile String recordFile;
    // true时recordFile只播放一次，播放后清除
    private volatile boolean oneTime;

    /**
     * 创建临时实例（语音包使用）
     */
    public AudioFocusHandler(Context context) {
        this(context, false);
    }

    private AudioFocusHandler(Context context, boolean main) {
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (!main) {
            synchronized (temporaryInstances) {
                temporaryInstances.add(this);
            }
            Log.d(TAG, "创建临时实例，当前临时实例数: " + temporaryInstances.size());
        }
    }

    /**
     * 创建主实例；已有主实例时先停止旧的
     */
    public static synchronized AudioFocusHandler createMainInstance(Context context) {
        if (mainInstance != null) {
            // Stopping unregisters the old callback, so a replaced main instance can no longer
            // trigger playback; its file setting is left as it was.
            mainInstance.stop();
        }
        mainInstance = new AudioFocusHandler(context, true);
        Log.d(TAG, "创建主实例");
        return mainInstance;
    }

    /**
     * 开始监听其他应用的录音
     */
    public void start() {
        // A second start on a running instance does nothing, so the callback is never registered
        // twice.
        if (recordingCallback != null) {
            return;
        }
        // Seeding with the current count means recordings already running at start do not trigger
        // playback; only new ones do.
        lastRecordingCount = audioManager.getActiveRecordingConfigurations().size();
        recordingCallback = new AudioManager.AudioRecordingCallback() {
            @Override
            public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
                int count = configs == null ? 0 : configs.size();
                // Only a rise in the number of active recordings means a recording has started.
                boolean started = count > lastRecordingCount;
                // Stored on every change, so a drop from 2 to 1 lowers the baseline, and a later
                // rise back to 2 counts as a new start.
                lastRecordingCount = count;
                if (started) {
                    onOtherAppRecording();
                }
            }
        };
        // Callbacks arrive on the main thread, so lastRecordingCount is only updated there.
        audioManager.registerAudioRecordingCallback(recordingCallback, new Handler(Looper.getMainLooper()));
        Log.d(TAG, "开始监听录音状态");
    }

    public void stop() {
        if (recordingCallback != null) {
            audioManager.unregisterAudioRecordingCallback(recordingCallback);
            // Clearing the field lets start register again and removes this instance from
            // getActiveInstanceCount.
            recordingCallback = null;
            Log.d(TAG, "停止监听录音状态");
        }
    }

    private void onOtherAppRecording() {
        if (notMe) {
            Log.d(TAG, "检测到录音，但为本应用自己的播放或录音，不播放");
            return;
        }
        // Read once into a local so a concurrent clearRecordFile cannot make it null between the
        // check and the post.
        String file = recordFile;
        if (file == null) {
            Log.d(TAG, "检测到录音，但没有设置音频文件");
            return;
        }
        // In one-time mode the file is cleared before posting, so the next detected recording
        // finds no file and plays nothing.
        if (oneTime) {
            recordFile = null;
            oneTime = false;
        }
        Log.d(TAG, "检测到其他应用开始录音，播放: " + file);
        // Playback is left to whichever subscriber handles PlaySoundEvent.
        EventBus.getDefault().post(new PlaySoundEvent(file));
    }

    public void setNotMe(boolean notMe) {
        this.notMe = notMe;
    }

    /**
     * 设置音频文件，每次其他应用录音时都播放
     */
    public void setRecordFile(String path) {
        recordFile = path;
        // Resets oneTime, so a file previously set as one-time becomes repeating.
        oneTime = false;
        Log.d(TAG, "设置音频文件: " + path);
    }

    /**
     * 设置音频文件（一次性播放模式），播放一次后清除
     */
    public void setRecordFileOneTime(String path) {
        recordFile = path;
        oneTime = true;
        Log.d(TAG, "设置音频文件（一次性播放模式）: " + path);
    }

    public void clearRecordFile() {
        recordFile = null;
        oneTime = false;
        Log.d(TAG, "已清除音频文件");
    }

    /**
     * 停止并移除所有临时实例
     */
    public static void clearAllTemporaryInstances() {
        synchronized (temporaryInstances) {
            // Each instance is unregistered and emptied before the list is cleared; the main
            // instance is not in this list and is untouched.
            for (AudioFocusHandler handler : temporaryInstances) {
                handler.stop();
                handler.clearRecordFile();
            }
            Log.d(TAG, "已清除临时实例: " + temporaryInstances.size());
            temporaryInstances.clear();
        }
    }

    /**
     * 正在监听的实例数（主实例和临时实例）
     */
    public static int getActiveInstanceCount() {
        int count = 0;
        // The class lock is the one createMainInstance holds as a static synchronized method, so
        // mainInstance is read consistently.
        synchronized (AudioFocusHandler.class) {
            if (mainInstance != null && mainInstance.recordingCallback != null) {
                count++;
            }
        }
        synchronized (temporaryInstances) {
            for (AudioFocusHandler handler : temporaryInstances) {
                // Counts only instances whose callback is registered; an instance that was created
                // but never started is left out.
                if (handler.recordingCallback != null) {
                    count++;
                }
            }
        }
        return count;
    }
}
