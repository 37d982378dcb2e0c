/*
 * Draws a square thermometer: a white tube and bulb with a 0–50 degree scale, an orange column for
 * the current reading, and two draggable markers for the low and high limits. It also draws alert
 * text and a small tank diagram from static state in sensingRemote. onMeasure sizes everything
 * from the width and turns the stored settings into y positions, and setTempRange and setNorTemp
 * update those positions and redraw. onTouchEvent picks a target with hitTest and moves a marker
 * while dragging; on release it flags the changed limits and posts message 2 to
 * sensingRemote.timerHandler. sendTempRange sends the flagged limits on a background thread and
 * clears the flags.
 */
package com.pritavo.SensingRemote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;
import java.text.NumberFormat;

@SuppressLint("NewApi")
public class tempView extends View {
	
	/**
	 * Y of the low and high markers as last drawn; onDraw copies them from lowPos and highPos, and
	 * hitTest compares touches against them.
	 */
	private float lowMarkY , highMarkY ;
	// 图片和空间宽度
	private int viewWidth = 0 , cellSize = 0 , temperature = 0;
	// 最小温度和最大温度
	private int minTempSetting = 20 , maxTempSetting = 34 ;
	
	private String tag = "myView";
	
	/**
	 * Set equal to viewWidth in onMeasure, so the view is always square.
	 */
	private int viewHeight = 0 ;
	
	/**
	 * Pixel length of the 0–50 degree scale, which is viewHeight minus one and a half cells; for
	 * example, width 720 gives cellSize 144 and scaleRange 504.
	 */
	private float scaleRange = 0 ;
	
	/**
	 * Y positions of the low limit, the current reading and the high limit. A degree value t sits
	 * at scaleRange*(50-t)/50 + cellSize/2, so higher temperatures get smaller y; with scaleRange
	 * 504 and cellSize 144, 20 degrees maps to 374.4.
	 */
	private float lowPos = 0 , norPos = 0 , highPos = 0 ;
	// 滑块按下状态
	private int touchMode = 3; 
	/**
	 * True while the low marker is held, which makes onDraw draw it opaque instead of translucent.
	 */
	private boolean lowPressed = false;
	private boolean highPressed = false;
	
	/**
	 * Set during a drag that moves the low limit, including when the high marker pushes it; on
	 * release it becomes lowSent.
	 */
	private boolean lowChanged = false ;
	private boolean highChanged = false ;
	
	/**
	 * Limits waiting to be sent; set on release, then read and cleared by sendTempRange.
	 */
	private boolean lowSent = false;
	private boolean highSent = false;
	
	// 屏幕宽度相对720的缩放比例
	private float density = 0 ;
		
	/**
	 * Shared paint whose color onDraw switches between the dragged marker's color and the orange
	 * column color.
	 */
	Paint dotPaint;
	Paint textPaint;
	
	public tempView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A software layer lets the paints' shadow layers render on circles and lines, not only on
		// text.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}
	
	/**
	 * Inverts the position mapping for the low marker: (scaleRange - lowPos +
	 * cellSize/2)*50/scaleRange, rounded. With scaleRange 504, cellSize 144 and lowPos 374.4, this
	 * gives 201.6*50/504 = 20.
	 */
	public int getWarnLTemp(){
		float scaleRange = this.scaleRange ;
		return ((int)Math.rint((scaleRange - lowPos + cellSize/2)*50/scaleRange)) ;
	}
	
	/**
	 * Draws one limit marker at y: a shaded circle, a line from the tube's edge, and the degree
	 * value recovered from y, centered on the circle. pos true places it at about 4.5 cells across
	 * (the low marker's column), and false places it one cell further left (the high marker's);
	 * hitTest uses the same columns.
	 */
	public void drawMarker(Canvas canvas, float y, int color, Boolean pos){
    	Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    	p.setColor(color);
    	setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    	p.setShadowLayer(density*0.5f, density*2.0f, density*3, 0xff666666);
    	//绘制圆圈
    	//获取温度（数值）
    	int temp = (int)Math.rint((scaleRange - y + cellSize/2)*50/scaleRange);
    	if (pos) {
        	canvas.drawCircle(cellSize*5/2 + cellSize*2 - 5*density, y, cellSize/2, p);		
		}
    	else {
        	canvas.drawCircle(cellSize*5/2 + cellSize - 5*density, y, cellSize/2, p);	
		}
    	//绘制连线
    	Paint pheading = new Paint(Paint.ANTI_ALIAS_FLAG);
    	pheading.setColor(color);
    	pheading.setStrokeWidth(2*density);
    	if (pos) {
    		canvas.drawLine(3*cellSize-cellSize*5.0f/16, y, cellSize*4 - 5*density, y, pheading);
		}
    	else {
    		canvas.drawLine(3*cellSize-cellSize*5.0f/16, y, cellSize*3 - 5*density, y, pheading);
		}

    	//重新获取画笔
    	p = new Paint(Paint.ANTI_ALIAS_FLAG);
    	p.setColor(0xaaffffff);
    	p.setTextSize(40*density);
    	// The text width is measured so the label can be centered on the circle's x.
    	float txtLen0 = p.measureText(temp + "℃");
    	if (pos) {
        	canvas.drawText(temp + "℃", cellSize*5/2+cellSize*2 - txtLen0/2, y+15*density, p);
		}
    	else {
        	canvas.drawText(temp + "℃", cellSize*5/2+cellSize - txtLen0/2, y+15*density, p);
		}

    }
		
	/**
	 * Draws the current-reading dot and its line to the left of the tube, then the reading text.
	 * When sensingRemote.validId is set, it also draws alert boxes and a tank diagram at fixed
	 * pixel coordinates that are not scaled by density.
	 */
	public void drawCurrentTemp(Canvas canvas, float y, int color){
		
		NumberFormat nf = new DecimalFormat(".0");
		
    	Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    	p.setColor(color);
    	setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    	p.setShadowLayer(density*0.5f, density*2.0f, density*3, 0xff666666);
    	//绘制连线和圆点
    	canvas.drawLine(cellSize*3/2-5*density, y, cellSize*3-cellSize*2*5.0f/16, y, p);
    	canvas.drawCircle(cellSize*3/2-5*density, y, cellSize*10/25, p);
    	//重新获取画笔
    	p = new Paint(Paint.ANTI_ALIAS_FLAG);
    	p.setColor(0xaaffffff);

    	// temperature is in tenths of a degree: with a valid id, 253 shows as 25.3; otherwise
    	// integer division shows 25 in a larger font.
    	if (sensingRemote.validId) {
    		float tempTxt = temperature;
    		p.setTextSize(30*density);
        	float txtLen = p.measureText(nf.format(tempTxt/10)+"℃");
        	canvas.drawText(nf.format(tempTxt/10)+"℃", cellSize*3/2 - txtLen/2, y+15*density, p);
    	}
    	else {
    		int tempTxt = temperature;
    		p.setTextSize(35*density);
        	float txtLen = p.measureText(tempTxt/10+"℃");
        	canvas.drawText(tempTxt/10+"℃", cellSize*3/2 - txtLen/2, y+15*density, p);    		
		}
    	
		// Status bits used below: 0x08 and 0x04 lower and redden blocks 1 and 2, and 0x02 adds red
		// block 3.
		int status =sensingRemote.sensorStatus;
		if ((sensingRemote.validId)) {
			// displayMode is a bit set, but only one message is shown. The else-if chain picks the
			// lowest set bit, so 0x06 shows the high-temperature message (0x02) and not the
			// refill-timeout one.
			if (sensingRemote.displayMode != 0) {
				textPaint.setColor(0x88ff0000);
				canvas.drawRoundRect(new RectF(80,100, 500, 300), 10, 10, textPaint);
				textPaint.setColor(0xffffffff);
				textPaint.setTextSize(30*density);
				if ((sensingRemote.displayMode & 0x01)==0x01) {
					String message0 ="温度过低";
					canvas.drawText(message0, 110, 220, textPaint);
				} else if ((sensingRemote.displayMode & 0x02)==0x02) {
					String message0 ="温度过高";
					canvas.drawText(message0, 110, 220, textPaint);
				} else if ((sensingRemote.displayMode & 0x04)==0x04) {
					String message0 ="补水超时";
					canvas.drawText(message0, 110, 220, textPaint);
				} else if ((sensingRemote.displayMode & 0x08)==0x08) {
					String message0 ="水位过高";
					canvas.drawText(message0, 110, 220, textPaint);
				} else if ((sensingRemote.displayMode & 0x10)==0x10) {
					String message0 ="水位值错误";
					canvas.drawText(message0, 110, 220, textPaint);
				} else if ((sensingRemote.displayMode & 0x20)==0x20) {
					String message0 ="请检查水泵";
					canvas.drawText(message0, 110, 220, textPaint);
				} else if ((sensingRemote.displayMode & 0x40)==0x40) {
					String message0 ="请检查电源";
					canvas.drawText(message0, 110, 220, textPaint);
				}
			}
			if (status !=0) {
				// The box is drawn once if either probe flag is zero. Probe 1 takes priority for
				// the text, which is drawn at the same spot as any displayMode message.
				if ((sensingRemote.dayWaterFlags[1] == 0) || (sensingRemote.dayWaterFlags[2] == 0)) {
					textPaint.setColor(0x88ff0000);
					canvas.drawRoundRect(new RectF(80,100, 500, 300), 10, 10, textPaint);
					textPaint.setColor(0xffffffff);
					textPaint.setTextSize(30*density);
				}
				if (sensingRemote.dayWaterFlags[1] == 0) {
					String message0 ="请检查探头1";
					canvas.drawText(message0, 110, 220, textPaint);
				} else if (sensingRemote.dayWaterFlags[2] == 0) {
					String message0 ="请检查探头2";
					canvas.drawText(message0, 110, 220, textPaint);
				} 
				textPaint.setColor(0xffffffff);
				if (status!=0) {
					// 开始绘制水箱
		    		int counter[] = {25,25,0};
					// Posts for blocks 1 and 2 along the bottom edge.
					canvas.drawRoundRect(new RectF(90,viewHeight-150,110,viewHeight), 10, 10, textPaint);
					canvas.drawRoundRect(new RectF(240,viewHeight-150,260,viewHeight), 10, 10, textPaint);
					if ((status & 0x08) == 0x08) {
						counter[0] = 0 ;
						textPaint.setColor(0xffff0000);
					}
					else {
						counter[0] = 25 ;
						textPaint.setColor(0xffffffff);
					}
					// Block 1 is white and raised 25 px normally, and red and lowered when bit
					// 0x08 is set.
					canvas.drawRoundRect(new RectF(50,viewHeight-110-counter[0],150,viewHeight-10-counter[0]), 10, 10, textPaint);
					if ((status & 0x04) == 0x04) {
						counter[1] = 0 ;
						textPaint.setColor(0xffff0000);
					}
					else {
						counter[1] = 25 ;
						textPaint.setColor(0xffffffff);
					}
					canvas.drawRoundRect(new RectF(200,viewHeight-110-counter[1],300,viewHeight-10-counter[1]), 10, 10, textPaint);
					if ( (status & 0x02) == 0x02 ) {
						canvas.drawRoundRect(new RectF(90,viewHeight-450,110,viewHeight-300), 10, 10, textPaint);
						counter[2] = 25 ;
						textPaint.setColor(0xffff0000);
						// 水箱上部红色区域
						canvas.drawRoundRect(new RectF(50,viewHeight-410-counter[2],150,viewHeight-310-counter[2]), 10, 10, textPaint);
					}
					
		    		textPaint.setColor(0x882222ff);
		    		textPaint.setTextSize(30*density);
		    		// The labels use their blocks' offsets so they move with the blocks.
		    		canvas.drawText("1", 80, viewHeight-40-counter[0], textPaint);
		    		canvas.drawText("2", 80+150, viewHeight-40-counter[1], textPaint);
		    		if ((status & 0x02)==0x02) {
		    			canvas.drawText("3", 80, viewHeight-340-counter[2], textPaint);
					}
					dotPaint.setColor(0xff00ff00);
					canvas.drawCircle(100, viewHeight-170, 10, dotPaint);
				}

			}
		}

    }
    
	/**
	 * Returns 1 for the low marker's column (x at least 4 cells) within half a cell of lowMarkY,
	 * and 2 for the high marker's column (3 to 4 cells) near highMarkY. It returns 4 for the bulb
	 * square at the bottom center and 3 for anything else, which onTouchEvent treats as no target.
	 * The low test runs first, so it wins at x exactly 4 cells.
	 */
	public int hitTest(MotionEvent event){
			if (event.getX() >= cellSize*4 && event.getY()>(lowMarkY-cellSize/2) && event.getY()<(lowMarkY+cellSize/2)){
				return 1;
			}else if (event.getX()>=cellSize*3 && event.getX()<=cellSize*4 && event.getY()>(highMarkY-cellSize/2) && event.getY()<(highMarkY+cellSize/2)) {
				return 2;
			}else if ((event.getX()>(viewWidth/2-cellSize/2) && event.getX()<(viewWidth/2+cellSize/2))
				&& ((event.getY()>(viewHeight-cellSize/2-cellSize/2)) && (event.getY()<(viewHeight-cellSize/2+cellSize/2))) ) {
				return 4;			
			}
			
			else {
				return 3;
			}
		}
    /**
     * Sends the flagged limits off the UI thread. If both are flagged, they go together through
     * setTemperatureRange with the maximum first; otherwise one goes as a zgwd_max or zgwd_min
     * setting on a further thread. Degree values are recomputed from highPos and lowPos at send
     * time.
     */
    public void sendTempRange(){
    	new Thread(){
    		@Override
    		public void run(){
    			if ((lowSent==true) && (highSent==true)) {
					sensingRemote.remoteClient.setTemperatureRange(
							Integer.toString(((int)Math.rint((scaleRange - highPos + cellSize/2)*50/scaleRange))),
							Integer.toString(((int)Math.rint((scaleRange - lowPos + cellSize/2)*50/scaleRange)))
						);				
				}
    			else if (highSent==true) {
					new Thread(new Runnable(){
						@Override
						public void run() {
							sensingRemote.remoteClient.sendSetting(
									"zgwd_max",
									Integer.toString(((int)Math.rint((scaleRange - highPos + cellSize/2)*50/scaleRange)))
								);		
						}
					}).start();
				}
    			else if (lowSent==true) {
    				new Thread(new Runnable(){
						@Override
						public void run() {
							sensingRemote.remoteClient.sendSetting(
									"zgwd_min",
									Integer.toString(((int)Math.rint((scaleRange - lowPos + cellSize/2)*50/scaleRange)))
								);		
						}
					}).start();
				}
    			// Cleared even when nothing matched, so a later call sends nothing until the next
    			// release sets a flag.
    			lowSent = false;
    			highSent = false;
    		}
    	}.start();  	 	
    }
    
    public void refresh(){
    	invalidate();
    }
    
    /**
     * Stores the settings because onMeasure rebuilds positions from them, so values set before
     * layout, while scaleRange is still 0, take effect once measuring runs.
     */
    public void setTempRange(int min, int max){
    	minTempSetting = min;
    	maxTempSetting = max;
    	lowPos = scaleRange*(50-min)/50 + cellSize/2;
    	highPos = scaleRange*(50-max)/50 + cellSize/2;
    	refresh();
    }
    
    /**
     * temp is in tenths of a degree, and 500 is the top of the 0–50 scale; for example, 250 maps
     * to the scale's midpoint.
     */
    public void setNorTemp(int temp){
    	temperature = temp;
    	norPos = scaleRange*(500-temp)/500 + cellSize/2;
    	refresh();
    }

	/**
	 * Draws back to front: tube and bulb, markers and reading, the dragged marker again, the
	 * orange column, then the scale ticks. The markers, reading and column are skipped when
	 * temperature is 500 or more, that is, 50 degrees or above.
	 */
	@Override
	protected void onDraw(Canvas canvas) 
	{
    	textPaint.setColor(0xffffffff);
    	setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    	textPaint.setShadowLayer(density*0.5f, density*2.0f, density*3, 0xff666666);
    	textPaint.setTextSize(30*density);
    	textPaint.setTypeface(Typeface.MONOSPACE);
    	
    	canvas.drawCircle(viewWidth/2 , cellSize/2.0f, cellSize*3/16.0f, textPaint);
    	canvas.drawRect(cellSize*2 + cellSize*5.0f/16,cellSize/2.0f, viewWidth - (cellSize*2) - cellSize*5.0f/16, viewHeight-cellSize/2, textPaint);
    	canvas.drawCircle(viewWidth/2, viewHeight-cellSize/2, cellSize/2 - 4*density, textPaint);

    	// Recorded here so hitTest tests against what was just drawn.
    	highMarkY = highPos ;
    	lowMarkY = lowPos ;
    	
    	if (temperature<500) {
    		if (lowPressed){
    			drawMarker(canvas, lowPos, 0xff28b4dc, true);		
    		}else {
    			drawMarker(canvas, lowPos, 0x7728b4dc, true);
    		}
    		if (highPressed) {
    			drawMarker(canvas, highPos, 0xfff01414, false);  		
    		}else {
    			drawMarker(canvas, highPos, 0x77f01414, false); 
    		}
        	drawCurrentTemp(canvas, norPos, 0xaaff6414);
		}
    	
    	// The dragged marker is drawn again in a solid color after the normal pass. If both limits
    	// share a y, the other marker is drawn once more after it.
    	if (touchMode == 1){
    		dotPaint.setColor(0xff28b4dc);
    		lowMarkY = lowPos ;
    		drawMarker(canvas, lowPos, 0xff28b4dc, true);
    		highMarkY = highPos ;
    		if (lowMarkY == highMarkY) {
    			drawMarker(canvas, highPos, 0x77f01414, false);
			}
    	}else if (touchMode == 2){
    		dotPaint.setColor(0xfff01414);
    		highMarkY = highPos ;
    		drawMarker(canvas, highPos, 0xaaf01414, false);
    		lowMarkY = lowPos ;
    		if (lowMarkY == highMarkY) {
    			drawMarker(canvas, lowPos, 0x7728b4dc, true);
    		}   		
    	}
    	dotPaint.setColor(0xffff6414);
    	if (temperature<500) 
    	{
        	 // The orange column fills the bulb and rises from the bottom up to norPos.
        	 canvas.drawCircle(viewWidth/2, viewHeight-cellSize/2, cellSize/2-cellSize/8, dotPaint);
        	 //绘制RECT
        	 canvas.drawRect(cellSize*2 + cellSize*27/64,norPos, viewWidth - (cellSize*2) - cellSize*27/64, viewHeight-cellSize/2, dotPaint);
		}    	 
    	 
    	// Tick t sits at viewHeight - cellSize - t*unit, which matches the marker mapping because
    	// viewHeight - cellSize equals scaleRange + cellSize/2. Every fifth tick is longer and
    	// labelled.
    	float unit = scaleRange / 50 ;
    	float offset = 0 ;
    	textPaint.setShadowLayer(0.0f, density*2.0f, density*3, 0xff666666);
    	for (int t=0 ;t<51 ;t=t + 1) 
    	{
			if (t%5==0) {
		    	textPaint.setColor(0xffffffff);
		    	textPaint.setTextSize(20*density);
		    	float txtLen = textPaint.measureText(t + "℃");
		    	offset = t*unit ;
		    	canvas.drawText("" + t, cellSize*2 + cellSize*5.0f/16 - txtLen*2/3, viewHeight-cellSize - offset + 10*density, textPaint);
		            		
				textPaint.setColor(0xff777777);
				canvas.drawLine(cellSize*2 + cellSize*5.0f/16, viewHeight-cellSize-offset, cellSize*2+cellSize*8.0f/16, viewHeight-cellSize-offset, textPaint);
			}else {
            	textPaint.setColor(0xff777777);
            	offset = t*unit ;
				canvas.drawLine(cellSize*2 + cellSize*5.0f/16, viewHeight-cellSize-offset, cellSize*2+cellSize*6.0f/16, viewHeight-cellSize-offset, textPaint);
			}
		}
	}
	
	/**
	 * Ignores the height spec and makes the view square, with cellSize one fifth of the width,
	 * then rebuilds all positions from the stored settings. density scales text and shadows
	 * relative to a 720-pixel screen width.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasuerSpec) 
	{
    	viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
    	viewHeight = viewWidth;
    	cellSize = (int)(viewWidth*0.2f) ;
    	setMeasuredDimension( viewWidth , viewHeight);
    	scaleRange = viewHeight-cellSize-cellSize/2 ;
    	norPos = scaleRange*(500-temperature)/500 + cellSize/2;
    	lowPos = scaleRange*(50-minTempSetting)/50 + cellSize/2;
    	highPos = scaleRange*(50-maxTempSetting)/50 + cellSize/2; 	
    	
    	density = (float)sensingRemote.screenWidth/(float)720;
	}
	
    /**
     * Every event is consumed and followed by a redraw; a gesture's down event picks the target,
     * move events drag, and the up event records the result.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
    	if(event.getAction()==MotionEvent.ACTION_DOWN){
    		touchMode = hitTest(event);
    		if (touchMode==1) {
    			lowPressed = true;
			}else if (touchMode==2) {
				highPressed = true;
			}
    		// 响应点击事件
    		else if (touchMode==4) {
    			// A tap on the bulb posts message 9 to the handler only when the id is valid.
    			if (sensingRemote.validId) {
    				System.out.println("进入数据");
    		  		Message message = new Message(); 
    	    		Bundle bundle = new Bundle(); 
    	    		 // 传数据给Handler 
    	    		bundle.putInt("post", 9); 
    	    		message.setData(bundle); 
    	    		sensingRemote.timerHandler.sendMessage(message);
    			}
			}
    		// Resets the per-gesture change flags so an earlier drag does not count.
    		lowChanged = false ;
    		highChanged = false ;
    	}else if (event.getAction()==MotionEvent.ACTION_MOVE) {
    		if (touchMode==1) {
    			lowChanged = true ;
    			// Drag positions are clamped: the top half-cell snaps to cellSize, and anything
    			// below viewHeight - cellSize is held there. For example, with width 720, y 700
    			// holds the marker at 576, which reads 0 degrees.
    			if ( (event.getY()>=0) && (event.getY()<=cellSize/2)) 
    			{
					lowPos = cellSize ;
				}
    			else if ((event.getY()>(cellSize/2)) && (event.getY()<=(viewHeight-cellSize)))
    			{
    				lowPos = event.getY();
				}
    			else if (event.getY()>viewHeight-cellSize)
    			{
    				lowPos = viewHeight-cellSize ;
				}    			
    			// Keeps highPos at or above lowPos on screen so the high limit never drops below
    			// the low one; a pushed marker is marked as changed too.
    			if (highPos>lowPos) {
    				highPos = lowPos ;
    				highChanged = true ;
				}
    		}
    		else if (touchMode==2) {
    			highChanged = true ;
    			if ( (event.getY()>=0) && (event.getY()<=cellSize/2)) 
    			{
    				highPos = cellSize ;
				}
    			else if ((event.getY()>(cellSize/2)) && (event.getY()<=(viewHeight-cellSize)))
    			{
    				highPos = event.getY();
				}
    			else if (event.getY()>viewHeight-cellSize)
    			{
    				highPos = viewHeight-cellSize ;
				}
    			if (highPos>lowPos) {
    				lowPos = highPos ;
    				lowChanged = true ;
				}
    		}
    	}else if (event.getAction()==MotionEvent.ACTION_UP) {
    		highPressed = false ;
    		lowPressed = false ;
    		
			// Changed limits become pending sends, and message 2 is posted only when at least one
			// is pending.
			if (lowChanged==true) {
				lowSent = true;
				lowChanged = false ;
			}
			if (highChanged==true){
				highSent = true;
				highChanged = false ;
			}
			if (lowSent || highSent) {
				Message message = new Message(); 
	    		Bundle bundle = new Bundle(); 
	    		 // 传数据给Handler 
	    		bundle.putInt("post", 2); 
	    		message.setData(bundle); 
	    		sensingRemote.timerHandler.sendMessage(message);
			}
			// Returns to 3 so onDraw stops redrawing a dragged marker.
			touchMode = 3;
		}
    	refresh();
    	return true;
    }
}
