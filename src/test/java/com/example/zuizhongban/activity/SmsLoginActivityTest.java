/*
 * Drives SmsLoginActivity against the shared stub server by typing into its fields and clicking
 * its views. The code the server sends is read from what the server prints to System.out: console
 * captures that output while a click runs and for a bounded time afterwards. Each test gets a new
 * activity with MyApplication.mUserData cleared. The tests then check toasts, whether the activity
 * finishes, the stored "user" preference and the static user.
 */
package com.example.zuizhongban.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.widget.EditText;

import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.TestSupport;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Sign-in by SMS code: the code from the server logs the user in; empty or malformed input sends nothing. */
@RunWith(RobolectricTestRunner.class)
public class SmsLoginActivityTest {

    private SmsLoginActivity activity;

    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

    @Before
    public void open() {
        // Reset first, because a successful login in an earlier test would leave the static user
        // set.
        MyApplication.mUserData = null;
        activity = Robolectric.buildActivity(SmsLoginActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Clicks, lets the main looper and the network run a while, and gives what the server printed meanwhile. */
    private static String console(Runnable action, long ms) throws Exception {
        // System.out is swapped for a UTF-8 buffer and restored in finally, so a failing action
        // cannot leave output captured.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            action.run();
            // The wait ends early once something was printed and a toast was shown, and otherwise
            // after ms; a timeout is not a failure here, because callers assert on the returned
            // text.
            TestSupport.await(() -> printed.size() > 0 && ShadowToast.shownToastCount() > 0, ms);
        } finally {
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void codeFromTheServerLogsTheUserInAndIsStored() throws Exception {
        type(R.id.et_phone, "13800138000");
        String printed = console(() -> click(R.id.tv_get_code), 5000);
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        // Captures the six digits the server printed after this phone number; the assertion
        // message shows all the output if none are found.
        Matcher code = Pattern.compile("验证码 13800138000: (\\d{6})").matcher(printed);
        assertTrue(printed, code.find());

        type(R.id.et_code, code.group(1));
        click(R.id.btn_login);
        // Finishing the activity is the sign of a completed login, polled up to 5 s.
        assertTrue(TestSupport.await(activity::isFinishing, 5000));
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());

        // The preference holds the user as JSON, parsed back with Gson.
        UserDetaiBean stored = new Gson().fromJson((String) SharePreferenceUtils.get(activity, "user", ""), UserDetaiBean.class);
        assertEquals("13800138000", stored.name);
        assertEquals(0, stored.vip);
        UserDetaiBean user = MyApplication.mUserData;
        assertEquals("13800138000", user.name);
        assertEquals(0, user.vip);
        assertFalse(user.isAdmin);
        // The device model and API level are taken from Build at login.
        assertEquals(Build.MODEL, user.device_model);
        assertEquals(Build.VERSION.SDK_INT, user.device_api_level);
    }

    @Test
    public void wrongCodeIsRefusedByTheServer() throws Exception {
        type(R.id.et_phone, "13900139000");
        type(R.id.et_code, "000000");
        click(R.id.btn_login);
        // Exactly one toast must appear: the server's refusal.
        assertTrue(TestSupport.await(() -> ShadowToast.shownToastCount() == 1, 5000));
        assertEquals("登录失败，请检查验证码", ShadowToast.getTextOfLatestToast());
        assertNull(MyApplication.mUserData);
        // A refused login writes nothing under "user".
        assertFalse(SharePreferenceUtils.contains(activity, "user"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emptyOrMalformedFieldsAreRefusedWithoutARequest() throws Exception {
        // An empty string from console means the server printed nothing within 800 ms, so no
        // request was sent.
        assertEquals("", console(() -> click(R.id.tv_get_code), 800));
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());

        // Ten digits, one short of a full number, are rejected as badly formed.
        type(R.id.et_phone, "1380013800");
        assertEquals("", console(() -> click(R.id.tv_get_code), 800));
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());

        type(R.id.et_phone, "13800138000");
        // A code of whitespace counts as empty; its toast appears at once, without waiting.
        type(R.id.et_code, "  ");
        click(R.id.btn_login);
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        // After an 800 ms wait the count is still 3, one per refusal, so no reply from the server
        // added a toast.
        TestSupport.await(() -> false, 800);
        assertEquals(3, ShadowToast.shownToastCount());
        assertNull(MyApplication.mUserData);
        assertFalse(activity.isFinishing());
    }
}
