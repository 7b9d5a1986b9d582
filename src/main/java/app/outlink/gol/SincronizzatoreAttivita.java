/*
 * Sends the locally pending Attivita records to the aggiornaStatoAttivita SOAP operation in the
 * background, behind a modal progress dialog. The flow is the same as the other synchronizers: a
 * connectivity check, the URL and credentials from the "GOL" preferences, a required server
 * version of "9", and a compressed JSON payload built from Attivita.getAttivitaDaSincronizzare.
 * The reply is only tested for an "Er" prefix, and nothing is written to the local tables.
 * onPostExecute closes the dialog, reloads the menu, shows any error in a dialog, and may chain a
 * full Sincronizzatore.
 */
package app.outlink.gol;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import app.outlink.gol.tables.Attivita;
import app.outlink.gol.tables.DatabaseHandler;

import java.net.SocketException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SincronizzatoreAttivita extends AsyncTask<Void, Integer, String> {
    ProgressDialog progressDialog;
    /**
     * Created in _esegui and closed in doInBackground's finally; the payload query opens and
     * closes its own handler in _getDatiNuoviModificati.
     */
    DatabaseHandler myDatabaseHandler = null;

    Context context;
    boolean sincronizza;

    public SincronizzatoreAttivita(Context context, boolean sincronizza) {
        this.context = context;
        this.sincronizza = sincronizza;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is indeterminate and not cancelable, so it stays up until onPostExecute
        // cancels it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getString(R.string.attendere));
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    @Override
    protected String doInBackground(Void... params) {
        if (!Utility.isOnline(context)) {
            return context.getString(R.string.connessione_non_disponibile);
        }
        String res = "";
        try {
            res = _esegui();
        } catch (Exception e) {
            // A SocketException gets one retry; if the retry also fails, the first exception's
            // stack trace is returned.
            if (e instanceof SocketException) {
                try {
                    res = _esegui();
                } catch (Exception e1) {
                    res = Log.getStackTraceString(e);
                }
            } else {
                res = Log.getStackTraceString(e);
            }
        } finally {
            if (myDatabaseHandler != null) {
                myDatabaseHandler.close();
            }
        }
        return res;
    }

    private String getVersioneServer(String url) {
        try {
            String NAMESPACE = "app.outlink.gol";
            SoapObject request = new SoapObject(NAMESPACE, "checkVersione");
            request.addProperty("parametri", "");
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE transport = new HttpTransportSE(url + "/Sincronizzatore.asmx", 20000);
            ArrayList<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
            headerList.add(new HeaderProperty("Connection", "close"));
            String SOAP_ACTION = "app.outlink.gol/checkVersione";
            transport.call(SOAP_ACTION, envelope, headerList);
            SoapObject result = (SoapObject) envelope.bodyIn;
            return result.getProperty("checkVersioneResult").toString();
        } catch (Exception e) {
        }
        return "N.D.";
    }

    private String _esegui() throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("GOL", Context.MODE_PRIVATE);
        String URL = prefs.getString("URL", "");
        // An empty stored URL stops the run with a localized prompt to enter one.
        if (URL.matches("")) {
            return context.getString(R.string.inserire_url);
        }
        URL = Utility.testaConnessione(URL, prefs.getString("URL2", ""));
        String versioneServer = getVersioneServer(URL);
        // Only the exact server version "9" continues; "N.D." from a failed version call also
        // stops the run here.
        if (!versioneServer.equals("9")) {
            return context.getString(R.string.versioni_non_allineate) + " APP:9 ,SERVER:" + versioneServer;
        }
        if (myDatabaseHandler == null) {
            myDatabaseHandler = new DatabaseHandler(context);
        }
        String NAMESPACE = "app.outlink.gol";
        SoapObject request = new SoapObject(NAMESPACE, "aggiornaStatoAttivita");
        request.addProperty("nomeUtente", prefs.getString("mail", ""));
        request.addProperty("password", prefs.getString("password", ""));
        // The pending activities are serialized to JSON and compressed with Utility.comprimi
        // before being sent.
        request.addProperty("parametri", Utility.comprimi(_getDatiNuoviModificati().toString()));
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE transport = new HttpTransportSE(URL + "/Sincronizzatore.asmx", 70000);
        ArrayList<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
        headerList.add(new HeaderProperty("Connection", "close"));
        String SOAP_ACTION = "app.outlink.gol/aggiornaStatoAttivita";
        transport.call(SOAP_ACTION, envelope, headerList);
        Object ret = envelope.bodyIn;
        // A SOAP fault's text is returned and shown to the user.
        if (ret instanceof SoapFault) {
            return ((SoapFault) ret).faultstring;
        } else {
            SoapObject result = (SoapObject) ret;
            Object risultato = result.getProperty("aggiornaStatoAttivitaResult");
            String esito = risultato.toString();
            // Any reply not starting with "Er", including an empty one, counts as success and
            // becomes "OK". An "Er…" reply is returned verbatim for display.
            if(!esito.startsWith("Er")){
                return "OK";
            }
            return esito;
        }
    }

    /**
     * Builds {"INSERT":{Attivita:[pending records]}}; there is no UPDATE section, unlike the
     * AssDistintaBase upload.
     */
    private JSONObject _getDatiNuoviModificati() throws JSONException {
        JSONObject risultato = new JSONObject();
        DatabaseHandler db = new DatabaseHandler(context);
        JSONObject jsonInsert = new JSONObject();
        Attivita attivita = new Attivita();
        ArrayList<JSONObject> a = attivita.getAttivitaDaSincronizzare(db);
        jsonInsert.accumulate(attivita.getNomeTabella(), new JSONArray(a));
        risultato.accumulate("INSERT", jsonInsert);
        db.close();
        return risultato;
    }

    @Override
    public void onPostExecute(String result) {
        // Exceptions from cancel are ignored, so the menu reload and result handling always run.
        try {
            progressDialog.cancel();
        } catch (Exception e) {

        }
        ((GOLActivity) context).ricaricaMenu();
        if (result == null) {
            Toast.makeText(context, context.getString(R.string.non_trovato), Toast.LENGTH_LONG).show();
        } else if (!result.matches("OK")) {
            // Errors appear in a dialog through Utility.mostraDialog rather than a toast, so long
            // messages such as stack traces stay readable.
            Utility.mostraDialog("",result,context,"ok");
        } else {
            // A full Sincronizzatore runs only after success and only when the caller asked for
            // it.
            if(sincronizza) {
                new Sincronizzatore(context).execute();
            }
        }
    }
}
