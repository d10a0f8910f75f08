// Stand-in for MPAndroidChart's XAxis: a value formatter for its labels and a position.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private IAxisValueFormatter valueFormatter;
    private XAxisPosition position = XAxisPosition.TOP;

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    /**
     * Null until set here, whereas the library falls back to a default formatter.
     */
    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
