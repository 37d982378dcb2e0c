/*
 * Shows a community web page in an in-app WebView and keeps link clicks inside it. The
 * WebViewClient records whether the last link it loaded was the community home page. Back press
 * reads that flag: at home it asks the user to confirm leaving, otherwise it steps back through
 * the WebView history. JavaScript is enabled before the first page loads.
 */
package com.pritavo.function;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pritavo.mainControllerDosing.R;

public class webActivity extends AppCompatActivity {

    WebView webView;
    /**
     * Only shouldOverrideUrlLoading sets this. The first page is loaded directly with loadUrl and
     * does not pass through that method, so the flag starts false.
     */
    boolean atCommunityHome = false;

    @Override
    public void onBackPressed() {
        // No super call is made, so when the flag is false and there is no history, back press
        // does nothing.
        if(atCommunityHome){
            new AlertDialog.Builder(this)
                    .setMessage("确定退出社区吗？")
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            atCommunityHome = false;
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        } else if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        super.setContentView(R.layout.web);
        webView = findViewById(R.id.web);
        webView.setWebViewClient(new WebViewClient() {
            //重写shouldOverrideUrlLoading方法，使点击链接后不使用其他的浏览器打开。
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("web", "shouldOverrideUrlLoading: " + url);
                // Exact string match, so the same page with a query or a trailing difference
                // counts as not home.
                if (url.equals("https://www.vendor.example/showmysea/home/index.php")) {
                    Log.d("web", "shouldOverrideUrlLoading: " + url);
                    atCommunityHome = true;
                }else {
                    atCommunityHome = false;
                }
                // The link is loaded in this view, and returning true tells the WebView it needs
                // no further handling.
                view.loadUrl(url); //如果不需要其他对点击链接事件的处理返回true，否则返回false
                return true;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("http://fish.vendor.example/communicate/index.php");
        ImageView returnImg = findViewById(R.id.adjust_return);
        returnImg.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the WebView's back and forward history into the bundle the system keeps for this
        // activity.
        super.onSaveInstanceState(outState);
        //保存WebView的状态
        webView.saveState(outState);
    }

}
