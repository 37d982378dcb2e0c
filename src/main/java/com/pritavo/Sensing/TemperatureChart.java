package com.pritavo.Sensing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.View;

/**
 * Plots the 24 hourly temperatures of sensingData.temperatureSamples (tenths of a degree, 0 = no
 * reading) as dots joined by lines. The layout is drawn for a 720x400 area and scaled to
 * the width it is given x sensingData.chartHeight.
 */
public class TemperatureChart extends View {
    public TemperatureChart(Context context) {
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
        textPaint.setColor(Color.BLACK);
        textPaint.setStrokeWidth(5);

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

        // Axis range in whole degrees: top rounded up, bottom rounded down, at least 5 degrees
        int top = 0;
        int bottom = Integer.MAX_VALUE;
        for (int i = 0; i < 24; i++) {
            int value = sensingData.temperatureSamples[i];
            if (value > 0) {
                if (value / 10 + 1 > top) top = value / 10 + 1;
                if (value / 10 < bottom) bottom = value / 10;
            }
        }
        if (bottom == Integer.MAX_VALUE) {
            bottom = 20;
            top = 30;
        }
        if (top - bottom < 5) top = bottom + 5;
        float range = (top - bottom) * 10f;

        Paint dottedPaint = new Paint();
        dottedPaint.setStyle(Paint.Style.STROKE);
        dottedPaint.setStrokeWidth(5);
        dottedPaint.setPathEffect(new DashPathEffect(new float[]{10, 8}, 0));
        dottedPaint.setColor(Color.parseColor("#cdcdcd"));
        float labelX = start - (18 * cofx * 2.5f);
        canvas.drawText("(\u2103)", labelX, startY - intervalY * 6 + 6, textPaint);
        for (int i = 0; i < 6; i++) {
            float label = bottom + (top - bottom) * i / 5f;
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(String.format("%.1f", label), start - 4 * cofx, (startY - i * intervalY) + 6, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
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

        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.parseColor("#f06292"));
        linePaint.setStrokeWidth(5);
        boolean havePrev = false;
        float prevX = 0;
        float prevY = 0;
        for (int i = 0; i < 24; i++) {
            int value = sensingData.temperatureSamples[i];
            // hours without a reading are skipped; the line joins the readings on either side
            if (value > 0) {
                float x = start + i * intervalX;
                float y = startY - (value - bottom * 10) / range * 5 * intervalY;
                canvas.drawCircle(x, y, 7 * cofx, linePaint);
                if (havePrev) {
                    canvas.drawLine(prevX, prevY, x, y, linePaint);
                }
                havePrev = true;
                prevX = x;
                prevY = y;
            }
        }
    }
}
