// Stand-in for the DrawView library's com.byox.drawview.enums.BackgroundType (served by no registry):
// the kind of object given to DrawView.setBackgroundImage.
package com.byox.drawview.enums;

public enum BackgroundType {
    BITMAP
}
