// Stand-in for the round-corner progress bar library's TextRoundCornerProgressBar: a FrameLayout holding a horizontal ProgressBar with a rounded background and fill (float max/progress mapped onto a fixed int scale) and a centred TextView.
package com.akexorcist.roundcornerprogressbar;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class TextRoundCornerProgressBar extends FrameLayout {

	private static final int STEPS = 10000;

	private final ProgressBar bar;
	private final GradientDrawable fill;
	private final TextView text;
	private float max = 100f;
	private float progress;

	public TextRoundCornerProgressBar(Context context) {
		this(context, null);
	}

	public TextRoundCornerProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		float radius = 4 * getResources().getDisplayMetrics().density;
		GradientDrawable background = new GradientDrawable();
		background.setColor(0xFFDDDDDD);
		background.setCornerRadius(radius);
		fill = new GradientDrawable();
		fill.setColor(0xFF9E9E9E);
		fill.setCornerRadius(radius);
		LayerDrawable layers = new LayerDrawable(new Drawable[]{background, new ClipDrawable(fill, Gravity.START, ClipDrawable.HORIZONTAL)});
		layers.setId(0, android.R.id.background);
		layers.setId(1, android.R.id.progress);
		bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		bar.setProgressDrawable(layers);
		bar.setMax(STEPS);
		addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		text = new TextView(context);
		text.setTextColor(0xFF212121);
		addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void setMax(float max) {
		this.max = max;
		update();
	}

	public void setProgress(float progress) {
		this.progress = progress;
		update();
	}

	public void setProgressColor(int color) {
		fill.setColor(color);
		bar.invalidate();
	}

	public void setProgressText(String s) {
		text.setText(s);
	}

	private void update() {
		float part = max > 0 ? progress / max : 0;
		bar.setProgress(Math.round(Math.max(0f, Math.min(1f, part)) * STEPS));
	}
}
