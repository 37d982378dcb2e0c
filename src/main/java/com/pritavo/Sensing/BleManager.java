package com.pritavo.Sensing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.View;

/**
 * The water chart of sensingData: 24 hourly bars of sensingData.waterSamples (seconds of refill in
 * that hour), on the same 720x400 layout as TemperatureChart.
 */
public class BleManager extends View {
    public BleManager(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) sensingData.chartHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStrokeWidth(5);
        textPaint.setColor(Color.BLACK);

        float cofx = getWidth() / 720.0f;
        float cofy = sensingData.chartHeight / 400.0f;

        float start = 60 * cofx;
        float startY = 360 * cofy;
        float interval = 600 * cofx;
        float intervalY = 55 * cofy;
        float textSize = 20 * cofx;

        textPaint.setTextSize(textSize);
        canvas.drawLine(start, 60 * cofy, start, startY, textPaint);
        canvas.drawLine(start, startY, start + interval, startY, textPaint);

        int maxY = 0;
        for (int i = 0; i < 24; i++) {
            if (maxY < sensingData.waterSamples[i]) {
                maxY = sensingData.waterSamples[i];
            }
        }
        // top rounded up to the next ten, at least 10
        int top = ((maxY / 10) + 1) * 10;

        Paint dottedPaint = new Paint();
        dottedPaint.setStyle(Paint.Style.STROKE);
        dottedPaint.setColor(Color.parseColor("#cdcdcd"));
        dottedPaint.setStrokeWidth(5);
        dottedPaint.setPathEffect(new DashPathEffect(new float[]{10, 8}, 0));

        float labelX = start - (18 * cofx * 2.5f);
        canvas.drawText("(S)", labelX, startY - intervalY * 6 + 6, textPaint);
        for (int i = 0; i < 6; i++) {
            canvas.drawText("" + top / 5 * i, labelX, (startY - i * intervalY) + 6, textPaint);
            if (i == 0) {
                canvas.drawLine(start, startY, start + interval, startY, textPaint);
            } else {
                canvas.drawLine(start, startY - i * intervalY, start + interval, startY - i * intervalY, dottedPaint);
            }
        }
        float intervalX = interval / 24;
        for (int i = 0; i < 25; i++) {
            if (i == 24) {
                canvas.drawText("23:59", start + i * intervalX - 24 * cofx, startY + textSize, textPaint);
            } else if (i == 18) {
                canvas.drawText("18:00", start + i * intervalX - 24 * cofx, startY + textSize, textPaint);
            } else if (i == 12) {
                canvas.drawText("12:00", start + i * intervalX - 24 * cofx, startY + textSize, textPaint);
            } else if (i == 6) {
                canvas.drawText("6:00", start + i * intervalX - 14 * cofx, startY + textSize, textPaint);
            } else if (i == 0) {
                canvas.drawText("0", start, startY + textSize, textPaint);
            }
            canvas.drawLine(start + i * intervalX, startY - 5, start + i * intervalX, startY, textPaint);
        }

        Paint barPaint = new Paint();
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setColor(Color.parseColor("#acd8fd"));
        for (int h = 0; h < 24; h++) {
            int value = sensingData.waterSamples[h];
            if (value > 0) {
                canvas.drawRect(start + h * intervalX + 1, startY - (float) value / top * 5 * intervalY,
                        start + h * intervalX + intervalX - 1, startY, barPaint);
            }
        }
    }
}
