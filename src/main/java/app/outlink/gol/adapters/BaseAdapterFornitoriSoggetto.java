/*
 * Feeds a two-level expandable list in which each group is a supplier from listFornitori and its
 * children are that supplier's contacts. Children are read from listContatti by group position, so
 * the map needs an entry for every index from 0 up to the group count minus one. Group and child
 * rows are recycled through holders kept in the view tags, and both kinds of id are plain
 * positions.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import app.outlink.gol.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseAdapterFornitoriSoggetto extends BaseExpandableListAdapter {
	
	private Context ctx;
	private ArrayList<ContentValues> listFornitori;
	/**
	 * Keyed by group index, not by a supplier id. A missing key makes getChild and
	 * getChildrenCount fail on null.
	 */
	private HashMap<Integer,ArrayList<ContentValues>> listContatti;
	
	public BaseAdapterFornitoriSoggetto(Context ctx,ArrayList<ContentValues> listFornitori,HashMap<Integer,ArrayList<ContentValues>> listContatti) {
		super();
		this.ctx = ctx;
		this.listFornitori = listFornitori;
		this.listContatti = listContatti;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return listContatti.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Position-based ids, matching hasStableIds returning false.
		return childPosition;
	}
	
	/**
	 * Caches a child row's three text views so recycled rows skip findViewById.
	 */
	private class ChildViewHolder
	{
		TextView textViewNomeOperatore = null;
		TextView textViewEmail = null;
		TextView textViewTelefono = null;
	}
	
	private class GroupViewHolder
	{
		TextView textViewRagioneSociale = null;
		TextView textViewEmail = null;
		TextView textViewTelefono = null;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		ChildViewHolder holder;
		if (convertView == null) {
			holder = new ChildViewHolder();
			
			LayoutInflater inflater = (LayoutInflater) this.ctx
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			convertView = inflater.inflate(R.layout.child_explistview_fornitori_soggetto, null);
			
			holder.textViewNomeOperatore = (TextView) convertView.findViewById(R.id.textViewNomeOperatore);
			holder.textViewEmail = (TextView) convertView.findViewById(R.id.textViewEmail);
			holder.textViewTelefono = (TextView) convertView.findViewById(R.id.textViewTelefono);
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}

		// A null contact leaves the recycled view's previous texts in place.
		ContentValues contatto = (ContentValues) getChild(groupPosition, childPosition);
		
		if(contatto != null){
			
			// Contact rows read the keys denom, Mail and Telefono. Group rows read RagioneSociale
			// in place of a name.
			holder.textViewNomeOperatore.setText(contatto.getAsString("denom"));
			holder.textViewEmail.setText(contatto.getAsString("Mail"));
			holder.textViewTelefono.setText(contatto.getAsString("Telefono"));
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return listContatti.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return listFornitori.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return listFornitori.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		GroupViewHolder holder;
		if (convertView == null) {
			holder = new GroupViewHolder();
			
			LayoutInflater inflater = (LayoutInflater) this.ctx
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			convertView = inflater.inflate(R.layout.header_explistview_fornitori_soggetto, null);
			
			holder.textViewRagioneSociale = (TextView) convertView.findViewById(R.id.textViewRagioneSociale);
			holder.textViewEmail = (TextView) convertView.findViewById(R.id.textViewEmail);
			holder.textViewTelefono = (TextView) convertView.findViewById(R.id.textViewTelefono);
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}

		ContentValues fornitore = (ContentValues) getGroup(groupPosition);
		
		if(fornitore != null){
			
			holder.textViewRagioneSociale.setText(fornitore.getAsString("RagioneSociale"));
			holder.textViewEmail.setText(fornitore.getAsString("Mail"));
			holder.textViewTelefono.setText(fornitore.getAsString("Telefono"));
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returning true lets child rows receive click events.
		return true;
	}

}
