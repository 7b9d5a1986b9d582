/*
 * Lists the maintenance parameters of the subject given by the "idSoggetto" argument, with their
 * expiry deadlines, in a ListView. Each time the fragment resumes, onResume opens a
 * DatabaseHandler and calls caricaParametriManutenzione, which builds one ContentValues row per
 * parameter (or per parameter and deadline) and hands the rows to
 * BaseAdapterParametriManutenzione. Rows come from one of two sources. If the subject has no
 * vehicles or equipment, they come from the additional fields of ScadenziarioSoggetti; otherwise
 * they come from the parameters attached to the subject's vehicles and equipment. The list view is
 * hidden when no row is produced.
 */
package app.outlink.gol.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.outlink.gol.R;
import app.outlink.gol.Sessione;
import app.outlink.gol.Utility;
import app.outlink.gol.adapters.BaseAdapterParametriManutenzione;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class ParametriManutenzioneFragment extends Fragment {
    /**
     * Set from the arguments in onResume and concatenated into every query of
     * caricaParametriManutenzione.
     */
    private int idSoggetto = 0;
    private ListView listViewParametri = null;

	public ParametriManutenzioneFragment() {

	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_parametri_manutenzione_soggetto, container, false);
    }

    /**
     * Loading happens here rather than in onCreateView, so the list is rebuilt from the database
     * every time the fragment comes back to the foreground.
     */
    @Override
	public void onResume() {
		super.onResume();
		
		View rootView = getView();

        // getView() is null when no view has been created, so nothing is loaded in that case.
        if (rootView != null) {
            // Bundle.getInt returns 0 when the key is absent, so a missing argument queries
            // subject 0.
            idSoggetto = getArguments().getInt("idSoggetto");
        	listViewParametri = (ListView) rootView.findViewById(R.id.listViewParametri);

            // On phones the column headers get abbreviated strings to save width.
            if(!Utility.isTablet(getActivity()))
            {
                TextView textUdm = (TextView)rootView.findViewById(R.id.textViewUdm);
                textUdm.setText(R.string.unita_misura_abbr);
                TextView textValore = (TextView)rootView.findViewById(R.id.textViewValore);
                textValore.setText(R.string.valore_abbr);
            }

            // try-with-resources closes the handler after loading, also when loading throws.
            try (DatabaseHandler db = new DatabaseHandler(getActivity())) {
                caricaParametriManutenzione(db);
            }
        }
	}
	
	/**
	 * Builds the row list and either binds it to the list view or hides the view. Rows may carry
	 * the keys scadenza, nome, valore, udm, dataUltimoAgg and limite, plus idScadenza in the
	 * vehicle/equipment branch.
	 */
	private void caricaParametriManutenzione(DatabaseHandler db) {
		// Only whether this record is null matters: it picks the branch. Its id and tipo columns
		// are never read.
		ContentValues cvS = db.getRecord("select idVeicolo as id, 'V' as tipo from Veicoli where idSoggetto = " + idSoggetto + " union all select idAttrezzatura as id, 'A' as tipo from Attrezzature where idSoggetto = " + idSoggetto);

		// Stays null when nothing is added, which the final check treats like an empty list.
		ArrayList<ContentValues> list = null;

		// No vehicles or equipment for this subject: parameters come from the subject's additional fields
		if (cvS == null) {
            // Additional fields of the current company that belong to ScadenziarioSoggetti and are
            // not requested during an intervention, sorted by parameter name. COALESCE makes a
            // null richiediInIntervento count as 0, so such fields are included.
            ArrayList<ContentValues> listaCampi = db.eseguiQuery("SELECT CA.*, P.nome, UnitaMisura.CodiceUDM FROM CampiAggiuntivi as CA INNER JOIN Parametri as P ON P.idParametro = CA.idParametro INNER JOIN UnitaMisura ON P.idUDM = UnitaMisura.idUDM WHERE CA.idDitta = " + Sessione.getIdDitta() + " AND nomeTabella = 'ScadenziarioSoggetti' AND COALESCE(richiediInIntervento, 0) = 0 ORDER BY P.nome");
            ContentValues valoreCampo;
            if (listaCampi != null) {
                list = new ArrayList<>();

                for (ContentValues campoAggiuntivo : listaCampi) {
                    int idCampoAggiuntivo = campoAggiuntivo.getAsInteger("id");
                    String campoTabella = "";
                    String valore = "";

                    // Two storage schemes are chosen by the session flag. With 1, values live in
                    // AssCampiAggiuntivi, keyed by table name, subject and field id. Otherwise the
                    // field's campoTabella names a column of ScadenziarioSoggetti that holds the
                    // value.
                    if (Sessione.getNuovaGestioneCampiAggiuntivi() == 1) {
                        valoreCampo = db.getRecord("select coalesce(valore,'') as valore, DataModifica from AssCampiAggiuntivi where nomeTabella = 'ScadenziarioSoggetti' and id = " + idSoggetto + " and idCampoAggiuntivo = " + idCampoAggiuntivo);

                        if (valoreCampo != null && valoreCampo.get("valore") != null) {
                            valore = valoreCampo.getAsString("valore");
                        }
                    } else {
                        campoTabella = campoAggiuntivo.getAsString("campoTabella");
                        // The column name comes from the field row, and the value is read back
                        // under that same key.
                        valoreCampo = db.getRecord("select " + campoTabella + ", DataModifica from ScadenziarioSoggetti where idSoggetto = " + idSoggetto);

                        if (valoreCampo != null && valoreCampo.getAsString(campoTabella) != null) {
                            valore = valoreCampo.getAsString(campoTabella);
                        }
                    }

                    // Fields without a value (no record, null or empty string) are skipped, so
                    // their deadlines are never listed either.
                    if (valore.equals("")) {
                        continue;
                    }

                    String nomeParametro = campoAggiuntivo.getAsString("nome");
                    String udm = campoAggiuntivo.getAsString("CodiceUDM");
                    String id = campoAggiuntivo.getAsString("id");

                    ArrayList<ContentValues> listScadenze = new ArrayList<>();
                    if (Sessione.getNuovaGestioneCampiAggiuntivi() == 1) {
                        // Deadlines of this subject linked to this field. dataUltimoAgg is
                        // DataModifica unless that is 0, in which case DataInserimento is used;
                        // e.g. DataModifica 0 and DataInserimento 5 give 5.
                        listScadenze = db.eseguiQuery("select Scadenziario.idScadenza, Scadenziario.nome, AssScadenzaParametroCampoAgg.limite, case when AssScadenzaParametroCampoAgg.DataModifica <> 0 then AssScadenzaParametroCampoAgg.DataModifica else AssScadenzaParametroCampoAgg.DataInserimento end dataUltimoAgg from ScadenziarioSoggetti inner join Scadenziario on ScadenziarioSoggetti.idSoggetto = Scadenziario.idSoggetto inner join AssScadenzaParametroCampoAgg on Scadenziario.idScadenza = AssScadenzaParametroCampoAgg.idScadenza where ScadenziarioSoggetti.idSoggetto = ? and AssScadenzaParametroCampoAgg.idCampoAgg = ?", new String[]{Integer.toString(idSoggetto), id});
                    } else {
                        // The old scheme also selects the campoTabella column, so each deadline
                        // row carries its own copy of the value.
                        listScadenze = db.eseguiQuery("select Scadenziario.idScadenza, Scadenziario.nome, ScadenziarioSoggetti." + campoTabella + ", AssScadenzaParametroCampoAgg.limite, case when AssScadenzaParametroCampoAgg.DataModifica <> 0 then AssScadenzaParametroCampoAgg.DataModifica else AssScadenzaParametroCampoAgg.DataInserimento end dataUltimoAgg from ScadenziarioSoggetti inner join Scadenziario on ScadenziarioSoggetti.idSoggetto = Scadenziario.idSoggetto inner join AssScadenzaParametroCampoAgg on Scadenziario.idScadenza = AssScadenzaParametroCampoAgg.idScadenza where ScadenziarioSoggetti.idSoggetto = ? and AssScadenzaParametroCampoAgg.idCampoAgg = ?", new String[]{Integer.toString(idSoggetto), id});
                    }

                    // One row per linked deadline. With none, a single row is added for the
                    // parameter alone, without scadenza or limite.
                    if (listScadenze != null && listScadenze.size() != 0) {
                        for (ContentValues scadenza : listScadenze) {
                            ContentValues parametriEScadenza = new ContentValues();
                            parametriEScadenza.put("scadenza", scadenza.getAsString("nome"));
                            parametriEScadenza.put("nome", nomeParametro);
                            if (Sessione.getNuovaGestioneCampiAggiuntivi() == 1) {
                                parametriEScadenza.put("valore", valore);
                            } else {
                                // Old scheme: the value comes from the deadline query row, not
                                // from the earlier lookup.
                                parametriEScadenza.put("valore", scadenza.getAsString(campoTabella));
                            }
                            parametriEScadenza.put("udm", udm);
                            parametriEScadenza.put("dataUltimoAgg", scadenza.getAsLong("dataUltimoAgg"));
                            parametriEScadenza.put("limite", scadenza.getAsString("limite"));
                            list.add(parametriEScadenza);
                        }
                    } else {
                        ContentValues parametro = new ContentValues();

                        parametro.put("nome", nomeParametro);
                        parametro.put("valore", valore);
                        parametro.put("udm", udm);
                        // valoreCampo is non-null here, because a null record leaves valore empty
                        // and that field was already skipped.
                        parametro.put("dataUltimoAgg", valoreCampo.getAsLong("DataModifica"));

                        list.add(parametro);
                    }
                }
            }
        } else {
		    // Parameters of the subject's vehicles (tipo 'V') and equipment (tipo 'A'), with both
		    // asset and parameter limited to the current company. The LEFT JOINs keep parameters
		    // without a deadline, whose scadenza and idScadenza are null. COALESCE turns a missing
		    // value into '0' and a missing limit into 0. A parameter linked to two deadlines
		    // yields two rows.
		    ArrayList<ContentValues> listaQuery = db.eseguiQuery("SELECT Veicoli.nome Nome, Parametri.nome Parametro, UnitaMisura.CodiceUDM, AssParametroAttrezzEVeicoli.dataUltimoAgg, COALESCE(AssParametroAttrezzEVeicoli.valAssoluto, '0') valAssoluto, COALESCE(AssScadenzaAssParametriVeicoloAttrezzatura.limite, 0) limite, Scadenziario.nome scadenza, Scadenziario.idScadenza FROM Veicoli INNER JOIN AssParametroAttrezzEVeicoli ON Veicoli.idVeicolo = AssParametroAttrezzEVeicoli.id INNER JOIN Parametri ON AssParametroAttrezzEVeicoli.idParametro = Parametri.idParametro INNER JOIN UnitaMisura ON Parametri.idUDM = UnitaMisura.idUDM LEFT JOIN AssScadenzaAssParametriVeicoloAttrezzatura on AssParametroAttrezzEVeicoli.idAssParametroAttrezzEVeicoli = AssScadenzaAssParametriVeicoloAttrezzatura.idAssParametroAttrezzEVeicoli LEFT JOIN Scadenziario ON AssScadenzaAssParametriVeicoloAttrezzatura.idScadenza = Scadenziario.idScadenza WHERE Veicoli.idSoggetto = " + idSoggetto + " AND Veicoli.idDitta = " + Sessione.getIdDitta() + " AND Parametri.idDitta = " + Sessione.getIdDitta() + " AND AssParametroAttrezzEVeicoli.tipo = 'V'" +
                    " UNION ALL " +
                    "SELECT Attrezzature.nome Nome, Parametri.nome Parametro, UnitaMisura.CodiceUDM, AssParametroAttrezzEVeicoli.dataUltimoAgg, COALESCE(AssParametroAttrezzEVeicoli.valAssoluto, '0') valAssoluto, COALESCE(AssScadenzaAssParametriVeicoloAttrezzatura.limite, 0) limite, Scadenziario.nome scadenza, Scadenziario.idScadenza FROM Attrezzature INNER JOIN AssParametroAttrezzEVeicoli ON Attrezzature.idAttrezzatura = AssParametroAttrezzEVeicoli.id INNER JOIN Parametri ON AssParametroAttrezzEVeicoli.idParametro = Parametri.idParametro INNER JOIN UnitaMisura ON Parametri.idUDM = UnitaMisura.idUDM LEFT JOIN AssScadenzaAssParametriVeicoloAttrezzatura on AssParametroAttrezzEVeicoli.idAssParametroAttrezzEVeicoli = AssScadenzaAssParametriVeicoloAttrezzatura.idAssParametroAttrezzEVeicoli LEFT JOIN Scadenziario ON AssScadenzaAssParametriVeicoloAttrezzatura.idScadenza = Scadenziario.idScadenza WHERE Attrezzature.idSoggetto = " + idSoggetto + " AND Attrezzature.idDitta = " + Sessione.getIdDitta() + " AND Parametri.idDitta = " + Sessione.getIdDitta() + " AND AssParametroAttrezzEVeicoli.tipo = 'A'");

		    for (ContentValues cv : listaQuery) {
                ContentValues parametriEScadenza = new ContentValues();
                // Only this branch stores idScadenza. dataUltimoAgg is stored as a string here,
                // but as a Long in the additional-field branch.
                parametriEScadenza.put("idScadenza", cv.getAsString("idScadenza"));
                parametriEScadenza.put("scadenza", cv.getAsString("scadenza"));
                parametriEScadenza.put("nome", cv.getAsString("Parametro"));
                parametriEScadenza.put("valore", cv.getAsString("valAssoluto"));
                parametriEScadenza.put("udm", cv.getAsString("CodiceUDM"));
                parametriEScadenza.put("dataUltimoAgg", cv.getAsString("dataUltimoAgg"));
                parametriEScadenza.put("limite", cv.getAsString("limite"));

                // Created lazily, so an empty query result leaves list null.
                if(list== null) {
                    list = new ArrayList<ContentValues>();
                }
                list.add(parametriEScadenza);
            }
        }

		// Hiding covers both null and empty. An adapter set on an earlier resume stays attached
		// but is not shown.
		if (list == null || list.size() == 0) {
            listViewParametri.setVisibility(View.GONE);

            return;
        }

        // Visibility is restored because an earlier resume may have set it to GONE.
        listViewParametri.setVisibility(View.VISIBLE);
        BaseAdapterParametriManutenzione adapter = new BaseAdapterParametriManutenzione(getActivity(), list);
		listViewParametri.setAdapter(adapter);
	}
}
