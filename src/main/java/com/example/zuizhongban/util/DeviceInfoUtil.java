/*
 * Reads device properties from the static fields of android.os.Build and exposes each one through
 * a static method, mapping a set of lowercase brand names to display names and putting placeholder
 * text in place of an empty brand or model. getFullDeviceInfo, getShortDeviceInfo and
 * logDeviceInfo call the single-value getters and join their results into a multi-line string, a
 * one-line summary or a run of info-level log entries. The class holds no state, so its methods
 * can be called in any order.
 */
package com.example.zuizhongban.util;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

/**
 * 设备信息工具类
 * 用于获取品牌、型号、系统版本等设备信息
 */
public class DeviceInfoUtil {
    private static final String TAG = "DeviceInfoUtil";

    /**
     * 获取设备品牌（中文）
     */
    public static String getDeviceBrand() {
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            return "未知品牌";
        }

        // The brand is lowercased before matching, so a brand stored with any mix of capitals
        // still hits its case; brands with no case fall to default and are returned exactly as
        // read, keeping their original casing.
        switch (brand.toLowerCase()) {
            case "huawei":
                return "华为";
            case "xiaomi":
                return "小米";
            case "oppo":
                return "OPPO";
            case "vivo":
                return "vivo";
            case "samsung":
                return "三星";
            case "honor":
                return "荣耀";
            case "oneplus":
                return "一加";
            case "realme":
                return "realme";
            case "iqoo":
                return "iQOO";
            case "meizu":
                return "魅族";
            case "lenovo":
                return "联想";
            case "zte":
                return "中兴";
            case "google":
                return "谷歌";
            case "sony":
                return "索尼";
            case "tcl":
                return "TCL";
            default:
                return brand; // 返回原始品牌名
        }
    }

    /**
     * 获取设备型号
     */
    public static String getDeviceModel() {
        String model = Build.MODEL;
        // TextUtils.isEmpty is true for both null and zero length, and only then is the
        // placeholder used.
        return TextUtils.isEmpty(model) ? "未知型号" : model;
    }

    /**
     * 获取Android系统版本
     */
    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取API级别
     */
    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 获取设备指纹
     */
    public static String getDeviceFingerprint() {
        return Build.FINGERPRINT;
    }

    /**
     * 获取制造商
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * 获取硬件信息
     */
    public static String getHardware() {
        return Build.HARDWARE;
    }

    /**
     * 获取设备序列号（需要权限）
     * 注意：Android 8.0+ 缺少权限时返回提示信息
     */
    public static String getSerial() {
        try {
            // From API 26 the serial is read through Build.getSerial(), which throws
            // SecurityException when the app lacks the needed permission; lower levels read the
            // static Build.SERIAL field.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                return android.os.Build.getSerial();
            } else {
                return Build.SERIAL;
            }
        } catch (SecurityException e) {
            Log.w(TAG, "获取设备序列号需要权限: " + e.getMessage());
            // This text is returned where a serial would be, so callers get a String in both
            // cases.
            return "需要权限";
        }
    }

    /**
     * 获取完整的设备信息字符串
     */
    public static String getFullDeviceInfo() {
        StringBuilder info = new StringBuilder();
        info.append("品牌: ").append(getDeviceBrand()).append("\n");
        info.append("型号: ").append(getDeviceModel()).append("\n");
        info.append("Android版本: ").append(getAndroidVersion()).append("\n");
        info.append("API级别: ").append(getApiLevel()).append("\n");
        info.append("制造商: ").append(getManufacturer()).append("\n");
        // The last field gets no trailing newline, so the result has five line breaks for six
        // fields; the fingerprint and serial are not included.
        info.append("硬件: ").append(getHardware());
        return info.toString();
    }

    /**
     * 获取简短的设备信息
     * 格式：品牌 型号 (Android 版本)
     */
    public static String getShortDeviceInfo() {
        // Brand and model go through their placeholder fallbacks, but the version is concatenated
        // exactly as Build reports it.
        return getDeviceBrand() + " " + getDeviceModel() + " (Android " + getAndroidVersion() + ")";
    }

    /**
     * 打印设备信息到日志
     */
    public static void logDeviceInfo() {
        Log.i(TAG, "=== 设备信息 ===");
        Log.i(TAG, "品牌: " + getDeviceBrand());
        Log.i(TAG, "型号: " + getDeviceModel());
        Log.i(TAG, "制造商: " + getManufacturer());
        Log.i(TAG, "Android版本: " + getAndroidVersion());
        Log.i(TAG, "API级别: " + getApiLevel());
        Log.i(TAG, "硬件: " + getHardware());
        Log.i(TAG, "指纹: " + getDeviceFingerprint());
        Log.i(TAG, "===============");
    }
}
