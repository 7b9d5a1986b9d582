/*
 * Creates or edits one row of ScadenziarioSoggetti, with its product, its serial number in
 * AssMatricolaProdotto and its extra fields, and shows the suppliers and contacts linked to an
 * existing row. onCreate builds the extra-field controls first, then fills the product and serial
 * autocomplete lists, then either loads the existing row (idSoggetto not 0) or prefills a new one
 * from the product passed in the intent. The autocomplete listeners keep idProdotto, idMatricola
 * and matricolaLibera up to date, and performSalvataggio reads them later. salva checks the name
 * and may ask for confirmation before performSalvataggio inserts or updates the row, writes the
 * extra fields, relinks the serial and returns idSoggetto as the activity result. Extra fields are
 * stored either as columns of the row or as AssCampiAggiuntivi rows, depending on
 * Sessione.getNuovaGestioneCampiAggiuntivi().
 */
package app.outlink.gol;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.outlink.gol.adapters.BaseAdapterListaAssSoggForn;
import app.outlink.gol.records.MatricoleRecord;
import app.outlink.gol.records.ProdottiRecord;
import app.outlink.gol.tables.AssCampiAggiuntivi;
import app.outlink.gol.tables.AssMatricolaProdotto;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.ScadenziarioSoggetti;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Implements View.OnKeyListener, but onKey returns false, so any key event it receives is passed
 * on unhandled.
 */
public class SoggettoModActivity extends GOLActivity implements View.OnKeyListener {
    /**
     * 0 means a new row. After an insert it holds the new id, which the extra-field rows, the
     * serial link and the result intent then use.
     */
    private int idSoggetto = 0;
    /**
     * Read from the intent only in impostaNuovo. On insert it selects the parent row whose
     * idAnagrafica is copied, and it is where the progressive-number search starts.
     */
    private int idSoggettoPadre = 0;
    /**
     * 0 means no product, and the row is then saved with idProdotto as the string "null". It is
     * set by a suggestion click, by the stored row or by the intent, and it is reset only when the
     * product text becomes empty.
     */
    private int idProdotto = 0;
    /**
     * Copied into the serial-number row when a free serial is linked to this record.
     */
    private int idAnagrafica = 0;
    private EditText editTextNome = null;
    private EditText editTextCoordinate = null;
    private EditText editTextDescrizione = null;
    private EditText editTextNote = null;
    private EditText editTextRFID = null;
    private EditText editTextBarcode = null;
    private EditText editTextIdTestuale = null;
    private EditText editTextGaranzia = null;
    private AutoCompleteTextView editTextMatricola = null;
    private AutoCompleteTextView editTextProdotto = null;
    private TextView textViewCodiceArticolo = null;
    private GOLCalendario editScadenzaGaranzia = null;
    private GOLCalendario editDataInstallazione = null;
    private LinearLayout linearCampiAggiuntivi = null;
    /**
     * Used when the new extra-field mode is on. The key class does not override equals or
     * hashCode, so keys compare by identity and each control gets its own entry. The key also
     * carries the value read from AssCampiAggiuntivi when the controls were built.
     */
    private HashMap<AssCampiAggiuntiviKeyValue, View> mappaCampiAggiunmtivi = null;
    /**
     * Used in the old mode. Each key is a column name of ScadenziarioSoggetti, and that column is
     * read and written directly.
     */
    private HashMap<String, View> mappaCampiAggiuntiviOld = null;
    private TextView textAvvisoMatricola = null;
    /**
     * Product id as loaded from the stored row. salva compares it with idProdotto to decide
     * whether to ask for confirmation.
     */
    private int idProdottoOld = 0;
    /**
     * Id of the serial the user typed or picked, when the lookup finds it free. 0 when the typed
     * serial is not in AssMatricolaProdotto.
     */
    private int idMatricola = 0;
    /**
     * Id of the serial already linked to this record when it was loaded; 0 for a new record or one
     * without a serial.
     */
    private int idMatricolaOld = 0;
    private boolean nuovaMatricola = false;
    /**
     * True when the typed serial is unknown or free. performSalvataggio changes
     * AssMatricolaProdotto only when this is true and a product is set.
     */
    private boolean matricolaLibera = false;
    private BaseAdapterListaAssSoggForn adapter;
    private ExpandableListView listaFornitori = null;
    /**
     * Contacts of each supplier, keyed by the supplier's idAnagrafica, which matches the groups in
     * fornitori.
     */
    HashMap<Integer, ArrayList<ContentValues>> listChildData = null;
    ArrayList<ContentValues> fornitori=null;
    private LinearLayout bloccoFornitori=null;

    /**
     * Map key that pairs an extra-field id with the value loaded for it, so impostaDaRecord can
     * fill the control and performSalvataggio can find the field id.
     */
    private static class AssCampiAggiuntiviKeyValue {
        int id;
        String value;

        AssCampiAggiuntiviKeyValue(int _id, String _value) {
            id = _id;
            value = _value;
        }

        public String getValue() {
            return value;
        }

        public int getId() {
            return id;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soggetto_mod);
        // A missing extra gives 0, which puts the screen in new-record mode.
        idSoggetto = this.getIntent().getIntExtra("idSoggetto", 0);
        editTextCoordinate = findViewById(R.id.editTextCoordinate);
        editTextNome = findViewById(R.id.editTextNome);
        editTextDescrizione = findViewById(R.id.editTextDescrizione);
        editTextNote = findViewById(R.id.editTextNote);
        editTextGaranzia = findViewById(R.id.editTextNoteScadenza);
        editTextRFID = findViewById(R.id.editTextRFID);
        editTextBarcode = findViewById(R.id.editTextBarcode);
        editTextIdTestuale = findViewById(R.id.editTextIdTestuale);
        editDataInstallazione = findViewById(R.id.editDataInstallazione);
        editScadenzaGaranzia = findViewById(R.id.editTextDataScadenzaGaranzia);
        // Lets the warranty date stay empty. impostaDaRecord sets "" when the stored date is
        // missing or 0.
        editScadenzaGaranzia.setPermettiBlank(true);
        editTextProdotto = findViewById(R.id.editTextProdotto);
        editTextMatricola = findViewById(R.id.editTextMatricola);
        textViewCodiceArticolo = findViewById(R.id.textViewCodiceArticolo);
        textAvvisoMatricola = findViewById(R.id.textAvvisoMatricola);
        linearCampiAggiuntivi = findViewById(R.id.linearCampiAggiuntivi);
        // Both maps must exist before _impostaCampiAggiuntivi fills them, and impostaDaRecord
        // reads them later.
        mappaCampiAggiunmtivi = new HashMap<AssCampiAggiuntiviKeyValue, View>();
        mappaCampiAggiuntiviOld = new HashMap<String, View>();
        bloccoFornitori=findViewById(R.id.bloccoFornitori);
        listaFornitori=findViewById(R.id.listAssSoggForn);
        listChildData = new HashMap<>();
        // Hidden until caricaListaFornitori finds at least one supplier.
        bloccoFornitori.setVisibility(View.GONE);
        // Must run after idSoggetto is read, because the stored values are queried with it, and
        // before impostaDaRecord, which fills the controls this creates.
        _impostaCampiAggiuntivi();
        DatabaseHandler databaseHandler = new DatabaseHandler(this);
        // Only products flagged utilizzabileSuMappa are offered as suggestions.
        ArrayList<ContentValues> listProdotti = databaseHandler.eseguiQuery("select * from Prodotti where utilizzabileSuMappa=1", null);
        databaseHandler.close();
        int size = listProdotti.size();
        ProdottiRecord[] records = new ProdottiRecord[size];
        if (idSoggetto != 0) {
            databaseHandler = new DatabaseHandler(this);
            // For an existing row, idAnagrafica comes from that row itself rather than from the
            // intent.
            idAnagrafica = databaseHandler.getRecord("select idAnagrafica From ScadenziarioSoggetti where idSoggetto = " + idSoggetto).getAsInteger("idAnagrafica");
            databaseHandler.close();
        } else {
            // For a new row it comes from the intent extra. Without the extra it stays 0.
            if (getIntent().getIntExtra("idAnagrafica", 0) != 0)
                idAnagrafica = getIntent().getIntExtra("idAnagrafica", 0);
        }

        for (int i = 0; i < size; i++) {
            ContentValues prodotto = listProdotti.get(i);
            records[i] = new ProdottiRecord(prodotto);
        }
        // ArrayAdapter shows and filters each record by its toString text.
        ArrayAdapter<ProdottiRecord> arrayAdapter = new ArrayAdapter<ProdottiRecord>(this, android.R.layout.simple_list_item_1, records);
        editTextProdotto.setAdapter(arrayAdapter);
        editTextProdotto.setThreshold(0);
        // Picking a suggestion is the only way typing sets idProdotto. Free text that matches no
        // suggestion leaves the previous id in place.
        editTextProdotto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ProdottiRecord r = (ProdottiRecord) parent.getItemAtPosition(position);
                idProdotto = r.getValori().getAsInteger("idProdotto");
                textViewCodiceArticolo.setVisibility(View.VISIBLE);
                textViewCodiceArticolo.setText(getString(R.string.cod) + " " + r.getValori().getAsString("CodiceProdotto"));
            }
        });
        editTextProdotto.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only an empty field matches "". Clearing it hides the article code and resets
                // idProdotto, so the save writes "null".
                if (editTextProdotto.getText().toString().matches("")) {
                    textViewCodiceArticolo.setVisibility(View.GONE);
                    idProdotto = 0;
                }
            }
        });
        databaseHandler = new DatabaseHandler(this);
        // Suggestions leave out serials marked inDisuso. Null and 0 both count as in use.
        ArrayList<ContentValues> matricole = databaseHandler.eseguiQuery("select * from AssMatricolaProdotto where inDisuso is null or inDisuso = 0", null);
        databaseHandler.close();
        int sizeMatricole = matricole.size();
        MatricoleRecord[] recordsMatricole = new MatricoleRecord[sizeMatricole];
        for (int i = 0; i < sizeMatricole; i++) {
            ContentValues matricola = matricole.get(i);
            recordsMatricole[i] = new MatricoleRecord(matricola);
        }
        ArrayAdapter<MatricoleRecord> arrayAdapterMatricole = new ArrayAdapter<MatricoleRecord>(this, android.R.layout.simple_list_item_1, recordsMatricole);
        editTextMatricola.setAdapter(arrayAdapterMatricole);
        editTextMatricola.setThreshold(0);
        editTextMatricola.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                MatricoleRecord r = (MatricoleRecord) parent.getItemAtPosition(position);
                // Picking a suggestion also changes the text, so the watcher below runs its own
                // database lookup for the same serial.
                idMatricola = r.getValori().getAsInteger("idAssMatricolaProdotto");
            }
        });
        editTextMatricola.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text triggers no lookup, so idMatricola, nuovaMatricola and
                // matricolaLibera keep their last values.
                if (editTextMatricola.getText().toString().length() > 0) {
                    DatabaseHandler databaseHandler = new DatabaseHandler(SoggettoModActivity.this);
                    // apici raddoppiati per non rompere la stringa SQL
                    ContentValues record = databaseHandler.getRecord("select * from AssMatricolaProdotto where matricola = '" + editTextMatricola.getText().toString().replace("'", "''") + "'");
                    if (record != null) {
                        nuovaMatricola = false;
                        // A serial counts as free only if it is not disused and has no report
                        // line, sale row, sale document or soggetto linked to it.
                        if ((record.get("inDisuso") == null || record.getAsInteger("inDisuso") == 0) &&
                                record.get("idRapportinoDettaglio") == null &&
                                record.get("idRigaVendita") == null &&
                                record.get("idDocumentoLivello2Vendita") == null &&
                                record.get("idSoggetto") == null) {
                            textAvvisoMatricola.setVisibility(View.VISIBLE);
                            textAvvisoMatricola.setText(getString(R.string.matricola_disponibile));
                            // Only a free serial updates idMatricola. For a serial that is in use,
                            // the previous id stays, but nothing is saved because matricolaLibera
                            // becomes false.
                            idMatricola = record.getAsInteger("idAssMatricolaProdotto");
                            matricolaLibera = true;
                        } else {
                            textAvvisoMatricola.setVisibility(View.VISIBLE);
                            textAvvisoMatricola.setText(getString(R.string.matricola_impegnata));
                            matricolaLibera = false;
                        }
                    } else {
                        // An unknown serial leads to idMatricola 0. performSalvataggio then
                        // inserts a new serial row if the record had none, or renames the old one.
                        nuovaMatricola = true;
                        matricolaLibera = true;
                        idMatricola = 0;
                        textAvvisoMatricola.setVisibility(View.VISIBLE);
                        textAvvisoMatricola.setText(R.string.matricola_nuova);
                    }
                    databaseHandler.close();
                }
            }
        });
        // Starts hidden. impostaDaRecord and impostaNuovo show it again when a product is known.
        textViewCodiceArticolo.setVisibility(View.GONE);
        // The supplier list is loaded only for an existing row, because it is looked up by
        // idSoggetto.
        if (idSoggetto != 0) {
            impostaDaRecord();
            caricaListaFornitori();
        } else {
            impostaNuovo();
        }

    }

    /**
     * Builds the expandable list: the groups are suppliers linked to this soggetto through
     * AssSoggettiFornitori, and the children are each supplier's active contacts.
     */
    private void caricaListaFornitori(){
        if(listChildData!=null)
            listChildData.clear();
        DatabaseHandler dh= new DatabaseHandler(this);
        fornitori = new ArrayList<ContentValues>();
        // DISTINCT makes a supplier appear once even when it is linked to this soggetto through
        // several AssSoggettiFornitori rows.
        fornitori.addAll(dh.eseguiQuery("Select distinct A.RagioneSociale, A.idAnagrafica, A.Mail, A.Telefono from Anagrafica AS A INNER JOIN AssSoggettiFornitori AS ASF on A.idAnagrafica = ASF.idAnagrafica where ASF.idSoggetto = "+idSoggetto,null));
        for (int i = 0; i <fornitori.size() ; i++) {
            Integer idf = fornitori.get(i).getAsInteger("idAnagrafica");
            // COALESCE falls back to the outer contact's own id when a link row has a null
            // idContatto, so every active contact of that supplier matches. A link row that names
            // a contact lets only that contact through. Contacts are ordered by surname, then
            // first name.
            ArrayList<ContentValues> rec = dh.eseguiQuery("SELECT Contatti.idContatto, Contatti.idAnagrafica, Contatti.Cognome || ' ' || Contatti.Nome as denom, Telefono, Mail FROM Contatti " +
                    "WHERE Contatti.Attivo=1 AND idAnagrafica="+idf+" AND idContatto IN (Select COALESCE(a.idContatto, Contatti.idContatto) as idContatto FROM AssSoggettiFornitori as a WHERE idAnagrafica="+idf+" and idSoggetto="+idSoggetto+") ORDER BY Contatti.Cognome, Contatti.Nome",null );
            // The key is the supplier id, the same id the group rows carry, so the adapter can
            // match children to groups.
            listChildData.put(idf,rec);
        }
        dh.close();
        // Only the first call creates the adapter and attaches it to the list. Later calls only
        // notify it.
        if(adapter==null)
        {
            adapter = new BaseAdapterListaAssSoggForn(this,fornitori,listChildData);
            listaFornitori.setAdapter(adapter);
        }
        else
            adapter.notifyDataSetChanged();

        // The block is shown when there is at least one supplier. This method never hides it
        // again.
        if(adapter.getGroupCount()>0)
            bloccoFornitori.setVisibility(View.VISIBLE);

    }

    /**
     * Creates one label and one input control for each extra field defined for
     * ScadenziarioSoggetti in the current company, skipping fields with an empty label. Two fields
     * go on each horizontal row, and each control is recorded in the map of the active mode.
     */
    private void _impostaCampiAggiuntivi() {
        DatabaseHandler dh = new DatabaseHandler(this);
        ArrayList<ContentValues> listaCampi = dh.eseguiQuery("Select * from CampiAggiuntivi where nomeTabella='ScadenziarioSoggetti' and etichetta<>'' and idDitta=" + Sessione.getIdDitta(), null);
        dh.close();
        LinearLayout linearLayout = null;
        boolean primaColonna = false;
        for (int i = 0; i < listaCampi.size(); i++) {
            ContentValues record = listaCampi.get(i);
            View controllo = null;
            String tipoDato = record.getAsString("tipoDato");
            int idCampoAggiuntivo = record.getAsInteger("id");
            String nomeCampoDB = record.getAsString("campoTabella");
            String recuperatoValore = "";
            // In the new mode the stored value is read here and kept in the map key. In the old
            // mode, values come later from the row's own columns in impostaDaRecord.
            if (Sessione.getNuovaGestioneCampiAggiuntivi() == 1) {
                ContentValues recordAssCampi = dh.getRecord("select idAssCampiAggiuntivi, valore from AssCampiAggiuntivi where idCampoAggiuntivo = " + record.getAsInteger("id") + " and nomeTabella = 'ScadenziarioSoggetti' and id = " + idSoggetto);
                // A null value and the literal string "null" are both treated as no value, so the
                // field starts empty.
                if (recordAssCampi != null && recordAssCampi.size() > 0 && recordAssCampi.get("valore") != null && !recordAssCampi.getAsString("valore").equals("null")) {
                    recuperatoValore = recordAssCampi.getAsString("valore");
                }
            }
            // primaColonna alternates: odd-numbered fields open a new row and even-numbered fields
            // join it. With three fields, rows hold fields 1 and 2, then field 3 alone in the left
            // half.
            if (!primaColonna) {
                linearLayout = new LinearLayout(this);
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                ((LinearLayout.LayoutParams) linearLayout.getLayoutParams()).topMargin = getResources().getDimensionPixelSize(R.dimen.margine);
                linearCampiAggiuntivi.addView(linearLayout);
                primaColonna = true;
            } else {
                primaColonna = false;
            }
            LinearLayout linearLayoutInterno = new LinearLayout(this);
            // Zero width with weight 0.5 splits each row into two equal columns, even when the
            // right column is empty.
            linearLayoutInterno.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
            linearLayoutInterno.setOrientation(LinearLayout.VERTICAL);
            // After the toggle, false means this is the right-hand column, which gets a left
            // margin to separate it from the first.
            if (!primaColonna) {
                ((LinearLayout.LayoutParams) linearLayoutInterno.getLayoutParams()).leftMargin = getResources().getDimensionPixelSize(R.dimen.margine);
            }
            TextView textView = new TextView(this, null, R.attr.TestoIntestazione);
            textView.setText(record.getAsString("etichetta"));
            // Each type code builds a different control. "T" gives a full-width EditText, and a
            // code matching none of the branches leaves controllo null.
            if (tipoDato.equals("T")) {
                controllo = new EditText(this);
                controllo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            if (tipoDato.equals("D")) {
                controllo = new GOLCalendario(this);
                ((GOLCalendario) controllo).setAmmettiValoreVuoto(true);
                controllo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            // This exact input-type combination is what impostaDaRecord uses to recognise numeric
            // fields when filling them.
            if (tipoDato.equals("N")) {
                controllo = new EditText(this);
                ((EditText) controllo).setEms(5);
                ((EditText) controllo).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                controllo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            if (tipoDato.equals("B")) {
                controllo = new CheckBox(this);
                controllo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            // A choice field is a plain TextView that looks like an edit box. Tapping it opens a
            // dialog, and the chosen option becomes its text. On save it is read through the
            // TextView branch.
            if (tipoDato.equals("M"))
            {
                controllo = new TextView(this);
                controllo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                controllo.setBackground(getResources().getDrawable(android.R.drawable.editbox_background_normal));
                ((TextView) controllo).setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(android.R.drawable.arrow_down_float), null);
                if (record.get("valoriSceltaMultipla")!=null && !record.getAsString("valoriSceltaMultipla").equals("null")) {
                    // Options are separated by semicolons. For example, "Alto;Basso" gives two
                    // choices, and choosing index 1 sets the text to "Basso".
                    String[] options = record.getAsString("valoriSceltaMultipla").split(";");
                    if(options.length>0) {
                        controllo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Utility.mostraSelezioneDialog(getResources().getString(R.string.seleziona), options, SoggettoModActivity.this, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((TextView) v).setText(options[which]);
                                    }
                                });
                            }
                        });
                    }
                }
            }
            // For an unknown type, no label, control or map entry is added, but the empty
            // half-width column is still added at 354 and takes its slot in the row.
            if (controllo != null) {
                linearLayoutInterno.addView(textView);
                linearLayoutInterno.addView(controllo);
                if (Sessione.getNuovaGestioneCampiAggiuntivi() == 1) {
                    // The key stores the value loaded above, so impostaDaRecord can show it
                    // without another query.
                    mappaCampiAggiunmtivi.put(new AssCampiAggiuntiviKeyValue(idCampoAggiuntivo, recuperatoValore), controllo);
                } else {
                    mappaCampiAggiuntiviOld.put(nomeCampoDB, controllo);
                }
            }
            linearLayout.addView(linearLayoutInterno);
        }
    }

    /**
     * Fills every field from the stored row, which is joined with its product for name and code,
     * and counts the row's attachments. It also loads the linked serial and fills the extra fields
     * in whichever mode is active.
     */
    private void impostaDaRecord() {
        DatabaseHandler databaseHandler = new DatabaseHandler(this);
        ContentValues cv = databaseHandler.getRecord("Select ScadenziarioSoggetti.*,(select count(*) from FileSoggetti where ScadenziarioSoggetti.idSoggetto=FileSoggetti.idSoggetto) as numeroAllegati,Prodotti.Prodotto,Prodotti.CodiceProdotto from ScadenziarioSoggetti left join Prodotti on ScadenziarioSoggetti.idProdotto=Prodotti.idProdotto where idSoggetto=" + idSoggetto);
        if (cv != null) {
            editTextNome.setText(cv.getAsString("nome"));
            editTextDescrizione.setText(cv.getAsString("descrizione"));
            editTextNote.setText(cv.getAsString("note"));
            editTextCoordinate.setText(cv.getAsString("coordinateGPS"));
            editTextRFID.setText(cv.getAsString("RFID"));
            if (cv.get("barcode") != null)
                editTextBarcode.setText(cv.getAsString("barcode"));
            if (cv.get("idTestuale") != null)
                editTextIdTestuale.setText(cv.getAsString("idTestuale"));
            // The installation date is set only when it is present and not empty, so otherwise the
            // control keeps its own default.
            if (cv.get("dataInstallazione") != null && !cv.getAsString("dataInstallazione").equals("")) {
                editDataInstallazione.setValue(cv.getAsString("dataInstallazione"));
            }
            // idProdottoOld is captured here, so a later product change can be detected in salva.
            if (cv.get("idProdotto") != null && !cv.get("idProdotto").equals("null")) {
                idProdotto = cv.getAsInteger("idProdotto");
                idProdottoOld = idProdotto;
            }
            DatabaseHandler dh = new DatabaseHandler(this);
            // Finds the serial currently linked to this soggetto, if any.
            ContentValues recordMatricola = dh.getRecord("select idAssMatricolaProdotto,matricola,idRigaAcquisto,idDocumentoLivello2Acquisto,idRigaVendita,idDocumentoLivello2Vendita from AssMatricolaProdotto where idSoggetto = " + idSoggetto);
            dh.close();
            if (recordMatricola != null) {
                // Setting this text runs the serial watcher. It finds this row linked to
                // idSoggetto and reports it as in use, so matricolaLibera stays false unless the
                // user types another serial.
                editTextMatricola.setText(recordMatricola.getAsString("matricola"));
                idMatricolaOld = recordMatricola.getAsInteger("idAssMatricolaProdotto");
                // A serial tied to a purchase or sale cannot be changed here. The field is
                // disabled and the warning set by the watcher is cleared.
                if (recordMatricola.get("idRigaAcquisto") != null ||
                        recordMatricola.getAsString("idDocumentoLivello2Acquisto") != null ||
                        recordMatricola.get("idRigaVendita") != null ||
                        recordMatricola.getAsString("idDocumentoLivello2Vendita") != null) {
                    editTextMatricola.setEnabled(false);
                    textAvvisoMatricola.setText("");
                }
            }
            // Setting the product text runs the product watcher, but the text is not empty, so
            // idProdotto is kept.
            if (cv.get("Prodotto") != null && !cv.getAsString("Prodotto").equals("")) {
                editTextProdotto.setText(cv.getAsString("Prodotto"));
                textViewCodiceArticolo.setText(getString(R.string.cod) + " " + cv.getAsString("CodiceProdotto"));
                textViewCodiceArticolo.setVisibility(View.VISIBLE);
            }
            if (cv.get("NoteGaranzia") != null && !cv.get("NoteGaranzia").equals("")) {
                editTextGaranzia.setText(cv.getAsString("NoteGaranzia"));
            }
            // A missing or zero warranty date gives an empty value, which setPermettiBlank allows.
            if (cv.get("dataScadenzaGaranzia") != null && cv.getAsLong("dataScadenzaGaranzia") != 0) {
                editScadenzaGaranzia.setValue(cv.getAsString("dataScadenzaGaranzia"));
            } else {
                editScadenzaGaranzia.setValue("");
            }
            TextView testView = findViewById(R.id.textViewAllegati);
            testView.setText(getString(R.string.allegati) + " " + cv.getAsString("numeroAllegati"));
            // New mode: each control gets the value carried by its map key.
            if (Sessione.getNuovaGestioneCampiAggiuntivi() == 1) {
                Set<AssCampiAggiuntiviKeyValue> chiaviAssCampiAggiuntivi = mappaCampiAggiunmtivi.keySet();
                Iterator<AssCampiAggiuntiviKeyValue> iterator = chiaviAssCampiAggiuntivi.iterator();
                while (iterator.hasNext()) {
                    AssCampiAggiuntiviKeyValue assCampiAggiuntiviKeyValue = iterator.next();
                    boolean controlloTrovato = false;
                    View view = mappaCampiAggiunmtivi.get(assCampiAggiuntiviKeyValue);
                    String valoreCampo = assCampiAggiuntiviKeyValue.getValue();
                    // CheckBox and EditText are both TextView subclasses, so they are tested
                    // before the final TextView case. That last case then catches only the choice
                    // fields.
                    if (view instanceof GOLCalendario) {
                        GOLCalendario golCalendario = (GOLCalendario) view;
                        golCalendario.setValue(valoreCampo);
                        controlloTrovato = true;
                    } else if (view instanceof CheckBox) {
                        // Only the exact string "True" checks the box. Any other value leaves it
                        // unchecked.
                        if (valoreCampo.equals("True")) {
                            ((CheckBox) view).setChecked(true);
                        }
                        controlloTrovato = true;
                    } else if (view instanceof EditText) {
                        EditText editText = (EditText) view;
                        // Numeric fields are recognised by the decimal-number input type given to
                        // them when they were built. Commas are turned into dots before display.
                        if (editText.getInputType() == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)) {
                            editText.setText(valoreCampo.replace(",", "."));
                        } else {
                            editText.setText(valoreCampo);
                        }
                        controlloTrovato = true;
                    }
                    if (view instanceof TextView && !controlloTrovato) {
                        ((TextView)view).setText(valoreCampo);
                    }
                }
            } else {
                // Old mode: each control is filled from the column of the same name in the loaded
                // row. Missing or null columns leave the control unchanged.
                Set<String> campiOld = mappaCampiAggiuntiviOld.keySet();
                Iterator<String> iterator = campiOld.iterator();
                while (iterator.hasNext()) {
                    String nomeCampo = iterator.next();
                    View view = mappaCampiAggiuntiviOld.get(nomeCampo);
                    if (cv.containsKey(nomeCampo) && cv.get(nomeCampo) != null) {
                        Object object = cv.get(nomeCampo);
                        if (view instanceof GOLCalendario) {
                            GOLCalendario golCalendario = (GOLCalendario) view;
                            golCalendario.setValue(object.toString());
                            continue;
                        }
                        if (view instanceof CheckBox) {
                            if (object.toString().equals("True")) {
                                ((CheckBox) view).setChecked(true);
                            }
                            continue;
                        }
                        if (view instanceof EditText) {
                            EditText editText = (EditText) view;
                            if (editText.getInputType() == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)) {
                                editText.setText(object.toString().replace(",", "."));
                            } else {
                                editText.setText(object.toString());
                            }
                            continue;
                        }
                    }
                }
            }
        }
        databaseHandler.close();
    }

    /**
     * Prefills a new record from the product in the intent: name, description, notes and product
     * text. It also proposes idTestuale as prefix + next progressive + suffix, computed from
     * existing soggetti that use the same prefix and suffix.
     */
    private void impostaNuovo() {
        idProdotto = getIntent().getIntExtra("idProdotto", 0);
        idSoggettoPadre = getIntent().getIntExtra("idSoggettoPadre", 0);
        DatabaseHandler dh = new DatabaseHandler(this);
        if (idProdotto != 0) {
            ContentValues cv = dh.getRecord("Select * from Prodotti where idProdotto=" + idProdotto);
            if (cv != null) {
                String prefisso = cv.getAsString("prefisso");
                String suffisso = cv.getAsString("suffisso");
                // Null prefix or suffix becomes empty, so the length, startsWith and substring
                // calls below work.
                if (prefisso == null) {
                    prefisso = "";
                }
                if (suffisso == null) {
                    suffisso = "";
                }
                // If Utility.prendiSedeDaSoggetto returns a row, the whole subtree under that
                // row's idSoggetto is searched recursively. Otherwise only the parent's direct
                // children are matched with LIKE.
                ContentValues rigaSede = Utility.prendiSedeDaSoggetto(idSoggettoPadre, dh);
                ArrayList<ContentValues> listaSoggettiTrovati = new ArrayList<>();
                if (rigaSede != null) {
                    trovaSoggettiStessoPrefissoSuffisso(listaSoggettiTrovati, rigaSede.getAsInteger("idSoggetto"), prefisso, suffisso, dh);
                } else {
                    listaSoggettiTrovati.addAll(dh.eseguiQuery("Select idTestuale from ScadenziarioSoggetti where idTestuale like '" + prefisso + "%' and idTestuale like '%" + suffisso + "' and idSoggettoPadre=" + idSoggettoPadre, null));
                }
                // progressivo ends one above the largest numeric middle part, or stays 1 if none
                // is found. For prefix "P" and suffix "-X", "P0007-X" gives substring(1) =
                // "0007-X", cut before "-X" to "0007", so progressivo becomes 8.
                int progressivo = 1;
                for (int i = 0; i < listaSoggettiTrovati.size(); i++) {
                    ContentValues det = listaSoggettiTrovati.get(i);
                    String idTestuale = det.getAsString("idTestuale");
                    String parteIdTestuale = idTestuale.substring(prefisso.length());
                    if (suffisso.length() > 0) {
                        parteIdTestuale = parteIdTestuale.substring(0, parteIdTestuale.indexOf(suffisso));
                    }
                    // Middle parts that are not integers throw and are skipped, so they do not
                    // affect the count.
                    try {
                        int progress = Integer.parseInt(parteIdTestuale);
                        if (progress >= progressivo)
                            progressivo = progress + 1;
                    } catch (Exception ex) {

                    }
                }
                String idTest = prefisso + Utility.completaStringa("" + progressivo, "0", 4) + suffisso;
                editTextNome.setText(cv.getAsString("Prodotto") + " " + cv.getAsString("CodiceProdotto"));
                editTextDescrizione.setText(cv.getAsString("Descrizione"));
                editTextNote.setText(cv.getAsString("Note"));
                editTextIdTestuale.setText(idTest);
                textViewCodiceArticolo.setText(getString(R.string.cod) + " " + cv.getAsString("CodiceProdotto"));
                editTextProdotto.setText(cv.getAsString("Prodotto"));
                textViewCodiceArticolo.setVisibility(View.VISIBLE);
            }
        }
        // A new record has no attachments, so the attachments label is hidden.
        View v = findViewById(R.id.textViewAllegati);
        v.setVisibility(View.GONE);
        dh.close();
    }

    /**
     * Visits every descendant of the given soggetto depth first and collects those whose
     * idTestuale starts with the prefix and ends with the suffix. Every child is searched further
     * whether or not it matches.
     */
    private void trovaSoggettiStessoPrefissoSuffisso(ArrayList<ContentValues> listaSoggettiTrovati, int idSoggettoPadre, String prefisso, String suffisso, DatabaseHandler dh) {
        ArrayList<ContentValues> listaSoggettiSotto = dh.eseguiQuery("Select idTestuale,idSoggetto from ScadenziarioSoggetti where idSoggettoPadre=" + idSoggettoPadre, null);

        for (int i = 0; i < listaSoggettiSotto.size(); i++) {
            ContentValues det = listaSoggettiSotto.get(i);
            String idTestuale = det.getAsString("idTestuale");
            // A row with a null idTestuale is not collected, but its children are still visited.
            if (idTestuale != null) {
                if (idTestuale.startsWith(prefisso) && idTestuale.endsWith(suffisso)) {
                    listaSoggettiTrovati.add(det);
                }
            }
            trovaSoggettiStessoPrefissoSuffisso(listaSoggettiTrovati, det.getAsInteger("idSoggetto"), prefisso, suffisso, dh);
        }
    }

    /**
     * Saves the screen. It inserts a new row when idSoggetto is 0, otherwise it updates the
     * existing one. It then writes the extra fields, applies the serial-number change when
     * allowed, and returns idSoggetto to the caller.
     */
    private void performSalvataggio() {
        if (idSoggetto == 0) {
            //è un inserimento
            DatabaseHandler databaseHandler = new DatabaseHandler(this);
            // The parent row is read only to copy its idAnagrafica into the new row.
            ContentValues sottoSoggetto = databaseHandler.getRecord("Select * from ScadenziarioSoggetti where idSoggetto=" + idSoggettoPadre);
            ContentValues cv = new ContentValues();
            // The new id is reserved before the insert, so the extra-field rows and the serial
            // link below can point to it.
            idSoggetto = databaseHandler.getProssimoId(new ScadenziarioSoggetti());
            cv.put("idSoggetto", idSoggetto);
            cv.put("idDitta", Sessione.getIdDitta());
            cv.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
            cv.put("idOperatore", Sessione.getidContatto());
            cv.put("idSoggettoPadre", idSoggettoPadre);
            cv.put("nome", editTextNome.getText().toString());
            cv.put("descrizione", editTextDescrizione.getText().toString());
            cv.put("note", editTextNote.getText().toString());
            cv.put("coordinateGPS", editTextCoordinate.getText().toString());
            cv.put("dataScadenzaGaranzia", editScadenzaGaranzia.getValue());
            cv.put("NoteGaranzia", editTextGaranzia.getText().toString());
            cv.put("RFID", editTextRFID.getText().toString());
            cv.put("barcode", editTextBarcode.getText().toString());
            cv.put("idTestuale", editTextIdTestuale.getText().toString());
            cv.put("dataInstallazione", editDataInstallazione.getValue());
            cv.put("idAnagrafica", sottoSoggetto.getAsInteger("idAnagrafica"));
            cv.put("contatoreFiglio","0");
            // When no product is chosen, idProdotto is written as the string "null".
            if (idProdotto == 0)
                cv.put("idProdotto", "null");
            else
                cv.put("idProdotto", idProdotto);
            // Old mode: the extra fields go into the same ContentValues as extra columns, so a
            // single insert stores everything.
            if (Sessione.getNuovaGestioneCampiAggiuntivi() != 1) {
                Set<String> campiOld = mappaCampiAggiuntiviOld.keySet();
                Iterator<String> iterator = campiOld.iterator();
                while (iterator.hasNext()) {
                    String nomeCampo = iterator.next();
                    View view = mappaCampiAggiuntiviOld.get(nomeCampo);
                    if (view instanceof EditText) {
                        cv.put(nomeCampo, ((EditText) view).getText().toString());
                        continue;
                    }
                    if (view instanceof CheckBox) {
                        if (((CheckBox) view).isChecked()) {
                            cv.put(nomeCampo, "True");
                        } else {
                            cv.put(nomeCampo, "False");
                        }
                        continue;
                    }
                    if (view instanceof GOLCalendario) {
                        GOLCalendario golCalendario = (GOLCalendario) view;
                        // A date value of "0" is stored as empty. Otherwise the displayed text
                        // from getTesto is saved, not getValue.
                        if (golCalendario.getValue().equals("0")) {
                            cv.put(nomeCampo, "");
                        } else {
                            cv.put(nomeCampo, golCalendario.getTesto().getText().toString());
                        }
                        continue;
                    }
                }
            }
            // Map coordinates come from the caller. When the extra is missing, "[5,5]" is stored
            // instead.
            String coordinateSpecificheDiQuestoPulsante=getIntent().getStringExtra("coordinateMappa");
            cv.put("coordinateMappa",coordinateSpecificheDiQuestoPulsante==null?"[5,5]":coordinateSpecificheDiQuestoPulsante);
            databaseHandler.insert(new ScadenziarioSoggetti(), cv);
            // New mode: each control gets its own AssCampiAggiuntivi row with its own reserved id,
            // and it is inserted even when its value is empty.
            if (Sessione.getNuovaGestioneCampiAggiuntivi() == 1) {
                for (AssCampiAggiuntiviKeyValue key : mappaCampiAggiunmtivi.keySet()) {
                    View view = mappaCampiAggiunmtivi.get(key);
                    ContentValues cvCampoAggiuntivo = new ContentValues();
                    cvCampoAggiuntivo.put("idAssCampiAggiuntivi", databaseHandler.getProssimoId(new AssCampiAggiuntivi()));
                    cvCampoAggiuntivo.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
                    cvCampoAggiuntivo.put("idOperatore", Sessione.getidContatto());
                    cvCampoAggiuntivo.put("id", idSoggetto);
                    cvCampoAggiuntivo.put("nomeTabella", "ScadenziarioSoggetti");
                    cvCampoAggiuntivo.put("idCampoAggiuntivo", key.getId());
                    cvCampoAggiuntivo.put("daSincronizzare", 1);
                    // EditText and CheckBox are tested before TextView because both are TextView
                    // subclasses. Otherwise they would be read as plain text.
                    if (view instanceof EditText) {
                        cvCampoAggiuntivo.put("valore", ((EditText) view).getText().toString());
                    } else if (view instanceof CheckBox) {
                        if (((CheckBox) view).isChecked()) {
                            cvCampoAggiuntivo.put("valore", "True");
                        } else {
                            cvCampoAggiuntivo.put("valore", "False");
                        }
                    } else if (view instanceof GOLCalendario) {
                        GOLCalendario golCalendario = (GOLCalendario) view;
                        if (golCalendario.getValue().equals("0")) {
                            cvCampoAggiuntivo.put("valore", "");
                        } else {
                            cvCampoAggiuntivo.put("valore", golCalendario.getTesto().getText().toString());
                        }
                    }
                    else if (view instanceof TextView) {
                        cvCampoAggiuntivo.put("valore", ((TextView) view).getText().toString());
                    }
                    databaseHandler.insert(new AssCampiAggiuntivi(), cvCampoAggiuntivo);
                    cvCampoAggiuntivo.clear();
                }
            }
            databaseHandler.close();
        } else {
            //è un aggiornamento
            DatabaseHandler databaseHandler = new DatabaseHandler(this);
            // The update writes only the editable fields, the operator and change date, and the
            // sync flag. idDitta, the parent, idAnagrafica and coordinateMappa are left as stored.
            ContentValues cv = new ContentValues();
            cv.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
            cv.put("idOperatore", Sessione.getidContatto());
            cv.put("nome", editTextNome.getText().toString());
            cv.put("descrizione", editTextDescrizione.getText().toString());
            cv.put("note", editTextNote.getText().toString());
            cv.put("coordinateGPS", editTextCoordinate.getText().toString());
            cv.put("RFID", editTextRFID.getText().toString());
            cv.put("dataScadenzaGaranzia", editScadenzaGaranzia.getValue());
            cv.put("NoteGaranzia", editTextGaranzia.getText().toString());
            cv.put("barcode", editTextBarcode.getText().toString());
            cv.put("idTestuale", editTextIdTestuale.getText().toString());
            cv.put("dataInstallazione", editDataInstallazione.getValue());
            cv.put("daSincronizzare", 1);
            if (idProdotto == 0)
                cv.put("idProdotto", "null");
            else
                cv.put("idProdotto", idProdotto);
            if (Sessione.getNuovaGestioneCampiAggiuntivi() != 1) {
                Set<String> campiOld = mappaCampiAggiuntiviOld.keySet();
                Iterator<String> iterator = campiOld.iterator();
                while (iterator.hasNext()) {
                    String nomeCampo = iterator.next();
                    View view = mappaCampiAggiuntiviOld.get(nomeCampo);
                    if (view instanceof EditText) {
                        cv.put(nomeCampo, ((EditText) view).getText().toString());
                        continue;
                    }
                    if (view instanceof CheckBox) {
                        if (((CheckBox) view).isChecked()) {
                            cv.put(nomeCampo, "True");
                        } else {
                            cv.put(nomeCampo, "False");
                        }
                        continue;
                    }
                    if (view instanceof GOLCalendario) {
                        GOLCalendario golCalendario = (GOLCalendario) view;
                        if (golCalendario.getValue().equals("0")) {
                            cv.put(nomeCampo, "");
                        } else {
                            cv.put(nomeCampo, golCalendario.getTesto().getText().toString());
                        }
                        continue;
                    }
                }
            }
            // ck carries the key column that update matches the row on.
            ContentValues ck = new ContentValues();
            ck.put("idSoggetto", idSoggetto);
            databaseHandler.update(new ScadenziarioSoggetti(), cv, ck);
            if (Sessione.getNuovaGestioneCampiAggiuntivi() == 1) {
                for (AssCampiAggiuntiviKeyValue key : mappaCampiAggiunmtivi.keySet()) {
                    View view = mappaCampiAggiunmtivi.get(key);
                    ContentValues cvCampoAggiuntivo = new ContentValues();
                    // The extra-field row is identified by three columns: the soggetto id, the
                    // table name and the field id.
                    ContentValues cvCampoAggiuntivoCk = new ContentValues();
                    cvCampoAggiuntivoCk.put("id", idSoggetto);
                    cvCampoAggiuntivoCk.put("nomeTabella", "ScadenziarioSoggetti");
                    cvCampoAggiuntivoCk.put("idCampoAggiuntivo", key.getId());
                    cvCampoAggiuntivo.put("idOperatore", Sessione.getidContatto());
                    cvCampoAggiuntivo.put("daSincronizzare", 1);
                    if (view instanceof EditText) {
                        cvCampoAggiuntivo.put("valore", ((EditText) view).getText().toString());
                    } else if (view instanceof CheckBox) {
                        if (((CheckBox) view).isChecked()) {
                            cvCampoAggiuntivo.put("valore", "True");
                        } else {
                            cvCampoAggiuntivo.put("valore", "False");
                        }
                    } else if (view instanceof GOLCalendario) {
                        GOLCalendario golCalendario = (GOLCalendario) view;
                        if (golCalendario.getValue().equals("0")) {
                            cvCampoAggiuntivo.put("valore", "");
                        } else {
                            cvCampoAggiuntivo.put("valore", golCalendario.getTesto().getText().toString());
                        }
                    } else if (view instanceof TextView) {
                        cvCampoAggiuntivo.put("valore", ((TextView) view).getText().toString());
                    }
                    // If a row already exists for this field it is updated. Otherwise a new one is
                    // inserted, but only if the value is not empty. A checkbox gives "True" or
                    // "False", so it is always inserted, while an empty text field creates no row.
                    ContentValues recordDaInserireOModificare = databaseHandler.getRecord("select * from AssCampiAggiuntivi where id = " + idSoggetto + " and nomeTabella = 'ScadenziarioSoggetti' and idCampoAggiuntivo = " + key.getId());
                    if (recordDaInserireOModificare != null && recordDaInserireOModificare.size() > 0) {
                        cvCampoAggiuntivo.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
                        databaseHandler.update(new AssCampiAggiuntivi(), cvCampoAggiuntivo, cvCampoAggiuntivoCk);
                    } else {
                        cvCampoAggiuntivo.put("idAssCampiAggiuntivi", databaseHandler.getProssimoId(new AssCampiAggiuntivi()));
                        cvCampoAggiuntivo.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
                        cvCampoAggiuntivo.put("id", idSoggetto);
                        cvCampoAggiuntivo.put("nomeTabella", "ScadenziarioSoggetti");
                        cvCampoAggiuntivo.put("idCampoAggiuntivo", key.getId());
                        // "valore" is missing only when the control matched none of the branches
                        // above.
                        if (cvCampoAggiuntivo.containsKey("valore") && !cvCampoAggiuntivo.getAsString("valore").equals("")) {
                            databaseHandler.insert(new AssCampiAggiuntivi(), cvCampoAggiuntivo);
                        }
                    }
                    cvCampoAggiuntivo.clear();
                    cvCampoAggiuntivoCk.clear();
                }
            }
            databaseHandler.close();
        }
        // The serial table is changed only when a product is set and the typed serial is free or
        // new. The branches below cover the four combinations of an existing old link
        // (idMatricolaOld) and a found serial (idMatricola).
        if (idProdotto != 0 && matricolaLibera) {
            DatabaseHandler dh = new DatabaseHandler(this);
            if (idMatricolaOld == 0) {
                // No old link and an unknown serial: a new serial row is created, linked to this
                // soggetto, product and anagrafica.
                if (idMatricola == 0) {
                    ContentValues cvMatricola = new ContentValues();
                    cvMatricola.put("idAssMatricolaProdotto", dh.getProssimoId(new AssMatricolaProdotto()));
                    cvMatricola.put("matricola", editTextMatricola.getText().toString());
                    cvMatricola.put("idSoggetto", idSoggetto);
                    cvMatricola.put("idProdotto", idProdotto);
                    cvMatricola.put("idAnagrafica", idAnagrafica);
                    cvMatricola.put("idDitta", Sessione.getIdDitta());
                    cvMatricola.put("daSincronizzare", 1);
                    cvMatricola.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
                    cvMatricola.put("idOperatore", Sessione.getidContatto());
                    dh.insert(new AssMatricolaProdotto(), cvMatricola);
                } else {
                    ContentValues cvMatricolaCK = new ContentValues();
                    ContentValues cvMatricola = new ContentValues();
                    cvMatricola.put("idAnagrafica", idAnagrafica);
                    cvMatricola.put("idOperatore", Sessione.getidContatto());
                    cvMatricola.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
                    cvMatricola.put("idSoggetto", idSoggetto);
                    cvMatricola.put("daSincronizzare", 1);
                    cvMatricolaCK.put("idAssMatricolaProdotto", idMatricola);
                    dh.update(new AssMatricolaProdotto(), cvMatricola, cvMatricolaCK);
                    cvMatricola.clear();
                    cvMatricolaCK.clear();
                }
            } else {
                // Old link and an unknown typed serial: the old serial row is renamed to the new
                // text, so the link itself stays.
                if (idMatricola == 0) {
                    ContentValues cvMatricolaCK = new ContentValues();
                    ContentValues cvMatricola = new ContentValues();
                    cvMatricola.put("matricola", editTextMatricola.getText().toString());
                    cvMatricola.put("idOperatore", Sessione.getidContatto());
                    cvMatricola.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
                    cvMatricola.put("daSincronizzare", 1);
                    cvMatricolaCK.put("idAssMatricolaProdotto", idMatricolaOld);
                    dh.update(new AssMatricolaProdotto(), cvMatricola, cvMatricolaCK);
                } else {
                    ContentValues cvMatricolaCK = new ContentValues();
                    ContentValues cvMatricola = new ContentValues();
                    cvMatricola.put("idSoggetto", "null");
                    cvMatricola.put("idAnagrafica", "null");
                    cvMatricola.put("idOperatore", Sessione.getidContatto());
                    cvMatricola.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
                    cvMatricola.put("daSincronizzare", 1);
                    cvMatricolaCK.put("idAssMatricolaProdotto", idMatricolaOld);
                    dh.update(new AssMatricolaProdotto(), cvMatricola, cvMatricolaCK);
                    cvMatricola.clear();
                    cvMatricolaCK.clear();
                    cvMatricola.put("idSoggetto", idSoggetto);
                    cvMatricola.put("idOperatore", Sessione.getidContatto());
                    cvMatricola.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
                    cvMatricola.put("daSincronizzare", 1);
                    cvMatricolaCK.put("idAssMatricolaProdotto", idMatricola);
                    dh.update(new AssMatricolaProdotto(), cvMatricola, cvMatricolaCK);
                    cvMatricola.clear();
                    cvMatricolaCK.clear();
                    dh.update(new ScadenziarioSoggetti(), cvMatricola, cvMatricolaCK);
                }
            }
            dh.close();
        }
        // Returns the id, including one just created, so the caller can find the saved row.
        Intent i = new Intent();
        i.putExtra("idSoggetto", idSoggetto);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Refuses to save without a name. Whitespace alone counts as empty. When the product of an
     * existing row changes, it asks for confirmation first and saves only if the positive button
     * is pressed. New rows save at once.
     */
    public void salva(View v) {
        if (editTextNome.getText().toString().trim().equals("")) {
            Utility.mostraDialog(getString(R.string.attenzione), getString(R.string.inserisci_titolo), this, getString(R.string.ok));
            return;
        }
        if (idProdottoOld != idProdotto && idSoggetto>0) {
            Utility.mostraConfermaDialog(this, getString(R.string.attenzione), getString(R.string.messaggio_cambio_articolo_soggetto), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        performSalvataggio();
                    }
                }
            });
        } else {
            performSalvataggio();
        }
    }

    /**
     * Leaves without saving and reports RESULT_CANCELED.
     */
    public void chiudi(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Opens the map with the current coordinates text. The result comes back under request code 1.
     */
    public void apriMappa(View v) {
        Intent i = new Intent(this, GoogleMapsActivity.class);
        i.putExtra("COORDINATE", editTextCoordinate.getText().toString());
        startActivityForResult(i, 1);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    double lat = data.getDoubleExtra("LAT", 0);
                    double lon = data.getDoubleExtra("LON", 0);
                    // The coordinates are written as, for example, "Lat:45.1|Long:9.2", and this
                    // text is saved as coordinateGPS.
                    editTextCoordinate.setText("Lat:" + lat + "|Long:" + lon);
                }
            }
        }
        // Request code 2 is the barcode scan started by leggiQr. A non-empty result replaces the
        // barcode text.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                String contents = data.getStringExtra("SCAN_RESULT");
                if (!contents.equals("")) {
                    editTextBarcode.setText(contents);
                }
            }
        }
    }

    public void mostraPopupFiles(View v) {
        Intent intent = new Intent(this, SoggettoActivity.class);
        intent.putExtra("idSoggetto", idSoggetto);
        this.startActivity(intent);
    }

    /**
     * Without camera permission it only asks for it and returns, so scanning starts on a later
     * press once permission has been granted.
     */
    public void leggiQr(View v) {
        int checkCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (checkCameraPermission == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
            return;
        }
        Intent i = Utility.getIntentBarcodeActivity(this);
        startActivityForResult(i, 2);
    }

    /**
     * Returning false leaves every key event to the default handling.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }
}
