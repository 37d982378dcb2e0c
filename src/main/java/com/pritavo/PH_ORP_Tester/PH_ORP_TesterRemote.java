/*
 * Shows one device's pH/ORP data in a WebView by POSTing the device id and stored login to a
 * remote page. A loading dialog follows page progress. Links that end in "back()" close the
 * activity, and other links load in the same WebView. The hardware back key steps back through the
 * WebView history before it closes the activity.
 */
package com.pritavo.PH_ORP_Tester;

import android.content.Intent;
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

/**
 * Shows one device's pH/ORP data as a web page. The page is requested by a POST that carries the
 * device id and the username and password read from searchDevices.prefs.
 */
public class PH_ORP_TesterRemote extends AppCompatActivity {
    public WebView webView;
    Button backButton;
    // id of the device whose data is shown
    public static String deviceId;
    public static LoadingDialog loadingDialog;
    String username="";   // app's username in website
    String password = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setContentView(R.layout.orpsensor_remote_main);
        // Kept in a static field, so a later launch with another "id" extra replaces it for all
        // readers.
        deviceId = intent.getStringExtra("id");
        System.out.println("pringgggggg: "+deviceId);
        // Empty strings are used when searchDevices.prefs holds no login, and the POST is still
        // sent.
        username = searchDevices.prefs.getString("pritavo:username","");
        password = searchDevices.prefs.getString("pritavo:password","");
        loadingDialog = new LoadingDialog(PH_ORP_TesterRemote.this);
        loadingDialog.setMessage(getResources().getString(R.string.sync_data));
        backButton = (Button)findViewById(R.id.remote_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        webView = (WebView) findViewById(R.id.orpWebView);
        webView.getSettings().setJavaScriptEnabled(true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);
        // Form-style body in which each value is passed through Uri.encode first, so characters
        // such as '&' or '=' cannot split the fields; for example id "a b" becomes "id=a%20b".
        String dataToSend = "id="+Uri.encode(deviceId)+"&u="+Uri.encode(username)+"&p="+Uri.encode(password);
        // postUrl needs the body as bytes; getBytes uses the platform's default charset, and the
        // encoded text is ASCII.
        webView.postUrl("https://www.vendor.example/showmysea/dosing/checkPH_ORPDataMap.php",dataToSend.getBytes());

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The dialog is dismissed only once progress reaches 100; every lower progress
                // report shows it again and makes it non-cancelable, so the user cannot dismiss it
                // while loading.
                if(newProgress == 100){
                    if(loadingDialog!=null)
                        loadingDialog.dismiss();
                }else{
                    loadingDialog.show();
                    loadingDialog.setCancelable(false);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A page link whose URL ends in "back()" works as a close command instead of a
                // navigation.
                if (url.endsWith("back()")) {
                    finish();
                    return true;
                }
                // Every other URL loads inside this WebView; returning true stops the system from
                // opening it elsewhere.
                view.loadUrl(url);
                System.out.println("webbb"+url);
                return true;
            }
        });
    }
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key in both branches; other keys return false so normal
        // handling continues.
        if((keyCode == KeyEvent.KEYCODE_BACK)) {
            if(webView.canGoBack()){
                webView.goBack();
            }else {
                finish();
            }
            return true;
        }
        return false;
    }
}
