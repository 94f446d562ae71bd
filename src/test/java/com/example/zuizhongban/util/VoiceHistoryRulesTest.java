package com.example.zuizhongban.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.example.zuizhongban.bean.VoiceHistoryBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

/** The history store's order and ids, and the entry's formatting. */
@RunWith(RobolectricTestRunner.class)
public class VoiceHistoryRulesTest {

    @Test
    public void entriesComeNewestFirstAndAreUpdatedAndDeletedByIdAfterAReload() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        File kept = new File(context.getFilesDir(), "kept.wav");
        File gone = new File(context.getFilesDir(), "gone.wav");
        Files.write(kept.toPath(), new byte[10]);
        Files.write(gone.toPath(), new byte[10]);
        VoiceHistoryManager writer = new VoiceHistoryManager(context);
        writer.addHistory(new VoiceHistoryBean("一", gone.getPath(), "原音", 1000L));
        writer.addHistory(new VoiceHistoryBean("二", kept.getPath(), "御姐", 2000L));
        writer.addHistory(new VoiceHistoryBean("三", null, "韵儿", 3000L));
        assertTrue(gone.delete());

        VoiceHistoryManager reader = new VoiceHistoryManager(context);
        List<VoiceHistoryBean> list = reader.getHistoryList();
        assertEquals("三", list.get(0).getDisplayName());
        assertEquals("二", list.get(1).getDisplayName());
        assertEquals("一", list.get(2).getDisplayName());
        assertFalse(list.get(0).isExists());
        assertTrue(list.get(1).isExists());
        assertFalse(list.get(2).isExists());

        VoiceHistoryBean second = list.get(1);
        second.setRecognizedText("你好");
        assertTrue(reader.updateHistory(second));
        assertTrue(reader.deleteHistory(list.get(0).getId()));
        VoiceHistoryBean stranger = new VoiceHistoryBean("三", null, "韵儿", 3000L);
        assertFalse(reader.updateHistory(stranger));
        assertFalse(reader.deleteHistory(stranger.getId()));

        list = new VoiceHistoryManager(context).getHistoryList();
        assertEquals(2, list.size());
        assertEquals(second.getId(), list.get(0).getId());
        assertEquals("你好", list.get(0).getRecognizedText());
        assertTrue(list.get(0).hasRecognizedText());
        assertEquals("一", list.get(1).getDisplayName());

        reader.clearAllHistory();
        assertTrue(new VoiceHistoryManager(context).getHistoryList().isEmpty());
    }

    @Test
    public void anEntryFormatsItsTimeDurationSizeAndText() {
        Calendar time = Calendar.getInstance();
        time.set(2024, Calendar.MAY, 1, 9, 5, 59);
        VoiceHistoryBean bean = new VoiceHistoryBean("录音", "/data/a/b.wav", "原音", time.getTimeInMillis());
        assertEquals("b.wav", bean.getFileName());
        assertEquals("2024-05-01 09:05", bean.getFormattedSaveTime());

        bean.setDuration(65_999);
        assertEquals("01:05", bean.getFormattedDuration());
        bean.setDuration(3_600_000);
        assertEquals("60:00", bean.getFormattedDuration());

        bean.setFileSize(1023);
        assertEquals("1023B", bean.getFormattedFileSize());
        bean.setFileSize(1536);
        assertEquals("1.5KB", bean.getFormattedFileSize());
        bean.setFileSize(5 * 1024 * 1024 / 2);
        assertEquals("2.5MB", bean.getFormattedFileSize());

        bean.setRecognizedText("  ");
        assertFalse(bean.hasRecognizedText());
        bean.setRecognizedText("好");
        assertTrue(bean.hasRecognizedText());
    }
}
