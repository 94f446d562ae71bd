// Stand-in for the LQRAudioRecord library's AudioRecordManager, written for this project (records with android.media.AudioRecord).
package com.lqr.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 录音：16 kHz、单声道、16 位 PCM，存为保存目录里的 WAV 文件。录音线程从 AudioRecord 读数据写文件，
 * 结束时补写 WAV 头；时长、最后 10 秒的倒计时和到最长时长时的自动停止按主线程上的 SystemClock.elapsedRealtime 计。
 * 方法都在主线程调用，监听器也都在主线程回调。
 */
public class AudioRecordManager {

    private static final String TAG = "AudioRecordManager";
    private static final int SAMPLE_RATE = 16000;
    private static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;
    private static final long TICK_MS = 100;
    private static final long SHORT_TIP_MS = 1000;

    private static AudioRecordManager sInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private IAudioRecordListener mListener;
    private int mMaxVoiceDuration = 60;
    private String mAudioSavePath;

    // 当前这一段录音；mEndBytes 为 null 表示没有在录音，录音中为 Long.MAX_VALUE，停止时设为要写到的数据量
    private AtomicLong mEndBytes;
    private Thread mRecordThread;
    private File mAudioFile;
    private long mStartTime;
    private boolean isCancelMarked;
    private int mShownTimeout;
    private volatile int mLevel;
    private boolean isShortTipShowing;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mEndBytes == null) {
                return;
            }
            long left = mMaxVoiceDuration * 1000L - (SystemClock.elapsedRealtime() - mStartTime);
            if (left <= 0) {
                stopRecord();
                return;
            }
            if (mListener != null) {
                mListener.onAudioDBChanged(mLevel);
                int seconds = (int) ((left + 999) / 1000);
                if (seconds <= 10 && !isCancelMarked && seconds != mShownTimeout) {
                    mShownTimeout = seconds;
                    mListener.setTimeoutTipView(seconds);
                }
            }
            mMainHandler.postDelayed(this, TICK_MS);
        }
    };

    private final Runnable mDestroyShortTip = new Runnable() {
        @Override
        public void run() {
            isShortTipShowing = false;
            if (mListener != null) {
                mListener.destroyTipView();
            }
        }
    };

    private AudioRecordManager(Context context) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
    }

    public static synchronized AudioRecordManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AudioRecordManager(context);
        }
        return sInstance;
    }

    public void setAudioRecordListener(IAudioRecordListener listener) {
        mListener = listener;
    }

    /** 最长录音秒数，默认 60，到时自动停止。 */
    public void setMaxVoiceDuration(int maxVoiceDuration) {
        mMaxVoiceDuration = maxVoiceDuration;
    }

    /** 录音文件保存的目录；未设置时为应用的缓存目录。 */
    public void setAudioSavePath(String audioSavePath) {
        mAudioSavePath = audioSavePath;
    }

    public void startRecord() {
        if (mEndBytes != null) {
            Log.w(TAG, "正在录音，忽略 startRecord");
            return;
        }
        if (isShortTipShowing) {
            mMainHandler.removeCallbacks(mDestroyShortTip);
            mDestroyShortTip.run();
        }

        File dir = mAudioSavePath != null ? new File(mAudioSavePath) : mContext.getCacheDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        final File file = new File(dir, System.currentTimeMillis() + ".wav");

        final AudioRecord record;
        try {
            int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBufferSize, BYTES_PER_SECOND / 2));
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                Log.e(TAG, "录音设备初始化失败");
                return;
            }
            record.startRecording();
        } catch (Exception e) {
            Log.e(TAG, "开始录音失败: " + e.getMessage(), e);
            return;
        }

        final AtomicLong endBytes = new AtomicLong(mMaxVoiceDuration * (long) BYTES_PER_SECOND);
        final long startTime = SystemClock.elapsedRealtime();
        mEndBytes = endBytes;
        mAudioFile = file;
        mStartTime = startTime;
        isCancelMarked = false;
        mShownTimeout = 0;
        mLevel = 0;
        mRecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writeAudio(record, file, endBytes, startTime);
            }
        }, "AudioRecordManager");
        mRecordThread.start();

        if (mListener != null) {
            mListener.initTipView();
            mListener.setRecordingTipView();
            mListener.onStartRecord();
        }
        mMainHandler.postDelayed(mTick, TICK_MS);
    }

    /** 标记这段录音在停止时取消。 */
    public void willCancelRecord() {
        if (mEndBytes == null) {
            return;
        }
        isCancelMarked = true;
        if (mListener != null) {
            mListener.setCancelTipView();
        }
    }

    /** 撤销 willCancelRecord。 */
    public void continueRecord() {
        if (mEndBytes == null) {
            return;
        }
        isCancelMarked = false;
        mShownTimeout = 0;
        if (mListener != null) {
            mListener.setRecordingTipView();
        }
    }

    /** 停止录音：标记取消的删除；不足 1 秒的提示过短并删除；否则 onFinish。 */
    public void stopRecord() {
        if (mEndBytes == null) {
            return;
        }
        long elapsed = SystemClock.elapsedRealtime() - mStartTime;
        boolean cancel = isCancelMarked;
        File file = endRecord(cancel || elapsed < 1000 ? 0 : elapsed * BYTES_PER_SECOND / 1000 / 2 * 2);

        if (cancel) {
            file.delete();
            if (mListener != null) {
                mListener.destroyTipView();
            }
        } else if (elapsed < 1000) {
            Log.d(TAG, "录音时间太短: " + elapsed + "ms");
            file.delete();
            if (mListener != null) {
                mListener.setAudioShortTipView();
                isShortTipShowing = true;
                mMainHandler.postDelayed(mDestroyShortTip, SHORT_TIP_MS);
            }
        } else {
            if (mListener != null) {
                mListener.destroyTipView();
                mListener.onFinish(Uri.fromFile(file), (int) (elapsed / 1000));
            }
        }
    }

    /** 结束还在进行的录音，不给结果，文件删除。 */
    public void destroyRecord() {
        if (isShortTipShowing) {
            mMainHandler.removeCallbacks(mDestroyShortTip);
            mDestroyShortTip.run();
        }
        if (mEndBytes == null) {
            return;
        }
        endRecord(0).delete();
        if (mListener != null) {
            mListener.destroyTipView();
        }
    }

    /** 让录音线程写到 endBytes 的数据量为止，等它写完文件，返回这段录音的文件。 */
    private File endRecord(long endBytes) {
        mMainHandler.removeCallbacks(mTick);
        mEndBytes.set(endBytes);
        try {
            mRecordThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        File file = mAudioFile;
        mEndBytes = null;
        mRecordThread = null;
        mAudioFile = null;
        return file;
    }

    /**
     * 录音线程：读 PCM 写进文件，直到写够 endBytes，再补写 WAV 头。写入的数据不超过录音开始后经过的时间
     * 对应的量：真机上 read 本来就等声音到来，这一条只在 read 立即返回的环境（没有真实麦克风时）起作用。
     */
    private void writeAudio(AudioRecord record, File file, AtomicLong endBytes, long startTime) {
        short[] samples = new short[SAMPLE_RATE / 20];
        byte[] bytes = new byte[samples.length * 2];
        long dataSize = 0;
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(0);
            out.write(new byte[44]);
            while (dataSize < endBytes.get()) {
                long allowed = Math.min(endBytes.get(),
                        (SystemClock.elapsedRealtime() - startTime) * BYTES_PER_SECOND / 1000 / 2 * 2);
                if (dataSize >= allowed) {
                    Thread.sleep(10);
                    continue;
                }
                int count = record.read(samples, 0, (int) Math.min(samples.length, (allowed - dataSize) / 2));
                if (count < 0) {
                    Log.e(TAG, "读取录音数据失败: " + count);
                    break;
                }
                double sum = 0;
                for (int i = 0; i < count; i++) {
                    sum += (double) samples[i] * samples[i];
                    bytes[i * 2] = (byte) samples[i];
                    bytes[i * 2 + 1] = (byte) (samples[i] >> 8);
                }
                if (count > 0) {
                    mLevel = (int) (10 * Math.log10(1 + Math.sqrt(sum / count)));
                }
                out.write(bytes, 0, count * 2);
                dataSize += count * 2L;
            }
            out.seek(0);
            out.write(wavHeader(dataSize));
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "写录音文件失败: " + e.getMessage(), e);
        } finally {
            try {
                record.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "停止录音设备失败: " + e.getMessage());
            }
            record.release();
        }
    }

    private static byte[] wavHeader(long dataSize) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put(new byte[]{'R', 'I', 'F', 'F'});
        header.putInt((int) (36 + dataSize));
        header.put(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
        header.putInt(16);
        header.putShort((short) 1);
        header.putShort((short) 1);
        header.putInt(SAMPLE_RATE);
        header.putInt(BYTES_PER_SECOND);
        header.putShort((short) 2);
        header.putShort((short) 16);
        header.put(new byte[]{'d', 'a', 't', 'a'});
        header.putInt((int) dataSize);
        return header.array();
    }
}
