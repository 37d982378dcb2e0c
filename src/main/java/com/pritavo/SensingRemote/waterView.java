/*
 * Fills the view with a background color and a translucent band at the bottom: blue over the lower
 * half when the water state is normal, red over the lower third otherwise. setWaterState stores
 * the state and requests a redraw through postInvalidate, which may be called from threads other
 * than the UI thread.
 */
package com.pritavo.SensingRemote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

@SuppressLint("NewApi")
public class waterView extends View {
	
	// 图片和空间宽度
	private int viewWidth = 0;
	
	private String tag = "myView";
	
	private int viewHeight = 0 ;
	
	private float startLevel = 0 , endLevel = 0 , animLevel = 0, animOffset = 0;
	
	private boolean animating = false ;
	
	private boolean waterNormal = true ;
	
	/**
	 * Shadow size factor, the view width relative to 360 pixels, set in onMeasure.
	 */
	private float scale = 0 ;
	
	public waterView(Context context, AttributeSet attrs) {
		super(context, attrs);
    	// A software layer lets the band's shadow layer render on a rectangle.
    	setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public void postRefresh(){
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{
    	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    	paint.setColor(0xff829cd0);
    	
    	canvas.drawRect(0,0,viewWidth, viewHeight, paint);
    	
    	paint.setShadowLayer(20*scale, 2*scale, 5*scale, 0xff666666);
    	
    	if (waterNormal) {
    		paint.setColor(0x77036eb8);
			canvas.drawRect(0, 1*viewHeight/2, viewWidth, viewHeight, paint);
		}else {
			paint.setColor(0x44f01414);
			canvas.drawRect(0, 2*viewHeight/3, viewWidth, viewHeight, paint);
			
		}
	
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasuerSpec) 
	{
    	viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
    	viewHeight = View.MeasureSpec.getSize(heightMeasuerSpec);
    	setMeasuredDimension( viewWidth , viewHeight);
    	
    	scale = viewWidth/(float)360 ;

	}
	
	public void setWaterState(boolean state){
		waterNormal = state;
		postRefresh();
	}
	
	

}
