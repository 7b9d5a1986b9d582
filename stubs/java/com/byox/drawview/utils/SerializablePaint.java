// Stand-in for the DrawView library's com.byox.drawview.utils.SerializablePaint (served by no registry):
// a Paint; the app only fills DrawView's background with it and serializes none, so no serialization is kept.
package com.byox.drawview.utils;

import android.graphics.Paint;

public class SerializablePaint extends Paint {

    public SerializablePaint() {
        super();
    }
}
