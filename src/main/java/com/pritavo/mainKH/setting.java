/*
 * Settings screen that shows the device's hardware version and offers three actions: binding the
 * device for remote access, joining a home Wi-Fi network, and a factory reset. Remote binding
 * registers the device with the stored account on a background thread. On success it sends a mode
 * command over TCP to the device's open IP address. Both the worker thread and sendCommand report
 * their outcome as an "ifshow" code (1 success, 2 failure) to messageHandler, which closes the
 * shared loading dialog and shows the result on the UI thread.
 */
package com.pritavo.mainKH;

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

/**
 * Activity behind the settings layout; the buttons are bound and wired in onCreate.
 */
public class setting extends AppCompatActivity {
    Button joinRemoteButton, joinHomeButton, resetButton;
    ImageView returnButton;
    /**
     * Static so the dialog opened in the bind confirmation can be cancelled later by
     * messageHandler once the background work reports back.
     */
    public static LoadingDialog progressDialog;
    /**
     * Assigned near the end of onCreate; clicks are only delivered after onCreate returns, so the
     * click handlers and worker threads find it set.
     */
    Handler messageHandler;

    /**
     * Sends one text line to the device and reports the outcome through messageHandler rather than
     * touching views, because it runs on its own thread.
     */
    public void sendCommand(final String address, final String command) {
        new Thread() {
            public void run() {
                try {
                    // Port 8080 is fixed; an unreachable host or a refused connection lands in the
                    // IOException branch below.
                    Socket socket = new Socket(address, 8080);
                    OutputStream socketOutput = socket.getOutputStream();
                    PrintWriter printWriter = new PrintWriter(socketOutput);
                    printWriter.println(command);
                    printWriter.flush();
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    // Code 1 makes the handler show the success dialog, which on OK closes every
                    // activity in the task.
                    bundle.putInt("ifshow", 1);
                    message.setData(bundle);
                    messageHandler.sendMessage(message);
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    // Code 2 is shared with registration failures, so the user sees the same
                    // failure dialog whichever step failed.
                    bundle.putInt("ifshow", 2);
                    message.setData(bundle);
                    messageHandler.sendMessage(message);
                }
            }
        }.start();
    }
    @Override
    protected void onCreate(Bundle saveActivityState) {
        super.onCreate(saveActivityState);
        setContentView(R.layout.ph_setting);
        returnButton = findViewById (R.id.return_btn);
        returnButton.setOnClickListener(new ImageView.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });

        TextView txt = findViewById (R.id.hardwareVersion);
        String version="Hardware: V"+(int)mainKH.version[0]+"."+(int)mainKH.version[1]+"."+(int)mainKH.version[2]+"."+(int)mainKH.version[3];
        txt.setText(version);
        joinRemoteButton = findViewById (R.id.joinRemote);
        joinRemoteButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty stored username counts as not logged in; the dialog then offers to open
                // loadActivity instead of binding.
                if(searchDevices.prefs.getString("pritavo:username", "").equals(""))//没有账号登录
                {
                    AlertDialog.Builder builder= new AlertDialog.Builder(setting.this);
                    builder.setMessage(R.string.nologin);
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.setPositiveButton(R.string.good, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(setting.this, loadActivity.class);
                            startActivity(intent);
                        }
                    });
                    builder.show();
                }
                else
                {
                    AlertDialog.Builder builder= new AlertDialog.Builder(setting.this);
                    builder.setMessage(R.string.addremotetip);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Created before the thread starts so that it already exists when the
                            // handler cancels it, whichever way the thread ends.
                            progressDialog = new LoadingDialog(setting.this, R.string.bindding);;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Network registration runs off the UI thread; a false
                                        // result and any thrown exception both end up as code 2.
                                        boolean isTrue = DeviceRegistrar.registerDevice(searchDevices.prefs.getString("pritavo:username", ""), searchDevices.prefs.getString("pritavo:password", ""), mainKH.deviceId);
                                        if (isTrue) {
                                            Log.d("httpPost", "");
                                            // Only after registration succeeds is the device told
                                            // to switch to remote mode, using the configured
                                            // remote server and port 6868.
                                            String command="SWIFI_set_remote_mode("+searchDevices.remoteServer+",6868,1)";
                                            sendCommand(mainKH.openIp, command);
                                        } else {
                                            Log.d("httpPost", "");
                                            Message message = new Message();
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("ifshow", 2);
                                            message.setData(bundle);
                                            messageHandler.sendMessage(message);
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                        Log.d("httpPost", "");
                                        Message message = new Message();
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("ifshow", 2);
                                        message.setData(bundle);
                                        messageHandler.sendMessage(message);
                                    }
                                }
                            }).start();
                        }
                    });
                    builder.show();
                }
            }
        });
        // The remote-bind button is shown only when an open IP for the device is known, since
        // binding sends its command to that address.
        if(mainKH.hasOpenIp&&getResources().getConfiguration().locale.getLanguage().endsWith("")) {
            joinRemoteButton.setVisibility(View.VISIBLE);
        } else {
            joinRemoteButton.setVisibility(View.GONE);
        }
        joinHomeButton = findViewById(R.id.joinHome);
        joinHomeButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While mainKH reports the device offline the button does nothing at all.
                if (mainKH.offline) {
                    return;
                }
                Intent intent;
                // Network type 2 opens setWifiActivity, type 3 opens homeWifiActivity with the
                // device's open IP, and any other type shows the cannot-join dialog.
                if (AppUtils.getNetworkType(setting.this) == 2)
                {intent = new Intent();
                    intent.setClass(setting.this, setWifiActivity.class);
                    startActivity(intent);}
                else if (AppUtils.getNetworkType(setting.this) == 3) {
                    intent = new Intent();
                    // homeWifiActivity receives the device address under the extra key "openIP".
                    intent.putExtra("openIP", mainKH.openIp);
                    intent.setClass(setting.this, homeWifiActivity.class);
                    startActivity(intent);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(setting.this);
                    builder.setMessage(R.string.cannot_homewifi);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.create().show();
                }
            }
        });
        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so dialogs can be built here safely.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                // A message without "ifshow" reads as 0 and matches neither branch, so it is
                // ignored.
                int ifShow = message.getData().getInt("ifshow");
                if(ifShow==1) {
                    // Cancels the loading dialog opened by the bind confirmation before the result
                    // dialog is shown.
                    progressDialog.cancel();
                    AlertDialog.Builder builder = new AlertDialog.Builder(setting.this);
                    builder.setMessage(R.string.remote_success);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Closes this activity and every activity below it in the same task.
                            finishAffinity();
                        }
                    });
                    builder.show();
                }
                else if(ifShow==2)
                {
                    // Same cleanup as the success case; dismissing the failure dialog leaves the
                    // user on this screen.
                    progressDialog.cancel();
                    AlertDialog.Builder builder=new AlertDialog.Builder(setting.this);
                    builder.setMessage(R.string.remote_failure);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }
            }
        };

        resetButton = findViewById (R.id.reset_device);
        resetButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder= new AlertDialog.Builder(setting.this);
                builder.setMessage(getResources().getString(R.string.reset_tip))
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String deviceId = mainKH.deviceId;
                                // The reset goes out as an 8-byte command through
                                // ConnectionManager rather than over sendCommand's socket.
                                ConnectionManager.sendPacket(new byte[]{'R', 's', 0, 0, 0, 0, 0, 0});
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.show();
            }

        });
    }
}
