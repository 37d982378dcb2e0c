/*
 * Draws a horizontal calibration scale that maps raw sensor values 0 to 1024 across the view
 * width. Each calibrationActivity point is drawn with its standard value above and its raw reading
 * below. Markers follow for the current smoothed reading, the two calibratedValue results and
 * mainPHSensor.targetRaw. refresh lets threads other than the UI thread request a redraw.
 */
package com.pritavo.mainPHSensor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;

@SuppressLint("NewApi")
public class calibrationView  extends View {
    private int viewWidth = 0;
    private int margin = 0;
    private float pixelsPerUnit = 0;
    private String viewName = "myView";
    private int viewHeight = 0;
    private int touchState = 0;
    private float scaleFactor = 0;

    public calibrationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void refresh() {
        postInvalidate();
    }

    /**
     * Fits a line through two adjacent calibration readings and solves it back to raw units. Index
     * 0 maps readings 0 and 1 to 400 and 686 and solves for 918; index 1 maps readings 1 and 2 to
     * 686 and 918 and solves for 400. Readings 100, 200, 300 give m 2.86, c 114 and 281 for index
     * 0, and m 2.32, c 222 and 76 for index 1. Any other index returns 0.
     */
    public int calibratedValue(int ix) {
        int calPoint = 0;
        if(ix==0) {
            float m = 286f / (float) (calibrationActivity.calibrationReadings[1] - calibrationActivity.calibrationReadings[0]);
            float c = 400-calibrationActivity.calibrationReadings[0]*m;
            calPoint = (int)((918f-c) / m);
        } else if(ix==1) {
            float m = 232f / (float) (calibrationActivity.calibrationReadings[2] - calibrationActivity.calibrationReadings[1]);
            float c = 686-calibrationActivity.calibrationReadings[1]*m;
            calPoint = (int)((400f-c)/m);
        }
        return(calPoint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Text size is scaled against a 720-pixel screen width, so a 1080 px screen gives 37.5 px
        // text.
        scaleFactor = mainPHSensor.screenWidth / 720f;
        Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint cursor2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint cursor0Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerPaint.setColor(Color.WHITE);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        innerPaint.setColor(0xffC9C9C9);
        innerPaint.setStrokeWidth(10);
        redPaint.setColor(Color.RED);
        cursor0Paint.setColor(Color.parseColor("#4c7aae"));
        cursor2Paint.setColor(Color.YELLOW);
        canvas.drawLine(0, 100, viewWidth, 100, innerPaint);
        textPaint.setTextSize(scaleFactor*25f);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.parseColor("#4c7aae"));
        for (int i = 0; i < calibrationActivity.pointCount; i++)	{
            // The .00 pattern prints standardPoints/100 with two decimals and no leading zero
            // below one: 700 prints as 7.00 and 50 as .50.
            DecimalFormat decimalFormat = new DecimalFormat(".00");
            DecimalFormat decimalFormat2 = new DecimalFormat(".0");
            String p=decimalFormat.format((float)((float)calibrationActivity.standardPoints[i]/(float)100));
            float offset   = innerPaint.measureText(""+p);
            // Each label is shifted left from its point's x by half a width measured with
            // innerPaint.
            canvas.drawText(""+p, (float)(calibrationActivity.calibrationReadings[i]*pixelsPerUnit) - offset / 2f, 60, textPaint);
            canvas.drawText(""+decimalFormat2.format((float)calibrationActivity.calibrationReadings[i]), (float)(calibrationActivity.calibrationReadings[i]*pixelsPerUnit) - offset / 2f, 170, textPaint);
            canvas.drawCircle((float)(calibrationActivity.calibrationReadings[i]*pixelsPerUnit), 100, 20, innerPaint);
        }
        // Markers share the point scale: the smoothed current reading, both calibratedValue
        // results and targetRaw.
        canvas.drawCircle((float)(mainPHSensor.rawPhReading*pixelsPerUnit), 100, 17, cursor0Paint);
        canvas.drawCircle((float)(calibratedValue(0)*pixelsPerUnit), 100, 13, redPaint);
        canvas.drawCircle((float)(calibratedValue(1)*pixelsPerUnit), 100, 13, redPaint);
        canvas.drawCircle((float)(mainPHSensor.targetRaw*pixelsPerUnit), 100, 13, cursor2Paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        // Height is a quarter of the width, and pixelsPerUnit spreads 1024 raw units over the
        // width: 720 px gives about 0.70 px per unit, placing raw 512 at x 360.
        viewHeight = viewWidth / 4;
        margin = (int)( (float)viewWidth * 0.2f );
        pixelsPerUnit = (float)viewWidth / (float)1024;
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Every touch is consumed and triggers a redraw; only a lift changes touchState, setting
        // it to 3.
        if( action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)
        {
        } else if( action == MotionEvent.ACTION_UP) {
            touchState=3;
        }
        invalidate();
        return true;
    }
}
