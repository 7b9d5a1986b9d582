/*
 * Backs an expandable list of material requests. Each group row is a request header taken from a
 * list of ContentValues, and its children are the request's product lines taken from a map keyed
 * by the group's position. Group and child views are inflated once and then reused through holder
 * objects stored in the view tag, so every bind must overwrite each field it touches. The header
 * checkbox writes its state back into the group's ContentValues under "selezionato", in the same
 * list the constructor received, so a selection survives recycling.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.outlink.gol.R;
import app.outlink.gol.Utility;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseAdapterListaRichiesteMateriale extends BaseExpandableListAdapter
{
	private Context ctx=null;
	/**
	 * Group rows, one ContentValues per request; a group position is an index into this list.
	 */
	private ArrayList<ContentValues> data=null;
	/**
	 * Child rows keyed by group position, not by any request id, so every position from 0 to
	 * data.size()-1 needs an entry here for getChildrenCount and getChild to work.
	 */
	private HashMap<Integer, ArrayList<ContentValues>> data2=null;
	
	public BaseAdapterListaRichiesteMateriale(Context ctx, ArrayList<ContentValues> data, HashMap<Integer, ArrayList<ContentValues>> data2)
	{
		this.ctx=ctx;
		this.data=data;
		this.data2=data2;
	}
	@Override
	public int getGroupCount() 
	{
		return data.size();
	}

	@Override
	public int getChildrenCount(int positionGruppo) 
	{
		return data2.get(positionGruppo).size();
	}

	@Override
	public Object getGroup(int position) 
	{
		return data.get(position);
	}

	@Override
	public Object getChild(int positionParent, int position) 
	{
		return data2.get(positionParent).get(position);
	}

	@Override
	public long getGroupId(int positionParent) 
	{
		return positionParent;
	}

	@Override
	public long getChildId(int positionParent, int position) 
	{
		return position;
	}

	/**
	 * Group and child ids are plain positions, which change whenever the lists change, so they are
	 * reported as unstable.
	 */
	@Override
	public boolean hasStableIds() 
	{
		return false;
	}
	@Override
	public View getGroupView(int positionParent, boolean isExpanded, View convertView, ViewGroup parent) 
	{
		final GroupViewHolder holder;

		// A header is inflated only when there is no view to reuse. The checkbox listener is
		// attached once per inflated view and finds its row through the checkbox tag rather than
		// capturing positionParent.
		if (convertView == null)
		{
			holder=new GroupViewHolder();
			LayoutInflater inflater=(LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView=inflater.inflate(R.layout.header_explistview_richieste,null);
			holder.textDataRichiesta=(TextView)convertView.findViewById(R.id.textDataRichiesta);
			holder.textRichiedente=(TextView)convertView.findViewById(R.id.textRichiedente);
			holder.textStato=(TextView)convertView.findViewById(R.id.textStato);
			holder.textConsegnaUnica=(TextView)convertView.findViewById(R.id.textConsegnaUnica);
			holder.textNote=(TextView)convertView.findViewById(R.id.textNote);
			holder.textTitoloNote=(TextView)convertView.findViewById(R.id.textTitoloNote);
			holder.textConsegnaUnicaTitolo=(TextView)convertView.findViewById(R.id.textConsegnaUnicaTitolo);
			holder.textApprSuRichiestaTitolo=(TextView)convertView.findViewById(R.id.textApprSuRichiestaTitolo);
			holder.textApprSuRichiesta=(TextView)convertView.findViewById(R.id.textApprSuRichiesta);
			holder.checkBoxSeleziona=(CheckBox)convertView.findViewById(R.id.checkBoxSeleziona);
			holder.id_richiesta=(TextView) convertView.findViewById(R.id.id_richiesta);
			
			holder.checkBoxSeleziona.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					// The tag is null before the first bind and while a bind restores the stored
					// state, and then nothing is written.
					if(buttonView.getTag()==null) return;
					
					// The tag holds the group position from the latest bind, so a recycled view
					// writes into the row it now shows.
					int posizione=(Integer)buttonView.getTag();
					
					data.get(posizione).put("selezionato", isChecked);					
				}
			});
			convertView.setTag(holder);
		}
		else
		{
			holder=(GroupViewHolder)convertView.getTag();	
		}
		
		ContentValues item=data.get(positionParent);
		
		// Clearing the tag before setChecked keeps the listener from writing the restored value
		// back, and setting it afterwards arms the listener for user clicks; a missing or null
		// "selezionato" shows unchecked.
		holder.checkBoxSeleziona.setTag(null);
		holder.checkBoxSeleziona.setChecked(item!=null && Boolean.TRUE.equals(item.getAsBoolean("selezionato")));
		holder.checkBoxSeleziona.setTag(positionParent);
		
		if(item!=null)
		{
			holder.textTitoloNote.setText(ctx.getString(R.string.note)+": ");
			holder.textConsegnaUnicaTitolo.setText(ctx.getString(R.string.consegna_unica)+": ");
			holder.textApprSuRichiestaTitolo.setText(ctx.getString(R.string.apprSuRichiesta)+": ");
			
			holder.textDataRichiesta.setText(Utility.numberToData(item.getAsLong("dataRichiesta")));
			holder.textRichiedente.setText(item.getAsString("Nome")+" "+item.getAsString("Cognome"));
			String stato=item.getAsString("statoRichiesta");
			// The status colour is chosen by a case-insensitive match on the stored state: two
			// states share one colour, two more share another, "rifiutata" has its own, and any
			// other value falls back to black. For example "Evasa" lower-cases to "evasa" and gets
			// the second colour.
			if(stato.toLowerCase().equals("da approvare") || stato.toLowerCase().equals("da evadere")) holder.textStato.setTextColor(Color.parseColor("#fcba03"));
			else if(stato.toLowerCase().equals("approvata") || stato.toLowerCase().equals("evasa")) holder.textStato.setTextColor(Color.parseColor("#2cab0f"));
			else if(stato.toLowerCase().equals("rifiutata")) holder.textStato.setTextColor(Color.parseColor("#c90e0e"));
			else holder.textStato.setTextColor(Color.parseColor("#000000"));
			
			// Rows in the "obsoleta" state keep the checkbox's space but hide it; any stored
			// "selezionato" value is left as it is.
			if(stato.toLowerCase().equals("obsoleta")) holder.checkBoxSeleziona.setVisibility(View.INVISIBLE);
			else holder.checkBoxSeleziona.setVisibility(View.VISIBLE);
			
			holder.textStato.setText(stato);
			// A missing flag reads as "no", and only the integer 1 reads as "yes", so 0 or 2 both
			// show "no".
			if(item.get("consegnaUnica")!=null)
			{
				if(item.getAsInteger("consegnaUnica")==1) holder.textConsegnaUnica.setText(ctx.getString(R.string.si));
				else holder.textConsegnaUnica.setText(ctx.getString(R.string.no));				
			}
			else holder.textConsegnaUnica.setText(ctx.getString(R.string.no));
			if(item.get("ApprSuRichiesta")!=null)
			{
				if(item.getAsInteger("ApprSuRichiesta")==1) holder.textApprSuRichiesta.setText(ctx.getString(R.string.si));
				else holder.textApprSuRichiesta.setText(ctx.getString(R.string.no));					
			}
			else holder.textApprSuRichiesta.setText(ctx.getString(R.string.no));
			// An absent or empty note hides the caption while keeping its space, and the note text
			// is cleared so a reused view does not show another request's note.
			if(item.get("note")!=null && !item.getAsString("note").equals(""))
			{
				holder.textTitoloNote.setVisibility(View.VISIBLE);
				holder.textNote.setText(item.getAsString("note"));
			}
			else
			{
				holder.textTitoloNote.setVisibility(View.INVISIBLE);
				holder.textNote.setText("");
			}
			// The id is shown only when it is positive; zero, a negative value or no value leaves
			// the field empty.
			if(item.get("idRichiestaMateriale")!=null && item.getAsInteger("idRichiestaMateriale")>0) holder.id_richiesta.setText(item.getAsString("idRichiestaMateriale"));
			else holder.id_richiesta.setText("");
		}			
	
		return convertView;
	}
	@Override
	public View getChildView(int positionGruppo, int positionRigaDett, boolean isLastChild, View convertView, ViewGroup parent) 
	{
		final ChildViewHolder holder;
		
		// Same reuse pattern as the header: inflate and cache the lookups only when there is no
		// view to recycle.
		if (convertView == null)
		{
			holder=new ChildViewHolder();
			LayoutInflater inflater=(LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView=inflater.inflate(R.layout.child_explistview_richieste,null);
			convertView.setTag(holder);
			holder.textCodiceProdotto=(TextView)convertView.findViewById(R.id.textCodiceProdotto);
			holder.textQta=(TextView)convertView.findViewById(R.id.textQta);
			holder.textDescrizione=(TextView)convertView.findViewById(R.id.txtDescrizione);
		}
		else
		{
			holder=(ChildViewHolder)convertView.getTag();	
		}
		
		// The row comes from data2 under the group's position, through getChild.
		ContentValues item=(ContentValues)getChild(positionGruppo, positionRigaDett);
		
		if(item!=null)
		{
			holder.textCodiceProdotto.setText(item.getAsString("CodiceProdotto")+" - "+item.getAsString("Prodotto"));
			holder.textQta.setText(item.getAsString("qta")+" "+item.getAsString("CodiceUDM"));
			final String descrizione = item.getAsString("descrizione");
			holder.textDescrizione.setText(descrizione);
			// An empty description hides the text view but keeps its space in the layout.
			if(descrizione.length() > 0) holder.textDescrizione.setVisibility(View.VISIBLE);
			else holder.textDescrizione.setVisibility(View.INVISIBLE);
		}
			
		return convertView;
	}

	/**
	 * Product lines report themselves as selectable so the list can deliver clicks on them.
	 */
	@Override
	public boolean isChildSelectable(int positionGruppo, int positionRigaDett) 
	{
		return true;
	}
	private class GroupViewHolder
	{
		TextView textDataRichiesta;
		TextView textRichiedente;
		TextView textStato;
		TextView textConsegnaUnica;
		TextView textNote;
		TextView textTitoloNote;
		TextView textConsegnaUnicaTitolo;
		TextView textApprSuRichiestaTitolo;
		TextView textApprSuRichiesta;
		TextView id_richiesta;
		CheckBox checkBoxSeleziona;
	}
	private class ChildViewHolder
	{
		TextView textCodiceProdotto;
		TextView textQta;
		TextView textDescrizione;  
	}
}
