// Stand-in for material's TextInputLayout: a vertical LinearLayout around an EditText; setHint(..) gives the hint to that EditText.
package com.google.android.material.textfield;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public class TextInputLayout extends LinearLayout {

	public TextInputLayout(Context context) {
		this(context, null);
	}

	public TextInputLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/** Sets the hint of the first EditText child; does nothing without one. */
	public void setHint(CharSequence hint) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof EditText) {
				((EditText) child).setHint(hint);
				return;
			}
		}
	}
}
