/*
 * Shows thumbnails of the image files listed in ContentValues under "nomeFile", read from the
 * temp/idEvento folder under GOL on storage. Binding tags the image view with its position and
 * shows a cached bitmap if there is one. Otherwise it starts an ImageLoadTask that decodes a
 * sampled bitmap in the background, caches it by position and applies it only if the view's tag
 * still matches. Tapping a thumbnail asks the hosting AnteprimaImmaginiFirmaActivity to show that
 * image, marks that entry as the only one with "selezionato", and redraws every row. The cache is
 * keyed by position, so clearImgCache must run whenever the list's order or content changes.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.outlink.gol.AnteprimaImmaginiFirmaActivity;
import app.outlink.gol.R;
import app.outlink.gol.Utility;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class BaseAdapterAnteprimaImmagineFirma extends RecyclerView.Adapter<BaseAdapterAnteprimaImmagineFirma.ViewHolder>{

    //CONTESTO
    private Context myContext;

    //COMPONENTI GRAFICI
    private LayoutInflater myLayoutInflater;

    //VARIABILI GLOBALI
    private ArrayList<ContentValues> myArrayListAnteprime;
    private String folderPath;
    class ViewHolder extends RecyclerView.ViewHolder{
        ImageView imageAnteprima;
        ViewHolder(View root) {
            super(root);
            imageAnteprima = root.findViewById(R.id.imageAnteprima);
        }
    }

    /**
     * Created lazily on the first bind and keyed by adapter position. It holds whatever bitmap the
     * task returned for that position.
     */
    private HashMap<Integer, Bitmap> cacheImmagini = null;

    /**
     * Static, and holds the adapter only through a WeakReference, so a pending task does not keep
     * the adapter reachable.
     */
    private static class ImageLoadTask extends AsyncTask<Integer, Void, Bitmap> {
        int altezzaPX = 0;
        private WeakReference<BaseAdapterAnteprimaImmagineFirma> reference;
        private ViewHolder vh;
        private int posizione;

        ImageLoadTask(BaseAdapterAnteprimaImmagineFirma a, ViewHolder vh) {
            super();
            reference = new WeakReference<>(a);
            this.vh = vh;
            // The signature height in pixels is read once. It is used as both the required width
            // and the required height when sampling.
            altezzaPX = a.myContext.getResources().getDimensionPixelSize(R.dimen.altezza_firma);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hidden until the bitmap arrives, so a recycled view does not briefly show the
            // previous item's image.
            this.vh.imageAnteprima.setVisibility(View.INVISIBLE);
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            BaseAdapterAnteprimaImmagineFirma adapter = reference.get();
            // The position is saved so onPostExecute can key the cache and compare it with the
            // view's tag.
            posizione = params[0];
            ContentValues file = adapter.myArrayListAnteprime.get(params[0]);
            String fileName = file.getAsString("nomeFile");
            String filePath = adapter.folderPath + File.separator + fileName;

            Bitmap thumbnail = Utility.decodeSampledBitmapFromFile(filePath, this.altezzaPX, this.altezzaPX);


            return thumbnail;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            BaseAdapterAnteprimaImmagineFirma adapter = reference.get();
            // The result is cached even if the view has since been rebound, so scrolling back to
            // this position reuses it without decoding again.
            if (adapter != null && adapter.cacheImmagini != null) {
                adapter.cacheImmagini.put(posizione, result);
            }
            // The holder may have been rebound while decoding. For example, if a task for position
            // 3 finishes after the view was rebound to 11, the tag is 11, so the stale image is
            // not applied.
            if (!Integer.valueOf(posizione).equals(this.vh.imageAnteprima.getTag())) {
                return;
            }
            this.vh.imageAnteprima.setVisibility(View.VISIBLE);
            this.vh.imageAnteprima.setImageBitmap(result);
        }

    }

    public BaseAdapterAnteprimaImmagineFirma(Context ctx, ArrayList<ContentValues> al, int idEvento) {
        this.myContext = ctx;
        this.myArrayListAnteprime = al;
        this.myLayoutInflater = LayoutInflater.from(ctx);
        // All thumbnails of one event are read from this folder, which is built from the event id.
        this.folderPath = Utility.getStorageDirectory() + File.separator + "GOL" + File.separator + "temp" + File.separator + idEvento;
    }

    @Override
    public long getItemId(int position) {
        // Delegates to the RecyclerView default, which reports no stable id.
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return this.myArrayListAnteprime.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.anteprima_immagine_singola, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder vh, final int position) {
        //CARICA L'IMMAGINE IN MODALITA' ASINCRONA
        vh.imageAnteprima.setTag(position);
        if (cacheImmagini == null){
            cacheImmagini = new HashMap<>();
        }
        if (cacheImmagini.containsKey(position)){
            vh.imageAnteprima.setVisibility(View.VISIBLE);
            vh.imageAnteprima.setImageBitmap(cacheImmagini.get(position));
        }else {
            new ImageLoadTask(this, vh).execute(position);
        }

        ContentValues file = this.myArrayListAnteprime.get(position);
        // The default is a grey background; the highlight colour is used only when "selezionato"
        // is present and true.
        String colorBG = "#CCCCCC";
        if (file.containsKey("selezionato")){
            boolean selezionato = file.getAsBoolean("selezionato");
            if (selezionato){
                colorBG = "#99ccff";
            }
        }
        vh.imageAnteprima.setBackgroundColor(Color.parseColor(colorBG));
        vh.imageAnteprima.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read from the view's tag at click time, not from the captured
                // parameter.
                int pos = (int) v.getTag();
                ContentValues file = myArrayListAnteprime.get(pos);
                String fileName = file.getAsString("nomeFile");
                String path = folderPath + File.separator + fileName;

                ((AnteprimaImmaginiFirmaActivity) myContext).setImageAnteprima(path, fileName, pos);

                // Every flag is reset first, so exactly one entry stays selected.
                for (int i = 0; i < myArrayListAnteprime.size(); i++) {
                    ContentValues fileImg = myArrayListAnteprime.get(i);
                    fileImg.put("selezionato", false);
                }

                file.put("selezionato", true);
                // Rebinds all rows so their backgrounds repaint; cached bitmaps avoid decoding
                // them again.
                notifyDataSetChanged();
            }
        });
    }

    public void clearImgCache(){
        if (cacheImmagini != null)
            cacheImmagini.clear();
    }

}
