package com.example.zuizhongban.adapter;

import android.graphics.Color;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.example.zuizhongban.R;
import com.example.zuizhongban.bean.MainBean;

import java.util.List;

/**
 * 首页的变声角色卡片，显示角色名称和图标，选中项高亮
 */
public class VoiceCardAdapter extends BaseQuickAdapter<MainBean, BaseViewHolder> {

    public VoiceCardAdapter(int layoutResId, List<MainBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, MainBean item) {
        helper.setText(R.id.tv_voice_name, item.getName());
        helper.setImageResource(R.id.iv_voice_icon, MainAdapter.getIconRes(item.getImg()));
        helper.setTextColor(R.id.tv_voice_name, item.isSelect() ? Color.parseColor("#4A7BF7") : Color.parseColor("#333333"));
        helper.itemView.setBackgroundColor(item.isSelect() ? Color.parseColor("#E3ECFF") : Color.WHITE);
    }

    /**
     * 传回同一个列表时也刷新全部条目（取消选中后依赖此刷新）
     */
    @Override
    public void setNewData(List<MainBean> data) {
        if (data != null && data == getData()) {
            notifyDataSetChanged();
            return;
        }
        super.setNewData(data);
    }
}
