package com.example.zuizhongban.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.example.zuizhongban.TestSupport;
import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.flow.PlaySoundEvent;
import com.example.zuizhongban.flow.SoundService;
import com.example.zuizhongban.util.SharePreferenceUtils;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Another app starting to record plays the prepared file through PlaySoundEvent, unless notMe is set. */
@RunWith(RobolectricTestRunner.class)
public class AudioFocusHandlerTest {

    private final List<String> posted = new ArrayList<>();
    private Application app;
    private AudioManager audio;
    private int session;
    private ActivityController<MainTabActivity> activity;
    private ServiceController<SoundService> service;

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
        audio = app.getSystemService(AudioManager.class);
        AudioFocusHandler.clearAllTemporaryInstances();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        if (service != null) {
            service.destroy();
        }
        if (activity != null) {
            activity.pause().stop().destroy();
        }
    }

    /** Another app (WeChat) starts recording, then stops. */
    private void otherAppRecords() {
        shadowOf(audio).setActiveRecordingConfigurations(Collections.singletonList(
                shadowOf(audio).createActiveRecordingConfiguration(++session, MediaRecorder.AudioSource.MIC, "com.tencent.mm")), true);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(audio).setActiveRecordingConfigurations(Collections.emptyList(), true);
    }

    private String file(String name) throws Exception {
        File f = new File(app.getFilesDir(), name);
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        return f.getAbsolutePath();
    }

    @Test
    public void sentFilePlaysOnceInTheOtherAppsRecording() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SharePreferenceUtils.put(app, "fi", true);
        activity = Robolectric.buildActivity(MainTabActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SoundService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(SoundService.class, started).create().startCommand(0, 1);

        String path = file("voiced.aac");
        app.sendBroadcast(new Intent("com.example.zuizhongban.SET_AUDIO_FOR_SEND")
                .setPackage(app.getPackageName()).putExtra("file_path", path));
        shadowOf(Looper.getMainLooper()).idle();

        otherAppRecords();
        assertEquals(List.of(path), posted);
        assertTrue(players.stream().anyMatch(player -> player.isPlaying()
                && DataSource.toDataSource(path).equals(shadowOf(player).getDataSource())));
        otherAppRecords();
        assertEquals(1, posted.size());

        // While the app itself plays or records, the next file is kept and not played.
        activity.get().setRecordFileOneTime(path);
        activity.get().setAudioFocusNotMe(true);
        otherAppRecords();
        assertEquals(1, posted.size());
        activity.get().setAudioFocusNotMe(false);
        otherAppRecords();
        assertEquals(2, posted.size());
    }

    @Test
    public void aFileSetToRepeatPlaysOnEveryStartButNotOnOtherChanges() throws Exception {
        AudioFocusHandler handler = AudioFocusHandler.createMainInstance(app);
        handler.start();
        otherAppRecords();
        assertTrue(posted.isEmpty());

        String path = file("repeat.aac");
        handler.setRecordFile(path);
        otherAppRecords();
        otherAppRecords();
        assertEquals(List.of(path, path), posted);

        // A recording already running when listening starts, or a change that adds none, plays nothing.
        shadowOf(audio).setActiveRecordingConfigurations(Collections.singletonList(
                shadowOf(audio).createActiveRecordingConfiguration(100, MediaRecorder.AudioSource.MIC, "a")), false);
        AudioFocusHandler later = AudioFocusHandler.createMainInstance(app);
        later.setRecordFile(path);
        later.start();
        shadowOf(audio).setActiveRecordingConfigurations(Collections.singletonList(
                shadowOf(audio).createActiveRecordingConfiguration(101, MediaRecorder.AudioSource.MIC, "b")), true);
        assertEquals(2, posted.size());
        shadowOf(audio).setActiveRecordingConfigurations(Collections.emptyList(), true);

        later.clearRecordFile();
        otherAppRecords();
        assertEquals(2, posted.size());
    }

    @Test
    public void aNewMainInstanceReplacesTheOldAndTemporaryOnesAreDropped() throws Exception {
        String path = file("main.aac");
        AudioFocusHandler first = AudioFocusHandler.createMainInstance(app);
        first.setRecordFile(path);
        first.start();
        AudioFocusHandler second = AudioFocusHandler.createMainInstance(app);
        second.setRecordFile(path);
        second.start();

        String clip = file("clip.wav");
        AudioFocusHandler temporary = new AudioFocusHandler(app);
        temporary.setRecordFileOneTime(clip);
        temporary.start();
        assertEquals(2, AudioFocusHandler.getActiveInstanceCount());

        otherAppRecords();
        assertEquals(2, posted.size());
        assertTrue(posted.containsAll(List.of(path, clip)));

        temporary.setRecordFile(clip);
        AudioFocusHandler.clearAllTemporaryInstances();
        assertEquals(1, AudioFocusHandler.getActiveInstanceCount());
        otherAppRecords();
        assertEquals(3, posted.size());
        assertEquals(path, posted.get(2));
    }
}
