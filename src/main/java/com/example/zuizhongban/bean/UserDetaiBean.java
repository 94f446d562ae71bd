/*
 * Holds one user's account, membership, device and WeChat login fields as public mutable data, and
 * derives display strings and role checks from them without changing any field. Role checks read
 * isAdmin before vip, so an admin is reported as admin whatever vip holds, and only vip == 1
 * counts as VIP. Several name and avatar methods branch on login_type equal to "wechat".
 * getUniqueId also depends on isWechatUser, which additionally needs a non-empty openid.
 */
package com.example.zuizhongban.bean;

public class UserDetaiBean {
    public int id;
    public int sex;
    public long created_time;
    public long updated_time;
    public String name;
    public String pwd;
    /**
     * Every role method checks this first, so it overrides vip.
     */
    public boolean isAdmin;//是否是管理员
    /**
     * Only the value 1 is treated as VIP by the methods below; any other value, such as 0 or 2,
     * reads as an ordinary user.
     */
    public int vip;
    /**
     * Appended as-is to the status text and never parsed or compared with the current time in this
     * class, so a past date still shows as VIP.
     */
    public String vip_date;
    public String nick;
    public String province;
    public String city;
    public String country;
    public String authon;
    public String device_model;
    public String device_brand;
    public String device_android_version;
    public int device_api_level;
    public String device_fingerprint;
    
    // 微信登录相关字段
    public String login_type;         // 登录类型，微信登录为 wechat
    public String openid;            // 微信OpenID
    public String unionid;           // 微信UnionID
    public String wechat_nickname;   // 微信昵称
    public String wechat_avatar;     // 微信头像URL

    /**
     * 获取用户显示名称
     * 优先级：微信昵称 > 自定义昵称 > 用户名
     */
    public String getDisplayName() {
        // 微信用户优先显示微信昵称
        if ("wechat".equals(login_type) && wechat_nickname != null && !wechat_nickname.isEmpty()) {
            return wechat_nickname;
        }
        
        // 普通用户显示自定义昵称
        if (nick != null && !nick.isEmpty()) {
            return nick;
        }
        
        // 保底显示用户名
        return name;
    }

    /**
     * 获取详细的用户状态描述
     */
    public String getDetailedUserStatus() {
        if (isAdmin) {
            return "管理员(永久会员)";
        }
        
        if (vip == 1) {
            StringBuilder status = new StringBuilder("VIP会员");
            if (vip_date != null && !vip_date.isEmpty()) {
                status.append("(到期时间: ").append(vip_date).append(")");
            } else {
                status.append("(无到期时间)");
            }
            return status.toString();
        }
        
        return "普通用户";
    }

    /**
     * 获取设备信息显示
     */
    public String getDeviceInfo() {
        // Falls back step by step; empty strings are not filtered, so brand "" and model "X" give
        // " X".
        if (device_brand != null && device_model != null) {
            return device_brand + " " + device_model;
        }
        if (device_model != null) {
            return device_model;
        }
        if (device_brand != null) {
            return device_brand;
        }
        return "未知设备";
    }

    /**
     * 获取完整的设备信息描述
     */
    public String getFullDeviceInfo() {
        StringBuilder info = new StringBuilder();
        
        // Unlike getDeviceInfo, a brand without a model is dropped here; e.g. brand only, version
        // "13" and level 33 give "Android 13 | API 33".
        if (device_brand != null && device_model != null) {
            info.append(device_brand).append(" ").append(device_model);
        } else if (device_model != null) {
            info.append(device_model);
        }
        
        if (device_android_version != null) {
            // The separator is added only after something is already in the buffer, so the result
            // never starts with " | ".
            if (info.length() > 0) info.append(" | ");
            info.append("Android ").append(device_android_version);
        }
        
        // Zero or negative API levels count as absent, the same rule hasDeviceInfo uses.
        if (device_api_level > 0) {
            if (info.length() > 0) info.append(" | ");
            info.append("API ").append(device_api_level);
        }
        
        return info.length() > 0 ? info.toString() : "未知设备";
    }

    /**
     * 获取用户类型描述
     */
    public String getUserTypeDescription() {
        if (isAdmin) {
            return "管理员";
        } else if (vip == 1) {
            return "VIP会员";
        } else {
            return "普通用户";
        }
    }

    /**
     * 检查是否有设备信息
     */
    public boolean hasDeviceInfo() {
        // True when any one of the four device fields is present; with only a brand set this is
        // true while getFullDeviceInfo returns the unknown-device text.
        return device_brand != null || device_model != null || device_android_version != null || device_api_level > 0;
    }

    /**
     * 检查是否有VIP特权
     */
    public boolean hasVipPrivileges() {
        return isAdmin || vip == 1;
    }

    /**
     * 检查是否是管理员
     */
    public boolean isAdminUser() {
        return isAdmin;
    }

    /**
     * 检查是否是VIP但非管理员
     */
    public boolean isPureVipUser() {
        return vip == 1 && !isAdmin;
    }

    /**
     * 为个人资料页面获取显示名称（包含ID信息）
     * 格式：ID:xxx (昵称)
     */
    public String getProfileDisplayName() {
        if ("wechat".equals(login_type)) {
            // 微信用户显示 ID:xxx (昵称)
            String nickname = (nick != null && !nick.isEmpty()) ? nick : "微信用户";
            return "ID:" + id + " (" + nickname + ")";
        } else {
            // 普通用户显示昵称或用户名
            return (nick != null && !nick.isEmpty()) ? nick : name;
        }
    }

    /**
     * 获取用户头像URL
     */
    public String getAvatarUrl() {
        if ("wechat".equals(login_type) && wechat_avatar != null && !wechat_avatar.isEmpty()) {
            return wechat_avatar;
        }
        // Non-WeChat users and WeChat users without an avatar both get null, so callers must
        // handle null.
        return null;
    }

    /**
     * 检查是否是微信登录用户
     */
    public boolean isWechatUser() {
        return "wechat".equals(login_type) && openid != null && !openid.isEmpty();
    }

    /**
     * 获取用户唯一标识（用于显示）
     */
    public String getUniqueId() {
        // Requires a non-empty openid; a WeChat login_type with no openid falls back to the
        // numeric id as text.
        if (isWechatUser()) {
            return openid; // 微信用户显示OpenID
        } else {
            return String.valueOf(id); // 普通用户显示数字ID
        }
    }
}
