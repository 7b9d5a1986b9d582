/*
 * Shows the articles with positive stock in one deposit and copies the rows whose consegna flag is
 * set into the current report's detail rows. onCreate reads the report, order, customer and
 * activity ids from the launching intent, sets the title from the deposit description and starts a
 * background task. That task sends the stocked article ids to a SOAP service and stores the
 * returned pickup dates in MagazzinoArticoli. When it finishes, it loads listaGiacenze from the
 * local database and binds it to the list. The insert button walks listaGiacenze, calls
 * inserisciRiga for each flagged row and closes the screen.
 */
package app.outlink.gol;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.ListinoTestata;
import app.outlink.gol.tables.RapportiniDettaglio;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ListaGiacenzaDeposito extends GOLActivity {

    ImageButton imageButton;
    TextView textViewTitolo;
    Button buttonInserisciMateriale;
    int idDeposito;
    private ListView listViewGiacenze;
    /**
     * Assigned only in the background task's onPostExecute, so it is null until that runs. Each
     * row carries a consegna column that the query sets to 0 and inserisciDaDeposito reads.
     */
    ArrayList<ContentValues> listaGiacenze;
    /**
     * Read from the intent in onCreate, each defaulting to 0 when the extra is absent.
     * inserisciRiga writes them into new detail rows, idAttivita only when it is not 0.
     */
    private int idRapportino, idOrdinePreventivoDettaglio, idOrdinePreventivo, idAnagrafica, idAttivita;


    protected void onCreate(Bundle b) {
        super.onCreate(b);

        setVisualizzazionePopup(20, 20);
        setContentView(R.layout.activity_lista_giacenza_depositi);
        listViewGiacenze = (ListView) findViewById(R.id.listViewGiacenze);
        imageButton = (ImageButton) findViewById(R.id.imageButton);
        textViewTitolo = (TextView) findViewById(R.id.textViewTitolo);
        buttonInserisciMateriale = (Button) findViewById(R.id.buttonInserisciMateriale);

        idDeposito = this.getIntent().getIntExtra("idDeposito", 0);
        idRapportino = this.getIntent().getIntExtra("idRapportino", 0);
        idOrdinePreventivoDettaglio = this.getIntent().getIntExtra("idOrdinePreventivoDettaglio", 0);
        idOrdinePreventivo = this.getIntent().getIntExtra("idOrdinePreventivo", 0);
        idAnagrafica = this.getIntent().getIntExtra("idAnagrafica", 0);
        idAttivita = this.getIntent().getIntExtra("idAttivita", 0);

        DatabaseHandler db = new DatabaseHandler(this.getApplicationContext());

        // Started before the title query; the list itself is filled when the task completes, not
        // in onCreate.
        callAsyncRecuperaDatePrelievo();

        String titolo = "", sql;
        ContentValues giacenza;
        sql = "SELECT descrizione FROM Depositi where idDeposito =  " + idDeposito;
        giacenza = db.getRecord(sql);
        db.close();
        // With no matching deposit, or a null description, the title stays empty.
        if (giacenza != null && giacenza.get("descrizione") != null) {
            titolo = "Articoli in giacenza nel deposito " + giacenza.getAsString("descrizione");
        }
        textViewTitolo.setText(titolo);

        imageButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });

        buttonInserisciMateriale.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                inserisciDaDeposito();
            }
        });

    }

    /**
     * Adds the whole current stock (giacenzaAttuale) of every row whose consegna flag is true as a
     * report line. Rows with a null idProdotto, which the LEFT JOIN yields for articles without a
     * product, are skipped. The screen closes afterwards even when no row was flagged.
     */
    private void inserisciDaDeposito() {
        Boolean consegna;
        for (ContentValues c : listaGiacenze) {
            consegna = c.getAsBoolean("consegna");
            if (consegna && c.getAsInteger("idProdotto") != null) {
                inserisciRiga(c.getAsInteger("idProdotto"), c.getAsFloat("giacenzaAttuale"), 0);
            }
        }
        finish();
    }


    /**
     * Adds Quantita of a product to report idRapportino. If the report already has a detail row
     * for that product, only its Quantita grows: 3 stored plus 2 gives 5, and prices are left as
     * they are. Otherwise a new RapportiniDettaglio row is built from the intent ids, with prices
     * from the price list. noRigaInStampa is stored as given.
     */
    private void inserisciRiga(int idProdotto, float Quantita, int noRigaInStampa) {
        DatabaseHandler db = new DatabaseHandler(this);

        ContentValues c, prodotto, valoriNuovo;

        prodotto = db.getRecord("Select CodiceProdotto,Prodotto,idUDM from Prodotti where idProdotto = " + idProdotto);

        c = db.getRecord("select * from RapportiniDettaglio " +
                "where idProdotto = " + idProdotto + " and idRapportino = " + idRapportino);
        if (c != null) {
            int idRapportinoDettaglio = c.getAsInteger("idRapportinoDettaglio");
            float quantitaDb = c.getAsFloat("Quantita");
            float quantitaNew = quantitaDb + Quantita;

            String sql = "update RapportiniDettaglio " +
                    "set Quantita = " + quantitaNew + " where idRapportinoDettaglio = " + idRapportinoDettaglio;

            db.eseguiQuery(sql);
        } else {
            valoriNuovo = new ContentValues();
            valoriNuovo.put("idRapportinoDettaglio", db.getProssimoId(new RapportiniDettaglio()));
            valoriNuovo.put("idRapportino", idRapportino);
            valoriNuovo.put("idOrdinePreventivo", idOrdinePreventivo);
            valoriNuovo.put("idOrdinePreventivoDettaglio", idOrdinePreventivoDettaglio);
            valoriNuovo.put("idAnagrafica", idAnagrafica);
            // When idAttivita is 0 the column is left out of the row entirely.
            if (idAttivita != 0) {
                valoriNuovo.put("idAttivita", idAttivita);
            }
            valoriNuovo.put("noRigaInStampa", noRigaInStampa);
            // Expense type is the company's material type (Materiale = 1), taken from the row
            // getRecord returns; 0 is stored when there is none.
            c = db.getRecord("Select idTipologiaSpesa from TipologiaSpese where idDitta = " + Sessione.getIdDitta() + " and Materiale = 1");
            if (c != null) {
                valoriNuovo.put("idTipologiaSpese", c.getAsInteger("idTipologiaSpesa"));
            } else {
                valoriNuovo.put("idTipologiaSpese", 0);
            }

            valoriNuovo.put("Titolo", prodotto.getAsString("CodiceProdotto") + " - " + prodotto.getAsString("Prodotto"));
            valoriNuovo.put("Dettaglio", "");
            valoriNuovo.put("idUDM", prodotto.getAsInteger("idUDM"));
            valoriNuovo.put("Quantita", Quantita);

            ListinoTestata listino = new ListinoTestata();
            // The price list chosen for this order, customer and activity drives both the contract
            // check and the price lookup below.
            int idListinoTestata = listino.trovaIdListino(db, idOrdinePreventivo, idAnagrafica, idAttivita);

            int idDepositoRapportino = 0;
            int idOperatore = 0;
            c = db.getRecord("Select idDeposito,idOperatoreRapportino from Rapportini where idRapportino=" + idRapportino);
            // The report's deposit and operator feed only the price-list lookup. A missing or null
            // value makes getAsInteger return null, unboxing then throws, and the catch leaves the
            // value at 0.
            if (c != null) {
                try {
                    idDepositoRapportino = c.getAsInteger("idDeposito");
                } catch (Exception e) {
                }
                try {
                    idOperatore = c.getAsInteger("idOperatoreRapportino");
                } catch (Exception e) {
                }

            }

            double prezzoVendita = 0;

            boolean contratto = listino.isProdottoListinoContratto(db, idListinoTestata, idProdotto, idOrdinePreventivo, idAttivita);
            // For products not covered by a contract price list, the unit sale price of the
            // matching order detail row becomes an override. It stays 0 when absent or unreadable.
            if (!contratto) {
                c = db.getRecord("select * from OrdiniPreventiviDettaglio where idProdotto=" + idProdotto + " and idOrdinePreventivoDettaglio=" + idOrdinePreventivoDettaglio);
                if (c != null && c.get("PrezzoVenditaUnitario") != null) {
                    try {
                        prezzoVendita = c.getAsDouble("PrezzoVenditaUnitario");
                    } catch (Exception e) {
                    }
                }
            }
            HashMap<String, String> valoriApplicati = listino.trovaValoriListino(db, idAnagrafica, idProdotto, idListinoTestata, idDepositoRapportino, false, 0, idOperatore);

            String regola = "";
            double prezzo = 0;
            double prezzoDaApplicare = 0;
            double prezzoFinale = 0;
            double costo = 0;
            double costoFinito = 0;
            double sconto = 0;


            regola = valoriApplicati.get("REGOLA");
            // The map values are strings. COSTO, COSTOFINITO, SCONTO and PREZZO must all be
            // present and numeric, or parseDouble throws.
            costo = Double.parseDouble(valoriApplicati.get("COSTO"));
            costoFinito = Double.parseDouble(valoriApplicati.get("COSTOFINITO"));
            sconto = Double.parseDouble(valoriApplicati.get("SCONTO"));
            prezzo = Double.parseDouble(valoriApplicati.get("PREZZO"));
            prezzoFinale = Utility.calcolaPrezzoDaCostoConRegola(regola, costo, prezzo);
            // The percentage discount applies only when a pricing rule exists: a final price of
            // 200 with sconto 10 gives 200 - 20 = 180. With an empty rule the final price is used
            // undiscounted.
            if (!regola.equals("") && sconto != 0) {
                prezzoDaApplicare = prezzoFinale - ((prezzoFinale * sconto) / 100);
            } else {
                prezzoDaApplicare = prezzoFinale;
            }
            // A non-zero order price from above replaces the computed price, discount included.
            if (prezzoVendita != 0) {
                prezzoDaApplicare = prezzoVendita;
            }
            valoriNuovo.put("prezzoVendita", prezzoDaApplicare);
            valoriNuovo.put("prezzoListino", 0d);
            valoriNuovo.put("sconti", sconto);
            // Purchase price prefers the finished cost and falls back to the plain cost when the
            // finished cost is 0.
            if (costoFinito != 0) {
                valoriNuovo.put("prezzoAcquisto", costoFinito);
            } else {
                valoriNuovo.put("prezzoAcquisto", costo);
            }
            valoriNuovo.put("idProdotto", idProdotto);
            valoriNuovo.put("rimborso", 0);
            valoriNuovo.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
            // The line's operator is the logged-in contact from the session, not the report
            // operator read above.
            valoriNuovo.put("idOperatore", Sessione.getidContatto());

            db.insert(new RapportiniDettaglio(), valoriNuovo);
        }
        db.close();
    }


    /**
     * Runs the pickup-date refresh off the UI thread behind a non-cancelable, indeterminate
     * progress dialog. It then rebuilds the stock list on the UI thread whatever the outcome.
     */
    private void callAsyncRecuperaDatePrelievo() {
        new AsyncTask<Void, Integer, String>() {

            ProgressDialog pd = null;
            Context ctx = ListaGiacenzaDeposito.this;
            SharedPreferences pref = getSharedPreferences("GOL", MODE_PRIVATE);

            @Override
            protected String doInBackground(Void... params) {

                String outputMsg = "";
                try {
                    URL url = null;
                    String urlString = pref.getString("URL", "");
                    // A stored URL containing "http:" is switched to https. String.replace changes
                    // every "http" occurrence in it.
                    if (urlString.contains("http:")) {
                        urlString = urlString.replace("http", "https");
                    }
                    String WSDL_TARGET_NAMESPACE = "app.outlink.gol";
                    String SOAP_ACTION = "app.outlink.gol/getDatePrelievoMagazzino";
                    String METHOD_NAME = "getDatePrelievoMagazzino";

                    outputMsg = "";
                    url = new URL(urlString);
                    URLConnection connection = null;
                    connection = url.openConnection();
                    connection.setConnectTimeout(3000);
                    connection.setReadTimeout(5000);

                    DatabaseHandler db = new DatabaseHandler(ctx);
                    // Only articles with positive stock in this deposit are sent. With none, the
                    // task returns an ERR: message, which onPostExecute shows.
                    String query = "SELECT idMagazzinoArticoli FROM MagazzinoArticoli where idDeposito =" + idDeposito + " AND giacenzaAttuale > 0";
                    ArrayList<ContentValues> lista = db.eseguiQuery(query);
                    db.close();
                    if (lista.size() <= 0) {
                        return "ERR:Non ci sono articoli giacenti";
                    }
                    String idProdottoString = "";
                    for (ContentValues v : lista) {
                        idProdottoString += v.getAsString("idMagazzinoArticoli") + ";";
                    }


                    // Drops the trailing separator: articles 5 and 9 give "5;9;" and then "5;9".
                    // The list is known to be non-empty here.
                    idProdottoString = idProdottoString.substring(0, idProdottoString.length() - 1);


                    SoapObject Request = new SoapObject(WSDL_TARGET_NAMESPACE, METHOD_NAME);
                    Request.addProperty("idMagazzinoArticoli", idProdottoString);
                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    // Makes ksoap2 serialize the request in the form a .NET web service expects.
                    envelope.dotNet = true;

                    envelope.setOutputSoapObject(Request);

                    // The endpoint is the configured base URL plus /Sincronizzatore.asmx, with a
                    // 70 second timeout.
                    HttpTransportSE androidHttpTransport = new HttpTransportSE(url + "/Sincronizzatore.asmx", 70000);

                    List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
                    headerList.add(new HeaderProperty("Connection", "close"));
                    androidHttpTransport.call(SOAP_ACTION, envelope, headerList);

                    Object result;

                    result = envelope.bodyIn;

                    // A SOAP fault returns its fault string without the ERR: prefix, so
                    // onPostExecute shows no dialog for it.
                    if (result instanceof SoapFault) {
                        return ((SoapFault) result).faultstring;
                    } else {
                        SoapObject resultXMLsoap = (SoapObject) result;
                        String resultsString = resultXMLsoap.getProperty(METHOD_NAME + "Result").toString();

                        db = new DatabaseHandler(this.ctx);
                        try {

                        // The reply is a JSON object keyed by article id string. Each sent id that
                        // has a key gets its dataPrelievo set to that value, escaped as an SQL
                        // string literal. Ids missing from the reply are left unchanged.
                        JSONObject jresultArray = new JSONObject(resultsString);

                        ContentValues dati = new ContentValues();
                        String[] ids = idProdottoString.split(";");
                        for (String stringID : ids) {
                            if (jresultArray.has(stringID)) {
                                query = "UPDATE MagazzinoArticoli SET dataPrelievo = " + DatabaseUtils.sqlEscapeString(jresultArray.getString(stringID)) + " WHERE idMagazzinoArticoli = " + stringID;
                                db.eseguiQuery(query);
                            }

                        }
                        } finally {
                            // Closes the handler even when JSON parsing or an update fails; the
                            // exception then reaches the outer catch.
                            db.close();
                        }


                        // An empty string means success.
                        return outputMsg;

                    }

                } catch (Exception e) {
                    e.printStackTrace();

                    // Any failure yields plain "ERR", which lacks the colon and so shows no
                    // dialog.
                    return "ERR";
                }
            }

            @Override
            protected void onPreExecute() {
                pd = new ProgressDialog(ctx);
                pd.setMax(100);
                pd.setTitle(ctx.getResources().getString(R.string.recupero_dati));
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pd.setCancelable(false);
                pd.setIndeterminate(true);
                pd.show();

            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                pd.cancel();
                // Only messages prefixed with ERR: are shown, with the prefix removed.
                if (result.startsWith("ERR:")) {
                    Utility.mostraDialog(getString(R.string.errore), result.replace("ERR:", ""), ListaGiacenzaDeposito.this, "OK");
                }
                DatabaseHandler db = new DatabaseHandler(getApplicationContext());

                // The list is reloaded from the local table even after an error, newest pickup
                // date first. consegna starts at 0 for every row, and the LEFT JOIN keeps articles
                // without a product, giving them a null idProdotto.
                listaGiacenze = db.eseguiQuery("SELECT Prodotti.idProdotto, idMagazzinoArticoli, CodiceProdotto, Prodotto, giacenzaAttuale, 0 as consegna " +
                        " FROM MagazzinoArticoli " +
                        "LEFT JOIN Prodotti ON Prodotti.idProdotto = MagazzinoArticoli.idProdotto " +
                        " WHERE idDeposito = " + idDeposito +
                        " AND COALESCE(giacenzaAttuale, 0) > 0 ORDER BY MagazzinoArticoli.dataPrelievo DESC ");

                db.close();
                BaseAdapterListaGiacenze adapter = new BaseAdapterListaGiacenze(ListaGiacenzaDeposito.this, listaGiacenze);
                listViewGiacenze.setAdapter(adapter);
            }
        }.execute();

    }

}
