/*
 * Binds MainBean items to list rows for BaseQuickAdapter: the name, an icon chosen by getIconRes,
 * and blue text on a light blue background for the selected item. Selection is read from each
 * bean's select flag, so callers change selection by flipping flags and passing the list back
 * through setNewData.
 */
package com.example.zuizhongban.adapter;

import android.graphics.Color;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.example.zuizhongban.R;
import com.example.zuizhongban.bean.MainBean;

import java.util.List;

/**
 * 变声角色列表（悬浮窗与首页卡片），显示角色名称和图标，选中项高亮
 */
public class MainAdapter extends BaseQuickAdapter<MainBean, BaseViewHolder> {

    public MainAdapter(int layoutResId, List<MainBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, MainBean item) {
        helper.setText(R.id.tv_name, item.getName());
        helper.setImageResource(R.id.iv, getIconRes(item.getImg()));
        helper.setTextColor(R.id.tv_name, item.isSelect() ? Color.parseColor("#4A7BF7") : Color.parseColor("#333333"));
        // Both the text color and the background are set in each branch, so a recycled row never
        // keeps the previous item's highlight.
        helper.itemView.setBackgroundColor(item.isSelect() ? Color.parseColor("#E3ECFF") : Color.WHITE);
    }

    /**
     * 传回同一个列表时也刷新全部条目（取消选中后依赖此刷新）
     */
    @Override
    public void setNewData(List<MainBean> data) {
        // Only the same list instance takes this path; a different list or null goes to the base
        // adapter's replacement logic.
        if (data != null && data == getData()) {
            notifyDataSetChanged();
            return;
        }
        super.setNewData(data);
    }

    /**
     * img 为数字时是图片资源 id，否则使用默认图标
     */
    private static int getIconRes(String img) {
        if (img != null) {
            try {
                // Any string that Integer.parseInt accepts is used as the resource id, e.g. "42"
                // becomes 42; null, "" or "abc" fall through to the default icon.
                return Integer.parseInt(img);
            } catch (NumberFormatException ignored) {
            }
        }
        return R.drawable.ic_voice_default;
    }
}
