/*
 * Shows a device settings screen and turns its buttons into commands for the connected device or
 * into other screens. The screen covers version display, account binding for remote access, home
 * Wi-Fi setup, hiding the Wi-Fi, firmware update, reset, and editing of sensor parameters. Network
 * work (HTTP posts to the registration server or the device's config page, plain TCP lines to port
 * 8080) runs on background threads, which report through messageHandler with a Bundle int
 * "ifshow": 1 for success, 2 for failure. Device state is read from and written to static fields
 * of sensing, such as versionBytes, sensorValues, counter, modeIndex, connection and openIp.
 */
package com.pritavo.Sensing;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pritavo.deviceUpdate.deviceUpdate;
import com.pritavo.function.homeWifiActivity;
import com.pritavo.function.myEditText;
import com.pritavo.function.setWifiActivity;
import com.pritavo.mainController.loadActivity;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import app.device.StreamUtils;
import app.dosing.AppUtils;
import app.dosing.DeviceRegistrar;
import app.dosing.LoadingDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity behind the settings screen; its view fields are static and are filled in onCreate, so
 * they point at the widgets of the most recently created instance.
 */
@SuppressLint("NewApi")
public class setting extends AppCompatActivity
{

    public static Button backButton = null;
    public static Button resetButton = null;
    public static TextView softwareVersionText = null;
    public static TextView hardwareVersionText = null;
    /**
     * Checked and cleared in onResume; when true the screen closes itself as soon as it comes back
     * to the front.
     */
    public static boolean finishOnResume = false;

    public Button updateButton=null;
    public static Button adSettingButton = null;
    public static ImageView adjustReturnView = null;
    /**
     * Created just before a background bind starts and cancelled by messageHandler when either
     * result arrives; it stays null until the first bind attempt.
     */
    static public LoadingDialog progressDialog = null;
    public static Button bindButton=null;
    public  static Button homeWifiButton=null;
    public  static Button hideWifiButton=null;
    /**
     * Receives the "ifshow" results of every background thread; it is assigned at the end of
     * onCreate, after the click listeners that use it are registered.
     */
    Handler messageHandler;
    /**
     * Posts the account name, password and device id as a form (u, p, d and an empty t) and
     * returns the response body decoded as UTF-8. Account and password are URL-encoded but
     * deviceID is appended as is, so it must contain only form-safe characters. The caller treats
     * a body ending in "work" as success.
     */
    public static String registerDevice(String mAccount, String mPassword,String deviceID) throws IOException {


        String sendURL = "https://www.vendor.example/app/function/regDevice.php"; //填写功能文件的路径
        byte[] data = ("" +
                "u=" + URLEncoder.encode(mAccount, "UTF-8") +
                "&p=" + URLEncoder.encode(mPassword, "UTF-8")+
                "&d=" + deviceID +
                "&t=").getBytes("UTF-8"); // 发送的数据

        HttpURLConnection urlConn = (HttpURLConnection) new URL(sendURL)
                .openConnection();
        urlConn.setRequestMethod("POST");
        urlConn.setDoOutput(true);
        urlConn.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded");
        urlConn.setRequestProperty("Content-Length",
                String.valueOf(data.length));
        urlConn.setConnectTimeout(5000); // 设置响应超时

        OutputStream oS = urlConn.getOutputStream(); // 发送数据
        oS.write(data);
        oS.flush();
        oS.close();
        Log.d("HttpURLConnection", "askData2收到了getResponseCode=" +
                urlConn.getResponseCode());
        // Returned unchanged when the status is not 200; it does not end in "work", so the bind
        // caller treats it as a failure.
        String backStr = "kkkkkk";

        if (urlConn.getResponseCode() == 200) {
            InputStream inputStream = urlConn.getInputStream();
            byte[] input=StreamUtils.readBytes(inputStream);
            backStr = new String(input,"UTF-8");
            Log.d("httpPost", "HttpPost方式请求成功，返回数据如下="+backStr);
            Log.d("httpPost", ""+backStr.length());
        } else
        {
            Log.d("httpPost", "HttpPost方式请求失败"
                    );
        }
        return backStr;
    }
    /**
     * Looks anywhere in str for a version tag of the form V, one digit, a dot and two digits:
     * "ver=V1.23" matches "V1.23", while "V1.2" or "v1.23" do not.
     */
    public static Boolean hasMatch(String str) {
        Pattern pattern = Pattern.compile("V[0-9]\\.[0-9]{2}");
        Matcher matcher = pattern.matcher(str);
        if (matcher.find()) {
            Log.d("httpPost", ""+matcher.group(0));
            return true;
        }
        else {
            return false;
        }
    }
    /**
     * Posts to the device's own config page at sensing.connection.serverHost, asking it to switch
     * to client mode with a fixed remote address and port, commit the change and reconnect. A
     * fixed Basic Authorization header is sent. A 200 reply posts ifshow 1 to messageHandler; any
     * other status is thrown as an IOException whose message is the code, which the bind thread's
     * catch turns into ifshow 2.
     */
    public void configureRemoteMode() throws IOException {
        String sendURL = "http://" + sensing.connection.serverHost + "/goform/ser2netconfigAT"; //填写功能文件的路径
        byte[] data = ("mode=client" +
                "&remoteip="+"203.0.113.10" +
                "&remoteport="+"8081" +
                "&net_commit="+"1" +
                "&reconn="+"1"
                ).getBytes("UTF-8"); // 发送的数据
        HttpURLConnection urlConn = (HttpURLConnection) new URL(sendURL)
                .openConnection();
        urlConn.setRequestMethod("POST");
        urlConn.setDoOutput(true);
        urlConn.setRequestProperty("Content-Type",
                "application/x-javascript; charset=" + "UTF-8");
        urlConn.setRequestProperty("Host",sensing.connection.serverHost);
        urlConn.setRequestProperty("Content-Length",
                String.valueOf(data.length));
        urlConn.setRequestProperty("Connection",
                "keep-alive");
        urlConn.setRequestProperty("Authorization",
                "Basic YWRtaW46YWRtaW4=");
        urlConn.setConnectTimeout(5000); // 设置响应超时

        OutputStream oS = urlConn.getOutputStream(); // 发送数据
        oS.write(data);
        oS.flush();
        oS.close();

        System.out.println(urlConn.getResponseCode());

        if (urlConn.getResponseCode() == 200) {
            InputStream inputStream = urlConn.getInputStream();
            byte[] input = StreamUtils.readBytes(inputStream);
            String backStr = new String(input, "UTF-8");
            Log.d("httpPost", "加入远程成功=" + backStr
            );
            // ifshow 1 makes messageHandler show the remote-success dialog, whose OK closes the
            // task.
            Message message = new Message();
            Bundle data1 = new Bundle();
            data1.putInt("ifshow", 1);
            message.setData(data1);
            messageHandler.sendMessage(message);

        } else {
            throw new IOException("" + urlConn.getResponseCode());
        }

    }
    /**
     * First step of the older bind path: asks the device config page for its version and remote
     * ip. Only a 200 reply whose body holds a version tag (see hasMatch) goes on to
     * configureRemoteMode and returns. Every other outcome falls through to the throw, so a 200
     * reply without a tag throws an IOException with message "200".
     */
    public void checkVersionAndConfigure() throws IOException {
        String sendURL = "http://" + sensing.connection.serverHost + "/goform/ser2netconfigAT"; //填写功能文件的路径
        byte[] data = ("" +
                "ver=?" +
                "&remoteip=?"
                ).getBytes("UTF-8"); // 发送的数据
        HttpURLConnection urlConn = (HttpURLConnection) new URL(sendURL)
                .openConnection();
        urlConn.setRequestMethod("POST");
        urlConn.setDoOutput(true);
        urlConn.setRequestProperty("Content-Type",
                "application/x-javascript; charset=" + "UTF-8");
        urlConn.setRequestProperty("Host", sensing.connection.serverHost);
        urlConn.setRequestProperty("Content-Length",
                String.valueOf(data.length));
        urlConn.setRequestProperty("Connection",
                "keep-alive");
        urlConn.setRequestProperty("Authorization",
                "Basic YWRtaW46YWRtaW4=");
        urlConn.setConnectTimeout(5000); // 设置响应超时

        OutputStream oS = urlConn.getOutputStream(); // 发送数据
        oS.write(data);
        oS.flush();
        oS.close();

        System.out.println(urlConn.getResponseCode());
        Log.d("httpPost", "HttpURLConnection收到了=" +
                urlConn.getResponseCode());

        if (urlConn.getResponseCode() == 200) {
            InputStream inputStream = urlConn.getInputStream();
            byte[] input = StreamUtils.readBytes(inputStream);
            String backStr = new String(input, "UTF-8");
            Log.d("httpPost", "HttpURLConnection收到了result=" + backStr);

            if (hasMatch(backStr)) {
                //请求远程连接
                configureRemoteMode();
                return;
            }
        }
        // Reached on a non-200 status and on a 200 body with no version tag; the message is the
        // status code in both cases.
        throw new IOException("" + urlConn.getResponseCode());
    }
    /**
     * Sends name as one newline-terminated text line over TCP to host port 8080 on a new thread,
     * so it returns at once even when called from the UI thread. A completed write posts ifshow 1;
     * any IOException while connecting or writing posts ifshow 2. No reply is read, so success
     * means only that the line was written.
     */
    public void sendSocketCommand(final String host,final String name) {


        new Thread() {
            public void run() {
                Socket socket= null;
                try {
                    socket = new Socket(host, 8080);
                    OutputStream os=socket.getOutputStream();
                    PrintWriter pw=new PrintWriter(os);
                    pw.println(name);
                    pw.flush();
                    Message message = new Message();
                    Bundle data = new Bundle();
                    data.putInt("ifshow", 1);
                    message.setData(data);
                    messageHandler.sendMessage(message);

                } catch (IOException e) {
                    e.printStackTrace();
                    Message message = new Message();
                    Bundle data = new Bundle();
                    data.putInt("ifshow", 2);
                    message.setData(data);
                    messageHandler.sendMessage(message);
                }
            }
        }.start();
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, which comes after them.
        requestWindowFeature((int) Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        setContentView(R.layout.sensing_setting);

        softwareVersionText = (TextView) findViewById(R.id.softwareVersion);
        // When the package lookup fails, the layout's default text for the software version stays
        // in place.
        try
        {
            softwareVersionText.setText("Software: V" +
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        hardwareVersionText = (TextView) findViewById(R.id.hardwareVersion);
        hardwareVersionText.setText("Hardware: V" +
                (int) sensing.versionBytes[0] + "." + (int) sensing.versionBytes[1] + "." +
                (int) sensing.versionBytes[2] + "." + (int) sensing.versionBytes[3]);

        backButton = (Button) findViewById(R.id.sensing_back);
        adjustReturnView = (ImageView) findViewById(R.id.adjust_return);
        resetButton = (Button) findViewById(R.id.reset_button);
        bindButton=(Button) findViewById(R.id.yc_button);
        // Bind flow: ignored in preview mode. Without a saved username it offers the login screen.
        // Otherwise it picks a path by versionBytes[2]: 4 or less uses the HTTP registration and
        // device config page, anything higher asks for confirmation and then registers through
        // DeviceRegistrar and sends a socket command.
        bindButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (sensing.previewMode)
                    return;

                // An empty or missing saved username counts as not logged in.
                if (searchDevices.prefs.getString("pritavo:username", "").equals(""))
                {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder((setting.this));
                    dialogBuilder.setMessage(R.string.nologin);
                    dialogBuilder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    dialogBuilder.setPositiveButton(R.string.good,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent  intent = new Intent(setting.this, loadActivity.class);
                            startActivity(intent);

                        }
                    });
                    dialogBuilder.show();
                }
                else
                {
                    if (sensing.versionBytes[2] <= 4)
                    {
                        //将设备同步到服务器
                        progressDialog = new LoadingDialog(setting.this, R.string.bindding);
                        new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String result = registerDevice(searchDevices.prefs.getString("pritavo:username", ""),
                                        searchDevices.prefs.getString("pritavo:password", ""),
                                        sensing.deviceId);
                                // Takes the last four characters of the server reply; a reply
                                // shorter than four characters makes substring throw, which the
                                // catch below turns into the same failure message.
                                if(result.substring(result.length()-4).equals("work"))
                                {
                                    Log.d("httpPost", "");
                                    // Success here is reported later by configureRemoteMode
                                    // through ifshow 1; failures come back as exceptions.
                                    checkVersionAndConfigure();
                                }
                                else{
                                    Log.d("httpPost", "");
                                    // Throwing the reply sends a rejected registration down the
                                    // same failure path as a network error.
                                    throw new IOException(result);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                                Log.d("httpPost", ""+e);
                                Message message = new Message();
                                Bundle data = new Bundle();
                                data.putInt("ifshow", 2);
                                message.setData(data);
                                messageHandler.sendMessage(message);
                            }
                        }
                    }).start();
                    }
                    else
                    {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(setting.this);
                        dialogBuilder.setMessage(R.string.addremotetip);
                        dialogBuilder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //将设备绑定到用户上
                                progressDialog = new LoadingDialog(setting.this, R.string.bindding);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        try {
                                            if(DeviceRegistrar.registerDevice(searchDevices.prefs.getString("pritavo:username", ""),
                                                    searchDevices.prefs.getString("pritavo:password", ""),
                                                    sensing.deviceId))
                                            {
                                                //远程连接
                                                Log.d("httpPost", "");
                                                // Builds the device command from the saved remote
                                                // server and port, e.g. server "host" and port 9000
                                                // give "SWIFI_set_remote_mode(host,9000,1)".
                                                String name="SWIFI_set_remote_mode("+searchDevices.remoteServer+","+searchDevices.port1+",1)";
                                                if(sensing.hasValidDeviceId)
                                                    Log.d("httpPost", "");
                                                // The result dialog comes from the socket thread's
                                                // ifshow message, not from this thread.
                                                sendSocketCommand(sensing.openIp,name);// 发送控制指令
                                            }
                                            else{
                                                Log.d("httpPost", "");
                                                // A false result from DeviceRegistrar gets the same
                                                // failure message as an exception.
                                                Message message = new Message();
                                                Bundle data = new Bundle();
                                                data.putInt("ifshow", 2);
                                                message.setData(data);
                                                messageHandler.sendMessage(message);
                                            }
                                        }catch (Exception e){
                                            e.printStackTrace();
                                            Log.d("httpPost", "");
                                            Message message = new Message();
                                            Bundle data = new Bundle();
                                            data.putInt("ifshow", 2);
                                            message.setData(data);
                                            messageHandler.sendMessage(message);
                                        }
                                    }
                                }).start();
                            }
                        });
                        dialogBuilder.show();
                    }
                }
            }
        });
        updateButton=(Button) findViewById(R.id.update_device);
        // Opens the firmware update screen with the device IP, a fixed device id string and the
        // raw version bytes as extras.
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent   intent = new Intent();
                intent.putExtra("openIP",sensing.openIp );
                String mDeviceID="123456789123456789";
                byte[] mSensingVersion = sensing.versionBytes;
                intent.putExtra("mDeviceID",mDeviceID);
                intent.putExtra("sensingVersion",mSensingVersion);
                intent.setClass(setting.this, deviceUpdate.class);
                startActivity(intent);
            }
        });
        updateButton.setVisibility(View.VISIBLE);

        hideWifiButton=(Button) findViewById(R.id.hidewifi);
        // Asks for confirmation, then sends the command "SWIFI_set_ap_mode(1)" to the device over
        // the socket; the outcome appears in the same success or failure dialogs as binding.
        hideWifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //弹出对话框
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(setting.this);
                dialogBuilder.setTitle(R.string.tip);
                dialogBuilder.setMessage(R.string.hidewifitip);
                dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing.
                    }
                });
                dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // sendSocketCommand starts its own thread as well, so this outer thread
                        // only hands the call off.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String name="SWIFI_set_ap_mode(1)";
                                sendSocketCommand(sensing.openIp,name);
                            }
                        }).start();
                    }
                });
                dialogBuilder.show();
            }
        });

        homeWifiButton=(Button) findViewById(R.id.homewifi);
        // Ignored in preview mode. Network type 2 opens the Wi-Fi setup screen, type 3 opens the
        // home Wi-Fi screen with the device IP, and any other type only shows a cannot-do-this
        // dialog.
        homeWifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sensing.previewMode)
                    return;

                Intent intent;
                if(AppUtils.getNetworkType(setting.this)==2)
                {
                    intent = new Intent();
                    intent.setClass(setting.this,setWifiActivity.class);
                    startActivity(intent);
                }
                else {
                    if(AppUtils.getNetworkType(setting.this)==3)
                    {
                        intent = new Intent();
                        intent.putExtra("openIP", sensing.openIp);
                        intent.setClass(setting.this,homeWifiActivity.class);
                        startActivity(intent);

                    }else
                    {
                        //提示无法进行操作
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(setting.this);
                        dialogBuilder.setMessage(R.string.cannot_homewifi);
                        dialogBuilder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        AlertDialog alertDialog = dialogBuilder.create();
                        alertDialog.show();
                    }
                }
            }
        });

        // The return image and the back button both just close this screen.
        adjustReturnView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // After confirmation, sends the 8-byte command 'R','s' followed by six zero bytes through
        // SensingTcpClient.
        resetButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                new AlertDialog.Builder(setting.this).
                        setMessage(getResources().getString(R.string.reset_tip)).
                        setPositiveButton(getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        boolean sleeping = sensing.sleeping;
                                        SensingTcpClient.sendCommand(new byte[]{'R', 's', 0, 0, 0, 0, 0, 0});
                                    }
                                }).
                        setNegativeButton(getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        dialogInterface.cancel();
                                    }
                                }).
                        show();
            }
        });

        // Same confirm-and-send flow as the short click, but with the command 'R','l'; returning
        // true consumes the long press, so the short-click reset dialog does not also open.
        resetButton.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                new AlertDialog.Builder(setting.this).
                        setMessage("").
                        setPositiveButton(getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        boolean sleeping = sensing.sleeping;
                                        SensingTcpClient.sendCommand(new byte[]{'R', 'l', 0, 0, 0, 0, 0, 0});
                                    }
                                }).
                        setNegativeButton(getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        dialogInterface.cancel();
                                    }
                                }).
                        show();
                return true;
            }
        });


        // Opens a dialog for the dispense, delay, alarm and temperature-adjust values plus a
        // checkbox, filled from the current device state. Save checks the entries, builds a 12-int
        // command and sends it through sensing.connection.
        adSettingButton = (Button) findViewById(R.id.ad_setting2);
        adSettingButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                LayoutInflater inflater = setting.this.getLayoutInflater();
                View dialogCanvas;
                dialogCanvas = inflater.inflate(R.layout.sensing_water, null);
                AlertDialog.Builder alerter = new AlertDialog.Builder((setting.this));
                alerter.setView(dialogCanvas);
                final AlertDialog builder = alerter.create();
                builder.show();
                final myEditText dispenseTV = (myEditText) dialogCanvas.findViewById(R.id.ads_et1);
                final myEditText delayTV = (myEditText) dialogCanvas.findViewById(R.id.ads_et2);
                final myEditText alarmTV = (myEditText) dialogCanvas.findViewById(R.id.ads_et3);
                final myEditText adjustTV = (myEditText) dialogCanvas.findViewById(R.id.ads_et4);
                TextView pumpNum = (TextView) dialogCanvas.findViewById(R.id.water_tv);

                final CheckBox targetXnegative = (CheckBox) dialogCanvas.findViewById(R.id.ads_cb2);

                //设置范围
                dispenseTV.setRange((float) 0, (float) 200);
                delayTV.setRange((float) 0, (float) 255);
                alarmTV.setRange((float) 0, (float) 25000);
                alarmTV.setRange((float) 0, (float) 25000);
                dispenseTV.setRange((float) 0, (float) 50);
                //更新初始值
                int pumpCount = sensing.sensorValues[4];
                dispenseTV.setText(pumpCount + "");
                delayTV.setText(sensing.sensorValues[7] + "");
                alarmTV.setText((sensing.sensorValues[9] * 100 + sensing.sensorValues[10]) + "");
                // counter holds tenths, so 253 shows as "25.3".
                adjustTV.setText(sensing.counter / 10f + "");
                if (sensing.sensorValues[4] != 0)
                {
                    int pauseFlux = sensing.sensorValues[4];
                }


                // The checkbox is ticked only when sensorValues[3] is exactly 1.
                if (sensing.sensorValues[3] == 1)
                {
                    targetXnegative.setChecked(true);
                }
                else
                {
                    targetXnegative.setChecked((false));
                }

                //应用设置
                Button yesAd = (Button) dialogCanvas.findViewById(R.id.setflux_save);
                yesAd.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        //先检查文本框是否建议更改
                        final int[] commandValues = new int[12];
                        String str = "";
                        if (!dispenseTV.getText().toString().equals(""))
                        {
                            // Dispense values above 24 add the interval warning; empty fields skip
                            // every check that parses them.
                            if (Integer.parseInt(dispenseTV.getText().toString()) > 24)
                            {
                                str = getResources().getString(R.string.interval_tip);
                            }

                        }
                        if (!delayTV.getText().toString().equals(""))
                        {
                            if (Integer.parseInt(delayTV.getText().toString()) > 250)
                            {
                                str = str + getResources().getString(R.string.delay_tip);
                            }
                        }
                        if (!alarmTV.getText().toString().equals(""))
                        {
                            // An alarm of 1 to 29 warns; 0 is accepted as is.
                            if (Integer.parseInt(alarmTV.getText().toString()) < 30
                                    && Integer.parseInt(alarmTV.getText().toString()) != 0
                                    )
                            {
                                str = str + getResources().getString(R.string.alarm_tip);
                            }
                        }
                        // Runs only when both alarm and delay are filled in, and warns when the
                        // alarm is smaller than the delay.
                        if (!(alarmTV.getText().toString().equals("") || delayTV.getText().toString().equals("")))
                        {
                            if (Integer.parseInt(alarmTV.getText().toString()) < Integer.parseInt(delayTV.getText().toString()))
                            {
                                str = str + getResources().getString(R.string.alarm_delay_tip);
                            }
                        }

                        int setLeftValue = 0;
                        int setRightValue = 100;

                        if (adjustTV.getText().toString().equals(""))
                        {
                            // This assignment replaces any earlier warnings instead of appending
                            // to them.
                            str = "温度校准不可以为空";
                        }
                        else
                        {
                            //获取设备那边的温度
                            int setCounter = 0;

                            // The entry is turned into tenths: "25.3" becomes 253.
                            setCounter = (int) (Float.parseFloat(adjustTV.getText().toString()) * 10);
                            int deviceCounter = 0;
                            // modeIndex below 100 is subtracted from counter, and 100 or more adds
                            // modeIndex minus 100: counter 253 with modeIndex 3 gives 250, with
                            // modeIndex 103 gives 256.
                            if (sensing.modeIndex < 100)
                                deviceCounter = sensing.counter - sensing.modeIndex;
                            else
                                deviceCounter = sensing.counter + (sensing.modeIndex - 100);

                            //获取设备那边的值，进行比较
                            if (setCounter >= deviceCounter)
                            {
                                setLeftValue = setCounter - deviceCounter;
                            }
                            else
                            {
                                setLeftValue = deviceCounter - setCounter + 100;
                            }
                            //计算更新目标值
                            setRightValue = 100 - (setCounter - (sensing.counter + sensing.modeIndex - 100));

                            //校准值超出范围时给出提示
                            if (setLeftValue < 0 || setLeftValue > 200 || setRightValue < 0 || setRightValue > 200)
                            {
                                str = "校准误差值过大";

                            }

                        }
                        System.out.println("" + commandValues[8]);

                        // Command layout: [1] is the checkbox flag, [2] dispense, [4] delay, [6]
                        // and [7] the alarm split into hundreds and remainder (1234 gives 12 and
                        // 34), [8] and [10] fixed markers followed by the two calibration values;
                        // [0], [3] and [5] stay 0.
                        if (dispenseTV.getText().toString().equals(""))
                            commandValues[2] = 0;
                        else
                            commandValues[2] = Integer.parseInt(dispenseTV.getText().toString());
                        if (delayTV.getText().toString().equals(""))
                            commandValues[4] = 0;
                        else
                            commandValues[4] = Integer.parseInt(delayTV.getText().toString());

                        if (alarmTV.getText().toString().equals(""))
                        {
                            commandValues[6] = 0;
                            commandValues[7] = 0;
                        }
                        else
                        {
                            commandValues[6] = Integer.parseInt(alarmTV.getText().toString()) / 100;
                            commandValues[7] = Integer.parseInt(alarmTV.getText().toString()) % 100;
                        }
                        if (targetXnegative.isChecked())
                            commandValues[1] = 1;
                        else
                            commandValues[1] = 0;
                        //设置校准值
                        commandValues[8] = 0xEE;
                        // The byte cast wraps values above 127 before they are stored back as
                        // ints, e.g. 150 becomes -106.
                        commandValues[9] = (byte) setLeftValue;
                        commandValues[10] = 0xE2;
                        commandValues[11] = (byte) setRightValue;
                        // With warnings, "save" stores and sends the command and closes the
                        // settings dialog, while "no save" leaves the settings dialog open for
                        // editing.
                        if (!str.equals(""))
                        {// Alert the user they are doing something wrong;
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(setting.this);
                            dialogBuilder.setMessage(str);
                            dialogBuilder.setTitle(R.string.stillsave);
                            dialogBuilder.setPositiveButton(R.string.save,
                                    new DialogInterface.OnClickListener()
                                    {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton)
                                        {
                                            // The command is stored in shared state before it is
                                            // sent.
                                            sensing.commandValues = commandValues;

                                            sensing.connection.sendSensorData(sensing.commandValues);
                                            builder.cancel();
                                        }
                                    });
                            dialogBuilder.setNegativeButton(R.string.nosave,
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton)
                                        {

                                        }
                                    });
                            dialogBuilder.show();
                        }
                        else
                        {
                            sensing.commandValues = commandValues;

                            sensing.connection.sendSensorData(sensing.commandValues);
                            builder.cancel();
                        }

                        // show() does not block, so when warnings are shown this pause runs before
                        // the user has chosen; either way it holds the thread that handles the
                        // click for half a second.
                        try
                        {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }


                    }
                });

            }

        });

        // Connection type 2 shows only the home Wi-Fi button, type 3 shows only the bind button,
        // and any other type hides both.
        if(AppUtils.getConnectionType(setting.this)==2)
        {
            bindButton.setVisibility(View.GONE);
            homeWifiButton.setVisibility(View.VISIBLE);
        }
        else {if(AppUtils.getConnectionType(setting.this)==3)
        {
            homeWifiButton.setVisibility(View.GONE);
            bindButton.setVisibility(View.VISIBLE);
        }
        else
        {
            homeWifiButton.setVisibility(View.GONE);
            bindButton.setVisibility(View.GONE);
        }}

        String language = getResources().getConfiguration().locale.getLanguage();
        // Any locale language that does not end in "zh" hides the bind button, whatever the
        // connection type decided.
        if(!language.endsWith("zh"))

        {
            bindButton.setVisibility(View.GONE);
        }

        // Built in onCreate with no looper argument, so it runs on the thread that created the
        // activity; messages posted from the background threads are handled here, where dialogs
        // can be shown.
        messageHandler = new Handler(){
            public void handleMessage(Message msg){
                super.handleMessage(msg);
                // A message without the key reads as 0 and matches no case, so it is ignored.
                int num=msg.getData().getInt("ifshow");
                switch (num){
                    case 1:
                        // progressDialog is null when no bind has been started yet, as in the
                        // hide-Wi-Fi path.
                        if (progressDialog != null)
                            progressDialog.cancel();
                        AlertDialog.Builder dialogBuilder_remote = new AlertDialog.Builder(setting.this);
                        dialogBuilder_remote.setMessage(R.string.remote_success);
                        dialogBuilder_remote.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // finishAffinity closes this screen together with the activities
                                // below it in the same task.
                                finishAffinity();
                            }
                        });
                        dialogBuilder_remote.show();
                        break;
                    case 2:
                        if (progressDialog != null)
                            progressDialog.cancel();
                        AlertDialog.Builder dialogBuilder_Xianxia = new AlertDialog.Builder(setting.this);
                        dialogBuilder_Xianxia.setMessage(R.string.remote_failure);
                        dialogBuilder_Xianxia.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        dialogBuilder_Xianxia.show();
                        break;
                }
            }
        };

    }

    /**
     * These lifecycle overrides only call through to the base class.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        // Clears the flag before finishing, so a later instance does not close at once, and sets
        // the same flag on sensing before closing.
        super.onResume();
        if (finishOnResume)
        {
            finishOnResume = false;
            sensing.finishOnResume = true;
            finish();
        }
    }
}
