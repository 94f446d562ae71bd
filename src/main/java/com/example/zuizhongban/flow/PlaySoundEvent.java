/*
 * Immutable carrier for one playback request; its only state is the path set at construction.
 */
package com.example.zuizhongban.flow;

/**
 * 播放事件，url 为要播放的文件路径，为 null 时停止播放
 */
public class PlaySoundEvent {
    private String url;

    public PlaySoundEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
