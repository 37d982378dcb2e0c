/*
 * Runs the control screen for a four-channel device reached over a TCP socket on port 8080, using
 * the address, version bytes and id passed in the launching Intent. onCreate builds the views and
 * wires buttons, switches and mode radios; each one sends a short byte command through
 * SocketClient, mostly eight-byte frames whose first bytes are letters and whose third byte is a
 * channel index 0–3. Device state sits in public static fields, which the refresh methods read
 * when commandHandler gets a message whose "update" key names one of them. eventHandler handles
 * link events: lost-link dialogs, the 2-second polling Timer, reconnection through ConnectThread,
 * delayed sends and text dialogs. heartbeatTask repeats from onCreate or onResume until onDestroy
 * removes it, and previewMode stops all network work.
 */
package com.pritavo.homeDidingS;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.akexorcist.roundcornerprogressbar.TextRoundCornerProgressBar;
import com.pritavo.function.myEditText;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import app.dosing.LoadingDialog;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class homeDidingS extends AppCompatActivity {
    /**
     * Read only by the manual radio's long-click listener, which shows its warning dialog only
     * when this is true; nothing in this class sets it.
     */
    public static boolean warnOnManual;
    /**
     * The four mode panels, of which setMode makes exactly one visible. They are static so the
     * static setMode can reach them, and they point at the views of the instance that last ran
     * onCreate.
     */
    private static LinearLayout autoLayout, runningLayout, manualLayout, microLayout;
    /**
     * Per-channel rows whose visibility follows the deviceId + ":iffre" preference, read again in
     * onCreate and in refreshAllViews.
     */
    private static LinearLayout freqLayout1, freqLayout2, freqLayout3, freqLayout4;
    /**
     * Per-channel rows driven by the deviceId + ":ifyy" preference in the same way; that
     * preference also picks which tip the channel switches show.
     */
    private static LinearLayout extraLayout1, extraLayout2, extraLayout3, extraLayout4;
    /**
     * Created in onCreate on the main thread, so handleMessage runs there and may touch views;
     * msg.what chooses the case (1, 2, 3, 6 or 11).
     */
    static Handler eventHandler;
    /**
     * Replaced by a new SocketClient in every onCreate, with serverIp set from openIp;
     * ConnectThread reads serverIp to reconnect.
     */
    public static SocketClient deviceClient;
    /**
     * Runs on the Timer thread every 2 s once message 2 schedules it, using
     * SocketClient.pendingCount as a countdown. Starting from 5 with nothing else changing the
     * counter, the ticks leave 4 (no send), then 3, 2, 1 and 0, each sending an 'R','y' frame. The
     * sixth tick sees 0, resets the counter to 5 and posts message 3, so a reconnect is attempted
     * every 12 s. A TimerTask can be scheduled only once, so message 2 must reach a given instance
     * at most once.
     */
    TimerTask countdownTask = new TimerTask() {
        @Override
        public void run() {
            if (SocketClient.pendingCount <= 0) {
                SocketClient.pendingCount = 5;

                // The reconnect is handed to eventHandler rather than run here, so the UI-thread
                // handler starts ConnectThread and this Timer thread only counts and sends.
                Message msg = new Message();
                msg.what = 3;
                eventHandler.sendMessage(msg);

            } else {
                SocketClient.pendingCount--;
                if (SocketClient.pendingCount <= 3) {
                    byte[] msg = {'R', 'y', 0, 0, 0, 0, 0, 0};

                    SocketClient.sendPaddedBytes(msg);
                }
            }
        }
    };
    /**
     * Created by eventHandler message 2. It is cancelled in onDestroy, and also when message 1
     * with type 2 arrives outside preview mode.
     */
    Timer pollTimer;

    /**
     * One shared Time object; each time-sync listener calls setToNow on it before reading its
     * fields.
     */
    private static Time nowTime;

    public static RadioButton runningModeRadio, manualModeRadio, autoModeRadio, microModeRadio;
    public static TextRoundCornerProgressBar progressBar1, progressBar2, progressBar3, progressBar4;
    public static SwitchViewS switchView1, switchView2, switchView3, switchView4;
    public static LoadingDialog progressDialog;

    /**
     * Compared with 3 in updateStatusMessage.
     */
    public static byte statusCode = 0;
    /**
     * Compared element by element with currentStatus in updateStatusMessage; a channel whose value
     * differs counts as changed, and the code then copies the new value into currentStatus.
     */
    public static byte[] targetStatus = {0, 0, 0, 0};
    /**
     * Holds the last targetStatus value already handled for each channel, so a change produces its
     * warning text only once.
     */
    public static byte[] currentStatus = {0, 0, 0, 0};
    /**
     * A channel whose entry is 3 adds a line to the warning text when its status changes.
     */
    public static byte[] statusFlags = {0, 0, 0, 0};
    /**
     * At 5 or above, updateStatusMessage adds a line to the warning text.
     */
    public static byte warnLevel = 0;
    /**
     * When true, updateStatusMessage does not show its dialog even when sensorState is 3.
     */
    public static boolean optimizeDisabled = false;
    public static int[] channelAmounts = new int[4];
    /**
     * Whole part of each channel's amount; the value used throughout is doseIntParts[i] +
     * doseFracParts[i] / 100, so 3 and 5 give 3.05 and the text "3.05".
     */
    public static int[] doseIntParts = new int[4];
    /**
     * Hundredths of each channel's amount, 0–99 in the shown formatting; formatTwoDigits pads it
     * to two digits for display.
     */
    public static int[] doseFracParts = new int[4];
    public static int[] channelPercents = new int[4];
    public static int[] channelRateLimits = new int[4];
    public static int[] channelDelays = new int[4];
    public static int[] channelTimers = new int[4];
    public static boolean firstRun = true;
    /**
     * When true at onResume, a sendcheck message to commandHandler reruns sendStartupCommands.
     */
    public static boolean pendingSync;
    /**
     * Set in onResume and cleared in onStop; eventHandler shows its link dialogs only while it is
     * true.
     */
    public static boolean isVisible;
    /**
     * A value of 1 opens and 0 closes the matching switch in syncSwitchStates; any other value
     * leaves that switch unchanged.
     */
    public static int[] switchStates = new int[4];
    public static boolean alive;
    public static Button moreButton;
    public static Button calibrateButton;
    public static Button setFluxButton;
    public static Button mlButton1, mlButton2, mlButton3, mlButton4;
    /**
     * Shown per channel in the drop-day labels; 0 shows the "today" string and hides the trailing
     * label, and any other value is shown as a number.
     */
    public static int[] dayCounts = new int[4];
    /**
     * When 3 and optimizeDisabled is false, updateStatusMessage shows its dialog.
     */
    public static byte sensorState = 0;
    public static byte[] spareStatus = {0, 0, 0, 0};
    public static ImageView updateTimeImage;
    public static ImageView backImage;
    /**
     * The device address from the Intent's "openIP" extra; it is copied into deviceClient.serverIp
     * and tested for hasAddress.
     */
    public static String openIp;
    /**
     * Version bytes from the Intent. Index 2 equal to 5 shows the running-mode radio and zeroes
     * channels 2–4 in the flux save. Index 3 at 50 or above shows the micro radio, at 30 or above
     * selects the long time frame, and above 5 selects the 5000 flux range and the sendStatus
     * path.
     */
    public static byte[] deviceVersion = new byte[4];
    /**
     * Prefix for every preference key this screen reads or writes, so names, rest values and
     * feature flags are kept per device.
     */
    public static String deviceId = "";
    public static TextView channelLabel1, channelLabel2, channelLabel3, channelLabel4;
    public static TextView channelTitle1, channelTitle2, channelTitle3, channelTitle4;
    public static TextView doseText1, doseText2, doseText3, doseText4;
    public static TextView dropDays1, dropDays2, dropDays3, dropDays4;
    public static TextView restDayLabel1, restDayLabel2, restDayLabel3, restDayLabel4;
    public static TextView laterDayLabel1, laterDayLabel2, laterDayLabel3, laterDayLabel4;
    public static TextView availableLabel1, availableLabel2, availableLabel3, availableLabel4;
    public static TextView unitLabel1, unitLabel2, unitLabel3, unitLabel4;
    public static TextView dropCountText;
    public static TextView runningMsgText;
    public int spareInt0 = 0;

    /**
     * Set once in onCreate from openIp.
     */
    public static boolean hasAddress = false;
    public static RadioGroup modeGroup;
    /**
     * Read from the Intent, and also set to true when the user chooses Cancel in a lost-link
     * dialog. When true, ConnectThread returns at once, the heartbeat is not started and onDestroy
     * leaves the socket alone.
     */
    public static boolean previewMode;
    public static int spareCounter = 0;
    public static boolean modeChanged;
    public static boolean spareFlag1, spareFlag2, spareFlag3, spareFlag4;
    public static boolean spareFlag5 = true;
    /**
     * Gates the one-time copy of the running values into the edit fields in refreshRunningView;
     * selecting running mode sets it again.
     */
    public static boolean refreshNeeded = true;
    public static boolean resumeFlag;
    public static boolean forceManualSet;
    public static boolean statusReceived;
    public static boolean pendingFinish;
    public static byte reservedByte;
    myEditText perMinuteEdit, valueEdit;
    Button saveRunningButton;

    /**
     * Loaded in onCreate from animation resources.
     */
    Animation scaleOutAnim, scaleInAnim;
    public static AlphaAnimation fadeOutAnim, fadeInAnim;
    /**
     * Created in onCreate; the auto radio and onResume post sendcheck messages to it, and messages
     * carrying an "update" key choose which refresh method runs.
     */
    public static Handler commandHandler;

    public static boolean spareFlag6;

    public static int spareInt1;
    public static int spareInt2;
    public static int spareInt3;
    public static int[] spareInts2 = new int[4];
    public static int[] spareInts3 = new int[4];
    public static int[] pairBuffer = new int[2];
    public static String[] reservedTexts = new String[100];
    public static String[] spareNames = new String[4];
    public static String[] defaultChannelNames = new String[4];
    public static int fluxInt1;
    public static int fluxInt2;
    public static int fluxInt3;
    public static int fluxInt4;
    public static int fluxDec1;
    public static int fluxDec2;
    public static int fluxDec3;
    public static int fluxDec4;

    /**
     * Interval value of running mode; 0 means no duty in updateRunningMessage, and
     * saveRunningButton sends the edited value split into hundreds and remainder.
     */
    public static int mlPerMinute = 0;
    /**
     * Minutes until the next run; equal to mlPerMinute shows "running" and 0 shows "in one
     * minute".
     */
    public static int minutesUntilNext = 0;
    /**
     * Whole and fractional parts of the running-mode amount, shown as whole.fraction with a
     * leading zero below 10, so 2 and 7 give "2.07".
     */
    public static int dripWhole = 0;
    public static int dripFraction = 0;

    /**
     * Each restTargets entry is built by updateRestRates from the three restRawValues entries as
     * (a * 10000 + b * 100 + c) / 100; for example {1, 23, 45} gives 12345 / 100 = 123.45.
     */
    public static float[] restRates = new float[4];
    public static float[] restTargets = new float[4];
    public static int[][] restRawValues = new int[4][3];
    public static int mode = 1;//0手动 1自动 2循环
    /**
     * Set to 3 when the manual long-press warning is confirmed.
     */
    public static int pendingMode = 3;

    /**
     * Looks up deviceId + ":RenameMsgN" in searchDevices.prefs and falls back to
     * defaultChannelNames[N - 1]. Any channel other than 1, 2 or 3 maps to channel 4, so 0 or 7
     * return channel 4's name. defaultChannelNames is filled in onCreate, so calls before that get
     * a null default.
     */
    public static String getChannelName(int channel) {
        return "" + (channel == 1
                ? searchDevices.prefs.getString(deviceId + ":RenameMsg1", defaultChannelNames[0])
                : channel == 2
                ? searchDevices.prefs.getString(deviceId + ":RenameMsg2", defaultChannelNames[1])
                : channel == 3
                ? searchDevices.prefs.getString(deviceId + ":RenameMsg3", defaultChannelNames[2])
                : searchDevices.prefs.getString(deviceId + ":RenameMsg4", defaultChannelNames[3]));
    }

    /**
     * Sets each channel's drop-day text from dayCounts: 0 shows the "today" string and hides the
     * "later" label, while for example 3 shows "3" with the label visible. refreshAllViews repeats
     * the same logic inline.
     */
    public static void updateDayLabels() {
        if (dayCounts[0] == 0) {
            dropDays1.setText(R.string.today);
            laterDayLabel1.setVisibility(View.GONE);
        } else {
            dropDays1.setText("" + dayCounts[0]);
            laterDayLabel1.setVisibility(View.VISIBLE);
        }
        if (dayCounts[1] == 0) {
            dropDays2.setText(R.string.today);
            laterDayLabel2.setVisibility(View.GONE);
        } else {
            dropDays2.setText("" + dayCounts[1]);
            laterDayLabel2.setVisibility(View.VISIBLE);
        }
        if (dayCounts[2] == 0) {
            dropDays3.setText(R.string.today);
            laterDayLabel3.setVisibility(View.GONE);
        } else {
            dropDays3.setText("" + dayCounts[2]);
            laterDayLabel3.setVisibility(View.VISIBLE);
        }
        if (dayCounts[3] == 0) {
            dropDays4.setText(R.string.today);
            laterDayLabel4.setVisibility(View.GONE);
        } else {
            dropDays4.setText("" + dayCounts[3]);
            laterDayLabel4.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds a leading zero only below 10, so 5 becomes "05" while 42 and 123 are returned
     * unchanged; the dose and flux texts use it for hundredths.
     */
    public static String formatTwoDigits(int value) {
        return (value < 10 ? "0" : "") + value;
    }

    /**
     * Chooses one of three displays. A use of 0 shows "unused". A use larger than the target shows
     * "lack" in red. Otherwise it shows the whole number of days the target lasts: target 30 and
     * use 4 give 7.5, shown as "7".
     */
    public static void updateRestLabels(TextView availableLabel, TextView daysLabel, TextView unitLabel, float usedValue, float targetValue) {
        if (usedValue == 0.0f) {
            availableLabel.setVisibility(View.GONE);
            unitLabel.setVisibility(View.GONE);
            daysLabel.setText(R.string.unused);
        } else if (usedValue > targetValue) {
            availableLabel.setVisibility(View.GONE);
            unitLabel.setVisibility(View.GONE);
            daysLabel.setText(R.string.lack);
            daysLabel.setTextColor(Color.RED);
            // The early return keeps the red colour; the colour set after the if chain applies
            // only to the other two branches and also clears a red left by an earlier "lack".
            return;
        } else {
            availableLabel.setVisibility(View.VISIBLE);
            unitLabel.setVisibility(View.VISIBLE);
            // The int cast truncates rather than rounds, so 7.9 days shows as 7; usedValue cannot
            // be 0 here because the first branch caught it.
            daysLabel.setText("" + (int) (targetValue / usedValue));
        }
        daysLabel.setTextColor(-16737793);
    }

    /**
     * Runs on its own thread so the 500 ms pauses do not block the UI. It sends the padded "Rd"
     * frame four times, then a "PUP" frame through deviceClient.sendFrame with 5, then "Rd" once
     * more, taking about 2.5 s in all. The auto radio reaches it by posting sendcheck to
     * commandHandler, and onResume does the same when pendingSync is set.
     */
    public static void sendStartupCommands() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // The NUL characters become single zero bytes under getBytes, since UTF-8 encodes
                // code point 0 as one byte.
                String msg = "Rd\0\0\0\0\0\0";
                SocketClient.sendPaddedBytes(msg.getBytes());
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                SocketClient.sendPaddedBytes(msg.getBytes());
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                SocketClient.sendPaddedBytes(msg.getBytes());
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                SocketClient.sendPaddedBytes(msg.getBytes());
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String msg2 = "PUP";
                // deviceClient must already exist, because this thread uses the instance method
                // while the other sends are static.
                deviceClient.sendFrame(msg2.getBytes(), 5);
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                SocketClient.sendPaddedBytes(msg.getBytes());
            }
        })).start();
    }

    /**
     * Checks the matching radio and shows only that mode's panel: 0 manual, 1 auto, 2 running, 3
     * micro. Any other value changes nothing. The method does not touch the mode field, so callers
     * set it themselves.
     */
    public static void setMode(int newMode) {
        if (newMode == 0) {
            modeGroup.check(R.id.mode_manualbt);
            manualLayout.setVisibility(View.VISIBLE);
            autoLayout.setVisibility(View.GONE);
            runningLayout.setVisibility(View.GONE);
            microLayout.setVisibility(View.GONE);
        } else if (newMode == 1) {
            modeGroup.check(R.id.mode_autobt);
            manualLayout.setVisibility(View.GONE);
            autoLayout.setVisibility(View.VISIBLE);
            runningLayout.setVisibility(View.GONE);
            microLayout.setVisibility(View.GONE);
        } else if (newMode == 2) {
            modeGroup.check(R.id.mode_runningbt);
            runningLayout.setVisibility(View.VISIBLE);
            manualLayout.setVisibility(View.GONE);
            autoLayout.setVisibility(View.GONE);
            microLayout.setVisibility(View.GONE);
            return;
        } else if (newMode == 3) {
            modeGroup.check(R.id.mode_microbt);
            runningLayout.setVisibility(View.GONE);
            manualLayout.setVisibility(View.GONE);
            autoLayout.setVisibility(View.GONE);
            microLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Brings the four switches in line with switchStates and calls setOpened only where the state
     * differs, so running it again with the same states does nothing.
     */
    public static void syncSwitchStates() {
        if (switchStates[0] == 1 && !switchView1.isOpened()) {
            switchView1.setOpened(true);
        } else if (switchStates[0] == 0 && switchView1.isOpened()) {
            switchView1.setOpened(false);
        }
        if (switchStates[1] == 1 && !switchView2.isOpened()) {
            switchView2.setOpened(true);
        } else if (switchStates[1] == 0 && switchView2.isOpened()) {
            switchView2.setOpened(false);
        }
        if (switchStates[2] == 1 && !switchView3.isOpened()) {
            switchView3.setOpened(true);
        } else if (switchStates[2] == 0 && switchView3.isOpened()) {
            switchView3.setOpened(false);
        }
        if (switchStates[3] == 1 && !switchView4.isOpened()) {
            switchView4.setOpened(true);
        } else if (switchStates[3] == 0 && switchView4.isOpened()) {
            switchView4.setOpened(false);
        }
    }

    /**
     * Re-applies the panel for mode 0, 1 or 2 only; any other value, including 3, leaves the
     * panels as they are.
     */
    public static void refreshMode() {
        if (mode == 0) {
            setMode(0);
        } else if (mode == 1) {
            setMode(1);
        } else if (mode == 2) {
            setMode(2);
        }
    }

    @Override
    public void onBackPressed() {
        // Manual mode asks for confirmation before leaving, and all other modes finish at once;
        // the back icon's listener follows the same rule.
        if (mode == 0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.return_tip);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.create().show();

        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Intent extras are read right after setContentView because openIp is needed for
        // hasAddress and deviceClient, and deviceVersion decides which radios and frames are used
        // further down.
        setContentView(R.layout.home_diding_s);
        Intent intent = getIntent();
        openIp = intent.getStringExtra("openIP");
        deviceVersion = intent.getByteArrayExtra("didingVersion");
        deviceId = intent.getStringExtra("mDeviceID");
        previewMode = intent.getBooleanExtra("preview", false);
        System.out.println("");
        // True unless openIp is empty or equals the one fixed address string; a null openIp also
        // gives true, since equals on a literal returns false for null.
        hasAddress = !"".equals(openIp) && !"192.168.4.1".equals(openIp);

        // Outside preview a non-cancellable loading dialog covers the screen until eventHandler
        // message 1 with type 1 dismisses it; in preview mode a one-button notice is shown instead
        // and no loading dialog is created.
        if (!previewMode) {
            progressDialog = new LoadingDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.sync_data));
            progressDialog.show();
            progressDialog.setCancelable(false);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.previewpage);
            builder.setPositiveButton(R.string.good, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();

        }

        // alive is cleared again in onDestroy.
        alive = true;
        deviceClient = new SocketClient();
        deviceClient.serverIp = openIp;

        // Channel amounts start at zero on every creation, because these static arrays would
        // otherwise keep the values of an earlier instance.
        channelAmounts[0] = 0;
        channelAmounts[1] = 0;
        channelAmounts[2] = 0;
        channelAmounts[3] = 0;

        // Resource strings are copied into defaultChannelNames before any getChannelName call
        // below, which uses them as fallbacks.
        defaultChannelNames[0] = getResources().getString(R.string.ch1);
        defaultChannelNames[1] = getResources().getString(R.string.ch2);
        defaultChannelNames[2] = getResources().getString(R.string.ch3);
        defaultChannelNames[3] = getResources().getString(R.string.ch4);
        AnimationUtils.loadAnimation(this, R.anim.hold2);
        Log.d("pingmu", "diding" + "+w" + getWindowManager().getDefaultDisplay().getWidth() + "" + getWindowManager().getDefaultDisplay().getHeight());

        eventHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                System.out.println("");
                super.handleMessage(msg);
                switch (msg.what) {
                    // type 1 dismisses the loading dialog and, if the screen is visible, offers to
                    // leave: OK finishes the screen, and Cancel switches to preview mode and keeps
                    // it open. Any other type value, and type 2 when the screen is not visible,
                    // shows nothing.
                    case 1: {

                        Bundle b = msg.getData();
                        int eCase = b.getInt("type");
                        if (eCase == 1) {
                            progressDialog.dismiss();
                            if (isVisible) {

                                AlertDialog.Builder dlg = new AlertDialog.Builder(homeDidingS.this);
                                dlg.setMessage(getResources().getString(R.string.nolink)).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        previewMode = true;
                                    }
                                });


                                dlg.show();

                            }
                        } else if (eCase == 2) {

                            // type 2 shows the out-of-link dialog, where OK ends the whole process
                            // through System.exit and Cancel turns on preview mode.
                            if (isVisible) {
                                AlertDialog.Builder dlg = new AlertDialog.Builder(homeDidingS.this);
                                dlg.setMessage(getResources().getString(R.string.outlink)).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        System.exit(0);
                                    }
                                }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        previewMode = true;
                                    }
                                });
                                dlg.show();
                            }
                            // This check runs before the user answers the dialog, so outside
                            // preview the polling Timer is cancelled whichever button is pressed.
                            // The empty catch also covers a pollTimer that message 2 never
                            // created.
                            if (!previewMode) {
                                try {

                                    pollTimer.cancel();
                                } catch (Exception e) {
                                }
                            }

                        }
                        break;
                    }

                    // Starts the countdown polling: the first run comes after 2 s and then one
                    // every 2 s.
                    case 2:

                        pollTimer = new java.util.Timer();
                        pollTimer.schedule(countdownTask, 2000L, 2000L);
                        break;

                    // Reconnects on a new thread because Socket.connect blocks for up to 1 s,
                    // which must not happen on this handler's main thread.
                    case 3: {
                        new ConnectThread().start();

                        break;
                    }
                    // Takes the byte array from the "msg" bundle key and passes it to
                    // SocketClient.sendAsync after a 200 ms CountDownTimer; the tick at 100 ms
                    // does nothing, and onFinish runs on this main thread.
                    case 6: {

                        Bundle b = msg.getData();
                        final byte msgS[] = b.getByteArray("msg");

                        new CountDownTimer(200, 100) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {

                                SocketClient.sendAsync(msgS);
                            }

                        }.start();


                        break;
                    }
                    // Shows the "msg" bundle string in a one-button dialog, with no check of
                    // isVisible.
                    case 11: {

                        Bundle b = msg.getData();
                        String msgS = b.getString("msg");
                        AlertDialog.Builder builder = new AlertDialog.Builder(homeDidingS.this);
                        builder.setMessage(msgS);
                        builder.setPositiveButton(R.string.good, new DialogInterface.OnClickListener() {


                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.show();

                        break;
                    }
                }
            }
        };

        // Started only after eventHandler has been assigned, so any message posted to it from then
        // on has a handler.
        deviceClient.connectThread.start();
        fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnim.setDuration(1000);
        fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnim.setDuration(1000);
        scaleInAnim = AnimationUtils.loadAnimation(this, R.anim.scaleanim_overshot_r);
        scaleOutAnim = AnimationUtils.loadAnimation(this, R.anim.scaleanim_overshot_l);
        nowTime = new Time();
        modeGroup = (RadioGroup) findViewById(R.id.switch_btn_id);
        perMinuteEdit = (myEditText) findViewById(R.id.runningModePerMinuteEdit);
        valueEdit = (myEditText) findViewById(R.id.runningValueEdit);
        saveRunningButton = (Button) findViewById(R.id.save_runningValue);
        // myEditText clamps the interval field to 0–1440 and the value field to 0–5000, which
        // keeps the byte split below within range.
        perMinuteEdit.setRange(0, 1440);
        valueEdit.setRange(0, 5000);
        saveRunningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a 10-byte frame: three header bytes, the interval in base 100, bytes 0
                // and 3, the value in base 250, and the value's hundredths. An interval of 125
                // becomes 1 and 25, and a value of 612.5 becomes 612 / 250 = 2 and 612 % 250 = 112
                // with hundredths 61250 % 100 = 50. Bytes above 127, such as 249, turn negative as
                // Java bytes but keep the same bit pattern.
                int vMl = (int) Math.floor(perMinuteEdit.getEditText());
                int vX500 = (int) Math.floor(valueEdit.getEditText());
                int vXX = (int) (valueEdit.getEditText() * 100 % 100);
                byte[] msg = {82, 85, 86, (byte) (vMl / 100), (byte) (vMl % 100), 0x0, 3, (byte) (vX500 / 250), (byte) (vX500 % 250), (byte) (vXX)};
                deviceClient.sendFrame(msg, 5);
                System.out.println("send!!!!!!" + vXX);
            }
        });
        runningModeRadio = (RadioButton) findViewById(R.id.mode_runningbt);
        // Running mode is offered only when version byte 2 is 5.
        if (homeDidingS.deviceVersion[2] != 5) {
            runningModeRadio.setVisibility(View.GONE);
        }
        manualModeRadio = (RadioButton) findViewById(R.id.mode_manualbt);
        autoModeRadio = (RadioButton) findViewById(R.id.mode_autobt);
        microModeRadio = (RadioButton) findViewById(R.id.mode_microbt);
        moreButton = (Button) findViewById(R.id.button_more);
        mlButton1 = (Button) findViewById(R.id.c1_mlbt);
        mlButton2 = (Button) findViewById(R.id.c2_mlbt);
        mlButton3 = (Button) findViewById(R.id.c3_mlbt);
        mlButton4 = (Button) findViewById(R.id.c4_mlbt);
        updateTimeImage = (ImageView) findViewById(R.id.update_time);
        calibrateButton = (Button) findViewById(R.id.paicha_time);
        setFluxButton = (Button) findViewById(R.id.set_flux);
        backImage = (ImageView) findViewById(R.id.diding_back);
        switchView1 = (SwitchViewS) findViewById(R.id.diding_tb1);
        switchView2 = (SwitchViewS) findViewById(R.id.diding_tb2);
        switchView3 = (SwitchViewS) findViewById(R.id.diding_tb3);
        switchView4 = (SwitchViewS) findViewById(R.id.diding_tb4);
        dropCountText = (TextView) findViewById(R.id.drop_count_text);
        runningMsgText = (TextView) findViewById(R.id.running_show_msg);
        doseText1 = (TextView) findViewById(R.id.c1_et);
        doseText2 = (TextView) findViewById(R.id.c2_et);
        doseText3 = (TextView) findViewById(R.id.c3_et);
        doseText4 = (TextView) findViewById(R.id.c4_et);
        dropDays1 = (TextView) findViewById(R.id.chan_1);
        dropDays2 = (TextView) findViewById(R.id.chan_2);
        dropDays3 = (TextView) findViewById(R.id.chan_3);
        dropDays4 = (TextView) findViewById(R.id.chan_4);
        channelLabel1 = (TextView) findViewById(R.id.channel_1);
        channelLabel2 = (TextView) findViewById(R.id.channel_2);
        channelLabel3 = (TextView) findViewById(R.id.channel_3);
        channelLabel4 = (TextView) findViewById(R.id.channel_4);
        channelTitle1 = (TextView) findViewById(R.id.channel_11);
        channelTitle2 = (TextView) findViewById(R.id.channel_22);
        channelTitle3 = (TextView) findViewById(R.id.channel_33);
        channelTitle4 = (TextView) findViewById(R.id.channel_44);
        restDayLabel1 = (TextView) findViewById(R.id.restforday1);
        restDayLabel2 = (TextView) findViewById(R.id.restforday2);
        restDayLabel3 = (TextView) findViewById(R.id.restforday3);
        restDayLabel4 = (TextView) findViewById(R.id.restforday4);
        laterDayLabel1 = (TextView) findViewById(R.id.daylater1);
        laterDayLabel2 = (TextView) findViewById(R.id.daylater2);
        laterDayLabel3 = (TextView) findViewById(R.id.daylater3);
        laterDayLabel4 = (TextView) findViewById(R.id.daylater4);
        availableLabel1 = (TextView) findViewById(R.id.keyong1);
        availableLabel2 = (TextView) findViewById(R.id.keyong2);
        availableLabel3 = (TextView) findViewById(R.id.keyong3);
        availableLabel4 = (TextView) findViewById(R.id.keyong4);
        unitLabel1 = (TextView) findViewById(R.id.tian1);
        unitLabel2 = (TextView) findViewById(R.id.tian2);
        unitLabel3 = (TextView) findViewById(R.id.tian3);
        unitLabel4 = (TextView) findViewById(R.id.tian4);
        progressBar1 = (TextRoundCornerProgressBar) findViewById(R.id.pro1);
        progressBar2 = (TextRoundCornerProgressBar) findViewById(R.id.pro2);
        progressBar3 = (TextRoundCornerProgressBar) findViewById(R.id.pro3);
        progressBar4 = (TextRoundCornerProgressBar) findViewById(R.id.pro4);
        autoLayout = (LinearLayout) findViewById(R.id.auto_ly);
        manualLayout = (LinearLayout) findViewById(R.id.manual_ly);
        runningLayout = (LinearLayout) findViewById(R.id.running_ly);
        microLayout = (LinearLayout) findViewById(R.id.micro_ly);
        freqLayout1 = (LinearLayout) findViewById(R.id.ly_fre1);
        freqLayout2 = (LinearLayout) findViewById(R.id.ly_fre2);
        freqLayout3 = (LinearLayout) findViewById(R.id.ly_fre3);
        freqLayout4 = (LinearLayout) findViewById(R.id.ly_fre4);
        extraLayout1 = (LinearLayout) findViewById(R.id.ly_yy1);
        extraLayout2 = (LinearLayout) findViewById(R.id.ly_yy2);
        extraLayout3 = (LinearLayout) findViewById(R.id.ly_yy3);
        extraLayout4 = (LinearLayout) findViewById(R.id.ly_yy4);


        // This only ever sets the radio visible, so below 50 it keeps whatever visibility the
        // layout gives it.
        if (homeDidingS.deviceVersion[3] >= 50) {
            microModeRadio.setVisibility(View.VISIBLE);
        }
        // The frequency rows and extra rows follow per-device boolean preferences that default to
        // hidden; refreshAllViews applies the same rule again.
        if (searchDevices.prefs.getBoolean(deviceId + ":iffre", false)) {
            freqLayout1.setVisibility(View.VISIBLE);
            freqLayout2.setVisibility(View.VISIBLE);
            freqLayout3.setVisibility(View.VISIBLE);
            freqLayout4.setVisibility(View.VISIBLE);
        } else {
            freqLayout1.setVisibility(View.GONE);
            freqLayout2.setVisibility(View.GONE);
            freqLayout3.setVisibility(View.GONE);
            freqLayout4.setVisibility(View.GONE);
        }


        if (searchDevices.prefs.getBoolean(deviceId + ":ifyy", false)) {
            extraLayout1.setVisibility(View.VISIBLE);
            extraLayout2.setVisibility(View.VISIBLE);
            extraLayout3.setVisibility(View.VISIBLE);
            extraLayout4.setVisibility(View.VISIBLE);
        } else {
            extraLayout1.setVisibility(View.GONE);
            extraLayout2.setVisibility(View.GONE);
            extraLayout3.setVisibility(View.GONE);
            extraLayout4.setVisibility(View.GONE);
        }

        channelPercents[0] = 0;
        channelPercents[1] = 20;
        channelPercents[2] = 40;
        channelPercents[3] = 30;

        // Targets stay at 0 until updateRestRates fills them, so any nonzero use shows "lack"
        // until then, because use is greater than target.
        restTargets[0] = 0.0F;
        restTargets[1] = 0.0F;
        restTargets[2] = 0.0F;
        restTargets[3] = 0.0F;
        // Each per-channel button sends an 'O','d' frame whose third byte is the channel index
        // 0–3, followed by zero bytes up to eight. The same tempButton variable is reused to wire
        // the next group of buttons.
        Button tempButton = (Button) findViewById(R.id.c1_drop_1);
        tempButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                SocketClient.sendPaddedBytes(new byte[]{'O', 'd', 0, 0, 0, 0, 0, 0});

            }
        });
        tempButton = (Button) findViewById(R.id.c2_drop_1);
        tempButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                SocketClient.sendPaddedBytes(new byte[]{'O', 'd', 1, 0, 0, 0, 0, 0});

            }
        });
        tempButton = (Button) findViewById(R.id.c3_drop_1);
        tempButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                SocketClient.sendPaddedBytes(new byte[]{'O', 'd', 2, 0, 0, 0, 0, 0});

            }
        });
        tempButton = (Button) findViewById(R.id.c4_drop_1);
        tempButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                SocketClient.sendPaddedBytes(new byte[]{'O', 'd', 3, 0, 0, 0, 0, 0});

            }
        });

        // The next four buttons send 'O','m' with the channel index, in the same eight-byte layout
        // as the group above.
        tempButton = (Button) findViewById(R.id.c1_mlbt_m);
        tempButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                SocketClient.sendPaddedBytes(new byte[]{'O', 'm', 0, 0, 0, 0, 0, 0});

            }
        });
        tempButton = (Button) findViewById(R.id.c2_mlbt_m);
        tempButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                SocketClient.sendPaddedBytes(new byte[]{'O', 'm', 1, 0, 0, 0, 0, 0});

            }
        });
        tempButton = (Button) findViewById(R.id.c3_mlbt_m);
        tempButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SocketClient.sendPaddedBytes(new byte[]{'O', 'm', 2, 0, 0, 0, 0, 0});
            }
        });
        tempButton = (Button) findViewById(R.id.c4_mlbt_m);
        tempButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SocketClient.sendPaddedBytes(new byte[]{'O', 'm', 3, 0, 0, 0, 0, 0});
            }
        });
        // These four send 'O','p' with the channel index 0–3.
        tempButton = (Button) findViewById(R.id.c1_paikong_m);
        tempButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SocketClient.sendPaddedBytes(new byte[]{'O', 'p', 0, 0, 0, 0, 0, 0});
            }
        });
        tempButton = (Button) findViewById(R.id.c2_paikong_m);
        tempButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SocketClient.sendPaddedBytes(new byte[]{'O', 'p', 1, 0, 0, 0, 0, 0});
            }
        });
        tempButton = (Button) findViewById(R.id.c3_paikong_m);
        tempButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SocketClient.sendPaddedBytes(new byte[]{'O', 'p', 2, 0, 0, 0, 0, 0});
            }
        });
        tempButton = (Button) findViewById(R.id.c4_paikong_m);
        tempButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SocketClient.sendPaddedBytes(new byte[]{'O', 'p', 3, 0, 0, 0, 0, 0});
            }
        });
        // A long press opens a rename dialog filled with the current name. OK commits deviceId +
        // ":RenameMsg1" synchronously and updates both the label and the title, so the two views
        // show the same name. The listener returns false, so the long press is not marked as
        // consumed.
        channelLabel1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(homeDidingS.this);

                final EditText editText = new EditText(homeDidingS.this);
                builder.setView(editText);
                editText.setGravity(Gravity.CENTER);
                editText.setText(getChannelName(1) + "");
                editText.setTextColor(-16537100);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        searchDevices.prefsEditor.putString(deviceId + ":RenameMsg1", editText.getText().toString());
                        searchDevices.prefsEditor.commit();
                        channelLabel1.setText(editText.getText().toString());
                        channelTitle1.setText(editText.getText().toString());
                    }
                });

                AlertDialog dlg = builder.create();
                dlg.show();
                return false;
            }
        });

        // The same rename dialog for channel 2, writing ":RenameMsg2" and updating channelLabel2
        // and channelTitle2 together.
        channelLabel2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(homeDidingS.this);

                final EditText editText = new EditText(homeDidingS.this);
                builder.setView(editText);
                editText.setGravity(Gravity.CENTER);
                editText.setText(getChannelName(2) + "");
                editText.setTextColor(-16537100);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        searchDevices.prefsEditor.putString(deviceId + ":RenameMsg2", editText.getText().toString());
                        searchDevices.prefsEditor.commit();
                        channelLabel2.setText(editText.getText().toString());
                        channelTitle2.setText(editText.getText().toString());
                    }
                });

                AlertDialog dlg = builder.create();
                dlg.show();
                return false;
            }
        });
        // The same rename dialog for channel 3, under key ":RenameMsg3".
        channelLabel3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(homeDidingS.this);

                final EditText editText = new EditText(homeDidingS.this);
                builder.setView(editText);
                editText.setGravity(Gravity.CENTER);
                editText.setText(getChannelName(3) + "");
                editText.setTextColor(-16537100);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        searchDevices.prefsEditor.putString(deviceId + ":RenameMsg3", editText.getText().toString());
                        searchDevices.prefsEditor.commit();
                        channelLabel3.setText(editText.getText().toString());
                        channelTitle3.setText(editText.getText().toString());
                    }
                });

                AlertDialog dlg = builder.create();
                dlg.show();
                return false;
            }
        });
        // The same rename dialog for channel 4, under key ":RenameMsg4".
        channelLabel4.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(homeDidingS.this);

                final EditText editText = new EditText(homeDidingS.this);
                builder.setView(editText);
                editText.setGravity(Gravity.CENTER);
                editText.setText(getChannelName(4) + "");
                editText.setTextColor(-16537100);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        searchDevices.prefsEditor.putString(deviceId + ":RenameMsg4", editText.getText().toString());
                        searchDevices.prefsEditor.commit();
                        channelLabel4.setText(editText.getText().toString());
                        channelTitle4.setText(editText.getText().toString());
                    }
                });

                AlertDialog dlg = builder.create();
                dlg.show();
                return false;
            }
        });
        // The titles open the same rename dialogs as the labels and write the same keys, so a
        // rename made from either view updates both; the next three listeners do this for channels
        // 2 to 4.
        channelTitle1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(homeDidingS.this);

                final EditText editText = new EditText(homeDidingS.this);
                builder.setView(editText);
                editText.setGravity(Gravity.CENTER);
                editText.setText(getChannelName(1) + "");
                editText.setTextColor(-16537100);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        searchDevices.prefsEditor.putString(deviceId + ":RenameMsg1", editText.getText().toString());
                        searchDevices.prefsEditor.commit();
                        channelTitle1.setText(editText.getText().toString());
                        channelLabel1.setText(editText.getText().toString());
                    }
                });

                AlertDialog dlg = builder.create();
                dlg.show();
                return false;
            }
        });

        channelTitle2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(homeDidingS.this);

                final EditText editText = new EditText(homeDidingS.this);
                builder.setView(editText);
                editText.setGravity(Gravity.CENTER);
                editText.setText(getChannelName(2) + "");
                editText.setTextColor(-16537100);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        searchDevices.prefsEditor.putString(deviceId + ":RenameMsg2", editText.getText().toString());
                        searchDevices.prefsEditor.commit();
                        channelTitle2.setText(editText.getText().toString());
                        channelLabel2.setText(editText.getText().toString());
                    }
                });

                AlertDialog dlg = builder.create();
                dlg.show();
                return false;
            }
        });
        channelTitle3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(homeDidingS.this);

                final EditText editText = new EditText(homeDidingS.this);
                builder.setView(editText);
                editText.setGravity(Gravity.CENTER);
                editText.setText(getChannelName(3) + "");
                editText.setTextColor(-16537100);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        searchDevices.prefsEditor.putString(deviceId + ":RenameMsg3", editText.getText().toString());
                        searchDevices.prefsEditor.commit();
                        channelTitle3.setText(editText.getText().toString());
                        channelLabel3.setText(editText.getText().toString());
                    }
                });

                AlertDialog dlg = builder.create();
                dlg.show();
                return false;
            }
        });
        channelTitle4.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(homeDidingS.this);

                final EditText editText = new EditText(homeDidingS.this);
                builder.setView(editText);
                editText.setGravity(Gravity.CENTER);
                editText.setText(getChannelName(4) + "");
                editText.setTextColor(-16537100);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        searchDevices.prefsEditor.putString(deviceId + ":RenameMsg4", editText.getText().toString());
                        searchDevices.prefsEditor.commit();
                        channelTitle4.setText(editText.getText().toString());
                        channelLabel4.setText(editText.getText().toString());
                    }
                });

                AlertDialog dlg = builder.create();
                dlg.show();
                return false;
            }
        });
        // Shows the running panel and sets refreshNeeded, so the next refreshRunningView copies
        // the device values into the edit fields. It then sends 'M','d',2 and, 1 s later, 'R','r';
        // the pause runs on the UI thread inside the click.
        runningModeRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setMode(2);

                mode = 2;
                refreshNeeded = true;
                SocketClient.sendPaddedBytes(new byte[]{'M', 'd', 2, 0, 0, 0, 0, 0});
                modeChanged = true;


                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                SocketClient.sendPaddedBytes(new byte[]{'R', 'r', 0, 0, 0, 0, 0, 0});
            }
        });
        // Switches to manual: it sends 'M','d',0 and, 100 ms later, 'R','d'; onBackPressed and the
        // back icon then ask before leaving.
        manualModeRadio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                setMode(0);

                mode = 0;

                SocketClient.sendPaddedBytes(new byte[]{'M', 'd', 0, 0, 0, 0, 0, 0});
                modeChanged = true;
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                SocketClient.sendPaddedBytes(new byte[]{'R', 'd', 0, 0, 0, 0, 0, 0});

            }
        });
        // Only when warnOnManual is set, a long press asks for confirmation. OK sends 'P','c',
        // sets pendingMode to 3 and sets forceManualSet. Returning false leaves the long press
        // unconsumed.
        manualModeRadio.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                if (warnOnManual) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(homeDidingS.this);
                    builder.setIcon(R.drawable.openwarn);
                    builder.setMessage("");
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SocketClient.sendPaddedBytes(new byte[]{'P', 'c', 0, 0, 0, 0, 0, 0});
                            pendingMode = 3;
                            forceManualSet = true;
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }
                return false;
            }
        });
        // Shows the micro panel and sends 'M','d',3, but stores 0 in mode, so refreshMode and the
        // back handlers treat this state like manual.
        microModeRadio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                setMode(3);

                mode = 0;

                SocketClient.sendPaddedBytes(new byte[]{'M', 'd', 3, 0, 0, 0, 0, 0});
                modeChanged = true;
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                SocketClient.sendPaddedBytes(new byte[]{'R', 'd', 0, 0, 0, 0, 0, 0});

            }
        });
        // Switches to auto with 'M','d',1 and, after 500 ms, posts sendcheck 1 to commandHandler,
        // which starts sendStartupCommands on its own thread.
        autoModeRadio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                setMode(1);

                mode = 1;
                SocketClient.sendPaddedBytes(new byte[]{'M', 'd', 1, 0, 0, 0, 0, 0});
                modeChanged = true;
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putInt("sendcheck", 1);
                msg.setData(b);
                commandHandler.sendMessage(msg);

            }
        });
        // The drawable is read once here; if it is Animatable, every tap restarts its animation.
        Drawable updateDrawable = updateTimeImage.getDrawable();
        updateTimeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                nowTime.setToNow();
                // Devices with version byte 3 at 30 or above get a 10-byte frame: three header
                // bytes, then hour, minute, second, day of month, month, and the year split into
                // two bytes. Time.month counts from 0, hence the + 1. A four-digit year abcd is
                // sent as cd and then ab. Older devices get only 't' with hour and minute.
                if (homeDidingS.deviceVersion[3] >= 30) {
                    byte[] msgBuffer = new byte[10];
                    msgBuffer[0] = 'T';
                    msgBuffer[1] = 'S';
                    msgBuffer[2] = 'I';
                    msgBuffer[3] = (byte) nowTime.hour;
                    msgBuffer[4] = (byte) nowTime.minute;
                    msgBuffer[5] = (byte) nowTime.second;
                    msgBuffer[6] = (byte) nowTime.monthDay;
                    msgBuffer[7] = (byte) (nowTime.month + 1);
                    msgBuffer[8] = (byte) (nowTime.year % 100);
                    msgBuffer[9] = (byte) (nowTime.year / 100);
                    deviceClient.sendFrame(msgBuffer, 5);
                } else {
                    SocketClient.sendPaddedBytes(new byte[]{'t', (byte) nowTime.hour, (byte) nowTime.minute, 0, 0, 0, 0, 0});
                }
                if (updateDrawable instanceof Animatable) {
                    ((Animatable) updateDrawable).start();
                }
                // Repaints every channel after the sync with the values currently held.
                refreshAllViews();
            }
        });
        // Always sends the short 't' frame with hour and minute, whatever the device version.
        calibrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                nowTime.setToNow();

                SocketClient.sendPaddedBytes(new byte[]{'t', (byte) nowTime.hour, (byte) nowTime.minute, 0, 0, 0, 0, 0});
            }
        });
        // Opens listActivityS with the fade3 and hold3 transition animations.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(homeDidingS.this, listActivityS.class);
                startActivity(intent);
                homeDidingS.this.overridePendingTransition(R.anim.fade3, R.anim.hold3);

            }
        });
        // Turning switch 1 off sends 'P','o',0,0 at once. Turning it on shows the switch open
        // first and asks for confirmation, and only OK sends 'P','o',0,1. Cancel and the back key
        // set the switch back without sending. Outside taps cannot close the dialog, because that
        // would skip the revert. onKey returns false, so the dialog still handles back itself.
        switchView1.setOnStateChangedListener(new SwitchViewS.OnStateChangedListener() {
            @Override
            public void toggleToOff(View view) {
                homeDidingS.switchView1.toggleSwitch(false);
                SocketClient.sendPaddedBytes(new byte[]{'P', 'o', 0, 0, 0, 0, 0, 0});
            }

            @Override
            public void toggleToOn(View view) {
                homeDidingS.switchView1.toggleSwitch(true);
                AlertDialog.Builder builder = new AlertDialog.Builder(homeDidingS.this);
                // The confirmation text depends on the same ":ifyy" preference that shows the
                // extra rows.
                builder.setMessage(searchDevices.prefs.getBoolean(deviceId + ":ifyy", false) ? R.string.open_tip2 : R.string.open_tip);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        homeDidingS.switchView1.toggleSwitch(false);
                    }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SocketClient.sendPaddedBytes(new byte[]{'P', 'o', 0, 1, 0, 0, 0, 0});
                    }
                });

                AlertDialog dlg = builder.create();
                dlg.show();
                dlg.setCanceledOnTouchOutside(false);
                dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            homeDidingS.switchView1.toggleSwitch(false);
                        }
                        return false;
                    }
                });
            }
        });
        // The same off-at-once, confirm-to-open logic for channel 2, with index 1 in the frame.
        switchView2.setOnStateChangedListener(new SwitchViewS.OnStateChangedListener() {
            @Override
            public void toggleToOff(View view) {
                homeDidingS.switchView2.toggleSwitch(false);
                SocketClient.sendPaddedBytes(new byte[]{'P', 'o', 1, 0, 0, 0, 0, 0});
            }

            @Override
            public void toggleToOn(View view) {
                homeDidingS.switchView2.toggleSwitch(true);
                AlertDialog.Builder builder = new AlertDialog.Builder(homeDidingS.this);
                builder.setMessage(searchDevices.prefs.getBoolean(deviceId + ":ifyy", false) ? R.string.open_tip2 : R.string.open_tip);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        homeDidingS.switchView2.toggleSwitch(false);
                    }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SocketClient.sendPaddedBytes(new byte[]{'P', 'o', 1, 1, 0, 0, 0, 0});
                    }
                });

                AlertDialog dlg = builder.create();
                dlg.show();
                dlg.setCanceledOnTouchOutside(false);
                dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            homeDidingS.switchView2.toggleSwitch(false);
                        }
                        return false;
                    }
                });
            }
        });
        // The same logic for channel 3, with index 2.
        switchView3.setOnStateChangedListener(new SwitchViewS.OnStateChangedListener() {
            @Override
            public void toggleToOff(View view) {

                homeDidingS.switchView3.toggleSwitch(false);
                SocketClient.sendPaddedBytes(new byte[]{'P', 'o', 2, 0, 0, 0, 0, 0});
            }

            @Override
            public void toggleToOn(View view) {

                homeDidingS.switchView3.toggleSwitch(true);
                AlertDialog.Builder builder = new AlertDialog.Builder(homeDidingS.this);
                builder.setMessage(searchDevices.prefs.getBoolean(deviceId + ":ifyy", false) ? R.string.open_tip2 : R.string.open_tip);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        homeDidingS.switchView3.toggleSwitch(false);
                    }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SocketClient.sendPaddedBytes(new byte[]{'P', 'o', 2, 1, 0, 0, 0, 0});
                    }
                });

                AlertDialog dlg = builder.create();
                dlg.show();
                dlg.setCanceledOnTouchOutside(false);
                dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            homeDidingS.switchView3.toggleSwitch(false);
                        }
                        return false;
                    }
                });
            }
        });
        // The same logic for channel 4, with index 3.
        switchView4.setOnStateChangedListener(new SwitchViewS.OnStateChangedListener() {
            @Override
            public void toggleToOff(View view) {
                homeDidingS.switchView4.toggleSwitch(false);
                SocketClient.sendPaddedBytes(new byte[]{'P', 'o', 3, 0, 0, 0, 0, 0});
            }

            @Override
            public void toggleToOn(View view) {

                homeDidingS.switchView4.toggleSwitch(true);
                AlertDialog.Builder builder = new AlertDialog.Builder(homeDidingS.this);
                builder.setMessage(searchDevices.prefs.getBoolean(deviceId + ":ifyy", false) ? R.string.open_tip2 : R.string.open_tip);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        homeDidingS.switchView4.toggleSwitch(false);
                    }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SocketClient.sendPaddedBytes(new byte[]{'P', 'o', 3, 1, 0, 0, 0, 0});

                    }
                });

                AlertDialog dlg = builder.create();
                dlg.show();
                dlg.setCanceledOnTouchOutside(false);
                dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            homeDidingS.switchView4.toggleSwitch(false);
                        }
                        return false;
                    }
                });
            }
        });
        // Mirrors onBackPressed but adds the warning icon to the manual-mode confirmation.
        backImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mode == 0) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(homeDidingS.this);
                    builder.setIcon(R.drawable.openwarn);
                    builder.setMessage(R.string.return_tip);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            finish();

                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    builder.show();


                } else {

                    finish();
                }
            }
        });
        setFluxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                View layout = getLayoutInflater().inflate(R.layout.diding_setflux, null);
                TextView tv1 = (TextView) layout.findViewById(R.id.tv1);
                TextView tv2 = (TextView) layout.findViewById(R.id.tv2);
                TextView tv3 = (TextView) layout.findViewById(R.id.tv3);
                TextView tv4 = (TextView) layout.findViewById(R.id.tv4);
                myEditText edit1 = (myEditText) layout.findViewById(R.id.etwd1);
                myEditText edit2 = (myEditText) layout.findViewById(R.id.etwd2);
                myEditText edit3 = (myEditText) layout.findViewById(R.id.etwd3);
                myEditText edit4 = (myEditText) layout.findViewById(R.id.etwd4);
                float fleR;
                // Newer devices (version byte 3 above 5) accept amounts up to 5000; older ones up
                // to 255, which fits the unsigned byte of the old 'S' frame.
                if (homeDidingS.deviceVersion[3] > 5) {
                    fleR = 5000;
                } else {
                    fleR = 255;
                }
                edit1.setRange(0, fleR);
                edit2.setRange(0, fleR);
                edit3.setRange(0, fleR);
                edit4.setRange(0, fleR);

                Button but = (Button) layout.findViewById(R.id.setflux_save);

                tv1.setText(getChannelName(1));
                tv2.setText(getChannelName(2));
                tv3.setText(getChannelName(3));
                tv4.setText(getChannelName(4));

                // Fields start from the current amounts, for example whole 12 and hundredths 5
                // shown as "12.05".
                edit1.setText(doseIntParts[0] + "." + formatTwoDigits(doseFracParts[0]));
                edit2.setText(doseIntParts[1] + "." + formatTwoDigits(doseFracParts[1]));
                edit3.setText(doseIntParts[2] + "." + formatTwoDigits(doseFracParts[2]));
                edit4.setText(doseIntParts[3] + "." + formatTwoDigits(doseFracParts[3]));

                edit1.setFocusable(true);
                edit1.setFocusableInTouchMode(true);
                edit1.requestFocus();
                AlertDialog.Builder builder = new AlertDialog.Builder(homeDidingS.this);
                builder.setView(layout);
                final AlertDialog dialog = builder.create();
                dialog.show();


                but.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {

                        // Each entry is split into whole units and hundredths, so 2.5 gives
                        // fluxInt 2 and fluxDec 250 - 200 = 50. The results go into the static
                        // flux fields.
                        fluxInt1 = (int) Math.floor(edit1.getEditText());
                        fluxInt2 = (int) Math.floor(edit2.getEditText());
                        fluxInt3 = (int) Math.floor(edit3.getEditText());
                        fluxInt4 = (int) Math.floor(edit4.getEditText());
                        fluxDec1 = (int) ((edit1.getEditText() * 100) - (fluxInt1 * 100));
                        fluxDec2 = (int) ((edit2.getEditText() * 100) - (fluxInt2 * 100));
                        fluxDec3 = (int) ((edit3.getEditText() * 100) - (fluxInt3 * 100));
                        fluxDec4 = (int) ((edit4.getEditText() * 100) - (fluxInt4 * 100));
                        System.out.println("" + fluxDec1 + "" + edit1.getEditText());
                        // When version byte 2 is 5, channels 2–4 are forced to zero and only
                        // channel 1's amount is kept.
                        if (homeDidingS.deviceVersion[2] == 5) {
                            fluxInt2 = 0;
                            fluxInt3 = 0;
                            fluxInt4 = 0;
                            fluxDec2 = 0;
                            fluxDec3 = 0;
                            fluxDec4 = 0;
                        }
                        // Newer devices are updated through deviceClient.sendStatus. Older ones
                        // get an 'S' frame with the four whole parts and, 200 ms later, an 's'
                        // frame with the four hundredths. The dialog closes in both cases.
                        if (homeDidingS.deviceVersion[3] > 5) {
                            deviceClient.sendStatus();
                        } else {

                            SocketClient.sendPaddedBytes(new byte[]{'S', (byte) fluxInt1, (byte) fluxInt2, (byte) fluxInt3, (byte) fluxInt4, 0, 0, 0});
                            try {
                                Thread.sleep(200L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            SocketClient.sendPaddedBytes(new byte[]{'s', (byte) fluxDec1, (byte) fluxDec2, (byte) fluxDec3, (byte) fluxDec4, 0, 0, 0});
                        }
                        dialog.dismiss();
                    }
                });
            }
        });


        // Each amount button's tag holds its channel index 0–3. doseClickListener reads it to
        // choose the name (tag + 1) and the channel byte of the frame.
        mlButton1.setTag(0);
        // Local listener class shared by the four amount buttons. It shows two pickers, whole
        // 0–255 and hundredths 0–99, with the hundredths labelled "00" to "99".
        class doseClickListener implements View.OnClickListener {

            @Override
            public void onClick(final View v) {

                View layout = getLayoutInflater().inflate(R.layout.diding_ml2, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(homeDidingS.this);
                builder.setView(layout);
                ((TextView) layout.findViewById(R.id.channel_ml)).setText(getChannelName((int) v.getTag() + 1));
                final NumberPicker np1 = (NumberPicker) layout.findViewById(R.id.int_ml1);
                np1.setMinValue(0);
                np1.setMaxValue(255);
                final NumberPicker np2 = (NumberPicker) layout.findViewById(R.id.dec_ml1);
                np2.setMinValue(0);
                np2.setMaxValue(99);

                // The label array has one entry per value 0–99, as setDisplayedValues needs for
                // the picker's range; values below 10 get a leading zero.
                String[] np2_texts = new String[100];
                for (int i = 0; i < 10; i++) {
                    np2_texts[i] = "0" + i;
                }
                for (int i = 10; i < 100; i++) {
                    np2_texts[i] = "" + i;
                }
                np2.setDisplayedValues(np2_texts);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // clearFocus makes a picker commit a value typed into its text field, so
                        // getValue below reads what the user entered.
                        np1.clearFocus();
                        np2.clearFocus();
                        // channel index, whole and decimal part of the amount
                        switch ((int) v.getTag()) {
                            case 0:
                                // A whole part above 127 turns negative as a Java byte but keeps
                                // its bit pattern; for example 200 is sent as the byte 0xC8.
                                SocketClient.sendPaddedBytes(new byte[]{109, 0, (byte) np1.getValue(), (byte) np2.getValue(), 0, 0, 0, 0});
                                break;
                            case 1:
                                SocketClient.sendPaddedBytes(new byte[]{109, 1, (byte) np1.getValue(), (byte) np2.getValue(), 0, 0, 0, 0});
                                break;
                            case 2:
                                SocketClient.sendPaddedBytes(new byte[]{109, 2, (byte) np1.getValue(), (byte) np2.getValue(), 0, 0, 0, 0});
                                break;
                            case 3:
                                SocketClient.sendPaddedBytes(new byte[]{109, 3, (byte) np1.getValue(), (byte) np2.getValue(), 0, 0, 0, 0});
                                break;
                        }
                    }
                });
                AlertDialog dlg = builder.create();
                dlg.show();
            }
        }
        ;
        mlButton1.setOnClickListener(new doseClickListener());
        mlButton2.setTag(1);
        mlButton2.setOnClickListener(new doseClickListener());
        mlButton3.setTag(2);
        mlButton3.setOnClickListener(new doseClickListener());
        mlButton4.setTag(3);
        mlButton4.setOnClickListener(new doseClickListener());
        // A single message can carry both keys. getInt returns 0 when "sendcheck" is absent, and
        // the null check is needed because a switch on a null String throws. Unknown "update"
        // values are ignored.
        commandHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                super.handleMessage(msg);
                Bundle b = msg.getData();
                int sendCheck = b.getInt("sendcheck");
                String update = b.getString("update");

                if (sendCheck == 1) {
                    homeDidingS.sendStartupCommands();
                }
                if (update != null) {
                    switch (update) {
                        case "UIRunning":
                            updateRunningMessage();
                            break;
                        case "getRest":
                            updateRestRates();
                            break;
                        case "flash":
                            updateStatusMessage();
                            break;
                        case "UIflash":
                            refreshAllViews();
                            break;
                        case "UIRunningALL":
                            refreshRunningView();
                            break;
                    }
                }

            }


        };

        // pollScheduled records the posted heartbeat, so onResume does not post a second chain.
        if (!previewMode) {
            pollHandler.postDelayed(heartbeatTask, 2000);
            pollScheduled = true;
        }


    }

    /**
     * Builds the running-mode text from the interval and amount, then adds a status. With interval
     * 30 and next 30 it adds "running", with next 0 "in one minute", and with next 12 "in next 12
     * minute". An interval of 0 replaces the whole text with "no duty".
     */
    public void updateRunningMessage() {
        String runningMessage = getResources().getString(R.string.iinterval) + " " + getResources().getString(R.string.mode) + "\r\n\r\n" + getResources().getString(R.string.mei) + " " + mlPerMinute + " " + getResources().getString(R.string.minute) + " " + getResources().getString(R.string.drip) + " " + (("") + (dripWhole) + "." + (dripFraction >= 10 ? "" : "0") + dripFraction) + "";

        runningMessage = (minutesUntilNext == mlPerMinute && mlPerMinute != 0) ? (runningMessage + getResources().getString(R.string.running) + ".") : ((minutesUntilNext == 0 && mlPerMinute != 0) ? (runningMessage + getResources().getString(R.string.in_one_minute) + ".") : ((mlPerMinute == 0) ? (getResources().getString(R.string.no_duty) + ".") : (runningMessage + getResources().getString(R.string.in_next) + " " + minutesUntilNext + " " + getResources().getString(R.string.minute) + ".")));

        // A nonzero countdown with a zero interval sends 'R','r' to request the running values
        // again.
        if (minutesUntilNext != 0 && mlPerMinute == 0) {
            SocketClient.sendPaddedBytes(new byte[]{'R', 'r', 0, 0, 0, 0, 0, 0});
        }
        runningMsgText.setText(runningMessage + "\r\n");

    }

    /**
     * The message is rebuilt on every call, but the edit fields are filled only once after
     * refreshNeeded is set, so later refreshes do not overwrite what the user is typing.
     */
    public void refreshRunningView() {
        updateRunningMessage();
        if (refreshNeeded) {
            refreshNeeded = false;
            perMinuteEdit.setText("" + mlPerMinute);
            valueEdit.setText("" + (("") + (dripWhole) + "." + (dripFraction <= 9 ? "0" : "") + dripFraction));
        }

    }

    /**
     * Refreshes the names, the progress bars (target, stored ":RestN" maximum, current amount),
     * the day labels, the rest-day labels and the preference-driven rows. updateRestProgress at
     * the end draws the bars again with the same values.
     */
    public void refreshAllViews() {
        channelLabel1.setText(getChannelName(1));
        channelLabel2.setText(getChannelName(2));
        channelLabel3.setText(getChannelName(3));
        channelLabel4.setText(getChannelName(4));

        channelTitle1.setText(getChannelName(1));
        channelTitle2.setText(getChannelName(2));
        channelTitle3.setText(getChannelName(3));
        channelTitle4.setText(getChannelName(4));
        float manual1 = searchDevices.prefs.getFloat(deviceId + ":Rest1", (float) 0);
        float manual2 = searchDevices.prefs.getFloat(deviceId + ":Rest2", (float) 0);
        float manual3 = searchDevices.prefs.getFloat(deviceId + ":Rest3", (float) 0);
        float manual4 = searchDevices.prefs.getFloat(deviceId + ":Rest4", (float) 0);
        // Whole and hundredths are combined before dividing, so 3 and 5 give 305 / 100 = 3.05.
        float used1 = (float) (doseIntParts[0] * 100 + doseFracParts[0]) / 100;
        float used2 = (float) (doseIntParts[1] * 100 + doseFracParts[1]) / 100;
        float used3 = (float) (doseIntParts[2] * 100 + doseFracParts[2]) / 100;
        float used4 = (float) (doseIntParts[3] * 100 + doseFracParts[3]) / 100;
        updateProgressBar(progressBar1, restTargets[0], manual1, used1);
        updateProgressBar(progressBar2, restTargets[1], manual2, used2);
        updateProgressBar(progressBar3, restTargets[2], manual3, used3);
        updateProgressBar(progressBar4, restTargets[3], manual4, used4);

        if (dayCounts[0] == 0) {
            dropDays1.setText(R.string.today);
            laterDayLabel1.setVisibility(View.GONE);
        } else {
            dropDays1.setText("" + dayCounts[0]);
            laterDayLabel1.setVisibility(View.VISIBLE);
        }
        if (dayCounts[1] == 0) {
            dropDays2.setText(R.string.today);
            laterDayLabel2.setVisibility(View.GONE);
        } else {
            dropDays2.setText("" + dayCounts[1]);
            laterDayLabel2.setVisibility(View.VISIBLE);
        }
        if (dayCounts[2] == 0) {
            dropDays3.setText(R.string.today);
            laterDayLabel3.setVisibility(View.GONE);
        } else {
            dropDays3.setText("" + dayCounts[2]);
            laterDayLabel3.setVisibility(View.VISIBLE);
        }
        if (dayCounts[3] == 0) {
            dropDays4.setText(R.string.today);
            laterDayLabel4.setVisibility(View.GONE);
        } else {
            dropDays4.setText("" + dayCounts[3]);
            laterDayLabel4.setVisibility(View.VISIBLE);
        }
        updateRestProgress();
        if (searchDevices.prefs.getBoolean(deviceId + ":iffre", false)) {
            freqLayout1.setVisibility(View.VISIBLE);
            freqLayout2.setVisibility(View.VISIBLE);
            freqLayout3.setVisibility(View.VISIBLE);
            freqLayout4.setVisibility(View.VISIBLE);
        } else {
            freqLayout1.setVisibility(View.GONE);
            freqLayout2.setVisibility(View.GONE);
            freqLayout3.setVisibility(View.GONE);
            freqLayout4.setVisibility(View.GONE);
        }
        if (searchDevices.prefs.getBoolean(deviceId + ":ifyy", false)) {
            extraLayout1.setVisibility(View.VISIBLE);
            extraLayout2.setVisibility(View.VISIBLE);
            extraLayout3.setVisibility(View.VISIBLE);
            extraLayout4.setVisibility(View.VISIBLE);
        } else {
            extraLayout1.setVisibility(View.GONE);
            extraLayout2.setVisibility(View.GONE);
            extraLayout3.setVisibility(View.GONE);
            extraLayout4.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the amount texts and rest labels, then collects warning lines. The dialog appears
     * only when sensorState is 3 and optimizeDisabled is false; lines collected in any other case
     * are dropped.
     */
    public void updateStatusMessage() {
        doseText1.setText(doseIntParts[0] + "." + formatTwoDigits(doseFracParts[0]));
        doseText2.setText(doseIntParts[1] + "." + formatTwoDigits(doseFracParts[1]));
        doseText3.setText(doseIntParts[2] + "." + formatTwoDigits(doseFracParts[2]));
        doseText4.setText(doseIntParts[3] + "." + formatTwoDigits(doseFracParts[3]));
        updateRestProgress();
        String warnMsg = "";
        if (warnLevel >= 5) {
            warnMsg += ("") + "检测到可能出现虹吸;\n";
        }
        if (statusCode == 3) {
            warnMsg += ("");
        }
        // Copying targetStatus into currentStatus right after a difference is found means each
        // change is handled once and not again on later calls.
        for (byte i = 0; i < 4; i++) {
            if (currentStatus[i] != targetStatus[i]) {
                currentStatus[i] = targetStatus[i];
                if (statusFlags[i] == 3) {
                    warnMsg += ("") + (i + 1) + "" + "";
                }
            }
        }
        if (sensorState == 3 && !optimizeDisabled) {
            warnMsg += "已停止传感优化功能，若已排除问题，可恢复该功能" + "\n";
            AlertDialog.Builder dlg = new AlertDialog.Builder(homeDidingS.this);
            dlg.setMessage(warnMsg).setPositiveButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    deviceClient.sendFrame(new byte[]{}, 5);
                }
            }).setNeutralButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    deviceClient.sendFrame(new byte[]{}, 5);
                }
            }).show();
        }
    }

    /**
     * The bar's maximum is currentRest and its text is offset. The colour depends on whether
     * offset is below a nonzero dayCount. The progress moves only when offset is within the
     * maximum, otherwise the bar keeps its previous progress. With maximum 100 and offset 12.5,
     * the bar shows 12.5; dayCount 3 picks the second colour and 20 the first.
     */
    public void updateProgressBar(TextRoundCornerProgressBar progressBar, float offset, float currentRest, float dayCount) {
        progressBar.setMax((float) currentRest);
        if (offset < dayCount && dayCount != 0.0F) {
            progressBar.setProgressColor(-1048576);
        } else {
            progressBar.setProgressColor(-19416);
        }

        if (offset <= currentRest) {
            progressBar.setProgress((float) offset);
        }
        progressBar.setProgressText("" + offset);
    }

    /**
     * Turns each channel's three raw values into a target with two decimals, for example {0, 5, 7}
     * giving 507 / 100 = 5.07, and then repaints everything.
     */
    public void updateRestRates() {
        restTargets[0] = (float) (restRawValues[0][0] * 10000 + restRawValues[0][1] * 100 + restRawValues[0][2]) / 100;
        restTargets[1] = (float) (restRawValues[1][0] * 10000 + restRawValues[1][1] * 100 + restRawValues[1][2]) / 100;
        restTargets[2] = (float) (restRawValues[2][0] * 10000 + restRawValues[2][1] * 100 + restRawValues[2][2]) / 100;
        restTargets[3] = (float) (restRawValues[3][0] * 10000 + restRawValues[3][1] * 100 + restRawValues[3][2]) / 100;
        Log.d("rest", Arrays.toString(restTargets));
        refreshAllViews();
    }

    /**
     * Works out each channel's current amount, then updates the rest-day labels and the progress
     * bars from the same values.
     */
    public void updateRestProgress() {
        float used1 = (float) (doseIntParts[0] * 100 + doseFracParts[0]) / 100;
        float used2 = (float) (doseIntParts[1] * 100 + doseFracParts[1]) / 100;
        float used3 = (float) (doseIntParts[2] * 100 + doseFracParts[2]) / 100;
        float used4 = (float) (doseIntParts[3] * 100 + doseFracParts[3]) / 100;
        updateRestLabels(availableLabel1, restDayLabel1, unitLabel1, used1, restTargets[0]);
        updateRestLabels(availableLabel2, restDayLabel2, unitLabel2, used2, restTargets[1]);
        updateRestLabels(availableLabel3, restDayLabel3, unitLabel3, used3, restTargets[2]);
        updateRestLabels(availableLabel4, restDayLabel4, unitLabel4, used4, restTargets[3]);

        float manual1 = searchDevices.prefs.getFloat(deviceId + ":Rest1", (float) 0);
        float manual2 = searchDevices.prefs.getFloat(deviceId + ":Rest2", (float) 0);
        float manual3 = searchDevices.prefs.getFloat(deviceId + ":Rest3", (float) 0);
        float manual4 = searchDevices.prefs.getFloat(deviceId + ":Rest4", (float) 0);
        updateProgressBar(progressBar1, restTargets[0], manual1, used1);
        updateProgressBar(progressBar2, restTargets[1], manual2, used2);
        updateProgressBar(progressBar3, restTargets[2], manual3, used3);
        updateProgressBar(progressBar4, restTargets[3], manual4, used4);
    }

    @Override
    public void onDestroy() {

        Log.e("dosing", "+ ON destroy +");
        // Outside preview it closes the socket, removes the pending heartbeat, cancels the Timer
        // and clears pollScheduled so that a later instance posts its own heartbeat.
        if (!previewMode) {
            try {
                SocketClient.socket.close();
            } catch (IOException e) {
                e.printStackTrace();

            }
            pollHandler.removeCallbacks(heartbeatTask);
            if (pollTimer != null) pollTimer.cancel();
            pollScheduled = false;
            Log.d("test1116", "onDestroy=");
        }

        alive = false;
        super.onDestroy();
    }


    @Override
    public void onPause() {
        Log.e("dosing", "+ ON Pause +");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume resets mode to 1, and the channel names are read again from preferences so
        // renames saved elsewhere appear.
        resumeFlag = false;
        isVisible = true;
        mode = 1;
        Log.d("test1116", "onResume=");
        if (pendingSync) {


            Message msg = new Message();
            Bundle b = new Bundle();
            b.putInt("sendcheck", 1);
            msg.setData(b);
            commandHandler.sendMessage(msg);
        }
        // Posts the heartbeat only if none is pending, for example after onDestroy of an earlier
        // instance cleared the flag.
        if (!pollScheduled && !previewMode) {
            pollHandler.postDelayed(heartbeatTask, 2000);
            pollScheduled = true;
        }
        channelLabel1.setText(getChannelName(1));
        channelLabel2.setText(getChannelName(2));
        channelLabel3.setText(getChannelName(3));
        channelLabel4.setText(getChannelName(4));

        channelTitle1.setText(getChannelName(1));
        channelTitle2.setText(getChannelName(2));
        channelTitle3.setText(getChannelName(3));
        channelTitle4.setText(getChannelName(4));


        Log.e("dosing", "+ ON Resume +");
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // With isVisible false, eventHandler skips its link dialogs while the screen is hidden.
        isVisible = false;
        timerActivityS.dosingVisible = false;
        Log.d("test1116", "onStop=");
    }


    /**
     * Static, so the pending heartbeat and its flag are shared by every instance; onDestroy is
     * what stops the chain.
     */
    public static Handler pollHandler = new Handler();
    public static boolean pollScheduled;
    // sends a frame and reschedules itself every 5 seconds
    public Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            SocketClient.sendPaddedBytes(new byte[]{'R', 'y', 0, 0, 0, 0, 0, 0});
            // Re-posting from inside run keeps one pending copy per chain; a second postDelayed of
            // the same task would start a parallel chain, which pollScheduled prevents.
            pollHandler.postDelayed(this, 5000);
        }
    };

    /**
     * Reconnects the shared static socket: it closes the old one, opens a new Socket to serverIp
     * on port 8080 with a 1 s timeout, and sets up the output stream, writer and print stream. A
     * failure posts message 1 with type 2. Preview mode returns before any of this.
     */
    class ConnectThread extends Thread {

        ConnectThread() {
        }

        @Override
        public void run() {
            if (previewMode)
                return;

            // An IOException while closing the old socket is only logged, so the reconnect still
            // goes ahead.
            try {
                SocketClient.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            SocketClient.socket = new Socket();
            // Built with a host string, InetSocketAddress tries to resolve the name at once, on
            // this background thread.
            InetSocketAddress socAddress = new InetSocketAddress(deviceClient.serverIp, 8080);
            try {

                SocketClient.socket.connect(socAddress, 1000);
                SocketClient.socketOutputStream = SocketClient.socket.getOutputStream();
                SocketClient.socketWriter = new PrintWriter(SocketClient.socketOutputStream, true);
                SocketClient.socketPrintStream = new PrintStream(SocketClient.socketOutputStream);
            } catch (IOException e) {
                // Failure is reported to eventHandler, which shows the out-of-link dialog and
                // cancels the polling Timer.
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putInt("type", 2);
                msg.what = 1;
                msg.setData(b);
                eventHandler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    }


}
