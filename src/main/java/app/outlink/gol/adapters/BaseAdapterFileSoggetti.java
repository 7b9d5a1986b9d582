/*
 * Binds subject attachments, each a ContentValues, to rows showing the name, the description and
 * an icon. getView inflates a fresh row on every call and starts an ImageLoader for the icon,
 * unless the full path is already in the shared Sessione.getCacheIcone() cache. The loader decodes
 * png or jpg files to the altezza_campo size on a background thread and stores successful results
 * in that cache. Later rows, including rows in other lists that use the same cache, then show the
 * icon at once. Missing files and other types show the download drawable.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.outlink.gol.R;
import app.outlink.gol.Sessione;
import app.outlink.gol.Utility;
import app.outlink.gol.tables.FileSoggetti;

import java.io.File;
import java.util.ArrayList;

public class BaseAdapterFileSoggetti extends BaseAdapter {

    Context myContext;
    private LayoutInflater myLayoutInflater;
    private ArrayList<ContentValues> myArrayListAllegati;

    public BaseAdapterFileSoggetti(Context context, ArrayList<ContentValues> arrayList) {
        this.myContext = context;
        myArrayListAllegati = arrayList;
        myLayoutInflater = LayoutInflater.from(context);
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

        // convertView is ignored, so every call inflates a new row and no state can leak between
        // items.
        convertView = myLayoutInflater.inflate(R.layout.file_soggetto_singolo, null);

        ViewHolder holder = new ViewHolder();

        holder.myImageViewAllegato = (ImageView) convertView.findViewById(R.id.imageViewAllegato);
        holder.myTextViewNome = (TextView) convertView.findViewById(R.id.textViewNome);
        holder.myTextViewDescrizione = (TextView) convertView.findViewById(R.id.textViewDescrizione);

        convertView.setTag(holder);  // Associo la view a questo oggetto

        ContentValues cont = myArrayListAllegati.get(position);

        holder.myTextViewNome.setText(cont.getAsString("nomeFile"));
        holder.myTextViewDescrizione.setText(cont.getAsString("descrizione"));
        holder.myTextViewDescrizione.setTag(position);
        holder.myTextViewNome.setTag(position);

        // The icon path is the fixed FileSoggetti attachment folder plus the item's nomeFittizzio.
        String nomeFile = FileSoggetti.CARTELLA_ALLEGATI + File.separator + cont.getAsString("nomeFittizzio");

        // An AsyncTask can run only once, so each bind needs a new loader.
        ImageLoader iconaCaricata = new ImageLoader(holder.myImageViewAllegato);
        iconaCaricata.caricaIcona(nomeFile);

        holder.myImageViewAllegato.setTag(position);

        return convertView;
    }

    private class ViewHolder {
        ImageView myImageViewAllegato;
        TextView myTextViewNome;
        TextView myTextViewDescrizione;
    }

    // PER LA GESTIONE DELLE PREVIEW DEI FILE
    private class ImageLoader extends AsyncTask<String, Void, Bitmap> {

        private ImageView view;

        public ImageLoader(ImageView v) {
            view = v;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // A missing file falls through to null, and onPostExecute then shows the download
            // drawable.
            File file = new File(params[0]);
            if (file.exists()) {
                // The check ignores case and accepts only png and jpg: "Scan.JPG" gets a preview,
                // while "scan.bmp" or "doc.pdf" do not.
                if (file.getName().toLowerCase().endsWith(".png") || file.getName().toLowerCase().endsWith(".jpg")) {
                    Bitmap bitmap = Utility.decodeSampledBitmapFromFile(params[0],
                            myContext.getResources().getDimensionPixelSize(R.dimen.altezza_campo),
                            myContext.getResources().getDimensionPixelSize(R.dimen.altezza_campo));

                    // The cache keeps the first bitmap stored for a path; a failed decode is
                    // neither cached nor shown.
                    if(Sessione.getCacheIcone().get(params[0]) == null) {
                        if (bitmap == null) {
                            return null;
                        }

                        Sessione.getCacheIcone().put(params[0], bitmap);
                    }

                    return bitmap;
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Keeps the fresh icon invisible until onPostExecute sets either the preview or the
            // download drawable.
            view.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                view.setImageBitmap(result);
            } else {
                view.setImageResource(R.drawable.download);
            }
            view.setVisibility(View.VISIBLE);
        }

        /**
         * On a cache hit the image is set at once and no task runs; otherwise the background path
         * sets the icon later.
         */
        public void caricaIcona(String immagine) {
            if(Sessione.getCacheIcone().get(immagine) != null) {
                view.setImageBitmap(Sessione.getCacheIcone().get(immagine));
                view.setVisibility(View.VISIBLE);
            }
            else {
                this.execute(immagine);
            }
        }
    }
}
