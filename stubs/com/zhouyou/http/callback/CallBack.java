// Stand-in for the RxEasyHttp library's CallBack, written for this project.
package com.zhouyou.http.callback;

import com.zhouyou.http.exception.ApiException;

/**
 * 请求回调，全部在主线程调用：onStart 在请求发出前，之后 onSuccess 或 onError，最后 onCompleted。
 */
public abstract class CallBack<T> {

    public void onStart() {
    }

    public void onCompleted() {
    }

    public void onError(ApiException e) {
    }

    public abstract void onSuccess(T t);
}
