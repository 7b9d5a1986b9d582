package app.outlink.gol;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.ListinoTestata;
import java.util.ArrayList;

/**
 * Form for creating or editing one RapportiniDettaglio row. It restores commessa, detail,
 * activity, tipologia, unit and cost centre selections from the database before saving.
 */
public class RapportinoDettaglioActivity extends GOLActivity {

    TextView spinnerCommessa;
    TextView spinnerDettaglioCommessa;
    TextView spinnerAttivita;
    TextView spinnerTipologia;
    TextView spinnerUnitaMisura;

    AutoCompleteTextView editTextTitolo;

    EditText editTextDescrizione, editTextQuantita,
            editTextNote, editTextCosto, editTextPrezzo,editTextOre,editTextMinuti,editTextPercSvolgimento;

    CheckBox checkBoxConclusa;
    CheckBox checkBoxEsito;
    CheckBox checkBoxResponsabili;
    CheckBox checkBoxRimborso;

    ArrayList<ContentValues> arrayListCommesse = new ArrayList<>();
    ArrayList<ContentValues> arrayListDettagliCommesse = new ArrayList<>();
    ArrayList<ContentValues> arrayListAttivita = new ArrayList<>();
    ArrayList<ContentValues> arrayListTipologia = new ArrayList<>();
    ArrayList<ContentValues> arrayListUDM = new ArrayList<>();

    private int idCommessa;
    private int idDettaglioCommessa;
    private int idRapportino;

    /**
     * A value of 0 means no product is linked.
     */
    private int idProdotto = 0;
    private int idTipologia;
    private int positionTipologia = 0;
    private double costoManodopera=0;
    private int idCliente;
    private int idUnitaMisura;
    private int idDeposito;
    private String codProdotto = "";
    private String regolaListino = "";
    private boolean nascosta = false;

    ContentValues testataRapportino;
    private int idAttivita;

    ContentValues datiModifica = null;

    TextView textViewCodProdotto;
    LinearLayout buttonDepositi;
    LinearLayout linearOreMinuti;
    private int idRapportinoDettaglio;

    private double sconti = 0.0;
    private double prezzoListino = 0.0;

    private TextView spinnerCDC = null;
    private int idCentroDiCosto = 0;
    ArrayList<ContentValues> arrayListCentriDiCosto = new ArrayList<>();
    /**
     * A value of -1 means no cost centre list entry has been matched.
     */
    private int positionCentroDiCosto = -1;


    private void popolaDettaglioCommessa(){

        // Reset first, so that when the query returns no rows the detail stays at 0 with blank
        // text.
        idDettaglioCommessa=0;
        spinnerDettaglioCommessa.setText("");

        DatabaseHandler dHandler = new DatabaseHandler(this);
        arrayListDettagliCommesse =
                dHandler.eseguiQuery("select * from OrdiniPreventivi inner join OrdiniPreventiviDettaglio on OrdiniPreventivi.idOrdinePreventivo=OrdiniPreventiviDettaglio.idOrdinePreventivo " +
                        "LEFT JOIN CentriDiCosto on CentriDiCosto.idCentroDiCosto = OrdiniPreventiviDettaglio.idCentroDiCosto "+
                        " where OrdiniPreventiviDettaglio.idOrdinePreventivo="+idCommessa+
                        " and ((OrdiniPreventiviDettaglio.idTipoCommessa=2 or coalesce(OrdiniPreventiviDettaglio.semaforo, '') <>'ROSSO' or COALESCE(possInsRapp,0)=1) and (tipoRiga=0 or tipoRiga IS NULL))",null);

        dHandler.close();

        if(arrayListDettagliCommesse.size()>0){
            // With at least one row, the first one is preselected.
            idDettaglioCommessa = arrayListDettagliCommesse.get(0).getAsInteger("idOrdinePreventivoDettaglio");
            spinnerDettaglioCommessa.setText(Utility.getTestoDettaglioOrdine(arrayListDettagliCommesse.get(0),
                    RapportinoDettaglioActivity.this));

            // The detail's cost centre replaces the current one only when the CENCO section is
            // active and an activity is already selected. A missing or empty idCentroDiCosto
            // clears it.
            if(Utility.verificaSezioneOpzionaleAttiva("CENCO",RapportinoDettaglioActivity.this)&& idAttivita!=0){
                if(arrayListDettagliCommesse.get(0).get("idCentroDiCosto")!=null&&!arrayListDettagliCommesse.get(0).getAsString("idCentroDiCosto").equals("")){
                    idCentroDiCosto = arrayListDettagliCommesse.get(0).getAsInteger("idCentroDiCosto");
                    spinnerCDC.setText(arrayListDettagliCommesse.get(0).getAsString("Nome"));
                }
                else{
                    idCentroDiCosto = 0;
                    spinnerCDC.setText("");
                }
            }
        }
    }


    private void popolaAttivita(ContentValues dati){

        idAttivita=0;
        spinnerAttivita.setText("");

        DatabaseHandler dHandler = new DatabaseHandler(this);

        // When editing an existing row, its own activity stays selectable even if it is already
        // concluded. For a new row, any activity already used in the same rapportino stays
        // selectable instead.
        if(idRapportinoDettaglio != 0) {
            arrayListAttivita = dHandler.eseguiQuery("select Attivita.*, ScadenziarioSoggetti.nome, CentriDiCosto.nome as nomeCentro  " +
                    "from Attivita " +
                    " left join CentriDiCosto on CentriDiCosto.idCentroDiCosto = Attivita.idCentroDiCosto " +
                    " left join ScadenziarioSoggetti on Attivita.idSoggetto = ScadenziarioSoggetti.idSoggetto" +
                    " where Attivita.idOrdinePreventivoDettaglio=" + idDettaglioCommessa
                    + " and (Attivita.Conclusa=0 or Attivita.idAttivita=(select idAttivita from RapportiniDettaglio where idRapportinoDettaglio="+idRapportinoDettaglio+"))", null);
        }
        else{
            arrayListAttivita = dHandler.eseguiQuery("select Attivita.*, ScadenziarioSoggetti.nome, CentriDiCosto.nome as nomeCentro  " +
                    "from Attivita" +
                    " left join CentriDiCosto on CentriDiCosto.idCentroDiCosto = Attivita.idCentroDiCosto " +
                    " left join ScadenziarioSoggetti on Attivita.idSoggetto = ScadenziarioSoggetti.idSoggetto" +
                    " where Attivita.idOrdinePreventivoDettaglio=" + idDettaglioCommessa
                    + " and (Attivita.Conclusa=0 or Attivita.idAttivita IN(select idAttivita FROM RapportiniDettaglio where idRapportino = "+idRapportino+"))", null);

        }
        dHandler.close();

        for(int i = 0; i < arrayListAttivita.size(); i++){

            String cod = arrayListAttivita.get(i).getAsString("codTicket");

            // The literal text "null" is treated like a missing code, as is an empty string.
            if(cod != null){

                if(!cod.equals("") && !cod.equals("null")){

                    String desc = arrayListAttivita.get(i).getAsString("Descrizione");


                    String tmpDesc = cod+ " - " + desc;
                    arrayListAttivita.get(i).put("Descrizione",tmpDesc);

                }
            }

            // Any failure while adding the subject name is ignored, and the description keeps only
            // the ticket prefix. For example, code "T12" and description "Check" give "T12 -
            // Check".
            try{

                String idSoggetto = arrayListAttivita.get(i).getAsString("idSoggetto");
                String nomeSoggetto = arrayListAttivita.get(i).getAsString("nome");

                if(idSoggetto != null){

                    if(!idSoggetto.equals("") && !idSoggetto.equals("null")){

                        if(nomeSoggetto != null && !nomeSoggetto.equals("") && !nomeSoggetto.equals("null")){

                            String desc = arrayListAttivita.get(i).getAsString("Descrizione");

                            String tmpDesc = desc+ " ("+getString(R.string.soggetto)+": " + nomeSoggetto+")";
                            arrayListAttivita.get(i).put("Descrizione",tmpDesc);

                        }
                    }
                }
            }
            catch (Exception e){}

        }

        ContentValues tempValues = new ContentValues();
        tempValues.put("idAttivita", 0);
        tempValues.put("Descrizione","");

        // The blank entry with idAttivita 0 is always put at index 0, so when no saved data is
        // passed the else branch below always picks this blank entry and leaves idAttivita at 0.
        arrayListAttivita.add(0,tempValues);

        if(dati!=null){

            for(int i=0;i<arrayListAttivita.size();i++){

                ContentValues val = arrayListAttivita.get(i);

                // A saved row with no idAttivita never matches. idAttivita then stays 0 and the
                // spinner stays blank. Only the first match is used.
                if(val.getAsInteger("idAttivita").equals(dati.getAsInteger("idAttivita"))) {

                    idAttivita = val.getAsInteger("idAttivita");
                    spinnerAttivita.setText(setActivityText(val.getAsString("Descrizione"),RapportinoDettaglioActivity.this));

                    if(Utility.verificaSezioneOpzionaleAttiva("CENCO",RapportinoDettaglioActivity.this)){
                        if(val.get("idCentroDiCosto")!=null && !val.getAsString("idCentroDiCosto").equals("")){
                            idCentroDiCosto = val.getAsInteger("idCentroDiCosto");
                            spinnerCDC.setText(val.getAsString("nomeCentro"));
                        }
                    }

                    return;
                }
            }

        } else {

            if (arrayListAttivita.size() > 0) {
                idAttivita = arrayListAttivita.get(0).getAsInteger("idAttivita");
                spinnerAttivita.setText(setActivityText(arrayListAttivita.get(0).getAsString("Descrizione"),RapportinoDettaglioActivity.this));

                if(Utility.verificaSezioneOpzionaleAttiva( "CENCO", RapportinoDettaglioActivity.this)) {
                    ContentValues val = arrayListAttivita.get(0);
                    if (val.get("idCentroDiCosto") != null && !val.getAsString("idCentroDiCosto").equals("")) {
                        idCentroDiCosto = val.getAsInteger("idCentroDiCosto");
                        spinnerCDC.setText(val.getAsString("nomeCentro"));
                    }
                }
            }

        }


    }

    private void impostaValoriModificati(){
        findViewById(R.id.linearContainer).requestFocus();
        DatabaseHandler dHandler = new DatabaseHandler(this);
        ContentValues filtri = new ContentValues();

        filtri.put("idRapportinoDettaglio", idRapportinoDettaglio);

        ArrayList<ContentValues> dettMod = dHandler.eseguiQuery("select RapportiniDettaglio.*, Prodotti.CodiceProdotto from RapportiniDettaglio " +
                "left join Prodotti on RapportiniDettaglio.idProdotto=Prodotti.idProdotto where idRapportinoDettaglio="+idRapportinoDettaglio ,null);

        // If no row exists for idRapportinoDettaglio, nothing on the form changes.
        if(dettMod.size()>0){
            datiModifica=dettMod.get(0);
            ContentValues tempDetMod = datiModifica;
            try{
                // If noRigaInStampa is null, unboxing throws and the exception is ignored, so
                // nascosta keeps its previous value.
                nascosta = tempDetMod.getAsBoolean("noRigaInStampa");
            }
            catch (Exception e){}
            ArrayList<ContentValues> att = dHandler.eseguiQuery("select * from Attivita where idAttivita="+datiModifica.getAsInteger("idAttivita"),null);

            if(att.size()>0){

                ContentValues attMod = att.get(0);
                if(attMod.get("EsitoAttivita") != null && attMod.getAsInteger("EsitoAttivita") == 1 ) {

                    checkBoxEsito.setChecked(true);

                } else {

                    checkBoxEsito.setChecked(false);
                }

                // A null avvisoResponsabili makes the comparison throw, and the checkbox is then
                // left as it was.
                try {

                    if(attMod.getAsInteger("avvisoResponsabili") == 1){
                        checkBoxResponsabili.setChecked(true);
                    } else{
                        checkBoxResponsabili.setChecked(false);
                    }
                }
                catch (Exception e){}

                // The concluded checkbox is only ever set here, never cleared.
                if(attMod.get("Conclusa") != null && attMod.getAsInteger("Conclusa") == 1 ) {

                    checkBoxConclusa.setChecked(true);

                }

                if(attMod.getAsString("Annotazioni")!=null){

                    editTextNote.setText(attMod.getAsString("Annotazioni"));
                }
            }

            for(int i=0;i<arrayListCommesse.size();i++){
                ContentValues val = arrayListCommesse.get(i);

                // If the saved commessa is not in the list, idCommessa keeps its previous value
                // and the spinner text is not changed.
                if(val.getAsInteger("idOrdinePreventivo").equals(datiModifica.getAsInteger("idOrdinePreventivo"))) {
                    idCommessa = val.getAsInteger("idOrdinePreventivo");
                    String textCommessa = val.getAsString("cuv") + " - " +val.getAsString("OrdinePreventivo");
                    spinnerCommessa.setText(textCommessa);
                    break;
                }
            }

            // This order matters. popolaDettaglioCommessa preselects the first detail row. The
            // saved detail id then overrides it. popolaAttivita must run after that, because its
            // query filters on idDettaglioCommessa.
            popolaDettaglioCommessa();

            // The saved detail id wins even when that row is not in the filtered list. In that
            // case the spinner keeps the text of the first row.
            if(datiModifica.get("idOrdinePreventivoDettaglio")!=null){
                idDettaglioCommessa = datiModifica.getAsInteger("idOrdinePreventivoDettaglio");
            }

            for(int i=0;i<arrayListDettagliCommesse.size();i++){
                ContentValues val = arrayListDettagliCommesse.get(i);

                if(val.getAsInteger("idOrdinePreventivoDettaglio").equals(datiModifica.getAsInteger("idOrdinePreventivoDettaglio"))) {
                    idDettaglioCommessa = val.getAsInteger("idOrdinePreventivoDettaglio");
                    spinnerDettaglioCommessa.setText(Utility.getTestoDettaglioOrdine(val,
                            RapportinoDettaglioActivity.this));
                    break;
                }
            }

            popolaAttivita(datiModifica);

            for(int i=0;i<arrayListTipologia.size();i++){
                ContentValues val = arrayListTipologia.get(i);

                // The saved row stores this id under idTipologiaSpese, and the list key is
                // idTipologiaSpesa.
                if(val.getAsInteger("idTipologiaSpesa").equals(datiModifica.getAsInteger("idTipologiaSpese"))) {
                    idTipologia = val.getAsInteger("idTipologiaSpesa");
                    positionTipologia = i;
                    spinnerTipologia.setText(val.getAsString("TipologiaSpesa"));
                    break;
                }
            }

            popolaUnitaMisura();

            for(int i=0;i<arrayListUDM.size();i++){
                ContentValues val = arrayListUDM.get(i);

                if(val.getAsInteger("idUDM").equals(datiModifica.getAsInteger("idUDM"))) {

                    idUnitaMisura = val.getAsInteger("idUDM");
                    spinnerUnitaMisura.setText(val.getAsString("CodiceUDM"));
                    break;
                }
            }

            editTextDescrizione.setText(datiModifica.getAsString("Dettaglio"));
            ///Qta

            editTextQuantita.setText(Utility.formatNumero(datiModifica.getAsDouble("Quantita")));

            // When the hours/minutes row is visible, Quantita is also shown split into hours and
            // minutes.
            if(linearOreMinuti.getVisibility()==View.VISIBLE){
                String durata = datiModifica.getAsDouble("Quantita")+"";

                editTextOre.setText(Utility.getOra(durata));
                editTextMinuti.setText(Utility.getMinuti(durata));
            }

            editTextTitolo.setText(datiModifica.getAsString("Titolo"));
            editTextCosto.setText( Utility.formatNumero(datiModifica.getAsDouble("prezzoAcquisto")));
            editTextPrezzo.setText( Utility.formatNumero(datiModifica.getAsDouble("prezzoVendita")));

            // The literal string "null" is skipped like a real null, and idProdotto then keeps its
            // previous value, 0 if never set.
            if(datiModifica.get("idProdotto")!=null&&!datiModifica.getAsString("idProdotto").equals("null")){
                idProdotto = datiModifica.getAsInteger("idProdotto");
            }

            codProdotto = datiModifica.getAsString("CodiceProdotto");



            // CodiceProdotto comes from a left join, so it is null when the row has no product.
            // The depositi button is then left untouched.
            if(codProdotto!=null){
                String codProdottoPrimario = "Cod. " + codProdotto;
                textViewCodProdotto.setText(codProdottoPrimario);
                buttonDepositi.setVisibility(View.VISIBLE);
                final DatabaseHandler innerDatabase = new DatabaseHandler(getApplicationContext());
                // The product record is read once here and captured by the listener, so later
                // changes to idProdotto do not affect it.
                final ContentValues recProd = innerDatabase.getRecord("select Prodotti.*, Prodotti.Descrizione from Prodotti where Prodotti.idProdotto="+idProdotto);
                innerDatabase.close();
                buttonDepositi.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent ev) {
                        apriGestioneDepositi(recProd);
                        // Returning false leaves the touch event unconsumed.
                        return false;
                    }
                });
            }


            if(datiModifica.get("prezzoListino")!=null&&!datiModifica.getAsString("prezzoListino").equals("null")){
                prezzoListino = datiModifica.getAsDouble("prezzoListino");
            }

            if(datiModifica.get("sconti")!=null&&!datiModifica.getAsString("sconti").equals("null")){
                sconti = datiModifica.getAsDouble("sconti");
            }


            if(datiModifica.get("rimborso") != null && !datiModifica.getAsString("rimborso").equals("null")){

                // Only a stored value of exactly 1 checks the box. A null or "null" value leaves
                // the checkbox as it was.
                checkBoxRimborso.setChecked(datiModifica.getAsInteger("rimborso") == 1);
            }

            if(datiModifica.getAsString("percentualeSvolgimento") != null && !datiModifica.getAsString("percentualeSvolgimento").equals("null")) {
                editTextPercSvolgimento.setText(datiModifica.getAsString("percentualeSvolgimento"));
            }

            ListinoTestata listinoRec = new ListinoTestata();

            // This must run after idCommessa and idAttivita have been restored above, because both
            // feed the listino lookup. It also requires testataRapportino to be set.
            int idListino = listinoRec.trovaIdListino(dHandler, idCommessa, idCliente, idAttivita);
            regolaListino = (String) listinoRec.trovaValoriListino(dHandler, idCliente, idProdotto, idListino, idDeposito, false, costoManodopera, testataRapportino.getAsInteger("idOperatoreRapportino")).get("REGOLA");

            // A cost centre that matches the saved row overrides the one taken from the activity
            // in popolaAttivita. If none matches, that one stays and positionCentroDiCosto is not
            // changed.
            if (Utility.verificaSezioneOpzionaleAttiva("CENCO", this)) {
                for (int i = 0; i < arrayListCentriDiCosto.size(); i++) {
                    ContentValues val = arrayListCentriDiCosto.get(i);
                    if (val.getAsInteger("idCentroDiCosto").equals(datiModifica.getAsInteger("idCentroDiCosto"))) {
                        idCentroDiCosto = val.getAsInteger("idCentroDiCosto");
                        positionCentroDiCosto = i;
                        spinnerCDC.setText(val.getAsString("Nome"));
                        break;
                    }
                }
            }

            dHandler.close();
        }
    }

    public void salva(View v) {

        //Verifica dettaglio prezzo 0
        if (Sessione.getAppSettingsDitta().equals("Ferruzzi")&&idAttivita!=0
                && (editTextPrezzo.getText().toString().equals("0")||editTextPrezzo.getText().toString().equals(""))) {
            DatabaseHandler db = new DatabaseHandler(this);
            ContentValues dettaglioAttivita = db.getRecord("Select * from Attivita where idAttivita=" + idAttivita);

            db.close();
            boolean verificaInGaranzia;
            if (dettaglioAttivita != null) {
                // A missing or unreadable CampoAgg1 counts as not in warranty, so the confirmation
                // is shown.
                try {
                    verificaInGaranzia = dettaglioAttivita.getAsBoolean("CampoAgg1");
                } catch (Exception e) {
                    verificaInGaranzia = false;
                }
            } else {
                verificaInGaranzia = false;
            }

            if (!verificaInGaranzia) {

                Utility.mostraConfermaDialog(RapportinoDettaglioActivity.this, getString(R.string.attenzione), "E' stato inserito un prezzo pari a 0 su un intervento non in garanzia. Salvare ugualmente?",
                        getString(R.string.si), getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // -1 is DialogInterface.BUTTON_POSITIVE, so the save runs only on
                                // the confirm button. Any other answer drops it.
                                if (id == -1) {
                                    _eseguisalva();
                                }
                            }
                        });
            } else {
                _eseguisalva();
            }
        } else {
            _eseguisalva();
        }

    }

}
