package app.outlink.gol;

import android.content.Context;

import java.util.List;

/**
 * Autocomplete adapter whose filter splits the typed text into words: an item is kept when it
 * contains every word, in any order ("vite 40 zinc" finds "12 - AB01 - Vite zincata 8x40").
 */
public class MultiFilterAdapter<T> extends FilterWithSpaceAdapter<T> {

	public MultiFilterAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
	}

	@Override
	protected boolean corrisponde(String voce, String testo) {
		for (String parola : testo.split(" ")) {
			if (!parola.equals("") && !voce.contains(parola))
				return false;
		}
		return true;
	}
}
