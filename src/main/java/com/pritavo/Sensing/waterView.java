/*
 * Paints a water-level panel: a solid background with a shadowed, tinted overlay. When waterState
 * is true the overlay is blue over the bottom half; when false it is red over the bottom third.
 * setWaterState stores the flag and posts a redraw, so it can be called off the UI thread.
 */
package com.pritavo.Sensing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

@SuppressLint("NewApi")
public class waterView extends View {
	private int viewWidth = 0;/*保存view的宽度*/
	private String tag = "myView";/*log tag*/
	private int viewHeight = 0;/*保存view的高度*/
	private float scale = 0;/*比例*/


	private float levelA = 0;
	private float levelB = 0;
	private float levelC = 0;
	private float levelD = 0;
	private boolean flagA = false;
	private boolean waterState = true;/*判断高低水位值*/

	/*构造函数*/
	public waterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public void refresh() {
		this.postInvalidate();
	}


	/*
	 * 画图函数
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);		// 关闭硬件加速
		paint.setColor(0xff829cd0);
		canvas.drawRect(0, 0, viewWidth, viewHeight, paint);

		paint.setShadowLayer(20 * scale, 2f * scale, 5f * scale, 0xff666666); // 设置阴影
		if (waterState) {/*水位高*/
			paint.setColor(0x77036eb8);
			canvas.drawRect(0, viewHeight * 1 / 2, viewWidth, viewHeight, paint);
		} else {
			paint.setColor(0x44f01414);
			canvas.drawRect(0, viewHeight * 2 / 3, viewWidth, viewHeight, paint);
		}
	}



	/*处理尺寸*/
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(viewWidth, viewHeight);
		// Shadow sizes are tuned for a 360 px wide view and scale with the actual width. scale
		// stays 0 until the first measure.
		scale = viewWidth / 360.0f;
	}

	public void setWaterState(boolean waterState) {
		this.waterState = waterState;
		refresh();
	}
}
