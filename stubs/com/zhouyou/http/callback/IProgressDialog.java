// Stand-in for the RxEasyHttp library's IProgressDialog, written for this project.
package com.zhouyou.http.callback;

import android.app.Dialog;

/** 给 ProgressDialogCallBack 提供请求期间显示的对话框。 */
public interface IProgressDialog {
    Dialog getDialog();
}
