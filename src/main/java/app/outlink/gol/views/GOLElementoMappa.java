/*
 * Builds one marker on a map from a database row held in a ContentValues. init reads the row's
 * name, optional "idTestuale" prefix and "coordinateMappa", and sets its own FrameLayout margins
 * from those coordinates. It then counts, on a background thread, the open activities linked to
 * this subject and the current contact, and shows the count in a badge when it is above zero.
 * setIcona swaps the initial letter for a bitmap loaded off the UI thread. setIconaMappa,
 * setSelected and setPixeElemento change the marker's look afterwards. Every getter reads straight
 * from the row.
 */
package app.outlink.gol.views;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.outlink.gol.R;
import app.outlink.gol.Sessione;
import app.outlink.gol.Utility;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.Prodotti;

import java.io.File;
import java.util.List;

public class GOLElementoMappa extends RelativeLayout {


    /**
     * Row backing the view; getIdSoggetto and getIdAnagrafica unbox getAsInteger, so a missing key
     * there throws NullPointerException, while the Integer getters pass null through.
     */
    private ContentValues val;

    private String icona=null;
    private ImageView iconaView=null;
    private TextView txtIniziale=null;
    private TextView txtNome=null;
    private FrameLayout frameBordo=null;
    private TextView textViewAttivita = null;

    /**
     * Written only by the count task's onPostExecute, and only when the count is above zero;
     * otherwise it stays 0.
     */
    private int numeroAttivitaOperatore = 0;

    /**
     * Multiplies the parsed map coordinates in init; a value of 0 is treated as no scaling.
     */
    private float rapportoResize=1;

    Paint p = null;
    private boolean isSottoMappaBtn=false;

    final static public int PIXEL_ATTIVITA = 24;
    final static public int PIXEL_NOME = 54;
    final static public int PIXEL_ELEMENTO = 60;
    final static public int PIXEL_TEXT_SIZE_ATTIVITA = 14;
    final static public int PIXEL_TEXT_SIZE_NOME = 9;
    /**
     * Subtracted from the stored coordinates before scaling, and reused as the scale pivot in
     * setPixeElemento.
     */
    final static public int OFFSET_X = 10;
    final static public int OFFSET_Y = 7;




    /**
     * The row and the ratio must be stored before init runs, because init reads both.
     */
    public GOLElementoMappa(Context context,ContentValues val,float rapportoResize) {
        super(context);
        this.val = val;
        this.setRapportoResize(rapportoResize);
        init();
    }


    private void init() {
        // Inflated without a parent and then added, so the layout sits nested one level inside
        // this RelativeLayout.
        View v = inflate(getContext(), R.layout.gol_elemento_mappa_layout, null);
        addView(v);
        if (!isInEditMode()) {
            textViewAttivita = v.findViewById(R.id.textViewAttivita);
            frameBordo = v.findViewById(R.id.bordoSelezione);
            iconaView = v.findViewById(R.id.icona);
            iconaView.setVisibility(View.GONE);
            txtIniziale = v.findViewById(R.id.textViewIniziale);
            txtNome = v.findViewById(R.id.textViewNome);
            String nome = val.getAsString("nome");
            // An empty name gives an empty initial; a null "nome" would throw here.
            String sIniziale = nome.length() > 0 ? nome.substring(0, 1) : "";
            txtIniziale.setText(sIniziale);

            String idT="";
            // With idTestuale "A12" and nome "Pompa", the text passed on is "A12 - Pompa"; a null
            // or empty idTestuale adds no prefix.
            if(val.getAsString("idTestuale")!=null && !val.getAsString("idTestuale").equals("")) idT = val.getAsString("idTestuale") + " - ";

            txtNome.setText(Utility.generaNome(getIdSoggetto(), idT + nome, getContext()));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            // coordinates are stored as "[x,y]"
            String coordinateMappa = val.getAsString("coordinateMappa");
            int x=0;
            int y=0;
            // Worked example: "[110,57]" becomes "110,57", then x=100 and y=50; with a ratio of
            // 0.5 they become 50 and 25. A null or empty value leaves the marker at 0,0. Spaces,
            // missing parts or non-numbers make parseInt or the array index throw.
            if(coordinateMappa!=null && !coordinateMappa.equals("")) {
                coordinateMappa = coordinateMappa.replace("[","");
                coordinateMappa = coordinateMappa.replace("]","");
                String[] vCoord = coordinateMappa.split(",");

                x = Integer.parseInt(vCoord[0]) - OFFSET_X;
                y = Integer.parseInt(vCoord[1]) - OFFSET_Y;

                if(getRapportoResize()!=0) {
                    // The int cast truncates toward zero, so 0.5 × 101 gives 50.
                    x = (int) (x * getRapportoResize());
                    y = (int) (y * getRapportoResize());
                }

            }


            // Placement works through margins, so the parent is expected to honour FrameLayout
            // margins.
            lp.leftMargin = x;
            lp.topMargin = y;
            lp.width=54;
            lp.height=54;

            setLayoutParams(lp);

            // INVISIBLE rather than GONE keeps the badge's space reserved while the count loads.
            textViewAttivita.setVisibility(View.INVISIBLE);

            final int idSoggettoFinal = getIdSoggetto();
            final Context contextFinal = getContext();
            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... voids) {
                    DatabaseHandler db = new DatabaseHandler(contextFinal);
                    // First count: open rows (conclusa=0) for this subject, assigned to the
                    // current contact, that have no master or are their own master.
                    String query = "Select * from Attivita where idSoggetto=" + idSoggettoFinal + " and idOperatoreAttivita=" + Sessione.getidContatto() + " and conclusa=0 and (idAttivitaMaster is null or idAttivitaMaster=0 or idAttivitaMaster=idAttivita)";
                    List<ContentValues> cvNewA = db.eseguiQuery(query,null);

                    // Second count: open rows for this subject whose master activity is assigned
                    // to the current contact. The badge shows the sum of both lists' sizes.
                    query = "Select * from Attivita as Att inner join Attivita as AttMaster on Att.idAttivitaMaster=AttMaster.idAttivita  where Att.idSoggetto=" + idSoggettoFinal
                            + " and AttMaster.idOperatoreAttivita=" + Sessione.getidContatto()
                            + " and Att.conclusa=0";

                    List<ContentValues> cvNewAMaster = db.eseguiQuery(query,null);
                    int countAttivita = 0;

                    countAttivita = cvNewAMaster.size() + cvNewA.size();

                    // The handler is closed before returning; it is created per task, so each
                    // marker opens its own.
                    db.close();
                    return countAttivita;
                }

                @Override
                protected void onPostExecute(Integer integer) {
                    super.onPostExecute(integer);
                    // A count of 0 leaves the badge invisible and numeroAttivitaOperatore
                    // unchanged.
                    if (integer > 0) {
                        textViewAttivita.setVisibility(View.VISIBLE);
                        textViewAttivita.setText("" + integer);
                        numeroAttivitaOperatore = integer;
                    }
                }
            }.execute();
        }
    }



    public int getIdSoggetto(){
        return val.getAsInteger("idSoggetto");
    }

    public int getIdAnagrafica(){
        return val.getAsInteger("idAnagrafica");
    }

    public Integer getIdProdotto(){
        return val.getAsInteger("idProdotto");
    }

    public Integer getIdCategoria(){
        return val.getAsInteger("idCategoria");
    }

    public Integer getIdSottoCategoria(){
        return val.getAsInteger("idSottocategoria");
    }


    public String getIcona() {
        return icona;
    }

    /**
     * Builds the same prefixed text as init, but without passing it through Utility.generaNome.
     */
    public String getNome() {

        String idT="";

        if(val.getAsString("idTestuale")!=null && !val.getAsString("idTestuale").equals("")) idT = val.getAsString("idTestuale") + " - ";
        return idT + val.getAsString("nome");
    }

    /**
     * Null or empty only stores the value. Otherwise the bitmap is read from
     * Prodotti.CARTELLA_ICONE plus the name. A missing file leaves the initial letter showing.
     */
    public void setIcona(String icona) {
        this.icona = icona;
        if(icona!=null && !icona.equals("")){
            new AsyncTask<GOLElementoMappa,Void,Bitmap>(){
                // Holds the view passed to execute, so onPostExecute on the UI thread can update
                // its children; the file name is read from v.icona when the background step runs.
                GOLElementoMappa v=null;
                @Override
                protected Bitmap doInBackground(GOLElementoMappa... params) {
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
                        v.iconaView.setVisibility(View.VISIBLE);
                        v.txtIniziale.setVisibility(View.GONE);
                        v.iconaView.setImageBitmap(bitmap);
                    }
                }
            }.execute(this);
        }
    }

    public void setIconaMappa(){

        // This flag is exposed through isSottoMappaBtn; nothing here sets it back to false.
        isSottoMappaBtn=true;

        iconaView.setVisibility(View.VISIBLE);
        txtIniziale.setVisibility(View.GONE);
        iconaView.setImageDrawable(getResources().getDrawable(R.drawable.tree_map));
    }


    public boolean isSottoMappaBtn(){
        return isSottoMappaBtn;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // When selected, the marker gets a blue border and the name a blue background and marquee
        // scrolling; when deselected, resource 0 clears the background and the name goes back to
        // end-ellipsis.
        if(selected){
            setBackgroundResource(R.drawable.bordo_blu_no_padding);
            txtNome.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            txtNome.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_bright));
        }
        else {
            setBackgroundResource(0);
            txtNome.setEllipsize(TextUtils.TruncateAt.END);
            txtNome.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
    }



     public void setPixeElemento(int pixelElemento){


        // Scales around the pivot (OFFSET_X, OFFSET_Y), the same offset removed from the
        // coordinates in init. For example, 68 gives 68/34 = 2.0. Passing exactly PIXEL_ELEMENTO
        // leaves any earlier scale in place.
        if(pixelElemento!=PIXEL_ELEMENTO) {
            float x = OFFSET_X;
            float y = OFFSET_Y;

            this.setPivotX(x);
            this.setPivotY(y);
            float rapporto = (float)pixelElemento / (float)(PIXEL_ELEMENTO-26);

            this.setScaleX(rapporto);
            this.setScaleY(rapporto);
        }

    }

    public float getRapportoResize() {
        return rapportoResize;
    }

    public void setRapportoResize(float rapportoResize) {
        this.rapportoResize = rapportoResize;
    }
}
