/*
 * Builds a header form with two deposit choices, a Da side and an A side, plus a date and a notes
 * field, and keeps the chosen ids in public static fields that other code reads. onCreateView
 * inflates the layout, checks whether any deposit of the current ditta has a category, and fills
 * the defaults through caricaDepositoDaDefault. Clicking a deposit field either opens a list
 * dialog built from a local query or, when categories exist, starts SelezioneDepositiActivity,
 * whose result comes back through onActivityResult. Choosing a Da deposit also copies its
 * description into CorpoTrasferimentoFragment.editTextDeposito, and the swap button exchanges both
 * ids and reloads their descriptions.
 */
package app.outlink.gol.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.outlink.gol.GOLCalendario;
import app.outlink.gol.R;
import app.outlink.gol.SelezioneDepositiActivity;
import app.outlink.gol.Sessione;
import app.outlink.gol.Utility;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class TestataTrasferimentoFragment extends Fragment {
	/**
	 * Static, so they point at the views of the most recently created instance and are shared with
	 * any other class that reads them.
	 */
	public static EditText noteTrasferimento = null;
	public static GOLCalendario dataDocumento = null;
	public static TextView spinnerDepositoDa = null;
	public static TextView spinnerDepositoA = null;
	/**
	 * 0 means no deposit chosen; every path that sets a deposit writes the id here and its
	 * description into the matching TextView together.
	 */
	public static int idDepositoDa = 0;
	public static int idDepositoA = 0;
	private int idDepositoDefault = 0;
	private int idDepositoADefault = 0;
	View v = null;
	private ImageButton buttonInvertiDepositi = null;

	/**
	 * Chooses between the local list dialog (false) and SelezioneDepositiActivity (true) in both
	 * click listeners.
	 */
	private boolean categorieDepositi = false;

	/**
	 * Request codes that let onActivityResult tell which side, Da or A, the returned id belongs
	 * to.
	 */
	private final int REQUEST_CATEGORIA_DEPOSITI_DA = 1;
	private final int REQUEST_CATEGORIA_DEPOSITI_A = 2;

	private int arrivoDaAttivita = 0;
	private int idAttivita = 0;

	public TestataTrasferimentoFragment() {

	}

	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_testata_mag_prod, container, false);

		// getArguments() must be non-null here, so the fragment has to be created with an
		// arguments Bundle; missing keys fall back to 0.
		arrivoDaAttivita = getArguments().getInt("arrivoDaAttivita", 0);
		idAttivita = getArguments().getInt("idAttivita", 0);
		idDepositoDefault = getArguments().getInt("idDepositoDefault", 0);

		spinnerDepositoDa = (TextView) v.findViewById(R.id.spinnerDepositoDa);
		spinnerDepositoDa.setOnClickListener(mostraSelezioneDepositoDa);
		spinnerDepositoA = (TextView) v.findViewById(R.id.spinnerDepositoA);
		spinnerDepositoA.setOnClickListener(mostraSelezioneDepositoA);
		dataDocumento = (GOLCalendario) v.findViewById(R.id.dataDocumento);
		noteTrasferimento = (EditText) v.findViewById(R.id.noteTrasferimento);
		buttonInvertiDepositi = (ImageButton) v.findViewById(R.id.buttonInvertiDepositi);

		DatabaseHandler dbh = new DatabaseHandler(getContext());
		// With GROUP BY, a row is returned only if at least one deposit of this ditta has a
		// non-null idCategoriaDeposito, so a non-null record switches deposit selection to the
		// category activity.
		ContentValues categoriaDeposito = dbh.getRecord("SELECT COUNT(*) FROM Depositi WHERE idDitta = " + Sessione.getIdDitta() + " AND idCategoriaDeposito is not null GROUP by idCategoriaDeposito");
		if(categoriaDeposito != null){
			categorieDepositi = true;
		}
		dbh.close();

		// Runs after every view is bound, because it writes descriptions into both deposit
		// TextViews.
		caricaDepositoDaDefault();

		buttonInvertiDepositi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				invertiDepositi();
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Fills the A side through a chain of fallbacks and the Da side from the ditta's own
	 * idDeposito. With arrivoDaAttivita == 1 and a non-zero idAttivita, A comes from the contact's
	 * idDepositoMobile (only when Utility.isManutenzione is true), else the activity's order
	 * deposit, else the contact's idDepositoMobile, else the newest planner vehicle's mobile
	 * deposit; otherwise only the contact's idDepositoMobile is tried.
	 */
	private void caricaDepositoDaDefault() {
		DatabaseHandler dbh = new DatabaseHandler(getContext());
		// Both ids are reset first, so a side that no query fills stays 0 while its TextView keeps
		// whatever text it already had.
		idDepositoDa = 0;
		idDepositoA = 0;
		if (arrivoDaAttivita == 1 && idAttivita != 0) {
			if (Utility.isManutenzione(dbh)) {
				ContentValues dati = dbh.getRecord("SELECT AssociazioneContattiADitte.*, Depositi.descrizione FROM AssociazioneContattiADitte LEFT JOIN Depositi ON Depositi.idDeposito = AssociazioneContattiADitte.idDepositoMobile where AssociazioneContattiADitte.idContatto = " + Sessione.getidContatto() + " AND AssociazioneContattiADitte.idDitta = " + Sessione.getIdDitta() + " AND idDepositoMobile IS NOT NULL ");
				if (dati != null) {
					idDepositoA = dati.getAsInteger("idDepositoMobile");
					spinnerDepositoA.setText(dati.getAsString("descrizione"));
				}

			}

			// Reached both outside maintenance mode and when the maintenance lookup found no
			// mobile deposit, leaving idDepositoA at 0.
			if (!Utility.isManutenzione(dbh) || idDepositoA == 0) {
				String query = "SELECT OrdiniPreventivi.idDeposito, Depositi.Descrizione from Attivita ";
				query += " LEFT JOIN OrdiniPreventivi ON OrdiniPreventivi.idOrdinePreventivo = Attivita.idOrdinePreventivo ";
				query += " LEFT JOIN Depositi on Depositi.idDeposito = OrdiniPreventivi.idDeposito ";
				query += " WHERE idAttivita = " + idAttivita;
				ContentValues attivita = dbh.getRecord(query);
				// The LEFT JOINs yield a row with a null idDeposito when the activity has no order
				// or the order has no deposit; both cases fall back to the contact's deposit.
				if (attivita == null || attivita.getAsInteger("idDeposito") == null) {
					ContentValues dati = dbh.getRecord("SELECT AssociazioneContattiADitte.*, Depositi.descrizione FROM AssociazioneContattiADitte LEFT JOIN Depositi ON Depositi.idDeposito = AssociazioneContattiADitte.idDepositoMobile where AssociazioneContattiADitte.idContatto = " + Sessione.getidContatto() + " AND AssociazioneContattiADitte.idDitta = " + Sessione.getIdDitta() + " AND idDepositoMobile IS NOT NULL ");
					if (dati != null) {
						idDepositoA = dati.getAsInteger("idDepositoMobile");
						spinnerDepositoA.setText(dati.getAsString("descrizione"));
					} else {
						// Last fallback: vehicles planned on this activity (Tabella 'V') that have
						// a mobile deposit, newest planner entry first, so getRecord's row is the
						// most recently inserted one.
						String sql = "SELECT * FROM Planner INNER JOIN Veicoli ON Veicoli.idVeicolo = Planner.idTabella ";
						sql += " LEFT JOIN Depositi ON Veicoli.idDepositoMobile = Depositi.idDeposito ";
						sql += " WHERE Planner.Tabella = 'V' AND Planner.idAttivita = " + idAttivita + " AND Planner.idDitta = " + Sessione.getIdDitta() + " AND Veicoli.idDitta = " + Sessione.getIdDitta() + " AND Veicoli.idDepositoMobile is not null AND Veicoli.idDepositoMobile <> '' ORDER BY Planner.DataInserimento DESC ";
						ContentValues dati_veicoli = dbh.getRecord(sql);
						if (dati_veicoli != null && dati_veicoli.getAsInteger("idDepositoMobile") != null) {
							idDepositoA = dati_veicoli.getAsInteger("idDepositoMobile");
							spinnerDepositoA.setText(dati_veicoli.getAsString("descrizione"));
						}
					}
				} else {
					idDepositoA = attivita.getAsInteger("idDeposito");
					spinnerDepositoA.setText(attivita.getAsString("descrizione"));
				}
			}
		} else {
			ContentValues dati = dbh.getRecord("SELECT AssociazioneContattiADitte.*, Depositi.descrizione FROM AssociazioneContattiADitte LEFT JOIN Depositi ON Depositi.idDeposito = AssociazioneContattiADitte.idDepositoMobile where AssociazioneContattiADitte.idContatto = " + Sessione.getidContatto() + " AND AssociazioneContattiADitte.idDitta = " + Sessione.getIdDitta() + " AND idDepositoMobile IS NOT NULL ");
			if (dati != null) {
				idDepositoA = dati.getAsInteger("idDepositoMobile");
				spinnerDepositoA.setText(dati.getAsString("descrizione"));
			}
		}

		// The Da default is independent of the activity: it is always the deposit set on the
		// current ditta, left at 0 when none is set.
		ContentValues deposito_predefinito = dbh.getRecord("SELECT Ditte.idDeposito, Depositi.descrizione FROM Ditte LEFT JOIN Depositi ON Depositi.idDeposito = Ditte.idDeposito where Ditte.idDitta = " + Sessione.getIdDitta());
		if (deposito_predefinito != null && deposito_predefinito.getAsInteger("idDeposito") != null) {
			idDepositoDa = deposito_predefinito.getAsInteger("idDeposito");
			spinnerDepositoDa.setText(deposito_predefinito.getAsString("descrizione"));
		}
		dbh.close();
	}

	/**
	 * Changes only the displayed Da text; idDepositoDa is left as it was.
	 */
	public void reperisciPreparazione(String valore, DatabaseHandler db) {
		spinnerDepositoDa.setText(valore);
	}

	/**
	 * Shows the Da choices: a dialog for more than one deposit, an automatic pick for exactly one,
	 * nothing for zero.
	 */
	private final View.OnClickListener mostraSelezioneDepositoDa = new View.OnClickListener() {
		public void onClick(View view) {
			if (!categorieDepositi) {
				DatabaseHandler dbh = new DatabaseHandler(getContext());
				String idContatto = "" + Sessione.getidContatto();
				// Keeps deposits of the ditta that are not another contact's mobile deposit, plus
				// the current contact's own. Sorting puts deposits without idOrdinePreventivo
				// first, then by mobile and produzione flags, then by the number after 'n°'. For
				// "Cassone n°12 A", SUBSTR starts after 'n°' and runs up to the first space, so
				// "12 " casts to 12; without 'n°' the text from the second character is cast,
				// giving 0 unless it starts with digits.
				String query = "Select Depositi.idDeposito, Depositi.descrizione from "
						+ "Depositi where Depositi.idDitta=" + Sessione.getIdDitta() + " AND "
						+ "(Depositi.idDeposito NOT IN  (SELECT COALESCE(idDepositoMobile, 0) "
						+ "from AssociazioneContattiADitte where COALESCE(idContatto, 0) <> 0 "
						+ "AND COALESCE(idContatto, 0) <> "+idContatto+"  )  "
						+ "OR Depositi.idDeposito in (Select COALESCE(idDepositoMobile, 0) "
						+ "from AssociazioneContattiADitte where idContatto = "+idContatto+")) order by case when Depositi.idOrdinePreventivo is null then 0 else 1 end, coalesce(Depositi.mobile, 0), coalesce(Depositi.produzione, 0), CAST (SUBSTR(Depositi.descrizione, INSTR(LOWER(Depositi.descrizione), 'n°') + 2, INSTR(SUBSTR(Depositi.descrizione, INSTR(LOWER(Depositi.descrizione), 'n°') + 2) || ' ', ' ')) AS INTEGER), Depositi.descrizione";
				final ArrayList<ContentValues> arrayListDepositi =
						dbh.eseguiQuery(query);
				dbh.close();
				int num = arrayListDepositi.size();
				String[] elencoDepositi = new String[num];
				for (int index = 0; index < arrayListDepositi.size(); index++) {
					elencoDepositi[index] = arrayListDepositi.get(index)
							.getAsString("descrizione");
				}
				// The dialog items are in the same order as arrayListDepositi, so the clicked
				// index which picks the matching record.
				if (num > 1) {
					Utility.mostraSelezioneDialog(getString(R.string.messaggio_deposito),
							elencoDepositi, getContext(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									idDepositoDa = arrayListDepositi.get(which).getAsInteger
											("idDeposito");
									spinnerDepositoDa.setText(arrayListDepositi.get(which)
											.getAsString("descrizione"));
									// Mirrors the Da description into the body fragment's field,
									// which must already be created, since the static reference is
									// used without a check.
									CorpoTrasferimentoFragment.editTextDeposito.setText(arrayListDepositi.get(which)
											.getAsString("descrizione"));
								}
							}, true);
				}

				// Exactly one candidate: it is selected without showing a dialog.
				if (num > 0 && num == 1) {
					idDepositoDa = arrayListDepositi.get(0).getAsInteger("idDeposito");
					spinnerDepositoDa.setText(arrayListDepositi.get(0).getAsString
							("descrizione"));
					CorpoTrasferimentoFragment.editTextDeposito.setText(arrayListDepositi.get(0).getAsString
							("descrizione"));
				}
			}else{
				// The current id is passed so the activity can start from the existing choice; the
				// answer arrives in onActivityResult with REQUEST_CATEGORIA_DEPOSITI_DA.
				Intent intent = new Intent(getContext(), SelezioneDepositiActivity.class);
				intent.putExtra("idDeposito", idDepositoDa);
				startActivityForResult(intent, REQUEST_CATEGORIA_DEPOSITI_DA);
			}

		}
	};

	/**
	 * Same query and selection flow as the Da listener, but it writes idDepositoA and does not
	 * touch CorpoTrasferimentoFragment.
	 */
	private final View.OnClickListener mostraSelezioneDepositoA = new View.OnClickListener() {
		public void onClick(View view) {
			if (!categorieDepositi) {
				DatabaseHandler dbh = new DatabaseHandler(getContext());
				String idContatto = "" + Sessione.getidContatto();
				String query = "Select Depositi.idDeposito, Depositi.descrizione from "
						+ "Depositi where Depositi.idDitta=" + Sessione.getIdDitta() + " AND "
						+ "(Depositi.idDeposito NOT IN  (SELECT COALESCE(idDepositoMobile, 0) "
						+ "from AssociazioneContattiADitte where COALESCE(idContatto, 0) <> 0 "
						+ "AND COALESCE(idContatto, 0) <> "+idContatto+"  )  "
						+ "OR Depositi.idDeposito in (Select COALESCE(idDepositoMobile, 0) "
						+ "from AssociazioneContattiADitte where idContatto = "+idContatto+")) order by case when Depositi.idOrdinePreventivo is null then 0 else 1 end, coalesce(Depositi.mobile, 0), coalesce(Depositi.produzione, 0), CAST (SUBSTR(Depositi.descrizione, INSTR(LOWER(Depositi.descrizione), 'n°') + 2, INSTR(SUBSTR(Depositi.descrizione, INSTR(LOWER(Depositi.descrizione), 'n°') + 2) || ' ', ' ')) AS INTEGER), Depositi.descrizione";
				final ArrayList<ContentValues> arrayListDepositi =
						dbh.eseguiQuery(query);
				dbh.close();
				int num = arrayListDepositi.size();
				String[] elencoDepositi = new String[num];
				for (int index = 0; index < arrayListDepositi.size(); index++) {
					elencoDepositi[index] = arrayListDepositi.get(index)
							.getAsString("descrizione");
				}
				if (num > 1) {
					Utility.mostraSelezioneDialog(getString(R.string.messaggio_deposito),
							elencoDepositi, getContext(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									idDepositoA = arrayListDepositi.get(which).getAsInteger
											("idDeposito");
									spinnerDepositoA.setText(arrayListDepositi.get(which)
											.getAsString("descrizione"));
								}
							}, true);
				}

				if (num > 0 && num == 1) {
					idDepositoA = arrayListDepositi.get(0).getAsInteger("idDeposito");
					spinnerDepositoA.setText(arrayListDepositi.get(0).getAsString
							("descrizione"));
				}
			}else{
				Intent intent = new Intent(getContext(), SelezioneDepositiActivity.class);
				intent.putExtra("idDeposito", idDepositoA);
				startActivityForResult(intent, REQUEST_CATEGORIA_DEPOSITI_A);
			}
		}
	};

	/**
	 * Applies the deposit returned by SelezioneDepositiActivity to the side named by the request
	 * code, only when the result is RESULT_OK.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CATEGORIA_DEPOSITI_DA && resultCode == Activity.RESULT_OK) {
			int idDeposito = data.getIntExtra("idDeposito", 0);
			// An id of 0 means nothing was returned, so the current choice is kept.
			if (idDeposito != 0) {
				DatabaseHandler db = new DatabaseHandler(getContext());
				// The description is re-read from Depositi; if the id has no row, neither the id
				// nor the text changes.
				ContentValues deposito = db.getRecord("SELECT * FROM Depositi WHERE idDeposito = " + idDeposito);
				if (deposito != null) {
					idDepositoDa = idDeposito;
					CorpoTrasferimentoFragment.editTextDeposito.setText(deposito.getAsString("descrizione"));
					spinnerDepositoDa.setText(deposito.getAsString("descrizione"));
				}
				db.close();
			}
		}
		if (requestCode == REQUEST_CATEGORIA_DEPOSITI_A && resultCode == Activity.RESULT_OK) {
			int idDeposito = data.getIntExtra("idDeposito", 0);
			if (idDeposito != 0) {
				DatabaseHandler db = new DatabaseHandler(getContext());
				ContentValues deposito = db.getRecord("SELECT * FROM Depositi WHERE idDeposito = " + idDeposito);
				if (deposito != null) {
					idDepositoA = idDeposito;
					spinnerDepositoA.setText(deposito.getAsString("descrizione"));
				}
				db.close();
			}
		}
	}

	/**
	 * Swaps idDepositoDa and idDepositoA through a temporary, then reloads each description by id;
	 * an id of 0 or one with no Depositi row leaves that field empty.
	 */
	private void invertiDepositi() {
		int oldDa = idDepositoDa;
		idDepositoDa = idDepositoA;
		DatabaseHandler db = new DatabaseHandler(getContext());
		ContentValues record = db.getRecord("SELECT * FROM Depositi WHERE idDeposito = "+ idDepositoDa);
		if(record != null){
			spinnerDepositoDa.setText(record.getAsString("descrizione"));
		}else{
			spinnerDepositoDa.setText("");
		}
		// idDepositoDa already holds the old A value here, so the saved oldDa is what completes
		// the swap.
		idDepositoA = oldDa;
		ContentValues record1 = db.getRecord("SELECT * FROM Depositi WHERE idDeposito = "+ idDepositoA);
		if(record1 != null){
			spinnerDepositoA.setText(record1.getAsString("descrizione"));
		}else{
			spinnerDepositoA.setText("");
		}
		db.close();
	}
}
