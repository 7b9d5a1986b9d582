/*
 * Wraps a text field and an icon in a GOLSpecialView whose value is the text. Tapping the text or
 * the icon passes the current text to Utility.inviaMail.
 */
package app.outlink.gol;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Classe che supporta un campo mail con il tasto per inviare la mail
 */
public class GOLMailLayout extends RelativeLayout implements GOLSpecialView{
	
	private TextView testo = null;
	private ImageView button = null;
		
	public GOLMailLayout(Context context) {
		super(context);
		init();
	}

	public GOLMailLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init(){
		addView(inflate(getContext(), R.layout.gol_mail_layout, null));
		if(!isInEditMode()){
			testo = (TextView)findViewById(R.id.textView1);
			button = (ImageView)findViewById(R.id.button1);
			button.setClickable(true);
			AppelMailClickListener appelTListener = new AppelMailClickListener(this);
			button.setOnClickListener(appelTListener);
			testo.setOnClickListener(appelTListener);
		}		
	}

	@Override
	public void setValue(String valore) {
		testo.setText(valore);
		// INVISIBLE hides the icon but keeps its space in the layout, so the text does not shift
		// when the value becomes empty.
		if(valore.length() > 0)
			button.setVisibility(View.VISIBLE);
		else
			button.setVisibility(View.INVISIBLE);
		
	}

	@Override
	public String getValue() {
		return testo.getText().toString();
	}


	private static class AppelMailClickListener implements View.OnClickListener {

		private GOLMailLayout mailLayout;

		public AppelMailClickListener(GOLMailLayout mailLayout) {
			this.mailLayout = mailLayout;
		}

		@Override
		public void onClick(View v) {
			// Reads the text at tap time. The text stays tappable even when empty, so an empty
			// string can be passed on.
			Utility.inviaMail(mailLayout.getContext(), mailLayout.testo.getText().toString());
		}
	}
	
}
