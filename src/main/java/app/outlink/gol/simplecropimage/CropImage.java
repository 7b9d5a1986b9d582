package app.outlink.gol.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import app.outlink.gol.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Crops an image. Extras: "image-path" (the image file, also where the result is written), the
 * data Uri (read when that file is missing), "scale" (true: a small image is enlarged to fill the
 * screen), "aspectX"/"aspectY" (width:height of the crop, 0 = free), "max-size" (longest side of the
 * result in pixels, 0 or absent = no limit). Saving writes the chosen part (the whole image unless
 * the rectangle is changed) and returns RESULT_OK with "image-path"; otherwise the result carries
 * no path, which the callers ignore.
 */
public class CropImage extends Activity {

	private CropImageView vista;
	private Bitmap immagine;
	private String percorso;
	private int maxSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);
		setResult(RESULT_CANCELED, new Intent());

		percorso = getIntent().getStringExtra("image-path");
		maxSize = getIntent().getIntExtra("max-size", 0);
		immagine = percorso == null ? null : carica();
		if (immagine == null) {
			Toast.makeText(this, getString(R.string.file_non_trovato), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		vista = (CropImageView) findViewById(R.id.cropImageView);
		vista.setImmagine(immagine, getIntent().getBooleanExtra("scale", true),
				getIntent().getIntExtra("aspectX", 0), getIntent().getIntExtra("aspectY", 0));
	}

	/** Opens the image file, or the data Uri when the file is not there. */
	private InputStream apri() throws Exception {
		File f = new File(percorso);
		if (f.exists())
			return new FileInputStream(f);
		return getContentResolver().openInputStream(getIntent().getData());
	}

	/**
	 * Decodes the image; with max-size it is read at a power-of-two fraction of its size that
	 * still keeps the longest side at least max-size, to save memory.
	 */
	private Bitmap carica() {
		try {
			BitmapFactory.Options opzioni = new BitmapFactory.Options();
			opzioni.inJustDecodeBounds = true;
			try (InputStream in = apri()) {
				BitmapFactory.decodeStream(in, null, opzioni);
			}
			int lato = Math.max(opzioni.outWidth, opzioni.outHeight);
			opzioni.inJustDecodeBounds = false;
			opzioni.inSampleSize = 1;
			while (maxSize > 0 && lato / (opzioni.inSampleSize * 2) >= maxSize)
				opzioni.inSampleSize *= 2;
			try (InputStream in = apri()) {
				return BitmapFactory.decodeStream(in, null, opzioni);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void salva(View v) {
		Rect r = vista.getRitaglio();
		Bitmap risultato = Bitmap.createBitmap(immagine, r.left, r.top, Math.max(1, r.width()), Math.max(1, r.height()));
		int lato = Math.max(risultato.getWidth(), risultato.getHeight());
		if (maxSize > 0 && lato > maxSize) {
			float f = (float) maxSize / lato;
			risultato = Bitmap.createScaledBitmap(risultato, Math.max(1, Math.round(risultato.getWidth() * f)), Math.max(1, Math.round(risultato.getHeight() * f)), true);
		}
		Bitmap.CompressFormat formato = percorso.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		try (FileOutputStream out = new FileOutputStream(percorso)) {
			risultato.compress(formato, 90, out);
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.errore) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}
		Intent dati = new Intent();
		dati.putExtra("image-path", percorso);
		setResult(RESULT_OK, dati);
		finish();
	}

	/** Brings the rectangle back to the whole image. */
	public void tutta(View v) {
		vista.tutta();
	}

	public void annulla(View v) {
		finish();
	}
}
