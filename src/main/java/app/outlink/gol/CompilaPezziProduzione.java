/*
 * Lets an operator record produced pieces for one production activity and close or reopen it.
 * onCreate loads the activity's description, order quantity, per-piece multiplier, stored count
 * and state into fields. salva adds the typed count to the stored total and then acts on the close
 * checkbox. Closing goes through chiudiAttivita, which may chain to dialogCompletamento and
 * risultati to mark the whole order complete. Each exit sets RESULT_OK or RESULT_CANCELED and
 * calls finish, which hides the keyboard made visible at start.
 */
package app.outlink.gol;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.outlink.gol.tables.DatabaseHandler;

import java.util.Calendar;

public class CompilaPezziProduzione extends GOLActivity {

	private CheckBox chiudiAttivita;
	private EditText edtNumPezzi;
	private TextView lblNumPezzi;
	/**
	 * Pieces already stored when the screen opened. salva writes this plus the new count and never
	 * updates the field, so that sum is the new total.
	 */
	private int totale_pezzi = 0;
	private int idOrdineProduzione = 0;
	private int idAttivitaProduzione;
	/**
	 * True when the stored state was 'H' on load. salva compares the checkbox with it to tell
	 * whether the user changed the close state.
	 */
	private boolean attivitaChiusa = false;
	/**
	 * Set once the count update has run, so chiudi still returns RESULT_OK if the user leaves
	 * after a later dialog.
	 */
	private boolean pezziSalvati = false;
	/**
	 * Defaults match the query's COALESCE values (0 and 1). Their product is the expected total,
	 * e.g. 10 × 2 = 20 pieces.
	 */
	private double qtaOrdine = 0;
	private double numPezziAtt = 1;
	private TextView titolo;
	private TextView sottoTitolo;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compila_pezzi_produzione);
		this.setVisualizzazionePopup(10, 3);

		idAttivitaProduzione = getIntent().getIntExtra("idAttivitaProduzione", 0);

		
		chiudiAttivita = (CheckBox) findViewById(R.id.checkChiudiAttivita);
		edtNumPezzi = (EditText) findViewById(R.id.edtNumPezzi);
		lblNumPezzi = (TextView) findViewById(R.id.lblNumPezzi);
		titolo = (TextView) findViewById(R.id.titoloPopUp);
		sottoTitolo = (TextView)findViewById(R.id.sottoTitoloPopup);
		TextView lblTotPezziDaProdurre= (TextView)findViewById(R.id.lblTotPezziDaProdurre);

		// An id of 0 means no activity was passed in, so the screen ends with RESULT_CANCELED.
		if(idAttivitaProduzione==0){
			this.setResult(RESULT_CANCELED, new Intent());
			finish();
		}
		
		DatabaseHandler dh = new DatabaseHandler(this);

		// The LEFT JOINs keep the activity row even without an order or processing row. COALESCE
		// then gives an empty description, quantity 0 and multiplier 1.
		ContentValues riga =dh.getRecord("SELECT COALESCE(Lavorazioni.descrizione,'') AS descrizione, "
				+ "COALESCE(QtaTot,0) AS qtaOrdine, COALESCE(numPezzi,1) AS numPezziAtt, numPezziProdotti, statoAttivita, AttivitaProduzione.idOrdiniProduzione, "
				+ "AttivitaProduzione.descrizione as descrizioneAttivita FROM AttivitaProduzione "
				+ "LEFT JOIN OrdiniProduzione ON AttivitaProduzione.idOrdiniProduzione = OrdiniProduzione.idOrdiniProduzione "
				+ "LEFT JOIN Lavorazioni ON AttivitaProduzione.idLavorazioni = Lavorazioni.idLavorazioni "
				+ "WHERE idAttivitaProduzione = "+idAttivitaProduzione);

		if (riga != null && riga.getAsString("descrizione") != null) {
			titolo.setText("Pezzi produzione - "+riga.getAsString("descrizione"));
		}
		
		if (riga != null && riga.getAsString("descrizioneAttivita") != null) {
		    sottoTitolo.setText(riga.getAsString("descrizioneAttivita"));
		}
		// Any non-empty row is read as carrying idOrdiniProduzione, which chiudiAttivita and
		// risultati use to target the order.
		if (riga != null && riga.size() > 0 )
			idOrdineProduzione = riga.getAsInteger("idOrdiniProduzione");
		
		if (riga != null && riga.containsKey("numPezziProdotti") ) {
			if (riga.getAsString("numPezziProdotti") != null) {
				this.totale_pezzi = riga.getAsInteger("numPezziProdotti");
				this.lblNumPezzi.setText("Numero totale pezzi prodotti: " + this.totale_pezzi);
			}
		}
		
		if (riga != null && riga.containsKey("qtaOrdine") ) {
			if (riga.getAsString("qtaOrdine") != null) {
				qtaOrdine = riga.getAsDouble("qtaOrdine");
			}
		}
		
		if (riga != null && riga.containsKey("numPezziAtt") ) {
			if (riga.getAsString("numPezziAtt") != null) {
				numPezziAtt = riga.getAsDouble("numPezziAtt");
			}
		}

		// 'H' is the value chiudiAttivita writes when closing, so an activity that is already
		// closed starts with the box checked.
		if (riga != null && riga.containsKey("statoAttivita")
				&& riga.getAsString("statoAttivita") != null
				&& riga.getAsString("statoAttivita").compareToIgnoreCase("H") == 0) {
			chiudiAttivita.setChecked((true));
			attivitaChiusa = true;
		}
		dh.close();
		
		// This is the product of two doubles, so the label shows a decimal form such as 20.0.
		lblTotPezziDaProdurre.setText("Numero totale pezzi da produrre: "+(qtaOrdine*numPezziAtt));

		edtNumPezzi.requestFocus();
		
		chiudiAttivita.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checking the box prefills the remaining quantity, e.g. 20.0 - 12 gives "8.0",
				// which salva parses back to 8.
				if(chiudiAttivita.isChecked()){
					edtNumPezzi.setText(String.valueOf((qtaOrdine*numPezziAtt)-totale_pezzi));
				}
			}
		});

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	public void chiudi(View view){
		// Returns OK if a count was saved earlier on this screen, even when closing was not
		// confirmed.
		this.setResult(pezziSalvati ? RESULT_OK : RESULT_CANCELED, new Intent());
		finish();
	}

	@Override
	public void finish() {
		// Hides the keyboard before the window goes, undoing the visible mode set in onCreate.
		// Every exit path here runs through this override.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		super.finish();
	}

	public void salva(View view) {

		String strNumPezzi = edtNumPezzi.getText().toString();

		boolean fatto = false;
		boolean numNonValido = false;
		int numPezzi = 0;
		DatabaseHandler dh = new DatabaseHandler(this);

		if (strNumPezzi.length() > 0) {
			try {
				// A comma is turned into a dot so both decimal separators parse, and the value is
				// then truncated, e.g. "8,7" → 8.7 → 8. Any parse failure falls back to 0, which
				// the next check rejects.
				numPezzi = Double.valueOf(Double.parseDouble(strNumPezzi.replace(",", "."))).intValue();
			} catch (Exception e) {
				numPezzi = 0;
			}

			// Invalid input only raises a toast. The close-state handling below still runs, and
			// numNonValido keeps the screen open when the state is unchanged.
			if (numPezzi <= 0) {
				Toast.makeText(this, "Quantità non valida", Toast.LENGTH_LONG).show();
				numNonValido = true;
			} else {
				dh.eseguiQuery("UPDATE AttivitaProduzione SET numPezziProdotti = "+(numPezzi+totale_pezzi) +
						", daSincronizzare = 1 " +
						"WHERE idAttivitaProduzione = "+idAttivitaProduzione);
				fatto = true;
				pezziSalvati = true;
				this.setResult(RESULT_OK, new Intent());
			}
		}

		// statoAttivita is written only when the checkbox differs from the loaded state: checked
		// closes, unchecked reopens.
		if(chiudiAttivita.isChecked() != this.attivitaChiusa){
			if(chiudiAttivita.isChecked()){


				// Compares the new total with the expected one, e.g. 12 + 5 = 17 < 20 asks for
				// confirmation before closing, while 20 or more closes directly.
				if(totale_pezzi + numPezzi < (qtaOrdine*numPezziAtt)){
					dh.close();

					Utility.mostraDialog("Attenzione", "Quantità prodotta inferiore a quella prevista. Chiudere l'attività?", this, 
							"OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only BUTTON_POSITIVE leads to chiudiAttivita. Other button codes do
							// nothing here.
							if(DialogInterface.BUTTON_POSITIVE==which){
								chiudiAttivita();
							}
						}
					});
				}else{
					dh.close();
					chiudiAttivita();
				}

			}else{
				// Reopening writes 'B', flags the row for sync, then ends with RESULT_OK.
				dh.eseguiQuery("UPDATE AttivitaProduzione SET statoAttivita = 'B', daSincronizzare = 1 WHERE idAttivitaProduzione = "+idAttivitaProduzione);
				dh.close();
				this.setResult(RESULT_OK, new Intent());
				finish();
			}
		}else{
			dh.close();
			// With the state unchanged, the result is OK after a save and CANCELED for an empty
			// field. Invalid input gets no finish, so the user can correct it.
			if (fatto) {
				this.setResult(RESULT_OK, new Intent());
				finish();
			} else if (!numNonValido) {
				this.setResult(RESULT_CANCELED, new Intent());
				finish();
			}
		}
	}
	
	/**
	 * Marks the activity closed, then decides whether the whole order is finished. The
	 * open-activity count is read only when the company flag OperatoreAppPuoConcludereProduzione
	 * is 1. Otherwise attivitaCompletate stays empty and the method finishes with RESULT_OK.
	 */
	private void chiudiAttivita(){
		DatabaseHandler dh = new DatabaseHandler(CompilaPezziProduzione.this);
		dh.eseguiQuery("UPDATE AttivitaProduzione SET statoAttivita = 'H', daSincronizzare = 1 WHERE idAttivitaProduzione = "+idAttivitaProduzione);
		ContentValues attivitaCompletate = new ContentValues();

		String query = "Select COALESCE(OperatoreAppPuoConcludereProduzione,0) AS permesso FROM Ditte " +
				"WHERE idDitta = " + Sessione.getIdDitta();
		ContentValues permesso =  dh.getRecord(query);

		if(permesso != null && permesso.size() > 0 && permesso.getAsInteger("permesso") == 1){
			// Counts activities of the same order not yet 'H'. This one was just updated, so 0
			// means every activity of the order is closed.
			attivitaCompletate = dh.getRecord("select count(*) as tot from AttivitaProduzione where idOrdiniProduzione = "+idOrdineProduzione+" and statoAttivita <> 'H'");
		}

		if (attivitaCompletate != null && attivitaCompletate.size() > 0 && attivitaCompletate.containsKey("tot") &&
				attivitaCompletate.getAsInteger("tot") <= 0) {

			dh.close();
			// The expected total is cast to int, which drops any fraction, e.g. 2.5 × 3 = 7.5
			// becomes 7.
			dialogCompletamento(CompilaPezziProduzione.this,(int)(qtaOrdine*numPezziAtt));

		}else{
			dh.close();
			this.setResult(RESULT_OK, new Intent());
			finish();
		}
	}
	
	/**
	 * Dialog prefilled with the expected quantity. It accepts that value or less down to 0, which
	 * declares partial production.
	 */
	public final void dialogCompletamento(final Context context,final int ammontareOrdine){

		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		final EditText edittext = new EditText(context);
		edittext.setText(Integer.toString(ammontareOrdine));     
		alert.setMessage("Al salvataggio verrà dichiarata chiusa la produzione per la quantità impostata. " +
				"La quantità sarà proposta come la totalità dei prodotti previsti, però si può dichiarare una produzione parziale, ossia una quantità minore di quella prevista." +
				" La quantità non prodotta, se necessario, verrà riproposta come da produrre." +
				" Questa operazione è irreversibile e creerà i documenti di carico e scarico di magazzino.");
		alert.setTitle("Produzione ultimata");

		alert.setView(edittext);
		alert.setIcon(android.R.drawable.ic_dialog_alert);


		// A no-op listener makes the dialog create the positive button; its handling is replaced
		// after show.
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		final AlertDialog dialog = alert.create();

		dialog.show();
		// getButton is read after show. A View listener set on the button replaces the dialog's
		// own click handling, so the dialog does not dismiss itself when a toast rejects the
		// value.
		Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try{
					// parseInt throws on non-integer text, which leads to the toast in the catch.
					if(Integer.parseInt(String.valueOf(edittext.getText()))>ammontareOrdine)
						Toast.makeText(context,"E' stata inserita una quantita maggiore dei pezzi totali dell'ordine" , Toast.LENGTH_LONG).show();
					else if(Integer.parseInt(String.valueOf(edittext.getText()))<0)
						Toast.makeText(context,"Quantità inserita non valida" , Toast.LENGTH_LONG).show();
					else{
						risultati(String.valueOf(edittext.getText()));
					}
				}catch(Exception e){
					Toast.makeText(context,"Quantità inserita non valida. Inserisci un valore numerico", Toast.LENGTH_LONG).show();
				}

			}
		});
	}
	
	/**
	 * Sets the order to the state named 'Completata', stamps DataModifica and stores the accepted
	 * quantity as QtaTot. The text already passed parseInt, so it goes into the SQL as a plain
	 * integer.
	 */
	private void risultati(String QtaTot){
		DatabaseHandler dh = new DatabaseHandler(CompilaPezziProduzione.this);
		dh.eseguiQuery("UPDATE OrdiniProduzione SET idStatoProduzione = (SELECT idStatoProduzione FROM StatoProduzione WHERE StatoProduzione = 'Completata'), daSincronizzare = 1, DataModifica = "+ Utility.dataOraToNumber(Calendar.getInstance())+
				", QtaTot = "+ QtaTot +" WHERE idOrdiniProduzione = "+idOrdineProduzione);
		dh.close();
		Intent i = new Intent();
		this.setResult(RESULT_OK, i);
		i.putExtra("pendingUpload", true);
		finish();
	}
}
