/*
 * Starts SoundService through a ServiceController and subscribes the test itself on EventBus to
 * collect each RequestEvent URL. A create listener records every MediaPlayer made, so the size of
 * players counts creations. Tests post RecordEvent with code 1 (with a directory) and later code 2
 * to bracket a take, and post PlaySoundEvent to play, advancing the main looper in between. The
 * media info provider gives every source a 1500 ms duration so any path can be prepared and
 * started.
 */
package com.example.zuizhongban.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.lqr.audio.AudioRecordManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** SoundService: RecordEvent 1/2 records a take and hands its path on; PlaySoundEvent plays a file. */
@RunWith(RobolectricTestRunner.class)
public class SoundServiceTest {

    /**
     * Filled by onRequest with the path of each finished take.
     */
    private final List<String> requests = new ArrayList<>();
    private final List<MediaPlayer> players = new ArrayList<>();
    private ServiceController<SoundService> service;
    private File dir;

    /**
     * Delivered on the main thread, the same thread the test reads requests from.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequest(RequestEvent event) {
        requests.add(event.getUrl());
    }

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        EventBus.getDefault().register(this);
        // The AudioRecordManager singleton outlives a test, so any recorder left from an earlier
        // test is ended first.
        AudioRecordManager.getInstance(ApplicationProvider.getApplicationContext()).destroyRecord();
        dir = new File(ApplicationProvider.getApplicationContext().getFilesDir(), "takes");
        // create() followed by startCommand(0, 1) makes the service post its foreground
        // notification.
        service = Robolectric.buildService(SoundService.class,
                new Intent(ApplicationProvider.getApplicationContext(), SoundService.class)).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        // Unregistering keeps later tests' events from reaching this instance.
        service.destroy();
        EventBus.getDefault().unregister(this);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void recordsATakeThenPlaysIt() throws Exception {
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(30001, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("变声服务正在运行", shadowOf(notification).getContentText());

        EventBus.getDefault().post(new RecordEvent(1, dir.getAbsolutePath()));
        // 1500 ms is past the one-second minimum, so the take below yields a path.
        idle(1500);
        // While its own take runs the service plays nothing.
        EventBus.getDefault().post(new PlaySoundEvent("/sdcard/other.wav"));
        assertTrue(players.isEmpty());
        EventBus.getDefault().post(new RecordEvent(2, null));
        idle(100);

        // Exactly one path arrives, inside the directory given with code 1.
        assertEquals(1, requests.size());
        File take = new File(requests.get(0));
        assertEquals(dir, take.getParentFile());
        // Longer than the 44-byte header that a WAV file starts with, so audio was written.
        assertTrue(take.length() > 44);

        EventBus.getDefault().post(new PlaySoundEvent(take.getAbsolutePath()));
        assertEquals(1, players.size());
        ShadowMediaPlayer player = shadowOf(players.get(0));
        assertEquals(DataSource.toDataSource(take.getAbsolutePath()), player.getDataSource());
        // The player starts at once because the media info provider made the source preparable.
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // A null url stops and releases the player.
        EventBus.getDefault().post(new PlaySoundEvent(null));
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void aTakeUnderASecondGivesNoPath() {
        EventBus.getDefault().post(new RecordEvent(1, dir.getAbsolutePath()));
        // 500 ms is under a second, so no path is sent and the file is removed.
        idle(500);
        EventBus.getDefault().post(new RecordEvent(2, null));
        // The long idle after the stop gives any late request time to appear.
        idle(1500);

        assertTrue(requests.isEmpty());
        File[] left = dir.listFiles();
        assertTrue(left == null || left.length == 0);
        // The take has ended, so playing works again.
        EventBus.getDefault().post(new PlaySoundEvent("/sdcard/a.wav"));
        assertEquals(1, players.size());
    }

    @Test
    public void aFileThatCannotBeOpenedIsSkippedAndTheNextPlays() throws Exception {
        File bad = new File(dir.getParentFile(), "bad.wav");
        Files.write(bad.toPath(), new byte[]{1});
        // setDataSource on this path will throw the IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad.getAbsolutePath()), new IOException("坏文件"));

        EventBus.getDefault().post(new PlaySoundEvent(bad.getAbsolutePath()));
        // A player was still created for the bad file, but it is not playing.
        assertFalse(players.get(0).isPlaying());

        EventBus.getDefault().post(new PlaySoundEvent("/sdcard/good.wav"));
        // The failure left no state behind: a second player is created and plays.
        assertEquals(2, players.size());
        assertTrue(players.get(1).isPlaying());
        assertNotNull(shadowOf(players.get(1)).getDataSource());

        // A play request while a file plays replaces that player: the old one is released, not left playing.
        EventBus.getDefault().post(new PlaySoundEvent("/sdcard/next.wav"));
        assertEquals(3, players.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        assertTrue(players.get(2).isPlaying());
    }
}
