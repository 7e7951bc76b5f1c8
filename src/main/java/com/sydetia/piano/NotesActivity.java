package com.sydetia.piano;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

/**
 * Lists the pieces of spisakKompozicija. OK returns RESULT_OK with the chosen piece's index as
 * "redniBroj"; Back returns without it.
 */
public class NotesActivity extends AppCompatActivity {
    ListView listaKompozicija;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);

        String[] spisakKompozicija = getResources().getStringArray(R.array.spisakKompozicija);
        listaKompozicija = findViewById(R.id.lista_kompozicija);
        listaKompozicija.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, spisakKompozicija));
        // prva kompozicija je izabrana dok korisnik ne izabere drugu
        listaKompozicija.setItemChecked(0, true);

        Button dugmeOk = findViewById(R.id.dugme_ok);
        dugmeOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent rezultat = new Intent();
                rezultat.putExtra("redniBroj", listaKompozicija.getCheckedItemPosition());
                setResult(Activity.RESULT_OK, rezultat);
                finish();
            }
        });
    }
}
