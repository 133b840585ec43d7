/*
 * Receives the broadcasts sent by a copied notification's tap and buttons and finds the copy by
 * the int in "noti_id". It forwards a tap, mark-as-read or reply to the original app's
 * PendingIntents, which are looked up in NotificationListener.originalActions. The two page
 * actions instead ask NotificationListener to redraw the copy from its extras. Tap, mark-as-read
 * and a sent reply then dismiss the copy while holding NotificationListener.dismissLock. If an
 * original intent was cancelled, the send throws, the failure is logged, dismiss is skipped and
 * the copy stays.
 */
package com.brabefen.peeek;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

/**
 * Handles the buttons and taps of the copies that NotificationListener posts. Each intent carries
 * the copy's id in "noti_id".
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A missing extra reads as 0.
        int id = intent.getIntExtra("noti_id", 0);

        Log.i("Peeek", "Received " + action + " for " + id);

        try {
            // Switching on a null String throws NullPointerException. An action that matches no
            // case does nothing.
            switch (action) {
                case "com.brabefen.peeek.SELECTED_ACTION":
                    // "pintent" holds the original's content intent. When it is absent, the copy
                    // is still dismissed.
                    PendingIntent contentIntent = intent.getParcelableExtra("pintent");
                    if (contentIntent != null)
                        contentIntent.send();
                    dismiss(id, action);
                    break;
                case "com.brabefen.peeek.MAR_ACTION":
                    // false picks the first stored action that has no RemoteInput, which is "Read"
                    // in the tests.
                    Notification.Action markAsRead = findOriginalAction(id, false);
                    if (markAsRead != null)
                        markAsRead.actionIntent.send();
                    dismiss(id, action);
                    break;
                case "com.brabefen.peeek.REPLY_ACTION":
                    Bundle results = RemoteInput.getResultsFromIntent(intent);
                    CharSequence reply = (results == null) ? null
                            : results.getCharSequence(NotificationListener.replyKey);
                    Notification.Action replyAction = findOriginalAction(id, true);
                    // An empty or missing reply returns before dismiss, so the copy stays shown
                    // and nothing reaches the original, as the receiver test checks.
                    if (TextUtils.isEmpty(reply) || replyAction == null)
                        return;

                    // The original app reads the text under its own result keys
                    Bundle replies = new Bundle();
                    // Every RemoteInput of the original gets the same text, each under its own
                    // key, for example "orig_text" in the tests.
                    for (RemoteInput remoteInput : replyAction.getRemoteInputs())
                        replies.putCharSequence(remoteInput.getResultKey(), reply);
                    Intent fillIn = new Intent();
                    RemoteInput.addResultsToIntent(replyAction.getRemoteInputs(), fillIn, replies);
                    // The fill-in intent carries the results, which are merged into the original's
                    // intent when it is sent.
                    replyAction.actionIntent.send(context, 0, fillIn);
                    dismiss(id, action);
                    break;
                case "com.brabefen.peeek.SCROLL_UP_ACTION":
                case "com.brabefen.peeek.SCROLL_DOWN_ACTION":
                    // Searches this app's own active notifications, where the copy lives, for the
                    // id. If no copy has it, nothing is turned.
                    NotificationManager nm = context.getSystemService(NotificationManager.class);
                    for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                        if (sbn.getId() != id)
                            continue;
                        Bundle extras = sbn.getNotification().extras;
                        // Passes true for up and false for down, whether the copy has sub text,
                        // and the subNotifications flag for this id, which defaults to false.
                        NotificationListener.turnPage(context,
                                action.equals("com.brabefen.peeek.SCROLL_UP_ACTION"), id, extras,
                                extras.get(Notification.EXTRA_SUB_TEXT) != null,
                                NotificationListener.subNotifications.get(id, false));
                    }
                    break;
            }
        } catch (PendingIntent.CanceledException e) {
            Log.e("Peeek", "The original app's intent was cancelled", e);
        }
    }

    /**
     * Always passes false and the received action as the reason. The lock serializes this with
     * other holders of dismissLock.
     */
    private static void dismiss(int id, String reason) {
        synchronized (NotificationListener.dismissLock) {
            NotificationListener.dismissNotification(id, false, reason);
        }
    }

    /**
     * The original's reply action is the one that takes a RemoteInput; mark as read takes none.
     */
    private static Notification.Action findOriginalAction(int id, boolean withRemoteInput) {
        Notification.Action[] actions = NotificationListener.originalActions.get(id);
        if (actions != null) {
            for (Notification.Action action : actions) {
                if ((action.getRemoteInputs() != null) == withRemoteInput)
                    return action;
            }
        }
        return null;
    }
}
