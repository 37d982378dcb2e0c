package com.pritavo.SensingRemote;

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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.dosing.LoadingDialog;

/**
 * The remote sensor's log charts: the sensor service's data-map page for the device "id", posted
 * with the account (id=…&u=…&p=…, as the other remote data-map pages). A link ending in back()
 * closes the screen; the back key goes back in the page first.
 */
public class sensingDataMapRemote extends AppCompatActivity {
	public WebView webView;
	Button backButton;
	String username = "";
	String password = "";
	public static String deviceId;
	public static LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orpsensor_remote_main);
		deviceId = getIntent().getStringExtra("id");
		username = searchDevices.prefs.getString("pritavo:username", "");
		password = searchDevices.prefs.getString("pritavo:password", "");
		loadingDialog = new LoadingDialog(this);
		loadingDialog.setMessage(getResources().getString(R.string.sync_data));
		backButton = (Button) findViewById(R.id.remote_back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.phWebView).setVisibility(View.GONE);
		webView = (WebView) findViewById(R.id.orpWebView);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setBuiltInZoomControls(true);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					loadingDialog.dismiss();
				} else if (!loadingDialog.isShowing()) {
					loadingDialog.show();
				}
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.endsWith("back()")) {
					finish();
					return true;
				}
				view.loadUrl(url);
				return true;
			}
		});
		String body = "id=" + encodeParam(deviceId) + "&u=" + encodeParam(username) + "&p=" + encodeParam(password);
		webView.postUrl("https://www.device-service.example/remote_devices_web/sensor_v1/sensingDataMap.php", body.getBytes());
	}

	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		super.onDestroy();
	}
}
