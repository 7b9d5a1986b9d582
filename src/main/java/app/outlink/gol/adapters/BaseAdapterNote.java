/*
 * Renders client notes with the operator's name, date, text, a highlight colour, an attachment
 * button and a line summarising order, activity and subject. Each bind queries the local database
 * for the note's attachments. The attachment button opens a selection dialog and downloads the
 * chosen file from the server set in the "GOL" preferences. The edit button hands the note to the
 * NoteFragment given through setFragment.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.outlink.gol.R;
import app.outlink.gol.Sessione;
import app.outlink.gol.Utility;
import app.outlink.gol.fragments.NoteFragment;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class BaseAdapterNote extends BaseAdapter {
	Context myContext;
	private ArrayList<ContentValues> myArrayListNote;
	private LayoutInflater myLayoutInflater;
	/**
	 * Receives edit requests. It stays null until setFragment is called, and an edit click
	 * dereferences it.
	 */
	private NoteFragment fragment = null;

	public NoteFragment getFragment() {
		return fragment;
	}

	public void setFragment(NoteFragment fragment) {
		this.fragment = fragment;
	}

	public BaseAdapterNote(Context contesto,
			ArrayList<ContentValues> arrayListNote) {
		myContext = contesto;
		myArrayListNote = arrayListNote;
		myLayoutInflater = LayoutInflater.from(contesto);
	}

	@Override
	public int getCount() {
		return myArrayListNote.size();
	}

	@Override
	public Object getItem(int position) {
		return myArrayListNote.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The note's "idNota" is the item id.
		return myArrayListNote.get(position).getAsInteger("idNota");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		if (convertView == null) {
			// This a new view we inflate the new layout
			convertView = myLayoutInflater.inflate(R.layout.nota_singola, null);

			// Now we can fill the layout with the right values
			holder = new ViewHolder();

			holder.myTextNome = (TextView) convertView
					.findViewById(R.id.textViewNomeOperatore);

			holder.myTextViewData = (TextView) convertView
					.findViewById(R.id.textViewData);

			holder.myTextViewTesto = (TextView) convertView
					.findViewById(R.id.textViewNota);

			holder.myTextViewExtraData = (TextView) convertView.findViewById(R.id.txtExtraData);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The row is captured as final so the click listeners created during this bind act on this
		// note; every listener is set again on each bind, so a recycled view never keeps another
		// note's handlers.
		final ContentValues note = myArrayListNote.get(position);

		holder.myTextNome.setText(note.getAsString("Nome") + " "
				+ note.getAsString("Cognome"));
		holder.myTextViewData.setText(Utility.numberToDataOra(note.getAsLong("dataNota")));
		holder.myTextViewTesto.setText(note.getAsString("nota"));

		final FrameLayout layout = (FrameLayout) convertView
				.findViewById(R.id.rilievo);

		// "inRilievo" equal to 1 paints the frame red; any other value resets it to white, which
		// also clears the colour left on a recycled row.
		if (note.getAsInteger("inRilievo") == 1)
			layout.setBackgroundColor(Color.RED);
		else
			layout.setBackgroundColor(Color.WHITE);

		Button buttonAllegati = (Button) convertView
				.findViewById(R.id.imageButtonAllegati);

		// Opens and closes a DatabaseHandler on every bind. The query joins attachments to their
		// note and keeps only those with idAllegato > 0 and daCancellare equal to 0 or null.
		DatabaseHandler db = new DatabaseHandler(myContext);
		final ArrayList<ContentValues> allegati = db
				.eseguiQuery(
						"select * from AllegatiNote inner join NoteClienti on AllegatiNote.idNota=NoteClienti.idNota where (AllegatiNote.daCancellare=0 or AllegatiNote.daCancellare is null) and AllegatiNote.idNota="
								+ note.getAsInteger("idNota")
								+ " and AllegatiNote.idAllegato>0", null);
		db.close();

		// The button is shown only when at least one attachment row exists and the first row's
		// idNota is positive; otherwise it is hidden.
		if (allegati.size() > 0) {
			if (allegati.get(0).getAsInteger("idNota") > 0)
				buttonAllegati.setVisibility(View.VISIBLE);
			else
				buttonAllegati.setVisibility(View.GONE);
		} else {
			buttonAllegati.setVisibility(View.GONE);
		}

		// Builds, for example, "<order>: A12 - <activity>: T7" when cuv and codTicket are set and
		// nome is empty. The labels come from string resources, " - " is added only between
		// non-empty parts, and the TextView is hidden when all three parts are empty.
		String extraStr = "";
		if(note.get("cuv") != null && !note.getAsString("cuv").equals(""))
			extraStr = myContext.getString(R.string.ordine_abbreviato) + ": " + note.getAsString("cuv");
		if(note.get("codTicket") != null && !note.getAsString("codTicket").equals("")) {
			if(!extraStr.equals(""))
				extraStr += " - ";
			extraStr +=  myContext.getString(R.string.attivita_abbreviata) + ": " + note.getAsString("codTicket");
		}
		if(note.get("nome") != null && !note.getAsString("nome").equals("")) {
			if(!extraStr.equals(""))
				extraStr += " - ";
			extraStr +=  myContext.getString(R.string.soggetto_abbreviato) + ": " + note.getAsString("nome");
		}
		if(!extraStr.equals("")) {
			holder.myTextViewExtraData.setVisibility(View.VISIBLE);
			holder.myTextViewExtraData.setText(extraStr);
		} else {
			holder.myTextViewExtraData.setVisibility(View.GONE);
		}

		buttonAllegati.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dialog entries use descrizioneAllegato, falling back to nomeFile when the
				// description is empty; the array keeps the order of allegati, so the index
				// "which" points back to the same attachment.
				String[] listaAllegati = new String[allegati.size()];
				for (int i = 0; i < allegati.size(); i++) {
					if (allegati.get(i).getAsString("descrizioneAllegato")
							.equals(""))
						listaAllegati[i] = allegati.get(i).getAsString(
								"nomeFile");
					else
						listaAllegati[i] = allegati.get(i).getAsString(
								"descrizioneAllegato");
				}

				// Mostro un dialog con la lista
				Utility.mostraSelezioneDialog(
						myContext.getString(R.string.allegati), listaAllegati,
						myContext, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								// A download starts only when the device is online and a server
								// URL is set; an empty URL shows a toast and stops.
								if (Utility.isOnline(myContext)) {
									SharedPreferences sp = myContext
											.getSharedPreferences("GOL", Context.MODE_PRIVATE);
									String url = Utility.getURL(sp);
									String user = sp.getString("mail", "");
									String pass = sp.getString("password", "");

									if (url.matches("")) {
										Toast.makeText(myContext,
												myContext
														.getString(R.string.inserire_url),
												Toast.LENGTH_SHORT).show();
										return;
									}

									// The query string carries the company id, the URL-encoded
									// stored user and password, and the attachment's server file
									// name.
									String requestUrl = url
											+ "/DownloadAllegati.aspx?"
											+ "idDitta=" + Sessione.getIdDitta()
											+ "&" + "u=" + Uri.encode(user) + "&" + "p="
											+ Uri.encode(pass) + "&" + "f="
											+ Uri.encode(allegati.get(which).getAsString("nomeFile"));

									// Slashes in the server file name become underscores, so the
									// local name is a single path segment.
									String fileName = allegati.get(which)
											.getAsString("nomeFile")
											.replace("/", "_");

									Utility.downloadFile(myContext, requestUrl, fileName);
								} else {
									Toast.makeText(
											myContext,
											myContext
													.getString(R.string.connessione_non_disponibile),
											Toast.LENGTH_SHORT).show();
								}
							}
						}, true);
			}
		});

		Button buttonModificaNota = (Button) convertView
				.findViewById(R.id.buttonModificaNota);

		// Editing is hidden for notes with idNota >= 0 that another operator wrote; notes with a
		// negative id, or those written by the session contact, stay editable.
		if (note.getAsInteger("idNota") >= 0
				&& note.getAsInteger("idOperatoreNota") != Sessione
						.getidContatto()) {
			buttonModificaNota.setVisibility(View.GONE);
		} else
			buttonModificaNota.setVisibility(View.VISIBLE);

		buttonModificaNota.setOnClickListener(new View.OnClickListener() {

            @Override
			public void onClick(View arg0) {
                // Passes the note and the text currently shown in the row to the fragment's edit
                // flow.
                getFragment().modifica(note, holder.myTextViewTesto.getText().toString());
			}
		});

		return convertView;
	}

	static class ViewHolder {
		TextView myTextNome;
		TextView myTextViewData;
		TextView myTextViewExtraData;
		TextView myTextViewTesto;
	}
}
