/*
 * Lists attachment rows, each a ContentValues carrying "nomeFile" and "idFileRimborso", and lets
 * the user download each one. getView inflates the file_singolo layout only when no recycled view
 * is given, and caches its child views in a ViewHolder stored as the view's tag. On every bind it
 * hides the widgets this list does not use, shows the file name and wires the download button. The
 * click handler reads the server URL and credentials from the "GOL" shared preferences, builds a
 * DownloadAllegati.aspx query string and hands it to Utility.downloadFile together with a local
 * file name.
 */
package app.outlink.gol;

import android.net.Uri;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseAdapterFileRapportini extends BaseAdapter{
	
	/**
	 * The caller's list is stored by reference, not copied, so rows added or changed by the caller
	 * show up here after the list is refreshed.
	 */
	private ArrayList<ContentValues> arrayListFile;
	private LayoutInflater myLayoutInflater;
	
	private HashMap<String,Bitmap> mappaBitmap;
	
	// Context dell'activity o frame layout chiamante
		Context myContext;
		
		public BaseAdapterFileRapportini(ArrayList<ContentValues> arrayListFile, Context myContext) {
			this.arrayListFile = arrayListFile;
			this.myContext=myContext;
			this.myLayoutInflater = LayoutInflater.from(this.myContext);
			this.mappaBitmap = new HashMap<String, Bitmap>();
		}

		@Override
		public int getCount() {
			return this.arrayListFile.size();
		}

		@Override
		public Object getItem(int position) {
			return this.arrayListFile.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is only the position, so it does not stay attached to a file if the list is
			// reordered.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder listViewHolder;
			
			// A null convertView means there is no recycled row, so the layout is inflated and its
			// views are looked up once; reused rows take the holder from the tag.
			if (convertView == null) {
				convertView = this.myLayoutInflater.inflate(R.layout.file_singolo, null);
				
				listViewHolder = new ViewHolder();
				
				listViewHolder.myImageViewAllegato = (ImageView)convertView.findViewById(R.id.imageViewAllegato);
				listViewHolder.btnInfo=(FrameLayout)convertView.findViewById(R.id.btnInfo);
				listViewHolder.myTextViewNome = (TextView)convertView.findViewById(R.id.textViewNome);
				listViewHolder.txtGPS = (TextView)convertView.findViewById(R.id.txtGPS);
				listViewHolder.chkSel=(CheckBox)convertView.findViewById(R.id.chkSel);
				listViewHolder.myImageSincAllegato = (ImageView)convertView.findViewById(R.id.imageSincAllegato);
				listViewHolder.myImageButtonScarica=(Button)convertView.findViewById(R.id.imageButtonAllegati);
				
				convertView.setTag(listViewHolder);
			}else{
				listViewHolder = (ViewHolder) convertView.getTag();
			}
			
			// Vado a nascondere tutti gli elementi che non mi servono in questo momento.
		      
		      listViewHolder.btnInfo.setVisibility(View.INVISIBLE);
		      listViewHolder.myImageViewAllegato.setVisibility(View.INVISIBLE);
		      listViewHolder.myImageSincAllegato.setVisibility(View.INVISIBLE);
		      listViewHolder.chkSel.setVisibility(View.INVISIBLE);
		      // Row views are recycled, so visibility is set on every bind rather than only at
		      // inflation.
		      listViewHolder.myImageButtonScarica.setVisibility(View.VISIBLE);
		      
		      // Final so the click listener can capture this row's values; each bind sets a new
		      // listener, replacing the one left from the row's previous position.
		      final ContentValues allegati = this.arrayListFile.get(position);
			
		      listViewHolder.myTextViewNome.setText(allegati.getAsString("nomeFile"));
		      
		      
	        	listViewHolder.myImageButtonScarica.setOnClickListener(new View.OnClickListener() {
		  			public void onClick(View v) {
		  				if (Utility.isOnline(myContext)) {
		  					Context context= BaseAdapterFileRapportini.this.myContext;
		  					SharedPreferences settings = context.getSharedPreferences("GOL", Context.MODE_PRIVATE);
							String url = Utility.getURL(settings); 
							String email = settings.getString("mail", "");
							String pwd = settings.getString("password", "");			  					

							// An empty URL shows a toast and stops before any request is built.
							if (url.matches("")){
								Toast.makeText(myContext, BaseAdapterFileRapportini.this.myContext.getString(R.string.inserire_url), Toast.LENGTH_SHORT).show();
								return;
							}
							
							String Id = String.valueOf(Sessione.getIdDitta()); 

							// Slashes become underscores, e.g. "docs/a.pdf" becomes "docs_a.pdf",
							// and the result is used both as the "f" parameter and as the local
							// file name.
							String f = allegati.getAsString("nomeFile").replace("/", "_");
							
							String fileWithoutSlash = f.replace("/", "_");

							// Email, password and file name go through Uri.encode, so characters
							// such as spaces or '&' cannot split the query; tipo is fixed and
							// idFile is appended as the raw integer.
							String urldown = url +"/DownloadAllegati.aspx?idDitta="+Id+"&u="+Uri.encode(email)+"&p="+Uri.encode(pwd)+"&f="+Uri.encode(fileWithoutSlash)+ "&tipo=RimborsoRapportino"+ "&idFile="+allegati.getAsInteger("idFileRimborso");
							
							Utility.downloadFile(myContext, urldown, fileWithoutSlash);
		  				} else {
		  					// Without a connection nothing is requested and only a toast is shown.
		  					Toast.makeText(myContext, BaseAdapterFileRapportini.this.myContext.getString(R.string.connessione_non_disponibile), Toast.LENGTH_SHORT).show();
		  				}
		  			}
		  		});
			
			return convertView;
		}

		
		private class ViewHolder {
		      ImageView myImageViewAllegato;
		      ImageView myImageSincAllegato;
		      TextView myTextViewNome;
		      TextView txtGPS;
		      CheckBox chkSel;
		      int position;
		      FrameLayout btnInfo;
		      Button myImageButtonScarica;
		      
		      ContentValues contentValue;
		    }
}
