package com.pritavo.PH_ORP_Tester;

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
import java.util.Locale;

import app.dosing.AppUtils;
import app.dosing.DeviceRegistrar;
import app.dosing.LoadingDialog;

/**
 * Settings screen of the pH/ORP tester, opened from PH_ORP_Tester's setting button: go back, bind
 * the device to the signed-in account (remote access), join a home network and reset the device.
 * Background threads report to handler with an "ifshow" value: 1 for success, 2 for failure.
 */
public class setting extends AppCompatActivity {
    Button joinHomeButton;
    Button joinRemoteButton;
    ImageView returnButton;
    Button resetButton;
    /**
     * Shown while binding and cancelled by handler on either result.
     */
    public static LoadingDialog progressDialog;
    Handler handler;

    /**
     * Sends one line to port 8080 of IP on a new thread. It reports 1 through handler once the
     * line is flushed and 2 if opening or writing fails.
     */
    public void sendCommand(final String IP, final String command) {

        new Thread() {

            public void run() {

                try {
                    Socket socket = new Socket(IP, 8080);
                    OutputStream os = socket.getOutputStream();

                    PrintWriter pw = new PrintWriter(os);
                    pw.println(command);
                    pw.flush();
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putInt("ifshow", 1);
                    msg.setData(data);
                    handler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putInt("ifshow", 2);
                    msg.setData(data);
                    handler.sendMessage(msg);
                }

            }

        }.start();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.orp_simple_setting);

        returnButton = (ImageView) findViewById(R.id.return_btn);
        returnButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setting.this.finish();
            }
        });

        joinRemoteButton = (Button) findViewById(R.id.joinRemote);
        joinRemoteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder;

                // An empty stored username counts as not logged in and leads to loadActivity.
                if (searchDevices.prefs.getString("pritavo:username", "").equals("")) {
                    builder = new AlertDialog.Builder(setting.this);
                    builder.setMessage(R.string.nologin);
                    builder.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    builder.setPositiveButton(R.string.good,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent sendIntent = new Intent(setting.this, loadActivity.class);
                                    startActivity(sendIntent);
                                }
                            });

                } else {
                    builder = new AlertDialog.Builder(setting.this);
                    builder.setMessage(R.string.addremotetip);
                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    progressDialog = new LoadingDialog(setting.this, R.string.bindding);
                                    // Registration is a network call, so it runs off the main
                                    // thread. Every outcome ends in a message to handler.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // The device is switched to remote mode only after
                                                // the account bind succeeds.
                                                if (DeviceRegistrar.registerDevice(
                                                        searchDevices.prefs.getString("pritavo:username", ""),
                                                        searchDevices.prefs.getString("pritavo:password", ""),
                                                        PH_ORP_Tester.deviceId)) {
                                                    Log.d("httpPost", "绑定成功");
                                                    String command = "SWIFI_set_remote_mode(" + searchDevices.remoteServer + "," + searchDevices.port1 + ",1)";
                                                    sendCommand(PH_ORP_Tester.openIp, command);
                                                } else {
                                                    Log.d("httpPost", "绑定失败");
                                                    Message msg = new Message();
                                                    Bundle data = new Bundle();
                                                    data.putInt("ifshow", 2);
                                                    msg.setData(data);
                                                    handler.sendMessage(msg);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Message msg = new Message();
                                                Bundle data = new Bundle();
                                                data.putInt("ifshow", 2);
                                                msg.setData(data);
                                                handler.sendMessage(msg);
                                            }
                                        }
                                    }).start();
                                }
                            });
                }
                builder.show();
            }
        });

        // Binding is offered only for a device reached through a router (not its own access
        // point) and a UI language ending with "zh".
        if (PH_ORP_Tester.useRemoteServer) {
            Locale l = getResources().getConfiguration().locale;
            if (l.getLanguage().endsWith("zh"))
                joinRemoteButton.setVisibility(View.VISIBLE);
            else
                joinRemoteButton.setVisibility(View.GONE);
        } else
            joinRemoteButton.setVisibility(View.GONE);

        joinHomeButton = (Button) findViewById(R.id.joinHome);
        joinHomeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // While debugFlag is set (nothing is sent to the device), the button does nothing.
                if (PH_ORP_Tester.debugFlag)
                    return;
                Intent i = new Intent();
                // Network type 2 opens setWifiActivity, and 3 opens homeWifiActivity with the
                // device address. Any other type shows a notice.
                if (AppUtils.getNetworkType(setting.this) == 2) {
                    i.setClass(setting.this, setWifiActivity.class);
                } else if (AppUtils.getNetworkType(setting.this) == 3) {
                    i.putExtra("openIP", PH_ORP_Tester.openIp);
                    i.setClass(setting.this, homeWifiActivity.class);
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(setting.this);
                    dialog.setMessage(R.string.cannot_homewifi);
                    dialog.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    dialog.create().show();
                    return;
                }

                startActivity(i);
            }
        });

        handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle data = msg.getData();
                int ifshow = data.getInt("ifshow");
                AlertDialog.Builder builder;
                switch (ifshow) {
                    case 1:
                        progressDialog.cancel();
                        builder = new AlertDialog.Builder(setting.this);
                        builder.setMessage(R.string.remote_success);
                        builder.setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        setting.this.finishAffinity();
                                    }
                                });
                        builder.show();
                        break;
                    case 2:
                        progressDialog.cancel();
                        builder = new AlertDialog.Builder(setting.this);
                        builder.setMessage(R.string.remote_failure);
                        builder.setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        builder.show();
                        break;
                }
            }
        };

        resetButton = ((Button) findViewById(R.id.reset_device));
        resetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(setting.this);
                builder.setMessage(getResources().getString(R.string.reset_tip));
                builder.setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The reset packet is 'R' and 's' followed by six zero bytes.
                                byte[] all = new byte[]{'R', 's', 0, 0, 0, 0, 0, 0};
                                PhOrpSocketClient.sendPacket(all);
                            }
                        });
                builder.setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                builder.show();
            }
        });
    }
}
