/*
 * Gates an action on a moderation flag the caller already holds, logging a warning and optionally
 * showing a toast when the flag is false.
 */
package com.example.zuizhongban.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * 音频审核状态检查
 * 播放、发送、保存前调用，未通过审核时给出提示。
 */
public class AudioModerationChecker {
    private static final String TAG = "AudioModerationChecker";

    public static boolean checkModerationStatus(boolean passed, Context context) {
        // Shows the toast by default.
        return checkModerationStatus(passed, context, true);
    }

    /**
     * @param passed    音频是否已通过审核
     * @param showToast 未通过时是否弹出提示
     * @return 即 passed
     */
    public static boolean checkModerationStatus(boolean passed, Context context, boolean showToast) {
        // The flag is returned unchanged. A null context only suppresses the toast; the log line
        // is still written.
        if (!passed) {
            Log.w(TAG, "音频正在审核中或未通过审核");
            if (showToast && context != null) {
                Toast.makeText(context, "音频正在审核中或未通过审核，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        }
        return passed;
    }
}
