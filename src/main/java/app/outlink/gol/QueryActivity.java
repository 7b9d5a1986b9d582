/*
 * Runs the SQL typed into the query box against the local database and lists each returned row as
 * the text of its ContentValues. The box starts with "select * from " for the user to complete.
 * eseguiQuery is the view handler that executes it with no arguments and refreshes one adapter
 * that shares the activity's result list.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class QueryActivity extends GOLActivity {

    private ListView lista = null;
    ArrayList<ContentValues> data = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query);
        lista = (ListView) findViewById(R.id.listaRisultati);
        EditText edit = (EditText) findViewById(R.id.editQuery);
        edit.setText("select * from ");
    }

    public void eseguiQuery(View v) {
        DatabaseHandler dh = new DatabaseHandler(this);
        ArrayList<ContentValues> risultati = dh.eseguiQuery(((EditText) findViewById(R.id.editQuery)).getText().toString(), null);
        dh.close();
        // The first run stores the result list itself and hands it to a new adapter; later runs
        // clear and refill that same list, which the adapter also holds, so the notify call below
        // is enough to show the new rows.
        if(data == null) {
            data = risultati;
            QueryResultAdapter adapter = new QueryResultAdapter(this, data);
            lista.setAdapter(adapter);
        } else {
            data.clear();
            data.addAll(risultati);
        }
        ((QueryResultAdapter)lista.getAdapter()).notifyDataSetChanged();
    }

    private class QueryResultAdapter extends BaseAdapter {

        Context myContext;
        private LayoutInflater myLayoutInflater;
        private ArrayList<ContentValues> data;

        public QueryResultAdapter(Context c, ArrayList<ContentValues> r) {
            this.myContext = c;
            this.data = r;
            myLayoutInflater = LayoutInflater.from(myContext);
        }

        public int getCount() {
            return data.size();
        }

        public Object getItem(int i) {
            return data.get(i);
        }

        public long getItemId(int i) {
            // Rows have no id of their own, so the position serves as the id.
            return i;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is passed in, and its TextView is
            // cached in the tag so recycled rows skip the lookup.
            if (convertView == null) {
                convertView = myLayoutInflater.inflate(R.layout.simple_list_item_1, null);
                holder = new ViewHolder();
                holder.txtResult = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.txtResult.setText(data.get(position).toString());
            return convertView;
        }

        private class ViewHolder {
            TextView txtResult;
        }
    }

}
