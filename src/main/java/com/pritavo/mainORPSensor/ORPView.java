/*
 * Draws a square vertical gauge: a white column with tick marks, an orange fill up to the level
 * set by setNorTemp, a bubble showing mainORPSensor.orpValue, and two draggable handles for a
 * lower and an upper limit. onMeasure derives handleSize, trackLength and every Y position from
 * the view width, and onDraw paints from those positions. onTouchEvent moves the handles and, on
 * release, writes mainORPSensor.minLimit and maxLimit. Values map linearly onto the track, with 0
 * at the bottom and max at the top, and the same mapping is inverted to read values back.
 * mainORPSensor.touchActive is raised during a gesture and cleared one second after release.
 */
package com.pritavo.mainORPSensor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;

@SuppressLint("NewApi")
public class ORPView extends View {
    private int viewWidth = 0;
    private int handleSize = 0;
    private int norTemp = 0;
    private float valueLow = 0;
    private float valueHigh = 0;
    private String label = "myView";
    private int viewHeight = 0;
    private float trackLength = 0;
    private float handleOneY = 0;
    private float norTempY = 0;
    private float handleTwoY = 0;
    /**
     * Which handle the current gesture holds: 1 for handle one, 2 for handle two, 3 for none.
     */
    private int touchedHandle = 3;
    /**
     * Copies of the handle Y positions refreshed in onDraw; hitTest checks touches against these
     * rather than the live values.
     */
    private float upperHandleY;
    private float lowerHandleY;
    private boolean handleOnePressed = false;
    private boolean handleTwoPressed = false;
    /**
     * Top of the scale in track units. drawHandle divides by 10, so the handles read from 0.0 to
     * 14.0.
     */
    private int max = 140;
    private int reserved = 0;
    /**
     * Scale factor relative to a 720-pixel-wide screen, set in onDraw; for a 1080-pixel screen it
     * is 1.5.
     */
    private float density = 0;

    public ORPView(Context context, AttributeSet attrs){
        super(context,attrs);
        // A software layer is used so the setShadowLayer shadows on circles and lines are drawn;
        // hardware-accelerated canvases on older Android versions do not draw them.
        this.setLayerType(LAYER_TYPE_SOFTWARE, null);
    }
    /**
     * Draws a handle circle, a line linking it to the column, and the handle's value. leftRight
     * true puts the circle at 4.5 handleSize (handle one) and false puts it at 3.5 handleSize
     * (handle two); with handleSize 100 these centres are 450 and 350 before the density offset.
     * The value is read back from inY by inverting the onMeasure mapping: with trackLength 350 and
     * inY 225, (350 - 225 + 50) * 140 / 350 = 70, drawn as 7.0.
     */
    public void drawHandle(Canvas canvas, float inY, int handleColor, Boolean leftRight){
        Paint handleCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
        handleCircle.setColor(handleColor);
        this.setLayerType(LAYER_TYPE_SOFTWARE, null);
        handleCircle.setShadowLayer(0.5f*density, 2*density, 3*density, 0xFF666666);
        int tHandleX = 0;
        if(leftRight){
            tHandleX = handleSize*2 + handleSize*5/2;
        }else{
            tHandleX = handleSize + handleSize*5/2;
        }
        canvas.drawCircle(tHandleX-5*density, inY, handleSize/2, handleCircle);

        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setColor(handleColor);
        line.setStrokeWidth(2*density);
        if(leftRight){
            canvas.drawLine(3*handleSize-1*handleSize*5/16.0f, inY, 4*handleSize-5*density, inY, line);
        }else{
            canvas.drawLine(3*handleSize-1*handleSize*5/16.0f, inY, 3*handleSize-5*density, inY, line);
        }
        Paint number = new Paint(Paint.ANTI_ALIAS_FLAG);
        number.setColor(0xAAFFFFFF);
        number.setTextSize(40*density);
        // The pattern requires no integer digit, so values below 1 print without a leading zero,
        // for example .5.
        DecimalFormat df = new DecimalFormat(".0");
        String inS = df.format(1.00f * (trackLength-inY+handleSize/2) * max / trackLength / 10);
        float textSize = number.measureText("" + inS);
        if(leftRight) {
            canvas.drawText("" + inS, tHandleX - textSize / 2, inY + 15 * density, number);
        }else{
            canvas.drawText("" + inS, tHandleX - textSize / 2, inY + 15 * density, number);
        }
    }
    /**
     * Draws the orange bubble at 1.5 handleSize showing mainORPSensor.orpValue divided by 100 with
     * two decimals, so 725 is drawn as 7.25.
     */
    public void drawValueLabel(Canvas canvas, float inY, int handleColor){
        Paint handleCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
        handleCircle.setColor(handleColor);
        this.setLayerType(LAYER_TYPE_SOFTWARE, null);
        handleCircle.setShadowLayer(0.5f*density, 2*density, 3*density, 0xFF666666);
        canvas.drawCircle(3*handleSize/2-5*density, inY, handleSize/2, handleCircle);

        Paint number = new Paint(Paint.ANTI_ALIAS_FLAG);
        number.setColor(0xAAFFFFFF);
        number.setTextSize(50*density);
        DecimalFormat df = new DecimalFormat(".00");
        String inS = df.format(mainORPSensor.orpValue / 100.0f);
        float textSize = number.measureText("" + inS);
        canvas.drawText("" + inS, 3*handleSize/2 - textSize/2, inY+15*density, number);
    }
    /**
     * Handle circles have radius handleSize/2, so handle one covers x from 4 to 5 handleSize and
     * handle two from 3 to 4. A touch counts only when it also lies within half a handle of that
     * handle's Y. Handle one is tested first, so a touch at exactly 4 handleSize that matches both
     * goes to handle one.
     */
    public int hitTest(MotionEvent event) {
        if (event.getX()>=4*handleSize
                && event.getY()>upperHandleY-handleSize/2 && event.getY()<upperHandleY+handleSize/2) {
            return 1;
        } else if (event.getX()>=3*handleSize && event.getX()<=4*handleSize
                && event.getY()>lowerHandleY-handleSize/2 && event.getY()<lowerHandleY+handleSize/2) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * postInvalidate queues a redraw and may be called from a thread other than the UI thread.
     */
    public void refresh() {
        this.postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        System.out.println("onDrawing...");
        density = mainORPSensor.screenWidth / 720f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        this.setLayerType(LAYER_TYPE_SOFTWARE, null);
        paint.setShadowLayer(0.5f*density, 2*density, 3*density, 0xFF666666);
        paint.setTextSize(30*density);
        paint.setTypeface(Typeface.MONOSPACE);
        float top = handleSize / 2.0f;
        int bottom = viewHeight - handleSize / 2;

        canvas.drawCircle(viewWidth / 2, handleSize / 2.0f, handleSize * 3 / 16.0f, paint);
        float dSpace1 = 2 * handleSize + 5 * handleSize / 16.0f;
        canvas.drawRect(dSpace1, top, viewWidth - dSpace1, bottom, paint);
        canvas.drawCircle(viewWidth / 2, viewHeight - handleSize / 2, handleSize / 2 - 4*density, paint);
        lowerHandleY = handleTwoY;
        upperHandleY = handleOneY;
        // When norTemp equals max, the resting handles, the value bubble and the orange fill are
        // all left out.
        if (norTemp != max) {
            if (handleOnePressed) {
                drawHandle(canvas, handleOneY, 0xFF28B4DC, true);
            } else {
                drawHandle(canvas, handleOneY, 0x7728B4DC, true);
            }
            if (handleTwoPressed) {
                drawHandle(canvas, lowerHandleY, 0xFFF01414, false);
            } else {
                drawHandle(canvas, lowerHandleY, 0x77F01414, false);
            }
            drawValueLabel(canvas, norTempY, 0xAAFF6414);
        }
        // The held handle is drawn again so it sits on top at full colour. If both handles share a
        // Y, the other one is then redrawn over it, translucent, so both stay visible.
        if (touchedHandle == 1) {
            Paint paintHandle = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintHandle.setColor(0xFF28B4DC);
            lowerHandleY = handleTwoY;
            upperHandleY = handleOneY;
            drawHandle(canvas, handleOneY, 0xFF28B4DC, true);
            if (upperHandleY == lowerHandleY) {
                drawHandle(canvas, lowerHandleY, 0x77F01414, false);
            }
        } else if (touchedHandle == 2) {
            Paint paintHandle = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintHandle.setColor(0xFFF01414);
            upperHandleY = handleOneY;
            lowerHandleY = handleTwoY;
            drawHandle(canvas, handleTwoY, 0xAAF01414, false);
            if (upperHandleY == lowerHandleY) {
                drawHandle(canvas, upperHandleY, 0x7728B4DC, true);
            }
        }

        Paint paintNorTemp = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintNorTemp.setColor(0xFFFF6414);
        if (norTemp != max) {
            canvas.drawCircle(viewWidth / 2, viewHeight - handleSize / 2, handleSize / 2 - handleSize/8, paintNorTemp);
            // The fill runs from norTempY down to the bottom cap, so a smaller norTemp gives a
            // larger norTempY and a shorter fill.
            canvas.drawRect(2 * handleSize + 27 * handleSize / 64, norTempY, viewWidth - 2 * handleSize - 27 * handleSize / 64, viewHeight - handleSize / 2, paintNorTemp);
        }

        // Draws max + 1 ticks, every fifth one longer, at viewHeight - handleSize - i *
        // lengthScale. With viewHeight 500, handleSize 100 and trackLength 350, tick 0 lies at 400
        // and tick 140 at 50, the same Y values onMeasure gives for 0 and max.
        float lengthScale = trackLength / max;
        paint.setShadowLayer(0, 2*density, 3*density, 0xFF666666);
        for (int i = 0; i <= max; i++) {
            int tmTemp = i % 5;
            paint.setColor(0xFF777777);
            if(tmTemp==0){
                canvas.drawLine(2 * handleSize + 5 * handleSize / 16.0f, viewHeight - handleSize - i * lengthScale,
                        2 * handleSize + 8 * handleSize / 16.0f, viewHeight - handleSize - i * lengthScale, paint);
            }else {
                canvas.drawLine(2 * handleSize + 5 * handleSize / 16.0f, viewHeight - handleSize - i * lengthScale,
                        2 * handleSize + 6 * handleSize / 16.0f, viewHeight - handleSize - i * lengthScale, paint);
            }
        }
    }
    /**
     * Forces the view square at the given width, with handleSize a fifth of it. Half a handle is
     * left above the track and a full handle below, so trackLength is viewHeight - 1.5 handleSize.
     * A value v sits at trackLength * (max - v) / max + handleSize / 2, where handleSize / 2 uses
     * integer division. For width 500 this gives handleSize 100 and trackLength 350, so v 70 sits
     * at 225.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wSpace = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = viewWidth = wSpace;
        handleSize = (int) (wSpace * 0.2f);
        setMeasuredDimension(wSpace, wSpace);
        trackLength = viewHeight - handleSize - handleSize / 2;
        norTempY = trackLength * (max - norTemp) / max + handleSize / 2;
        handleOneY = trackLength * (max - valueLow) / max + handleSize / 2;
        handleTwoY = trackLength * (max - valueHigh) / max + handleSize / 2;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch down picks the handle and marks it pressed for a full-colour draw; a touch that
        // misses both handles still sets touchActive.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchedHandle = hitTest(event);
            if (touchedHandle == 1) {
                handleOnePressed = true;
            } else if (touchedHandle == 2) {
                handleTwoPressed = true;
            }
            invalidate();
            mainORPSensor.touchActive = true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (touchedHandle == 1) {

                // A finger at or above half a handle puts the handle at handleSize, and one below
                // viewHeight - handleSize holds it on that line, which maps to 0. In between, the
                // handle follows the finger, and a negative Y leaves it unchanged.
                if (event.getY() >= 0 && event.getY() <= handleSize / 2) {
                    handleOneY = handleSize;
                } else {
                    if (event.getY() > handleSize / 2 && event.getY() <= viewHeight - handleSize) {
                        handleOneY = event.getY();
                    }else if(event.getY() > viewHeight - handleSize){
                        handleOneY = viewHeight - handleSize;
                    }
                }
                // Handle two may never sit below handle one, so dragging handle one above it
                // pushes handle two up along with it; this keeps maxLimit at or above minLimit.
                if (handleTwoY > handleOneY) {
                    handleTwoY = handleOneY;
                }
            } else if (touchedHandle == 2) {
                if (event.getY() >= 0 && event.getY() <= handleSize / 2) {
                    handleTwoY = handleSize;
                } else {
                    if (event.getY() > handleSize / 2 && event.getY() <= viewHeight - handleSize) {
                        handleTwoY = event.getY();
                    }else if(event.getY() > viewHeight - handleSize){
                        handleTwoY = viewHeight - handleSize;
                    }
                }
                // Likewise, dragging handle two below handle one pushes handle one down with it.
                if (handleTwoY > handleOneY) {
                    handleOneY = handleTwoY;
                }
            }

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (touchedHandle != 3) {
                // Each Y becomes a rounded whole number of tenths by the drawHandle formula
                // without its final division by 10; handle one at Y 225 gives 70, which goes to
                // tenthsToRaw. Both limits are rewritten even when only one handle moved.
                mainORPSensor.minLimit = mainORPSensor.tenthsToRaw((int) Math.rint(1.00f * (trackLength - handleOneY+handleSize/2) * max / trackLength));
                mainORPSensor.maxLimit = mainORPSensor.tenthsToRaw((int) Math.rint(1.00f * (trackLength - handleTwoY+handleSize/2) * max / trackLength));
                System.out.println(mainORPSensor.maxLimit+"-"+mainORPSensor.minLimit);
            }
            touchedHandle = 3;
            handleTwoPressed = false;
            handleOnePressed = false;
            // touchActive stays true for one more second after release, cleared on a background
            // thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mainORPSensor.touchActive = false;
                }
            }).start();
        }
        // Every event is consumed, so this view keeps receiving the moves and the release of any
        // gesture that starts on it.
        invalidate();
        return true;
    }
    /**
     * Updates the fill level from the current trackLength. Before the first measure, trackLength
     * is 0, but onMeasure recomputes norTempY from norTemp anyway.
     */
    public void setNorTemp(int temp){
        norTemp = temp;

        norTempY = trackLength * (max - norTemp) / max + handleSize / 2;
        this.refresh();
    }
}
