/*
 * Binds a list of material rows, each a ContentValues of ordered, delivered and stock quantities,
 * to an Android list, and writes the user's request and delivery choices straight back to the
 * local table AssApprovigionamentoOrdiniPrevDett. getView inflates one row per position the first
 * time that position is asked for, wires its watchers and listeners once, caches the row, and on
 * every call re-binds texts, enabled states and checked states from the shared data list. The
 * checkbox listeners and text watchers update both the row's ContentValues and the database, and
 * the checkbox listeners then call notifyDataSetChanged, which re-enters getView. Two boolean
 * flags mute the checkbox listeners while getView sets checked states itself.
 */
package app.outlink.gol.adapters;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.outlink.gol.AllegatiAttivitaActivity;
import app.outlink.gol.R;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BaseAdapterListaMateriale extends BaseAdapter {
    Context myContext;
    /**
     * Static, so every instance of this adapter shares one list and each constructor call replaces
     * it for all of them. The listeners read it when they fire, not when they were created, so
     * they always act on the most recent list.
     */
    private static ArrayList<ContentValues> data;
    private LayoutInflater myLayoutInflater;
    /**
     * Set to false by getView around its own setChecked calls so that restoring a row's state does
     * not run the request listener and write to the database.
     */
    private boolean abilitaListenerRichiesta = true;
    private boolean abilitaListenerConsegna = true;
    /**
     * Row cache keyed by position. Entries are never removed, so each position is inflated once
     * and the recycled arg1 view is never used. A cached row keeps the listeners it was given for
     * its original position.
     */
    private Map<Integer, View> myViews = new HashMap<>();
    /**
     * Separator type of the last row that showed a header. Starting at 0 makes the first row with
     * type 1 or 2 show one.
     */
    private int lastSeparatoreRicambi = 0;
    private int listaMaterialeGestitaDaDettaglioOrdine = 0;

    public BaseAdapterListaMateriale(Context context, ArrayList<ContentValues> myData) {
        this.myContext = context;
        // The caller's list is used directly. Edits made in the listeners, such as the
        // quantitaRichiesta puts, therefore also appear in the list the caller holds.
        data = myData;
        myLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount(){
        return data.size();
    }

    @Override
    public Object getItem(int arg0) {
        // Returns the position itself rather than the row's ContentValues, so callers of getItem
        // get an Integer index.
        return arg0;
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(final int position, View arg1, ViewGroup arg2) {
        ViewHolder myHolder;
        View mView;
        // Builds a row only for a position not yet cached. The whole block, including the
        // listeners and the separator header, runs once per position.
        if (!myViews.containsKey(position)) {
            myHolder = new ViewHolder();
            mView = myLayoutInflater.inflate(R.layout.materiale_singolo, null);
            myHolder.txtCodice = (TextView) mView.findViewById(R.id.txtCodice);
            myHolder.txtDescrizione = (TextView) mView.findViewById(R.id.txtDesc);
            myHolder.txtOrdinato = (TextView) mView.findViewById(R.id.txtOrdinato);
            myHolder.txtConsegnato = (TextView) mView.findViewById(R.id.txtConsegnato);
            myHolder.txtResiduo = (TextView) mView.findViewById(R.id.txtResiduo);
            myHolder.checkRichiesta = (CheckBox) mView.findViewById(R.id.checkRichiesta);
            myHolder.checkConsegna = (CheckBox) mView.findViewById(R.id.checkConsegna);
            myHolder.editRichiesta = (EditText) mView.findViewById(R.id.editRichiesta);
            myHolder.editConsegna = (EditText) mView.findViewById(R.id.editConsegna);
            myHolder.txtTempoFornitura = (TextView) mView.findViewById(R.id.txtTempoFornitura);
            myHolder.txtDisponibilita = (TextView) mView.findViewById(R.id.txtDisponibilita);
            myHolder.txtGiacenza = (TextView) mView.findViewById(R.id.txtGiacenza);
            myHolder.linearTotale = (LinearLayout) mView.findViewById(R.id.linearTotale);
            myHolder.linearResiduo = (LinearLayout) mView.findViewById(R.id.linearResiduo);
            myHolder.linearStatoRichiesta = (LinearLayout) mView.findViewById(R.id.linearStatoRichiesta);
            myHolder.txtStatoRichiesta = (TextView) mView.findViewById(R.id.txtStatoRichiesta);
            myHolder.txtOrdinatoTitolo = (TextView) mView.findViewById(R.id.txtOrdinatoTitolo);
            myHolder.linearInfo = (LinearLayout) mView.findViewById(R.id.linearInfo);
            myHolder.linearColonnaRichiesta = (LinearLayout) mView.findViewById(R.id.linearColonnaRichiesta);
            myHolder.buttonAllegati = (Button) mView.findViewById(R.id.buttonAllegati);
            myHolder.layoutSeparatore = (LinearLayout) mView.findViewById(R.id.layoutSeparatore);
            myHolder.txtSeparatore = (TextView) mView.findViewById(R.id.txtSeparatore);

            // Final copy so the anonymous listeners below can capture this row's holder.
            final ViewHolder finalMyHolder = myHolder;
            myHolder.editRichiesta.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // "null" comes from getView, which writes getAsFloat(...) + "" and gets that
                    // text when the stored value is not a number. Empty text comes from clearing
                    // the field. Both are ignored, so neither is saved.
                    if (!s.toString().equals("null")) {
                        if (!s.toString().equals("")) {
                            try {
                                // Caps the typed value at the residual shown in txtResiduo. With a
                                // residual of "6.0", typing "9" replaces the text with "6.0". That
                                // setText re-enters this watcher, which saves 6.0, and the outer
                                // call then saves the same value again. Negative input becomes
                                // "0". Text that does not parse, such as a lone "-", is cleared.
                                if ((Float.parseFloat(s.toString()) > Float.parseFloat(finalMyHolder.txtResiduo.getText().toString())) && (Float.parseFloat(s.toString()) > 0)) {
                                    finalMyHolder.editRichiesta.setText(finalMyHolder.txtResiduo.getText().toString());
                                } else if (Float.parseFloat(s.toString()) < 0) {
                                    finalMyHolder.editRichiesta.setText("0");
                                }
                            } catch (Exception e) {
                                finalMyHolder.editRichiesta.setText("");
                            }
                            // The tag is the row position, set on every bind, and it selects which
                            // ContentValues and which database id the value belongs to.
                            Integer tag = (Integer) finalMyHolder.editRichiesta.getTag();
                            // Stored as the field's text, so quantitaRichiesta can hold a String
                            // here but a Float after the checkbox listener runs.
                            data.get(tag).put("quantitaRichiesta", finalMyHolder.editRichiesta.getText().toString());
                            DatabaseHandler db = new DatabaseHandler(myContext);
                            // Nothing is written when the field ended up empty after a parse
                            // failure. The checkbox flag is set to 1 along with the quantity.
                            if (!finalMyHolder.editRichiesta.getText().toString().equals("")) {
                                db.eseguiQuery("update AssApprovigionamentoOrdiniPrevDett set checkRichiesta = 1,qtaCheckRichiesta = " + finalMyHolder.editRichiesta.getText().toString() + " where idAssApprovigionamentoOrdiniPrevDett = " + data.get(tag).getAsInteger("idAssApprovigionamentoOrdiniPrevDett"));
                            }
                            db.close();
                        }
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                }
            });

            myHolder.editConsegna.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!s.toString().equals("null")) {
                        if (!s.toString().equals("")) {
                            try {
                                // Same capping as the request field, but as two separate checks on
                                // the original input: above the residual becomes the residual, and
                                // below zero becomes "0".
                                if ((Float.parseFloat(s.toString()) > Float.parseFloat(finalMyHolder.txtResiduo.getText().toString())) && (Float.parseFloat(s.toString()) > 0)) {
                                    finalMyHolder.editConsegna.setText(finalMyHolder.txtResiduo.getText().toString());
                                }
                                if (Float.parseFloat(s.toString()) < 0) {
                                    finalMyHolder.editConsegna.setText("0");
                                }
                            } catch (Exception e) {
                                finalMyHolder.editConsegna.setText("");
                            }
                            // Uses the captured position instead of the tag. Because rows are
                            // cached per position, the two are always equal.
                            data.get(position).put("quantitaConsegna", finalMyHolder.editConsegna.getText().toString());
                            DatabaseHandler db = new DatabaseHandler(myContext);
                            if (!finalMyHolder.editConsegna.getText().toString().equals("")) {
                                db.eseguiQuery("update AssApprovigionamentoOrdiniPrevDett set checkConsegna = 1,qtaCheckConsegna = " + finalMyHolder.editConsegna.getText().toString() + " where idAssApprovigionamentoOrdiniPrevDett = " + data.get(position).getAsInteger("idAssApprovigionamentoOrdiniPrevDett"));
                            }
                            db.close();
                        }
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                }
            });

            myHolder.checkRichiesta.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                    // False while getView restores the checked state, so only user clicks get past
                    // this point.
                    if (abilitaListenerRichiesta) {
                        int tag = (Integer) checkBox.getTag();
                        DatabaseHandler db = new DatabaseHandler(myContext);
                        if (finalMyHolder.checkRichiesta.isChecked()) {
                            float ordinato = data.get(tag).getAsFloat("qtaOrdinataOriginale");
                            float consegnato = data.get(tag).getAsFloat("qtaConsegnata");
                            // The residual becomes the default request. For example, ordered 10
                            // and delivered 4 gives 6.0.
                            float residuo = ordinato - consegnato;

                            data.get(tag).put("valoreRichiesta", true);
                            finalMyHolder.editRichiesta.setEnabled(true);
                            // This setText also runs the text watcher, which saves "6.0" as text
                            // and issues its own update. The next two lines then store the float
                            // and repeat the update with the same quantity.
                            finalMyHolder.editRichiesta.setText(residuo + "");
                            data.get(tag).put("quantitaRichiesta", residuo);
                            db.eseguiQuery("update AssApprovigionamentoOrdiniPrevDett set checkRichiesta = 1,qtaCheckRichiesta = " + residuo + " where idAssApprovigionamentoOrdiniPrevDett = " + data.get(tag).getAsInteger("idAssApprovigionamentoOrdiniPrevDett"));
                        } else {
                            data.get(tag).put("valoreRichiesta", false);
                            finalMyHolder.editRichiesta.setText("");
                            finalMyHolder.editRichiesta.setEnabled(false);
                            // The cleared field is ignored by the watcher because it is empty, so
                            // only this branch resets the stored quantity and the database flag.
                            data.get(tag).put("quantitaRichiesta" , "0");
                            finalMyHolder.checkRichiesta.setChecked(false);

                            db.eseguiQuery("update AssApprovigionamentoOrdiniPrevDett set checkRichiesta = 0,qtaCheckRichiesta = 0 where idAssApprovigionamentoOrdiniPrevDett = " + data.get(tag).getAsInteger("idAssApprovigionamentoOrdiniPrevDett"));
                        }

                        db.close();
                        // Re-runs getView for the visible rows so their enabled and checked states
                        // match the changed data.
                        notifyDataSetChanged();
                    }
                }
            });

            myHolder.checkConsegna.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                    if (abilitaListenerConsegna) {
                        // Captured position rather than the checkbox tag. Both hold the same value
                        // for a cached row.
                        int tag = position;
                        DatabaseHandler db = new DatabaseHandler(myContext);
                        if (finalMyHolder.checkConsegna.isChecked()) {
                            float ordinato = data.get(tag).getAsFloat("qtaOrdinataOriginale");
                            float consegnato = data.get(tag).getAsFloat("qtaConsegnata");
                            float residuo = ordinato - consegnato;

                            data.get(tag).put("valoreConsegna", true);
                            finalMyHolder.editConsegna.setEnabled(true);
                            // As with the request checkbox, the text change also runs the delivery
                            // watcher before the float is stored and written.
                            finalMyHolder.editConsegna.setText(residuo + "");
                            data.get(tag).put("quantitaConsegna", residuo);
                            db.eseguiQuery("update AssApprovigionamentoOrdiniPrevDett set checkConsegna = 1,qtaCheckConsegna = " + residuo + " where idAssApprovigionamentoOrdiniPrevDett = " + data.get(tag).getAsInteger("idAssApprovigionamentoOrdiniPrevDett"));
                        } else {
                            data.get(tag).put("valoreConsegna", false);
                            finalMyHolder.editConsegna.setText("");
                            finalMyHolder.editConsegna.setEnabled(false);
                            data.get(tag).put("quantitaConsegna" , "0");

                            db.eseguiQuery("update AssApprovigionamentoOrdiniPrevDett set checkConsegna = 0,qtaCheckConsegna = 0 where idAssApprovigionamentoOrdiniPrevDett = " + data.get(tag).getAsInteger("idAssApprovigionamentoOrdiniPrevDett"));
                        }

                        db.close();
                        notifyDataSetChanged();
                    }
                }
            });

            myHolder.editRichiesta.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        // Moves the cursor to the end of the text when the field gains focus, so
                        // typing appends to the current value.
                        finalMyHolder.editRichiesta.setSelection(finalMyHolder.editRichiesta.getText().length());
                    }
                }
            });

            myHolder.editConsegna.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        finalMyHolder.editConsegna.setSelection(finalMyHolder.editConsegna.getText().length());
                    }
                }
            });

            // Tapping the info area shows the product code and description in a long toast.
            myHolder.linearInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //popup con codice e descrizione prodotto
                    Toast.makeText(myContext, finalMyHolder.txtCodice.getText().toString() + " " + finalMyHolder.txtDescrizione.getText().toString(), Toast.LENGTH_LONG).show();
                }
            });

            //separatore ricambi
            if (data.get(position).get("separatoreRicambi") != null && data.get(position).getAsInteger("separatoreRicambi") != lastSeparatoreRicambi) { //secondo controllo ultimo tipo separatore usato, per cambiarlo solo una volta
                myHolder.layoutSeparatore.setVisibility(View.VISIBLE);
                // Type 1 gets the material list heading and any other value gets the spare parts
                // heading. Because this runs only when a row is first created, the header goes on
                // the first row built with a type different from the previous header's, in the
                // order rows are created.
                if (data.get(position).getAsInteger("separatoreRicambi") == 1) {
                    myHolder.txtSeparatore.setText(myContext.getString(R.string.lista_materiale));
                } else {
                    myHolder.txtSeparatore.setText(myContext.getString(R.string.lista_ricambi));
                }

                lastSeparatoreRicambi = data.get(position).getAsInteger("separatoreRicambi");
            }

            // The holder goes on the row view so the cached branch can get it back without calling
            // findViewById again.
            mView.setTag(myHolder);
            myViews.put(position, mView);
        } else {
            mView = myViews.get(position);
            myHolder = (ViewHolder) mView.getTag();
        }

        ContentValues cv = data.get(position);

        // Tags are refreshed on every bind. The request listeners read them to find their row.
        myHolder.editRichiesta.setTag(position);
        myHolder.editConsegna.setTag(position);

        if (cv != null) {
            //Assign values
            myHolder.txtCodice.setText(cv.getAsString("idProdotto") + " - " + cv.getAsString("CodiceProdotto"));
            myHolder.txtDescrizione.setText(cv.getAsString("Prodotto"));

            myHolder.txtOrdinato.setText(cv.getAsString("qtaOrdinataOriginale"));
            myHolder.txtTempoFornitura.setText(cv.getAsString("ggTempoDiFornitura"));
            // A missing stock or availability value is shown as "0.0" rather than left blank.
            if (cv.get("giacenzaAttuale") == null) {
                myHolder.txtGiacenza.setText("0.0");
            } else {
                myHolder.txtGiacenza.setText(cv.getAsFloat("giacenzaAttuale") + "");
            }
            if (cv.get("disponibilita") == null) {
                myHolder.txtDisponibilita.setText("0.0");
            } else {
                myHolder.txtDisponibilita.setText(cv.getAsFloat("disponibilita") + "");
            }

            String testoConsegnato = cv.getAsString("qtaConsegnata");
            // A request still in progress is appended in parentheses. For example, delivered "4"
            // with 2 in progress reads "4 (2.0)".
            if (cv.get("quantitaRichiestaInCorso") != null) {
                testoConsegnato = testoConsegnato + " (" + cv.getAsFloat("quantitaRichiestaInCorso") + ")";
            }
            myHolder.txtConsegnato.setText(testoConsegnato);
            myHolder.txtOrdinatoTitolo.setText(myContext.getString(R.string.ordinato));

            //stato richiesta controllo
            boolean mostraStatoRichiesta = false;
            String statoRichiestaValue = cv.getAsString("statoRichiesta");
            myHolder.linearStatoRichiesta.setVisibility(View.GONE);
            // Only the state "da approvare", in any letter case, shows the amber state label. It
            // also blocks both checkboxes further down.
            if (statoRichiestaValue != null && statoRichiestaValue.toLowerCase().equals("da approvare")) {
                myHolder.linearStatoRichiesta.setVisibility(View.VISIBLE);
                mostraStatoRichiesta = true;
                myHolder.txtStatoRichiesta.setTextColor(Color.parseColor("#fcba03"));
                myHolder.txtStatoRichiesta.setText(statoRichiestaValue);
            }

            // getAsFloat returns a Float that is unboxed here, so a row lacking either quantity
            // fails at this point. The residual text set below is also the cap the two text
            // watchers read.
            float ordinato = cv.getAsFloat("qtaOrdinataOriginale");
            float consegnato = cv.getAsFloat("qtaConsegnata");
            float risultato = ordinato - consegnato;

            if (risultato == risultato) {
                myHolder.txtResiduo.setText("" + risultato);
            } else {
                myHolder.txtResiduo.setText("" + risultato);
            }

            // A residual of zero or less marks the order as fully delivered: the ordered cell
            // turns green and both checkboxes are disabled.
            if (!(risultato > 0)) {
                myHolder.txtOrdinato.setBackgroundColor(Color.parseColor("#b9e3b8"));

                myHolder.checkConsegna.setEnabled(false);
                myHolder.checkRichiesta.setEnabled(false);
            } else {
                myHolder.txtOrdinato.setBackgroundColor(Color.parseColor("#f9f9f9"));
                myHolder.checkConsegna.setEnabled(true);
                myHolder.checkRichiesta.setEnabled(true);
            }

            // A pending approval overrides the residual check and disables both checkboxes.
            // Otherwise a positive residual enables them again.
            if (mostraStatoRichiesta) {
                myHolder.checkConsegna.setEnabled(false);
                myHolder.checkRichiesta.setEnabled(false);
            } else if (risultato > 0) {
                myHolder.checkConsegna.setEnabled(true);
                myHolder.checkRichiesta.setEnabled(true);
            }

            //abilitazione della checkbox richiesta in base ad apprSuRichiesta
            if (cv.getAsInteger("apprSuRichiesta") == 1) {
                myHolder.checkRichiesta.setEnabled(!mostraStatoRichiesta && risultato > 0);
            } else {
                myHolder.checkRichiesta.setEnabled(false);
            }

            //disabilita la checkbox richiesta per i ricambi con disponibilità
            if (cv.get("separatoreRicambi") != null && cv.getAsString("separatoreRicambi").equals("2")) { // se è un ricambio
                if (cv.get("disponibilita") != null && cv.getAsFloat("disponibilita") > 0) {
                    myHolder.checkRichiesta.setEnabled(false);
                }
            }

            //con valoreRichiesta
            abilitaListenerRichiesta = false;
            if (cv.get("valoreRichiesta") != null && cv.getAsBoolean("valoreRichiesta")) {
                myHolder.checkRichiesta.setChecked(true);
                //EditText
                if (cv.get("quantitaRichiesta") != null) {
                    // getAsFloat parses a stored String such as "6.0" and returns null when it
                    // cannot, in which case the field shows "null", which the watchers skip.
                    myHolder.editRichiesta.setText(cv.getAsFloat("quantitaRichiesta") + "");
                }
            } else {
                myHolder.checkRichiesta.setChecked(false);
                myHolder.editRichiesta.setText("");
            }
            abilitaListenerRichiesta = true;
            myHolder.checkRichiesta.setTag(position);

            // Same muting for the delivery checkbox. Here a stored "null" text is also shown as an
            // empty field.
            abilitaListenerConsegna = false;
            if (cv.get("valoreConsegna") != null && cv.getAsBoolean("valoreConsegna")) {
                myHolder.checkConsegna.setChecked(true);
                //EditText
                if (cv.get("quantitaConsegna") != null && (!cv.getAsString("quantitaConsegna").equals("null"))) {
                    myHolder.editConsegna.setText(cv.getAsFloat("quantitaConsegna") + "");
                } else {
                    myHolder.editConsegna.setText("");
                }
            } else {
                myHolder.checkConsegna.setChecked(false);
                myHolder.editConsegna.setText("");
            }
            abilitaListenerConsegna = true;
            // The tag is set after the checked state is restored, so the request listener only
            // ever reads a tag that matches this position.
            myHolder.checkConsegna.setTag(position);

            if (cv.get("separatoreRicambi") != null) {
                // Spare parts rows hide the attachment button but keep its space in the layout.
                // Other rows get the highlighted icon and a click handler only when they have a
                // non-null idFile.
                if (cv.getAsInteger("separatoreRicambi") == 2) {
                    myHolder.buttonAllegati.setVisibility(View.INVISIBLE);
                } else {
                    if (cv.containsKey("idFile") && cv.getAsInteger("idFile") != null) {
                        myHolder.buttonAllegati.setBackgroundResource(R.drawable.add_pick_selected);
                        myHolder.buttonAllegati.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Opens the attachments screen for this row's two detail ids,
                                // flagged as coming from the material list. The cast requires the
                                // adapter to have been built with an Activity context.
                                Intent i = new Intent(myContext, AllegatiAttivitaActivity.class);
                                i.putExtra("idAssApprovigionamentoOrdiniPrevDett", cv.getAsInteger("idAssApprovigionamentoOrdiniPrevDett"));
                                i.putExtra("idAssDistintaBaseOrdiniPrevDett", cv.getAsInteger("idAssDistintaBaseOrdiniPrevDett"));
                                i.putExtra("daListaMateriale", true);
                                ((Activity)myContext).startActivity(i);
                            }
                        });
                    }
                }
            }
        }
        return mView;
    }

    public void setListaMaterialeGestitaDaDettaglioOrdine(int mylistaMaterialeGestitaDaDettaglioOrdine) {
        listaMaterialeGestitaDaDettaglioOrdine = mylistaMaterialeGestitaDaDettaglioOrdine;
    }

    /**
     * Holds one row's child views, looked up once when the row is inflated and reached again
     * through the row's tag.
     */
    private class ViewHolder {
        TextView txtCodice;
        TextView txtDescrizione;
        TextView txtOrdinato;
        TextView txtConsegnato;
        TextView txtResiduo;
        CheckBox checkRichiesta;
        EditText editRichiesta;
        CheckBox checkConsegna;
        EditText editConsegna;
        TextView txtTempoFornitura;
        TextView txtDisponibilita;
        TextView txtGiacenza;
        LinearLayout linearTotale;
        LinearLayout linearResiduo;
        LinearLayout linearStatoRichiesta;
        TextView txtStatoRichiesta;
        TextView txtOrdinatoTitolo;
        LinearLayout linearInfo;
        LinearLayout linearColonnaRichiesta;
        Button buttonAllegati;
        TextView txtSeparatore;
        LinearLayout layoutSeparatore;
    }
}
