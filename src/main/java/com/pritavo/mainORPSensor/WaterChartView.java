/*
 * Draws a 24-hour bar chart of mapData.tempData on the same scaled 720 by 1280 layout as the ORP
 * chart. The axis runs from zero to the largest value rounded up past the next ten, with five
 * labelled gridline steps and 25 hour ticks. Each hour with a value of zero or more gets a bar
 * filling its slot, apart from a one-pixel gap on each side. All data and screen size come from
 * mapData's static fields on each draw.
 */
package com.pritavo.mainORPSensor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import java.text.DecimalFormat;

public class WaterChartView extends View {
    public WaterChartView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        DecimalFormat df = new DecimalFormat(".0");
        Paint textPaint = new Paint();
        textPaint.setStrokeWidth(5);
        textPaint.setTextSize(2);
        textPaint.setColor(Color.BLACK);

        float cofx = ((float)mapData.screenWidth)/720.0f;
        float cofy = ((float)mapData.screenHeight)/1280.0f;

        float start = 60 * cofx;
        float startY = 360*cofy;
        float interval = 600 * cofx;
        float intervalY = 55*cofy;
        float textSize = 20 * cofy;

        textPaint.setTextSize(textSize);
        canvas.drawLine(start, 60*cofy, start, startY, textPaint);
        canvas.drawLine(start, startY, start + interval, startY, textPaint);
        int y0 = 0, y1 = 0;
        int maxY = 0;

        for (int i = 0; i < 24; i++) {

            // maxY starts at 0, so negative values never lower it.
            if (maxY < mapData.tempData[i]) {
                maxY = mapData.tempData[i];
            }

        }

        // Rounds up past the maximum: 37 gives 40 and 40 gives 50, so y0 is at least 10 and the
        // divisions below are never by zero.
        y0 = ((maxY / 10) + 1) * 10;
        if(y0 < 10)y0 = 10;

        y1 = y0 + 0;
        Paint dottedPaint = new Paint();
        dottedPaint.setStyle(Paint.Style.STROKE);
        dottedPaint.setColor(Color.parseColor("#cdcdcd"));
        dottedPaint.setStrokeWidth(5);
        dottedPaint.setPathEffect(new DashPathEffect(new float[]{10, 8}, 0));

        float labelX = start - (18*cofx*2.5f);
        canvas.drawText("(S)", labelX, startY - intervalY * 6 + 6, textPaint);
        for (int i = 0; i < 6; i++) {
            canvas.drawText("" + y0 / 5 * i, labelX, (startY - i * intervalY) + 6, textPaint);
            if(i == 0) {
                canvas.drawLine(start, startY - i * intervalY, start + interval, startY - i * intervalY, textPaint);

            }
            else 	canvas.drawLine(start, startY - i * intervalY, start + interval, startY - i * intervalY, dottedPaint);
        }
        int startX = 24;
        float intervalX = interval / startX;
        for (int i = 0; i < startX+1; i++)
        {
            if(i == 24 ) {
                canvas.drawText("23:59", (start + i * intervalX - 24*cofx), (startY + textSize), textPaint);
            }else if(i == 18 ) {
                canvas.drawText("18:00", (start + i * intervalX - 24*cofx), (startY + textSize), textPaint);
            }
            else if(i == 12 ) {
                canvas.drawText("12:00", (start + i * intervalX - 24*cofx), (startY + textSize), textPaint);
            }
            else if(i == 6 ) {
                canvas.drawText("6:00", (start + i * intervalX - 14*cofx), (startY + textSize), textPaint);
            }
            else if(i == 0 ) {
                canvas.drawText("0", (start + i * intervalX), (startY + textSize), textPaint);
            }

            canvas.drawLine(start + i * intervalX, startY-5, start + i * intervalX, startY, textPaint);
        }
        textPaint.setColor(Color.BLUE);

        for (int h = 0; h < 24; h++) {
            Log.d("recordLIst","加水量"+mapData.tempData[h]);

            textPaint.setStyle(Paint.Style.FILL);
            //计算加水量量柱高度
            textPaint.setColor(Color.BLUE);
            textPaint.setColor(Color.parseColor("#acd8fd"));
            int value = mapData.tempData[h];
            // Negative values draw no bar; zero draws a flat bar on the baseline.
            if(value >= 0) {
                // Bar height is value/y1 in units of five gridline steps: 20 with y1 40 rises 2.5
                // steps, and y1 itself would reach the top line.
                canvas.drawRect(start + h * intervalX + 1, startY - (float) value / y1 * 5 * intervalY, start + h*intervalX + intervalX - 1, (startY), textPaint);
                RectF rect = new RectF(150, 500, 270, 600);
            }
        }
    }
}
