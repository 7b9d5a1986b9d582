/*
 * A popup of sliders for line width, opacity and the red, green and blue channels; labels and a
 * colour swatch follow the sliders as they move. onCreate attaches the listeners, then moves the
 * sliders to the values sent by DisegnaMappaActivity, and those moves trigger the listeners.
 * finish is overridden, so any call to it returns all five slider values with RESULT_OK.
 */
package app.outlink.gol;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class DrawSettingsActivity extends GOLActivity {
    private SeekBar seekBar;
    private SeekBar seekBarOpacity;
    private SeekBar seekBarRed;
    private SeekBar seekBarGreen;
    private SeekBar seekBarBlue;
    private FrameLayout showColor;
    private TextView opacityProgressLabel;
    private TextView widthProgressLabel;
    private TextView txtRed;
    private TextView txtGreen;
    private TextView txtBlue;

    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        // Updates only the width label; the value itself is read from the slider in finish.
        public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
            widthProgressLabel.setText("Larghezza linea: "+progress);
        }
    };
    SeekBar.OnSeekBarChangeListener seekBarOpacityChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
            opacityProgressLabel.setText("Opacità: "+progress);
        }
    };
    SeekBar.OnSeekBarChangeListener seekBarRedChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        // Each colour listener joins its own new progress with the other two sliders' current
        // progress to repaint the swatch. Example: red moved to 200 with green 145 and blue 234
        // gives colour (200,145,234).
        public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
           txtRed.setText(progress+"");
           showColor.setBackgroundColor(Utility.getIntFromColor(progress,seekBarGreen.getProgress(),seekBarBlue.getProgress()));
        }
    };
    SeekBar.OnSeekBarChangeListener seekBarGreenChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
            txtGreen.setText(progress+"");
            showColor.setBackgroundColor(Utility.getIntFromColor(seekBarRed.getProgress(),progress,seekBarBlue.getProgress()));
        }
    };
    SeekBar.OnSeekBarChangeListener seekBarBlueChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStopTrackingTouch(SeekBar seekBar) {}
        public void onStartTrackingTouch(SeekBar seekBar) {}
        public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
            txtBlue.setText(progress+"");
            showColor.setBackgroundColor(Utility.getIntFromColor(seekBarRed.getProgress(),seekBarGreen.getProgress(),progress));
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.setVisualizzazionePopup(50,7);
        setContentView(R.layout.activity_draw_settings);
        seekBar = findViewById(R.id.seekBarWidth);
        seekBarOpacity = findViewById(R.id.seekBarOpacity);
        seekBarRed = findViewById(R.id.seekBarRed);
        seekBarGreen = findViewById(R.id.seekBarGreen);
        seekBarBlue = findViewById(R.id.seekBarBlue);
        showColor=findViewById(R.id.mostraColore);
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        seekBarOpacity.setOnSeekBarChangeListener(seekBarOpacityChangeListener);
        seekBarRed.setOnSeekBarChangeListener(seekBarRedChangeListener);
        seekBarGreen.setOnSeekBarChangeListener(seekBarGreenChangeListener);
        seekBarBlue.setOnSeekBarChangeListener(seekBarBlueChangeListener);
        // The labels are filled from the layout's starting progress because setProgress below
        // fires onProgressChanged only when the value actually changes. A slider already at its
        // passed value would otherwise keep the layout's label text.
        int seekbarwidth = seekBar.getProgress();
        int seekbaralpha = seekBarOpacity.getProgress();
        int valueRed = seekBarRed.getProgress();
        int valueGreen = seekBarGreen.getProgress();
        int valueBlue = seekBarBlue.getProgress();
        // The labels must be looked up before the setProgress calls below, because those calls run
        // the listeners that write to them.
        widthProgressLabel = (TextView) findViewById(R.id.textWidth);
        opacityProgressLabel = (TextView) findViewById(R.id.textOpacity);
        txtRed = (TextView) findViewById(R.id.valueRed);
        txtGreen = (TextView) findViewById(R.id.valueGreen);
        txtBlue = (TextView) findViewById(R.id.valueBlue);
        widthProgressLabel.setText("Larghezza linea: "+seekbarwidth);
        opacityProgressLabel.setText("Opacità: "+seekbaralpha);
        txtRed.setText(""+valueRed);
        txtGreen.setText(""+valueGreen);
        txtBlue.setText(""+valueBlue);

        // The defaults (8, 255, 0/145/234) mirror DisegnaMappaActivity's fallbacks. The swatch is
        // painted only when a colour slider's value changes here.
        seekBar.setProgress(this.getIntent().getIntExtra("DrawWidth", 8));
        seekBarOpacity.setProgress(this.getIntent().getIntExtra("DrawAlpha", 255));
        seekBarRed.setProgress(this.getIntent().getIntExtra("Red", 0));
        seekBarGreen.setProgress(this.getIntent().getIntExtra("Green", 145));
        seekBarBlue.setProgress(this.getIntent().getIntExtra("Blue", 234));
    }

    public void chiudi(View view) {
        finish();
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("SeekBarValue", seekBar.getProgress());
        intent.putExtra("SeekBarOpacity", seekBarOpacity.getProgress());
        intent.putExtra("Red", seekBarRed.getProgress());
        intent.putExtra("Green", seekBarGreen.getProgress());
        intent.putExtra("Blue", seekBarBlue.getProgress());
        setResult(RESULT_OK, intent);
        super.finish();

    }
}
