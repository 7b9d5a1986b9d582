/*
 * Wraps a text field and an icon in a GOLSpecialView whose value is the text. Tapping either one
 * hands the number to Utility.chiama. setValue shows the icon only for a non-empty value.
 */
package app.outlink.gol;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Classe che supporta un campo telefono con il tasto per la chiamata diretta
 */
public class GOLTelefonoLayout extends RelativeLayout implements GOLSpecialView{

	private TextView testo = null;
	private ImageView button = null;
	
	
	/**
	 * Uses testo, which init sets only outside the layout editor.
	 */
	public void setTextColor(int valore){
		testo.setTextColor(valore);
	}
	public GOLTelefonoLayout(Context context) {
		super(context);
		init();
	}

	public GOLTelefonoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init(){
		addView(inflate(getContext(), R.layout.gol_telefono_layout, null));
		if(!isInEditMode()){
			testo = (TextView)findViewById(R.id.textView1);
			button = (ImageView)findViewById(R.id.button1);
			button.setClickable(true);
			AppelTelefonoClickListener appelTListener = new AppelTelefonoClickListener(this);
			button.setOnClickListener(appelTListener);
			testo.setOnClickListener(appelTListener);
		}		
	}

	@Override
	public void setValue(String valore) {
		testo.setText(valore);
		// An empty value hides the icon with INVISIBLE and keeps its space, though the text itself
		// still reacts to taps.
		if(valore.length() > 0)
			button.setVisibility(View.VISIBLE);
		else
			button.setVisibility(View.INVISIBLE);
		
	}

	@Override
	public String getValue() {
		return testo.getText().toString();
	}


	private static class AppelTelefonoClickListener implements View.OnClickListener {

		private GOLTelefonoLayout telefonoLayout;

		public AppelTelefonoClickListener(GOLTelefonoLayout telefonoLayout) {
			this.telefonoLayout = telefonoLayout;
		}

		@Override
		public void onClick(View v) {
			// Every "Tel:" occurrence is removed before dialling, so "Tel:0123" is dialled as
			// "0123"; the text shown is unchanged.
			Utility.chiama(telefonoLayout.getContext(), telefonoLayout.testo.getText().toString().replace("Tel:", ""));
		}
	}
}
