// Stand-in for androidx SwitchCompat: the framework Switch, which already has every member the app
// calls (setChecked, isChecked, setOnCheckedChangeListener, setOnClickListener).
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class SwitchCompat extends Switch {

    public SwitchCompat(Context context) {
        super(context);
    }

    public SwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
