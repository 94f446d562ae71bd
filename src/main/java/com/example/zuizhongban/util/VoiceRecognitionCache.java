/*
 * Keeps one process-wide map from each audio file path to its speech-recognition state: in
 * progress, succeeded with text, or failed with a message. The whole map is written to
 * SharedPreferences as a single JSON string after every change. Callers mark a path as started,
 * then record a result or a failure. Readers look up a result by exact path, take the newest
 * success, or match a different file by a 13-digit digit run in its name or by closeness in time.
 * Loading on first use drops entries older than 24 hours, and the cleanup methods remove entries
 * by path rules. Only getInstance is synchronized.
 */
package com.example.zuizhongban.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 语音识别缓存管理器
 * 
 * 功能：
 * 1. 缓存已识别的语音文件，避免重复识别
 * 2. 基于文件路径作为缓存键，确保同一文件不会重复识别
 * 3. 支持识别状态管理
 * 4. 持久化缓存，应用重启后仍然有效
 */
public class VoiceRecognitionCache {
    private static final String TAG = "🔊VoiceRecognitionCache";

    // 缓存键名
    private static final String PREFS_NAME = "voice_recognition_cache";
    /**
     * The entire map is stored under this one key as one JSON string, so each save rewrites every
     * entry, not just the one that changed.
     */
    private static final String KEY_CACHE_MAP = "recognition_cache";

    // 单例实例
    private static VoiceRecognitionCache instance;
    private Context context;
    /**
     * Keyed by the exact path string, so two different spellings of the same file are separate
     * entries. The map built in the constructor is replaced wholesale by loadCache.
     */
    private Map<String, RecognitionCacheItem> cacheMap;
    private Gson gson;

    /**
     * 识别缓存项
     * 包含完整的识别状态、结果和元数据信息
     */
    public static class RecognitionCacheItem {
        /**
         * The fields are plain public fields so Gson can write and read them by reflection. An
         * item is in progress when isRecognizing is true; otherwise recognitionSuccess tells
         * success from failure.
         */
        public String filePath;         // 音频文件路径
        public String recognizedText;   // 识别结果文字
        /**
         * Milliseconds from System.currentTimeMillis. Result and failure calls overwrite it, so it
         * reflects the most recent state change. Expiry, getLatestRecognitionResult and the
         * history-time match all compare against it.
         */
        public long timestamp;          // 缓存时间戳
        public boolean isRecognizing;   // 是否正在识别中
        public boolean recognitionSuccess; // 识别是否成功
        public String errorMessage;     // 识别错误信息（如果有）

        /**
         * 创建识别成功的缓存项
         * @param filePath 文件路径
         * @param recognizedText 识别文字
         * @param timestamp 时间戳
         */
        public RecognitionCacheItem(String filePath, String recognizedText, long timestamp) {
            // Builds an item that is already a finished success, taking the timestamp as given
            // rather than reading the clock.
            this.filePath = filePath;
            this.recognizedText = recognizedText;
            this.timestamp = timestamp;
            this.isRecognizing = false;
            this.recognitionSuccess = true;
            this.errorMessage = null;
        }

        public RecognitionCacheItem() {
            // Defaults to a not-in-progress, unsuccessful item stamped with the current time. Gson
            // uses a no-argument constructor when one exists and then overwrites the fields from
            // the JSON.
            this.timestamp = System.currentTimeMillis();
            this.isRecognizing = false;
            this.recognitionSuccess = false;
            this.errorMessage = null;
        }
    }

    private VoiceRecognitionCache(Context context) {
        // The singleton outlives any single screen, so it holds the application context rather
        // than the context the caller passed in.
        this.context = context.getApplicationContext();
        this.gson = new Gson();
        this.cacheMap = new HashMap<>();
        // Context and gson must be assigned before this call, because loading runs
        // cleanupExpiredCache, which may call saveCache, and saveCache needs both.
        loadCache();
        Log.i(TAG, "📱 VoiceRecognitionCache 初始化完成");
    }

    /**
     * 获取单例实例
     */
    public static synchronized VoiceRecognitionCache getInstance(Context context) {
        // Only the first caller's context is used; the context argument is ignored on later calls.
        if (instance == null) {
            instance = new VoiceRecognitionCache(context);
        }
        return instance;
    }

    /**
     * 开始识别（标记文件正在识别中）
     * 
     * @param audioFilePath 音频文件路径
     */
    public void startRecognition(String audioFilePath) {
        Log.i(TAG, "🚀 开始识别音频文件: " + audioFilePath);

        // Replaces any existing entry for this path, so starting again on a file that already has
        // a result hides that text until a new result or failure is recorded. The timestamp comes
        // from the constructor's clock read.
        RecognitionCacheItem item = new RecognitionCacheItem();
        item.filePath = audioFilePath;
        item.isRecognizing = true;
        item.recognitionSuccess = false;

        cacheMap.put(audioFilePath, item);
        // The in-progress mark is persisted at once. After a restart the path still reads as
        // recognizing until a result or failure is recorded, or until the entry passes the 24-hour
        // expiry measured from this start time.
        saveCache();

        Log.d(TAG, "✅ 识别状态已设置为进行中，文件: " + getFileNameFromPath(audioFilePath));
    }

    /**
     * 保存识别结果到缓存
     * 
     * @param audioFilePath 音频文件路径
     * @param recognizedText 识别得到的文字
     */
    public void putRecognitionResult(String audioFilePath, String recognizedText) {
        Log.i(TAG, "💬 保存识别结果到缓存");
        Log.i(TAG, "📁 文件: " + getFileNameFromPath(audioFilePath));
        Log.i(TAG, "📝 识别文字: [" + recognizedText + "]");

        // Reuses the entry made by startRecognition if one exists, otherwise creates one. This
        // lets a result be stored even when start was never called.
        RecognitionCacheItem item = cacheMap.get(audioFilePath);
        if (item == null) {
            item = new RecognitionCacheItem();
            item.filePath = audioFilePath;
            Log.d(TAG, "🔄 创建新的缓存项");
        } else {
            Log.d(TAG, "🔄 更新现有缓存项");
        }

        item.recognizedText = recognizedText;
        item.isRecognizing = false;
        item.recognitionSuccess = true;
        // The timestamp is refreshed to the time the result arrived. Expiry and the newest-result
        // search therefore count from completion, not from when recognition started.
        item.timestamp = System.currentTimeMillis();
        item.errorMessage = null;

        cacheMap.put(audioFilePath, item);
        saveCache();

        Log.i(TAG, "✅ 识别结果保存成功，缓存总数: " + cacheMap.size());
    }

    /**
     * 标记识别失败
     * 
     * @param audioFilePath 音频文件路径
     * @param errorMessage 错误信息
     */
    public void markRecognitionFailed(String audioFilePath, String errorMessage) {
        Log.w(TAG, "❌ 识别失败");
        Log.w(TAG, "📁 文件: " + getFileNameFromPath(audioFilePath));
        Log.w(TAG, "💥 错误: " + errorMessage);

        RecognitionCacheItem item = cacheMap.get(audioFilePath);
        if (item == null) {
            item = new RecognitionCacheItem();
            item.filePath = audioFilePath;
        }

        // Clearing the text makes getRecognitionResult return null and hasRecognitionResult return
        // false for this path, even if an earlier run had succeeded.
        item.recognizedText = null;
        item.isRecognizing = false;
        item.recognitionSuccess = false;
        item.errorMessage = errorMessage;
        item.timestamp = System.currentTimeMillis();

        cacheMap.put(audioFilePath, item);
        saveCache();

        Log.w(TAG, "⚠️  识别失败状态已记录");
    }

    /**
     * 获取之前的识别结果（安全模式）
     * 只返回真正成功的识别结果，确保缓存安全性
     * 
     * @param audioFilePath 音频文件路径
     * @return 识别结果文字，如果没有缓存或识别失败则返回null
     */
    public String getRecognitionResult(String audioFilePath) {
        // Returns null when the path is absent, still in progress, or failed. An empty string is
        // non-null, so it is returned as a valid result.
        RecognitionCacheItem item = cacheMap.get(audioFilePath);

        // 安全检查：必须存在、识别成功、有文字内容
        if (item != null && item.recognitionSuccess && item.recognizedText != null) {
            Log.i(TAG, "📖 从缓存获取识别结果");
            Log.i(TAG, "📁 文件: " + getFileNameFromPath(audioFilePath));
            Log.i(TAG, "📝 文字: [" + item.recognizedText + "]");
            return item.recognizedText;
        }

        Log.d(TAG, "❌ 缓存中没有有效的识别结果: " + getFileNameFromPath(audioFilePath));
        return null;
    }

    /**
     * 检查文件是否正在识别中
     * 
     * @param audioFilePath 音频文件路径
     * @return 是否正在识别
     */
    public boolean isRecognizing(String audioFilePath) {
        RecognitionCacheItem item = cacheMap.get(audioFilePath);
        boolean result = item != null && item.isRecognizing;
        if (result) {
            Log.d(TAG, "🔄 正在识别中: " + getFileNameFromPath(audioFilePath));
        }
        return result;
    }

    /**
     * 检查文件是否已有有效的识别结果
     * 
     * @param audioFilePath 音频文件路径
     * @return 是否有有效结果
     */
    public boolean hasRecognitionResult(String audioFilePath) {
        RecognitionCacheItem item = cacheMap.get(audioFilePath);
        // Uses the same test as getRecognitionResult, so this is true exactly when that method
        // would return non-null text.
        boolean result = (item != null && item.recognitionSuccess && item.recognizedText != null);
        if (result) {
            Log.d(TAG, "✅ 已有识别结果: " + getFileNameFromPath(audioFilePath));
        }
        return result;
    }

    /**
     * 🔵 获取最新的识别结果
     * 返回时间戳最新的成功识别条目
     * 
     * @return 最新的识别结果，如果没有可用结果则返回null
     */
    public String getLatestRecognitionResult() {
        Log.d(TAG, "🔍 查找最新的识别结果");

        if (cacheMap.isEmpty()) {
            Log.d(TAG, "📭 缓存为空");
            return null;
        }

        // Starts at 0 and uses a strict greater-than comparison. On equal timestamps the entry
        // seen first in HashMap iteration order wins, and that order is unspecified. An entry with
        // timestamp 0 or less is never chosen.
        long latestTimestamp = 0;
        String latestFilePath = null;
        RecognitionCacheItem latestItem = null;

        // 遍历所有缓存项，找到时间戳最新的成功识别结果
        for (Map.Entry<String, RecognitionCacheItem> entry : cacheMap.entrySet()) {
            RecognitionCacheItem item = entry.getValue();

            // 只考虑成功的识别结果
            if (item.recognitionSuccess && item.recognizedText != null) {
                if (item.timestamp > latestTimestamp) {
                    latestTimestamp = item.timestamp;
                    latestFilePath = entry.getKey();
                    latestItem = item;
                }
            }
        }

        if (latestItem != null) {
            Log.i(TAG, "✅ 找到最新识别结果");
            Log.i(TAG, "📁 文件: " + getFileNameFromPath(latestFilePath));
            Log.i(TAG, "📝 文字: [" + latestItem.recognizedText + "]");
            // A new formatter is built for this call. It renders the time of day in the device's
            // default time zone.
            Log.i(TAG, "⏰ 时间: "
                    + new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(latestTimestamp)));
            return latestItem.recognizedText;
        }

        Log.d(TAG, "❌ 没有找到有效的识别结果");
        return null;
    }

    /**
     * 🎯 根据录音文件名模糊匹配查找识别结果
     * 专门处理串音问题：录音文件 vs 语音包文件互不干扰
     * 
     * @param targetFileName 目标文件名 (如: 1753054145324_voice_messages.m4a)
     * @return 匹配的识别结果，如果没有找到则返回null
     */
    public String findRecognitionResultByPattern(String targetFileName) {
        Log.d(TAG, "🔍 根据文件名模糊匹配: " + targetFileName);

        if (cacheMap.isEmpty()) {
            Log.d(TAG, "📭 缓存为空");
            return null;
        }

        // 提取目标文件名中的时间戳部分
        String targetTimestamp = extractTimestamp(targetFileName);
        Log.d(TAG, "🕒 目标文件时间戳: " + targetTimestamp);

        if (targetTimestamp == null) {
            Log.d(TAG, "❌ 无法从目标文件提取时间戳，跳过模糊匹配");
            return null;
        }

        // 🚨 防止串音：检查目标文件类型，确保录音文件不匹配语音包
        boolean isTargetVoicePackage = targetFileName.contains("voice_messages") ||
                targetFileName.contains("_voice");

        // Names containing "voice_messages" or "_voice" return null here, before any cache entry
        // is examined.
        if (isTargetVoicePackage) {
            // 语音包文件直接跳过匹配
            Log.d(TAG, "❌ 目标文件是语音包相关，跳过匹配防止交叉干扰");
            return null;
        }

        // 对于录音文件，只搜索录音相关的缓存项
        for (Map.Entry<String, RecognitionCacheItem> entry : cacheMap.entrySet()) {
            RecognitionCacheItem item = entry.getValue();

            // Only successful entries with text are considered, so in-progress and failed entries
            // never match.
            if (!item.recognitionSuccess || item.recognizedText == null) {
                continue; // 跳过失败或无结果的项
            }

            String cacheFileName = getFileNameFromPath(entry.getKey());
            // This can be null when the cached file name has no 13-digit run. Then the equality
            // test below is false and the time-window block is skipped for this entry.
            String cacheTimestamp = extractTimestamp(cacheFileName);

            Log.d(TAG, "📝 检查缓存项: " + cacheFileName);
            Log.d(TAG, "🕒 缓存项时间戳: " + cacheTimestamp);

            // 🔧 防止串音：只匹配录音文件，忽略语音包文件
            boolean isCacheItemVoicePackage = cacheFileName.contains("voice_messages") ||
                    cacheFileName.contains("_voice");

            // 🔴 优先策略：时间戳精确匹配
            if (targetTimestamp.equals(cacheTimestamp) && !isCacheItemVoicePackage) {
                // Returns the first exact match in HashMap iteration order. Cached names
                // containing "voice_messages" or "_voice" are excluded even when the digits are
                // equal.
                Log.i(TAG, "✅ 通过精确时间戳匹配找到结果");
                Log.i(TAG, "📁 缓存文件: " + cacheFileName);
                Log.i(TAG, "📁 目标文件: " + targetFileName);
                Log.i(TAG, "📝 文字: [" + item.recognizedText + "]");
                return item.recognizedText;
            }

            // 🔵 严格时间窗口匹配：必须是录音文件，不能是语音包文件
            if (cacheTimestamp != null) {
                try {
                    long targetTime = Long.parseLong(targetTimestamp);
                    long cacheTime = Long.parseLong(cacheTimestamp);
                    // A positive difference means the cached name's number is smaller than the
                    // target's. Example: target 1753054145324 and cache 1753054142000 give 3324
                    // ms, which lies in (0, 5000], so the entry matches. A cache value of
                    // 1753054146000 gives a negative difference and is skipped. So is a difference
                    // of 6000, which is over the 5-second limit.
                    long timeDiff = targetTime - cacheTime;

                    Log.d(TAG, "⏰ 时间差: " + timeDiff + "ms (" + (timeDiff / 1000) + "秒)");

                    // 🚨 串音保护：录音文件不能匹配语音包结果，语音包不能匹配录音结果
                    boolean isCacheItemRecording = !isCacheItemVoicePackage;
                    boolean isTargetFileRecording = !isTargetVoicePackage;

                    // 只允许录音文件之间的时间匹配
                    // 🚨 防止串音：录音文件识别绝不能匹配语音包识别结果
                    if (timeDiff > 0 && timeDiff <= 5000 &&
                            isCacheItemRecording && isTargetFileRecording) { // 严格限制：只允许两个都是录音文件
                        Log.i(TAG, "✅ 通过严格时间戳匹配找到结果");
                        Log.i(TAG, "📁 缓存文件: " + cacheFileName);
                        Log.i(TAG, "📁 目标文件: " + targetFileName);
                        Log.i(TAG, "⏰ 时间差: " + (timeDiff / 1000) + "秒");
                        Log.i(TAG, "📝 文字: [" + item.recognizedText + "]");
                        return item.recognizedText;
                    } else if (!isCacheItemRecording || !isTargetFileRecording) {
                        Log.d(TAG, "⚠️  跳过语音包文件匹配，防止交叉干扰");
                    } else if (timeDiff <= 0) {
                        Log.d(TAG, "⚠️  目标文件时间戳早于或等于缓存文件，跳过匹配");
                    } else {
                        Log.d(TAG, "⚠️  时间差超过5秒，跳过匹配 (防止匹配历史结果)");
                    }
                } catch (NumberFormatException e) {
                    Log.d(TAG, "❌ 时间戳解析失败: " + e.getMessage());
                }
            }
        }

        Log.d(TAG, "❌ 未找到匹配的识别结果");
        return null;
    }

    /**
     * 🕒 根据历史记录时间戳查找识别结果
     * 通过文件名时间戳或时间接近度查找对应的缓存识别结果
     * 
     * @param historyTimestamp 历史记录的时间戳
     * @param historyFileName  历史记录的文件名
     * @return 匹配的识别结果，如果没有找到则返回null
     */
    public String findRecognitionResultByHistoryTime(long historyTimestamp, String historyFileName) {
        Log.d(TAG, "🔍 根据历史记录时间戳查找识别结果");
        Log.d(TAG, "📅 历史记录时间戳: " + historyTimestamp);
        Log.d(TAG, "📁 历史记录文件名: " + historyFileName);

        if (cacheMap.isEmpty()) {
            Log.d(TAG, "📭 缓存为空");
            return null;
        }

        // 首先尝试从历史记录文件名中提取时间戳
        String historyFileTimestamp = extractTimestamp(historyFileName);
        // First phase: an exact string match between the 13-digit run in the history name and the
        // one in each successful cached file name. The first match in iteration order is returned.
        if (historyFileTimestamp != null) {
            Log.d(TAG, "🕒 从历史文件名提取的时间戳: " + historyFileTimestamp);

            // 通过历史记录的文件名时间戳精确匹配
            for (Map.Entry<String, RecognitionCacheItem> entry : cacheMap.entrySet()) {
                RecognitionCacheItem item = entry.getValue();

                if (!item.recognitionSuccess || item.recognizedText == null) {
                    continue;
                }

                String cacheFileName = getFileNameFromPath(entry.getKey());
                String cacheTimestamp = extractTimestamp(cacheFileName);

                if (historyFileTimestamp.equals(cacheTimestamp)) {
                    Log.i(TAG, "✅ 通过文件名时间戳精确匹配成功: [" + item.recognizedText + "]");
                    Log.i(TAG, "📁 匹配的缓存文件: " + cacheFileName);
                    return item.recognizedText;
                }
            }
        }

        // 如果文件名时间戳匹配失败，通过历史记录time字段进行匹配
        RecognitionCacheItem bestMatch = null;
        String bestMatchFilePath = null;
        // Second phase compares historyTimestamp with each item's stored timestamp, which is when
        // its state last changed, not the digits in its file name. The sentinel Long.MAX_VALUE
        // lets any in-window unrelated candidate replace it.
        long minTimeDiff = Long.MAX_VALUE;

        for (Map.Entry<String, RecognitionCacheItem> entry : cacheMap.entrySet()) {
            RecognitionCacheItem item = entry.getValue();

            if (!item.recognitionSuccess || item.recognizedText == null) {
                continue;
            }

            // 计算历史记录时间戳与缓存记录识别成功时间戳的差异
            long timeDiff = historyTimestamp - item.timestamp;

            // timeDiff is historyTimestamp minus the item's timestamp, so it is positive when the
            // history record is later. Both branches below accept only values from 0 to 300000 ms,
            // which is 5 minutes.
            Log.d(TAG, "🔄 检查缓存项: " + getFileNameFromPath(entry.getKey()));
            Log.d(TAG, "⏰ 时间差: " + (timeDiff / 1000) + "秒 (正数表示历史记录更晚)");

            // 🚨 防止串音：防止录音文件匹配到语音包识别结果
            // 检查文件关联性，确保只匹配同类型文件
            String currentFileName = getFileNameFromPath(entry.getKey());
            boolean isRelatedFile = false;

            // With a null history name no entry is ever marked related, so only the
            // nearest-in-time branch below can pick a result.
            if (historyFileName != null) {
                String cacheHistoryTimestamp = extractTimestamp(historyFileName);
                String currentFileTimestamp = extractTimestamp(currentFileName);

                if (cacheHistoryTimestamp != null && currentFileTimestamp != null) {
                    // 如果两个文件的时间戳相近（相差30秒内），则认为是相关文件
                    long fileTimeDiff = Math.abs(Long.parseLong(cacheHistoryTimestamp) -
                            Long.parseLong(currentFileTimestamp));
                    // Example: history "1753054145324_a.m4a" and cached "1753054170000_b.m4a"
                    // differ by 24676 ms, which is within 30000, so they are related. A gap of
                    // 40000 ms is not.
                    if (fileTimeDiff <= 30000) { // 30秒窗口
                        isRelatedFile = true;
                    }
                }

                // 检查是否是录音相关文件（都可能没有时间戳前缀）
                if (!isRelatedFile && currentFileName.contains("temp.m4a") && historyFileName.contains("output")) {
                    isRelatedFile = true; // 临时录音文件与输出录音文件相关
                }

                // Like the temp.m4a rule above, this substring rule can mark files as related even
                // when neither name holds a 13-digit run.
                if (!isRelatedFile && currentFileName.contains("output") && historyFileName.contains("output")) {
                    isRelatedFile = true; // 都是输出录音文件
                }
            }

            // 优先匹配文件关联的结果
            if (isRelatedFile && timeDiff >= 0 && timeDiff <= 300000) { // 5分钟窗口
                // A related entry inside the window ends the search at once, even if a later entry
                // would be closer in time. It also overrides any unrelated candidate chosen
                // earlier.
                Log.d(TAG, "📎 文件关联匹配: " + currentFileName + " <-> " + historyFileName);
                minTimeDiff = timeDiff;
                bestMatch = item;
                bestMatchFilePath = entry.getKey();
                Log.d(TAG, "🎯 找到最佳匹配（文件关联），停止搜索");
                break; // 关联文件找到后立即停止
            }
            // 备选匹配：时间窗口匹配（仅限非关联文件）
            else if (!isRelatedFile && timeDiff >= 0 && timeDiff <= 300000) { // 5分钟窗口
                // Keeps the smallest difference among unrelated entries, with ties going to the
                // one seen first. Example: unrelated entries 120000 ms and 40000 ms apart give
                // 40000. If a related entry 200000 ms apart is met later, it replaces that choice
                // and stops the loop.
                if (timeDiff < minTimeDiff) {
                    minTimeDiff = timeDiff;
                    bestMatch = item;
                    bestMatchFilePath = entry.getKey();
                }
            }
        }

        if (bestMatch != null) {
            Log.i(TAG, "✅ 通过时间戳接近度匹配成功");
            Log.i(TAG, "📁 匹配的缓存文件: " + getFileNameFromPath(bestMatchFilePath));
            Log.i(TAG, "⏰ 最小时间差: " + (minTimeDiff / 1000) + "秒");
            Log.i(TAG, "📝 识别文字: [" + bestMatch.recognizedText + "]");
            return bestMatch.recognizedText;
        }

        Log.d(TAG, "❌ 未找到时间匹配的识别结果");
        return null;
    }

    /**
     * 从文件路径中提取13位时间戳
     * 
     * @param filePath 文件路径
     * @return 时间戳字符串，如果没有找到则返回null
     */
    private String extractTimestamp(String filePath) {
        if (filePath == null)
            return null;

        // 匹配13位数字时间戳
        Pattern pattern = Pattern.compile("(\\d{13})");
        Matcher matcher = pattern.matcher(filePath);

        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    /**
     * 移除指定文件的缓存
     * 
     * @param audioFilePath 音频文件路径
     */
    public void removeCache(String audioFilePath) {
        Log.i(TAG, "🗑️  移除缓存");
        Log.i(TAG, "📁 文件: " + getFileNameFromPath(audioFilePath));

        // The map is saved only when an entry was actually removed. A missing path just logs and
        // leaves the stored data unchanged.
        RecognitionCacheItem item = cacheMap.remove(audioFilePath);
        if (item != null) {
            if (item.recognizedText != null) {
                Log.i(TAG, "📝 被移除的文字: [" + item.recognizedText + "]");
            }
            saveCache();
            Log.i(TAG, "✅ 缓存移除成功，剩余缓存数: " + cacheMap.size());
        } else {
            Log.d(TAG, "⚠️  要移除的缓存不存在");
        }
    }

    /**
     * 清理过期的缓存（24小时前）
     */
    public void cleanupExpiredCache() {
        long currentTime = System.currentTimeMillis();
        // 24*60*60*1000 equals 86400000, which fits in an int. Entries strictly older than this
        // are dropped, including ones still marked in progress, aged from their start time.
        long expireTime = 24 * 60 * 60 * 1000; // 24小时

        int beforeSize = cacheMap.size();
        Log.d(TAG, "🧹 开始清理过期缓存，当前缓存数: " + beforeSize);

        // removeIf on the entry set removes from the backing map directly, so no separate removal
        // pass is needed.
        cacheMap.entrySet().removeIf(entry -> {
            boolean expired = (currentTime - entry.getValue().timestamp) > expireTime;
            if (expired) {
                Log.d(TAG, "🗑️  清理过期缓存: " + getFileNameFromPath(entry.getKey()));
            }
            return expired;
        });

        int afterSize = cacheMap.size();
        // Comparing sizes before and after avoids a SharedPreferences write when nothing expired.
        if (beforeSize != afterSize) {
            saveCache();
            Log.i(TAG, "✅ 过期缓存清理完成，清理了 " + (beforeSize - afterSize) + " 项，剩余: " + afterSize);
        } else {
            Log.d(TAG, "📝 没有过期缓存需要清理");
        }
    }

    /**
     * 🕒 清理潜在的语音包污染缓存
     * 清理可能来自语音包识别的缓存项（但不包括确认的内部录音）
     */
    public void cleanupPotentialPollutedCache() {
        // Used only to show each removed entry's age in the log.
        long currentTime = System.currentTimeMillis();

        int beforeSize = cacheMap.size();
        Log.d(TAG, "🧽 开始清理潜在污染的缓存，当前缓存数: " + beforeSize);

        cacheMap.entrySet().removeIf(entry -> {
            RecognitionCacheItem item = entry.getValue();
            String fileName = getFileNameFromPath(entry.getKey());

            // 内部录音缓存：位于 /data/user/ 下，或位于 /files/ 下但不在语音包目录中
            boolean isInternalRecording = entry.getKey().contains("/data/user/") ||
                    (entry.getKey().contains("/files/") && !entry.getKey().contains("/voice_messages/"));

            // 清理可能来自语音包的缓存项
            boolean isVoicePackageCache = entry.getKey().contains("/voice_messages/") ||
                    fileName.endsWith("_voice.mp3") ||
                    fileName.endsWith("_voice.aac");

            // 只清理语音包污染的缓存，保留内部录音
            boolean shouldRemove = isVoicePackageCache && !isInternalRecording;

            if (shouldRemove) {
                Log.d(TAG, "🗑️  清理语音包污染缓存: " + fileName +
                        " (年龄: " + (currentTime - item.timestamp) / 1000 + "秒)");
                if (item.recognizedText != null) {
                    Log.d(TAG, "    被清理的识别文字: [" + item.recognizedText + "]");
                }
            } else if (isInternalRecording) {
                Log.d(TAG, "🛡️  保护内部录音识别缓存: " + fileName);
            }

            return shouldRemove;
        });

        int afterSize = cacheMap.size();
        if (beforeSize != afterSize) {
            saveCache();
            Log.i(TAG, "✅ 潜在污染缓存清理完成，清理了 " + (beforeSize - afterSize) +
                    " 项，剩余: " + afterSize + " (已保护内部录音缓存)");
        } else {
            Log.d(TAG, "📝 没有潜在污染缓存需要清理");
        }
    }

    /**
     * 完全清理所有语音包相关的缓存
     * 清理所有疑似语音包的缓存项
     */
    public void clearAllVoicePackageCache() {
        int beforeSize = cacheMap.size();
        Log.d(TAG, "🧹 开始完全清理语音包相关缓存，当前缓存数: " + beforeSize);

        cacheMap.entrySet().removeIf(entry -> {
            String fileName = getFileNameFromPath(entry.getKey());

            // 更精确的语音包识别：检查完整路径和文件名
            String fullPath = entry.getKey();
            // Broader than cleanupPotentialPollutedCache: a name containing "_voice" under
            // "/Android/data/" also counts. So "/sdcard/Android/data/app/cache/a_voice.m4a" is
            // removed here but not there. The same internal-path guard still protects
            // "/data/user/" paths and "/files/" paths outside "/voice_messages/".
            boolean isVoicePackage = fullPath.contains("/voice_messages/") ||
                    fileName.endsWith("_voice.mp3") ||
                    fileName.endsWith("_voice.aac") ||
                    (fileName.contains("_voice") && fullPath.contains("/Android/data/"));

            // 保护内部录音识别缓存
            boolean isInternalRecording = fullPath.contains("/data/user/") ||
                    (fullPath.contains("/files/") && !fullPath.contains("/voice_messages/"));

            boolean shouldRemove = isVoicePackage && !isInternalRecording;

            if (shouldRemove) {
                Log.d(TAG, "🗑️  清理语音包缓存: " + fileName);
                if (entry.getValue().recognizedText != null) {
                    Log.d(TAG, "    被清理的识别文字: [" + entry.getValue().recognizedText + "]");
                }
            } else if (isInternalRecording) {
                Log.d(TAG, "🛡️  保护内部录音缓存: " + fileName);
            }

            return shouldRemove;
        });

        int afterSize = cacheMap.size();
        if (beforeSize != afterSize) {
            saveCache();
            Log.i(TAG, "✅ 语音包缓存清理完成，清理了 " + (beforeSize - afterSize) +
                    " 项，剩余: " + afterSize + " (已保护内部录音缓存)");
        } else {
            Log.d(TAG, "📝 没有语音包缓存需要清理");
        }
    }

    /**
     * 保存缓存到SharedPreferences
     */
    private void saveCache() {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Serializes the whole map each time. apply() commits to memory at once and writes to
            // disk in the background. Any exception is logged and swallowed, so the stored copy
            // can then differ from the map in memory.
            String json = gson.toJson(cacheMap);
            prefs.edit().putString(KEY_CACHE_MAP, json).apply();
            Log.d(TAG, "💾 缓存已保存到本地，共 " + cacheMap.size() + " 项");
        } catch (Exception e) {
            Log.e(TAG, "❌ 保存缓存失败", e);
        }
    }

    /**
     * 从SharedPreferences加载缓存
     */
    private void loadCache() {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The "{}" default gives an empty map on first run, before anything has been saved.
            String json = prefs.getString(KEY_CACHE_MAP, "{}");
            Type type = new TypeToken<Map<String, RecognitionCacheItem>>() {
            }.getType();
            // Gson can return null, for example for an empty string, so a fresh map is substituted
            // to keep every other method free of null checks.
            cacheMap = gson.fromJson(json, type);
            if (cacheMap == null) {
                cacheMap = new HashMap<>();
            }
            Log.i(TAG, "📂 缓存已从本地加载，共 " + cacheMap.size() + " 项");
            // Runs during construction, so expired entries never become visible to callers. If any
            // are removed, the pruned map is saved back at once.
            cleanupExpiredCache(); // 加载后清理过期缓存
        } catch (Exception e) {
            Log.e(TAG, "❌ 加载缓存失败", e);
            // The unreadable stored string is left in place, but the next save overwrites it with
            // this empty map.
            cacheMap = new HashMap<>();
        }
    }

    /**
     * 获取缓存统计信息
     */
    public String getCacheStats() {
        int total = cacheMap.size();
        int recognizing = 0;
        int success = 0;
        int failed = 0;

        for (RecognitionCacheItem item : cacheMap.values()) {
            // isRecognizing is checked first, so each item falls into exactly one bucket and the
            // three counts add up to the total.
            if (item.isRecognizing) {
                recognizing++;
            } else if (item.recognitionSuccess) {
                success++;
            } else {
                failed++;
            }
        }

        String stats = String.format("缓存统计 - 总计:%d, 识别中:%d, 成功:%d, 失败:%d",
                total, recognizing, success, failed);
        Log.i(TAG, "📊 " + stats);
        return stats;
    }

    /**
     * 从文件路径中提取文件名（用于日志显示）
     */
    private String getFileNameFromPath(String filePath) {
        // Besides log text, this feeds the matching and cleanup rules. It returns the part after
        // the last '/': "/a/b/c.m4a" gives "c.m4a". A path ending in '/' or containing no '/' is
        // returned unchanged, for example "/a/b/".
        if (filePath == null)
            return "null";
        int lastSlash = filePath.lastIndexOf('/');
        if (lastSlash >= 0 && lastSlash < filePath.length() - 1) {
            return filePath.substring(lastSlash + 1);
        }
        return filePath;
    }

    /**
     * 🔵 调试用：打印所有缓存项的详细信息
     */
    public void printAllCacheItems() {
        Log.i(TAG, "📋 打印所有缓存项详情:");
        Log.i(TAG, "========================================");

        if (cacheMap.isEmpty()) {
            Log.i(TAG, "📭 缓存为空");
        } else {
            int index = 1;
            for (Map.Entry<String, RecognitionCacheItem> entry : cacheMap.entrySet()) {
                RecognitionCacheItem item = entry.getValue();
                Log.i(TAG, String.format("📄 [%d] 文件: %s", index, getFileNameFromPath(entry.getKey())));
                // Status uses the same precedence as getCacheStats: in progress first, then
                // success or failure.
                Log.i(TAG, String.format("    状态: %s",
                        item.isRecognizing ? "识别中" : (item.recognitionSuccess ? "成功" : "失败")));
                if (item.recognizedText != null) {
                    Log.i(TAG, String.format("    文字: [%s]", item.recognizedText));
                }
                if (item.errorMessage != null) {
                    Log.i(TAG, String.format("    错误: %s", item.errorMessage));
                }
                Log.i(TAG, String.format("    时间: %s",
                        new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(item.timestamp))));
                index++;
            }
        }

        Log.i(TAG, "========================================");
    }
}
