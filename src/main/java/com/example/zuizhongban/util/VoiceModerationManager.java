/*
 * Runs voice content moderation for an audio URL and reports the outcome to a caller's
 * ModerationCallback and, when a record ID was registered for that URL, to
 * AudioAuditBackendManager. moderateAudio checks its input, then a pool thread submits the task
 * and gets a task ID, and pollModerationResult queues a second pool task that queries the result
 * every two seconds until slice details appear, an error code comes back, or 30 queries pass.
 * analyzeModerationResult turns slice details into pass or fail and leaves a reason in the
 * thread-local violationDetails, which the polling thread reads right after. Callbacks are posted
 * to the main looper, and the concurrent audioRecordIds map is the mutable state shared between
 * callers and polling threads.
 */
package com.example.zuizhongban.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.green20220302.Client;
import com.aliyun.green20220302.models.VoiceModerationRequest;
import com.aliyun.green20220302.models.VoiceModerationResponse;
import com.aliyun.green20220302.models.VoiceModerationResponseBody;
import com.aliyun.green20220302.models.VoiceModerationResultRequest;
import com.aliyun.green20220302.models.VoiceModerationResultResponse;
import com.aliyun.green20220302.models.VoiceModerationResultResponseBody;
import com.aliyun.teaopenapi.models.Config;
import com.example.zuizhongban.MyApplication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton around the content-moderation client. It submits a voice moderation task for an audio
 * URL, polls for the result on a cached thread pool, posts the outcome to the main thread, and
 * forwards it to the audit backend when a record ID is set for that audio URL.
 */
public class VoiceModerationManager {
    private static final String TAG = "🛡️VoiceModeration";

    // 阿里云认证信息
    private static final String ACCESS_KEY_ID = "YOUR_ACCESS_KEY_ID";
    private static final String ACCESS_KEY_SECRET = "YOUR_ACCESS_KEY_SECRET";
    private static final String REGION_ID = "cn-beijing";
    private static final String ENDPOINT = "green-cip.cn-beijing.aliyuncs.com";

    // 服务类型
    private static final String SERVICE_TYPE = "audio_media_detection";

    // 单例实例
    private static VoiceModerationManager instance;

    // 阿里云客户端
    private Client client;

    // 线程池
    private ExecutorService executorService;
    /**
     * Callbacks go through this handler, so ModerationCallback methods run on the main thread even
     * though submission and polling run on pool threads.
     */
    private Handler mainHandler;

    // 后台审核管理器
    private AudioAuditBackendManager auditBackendManager;

    // 各音频URL关联的音频记录ID
    private final Map<String, Integer> audioRecordIds = new ConcurrentHashMap<>();

    // 存储详细的审核结果信息（每个轮询线程各有一份）
    private final ThreadLocal<String> violationDetails = new ThreadLocal<>();

    // 回调接口
    public interface ModerationCallback {
        /**
         * One of these three methods is posted for each moderation run that reaches the pool, and
         * audioUrl is the same string that was passed to moderateAudio.
         */
        void onModerationPassed(String audioUrl);
        void onModerationFailed(String audioUrl, String reason);
        void onModerationError(String audioUrl, String error);
    }

    // 私有构造函数（单例模式）
    private VoiceModerationManager(Context context) {
        // The passed context is not kept. If initClient fails, client stays null and every later
        // moderateAudio call reports an error instead of queuing work.
        initClient();
        // A cached pool adds threads as needed; each moderation uses two tasks in sequence, one to
        // submit and one to poll.
        this.executorService = Executors.newCachedThreadPool();
        this.mainHandler = new Handler(Looper.getMainLooper());
        // 初始化后台审核管理器
        this.auditBackendManager = AudioAuditBackendManager.getInstance();
    }

    /**
     * 设置音频URL关联的音频记录ID
     *
     * @param audioUrl 音频资源链接
     * @param recordId 音频记录ID
     */
    public void setCurrentAudioRecordId(String audioUrl, int recordId) {
        // Must be called before the result for this URL comes back, since
        // updateAuditResultToBackend removes the entry when it reads it; a second call for the
        // same URL replaces the earlier ID. Only the pass and fail paths consume the entry, so
        // after an error or timeout it stays until a later pass or fail for that URL.
        audioRecordIds.put(audioUrl, recordId);
        Log.d(TAG, "🔗 设置当前音频记录ID: " + recordId);
    }

    /**
     * 发送审核结果到后台
     *
     * @param audioUrl    审核的音频资源链接
     * @param auditStatus 审核状态：通过/不通过
     * @param auditReason 审核不通过原因
     */
    private void updateAuditResultToBackend(String audioUrl, String auditStatus, String auditReason) {
        // The record ID is the one set for this audio URL. Only positive record IDs are forwarded;
        // none set yet (-1), or any ID of zero or below, means the result is only logged.
        Integer recordId = audioRecordIds.remove(audioUrl);
        // For example, after setCurrentAudioRecordId(url, 42) a pass forwards record 42 with
        // status 通过, and a second result for the same url finds no entry, gets -1 and is only
        // logged.
        int currentAudioRecordId = recordId != null ? recordId : -1;
        if (auditBackendManager != null && currentAudioRecordId > 0) {
            auditBackendManager.updateAuditResult(currentAudioRecordId, auditStatus, auditReason);
            Log.i(TAG, "✅ 已发送审核结果到后台：" + auditStatus +
                    (auditReason != null ? "，原因：" + auditReason : ""));
        } else {
            Log.w(TAG, "⚠️ 无法更新审核结果到后台：auditBackendManager=" +
                    (auditBackendManager != null) + ", recordId=" + currentAudioRecordId);
        }
    }

    /**
     * 获取单例实例
     */
    public static synchronized VoiceModerationManager getInstance(Context context) {
        // Synchronized so that concurrent first calls build a single instance; later calls ignore
        // their context argument.
        if (instance == null) {
            instance = new VoiceModerationManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 初始化阿里云客户端
     */
    private void initClient() {
        try {
            Config config = new Config();
            // 您的AccessKey ID
            config.setAccessKeyId(ACCESS_KEY_ID);
            // 您的AccessKey Secret
            config.setAccessKeySecret(ACCESS_KEY_SECRET);
            // 区域ID
            config.setRegionId(REGION_ID);
            // 云产品访问域名
            String endpoint = MyApplication.server("https://" + ENDPOINT);
            config.setProtocol(endpoint.substring(0, endpoint.indexOf("://")));
            config.setEndpoint(endpoint.substring(endpoint.indexOf("://") + 3));
            // 读取超时（毫秒）
            config.setReadTimeout(30000);
            // 连接超时（毫秒）
            config.setConnectTimeout(10000);

            client = new Client(config);
            Log.i(TAG, "✅ 阿里云语音审核客户端初始化成功");
        } catch (Exception e) {
            Log.e(TAG, "❌ 阿里云语音审核客户端初始化失败: " + e.getMessage(), e);
        }
    }

    /**
     * 审核音频URL
     *
     * @param audioUrl 音频资源链接
     * @param callback 审核结果回调
     */
    public void moderateAudio(String audioUrl, ModerationCallback callback) {
        // A null or blank URL is rejected before any pool work, and the error is still posted
        // through the main handler, so the callback runs asynchronously here as well.
        if (audioUrl == null || audioUrl.trim().isEmpty()) {
            Log.w(TAG, "❌ 音频URL为空，跳过审核");
            if (callback != null) {
                mainHandler.post(() -> callback.onModerationError(audioUrl, "音频URL为空"));
            }
            return;
        }

        if (client == null) {
            Log.e(TAG, "❌ 阿里云客户端未初始化");
            if (callback != null) {
                mainHandler.post(() -> callback.onModerationError(audioUrl, "审核服务未初始化"));
            }
            return;
        }

        Log.i(TAG, "🚀 开始音频审核");
        Log.i(TAG, "🔗 音频URL: " + audioUrl);
        // A null callback is allowed: the result then only goes to the audit backend.
        ModerationCallback target = callback != null ? callback : new ModerationCallback() {
            @Override
            public void onModerationPassed(String url) {
            }

            @Override
            public void onModerationFailed(String url, String reason) {
            }

            @Override
            public void onModerationError(String url, String error) {
            }
        };

        // 提交审核任务
        executorService.execute(() -> {
            try {
                // 步骤1：提交审核任务
                String taskId = submitModerationTask(audioUrl);
                // Submission blocks this pool thread on the network call. A null task ID covers
                // HTTP errors, non-200 body codes and exceptions alike, so the caller gets one
                // generic error.
                if (taskId == null) {
                    mainHandler.post(() -> target.onModerationError(audioUrl, "提交审核任务失败"));
                    return;
                }

                // pollModerationResult only queues another pool task and returns, so this thread
                // ends right after; errors during polling are reported by that task, not by the
                // catch below.
                Log.i(TAG, "📋 审核任务已提交，TaskID: " + taskId);

                // 步骤2：轮询获取审核结果
                pollModerationResult(audioUrl, taskId, target);

            } catch (Exception e) {
                Log.e(TAG, "❌ 音频审核异常: " + e.getMessage(), e);
                mainHandler.post(() -> target.onModerationError(audioUrl, "审核服务异常: " + e.getMessage()));
            }
        });
    }

    /**
     * 提交审核任务
     */
    private String submitModerationTask(String audioUrl) {
        try {
            // 构建审核请求
            JSONObject json = new JSONObject();
            // The service parameters are a JSON object whose only key is url, sent with the fixed
            // service type.
            json.put("url", audioUrl);

            VoiceModerationRequest request = new VoiceModerationRequest();
            request.setService(SERVICE_TYPE);
            request.setServiceParameters(json.toJSONString());

            // 发送审核请求
            VoiceModerationResponse response = client.voiceModeration(request);

            // Both the HTTP status and the body code must be 200 for a task ID to be returned, and
            // body.getData() is read only in that case.
            if (response.getStatusCode() == 200) {
                VoiceModerationResponseBody body = response.getBody();
                Log.d(TAG, "📤 提交审核任务响应: " + JSON.toJSONString(body));

                if (body.getCode() == 200) {
                    String taskId = body.getData().getTaskId();
                    Log.i(TAG, "✅ 审核任务提交成功，TaskID: " + taskId);
                    return taskId;
                } else {
                    Log.e(TAG, "❌ 提交审核任务失败，错误码: " +
                            body.getCode() + ", 错误信息: " + body.getMessage());
                    return null;
                }
            } else {
                Log.e(TAG, "❌ 提交审核任务HTTP错误，状态码: " + response.getStatusCode());
                return null;
            }

        } catch (Exception e) {
            Log.e(TAG, "❌ 提交审核任务异常: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 轮询获取审核结果
     */
    private void pollModerationResult(String audioUrl, String taskId, ModerationCallback callback) {
        executorService.execute(() -> {
            // The first query runs at once and each later one waits 2 seconds, so 30 queries span
            // about 29 × 2 = 58 seconds of sleeping plus request time before the timeout error.
            int maxRetries = 30; // 最大重试次数 (60秒)
            int retryCount = 0;

            while (retryCount < maxRetries) {
                try {
                    // 等待2秒
                    if (retryCount > 0) {
                        Thread.sleep(2000);
                    }

                    retryCount++;
                    Log.d(TAG, "🔄 第" + retryCount + "次查询审核结果，TaskID: " + taskId);

                    // 构建查询请求
                    JSONObject json = new JSONObject();
                    // Each query is built from the task ID alone; the audio URL is used only for
                    // callbacks and the record-ID lookup.
                    json.put("taskId", taskId);

                    VoiceModerationResultRequest resultRequest = new VoiceModerationResultRequest();
                    resultRequest.setService(SERVICE_TYPE);
                    resultRequest.setServiceParameters(json.toJSONString());

                    // 发送查询请求
                    VoiceModerationResultResponse response = client.voiceModerationResult(resultRequest);

                    if (response.getStatusCode() == 200) {
                        VoiceModerationResultResponseBody resultBody = response.getBody();

                        // Body code 200 with non-empty slice details counts as finished. Code 200
                        // with no slices and code 280 both mean keep polling, and any other code
                        // ends polling with an error.
                        if (resultBody.getCode() == 200) {
                            VoiceModerationResultResponseBody.VoiceModerationResultResponseBodyData resultData =
                                    resultBody.getData();

                            // 检查审核是否完成
                            if (resultData.getSliceDetails() != null && !resultData.getSliceDetails().isEmpty()) {
                                // 🔧 重置违规详情
                                violationDetails.set("");

                                // 分析审核结果
                                boolean isPass = analyzeModerationResult(resultData);

                                Log.i(TAG, "✅ 审核任务[" + taskId + "]完成，结果: " + (isPass ? "PASS" : "FAIL"));

                                // The backend update runs on this pool thread before the callback
                                // is posted, so the record ID is consumed before the main thread
                                // learns of the result.
                                if (isPass) {
                                    // 发送审核通过结果到后台
                                    updateAuditResultToBackend(audioUrl, "通过", null);
                                    // ✅ 审核通过 - 音频可以发布
                                    mainHandler.post(() -> callback.onModerationPassed(audioUrl));
                                } else {
                                    // 🔧 获取详细的违规原因
                                    String reason = violationDetails.get().isEmpty() ? "音频内容不符合规范" : violationDetails.get();
                                    // violationDetails was reset to "" just before analysis and is
                                    // read on the same thread. A fail whose labels matched none of
                                    // the known names and had no words, tips or text therefore
                                    // gets the generic reason.
                                    Log.w(TAG, "❌ 审核失败原因: " + reason);
                                    // 发送审核不通过结果到后台
                                    updateAuditResultToBackend(audioUrl, "不通过", reason);
                                    // ❌ 审核不通过 - 包含详细的违规原因
                                    mainHandler.post(() -> callback.onModerationFailed(audioUrl, reason));
                                }
                                // Returning ends the loop, so one task reports only once.
                                return;
                            }

                            // 审核还在进行中，继续等待
                            Log.d(TAG, "⏳ 审核还在进行中，继续等待...");

                        } else if (resultBody.getCode() == 280) {
                            // 审核中
                            Log.d(TAG, "⏳ 审核任务[" + taskId + "]正在处理中(PROCESSING)，继续等待...");
                        } else {
                            // 失败
                            Log.e(TAG, "❌ 查询审核结果失败，错误码: " +
                                    resultBody.getCode() + ", 错误信息: " + resultBody.getMessage());
                            // resultBody.getMessage() is read inside the posted lambda, on the
                            // main thread.
                            mainHandler.post(() ->
                                    callback.onModerationError(audioUrl, "查询审核结果失败: " + resultBody.getMessage()));
                            return;
                        }
                    } else {
                        Log.e(TAG, "❌ 查询审核结果HTTP错误，状态码: " + response.getStatusCode());
                        mainHandler.post(() ->
                                callback.onModerationError(audioUrl, "查询审核结果网络错误"));
                        return;
                    }

                } catch (InterruptedException e) {
                    Log.w(TAG, "⚠️ 轮询被中断");
                    // The interrupt flag is restored before returning so the pool thread still
                    // sees it; this path is reached when the thread is interrupted during
                    // Thread.sleep.
                    Thread.currentThread().interrupt();
                    mainHandler.post(() ->
                            callback.onModerationError(audioUrl, "审核过程被中断"));
                    return;
                } catch (Exception e) {
                    Log.e(TAG, "❌ 查询审核结果异常: " + e.getMessage(), e);
                    mainHandler.post(() ->
                            callback.onModerationError(audioUrl, "查询审核结果异常: " + e.getMessage()));
                    return;
                }
            }

            // 轮询超时
            Log.w(TAG, "⏰ 审核超时，TaskID: " + taskId);
            // Reached only after 30 queries that each returned either no slice details or code
            // 280; the record-ID entry for this URL stays in audioRecordIds.
            mainHandler.post(() ->
                    callback.onModerationError(audioUrl, "审核超时，请稍后重试"));
        });
    }

    /**
     * 分析审核结果 - 将每个片段转为JSON后读取其字段
     */
    private boolean analyzeModerationResult(
            VoiceModerationResultResponseBody.VoiceModerationResultResponseBodyData resultData) {

        try {
            Log.d(TAG, "📊 分析审核结果: " + JSON.toJSONString(resultData.getSliceDetails()));

            // 检查是否有检测结果
            if (resultData.getSliceDetails() == null || resultData.getSliceDetails().isEmpty()) {
                Log.w(TAG, "⚠️ 无审核结果数据，可能音频无语音内容");
                return true;
            }

            // 遍历检测结果
            for (VoiceModerationResultResponseBody.VoiceModerationResultResponseBodyDataSliceDetails item :
                    resultData.getSliceDetails()) {

                try {
                    // 将对象转换为JSON字符串，然后解析
                    String itemJson = JSON.toJSONString(item);
                    // Each slice is round-tripped through fastjson so its fields are read by their
                    // serialized names; a missing field reads as null and is treated like an empty
                    // one.
                    JSONObject itemObj = JSON.parseObject(itemJson);

                    // 获取审核结果中的关键信息
                    String labels = itemObj.getString("labels");
                    String riskWords = itemObj.getString("riskWords");
                    String riskTips = itemObj.getString("riskTips");
                    String text = itemObj.getString("text");

                    Log.d(TAG, "🔍 审核片段分析:");
                    Log.d(TAG, "   - 文本内容: " + (text != null ? text : "无"));
                    Log.d(TAG, "   - 违规标签: " + (labels != null ? labels : "无"));
                    Log.d(TAG, "   - 风险词汇: " + (riskWords != null ? riskWords : "无"));
                    Log.d(TAG, "   - 风险提示: " + (riskTips != null ? riskTips : "无"));

                    // Slices are checked in order, and the first one with non-blank labels or risk
                    // words decides a fail; later slices are not examined. Labels are matched by
                    // substring, so one labels string can hit several categories.
                    if (labels != null && !labels.trim().isEmpty()) {
                        Log.w(TAG, "❌ 检测到违规内容，标签: " + labels);

                        // 🔧 收集详细的违规信息
                        StringBuilder details = new StringBuilder();

                        if (labels.contains("sexuality")) {
                            Log.w(TAG, "   - 违规类型: 色情内容");
                            details.append("检测到色情内容; ");
                        }
                        if (labels.contains("profanity")) {
                            Log.w(TAG, "   - 违规类型: 亵渎辱骂");
                            details.append("检测到亵渎辱骂内容; ");
                        }
                        if (labels.contains("violence")) {
                            Log.w(TAG, "   - 违规类型: 暴力内容");
                            details.append("检测到暴力内容; ");
                        }
                        if (labels.contains("contraband")) {
                            Log.w(TAG, "   - 违规类型: 违禁品");
                            details.append("检测到违禁品相关内容; ");
                        }
                        if (labels.contains("pullinTraffic")) {
                            Log.w(TAG, "   - 违规类型: 广告引流");
                            details.append("检测到广告引流内容; ");
                        }
                        if (labels.contains("regional")) {
                            Log.w(TAG, "   - 违规类型: 地域对立");
                            details.append("检测到地域对立内容; ");
                        }

                        // 检测用户自定义库
                        if (labels.contains("C_customized")) {
                            Log.w(TAG, "   - 违规类型: 用户库命中");
                            details.append("命中用户自定义违规库; ");
                        }

                        // 收集风险词汇和提示
                        if (riskWords != null && !riskWords.trim().isEmpty()) {
                            details.append("风险词汇: ").append(riskWords).append("; ");
                        }
                        if (riskTips != null && !riskTips.trim().isEmpty()) {
                            details.append("提示: ").append(riskTips).append("; ");
                        }

                        // 收集违规文本片段
                        if (text != null && !text.trim().isEmpty()) {
                            details.append("违规文本: \"").append(text).append("\"; ");
                        }

                        // 保存详细的违规信息
                        violationDetails.set(details.toString());
                        // For example, labels "sexuality,profanity" with risk words "w" and no
                        // tips or text builds "检测到色情内容; 检测到亵渎辱骂内容; 风险词汇: w; ", and the trailing ";
                        // " is cut, leaving the text to end in "风险词汇: w".
                        if (violationDetails.get().endsWith("; ")) {
                            violationDetails.set(violationDetails.get().substring(0, violationDetails.get().length() - 2));
                        }

                        return false; // 审核不通过
                    }

                    // A slice with blank labels but non-blank risk words still fails, with a
                    // reason built from the words alone.
                    if (riskWords != null && !riskWords.trim().isEmpty()) {
                        Log.w(TAG, "❌ 检测到风险词汇: " + riskWords);
                        violationDetails.set("检测到风险词汇: " + riskWords);
                        return false; // 审核不通过
                    }

                } catch (Exception e) {
                    // 单个片段解析失败时跳过该片段
                    Log.e(TAG, "❌ 解析审核片段失败: " + e.getMessage());
                }
            }

            // A pass means every slice either had blank labels and blank risk words, or failed to
            // parse and was skipped.
            Log.i(TAG, "✅ 审核通过：未检测到违规内容");
            return true; // 审核通过

        } catch (Exception e) {
            Log.e(TAG, "❌ 分析审核结果异常: " + e.getMessage(), e);
            // An error outside the per-slice handling counts as a fail; violationDetails keeps the
            // "" the caller set, so the generic reason is used.
            return false; // 出错默认不通过
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // shutdown lets queued and running polls finish, but the pool accepts no new tasks, and
        // getInstance keeps returning this same instance.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
    }
}
