// Stand-in for the LQRAudioRecord library's IAudioRecordListener, written for this project.
package com.lqr.audio;

import android.net.Uri;

/** AudioRecordManager 在主线程调用的录音提示与结果回调。 */
public interface IAudioRecordListener {

    /** 开始录音，建立提示界面。 */
    void initTipView();

    /** 录音的最后 10 秒，counter 为剩余秒数。 */
    void setTimeoutTipView(int counter);

    /** 正在录音（开始时，以及 continueRecord 之后）。 */
    void setRecordingTipView();

    /** 录音不足 1 秒，这段录音已删除。 */
    void setAudioShortTipView();

    /** willCancelRecord 之后：松开即取消。 */
    void setCancelTipView();

    /** 关闭提示界面。 */
    void destroyTipView();

    void onStartRecord();

    /** 录音完成：audioPath 为 WAV 文件，duration 为秒数。 */
    void onFinish(Uri audioPath, int duration);

    /** 录音音量，约 0～45（RMS 振幅的 10·log10）。 */
    void onAudioDBChanged(int db);
}
