// Stand-in for the RxEasyHttp library's request base class, written for this project (requests go through OkHttp).
package com.zhouyou.http.request;

import android.os.Handler;

import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.CallBack;
import com.zhouyou.http.exception.ApiException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * GetRequest 与 PostRequest 共用的设置和 execute。超时以毫秒计，0 表示用 OkHttp 的默认值。
 */
public abstract class BaseRequest<R extends BaseRequest<R>> {

    protected final String url;
    protected final Map<String, String> params = new LinkedHashMap<>();
    private String baseUrl;
    private long readTimeOut;
    private long writeTimeOut;
    private long connectTimeout;
    private boolean timeStamp;
    // 本项目没有令牌来源，这个开关只记下，不加任何参数。
    private boolean accessToken;

    protected BaseRequest(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    private R self() {
        return (R) this;
    }

    public R baseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return self();
    }

    public R readTimeOut(long readTimeOut) {
        this.readTimeOut = readTimeOut;
        return self();
    }

    public R writeTimeOut(long writeTimeOut) {
        this.writeTimeOut = writeTimeOut;
        return self();
    }

    public R connectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
        return self();
    }

    /** true 时发出请求前加 timeStamp 参数（当前毫秒数）。 */
    public R timeStamp(boolean timeStamp) {
        this.timeStamp = timeStamp;
        return self();
    }

    public R accessToken(boolean accessToken) {
        this.accessToken = accessToken;
        return self();
    }

    public R params(String key, String value) {
        params.put(key, value);
        return self();
    }

    /** 由解析好的地址和参数建 OkHttp 请求。 */
    protected abstract Request buildRequest(HttpUrl httpUrl, Map<String, String> params);

    /**
     * 发出请求。callBack 全部在主线程调用：HTTP 状态码 >= 400 为 onError(ApiException(状态码, 响应体或状态行))，
     * 没有回应时为 onError(ApiException(-1, "异常类名: 信息"))，否则 onSuccess(响应体)。
     */
    public void execute(final CallBack<String> callBack) {
        final Handler handler = EasyHttp.getInstance().getMainHandler();
        handler.post(callBack::onStart);

        Request request;
        try {
            Map<String, String> allParams = new LinkedHashMap<>(params);
            if (timeStamp) {
                allParams.put("timeStamp", String.valueOf(System.currentTimeMillis()));
            }
            request = buildRequest(resolveUrl(), allParams);
        } catch (RuntimeException e) {
            deliverError(handler, callBack, new ApiException(-1, e.toString()));
            return;
        }

        OkHttpClient.Builder builder = EasyHttp.getInstance().getOkHttpClient().newBuilder();
        if (readTimeOut > 0) {
            builder.readTimeout(readTimeOut, TimeUnit.MILLISECONDS);
        }
        if (writeTimeOut > 0) {
            builder.writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS);
        }
        if (connectTimeout > 0) {
            builder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
        }
        builder.build().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(handler, callBack, new ApiException(-1, e.toString()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                final int code = response.code();
                final String body;
                try {
                    body = response.body() != null ? response.body().string() : "";
                } catch (IOException e) {
                    deliverError(handler, callBack, new ApiException(-1, e.toString()));
                    return;
                } finally {
                    response.close();
                }
                if (code >= 400) {
                    String message = !body.isEmpty() ? body : ("HTTP " + code + " " + response.message()).trim();
                    deliverError(handler, callBack, new ApiException(code, message));
                    return;
                }
                handler.post(() -> {
                    callBack.onSuccess(body);
                    callBack.onCompleted();
                });
            }
        });
    }

    private static void deliverError(Handler handler, final CallBack<String> callBack, final ApiException e) {
        handler.post(() -> {
            callBack.onError(e);
            callBack.onCompleted();
        });
    }

    private HttpUrl resolveUrl() {
        String base = baseUrl != null ? baseUrl : EasyHttp.getInstance().getBaseUrl();
        HttpUrl resolved = base != null ? HttpUrl.get(base).resolve(url) : HttpUrl.parse(url);
        if (resolved == null) {
            throw new IllegalArgumentException("无法解析的地址: " + url);
        }
        return resolved;
    }
}
