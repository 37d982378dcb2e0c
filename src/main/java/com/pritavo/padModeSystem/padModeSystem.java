/*
 * Runs a single screen that watches and controls up to six aquarium devices (an operating unit, a
 * water changer, a pH/calcium unit, a step-dosing pump and two four-channel dosers), each reached
 * through its own PadChannel worker. onCreate reads each device address from shared preferences,
 * starts the workers, and wires dialogs and switches that send small byte frames to the devices.
 * The static fields hold the latest readings and are read by refreshDisplay. Once a what=2 message
 * reaches uiHandler, a timer polls every two seconds: it sends a probe to each connected channel,
 * has ChannelRestarter rebuild channels whose retry budget is spent, and posts a refresh so the
 * screen is redrawn on the UI thread.
 */
package com.pritavo.padModeSystem;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class padModeSystem extends AppCompatActivity {
    /**
     * The six channels are static so that the timer task, the restarter thread and other classes
     * reach them without holding the activity. ChannelRestarter replaces these objects with new
     * ones, so code must read the field each time and not keep a reference.
     */
    public static PadChannel opChannel, waterChannel, phCaChannel, stepDosingChannel, dosing1Channel, dosing2Channel;
    /**
     * alive is set true in onCreate and false in onDestroy; when closing is true, onDestroy skips
     * closing the channel outputs.
     */
    public static boolean alive = false,closing=false;
    public static TextView tempText, phText, orpText;
    /**
     * Readings are stored as scaled integers: temperature in tenths, ph and phCa in hundredths,
     * stepSpeed in tenths, as refreshDisplay divides them back.
     */
    public static int temperature,orp,ph,phCa,stepSpeed;
    public static SwitchCompat sensorSwitch, autoChangeSwitch;
    public static ImageView addSaltImage,saltModeImage,changeOnceImage,stopImage;
    public static String deviceId;
    /**
     * Both handlers are created at the end of onCreate on the UI thread, so they are null until
     * then; postRefresh and the timer task depend on them.
     */
    static Handler uiHandler, refreshHandler;
    /**
     * Created only when the first what=2 message arrives, then reused for the rest of the
     * activity's life.
     */
    Timer checkTimer;
    /**
     * Replaced in onCreate by the array from the intent; getByteArrayExtra gives null if the extra
     * is absent.
     */
    public static byte stepperVersion[] = new byte[4];
    /**
     * Indexed [doser][channel]: row 0 belongs to dosing1, row 1 to dosing2. Each decimal is shown
     * as two digits after the point, so value 12 with decimal 5 displays "12.05".
     */
    public static int dosingValues[][] = new int[2][4], dosingDecimals[][] = new int[2][4];
    /**
     * waterLevel 1 shows as normal and any other value as low; wmState codes 1, 2, 4, 6, 9 and 12
     * are given text in refreshInfoText.
     */
    public static byte waterLevel = 0,
            wmState = 0,
            wmStepStart = 0,
            wmStepEnd = 0,
            sensorState = 0;
    public static int saltValue = 0;
    /**
     * autoChangeState selects the mode text: 0 manual, 1 auto, 3 set-water, 4 salt mode; other
     * values add no mode text.
     */
    public static byte autoChangeState = 0,
            addWaterFlag = 0,
            drainedFlag = 0,
            atoingFlag = 0;
    /**
     * Second counts shown in the info line, chosen by wmState.
     */
    public static int wmValue = 0, wmTarget = 0, wmCurrent = 0,
            wmExtra = 0, wmExtraTarget = 0;
    /**
     * One-shot flag shared by refreshDisplay and every switch listener. When a switch click sets
     * it, the next refresh skips its redraw so the switch is not reset before the device reports
     * its new state; the dosing dialogs use it to stop the switches they uncheck from sending
     * frames.
     */
    public static boolean suppressCheck = false;
    /**
     * signalTexts and signalActive share indices 0 to 5; a flag set true lights the matching label
     * green on the next refresh and is then cleared.
     */
    public static TextView[] signalTexts = new TextView[6];
    public static boolean[] signalActive = new boolean[6];
    public static SwitchCompat switches[] = new SwitchCompat[8];



    public static int pendingValues[] = new int[16];
    public static byte frameBuffer[] = new byte[13];
    public static byte zeroBuffer[] = new byte[]{
            0,0,0,0,0,0,0,0,
            0,0,0,0,0,0,0,0
    };
    public static boolean ready=false;
    /**
     * Wraps code and type into a Message for refreshHandler. That handler acts only on code 1 and
     * ignores type, and it is null before onCreate finishes. Callable from any thread, since the
     * Handler delivers on the UI thread.
     */
    public static void postRefresh(int code, int type) {
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putInt("type", type);
        msg.what = code;
        msg.setData(b);
        refreshHandler.sendMessage(msg);
    }

    /**
     * "0.00" always prints two decimals and "0.0" one, so 7 hundredths of pH shows as "0.07".
     */
    DecimalFormat twoDecimalFormat,oneDecimalFormat;
    /**
     * Timer body, run every two seconds on the timer's own thread. Every connected channel spends
     * one unit of retryCount per tick and is sent a probe; once the count is zero or below it is
     * pinned at 0 and a what=3 message asks the UI thread to start ChannelRestarter.
     */
    TimerTask checkTask = new TimerTask() {
        @Override
        public void run() {
            System.out.println("checking connect " + opChannel.retryCount);
            // Pinning the count at 0 matters: ChannelRestarter replaces a channel only when
            // retryCount is exactly 0.
            if (opChannel.connected) {
                if (opChannel.retryCount <= 0) {
                    opChannel.retryCount = 0;
                    Message msg = new Message();
                    msg.what = 3;
                    uiHandler.sendMessage(msg);
                }else{
                    opChannel.retryCount--;
                    // Each device type gets its own probe frame; the pump at stepDosingChannel is
                    // sent an empty array instead.
                    opChannel.send(new byte[]{0x63, 0x53, 0, 0, 0, 0, 0, 0});
                }
            }
            if (phCaChannel.connected) {
                if (phCaChannel.retryCount <= 0) {
                    phCaChannel.retryCount = 0;
                    Message msg = new Message();
                    msg.what = 3;
                    uiHandler.sendMessage(msg);
                }else{
                    phCaChannel.retryCount--;
                    phCaChannel.send(new byte[]{0x63, 0x53, 0, 0, 0, 0, 0, 0});
                }
            }
            if (waterChannel.connected) {
                if (waterChannel.retryCount <= 0) {
                    waterChannel.retryCount = 0;
                    Message msg = new Message();
                    msg.what = 3;
                    uiHandler.sendMessage(msg);
                }else{
                    waterChannel.retryCount--;
                    waterChannel.send(new byte[]{'_', 0, 0, 0, 0, 0, 0, 0});
                }
            }
            if (stepDosingChannel.connected) {
                if (stepDosingChannel.retryCount <= 0) {
                    stepDosingChannel.retryCount = 0;
                    Message msg = new Message();
                    msg.what = 3;
                    uiHandler.sendMessage(msg);
                }else{
                    stepDosingChannel.retryCount--;
                    stepDosingChannel.send(new byte[]{});
                }
            }
            if (dosing1Channel.connected) {
                if (dosing1Channel.retryCount <= 0) {
                    dosing1Channel.retryCount = 0;
                    Message msg = new Message();
                    msg.what = 3;
                    uiHandler.sendMessage(msg);
                }else{
                    dosing1Channel.retryCount--;
                    dosing1Channel.send(new byte[]{'R', 'y', 0, 0, 0, 0, 0, 0});
                }
            }
            if (dosing2Channel.connected) {
                if (dosing2Channel.retryCount <= 0) {
                    dosing2Channel.retryCount = 0;
                    Message msg = new Message();
                    msg.what = 3;
                    uiHandler.sendMessage(msg);
                }else{
                    dosing2Channel.retryCount--;
                    dosing2Channel.send(new byte[]{'R', 'y', 0, 0, 0, 0, 0, 0});
                }
            }
            // Posted on every tick even when no channel is connected, so the display is redrawn
            // about every two seconds.
            padModeSystem.postRefresh(1, 1);
        }
    };

    /**
     * Converts a speed, in the tenths used by the seek bar, into an 'S','P','M' command carrying a
     * micro-step factor and a half-period, sent with type 5. The parameter shadows the static
     * stepSpeed, which this method leaves unchanged.
     */
    void setStepDosingSpeed(int stepSpeed) {
        // A higher speed gets a smaller factor, keeping stepSpeed*acce in a narrow band: 187 gives
        // 16, 188 to 375 give 8, 376 to 750 give 4, and higher speeds give 2.
        int acce = stepSpeed <= 187 ? 16 : stepSpeed <= 375 ? 8 : stepSpeed <= 750 ? 4 : 2;
        // Zero is sent as an all-zero payload, which also keeps the division below away from zero.
        if (stepSpeed == 0) {
            stepDosingChannel.sendWithType(new byte[]{83, 80, 77, 0, 0, 0, 0, 0, 0}, 5);
        } else {
            // Example: speed 100 gives acce 16, so 60,000,000 / (100*16*20) = 60,000,000 / 32,000
            // = 1875. Speed 800 gives acce 2 and the same 1875.
            int halfTime = (int) (60 * 1000L * 1000L / (stepSpeed * acce * 20));
            // The half-period is split into pairs, with bytes 4*100+5 holding halfTime/1000 mod
            // 1000 and bytes 6*100+7 holding halfTime mod 1000. For 1875 the bytes are 0, 1, 8,
            // 75, so it decodes as 1*1000 + 875. This only holds while halfTime is under
            // 1,000,000.
            byte datas[] = new byte[]{
                    (byte) 'S', (byte) 'P',
                    (byte) 'M',
                    (byte) 0x0,
                    (byte) ((halfTime / 1000 % 1000) / 100),
                    (byte) ((halfTime / 1000 % 100) / 1),
                    (byte) ((halfTime % 1000) / 100),
                    (byte) ((halfTime % 100) / 1),
                    (byte) acce};
            System.out.println("" + acce + "" + (datas[4] * 100 + datas[5]) + "" + (datas[6] * 100 + datas[7]));
            stepDosingChannel.sendWithType(datas, 5);
        }
    }

    /**
     * Redraws every reading from the static fields; run on the UI thread by refreshHandler.
     */
    public void refreshDisplay() {
        // Skips exactly one refresh after a switch click, then clears the flag so the following
        // tick redraws normally.
        if(suppressCheck){
            suppressCheck=false;
            return;
        }
        // Example: temperature 235 shows "23.5", ph 712 shows "7.12", and orp is shown unscaled.
        tempText.setText(oneDecimalFormat.format(temperature/10f) + "");
        phText.setText("" + twoDecimalFormat.format(ph/100f));
        orpText.setText("" + orp);
        ((TextView) findViewById(R.id.phCAText)).setText("" + twoDecimalFormat.format(phCa/100f));
        ((TextView) findViewById(R.id.stepDosingText)).setText("" + oneDecimalFormat.format(stepSpeed/10f));
        ((TextView) findViewById(R.id.waterLevelText)).setText("" + (waterLevel == 1 ? getString(R.string.normal) : getString(R.string.low)));
        ((TextView) findViewById(R.id.dosing1CH1)).setText("" + dosingValues[0][0] + "" + (dosingDecimals[0][0] == 0 ? "" : (dosingDecimals[0][0] <10 ? ".0" + dosingDecimals[0][0] : "." + dosingDecimals[0][0])));
        ((TextView) findViewById(R.id.dosing1CH2)).setText("" + dosingValues[0][1] + "" + (dosingDecimals[0][1] == 0 ? "" : (dosingDecimals[0][1] <10 ? ".0" + dosingDecimals[0][1] : "." + dosingDecimals[0][1])));
        ((TextView) findViewById(R.id.dosing1CH3)).setText("" + dosingValues[0][2] + "" + (dosingDecimals[0][2] == 0 ? "" : (dosingDecimals[0][2] <10 ? ".0" + dosingDecimals[0][2] : "." + dosingDecimals[0][2])));
        ((TextView) findViewById(R.id.dosing1CH4)).setText("" + dosingValues[0][3] + "" + (dosingDecimals[0][3] == 0 ? "" : (dosingDecimals[0][3] <10 ? ".0" + dosingDecimals[0][3] : "." + dosingDecimals[0][3])));
        ((TextView) findViewById(R.id.dosing2CH1)).setText("" + dosingValues[1][0] + "" + (dosingDecimals[1][0] == 0 ? "" : (dosingDecimals[1][0] <10 ? ".0" + dosingDecimals[1][0] : "." + dosingDecimals[1][0])));
        ((TextView) findViewById(R.id.dosing2CH2)).setText("" + dosingValues[1][1] + "" + (dosingDecimals[1][1] == 0 ? "" : (dosingDecimals[1][1] <10 ? ".0" + dosingDecimals[1][1] : "." + dosingDecimals[1][1])));
        ((TextView) findViewById(R.id.dosing2CH3)).setText("" + dosingValues[1][2] + "" + (dosingDecimals[1][2] == 0 ? "" : (dosingDecimals[1][2] <10 ? ".0" + dosingDecimals[1][2] : "." + dosingDecimals[1][2])));
        ((TextView) findViewById(R.id.dosing2CH4)).setText("" + dosingValues[1][3] + "" + (dosingDecimals[1][3] == 0 ? "" : (dosingDecimals[1][3] <10 ? ".0" + dosingDecimals[1][3] : "." + dosingDecimals[1][3])));
        // Also updates the two switches and the water-change text.
        refreshInfoText();
        // Each label is green if its flag was set since the previous refresh and grey otherwise.
        // The flag is then cleared, so a label stays green only while something keeps setting it
        // between ticks.
        for (byte i = 0; i < 6; i++) {
            signalTexts[i].setTextColor(signalActive[i] ? 0xff00d814 : 0xff7a7b7e);
            signalActive[i] = false;
        }
    }
    /**
     * Sets both switches from the device state, then builds a multi-line status for wmInfoText in
     * three parts: run state and mode, an optional water notice, then timing.
     */
    public void refreshInfoText() {
        sensorSwitch.setChecked(sensorState == 1 ? true : false);
        autoChangeSwitch.setChecked(autoChangeState == 1 ? true : false);
        String infoText = "";
        // State 4 shows only the fault text; any other non-zero state shows the running text.
        if (wmState == 4) {
            infoText += "" + getString(R.string.cw_fault);
        } else {
            if (wmState != 0) {
                infoText += "" + getString(R.string.cw_running);
                // Step progress is printed as (end-start+1/end), so start 2 and end 5 gives
                // "(4/5)/".
                if (wmStepStart != 0) {
                    infoText += "(" + (wmStepEnd - wmStepStart + 1) + "/" + wmStepEnd + ")/";
                }
            }
        }
        // Auto and salt modes append the salt reading only when the sensor is on and saltValue is
        // non-zero.
        switch (autoChangeState) {
            case 0:
                infoText += getString(R.string.manualmode);
                break;
            case 4:
                infoText += getString(R.string.cw_saltmode);
                if (sensorState == 1) {
                    infoText += (saltValue == 0 ? "" : (getString(R.string.cw_salt) + saltValue + ")"));
                }
                break;
            case 1:
                infoText += getString(R.string.automode);
                if (sensorState == 1) {
                    infoText += (saltValue == 0 ? "" : (getString(R.string.cw_salt) + saltValue + ")"));
                }
                break;
            case 3:
                infoText += getString(R.string.setwatermode);
                break;
        }
        // At most one notice is added; add-water beats drained, which beats ATO.
        if (addWaterFlag == 1) {
            infoText += "\r\n" + getResources().getString(R.string.addwater);
        } else if (drainedFlag == 1) {
            infoText += "\r\n" + getResources().getString(R.string.drained);
        } else if (atoingFlag == 1) {
            infoText += "\r\n" + getResources().getString(R.string.atoing);
        }
        infoText += "\r\n";
        // State 1 shows elapsed against target, for example "30s/120s".
        if (wmState == 1) {
            infoText += wmCurrent + "s/" + wmTarget + "s";
        } else if (wmState == 2 || wmState == 0xc || wmState == 0x6) {
            infoText += wmValue + "s";
            infoText += "+" + wmExtra + "s/" + wmExtraTarget + "s";
        } else if (wmState == 0x9) {
            // State 9 shows a fixed text literal that is not taken from the string resources.
            infoText += "\u6362\u6c34\u524d\u8865\u6c34\u4e2d";
        } else if (wmState == 4) {
            infoText += "";
        }


        ((TextView) findViewById(R.id.wmInfoText)).setText("" + infoText);

    }
    /**
     * Sets up the window and views, opens channels from stored addresses, and wires each control
     * to the frame it sends. The handlers are created last, so anything posted before then finds
     * them null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView; Android rejects window features once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setContentView(R.layout.pad_mode_system);

        // View references go into static fields so refreshDisplay and refreshInfoText can reach
        // them.
        sensorSwitch = findViewById(R.id.sensor_switch);
        autoChangeSwitch = findViewById(R.id.auto_change_switch);
        tempText = findViewById(R.id.tempText);
        phText = findViewById(R.id.phText);
        orpText = findViewById(R.id.orpText);
        signalTexts[0] = findViewById(R.id.signal1);
        signalTexts[1] = findViewById(R.id.signal2);
        signalTexts[2] = findViewById(R.id.signal3);
        signalTexts[3] = findViewById(R.id.signal4);
        signalTexts[4] = findViewById(R.id.signal5);
        signalTexts[5] = findViewById(R.id.signal6);
        addSaltImage=findViewById(R.id.add_salt_stander);
        saltModeImage=findViewById(R.id.salt_mode);
        stopImage=findViewById(R.id.stop);
        changeOnceImage=findViewById(R.id.change_once);
        sensorSwitch = findViewById(R.id.sensor_switch);
        autoChangeSwitch = findViewById(R.id.auto_change_switch);


        // The device id and stepper version arrive as intent extras from the screen that started
        // this one.
        Intent intent = this.getIntent();
        deviceId = intent.getStringExtra("mDeviceID");
        stepperVersion = intent.getByteArrayExtra("StepperVersion");
        alive = true;
        twoDecimalFormat = new DecimalFormat("0.00");
        oneDecimalFormat= new DecimalFormat("0.0");

        // Each channel follows the same pattern: a preference key names another key, whose value
        // is the address. The worker starts only if the address compares unequal to the ""
        // literal, and channelType (1 to 6) tells the worker which device it talks to.
        opChannel = new PadChannel();
        // Two-step lookup: "padmode:op" yields a key, and that key yields the address; a missing
        // entry at either step falls back to "".
        opChannel.address = searchDevices.prefs.getString(searchDevices.prefs.getString("padmode:op", "") + "", "");
        if (opChannel.address != "") {
            Log.d("PADOP", searchDevices.prefs.getString(searchDevices.prefs.getString("padmode:op", "") + "", ""));
            opChannel.channelType = 1;
            opChannel.worker.start();
        } else {
            Log.d("PADOP", "NULL");
        }


        // Water changer, type 2; it receives every command frame from the switches and image
        // buttons below.
        waterChannel = new PadChannel();
        waterChannel.address = searchDevices.prefs.getString(searchDevices.prefs.getString("padmode:wmv2", "") + "", "");
        if (waterChannel.address != "") {
            waterChannel.channelType = 2;
            waterChannel.worker.start();
        }
        // Two dosers of the same kind, types 3 and 4; both use the 'R','y' probe.
        dosing1Channel = new PadChannel();

        dosing1Channel.address = searchDevices.prefs.getString(searchDevices.prefs.getString("padmode:dosing1", "") + "", "");
        if (dosing1Channel.address != "") {
            dosing1Channel.channelType = 3;
            dosing1Channel.worker.start();
        }
        dosing2Channel = new PadChannel();

        dosing2Channel.address = searchDevices.prefs.getString(searchDevices.prefs.getString("padmode:dosing2", "") + "", "");
        if (dosing2Channel.address != "") {
            dosing2Channel.channelType = 4;
            dosing2Channel.worker.start();
        }

        // pH/calcium unit, type 5; its reading is shown as phCa.
        phCaChannel = new PadChannel();

        phCaChannel.address = searchDevices.prefs.getString(searchDevices.prefs.getString("padmode:phca", "") + "", "");
        if (phCaChannel.address != "") {
            phCaChannel.channelType = 5;
            phCaChannel.worker.start();
        }

        // Step-dosing pump, type 6; setStepDosingSpeed sends its speed frames.
        stepDosingChannel = new PadChannel();
        stepDosingChannel.address = searchDevices.prefs.getString(searchDevices.prefs.getString("padmode:stepdosing", "") + "", "");
        if (stepDosingChannel.address != "") {
            stepDosingChannel.channelType = 6;
            stepDosingChannel.worker.start();
        }


        ((LinearLayout) findViewById(R.id.dosing1View)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the four-channel dialog for dosing1. Opening sends 'M','d',0 and
                // cancelling sends 'M','d',1; cancel fires on back or an outside touch, not when
                // the dialog is dismissed some other way.
                View contentView = getLayoutInflater().inflate(R.layout.pad_mode_dosing_setting, null);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(padModeSystem.this);
                dialogBuilder.setView(contentView);
                Dialog dosingSettingDialog = dialogBuilder.create();


                dosingSettingDialog.show();
                // Registered after show, which still works because cancel events come later from
                // user input.
                dosingSettingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dosing1Channel.send(new byte[]{'M', 'd', 1, 0, 0, 0, 0, 0});
                    }
                });
                dosing1Channel.send(new byte[]{'M', 'd', 0, 0, 0, 0, 0, 0});
                SwitchCompat tb1 = contentView.findViewById(R.id.diding1_tb1),
                        tb2 = contentView.findViewById(R.id.diding1_tb2),
                        tb3 = contentView.findViewById(R.id.diding1_tb3),
                        tb4 = contentView.findViewById(R.id.diding1_tb4);
                // The four switches act as a radio group: turning one on or off sends
                // 'P','o',index,state and unchecks the other three.
                tb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Early return used while a sibling is being unchecked. Example: with tb2
                        // on, turning tb1 on sends only 'P','o',0,1. Unchecking tb2 reaches this
                        // branch and sends nothing, and tb3 and tb4 were already off, so their
                        // listeners do not fire.
                        if(suppressCheck==true){
                            suppressCheck=false;
                            return;
                        }
                        // Set before the sibling setChecked calls so any switch that changes runs
                        // the early-return path instead of sending its own frame.
                        suppressCheck=true;
                        byte[] datas = new byte[]{
                                'P', 'o', 0, (byte) (b ? 1 : 0), 0, 0, 0, 0
                        };
                        dosing1Channel.send(datas);
                        tb2.setChecked(false);
                        tb3.setChecked(false);
                        tb4.setChecked(false);
                        // Cleared at the end in case no sibling changed and the flag was never
                        // consumed.
                        suppressCheck=false;
                    }
                });
                tb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if(suppressCheck==true){
                            suppressCheck=false;
                            return;
                        }
                        suppressCheck=true;
                        byte[] datas = new byte[]{
                                'P', 'o', 1, (byte) (b ? 1 : 0), 0, 0, 0, 0
                        };
                        dosing1Channel.send(datas);
                        tb1.setChecked(false);
                        tb3.setChecked(false);
                        tb4.setChecked(false);
                        suppressCheck=false;
                    }
                });
                tb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if(suppressCheck==true){
                            suppressCheck=false;
                            return;
                        }
                        suppressCheck=true;
                        byte[] datas = new byte[]{
                                'P', 'o', 2, (byte) (b ? 1 : 0), 0, 0, 0, 0
                        };
                        dosing1Channel.send(datas);
                        tb1.setChecked(false);
                        tb2.setChecked(false);
                        tb4.setChecked(false);
                        suppressCheck=false;
                    }
                });
                tb4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if(suppressCheck==true){
                            suppressCheck=false;
                            return;
                        }
                        suppressCheck=true;
                        byte[] datas = new byte[]{
                                'P', 'o', 3, (byte) (b ? 1 : 0), 0, 0, 0, 0
                        };
                        dosing1Channel.send(datas);
                        tb1.setChecked(false);
                        tb2.setChecked(false);
                        tb3.setChecked(false);
                        suppressCheck=false;
                    }
                });

            }
        });
        ((LinearLayout) findViewById(R.id.dosing2View)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same dialog as dosing1, reusing the same layout and switch ids, but every frame
                // goes to dosing2Channel.
                View contentView = getLayoutInflater().inflate(R.layout.pad_mode_dosing_setting, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(padModeSystem.this);
                dialogBuilder.setView(contentView);
                Dialog dosingSettingDialog = dialogBuilder.create();
                dosingSettingDialog.show();
                dosingSettingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dosing2Channel.send(new byte[]{'M', 'd', 1, 0, 0, 0, 0, 0});
                    }
                });
                dosing2Channel.send(new byte[]{'M', 'd', 0, 0, 0, 0, 0, 0});
                SwitchCompat tb1 = contentView.findViewById(R.id.diding1_tb1),
                        tb2 = contentView.findViewById(R.id.diding1_tb2),
                        tb3 = contentView.findViewById(R.id.diding1_tb3),
                        tb4 = contentView.findViewById(R.id.diding1_tb4);
                tb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if(suppressCheck==true){
                            suppressCheck=false;
                            return;
                        }
                        suppressCheck=true;
                        byte[] datas = new byte[]{
                                'P', 'o', 0, (byte) (b ? 1 : 0), 0, 0, 0, 0
                        };
                        dosing2Channel.send(datas);
                        tb2.setChecked(false);
                        tb3.setChecked(false);
                        tb4.setChecked(false);
                        suppressCheck=false;
                    }
                });
                tb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if(suppressCheck==true){
                            suppressCheck=false;
                            return;
                        }
                        suppressCheck=true;
                        byte[] datas = new byte[]{
                                'P', 'o', 1, (byte) (b ? 1 : 0), 0, 0, 0, 0
                        };
                        dosing2Channel.send(datas);
                        tb1.setChecked(false);
                        tb3.setChecked(false);
                        tb4.setChecked(false);
                        suppressCheck=false;
                    }
                });
                tb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if(suppressCheck==true){
                            suppressCheck=false;
                            return;
                        }
                        suppressCheck=true;
                        byte[] datas = new byte[]{
                                'P', 'o', 2, (byte) (b ? 1 : 0), 0, 0, 0, 0
                        };
                        dosing2Channel.send(datas);
                        tb1.setChecked(false);
                        tb2.setChecked(false);
                        tb4.setChecked(false);
                        suppressCheck=false;
                    }
                });
                tb4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if(suppressCheck==true){
                            suppressCheck=false;
                            return;
                        }
                        suppressCheck=true;
                        byte[] datas = new byte[]{
                                'P', 'o', 3, (byte) (b ? 1 : 0), 0, 0, 0, 0
                        };
                        dosing2Channel.send(datas);
                        tb1.setChecked(false);
                        tb2.setChecked(false);
                        tb3.setChecked(false);
                        suppressCheck=false;
                    }
                });
            }
        });

        ((LinearLayout) findViewById(R.id.stepView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Speed dialog for the step pump. The seek bar works in tenths, matching
                // stepSpeed.
                View contentView = getLayoutInflater().inflate(R.layout.pad_mode_step_setting, null);
                AlertDialog.Builder dialog1 = new AlertDialog.Builder(padModeSystem.this);

                dialog1.setView(contentView);
                Dialog stepSettingDialog = dialog1.create();
                stepSettingDialog.show();

                TextView stepperSpeedRPMText = contentView.findViewById(R.id.stepperSpeedRPMText);
                SeekBar stepperSpeedSeekbar = contentView.findViewById(R.id.stepperSpeedSeekbar);
                // Starts from the last reported speed, so 125 shows as "12.5".
                stepperSpeedSeekbar.setProgress(stepSpeed);
                stepperSpeedRPMText.setText("" + oneDecimalFormat.format(stepSpeed/10.f));

                stepperSpeedSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        // Updates only the label while dragging; nothing is sent until the finger
                        // lifts.
                        stepperSpeedRPMText.setText("" + oneDecimalFormat.format(seekBar.getProgress()/10.f));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // One frame per drag. Example: releasing at 125 gives acce 16 and halfTime
                        // 60,000,000/40,000 = 1500.
                        setStepDosingSpeed(stepperSpeedSeekbar.getProgress());
                    }
                });
            }
        });

            // By the time onClick runs, isChecked already holds the new state, so the frame
            // carries what the user chose: 'p',1 or 'p',0 to the water changer.
            autoChangeSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(autoChangeSwitch.isChecked()){
                        waterChannel.send(new byte[]{'p', 1, 0, 0, 0, 0, 0, 0});
                    }else{
                        waterChannel.send(new byte[]{'p', 0, 0, 0, 0, 0, 0, 0});
                    }
                    // Skips the next refresh so the old device state does not flip the switch back
                    // before the changer reports again.
                    suppressCheck=true;
                }
            });
            // Same pattern as the auto switch, sending 'e',1 or 'e',0 for the sensor.
            sensorSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(sensorSwitch.isChecked()){
                        waterChannel.send(new byte[]{'e', 1, 0, 0, 0, 0, 0, 0});
                    }else{
                        waterChannel.send(new byte[]{'e', 0, 0, 0, 0, 0, 0, 0});
                    }
                    suppressCheck=true;
                }
            });

            // Starts one water change with 'o' after confirmation; Cancel sends nothing.
            changeOnceImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(padModeSystem.this);


                    builder.setTitle(R.string.tip).setMessage(R.string.changeonetip)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            waterChannel.send(new byte[]{'o', 0, 0, 0, 0, 0, 0, 0});
                        }
                    }).show();
                }
            });
            // Both buttons send a frame: "close" sends 's',0 and "open" sends 's',1.
            saltModeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(padModeSystem.this);


                    builder.setTitle(R.string.tip).setMessage(R.string.saltModeTip)
                            .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    waterChannel.send(new byte[]{'s', 0, 0, 0, 0, 0, 0, 0});
                                }
                            }).setPositiveButton(getString(R.string.open), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            waterChannel.send(new byte[]{'s', 1, 0, 0, 0, 0, 0, 0});
                        }
                    }).show();
                }
            });
        // Sends 'l' after confirmation; Cancel sends nothing.
        addSaltImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(padModeSystem.this);


                builder.setTitle(R.string.tip).setMessage(R.string.addleveltip)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        waterChannel.send(new byte[]{'l', 0, 0, 0, 0, 0, 0, 0});
                    }
                }).show();
            }
        });

            // Sends 'x' after confirmation; Cancel sends nothing.
            stopImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(padModeSystem.this);


                    builder.setTitle(R.string.tip).setMessage(R.string.stoppumptip)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            waterChannel.send(new byte[]{'x', 0, 0, 0, 0, 0, 0, 0});
                        }
                    }).show();
                }
            });

        // A Handler built without a Looper binds to the creating thread, here the UI thread, so
        // background threads post through it to show dialogs and manage the timer.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // what=1 carries a type: 1 asks whether to leave because a link is missing (OK
                // finishes the activity), and 2 stops the polling timer.
                if (msg.what == 1) {

                    int type = msg.getData().getInt("type");
                    // The try catches failures from showing a dialog, which is logged rather than
                    // allowed to end the app.
                    if (type == 1) {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(padModeSystem.this);

                            //Setting message and performing action on button click
                            builder.setMessage(R.string.nolink)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            //  Action for 'Yes' Button
                                            finish();
                                        }
                                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                            builder.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (type == 2) {
                        checkTimer.cancel();
                    }
                } else if (msg.what == 2) {
                    // The null check makes repeated what=2 messages harmless; a TimerTask can be
                    // scheduled only once, and a second schedule of checkTask would throw.
                    if (checkTimer == null) {
                        checkTimer = new Timer();
                        System.out.println("");
                        checkTimer.schedule(checkTask, 2000, 2000);
                        System.out.println("");
                    }
                } else if (msg.what == 3) {
                    // Reconnection runs on its own thread so building channels does not block the
                    // UI thread.
                    new ChannelRestarter().start();
                }
            }
        };
        // Turns what=1 messages from postRefresh into a redraw on the UI thread, since the views
        // cannot be touched from the timer thread.
        refreshHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    refreshDisplay();
                }
            }
        };
        ((LinearLayout)findViewById(R.id.back_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    /**
     * Rebuilds each connected channel whose retryCount is exactly 0, the value checkTask pins it
     * to when the budget runs out. The new PadChannel is built from the old one and its worker is
     * started; the static field then points to the new object.
     */
    class ChannelRestarter extends Thread {
        @Override
        public void run() {
            if (opChannel.connected) {
                if (opChannel.retryCount == 0) {
                    // The field is swapped before the worker starts, so checkTask and the click
                    // handlers send through the new channel from then on.
                    opChannel = new PadChannel(opChannel);
                    opChannel.worker.start();
                }
            }
            if (waterChannel.connected) {
                if (waterChannel.retryCount == 0) {
                    waterChannel = new PadChannel(waterChannel);
                    waterChannel.worker.start();
                }
            }
            if (phCaChannel.connected) {
                if (phCaChannel.retryCount == 0) {
                    phCaChannel = new PadChannel(phCaChannel);
                    phCaChannel.worker.start();
                }
            }
            if (stepDosingChannel.connected) {
                if (stepDosingChannel.retryCount == 0) {
                    stepDosingChannel = new PadChannel(stepDosingChannel);
                    stepDosingChannel.worker.start();
                }
            }
            if (dosing1Channel.connected) {
                if (dosing1Channel.retryCount == 0) {
                    dosing1Channel = new PadChannel(dosing1Channel);
                    dosing1Channel.worker.start();
                }
            }
            if (dosing2Channel.connected) {
                if (dosing2Channel.retryCount == 0) {
                    dosing2Channel = new PadChannel(dosing2Channel);
                    dosing2Channel.worker.start();
                }
            }
        }
    }
    /**
     * Closes the output of every connected channel unless closing is set, then marks the activity
     * gone and stops the timer. A failed close is logged and the rest are still closed.
     */
    @Override
    public void onDestroy() {
        if(!closing) {
            if (opChannel.connected) {
                try {
                    opChannel.output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (waterChannel.connected) {
                try {
                    waterChannel.output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (dosing1Channel.connected) {
                try {
                    dosing1Channel.output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (dosing2Channel.connected) {
                try {
                    dosing2Channel.output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (stepDosingChannel.connected) {
                try {
                    stepDosingChannel.output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (phCaChannel.connected) {
                try {
                    phCaChannel.output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Cleared after the outputs close; the timer is cancelled only if it was ever created.
        alive = false;
        if (checkTimer != null) checkTimer.cancel();
        super.onDestroy();
    }

    /**
     * These overrides add nothing; channels and the timer keep running while the screen is paused
     * or stopped, and in this class they stop only in onDestroy or on a what=1/type=2 message.
     */
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
}
