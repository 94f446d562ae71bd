/*
 * Immutable carrier for one recording path, set once at construction and only read afterwards.
 */
package com.example.zuizhongban.flow;

/**
 * 录音结束后请求变声的事件，url 为录音文件路径
 */
public class RequestEvent {
    private String url;

    public RequestEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
