package com.pritavo.function.waveview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round tank with water in it: two waves of the same colour, phase-shifted, roll across the
 * circle at the height set by setProgress. The water level view of the sensing screens.
 */
public class WaveView extends View {

	// 波形路径
	private Path frontPath = new Path();
	private Path backPath = new Path();
	private Path circlePath = new Path();
	// 画笔
	private Paint frontPaint = new Paint();
	private Paint backPaint = new Paint();
	private Paint ringPaint = new Paint();

	private WaveTicker ticker;

	private final int defaultWaveColor = 0xFF036EB8;
	private final int defaultProgress = 50;

	// Points per wave length along the path.
	private final int waveSteps = 40;

	private int progress;

	private float frontPhase = 0, backPhase = 4;
	private float phaseSpeed = 0.05f;

	public WaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		frontPaint.setStyle(Paint.Style.FILL);
		frontPaint.setAntiAlias(true);
		backPaint.setStyle(Paint.Style.FILL);
		backPaint.setAntiAlias(true);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setAntiAlias(true);
		ringPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		setWaveColors(defaultWaveColor, defaultWaveColor);
		setProgress(defaultProgress);
	}

	/**
	 * @param progress
	 *            The water height in percent of the view, kept within 0..100
	 */
	public void setProgress(int progress) {
		if (progress > 100) {
			progress = 100;
		} else if (progress < 0) {
			progress = 0;
		}
		this.progress = progress;
		postInvalidate();
	}

	/**
	 * The front wave is drawn in its colour as given; the back wave, which shows only above the
	 * front one, at half that alpha. The ring around the tank takes the front colour, opaque.
	 */
	public void setWaveColors(int frontColor, int backColor) {
		frontPaint.setColor(frontColor);
		backPaint.setColor(backColor);
		backPaint.setAlpha(Math.max(1, (backColor >>> 24) / 2));
		ringPaint.setColor(frontColor | 0xFF000000);
		postInvalidate();
	}

	// 绘制波形区域
	private void buildWavePaths() {
		int width = getWidth();
		int height = getHeight();
		frontPath.reset();
		backPath.reset();
		if (width == 0 || height == 0) {
			return;
		}
		// The water top from the view's top edge: progress 80 in a 400 px view gives 80 px.
		float waterTop = (1.0f - progress / 100f) * height;
		float amplitude = height / 25f;
		float step = (float) width / waveSteps;

		frontPath.moveTo(0, height);
		backPath.moveTo(0, height);
		// One wave length across the view; one step past the right edge so no gap shows there.
		for (float x = 0; x <= width + step; x += step) {
			double angle = 2 * Math.PI * x / width;
			frontPath.lineTo(x, waterTop + (float) (Math.cos(frontPhase + angle) * amplitude));
			backPath.lineTo(x, waterTop + (float) (Math.cos(backPhase + angle) * amplitude));
		}
		// Closing down to the bottom makes each path a filled band under its wave.
		frontPath.lineTo(width + step, height);
		frontPath.close();
		backPath.lineTo(width + step, height);
		backPath.close();
	}

	// 推进两条波的相位
	private void advancePhases() {
		// The waves roll in opposite directions; backPhase starts 4 rad ahead so they never line up.
		frontPhase = (float) ((frontPhase + phaseSpeed) % (2 * Math.PI));
		backPhase = (float) ((backPhase - phaseSpeed + 2 * Math.PI) % (2 * Math.PI));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Keeps the runnable in ticker so removeCallbacks can stop this exact instance on detach.
		post(ticker = new WaveTicker());
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		removeCallbacks(ticker);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		circlePath.reset();
		circlePath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f - ringPaint.getStrokeWidth(),
				Path.Direction.CW);
		buildWavePaths();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (frontPath.isEmpty()) {
			buildWavePaths();
		}

		canvas.save();
		// The waves show only inside the tank.
		canvas.clipPath(circlePath);
		canvas.drawPath(backPath, backPaint);
		canvas.drawPath(frontPath, frontPaint);
		canvas.restore();

		canvas.drawPath(circlePath, ringPaint);
	}

	// 每16ms刷新一次波形
	private class WaveTicker implements Runnable {

		@Override
		public void run() {
			advancePhases();
			buildWavePaths();
			invalidate();
			// Reposts itself every 16 ms until onDetachedFromWindow removes it.
			postDelayed(this, 16);
		}
	}
}
