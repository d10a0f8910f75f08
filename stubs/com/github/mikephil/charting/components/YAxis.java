// Stand-in for MPAndroidChart's YAxis: fixed bounds and an enabled flag.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    /**
     * NaN means unset here; the library's getters report bounds computed from the data instead.
     */
    private float axisMaximum = Float.NaN;
    private float axisMinimum = Float.NaN;
    private boolean enabled = true;

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }
}
