package app.outlink.gol;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ArrayAdapter of the autocomplete fields. Its filter keeps the items whose text contains what was
 * typed, spaces included, anywhere and without regard to case: "vite 8" finds "12 - Vite 8x40",
 * while the standard filter only matches the start of a word. Positions and getItem refer to the
 * filtered list.
 */
public class FilterWithSpaceAdapter<T> extends ArrayAdapter<T> {

	private final List<T> originali;
	private List<T> filtrati;
	private Filter filtro = null;

	public FilterWithSpaceAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
		originali = objects;
		filtrati = objects;
	}

	public FilterWithSpaceAdapter(Context context, int resource, T[] objects) {
		this(context, resource, Arrays.asList(objects));
	}

	/**
	 * True when the item's text (lower case) matches the typed text (lower case): here when it
	 * contains it whole.
	 */
	protected boolean corrisponde(String voce, String testo) {
		return voce.contains(testo);
	}

	@Override
	public int getCount() {
		return filtrati.size();
	}

	@Override
	public T getItem(int position) {
		return filtrati.get(position);
	}

	@Override
	public int getPosition(T item) {
		return filtrati.indexOf(item);
	}

	@Override
	public Filter getFilter() {
		if (filtro == null) {
			filtro = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// Runs on a worker thread; publishResults swaps the list on the UI thread.
					String testo = constraint == null ? "" : constraint.toString().toLowerCase();
					ArrayList<T> trovati = new ArrayList<T>();
					for (T voce : new ArrayList<T>(originali)) {
						if (corrisponde(String.valueOf(voce).toLowerCase(), testo))
							trovati.add(voce);
					}
					FilterResults risultato = new FilterResults();
					risultato.values = trovati;
					risultato.count = trovati.size();
					return risultato;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					filtrati = (List<T>) results.values;
					if (results.count > 0)
						notifyDataSetChanged();
					else
						notifyDataSetInvalidated();
				}
			};
		}
		return filtro;
	}
}
