/*
 * Lets the user pick a network name and password and sends them over HTTP to a device module so it
 * joins that network. At start and on each scan, loadWifiList runs on a worker thread. If the
 * module replies with a version tag, the worker asks it to scan and parses the text reply into
 * names. Otherwise it falls back to the phone's own scan results. Results land in the shared
 * static wifiList, changed only through wifiHandler posts, and integer codes under "wifi" and
 * "ifshow" drive list refreshes, the progress bar and the join dialogs, so onCreate must create
 * both handlers before any worker sends to them.
 */
package com.pritavo.function;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pritavo.Sensing.setting;
import com.pritavo.mainControllerDosing.R;

import app.device.StreamUtils;
import app.dosing.LoadingDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class setWifiActivity extends AppCompatActivity {
    /**
     * Backs the adapter: each entry maps "ssid" to a network name, plus "capabilities" when it
     * comes from the phone's scan. Workers change it only through wifiHandler.post, so every
     * change runs on the main thread and lands before the refresh message queued after it.
     */
    static List<HashMap<String, Object>> wifiList = new ArrayList<>();
    private Button scanButton = null;
    private boolean connecting = false;
    /**
     * Static so the static showJoinConfirm can read the typed name and password; onCreate assigns
     * them.
     */
    private static EditText ssidInput=null;
    private static EditText passwordInput=null;
    private static ProgressBar progressBar;
    /**
     * Set to this activity in onCreate; used for the toasts, the loading dialog and the initial
     * and button-driven loads.
     */
    public static Context appContext;
    public static AlphaAnimation fadeAnimation;
    private boolean fromHomeWifi=false;
    private boolean finishOnResume = false;
    private RecyclerView wifiListView;
    private RecyclerView.Adapter wifiAdapter;
    private RecyclerView.LayoutManager layoutManager;
    public static LoadingDialog joiningDialog;
    /**
     * All three requests in this class post to /goform/ser2netconfigAT on this address.
     */
    public static String moduleHost = "192.168.16.254";

    //设备请求家庭wifi连接
    public static void joinHomeWifi(String SSID,String capabilities,String wifiKey) throws IOException {
        // Fields are joined as given, without URL encoding; for example name "Home", capabilities
        // "" and key "abc123" give wifi_conf=Home,,abc123.
        byte[] parma = ("netmode=2&dhcpd=0&wifi_conf=" + SSID + "," + capabilities + "," + wifiKey + "&dhcpc=1&net_commit=1&reconn=1").getBytes("UTF-8");
        URL url = new URL("http://" + moduleHost + "/goform/ser2netconfigAT");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-javascript; charset=" + "UTF-8");
        connection.setRequestProperty("Host", "192.168.16.254");
        connection.setRequestProperty("Content-Length", String.valueOf(parma.length));
        connection.setRequestProperty("Connection", "keep-alive");
        connection.setRequestProperty("Authorization", "Basic YWRtaW46YWRtaW4=");
        // Only the connect wait is bounded at 5000 ms; reading the reply uses the connection's
        // default read timeout.
        connection.setConnectTimeout(5000);
        // Writing and closing the body sends the request; getResponseCode below then blocks until
        // the status arrives.
        OutputStream out = connection.getOutputStream();
        out.write(parma);
        out.flush();
        out.close();
        Message msg = new Message();
        Bundle b = new Bundle();
        // Status 200 reports ifshow=1 (success dialog) and any other status reports 0 (failure
        // dialog); a thrown exception skips this, and the caller must report the failure itself.
        if (connection.getResponseCode() == 200) {
            Log.d("httpPost", "code=" + connection.getResponseCode());
            msg = new Message();
            b = new Bundle();
            b.putInt("ifshow", 1);
        } else {
            msg = new Message();
            b = new Bundle();
            b.putInt("ifshow", 0);
        }
        msg.setData(b);
        dialogHandler.sendMessage(msg);
    }
    //判断回复中是否包含版本号 例如V1.09
    public static Boolean hasVersionTag(String str){
        // 创建 Pattern 对象
        Pattern r = Pattern.compile("V[0-9]\\.[0-9]{2}");
        // 现在创建 matcher 对象
        Matcher m = r.matcher(str);
        // find() searches anywhere in the reply for a capital V, one digit, a dot and two digits,
        // so "ver=V1.09" matches; "V1.095" also matches, because nothing has to follow the two
        // digits.
        if (m.find()) {
            Log.d("httpPost", "正则搜索结果"+m.group(0));
            return true;
        }else{
            return false;
        }
    }
    /**
     * Picks out each scan row: a one- or two-digit index, two or three whitespace characters, a
     * name with no spaces, whitespace, then six lowercase hex pairs joined by colons, e.g. "3
     * MyNet     aa:bb:cc:dd:ee:ff". Names that contain spaces and addresses in uppercase hex
     * produce no match.
     */
    public static void parseScanLines(String str,Context context) {
        Log.d("wifiList", "getWifi");
        // 创建 Pattern 对象
        Pattern r = Pattern.compile("([0-9]){1,2}(\\s){2,3}(\\S)+(\\s)+(([a-f0-9]){2}:){5}([a-f0-9]){2}");

        // 现在创建 matcher 对象
        Matcher m = r.matcher(str);
        // Each matched row is handled on its own, so the refresh and hide-progress messages in
        // addScannedSsids are sent once per row.
        while (m.find()) {
            addScannedSsids(m.group(), context);
        }
    }
    //解析扫描结果
    public static void addScannedSsids(String str,Context context) {
        // 创建 Pattern 对象
        Pattern r = Pattern.compile("(\\s){2}(\\S)+(\\s){5}");
        // 现在创建 matcher 对象
        Matcher m = r.matcher(str);
        // Looks for two whitespace characters, a run of non-space characters and then five
        // whitespace characters; the substring drops those two leading and five trailing
        // characters, so "  MyNet     " yields "MyNet". If fewer than five whitespace characters
        // follow the name, that row adds nothing.
        while (m.find()) {
            Log.d("httpPost", "正则搜索结果" + m.group().substring(2, m.group().length() - 5));
            // Final so the posted Runnable can capture it.
            final HashMap<String, Object> wifiitem = new HashMap<String, Object>();
            wifiitem.put("ssid", m.group().substring(2, m.group().length() - 5));
            // Posted instead of added here, because this runs on a worker thread and the adapter
            // reads the list on the main thread.
            wifiHandler.post(new Runnable() {
                @Override
                public void run() {
                    wifiList.add(wifiitem);
                }
            });
            Log.d("wifiList", "scan--" + m.group().substring(2, m.group().length() - 5))
            ;
        }
        // Code 1 refreshes the adapter and code 2 hides the progress bar. Both are queued after
        // the posts above on the same looper, so the new entries are already in the list when the
        // refresh runs.
        Message message = new Message();
        Bundle b = new Bundle();
        b.putInt("wifi", 1);
        message.setData(b);
        wifiHandler.sendMessage(message);
        Log.d("wifiList", "while");
        message = new Message();
        b = new Bundle();
        b.putInt("wifi", 2);
        message.setData(b);
        wifiHandler.sendMessage(message);
    }

    //wifi列表处理器
    static Handler wifiHandler;
    //wifi加入处理器
    static Handler dialogHandler;

    /**
     * Starts its own thread and first sends code 3 to show the progress bar. Any exception is
     * printed and the thread ends.
     */
    public static void loadWifiList(final Context context) {
        Log.d("wifiList", "getWifiList");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                Bundle b = new Bundle();
                b.putInt("wifi", 3);
                message.setData(b);
                wifiHandler.sendMessage(message);
                try {
                    // An exception from the reachability check, such as a connect timeout, goes to
                    // the outer catch, so neither the module scan nor the phone fallback runs.
                    if (isDeviceReachable()) {
                        try {
                            // A failed module scan is caught here and does not fall back to the
                            // phone's results.
                            scanWifi(context);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        List<ScanResult> mWifiList;
                        // Turns the phone's Wi-Fi on if it is off. getScanResults returns the
                        // results the system already holds and starts no new scan.
                        if (!mWifiManager.isWifiEnabled()) {//wifi管理器常开
                            mWifiManager.setWifiEnabled(true);
                        }
                        mWifiList = mWifiManager.getScanResults();
                        // Built on the worker and swapped in by one posted Runnable, so the
                        // adapter never sees a half-filled list.
                        final List<HashMap<String, Object>> scanned = new ArrayList<>();
                        for (ScanResult scanResult : mWifiList) {
                            HashMap<String, Object> wifiitem = new HashMap<String, Object>();
                            wifiitem.put("ssid", scanResult.SSID);
                            wifiitem.put("capabilities", scanResult.capabilities);
                            scanned.add(wifiitem);
                        }
                        wifiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                wifiList.clear();
                                wifiList.addAll(scanned);
                            }
                        });
                        Log.d("wifiList", "ScanResult");
                        // Queued after the swap above: first a refresh, then hide the progress
                        // bar.
                        message = new Message();
                        b = new Bundle();
                        b.putInt("wifi", 1);
                        message.setData(b);
                        wifiHandler.sendMessage(message);
                        message = new Message();
                        b = new Bundle();
                        b.putInt("wifi", 2);
                        message.setData(b);
                        wifiHandler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //发送回复http://192.168.16.254/goform/ser2netconfigAT 内容为 ver=?&remoteip=? 用于判断设备在线
    public static boolean isDeviceReachable() throws IOException {
        // Asks the module for its version and remote ip; the reply only matters for whether it
        // contains a version tag.
        final byte[] parma = ("ver=?&remoteip=?").getBytes("UTF-8");
        URL url = new URL("http://" + moduleHost + "/goform/ser2netconfigAT");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-javascript; charset=" + "UTF-8");
        connection.setRequestProperty("Host", "192.168.16.254");
        connection.setRequestProperty("Content-Length", String.valueOf(parma.length));
        connection.setRequestProperty("Connection", "keep-alive");
        connection.setRequestProperty("Authorization", "Basic YWRtaW46YWRtaW4=");
        connection.setConnectTimeout(5000);
        OutputStream out = connection.getOutputStream();
        out.write(parma);
        out.flush();
        out.close();
        Log.d("httpPost", "HttpURLConnection收到了=" + connection.getResponseCode());
        // Only a 200 reply is read; any other status counts as unreachable.
        if (connection.getResponseCode() == 200) {
            InputStream in = connection.getInputStream();
            byte[] data = StreamUtils.readBytes(in);
            String result = new String(data, "UTF-8");
            Log.d("httpPost", "HttpURLConnection收到了result=" + result);
            if (hasVersionTag(result)) return true;  else return false;
        }else {
            return false;
        }
    }
    //向设备发起wifi扫描请求
    public static void scanWifi(Context context) throws IOException {
        Log.d("wifiList", "scanWifi");
        // Asks the module to scan; the reply is plain text rows parsed by parseScanLines.
        final byte[] barr = "wifi_Scan=?".getBytes("UTF-8");
        URL url = new URL("http://" + moduleHost + "/goform/ser2netconfigAT");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-javascript; charset="+"UTF-8");
        connection.setRequestProperty("Host", "192.168.16.254");
        connection.setRequestProperty("Content-Length", String.valueOf(barr.length));
        connection.setRequestProperty("Connection","keep-alive");
        connection.setRequestProperty("Authorization","Basic YWRtaW46YWRtaW4=");
        connection.setConnectTimeout(5000);
        OutputStream out = connection.getOutputStream();
        out.write(barr);
        out.flush();
        out.close();
        System.out.println(connection.getResponseCode());
        if (connection.getResponseCode() == 200){
            InputStream in = connection.getInputStream();
            byte[] data= StreamUtils.readBytes(in);
            String result=new String(data,"UTF-8");
            Log.d("httpPost","wifi_Scan="+result);
            // The clear is posted before parseScanLines queues its adds on the same looper, so old
            // entries are removed before the new ones are added. On a non-200 status nothing is
            // posted and no refresh or hide code is sent from here.
            wifiHandler.post(new Runnable() {
                @Override
                public void run() {
                    wifiList.clear();
                }
            });
            parseScanLines(result, context);
        }
    }

    //连接前的确认
    public static void showJoinConfirm(final Context context){
        // Shown on the UI thread. Only the positive button starts the join, which reads the
        // current contents of ssidInput and passwordInput at that moment.
        AlertDialog.Builder cfmDialog = new AlertDialog.Builder(context);
        cfmDialog.setMessage(R.string.mskey);
        cfmDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The join does network I/O, which Android does not allow on the main thread, so
                // it runs on a new thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d("httpPost", "开始加入");
                            Message message = new Message();
                            Bundle b = new Bundle();
                            // Code 3 is queued before the request starts, so dialogHandler creates
                            // the loading dialog before the result code 0 or 1 cancels it.
                            b.putInt("ifshow", 3);
                            message.setData(b);
                            dialogHandler.sendMessage(message);
                            // Capabilities are always passed empty from here, so the module gets
                            // wifi_conf in the form name,,key.
                            joinHomeWifi(ssidInput.getText().toString().trim(), "", passwordInput.getText().toString().trim());
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("httpPost", "家庭网失败" + e);
                            // Any exception, including a connect timeout, reports code 0 so the
                            // failure dialog replaces the loading one.
                            Message msg = new Message();
                            Bundle b = new Bundle();
                            b.putInt("ifshow", 0);
                            msg.setData(b);
                            dialogHandler.sendMessage(msg);
                        }
                    }
                }).start();
            }
        });
        cfmDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {

            }
        });
        cfmDialog.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the content view is set, or Android rejects the window feature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        super.setContentView(R.layout.setwifi_main);
        Intent intent=getIntent();
        // Set from the "ifhomewifi" extra; onResume checks it.
        fromHomeWifi=intent.getBooleanExtra("ifhomewifi",false);
        scanButton = (Button) findViewById(R.id.butscan);
        ssidInput=(EditText) super.findViewById(R.id.ssid);
        passwordInput=(EditText) super.findViewById(R.id.pwd);
        progressBar=(ProgressBar)super.findViewById(R.id.progressBar1);
        Button posyButton=(Button) super.findViewById(R.id.but_psot);
        ImageView returnImg=(ImageView) super.findViewById(R.id.setwifi_return);
        // Puts the cursor in the password field, since the name is usually filled by tapping a
        // list row.
        passwordInput.setFocusable(true);
        passwordInput.setFocusableInTouchMode(true);
        passwordInput.requestFocus();
        appContext=this;
        // Fades from fully opaque to fully transparent over 500 ms.
        fadeAnimation=new AlphaAnimation(1,0);
        fadeAnimation.setDuration(500);
        wifiListView = (RecyclerView) findViewById(R.id.wifilist_view);
        wifiListView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        wifiListView.setLayoutManager(layoutManager);
        wifiAdapter = new WifiListAdapter();
        wifiListView.setAdapter(wifiAdapter);
        scanButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                // Empties the list on the main thread and sends code 1 so the view clears at once,
                // before the background load refills it.
                wifiList.clear();
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putInt("wifi", 1);
                msg.setData(b);
                wifiHandler.sendMessage(msg);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadWifiList(appContext);
                    }
                }).start();
            }
        });
        returnImg.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                finish();
            }
        });
        posyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ssid=ssidInput.getText().toString().trim();
                String pwd=passwordInput.getText().toString().trim();
                // trim() never returns null, so in practice only an empty name or password stops
                // here; the toast appends that empty text, which leaves just the message.
                if(ssid==null||ssid.equals("")){
                    Toast.makeText(appContext, getResources().getString(R.string.choose_net)+ssid, Toast.LENGTH_SHORT).show();
                    return;
                }
                else if(pwd==null||pwd.equals("")){
                    Toast.makeText(appContext, getResources().getString(R.string.input_key)+pwd, Toast.LENGTH_SHORT).show();
                    return;
                }
                else{
                    showJoinConfirm(setWifiActivity.this);
                }
            }
        });

        // Created in onCreate on the main thread, so its messages run there. Code 3 creates the
        // loading dialog, 1 replaces it with a success dialog and 0 with a failure dialog.
        dialogHandler=new Handler(){
            @Override
            public void handleMessage(final Message msg) {
                super.handleMessage(msg);
                Bundle b=msg.getData();
                int ifshow = b.getInt("ifshow");
                if(ifshow==1) {
                    Log.d("httpPost","ifshow");
                    // Cancels the dialog created by an earlier code 3 from showJoinConfirm.
                    joiningDialog.cancel();
                    AlertDialog.Builder cfmDialog = new AlertDialog.Builder(setWifiActivity.this);
                    cfmDialog.setMessage(R.string.Join_home_success);
                    cfmDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // After success, the phone's Wi-Fi settings open and finishAffinity
                            // closes this activity and those below it in the same task.
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS); //直接进入手机中的wifi网络设置界面
                            startActivity(intent);
                            finishAffinity();
                        }
                    });
                    cfmDialog.create().show();
                }else if(ifshow==0){
                    joiningDialog.cancel();
                    AlertDialog.Builder cfmDialog=new AlertDialog.Builder(setWifiActivity.this);
                    cfmDialog.setMessage(R.string.Join_home_fail);
                    cfmDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    cfmDialog.create().show();
                }else if(ifshow==3) {
                    // Kept in the static field so the later 0 or 1 code can cancel it.
                    joiningDialog = new LoadingDialog(appContext, R.string.joining_home );
                }
            }
        };

        // Code 1 refreshes the list view, 2 hides the progress bar and 3 shows it; messages
        // without the key read as 0 and do nothing.
        wifiHandler=new Handler(){
            @Override
            public void handleMessage(final Message msg) {
                super.handleMessage(msg);
                Bundle b=msg.getData();
                int ifshow = b.getInt("wifi");
                if(ifshow==1){
                    wifiAdapter.notifyDataSetChanged();
                }else if(ifshow==2){
                    progressBar.setVisibility(View.GONE);
                }else if(ifshow==3){
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        };

        // Runs after both handlers exist, because the worker sends code 3 to wifiHandler at once.
        loadWifiList(appContext);
    }
    @Override
    protected void onDestroy() {
        Log.e("setwifi","+ ON Destroy +");
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        Log.e("setwifi","+ ON Pause +");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.e("setwifi","+ ON Resume +");
        super.onResume();
        // When opened with ifhomewifi, each resume sets finishOnResume on setting.
        if (fromHomeWifi) {
            setting.finishOnResume = true;
        }
        // One-shot: the flag is cleared before finish so it cannot fire twice.
        if (finishOnResume) {
            finishOnResume = false;
            finish();
        }
    }

    /**
     * Reads the shared wifiList directly, so its size and contents only change through main-thread
     * posts and refreshes.
     */
    public class WifiListAdapter extends RecyclerView.Adapter<WifiListAdapter.WifiViewHolder> {
        @Override
        public int getItemCount() {
            return wifiList.size();
        }
        public class WifiViewHolder extends RecyclerView.ViewHolder {
            public TextView ssidText;

            public WifiViewHolder(View itemView) {
                super(itemView);
                ssidText = itemView.findViewById(R.id.ssid);
            }
        }
        @Override
        public void onBindViewHolder(WifiViewHolder wifiViewHolder, final int i) {
            // The position is captured at bind time; tapping the row copies that entry's name into
            // the name field.
            wifiViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ssidInput.setText(wifiList.get(i).get("ssid").toString());
                }
            });
            // Concatenating with "" turns a missing name into the text "null" instead of throwing.
            wifiViewHolder.ssidText.setText("" + wifiList.get(i).get("ssid"));
        }
        @Override
        public WifiViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // attachToRoot is false because RecyclerView adds the row itself; the holder looks up
            // R.id.ssid inside this row layout.
            View mView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dialog_list, viewGroup, false);
            WifiViewHolder vh = new WifiViewHolder(mView);
            return vh;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        System.out.println("-----------setwifi--touch" );
        // Hides the soft keyboard on touches that no child view consumed.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getCurrentFocus().getApplicationWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        return super.onTouchEvent(event);
    }
}
