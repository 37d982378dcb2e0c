/*
 * Draws a square thermometer view with a tube and bulb, a 0–50 degree scale, a column for the
 * current temperature in tenths of a degree, two draggable target handles, and status overlays
 * driven by static fields of sensing. onMeasure sets unitSize and usableHeight, which every
 * position formula depends on, and recomputes the pixel positions from the stored temperatures.
 * During a drag, onTouchEvent moves the handle positions. On release it turns them back into whole
 * degrees and sends them as an 8-byte command. onDraw copies the positions into the fields hitTest
 * reads on the next touch.
 */
package com.pritavo.Sensing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;
import java.text.NumberFormat;

@SuppressLint("NewApi")
public class tempView extends View {
	/**
	 * Both handle y fields are copied from the position fields on each draw, so hitTest compares
	 * touches against where the handles were last painted.
	 */
	private float handleOneY = 0;/*把手一位置，用于触摸判断*/
	private float handleTwoY = 0;/*把手二位置，用于触摸判断*/
	private int viewWidth = 0;/*保存view的宽度*/
	private int unitSize = 0;/*view分割的单位尺寸*/
	private int norTemp = 0;/*当前温度，单位0.1℃*/
	private int targetTempOne = 20;/*目标一温度*/
	private int targetTempTwo = 34;/*目标二温度*/
	private String tag = "myView";/*log tag*/
	private int viewHeight = 0;/*保存view的高度*/
	/**
	 * This is the pixel span from 50 degrees (y = unitSize / 2) down to 0 degrees (y = viewHeight
	 * - unitSize). For a 720 px view, unitSize is 144 and this is 720 - 216 = 504.
	 */
	private float usableHeight = 0;/*移动时最大可用高度*/
	private float handleOnePos = 0;/*目标温度一位置*/
	private float norTempPos = 0;/*当前温度位置*/
	private float handleTwoPos = 0;/*目标温度二位置*/
	private int touchMode = 3;/*触摸事件模式，1为触摸第一个把手，2为触摸第二个把手，3为无效模式，4为触摸中部的模式*/
	private boolean handleOnePressed = false;/*按住第一个把手标志*/
	private boolean handleTwoPressed = false;/*按住第二个把手标志*/
	/**
	 * This is sensing.screenWidth divided by 720 and is recomputed at the start of onDraw. Shadow,
	 * stroke and text sizes are tuned for a 720 px screen and grow or shrink with it. It stays 0
	 * until the first draw.
	 */
	private float scale = 0;/*比例*/
	/*构造函数*/
	public tempView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * With left true, the circle center sits at 4.5 * unitSize, otherwise at 3.5 * unitSize (each
	 * less 5 * scale). These match the x bands that hitTest uses for handles one and two.
	 */
	public void drawHandle(Canvas canvas, float y, int color, Boolean left) {
		int i = 0;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		paint.setColor(color);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);		// 关闭硬件加速
		paint.setShadowLayer(0.5f * scale, 2.0f * scale, 3f * scale, 0xff666666); // 设置阴影
		if (left)
			i = unitSize * 2;
		else
			i = unitSize;
		canvas.drawCircle(i + unitSize * 5 / 2 - 5 * scale, y, unitSize / 2, paint);

		Paint paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintLine.setColor(color);
		paintLine.setStrokeWidth(2 * scale);
		float startx, stopx;
		if (left) {
			startx = unitSize * 3 - unitSize * 5 / 16f;
			stopx = 2 * unitSize * 2 - 5 * scale;
		} else {
			startx = unitSize * 3 - unitSize * 5 / 16f;
			stopx = unitSize * 3 - 5 * scale;
		}
		canvas.drawLine(startx, y, stopx, y, paintLine);


		Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintText.setColor(0xaaffffff);
		paintText.setTextSize(scale * 40);
		// This inverts the position formula. In a 720 px view, y = 374.4 gives (504 - 374.4 + 72)
		// * 50 / 504 = 20, rounded to the nearest degree.
		int norlTempR = (int) Math.rint((usableHeight - y + unitSize / 2) * 50 / usableHeight);
		float wid = paintText.measureText(norlTempR + "℃");
		if (left)
			canvas.drawText(norlTempR + "" + "℃", unitSize * 5 / 2 + unitSize * 2 - wid / 2, y + 15 * scale, paintText);
		else
			canvas.drawText(norlTempR + "" + "℃", unitSize * 5 / 2 + unitSize - wid / 2, y + 15 * scale, paintText);
	}

	/**
	 * Draws the current-reading marker: a line from the tube to a circle at 1.5 * unitSize, with
	 * norTemp (in tenths of a degree) printed on it.
	 */
	public void drawTempLabel(Canvas canvas, float y, int color) {
		NumberFormat df = new DecimalFormat(".0");
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		paint.setColor(color);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);		// 关闭硬件加速
		paint.setShadowLayer(0.5f * scale, 2.0f * scale, 3f * scale, 0xff666666); // 设置阴影

		canvas.drawLine(unitSize * 3 / 2 - 5 * scale, y, 3 * unitSize - unitSize * 2 * 5 / 16f, y, paint);
		canvas.drawCircle(unitSize * 3 / 2 - 5 * scale, y, unitSize * 10 / 25, paint);


		Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintText.setColor(0xaaffffff);
		float wid = 0;
		// With a valid device id or a version byte of at least 9, the reading shows one decimal
		// (365 becomes 36.5℃). Otherwise integer division truncates it (365 becomes 36℃), in a
		// larger font.
		if (sensing.hasValidDeviceId || sensing.versionBytes[2] >= 9) {
			int itemp = norTemp;
			paintText.setTextSize(scale * 30);
			double tp = itemp / 10f;
			wid = paintText.measureText(df.format(tp) + "℃");
			canvas.drawText(df.format(tp) + "℃", unitSize * 3 / 2 - wid / 2, y + 15 * scale, paintText);
		} else {
			paintText.setTextSize(scale * 35);
			int tp = norTemp / 10;
			wid = paintText.measureText(tp + "℃");
			canvas.drawText("" + tp + "℃", unitSize * 3 / 2 - wid / 2, y + 15 * scale, paintText);
		}
	}

	/*判断点击模式，返回初始模式的值*/
	public int hitTest(MotionEvent event) {
		// Regions are tested in order and the first match wins. The x bands for the two handles
		// touch only at 4 * unitSize, where handle one wins. Mode 4 is a unitSize square centered
		// on the bulb.
		if (event.getX() >= 2 * unitSize * 2 && event.getY() > handleOneY - unitSize / 2 && event.getY() < handleOneY + unitSize / 2) {
			return 1;
		} else if (event.getX() >= 3 * unitSize && event.getX() <= 2 * unitSize * 2 && event.getY() > handleTwoY - unitSize / 2 && event.getY() < handleTwoY + unitSize / 2) {
			return 2;
		} else if (event.getX() > viewWidth / 2 - unitSize / 2 && event.getX() < viewWidth / 2 + unitSize / 2
				&& event.getY() > viewHeight - unitSize / 2 - unitSize / 2 && event.getY() < viewHeight - unitSize / 2 + unitSize / 2) {
			return 4;
		} else
			return 3;
	}

	public void refresh() {
		// postInvalidate lets the setters below be called from threads other than the UI thread.
		this.postInvalidate();
	}

	public void setTargetTemps(int one, int two) {
		targetTempOne = one;
		targetTempTwo = two;
		// Whole degrees map linearly onto the tube: 50 lands at unitSize / 2 and 0 at viewHeight -
		// unitSize. Before onMeasure both sizes are 0, so the positions stay at 0 until onMeasure
		// recomputes them from the stored targets.
		handleOnePos = usableHeight * (50 - one) / 50 + unitSize / 2;
		handleTwoPos = usableHeight * (50 - two) / 50 + unitSize / 2;
		refresh();
	}

	/*
	 * 画图函数
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		scale = sensing.screenWidth / 720.0f;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		paint.setColor(0xffffffff);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);		// 关闭硬件加速
		paint.setShadowLayer(0.5f * scale, 2.0f * scale, 3 * scale, 0xff666666); // 设置阴影
		paint.setTextSize(scale * 30);
		paint.setTypeface(Typeface.MONOSPACE);
		canvas.drawCircle(viewWidth / 2, unitSize / 2f, unitSize * 3 / 16f, paint);
		canvas.drawRect(unitSize * 2 + unitSize * 5 / 16f, unitSize / 2f, viewWidth - unitSize * 2 - unitSize * 5 / 16f, viewHeight - unitSize / 2, paint);

		canvas.drawCircle(viewWidth / 2, viewHeight - unitSize / 2, unitSize / 2 - 4 * scale, paint);

		// Records the positions painted in this pass for hitTest.
		handleTwoY = handleTwoPos;
		handleOneY = handleOnePos;
		// At 500 tenths (50.0 degrees) or more, the handles, the reading label and the orange
		// column are all skipped.
		if(norTemp<500){
		if (handleOnePressed)
			drawHandle(canvas, handleOnePos, 0xff28b4dc, true);
		else
			drawHandle(canvas, handleOnePos, 0x7728b4dc, true);
		if (handleTwoPressed)
			drawHandle(canvas, handleTwoPos, 0xfff01414, false);
		else
			drawHandle(canvas, handleTwoPos, 0x77f01414, false);
		drawTempLabel(canvas, norTempPos, 0xaaff6414);
		}
		// The dragged handle is drawn a second time so it sits on top. When both handles share a
		// y, the other handle is drawn again over it.
		if (touchMode == 1) {	//拖动第一个把手时，重画第一个把手，重合时再画第二个把手
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColor(0xff28b4dc);
			handleTwoY = handleTwoPos;
			handleOneY = handleOnePos;
			drawHandle(canvas, handleOneY, 0xff28b4dc, true);
			if (handleOneY == handleTwoY) {
				drawHandle(canvas, handleTwoY, 0x77f01414, false);
			}
		} else if (touchMode == 2) {
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColor(0xfff01414);
			handleOneY = handleOnePos;
			handleTwoY = handleTwoPos;
			drawHandle(canvas, handleTwoY, 0xaaf01414, false);
			if (handleOneY == handleTwoY) {
				drawHandle(canvas, handleOneY, 0x7728b4dc, true);
			}
		}

		Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		p2.setColor(0xffff6414);

		if(norTemp<500){
		canvas.drawCircle(viewWidth / 2, viewHeight - unitSize / 2, unitSize / 2 - unitSize / 8, p2);
		canvas.drawRect(unitSize * 2 + unitSize * 27 / 64, norTempPos, viewWidth - unitSize * 2 - unitSize * 27 / 64, viewHeight - unitSize / 2, p2);
		}
		// This local holds pixels per degree and hides the scale field, so sizes below use
		// this.scale. In a 720 px view it is 504 / 50 = 10.08.
		float scale = (usableHeight / 50);//50为显示最高温度

		paint.setShadowLayer(0, 2f * this.scale, 3 * this.scale, 0xff666666); // 设置阴影
		for (int i = 0; i < 51; i++) {
			// Ticks are measured up from viewHeight - unitSize, the 0 degree position. For
			// example, i = 20 gives y = 720 - 144 - 201.6 = 374.4, the same spot where a 20 degree
			// handle is drawn.
			float ybase = scale * i;
			if (i % 5 == 0) {
				paint.setColor(0xffffffff);
				paint.setTextSize(this.scale * 20);
				/*数值标记*/
				/*刻度温度值显示*/
				float wid = paint.measureText(i + "℃");
				canvas.drawText("" + i, 2 * unitSize + unitSize * 5 / 16f - wid * 2 / 3, viewHeight - unitSize - ybase + 10 * this.scale, paint);
				paint.setColor(0xff777777);
				canvas.drawLine(2 * unitSize + unitSize * 5 / 16f, viewHeight - unitSize - ybase,
						2 * unitSize + unitSize * 8 / 16f, viewHeight - unitSize - ybase, paint);
			} else {
				paint.setColor(0xff777777);
				canvas.drawLine(2 * unitSize + unitSize * 5 / 16f, viewHeight - unitSize - ybase,
						2 * unitSize + unitSize * 6 / 16f, viewHeight - unitSize - ybase, paint);
			}
		}
	
		// The status overlays use fixed pixel coordinates, not scaled ones, and appear only with a
		// valid device id.
		if(sensing.hasValidDeviceId){
		/*-----------协议的错误码显示----------*/
		if (sensing.tempLevel != 0) {
			paint.setColor(0x88ff0000);
			
			RectF rect = new RectF(80, 100, 500, 300);
			canvas.drawRoundRect(rect, 10, 10, paint);
			paint.setColor(0xffffffff);
			paint.setTextSize(30 * this.scale);
		}
		// Only one message is shown: bits are tested from 1 up to 64 and the lowest set bit
		// decides. A higher bit on its own gets the red box but no text.
		if ((sensing.tempLevel & 1) == 1) {
			canvas.drawText("温度过低", 110, 220, paint);
		} else if ((sensing.tempLevel & 2) == 2) {
			canvas.drawText("温度过高", 110, 220, paint);
		} else if ((sensing.tempLevel & 4) == 4) {
			canvas.drawText("补水超时", 110, 220, paint);
		} else if ((sensing.tempLevel & 8) == 8) {
			canvas.drawText("水位过高", 110, 220, paint);
		} else if ((sensing.tempLevel & 16) == 16) {
			canvas.drawText("水位值错误", 110, 220, paint);
		} else if ((sensing.tempLevel & 32) == 32) {
			canvas.drawText("请检查水泵", 110, 220, paint);
		}else if ((sensing.tempLevel & 64) == 64) {
			canvas.drawText("请检查电源"+sensing.retryCount, 110, 220, paint);
		}
		/*-----------探头错误码显示----------*/
		if (sensing.switchLock) {
			// A zero in slot 1 or 2 of tripleBuffer raises the warning box. Probe 1 is reported
			// first when both are zero.
			if (sensing.tripleBuffer[1] == 0 || sensing.tripleBuffer[2] == 0) {
				paint.setColor(0x88ff0000);
				RectF rect = new RectF(80, 100, 500, 300);
				canvas.drawRoundRect(rect, 10, 10, paint);
				paint.setColor(0xffffffff);
				paint.setTextSize(30 * this.scale);
			}
			if (sensing.tripleBuffer[1] == 0) {
				canvas.drawText("请检查探头1", 110, 220, paint);
			} else if (sensing.tripleBuffer[2] == 0) {
				canvas.drawText("请检查探头2", 110, 220, paint);
			}
			paint.setColor(0xffffffff);
			// These are vertical offsets for the three switch caps and their number labels: 0
			// keeps a cap at its base and 25 lifts it 25 px.
			byte aBool[] = {25, 25, 0};
			canvas.drawRoundRect(new RectF(90, viewHeight - 150, 110, viewHeight), 10, 10, paint);
			canvas.drawRoundRect(new RectF(240, viewHeight - 150, 260, viewHeight), 10, 10, paint);
			// If bit 8 of protocolTag is set, switch 1's cap is drawn red at its base; if clear,
			// white and lifted. Bit 4 does the same for switch 2.
			if ((sensing.protocolTag & 8) == 8) {
				aBool[0] = 0;
				paint.setColor(0xffff0000);
			} else {
				aBool[0] = 25;
				paint.setColor(0xffffffff);
			}
			canvas.drawRoundRect(new RectF(50, viewHeight - 110 - aBool[0], 150, viewHeight - 10 - aBool[0]), 10, 10, paint);
			if ((sensing.protocolTag & 4) == 4) {
				aBool[1] = 0;
				paint.setColor(0xffff0000);
			} else {
				aBool[1] = 25;
				paint.setColor(0xffffffff);
			}
			canvas.drawRoundRect(new RectF(200, viewHeight - 110 - aBool[1], 300, viewHeight - 10 - aBool[1]), 10, 10, paint);
			// Bit 2 adds a third stem and cap 300 px higher, which is always red and lifted.
			if ((sensing.protocolTag & 2) == 2) {
				canvas.drawRoundRect(new RectF(90, viewHeight - 450, 110, viewHeight - 300), 10, 10, paint);
				aBool[2] = 25;
				paint.setColor(0xffff0000);
				canvas.drawRoundRect(new RectF(50, viewHeight - 410 - aBool[2], 150, viewHeight - 310 - aBool[2]), 10, 10, paint);
			}
			
			paint.setColor(0x882222ff);
			paint.setTextSize(30 * this.scale);
			canvas.drawText("1", 80, viewHeight - 40 - aBool[0], paint);
			canvas.drawText("2", 230, viewHeight - 40 - aBool[1], paint);
			if ((sensing.protocolTag & 2) == 2)
				canvas.drawText("3", 80, viewHeight - 340 - aBool[2], paint);
			
			// For hardwareType 1, revision 1 or 2 puts a green dot above switch 1 or switch 2.
			// Other revisions draw nothing.
			if (sensing.hardwareType == 1) {
			switch (sensing.hardwareRev) {
			case 1:
				p2.setColor(0xff00ff00);
				canvas.drawCircle(100, viewHeight - 170, 10, p2);
				break;
			case 2:
				p2.setColor(0xff00ff00);
				canvas.drawCircle(250, viewHeight - 170, 10, p2);
				break;
			default:
				break;
			}
			}	
		}
		}
	}

	/*处理尺寸*/
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is taken from the width spec and the height spec is ignored, so the view is
		// square.
		viewWidth = viewHeight = MeasureSpec.getSize(widthMeasureSpec);
		unitSize = (int) (0.2f * viewWidth);
		setMeasuredDimension(viewWidth, viewHeight);
		usableHeight = viewHeight - unitSize - unitSize / 2;
		// norTemp is in tenths of a degree, hence 500 in place of 50. In a 720 px view, 365 gives
		// 504 * 135 / 500 + 72 = 208.08.
		norTempPos = usableHeight * (500 - norTemp) / 500 + unitSize / 2;
		handleOnePos = usableHeight * (50 - targetTempOne) / 50 + unitSize / 2;
		handleTwoPos = usableHeight * (50 - targetTempTwo) / 50 + unitSize / 2;
	}

	/*触摸反馈*/
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The mode is picked once on touch down, and later moves and the release act only on that
		// mode.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchMode = hitTest(event);
			if (touchMode == 1)
				handleOnePressed = true;
			else if (touchMode == 2)
				handleTwoPressed = true;
			invalidate();
			// sleeping stays true from touch down until about one second after release, when the
			// thread started below clears it.
			sensing.sleeping = true;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (touchMode == 1) {
				// A negative y leaves the position unchanged, and a y past viewHeight - unitSize
				// clamps to that bottom mark. A y from 0 to unitSize / 2 puts the handle at
				// unitSize.
				if (event.getY() < 0 || event.getY() > unitSize / 2) {
					if (event.getY() > unitSize / 2 && event.getY() <= viewHeight - unitSize)
						handleOnePos = event.getY();
					else if (event.getY() > viewHeight - unitSize)
						handleOnePos = viewHeight - unitSize;
				} else
					handleOnePos = unitSize;

				// This keeps handle two at or above handle one on screen, so its temperature never
				// falls below handle one's. Dragging one past two pushes two along with it.
				if (handleTwoPos > handleOnePos)
					handleTwoPos = handleOnePos;
			} else if (touchMode == 2) {
				if (event.getY() < 0 || event.getY() > unitSize / 2) {
					if (event.getY() > unitSize / 2 && event.getY() <= viewHeight - unitSize)
						handleTwoPos = event.getY();
					else if (event.getY() > viewHeight - unitSize)
						handleTwoPos = viewHeight - unitSize;
				} else
					handleTwoPos = unitSize;
				// This is the mirror rule: dragging handle two below handle one pulls handle one
				// down with it.
				if (handleTwoPos > handleOnePos)
					handleOnePos = handleTwoPos;
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// A press that started on the bulb sends both commands and sets dataReady, but only
			// with a valid device id. Where the finger is released is not checked.
			if (touchMode == 4) {
				if(sensing.hasValidDeviceId){
				System.out.println("CLICK_ON_MIDDLE");
				sensing.sendTypedMessage(2, 3);
				sensing.connection.sendFrame(new byte[]{'R', 'A', 'C', 0, 0},5);
				sensing.dataReady = true;
				}
			}else if(touchMode != 3){
				byte[] sendMessage = new byte[8];
				sendMessage[0] = 'A';
				sendMessage[1] = 't';
				// The same inverse as drawHandle turns each handle position into whole degrees, so
				// the sent values match the numbers shown on the handles.
				sendMessage[2] = (byte) Math.rint((usableHeight - handleOnePos + unitSize / 2) * 50 / usableHeight);
				sendMessage[3] = (byte) Math.rint((usableHeight - handleTwoPos + unitSize / 2) * 50 / usableHeight);
				sendMessage[4] = 0;
				sendMessage[5] = 0;
				sendMessage[6] = 0;
				sendMessage[7] = 0;
				SensingTcpClient.sendCommand(sendMessage);
			}
	
			touchMode = 3;
			handleOnePressed = false;/*松手后还原*/
			handleTwoPressed = false;/*松手后还原*/
			// sleeping is cleared after a one-second sleep on a separate thread, so the UI thread
			// is not blocked.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					sensing.sleeping = false;
				}
			}).start();
		}
		// Every event triggers a redraw and is consumed, so the view keeps receiving the rest of
		// the gesture.
		this.invalidate();
		return true;
	}

	public void setNorTemp(int temp) {
		this.norTemp = temp;
		// This uses the same tenths-of-a-degree mapping as onMeasure.
		norTempPos = usableHeight * (500 - temp) / 500 + unitSize / 2;
		refresh();
	}
}
