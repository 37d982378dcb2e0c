/*
 * Shows device settings with three actions: binding the device to the stored account for remote
 * access, opening a Wi-Fi setup screen chosen by network type, and sending a reset packet. Binding
 * runs on a worker thread that calls DeviceRegistrar and then sendCommand. Every outcome is posted
 * as a message whose ifshow value messageHandler turns into a success or failure dialog. The
 * handler and loadingDialog are shared between these threads, so onCreate must create the handler
 * before any worker posts to it. The device address, id and flags are read from static fields of
 * mainKHSensor.
 */
package com.pritavo.mainKHSensor;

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
    Button resetButton ;
    Button remoteButton;
    Button homeButton;
    ImageView returnButton;
    Handler messageHandler;
    /**
     * Static, so the handler can reach it from its callback. handleMessage cancels it
     * unconditionally, so it must be assigned before any ifshow message is handled; a new one is
     * created on each confirmed bind.
     */
    public static LoadingDialog loadingDialog;
    /**
     * Opens a TCP connection to port 8080 of ip on a new thread and writes cmd as one line;
     * println appends the line separator and flush sends it before the result is reported. Nothing
     * is read back, so ifshow 1 only means the write did not throw, while an IOException from
     * connecting or writing posts ifshow 2.
     */
    public void sendCommand(String ip, String cmd) {
        new Thread(){
            @Override
            public void run() {
                try {
                    Socket socket = new Socket(ip, 8080);
                    OutputStream outputStream = socket.getOutputStream();
                    PrintWriter writer = new PrintWriter(outputStream);
                    writer.println(cmd);
                    writer.flush();
                    Message message = new Message();
                    Bundle data = new Bundle();
                    data.putInt("ifshow",1);
                    message.setData(data);
                    messageHandler.sendMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();
                    Message message = new Message();
                    Bundle data = new Bundle();
                    data.putInt("ifshow",2);
                    message.setData(data);
                    messageHandler.sendMessage(message);
                }
            }
        }.start();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kh_setting);
        returnButton = (ImageView)findViewById(R.id.return_btn);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {setting.this.finish();}
        });
        remoteButton = (Button)findViewById(R.id.joinRemote);
        remoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty stored username, including one never saved, counts as not logged in, so
                // the user is offered loadActivity instead of binding.
                if(searchDevices.prefs.getString("pritavo:username","").equals("")) {
                    new AlertDialog.Builder(setting.this).setMessage(R.string.nologin).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {}
                    }).setPositiveButton(R.string.good, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(setting.this, loadActivity.class);
                            startActivity(intent);
                        }
                    }).show();
                }else{
                    new AlertDialog.Builder(setting.this).setMessage(R.string.addremotetip).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Created before the worker starts so the handler has a dialog to
                            // cancel however the bind ends.
                            loadingDialog = new LoadingDialog(setting.this,R.string.bindding);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Registration with the saved username, password and
                                        // mainKHSensor.deviceId runs off the UI thread. Only when
                                        // it returns true is the remote-mode command sent to the
                                        // device, and sendCommand's own message then ends the
                                        // flow.
                                        if (DeviceRegistrar.registerDevice(searchDevices.prefs.getString("pritavo:username",""), searchDevices.prefs.getString("pritavo:password",""), mainKHSensor.deviceId)) {
                                            Log.d("httpPost", "绑定成功");
                                            sendCommand(mainKHSensor.openIp,"SWIFI_set_remote_mode(203,0,113,10,8040,1)");
                                        }else{
                                            Log.d("httpPost", "绑定失败");
                                            // A false result and a thrown exception both post
                                            // ifshow 2, so the user sees the same failure dialog
                                            // either way.
                                            Message message = new Message();
                                            Bundle data = new Bundle();
                                            data.putInt("ifshow",2);
                                            message.setData(data);
                                            messageHandler.sendMessage(message);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.d("httpPost", "绑定失败2");
                                        Message message = new Message();
                                        Bundle data = new Bundle();
                                        data.putInt("ifshow",2);
                                        message.setData(data);
                                        messageHandler.sendMessage(message);
                                    }
                                }
                            }).start();
                        }
                    }).show();
                }
            }
        });
        // The remote option is offered only when mainKHSensor.hasOpenIp is set, because the bind
        // flow sends its command to mainKHSensor.openIp.
        if(mainKHSensor.hasOpenIp) remoteButton.setVisibility(View.VISIBLE);else remoteButton.setVisibility(View.GONE);
        homeButton = (Button)findViewById(R.id.joinHome);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while mainKHSensor.isClosing is set.
                if(mainKHSensor.isClosing){
                    return;
                }
                // Network type 2 opens setWifiActivity, and type 3 opens homeWifiActivity with the
                // device address as the openIP extra. Any other value only shows the
                // cannot_homewifi notice.
                if(AppUtils.getNetworkType(setting.this)==2){
                    Intent intent = new Intent();
                    intent.setClass(setting.this, setWifiActivity.class);
                    startActivity(intent);
                }else if(AppUtils.getNetworkType(setting.this)==3){
                    Intent intent = new Intent();
                    intent.putExtra("openIP",mainKHSensor.openIp);
                    intent.setClass(setting.this, homeWifiActivity.class);
                    startActivity(intent);
                }else{
                    new AlertDialog.Builder(setting.this).setMessage(R.string.cannot_homewifi).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {}
                    }).create().show();
                }
            }
        });
        // "ifshow": 1 = remote mode set, 2 = binding or sending failed
        messageHandler = new Handler(){
            // The no-argument Handler binds to the Looper of the thread running onCreate, the main
            // thread, so handleMessage can cancel the dialog and build alert dialogs even though
            // messages come from worker threads.
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                // getInt returns 0 when ifshow is missing, and any value other than 1 or 2 is
                // ignored, leaving the loading dialog as it is.
                int flagSHow = message.getData().getInt("ifshow");
                if(flagSHow==1){
                    loadingDialog.cancel();
                    new AlertDialog.Builder(setting.this).setMessage(R.string.remote_success).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        // Confirming success calls finishAffinity, which closes this activity and
                        // the activities below it in the same task.
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {setting.this.finishAffinity();}
                    }).show();
                }else if(flagSHow==2){
                    loadingDialog.cancel();
                    new AlertDialog.Builder(setting.this).setMessage(R.string.remote_failure).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {}
                    }).show();
                }
            }
        };
        // Reset asks for confirmation, then hands the fixed eight-byte command to
        // SensorConnection.sendPacket; unlike binding, no result is reported back to this screen.
        resetButton = (Button) findViewById(R.id.reset_device);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(setting.this).setMessage(getResources().getString(R.string.reset_tip))
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String idtmp = mainKHSensor.deviceId;
                                // "Rs" reset command padded with zeros
                                byte[] command = new byte[]{0x52, 0x73, 0, 0, 0, 0, 0, 0};
                                SensorConnection.sendPacket(command);
                            }
                        }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
            }
        });
    }
}
