/*
 * Shows each tank group as a WebView row. On bind, the row POSTs a form to one fixed page. The
 * form holds the stored username and password from searchDevices.prefs and the item's "tank_id"
 * and "group_name". There is one view type, so every row is inflated as a tank row. encodeParam
 * URL-encodes each form value before it is sent.
 */
package app.device;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TankSystemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private Context context ;
    private List<HashMap<String,Object>> items = new ArrayList<>();

    private LayoutInflater inflater;

    public enum ViewType {
        ITEM1
    }

    public TankSystemAdapter(Context context2 , List<HashMap<String, Object>> items2) {
        this.items = items2;
        this.context = context2;
        inflater = LayoutInflater.from(context2);
    }

//어느 화면을 출력할지 결정하는 메서드
    @Override
    public int getItemViewType(int position) {
       // Both branches return ITEM1.ordinal(), which is 0, so every position has view type 0.
       return items.size() <= ViewType.ITEM1.ordinal() ? ViewType.ITEM1.ordinal() : ViewType.ITEM1.ordinal();
    }

    @Override
    public int getItemCount() {
       return  items.size();
    }
//실제 출력 될 화면을 결정하는 메서드
    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder,  int position) {
        // The type check guards the cast. Only rows created by onCreateViewHolder reach this
        // point.
        if(holder instanceof TankViewHolder) {

            WebView w = ((TankViewHolder)holder).webView;

            if (items.size() == 0)
                return;


            ((TankViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap only writes a debug log line; it does not navigate.
                    Log.d("c", "position");
                }

            });

            // Both values default to "", so with nothing stored the form still sends empty u and p
            // fields.
            String id = searchDevices.prefs.getString("pritavo:username","");
            String pw = searchDevices.prefs.getString("pritavo:password","");

           ((TankViewHolder) holder).webView.getSettings().setJavaScriptEnabled(true);

            WebSettings mWebSettings = ((TankViewHolder) holder).webView.getSettings();
            // File and content URI access are turned off for the page. JavaScript is left on.
            mWebSettings.setAllowFileAccess(false);
            mWebSettings.setAllowContentAccess(false);
            mWebSettings.setBuiltInZoomControls(true);
            String url="https://devices.example/remote_devices_web/tank_system/tank_test_v2.php";
            // Each value is URL-encoded, and a missing map value is sent as "null". Example:
            // tank_id 12 and group_name "Reef A" end with "&id=12&name=Reef+A".
            String parm="u="+encodeParam(id)+"&p="+encodeParam(pw)+"&id="+encodeParam(items.get(position).get("tank_id"))+"&name="+encodeParam(items.get(position).get("group_name"));
            ((TankViewHolder) holder).webView.postUrl(url, parm.getBytes());
            ((TankViewHolder)holder).webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                }
            });

        }

    }

    // POST 폼 값을 URL 인코딩
    private static String encodeParam(Object value) {
        // UTF-8 is always supported by the Java platform, so the catch returns the raw text only
        // in theory.
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    //화면에 자식을 생성하는 메서드
    // inflate  인플레이션 개념, xml에 기술된 view를 메모리에 객체화하는 작업 ;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Always true, because getItemViewType only returns this ordinal. The null return is
        // reached only for other view types.
        if (viewType == ViewType.ITEM1.ordinal()) {
            return new TankViewHolder(inflater.inflate(R.layout.remote_tank_system, parent, false));
        }
        return null;
    }

    //실제 값을 입력할 뷰
    public static class TankViewHolder extends RecyclerView.ViewHolder {
        public WebView webView;

        public TankViewHolder( View v) {
            super(v);
            // The row layout must contain the tankWebView id. Otherwise this field is null and
            // binding fails.
            webView = v.findViewById(R.id.tankWebView);
        }
    }


}
