// Stand-in for the Zebra print tool's com.dimagi.android.zebraprinttool.PrintReceiverActivity (served by
// no registry; the real one sends ZPL templates to a Zebra printer, a device this stand-in has not).
// It reads the jobs the app sends ("zebra:bundle_list" names Bundles holding "zebra:print_job_title" and
// "zebra:template_file_path"), tells the user which templates it got and that nothing was printed, and
// finishes (the app starts it for no result).
package com.dimagi.android.zebraprinttool;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;

public class PrintReceiverActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        StringBuilder messaggio = new StringBuilder("Nessuna stampante Zebra collegata, non stampato:");
        for (String chiave : intent.getStringArrayListExtra("zebra:bundle_list")) {
            Bundle lavoro = intent.getBundleExtra(chiave);
            File template = new File(lavoro.getString("zebra:template_file_path"));
            messaggio.append("\n").append(lavoro.getString("zebra:print_job_title")).append(": ").append(template.getName())
                    .append(template.canRead() ? "" : " (file non trovato)");
        }
        Toast.makeText(this, messaggio.toString(), Toast.LENGTH_LONG).show();
        finish();
    }
}
