/*
 * Shows a remote data page in a WebView by posting the device id from the launching intent,
 * together with the stored username and password, as form fields. A non-cancelable loading dialog
 * stays up until the page reports full progress. Links ending in back() close the activity, other
 * links load in the same WebView, and the back key walks the page history before leaving.
 */
package com.pritavo.mainORPSensor;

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

public class ORPsensorRemote extends AppCompatActivity {
    Button backButton;
    public WebView webView;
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
            public void onClick(View view) {
                ORPsensorRemote.this.finish();
            }
        });

        webView = (WebView) findViewById(R.id.phWebView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);
        // Each value is URL-encoded so characters such as & or = cannot split the form body. After
        // encoding the body is plain ASCII, so getBytes with the default charset keeps it intact.
        String urls = "id=" + encodeParam(deviceId) + "&u=" + encodeParam(username) + "&p=" + encodeParam(password);
        webView.postUrl("https://www.vendor.example/dosing/checkPHDataMap.php",urls.getBytes());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Any progress below 100 shows the dialog again, so every page load, including
                // followed links, blocks the screen until it finishes.
                if (newProgress == 100) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                } else {
                    loadingDialog.show();
                    loadingDialog.setCancelable(false);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL ending in back() is how the page asks to close this screen.
                if(url.endsWith("back()")){
                    ORPsensorRemote.this.finish();
                    return true;
                }
                // Returning true after loadUrl keeps all navigation inside this WebView instead of
                // handing it to an external browser.
                view.loadUrl(url);
                System.out.println("webbb" + url);
                return true;
            }
        });
    }
    /**
     * String.valueOf turns a null value, such as a missing id extra, into the text null before
     * encoding. Every Java platform must support UTF-8, so the exception branch is not expected to
     * run.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 是否触发按键为back键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key first steps back through the WebView's page history and only closes the
            // screen when there is none left.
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
