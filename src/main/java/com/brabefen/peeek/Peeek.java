/*
 * Application start-up that asks the system to rebind NotificationListener each time the process
 * starts, but only while notification access is granted; init is public so other code can request
 * the same rebind.
 */
package com.brabefen.peeek;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.service.notification.NotificationListenerService;

public class Peeek extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        init(this);
    }

    /**
     * Asks the system to bind NotificationListener again; only possible once the user has
     * granted notification access.
     */
    public static void init(Context context) {
        if (NotificationListener.isListenerEnabled(context)) {
            NotificationListenerService.requestRebind(
                    new ComponentName(context, NotificationListener.class));
        }
    }
}
