/*
 * Tests NotificationListener through its posting, removal and connection callbacks. It covers
 * which notifications are copied, what an expired copy shows and how long the group summary lives.
 * It also checks that history is kept with timestamps off, what is copied on connect, that a
 * swiped copy's history is forgotten, when a rebind is requested, and the crop arithmetic.
 * Originals are checked in the listener's active list and copies in the app's NotificationManager.
 */
package com.brabefen.peeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.util.ArrayList;
import java.util.List;

public class NotificationListenerTest extends ListenerTestBase {
    @Test
    public void copiesTheTargetAppsNotificationBehindTheExpiryCheck() {
        post(500, "Copy Alice", "hello");

        // Once copied, the original is gone from the listener's active list.
        assertEquals(0, listener.getActiveNotifications().length);
        Notification copy = copy("Copy Alice").getNotification();
        // The target app isn't installed here, so its label is its package name
        assertEquals(NotificationListener.targetPackage,
                copy.extras.getString(Notification.EXTRA_SUB_TEXT));
        // Copies are posted on a channel of low importance.
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                nm.getNotificationChannel(copy.getChannelId()).getImportance());
        assertNotNull(copy.contentIntent);
        // Expired: a fixed message, with no lines or actions
        assertEquals(app.getString(R.string.update_required),
                copy.extras.getString(Notification.EXTRA_TEXT));
        assertNull(copy.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        assertNull(copy.actions);

        // A notification from another package, reusing the copy's Notification, is left alone: it
        // stays in the listener's list, and NotificationManager still holds only the one earlier
        // copy.
        StatusBarNotification other = new StatusBarNotification("com.example.other",
                "com.example.other", 501, null, 0, 0, 0, copy, Process.myUserHandle(), 0);
        shadowOf(listener).addActiveNotification(other);
        listener.onNotificationPosted(other);
        assertEquals(1, listener.getActiveNotifications().length);
        assertEquals(1, nm.getActiveNotifications().length);
    }

    @Test
    public void titlelessNotificationIsTheSummaryUntilTheLastCopyGoes() {
        // A titleless original is posted as the group summary under id 1.
        post(600, null, null);
        Notification summary = shadowOf(nm).getNotification(1);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);

        post(601, "Summary Bob", "hi");
        post(602, "Summary Carol", "hi");
        // An original without buttons is copied and counted all the same
        StatusBarNotification dan = original(603, "Summary Dan", "hi");
        // Posted without addActiveNotification and without actions, yet it still counts toward
        // keeping the summary.
        dan.getNotification().actions = null;
        listener.onNotificationPosted(dan);
        // Removing one of three copies leaves the summary shown.
        listener.onNotificationRemoved(copy("Summary Bob"));
        assertNotNull(shadowOf(nm).getNotification(1));

        for (String title : new String[]{"Summary Carol", "Summary Dan"}) {
            StatusBarNotification swiped = copy(title);
            // Cancels the copy and then reports its removal, as the system does on a swipe. After
            // the last copy goes, the summary under id 1 goes too.
            nm.cancel(swiped.getId());
            listener.onNotificationRemoved(swiped);
        }
        assertNull(shadowOf(nm).getNotification(1));
    }

    @Test
    public void textlessAndStyledNotificationsWithTimestampsOffKeepTheHistory() {
        // commit writes at once and loadPreferences applies the change, so page text can be
        // compared with lines directly.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("timestamp", false).commit();
        NotificationListener.loadPreferences(app);
        // Bold on "line", the first four characters. toString later drops spans, so the check
        // covers only the text.
        SpannableString styled = new SpannableString("line 1");
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, 0);
        StatusBarNotification first = original(650, "Styled Liam", null);
        first.getNotification().extras.putCharSequence(Notification.EXTRA_TEXT, styled);

        listener.onNotificationPosted(original(650, "Styled Liam", null));
        listener.onNotificationPosted(first);
        postLines(650, "Styled Liam", 2, 10);
        press("SCROLL_UP_ACTION", "Styled Liam");
        assertEquals(lines(1, 9), bigText("Styled Liam").toString());
    }

    @Test
    public void connectingCopiesWhatIsShownSummaryFirst() {
        // Both originals are shown before connecting, and the titleless one is added second.
        shadowOf(listener).addActiveNotification(original(700, "Connect Dave", "hi"));
        shadowOf(listener).addActiveNotification(original(701, null, null));
        // Clears earlier logs, so only messages from this connect are counted.
        ShadowLog.clear();

        listener.onListenerConnected();

        List<String> posted = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Peeek"))
            if (item.msg.startsWith("Creating a new notification with id "))
                posted.add(item.msg.substring(36));
        assertEquals(2, posted.size());
        assertEquals("1", posted.get(0));
        assertEquals(posted.get(1), Integer.toString(copy("Connect Dave").getId()));
        // After connecting, both originals are gone from the listener's list.
        assertEquals(0, listener.getActiveNotifications().length);
    }

    @Test
    public void aSwipedCopyIsForgottenAndOtherRemovalsAreIgnored() {
        postLines(800, "Swiped Erin", 1, 10);
        StatusBarNotification copy = copy("Swiped Erin");

        listener.onNotificationRemoved(original(12345, "Not ours", "x"));
        post(800, "Swiped Erin", "line 11");
        press("SCROLL_UP_ACTION", "Swiped Erin");
        assertTrue(bigText("Swiped Erin").toString().endsWith("line 9"));

        nm.cancel(copy.getId());
        listener.onNotificationRemoved(copy);
        post(800, "Swiped Erin", "line 12");
        press("SCROLL_UP_ACTION", "Swiped Erin");
        // A fresh history of one line has no older page
        assertNull(bigText("Swiped Erin"));
    }

    @Test
    public void disconnectAsksForARebindOnlyWithAccess() {
        // The rebind count can carry over from earlier tests, so only the difference is checked.
        int before = ShadowNotificationListenerService.getRebindRequestCount();
        listener.onListenerDisconnected();
        assertEquals(before, ShadowNotificationListenerService.getRebindRequestCount());

        grantAccess();
        listener.onListenerDisconnected();
        assertEquals(before + 1, ShadowNotificationListenerService.getRebindRequestCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w1080dp-h1920dp-mdpi")
    public void cropBitmapMakesTheWholePictureThreeTimesAsWideAsHigh() {
        Bitmap picture = Bitmap.createBitmap(1000, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);

        // As onNotificationPosted calls it
        Bitmap cropped = Utils.cropBitmap(picture,
                (picture.getHeight() * 3 - picture.getWidth()) / 2, 0, Utils.getCropSize(app));

        assertEquals(1080, cropped.getWidth());
        assertEquals(360, cropped.getHeight());
        // 100 added pixels at each side, scaled by 0.9
        assertEquals(0, Color.alpha(cropped.getPixel(85, 180)));
        assertEquals(Color.RED, cropped.getPixel(95, 180));
        assertEquals(Color.RED, cropped.getPixel(984, 180));
        assertEquals(0, Color.alpha(cropped.getPixel(994, 180)));
    }
}
