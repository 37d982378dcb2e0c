/*
 * Shows a settings menu for a four-channel dosing device and turns each choice into a command
 * frame, a socket message, a stored preference or a web upload. Most shared state lives in static
 * fields of homeDidingS (device id, version numbers, rest targets, flags) and in searchDevices'
 * shared preferences, which these handlers read and write in place. The micro-setting and options
 * dialogs are static methods run from updateHandler, so appContext must be set by onCreate and
 * layoutInflater by the button that sends the request before they are opened. onResume asks
 * updateHandler for a paced burst of status requests, and the remote-binding thread reports its
 * outcome through resultHandler.
 */
package com.pritavo.homeDidingS;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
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
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;

import com.pritavo.function.homeWifiActivity;
import com.pritavo.function.myEditText;
import com.pritavo.function.setWifiActivity;
import com.pritavo.mainController.loadActivity;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.dosing.AppUtils;
import app.dosing.DeviceRegistrar;
import app.dosing.LoadingDialog;

/**
 * Activity behind the slide-up menu panel: onCreate binds views and handlers, each button set up
 * in initViews opens a dialog or another screen, and onResume requests device state again each
 * time the screen returns.
 */
@TargetApi(13)
public class listActivityS extends AppCompatActivity {
    /**
     * Assigned in initViews and filled in onCreate: softwareVersionText receives the dotted device
     * version and hardwareVersionText the app's package version name.
     */
    public static TextView hardwareVersionText;
    public static TextView softwareVersionText;

    /**
     * Read only by showOptionsDialog to preset its first two boxes: 0 leaves a box unchecked and
     * any other value checks it.
     */
    public static int restWarnFlag, exitAutoFlag;
    /**
     * Static so the listeners inside showOptionsDialog can reach them; each call to
     * showOptionsDialog rebinds them to the views of the newly inflated dialog.
     */
    public static CheckBox restWarnCheck, exitAutoCheck, autoPumpCheck, useDoserSensorCheck;
    /**
     * One box per channel, index 0 for channel 1; on save their checked states become bytes 5 to 8
     * of the options flag block.
     */
    public static CheckBox[] emptyFixChecks = new CheckBox[4];
    /**
     * Per-channel encoding of homeDidingS.restTargets built by fillValueBytes: [i][0] holds the
     * hundreds of the whole part, [i][1] the whole part modulo 100, and [i][2] the hundredths.
     */
    public static byte[][] valueBytes = new byte[4][3];

    /**
     * Busy dialog for the remote-binding flow; it is created before the registration thread starts
     * and cancelled by resultHandler, so it must be assigned before either result code is handled.
     */
    public static LoadingDialog progressDialog;

    /**
     * Set to this activity in onCreate; the static dialog builders use it as their context, so
     * they must not be called before onCreate has run.
     */
    public static Context appContext;
    /**
     * Inflater for the static dialog builders; it is taken from the activity just before the
     * micro-setting and options requests are sent, because those dialogs are built later from
     * updateHandler rather than from an activity method.
     */
    public static LayoutInflater layoutInflater;

    /**
     * Volley queue created in onCreate and passed to uploadNames when channel names are saved.
     */
    public static RequestQueue requestQueue;

    private TextView closeButton;
    private ImageView cameraButton;
    private ImageView withButton;
    private ImageView placeButton;
    private ImageView thoughtButton;
    private ImageView sleepButton;
    private ImageView musicButton;

    /**
     * Panel moved by animateContent; initViews binds it before onCreate starts the slide-in.
     */
    private static LinearLayout moveContainer;


    /**
     * Created in onCreate so its dialogs belong to this activity; the remote-registration thread
     * posts an "ifshow" code to it, 1 on success and 2 on failure.
     */
    static Handler resultHandler;

    /**
     * Splits each channel's rest target into three bytes. For 1234.5: floor gives 1234, 1234 % 100
     * is 34, (1234 - 34) / 100 is 12, and 123450 - 123400 is 50, so the bytes are 12, 34 and 50.
     * At the 25000 cap the first byte is 250, which Java stores as -6 with the same eight bits.
     */
    public static void fillValueBytes() {
        for (int i = 0; i < 4; i++) {
            // Subtracting the remainder before dividing leaves an exact multiple of 100, so the
            // quotient is a whole number and the cast loses nothing.
            valueBytes[i][0] = (byte) ((Math.floor(homeDidingS.restTargets[i]) - Math.floor((double) homeDidingS.restTargets[i]) % 100.0) / 100.0);
            valueBytes[i][1] = (byte) (Math.floor(homeDidingS.restTargets[i]) % 100.0);
            // Multiplying by 100 and removing the whole part times 100 leaves the fractional part
            // in hundredths; the cast truncates rather than rounds anything below one hundredth.
            valueBytes[i][2] = (byte) (homeDidingS.restTargets[i] * 100.0F - Math.floor(homeDidingS.restTargets[i]) * 100.0);
            // Debug print of the three bytes; they print as signed values, so anything above 127
            // shows as negative.
            System.out.println("" + valueBytes[i][0] + " " + valueBytes[i][1] + " " + valueBytes[i][2]);
        }
    }

    /**
     * Handles two independent keys in one message: an "update" string opens the matching settings
     * dialog after dismissing homeDidingS' busy dialog, and "sendcheck" equal to 1 starts a burst
     * of three status requests. getInt returns 0 for an absent key, so a message carrying only one
     * key triggers only that part.
     */
    static Handler updateHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            int sendcheck = data.getInt("sendcheck");
            int show = data.getInt("show");
            String update = data.getString("update");

            // Switching on a null String would throw NullPointerException, so the whole block is
            // skipped when no "update" key is present; the inner null check covers updates that
            // arrive when no busy dialog was created.
            if (update != null) {
                if (homeDidingS.progressDialog != null) {
                    homeDidingS.progressDialog.dismiss();
                }

                switch (update) {
                    case "MicroSetting":
                        showMicroSettingDialog();
                        break;
                    case "updateUpgradeSetting":
                        showOptionsDialog();
                        break;
                    // Recognized but with no action; the busy dialog is still dismissed above.
                    case "updateYuYeSetting":
                        break;
                }
            }

            if (sendcheck == 1) {
                // Runs on a new thread because of the sleeps; the 200 ms gaps send the 'd', 'l'
                // and 'y' requests one at a time, about 600 ms from first wait to last send.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        SocketClient.sendPaddedBytes(new byte[]{'R', 'd', 0, 0, 0, 0, 0, 0});
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        SocketClient.sendPaddedBytes(new byte[]{'R', 'l', 0, 0, 0, 0, 0, 0});

                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        SocketClient.sendPaddedBytes(new byte[]{'R', 'y', 0, 0, 0, 0, 0, 0});
                    }
                }).start();
            }
        }
    };

    /**
     * Binds the views and attaches every button listener; it must run after setContentView,
     * because findViewById returns null before a layout is set and the listener calls would then
     * fail.
     */
    private void initViews() {
        softwareVersionText = findViewById(R.id.hver_tv);
        hardwareVersionText = findViewById(R.id.sver_tv);

        cameraButton = findViewById(R.id.button_composer_camera);
        withButton = findViewById(R.id.button_composer_with);
        placeButton = findViewById(R.id.button_composer_place);
        thoughtButton = findViewById(R.id.button_composer_thought);
        musicButton = findViewById(R.id.button_composer_music);
        sleepButton = findViewById(R.id.button_composer_sleep);
        closeButton = findViewById(R.id.button_friends_delete);
        moveContainer = findViewById(R.id.move_content);

        // Closing only finishes this activity; the screen that started it stays.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 设置按钮的点击事件监听器
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it;
                it = new Intent();
                it.setClass(listActivityS.this, timerActivityS.class);
                startActivity(it);
            }
        });
        withButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it;
                it = new Intent();
                it.setClass(listActivityS.this, jiaozhunActivityS.class);
                startActivity(it);
            }
        });
        // Rest targets are edited in showRestDialog, which also stores them and sends the schedule
        // table to the device.
        placeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRestDialog();
            }
        });
        // The menu depends on the device's fourth version number: below 50 it offers rename and
        // reset, from 50 on it adds the micro-setting entry first, which shifts the "which" index
        // of rename and reset up by one in that branch.
        musicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder;
                if (homeDidingS.deviceVersion[3] < 50) {
                    String[] items2 = {getResources().getString(R.string.name_it), getResources().getString(R.string.reset)};
                    builder = new AlertDialog.Builder(listActivityS.this).setItems(items2, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // The rename form is prefilled with the current channel names,
                                    // so saving untouched fields writes the same names back.
                                    View name = getLayoutInflater().inflate(R.layout.diding_name, null);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(listActivityS.this);
                                    builder.setView(name);
                                    AlertDialog dialog1 = builder.create();
                                    dialog1.show();

                                    final EditText name1 = name.findViewById(R.id.name_et1);
                                    final EditText name2 = name.findViewById(R.id.name_et2);
                                    final EditText name3 = name.findViewById(R.id.name_et3);
                                    final EditText name4 = name.findViewById(R.id.name_et4);
                                    Button save = name.findViewById(R.id.setflux_save);

                                    name1.setText(homeDidingS.getChannelName(1));
                                    name2.setText(homeDidingS.getChannelName(2));
                                    name3.setText(homeDidingS.getChannelName(3));
                                    name4.setText(homeDidingS.getChannelName(4));
                                    name1.setFocusable(true);
                                    name1.setFocusableInTouchMode(true);
                                    name1.requestFocus();
                                    save.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Names are stored under keys built from the device
                                            // id, e.g. an id of "abc" gives "abc:RenameMsg1" to
                                            // "abc:RenameMsg4", so each device keeps its own
                                            // labels; apply writes them in the background.
                                            searchDevices.prefsEditor.putString(homeDidingS.deviceId + ":RenameMsg1", name1.getText().toString());
                                            searchDevices.prefsEditor.putString(homeDidingS.deviceId + ":RenameMsg2", name2.getText().toString());
                                            searchDevices.prefsEditor.putString(homeDidingS.deviceId + ":RenameMsg3", name3.getText().toString());
                                            searchDevices.prefsEditor.putString(homeDidingS.deviceId + ":RenameMsg4", name4.getText().toString());
                                            searchDevices.prefsEditor.apply();
                                            String[] names = new String[4];
                                            names[0] = name1.getText().toString();
                                            names[1] = name2.getText().toString();
                                            names[2] = name3.getText().toString();
                                            names[3] = name4.getText().toString();
                                            // The same four strings go to the web service; a
                                            // failed upload is only logged and the locally stored
                                            // names remain.
                                            uploadNames(requestQueue, names);
                                            // The dialog closes as soon as the request is queued,
                                            // not when it completes; Volley runs the request on
                                            // its own threads.
                                            dialog1.cancel();
                                        }
                                    });
                                    break;
                                case 1:
                                    AlertDialog.Builder builder2 = new AlertDialog.Builder(listActivityS.this);
                                    builder2.setTitle(R.string.reset);
                                    builder2.setMessage(R.string.reset_tip);
                                    builder2.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Reset first sends the 'R','s' command, then restores
                                            // the default channel names and clears the ":ifyy" and
                                            // ":iffre" flags for this device before closing the
                                            // activity; the targets stored under ":Rest1" to
                                            // ":Rest4" are left unchanged.
                                            SocketClient.sendPaddedBytes(new byte[]{'R', 's', 0, 0, 0, 0, 0, 0});
                                            searchDevices.prefsEditor.putString(homeDidingS.deviceId + ":RenameMsg1", homeDidingS.defaultChannelNames[0]);
                                            searchDevices.prefsEditor.putString(homeDidingS.deviceId + ":RenameMsg2", homeDidingS.defaultChannelNames[1]);
                                            searchDevices.prefsEditor.putString(homeDidingS.deviceId + ":RenameMsg3", homeDidingS.defaultChannelNames[2]);
                                            searchDevices.prefsEditor.putString(homeDidingS.deviceId + ":RenameMsg4", homeDidingS.defaultChannelNames[3]);

                                            searchDevices.prefsEditor.putBoolean(homeDidingS.deviceId + ":ifyy", false);
                                            searchDevices.prefsEditor.putBoolean(homeDidingS.deviceId + ":iffre", false);
                                            searchDevices.prefsEditor.apply();
                                            finish();
                                        }
                                    });
                                    builder2.show();
                                    break;
                            }
                        }
                    });
                } else {
                    String items3[] = {getResources().getString(R.string.micro), getResources().getString(R.string.name_it), getResources().getString(R.string.reset)};
                    builder = new AlertDialog.Builder(listActivityS.this).setItems(items3, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // The busy dialog goes into homeDidingS.progressDialog because
                                    // updateHandler dismisses that field; being non-cancelable, it
                                    // cannot be closed with Back and stays until an update message
                                    // is handled.
                                    homeDidingS.progressDialog = new LoadingDialog(listActivityS.this);
                                    homeDidingS.progressDialog.setMessage(getResources().getString(R.string.sync_data));
                                    homeDidingS.progressDialog.show();
                                    homeDidingS.progressDialog.setCancelable(false);

                                    // Saved before sending because showMicroSettingDialog, opened
                                    // later by updateHandler, inflates its layout through this
                                    // static field.
                                    layoutInflater = getLayoutInflater();
                                    byte[] paddedBytes2 = new byte[]{'M', 'I', 'S'};
                                    homeDidingS.deviceClient.sendFrame(paddedBytes2, 5);
                                    break;
                                case 1:
                                    // Same rename form as the shorter menu, reached at index 1
                                    // here because the micro-setting entry takes index 0.
                                    View name = getLayoutInflater().inflate(R.layout.diding_name, null);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(listActivityS.this);
                                    builder.setView(name);
                                    AlertDialog dialog1 = builder.create();
                                    dialog1.show();

                                    final EditText name1 = name.findViewById(R.id.name_et1);
                                    final EditText name2 = name.findViewById(R.id.name_et2);
                                    final EditText name3 = name.findViewById(R.id.name_et3);
                                    final EditText name4 = name.findViewById(R.id.name_et4);
                                    Button save = name.findViewById(R.id.setflux_save);

                                    name1.setText(homeDidingS.getChannelName(1));
                                    name2.setText(homeDidingS.getChannelName(2));
                                    name3.setText(homeDidingS.getChannelName(3));
                                    name4.setText(homeDidingS.getChannelName(4));
                                    name1.setFocusable(true);
                                    name1.setFocusableInTouchMode(true);
                                    name1.requestFocus();
                                    save.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            searchDevices.prefsEditor.putString(homeDidingS.deviceId + ":RenameMsg1", name1.getText().toString());
                                            searchDevices.prefsEditor.putString(homeDidingS.deviceId + ":RenameMsg2", name2.getText().toString());
                                            searchDevices.prefsEditor.putString(homeDidingS.deviceId + ":RenameMsg3", name3.getText().toString());
                                            searchDevices.prefsEditor.putString(homeDidingS.deviceId + ":RenameMsg4", name4.getText().toString());
                                            searchDevices.prefsEditor.apply();
                                            String[] names = new String[4];
                                            names[0] = name1.getText().toString();
                                            names[1] = name2.getText().toString();
                                            names[2] = name3.getText().toString();
                                            names[3] = name4.getText().toString();
                                            uploadNames(requestQueue, names);
                                            dialog1.cancel();
                                        }
                                    });
                                    break;
                                case 2:
                                    AlertDialog.Builder builder2 = new AlertDialog.Builder(listActivityS.this);
                                    builder2.setTitle(R.string.reset);
                                    builder2.setMessage(R.string.reset_tip);
                                    builder2.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Same reset steps as in the shorter menu: device
                                            // command, default names, cleared flags, then finish.
                                            SocketClient.sendPaddedBytes(new byte[]{'R', 's', 0, 0, 0, 0, 0, 0});
                                            searchDevices.prefsEditor.putString(homeDidingS.deviceId + ":RenameMsg1", homeDidingS.defaultChannelNames[0]);
                                            searchDevices.prefsEditor.putString(homeDidingS.deviceId + ":RenameMsg2", homeDidingS.defaultChannelNames[1]);
                                            searchDevices.prefsEditor.putString(homeDidingS.deviceId + ":RenameMsg3", homeDidingS.defaultChannelNames[2]);
                                            searchDevices.prefsEditor.putString(homeDidingS.deviceId + ":RenameMsg4", homeDidingS.defaultChannelNames[3]);

                                            searchDevices.prefsEditor.putBoolean(homeDidingS.deviceId + ":ifyy", false);
                                            searchDevices.prefsEditor.putBoolean(homeDidingS.deviceId + ":iffre", false);
                                            searchDevices.prefsEditor.apply();
                                            finish();
                                        }
                                    });
                                    builder2.show();
                                    break;
                            }
                        }
                    });
                }
                // Both branches leave a fully configured builder in "builder", so this one show
                // call serves either menu.
                builder.show();
            }
        });
        thoughtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the inflater before asking the device, because showOptionsDialog runs later
                // from updateHandler and inflates through this field. The 200 ms sleep runs on the
                // UI thread between the 'y' and 'o' requests, and the busy dialog appears only
                // after both are sent.
                layoutInflater = getLayoutInflater();
                SocketClient.sendPaddedBytes(new byte[]{'R', 'y', 0, 0, 0, 0, 0, 0});
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                SocketClient.sendPaddedBytes(new byte[]{'R', 'o', 0, 0, 0, 0, 0, 0});
                homeDidingS.progressDialog = new LoadingDialog(listActivityS.this);
                homeDidingS.progressDialog.setMessage(getResources().getString(R.string.sync_data));
                homeDidingS.progressDialog.show();
                homeDidingS.progressDialog.setCancelable(false);
            }
        });
        // Devices whose fourth version number is above 13 get a menu with Wi-Fi setup and, only
        // when homeDidingS.hasAddress is true, a remote-join entry; older devices go straight to
        // the Wi-Fi routing in the else branch.
        sleepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it;
                if (homeDidingS.deviceVersion[3] > 13) {
                    String items4[];
                    if (!homeDidingS.hasAddress) {
                        items4 = new String[]{getResources().getString(R.string.setwifi)};
                    } else {
                        items4 = new String[]{getResources().getString(R.string.setwifi), getResources().getString(R.string.Join_remote)};
                    }
                    AlertDialog.Builder builder4 = new AlertDialog.Builder(listActivityS.this).setItems(items4, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    Intent it;
                                    // A network type of 2 opens setWifiActivity, 3 opens
                                    // homeWifiActivity with the device's open IP as the "openIP"
                                    // extra, and any other value only shows a message.
                                    if (AppUtils.getNetworkType(listActivityS.this) == 2) {
                                        it = new Intent();
                                        it.setClass(listActivityS.this, setWifiActivity.class);
                                        startActivity(it);
                                    } else if (AppUtils.getNetworkType(listActivityS.this) == 3) {
                                        it = new Intent();
                                        it.putExtra("openIP", homeDidingS.openIp);
                                        it.setClass(listActivityS.this, homeWifiActivity.class);
                                        startActivity(it);
                                    } else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(listActivityS.this);
                                        builder.setMessage(R.string.cannot_homewifi);
                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                                        builder.create().show();
                                    }
                                    break;
                                case 1:
                                    // In preview mode the remote-join choice does nothing;
                                    // returning here just leaves the list dialog closed.
                                    if (homeDidingS.previewMode) {
                                        return;
                                    }
                                    // An empty stored user name, which is also what a missing key
                                    // yields through the "" default, counts as not logged in and
                                    // offers the login screen instead.
                                    if (searchDevices.prefs.getString("pritavo:username", "").equals("")) {
                                        AlertDialog.Builder builder3 = new AlertDialog.Builder(listActivityS.this);
                                        builder3.setMessage(R.string.nologin);
                                        builder3.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                                        builder3.setPositiveButton(R.string.good, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent it;
                                                it = new Intent(listActivityS.this, loadActivity.class);
                                                startActivity(it);
                                            }
                                        });
                                        builder3.show();
                                    } else {
                                        AlertDialog.Builder builder3 = new AlertDialog.Builder(listActivityS.this);
                                        builder3.setTitle(R.string.tip);
                                        builder3.setMessage(R.string.addremotetip);
                                        builder3.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                                        builder3.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Assigns the static progressDialog that
                                                // resultHandler cancels; the registration call
                                                // blocks, so it runs on a new thread and the result
                                                // is posted back.
                                                progressDialog = new LoadingDialog(listActivityS.this, R.string.bindding);
                                                new Thread(new Runnable() {
                                                    public void run() {
                                                        try {
                                                            // Registers this device id under the stored account;
                                                            // on true the device is told to switch to remote
                                                            // mode through sendCommand and code 1 is posted,
                                                            // while false or any exception posts code 2.
                                                            boolean registerOk = DeviceRegistrar
                                                                    .registerDevice(searchDevices.prefs.getString("pritavo:username", ""),
                                                                            searchDevices.prefs.getString("pritavo:password", ""), homeDidingS.deviceId);
                                                            if (registerOk) {
                                                                Log.d("httpPost", "");
                                                                LoadingDialog searchHud = searchDevices.loadingDialog;
                                                                // Builds one text command of the form
                                                                // SWIFI_set_remote_mode(server,port,1) from
                                                                // searchDevices' remote server and port; sendCommand
                                                                // delivers it over TCP to the device's open IP
                                                                // without waiting for an answer.
                                                                sendCommand(homeDidingS.openIp, "SWIFI_set_remote_mode(" + searchDevices.remoteServer + "," + searchDevices.port1 + ",1)");
                                                                Message msg = new Message();
                                                                Bundle data = new Bundle();
                                                                data.putInt("ifshow", 1);
                                                                msg.setData(data);
                                                                // Posting to resultHandler moves the dialog work
                                                                // onto the thread that created the handler in
                                                                // onCreate instead of this worker thread.
                                                                resultHandler.sendMessage(msg);
                                                            } else {
                                                                Log.d("httpPost", "");
                                                                Message msg = new Message();
                                                                Bundle data = new Bundle();
                                                                data.putInt("ifshow", 2);
                                                                msg.setData(data);
                                                                resultHandler.sendMessage(msg);
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            Log.d("httpPost", "");
                                                            Message msg = new Message();
                                                            Bundle data = new Bundle();
                                                            data.putInt("ifshow", 2);
                                                            msg.setData(data);
                                                            resultHandler.sendMessage(msg);
                                                        }
                                                    }
                                                }).start();
                                            }
                                        });
                                        builder3.show();
                                    }
                                    break;
                            }
                        }
                    });
                    builder4.show();
                } else {
                    // Same network-type routing as the menu's Wi-Fi entry, used for devices
                    // without the menu.
                    if (AppUtils.getNetworkType(listActivityS.this) == 2) {
                        it = new Intent();
                        it.setClass(listActivityS.this, setWifiActivity.class);
                        startActivity(it);
                    } else if (AppUtils.getNetworkType(listActivityS.this) == 3) {
                        it = new Intent();
                        it.putExtra("openIP", homeDidingS.openIp);
                        it.setClass(listActivityS.this, homeWifiActivity.class);
                        startActivity(it);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(listActivityS.this);
                        builder.setMessage(R.string.cannot_homewifi);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.create().show();
                    }
                }
            }
        });
    }

    /**
     * Slides moveContainer vertically: true moves it from 2000 px below its place up to 0 in 400
     * ms, false moves it from 0 down to 2000 px in 200 ms, both easing in and out. In this class
     * it is only called with true, from onCreate.
     */
    private void animateContent(Boolean flag) {
        AnimatorSet animatorSet;
        if (flag) {
            //箱子从底部升起
            ObjectAnimator a = ObjectAnimator.ofFloat(moveContainer, "translationY", 2000, 0);
            animatorSet = new AnimatorSet();
            animatorSet.setDuration(400);
            animatorSet.playTogether(a);
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        } else {
            ObjectAnimator a = ObjectAnimator.ofFloat(moveContainer, "translationY", 0, 2000);
            animatorSet = new AnimatorSet();
            animatorSet.setDuration(200);
            animatorSet.playTogether(a);
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        animatorSet.start();
    }

    /**
     * Sends one text line to port 8080 at the given address on a new thread, so callers on any
     * thread, including the UI thread, return at once; an IOException is printed and nothing is
     * reported back to the caller.
     */
    public static void sendCommand(String openIp, String s) {
        final String openIP = openIp;
        final String command = s;
        new Thread() {
            public void run() {
                try {
                    // A new socket is opened for each call; println ends the command with the
                    // platform line separator and flush pushes it out.
                    Socket socket = new Socket(openIP, 8080);
                    OutputStream outputStream = socket.getOutputStream();
                    PrintWriter writer = new PrintWriter(outputStream);
                    writer.println(command);
                    writer.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Builds the micro-setting dialog from static state, so layoutInflater and appContext must
     * already be set. On save the five fields are parsed as floats and truncated to ints, e.g.
     * "12.9" becomes 12, then packed into a 17-byte frame; any field that does not parse,
     * including an empty one, returns early and leaves the dialog open.
     */
    public static void showMicroSettingDialog() {
        View maikefeng = layoutInflater.inflate(R.layout.diding_micro_setting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setView(maikefeng);
        AlertDialog dialog = builder.create();
        dialog.show();

        final EditText oneDropEt = maikefeng.findViewById(R.id.one_drop_time_et1);
        final EditText waitEt = maikefeng.findViewById(R.id.drop_wait_time_et1);
        final EditText falseLimitEt = maikefeng.findViewById(R.id.drop_false_limit_et3);
        final EditText fillLimitEt = maikefeng.findViewById(R.id.drop_fill_limit_et4);
        final EditText maxAutoEt = maikefeng.findViewById(R.id.max_auto_drop_limit);

        Button save = maikefeng.findViewById(R.id.setflux_save);

        oneDropEt.setFocusable(true);
        oneDropEt.setFocusableInTouchMode(true);
        oneDropEt.requestFocus();
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              try {
                int a = (int) Float.parseFloat(oneDropEt.getText().toString());
                int c = (int) Float.parseFloat(waitEt.getText().toString());
                int e = (int) Float.parseFloat(falseLimitEt.getText().toString());
                int f = (int) Float.parseFloat(fillLimitEt.getText().toString());
                int j = (int) Float.parseFloat(maxAutoEt.getText().toString());

                // Frame layout: bytes 0 to 2 are a fixed header, 3 to 6 hold four copies of the
                // one-drop time, 7 is zero, 8 a fixed value, then each of the other four values
                // follows as the pair value / 100 and value % 100. A wait time of 1234 gives 12
                // and 34; the byte cast keeps only the low eight bits, so a quotient above 255
                // wraps.
                byte[] paddedBytes2 = new byte[17];
                paddedBytes2[0] = 77;
                paddedBytes2[1] = 73;
                paddedBytes2[2] = 83;
                // The one-drop time is a single byte, so only 0 to 255 pass the cast unchanged;
                // 300, for example, becomes 44.
                paddedBytes2[3] = (byte) a;
                paddedBytes2[4] = (byte) a;
                paddedBytes2[5] = (byte) a;
                paddedBytes2[6] = (byte) a;
                paddedBytes2[7] = 0;
                paddedBytes2[8] = 80;
                paddedBytes2[9] = (byte) (c / 100);
                paddedBytes2[10] = (byte) (c % 100);
                paddedBytes2[11] = (byte) (e / 100);
                paddedBytes2[12] = (byte) (e % 100);
                paddedBytes2[13] = (byte) (f / 100);
                paddedBytes2[14] = (byte) (f % 100);
                paddedBytes2[15] = (byte) (j / 100);
                paddedBytes2[16] = (byte) (j % 100);
                homeDidingS.deviceClient.sendFrame(paddedBytes2, 5);
                dialog.cancel();
              } catch (NumberFormatException e) {
                return;
              }
            }
        });
    }

    /**
     * Builds the options dialog from the static flags and homeDidingS state, again needing
     * layoutInflater and appContext. The auto-pump box shows only when homeDidingS.warnOnManual is
     * true and the sensor box only when spareFlag6 is true; the four empty-fix boxes stay
     * invisible unless the sensor box is checked. Save picks the format by warnOnManual: one
     * 12-byte frame, or two separate two-letter commands.
     */
    public static void showOptionsDialog() {
        View options = layoutInflater.inflate(R.layout.diding_options, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setView(options);
        AlertDialog dialog = builder.create();
        dialog.show();

        Button save = options.findViewById(R.id.setflux_save);
        restWarnCheck = options.findViewById(R.id.rest_warn);
        exitAutoCheck = options.findViewById(R.id.exit_auto);
        autoPumpCheck = options.findViewById(R.id.auto_pump_check);
        useDoserSensorCheck = options.findViewById(R.id.use_doser_sensor);
        emptyFixChecks[0] = options.findViewById(R.id.use_empty_fix_0);
        emptyFixChecks[1] = options.findViewById(R.id.use_empty_fix_1);
        emptyFixChecks[2] = options.findViewById(R.id.use_empty_fix_2);
        emptyFixChecks[3] = options.findViewById(R.id.use_empty_fix_3);

        if (restWarnFlag == 0) {
            restWarnCheck.setChecked(false);
        } else {
            restWarnCheck.setChecked(true);
        }
        if (exitAutoFlag == 0) {
            exitAutoCheck.setChecked(false);
        } else {
            exitAutoCheck.setChecked(true);
        }
        if (homeDidingS.warnOnManual) {
            autoPumpCheck.setVisibility(View.VISIBLE);
            if (homeDidingS.spareFlag4) {
                autoPumpCheck.setChecked(true);
            } else {
                autoPumpCheck.setChecked(false);
            }
        } else {
            autoPumpCheck.setVisibility(View.GONE);
        }
        for (int i = 0; i < 4; i++) {
            // INVISIBLE keeps each box's space in the layout, so showing or hiding them does not
            // move the other rows; a box starts checked when spareStatus for its channel is 1.
            emptyFixChecks[i].setVisibility(View.INVISIBLE);
            if (homeDidingS.spareStatus[i] == 1) {
                emptyFixChecks[i].setChecked(true);
            } else {
                emptyFixChecks[i].setChecked(false);
            }
        }
        if (homeDidingS.spareFlag6) {
            useDoserSensorCheck.setVisibility(View.VISIBLE);
            // The empty-fix boxes are shown at open only when the sensor box starts checked; with
            // spareFlag6 false they stay invisible whatever sensorState holds.
            if (homeDidingS.sensorState == 1) {
                useDoserSensorCheck.setChecked(true);
                for (int i = 0; i < 4; i++) {
                    emptyFixChecks[i].setVisibility(View.VISIBLE);
                }
            } else {
                useDoserSensorCheck.setChecked(false);
            }
        } else {
            useDoserSensorCheck.setVisibility(View.GONE);
        }
        // Mirrors the sensor box's new state onto the empty-fix boxes while the dialog is open, so
        // they are visible exactly while the sensor box is checked.
        useDoserSensorCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (useDoserSensorCheck.isChecked()) {
                    for (int i = 0; i < 4; i++) {
                        emptyFixChecks[i].setVisibility(View.VISIBLE);
                    }
                } else {
                    for (int i = 0; i < 4; i++) {
                        emptyFixChecks[i].setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The nine flag bytes are: 0 rest warning, 1 exit auto, 2 auto pump, 3 a fixed
                // marker only when spareFlag6 is true and 0 otherwise, 4 doser sensor, 5 to 8
                // empty fix per channel; each flag is 1 or 0. Boxes are read even when hidden, so
                // a hidden box sends its last checked state.
                if (homeDidingS.warnOnManual) {
                    byte paddedBytes2[] = new byte[9];
                    if (restWarnCheck.isChecked()) {
                        paddedBytes2[0] = 1;
                    } else {
                        paddedBytes2[0] = 0;
                    }
                    if (exitAutoCheck.isChecked()) {
                        paddedBytes2[1] = 1;
                    } else {
                        paddedBytes2[1] = 0;
                    }
                    if (autoPumpCheck.isChecked()) {
                        paddedBytes2[2] = 1;
                    } else {
                        paddedBytes2[2] = 0;
                    }
                    if (homeDidingS.spareFlag6) {
                        // (byte) 238 is stored as -18 in Java; the eight bits sent are the same.
                        paddedBytes2[3] = (byte) 238;
                    }
                    if (useDoserSensorCheck.isChecked()) {
                        paddedBytes2[4] = 1;
                    } else {
                        paddedBytes2[4] = 0;
                    }
                    for (int i = 0; i < 4; i++) {
                        if (emptyFixChecks[i].isChecked()) {
                            paddedBytes2[5 + i] = 1;
                        } else {
                            paddedBytes2[5 + i] = 0;
                        }
                    }
                    // A fixed three-byte header is prepended, giving a 12-byte frame sent through
                    // deviceClient.
                    byte[] bytes = new byte[]{83, 65, 84, paddedBytes2[0], paddedBytes2[1], paddedBytes2[2],
                            paddedBytes2[3], paddedBytes2[4], paddedBytes2[5], paddedBytes2[6],
                            paddedBytes2[7], paddedBytes2[8]};
                    homeDidingS.deviceClient.sendFrame(bytes, 5);
                    System.out.println("发送发哦那个草草草草" + paddedBytes2[1]);
                } else {
                    // Without warnOnManual only the first two settings are sent, as 'L','w' and
                    // 'L','e' commands with the flag in the third byte; the other boxes are
                    // ignored. The sleeps run on the UI thread, about 700 ms before the dialog
                    // closes.
                    if (restWarnCheck.isChecked()) {
                        SocketClient.sendPaddedBytes(new byte[]{'L', 'w', 1, 0, 0, 0, 0, 0});
                    } else {
                        SocketClient.sendPaddedBytes(new byte[]{'L', 'w', 0, 0, 0, 0, 0, 0});
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (exitAutoCheck.isChecked()) {
                        SocketClient.sendPaddedBytes(new byte[]{'L', 'e', 1, 0, 0, 0, 0, 0});
                    } else {
                        SocketClient.sendPaddedBytes(new byte[]{'L', 'e', 0, 0, 0, 0, 0, 0});
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                dialog.cancel();
            }
        });
    }

    /**
     * Posts the four channel names for this device as form fields type=p_name, id and p_name_1 to
     * p_name_4 through the given queue; Volley calls getParams when it builds the body, so names
     * must hold four entries then. The reply is only logged once a leading byte order mark is
     * stripped, and errors are logged.
     */
    public void uploadNames(RequestQueue mQueue, final String[] names) {
        String url = "https://www.vendor.example/showmysea/remote_devices_web/dosing_pump_v1/saveDate_d.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A UTF-8 byte order mark read as Latin-1 appears as these three characters;
                // substring(3) drops exactly those.
                String s = response.startsWith("\u00ef\u00bb\u00bf") ? response.substring(3) : response;
                Log.d("MyVolley", "p_name=" + s.toString());
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.e("MyVolley", error.getMessage(), error);
            }
        }) {
            /**
             * 重写getParams()方法，让Volley支持POST请求
             */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("type", "p_name");
                map.put("id", homeDidingS.deviceId);
                // Concatenating with "" turns a null entry into the text "null" rather than
                // leaving the field out.
                map.put("p_name_1", "" + names[0]);
                map.put("p_name_2", "" + names[1]);
                map.put("p_name_3", "" + names[2]);
                map.put("p_name_4", "" + names[3]);

                return map;
            }

            /**
             * 设置请求字符集为UTF-8
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<>();
                map.put("Charset", "UTF-8");
                return map;
            }

        };
        mQueue.add(stringRequest);
    }

    /**
     * Opens the rest-target editor with the four channel names and current targets. On save empty
     * fields become 0, values are rounded to two decimals and capped at 25000, changed values are
     * stored under ":Rest1" to ":Rest4", and the ":ifyy" flag follows the check box. Finally
     * fillValueBytes re-encodes the targets and the schedule table is sent to the device.
     */
    public void showRestDialog() {
        View rest = getLayoutInflater().inflate(R.layout.diding_rest, null);
        // Uses appContext, which onCreate sets to this activity, as the dialog's context.
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setView(rest);
        AlertDialog dialog = builder.create();
        dialog.show();

        Button button = rest.findViewById(R.id.getian_save);
        final myEditText rest0 = rest.findViewById(R.id.rest_et0);
        final myEditText rest1 = rest.findViewById(R.id.rest_et1);
        final myEditText rest2 = rest.findViewById(R.id.rest_et2);
        final myEditText rest3 = rest.findViewById(R.id.rest_et3);
        final TextView textView0 = rest.findViewById(R.id.restch1);
        final TextView textView1 = rest.findViewById(R.id.restch2);
        TextView textView2 = rest.findViewById(R.id.restch3);
        TextView textView3 = rest.findViewById(R.id.restch4);
        final CheckBox checkBox = rest.findViewById(R.id.yy_show);
        Log.d("rest", "2=" + Arrays.toString(homeDidingS.restTargets));
        rest0.setRange(0, 25000);
        rest1.setRange(0, 25000);
        rest2.setRange(0, 25000);
        rest3.setRange(0, 25000);
        textView0.setText(homeDidingS.getChannelName(1));
        textView1.setText(homeDidingS.getChannelName(2));
        textView2.setText(homeDidingS.getChannelName(3));
        textView3.setText(homeDidingS.getChannelName(4));
        // Concatenating with "" prints Java's float text, so a zero target shows as "0.0" and 12.5
        // as "12.5".
        rest0.setText("" + homeDidingS.restTargets[0]);
        rest1.setText("" + homeDidingS.restTargets[1]);
        rest2.setText("" + homeDidingS.restTargets[2]);
        rest3.setText("" + homeDidingS.restTargets[3]);

        if (searchDevices.prefs.getBoolean(homeDidingS.deviceId + ":ifyy", false)) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
        // Snapshots taken when the dialog opens; save stores a target only when it differs from
        // its snapshot.
        float old0 = homeDidingS.restTargets[0];
        float old1 = homeDidingS.restTargets[1];
        float old2 = homeDidingS.restTargets[2];
        float old3 = homeDidingS.restTargets[3];
        rest0.setFocusable(true);
        rest0.setFocusableInTouchMode(true);
        rest0.requestFocus();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local is the same array as homeDidingS.restTargets, so each assignment
                // below changes the shared targets at once, before anything is stored or sent.
                float[] restTargets = homeDidingS.restTargets;
                // An empty field means a target of 0.
                if (rest0.getText().toString().equals("")) {
                    restTargets[0] = 0;
                } else {
                    restTargets[0] = Float.parseFloat(rest0.getText().toString());
                }
                if (rest1.getText().toString().equals("")) {
                    restTargets[1] = 0;
                } else {
                    restTargets[1] = Float.parseFloat(rest1.getText().toString());
                }
                if (rest2.getText().toString().equals("")) {
                    restTargets[2] = 0;
                } else {
                    restTargets[2] = Float.parseFloat(rest2.getText().toString());
                }
                if (rest3.getText().toString().equals("")) {
                    restTargets[3] = 0;
                } else {
                    restTargets[3] = Float.parseFloat(rest3.getText().toString());
                }
                // fixed symbols so the formatted text always parses back as a float
                DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                // Rounds through text with DecimalFormat's default half-even rounding: 12.3456
                // formats as "12.35" and parses back to 12.35f.
                restTargets[0] = Float.parseFloat(df.format(restTargets[0]));
                restTargets[1] = Float.parseFloat(df.format(restTargets[1]));
                restTargets[2] = Float.parseFloat(df.format(restTargets[2]));
                restTargets[3] = Float.parseFloat(df.format(restTargets[3]));
                // The cap applies after rounding, so 30000 becomes 25000 and 25000.004 first
                // rounds to 25000.00; values below zero are not changed here.
                if (restTargets[0] > 25000) {
                    restTargets[0] = 25000;
                }
                if (restTargets[1] > 25000) {
                    restTargets[1] = 25000;
                }
                if (restTargets[2] > 25000) {
                    restTargets[2] = 25000;
                }
                if (restTargets[3] > 25000) {
                    restTargets[3] = 25000;
                }
                // When the opening values already had at most two decimals, saving them unchanged
                // writes nothing here.
                if (old0 != restTargets[0]) {
                    searchDevices.prefsEditor.putFloat(homeDidingS.deviceId + ":Rest1", restTargets[0]);
                    searchDevices.prefsEditor.apply();
                }
                if (old1 != restTargets[1]) {
                    searchDevices.prefsEditor.putFloat(homeDidingS.deviceId + ":Rest2", restTargets[1]);
                    searchDevices.prefsEditor.apply();
                }
                if (old2 != restTargets[2]) {
                    searchDevices.prefsEditor.putFloat(homeDidingS.deviceId + ":Rest3", restTargets[2]);
                    searchDevices.prefsEditor.apply();
                }
                if (old3 != restTargets[3]) {
                    searchDevices.prefsEditor.putFloat(homeDidingS.deviceId + ":Rest4", restTargets[3]);
                    searchDevices.prefsEditor.apply();
                }
                // When the box goes from unchecked to checked, all four targets are stored even if
                // unchanged, so the stored set is complete once ":ifyy" is true; unchecking only
                // clears the flag.
                if (checkBox.isChecked()) {
                    if (!searchDevices.prefs.getBoolean(homeDidingS.deviceId + ":ifyy", false)) {
                        searchDevices.prefsEditor.putFloat(homeDidingS.deviceId + ":Rest1", restTargets[0]);
                        searchDevices.prefsEditor.putFloat(homeDidingS.deviceId + ":Rest2", restTargets[1]);
                        searchDevices.prefsEditor.putFloat(homeDidingS.deviceId + ":Rest3", restTargets[2]);
                        searchDevices.prefsEditor.putFloat(homeDidingS.deviceId + ":Rest4", restTargets[3]);
                    }
                    searchDevices.prefsEditor.putBoolean(homeDidingS.deviceId + ":ifyy", true);
                } else {
                    searchDevices.prefsEditor.putBoolean(homeDidingS.deviceId + ":ifyy", false);
                }
                searchDevices.prefsEditor.apply();
                // valueBytes is refreshed from the new targets before sendScheduleTable is called;
                // the 200 ms sleep then holds the UI thread before the dialog is dismissed.
                fillValueBytes();
                homeDidingS.deviceClient.sendScheduleTable();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * requestWindowFeature is called before setContentView, as Android requires, then the Volley
     * queue, views and version texts are set up. appContext is assigned after initViews, which
     * works because the listeners that use it only run on later clicks. resultHandler is created
     * here so its dialogs belong to this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.diding_mylist2);
        requestQueue = Volley.newRequestQueue(this);
        initViews();
        softwareVersionText.setText((int) homeDidingS.deviceVersion[0] + "." + (int) homeDidingS.deviceVersion[1] + "."
                + (int) homeDidingS.deviceVersion[2] + "." + (int) homeDidingS.deviceVersion[3]);
        try {
            // Shows this app's own version name; the lookup is for the app's own package, and a
            // NameNotFoundException is only printed.
            hardwareVersionText.setText(this.getPackageManager()
                    .getPackageInfo(this.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appContext = this;
        animateContent(true);

        // Translucent system bars let the panel draw behind the status and navigation bars.
        getWindow().addFlags(WindowManager.
                LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().addFlags(WindowManager.
                LayoutParams.FLAG_TRANSLUCENT_STATUS);

        resultHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle data = msg.getData();
                int ifshow = data.getInt("ifshow");
                // Codes: 1 is success, and OK then closes every activity in this task through
                // finishAffinity; 2 is failure and only informs; 5 shows homeDidingS.spareInts3[0]
                // as text. Any other code, including 0 for a missing key, does nothing.
                switch (ifshow) {
                    case 1:
                        progressDialog.cancel();
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(listActivityS.this);
                        builder2.setMessage(R.string.remote_success);
                        builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finishAffinity();
                            }
                        });
                        builder2.show();
                        break;
                    case 2:
                        progressDialog.cancel();
                        AlertDialog.Builder builder3 = new AlertDialog.Builder(listActivityS.this);
                        builder3.setMessage(R.string.remote_failure);
                        builder3.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder3.show();
                        break;
                    case 5:
                        AlertDialog.Builder builder5 = new AlertDialog.Builder(listActivityS.this);
                        builder5.setMessage("" + homeDidingS.spareInts3[0]);
                        builder5.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder5.show();
                        break;
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A finish requested through homeDidingS.pendingFinish is honoured here and the flag is
        // cleared so it applies once.
        if (homeDidingS.pendingFinish) {
            finish();
            homeDidingS.pendingFinish = false;
        }
        // A status refresh is requested on every resume, even right after finish was called, by
        // posting sendcheck 1 to updateHandler.
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putInt("sendcheck", 1);
        msg.setData(data);
        updateHandler.sendMessage(msg);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
