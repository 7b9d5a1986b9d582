package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

/**
 * Tools of a production activity (ListaUtensiliProduzione). Their rows have the same columns as the
 * materials (quantity, code, name, unit), so they are shown the same way.
 */
public class BaseAdapterProduzioneUtensili extends BaseAdapterProduzioneMateriali {

	public BaseAdapterProduzioneUtensili(Context ctx, ArrayList<ContentValues> dati) {
		super(ctx, dati);
	}
}
