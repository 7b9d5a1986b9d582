/*
 * Feeds an expandable list whose group rows are either activities or supplier orders. Its child
 * rows mix supplier-order items with their separators and reports, documents, and work reports
 * (rapportini). Groups come from attivita by position and children from rapportiniDettaglio under
 * the same position, so the map needs an entry for each group index. Group rows are recycled
 * through a tag-attached holder, while child rows are inflated anew on every call. Attachment
 * icons on groups and children open the matching attachments activity with ids taken from that
 * row's ContentValues, and report rows also query the local database for extra field values.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.outlink.gol.AllegatiOrdiniFornitore;
import app.outlink.gol.AllegatiRapportiniActivity;
import app.outlink.gol.R;
import app.outlink.gol.Utility;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class ExpandableAdapterRigheSoggetti extends BaseExpandableListAdapter {

    private Context ctx = null;
    private ArrayList<ContentValues> attivita = null;
    /**
     * Child entries are keyed by group position. A position with no entry makes getChildrenCount
     * and getChild throw a NullPointerException.
     */
    private HashMap<Integer, ArrayList<ContentValues>> rapportiniDettaglio;

    public ExpandableAdapterRigheSoggetti(Context appctx, ArrayList<ContentValues> attivita,
                                          HashMap<Integer, ArrayList<ContentValues>> rapportiniDettaglio) {
        ctx = appctx;
        this.attivita = attivita;
        this.rapportiniDettaglio = rapportiniDettaglio;
    }

    @Override
    public int getGroupCount() {
        return attivita.size();
    }

    @Override
    public int getChildrenCount(int i) {
        return rapportiniDettaglio.get(i).size();
    }

    @Override
    public Object getGroup(int i) {
        return attivita.get(i);
    }

    @Override
    public Object getChild(int i, int i1) {
        return rapportiniDettaglio.get(i).get(i1);
    }

    @Override
    public long getGroupId(int i) {
        // Ids are the positions themselves and shift when the lists change, consistent with
        // hasStableIds returning false.
        return i;
    }

    @Override
    public long getChildId(int i, int i1) {
        return i1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int i, boolean b, View convertView, ViewGroup viewGroup) {
        GroupViewHolder holder = null;

        // Only a new header view is inflated and given a holder; a recycled one brings its holder
        // back through the tag.
        if (convertView == null) {
            holder = new GroupViewHolder();
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.header_explistview_soggetti, null);
            convertView.setTag(holder);
            holder.headerAttivita = (TextView) convertView.findViewById(R.id.headerAttivita);
            holder.imageSincAllegato = (ImageView) convertView.findViewById(R.id.imageSincAllegato);
            holder.headerStato = (TextView) convertView.findViewById(R.id.headerStato);
            holder.headerData = (TextView) convertView.findViewById(R.id.headerData);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        // Declared final so the click listener created below can read this row's values when it
        // fires.
        final ContentValues valor = (ContentValues) getGroup(i);
        if (valor != null) {
            // idAttivita must be present because the Integer is unboxed for the comparison. The
            // value -1 marks a row that stands for a supplier order rather than an activity. Such
            // a row's header joins stato, numOrF, anno, the dataP date formatted by
            // Utility.numberToData, and RagioneSociale with " - ".
            if (valor.getAsInteger("idAttivita") != -1) {
                //Se idAttività è diverso da -1 mostro l'attività ( ma se attivita.get("descAttivita" = "" mostro "No descrizione)
                if(valor.get("descAttivita") != null && !valor.getAsString("descAttivita").equals("")){
                    holder.headerAttivita.setText(valor.getAsString("descAttivita"));
                } else {
                    // A missing or empty descAttivita falls back to the localized no-description
                    // text.
                    holder.headerAttivita.setText(ctx.getString(R.string.attivita_no_desc));
                }

                // A positive idAttivitaMaster replaces the text set above with the description,
                // the master id and the master description. For descAttivita "Alpha",
                // idAttivitaMaster 5 and descMaster "Beta", the header reads "Alpha - Master: 5 -
                // Beta". A zero, negative or missing master id keeps the plain description.
                if(valor.get("idAttivitaMaster") == null || valor.getAsInteger("idAttivitaMaster") <= 0){
                    //Attività non master
                } else {
                    //Attività master
                    holder.headerAttivita.setText(valor.getAsString("descAttivita")+" - Master: " + valor.getAsInteger("idAttivitaMaster") + " - " +valor.getAsString("descMaster"));
                }
            } else {
                //Se idAttività == -1 mostro i dati dell'ordine
                holder.headerAttivita.setText(valor.getAsString("stato") + " - " + valor.getAsString("numOrF") + " - " + valor.getAsString("anno") + " - " + Utility.numberToData(valor.getAsLong("dataP")) + " - " + valor.getAsString("RagioneSociale"));
            }

            // The attachment icon appears only when numFileOrdForn is at least one. INVISIBLE
            // rather than GONE keeps its space in the layout. The listener is set anew on each
            // bind, so a recycled header opens the attachments of the order it currently shows.
            if (valor.getAsInteger("numFileOrdForn") != null && valor.getAsInteger("numFileOrdForn") > 0) {
                holder.imageSincAllegato.setVisibility(View.VISIBLE);
                holder.imageSincAllegato.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ctx, AllegatiOrdiniFornitore.class);
                        // The extras are keyed "idOrdiniFornitore" and "dataInserimento"; the
                        // receiving activity must read them under these same keys.
                        intent.putExtra("idOrdiniFornitore", valor.getAsInteger("idOrdiniFornitore"));
                        intent.putExtra("dataInserimento", valor.getAsString("dataP"));
                        ctx.startActivity(intent);
                    }
                });
            } else {
                holder.imageSincAllegato.setVisibility(View.INVISIBLE);
            }

            // Status and date are cleared when missing, so a recycled header never keeps another
            // row's values in these two fields.
            if(valor.get("descStato") != null && !valor.getAsString("descStato").equals("")) {
                holder.headerStato.setText(valor.getAsString("descStato"));
            } else {
                holder.headerStato.setText("");
            }

            if(valor.get("dataP") != null) {
                // The header uses the short date form from numberToDataShort, while the
                // supplier-order header text above uses the full numberToData form.
                String data = Utility.numberToDataShort(valor.getAsLong("dataP"));
                holder.headerData.setText(data);
            } else {
                holder.headerData.setText("");
            }

        } else {
            holder.headerAttivita.setText(ctx.getString(R.string.attivita_no_desc));
        }
        return convertView;
    }

    @Override
    public View getChildView(int i, int i1, boolean b, View convertView, ViewGroup viewGroup) {
        // Child rows ignore convertView and inflate the layout on every call. As a result, the
        // GONE, VISIBLE and background changes applied per entry type below always start from the
        // layout's defaults. The holder is filled here but used only within this call.
        ChildViewHolder holder = null;
        holder = new ChildViewHolder();
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.child_explistview_soggetti, null);
        convertView.setTag(holder);
        holder.layoutTot = (LinearLayout) convertView.findViewById(R.id.layoutTot);
        holder.primaRiga = (LinearLayout) convertView.findViewById(R.id.primaRiga);
        holder.secondaRiga = (LinearLayout) convertView.findViewById(R.id.secondaRiga);
        holder.terzaRiga = (LinearLayout) convertView.findViewById(R.id.terzaRiga);
        holder.allPrimaRiga = (TextView) convertView.findViewById(R.id.allPrimaRiga);
        holder.allSecondaRiga = (TextView) convertView.findViewById(R.id.allSecondaRiga);
        holder.childDesc = (TextView) convertView.findViewById(R.id.childDesc);
        holder.childQuantita = (TextView) convertView.findViewById(R.id.childQuantita);
        holder.childData = (TextView) convertView.findViewById(R.id.childData);
        holder.childOperatore = (TextView) convertView.findViewById(R.id.childOperatore);
        holder.childTitolo = (TextView) convertView.findViewById(R.id.childTitolo);
        holder.linearValoriAggiuntivi = (LinearLayout) convertView.findViewById(R.id.linearValoriAggiuntivi);
        holder.numeroRapportino = (TextView) convertView.findViewById(R.id.numeroRapportino);
        holder.btnAllegati = (ImageButton) convertView.findViewById(R.id.btnAllegati);

        final ContentValues val = (ContentValues) getChild(i, i1);

        if (holder.linearValoriAggiuntivi.getChildCount() > 0) {
            holder.linearValoriAggiuntivi.removeAllViews();
        }

        // Entries flagged nascondiPerDuplicazione are left as the freshly inflated layout. The
        // rest dispatch on their keys: idOrdiniFornitore marks supplier-order content, idDocumento
        // marks a document, and anything else is treated as a work report.
        if(val != null && (val.get("nascondiPerDuplicazione") == null || val.getAsBoolean("nascondiPerDuplicazione") == false)){
            //ORDINE FORNITORE
            if(val.containsKey("idOrdiniFornitore")){

                // A missing tipoElemento, or the value "dettaglio", selects the order-item branch.
                // Any other value goes through the switch, and a value matching none of its cases
                // leaves the row at layout defaults.
                if (val.get("tipoElemento") != null && !val.getAsString("tipoElemento").equals("dettaglio")) {
                    //tipoElemento = rapportinoFornitore, attivitaRapportinoFornitore, separatoreDettaglio, separatoreRapportinoFornitore
                    switch (val.getAsString("tipoElemento")) {
                        // With a non-empty file name, the second row is hidden and the file name
                        // becomes the description. The insertion date is read as a long and
                        // formatted by Utility.numberToData.
                        case "rapportinoFornitore":
                            if (val.get("nomeFile") != null && !val.getAsString("nomeFile").equals("")) {
                                holder.secondaRiga.setVisibility(View.GONE);
                                holder.childDesc.setText(val.getAsString("nomeFile"));
                            }

                            if (val.get("dataInserimento") != null) {
                                holder.childData.setText(Utility.numberToData(val.getAsLong("dataInserimento")));
                            }
                            break;
                        // An activity linked to a supplier report shows its Descrizione as the
                        // title, with both attachment labels visible and the third row hidden. It
                        // also shows the planned date and puts its status text in the quantity
                        // field.
                        case "attivitaRapportinoFornitore":
                            if (val.get("Descrizione") != null && !val.getAsString("Descrizione").equals("")) {
                                holder.allPrimaRiga.setVisibility(View.VISIBLE);
                                holder.allSecondaRiga.setVisibility(View.VISIBLE);
                                holder.terzaRiga.setVisibility(View.GONE);
                                holder.childTitolo.setText(val.getAsString("Descrizione"));
                            }

                            if (val.get("dataPrevista") != null) {
                                holder.childData.setText(Utility.numberToData(val.getAsLong("dataPrevista")));
                            }

                            if (val.get("statoAttivita") != null && !val.getAsString("statoAttivita").equals("")) {
                                holder.childQuantita.setText(val.getAsString("statoAttivita"));
                            }
                            break;
                        // Both separator types hide the first two rows, drop the background and
                        // show a fixed caption, turning the entry into a section heading inside
                        // the child list.
                        case "separatoreDettaglio":
                            holder.primaRiga.setVisibility(View.GONE);
                            holder.secondaRiga.setVisibility(View.GONE);
                            holder.layoutTot.setBackground(null);
                            holder.childDesc.setText("DETTAGLI ORDINE");
                            break;
                        case "separatoreRapportinoFornitore":
                            holder.primaRiga.setVisibility(View.GONE);
                            holder.secondaRiga.setVisibility(View.GONE);
                            holder.layoutTot.setBackground(null);
                            holder.childDesc.setText("RAPPORTINI");
                            break;
                    }
                } else {
                    //DETTAGLIO
                    if (val.get("dataP") != null) {
                        holder.childData.setText(Utility.numberToData(val.getAsLong("dataP")));
                    } else {
                        //Se non c'è la data di creazione allora la nascondo
                        holder.childData.setText("");
                    }
                    // Order items show their creation date, title, quantity and supplier; each
                    // field is cleared when its value is missing.
                    if (val.get("Descrizione") != null) {
                        String desc = val.getAsString("Descrizione");
                        // With a product code, the title becomes the code and Descrizione joined
                        // by " - ". For example, code P1 and Descrizione "Bolt" give "P1 - Bolt".
                        if(val.get("CodiceProdotto") != null){
                            desc = val.getAsString("CodiceProdotto") + " - " + desc;
                        }
                        holder.childTitolo.setText(desc);
                    } else {
                        holder.childTitolo.setText("");
                    }

                    if (val.get("quantita") != null) {
                        String qta = val.getAsString("quantita");
                        // The unit is appended after a space when present: quantita 3 and
                        // CodiceUDM PZ show "3 PZ".
                        if(val.get("CodiceUDM") != null){
                            qta = qta + " " + val.getAsString("CodiceUDM");
                        }
                        holder.childQuantita.setText(qta);
                    } else {
                        holder.childQuantita.setText(val.getAsString(""));
                    }

                    if (val.get("RagioneSociale") != null) {
                        holder.childOperatore.setText(val.getAsString("RagioneSociale"));
                    } else {
                        holder.childOperatore.setText("");
                    }

                    // Order items have no separate description text and no third row.
                    holder.childDesc.setText("");
                    holder.terzaRiga.setVisibility(View.GONE);
                }
            } else if(val.containsKey("idDocumento")) {
                //DOCUMENTO
                if(val.get("Titolo") != null){
                    String desc = val.getAsString("Titolo");
                    // Documents build their title like order items do: the product code, " - ",
                    // then Titolo.
                    if(val.get("CodiceProdotto") != null){
                        desc = val.getAsString("CodiceProdotto") + " - " + desc;
                    }
                    holder.childTitolo.setText(desc);
                } else {
                    holder.childTitolo.setText("");
                }

                if(val.get("Quantita") != null){
                    // The quantity shows Quantita, followed by UnitaMisura after a space when
                    // present.
                    String qta = val.getAsString("Quantita");
                    if(val.get("UnitaMisura") != null){
                        qta = qta + " " + val.getAsString("UnitaMisura");
                    }
                    holder.childQuantita.setText(qta);
                } else {
                    holder.childQuantita.setText(val.getAsString(""));
                }

                if(val.get("DataDocumento") != null){
                    holder.childData.setText(Utility.numberToData(val.getAsLong("DataDocumento")));
                } else {
                    holder.childData.setText("");
                }

                if(val.get("Dettaglio") != null){
                    // A Dettaglio holding semicolons becomes a dashed list with one line per part:
                    // "a;b" shows as "-a\n-b\n", keeping the trailing newline. String.split drops
                    // trailing empty parts, so "a;b;" gives the same result.
                    if(val.getAsString("Dettaglio").contains(";")){
                        String dettaglio = "";
                        String array[] = val.getAsString("Dettaglio").split(";");
                        for(String s : array){
                            dettaglio += "-"+s+"\n";
                        }
                        holder.childDesc.setText(dettaglio);
                    } else {
                        holder.childDesc.setText(val.getAsString("Dettaglio"));
                    }
                } else {
                    holder.childDesc.setText("");
                }

                if(val.get("RagioneSociale") != null){
                    holder.childOperatore.setText(val.getAsString("RagioneSociale"));
                } else {
                    holder.childOperatore.setText("");
                }
            } else {
                //RAPPORTINO
                int idRapportino = val.getAsInteger("idRapportino");
                // idRapportino, idSoggetto and idOperatore are unboxed to int, so a report entry
                // must carry all three or binding the row throws a NullPointerException.
                int idSoggetto = val.getAsInteger("idSoggetto");
                int idOperatore = val.getAsInteger("idOperatore");

                // Extra field values for this subject and report are read on every bind, with the
                // handler opened and closed around the single query. Each result row must hold
                // Valore, etichetta and a non-null idValoreIntervento.
                DatabaseHandler dbV = new DatabaseHandler(ctx);
                String query = "select * from ValoriInterventi INNER JOIN CampiAggiuntivi ON CampiAggiuntivi.id = ValoriInterventi.idCampoAggiuntivo"
                        + " where  idSoggetto = " + idSoggetto + " and idRapportino = " + idRapportino;

                ArrayList<ContentValues> listaDatiAggiuntivi = dbV.eseguiQuery(query, null);
                dbV.close();
                if (listaDatiAggiuntivi.size() > 0) {
                    LayoutInflater inflate = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                    for (int j = 0; j < listaDatiAggiuntivi.size(); j++) {
                        String valCampoAggiuntivo = listaDatiAggiuntivi.get(j).getAsString("Valore");
                        String etichettaCampoAggiuntivo = listaDatiAggiuntivi.get(j).getAsString("etichetta");
                        int idValoreIntervento = listaDatiAggiuntivi.get(j).getAsInteger("idValoreIntervento");


                        // Each extra field adds two views in order: a label, then a disabled text
                        // view holding the value and tagged with idValoreIntervento. The NATesto
                        // element of the value view is hidden.
                        View viewEtichetta = inflate.inflate(R.layout.titolo_per_inflate, null);
                        View viewValore = inflate.inflate(R.layout.dato_ulteriore_campo_testo_layout, null);
                        ((TextView) viewEtichetta.findViewById(R.id.titoloInflate)).setText(etichettaCampoAggiuntivo);
                        viewValore.findViewById(R.id.NATesto).setVisibility(View.GONE);
                        ((TextView) viewValore.findViewById(R.id.Testo)).setTag(idValoreIntervento);
                        ((TextView) viewValore.findViewById(R.id.Testo)).setText(valCampoAggiuntivo);
                        ((TextView) viewValore.findViewById(R.id.Testo)).setEnabled(false);

                        holder.linearValoriAggiuntivi.addView(viewEtichetta);
                        holder.linearValoriAggiuntivi.addView(viewValore);
                    }
                } else {
                    if (holder.linearValoriAggiuntivi.getChildCount() > 0) {
                        holder.linearValoriAggiuntivi.removeAllViews();
                    }
                }


                // Without a non-empty Dettaglio, the localized no-description text is shown.
                String descrizioneStampa = ctx.getString(R.string.no_desc);
                if (val.get("Dettaglio") != null && !val.getAsString("Dettaglio").equals("")) {
                    //Testo descrizione
                    if(val.getAsString("Dettaglio").contains(";")){
                        // Here the semicolon parts become plain lines without dashes, and the
                        // final newline is cut: "a;b" shows as "a\nb".
                        String dettaglio = "";
                        String arrayDet[] = val.getAsString("Dettaglio").split(";");
                        for(String s : arrayDet){
                            dettaglio += s+"\n";
                        }
                        if(dettaglio.endsWith("\n")){
                            dettaglio = dettaglio.substring(0, dettaglio.length()-1);
                        }
                        holder.childDesc.setText(dettaglio);
                    } else {
                        holder.childDesc.setText(val.getAsString("Dettaglio"));
                    }
                } else {
                    holder.childDesc.setText(descrizioneStampa);
                }

                //Quantità
                if (val.get("Quantita") != null && !val.getAsString("Quantita").equals("") && val.get("DescrizioneUDM") != null && !val.getAsString("DescrizioneUDM").equals("")) {
                    // Reached only when Quantita and DescrizioneUDM are both non-empty; otherwise
                    // the field keeps the layout's text. For the unit "Ore", decimal hours are
                    // split into hours and minutes. A numeric Quantita of 1.75 gives integer part
                    // 1 and fraction 0.75, which times 60 is 45, so the field shows "1h 45m".
                    // Other units show the value and unit separated by a space.
                    if (val.getAsString("DescrizioneUDM").equals("Ore")) {
                        int parteIntera = val.getAsInteger("Quantita");
                        double numDecimale = val.getAsDouble("Quantita");
                        double minuti = (numDecimale - parteIntera);
                        minuti = minuti * 60;
                        int min = (int)Math.round(minuti);

                        String testo = parteIntera + "h " + min + "m";
                        holder.childQuantita.setText(testo);
                    } else {
                        holder.childQuantita.setText(val.getAsString("Quantita") + " " + val.getAsString("DescrizioneUDM"));
                    }
                }

                //Data
                if (val.get("dataRapportino") != null) {
                    holder.childData.setText(Utility.numberToData(val.getAsLong("dataRapportino")));
                }

                //Numero rapportino
                if (val.get("anno") != null && val.get("numero") != null) {
                    // The report number reads "Rapportino <anno> - <numero>"; for anno 24 and
                    // numero 7 it shows "Rapportino 24 - 7".
                    String numAnno = "Rapportino " + val.getAsString("anno") + " - " + val.get("numero");
                    holder.numeroRapportino.setText(numAnno);
                }

                //Operatore
                if (val.get("nomeOperatore") != null) {
                    holder.childOperatore.setText(val.getAsString("nomeOperatore"));
                }

                //Titolo
                if (val.get("Titolo") != null) {
                    holder.childTitolo.setText(val.getAsString("Titolo") + " ");
                }

                // The attachments button is shown when allegati is true and made invisible,
                // keeping its space, when it is false. A missing flag leaves the button as the
                // layout defines it.
                if (val.get("allegati") != null) {
                    if (val.getAsBoolean("allegati") == true) {
                        holder.btnAllegati.setVisibility(View.VISIBLE);
                        holder.btnAllegati.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(ctx, AllegatiRapportiniActivity.class);
                                intent.putExtra("idRapportino", val.getAsInteger("idRapportino"));
                                // idRapportino is always passed. idRapportinoDettaglio is added
                                // only when it is present and non-empty.
                                if (val.get("idRapportinoDettaglio") != null && !val.getAsString("idRapportinoDettaglio").equals("")) {
                                    intent.putExtra("idRapportinoDettaglio", val.getAsInteger("idRapportinoDettaglio"));
                                }
                                ctx.startActivity(intent);
                            }
                        });
                    } else {
                        holder.btnAllegati.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        // Child rows report themselves selectable, so the list can deliver clicks on them.
        return true;
    }

    /**
     * Header views cached for one inflated group view and recovered through the view tag when it
     * is recycled.
     */
    private class GroupViewHolder {
        TextView headerAttivita = null;
        ImageView imageSincAllegato = null;
        TextView headerStato = null;
        TextView headerData = null;
    }

    /**
     * Views of one child row. They are looked up on every bind, since child rows are inflated anew
     * each time.
     */
    private class ChildViewHolder {
        LinearLayout primaRiga, secondaRiga, terzaRiga, layoutTot;
        TextView allPrimaRiga, allSecondaRiga;
        TextView childDesc, childQuantita;
        TextView childData = null;
        TextView childOperatore = null;
        TextView childTitolo = null;
        LinearLayout linearValoriAggiuntivi;
        TextView numeroRapportino = null;
        ImageButton btnAllegati = null;
    }
}
