/*
 * Backs a checklist of test reports, each a ContentValues record shown as a numbered line with its
 * model name and insertion date-time. Each row also has a checkbox whose state is written back
 * into the record's "selezione" key. The checkbox listener is attached once per inflated row and
 * finds its record through the position stored in the checkbox tag, which getView refreshes on
 * every bind. selezioneListener is switched off while getView sets the checkbox, so programmatic
 * changes do not rewrite the records.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import app.outlink.gol.R;
import app.outlink.gol.Sessione;
import app.outlink.gol.Utility;

import java.util.ArrayList;

public class BaseAdapterSelezioneTestReport extends BaseAdapter {
	
	private ArrayList<ContentValues> listTestReport;
	private LayoutInflater myLayoutInflater = null;
	/**
	 * Shared by all rows' listeners; it is false only during the setChecked calls in getView.
	 */
	private boolean selezioneListener = true;
	
	public BaseAdapterSelezioneTestReport(Context context, ArrayList<ContentValues> results) {
		this.listTestReport = results;
		myLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return listTestReport.size();
	}

	@Override
	public Object getItem(int position) {
		return listTestReport.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the record's idAssModelliDatiUlterioriAttivita; a record lacking it returns 0,
		// so several items can share id 0.
		if (listTestReport != null && listTestReport.get(position) != null  && listTestReport.get(position).get("idAssModelliDatiUlterioriAttivita") != null) 
			return listTestReport.get(position).getAsInteger("idAssModelliDatiUlterioriAttivita");
		else
			return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder myViewHolder;
		if (convertView == null) {
			convertView = myLayoutInflater.inflate(R.layout.selezione_test_report, null);
			myViewHolder = new ViewHolder();
			myViewHolder.textViewTestReport = (TextView) convertView.findViewById(R.id.textViewTestReport);
			myViewHolder.checkBoxSeleziona = (CheckBox) convertView.findViewById(R.id.checkBoxSeleziona);
			// This is created only for new rows; because it reads the position from the tag
			// instead of capturing it, a recycled row writes to the record it currently shows.
			myViewHolder.checkBoxSeleziona.setOnCheckedChangeListener((buttonView, isChecked) -> {
				if (selezioneListener)
					((ContentValues) getItem((Integer) buttonView.getTag())).put("selezione", isChecked);
			});
			convertView.setTag(myViewHolder);
		} else {
			myViewHolder = (ViewHolder) convertView.getTag();
		}
		// This has to run on every bind, before setChecked, so the tag names the position now
		// displayed.
		myViewHolder.checkBoxSeleziona.setTag(position);
		ContentValues testReportMobile = listTestReport.get(position);
		// Numbering is 1-based: position 0 with model name X gives "1 - X - " followed by the
		// formatted DataInserimento.
		final String testo = (position + 1) + " - " + testReportMobile.getAsString("nomeModello") + " - " + Utility.numberToDataOra(testReportMobile.getAsLong("DataInserimento"));
		myViewHolder.textViewTestReport.setText(testo);
		// suppress the listener while the checkbox state is set programmatically
		this.selezioneListener = false;
		// When the company setting matches a fixed value, every box is shown checked and disabled;
		// with the listener off, this does not set "selezione" in the record.
		if (Sessione.getAppSettingsDitta().equals("Acme")) {
			myViewHolder.checkBoxSeleziona.setChecked(true);
			myViewHolder.checkBoxSeleziona.setEnabled(false);
		}
		else
			myViewHolder.checkBoxSeleziona.setChecked(testReportMobile.get("selezione") != null && testReportMobile.getAsBoolean("selezione") ? true : false);
		this.selezioneListener = true;
		return convertView;
	}
	
	private class ViewHolder {
		TextView textViewTestReport = null;
		CheckBox checkBoxSeleziona = null;
	}
}
