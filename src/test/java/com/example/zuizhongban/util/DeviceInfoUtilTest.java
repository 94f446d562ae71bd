/*
 * Sets Build fields through ShadowBuild and checks DeviceInfoUtil's static getters. Brand mapping
 * ignores case ("HUAWEI" and "Huawei" both map), an unmapped brand passes through unchanged, and
 * empty or null input gets the unknown-brand or unknown-model text.
 */
package com.example.zuizhongban.util;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** DeviceInfoUtil's brand names, fallbacks and summaries. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoUtilTest {

    @Test
    public void brandNamesAndFallbacks() {
        // Each pair is the Build.BRAND value and the expected name.
        String[][] brands = {{"HUAWEI", "华为"}, {"Huawei", "华为"}, {"xiaomi", "小米"}, {"OnePlus", "一加"},
                {"Fairphone", "Fairphone"}, {"", "未知品牌"}, {null, "未知品牌"}};
        for (String[] b : brands) {
            ShadowBuild.setBrand(b[0]);
            assertEquals(b[1], DeviceInfoUtil.getDeviceBrand());
        }
        // An empty model and a null model give the same fallback.
        ShadowBuild.setModel("");
        assertEquals("未知型号", DeviceInfoUtil.getDeviceModel());
        ShadowBuild.setModel(null);
        assertEquals("未知型号", DeviceInfoUtil.getDeviceModel());
    }

    @Test
    public void summaries() {
        ShadowBuild.setBrand("samsung");
        ShadowBuild.setModel("SM-S918B");
        ShadowBuild.setVersionRelease("15");
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setHardware("qcom");
        assertEquals("三星 SM-S918B (Android 15)", DeviceInfoUtil.getShortDeviceInfo());
        // The full text is one "label: value" line per field joined with \n; the API level is the
        // runtime's SDK_INT, since it is not shadowed here.
        assertEquals("品牌: 三星\n型号: SM-S918B\nAndroid版本: 15\nAPI级别: " + Build.VERSION.SDK_INT
                + "\n制造商: samsung\n硬件: qcom", DeviceInfoUtil.getFullDeviceInfo());
    }
}
