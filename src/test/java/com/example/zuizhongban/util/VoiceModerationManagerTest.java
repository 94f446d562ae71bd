package com.example.zuizhongban.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.zuizhongban.TestSupport;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** The verdicts of VoiceModerationManager for the moderation service's answers, and what it tells the audit record. */
@RunWith(RobolectricTestRunner.class)
public class VoiceModerationManagerTest {

    private static AnswerServer service;

    @BeforeClass
    public static void startService() throws Exception {
        TestSupport.startServer();
        service = new AnswerServer();
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    /** A manager whose client talks to the given server; the other addresses stay on the stand-in server. */
    public static VoiceModerationManager managerAt(AnswerServer server) throws Exception {
        System.setProperty("zuizhongban.server", server.origin);
        try {
            Constructor<VoiceModerationManager> c = VoiceModerationManager.class.getDeclaredConstructor(Context.class);
            c.setAccessible(true);
            return c.newInstance(RuntimeEnvironment.getApplication());
        } finally {
            TestSupport.startServer();
        }
    }

    public static String submitted() {
        return "{\"Code\":200,\"Message\":\"OK\",\"Data\":{\"TaskId\":\"vm_1\"}}";
    }

    public static String result(String... slices) {
        return "{\"Code\":200,\"Message\":\"OK\",\"Data\":{\"TaskId\":\"vm_1\",\"SliceDetails\":[" + String.join(",", slices) + "]}}";
    }

    /** Runs one moderation and answers "passed|url", "failed|reason" or "error|message". */
    private static String moderate(VoiceModerationManager manager, String url) throws Exception {
        AtomicReference<String> verdict = new AtomicReference<>();
        manager.moderateAudio(url, new VoiceModerationManager.ModerationCallback() {
            @Override
            public void onModerationPassed(String audioUrl) {
                verdict.set("passed|" + audioUrl);
            }

            @Override
            public void onModerationFailed(String audioUrl, String reason) {
                verdict.set("failed|" + reason);
            }

            @Override
            public void onModerationError(String audioUrl, String error) {
                verdict.set("error|" + error);
            }
        });
        assertTrue("no verdict", TestSupport.await(() -> verdict.get() != null, 10000));
        return verdict.get();
    }

    /** A new audit record on the stand-in server. */
    private static int auditRecord() throws Exception {
        AtomicInteger id = new AtomicInteger();
        AudioAuditBackendManager.getInstance().createAudioRecord("http://store/original/a.wav", new AudioAuditBackendManager.AudioRecordCallback() {
            @Override
            public void onSuccess(int recordId) {
                id.set(recordId);
            }

            @Override
            public void onError(String error) {
                id.set(-1);
            }
        });
        assertTrue(TestSupport.await(() -> id.get() != 0, 5000));
        assertTrue("record not created", id.get() > 0);
        return id.get();
    }

    /** The audit records the stand-in server keeps, by id. */
    @SuppressWarnings("unchecked")
    public static Map<Integer, Map<String, String>> auditRecords() throws Exception {
        java.lang.reflect.Field audits = Class.forName("StubServer").getDeclaredField("audits");
        audits.setAccessible(true);
        return (Map<Integer, Map<String, String>>) audits.get(null);
    }

    @Test
    public void cleanSlicesPassAndLabelsOrRiskWordsFailWithTheirReason() throws Exception {
        VoiceModerationManager manager = managerAt(service);
        int id = auditRecord();
        manager.setCurrentAudioRecordId("http://store/a.wav", id);
        manager.setCurrentAudioRecordId("http://store/b.wav", id);

        service.answers.add(submitted());
        service.answers.add(result("{\"Text\":\"你好\"}", "{\"Text\":\"\"}"));
        assertEquals("passed|http://store/a.wav", moderate(manager, "http://store/a.wav"));
        assertTrue(TestSupport.await(() -> "通过".equals(recordField(id, "status")), 5000));

        // A later slice with labels fails the whole audio; each known label, the risk words, tips and text are named.
        service.answers.add(submitted());
        service.answers.add(result("{\"Text\":\"你好\"}", "{\"Labels\":\"violence,C_customized\",\"RiskWords\":\"刀\","
                + "\"RiskTips\":\"暴恐_刀具\",\"Text\":\"我有刀\"}"));
        String reason = "检测到暴力内容; 命中用户自定义违规库; 风险词汇: 刀; 提示: 暴恐_刀具; 违规文本: \"我有刀\"";
        assertEquals("failed|" + reason, moderate(manager, "http://store/b.wav"));
        assertTrue(TestSupport.await(() -> reason.equals(recordField(id, "reason")), 5000));
        assertEquals("不通过", recordField(id, "status"));

        service.answers.add(submitted());
        service.answers.add(result("{\"Labels\":\"spam\"}"));
        assertEquals("failed|音频内容不符合规范", moderate(manager, "http://store/c.wav"));

        service.answers.add(submitted());
        service.answers.add(result("{\"RiskWords\":\"加微信\",\"Text\":\"加微信\"}"));
        assertEquals("failed|检测到风险词汇: 加微信", moderate(manager, "http://store/d.wav"));
    }

    @Test
    public void eachModerationReportsToTheRecordOfItsOwnAudio() throws Exception {
        VoiceModerationManager manager = managerAt(service);
        int first = auditRecord();
        int second = auditRecord();
        // While the first audio's task is still processing, its record id arrives, then the next upload's.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            manager.setCurrentAudioRecordId("http://store/first.wav", first);
            manager.setCurrentAudioRecordId("http://store/second.wav", second);
        }, 500);
        service.answers.add(submitted());
        service.answers.add("{\"Code\":280,\"Message\":\"PROCESSING\"}");
        service.answers.add(result("{\"Labels\":\"violence\"}"));
        assertEquals("failed|检测到暴力内容", moderate(manager, "http://store/first.wav"));
        assertTrue(TestSupport.await(() -> "不通过".equals(recordField(first, "status")), 5000));
        assertNull(recordField(second, "status"));

        // Without a callback the verdict still reaches the audit record, and nothing fails on the main thread.
        service.answers.add(submitted());
        service.answers.add(result("{\"Text\":\"你好\"}"));
        manager.moderateAudio("http://store/second.wav", null);
        assertTrue(TestSupport.await(() -> "通过".equals(recordField(second, "status")), 10000));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String recordField(int id, String field) {
        try {
            return auditRecords().get(id).get(field);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void processingIsWaitedForAndErrorCodesGiveErrors() throws Exception {
        VoiceModerationManager manager = managerAt(service);

        service.answers.add(submitted());
        service.answers.add("{\"Code\":280,\"Message\":\"PROCESSING\"}");
        service.answers.add(result());
        service.answers.add(result("{\"Labels\":\"sexuality\"}"));
        assertEquals("failed|检测到色情内容", moderate(manager, "http://store/e.wav"));
        assertTrue(service.answers.isEmpty());

        service.answers.add("{\"Code\":400,\"Message\":\"url is required\"}");
        assertEquals("error|提交审核任务失败", moderate(manager, "http://store/f.wav"));

        service.answers.add(submitted());
        service.answers.add("{\"Code\":404,\"Message\":\"task not found\"}");
        assertEquals("error|查询审核结果失败: task not found", moderate(manager, "http://store/g.wav"));

        service.answers.add(submitted());
        service.answers.add("500");
        assertTrue(moderate(manager, "http://store/h.wav").startsWith("error|查询审核结果异常: "));

        assertEquals("error|音频URL为空", moderate(manager, " "));
        assertTrue(service.answers.isEmpty());
    }
}
