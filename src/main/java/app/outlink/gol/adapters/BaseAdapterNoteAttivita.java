/*
 * Lists activity notes with sender, time, text and an optional attachment link. When a row has an
 * "idFile", tapping the attachment view builds a DownloadAllegati request marked tipo=Attivita and
 * saves the file through Utility.downloadFile. The bound position is stored in the holder, for
 * getPosition, and in the attachment view's tag.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.outlink.gol.R;
import app.outlink.gol.Sessione;
import app.outlink.gol.Utility;

import java.util.ArrayList;

public class BaseAdapterNoteAttivita extends BaseAdapter {

	private ArrayList<ContentValues> dati;
	private LayoutInflater myLayoutInflater;
	private Context ctx;

	public BaseAdapterNoteAttivita(Context ctx, ArrayList<ContentValues> dati) {
		this.ctx = ctx;
		this.dati = dati;
		myLayoutInflater = LayoutInflater.from(ctx);
	}

	/**
	 * Returns the position last bound to this row view; vista must come from getView so its tag is
	 * a ViewHolder.
	 */
	public int getPosition(View vista) {
		ViewHolder viewHolder = (ViewHolder) vista.getTag();
		return viewHolder.position;
	}

	@Override
	public int getCount() {
		return this.dati.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the boxed position, not the note row.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewgroup) {
		ViewHolder holder;
		// riporta il record specificato
		final ContentValues val;
		if (view == null) {
			view = myLayoutInflater.inflate(R.layout.singola_riga_note_attivita,
					null);
			holder = new ViewHolder();
			holder.textMittente = (TextView) view
					.findViewById(R.id.textMittente);
			holder.textOra = (TextView) view.findViewById(R.id.textOra);
			holder.textTesto = (TextView) view.findViewById(R.id.textTesto);
			holder.myImageViewAllegato = (TextView) view
					.findViewById(R.id.imageViewAllegato);
			holder.linearAllegato = (LinearLayout) view
					.findViewById(R.id.linearAllegato);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// The position is set before the note check, so getPosition answers for every bound row,
		// including rows without "idNoteAttivita".
		holder.position = position;
		// riporta il record specificato
		val = this.dati.get(position);
		// controllo che la nota non sia nulla
		if (val.get("idNoteAttivita") != null) {

			// modifico il contenuto della vista
			holder.textMittente.setText(val.getAsString("Nome") + " "
					+ val.getAsString("Cognome"));
			holder.textOra.setText(Utility.numberToDataOra(val
					.getAsLong("DataInserimento")));
			holder.textTesto.setText(val.getAsString("Nota"));

			// The attachment area is visible only when "idFile" is present; the click listener is
			// replaced on each such bind and captures this row's values.
			if (val.get("idFile") != null) {
				holder.linearAllegato.setVisibility(View.VISIBLE);
				holder.myImageViewAllegato
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Checks connectivity first, then requires a configured server
								// URL; either failure shows a toast and no download starts.
								if (Utility.isOnline(ctx)) {
									SharedPreferences sp = ctx
											.getSharedPreferences("GOL", Context.MODE_PRIVATE);
									String url = Utility.getURL(sp);
									String user = sp.getString("mail", "");
									String pass = sp.getString("password", "");
									if (url.matches("")) {
										Toast.makeText(ctx,
												ctx.getString(R.string.inserire_url),
												Toast.LENGTH_SHORT).show();
										return;
									}

									// URL del file da scaricare
									String requestUrl = url
											+ "/DownloadAllegati.aspx?"
											+ "idDitta=" + Sessione.getIdDitta()
											+ "&" + "u=" + Uri.encode(user) + "&" + "p="
											+ Uri.encode(pass)
											+ "&"
											+ "f="
											+ Uri.encode(val.getAsString("nomeFittizzio"))
											+ "&" + "tipo=Attivita"
											+ "&" + "idFile="
											+ val.getAsInteger("idFile");

									// nome del file da scaricare
									String fileName = val.getAsString(
											"nomeFile").replace("/", "_");

									// The server file is identified by "nomeFittizzio" and
									// "idFile", while the saved copy is named from "nomeFile" with
									// slashes replaced by underscores.
									Utility.downloadFile(ctx, requestUrl , fileName);

								} else {
									Toast.makeText(
											ctx,
											ctx.getString(R.string.connessione_non_disponibile),
											Toast.LENGTH_SHORT).show();
								}
							}
						});
			} else {
				// Rows without an attachment hide the whole attachment area.
				holder.linearAllegato.setVisibility(View.GONE);
			}
			// Tags the attachment view with its row position so the view can be mapped back to its
			// row.
			holder.myImageViewAllegato.setTag(position);
		}
		return view;
	}

	private class ViewHolder {
		TextView textTesto = null;
		TextView textMittente = null;
		TextView textOra = null;
		TextView myImageViewAllegato;
		LinearLayout linearAllegato;
		int position = -1;
	}

}
