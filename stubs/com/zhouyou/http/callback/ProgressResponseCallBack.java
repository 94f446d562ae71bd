// Stand-in for the RxEasyHttp library's upload progress callback, written for this project.
package com.zhouyou.http.callback;

/** PostRequest.params(key, File, callback) 的上传进度回调类型（本项目传 null）。 */
public interface ProgressResponseCallBack {
    void onResponseProgress(long bytesWritten, long contentLength, boolean done);
}
