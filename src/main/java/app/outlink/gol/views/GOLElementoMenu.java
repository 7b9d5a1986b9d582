/*
 * Shows one product tile from a ContentValues row: the "Prodotto" name and its initial, an
 * optional icon decoded off the UI thread, and a usage counter with a bulb when "numeroUtilizzi"
 * is non-zero. The tile's size is fixed by the width and height given to the constructor and
 * enforced in onMeasure. aggiornaVisibilitaArticolo sets the bulb on or off from a list of
 * excluded product ids and a list of category or subcategory codes.
 */
package app.outlink.gol.views;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.outlink.gol.R;
import app.outlink.gol.tables.Prodotti;

import java.io.File;
import java.util.ArrayList;

public class GOLElementoMenu extends RelativeLayout {


    private ContentValues val;

    private String icona=null;
    private ImageView iconaView=null;
    private ImageView lampadina=null;

    private TextView txtIniziale=null;
    private TextView txtNome=null;
    private TextView txtUtilizzi=null;

    /**
     * Both drawables are loaded once in init and only swapped on the bulb afterwards.
     */
    private Drawable lampadinaSpenta=null;
    private Drawable lampadinaAccesa=null;


    /**
     * Fixed size in pixels; onMeasure ignores the parent's specs in favour of these.
     */
    private int larghezza=0;
    private int altezza=0;




    public GOLElementoMenu(Context context,ContentValues val,int larghezza,int altezza) {
        super(context);
        this.val=val;
        this.larghezza=larghezza;
        this.altezza=altezza;
        init();
    }


    private void init(){
        // Inflated with this view as root, so the layout's views are attached directly.
        View v=inflate(getContext(), R.layout.gol_elemento_menu_layout, this);
        if(!isInEditMode()) {
            iconaView=v.findViewById(R.id.icona);
            iconaView.setVisibility(GONE);
            lampadina=v.findViewById(R.id.imgLampadina);

            lampadinaAccesa=ContextCompat.getDrawable(getContext(),R.drawable.lampadina_accesa);
            lampadinaSpenta=ContextCompat.getDrawable(getContext(),R.drawable.lampadina_spenta);

            txtIniziale=v.findViewById(R.id.textViewIniziale);
            txtNome=v.findViewById(R.id.textViewNome);
            txtUtilizzi=v.findViewById(R.id.textViewUtilizzi);
            String nome=val.getAsString("Prodotto");
            String sIniziale=nome.length()>0?nome.substring(0,1):"";
            txtIniziale.setText(sIniziale);
            txtNome.setText(nome);
            setIcona(val.getAsString("percorsoIcona"));
            // A null "numeroUtilizzi" throws while unboxing. Zero hides both the counter and the
            // bulb; any other value is shown as text.
            if(val.getAsInteger("numeroUtilizzi")==0) {
                txtUtilizzi.setVisibility(GONE);
                lampadina.setVisibility(GONE);
            }
            else {
                txtUtilizzi.setVisibility(VISIBLE);
                txtUtilizzi.setText(val.getAsString("numeroUtilizzi"));
                lampadina.setVisibility(VISIBLE);
            }

            setClickable(true);

        }
    }


    public String getIcona() {
        return icona;
    }

    public String getNome() {
        return val.getAsString("Prodotto");
    }

    public Integer getIdProdotto(){
        return val.getAsInteger("idProdotto");
    }

    public Integer getNumeroUtilizzi(){
        return val.getAsInteger("numeroUtilizzi");
    }

    /**
     * Same flow as the map marker: null or empty only stores the name, and a missing file keeps
     * the initial letter.
     */
    public void setIcona(String icona) {
        this.icona = icona;
        if(icona!=null && !icona.equals("")){
            new AsyncTask<GOLElementoMenu,Void,Bitmap>(){
                GOLElementoMenu v=null;
                @Override
                protected Bitmap doInBackground(GOLElementoMenu... params) {
                   v=params[0];
                    if(new File(Prodotti.CARTELLA_ICONE + File.separator+v.icona).exists()){
                        return BitmapFactory.decodeFile(Prodotti.CARTELLA_ICONE + File.separator+v.icona);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    if(bitmap!=null){

                        v.iconaView.setVisibility(VISIBLE);
                        v.txtIniziale.setVisibility(GONE);
                        v.iconaView.setImageBitmap(bitmap);
                    }
                }
            }.execute(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The super call runs after setMeasuredDimension and measures the children against EXACTLY
        // specs built from larghezza and altezza, so the incoming specs never affect the tile's
        // size.
        this.setMeasuredDimension(larghezza,altezza);
       super.onMeasure(
                MeasureSpec.makeMeasureSpec(larghezza, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(altezza, MeasureSpec.EXACTLY));
    }


    public void aggiornaVisibilitaArticolo(ArrayList<Integer> esclusioniProdotti,ArrayList<String> esclusioneRuoli){

        // Reset to "on" on every call, so the previous state never carries over.
        lampadina.setImageDrawable(lampadinaAccesa);
        // A matching subcategory code or category code inverts the product-level result. When
        // idSottocategoria is set, only "S<id>" is checked; when there is no category, the codes
        // are ignored. Example: product 5 is excluded, has subcategory 12, and the codes contain
        // "S12", so the bulb is on. Product 6 is not excluded, has category 3 and no subcategory,
        // and the codes contain "C3", so the bulb is off.
        if(esclusioniProdotti.contains(getIdProdotto())) {
            lampadina.setImageDrawable(lampadinaSpenta);
            // an excluded product is turned back on by its category or subcategory
            if(val.getAsInteger("idCategoria")!=null){

                if(val.getAsInteger("idSottocategoria")!=null) {
                    if (esclusioneRuoli.contains("S" + val.getAsInteger("idSottocategoria"))) lampadina.setImageDrawable(lampadinaAccesa);
                }
                else if(esclusioneRuoli.contains("C"+val.getAsInteger("idCategoria"))) lampadina.setImageDrawable(lampadinaAccesa);
            }
        }
        else if(val.getAsInteger("idCategoria")!=null){

            if(val.getAsInteger("idSottocategoria")!=null) {
                if (esclusioneRuoli.contains("S" + val.getAsInteger("idSottocategoria"))) lampadina.setImageDrawable(lampadinaSpenta);
            }
            else if(esclusioneRuoli.contains("C"+val.getAsInteger("idCategoria"))) lampadina.setImageDrawable(lampadinaSpenta);
        }
    }

}
