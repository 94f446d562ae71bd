/*
 * Reports each recording's lifecycle to the API server through OkHttp form posts.
 * createAudioRecord obtains a record id, and updateProcessedAudio and updateAuditResult then
 * attach data to that id. All requests go through post(), which resolves the base URL through
 * MyApplication.server at call time and enqueues the call. Every callback therefore runs on an
 * OkHttp worker thread, not the main thread. Only creation reports back to the caller; the two
 * updates just log the outcome.
 */
package com.example.zuizhongban.util;

import android.util.Log;

import com.example.zuizhongban.MyApplication;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 音频审核后台：每条原始录音在API服务器上有一条记录，记下原始URL、变声后URL和审核结果。
 */
public class AudioAuditBackendManager {
    private static final String TAG = "AudioAuditBackend";

    /**
     * Created lazily under the class lock in getInstance, so concurrent first calls still get one
     * instance and one shared OkHttpClient.
     */
    private static AudioAuditBackendManager instance;

    /**
     * Shared by every request, so connections and threads are pooled.
     */
    private final OkHttpClient client = new OkHttpClient();

    public interface AudioRecordCallback {
        void onSuccess(int recordId);
        void onError(String error);
    }

    private AudioAuditBackendManager() {
    }

    public static synchronized AudioAuditBackendManager getInstance() {
        if (instance == null) {
            instance = new AudioAuditBackendManager();
        }
        return instance;
    }

    /**
     * 创建音频记录，回调新记录的ID
     */
    public void createAudioRecord(String originalUrl, AudioRecordCallback callback) {
        post("audio/create", new FormBody.Builder().add("original_url", originalUrl), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError("请求失败: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check so that error reports include the
                // server's text. A 2xx body must be JSON with an integer id; otherwise the parse
                // error is reported.
                String body = response.body().string();
                try {
                    if (!response.isSuccessful()) {
                        callback.onError("HTTP状态码: " + response.code() + ", " + body);
                        return;
                    }
                    // The callback is invoked on the OkHttp thread, so a caller that touches views
                    // must switch to the main thread itself.
                    callback.onSuccess(new JSONObject(body).getInt("id"));
                } catch (Exception e) {
                    callback.onError("解析响应失败: " + e.getMessage());
                }
            }
        });
    }

    /**
     * 更新变声后音频的URL
     */
    public void updateProcessedAudio(int recordId, String processedUrl) {
        post("audio/processed", new FormBody.Builder()
                .add("id", String.valueOf(recordId))
                .add("processed_url", processedUrl), logCallback("更新变声音频", recordId));
    }

    /**
     * 更新审核结果
     */
    public void updateAuditResult(int recordId, String status, String reason) {
        // A null reason is sent as an empty string, so the form always carries the field.
        post("audio/audit", new FormBody.Builder()
                .add("id", String.valueOf(recordId))
                .add("status", status)
                .add("reason", reason != null ? reason : ""), logCallback("更新审核结果", recordId));
    }

    private void post(String path, FormBody.Builder form, Callback callback) {
        // API_BASE ends with a slash and server() keeps that path, so paths here are written
        // without a leading slash, e.g. audio/create.
        Request request = new Request.Builder()
                .url(MyApplication.server(MyApplication.API_BASE) + path)
                .post(form.build())
                .build();
        client.newCall(request).enqueue(callback);
    }

    private Callback logCallback(String action, int recordId) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, action + "失败，ID: " + recordId + ", " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is not needed, so closing the response right away releases the
                // connection; the status code can still be read afterwards.
                response.close();
                if (response.isSuccessful()) {
                    Log.i(TAG, action + "成功，ID: " + recordId);
                } else {
                    Log.e(TAG, action + "失败，ID: " + recordId + ", HTTP状态码: " + response.code());
                }
            }
        };
    }
}
