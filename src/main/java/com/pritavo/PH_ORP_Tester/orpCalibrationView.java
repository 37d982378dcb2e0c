/*
 * Draws the ORP calibration on a mirrored horizontal scale, where a raw value v sits at x = scale
 * * (1024 − v), so higher raw values appear further left. Both calibration points are labelled
 * with their reference above and their raw value below. One more point, from getCalibratedValue,
 * marks where the fitted line reaches minus half of the second reference. The live orpRawValue is
 * drawn as a larger blue dot.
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

@SuppressLint("NewApi")
public class orpCalibrationView extends View {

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
        // line through both calibration points, evaluated at minus half of the second value
        float a = (float) (calibrationActivity.orpCalRefs[1] - calibrationActivity.orpCalRefs[0]) / (float) (calibrationActivity.orpCalValues[1] - calibrationActivity.orpCalValues[0]);
        float b = (float) (calibrationActivity.orpCalRefs[1] - (a * calibrationActivity.orpCalValues[1]));
        // The argument p is not used, so every call returns the same value. With refs 200 and 600
        // and raw values 400 and 600: a = 2, b = −600, and the target −300 gives (−300 + 600) / 2
        // = 150. The halving is integer division, so 601 becomes −300.
        return (int) ((-calibrationActivity.orpCalRefs[1] / 2 - b) / a);
    }

    @Override
    protected void onDraw(Canvas canvas) {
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
        for (int i = 0; i < 2; i++) {
            String s = "" + calibrationActivity.orpCalRefs[i];
            float len = paint.measureText("" + s);
            // Mirrored position: with scale 1, raw value 300 is drawn at x = 724.
            canvas.drawText("" + s, scale * (1024 - calibrationActivity.orpCalValues[i]) - len / 2, 60, paintText);
            canvas.drawText("" + calibrationActivity.orpCalValues[i], scale * (1024 - calibrationActivity.orpCalValues[i]) - len / 2, 170, paintText);
            canvas.drawCircle(scale * (1024 - calibrationActivity.orpCalValues[i]), 100, 20, paint);
        }
        int x = getCalibratedValue(0);
        // This label uses the same integer halving as getCalibratedValue, so it matches the point
        // drawn at x.
        String s = "" + -calibrationActivity.orpCalRefs[1] / 2;
        canvas.drawText("" + s, scale * (1024 - x), 60, paintText);
        canvas.drawText("" + x, scale * (1024 - x), 170, paintText);
        canvas.drawCircle(scale * (1024 - PH_ORP_Tester.orpRawValue), 100, 17, paintB);
        canvas.drawCircle(scale * (1024 - x), 100, 13, paintB);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = width / 4;
        tickOffset = (int) (width * 0.2f);
        // The view is a quarter as high as it is wide, and scale maps raw 0–1024 to the full width
        // before mirroring.
        scale = (float) width / 1024;
        setMeasuredDimension(width, height);
    }

    public orpCalibrationView(Context context, AttributeSet attrs) {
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
