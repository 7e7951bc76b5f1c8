/*
 * Robolectric tests that launch the app through StartApp.launch and drive MainActivity through its
 * menu, touch events on keys puljka[40] to puljka[64], and the main looper's clock. When a menu
 * item starts NotesActivity, PrefActivity or PolicyActivity, the test builds that activity from
 * the recorded intent. For pieces, the test then hands the result back with receiveResult.
 * Assertions read the eight note slots nosac1 to nosac8 and the images in prikazNote, along with
 * their background colours, the keys' drawables and the playback history of main.sound.
 */
package com.sydetia.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Highlight colour that the tests expect on the current note slot and its image, read once the
     * activity exists.
     */
    int plava;
    ActivityController<? extends Activity> controller;
    MainActivity main;

    @Before
    public void start() throws Exception {
        controller = StartApp.launch();
        main = (MainActivity) controller.get();
        plava = main.getColor(R.color.svijetlo_plava);
    }

    // --- the main screen and its keys

    @Test
    public void screenShowsStaffAndKeys() {
        RelativeLayout staff = main.findViewById(R.id.kanonski_sistem);
        RelativeLayout keys = main.findViewById(R.id.nosac_tipki);
        assertEquals(5 + 1 + 8, staff.getChildCount());
        assertNotNull(main.violinski);
        assertEquals(25, keys.getChildCount());
        StringBuilder names = new StringBuilder();
        for (int i = 40; i <= 64; i++)
            names.append(main.puljka[i].getText());
        // Each black key's label is a single space, so 25 labels from C4 to C6 leave gaps only
        // between the white keys that have a black key between them.
        assertEquals("C4 D4 E4F4 G4 A4 B4C5 D5 E5F5 G5 A5 B5C6", names.toString());
    }

    @Test
    @Config(qualifiers = "w1000dp-h2000dp-xxxhdpi")
    public void tallStaffGetsAClefOfTheImagesProportions() {
        int height = main.findViewById(R.id.kanonski_sistem).getHeight();
        // This guards that the tall-screen qualifiers gave a staff higher than 1705 px. The
        // expected width is height scaled by 1000/1705, multiplied before dividing so integer
        // division does not truncate early; for example, a height of 1800 gives 1055.
        assertTrue(height > 1705);
        assertEquals(1000 * height / 1705, main.violinskiKljuc.getLayoutParams().width);
    }

    @Test
    public void keyPlaysItsSoundWhilePressed() {
        // Only ACTION_DOWN starts the sound and the pressed drawable, and ACTION_UP alone restores
        // the normal one; white and black keys use different drawable pairs.
        touch(40, MotionEvent.ACTION_DOWN);
        assertTrue(shadowOf(main.sound).wasResourcePlayed(R.raw.key40));
        assertEquals(R.drawable.tipka_bijela_down, background(main.puljka[40]));
        touch(40, MotionEvent.ACTION_UP);
        assertEquals(R.drawable.tipka_bijela, background(main.puljka[40]));
        touch(41, MotionEvent.ACTION_DOWN);
        assertTrue(shadowOf(main.sound).wasResourcePlayed(R.raw.key41));
        assertEquals(R.drawable.tipka_crna_down, background(main.puljka[41]));
        touch(41, MotionEvent.ACTION_UP);
        assertEquals(R.drawable.tipka_crna, background(main.puljka[41]));
    }

    // --- pieces

    @Test
    public void loadNotesShowsTheFirstLine() {
        // Piece index 1 is the one asserted here. The first line fills seven slots, and the eighth
        // slot shows a single space and no image.
        choose(R.id.menu_item_load_notes, 1, true);
        assertEquals("Mary Had a Little Lamb", text(R.id.nosac_naziv));
        assertEquals("E4D4C4D4E4E4E4 ", names());
        assertSame(main.nota[26], bitmap(0));
        assertSame(main.nota[18], bitmap(1));
        assertNull(bitmap(7));
        assertEquals(plava, colour(main.findViewById(R.id.nosac1)));
        assertEquals(plava, colour(main.prikazNote[0]));
    }

    @Test
    public void keyPressesMoveThroughTheLinesToTheEnd() {
        choose(R.id.menu_item_load_notes, 1, true);
        // Every press uses key 52, so the highlight advances on any key press and not only on the
        // note shown.
        press(1);
        assertEquals(0, colour(main.findViewById(R.id.nosac1)));
        assertEquals(plava, colour(main.findViewById(R.id.nosac2)));
        assertEquals(0, colour(main.prikazNote[0]));
        assertEquals(plava, colour(main.prikazNote[1]));
        press(6);
        // After seven presses the first line is done, and the second line has six notes with its
        // last two slots blank.
        assertEquals("D4D4D4E4G4G4  ", names());
        assertEquals(plava, colour(main.findViewById(R.id.nosac1)));
        assertSame(main.nota[17], bitmap(2));
        assertNull(bitmap(6));
        // Nineteen more presses make 26 in all, which runs past the last note, so every slot is
        // left without a name or an image.
        press(6 + 8 + 5);
        assertEquals("        ", names());
        for (int i = 0; i < 8; i++)
            assertNull(bitmap(i));
    }

    @Test
    public void autoplayPlaysEveryNoteForItsLength() {
        choose(R.id.menu_item_load_play, 1, true);
        // Autoplay waits 2000 ms before the first note, so nothing has played at 1999 ms.
        idle(1999);
        assertFalse(shadowOf(main.sound).wasResourcePlayed(R.raw.key44));
        idle(1);
        assertEquals(1, plays(R.raw.key44));
        assertEquals(R.drawable.tipka_bijela_down, background(main.puljka[44]));
        // The first note lasts 500 ms: at that moment key 44 is released and key 42 sounds.
        idle(499);
        assertFalse(shadowOf(main.sound).wasResourcePlayed(R.raw.key42));
        idle(1);
        assertEquals(R.drawable.tipka_bijela, background(main.puljka[44]));
        assertEquals(1, plays(R.raw.key42));
        idle(16000);
        // The counts 11 + 10 + 3 + 2 add up to 26 plays, matching the 26 presses that finished the
        // piece by hand.
        assertEquals(11, plays(R.raw.key44));
        assertEquals(10, plays(R.raw.key42));
        assertEquals(3, plays(R.raw.key40));
        assertEquals(2, plays(R.raw.key47));
        assertEquals("        ", names());
    }

    @Test
    public void loadAgainStartsOverAndReplays() {
        main.reloadNotes();
        // With no piece chosen yet, reloading leaves the title empty.
        assertEquals("", text(R.id.nosac_naziv));
        choose(R.id.menu_item_load_notes, 1, true);
        press(3);
        shadowOf(main).clickMenuItem(R.id.menu_item_load_again);
        assertEquals(plava, colour(main.findViewById(R.id.nosac1)));
        assertEquals(0, colour(main.findViewById(R.id.nosac4)));
        assertEquals(plava, colour(main.prikazNote[0]));
        assertEquals(0, colour(main.prikazNote[3]));

        choose(R.id.menu_item_load_play, 1, true);
        idle(20000);
        shadowOf(main).clickMenuItem(R.id.menu_item_load_again);
        assertEquals("E4D4C4D4E4E4E4 ", names());
        idle(2000);
        // The earlier run played key 44 eleven times, and the replay adds its first note after the
        // 2000 ms start delay.
        assertEquals(12, plays(R.raw.key44));
    }

    @Test
    public void leavingNotesWithoutOkClearsTheScreen() {
        choose(R.id.menu_item_load_notes, 1, true);
        // Leaving with Back instead of OK returns no index, and the screen is then cleared rather
        // than keeping the last piece.
        choose(R.id.menu_item_load_notes, 0, false);
        assertEquals(" ", text(R.id.nosac_naziv));
        assertEquals("        ", names());
        assertNull(bitmap(0));
        press(1);
        // With nothing loaded, a key press highlights no slot.
        assertEquals(0, colour(main.prikazNote[1]));
    }

    @Test
    public void pauseStopsAutoplayAndResumeRebuildsTheSounds() {
        choose(R.id.menu_item_load_play, 1, true);
        idle(2000);
        controller.pause();
        // Pausing drops the sound pool. The 20000 ms idled while paused must not keep autoplay
        // going, and after resume a new pool exists that has not played key 42 until the key is
        // touched.
        assertNull(main.sound);
        idle(20000);
        controller.resume();
        idle(20000);
        assertFalse(shadowOf(main.sound).wasResourcePlayed(R.raw.key42));
        touch(42, MotionEvent.ACTION_DOWN);
        assertTrue(shadowOf(main.sound).wasResourcePlayed(R.raw.key42));
    }

    // --- settings and policy

    @Test
    public void settingsShowBothChoicesAndTurnNamesOff() {
        PreferenceFragment settings = openSettings();
        ((ListPreference) settings.findPreference("SHOW_KEY_NAMES")).setValue("0");
        ((ListPreference) settings.findPreference("SHOW_NOTE_NAMES")).setValue("0");
        comeBack();
        for (int i = 40; i <= 64; i++)
            assertEquals(" ", main.puljka[i].getText().toString());
        choose(R.id.menu_item_load_notes, 1, true);
        assertEquals("        ", names());
        // With note names off, the first slot also gets no highlight.
        assertEquals(0, colour(main.findViewById(R.id.nosac1)));

        ((ListPreference) openSettings().findPreference("SHOW_KEY_NAMES")).setValue("1");
        comeBack();
        assertEquals("C4", main.puljka[40].getText().toString());
    }

    @Test
    public void policyMenuShowsThePolicy() {
        shadowOf(main).clickMenuItem(R.id.menu_item_policy);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity policy = Robolectric.buildActivity(PolicyActivity.class, intent).setup().get();
        TextView text = policy.findViewById(R.id.tekst_politike);
        assertEquals(main.getString(R.string.policy_text), text.getText().toString());
        assertTrue(text.getParent() instanceof ScrollView);
    }

    // --- helpers

    void choose(int menuItem, int piece, boolean ok) {
        // The menu item starts NotesActivity for a result. The list click checks a piece, then OK
        // or Back finishes it, and its result code and intent are passed back to main as Android
        // would.
        shadowOf(main).clickMenuItem(menuItem);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class, started.intent).setup().get();
        ListView list = notes.findViewById(R.id.lista_kompozicija);
        shadowOf(list).performItemClick(piece);
        if (ok) notes.findViewById(R.id.dugme_ok).performClick();
        else notes.onBackPressed();
        assertTrue(notes.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(notes).getResultCode(), shadowOf(notes).getResultIntent());
    }

    PreferenceFragment openSettings() {
        shadowOf(main).clickMenuItem(R.id.menu_item_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Main is paused and stopped before PrefActivity is built, as when another activity covers
        // it, so comeBack can restart it.
        controller.pause().stop();
        PreferenceActivity prefs = Robolectric.buildActivity(PrefActivity.class, intent).setup().get();
        PreferenceFragment settings = (PreferenceFragment) prefs.getFragmentManager().getFragments().get(0);
        assertNotNull(settings.findPreference("SHOW_NOTE_NAMES"));
        return settings;
    }

    void comeBack() {
        // Focus is turned off and then on again, as a return from another activity does.
        controller.restart().resume().windowFocusChanged(false).windowFocusChanged(true);
    }

    void touch(int key, int action) {
        // The touch is at (1, 1), inside the key, with zero times and no meta state.
        main.puljka[key].dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    void press(int times) {
        // Only ACTION_DOWN is sent, with no matching ACTION_UP.
        for (int i = 0; i < times; i++)
            touch(52, MotionEvent.ACTION_DOWN);
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    int plays(int sound) {
        return shadowOf(main.sound).getResourcePlaybacks(sound).size();
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    String names() {
        return text(R.id.nosac1) + text(R.id.nosac2) + text(R.id.nosac3) + text(R.id.nosac4)
                + text(R.id.nosac5) + text(R.id.nosac6) + text(R.id.nosac7) + text(R.id.nosac8);
    }

    Bitmap bitmap(int slot) {
        return ((BitmapDrawable) main.prikazNote[slot].getDrawable()).getBitmap();
    }

    static int colour(View view) {
        // No background counts as 0, so 0 means the view is not highlighted.
        return view.getBackground() == null ? 0 : ((ColorDrawable) view.getBackground()).getColor();
    }

    static int background(View view) {
        // The drawable's source resource id lets the tests compare pressed and normal key images.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }
}
