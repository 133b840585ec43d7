/*
 * Drives NotificationBroadcastReceiver through posted copies and checks which of the original's
 * intents were broadcast. It reads them from Robolectric's record of sent broadcasts and also
 * checks whether the copy was dismissed afterwards.
 */
package com.brabefen.peeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;

public class NotificationBroadcastReceiverTest extends ListenerTestBase {
    private Intent sentByOriginal(String action) {
        // The record also holds the tests' own broadcasts; matching on the original's action keeps
        // these out.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                return intent;
        return null;
    }

    @Test
    public void tappingTheCopyOpensTheOriginal() throws Exception {
        post(900, "Open Frank", "hi");

        // Sends the copy's own content intent, as the system does when the copy is tapped.
        copy("Open Frank").getNotification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(sentByOriginal("orig.open"));
        assertNull(copy("Open Frank"));
    }

    @Test
    public void markAsReadSendsTheOriginalsAction() {
        post(901, "Read Grace", "hi");

        press("MAR_ACTION", "Read Grace");

        assertNotNull(sentByOriginal("orig.read"));
        assertNull(sentByOriginal("orig.reply"));
        assertNull(copy("Read Grace"));
    }

    @Test
    public void replyHandsTheTextToTheOriginalOnlyWhenThereIsSome() {
        post(902, "Reply Heidi", "hi");
        int id = copy("Reply Heidi").getId();
        Intent reply = new Intent(app, NotificationBroadcastReceiver.class)
                .setAction("com.brabefen.peeek.REPLY_ACTION").putExtra("noti_id", id);

        // This first send has no RemoteInput results, so nothing reaches the original and the copy
        // stays.
        send(reply);
        assertNull(sentByOriginal("orig.reply"));
        assertNotNull(copy("Reply Heidi"));

        Bundle typed = new Bundle();
        typed.putCharSequence(NotificationListener.replyKey, "on my way");
        // Adds typed text under replyKey to the same intent; the receiver must pass it on under
        // the original's key "orig_text".
        RemoteInput.addResultsToIntent(
                new RemoteInput[]{new RemoteInput.Builder(NotificationListener.replyKey).build()},
                reply, typed);
        send(reply);

        Intent sent = sentByOriginal("orig.reply");
        assertEquals("on my way",
                RemoteInput.getResultsFromIntent(sent).getCharSequence("orig_text").toString());
        assertNull(copy("Reply Heidi"));
    }

    @Test
    public void pageButtonsTurnThroughTheHistoryAndStopAtTheEnds() {
        // Eleven lines; the expected pages show that a page holds nine lines, 1 to 9 and 3 to 11.
        postLines(903, "Pages Ivan", 1, 11);

        press("SCROLL_UP_ACTION", "Pages Ivan");
        assertEquals(lines(1, 9), untimed(bigText("Pages Ivan")));
        assertTrue(downButton("Pages Ivan").endsWith("(1 / 2)"));

        // At the oldest page, up changes nothing.
        press("SCROLL_UP_ACTION", "Pages Ivan");
        assertEquals(lines(1, 9), untimed(bigText("Pages Ivan")));

        press("SCROLL_DOWN_ACTION", "Pages Ivan");
        assertEquals(lines(3, 11), untimed(bigText("Pages Ivan")));
        assertTrue(downButton("Pages Ivan").endsWith("(2 / 2)"));
    }

    private static String untimed(CharSequence page) {
        // Drops a leading "H:MM - " or "HH:MM - " on every line, so the check holds whether or not
        // lines carry times.
        return page.toString().replaceAll("(?m)^\\d{1,2}:\\d{2} - ", "");
    }
}
