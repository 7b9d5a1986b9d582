/*
 * Shows one product's stock for each warehouse as list rows, and lets a contact flagged as
 * warehouse keeper set a new stock quantity for a row. A tap on a row's button opens a dialog that
 * checks the typed number. It copies the row's values into the adapter's request fields and starts
 * AsyncCaller. AsyncCaller sends a rettificaGiacenza SOAP request with compressed JSON parameters
 * and reads the reply file whose path comes back. It writes the returned MagazzinoArticoli records
 * into the local database with inserisciDati, then reloads the row from that database and redraws
 * the list. The request fields are shared by the adapter, so they describe one pending adjustment
 * at a time, and onPostExecute clears them.
 */
package app.outlink.gol.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.outlink.gol.R;
import app.outlink.gol.Sessione;
import app.outlink.gol.Utility;
import app.outlink.gol.tables.AbstractTable;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.MagazzinoArticoli;

import java.io.FileReader;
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

public class BaseAdapterSituazioneMagazzinoArticoli extends BaseAdapter {

    private LayoutInflater myLayoutInflater = null;
    /**
     * Backing rows, one per warehouse. The adapter reads and updates this list in place. A null
     * list is treated as empty by getCount.
     */
    private ArrayList<ContentValues> datiMagazzino;
    /**
     * Values of the adjustment being sent. They are filled by the dialog's positive button and
     * read by AsyncCaller.doInBackground when it builds the JSON parameters, so they must stay set
     * until that task has run.
     */
    private String idDeposito = null, giacenzaImpostata = null, codiceProdotto = null, idProdotto = null, nome = null, udm = null, giacPrecedente = null;
    /**
     * Copied from the row's "esistente" value and sent unchanged as the "esistente" parameter.
     */
    private boolean esistente;

    public BaseAdapterSituazioneMagazzinoArticoli(Context context, ArrayList<ContentValues> datiMagazzino) {
        super();
        this.datiMagazzino = datiMagazzino;
        myLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        if (datiMagazzino != null)
            return datiMagazzino.size();
        else return 0;
    }

    @Override
    public Object getItem(int position) {
        if (datiMagazzino != null && datiMagazzino.get(position) != null) return datiMagazzino.get(position);
        else return null;
    }

    @Override
    public long getItemId(int position) {
        // The list id is the row's idProdotto, or 0 when the row or that key is missing.
        if (datiMagazzino != null && datiMagazzino.get(position) != null && datiMagazzino.get(position).get("idProdotto") != null)
            return datiMagazzino.get(position).getAsInteger("idProdotto");
        else return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // A new row layout is inflated only when no recycled view is offered. Its child views are
        // then cached in a ViewHolder stored as the tag, so later calls skip findViewById.
        if (convertView == null) {
            convertView = myLayoutInflater.inflate(R.layout.singola_riga_situazione_magazzino_articolo, null);

            holder = new ViewHolder();

            holder.txtDeposito = (TextView) convertView
                    .findViewById(R.id.txtDeposito);

            holder.txtGiacenza = (TextView) convertView
                    .findViewById(R.id.txtGiacenza);

            holder.txtDisponibilita = (TextView) convertView
                    .findViewById(R.id.txtDisponibilita);

            holder.txtUdm = (TextView) convertView
                    .findViewById(R.id.txtUdm);

            holder.buttonRettificaGiacenza = (ImageButton) convertView.findViewById(R.id.buttonRettificaGiacenza);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try (final DatabaseHandler db = new DatabaseHandler(myLayoutInflater.getContext())) {
            // coalesce turns a null magazziniere into 0, so a contact without the flag hides the
            // adjust button the same way as a contact with the flag set to 0.
            String query_rettifica_giacenza = "select coalesce(magazziniere, 0) as magazziniere from Contatti where idContatto =" + Sessione.getidContatto();
            ContentValues datiContatto = db.getRecord(query_rettifica_giacenza);
            // The button is also hidden when the result has no magazziniere value at all. It stays
            // visible only for a non-zero flag.
            if (datiContatto.get("magazziniere") != null) {
                if (datiContatto.getAsString("magazziniere").equals("0")) {
                    holder.buttonRettificaGiacenza.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.buttonRettificaGiacenza.setVisibility(View.INVISIBLE);
            }
        }

        if (datiMagazzino != null) {
            final ContentValues dati_riga_corrente = datiMagazzino.get(position);
            if (dati_riga_corrente != null) {
                holder.txtDeposito.setText(dati_riga_corrente.getAsString("deposito"));
                holder.txtGiacenza.setText(dati_riga_corrente.getAsString("giacenzaAttuale"));
                holder.txtDisponibilita.setText(dati_riga_corrente.getAsString("disponibilita"));
                holder.txtUdm.setText(dati_riga_corrente.getAsString("CodiceUDM"));
                // The listener is set again on every bind, so a recycled view always acts on the
                // position it currently shows.
                holder.buttonRettificaGiacenza.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                rettificaGiacenza(view, position);
                            }
                        }
                );
            }
        }

        return convertView;
    }

    private static class ViewHolder {

        TextView txtDeposito = null;

        TextView txtGiacenza = null;

        TextView txtDisponibilita = null;

        TextView txtUdm = null;

        ImageButton buttonRettificaGiacenza = null;
    }

    /**
     * Opens the adjustment dialog for one row. The row must hold both idProdotto and idDeposito,
     * and the product must exist in Prodotti with a non-null name; otherwise nothing is shown. The
     * message appends "CodiceProdotto - Prodotto" to the localized description.
     */
    private void rettificaGiacenza(View convertView, final int position) {

        try (DatabaseHandler db = new DatabaseHandler(convertView.getContext())) {
            if (datiMagazzino.get(position) != null && datiMagazzino.get(position).getAsInteger("idProdotto") != null && datiMagazzino.get(position).getAsInteger("idDeposito") != null) {
                String query_dati_prodotto = "SELECT * FROM Prodotti WHERE idProdotto = " + datiMagazzino.get(position).getAsInteger("idProdotto");
                ContentValues mappa_dati_prodotto = db.getRecord(query_dati_prodotto);

                if (mappa_dati_prodotto != null) {
                    if (mappa_dati_prodotto.getAsString("Prodotto") != null) {

                        final Context ctx = convertView.getContext();

                        String positivo = ctx.getString(R.string.ok);
                        String negativo = ctx.getString(R.string.annulla);
                        String titolo = ctx.getString(R.string.rettifica_giacenza);

                        String messaggio = ctx.getString(R.string.rettifica_giacenza_desc) + "\n" +
                                mappa_dati_prodotto.getAsString("CodiceProdotto") + " - " +
                                mappa_dati_prodotto.getAsString("Prodotto");

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);

                        final EditText edittext = new EditText(ctx);

                        alertDialogBuilder.setMessage(messaggio);
                        alertDialogBuilder.setTitle(titolo);
                        alertDialogBuilder.setView(edittext);

                        alertDialogBuilder.setPositiveButton(positivo, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                            } // replaced after show() so the dialog stays open on invalid input
                        });

                        // Cancel clears four of the request fields so that a later dialog starts
                        // without stale values.
                        alertDialogBuilder.setNegativeButton(negativo, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                idDeposito = null;
                                udm = null;
                                giacenzaImpostata = null;
                                codiceProdotto = null;
                            }
                        });

                        final AlertDialog alertDialog = alertDialogBuilder.create();

                        alertDialog.show();

                        // getButton can only return the button once the dialog has been shown, so
                        // the validating listener has to be attached after show().
                        Button theButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        theButton.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String value = edittext.getText().toString();

                                        try {
                                            // Parsing only checks the input. A comma is accepted
                                            // as decimal separator, so "12,5" passes and is stored
                                            // as "12.5". Empty or non-numeric text throws, which
                                            // shows a toast, and the dialog stays open.
                                            Double.parseDouble(value.replace(",", "."));
                                            alertDialog.dismiss();
                                            // All values are taken from the row at this position,
                                            // not from the Prodotti lookup, before the background
                                            // task starts.
                                            idDeposito = datiMagazzino.get(position).getAsString("idDeposito");
                                            giacenzaImpostata = value.replace(",", ".");
                                            codiceProdotto = datiMagazzino.get(position).getAsString("CodiceProdotto");
                                            idProdotto = datiMagazzino.get(position).getAsString("idProdotto");
                                            nome = datiMagazzino.get(position).getAsString("Prodotto");
                                            udm = datiMagazzino.get(position).getAsString("CodiceUDM");
                                            giacPrecedente = datiMagazzino.get(position).getAsString("giacenzaAttuale");
                                            esistente = datiMagazzino.get(position).getAsBoolean("esistente");
                                            new AsyncCaller(ctx, position).execute();
                                        } catch (Exception e) {
                                            Toast.makeText(ctx, R.string.inserire_valore_numerico_valido, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * Runs the stock adjustment off the UI thread. It returns one message string, and
     * onPostExecute treats that string as success only when it equals the localized
     * documento_creato text.
     */
    private class AsyncCaller extends AsyncTask<Void, Integer, String> {

        Context context;
        private ProgressDialog pd = null;
        /**
         * Row index used after the call to reload the updated stock into datiMagazzino.
         */
        private int position;
        private String URLtxt = "";

        public AsyncCaller(Context mContext, int position) {
            super();
            context = mContext;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // A spinner that the user cannot cancel blocks the screen until onPostExecute
            // dismisses it.
            pd = new ProgressDialog(context);
            pd.setMessage(context.getString(R.string.creazione_documento));
            pd.setMax(100);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.setIndeterminate(false);
            pd.show();
        }

        @Override
        protected String doInBackground(Void... params) {

            // Starts as the success text. Each failure path below replaces it with the text that
            // onPostExecute will show.
            String testo_errore_avviso = context.getString(R.string.documento_creato);

            if (Utility.isOnline(context)) {
                try {
                    SharedPreferences pref = context.getSharedPreferences("GOL", Context.MODE_PRIVATE);

                    URLtxt = pref.getString("URL", "");
                    String URLtxt2 = pref.getString("URL2", "");

                    // matches("") is true only for an empty string, so a missing URL setting skips
                    // the call and asks the user to enter one.
                    if (!URLtxt.matches("")) {

                        // The address returned by Utility.testaConnessione, given both stored
                        // URLs, becomes the base for the service address.
                        URLtxt = Utility.testaConnessione(URLtxt, URLtxt2);

                        String SOAP_ACTION = "app.outlink.gol/rettificaGiacenza";
                        String OPERATION_NAME = "rettificaGiacenza";
                        String WSDL_TARGET_NAMESPACE = "app.outlink.gol";
                        String SOAP_ADDRESS = URLtxt + "/Sincronizzatore.asmx";

                        // Every parameter travels inside one JSON object, compressed with
                        // Utility.comprimi, together with the session's contact, company and
                        // default ledger ids.
                        JSONObject parametri = new JSONObject();

                        parametri.put("idDeposito", idDeposito);
                        parametri.put("giacenzaImpostata", giacenzaImpostata);
                        parametri.put("codiceProdotto", codiceProdotto);
                        parametri.put("idProdotto", idProdotto);
                        parametri.put("titolo", nome);
                        parametri.put("udm", udm);
                        parametri.put("idContatto", Sessione.getidContatto());
                        parametri.put("giacenzaPrecedente", giacPrecedente);
                        parametri.put("idDitta", Sessione.getIdDitta());
                        parametri.put("idPartitario", Sessione.getIdPartitarioDefault());
                        parametri.put("esistente", esistente);
                        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
                        request.addProperty("nomeUtente", pref.getString("mail", ""));
                        request.addProperty("password", pref.getString("password", ""));

                        //PASSA I PARAMETRI DEL METODO
                        request.addProperty("parametri", Utility.comprimi(parametri.toString()));
                        // Uses the stored last-sync value, or the literal default when none is
                        // saved. The same value is passed again to inserisciDati.
                        request.addProperty("dataUltimaSinc", pref.getString("dataUltimaSinc", "19000101000000"));

                        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                        envelope.dotNet = true;
                        envelope.setOutputSoapObject(request);
                        // The HttpTransportSE timeout is in milliseconds, so 7000 * 10 gives 70000
                        // ms.
                        HttpTransportSE ht = new HttpTransportSE(SOAP_ADDRESS, 7000 * 10);
                        List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
                        headerList.add(new HeaderProperty("Connection", "close"));

                        ht.call(SOAP_ACTION, envelope, headerList);
                        Object response = envelope.bodyIn;
                        publishProgress(2);

                        // A SOAP fault is returned as its fault text, which onPostExecute shows in
                        // a dialog.
                        if (response instanceof SoapFault) {
                            return (((SoapFault) response).faultstring);
                        } else {

                            // The decompressed result is used as a local file path: the reply
                            // content is read from that file, not from the SOAP body.
                            response = ((SoapObject) response).getProperty("rettificaGiacenzaResult").toString();

                            String path = Utility.decomprimi(response.toString());

                            FileReader in = new FileReader(path);

                            DatabaseHandler db = null;

                            try {
                                // Only the first read, at most 1024 chars, is checked for the
                                // error prefixes. An empty file makes read return -1, so s stays
                                // empty and passes the prefix check. The whole file is parsed
                                // separately by costruisciJsonObject.
                                char[] a = new char[1024];
                                String s = "";
                                int l = in.read(a);

                                // Copies only the l characters actually read into s, so an empty
                                // file leaves s as "".
                                for (int i = 0; i < l; i++) {
                                    s = s + a[i];
                                }

                                // When the start of the file carries neither error prefix, the
                                // whole file is parsed as JSON and its MagazzinoArticoli array, if
                                // present, is written locally.
                                if (!s.startsWith("Errore di sincronizzazione") && !s.startsWith("ERR:")) {
                                    db = new DatabaseHandler(context);
                                    String nomeTabella = "";

                                    JSONObject jJson = Utility.costruisciJsonObject(path);

                                    // The table's own name is the key looked up in the JSON reply.
                                    AbstractTable tabella = new MagazzinoArticoli();
                                    nomeTabella = tabella.getNomeTabella();

                                    if (jJson.has(nomeTabella)) {
                                        JSONArray records = jJson.getJSONArray(nomeTabella);

                                        inserisciDati(records, db, tabella, pref.getString("dataUltimaSinc", "19000101000000"), context);
                                    }

                                    testo_errore_avviso = context.getString(R.string.documento_creato);
                                } else {
                                    // Server error text is returned unchanged, so onPostExecute
                                    // can pick the dialog by its prefix.
                                    testo_errore_avviso = s;
                                }

                            } catch (Exception e) {
                                // Any parse or database failure while applying the reply turns
                                // into the generic "cannot create document" message.
                                testo_errore_avviso = context.getString(R.string.impossibile_creare_documento);
                            } finally {
                                // close the file.
                                in.close();
                                if (db != null) db.close();
                            }

                        }

                    } else {
                        testo_errore_avviso = context.getString(R.string.inserire_url);
                    }
                } catch (Exception ie) {
                    testo_errore_avviso = context.getString(R.string.impossibile_creare_documento);
                }
            } else {
                testo_errore_avviso = context.getString(R.string.connessione_non_disponibile);
            }

            return testo_errore_avviso;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            pd.dismiss();

            // Runs for every result, so the next dialog starts with cleared request fields.
            idDeposito = null;
            udm = null;
            giacenzaImpostata = null;
            codiceProdotto = null;
            idProdotto = null;

            String messaggio = "";

            // Sync errors are shown with the server text. ERR: replies are shown with a fixed
            // localized message. Other messages are shown as they are, and only the created-document
            // message is treated as success.
            if (result.startsWith("Errore di sincronizzazione")) {
                Utility.mostraDialog(context.getString(R.string.attenzione), result, context, "OK");
            } else if (result.startsWith("ERR:")) {
                messaggio = context.getString(R.string.errore_rettifica_giacenza);
                try {
                    Utility.mostraDialog(context.getString(R.string.attenzione), messaggio, context, "OK");
                } catch (Exception e) {

                    Utility.mostraDialog(context.getString(R.string.attenzione), context.getString(R.string.errore_trasferimento), context, "OK");
                }
            } else if (!result.equals(context.getString(R.string.documento_creato))) {
                Utility.mostraDialog(context.getString(R.string.attenzione), result, context, "OK");
            } else {

                // On success the row is reread from the local MagazzinoArticoli table that
                // inserisciDati just updated. Its giacenzaAttuale and disponibilita are copied
                // into the in-memory row, and notifyDataSetChanged redraws the list with the new
                // stock.
                DatabaseHandler db = new DatabaseHandler(context);
                String query = "SELECT * FROM MagazzinoArticoli WHERE idProdotto = " + datiMagazzino.get(position).getAsString("idProdotto") + " AND idDeposito = " + datiMagazzino.get(position).getAsString("idDeposito");

                ContentValues magazzinoProdotto = db.getRecord(query);
                db.close();

                if (magazzinoProdotto != null) {
                    datiMagazzino.get(position).put("giacenzaAttuale", magazzinoProdotto.getAsString("giacenzaAttuale"));
                    datiMagazzino.get(position).put("disponibilita", magazzinoProdotto.getAsString("disponibilita"));
                }

                notifyDataSetChanged();
            }
        }
    }

    /**
     * Upserts each JSON record into the table. An empty array compiles no statement and writes
     * nothing.
     */
    private void inserisciDati(JSONArray records, DatabaseHandler db, AbstractTable tabella, String dataUltimaSinc, Context context) throws JSONException {

        SQLiteStatement stmt = null, updtStmt = null;

        int numeroRecord = records.length();

        for (int j = 0; j < numeroRecord; j++) {

            // Both statements are compiled once, on the first record, and reused for every record
            // with fresh bindings. The update statement's text is built from the first record
            // only.
            if (stmt == null)
                stmt = db.getReadableDatabase().compileStatement(tabella.costruisciInsertStatement());
            if (updtStmt == null)
                updtStmt = db.getReadableDatabase().compileStatement(tabella.costruisciUpdateStatement(records.getJSONObject(j)));

            stmt.clearBindings();

            updtStmt.clearBindings();

            tabella.costruisciUpdateParametri(updtStmt, records.getJSONObject(j), context);

            // insert only when no existing row was updated
            if (updtStmt.executeUpdateDelete() == 0) {

                tabella.costruisciInsertParametri(stmt, records.getJSONObject(j), context);

                stmt.executeInsert();
            }
        }

        if (stmt != null) stmt.close();
        if (updtStmt != null) updtStmt.close();
    }
}
