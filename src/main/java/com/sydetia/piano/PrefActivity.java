/*
 * Shows a settings screen whose header list is read from an XML resource.
 */
package com.sydetia.piano;

import android.preference.PreferenceActivity;

import java.util.List;

public class PrefActivity  extends PreferenceActivity {

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.header_preferences, target);
    }

    @SuppressWarnings("deprecation")
	@Override
    protected boolean isValidFragment(String fragmentName) {
        // Only an exact FragmentSettings class name passes; any other fragment name is refused.
        return FragmentSettings.class.getName().equals(fragmentName);
    }
}
