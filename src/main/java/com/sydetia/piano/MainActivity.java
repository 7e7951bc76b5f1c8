/*
 * Shows an on-screen piano for keys 40 to 64 under a five-line staff and leads the player through
 * a chosen song one part at a time. onCreate reads the string-array resources.
 * onWindowFocusChanged builds the staff, clef, eight note slots and keys once the views have
 * sizes. onResume and onPause create and release the SoundPool. A song picked in NotesActivity
 * arrives in onActivityResult, and loadNotesFromMemory shows its first part. Each key press or
 * autoplay step then calls checkNotesList, which moves the highlight and loads the next part; all
 * of these share the counters kept in the fields.
 */
package com.sydetia.piano;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Every callback here and every Handler runnable posted from it runs on the main thread, so the
 * counters and flags below are read and changed without locking.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Indexed by key number, like key and puljka; only entries 40 to 64 are read.
     */
    String[] keyName;
    String[] keyMargin;
    /**
     * Parallel arrays: the song index returned by NotesActivity (redniBroj) selects the title in
     * one and the note string in the other.
     */
    String[] spisakKompozicija;
    String[] spisakNota;
    /**
     * musicalNotes holds the song split on ";" into parts; notesPart holds the current part split
     * on "," into note tokens.
     */
    String[] musicalNotes;
    String[] notesPart;
    /**
     * Staff lines are created once, in onWindowFocusChanged, and are kept for the life of the
     * activity.
     */
    RelativeLayout linija1;
    RelativeLayout linija2;
    RelativeLayout linija3;
    RelativeLayout linija4;
    RelativeLayout linija5;
    ImageView violinskiKljuc;
    Bitmap violinski;
    SoundPool sound;
    /**
     * SoundPool sample IDs indexed by key number; only 40 to 64 are filled, and they are replaced
     * with new IDs on every onResume.
     */
    int[] key = new int[90];
    TextView[] puljka = new TextView[90];
    /**
     * prikazNote are the eight note slots on the staff; nota holds the 48 note bitmaps in
     * imenaNota order.
     */
    ImageView[] prikazNote = new ImageView[8];
    Bitmap[] nota = new Bitmap[48];
    boolean showKeyNames = true;
    boolean showNoteNames = true;
    /**
     * -1 means no song has been chosen yet; reloadNotes does nothing until a song is loaded.
     */
    int redniBroj = -1;
    /**
     * Index of the highlighted note in the current part, which is also the next note autoPlayNotes
     * plays.
     */
    int brojacOdsviranihNota = 0;
    /**
     * Number of notes in the current part; 0 means nothing is loaded or the song is over, which
     * makes checkNotesList return early and stops autoplay.
     */
    int brojUcitanihNota = 0;
    /**
     * notesPartNumber indexes musicalNotes; brojUcitanihLinija is the number of parts, so the two
     * are equal once the song is over.
     */
    int notesPartNumber = 0;
    int brojUcitanihLinija = 0;
    /**
     * shouldPlay is true while an autoplay chain runs; computerPlaying remembers that the song was
     * loaded with play, so Load again replays it; paused is set in onPause and blocks sound and
     * autoplay.
     */
    boolean shouldPlay = false;
    boolean computerPlaying = false;
    boolean paused = false;
    /**
     * Key number of the note autoplay is sounding, kept so the delayed runnable can restore that
     * key's drawable.
     */
    int autoPlayed = 0;

    /**
     * Note lengths in ms for duration digits 1, 2, 4 and 8; each is half the one before.
     */
    static final int MS1 = 2000;
    static final int MS2 = 1000;
    static final int MS4 = 500;
    static final int MS8 = 250;

    /**
     * Both request codes open NotesActivity; onActivityResult uses the code alone to decide
     * whether to autoplay.
     */
    private static final int RC_LOAD_NOTES = 1001;
    private static final int RC_LOAD_AND_PLAY = 1002;

    // slike nota u assets, redoslijed odgovara indeksima u mapaNota
    private static final String[] imenaNota = {"A41.png", "A42.png", "A44.png", "A48.png", "B41.png", "B42.png",
            "B44.png", "B48.png", "C41.png", "C42.png", "C44.png", "C48.png", "C51.png", "C52.png", "C54.png",
            "C58.png", "D41.png", "D42.png", "D44.png", "D48.png", "D51.png", "D52.png", "D54.png", "D58.png",
            "E41.png", "E42.png", "E44.png", "E48.png", "E51.png", "E52.png", "E54.png", "E58.png", "F41.png",
            "F42.png", "F44.png", "F48.png", "F51.png", "F52.png", "F54.png", "F58.png", "G41.png", "G42.png",
            "G44.png", "G48.png", "G51.png", "G52.png", "G54.png", "G58.png"};

    // oznaka note (ime, oktava, trajanje) -> indeks slike u nota[]
    private static final Map<String, Integer> mapaNota = new HashMap<String, Integer>() {
        {
            // Each key equals the file name at the same index in imenaNota without ".png", e.g.
            // "C44" maps to 10 and imenaNota[10] is "C44.png". A and B appear only with octave 4,
            // C to G with 4 and 5, giving the 48 entries that fill nota.
            put("A41", 0);
            put("A42", 1);
            put("A44", 2);
            put("A48", 3);
            put("B41", 4);
            put("B42", 5);
            put("B44", 6);
            put("B48", 7);
            put("C41", 8);
            put("C42", 9);
            put("C44", 10);
            put("C48", 11);
            put("C51", 12);
            put("C52", 13);
            put("C54", 14);
            put("C58", 15);
            put("D41", 16);
            put("D42", 17);
            put("D44", 18);
            put("D48", 19);
            put("D51", 20);
            put("D52", 21);
            put("D54", 22);
            put("D58", 23);
            put("E41", 24);
            put("E42", 25);
            put("E44", 26);
            put("E48", 27);
            put("E51", 28);
            put("E52", 29);
            put("E54", 30);
            put("E58", 31);
            put("F41", 32);
            put("F42", 33);
            put("F44", 34);
            put("F48", 35);
            put("F51", 36);
            put("F52", 37);
            put("F54", 38);
            put("F58", 39);
            put("G41", 40);
            put("G42", 41);
            put("G44", 42);
            put("G48", 43);
            put("G51", 44);
            put("G52", 45);
            put("G54", 46);
            put("G58", 47);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // popunjavanje nizova iz resursa
        keyName = getResources().getStringArray(R.array.keyName);
        // keyName and keyMargin are read by key number up to 64, so each resource array needs at
        // least 65 entries.
        keyMargin = getResources().getStringArray(R.array.keyMargin);
        spisakKompozicija = getResources().getStringArray(R.array.spisakKompozicija);
        spisakNota = getResources().getStringArray(R.array.spisakNota);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Load and Load and play start the same activity and differ only in the request code.
            case R.id.menu_item_load_notes:
                Intent notesIntent = new Intent(this, NotesActivity.class);
                startActivityForResult(notesIntent, RC_LOAD_NOTES);
                break;
            case R.id.menu_item_load_again:
                // Restarts the current song from its first part without opening the song list.
                reloadNotes();
                break;
            case R.id.menu_item_load_play:
                Intent playIntent = new Intent(this, NotesActivity.class);
                startActivityForResult(playIntent, RC_LOAD_AND_PLAY);
                break;
            case R.id.menu_item_settings:
                Intent settingsIntent = new Intent(this, PrefActivity.class);
                // With these two extras the PreferenceActivity opens FragmentSettings directly
                // instead of a list of headers.
                settingsIntent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, FragmentSettings.class.getName());
                settingsIntent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivity(settingsIntent);
                break;
            case R.id.menu_item_policy:
                Intent policyIntent = new Intent(this, PolicyActivity.class);
                startActivity(policyIntent);
                break;
        }

        // The superclass result is returned for every item, whether handled above or not.
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // zvukove samo ponovo ucitavam
        createSoundPool();
        // paused is cleared only after the new pool exists, because playSound touches sound
        // whenever paused is false.
        paused = false;

        // Both settings are stored as strings and "1" means show; the default "1" shows names
        // until the user changes the setting. The key flag takes effect at the next
        // onWindowFocusChanged, the note flag at the next loadNotesFromMemory.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String show_key_names = preferences.getString("SHOW_KEY_NAMES", "1");
        String show_note_names = preferences.getString("SHOW_NOTE_NAMES", "1");

        showKeyNames = show_key_names.equals("1");
        showNoteNames = show_note_names.equals("1");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Sizes are read here, not in onCreate, because views report 0 width and height until laid
        // out. Each view below is built only while its field is still null, so later focus changes
        // reuse it and only the key labels are redone.
        RelativeLayout kanonski_sistem = findViewById(R.id.kanonski_sistem);
        int visina = kanonski_sistem.getHeight();
        int sirina = kanonski_sistem.getWidth();
        // The staff height is split into sixths: for a height of 600 each line band is 100 tall
        // and the bands start at 0, 100, 200, 300 and 400, leaving the bottom sixth empty.
        int sestina = visina / 6;

        /********************************************************************************************
        ukrasi kanonskog sistema
        ********************************************************************************************/
        
        if(linija1 == null) {
            linija1 = new RelativeLayout(this);
            RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, sestina);
            linija1.setLayoutParams(rlp1);
            linija1.setBackgroundResource(R.drawable.linija);
            kanonski_sistem.addView(linija1);
        }

        if(linija2 == null) {
            linija2 = new RelativeLayout(this);
            RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, sestina);
            rlp2.topMargin = sestina;
            linija2.setLayoutParams(rlp2);
            linija2.setBackgroundResource(R.drawable.linija);
            kanonski_sistem.addView(linija2);
        }
        
        if(linija3 == null) {
            linija3 = new RelativeLayout(this);
            RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, sestina);
            rlp3.topMargin = 2 * sestina;
            linija3.setLayoutParams(rlp3);
            linija3.setBackgroundResource(R.drawable.linija);
            kanonski_sistem.addView(linija3);
        }
        
        if(linija4 == null) {
            linija4 = new RelativeLayout(this);
            RelativeLayout.LayoutParams rlp4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, sestina);
            rlp4.topMargin = 3 * sestina;
            linija4.setLayoutParams(rlp4);
            linija4.setBackgroundResource(R.drawable.linija);
            kanonski_sistem.addView(linija4);
        }
        
        if(linija5 == null) {
            linija5 = new RelativeLayout(this);
            RelativeLayout.LayoutParams rlp5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, sestina);
            rlp5.topMargin = 4 * sestina;
            linija5.setLayoutParams(rlp5);
            linija5.setBackgroundResource(R.drawable.linija);
            kanonski_sistem.addView(linija5);
        }
        
        // originalna slika violinskog kljuca ima odnos 1000 x 1705 i popunjava ceo kanonski sistem
        int sirinaKljuca = 1000 * visina / 1705;              // u setLayoutParams seterima su koristi sirinaKljuca i visina

        // sirinaKljuca above keeps the image's ratio at any height. For example, a height of 600
        // gives 1000 * 600 / 1705 = 351.
        if(violinskiKljuc == null) {
            violinskiKljuc = new ImageView(this);
            violinski = loadBitmapFromAssets("violinski.png", sirinaKljuca);
            // The clef fills the full staff height and sits 10 px from the left edge.
            RelativeLayout.LayoutParams vklp = new RelativeLayout.LayoutParams(sirinaKljuca, visina);
            vklp.leftMargin = 10;
            vklp.topMargin = 0;

            // vertikalnu poziciju u kanonskom sistemu zadajem kroz crteze
            violinskiKljuc.setLayoutParams(vklp);
            violinskiKljuc.setImageBitmap(violinski);
            kanonski_sistem.addView(violinskiKljuc);
        }
        
        // ucitavanje prikaza nota
        if(nota[0] == null) {
            // Note images are decoded once, the first time nota[0] is empty; each is sampled
            // toward the clef width because each note slot is as wide as the clef.
            for (int i = 0; i < 48; i++)
                if (nota[i] == null)
                    nota[i] = loadBitmapFromAssets(imenaNota[i], sirinaKljuca);
        }

        for(int i = 0; i < 8; i++) {
                // The space right of the clef is split into ten gaps. For a width of 1200 and a
                // clef of 351, margina is 849 / 10 = 84.
                int margina = (sirina - sirinaKljuca) / 10;
            if (prikazNote[i] == null) {
                prikazNote[i] = new ImageView(this);
                RelativeLayout.LayoutParams pnlp = new RelativeLayout.LayoutParams(sirinaKljuca, visina);
                // Slot i starts i + 1 gaps past the clef: with the numbers above, slot 0 is at 435
                // and slot 7 at 8 * 84 + 351 = 1023.
                pnlp.leftMargin = (i + 1) * margina + sirinaKljuca;
                pnlp.topMargin = 0;
                prikazNote[i].setLayoutParams(pnlp);

                // vertikalnu poziciju u kanonskom sistemu zadajem kroz crteze
                kanonski_sistem.addView(prikazNote[i]);
            }
        }

        /********************************************************************************************
        klavijatura
        ********************************************************************************************/

        RelativeLayout nosac_tipki = findViewById(R.id.nosac_tipki);
        for(int boja = 0; boja < 2; boja++) {         // bijela pa crna da bijela budu ispod crne
            // Each of the two passes walks keys 40 to 64 and builds only the colour that pass is
            // for.
            for (int i = 40; i <= 64; i++) {
                boolean isBlack = isBlack(i);

                if(boja == 0 && isBlack) continue;
                if(boja == 1 && !isBlack) continue;
                // Keys built on an earlier focus change are kept as they are.
                if(puljka[i] != null) continue;
                
                puljka[i] = new TextView(getApplicationContext());
                // One unit is a fifteenth of the holder width; keyMargin values are offsets
                // measured in this unit.
                int sirinaTipke = nosac_tipki.getWidth() / 15;
                int visinaTipke = nosac_tipki.getHeight();
                
                // The compound assignment multiplies in double and truncates back to int, so a
                // width of 100 becomes 66.
                if(isBlack) sirinaTipke *= 0.66;
                if(isBlack) visinaTipke *= 0.66;

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(sirinaTipke, visinaTipke);
                float iMargin = Float.parseFloat(keyMargin[i]);
                
                // The unit is an integer division before the float margin is applied: a holder
                // 1000 wide gives 66, so a margin of 2.5 places the key at 165.
                lp.leftMargin = (int)((nosac_tipki.getWidth() / 15) * iMargin);
                lp.topMargin = 0;
                puljka[i].setLayoutParams(lp);
                puljka[i].setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                puljka[i].setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.crna));
                puljka[i].setGravity(Gravity.BOTTOM);

                if(isBlack)
                    puljka[i].setBackgroundResource(R.drawable.tipka_crna);
                else
                    puljka[i].setBackgroundResource(R.drawable.tipka_bijela);

                // Each key takes the resource ID named "puljka" plus its number; the touch
                // listener and autoPlayNotes find keys only through these IDs.
                int id = getResources().getIdentifier("puljka" + i, "id", getPackageName());
                puljka[i].setId(id);

                puljka[i].setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                            // The key number is recovered by matching the touched view's ID
                            // against each key's resource ID; with no match it stays 0.
                            int redni = 0;
                            for(int i = 40; i <= 64; i++) {
                                int ajDi = getResources().getIdentifier("puljka" + i, "id", getPackageName());
                                if(ajDi == view.getId()) redni = i;
                            }

                            // Any key press advances the lesson by one note, whichever key it is.
                            playSound(key[redni]);
                            checkNotesList();

                            if(isBlack(redni))
                                view.setBackgroundResource(R.drawable.tipka_crna_down);
                            else
                                view.setBackgroundResource(R.drawable.tipka_bijela_down);
                        }
                        else if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            
                            int redni = 0;
                            for(int i = 40; i <= 64; i++) {
                                int ajDi = getResources().getIdentifier("puljka" + i, "id", getPackageName());
                                if(ajDi == view.getId()) redni = i;
                            }

                            if(isBlack(redni))
                                view.setBackgroundResource(R.drawable.tipka_crna);
                            else
                                view.setBackgroundResource(R.drawable.tipka_bijela);
                        }
                        // Returning true consumes ACTION_DOWN, which is what makes the view
                        // receive the later ACTION_UP that restores the key drawable.
                        return true;
                    }
                });

                nosac_tipki.addView(puljka[i]);
                // White keys are raised while the white pass runs; black keys are added later and
                // so lie above them.
                if(!isBlack) puljka[i].bringToFront();
            }
        }

        // nazivi tipki (samo bijele, ako je ukljuceno)
        for(int i = 40; i <= 64; i++) {
            // Labels are set on every focus change, so a key-name setting changed in onResume
            // appears on return; black keys and hidden labels get a single space.
            puljka[i].setText(keyName[i]);
            if(!showKeyNames || isBlack(i)) puljka[i].setText(" ");
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        TextView nosac_naziv = findViewById(R.id.nosac_naziv);
        TextView nosac1 = findViewById(R.id.nosac1);
        TextView nosac2 = findViewById(R.id.nosac2);
        TextView nosac3 = findViewById(R.id.nosac3);
        TextView nosac4 = findViewById(R.id.nosac4);
        TextView nosac5 = findViewById(R.id.nosac5);
        TextView nosac6 = findViewById(R.id.nosac6);
        TextView nosac7 = findViewById(R.id.nosac7);
        TextView nosac8 = findViewById(R.id.nosac8);

        // The note counter is reset before either branch, so a new load or a cancel starts from
        // the first note.
        brojacOdsviranihNota = 0;
        
        // A cancelled or failed pick falls to the else branch and clears the current song.
        if((requestCode == RC_LOAD_NOTES || requestCode == RC_LOAD_AND_PLAY) && resultCode == Activity.RESULT_OK) {
            shouldPlay = (requestCode == RC_LOAD_AND_PLAY);
            // The extra is the song's index into spisakKompozicija and spisakNota.
            redniBroj = data.getIntExtra("redniBroj", -1);
            loadNotesFromMemory();

            // Kept after shouldPlay goes false at the end of the song, so reloadNotes can start
            // autoplay again.
            computerPlaying = shouldPlay;
            if(shouldPlay) {
                // The first note sounds 2000 ms (MS1) after the picker closes.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        autoPlayNotes();
                    }
                }, MS1);
            }
        }
        else {
            // icistim ekran od ranijih pjesama ako button OK nije kliknut
            musicalNotes = null;
            notesPart = null;
            brojUcitanihNota = 0;
            brojUcitanihLinija = 0;

            nosac_naziv.setText(" ");
            nosac1.setText(" ");
            nosac1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            nosac2.setText(" ");
            nosac2.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            nosac3.setText(" ");
            nosac3.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            nosac4.setText(" ");
            nosac4.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            nosac5.setText(" ");
            nosac5.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            nosac6.setText(" ");
            nosac6.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            nosac7.setText(" ");
            nosac7.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            nosac8.setText(" ");
            nosac8.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            // These slots exist only after onWindowFocusChanged has built them.
            for(int i = 0; i < 8; i++){
                prikazNote[i].setImageBitmap(null);
                prikazNote[i].setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            }
        }
    }

    public void loadNotesFromMemory() {

        TextView nosac_naziv = findViewById(R.id.nosac_naziv);
        TextView nosac1 = findViewById(R.id.nosac1);
        TextView nosac2 = findViewById(R.id.nosac2);
        TextView nosac3 = findViewById(R.id.nosac3);
        TextView nosac4 = findViewById(R.id.nosac4);
        TextView nosac5 = findViewById(R.id.nosac5);
        TextView nosac6 = findViewById(R.id.nosac6);
        TextView nosac7 = findViewById(R.id.nosac7);
        TextView nosac8 = findViewById(R.id.nosac8);

        // Parts are separated by ";" and notes by ","; in each token the first two characters are
        // the label, the first three the mapaNota key and the third the duration. For example
        // "C44,D44;E42" gives two parts, the first with two notes labelled C4 and D4.
        nosac_naziv.setText(spisakKompozicija[redniBroj]);
        musicalNotes = spisakNota[redniBroj].split(";");
        brojUcitanihLinija = musicalNotes.length;
        // Loading always starts from the first part, whether it came from a new pick or from Load
        // again.
        notesPartNumber = 0;
        notesPart = musicalNotes[notesPartNumber].split(",");
        brojUcitanihNota = notesPart.length;
        brojacOdsviranihNota = 0;

        if(showNoteNames) {
            // The first note holder is highlighted as the current note, and the others lose a
            // highlight left from before (Load again in the middle of a line).
            if (brojUcitanihNota >= 1) nosac1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.svijetlo_plava));
            nosac2.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            nosac3.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            nosac4.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            nosac5.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            nosac6.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            nosac7.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            nosac8.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));

            // popuni nosace nazivima nota
            if (brojUcitanihNota >= 1) nosac1.setText(notesPart[0].substring(0, 2)); else nosac1.setText(" ");
            if (brojUcitanihNota >= 2) nosac2.setText(notesPart[1].substring(0, 2)); else nosac2.setText(" ");
            if (brojUcitanihNota >= 3) nosac3.setText(notesPart[2].substring(0, 2)); else nosac3.setText(" ");
            if (brojUcitanihNota >= 4) nosac4.setText(notesPart[3].substring(0, 2)); else nosac4.setText(" ");
            if (brojUcitanihNota >= 5) nosac5.setText(notesPart[4].substring(0, 2)); else nosac5.setText(" ");
            if (brojUcitanihNota >= 6) nosac6.setText(notesPart[5].substring(0, 2)); else nosac6.setText(" ");
            if (brojUcitanihNota >= 7) nosac7.setText(notesPart[6].substring(0, 2)); else nosac7.setText(" ");
            if (brojUcitanihNota >= 8) nosac8.setText(notesPart[7].substring(0, 2)); else nosac8.setText(" ");
        }
        else{
            nosac1.setText(" ");
            nosac1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            nosac2.setText(" ");
            nosac2.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            nosac3.setText(" ");
            nosac3.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            nosac4.setText(" ");
            nosac4.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            nosac5.setText(" ");
            nosac5.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            nosac6.setText(" ");
            nosac6.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            nosac7.setText(" ");
            nosac7.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            nosac8.setText(" ");
            nosac8.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
        }


        // Slots past the part's length are emptied so notes from a longer earlier part do not
        // remain.
        for(int i = 0; i < 8; i++) {
            // note prikazati (kompletni njihov set za taj dio kompozicije)
            if(i >= brojUcitanihNota) prikazNote[i].setImageBitmap(null);
            else {
                // The three-character key picks the bitmap, e.g. "E42" gives 25, which is the
                // E42.png image.
                int brojIzMape = mapaNota.get(notesPart[i].substring(0, 3));
                prikazNote[i].setImageBitmap(nota[brojIzMape]);
            }

            // oboji prvu u liniji koja je u proradi
            if(i > 0) prikazNote[i].setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            else prikazNote[0].setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.svijetlo_plava));
        }
    }

    public void reloadNotes() {
        // Returns while an autoplay chain is running, so the counters are not reset under it.
        if(shouldPlay) return;
        // Does nothing until a song has been picked.
        if(redniBroj > -1) {
            loadNotesFromMemory();

            // shouldPlay is false here after the early return, so this depends only on
            // computerPlaying, which is true from Load and play until onPause.
            if(!shouldPlay && computerPlaying) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        autoPlayNotes();
                    }
                }, MS1);
            }
        }
    }

    // pomoc funkcije
    boolean isBlack(int ordinal) {
        // A fractional margin, one containing a decimal point, marks a black key; the same test
        // decides colour, size and drawable.
        return keyMargin[ordinal].contains(".");
    }

    @Override
    public void onPause() {
        // These flags are cleared before the pool is released. A pending autoplay step then
        // returns at the paused check, and playSound skips the released pool.
        shouldPlay = false;
        computerPlaying = false;
        paused = true;
        super.onPause();
        releaseSoundPool();
    }

    public Bitmap loadBitmapFromAssets(String filename, int rWidth) {
        Bitmap bitmap = null;
        int resWidth = 0;

        // Check PNG from assets (Only with "inJustDecodeBounds = true")
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the first decode reads only the image size into options and
        // allocates no pixels.
        options.inJustDecodeBounds = true;
        try {
            InputStream stream = getAssets().open(filename);
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            resWidth = options.outWidth;
        }
        catch(IOException e) {}

        // Work out what sample size to use
        int inSampleSize = 1;
        // The sample size doubles while half the width divided by it is still at least the target,
        // so the decoded image stays at least rWidth wide. For a width of 2000 and a target of 351
        // it goes 1 to 2 to 4, and the decoded width is 500.
        int halfWidth = resWidth / 2;
        // A target of 0 or 1, such as a clef width computed from an unmeasured height, or a source
        // already narrow enough, decodes at full size. A failed open leaves resWidth at 0, and
        // then the second open fails too and null is returned.
        if (rWidth > 1 && resWidth > rWidth) {
            while ((halfWidth / inSampleSize) >= rWidth) {
                inSampleSize *= 2;
            }
        }

        // Decode bitmap with inSampleSize set (Only with "inJustDecodeBounds = false")
        options.inJustDecodeBounds = false;
        // The same options object is reused, so inJustDecodeBounds must be reset before the real
        // decode.
        options.inSampleSize = inSampleSize;
        try {
            InputStream stream = getAssets().open(filename);
            bitmap = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
        }
        catch(IOException e) {}

        return bitmap;
    }

    protected void createSoundPool() {
        // SoundPool.Builder exists only from Lollipop on; older devices use the deprecated
        // constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) createNewSoundPool();
        else createOldSoundPool();
        
        // load returns an ID at once while the sample decodes in the background, so a key pressed
        // right after resume may not sound yet.
        key[40] = sound.load(getApplicationContext(), R.raw.key40, 1);
        key[41] = sound.load(getApplicationContext(), R.raw.key41, 1);
        key[42] = sound.load(getApplicationContext(), R.raw.key42, 1);
        key[43] = sound.load(getApplicationContext(), R.raw.key43, 1);
        key[44] = sound.load(getApplicationContext(), R.raw.key44, 1);
        key[45] = sound.load(getApplicationContext(), R.raw.key45, 1);
        key[46] = sound.load(getApplicationContext(), R.raw.key46, 1);
        key[47] = sound.load(getApplicationContext(), R.raw.key47, 1);
        key[48] = sound.load(getApplicationContext(), R.raw.key48, 1);
        key[49] = sound.load(getApplicationContext(), R.raw.key49, 1);
        key[50] = sound.load(getApplicationContext(), R.raw.key50, 1);
        key[51] = sound.load(getApplicationContext(), R.raw.key51, 1);
        key[52] = sound.load(getApplicationContext(), R.raw.key52, 1);
        key[53] = sound.load(getApplicationContext(), R.raw.key53, 1);
        key[54] = sound.load(getApplicationContext(), R.raw.key54, 1);
        key[55] = sound.load(getApplicationContext(), R.raw.key55, 1);
        key[56] = sound.load(getApplicationContext(), R.raw.key56, 1);
        key[57] = sound.load(getApplicationContext(), R.raw.key57, 1);
        key[58] = sound.load(getApplicationContext(), R.raw.key58, 1);
        key[59] = sound.load(getApplicationContext(), R.raw.key59, 1);
        key[60] = sound.load(getApplicationContext(), R.raw.key60, 1);
        key[61] = sound.load(getApplicationContext(), R.raw.key61, 1);
        key[62] = sound.load(getApplicationContext(), R.raw.key62, 1);
        key[63] = sound.load(getApplicationContext(), R.raw.key63, 1);
        key[64] = sound.load(getApplicationContext(), R.raw.key64, 1);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void createNewSoundPool(){
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // At most five samples sound at once; further plays make the pool drop a stream.
        sound = new SoundPool.Builder()
                .setAudioAttributes(attributes)
                .setMaxStreams(5)
                .build();
    }

    @SuppressWarnings("deprecation")
    protected void createOldSoundPool(){
        // Five streams on the music stream; the last argument is the sample-rate quality, 0 here.
        sound = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    }

    public void releaseSoundPool() {
        // Every ID stored by createSoundPool is unloaded, and the next onResume fills key again
        // with fresh IDs.
        for (int i = 40; i <= 64; i++)
            sound.unload(key[i]);
        
        sound.release();        // prvo se mora pozvati ovo
        sound = null;           // a tek onda ovo
    }

    public void playSound(int i) {
        // Full volume on both channels, priority 0 and no loop; 1/2f is float division, 0.5, so
        // samples play at half speed.
        if(!paused) sound.play(i, 1, 1, 0,0,1/2f);
    }

    public void checkNotesList() {
        // With no part loaded, such as after a cancel or the last part, a key press changes
        // nothing on screen.
        if(brojUcitanihNota == 0) return;

        // The counter advances before the checks, so it now names the next note to highlight.
        brojacOdsviranihNota++;

        TextView nosac1 = findViewById(R.id.nosac1);
        TextView nosac2 = findViewById(R.id.nosac2);
        TextView nosac3 = findViewById(R.id.nosac3);
        TextView nosac4 = findViewById(R.id.nosac4);
        TextView nosac5 = findViewById(R.id.nosac5);
        TextView nosac6 = findViewById(R.id.nosac6);
        TextView nosac7 = findViewById(R.id.nosac7);
        TextView nosac8 = findViewById(R.id.nosac8);

        // Reaching the part's length means the last note of the part was just played.
        if(brojacOdsviranihNota >= brojUcitanihNota && brojUcitanihNota > 0) {

            // brojUcitanihNota is zeroed first; if this was the last part it stays 0 and ends both
            // the lesson and autoplay.
            notesPartNumber++;
            brojUcitanihNota = 0;

            // cisti stari nosac
            nosac1.setText(" ");
            nosac1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            nosac2.setText(" ");
            nosac2.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            nosac3.setText(" ");
            nosac3.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            nosac4.setText(" ");
            nosac4.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            nosac5.setText(" ");
            nosac5.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            nosac6.setText(" ");
            nosac6.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            nosac7.setText(" ");
            nosac7.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            nosac8.setText(" ");
            nosac8.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));

            for(int i = 0; i < 8; i++){
                prikazNote[i].setImageBitmap(null);
                prikazNote[i].setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            }

            // ucitavanje sljedecih nota ako vec nije dodjeno do kraja pjesme
            if(notesPartNumber != brojUcitanihLinija) {
                brojacOdsviranihNota = 0;
                // The next part is split the same way as in loadNotesFromMemory and again starts
                // at its first note.
                notesPart = musicalNotes[notesPartNumber].split(",");
                brojUcitanihNota = notesPart.length;
                
                for(int i = 0; i < 8; i++) {
                    // note prikazati (kompletni njihov set za taj dio kompozicije)
                    if (i < brojUcitanihNota) {
                        int brojIzMape = mapaNota.get(notesPart[i].substring(0, 3));
                        prikazNote[i].setImageBitmap(nota[brojIzMape]);

                        // oboji prvu u liniji koja je u proradi
                        prikazNote[0].setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.svijetlo_plava));

                        // ispisi nazive nota i oboji prvi nosac
                        if (showNoteNames) {
                            nosac1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.svijetlo_plava));
                            if (i == 0) nosac1.setText(notesPart[i].substring(0, 2));
                            if (i == 1) nosac2.setText(notesPart[i].substring(0, 2));
                            if (i == 2) nosac3.setText(notesPart[i].substring(0, 2));
                            if (i == 3) nosac4.setText(notesPart[i].substring(0, 2));
                            if (i == 4) nosac5.setText(notesPart[i].substring(0, 2));
                            if (i == 5) nosac6.setText(notesPart[i].substring(0, 2));
                            if (i == 6) nosac7.setText(notesPart[i].substring(0, 2));
                            if (i == 7) nosac8.setText(notesPart[i].substring(0, 2));
                        }
                    } else {
                        prikazNote[i].setImageBitmap(null);
                        prikazNote[i].setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
                        if (i == 0) nosac1.setText(" ");
                        if (i == 1) nosac2.setText(" ");
                        if (i == 2) nosac3.setText(" ");
                        if (i == 3) nosac4.setText(" ");
                        if (i == 4) nosac5.setText(" ");
                        if (i == 5) nosac6.setText(" ");
                        if (i == 6) nosac7.setText(" ");
                        if (i == 7) nosac8.setText(" ");

                    }
                }
            }
        }
        else {
            // The highlight moves one slot right. For a three-note part, the first press gives a
            // counter of 1 and highlights slot 1 while clearing slot 0; the third press reaches 3
            // and takes the next-part branch instead.
            prikazNote[brojacOdsviranihNota].setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.svijetlo_plava));
            prikazNote[brojacOdsviranihNota - 1].setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));

            // The name holders follow the same counter and are highlighted only when note names
            // are shown.
            if(brojacOdsviranihNota == 0 && showNoteNames)
                nosac1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.svijetlo_plava));
            else
                nosac1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));

            if(brojacOdsviranihNota == 1 && showNoteNames)
                nosac2.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.svijetlo_plava));
            else
                nosac2.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));

            if(brojacOdsviranihNota == 2 && showNoteNames)
                nosac3.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.svijetlo_plava));
            else
                nosac3.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));

            if(brojacOdsviranihNota == 3 && showNoteNames)
                nosac4.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.svijetlo_plava));
            else
                nosac4.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));

            if(brojacOdsviranihNota == 4 && showNoteNames)
                nosac5.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.svijetlo_plava));
            else
                nosac5.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));

            if(brojacOdsviranihNota == 5 && showNoteNames)
                nosac6.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.svijetlo_plava));
            else
                nosac6.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));

            if(brojacOdsviranihNota == 6 && showNoteNames)
                nosac7.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.svijetlo_plava));
            else
                nosac7.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));

            if(brojacOdsviranihNota == 7 && showNoteNames)
                nosac8.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.svijetlo_plava));
            else
                nosac8.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
        }
    }

    public void autoPlayNotes() {
        // A step left pending after onPause ends the chain here.
        if(paused) return;

        // prestani da sviras kad nema vise nota
        shouldPlay = (brojUcitanihNota != 0);

        if(!shouldPlay) return;
        
        // Only the first three characters are used: the two-character label and the duration
        // digit.
        String noteToPlay = notesPart[brojacOdsviranihNota].substring(0, 3);
        
        // pronadji tipku ciji naziv odgovara noti
        autoPlayed = 0;
        // The key whose label equals the note's label is chosen; if several match, the last wins,
        // and with none autoPlayed stays 0.
        for (int i = 40; i <= 64; i++)
            if(keyName[i].equals(noteToPlay.substring(0, 2)))
                autoPlayed = i;
        
        // trajanje note u milisekundama prema trecem znaku oznake
        int ms;
        // The duration digit sets the note length, e.g. "4" gives 500 ms; "1" or any other
        // character leaves 2000 ms.
        ms = MS1;
        if (noteToPlay.substring(2, 3).equals("2")) ms = MS2;
        if (noteToPlay.substring(2, 3).equals("4")) ms = MS4;
        if (noteToPlay.substring(2, 3).equals("8")) ms = MS8;

        playSound(key[autoPlayed]);

        // oboji
        int ajDi = getResources().getIdentifier("puljka" + autoPlayed, "id", getPackageName());
        // The view is looked up by the same "puljka" resource ID the keys were given, and
        // recolouring is skipped when no view has it.
        View view = findViewById(ajDi);
        if(view != null)
            view.setBackgroundResource(R.drawable.tipka_bijela_down);

        Handler handler = new Handler();
        // After the note's length, the key is released, the lesson advances as a press would, and
        // the next note is scheduled, so each note's length is the wait before the next.
        handler.postDelayed(new Runnable() {
            public void run() {
                int lastKey = getResources().getIdentifier("puljka" + autoPlayed, "id", getPackageName());
                View lastPressedView = findViewById(lastKey);
                if(lastPressedView != null)
                    lastPressedView.setBackgroundResource(R.drawable.tipka_bijela);

                checkNotesList();
                autoPlayNotes();
            }
        }, ms);
    }
}
