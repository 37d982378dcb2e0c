package app.dosing;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.pritavo.mainControllerDosing.R;

/**
 * Wraps one Dialog with the custom_dialog style and the dialog_send layout, built once in the
 * constructor. The methods pass show, dismiss and cancel settings to that same dialog, so it can
 * be shown again after it is dismissed.
 */
public class SendDialog {

    private View view;


    private Context context;
    private Dialog dialog;

    public SendDialog(Context context) {


        this.context = context;
        createDialog();
    }

    private void createDialog() {
        dialog = new Dialog(context, R.style.custom_dialog);

        view = LayoutInflater.from(context).inflate(R.layout.dialog_send, null);

        dialog.setContentView(view);

    }

    public void dismissDialog(){
        dialog.dismiss();
    }

    public void setTouchOutsideCancelable(boolean bool) {
        dialog.setCanceledOnTouchOutside(bool);
    }

    public void setCancelable(boolean bool) {
        dialog.setCancelable(bool);
    }


    public void showDialog() {

        dialog.show();
    }

}
