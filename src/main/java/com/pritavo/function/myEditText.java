/*
 * Numeric text field that parses each text change as a float, keeps the latest value and clamps it
 * into the range from setRange (0 to 1000 by default), replacing out-of-range text and showing an
 * error.
 */
package com.pritavo.function;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;
import com.pritavo.mainControllerDosing.R;

public class myEditText extends TextInputEditText {
	private float maxValue = 1000;
	private float minValue = 0;

	private float value;

	private Context context;

	public myEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setupWatcher(context);
	}

	public myEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setupWatcher(context);
	}

	private void setupWatcher(Context context) {
		this.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s == null || s.length() <= 0)
					return;

				// A lone "." would not parse, so it counts as 0; other text that cannot be parsed,
				// such as a lone "-", makes Float.valueOf throw.
				if (s.toString().trim().contains(".") && s.length() == 1) {
					value = 0;
				} else {
					value = Float.valueOf(s.toString().trim());
					if (value > maxValue) {
						setError(getResources().getString(R.string.more) + maxValue);

						value = maxValue;
						// setText runs this watcher again, and the integer text is now in range,
						// so it stops there: typing 1500 with max 1000 leaves "1000".
						setText((int) value + "");
					} else if (value < minValue) {
						setError(getResources().getString(R.string.less) + minValue);

						value = minValue;
						setText((int) value + "");
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	public void setRange(float min, float max) {
		this.minValue = min;
		this.maxValue = max;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	// 获取输入
	public float getEditText() {
		// Truncates toward zero to two decimals: 12.349 gives (int) 1234.9 = 1234, then 12.34.
		float temp = (int) (value * 100);
		return temp / 100;
	}
}
