/*
 * Device settings screen with three actions: binding the device to a remote account, joining a
 * home Wi-Fi network, and resetting the device. Binding requires a stored username in
 * searchDevices.prefs and registers the device through DeviceRegistrar on a worker thread. It then
 * has sendCommand write a text command over a TCP socket to mainORPSensor.openIp. Each binding
 * outcome is reported to resultHandler as an "ifshow" value of 1 or 2. resultHandler then closes
 * progressDialog and shows the result. Reset goes through TcpConnection instead of the socket.
 */
package com.pritavo.mainORPSensor;

import android.content.DialogInterface;
import android.content.Intent;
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

public class setting extends AppCompatActivity{
    ImageView returnButton;
    Button joinRemoteButton;
    Button joinHomeButton;
    Button resetDeviceButton;
    Handler resultHandler;
    public static LoadingDialog progressDialog;

    /**
     * Each call starts a new thread and connects to port 8080 on the given address. println
     * appends a line separator. A result of 1 only means the line was written and flushed, not
     * that the device answered. An IOException from connecting or writing reports 2.
     */
    public void sendCommand(final String ip,final String commend){
        new Thread(){
            @Override
            public void run() {
                Socket socket1=null;
                try {
                    socket1=new Socket(ip,8080);
                    OutputStream os=socket1.getOutputStream();
                    PrintWriter pw=new PrintWriter(os);
                    pw.println(commend);
                    pw.flush();
                    Message msg=new Message();
                    Bundle bd=new Bundle();
                    bd.putInt("ifshow",1);
                    msg.setData(bd);
                    // resultHandler is assigned in onCreate before any button can be pressed, so
                    // it is set by the time this thread runs.
                    resultHandler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                    Message msg=new Message();
                    Bundle bd=new Bundle();
                    bd.putInt("ifshow",2);
                    msg.setData(bd);
                    resultHandler.sendMessage(msg);
                }
            }
        }.start();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.orp_setting);

        returnButton = findViewById(R.id.return_btn);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setting.this.finish();
            }
        });

        joinRemoteButton = findViewById(R.id.joinRemote);
        joinRemoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty stored username counts as not logged in. The dialog then offers to open
                // loadActivity, and returns without binding.
                if(searchDevices.prefs.getString("pritavo:username","").equals("")) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(setting.this);
                    dialog.setMessage(R.string.nologin);
                    dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    dialog.setPositiveButton(R.string.good, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent loadIntent = new Intent(setting.this, loadActivity.class);
                            startActivity(loadIntent);
                        }
                    });
                    dialog.show();
                    return;
                }
                AlertDialog.Builder dialog = new AlertDialog.Builder(setting.this);
                dialog.setMessage(R.string.addremotetip);
                dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // progressDialog is created before the worker starts, and resultHandler
                        // cancels it on both outcomes.
                        progressDialog = new LoadingDialog(setting.this,R.string.bindding);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Registration is a network call, so it runs off the UI
                                    // thread. If it returns true, the remote-mode command is sent.
                                    // A false result or any exception reports 2.
                                    boolean result = DeviceRegistrar.registerDevice(searchDevices.prefs.getString("pritavo:username",""), searchDevices.prefs.getString("pritavo:password",""), mainORPSensor.deviceId);
                                    if (result) {
                                        Log.d("httpPost", "");
                                        // With remoteServer set to a host H, the command reads
                                        // "SWIFI_set_remote_mode(H,6868,1)".
                                        String commend = "SWIFI_set_remote_mode(" + searchDevices.remoteServer +",6868" + "," + 1 + ")";
                                        sendCommand(mainORPSensor.openIp, commend);
                                    } else {
                                        Log.d("httpPost", "");
                                        Message msg = new Message();
                                        Bundle bd = new Bundle();
                                        bd.putInt("ifshow", 2);
                                        msg.setData(bd);
                                        resultHandler.sendMessage(msg);
                                    }
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                    Log.d("httpPost", "");
                                    Message msg = new Message();
                                    Bundle bd = new Bundle();
                                    bd.putInt("ifshow", 2);
                                    msg.setData(bd);
                                    resultHandler.sendMessage(msg);
                                }
                            }
                        }).start();

                    }
                    });
                        dialog.show();
            }
                });

        // The button is shown only when both remoteMode is set and the locale language code ends
        // with "zh".
        if(mainORPSensor.remoteMode&&getResources().getConfiguration().locale.getLanguage().endsWith("zh")) {
            joinRemoteButton.setVisibility(View.VISIBLE);
        }
        else{
            joinRemoteButton.setVisibility(View.GONE);
        }

        joinHomeButton = findViewById(R.id.joinHome);
        joinHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While exiting is set, pressing this button does nothing.
                if(mainORPSensor.exiting){
                    return;
                }
                // Only network types 2 and 3 open a Wi-Fi screen; any other value shows the
                // cannot-join dialog. Type 3 also passes openIp as the "openIP" extra.
                if(AppUtils.getNetworkType(setting.this)==2){
                    Intent joinIntent = new Intent();
                    joinIntent.setClass(setting.this, setWifiActivity.class);
                    startActivity(joinIntent);
                }
                else if(AppUtils.getNetworkType(setting.this)==3){
                    Intent joinIntent = new Intent();
                    joinIntent.putExtra("openIP",mainORPSensor.openIp);
                    joinIntent.setClass(setting.this,homeWifiActivity.class);
                    startActivity(joinIntent);
                }
                else{
                    AlertDialog.Builder dialog = new AlertDialog.Builder(setting.this);
                    dialog.setMessage(R.string.cannot_homewifi);
                    dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    dialog.create().show();
                }
            }
        });

        // This handler is created on the UI thread, so dialogs can be shown from it. A message
        // without "ifshow" reads as 0 and is ignored. On success, OK calls finishAffinity, which
        // closes every activity of this task.
        resultHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bd=msg.getData();
                int show=bd.getInt("ifshow");
                switch (show){
                    case 1:
                        progressDialog.cancel();
                        AlertDialog.Builder dialog = new AlertDialog.Builder(setting.this);
                        dialog.setMessage(R.string.remote_success);
                        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                setting.this.finishAffinity();
                            }
                        });
                        dialog.show();
                        break;
                    case 2:
                        progressDialog.cancel();
                        AlertDialog.Builder dialog2 = new AlertDialog.Builder(setting.this);
                        dialog2.setMessage(R.string.remote_failure);
                        dialog2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                }
                        });
                        dialog2.show();
                        break;
                    default:
                        break;
                }
            }
        };

        resetDeviceButton = findViewById(R.id.reset_device);
        resetDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(setting.this);
                dialog.setMessage(setting.this.getResources().getString(R.string.reset_tip))
                        .setPositiveButton(setting.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String deviceId = mainORPSensor.deviceId;
                        // The reset command is 'R' and 's' followed by six zero bytes, sent
                        // through TcpConnection rather than sendCommand.
                        TcpConnection.sendCommand(new byte[]{'R', 's', 0, 0, 0, 0, 0, 0});
                    }
                }).setNegativeButton(setting.this.getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        }).show();
            }
        });
    }
}
