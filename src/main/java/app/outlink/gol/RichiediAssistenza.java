/*
 * Shows the assistance-request layout as a popup-sized activity and closes it when the layout
 * calls chiudi.
 */
package app.outlink.gol;

import android.os.Bundle;
import android.view.View;

public class RichiediAssistenza extends GOLActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_richiedi_assistenza);
        setVisualizzazionePopup(2, 2);
    }

    public void chiudi(View v) {
        this.finish();
    }

}
