/*
 * Opens MainTabActivity on one tab by clicking its container, then checks that tab's fragment
 * view. The user tab test stores a user as JSON, checks the labels and what clicks open, then logs
 * out and checks that memory, preferences and labels are all cleared, including after a fresh
 * start. The web tab test checks that the WebView loaded the index page from the stub server's
 * origin.
 */
package com.example.zuizhongban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.example.zuizhongban.activity.BecomeMemberActivity;
import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.activity.SmsLoginActivity;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The user tab (MsgFragment) and the web tab (WebFragment). */
@RunWith(RobolectricTestRunner.class)
public class UserWebTabsTest {

    /**
     * Kept from startServer so the expected web URL uses the same origin the app was given.
     */
    private static String origin;
    private final Application app = ApplicationProvider.getApplicationContext();

    @BeforeClass
    public static void server() throws Exception {
        origin = TestSupport.startServer();
    }

    @Before
    public void setUp() {
        // "fi" marks the agreement accepted so its dialog does not block the tabs.
        SharePreferenceUtils.put(app, "fi", true);
    }

    @After
    public void tearDown() {
        MyApplication.mUserData = null;
    }

    /**
     * tab is a container id from the tab bar; idling afterwards runs the page switch that the
     * click posts.
     */
    private static MainTabActivity openTab(int tab) {
        MainTabActivity a = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        a.findViewById(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * requireView throws if the matching fragment has no view yet, and a missing fragment fails
     * with the class name.
     */
    private static <T extends Fragment> View view(MainTabActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.requireView();
            }
        }
        throw new AssertionError(type.getSimpleName() + " not found");
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Pops the next started intent, so each call sees one start; null means the click started
     * nothing.
     */
    private String nextActivity() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void userTabShowsTheUserAndLogsOut() {
        UserDetaiBean user = new UserDetaiBean();
        user.name = "13800000000";
        user.nick = "小明";
        user.vip = 1;
        user.vip_date = "2999-01-01";
        user.device_brand = "Pixel";
        user.device_model = "7";
        SharePreferenceUtils.put(app, "user", new Gson().toJson(user));
        MainTabActivity a = openTab(R.id.ll_3);
        View v = view(a, MsgFragment.class);
        assertEquals("小明", text(v, R.id.tv_display_name));
        // A VIP of 1 with a date shows that date in the status label; the 2999 date keeps the
        // membership from expiring.
        assertEquals("VIP会员(到期时间: 2999-01-01)", text(v, R.id.tv_status));
        // Brand and model are joined with one space.
        assertEquals("Pixel 7", text(v, R.id.tv_data));
        assertEquals(View.VISIBLE, v.findViewById(R.id.layout_logout).getVisibility());
        // While logged in, the user info row starts no screen, while the VIP row opens
        // BecomeMemberActivity.
        v.findViewById(R.id.layout_user_info).performClick();
        assertNull(nextActivity());
        v.findViewById(R.id.layout_vip).performClick();
        assertEquals(BecomeMemberActivity.class.getName(), nextActivity());

        v.findViewById(R.id.layout_logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(MyApplication.mUserData);
        // Logout stores an empty string under "user" rather than removing the key, and clears
        // mUserData.
        assertEquals("", SharePreferenceUtils.get(app, "user", null));
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
        assertEquals("未登录", text(v, R.id.tv_display_name));
        assertEquals("点击登录", text(v, R.id.tv_status));
        assertEquals(View.GONE, v.findViewById(R.id.tv_data).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.layout_logout).getVisibility());

        // logged out, also after a new start, the user info leads to the login screen
        View again = view(openTab(R.id.ll_3), MsgFragment.class);
        assertNull(MyApplication.mUserData);
        assertEquals("未登录", text(again, R.id.tv_display_name));
        again.findViewById(R.id.layout_user_info).performClick();
        assertEquals(SmsLoginActivity.class.getName(), nextActivity());
    }

    @Test
    public void webTabLoadsTheIndexPageFromTheSetting() {
        MainTabActivity a = openTab(R.id.ll_21);
        // The WebFragment's root view is the WebView itself, so the cast works on what requireView
        // returns.
        WebView web = (WebView) view(a, WebFragment.class);
        assertEquals(origin + "/index.html", shadowOf(web).getLastLoadedUrl());
    }
}
