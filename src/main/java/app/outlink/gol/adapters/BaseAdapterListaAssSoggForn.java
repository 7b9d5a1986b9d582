/*
 * Feeds a two-level expandable list in which each group is a record from tipi and its children are
 * the ContentValues stored in listChildData under that group's idAnagrafica. Every count, child
 * lookup and child id goes through that map key, so each group's idAnagrafica needs an entry in
 * the map. Group and child rows use separate layouts and ViewHolders but bind the same way: a
 * name, Mail and Telefono, with email and phone icons that call Utility.inviaMail or
 * Utility.chiama when the matching value is not empty.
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

public class BaseAdapterListaAssSoggForn extends BaseExpandableListAdapter{

	private Context ctx;
	/**
	 * Maps a group's idAnagrafica to its child rows; the map is held by reference, not copied.
	 */
	private HashMap<Integer,ArrayList<ContentValues>> listChildData;
	/**
	 * Group records in display order; the group position indexes into this list.
	 */
	private ArrayList<ContentValues> tipi;
	private ArrayList<ContentValues> checked;	
	private LayoutInflater myLayoutInflater;
	
	public BaseAdapterListaAssSoggForn(Context context, ArrayList<ContentValues> tipi, 
			HashMap<Integer, ArrayList<ContentValues>> listChildData) 
	{
		this.ctx = context;
		this.listChildData=listChildData;
		this.tipi = tipi;
		
		myLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getGroupCount() {
		return tipi.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
	
		// The group position is turned into its idAnagrafica, and the child count is the size of
		// the list stored under that key in the map.
		return listChildData.get(tipi.get(groupPosition).getAsInteger("idAnagrafica")).size();
	
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.tipi.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return listChildData.get(tipi.get(groupPosition).getAsInteger("idAnagrafica")).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids are the idAnagrafica values and child ids are idContatto; since hasStableIds
		// returns false, the list does not rely on them staying the same across data changes.
		return tipi.get(groupPosition).getAsInteger("idAnagrafica");
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return listChildData.get(tipi.get(groupPosition).getAsInteger("idAnagrafica")).get(childPosition).getAsInteger("idContatto");
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		ContentValues groupObj=null;

		// Views are inflated only for new rows; a recycled row reuses the ViewHolder stored in its
		// tag.
		if (convertView == null) 
		{
			    LayoutInflater infalInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    convertView = infalInflater.inflate(R.layout.singola_riga_soggetto_fornitore, null);
			    
			    holder = new ViewHolder();
			    holder.nome = (TextView) convertView.findViewById(R.id.txtNome);
			    holder.email = (TextView) convertView.findViewById(R.id.txtEmail);
			    holder.telefono = (TextView) convertView.findViewById(R.id.txtTelefono);
			    holder.imgEmail = (ImageView) convertView.findViewById(R.id.imgEmail);
				holder.imgTelefono = (ImageView) convertView.findViewById(R.id.imgTelefono);

				convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
				
		// Goes through getGroup so the row reads the same record that the list reports for this
		// position.
		groupObj = (ContentValues) getGroup(groupPosition);

			
		holder.nome.setText(groupObj.getAsString("RagioneSociale")); 
		holder.email.setText(groupObj.getAsString("Mail")); 
		holder.telefono.setText(groupObj.getAsString("Telefono")); 

		// The listeners are replaced on every bind and capture this row's record directly, so a
		// recycled row never acts on the contact it showed before.
		final ContentValues finalGroup = groupObj;
		holder.imgEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty Mail value makes the tap do nothing, and the same holds for an empty
				// Telefono on the phone icon.
				if(finalGroup.getAsString("Mail").length() > 0) {
					Utility.inviaMail(ctx, finalGroup.getAsString("Mail"));
				}
			}
		});

		holder.imgTelefono.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(finalGroup.getAsString("Telefono").length() > 0) {
					Utility.chiama(ctx, finalGroup.getAsString("Telefono"));
				}
			}
		});
			
		return convertView;
	    	
		
	}

	/**
	 * Mirrors getGroupView, but the name comes from "denom" instead of "RagioneSociale" and the
	 * row uses the contact layout.
	 */
	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
	{
		ViewHolderChild holder = null;
		ContentValues datiRiga=null;

		if (convertView == null) 
		{
			    LayoutInflater infalInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    convertView = infalInflater.inflate(R.layout.singola_riga_contatto_fornitore, null);

				holder = new ViewHolderChild();
			    holder.nome = (TextView) convertView.findViewById(R.id.txtNome);
			    holder.email = (TextView) convertView.findViewById(R.id.txtEmail);
			    holder.telefono = (TextView) convertView.findViewById(R.id.txtTelefono);
			    holder.imgEmail = (ImageView) convertView.findViewById(R.id.imgEmail);
				holder.imgTelefono = (ImageView) convertView.findViewById(R.id.imgTelefono);

				convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolderChild) convertView.getTag();
		}
				
		// Resolved through the group's idAnagrafica key, so the children match the map entry for
		// that group.
		datiRiga = (ContentValues) getChild(groupPosition, childPosition);

		holder.nome.setText(datiRiga.getAsString("denom")); 
		holder.email.setText(datiRiga.getAsString("Mail")); 
		holder.telefono.setText(datiRiga.getAsString("Telefono"));

		// Captured again on each bind, so the icons dial or mail the child shown now, not the one
		// the row first held.
		final ContentValues finalDatiRiga = datiRiga;
		holder.imgEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(finalDatiRiga.getAsString("Mail").length() > 0) {
					Utility.inviaMail(ctx, finalDatiRiga.getAsString("Mail"));
				}
			}
		});

		holder.imgTelefono.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(finalDatiRiga.getAsString("Telefono").length() > 0) {
					Utility.chiama(ctx, finalDatiRiga.getAsString("Telefono"));
				}
			}
		});
			
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children can be tapped as a whole in addition to their icons.
		return true;
	}
	    
	/*************** CHILD *************/
    private static class ViewHolderChild {
		private TextView email;
		private TextView nome;
		private TextView telefono;
		private ImageView imgEmail;
		private ImageView imgTelefono;

    }
    
    /************* Classe per le righe di gruppo **************/
    private static class ViewHolder {
    	private TextView email;
		private TextView nome;
		private TextView telefono;
		private ImageView imgEmail;
		private ImageView imgTelefono;
    }



	
}
