/*
 * Keeps the recording history as one Gson-encoded list under a single preferences key, newest
 * entry first. Each public method reads the whole list through loadList, changes it in memory and
 * writes it all back through saveList. clearAllHistory is the exception: it removes the key
 * directly. getHistoryList also marks each entry by whether its audio file is still on disk,
 * without saving the list.
 */
package com.example.zuizhongban.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.example.zuizhongban.bean.VoiceHistoryBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 变声录音历史记录管理
 * 历史记录以 JSON 列表保存在 SharedPreferences 中，最新的在最前面。
 */
public class VoiceHistoryManager {
    private static final String TAG = "VoiceHistoryManager";

    private static final String PREFS_NAME = "voice_history";
    private static final String KEY_HISTORY_LIST = "history_list";

    private SharedPreferences prefs;
    private Gson gson;

    public VoiceHistoryManager(Context context) {
        // The application context is kept so the manager holds no reference to an activity.
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.gson = new Gson();
    }

    /**
     * 添加一条历史记录（放在最前面）
     */
    public void addHistory(VoiceHistoryBean bean) {
        List<VoiceHistoryBean> list = loadList();
        // Inserting at index 0 keeps the list newest first. No id check is made, so adding the
        // same bean twice stores two entries.
        list.add(0, bean);
        saveList(list);
        Log.d(TAG, "添加历史记录: " + bean.getDisplayName() + "，共 " + list.size() + " 条");
    }

    /**
     * 获取历史记录列表，最新的在最前面，并刷新每条记录的文件存在状态
     */
    public List<VoiceHistoryBean> getHistoryList() {
        List<VoiceHistoryBean> list = loadList();
        for (VoiceHistoryBean bean : list) {
            // Recomputed on every read; an entry with no file path is marked missing.
            bean.setExists(bean.getFilePath() != null && new File(bean.getFilePath()).exists());
        }
        Log.d(TAG, "读取历史记录: " + list.size() + " 条");
        return list;
    }

    /**
     * 按 id 更新一条历史记录
     *
     * @return 找到并更新返回 true
     */
    public boolean updateHistory(VoiceHistoryBean bean) {
        List<VoiceHistoryBean> list = loadList();
        for (int i = 0; i < list.size(); i++) {
            // Only the first entry with a matching id is replaced; any later duplicates stay as
            // they were.
            if (list.get(i).getId().equals(bean.getId())) {
                list.set(i, bean);
                saveList(list);
                Log.d(TAG, "更新历史记录: " + bean.getDisplayName());
                return true;
            }
        }
        Log.w(TAG, "未找到要更新的历史记录: " + bean.getId());
        return false;
    }

    /**
     * 按 id 删除一条历史记录
     *
     * @return 找到并删除返回 true
     */
    public boolean deleteHistory(String id) {
        List<VoiceHistoryBean> list = loadList();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId().equals(id)) {
                // Only the first match is removed.
                VoiceHistoryBean removed = list.remove(i);
                saveList(list);
                Log.d(TAG, "删除历史记录: " + removed.getDisplayName());
                return true;
            }
        }
        Log.w(TAG, "未找到要删除的历史记录: " + id);
        return false;
    }

    /**
     * 清空所有历史记录
     */
    public void clearAllHistory() {
        // Once the key is gone, loadList returns an empty list.
        prefs.edit().remove(KEY_HISTORY_LIST).apply();
        Log.d(TAG, "已清空所有历史记录");
    }

    private List<VoiceHistoryBean> loadList() {
        String json = prefs.getString(KEY_HISTORY_LIST, null);
        if (json == null || json.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            // The TypeToken carries the generic element type, which a plain List.class would lose,
            // so Gson builds VoiceHistoryBean objects instead of maps.
            Type type = new TypeToken<List<VoiceHistoryBean>>() {}.getType();
            List<VoiceHistoryBean> list = gson.fromJson(json, type);
            return list != null ? list : new ArrayList<>();
        } catch (Exception e) {
            Log.e(TAG, "解析历史记录失败: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    private void saveList(List<VoiceHistoryBean> list) {
        prefs.edit().putString(KEY_HISTORY_LIST, gson.toJson(list)).apply();
    }
}
