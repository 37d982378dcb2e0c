/*
 * Runs the control screen for a four-channel device reached over a TCP socket. onCreate reads the
 * host, version bytes and device id from the launching Intent, creates a DeviceConnection, starts
 * its connect thread, then binds buttons, switches and dialogs so that user actions become fixed
 * 8-byte frames passed to DeviceConnection.sendFrame. Per-channel values and view references are
 * static, so static helpers such as refreshChannelValues, syncSwitches and channelName can update
 * the screen from outside the instance. messageHandler ties the parts together: message 2 starts a
 * 2-second poll timer, the poll task posts message 3 to start a ConnectThread when its countdown
 * runs out, and a failed connect posts message 1, which shows a lost-link dialog and stops
 * polling.
 */
package com.pritavo.homeDiding;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pritavo.function.myEditText;
import com.pritavo.homeDidingS.SwitchViewS;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class homeDiding extends AppCompatActivity {

    //开启应用初始状态为自动
    public static int mode = 1;
    public static int[] pairValues = new int[2];
    /**
     * Per-channel state, indexed 0..3 for channels 1..4; onCreate zeroes all four entries.
     */
    public static int[] channelStates                       = new int[4];
    /**
     * Whole part of each channel's value, paired by index with channelFractionParts;
     * refreshChannelValues and the flux dialog render the pair as "whole.fraction", for example 12
     * and 5 as "12.05".
     */
    public static int[] channelWholeParts                   = new int[4];
    public static int[] channelOffsets                      = new int[4];
    public static int[] channelFractionParts                = new int[4];
    /**
     * Whole and fraction parts that seed the pickers of the per-channel dialog, indexed by the tag
     * (0..3) stored on each channel's ml button.
     */
    public static int[] channelMlWhole                      = new int[4];
    public static int[] channelMlFraction                   = new int[4];
    public static int[] channelSpare                        = new int[4];
    /**
     * Desired switch positions read by syncSwitches: 1 means on and 0 means off. Any other value
     * leaves the matching switch as it is.
     */
    public static int[] switchStates                        = new int[4];
    public static float[] channelWeights                    = new float[4];
    public static float[] channelLevels                     = new float[4];
    /**
     * Set by the flux dialog's save button from the four edit fields: each ch*Integer is the floor
     * of the entered value and each ch*Fraction is the rounded hundredths.
     */
    public static int ch4Fraction;
    public static int ch3Fraction;
    public static int ch2Fraction;
    public static int ch1Fraction;
    public static int ch4Integer;
    public static int ch3Integer;
    public static int ch2Integer;
    public static int ch1Integer;
    /**
     * Only one of the two layouts is visible at a time; setMode shows one and hides the other.
     */
    private static LinearLayout manualLayout;
    private static LinearLayout autoLayout;
    public static Button channel1MlButton;
    public static Button channel2MlButton;
    public static Button channel3MlButton;
    public static Button channel4MlButton;
    public static ImageView backButtonView;
    /**
     * View references are reassigned on every onCreate, and static helpers such as
     * refreshChannelNames write through them. They stay null until onCreate has run.
     */
    @SuppressLint("StaticFieldLeak")
    public static TextView channelName1;
    @SuppressLint("StaticFieldLeak")
    public static TextView channelName2;
    @SuppressLint("StaticFieldLeak")
    public static TextView channelName3;
    @SuppressLint("StaticFieldLeak")
    public static TextView channelName4;
    /**
     * A second set of labels that refreshChannelNames fills with the same names as
     * channelName1..4.
     */
    @SuppressLint("StaticFieldLeak")
    public static TextView shadowChannelName1;
    @SuppressLint("StaticFieldLeak")
    public static TextView shadowChannelName2;
    @SuppressLint("StaticFieldLeak")
    public static TextView shadowChannelName3;
    @SuppressLint("StaticFieldLeak")
    public static TextView shadowChannelName4;
    @SuppressLint("StaticFieldLeak")
    public static TextView channelValue1;
    @SuppressLint("StaticFieldLeak")
    public static TextView channelValue2;
    @SuppressLint("StaticFieldLeak")
    public static TextView channelValue3;
    @SuppressLint("StaticFieldLeak")
    public static TextView channelValue4;
    /**
     * Custom switches for channels 1..4. Their listeners send on and off frames, and syncSwitches
     * aligns them with switchStates.
     */
    public static SwitchViewS channel1Switch;
    public static SwitchViewS channel2Switch;
    public static SwitchViewS channel3Switch;
    public static SwitchViewS channel4Switch;
    public static String[] decimalLabels = new String[100];
    public static AlphaAnimation fadeOutAnimation;
    public static AlphaAnimation fadeInAnimation;
    public static RadioGroup modeGroup;
    public static RadioButton autoModeButton;
    public static RadioButton manualModeButton;
    private static Time currentTime;
    /**
     * Set to true by either mode button after the mode frame is sent.
     */
    public static boolean modeChanged;
    public static ImageView updateTimeView;
    public static Button setupButton;
    public static Button setFluxButton;
    public static String[] channelNames = new String[4];
    /**
     * Default channel names loaded from string resources in onCreate; channelName falls back to
     * them when no rename is stored in preferences.
     */
    public static String[] channelLabels = new String[4];
    /**
     * Instance created in onCreate and set to null in onDestroy. It is used for sendPacket and
     * sendStatus, while most frames go through the static sendFrame.
     */
    public static DeviceConnection deviceConnection;
    public static boolean pendingSetup;
    /**
     * Prefix of the preference keys holding renamed channel names, such as deviceId +
     * ":RenameMsg1".
     */
    public static String deviceId;
    /**
     * True from onResume until onStop; messageHandler shows its link dialogs only while this is
     * true.
     */
    public static boolean activityVisible;
    /**
     * Version bytes passed in by the launching Intent. Byte index 3 above 5 selects the 5000 upper
     * range and the sendStatus path in the flux dialog, so the array must hold at least four
     * bytes.
     */
    public static byte[] versionBytes = new byte[4];
    public static Button moreButton;

    /**
     * When true, each onResume posts a "sendcheck" message to checkHandler, which resends the
     * start-up command sequence.
     */
    public static boolean resumeCheck;

    public static boolean ready = true;

    public static boolean linkLost;
    /**
     * Created in onCreate. pollTask and ConnectThread post to it from background threads, and it
     * reacts on the thread it was created on.
     */
    static Handler messageHandler;
    /**
     * Created fresh each time message 2 arrives; cancelled on a failed connect and in onDestroy.
     */
    Timer pollTimer;
    /**
     * Reacts only when the "sendcheck" value is 1, running sendInitCommands on this handler's
     * thread. Its sleeps add up to about 500 ms, during which that thread is held.
     */
    static Handler checkHandler = new Handler()
    {
        public void handleMessage(Message arg0) {
            super.handleMessage(arg0);
            arg0.getData().getInt("setmoonsaved");
            int i = arg0.getData().getInt("sendcheck");
            arg0.getData().getInt("tipflash");
            if (i == 1) {
                sendInitCommands();
            }
        }
    };
    Animation fadeOutAnim;
    Animation fadeInAnim;
    public static int pollCount;
    /**
     * Countdown watchdog run by pollTimer every 2 s. Each tick lowers DeviceConnection.state by
     * one. When state is 0 or below, the tick resets it to 5 and posts message 3, which starts a
     * reconnect. Example: from 5, ticks take it to 4, 3, 2, 1 and 0, and the sixth tick requests a
     * reconnect, about 12 s later, if nothing else raises the value in between.
     */
    TimerTask pollTask = new TimerTask()
    {
        public void run()
        {
            if (DeviceConnection.state <= 0)
            {
                // Resetting to 5 before posting keeps the following ticks from requesting another
                // reconnect straight away.
                DeviceConnection.state = 5;
                Message msg = new Message();
                msg.what = 3;
                messageHandler.sendMessage(msg);
            }
            else
            {
                DeviceConnection.state --;
            }
        }
    };
    public int pollTick = 0;

    /**
     * Each name is looked up once per label through channelName, which reads preferences on every
     * call. The main and shadow labels therefore show whatever is stored at the moment of the
     * call. Requires onCreate to have bound the eight TextViews.
     */
    public static void refreshChannelNames()
    {
        channelName1.setText(channelName(1));
        channelName2.setText(channelName(2));
        channelName3.setText(channelName(3));
        channelName4.setText(channelName(4));
        shadowChannelName1.setText(channelName(1));
        shadowChannelName2.setText(channelName(2));
        shadowChannelName3.setText(channelName(3));
        shadowChannelName4.setText(channelName(4));
    }

    /**
     * Pads only values below 10: 7 becomes "07", while 42 stays "42" and 123 stays "123". This
     * gives two-digit hundredths when joined after a decimal point.
     */
    public static String padLeadingZero(int var)
    {
        return(var < 10 ? "0" : "" )+ var;
    }

    /**
     * Builds each label from the whole part, a dot and the padded fraction. For example, whole 3
     * and fraction 40 give "3.40", and whole 3 and fraction 4 give "3.04".
     */
    public static void refreshChannelValues() {
        String fl2zero1 = padLeadingZero(channelFractionParts[0]);
        String fl2zero2 = padLeadingZero(channelFractionParts[1]);
        String fl2zero3 = padLeadingZero(channelFractionParts[2]);
        String fl2zero4 = padLeadingZero(channelFractionParts[3]);
        channelValue1.setText(channelWholeParts[0]+"." +fl2zero1);
        channelValue2.setText(channelWholeParts[1]+"." +fl2zero2);
        channelValue3.setText(channelWholeParts[2]+"." +fl2zero3);
        channelValue4.setText(channelWholeParts[3]+"." +fl2zero4);
    }

    /**
     * Maps index 1..4 to the preference key deviceId + ":RenameMsgN" with channelLabels[N-1] as
     * the default. Any index other than 1, 2 or 3 takes the channel 4 branch, so channelName(0)
     * returns channel 4's name. The leading "" + turns the result into a String even when it is
     * null.
     */
    public static String channelName(int channelIndex)
    {
        String channel;
        if (channelIndex != 1) {
            if (channelIndex == 2)
            {
                channel = "" +
                        searchDevices.prefs.getString(deviceId + ":RenameMsg2", channelLabels[1]);
            }
            else if (channelIndex == 3)
            {
                channel = "" +
                        searchDevices.prefs.getString(deviceId + ":RenameMsg3", channelLabels[2]);
            }
            else
            {
                channel = "" +
                        searchDevices.prefs.getString(deviceId + ":RenameMsg4", channelLabels[3]);
            }
        }
        else
        {
            channel = "" +
                    searchDevices.prefs.getString(deviceId + ":RenameMsg1", channelLabels[0]);
        }
        return channel;
    }

    /**
     * Sends the 8-byte 'R','d' frame four times, 100 ms apart. It then sends a 3-byte 'S','D','T'
     * request through the instance's sendPacket, and after another 100 ms one more 'R','d' frame.
     * An interrupted sleep is only logged, and the sequence goes on.
     */
    public static void sendInitCommands()
    {
        byte[] readConfigCommand = new byte[]{'R', 'd', 0, 0, 0, 0, 0, 0};
        DeviceConnection.sendFrame(readConfigCommand);
        try {
            Thread.sleep(100L);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        DeviceConnection.sendFrame(readConfigCommand);
        try {
            Thread.sleep(100L);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        DeviceConnection.sendFrame(readConfigCommand);
        try {
            Thread.sleep(100L);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        DeviceConnection.sendFrame(readConfigCommand);
        try {
            Thread.sleep(100L);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        // Goes through the instance, not the static sendFrame, so deviceConnection must not be
        // null when this runs. The 5 is passed to sendPacket unchanged.
        byte[] cmdRequestStatus = new byte[]{'S', 'D', 'T'};
        deviceConnection.sendPacket(cmdRequestStatus, 5);
        try {
            Thread.sleep(100L);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        DeviceConnection.sendFrame(readConfigCommand);
    }

    /**
     * Updates only the radio group and the layouts. The mode field and the mode frame to the
     * device are handled by the callers. A flag of 0 selects manual; every other value selects
     * auto.
     */
    public static void setMode(int modeFlag)
    {
        if (modeFlag == 0)
        {
            modeGroup.check(R.id.mode_manualbt);
            manualLayout.setVisibility(View.VISIBLE);
            autoLayout.setVisibility(View.GONE);
        }
        else
        {
            modeGroup.check(R.id.mode_autobt);
            manualLayout.setVisibility(View.GONE);
            autoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For each channel i (0..3), changes switch i+1 only when its current position differs from
     * switchStates[i]. Values other than 0 and 1 cause no change.
     */
    public static void syncSwitches()
    {
        if ((switchStates[0] == 1) && (!channel1Switch.isOpened()))
        {
            channel1Switch.setOpened(true);
        }
        else if ((switchStates[0] == 0) && (channel1Switch.isOpened()))
        {
            channel1Switch.setOpened(false);
        }
        if ((switchStates[1] == 1) && (!channel2Switch.isOpened()))
        {
            channel2Switch.setOpened(true);
        }
        else if ((switchStates[1] == 0) && (channel2Switch.isOpened()))
        {
            channel2Switch.setOpened(false);
        }
        if ((switchStates[2] == 1) && (!channel3Switch.isOpened()))
        {
            channel3Switch.setOpened(true);
        }
        else if ((switchStates[2] == 0) && (channel3Switch.isOpened()))
        {
            channel3Switch.setOpened(false);
        }
        if ((switchStates[3] == 1) && (!channel4Switch.isOpened()))
        {
            channel4Switch.setOpened(true);
        }
        else if ((switchStates[3] == 0) && (channel4Switch.isOpened()))
        {
            channel4Switch.setOpened(false);
        }
    }

    /**
     * Reapplies the stored mode to the UI. Only 0 and 1 are handled; any other value leaves the
     * screen unchanged.
     */
    public static void restoreMode()
    {
        if (mode == 0)
        {
            setMode(0);
        }
        else if (mode == 1)
        {
            setMode(1);
        }
    }

    @Override
    public void onBackPressed()
    {
        if (mode == 0)
        {
            final Dialog dialog = new Dialog(homeDiding.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.diding_back);
            dialog.show();
            Window window = dialog.getWindow();
            // The layout is set again on the shown window, and the buttons are looked up on that
            // window, so the listeners attach to the views that are on screen.
            window.setContentView(R.layout.diding_back);
            View decorView = window.getDecorView();
            // Width and padding are applied after show(), so the dialog spans the screen width
            // with 10-pixel side margins.
            decorView.setPadding(10, 0, 10, 0);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
            View saveButton = (Button) window.findViewById(R.id.setflux_save);
            View cancelButton = (Button) window.findViewById(R.id.open_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    dialog.cancel();
                }
            });
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    dialog.cancel();
                    finish();
                }
            });
        }
        else
        {
            finish();
        }
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.home_diding);
        Intent intent = getIntent();
        // The IP from the Intent becomes DeviceConnection.host, which ConnectThread later joins
        // with port 8080.
        String ip = intent.getStringExtra("openIP");
        versionBytes = intent.getByteArrayExtra("didingVersion");
        deviceId = intent.getStringExtra("mDeviceID");
        deviceConnection = new DeviceConnection();
        DeviceConnection.host = ip;
        channelStates[0] = 0;
        channelStates[1] = 0;
        channelStates[2] = 0;
        channelStates[3] = 0;
        channelLabels[0] = getResources().getString(R.string.ch1);
        channelLabels[1] = getResources().getString(R.string.ch2);
        channelLabels[2] = getResources().getString(R.string.ch3);
        channelLabels[3] = getResources().getString(R.string.ch4);
        // Short animation played on the clicked view by most dialog buttons below.
        final Animation holdAnim = AnimationUtils.loadAnimation(this, R.anim.hold2);
        messageHandler = new Handler()
        {
            // Dispatches on msg.what: 1 shows a link dialog chosen by the "type" value in the data
            // bundle, 2 starts the poll timer, and 3 starts a ConnectThread. Any other value is
            // ignored.
            public void handleMessage(Message msg) {
                System.out.println("");
                super.handleMessage(msg);
                //--- handle receive msg ---
                if (msg.what == 1)
                {
                    // Type 1: the dialog's OK button finishes this activity only. Type 2, posted
                    // by a failed ConnectThread, has an OK button that ends the whole process with
                    // System.exit(0).
                    int i = msg.getData().getInt("type");
                    if (i == 1)
                    {
                        if (activityVisible) {
                            new AlertDialog.Builder(homeDiding.this)
                                    .setMessage(getResources().getString(R.string.nolink))
                                    .setPositiveButton(getResources().getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            finish();
                                        }
                                    }).setNegativeButton(getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    }).show();
                        }
                    }
                    else if (i == 2)
                    {
                        if (activityVisible) {
                            new AlertDialog.Builder(homeDiding.this)
                                    .setMessage(getResources().getString(R.string.outlink))
                                    .setPositiveButton(getResources().getString(R.string.ok),
                                            new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int id)
                                                {
                                                    System.exit(0);
                                                }
                                            }).setNegativeButton(getResources().getString(R.string.cancel),
                                            new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int id)
                                                {
                                                    dialog.cancel();
                            }
                        }).show();
                        }
                        // Runs even when the activity is not visible, so polling and automatic
                        // reconnects stop after a failed connect.
                        pollTimer.cancel();
                    }
                }
                else
                {
                    if (msg.what == 2)
                    {
                        // A new Timer is made for each message 2, and the same pollTask is
                        // scheduled on it.
                        pollTimer = new Timer();
                        System.out.println("");
                        // First tick after 2000 ms, then one every 2000 ms.
                        pollTimer.schedule(pollTask, 2000, 2000);
                        System.out.println("");
                    }
                    else if (msg.what == 3)
                    {
                        new ConnectThread().start();
                    }
                }
            }
        };

        // The handler above is assigned before the connection thread starts, so messages posted to
        // messageHandler from then on have a target.
        deviceConnection.connectThread.start();
        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(1000L);
        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(1000L);
        fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.scaleanim_overshot_r);
        fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.scaleanim_overshot_l);
        // Reused by both time buttons; setToNow refreshes it to the current local time before each
        // send.
        currentTime = new Time();
        //btns、tbs、ets
        manualModeButton = (RadioButton) findViewById(R.id.mode_manualbt);
        autoModeButton = (RadioButton) findViewById(R.id.mode_autobt);
        moreButton = (Button) findViewById(R.id.button_more);
        channel1MlButton = (Button) findViewById(R.id.c1_mlbt);
        channel2MlButton = (Button) findViewById(R.id.c2_mlbt);
        channel3MlButton = (Button) findViewById(R.id.c3_mlbt);
        channel4MlButton = (Button) findViewById(R.id.c4_mlbt);
        updateTimeView = (ImageView) findViewById(R.id.update_time);
        setupButton = (Button) findViewById(R.id.paicha_time);
        setFluxButton = (Button) findViewById(R.id.set_flux);
        backButtonView = (ImageView) findViewById(R.id.diding_back);
        channel1Switch = (SwitchViewS) findViewById(R.id.diding_tb1);
        channel2Switch = (SwitchViewS) findViewById(R.id.diding_tb2);
        channel3Switch = (SwitchViewS) findViewById(R.id.diding_tb3);
        channel4Switch = (SwitchViewS) findViewById(R.id.diding_tb4);
        channelValue1 = (TextView) findViewById(R.id.c1_et);
        channelValue2 = (TextView) findViewById(R.id.c2_et);
        channelValue3 = (TextView) findViewById(R.id.c3_et);
        channelValue4 = (TextView) findViewById(R.id.c4_et);
        channelName1 = (TextView) findViewById(R.id.channel_1);
        channelName2 = (TextView) findViewById(R.id.channel_2);
        channelName3 = (TextView) findViewById(R.id.channel_3);
        channelName4 = (TextView) findViewById(R.id.channel_4);
        shadowChannelName1 = (TextView) findViewById(R.id.channel_11);
        shadowChannelName2 = (TextView) findViewById(R.id.channel_22);
        shadowChannelName3 = (TextView) findViewById(R.id.channel_33);
        shadowChannelName4 = (TextView) findViewById(R.id.channel_44);
        autoLayout = (LinearLayout) findViewById(R.id.auto_ly);
        manualLayout = (LinearLayout) findViewById(R.id.manual_ly);

        //初始化
        channelOffsets[0] = 0;
        // Fixed per-channel offsets for channels 2 to 4; channel 1 stays at 0.
        channelOffsets[1] = 20;
        channelOffsets[2] = 40;
        channelOffsets[3] = 30;
        channelLevels[0] = 0.0F;
        channelLevels[1] = 0.0F;
        channelLevels[2] = 0.0F;
        channelLevels[3] = 0.0F;
        modeGroup = (RadioGroup) findViewById(R.id.switch_btn_id);
        // The two mode buttons differ only in the third frame byte: 0 for manual and 1 for auto.
        // Each updates the layout first, then the mode field, then sends the frame.
        manualModeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                setMode(0);
                mode = 0;
                DeviceConnection.sendFrame(new byte[] {'M', 'd', 0, 0, 0, 0, 0, 0});
                modeChanged = true;
            }
        });
        autoModeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                setMode(1);
                mode = 1;
                DeviceConnection.sendFrame(new byte[] {'M', 'd', 1, 0, 0, 0, 0, 0});
                modeChanged = true;
            }
        });
        // Sends the current local hour (0..23) and minute (0..59) after a leading command byte.
        // For example, 14:07 gives {116, 14, 7, 0, 0, 0, 0, 0}. It then animates the icon and
        // reloads the channel names.
        updateTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                currentTime.setToNow();
                DeviceConnection.sendFrame(new byte[]{
                        116, (byte) currentTime.hour, (byte) currentTime.minute, 0, 0, 0, 0, 0
                });
                v.startAnimation(fadeOutAnim);
                refreshChannelNames();
            }
        });
        // Sends the same time frame as the update icon, without the animation or the name refresh.
        setupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                currentTime.setToNow();
                DeviceConnection.sendFrame(new byte[]{
                        116, (byte) currentTime.hour, (byte) currentTime.minute, 0, 0, 0, 0, 0
                });
            }
        });
        // Opens listActivity with a custom enter and exit transition.
        moreButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                Intent intent = new Intent();
                intent.setClass(homeDiding.this, listActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade3, R.anim.hold3);
            }
        });
        // Frames for all four switches have the form 'P','o', channel index 0..3, state 0 or 1.
        // Turning off sends the frame at once. Turning on first shows the switch as on, then asks
        // for confirmation, and sends only if the user saves.
        channel1Switch.setOnStateChangedListener(new SwitchViewS.OnStateChangedListener()
        {
            public void toggleToOff(View view)
            {
                channel1Switch.setOpened(false);
                DeviceConnection.sendFrame(new byte[] {'P', 'o', 0, 0, 0, 0, 0, 0});
            }

            public void toggleToOn(View view) {
                channel1Switch.setOpened(true);
                final Dialog dialog = new Dialog(homeDiding.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.diding_open);
                dialog.show();
                Window window = dialog.getWindow();
                window.setContentView(R.layout.diding_open);
                View decorView = window.getDecorView();
                decorView.setPadding(10, 0, 10, 0);
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setAttributes(params);
                View saveButton = (Button) window.findViewById(R.id.setflux_save);
                View cancelButton = (Button) window.findViewById(R.id.open_cancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(holdAnim);
                        // Cancelling reverts the optimistic on position, because no frame was
                        // sent.
                        channel1Switch.setOpened(false);
                        dialog.cancel();
                    }
                });
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(holdAnim);
                        // The same on frame is sent four times in a row before the dialog closes.
                        DeviceConnection.sendFrame(new byte[]{'P', 'o', 0, 1, 0, 0, 0, 0});
                        DeviceConnection.sendFrame(new byte[]{'P', 'o', 0, 1, 0, 0, 0, 0});
                        DeviceConnection.sendFrame(new byte[]{'P', 'o', 0, 1, 0, 0, 0, 0});
                        DeviceConnection.sendFrame(new byte[]{'P', 'o', 0, 1, 0, 0, 0, 0});
                        dialog.cancel();
                    }
                });
                // Outside touches cannot dismiss the dialog, so it closes only through cancel,
                // save or the back key. Each of these settles the switch position.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            channel1Switch.setOpened(false);
                        }
                        // Returning false leaves the back key to the dialog's default handling,
                        // which closes it after the switch has been reverted.
                        return false;
                    }
                });
            }
        });
        // Same flow as channel 1, with channel index 1 in the frame.
        channel2Switch.setOnStateChangedListener(new SwitchViewS.OnStateChangedListener() {
            public void toggleToOff(View view) {
                channel2Switch.setOpened(false);
                DeviceConnection.sendFrame(new byte[]{'P', 'o', 1, 0, 0, 0, 0, 0});
            }

            public void toggleToOn(View view) {
                channel2Switch.setOpened(true);
                final Dialog dialog = new Dialog(homeDiding.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.diding_open);
                dialog.show();
                Window window = dialog.getWindow();
                window.setContentView(R.layout.diding_open);
                View decorView = window.getDecorView();
                decorView.setPadding(10, 0, 10, 0);
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setAttributes(params);
                View saveButton = (Button) window.findViewById(R.id.setflux_save);
                View cancelButton = (Button) window.findViewById(R.id.open_cancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(holdAnim);
                        channel2Switch.setOpened(false);
                        dialog.cancel();
                    }
                });
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(holdAnim);
                        DeviceConnection.sendFrame(new byte[]{'P', 'o', 1, 1, 0, 0, 0, 0});
                        DeviceConnection.sendFrame(new byte[]{'P', 'o', 1, 1, 0, 0, 0, 0});
                        DeviceConnection.sendFrame(new byte[]{'P', 'o', 1, 1, 0, 0, 0, 0});
                        DeviceConnection.sendFrame(new byte[]{'P', 'o', 1, 1, 0, 0, 0, 0});
                        dialog.cancel();
                    }
                });
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            channel2Switch.setOpened(false);
                        }
                        return false;
                    }
                });
            }
        });
        // Same flow as channel 1, with channel index 2 in the frame.
        channel3Switch.setOnStateChangedListener(new SwitchViewS.OnStateChangedListener() {
            public void toggleToOff(View view) {
                channel3Switch.setOpened(false);
                DeviceConnection.sendFrame(new byte[]{'P', 'o', 2, 0, 0, 0, 0, 0});
            }

            public void toggleToOn(View view) {
                channel3Switch.setOpened(true);
                final Dialog dialog = new Dialog(homeDiding.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.diding_open);
                dialog.show();
                Window window = dialog.getWindow();
                window.setContentView(R.layout.diding_open);
                View decorView = window.getDecorView();
                decorView.setPadding(10, 0, 10, 0);
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setAttributes(params);
                View saveButton = (Button) window.findViewById(R.id.setflux_save);
                View cancelButton = (Button) window.findViewById(R.id.open_cancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(holdAnim);
                        channel3Switch.setOpened(false);
                        dialog.cancel();
                    }
                });
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(holdAnim);
                        DeviceConnection.sendFrame(new byte[]{'P', 'o', 2, 1, 0, 0, 0, 0});
                        DeviceConnection.sendFrame(new byte[]{'P', 'o', 2, 1, 0, 0, 0, 0});
                        DeviceConnection.sendFrame(new byte[]{'P', 'o', 2, 1, 0, 0, 0, 0});
                        DeviceConnection.sendFrame(new byte[]{'P', 'o', 2, 1, 0, 0, 0, 0});
                        dialog.cancel();
                    }
                });
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            channel3Switch.setOpened(false);
                        }
                        return false;
                    }
                });
            }
        });
        // Same flow as channel 1, with channel index 3 in the frame.
        channel4Switch.setOnStateChangedListener(new SwitchViewS.OnStateChangedListener() {
            public void toggleToOff(View view) {
                channel4Switch.setOpened(false);
                DeviceConnection.sendFrame(new byte[]{'P', 'o', 3, 0, 0, 0, 0, 0});
            }

            public void toggleToOn(View view) {
                channel4Switch.setOpened(true);
                final Dialog dialog = new Dialog(homeDiding.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.diding_open);
                dialog.show();
                Window window = dialog.getWindow();
                window.setContentView(R.layout.diding_open);
                View decorView = window.getDecorView();
                decorView.setPadding(10, 0, 10, 0);
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setAttributes(params);
                View saveButton = (Button) window.findViewById(R.id.setflux_save);
                View cancelButton = (Button) window.findViewById(R.id.open_cancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(holdAnim);
                        channel4Switch.setOpened(false);
                        dialog.cancel();
                    }
                });
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(holdAnim);
                        DeviceConnection.sendFrame(new byte[]{'P', 'o', 3, 1, 0, 0, 0, 0});
                        DeviceConnection.sendFrame(new byte[]{'P', 'o', 3, 1, 0, 0, 0, 0});
                        DeviceConnection.sendFrame(new byte[]{'P', 'o', 3, 1, 0, 0, 0, 0});
                        DeviceConnection.sendFrame(new byte[]{'P', 'o', 3, 1, 0, 0, 0, 0});
                        dialog.cancel();
                    }
                });
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            channel4Switch.setOpened(false);
                        }
                        return false;
                    }
                });
            }
        });
        // Same exit rule as onBackPressed, plus the click animation: confirmation in manual mode,
        // immediate finish otherwise.
        backButtonView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                v.startAnimation(holdAnim);
                if (mode == 0)
                {
                    final Dialog dialog = new Dialog(homeDiding.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.diding_back);
                    dialog.show();
                    Window window = dialog.getWindow();
                    window.setContentView(R.layout.diding_back);
                    View decorView = window.getDecorView();
                    decorView.setPadding(10, 0, 10, 0);
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(params);

                    View saveButton = (Button) window.findViewById(R.id.setflux_save);
                    View cancelButton = (Button) window.findViewById(R.id.open_cancel);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.startAnimation(holdAnim);
                            dialog.cancel();
                        }
                    });
                    saveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.startAnimation(holdAnim);
                            dialog.cancel();
                            finish();
                        }
                    });
                }
                else
                {
                    finish();
                }
            }
        });
        // Opens a dialog with four numeric fields, prefilled with each channel's current value and
        // labelled with the channel names, and sends the edited values when saved.
        setFluxButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                v.startAnimation(holdAnim);
                final Dialog dialog = new Dialog(homeDiding.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.diding_setflux);
                dialog.show();
                Window window = dialog.getWindow();
                if (window != null)
                {
                    window.setContentView(R.layout.diding_setflux);
                }
                View decorView = window.getDecorView();
                decorView.setPadding(10, 0, 10, 0);
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setAttributes(params);

                TextView tv1 = (TextView) window.findViewById(R.id.tv1);
                TextView tv2 = (TextView) window.findViewById(R.id.tv2);
                TextView tv3 = (TextView) window.findViewById(R.id.tv3);
                TextView tv4 = (TextView) window.findViewById(R.id.tv4);
                final myEditText etwd1 = (myEditText) window.findViewById(R.id.etwd1);
                final myEditText etwd2 = (myEditText) window.findViewById(R.id.etwd2);
                final myEditText etwd3 = (myEditText) window.findViewById(R.id.etwd3);
                final myEditText etwd4 = (myEditText) window.findViewById(R.id.etwd4);
                // The version byte picks the allowed input range: 0..5000 when byte 3 is above 5,
                // and 0..255 otherwise, which fits the single unsigned byte used by the older
                // frame format below.
                float maxRange = versionBytes[3] > 5 ? 5000.0F : 255.0F;
                etwd1.setRange(0.0F, maxRange);
                etwd2.setRange(0.0F, maxRange);
                etwd3.setRange(0.0F, maxRange);
                etwd4.setRange(0.0F, maxRange);
                View saveButton = (Button) window.findViewById(R.id.setflux_save);
                tv1.setText(channelName(1));
                tv2.setText(channelName(2));
                tv3.setText(channelName(3));
                tv4.setText(channelName(4));
                // Prefills each field in the same "whole.hundredths" form as refreshChannelValues,
                // for example "3.40".
                etwd1.setText(channelWholeParts[0] + "." + padLeadingZero(channelFractionParts[0]));
                etwd2.setText(channelWholeParts[1] + "." + padLeadingZero(channelFractionParts[1]));
                etwd3.setText(channelWholeParts[2] + "." + padLeadingZero(channelFractionParts[2]));
                etwd4.setText(channelWholeParts[3] + "." + padLeadingZero(channelFractionParts[3]));
                etwd1.setFocusable(true);
                etwd1.setFocusableInTouchMode(true);
                // Gives the first field focus so editing can start without a tap.
                etwd1.requestFocus();
                //保存
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(holdAnim);
                        // Floor gives the whole part, and the hundredths come from rounding the
                        // remainder, which absorbs float error. For example, 3.07 is stored as
                        // about 3.0699999, leaving 0.0699999; times 100 gives 6.99999, which
                        // rounds to 7. Flooring instead would give 6.
                        ch1Integer = (int) Math.floor(etwd1.getEditText());
                        ch2Integer = (int) Math.floor(etwd2.getEditText());
                        ch3Integer = (int) Math.floor(etwd3.getEditText());
                        ch4Integer = (int) Math.floor(etwd4.getEditText());
                        ch1Fraction = Math.round((etwd1.getEditText() - ch1Integer) * 100.0F);
                        ch2Fraction = Math.round((etwd2.getEditText() - ch2Integer) * 100.0F);
                        ch3Fraction = Math.round((etwd3.getEditText() - ch3Integer) * 100.0F);
                        ch4Fraction = Math.round((etwd4.getEditText() - ch4Integer) * 100.0F);
                        // A version byte above 5 hands the save to deviceConnection.sendStatus;
                        // otherwise the values go out as the two byte frames below.
                        if (versionBytes[3] > 5) {
                            deviceConnection.sendStatus();
                        } else {
                            // Integer parts travel in one frame and fractions in a second, each
                            // cast to a byte. Values 128..255 keep their bit pattern as negative
                            // Java bytes, so 200 is sent as (byte) -56, which is 0xC8.
                            DeviceConnection.sendFrame(new byte[]{
                                    83, (byte) ch1Integer, (byte) ch2Integer, (byte) ch3Integer, (byte) ch4Integer, 0, 0, 0
                            });
                            // The 300 ms pauses between frames run on the UI thread, so the dialog
                            // stays up for about 900 ms before it closes.
                            try {
                                Thread.sleep(300L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            DeviceConnection.sendFrame(new byte[]{
                                    115, (byte) ch1Fraction, (byte) ch2Fraction, (byte) ch3Fraction, (byte) ch4Fraction, 0, 0, 0
                            });
                            try {
                                Thread.sleep(300L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Two read frames follow the write, as in sendInitCommands.
                            DeviceConnection.sendFrame(new byte[]{'R', 'd', 0, 0, 0, 0, 0, 0});
                            try {
                                Thread.sleep(300L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            DeviceConnection.sendFrame(new byte[]{'R', 'd', 0, 0, 0, 0, 0, 0});
                        }
                        dialog.cancel();
                    }
                });
            }
        });
        // The Integer tag (0..3) on each ml button tells the shared ChannelSettingDialog which
        // channel it edits.
        channel1MlButton.setTag(Integer.valueOf(0));
        // Click handler shared by the four ml buttons. It shows the diding_ml dialog with a
        // whole-part picker (0..255) and a hundredths picker (0..99), both seeded from
        // channelMlWhole and channelMlFraction at the button's tag. OK sends {109, tag, whole,
        // hundredths, 0, 0, 0, 0}.
        class ChannelSettingDialog implements View.OnClickListener
        {
            public void onClick(final View clicked)
            {
                clicked.startAnimation(holdAnim);
                final Dialog dialog = new Dialog(homeDiding.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.diding_ml);
                dialog.show();
                Window window = dialog.getWindow();
                window.setContentView(R.layout.diding_ml);
                View decorView = window.getDecorView();
                decorView.setPadding(10, 0, 10, 0);
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setAttributes(params);
                TextView channel_ml = (TextView) window.findViewById(R.id.channel_ml);
                Button ok = (Button) window.findViewById(R.id.setflux_ok);
                // Channel names are numbered from 1 and tags from 0, hence the 1 +.
                channel_ml.setText(channelName(1 + (((Integer) clicked.getTag()).intValue())));
                final NumberPicker intMark = (NumberPicker) window.findViewById(R.id.int_ml1);
                intMark.setMinValue(0);
                intMark.setMaxValue(255);
                intMark.setValue(channelMlWhole[((Integer) clicked.getTag()).intValue()]);
                final NumberPicker fractionMark = (NumberPicker) window.findViewById(R.id.dec_ml1);
                fractionMark.setMinValue(0);
                fractionMark.setMaxValue(99);
                // Labels the hundredths picker ".00" to ".99": 5 shows as ".05" and 42 as ".42".
                // The array must hold all 100 values between min 0 and max 99.
                String[] decimalValues = new String[100];
                for (int i = 0; i < 10; i++) {
                    decimalValues[i] = ".0" + i;
                }
                for (int i = 10; i < 100; i++) {
                    decimalValues[i] = "." + i;
                }
                fractionMark.setDisplayedValues(decimalValues);
                fractionMark.setValue(channelMlFraction[((Integer) clicked.getTag()).intValue()]);
                //保存
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing focus applies a value typed into a picker's text field before
                        // getValue reads it.
                        intMark.clearFocus();
                        fractionMark.clearFocus();
                        // Animates the channel's ml button, not the OK button.
                        clicked.startAnimation(holdAnim);
                        // Only tags 0..3 send a frame. The default case sends nothing but still
                        // closes the dialog.
                        switch (((Integer) clicked.getTag()).intValue())
                        {
                            default:
                                break;
                            case 0:
                                DeviceConnection.sendFrame(new byte[] { 109, 0, (byte)intMark.getValue(), (byte)fractionMark.getValue(), 0, 0, 0, 0 });
                                break;
                            case 1:
                                DeviceConnection.sendFrame(new byte[] { 109, 1, (byte)intMark.getValue(), (byte)fractionMark.getValue(), 0, 0, 0, 0 });
                                break;
                            case 2:
                                DeviceConnection.sendFrame(new byte[] { 109, 2, (byte)intMark.getValue(), (byte)fractionMark.getValue(), 0, 0, 0, 0 });
                                break;
                        case 3:
                            DeviceConnection.sendFrame(new byte[] { 109, 3, (byte)intMark.getValue(), (byte)fractionMark.getValue(), 0, 0, 0, 0 });
                        }
                        dialog.cancel();
                    }
                });
            }
        }
        // Each button gets its own listener instance; the tag set just before picks the channel.
        channel1MlButton.setOnClickListener(new ChannelSettingDialog());
        channel2MlButton.setTag(Integer.valueOf(1));
        channel2MlButton.setOnClickListener(new ChannelSettingDialog());
        channel3MlButton.setTag(Integer.valueOf(2));
        channel3MlButton.setOnClickListener(new ChannelSettingDialog());
        channel4MlButton.setTag(Integer.valueOf(3));
        channel4MlButton.setOnClickListener(new ChannelSettingDialog());
    }

    /**
     * Cancels the poll timer if one was started, drops the connection instance and closes the
     * shared socket. An IOException on close is only logged.
     */
    public void onDestroy()
    {
        Log.e("dosing", "+ ON destroy +");
        if (pollTimer != null) pollTimer.cancel();
        deviceConnection = null;
        try
        {
            DeviceConnection.socket.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Only logs; the connection and timer stay active while paused.
     */
    public void onPause()
    {
        Log.e("dosing", "+ ON Pause +");
        super.onPause();
    }

    /**
     * Marks the screen visible and resets the mode field to 1 without calling setMode. It then
     * reloads channel names so renames saved to preferences while the screen was away appear.
     */
    public void onResume()
    {
        super.onResume();
        activityVisible = true;
        mode = 1;
        // Start-up commands are resent through checkHandler only when resumeCheck is set.
        if (resumeCheck)
        {
            Message arg0 = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("sendcheck", 1);
            arg0.setData(bundle);
            checkHandler.sendMessage(arg0);
        }
        refreshChannelNames();
        Log.e("dosing", "+ ON Resume +");
    }

    public void onStart()
    {
        super.onStart();
    }

    /**
     * Clearing the flag stops messageHandler from opening link dialogs while the activity is
     * stopped.
     */
    protected void onStop()
    {
        super.onStop();
        activityVisible = false;
    }

    /**
     * Started for message 3. It replaces DeviceConnection's static socket and streams with a fresh
     * connection to host:8080.
     */
    class ConnectThread extends Thread {
        ConnectThread() {
        }

        public void run() {
            try {
                // The old socket is closed first. A failure there is only logged, so a new socket
                // is still created.
                DeviceConnection.socket.close();
            }catch (IOException e) {
                e.printStackTrace();
            }
            DeviceConnection.socket = new Socket();
            InetSocketAddress inetSocketAddress = new InetSocketAddress(DeviceConnection.host, 8080);
            try {
                // The connect attempt waits at most 1000 ms.
                DeviceConnection.socket.connect(inetSocketAddress, 1000);
                DeviceConnection.outputStream = DeviceConnection.socket.getOutputStream();
                // The PrintWriter is created with auto-flush on, and a PrintStream is built over
                // the same output stream.
                DeviceConnection.writer = new PrintWriter(DeviceConnection.outputStream, true);
                DeviceConnection.printStream = new PrintStream(DeviceConnection.outputStream);
            } catch (IOException e) {
                // A failed connect posts what 1 with type 2, which shows the lost-link dialog (if
                // visible) and cancels pollTimer, ending further reconnect attempts.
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
}
