/*
 * Settings screen for a sensor device with buttons to go back, bind the device to a remote
 * account, join home Wi-Fi and reset it. Remote binding checks the stored username in
 * searchDevices.prefs. With none it offers loadActivity; otherwise it shows a loading dialog,
 * registers the device through DeviceRegistrar on a background thread and, on success, sends a
 * text command over TCP to mainPHSensor.openIp. Background threads report to messageHandler with
 * the bundle key "ifshow": 1 for success and 2 for failure. The handler then cancels loadingDialog
 * and shows a result dialog. Joining home Wi-Fi picks an activity from AppUtils.getNetworkType,
 * and reset sends an eight-byte frame through SensorConnection.sendFrame.
 */
package com.pritavo.mainPHSensor;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pritavo.function.homeWifiActivity;
import com.pritavo.function.setWifiActivity;
import com.pritavo.mainController.loadActivity;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

import app.dosing.AppUtils;
import app.dosing.DeviceRegistrar;
import app.dosing.LoadingDialog;

public class setting extends AppCompatActivity {
    ImageView returnButton;
    Button joinHomeButton;
    Button joinRemoteButton;
    Button resetButton;
    Handler messageHandler;
    /**
     * Static and created only when remote binding is confirmed; messageHandler cancels it, so
     * result messages must come after it exists.
     */
    public static LoadingDialog loadingDialog;
    /**
     * Opens a connection to port 8080 on a new thread, writes the command with a line ending and
     * flushes. It posts 1 when the write goes through and 2 on any IOException, such as a refused
     * connection or an unknown host.
     */
    public void sendCommand(String ipaddress, String command){
        new Thread (){
            @Override
            public void run (){
                try {
                    Socket client = new Socket(ipaddress, 8080);
                    OutputStream os = client.getOutputStream();
                    PrintWriter pw = new PrintWriter(os);
                    pw.println (command);
                    pw.flush(); //刷新输出流
                    Message msg = new Message();
                    Bundle extras = new Bundle();
                    extras.putInt("ifshow", 1);
                    msg.setData(extras);
                    messageHandler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    Bundle extras = new Bundle();
                    extras.putInt("ifshow", 2);
                    msg.setData(extras);
                    messageHandler.sendMessage(msg);
                }
            }
        }.start();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ph_setting);
        returnButton = findViewById(R.id.return_btn);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        joinRemoteButton = findViewById(R.id.joinRemote);
        joinRemoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = searchDevices.prefs;
                AlertDialog.Builder d;
                // An empty stored username is taken as not logged in, so the user is offered the
                // login screen instead.
                if (preferences.getString("pritavo:username", "").equals("")) {
                    d = new AlertDialog.Builder(setting.this);
                    d.setMessage(R.string.nologin);
                    d.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    d.setPositiveButton(R.string.good, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(setting.this, loadActivity.class);
                            startActivity(intent);
                        }
                    });
                } else {
                    d = new AlertDialog.Builder(setting.this);
                    d.setMessage(R.string.addremotetip);
                    d.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadingDialog = new LoadingDialog(setting.this, R.string.bindding);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The account credentials come from the same shared
                                        // preferences; a false result and any exception both post
                                        // 2, so the loading dialog is always cancelled.
                                        if (DeviceRegistrar.registerDevice(searchDevices.prefs.getString("pritavo:username", ""),
                                                searchDevices.prefs.getString("pritavo:password", ""), mainPHSensor.deviceId)) {
                                            Log.d("httpPost", "绑定成功");
                                            // Tells the device to use the remote server and port
                                            // held in searchDevices. Success is reported only
                                            // after this write reaches the device, so a successful
                                            // registration with an unreachable device still shows
                                            // failure.
                                            String command = "SWIFI_set_remote_mode("+searchDevices.remoteServer+","+searchDevices.port1+",1)";
                                            sendCommand(mainPHSensor.openIp, command);
                                        } else {
                                            Log.d("httpPost", "绑定失败");
                                            Message msg = new Message();
                                            Bundle extras = new Bundle();
                                            extras.putInt("ifshow", 2);
                                            msg.setData(extras);
                                            messageHandler.sendMessage(msg);

                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.d("httpPost", "绑定失败2");
                                        Message msg = new Message();
                                        Bundle extras = new Bundle();
                                        extras.putInt("ifshow", 2);
                                        msg.setData(extras);
                                        messageHandler.sendMessage(msg);
                                    }
                                }
                            }).start();
                        }
                    });
                }
                d.show();
            }
        });
        // The remote button is visible only when mainPHSensor.isRemoteIp is set and the locale
        // language ends with "zh".
        if (mainPHSensor.isRemoteIp && getResources().getConfiguration().locale.getLanguage().endsWith("zh"))
            joinRemoteButton.setVisibility(View.VISIBLE);
        else
            joinRemoteButton.setVisibility(View.GONE);

        joinHomeButton = findViewById(R.id.joinHome);
        joinHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored entirely while connected remotely.
                if (mainPHSensor.isRemoteConnection)
                    return;
                // Network type 2 opens setWifiActivity, type 3 opens homeWifiActivity with the
                // device address as the "openIP" extra, and any other value shows a dialog.
                if (AppUtils.getNetworkType(setting.this) == 2) {
                    Intent intent = new Intent();
                    intent.setClass(setting.this, setWifiActivity.class);
                    startActivity(intent);
                } else if (AppUtils.getNetworkType(setting.this) == 3) {
                    Intent intent = new Intent();
                    intent.putExtra("openIP", mainPHSensor.openIp);
                    intent.setClass(setting.this, homeWifiActivity.class);
                    startActivity(intent);
                } else {
                    AlertDialog.Builder d = new AlertDialog.Builder(setting.this);
                    d.setMessage(R.string.cannot_homewifi);
                    d.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    d.create().show();
                }
            }
        });
        // The no-argument Handler binds to the looper of the thread that creates it, the main
        // thread here, so dialogs can be built in handleMessage. It is assigned inside onCreate,
        // before any click can start a background thread that posts to it.
        messageHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle extras = msg.getData();
                // A message without the key yields 0 and is ignored.
                int i = extras.getInt("ifshow");
                if (i == 1) {
                    loadingDialog.cancel();
                    AlertDialog.Builder d = new AlertDialog.Builder(setting.this);
                    d.setMessage(R.string.remote_success);
                    d.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // finishAffinity also closes the activities below this one in the task
                            // that share its affinity.
                            finishAffinity();
                        }
                    });
                    d.show();
                } else if (i == 2) {
                    loadingDialog.cancel();
                    AlertDialog.Builder d = new AlertDialog.Builder(setting.this);
                    d.setMessage(R.string.remote_failure);
                    d.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    d.show();
                }
            }
        };
        resetButton = findViewById(R.id.reset_device);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(setting.this);

                builder.setMessage(getResources().getString(R.string.reset_tip))
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String site = mainPHSensor.deviceId;
                                // The frame is 'R' and 's' followed by six zero bytes.
                                byte[] command = new byte[]{'R','s', 0, 0, 0, 0, 0, 0};
                                SensorConnection.sendFrame(command);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
            }
        });
    }

}
