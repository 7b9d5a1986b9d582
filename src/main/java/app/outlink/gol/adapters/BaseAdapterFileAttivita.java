/*
 * Binds a list of activity attachments, each a ContentValues, to rows of a list, recycling
 * inflated rows through a ViewHolder. Listeners are attached once per inflated row and read the
 * item from the view tag, which getView rebinds on every call, so each listener always acts on the
 * item the row currently shows. Rows with idFile above zero get a download button that builds a
 * query URL from the "GOL" preferences and hands it to Utility.downloadFile. Local png, jpg or bmp
 * files get a thumbnail decoded on a background AsyncTask and kept in mappaBitmap. The Context
 * must be an AllegatiAttivitaActivity, because getView and the info dialog cast it.
 */
package app.outlink.gol.adapters;

import android.net.Uri;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.outlink.gol.AllegatiAttivitaActivity;
import app.outlink.gol.GoogleMapsActivity;
import app.outlink.gol.R;
import app.outlink.gol.Sessione;
import app.outlink.gol.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class BaseAdapterFileAttivita extends BaseAdapter {

    private LayoutInflater myLayoutInflater;
    private ArrayList<ContentValues> myArrayListAllegati;
    /**
     * Thumbnail cache keyed by the full file path, one per adapter instance; entries are only
     * added, so it grows with each distinct path decoded.
     */
    private HashMap<String, Bitmap> mappaBitmap = null;
    /**
     * When true, thumbnails come from the FileListaMateriale folder under the nomeFittizzio name,
     * and the sync icon is not shown for non-image local files.
     */
    private boolean daRichiestaMateriale = false;
    Context myContext;

    public BaseAdapterFileAttivita(Context context, ArrayList<ContentValues> arrayList, boolean daMaterialeRichiesto) {
        myContext = context;
        myArrayListAllegati = arrayList;
        myLayoutInflater = LayoutInflater.from(context);
        mappaBitmap = new HashMap<String, Bitmap>();
        this.daRichiestaMateriale = daMaterialeRichiesto;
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
        ViewHolder holder;
        if (convertView == null) {
            // Runs only for a freshly inflated row; recycled rows skip to the else branch and keep
            // the listeners set up here.
            convertView = myLayoutInflater.inflate(R.layout.file_singolo, null);

            holder = new ViewHolder();

            holder.myImageViewAllegato = (ImageView) convertView.findViewById(R.id.imageViewAllegato);
            holder.btnInfo = (FrameLayout) convertView.findViewById(R.id.btnInfo);
            holder.myTextViewNome = (TextView) convertView.findViewById(R.id.textViewNome);
            holder.txtGPS = (TextView) convertView.findViewById(R.id.txtGPS);
            holder.chkSel = (CheckBox) convertView.findViewById(R.id.chkSel);
            holder.myImageSincAllegato = (ImageView) convertView.findViewById(R.id.imageSincAllegato);

            convertView.setTag(holder);  // Associo la view a questo oggetto

            // Selection is stored in the item itself: the "SEL" key is present, with value "1",
            // while the item is checked. It is read back when rows are rebound.
            holder.chkSel.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            if (isChecked)
                                ((ContentValues) compoundButton.getTag()).put("SEL", "1");
                            else
                                ((ContentValues) compoundButton.getTag()).remove("SEL");
                        }
                    }
            );

            holder.btnInfo.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The tag is set in the binding part below, so a recycled row opens
                            // the dialog for the item it currently shows.
                            final ContentValues allegato = (ContentValues) view.getTag();

                            // getAsFloat returns null for a missing key, and unboxing that into a
                            // float would throw. Writing 0 into the shared item avoids this, and
                            // the row then keeps the non-green GPS colour.
                            if(allegato.get("latitudine") == null) {
                                allegato.put("latitudine", 0);
                                allegato.put("longitudine", 0);
                            }

                            try {
                                final float lat = allegato.getAsFloat("latitudine");
                                final float lng = allegato.getAsFloat("longitudine");

                                String[] items = new String[1];

                                String addr = Utility.getIndirizzoDaCoordinate(lat, lng, myContext);
                                if(addr != "") addr = addr + "\n\n";
                                else
                                    addr = "Lat/Long: " + lat + "/" + lng + "\n\n";

                                // A position of exactly 0/0 is treated as never recorded, so the
                                // single dialog entry offers to set it instead of showing an
                                // address.
                                if(lat == 0f && lng == 0f)
                                    items[0] = myContext.getResources().getString(R.string.posizione_gps_non_registrata) + "\n\n" + myContext.getString(R.string.mostra_modifica_posizione);
                                else
                                    items[0] = addr + myContext.getString(R.string.mostra_modifica_posizione);
                                // The dialog title shows the acquisition date, or " - " when the
                                // item has none.
                                String dataAcq = allegato.getAsString("dataAcquisizione");
                                String data = dataAcq == null ? " - " : dataAcq;

                                Utility.mostraSelezioneDialog(myContext.getString(R.string.data_acquisizione) + ": " + data, items, myContext, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Only one entry exists, so index 0 is the map choice.
                                        // Coordinates travel as one string, e.g. 45.5 and 9.2
                                        // become "45.5|9.2"; the result returns to the activity
                                        // under request code 10.
                                        if(i == 0) {
                                            Intent myIntent = new Intent(myContext, GoogleMapsActivity.class);
                                            myIntent.putExtra("COORDINATE", lat + "|" + lng);
                                            myIntent.putExtra("ID_FILE", allegato.getAsString("idFile"));
                                            ((AllegatiAttivitaActivity) myContext).startActivityForResult(myIntent, 10);
                                        }
                                    }
                                });
                            }
                            catch(Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
            );
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // From here on the code runs for new and recycled rows alike and must reset every view it
        // changes, or the row would keep the previous item's state.
        ContentValues cont = myArrayListAllegati.get(position);
        // Tags must be set before setChecked below: setChecked fires the listener, which then
        // writes "SEL" into this item and not the row's previous one.
        holder.chkSel.setTag(cont);
        holder.btnInfo.setTag(cont);
        holder.myTextViewNome.setText(cont.getAsString("nomeFile"));

        // Only latitude is checked: a missing or zero latitude gives the fixed "#666666" colour,
        // any other value gives green.
        if(cont.get("latitudine") == null || cont.getAsFloat("latitudine") == 0f)
            holder.txtGPS.setTextColor(Color.parseColor("#666666"));
        else
            holder.txtGPS.setTextColor(Color.GREEN);

        // Outside selection mode the checkbox is hidden and its checked state is left as it was.
        if(((AllegatiAttivitaActivity)myContext).isSelezioneAttiva()) {
            holder.chkSel.setVisibility(View.VISIBLE);

            if (cont.containsKey("SEL"))
                holder.chkSel.setChecked(true);
            else
                holder.chkSel.setChecked(false);
        }
        else
            holder.chkSel.setVisibility(View.GONE);

        // Lets the thumbnail task tell whether this row still shows the same position when
        // decoding ends.
        holder.position = position;

        // Hidden by default; only a local non-image file outside material mode shows it again.
        holder.myImageSincAllegato.setVisibility(View.GONE);

        // A positive idFile marks a file held on the server; zero or less means a local file.
        if (cont.getAsInteger("idFile") > 0) {
            // file su server
            holder.myImageViewAllegato.setVisibility(View.GONE);

            // The button is looked up on each bind and gets a new listener, which replaces the one
            // from the row's previous item.
            holder.myImageButtonScarica = (Button) convertView.findViewById(R.id.imageButtonAllegati);
            holder.myImageButtonScarica.setVisibility(View.VISIBLE);
            holder.myImageButtonScarica.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (Utility.isOnline(myContext)) {
                                SharedPreferences preferences = myContext.getSharedPreferences("GOL", Context.MODE_PRIVATE);
                                String url = Utility.getURL(preferences);
                                String mail = preferences.getString("mail", "");
                                String pass = preferences.getString("password", "");
                                final String AS = "&";
                                // An empty configured URL stops the download with a message.
                                if (url.matches("")) {
                                    Toast.makeText(myContext, myContext.getString(R.string.inserire_url), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Mail, password and nomeFittizzio are URI-encoded; idDitta and
                                // idFile are appended as they are.
                                String SOURCE_URL = url + "/DownloadAllegati.aspx?idDitta=" + Sessione.getIdDitta() + AS + "u=" + Uri.encode(mail) + AS + "p=" + Uri.encode(pass) + AS + "f=" + Uri.encode(cont.getAsString("nomeFittizzio")) + AS + "tipo=Attivita" + AS + "idFile=" + cont.getAsInteger("idFile");

                                String nomeFile = cont.getAsString("nomeFile");
                                // Slashes are replaced so the name is one path segment, e.g.
                                // "doc/a.pdf" becomes "doc_a.pdf".
                                nomeFile = nomeFile.replace("/", "_");

                                Utility.downloadFile(myContext, SOURCE_URL, nomeFile);
                            } else {
                                Toast.makeText(myContext, myContext.getString(R.string.connessione_non_disponibile), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            );

        } else {
            // file in locale
            holder.myImageViewAllegato.setVisibility(View.GONE);
            holder.myImageButtonScarica = (Button) convertView.findViewById(R.id.imageButtonAllegati);
            holder.myImageButtonScarica.setVisibility(View.GONE);

            holder.contentValue = cont;

            String nomeFileLocale = holder.contentValue.getAsString("nomeFittizzio");

            // Matches only the trailing letters and is case-sensitive: "a.png" and "b.jpg" get a
            // preview, while "c.PNG" or "d.pdf" do not.
            if (!nomeFileLocale.endsWith("png") && !nomeFileLocale.endsWith("jpg") && !nomeFileLocale.endsWith("bmp")) {
                // anteprima non supportata o file doc
                if (!this.daRichiestaMateriale) {
                    holder.myImageSincAllegato.setVisibility(View.VISIBLE);
                }
            } else {
                final String CARTELLA_ALLEGATI;
                String nomeFilePerPath;
                // In activity mode the path is FileAttivita/<idAttivita>_<nomeFile>, e.g.
                // "12_foto.jpg"; the prefix is dropped when idAttivita is null or empty.
                if (!this.daRichiestaMateriale) {
                    CARTELLA_ALLEGATI = Utility.getStorageDirectory() + File.separator + "GOL" + File.separator + "FileAttivita";

                    // CONCATENO ID_ATTIVITA PER PRENDERE IL NOME CORRISPONDENTE
                    nomeFilePerPath = ((cont.get("idAttivita") != null && !cont.getAsString("idAttivita").equals("")) ? cont.getAsString("idAttivita") + "_" : "") + (cont.getAsString("nomeFile"));
                }
                else {
                    CARTELLA_ALLEGATI = Utility.getStorageDirectory() + File.separator + "GOL" + File.separator + "FileListaMateriale";
                    nomeFilePerPath = (cont.get("idAttivita") != null && !cont.getAsString("idAttivita").equals("") ? cont.getAsString("idAttivita") + "_" : "") + (cont.getAsString("nomeFittizzio"));
                }
                // Decoding runs off the UI thread; the ImageView stays hidden until onPostExecute
                // shows a result.
                new AsyncTask<ViewHolder, Void, Bitmap>() {
                    private ViewHolder v;
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected Bitmap doInBackground(ViewHolder... holders) {
                        v = holders[0];
                        String percorso = CARTELLA_ALLEGATI + File.separator + nomeFilePerPath;

                        // containsKey is used, so a path whose decode failed and stored null
                        // returns null at once without a new attempt.
                        if (mappaBitmap.containsKey(percorso)) {
                            return mappaBitmap.get(percorso);
                        }

                        // tenta di caricare l'anteprima nel campo
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // This first pass reads only the width and height and allocates no pixels.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(percorso, options);

                        int imageHeight = options.outHeight;
                        int imageWidth = options.outWidth;

                        // The longer side divided by 300 with integer division: 4000x3000 gives
                        // 13, while 250x200 gives 0, which keeps the default sampling of 1.
                        int div = 1;
                        if (imageWidth > imageHeight) {
                            div = imageWidth / 300;
                        } else {
                            div = imageHeight / 300;
                        }

                        if (div > 0)
                            options.inSampleSize = div;

                        // The second pass decodes the pixels with the sample size chosen above.
                        options.inJustDecodeBounds = false;

                        // serve il percorso completo della foto
                        Bitmap bitmap = BitmapFactory.decodeFile(percorso, options);

                        // Stored even when null, which is why the containsKey check above skips
                        // failed files.
                        mappaBitmap.put(percorso, bitmap);

                        return bitmap;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        // position is the value captured when the task started; if the row has
                        // since been rebound to another item, the result is dropped.
                        if (bitmap != null && v.position == position) {
                            v.myImageViewAllegato.setVisibility(View.VISIBLE);
                            v.myImageViewAllegato.setImageBitmap(bitmap);
                        }
                    }
                }.execute(holder);
            }
        }

        return convertView;
    }


    /**
     * Holds the row's child views plus the bound position; contentValue is set only when the item
     * is a local file.
     */
    private class ViewHolder {
        ImageView myImageViewAllegato;
        ImageView myImageSincAllegato;
        Button myImageButtonScarica;
        TextView myTextViewNome;
        TextView txtGPS;
        FrameLayout btnInfo;
        int position;
        CheckBox chkSel;
        public ContentValues contentValue;
    }
}
