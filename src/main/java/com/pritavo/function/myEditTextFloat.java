/*
 * Decimal text field that corrects its own text while the user types: it cuts digits beyond
 * decimalPlaces (1 by default), puts 0 before a lone "." and blocks a leading 0 that is not
 * followed by ".". The parsed value is then clamped into the range from setRange (0 to 255 by
 * default) and an error is shown, but the clamp changes only value and leaves the displayed text
 * as typed.
 */
package com.pritavo.function;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;
import com.pritavo.mainControllerDosing.R;

public class myEditTextFloat extends TextInputEditText {
    private float maxValue = 255;
    private float minValue = 0;
    private float value;
    private int decimalPlaces = 1;

    private Context context;

    public myEditTextFloat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setupWatcher(context);
    }

    public myEditTextFloat(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupWatcher(context);
    }

    private void setupWatcher(Context context) {
        this.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().contains(".")) {
                    // Counts the digits after the point: "1.234" gives 5 - 1 - 1 = 3, which is
                    // more than 1, so the text is cut at 1 + 1 + 1 = 3, leaving "1.2". setText
                    // runs this watcher again with the shorter text.
                    if (s.length() - 1 - s.toString().indexOf(".") > decimalPlaces) {
                        s = s.toString().subSequence(0, s.toString().indexOf(".") + decimalPlaces + 1);
                        setText(s);
                        setSelection(s.length());
                    }
                }
                //如果"."在起始位置,则起始位置自动补0
                if (s.toString().trim().equals(".")) {
                    // A lone "." becomes "0.", and the cursor moves past the point.
                    s = "0" + s;
                    setText(s);
                    setSelection(2);

                }
                //如果起始位置为0,且第二位跟的不是".",则无法后续输入
                if (s.toString().startsWith("0") && s.toString().trim().length() > 1 && !s.toString().substring(1, 2).equals(".")) {
                    setText(s.subSequence(0, 1));
                    setSelection(1);
                    return;
                }

                if (s.length() <= 0)
                    return;

                if (s.toString().trim().contains(".") && s.length() == 1) {
                    value = 0;
                } else {
                    value = Float.valueOf(s.toString().trim());
                    if (value > maxValue) {
                        setError(getResources().getString(R.string.more) + maxValue);

                        value = maxValue;
                    } else if (value < minValue) {
                        setError(getResources().getString(R.string.less) + minValue);

                        value = minValue;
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

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public void setRange(float min, float max) {
        this.minValue = min;
        this.maxValue = max;
    }

    // 获取输入
    public float getEditText() {
        // Truncates toward zero to two decimals, so 3.456 becomes 3.45; the watcher usually limits
        // input to decimalPlaces before this point.
        float temp = (int) (value * 100);
        return temp / 100;
    }

    /**
     * 保留小数位数
     * @param limitFloat    保留位数
     */
    public void  setLimitFloat(int limitFloat) {
        // Affects only text typed afterwards; text already in the field is not trimmed again.
        this.decimalPlaces = limitFloat;
    }

}
