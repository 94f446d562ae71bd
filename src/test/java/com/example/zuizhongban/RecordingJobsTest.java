/*
 * Drives MainTabActivity under Robolectric against the server from TestSupport, pressing the
 * record button with synthetic touch events and advancing the paused main looper by fixed amounts.
 * setUp clears the static user state in MyApplication, marks the agreement accepted, grants the
 * microphone and overlay permissions, and gives every media source a fixed duration. Tests read
 * their results from the activity's recordFile, successFile and mAudioDir fields and from the WAV
 * header, and they use TestSupport.await wherever a network reply is needed, because plain idling
 * moves no real time. tearDown points the server property back at the running stub, since one test
 * redirects it to a closed port.
 */
package com.example.zuizhongban;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.example.zuizhongban.activity.BecomeMemberActivity;
import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.activity.SmsLoginActivity;
import com.example.zuizhongban.bean.MainBean;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.bean.VoiceHistoryBean;
import com.example.zuizhongban.flow.RecordEvent;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.example.zuizhongban.util.VoiceHistoryManager;
import com.google.gson.Gson;
import com.lqr.audio.AudioRecordManager;

import org.greenrobot.eventbus.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** Hold to record, the voice change, save and history, and the trial tab, driven from MainTabActivity. */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobsTest {

    /**
     * A logged-in user who is neither VIP nor admin; ADMIN differs only in id, phone number and
     * isAdmin, and the voice change test uses it and expects six roles in the list.
     */
    private static final String USER = "{\"id\":7,\"name\":\"13800000000\",\"vip\":0,\"isAdmin\":false}";
    private static final String ADMIN = "{\"id\":1,\"name\":\"13900000000\",\"vip\":0,\"isAdmin\":true}";

    /**
     * Set only by start(); tearDown checks it for null so that tests which never start an activity
     * skip the recorder and lifecycle cleanup.
     */
    private ActivityController<MainTabActivity> controller;
    private MainTabActivity activity;

    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

    @Before
    public void setUp() {
        // Frames wait for the looper's clock instead of moving it, so the trial tab's endless
        // breathing animation does not run the clock on while a take is held.
        ShadowChoreographer.setPaused(true);
        // These are static fields, so they are reset here to keep a user or the trial flag from
        // one test leaking into the next.
        MyApplication.mUserData = null;
        MyApplication.isCe = false;
        Application app = ApplicationProvider.getApplicationContext();
        // "fi" stored as true marks the first-run agreement as accepted, so its dialog does not
        // cover the tabs.
        SharePreferenceUtils.put(app, "fi", true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        // Every source reports 1000 ms with no preparation delay, which lets history rows start
        // playback on the shadow MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() throws Exception {
        // The server is already running, so this call only resets zuizhongban.server to its
        // origin, undoing the closed port set in the network error test.
        TestSupport.startServer();
        if (controller != null) {
            // The recorder is reached through getInstance, so it is released here before the
            // activity is paused, stopped and destroyed.
            AudioRecordManager.getInstance(activity).destroyRecord();
            controller.pause().stop().destroy();
        }
        MyApplication.mUserData = null;
        MyApplication.isCe = false;
    }

    /**
     * With null, nothing is written under "user" and mUserData stays null from setUp, so the app
     * starts without a logged-in user.
     */
    private void start(String user) {
        if (user != null) {
            SharePreferenceUtils.put(ApplicationProvider.getApplicationContext(), "user", user);
        }
        controller = Robolectric.buildActivity(MainTabActivity.class).setup();
        activity = controller.get();
        // 1.2 s after onResume a logged-in user with the overlay permission gets the floating
        // window, which gives the recorder its folder and listener; the voice list loads meanwhile.
        idle(1500);
    }

    /**
     * Moves the paused looper clock by ms and runs every task that becomes due; no real time
     * passes, so this never waits for a network thread.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns the first attached fragment of the given class, and fails with the class name when
     * that tab's fragment is not attached.
     */
    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    private static void touch(View view, int action) {
        // Down and event time are both now, and the point (5, 5) lies inside the button's bounds;
        // the event is recycled once it has been dispatched.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Presses the button, holds it for the given time and lets go. */
    private static void hold(View button, long ms) {
        // The looper time between down and up is the length of the take, so hold(button, 1500)
        // records about 1.5 s.
        touch(button, MotionEvent.ACTION_DOWN);
        idle(ms);
        touch(button, MotionEvent.ACTION_UP);
        // The extra 100 ms runs the work posted on release, such as writing the file and enabling
        // save.
        idle(100);
    }

    /** The data length a WAV file's header gives, checked against the file's size. */
    private static int wavDataLength(File file) throws Exception {
        // Reads the canonical 44-byte header: "RIFF" at offset 0, "WAVE" at 8 and the
        // little-endian data size at 40; the size must equal the file length minus 44, so a
        // 48044-byte file has to declare 48000.
        byte[] b = new byte[44];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.readFully(b);
        }
        assertEquals("RIFF", new String(b, 0, 4, "ISO-8859-1"));
        assertEquals("WAVE", new String(b, 8, 4, "ISO-8859-1"));
        int length = ByteBuffer.wrap(b, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        assertEquals(file.length() - 44, length);
        return length;
    }

    @Test
    public void holdToRecordOnTheHomeTabGivesAWavTakeAndEnablesSave() throws Exception {
        start(USER);
        View root = fragment(MainFragment.class).getView();
        Button save = root.findViewById(R.id.btn_save);
        View button = root.findViewById(R.id.fl_voice);

        // A 500 ms hold is too short to keep: no file is left in the audio folder and save stays
        // disabled.
        hold(button, 500);
        assertNull(activity.recordFile);
        assertEquals(0, activity.mAudioDir.listFiles().length);
        assertFalse(save.isEnabled());

        hold(button, 1500);
        assertTrue(activity.recordFile.exists());
        int length = wavDataLength(activity.recordFile);
        // A 1500 ms hold must give between 48000 and 52000 data bytes, which leaves room for the
        // few extra milliseconds between the touch events.
        assertTrue("data " + length, length >= 48000 && length < 52000);
        assertTrue(save.isEnabled());
    }

    @Test
    public void aGestureTheSystemCancelsEndsTheTakeOnBothTabs() throws Exception {
        start(USER);
        View home = fragment(MainFragment.class).getView();
        // The gesture ends with ACTION_CANCEL instead of ACTION_UP, so the take has to be dropped:
        // no file is kept and the status label reads 按住录音 again.
        touch(home.findViewById(R.id.fl_voice), MotionEvent.ACTION_DOWN);
        idle(1500);
        touch(home.findViewById(R.id.fl_voice), MotionEvent.ACTION_CANCEL);
        idle(100);
        assertEquals(0, activity.mAudioDir.listFiles().length);
        assertNull(activity.recordFile);
        assertEquals("按住录音", ((TextView) home.findViewById(R.id.tv_record_status)).getText().toString());

        // The trial tab also keeps its processing layout hidden and leaves the "sy" counter at 0,
        // so a cancelled take costs no try.
        View ce = fragment(CeFragment.class).getView();
        touch(ce.findViewById(R.id.fl_voice), MotionEvent.ACTION_DOWN);
        idle(1500);
        touch(ce.findViewById(R.id.fl_voice), MotionEvent.ACTION_CANCEL);
        idle(100);
        assertEquals(0, activity.mAudioDir.listFiles().length);
        assertNull(activity.recordFile);
        assertEquals(View.GONE, ce.findViewById(R.id.layout_status).getVisibility());
        assertEquals(0, SharePreferenceUtils.get(activity, "sy", 0));
    }

    @Test
    public void theHomeTabRecordsAfterAnOfflineStart() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // A null active network makes the start look offline, yet a 1500 ms hold must still give a
        // full take.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start(USER);
        hold(fragment(MainFragment.class).getView().findViewById(R.id.fl_voice), 1500);
        assertNotNull(activity.recordFile);
        assertTrue(wavDataLength(activity.recordFile) >= 48000);
    }

    @Test
    public void theVoiceChangeGivesTheServersShiftedAudioForTheChosenRole() throws Exception {
        start(ADMIN);
        MainFragment home = fragment(MainFragment.class);
        RecyclerView roles = home.getView().findViewById(R.id.rv);
        // The role list comes from the server, so the test waits up to 10 s of real time for all
        // six items.
        assertTrue(TestSupport.await(() -> roles.getAdapter().getItemCount() == 6, 10000));

        // A take on the home tab waits for a role to be chosen; 萝莉 (kiki: up 12 semitones) gives
        // half the frames, and 大叔 (ny1: down 12 semitones) then twice the frames of the same take.
        hold(home.getView().findViewById(R.id.fl_voice), 1500);
        int original = wavDataLength(activity.recordFile);
        chooseRole(roles, "kiki");
        assertTrue(TestSupport.await(() -> activity.successFile != null, 10000));
        assertEquals("kiki", activity.mSelectBean.getNick());
        // Integer division by 4 and then times 2 halves the length, rounded down to an even byte
        // count: an original of 48006 gives 12001 * 2 = 24002.
        assertEquals(original / 4 * 2, wavDataLength(activity.successFile));

        // The earlier file is kept so the wait below can detect that successFile has been replaced
        // by a new object, not just set.
        File first = activity.successFile;
        chooseRole(roles, "ny1");
        assertTrue(TestSupport.await(() -> activity.successFile != first, 10000));
        // The second role is applied to the same original take, so its data must be exactly twice
        // the original length.
        assertEquals(2 * original, wavDataLength(activity.successFile));
    }

    private static void chooseRole(RecyclerView roles, String nick) {
        // The list is measured and laid out at an exact 1080x1920 so it creates view holders;
        // without layout, findViewHolderForAdapterPosition returns null.
        roles.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        roles.layout(0, 0, 1080, 1920);
        int position = 0;
        // Linear search over the adapter's data by nick; a nick that is not in the list runs past
        // the end and throws.
        while (!nick.equals(((MainBean) ((BaseQuickAdapter<?, ?>) roles.getAdapter()).getData().get(position)).getNick())) {
            position++;
        }
        roles.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void aNetworkErrorTellsTheTrialTabTheVoiceChangeFailed() throws Exception {
        start(USER);
        int port;
        // Port 0 asks for a free port, and the try block closes the socket, so later requests to
        // that port are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        // The property is changed only after start, so the voice list has already loaded from the
        // stub.
        System.setProperty("zuizhongban.server", "http://127.0.0.1:" + port);
        View ce = fragment(CeFragment.class).getView();
        View status = ce.findViewById(R.id.layout_status);

        hold(ce.findViewById(R.id.fl_voice), 1500);
        // Right after release the trial tab shows its processing layout with the waiting text
        // while the voice change is pending.
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("正在处理变声，请稍候...", ((TextView) ce.findViewById(R.id.tv_status)).getText().toString());

        assertTrue(TestSupport.await(() -> ShadowToast.showedToast("网络错误，变声失败"), 10000));
        // Once the failure toast appears, a further 100 ms lets the tab hide the status layout;
        // successFile stays null.
        idle(100);
        assertEquals(View.GONE, status.getVisibility());
        assertNull(activity.successFile);
    }

    @Test
    public void saveStoresTheTakeAndTheHistoryDialogListsDeletesAndClears() throws Exception {
        start(USER);
        // A second manager over the same context reads the same stored history, so the test can
        // check what save writes and what the dialog deletes.
        VoiceHistoryManager history = new VoiceHistoryManager(activity);
        // The entry points to a path that does not exist, which the dialog later marks as 已失效.
        history.addHistory(new VoiceHistoryBean("旧录音", "/nowhere/old.aac", "原音", 1000L));
        File changed = new File(activity.getFilesDir(), "changed.wav");
        // Only a few bytes, starting with RIFF; save must copy them unchanged, which is checked
        // byte for byte below.
        Files.write(changed.toPath(), new byte[]{'R', 'I', 'F', 'F', 1, 2, 3});
        activity.successFile = changed;
        // Sets the state a finished, approved voice change leaves, then posts the event carrying
        // the changed file's path to the home tab.
        activity.isAudioModerationPassed = true;
        EventBus.getDefault().post(new RecordEvent(3, changed.getAbsolutePath()));
        View root = fragment(MainFragment.class).getView();
        Button save = root.findViewById(R.id.btn_save);

        save.performClick();
        assertEquals("录音保存成功", ShadowToast.getTextOfLatestToast());
        assertFalse(save.isEnabled());
        List<VoiceHistoryBean> saved = history.getHistoryList();
        // Save adds a second entry and puts it first, ahead of the older one, with a name starting
        // 变声录音_.
        assertEquals(2, saved.size());
        assertTrue(saved.get(0).getDisplayName().startsWith("变声录音_"));
        assertArrayEquals(Files.readAllBytes(changed.toPath()), Files.readAllBytes(new File(saved.get(0).getFilePath()).toPath()));

        root.findViewById(R.id.btn_history).performClick();
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView rows = dialog.findViewById(R.id.rv_history);
        TextView count = dialog.findViewById(R.id.tv_history_count);
        // The dialog's count label follows the list through each delete and clear below.
        assertEquals("共2条记录", count.getText().toString());
        assertEquals(saved.get(0).getDisplayName(), rowText(rows, 0, R.id.tv_display_name));
        assertEquals("旧录音", rowText(rows, 1, R.id.tv_display_name));
        assertEquals("已失效", rowText(rows, 1, R.id.tv_file_status));

        // Deleting the first row asks for confirmation, which confirm() accepts.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_delete).performClick();
        confirm();
        assertEquals("共1条记录", count.getText().toString());
        assertEquals("旧录音", history.getHistoryList().get(0).getDisplayName());
        assertEquals(1, history.getHistoryList().size());

        // Clear all also asks for confirmation; afterwards the count reads zero, the empty view
        // shows and the stored list is empty.
        dialog.findViewById(R.id.tv_clear_all).performClick();
        confirm();
        assertEquals("共0条记录", count.getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_empty).getVisibility());
        assertTrue(history.getHistoryList().isEmpty());
    }

    @Test
    public void deletingTheRowAboveThePlayingOneKeepsThePauseIconOnThePlayingRow() throws Exception {
        start(USER);
        VoiceHistoryManager history = new VoiceHistoryManager(activity);
        // Two real files are added in this order; the newest entry comes first, so 第一条 sits in row
        // 1.
        for (String name : new String[]{"第一条", "第二条"}) {
            File file = new File(activity.getFilesDir(), name + ".aac");
            Files.write(file.toPath(), new byte[]{1, 2, 3});
            history.addHistory(new VoiceHistoryBean(name, file.getAbsolutePath(), "原音", 1000L));
        }
        fragment(MainFragment.class).getView().findViewById(R.id.btn_history).performClick();
        idle(100);
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.rv_history);
        assertEquals("第一条", rowText(rows, 1, R.id.tv_display_name));

        // Row 1 starts playing and shows the pause icon; deleting row 0 shifts that row up, and
        // the pause icon must follow it to row 0.
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btn_play).performClick();
        assertEquals(R.drawable.ic_pause, playIcon(rows, 1));
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_delete).performClick();
        confirm();
        assertEquals("第一条", rowText(rows, 0, R.id.tv_display_name));
        assertEquals(R.drawable.ic_pause, playIcon(rows, 0));
    }

    private static int playIcon(RecyclerView rows, int position) {
        // Called only for its measure and layout, so the row's holder exists before the play
        // button is looked up.
        rowText(rows, position, R.id.tv_display_name);
        ImageButton play = rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.btn_play);
        // getCreatedFromResId gives the resource id the drawable was loaded from, so it can be
        // compared with R.drawable.ic_pause.
        return shadowOf(play.getDrawable()).getCreatedFromResId();
    }

    private static String rowText(RecyclerView rows, int position, int id) {
        // The width is exact, while AT_MOST lets the list size itself to its content; laying out
        // to that measured height binds every row.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 1080, rows.getMeasuredHeight());
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static void confirm() {
        // The latest dialog is the confirmation just opened by a delete or clear click; its
        // positive button carries out the action.
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    @Test
    public void theTrialTabAsksForLoginThenGivesThreeTriesThenTheMembershipScreen() throws Exception {
        // With "sy" at 1, one try is already used and the label reads 2 remaining, so there are
        // three tries in all.
        SharePreferenceUtils.put(ApplicationProvider.getApplicationContext(), "sy", 1);
        start(null);
        View ce = fragment(CeFragment.class).getView();
        View button = ce.findViewById(R.id.fl_voice);
        TextView tries = ce.findViewById(R.id.tv_trial_count);
        assertEquals("剩余试用次数：2次", tries.getText().toString());

        // Without a user, a press opens SmsLoginActivity and records nothing.
        touch(button, MotionEvent.ACTION_DOWN);
        assertEquals(SmsLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(activity.recordFile);

        // The user is set only in memory, not in preferences, which is enough for the trial tab to
        // accept presses.
        MyApplication.mUserData = new Gson().fromJson(USER, UserDetaiBean.class);
        // Each 1500 ms hold raises "sy" by one, to 2 and then 3; successFile is cleared after each
        // pass so the next check sees only the new result.
        for (int used = 2; used <= 3; used++) {
            hold(button, 1500);
            assertEquals(used, SharePreferenceUtils.get(activity, "sy", 0));
            View status = ce.findViewById(R.id.layout_status);
            assertTrue(TestSupport.await(() -> status.getVisibility() == View.GONE, 10000));
            assertNotNull("试用一次变声", activity.successFile);
            activity.successFile = null;
        }
        assertEquals("试用次数已用完", tries.getText().toString());

        // Any started intents still queued are dropped, so the next one read is the one from this
        // touch.
        shadowOf((Application) ApplicationProvider.getApplicationContext()).clearNextStartedActivities();
        touch(button, MotionEvent.ACTION_DOWN);
        assertEquals("试用次数已用完，请开通VIP继续使用", ShadowToast.getTextOfLatestToast());
        assertEquals(BecomeMemberActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The refused press sends the user to the membership screen and leaves the counter at 3.
        assertEquals(3, SharePreferenceUtils.get(activity, "sy", 0));
    }

    /**
     * Pops the next started intent recorded by the shadow application; it returns null when none
     * is queued.
     */
    private static Intent nextStarted() {
        return shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity();
    }
}
