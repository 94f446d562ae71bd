// Stand-in for the RxEasyHttp library's EasyHttp entry point, written for this project (requests go through OkHttp).
package com.zhouyou.http;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.zhouyou.http.request.GetRequest;
import com.zhouyou.http.request.PostRequest;

import okhttp3.OkHttpClient;

/**
 * 网络请求入口：EasyHttp.get(url) / EasyHttp.post(url) 建请求，execute 在 OkHttp 的线程里发出，
 * 回调在主线程。相对地址按请求的 baseUrl(..)，没有时按 setBaseUrl 设的全局地址解析。
 */
public final class EasyHttp {

    private static EasyHttp sInstance;

    private final OkHttpClient mOkHttpClient = new OkHttpClient();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mBaseUrl;

    private EasyHttp() {
    }

    /** 建立全局实例；本项目的请求不需要 Application 里的其它东西。 */
    public static void init(Application app) {
        getInstance();
    }

    public static synchronized EasyHttp getInstance() {
        if (sInstance == null) {
            sInstance = new EasyHttp();
        }
        return sInstance;
    }

    public EasyHttp setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
        return this;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    public Handler getMainHandler() {
        return mMainHandler;
    }

    public static GetRequest get(String url) {
        return new GetRequest(url);
    }

    public static PostRequest post(String url) {
        return new PostRequest(url);
    }
}
