/*
 * Shows a dialog for viewing or editing a report's description text, set up entirely from its
 * arguments. The idRapportino argument picks the mode: 0 shows the passed descRapp text and saves
 * back to the host NuovoRapportinoActivity; a negative id loads the stored description and saves
 * through the TestataRapportinoFragment set beforehand; a positive id loads the stored description
 * with no save button. soloVisual set to 1 hides save in any mode, and onResume fixes the window
 * size from dimension resources.
 */
package app.outlink.gol.Dialog;

import android.app.DialogFragment;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import app.outlink.gol.NuovoRapportinoActivity;
import app.outlink.gol.R;
import app.outlink.gol.fragments.TestataRapportinoFragment;
import app.outlink.gol.tables.DatabaseHandler;

public class DescrizioneRapportinoDialog extends DialogFragment {

    EditText descRapp;
    Button button_annulla;
    Button button_salva;
    String desc;
    int idRapportino = 0;
    int soloVisual = 0;

    private TestataRapportinoFragment testataFragment=null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.desc_rapportino_dialog, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getDialog().setTitle(getString(R.string.descrizione_rapportino));
        getDialog().setCanceledOnTouchOutside(false);
        // Absent keys give 0 and an empty string, which means the new-report mode with an empty
        // text box.
        soloVisual =  getArguments().getInt("soloVisual",0);
        desc = getArguments().getString("descRapp","");
        idRapportino = getArguments().getInt("idRapportino",0);

        button_annulla = (Button) view.findViewById(R.id.button_annulla);
        button_salva = (Button) view.findViewById(R.id.button_salva);
        descRapp = (EditText) view.findViewById(R.id.descRapp);

        // This text is overwritten below whenever idRapportino is nonzero, so the descRapp
        // argument only matters for id 0.
        descRapp.setText(desc);

        button_annulla.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        button_salva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With id 0 the host activity must be a NuovoRapportinoActivity. Otherwise
                // testataFragment must have been set through setTestataFragment before this click.
                if (idRapportino == 0) {
                    ((NuovoRapportinoActivity) getActivity()).inserisciDescrizioneRapportino(descRapp.getText().toString());
                    getDialog().dismiss();
                }else
                {
                    testataFragment.inserisciDescrizioneRapportino(descRapp.getText().toString());
                    getDialog().dismiss();
                }
            }
        });

        // Example: idRapportino -4 loads that row's descrizione and keeps save, which then goes to
        // testataFragment; idRapportino 12 loads the same column but removes save, leaving only
        // cancel.
        if (idRapportino != 0){
            if (idRapportino<0){
                DatabaseHandler db = new DatabaseHandler(getActivity());
                final ContentValues val = db.getRecord("select descrizione from Rapportini where idRapportino = " + String.valueOf(idRapportino));
                db.close();

                descRapp.setText(val.getAsString("descrizione"));
            }else{
                button_salva.setVisibility(View.GONE);
                DatabaseHandler db = new DatabaseHandler(getActivity());
                final ContentValues val = db.getRecord("select descrizione from Rapportini where idRapportino = " + String.valueOf(idRapportino));
                db.close();

                descRapp.setText(val.getAsString("descrizione"));
            }
        }

        // Checked after the id branches, so it hides save even for id 0 or a negative id.
        if (soloVisual==1) {
            button_salva.setVisibility(View.GONE);
        }


    }


    @Override
    public void onResume() {
        // Runs on every resume, so the size is reapplied each time the dialog comes back; the
        // dimension resources are converted to pixels for the current density.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

        params.width = getResources().getDimensionPixelSize(R.dimen.larghezza_dialog); // width desiderata
        params.height = getResources().getDimensionPixelSize(R.dimen.altezza_dialog); // height desiderata
        getDialog().getWindow().setAttributes(params);
        super.onResume();
    }

    public TestataRapportinoFragment getTestataFragment() {
        return testataFragment;
    }

    public void setTestataFragment(TestataRapportinoFragment testataFragment) {
        this.testataFragment = testataFragment;
    }
}
