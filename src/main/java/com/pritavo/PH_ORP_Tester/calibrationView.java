/*
 * Draws the pH calibration as a horizontal scale in which a raw value v is placed at x = v * width
 * / 1024. Each stored calibration point gets a grey marker with its reference value above the line
 * and its raw value below. The live reading is drawn as a blue dot, and two red dots come from
 * getCalibratedValue. All values are read from static arrays of calibrationActivity and
 * PH_ORP_Tester, and refresh() can request a redraw from any thread through postInvalidate.
 */
package com.pritavo.PH_ORP_Tester;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;
import java.text.NumberFormat;

@SuppressLint("NewApi")
public class calibrationView extends View {

    private int width = 0;
    private int height = 0;
    private int tickOffset = 0;
    private int touchState = 0;
    private float scale = 0.0f;
    private float textScale = 0.0f;

    private String label = "myView";

    public void refresh() {
        this.postInvalidate();
    }

    public int getCalibratedValue(int p) {
        // fits a line through two calibration points (phCalValues[n], phCalRefs[n])
        // and returns the raw value at which it reaches the third calibration value
        if (p == 0) {
            // Example: refs 400, 700, 1000 and raw values 300, 500, 800 give a = 1.5 and b = −50,
            // so (1000 + 50) / 1.5 = 700 is returned.
            float a = (float) (calibrationActivity.phCalRefs[1] - calibrationActivity.phCalRefs[0]) / (float) (calibrationActivity.phCalValues[1] - calibrationActivity.phCalValues[0]);
            float b = (float) (calibrationActivity.phCalRefs[0] - (a * calibrationActivity.phCalValues[0]));
            return (int) ((calibrationActivity.phCalRefs[2] - b) / a);
        }
        if (p == 1) {
            // Same method with the line through points 1 and 2, solved for phCalRefs[0].
            float a = (float) (calibrationActivity.phCalRefs[2] - calibrationActivity.phCalRefs[1]) / (float) (calibrationActivity.phCalValues[2] - calibrationActivity.phCalValues[1]);
            float b = (float) (calibrationActivity.phCalRefs[1] - (a * calibrationActivity.phCalValues[1]));
            return (int) ((calibrationActivity.phCalRefs[0] - b) / a);
        }
        // Any p other than 0 or 1 gives 0, which is drawn at the left edge.
        return 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Text is sized against a 720-pixel-wide screen; a 1080-pixel screen gives 1.5, so 25
        // becomes 37.5.
        textScale = (float) PH_ORP_Tester.screenWidth / 720;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paintR = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paintB = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paintY = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor((Color.WHITE));
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        paint.setColor((0xffc9c9c9));
        paint.setStrokeWidth(10.0f);
        paintR.setColor((Color.RED));
        paintB.setColor(Color.parseColor("#4c7aae"));
        paintY.setColor((Color.YELLOW));
        canvas.drawLine(0, 100, width, 100, paint);
        paintText.setTextSize(25 * textScale);
        paintText.setStyle(Paint.Style.FILL);
        paintText.setColor(Color.parseColor("#4c7aae"));
        // ".00" prints reference 725 as "7.25" and reference 50 as ".50", with no leading zero.
        NumberFormat formatter = new DecimalFormat(".00");
        NumberFormat formatter2 = new DecimalFormat(".0");
        // calibration686Value indexes phCalRefs and phCalValues, so it must not exceed their
        // length.
        for (int i = 0; i < calibrationActivity.calibration686Value; i++) {
            // calibration value above the line, its raw reading below
            String s = formatter.format((float) calibrationActivity.phCalRefs[i] / 100.0f);
            float len = paint.measureText("" + s);
            // Label and marker use the same x, scale times the raw value, so they line up on the
            // marker.
            canvas.drawText("" + s, scale * calibrationActivity.phCalValues[i] - len / 2, 60, paintText);
            s = formatter2.format((float) calibrationActivity.phCalValues[i]);
            canvas.drawText("" + s, scale * calibrationActivity.phCalValues[i] - len / 2, 170, paintText);

            canvas.drawCircle(scale * calibrationActivity.phCalValues[i], 100, 20, paint);
        }
        canvas.drawCircle(scale * PH_ORP_Tester.phRawValue, 100, 17, paintB);
        canvas.drawCircle(scale * getCalibratedValue(0), 100, 13, paintR);
        canvas.drawCircle(scale * getCalibratedValue(1), 100, 13, paintR);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = MeasureSpec.getSize(widthMeasureSpec);
        // The height is a quarter of the width; scale maps raw 0–1024 to the full width, for
        // example 1080 / 1024 ≈ 1.055.
        height = width / 4;
        tickOffset = (int) (width * 0.2f);
        scale = (float) width / 1024;
        setMeasuredDimension(width, height);
    }


    public calibrationView(Context context, AttributeSet attrs) {
        super(context, attrs);


        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {

            // Every touch event is consumed and triggers a redraw; only ACTION_UP changes
            // touchState.
            touchState = 3;
        }
        invalidate();
        return true;
    }
}
