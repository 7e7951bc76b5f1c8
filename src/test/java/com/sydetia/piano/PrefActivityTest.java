/*
 * Robolectric tests that PrefActivity lists exactly one header, that the header opens
 * FragmentSettings, and that a fragment class named through EXTRA_SHOW_FRAGMENT is refused unless
 * it is the settings fragment.
 */
package com.sydetia.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest {

    @Test
    public void headerOpensFragmentSettings() {
        PrefActivity prefs = Robolectric.buildActivity(PrefActivity.class).setup().get();
        assertEquals(1, prefs.getListAdapter().getCount());
        PreferenceActivity.Header header = (PreferenceActivity.Header) prefs.getListAdapter().getItem(0);
        assertEquals(FragmentSettings.class.getName(), header.fragment);
        shadowOf(prefs.getListView()).performItemClick(0);
        // The fragment is attached by a transaction posted to the main looper, so the looper is
        // idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getFragmentManager().getFragments().get(0) instanceof FragmentSettings);
    }

    @Test(expected = IllegalArgumentException.class)
    public void anotherFragmentIsRefused() {
        // A stock PreferenceFragment name must make setup throw IllegalArgumentException.
        Intent intent = new Intent().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, "android.preference.PreferenceFragment");
        Robolectric.buildActivity(PrefActivity.class, intent).setup();
    }
}
