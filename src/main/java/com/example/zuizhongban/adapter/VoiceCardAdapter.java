/*
 * Adds no behavior to MainAdapter: binding, highlighting and setNewData all come from it, and only
 * the layout id passed in differs.
 */
package com.example.zuizhongban.adapter;

import com.example.zuizhongban.bean.MainBean;

import java.util.List;

/**
 * 首页的变声角色卡片，显示角色名称和图标，选中项高亮（与悬浮窗列表相同，布局不同）
 */
public class VoiceCardAdapter extends MainAdapter {

    public VoiceCardAdapter(int layoutResId, List<MainBean> data) {
        super(layoutResId, data);
    }
}
