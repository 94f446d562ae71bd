/*
 * Immutable pair of a numeric recording stage and a file path. Both are fixed at construction, and
 * the type value is not validated.
 */
package com.example.zuizhongban.flow;

/**
 * 录音事件
 * type：1 开始录音，2 停止录音，3 录音完成，4 录音失败；url 为录音文件路径
 */
public class RecordEvent {
    private int type;
    private String url;

    public RecordEvent(int type, String url) {
        this.type = type;
        this.url = url;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
