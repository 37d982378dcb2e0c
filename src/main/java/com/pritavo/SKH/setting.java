/*
 * Device settings screen that shows the hardware version from SKH.version and offers remote
 * binding, home Wi-Fi setup, firmware update, reset and, on long press, flash reset. Remote
 * binding runs on worker threads: it registers the device through DeviceRegistrar with the saved
 * account, then sendCommand writes a text command to the device over a socket on port 8080. Each
 * outcome reaches the UI thread as a Message whose "ifshow" is 1 for success or 2 for failure.
 * handler, built in onCreate, then closes progressDialog and shows the result. Reset goes out
 * through TcpClient.sendPacket and flash reset through SKH.tcpClient.sendFrame.
 */
package com.pritavo.SKH;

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

import com.pritavo.Sensing.sensing;
import com.pritavo.deviceUpdate.deviceUpdate;
import com.pritavo.function.homeWifiActivity_bw16;
import com.pritavo.function.setWifiActivity;
import com.pritavo.mainController.loadActivity;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

import app.bluetooth.BleController;
import app.dosing.AppUtils;
import app.dosing.DeviceRegistrar;
import app.dosing.LoadingDialog;

public class setting extends AppCompatActivity {
    ImageView returnButton;
    Button joinRemoteButton;
    Button joinHomeButton;
    Button updateDeviceButton;
    Button resetDeviceButton;
    Handler handler;
    /**
     * Created just before the registration thread starts and cancelled by handler on either
     * outcome. It must exist before an "ifshow" 1 or 2 message is handled.
     */
    public static LoadingDialog progressDialog;
    /**
     * Opens a fresh TCP connection to address on port 8080 in a new thread, writes command as one
     * line, and posts "ifshow" 1. Any IOException, such as a refused connection or unknown host,
     * posts "ifshow" 2 instead. Success means only that the line was written, not that the device
     * acted on it.
     */
    public void sendCommand(final String address, final String command) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Socket socket = new Socket(address, 8080);
                    OutputStream out = socket.getOutputStream();
                    PrintWriter output = new PrintWriter(out);
                    // println adds the line separator. PrintWriter buffers its output, so the
                    // flush is what actually pushes the bytes onto the socket.
                    output.println(command);
                    output.flush();
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putInt("ifshow", 1);
                    msg.setData(data);
                    // handler was created on the main thread in onCreate, so this worker-thread
                    // message is handled on the UI thread, where dialogs may be shown.
                    handler.sendMessage(msg);
                }catch(IOException e){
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
        setContentView(R.layout.kmc_setting);
        returnButton = (ImageView)findViewById(R.id.return_btn);
        returnButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                setting.this.finish();
            }
        });
        TextView hardVersion=(TextView)findViewById(R.id.hardwareVersion);
        String displayVersion = "Hardware: V " + SKH.version[0]
                + "." + SKH.version[1]
                + "." + SKH.version[2]
                + "." + SKH.version[3];
        hardVersion.setText(displayVersion);
        joinRemoteButton=(Button)this.findViewById(R.id.joinRemote);

        joinRemoteButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // While BleController.sessionActive is true, this click does nothing at all.
                if(!BleController.sessionActive){
                    // An empty saved username leads to a prompt that can open loadActivity.
                    // Otherwise a confirmation dialog starts the binding.
                    if(searchDevices.prefs.getString("pritavo:username","").equals("")){
                        AlertDialog.Builder builder = new AlertDialog.Builder(setting.this);
                        builder.setMessage(R.string.nologin);
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.setPositiveButton(R.string.good, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent=new Intent(setting.this, loadActivity.class);
                                setting.this.startActivity(intent);
                            }
                        });
                        builder.show();
                    }else{
                        AlertDialog.Builder builder = new AlertDialog.Builder(setting.this);
                        builder.setMessage(R.string.addremotetip);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog is built on the UI thread before the worker starts,
                                // so handler can cancel it whichever way the binding ends.
                                progressDialog = new LoadingDialog(setting.this, R.string.bindding);
                                new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            // This network call runs off the main thread because
                                            // Android rejects network access on the UI thread. A
                                            // false result and any thrown exception both end in
                                            // "ifshow" 2.
                                            boolean isSuccess = DeviceRegistrar.registerDevice(searchDevices.prefs.getString("pritavo:username", ""),
                                                    searchDevices.prefs.getString("pritavo:password", ""),
                                                    SKH.deviceId);
                                            if (isSuccess) {
                                                Log.d("httpPost", "");
                                                // On success the command embeds
                                                // searchDevices.remoteServer, port 6868 and 1.
                                                // sendCommand runs on another thread and posts its
                                                // own result message, so nothing is posted here.
                                                String string="SWIFI_set_remote_mode(" + searchDevices.remoteServer + ",6868,1)";
                                                sendCommand(SKH.deviceIp,string);
                                            } else {
                                                Log.d("httpPost", "");
                                                Message msg = new Message();
                                                Bundle data = new Bundle();
                                                data.putInt("ifshow", 2);
                                                msg.setData(data);
                                                handler.sendMessage(msg);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Log.d("httpPost", "");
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
                        builder.show();
                    }
                }
            }
        });

        // The remote button is hidden whenever SKH.hasHost is false.
        if(!SKH.hasHost||!getResources().getConfiguration().locale.getLanguage().endsWith("")){
            joinRemoteButton.setVisibility(View.GONE);
        }else{
            joinRemoteButton.setVisibility(View.VISIBLE);
        }

        joinHomeButton=(Button)this.findViewById(R.id.joinHome);
        joinHomeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Clicks are ignored while SKH.keepSocket is true. Otherwise the network type
                // picks the path: 2 opens setWifiActivity, 3 opens homeWifiActivity_bw16 with the
                // device IP, the origin "SKH" and the device ID, and any other value shows a
                // dialog.
                if(!SKH.keepSocket){
                    if(AppUtils.getNetworkType(setting.this)==2){
                        Intent intent=new Intent();
                        intent.setClass(setting.this, setWifiActivity.class);
                        setting.this.startActivity(intent);
                    }else if(AppUtils.getNetworkType(setting.this)==3){
                        Intent intent=new Intent();
                        intent.putExtra("openIP",SKH.deviceIp);
                        intent.putExtra("beforeSettingView","SKH");
                        intent.putExtra("deviceIDString",SKH.deviceId);
                        intent.setClass(setting.this, homeWifiActivity_bw16.class);
                        setting.this.startActivity(intent);
                    }else{
                        AlertDialog.Builder builder = new AlertDialog.Builder(setting.this);
                        builder.setMessage(R.string.cannot_homewifi);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        AlertDialog alertDialog2 = builder.create();
                        alertDialog2.show();
                    }
                }
            }
        });

        // The message data is read with getInt, so a missing "ifshow" reads as 0 and falls to the
        // default branch, which does nothing.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                int ifshow=bundle.getInt("ifshow");
                switch(ifshow){
                    case 1:
                        progressDialog.cancel();
                        AlertDialog.Builder builder = new AlertDialog.Builder(setting.this);
                        builder.setMessage(R.string.remote_success);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // finishAffinity closes this activity and the ones below it in the
                                // task that share its affinity, so a successful binding leaves
                                // these screens.
                                finishAffinity();
                            }
                        });
                        builder.show();
                        break;
                    case 2:
                        progressDialog.cancel();
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(setting.this);
                        builder2.setMessage(R.string.remote_failure);
                        builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder2.show();
                        break;
                    default:
                        break;
                }
            }
        };

        updateDeviceButton=(Button)this.findViewById(R.id.update_device);
        updateDeviceButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The update screen receives the device IP, a fixed ID string and a new four-byte
                // array copied from SKH.version.
                Intent intent2=new Intent();
                intent2.putExtra("openIP", SKH.deviceIp);
                intent2.putExtra("mDeviceID", "123456789123456789");
                intent2.putExtra("sensingVersion", new byte[]{SKH.version[0],SKH.version[1],SKH.version[2],SKH.version[3]});
                intent2.setClass(setting.this, deviceUpdate.class);
                setting.this.startActivity(intent2);
            }
        });

        resetDeviceButton=(Button)this.findViewById(R.id.reset_device);

        resetDeviceButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(setting.this)
                        .setMessage(setting.this.getResources().getString(R.string.reset_tip))
                        .setPositiveButton(setting.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String mDeviceID = SKH.deviceId;
                                // Reset sends an eight-byte packet: 'R', 's', then six zero bytes.
                                TcpClient.sendPacket(new byte[]{'R', 's', 0, 0, 0, 0, 0, 0});
                            }
                        })
                        .setNegativeButton(setting.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                alertDialog.show();
            }
        });

        // A long press offers a flash reset instead, sent as the three-byte frame 'R','F','L' with
        // the same second argument, 5, that the safety save uses. Returning true consumes the long
        // press, so the click listener's reset dialog does not also open.
        resetDeviceButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(setting.this)
                        .setMessage(R.string.skh_reset_flash)
                        .setPositiveButton(setting.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                byte[] settingBytes = new byte[]{'R', 'F', 'L'};
                                SKH.tcpClient.sendFrame(settingBytes,5);
                            }
                        })
                        .setNegativeButton(setting.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                alertDialog.show();
                return true;
            }
        });

    }

}
