/*
 * Decides at startup whether to prompt the signed-in user to buy or renew VIP, and shows the
 * prompt at most once per calendar day. checkAndShow gives up for a finishing activity, an already
 * visible dialog, no user, an admin or a valid VIP. It then compares today's date with the one
 * saved through SharePreferenceUtils. The date is saved before show runs, so the day counts as
 * used even if the dialog is dismissed at once. show builds a centred, full-width dialog whose
 * confirm button opens BecomeMemberActivity.
 */
package com.example.zuizhongban.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.activity.BecomeMemberActivity;
import com.example.zuizhongban.bean.UserDetaiBean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * VIP开通提示弹窗：已登录、非管理员，且不是VIP或VIP已过期的用户，每天最多显示一次
 */
public class VipStartupDialog {
    private static final String TAG = "VipDialog";
    // 上次显示弹窗的日期（yyyy-MM-dd）
    private static final String KEY_LAST_SHOW_DATE = "vip_dialog_last_date";

    private final Activity activity;
    private Dialog dialog;

    public VipStartupDialog(Activity activity) {
        this.activity = activity;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void checkAndShow() {
        if (activity.isFinishing() || isShowing()) {
            return;
        }
        UserDetaiBean user = MyApplication.mUserData;
        if (user == null || user.isAdmin) {
            Log.d(TAG, "用户未登录或为管理员，不显示VIP弹窗");
            return;
        }
        // expired is true only for vip == 1 with a past date; any other vip value leaves it false,
        // and that user is prompted as a non-member.
        boolean expired = user.vip == 1 && isVipExpired(user.vip_date);
        if (user.vip == 1 && !expired) {
            Log.d(TAG, "用户是有效VIP，不显示VIP弹窗");
            return;
        }
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        // With nothing stored, the default comes back, which never equals a formatted date, so the
        // first check of the day passes.
        if (today.equals(SharePreferenceUtils.get(activity, KEY_LAST_SHOW_DATE, ""))) {
            Log.d(TAG, "今天已显示过VIP弹窗");
            return;
        }
        SharePreferenceUtils.put(activity, KEY_LAST_SHOW_DATE, today);
        // The flag decides only the message: a lapsed VIP is asked to renew, anyone else to join.
        show(expired);
    }

    private void show(boolean expired) {
        View mView = LayoutInflater.from(activity).inflate(R.layout.dialog_vip_startup, null);
        TextView tv_msg = mView.findViewById(R.id.tv_msg);
        TextView tv_cancel = mView.findViewById(R.id.tv_cancel);
        TextView tv_confirm = mView.findViewById(R.id.tv_confirm);

        tv_msg.setText(expired ? "您的VIP会员已过期，续费后可继续使用全部变声功能" : "开通VIP会员，解锁全部变声角色");

        dialog = new Dialog(activity, R.style.ActionSheetDialogStyle);
        Window window = dialog.getWindow();
        window.setContentView(mView);
        window.setGravity(Gravity.CENTER);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Touching outside dismisses the dialog just as cancel does.
        dialog.setCanceledOnTouchOutside(true);

        tv_cancel.setOnClickListener(v -> dialog.dismiss());
        tv_confirm.setOnClickListener(v -> {
            dialog.dismiss();
            activity.startActivity(new Intent(activity, BecomeMemberActivity.class));
        });
        dialog.show();
        Log.d(TAG, "显示VIP开通弹窗");
    }

    /**
     * vip_date（yyyy-MM-dd HH:mm:ss 或 yyyy-MM-dd）已过去时为true；为空或无法解析时视为未过期
     */
    private boolean isVipExpired(String vipDate) {
        if (vipDate == null || vipDate.isEmpty()) {
            return false;
        }
        // The full timestamp pattern is tried first because parse(String) need not consume the
        // whole text, so the date-only pattern would also accept a full timestamp and drop its
        // time.
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                Date date = new SimpleDateFormat(pattern, Locale.getDefault()).parse(vipDate);
                // Length 10 identifies the date-only pattern. Its parsed value is midnight at the
                // start of that day, so adding 24 hours makes a date D expire at the midnight that
                // starts D+1.
                if (pattern.length() == 10) {
                    // 只有日期时，到期日当天仍有效
                    return date.getTime() + 24L * 60 * 60 * 1000 <= System.currentTimeMillis();
                }
                return date.getTime() <= System.currentTimeMillis();
            } catch (ParseException e) {
                // 尝试下一种格式
            }
        }
        // Reached when neither pattern matches; the user then counts as a current VIP and
        // checkAndShow shows nothing.
        Log.w(TAG, "无法解析VIP到期时间: " + vipDate);
        return false;
    }
}
