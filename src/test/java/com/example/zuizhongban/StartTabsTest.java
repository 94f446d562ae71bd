/*
 * Covers the tab bar of MainTabActivity and its first-run agreement. Clicking a tab's container or
 * setting the ViewPager page selects that page, and assertTab checks that only that tab has its
 * icon selected, its text in the selected colour and the selected background. The agreement test
 * starts the activity three times: declining finishes the first, accepting the second stores "fi",
 * and the third shows no new dialog.
 */
package com.example.zuizhongban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.example.zuizhongban.voice.VoicePackOverlayHelper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The start: the four tabs and the first-run agreement. */
@RunWith(RobolectricTestRunner.class)
public class StartTabsTest {

    /**
     * One row per page, in page order: the clickable container, the icon and the label, so
     * TABS[page][0] is what a tab click targets.
     */
    private static final int[][] TABS = {
            {R.id.ll_1, R.id.iv1, R.id.tv1},
            {R.id.ll_2, R.id.iv2, R.id.tv2},
            {R.id.ll_21, R.id.iv21, R.id.tv21},
            {R.id.ll_3, R.id.iv3, R.id.tv3},
    };

    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

    /**
     * The overlay helper is static, so an overlay opened in a test is hidden here to keep it from
     * lasting into the next one.
     */
    @After
    public void tearDown() {
        VoicePackOverlayHelper.hideVoicePackOverlay();
        MyApplication.mUserData = null;
    }

    private static MainTabActivity start() {
        ActivityController<MainTabActivity> c = Robolectric.buildActivity(MainTabActivity.class).setup();
        // idle() runs only tasks already due and does not move the clock.
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /**
     * Checks every tab, not just the chosen one, so a tab that stays highlighted after the page
     * moves on also fails.
     */
    private static void assertTab(MainTabActivity a, int page) {
        ViewPager vp = a.findViewById(R.id.vp_main);
        assertEquals(page, vp.getCurrentItem());
        for (int i = 0; i < TABS.length; i++) {
            boolean on = i == page;
            assertEquals("tab " + i, on, ((ImageView) a.findViewById(TABS[i][1])).isSelected());
            assertEquals("tab " + i, a.getColor(on ? R.color.tv_select : R.color.tv_unselect),
                    ((TextView) a.findViewById(TABS[i][2])).getCurrentTextColor());
            assertEquals("tab " + i, on ? R.drawable.nav_item_selected_bg : R.drawable.nav_item_normal_bg,
                    shadowOf(a.findViewById(TABS[i][0]).getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void tabsSwitchPagesAndHighlightTheChosenTab() {
        Application app = ApplicationProvider.getApplicationContext();
        SharePreferenceUtils.put(app, "fi", true);
        MainTabActivity a = start();
        assertNull(ShadowDialog.getLatestDialog());
        assertTab(a, 0);
        // Page 0 appears twice, so clicking the tab that is already selected must leave it
        // selected.
        int[] order = {1, 2, 3, 0, 0};
        for (int page : order) {
            a.findViewById(TABS[page][0]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTab(a, page);
        }
        // a swipe selects the page without a click
        for (int page : new int[]{2, 1, 3, 0}) {
            ((ViewPager) a.findViewById(R.id.vp_main)).setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
            assertTab(a, page);
        }

        // The voice pack button must open the overlay that tearDown later hides.
        a.findViewById(R.id.ll_voice_pack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(VoicePackOverlayHelper.isVoicePackOverlayShowing());
    }

    @Test
    public void agreementDeclinedFinishesAcceptedIsStoredAndNotShownAgain() {
        // No "fi" is stored here, so the first start shows the agreement.
        MainTabActivity first = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // Declining closes the dialog and finishes the activity.
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(first.isFinishing());

        // Declining stored nothing, so the second start shows a new agreement dialog.
        MainTabActivity second = start();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());
        again.findViewById(R.id.tv_confirm).performClick();
        assertFalse(again.isShowing());
        assertFalse(second.isFinishing());
        Application app = ApplicationProvider.getApplicationContext();
        assertEquals(true, SharePreferenceUtils.get(app, "fi", false));

        // The third start opens no dialog, so the latest one is still the accepted agreement.
        start();
        assertTrue(ShadowDialog.getLatestDialog() == again);
    }
}
