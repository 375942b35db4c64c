/*
 * Draws a circular gauge: a grey full ring, then cyan systolic and black diastolic arcs that start
 * at the top and sweep clockwise in proportion to their maxima, each ending in a small triangle.
 * The setters clamp the value and request a redraw, and onDraw recomputes the bounds from the
 * current size on every pass.
 */
package com.solritor.main.mybuddyapp.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class BloodPressureView extends View {
    private Paint circlePaint;
    private Paint arrowPaint;
    private int systolic = 0;
    private int diastolic = 0;
    /**
     * Each maximum maps to a full 360° sweep.
     */
    private int maxSystolic = 260; // Valeur maximale pour systolic
    private int maxDiastolic = 199; // Valeur maximale pour diastolic
    private RectF arcBounds;

    public BloodPressureView(Context context) {
        super(context);
        init();
    }

    public BloodPressureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(30);
        circlePaint.setStrokeCap(Paint.Cap.ROUND);

        arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arrowPaint.setColor(Color.BLACK);
        arrowPaint.setStyle(Paint.Style.FILL);

        arcBounds = new RectF();
    }

    public void setSystolic(int systolic) {
        // Only values above the maximum are clamped; invalidate schedules a call to onDraw.
        this.systolic = Math.min(systolic, maxSystolic);
        invalidate();
    }

    public void setDiastolic(int diastolic) {
        this.diastolic = Math.min(diastolic, maxDiastolic);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int padding = 50;
        // The ring is inset 50 px on every side; on a view that is not square the bounds form an
        // ellipse.
        arcBounds.set(padding, padding, getWidth() - padding, getHeight() - padding);

        // Dessiner un cercle de fond gris
        circlePaint.setColor(Color.LTGRAY);
        canvas.drawArc(arcBounds, -90, 360, false, circlePaint);

        // For example, systolic 130 gives 360 × 130 / 260 = 180°, which is half the ring.
        float systolicAngle = 360 * ((float) systolic / maxSystolic);
        float diastolicAngle = 360 * ((float) diastolic / maxDiastolic);

        // Arc indiquant la valeur systolique (cyan)
        circlePaint.setColor(Color.CYAN);
        canvas.drawArc(arcBounds, -90, systolicAngle, false, circlePaint);

        // Arc indiquant la valeur diastolique (noir)
        circlePaint.setColor(Color.BLACK);
        // This arc is drawn after the cyan one, so where both cover the same angles the black
        // stroke lies on top.
        canvas.drawArc(arcBounds, -90, diastolicAngle, false, circlePaint);

        drawArrow(canvas, arcBounds, -90 + systolicAngle, Color.CYAN);
        drawArrow(canvas, arcBounds, -90 + diastolicAngle, Color.BLACK);
    }

    private void drawArrow(Canvas canvas, RectF oval, float angle, int color) {
        float arrowSize = Math.min(oval.width(), oval.height()) * 0.05f;
        // The radius uses the width only and sits 20 px inside the bounds, while the centre is the
        // view's centre.
        float radius = oval.width() / 2 - 20;

        double angleRadians = Math.toRadians(angle);
        float x = (float) (getWidth() / 2.0f + radius * Math.cos(angleRadians));
        float y = (float) (getHeight() / 2.0f + radius * Math.sin(angleRadians));

        arrowPaint.setColor(color);

        Path path = new Path();
        path.moveTo(x, y);
        // Both base corners lie arrowSize back toward the centre at ±30° from the radius, so the
        // triangle points outward; at angle −90 they fall below the tip.
        path.lineTo((float) (x - arrowSize * Math.cos(angleRadians - Math.PI / 6)),
                (float) (y - arrowSize * Math.sin(angleRadians - Math.PI / 6)));
        path.lineTo((float) (x - arrowSize * Math.cos(angleRadians + Math.PI / 6)),
                (float) (y - arrowSize * Math.sin(angleRadians + Math.PI / 6)));
        path.close();

        canvas.drawPath(path, arrowPaint);
    }
}
