package com.sydetia.piano;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The settings that PrefActivity shows: SHOW_KEY_NAMES and SHOW_NOTE_NAMES, each stored as the
 * string "1" or "0".
 */
public class FragmentSettings extends PreferenceFragment {

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_preferences);
    }
}
