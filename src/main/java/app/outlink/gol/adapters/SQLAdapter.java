/*
 * Shows each ContentValues row in a ListView as one text line of "key: value" pairs. getItem and
 * getItemId both return the position, and each row view keeps a holder in its tag that records the
 * position, so getPosition maps a row view back to its index.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.outlink.gol.R;

import java.util.ArrayList;
import java.util.Iterator;

public class SQLAdapter extends BaseAdapter {
    private Context ctx;
    private ArrayList<ContentValues> dati;
    private LayoutInflater myLayoutInflater;

    public SQLAdapter(Context ctx, ArrayList<ContentValues> dati) {
        this.ctx = ctx;
        this.dati = dati;

        myLayoutInflater = LayoutInflater.from(ctx);
    }

    /**
     * Works only on views produced by getView, whose tag holds the holder.
     */
    public int getPosition(View cv) {
        return ((ViewHolder)cv.getTag()).position;
    }

    @Override
    public int getCount() {
        return dati.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class ViewHolder {
        TextView textSQL = null;
        int position = -1;
    }

    @Override
    public View getView(int position, View cv, ViewGroup parent) {
        ViewHolder holder = null;

        if(cv == null) {
            cv = myLayoutInflater.inflate(R.layout.singola_sql, null);

            holder = new ViewHolder();
            holder.textSQL = (TextView)cv.findViewById(R.id.textSQL);

            cv.setTag(holder);
        } else
            holder = (ViewHolder)cv.getTag();

        // Set on every bind because a recycled view may have shown another position before.
        holder.position = position;
        ContentValues cv2 = dati.get(position);

        String val = "";
        Iterator it = cv2.keySet().iterator();

        while(it.hasNext()) {
            String cv2Key = (String)it.next();
            // Pairs follow the key set's iteration order: keys a=1, b=2 give "a: 1 , b: 2 , ".
            val += cv2Key + ": " + cv2.getAsString(cv2Key) + " , ";
        }

        // Cuts the last two characters, turning "a: 1 , b: 2 , " into "a: 1 , b: 2 " (a trailing
        // space remains); an empty row stays "".
        if(val.length() > 0)
            val = val.substring(0, val.length() - 2);

        holder.textSQL.setText(val);

        return cv;
    }
}
