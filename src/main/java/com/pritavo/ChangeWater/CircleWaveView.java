/*
 * Draws a circular dial with two animated cosine-wave fills behind a ring mask, a 24-hour progress
 * arc, status or next-mission text, and up to six time badges. On attach, a WaveTicker starts;
 * every 16 ms it recomputes the water level from progress, rebuilds both wave paths and
 * invalidates, and detaching removes it. onMeasure sets viewWidth, viewHeight, radius and density,
 * which both the path building and onDraw rely on. setMissionTime swaps in the mission array and
 * recolors the waves, and onDraw chooses its text from that array and from static fields on
 * changeWater. Saved instance state keeps only progress.
 */
package com.pritavo.ChangeWater;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.pritavo.mainControllerDosing.R;
import attrs.CircleWaveViewStyleable;

public class CircleWaveView extends View {

	// ---------------------水bo start--------------------------//
	private int waveOffsetY;
	// 波形路径
	private Path frontPath = new Path();
	private Path backPath = new Path();
	// 画笔
	private Paint frontPaint = new Paint();
	private Paint backPaint = new Paint();

	private WaveTicker ticker;

	/**
	 * These alphas replace the alpha byte of the wave colors in initPaints, so only these values
	 * set wave opacity.
	 */
	private final int frontAlpha = 80;
	private final int backAlpha = 50;
	private final int defaultWaveColor = 0x77673AB7;
	private final int defaultWaveTint = 0x77673AB7;

	private final int activeColor = 0x663F51B5;
	private final int idleColor = 0x66ffffff;

	private final int defaultRingColor = 0xff2196F3;// 外环颜色
	private final int defaultTrackColor = 0xffbdbdbd;// 指定器颜色
	private final int defaultProgress = 75;// 进度，波的高度

	// ---------------------水bo end--------------------------//

	private int frontColor;// 前进波的颜色
	private int backColor;// 后退波的颜色
	private int ringColor;
	private int trackColor;
	private int progress;
	private int unusedCounter = 0;

	/**
	 * Pixels per unit of the loop variable: with waveStep 0.5 the samples sit 75 px apart, and one
	 * cosine cycle spans about 942 px.
	 */
	private final int wavePeriod = 150;
	private final int waveAmplitude = 10;

	private final float waveStep = 0.5f;
	/**
	 * Sampling runs 75 px past the right edge so the last segment reaches it.
	 */
	private final float overscan = 75.0f;

	public void postRedraw() {
		postInvalidate();
	};

	/**
	 * The back wave starts 4 radians ahead and both advance by the same step, so the gap between
	 * the two waves stays constant.
	 */
	private float frontPhase = 0, backPhase = 4;
	private float phaseSpeed = 0.05f;

	/**
	 * Minutes since midnight; sets the arc sweep and which slot counts as still ahead today.
	 */
	private float timeMinutes = 0f;// 0-24*60

	/**
	 * Replaced wholesale by setMissionTime and read by position in onDraw: 0-5 enable slots, i+12
	 * marks slot i as run, 6 and 7 choose the day text, 8 the wave color, and 10, 11, 18, 20, 21
	 * are shown as seconds.
	 */
	private int[] missionSlots = new int[30]; // 任务数据，index 0-5 对应每4小时的时间点

	public CircleWaveView(Context context, AttributeSet attrs) {
		// A software layer lets the shadow layer set on the badge paint in onDraw render on
		// shapes, not just text.
		this(context, attrs, R.attr.waveViewStyle);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public CircleWaveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Resources.Theme theme = context.getTheme();

		TypedArray a;
		// Attributes are read by position 0-4 from this id array, so the order of styleableIds
		// must match the reads below.
		a = theme.obtainStyledAttributes(attrs, CircleWaveViewStyleable.styleableIds,
				defStyle, 0);

		fivePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				5, context.getResources().getDisplayMetrics());

		frontColor = a.getColor(0, defaultWaveColor);
		backColor = a.getColor(2, defaultWaveTint);
		ringColor = a.getColor(1, defaultRingColor);
		trackColor = a.getColor(3, defaultTrackColor);
		progress = a.getInt(4, defaultProgress);
		// Runs the read value through the upper clamp at 100.
		setProgress(progress);

		initPaints();
	}

	// 绘制波形区域
	private void buildWavePaths() {
		// Both paths are rebuilt from scratch on every tick; each starts at the bottom-left corner
		// (viewHeight/2 + radius), traces cosine samples at waveOffsetY within ±10 px, then drops
		// to the bottom-right corner, and the fill closes back to the start. For example, x = 0.5
		// lands at 75 px with y = waveOffsetY + cos(phase + 0.5) * 10.
		frontPath.reset();
		backPath.reset();

		// 获得波初相位值
		getWaveOffset();

		// 前进波路径
		frontPath.moveTo(0, viewHeight / 2 + radius);

		for (float x = 0; x * wavePeriod <= getRight() + overscan; x += waveStep) {
			// 前进波
			frontPath.lineTo(x * wavePeriod,
					waveOffsetY + (float) (Math.cos(frontPhase + x) * waveAmplitude));

		}

		frontPath.lineTo(getRight(), viewHeight / 2 + radius);


		// 后退波路径
		backPath.moveTo(0, viewHeight / 2 + radius);
		for (float x = 0; x * wavePeriod <= getRight() + overscan; x += waveStep) {
			// 后退波
			backPath.lineTo(x * wavePeriod,
					waveOffsetY + (float) (Math.cos(backPhase + x) * waveAmplitude));

		}

		backPath.lineTo(getRight(), viewHeight / 2 + radius);

	}

	// 推进两条波的相位
	private void getWaveOffset() {
		// Each call adds 0.05 rad to both phases; at one call per 16 ms tick, a full 2π shift
		// takes about 126 ticks, roughly two seconds.
		if (backPhase > Float.MAX_VALUE) {
			backPhase = 0;
		} else {
			backPhase = backPhase + phaseSpeed;
		}

		if (frontPhase > Float.MAX_VALUE) {
			frontPhase = 0;
		} else {
			frontPhase = frontPhase + phaseSpeed;
		}
	}

	/**
	 * Set in onMeasure as width / 360; scales the strokes, text and badge sizes.
	 */
	private float density;

	/**
	 * Calling this method will initialize the paints and alphs of the water
	 */
	private void initPaints() {
		// setAlpha must follow setColor, because setColor also sets alpha from the color.
		frontPaint.setColor(frontColor);
		frontPaint.setAlpha(frontAlpha);
		frontPaint.setStyle(Paint.Style.FILL);
		frontPaint.setAntiAlias(true);

		backPaint.setColor(backColor);
		backPaint.setAlpha(backAlpha);
		backPaint.setStyle(Paint.Style.FILL);
		backPaint.setAntiAlias(true);
	}

	public void setCurrentTime(int curHour, int curMinute) {
		// E.g. 14:30 gives 870; the value is not range-checked.
		timeMinutes = curHour * 60 + curMinute;
		// Invalidate for redraw
		postRedraw();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A new ticker is posted on each attach; because it reposts itself, only the
		// removeCallbacks in onDetachedFromWindow stops the loop.
		post(ticker = new WaveTicker());
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		removeCallbacks(ticker);
	}

	private int centerX = 0, centerY = 0;

	private int fivePx = 0;

	private float innerRadius = 0f;

	private float radius = 0f;

	private int viewWidth = 0;

	private int viewHeight = 0;

	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The back wave is drawn first so the front wave overlays it.
		canvas.drawPath(backPath, backPaint);
		canvas.drawPath(frontPath, frontPaint);

		Paint paint = new Paint();
		paint.setColor(ringColor);
		paint.setAntiAlias(true);

		canvas.save();
		Path darkAreas = new Path(); // mask path around the circle
		darkAreas.reset();
		// With EVEN_ODD, the area covered by both the oval and the rectangle is left unfilled, so
		// the ring color paints everything except a circular hole and hides the waves outside it.
		darkAreas.setFillType(Path.FillType.EVEN_ODD);
		paint.setStyle(Paint.Style.FILL);

		RectF rect = new RectF();

		// 画外圆范围
		rect.set((viewWidth - innerRadius) / 2, (viewHeight - innerRadius) / 2,
				viewWidth / 2 + radius, viewHeight / 2 + radius);


		// add circular hole to mask path
		darkAreas.addOval(rect, Path.Direction.CCW);

		// add rectangle to path
		rect.set(0, 0, viewWidth, viewHeight);
		darkAreas.addRoundRect(rect, 0, 0, Path.Direction.CW);

		canvas.drawPath(darkAreas, paint);
		canvas.restore();

		Paint pText = new Paint(Paint.ANTI_ALIAS_FLAG);
		pText.setTypeface(Typeface.SANS_SERIF);

		RectF oval3 = new RectF(centerX - radius, centerY - radius, centerX
				+ radius, centerY + radius);

		pText.setStyle(Paint.Style.FILL);
		pText.setStrokeWidth(4 * density);
		pText.setStyle(Paint.Style.STROKE);
		pText.setColor(0xff72D572);
		// The green arc starts at 12 o'clock (-90°) and sweeps timeMinutes/1440 of a turn; e.g.
		// 06:00 (360 minutes) sweeps 90°. The white arc drawn next covers the rest of the circle.
		canvas.drawArc(oval3, -90, timeMinutes * 360 / (24 * 60), false, pText);

		pText.setStrokeWidth(4 * density);
		pText.setColor(0xffffffff);
		canvas.drawArc(oval3, timeMinutes * 360 / (24 * 60) - 90, 360- timeMinutes * 360 / (24 * 60), false, pText);

		pText.setStyle(Paint.Style.FILL);
		pText.setColor(0xff72D572);
		pText.setColor(0xffffffff);
		pText.setTypeface(Typeface.SANS_SERIF);
		pText.setTextSize(25 * density);

		Paint.FontMetricsInt fontMetrics = pText.getFontMetricsInt();
		// Subtracting the font's top and bottom metrics centers the text vertically in the dial.
		float baseline = (oval3.bottom + oval3.top - fontMetrics.bottom - fontMetrics.top) / 2;

		pText.setTextAlign(Paint.Align.CENTER);

		// Pump status goes 120 px above center; the checks run in order, so the first of
		// inPumpState, outPumpState, atoPumpState equal to 1 decides the text.
		if(changeWater.inPumpState==1){
			canvas.drawText((String) (getResources().getString(R.string.addwater)), oval3.centerX(), baseline-120, pText);			
		}else if(changeWater.outPumpState==1){
			canvas.drawText((String) (getResources().getString(R.string.drained)), oval3.centerX(), baseline-120, pText);						
		}else if(changeWater.atoPumpState==1){
			canvas.drawText((String) (getResources().getString(R.string.atoing)), oval3.centerX(), baseline-120, pText);						
		}
		
		// stateCode picks the center text: 1 shows slots 11/10 in seconds; 2, 12 and 6 show slot
		// 18 plus slots 21/20; 9 and 4 show fixed messages; any other state shows the next
		// scheduled mission.
		if (changeWater.stateCode == 1) {
			canvas.drawText(missionSlots[11] + "s/" + missionSlots[10] + "s" ,oval3.centerX(), baseline + 40*density, pText);
		}else{
			if (changeWater.stateCode == 2||changeWater.stateCode == 12||changeWater.stateCode == 6) {
				canvas.drawText(missionSlots[18] + "s" ,oval3.centerX(), baseline + 40*density, pText);
				canvas.drawText("+" + missionSlots[21] + "s/" + missionSlots[20] + "s" ,oval3.centerX(), baseline + 80*density, pText);

			} else if (changeWater.stateCode == 9) {
				canvas.drawText("换水前补水中" ,oval3.centerX(), baseline, pText);

			} else if (changeWater.stateCode == 4) {
				canvas.drawText("任务出错" ,oval3.centerX(), baseline , pText);

			} else {
				String testDrawTime = "";
				String firstDrawTime = "";
				String testDrawDate = "";

				boolean isTodaySmartTime = false;
				// Finds the first enabled slot that starts strictly after now; e.g. at 10:00 (600)
				// with slots 2 and 4 enabled, 480 is not later but 960 is, giving "16:00".
				for (int i = 0; i < 6; i++) {
					if (missionSlots[i] == 1) {
						if (i * 60 * 4 > (timeMinutes)) {
							testDrawTime = ((i * 4 < 10) ? ("0") : ("")) + (i * 4) + (":00");
							isTodaySmartTime = true;
							break;
						}
					}
				}

				// The earliest enabled slot of the day, used when the next run falls on a later
				// day.
				for (int i = 0; i < 6; i++) {
					if (missionSlots[i] == 1) {
						firstDrawTime = ((i * 4 < 10) ? ("0") : ("")) + (i * 4) + (":00");
						break;
					}
				}

				// Week mode: cycleDay must be 1-7, and any other value returns before the badges
				// are drawn. Index cycleDay-1 is today, the loop from cycleDay scans the rest of
				// this week, and the wrap-around loop from 0 gives Sunday its own text.
				if (changeWater.extendedMode == 1) {
					if (changeWater.cycleDay > 7 || changeWater.cycleDay <= 0) {
						return;
					}
					if (changeWater.weekSchedule[changeWater.cycleDay - 1] == 1 && isTodaySmartTime == true) {
						testDrawDate = getResources().getString(R.string.todayat);
					} else {
						for (byte i = (byte) (changeWater.cycleDay); i < 7; i = (byte) (i + 1)) {

							if (changeWater.weekSchedule[i] == 1) {
								testDrawDate = "本周" + i + "于";
								break;
							}
						}
						if (testDrawDate == "") {
							for (byte i = 0; i < 7; i = (byte) (i + 1)) {
								if (changeWater.weekSchedule[i] == 1) {
									if (i == 0) {
										testDrawDate = "周日于";
									} else {
										testDrawDate = "下周" + i + "于";
									}

									break;
								}
							}
						}
						testDrawTime = firstDrawTime;
					}
				} else {
					// Day mode: slot 7 equal to 0 means today if a later slot exists; otherwise
					// slot 6 chooses tomorrow or slot 6 + 1 days later. Slot 7 equal to 1 means
					// tomorrow, and any other value means that many days later.
					if (missionSlots[7] == 0) {
						if (isTodaySmartTime == false) {
							if (missionSlots[6] == 0) {
								testDrawDate = getResources().getString(R.string.tomorrow);
							} else {
								testDrawDate = (missionSlots[6] + 1)
										+ getResources().getString(R.string.daylater) + " ";
							}
						} else {
							testDrawDate = getResources().getString(R.string.todayat);
						}

					} else if (missionSlots[7] == 1) {
						testDrawDate = getResources().getString(R.string.tomorrow);
					} else {
						testDrawDate = (missionSlots[7]) + getResources().getString(R.string.daylater)
								+ " ";

					}
					// Today's later slot is used only when the mission is today; otherwise the
					// day's earliest slot applies.
					testDrawTime = (isTodaySmartTime && missionSlots[7] == 0) ? testDrawTime : firstDrawTime;
				}
				// Shown only when workMode is 1 and both the date and time parts are set;
				// otherwise the no-mission text appears.
				if (testDrawTime != "" &&testDrawDate!=""&& changeWater.workMode == 1) {
					canvas.drawText(testDrawDate+testDrawTime, oval3.centerX(), baseline , pText);
					String toshwo = "";
					if (changeWater.totalSlots > 1) {
						toshwo = getResources().getString(R.string.changefor) + missionSlots[10] + "s x" + changeWater.totalSlots;
					} else {
						toshwo = getResources().getString(R.string.changefor) + missionSlots[10] + "s";
					}
					canvas.drawText(toshwo,oval3.centerX(), baseline + 40*density, pText);

				} else {
					canvas.drawText(getResources().getString(R.string.nomission), oval3.centerX(), baseline, pText);

				}
			}
		}

		// ----------------绘制圆圈按钮----------------//

		for (int i = 0; i < 6; i++) {
			if (missionSlots[i] != 0) {
				// A badge is highlighted once its hour has passed and its flag at i+12 is 1.
				if (timeMinutes / 60.0f >= (i * 4)&&missionSlots[i + 12] == 1) {
					pText.setColor(0x99FFCC33);//已执行过
				} else {
					pText.setColor(0x22EEEEEE);//未执行过
				}

				// This reduces to i * 60 degrees, so the 4-hour slots sit at 60° steps clockwise
				// from the top, matching the 24-hour arc. Sine gives x, and cosine is subtracted
				// from y so that 0° is at the top.
				double angle = (((float) (i * 1440 * 60) / 1440)) * Math.PI / 180;

				float deltaX = (float) Math.sin(angle)* (radius - 3*density);
				float deltaY = (float) Math.cos(angle)* (radius - 3*density);

				RectF rectShader = new RectF(
						(float) (centerX + deltaX -25*density),
						(float) (centerY - deltaY -15*density),
						(float) (centerX + deltaX +25*density),
						(float) (centerY - deltaY +15*density));
				pText.setShadowLayer(0.5f*density, 1*density, 2*density, 0x44666666);

				canvas.drawRoundRect(rectShader, 10*density, 10*density, pText);// 设置RecF对象,X，Y轴方向的圆角弧度
				// The shadow is cleared so only the badge shape casts one, not its label.
				pText.setShadowLayer(0f,0f,0f, 0xff666666);
				
				pText.setTextSize(14 * density);

				pText.setColor(0xB2FFFFFF);
				String text = (i * 4 < 10) ? ("0" + i * 4) : ("" + i * 4);

				pText.measureText(text + ":00");

				Paint.FontMetricsInt fontMetricsTime = pText
						.getFontMetricsInt();

				float baselineTime = (rectShader.bottom + rectShader.top - fontMetricsTime.bottom - fontMetricsTime.top) / 2;

				pText.setTextAlign(Paint.Align.CENTER);

				canvas.drawText(text + ":00", rectShader.centerX(),baselineTime, pText);

			}

		}

	}

	// 每16ms刷新一次波形
	private class WaveTicker implements Runnable {

		@Override
		public void run() {
			// Runs on the UI thread via post; reposting happens outside the lock.
			synchronized (CircleWaveView.this) {
				// E.g. progress 55 with viewHeight 270 gives 0.45 * 270 = 121.
				waveOffsetY = (int) ((1.0f - (float) (progress / 100f)) * viewHeight);
				buildWavePaths();
				invalidate();

			}
			postDelayed(this, 16);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only the width spec is used; the height is derived, e.g. 720 px wide gives density 2 and
		// a height of 480 + 60 = 540.
		int width = MeasureSpec.getSize(widthMeasureSpec);// 此时传进来的width就是宽度的值

		density = width / 360;// 设计图以360dp为宽度
		viewWidth = width;
		viewHeight = (int) (width * 2.0f / 3.0f + 30 * density);
		setMeasuredDimension(width, viewHeight);
		centerX = viewWidth / 2;
		centerY = viewHeight / 2;
		Log.d("CircleWaveView", "width: " + viewWidth);

		// innerRadius is the circle's diameter and radius its radius, both from the width alone.
		innerRadius = viewWidth * 2 / 3;
		radius = viewWidth / 3;
	}

	// ----------------------Save State------------------------------

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// The cast assumes the state came from onSaveInstanceState below.
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		setProgress(savedState.savedProgress);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState savedState = new SavedState(superState);
		// Only progress is saved; the colors, time and mission array reset to their defaults after
		// restore.
		savedState.savedProgress = progress;
		return savedState;
	}

	private static class SavedState extends BaseSavedState {

		int savedProgress;

		SavedState(Parcelable superState) {
			super(superState);
		}

		/**
		 * The read order must mirror writeToParcel: the superclass state first, then the int.
		 */
		private SavedState(Parcel in) {
			super(in);
			savedProgress = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(savedProgress);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	// ------------------------------ getting and setting
		public void setMissionTime(int[] sendBuf) {

			// Keeps the caller's array itself, so the caller's later writes show on the next draw;
			// onDraw reads indices up to 21.
			missionSlots = sendBuf;

			// Slot 8 equal to 1 gives tinted waves at level 75; anything else gives white waves at
			// level 55.
			if (missionSlots[8] == 1) {
				frontColor = 0x663F51B5;
				backColor = 0x663F51B5;
				progress = 75;

			} else {
				frontColor = 0x66ffffff;
				backColor = 0x66ffffff;
				progress = 55;
			}

			// Reapplies the colors and the fixed alphas to the paints before the redraw.
			initPaints();
			postRedraw();

		}

	/**
	 * @param progress
	 *            The progress, capped at 100
	 */
	public void setProgress(int progress) {

		// Only the upper bound is clamped; e.g. -10 passes through and puts the wave baseline at
		// 1.1 × viewHeight.
		if (progress > 100) {
			progress = 100;
		}
		this.progress = progress;
	}

}
