/*
 * Holds one saved voice recording's metadata and formats it for display. The constructor derives
 * the id, the file name from the path, and an existence flag checked against the file system at
 * that moment. Size, duration and recognized text are filled in later through setters. The
 * getFormatted methods turn the raw timestamp, millisecond and byte values into display strings.
 */
package com.example.zuizhongban.bean;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * 变声录音历史记录
 * 由 VoiceHistoryManager 以 JSON 形式保存，id 在创建时生成，之后不再改变。
 */
public class VoiceHistoryBean {
    private String id;
    private String displayName;     // 显示名称
    private String fileName;        // 文件名
    private String filePath;        // 文件完整路径
    private String voiceType;       // 变声类型
    private long saveTime;          // 保存时间戳
    private long fileSize;          // 文件大小（字节）
    private long duration;          // 时长（毫秒）
    private String recognizedText;  // 识别文字
    private boolean hasRecognizedText;
    private boolean exists;         // 文件是否存在

    public VoiceHistoryBean(String displayName, String filePath, String voiceType, long saveTime) {
        this.id = UUID.randomUUID().toString();
        this.displayName = displayName;
        this.filePath = filePath;
        // Without a path, the display name is used as the file name and exists is false.
        this.fileName = filePath != null ? new File(filePath).getName() : displayName;
        this.voiceType = voiceType;
        this.saveTime = saveTime;
        // exists is taken once, here; if the file is deleted later the flag stays true until
        // setExists is called.
        this.exists = filePath != null && new File(filePath).exists();
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getSaveTime() {
        return saveTime;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getRecognizedText() {
        return recognizedText;
    }

    /**
     * 设置识别文字，有内容时同时标记为已识别
     */
    public void setRecognizedText(String recognizedText) {
        this.recognizedText = recognizedText;
        // This only ever sets the flag to true; null or blank text leaves it unchanged, so
        // clearing the text also needs setHasRecognizedText(false).
        if (recognizedText != null && !recognizedText.trim().isEmpty()) {
            this.hasRecognizedText = true;
        }
    }

    public boolean hasRecognizedText() {
        return hasRecognizedText;
    }

    public void setHasRecognizedText(boolean hasRecognizedText) {
        this.hasRecognizedText = hasRecognizedText;
    }

    public boolean isExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    /**
     * 格式化保存时间，如 2024-05-01 12:30
     */
    public String getFormattedSaveTime() {
        // A new formatter is made on each call. saveTime is read as epoch milliseconds, and the
        // output follows the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(saveTime));
    }

    /**
     * 格式化时长，如 01:05
     */
    public String getFormattedDuration() {
        // Counts whole seconds only: 65999 ms gives 65 s, shown as 01:05. Minutes are not capped
        // at 59, so 3600000 ms shows as 60:00.
        long seconds = duration / 1000;
        return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * 格式化文件大小，如 512B、12.3KB、1.2MB
     */
    public String getFormattedFileSize() {
        // The thresholds are binary: 1023 shows as 1023B, and 12595 bytes gives 12595/1024 ≈
        // 12.3KB. The decimal separator follows the default locale.
        if (fileSize < 1024) {
            return fileSize + "B";
        } else if (fileSize < 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.1fKB", fileSize / 1024f);
        }
        return String.format(Locale.getDefault(), "%.1fMB", fileSize / (1024f * 1024f));
    }
}
