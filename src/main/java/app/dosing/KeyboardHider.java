/*
 * Walks a view tree recursively and attaches a touch listener to every view that is not an
 * EditText, so touches outside input fields call hideKeyboard. The listener returns false, so each
 * view still handles the touch itself.
 */
package app.dosing;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardHider {
    /**
     * 为非输入框的视图设置触屏事件，并递归处理子视图
     *
     * @param view 要处理的视图
     */
    public static void setupHideKeyboard(View view, final Activity activity) {
        if (!(view instanceof EditText)) {
            // setOnTouchListener replaces any listener the view already had.
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(activity);
                    return false;
                }

            });
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth-first. ViewGroups get the listener themselves, while
            // EditText children inside them are passed over.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupHideKeyboard(innerView, activity);
            }
        }
    }

    /**
     * 获取输入法服务，不做隐藏操作
     *
     * @param activity 当前界面
     */
    private static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
