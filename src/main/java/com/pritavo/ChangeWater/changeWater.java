/*
 * Shows the live state of a networked water-change controller and sends it commands over a TCP
 * socket, with a preview mode that skips all socket work. onCreate reads the target IP and a
 * preview flag from the intent, builds a CommandSender, and installs messageHandler, which runs on
 * the UI thread and dispatches numbered messages: connection-error snackbars, starting the poll
 * loop, reconnecting, and redrawing from a status byte array. pollTask re-posts itself every 2000
 * ms on timerHandler and either polls, sends an empty heartbeat, or asks messageHandler for a
 * reconnect when CommandSender.countdown runs out. refreshDisplay reads the many public static
 * device fields together with the raw status bytes. Each button sends either an eight-byte command
 * through CommandSender.sendBytes or a packet through socketClient.sendPacket.
 */
package com.pritavo.ChangeWater;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.pritavo.function.myEditText;
import com.pritavo.mainControllerDosing.R;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import app.dosing.LoadingDialog;
import app.dosing.AppUtils;

/**
 * Every field below is static, so other classes and any later instance of this activity read and
 * overwrite the same views, flags and device values; each onCreate reassigns the view fields.
 */
@SuppressLint("NewApi")
public class changeWater extends AppCompatActivity {

    /**
     * Anchor view for the connection-error snackbars that messageHandler shows.
     */
    private CoordinatorLayout rootLayout;
    Animation slideInAnim, slideOutAnim;
    /**
     * Created in onCreate on the main thread, so a message posted from a worker thread, such as
     * SocketConnectThread after a failed connect, is handled on the UI thread.
     */
    static Handler messageHandler;
    /**
     * Rebuilt on every onCreate with the IP taken from the intent; its listen thread is started in
     * onCreate as well.
     */
    public static CommandSender socketClient;
    public static TextView waterLevelText, outPumpText, inPumpText, atoPumpText, modeText, calibrationTimeText;
    public static ImageView updateTimeButton, setFluxButton, backButton, moreButton, changeOnceButton, atoSettingButton, addSaltButton, saltModeButton, manualButton, stopButton;
    public static LinearLayout saltModeLayout,atoSettingLayout;
    public static SwitchCompat sensorSwitch, autoChangeSwitch;
    /**
     * hour and minute feed the clock text and missionView in refreshDisplay, and cycleDay is shown
     * minus one in extended mode; savedWorkMode is written just before the manual screen opens.
     */
    public static byte savedWorkMode, cycleDay, hour, minute;
    public static byte[] weekSchedule = new byte[7];
    public static CircleWaveView missionView;
    public static Button setAutoButton;
    /**
     * Three rows of 24 per-hour counts, printed hour by hour when message 11 arrives.
     */
    public static int[][] hourlyCounts = new int[3][24];
    public static byte levelSamples = 0, fluxValue1 = 0, fluxSource = 0, fluxValue2 = 0, levelSensorFlag = 0;
    public static int fluxValue3 = 0, warnCounter = 0, alarmCounter = 0, overtimeCounter = 0, fluxSetting = 0;
    /**
     * pollSuspended makes pollTask send an empty heartbeat instead of a status poll, and onResume
     * clears it only when wasPaused is set; autoSetRequested is raised by the set-auto button.
     */
    public static boolean initialized = false, started = true, wasPaused = false, pollSuspended = false, autoSetRequested = false;
    /**
     * Taken from the intent, and forced to true after either connection error; while it is true,
     * SocketConnectThread returns at once and onDestroy leaves the socket alone.
     */
    public static boolean previewMode = false;
    public static boolean settingsChanged = false;
    /**
     * Guards refreshDisplay so that one fault alarm opens only one dialog, even though a refresh
     * may run every poll; the dialog's OK button clears it after a delay.
     */
    public static boolean warningShowing = false;
    /**
     * Read only when stateCode is 4. Codes 1, 2, 5, 6 and 12 each open a dialog, and any other
     * code shows nothing.
     */
    public static byte alarmCode = 0;
    public static boolean needsRefresh = false;
    public static boolean activityVisible = false;
    public static int pendingCount = 0;

    public static LoadingDialog loadingDialog;
    public static Calendar calendar;
    public static AlphaAnimation fadeOutAnim;
    public static AlphaAnimation fadeInAnim;

    /**
     * Mapped to a label in refreshDisplay (0, 1, 3 or 4) and used for the auto switch; onResume
     * resets it to 1 on every resume.
     */
    public static byte workMode = 1;
    /**
     * In refreshDisplay, 0 is labelled idle and also triggers an immediate status poll, and 4 is
     * labelled a fault and enables the alarm dialogs; any other value is labelled running.
     */
    public static byte stateCode = 0;
    public static byte inPumpState;
    public static byte outPumpState;
    public static int saltCount;
    public static int lastInWaterTime = 0, lastOutWaterTime = 0;
    public static byte atoPumpState;
    public static byte pumpFlagA = 0, pumpFlagB = 0;
    public static byte tempState = 0, sensorEnabled = 0;
    /**
     * In extended mode, while startSlot is nonzero, these two values add a progress fraction to
     * the running label.
     */
    public static byte startSlot, totalSlots;
    public static int warnTime = 0;
    public static byte levelNormal = 0;
    public static String deviceId = "";

    public static String openIp = "";
    public static byte[] firmwareVersion = new byte[4];
    /**
     * refreshDisplay copies selected entries (every fourth one up to 44, plus 48 and 49) into
     * missionView and writes entry 50.
     */
    public static int[] missionTimes = new int[60];
    public static byte extendedFlagA = 0;
    public static byte extendedMode = 0;
    public static byte resumeFlag = 0;

    /**
     * Runs pollTask. Because it is static, onDestroy must remove pollTask from it, or the task
     * keeps firing after the activity is gone.
     */
    public static Handler timerHandler = new Handler();
    public static Handler idleHandler = new Handler();


    /**
     * Reads the connection parameters, shows a blocking sync dialog in live mode or an information
     * dialog in preview mode, builds messageHandler and the connection helper, looks up every view
     * and wires each control to the command it sends.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("watergetMsg", "onCreate");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);//实现状态栏透明
        setContentView(R.layout.change_water);
        Intent intent = getIntent();
        // The IP must be read before CommandSender is built below, because it is copied into
        // socketClient.ipAddress and later used by SocketConnectThread for the connection on port
        // 8080.
        openIp = intent.getStringExtra("openIP");
        firmwareVersion = intent.getByteArrayExtra("changeWaterVersion");
        deviceId = intent.getStringExtra("mDeviceID");
        previewMode = intent.getBooleanExtra("preview", false);
        extendedMode = 0;
        saltCount = 0;
        calendar = Calendar.getInstance();
        // In live mode the sync dialog is made non-cancelable, so the user cannot dismiss it with
        // the back key or by touching outside it.
        if (!previewMode) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setMessage(getResources().getString(R.string.sync_data));
            loadingDialog.show();
            loadingDialog.setCancelable(false);
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.previewpage);
            builder.setPositiveButton(R.string.good, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            builder.show();
        }
        // Set true here and back to false in onDestroy.
        activityVisible = true;
        socketClient = new CommandSender();
        socketClient.ipAddress = openIp;
        AnimationUtils.loadAnimation(this, R.anim.hold2);
        messageHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                System.out.println("");
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        // Types 1 and 2 both switch to preview mode, so later reconnect attempts
                        // return early. The OK on type 1 only finishes this activity, while the OK
                        // on type 2 ends the whole process with System.exit(0).
                        int type = msg.getData().getInt("type");
                        if (type == 1) {
                            previewMode = true;
                            Snackbar snackbar = Snackbar.make(rootLayout, getResources().getString(R.string.nolink), Snackbar.LENGTH_INDEFINITE);
                            snackbar.setAction(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            });
                            snackbar.show();
                        } else if (type == 2) {
                            previewMode = true;
                            final Snackbar snackbar1 = Snackbar.make(rootLayout, getResources().getString(R.string.outlink), Snackbar.LENGTH_INDEFINITE);
                            snackbar1.setAction(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    System.exit(0);
                                }
                            });
                            snackbar1.show();
                            if (!previewMode) {
                                try{
                                    timerHandler.removeCallbacks(pollTask);
                                }catch (Exception e){}

                            }

                        }
                        break;
                    case 2:
                        // Starts the 2000 ms polling chain, and pollTask then keeps re-posting
                        // itself. Each extra message 2 adds another chain on timerHandler.
                        timerHandler.postDelayed(pollTask, 2000);
                        break;
                    case 3:
                        // Requested by pollTask when its countdown runs out. The socket work runs
                        // on a new thread because Android forbids network I/O on the main thread.
                        new SocketConnectThread().start();
                        break;
                    case 4:
                        byte[] updateBytes = msg.getData().getByteArray("data");
                        // The status bytes arrive under the key "data". refreshDisplay reads
                        // positions up to 22, so the array must hold at least 23 bytes.
                        refreshDisplay(updateBytes);
                        break;
                    case 5:
                        break;
                    case 11:
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(changeWater.this);
                        TextView detailText = new TextView(changeWater.this);
                        // A header line followed by each hour from 0 to 23 with its three counts
                        // from hourlyCounts, all concatenated into one string for a centred
                        // TextView.
                        String displayText = "24\u5c0f\u65f6\u5185\u5f00\u542f\u6b21\u6570\u8868\r\n";
                        for (byte h=0;h<24;h++){
                            displayText +=  h+""+ hourlyCounts[0][h] + ""+ hourlyCounts[1][h]+""+ hourlyCounts[2][h]+"";
                        }
                        detailText.setGravity(Gravity.CENTER);
                        detailText.setText(displayText);
                        detailText.setTextColor(0xff03A9F4);
                        builder2.setView(detailText);
                        builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        Dialog dialog2 = builder2.create();
                        dialog2.show();
                        break;
                }
            }

        };
        // Started only after messageHandler has been assigned, so the handler is already set when
        // this thread begins.
        socketClient.listenThread.start();
        fadeOutAnim = new AlphaAnimation(1, 0);
        fadeOutAnim.setDuration(1000);
        fadeInAnim = new AlphaAnimation(0, 1);
        fadeInAnim.setDuration(1000);
        slideInAnim = AnimationUtils.loadAnimation(this, R.anim.scaleanim_overshot_r);
        slideOutAnim = AnimationUtils.loadAnimation(this, R.anim.scaleanim_overshot_l);
        rootLayout = (CoordinatorLayout) findViewById(R.id.layoutRoot);
        sensorSwitch = (SwitchCompat) findViewById(R.id.sensor_switch);
        autoChangeSwitch = (SwitchCompat) findViewById(R.id.auto_change_switch);
        moreButton = (ImageView) findViewById(R.id.button_more);
        updateTimeButton = (ImageView) findViewById(R.id.update_time);
        calibrationTimeText = (TextView) findViewById(R.id.paicha_time);
        modeText = (TextView) findViewById(R.id.modeTv);
        waterLevelText = (TextView) findViewById(R.id.water_level);
        outPumpText = (TextView) findViewById(R.id.out_pump);
        inPumpText = (TextView) findViewById(R.id.in_pump);
        atoPumpText = (TextView) findViewById(R.id.ato_pump);
        setFluxButton = (ImageView) findViewById(R.id.set_flux);
        backButton = (ImageView) findViewById(R.id.diding_back);
        stopButton = (ImageView) findViewById(R.id.stop);
        setAutoButton = (Button) findViewById(R.id.set_auto);
        changeOnceButton = (ImageView) findViewById(R.id.change_once);
        atoSettingButton = (ImageView) findViewById(R.id.ato_setting);
        saltModeLayout = (LinearLayout) findViewById(R.id.salt_mode_view);
        atoSettingLayout = (LinearLayout) findViewById(R.id.ato_setting_view);
        addSaltButton = (ImageView) findViewById(R.id.add_salt_stander);
        saltModeButton = (ImageView) findViewById(R.id.salt_mode);
        manualButton = (ImageView) findViewById(R.id.manual);
        missionView = (CircleWaveView) findViewById(R.id.mission_view);

        // Sends the four-byte packet 'A','U','T',1 through sendPacket and records the request in
        // autoSetRequested.
        setAutoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoSetRequested = true;
                byte[] cmd = {'A', 'U', 'T', 1};
                socketClient.sendPacket(cmd,5);
            }
        });
        // Both switches use click listeners rather than checked-change listeners, so the
        // setChecked calls in refreshDisplay move the switch without sending a command back to the
        // device.
        autoChangeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked already holds the new position when a SwitchCompat click listener
                // runs, so the second byte is 1 for on and 0 for off; six zero bytes pad the
                // command to eight. settingsChanged records that the user changed a setting.
                if (autoChangeSwitch.isChecked()) {
                    CommandSender.sendBytes(new byte[]{'p', 1, 0, 0, 0, 0, 0, 0});
                } else {
                    CommandSender.sendBytes(new byte[]{'p', 0, 0, 0, 0, 0, 0, 0});
                }
                settingsChanged = true;
            }
        });
        sensorSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the auto switch, with the command letter 'e'.
                if (sensorSwitch.isChecked()) {
                    CommandSender.sendBytes(new byte[]{'e', 1, 0, 0, 0, 0, 0, 0});
                } else {
                    CommandSender.sendBytes(new byte[]{'e', 0, 0, 0, 0, 0, 0, 0});
                }
                settingsChanged = true;
            }
        });
       // Nothing is sent unless the user confirms; the OK button sends the eight-byte 'x' command.
       stopButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               AlertDialog.Builder builder = new AlertDialog.Builder(changeWater.this);
               builder.setTitle(R.string.tip);
               builder.setMessage(R.string.stoppumptip);
               builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                   }
               });
               builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       TextView timeText = calibrationTimeText;
                       CommandSender.sendBytes(new byte[]{'x', 0, 0, 0, 0, 0, 0, 0});
                   }
               });
               builder.show();
           }
       });
        // Confirmation dialog whose OK sends the eight-byte 'l' command.
        addSaltButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(changeWater.this);
                builder.setTitle(R.string.tip);
                builder.setMessage(R.string.addleveltip);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TextView timeText = calibrationTimeText;
                        CommandSender.sendBytes(new byte[]{'l', 0, 0, 0, 0, 0, 0, 0});
                    }
                });
                builder.show();
            }
        });
        // Either button sends a command: "close" sends 's' with 0 and "open" sends 's' with 1.
        // Dismissing the dialog any other way sends nothing.
        saltModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(changeWater.this);
                builder.setTitle(R.string.tip);
                builder.setMessage(R.string.saltModeTip);
                builder.setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TextView timeText = calibrationTimeText;
                        CommandSender.sendBytes(new byte[]{'s', 0, 0, 0, 0, 0, 0, 0});
                    }
                });
                builder.setPositiveButton(getResources().getString(R.string.open), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TextView timeText = calibrationTimeText;
                        CommandSender.sendBytes(new byte[]{'s', 1, 0, 0, 0, 0, 0, 0});
                    }
                });
                builder.show();
            }
        });
        atoSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the sensing_water layout with its temperature-calibration row hidden. The
                // three fields are prefilled from fluxValue1, fluxValue2 and fluxValue3, and the
                // save handler reads them as an interval, a delay and an alarm time.
                View view1 = getLayoutInflater().inflate(R.layout.sensing_water, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(changeWater.this);
                builder.setView(view1);
                final AlertDialog dialog = builder.create();
                dialog.show();
                final myEditText heatMin = view1.findViewById(R.id.ads_et1);
                final myEditText heatMax = view1.findViewById(R.id.ads_et2);
                final myEditText coolLimit = view1.findViewById(R.id.ads_et3);
                LinearLayout tempCalLayout = view1.findViewById(R.id.tempCalView);
                tempCalLayout.setVisibility(View.GONE);

                heatMin.setRange(0, 200);
                heatMax.setRange(0, 255);
                coolLimit.setRange(0, 25000);
                coolLimit.setRange(0, 25000);
                heatMin.setRange(0, 50);


                heatMin.setText("" + (int) fluxValue1);
                heatMax.setText("" + (int) fluxValue2);
                coolLimit.setText("" + fluxValue3);
                if (fluxSource==0){

                }else {
                  TextView timeText = calibrationTimeText;
                }

                Button saveBtn = (Button)view1.findViewById(R.id.setflux_save);
                saveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      try {
                        String tipStr="";
                        // Each check only adds a warning and never blocks the save. heatMin above
                        // 24 adds interval_tip, heatMax above 250 adds delay_tip, a nonzero
                        // coolLimit below 30 adds alarm_tip, and coolLimit below heatMax adds
                        // alarm_delay_tip. Example: 30, 100 and 20 collect interval_tip, alarm_tip
                        // and alarm_delay_tip.
                        if (!heatMin.getText().toString().equals("")){
                            if (Integer.parseInt(heatMin.getText().toString())>24){
                                tipStr +=getResources().getString(R.string.interval_tip);
                            }
                        }
                        if (!heatMax.getText().toString().equals("")){
                            if (Integer.parseInt(heatMax.getText().toString())>250){
                                tipStr +=getResources().getString(R.string.delay_tip);
                            }
                        }
                        if (!coolLimit.getText().toString().equals("")){
                            if (Integer.parseInt(coolLimit.getText().toString())<30&&Integer.parseInt(coolLimit.getText().toString())!=0){
                                tipStr +=getResources().getString(R.string.alarm_tip);
                            }
                        }
                        if (!coolLimit.getText().toString().equals("")&&!heatMax.getText().toString().equals("")){
                            if (Integer.parseInt(coolLimit.getText().toString())<Integer.parseInt(heatMax.getText().toString())){
                                tipStr +=getResources().getString(R.string.alarm_delay_tip);
                            }
                        }
                        // An empty field skips the checks above but makes parseInt throw here. The
                        // catch below then returns, so nothing is sent and the settings dialog
                        // stays open.
                        final int timeInterval = Integer.parseInt(heatMin.getText().toString());
                        final int delayTime = Integer.parseInt(heatMax.getText().toString());
                        final int alarmTime = Integer.parseInt(coolLimit.getText().toString());
                        // With any warning, the packet goes out only if the user picks save in the
                        // stillsave dialog; without warnings, it is sent at once. In both cases
                        // the settings dialog closes only after a send.
                        if (!tipStr.equals("")){
                            AlertDialog.Builder builder = new AlertDialog.Builder(changeWater.this);
                            builder.setMessage(tipStr);
                            builder.setTitle(R.string.stillsave);
                            builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // Three fixed header bytes are followed by one byte each for
                                    // the interval and the delay, then the alarm time split into
                                    // hundreds and remainder, so 1250 becomes 12 and 50, and the
                                    // maximum of 25000 becomes 250 and 0. The byte casts keep the
                                    // low eight bits.
                                    byte[] cmd = {87, 65, 84, (byte)0,(byte)0,(byte)timeInterval,(byte)0, (byte)delayTime,(byte)0,(byte)(alarmTime/100),(byte)(alarmTime%100)};
                                    socketClient.sendPacket(cmd,5);
                                    dialog.cancel();
                                }
                            });
                            builder.setNegativeButton(R.string.nosave, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {

                                }
                            });
                            builder.show();
                        }else{
                            byte[] cmd = {87, 65, 84, (byte)0,(byte)0,(byte)timeInterval,(byte)0, (byte)delayTime,(byte)0,(byte)(alarmTime/100),(byte)(alarmTime%100)};
                            socketClient.sendPacket(cmd,5);
                            dialog.cancel();
                        }
                        // This 500 ms pause runs on the main thread after the send, or right after
                        // the confirmation dialog is shown and before the user answers it.
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                      } catch (NumberFormatException e) {
                        return;
                      }
                    }
                });
            }
        });
        // Confirmation dialog whose OK sends the eight-byte 'o' command.
        changeOnceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(changeWater.this);
                builder.setTitle(R.string.tip);
                builder.setMessage(R.string.changeonetip);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TextView timeText = calibrationTimeText;
                        CommandSender.sendBytes(new byte[]{'o', 0, 0, 0, 0, 0, 0, 0});
                    }
                });
                builder.show();

            }
        });
        updateTimeButton.getDrawable();
        updateTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh Calendar is taken on each press, so the device receives the phone's
                // current time rather than the time from onCreate.
                calendar = Calendar.getInstance();
                // Extended devices get an eleven-byte packet with hour, minute, second, day of
                // month, month, year % 100, year / 100 and day of week. Calendar months start at
                // 0, hence the + 1, and DAY_OF_WEEK runs from 1 on Sunday to 7. Other devices get
                // an eight-byte command that carries only hour and minute.
                if (extendedMode==1){
                    byte[] timeCmd = new byte[]{ 84, 83, 73, (byte) calendar.get(Calendar.HOUR_OF_DAY), (byte) calendar.get(Calendar.MINUTE), (byte) calendar.get(Calendar.SECOND), (byte) calendar.get(Calendar.DAY_OF_MONTH), (byte) (calendar.get(Calendar.MONTH) + 1), (byte) (calendar.get(Calendar.YEAR) % 100), (byte) (calendar.get(Calendar.YEAR) / 100), (byte) calendar.get(Calendar.DAY_OF_WEEK)};
                    socketClient.sendPacket(timeCmd,5);
                    System.out.println(""+(calendar.get(Calendar.DAY_OF_WEEK)-1));
                }else{
                    byte[] timeCmd = new byte[]{ 116, (byte) calendar.get(Calendar.HOUR_OF_DAY), (byte) calendar.get(Calendar.MINUTE), 0,0,0,0,0};
                    CommandSender.sendBytes(timeCmd);
                }

            }
        });
        calibrationTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the clock text has the same effect as pressing the time-sync button.
                updateTimeButton.performClick();
            }
        });
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list screen receives warnTime and lastInWaterTime as extras.
                Intent intent = new Intent();
                intent.putExtra("warnTime", warnTime);
                intent.putExtra("lastInwater", lastInWaterTime);
                intent.setClass(changeWater.this, waterList.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade3, R.anim.hold3);

            }
        });
        manualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // workMode is saved before leaving because onResume resets it to 1 when this
                // activity returns to the front.
                savedWorkMode = workMode;
                Intent intent = new Intent();
                intent.setClass(changeWater.this, waterManual.class);
                startActivity(intent);
            }
        });
        setFluxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The flux screen receives the current fluxSetting as its starting value.
                intent.putExtra("setFlux", fluxSetting);
                intent.setClass(changeWater.this, waterFlux.class);
                startActivity(intent);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Rebuilds every status view from the static device fields and the raw statusData bytes, polls
     * again when the device is idle, opens an alarm dialog on a fault, and pushes schedule values
     * into missionView. It runs on the UI thread through message 4.
     */
    public void refreshDisplay(byte[] statusData) {
        Log.d("getowc", "changewater-update");
        byte mode = workMode;
        String modeDescription = "";
        byte state = stateCode;
        modeDescription += "";
        // The label is built in two parts: first the state part (fault, idle, or running with
        // optional slot progress), then the mode part, which is appended in every mode except salt
        // mode, where it goes in front.
        if (state == 4) {
            modeDescription = modeDescription + getString(R.string.cw_fault);
        } else if (state == 0) {
            modeDescription = modeDescription + getString(R.string.cw_idle);
        } else {
            modeDescription = modeDescription + getString(R.string.cw_running);
            if (extendedMode==1&&startSlot!=0){
                // Slot progress counts up as startSlot counts down. For example, totalSlots 4 with
                // startSlot 4 shows "(1/4)/", and with startSlot 1 shows "(4/4)/".
                modeDescription +="("+(totalSlots-startSlot+1)+"/"+totalSlots+")/";
            }
        }
        // The nested checks map mode 0 to manualmode, 1 to automode, 3 to setwatermode and 4 to
        // the salt-mode prefix. Mode 2 and any other value add no mode text.
        if (mode != 0) {
            if (mode != 1) {
                if (mode != 3) {
                    if (mode == 4) {
                        modeDescription = getString(R.string.cw_saltmode) + modeDescription;
                        // The salt count is added only when tempState is 1 and saltCount is
                        // nonzero; onCreate resets saltCount to 0.
                        if (tempState==1){
                            modeDescription = modeDescription + (saltCount==0?"":getString(R.string.cw_salt) + saltCount + ")");
                        }

                    }
                } else {
                    modeDescription = modeDescription + getString(R.string.setwatermode);
                }
            } else {
                modeDescription = modeDescription + getString(R.string.automode);
                if (tempState==1){
                    modeDescription = modeDescription + (saltCount==0?"":getString(R.string.cw_salt) + saltCount + ")");
                }

            }
        } else {
            modeDescription = modeDescription + getString(R.string.manualmode);
        }
        modeText.setText(modeDescription);

        // levelNormal 1 shows "normal" and every other value "low"; each pump shows "open" only
        // when its state is 1.
        waterLevelText.setText(levelNormal == 1 ? getResources().getString(R.string.normal) : getResources().getString(R.string.low));
        inPumpText.setText(getResources().getString(R.string.inpump) + " " + (inPumpState == 1 ? getResources().getString(R.string.open) : getResources().getString(R.string.close)));
        outPumpText.setText(getResources().getString(R.string.outpump) + " " + (outPumpState == 1 ? getResources().getString(R.string.open) : getResources().getString(R.string.close)));
        // Extended devices show the ATO pump state and reveal the salt-mode row, the ATO settings
        // row and the set-auto button. Other devices hide them again, and each visibility check
        // skips redundant calls.
        if (extendedMode==1){
            atoPumpText.setText(getResources().getString(R.string.atopump) + " " + (atoPumpState == 1 ? getResources().getString(R.string.open) : getResources().getString(R.string.close)));
            if (saltModeLayout.getVisibility()==View.GONE){
                saltModeLayout.setVisibility(View.VISIBLE);
            }
            if (atoSettingLayout.getVisibility()==View.GONE){
                atoSettingLayout.setVisibility(View.VISIBLE);
            }
            if (setAutoButton.getVisibility()!=View.VISIBLE){
                setAutoButton.setVisibility(View.VISIBLE);
            }
        }else{
            if (saltModeLayout.getVisibility()==View.VISIBLE){
                saltModeLayout.setVisibility(View.GONE);
            }
            if (atoSettingLayout.getVisibility()==View.VISIBLE){
                atoSettingLayout.setVisibility(View.GONE);
            }
            if (setAutoButton.getVisibility()==View.VISIBLE){
                // INVISIBLE rather than GONE keeps the button's space in the layout.
                setAutoButton.setVisibility(View.INVISIBLE);
            }
        }

        // The sensor switch follows tempState and the auto switch follows workMode 1, with no
        // command sent (see the click listeners in onCreate).
        sensorSwitch.setChecked(tempState==1);
        autoChangeSwitch.setChecked(workMode==1);
        if (statusData[6]==1){
            needsRefresh=true;
        }
        // When the device reports idle (stateCode 0), a status poll is sent right away and the
        // flag is cleared.
        needsRefresh = stateCode == 0;
        if (needsRefresh){
            socketClient.pollStatus();
            needsRefresh=false;
        }
        // Created on every refresh but only used when stateCode is 4.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Codes 1 and 12 show levelwarntip, 2 and 6 show overtimewarntip, and 5 shows
        // water_warn_tip. Each dialog is guarded by warningShowing.
        if (stateCode == 4) {
            switch (alarmCode) {
                case 1:
                    if (!warningShowing) {
                        warningShowing = true;
                        builder.setMessage(R.string.levelwarntip);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TextView timeText = calibrationTimeText;
                                // OK sends the eight-byte 'k' command and clears warningShowing
                                // 2000 ms later on a Timer thread. If the fault is still reported
                                // after that, the next refresh opens the dialog again.
                                CommandSender.sendBytes(new byte[]{'k', 0, 0, 0, 0, 0, 0, 0});
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        warningShowing = false;
                                    }
                                }, 2000);
                            }
                        });
                        Dialog dialog = builder.create();
                        dialog.show();
                        // A stray touch outside the dialog cannot close it, so the user has to
                        // press OK, which sends the 'k' command.
                        dialog.setCanceledOnTouchOutside(false);
                    }
                    break;
                case 2:
                    if (!warningShowing) {
                        warningShowing = true;
                        builder.setMessage(R.string.overtimewarntip);

                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TextView timeText = calibrationTimeText;
                                CommandSender.sendBytes(new byte[]{'k', 0, 0, 0, 0, 0, 0, 0});
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        warningShowing = false;
                                    }
                                }, 2000);
                            }
                        });
                        Dialog dialog = builder.create();
                        dialog.show();
                        dialog.setCanceledOnTouchOutside(false);
                    }
                    break;
                case 5:
                    if (!warningShowing) {
                        warningShowing = true;
                        builder.setMessage(R.string.water_warn_tip);

                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TextView timeText = calibrationTimeText;
                                CommandSender.sendBytes(new byte[]{'k', 0, 0, 0, 0, 0, 0, 0});
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        warningShowing = false;
                                    }
                                }, 2000);
                            }
                        });
                        Dialog dialog = builder.create();
                        dialog.show();
                        dialog.setCanceledOnTouchOutside(false);
                    }
                    break;
                case 6:
                    if (!warningShowing) {
                        warningShowing = true;
                        builder.setMessage(R.string.overtimewarntip);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TextView timeText = calibrationTimeText;
                                CommandSender.sendBytes(new byte[]{'k', 0, 0, 0, 0, 0, 0, 0});
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        warningShowing = false;
                                    }

                                }, 2000);
                            }
                        });
                        Dialog dialog = builder.create();
                        dialog.show();
                        dialog.setCanceledOnTouchOutside(false);
                    }
                    break;
                case 12:
                    if (!warningShowing) {
                        warningShowing = true;
                        builder.setMessage(R.string.levelwarntip);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TextView timeText = calibrationTimeText;
                                CommandSender.sendBytes(new byte[]{'k', 0, 0, 0, 0, 0, 0, 0});
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        warningShowing = false;
                                    }
                                }, 2100);
                            }
                        });
                        Dialog dialog = builder.create();
                        dialog.show();
                        dialog.setCanceledOnTouchOutside(false);
                    }
            }
        }


        // In extended mode the weekday label and cycleDay - 1 follow the time, so a cycleDay of 3
        // shows 2.
        if (extendedMode==1){
            calibrationTimeText.setText(AppUtils.padTwoDigits(hour)
                    + ":" + AppUtils.padTwoDigits(minute)+getString(R.string.cw_weekday) +(cycleDay-1));
        }else{
            calibrationTimeText.setText(AppUtils.padTwoDigits(hour)
                    + ":" + AppUtils.padTwoDigits(minute));
        }
        missionView.setCurrentTime(hour, minute);
        // Thirty slots are filled in a fixed order: schedule entries from missionTimes in slots
        // 0–7 and 12–17, raw status bytes in 8 and 9, and combined byte pairs in 10, 11 and 18–21.
        // Slots 22 to 29 stay 0.
        int[] displayValues = new int[30];
        displayValues[0] = missionTimes[0];
        displayValues[1] = missionTimes[4];
        displayValues[2] = missionTimes[8];
        displayValues[3] = missionTimes[12];
        displayValues[4] = missionTimes[16];
        displayValues[5] = missionTimes[20];
        displayValues[6] = missionTimes[48];
        displayValues[7] = missionTimes[49];
        displayValues[8] = (byte) statusData[13];
        displayValues[9] = (byte) statusData[6];
        // Each pair is combined as first * 100 + second, so bytes 12 and 34 give 1234.
        displayValues[10] = (byte) statusData[9] * 100 + (byte) statusData[10];
        displayValues[11] = (byte) statusData[7] * 100 + (byte) statusData[8];
        displayValues[12] = missionTimes[24];
        displayValues[13] = missionTimes[28];
        displayValues[14] = missionTimes[32];
        displayValues[15] = missionTimes[36];
        displayValues[16] = missionTimes[40];
        displayValues[17] = missionTimes[44];
        displayValues[18] = (byte) statusData[11] * 100 + (byte) statusData[12];
        displayValues[19] = (byte) statusData[17] * 100 + (byte) statusData[18];
        displayValues[20] = (byte) statusData[19] * 100 + (byte) statusData[20];
        displayValues[21] = (byte) statusData[21] * 100 + (byte) statusData[22];

        missionView.setMissionTime(displayValues);
        // The same pair as displayValues[20] is stored in missionTimes[50].
        missionTimes[50] = (byte) statusData[19] * 100 + (byte) statusData[20];
    }

    /**
     * Replaces the shared socket with a fresh connection to openIp on port 8080. It runs on its
     * own thread and reports failure through messageHandler.
     */
    class SocketConnectThread extends Thread {
        @Override
        public void run() {
            if (previewMode){
                return;
            }
            try {
                // The old socket is closed before a new one replaces it; a failed close is only
                // logged.
                CommandSender.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            CommandSender.socket = new Socket();
            InetSocketAddress address = new InetSocketAddress(openIp, 8080);
            try {
                // connect waits at most 1000 ms. On success, an auto-flushing PrintWriter and a
                // PrintStream are both built over the same output stream; on failure, message 1
                // with type 2 is posted to the UI thread.
                CommandSender.socket.connect(address, 1000);
                CommandSender.outputStream = CommandSender.socket.getOutputStream();
                CommandSender.writer = new PrintWriter(CommandSender.outputStream, true);
                CommandSender.printStream = new PrintStream(CommandSender.outputStream);
            } catch (IOException e) {

                Message msg = new Message();
                Bundle data = new Bundle();
                data.putInt("type", 2);
                msg.what = 1;
                msg.setData(data);
                messageHandler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Closes the socket only in live mode, then marks the activity as not visible and removes
        // pollTask from the static timerHandler so the polling chain stops.
        if (!previewMode){
            try {
                CommandSender.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        activityVisible = false;
        timerHandler.removeCallbacks(pollTask);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Log.e("dosing", "+ ON Pause +" );
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // workMode is reset to 1 on every resume, which is why the manual button copies it to
        // savedWorkMode first; polling resumes full status requests only if wasPaused is set.
        workMode=1;
        if (wasPaused) {
            pollSuspended = false;
        }
        Log.d("getowc", "changewater-onResume"+wasPaused);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Posted on timerHandler by message 2 and re-posted every 2000 ms until onDestroy removes it.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // An empty payload, sent as a heartbeat while polling is suspended.
            byte[] heartbeat = {};
            // reconnect once the countdown runs out, otherwise keep polling
            if (CommandSender.countdown <= 0) {
                // If nothing else raises countdown, resetting it to 5 means the next five ticks
                // poll and the sixth tick, about 12 s later, asks for another reconnect.
                CommandSender.countdown = 5;
                Message msg = new Message();
                msg.what = 3;
                messageHandler.sendMessage(msg);
            } else {
                CommandSender.countdown--;
                if (!pollSuspended) {
                    socketClient.pollStatus();
                } else {
                    CommandSender.sendBytes(heartbeat);
                }
            }
            // Re-posted on every run, whichever branch was taken.
            timerHandler.postDelayed(this, 2000);
        }
    };

}
