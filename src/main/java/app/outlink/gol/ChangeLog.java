/*
 * Shows the change log layout with popup sizing from setVisualizzazionePopup, and closes with
 * RESULT_OK when chiudi is called.
 */
package app.outlink.gol;

import android.os.Bundle;
import android.view.View;

public class ChangeLog  extends GOLActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changelog);
        setVisualizzazionePopup(8, 5);

    }
    public void chiudi(View v)
    {
        setResult(RESULT_OK);
        finish();
    }
}
