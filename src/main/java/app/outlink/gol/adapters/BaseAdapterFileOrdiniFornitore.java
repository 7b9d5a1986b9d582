/*
 * Binds supplier-order attachments, each a ContentValues, to recycled rows that show the file name
 * and a visible download button. The preview and sync icons are always hidden. Only "nomeFile" is
 * read from each item, and no click listeners are attached here, so any action on the button has
 * to be wired elsewhere.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.outlink.gol.R;

import java.util.ArrayList;

public class BaseAdapterFileOrdiniFornitore extends BaseAdapter {

    Context myContext;
    private LayoutInflater myLayoutInflater;
    private ArrayList<ContentValues> myArrayListAllegati;

    public BaseAdapterFileOrdiniFornitore(Context context, ArrayList<ContentValues> arrayList) {
        myContext = context;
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
        ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent; runs only when there is no row to recycle.
            convertView = myLayoutInflater.inflate(R.layout.file_singolo_ord_forn, null);

            holder = new ViewHolder();

            holder.myImageViewAllegato = (ImageView) convertView.findViewById(R.id.imageViewAllegato);
            holder.myTextViewNome = (TextView) convertView.findViewById(R.id.textViewNome);
            holder.myImageSincAllegato = (ImageView) convertView.findViewById(R.id.imageSincAllegato);

            convertView.setTag(holder);  // Associo la view a questo oggetto
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ContentValues cont = myArrayListAllegati.get(position);

        // Reset on every bind, so recycled rows never keep these icons visible.
        holder.myImageSincAllegato.setVisibility(View.GONE);

        holder.myTextViewNome.setText(cont.getAsString("nomeFile"));

        holder.myImageViewAllegato.setVisibility(View.GONE);
        // The button is looked up again on each bind instead of once when the row is created.
        holder.myImageButtonScarica = (Button) convertView.findViewById(R.id.imageButtonAllegati);
        holder.myImageButtonScarica.setVisibility(View.VISIBLE);

        return convertView;
    }

    /**
     * Static, so the holder keeps no reference to the adapter.
     */
    private static class ViewHolder {
        ImageView myImageViewAllegato;
        ImageView myImageSincAllegato;
        Button myImageButtonScarica;
        TextView myTextViewNome;
    }
}
