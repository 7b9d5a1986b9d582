/*
 * Binds a list of Allegato items to list rows. Each row shows the item's description. Items with a
 * positive idAllegato get a download button: it opens a one-entry selection dialog, and on a
 * choice it builds a download URL from the stored preferences and the session company id, then
 * passes it to Utility.downloadFile. Other items show their bitmap icon instead. Row views are
 * recycled through a ViewHolder kept in the view's tag.
 */
package app.outlink.gol.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.outlink.gol.R;
import app.outlink.gol.Sessione;
import app.outlink.gol.Utility;
import app.outlink.gol.fragments.NoteFragment;
import app.outlink.gol.tables.Allegato;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class BaseAdapterAllegati extends BaseAdapter {
	private LayoutInflater myLayoutInflater;
	private ArrayList<Allegato> myArrayListAllegati;
	Context myContext;

	private NoteFragment fragment = null;

	public BaseAdapterAllegati(Context ctx, ArrayList<Allegato> al) {
		this.myContext = ctx;
		this.myArrayListAllegati = al;
		myLayoutInflater = LayoutInflater.from(ctx);
	}
	
	@Override
	public int getCount() {
		return myArrayListAllegati.size();
	}

	@Override
	public Object getItem(int position) {
		return myArrayListAllegati.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder vh;
		// A row is inflated only when no recycled view is supplied. The holder is stored as the
		// tag, so later binds skip the findViewById lookups.
		if (convertView == null) {
			convertView = myLayoutInflater.inflate(R.layout.allegato_singolo, null);
			vh = new ViewHolder();
			vh.myTextViewDescrizione = (TextView) convertView.findViewById(R.id.textViewDescrizione);
			vh.myImageViewAllegato = (ImageView) convertView.findViewById(R.id.imageViewAllegato);

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		// Declared final so the anonymous click listeners below can capture the item bound at this
		// position.
		final Allegato allegati = myArrayListAllegati.get(position);
		

		vh.myTextViewDescrizione.setText(allegati.descrizione);

		// A positive id means a downloadable attachment; zero or negative shows the link icon.
		// Both branches set the visibility of both views, because a recycled row may have been
		// bound to the other kind of item.
		if (allegati.idAllegato > 0){
			//ICONA DOWNLOAD
			vh.myImageViewAllegato.setVisibility(View.GONE);
			// The button is looked up on every bind rather than at inflation, then kept in the
			// holder.
			vh.myImageButtonScarica = (Button) convertView.findViewById(R.id.imageButtonAllegati);
			vh.myImageButtonScarica.setVisibility(View.VISIBLE);

			// A new listener is set on each bind. It replaces the one left by the row's previous
			// item, so a click always refers to the current attachment.
			vh.myImageButtonScarica.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String tit = myContext.getString(R.string.allegati);
					String[] lista = new String[]{(allegati.descrizione)};

					//MOSTRO LA DIALOG APERTURA ALLEGATO
					Utility.mostraSelezioneDialog(tit, lista, myContext, new DialogInterface.OnClickListener() {

						public void onClick(final DialogInterface dialog, final int which) {
							// With no connection, only a toast is shown and nothing is downloaded.
							if (Utility.isOnline(myContext)) {
								//CARICO I DATI DI SESSIONE
								SharedPreferences sp = myContext.getSharedPreferences("GOL", Context.MODE_PRIVATE);
								String url = Utility.getURL(sp);
								String mail = sp.getString("mail", "");
								String password = sp.getString("password", "");

								//CONTROLLO SE I CAMPI SONO VUOTI
								if (url.matches("")) {
									// url.matches("") is true only for an empty URL. The early
									// return stops any download; empty mail or password is not
									// checked.
									Toast.makeText(myContext, myContext.getString(R.string.inserire_url), Toast.LENGTH_SHORT).show();
									return;
								}

								//COSTRUISCO IL WEBSERVICE PER LO SCARICAMENTO
								String urlDownload = url + "/DownloadAllegati.aspx?idDitta=" + Sessione.getIdDitta() + "&u=" + codificaParametro(mail) + "&p=" + codificaParametro(password) + "&f=" + codificaParametro(allegati.nomeFIle) + "&tipo=Note";
								// Slashes become underscores so the local name is one flat file
								// name, e.g. "docs/a.pdf" gives "docs_a.pdf".
								String nomeFileLocale = allegati.nomeFIle.replace("/", "_");
								//FACCIO IL DOWNLOAD
								Utility.downloadFile(myContext, urlDownload, nomeFileLocale);

							} else {
								Toast.makeText(myContext, myContext.getString(R.string.connessione_non_disponibile), Toast.LENGTH_SHORT).show();
							}
						}
					}, true);
				}
			});
		}else{
			//ICONA LINK
			vh.myImageViewAllegato.setVisibility(View.VISIBLE);
			vh.myImageButtonScarica = (Button) convertView.findViewById(R.id.imageButtonAllegati);
			vh.myImageButtonScarica.setVisibility(View.GONE);
			vh.myImageViewAllegato.setImageBitmap(allegati.icona);
		}
		return convertView;
	}

	/**
	 * UTF-8 is a charset every Java platform must support, so the checked exception is only
	 * rethrown unchecked and callers need not declare it.
	 */
	private static String codificaParametro(String valore) {
		try {
			return URLEncoder.encode(valore, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private class ViewHolder {
		//ALLEGATO
		TextView myTextViewDescrizione;
		Button myImageButtonScarica;
		ImageView myImageViewAllegato;
	}
	
}
