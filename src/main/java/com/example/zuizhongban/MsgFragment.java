/*
 * Shows the signed-in user's name, status and device details from the shared static
 * MyApplication.mUserData, or a sign-in prompt when it is null. Tapping the user area opens
 * SmsLoginActivity only while signed out. Logging out clears both the static field and the stored
 * "user" entry. updateUserInfo reads the views bound in onCreateView, and onResume calls it, so
 * the screen picks up a login finished in another activity.
 */
package com.example.zuizhongban;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.example.zuizhongban.activity.BecomeMemberActivity;
import com.example.zuizhongban.activity.SmsLoginActivity;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.util.SharePreferenceUtils;

/**
 * “我的”标签页：用户信息、会员入口和退出登录。未登录时点击用户信息进入登录页。
 */
public class MsgFragment extends Fragment {

    private TextView tv_display_name, tv_status, tv_data;
    private LinearLayout layout_logout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_msg_new, container, false);

        tv_display_name = view.findViewById(R.id.tv_display_name);
        tv_status = view.findViewById(R.id.tv_status);
        tv_data = view.findViewById(R.id.tv_data);
        layout_logout = view.findViewById(R.id.layout_logout);

        // When a user is signed in this tap does nothing, so the login screen cannot be reopened
        // over an active session.
        view.findViewById(R.id.layout_user_info).setOnClickListener(v -> {
            if (MyApplication.mUserData == null) {
                startActivity(new Intent(getContext(), SmsLoginActivity.class));
            }
        });

        view.findViewById(R.id.layout_vip).setOnClickListener(v ->
                startActivity(new Intent(getContext(), BecomeMemberActivity.class)));

        layout_logout.setOnClickListener(v -> {
            MyApplication.mUserData = null;
            // Writing an empty string rather than removing the key keeps the same "user" entry
            // that SmsLoginActivity writes the server JSON into.
            SharePreferenceUtils.put(getContext(), "user", "");
            Log.d("MsgFragment", "用户已退出登录");
            Toast.makeText(getContext(), "已退出登录", Toast.LENGTH_SHORT).show();
            // Refresh right away, because a click on a fragment that is already resumed is not
            // followed by onResume; this hides the logout row and the device data.
            updateUserInfo();
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 登录页返回后刷新
        updateUserInfo();
    }

    /**
     * Must run after onCreateView has bound the views. A null user switches to the signed-out
     * texts and hides device data and logout; otherwise all three text views are filled from the
     * bean.
     */
    private void updateUserInfo() {
        UserDetaiBean user = MyApplication.mUserData;
        if (user == null) {
            tv_display_name.setText("未登录");
            tv_status.setText("点击登录");
            tv_data.setVisibility(View.GONE);
            layout_logout.setVisibility(View.GONE);
        } else {
            tv_display_name.setText(user.getDisplayName());
            tv_status.setText(user.getDetailedUserStatus());
            tv_data.setText(user.getFullDeviceInfo());
            tv_data.setVisibility(View.VISIBLE);
            layout_logout.setVisibility(View.VISIBLE);
        }
    }
}
