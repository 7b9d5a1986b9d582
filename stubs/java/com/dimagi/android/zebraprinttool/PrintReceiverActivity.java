// Stand-in for the Zebra print tool's com.dimagi.android.zebraprinttool.PrintReceiverActivity (served by
// no registry; the real one sends ZPL templates to a Zebra printer, a device this stand-in has not).
// It reads the jobs the app sends ("zebra:bundle_list" names Bundles holding "zebra:print_job_title" and
// "zebra:template_file_path"), tells the user which templates it got and that nothing was printed, and
// finishes with RESULT_OK when every template file could be read, RESULT_CANCELED otherwise.
package com.dimagi.android.zebraprinttool;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class PrintReceiverActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        ArrayList<String> lavori = intent.getStringArrayListExtra("zebra:bundle_list");
        StringBuilder messaggio = new StringBuilder("Nessuna stampante Zebra collegata, non stampato:");
        boolean tuttiLeggibili = lavori != null && !lavori.isEmpty();
        if (lavori != null) {
            for (String chiave : lavori) {
                Bundle lavoro = intent.getBundleExtra(chiave);
                String titolo = lavoro != null ? lavoro.getString("zebra:print_job_title") : null;
                String percorso = lavoro != null ? lavoro.getString("zebra:template_file_path") : null;
                boolean leggibile = percorso != null && new File(percorso).canRead();
                tuttiLeggibili &= leggibile;
                messaggio.append("\n").append(titolo != null ? titolo : chiave).append(": ")
                        .append(percorso == null ? "-" : new File(percorso).getName())
                        .append(leggibile ? "" : " (file non trovato)");
            }
        }
        Toast.makeText(this, messaggio.toString(), Toast.LENGTH_LONG).show();
        setResult(tuttiLeggibili ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
