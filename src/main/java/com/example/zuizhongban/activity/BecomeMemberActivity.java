/*
 * Lets a signed-in user pick one of three plans and sends the choice to the /pay endpoint through
 * EasyHttp. selectPlan keeps the chosen key in selectedPlan and highlights the matching card, and
 * pay reads that field when it builds the request. A user who is not signed in is sent to
 * SmsLoginActivity and no request is made. Of the server reply, the msg field is displayed and the
 * paid flag is only logged.
 */
package com.example.zuizhongban.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;

import org.json.JSONObject;

/**
 * 开通会员：选择套餐后向服务器发起支付（/pay）。支付结果只做显示，会员状态不在本地修改。
 */
public class BecomeMemberActivity extends AppCompatActivity {

    private View card_monthly, card_yearly, card_lifetime;
    private TextView tv_status;
    /**
     * One of "monthly", "yearly" or "lifetime", the same keys that are sent as the plan parameter;
     * the default is monthly.
     */
    private String selectedPlan = "monthly";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_become_member);

        card_monthly = findViewById(R.id.card_monthly);
        card_yearly = findViewById(R.id.card_yearly);
        card_lifetime = findViewById(R.id.card_lifetime);
        tv_status = findViewById(R.id.tv_status);

        card_monthly.setOnClickListener(v -> selectPlan("monthly"));
        card_yearly.setOnClickListener(v -> selectPlan("yearly"));
        card_lifetime.setOnClickListener(v -> selectPlan("lifetime"));
        findViewById(R.id.btn_pay).setOnClickListener(v -> pay());

        // Runs the highlight once for the default plan, so it is marked before any tap.
        selectPlan(selectedPlan);
    }

    /**
     * Each card is compared with plan on its own, so an unknown key leaves all three cards white
     * while still being stored and sent.
     */
    private void selectPlan(String plan) {
        selectedPlan = plan;
        int normal = Color.parseColor("#FFFFFF");
        int selected = Color.parseColor("#FFE0B2");
        card_monthly.setBackgroundColor("monthly".equals(plan) ? selected : normal);
        card_yearly.setBackgroundColor("yearly".equals(plan) ? selected : normal);
        card_lifetime.setBackgroundColor("lifetime".equals(plan) ? selected : normal);
    }

    private void pay() {
        if (MyApplication.mUserData == null) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, SmsLoginActivity.class));
            return;
        }
        tv_status.setText("正在支付...");
        // The phone parameter carries the signed-in bean's name field; plan is whatever selectPlan
        // stored last.
        EasyHttp.post("/pay")
                .params("phone", MyApplication.mUserData.name)
                .params("plan", selectedPlan)
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        Log.e("BecomeMember", "支付请求失败: " + e.getCode() + ", " + e.getMessage());
                        tv_status.setText("支付未完成，请稍后重试");
                        Toast.makeText(BecomeMemberActivity.this, "支付未完成", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(String response) {
                        Log.d("BecomeMember", "支付结果: " + response);
                        // Fallback text, kept when the body is not JSON or has no msg field. For
                        // example, a body of "ok" fails to parse and this default is shown.
                        String msg = "支付未完成";
                        try {
                            JSONObject json = new JSONObject(response);
                            // paid only reaches the log; the text shown on screen comes solely
                            // from msg.
                            Log.d("BecomeMember", "paid=" + json.optBoolean("paid", false));
                            msg = json.optString("msg", msg);
                        } catch (Exception e) {
                            Log.e("BecomeMember", "解析支付结果失败: " + e.getMessage());
                        }
                        tv_status.setText(msg);
                        Toast.makeText(BecomeMemberActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
