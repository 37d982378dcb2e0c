/*
 * Settings screen for the connected device: shows its hardware version, binds it to the stored
 * account for remote access, opens home Wi-Fi setup and sends a reset command. Remote binding
 * registers the device on a worker thread, then sends a text command over a fresh TCP connection;
 * every outcome reaches resultHandler as an "ifshow" value of 1 for success or 2 for failure.
 * resultHandler, created on the main thread in onCreate, closes progressDialog and shows the
 * matching dialog. Reset reuses the shared TdsSocketClient link instead of opening a new one.
 */
package com.pritavo.tdsHelper;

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
    Button joinRemoteButton;
    Button joinHomeButton;
    Button resetButton;
    Handler resultHandler;
    /**
     * Static so resultHandler can cancel it; it is only created when the user confirms remote
     * binding, just before the worker thread starts.
     */
    public static LoadingDialog progressDialog;

    /**
     * Opens its own socket to ip on port 8080 for each call instead of using TdsSocketClient's
     * link, writes command with println so a line separator follows, and flushes. Success posts
     * ifshow 1 and any IOException posts 2; posting from this worker thread is allowed because
     * resultHandler handles the message on its own thread.
     */
    public void sendRemoteCommand(String ip, final String command) {
        new Thread(){
            @Override
            public void run() {
                try {
                    Socket socket = new Socket(ip, 8080);
                    OutputStream outputStream = socket.getOutputStream();
                    PrintWriter pw = new PrintWriter(outputStream);
                    pw.println(command);
                    pw.flush();
                    Message msg =new Message();
                    Bundle data = new Bundle();
                    data.putInt("ifshow", 1);
                    msg.setData(data);
                    resultHandler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                    Message msg =new Message();
                    Bundle data = new Bundle();
                    data.putInt("ifshow", 2);
                    msg.setData(data);
                    resultHandler.sendMessage(msg);
                }

            }
        }.start();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ph_setting);

        returnButton = (ImageView) findViewById(R.id.return_btn);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView hardwareVersion = findViewById(R.id.hardwareVersion);
        hardwareVersion.setText("Hardware: V" + (int) tdsHelper.version[0] + "." + (int) tdsHelper.version[1] + "." + (int) tdsHelper.version[2] + "." + (int) tdsHelper.version[3]);

        joinRemoteButton =(Button) findViewById(R.id.joinRemote);
        joinRemoteButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = null;
                // With no stored username the dialog offers to open loadActivity instead of
                // binding; Cancel does nothing.
                if (searchDevices.prefs.getString("pritavo:username", "").equals("")) {
                    dialog = new AlertDialog.Builder(setting.this);
                    dialog.setMessage(R.string.nologin);
                    dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    dialog.setPositiveButton(R.string.good, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(setting.this, loadActivity.class);
                            startActivity(intent);
                        }
                    });
                } else {
                    dialog = new AlertDialog.Builder(setting.this);
                    dialog.setMessage(R.string.addremotetip);
                    dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Shown before the thread starts; each path below ends in a message to
                            // resultHandler, which cancels it.
                            progressDialog = new LoadingDialog(setting.this, R.string.bindding);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Only a true result sends the remote-mode command to the
                                        // device's openIp, naming searchDevices.remoteServer, port
                                        // 6868 and a flag of 1; the final outcome then comes from
                                        // sendRemoteCommand.
                                        if (DeviceRegistrar.registerDevice(searchDevices.prefs.getString("pritavo:username", ""), searchDevices.prefs.getString("pritavo:password", ""), tdsHelper.deviceId)) {
                                            Log.d("httpPost","");
                                            String cmd="SWIFI_set_remote_mode("+searchDevices.remoteServer+",6868,1)";
                                            sendRemoteCommand(tdsHelper.openIp, cmd);
                                        }
                                        else {
                                            Log.d("httpPost","");
                                            Message msg =new Message();
                                            Bundle data = new Bundle();
                                            data.putInt("ifshow", 2);
                                            msg.setData(data);
                                            resultHandler.sendMessage(msg);
                                        }
                                    } catch (Exception e) {
                                        // Any exception from registration or from building the
                                        // command is reported as failure, the same as a false
                                        // result.
                                        e.printStackTrace();
                                        Log.d("httpPost","");

                                        Message msg =new Message();
                                        Bundle data = new Bundle();
                                        data.putInt("ifshow", 2);
                                        msg.setData(data);
                                        resultHandler.sendMessage(msg);
                                    }
                                }
                            }).start();

                        }
                    });
                }
                // Both branches above assign dialog before it is shown.
                dialog.show();
            }
        });
        // The button is visible only when tdsHelper.hasOpenIp is true and the locale test passes;
        // otherwise GONE removes it from the layout.
        if (tdsHelper.hasOpenIp && (getResources().getConfiguration().locale.getLanguage().endsWith("") ))
            joinRemoteButton.setVisibility(View.VISIBLE);
        else
            joinRemoteButton.setVisibility(View.GONE);
        joinHomeButton =(Button) findViewById(R.id.joinHome);
        joinHomeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Clicks are ignored while the app is exiting.
                if (tdsHelper.exiting)
                    return;

                Intent intent = new Intent();
                // Network type 2 opens setWifiActivity and 3 opens homeWifiActivity with the
                // device address as extra "openIP"; any other value shows a notice and returns
                // before startActivity, since intent then has no target.
                if (AppUtils.getNetworkType(setting.this) == 2) {
                    intent.setClass(setting.this, setWifiActivity.class);
                }else if (AppUtils.getNetworkType(setting.this) == 3) {
                    intent.putExtra("openIP", tdsHelper.openIp);
                    intent.setClass(setting.this, homeWifiActivity.class);
                }else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(setting.this);
                    dialog.setMessage(R.string.cannot_homewifi);
                    dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    AlertDialog mDialog = dialog.create();
                    mDialog.show();
                    return;
                }
                startActivity(intent);
            }
        });

        // Built in onCreate after the listeners that use it, which is enough because clicks, and
        // so the worker threads, only come after onCreate returns. A message whose ifshow is
        // neither 1 nor 2 is ignored.
        resultHandler = new Handler(){
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                int ifShow = bundle.getInt("ifshow");
                switch (ifShow){
                    case 1:
                        progressDialog.cancel();
                        AlertDialog.Builder dialog = new AlertDialog.Builder(setting.this);
                        dialog.setMessage(R.string.remote_success);
                        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // After a successful binding, finishAffinity closes this screen
                                // and the screens below it in the task that share its affinity.
                                finishAffinity();
                            }
                        });
                        dialog.show();
                        break;
                    case 2:
                        progressDialog.cancel();
                        AlertDialog.Builder dialog1 = new AlertDialog.Builder(setting.this);
                        dialog1.setMessage(R.string.remote_failure);
                        dialog1.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                        dialog1.show();
                        break;
                }

            }
        };

        resetButton = (Button) findViewById(R.id.reset_device);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(setting.this);
                dialog.setMessage(getResources().getString(R.string.reset_tip));
                dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String userId = tdsHelper.deviceId;
                        // Goes through the shared TdsSocketClient link: sendCommand copies the 8
                        // bytes into both slots of its 20-byte frame, so 'R','s' land at indexes
                        // 2–3 and 11–12, and it sends nothing once tdsHelper.exiting is set.
                        TdsSocketClient.sendCommand(new byte[]{'R', 's', 0, 0, 0, 0, 0, 0});

                    }
                });
                // Cancel only closes the dialog; nothing is sent.
                dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();

                    }
                });
                dialog.show();
            }
        });
    }
}
