/*
 * Wraps a registry row whose string form depends on the session's company setting. When
 * Sessione.getAppSettingsDitta() equals "BMB" and Indirizzo is non-null and non-empty, the address
 * is appended. For example, R, I, L and P give "R (I, L-P)". In every other case only
 * RagioneSociale is returned.
 */
package app.outlink.gol.records;

import android.content.ContentValues;

import app.outlink.gol.Sessione;

public class AnagraficaRecord extends AbstractRecord {
	public AnagraficaRecord(ContentValues valori) {
		super(valori);
	}
	@Override
	public String toString() {
		if(Sessione.getAppSettingsDitta().compareTo("BMB")==0)
		{
			String indirizzo = (getValori().getAsString("Indirizzo") != null && getValori().getAsString("Indirizzo").compareTo("") != 0) ?
					" (" + getValori().getAsString("Indirizzo") + ", " + getValori().getAsString("Localita") + "-" + getValori().getAsString("Provincia") + ")"
					: "";
			return getValori().getAsString("RagioneSociale") + indirizzo;
		}
		else{
			return getValori().getAsString("RagioneSociale");
		}
	}
}
