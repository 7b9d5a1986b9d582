/*
 * Feeds an expandable list in which each group is a deadline record and its children are the
 * document records stored in a map under that group's "idScadenza" value. Group rows show the name
 * and description, plus a date or parameter text. They also get an icon chosen by whether a
 * positive start date exists and whether any documents are attached. Child rows show the file name
 * and the document description. Both view builders reuse recycled rows through holder objects kept
 * in the view tag, and ids are plain positions, so they are declared unstable.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.outlink.gol.R;
import app.outlink.gol.Utility;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseAdapterScadenzeSoggetto extends BaseExpandableListAdapter {

	private Context ctx;
	private ArrayList<ContentValues> scadenze;
	/**
	 * Maps each deadline's idScadenza string to its documents; getChildrenCount and getChild look
	 * up this map for every group, so each group's id is expected to have an entry.
	 */
	private HashMap<String, ArrayList<ContentValues>> documenti;

	public BaseAdapterScadenzeSoggetto(Context context, ArrayList<ContentValues> resultScadenze, HashMap<String, ArrayList<ContentValues>> hmapDocumenti) {
		this.ctx = context;
		this.scadenze = resultScadenze;
		this.documenti = hmapDocumenti;
	}

	@Override
	public int getGroupCount() {
		return this.scadenze.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Children are found by the group's idScadenza value rather than by position, so the count
		// is the size of the list stored under that id.
		String key = this.scadenze.get(groupPosition).getAsString("idScadenza");
		return this.documenti.get(key).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.scadenze.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		String key = this.scadenze.get(groupPosition).getAsString("idScadenza");
		return this.documenti.get(key).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are just positions, which is why hasStableIds returns false; a child id is unique
		// only within its own group.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupViewHolder myViewHolder;

		// A new row is inflated and its four views are looked up once; a recycled row carries its
		// holder in the tag, which skips the findViewById calls.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			myViewHolder = new GroupViewHolder();
			convertView = infalInflater.inflate(R.layout.scadenze_soggetto_singolo, null);
			myViewHolder.imgIcona = (ImageView) convertView.findViewById(R.id.imgIcona);
			myViewHolder.txtScadenza = (TextView) convertView.findViewById(R.id.textViewScadenza);
			myViewHolder.txtData = (TextView) convertView.findViewById(R.id.textViewDataScadenza);
			myViewHolder.txtDescrizione = (TextView) convertView.findViewById(R.id.textViewDescrizione);
			convertView.setTag(myViewHolder);
		} else {
			myViewHolder = (GroupViewHolder) convertView.getTag();
		}
		ContentValues scadenza = (ContentValues) getGroup(groupPosition);
		myViewHolder.txtScadenza.setText(scadenza.getAsString("nome"));
		myViewHolder.txtDescrizione.setText(scadenza.getAsString("descrizione"));
		// A missing or non-positive start date, for example a stored 0, goes to the else branch:
		// the date is blanked and the documents icon is shown whatever the child count.
		if(scadenza.get("dataInizio") != null && scadenza.getAsLong("dataInizio")>0){
			String data = Utility.numberToData(scadenza.getAsLong("dataInizio"));
			// placeholder dates: show the parameter instead of the date
			if(data.equals("31/12/2100") || data.equals("31/12/2000")){
				if(scadenza.get("parametro") != null){
					myViewHolder.txtData.setText(scadenza.getAsString("parametro"));
				}else
					myViewHolder.txtData.setText("");
			}else
				myViewHolder.txtData.setText(Utility.numberToData(scadenza.getAsLong("dataInizio")));
			// The icon shows whether the deadline has attached documents: a group with zero
			// children gets scadenze_no_doc, any other count gets scadenze.
			if(getChildrenCount(groupPosition) == 0)
				myViewHolder.imgIcona.setImageResource(R.drawable.scadenze_no_doc);
			else
				myViewHolder.imgIcona.setImageResource(R.drawable.scadenze);
		}else{
			// The date is cleared explicitly because a recycled row may still show the date of
			// another group.
			myViewHolder.txtData.setText("");
			myViewHolder.imgIcona.setImageResource(R.drawable.documenti);
		}		
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder myViewHolder;

		// The same recycling pattern as the group rows applies here, with only two text views.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			myViewHolder = new ChildViewHolder();
			convertView = infalInflater.inflate(R.layout.documenti_scadenza_singolo, null);
			myViewHolder.txtDocumento = (TextView) convertView.findViewById(R.id.textViewDocumento);
			myViewHolder.txtDescrizione = (TextView) convertView.findViewById(R.id.textViewDescrizione);
			convertView.setTag(myViewHolder);
		} else {
			myViewHolder = (ChildViewHolder) convertView.getTag();
		}
		// The record comes from the documents map under the group's idScadenza at the given child
		// index.
		ContentValues docScadenza = (ContentValues) getChild(groupPosition, childPosition);
		myViewHolder.txtDocumento.setText(docScadenza.getAsString("nomeFile"));
		myViewHolder.txtDescrizione.setText(docScadenza.getAsString("descrizioneDocumento"));
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private class GroupViewHolder {
		ImageView imgIcona = null;
		TextView txtScadenza = null;
		TextView txtData = null;
		TextView txtDescrizione = null;
	}

	private class ChildViewHolder {
		TextView txtDocumento = null;
		TextView txtDescrizione = null;
	}
}
