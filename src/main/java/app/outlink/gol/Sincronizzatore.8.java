package app.outlink.gol;

import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import app.outlink.gol.tables.DatabaseHandler;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class Sincronizzatore extends AsyncTask<Void, Integer, String> {
    private int idAttivitaAggiornamentoRapportini;
    private int idSoggettoAttivitaMappa;

    public int getIdAttivitaAggiornamentoRapportini() {
        return idAttivitaAggiornamentoRapportini;
    }

    public void setIdAttivitaAggiornamentoRapportini(int idAttivitaAggiornamentoRapportini) {
        this.idAttivitaAggiornamentoRapportini = idAttivitaAggiornamentoRapportini;
    }

    public int getIdSoggettoAttivitaMappa() {
        return idSoggettoAttivitaMappa;
    }

    public void setIdSoggettoAttivitaMappa(int idSoggettoAttivitaMappa) {
        this.idSoggettoAttivitaMappa = idSoggettoAttivitaMappa;
    }

    private static void eliminaAttivita(JSONArray attivita, DatabaseHandler dh){
        try{
            // A missing or non-integer "idAttivita" stops the loop at that entry, and rows already
            // deleted stay deleted.
            for(int i = 0; i<attivita.length(); i++){
                JSONObject tempJson = attivita.getJSONObject(i);
                int idAttivita = tempJson.getInt("idAttivita");
                SQLiteDatabase db = dh.getReadableDatabase();
                // The id comes from getInt, so only a number is ever concatenated into the
                // statement.
                String deleteQuery = "Delete from Attivita where idAttivita = "+idAttivita;
                db.execSQL(deleteQuery);
            }
        }
        catch (JSONException e) {

        }
    }

    /**
     * Non-static inner class, so it can call the enclosing task's publishProgress.
     */
    private class ProgressHttpTransportSE extends HttpTransportSE{

        public ProgressHttpTransportSE(String str) {
            super(str);
        }

        public ProgressHttpTransportSE(String str, int i) {
            super(str, i);
        }

        public ProgressHttpTransportSE(String str, int i, int i1) {
            super(str, i, i1);
        }

        public ProgressHttpTransportSE(Proxy proxy, String str) {
            super(proxy, str);
        }

        public ProgressHttpTransportSE(Proxy proxy, String str, int i) {
            super(proxy, str, i);
        }

        public ProgressHttpTransportSE(Proxy proxy, String str, int i, int i1) {
            super(proxy, str, i, i1);
        }

        @Override
        public List call(String targetNamespace, SoapEnvelope envelope, List headers) throws IOException, XmlPullParserException {
            if(progress!=null) {
                // Negative values mark transfer stages rather than percentages: -10 before the
                // request, -5 when the response starts parsing, -1 after the call returns.
                publishProgress(-10);
            }
            List rv = super.call(targetNamespace, envelope, headers);
            if(progress!=null) {
                publishProgress(-1);
            }
            return rv;
        }

        @Override
        protected void parseResponse(SoapEnvelope envelope, InputStream is) throws XmlPullParserException, IOException {
            if(progress!=null) {
                // This override runs from within super.call, so a listener sees -10, then -5, then
                // -1.
                publishProgress(-5);
            }
            super.parseResponse(envelope, is);
        }

        /**
         * While this is null, no stage markers are published.
         */
        private ProgressDialog progress = null;

        public ProgressDialog getProgress() {
            return progress;
        }

        public void setProgress(ProgressDialog progress) {
            this.progress = progress;
        }
    }
}
