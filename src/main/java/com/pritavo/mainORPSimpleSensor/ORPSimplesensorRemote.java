/*
 * Shows a web page of remote data for one sensor inside a WebView. On creation it reads the sensor
 * id from the launching intent and the stored username and password from searchDevices.prefs, then
 * POSTs them as a form body together with mainORPSimpleSensor.phOffset. A loading dialog is shown
 * while the page loads and closed when loading reaches 100 percent. Links ending in back() close
 * the screen, and all other links open inside the same WebView.
 */
package com.pritavo.mainORPSimpleSensor;

import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import app.dosing.LoadingDialog;

public class ORPSimplesensorRemote extends AppCompatActivity {
	public WebView webView;
	Button backButton;
	public static String sensorId;
	String username = "";
	String password = "";
	public static LoadingDialog syncHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orp_simple_sensor_remote_main);

		// sensorId is static, so each launch replaces the id for any other code that reads it from
		// this class.
		sensorId = getIntent().getStringExtra("id");
		username=searchDevices.prefs.getString("pritavo:username","");
		password=searchDevices.prefs.getString("pritavo:password","");
		syncHelper =new LoadingDialog(this);
		syncHelper.setMessage(getResources().getString(R.string.sync_data));

		backButton = (Button) findViewById(R.id.remote_back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});	

		webView = (WebView) findViewById(R.id.phWebView);

		webView.getSettings().setJavaScriptEnabled(true);
		WebSettings webSettings =webView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setBuiltInZoomControls(true);
		// Only the username and password are URI-encoded, and the id and offset are sent as they
		// are. The offset is read once here, so a later change to it only takes effect on a new
		// launch.
		webView.postUrl("https://www.dosing-portal.example/portal/dosing/checkORPDataMap.php",
				("id="+sensorId+"&u="+Uri.encode(username)+"&p="+Uri.encode(password)+"&tcal="+mainORPSimpleSensor.phOffset).getBytes());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Every progress step below 100 shows the dialog again and makes it
				// non-cancelable, so the user cannot close it until loading finishes.
				if (newProgress == 100) {
					if (syncHelper != null)
						syncHelper.dismiss();
				} else {
					syncHelper.show();
					syncHelper.setCancelable(false);
				}
			}
		});

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.endsWith("back()")) {
					finish();
					return true;
				} else {
					view.loadUrl(url);
					System.out.println(""+url);
					return true;
				}
			}
		});
	}
	/** 监听返回--是否退出程序 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history and closes the activity only on the first page.
		// Other keys return false so their default handling still runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack())
				webView.goBack(); // goBack()表示返回WebView的上一页面
			else {
				finish();
			}
			return true;

		}
		return false;
	} // 重写返回键功能
}
