/*
 * Robolectric base class for the tests. Before each test it creates and connects a
 * NotificationListener, and afterwards it reports every copy as removed. Originals are built to
 * look like the target app's notifications and fed to the listener as the system would. Copies are
 * read back by title from the app's NotificationManager. Helpers post a conversation line by line,
 * press a copy's buttons by sending the broadcast NotificationBroadcastReceiver handles, and build
 * the page text a test expects. Access is granted only where a test calls grantAccess.
 */
package com.brabefen.peeek;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Connects NotificationListener as the system does, and posts notifications as the target app
 * does. Each test swipes its copies away afterwards, since the listener's statics outlive it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ListenerTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final NotificationManager nm = app.getSystemService(NotificationManager.class);
    protected NotificationListener listener;

    @Before
    public void connect() {
        // setupService creates the service; onListenerConnected is then called by hand, as the
        // system would after binding.
        listener = Robolectric.setupService(NotificationListener.class);
        listener.onListenerConnected();
    }

    @After
    public void swipeAll() {
        // Walks the app's NotificationManager, which holds the copies, not the listener's list,
        // which holds the originals.
        for (StatusBarNotification sbn : nm.getActiveNotifications())
            listener.onNotificationRemoved(sbn);
    }

    protected void grantAccess() {
        // Replaces the secure setting of enabled notification listeners with this listener's
        // flattened component name alone.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());
    }

    /**
     * The target app's notification: a tap sends "orig.open", and it has a mark-as-read action
     * ("orig.read") and a reply action ("orig.reply") that reads its text under "orig_text".
     * Without a title it is a group summary.
     */
    protected StatusBarNotification original(int id, String title, String text) {
        Notification.Builder builder = new Notification.Builder(app, "orig")
                .setSmallIcon(R.drawable.ic_done_black_24dp)
                .setContentIntent(broadcast(id, "orig.open"))
                .setActions(
                        new Notification.Action.Builder(null, "Read", broadcast(id, "orig.read"))
                                .build(),
                        new Notification.Action.Builder(null, "Reply", broadcast(id, "orig.reply"))
                                .addRemoteInput(new RemoteInput.Builder("orig_text").build())
                                .build());
        if (title != null)
            builder.setContentTitle(title).setContentText(text);
        // The target package serves as both package and op package. The tag is null, the user is
        // this process's, and the post time is now.
        return new StatusBarNotification(NotificationListener.targetPackage,
                NotificationListener.targetPackage, id, null, 0, 0, 0, builder.build(),
                Process.myUserHandle(), System.currentTimeMillis());
    }

    private PendingIntent broadcast(int id, String action) {
        // The request code is the original's id; the three actions differ, so each original's
        // three intents stay distinct.
        return PendingIntent.getBroadcast(app, id, new Intent(action), 0);
    }

    protected void post(int id, String title, String text) {
        StatusBarNotification sbn = original(id, title, text);
        // The original enters the listener's active list before onNotificationPosted runs, as it
        // does on a device, so the listener can act on it there.
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
    }

    /**
     * Lines "line from" to "line to" of one conversation.
     */
    protected void postLines(int id, String title, int from, int to) {
        // Every line reposts the same id, so the listener sees successive updates of one
        // notification; postLines(903, t, 1, 11) posts 11 updates.
        for (int i = from; i <= to; i++)
            post(id, title, "line " + i);
    }

    /**
     * The page that shows lines from to to, without times.
     */
    protected static String lines(int from, int to) {
        StringBuilder page = new StringBuilder("line " + from);
        for (int i = from + 1; i <= to; i++)
            page.append("\nline ").append(i);
        return page.toString();
    }

    /**
     * The copy shown with this title, or null.
     */
    protected StatusBarNotification copy(String title) {
        // Returns the first match, so titles must differ among the copies that are shown at once.
        for (StatusBarNotification sbn : nm.getActiveNotifications())
            if (title.equals(sbn.getNotification().extras.getString(Notification.EXTRA_TITLE)))
                return sbn;
        return null;
    }

    protected CharSequence bigText(String title) {
        // Throws NullPointerException when no copy has this title.
        return copy(title).getNotification().extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
    }

    /**
     * Sends what the copy's button with this action would send.
     */
    protected void press(String action, String title) {
        // Uses the copy's id, which NotificationBroadcastReceiver expects, not the original's, and
        // prefixes the action with the receiver's package.
        send(new Intent(app, NotificationBroadcastReceiver.class)
                .setAction("com.brabefen.peeek." + action)
                .putExtra("noti_id", copy(title).getId()));
    }

    protected void send(Intent intent) {
        app.sendBroadcast(intent);
        // The broadcast is delivered through the main looper; idling it runs the receiver before
        // the test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String downButton(String title) {
        // The down button's label starts with the scroll_down string and ends with the page
        // counter, for example "(1 / 2)". Throws NullPointerException when the copy has no
        // actions.
        for (Notification.Action action : copy(title).getNotification().actions)
            if (action.title.toString().startsWith(app.getString(R.string.scroll_down)))
                return action.title.toString();
        return null;
    }
}
