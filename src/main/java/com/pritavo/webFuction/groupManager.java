/*
 * Shows a remote web page in a WebView, signing in by posting the username and password stored in
 * searchDevices.prefs, with a LoadingDialog shown until the page reports full progress. File
 * upload requests from the page go through onShowFileChooser, which starts a picker with
 * startActivityForResult and keeps the callback that onActivityResult later answers. Link clicks
 * load in the same WebView, a URL ending in "back()" closes the activity, and the Back key walks
 * the WebView history before closing.
 */
package com.pritavo.webFuction;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import app.dosing.LoadingDialog;

public class groupManager extends AppCompatActivity {
    /**
     * Pending multi-file chooser callback, non-null only between onShowFileChooser and the
     * matching result for request 5174.
     */
    private ValueCallback<Uri[]> filesCallback;
    private ValueCallback<Uri> fileCallback;
    String username="";
    String password="";
    public WebView webView;
    public static LoadingDialog syncDialog;
    Button backButton;
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The single-Uri result is null when the picker was cancelled or returned no data, and the
        // callback is cleared so it is answered only once.
        if(requestCode == 5173) {
            if (fileCallback == null) return;

            Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();
            fileCallback.onReceiveValue(result);
            fileCallback = null;
        } else if(requestCode == 5174) {
            if (filesCallback == null) return;

            // parseResult yields null on cancel, so the page is told the selection ended even
            // without a file.
            filesCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            filesCallback = null;
        }
    }
    @Override
    protected void onCreate(Bundle on) {
        super.onCreate(on); // fetch the layout consists of the webview element
        setContentView(R.layout.group_remote_main);
        // searchDevices.prefs must already be set when this activity starts; missing keys yield
        // empty strings.
        username= searchDevices.prefs.getString("pritavo:username", "");
        password= searchDevices.prefs.getString("pritavo:password", "");
        syncDialog = new LoadingDialog(this);
        syncDialog.setMessage(getResources().getString(R.string.sync_data));
        syncDialog.show();
        backButton = (Button)findViewById(R.id.remote_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = (WebView) findViewById(R.id.WebView); // set up the webview client
        webView.getSettings().setJavaScriptEnabled(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(false);
        webSettings.setBuiltInZoomControls(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // This fires for every page that finishes loading, not just the first, so the
                // dialog is dismissed each time progress reaches 100.
                if (newProgress == 100) syncDialog.dismiss();
            }
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A callback left over from an earlier request is answered with null before the
                // new one is stored, so the WebView is never left waiting on it.
                if(filesCallback != null) {
                    filesCallback.onReceiveValue(null);
                    filesCallback = null;
                }
                filesCallback = filePathCallback;

                Intent intent = fileChooserParams.createIntent();

                try {
                    startActivityForResult(intent, 5174);
                } catch (ActivityNotFoundException e) {
                    filesCallback = null;
                    // Returning false tells the WebView no chooser was shown, and the stored
                    // callback is dropped.
                    return false;
                }
                return true;
            }
        });
        // Uri.encode escapes characters such as & and =, so "a&b" becomes "a%26b" and cannot split
        // the query or form fields; the username is sent both in the query and in the body.
        String urlString = "https://www.device-portal.example/showmysea/remote_devices_web/tank_system/groupManager.php?u="+Uri.encode(username);
        String passwd= "u="+Uri.encode(username)+"&p="+Uri.encode(password);
        // The form string goes out as the POST body, converted with the platform default charset.
        webView.postUrl(urlString, passwd.getBytes());
        // handle page navigation inside the webview
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {            // the page asks to close the activity
                // The page closes the activity by navigating to a URL ending in "back()", which is
                // consumed here instead of loaded.
                if (url.endsWith("back()"))
                {
                    finish();
                    return true;
                }
                // or it may be a simple page
                view.loadUrl(url);
                System.out.println(url+"");
                // Returning true after loading the URL here keeps the navigation inside this
                // WebView.
                return true;

            }
        });




    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back steps through the WebView history first and closes only when none is left,
        // consuming the key either way; every other key returns false, reported as not handled
        // here.
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            if (webView.canGoBack()) webView.goBack();
            else finish(); // finish activity
            return true;
        }
        return false;
    }
}
