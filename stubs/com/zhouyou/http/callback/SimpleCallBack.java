// Stand-in for the RxEasyHttp library's SimpleCallBack, written for this project.
package com.zhouyou.http.callback;

public abstract class SimpleCallBack<T> extends CallBack<T> {
}
