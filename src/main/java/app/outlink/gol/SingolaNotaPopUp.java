/*
 * Shows the single note passed as the "nota" intent extra in a popup that closes through chiudi.
 */
package app.outlink.gol;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class SingolaNotaPopUp extends GOLActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nota_popup);

		setVisualizzazionePopup(8, 2);

		TextView testoNota = (TextView) findViewById(R.id.testoNota);

		// prendo la nota e la visualizzo

		String nota = getIntent().getStringExtra("nota");

		// A null or empty note leaves whatever text the layout already shows.
		if (nota != null && nota.length() > 0) {
			testoNota.setText(nota);
		}



	}


	public void chiudi(View v) {
		finish();
	}


	@Override
	public void finish() {
		super.finish();
	}
}
