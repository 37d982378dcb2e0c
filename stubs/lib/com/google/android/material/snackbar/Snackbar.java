// Stand-in for material's Snackbar: a dark bar with the message and an optional action button at the bottom of the anchor's nearest FrameLayout (the anchor itself, the CoordinatorLayout stand-in or android.R.id.content); one bar per parent, an action click runs its listener and removes the bar, a LENGTH_LONG bar leaves after 2.75 s.
package com.google.android.material.snackbar;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Snackbar {

	public static final int LENGTH_INDEFINITE = -2;
	public static final int LENGTH_LONG = 0;

	private static final long LONG_MILLIS = 2750;

	private final FrameLayout parent;
	private final LinearLayout bar;
	private final int duration;
	private Button action;

	private Snackbar(FrameLayout parent, CharSequence text, int duration) {
		this.parent = parent;
		this.duration = duration;
		Context context = parent.getContext();
		bar = new LinearLayout(context);
		bar.setTag(Snackbar.class);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(0xFF323232);
		bar.setMinimumHeight(dp(48));
		bar.setPadding(dp(16), dp(6), dp(8), dp(6));
		bar.setElevation(dp(6));
		bar.setClickable(true);
		TextView message = new TextView(context);
		message.setText(text);
		message.setTextColor(Color.WHITE);
		message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		bar.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
	}

	public static Snackbar make(View view, CharSequence text, int duration) {
		View v = view;
		while (v != null && !(v instanceof FrameLayout)) {
			ViewParent p = v.getParent();
			v = p instanceof View ? (View) p : null;
		}
		if (v == null) {
			throw new IllegalArgumentException("No FrameLayout holds the given view");
		}
		return new Snackbar((FrameLayout) v, text, duration);
	}

	public Snackbar setAction(int resId, final View.OnClickListener listener) {
		if (action == null) {
			action = new Button(parent.getContext(), null, android.R.attr.borderlessButtonStyle);
			action.setTextColor(0xFF80CBC4);
			bar.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		action.setText(resId);
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
				dismiss();
			}
		});
		return this;
	}

	public void show() {
		for (int i = parent.getChildCount() - 1; i >= 0; i--) {
			if (parent.getChildAt(i).getTag() == Snackbar.class) {
				parent.removeViewAt(i);
			}
		}
		parent.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		if (duration != LENGTH_INDEFINITE) {
			bar.postDelayed(new Runnable() {
				@Override
				public void run() {
					dismiss();
				}
			}, LONG_MILLIS);
		}
	}

	private void dismiss() {
		if (bar.getParent() == parent) {
			parent.removeView(bar);
		}
	}

	private int dp(int value) {
		return Math.round(value * parent.getResources().getDisplayMetrics().density);
	}
}
