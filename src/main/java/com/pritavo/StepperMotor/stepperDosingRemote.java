/*
 * Opens a remote control web page for the device whose id comes in the launching intent, signing
 * in by POSTing that id with the username and password saved in searchDevices.prefs. A shared
 * loading dialog appears while the page loads and is dismissed at full progress. Links open inside
 * the same WebView, except a URL ending in back(), which closes the screen. The hardware back key
 * walks the WebView history before it closes the screen. searchDevices.prefs must be set before
 * onCreate runs, because the credentials are read from it.
 */
package com.pritavo.StepperMotor;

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

public class stepperDosingRemote extends AppCompatActivity {

    Button backButton;

    /**
     * Static, so other code can read it, and each launch of this screen overwrites it.
     */
    public static String remoteId;
    /**
     * Static and replaced on every onCreate, so it always refers to the dialog of the latest
     * instance.
     */
    public static LoadingDialog loadingDialog;
    String username = "";
    String password = "";

    public WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.orpsensor_remote_main);

        remoteId = getIntent().getStringExtra("id");

        System.out.println("pringgggggg: " + remoteId);

        username = searchDevices.prefs.getString("pritavo:username", "");
        password = searchDevices.prefs.getString("pritavo:password", "");

        loadingDialog = new LoadingDialog(stepperDosingRemote.this);
        loadingDialog.setMessage(getResources().getString(R.string.sync_data));

        backButton = (Button)findViewById(R.id.remote_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView = findViewById(R.id.orpWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        WebSettings webSetting = webView.getSettings();
        webSetting.setAllowFileAccess(true);
        webSetting.setBuiltInZoomControls(true);
        // Form-encoding leaves only ASCII, so getBytes() with the default charset produces the
        // same body on any device.
        String postData = "id=" + encodeParam(remoteId) +  "&u=" + encodeParam(username) + "&p=" + encodeParam(password);
        webView.postUrl("https://www.dosing-vendor.example/showmysea/dosing/stepperDosingRemote.php", postData.getBytes());

        // Any progress below 100 calls show again and keeps the dialog non-cancelable, so the user
        // cannot dismiss it until a load reaches 100.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    if(loadingDialog != null) {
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
                // Returning true after finish stops the WebView from trying to load this URL.
                if (url.endsWith("back()")) { // JS接口
                    finish();
                    return true;
                }
                // The link is loaded in this WebView rather than handed to another app, and true
                // is returned because the load has already started.
                view.loadUrl(url);
                System.out.println("webbb" + url);
                return true;
            }

        });
    }

    // form-encodes a value so '&', '=' or '+' in it cannot alter the posted fields
    private static String encodeParam(String value) {
        try {
            // A null value becomes the text "null" through String.valueOf. Java requires UTF-8
            // support, so the unencoded fallback below is not expected to run.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here, so the system never handles it too. Other keys return false and
        // are not passed to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
            else
                finish();
            return true;
        }

        return false;
    }

}
