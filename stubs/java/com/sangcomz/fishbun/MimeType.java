// Stand-in for the FishBun library's com.sangcomz.fishbun.MimeType (served by no registry): the image
// types the picker offers; FishBun.exceptMimeType leaves some out.
package com.sangcomz.fishbun;

public enum MimeType {
    JPEG("image/jpeg"),
    PNG("image/png"),
    GIF("image/gif"),
    BMP("image/bmp"),
    WEBP("image/webp");

    final String tipo;

    MimeType(String tipo) {
        this.tipo = tipo;
    }
}
