package app.outlink.gol;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import app.outlink.gol.tables.CentriDiCosto;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.RapportiniDettaglio;
import app.outlink.gol.views.GolScrollVIew;
import java.util.ArrayList;

/**
 * Screen for creating or editing one detail row of a report (rapportino). It covers order, order
 * detail, activity, expense type, product, unit, quantity, notes, refund photo and cost centre.
 * Much of the behaviour runs through text watchers that fire on programmatic setText too, so the
 * order of assignments in onCreate matters.
 */
public class RapportinoDettaglioActivity extends GOLActivity {

    TextView spinnerCommessa;
    TextView spinnerDettaglioCommessa;
    TextView spinnerAttivita;
    TextView spinnerTipologia;
    TextView TextViewServizi;
    CheckBox checkBoxServizi;
    LinearLayout LinearTuttiServizi;
    LinearLayout linearTuttiProdotti;
    CheckBox checkBoxProdotti;

    LinearLayout linearStartStop;
    EditText editTextDescrizione, editTextQuantita, editTextOre, editTextMinuti, editTextNote, editTextCosto, editTextPrezzo, editTextPercSvolgimento;
    LinearLayout linearOreMinuti;
    CheckBox checkBoxConclusa, checkBoxEsito, checkBoxRimborso, checkBoxResponsabili;
    TextView textViewTitolo, textViewPrezzo, textViewCosto, textViewSoggetto, textViewCodProdotto;
    TextView spinnerUnitaMisura;
    AutoCompleteTextView editTextTitolo;
    ImageView caricaFoto;
    LinearLayout layoutCaricaFoto;
    LinearLayout buttonDepositi;
    LinearLayout layoutCDC;

    private int idAttivita;
    private int idCliente;
    private int idVeicolo;

    private int idCommessa;
    private int idRapportino;
    private int idRapportinoDettaglio;
    private int idDettaglioCommessa;
    private int idDeposito;
    private int idTipologia;
    private int idUnitaMisura;
    private boolean andata_ritorno;
    private boolean daRaggruppata;

    LinearLayout linearMatricola;
    ArrayList<ContentValues> arrayListCommesse = new ArrayList<>();
    ArrayList<ContentValues> arrayListDettagliCommesse = new ArrayList<>();
    ArrayList<ContentValues> arrayListAttivita = new ArrayList<>();
    ArrayList<ContentValues> arrayListTipologia = new ArrayList<>();
    ArrayList<ContentValues> arrayListUDM = new ArrayList<>();
    private int idSoggettoPerAttivitaNuova = 0;


    private int idProdotto = 0;


    private int idProdottoBarcode = 0;
    private int idTipologiaDefault = 0;
    private int positionTipologia = 0;
    private int idSoggetto = 0;
    private int rappRiferimento = 0;
    private double prezzoManodopera = 0;
    private double costoManodopera = 0;
    private String codProdotto = "";
    private int idServizio = 0;
    private boolean daModifica2 = false;
    private boolean nascosta = false;
    private boolean disabilitaListener = false;
    private String articoloSelezionato = "";
    private boolean soloViaggi = false;
    private boolean soloRimborsoKm = false;
    private boolean start_stop_viaggio = false;
    private boolean gestione_fuso_orario = false;
    private TextView spinnerCDC = null;
    private int idCentroDiCosto = 0;
    ArrayList<ContentValues> arrayListCentriDiCosto = new ArrayList<>();
    private int positionCentroDiCosto = -1;
    private boolean creating = true;
    private boolean lavoro = false;

    private boolean materiale = false;
    private LinearLayout linearNuovaAtt = null;

    private TextView scadenzaGaranzia = null;

    private TextView noteGaranzia = null;

    private EditText editTextDescAtt = null;
    private ImageButton btn_modificaAttivita = null;
    private LinearLayout linearScan = null;
    private int idProdottoInsert = 0;
    private RapportinoDettaglioActivity viewReference = null;
    private LinearLayout linearFiltroCategoriaProdotti = null;
    private int idDefaultCategoria = 0;
    private TextView spinnerFiltroCategoriaProdotti = null;
    ArrayList<ContentValues> contenitoreAllegatiSalvati = new ArrayList<>();

    ContentValues testataRapportino;
    private double oreViaggio;
    private double distanza;
    private LinearLayout linearFooter;
    private GolScrollVIew scrollView;
    private boolean noteModificate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DatabaseHandler db = new DatabaseHandler(this);
        setContentView(R.layout.activity_rapportino_dettaglio);

        idRapportinoDettaglio = getIntent().getIntExtra("idRapportinoDettaglio", 0);
        nascosta = getIntent().getBooleanExtra("nascosta", false);
        soloRimborsoKm = getIntent().getBooleanExtra("soloRimborsoKm", false);
        spinnerCommessa = findViewById(R.id.spinnerCommessa);
        spinnerDettaglioCommessa = findViewById(R.id.spinnerDettaglioCommessa);
        spinnerAttivita = findViewById(R.id.spinnerAttivita);
        spinnerTipologia = findViewById(R.id.spinnerTipologia);
        LinearTuttiServizi = findViewById(R.id.LinearTuttiServizi);
        linearTuttiProdotti = findViewById(R.id.LinearTuttiProdotti);
        spinnerUnitaMisura = findViewById(R.id.spinnerUnitaMisura);
        editTextTitolo = findViewById(R.id.editTextTitolo);

        linearStartStop = findViewById(R.id.linearStartStop);
        TextViewServizi = findViewById(R.id.TextViewServizi);
        checkBoxServizi = findViewById(R.id.checkBoxServizi);
        checkBoxProdotti = findViewById(R.id.checkBoxProdotti);
        editTextDescrizione = findViewById(R.id.editTextDescrizione);
        editTextQuantita = findViewById(R.id.editTextQuantita);
        linearOreMinuti = findViewById(R.id.linear_ore_minuti);
        editTextOre = findViewById(R.id.editTextOre);
        editTextMinuti = findViewById(R.id.editTextMinuti);
        editTextCosto = findViewById(R.id.editTextCosto);
        editTextPrezzo = findViewById(R.id.editTextPrezzo);
        editTextNote = findViewById(R.id.editTextAnnotazioni);
        textViewPrezzo = findViewById(R.id.textViewPrezzo);
        textViewCosto = findViewById(R.id.textViewCosto);
        textViewCodProdotto = findViewById(R.id.textViewCodiceProdotto);
        textViewSoggetto = findViewById(R.id.textViewSoggetto);
        checkBoxConclusa = findViewById(R.id.checkBoxConclusa);
        checkBoxEsito = findViewById(R.id.checkBoxInterventoPositivo);
        checkBoxResponsabili = findViewById(R.id.checkBoxResponsabili);
        checkBoxRimborso = findViewById(R.id.checkBoxRimborso);
        textViewTitolo = findViewById(R.id.textViewTitolo);
        layoutCaricaFoto = findViewById(R.id.layoutCaricaFoto);
        caricaFoto = findViewById(R.id.caricaFoto);
        idRapportino = getIntent().getIntExtra("idRapportino", 0);
        // Round trip is assumed unless the caller says otherwise; it doubles travel hours and
        // distance.
        andata_ritorno = getIntent().getBooleanExtra("andata_ritorno", true);
        editTextPercSvolgimento = findViewById(R.id.editTextPercSvolgimento);
        spinnerCDC = findViewById(R.id.spinnerCDC);
        lavoro = getIntent().getBooleanExtra("lavoro", false);
        materiale = getIntent().getBooleanExtra("materiale", false);
        linearNuovaAtt = findViewById(R.id.linearNuovaAtt);
        scadenzaGaranzia = findViewById(R.id.scadenzaGaranzia);
        noteGaranzia = findViewById(R.id.noteGaranzia);
        editTextDescAtt = findViewById(R.id.editTextDescAtt);
        btn_modificaAttivita = findViewById(R.id.btn_modificaAttivita);
        linearScan = findViewById(R.id.linearScan);
        linearMatricola = findViewById(R.id.linearMatricola);
        linearFiltroCategoriaProdotti = findViewById(R.id.linearFiltroCategoriaProdotti);
        spinnerFiltroCategoriaProdotti = findViewById(R.id.spinnerFiltroCategoriaProdotti);
        daRaggruppata = getIntent().getBooleanExtra("daRaggruppata", false);
        buttonDepositi = findViewById(R.id.buttonDepositi);
        idProdottoInsert = getIntent().getIntExtra("idProdottoInsert", 0);
        viewReference = this;
        rappRiferimento = getIntent().getIntExtra("rappRiferimento", 0);

        editTextPercSvolgimento.addTextChangedListener(new TextWatcher() {

            private boolean listenerPercentuale = true;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Setting the text from inside afterTextChanged fires this watcher again, so
                    // the flag is cleared around each correction to stop the nested call from
                    // re-checking. Values are clamped to 0..100: "150" becomes "100" and "-5"
                    // becomes "0". Empty or non-numeric text makes parseInt throw; the catch
                    // leaves that text as typed.
                    if (listenerPercentuale) {
                        int value = Integer.parseInt(s.toString());
                        if (value < 0) {
                            listenerPercentuale = false;
                            editTextPercSvolgimento.setText("0");
                            listenerPercentuale = true;
                            value = 0;
                        }
                        if (value > 100) {
                            listenerPercentuale = false;
                            editTextPercSvolgimento.setText("100");
                            listenerPercentuale = true;
                        }
                    }
                } catch (Exception e) {
                }

            }
        });
        linearFooter = findViewById(R.id.footer);
        scrollView = findViewById(R.id.scrollView4);
        scrollView.setFooterView(linearFooter);
        // Notes grow to 10 lines while focused and collapse to one line when focus leaves.
        editTextNote.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editTextNote.setSingleLine(false);
                    editTextNote.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                    editTextNote.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    editTextNote.setMaxLines(10);

                } else {
                    editTextNote.setSingleLine(true);
                }
            }
        });
        editTextNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Set on any change, user typed or programmatic, and never reset in this class.
                noteModificate = true;
            }
        });

        // Prices and costs need both permissions. INVISIBLE keeps their space in the layout.
        if (!Sessione.getTipoUtenza().isAbilitatoVisualizzazioneparteEconRapp() || !Sessione.getTipoUtenza().isAbilitatoPrezziSuApp()) {
            editTextPrezzo.setVisibility(View.INVISIBLE);
            textViewPrezzo.setVisibility(View.INVISIBLE);
            editTextCosto.setVisibility(View.INVISIBLE);
            textViewCosto.setVisibility(View.INVISIBLE);
        }

        ContentValues ditta = db.getRecord("select startStopViaggi, gestioneFusoOrario, idCategoriaProdottiPerFiltroApp from Ditte where idDitta = " + Sessione.getIdDitta());
        if (ditta != null) {
            // Each company flag is on only when the column holds 1; null means off.
            if (ditta.get("startStopViaggi") != null && ditta.getAsInteger("startStopViaggi") == 1)
                start_stop_viaggio = true;
            if (ditta.get("gestioneFusoOrario") != null && ditta.getAsInteger("gestioneFusoOrario") == 1)
                gestione_fuso_orario = true;
            if (ditta.get("idCategoriaProdottiPerFiltroApp") != null) {
                idDefaultCategoria = ditta.getAsInteger("idCategoriaProdottiPerFiltroApp");
            }
        }
        ArrayList<ContentValues> arrayRap = db.eseguiQuery("select * from Rapportini where idRapportino=" + idRapportino, null);

        idAttivita = getIntent().getIntExtra("idAttivita", 0);
        idSoggettoPerAttivitaNuova = getIntent().getIntExtra("idSoggettoPerAttivitaNuova", 0);
        // An activity to be created for a given subject replaces the activity picker.
        if (idSoggettoPerAttivitaNuova != 0) {
            spinnerAttivita.setVisibility(View.GONE);
            findViewById(R.id.textViewAttivita).setVisibility(View.GONE);
        }

        // Without a header row for idRapportino, none of the listeners in this block are attached
        // and the type, order and cost-centre lists stay empty.
        if (arrayRap.size() > 0) {
            testataRapportino = arrayRap.get(0);
            // A missing distanza makes getAsDouble return null, and unboxing throws; distanza then
            // stays 0. The same holds for oreViaggio below.
            try {
                distanza = testataRapportino.getAsDouble("distanza");
            } catch (Exception e) {

            }

            try {
                oreViaggio = testataRapportino.getAsDouble("oreViaggio");
                // With a round trip, travel hours are doubled, for example 1.5 becomes 3.0. The
                // doubling is skipped when the report already has start/stop travel records, since
                // those hours are taken to be measured rather than one-way.
                if (andata_ritorno) {
                    if (db.getRecord("SELECT * FROM StartStop INNER JOIN StartStopViaggi ON StartStop.idStartStop = StartStopViaggi.idStartStop WHERE StartStop.idRapportino = " + idRapportino) == null) {
                        oreViaggio = oreViaggio * 2;
                    }
                }
            } catch (Exception e) {

            }

            // The report's starting activity is used only when the caller passed neither an
            // activity nor a subject for a new activity.
            if (idAttivita == 0 && idSoggettoPerAttivitaNuova == 0) {
                try {
                    idAttivita = testataRapportino.getAsInteger("idAttivitaPartenza");
                } catch (Exception e) {
                }
            }
            // The column may hold the literal text "null", which is treated like a missing value.
            if (testataRapportino.get("idVeicolo") != null && !testataRapportino.get("idVeicolo").equals("null"))
                idVeicolo = testataRapportino.getAsInteger("idVeicolo");
            idCliente = testataRapportino.getAsInteger("idAnagrafica");
            if (testataRapportino.get("idDeposito") != null)
                idDeposito = testataRapportino.getAsInteger("idDeposito");

            // Only orders still open and not rejected, for this client, company and partitario,
            // newest first.
            arrayListCommesse = db.eseguiQuery("select * from OrdiniPreventivi where (chiuso=0 or chiuso is null) and OrdiniPreventivi.idAnagrafica=" + idCliente + " and OrdiniPreventivi.idDitta=" + Sessione.getIdDitta() + " and (OrdiniPreventivi.Rifiutato <> 1 or OrdiniPreventivi.Rifiutato is null) and OrdiniPreventivi.idPartitario=" + testataRapportino.get("idPartitario") + " order by DataOrdinePreventivo desc", null);

            int idOperatore = testataRapportino.getAsInteger("idOperatoreRapportino");
            ArrayList<ContentValues> recContatti = db.eseguiQuery("select * from Contatti where idContatto=" + idOperatore, null);
            if (recContatti.size() > 0) {
                ContentValues contatto = recContatti.get(0);
                if (contatto.getAsString("idTipologiaDefault") != null && !contatto.getAsString("idTipologiaDefault").equals("null")) {
                    idTipologiaDefault = contatto.getAsInteger("idTipologiaDefault");
                }
                // Sorting by orarioDefault descending puts the operator's default hour
                // classification first, so its cost and price are used.
                ContentValues costoPrezzi = db.getRecord("select * from assContattiCostiClassificazioneOre inner join ClassificazioneOre on assContattiCostiClassificazioneOre.idClassificazioneOre=ClassificazioneOre.idClassificazioneOre where assContattiCostiClassificazioneOre.idDitta=" + Sessione.getIdDitta() + "  and assContattiCostiClassificazioneOre.idContatto=" + idOperatore + " order by ClassificazioneOre.orarioDefault desc");
                if (costoPrezzi != null) {
                    costoManodopera = costoPrezzi.getAsDouble("costo");
                    prezzoManodopera = costoPrezzi.getAsDouble("prezzo");
                }
            }

            spinnerCommessa.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Clearing the detail text fires the detail watcher, which in turn clears the
                    // activity. Re-setting the type text to itself re-runs the type watcher for
                    // the new order.
                    if (idCommessa != 0)
                        popolaDettaglioCommessa();
                    else {
                        idDettaglioCommessa = 0;
                        spinnerDettaglioCommessa.setText("");
                    }
                    if (!soloRimborsoKm)
                        spinnerTipologia.setText(spinnerTipologia.getText());
                }
            });

            spinnerDettaglioCommessa.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // A chosen detail reloads its activities. A cleared one also clears the
                    // activity, which fires the activity watcher.
                    if (idDettaglioCommessa != 0) {
                        popolaAttivita(null);
                        findViewById(R.id.linear_container_dettaglio).setVisibility(View.VISIBLE);
                    } else {
                        idAttivita = 0;
                        spinnerAttivita.setText("");
                    }
                    abilitaPulsanteModificaAttivita();
                }
            });

            spinnerAttivita.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (idAttivita == 0) {
                        textViewSoggetto.setVisibility(View.GONE);
                        ((LinearLayout) findViewById(R.id.layout)).setVisibility(View.GONE);
                    } else {
                        ((LinearLayout) findViewById(R.id.layout)).setVisibility(View.VISIBLE);
                        // Visibility follows the box as it is now. If the stored activity is
                        // concluded, setChecked(true) below fires the Conclusa listener, which
                        // shows the two boxes.
                        if (checkBoxConclusa.isChecked()) {
                            checkBoxEsito.setVisibility(View.VISIBLE);
                            checkBoxResponsabili.setVisibility(View.VISIBLE);
                        } else {
                            checkBoxEsito.setVisibility(View.GONE);
                            checkBoxResponsabili.setVisibility(View.GONE);
                        }
                        DatabaseHandler db = new DatabaseHandler(RapportinoDettaglioActivity.this);
                        ContentValues rec = db.getRecord("Select ScadenziarioSoggetti.idSoggetto,ScadenziarioSoggetti.nome,Attivita.Annotazioni,Attivita.Conclusa,Attivita.EsitoAttivita,Attivita.avvisoResponsabili from Attivita  left join ScadenziarioSoggetti on ScadenziarioSoggetti.idSoggetto=Attivita.idSoggetto where Attivita.idAttivita=" + idAttivita);
                        db.close();
                        if (rec != null) {
                            if (rec.getAsString("nome") != null) {
                                textViewSoggetto.setVisibility(View.VISIBLE);
                                textViewSoggetto.setText(getString(R.string.soggetto) + ": " + rec.getAsString("nome"));

                            }
                            if (rec.getAsString("Annotazioni") != null) {
                                // Loading the stored annotations fires the notes watcher, so
                                // noteModificate becomes true even though the user typed nothing.
                                editTextNote.setText(rec.getAsString("Annotazioni"));
                            }
                            if (rec.get("avvisoResponsabili") != null && rec.getAsInteger("avvisoResponsabili") == 1) {
                                checkBoxResponsabili.setChecked(true);
                            } else
                                checkBoxResponsabili.setChecked(false);
                            // Conclusa is only ever checked here, never unchecked, so a previous
                            // state survives when the stored value is not 1.
                            if (rec.getAsInteger("Conclusa") == 1) {
                                checkBoxConclusa.setChecked(true);

                            }
                            if (rec.get("idSoggetto") != null)
                                idSoggetto = rec.getAsInteger("idSoggetto");
                        } else
                            textViewSoggetto.setVisibility(View.GONE);
                    }
                    verificaAttivitaSoggettoBtn();
                    abilitaPulsanteModificaAttivita();
                }
            });

            checkBoxRimborso.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (!Sessione.getTipoUtenza().isAbilitatoVisualizzazioneparteEconRapp() || !Sessione.getTipoUtenza().isAbilitatoPrezziSuApp()) {
                        editTextCosto.setVisibility(View.INVISIBLE);
                        textViewCosto.setVisibility(View.INVISIBLE);
                    }
                    // A refund shows the photo upload and the cost field even for users who may
                    // not see economic data. The block above hides cost first only so that
                    // unchecking restores the hidden state.
                    if (b) {
                        layoutCaricaFoto.setVisibility(View.VISIBLE);
                        editTextCosto.setVisibility(View.VISIBLE);
                        textViewCosto.setVisibility(View.VISIBLE);

                    } else {
                        layoutCaricaFoto.setVisibility(View.GONE);
                    }
                }
            });

            checkBoxConclusa.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (checkBoxConclusa.isChecked()) {
                        if (Utility.controllaInserimentoDatiUlteriori(RapportinoDettaglioActivity.this, idAttivita)) {
                            // When extra data must still be entered for the activity, the check is
                            // undone. That setChecked(false) re-enters this listener and hides the
                            // outcome and responsibles boxes. Esito is set checked in both cases
                            // once control returns.
                            checkBoxConclusa.setChecked(false);
                        } else {
                            checkBoxEsito.setVisibility(View.VISIBLE);
                            checkBoxResponsabili.setVisibility(View.VISIBLE);
                        }
                        checkBoxEsito.setChecked(true);
                    } else {
                        checkBoxEsito.setVisibility(View.GONE);
                        checkBoxResponsabili.setVisibility(View.GONE);
                    }
                }
            });


            spinnerTipologia.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    LinearTuttiServizi.setVisibility(View.GONE);
                    linearTuttiProdotti.setVisibility(View.GONE);
                    TextViewServizi.setVisibility(View.GONE);
                    textViewTitolo.setText(getString(R.string.titolo));
                    editTextTitolo.setOnClickListener(null);
                    editTextTitolo.setCompoundDrawables(null, null, null, null);
                    editTextTitolo.setAdapter(null);
                    editTextTitolo.setOnFocusChangeListener(null);
                    textViewCodProdotto.setVisibility(View.GONE);

                    scriviDescrizioneAttivita();

                    // idProdotto is kept while saved values are loaded (daModifica2) or while a
                    // type is set programmatically (disabilitaListener). Any other type change
                    // drops the chosen product.
                    if (!daModifica2 && !disabilitaListener) {
                        idProdotto = 0;
                    }
                    if (!disabilitaListener) {
                        // While onCreate is still running (creating), a title already filled in is
                        // rebuilt from the new type rather than erased. After onCreate a type
                        // change always empties the title.
                        if (creating && editTextTitolo.getText().toString().length() > 0){
                            _impostaTitolo();
                        } else{
                            editTextTitolo.setText("");
                        }
                    }

                    if (idTipologia != 0) {
                        // positionTipologia must be the index in arrayListTipologia of the type
                        // named in the spinner. Every place that sets the text also sets this
                        // index. idTipologia only gates this block and is then taken again from
                        // that row.
                        ContentValues tipologia = arrayListTipologia.get(positionTipologia);
                        idTipologia = tipologia.getAsInteger("idTipologiaSpesa");
                        editTextCosto.setVisibility(View.VISIBLE);
                        textViewCosto.setVisibility(View.VISIBLE);
                        editTextPrezzo.setVisibility(View.VISIBLE);
                        textViewPrezzo.setVisibility(View.VISIBLE);
                        if (tipologia.getAsBoolean("Servizi")) {
                            textViewTitolo.setText(getString(R.string.servizio));
                            textViewCodProdotto.setVisibility(View.VISIBLE);
                            new AbilitaServizio().executeAsync(viewReference);
                        }
                        if (tipologia.getAsBoolean("Materiale")) {
                            textViewTitolo.setText(getString(R.string.articolo));
                            textViewCodProdotto.setVisibility(View.VISIBLE);
                            abilitaFiltroCategoria();
                            // Materials are listed only once a deposit is known; otherwise the
                            // deposit choice is shown first.
                            if (controlloDeposito()) {
                                abilitaMateriale();
                            } else {
                                _mostraSelezioneDeposito();
                            }
                        } else {
                            buttonDepositi.setVisibility(View.GONE);
                            linearFiltroCategoriaProdotti.setVisibility(View.GONE);
                        }
                        if (tipologia.getAsBoolean("Descrittivo")) {
                            _impostaTitolo();
                            editTextCosto.setVisibility(View.VISIBLE);
                            textViewCosto.setVisibility(View.VISIBLE);
                            editTextPrezzo.setVisibility(View.VISIBLE);
                            textViewPrezzo.setVisibility(View.VISIBLE);
                        } else if (!Sessione.getTipoUtenza().isAbilitatoVisualizzazioneparteEconRapp() || !Sessione.getTipoUtenza().isAbilitatoPrezziSuApp()) {
                            editTextPrezzo.setVisibility(View.INVISIBLE);
                            textViewPrezzo.setVisibility(View.INVISIBLE);
                            editTextCosto.setVisibility(View.INVISIBLE);
                            textViewCosto.setVisibility(View.INVISIBLE);
                        }
                        // A km refund type checks the refund box. Travel-only start/stop rows are
                        // used only when the company enables start/stop travel.
                        if (tipologia.getAsInteger("rimborsoKm") == 1) {
                            checkBoxRimborso.setChecked(true);
                            if (start_stop_viaggio)
                                soloViaggi = true;
                        } else {
                            checkBoxRimborso.setChecked(false);
                            soloViaggi = false;
                        }
                        // Work types switch to the first unit flagged defaultOre. That setText
                        // fires the unit watcher, which shows hours and minutes.
                        if (tipologia.getAsBoolean("Lavoro")) {
                            for (int i = 0; i < arrayListUDM.size(); i++) {
                                ContentValues udm = arrayListUDM.get(i);
                                if (udm.get("defaultOre") != null && udm.getAsBoolean("defaultOre")) {
                                    idUnitaMisura = udm.getAsInteger("idUDM");
                                    spinnerUnitaMisura.setText(udm.getAsString("CodiceUDM"));
                                    break;
                                }
                            }
                        }

                        if (!disabilitaListener)
                            _gestioneCostoPrezzo();
                        // "ore" or "h", in any case, counts as an hours unit and brings up the
                        // start/stop rows. These need an activity.
                        String unitaMisura = spinnerUnitaMisura.getText().toString().toLowerCase();
                        if (unitaMisura.equals("ore") || unitaMisura.equals("h")) {
                            if (idAttivita != 0) {
                                inserisciRigheStartStop(soloViaggi);
                                mostraStartStop(soloViaggi, true);
                            }
                        } else {
                            nascondiStartStop();
                        }
                    }
                }
            });
            popolaUnitaMisura();
            // Types hidden on the app are never offered.
            arrayListTipologia = db.eseguiQuery("select * from TipologiaSpese where idDitta = " + Sessione.getIdDitta() + " and coalesce(nascondiSuApp, 0) = 0");

            editTextTitolo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Each suggestion row carries its product id as the view tag.
                    idProdotto = Integer.parseInt(view.getTag().toString());
                    articoloSelezionato = "";
                    textViewCodProdotto.setVisibility(View.VISIBLE);

                    DatabaseHandler db3 = new DatabaseHandler(RapportinoDettaglioActivity.this);
                    ContentValues recprod = db3.getRecord("select Prodotti.*, Prodotti.Descrizione from Prodotti where Prodotti.idProdotto=" + idProdotto);
                    db3.close();
                    if (recprod != null) {
                        _selezionaProdotto(recprod);
                        // The deposits button appears only when the type text is exactly
                        // "Materiale".
                        if (spinnerTipologia.getText().toString().equals("Materiale")) {
                            buttonDepositi.setVisibility(View.VISIBLE);
                            buttonDepositi.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    apriGestioneDepositi(recprod);
                                    return false;
                                }
                            });
                        }
                        if (idProdotto != 0){
                            idProdottoBarcode = idProdotto;
                        }
                        esistonoMatricole(db3);
                    }
                    if (Utility.verificaSezioneOpzionaleAttiva("CENCO", RapportinoDettaglioActivity.this)) {
                        popolaCentroDiCosto();
                    }
                }
            });

            editTextTitolo.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Once an article was picked, any edit that moves the text away from its name
                    // unlinks the product and resets the code label.
                    if (!articoloSelezionato.equals("") && !editTextTitolo.getText().toString().equals(articoloSelezionato)) {
                        textViewCodProdotto.setText(R.string.cod);
                        idProdotto = 0;
                    }
                }
            });

            if (idAttivita != 0) {
                ContentValues rec = db.getRecord("select * from Attivita where idAttivita=" + idAttivita);
                if (rec != null) {

                    if (rec.getAsString("idProdotto") != null) {
                        idProdotto = rec.getAsInteger("idProdotto");
                        idServizio = rec.getAsInteger("idProdotto");
                    }
                    int idScadenza = 0;
                    try {
                        if (rec.get("idScadenza") != null)
                            idScadenza = rec.getAsInteger("idScadenza");
                    } catch (Exception e) {

                    }

                    // For work types with a deadline, the description becomes the activity
                    // description plus the subject name. A missing name leaves an empty suffix, as
                    // in "Descr - ".
                    if (arrayListTipologia.get(positionTipologia).getAsBoolean("Lavoro") && idScadenza != 0) {
                        ContentValues scadenza = db.getRecord("select ScadenziarioSoggetti.nome from ScadenziarioSoggetti inner  JOIN Scadenziario ON Scadenziario.idSoggetto = ScadenziarioSoggetti.idSoggetto where idScadenza = " + idScadenza);
                        String nomeSoggetto = "";
                        if (scadenza != null && scadenza.get("nome") != null)
                            nomeSoggetto = scadenza.getAsString("nome");
                        editTextDescrizione.setText(rec.getAsString("Descrizione") + " - " + nomeSoggetto);
                    } else {
                        editTextDescrizione.setText("");
                    }

                    for (int i = 0; i < arrayListCommesse.size(); i++) {
                        ContentValues commessa = arrayListCommesse.get(i);
                        // Integer.equals compares the boxed ids by value; a null id on the
                        // activity never matches.
                        if (commessa.getAsInteger("idOrdinePreventivo").equals(rec.getAsInteger("idOrdinePreventivo"))) {
                            idCommessa = rec.getAsInteger("idOrdinePreventivo");

                            String descComm = commessa.getAsString("cuv") + " - " + commessa.getAsString("OrdinePreventivo");
                            // Setting the commessa text fires its watcher, which calls
                            // popolaDettaglioCommessa. The details loop below therefore runs after
                            // that refresh, and the activity loop likewise after the detail text
                            // has fired popolaAttivita.
                            spinnerCommessa.setText(descComm);
                            break;
                        }
                    }

                    for (int i = 0; i < arrayListDettagliCommesse.size(); i++) {
                        ContentValues dettaglio = arrayListDettagliCommesse.get(i);
                        if (dettaglio.getAsInteger("idOrdinePreventivoDettaglio").equals(rec.getAsInteger("idOrdinePreventivoDettaglio"))) {
                            idDettaglioCommessa = rec.getAsInteger("idOrdinePreventivoDettaglio");
                            String descDettaglio = Utility.getTestoDettaglioOrdine(dettaglio, this);
                            spinnerDettaglioCommessa.setText(descDettaglio);
                            break;
                        }
                    }
                    for (int i = 0; i < arrayListAttivita.size(); i++) {
                        ContentValues attivita = arrayListAttivita.get(i);
                        if (attivita.getAsInteger("idAttivita").equals(rec.getAsInteger("idAttivita"))) {
                            idAttivita = rec.getAsInteger("idAttivita");

                            spinnerAttivita.setText(setActivityText(attivita.getAsString("Descrizione"), RapportinoDettaglioActivity.this));
                            // The activity's cost centre is copied only when it is set and not
                            // empty.
                            if (attivita.get("idCentroDiCosto") != null && !attivita.getAsString("idCentroDiCosto").equals("")) {
                                idCentroDiCosto = attivita.getAsInteger("idCentroDiCosto");
                                spinnerCDC.setText(attivita.getAsString("nomeCentro"));
                            }
                            break;
                        }
                    }
                    _impostaTitolo();
                }
            }

            ContentValues filtro = new ContentValues();
            filtro.put("idDitta", Sessione.getIdDitta());
            filtro.put("flagAttivo", 1);

            // Only active cost centres of the current company are offered.
            arrayListCentriDiCosto = db.eseguiSelect(new CentriDiCosto(), filtro, null);
        }
        db.close();

        editTextCosto.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every cost change recalculates the price from the price-list rule.
                _calcolaPrezzoDaRegolaListino();
            }
        });

        // Quantity, hours and minutes stay disabled until a unit of measure is set; the unit
        // watcher enables them.
        editTextQuantita.setEnabled(false);
        editTextOre.setEnabled(false);
        editTextMinuti.setEnabled(false);

        editTextOre.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String ore = editTextOre.getText().toString();
                // Hours are capped at 23, for example "30" becomes "23". The resulting setText
                // fires this watcher again, but the value is then in range.
                if (!ore.equals("") && Integer.parseInt(ore) > 23) {
                    editTextOre.setText("23");

                }
            }
        });

        editTextMinuti.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String minuti = editTextMinuti.getText().toString();
                // Minutes are capped at 59 in the same way.
                if (!minuti.equals("") && Integer.parseInt(minuti) > 59) {
                    editTextMinuti.setText("59");
                }
            }
        });

        spinnerUnitaMisura.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each unit change starts from the plain quantity field; only an hours unit swaps
                // in hours and minutes.
                linearOreMinuti.setVisibility(View.GONE);
                editTextQuantita.setVisibility(View.VISIBLE);

                if (spinnerUnitaMisura.getText().toString().equals("")) {
                    editTextQuantita.setEnabled(false);
                    editTextOre.setEnabled(false);
                    editTextMinuti.setEnabled(false);
                } else {
                    editTextQuantita.setEnabled(true);
                    editTextOre.setEnabled(true);
                    editTextMinuti.setEnabled(true);
                    if (idUnitaMisura > 0) {
                        for (int i = 0; i < arrayListUDM.size(); i++) {
                            if (idUnitaMisura == arrayListUDM.get(i).getAsInteger("idUDM")) {
                                ContentValues udm = arrayListUDM.get(i);
                                if (udm.get("defaultOre") != null && udm.getAsBoolean("defaultOre")) {
                                    editTextQuantita.setVisibility(View.GONE);
                                    linearOreMinuti.setVisibility(View.VISIBLE);
                                    // An hours unit cannot go with a km refund type, so the refund
                                    // box is unchecked. The return skips the distance prefill
                                    // below.
                                    if (idTipologia != 0 && arrayListTipologia.get(positionTipologia).getAsInteger("rimborsoKm") == 1) {
                                        for (int j = 0; j < arrayListUDM.size(); j++) {
                                            if (idUnitaMisura == arrayListUDM.get(j).getAsInteger("idUDM")) {
                                                ContentValues udmDistanza = arrayListUDM.get(j);
                                                if (udmDistanza.get("defaultOre") != null && udmDistanza.getAsBoolean("defaultOre")) {
                                                    checkBoxRimborso.setChecked(false);
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                    return;
                                }
                            }
                        }
                        // The distance is prefilled only into an empty quantity and only for the
                        // unit flagged defaultRimborso. A round trip doubles it: distanza 12.5
                        // gives "25.0".
                        if (editTextQuantita.getText().toString().equals("")) {
                            for (int i = 0; i < arrayListUDM.size(); i++) {
                                if (idUnitaMisura == arrayListUDM.get(i).getAsInteger("idUDM")) {
                                    ContentValues udm = arrayListUDM.get(i);
                                    if (udm.get("defaultRimborso") != null && udm.getAsBoolean("defaultRimborso")) {
                                        if (andata_ritorno)
                                            editTextQuantita.setText("" + distanza * 2);
                                        else
                                            editTextQuantita.setText("" + distanza);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

        // A nonzero idRapportinoDettaglio means an existing row is edited: order selection is
        // hidden and stored values are loaded. Zero means a new row.
        if (idRapportinoDettaglio != 0) {
            findViewById(R.id.linearCommesse).setVisibility(View.GONE);

            // daModifica2 stays true only while the saved values are written, so the tipologia
            // watcher keeps the stored idProdotto instead of resetting it to 0.
            daModifica2 = true;
            impostaValoriModificati();
            daModifica2 = false;

            // Only positive ids hide the save button; other nonzero ids keep it.
            if (idRapportinoDettaglio > 0) {
                findViewById(R.id.button_salva).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.altriDati).setVisibility(View.GONE);
            if (idCommessa == 0) {
                findViewById(R.id.linear_container_dettaglio).setVisibility(View.GONE);
            }
            if (!lavoro && !materiale) {
                for (int i = 0; i < arrayListTipologia.size(); i++) {
                    ContentValues tipo = arrayListTipologia.get(i);
                    // In refund-only mode the first type with rimborsoKm = 1 is chosen and the
                    // spinner is locked. Otherwise the operator's default type is preselected.
                    if (soloRimborsoKm) {
                        if (tipo.getAsInteger("rimborsoKm") == 1) {
                            idTipologia = tipo.getAsInteger("idTipologiaSpesa");
                            positionTipologia = i;
                            spinnerTipologia.setText(tipo.getAsString("TipologiaSpesa"));
                            spinnerTipologia.setEnabled(false);
                            break;
                        }
                    } else if (tipo.getAsInteger("idTipologiaSpesa").equals(idTipologiaDefault)) {
                        idTipologia = tipo.getAsInteger("idTipologiaSpesa");
                        positionTipologia = i;
                        spinnerTipologia.setText(tipo.getAsString("TipologiaSpesa"));
                    }
                }
            }

            DatabaseHandler db2 = new DatabaseHandler(this);
            // Ordered by ascending id so the report's earliest detail row comes first. Its order,
            // detail, activity and percentage prefill the new row.
            ContentValues recRapp = db2.getRecord("Select * from RapportiniDettaglio where idRapportino=" + idRapportino + " order by idRApportinoDettaglio asc");
            db2.close();
            if (recRapp != null) {
                idCommessa = recRapp.getAsInteger("idOrdinePreventivo");
                for (int i = 0; i < arrayListCommesse.size(); i++) {
                    if (arrayListCommesse.get(i).getAsInteger("idOrdinePreventivo") == idCommessa) {
                        String descComm = arrayListCommesse.get(i).getAsString("cuv") + " - " + arrayListCommesse.get(i).getAsString("OrdinePreventivo");
                        spinnerCommessa.setText(descComm);
                    }
                }

                idDettaglioCommessa = recRapp.getAsInteger("idOrdinePreventivoDettaglio");
                for (int i = 0; i < arrayListDettagliCommesse.size(); i++) {
                    if (arrayListDettagliCommesse.get(i).getAsInteger("idOrdinePreventivoDettaglio") == idDettaglioCommessa) {
                        String descDettaglio = Utility.getTestoDettaglioOrdine(arrayListDettagliCommesse.get(i), this);
                        spinnerDettaglioCommessa.setText(descDettaglio);
                    }
                }

                if (recRapp.get("idAttivita") != null && !recRapp.getAsString("idAttivita").equals("null")) {
                    idAttivita = recRapp.getAsInteger("idAttivita");

                    for (int i = 0; i < arrayListAttivita.size(); i++) {
                        if (arrayListAttivita.get(i).getAsInteger("idAttivita") == idAttivita) {
                            spinnerAttivita.setText(setActivityText(arrayListAttivita.get(i).getAsString("Descrizione"), RapportinoDettaglioActivity.this));
                        }
                    }
                }
                String perc = recRapp.getAsString("percentualeSvolgimento");
                if (perc != null && !perc.equals("") && !perc.equals("null")) {
                    editTextPercSvolgimento.setText(perc);
                }
            }

            // When only one open order exists and none was taken from earlier rows, it is chosen
            // automatically. With no earlier rows, controllaInserimentoRigheAutomatiche decides
            // how it is filled in.
            if (arrayListCommesse.size() == 1 && idCommessa == 0) {
                ContentValues commessa = arrayListCommesse.get(0);
                if (recRapp == null) {
                    String descComm = commessa.getAsString("cuv") + " - " + commessa.getAsString("OrdinePreventivo");
                    controllaInserimentoRigheAutomatiche(descComm, arrayListCommesse, 0);
                } else {
                    idCommessa = commessa.getAsInteger("idOrdinePreventivo");
                    String descComm = commessa.getAsString("cuv") + " - " + commessa.getAsString("OrdinePreventivo");
                    spinnerCommessa.setText(descComm);
                }
            }

            if (lavoro || materiale) {
                DatabaseHandler db3 = null;
                try {
                    db3 = new DatabaseHandler(this);
                    String filtro = lavoro ? "Lavoro" : "Materiale";
                    ArrayList<ContentValues> tipologie = db3.eseguiQuery("select idTipologiaSpesa, TipologiaSpesa from TipologiaSpese where idDitta = " + Sessione.getIdDitta() + " and " + filtro + " = 1");
                    if (tipologie.size() > 0) {
                        // A single type flagged Lavoro or Materiale is selected directly, and its
                        // index in arrayListTipologia is looked up to keep positionTipologia in
                        // sync.
                        if (tipologie.size() == 1) {
                            int tipoSelezionato = tipologie.get(0).getAsInteger("idTipologiaSpesa");
                            for (int i = 0; i < arrayListTipologia.size(); i++) {
                                if (arrayListTipologia.get(i).get("idTipologiaSpesa") != null && arrayListTipologia.get(i).getAsInteger("idTipologiaSpesa") == tipoSelezionato) {
                                    positionTipologia = i;
                                    break;
                                }
                            }
                            idTipologia = tipoSelezionato;
                            spinnerTipologia.setText(tipologie.get(0).getAsString("TipologiaSpesa"));
                        } else {
                            // With several matching types, the one marked NonModificabile with the
                            // lowest id is used. For work it must also be a service type.
                            filtro = lavoro ? ("Servizi = 1 and Lavoro = 1") : "Materiale = 1";
                            ContentValues tipologia = db3.getRecord("select idTipologiaSpesa, TipologiaSpesa from TipologiaSpese where idDitta = " + Sessione.getIdDitta() + " and NonModificabile = 1 and " + filtro + " order by idTipologiaSpesa limit 1");
                            if (tipologia != null && tipologia.get("idTipologiaSpesa") != null) {
                                int tipoSelezionato = tipologia.getAsInteger("idTipologiaSpesa");
                                for (int i = 0; i < arrayListTipologia.size(); i++) {
                                    if (arrayListTipologia.get(i).get("idTipologiaSpesa") != null && arrayListTipologia.get(i).getAsInteger("idTipologiaSpesa") == tipoSelezionato) {
                                        positionTipologia = i;
                                        break;
                                    }
                                }
                                idTipologia = tipoSelezionato;
                                spinnerTipologia.setText(tipologia.getAsString("TipologiaSpesa"));
                            }
                        }
                    }
                } catch (Exception e) {
                } finally {
                    if (db3 != null)
                        db3.close();
                }

            }

            if (lavoro) {
                // When the activity gave no service, the default comes from the operator's group
                // association for that activity.
                if (idServizio == 0 && arrayRap.size() > 0) {
                    DatabaseHandler dbGruppo = new DatabaseHandler(this);
                    ContentValues servizioDefault = dbGruppo.getRecord("select AssociazioneGruppoOperatore.idServizioDefault from Attivita inner join Gruppi on Attivita.idGruppo=Gruppi.idGruppo inner join AssociazioneGruppoOperatore on Gruppi.idGruppo=AssociazioneGruppoOperatore.idGruppo and AssociazioneGruppoOperatore.idOperatoreAss=" + arrayRap.get(0).getAsInteger("idOperatoreRapportino") + " where idAttivita=" + idAttivita);
                    dbGruppo.close();
                    if (servizioDefault != null && servizioDefault.getAsString("idServizioDefault") != null)
                        idServizio = servizioDefault.getAsInteger("idServizioDefault");
                }
                if (idServizio != 0) {
                    DatabaseHandler dbProdotto = new DatabaseHandler(this);
                    ArrayList<ContentValues> tipologie = dbProdotto.eseguiQuery("SELECT *,TipologiaSpese.TipologiaSpesa as nomeTipologia FROM Prodotti left join TipologiaSpese on Prodotti.idTipologiaSpesa = TipologiaSpese.idTipologiaSpesa where idProdotto = " + idServizio, null);
                    int tipoSelezionato = 0;
                    if (tipologie.size() > 0 && tipologie.get(0).get("idTipologiaSpesa") != null)
                        tipoSelezionato = tipologie.get(0).getAsInteger("idTipologiaSpesa");
                    dbProdotto.close();
                    // The default service is applied only when its product type matches the type
                    // already chosen. Otherwise idServizio is cleared so it has no later effect.
                    if (idTipologia == tipoSelezionato) {
                        ContentValues servizio = dbProdotto.getRecord("Select * from Prodotti where idProdotto=" + idServizio);
                        dbProdotto.close();
                        if (servizio != null) {
                            codProdotto = servizio.getAsString("CodiceProdotto");
                            idProdotto = idServizio;
                            textViewCodProdotto.setVisibility(View.VISIBLE);
                            if (servizio.getAsString("idTipologiaSpesa") != null) {
                                for (int i = 0; i < arrayListTipologia.size(); i++) {
                                    ContentValues tipologia = arrayListTipologia.get(i);
                                    if (!soloRimborsoKm && tipologia.getAsInteger("idTipologiaSpesa").equals(servizio.getAsInteger("idTipologiaSpesa"))) {
                                        idTipologia = tipologia.getAsInteger("idTipologiaSpesa");
                                        positionTipologia = i;
                                        // disabilitaListener keeps the tipologia watcher from
                                        // clearing idProdotto and the title and from recalculating
                                        // cost and price. The service chosen here is applied just
                                        // after by _selezionaProdotto.
                                        disabilitaListener = true;
                                        spinnerTipologia.setText(tipologia.getAsString("TipologiaSpesa"));
                                        disabilitaListener = false;
                                        break;
                                    }
                                }
                            }
                            _selezionaProdotto(servizio);
                            editTextQuantita.requestFocus();
                        }
                    } else {
                        idServizio = 0;
                    }
                }
            }
        }

        checkBoxServizi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Toggling either box reloads the service or material suggestions.
                new AbilitaServizio().executeAsync(viewReference);
            }
        });
        checkBoxProdotti.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                abilitaMateriale();
            }
        });

        // Same start/stop setup as in the type watcher, but with false as the second argument to
        // mostraStartStop during creation.
        String unitaMisura = spinnerUnitaMisura.getText().toString().toLowerCase();
        if (unitaMisura.equals("ore") || unitaMisura.equals("h")) {
            if (idAttivita != 0) {
                inserisciRigheStartStop(soloViaggi);
                mostraStartStop(soloViaggi, false);
            }
        } else {
            nascondiStartStop();
        }

        db = new DatabaseHandler(this);
        verificaAttivitaSoggettoBtn();
        caricaFoto.setImageResource(R.drawable.fotocamera);
        caricaFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                caricaFoto();
            }
        });

        // A photo can already be linked to this row or to the id the next new detail row will get,
        // so an attachment taken before saving still shows the selected camera icon.
        ContentValues fotoRap = db.getRecord("Select * from FileRimborsiRapportini where (idRapportinoDettaglio = " + idRapportinoDettaglio + " or idRapportinoDettaglio = " + db.getProssimoId(new RapportiniDettaglio()) + ")");
        if (fotoRap != null || contenitoreAllegatiSalvati.size() > 0) {
            caricaFoto.setImageResource(R.drawable.fotocamera_sel);
        }

        if(Utility.verificaSezioneOpzionaleAttiva("CENCO", this)){

            spinnerCDC.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // positionCentroDiCosto stays -1 until a centre is picked from the list, so
                    // text changes before that leave idCentroDiCosto untouched.
                    if(positionCentroDiCosto >= 0) {
                        ContentValues centro = arrayListCentriDiCosto.get(positionCentroDiCosto);
                        idCentroDiCosto = centro.getAsInteger("idCentroDiCosto");
                    }
                }
            });

        }else{
            findViewById(R.id.layoutCDC).setVisibility(View.GONE);
        }
        db.close();

        // From here on the type watcher treats type changes as user edits and clears the title.
        creating = false;

        if(Sessione.getTipoUtenza().isAbilitatoModificaSoggettiApp()){
            findViewById(R.id.buttonSoggetto).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RapportinoDettaglioActivity.this, SoggettoActivity.class);
                    intent.putExtra("idSoggetto", idSoggetto);
                    startActivity(intent);
                }
            });
        }else{
            findViewById(R.id.imageAggiungiSoggetto).setVisibility(View.GONE);
        }

        findViewById(R.id.buttonSalvaAttivita).setOnClickListener(view -> {
            nuovaAttivita();
        });

        // Request code 2 opens a new activity that returns its id, prefilled with the current
        // client, order and detail.
        findViewById(R.id.btnAltriDatiAtt).setOnClickListener(view -> {
            clearCampiNuovaAtt();
            Intent intent = new Intent(this, NuovaAttivitaActivity.class);
            intent.putExtra("ritornaIdAttivita", true);
            intent.putExtra("idDettaglioCommessaDaUsare", idDettaglioCommessa);
            intent.putExtra("idClienteDaUsare", idCliente);
            intent.putExtra("idCommessaDaUsare", idCommessa);
            startActivityForResult(intent, 2);
        });

        abilitaPulsanteModificaAttivita();
        // A product passed by the caller is selected as if picked from the list.
        if (idProdottoInsert != 0) {
            idProdotto = idProdottoInsert;
            ContentValues recprod = db.getRecord("select * from Prodotti where idProdotto = " + idProdottoInsert);
            _selezionaProdotto(recprod);
        }

        findViewById(R.id.btnScan).setOnClickListener(view -> {
            // Camera permission is requested with code 1; only with it granted is the scanner
            // started, with request code 5.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(RapportinoDettaglioActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
            } else {
                hideSoftKeyboard();
                Intent intent = Utility.getIntentBarcodeActivity(this);
                // groupPosition is 0 for a visible row and 1 for a hidden one.
                intent.putExtra("groupPosition", (nascosta == false) ? 0 : 1);
                startActivityForResult(intent, 5);
            }
        });

        // idProdottoBarcode mirrors the current product so the serial-number check below refers to
        // it.
        if (idProdotto != 0) {
            idProdottoBarcode = idProdotto;
        }
        esistonoMatricole(db);
        // In maintenance mode the price row is hidden but still takes its space.
        if(Utility.isManutenzione(db)){
            findViewById(R.id.linearPrezzo).setVisibility(View.INVISIBLE);
        }
        db.close();
        editTextOre.setOnTouchListener((v, motionEvent) -> {
            // The text is selected 500 ms after the touch, once default handling has placed the
            // cursor. Returning false lets focus and keyboard handling go on.
            editTextOre.postDelayed(() -> editTextOre.selectAll(), 500);
            return false;
        });

        editTextMinuti.setOnTouchListener((v, motionEvent) -> {
            editTextMinuti.postDelayed(() -> editTextMinuti.selectAll(), 500);
            return false;
        });

        editTextQuantita.setOnTouchListener((v, motionEvent) -> {
            editTextQuantita.postDelayed(() -> editTextQuantita.selectAll(), 500);
            return false;
        });
    }
}
