package app.outlink.gol;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import app.outlink.gol.tables.Attivita;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.FileRimborsiRapportini;
import app.outlink.gol.tables.RapportiniDettaglio;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Screen for one detail row of a report, with its attachments, cost centre, subject and a quick
 * way to create a linked activity. An id of 0 means "not set" throughout.
 */
public class RapportinoDettaglioActivity extends GOLActivity  {

    private static final int SELEZIONA_SOGGETTO = 4;

    private int idAttivita;
    private int idCliente;
    private int idCommessa;
    private int idDettaglioCommessa;
    private int idRapportinoDettaglio;
    private int idProdotto =0;
    private int idSoggetto =0;
    private String codProdotto="";

    private TextView spinnerCDC = null;
    private int idCentroDiCosto = 0;
    ArrayList<ContentValues> arrayListCentriDiCosto = new ArrayList<>();
    /**
     * Index into arrayListCentriDiCosto of the chosen cost centre, or -1 when none is chosen; kept
     * in step with idCentroDiCosto.
     */
    private int positionCentroDiCosto = -1;

    private LinearLayout linearNuovaAtt = null;
    private TextView scadenzaGaranzia = null;
    private TextView noteGaranzia = null;
    private EditText editTextDescAtt = null;
    private ImageButton btn_nuovaAttivita = null;

    // Contenitore dati
    ArrayList<ContentValues> contenitoreAllegatiSalvati = new ArrayList<>();

    /**
     * Decodes an image from uri, or from the file path source when uri is null, saves it, and
     * records it as an attachment. It is stored at once if the detail already exists, otherwise
     * held in contenitoreAllegatiSalvati.
     */
    private void _insertAllegato(String source, Uri uri, boolean check) {

        Bitmap bitmap = null;

        Date currentTime = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String formattedDate = sdf.format(currentTime);

        if (uri != null)
            try {
                InputStream istr = getContentResolver().openInputStream(uri);

                BitmapFactory.Options o = new BitmapFactory.Options();
                // This first pass reads only the size. The stream is then used up, so it is closed
                // and opened again for the real decode.
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(istr, null, o);

                istr.close();

                int h = o.outHeight;
                int w = o.outWidth;

                o.inJustDecodeBounds = false;

                // The scale is the longer side divided by 1000, so 4000x3000 gives 4 (about
                // 1000x750). Images with both sides under 1000 give 0 and are decoded at full
                // size.
                int sc = (w>h) ? (w/1000) : (h/1000);

                if (sc>0) {
                    o.inSampleSize = sc;
                    istr = getContentResolver().openInputStream(uri);
                    bitmap = BitmapFactory.decodeStream(istr, null, o);
                    istr.close();
                } else {
                    istr = getContentResolver().openInputStream(uri);
                    bitmap = BitmapFactory.decodeStream(istr, null, o);
                    istr.close();
                }

                int exifOrientation = Utility.getImageOrientation(this, uri);

                Matrix m = new Matrix();
                // Rotates by the orientation read from the image, so the saved picture is upright.
                m.postRotate(exifOrientation);

                bitmap = Bitmap.createBitmap(bitmap,
                        0, 0, bitmap.getWidth(), bitmap.getHeight(), m,
                        true);

            } catch (Exception e) {
                // If decoding returned null, createBitmap throws and nothing is saved. If only the
                // rotation fails, the unrotated bitmap is kept.
                e.printStackTrace();
            }
        else
            bitmap = BitmapFactory.decodeFile(source);

        if (bitmap != null) {

            DatabaseHandler db = new DatabaseHandler(this);

            ContentValues values = new ContentValues();
            values.put("idFileRimborso", db.getProssimoId(new FileRimborsiRapportini()));
            // A detail not saved yet has no id, so the id it is expected to receive is used to
            // link the attachment.
            if (idRapportinoDettaglio == 0)
                values.put("idRapportinoDettaglio", db.getProssimoId(new RapportiniDettaglio()));
            else
                values.put("idRapportinoDettaglio", idRapportinoDettaglio);

            String nomeFile = "";
            try {
                // Only a JPEG type with check set gives ".jpg". Any other type, a null type or any
                // exception gives ".png".
                String path = getContentResolver().getType(uri);
                if (check && path.endsWith("jpeg"))
                    nomeFile = "ALL_" + System.currentTimeMillis() + ".jpg";
                else
                    nomeFile = "ALL_" + System.currentTimeMillis() + ".png";
            } catch (Exception ex) {
                nomeFile = "ALL_" + System.currentTimeMillis() + ".png";
            }
            values.put("nomeFile", nomeFile);
            values.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
            values.put("idOperatore", Sessione.getidContatto());

            // The file is written before the row is inserted or queued.
            Utility.salvaAllegatoRimborso(bitmap, nomeFile);

            if (idRapportinoDettaglio != 0)
                db.insert(new FileRimborsiRapportini(), values);
            else
                contenitoreAllegatiSalvati.add(values);

            db.close();
            _ricaricaIconaAllegati();
        }
    }

    /**
     * Preselects the cost centre for idProdotto. The price list is looked up by activity first,
     * then by order. With no price list the product's own cost centre is used, otherwise the price
     * list row for the product code. Read errors, or an id not in arrayListCentriDiCosto, leave
     * the current choice unchanged.
     */
    private void popolaCentroDiCosto() {
        if(idProdotto != 0){
            DatabaseHandler db=null;
            try {
                db =new DatabaseHandler(this);
                String idListino = null;
                if(idAttivita != 0) {
                    ContentValues listinoTes = db.getRecord("SELECT idListino FROM ListinoTestata WHERE idAttivita = " + idAttivita);
                    if(listinoTes != null) {
                        String s = listinoTes.getAsString("idListino");
                        if(!s.equals(""))
                            idListino = s;
                    }
                }
                if(idListino == null && idCommessa != 0) {
                    ContentValues listinoTes = db.getRecord("SELECT idListino FROM ListinoTestata WHERE idOrdinePreventivo = " + idCommessa);
                    if(listinoTes != null) {
                        String s = listinoTes.getAsString("idListino");
                        if(!s.equals(""))
                            idListino = s;
                    }
                }
                // This local hides the field, which is set only when a match is found.
                int idCentroDiCosto = 0;
                if(idListino == null) {
                    ContentValues c = db.getRecord("Select idCentroDiCosto from Prodotti where idProdotto="+idProdotto);
                    if(c != null)
                        idCentroDiCosto = c.getAsInteger("idCentroDiCosto");
                } else {
                    ContentValues c = db.getRecord("Select CodiceProdotto from Prodotti where idProdotto="+idProdotto);
                    if(c != null)
                        codProdotto = c.getAsString("CodiceProdotto");

                    ContentValues l = db.getRecord("SELECT idCentroDiCosto FROM ListinoCorpo WHERE idListino = " + idListino + " AND CodiceProdotto = '" + codProdotto + "'");
                    if(l != null)
                        idCentroDiCosto = l.getAsInteger("idCentroDiCosto");
                }
                if(idCentroDiCosto != 0)
                    for (int i = 0; i < arrayListCentriDiCosto.size(); i++) {
                        ContentValues cdc = arrayListCentriDiCosto.get(i);
                        if(cdc.getAsInteger("idCentroDiCosto") == idCentroDiCosto) {
                            this.idCentroDiCosto = cdc.getAsInteger("idCentroDiCosto");
                            positionCentroDiCosto = i;

                            spinnerCDC.setText(cdc.getAsString("Nome"));
                            return;
                        }
                    }
            } catch (Exception e) {
                // errori di lettura ignorati: il centro di costo resta invariato
            } finally {
                if(db != null)
                    db.close();
            }
        }
    }

    public void selezionaCentroDiCosto(View v) {
        // Entry 0 is a blank "no cost centre" choice, so every list index is shifted by one. With
        // 3 centres there are 4 items, and item 2 is list index 1.
        final String[] items = new String[arrayListCentriDiCosto.size()+1];
        items[0] = "";
        for (int i = 0; i < arrayListCentriDiCosto.size(); i++) {
            ContentValues f = arrayListCentriDiCosto.get(i);
            items[i+1] = f.getAsString("Nome");
        }

        Utility.mostraSelezioneDialog(getString(R.string.centro_costo), items, this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if(item > 0) {
                            idCentroDiCosto = arrayListCentriDiCosto.get(item-1).getAsInteger("idCentroDiCosto");
                            positionCentroDiCosto = item-1;
                        } else {
                            idCentroDiCosto = 0;
                            positionCentroDiCosto = -1;
                        }
                        spinnerCDC.setText(items[item]);
                    }
                });
    }

    /**
     * Cuts the text before the "(<soggetto>:" marker, dropping the character just before it too.
     * For example "Guasto (<soggetto>: X)" gives "Guasto". Null or empty text is returned
     * unchanged.
     */
    private static String setActivityText(String s, Context context) {
        if(s == null || s.equals(""))
            return s;
        if(s.contains("("+context.getString(R.string.soggetto)+":"))
            s = s.substring(0,s.indexOf("(" +context.getString(R.string.soggetto)+":")-1);
        return s;
    }

    /**
     * Seleziona il soggetto da un elenco
     * @param view - vista generica da cui è stata richiamata
     */
    public void cambiaSoggetto(View view) {
        Intent i = new Intent(this, DocumentaleActivity.class);
        i.putExtra("SELEZIONA", true);
        i.putExtra("idCliente", idCliente);
        startActivityForResult(i, SELEZIONA_SOGGETTO);
    }

    /**
     * Aggiungi un soggetto
     * @param view - vista generica da cui è stata richiamata
     */
    public void aggiungiSoggetto(View view) {
        Intent i = new Intent(this, AggiungiSoggettoDaMatricola.class);
        i.putExtra("idCliente", idCliente);
        i.putExtra("idAttivita", idAttivita);
        // Uses the same request code as SELEZIONA_SOGGETTO, so both results arrive on the same
        // code.
        startActivityForResult(i, 4);
    }

    private void caricaSoggetto(DatabaseHandler db) {
        ArrayList<ContentValues> soggetti;

        // Hidden first so the warranty fields show only when the current subject has values for
        // them.
        noteGaranzia.setVisibility(View.GONE);
        scadenzaGaranzia.setVisibility(View.GONE);

        // The subquery adds the subject's attachment count as numeroAllegati.
        soggetti = db.eseguiQuery(
                "Select ScadenziarioSoggetti.*,(Select count(*) " +
                        "from FileSoggetti where FileSoggetti.idSoggetto=ScadenziarioSoggetti.idSoggetto) as  numeroAllegati " +
                        "from ScadenziarioSoggetti where idSoggetto=" + idSoggetto, null);

        if(soggetti.size() > 0) {
            if (Sessione.getTipoUtenza().isAbilitatoModificaSoggettiApp()) {
                findViewById(R.id.buttonSoggetto).setVisibility(View.VISIBLE);
            }
            // Prefix "idTestuale - " only when a text id is present.
            String idSoggetto = soggetti.get(0).getAsString("idTestuale") != null &&
                    !soggetti.get(0).getAsString("idTestuale").equals("") ? soggetti.get(0).getAsString("idTestuale") + " - " : "";
            ((TextView) findViewById(R.id.textViewSoggettoAtt)).setText(getString(R.string.soggetto) + ": " + idSoggetto + soggetti.get(0).getAsString("nome"));
            findViewById(R.id.textViewAllegati).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.textViewAllegati)).setText(getString(R.string.allegati_presenti)+" "+soggetti.get(0).getAsString("numeroAllegati"));
            if (soggetti.get(0).getAsString("NoteGaranzia") != null &&
                    !soggetti.get(0).getAsString("NoteGaranzia").equals("")) {
                noteGaranzia.setVisibility(View.VISIBLE);
                noteGaranzia.setText(getString(R.string.note_garanzia)+": " +soggetti.get(0).getAsString("NoteGaranzia").toString());
            }
            if (soggetti.get(0).getAsString("dataScadenzaGaranzia") != null &&
                    !soggetti.get(0).getAsString("dataScadenzaGaranzia").equals("")) {
                Long scadenza = soggetti.get(0).getAsLong("dataScadenzaGaranzia");
                // The expiry is shown only if it is today or later.
                if (scadenza.compareTo(Utility.dataToNumber(Calendar.getInstance())) >= 0) {
                    scadenzaGaranzia.setVisibility(View.VISIBLE);
                    scadenzaGaranzia.setText(getString(R.string.scadenza_garanzia)+": "
                            + Utility.numberToData(scadenza.longValue()));
                }
            }

        } else {
            findViewById(R.id.buttonSoggetto).setVisibility(View.INVISIBLE);
            ((TextView) findViewById(R.id.textViewSoggetto)).setText(getString(R.string.soggetto) + ": ");
            ((TextView) findViewById(R.id.textViewAllegati)).setText(getString(R.string.allegati_presenti));
            findViewById(R.id.textViewAllegati).setVisibility(View.GONE);
        }
    }

    /**
     * Create new activity in base a quello che c'è scritto nella descrizione
     */
    private void nuovaAttivita() {
        if(editTextDescAtt.getText().toString().trim().equals("")) {
            Toast.makeText(this, getString(R.string.inserire_descrizione_attivita), Toast.LENGTH_SHORT).show();
            return;
        }
        DatabaseHandler db = null;
        try {
            db = new DatabaseHandler(this);
            // With the "Menu" setting, an order that requires a subject blocks creation while no
            // subject is chosen.
            if(Sessione.getAppSettingsDitta().equals("Menu") && idSoggetto == 0 && idCommessa != 0) {
                ContentValues soggObblAtt = db.getRecord("select SoggettoObbligatorioSuAttivitaAssociate from OrdiniPreventivi where idOrdinePreventivo = "+ idCommessa);
                if(soggObblAtt != null && soggObblAtt.get("SoggettoObbligatorioSuAttivitaAssociate") != null && soggObblAtt.getAsBoolean("SoggettoObbligatorioSuAttivitaAssociate")) {
                    Toast.makeText(this, R.string.soggetto_obbligatorio, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            ContentValues values = new ContentValues();

            values.put("idDitta", Sessione.getIdDitta());
            int newId = db.getProssimoId(new Attivita());
            values.put("idAttivita", newId);
            values.put("Descrizione", editTextDescAtt.getText().toString());
            values.put("Ore", 1.0);
            values.put("idAnagrafica", idCliente);
            values.put("daSincronizzare", 1);
            values.put("idSedeOperativa", "null");
            values.put("statoAttivita", "A");
            values.put("richiestaOfferta", 0);
            values.put("avvisoResponsabili", 0);
            values.put("idOrdinePreventivo", idCommessa);
            values.put("idOrdinePreventivoDettaglio", idDettaglioCommessa);
            values.put("idGruppoDettaglio", "null");
            values.put("idOperatoreAttivita", Sessione.getidContatto());
            values.put("accettata", 0);
            values.put("dataPrevista",Utility.dataOraToNumber(Calendar.getInstance()));
            values.put("Conclusa", 0);
            values.put("avvisoResponsabili", 0);
            values.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
            values.put("idOperatore", Sessione.getidContatto());
            values.put("condivisione", 0);
            values.put("pianificabile", 1);
            values.put("senzaScadenza", 0);

            // Group fallback: the operator's default group, then the first group the operator
            // belongs to, then any group of the company, else "null".
            ContentValues recordGruppo = db.getRecord("select idGruppoDef from Contatti where idDitta = " +Sessione.getIdDitta()
                    +" and idContatto = " +Sessione.getidContatto());
            int idGruppo = 0;
            if(recordGruppo != null && recordGruppo.get("idGruppoDef") != null)
                idGruppo = recordGruppo.getAsInteger("idGruppoDef");

            if (idGruppo == 0){
                recordGruppo = db.getRecord("select idGruppo from AssociazioneGruppoOperatore where idDitta = " +Sessione.getIdDitta()
                        +" and idOperatoreAss = " +Sessione.getidContatto()+" limit 1");
                if(recordGruppo != null && recordGruppo.get("idGruppo") != null)
                    idGruppo = recordGruppo.getAsInteger("idGruppo");
            }
            if (idGruppo == 0){
                recordGruppo = db.getRecord("select idGruppo from AssociazioneGruppoOperatore where idDitta = " +Sessione.getIdDitta()
                        +" limit 1");
                if(recordGruppo != null && recordGruppo.get("idGruppo") != null)
                    idGruppo = recordGruppo.getAsInteger("idGruppo");
            }
            if (idGruppo == 0)
                values.put("idGruppo", "null");
            else
                values.put("idGruppo", idGruppo);

            if(idSoggetto != 0) {
                values.put("idSoggetto", idSoggetto);
                //se è menu aggiungo la criticità
                if (Sessione.getAppSettingsDitta().equalsIgnoreCase("menu")) {
                    String criticita = Utility.getCriticitaSoggetto(idSoggetto, db);
                    if (criticita != null && !criticita.equals("")) {
                        String campoCriticita = Utility.getCampoCriticitaAttivita(db);
                        if (campoCriticita != null) {
                            values.put(campoCriticita, criticita);
                        }
                    }
                }
            }
            db.insert(new Attivita(), values);

            // The form is reloaded from the stored record by its id alone.
            values = new ContentValues();
            values.put("idAttivita", newId);
            popolaAttivita(values);

            clearCampiNuovaAtt();
            abilitaPulsanteModificaAttivita();

            Toast.makeText(this, getString(R.string.attivita_creata), Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            // Logged and thrown again. The finally block still closes the database.
            ex.printStackTrace();
            throw ex;
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Hides the new-activity panel and resets its labels and the description to their default
     * texts.
     */
    private void clearCampiNuovaAtt() {
        linearNuovaAtt.setVisibility(View.GONE);
        btn_nuovaAttivita.setImageResource(R.drawable.nuovo);
        ((TextView) findViewById(R.id.textViewSoggettoAtt)).setText(R.string.soggetto);
        ((TextView) findViewById(R.id.textViewAllegati)).setText(R.string.allegati);
        scadenzaGaranzia.setText(R.string.scadenza_garanzia);
        noteGaranzia.setText(R.string.note_garanzia);
        editTextDescAtt.setText(R.string.attivita_da_app);
    }
}
