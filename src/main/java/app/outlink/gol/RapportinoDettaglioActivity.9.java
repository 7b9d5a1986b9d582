package app.outlink.gol;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.ListinoTestata;
import java.util.ArrayList;
import java.util.HashMap;

public class RapportinoDettaglioActivity extends GOLActivity {

    //region Variabili private

    private int idRapportino;
    private int idRapportinoDettaglio;
    private int idAttivita;

    private int idUnitaMisura;
    private int idDeposito;
    private int idCliente;

    private int idVeicolo;

    AutoCompleteTextView editTextTitolo;
    TextView spinnerAttivita;
    TextView spinnerUnitaMisura;
    EditText editTextCosto;
    EditText editTextPrezzo;
    private int idCommessa;

    ArrayList<Integer> listaMatricole = new ArrayList<Integer>();
    ArrayList<ContentValues> arrayListTipologia = new ArrayList<ContentValues>();
    ArrayList<ContentValues> arrayListUDM = new ArrayList<ContentValues>();
    private ArrayList<Integer> checkInseriti = new ArrayList<Integer>();

    ContentValues testataRapportino;
    private int idSedeCliente = 0;
    private int idProdotto = 0;
    private int positionTipologia = 0;
    private double prezzoManodopera = 0;
    private double costoManodopera = 0;
    private String regolaListino = "";
    private boolean nascosta = false;
    private double sconti = 0;
    private double prezzoListino = 0;
    private boolean soloViaggi = false;

    //endregion

    public void selezionaUnitaMisura(View view) {
        // Only descriptive row types may change the unit of measure; other types just get a
        // warning.
        if (arrayListTipologia.get(positionTipologia).getAsInteger("Descrittivo") == 1) {
            String[] lista2 = new String[arrayListUDM.size()];
            for (int i = 0; i < arrayListUDM.size(); i++) {
                ContentValues value = arrayListUDM.get(i);
                lista2[i] = value.getAsString("CodiceUDM") + " (" + value.getAsString("DescrizioneUDM") + ")";
            }
            Utility.mostraSelezioneDialog(getString(R.string.unita_misura), lista2, this, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, final int which) {
                    idUnitaMisura = arrayListUDM.get(which).getAsInteger("idUDM");
                    spinnerUnitaMisura.setText(arrayListUDM.get(which).getAsString("CodiceUDM"));

                    // The units "ore" and "h" (any case) count as hours and enable the start/stop
                    // rows. Any other unit hides them.
                    if (arrayListUDM.get(which).getAsString("CodiceUDM").toLowerCase().equals("ore") ||
                            arrayListUDM.get(which).getAsString("CodiceUDM").toLowerCase().equals("h")) {
                        if (idAttivita != 0) {
                            // Start/stop rows are inserted only once; later unit changes just show
                            // them again.
                            if (checkInseriti.size() == 0) {
                                inserisciRigheStartStop(soloViaggi);
                            }
                            mostraStartStop(soloViaggi, true);
                        }
                    } else {
                        nascondiStartStop();
                    }
                }
            });
        } else {
            Toast.makeText(this, getString(R.string.blocco_unita_misura), Toast.LENGTH_LONG).show();
        }
    }

    public void selezionaMatricola(View view) {
        Intent intent = new Intent(this, ListaMatricole.class);
        intent.putExtra("idProdotto",idProdotto);
        intent.putExtra("idRapportinoDettaglio",idRapportinoDettaglio);
        intent.putIntegerArrayListExtra("listaMatricole", listaMatricole);
        // Request code 1 identifies the serial-number selection result.
        startActivityForResult(intent, 1);
    }

    private void _impostaTitolo() {
        if (arrayListTipologia.get(positionTipologia).getAsInteger("Descrittivo") == 1) {
            DatabaseHandler _dbh = new DatabaseHandler(RapportinoDettaglioActivity.this);
            // A per-company flag; COALESCE turns a missing value into 0, which means disabled.
            ContentValues values = _dbh.getRecord("select COALESCE(associaDescAttivitaConTitoloRapp,0) AS abilitato FROM Ditte WHERE idDitta = " + Sessione.getIdDitta());
            _dbh.close();

            if (values != null && values.size() > 0 && values.getAsInteger("abilitato") == 1) {
                String titoloAttivita = "";
                if (spinnerAttivita != null && spinnerAttivita.getText() != null && spinnerAttivita.getText().toString().length() > 0) {
                    titoloAttivita = spinnerAttivita.getText().toString();

                    if (titoloAttivita.contains(" - ")) {
                        try {
                            // Keeps only the text after the first hyphen and its following space,
                            // e.g. "A01 - Montaggio" gives indexOf 4, substring(6) = "Montaggio".
                            // If this fails, the full text is kept.
                            titoloAttivita = titoloAttivita.substring(titoloAttivita.indexOf("-") + 2);
                        } catch (Exception e) {
                            // in caso di errore si mantiene il testo completo
                        }
                    }
                }

                // An empty activity text leaves the current title unchanged.
                if (titoloAttivita.length() > 0) {
                    editTextTitolo.setText(titoloAttivita);
                }
            }
        }
    }

    private void _gestioneCostoPrezzo() {

        ContentValues _tipologia = arrayListTipologia.get(positionTipologia);
        ContentValues _udm = null;

        for (int i = 0; i < arrayListUDM.size(); i++) {
            if (arrayListUDM.get(i).getAsInteger("idUDM") == idUnitaMisura) {
                _udm = arrayListUDM.get(i);
                break;
            }
        }

        boolean _materiale = _tipologia.getAsInteger("Materiale") == 1;
        boolean _servizi = _tipologia.getAsInteger("Servizi") == 1;
        boolean _lavoro = _tipologia.getAsInteger("Lavoro") == 1;
        boolean _inforAttivita = _tipologia.getAsInteger("Descrittivo") == 1;
        boolean _nonFatturabile = _tipologia.getAsInteger("nonFatturabile") == 1;
        boolean nonInserireCosti = false;
        // Reset so a rule from a previously chosen product is not applied again.
        regolaListino = "";

        DatabaseHandler _dbh = new DatabaseHandler(RapportinoDettaglioActivity.this);
        // These locals shadow the fields of the same name. Unqualified names hold the price-list
        // values, while this.costoManodopera and this.prezzoManodopera are the field values. Keep
        // the "this." prefixes where they are.
        double costoManodopera = 0;
        double costoFinito = 0;
        double prezzoManodopera = 0;

        // With no product selected, cost and price stay 0.
        if (idProdotto != 0) {
            double prezzoPreventivo = 0;
            ListinoTestata listino = new ListinoTestata();
            int idListino = listino.trovaIdListino(_dbh, idCommessa, idCliente, idAttivita);

            // The quote's unit price is read only when the product is not in the contract price
            // list. When it is non-zero, it replaces the price-list price further down.
            if (!listino.isProdottoListinoContratto(_dbh, idListino, idProdotto, idCommessa, idAttivita)) {
                ContentValues value = _dbh.getRecord("select * from OrdiniPreventiviDettaglio where idProdotto=" + idProdotto + " and idOrdinePreventivo=" + idCommessa);
                if (value != null && value.get("PrezzoVenditaUnitario") != null) {
                    try {
                        prezzoPreventivo = value.getAsDouble("PrezzoVenditaUnitario");
                    } catch (Exception e) {
                    }
                }
            }

            // The map must hold numeric strings under COSTO, COSTOFINITO, SCONTO and PREZZO, and a
            // NONINSERIRECOSTISUIRAPPORTINI entry. Otherwise the parse or equals calls below
            // throw.
            HashMap<String, String> map = listino.trovaValoriListino(_dbh, idCliente, idProdotto, idListino, idDeposito, _lavoro, this.costoManodopera, testataRapportino.getAsInteger("idOperatoreRapportino"));
            regolaListino = map.get("REGOLA");
            costoManodopera = Double.parseDouble(map.get("COSTO"));
            costoFinito = Double.parseDouble(map.get("COSTOFINITO"));
            sconti = Double.parseDouble(map.get("SCONTO"));
            nonInserireCosti = map.get("NONINSERIRECOSTISUIRAPPORTINI").equals("1");

            // For mileage refunds, a unit flagged defaultOre takes the field labour cost;
            // otherwise the vehicle's rate is used. Any exception leaves the price-list cost in
            // place.
            if (_tipologia.getAsBoolean("rimborsoKm")) {
                try {
                    if (_udm != null && _udm.get("defaultOre") != null && _udm.getAsBoolean("defaultOre")) {
                        costoManodopera = this.costoManodopera;
                        editTextCosto.setText(Utility.formatNumero(costoManodopera));
                    } else {
                        ContentValues veicolo = _dbh.getRecord("Select * from Veicoli where idVeicolo=" + idVeicolo);

                        if (veicolo != null) {
                            costoManodopera = veicolo.getAsDouble("tariffa");
                            editTextCosto.setText(Utility.formatNumero(costoManodopera));
                        }
                    }
                } catch (Exception e) {
                }
            }

            prezzoManodopera = Double.parseDouble(map.get("PREZZO"));

            if (prezzoPreventivo != 0) {
                prezzoManodopera = prezzoPreventivo;
            }
        }
        _dbh.close();

        if (_materiale || _servizi) {
            // For mileage refunds the cost was already written above, so it is not overwritten
            // here.
            if (!_tipologia.getAsBoolean("rimborsoKm")) {
                // The finished cost wins over the plain cost when it is non-zero.
                if (costoFinito != 0) {
                    editTextCosto.setText(Utility.formatNumero(costoFinito));
                } else {
                    editTextCosto.setText(Utility.formatNumero(costoManodopera));
                }
            }
            editTextPrezzo.setText(Utility.formatNumero(prezzoManodopera));
            _calcolaPrezzoDaRegolaListino();
        }

        // Descriptive rows start at zero. Labour rows then show the field price only when the user
        // lacks either economic visibility or app price permission.
        if (_inforAttivita) {
            editTextCosto.setText("0");
            editTextPrezzo.setText("0");
            if (_lavoro) {
                if(!Sessione.getTipoUtenza().isAbilitatoVisualizzazioneparteEconRapp() || !Sessione.getTipoUtenza().isAbilitatoPrezziSuApp()){
                    editTextPrezzo.setText(Utility.formatNumero(this.prezzoManodopera));
                }
            }
        }

        // Labour always takes the field cost, overriding what was set above.
        if (_lavoro) {
            editTextCosto.setText(Utility.formatNumero(this.costoManodopera));
        }

        // Non-billable or hidden rows end with zero price, list price and discount, whatever was
        // set before.
        if (_nonFatturabile || nascosta) {
            prezzoListino = 0;
            sconti = 0;
            editTextPrezzo.setText(Utility.formatNumero(0.0));
        }

        // Applied last, so this flag overrides every cost written above.
        if (nonInserireCosti) {
            editTextCosto.setText("0");
        }
    }

    public void mostraAltriDati(View view) {
        LinearLayout layoutMacchinari = (LinearLayout) findViewById(R.id.linearCommesse);

        if (layoutMacchinari.getVisibility() == View.VISIBLE) {
            layoutMacchinari.setVisibility(View.GONE);
        } else {
            layoutMacchinari.setVisibility(View.VISIBLE);
        }
    }

    public void verificaAttivitaSoggetto(View view) {
        verificaAttivitaSoggetto();
    }

    public void verificaAttivitaSoggettoBtn(View view) {
        verificaAttivitaSoggettoBtn();
    }

    public void contrattoDaModello(View v){
        if(Utility.isOnline(this)){
            // A negative client id means the client exists only locally and must be synced first.
            // Zero means no client is selected.
            if(idCliente > 0){
                final DatabaseHandler db = new DatabaseHandler(this);
                ContentValues value = db.getRecord("select count(*) as counter from OrdiniPreventivi where modello = 1");
                if (value != null && value.getAsInteger("counter") > 0) {
                    final ArrayList<ContentValues> arrayListModelli = new ArrayList<>();
                    // The array is sized by the count query and filled from a second query on the
                    // same condition.
                    String[] lista = new String[value.getAsInteger("counter")];
                    arrayListModelli.addAll(db.eseguiQuery("select * from OrdiniPreventivi where modello = 1", null));
                    for (int i = 0; i < arrayListModelli.size(); i++) {
                        lista[i] = arrayListModelli.get(i).getAsString("nomeModello");
                    }
                    db.close();
                    Utility.mostraSelezioneDialog(getResources().getString(R.string.seleziona_modello), lista, RapportinoDettaglioActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ContentValues valueControllaContrattoEsistente = db.getRecord("select * from OrdiniPreventivi where idOrdinePreventivoOriginale = " + arrayListModelli.get(which).getAsInteger("idOrdinePreventivo") + " and idAnagrafica = " + idCliente);
                            // A contract already made from this model for this client is not
                            // created again.
                            if (valueControllaContrattoEsistente == null) {
                                idCommessa = arrayListModelli.get(which).getAsInteger("idOrdinePreventivo");
                                idSedeCliente = arrayListModelli.get(which).getAsInteger("idSedeCliente");
                                int idPartitario = arrayListModelli.get(which).getAsInteger("idPartitario");

                                ContentValues valueCheckPartitario = db.getRecord("select idPartitario from Rapportini where idRapportino = " + idRapportino);

                                // If the model's ledger matches the report's, duplication goes
                                // ahead. A report with no ledger record counts as 0. Otherwise the
                                // report's ledger is changed only while it has no detail rows.
                                if (idPartitario == ((valueCheckPartitario != null) ? valueCheckPartitario.getAsInteger("idPartitario") : 0)) {
                                    callAsyncDuplicaModello();
                                } else {
                                    ArrayList<ContentValues> arrayRapportinoDettaglio = new ArrayList<ContentValues>();
                                    arrayRapportinoDettaglio.addAll(db.eseguiQuery("select * from RapportiniDettaglio where idRapportino = " + idRapportino, null));
                                    if (arrayRapportinoDettaglio.size() > 0) {
                                        Toast.makeText(RapportinoDettaglioActivity.this, getString(R.string.avviso_modello_contratto_partitario), Toast.LENGTH_LONG).show();
                                        return;
                                    } else {
                                        db.eseguiQuery("update Rapportini set idPartitario = " + idPartitario + " where idRapportino = " + idRapportino, null);
                                        callAsyncDuplicaModello();
                                    }
                                }
                            } else {
                                Toast.makeText(RapportinoDettaglioActivity.this, getResources().getString(R.string.contratto_esistente), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }else{
                if(idCliente<0){
                    Toast.makeText(this,getResources().getString(R.string.sincronizza_cliente),Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(this,getResources().getString(R.string.selezionare_cliente),Toast.LENGTH_LONG).show();
                }
            }
        }else{
            Toast.makeText(this,getResources().getString(R.string.avviso_offline),Toast.LENGTH_LONG).show();
        }
    }
}
