/*
 * Draws a horizontal calibration scale: a gray line, a gray circle for each calibration point from
 * calibrationActivity, a blue circle for mainORPSimpleSensor.rawValue and a yellow circle for
 * controlRaw. Positions run from the right edge, with x = width - raw*size. onMeasure sets size to
 * width/1024 and makes the view a quarter as tall as it is wide. refresh uses postInvalidate, so
 * it can be called from threads other than the UI thread.
 */
package com.pritavo.mainORPSimpleSensor;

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
public class calibrationView extends View {

	private int 	width   	= 0;
	private int 	height  	= 0;
	private float 	size 		= 0;
	private String 	tag 		= "myView";
	private int 	w           = 0;
	private int  	touch    	= 0;
	private float 	 unit   	= 0;  

	public calibrationView(Context context, AttributeSet attrs){  
		super(context, attrs);  
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	public void refresh(){
		this.postInvalidate();
	}

	@Override  
	protected void onDraw(Canvas canvas) {  

		// Text scales against a 720-pixel-wide reference screen; a screenWidth of 1080 gives a
		// unit of 1.5 and 37.5-pixel labels.
		unit = (float)mainORPSimpleSensor.screenWidth/720;
		Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
		Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);  
		Paint paint3 = new Paint(Paint.ANTI_ALIAS_FLAG); 
		Paint paint4 = new Paint(Paint.ANTI_ALIAS_FLAG); 
		Paint paint5 = new Paint(Paint.ANTI_ALIAS_FLAG); 
		paint1.setColor(Color.WHITE);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		paint1.setColor(0xffC9C9C9);
		paint1.setStrokeWidth(10);
        paint2.setColor(Color.RED);
        paint3.setColor(Color.parseColor("#4c7aae"));
        paint4.setColor(0xffFFFF00);
        canvas.drawLine(0,100,width,100,paint1);
        paint5.setTextSize(25*unit);
        paint5.setStyle(Paint.Style.FILL);
        paint5.setColor(Color.parseColor("#4c7aae"));
        // Each point shows its target mV above the line at y 60 and its raw value below it at y
        // 170, both shifted left of the circle by a measured text width.
        for(int i=0;i<calibrationActivity.pointCount;i++){
       	final DecimalFormat df   = new DecimalFormat(".00");
       	final DecimalFormat df_R = new DecimalFormat(".0");
       	String num = calibrationActivity.targetMv[i]+"";
       
        	float txtLen = 	paint1.measureText(""+num);
        	canvas.drawText(""+num, width-(calibrationActivity.rawPoints[i]*size+txtLen), 60,paint5); 
        	canvas.drawText(""+calibrationActivity.rawPoints[i], width-(calibrationActivity.rawPoints[i]*size+txtLen), 170,paint5); 
        	canvas.drawCircle(width-calibrationActivity.rawPoints[i]*size, 100,  20, paint1);
        }
        // Control is drawn last with the smallest radius, so it stays visible when it overlaps the
        // current value.
        canvas.drawCircle(width-mainORPSimpleSensor.rawValue*size, 100,  17, paint3);        
        canvas.drawCircle(width-mainORPSimpleSensor.controlRaw*size, 100,  13, paint4);
	}  

	@Override  
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
		width  = (int) MeasureSpec.getSize(widthMeasureSpec);   
		height = width/4;
		w	   = (int) (width * 0.2f);
		// Raw 0 sits at the right edge and 1024 at the left; at a width of 1024 pixels, raw 512
		// falls at x 512.
		size = (float)(width/1024.0f);
		setMeasuredDimension(width, height);

	}

	//设置本控件的响应触摸式屏事件
	@Override
	public boolean onTouchEvent(MotionEvent event) {  
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			touch = 3;
			break;			
		} 
		invalidate(); 
		return true;  
	}
}
