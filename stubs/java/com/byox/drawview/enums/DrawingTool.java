// Stand-in for the DrawView library's com.byox.drawview.enums.DrawingTool (served by no registry):
// the tool a DrawView draws with.
package com.byox.drawview.enums;

public enum DrawingTool {
    PEN, LINE, ARROW, RECTANGLE, CIRCLE
}
