/*
 * Launcher screen that inflates R.xml.preferences and, while it exists, reloads
 * NotificationListener's settings after every preference change. It also opens the system's
 * notification access screen whenever access is missing on creation. The change listener is
 * registered in onCreate and removed in onDestroy, so only a live activity triggers reloads.
 */
package com.brabefen.peeek;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;

/**
 * The launcher screen: the preferences that NotificationListener.loadPreferences reads.
 */
public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);

        // Nothing is copied until the user grants notification access
        if (!NotificationListener.isListenerEnabled(this))
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so a destroyed activity no longer reloads
        // settings.
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every key causes a full reload, so the key itself is ignored.
        NotificationListener.loadPreferences(this);
    }
}
