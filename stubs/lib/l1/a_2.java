// Stand-in for the obfuscated loading HUD that mainORPSimpleSensor shows while the first reading is on its way: a_2(Context) builds it hidden, d(..) = setMessage, e() = show, c(..) = setCancelable, a() = dismiss; each forwards to the app's own app.dosing.LoadingDialog.
package l1;

import android.content.Context;

import app.dosing.LoadingDialog;

public class a_2 {

	private final LoadingDialog dialog;

	public a_2(Context context) {
		dialog = new LoadingDialog(context);
	}

	public void d(String message) {
		dialog.setMessage(message);
	}

	public void e() {
		dialog.show();
	}

	public void c(boolean cancelable) {
		dialog.setCancelable(cancelable);
	}

	public void a() {
		dialog.dismiss();
	}
}
