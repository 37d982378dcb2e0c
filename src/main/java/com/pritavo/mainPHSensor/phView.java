/*
 * Draws a vertical gauge in software: a white tube with tick marks, an orange fill up to a
 * reference level, and two draggable markers whose pixel positions map to a 0..maxTemp scale.
 * onMeasure turns the value fields into Y coordinates, onDraw paints from those coordinates, and
 * onTouchEvent moves one marker while keeping markerY2 at or above markerY1 on screen. On release
 * both positions are converted back to scale units, stored as mainPHSensor thresholds and followed
 * by SensorConnection.sendStatusRequest. mainPHSensor.pendingFlag is set on press and cleared by a
 * background thread one second after release.
 */
package com.pritavo.mainPHSensor;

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
public class phView extends View{
	private int viewWidth = 0;
	/**
	 * One fifth of the view width in pixels, set in onMeasure; nearly every offset is a multiple
	 * of it, so nothing has size before the first measure.
	 */
	private int unit = 0;
	/**
	 * When this equals maxTemp, onDraw skips both markers, the value label and the orange fill.
	 */
	private int norTemp = 0;//标准温度
	/**
	 * Read only in onMeasure to place markerY1 and markerY2; dragging changes the Y fields, not
	 * these.
	 */
	private float value1 = 0;
	private float value2 = 0;
	private String tag = "myView";
	private int viewHeight = 0;
	/**
	 * Pixel height of the scale, viewHeight - unit - unit/2; a 500-pixel width gives unit 100 and
	 * trackLength 350.
	 */
	private float trackLength = 0;
	private float markerY1 = 0, normalMarkerY = 0;
	private float markerY2 = 0;
	private int touchMode = 3;//1: 拖动一 2: 拖动第二 3: 未拖动
	private boolean pressed1 = false;
	private boolean pressed2 = false;
	private int maxTemp = 140;
	private int sampleCount = 0;
	/**
	 * Copies of the marker Y values taken in each onDraw; hitTest reads these, so a press is
	 * tested against the positions last painted.
	 */
	private float sliderY1;
	private float sliderY2;
	/**
	 * Scale relative to a 720-pixel-wide screen, recomputed at the start of every onDraw before
	 * any helper uses it.
	 */
	private float dens = 0;
	public phView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Software rendering is used so the shadow layers set on shape paints are drawn.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	/**
	 * Draws a marker as a shadowed circle, a line back to the tube and its scale value; the left
	 * marker's circle sits at 4.5 units, the right one's at 3.5 units.
	 */
	public void drawMarker(Canvas canvas, float y, int color, Boolean isLeft) {
	    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    paint.setColor(color);
	    this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    paint.setShadowLayer(0.5f * dens, 2f * dens, 3f * dens, 0xff666666);
	    if (isLeft)
	        canvas.drawCircle( 5 * unit / 2  + 2 *unit - 5 * dens , y, unit / 2, paint);
	    else
	        canvas.drawCircle( 5 * unit / 2  + 1 *unit - 5 * dens , y, unit / 2, paint);
	    Paint paint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
	    paint3.setColor(color);
	    paint3.setStrokeWidth(2 * dens);
	    if (isLeft)
	        canvas.drawLine( 3 * unit - 5f * unit / 16f , y, 4 * unit - 5 * dens , y, paint3);
	    else
	        canvas.drawLine( 3 * unit - 5f * unit / 16f , y, 3 * unit - 5 * dens , y, paint3);
	    Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
	    paint2.setColor(0xAAFFFFFF);
	    paint2.setTextSize(40 * dens);
	    DecimalFormat fnum = new DecimalFormat(".0");
	    // Inverts the onMeasure mapping and divides by 10; with unit 100 and trackLength 350, y
	    // 225 gives 175 * 140 / 350 / 10 = 7.0. The ".0" pattern prints 0.5 as ".5".
	    float changeValue = (trackLength - y + unit/2) * maxTemp/ trackLength / 10;
	    String thisValue = fnum.format(changeValue);
	    float markerLength = paint2.measureText("" + thisValue);
	    if (isLeft)
	        canvas.drawText("" + thisValue, 5 * unit / 2  + 2 * unit - markerLength / 2, y + 15 * dens, paint2);
	    else
	        canvas.drawText("" + thisValue, 5 * unit / 2  + 1 * unit - markerLength / 2, y + 15 * dens, paint2);
	}
	/**
	 * Draws the live reading left of the tube: mainPHSensor.phValueFloat divided by 100 with two
	 * decimals, so 712 shows "7.12".
	 */
	public void drawValueLabel(Canvas canvas, float y, int color) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		paint.setShadowLayer(0.5f * dens, 2f * dens, 3f * dens, 0xff666666);
		canvas.drawCircle(3 * unit / 2  - 5 * dens , y, unit / 2, paint);
		Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint2.setColor(0xAAFFFFFF);
		paint2.setTextSize(50 * dens);
		DecimalFormat fnum = new DecimalFormat(".00");
		float changeValue = mainPHSensor.phValueFloat / 100f;
		String thisValue = fnum.format(changeValue);
		float markerLength = paint2.measureText("" + thisValue);
		canvas.drawText("" + thisValue, 3 * unit / 2  - markerLength / 2, y + 15 * dens, paint2);
	}

	/**
	 * Returns 1 for a press at x >= 4 units near marker 1, 2 for x between 3 and 4 units near
	 * marker 2, otherwise 3. The Y band is half a unit either side, so x alone separates the
	 * markers when they overlap.
	 */
	public int hitTest(MotionEvent event) {
		if (event.getX() >= 1 * unit + 3 * unit && event.getY() > sliderY1 - unit/2 && event.getY() < sliderY1 + unit/2)
			return 1;
		else if (event.getX() >= 1 *unit + 2 * unit && event.getX() <= 1 *unit + 3 * unit && event.getY() > sliderY2 - unit/2 && event.getY() < sliderY2 + unit/2)
			return 2;

		return 3;
	}

	public void refresh() {
		postInvalidate();
	}

	  @Override  
	    protected void onDraw(Canvas canvas) {
		    System.out.println("onDrawing...");
		    // A 1080-pixel screen gives dens 1.5.
		    dens = mainPHSensor.screenWidth/ (float)720;
		    Paint paintS = new Paint(Paint.ANTI_ALIAS_FLAG);
		    paintS.setColor(Color.WHITE);
	        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	        paintS.setShadowLayer(0.5f  * dens, 2  * dens, 3  * dens, 0xff666666);
	        paintS.setTextSize(30 * dens);
	        Typeface mFont2 = Typeface.MONOSPACE;
	        paintS.setTypeface(mFont2);
		    // Top cap, tube body and bottom bulb, all in white with a shadow.
		    canvas.drawCircle(viewWidth/2, unit/2f, unit*3f/16f, paintS);
		    canvas.drawRect(2 * unit + 5f * unit / 16f, unit/2f, viewWidth - 2 * unit - 5f * unit / 16f, viewHeight - unit/2, paintS);
		    canvas.drawCircle(viewWidth/2, viewHeight - unit/2, unit/2 - 4 * dens, paintS);
		    //draw slider
			sliderY2 = markerY2;
			sliderY1 = markerY1;
			// A pressed marker is drawn opaque and an idle one translucent.
			if (norTemp != maxTemp) {
				if (pressed1)
					drawMarker(canvas, sliderY1, 0xFF28B4DC, true);
				else
					drawMarker(canvas, sliderY1, 0x7728B4DC, true);
				if (pressed2)
					drawMarker(canvas, sliderY2, 0xFFF01414, false);
				else
					drawMarker(canvas, sliderY2, 0x77F01414, false);
				drawValueLabel(canvas, normalMarkerY, 0xAAFF6414);//draw normal temp marker
			}
			// During a drag the active marker is painted again on top; when both share a Y, the
			// other marker is painted once more afterwards.
			if (touchMode == 1) {
				Paint paintUp = new Paint(Paint.ANTI_ALIAS_FLAG);
				int mcolor = 0xFF28B4DC;
				paintUp.setColor(mcolor);
				sliderY2 = markerY2;
				sliderY1 = markerY1;
				drawMarker(canvas, sliderY1, mcolor, true);
				if (sliderY1 == sliderY2) {
					drawMarker(canvas, sliderY2, 0x77F01414, false);
				}
			}
			else if (touchMode == 2) {
				Paint paintLow = new Paint(Paint.ANTI_ALIAS_FLAG);
				int mcolor = 0xFFF01414;
				paintLow.setColor(mcolor);
				sliderY1 = markerY1;
				sliderY2 = markerY2;
				drawMarker(canvas, sliderY2, 0xAAF01414, false);
				if (sliderY1 == sliderY2) {
					drawMarker(canvas, sliderY1, 0x7728B4DC, true);
				}
			}
			//draw big width line
			Paint paintWa = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintWa.setColor(0xFFFF6414);
			if (norTemp != maxTemp) {
				canvas.drawCircle(viewWidth/2, viewHeight - unit/2, unit/2 - unit/8, paintWa);
				canvas.drawRect(2 * unit + 27 * unit / 64, normalMarkerY, viewWidth - 2 * unit - 27 * unit / 64, viewHeight - unit/2, paintWa);
			}
		    //draw number
			float itemH = trackLength / maxTemp;
	        paintS.setShadowLayer(0 * dens , 2 * dens, 3 * dens, 0xff666666);
			for (int i = 0; i <= maxTemp; i++) {
				int k = i%5;
				paintS.setColor(0xFF777777);
				if (k == 0) {
					canvas.drawLine(2 * unit + 5f * unit / 16f, viewHeight - unit - i * itemH, 2 * unit + 8f * unit / 16f, viewHeight - unit - i * itemH, paintS);
				}
				else {
					canvas.drawLine(2 * unit + 5f * unit / 16f, viewHeight - unit - i * itemH, 2 * unit + 6f * unit / 16f, viewHeight - unit - i * itemH, paintS);
				}
			}
	    }

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			viewWidth = MeasureSpec.getSize(widthMeasureSpec);
			viewHeight = viewWidth;//当宽高一样时，添加下面这行
			unit = (int)(viewWidth * 0.2f);
			setMeasuredDimension(viewWidth, viewHeight);//当宽高一样时，添加此行
			float markerWidth = unit/2;
			trackLength = viewHeight - unit - markerWidth;
			//算Y坐标 值所对应的位置
			normalMarkerY = (maxTemp - norTemp) *trackLength / maxTemp + unit/2;
			markerY1 = (maxTemp - value1) *trackLength / maxTemp + unit/2;
			markerY2 = (maxTemp - value2) *trackLength / maxTemp + unit/2;
		}
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchMode = hitTest(event);
				if (touchMode == 1)
					pressed1 = true;
				else if (touchMode == 2)
					pressed2 = true;
				invalidate();
				mainPHSensor.pendingFlag = true;
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (touchMode == 1) {
					// Y in the top half unit snaps to unit, and Y below viewHeight - unit clamps
					// to it, so the marker stays on the scale.
					if (event.getY() >= 0 && event.getY() <= unit/2) {
						markerY1 = unit;
					}
					else if (event.getY() > unit/2 && event.getY() <= viewHeight - unit) {
						markerY1 = event.getY();
					}
					else if (event.getY() > viewHeight - unit) {
						markerY1 = viewHeight - unit;
					}
					// Marker 2 may not sit lower than marker 1, so dragging one past the other
					// pushes the other along.
					if (markerY2 > markerY1)
						markerY2 = markerY1;
				}
				else if (touchMode == 2) {
					if (event.getY() >= 0 && event.getY() <= unit/2) {
						markerY2 = unit;
					}
					else if (event.getY() > unit/2 && event.getY() <= viewHeight - unit) {
						markerY2 = event.getY();
					}
					else if (event.getY() > viewHeight - unit) {
						markerY2 = viewHeight - unit;
					}
					if (markerY2 > markerY1)
						markerY1 = markerY2;
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (touchMode != 3) {
					// Turns marker Y back into whole scale units (y 225 gives 70). The lower
					// marker becomes minThreshold and the upper one maxThreshold.
					mainPHSensor.minThreshold = mainPHSensor.tenthsToRawReading((int)Math.rint((trackLength - markerY1 + unit/2) * maxTemp / trackLength));
					mainPHSensor.maxThreshold = mainPHSensor.tenthsToRawReading((int)Math.rint((trackLength - markerY2 + unit/2) * maxTemp / trackLength));
					System.out.println(mainPHSensor.maxThreshold + "-" + mainPHSensor.minThreshold );
					SensorConnection.sendStatusRequest();
				}
				// Leaves drag mode so later moves are ignored until the next press.
				touchMode = 3;
				pressed1 = pressed2 = false;
				// clear the pending flag one second after release
				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mainPHSensor.pendingFlag = false;
					}
				}).start();
			}
			// Redraws on every event, and returning true keeps move and up events coming.
			invalidate();
			return true;
		}
		/**
		 * Uses the same mapping as onMeasure; before the first measure trackLength and unit are 0,
		 * so the Y stays 0 until measure recomputes it. refresh posts the redraw, so this can be
		 * called off the UI thread.
		 */
		public void setNorTemp(int getNorTemp) {
			norTemp = getNorTemp;
			normalMarkerY = trackLength * (maxTemp - norTemp) / maxTemp + unit/2;
			refresh();
		}
}
