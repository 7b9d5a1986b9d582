/*
 * Shows the materials held with positive stock in the opener's origin depot, and lets the user
 * mark one for a total return by reading its barcode. The list reloads from the database on each
 * change to the search text. A code reaches gestisciLetturaCodiceABarre in one of two ways: typed
 * or scanned into the codiceBarre field and confirmed with Enter, or returned by the camera
 * scanner activity. That method updates MagazzinoArticoli and then mirrors the change into the
 * shared listaMateriali that the adapter displays. onCreateView must run before loading or
 * scanning, because both use the views it binds.
 */
package app.outlink.gol.fragments;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import app.outlink.gol.QrCodeScanner;
import app.outlink.gol.R;
import app.outlink.gol.ResoCantiere;
import app.outlink.gol.Sessione;
import app.outlink.gol.Utility;
import app.outlink.gol.adapters.BaseAdapterResoCantiere;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

/**
 * Registered as the key listener of the barcode field, so onKey receives that field's Enter key.
 */
public class CorpoResoCantiereFragment extends Fragment implements View.OnKeyListener {
    private View rootView = null;
    private ListView listViewMateriali = null;
    /**
     * Supplies the origin depot; it stays null with the no-argument constructor, and then searches
     * don't reload and found products aren't updated.
     */
    private ResoCantiere opener = null;
    private BaseAdapterResoCantiere adapter;
    private EditText codiceBarre = null, barcode;
    /**
     * Used both for the camera permission request and for the scanner activity result.
     */
    private final static int REQUEST_CODE_SCAN_QR = 1;
    private ImageView imgBarcode = null ;
    /**
     * Created on the first load and afterwards cleared in place, so the adapter, which holds this
     * same object, sees every reload.
     */
    private ArrayList<ContentValues> listaMateriali = null;
    private String filtroRicerca = null;
    /**
     * True while the barcode icon is red; after a read it decides whether the field is emptied and
     * refocused.
     */
    private boolean letturaBarreAttiva = false;

    public CorpoResoCantiereFragment() {
    }

    public CorpoResoCantiereFragment(ResoCantiere opener) {
        this.opener = opener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_corpo_reso_cantiere, container, false);
        // Must be bound here before any call to loadListaMateriali, which sets or refreshes its
        // adapter.
        listViewMateriali = rootView.findViewById(R.id.listViewMateriali);
        EditText editRicerca = rootView.findViewById(R.id.editRicerca);
        imgBarcode = rootView.findViewById(R.id.imgBarcode);
        codiceBarre = rootView.findViewById(R.id.codiceBarre);
        ImageView imgQrScan = rootView.findViewById(R.id.imgQrScan);

        editRicerca.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Kept in a field so that later loads triggered from outside still apply the
                // current filter; each keystroke runs the full query again.
                filtroRicerca = s.toString() ;
                if (opener != null) {
                    loadListaMateriali(opener.getDepositoOrigine()) ;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Arms barcode reading: empties and focuses the field so the next read arrives clean, and
        // tints the icon red as the visible cue.
        imgBarcode.setOnClickListener(view -> {
            codiceBarre.setText("");
            codiceBarre.requestFocus();
            Drawable homeDrawable = DrawableCompat.wrap(AppCompatResources.getDrawable(getContext(), R.drawable.barcode));
            DrawableCompat.setTint(homeDrawable, Color.RED);
            imgBarcode.setImageDrawable(homeDrawable);
            Toast.makeText(getContext(), getString(R.string.leggi_barcode), Toast.LENGTH_LONG).show();
            letturaBarreAttiva = true;
        });

        codiceBarre.setOnKeyListener(this) ;
        // Losing focus, for example by tapping the search box, disarms reading and restores the
        // light blue tint.
        codiceBarre.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                Drawable homeDrawable = DrawableCompat.wrap(AppCompatResources.getDrawable(getContext(), R.drawable.barcode));
                DrawableCompat.setTint(homeDrawable, Color.parseColor("#82C1DE"));
                imgBarcode.setImageDrawable(homeDrawable);
                letturaBarreAttiva = false;
            }
        });

        imgQrScan.setOnClickListener(view -> {
            // Here the click only asks for the camera permission, and the scanner opens on a later
            // click once it is granted.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(
                        getActivity(), new String[]{ Manifest.permission.CAMERA }
                        , REQUEST_CODE_SCAN_QR
                );
            } else {
                codiceBarre.setText("");
                codiceBarre.requestFocus();
                Intent intent = new Intent(getContext(), QrCodeScanner.class);
                startActivityForResult(intent, REQUEST_CODE_SCAN_QR);
            }
        });

        return rootView;
    }

    /**
     * With idDeposito zero or negative no query runs, so the list ends up empty, yet the adapter
     * is still refreshed and shows nothing.
     */
    public void loadListaMateriali (int idDeposito) {
        if (listaMateriali == null) {
            listaMateriali = new ArrayList<>() ;
        } else {
            listaMateriali.clear();
        }
        try(DatabaseHandler dbHandler = new DatabaseHandler(getContext())) {
            if (idDeposito > 0) {
                // The where clause on MagazzinoArticoli columns keeps only products that have a
                // record in this depot with giacenzaAttuale above zero.
                String query = "select Prodotti.idProdotto, Prodotti.CodiceProdotto, Prodotti.Prodotto, UnitaMisura.codiceUDM, MagazzinoArticoli.giacenzaAttuale, " +
                        "MagazzinoArticoli.idMagazzinoArticoli, MagazzinoArticoli.checkResoTotale, MagazzinoArticoli.qtaResoApp from Prodotti " +
                        "inner join UnitaMisura on UnitaMisura.idUDM = Prodotti.idUDM " +
                        "left join MagazzinoArticoli on MagazzinoArticoli.idProdotto = Prodotti.idProdotto " +
                        "where MagazzinoArticoli.idDeposito = " + idDeposito +
                        " and MagazzinoArticoli.giacenzaAttuale > 0" ;
                if (filtroRicerca != null && !filtroRicerca.equals("")) {
                    // raddoppia gli apici per non rompere il letterale SQL
                    String filtro = filtroRicerca.replace("'", "''");
                    // Matches the text anywhere in the code or the name; a filter of "vit" keeps
                    // both a code "VIT-10" and a name "Avvitatore".
                    query += " and (Prodotti.CodiceProdotto like '%" + filtro +"%' or Prodotti.Prodotto like '%" + filtro + "%')" ;
                }
                query += " order by Prodotti.CodiceProdotto" ;
                listaMateriali.addAll(dbHandler.eseguiQuery(query));
            }
        }
        // The adapter is built once around the shared list; later loads only notify it.
        if (adapter == null) {
            adapter = new BaseAdapterResoCantiere(getActivity(), listaMateriali);
            listViewMateriali.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the live list, including in-memory marks made by scans; null until the first load.
     */
    public ArrayList<ContentValues> getListaMateriali() {
        return listaMateriali;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Events other than key-down are reported as consumed, so each press is handled once;
        // after Enter, returning false lets default handling continue.
        if(event.getAction() != KeyEvent.ACTION_DOWN)
            return true ;
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            gestisciLetturaCodiceABarre(codiceBarre.getText().toString()) ;
        }
        return false;
    }

    private void gestisciLetturaCodiceABarre(String codiceBarre) {
        codiceBarre = codiceBarre.replace("\n", "") ;                       // rimuove il ritorno a capo dal codice letto
        try(DatabaseHandler dbHandler = new DatabaseHandler(getContext())) {
            // Apostrophes are doubled to keep the literal intact; when no row or a null id comes
            // back, idProd stays 0.
            ContentValues item = dbHandler.getRecord("select idProdotto from Prodotti where CodiceAbarre = '" + codiceBarre.replace("'", "''") + "'");
            int idProd = 0;
            if (item != null && item.get("idProdotto") != null && item.getAsInteger("idProdotto") != null) {
                idProd = item.getAsInteger("idProdotto");
            }
            // A found product with a null opener is silently ignored, and no message is shown.
            if (idProd!=0 && opener != null) {
                // Marks the product fully returned in the origin depot for the session's company,
                // copying the whole current stock into qtaResoApp.
                dbHandler.eseguiQuery("update MagazzinoArticoli set checkResoTotale = 1, qtaResoApp = giacenzaAttuale where idDeposito = "
                        + opener.getDepositoOrigine() + " and idDitta = " + Sessione.getIdDitta() + " and idProdotto = " + idProd) ;
                // The stock is read back so the in-memory row matches the database; for example, a
                // stock of 12.5 sets qtaResoApp to 12.5.
                if (listaMateriali.size() > 0) {
                    ContentValues itemMagazzino = dbHandler.getRecord("select giacenzaAttuale from MagazzinoArticoli where idDeposito = "
                            + opener.getDepositoOrigine() + " and idDitta = " + Sessione.getIdDitta() + " and idProdotto = " + idProd) ;
                    // Only the first row with this idProdotto is updated; if the current filter
                    // hides the product, only the database changes.
                    for (int i = 0; i < listaMateriali.size(); i++) {
                        if (listaMateriali.get(i).getAsInteger("idProdotto") == idProd){
                            listaMateriali.get(i).put("checkResoTotale", "1") ;
                            if (itemMagazzino != null && itemMagazzino.get("giacenzaAttuale") != null) {
                                listaMateriali.get(i).put("qtaResoApp", itemMagazzino.getAsDouble("giacenzaAttuale"));
                            }
                            break ;
                        }
                    }
                    if (adapter == null) {
                        adapter = new BaseAdapterResoCantiere(getActivity(), listaMateriali);
                        listViewMateriali.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (idProd == 0) {
                Toast.makeText(getContext(), getString(R.string.prodotto_non_trovato), Toast.LENGTH_LONG).show() ;
            }
            // The field is emptied only while reading is armed, so consecutive scans don't
            // concatenate; otherwise the read text stays visible.
            if (letturaBarreAttiva) {
                // Reset barre
                this.codiceBarre.setText("");
                this.codiceBarre.requestFocus();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode isn't checked; any returned Intent with a non-empty SCAN_RESULT is processed
        // like a typed code.
        if (requestCode == REQUEST_CODE_SCAN_QR && data != null) {
            String codiceLetto = data.getStringExtra("SCAN_RESULT");
            if (codiceLetto != null && !codiceLetto.equals("")) {
                gestisciLetturaCodiceABarre(codiceLetto) ;
            }
        }
    }

    /**
     * Does the same as tapping the barcode icon, but also hides the soft keyboard and looks the
     * icon up again from rootView, so it needs onCreateView to have run.
     */
    public void attivaBarCodeDefault() {
        codiceBarre.setText("");
        codiceBarre.requestFocus();
        Utility.hideSoftKeyboard(getActivity());
        Drawable homeDrawable = DrawableCompat.wrap(AppCompatResources.getDrawable(getContext(), R.drawable.barcode));
        DrawableCompat.setTint(homeDrawable, Color.RED);
        ImageView imgBarcode = rootView.findViewById(R.id.imgBarcode);
        imgBarcode.setImageDrawable(homeDrawable);
        letturaBarreAttiva = true;
    }
}
