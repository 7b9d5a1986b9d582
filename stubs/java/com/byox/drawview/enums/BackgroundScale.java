// Stand-in for the DrawView library's com.byox.drawview.enums.BackgroundScale (served by no registry):
// how DrawView fits its background image: CENTER_INSIDE centres it, shrunk to fit when larger than the view.
package com.byox.drawview.enums;

public enum BackgroundScale {
    CENTER_INSIDE
}
