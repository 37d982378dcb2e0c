package com.pritavo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pritavo.mainKHSensor.mainKHSensor;

// Titration curve of the KH sensor: mainKHSensor.history[i][1] (the reading at count i) for
// i = 0..mainKHSensor.totalCount, with dashed lines at the calibration readings lowValue,
// highValue and calcValue.
public class DrawView extends View {
    public int dpToPx(float dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint numberPaint = new Paint();
        numberPaint.setColor(0xFF8E8E8E);
        numberPaint.setAntiAlias(true);
        numberPaint.setTextSize(dpToPx(10));

        Paint coordinateLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        coordinateLinePaint.setStyle(Paint.Style.STROKE);
        coordinateLinePaint.setColor(0xFFAAAAAA);
        coordinateLinePaint.setPathEffect(new DashPathEffect(new float[]{2, 10}, 0));

        Paint linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(0xFF4A90E2);
        linePaint.setStrokeWidth(dpToPx(2));

        float leftMargin = dpToPx(40);
        float topMargin = dpToPx(10);
        float plotWidth = getWidth() - leftMargin - dpToPx(10);
        float plotHeight = getHeight() - topMargin - dpToPx(20);
        if (plotWidth <= 0 || plotHeight <= 0) {
            return;
        }
        float originXPx = leftMargin;
        float originYPx = topMargin + plotHeight;

        int count = Math.min(mainKHSensor.totalCount, mainKHSensor.history.length - 1);
        int[] references = new int[]{mainKHSensor.lowValue, mainKHSensor.highValue, mainKHSensor.calcValue};

        // the vertical range covers the recorded readings and the calibration readings
        int minValue = Integer.MAX_VALUE;
        int maxValue = Integer.MIN_VALUE;
        for (int i = 0; i <= count; i++) {
            int value = mainKHSensor.history[i][1];
            if (value > 0) {
                minValue = Math.min(minValue, value);
                maxValue = Math.max(maxValue, value);
            }
        }
        for (int value : references) {
            if (value > 0) {
                minValue = Math.min(minValue, value);
                maxValue = Math.max(maxValue, value);
            }
        }
        if (minValue > maxValue) {
            minValue = 0;
            maxValue = 1;
        }
        if (minValue == maxValue) {
            maxValue = minValue + 1;
        }
        float range = maxValue - minValue;

        // dashed grid of 5 rows, values on the left
        for (int i = 0; i <= 5; i++) {
            float y = originYPx - i * plotHeight / 5;
            canvas.drawLine(originXPx, y, originXPx + plotWidth, y, coordinateLinePaint);
            canvas.drawText("" + (minValue + (int) (range * i / 5)), 0, y + dpToPx(3), numberPaint);
        }
        canvas.drawText("0", originXPx, originYPx + dpToPx(14), numberPaint);
        canvas.drawText("" + Math.max(count, 0), originXPx + plotWidth - dpToPx(20), originYPx + dpToPx(14), numberPaint);

        Paint referencePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        referencePaint.setStyle(Paint.Style.STROKE);
        referencePaint.setColor(0xFFFF0000);
        referencePaint.setPathEffect(new DashPathEffect(new float[]{8, 8}, 0));
        for (int value : references) {
            if (value > 0) {
                float y = originYPx - (value - minValue) * plotHeight / range;
                canvas.drawLine(originXPx, y, originXPx + plotWidth, y, referencePaint);
            }
        }

        if (count < 1) {
            return;
        }
        float xStep = plotWidth / count;
        float lastX = -1, lastY = -1;
        for (int i = 0; i <= count; i++) {
            int value = mainKHSensor.history[i][1];
            if (value <= 0) {
                continue;
            }
            float x = originXPx + i * xStep;
            float y = originYPx - (value - minValue) * plotHeight / range;
            if (lastX >= 0) {
                canvas.drawLine(lastX, lastY, x, y, linePaint);
            }
            lastX = x;
            lastY = y;
        }
    }
}
