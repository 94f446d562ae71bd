/*
 * Checks when MainTabActivity shows its VIP prompt, advancing the looper by whole seconds so the
 * delayed prompt can appear. A non-VIP user who accepts the agreement is prompted; confirming
 * opens the membership screen, and a resume on the same day shows nothing new. A current VIP, a
 * VIP with an unparseable date and an admin get no dialog on resume, while a VIP whose date has
 * passed gets the expired message.
 */
package com.example.zuizhongban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.example.zuizhongban.activity.BecomeMemberActivity;
import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

/** The VIP prompt as MainTabActivity shows it: after the agreement and on each resume. */
@RunWith(RobolectricTestRunner.class)
public class VipPromptTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        MyApplication.mUserData = null;
    }

    /**
     * Builds a user with only the fields the prompt depends on: VIP flag, VIP date and admin flag.
     */
    private static UserDetaiBean user(int vip, String vipDate, boolean admin) {
        UserDetaiBean u = new UserDetaiBean();
        u.name = "13800000000";
        u.vip = vip;
        u.vip_date = vipDate;
        u.isAdmin = admin;
        return u;
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(R.id.tv_msg)).getText().toString();
    }

    @Test
    public void nonVipIsPromptedAfterTheAgreementOncePerDay() {
        // The user comes from preferences and "fi" is not set, so the agreement dialog appears
        // before any prompt.
        SharePreferenceUtils.put(app, "user", new Gson().toJson(user(0, null, false)));
        ActivityController<MainTabActivity> c = Robolectric.buildActivity(MainTabActivity.class).setup();
        idle(1);
        Dialog agreement = ShadowDialog.getLatestDialog();
        agreement.findViewById(R.id.tv_confirm).performClick();
        // Three seconds after accepting is enough for the prompt to show; assertNotSame then shows
        // that it is a new dialog.
        idle(3);
        Dialog vip = ShadowDialog.getLatestDialog();
        assertNotSame(agreement, vip);
        assertEquals(true, vip.isShowing());
        assertEquals("开通VIP会员，解锁全部变声角色", message(vip));

        // Confirming closes the prompt and starts BecomeMemberActivity.
        vip.findViewById(R.id.tv_confirm).performClick();
        assertEquals(false, vip.isShowing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(BecomeMemberActivity.class.getName(), next.getComponent().getClassName());

        // the same day a resume shows nothing more
        c.pause().resume();
        idle(3);
        assertSame(vip, ShadowDialog.getLatestDialog());
    }

    @Test
    public void vipAndAdminAreNotPromptedButAnExpiredVipIs() {
        // "fi" skips the agreement, so any dialog here would be the VIP prompt, and assertNull at
        // the end shows none appeared.
        SharePreferenceUtils.put(app, "fi", true);
        // Today's date in yyyy-MM-dd, formatted with the device's default locale.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        MyApplication.mUserData = user(1, today, false);  // a date alone is valid through that day
        ActivityController<MainTabActivity> c = Robolectric.buildActivity(MainTabActivity.class).setup();
        idle(3);
        // A far-future date, a date that cannot be parsed and an admin who is not VIP must all
        // start no prompt.
        UserDetaiBean[] quiet = {
                user(1, "2999-01-01 00:00:00", false),
                user(1, "无效日期", false),
                user(0, null, true),
        };
        // Each user is swapped into mUserData, and a pause and resume runs the check again for
        // that user.
        for (UserDetaiBean u : quiet) {
            MyApplication.mUserData = u;
            c.pause().resume();
            idle(3);
        }
        assertNull(ShadowDialog.getLatestDialog());

        // A VIP whose date is in the past gets the expired message instead of the join message.
        MyApplication.mUserData = user(1, "2020-01-01 00:00:00", false);
        c.pause().resume();
        idle(3);
        Dialog vip = ShadowDialog.getLatestDialog();
        assertEquals(true, vip.isShowing());
        assertEquals("您的VIP会员已过期，续费后可继续使用全部变声功能", message(vip));
    }
}
