package com.pritavo.SKH;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

// Debug curves: the three sample sets of the "CMM" frames (SKH.recordValues / recordViewed / recordTasks, indexes 0..SKH.countK)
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

        float leftMargin = dpToPx(40);
        float topMargin = dpToPx(10);
        float plotWidth = getWidth() - leftMargin - dpToPx(10);
        float plotHeight = getHeight() - topMargin - dpToPx(20);
        if (plotWidth <= 0 || plotHeight <= 0) {
            return;
        }
        float originXPx = leftMargin;
        float originYPx = topMargin + plotHeight;

        // number of samples, kept inside the arrays
        int count = SKH.countK;
        if (count >= SKH.recordValues.length) {
            count = SKH.recordValues.length - 1;
        }
        int[][] curves = new int[][]{SKH.recordValues, SKH.recordViewed, SKH.recordTasks};
        int[] colors = new int[]{0xFF4A90E2, 0xFF2BB920, 0xFFFF0000};

        // the vertical scale runs up to the largest sample of the three sets
        int maxValue = 1;
        for (int[] curve : curves) {
            for (int i = 0; i <= count; i++) {
                if (curve[i] > maxValue) {
                    maxValue = curve[i];
                }
            }
        }

        // dashed grid of 5 rows, values on the left
        for (int i = 0; i <= 5; i++) {
            float y = originYPx - i * plotHeight / 5;
            canvas.drawLine(originXPx, y, originXPx + plotWidth, y, coordinateLinePaint);
            canvas.drawText("" + (maxValue * i / 5), 0, y + dpToPx(3), numberPaint);
        }
        canvas.drawText("0", originXPx, originYPx + dpToPx(14), numberPaint);
        canvas.drawText("" + Math.max(count, 0), originXPx + plotWidth - dpToPx(20), originYPx + dpToPx(14), numberPaint);

        if (count < 1) {
            return;
        }
        float xStep = plotWidth / count;
        for (int c = 0; c < curves.length; c++) {
            Paint linePaint = new Paint();
            linePaint.setAntiAlias(true);
            linePaint.setColor(colors[c]);
            linePaint.setStrokeWidth(dpToPx(1.5f));
            int[] curve = curves[c];
            for (int i = 0; i < count; i++) {
                float x1 = originXPx + i * xStep;
                float y1 = originYPx - curve[i] * plotHeight / maxValue;
                float x2 = originXPx + (i + 1) * xStep;
                float y2 = originYPx - curve[i + 1] * plotHeight / maxValue;
                canvas.drawLine(x1, y1, x2, y2, linePaint);
            }
        }
    }
}
