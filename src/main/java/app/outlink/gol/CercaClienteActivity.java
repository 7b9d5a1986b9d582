/*
 * Lets the user pick one customer record from a list filtered by company name, and hands its id
 * and name back to the calling activity as the result. The list is loaded once on creation with an
 * empty filter. Each change to the search text stores the text and reloads through caricaLista,
 * which refills the shared data list in place. A row tap reads the same data list by position, so
 * that list and the adapter built on it must stay the same instance.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import app.outlink.gol.adapters.BaseAdapterCercaClienti;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class CercaClienteActivity extends GOLActivity {

    ListView listViewClienti=null;
    private ArrayList<ContentValues> data=null;
    private BaseAdapterCercaClienti adapter;
    EditText editCercaCliente = null;
    /**
     * Starts empty, so the first load uses the pattern "%%" and lists every record with a non-null
     * RagioneSociale.
     */
    private String filtroCliente="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setVisualizzazionePopup(4,3);
        setContentView(R.layout.activity_cerca_cliente);

        listViewClienti = (ListView) findViewById(R.id.listViewClienti);
        editCercaCliente =(EditText) findViewById(R.id.editCercaCliente);
        caricaLista();

        editCercaCliente.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) { }

            public void beforeTextChanged(CharSequence s,int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            { filtroCliente = String.valueOf(s);

               caricaLista();
            }
        });
        // Restituisce il cliente selezionato all'activity chiamante
        listViewClienti.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {

                // The position indexes data directly, which holds because the adapter was built on
                // this same list.
                int idAnagraficaSelezionato = data.get(position).getAsInteger("idAnagrafica");
                Intent myIntent = new Intent();
                myIntent.putExtra("idCliente", idAnagraficaSelezionato);
                myIntent.putExtra("RagioneSociale",(data.get(position).getAsString("RagioneSociale")));
                setResult(RESULT_OK,myIntent);
                finish();
            }
        });
    }
    private void  caricaLista(){
        // The list is cleared rather than replaced so that the adapter, which holds this
        // reference, sees the new rows.
        if(data!=null)data.clear();
        else
            data=new ArrayList<ContentValues>();

        DatabaseHandler myDatabaseHandler = new DatabaseHandler(this);
        // The filter is bound as a parameter and wrapped in wildcards: typing "ros" queries
        // RagioneSociale like "%ros%".
        data.addAll( myDatabaseHandler.eseguiQuery(
                "select * from Anagrafica where RagioneSociale like ?", new String[]{"%" + filtroCliente + "%"}));

        myDatabaseHandler.close();
        // The adapter is created only on the first load. Later loads just notify it, because the
        // data list it wraps has been refilled in place.
        if (adapter==null)
        {
            adapter=new BaseAdapterCercaClienti(this, data);
            listViewClienti.setAdapter(adapter);
        }
        else adapter.notifyDataSetChanged();
    }

    public void chiudi(View view)
    {
        finish();
    }

}
