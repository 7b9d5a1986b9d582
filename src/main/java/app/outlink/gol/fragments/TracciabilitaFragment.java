/*
 * Pairs serial numbers of a produced article with serial numbers of a critical component, and
 * stores both in the local AssMatricolaProdotto table. Serials reach two text fields by typing and
 * Enter (onKey) or by camera scan (onActivityResult, request codes 1 and 2). caricaLista fills the
 * shared list with the stored pairs for the product. aggiungiRiga checks the typed serials,
 * inserts the article serial if it is new, sets the component record's parent to the article
 * record, and puts the new row at the top of the list. The fragment's arguments must be set before
 * onCreateView, which reads its ids from them.
 */
package app.outlink.gol.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.outlink.gol.AssArticoloMacchinaProd;
import app.outlink.gol.R;
import app.outlink.gol.Sessione;
import app.outlink.gol.TracciabilitaActivityPopUp;
import app.outlink.gol.Utility;
import app.outlink.gol.adapters.BaseAdapterTracciabilita;
import app.outlink.gol.tables.AssMatricolaProdotto;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements OnKeyListener so that both serial fields send their key events to onKey.
 */
public class TracciabilitaFragment extends Fragment implements View.OnKeyListener {
    private EditText edtSerialeArt, edtSerialeCritico;
    View root;
    private Context ctx;

    private ListView listView;
    /**
     * Static and public, but onCreateView replaces it with a new empty list each time. The adapter
     * keeps this same list, so rows added in aggiungiRiga show up through notifyDataSetChanged
     * without building a new adapter.
     */
    public static ArrayList<ContentValues> arrayListAdapter;
    private BaseAdapterTracciabilita adapter;
    private LinearLayout linearTitoli;
    /**
     * All four values come from the arguments bundle in onCreateView; a missing key leaves 0.
     */
    private int idProdotto = 0, idAttivitaProduzione = 0, idOrdiniProduzione = 0, presenteCritico = 0;

    /**
     * The context given here is used for the permission check and for starting the linked
     * activity; with the no-argument constructor it stays null until onAttach.
     */
    public TracciabilitaFragment(Context ctx) {
        this.ctx = ctx;
    }

    public TracciabilitaFragment() {
        this.ctx = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context passed to the constructor is kept; the attached one is used only when none was
        // given, as when the system recreates the fragment through the no-argument constructor.
        if (ctx == null) {
            ctx = context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_tracciabilita, container, false);
        listView = root.findViewById(R.id.listViewAssMatrProd);
        edtSerialeArt = root.findViewById(R.id.edtSerialeArt);
        edtSerialeCritico = root.findViewById(R.id.edtSerialeCritico);
        linearTitoli = root.findViewById(R.id.linearTitoli);

        TextView titleCritico = root.findViewById(R.id.titleCritico);
        ImageView qrArticolo = root.findViewById(R.id.qrArticolo);
        ImageView qrCritico = root.findViewById(R.id.qrCritico);
        ImageView addAssSeriali = root.findViewById(R.id.addAssSeriali);
        ImageView openAssAssTarga = root.findViewById(R.id.openAssTarga);

        // The headers and the list stay hidden until caricaLista or aggiungiRiga has a row to
        // show.
        linearTitoli.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.INVISIBLE);
        edtSerialeArt.setOnKeyListener(this);
        edtSerialeCritico.setOnKeyListener(this);
        arrayListAdapter = new ArrayList<>();
        // getArguments() is dereferenced directly, so creating the fragment without arguments
        // throws here. With idProdotto left at 0, caricaLista filters on A.idProdotto = 0.
        idAttivitaProduzione = getArguments().getInt("idAttivitaProduzione", 0);
        idProdotto = getArguments().getInt("idProdotto", 0);
        idOrdiniProduzione = getArguments().getInt("idOrdiniProduzione", 0);
        presenteCritico = getArguments().getInt("presenteCritico", 0);

        // Only hides the component field; it still has the key listener, and aggiungiRiga still
        // reads its text.
        if (presenteCritico == 0) {
            edtSerialeCritico.setVisibility(View.INVISIBLE);
            qrCritico.setVisibility(View.INVISIBLE);
            titleCritico.setVisibility(View.INVISIBLE);
        }
        caricaLista();

        qrArticolo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the camera permission is denied, the permission is requested and the scanner
                // does not open on this tap. The 1 passed to requestPermissions is a permission
                // request code, separate from activity result code 1.
                int permissionCheck = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA);
                if (permissionCheck == PackageManager.PERMISSION_DENIED) {

                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA},
                            1);
                } else {
                    Intent sIntent = Utility.getIntentBarcodeActivity(getContext());
                    // Result code 1 tells onActivityResult to fill the article field.
                    startActivityForResult(sIntent, 1);
                }
            }
        });

        qrCritico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int permissionCheck = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA);
                if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA},
                            1);
                } else {
                    Intent sIntent = Utility.getIntentBarcodeActivity(getContext());
                    // Result code 2 fills the component field and then checks that the serial
                    // exists.
                    startActivityForResult(sIntent, 2);
                }
            }
        });

        addAssSeriali.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aggiungiRiga();
            }
        });

        openAssAssTarga.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAssArtTarga();
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Self-join on AssMatricolaProdotto: each article serial A is paired with every record B whose
     * parent id is A's id. LEFT JOIN keeps article serials with no component (B and D columns
     * null), and INNER JOIN keeps only article serials whose product exists. The aliases match the
     * keys aggiungiRiga puts in cvRiga, so loaded rows and added rows render the same way.
     * Example: one article serial with two components gives two rows.
     */
    public void caricaLista()
    {
        DatabaseHandler db = new DatabaseHandler(getContext());
        String sql = "";
        sql = "SELECT " +
                "A.idProdotto AS idArticolo, " +
                "A.idAssMatricolaProdotto AS idAssMatricolaProdottoArticolo, " +
                "A.matricola AS matricolaArticolo, " +
                "B.idProdotto AS idCritico, " +
                "B.idAssMatricolaProdotto AS idAssMatricolaProdottoCritico, " +
                "B.matricola AS matricolaCritico, " +
                "C.CodiceProdotto AS CodiceProdottoArt, " +
                "C.Prodotto AS ProdottoArt, " +
                "D.CodiceProdotto AS CodiceProdottoCritico, " +
                "D.Prodotto AS ProdottoCritico " +
                "FROM AssMatricolaProdotto AS A " +
                "LEFT JOIN AssMatricolaProdotto AS B ON A.idAssMatricolaProdotto = B.idAssMatricolaProdottoPadre " +
                "INNER JOIN Prodotti AS C ON A.idProdotto = C.idProdotto " +
                "LEFT JOIN Prodotti AS D ON B.idProdotto = D.idProdotto WHERE A.idProdotto = " + idProdotto;

        ArrayList<ContentValues> queryValues = db.eseguiQuery(sql);
        db.close();
        // With no rows the list is left untouched and hidden, and adapter stays null; aggiungiRiga
        // then creates it on the first add.
        if (queryValues.size() > 0) {
            arrayListAdapter.clear();
            arrayListAdapter.addAll(queryValues);
            // Setup e configurazione dell'Adapter;
            adapter = new BaseAdapterTracciabilita(getContext(), arrayListAdapter);
            listView.setAdapter(adapter);
            linearTitoli.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, and data is read only in that case.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                String matricola = data.getStringExtra("SCAN_RESULT");
                // Gestisci il risultato del QR: riempi il campo matricola articolo
                if (matricola != null && !matricola.equals("")) {
                    edtSerialeArt.setText(matricola.trim());
                    // The article scan is not checked against the database here; it only moves
                    // focus to the component field.
                    edtSerialeCritico.requestFocus();
                }
            } else if (requestCode == 2) {
                String matricola = data.getStringExtra("SCAN_RESULT");
                // Gestisci il risultato del QR: riempi il campo matricola critico e verificala
                if (matricola != null && !matricola.equals("")) {
                    edtSerialeCritico.setText(matricola.trim());
                    // Passing the component field means gestisciLetturaCodiceABarre looks the
                    // serial up without the product filter.
                    gestisciLetturaCodiceABarre(matricola.trim(), edtSerialeCritico);
                }
            }
        }
    }

    /**
     * Reads both fields, validates them, writes to the database, and adds one row to the list.
     * Each early return closes db and leaves the list unchanged.
     */
    private void aggiungiRiga() {
        ContentValues cvRiga, cvGetArticolo, cvGetArticoloCritico;
        boolean daControllareCritico = false;
        String matricolaArticolo = edtSerialeArt.getText().toString().trim();
        String matricolaCritico = edtSerialeCritico.getText().toString().trim();

        // An empty article serial clears the field and returns before any database access.
        if (matricolaArticolo.length() == 0)
        {
            edtSerialeArt.setText("");
            edtSerialeArt.requestFocus();

            return;
        }
        else
        {
            // The component is optional; when its field is empty, only the article serial is
            // saved.
            daControllareCritico = matricolaCritico.length() == 0 ? false : true;

            DatabaseHandler db = new DatabaseHandler(getContext());
            String sql = "";

            // The article serial must belong to this product and to the session's company. Single
            // quotes are doubled to stay inside the SQL literal, so AB'1 becomes 'AB''1'.
            cvGetArticolo = db.getRecord("select Prodotti.idProdotto, CodiceProdotto, Prodotto, AssMatricolaProdotto.matricola, idAssMatricolaProdotto from Prodotti inner join AssMatricolaProdotto on Prodotti.idProdotto = AssMatricolaProdotto.idProdotto where AssMatricolaProdotto.idProdotto = " + idProdotto + " and AssMatricolaProdotto.matricola = '" + matricolaArticolo.replace("'", "''") + "' and AssMatricolaProdotto.idDitta = " + Sessione.getIdDitta() + " limit 1");

            if (daControllareCritico)
            {
                // The component is looked up by serial and company for any product. COALESCE turns
                // a null parent into 0, so the check below can compare with 0.
                sql = "select Prodotti.idProdotto, CodiceProdotto, Prodotto, idAssMatricolaProdotto, AssMatricolaProdotto.matricola, COALESCE(idAssMatricolaProdottoPadre,0) AS idAssMatricolaProdottoPadre FROM Prodotti inner join AssMatricolaProdotto on Prodotti.idProdotto = AssMatricolaProdotto.idProdotto where AssMatricolaProdotto.matricola = '" + matricolaCritico.replace("'", "''") + "' and AssMatricolaProdotto.idDitta = " + Sessione.getIdDitta() + " limit 1";

                cvGetArticoloCritico = db.getRecord(sql);
            }
            else
            {
                cvGetArticoloCritico = null;
            }

            cvRiga = new ContentValues();

            if (cvGetArticoloCritico!=null && cvGetArticoloCritico.get("idProdotto") != null && cvGetArticoloCritico.getAsString("idProdotto") != null && cvGetArticoloCritico.getAsInteger("idProdotto") != 0)
            {
                // A component that already has a nonzero parent is linked to another article, so
                // the row is refused and nothing is written.
                if (cvGetArticoloCritico.getAsInteger("idAssMatricolaProdottoPadre") != 0)
                {
                    Toast.makeText(getContext(), getString(R.string.componente_critico_usato), Toast.LENGTH_LONG).show();
                    db.close();
                    return;
                }
                cvRiga.put("matricolaCritico", cvGetArticoloCritico.getAsString("matricola"));
                cvRiga.put("idCritico", cvGetArticoloCritico.getAsInteger("idProdotto"));
                cvRiga.put("CodiceProdottoCritico", cvGetArticoloCritico.getAsString("CodiceProdotto"));
                cvRiga.put("ProdottoCritico", cvGetArticoloCritico.getAsString("Prodotto"));
                cvRiga.put("idAssMatricolaProdottoCritico", cvGetArticoloCritico.getAsInteger("idAssMatricolaProdotto"));
            }
            else if (daControllareCritico)
            {
                edtSerialeCritico.setText("");
                edtSerialeCritico.requestFocus();
                Toast.makeText(getContext(), getString(R.string.articolo_non_trovato), Toast.LENGTH_LONG).show();
                db.close();
                return;
            }

            // Duplicates are checked only against rows currently in the adapter, not the database.
            // With a component, a row matches on the same idCritico and the same component serial,
            // ignoring case. Without one, it matches on the article serial alone. So if ABC/X1 is
            // listed, adding ABC with no component is refused.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (daControllareCritico ? (cvRiga.getAsInteger("idCritico").equals(adapter.getItem(i).getAsInteger("idCritico")) && cvRiga.getAsString("matricolaCritico").equalsIgnoreCase(adapter.getItem(i).getAsString("matricolaCritico"))) : matricolaArticolo.equalsIgnoreCase(adapter.getItem(i).getAsString("matricolaArticolo"))) {
                    db.close();
                    Toast.makeText(getContext(), "Associazione già presente", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // An existing article record is reused with its own id. Otherwise a new record is
            // inserted, flagged daSincronizzare = 1 and tied to the production order.
            if (cvGetArticolo != null && cvGetArticolo.get("idProdotto") != null && cvGetArticolo.getAsString("idProdotto") != null && cvGetArticolo.getAsInteger("idProdotto") != 0)
            {
                cvRiga.put("matricolaArticolo", cvGetArticolo.getAsString("matricola"));
                cvRiga.put("idArticolo", idProdotto);
                cvRiga.put("CodiceProdottoArt", cvGetArticolo.getAsString("CodiceProdotto"));
                cvRiga.put("ProdottoArt", cvGetArticolo.getAsString("Prodotto"));
                cvRiga.put("idAssMatricolaProdottoArticolo", cvGetArticolo.getAsInteger("idAssMatricolaProdotto"));
            }
            else
            {
                int id = 0;
                ContentValues cvTmp = new ContentValues();
                // The id is taken before the insert and kept in cvRiga, so the component update
                // below points at the new record.
                id = db.getProssimoId(new AssMatricolaProdotto());
                cvTmp.put("idAssMatricolaProdotto", id);
                cvTmp.put("matricola", matricolaArticolo);
                cvTmp.put("idProdotto", idProdotto);
                cvTmp.put("idDitta", Sessione.getIdDitta());
                cvTmp.put("daSincronizzare", 1);
                cvTmp.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
                cvTmp.put("idOperatore", Sessione.getidContatto());
                cvTmp.put("idOrdiniProduzione", idOrdiniProduzione);

                db.insert(new AssMatricolaProdotto(), cvTmp);

                // Re-reads only the product's code and name for display; the result is
                // dereferenced without a null check.
                cvGetArticolo = db.getRecord("select Prodotti.idProdotto, CodiceProdotto, Prodotto from Prodotti where idProdotto = " + idProdotto);
                cvRiga.put("matricolaArticolo", matricolaArticolo);
                cvRiga.put("idArticolo", idProdotto);
                cvRiga.put("CodiceProdottoArt", cvGetArticolo.getAsString("CodiceProdotto"));
                cvRiga.put("ProdottoArt", cvGetArticolo.getAsString("Prodotto"));
                cvRiga.put("idAssMatricolaProdottoArticolo", id);
            }

            // Reached with a component only when it was found with no parent. Its parent is set to
            // the article record, and the update is keyed by the component record id and the
            // company.
            if (daControllareCritico)
            {
                ContentValues cvValues = new ContentValues();
                ContentValues cvWhere = new ContentValues();
                cvValues.put("idOperatore", Sessione.getidContatto());
                cvValues.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
                cvValues.put("idAssMatricolaProdottoPadre", cvRiga.getAsInteger("idAssMatricolaProdottoArticolo"));
                cvValues.put("daSincronizzare", 1);

                cvWhere.put("idAssMatricolaProdotto", cvRiga.getAsInteger("idAssMatricolaProdottoCritico"));
                cvWhere.put("idDitta", Sessione.getIdDitta());
                db.update(new AssMatricolaProdotto(), cvValues, cvWhere);
            }

            db.close();
        }

        linearTitoli.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
        // Index 0 puts the newest pair at the top. The adapter is created here if caricaLista
        // found no rows.
        arrayListAdapter.add(0, cvRiga);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new BaseAdapterTracciabilita(getContext(), arrayListAdapter);
            listView.setAdapter(adapter);
        }
        // Both fields are cleared and focus returns to the article field, ready for the next pair.
        edtSerialeCritico.setText("");
        edtSerialeArt.setText("");
        edtSerialeArt.requestFocus();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Events other than ACTION_DOWN return true and are consumed. ACTION_DOWN returns false
        // below, so the field still processes the key normally.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }

        // Enter on the article field only moves focus, and only when the field is not empty. Enter
        // on the component field checks the serial against the database.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (v.getId() == edtSerialeArt.getId()) {
                if (edtSerialeArt.getText().toString().trim().length() > 0) {
                    edtSerialeCritico.requestFocus();
                }
            } else if (v.getId() == edtSerialeCritico.getId()) {
                gestisciLetturaCodiceABarre(edtSerialeCritico.getText().toString().trim(), edtSerialeCritico);
            }
            return false;
        }
        return false;
    }

    private void gestisciLetturaCodiceABarre(String codiceBarre, EditText edt) {
        // Removes newline characters before the lookup, so they do not become part of the SQL
        // literal.
        codiceBarre = codiceBarre.replace("\n", "");
        String condition = "";
        // The product filter applies only to the article field. Both calls in this class pass the
        // component field, so components are looked up by serial alone, with no company filter.
        if (edt.getId() == edtSerialeArt.getId())
        {
            condition = " and idProdotto = " + idProdotto;
        }

        DatabaseHandler db = new DatabaseHandler(getContext());
        ContentValues cvMatricola = db.getRecord("select matricola from AssMatricolaProdotto where matricola = '" + codiceBarre.replace("'", "''") + "'" + condition + " limit 1");
        db.close();
        // Both a missing record and a null column give an empty string, which counts as not found.
        String matricola = cvMatricola != null && cvMatricola.get("matricola") != null && cvMatricola.getAsString("matricola") != null ? cvMatricola.getAsString("matricola") : "";

        if (matricola.length() > 0)
        {
            if (edt.getId() == edtSerialeArt.getId()) {
                edtSerialeCritico.requestFocus();
            }
        }
        else
        {
            // On no match the field is cleared and refocused so the serial can be entered again.
            Toast.makeText(getContext(), getString(R.string.articolo_non_trovato), Toast.LENGTH_LONG).show();
            edt.setText("");
            edt.requestFocus();
        }
    }

    public void openAssArtTarga()
    {
        // The host must be a TracciabilitaActivityPopUp because of the cast below. Since the
        // activity starts the intent, result code 3 reaches that activity's onActivityResult, not
        // this fragment's.
        Intent intent = new Intent(ctx, AssArticoloMacchinaProd.class);
        intent.putExtra("idAttivitaProduzione", idAttivitaProduzione);
        intent.putExtra("idProdotto", idProdotto);
        ((TracciabilitaActivityPopUp)ctx).startActivityForResult(intent, 3);
    }
}
