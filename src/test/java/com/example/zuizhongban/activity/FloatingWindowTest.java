/*
 * Robolectric tests of the floating recorder window that MainTabActivity adds through its
 * WindowManager when its "浮窗" button is tapped. setUp makes every media file report a 1000 ms
 * length, records each MediaPlayer created and registers the test on the default EventBus so each
 * PlaySoundEvent URL lands in posted; tearDown unregisters and destroys the activity. Tests find
 * the window by its R.id.fl_all id, touch it with synthetic MotionEvents and simulate another
 * app's microphone use with otherAppRecords(). A user is present either through the "user"
 * preference written by login() before start() or through MyApplication.mUserData set directly.
 */
package com.example.zuizhongban.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.TestSupport;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.bean.VoiceHistoryBean;
import com.example.zuizhongban.flow.FloatingWindowService;
import com.example.zuizhongban.flow.PlaySoundEvent;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.example.zuizhongban.util.VoiceHistoryManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The floating recorder window: shown with overlay permission and login, record, change, play, send, save, tap and drag. */
@RunWith(RobolectricTestRunner.class)
public class FloatingWindowTest {

    /**
     * URLs of every PlaySoundEvent delivered while this instance is registered, in arrival order.
     */
    private final List<String> posted = new ArrayList<>();
    /**
     * Every MediaPlayer created while the test runs, filled by the create listener set in setUp;
     * tests clear it right before the action they measure.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Application app;
    private ActivityController<MainTabActivity> controller;
    private MainTabActivity activity;

    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlay(PlaySoundEvent event) {
        posted.add(event.getUrl());
    }

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        // Clears the static user first, so only login() or a direct assignment decides whether a
        // user is present.
        MyApplication.mUserData = null;
        SharePreferenceUtils.put(app, "fi", true);
        // MediaInfo(1000, 0) makes every data source report a 1000 ms duration with no preparation
        // delay, so advancing the clock by 1500 ms lets a playback finish.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The default EventBus is shared by all tests, so tearDown must unregister this instance
        // or events from later tests would still reach it.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // controller stays null in a test that never calls start().
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void login(int vip) {
        // The vip value is spliced into the JSON, so login(1) stores a member and login(0) a
        // non-member, both with id 7.
        SharePreferenceUtils.put(app, "user", "{\"id\":7,\"name\":\"13800000000\",\"vip\":" + vip + ",\"isAdmin\":false}");
    }

    private void start() {
        // No looper idling follows setup(); each test idles where it needs to.
        controller = Robolectric.buildActivity(MainTabActivity.class).setup();
        activity = controller.get();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs everything due within that time, delayed
        // posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static TextView text(View root, String text) {
        // Depth-first search: returns the first TextView whose text equals the given string
        // exactly, checking a view before its children and children in index order; null if none
        // matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void tapFloatingButton() {
        // Throws a NullPointerException if no view shows "浮窗".
        text(activity.getWindow().getDecorView(), "浮窗").performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The window MainTabActivity added through its WindowManager, or null. */
    private View window() {
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getWindowManager());
        for (View view : wm.getViews()) {
            if (view.getId() == R.id.fl_all) {
                return view;
            }
        }
        return null;
    }

    /** A touch on the window's own area (outside its buttons), as a finger on the bubble. */
    private static void touch(View window, int action, float x, float y) {
        // Uses downTime 0 and metaState 0; the event is recycled after dispatch because obtain()
        // takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        window.dispatchTouchEvent(event);
        event.recycle();
    }

    private void otherAppRecords() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Reports one active microphone recording from another package with callbacks notified,
        // then an empty list, so listeners see one recording start and stop.
        shadowOf(audio).setActiveRecordingConfigurations(Collections.singletonList(
                shadowOf(audio).createActiveRecordingConfiguration(1, MediaRecorder.AudioSource.MIC, "com.tencent.mm")), true);
        shadowOf(audio).setActiveRecordingConfigurations(Collections.emptyList(), true);
    }

    @Test
    public void windowRecordsChangesPlaysSendsAndSaves() throws Exception {
        // A member with RECORD_AUDIO granted and overlay drawing allowed, so the whole flow passes
        // its checks.
        login(1);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Gives the active network a Wi-Fi transport in its capabilities before the activity
        // starts.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        start();

        tapFloatingButton();
        View window = window();
        assertNotNull(window);
        assertEquals("悬浮窗已显示", ShadowToast.getTextOfLatestToast());
        View collapsed = window.findViewById(R.id.fl_old);
        View expanded = window.findViewById(R.id.fl_new);
        assertEquals(View.GONE, expanded.getVisibility());
        RecyclerView roles = window.findViewById(R.id.rv);
        // The window's own role list fills to six items within 10000 ms.
        assertTrue(TestSupport.await(() -> roles.getAdapter().getItemCount() == 6, 10000));

        // A tap expands, a drag moves without toggling, another tap collapses.
        touch(window, MotionEvent.ACTION_DOWN, -100, -100);
        touch(window, MotionEvent.ACTION_UP, -100, -100);
        assertEquals(View.VISIBLE, expanded.getVisibility());
        assertEquals(View.GONE, collapsed.getVisibility());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        touch(window, MotionEvent.ACTION_DOWN, -100, -100);
        touch(window, MotionEvent.ACTION_MOVE, -60, -70);
        touch(window, MotionEvent.ACTION_UP, -60, -70);
        // Worked drag: the finger moves from (-100, -100) to (-60, -70), a shift of (40, 30), and
        // the window ends at x 90, y 30 while staying expanded, so the drag did not toggle it.
        assertEquals(90, params.x);
        assertEquals(30, params.y);
        assertEquals(View.VISIBLE, expanded.getVisibility());
        // A slow drag, each step under the click threshold, moves it too.
        touch(window, MotionEvent.ACTION_DOWN, -60, -70);
        for (int i = 1; i <= 3; i++) {
            touch(window, MotionEvent.ACTION_MOVE, -60 + 6 * i, -70);
        }
        touch(window, MotionEvent.ACTION_UP, -42, -70);
        // Three moves of 6 px add up to 18, taking x from 90 to 108.
        assertEquals(108, params.x);
        assertEquals(View.VISIBLE, expanded.getVisibility());
        touch(window, MotionEvent.ACTION_DOWN, -60, -70);
        touch(window, MotionEvent.ACTION_UP, -60, -70);
        assertEquals(View.GONE, expanded.getVisibility());
        // This tap expands the window again before recording starts.
        touch(window, MotionEvent.ACTION_DOWN, -60, -70);
        touch(window, MotionEvent.ACTION_UP, -60, -70);

        TextView record = window.findViewById(R.id.tv_record);
        record.performClick();
        assertEquals("正在录音中", record.getText().toString());
        // Two seconds of main-looper time pass between starting and stopping the recording.
        idle(2000);
        record.performClick();
        assertEquals(View.GONE, record.getVisibility());
        assertEquals(View.VISIBLE, window.findViewById(R.id.ll_already).getVisibility());
        assertTrue(activity.recordFile.exists());
        // Waits up to 15000 ms for the activity's moderation flag to turn true.
        assertTrue(TestSupport.await(() -> activity.isAudioModerationPassed, 15000));

        // Choosing a role changes the take's voice on the server.
        roles.measure(0, 0);
        roles.layout(0, 0, 2000, 300);
        roles.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Waits for the voiced file; the role at position 1 carries the nick "kiki".
        assertTrue(TestSupport.await(() -> activity.successFile != null, 15000));
        assertEquals("kiki", activity.mSelectBean.getNick());
        assertTrue(activity.successFile.length() > 0);
        String voiced = activity.successFile.getAbsolutePath();
        idle(1500); // the voiced take plays once and completes

        // Clearing first lets the check below count only the player the play button creates.
        players.clear();
        window.findViewById(R.id.tv_player).performClick();
        // Exactly one new player, set to the voiced file's path and already playing.
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(voiced), shadowOf(players.get(0)).getDataSource());
        assertTrue(players.get(0).isPlaying());
        // While the app plays its own take (notMe), another app's recording plays nothing.
        otherAppRecords();
        assertTrue(posted.isEmpty());
        // 1500 ms again outlasts the 1000 ms playback before sending.
        idle(1500);

        window.findViewById(R.id.tv_send).performClick();
        // The newest broadcast carries the send action and the voiced file's path under
        // "file_path".
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.example.zuizhongban.SET_AUDIO_FOR_SEND", sent.getAction());
        assertEquals(voiced, sent.getStringExtra("file_path"));
        // Sending also opens a choice dialog; the cancel button closes it.
        Dialog choice = ShadowDialog.getLatestDialog();
        assertTrue(choice.isShowing());
        assertNotNull(choice.findViewById(R.id.ll_wechat));
        choice.findViewById(R.id.tv_cancel).performClick();
        assertFalse(choice.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        // Two recordings by another app after the cancel post the voiced path exactly once, not
        // once per recording.
        otherAppRecords();
        otherAppRecords();
        assertEquals(List.of(voiced), posted);

        window.findViewById(R.id.tv_save).performClick();
        // On SDK 35 the copy goes through MediaStore into Download/VoiceChanger (a plain file copy if that fails).
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Download/VoiceChanger", values.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        String name = values.getAsString(MediaStore.Downloads.DISPLAY_NAME);
        assertTrue(name.startsWith("变声录音_"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("录音已保存到"));
        // The save also adds one history entry whose display name matches the inserted one.
        List<VoiceHistoryBean> history = new VoiceHistoryManager(app).getHistoryList();
        assertEquals(1, history.size());
        assertEquals(name, history.get(0).getDisplayName());
    }

    @Test
    public void loggedOutTapIsRefusedAndNoWindowComesBackOnResume() {
        // No login() here and mUserData was cleared in setUp, so the tap meets no user.
        ShadowSettings.setCanDrawOverlays(true);
        start();
        tapFloatingButton();
        assertEquals("请先登录后再使用悬浮窗功能", ShadowToast.getTextOfLatestToast());
        // After 1500 ms of looper time still no window has been added.
        idle(1500);
        assertNull(window());
    }

    @Test
    public void withoutPermissionTheTapAsksForItAndTheGrantShowsTheWindow() {
        login(1);
        ShadowSettings.setCanDrawOverlays(false);
        start();
        tapFloatingButton();
        // Without overlay permission the tap opens the overlay settings screen for this package,
        // for a result.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals("package:" + app.getPackageName(), asked.intent.getDataString());
        // A cancelled result shows the permission toast and adds no window.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals("需要授予悬浮窗权限才能使用浮窗功能", ShadowToast.getTextOfLatestToast());
        assertNull(window());

        tapFloatingButton();
        asked = shadowOf(activity).getNextStartedActivityForResult();
        ShadowSettings.setCanDrawOverlays(true);
        // Clearing started services makes getNextStartedService below return the one started by
        // this result.
        shadowOf(app).clearStartedServices();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertNotNull(window());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatingWindowService.class.getName(), started.getComponent().getClassName());
        // Builds the service from the recorded intent and runs its create and start command, after
        // which it is in the foreground with notification id 30002.
        FloatingWindowService service = Robolectric.buildService(FloatingWindowService.class, started).create().startCommand(0, 1).get();
        assertEquals(30002, shadowOf(service).getLastForegroundNotificationId());
        // A second tap resets the window instead of adding another.
        tapFloatingButton();
        // 200 ms lets the reset's posted work finish before the windows are counted.
        idle(200);
        assertNotNull(window());
        // Counts the views with the window's id among all views the WindowManager holds; exactly
        // one remains.
        assertEquals(1, ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews().stream()
                .filter(view -> view.getId() == R.id.fl_all).count());
    }

    /** The activity's own branch for a 666 result (the overlay settings screen's answer). */
    @Test
    public void overlayResultStartsTheFloatingServiceOnlyForALoggedInUser() {
        ShadowSettings.setCanDrawOverlays(true);
        start();
        shadowOf(app).clearStartedServices();
        // Calls onActivityResult with request code 666 directly; with no user it refuses and
        // starts nothing.
        activity.onActivityResult(666, Activity.RESULT_OK, null);
        assertEquals("请先登录后再使用悬浮窗功能", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // Any non-null user is enough for this branch; the test sets none of the bean's fields.
        MyApplication.mUserData = new UserDetaiBean();
        activity.onActivityResult(666, Activity.RESULT_OK, null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatingWindowService.class.getName(), started.getComponent().getClassName());
        assertEquals("悬浮窗已启动", ShadowToast.getTextOfLatestToast());
        FloatingWindowService service = Robolectric.buildService(FloatingWindowService.class, started).create().startCommand(0, 1).get();
        assertEquals(30002, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("悬浮窗录音正在使用", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());

        ShadowSettings.setCanDrawOverlays(false);
        // With overlays revoked the result is refused; the earlier service start was already taken
        // by getNextStartedService, so null here means no new start.
        activity.onActivityResult(666, Activity.RESULT_OK, null);
        assertEquals("需要授予悬浮窗权限", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void buttonsRefuseWithoutATakeOrBeforeModerationAndRedoDropsTheTake() throws Exception {
        login(1);
        ShadowSettings.setCanDrawOverlays(true);
        start();
        tapFloatingButton();
        View window = window();
        window.findViewById(R.id.tv_player).performClick();
        assertEquals("请先录音", ShadowToast.getTextOfLatestToast());
        window.findViewById(R.id.tv_send).performClick();
        assertEquals("没有录音文件可发送", ShadowToast.getTextOfLatestToast());
        window.findViewById(R.id.tv_save).performClick();
        assertEquals("没有录音文件可保存", ShadowToast.getTextOfLatestToast());

        // Writes a three-byte file and makes it the voiced take while moderation is still false.
        File take = new File(app.getFilesDir(), "take.aac");
        Files.write(take.toPath(), new byte[]{1, 2, 3});
        activity.successFile = take;
        activity.isAudioModerationPassed = false;
        // Broadcast count before the presses, so the later equality proves nothing was sent.
        int broadcasts = shadowOf(app).getBroadcastIntents().size();
        players.clear();
        window.findViewById(R.id.tv_player).performClick();
        assertEquals("⏳ 音频正在审核中，请稍候...", ShadowToast.getTextOfLatestToast());
        window.findViewById(R.id.tv_send).performClick();
        assertEquals("音频正在审核中或未通过审核，请稍后再试", ShadowToast.getTextOfLatestToast());
        window.findViewById(R.id.tv_save).performClick();
        assertEquals("音频正在审核中或未通过审核，请稍后再试", ShadowToast.getTextOfLatestToast());
        // No player, no broadcast and no history entry: all three buttons stop before acting.
        assertTrue(players.isEmpty());
        assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
        assertTrue(new VoiceHistoryManager(app).getHistoryList().isEmpty());

        // 重录 drops the take and the file waiting for the other app's recording.
        activity.setRecordFileOneTime(take.getAbsolutePath());
        window.findViewById(R.id.tv_reset).performClick();
        assertNull(activity.successFile);
        assertEquals(View.VISIBLE, window.findViewById(R.id.tv_record).getVisibility());
        assertEquals(View.GONE, window.findViewById(R.id.ll_already).getVisibility());
        otherAppRecords();
        assertTrue(posted.isEmpty());
    }

    @Test
    public void nonMemberCannotChooseARoleAndRecordingAsksForTheMicrophone() throws Exception {
        // A non-member with overlays allowed; RECORD_AUDIO is not granted in this test.
        login(0);
        ShadowSettings.setCanDrawOverlays(true);
        start();
        tapFloatingButton();
        View window = window();
        RecyclerView roles = window.findViewById(R.id.rv);
        assertTrue(TestSupport.await(() -> roles.getAdapter().getItemCount() == 6, 10000));
        roles.measure(0, 0);
        roles.layout(0, 0, 2000, 300);
        roles.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The tap is refused with the recharge toast, opens BecomeMemberActivity and leaves the
        // default role with nick "adxj" selected.
        assertEquals("请先充值会员", ShadowToast.getTextOfLatestToast());
        assertEquals(BecomeMemberActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("adxj", activity.mSelectBean.getNick());

        TextView record = window.findViewById(R.id.tv_record);
        // Without the microphone permission the record tap keeps its label and opens a dialog
        // explaining the permissions it needs.
        record.performClick();
        assertEquals("开始录音", record.getText().toString());
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals("您现在使用变声器，需要申请录音、内部存储等权限，请点击同意授予权限。",
                ((TextView) ask.findViewById(R.id.tv)).getText().toString());
    }
}
