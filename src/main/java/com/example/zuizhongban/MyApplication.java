/*
 * Configures the shared EasyHttp client once at process start. It also holds the signed-in user as
 * a static field that the activities and fragments read and write, with null meaning signed out.
 */
package com.example.zuizhongban;

import android.app.Application;

import com.example.zuizhongban.bean.UserDetaiBean;
import com.zhouyou.http.EasyHttp;

public class MyApplication extends Application {

    public static final String API_BASE = "http://203.0.113.10:9080/";

    public static UserDetaiBean mUserData;
    public static boolean isCe;

    @Override
    public void onCreate() {
        super.onCreate();
        EasyHttp.init(this);
        // Relative EasyHttp paths such as /pay, /login and /sendCode are resolved against this
        // base, after server() has applied any override.
        EasyHttp.getInstance().setBaseUrl(server(API_BASE));
    }

    /**
     * 系统属性 zuizhongban.server（如 http://127.0.0.1:18080）设置时，把地址的协议、主机和端口换成它，路径不变；
     * 未设置时原样返回。
     */
    public static String server(String url) {
        String origin = System.getProperty("zuizhongban.server");
        if (origin == null || origin.isEmpty() || url == null) {
            return url;
        }
        int hostStart = url.indexOf("://");
        hostStart = hostStart < 0 ? 0 : hostStart + 3;
        int pathStart = url.indexOf('/', hostStart);
        String path = pathStart < 0 ? "" : url.substring(pathStart);
        // A trailing "/" on the origin is dropped so that joining it with a path that starts with
        // "/" does not produce "//".
        return (origin.endsWith("/") ? origin.substring(0, origin.length() - 1) : origin) + path;
    }
}
