// Stand-in for the DrawView library's com.byox.drawview.enums.DrawingMode (served by no registry):
// what touching a DrawView does: DRAW draws, TEXT asks the listener for a text and draws nothing.
package com.byox.drawview.enums;

public enum DrawingMode {
    DRAW, TEXT
}
