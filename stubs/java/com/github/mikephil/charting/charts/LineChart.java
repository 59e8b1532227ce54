// Stand-in for MPAndroidChart 3.0's LineChart: a view that keeps its LineData and draws each data set
// (line, fill, circles, value labels) scaled to the view. Legend, axes and description are kept as
// settings only (every caller turns them off); touch gestures (drag, zoom, highlight) are not drawn.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class LineChart extends View {

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    /** Redraws from the data as it is now. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    // Grid background, borders and gestures are not handled by this stand-in; the settings are accepted.
    public void setDrawGridBackground(boolean enabled) {
    }

    public void setDrawBorders(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setDragDecelerationEnabled(boolean enabled) {
    }

    public void setDragDecelerationFrictionCoef(float coefficient) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE;
        float[] leftRange = {Float.MAX_VALUE, -Float.MAX_VALUE};
        float[] rightRange = {Float.MAX_VALUE, -Float.MAX_VALUE};
        float margin = 0;
        for (ILineDataSet iSet : data.getDataSets()) {
            LineDataSet set = (LineDataSet) iSet;
            float[] range = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? leftRange : rightRange;
            for (Entry e : set.getValues()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                range[0] = Math.min(range[0], e.getY());
                range[1] = Math.max(range[1], e.getY());
            }
            margin = Math.max(margin, (set.getCircleRadius() + set.getValueTextSize()) * density);
        }
        if (xMin > xMax) {
            return;
        }
        RectF content = viewPortHandler.getContentRect();
        content.set(getPaddingLeft(), getPaddingTop() + margin,
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom() - margin / 2);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            LineDataSet set = (LineDataSet) data.getDataSetByIndex(i);
            boolean left = set.getAxisDependency() == YAxis.AxisDependency.LEFT;
            float[] range = left ? leftRange : rightRange;
            YAxis axis = left ? axisLeft : axisRight;
            drawDataSet(canvas, set, i, content, density, xMin, xMax,
                    axis.getAxisMinimum(range[0]), axis.getAxisMaximum(range[1]));
        }
    }

    private void drawDataSet(Canvas canvas, LineDataSet set, int index, RectF content, float density,
                             float xMin, float xMax, float yMin, float yMax) {
        List<Entry> entries = set.getValues();
        if (entries.isEmpty()) {
            return;
        }
        float xSpan = xMax > xMin ? xMax - xMin : 1f;
        float ySpan = yMax > yMin ? yMax - yMin : 1f;
        float[] px = new float[entries.size()];
        float[] py = new float[entries.size()];
        Path line = new Path();
        for (int i = 0; i < entries.size(); i++) {
            px[i] = content.left + (entries.get(i).getX() - xMin) / xSpan * content.width();
            py[i] = content.bottom - (entries.get(i).getY() - yMin) / ySpan * content.height();
            if (i == 0) {
                line.moveTo(px[i], py[i]);
            } else if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                float midX = (px[i - 1] + px[i]) / 2;
                line.cubicTo(midX, py[i - 1], midX, py[i], px[i], py[i]);
            } else {
                line.lineTo(px[i], py[i]);
            }
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(line);
            // The fill always runs down to the bottom of the content area, whereas the library
            // fills to the line given by the set's fill formatter, which need not be the bottom.
            fill.lineTo(px[px.length - 1], content.bottom);
            fill.lineTo(px[0], content.bottom);
            fill.close();
            Drawable drawable = set.getFillDrawable();
            if (drawable != null) {
                canvas.save();
                canvas.clipPath(fill);
                drawable.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
                drawable.draw(canvas);
                canvas.restore();
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, paint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getColor());
        paint.setStrokeWidth(set.getLineWidth() * density);
        canvas.drawPath(line, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        float radius = set.getCircleRadius() * density;
        for (int i = 0; i < entries.size(); i++) {
            if (set.isDrawCirclesEnabled()) {
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(px[i], py[i], radius, paint);
                if (set.isDrawCircleHoleEnabled()) {
                    // The hole is always white and half the circle radius here, while the library
                    // takes the hole colour and radius from the data set.
                    paint.setColor(0xFFFFFFFF);
                    canvas.drawCircle(px[i], py[i], radius / 2, paint);
                }
            }
            if (set.isDrawValuesEnabled()) {
                Entry entry = entries.get(i);
                String text = set.getValueFormatter() != null
                        ? set.getValueFormatter().getFormattedValue(entry.getY(), entry, index, viewPortHandler)
                        : String.valueOf(entry.getY());
                paint.setColor(set.getValueTextColor());
                paint.setTextSize(set.getValueTextSize() * density);
                canvas.drawText(text, px[i], py[i] - radius - 2 * density, paint);
            }
        }
    }
}
