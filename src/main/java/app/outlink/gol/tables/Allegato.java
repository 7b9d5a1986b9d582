/*
 * Holds one attachment's id, file name, icon and description. CARTELLA_ALLEGATI is computed once,
 * when the class loads.
 */
package app.outlink.gol.tables;

import android.graphics.Bitmap;

import app.outlink.gol.Utility;

import java.io.File;

public class Allegato {

	public static String CARTELLA_ALLEGATI = Utility.getStorageDirectory() + File.separator + "GOL" + File.separator + "AllegatiNote";
	public int idAllegato = 0;
	public String nomeFIle = "";
	public Bitmap icona = null;
	public String descrizione = "";
}
