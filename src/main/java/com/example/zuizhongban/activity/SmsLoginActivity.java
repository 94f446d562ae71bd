/*
 * Signs the user in with a phone number and a code sent by the server. Both buttons first pass
 * through checkPhone. sendCode posts only the phone, while login also posts the code and device
 * details from DeviceInfoUtil. On a reply that parses, the raw JSON is stored under "user", the
 * parsed bean becomes MyApplication.mUserData and the activity finishes, so the calling screen's
 * onResume shows the new state. Failures only produce a log line and a toast, and the user stays
 * on this screen.
 */
package com.example.zuizhongban.activity;

import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.util.DeviceInfoUtil;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.google.gson.Gson;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;

/**
 * 手机号验证码登录。登录成功后把服务器返回的用户JSON保存到 "user"，并设置 MyApplication.mUserData。
 */
public class SmsLoginActivity extends AppCompatActivity {

    private EditText et_phone, et_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_login);

        et_phone = findViewById(R.id.et_phone);
        et_code = findViewById(R.id.et_code);
        TextView tv_get_code = findViewById(R.id.tv_get_code);
        TextView btn_login = findViewById(R.id.btn_login);

        tv_get_code.setOnClickListener(v -> sendCode());
        btn_login.setOnClickListener(v -> login());
    }

    /**
     * 手机号为空或格式不对时提示并返回null
     */
    private String checkPhone() {
        // The input is trimmed first, so surrounding spaces do not fail the format check.
        String phone = et_phone.getText().toString().trim();
        if (phone.isEmpty()) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return null;
        }
        // The whole string must match: a 1 followed by exactly ten digits, 11 characters in total.
        // A 10-digit entry, or one that starts with another digit, is rejected.
        if (!phone.matches("1\\d{10}")) {
            Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
            return null;
        }
        return phone;
    }

    private void sendCode() {
        String phone = checkPhone();
        if (phone == null) {
            return;
        }
        // The reply body is only logged; any successful HTTP result is treated as a sent code.
        EasyHttp.post("/sendCode")
                .params("phone", phone)
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        Log.e("SmsLogin", "发送验证码失败: " + e.getCode() + ", " + e.getMessage());
                        Toast.makeText(SmsLoginActivity.this, "验证码发送失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(String response) {
                        Log.d("SmsLogin", "发送验证码成功: " + response);
                        Toast.makeText(SmsLoginActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void login() {
        String phone = checkPhone();
        if (phone == null) {
            return;
        }
        // The code is only checked for being non-empty; whether it is correct is decided by the
        // server.
        String code = et_code.getText().toString().trim();
        if (code.isEmpty()) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Device details go with every login attempt, and the API level is turned into a string
        // because these form parameters are strings.
        EasyHttp.post("/login")
                .params("phone", phone)
                .params("code", code)
                .params("device_model", DeviceInfoUtil.getDeviceModel())
                .params("device_brand", DeviceInfoUtil.getDeviceBrand())
                .params("device_android_version", DeviceInfoUtil.getAndroidVersion())
                .params("device_api_level", String.valueOf(DeviceInfoUtil.getApiLevel()))
                .params("device_fingerprint", DeviceInfoUtil.getDeviceFingerprint())
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        Log.e("SmsLogin", "登录失败: " + e.getCode() + ", " + e.getMessage());
                        Toast.makeText(SmsLoginActivity.this, "登录失败，请检查验证码", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(String response) {
                        // user stays null either when Gson throws on malformed JSON or when it
                        // returns null for an empty body, and both cases end in the same failure
                        // toast.
                        UserDetaiBean user = null;
                        try {
                            user = new Gson().fromJson(response, UserDetaiBean.class);
                        } catch (Exception e) {
                            Log.e("SmsLogin", "解析用户数据失败: " + e.getMessage());
                        }
                        if (user == null) {
                            Toast.makeText(SmsLoginActivity.this, "登录失败，请稍后重试", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The raw response is persisted, not a re-serialized bean, and it is
                        // stored before mUserData is set. finish then returns to the previous
                        // screen, whose onResume refreshes from mUserData.
                        SharePreferenceUtils.put(SmsLoginActivity.this, "user", response);
                        MyApplication.mUserData = user;
                        Log.d("SmsLogin", "登录成功: " + user.getDisplayName());
                        Toast.makeText(SmsLoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }
}
