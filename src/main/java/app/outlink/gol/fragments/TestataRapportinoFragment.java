/*
 * Shows the header of one report read from the local database, and lets the user change its
 * description and its not-to-invoice flag. onCreateView only inflates the layout, and onResume
 * does the work on every resume. It reads the record named by the "idRapportino" argument with one
 * joined query, fills the fields, shows or hides rows, then attaches listeners that write back to
 * the Rapportini table. The idRapportino and editTextDescrizione fields are set in onResume and
 * then used by the listeners and by inserisciDescrizioneRapportino, so those depend on onResume
 * having run first.
 */
package app.outlink.gol.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.outlink.gol.Dialog.DescrizioneRapportinoDialog;
import app.outlink.gol.R;
import app.outlink.gol.Utility;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.Rapportini;

public class TestataRapportinoFragment extends Fragment {

    /**
     * Kept as fields because the description and billing views are used again after onResume, by
     * the dialog callback and by the checkbox listener.
     */
    TextView textView_descrizione;
    LinearLayout riga_9;
    TextView editTextDescrizione;
    LinearLayout riga_10;
    private CheckBox checkRapportiniNonFatturabili;


    /**
     * Id of the report on screen, read from the arguments in each onResume. A negative id marks a
     * record not yet synchronized, shown as such in the number field.
     */
    private int idRapportino = 0;

    LinearLayout riga_2 = null;
    LinearLayout riga_2_1 = null;
    int idAttivita = 0;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_testata_rapportino,
                container, false);
    }


    @Override
    public void onResume() {

        super.onResume();

        TextView dataRapportino, operatore;
        TextView cliente;
        final TextView clienteDest;
        TextView note;
        TextView partitario;
        TextView deposito;
        TextView sede;
        CheckBox pressoCliente;
        TextView numero;


        final ContentValues cv;

        // Not null here, since onCreateView always returns an inflated view before onResume runs.
        View v = getView();

        numero = (TextView)v.findViewById(R.id.editText_numero);
        cliente = (TextView)v.findViewById(R.id.editText_cliente);
        clienteDest = (TextView)v.findViewById(R.id.editText_clienteDest);
        dataRapportino = (TextView)v.findViewById(R.id.editText_dataRapportino);
        operatore = (TextView)v.findViewById(R.id.editText_operatore);
        partitario = (TextView)v.findViewById(R.id.editText_partitario);
        deposito = (TextView)v.findViewById(R.id.editText_deposito);
        sede = (TextView)v.findViewById(R.id.editText_sede);
        note = (TextView)v.findViewById(R.id.editText_note);
        editTextDescrizione = (TextView)v.findViewById(R.id.editText_descrizione);
        textView_descrizione = (TextView)v.findViewById(R.id.textView_descrizione);
        checkRapportiniNonFatturabili = (CheckBox)v.findViewById(R.id.checkRapportiniNonFatturabili);

        pressoCliente = (CheckBox)v.findViewById(R.id.checkBoxPressoCliente);


        riga_9 = (LinearLayout) v.findViewById(R.id.riga_9);
        riga_10 = (LinearLayout) v.findViewById(R.id.riga_10);
        riga_2 = (LinearLayout) v.findViewById(R.id.riga_2);
        riga_2_1 = (LinearLayout) v.findViewById(R.id.riga_2_1);



        ImageButton btnEdit = (ImageButton)v.findViewById(R.id.button_edit);
        ImageButton btnElimina = (ImageButton)v.findViewById(R.id.button_elimina);
        // Both buttons start hidden and are shown only for an unsynchronized (negative) report
        // that has no signature yet.
        btnEdit.setVisibility(View.INVISIBLE);
        btnElimina.setVisibility(View.INVISIBLE);

        // getInt yields 0 when the key is absent, so the query below would then look up id 0.
        idRapportino = getArguments().getInt("idRapportino");
        if(idRapportino<0) {
            //senza firma il rapportino può ancora essere modificato o eliminato
            if (!Utility.esisteFirma(idRapportino, getActivity())) {
                btnEdit.setVisibility(View.VISIBLE);
                btnElimina.setVisibility(View.VISIBLE);
            }
        }
        DatabaseHandler db = new DatabaseHandler(getActivity());
        // Left joins keep the report row even when a related customer, operator, ledger, site or
        // warehouse is missing; those columns then come back null. Anagrafica and SediOperative
        // are joined twice, so the destination columns get aliases (ragioneSocialeDest, SedeDest)
        // to avoid clashing with the main ones.
        cv = db.getRecord("select Rapportini.*, Anagrafica.RagioneSociale," +
                "AnagraficaDest.RagioneSociale as ragioneSocialeDest," +
                "Contatti.Nome, " +
                "Contatti.Cognome, " +
                "Partitari.partitario, " +
                "SediOperative.SedeOperativa," +
                "SediOperativeDest.SedeOperativa as SedeDest," +
                "Depositi.descrizione as deposito from Rapportini " +
                "left join Anagrafica on Rapportini.idAnagrafica=Anagrafica.idAnagrafica " +
                "left join Contatti on Rapportini.idOperatoreRapportino=Contatti.idContatto " +
                "left join Partitari on Rapportini.idPartitario=Partitari.idPartitario " +
                "left join SediOperative on Rapportini.idSediOperative=SediOperative.idSedeOperativa " +
                "left join Depositi on Rapportini.idDeposito=Depositi.idDeposito " +
                "left join Anagrafica as AnagraficaDest on Rapportini.idAnagraficaDest=AnagraficaDest.idAnagrafica " +
                "left join SediOperative as SediOperativeDest on Rapportini.idSedeDest=SediOperativeDest.idSedeOperativa " +
                "where Rapportini.idRapportino="+idRapportino);
        db.close();

        // When no row matches, cv is null and every field keeps its layout default.
        if(cv!=null) {
            if(idRapportino<0){
                numero.setText(getString(R.string.da_sincronizzare));
            }else{
                numero.setText(cv.getAsString("numero"));
            }

            cliente.setText(cv.getAsString("RagioneSociale"));
            dataRapportino.setText(Utility.numberToData(cv.getAsLong("DataRapportino")));
            String nomeOperatore = cv.getAsString("Nome");
            String cognomeOperatore = cv.getAsString("Cognome");
            // Null parts become empty before the trim. With only a first name the result is "name
            // " trimmed to "name", and with both missing it is an empty string.
            operatore.setText(((nomeOperatore != null ? nomeOperatore : "") + " "
                    + (cognomeOperatore != null ? cognomeOperatore : "")).trim());
            partitario.setText(cv.getAsString("partitario"));
            deposito.setText(cv.getAsString("deposito"));
            // The column may arrive as null or as the literal text "null", and both hide row 10. A
            // real id such as 5 shows the row, and 0 hides it.
            if(cv.get("idAttivitaPartenza")!=null && !cv.getAsString("idAttivitaPartenza").equals("null")){
                if(cv.getAsInteger("idAttivitaPartenza")!=0) {
                    riga_10.setVisibility(View.VISIBLE);
                }else{
                    riga_10.setVisibility(View.GONE);
                }
            }else{
                riga_10.setVisibility(View.GONE);
            }
            // Only the value 1 ticks the box. On the first resume the change listener is not
            // attached yet, so this does not write to the database.
            if(cv.get("nonFatturare")!=null) {
                if(cv.getAsInteger("nonFatturare")==1){
                    checkRapportiniNonFatturabili.setChecked(true);
                }
            }



            // A non-zero sedeTestuale means the site was typed as free text and is stored in
            // denominazioneDest. Otherwise the joined operative site name is used.
            if(cv.getAsInteger("sedeTestuale")!=null && cv.getAsInteger("sedeTestuale")!=0){
                sede.setText(cv.getAsString("denominazioneDest"));
            }else {
                sede.setText(cv.getAsString("SedeOperativa"));
            }

            note.setText(cv.getAsString("Note"));
            editTextDescrizione.setText(cv.getAsString("descrizione"));

            if(cv.getAsBoolean("PressoCliente")){
                pressoCliente.setChecked(true);
            }else{
                pressoCliente.setChecked(false);
            }

            // When a destination customer is set, row 2_1 is shown, and the site field is
            // overwritten with the destination site, replacing the value chosen above.
            if(cv.get("idAnagraficaDest")==null || cv.get("idAnagraficaDest").equals("null")) {
                v.findViewById(R.id.riga_2_1).setVisibility(View.GONE);
            } else {
                v.findViewById(R.id.riga_2_1).setVisibility(View.VISIBLE);
                clienteDest.setText(cv.getAsString("ragioneSocialeDest"));
                sede.setText(cv.getAsString("SedeDest"));
            }

        }

        // A new listener is set on every resume and replaces the previous one. The dialog receives
        // this fragment and the current report id.
        riga_9.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                DescrizioneRapportinoDialog descrizioneRapportinoDialog = new DescrizioneRapportinoDialog();
                descrizioneRapportinoDialog.setTestataFragment(TestataRapportinoFragment.this);
                //Devo passare anche l'id del Rapportino
                Bundle args = new Bundle();
                args.putInt("idRapportino", idRapportino);
                descrizioneRapportinoDialog.setArguments(args);
                // The dialog is shown through the activity's getFragmentManager, not through this
                // fragment's own manager.
                descrizioneRapportinoDialog.show(getActivity().getFragmentManager(), "");
            }
        });

        // Each toggle immediately stores 1 or 0 in nonFatturare for the current id, using its own
        // handler that is closed afterwards.
        checkRapportiniNonFatturabili.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DatabaseHandler db = new DatabaseHandler(getContext());
                if(isChecked){
                    String querySQL = "update Rapportini set nonFatturare = 1 where idRapportino = " +idRapportino+ "";
                    db.eseguiQuery(querySQL,null);
                }else{
                    String querySQL = "update Rapportini set nonFatturare = 0 where idRapportino = " +idRapportino+ "";

                    db.eseguiQuery(querySQL,null);
                }
                db.close();
            }
        });
        // In maintenance mode both customer rows are hidden and the on-site label is reworded. Any
        // exception here is swallowed so the header still shows, and finally always closes the
        // handler if it was opened.
        DatabaseHandler db1 = null;
        try {
            db1 = new DatabaseHandler(getContext());
            if(Utility.isManutenzione(db1)){
                riga_2.setVisibility(View.GONE);
                riga_2_1.setVisibility(View.GONE);
                TextView textView_pressoCliente = (TextView)v.findViewById(R.id.textView_pressoCliente);
                textView_pressoCliente.setText(getString(R.string.presso_altra_sede));
            }

        }catch (Exception ex){

        }finally {
            if(db1!= null){
                db1.close();
            }
        }

    }


    /**
     * Updates both the screen and the stored description of the current report. It must run after
     * onResume, because editTextDescrizione and idRapportino are assigned there.
     */
    public void inserisciDescrizioneRapportino(String descrizione){

        editTextDescrizione.setText(descrizione);

        ContentValues campi = new ContentValues();
        campi.put("descrizione", descrizione);
        ContentValues where = new ContentValues();
        where.put("idRapportino", idRapportino);

        //scrivo sul database
        DatabaseHandler db = new DatabaseHandler(getContext());

        // Writes only the descrizione column, on the row whose idRapportino equals the field.
        db.update(new Rapportini(), campi, where);
        db.close();
    }

    /**
     * Changes only the checkbox on screen and does not touch the database. Calls made while the
     * fragment has no view are ignored.
     */
    public void aggiornaPressoCliente(boolean b) {
        View v = getView();
        if(v!=null){
            CheckBox pressoCliente = (CheckBox) v.findViewById(R.id.checkBoxPressoCliente);
            pressoCliente.setChecked(b);
        }
    }


}
