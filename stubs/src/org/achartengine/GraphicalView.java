/*
 * Stand-in for AChartEngine's GraphicalView (org.achartengine.GraphicalView), the view of the chart
 * library the app's code uses in an obfuscated form. No served artifact has these names, so this
 * small view draws the series it is given between the renderer's axis bounds, with its labels.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.b.c;
import org.achartengine.b.d;
import org.achartengine.c.e;

import java.text.DecimalFormat;
import java.util.Map;

/**
 * Draws bars (type "Bar") or lines for the series of a dataset. Bars of several bar series stand
 * side by side around their x value.
 */
public class GraphicalView extends View {
    private final c dataset;
    private final org.achartengine.c.d renderer;
    private final String[] types;
    private final Paint paint = new Paint();
    private final DecimalFormat numberFormat = new DecimalFormat("#0.##");

    /** The plot area and the axis bounds of the current drawing */
    private float left, top, right, bottom;
    private double xMin, xMax, yMin, yMax;

    public GraphicalView(Context context, c dataset, org.achartengine.c.d renderer,
                         String[] types) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.types = types;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        float textSize = renderer.getLabelsTextSize();
        paint.reset();
        paint.setAntiAlias(renderer.isAntialiasing());
        paint.setTextSize(textSize);

        // The labels' line and the legend's line lie below the plot. A negative margin lets the
        // plot reach the view's edge.
        float labelSpace = renderer.isShowLabels() ? textSize * 4 / 3 : 0;
        float legendSpace = renderer.isShowLegend() ? textSize * 4 / 3 : 0;
        int[] margins = renderer.getMargins();
        top = Math.max(margins[0], 0);
        left = Math.max(margins[1], 0);
        bottom = height - Math.max(margins[2], 0) - labelSpace - legendSpace;
        right = width - Math.max(margins[3], 0);
        if (right <= left || bottom <= top) {
            return;
        }
        computeBounds();

        if (renderer.isApplyMarginsColor()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getMarginsColor());
            canvas.drawRect(0, 0, width, top, paint);
            canvas.drawRect(0, bottom, width, height, paint);
            canvas.drawRect(0, top, left, bottom, paint);
            canvas.drawRect(right, top, width, bottom, paint);
        }

        drawGrid(canvas);

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        int barSeries = 0;
        for (int i = 0; i < dataset.a(); i++) {
            if (isBar(i)) {
                barSeries++;
            }
        }
        int barIndex = 0;
        for (int i = 0; i < dataset.a(); i++) {
            e seriesRenderer = renderer.getSeriesRenderer(i);
            if (seriesRenderer == null) {
                continue;
            }
            if (isBar(i)) {
                drawBars(canvas, dataset.getSeriesAt(i), seriesRenderer, barIndex++, barSeries);
            } else {
                drawLine(canvas, dataset.getSeriesAt(i), seriesRenderer);
            }
        }
        canvas.restore();

        if (renderer.isShowAxes()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(renderer.getAxesColor());
            canvas.drawLine(left, bottom, right, bottom, paint);
            canvas.drawLine(left, top, left, bottom, paint);
        }

        if (renderer.isShowLabels()) {
            drawLabels(canvas, textSize);
        }
        if (renderer.isShowLegend()) {
            drawLegend(canvas, textSize, height);
        }
    }

    private boolean isBar(int series) {
        return types != null && series < types.length && "Bar".equals(types[series]);
    }

    /**
     * Takes the renderer's axis bounds; an unset one follows the data.
     */
    private void computeBounds() {
        double dataXMin = Double.MAX_VALUE, dataXMax = -Double.MAX_VALUE;
        double dataYMin = Double.MAX_VALUE, dataYMax = -Double.MAX_VALUE;
        for (int i = 0; i < dataset.a(); i++) {
            d series = dataset.getSeriesAt(i);
            for (int j = 0; j < series.getItemCount(); j++) {
                dataXMin = Math.min(dataXMin, series.getX(j));
                dataXMax = Math.max(dataXMax, series.getX(j));
                dataYMin = Math.min(dataYMin, series.getY(j));
                dataYMax = Math.max(dataYMax, series.getY(j));
            }
        }
        xMin = Double.isNaN(renderer.getXAxisMin()) ? dataXMin : renderer.getXAxisMin();
        xMax = Double.isNaN(renderer.getXAxisMax()) ? dataXMax : renderer.getXAxisMax();
        yMin = Double.isNaN(renderer.getYAxisMin()) ? dataYMin : renderer.getYAxisMin();
        yMax = Double.isNaN(renderer.getYAxisMax()) ? dataYMax : renderer.getYAxisMax();
        if (xMin == Double.MAX_VALUE) {
            xMin = 0;
            xMax = 1;
        }
        if (yMin == Double.MAX_VALUE) {
            yMin = 0;
            yMax = 1;
        }
        if (xMax <= xMin) {
            xMax = xMin + 1;
        }
        if (yMax <= yMin) {
            yMax = yMin + 1;
        }
    }

    private float toX(double x) {
        return (float) (left + (x - xMin) / (xMax - xMin) * (right - left));
    }

    private float toY(double y) {
        return (float) (bottom - (y - yMin) / (yMax - yMin) * (bottom - top));
    }

    /** The y of the line bars and fills start from: 0, or the nearer bound when 0 is outside. */
    private float baseY() {
        return toY(Math.min(Math.max(0, yMin), yMax));
    }

    private int fillColor(e seriesRenderer, e.a.a_2 type) {
        for (e.a fill : seriesRenderer.getFills()) {
            if (fill.getType() == type) {
                return fill.getColor();
            }
        }
        return 0;
    }

    /**
     * Each bar is centred on its x value, narrowed by the bar spacing and shared with the other
     * bar series. The body takes the series' BELOW fill colour when there is one.
     */
    private void drawBars(Canvas canvas, d series, e seriesRenderer, int barIndex, int barSeries) {
        int count = series.getItemCount();
        if (count == 0) {
            return;
        }
        float step = count > 1
                ? Math.abs(toX(series.getX(count - 1)) - toX(series.getX(0))) / (count - 1)
                : (right - left) / 10;
        float halfWidth = (float) (step / 2 / (1 + renderer.getBarSpacing()) / barSeries);
        float base = baseY();
        int below = fillColor(seriesRenderer, e.a.a_2.BELOW);
        for (int j = 0; j < count; j++) {
            float x = toX(series.getX(j)) + (2 * barIndex - (barSeries - 1)) * halfWidth;
            float y = toY(series.getY(j));
            float barTop = Math.min(y, base);
            float barBottom = Math.max(y, base);
            if (barBottom - barTop < 1) {
                // A value on the base line has no bar
                continue;
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(below != 0 ? below : seriesRenderer.getColor());
            canvas.drawRect(x - halfWidth, barTop, x + halfWidth, barBottom, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(seriesRenderer.getLineWidth());
            paint.setColor(seriesRenderer.getColor());
            canvas.drawRect(x - halfWidth, barTop, x + halfWidth, barBottom, paint);
        }
    }

    /**
     * Joins the points in order and fills below or above the line as the series' fills ask.
     */
    private void drawLine(Canvas canvas, d series, e seriesRenderer) {
        int count = series.getItemCount();
        if (count == 0) {
            return;
        }
        Path line = new Path();
        line.moveTo(toX(series.getX(0)), toY(series.getY(0)));
        for (int j = 1; j < count; j++) {
            line.lineTo(toX(series.getX(j)), toY(series.getY(j)));
        }
        for (e.a fill : seriesRenderer.getFills()) {
            float edge = fill.getType() == e.a.a_2.BELOW ? baseY() : top;
            Path area = new Path(line);
            area.lineTo(toX(series.getX(count - 1)), edge);
            area.lineTo(toX(series.getX(0)), edge);
            area.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill.getColor());
            canvas.drawPath(area, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(seriesRenderer.getLineWidth());
        paint.setColor(seriesRenderer.getColor());
        canvas.drawPath(line, paint);
    }

    private void drawGrid(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(renderer.getAxesColor());
        if (renderer.isShowGridX()) {
            for (int i = 0; i <= renderer.getXLabels() && renderer.getXLabels() > 0; i++) {
                float x = toX(xMin + i * (xMax - xMin) / renderer.getXLabels());
                canvas.drawLine(x, top, x, bottom, paint);
            }
        }
        if (renderer.isShowGridY()) {
            for (int i = 0; i <= renderer.getYLabels() && renderer.getYLabels() > 0; i++) {
                float y = toY(yMin + i * (yMax - yMin) / renderer.getYLabels());
                canvas.drawLine(left, y, right, y, paint);
            }
        }
        if (renderer.isShowTextLabelGrid()) {
            for (Double x : renderer.getXTextLabels().keySet()) {
                canvas.drawLine(toX(x), top, toX(x), bottom, paint);
            }
            for (Double y : renderer.getYTextLabels().keySet()) {
                canvas.drawLine(left, toY(y), right, toY(y), paint);
            }
        }
    }

    /**
     * The x axis' labels stand on the line below the plot; the y axis' labels are centred on
     * their value at the plot's left edge.
     */
    private void drawLabels(Canvas canvas, float textSize) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getLabelsColor());
        float xLabelY = bottom + textSize;
        float yLabelOffset = textSize / 3;

        paint.setTextAlign(renderer.getXLabelsAlign());
        for (int i = 0; i <= renderer.getXLabels() && renderer.getXLabels() > 0; i++) {
            double x = xMin + i * (xMax - xMin) / renderer.getXLabels();
            canvas.drawText(numberFormat.format(x), toX(x), xLabelY, paint);
        }
        for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
            canvas.drawText(label.getValue(), toX(label.getKey()), xLabelY, paint);
        }

        paint.setTextAlign(renderer.getYLabelsAlign());
        for (int i = 0; i <= renderer.getYLabels() && renderer.getYLabels() > 0; i++) {
            double y = yMin + i * (yMax - yMin) / renderer.getYLabels();
            canvas.drawText(numberFormat.format(y), left, toY(y) + yLabelOffset, paint);
        }
        for (Map.Entry<Double, String> label : renderer.getYTextLabels().entrySet()) {
            canvas.drawText(label.getValue(), left, toY(label.getKey()) + yLabelOffset, paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * One entry per series on the bottom line: a square in its colour and its title.
     */
    private void drawLegend(Canvas canvas, float textSize, int height) {
        float x = left;
        float y = height - textSize / 3;
        paint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < dataset.a(); i++) {
            e seriesRenderer = renderer.getSeriesRenderer(i);
            String title = dataset.getSeriesAt(i).getTitle();
            if (seriesRenderer == null || title == null) {
                continue;
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(seriesRenderer.getColor());
            canvas.drawRect(x, y - textSize * 2 / 3, x + textSize * 2 / 3, y, paint);
            x += textSize;
            paint.setColor(renderer.getLabelsColor());
            canvas.drawText(title, x, y, paint);
            x += paint.measureText(title) + textSize;
        }
    }
}
