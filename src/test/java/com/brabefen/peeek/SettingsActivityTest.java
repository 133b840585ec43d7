/*
 * Opens SettingsActivity in Robolectric and checks that changes made on its screen reach the
 * copies NotificationListener builds next. It also checks that the activity opens the notification
 * access screen only while access is missing.
 */
package com.brabefen.peeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.ListPreference;
import android.provider.Settings;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends ListenerTestBase {
    private SettingsActivity open() {
        return Robolectric.setupActivity(SettingsActivity.class);
    }

    @Test
    public void turningTimestampsOffLeavesThemOutOfTheNextLines() {
        ListView list = open().getListView();
        // The first row is the timestamp checkbox; a tap unchecks it
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));

        // With timestamps off, the page text matches lines(1, 9) without removing any times.
        postLines(1000, "Settings Judy", 1, 11);
        press("SCROLL_UP_ACTION", "Settings Judy");
        assertEquals(lines(1, 9), bigText("Settings Judy").toString());
    }

    @Test
    public void opensNotificationAccessOnlyWhenItIsNotGranted() {
        // No test has granted access yet, so the activity starts the system's notification access
        // screen.
        open();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());

        grantAccess();
        open();
        // getNextStartedActivity consumed the first start; with access granted, the second open
        // starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void raisingTheHistorySizeKeepsExistingConversationsWorking() {
        // These three lines are stored before max_history changes; setValue saves the new value
        // and fires the activity's change listener, which reloads the settings.
        postLines(1001, "History Karl", 1, 3);
        ((ListPreference) open().findPreference("max_history")).setValue("500");

        postLines(1001, "History Karl", 4, 11);
        press("SCROLL_UP_ACTION", "History Karl");
        assertTrue(bigText("History Karl").toString().endsWith("line 9"));
        assertTrue(downButton("History Karl").endsWith("(1 / 2)"));
    }
}
