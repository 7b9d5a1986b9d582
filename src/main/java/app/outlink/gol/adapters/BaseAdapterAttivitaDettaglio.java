/*
 * Binds the rows of a master activity's detail list. Each ContentValues row is either a branch (it
 * carries a ramo key) or an activity, and getView fills one of two layouts and indents both by
 * tree level. User actions on a row write to the shared row list and to the local database through
 * DatabaseHandler. Completion and outcome changes also flag Attivita rows daSincronizzare,
 * completion changes recompute the master's state through _controllaChiusuraMaster, and checking a
 * branch cascades to the activities below it through _selezionaNodiRicorsivo. The play button
 * records timed intervals in StartStop and drives FloatingViewService. Other buttons open
 * attachment, material, history, map and extra-data screens.
 */
package app.outlink.gol.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.outlink.gol.AllegatiAttivitaActivity;
import app.outlink.gol.AttivitaDettaglioActivity;
import app.outlink.gol.FloatingViewService;
import app.outlink.gol.GOLActivity;
import app.outlink.gol.InserimentoManualeStartStop;
import app.outlink.gol.ListaMaterialeActivity;
import app.outlink.gol.MappaActivity;
import app.outlink.gol.PrelievoMateriale;
import app.outlink.gol.R;
import app.outlink.gol.RigheDettaglioSoggetti;
import app.outlink.gol.Sessione;
import app.outlink.gol.StatoSoggettoActivity;
import app.outlink.gol.TrasferimentoMateriale;
import app.outlink.gol.Utility;
import app.outlink.gol.tables.AssModelliDatiUlterioriAttivita;
import app.outlink.gol.tables.Attivita;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.DatiUlterioriAttivita;
import app.outlink.gol.tables.StartStop;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Extends BaseAdapter with two view types. Besides its two fields, the adapter keeps no per-row
 * state: everything lives in the row list and in the tags set on recycled views.
 */
public class BaseAdapterAttivitaDettaglio extends BaseAdapter {

    /**
     * Platform camera icon shown on the attachment image when presentiAllegati is not 1. It
     * replaces the selected-camera drawable that a recycled row may still carry.
     */
    private static final int img_ic_menu_camera = android.R.drawable.ic_menu_camera;
    /**
     * Request code sent with the overlay-permission settings screen, so the hosting activity can
     * recognise that result in onActivityResult.
     */
    private static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION = 2084;
    /**
     * Rows in display order, stored as passed in, so whoever holds the same list sees the changes.
     * Listeners change entries in place (Conclusa, EsitoAttivita, Annotazioni, extra-data
     * counters), and the positions stored in view tags index into this list.
     */
    private final ArrayList<ContentValues> myArrayListAttvita;
    /**
     * Used as a plain Context and, through casts below, as AttivitaDettaglioActivity, GOLActivity
     * and Activity. Those casts fail unless the adapter is created by an activity that is all of
     * these.
     */
    private Context myContext;

    /**
     * Keeps both references and does no work here. All reads from the rows and the database happen
     * later, in getView and in the listeners.
     */
    public BaseAdapterAttivitaDettaglio(Context context, ArrayList<ContentValues> listaAttivita) {
        myContext = context;
        myArrayListAttvita = listaAttivita;

    }

    /**
     * Binds one row: view type 0 inflates the branch layout and type 1 the activity layout, each
     * reusing a holder kept in the view tag. The tail then indents the shared container. Listeners
     * are set again on every bind, because a recycled view still carries the ones set for the row
     * it showed before.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Captured by the listeners below. The listeners that must follow recycling read their row
        // through a position tag instead.
        final ContentValues val=myArrayListAttvita.get(position);
        if(getItemViewType(position) == 0 )
        {
            //RAMO
            final ViewHolderRamo holder;
            // A recycled view always matches the current type, because ListView recycles per type
            // as split by getItemViewType.
            if (convertView == null) {
                convertView = LayoutInflater.from(myContext).inflate(R.layout.attivita_dett_ramo_singola, null);
                holder = new ViewHolderRamo();
                holder.textViewRamo=(TextView)convertView.findViewById(R.id.textViewSoggetto);
                holder.textViewSoggettoPadre=(TextView)convertView.findViewById(R.id.textViewSoggettoPadre);
                holder.checkBoxConclusa=(CheckBox)convertView.findViewById(R.id.checkBoxConclusa);
                holder.allegatiPresemti=(TextView)convertView.findViewById(R.id.textViewFileAllegati);
                holder.buttonMap=convertView.findViewById(R.id.buttonMap);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderRamo) convertView.getTag();
            }

            String idTestuale="";
            // Prefixes the textual id when present. For example, idTestuale A7 with nome Pump
            // gives 'A7 - Pump'; a null or empty id leaves just the name.
            if (val.getAsString("idTestuale") != null && !val.getAsString("idTestuale").equals("")) {
                idTestuale = val.getAsString("idTestuale") + " - ";
            }
            holder.textViewRamo.setText(idTestuale+val.getAsString("nome"));
            // The map button appears only when the parent subject has a map name. The map opens on
            // the parent subject, with this branch's subject as the starting point.
            if(val.get("nomeMappaPadre")!=null && !val.getAsString("nomeMappaPadre").equals("")){
                holder.buttonMap.setVisibility(View.VISIBLE);
                holder.buttonMap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent passingIntent = new Intent(myContext, MappaActivity.class);
                        passingIntent.putExtra("idSoggetto",val.getAsInteger("idSoggettoPadre"));
                        passingIntent.putExtra("idSoggettoPartenza",val.getAsInteger("idSoggetto"));
                        myContext.startActivity(passingIntent);
                    }
                });
            }else{
                holder.buttonMap.setVisibility(View.GONE);
            }
            // INVISIBLE rather than GONE keeps the line's space, so branch rows have the same
            // height with or without a parent.
            if(val.getAsString("SoggettoPadre")!=null){
                holder.textViewSoggettoPadre.setText(val.getAsString("SoggettoPadre"));
                holder.textViewSoggettoPadre.setVisibility(View.VISIBLE);
            }else{
                holder.textViewSoggettoPadre.setVisibility(View.INVISIBLE);
            }
            // A missing count or a count of '0' hides the label. Any other value is shown after
            // the localized attachments word.
            if(val.getAsString("numeroAllegati")!=null && !val.getAsString("numeroAllegati").equals("0")){
                holder.allegatiPresemti.setText(myContext.getString(R.string.allegati)+": "+val.getAsString("numeroAllegati"));
                holder.allegatiPresemti.setVisibility(View.VISIBLE);
            }else{
                holder.allegatiPresemti.setVisibility(View.GONE);
            }
            // The listener reads the row index from this tag when it fires, since the same
            // CheckBox may since have been rebound to another row.
            holder.checkBoxConclusa.setTag(position);
            // The keyed tag is NO while the state is set in code and SI afterwards. A listener
            // still attached from an earlier binding therefore fires only with NO and skips the
            // database branch below. A missing Conclusa shows as unchecked.
            if(val.getAsString("Conclusa")!=null) {
                holder.checkBoxConclusa.setTag(R.id.checkBoxConclusa,"NO");
                holder.checkBoxConclusa.setChecked(val.getAsString("Conclusa").equals("1"));
                holder.checkBoxConclusa.setTag(R.id.checkBoxConclusa,"SI");
            }else{
                holder.checkBoxConclusa.setTag(R.id.checkBoxConclusa,"NO");
                holder.checkBoxConclusa.setChecked(false);
                holder.checkBoxConclusa.setTag(R.id.checkBoxConclusa,"SI");
            }

            holder.checkBoxConclusa.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    //AGGIORNO SUL DB
                    if(isChecked) {
                        // The row's own Conclusa is updated before the guard, so programmatic
                        // changes also keep the list in step with the box.
                        myArrayListAttvita.get((Integer)buttonView.getTag()).put("Conclusa","1");
                    }
                    else{
                        myArrayListAttvita.get((Integer)buttonView.getTag()).put("Conclusa","0");
                    }
                    // Only a user change (tag SI) cascades. Every row is walked from the checked
                    // branch's subject downward, collecting the ids of the activities whose state
                    // was set.
                    if(buttonView.getTag(R.id.checkBoxConclusa).equals("SI")) {
                        ArrayList<Integer> listaId=new ArrayList<Integer>();
                        for (int x = 0; x < myArrayListAttvita.size(); x++) {
                            ContentValues value=myArrayListAttvita.get(x);
                            Integer idSoggetto=myArrayListAttvita.get((Integer)buttonView.getTag()).getAsInteger("idSoggetto");
                            _selezionaNodiRicorsivo(value,idSoggetto, isChecked,0,listaId);
                        }

                        // One update covers all collected ids, stamped with the current time, the
                        // session operator and daSincronizzare=1. Unchecking stores dataEvasione
                        // as the text null and EsitoAttivita 0.
                        DatabaseHandler db = new DatabaseHandler(myContext);

                        ContentValues updateValues=new ContentValues();
                        updateValues.put("daSincronizzare",1);
                        updateValues.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
                        updateValues.put("idOperatore", Sessione.getidContatto());
                        // Starts as '0' so the IN list is never empty. With listaId [5, 7], the
                        // loop builds '5,7,' and substring drops the last comma, giving 'in
                        // (5,7)'.
                        String idsImpactati="0";
                        if(isChecked) {
                            updateValues.put("Conclusa", "1");
                            updateValues.put("EsitoAttivita", "1");
                            updateValues.put("dataEvasione",  Utility.dataOraToNumber(Calendar.getInstance()));
                        }else{
                            updateValues.put("Conclusa", "0");
                            updateValues.put("EsitoAttivita", "0");
                            updateValues.put("dataEvasione",  "null");
                        }

                        if(listaId.size()>0) {
                            idsImpactati = "";
                            for (int c = 0; c < listaId.size(); c++) {
                                idsImpactati += listaId.get(c) + ",";
                            }
                            idsImpactati = idsImpactati.substring(0, idsImpactati.length() - 1);
                        }

                        // Limited to children of the master shown by the host activity. The
                        // master's own state is then recomputed from its children before the
                        // handler is closed and the list redrawn.
                        db.getReadableDatabase().update("Attivita", updateValues, " idAttivita in (" + idsImpactati + ") and idAttivitaMaster=" + ((AttivitaDettaglioActivity)myContext).getIdAttivita(), null);
                        _controllaChiusuraMaster(db);
                        db.close();
                        notifyDataSetChanged();
                    }

                }
            });
        }
        else {
            //ATTIVITA
            final ViewHolderAttivita holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(myContext).inflate(R.layout.attivita_dett_singola, null);
                holder = new ViewHolderAttivita();
                holder.textViewAttivita = (TextView) convertView.findViewById(R.id.textViewAttivita);
                holder.textViewSoggetto = (TextView) convertView.findViewById(R.id.textViewSoggetto);
                holder.textViewOre = (TextView) convertView.findViewById(R.id.textViewOre);
                holder.checkBoxConclusa = (CheckBox) convertView.findViewById(R.id.checkBoxConclusa);
                holder.checkBoxEsito = (CheckBox) convertView.findViewById(R.id.checkBoxEsito);
                holder.imageViewAllega = (ImageView) convertView.findViewById(R.id.imageViewAllegati);
                holder.buttonAllega = (FrameLayout) convertView.findViewById(R.id.buttonAllegati);
                holder.buttonDatiUlteriori = (FrameLayout) convertView.findViewById(R.id.buttonDatiUlteriori);
                holder.btnAnnotazioni = (ImageView) convertView.findViewById(R.id.btnAnnotazioni);
                holder.textViewAnnotazioni = (TextView) convertView.findViewById(R.id.textViewAnnotazioni);
                holder.imageViewDatiUlteriori = (ImageView) convertView.findViewById(R.id.imageViewDatiUlteriori);
                holder.buttonPlay = convertView.findViewById(R.id.buttonPlay);
                holder.buttonStorico = convertView.findViewById(R.id.buttonStorico);
                holder.imgPlay = (ImageView) convertView.findViewById(R.id.imgPlay);
                holder.iconaSoggetto = convertView.findViewById(R.id.iconaSoggetto);
                holder.buttonPrelievoMagazzino = convertView.findViewById(R.id.buttonPrelievoMagazzino);
                holder.imgPrelievoMagazzino = (ImageView) convertView.findViewById(R.id.imgPrelievoMagazzino);
                // The layout's original warehouse drawable is kept in this tag. A recycled row
                // that once showed the disabled icon can then be given it back when it is enabled
                // again.
                holder.imgPrelievoMagazzino.setTag(holder.imgPrelievoMagazzino.getDrawable());

                holder.buttonListaMateriale = convertView.findViewById(R.id.buttonListaMateriale);
                holder.imgListaMateriale = (ImageView) convertView.findViewById(R.id.imgListaMateriale);
                holder.hiddenPresentiRapportini = (TextView) convertView.findViewById(R.id.hiddenPresentiRapportini);
                holder.textViewNessunRapportinoAssociato = (TextView) convertView.findViewById(R.id.textViewNessunRapportinoAssociato);


                convertView.setTag(holder);
            } else {
                holder = (ViewHolderAttivita) convertView.getTag();
            }

            String codTicket="";
            // Besides null and empty, the literal text 'null' also counts as no ticket.
            if (val.getAsString("codTicket") != null && !val.getAsString("codTicket").equals("") && !val.getAsString("codTicket").equals("null")) {
                codTicket = val.getAsString("codTicket") + " - ";
            }
            holder.textViewAttivita.setText(codTicket+val.getAsString("Descrizione"));


            // The subject line shows only for a non-empty nome. An empty nomeCompleto is rebuilt
            // by Utility.generaNome from the subject id and the name.
            if(val.get("nome")!=null) {
                if (!val.getAsString("nome").equals("")) {
                    holder.textViewSoggetto.setVisibility(View.VISIBLE);
                    holder.iconaSoggetto.setVisibility(View.VISIBLE);

                    String nomeCompleto=val.getAsString("nomeCompleto");
                    if("".equals(nomeCompleto)) {
                        nomeCompleto=Utility.generaNome(val.getAsInteger("idSoggetto"), val.getAsString("nome"), myContext);
                    }

                    holder.textViewSoggetto.setText(myContext.getString(R.string.soggetto) + ": " + nomeCompleto);
                } else {
                    holder.textViewSoggetto.setVisibility(View.GONE);
                    holder.iconaSoggetto.setVisibility(View.GONE);
                }
            }else{
                holder.textViewSoggetto.setVisibility(View.GONE);
                holder.iconaSoggetto.setVisibility(View.GONE);
            }
            // Tapping the subject opens StatoSoggettoActivity for this row's idSoggetto.
            holder.textViewSoggetto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(myContext, StatoSoggettoActivity.class);
                    in.putExtra("idSoggetto", val.getAsInteger("idSoggetto"));
                    myContext.startActivity(in);
                }
            });
            holder.textViewOre.setText(myContext.getString(R.string.ore_previste)+": "+val.getAsString("Ore"));

            // Row-index tags that the listeners read at event time. imgPlay's tag is overwritten
            // further down with the start/stop state (0 or 1), so afterwards it no longer holds
            // the position.
            holder.checkBoxConclusa.setTag(position);
            holder.checkBoxEsito.setTag(position);
            holder.imageViewAllega.setTag(position);
            holder.buttonAllega.setTag(position);
            holder.buttonDatiUlteriori.setTag(position);
            holder.buttonPlay.setTag(position);
            holder.imgPlay.setTag(position);

            // The sibling views are stored on the Conclusa box, so its listener can reach them
            // from buttonView alone, without this holder.
            holder.checkBoxConclusa.setTag(R.id.checkBoxEsito,holder.checkBoxEsito);
            holder.checkBoxConclusa.setTag(R.id.textViewNessunRapportinoAssociato,holder.textViewNessunRapportinoAssociato);
            // Uses the same NO/SI guard as branch rows. The outcome box is visible only for a
            // concluded activity.
            if(val.getAsString("Conclusa")!=null) {

                holder.checkBoxConclusa.setTag(R.id.checkBoxConclusa,"NO");
                holder.checkBoxConclusa.setChecked(val.getAsString("Conclusa").equals("1"));
                holder.checkBoxConclusa.setTag(R.id.checkBoxConclusa,"SI");
                if (val.getAsString("Conclusa").equals("1")) {
                    holder.checkBoxEsito.setVisibility(View.VISIBLE);
                } else {
                    holder.checkBoxEsito.setVisibility(View.INVISIBLE);
                }
            }else{
                holder.checkBoxConclusa.setTag(R.id.checkBoxConclusa,"NO");
                holder.checkBoxConclusa.setChecked(false);
                holder.checkBoxConclusa.setTag(R.id.checkBoxConclusa,"SI");
                holder.checkBoxEsito.setVisibility(View.INVISIBLE);
            }
            // The outcome listener is detached before setChecked, so restoring the stored value
            // writes nothing to the database. It is attached again further down.
            holder.checkBoxEsito.setOnCheckedChangeListener(null);
            if(val.getAsString("EsitoAttivita")!=null) {
                holder.checkBoxEsito.setChecked(val.getAsString("EsitoAttivita").equals("1"));
            }else {
                holder.checkBoxEsito.setChecked(false);
            }


            // Request code 0 and the position extra let the hosting activity refresh the right row
            // when the attachments screen returns.
            holder.buttonAllega.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent in = new Intent(myContext, AllegatiAttivitaActivity.class);
                    in.putExtra("idAttivita",myArrayListAttvita.get((Integer) view.getTag()).getAsInteger("idAttivita"));
                    in.putExtra("position",(int) (Integer) view.getTag());
                    ((Activity)myContext).startActivityForResult(in,0);
                }
            });
            holder.checkBoxConclusa.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {


                    // Changes made in code while binding carry the NO tag and are ignored
                    // entirely.
                    if(buttonView.getTag(R.id.checkBoxConclusa) != null && buttonView.getTag(R.id.checkBoxConclusa).equals("NO")){
                        //modifica fatta da getView, non eseguo nessuna azione

                    }else {
                        //AGGIORNO SUL DB
                        boolean suppressSalvataggio = false;
                        // Checking is refused when Utility.controllaInserimentoDatiUlteriori
                        // returns true for the activity. The box is then unchecked again, which
                        // re-enters this listener with isChecked false and stores Conclusa 0
                        // through that path.
                        if (isChecked) {
                            suppressSalvataggio = Utility.controllaInserimentoDatiUlteriori(myContext, myArrayListAttvita.get((Integer) buttonView.getTag()).getAsInteger("idAttivita"));
                            if (!suppressSalvataggio) {
                                // Checking also ticks the outcome box. The outcome box's own
                                // listener then records EsitoAttivita 1 for this row.
                                myArrayListAttvita.get((Integer) buttonView.getTag()).put("Conclusa", "1");
                                ((CheckBox) buttonView.getTag(R.id.checkBoxEsito)).setVisibility(View.VISIBLE);
                                ((CheckBox) buttonView.getTag(R.id.checkBoxEsito)).setChecked(true);
                            } else {
                                buttonView.setChecked(false);
                            }
                        } else {
                            myArrayListAttvita.get((Integer) buttonView.getTag()).put("Conclusa", "0");
                            ((CheckBox) buttonView.getTag(R.id.checkBoxEsito)).setVisibility(View.INVISIBLE);
                        }

                        // The write runs off the UI thread and reads Conclusa back from the list,
                        // using the index passed to execute. A value of 1 also stamps
                        // dataEvasione, while any other value stores the text null. The master's
                        // state is rechecked afterwards.
                        AsyncTask<Integer, Integer, String> eseguiUpdate = new AsyncTask<Integer, Integer, String>() {
                            @Override
                            protected String doInBackground(Integer... params) {
                                DatabaseHandler db = new DatabaseHandler(myContext);
                                ContentValues aggValues = new ContentValues();
                                aggValues.put("daSincronizzare", 1);
                                aggValues.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
                                aggValues.put("idOperatore", Sessione.getidContatto());
                                aggValues.put("Conclusa", myArrayListAttvita.get(params[0]).getAsInteger("Conclusa"));
                                if (myArrayListAttvita.get(params[0]).getAsInteger("Conclusa") == 1) {
                                    aggValues.put("dataEvasione", Utility.dataOraToNumber(Calendar.getInstance()));
                                } else {
                                    aggValues.put("dataEvasione", "null");
                                }
                                ContentValues ricercaCondizione=new ContentValues();
                                ricercaCondizione.put("idAttivita", myArrayListAttvita.get(params[0]).getAsInteger("idAttivita"));
                                db.update(new Attivita(), aggValues, ricercaCondizione);
                                _controllaChiusuraMaster(db);
                                db.close();

                                return "";
                            }
                        };

                        if (!suppressSalvataggio) {
                            // Skipped when completion was refused above, because the nested call
                            // caused by setChecked(false) has already written Conclusa 0.
                            eseguiUpdate.execute((Integer) buttonView.getTag());
                        }
                        // For activities with no linked reports, a concluded state shows the 'no
                        // report associated' notice and unchecking hides it. isChecked() reflects
                        // any rollback done above.
                        if(myArrayListAttvita.get((Integer) buttonView.getTag()).getAsInteger("presentiRapportini")==0){
                            TextView textViewNessunRapportinoAssociato=(TextView)buttonView.getTag(R.id.textViewNessunRapportinoAssociato);
                            if(buttonView.isChecked()){
                                textViewNessunRapportinoAssociato.setVisibility(View.VISIBLE);
                            }else{
                                textViewNessunRapportinoAssociato.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });
            // The StartStop intervals and the subject-history record are read on each bind, to set
            // the play icon and the history button.
            final DatabaseHandler db = new DatabaseHandler(myContext);
            ArrayList<ContentValues> listaStartStop = db.eseguiQuery("select idStartStop,oraStart,oraStop from StartStop where idAttivita = " + val.getAsInteger("idAttivita"), null);

            ContentValues record = db.getRecord("select * from VistaRigheDettaglioSoggetti where idAttivita = " + val.getAsInteger("idAttivita"));

            // The history button appears only when VistaRigheDettaglioSoggetti has a row for this
            // activity. It opens the history for the row's subject.
            if(record!=null){
                holder.buttonStorico.setVisibility(View.VISIBLE);
                holder.buttonStorico.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent in = new Intent(myContext, RigheDettaglioSoggetti.class);
                        in.putExtra("idSoggetto", val.getAsInteger("idSoggetto"));
                        myContext.startActivity(in);
                    }
                });
            }else{
                holder.buttonStorico.setVisibility(View.GONE);
            }
            db.close();

            // An interval with a start and no stop means timing is running: the stop icon and tag
            // 1 are set, and the loop ends by jumping i to the size. When every interval is
            // closed, the start icon and tag 0 remain.
            if (listaStartStop.size() > 0) {
                for (int i = 0; i < listaStartStop.size(); i++) {
                    if (listaStartStop.get(i).get("oraStop")==null && listaStartStop.get(i).get("oraStart")!=null) {
                        holder.imgPlay.setImageResource(R.drawable.stop);
                        holder.imgPlay.setTag(1);
                        i = listaStartStop.size();
                    } else {
                        holder.imgPlay.setImageResource(R.drawable.start);
                        holder.imgPlay.setTag(0);
                    }
                }
            } else {
                holder.imgPlay.setImageResource(R.drawable.start);
                holder.imgPlay.setTag(0);
            }

            // Warehouse picking is shown when mostraSezioneListaMateriale is 1, and enabled only
            // if rigaListaMaterialeAttivita is positive. Otherwise the disabled icon replaces the
            // drawable that the tag keeps.
            if(val.getAsInteger("mostraSezioneListaMateriale") == 1) {
                holder.buttonPrelievoMagazzino.setVisibility(View.VISIBLE);
                if(val.getAsInteger("rigaListaMaterialeAttivita")>0) {
                    holder.buttonPrelievoMagazzino.setEnabled(true);
                    holder.imgPrelievoMagazzino.setImageDrawable((Drawable) holder.imgPrelievoMagazzino.getTag());
                    holder.buttonPrelievoMagazzino.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String listaElementiPrelevamento[]=null;
                            // Maintenance mode offers two choices, otherwise three. The handler
                            // maps indices the same way in both cases, so in maintenance mode the
                            // first choice also opens picking as per cantiere and the second opens
                            // a transfer.
                            if(Utility.isManutenzione(myContext)){
                                listaElementiPrelevamento=new String[2];
                                listaElementiPrelevamento[0]=myContext.getString(R.string.prelievo_per_rapportino);
                                listaElementiPrelevamento[1]=myContext.getString(R.string.trasferimento);
                            }else{
                                listaElementiPrelevamento=new String[3];
                                listaElementiPrelevamento[0] = myContext.getString(R.string.per_cantiere);
                                listaElementiPrelevamento[1] = myContext.getString(R.string.per_cambio_deposito);
                                listaElementiPrelevamento[2] = myContext.getString(R.string.per_lavorazione);
                            }
                            Utility.mostraSelezioneDialog(myContext.getString(R.string.prelievo_materiale_magazzino), listaElementiPrelevamento, myContext, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int sButton) {
                                    // Indices 0 and 2 both open PrelievoMateriale and differ only
                                    // in tipoPrelievo; index 1 opens TrasferimentoMateriale. Each
                                    // passes arrivoDaAttivita 1 and the activity id.
                                    if (sButton == 0) {
                                        Intent in = new Intent(myContext, PrelievoMateriale.class);
                                        in.putExtra("tipoPrelievo", "per cantiere");
                                        in.putExtra("arrivoDaAttivita", 1);
                                        in.putExtra("idAttivita",val.getAsInteger("idAttivita"));
                                        myContext.startActivity(in);
                                    }
                                    if (sButton == 1) {
                                        Intent in = new Intent(myContext, TrasferimentoMateriale.class);
                                        in.putExtra("arrivoDaAttivita", 1);
                                        in.putExtra("idAttivita",val.getAsInteger("idAttivita"));
                                        myContext.startActivity(in);
                                    }
                                    if (sButton == 2) {
                                        Intent in = new Intent(myContext, PrelievoMateriale.class);
                                        in.putExtra("tipoPrelievo", "per lavorazione");
                                        in.putExtra("arrivoDaAttivita", 1);
                                        in.putExtra("idAttivita",val.getAsInteger("idAttivita"));
                                        myContext.startActivity(in);
                                    }
                                }
                            });
                        }
                    });
                }else{
                    holder.buttonPrelievoMagazzino.setEnabled(false);
                    holder.imgPrelievoMagazzino.setImageResource(R.drawable.warehouse_dis);
                }
            } else {
                holder.buttonPrelievoMagazzino.setVisibility(View.GONE);
            }

            // Defaults to 0 when the row has no assigned operator. It is copied into a final local
            // so the click listener can capture it.
            int idOperatoreAssegnato=0;
            if(val.get("idOperatoreAttivita")!=null) {
                idOperatoreAssegnato=val.getAsInteger("idOperatoreAttivita");
            }
            // Uses the same visibility rule as the warehouse button, but enabling depends on
            // rigaListaMateriale.
            if(val.getAsInteger("mostraSezioneListaMateriale") == 1) {
                holder.buttonListaMateriale.setVisibility(View.VISIBLE);
                if(val.getAsInteger("rigaListaMateriale")>0) {
                    holder.buttonListaMateriale.setEnabled(true);
                    holder.imgListaMateriale.setImageResource(R.drawable.letter_l);
                    final int idOperatoreAssegnatoFinal=idOperatoreAssegnato;
                    holder.buttonListaMateriale.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent in = new Intent(myContext, ListaMaterialeActivity.class);
                            in.putExtra("idOrdinePreventivoDettaglio", val.getAsInteger("idOrdinePreventivoDettaglio"));
                            in.putExtra("idAttivita",val.getAsInteger("idAttivita"));
                            in.putExtra("idAnagrafica", val.getAsInteger("idAnagrafica"));
                            in.putExtra("idOperatoreAssegnato", idOperatoreAssegnatoFinal);
                            myContext.startActivity(in);
                        }
                    });
                }else{
                    holder.buttonListaMateriale.setEnabled(false);
                    holder.imgListaMateriale.setImageResource(R.drawable.letter_l_dis);
                }
            } else {
                holder.buttonListaMateriale.setVisibility(View.GONE);
            }

            // When the host activity disables start/stop for child activities, the button only
            // shows a toast.
            if(((AttivitaDettaglioActivity)myContext).isStartStopFiglieAttivo()) {
                holder.buttonPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String gpsLat="";String gpsLon="";
                        //CONTROLLO PERMESSI
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(myContext)) {
                            String testoEspanso=myContext.getResources().getString(R.string.avviso_permesso)+"\n"+myContext.getResources().getString(R.string.avviso_permesso2)+"\n\n"+myContext.getResources().getString(R.string.avviso_permesso3)+ "\n\n" +myContext.getResources().getString(R.string.avviso_permesso4);
                            Utility.mostraConfermaDialogTreVoci(myContext.getString(R.string.attenzione), testoEspanso, myContext, myContext.getString(R.string.accetta), myContext.getString(R.string.rifiuta), myContext.getString(R.string.info), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Accept opens the system overlay settings for this package.
                                    // Info first shows an explanation whose Continue button leads
                                    // to the same screen. Reject does nothing.
                                    if (i == DialogInterface.BUTTON_POSITIVE) {
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + myContext.getPackageName()));
                                        ((Activity) myContext).startActivityForResult(intent, CODE_DRAW_OVER_OTHER_APP_PERMISSION);
                                    }
                                    if (i == DialogInterface.BUTTON_NEUTRAL) {
                                        //mostro finestra informazioni
                                        AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
                                        builder.setView(LayoutInflater.from(myContext).inflate(R.layout.alert_permessi_info, null));
                                        builder.setPositiveButton(myContext.getResources().getString(R.string.continua), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface alertDialog2, int id) {
                                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + myContext.getPackageName()));
                                                ((Activity) myContext).startActivityForResult(intent, CODE_DRAW_OVER_OTHER_APP_PERMISSION);
                                            }
                                        });
                                        builder.setNegativeButton(myContext.getResources().getString(R.string.annulla), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface alertDialog2, int id) {
                                                //do nothing
                                            }
                                        });
                                        final AlertDialog dialogInfo = builder.create();
                                        dialogInfo.show();
                                        // Sets a fixed window size in pixels, called after show()
                                        // on the shown dialog's window.
                                        dialogInfo.getWindow().setLayout(1100, 1000);
                                    }
                                }
                            });
                            //FINE CONTROLLO PERMESSI

                        }else {//permesso già garantito
                            // The position comes only from the last known GPS fix; no fresh fix is
                            // requested. A missing fix or a SecurityException shows a toast and
                            // leaves both strings empty, so the stored gps text becomes ','.
                            LocationManager locationManager = (LocationManager) myContext.getSystemService(Context.LOCATION_SERVICE);
                            try {
                                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                if (location == null) {
                                    Toast.makeText(myContext, myContext.getResources().getString(R.string.gps_mancante), Toast.LENGTH_LONG).show();
                                } else {
                                    gpsLat = "" + location.getLatitude();
                                    gpsLon = "" + location.getLongitude();
                                }
                            } catch (SecurityException e) {
                                Toast.makeText(myContext, myContext.getResources().getString(R.string.gps_mancante), Toast.LENGTH_LONG).show();
                            }

                            // The tap time, used when closing intervals. A new start takes its own
                            // time later, when the user makes a choice.
                            final Calendar dataAttuale = Calendar.getInstance();
                            DatabaseHandler db = new DatabaseHandler(myContext);
                            // Reads the 0/1 state stored on imgPlay, either while binding or by
                            // the previous tap.
                            int start0Stop1 = (Integer) holder.imgPlay.getTag();
                            // The rounding step defaults to 15. It is replaced by the company's
                            // arrotondaOrarioAttivita when that value is present and non-zero, and
                            // Utility.arrotondaValoriString uses it for the printable start and
                            // stop values.
                            int arrotondamento = 15;
                            ContentValues record = db.getRecord("select arrotondaOrarioAttivita from Ditta_ParametriOrario where idDitta = " + Sessione.getIdDitta());
                            if (record != null) {
                                if (record.get("arrotondaOrarioAttivita") != null && record.getAsInteger("arrotondaOrarioAttivita") != 0) {
                                    arrotondamento = record.getAsInteger("arrotondaOrarioAttivita");
                                }
                            }
                            if (start0Stop1 == 1) {
                                //allora fare lo stop
                                long durataSecondi = 0;
                                // Measures from this activity's open interval. If none is found,
                                // the duration stays 0 and the delete branch runs.
                                record = db.getRecord("select oraStart from StartStop where idAttivita = " + val.getAsInteger("idAttivita") + " and oraStop is null");
                                if (record != null) {
                                    long start = Utility.numberToDataOraCalendar(record.getAsLong("oraStart")).getTimeInMillis();
                                    long adesso = dataAttuale.getTimeInMillis();
                                    // This value is in seconds. 45,000 ms gives
                                    // 45 and the open interval is deleted; 90,000 ms gives 90 and
                                    // the interval is closed. Anything under 60 s is never kept.
                                    durataSecondi = (adesso - start) / 1000;
                                }
                                // This looks up this activity's open interval. Its
                                // id drives the duration calculation and the duplicate removal
                                // below.
                                record = db.getRecord("select * from StartStop where idAttivita = " + val.getAsInteger("idAttivita") + " and oraStart is not null and oraStop is null");
                                // Set to 0 when no open interval exists for the activity.
                                int idStartStop=record!=null ? record.getAsInteger("idStartStop") : 0;
                                // At 60 seconds or more, the interval is closed with the tap time,
                                // the gps text and the rounded print value. durataMinuti then
                                // comes from Utility.calcolaDurataStartStop, and duplicates of
                                // that interval are removed.
                                if (durataSecondi > 59) {
                                    //calcolare il valore arrotondato da normalizzare/stampare
                                    String dataStampaStop=Utility.arrotondaValoriString(arrotondamento, 0, 0, false, dataAttuale);
                                    db.getReadableDatabase().execSQL("Update StartStop set oraStop='" + Utility.dataOraToNumber(dataAttuale) + "',gpsStop = '" + gpsLat + "," + gpsLon + "',valorePerStampaStop='"+dataStampaStop+"' where idAttivita = " + val.getAsInteger("idAttivita") + " and oraStop is null");
                                    int durata=Utility.calcolaDurataStartStop(val.getAsInteger("idAttivita"), myContext,idStartStop, 0);
                                    db.getReadableDatabase().execSQL("Update StartStop set durataMinuti = "+durata+" where idStartStop = "+idStartStop);
                                    Utility.checkAndRemoveDuplicatesStartStop(myContext,idStartStop);
                                } else {
                                    //non si è arrivati ad almeno un minuto
                                    db.getReadableDatabase().execSQL("Delete from StartStop where idAttivita = " + val.getAsInteger("idAttivita") + " and oraStop is null");
                                }
                                // The row icon, the session flag and the floating timer service
                                // are reset, and the host's menu is reloaded.
                                holder.imgPlay.setImageResource(R.drawable.start);
                                holder.imgPlay.setTag(0);
                                Sessione.setRegistrazione(0);

                                // stop the service if in case it was running.
                                Intent serv = new Intent(myContext, FloatingViewService.class);
                                myContext.stopService(serv);
                                ((GOLActivity) myContext).ricaricaMenu();
                            } else {
                                //allora fare lo start
                                record = db.getRecord("select * from StartStop where oraStart is not null and oraStop is null");
                                if (record != null) {
                                    int idStartStop = record.getAsInteger("idStartStop");
                                    long durataSecondi = 0;
                                    // The duration is measured from that interval's own start,
                                    // which may belong to a different activity.
                                    record = db.getRecord("select oraStart from StartStop where idStartStop = " + idStartStop);
                                    if (record != null) {
                                        long start = Utility.numberToDataOraCalendar(record.getAsLong("oraStart")).getTimeInMillis();
                                        long adesso = dataAttuale.getTimeInMillis();
                                        durataSecondi = (adesso - start) / 1000;
                                    }
                                    if (durataSecondi > 59) {
                                        //calcolare il valore arrotondato da normalizzare/stampare
                                        String dataStampaStop=Utility.arrotondaValoriString(arrotondamento, 0, 0, false, dataAttuale);
                                        db.getReadableDatabase().execSQL("Update StartStop set oraStop='" + Utility.dataOraToNumber(dataAttuale) + "',gpsStop = '" + gpsLat + "," + gpsLon + "',valorePerStampaStop='"+dataStampaStop+"' where idStartStop = " + idStartStop);
                                        int durata=Utility.calcolaDurataStartStop(val.getAsInteger("idAttivita"), myContext,idStartStop, 0);
                                        db.getReadableDatabase().execSQL("Update StartStop set durataMinuti = "+durata+" where idStartStop = "+idStartStop);
                                        Utility.checkAndRemoveDuplicatesStartStop(myContext,idStartStop);
                                    } else {
                                        //non si è arrivati ad almeno un minuto
                                        db.getReadableDatabase().execSQL("Delete from StartStop where idStartStop = " + idStartStop);
                                    }
                                }
                                //dialog SCELTA TIPO LAVORAZIONE
                                String listaElementi[] = new String[2];
                                // The choice dialog is asynchronous, so notifyDataSetChanged and
                                // db.close below run before the user answers. The Work branch
                                // opens its own handler.
                                listaElementi[0] = myContext.getString(R.string.work);
                                listaElementi[1] = myContext.getString(R.string.manual);
                                final int arrotondamentoFinal = arrotondamento;
                                final String gpsLatFinal = gpsLat;
                                final String gpsLonFinal = gpsLon;
                                Utility.mostraSelezioneDialog(myContext.getString(R.string.seleziona_tipo_start_stop),
                                        listaElementi, myContext, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int sButton) {
                                                // Work inserts a new StartStop row with the next id,
                                                // the operator and the rounded start value. An
                                                // exception from the insert is caught, and the steps
                                                // after it still run.
                                                if (sButton == 0) {
                                                    //LAVORO
                                                    DatabaseHandler db = null;
                                                    Calendar dataAttuale= Calendar.getInstance();
                                                    String valorePerStampaStart=Utility.arrotondaValoriString(arrotondamentoFinal, 0, 0, true, dataAttuale);
                                                    try {
                                                        db = new DatabaseHandler(myContext);
                                                        ContentValues val1 = new ContentValues();
                                                        val1.put("idStartStop", db.getProssimoId(new StartStop()));
                                                        val1.put("oraStart", Utility.dataOraToNumber(dataAttuale));
                                                        val1.put("gpsStart", gpsLatFinal + "," + gpsLonFinal);
                                                        val1.put("idAttivita", val.getAsInteger("idAttivita"));
                                                        val1.put("idOperatore", Sessione.getidContatto());
                                                        val1.put("valorePerStampaStart",  valorePerStampaStart);
                                                        db.insert(new StartStop(), val1);
                                                    } catch (Exception e) {

                                                    } finally {
                                                        if (db != null) {
                                                            db.close();
                                                        }
                                                    }

                                                    // Tag 1 makes the next tap on this row take the stop
                                                    // path.
                                                    holder.imgPlay.setImageResource(R.drawable.stop);
                                                    holder.imgPlay.setTag(1);
                                                    Sessione.setRegistrazione(1);

                                                    Intent svc = new Intent(myContext, FloatingViewService.class);
                                                    svc.putExtra("idAttivita", val.getAsInteger("idAttivita"));
                                                    // On API 26 and later the timer service is started
                                                    // with startForegroundService.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        myContext.startForegroundService(svc);
                                                    } else {
                                                        myContext.startService(svc);
                                                    }

                                                    ((GOLActivity) myContext).ricaricaMenu();
                                                } else if (sButton == 1) {
                                                    Intent in = new Intent(myContext, InserimentoManualeStartStop.class);
                                                    in.putExtra("idAttivita", val.getAsInteger("idAttivita"));
                                                    in.putExtra("arrotondamento", arrotondamentoFinal);
                                                    myContext.startActivity(in);
                                                }
                                            }
                                        });
                            }
                            notifyDataSetChanged();
                            db.close();
                        }
                    }
                });
            }else{
                holder.buttonPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(myContext,R.string.messaggio_start_stop_disabilitato_figlie,Toast.LENGTH_LONG).show();
                    }
                });
            }

            // Stores the new outcome in the list first, then writes EsitoAttivita off the UI
            // thread for the row index in the tag. It changes neither Conclusa nor the master.
            holder.checkBoxEsito.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    AsyncTask<Integer, Integer, String> eseguiUpdate = new AsyncTask<Integer, Integer, String>() {
                        @Override
                        protected String doInBackground(Integer... params) {
                            DatabaseHandler db = new DatabaseHandler(myContext);
                            ContentValues aggValues = new ContentValues();
                            aggValues.put("daSincronizzare", 1);
                            aggValues.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
                            aggValues.put("idOperatore", Sessione.getidContatto());
                            aggValues.put("EsitoAttivita", myArrayListAttvita.get(params[0]).getAsInteger("EsitoAttivita"));
                            ContentValues ricercaCondizione=new ContentValues();
                            ricercaCondizione.put("idAttivita", myArrayListAttvita.get(params[0]).getAsInteger("idAttivita"));
                            db.update(new Attivita(), aggValues, ricercaCondizione);
                            db.close();

                            return "";
                        }
                    };
                    //AGGIORNO SUL DB
                    if (isChecked) {
                        myArrayListAttvita.get((Integer) buttonView.getTag()).put("EsitoAttivita", "1");

                    } else {
                        myArrayListAttvita.get((Integer) buttonView.getTag()).put("EsitoAttivita", "0");
                    }
                    eseguiUpdate.execute((Integer) buttonView.getTag());

                }
            });

            // Cleared on each bind, so a recycled view does not keep the menu of a row that had
            // saved extra data.
            holder.buttonDatiUlteriori.setOnLongClickListener(null);
            // datiUlteriori > 0 means the activity has extra-data rows. datiUlterioriIns > 0 also
            // selects the filled icon and adds a long-press menu to delete or rebuild them.
            if(val.getAsInteger("datiUlteriori") > 0){
                if(val.getAsInteger("datiUlterioriIns") > 0) {
                    holder.imageViewDatiUlteriori.setImageResource(R.drawable.test_report_plus2);
                    holder.buttonDatiUlteriori.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            if(val.getAsInteger("datiUlterioriIns") > 0){
                                final String listaElementiPrelevamento[]=new String[2];
                                listaElementiPrelevamento[0]=myContext.getString(R.string.elimina_test_report);
                                listaElementiPrelevamento[1]=myContext.getString(R.string.modifica_test_report);
                                Utility.mostraSelezioneDialog("", listaElementiPrelevamento, myContext, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int sButton) {
                                        // Delete removes the activity's rows from both extra-data
                                        // tables. It then resets both counters in the row to 0, so
                                        // the next bind shows the disabled icon.
                                        if(sButton==0){
                                            DatabaseHandler db = new DatabaseHandler(myContext);
                                            ContentValues datiDaEliminare = new ContentValues();
                                            datiDaEliminare.put("idAttivita", val.getAsInteger("idAttivita"));
                                            db.delete(new DatiUlterioriAttivita().getNomeTabella(), datiDaEliminare);
                                            datiDaEliminare = new ContentValues();
                                            datiDaEliminare.put("idAttivita", val.getAsInteger("idAttivita"));
                                            db.delete(new AssModelliDatiUlterioriAttivita().getNomeTabella(), datiDaEliminare);
                                            db.close();
                                            val.remove("datiUlteriori");
                                            val.remove("datiUlterioriIns");
                                            val.put("datiUlteriori", 0);
                                            val.put("datiUlterioriIns", 0);
                                            notifyDataSetChanged();
                                        }
                                        if(sButton==1){
                                            // Modify goes through the model selection, which adds
                                            // a new report number when the activity already has a
                                            // report.
                                            _selezionaModelloDatoUlteriore(val,myContext);
                                        }
                                    }
                                });

                                return true;
                            }
                            return false;
                        }
                    });
                }else{
                    holder.imageViewDatiUlteriori.setImageResource(R.drawable.test_report);
                }
                // A tap opens the extra-data window for the activity id, if the row has one.
                holder.buttonDatiUlteriori.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(val.containsKey("idAttivita")) {
                            Utility.apriFinestraDatiUletriori(myContext, val.getAsInteger("idAttivita"));
                        }
                    }
                });
            }else{
                // Without extra data, the button offers to create it. An activity with a negative
                // id gets a dialog asking for synchronization instead of the model choice.
                holder.imageViewDatiUlteriori.setImageResource(R.drawable.test_report_dis_plus2);
                holder.buttonDatiUlteriori.setVisibility(View.VISIBLE);
                holder.buttonDatiUlteriori.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(val.getAsInteger("idAttivita")<0) {
                            //SINCRONIZZAZIONE NECESSARIA
                            Utility.mostraDialog(myContext.getString(R.string.attenzione),myContext.getString(R.string.sincronizzazione_necessaria),myContext,"OK");
                        }else{
                            _selezionaModelloDatoUlteriore(val,myContext);
                        }
                    }
                });
            }

            if(val.getAsString("Annotazioni")!=null){
                holder.textViewAnnotazioni.setText(val.getAsString("Annotazioni"));
            }else{
                holder.textViewAnnotazioni.setText("");
            }
            // Both annotation views carry the position, so _mostraFinestraAnnotazione can find the
            // row.
            holder.textViewAnnotazioni.setTag(position);
            holder.btnAnnotazioni.setTag(position);
            holder.btnAnnotazioni.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _mostraFinestraAnnotazione(view);
                }
            });
            holder.textViewAnnotazioni.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _mostraFinestraAnnotazione(view);
                }
            });
            // A hidden field that keeps the report count as text.
            holder.hiddenPresentiRapportini.setText(val.getAsInteger("presentiRapportini").toString());

            if(val.containsKey("presentiAllegati") && val.getAsInteger("presentiAllegati")==1){
                holder.imageViewAllega.setImageResource(R.drawable.fotocamera_sel);
            }else{
                holder.imageViewAllega.setImageResource(img_ic_menu_camera);
            }
            //per questa ditta le ore previste non vengono mostrate
            if(Sessione.getAppSettingsDitta().equals("Mion")){
                holder.textViewOre.setVisibility(View.INVISIBLE);
            }
        }
        // Indents by tree level, capped at 5. Level 7 becomes 5, giving a 50 px left margin for a
        // branch and 60 px for an activity, one step deeper than its branch.
        LinearLayout container=(LinearLayout)convertView.findViewById(R.id.container);
        Integer level=val.getAsInteger("livello");
        if(level>5){
            level=5;
        }
        if(getItemViewType(position)==0){   //ramo
            ((FrameLayout.LayoutParams)container.getLayoutParams()).leftMargin=level * 10;
        }else {
            ((FrameLayout.LayoutParams)container.getLayoutParams()).leftMargin=level * 10 + 10;
        }


        return convertView;
    }

    /**
     * Counts the open children (Conclusa=0) of the master shown by the host. Zero marks the master
     * concluded with state H and the current time. Any other count, or no result, reopens it with
     * state A and dataEvasione as the text null. For example, 3 children with 2 concluded give
     * aperte 1, so the master is reopened. The caller owns db and closes it.
     */
    private void _controllaChiusuraMaster(DatabaseHandler db){
        ContentValues record = db.getRecord("Select count(*) as aperte from Attivita where idAttivitaMaster=" + ((AttivitaDettaglioActivity)myContext).getIdAttivita() + " and Conclusa=0");

        ContentValues updateValues=new ContentValues();
        updateValues.put("daSincronizzare",1);
        updateValues.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
        updateValues.put("idOperatore", Sessione.getidContatto());
        if(record!=null&& record.getAsInteger("aperte")==0){
            updateValues.put("dataEvasione", Utility.dataOraToNumber(Calendar.getInstance()));
            updateValues.put("Conclusa", "1");
            updateValues.put("statoAttivita", "H");
        }else{
            updateValues.put("dataEvasione", "null");
            updateValues.put("Conclusa", "0");
            updateValues.put("statoAttivita", "A");
        }
        db.getReadableDatabase().update("Attivita", updateValues, " idAttivita=" + ((AttivitaDettaglioActivity)myContext).getIdAttivita(), null);
    }

    /**
     * Walks the flat list as a tree keyed by subject ids. An activity row whose idSoggetto matches
     * gets Conclusa and EsitoAttivita set, and its idAttivita is added to listaId, unless it is
     * being checked with datiUlterioriMancanti > 0. A branch whose idSoggettoPadre matches gets
     * Conclusa set, and the whole list is scanned again with that branch's own idSoggetto. For
     * example, checking subject 10 adds activity X (subject 10), marks branch 20 (parent 10), then
     * adds activity Y (subject 20).
     */
    private void _selezionaNodiRicorsivo(ContentValues nodo, Integer idSoggetto, boolean isChecked, int datiUlterioriObbligatori, ArrayList<Integer> listaId) {
        if(!nodo.containsKey("ramo") && nodo.getAsInteger("idSoggetto").equals(idSoggetto)) {
            //è da impostare, la recursione è terminata (è una foglia, un'attività)
            if(isChecked) {
                if(nodo.getAsInteger("datiUlterioriMancanti")>0){
                    datiUlterioriObbligatori++;
                    return;
                }else{
                    nodo.put("Conclusa", "1");
                    nodo.put("EsitoAttivita", "1");
                }
            }
            else {
                nodo.put("Conclusa", "0");
                nodo.put("EsitoAttivita", "0");
            }
            listaId.add(nodo.getAsInteger("idAttivita"));
        }
        if(nodo.containsKey("ramo") && nodo.get("idSoggettoPadre")!=null && nodo.getAsInteger("idSoggettoPadre").equals(idSoggetto)) {
            //è un ramo figlio: lo imposto e proseguo la recursione sui suoi nodi
            if(isChecked) {
                nodo.put("Conclusa", "1");
            }
            else{
                nodo.put("Conclusa", "0");
            }

            for(int x=0; x<myArrayListAttvita.size();x++){
                _selezionaNodiRicorsivo(myArrayListAttvita.get(x), nodo.getAsInteger("idSoggetto"), isChecked,datiUlterioriObbligatori, listaId);
            }
        }

    }

    public long getItemId(int position) {
        return position;
    }
    /**
     * Returns 0 for branch rows (ramo key present) and 1 for activities. It must stay below
     * getViewTypeCount() for ListView recycling.
     */
    public int getItemViewType(int position){
        if(myArrayListAttvita.get(position).containsKey("ramo")){
            return 0;
        }else{
            return 1;
        }
    }
    public int getViewTypeCount(){
        return 2;
    }
    public int getCount() {
        return myArrayListAttvita.size();
    }

    public Object getItem(int position) {
        return myArrayListAttvita.get(position);
    }

    /**
     * Opens an editor for the row whose index is in the tapped view's tag, prefilled with its
     * current note. Confirm writes Annotazioni to the database and to the list entry, then
     * redraws; Cancel discards the text. The keyboard is forced visible when the dialog opens.
     */
    private void _mostraFinestraAnnotazione(final View view){
        final int i= (Integer)view.getTag();
        final View dialogView = View.inflate(myContext, R.layout.dialog_mod_annotazioni, null);
        final EditText campoNota=(EditText)dialogView.findViewById(R.id.editTextAnnotazioni);
        if(myArrayListAttvita.get(i).containsKey("Annotazioni")){
            campoNota.setText(myArrayListAttvita.get(i).getAsString("Annotazioni"));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
        builder.setTitle(myContext.getString(R.string.annotazioni));
        builder.setPositiveButton(myContext.getString(R.string.conferma),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DatabaseHandler db=new DatabaseHandler(myContext);
                Integer idAttivita=myArrayListAttvita.get(i).getAsInteger("idAttivita");
                ContentValues condizione=new ContentValues();
                condizione.put("idAttivita",idAttivita);
                ContentValues val=new ContentValues();
                val.put("Annotazioni",campoNota.getText().toString());
                db.update(new Attivita(),val,condizione);
                db.close();
                myArrayListAttvita.get(i).put("Annotazioni", campoNota.getText().toString());
                dialog.cancel();
                notifyDataSetChanged();
            }
        });
        builder.setNegativeButton(myContext.getString(R.string.annulla), null);
        builder.setView(dialogView);
        AlertDialog ad = builder.create();
        ad.show();
        ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Views of a branch row, kept in the row view's tag.
     */
    private class ViewHolderRamo{

        TextView textViewRamo,textViewSoggettoPadre,allegatiPresemti;
        CheckBox checkBoxConclusa;
        FrameLayout buttonMap;
    }

    /**
     * Views of an activity row, kept in the row view's tag.
     */
    private class ViewHolderAttivita{
        FrameLayout buttonAllega, buttonDatiUlteriori, buttonPlay, buttonStorico, buttonPrelievoMagazzino, buttonListaMateriale;
        TextView textViewAttivita,textViewSoggetto,textViewOre,textViewAnnotazioni,hiddenPresentiRapportini,textViewNessunRapportinoAssociato;
        CheckBox checkBoxConclusa,checkBoxEsito;
        ImageView imageViewAllega,imageViewDatiUlteriori,btnAnnotazioni, imgPlay,iconaSoggetto, imgPrelievoMagazzino,imgListaMateriale;
    }

    /**
     * Creates an activity's extra-data rows from a model. If the activity already has a non-zero
     * test report, a report one higher is built from the same model without asking; for example,
     * last idTestReport 2 gives new rows numbered 3. Otherwise the company's models are offered.
     * Picking one deletes the existing rows and association, copies the model's detail rows,
     * updates the row counters and redraws. With no models, nothing happens.
     */
    public void _selezionaModelloDatoUlteriore(ContentValues val,Context ctx){
        //CONTROLLARE SE è STATO UTILIZZATO IN PRECEDENZA UN TEST REPORT.
        //SE E' STATO UTILIZZATO ULTILIZZARE L'ULTIMO
        final ContentValues attivita = val;final Context ctx2=ctx;
        DatabaseHandler db=new DatabaseHandler(ctx);
        ContentValues record=db.getRecord("select idTestReport from datiUlterioriAttivita where idAttivita = "+val.getAsInteger("idAttivita")+" order by idTestReport desc limit 1");
        if(record!=null && record.get("idTestReport")!=null && record.getAsInteger("idTestReport")!=0  ) {
            int nuovoTestReport=record.getAsInteger("idTestReport")+1;

            // Finds the model through the idDatoUlteriore of any one existing extra-data row of
            // the activity.
            record=db.getRecord("select ModelliDatiUlterioriDettaglio.idModelloDatiUlteriori from DatiUlterioriAttivita  INNER JOIN ModelliDatiUlterioriDettaglio ON DatiUlterioriAttivita.idDatoUlteriore = ModelliDatiUlterioriDettaglio.idDatoUlteriore  where idAttivita = " + val.getAsInteger("idAttivita") +" limit 1");
                String sql="select * from ModelliDatiUlterioriDettaglio where idModelloDatiUlteriori="+ record.getAsInteger("idModelloDatiUlteriori");
                ArrayList<ContentValues> lista = db.eseguiQuery(sql,null);
                // Each detail row of the model becomes a new DatiUlterioriAttivita row with its
                // own next id. It copies the model's label, type, choices, range, unit and
                // required flag, and takes its value from Utility.getValorePerFGAS.
                for(int x=0; x<lista.size();x++){
                    ContentValues value=lista.get(x);
                    ContentValues datoUl=new ContentValues();
                    datoUl.put("idDatoUlterioreAttivita",db.getProssimoId(new DatiUlterioriAttivita()));
                    datoUl.put("idAttivita",val.getAsInteger("idAttivita"));
                    datoUl.put("idDatoUlteriore",value.getAsInteger("idDatoUlteriore"));
                    datoUl.put("etichetta",value.getAsString("etichetta"));
                    datoUl.put("valore", Utility.getValorePerFGAS(db,val.getAsInteger("idAttivita"), value));
                    datoUl.put("tipoDato",value.getAsString("tipoDato"));
                    datoUl.put("valoriSelect",value.getAsString("valoriSelect"));
                    datoUl.put("range",value.getAsString("range"));
                    datoUl.put("idUDM",value.getAsString("idUDM"));
                    datoUl.put("obbligatorio",value.getAsInteger("obbligatorio"));
                    datoUl.put("DataInserimento",Utility.dataOraToNumber(Calendar.getInstance()));
                    datoUl.put("idOperatore",Sessione.getidContatto());
                    datoUl.put("idTestReport",nuovoTestReport);
                    db.insert(new DatiUlterioriAttivita(), datoUl);
                }
                // One association row links the activity to the model for this report number.
                ContentValues assModello=new ContentValues();
                assModello.put("idAssModelliDatiUlterioriAttivita",db.getProssimoId(new AssModelliDatiUlterioriAttivita()));
                assModello.put("idAttivita",val.getAsInteger("idAttivita"));
                assModello.put("idModelloDatiUlteriori",record.getAsInteger("idModelloDatiUlteriori"));
                assModello.put("DataInserimento",Utility.dataOraToNumber(Calendar.getInstance()));
                assModello.put("idOperatore",Sessione.getidContatto());
                assModello.put("idTestReport",nuovoTestReport);
                db.insert(new AssModelliDatiUlterioriAttivita(), assModello);
            db.close();
        }else {
            // This handler is closed before the dialog appears, because the selection callback
            // opens its own.
            ArrayList<ContentValues> tRep = db.eseguiQuery("Select * from ModelliDatiUlteriori where idDitta = " + Sessione.getIdDitta(), null);
            db.close();
            if (tRep.size() > 0) {
                final ArrayList<ContentValues> tRep2 = tRep;
                String contenuto[] = new String[tRep.size()];
                for (int x = 0; x < tRep.size(); x++) {
                    contenuto[x] = tRep.get(x).getAsString("nomeModello");
                }

                // The clicked index matches tRep order, since contenuto was filled in the same
                // order.
                Utility.mostraSelezioneDialog(ctx2.getResources().getString(R.string.seleziona_modello), contenuto, ctx2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ContentValues modello = tRep2.get(i);
                        DatabaseHandler db=new DatabaseHandler(ctx2);
                        ContentValues datiDaEliminare = new ContentValues();
                        datiDaEliminare.put("idAttivita", attivita.getAsInteger("idAttivita"));
                        db.delete(new DatiUlterioriAttivita().getNomeTabella(), datiDaEliminare);
                        datiDaEliminare = new ContentValues();
                        datiDaEliminare.put("idAttivita", attivita.getAsInteger("idAttivita"));
                        db.delete(new AssModelliDatiUlterioriAttivita().getNomeTabella(), datiDaEliminare);
                        //ESTRARRE I DATI DETTAGLIO DEL MODELLO E IMPORTARLI PER L'ATTIVITA' NELLA TABELLA DA COMPILARE
                        String sql = "select * from ModelliDatiUlterioriDettaglio where idModelloDatiUlteriori=" + modello.getAsInteger("idModelloDatiUlteriori");
                        ArrayList<ContentValues> lista = db.eseguiQuery(sql, null);
                        for (int x = 0; x < lista.size(); x++) {
                            ContentValues value = lista.get(x);
                            ContentValues datoUl = new ContentValues();
                            datoUl.put("idDatoUlterioreAttivita", db.getProssimoId(new DatiUlterioriAttivita()));
                            datoUl.put("idAttivita", attivita.getAsInteger("idAttivita"));
                            datoUl.put("idDatoUlteriore", value.getAsInteger("idDatoUlteriore"));
                            datoUl.put("etichetta", value.getAsString("etichetta"));
                            datoUl.put("valore", Utility.getValorePerFGAS(db,attivita.getAsInteger("idAttivita"), value));
                            datoUl.put("tipoDato", value.getAsString("tipoDato"));
                            datoUl.put("valoriSelect", value.getAsString("valoriSelect"));
                            datoUl.put("range", value.getAsString("range"));
                            datoUl.put("idUDM", value.getAsString("idUDM"));
                            datoUl.put("obbligatorio", value.getAsInteger("obbligatorio"));
                            datoUl.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
                            datoUl.put("idOperatore", Sessione.getidContatto());
                            datoUl.put("idTestReport",1);
                            // After the deletion above, the first copied row keeps idTestReport 1,
                            // and each later row reads back that same number from the rows just
                            // inserted.
                            ContentValues valueTest=db.getRecord("select idTestReport from DatiUlterioriAttivita where idAttivita = "+ attivita.getAsInteger("idAttivita") +" order by idTestReport desc limit 1");
                            if(valueTest!=null){
                                datoUl.put("idTestReport", valueTest.getAsInteger("idTestReport"));
                            }
                            db.insert(new DatiUlterioriAttivita(), datoUl);
                        }
                        // Both counters are set to the copied row count. When that count is at
                        // least one, the next bind shows the filled icon and the long-press menu.
                        attivita.remove("datiUlterioriIns");
                        attivita.put("datiUlterioriIns", lista.size());
                        attivita.remove("datiUlteriori");
                        attivita.put("datiUlteriori", lista.size());
                        ContentValues assModello = new ContentValues();
                        assModello.put("idAssModelliDatiUlterioriAttivita", db.getProssimoId(new AssModelliDatiUlterioriAttivita()));
                        assModello.put("idAttivita", attivita.getAsInteger("idAttivita"));
                        assModello.put("idModelloDatiUlteriori", modello.getAsInteger("idModelloDatiUlteriori"));
                        assModello.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
                        assModello.put("idOperatore", Sessione.getidContatto());
                        assModello.put("idTestReport",1);
                        db.insert(new AssModelliDatiUlterioriAttivita(), assModello);
                        db.close();
                        // tutto ok, faccio una notifyChange
                        notifyDataSetChanged();
                    }
                });
            }
        }

    }
}
