/*
 * Shows and controls one remote water-change device, whose id comes from the launching intent's
 * "id" extra. onCreate binds the views and builds a WaterManagerApi and a Volley queue. It fills
 * the 30-slot statusValues with "0", starts the poll timer and asks the controller to update the
 * device. The static messageHandler dispatches on the int stored under "post": 0 shows a sync
 * dialog, 1 closes it and redraws from statusValues, 2 shows a send dialog, and 3 and 4 reload the
 * device after three seconds. The fields are static because waterRemoteSetting reads and writes
 * them, so this activity must be created before that screen opens.
 */
package com.pritavo.ChangeWaterRemote;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.dosing.AppUtils;
import app.dosing.SendDialog;
import app.dosing.LoadingDialog;

import com.pritavo.mainControllerDosing.R;

import com.android.volley.RequestQueue;

import com.android.volley.toolbox.Volley;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class changeWaterRemote extends AppCompatActivity{
    public static int screenState = 1;
    /**
     * Static so that waterRemoteSetting sends through the same controller and request queue; each
     * onCreate replaces both.
     */
    public static WaterManagerApi controller;
    public static RequestQueue device;
    /**
     * True from onResume until onStop.
     */
    public static boolean resumed = false;
    /**
     * Latest status fields as strings, indexed by fixed position; refreshDisplay and
     * waterRemoteSetting each read particular slots.
     */
    public static String[] statusValues = new String[30];
    public static Handler	messageHandler;
    public static String deviceId;
    public static LoadingDialog loadingDialog;
    public static SendDialog progressDialog;
    public static TextView timeText;
    public static TextView modeText;
    public static TextView waterLevelText;
    public static TextView outPumpText;
    public static TextView inPumpText;
    public static SwitchCompat sensorSwitch;
    public static ImageView updateTimeIcon;
    public static Button autoButton;
    public static ImageView setFluxButton;
    public static ImageView backButton;
    public static ImageView stopButton;
    public static ImageView changeOnceButton;
    public static CircleWaveViewRemote waveView;
    /**
     * Keeps more than one warning dialog from opening; a timer thread clears it two seconds after
     * the user presses OK.
     */
    public static boolean warningShown = false;
    public static PollTimer pollTimer;
    public static int fluxValue = 0;

    /**
     * Looks up each control and wires its handler, so it must run after setContentView, since
     * findViewById searches the inflated layout. The handlers read controller and device when
     * clicked, so they use the objects that onCreate creates after this call.
     */
    public void bindViews() {
        sensorSwitch = (SwitchCompat) findViewById(R.id.sensor_switch);
        updateTimeIcon = (ImageView) findViewById(R.id.update_time);
        timeText = (TextView) findViewById(R.id.paicha_time);
        modeText = (TextView) findViewById(R.id.modeTv);
        waterLevelText = (TextView) findViewById(R.id.water_level);
        outPumpText = (TextView) findViewById(R.id.out_pump);
        inPumpText = (TextView) findViewById(R.id.in_pump);
        autoButton = (Button) findViewById(R.id.set_auto);
        setFluxButton = (ImageView) findViewById(R.id.set_flux);
        backButton = (ImageView) findViewById(R.id.diding_back);
        stopButton = (ImageView) findViewById(R.id.stop);
        changeOnceButton = (ImageView) findViewById(R.id.change_once);
        waveView = (CircleWaveViewRemote) findViewById(R.id.mission_view);
        sensorSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onClick runs after the switch has toggled, so the sent value, 1 or 0, matches
                // the new checked state.
                if (sensorSwitch.isChecked()) {
                    controller.setTWSensor(device, 1);
                } else {
                    controller.setTWSensor(device, 0);
                }
            }
        });
        autoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.setAutoMode(device);
            }
        });

        // The stop, change-once and add-water buttons each ask for confirmation first, and only OK
        // sends setDeviceStep with 0, 1 or 2 respectively; Cancel just closes the dialog.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(changeWaterRemote.this);
                builder.setTitle(R.string.tip);
                builder.setMessage(R.string.stoppumptip);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        controller.setDeviceStep(device, 0);
                    }
                });
                builder.show();
            }
        });
        changeOnceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(changeWaterRemote.this);
                builder.setTitle(R.string.tip);
                builder.setMessage(R.string.changeonetip);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        controller.setDeviceStep(device, 1);
                    }
                });
                builder.show();
            }
        });
        ImageView addNormalWater = (ImageView)findViewById(R.id.add_water_to_normal);
        addNormalWater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(changeWaterRemote.this);
                builder.setTitle(R.string.tip);
                builder.setMessage(R.string.addleveltip);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        controller.setDeviceStep(device, 2);
                    }
                });
                builder.show();
            }
        });
        // The drawable is captured once, so each tap restarts the same animation; the instanceof
        // check leaves a drawable that cannot animate untouched.
        final Drawable updateDrawable = updateTimeIcon.getDrawable();
        updateTimeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.updateDevice(device);
                if (updateDrawable instanceof Animatable) {
                    ((Animatable) updateDrawable).start();
                }
            }
        });
        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        setFluxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens waterRemoteSetting with fluxValue under "setFlux"; that screen fills its
                // own fields from statusValues.
                Intent it = new Intent();
                it.putExtra("setFlux", fluxValue);
                it.setClass(changeWaterRemote.this, waterRemoteSetting.class);
                startActivity(it);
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
     * Redraws each status view from statusValues, so it must run on the main thread after the
     * array is filled, as the post id 1 branch does. Several slots go through Integer.parseInt,
     * which throws NumberFormatException for an entry that is not a whole number.
     */
    public void refreshDisplay() {
        // Slots 0 and 1 form the time text, each passed through AppUtils.padNumericString and
        // joined by a colon.
        timeText.setText(AppUtils.padNumericString(statusValues[0])+":"+AppUtils.padNumericString(statusValues[1]));
        // Slot 4 picks the mode label: "0" gives manual, "1" gives auto, and any other value gives
        // the set-water label.
        modeText.setText(statusValues[4].equals("0") ? getResources().getString(R.string.manualmode) : (statusValues[4].equals("1") ? getResources().getString(R.string.automode) : getResources().getString(R.string.setwatermode)));
        waterLevelText.setText(statusValues[8].equals("1") ? getResources().getString(R.string.normal) : getResources().getString(R.string.low));
        inPumpText.setText(statusValues[9].equals("1") ? getResources().getString(R.string.open): getResources().getString(R.string.close));
        outPumpText.setText(statusValues[10].equals("1") ? getResources().getString(R.string.open): getResources().getString(R.string.close));
        // The auto button hides while slot 4 is "1", so it is offered only when the auto label is
        // not shown.
        autoButton.setVisibility(statusValues[4].equals("1") ? View.INVISIBLE : View.VISIBLE);
        sensorSwitch.setChecked(statusValues[26].equals("1"));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Warnings apply only when slot 3 ends in the character 4, so "4" and "14" both qualify.
        // Slot 11 then picks the level message ("1") or the overtime message ("2"); any other
        // value shows nothing.
        if (statusValues[3].endsWith("4")) {
            switch (statusValues[11]) {
                case "1":
                    // Without this flag, each refresh would stack another dialog. The flag stays
                    // set until two seconds after OK.
                    if(!warningShown) {
                        warningShown = true;
                        builder.setMessage(R.string.levelwarntip);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // After OK, a java.util.Timer waits 2000 ms, then clears the flag
                                // and sends step 0 on the timer's own thread.
                                Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    public void run() {
                                        warningShown = false;
                                        controller.setDeviceStep(device, 0);
                                    }
                                }, 2000);
                            }
                        });
                        Dialog ad1 = builder.create();
                        ad1.show();
                        // With both cancel options off, the dialog closes only through OK, which
                        // schedules the step-0 command.
                        ad1.setCanceledOnTouchOutside(false);
                        ad1.setCancelable(false);
                    }
                    break;
                case "2":
                    if (!warningShown) {
                        warningShown = true;
                        builder.setMessage(R.string.overtimewarntip);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    public void run() {
                                        warningShown = false;
                                        controller.setDeviceStep(device, 0);
                                    }
                                }, 2000);
                            }
                        });
                        Dialog ad2 = builder.create();
                        ad2.show();
                        ad2.setCanceledOnTouchOutside(false);
                        ad2.setCancelable(false);
                    }
                    break;
            }
        }
        // The wave view's clock takes slots 0 and 1 as ints.
        waveView.setTime(Integer.parseInt(statusValues[0]), Integer.parseInt(statusValues[1]));
        // timing and state values handed to the wave view
        int[] paichaTime = new int[20];
        // Only 11 of the 20 entries are filled, and the rest stay 0. Entries 0 to 5 take slots 18
        // to 23 in order; entries 6 to 10 take slots 4, 6, 8, 3 and 16.
        paichaTime[0] = Integer.parseInt(statusValues[18]);
        paichaTime[1] = Integer.parseInt(statusValues[19]);
        paichaTime[2] = Integer.parseInt(statusValues[20]);
        paichaTime[3] = Integer.parseInt(statusValues[21]);
        paichaTime[4] = Integer.parseInt(statusValues[22]);
        paichaTime[5] = Integer.parseInt(statusValues[23]);
        paichaTime[6] = Integer.parseInt(statusValues[4]);

        paichaTime[7] = Integer.parseInt(statusValues[6]);
        paichaTime[8] = Integer.parseInt(statusValues[8]);
        paichaTime[9] = Integer.parseInt(statusValues[3]);
        paichaTime[10] = Integer.parseInt(statusValues[16]);
        waveView.setMissionTime(paichaTime);
    }

    /**
     * Order matters here. requestWindowFeature must come before setContentView, and bindViews
     * needs the inflated layout. The first poll is set for 5000 ms. Because start2 ignores calls
     * while running, the start2(1000) in the onResume that follows does nothing on first launch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        Log.d("watergetMsg","onCreate");
        super.onCreate(savedInstanceState);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);// 设置页面无标题栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.change_water_remote);

        bindViews();

        Intent intent = getIntent();
        deviceId = intent.getStringExtra("id");
        controller = new WaterManagerApi(deviceId);
        device = Volley.newRequestQueue(this);
        // Filling every slot with "0" lets the parse calls in refreshDisplay and in the settings
        // screen succeed before real data arrives.
        Arrays.fill(statusValues, "0");
        pollTimer = new PollTimer();
        pollTimer.start2(5000);
        // Dispatches on the int stored under "post" in the message bundle. Bundle.getInt returns 0
        // for a missing key, so a message without it shows the loading dialog.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                int id = bundle.getInt("post");
                if (id == 0) {
                    // A new LoadingDialog is built for each id 0, and only the latest is kept in
                    // the static field, so id 1 dismisses only that one.
                    loadingDialog = new LoadingDialog(changeWaterRemote.this);
                    loadingDialog.setMessage(getResources().getString(R.string.sync_data));
                    loadingDialog.show();
                    loadingDialog.setCancelable((false));
                } else if (id == 1) {
                    if (loadingDialog != null) loadingDialog.dismiss();
                    refreshDisplay();
                } else if (id == 2) {
                    progressDialog = new SendDialog(changeWaterRemote.this);
                    progressDialog.showDialog();
                    progressDialog.setCancelable(false);
                } else if (id == 3) {
                    // Id 3 waits three seconds, ignoring the ticks, then calls loadDevice. Id 4
                    // waits the same three seconds, closes the send dialog if one exists, and
                    // calls loadDeviceSilently.
                    new CountDownTimer(3000, 1000) {
                        public void onTick(long millisUntilFinished) { }
                        public void onFinish() {
                            controller.loadDevice(device);
                        }
                    }.start();
                } else if (id == 4) {
                    new CountDownTimer(3000, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            if(progressDialog!=null)progressDialog.dismissDialog();
                            controller.loadDeviceSilently(device);
                        }
                    }.start();
                } 
            }
        };
        // This call comes last, after messageHandler and the request queue have been assigned.
        controller.updateDevice(device);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }


    @Override
    public void onPause(){
        Log.e("dosing","+ ON Pause +");
        super.onPause();
    }

    @Override
    public void onRestart(){
        super.onRestart();
    }

    @Override
    public void onResume(){
        super.onResume();
        resumed = true;
        screenState = 1;
        // onStop cleared running, so this start2 takes effect on a return to the screen, and the
        // next poll comes 1000 ms later.
        pollTimer.start2(1000);
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    protected void onStop(){
        super.onStop();
        resumed = false;
        // Stops polling while the screen is not visible; onResume starts it again.
        pollTimer.stop();
    }

    /**
     * Polls the device through a Handler created with this object on the thread that builds it,
     * here the main thread. After the initial delay, the task calls loadDeviceSilently and
     * re-posts itself every 60000 ms until stop removes it.
     */
    private class PollTimer {
        boolean running = false;
        Handler handler = new Handler();
        Runnable pollTask = new Runnable() {
            @Override
            public void run() {
                controller.loadDeviceSilently(device);
                handler.postDelayed(this, 60000);
            }
        };

        public void start2(int initialDelay) {
            // The running flag stops a second call from queueing a second chain of the task, which
            // would double the poll rate.
            if (!running) {
                running = true;
                handler.postDelayed(pollTask, initialDelay);
            }
        }

        public void stop() {
            if (running) {
                running = false;
                // The task re-posts only from inside run, so dropping the pending post ends the
                // chain.
                handler.removeCallbacks(pollTask);
            }
        }
    }
}
