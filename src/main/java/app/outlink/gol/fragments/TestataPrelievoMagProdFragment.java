/*
 * Drives the header form of a production warehouse withdrawal: source and destination deposit,
 * document date and notes. onCreateView reads idAttivitaProduzione and idDepositoProduzione from
 * the arguments, binds the views, resets the static deposit ids and then fills defaults. The
 * source default is a deposit referenced by the production order of the activity; the destination
 * default is the deposit with id idDepositoProduzione. Tapping either text view queries the
 * deposits again. With several it shows Utility.mostraSelezioneDialog, with one it selects that
 * one, and with none nothing changes. The chosen ids and the date and note views sit in public
 * static fields, so other code can read them without a reference to this fragment.
 */
package app.outlink.gol.fragments;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.outlink.gol.GOLCalendario;
import app.outlink.gol.R;
import app.outlink.gol.Sessione;
import app.outlink.gol.Utility;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class TestataPrelievoMagProdFragment extends Fragment{
    /**
     * Root view, kept so onDestroy can tell whether the static view fields still point into it.
     */
    View v;
    /**
     * Text views used as spinners: they show the deposit description, while the id goes to the
     * matching static field.
     */
    TextView spinnerDepositoDa = null;
    TextView spinnerDepositoA = null;
    /**
     * Static fields are shared by all instances and outlive the view. The ids are reset when the
     * view is created, then change only when a default is found or the user picks a deposit.
     */
    public static int idDepositoDa;
    public static int idDepositoA;
    public static GOLCalendario dataDocumento;
    public static EditText noteTrasferimento;

    /**
     * Read from the arguments; 0 when absent, which makes the destination default find no deposit.
     */
    private int idAttivitaProduzione = 0;
    private int idDepositoProduzione = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_testata_mag_prod, container, false);


        Bundle bundle = getArguments();
        idAttivitaProduzione = bundle.getInt("idAttivitaProduzione", 0);
        idDepositoProduzione = bundle.getInt("idDepositoProduzione", 0);

        spinnerDepositoDa = (TextView) v.findViewById(R.id.spinnerDepositoDa);
        spinnerDepositoDa.setOnClickListener(mostraSelezioneDepositoDa);
        spinnerDepositoA = (TextView) v.findViewById(R.id.spinnerDepositoA);
        spinnerDepositoA.setOnClickListener(mostraSelezioneDepositoA);
        dataDocumento = v.findViewById(R.id.dataDocumento);
        noteTrasferimento = (EditText)v.findViewById(R.id.noteTrasferimento);

        // Reset before the defaults load, so a selection made in an earlier instance does not
        // carry over. Each id stays 0 when no default is found.
        idDepositoDa = 0;
        idDepositoA = 0;
        caricaDepositoDaDefault();
        caricaDepositoADefault();
        return v;
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onDestroy(){
        // Cleared only if the static field still holds this fragment's view. A newer instance may
        // already have stored its own view, and clearing it would lose that.
        if (v != null && dataDocumento == v.findViewById(R.id.dataDocumento)) {
            dataDocumento = null;
        }
        if (v != null && noteTrasferimento == v.findViewById(R.id.noteTrasferimento)) {
            noteTrasferimento = null;
        }
        super.onDestroy();
    }

    /**
     * Sets the destination only for a record with a non-null, positive idDeposito. The key and
     * null checks come before getAsInteger so that a null is never unboxed.
     */
    private void caricaDepositoADefault(){
        DatabaseHandler db =  new DatabaseHandler(getContext());
        ContentValues cvDepositoDefault = db.getRecord("Select * from Depositi where idDeposito = "+ idDepositoProduzione);
        // Closed right after the read; the record is already copied into the ContentValues.
        db.close();

        if(cvDepositoDefault != null) {
            if (cvDepositoDefault.containsKey("idDeposito") && cvDepositoDefault.getAsString("idDeposito")!=null) {
                if ( cvDepositoDefault.getAsInteger("idDeposito") > 0) {
                    idDepositoA = cvDepositoDefault.getAsInteger("idDeposito");
                    spinnerDepositoA.setText(cvDepositoDefault.getAsString("descrizione"));
                }
            }
        }
    }

    /**
     * Candidates are company deposits that appear in the detail rows of the production order
     * owning idAttivitaProduzione. Only the single record from getRecord is used.
     */
    private void caricaDepositoDaDefault(){
        DatabaseHandler db =  new DatabaseHandler(getContext());
        ContentValues cvDepositoDefault = db.getRecord("Select * from Depositi where idDitta=" + Sessione.getIdDitta()+ " and idDeposito IN (SELECT idDeposito FROM AttivitaProduzione inner join OrdiniProduzione ON OrdiniProduzione.idOrdiniProduzione = AttivitaProduzione.idOrdiniProduzione  inner join OrdiniProduzioneDettaglio ON OrdiniProduzioneDettaglio.idOrdiniProduzione = OrdiniProduzione.idOrdiniProduzione where idAttivitaProduzione = "+ idAttivitaProduzione +")");
        db.close();

        if(cvDepositoDefault != null) {
            if (cvDepositoDefault.containsKey("idDeposito") && cvDepositoDefault.getAsString("idDeposito")!=null) {
                if ( cvDepositoDefault.getAsInteger("idDeposito") > 0) {
                    idDepositoDa = cvDepositoDefault.getAsInteger("idDeposito");
                    spinnerDepositoDa.setText(cvDepositoDefault.getAsString("descrizione"));
                }
            }
        }
    }

    /**
     * The destination chooser offers only company deposits flagged produzione = 1.
     */
    private final View.OnClickListener mostraSelezioneDepositoA = new View.OnClickListener() {
        public void onClick(View view) {
            DatabaseHandler db =  new DatabaseHandler(getContext());

            final ArrayList<ContentValues> arrayListDepositi = db.eseguiQuery("Select * from Depositi where idDitta="+Sessione.getIdDitta()+" and produzione = 1", null);
            db.close();
            int iListSize = arrayListDepositi.size();
            final String[] mNomeDepositi = new String[iListSize];

            for(int i = 0; i < arrayListDepositi.size(); i++) {
                mNomeDepositi[i] = arrayListDepositi.get(i).getAsString("descrizione");
            }

            // The dialog callback sets both the id and the text. The position indexes
            // arrayListDepositi directly, because the names array was filled in list order.
            if(iListSize>1){
                Utility.mostraSelezioneDialog(getString(R.string.messaggio_deposito), mNomeDepositi, getContext(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, final int posizioneElementoCliccato) {
                        idDepositoA = arrayListDepositi.get(posizioneElementoCliccato).getAsInteger("idDeposito");
                        spinnerDepositoA.setText(arrayListDepositi.get(posizioneElementoCliccato).getAsString("descrizione"));
                    }
                },true);
            }else if(iListSize == 1){
                idDepositoA = arrayListDepositi.get(0).getAsInteger("idDeposito");
                spinnerDepositoA.setText(arrayListDepositi.get(0).getAsString("descrizione"));
            }
        }
    };

    private View.OnClickListener mostraSelezioneDepositoDa = new View.OnClickListener() {
        public void onClick(View view) {
            DatabaseHandler db =  new DatabaseHandler(getContext());
            // Unlike the destination chooser, the source chooser lists every deposit of the
            // company.
            final ArrayList<ContentValues> arrayListDepositi = db.eseguiQuery("Select * from Depositi where idDitta="+Sessione.getIdDitta(), null);
            db.close();
            int iListSize = arrayListDepositi.size();
            final String[] mNomeDepositi = new String[iListSize];

            for(int i = 0; i < arrayListDepositi.size(); i++) {
                mNomeDepositi[i] = arrayListDepositi.get(i).getAsString("descrizione");
            }
            if(iListSize>1) {
                Utility.mostraSelezioneDialog(getString(R.string.messaggio_deposito), mNomeDepositi, getContext(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, final int posizioneElementoCliccato) {
                        idDepositoDa = arrayListDepositi.get(posizioneElementoCliccato).getAsInteger("idDeposito");
                        spinnerDepositoDa.setText(arrayListDepositi.get(posizioneElementoCliccato).getAsString("descrizione"));
                    }
                },true);
            }
            // A single deposit is selected directly without a dialog; with none, the current
            // selection is left as it is.
            if(iListSize > 0) {
                if (iListSize == 1) {
                    idDepositoDa = arrayListDepositi.get(0).getAsInteger("idDeposito");
                    spinnerDepositoDa.setText(arrayListDepositi.get(0).getAsString("descrizione"));
                }
            }
        }
    };
}
