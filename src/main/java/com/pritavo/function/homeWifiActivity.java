package com.pritavo.function;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.pritavo.mainControllerDosing.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.dosing.LoadingDialog;

@SuppressLint("NewApi")
public class homeWifiActivity extends AppCompatActivity {

    private Button scanButton = null;

    public static EditText ssidEdit;

    public static EditText passwordEdit;

    String hostIp;
    static List<HashMap<String, Object>> wifiList = new ArrayList<HashMap<String, Object>>();

    private static ProgressBar progressBar;

    private RecyclerView recyclerView;

    static Handler dialogHandler;
    static Handler wifiHandler;

    private RecyclerView.Adapter wifiAdapter;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        return super.onTouchEvent(event);
    }

    private RecyclerView.LayoutManager layoutManager;
    public static Context context;
    public static LoadingDialog loadingDialog;
    public static AlphaAnimation fadeAnimation;

    public static void readSocketInBackground(final Socket socket) {
        new Thread() {
            InputStream inputStream;

            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    inputStream = socket.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                    while (true) {
                        String line = br.readLine();
                        if (line == null) {
                            break;
                        }
                        // 在这里处理服务器端传输来的数据...
                        Log.d("getDataMsg", "wifi:" + line);
                        parseWifiMessage(line);

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public static void parseWifiMessage(String wifiMeaasge){
        Log.d("wifiList222", "getWifi");
        Pattern pattern1 = Pattern.compile("\\(\\d,\\\"(.*?)\\\",");
        Pattern pattern2= Pattern.compile("\\d* (.*?),\\d*?,");
        Matcher matcher1 = pattern1.matcher(wifiMeaasge);
        Matcher matcher2 = pattern2.matcher(wifiMeaasge);
        while (matcher1.find()) {
            addWifiSsid(matcher1.group(1));
        }
        while (matcher2.find()) {
            Log.d("getDataMsg222", "matcher2:" + matcher2.group(1));
            addWifiSsid(matcher2.group(1));
        }
    }

    public static void addWifiSsid(String ssid){
        if (wifiList.size() > 0) {
            boolean check = false;
            for (int i = 0; i < wifiList.size(); i++) {
                if (wifiList.get(i).get("ssid").equals(ssid)) {
                    check = true;
                }
            }
            if (check == false) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("ssid", ssid);
                wifiList.add(map);
            }
        } else {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("ssid", ssid);
            wifiList.add(map);
        }
        Message ssidMsg = new Message();
        Bundle ssidBundle = new Bundle();// 存放数据
        ssidBundle.putInt("wifi", 1);
        ssidMsg.setData(ssidBundle);
        wifiHandler.sendMessage(ssidMsg);
        Log.d("wifiList", "while");
        Message progressMsg = new Message();
        Bundle progressBundle = new Bundle();// 存放数据
        progressBundle.putInt("wifi", 2);
        progressMsg.setData(progressBundle);
        wifiHandler.sendMessage(progressMsg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        super.setContentView(R.layout.setwifi_main);
        hostIp = getIntent().getStringExtra("openIP");

        scanButton = (Button) findViewById(R.id.butscan);
        ssidEdit = (EditText) super.findViewById(R.id.ssid);
        passwordEdit = (EditText) super.findViewById(R.id.pwd);
        progressBar = (ProgressBar) super.findViewById(R.id.progressBar1);
        Button btn_psot = (Button) super.findViewById(R.id.but_psot);
        final ImageView setwifi_return = (ImageView) super.findViewById(R.id.setwifi_return);
        passwordEdit.setFocusable(true);
        passwordEdit.setFocusableInTouchMode(true);
        passwordEdit.requestFocus();

        setwifi_return.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        btn_psot.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String post_ssid = ssidEdit.getText().toString().trim();
                String post_password = passwordEdit.getText().toString().trim();
                if (post_ssid.equals("")) {
                    Toast toast = Toast.makeText(context, getResources().getString(R.string.choose_net), Toast.LENGTH_SHORT);
                    toast.show();
                } else if (post_password.equals("")) {
                    Toast toast = Toast.makeText(context, getResources().getString(R.string.input_key), Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    showJoinDialog(homeWifiActivity.this, post_ssid, post_password);
                }
            }
        });


        context = homeWifiActivity.this;
        fadeAnimation = new AlphaAnimation(1, 0);
        fadeAnimation.setDuration(500);

        recyclerView = (RecyclerView) findViewById(R.id.wifilist_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        wifiAdapter = new WifiListAdapter();
        recyclerView.setAdapter(wifiAdapter);

        scanButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                wifiList.clear();
                Message msg = new Message();
                Bundle bundle = new Bundle();// 存放数据
                bundle.putInt("wifi", 1);
                msg.setData(bundle);
                wifiHandler.sendMessage(msg);
                new Thread(new Runnable() {
                    public void run() {
                        startWifiScan();
                    }
                }).start();
            }
        });
        dialogHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int showdialog = msg.getData().getInt("ifshow");
                switch (showdialog) {
                    case 0:
                    {
                        AlertDialog.Builder alert = new AlertDialog.Builder(homeWifiActivity.this);
                        alert.setMessage(R.string.Join_home_fail);
                        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        final AlertDialog mAlertDialog = alert.create();
                        mAlertDialog.show();
                        break;
                    }
                    case 1:
                    {
                        Log.d("httpPost", "ifshow");
                        AlertDialog.Builder alert = new AlertDialog.Builder(homeWifiActivity.this);
                        alert.setMessage(R.string.Join_home_success);
                        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent inten = new Intent();
                                inten.setAction(Settings.ACTION_WIFI_SETTINGS);
                                homeWifiActivity.this.startActivity(inten);
                                homeWifiActivity.this.finishAffinity();
                            }
                        });
                        final AlertDialog mAlertDialog = alert.create();
                        mAlertDialog.show();
                        break;
                    }
                    case 3:
                        loadingDialog = new LoadingDialog(context, R.string.joining_home);
                        break;
                }
            }
        };
        wifiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int ipFilter = msg.getData().getInt("wifi");
                switch (ipFilter) {
                    case 1:
                        wifiAdapter.notifyDataSetChanged();
                        break;
                    case 2:
                        progressBar.setVisibility(View.GONE);
                        break;
                    case 3:
                        progressBar.setVisibility(View.VISIBLE);
                        break;
                }
            }
        };
        startWifiScan();
    }

    public void startWifiScan() {
        Log.d("wifiList", "getWifiList");
        new Thread(new Runnable() {
            public void run() {
                //显示等待  出现动画
                Message msg = new Message();
                Bundle bundle = new Bundle();// 存放数据
                bundle.putInt("wifi", 3);
                msg.setData(bundle);
                wifiHandler.sendMessage(msg);
                // 获取附近wifi
                try {
                    scanWifi();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    public void scanWifi() {
        String Command = "SWIFI_wifi_scan()";
        sendCommand(hostIp, Command);
        Log.d("getDataMsg", "scanWifi:" + hostIp);
    }

    public void sendCommand(final String serverIp, final String message) {
        // 单独开启一个线程来发送TCP请求，防止因请求耗时而导致界面卡顿。
        new Thread() {
            @Override
            public void run() {
                try {
                    // 与服务器建立连接
                    Socket socket = new Socket(serverIp, 8080);
                    // 获取客户端的输出流，并发送消息
                    OutputStream socketOut = socket.getOutputStream();
                    PrintWriter printWriter = new PrintWriter(socketOut);
                    printWriter.println(message);
                    printWriter.flush();
                    // 用于监听服务器端返回的消息
                    readSocketInBackground(socket);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void showJoinDialog(Context context, final String ssid, final String password) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.mskey);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String tcpComd = "SWIFI_set_wifi_sta(\"" + ssid + "\",\"" + password + "\")";
                    Log.d("homewifi", "run: " + hostIp);
                    sendCommand(hostIp, tcpComd);

                    Message msg = new Message();
                    Bundle bundle = new Bundle();// 存放数据
                    bundle.putInt("ifshow", 1);
                    msg.setData(bundle);
                    dialogHandler.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("httpPost", "家庭网失败" + e);
                    loadingDialog.cancel();

                    Message msg = new Message();
                    Bundle bundle = new Bundle();// 存放数据
                    bundle.putInt("ifshow", 0);
                    msg.setData(bundle);
                    dialogHandler.sendMessage(msg);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog mAlertDialog = builder.create();
        mAlertDialog.show();
    }


    @Override
    protected void onDestroy() {
        Log.e("setwifi", "+ ON Destroy +");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.e("setwifi", "+ ON Pause +");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.e("setwifi", "+ ON Resume +");
        super.onResume();
    }

    public class WifiListAdapter extends RecyclerView.Adapter<WifiListAdapter.WifiViewHolder> {

        @Override
        public WifiListAdapter.WifiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dialog_list, parent, false);
            WifiViewHolder vh = new WifiViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(WifiListAdapter.WifiViewHolder holder, final int position) {

            //点击列表子项时触发
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ssidEdit.setText(wifiList.get(position).get("ssid").toString());

                }
            });
            holder.ssidText.setText(wifiList.get(position).get("ssid") + "");
        }

        @Override
        public int getItemCount() {
            return wifiList.size();
        }

        public class WifiViewHolder extends RecyclerView.ViewHolder {
            public TextView ssidText;

            public WifiViewHolder(View itemView) {
                super(itemView);
                ssidText = (TextView) itemView.findViewById(R.id.ssid);
            }
        }
    }
}
