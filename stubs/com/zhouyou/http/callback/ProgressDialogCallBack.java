// Stand-in for the RxEasyHttp library's ProgressDialogCallBack, written for this project.
package com.zhouyou.http.callback;

import android.app.Dialog;

/**
 * 请求期间显示 progressDialog 给出的对话框（isShowProgress 为 true 且对话框不为 null 时），结束后关闭。
 * isCancel 决定对话框能否被返回键取消。
 */
public abstract class ProgressDialogCallBack<T> extends CallBack<T> {

    private final Dialog mDialog;
    private final boolean isShowProgress;

    public ProgressDialogCallBack(IProgressDialog progressDialog, boolean isShowProgress, boolean isCancel) {
        this.mDialog = progressDialog != null ? progressDialog.getDialog() : null;
        this.isShowProgress = isShowProgress;
        if (mDialog != null) {
            mDialog.setCancelable(isCancel);
        }
    }

    @Override
    public void onStart() {
        if (isShowProgress && mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    @Override
    public void onCompleted() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
