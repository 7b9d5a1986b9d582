/*
 * Lists categories with a lit or unlit lamp icon that marks each one as shown or hidden.
 * Subcategories are indented by a spacer and use a smaller text size. Rows are recycled through a
 * ViewHolder. Each item must hold "categoria" plus the booleans "visibile" and "sottocategoria";
 * the two booleans are unboxed, so a missing key throws. The two lamp drawables are loaded once in
 * the constructor and shared by all rows.
 */
package app.outlink.gol.adapters;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.outlink.gol.R;

import java.util.ArrayList;

public class BaseAdapterFinestraNascondiCategorie extends BaseAdapter{

    private LayoutInflater myLayoutInflater;
    private ArrayList<ContentValues> data;
    Context myContext;

    private Drawable iconaVisibile = null;
    private Drawable iconaNascosto = null;

    public BaseAdapterFinestraNascondiCategorie(Context context, ArrayList<ContentValues> arrayList) {
        myContext = context;
        this.data = arrayList;
        myLayoutInflater = LayoutInflater.from(context);

        // Loaded once and reused by every row, rather than fetched on each bind.
        iconaVisibile = ContextCompat.getDrawable(myContext, R.drawable.lampadina_accesa);
        iconaNascosto = ContextCompat.getDrawable(myContext, R.drawable.lampadina_spenta);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a freshly inflated row looks up its child views; recycled rows reuse the holder
        // stored in their tag.
        if(convertView == null) {
            convertView = myLayoutInflater.inflate(R.layout.categoria_visualizzata_singola, null);

            holder = new ViewHolder();
            holder.txtCategoria = (TextView)convertView.findViewById(R.id.textViewCategoria);
            holder.rientroSottocategoria = (Space)convertView.findViewById(R.id.rientroSottocategoria);
            holder.imgSelezionato = (ImageView)convertView.findViewById(R.id.btnSeleziona);

            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder)convertView.getTag();

        ContentValues item = data.get(position);

        // A true "visibile" shows the lit lamp, and false shows the unlit one.
        if (item.getAsBoolean("visibile")) {
            holder.imgSelezionato.setImageDrawable(iconaVisibile);
        }
        else {
            holder.imgSelezionato.setImageDrawable(iconaNascosto);
        }

        holder.txtCategoria.setText(item.getAsString("categoria"));

        // Both branches set the spacer and the text size, so a recycled row never keeps the
        // previous item's indent or size. Subcategories get testo_immagine and top-level entries
        // get testo_immagine_grande.
        if (item.getAsBoolean("sottocategoria")) {
            holder.rientroSottocategoria.setVisibility(View.VISIBLE);
            holder.txtCategoria.setTextSize(TypedValue.COMPLEX_UNIT_PX, myContext.getResources().getDimensionPixelSize(R.dimen.testo_immagine));
        }
        else {
            holder.txtCategoria.setTextSize(TypedValue.COMPLEX_UNIT_PX, myContext.getResources().getDimensionPixelSize(R.dimen.testo_immagine_grande));

            holder.rientroSottocategoria.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class ViewHolder {
        TextView txtCategoria;
        Space rientroSottocategoria;
        ImageView imgSelezionato;
    }
}
