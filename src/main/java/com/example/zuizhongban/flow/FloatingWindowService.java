/*
 * Runs as a foreground service with an ongoing, low-priority notification while the floating
 * recorder is in use. Each start command makes sure the notification channel exists, then promotes
 * the service to the foreground under a fixed notification id. It cannot be bound and keeps no
 * recording state of its own.
 */
package com.example.zuizhongban.flow;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.example.zuizhongban.R;

/**
 * Foreground service that keeps an ongoing notification while the floating recorder window is in
 * use. The window itself is created by MainTabActivity.
 */
public class FloatingWindowService extends Service {
    private static final String CHANNEL_ID = "FLOATING_WINDOW_CHANNEL";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createNotificationChannel();
        // The channel is created first because on Android 8.0 and later a notification posted to a
        // missing channel is not shown. Reusing id 30002 on repeated starts replaces the same
        // notification instead of adding another.
        startForeground(30002, createForegroundNotification());
        Log.d("FloatingWindow", "悬浮窗服务已启动");
        // If the system kills the process, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY;
    }

    /**
     * 创建通知渠道（Android 8.0+ 必需）
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not duplicate it, so running this on
            // every start command is harmless. IMPORTANCE_LOW keeps the notification silent.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "悬浮窗服务", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("悬浮窗录音正在使用");
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * 创建前台服务通知
     */
    private Notification createForegroundNotification() {
        // setOngoing stops the user from swiping the notification away. The priority setting
        // applies to devices before 8.0, where channels do not exist.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("变声器")
                .setContentText("悬浮窗录音正在使用")
                .setSmallIcon(R.mipmap.ic_b_logo)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .build();
    }
}
