/*
 * Feeds an expandable list in which each group is an entry of opzioni, labelled with
 * String.valueOf. A group's children are the list that figli holds under that same entry as its
 * key. Raw types let entries and children be any object. A ContentValues child is labelled with
 * its "nomeFile" column, and any other child with String.valueOf. Android's built-in one-line
 * layouts are used for both levels.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Options of a production row (ProduzioneActivity.openMenu): one group per option text; an option
 * found in the map as a key gets its list as children (the drawings, when there are several),
 * shown by file name.
 */
public class BaseAdapterProduzioneMenu extends BaseExpandableListAdapter {

	private final ArrayList opzioni;
	private final HashMap figli;
	private final LayoutInflater myLayoutInflater;

	public BaseAdapterProduzioneMenu(Context ctx, ArrayList opzioni, HashMap figli) {
		this.opzioni = opzioni;
		this.figli = figli;
		myLayoutInflater = LayoutInflater.from(ctx);
	}

	/**
	 * Both getChildrenCount and getChild go through this lookup, so they always agree. A missing
	 * key, or a value that is not an ArrayList, yields a new empty list, so that group has no
	 * children.
	 */
	private ArrayList getFigli(int groupPosition) {
		Object lista = figli.get(opzioni.get(groupPosition));
		return lista instanceof ArrayList ? (ArrayList) lista : new ArrayList();
	}

	@Override
	public int getGroupCount() {
		return opzioni.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getFigli(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return opzioni.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getFigli(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are unique only within their group. hasStableIds returns false, so the list
		// does not rely on them.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A recycled view is reused unchanged, since only the text of text1 differs between
		// groups.
		if (convertView == null)
			convertView = myLayoutInflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(String.valueOf(opzioni.get(groupPosition)));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = myLayoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		Object figlio = getChild(groupPosition, childPosition);
		// For example, a ContentValues child with nomeFile "a.pdf" shows "a.pdf", while a String
		// child shows itself.
		String testo = figlio instanceof ContentValues ? ((ContentValues) figlio).getAsString("nomeFile") : String.valueOf(figlio);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(testo);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child is selectable, so the caller's child-click listener receives each one.
		return true;
	}
}
