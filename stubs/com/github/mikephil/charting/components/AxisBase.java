// Stand-in for MPAndroidChart's AxisBase: the axis type handed to value formatters.
package com.github.mikephil.charting.components;

/**
 * Empty here; the library's AxisBase holds the bounds and formatter.
 */
public class AxisBase {
}
