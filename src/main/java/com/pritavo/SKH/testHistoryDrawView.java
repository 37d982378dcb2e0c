/*
 * Custom view that draws a chart of the last six test results. onMeasure works out the margins and
 * plot size. setData stores five slash-separated rows and a mode. onDraw draws a dashed grid and,
 * for mode "KH", "Mg" or "Ca", axis labels, points, connecting lines, values and time labels. Row
 * 0 holds the values, row 1 start times, row 2 end times, row 3 hours and row 4 minutes. Each row
 * must split into at least six parts; the first part is the newest result and is drawn at the
 * right.
 */
package com.pritavo.SKH;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class testHistoryDrawView extends View {
    /**
     * These are set in onMeasure and read in onDraw, so the view draws correctly only after a
     * measure pass.
     */
    float leftMargin, topMargin, plotHeight, plotWidth;
    int viewWidth, viewHeight;
    public String [] dataRows;
    public String rangeMode;
    /**
     * Pads single-character text with a leading zero: "7" becomes "07", "12" stays "12".
     */
    public static String padTwoDigits(String input) {
        return input.length() < 2 ? "0" + input : input;
    }
    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 2dp at density 2.75 gives 5.5 +
     * 0.5 = 6.
     */
    public int dpToPx(float dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
    public testHistoryDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    /**
     * A null array is ignored and the previous rows are kept. Nothing here calls invalidate, so
     * new data shows at the next redraw.
     */
    public void setData(String type, String[] data) {
        if (data == null) {
            return;
        }
        this.dataRows = data;
        this.rangeMode = type;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        DecimalFormat df00 = new DecimalFormat("0.00");
        Paint numberPaint = new Paint();
        numberPaint.setColor(0xFF8E8E8E);
        numberPaint.setAntiAlias(true);
        numberPaint.setAlpha(230);
        numberPaint.setDither(true);
        numberPaint.setTextSize(4);

        Paint datasetFontPaint = new Paint();
        datasetFontPaint.setColor(0xFFFFFFFF);
        datasetFontPaint.setAntiAlias(true);
        datasetFontPaint.setAlpha(230);
        datasetFontPaint.setDither(true);
        datasetFontPaint.setTextSize(12);

        Paint circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setDither(true);

        Paint coordinateLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        coordinateLinePaint.setDither(true);
        coordinateLinePaint.setStyle(Paint.Style.STROKE);
        coordinateLinePaint.setStrokeCap(Paint.Cap.ROUND);
        coordinateLinePaint.setColor(0xFFAAAAAA);
        coordinateLinePaint.setPathEffect(new DashPathEffect(new float[]{2, 10}, 0));

        Paint linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(0xFF4A90E2);
        linePaint.setDither(true);

        Paint redLine = new Paint();
        redLine.setAntiAlias(true);
        redLine.setColor(0xFFFF0000);
        redLine.setDither(true);
        // The origin is the bottom-left of the plot, and y grows upward by subtracting from
        // originYPx. Five y steps span the full plot height. Six x steps span the full width, but
        // points sit only at i = 0..5, so the rightmost sixth stays empty.
        float originXPx = leftMargin;
        float originYPx = viewHeight - topMargin;
        float yStepYPx = (float) (plotHeight / 5);
        float xStepXPx = (float) (plotWidth / 6);
        int[] leftData  = new int[(int) plotWidth];
        int[] rightData  = new int[(int) plotWidth];
        int[] middleData  = new int[(int) plotWidth];

        // These dp-based sizes replace the text sizes given when the paints were made.
        numberPaint.setTextSize(dpToPx(10));
        datasetFontPaint.setTextSize(dpToPx(12));
        linePaint.setStrokeWidth(dpToPx(2));

        // dashed grid: 6 vertical and 6 horizontal lines
        for (int i = 0; i < 6; i++) {
            float x = originXPx + i * xStepXPx;
            canvas.drawLine(x, originYPx - plotHeight, x, originYPx, coordinateLinePaint);
        }
        for (int i = 0; i < 6; i++) {
            float y = originYPx - i * yStepYPx;
            canvas.drawLine(originXPx, y, originXPx + plotWidth, y, coordinateLinePaint);
        }

        if (dataRows != null) {
            linePaint.setColor(0xFF888888);
            String[] kh = dataRows[0].split("/");
            String[] sTime = dataRows[1].split("/");
            String[] eTime = dataRows[2].split("/");
            String[] hour = dataRows[3].split("/");
            String[] min = dataRows[4].split("/");

            int[] khNum = new int[6];
            int[] khData = new int[6];
            String[] sTimeData = new String[6];
            String[] eTimeData = new String[6];
            String[] hourData = new String[6];
            String[] minData = new String[6];

            // the rows hold the newest entry first; reverse them for drawing left to right
            for (int i = 0; i < 6; i++) {
                // Reversal puts the oldest result at i = 0, on the left; "a/b/c/d/e/f" puts f
                // first. Each value must be an integer string or parseInt throws.
                khData[i] = Integer.parseInt(kh[5 - i]);
                sTimeData[i] = sTime[5 - i];
                eTimeData[i] = eTime[5 - i];
                hourData[i] = hour[5 - i];
                minData[i] = min[5 - i];
            }

            // Axis labels read 4 to 14 in steps of 2. Values are hundredths of KH, and khNum =
            // value / 10. Each grid step covers 20 khNum units, that is 2 KH. For example 850
            // gives khNum 85, plotted (85 − 40) / 20 = 2.25 steps up and labelled "8.50". Values
            // below 400 (khNum < 40) get no point.
            if (rangeMode.equals("KH")) {
                for (int i = 0; i < 6; i++) {
                    canvas.drawText("" + (4 + i * 2), originXPx - dpToPx(35), originYPx - i * yStepYPx + +dpToPx(1.5f), numberPaint);
                    khNum[i] = khData[i] / 10;
                }

                for (int i = 0; i < 6; i++) {
                    if (kh[i] != "") {
                        if (khNum[i] >= 40) {
                            if (i < 5) {
                                // The factor 100f / 100 equals 1, so the height is (khNum − 40) /
                                // 20 grid steps. A line to the next point is drawn even when that
                                // point falls below the threshold.
                                float yNextPx = originYPx - (khNum[i + 1] - 40) * (100f / 100) * yStepYPx / 20 + dpToPx(1.5f);
                                float yCurrPx = originYPx - (khNum[i] - 40) * (100f / 100) * yStepYPx / 20 + dpToPx(1.5f);
                                canvas.drawLine(originXPx + i * xStepXPx, yCurrPx, originXPx + (i + 1) * xStepXPx, yNextPx, circlePaint);
                            }

                            float yharmPx = originYPx - (khNum[i] - 40) * (100f / 100) * yStepYPx / 20 + dpToPx(1.5f);
                            // The radius of 10 and the time-label offsets of 25 and 32 are raw
                            // pixels, not dp, so they do not scale with screen density.
                            canvas.drawCircle(originXPx + i * xStepXPx, yharmPx, 10, circlePaint);
                            canvas.drawText("" + df00.format((float) khData[i] / 100), originXPx + i * xStepXPx - dpToPx(8), originYPx - (khNum[i] - 40) * (100f / 100) * yStepYPx / 20 + dpToPx(18), datasetFontPaint);
                            canvas.drawText("" + sTimeData[i] + "-" + eTimeData[i], originXPx + i * xStepXPx - 25, originYPx + dpToPx(20), numberPaint);
                            canvas.drawText("" + padTwoDigits(hourData[i]) + ":" + padTwoDigits(minData[i]), originXPx + i * xStepXPx - 32, originYPx + dpToPx(20) + dpToPx(15), numberPaint);
                        }
                    }
                }
            }else if (rangeMode.equals("Mg")) {
                for (int i = 0; i < 6; i++) {
                    // Mg labels run 500, 700, ..., 1500. With khNum = value / 10 and 20 units per
                    // step, 900 gives khNum 90, sits (90 − 50) / 20 = 2 steps up on the "900"
                    // line, and is printed unscaled. Values below 500 are skipped.
                    canvas.drawText("" + (50 + i * 20) * 10, originXPx - dpToPx(35), originYPx - i * yStepYPx + +dpToPx(1.5f), numberPaint);
                    khNum[i] = khData[i] / 10;
                }

                for (int i = 0; i < 6; i++) {
                    if (kh[i] != "") {
                        if (khNum[i] >= 50) {
                            if (i < 5) {
                                float yNextPx = originYPx - (khNum[i + 1] - 50) * (100f / 100) * yStepYPx / 20 + dpToPx(1.5f);
                                float yCurrPx = originYPx - (khNum[i] - 50) * (100f / 100) * yStepYPx / 20 + dpToPx(1.5f);
                                canvas.drawLine(originXPx + i * xStepXPx, yCurrPx, originXPx + (i + 1) * xStepXPx, yNextPx, circlePaint);
                            }

                            float yharmPx = originYPx - (khNum[i] - 50) * (100f / 100) * yStepYPx / 20 + dpToPx(1.5f);
                            canvas.drawCircle(originXPx + i * xStepXPx, yharmPx, 10, circlePaint);
                            canvas.drawText("" + khData[i], originXPx + i * xStepXPx - dpToPx(8), originYPx - (khNum[i] - 50) * (100f / 100) * yStepYPx / 20 + dpToPx(18), datasetFontPaint);
                            canvas.drawText("" + sTimeData[i] + "-" + eTimeData[i], originXPx + i * xStepXPx - 25, originYPx + dpToPx(20), numberPaint);
                            canvas.drawText("" + padTwoDigits(hourData[i]) + ":" + padTwoDigits(minData[i]), originXPx + i * xStepXPx - 32, originYPx + dpToPx(20) + dpToPx(15), numberPaint);
                        }
                    }
                }
            }else if (rangeMode.equals("Ca")) {
                for (int i = 0; i < 6; i++) {
                    // Ca labels run 200, 260, ..., 500. The extra 100f / 30 factor makes each grid
                    // step 6 khNum units: 320 gives khNum 32, which sits (32 − 20) / 6 = 2 steps
                    // up on the "320" line. Values below 200 are skipped.
                    canvas.drawText("" + (20 + i * 6) * 10, originXPx - dpToPx(35), originYPx - i * yStepYPx + +dpToPx(1.5f), numberPaint);
                    khNum[i] = khData[i] / 10;
                }

                for (int i = 0; i < 6; i++) {
                    if (kh[i] != "") {
                        if (khNum[i] >= 20) {
                            if (i < 5) {
                                float yNextPx = originYPx - (khNum[i + 1] - 20) * (100f / 30) * yStepYPx / 20 + dpToPx(1.5f);
                                float yCurrPx = originYPx - (khNum[i] - 20) * (100f / 30) * yStepYPx / 20 + dpToPx(1.5f);
                                canvas.drawLine(originXPx + i * xStepXPx, yCurrPx, originXPx + (i + 1) * xStepXPx, yNextPx, circlePaint);
                            }

                            float yharmPx = originYPx - (khNum[i] - 20) * (100f / 30) * yStepYPx / 20 + dpToPx(1.5f);
                            canvas.drawCircle(originXPx + i * xStepXPx, yharmPx, 10, circlePaint);
                            canvas.drawText("" + khData[i], originXPx + i * xStepXPx - dpToPx(8), originYPx - (khNum[i] - 20) * (100f / 30) * yStepYPx / 20 + dpToPx(18), datasetFontPaint);
                            canvas.drawText("" + sTimeData[i] + "-" + eTimeData[i], originXPx + i * xStepXPx - 25, originYPx + dpToPx(20), numberPaint);
                            canvas.drawText("" + padTwoDigits(hourData[i]) + ":" + padTwoDigits(minData[i]), originXPx + i * xStepXPx - 32, originYPx + dpToPx(20) + dpToPx(15), numberPaint);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are used whatever the measure mode, so the view takes all the space its
        // parent offers.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);

        // 40dp margin left/right and below the plot, plus 20dp above it
        leftMargin = dpToPx(40);
        topMargin = dpToPx(40);
        // Width loses 80dp and height 60dp: at density 1, a 360 × 260 view gives a 280 × 200 plot.
        // The bottom margin holds the time labels drawn 20dp and 35dp below the axis.
        plotWidth = viewWidth - leftMargin * 2;
        plotHeight = viewHeight - topMargin - dpToPx(20);

    }
}
