// Stand-in for the RxEasyHttp library's PostRequest, written for this project (requests go through OkHttp).
package com.zhouyou.http.request;

import com.zhouyou.http.callback.ProgressResponseCallBack;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/** POST 请求：只有文字参数时为表单，有文件参数时为 multipart/form-data。 */
public class PostRequest extends BaseRequest<PostRequest> {

    private static final MediaType OCTET_STREAM = MediaType.get("application/octet-stream");

    private final Map<String, File> files = new LinkedHashMap<>();

    public PostRequest(String url) {
        super(url);
    }

    /** 文件参数，使请求体成为 multipart。本项目传入的 callback 为 null，上传进度不回报。 */
    public PostRequest params(String key, File file, ProgressResponseCallBack callback) {
        files.put(key, file);
        return this;
    }

    @Override
    protected Request buildRequest(HttpUrl httpUrl, Map<String, String> params) {
        RequestBody body;
        if (files.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                form.add(entry.getKey(), entry.getValue());
            }
            body = form.build();
        } else {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> entry : params.entrySet()) {
                multipart.addFormDataPart(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, File> entry : files.entrySet()) {
                File file = entry.getValue();
                multipart.addFormDataPart(entry.getKey(), file.getName(), RequestBody.create(file, OCTET_STREAM));
            }
            body = multipart.build();
        }
        return new Request.Builder().url(httpUrl).post(body).build();
    }
}
