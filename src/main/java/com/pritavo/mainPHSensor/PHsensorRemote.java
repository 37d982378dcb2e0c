/*
 * Shows a sensor's remote data page in a WebView. onCreate reads the sensor id from the launching
 * intent and the stored login from searchDevices.prefs, then POSTs them with mainPHSensor.phAdjust
 * to the portal page. A static LoadingDialog stays up while the page loads, and the WebViewClient
 * keeps every link inside the view. The back button, the Back key (once the WebView history is
 * used up) and a link ending in back() all close the screen.
 */
package com.pritavo.mainPHSensor;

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

public class PHsensorRemote extends AppCompatActivity {

    Button backButton;
    public WebView webView;
    String username = "";
    String password = "";

    /**
     * Static, so each onCreate overwrites it, and the POST body is built from the static value.
     */
    public static String sensorId;
    public static LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phsensor_remote_main);
        sensorId = this.getIntent().getStringExtra("id");
        username = searchDevices.prefs.getString("pritavo:username", "");
        password = searchDevices.prefs.getString("pritavo:password", "");
        progressDialog = new LoadingDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.sync_data));
        backButton = findViewById(R.id.remote_back_btn);
        backButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                PHsensorRemote.this.finish();
            }
        });
        webView = findViewById(R.id.phWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);
        // The body is a form string of id, u, p and tcal. Uri.encode stops an & or = in the login
        // from splitting a field: a username a&b is sent as a%26b.
        webView.postUrl("https://www.reef-portal.example/showmysea/dosing/checkPHDataMap.php"
                , ("id=" + PHsensorRemote.sensorId + "&u="
                        + Uri.encode(username)
                        + "&p=" + Uri.encode(password) + "&tcal=" + mainPHSensor.phAdjust).getBytes());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Each callback below 100 shows the dialog again and makes it non-cancelable, so
                // it cannot be dismissed in mid-load; 100 dismisses it.
                if (progress == 100) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } else {
                    PHsensorRemote.progressDialog.show();
                    PHsensorRemote.progressDialog.setCancelable(false);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    String url) {
                // Returning true for every URL keeps all navigation in this WebView; a URL ending
                // in back() closes the screen instead of loading.
                if (url.endsWith("back()")) {
                    PHsensorRemote.this.finish();
                } else {
                    view.loadUrl(url);
                    System.out.println("" + url);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While history exists Back steps one page back in the WebView; only on the first page
        // does it finish the activity. Other keys are reported as not handled.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }

        return false;
    }
}
