package app.outlink.gol;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.outlink.gol.simplecropimage.CropImage;
import app.outlink.gol.tables.AbstractTable;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.ListinoCorpo;
import app.outlink.gol.tables.ListinoTestata;
import app.outlink.gol.tables.OrdiniPreventivi;
import app.outlink.gol.tables.OrdiniPreventiviDettaglio;

import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class RapportinoDettaglioActivity extends GOLActivity {
    TextView spinnerCommessa;
    ArrayList<Integer> listaMatricole = new ArrayList<Integer>();
    EditText editTextQuantita;

    private int idCliente;
    private int idSedeCliente = 0;
    private int idCommessa;
    private int idAttivita;
    private int idProdotto = 0;
    private int idProdottoBarcode = 0;

    private String depositiRiga;
    private int idSoggetto = 0;

    private LinearLayout linearNuovaAtt = null;
    private ImageButton btn_nuovaAttivita = null;

    private void callAsyncDuplicaModello() {
        new AsyncTask<Void, Integer, String>() {
            ProgressDialog pd = null;
            Context ctx = RapportinoDettaglioActivity.this;
            SharedPreferences pref = getSharedPreferences("GOL", Context.MODE_PRIVATE);

            @Override
            protected String doInBackground(Void... voids) {
                try {
                    String urlSoap = pref.getString("URL", "");

                    if (urlSoap.contains("http:"))
                        urlSoap = urlSoap.replace("http", "https");

                    URL url = new URL(urlSoap);

                    URLConnection urlConn = url.openConnection();

                    urlConn.setConnectTimeout(3000);
                    urlConn.setReadTimeout(5000);

                    SoapObject request = new SoapObject("app.outlink.gol", "duplicaContratto");

                    request.addProperty("idOrdinePreventivo", idCommessa);
                    request.addProperty("idSedeCliente", idSedeCliente);
                    request.addProperty("idAnagrafica", idCliente);
                    request.addProperty("nomeUtente", pref.getString("mail", ""));
                    request.addProperty("password", pref.getString("password", ""));
                    request.addProperty("idDitta", "" + Sessione.getIdDitta());

                    // Data dell'ultima sincronizzazione, per recuperare i dati prima della duplica contratto
                    request.addProperty("dataUltimaSinc", pref.getString("dataUltimaSinc", "19000101000000"));

                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    // The endpoint is an ASP.NET .asmx service, which expects .NET-style SOAP
                    // encoding.
                    envelope.dotNet = true;
                    envelope.setOutputSoapObject(request);

                    // The SOAP call has its own 70000 ms timeout and posts to the service path
                    // appended to the base URL.
                    HttpTransportSE androidHttpTransport = new HttpTransportSE(url + "/Sincronizzatore.asmx", 70000);
                    List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
                    // Asks the server to close the connection after this call instead of keeping
                    // it alive.
                    headers.add(new HeaderProperty("Connection", "close"));
                    androidHttpTransport.call("app.outlink.gol/duplicaContratto", envelope, headers);

                    //Vediamo se errore
                    if (envelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        return str;
                    }

                    SoapObject ret = (SoapObject) envelope.bodyIn;
                    // The result is the name of a compressed file; decomprimi gives the path of
                    // the decompressed content.
                    String filename = ret.getProperty("duplicaContrattoResult").toString();

                    String filenamePath = Utility.decomprimi(filename);

                    File fsource = new File(filenamePath);

                    FileReader fr = new FileReader(fsource);
                    // Potrebbe essere un errore di sincronizzazione
                    try {
                        // Only the first 1024 characters are checked for an error prefix. A read
                        // failure is ignored, the reader is always closed, and the file is then
                        // parsed as JSON.
                        char[] cbuf = new char[1024];
                        int res = fr.read(cbuf);
                        String stringaErrore = "";
                        for (int i = 0; i < res; i++) {
                            stringaErrore += cbuf[i];
                        }
                        // Se l'inizio del file è Errore lo restituisco e fermo tutto!
                        if (stringaErrore.startsWith("Errore di sincronizzazione")) {
                            return stringaErrore;
                        } else if (stringaErrore.startsWith("ERR")) {
                            return stringaErrore;
                        }
                    } catch (Exception e) {
                    } finally {
                        fr.close();
                    }

                    DatabaseHandler dataBaseHandler = new DatabaseHandler(RapportinoDettaglioActivity.this);
                    JSONObject json = Utility.costruisciJsonObject(filenamePath);

                    OrdiniPreventivi ordPrev = new OrdiniPreventivi();
                    OrdiniPreventiviDettaglio ordPrevDett = new OrdiniPreventiviDettaglio();

                    ListinoTestata listinoTestata = new ListinoTestata();
                    ListinoCorpo listinoCorpo = new ListinoCorpo();

                    // Price lists are upserted first, then orders and their details are inserted.
                    if (json.has(listinoTestata.getNomeTabella())) {
                        JSONArray tabLista = json.getJSONArray(listinoTestata.getNomeTabella());
                        inserisciDati(tabLista, dataBaseHandler, listinoTestata, pref.getString("dataUltimaSinc", "19000101000000"));
                    }

                    if (json.has(listinoCorpo.getNomeTabella())) {
                        JSONArray tabLista = json.getJSONArray(listinoCorpo.getNomeTabella());
                        inserisciDati(tabLista, dataBaseHandler, listinoCorpo, pref.getString("dataUltimaSinc", "19000101000000"));
                    }

                    if (json.has(ordPrev.getNomeTabella())) {
                        JSONArray tabLista = json.getJSONArray(ordPrev.getNomeTabella());
                        inserisciDati(tabLista, dataBaseHandler, ordPrev);
                    }

                    if (json.has(ordPrevDett.getNomeTabella())) {
                        JSONArray tabLista = json.getJSONArray(ordPrevDett.getNomeTabella());
                        inserisciDati(tabLista, dataBaseHandler, ordPrevDett);
                    }

                    dataBaseHandler.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, including JSON or SQL errors, ends up as the generic "ERR"
                    // toast.
                    return "ERR";
                }
                return "";
            }

            @Override
            protected void onPreExecute() {
                pd = new ProgressDialog(ctx);
                pd.setMax(100);
                pd.setTitle(ctx.getResources().getString(R.string.duplicazione_contratto));
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pd.setCancelable(false);
                pd.setIndeterminate(true);
                pd.show();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // The dialog is closed before the result is handled, on every path.
                pd.cancel();
                ContentValues value = null;

                // Only results starting with "ERR" are failures; "" means success. "ERR|" carries
                // a message to show, and a bare "ERR" gets a generic toast.
                if (!s.startsWith("ERR")) {
                    DatabaseHandler dataBaseHandler = new DatabaseHandler(RapportinoDettaglioActivity.this);

                    // The duplicate is taken to be the order with the highest idOrdinePreventivo
                    // now in the table.
                    value = dataBaseHandler.getRecord("Select * from OrdiniPreventivi order by idOrdinePreventivo desc limit 1");

                    if (value != null) {
                        // idCommessa moves to the new contract only here. The stamping in
                        // inserisciDati ran earlier and still used the contract that was
                        // duplicated.
                        idCommessa = value.getAsInteger("idOrdinePreventivo");
                        String contenuto = value.getAsString("cuv") + " - " + value.getAsString("OrdinePreventivo");
                        spinnerCommessa.setText(contenuto);

                        popolaDettaglioCommessa();

                        ArrayList<ContentValues> list = new ArrayList<>();

                        value = new ContentValues();
                        value.put("idOrdinePreventivo", idCommessa);
                        list.add(value);

                        // Passes only the id of the new contract, in a one-element list.
                        controllaInserimentoRigheAutomatiche(contenuto, list, 0);

                    }
                    dataBaseHandler.close();

                } else if (s.startsWith("ERR|")) {
                    s = s.replace("ERR|", "");
                    Utility.mostraDialog(getString(R.string.errore), s, RapportinoDettaglioActivity.this, "OK");
                } else {
                    Toast.makeText(RapportinoDettaglioActivity.this, ctx.getResources().getString(R.string.errore), Toast.LENGTH_LONG).show();
                }
            }

            private void inserisciDati(JSONArray tabLista, DatabaseHandler dataBaseHandler, AbstractTable tab) throws JSONException {
                SQLiteStatement stme = null;
                //Inserisco
                int len = tabLista.length();
                for (int i = 0; i < len; i++) {
                    if (stme == null) {
                        stme = dataBaseHandler.getReadableDatabase().compileStatement(tab.costruisciInsertStatement());
                    }
                    stme.clearBindings();
                    tab.costruisciInsertParametri(stme, tabLista.getJSONObject(i), RapportinoDettaglioActivity.this);
                    stme.executeInsert();
                    // Runs after every inserted row, also for the detail table, and stamps the
                    // order whose id is in the row with the contract being duplicated. Every row
                    // must carry idOrdinePreventivo, or getString throws and the whole task
                    // returns "ERR".
                    dataBaseHandler.getReadableDatabase().execSQL("update OrdiniPreventivi set idOrdinePreventivoOriginale = ? where idOrdinePreventivo = ?",
                            new Object[]{idCommessa, tabLista.getJSONObject(i).getString("idOrdinePreventivo")});
                }

                if (stme != null)
                    stme.close();
            }

            private void inserisciDati(JSONArray tabLista, DatabaseHandler dataBaseHandler, AbstractTable tab, String dataUltimaSinc) throws JSONException {
                SQLiteStatement stme = null;
                SQLiteStatement stmeUpdate = null;
                //Inserisco
                int len = tabLista.length();
                for (int i = 0; i < len; i++) {
                    if (stme == null) {
                        stme = dataBaseHandler.getReadableDatabase().compileStatement(tab.costruisciInsertStatement());
                    }
                    if (stmeUpdate == null) {
                        // Compiled once, from the first row's JSON, and reused for all rows, so
                        // every row in the array must have the same columns as the first.
                        stmeUpdate = dataBaseHandler.getReadableDatabase().compileStatement(tab.costruisciUpdateStatement(tabLista.getJSONObject(i)));
                    }
                    stme.clearBindings();
                    stmeUpdate.clearBindings();

                    tab.costruisciUpdateParametri(stmeUpdate, tabLista.getJSONObject(i), RapportinoDettaglioActivity.this);

                    // Update first and insert only when no row matched, so price list rows already
                    // on the device are overwritten instead of duplicated.
                    if (stmeUpdate.executeUpdateDelete() == 0) {
                        tab.costruisciInsertParametri(stme, tabLista.getJSONObject(i), RapportinoDettaglioActivity.this);
                        stme.executeInsert();
                    }
                }

                if (stme != null)
                    stme.close();
                if (stmeUpdate != null)
                    stmeUpdate.close();
            }

        }.execute();
    }

    public void nuovaAttivitaBtn(View v) {
        btn_nuovaAttivita = v.findViewById(R.id.btn_nuovaAttivita);

        // linearNuovaAtt must be assigned before this handler runs. Each click toggles the panel
        // and switches the button icon to match.
        if(linearNuovaAtt.getVisibility() == View.VISIBLE) {
            linearNuovaAtt.setVisibility(View.GONE);
            btn_nuovaAttivita.setImageResource(R.drawable.nuovo);
        }else{
            linearNuovaAtt.setVisibility(View.VISIBLE);
            btn_nuovaAttivita.setImageResource(R.drawable.back);
        }
    }

    public void modificaAttivitaBtn(View v) {
        // 0 means no activity is selected, so there is nothing to edit.
        if (idAttivita == 0)
            return;
        final Intent intent = new Intent(this, NuovaAttivitaActivity.class);
        intent.putExtra("daRappDettPerModifica", true);
        intent.putExtra("idAttivita", idAttivita);
        // The result comes back in onActivityResult under request code 3.
        startActivityForResult(intent, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Read once before dispatch so the anonymous background task can capture it as an
        // effectively final value.
        boolean isFormatoJPGAllegatiAbilitato = Utility.isFormatoJPGAllegatiAbilitato(RapportinoDettaglioActivity.this);

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Replaces the whole list with the one returned by the picker.
            listaMatricole = data.getIntegerArrayListExtra("listaMatricole");
        }
        if (requestCode == 2 && resultCode == RESULT_OK) {
            // Nel caso ho fatto "Salva" della nuova attività
            int idAtt = data.getIntExtra("idAttivitaCreata", 0);
            // 0 means no activity was created, so nothing is reloaded.
            if (idAtt != 0) {
                ContentValues att = new ContentValues();
                att.put("idAttivita", idAtt);
                popolaAttivita(att);
            }
        }

        // Reloads the activity that was edited, keeping the same idAttivita.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            ContentValues att = new ContentValues();
            att.put("idAttivita", idAttivita);
            popolaAttivita(att);
        }

        if (requestCode == 99 && resultCode == RESULT_OK) {
            File photo = new File(Utility.getStorageDirectory() + File.separator + "GOL", "temp_img.jpg");
            // Gallery picks return a URI or ClipData. A camera shot returns neither and goes on to
            // cropping temp_img.jpg.
            if (data != null && (data.getData() != null || data.getClipData() != null)) {
                new AsyncTask<Intent, Integer, Void>() {
                    ProgressDialog pd = null;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        pd = ProgressDialog.show(RapportinoDettaglioActivity.this, "", getString(R.string.ridimensionamento_file), true, false);
                    }

                    @Override
                    protected Void doInBackground(Intent... datas) {
                        Intent fdata = datas[0];
                        if (fdata.getClipData() != null) {
                            ClipData clipData = fdata.getClipData();
                            ArrayList<Uri> elencoUri = new ArrayList<Uri>();
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                Uri fuRi = clipData.getItemAt(i).getUri();
                                try {
                                    // The index is zero-based, so with 3 items the message starts
                                    // at "0 di 3".
                                    publishProgress(new Integer(i), new Integer(clipData.getItemCount()));
                                    // A failure on one item is swallowed so the remaining items
                                    // are still attached.
                                    _insertAllegato("", fuRi, isFormatoJPGAllegatiAbilitato);
                                } catch (Exception e) {
                                }
                            }
                        } else if (fdata.getData() != null) {
                            try {
                                _insertAllegato("", fdata.getData(), isFormatoJPGAllegatiAbilitato);
                            } catch (Exception e) {
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        pd.cancel();
                    }

                    @Override
                    protected void onProgressUpdate(Integer... values) {
                        super.onProgressUpdate(values);
                        pd.setMessage(RapportinoDettaglioActivity.this.getString(R.string.ridimensionamento_file) + values[0] + " di " + values[1]);
                    }

                }.execute(data);
            } else {
                Intent crop = new Intent(this, CropImage.class);
                Uri uri = Uri.fromFile(photo);
                crop.putExtra("image-path", photo.getPath());
                crop.setData(uri);
                crop.putExtra("scale", true);
                crop.putExtra("aspectX", 0);
                crop.putExtra("aspectY", 0);
                try {
                    startActivityForResult(crop, 100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (requestCode == 100 && resultCode == RESULT_OK) {
            String imagePath = data.getStringExtra("image-path");
            // With no path from the crop screen, nothing is attached.
            if (imagePath == null) {
                return;
            }

            _insertAllegato(imagePath, null, isFormatoJPGAllegatiAbilitato);
        }

        if (requestCode == 4 && resultCode == RESULT_OK) {
            idSoggetto = data.getIntExtra("idSoggetto", 0);

            // The handler is closed by try-with-resources, and errors while loading the subject
            // are ignored.
            try (DatabaseHandler dh = new DatabaseHandler(this)){
                caricaSoggetto(dh);
            } catch (Exception e){

            }
        }

        if (requestCode == 5 && resultCode == RESULT_OK) {
            String barcode = data.getStringExtra("SCAN_RESULT");
            if (barcode != null && !barcode.equals("")) {
                final ArrayList<ContentValues> listaProd;
                try (DatabaseHandler dh = new DatabaseHandler(this)){
                    listaProd = dh.eseguiQuery("select * from Prodotti where CodiceAbarre = ?", new String[]{barcode});
                }

                // A null or empty result means no product has this barcode.
                if (listaProd == null || listaProd.size() == 0) {
                    Toast.makeText(this, getString(R.string.prodotto_non_trovato), Toast.LENGTH_LONG).show();
                } else if (listaProd.size() == 1) {
                    // A single match is selected directly. Several matches open a selection dialog
                    // instead.
                    idProdotto = listaProd.get(0).getAsInteger("idProdotto");
                    idProdottoBarcode = listaProd.get(0).getAsInteger("idProdotto");
                    _selezionaProdotto(listaProd.get(0));

                    try(DatabaseHandler dh = new DatabaseHandler(getApplicationContext())) {
                        esistonoMatricole(dh);
                    }

                } else {
                    String[] elSoggetti  = new String[listaProd.size()];
                    //Popolo il vettore
                    for (int i = 0; i < listaProd.size(); i++) {
                        elSoggetti[i] = listaProd.get(i).getAsString("CodiceProdotto") + " - " + listaProd.get(i).getAsString("Prodotto");
                    }

                    DialogInterface.OnClickListener lis = (di, item) -> {
                            idProdotto = listaProd.get(item).getAsInteger("idProdotto");
                            idProdottoBarcode = listaProd.get(0).getAsInteger("idProdotto");
                            _selezionaProdotto(listaProd.get(item));

                            try(DatabaseHandler dh = new DatabaseHandler(getApplicationContext())) {
                                esistonoMatricole(dh);
                            }
                    };

                    Utility.mostraSelezioneDialog(getString(R.string.seleziona_prodotto), elSoggetti, this, lis);
                }
            }
        }

        // Handled whatever the resultCode is; only a non-null "data" extra is needed.
        if (requestCode == 6 && data != null) {
            if (data.getStringExtra("data") != null) {
                String dati = data.getStringExtra("data");
                // Only the part before the first "|" is kept. It is a ";"-separated list whose
                // entries hold a quantity after the first "_".
                dati = dati.split("\\|")[0];
                depositiRiga = dati;
                dati = dati.split("\\|")[0];
                String[] depositiMatricolati = dati.split(";");
                double totale = 0.0;
                // Example: "3_2.5;7_1" gives 2.5 + 1 = 3.5. An entry without "_" or with a
                // non-numeric quantity throws.
                for (String sep : depositiMatricolati) {
                    String qta = sep.split("_")[1];
                    totale += Double.parseDouble(qta);
                }
                editTextQuantita.setText(String.valueOf(totale));
            }
        }
    }

}
