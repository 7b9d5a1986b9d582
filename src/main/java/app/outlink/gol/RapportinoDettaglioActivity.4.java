package app.outlink.gol;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.outlink.gol.tables.DatabaseHandler;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class RapportinoDettaglioActivity extends GOLActivity {

	TextView spinnerTipologia, spinnerUnitaMisura;
	EditText editTextQuantita, editTextPrezzo, editTextOre, editTextMinuti, editTextCosto;
	private int idTipologia, idUnitaMisura, idCommessa, idAttivita;
	private int positionTipologia = 0;
	ArrayList<ContentValues> arrayListTipologia = new ArrayList<ContentValues>();
    private ArrayList<Integer> checkInseriti = new ArrayList<Integer>();
    private ArrayList<Integer> allInseriti = new ArrayList<Integer>();
    private ArrayList<Integer> checkAndataRitorno = new ArrayList<Integer>();
    private boolean andata_ritorno;
    private double distanza;
    private int idRapportino;
	LinearLayout linearStartStop;
	private String regolaListino = "";
	private double sconti = 0;
	private double prezzoListino = 0;
	ArrayList<ContentValues> startStopArray;
	CheckBox checkBoxRimborso;
	private int idVeicolo;
	private boolean gestione_fuso_orario = false;


    /**
     * Rebuilds the list of completed start/stop rows for the activity, and their hour and minute
     * totals, from scratch. soloViaggiF picks rows that have a StartStopViaggi entry; otherwise it
     * picks rows without one. arrotondaOre decides whether the hour and minute fields are
     * overwritten. The row listeners call this method again after every change.
     */
    private void mostraStartStop(final boolean soloViaggiF, boolean arrotondaOre) {
        linearStartStop.setVisibility(View.VISIBLE);
        // Clearing first matters because every checkbox, delete or refresh call comes back here;
        // without it rows would pile up.
        if(linearStartStop.getChildCount() > 0) linearStartStop.removeAllViews();


        DatabaseHandler dh = new DatabaseHandler(this);
        String query;
        startStopArray = new ArrayList<ContentValues>();
        // With idRapportino 0 only unassigned intervals are listed. Otherwise this report's own
        // intervals are listed too. Intervals still running (no oraStop) are always excluded.
        if (idRapportino == 0) {
            query = "select * from StartStop where idAttivita = " + idAttivita + " and (idRapportino is null) and oraStop is not null";
        }else{
            query = "select * from StartStop where idAttivita = " + idAttivita + " and ((idRapportino = " + idRapportino + " and idrapportino <> 0) or idRapportino is null) and oraStop is not null";
        }

        if(soloViaggiF){
            query = query + " and idStartStop IN (Select idStartStop from StartStopViaggi)";
        }else{
            query = query + " and idStartStop NOT IN (Select idStartStop from StartStopViaggi)";
        }
        startStopArray.addAll(dh.eseguiQuery(query, null));
        ContentValues parOrario = dh.getRecord("select arrotondaOrarioAttivita from Ditta_ParametriOrario where idDitta = "+Sessione.getIdDitta());
        dh.close();

        // The 15-minute default also replaces a stored 0, because the step is later used as a
        // modulus.
        int arrotondamento = 15;

        if(parOrario != null && (parOrario.get("arrotondaOrarioAttivita") != null && parOrario.getAsInteger("arrotondaOrarioAttivita") != 0)) {
            arrotondamento = parOrario.getAsInteger("arrotondaOrarioAttivita");
        }

        if(startStopArray.size() > 0) {
            int oreTotali = 0;
            int minuteTotali = 0;
            for (int i = 0; i < startStopArray.size(); i++) {
                LayoutInflater inflater2 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View vi2 = inflater2.inflate(R.layout.singola_start_stop, null);
                linearStartStop.addView(vi2);
                linearStartStop.setVisibility(View.GONE);
                final TextView txtOraStart, txtOraStop;
                final CheckBox check, checkAndataRit;
                final ImageView btnDelete, btnOriginal;
                final LinearLayout linearOrari, lineaDettaglioFusi, linearARDettaglio;

                txtOraStart = (TextView) vi2.findViewById(R.id.txtOraStart);
                txtOraStop = (TextView) vi2.findViewById(R.id.txtOraStop);
                check = (CheckBox) vi2.findViewById(R.id.checkRiga);
                checkAndataRit = (CheckBox) vi2.findViewById(R.id.raddoppiaDurata);
                btnDelete = (ImageView) vi2.findViewById(R.id.btnDelete);
                btnOriginal = (ImageView) vi2.findViewById(R.id.btnOriginal);
                linearOrari = (LinearLayout) vi2.findViewById(R.id.linearRigaOrari);
                lineaDettaglioFusi = (LinearLayout) vi2.findViewById(R.id.lineaDettaglioFusi);
                linearARDettaglio = (LinearLayout) vi2.findViewById(R.id.linearARstartStop);

                final int idStartStop = startStopArray.get(i).getAsInteger("idStartStop");
                Long oraStart, oraStop;

                // A manual time overrides the recorded one only when it is present and non-zero.
                if (startStopArray.get(i).get("oraStartMan") == null || startStopArray.get(i).getAsInteger("oraStartMan") == 0) {
                    oraStart = startStopArray.get(i).getAsLong("oraStart");
                } else {
                    oraStart = startStopArray.get(i).getAsLong("oraStartMan");
                }

                if (startStopArray.get(i).get("oraStopMan") == null || startStopArray.get(i).getAsInteger("oraStopMan") == 0) {
                    oraStop = startStopArray.get(i).getAsLong("oraStop");
                } else {
                    oraStop = startStopArray.get(i).getAsLong("oraStopMan");
                }

                // The unrounded recorded times are kept for the press-and-hold display on
                // btnOriginal.
                final String oraStartOri = startStopArray.get(i).getAsLong("oraStart") + "";
                final String oraStopOri = startStopArray.get(i).getAsLong("oraStop") + "";

                // Check states are restored before the listeners are attached further down, so
                // restoring them does not trigger another rebuild.
                if (checkInseriti.contains(idStartStop)) {
                    check.setChecked(true);
                }else{
                    check.setChecked(false);
                }

                if (checkAndataRitorno.contains(idStartStop))
                {
                    checkAndataRit.setChecked(true);
                }else{
                    checkAndataRit.setChecked(false);
                }
                String oraIn = oraStart + "";
                // Only 14-digit values are reformatted: digits 8-9 are the hour and 10-11 the
                // minutes. The start is rounded down and the stop rounded up, so the shown
                // interval only ever widens.
                if(oraIn.length() == 14) oraIn = oraIn.substring(8, 10) + ":" +
                        Utility.arrotondaValoriDifetto(arrotondamento, Utility.numberToOra(oraStart));

                String oraFi = oraStop + "";
                if(oraFi.length() == 14){
                    // Rounding up can yield "60", which moves to the next full hour: with a
                    // 15-minute step, a stop at 09:52 shows "10:00".
                    if(Utility.arrotondaValoriEccesso(arrotondamento, Utility.numberToOra(oraStop)).equals("60")){
                        int oraFiInt = Integer.parseInt(oraFi.substring(8, 10)) + 1;
                        oraFi = oraFiInt + "";
                        if(oraFiInt < 10) oraFi =  "0" + oraFiInt;
                        oraFi = oraFi + ":00";
                    }else if(Utility.arrotondaValoriEccesso(arrotondamento, Utility.numberToOra(oraStop)).equals("60")){
                        oraFi = oraFi.substring(8, 10)  + ":00";
                    }else {
                        oraFi = oraFi.substring(8, 10) + ":" + Utility.arrotondaValoriEccesso(arrotondamento, Utility.numberToOra(oraStop));
                    }
                }

                // Only checked rows add to the totals.
                if (checkInseriti.contains(idStartStop)) {
                    String oraI = oraStart + "";

                    Calendar startOraCa = Calendar.getInstance();
                    startOraCa = Utility.numberToDataOraCalendar(oraStart);
                    startOraCa.set(Calendar.HOUR_OF_DAY, Integer.parseInt(oraI.substring(8, 10)));
                    startOraCa.set(Calendar.MINUTE, Integer.parseInt(Utility.arrotondaValoriDifetto(arrotondamento, Utility.numberToOra(oraStart))));

                    String oraF = oraStop + "";
                    Calendar stopOraCa = Calendar.getInstance();
                    stopOraCa = Utility.numberToDataOraCalendar(oraStop);
                    stopOraCa.set(Calendar.HOUR_OF_DAY, Integer.parseInt(oraF.substring(8, 10)));
                    // A rounded minute of 60 relies on Calendar's lenient default and rolls into
                    // the next hour, matching the displayed stop.
                    stopOraCa.set(Calendar.MINUTE, Integer.parseInt(Utility.arrotondaValoriEccesso(arrotondamento, Utility.numberToOra(oraStop))));

                    long millis = startOraCa.getTimeInMillis();
                    long startSeconds = millis/1000;
                    long minutesStartTot = startSeconds/60;
                    long millis2 = stopOraCa.getTimeInMillis();
                    long stopSeconds = millis2/1000;
                    long minutesStopTot = stopSeconds/60;
                    // The difference is taken over full date-times, so an interval past midnight
                    // still counts correctly. For example, 09:00 to 10:45 gives 105 minutes, which
                    // is 1 h 45 min.
                    int durataMinuti = (int) (minutesStopTot - minutesStartTot);

                    int diffHr = durataMinuti/60;
                    int diffMin = durataMinuti % 60;

                    if(soloViaggiF) {

                    	// Travel rows use the computed duration in minutes instead of the clock
                    	// difference. It is doubled when the round-trip box is checked: 50 becomes
                    	// 100, which is 1 h 40 min.
                    	int durata = Utility.calcolaDurataStartStop(idAttivita, RapportinoDettaglioActivity.this, idStartStop, 0);

                    	if(checkAndataRitorno.contains(idStartStop)) durata = durata*2;

						// Durations under an hour stay entirely in minutes.
						if (durata != 0 && durata > 59) {
							diffHr = durata/60;
							durata = durata%60;
						}else{
							diffHr = 0;
						}

						oreTotali = oreTotali + diffHr;
						minuteTotali = minuteTotali + durata;

						// Both addends are below 60, so the sum is at most 118 and a single carry
						// is enough.
						if(minuteTotali > 59){
							oreTotali = oreTotali + 1;
							minuteTotali = minuteTotali - 60;
						}

                    	linearARDettaglio.setVisibility(View.VISIBLE);
                    }else{
                    	oreTotali = oreTotali + diffHr;
						minuteTotali = minuteTotali + diffMin;
						
						if (minuteTotali > 59) {
	                        oreTotali = oreTotali + 1;
	                        minuteTotali = minuteTotali - 60;
	                    }
                    	linearARDettaglio.setVisibility(View.INVISIBLE);
                    }

                }



                // City and time-zone details are shown only for travel rows, and only when
                // time-zone handling is enabled.
                if(soloViaggiF && gestione_fuso_orario){

					lineaDettaglioFusi.setVisibility(View.VISIBLE);

					DatabaseHandler dhGestioneFusi = new DatabaseHandler(this);
					String sqlFusiOrari = "select * from StartStopViaggi where idStartStop = "+ idStartStop;
					ContentValues datiFuso = dhGestioneFusi.getRecord(sqlFusiOrari);
					dhGestioneFusi.close();

					if(datiFuso != null && datiFuso.size() > 0) {
                        String fusoStartText = "", fusoEndText = "";
					    if (datiFuso.containsKey("fusoStart") && datiFuso.containsKey("fusoStop")){
                            int fusoStart = datiFuso.getAsInteger("fusoStart");
                            int fusoEnd = datiFuso.getAsInteger("fusoStop");

                            // Offsets are in milliseconds. The sign is split off, then the value
                            // is truncated to whole hours: -3600000 shows ", UTC-1", and 19800000
                            // shows ", UTC+5".
                            String segnoFuso = ", UTC+";
                            if(fusoStart < 0){
                                segnoFuso = ", UTC-";
                                fusoStart = fusoStart * -1;
                            }

                            String segnoFusoS = ", UTC+";
                            if(fusoEnd < 0){
                                segnoFusoS = ", UTC-";
                                fusoEnd = fusoEnd * -1;
                            }

                            fusoStartText = segnoFuso + TimeUnit.MILLISECONDS.toHours(fusoStart);
                            fusoEndText = segnoFusoS + TimeUnit.MILLISECONDS.toHours(fusoEnd);
                        }

						
						if(datiFuso.get("cittaStart") != null) ((TextView) vi2.findViewById(R.id.txtFusoStart)).setText(datiFuso.get("cittaStart").toString()+ fusoStartText);
						if(datiFuso.get("cittaStop") != null) ((TextView) vi2.findViewById(R.id.txtFusoStop)).setText(datiFuso.get("cittaStop").toString() + fusoEndText);
					}
				}


                // When the commessa has a price list, the hour and minute fields are forced to "0"
                // instead of the totals.
                ContentValues idListinoContentValues = dh.getRecord("SELECT idListino from ListinoTestata where idOrdinePreventivo="+idCommessa);

                // The fields are rewritten on every row, so after the loop they hold the totals
                // accumulated over all rows.
                if(arrotondaOre) {
                    if (idListinoContentValues != null) {
                        editTextOre.setText("0");
                    } else {
                        editTextOre.setText(oreTotali + "");
                    }
                }

				// round the minutes down to a multiple of the rounding step
				if(minuteTotali < arrotondamento){
					minuteTotali = 0;
				}else{
                    // With a 15-minute step, 40 becomes 30. Hours are not touched, and they were
                    // already written above.
                    if((minuteTotali % arrotondamento) != 0)
                    {
                        while((minuteTotali % arrotondamento) != 0) minuteTotali = minuteTotali-1;
                    }
                }

                if(arrotondaOre) {
                    if (idListinoContentValues != null) {
                        editTextMinuti.setText("0");
                    } else {
                        editTextMinuti.setText(minuteTotali + "");
                    }
                }

				String inizio = (getString(R.string.inizio)+ ": " + oraIn);
				txtOraStart.setText(inizio);

				String fine = (getString(R.string.fine)+ ": " + oraFi);
				txtOraStop.setText(fine);

				final TextView txtStart = txtOraStart;
				final TextView txtStop = txtOraStop;

                check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            checkInseriti.add(idStartStop);
                            mostraStartStop(soloViaggiF, true);
                        }else{
                            // The cast makes remove() drop the id value rather than the element at
                            // that index.
                            checkInseriti.remove((Integer) idStartStop);
                            mostraStartStop(soloViaggiF, true);
                        }
                    }
                });

                checkAndataRit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            checkAndataRitorno.add(idStartStop);
                            mostraStartStop(soloViaggiF, true);
                        }else{
                            checkAndataRitorno.remove((Integer) idStartStop);
                            mostraStartStop(soloViaggiF, true);
                        }
                    }
                });

                btnOriginal.setOnTouchListener(new View.OnTouchListener() {
                    // The rounded texts are captured when the listener is created. Pressing shows
                    // the unrounded times, and releasing restores the captured ones.
                    String oraArrotondataStart = txtStart.getText().toString();
                    String oraArrotondataStop = txtStop.getText().toString();
                    
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        int action = event.getAction();

                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                txtStart.setText(getString(R.string.inizio) + ": " + oraStartOri.substring(8, 10) + ":" + oraStartOri.substring(10, 12));
                                txtStop.setText(getString(R.string.fine) + ": " + oraStopOri.substring(8, 10) + ":" + oraStopOri.substring(10, 12));
                                break;
                            case MotionEvent.ACTION_UP:
                                txtStart.setText(oraArrotondataStart);
                                txtStop.setText(oraArrotondataStop);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                break;
                        }

                        // Consuming the DOWN event is what makes the later UP event arrive here.
                        return true;
                    }
                });

                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Utility.mostraConfermaDialog(RapportinoDettaglioActivity.this, getString(R.string.attenzione), getString(R.string.avvisio_eliminazione_riga), getString(R.string.si), getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        DatabaseHandler db = new DatabaseHandler(RapportinoDettaglioActivity.this);
                                        String sql = "delete from StartStop where idStartStop = "+idStartStop;
                                        db.getReadableDatabase().execSQL(sql);
                                        db.close();

                                        // The list is rebuilt so the deleted row disappears and
                                        // the totals are recomputed.
                                        mostraStartStop(soloViaggiF, true);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:

                                        break;
                                }
                            }
                        });


                    }
                });

                // A final copy is needed because arrotondamento is reassigned before the loop and
                // so cannot be captured by the listener.
                final int arrotondamento1 = arrotondamento;
                linearOrari.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(RapportinoDettaglioActivity.this, GestisciRigheStartStop.class);
                        intent.putExtra("idAttivita", idAttivita);
                        intent.putIntegerArrayListExtra("inseriti", allInseriti);
                        intent.putExtra("arrotondamento", arrotondamento1);
                        startActivity(intent);
                    }
                });

            }

        }
    }

    /**
     * Recomputes the price from cost and price through regolaListino, then applies the percentage
     * discount. For example, 100 with sconti 10 gives 90. Inputs accept a comma as decimal
     * separator; empty or unparseable input counts as 0. With no rule, the price field is left as
     * is and sconti is reset.
     */
    private void _calcolaPrezzoDaRegolaListino() {

        double costo = 0;

        if(!editTextCosto.getText().toString().equals("")){
            try{
                costo = Double.parseDouble(editTextCosto.getText().toString().replace(",","."));
            }catch (Exception e){
                costo = 0;
            }
        }

        double costoF = costo;
        double prezzo = 0;

        if(!editTextPrezzo.getText().toString().equals("")){
            try{
                prezzo = Double.parseDouble(editTextPrezzo.getText().toString().replace(",","."));
            }catch (Exception e){
                prezzo = 0;
            }
        }

        double prezzoF = prezzo;
        prezzoListino = Utility.calcolaPrezzoDaCostoConRegola(regolaListino, costoF, prezzoF);
        if(!regolaListino.equals("")){
            double prezzoScontato = prezzoListino;
            if(sconti != 0) prezzoScontato = prezzoListino - ((sconti * prezzoListino) /100);
            editTextPrezzo.setText(prezzoScontato+"");
        }else{
            sconti = 0;
        }

    }

    /**
     * Prefills a mileage reimbursement row from the selected vehicle. The cost comes from the
     * vehicle's tariffa, and the unit comes from the default reimbursement unit. The reimbursement
     * type and the reimbursement checkbox are set only for private vehicles. The quantity is the
     * distance.
     */
    private void _predisponiRigaRimborso() {
        int iteratore;

        boolean privato = false;
        DatabaseHandler dh = new DatabaseHandler(RapportinoDettaglioActivity.this);
        ContentValues veicolo = dh.getRecord("Select * from Veicoli where idVeicolo="+idVeicolo);

        if(veicolo != null) {
            // A missing tariffa or an unreadable privato flag lands here, and the vehicle is then
            // treated as not private.
            try{
                double costo = veicolo.getAsDouble("tariffa");
                editTextCosto.setText(costo + "");

                if(veicolo.get("privato") != null) privato = veicolo.getAsBoolean("privato");
            }catch (Exception e){
                 privato = false;
            }
        }

        ContentValues tipologiaRimborsoKm = dh.getRecord("Select * from TipologiaSpese where rimborsoKm=1");
        ContentValues uniMisRimborsoKm = dh.getRecord("Select * from UnitaMisura where defaultRimborso=1");
        dh.close();

        if(uniMisRimborsoKm != null) {
            idUnitaMisura = uniMisRimborsoKm.getAsInteger("idUDM");
            spinnerUnitaMisura.setText("");
            spinnerUnitaMisura.setText(uniMisRimborsoKm.getAsString("CodiceUDM"));
        }

        if(tipologiaRimborsoKm != null && privato) {
            idTipologia = tipologiaRimborsoKm.getAsInteger("idTipologiaSpesa");
            // If the type is not in arrayListTipologia, positionTipologia keeps its previous
            // value.
            for (iteratore = 0; iteratore < arrayListTipologia.size(); iteratore++){
                if(idTipologia == arrayListTipologia.get(iteratore).getAsInteger("idTipologiaSpesa")){
                    positionTipologia = iteratore;
                    break;
                }
            }
            spinnerTipologia.setText("");
            spinnerTipologia.setText(tipologiaRimborsoKm.getAsString("TipologiaSpesa"));
        }

        if(privato) checkBoxRimborso.setChecked(true);

        // A round trip doubles the distance: 12.5 becomes 25.0.
        if(andata_ritorno) {
            editTextQuantita.setText((distanza * 2) + "");
        }else{
            editTextQuantita.setText(distanza + "");
        }
    }
}
