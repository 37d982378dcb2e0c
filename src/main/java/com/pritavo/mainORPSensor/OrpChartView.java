/*
 * Draws a 24-hour line chart of the hourly values in mapData.waterData, reading screen size and
 * data from mapData's static fields on each onDraw and keeping no state. Positions use a 720 by
 * 1280 layout scaled to the screen, the vertical range comes from the data, and each positive hour
 * becomes a dot joined to the previous positive dot.
 */
package com.pritavo.mainORPSensor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

import java.text.DecimalFormat;

public class OrpChartView extends View {
    public OrpChartView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        DecimalFormat df = new DecimalFormat(".0");
        Paint textPaint = new Paint();
        Paint linePaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setStrokeWidth(5);
        textPaint.setTextSize(2);

        // Scale factors from the 720x1280 layout: on a 1080-wide screen cofx is 1.5, so the axis
        // starts at 90 px and spans 900 px.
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
        // Starts at 1500 so that a lower positive value replaces it; with no positive value below
        // 1500 it stays 1500.
        int y1 = 1500;

        int oldY = 0;
        int circleCounter = 0;

        // Axis range: top rounded up to tens, bottom rounded down to tens of the smallest positive value
        for (int i = 0; i < 24; i++) {

            if (oldY < mapData.waterData[i]) {
                // Rounds up past the value, never onto it: 437 gives 440 and 440 gives 450.
                oldY = ((mapData.waterData[i]/10) + 1) * 10;

            }
            // Rounds down to tens, so 437 gives 430; zero and negative hours are skipped here and
            // in the plot.
            if ((mapData.waterData[i] > 0) && (y1 > mapData.waterData[i])) y1 = ((mapData.waterData[i]/10)) * 10;
        }

        // Span covered by five gridline steps: 430 to 450 gives 20. With no positive data oldY
        // stays 0 and this becomes -1500.
        int maxY = oldY - y1;
        Paint dottedPaint = new Paint();
        dottedPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.BLACK);
        dottedPaint.setStrokeWidth(5);
        dottedPaint.setPathEffect(new DashPathEffect(new float[]{10, 8}, 0));
        dottedPaint.setColor(Color.parseColor("#cdcdcd"));
        float iii = start - (18*cofx*2.5f);
        canvas.drawText("(mV)", iii, startY - intervalY * 6 + 6, textPaint);
        for (int i = 0; i < 6; i++) {
            // Label step is the integer maxY/5, and 500 is subtracted from the label only: with y1
            // 430 and span 20 the labels read -70, -66 up to -50.
            canvas.drawText("" + (maxY/5 * i + y1 - 500), iii-17, (startY - i * intervalY) + 6, textPaint);
            if(i == 0) {
                canvas.drawLine(start, startY - i * intervalY, start + interval, startY - i * intervalY, textPaint);

            }
            else 	canvas.drawLine(start, startY - i * intervalY, start + interval, startY - i * intervalY, dottedPaint);
        }
        // 24 hourly slots, with 25 ticks so that both ends get one.
        int startX = 24;
        float intervalX = interval / startX;
        for (int i = 0; i < startX+1; i++)
        {
            if(i == 24 ) {
                canvas.drawText("23:59", start + i * intervalX - 24*cofx, (startY + textSize), textPaint);
            }else if(i == 18 ) {
                canvas.drawText("18:00", start + i * intervalX - 24*cofx, (startY + textSize), textPaint);
            }
            else if(i == 12 ) {
                canvas.drawText("12:00", start + i * intervalX - 24*cofx, (startY + textSize), textPaint);
            }
            else if(i == 6 ) {
                canvas.drawText("6:00", start + i * intervalX - 14*cofx, (startY + textSize), textPaint);
            }
            else if(i == 0 ) {
                canvas.drawText("0", start + i * intervalX, (startY + textSize), textPaint);
            }

            canvas.drawLine(start + i * intervalX, startY-5, start + i * intervalX, startY, textPaint);
        }

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.parseColor("#fecf6e"));
        textPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setStrokeWidth(8);
        textPaint.setColor(Color.parseColor("#cdcdcd"));
        Paint linePaint5 = new Paint();
        linePaint5.setColor(Color.parseColor("#4f74a9"));
        linePaint5.setStrokeWidth(5);
        textPaint.setColor(Color.WHITE);

        float prevX = 0;
        float prevY = 0;
        for (int i = 0; i < 24; i++) {
            Log.d("recordLIst","ORP"+mapData.waterData[i]);
            if (mapData.waterData[i] > 0) {
                if(circleCounter==0) {
                    // Height is (value - y1)/maxY in units of five gridline steps: 440 with y1 430
                    // and span 20 sits 2.5 steps up, and a value equal to oldY would reach the top
                    // line.
                    canvas.drawCircle((start + i * intervalX), startY - ((mapData.waterData[i] - y1)/(float)maxY*5)*intervalY, 7*cofx, linePaint5);

                    circleCounter++;

                }else {
                    canvas.drawCircle((start + i * intervalX), startY - ((mapData.waterData[i] - y1)/(float)maxY*5)*intervalY, 7*cofx, linePaint5);
                    if(i != 0){
                        // Connects to the last positive point, which may be several hours back.
                        canvas.drawLine(start + i * intervalX, startY - ((mapData.waterData[i] - y1)/(float)maxY*5)*intervalY, prevX, prevY, linePaint5);
                    }
                }
                prevX = start + i * intervalX;
                prevY = startY - ((float)(mapData.waterData[i] - y1)/(float)maxY*5)*intervalY;
            }
        }
    }
}
