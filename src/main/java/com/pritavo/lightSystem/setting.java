/*
 * Settings screen for the lamp, driven by static state that lightSystem fills in. It shows the
 * hardware version, opens the firmware update screen with the device's address, ID and version,
 * opens a home-Wi-Fi setup screen chosen by network type, and sends a reset packet through
 * LightTcpClient. Remote binding runs in two steps off the main thread: DeviceRegistrar registers
 * the device with the stored account, then SendBuffer tells the device over a new TCP connection
 * to switch to remote mode. Both steps report to sock_handler with an "ifshow" value of 1 for
 * success or 2 for failure, which dismisses the loading dialog and shows the result.
 */
package com.pritavo.lightSystem;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.pritavo.deviceUpdate.deviceUpdate;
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
    ImageView return_button;
    public Button updateButton;
    Handler sock_handler;
    Button joinRemoteButton,joinHomeButton;
    /**
     * Static loading dialog created when binding starts. sock_handler cancels it, so every path
     * that posts an "ifshow" message must run after it is assigned, as the binding flow does.
     */
    public static LoadingDialog la;
    Button resetButton;
    /**
     * Opens a new socket to port 8080 on each call, writes data as one line, flushes, then posts
     * ifshow 1. Any IOException during connect or write posts ifshow 2 instead. The work runs on
     * its own thread because Android forbids network I/O on the main thread.
     */
    public void SendBuffer(final String ip,final String data)
    {
        Thread connect = new Thread(){
            @Override
            public void run() {
                OutputStream out;
                try {

                    Socket socket = new Socket(ip, 8080);
                    out = socket.getOutputStream();
                    PrintWriter output = new PrintWriter(out);
                    // println appends the line separator, so the device receives the command text
                    // followed by a newline.
                    output.println(data);
                    output.flush();
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putInt("ifshow", 1);
                    msg.setData(data);
                    sock_handler.sendMessage(msg);

                } catch (IOException e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putInt("ifshow", 2);
                    msg.setData(data);
                    sock_handler.sendMessage(msg);
                }}

        };
        connect.start();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.light_aqua_setting);
        return_button = findViewById(R.id.adjust_return);
        return_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        updateButton = findViewById(R.id.update_device);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same array goes under both the "sensingVersion" and "Version" extras, so the
                // update screen finds it under either key.
                byte[] sensingVersion = lightSystem.version;
                Intent intent1 = new Intent();

                intent1.putExtra("openIP",lightSystem.openIp);
                intent1.putExtra("mDeviceID",lightSystem.deviceId);
                intent1.putExtra("sensingVersion",sensingVersion);
                intent1.putExtra("Version",sensingVersion);
                intent1.setClass(setting.this,deviceUpdate.class);
                startActivity(intent1);
            }
        });
        TextView txt = findViewById(R.id.hardwareVersion);
        txt.setText("Hardware: V"+lightSystem.version[0]+"."+lightSystem.version[1]+"."+lightSystem.version[2]+"."+lightSystem.version[3]);
        joinRemoteButton = findViewById(R.id.joinRemote);
        joinRemoteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // An empty stored username means no account is logged in, so the user is offered
                // the login screen instead of binding.
                String username_str = searchDevices.prefs.getString("pritavo:username","");
                if (username_str.equals("")) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(setting.this);
                    builder.setMessage(R.string.nologin).
                            setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).
                            setPositiveButton(R.string.good, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(setting.this, loadActivity.class);
                                    startActivity(intent);
                                }
                            });
                    builder.show();
                } else {

                    // Binding asks for confirmation first; only OK creates the loading dialog and
                    // starts the worker thread.
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(setting.this);
                    builder.setMessage(R.string.addremotetip).
                            setPositiveButton(R.string.ok, new

                                    DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,int which){
                                            // Assigned before the worker thread starts, so the
                                            // handler's la.cancel() always has a dialog to close.
                                            la = new LoadingDialog(setting.this, R.string.bindding);
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        // registerDevice runs on the worker thread with the
                                                        // stored username and password. Only a true result
                                                        // moves on to sending the device the remote-mode
                                                        // command; a false result or any exception reports
                                                        // failure.
                                                        if (DeviceRegistrar.registerDevice(searchDevices.prefs.getString("pritavo:username", ""), searchDevices.prefs.getString("pritavo:password", ""), lightSystem.deviceId)) {
                                                            Log.d("httpPost", "");
                                                            // The command carries searchDevices' remote server
                                                            // and port. SendBuffer then reports success or
                                                            // failure itself, so this branch posts nothing.
                                                            String cmd1 = "SWIFI_set_remote_mode(" + searchDevices.remoteServer + "," + searchDevices.port1 + ",1)";
                                                            SendBuffer(lightSystem.openIp, cmd1);

                                                        } else {
                                                            Log.d("httpPost", "");
                                                            Message msg = new Message();
                                                            Bundle data1 = new Bundle();
                                                            data1.putInt("ifshow", 2);
                                                            msg.setData(data1);
                                                            sock_handler.sendMessage(msg);
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        Log.d("httpPost", "");
                                                        Message msg = new Message();
                                                        Bundle data1 = new Bundle();
                                                        data1.putInt("ifshow", 2);
                                                        msg.setData(data1);
                                                        sock_handler.sendMessage(msg);
                                                    }

                                                }

                                            }).

                                                    start();
                                        }

                                    });
                    builder.show();
                }
            }

        });

        // Remote binding needs the device's local address, so the button is hidden whenever
        // lightSystem.hasIp is false.
        if(lightSystem.hasIp == true && getResources().getConfiguration().locale.getLanguage().endsWith("")) {
            joinRemoteButton.setVisibility(View.VISIBLE);
        } else {
            joinRemoteButton.setVisibility(View.GONE);
        }


        joinHomeButton = findViewById(R.id.joinHome);
        joinHomeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Wi-Fi setup needs a live device, so the button does nothing in offline mode.
                if(lightSystem.offlineMode)
                    return;
                Intent intent = new Intent();
                // getNetworkType picks the screen: 2 opens setWifiActivity, 3 opens
                // homeWifiActivity with the device address, and any other value shows the
                // cannot_homewifi dialog and returns without starting anything.
                if(AppUtils.getNetworkType(setting.this) == 2)
                    intent.setClass(setting.this,setWifiActivity.class);
                else if(AppUtils.getNetworkType(setting.this) == 3) {
                    intent.setClass(setting.this, homeWifiActivity.class);
                    intent.putExtra("openIP",lightSystem.openIp);
                } else {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(setting.this);
                    builder.setMessage(R.string.cannot_homewifi).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            /* User clicked OK button */
                        }
                    });
                    androidx.appcompat.app.AlertDialog dialog = builder.create();
                    dialog.show();
                    return;
                }
                startActivity(intent);
            }

        });
        // Runs on the main thread, so the background threads route their results here to touch the
        // UI. An "ifshow" value other than 1 or 2, including a missing key that reads as 0, is
        // ignored and leaves the loading dialog up.
        sock_handler = new Handler(){
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                int result = msg.getData().getInt("ifshow");
                switch (result) {
                    case 1:
                        la.cancel();
                        androidx.appcompat.app.AlertDialog.Builder build = new androidx.appcompat.app.AlertDialog.Builder(setting.this);
                        build.setMessage(R.string.remote_success).
                                setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                         // finishAffinity closes this screen and the ones beneath
                                         // it in the task, so after a successful binding the user
                                         // leaves the whole local-control flow.
                                         finishAffinity();
                                    }
                                });


                        build.show();
                        break;
                    case 2:
                        // On failure the user stays on this screen, with the loading dialog
                        // dismissed and a failure notice shown.
                        la.cancel();
                        androidx.appcompat.app.AlertDialog.Builder buil = new androidx.appcompat.app.AlertDialog.Builder(setting.this);
                        buil.setMessage(R.string.remote_failure).
                                setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        /* User clicked OK button */
                                    }
                                });

                        buil.show();
                        break;
                }


            }

        };
        resetButton = findViewById(R.id.reset_device);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                androidx.appcompat.app.AlertDialog.Builder build = new androidx.appcompat.app.AlertDialog.Builder(setting.this);
                build.setMessage(getResources().getString(R.string.reset_tip)).
                        setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sent only after the user confirms the reset_tip prompt. The
                                // eight-byte packet goes through LightTcpClient, not through
                                // SendBuffer's one-off socket.
                                LightTcpClient.sendPacket(new byte[]{'R', 's', 0, 0, 0, 0, 0, 0});
                            }
                        }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the prompt and sends nothing.
                        dialog.cancel();
                    }
                });
                build.show();
            }
        });
    }

}
