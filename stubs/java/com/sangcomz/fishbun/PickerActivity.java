// Part of the stand-in for the FishBun library (see FishBun): opens the system picker for images
// (ACTION_GET_CONTENT with EXTRA_ALLOW_MULTIPLE and the allowed MIME types) and answers with the chosen
// Uris in "intent_path". A choice of fewer than the minimum or more than the maximum shows the given
// text and opens the picker again; backing out of the picker answers RESULT_CANCELED.
package com.sangcomz.fishbun;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;

public class PickerActivity extends Activity {
    static final String MAX = "fishbun.max";
    static final String MIN = "fishbun.min";
    static final String TITOLO = "fishbun.titolo";
    static final String TESTO_LIMITE = "fishbun.testoLimite";
    static final String TESTO_NESSUNA = "fishbun.testoNessuna";
    static final String TIPI = "fishbun.tipi";
    private static final int RICHIESTA_SISTEMA = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            apriSelettore();
    }

    private void apriSelettore() {
        Intent scelta = new Intent(Intent.ACTION_GET_CONTENT);
        scelta.setType("image/*");
        scelta.addCategory(Intent.CATEGORY_OPENABLE);
        scelta.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getIntExtra(MAX, 1) > 1);
        String[] tipi = getIntent().getStringArrayExtra(TIPI);
        if (tipi != null)
            scelta.putExtra(Intent.EXTRA_MIME_TYPES, tipi);
        String titolo = getIntent().getStringExtra(TITOLO);
        startActivityForResult(titolo != null ? Intent.createChooser(scelta, titolo) : scelta, RICHIESTA_SISTEMA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RICHIESTA_SISTEMA)
            return;
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ArrayList<Uri> scelte = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++)
                if (clip.getItemAt(i).getUri() != null)
                    scelte.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            scelte.add(data.getData());
        }
        int min = getIntent().getIntExtra(MIN, 1), max = getIntent().getIntExtra(MAX, 1);
        if (scelte.size() < min || scelte.size() > max) {
            String avviso = getIntent().getStringExtra(scelte.size() < min ? TESTO_NESSUNA : TESTO_LIMITE);
            if (avviso != null)
                Toast.makeText(this, avviso, Toast.LENGTH_LONG).show();
            apriSelettore();
            return;
        }
        Intent risposta = new Intent();
        risposta.putParcelableArrayListExtra("intent_path", scelte);
        risposta.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        setResult(RESULT_OK, risposta);
        finish();
    }
}
