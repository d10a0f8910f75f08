// Stand-in for MPAndroidChart's LineDataSet: entries, a label and the style setters the app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {

    private final List<Entry> values;
    private final String label;
    private int color = 0xFF000000;
    private float lineWidth = 1f;
    /**
     * Circle and value-text settings are stored but never drawn; the library draws a circle and a
     * value label at each entry by default.
     */
    private int circleColor;
    private float circleRadius;
    private float valueTextSize;
    private boolean drawValues;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values;
        this.label = label;
    }

    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public List<Entry> getValues() {
        return values;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }
}
