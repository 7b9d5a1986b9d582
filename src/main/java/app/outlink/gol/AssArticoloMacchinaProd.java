/*
 * Lets an operator pick a product serial and a machine plate, by typing or by camera scan, and
 * then rewrites that serial in the local AssMatricolaProdotto table. The serial is checked against
 * the table as soon as Enter is pressed or a scan returns. Focus moves on to the plate field only
 * when a matching row exists for idProdotto. salva repeats the lookup, also filtered by the
 * session's idDitta, and updates the found row, keeping the old serial in matricolaTemp and
 * flagging the row for sync. On success the activity ends with RESULT_OK.
 */
package app.outlink.gol;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.outlink.gol.tables.AssMatricolaProdotto;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.Calendar;

public class AssArticoloMacchinaProd extends GOLActivity implements View.OnKeyListener {

    private ListView listView;
    private EditText edtSerialeArt, edtTargaMacchina;
    /**
     * Both come from the launching Intent's extras and default to 0 when missing; idProdotto
     * limits both serial lookups to one product.
     */
    private int idProdotto = 0, idAttivitaProduzione = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ass_articolo_macchina);
        // N BinRIGHE VISUALIZZATE, N.BIN ORIZZONTALE
        setVisualizzazionePopup(10, 3);

        listView = (ListView) findViewById(R.id.listViewAssMatrProd);
        edtSerialeArt = (EditText) findViewById(R.id.edtSerialeArt);
        edtTargaMacchina = (EditText) findViewById(R.id.edtTargaMacchina);

        ImageView qrArticolo= (ImageView)findViewById(R.id.qrArticolo);
        ImageView qrTarga= (ImageView)findViewById(R.id.qrTarga);

        edtSerialeArt.setOnKeyListener(this);
        edtTargaMacchina.setOnKeyListener(this);

        idAttivitaProduzione =getIntent().getIntExtra("idAttivitaProduzione",0);
        idProdotto =getIntent().getIntExtra("idProdotto",0);

        qrArticolo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the camera permission is denied, this click only requests it with code 1
                // and does not start the scanner, so another tap is needed.
                if (ContextCompat.checkSelfPermission(AssArticoloMacchinaProd.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                    // richiediamo i permessi
                    ActivityCompat.requestPermissions(AssArticoloMacchinaProd.this, new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    Intent intentBarcode = Utility.getIntentBarcodeActivity(AssArticoloMacchinaProd.this);
                    // Request code 1 marks a serial scan; onActivityResult fills edtSerialeArt and
                    // validates it.
                    startActivityForResult(intentBarcode, 1);
                }
            }
        });

        qrTarga.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(AssArticoloMacchinaProd.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                    // richiediamo i permessi
                    ActivityCompat.requestPermissions(AssArticoloMacchinaProd.this, new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    Intent intentBarcode = Utility.getIntentBarcodeActivity(AssArticoloMacchinaProd.this);
                    // Request code 2 marks a plate scan, whose result is only written into
                    // edtTargaMacchina.
                    startActivityForResult(intentBarcode, 2);
                }
            }
        });

    }

    public void chiudi(View view) {
        finish();
    }

    @Override
    public void finish() {

        super.finish();
    }

    public void salva(View view) {
        String seriale= edtSerialeArt.getText().toString().trim();
        String targa = edtTargaMacchina.getText().toString().trim();

        // An empty or whitespace-only field is cleared and focused, and nothing is saved; the
        // serial is checked first, so with both fields empty the focus lands on the serial.
        if(seriale.length()<=0){
            edtSerialeArt.setText("");
            edtSerialeArt.requestFocus();
            return;
        }

        if(targa.length()<=0){
            edtTargaMacchina.setText("");
            edtTargaMacchina.requestFocus();
            return;
        }

        DatabaseHandler db = new DatabaseHandler(AssArticoloMacchinaProd.this);

        // Single quotes are doubled to stay inside the SQL literal, e.g. AB'1 becomes AB''1; limit
        // 1 takes the first match if the serial repeats.
        ContentValues rigaMatricola = db.getRecord("select idAssMatricolaProdotto, matricola FROM AssMatricolaProdotto  where matricola = '"+ seriale.replace("'", "''") +"' and idProdotto = "+ idProdotto +" and idDitta = "+Sessione.getIdDitta()+" limit 1");

        // getRecord may give null or an empty set when nothing matches, and both go to the
        // not-found branch.
        if (rigaMatricola != null && rigaMatricola.size()>0) {
            ContentValues contentValues = new ContentValues();
            ContentValues valori = new ContentValues();
            valori.put("idOperatore", Sessione.getidContatto());
            valori.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
            // The plate replaces the serial in matricola, while matricolaTemp keeps the previous
            // serial and daSincronizzare = 1 flags the row for sync.
            valori.put("matricola", targa);
            valori.put("matricolaTemp", rigaMatricola.getAsString("matricola"));
            valori.put("daSincronizzare", 1);
            // This second set holds the key columns that pick the row to update: the found id plus
            // the session's idDitta.
            contentValues.put("idAssMatricolaProdotto", rigaMatricola.getAsInteger("idAssMatricolaProdotto"));
            contentValues.put("idDitta", Sessione.getIdDitta());

            db.update(new AssMatricolaProdotto(), valori, contentValues);
            db.close();
            Intent intent = new Intent();
            // RESULT_OK with an empty Intent tells the caller the association was saved.
            setResult(RESULT_OK, intent);
            finish();
            return;

        }else{
            db.close();
            // Not found: the serial is cleared and refocused so a new one can be entered or
            // scanned.
            Toast.makeText(this, getString(R.string.articolo_non_trovato), Toast.LENGTH_LONG).show();
            edtSerialeArt.setText("");
            edtSerialeArt.requestFocus();

        }

    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Events other than key-down are consumed here, so only the press of Enter triggers a
        // lookup.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (v.getId() == edtSerialeArt.getId()) {
                String ma = edtSerialeArt.getText().toString().trim();
                gestisciLetturaCodiceABarre(ma);
            } else if (v.getId() == edtTargaMacchina.getId()) {
                String mac = edtTargaMacchina.getText().toString().trim();

            }
        }
        // Returning false lets the EditText handle the key-down as usual.
        return false;
    }


    private void gestisciLetturaCodiceABarre(String codiceABarre) {
        String filtroArticolo="";
        // Newlines anywhere in the code are removed before the lookup, so AB followed by a newline
        // and 1 becomes AB1.
        codiceABarre = codiceABarre.replace("\n","");
        filtroArticolo = " and idProdotto = "+ idProdotto;
        // verifica che la matricola esista per il prodotto
        DatabaseHandler db = new DatabaseHandler(this);
        // This check filters by idProdotto only, not by idDitta, and the connection is closed
        // before the result is read.
        ContentValues rigaMatricola = db.getRecord("select matricola from AssMatricolaProdotto where matricola = '"+codiceABarre.replace("'", "''")+"'" + filtroArticolo+" limit 1");
        db.close();
        String matricolaTrovata="";
        // matricolaTrovata stays empty when there is no row or its matricola is null, and both
        // cases count as not found.
        if (rigaMatricola != null && rigaMatricola.get("matricola") != null && rigaMatricola.getAsString("matricola") != null) {

            matricolaTrovata= rigaMatricola.getAsString("matricola");
        }
        // A found serial moves focus on to the plate field; otherwise the serial is cleared with a
        // message.
        if(matricolaTrovata.length()>0){
            edtTargaMacchina.requestFocus();
        }else{
            Toast.makeText(this, getString(R.string.articolo_non_trovato), Toast.LENGTH_LONG).show();
            edtSerialeArt.setText("");
            edtSerialeArt.requestFocus();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1){//articolo
                // A blank or missing SCAN_RESULT is ignored; otherwise the trimmed text is shown
                // and validated the same way as a typed serial.
                String scaneResult1 = data.getStringExtra("SCAN_RESULT");
                if (scaneResult1 != null && !scaneResult1.equals("")) {
                    edtSerialeArt.setText(scaneResult1.trim());
                    gestisciLetturaCodiceABarre(scaneResult1.trim());

                }
            } else if(requestCode == 2){//targa
                String scaneResult1 = data.getStringExtra("SCAN_RESULT");
                if (scaneResult1 != null && !scaneResult1.equals("")) {
                    edtTargaMacchina.setText(scaneResult1.trim());
                }
            }
        }
    }
}
