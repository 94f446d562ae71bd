/*
 * Uploads one local file with an HTTP PUT to a freshly generated object path and reports the URL
 * it was written to. uploadAudioFile builds that URL from MyApplication.server applied to the
 * storage base, then the type as a folder, then a random 32-character hex name that keeps the
 * file's extension. It enqueues the request on the shared OkHttpClient. Progress is reported only
 * as 0 before sending and 100 on success. The callbacks after that first onProgress run on
 * OkHttp's background thread, so UI code has to switch threads itself.
 */
package com.example.zuizhongban.util;

import android.content.Context;
import android.util.Log;

import com.example.zuizhongban.MyApplication;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 音频文件上传到对象存储：把文件内容 PUT 到 <存储地址>/<类型>/<唯一文件名>，成功后回调可读回的公网URL。
 * 回调在网络线程上执行。
 */
public class OSSUploadManager {
    private static final String TAG = "🌐OSS";
    private static final String OSS_BASE = "https://zuizhongban-audio.oss-cn-beijing.aliyuncs.com";

    /**
     * Created lazily by getInstance; the Context argument is never used, so the singleton holds no
     * reference to it.
     */
    private static OSSUploadManager instance;

    /**
     * One client for all uploads, so calls share its connection pool and threads.
     */
    private final OkHttpClient client = new OkHttpClient();

    public interface UploadCallback {
        void onSuccess(String publicUrl);
        void onFailure(String error);
        void onProgress(int progress);
    }

    private OSSUploadManager() {
    }

    public static synchronized OSSUploadManager getInstance(Context context) {
        if (instance == null) {
            instance = new OSSUploadManager();
        }
        return instance;
    }

    /**
     * 上传音频文件
     *
     * @param file     音频文件
     * @param type     音频类型（original / processed），作为存储目录
     * @param callback 上传结果回调
     */
    public void uploadAudioFile(File file, String type, UploadCallback callback) {
        String name = file.getName();
        // Keeps everything from the last dot on, so "voice.take1.m4a" gives ".m4a". A name with no
        // dot gets no extension, and a name ending in a dot keeps just ".".
        String extension = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')) : "";
        // Stripping the hyphens from the UUID leaves 32 hex characters, so a "processed" upload of
        // a.mp3 ends in "/processed/<32 hex>.mp3". The same string is both the PUT target and the
        // URL passed to onSuccess.
        String publicUrl = MyApplication.server(OSS_BASE) + "/" + type + "/"
                + UUID.randomUUID().toString().replace("-", "") + extension;
        Log.d(TAG, "📤 上传到: " + publicUrl);
        callback.onProgress(0);
        Request request = new Request.Builder()
                .url(publicUrl)
                .put(RequestBody.create(file, MediaType.parse("application/octet-stream")))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure("上传失败: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing first releases the connection; only the status code is read afterwards,
                // and it stays available on a closed response.
                response.close();
                if (response.isSuccessful()) {
                    callback.onProgress(100);
                    callback.onSuccess(publicUrl);
                } else {
                    callback.onFailure("上传失败，HTTP状态码: " + response.code());
                }
            }
        });
    }
}
