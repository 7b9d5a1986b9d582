// Stand-in for the DrawView library's com.byox.drawview.enums.DrawingCapture (served by no registry):
// the form of DrawView.createCapture's result.
package com.byox.drawview.enums;

public enum DrawingCapture {
    BITMAP
}
