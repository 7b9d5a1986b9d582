/*
 * Shows a date as day/month/year text next to a calendar icon. Tapping either one opens a single
 * DatePickerDialog built in init, and its listener writes the picked day back into anno, mese and
 * giorno and redraws the text. Those three fields are the shared state: init seeds them with
 * today, setValue(long) and the dialog callback overwrite them, and aggiornaCampoData renders only
 * from them. setValue also keeps the dialog in step through updateDate, while getValue reads the
 * displayed text rather than the fields.
 */
package app.outlink.gol;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Componente che mostra un calendario sul quale selezionare una data; la data scelta viene inserita nel campo testo.
 * Attributo permettiBlank
 */
public class GOLCalendario extends RelativeLayout{

	/**
	 * Set through setPermettiBlank; when true, a long press on the text or the icon offers to
	 * clear the value.
	 */
	private boolean permettiBlank = false;
    private DatePickerDialog.OnDateSetListener mDateSetListener = null;
    private DatePickerDialog datapicker = null;
    private TextView testo = null;
    private ImageView imgCalendar = null;
    /**
     * Year, zero-based month as in Calendar.MONTH (mese 0 is January), and day of the date shown.
     */
    private int anno = 0;
    private int mese = 0;
    private int giorno = 0;
    /**
     * Set through setAmmettiValoreVuoto; the long-press handler it installs only empties the text
     * and leaves anno, mese, giorno and the dialog as they were.
     */
    private boolean ammettiValoreVuoto = false;

    public boolean isPermettiBlank() {
		return permettiBlank;
	}

    /**
     * Specifica se sul calendario posso non selezionare niente
     */
	public void setPermettiBlank(boolean permettiBlank) {
		this.permettiBlank = permettiBlank;
		if(permettiBlank){
			AppelCalendarioLongClickListener appelLongCListener = new AppelCalendarioLongClickListener(this);
			// setOnLongClickListener replaces any listener set earlier, so if
			// setAmmettiValoreVuoto also ran, whichever setter ran last decides what a long press
			// on the text does.
			getTesto().setOnLongClickListener(appelLongCListener);
			findViewById(R.id.button1).setOnLongClickListener(appelLongCListener);
		}
	}

	public GOLCalendario(Context context) {
		super(context);
		init();
	}

	public GOLCalendario(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init(){
		// In the layout editor only the inflated layout is added; listeners, dialog and fields are
		// left unset there.
		addView(inflate(getContext(), R.layout.appel_calendario_layout, null));
		if(!isInEditMode()){
			setTesto((TextView)findViewById(R.id.textView1));
			setImgCalendar((ImageView)findViewById(R.id.button1));
			
			AppelCalendarioClickListener appelCListener = new AppelCalendarioClickListener(this);
			getTesto().setOnClickListener(appelCListener);
			findViewById(R.id.button1).setOnClickListener(appelCListener);

	        // get the current date
	        Calendar c = Calendar.getInstance();
	        // Today is stored first because both the text and the DatePickerDialog built below
	        // take their starting date from these fields.
	        anno = c.get(Calendar.YEAR);
	        mese = c.get(Calendar.MONTH);
	        giorno = c.get(Calendar.DAY_OF_MONTH);
	        aggiornaCampoData();
	        mDateSetListener = new DatePickerDialog.OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePicker view, int year, int month,
						int dayOfMonth) {
	                // The dialog keeps its own selection, so only the fields and the text need
	                // updating here.
	                anno = year;
	                mese = month;
	                giorno = dayOfMonth;
	                aggiornaCampoData();
					
				}
			};
	        // create a new DatePicker dialog
	        datapicker = new DatePickerDialog(getContext(), mDateSetListener, anno, mese, giorno);
	        
		}
	}
	

	/**
	 * Aggiorniamo il campo data
	 */
	private void aggiornaCampoData() {
		
        // Day and month are padded to two digits: giorno 5 becomes "05". Because mese is
        // zero-based, mese 8 shows "09" and mese 9 shows "10". The year is printed as is.
        String string1 = "" + giorno;		
        String string2 = "" + (mese+1);		
        if(giorno < 10){
            string1 = "0" + string1;
        }
        if(mese < 9){
        	string2 = "0"+string2;
        }

        getTesto().setText(string1+"/"+string2+"/"+anno);
	}

	/**
	 * Restituisce il valore della data in formato numerico
	 */
	public String getValue(){
		// Converts the displayed text, not the fields, through Utility.dataOraToNumber, so a text
		// emptied by a long press is passed on as it is.
		return Utility.dataOraToNumber(getTesto().getText().toString())+"";
	}
	
	public void setValue(String valore){
		// Empty input clears only the text. Input containing a slash is parsed as a date. Anything
		// else must be a number, or Long.parseLong throws NumberFormatException. A null value
		// throws NullPointerException at equals.
		if(valore.equals("")){
			getTesto().setText("");
		}else if(valore.contains("/")){
			setValue(Utility.dataToNumber(valore).longValue());
		}else
			setValue(Long.parseLong(valore));
	}
	
	private void setValue(long valore){
        Calendar cal = Utility.numberToDataCalendar(valore);
        anno = cal.get(Calendar.YEAR);
        mese = cal.get(Calendar.MONTH);
        giorno = cal.get(Calendar.DAY_OF_MONTH);
		aggiornaCampoData();
		// Moves the dialog to the same date, so opening it after setValue starts from the value
		// just set.
		datapicker.updateDate(anno, mese, giorno);
	}
	
	public int getAnno() {
		return anno;
	}


	public int getGiorno() {
		return giorno;
	}


	/**
	 * Zero-based, as in Calendar.MONTH.
	 */
	public int getMese() {
		return mese;
	}

	public void addTextChangeListener(TextWatcher tcl){
		getTesto().addTextChangedListener(tcl);
	}

	public TextView getTesto() {
		return testo;
	}


	private void setTesto(TextView testo) {
		this.testo = testo;
	}


	public ImageView getImgCalendar() {
		return imgCalendar;
	}


	private void setImgCalendar(ImageView imgCalendar) {
		this.imgCalendar = imgCalendar;
	}

	private static class AppelCalendarioClickListener implements View.OnClickListener{

		private GOLCalendario calendario;

		public AppelCalendarioClickListener(GOLCalendario calendario) {
			this.calendario = calendario;
		}

		@Override
		public void onClick(View v) {
			// Every tap reuses the one dialog built in init.
			this.calendario.datapicker.show();
		}
	}
	
	public boolean isAmmettiValoreVuoto() {
		return ammettiValoreVuoto;
	}

	public void setAmmettiValoreVuoto(boolean ammettiValoreVuoto) {
		this.ammettiValoreVuoto = ammettiValoreVuoto;
		if(ammettiValoreVuoto){
			getTesto().setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					Utility.mostraSelezioneDialog("", new String[]{getResources().getString(R.string.pulisci)}, getContext(), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which == 0)
							getTesto().setText("");
						}
					}, true);
					return true;
				}
			});
		}
	}

	private static class AppelCalendarioLongClickListener implements View.OnLongClickListener {

		private GOLCalendario calendario;

		public AppelCalendarioLongClickListener(GOLCalendario calendario) {
			this.calendario = calendario;
		}

		@Override
		public boolean onLongClick(View v) {
			Utility.mostraSelezioneDialog("", new String[]{calendario.getContext().getString(R.string.pulisci)}, calendario.getContext(), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Index 0 is the only item, the pulisci string; setValue("") only empties the
					// text.
					if(which == 0)
						calendario.setValue("");
				}
			}, true);
			return true;
		}

	}
}
