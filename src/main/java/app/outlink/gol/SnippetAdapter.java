package app.outlink.gol;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Info window of the job markers on the general map: the customer (title) and, below it on as many
 * lines as needed, the job id followed by the snippet (" - description").
 */
public class SnippetAdapter implements GoogleMap.InfoWindowAdapter {

	private final LayoutInflater inflater;
	private final int idAttivita;

	public SnippetAdapter(LayoutInflater inflater, int idAttivita) {
		this.inflater = inflater;
		this.idAttivita = idAttivita;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// null: the map draws its own frame around getInfoContents
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		View v = inflater.inflate(android.R.layout.simple_list_item_2, null);
		TextView titolo = (TextView) v.findViewById(android.R.id.text1);
		TextView testo = (TextView) v.findViewById(android.R.id.text2);
		titolo.setText(marker.getTitle());
		// One adapter serves the whole map, so the marker's own tag (its job id) is preferred to
		// the id given when the adapter was made.
		Object id = marker.getTag() != null ? marker.getTag() : idAttivita;
		testo.setText(id + (marker.getSnippet() != null ? marker.getSnippet() : ""));
		testo.setSingleLine(false);
		return v;
	}
}
