/*
 * Plain JUnit with no Android runtime: beans are built directly through user(), with id 42, and
 * their derived strings and flags are checked. Both tests change fields on a single bean step by
 * step, so each assertion depends on the state left by the lines before it.
 */
package com.example.zuizhongban.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The display rules of UserDetaiBean. */
public class UserDetaiBeanTest {

    private static UserDetaiBean user(String loginType, String nick, String name) {
        UserDetaiBean u = new UserDetaiBean();
        u.id = 42;
        u.login_type = loginType;
        u.nick = nick;
        u.name = name;
        return u;
    }

    @Test
    public void namesStatusAndPrivileges() {
        UserDetaiBean wechat = user("wechat", null, "13800000000");
        wechat.wechat_nickname = "微信昵称";
        wechat.wechat_avatar = "http://a/b.png";
        assertEquals("微信昵称", wechat.getDisplayName());
        assertEquals("ID:42 (微信用户)", wechat.getProfileDisplayName());
        assertEquals("http://a/b.png", wechat.getAvatarUrl());
        // A WeChat login type without an openid is not treated as a WeChat user, and the unique id
        // falls back to the numeric id as text.
        assertFalse(wechat.isWechatUser());          // no openid
        assertEquals("42", wechat.getUniqueId());
        wechat.openid = "oid";
        // An empty WeChat nickname falls back to nick, both for the display name and inside the
        // profile name.
        wechat.wechat_nickname = "";
        wechat.nick = "小明";
        assertTrue(wechat.isWechatUser());
        assertEquals("oid", wechat.getUniqueId());
        assertEquals("小明", wechat.getDisplayName());
        assertEquals("ID:42 (小明)", wechat.getProfileDisplayName());

        // Without a login type the WeChat avatar is ignored (null), and an empty nick makes the
        // name the display name.
        UserDetaiBean plain = user(null, "", "13800000000");
        plain.wechat_avatar = "http://a/b.png";
        assertEquals("13800000000", plain.getDisplayName());
        assertEquals("13800000000", plain.getProfileDisplayName());
        assertNull(plain.getAvatarUrl());
        assertEquals("普通用户", plain.getDetailedUserStatus());
        assertEquals("普通用户", plain.getUserTypeDescription());
        assertFalse(plain.hasVipPrivileges());

        // Only vip 1 counts as VIP; a value of 2 shows as an ordinary user without privileges.
        plain.vip = 2;
        assertEquals("普通用户", plain.getDetailedUserStatus());
        assertFalse(plain.hasVipPrivileges());
        plain.vip = 1;
        assertEquals("VIP会员(无到期时间)", plain.getDetailedUserStatus());
        // Once vip_date is set it appears in the status, which otherwise says there is no expiry.
        plain.vip_date = "2030-01-01";
        assertEquals("VIP会员(到期时间: 2030-01-01)", plain.getDetailedUserStatus());
        assertEquals("VIP会员", plain.getUserTypeDescription());
        assertTrue(plain.hasVipPrivileges());
        assertTrue(plain.isPureVipUser());
        // Admin overrides VIP in the status and type text and makes isPureVipUser false.
        plain.isAdmin = true;
        assertEquals("管理员(永久会员)", plain.getDetailedUserStatus());
        assertEquals("管理员", plain.getUserTypeDescription());
        assertFalse(plain.isPureVipUser());
        // An admin keeps VIP privileges even at vip 0.
        plain.vip = 0;
        assertTrue(plain.hasVipPrivileges());
    }

    @Test
    public void deviceInfo() {
        UserDetaiBean u = new UserDetaiBean();
        // With every device field unset, both texts fall back to the same unknown-device label.
        assertEquals("未知设备", u.getDeviceInfo());
        assertEquals("未知设备", u.getFullDeviceInfo());
        assertFalse(u.hasDeviceInfo());

        // The API level alone is enough for hasDeviceInfo and for the full text.
        u.device_api_level = 33;
        assertEquals("API 33", u.getFullDeviceInfo());
        assertTrue(u.hasDeviceInfo());

        u.device_brand = "Xiaomi";
        // With a brand but no model, getDeviceInfo gives the brand alone, while getFullDeviceInfo
        // leaves the brand out.
        u.device_android_version = "13";
        assertEquals("Xiaomi", u.getDeviceInfo());
        assertEquals("Android 13 | API 33", u.getFullDeviceInfo());

        u.device_model = "14";
        assertEquals("Xiaomi 14", u.getDeviceInfo());
        assertEquals("Xiaomi 14 | Android 13 | API 33", u.getFullDeviceInfo());

        u.device_brand = null;
        // API level 0 counts as absent and is dropped from the full text, as is the null brand.
        u.device_api_level = 0;
        assertEquals("14", u.getDeviceInfo());
        assertEquals("14 | Android 13", u.getFullDeviceInfo());
    }
}
