/*
 * The settings screen that the wallpaper picker opens (android:settingsActivity in
 * res/xml/flockwallpaper.xml). It shows R.xml.settings and writes each change to the preferences
 * file the engines listen to.
 */
package com.meltanor.winter;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class FlockWallpaperSettings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName(FlockWallpaper.SHARED_PREFERENCES_NAME);
        addPreferencesFromResource(R.xml.settings);
    }
}
