package com.pritavo.SKH;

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
 * Cloud page of a KH (kind 10) or KMC (kind 11) tester: the vendor's web page for the device whose
 * id comes in the extra "id", requested by a POST that carries that id and the stored username and
 * password, as the sibling remote pages (PH_ORP_TesterRemote, ORPsensorRemote) do.
 */
public class KMCRemote extends AppCompatActivity {
    public WebView webView;
    Button backButton;
    public static String deviceId;
    public static LoadingDialog loadingDialog;
    String username = "";
    String password = "";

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

        webView = (WebView) findViewById(R.id.orpWebView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);
        post();

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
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
                // a link ending in "back()" closes the page; every other link stays in this WebView
                if (url.endsWith("back()")) {
                    finish();
                    return true;
                }
                view.loadUrl(url);
                return true;
            }
        });
    }

    /** Asks the vendor's page for this device with the stored login. */
    protected void post() {
        String dataToSend = "id=" + Uri.encode(deviceId) + "&u=" + Uri.encode(username) + "&p=" + Uri.encode(password);
        webView.postUrl("https://www.vendor.example/showmysea/dosing/checkKMCDataMap.php", dataToSend.getBytes());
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
        return false;
    }
}
