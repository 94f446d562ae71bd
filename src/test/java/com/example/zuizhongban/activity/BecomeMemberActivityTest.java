/*
 * Robolectric tests of BecomeMemberActivity's pay button, once for a non-member and once with no
 * user, both against the local server started once for the class. They check the status text, the
 * latest toast, the activity started next and that the stored user record is left as it was.
 */
package com.example.zuizhongban.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.TestSupport;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.google.gson.Gson;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Paying for membership: the billing answers unpaid, the screen says so, and the user stays a regular user. */
@RunWith(RobolectricTestRunner.class)
public class BecomeMemberActivityTest {

    /**
     * The user record as JSON with vip 0; it is parsed into mUserData and also written as the
     * "user" preference so both copies can be checked after paying.
     */
    private static final String USER = "{\"id\":7,\"name\":\"13800138000\",\"nick\":\"用户8000\",\"vip\":0,\"isAdmin\":false}";

    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

    @Test
    public void payingAnswersUnpaidAndTheUserStaysNotVip() throws Exception {
        UserDetaiBean user = new Gson().fromJson(USER, UserDetaiBean.class);
        MyApplication.mUserData = user;
        BecomeMemberActivity activity = Robolectric.buildActivity(BecomeMemberActivity.class).setup().get();
        // Written after setup, so the final assertion compares it with what is stored once the
        // payment attempt ends.
        SharePreferenceUtils.put(activity, "user", USER);
        TextView status = activity.findViewById(R.id.tv_status);

        // Chooses the lifetime plan before paying.
        activity.findViewById(R.id.card_lifetime).performClick();
        activity.findViewById(R.id.btn_pay).performClick();
        assertEquals("正在支付...", status.getText().toString());
        // The status moves from the paying text to the unpaid text within 5000 ms once the billing
        // reply comes back.
        assertTrue(TestSupport.await(() -> "支付未完成".contentEquals(status.getText()), 5000));
        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());

        // Same object and vip still 0: the unpaid result leaves the in-memory user as it was.
        assertSame(user, MyApplication.mUserData);
        assertEquals(0, MyApplication.mUserData.vip);
        assertEquals(USER, SharePreferenceUtils.get(activity, "user", ""));
    }

    @Test
    public void payingLoggedOutAsksToLogIn() {
        MyApplication.mUserData = null;
        BecomeMemberActivity activity = Robolectric.buildActivity(BecomeMemberActivity.class).setup().get();
        // With no user the pay button shows the login toast, opens SmsLoginActivity and leaves the
        // status text empty.
        activity.findViewById(R.id.btn_pay).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(SmsLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", ((TextView) activity.findViewById(R.id.tv_status)).getText().toString());
    }
}
