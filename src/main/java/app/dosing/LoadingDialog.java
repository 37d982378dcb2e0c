/*
 * A non-cancelable dialog without a title that fills the screen width and shows a progress bar and
 * a message from the dialog_loading layout. The resource-id constructor shows the dialog at once
 * and then sets its text, while the plain constructor only builds it.
 */
package app.dosing;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pritavo.mainControllerDosing.R;

public class LoadingDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private TextView messageView;
    private ProgressBar progressBar;

    public LoadingDialog(Context context, int resId) {
        this(context);
        this.show();
        // messageView was found by the delegated constructor, so it is non-null here even though
        // show ran first.
        messageView.setText(resId);
    }

    public LoadingDialog(Context context) {
        super(context);

        this.context = context;
        // This must come before setContentView, because Android throws if a window feature is
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//设置是否有标题
        setContentView(R.layout.dialog_loading);
        Window window = getWindow();
        window.getDecorView().setPadding(5, 0, 5, 0);//设置边距
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(lp);

        progressBar = (ProgressBar) findViewById(R.id.pb1);
        messageView = (TextView) findViewById(R.id.tv1);
        // The back key cannot close it, so callers must dismiss it themselves.
        setCancelable(false);


    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    @Override
    public void onClick(View v) {
        // 此对话框不处理点击，调用时抛出异常
        throw null;
    }


}
