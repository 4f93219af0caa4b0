/*
 * Builds the high-importance message channel under CHANNEL_ID; describe sets the description on a
 * channel object, so callers apply it to what create returns.
 */
package com.nordenia.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The app's message notification channel (API 26+).
 */
public final class MessageChannel {
    public static final String CHANNEL_ID = "nordenia_messages";

    public static NotificationChannel create() {
        return new NotificationChannel(CHANNEL_ID, "消息通知", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void describe(NotificationChannel ch) {
        ch.setDescription("微聊新消息提醒");
    }
}
