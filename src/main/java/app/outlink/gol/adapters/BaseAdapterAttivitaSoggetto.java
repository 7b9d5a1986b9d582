/*
 * Lists a subject's activities: ticket code, description, planned date, hours and priority
 * description. The date turns red when today's number is greater than "dataPrevista", and the
 * priority turns red when "priorita" equals 10. The default text colours are captured at inflation
 * so recycled rows can be restored. Item ids come from "idAttivita".
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.outlink.gol.R;
import app.outlink.gol.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BaseAdapterAttivitaSoggetto extends BaseAdapter {
    private Context ctx;
    private ArrayList<ContentValues> listAttivita;
    private LayoutInflater myLayoutInflater = null;
	
	public BaseAdapterAttivitaSoggetto(Context c, ArrayList<ContentValues> ti) {
		super();
		this.ctx = c;
		this.listAttivita = ti;
		myLayoutInflater = LayoutInflater.from(c);
	}
	
	private class ViewHolder  {
		TextView textViewCodTicket = null;
		TextView textViewAttivita = null;
		TextView textViewData = null;
		TextView textViewOre = null;
		TextView textViewPriorita = null;
		ColorStateList coloreDataDefault = null;
		ColorStateList colorePrioritaDefault = null;
	}

	
	@Override
	public int getCount() {
		return listAttivita.size();
	}

	@Override
	public Object getItem(int position) {
		return listAttivita.get(position);
	}

	@Override
	public long getItemId(int position) {
		// A null list, a null item or a missing "idAttivita" all fall through to an id of 0.
		if (listAttivita != null)
		if (listAttivita.get(position) != null)
		if (listAttivita.get(position).get("idAttivita") != null)
		return listAttivita.get(position).getAsInteger("idAttivita");
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;

		if (convertView == null) {
			convertView = myLayoutInflater.inflate(R.layout.attivita_soggetto, null);
			vh = new ViewHolder();
						
			vh.textViewCodTicket = (TextView) convertView.findViewById(R.id.textViewCodTicket);
			vh.textViewAttivita = (TextView) convertView.findViewById(R.id.textViewAttivita);
			vh.textViewData = (TextView) convertView.findViewById(R.id.textViewData);
			vh.textViewOre = (TextView) convertView.findViewById(R.id.textViewOre);
			vh.textViewPriorita = (TextView) convertView.findViewById(R.id.textViewPriorita);
			// Captured before any recolouring, so the else branches below can reset a recycled row
			// that was shown in red.
			vh.coloreDataDefault = vh.textViewData.getTextColors();
			vh.colorePrioritaDefault = vh.textViewPriorita.getTextColors();

			
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		ContentValues item = listAttivita.get(position);

		vh.textViewCodTicket.setText(item.getAsString("codTicket"));

		vh.textViewAttivita.setText(item.getAsString("Descrizione"));

		vh.textViewData.setText(Utility.numberToDataShort(item.getAsLong("dataPrevista")));

		//SE LA DATA ODIERNA è DOPO QUESTA SCRIVO LA DATA IN ROSSO
		SimpleDateFormat formattaDate = new SimpleDateFormat("dd/MM/yyyy");
		// Today is formatted as dd/MM/yyyy and converted by Utility.dataOraToNumber. It is then
		// compared directly with "dataPrevista", so both must use the same numeric scale.
		String dateNow = formattaDate.format(new Date());
		long dataOggi = Utility.dataOraToNumber(dateNow);
		
		if(dataOggi>item.getAsLong("dataPrevista"))
			vh.textViewData.setTextColor(Color.parseColor("#FF0000"));
		else
			vh.textViewData.setTextColor(vh.coloreDataDefault);

		//DEVO MOSTRARE LE ORE SETTATE PER L'ATTIVITà
		String orarioDefault;

		String maxTimeString = item.getAsString("Ore");//ORARIO
		// For decimal hours, Utility splits hours and minutes, and the minutes are padded to two
		// digits. For example, hours "2" and minutes "5" display as "h 2:05".
		if (maxTimeString != null && maxTimeString.contains(".")) {
			String minutis = Utility.getMinuti(maxTimeString);
			if (minutis.length() == 1) minutis = "0" + minutis;
			String ore = Utility.getOra(maxTimeString);
			orarioDefault = ore + ":" + minutis;
		} else {
			// Without a dot, the whole value is taken as hours with ":00" appended: "3" gives "h
			// 3:00", and null gives "h 0:00".
			orarioDefault = maxTimeString != null ? maxTimeString : "0";
			orarioDefault = orarioDefault + ":00";
		}
		vh.textViewOre.setText("h " + orarioDefault);


		// The lowercase "descrizione" key is separate from "Descrizione", which holds the activity
		// text.
		vh.textViewPriorita.setText(item.getAsString("descrizione"));
		// The null check avoids unboxing a missing value; any other value, or none, keeps the
		// default colour.
		if(item.get("priorita")!=null && item.getAsInteger("priorita") == 10)
			vh.textViewPriorita.setTextColor(Color.parseColor("#FF0000"));
		else
			vh.textViewPriorita.setTextColor(vh.colorePrioritaDefault);

		return convertView;
	}

}
