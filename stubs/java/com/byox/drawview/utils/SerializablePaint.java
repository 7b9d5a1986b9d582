// Stand-in for the DrawView library's com.byox.drawview.utils.SerializablePaint (served by no registry):
// a Paint that can be serialized (colour, style, stroke width, caps, joins and anti-aliasing are kept).
package com.byox.drawview.utils;

import android.graphics.Paint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializablePaint extends Paint implements Serializable {

    public SerializablePaint() {
        super();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(getColor());
        out.writeInt(getStyle().ordinal());
        out.writeFloat(getStrokeWidth());
        out.writeInt(getStrokeCap().ordinal());
        out.writeInt(getStrokeJoin().ordinal());
        out.writeBoolean(isAntiAlias());
    }

    private void readObject(ObjectInputStream in) throws IOException {
        setColor(in.readInt());
        setStyle(Style.values()[in.readInt()]);
        setStrokeWidth(in.readFloat());
        setStrokeCap(Cap.values()[in.readInt()]);
        setStrokeJoin(Join.values()[in.readInt()]);
        setAntiAlias(in.readBoolean());
    }
}
