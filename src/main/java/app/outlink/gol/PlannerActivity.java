/*
 * Loads the planner rows of the current company and contact from the local database and turns
 * those that start in the month the week view asks for into calendar events. The events get
 * colors, names, locations and icons. Activities with travel times also get extra events before
 * and after. onMonthChange is the entry point: it sets isManutenzione before creaAttivita reads
 * it. creaAttivita builds each event, using calcolaParzialita for the color, then
 * verificaOreViaggio and inserisciOreViaggio for the travel events. ricaricaIconeAlertOrari then
 * checks the events in the background against client opening hours, and
 * ricaricaIconeAlertOrariPostSincro repeats that check on the events the view already holds.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import app.outlink.gol.tables.Attivita;
import app.outlink.gol.tables.DatabaseHandler;

import com.alamkanak.weekview.WeekViewEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Fills the week view from mainPlanner with planner events; mWeekView and the layout views used
 * below come from that parent.
 */
public class PlannerActivity extends mainPlanner {
    /**
     * Reassigned with a new handler on each query pass, in onMonthChange and in calcolaParzialita,
     * and closed after use.
     */
    DatabaseHandler myDatabaseHandler;
    /**
     * Holds the 1-based start month of the last event added by creaAttivita.
     */
    int meseAttivita=0;
    /**
     * Chooses between maintenance display (no client name, location from Descrizione) and standard
     * display. It is refreshed on every onMonthChange before events are built.
     */
    boolean isManutenzione=false;


    @Override
    public List<? extends WeekViewEvent> onMonthChange(int newYear, int newMonth) {
        //Verifico se ho da caricare attività manuenzione o attività tradizionali
        List<? extends WeekViewEvent> events = new ArrayList<WeekViewEvent>();
        // The handler is opened and closed around the single query; calcolaParzialita opens its
        // own handler later, per row.
        myDatabaseHandler = new DatabaseHandler(this);
        // Must be set before creaAttivita runs, because the event name and location depend on it.
        isManutenzione = Utility.isManutenzione(myDatabaseHandler);
        // Planner rows for the session company and contact with Tabella 'C', left-joined so rows
        // without an activity (absences) survive. The site is joined on idSedeOperativa when
        // altraSede is 0 or null, else on idSedeDest when altraSede is 1. numeroAllegati counts
        // attachments not flagged daCancellare. rapportini is 1 when any report detail row exists.
        ArrayList<ContentValues> attivita = myDatabaseHandler.eseguiQuery("SELECT Attivita.*, SediOperative.SedeOperativa as nomeSede, SediOperative.Indirizzo as indirizzoSede," +
                "SediOperative.Localita as localitaSede,SediOperative.Provincia as provinciaSede,SediOperative.Cap as capSede, Planner.*, Attivita.idAttivita," +
                "Attivita.Descrizione as Descrizione,Planner.idAttivita as idAttPlanner, " +
                " (select count(*) from FileAttivita where idAttivita=Attivita.idAttivita and (daCancellare=0 or daCancellare is null)) as numeroAllegati, Planner.daSincronizzare, Anagrafica.RagioneSociale as ragioneCliente," +
                "TempoTrasportoInizio,TempoTrasportoFine, " +
                " CASE WHEN EXISTS(SELECT * FROM RapportiniDettaglio where RapportiniDettaglio.idAttivita = PLanner.idAttivita) then 1 else 0 end as rapportini," +
                " MotivazioniAssenza.MotivazioneAssenza " +
                " FROM Planner left  " +
                " JOIN Attivita ON Planner.idAttivita = Attivita.idAttivita  " +
                " left join SediOperative ON (SediOperative.idSedeOperativa = Attivita.idSedeOperativa AND COALESCE(Attivita.altraSede, 0) = 0) OR " +
                "(SediOperative.idSedeOperativa = Attivita.idSedeDest AND Attivita.altraSede = 1) " +
                " left join Anagrafica ON Anagrafica.idAnagrafica = Attivita.idAnagrafica " +
                " left join MotivazioniAssenza ON MotivazioniAssenza.idMotivazione = Planner.idMotivazione where Planner.idDitta=" + Sessione.getIdDitta() + " and Planner.idTabella = " + Sessione.getidContatto() + " and Planner.Tabella = 'C'", null);
        myDatabaseHandler.close();

        //Se ci sono attività (della ditta), creo gli eventi
        if (attivita.size() > 0) {
            // creaAttivita returns an ArrayList of WeekViewEvent, so the cast on the next line
            // holds.
            events = creaAttivita(attivita, newYear, newMonth);
            //PARTE PER GLI ICONA ALERT ORARI DI CHIUSURA CLIENTE
            ricaricaIconeAlertOrari((List<WeekViewEvent>) events);
        }
        return events;
    }


    /**
     * Builds one event per row that starts in newYear/newMonth (month 1-based), plus travel
     * events. The event id encodes the kind of row: it is the activity id for activities and the
     * negated planner id for absences.
     */
    private List<WeekViewEvent> creaAttivita(ArrayList<ContentValues>attivita, int newYear, int newMonth)
    {

        List<WeekViewEvent> events = new ArrayList<WeekViewEvent>();
        //Ciclo le varie attività presenti
        for(int iAtt=0;iAtt<attivita.size();iAtt++) {
            //Solo se l'attività non è nulla... a volte è presente il planner, ma non l'attività
            if (attivita.get(iAtt).get("idAttivita") != null || (attivita.get(iAtt).get("idMotivazione") != null && attivita.get(iAtt).getAsString("DataInizio") != null) ) {

                // Dates are read as fixed-width yyyyMMddHHmm text. For example, "202403151430"
                // gives year 2024, month 3, day 15, 14:30. Both DataInizio and DataFine must be at
                // least 12 characters long.
                String dataInizioA = attivita.get(iAtt).getAsString("DataInizio");
                int annoInizio = Integer.parseInt(dataInizioA.substring(0, 4));
                int MeseInizio = Integer.parseInt(dataInizioA.substring(4, 6));
                int giornoInizio = Integer.parseInt(dataInizioA.substring(6,8));
                int oraInizio=Integer.parseInt(dataInizioA.substring(8,10));
                int minutoInizio=Integer.parseInt(dataInizioA.substring(10,12));

                String dataFineA = attivita.get(iAtt).getAsString("DataFine");
                int annoFine = Integer.parseInt(dataFineA.substring(0, 4));
                int MeseFine = Integer.parseInt(dataFineA.substring(4, 6));
                int giornoFine= Integer.parseInt(dataFineA.substring(6,8));
                int oraFine=Integer.parseInt(dataFineA.substring(8,10));
                int minutoFine=Integer.parseInt(dataFineA.substring(10,12));
                boolean importante = false;
                if((attivita.get(iAtt).getAsInteger("importante") != null) && attivita.get(iAtt).getAsInteger("importante") == 1 ){
                    importante = true;
                }
                boolean haverapportini = false;
                // rapportini comes from the CASE in the query as 0 or 1, and it is compared here
                // as a string.
                if((attivita.get(iAtt).getAsString("rapportini") != null) && attivita.get(iAtt).getAsString("rapportini").equals("1") ){
                    haverapportini = true;
                }
                //Questo serve perchè quando si cambia mese il sistema si sballa. Quindi creo solo le attività stabilite dal sistema, altrimenti nulla
                if (annoInizio == newYear && MeseInizio == newMonth) {
                    //crete un'attività
                    Calendar startTime = Calendar.getInstance();
                    Calendar endTime = Calendar.getInstance();

                    // idPlanner comes from the Planner.* columns. It is used, negated, as the id
                    // of absence events.
                    int idPlanner = attivita.get(iAtt).getAsInteger("idPlanner");
                    int idAttivita = 0;
                    if(attivita.get(iAtt).get("idAttivita") != null) {
                        // The id is read from the idAttPlanner alias, which is Planner.idAttivita,
                        // even though the presence check uses idAttivita.
                        idAttivita = attivita.get(iAtt).getAsInteger("idAttPlanner");
                    }
                    //Verifico la motivazione assenza
                    int idMotiv = 0;
                    if(attivita.get(iAtt).get("idMotivazione") !=null ){
                        idMotiv = attivita.get(iAtt).getAsInteger("idMotivazione");
                    }

                    // Empty string instead of null lets the later equals checks on nomeSede run
                    // without a null test.
                    String nomeSede = attivita.get(iAtt).getAsString("nomeSede");
                    if (nomeSede == null) {
                        nomeSede = "";
                    }
                    String indirizzo = "";
                    String localita = "";
                    String provincia = "";
                    String ragioneCliente = "";
                    // The address is built only for activity rows. A field counts as present only
                    // when it is non-null, non-empty and not the literal text "null".
                    if(idAttivita>0){
                        // Indirizzo della sede operativa
                        boolean indirizzoSede = false;
                        if ((attivita.get(iAtt).get("indirizzoSede") != null)
                                && (!attivita.get(iAtt).getAsString("indirizzoSede").equals(""))
                                && (!attivita.get(iAtt).getAsString("indirizzoSede").equals("null"))) {
                            indirizzoSede = true;
                        }

                        // Località della sede operativa
                        boolean localitaSede = false;
                        if ((attivita.get(iAtt).get("localitaSede") != null)
                                && (!attivita.get(iAtt).getAsString("localitaSede").equals(""))
                                && (!attivita.get(iAtt).getAsString("localitaSede").equals("null"))) {
                            localitaSede = true;
                        }

                        // Provincia della sede operativa
                        boolean provinciaSede = false;
                        if ((attivita.get(iAtt).get("provinciaSede") != null)
                                && (!attivita.get(iAtt).getAsString("provinciaSede").equals(""))
                                && (!attivita.get(iAtt).getAsString("provinciaSede").equals("null"))) {
                            provinciaSede = true;
                        }

                        // Se non c'è nessun indirizzo della sede operativa uso quello di destinazione
                        if (!indirizzoSede && !localitaSede && !provinciaSede) {
                            boolean denominazioneDest = false;
                            if ((attivita.get(iAtt).get("denominazioneDest") != null)
                                    && (!attivita.get(iAtt).getAsString("denominazioneDest").equals(""))
                                    && (!attivita.get(iAtt).getAsString("denominazioneDest").equals("null"))) {
                                denominazioneDest = true;
                            }
                            indirizzoSede = false;
                            if ((attivita.get(iAtt).get("indirizzoDest") != null)
                                    && (!attivita.get(iAtt).getAsString("indirizzoDest").equals(""))
                                    && (!attivita.get(iAtt).getAsString("indirizzoDest").equals("null"))) {
                                indirizzoSede = true;
                            }
                            localitaSede = false;
                            if ((attivita.get(iAtt).get("localitaDest") != null)
                                    && (!attivita.get(iAtt).getAsString("localitaDest").equals(""))
                                    && (!attivita.get(iAtt).getAsString("localitaDest").equals("null"))) {
                                localitaSede = true;
                            }

                            provinciaSede = false;
                            if ((attivita.get(iAtt).get("provinciaDest") != null)
                                    && (!attivita.get(iAtt).getAsString("provinciaDest").equals(""))
                                    && (!attivita.get(iAtt).getAsString("provinciaDest").equals("null"))) {
                                provinciaSede = true;
                            }

                            if (indirizzoSede) indirizzo = attivita.get(iAtt).getAsString("indirizzoDest");
                            if (localitaSede) localita = attivita.get(iAtt).getAsString("localitaDest");
                            if (provinciaSede) provincia = attivita.get(iAtt).getAsString("provinciaDest");
                            if (denominazioneDest) nomeSede = attivita.get(iAtt).getAsString("denominazioneDest");
                        } else {
                            if (indirizzoSede) indirizzo = attivita.get(iAtt).getAsString("indirizzoSede");
                            if (localitaSede) localita = attivita.get(iAtt).getAsString("localitaSede");
                            if (provinciaSede) provincia = attivita.get(iAtt).getAsString("provinciaSede");
                        }

                        // The event title is the client name followed by CRLF. It is null in
                        // maintenance mode and stays "" for absence rows until the absence name
                        // replaces it.
                        ragioneCliente = isManutenzione ? null : attivita.get(iAtt).getAsString("ragioneCliente") + "\r\n";
                    }


                    //Luogo e descrizione dell'attività
                    String nomeAttivita = "";
                    // The location text is built in the form "S, I, L(P)\r\nD". For example,
                    // nomeSede S, indirizzo I, localita L, provincia P and Descrizione D give "S,
                    // I, L(P)\r\nD". The site name is left out when it is "Sede amministrativa" or
                    // empty.
                    if (idAttivita > 0) {
                        if (!nomeSede.equals("Sede amministrativa") && !nomeSede.equals("")) {
                            nomeAttivita = nomeAttivita + nomeSede;
                            if (!indirizzo.equals("")) nomeAttivita = nomeAttivita + ", ";
                        }
                        if (!indirizzo.equals("")) {
                            nomeAttivita = nomeAttivita + indirizzo;
                        }
                        if (!localita.equals("")) {
                            nomeAttivita = nomeAttivita + ", " + localita;
                        }
                        if (!provincia.equals("")) {
                            nomeAttivita = nomeAttivita + "(" + provincia + ")";
                        }
                        nomeAttivita = nomeAttivita + "\r\n" + attivita.get(iAtt).getAsString("Descrizione");
                    }
                    startTime.set(Calendar.YEAR, annoInizio);
                    // Calendar months are zero-based, so the 1-based month parsed from the string
                    // is reduced by one. Seconds and milliseconds keep the values from
                    // getInstance.
                    startTime.set(Calendar.MONTH, MeseInizio - 1);
                    startTime.set(Calendar.DAY_OF_MONTH, giornoInizio);
                    startTime.set(Calendar.HOUR_OF_DAY, oraInizio);
                    startTime.set(Calendar.MINUTE, minutoInizio);

                    endTime.set(Calendar.YEAR, annoFine);
                    endTime.set(Calendar.MONTH, MeseFine - 1);
                    endTime.set(Calendar.DAY_OF_MONTH, giornoFine);
                    endTime.set(Calendar.HOUR_OF_DAY, oraFine);
                    endTime.set(Calendar.MINUTE, minutoFine);

                    // Parametri:
                    // Id assegnato all'evento
                    // Nome evento
                    // Ora inizio
                    // Ora fine
                    WeekViewEvent event = new WeekViewEvent(iAtt, ragioneCliente, startTime, endTime);

                    if (!isManutenzione) {
                        event.setLocation(nomeAttivita);
                    } else {
                        event.setLocation(attivita.get(iAtt).getAsString("Descrizione"));
                    }

                    // The icon file name is resolved inside Attivita.CARTELLA_ICONE_PLANNER.
                    if ((attivita.get(iAtt).get("iconaPlanner") != null) && !attivita.get(iAtt).getAsString("iconaPlanner").equals(""))
                    {
                        File sampleFile = new File(Attivita.CARTELLA_ICONE_PLANNER + File.separator + (attivita.get(iAtt).getAsString("iconaPlanner")));
                        Drawable icon = Drawable.createFromPath(sampleFile.getPath());
                        event.setIconInfoDrawable(icon);
                    }

                    ContentValues myPlanner = attivita.get(iAtt);
                    //Alcuni planner non hanno attività legate. Come quelli ad esempio per le motivazioni di malattia, ferie ecc
                    //Se esistono delle motivazioni assenza, le utilizzo per scriverle e colorare il planner, bypassando quindi l'attività
                    if (idMotiv > 0) {
                        if (idMotiv == 1) {
                            //FERIE
                            event.setColor(Color.parseColor("#BFFADCA8"));
                            event.setName(attivita.get(iAtt).getAsString("MotivazioneAssenza"));
                        } else if (idMotiv == 2 || idMotiv == 3) {
                            //MALATTIA
                            event.setColor(Color.parseColor("#BFFFCCCC"));
                            if (idMotiv == 2) {
                                //MALATTIA
                                event.setName(attivita.get(iAtt).getAsString("MotivazioneAssenza"));
                            }
                            if (idMotiv == 3) {
                                //INFORTUNIO
                                event.setName(attivita.get(iAtt).getAsString("MotivazioneAssenza"));
                            }
                        } else if (idMotiv == 4) {
                            //EX-FESTIVITA
                            event.setColor(Color.parseColor("#BFEAEAEA"));
                            event.setName(attivita.get(iAtt).getAsString("MotivazioneAssenza"));
                        } else if (idMotiv == 5) {
                            //RIPOSO
                            event.setColor(Color.parseColor("#BFEAEAEA"));
                            event.setName(attivita.get(iAtt).getAsString("MotivazioneAssenza"));
                        } else {
                            event.setName(attivita.get(iAtt).getAsString("MotivazioneAssenza"));
                        }
                        //aggiungo l'id del planner al contrario, in modo da poterlo sapere quando lo clicco
                        //tanto se ricevo <=0 so che è un planner
                        event.setId((idPlanner * -1));
                    } else {

                        // Unsynchronized rows show only the sync label and icon with an empty
                        // location, and skip the status color and the importance/report icons. The
                        // row must have a daSincronizzare value, since it is unboxed directly.
                        if (attivita.get(iAtt).getAsInteger("daSincronizzare") == 1) {
                            event.setColor(Color.parseColor("#BFB8BABC"));
                            event.setIconId(R.drawable.sincro);
                            event.setName(getString(R.string.da_sincronizzare));
                            event.setLocation("");
                        } else {
                            //Colore relativo allo stato dell'attività
                            if (myPlanner.get("statoAttivita") != null) {
                                // Statuses A, B, C, E, F, G and M are colored by whether the
                                // planned hours are complete, H/D and I/L get fixed colors, and
                                // any other non-null status keeps the event's default color.
                                if (myPlanner.getAsString("statoAttivita").equals("A") || myPlanner.getAsString("statoAttivita").equals("C") || myPlanner.getAsString("statoAttivita").equals("G") || myPlanner.getAsString("statoAttivita").equals("B") || myPlanner.getAsString("statoAttivita").equals("E") || myPlanner.getAsString("statoAttivita").equals("F") || myPlanner.getAsString("statoAttivita").equals("M")) {
                                    if (calcolaParzialita(attivita, startTime, endTime, iAtt)) {
                                        event.setColor(Color.parseColor("#BFEAFFC0"));
                                    } else {
                                        event.setColor(Color.parseColor("#BF6DC2E9"));
                                    }
                                }
                                if (myPlanner.getAsString("statoAttivita").equals("H") || myPlanner.getAsString("statoAttivita").equals("D")) {
                                    event.setColor(Color.parseColor("#BF85D97F"));
                                }
                                if (myPlanner.getAsString("statoAttivita").equals("I") || myPlanner.getAsString("statoAttivita").equals("L")) {
                                    event.setColor(Color.parseColor("#BFFFB5B5"));
                                }
                            } else {
                                if (calcolaParzialita(attivita, startTime, endTime, iAtt)) {
                                    event.setColor(Color.parseColor("#BFEAFFC0"));
                                } else {
                                    event.setColor(Color.parseColor("#BF6DC2E9"));
                                }
                            }
                            // Exactly one icon is chosen from the important and has-reports flags,
                            // and none when neither flag is set.
                            if (importante && !haverapportini) {
                                event.setIconId(R.drawable.important_pin);
                                event.setIconColor(Color.parseColor("#ffff0000"));
                            }
                            else if (haverapportini && !importante) {
                                event.setIconId(R.drawable.icona_rapportini_planner_trasparenza);
                                event.setIconColor(Color.parseColor("#ffff0000"));
                            }
                            else if (haverapportini && importante) {
                                event.setIconId(R.drawable.icona_importante_rapportini);
                                event.setIconColor(Color.parseColor("#ffff0000"));
                            }
                        }

                        //Aggiungo il codice dell'attività all'evento
                        event.setId(idAttivita);
                    }
                    // An attachment icon replaces whatever icon was set above, including the sync,
                    // importance and report icons.
                    if(attivita.get(iAtt).getAsInteger("numeroAllegati") > 0){
                        event.setIconId(R.drawable.fotocamera);
                    }
                    //ora li aggiungo
                    meseAttivita=MeseInizio;
                    // The activity event is added before its travel events, so each travel pair
                    // follows its activity in the list.
                    events.add(event);
                    // verificaOreViaggio may write "00:00" into an empty travel field of this row.
                    // inserisciOreViaggio relies on that to parse both fields.
                    if(verificaOreViaggio(attivita.get(iAtt))){
                        inserisciOreViaggio(event,attivita.get(iAtt),events, localita);
                    }
                }
            }
        }
        return events;
    }

    /**
     * Adds two travel events around the activity. The outbound one runs from start minus
     * TempoTrasportoInizio up to the start, and the return one from the end up to the end plus
     * TempoTrasportoFine. Both fields are parsed as "HH:MM". Both events get the trasporto icon,
     * which the opening-hours check skips.
     */
    private void inserisciOreViaggio(WeekViewEvent weekViewEvent, ContentValues attivita, List<WeekViewEvent> events,String localita){
        Calendar inizio = weekViewEvent.getStartTime();
        Calendar fine = weekViewEvent.getEndTime();
        String OraInizioTrasporto;
        String MinutiInizioTrasporto;
        String OraFineTrasporto;
        String MinutiFineTrasporto;

        // The clones keep the activity event's own start and end unchanged, because Calendar.add
        // mutates in place.
        Calendar start = (Calendar) inizio.clone();
        // Hours and minutes are subtracted separately. For example, a start of 09:00 with "01:30"
        // gives 07:30, and the label reads "L\n7:30(...)". The hour is not zero-padded; the
        // minutes are.
        start.add(Calendar.HOUR_OF_DAY, (-Integer.parseInt(attivita.getAsString("TempoTrasportoInizio").substring(0, 2))));
        start.add(Calendar.MINUTE, (-Integer.parseInt(attivita.getAsString("TempoTrasportoInizio").substring(3, 5))));

        MinutiInizioTrasporto = start.get(Calendar.MINUTE)+"";
        if (start.get(Calendar.MINUTE) < 10) MinutiInizioTrasporto = "0" + start.get(Calendar.MINUTE);
        OraInizioTrasporto = start.get(Calendar.HOUR_OF_DAY) + ":" + MinutiInizioTrasporto;

        String differenzaOreInizio = "("+Utility.differenzaEventi(start, inizio)+")";
        String nomeInizioViaggio = localita + "\n" + OraInizioTrasporto + differenzaOreInizio;

        // Travel events take the activity id from the row's idAttivita column.
        WeekViewEvent oreInizioViaggio = new WeekViewEvent(attivita.getAsInteger("idAttivita"), nomeInizioViaggio, start, inizio);

        //setto il colore dell'attività
        oreInizioViaggio.setColor(Color.parseColor("#26D5FF82"));
        oreInizioViaggio.setIconId(R.drawable.icona_trasporto);
        //ora li aggiungo
        events.add(oreInizioViaggio);

        // The return trip is built the same way, but its label shows the activity end time (fine),
        // not the arrival time.
        Calendar end = (Calendar) fine.clone();
        end.add(Calendar.HOUR_OF_DAY, (Integer.parseInt(attivita.getAsString("TempoTrasportoFine").substring(0, 2))));
        end.add(Calendar.MINUTE, (Integer.parseInt(attivita.getAsString("TempoTrasportoFine").substring(3, 5))));

        MinutiFineTrasporto = fine.get(Calendar.MINUTE)+"";
        if (fine.get(Calendar.MINUTE) < 10) MinutiFineTrasporto = "0" + fine.get(Calendar.MINUTE);
        OraFineTrasporto = fine.get(Calendar.HOUR_OF_DAY) + ":" + MinutiFineTrasporto;

        String differenzaOreFine = "("+Utility.differenzaEventi(fine, end)+")";
        String nomeFineViaggio = localita + "\n" + OraFineTrasporto + differenzaOreFine;
        WeekViewEvent oreFineViaggio = new WeekViewEvent(attivita.getAsInteger("idAttivita"), nomeFineViaggio, fine, end);

        //setto il colore dell'attività
        oreFineViaggio.setColor(Color.parseColor("#26D5FF82"));
        oreFineViaggio.setIconId(R.drawable.icona_trasporto);
        //ora li aggiungo
        events.add(oreFineViaggio);

    }

    /**
     * Returns whether the row has any nonzero travel time. Both fields empty or null gives false.
     * Otherwise a missing side is set to "00:00", both in the local variable and in the row
     * itself. For example, "00:45" and null give true, and the row then holds "00:00" for the end.
     */
    private boolean verificaOreViaggio(ContentValues attivita){
        String TempoTrasportoInizio ="";
        String TempoTrasportoFine="";

        if(attivita.get("TempoTrasportoInizio") != null){
            TempoTrasportoInizio = attivita.getAsString("TempoTrasportoInizio");
        }

        if(attivita.get("TempoTrasportoFine") != null){
            TempoTrasportoFine = attivita.getAsString("TempoTrasportoFine");
        }

        if(TempoTrasportoInizio.equals("") && TempoTrasportoFine.equals("")){
            return false;
        }
        if(TempoTrasportoInizio.equals("")){
            TempoTrasportoInizio = "00:00";
            attivita.put("TempoTrasportoInizio", TempoTrasportoInizio);
        }
        if(TempoTrasportoFine.equals("")){
            TempoTrasportoFine = "00:00";
            attivita.put("TempoTrasportoFine", TempoTrasportoFine);
        }

        // Reached when at least one field is non-empty; an empty one is taken as "00:00" and both
        // are then parsed as "HH:MM". Returns true if any hour or minute part is above zero.
        if(Integer.parseInt(TempoTrasportoInizio.substring(0,2)) > 0 ||
                Integer.parseInt(TempoTrasportoInizio.substring(3,5)) > 0 ||
                Integer.parseInt(TempoTrasportoFine.substring(0,2)) > 0 ||
                Integer.parseInt(TempoTrasportoFine.substring(3,5)) > 0){
            return true;
        }
        else {
            return false;
        }

    }

    /**
     * Returns true when the planned child minutes are less than the activity's hours in minutes.
     * When oreCantiere is lower than Ore, that value is used instead. Example: Ore 8 → 480,
     * oreCantiere 6 → 360, a sum of 300 → true. A null sum falls back to 480, which is never lower
     * than the target, so the result is false. A row without an activity, or a missing record,
     * also gives false.
     */
    private boolean calcolaParzialita(ArrayList<ContentValues> attivita, Calendar startTime, Calendar endTime, int iAtt)
    {
        if(attivita.get(iAtt).get("idAttivita") != null){
            int idAtt = attivita.get(iAtt).getAsInteger("idAttivita");
            myDatabaseHandler = new DatabaseHandler(this);
            //Mi prendo la somma delle ore 'figlio'
            ContentValues OreFiglio = myDatabaseHandler.getRecord("select sum(parzialeMinutiPrevisto) as sommaOre from Planner where idAttivita = " + idAtt + " and idPlannerPadre = 0 and coalesce(Tabella,'') not in ('A','V')");
            ContentValues OreAttivita = myDatabaseHandler.getRecord("select Ore, oreCantiere From Attivita where idAttivita = " + idAtt);
            myDatabaseHandler.close();

            if (OreAttivita != null) {
                //Ore riga totali, ore riga CeA, in minuti
                int OreAtt = OreAttivita.getAsInteger("Ore") * 60;
                int OreAttCeA = OreAtt;
                if (OreAttivita.get("oreCantiere") != null) {
                    OreAttCeA = OreAttivita.getAsInteger("oreCantiere") * 60;
                }

                if (OreFiglio != null) {
                    //Per ore figlio. Se è null uso le ore dell'attività.
                    int OreFigli = OreAtt;
                    if (OreFiglio.get("sommaOre") != null) {
                        OreFigli = OreFiglio.getAsInteger("sommaOre");
                    }
                    //Caso CeA
                    if(OreAttCeA < OreAtt){
                        if (OreFigli < OreAttCeA) {
                            return true;
                        }
                    }
                    else {
                        if (OreFigli < OreAtt) {
                            return true;
                        }
                    }

                }
            }
        }
        return false;
    }



    /**
     * Runs the opening-hours check off the UI thread and sets the alert icon directly on the given
     * event objects. Afterwards it redraws the week view and, if needed, shows the legend.
     */
    public void ricaricaIconeAlertOrari(final List<WeekViewEvent> events){
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean visibleAlert = false;
                // A null list skips the work and reports no alert.
                if(events != null){
                    DatabaseHandler myDatabase = new DatabaseHandler(PlannerActivity.this);
                    for (int i = 0; i < events.size(); i++) {
                        WeekViewEvent weekViewEvent = events.get(i);
                        // The inner joins require both a site and a ScadenziarioSoggetti row.
                        // Events whose id matches no such activity get null and are skipped.
                        ContentValues attivita = myDatabase.getRecord("Select Attivita.*,Coalesce(SediOperative.sedeAmministrativa,0) as sedeAmministrativa,ScadenziarioSoggetti.idSoggetto as idSoggettoSede from Attivita inner join SediOperative on Attivita.idSedeOperativa=SediOperative.idSedeOperativa inner join ScadenziarioSoggetti on SediOperative.idSedeOperativa = ScadenziarioSoggetti.idSedeOperativa where idAttivita=" + weekViewEvent.getId());
                        if(attivita != null){
                            int idAnagrafica = attivita.getAsInteger("idAnagrafica");
                            int idSoggetto = attivita.getAsInteger("idSoggettoSede");
                            boolean isSedeAmmi = false;
                            if (attivita.getAsInteger("sedeAmministrativa") == 1) {
                                isSedeAmmi = true;
                            }
                            // For an administrative site, the hours come from OrariStandard by
                            // client (type 'A'); otherwise they come by site subject (type 'S').
                            ContentValues orariCliente = isSedeAmmi ? myDatabase.getRecord("Select * from OrariStandard where id =" + idAnagrafica + " and tipoTabellaCollegata = 'A'") : myDatabase.getRecord("Select * from OrariStandard where id =" + idSoggetto + " and tipoTabellaCollegata = 'S'");
                            // The company setting is read again for each event, and it turns the
                            // whole check on or off.
                            ContentValues abilitaControllo = myDatabase.getRecord(" SELECT abilitaControlloOrariClienteDuranteLaPianificazione FROM Ditte where idDitta = " + Sessione.getIdDitta());                                  boolean controlloEnabled = false;
                            if (abilitaControllo.get("abilitaControlloOrariClienteDuranteLaPianificazione") != null && abilitaControllo.getAsBoolean("abilitaControlloOrariClienteDuranteLaPianificazione")) {
                                controlloEnabled = true;
                            }
                            //Non far comparire l'errore per le ore di viaggio
                            //Lo stesso per il "trasporto" a questo punto

                            //Controllo se è abilitato il controllo
                            if (weekViewEvent.getIconId() != R.drawable.icona_trasporto && controlloEnabled) {
                                if (!_isOrarioPianificazioneValido(weekViewEvent, orariCliente)) {
                                    weekViewEvent.setIconAlertColor(Color.RED);
                                    weekViewEvent.setIconAlertId(R.drawable.alert);

                                    // Past events still get the alert icon, but only an event
                                    // starting now or later makes the legend appear.
                                    if(weekViewEvent.getStartTime().compareTo(Calendar.getInstance()) >=0 && visibleAlert == false){
                                        visibleAlert = true;
                                    }
                                }
                            }
                        }
                    }
                    myDatabase.close();
                }
                return visibleAlert;
            }

            @Override
            protected void onPostExecute(Boolean visibleAlert) {
                super.onPostExecute(visibleAlert);

                // onPostExecute runs on the UI thread, so the invalidate call redraws the icons
                // that were set in the background.
                mWeekView.invalidate();
                // The legend row is only ever shown here, never hidden again.
                if (visibleAlert) {
                    findViewById(R.id.operatpreDitta).setVisibility(View.VISIBLE);
                    TextView textAlert = (TextView) findViewById(R.id.textLegendaAlert);
                    textAlert.setText(": "+getString(R.string.orario_di_chiusura_del_cliente).toLowerCase());
                }
            }
        }.execute();
    }

    /**
     * Treats a missing event, start time or hours record, a client with no hours defined, and any
     * exception as valid. So an alert appears only when Utility.isClienteAperto returns false.
     */
    private boolean _isOrarioPianificazioneValido(WeekViewEvent weekViewEvent, ContentValues orariCliente) {
        try {
            if (weekViewEvent != null && weekViewEvent.getStartTime() != null && orariCliente != null) {
                if (Utility.hasClienteOrari(orariCliente)) {
                    return Utility.isClienteAperto(weekViewEvent.getStartTime(), orariCliente);
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } catch (Exception e){return true;}
    }
    /**
     * Repeats the opening-hours check on the events the view currently holds, with no reload from
     * the database. It does nothing when the view or its event list is null.
     */
    public void ricaricaIconeAlertOrariPostSincro(){
        if(mWeekView != null && mWeekView.getCurrentEvents() != null)
        ricaricaIconeAlertOrari((List<WeekViewEvent>) mWeekView.getCurrentEvents());
    }
}
