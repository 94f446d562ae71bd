/*
 * Robolectric tests of the voice role grid that MainFragment shows inside MainTabActivity, driven
 * through local HTTP servers and the "voice_list_cache" shared preferences. Each test starts the
 * activity with start(), reads the grid through grid(), roles() and cards(), and taps cards with
 * tap(). loaded() waits until both the adapter data and the laid-out children reach six. Several
 * tests point EasyHttp at their own server on a free port, and some hold that server's reply on a
 * latch so the test decides when the list arrives. Connectivity is switched off and on through the
 * ConnectivityManager shadow, and tearDown clears the static MyApplication.mUserData after every
 * test.
 */
package com.example.zuizhongban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.example.zuizhongban.activity.BecomeMemberActivity;
import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.adapter.VoiceCardAdapter;
import com.example.zuizhongban.bean.MainBean;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.sun.net.httpserver.HttpServer;
import com.zhouyou.http.EasyHttp;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The voice role list of MainFragment: server, cache, default role, offline retry and the refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class VoiceListTest {

    /**
     * The six role names the default server list is expected to yield, in display order; loaded()
     * also uses the array's length as the expected item and child count.
     */
    private static final String[] STUB_NAMES = {"韵儿", "萝莉", "御姐", "大叔", "青年", "低音炮"};

    private final Application app = ApplicationProvider.getApplicationContext();
    private ConnectivityManager cm;
    /**
     * The active network info captured in setUp, kept so a test that sets the active network to
     * null can switch it back on later.
     */
    private NetworkInfo online;

    @BeforeClass
    public static void server() throws Exception {
        // Runs once for the class, before any test, so the server the app's requests go to is
        // already up.
        TestSupport.startServer();
    }

    @Before
    public void setUp() {
        // Sets the "fi" preference to true before every activity start in this class.
        SharePreferenceUtils.put(app, "fi", true);
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        online = cm.getActiveNetworkInfo();
    }

    @After
    public void tearDown() {
        // mUserData is a static field, so a login state set by one test would otherwise carry into
        // the next.
        MyApplication.mUserData = null;
    }

    private static ActivityController<MainTabActivity> start() {
        // setup() drives the activity through create, start, resume and visible; idling the main
        // looper then runs work the activity and its fragments posted during those steps.
        ActivityController<MainTabActivity> c = Robolectric.buildActivity(MainTabActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static RecyclerView grid(MainTabActivity a) {
        // Searches the attached fragments for the first MainFragment and returns its grid; a
        // missing fragment fails the test with an AssertionError instead of a null.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainFragment) {
                return f.requireView().findViewById(R.id.rv);
            }
        }
        throw new AssertionError("MainFragment not found");
    }

    private static List<MainBean> roles(MainTabActivity a) {
        return ((VoiceCardAdapter) grid(a).getAdapter()).getData();
    }

    private static boolean loaded(MainTabActivity a) throws InterruptedException {
        // Polls for up to 10000 ms; both counts must reach six because cards() reads the
        // recycler's laid-out children, which can lag behind the adapter data.
        return TestSupport.await(() -> roles(a).size() == STUB_NAMES.length && grid(a).getChildCount() == STUB_NAMES.length, 10000);
    }

    /** The card names on screen, a selected card marked with "*". */
    private static List<String> cards(MainTabActivity a) {
        RecyclerView rv = grid(a);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView name = rv.getChildAt(i).findViewById(R.id.tv_name);
            // Selection is read from the text color: a name drawn in #4A7BF7 gets "*", so "萝莉*"
            // means the second card is selected.
            out.add(name.getText() + (name.getCurrentTextColor() == Color.parseColor("#4A7BF7") ? "*" : ""));
        }
        return out;
    }

    private static void tap(MainTabActivity a, int position) {
        // Clicks the laid-out child at that index, so the position must be on screen; idling
        // afterwards lets posted click work run before the next assertion.
        grid(a).getChildAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rolesComeFromTheServerAndFromTheCacheOnTheNextStart() throws Exception {
        // With the network on, the first start loads from the server, marks the first card and
        // makes the role with nick "adxj" the selection.
        ActivityController<MainTabActivity> first = start();
        assertTrue(loaded(first.get()));
        assertEquals(List.of("韵儿*", "萝莉", "御姐", "大叔", "青年", "低音炮"), cards(first.get()));
        assertEquals("adxj", first.get().mSelectBean.getNick());
        first.pause().stop().destroy();

        // With no active network, the second start can only fill the grid from what the first run
        // cached; it shows all six names with none marked and opens no retry dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainTabActivity second = start().get();
        assertTrue(loaded(second));
        assertEquals(List.of(STUB_NAMES), cards(second));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void defaultRoleNeedsBothNickAndName() throws Exception {
        // Port 0 lets the system choose a free port, which getAddress() reads back for the base
        // URL.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Worked case: only the last entry (id 1) has both name "韵儿" and nick "adxj"; id 3 shares
        // just the name and id 4 just the nick, so the fourth card is marked and the selected id
        // is 1.
        byte[] body = ("[{\"id\":2,\"name\":\"萝莉\",\"nick\":\"kiki\"},{\"id\":3,\"name\":\"韵儿\",\"nick\":\"ye\"},"
                + "{\"id\":4,\"name\":\"御姐\",\"nick\":\"adxj\"},{\"id\":1,\"name\":\"韵儿\",\"nick\":\"adxj\"}]")
                .getBytes(StandardCharsets.UTF_8);
        other.createContext("/getVoiceList", ex -> {
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        other.start();
        try {
            // Points EasyHttp at this server for the requests made by the activity started next.
            EasyHttp.getInstance().setBaseUrl("http://127.0.0.1:" + other.getAddress().getPort() + "/");
            MainTabActivity a = start().get();
            assertTrue(TestSupport.await(() -> grid(a).getChildCount() == 4, 10000));
            assertEquals(List.of("萝莉", "韵儿", "御姐", "韵儿*"), cards(a));
            assertEquals(1, a.mSelectBean.getId());
        } finally {
            // stop(0) closes the server at once, in finally so a failed assertion still releases
            // the port.
            other.stop(0);
        }
    }

    /** A stand-in for /getVoiceList that answers with the given status only once the latch opens. */
    private static HttpServer heldList(CountDownLatch open, int status) throws Exception {
        // The path is relative to the working directory of the test run.
        byte[] body = Files.readAllBytes(Paths.get("stubs/server/voices.json"));
        HttpServer held = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        held.createContext("/getVoiceList", ex -> {
            try {
                // Blocks the server's handler thread, not the test thread, for up to 10 seconds;
                // if the wait runs out the reply is sent anyway.
                open.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still answers, so the client always receives a
                // response.
                Thread.currentThread().interrupt();
            }
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        held.start();
        // The base URL is switched before returning, so the caller must start the activity after
        // this call.
        EasyHttp.getInstance().setBaseUrl("http://127.0.0.1:" + held.getAddress().getPort() + "/");
        return held;
    }

    @Test
    public void aListRequestFailingAfterTheScreenIsLeftIsIgnored() throws Exception {
        CountDownLatch left = new CountDownLatch(1);
        HttpServer held = heldList(left, 500);
        try {
            // The activity is destroyed while the server is still holding the list request.
            start().pause().stop().destroy();
            // Opening the latch only now makes the 500 answer reach the app after its screen is
            // gone.
            left.countDown();
            // The only expectation is that the failure path still runs and logs under
            // "MainFragment" within 10000 ms after the screen was left.
            assertTrue(TestSupport.await(() -> ShadowLog.getLogsForTag("MainFragment").stream()
                    .anyMatch(log -> log.msg.startsWith("获取变声角色列表失败")), 10000));
        } finally {
            held.stop(0);
        }
    }

    @Test
    public void aRoleChosenOnTheCachedListOutlastsTheRefresh() throws Exception {
        // Seeds a cache stamped with the current time, so the start shows the cached list at once
        // while the server holds the refresh.
        app.getSharedPreferences("voice_list_cache", Context.MODE_PRIVATE).edit()
                .putString("cached_voice_list", new String(Files.readAllBytes(Paths.get("stubs/server/voices.json")), StandardCharsets.UTF_8))
                .putLong("cache_time", System.currentTimeMillis()).commit();
        CountDownLatch chosen = new CountDownLatch(1);
        HttpServer held = heldList(chosen, 200);
        try {
            MainTabActivity a = start().get();
            assertTrue(loaded(a));
            List<MainBean> cached = roles(a);
            UserDetaiBean member = new UserDetaiBean();
            // vip 1 lets the tap pass the membership check.
            member.vip = 1;
            MyApplication.mUserData = member;
            tap(a, 1);
            assertEquals("萝莉", a.mSelectBean.getName());

            chosen.countDown();
            // roles(a) != cached compares identity, since the refresh replaces the adapter's list
            // object; waiting until no layout is pending makes the cards show the new list before
            // they are read.
            assertTrue(TestSupport.await(() -> roles(a) != cached && !grid(a).isLayoutRequested(), 10000));
            assertEquals("萝莉", a.mSelectBean.getName());
            assertEquals(List.of("韵儿", "萝莉*", "御姐", "大叔", "青年", "低音炮"), cards(a));
        } finally {
            held.stop(0);
        }
    }

    @Test
    public void offlineShowsRetryUntilTheNetworkIsBack() throws Exception {
        // a cache older than an hour is not used
        app.getSharedPreferences("voice_list_cache", Context.MODE_PRIVATE).edit()
                .putString("cached_voice_list", "[{\"id\":9,\"name\":\"旧角色\",\"nick\":\"old\"}]")
                .putLong("cache_time", System.currentTimeMillis() - 2 * 3600000L).commit();
        // With no network and no usable cache the start has nothing to show but the retry dialog,
        // and the grid stays empty.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainTabActivity a = start().get();
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(retry);
        assertTrue(retry.isShowing());
        assertTrue(roles(a).isEmpty());

        // A retry while still offline opens a new dialog instead of reusing the first, hence
        // assertNotSame.
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(retry, again);
        assertTrue(again.isShowing());

        // Restoring the saved network info makes the next retry fetch the list; assertSame
        // afterwards proves no newer dialog was opened.
        shadowOf(cm).setActiveNetworkInfo(online);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(loaded(a));
        assertEquals("韵儿*", cards(a).get(0));
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void choosingARoleNeedsLoginAndMembership() throws Exception {
        MainTabActivity a = start().get();
        assertTrue(loaded(a));
        MainBean chosen = a.mSelectBean;

        // Logged out, the tap only shows the login toast, the selection object stays the same and
        // no activity is started.
        tap(a, 1);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertSame(chosen, a.mSelectBean);
        assertNull(shadowOf(app).getNextStartedActivity());

        UserDetaiBean user = new UserDetaiBean();
        user.vip = 0;
        // A logged-in non-member is refused too, and the tap also opens BecomeMemberActivity.
        MyApplication.mUserData = user;
        tap(a, 1);
        assertEquals("请先充值会员", ShadowToast.getTextOfLatestToast());
        assertSame(chosen, a.mSelectBean);
        Intent member = shadowOf(app).getNextStartedActivity();
        assertEquals(BecomeMemberActivity.class.getName(), member.getComponent().getClassName());

        // The same user object is changed in place, so setting vip to 1 takes effect on the next
        // tap without another assignment.
        user.vip = 1;
        tap(a, 1);
        assertEquals("萝莉", a.mSelectBean.getName());
        assertEquals(List.of("韵儿", "萝莉*", "御姐", "大叔", "青年", "低音炮"), cards(a));

        user.vip = 0;
        // The admin flag lets a non-member choose a role: the third card becomes selected and the
        // mark moves off the second.
        user.isAdmin = true;
        tap(a, 2);
        assertEquals("御姐", a.mSelectBean.getName());
        assertEquals(List.of("韵儿", "萝莉", "御姐*", "大叔", "青年", "低音炮"), cards(a));
    }
}
