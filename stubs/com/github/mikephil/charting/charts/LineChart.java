// Stand-in for MPAndroidChart's LineChart: draws each data set as a line in its colour, x spread
// over the entries' range and y between the left axis bounds (the data's range where none is set),
// with the x axis formatter's labels for the first and last x along the bottom.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * A plain View here; the library's chart is a ViewGroup with touch, zoom and highlighting.
 */
public class LineChart extends View {

    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private Description description;
    private LineData data;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /**
     * Never drawn, unlike the library's right axis.
     */
    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setData(LineData data) {
        this.data = data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws nothing without data, where the library shows its no-data text.
        if (data == null) {
            return;
        }
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            for (Entry e : set.getValues()) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        if (minX > maxX) {
            return;
        }
        if (!Float.isNaN(axisLeft.getAxisMinimum())) {
            minY = axisLeft.getAxisMinimum();
        }
        if (!Float.isNaN(axisLeft.getAxisMaximum())) {
            maxY = axisLeft.getAxisMaximum();
        }
        float spanX = maxX > minX ? maxX - minX : 1;
        float spanY = maxY > minY ? maxY - minY : 1;
        float textSize = 12 * getResources().getDisplayMetrics().density;
        float pad = textSize;
        float w = getWidth() - 2 * pad;
        float h = getHeight() - 2 * pad - textSize;

        paint.setStrokeCap(Paint.Cap.ROUND);
        for (ILineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth());
            float lastX = 0, lastY = 0;
            for (int i = 0; i < set.getValues().size(); i++) {
                Entry e = set.getValues().get(i);
                float x = pad + (e.getX() - minX) / spanX * w;
                float y = pad + (maxY - e.getY()) / spanY * h;
                canvas.drawLine(i == 0 ? x : lastX, i == 0 ? y : lastY, x, y, paint);
                lastX = x;
                lastY = y;
            }
        }

        // The library also labels x values between these and uses a default formatter when none is
        // set.
        if (xAxis.getValueFormatter() != null) {
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(xAxis.getValueFormatter().getFormattedValue(minX, xAxis), pad, getHeight() - pad, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(xAxis.getValueFormatter().getFormattedValue(maxX, xAxis), pad + w, getHeight() - pad, paint);
        }
    }
}
