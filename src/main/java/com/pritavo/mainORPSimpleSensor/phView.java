/*
 * Draws a square, capsule-shaped gauge with a tick scale from 0 to range, a filled column for the
 * current level, two draggable markers and a round bubble that shows
 * mainORPSimpleSensor.rawOffset. onMeasure turns the stored values into y positions, and onDraw
 * paints everything from those positions. onTouchEvent picks a marker with hitTest on press and
 * moves it while the finger drags, keeping the second marker at or above the first. On release it
 * rounds both positions to scale values, stores them in mainORPSimpleSensor.minRaw and maxRaw
 * through toRawValue, and calls SensorTcpClient.sendStatus. setNorTemp moves the fill level from
 * outside the view, and the static isTouching flag stays set during a touch and for one second
 * after it.
 */
package com.pritavo.mainORPSimpleSensor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;

/**
 * Software layering is set here and again before each shadowed paint, because setShadowLayer on
 * shapes only renders on a software layer.
 */
@SuppressLint("NewApi")
public class phView extends View {
    private int width = 0;
    /**
     * A fifth of the measured width, cut to an int, and the base length for every x and y in the
     * layout.
     */
    private int unit = 0;
    /**
     * Current level in scale steps; while it equals range, the fill, the reading bubble and the
     * two idle markers are not drawn.
     */
    private int norTemp = 0;
    /**
     * Marker values in scale steps, from 0 to range; onMeasure rebuilds handle1Y and handle2Y from
     * them.
     */
    private float value1 = 0, value2 = 0;
    private String tag = "myView";
    private int height = 0;

    private float plotHeight;
    private float handle1Y;
    private float normalY;
    private float handle2Y;

    private float shownY2;
    private float shownY1;

    /**
     * 1 or 2 while that marker is being dragged, 3 when no marker is held.
     */
    private int activeHandle = 3;

    private boolean pressed1 = false, pressed2 = false;

    /**
     * Number of scale steps; marker labels divide by 10, so the top of the scale reads 14.0.
     */
    private int range = 140;

    private int unusedCount = 0;
    /**
     * Set in onDraw as screenWidth / 720, so it is 1 on a 720-pixel-wide screen and 1.5 on a
     * 1080-pixel one.
     */
    private float scale = 0;

    public phView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    }

    /**
     * Draws one marker: a shadowed circle with radius unit/2, a line from the capsule's right edge
     * to that circle and a one-decimal label. primaryLeaf puts the circle at x = 4.5 units,
     * otherwise 3.5 units, each moved 5*scale to the left.
     */
    public void drawMarker(Canvas c, float y, int color,
                           Boolean primaryLeaf) {
        Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        glow.setColor(color);
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        glow.setShadowLayer(0.5f * scale, 2 * scale, 3 * scale,
                0xff666666);

        c.drawCircle((primaryLeaf ? unit * 5 / 2 + 2 * unit : unit
                * 5 / 2 + unit)
                - scale * 5, y, unit / 2, glow);

        Paint lightning = new Paint(Paint.ANTI_ALIAS_FLAG);
        lightning.setColor(color);
        lightning.setStrokeWidth(2 * scale);

        c.drawLine(
                3 * unit - 5f * unit / 16,
                y,
                (primaryLeaf ? 4 * unit : 3 * unit) - scale * 5, y,
                lightning);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xaaffffff);
        textPaint.setTextSize(40 * scale);

        DecimalFormat myformat = new DecimalFormat(".0");
        // Inverts the mapping in onMeasure: y = unit/2 gives range/10 = 14.0, and y = unit/2 +
        // plotHeight gives 0. With width 500, y = 225 reads (350 - 225 + 50) * 140 / 350 / 10 =
        // 7.0.
        String temp = myformat.format((plotHeight - y + unit / 2) * range
                / plotHeight / 10);
        float txtWidth = textPaint.measureText(temp + "");

        // Centers the text on x = 4.5 or 3.5 units and lowers its baseline by 15*scale so it sits
        // near the circle's middle.
        c.drawText(
                temp + "",
                primaryLeaf ? 2 * unit + 5 * unit / 2 - txtWidth / 2
                        : unit + 5 * unit / 2 - txtWidth / 2, y + 15
                        * scale, textPaint);

    }

    /**
     * Draws the bubble at x = 1.5 units, left of the capsule, labelled with rawOffset / 100 to two
     * decimals, so 735 shows as "7.35". The ".00" pattern has no integer digit, so 50 shows as
     * ".50".
     */
    public void drawReading(Canvas c, float y, int color) {

        Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        glow.setColor(color);
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        glow.setShadowLayer(0.5f * scale, 2 * scale, 3 * scale,
                0xff666666);

        c.drawCircle(unit * 3 / 2 - scale * 5, y, unit / 2, glow);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xaaffffff);
        textPaint.setTextSize(50 * scale);

        DecimalFormat myformat = new DecimalFormat(".00");
        String temp = myformat.format(mainORPSimpleSensor.rawOffset / 100f);
        float txtWidth = textPaint.measureText(temp + "");

        c.drawText(temp + "", unit * 3 / 2 - txtWidth / 2, y + 15 * scale,
                textPaint);

    }

    /**
     * Marker 1 is checked first, so a touch at exactly x = 4 units near both markers picks 1. Hits
     * use shownY1 and shownY2, the positions drawn last.
     */
    public int hitTest(MotionEvent event) {
        if (event.getX() >= unit * 4
                && event.getY() > shownY1 - unit / 2
                && event.getY() < shownY1 + unit / 2)
            return 1;
        else if (event.getX() >= unit * 3
                && event.getX() <= unit * 4
                && event.getY() > shownY2 - unit
                / 2
                && event.getY() < shownY2 + unit / 2)
            return 2;
        else
            return 3;
    }

    /**
     * postInvalidate can be called from a thread other than the UI thread.
     */
    public void redraw() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {


        System.out.println("onDrawing...");
        // scale is only set here, so the first draw sets it before any marker or text size uses
        // it.
        scale = mainORPSimpleSensor.screenWidth / 720f;
        Paint capsule = new Paint(Paint.ANTI_ALIAS_FLAG);
        capsule.setColor(0xffffffff);
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        capsule.setShadowLayer(0.5f * scale, 2 * scale, 3 * scale,
                0xff666666);
        capsule.setTextSize(30 * scale);
        capsule.setTypeface(Typeface.MONOSPACE);


        // Capsule outline: a small circle at the top center, the body rectangle, and a round bulb
        // at the bottom.
        canvas.drawCircle(width / 2, unit / 2f, unit * 3 / 16f, capsule);
        canvas.drawRect(unit * 2 + 5f * unit / 16, unit / 2f, width - unit
                * 2 - 5f * unit / 16, height - unit / 2, capsule);
        canvas.drawCircle(width / 2, height - unit / 2, unit / 2 - scale
                * 4, capsule);

        shownY2 = handle2Y;
        shownY1 = handle1Y;

        // Idle markers get alpha 0x77 and the pressed one full alpha.
        if (norTemp != range) {
            if (pressed1) {
                drawMarker(canvas, handle1Y, 0xff28b4dc, true);
            } else {
                drawMarker(canvas, handle1Y, 0x7728b4dc, true);
            }
            if (pressed2) {
                drawMarker(canvas, shownY2, 0xfff01414,
                        false);
            } else {
                drawMarker(canvas, shownY2, 0x77f01414,
                        false);
            }
            drawReading(canvas, normalY, 0xaaff6414);
        }

        // The held marker is drawn again so it sits on top. If both markers share one y, the other
        // marker is painted over it once more so it still shows.
        if (activeHandle == 1) {
            Paint tracker = new Paint(Paint.ANTI_ALIAS_FLAG);
            tracker.setColor(0xff28b4dc);
            shownY2 = handle2Y;
            shownY1 = handle1Y;
            drawMarker(canvas, handle1Y, 0xff28b4dc, true);
            if (shownY1 == shownY2)
                drawMarker(canvas, shownY2, 0x77f01414,
                        false);

        } else if (activeHandle == 2) {
            Paint tracker = new Paint(Paint.ANTI_ALIAS_FLAG);
            tracker.setColor(0xfff01414);
            shownY1 = handle1Y;
            shownY2 = handle2Y;
            drawMarker(canvas, handle2Y, 0xaaf01414, false);
            if (shownY1 == shownY2)
                drawMarker(canvas, shownY1, 0x7728b4dc, true);

        }

        Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        background.setColor(0xffff6414);

        // The fill covers the bulb and the body from normalY down to the bulb, inside the outline.
        if (norTemp != range) {

            canvas.drawCircle(width / 2, height - unit / 2, unit / 2 - unit
                            / 8,
                    background);

            canvas.drawRect(unit * 2 + 27 * unit / 64, normalY, width - unit
                    * 2 - 27 * unit / 64, height - unit / 2, background);

        }

        // Ticks run from y = height - unit for step 0 up to height - unit - plotHeight = unit/2
        // for step range, the same span that onMeasure maps values onto.
        float interval = plotHeight / range;

        capsule.setShadowLayer(0.0f * scale, 2 * scale, 3 * scale,
                0xff666666);

        // scale ticks, a longer one every fifth step
        for (int y = 0; y <= range; y++) {
            int mod = y % 5;
            capsule.setColor(0xff777777);
            if (mod == 0) {
                // Every fifth tick is 3/16 of a unit long, the others 1/16.
                canvas.drawLine(unit * 2 + 5f * unit / 16, height - unit - y * interval, unit * 2 + 8f * unit / 16, height - unit - y
                        * interval, capsule);

            } else
                canvas.drawLine(unit * 2 + 5f * unit / 16, height - unit - y
                        * interval, unit * 2 + 6f * unit / 16, height - unit - y
                        * interval, capsule);

        }
    }

    /**
     * Height always equals width, and unit is a fifth of it. plotHeight leaves half a unit at the
     * top and one unit at the bottom. Handle positions come from value1 and value2, which dragging
     * keeps in step with handle1Y and handle2Y.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = View.MeasureSpec.getSize(widthMeasureSpec);
        height = width;
        unit = (int) (0.200f * width);
        setMeasuredDimension(width, height);

        // With width 500: unit 100, plotHeight 500 - 100 - 50 = 350.
        plotHeight = height - unit - unit / 2;
        // A value v maps to unit/2 + plotHeight * (range - v) / range, so range lands at the top
        // (50) and 0 at height - unit (400). With width 500, v = 70 gives 50 + 175 = 225.
        normalY = unit / 2 + plotHeight * (range - norTemp) / range;
        handle1Y = unit / 2 + plotHeight * (range - value1) / range;
        handle2Y = unit / 2 + plotHeight * (range - value2) / range;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A press outside both markers sets activeHandle to 3, so the moves that follow change
        // nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            activeHandle = hitTest(event);
            if (activeHandle == 1)
                pressed1 = true;
            else if (activeHandle == 2)
                pressed2 = true;
            invalidate();
            // Stays true until the delayed reset after release.
            mainORPSimpleSensor.isTouching = true;

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

            if (activeHandle == 1) {

                // With y from 0 to half a unit, the handle snaps to y = unit.
                // Otherwise it follows the finger from just below unit/2 down to height - unit.
                // Lower touches clamp to height - unit, and higher ones leave it in place.
                if (event.getY() < 0 || event.getY() > unit / 2) {
                    if (event.getY() > unit / 2
                            && event.getY() <= height - unit)
                        handle1Y = event.getY();
                    else if (event.getY() > height
                            - unit)
                        handle1Y = height - unit;
                } else
                    handle1Y = unit;

                // Keeps handle2Y <= handle1Y: raising marker 1 above marker 2 pushes marker 2 up
                // with it.
                if (handle2Y > handle1Y)
                    handle2Y = handle1Y;

            } else if (activeHandle == 2) {

                if (event.getY() < 0 || event.getY() > unit / 2) {
                    if (event.getY() > unit / 2
                            && event.getY() <= height - unit)
                        handle2Y = event.getY();
                    else if (event.getY() > height
                            - unit)
                        handle2Y = height - unit;
                } else
                    handle2Y = unit;

                // Keeps the same order from the other side: lowering marker 2 below marker 1
                // pushes marker 1 down with it.
                if (handle2Y > handle1Y)
                    handle1Y = handle2Y;

            }

            if (activeHandle != 3) {
                // Stores the dragged positions as unrounded scale values, so a later onMeasure
                // puts the markers back where they were.
                value1 = (plotHeight - handle1Y + unit / 2) * range / plotHeight;
                value2 = (plotHeight - handle2Y + unit / 2) * range / plotHeight;
            }

        } else if (event.getAction() == MotionEvent.ACTION_UP) {

            if (activeHandle != 3) {
                // Marker 1, the lower one, sets minRaw and marker 2 sets maxRaw. Math.rint rounds
                // to the nearest step, so with width 500 a release at y = 225 gives (350 - 225 +
                // 50) * 140 / 350 = 70.
                mainORPSimpleSensor.minRaw = mainORPSimpleSensor
                        .toRawValue((int) Math.rint((plotHeight - handle1Y + unit / 2)
                                * range / plotHeight));
                mainORPSimpleSensor.maxRaw = mainORPSimpleSensor
                        .toRawValue((int) Math.rint((plotHeight - handle2Y + unit / 2)
                                * range / plotHeight));

                System.out.println(mainORPSimpleSensor.maxRaw + "-" + mainORPSimpleSensor.minRaw);
                SensorTcpClient.sendStatus();
            }

            activeHandle = 3;
            pressed1 = pressed2 = false;

            // keep the touch flag set for a second after release
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mainORPSimpleSensor.isTouching = false;
                }
            }).start();

        }

        invalidate();
        // Returning true claims the gesture, so this view receives the move and up events after
        // the press.
        return true;

    }

    public void setNorTemp(int norTemp) {
        this.norTemp = norTemp;
        // Uses the same formula as onMeasure; before the first measure, unit and plotHeight are 0,
        // so normalY is 0 until onMeasure recomputes it.
        normalY = unit / 2 + plotHeight * (range - norTemp) / range;
        redraw();
    }

}
