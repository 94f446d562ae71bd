/*
 * Sends a whole WAV file to a speech recognition endpoint and returns the first recognized text.
 * recognizeAudioFile reads the file, builds a JSON body with fixed format, rate and channel
 * values, and enqueues an OkHttp call. Every outcome, success or error, is posted to the main
 * thread through mainHandler. The callback is chosen when the call starts, so setCallback only
 * affects later calls. release cancels the most recent call and clears the default callback.
 */
package com.example.zuizhongban.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.example.zuizhongban.MyApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 百度语音识别（HTTP API，API Key 鉴权）：音频文件内容以 base64 放在JSON里提交，
 * API Key 放在 "Authorization: Bearer" 请求头中，无需 access_token。回调在主线程执行。
 */
public class BaiduSpeechRecognizer {
    private static final String TAG = "🎤BaiduSpeech";
    private static final String API_URL = "https://vop.baidu.com/pro_api";
    private static final String API_KEY = "YOUR_API_KEY";

    private final Context context;
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Default target, used when recognizeAudioFile is given a null callback.
     */
    private VoiceRecognitionCallback callback;
    /**
     * Holds only the latest call; starting another replaces it, so release can cancel just that
     * one.
     */
    private Call currentCall;

    public interface VoiceRecognitionCallback {
        void onRecognitionResult(String result);
        void onRecognitionError(String error);
    }

    public BaiduSpeechRecognizer(Context context) {
        this.context = context;
    }

    public void setCallback(VoiceRecognitionCallback callback) {
        this.callback = callback;
    }

    /**
     * 识别音频文件（16kHz 单声道 WAV）
     *
     * @param audioPath 音频文件路径
     * @param callback  结果回调，为 null 时使用 setCallback 设置的回调
     */
    public void recognizeAudioFile(String audioPath, VoiceRecognitionCallback callback) {
        // Chosen once, here. If both are null, results and errors are silently dropped by the null
        // checks in the posted runnables.
        VoiceRecognitionCallback target = callback != null ? callback : this.callback;
        File file = new File(audioPath);
        if (!file.exists()) {
            Log.e(TAG, "❌ 音频文件不存在: " + audioPath);
            deliverError(target, "FILE_NOT_FOUND: 音频文件不存在: " + audioPath);
            return;
        }
        String json;
        try {
            // The whole file is loaded into memory and encoded, so memory use grows with the
            // file's length. The audio is not checked to really be 16 kHz mono WAV.
            byte[] audio = Files.readAllBytes(file.toPath());
            JSONObject body = new JSONObject();
            body.put("format", "wav");
            body.put("rate", 16000);
            body.put("channel", 1);
            body.put("cuid", context.getPackageName());
            // len is the raw byte count, not the length of the base64 text.
            body.put("len", audio.length);
            // NO_WRAP keeps the base64 on one line, so no newline characters end up inside the
            // JSON string.
            body.put("speech", Base64.encodeToString(audio, Base64.NO_WRAP));
            json = body.toString();
        } catch (Exception e) {
            Log.e(TAG, "❌ 读取音频文件失败: " + e.getMessage(), e);
            deliverError(target, "读取音频文件失败: " + e.getMessage());
            return;
        }
        Log.i(TAG, "🚀 开始识别: " + file.getName() + " (" + file.length() + " 字节)");
        // The endpoint also goes through MyApplication.server, so its host can be redirected just
        // like the app's own API.
        Request request = new Request.Builder()
                .url(MyApplication.server(API_URL))
                .header("Authorization", "Bearer " + API_KEY)
                .post(RequestBody.create(json, MediaType.parse("application/json")))
                .build();
        currentCall = client.newCall(request);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "❌ HTTP请求失败: " + e.getMessage());
                deliverError(target, "HTTP请求失败: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read before the status check; a non-2xx reply reports only the status code and
                // discards the body.
                String body = response.body().string();
                if (!response.isSuccessful()) {
                    deliverError(target, "HTTP请求失败: 状态码 " + response.code());
                    return;
                }
                try {
                    JSONObject result = new JSONObject(body);
                    // A missing err_no throws and is reported as a parse error; any non-zero value
                    // is a recognition failure that carries err_msg.
                    int errNo = result.getInt("err_no");
                    if (errNo != 0) {
                        Log.e(TAG, "❌ 识别失败 err_no=" + errNo + ", err_msg=" + result.optString("err_msg"));
                        deliverError(target, "识别失败 err_no=" + errNo + ", err_msg=" + result.optString("err_msg"));
                        return;
                    }
                    JSONArray texts = result.optJSONArray("result");
                    // A missing or empty result array yields an empty string, which is still
                    // delivered as a success.
                    String text = texts != null && texts.length() > 0 ? texts.getString(0) : "";
                    Log.i(TAG, "✅ 识别结果: " + text);
                    mainHandler.post(() -> {
                        if (target != null) {
                            target.onRecognitionResult(text);
                        }
                    });
                } catch (Exception e) {
                    deliverError(target, "解析识别结果失败: " + e.getMessage());
                }
            }
        });
    }

    private void deliverError(VoiceRecognitionCallback target, String error) {
        // Posting to the main looper lets callers update views directly from onRecognitionError.
        mainHandler.post(() -> {
            if (target != null) {
                target.onRecognitionError(error);
            }
        });
    }

    public void release() {
        if (currentCall != null) {
            // OkHttp reports a canceled call through onFailure, so the target chosen for that call
            // may still receive an error after release; only the default callback is cleared here.
            currentCall.cancel();
            currentCall = null;
        }
        callback = null;
    }
}
