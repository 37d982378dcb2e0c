/*
 * Shows a device's remote web page inside a WebView. onCreate reads the device id from the
 * launching Intent's "id" extra and the saved username and password from searchDevices.prefs, then
 * POSTs them as a form body to the page. A WebChromeClient shows a non-cancelable LoadingDialog
 * while loading progress is below 100 and dismisses it at 100. A WebViewClient keeps every
 * navigation inside the WebView and closes the screen when a URL ends with "back()". The hardware
 * back key steps back through the WebView history before it finishes the activity.
 */
package com.pritavo.ChangeWater;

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

public class waterManagerRemote extends AppCompatActivity {

    /**
     * Static, so it holds the dialog of the most recently created screen; onCreate replaces it
     * with a new dialog each time.
     */
    public static LoadingDialog loadingDialog;
    public WebView webView;
    Button backButton;

    /**
     * Static as well, so a later instance overwrites the id an earlier one read; it is null when
     * the Intent has no "id" extra.
     */
    public static String extraData;

    String username = "";
    String password = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.orpsensor_remote_main);
        extraData = getIntent().getStringExtra("id");
        System.out.println("pringgggggg: " + extraData);
        // Both credentials fall back to "" when nothing is saved; Uri.encode below escapes them,
        // so a '&' or '=' in a password cannot split the form fields.
        username = searchDevices.prefs.getString( "pritavo:username", "");
        password = searchDevices.prefs.getString( "pritavo:password", "");

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getResources().getString(R.string.sync_data));
        backButton = findViewById(R.id.remote_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView = findViewById(R.id.orpWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        WebSettings settings =webView.getSettings();
        settings.setAllowFileAccess(false);
        settings.setBuiltInZoomControls(true);

        // The body is built as id, u and p fields, e.g. id "7" and user "a b" give
        // "id=7&u=a%20b&p=…"; only the two credentials pass through Uri.encode.
        webView.postUrl("https://www.aquarium-portal.example/dosing/waterManagerRemote.php",( "id=" + extraData + "&u=" + Uri.encode(username) +"&p=" + Uri.encode(password)).getBytes());
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100; every value below 100 re-shows the dialog and locks
                // it against dismissal by the user, and 100 dismisses it.
                if (newProgress == 100) {
                    // HIDE LOADING IT HAS FINISHED
                    if(loadingDialog != null){
                        loadingDialog.dismiss();
                    }
                } else {
                    // SHOW LOADING
                    loadingDialog.show();
                    loadingDialog.setCancelable(false);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A page navigation to a URL ending in "back()" closes the screen; returning true
                // keeps the WebView from loading that URL.
                if(url.endsWith("back()")){
                    finish();
                    return true;
                }
                // Every other URL is loaded into the same WebView rather than an external browser,
                // so it builds the history that onKeyDown walks back through.
                view.loadUrl(url);
                System.out.println("" + url);
                return true;

            }
        });
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed: first it pops WebView history, and only when none is left does
        // it finish; other keys return false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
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
