package app.outlink.gol;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.RapportiniDettaglio;

import java.io.File;
import java.util.ArrayList;

public class RapportinoDettaglioActivity extends GOLActivity {

    ArrayList<ContentValues> arrayListTipologia = new ArrayList<>();
    ArrayList<ContentValues> arrayListUDM = new ArrayList<>();

    EditText editTextDescrizione, editTextQuantita, editTextOre, editTextMinuti;
    LinearLayout linearStartStop;
    TextView spinnerUnitaMisura;
    AutoCompleteTextView editTextTitolo;
    private int idUnitaMisura, idTipologia, idRapportino, idAttivita, idRapportinoDettaglio;
    private ArrayList<Integer> checkInseriti = new ArrayList<>();
    private ArrayList<Integer> checkAndataRitorno = new ArrayList<>();
    private ArrayList<Integer> allInseriti = new ArrayList<>();
    private int idProdotto = 0;
    private int positionTipologia = 0;
    private double oreViaggio;
    TextView textViewCodProdotto;
    CheckBox checkBoxRimborso;
    ImageView caricaFoto;
    private int idSoggetto=0;
    private int idServizio =0;
    private String articoloSelezionato="";
    private boolean soloViaggi=false;

    ArrayList<ContentValues> contenitoreAllegatiSalvati = new ArrayList<>();





    private void scriviDescrizioneAttivita(){
        // Runs only for a new detail (idRapportinoDettaglio 0) linked to an activity, so an
        // existing detail's description is never overwritten.
        if(idAttivita != 0 && idRapportinoDettaglio == 0){
            DatabaseHandler db = new DatabaseHandler(this);
            ContentValues attivita = db.getRecord("select * from Attivita where idAttivita=" + idAttivita);
            db.close();
            if(attivita != null){

                if(attivita.getAsString("idProdotto") != null) {

                    this.idProdotto = attivita.getAsInteger("idProdotto");
                    this.idServizio = attivita.getAsInteger("idProdotto");
                }

                // If idScadenza is missing or can't be read as an integer, idScandeza stays 0,
                // which turns off the subject-name branch below.
                int idScandeza = 0;
                if(attivita.get("idScadenza") != null) {
                    try {
                        idScandeza = attivita.getAsInteger("idScadenza");
                    } catch (Exception ex){
                    }
                }


                // Throws if arrayListTipologia is empty or positionTipologia is out of range. The
                // subject name is appended only for a "Lavoro" type with a non-zero idScadenza; in
                // every other case the description is cleared.
                if (arrayListTipologia.get(positionTipologia).getAsBoolean("Lavoro") && idScandeza!=0) {
                    ContentValues soggetto = db.getRecord("select ScadenziarioSoggetti.nome from ScadenziarioSoggetti inner  JOIN Scadenziario ON Scadenziario.idSoggetto = ScadenziarioSoggetti.idSoggetto where idScadenza = " + idScandeza);
                    String nomeSoggetto ="";
                    if(soggetto != null) {

                        if (soggetto.get("nome") != null)
                            nomeSoggetto = soggetto.getAsString("nome");
                    }
                    editTextDescrizione.setText(attivita.getAsString("Descrizione") + " - " + nomeSoggetto);
                } else {
                    editTextDescrizione.setText("");
                }
            }
        }
    }


    /**
     * Returns true only with a non-zero product, the refund box checked, and the product's spesa
     * equal to 1.
     */
    private boolean verificaSeMostrareCosto(){
        boolean vero =false;

        if(this.idProdotto !=0){

            DatabaseHandler db = new DatabaseHandler(this);
            ContentValues prodotto = db.getRecord("select spesa from Prodotti where idProdotto = " + this.idProdotto);
            db.close();

            if(checkBoxRimborso.isChecked()&& prodotto != null && prodotto.get("spesa") != null){

                if(prodotto.getAsInteger("spesa") == 1){

                    return true;
                }
            }
        }

        return vero;
    }


    private void caricaFoto() {

        int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // While the camera permission is denied, only the request (code 1) is made and no chooser
        // opens.
        if (permissionResult == PackageManager.PERMISSION_DENIED) {
            String[] permission = {Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(this, permission, 1);
        } else {
            Intent galleryIntent = new Intent();
            // When the system gallery setting is not 1, the chooser gets an empty intent and the
            // camera entry is its only option.
            if (Sessione.getGalleriaDiSistema() == 1) {
                galleryIntent.setType("image/*");
                galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
                galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Estraiamo l'uri alla cartella temporanea
            File fotoTemp = new File(Utility.getStorageDirectory() + File.separator + "GOL", "temp_img.jpg");
            Uri uriFotoTemp;
            if (Build.VERSION.SDK_INT >= 24) //we are referencing to api level 24 or higher -so this code work on andorid n
            {
                uriFotoTemp = FileProvider.getUriForFile(this, "app.outlink.gol.provider", fotoTemp);
            } else {
                uriFotoTemp = Uri.fromFile(fotoTemp);
            }
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriFotoTemp);

            Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.seleziona_icona));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{cameraIntent});
            // Request code 99 identifies this result when it comes back to the activity.
            startActivityForResult(chooserIntent, 99);
        }
    }



    /**
     * Verifica se un dettaglio del rapportino e' segnato come da non fatturare
     *
     * @return int: 1 se nonFatturare vale 1, altrimenti 0
     */
    private int verificaDettagliPresentiFatturabilita() {
        DatabaseHandler db = new DatabaseHandler(this);
        // getRecord yields a single ContentValues, so one row decides the result even when the
        // rapportino has several details.
        ContentValues valori = db.getRecord("select nonFatturare from RapportiniDettaglio where idRapportino = " + this.idRapportino);
        db.close();
        if (valori != null && valori.get("nonFatturare") != null && valori.getAsInteger("nonFatturare") == 1)
            return 1;
        else return 0;
    }






    /**
     * Verifica se l'utente ha abilitata (dall'applicativo gestionale, tabella Campiaggiuntivi) la gestione
     * dei valori aggiuntivi per gli interventi.
     * Se l'utente ha la funzione attiva, mostra un bottone per la compilazione dei valori aggiuntivi dell'intervento.
     * La visibilita e' collegata all'attivita relativa all'intervento.
     */
    private void verificaAttivitaSoggetto() {

        // Se esistono gia' valori per l'intervento non faccio nulla
        DatabaseHandler db = new DatabaseHandler(this);
        // If values already exist for this rapportino and subject, the button visibility is left
        // unchanged.
        ContentValues valori = db.getRecord("select * from ValoriInterventi where idRapportino = " + idRapportino +  " and idSoggetto = " + this.idSoggetto);
        db.close();
        if(valori != null){
            return;
        }



        // Hiding first means every early return below leaves the button hidden.
        findViewById(R.id.impostaValoriAggiuntivi).setVisibility(View.GONE);
        // The check runs only with an activity, a subject and a negative idRapportino.
        if (this.idAttivita != 0  && this.idSoggetto!=0 && this.idRapportino < 0) {

            db = new DatabaseHandler(this);
            ContentValues result = db.getRecord("select * from CampiAggiuntivi where nomeTabella = 'ScadenziarioSoggetti' and richiediInIntervento = 1 and idDitta = " + Sessione.getIdDitta());
            if (result == null) {
                db.close();
                return;
            }

            findViewById(R.id.impostaValoriAggiuntivi).setVisibility(View.VISIBLE);
            // The subject also needs a product whose expense type is Materiale. Without one, the
            // button stays visible but the form is not opened.
            result = db.getRecord("select * from ScadenziarioSoggetti INNER JOIN Prodotti ON ScadenziarioSoggetti.idProdotto = Prodotti.idProdotto INNER JOIN TipologiaSpese ON TipologiaSpese.idTipologiaSpesa = Prodotti.idTipologiaSpesa where TipologiaSpese.Materiale = 1 and ScadenziarioSoggetti.idSoggetto = " + this.idSoggetto + " and TipologiaSpese.idDitta = " + Sessione.getIdDitta());
            db.close();
            if (result == null)
                return;


            // Unlike verificaAttivitaSoggettoBtn, this opens the form straight away instead of
            // only showing the button.
            Intent intent = new Intent(this, CompilaValoriIntervento.class);
            intent.putExtra("idRapportino", idRapportino);
            intent.putExtra("idSoggetto", idSoggetto);
            startActivity(intent);
        }
    }


    /**
     * Verifica se l'utente ha abilitata (dall'applicativo gestionale, tabella Campiaggiuntivi) la gestione
     * dei valori aggiuntivi per gli interventi.
     * Se l'utente ha la funzione attiva, mostra un bottone per la compilazione dei valori aggiuntivi dell'intervento.
     * La visibilita e' collegata all'attivita relativa all'intervento.
     */
    private void verificaAttivitaSoggettoBtn() {

        DatabaseHandler db = new DatabaseHandler(this);

        findViewById(R.id.impostaValoriAggiuntivi).setVisibility(View.GONE);
        if (this.idAttivita != 0  && this.idSoggetto!=0 && this.idRapportino < 0) {


            ContentValues result = db.getRecord("select * from CampiAggiuntivi where nomeTabella = 'ScadenziarioSoggetti' and richiediInIntervento = 1 and idDitta = " + Sessione.getIdDitta());
            if (result == null) {
                db.close();
                findViewById(R.id.impostaValoriAggiuntivi).setVisibility(View.GONE);
                return;
            }

            result = db.getRecord("select * from ScadenziarioSoggetti INNER JOIN Prodotti ON ScadenziarioSoggetti.idProdotto = Prodotti.idProdotto INNER JOIN TipologiaSpese ON TipologiaSpese.idTipologiaSpesa = Prodotti.idTipologiaSpesa where TipologiaSpese.Materiale = 1 and ScadenziarioSoggetti.idSoggetto = " + this.idSoggetto + " and TipologiaSpese.idDitta = " + Sessione.getIdDitta());
            db.close();
            if (result == null) {

                findViewById(R.id.impostaValoriAggiuntivi).setVisibility(View.GONE);
                return;
            }


            findViewById(R.id.impostaValoriAggiuntivi).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Apre la parte di inserimento/modifica dei valori aggiuntivi per un intervento
     *
     * @param view: La view sulla quale si e' cliccato
     */
    public void impostaValoriAgg(View view) {
        Intent intent = new Intent(this, CompilaValoriIntervento.class);
        intent.putExtra("idRapportino", idRapportino);
        intent.putExtra("idSoggetto", idSoggetto);
        startActivity(intent);
    }

    /* ------------------------------------------------------------------------------------------------------------------------- */

    private void _selezionaProdotto(ContentValues prodotto) {

        // try-with-resources closes the handler on every path, including exceptions.
        try (DatabaseHandler db = new DatabaseHandler(this)) {
            // editTextTitolo
            if (prodotto.getAsString("ProdottoOriginale") != null) {
                editTextTitolo.setText(prodotto.getAsString("ProdottoOriginale"));
            } else {
                editTextTitolo.setText(prodotto.getAsString("CodiceProdotto") + " - " + prodotto.getAsString("Prodotto"));
            }
            // The text is stored exactly as displayed, whichever of the two forms above was used.
            articoloSelezionato = editTextTitolo.getText().toString();
            textViewCodProdotto.setText("Cod. " + prodotto.getAsString("CodiceProdotto"));

            // idUDM must be present, because a null unboxes to a NullPointerException. If no unit
            // matches, idUnitaMisura and the unit text keep their previous values.
            int udmProdotto = prodotto.getAsInteger("idUDM");
            for (int c = 0; c < arrayListUDM.size(); c++) {
                ContentValues unitaMisura = arrayListUDM.get(c);
                if (udmProdotto == unitaMisura.getAsInteger("idUDM")) {
                    idUnitaMisura = udmProdotto;
                    spinnerUnitaMisura.setText(unitaMisura.getAsString("CodiceUDM"));
                    break;
                }
            }
            // spinnerUnitaMisura
            String tmpUnitaMisura = spinnerUnitaMisura.getText().toString().toLowerCase();
            // Start/stop rows apply only to hour units, matched case-insensitively as "ore" or
            // "h".
            if (tmpUnitaMisura.equals("ore") || tmpUnitaMisura.equals("h")) {
                if(idAttivita!=0)
                {
                    inserisciRigheStartStop(soloViaggi);
                    mostraStartStop(soloViaggi,true);
                }
            } else nascondiStartStop();

            _gestioneCostoPrezzo();


            // di default setto le ore uguali alla durata del viaggio
            if(oreViaggio!=0)
            {
                // Hours are pre-filled from oreViaggio only when no start/stop rows are selected,
                // the unit has defaultOre=1 and the type has rimborsoKm=1. inserisciRigheStartStop
                // above fills checkInseriti first, so for an hour unit with linked rows the
                // pre-fill is skipped.
                if(checkInseriti == null || checkInseriti.size() == 0)
                {
                    ContentValues defOre = db.getRecord("Select * from UnitaMisura where defaultOre=1 and idUDM="+idUnitaMisura);
                    ContentValues rimborsoKm = db.getRecord("Select * from TipologiaSpese where rimborsoKm=1 and idTipologiaSpesa="+idTipologia);
                    if(defOre != null && rimborsoKm != null)
                    {
                        String durata = Utility.getOra(""+oreViaggio);
                        String minuti = Utility.getMinuti(""+oreViaggio);
                        editTextMinuti.setText(minuti);
                        editTextOre.setText(durata);
                    }

                }

            }


            if (arrayListTipologia.get(positionTipologia).getAsBoolean("Materiale")) {
                // sommo le quantita' gia' usate per questo prodotto nell'attivita'
                int spesomagazzino = 0;
                // Quantities are summed as integers, and an empty result leaves the sum at 0.
                ArrayList<ContentValues> query = db.eseguiQuery("SELECT Quantita FROM RapportiniDettaglio where idProdotto = '" + idProdotto + "' and idAttivita = " + idAttivita, null);
                if (query.size() > 0) {
                    for (int c = 0; c < query.size(); c++) {
                        spesomagazzino += query.get(c).getAsInteger("Quantita");
                    }
                }

                // imposto la quantita prendedo il valore dal listino
                String codiceProdotto = String.valueOf(prodotto.getAsString("CodiceProdotto")).replace("'", "''");
                ContentValues query_listino = db.getRecord("SELECT quantita FROM ListinoCorpo INNER JOIN ListinoTestata ON ListinoCorpo.idListino = ListinoTestata.idListino WHERE ListinoTestata.idAttivita = " + idAttivita + " and ListinoCorpo.CodiceProdotto = '" + codiceProdotto + "'");
                if (query_listino != null) {
                    if (query_listino.get("quantita") != null && !query_listino.getAsString("quantita").equals("")) {
                        // Available quantity is the price-list quantity minus what the activity
                        // already used. For example, 10 listed and 4 used gives 6, while 3 listed
                        // and 5 used is shown as 0. An empty list quantity leaves the field blank,
                        // and no list row at all gives 1.
                        int quantitaDisponibile = query_listino.getAsInteger("quantita") - spesomagazzino;
                        if (quantitaDisponibile >= 0) {
                            editTextQuantita.setText("" + (quantitaDisponibile));
                        } else {
                            editTextQuantita.setText("0");
                        }
                    } else {
                        editTextQuantita.setText("");
                    }
                } else
                    editTextQuantita.setText("1");
            }
            // ------------------------------------------------------------------------------------------------------------------ //
            // Preleviamo le informazione che ci permettono di reperire la descrizione del prodotto
            ContentValues informazioniDitta = db.getRecord("select popolaDescRappConDescProd from Ditte where idDitta = " + Sessione.getIdDitta());

            // The description is replaced by the product's only when the company flag is set;
            // otherwise the typed text stays.
            if (informazioniDitta != null && informazioniDitta.get("popolaDescRappConDescProd") != null && informazioniDitta.getAsBoolean("popolaDescRappConDescProd"))
                editTextDescrizione.setText(prodotto.getAsString("Descrizione"));
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        String tmpUnitaMisura = spinnerUnitaMisura.getText().toString().toLowerCase();
        if (tmpUnitaMisura.equals("ore") || tmpUnitaMisura.equals("h")) {
            if (idAttivita != 0)
            {
                // Rows are rebuilt only when none are selected, so returning to the screen keeps
                // the current selection.
                if(checkInseriti.size() == 0)
                    inserisciRigheStartStop(soloViaggi);
                mostraStartStop(soloViaggi,false);
            }
        } else nascondiStartStop();
        _ricaricaIconaAllegati();
    }


    private void _ricaricaIconaAllegati()
    {
        // ------------------------------------------------------------------------------------------------------------------------- //
        // Verifico presenza allegati ed in caso visualizzo l'icona
        if (contenitoreAllegatiSalvati.size() > 0) {
            caricaFoto.setImageResource(R.drawable.fotocamera_sel);
        } else {
            DatabaseHandler db = new DatabaseHandler(this);
            // Besides the current detail's id, this also matches the id getProssimoId gives for
            // RapportiniDettaglio, so attachments stored under that id also light the icon. The
            // icon is only ever switched on here, never reset.
            ContentValues result = db.getRecord("Select * from FileRimborsiRapportini where (idRapportinoDettaglio = " + idRapportinoDettaglio + " or idRapportinoDettaglio = " + db.getProssimoId(new RapportiniDettaglio()) + ")");
            if (result != null)
                caricaFoto.setImageResource(R.drawable.fotocamera_sel);
            db.close();
        }
        // ------------------------------------------------------------------------------------------------------------------------- //

    }


    private void inserisciRigheStartStop(boolean soloViaggi)
    {
        DatabaseHandler db = new DatabaseHandler(this);
        ArrayList<ContentValues> lista = new ArrayList<>();
        int val = 0;
        // The three lists are emptied first so each call rebuilds them instead of appending
        // duplicates.
        if(checkInseriti.size() > 0 ) checkInseriti.clear();
        if(allInseriti.size() > 0 ) allInseriti.clear();
        if(checkAndataRitorno.size() > 0 ) checkAndataRitorno.clear();
        String query = "";
        // With idRapportino 0, only rows not yet linked (idRapportino null) are read, and all of
        // them are taken. With any other id, linked and unlinked rows are read, but the loop keeps
        // only rows whose idRapportino is non-null.
        if(idRapportino == 0) {
            val = 1;
            query = "select * from StartStop where idAttivita = " + idAttivita + " and (idRapportino is null) and oraStop is not null";
        }
        else query = "select * from StartStop where idAttivita = " + idAttivita + " and ((idRapportino = " + idRapportino + " and idrapportino <> 0) or idRapportino is null) and oraStop is not null";

        // Rows listed in StartStopViaggi are trips. soloViaggi picks only those, otherwise they
        // are excluded, so the two sets never overlap.
        if(soloViaggi) query +=" and idStartStop IN (Select idStartStop from StartStopViaggi)";
        else query +=" and idStartStop NOT IN (Select idStartStop from StartStopViaggi)";

        lista.addAll(db.eseguiQuery(query, null));
        for(int i=0; i<lista.size(); i++){
            if(val == 1) {

                //mostro solo se non hanno il link a un rapportino
                checkInseriti.add(lista.get(i).getAsInteger("idStartStop"));
                allInseriti.add(lista.get(i).getAsInteger("idStartStop"));
            }
            else{
                if(lista.get(i).get("idRapportino")!=null)
                {
                   checkInseriti.add(lista.get(i).getAsInteger("idStartStop"));
                    allInseriti.add(lista.get(i).getAsInteger("idStartStop"));

                }
            }

        }
        if(soloViaggi)
        {
            checkAndataRitorno.clear();
            for(int i = 0;i<allInseriti.size();i++)
            {
                Integer startStop = allInseriti.get(i);
                // Coalesce turns a null andataRitorno into 0, so only an explicit 1 marks a round
                // trip.
                ContentValues recordViaggio = db.getRecord("Select Coalesce(andataRitorno,0) as andataRitorno from StartStopViaggi where idStartStop="+startStop);
                if(recordViaggio!=null && recordViaggio.getAsInteger("andataRitorno")==1)
                {
                    checkAndataRitorno.add(startStop);
                }
            }

        }


        db.close();
    }
    private void nascondiStartStop()
    {
        linearStartStop.setVisibility(View.GONE);

    }



}
