/*
 * Shows the detail sheet of one soggetto, whose id comes from the fragment arguments, and rebuilds
 * it from the local database on every resume. onResume runs one main query that joins the soggetto
 * with its parent soggetto and its product and counts attachments, notes and the deadlines visible
 * to the session operator's groups. It then fills or hides each labelled row and wires buttons
 * that open the map, attachment, document and note screens. Last, it adds the extra fields through
 * _impostaCampiAggiuntivi. One DatabaseHandler is opened per resume and passed to every query and
 * helper, so all reads finish before it closes.
 */
package app.outlink.gol.fragments;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.outlink.gol.DocumentaleActivity;
import app.outlink.gol.GoogleMapsActivity;
import app.outlink.gol.NoteActivity;
import app.outlink.gol.R;
import app.outlink.gol.Sessione;
import app.outlink.gol.SoggettoActivity;
import app.outlink.gol.Utility;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class DatiSoggettoFragment extends Fragment {

    /**
     * Set from the "idSoggetto" argument at each resume. The click listeners read this field when
     * clicked, so they use the id from the latest resume.
     */
    private int idSoggetto=0;

    public DatiSoggettoFragment() {
        // Required empty public constructor
    }

	
	
	/**
	 * Only inflates the layout. All data binding happens in onResume, which runs again whenever
	 * the user comes back from an activity this screen launched.
	 */
	@Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dati_soggetto, container, false);
    }



	@Override
    public void onResume() {

        super.onResume();

		View v = getView();

        Bundle bundle = getArguments();
        // Bundle.getInt returns 0 when the key is absent, so without the argument every query
        // below looks up soggetto 0.
        idSoggetto = bundle.getInt("idSoggetto");

        LinearLayout rowNomeSoggettoPadre = (LinearLayout) v.findViewById(R.id.rowNomeSoggettoPadre);
        TextView textViewNomeSoggettoPadre = (TextView) v.findViewById(R.id.textViewNomeSoggettoPadre);
        LinearLayout rowNomeSoggetto = (LinearLayout) v.findViewById(R.id.rowNomeSoggetto);
        TextView textViewNomeSoggetto = (TextView) v.findViewById(R.id.textViewNomeSoggetto);
        LinearLayout rowDescrizione = (LinearLayout) v.findViewById(R.id.rowDescrizione);
        TextView textViewDescrizione = (TextView) v.findViewById(R.id.textViewDescrizione);
        LinearLayout rowNote = (LinearLayout) v.findViewById(R.id.rowNote);
        TextView textViewNote = (TextView) v.findViewById(R.id.textViewNote);
        LinearLayout rowCoordinate = (LinearLayout) v.findViewById(R.id.rowCoordinate);
        TextView textViewCoordinate = (TextView) v.findViewById(R.id.textViewCoordinate);
        LinearLayout rowArticolo = (LinearLayout) v.findViewById(R.id.rowArticolo);
        TextView textViewArticolo = (TextView) v.findViewById(R.id.textViewArticolo);
        LinearLayout rowNoteGaranzia = (LinearLayout) v.findViewById(R.id.rowNoteGaranzia);
        TextView textViewNoteGaranzia = (TextView) v.findViewById(R.id.textViewNoteGaranzia);
        LinearLayout rowDataScadenzaGaranzia = (LinearLayout) v.findViewById(R.id.rowDataScadenzaGaranzia);
        TextView textViewDataScadenzaGaranzia = (TextView) v.findViewById(R.id.textViewDataScadenzaGaranzia);
        LinearLayout rowRFID = (LinearLayout) v.findViewById(R.id.rowRFID);
        TextView textViewRFID = (TextView) v.findViewById(R.id.textViewRFID);
        LinearLayout rowBarcode = (LinearLayout) v.findViewById(R.id.rowBarcode);
        TextView textViewBarcode = (TextView) v.findViewById(R.id.textViewBarcode);
        LinearLayout rowIdTestuale = (LinearLayout) v.findViewById(R.id.rowIdTestuale);
        TextView textViewIdTestuale = (TextView) v.findViewById(R.id.textViewIdTestuale);
        LinearLayout rowMatricola = (LinearLayout) v.findViewById(R.id.rowMatricola);
        TextView textViewMatricola = (TextView) v.findViewById(R.id.textViewMatricola);
        LinearLayout rowDataInstallazione = (LinearLayout) v.findViewById(R.id.rowDataInstallazione);
        TextView textViewDataInstallazione = (TextView) v.findViewById(R.id.textViewDataInstallazione);
        LinearLayout rowCampiAggiuntivi = (LinearLayout) v.findViewById(R.id.rowCampiAggiuntivi);
        // The three counter rows (attachments, deadlines, notes) are RelativeLayouts holding a
        // label and a button. The other rows are LinearLayouts.
        RelativeLayout rowAllegati = (RelativeLayout) v.findViewById(R.id.rowAllegati);
        TextView textViewAllegati = (TextView) v.findViewById(R.id.textViewAllegati);
        // The attachments button has the id buttonSoggetto in the layout.
        Button buttonAllegati = (Button) v.findViewById(R.id.buttonSoggetto);
        RelativeLayout rowScadenze = (RelativeLayout) v.findViewById(R.id.rowScadenze);
        TextView textViewScadenze = (TextView) v.findViewById(R.id.textViewScadenze);
        Button buttonScadenze = (Button) v.findViewById(R.id.buttonScadenze);
        RelativeLayout rowNoteSoggetto = (RelativeLayout) v.findViewById(R.id.rowNoteSoggetto);
        TextView textViewNoteSoggetto = (TextView) v.findViewById(R.id.textViewNoteSoggetto);
        Button buttonNote= (Button) v.findViewById(R.id.buttonNoteSoggetto);

        // try-with-resources closes the handler after the last query, including those run inside
        // _impostaCampiAggiuntivi. The click listeners set below use only values already read,
        // never the handler.
        try(DatabaseHandler dbHandler = new DatabaseHandler(getActivity()) ) {
            // Returns one row for the soggetto. S2 is the parent soggetto joined through
            // idSoggettoPadre, and its idProdotto and nome become prodottoPadre and nomePadre.
            // Prodotti supplies the product columns. Three correlated subqueries count
            // attachments, notes, and the deadlines tied to one of the session operator's groups,
            // either directly through Scadenziario.idGruppo or through AssScadenzarioGruppo. The
            // LEFT JOINs keep the row when there is no parent or no product.
            String sql = "select ScadenziarioSoggetti.*, Prodotti.Prodotto, Prodotti.CodiceProdotto, Prodotti.idCategoria, Prodotti.idSottocategoria, S2.idProdotto as prodottoPadre, S2.nome as nomePadre, " +
                    "(select count(*) from FileSoggetti where ScadenziarioSoggetti.idSoggetto = FileSoggetti.idSoggetto) as numeroAllegati, " +
                    "(select count(*) from Scadenziario where ScadenziarioSoggetti.idSoggetto = Scadenziario.idSoggetto and (Scadenziario.idScadenza in (SELECT idScadenza from AssScadenzarioGruppo where idGruppo in (select idGruppo from AssociazioneGruppoOperatore where idOperatoreAss = " + Sessione.getidContatto() + " ) ) OR Scadenziario.idGruppo in (select idGruppo from AssociazioneGruppoOperatore where idOperatoreAss = " + Sessione.getidContatto()  + " ))) as numeroScadenze, " +
                    "(select count(*) from NoteClienti where ScadenziarioSoggetti.idSoggetto = NoteClienti.idSoggetto) as numeroNote " +
                    "from ScadenziarioSoggetti " +
                    " LEFT JOIN ScadenziarioSoggetti as S2 on S2.idSoggetto = ScadenziarioSoggetti.idSoggettoPadre " +
                    "left join Prodotti on ScadenziarioSoggetti.idProdotto = Prodotti.idProdotto where ScadenziarioSoggetti.idSoggetto = " + idSoggetto;
            // A null result skips all the filling below, so the rows stay as inflated or as the
            // previous resume left them.
            ContentValues soggetto =  dbHandler.getRecord(sql);

            // A positive count is replaced by a stricter one. It is the union of deadlines without
            // documents whose idGruppo is one of the operator's groups, and deadlines with
            // documents linked to those groups through AssScadenzarioGruppo. UNION drops ids found
            // by both halves, so each deadline is counted once.
            if(soggetto != null && soggetto.get("numeroScadenze") != null) {
                if(soggetto.getAsInteger("numeroScadenze") > 0) {
                    ContentValues cv1 = dbHandler.getRecord("select count(*) as numeroScadenze from (" +
                            "SELECT idScadenza from Scadenziario  " +
                            "where idScadenza not in (select idScadenza from ScadenziarioDocumenti)  and idGruppo in (select idGruppo from AssociazioneGruppoOperatore where idOperatoreAss = " + Sessione.getidContatto() + " ) and idSoggetto = " + idSoggetto + " " +
                            "UNION  " +
                            "Select ScadenziarioDocumenti.idScadenza from ScadenziarioDocumenti  " +
                            "left join Scadenziario on ScadenziarioDocumenti.idScadenza = Scadenziario.idScadenza  " +
                            "inner join AssScadenzarioGruppo on AssScadenzarioGruppo.idScadenza = Scadenziario.idScadenza and AssScadenzarioGruppo.idGruppo in (select idGruppo from AssociazioneGruppoOperatore where idOperatoreAss = " + Sessione.getidContatto() + " ) " +
                            "where Scadenziario.idSoggetto = " + idSoggetto  + " " +
                            "GROUP BY AssScadenzarioGruppo.idScadenza " +
                            ") as a ");
                    // The new count is stored as a string, and getAsInteger converts it back
                    // further down. A missing or empty value keeps the count from the main query.
                    if (cv1.get("numeroScadenze") != null) {
                        if (!cv1.getAsString("numeroScadenze").equals(""))
                            soggetto.put("numeroScadenze", cv1.getAsString("numeroScadenze"));
                    }
                }
            }

            if( soggetto != null ) {
                // Rows hidden on an earlier resume are shown again; the checks below hide the empty ones.
                for (View riga : new View[]{rowNomeSoggettoPadre, rowNomeSoggetto, rowDescrizione, rowNote, rowCoordinate, rowNoteGaranzia, rowDataScadenzaGaranzia, rowRFID, rowBarcode, rowIdTestuale, rowDataInstallazione, rowArticolo, rowMatricola, rowAllegati, rowScadenze})
                    riga.setVisibility(View.VISIBLE);
                // valorizzo i campi
                String nomeCompleto;
                // An empty or missing nomeCompleto falls back to a name built by
                // Utility.generaNome from the soggetto id.
                if(soggetto.get("nomeCompleto") != null && !soggetto.getAsString("nomeCompleto").equals("")) {
                    nomeCompleto = soggetto.getAsString("nomeCompleto");
                } else {
                    nomeCompleto = Utility.generaNome(idSoggetto, null, getContext());
                }
                // These text columns are compared with equals("") below, so they must be non-null
                // here. An empty string hides the matching row.
                String descrizione = soggetto.getAsString("descrizione");
                String note = soggetto.getAsString("note");
                String coordinateGPS = soggetto.getAsString("coordinateGPS");
                String NoteGaranzia = soggetto.getAsString("NoteGaranzia");
                // Dates and counts are unboxed into primitives, so these columns must not be NULL.
                // A date of 0 means unset.
                long dataScadenzaGaranzia = soggetto.getAsLong("dataScadenzaGaranzia");
                String RFID = soggetto.getAsString("RFID");
                String barcode = soggetto.getAsString("barcode");
                String idTestuale = soggetto.getAsString("idTestuale");
                long dataInstallazione = soggetto.getAsLong("dataInstallazione");
                int numeroAllegati = soggetto.getAsInteger("numeroAllegati");
                // This local copy grows below with sub-soggetto counts. The soggetto ContentValues
                // keeps the value from before that.
                int numeroScadenze = soggetto.getAsInteger("numeroScadenze");
                int numeroNote = soggetto.getAsInteger("numeroNote");

                // controllo se ho dei dati da visualizzare
                if( soggetto.getAsInteger("idSoggettoPadre") == 0 ) {
                    rowNomeSoggettoPadre.setVisibility(View.GONE);
                } else {
                    // A soggetto with a parent gets a breadcrumb of names joined by " -> ".
                    StringBuilder nomeSoggettiPadre = new StringBuilder();

                    // controllo se ho un riferimento verso un altro soggetto
                    if (soggetto.get("idSoggettoRiferimento") != null && soggetto.getAsInteger("idSoggettoRiferimento") != 0) {
                        // With a reference soggetto, the path starts from the reference instead of
                        // the parent chain. It is reference -> own name, or reference -> parent ->
                        // own name when the company setting is on and the parent has a product.
                        // For example, reference "A", parent "B" with a product, own name "C" and
                        // the setting on give "A -> B -> C".
                        ContentValues cv = dbHandler.getRecord("SELECT nome FROM ScadenziarioSoggetti where idSoggetto = " + soggetto.getAsInteger("idSoggettoRiferimento"));
                        // controllo impostazioni
                        ContentValues c = dbHandler.getRecord("SELECT soggettiProdottoSuPercorsi FROM Ditte where soggettiProdottoSuPercorsi = 1");
                        // If the reference soggetto is not found, nothing is appended and the row
                        // stays visible with empty text.
                        if (cv != null) {
                            if (c == null || soggetto.getAsString("prodottoPadre") == null || soggetto.getAsString("prodottoPadre").equals(""))
                                nomeSoggettiPadre.append(cv.getAsString("nome") + " -> " + soggetto.getAsString("nome"));
                            else
                                nomeSoggettiPadre.append(cv.getAsString("nome") + " -> " + soggetto.getAsString("nomePadre") + " -> " + soggetto.getAsString("nome"));
                        }
                    }
                    else {
                        ArrayList<Integer> soggettiPadre = new ArrayList<>();
                        Utility.getSoggettiPadre(soggettiPadre, idSoggetto, 0 , dbHandler);
                        boolean isProfessionale = Utility.isManutenzione(dbHandler);
                        // The list is walked from its last entry down to index 1, so index 0 is
                        // never shown. In manutenzione the last entry is also skipped. For a list
                        // of size 4 this appends entries 3, 2, 1, or only 2, 1 when
                        // isProfessionale is true.
                        for (int ii = soggettiPadre.size() - 1; ii >= 1; ii--) {
                            // in manutenzione si salta il primo soggetto della catena
                            if(isProfessionale && ii == soggettiPadre.size() - 1)
                                continue;
                            // The separator goes only between names, never before the first.
                            if (nomeSoggettiPadre.length() > 0) {
                                nomeSoggettiPadre.append(" -> ");
                            }
                            nomeSoggettiPadre.append(Utility.generaNome(soggettiPadre.get(ii), null, dbHandler));
                        }
                    }
                    textViewNomeSoggettoPadre.setText(nomeSoggettiPadre.toString());
                }
                if( nomeCompleto.equals("") ) {
                    rowNomeSoggetto.setVisibility(View.GONE);
                } else {
                    textViewNomeSoggetto.setText(nomeCompleto);
                }
                if( descrizione.equals("") ) {
                    rowDescrizione.setVisibility(View.GONE);
                } else {
                    textViewDescrizione.setText(descrizione);
                }
                if( note.equals("") ) {
                    rowNote.setVisibility(View.GONE);
                } else {
                    textViewNote.setText(note);
                }
                if( coordinateGPS.equals("") ) {
                    rowCoordinate.setVisibility(View.GONE);
                } else {
                    textViewCoordinate.setText(coordinateGPS);
                    // The map listener is set only when coordinates exist. It passes the displayed
                    // text, which is the raw coordinateGPS string.
                    View buttonMappa = v.findViewById(R.id.buttonMappa);
                    buttonMappa.setOnClickListener( view -> {
                        Intent intent = new Intent(getActivity(), GoogleMapsActivity.class);
                        intent.putExtra("COORDINATE", textViewCoordinate.getText().toString());
                        startActivity(intent);
                    });
                }
                if( NoteGaranzia.equals("") ) {
                    rowNoteGaranzia.setVisibility(View.GONE);
                } else {
                    textViewNoteGaranzia.setText(NoteGaranzia);
                }
                // Dates are stored as numbers and shown through Utility.numberToData. Zero hides
                // the row.
                if( dataScadenzaGaranzia == 0 ) {
                    rowDataScadenzaGaranzia.setVisibility(View.GONE);
                } else {
                    textViewDataScadenzaGaranzia.setText(Utility.numberToData(dataScadenzaGaranzia));
                }
                if( RFID.equals("") ) {
                    rowRFID.setVisibility(View.GONE);
                } else {
                    textViewRFID.setText(RFID);
                }
                if( barcode.equals("") ) {
                    rowBarcode.setVisibility(View.GONE);
                } else {
                    textViewBarcode.setText(barcode);
                }
                if( idTestuale.equals("") ) {
                    rowIdTestuale.setVisibility(View.GONE);
                } else {
                    textViewIdTestuale.setText(idTestuale);
                }
                if( dataInstallazione == 0 ) {
                    rowDataInstallazione.setVisibility(View.GONE);
                } else {
                    textViewDataInstallazione.setText(Utility.numberToData(dataInstallazione));
                }

                // nomeProdotto stays null when the LEFT JOIN found no product, because
                // CodiceProdotto is then NULL. Otherwise it is "code - name", or just the name
                // when the code is empty. For example, CodiceProdotto "A12" and Prodotto "Pump"
                // give "A12 - Pump".
                String nomeProdotto=null;
                if( soggetto.get("CodiceProdotto") != null ) {
                    nomeProdotto ="";
                    String codice = soggetto.getAsString("CodiceProdotto");
                    if( !codice.equals("") ) nomeProdotto = codice + " - ";
                    nomeProdotto += soggetto.getAsString("Prodotto");
                }
                if( nomeProdotto == null || nomeProdotto.equals("") ) {
                    rowArticolo.setVisibility(View.GONE);
                } else {
                    textViewArticolo.setText(nomeProdotto);
                }

                ContentValues cv=null;
                cv = dbHandler.getRecord( "select idAssMatricolaProdotto,matricola,idRigaAcquisto,idDocumentoLivello2Acquisto,idRigaVendita,idDocumentoLivello2Vendita " +
                        "from AssMatricolaProdotto where idSoggetto = " + idSoggetto );
                // The serial row is shown only for a matricola record with no purchase or sale row
                // and no purchase or sale document set. A soggetto without such a record hides the
                // row.
                if( cv == null ) {
                    rowMatricola.setVisibility(View.GONE);
                } else {
                    if( cv.get("idRigaAcquisto") != null ||
                        cv.getAsString("idDocumentoLivello2Acquisto") != null ||
                        cv.get("idRigaVendita") != null ||
                        cv.getAsString("idDocumentoLivello2Vendita") != null ) {
                        // matricola collegata a documenti
                        rowMatricola.setVisibility(View.GONE);
                    } else {
                        textViewMatricola.setText(cv.getAsString("matricola"));
                    }
                }

                if( numeroAllegati == 0 ) {
                    rowAllegati.setVisibility(View.GONE);
                } else {
                    // The label shows the count in brackets, and the button opens SoggettoActivity
                    // for this soggetto.
                    textViewAllegati.setText( getString(R.string.allegati) + " (" + numeroAllegati + ")");
                    buttonAllegati.setOnClickListener(view -> {
                        Intent intent = new Intent(getActivity(), SoggettoActivity.class);
                        intent.putExtra("idSoggetto", idSoggetto);
                        startActivity(intent);
                    });
                }

                // sottosoggetti
                if( soggetto.get("idProdotto") != null && !soggetto.getAsString("idProdotto").equals("") ) {
                    // For a soggetto with a product, the deadlines of the soggetti returned by
                    // Utility.prendiSoggettiRicorsivo are added to the count. These use the
                    // operator-group filter of the main query, not the stricter document-based
                    // count above.
                    ArrayList<String> ss = Utility.prendiSoggettiRicorsivo(getActivity(), Integer.toString(idSoggetto));
                    // The loop variable shadows the idSoggetto field. Inside the loop it is the
                    // string id of each sub-soggetto, while the listeners below still see the
                    // field.
                    for (String idSoggetto : ss) {
                        // get(0) reads the single count row. The operator id is bound twice, once
                        // for each ? placeholder.
                        cv = dbHandler.eseguiQuery("select count(*) as numeroScadenze from Scadenziario where idSoggetto = " + idSoggetto +
                                " and (idScadenza in (SELECT idScadenza from AssScadenzarioGruppo where idGruppo in (select idGruppo from AssociazioneGruppoOperatore where idOperatoreAss = ? ) ) OR idGruppo in (select idGruppo from AssociazioneGruppoOperatore where idOperatoreAss = ? ))",
                                new String[]{Integer.toString(Sessione.getidContatto()), Integer.toString(Sessione.getidContatto())}).get(0);
                        if( cv != null ) {
                            numeroScadenze += cv.getAsInteger("numeroScadenze");
                        }
                    }
                }

                // A soggetto with no deadlines of its own still shows this row when its
                // sub-soggetti have some.
                if( numeroScadenze == 0 ) {
                    rowScadenze.setVisibility(View.GONE);
                } else {
                    textViewScadenze.setText( getString(R.string.scadenze_documenti) + " (" + numeroScadenze + ")");
                    buttonScadenze.setOnClickListener(view -> {
                        Intent intent = new Intent(getActivity(), DocumentaleActivity.class);
                        // getAsInteger("idAnagrafica") runs when the button is clicked, reading
                        // the ContentValues captured by the lambda. DocumentaleActivity receives
                        // this soggetto as its filter.
                        intent.putExtra("idCliente", soggetto.getAsInteger("idAnagrafica"));
                        intent.putExtra("idSoggettoFiltro", idSoggetto);
                        startActivity(intent);
                    });
                }

                //numero note
                textViewNoteSoggetto.setText( getString(R.string.note) + " (" + numeroNote + ")");
                // Unlike the attachments and deadlines rows, the notes row is never hidden, even
                // with zero notes.
                buttonNote.setOnClickListener(view -> {
                    Intent intent = new Intent(getActivity(), NoteActivity.class);
                    intent.putExtra("idCliente", soggetto.getAsInteger("idAnagrafica"));
                    intent.putExtra("idSoggetto", idSoggetto);
                    startActivity(intent);
                });

                // campi aggiuntivi
                _impostaCampiAggiuntivi(dbHandler, rowCampiAggiuntivi, soggetto);
            }
        }
	}

	// carico i campi aggiuntivi
    private void _impostaCampiAggiuntivi(DatabaseHandler dbHandler, LinearLayout rowCampiAggiuntivi, ContentValues datiSoggetto) {
		// Fields are built only while the container is empty. Views created on the first resume
		// therefore stay and are not duplicated by later resumes, so changed values appear only
		// after the view is recreated.
		if(rowCampiAggiuntivi.getChildCount() == 0) {
            // These are the field definitions for ScadenziarioSoggetti in the session's company. A
            // blank etichetta excludes a field.
            ArrayList<ContentValues> campiAggiuntivi = dbHandler.eseguiQuery("Select * from CampiAggiuntivi " +
                        "where nomeTabella='ScadenziarioSoggetti' and etichetta<>'' and idDitta=" + Sessione.getIdDitta(), null);
			for (int k = 0; k < campiAggiuntivi.size(); k++) {
                ContentValues db_campoAggiuntivo = campiAggiuntivi.get(k);
                String tipoDato = db_campoAggiuntivo.getAsString("tipoDato");

                String valore="";
                // In the new mode the value comes from AssCampiAggiuntivi, keyed by field id,
                // table name and soggetto id. A missing row, a NULL, or the literal text "null"
                // all leave the value empty.
                if(Sessione.getNuovaGestioneCampiAggiuntivi() == 1) {
                    ContentValues contentValues = dbHandler.getRecord("select valore from AssCampiAggiuntivi " +
                            "where idCampoAggiuntivo = " + db_campoAggiuntivo.getAsInteger("id") + " and nomeTabella = 'ScadenziarioSoggetti' and id = " + idSoggetto);
                    if (contentValues != null && contentValues.size() > 0 && contentValues.getAsString("valore") != null && !contentValues.getAsString("valore").equals("null"))
                        valore = contentValues.getAsString("valore");
                } else {
                    // In the old mode the value is the soggetto column named by campoTabella. A
                    // NULL column counts as no value.
                    valore = datiSoggetto.getAsString(db_campoAggiuntivo.getAsString("campoTabella"));
                }
                // Only fields with a non-empty value get a block.
                if( valore != null && !valore.equals("") ) {
                    // Each field is a vertical block holding a label and its value, with the
                    // dimension margine above and below.
                    LinearLayout linearLayout = new LinearLayout(getActivity());
                    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    ((LinearLayout.LayoutParams) linearLayout.getLayoutParams()).topMargin = getResources().getDimensionPixelSize(R.dimen.margine);
                    ((LinearLayout.LayoutParams) linearLayout.getLayoutParams()).bottomMargin = getResources().getDimensionPixelSize(R.dimen.margine);

                    // The label uses the header attribute for defaults and then the no-padding
                    // header style.
                    TextView labelCampoAggiuntivo = new TextView(getActivity(), null, R.attr.TestoIntestazione);
                    labelCampoAggiuntivo.setTextAppearance(getActivity(), R.style.TestoIntestazioneNoPadding);
                    labelCampoAggiuntivo.setText(db_campoAggiuntivo.getAsString("etichetta"));
                    TextView textView = null;
                    // Type B shows a disabled checkbox that is ticked only when the value is "1".
                    // Types T, N, M, S and D show the value as plain text.
                    if( tipoDato.equals("B") ) {
                        textView = new CheckBox(getActivity());
                        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        textView.setEnabled(false);
                        ((CheckBox) textView).setChecked(valore.equals("1"));
                    } else if( tipoDato.equals("T") || tipoDato.equals("N") || tipoDato.equals("M") || tipoDato.equals("S") || tipoDato.equals("D") ) {
                        textView = new TextView(getActivity(), null);
                        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        textView.setText(valore);
                    }
                    // For any other type textView stays null. The block is still added to the
                    // container, but with no label or value, only its margins.
                    if( textView != null ) {
                        linearLayout.addView(labelCampoAggiuntivo);
                        linearLayout.addView(textView);
                    }
                    rowCampiAggiuntivi.addView(linearLayout);
                }
            }
        }
	}
}
