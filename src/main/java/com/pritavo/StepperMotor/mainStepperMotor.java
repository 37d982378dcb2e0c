/*
 * Runs a stepper-motor pump screen. It reads the device address and firmware bytes from the
 * launching intent, builds three mode pages, and turns each button, seek bar or field into a
 * fixed-layout byte frame sent through StepperTcpClient. Device state sits in public static
 * fields, which uiHandler reads on each what=1, type=1 message to repaint the page for
 * currentPageMode; the first such message also copies saved values into the input controls. A
 * one-second uiTimer runs from the start. A two-second connectTimer runs once connectHandler gets
 * what=2, and at a zero count it has connectHandler start a ConnectThread that reopens the socket.
 */
package com.pritavo.StepperMotor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pritavo.mainControllerDosing.R;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Timer;
import java.util.TimerTask;

import app.dosing.LoadingDialog;

public class mainStepperMotor extends AppCompatActivity {
    /**
     * Checked in onDestroy: while it is true the shared socket is left open instead of closed.
     */
    public static boolean isClosing;
    /**
     * Set true in onCreate and false in onDestroy, so it reflects whether an instance of this
     * screen currently exists.
     */
    public static boolean isActive;
    /**
     * Selects which page the refresh handler repaints: 0 manual, 1 running, 3 dosing; any other
     * value repaints nothing.
     */
    public static int currentPageMode=0;
    /**
     * Overwritten in onCreate with the intent's byte array; only index 2 is read here, where 4
     * picks hundredths scaling and a tenfold clock, and 2 or 3 enable the speed divisor steps.
     */
    public static byte[] firmwareVersion=new byte[4];
    public static byte[] reservedBytes=new byte[2];
    public static byte runModeFlag;
    /**
     * Public static, so the values outlive this instance and can be written from outside the
     * activity; the refresh handler formats them on every tick.
     */
    public static int currentSpeedValue,reservedInt8,remainingMinutes, remainingHours, dosingAmountWhole, dosingAmountFraction, dosingIntervalHours, dosingIntervalMinutes;
    /**
     * Divided by pulsesPerUnit and scaled by 10 for the manual and dosing readouts, and any
     * positive value is treated as a dose in progress on the dosing page.
     */
    public static long accumulatedPulses;
    public static int driverTemperature,savedSpeedProgress;
    public static long pulsesPerUnit;
    public static byte directionFlag;
    public static boolean autoControlEnabled,hasDeviceAddress;
    public static int reservedInt7;
    public static byte reservedByte1,reservedByte2,reservedByte3,reservedByte4,reservedByte5,reservedByte6;
    public static int reservedInt0,timeoutTicks,elapsedTicks,initialTimeoutTicks;
    /**
     * Lets uiRefreshTask capture initialTimeoutTicks only on its first tick that sees a non-zero
     * timeoutTicks.
     */
    public static boolean firstTimerTick=true;
    public static String deviceId,openIp;
    public static LoadingDialog loadingDialog;
    ImageView topLogo;
    public static ImageView stepperImage;
    public static StepperTcpClient connection;
    public ToggleButton directionToggle;
    TextView speedLabel,flowRateLabel,manualValueLabel,driverTemperatureLabel,
            manualModelLabel,manualFlowLabel,dosingModelLabel,dosingAmountLabel,modelLabel,remainingTimeLabel,nextRunLabel,dosingIntervalLabel,
            controlStateLabel,systemTestLabel;
    Button increaseButton,updateRunNowButton,decreaseButton,dosing10mlButton,dosing1lButton,dosingValueButton,settingButton,backButton,updateDosingButton;
    LinearLayout manualPageLayout,runningPageLayout,dosingPageLayout,stopDosingButton,dosingTipsLayout,manualModeButton,runningModeButton,dosingModeButton;
    SeekBar speedSeekBar;
    EditText dosingValueInput,dosingAmountInput,dosingHoursInput,dosingMinutesInput;
    CheckBox useControlCheckBox;
    /**
     * Set by sendSpeedCommand so the next running-page refresh keeps the labels the seek bar just
     * wrote instead of overwriting them.
     */
    boolean skipNextUpdate=false;
    /**
     * firstSync makes the first refresh load saved values into the controls; suppressUiEvents is
     * cleared then and set true again on every later refresh.
     */
    public boolean suppressUiEvents=true,firstSync=true;
    /**
     * uiTimer starts in onCreate; connectTimer only exists after connectHandler receives what=2,
     * which is why onDestroy checks it for null.
     */
    Timer uiTimer,connectTimer;
    /**
     * Posts a message to uiHandler with the code stored under the "type" key; the handler only
     * acts on what 1 with type 1. uiHandler is static and assigned in onCreate, so calls before
     * that point have no handler to post to.
     */
    public static void sendUiMessage(int what, int code){
        Message message=new Message();
        Bundle data=new Bundle();
        data.putInt("type",code);
        message.what=what;
        message.setData(data);
        uiHandler.sendMessage(message);
    }
    static Handler connectHandler,uiHandler;
    /**
     * Computes (1024 - in) * 10 / in; for example in = 512 gives 512 * 10 / 512 = 10.0.
     */
    public static float reading2Temperature(int in){
        float myResistor=10;
        float v=(float)(1024-in)*myResistor/(float)in;
        return v;
    }
    /**
     * Finds the first table index i from 1 to 99 whose entry is at or below the computed value and
     * interpolates linearly, giving i - (res[i] - v) / (res[i] - res[i-1]). With in = 512, v is
     * 10.0, which equals res[25], so the result is 25.0. When no entry matches it returns 0. The
     * handler only calls this for a non-zero reading, so in is never zero here.
     */
    public static float therm(int in){
        float v=reading2Temperature(in);
        float f=0.0f;
        int i=1;
        for (i=1;i<100;i++){
            if(v>=res[i]){
                f=(float)(i-1)+1-(res[i]-v)/(res[i]-res[i-1]);
                return f;
            }
        }
        f=res[0];
        return 0;
    }
    /**
     * Strictly descending; therm depends on that order to stop at the first entry not above the
     * value.
     */
    static float[] res={27.4936f,26.3245f,25.2119f,24.1527f,23.1442f,22.1835f,21.2682f,20.3959f,19.5644f,18.7714f,18.0151f,17.2935f,16.6048f,15.9475f,15.3198f,14.7203f,14.1475f,13.6003f,13.0772f,12.5771f,12.0988f,11.6413f,11.2037f,10.7848f,10.3839f,10.0f,9.6324f,9.2802f,8.9428f,8.6195f,8.3096f,8.0124f,7.7275f,7.4541f,7.1919f,6.9403f,6.6987f,6.4669f,6.2442f,6.0304f,5.825f,5.6276f,5.4f,5.2557f,5.0804f,4.9119f,4.7498f,4.5939f,4.4439f,4.2995f,4.1605f,4.0268f,3.898f,3.7739f,3.6544f,3.5393f,3.4284f,3.3215f,3.2185f,3.1191f,3.0234f,2.931f,2.8419f,2.7559f,2.6729f,2.5929f,2.5156f,2.441f,2.369f,2.2994f,2.2322f,2.1673f,2.1046f,2.044f,1.9854f,1.9288f,1.874f,1.8211f,1.7699f,1.7204f,1.6725f,1.6262f,1.5813f,1.5379f,1.4959f,1.4553f,1.4159f,1.3778f,1.3408f,1.3051f,1.2704f,1.2368f,1.2043f,1.1728f,1.1422f,1.1126f,1.0839f,1.056f,1.029f,1.0028f,0.9774f};
    /**
     * Each run spends one unit of StepperTcpClient.sendMode by sending an empty packet; at zero it
     * resets the count to 5 and posts what=3, which makes connectHandler start a ConnectThread.
     */
    TimerTask connectCheckTask =new TimerTask(){
    @Override
    public void run(){
        System.out.println("checking connect "+StepperTcpClient.sendMode);
        if(StepperTcpClient.sendMode>0){
            StepperTcpClient.sendMode--;
            StepperTcpClient.sendPacket(new byte[0]);
        }else{
            StepperTcpClient.sendMode=5;
            Message message=new Message();
            message.what=3;
            connectHandler.sendMessage(message);
        }
    }
    };

    /**
     * Does nothing while timeoutTicks is 0; on its first non-zero tick it records the starting
     * value and resets elapsedTicks, and later ticks change nothing.
     */
    TimerTask uiRefreshTask =new TimerTask(){
    @Override
    public void run(){
        if(timeoutTicks==0){
            return;
        }
        if(firstTimerTick){
            firstTimerTick=false;
            initialTimeoutTicks=timeoutTicks;
            elapsedTicks=0;
        }
    }
    };


@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestWindowFeature has to come before setContentView, or the framework rejects it once
    // content has been added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    Window window = this.getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    this.setContentView(R.layout.stepper_motor_main);
    stepperImage =(ImageView)findViewById(R.id.stepper_imageView);
    systemTestLabel=(TextView) findViewById(R.id.systemTest);
    topLogo=(ImageView) findViewById(R.id.top_logo);
    manualPageLayout=(LinearLayout)findViewById(R.id.stepper_manual_page);
    runningPageLayout=(LinearLayout)findViewById(R.id.stepper_running_page);
    dosingPageLayout=(LinearLayout)findViewById(R.id.stepper_dosing_page);
    manualValueLabel =(TextView)findViewById(R.id.manual_mode_show_text);
    manualModelLabel =(TextView)findViewById(R.id.manual_mode_show_text_model);
    manualFlowLabel =(TextView)findViewById(R.id.manual_mode_show_text_liusu);
    dosingAmountInput =(EditText)findViewById(R.id.stepper_dosing_value);
    dosingHoursInput =(EditText)findViewById(R.id.stepper_dosing_hour);
    dosingMinutesInput =(EditText)findViewById(R.id.stepper_dosing_minute);
    modelLabel =(TextView)findViewById(R.id.model_hengdong);
    dosingAmountLabel =(TextView)findViewById(R.id.stepper_dosing_show_ddl);
    dosingIntervalLabel =(TextView)findViewById(R.id.stepper_dosing_show_ddpl_hours);
    nextRunLabel =(TextView)findViewById(R.id.stepper_dosing_show_xcqd_hours);
    dosingModelLabel =(TextView)findViewById(R.id.stepper_dosing_show_model);
    dosingTipsLayout=(LinearLayout)findViewById(R.id.stepper_dosing_show_tips);
    remainingTimeLabel =(TextView)findViewById(R.id.stepper_dosing_show_now_syddl);
    controlStateLabel=(TextView)findViewById(R.id.controlState);
    driverTemperatureLabel=(TextView)findViewById(R.id.driverTemperatureText);
    useControlCheckBox=(CheckBox) findViewById(R.id.useControl);
    // Sends an eight-byte 'a' frame with 1 when checked and 0 when not. The listener also fires
    // when the first sync calls setChecked and the state actually changes, so that load sends the
    // saved value back.
    useControlCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(useControlCheckBox.isChecked()){
                byte[] data=new byte[]{'a',1,0,0,0,0,0,0};
                StepperTcpClient.sendPacket(data);
            }else{
                byte[] data=new byte[]{'a',0,0,0,0,0,0,0};
                StepperTcpClient.sendPacket(data);
            }
        }
    });
    Intent intent=getIntent();
    openIp=intent.getStringExtra("openIP");
    deviceId=intent.getStringExtra("mDeviceID");
    firmwareVersion=intent.getByteArrayExtra("StepperVersion");
    isActive=true;
    connection=new StepperTcpClient();
    connection.host=openIp;
    // An empty address only clears hasDeviceAddress; the connection object is created and its host
    // set either way.
    if(openIp.equals("")){
        hasDeviceAddress=false;
    }else{
        hasDeviceAddress=true;
    }
    // Not cancellable, so the user can't dismiss the sync dialog by tapping back.
    loadingDialog=new LoadingDialog(this);
    String title=this.getResources().getString(R.string.sync_data);
    loadingDialog.setMessage(title);
    loadingDialog.show();
    loadingDialog.setCancelable(false);
    backButton=(Button)findViewById(R.id.backSearchBtn);
    backButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    });
    settingButton =(Button)findViewById(R.id.settingBtn);
    settingButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent it=new Intent();
            it.setClass(mainStepperMotor.this,setting.class);
            startActivity(it);
        }
    });
    directionToggle=(ToggleButton) findViewById(R.id.directionBtn);
    // A ToggleButton has already flipped its checked state by the time onClick runs, so the dialog
    // confirms that new state.
    directionToggle.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new AlertDialog.Builder(mainStepperMotor.this)
                    .setMessage(R.string.change_direction)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Sends a 'd' frame carrying 1 or 0 from the toggle's new state.
                            if(directionToggle.isChecked()){
                                byte[] data=new byte[]{'d',1,0,0,0,0,0,0};
                                StepperTcpClient.sendPacket(data);
                            }else{
                                byte[] data=new byte[]{'d',0,0,0,0,0,0,0};
                                StepperTcpClient.sendPacket(data);
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Flips the toggle back, restoring the state it had before the click
                            // because nothing was sent.
                            if(directionToggle.isChecked()){
                                directionToggle.setChecked(false);
                            }else{
                                directionToggle.setChecked(true);
                            }
                        }
                    })
                    .show();
        }
    });
    increaseButton=(Button)findViewById(R.id.ABtn);
    decreaseButton=(Button)findViewById(R.id.DBtn);
    // setProgress only fires onProgressChanged, which updates labels, not onStopTrackingTouch, so
    // this handler sends the speed itself. The +1 keeps the seek bar offset: progress 0 maps to
    // command 1 and progress 1499 to 1500.
    increaseButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(speedSeekBar.getProgress()<speedSeekBar.getMax()){
                int value=speedSeekBar.getProgress()+1;
                speedSeekBar.setProgress(value);
                sendSpeedCommand(value+1);
            }
        }
    });
    decreaseButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The check keeps progress at 0 or above, so the smallest command sent is 1.
            if(speedSeekBar.getProgress()>0){
                int value=speedSeekBar.getProgress()-1;
                speedSeekBar.setProgress(value);
                sendSpeedCommand(value+1);
            }
        }
    });
    dosing10mlButton =(Button)findViewById(R.id.dosing10mlbtn);
    dosing10mlButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Fixed seven-byte frame; the amount occupies bytes 4 to 6 in the same hundreds,
            // last-two-digits and hundredths layout that dosingValueButton builds.
            byte[] data=new byte[]{68, 83, 73, 1, 0, 10, 0};
            connection.sendFrame(data, 5);
        }
    });
    dosing1lButton =(Button)findViewById(R.id.dosing1lBtn);
    dosing1lButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            byte[] data=new byte[]{68, 83, 73, 1, 10, 0, 0};
            connection.sendFrame(data, 5);
        }
    });
    // The stop frame is the same nine-byte layout as a speed command with every field after the
    // three-byte header set to zero.
    stopDosingButton =(LinearLayout) findViewById(R.id.stopDosingBtn);
    stopDosingButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            byte[] data=new byte[]{83, 80, 77, 0, 0, 0, 0, 0, 0};
            connection.sendFrame(data, 5);
        }
    });
    dosingValueInput =(EditText) findViewById(R.id.dosingValueText);
    dosingValueButton =(Button)findViewById(R.id.dosingValue);
    dosingValueButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String input = dosingValueInput.getText().toString();
            // An empty field or a parsed value of zero sends nothing.
            if (input.isEmpty()) return;
            float value = Float.valueOf(input);
            if (value == 0) return;

            // Example 123.5: ml2 = 1, ml1 = 23, ml0 = 12350 % 100 = 50. Each piece goes through an
            // int-to-byte narrowing, so ml2 wraps once value / 100 passes 127.
            byte ml2 = (byte) (value / 100f);        // 整数百位以上
            byte ml1 = (byte) (value % 100f);        // 整数末两位
            byte ml0 = (byte) ((value * 100f) % 100f); // 小数两位

            byte[] data = new byte[]{68, 83, 73, 1, ml2, ml1, ml0};
            connection.sendFrame(data, 5);
        }
    });
    speedLabel =(TextView)findViewById(R.id.speedText);
    flowRateLabel =(TextView)findViewById(R.id.fluxSpeedText);
    speedSeekBar=(SeekBar) findViewById(R.id.stepperSpeedSeekbar);
    // With max 1499 and every send adding 1, speed commands run from 1 to 1500.
    speedSeekBar.setMax(1499);
    speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // value2 applies the same +1 offset used when sending. For firmware other than 4 with
            // value2 = 500 and pulsesPerUnit = 1000, the speed shows 50.0 and the flow 20 * 500 *
            // 10 / 1000 = 100.0. For firmware 4 the speed shows 5.00 and the flow is divided by a
            // further 10, giving 10.0.
            int value=seekBar.getProgress();
            int value2=value+1;
            NumberFormat df=new DecimalFormat("0.0");
            NumberFormat df2=new DecimalFormat("0.00");
            if(firmwareVersion[2]!=4){
                speedLabel.setText(getResources().getString(R.string.s_running)+""+df.format((float)value2/10)+"");
                flowRateLabel.setText(df.format((float)20*(float)value2*10/(float)pulsesPerUnit)+"");
            }else{
                speedLabel.setText(getResources().getString(R.string.s_running)+""+df2.format((float)value2/100)+"");
                flowRateLabel.setText(df.format((float)20*(float)value2*10/(float)pulsesPerUnit/10)+"");
            }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The speed is sent only when the user lets go, not on every progress step while
            // dragging.
            sendSpeedCommand(seekBar.getProgress()+1);
        }
    });
    manualModeButton =(LinearLayout) findViewById(R.id.manualModeBtn);
    manualModeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Switches the page locally right after sending the 'm' frame; the device's reply
            // isn't awaited, and the next refresh repaints whatever currentPageMode holds.
            byte[] data=new byte[]{'m',0,0,0,0,0,0,0};
            StepperTcpClient.sendPacket(data);
            showMode(0);
        }
    });
    runningModeButton = (LinearLayout) findViewById(R.id.runningModeBtn);
    runningModeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            byte[] data=new byte[]{'m',1,0,0,0,0,0,0};
            StepperTcpClient.sendPacket(data);
            showMode(1);
        }
    });
    dosingModeButton =(LinearLayout) findViewById(R.id.dosingModeBtn);
    dosingModeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            byte[] data=new byte[]{'m',3,0,0,0,0,0,0};
            StepperTcpClient.sendPacket(data);
            showMode(3);
        }
    });
    updateDosingButton =(Button)findViewById(R.id.update_dosing_data_btn);
    updateDosingButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          try {
            // Any field that is empty or not a number throws NumberFormatException, caught below,
            // so nothing is sent.
            float dosingAmount = Float.valueOf(dosingAmountInput.getText().toString());
            int hours = Integer.valueOf(dosingHoursInput.getText().toString());
            int minutes = Integer.valueOf(dosingMinutesInput.getText().toString());

            // 拆分计量值：整数部分 + 两位小数
            dosingAmountWhole = (int) dosingAmount;
            // The cast runs before the modulo: 12.5 gives (int) 1250.0 = 1250, then 1250 % 100 =
            // 50.
            dosingAmountFraction = (int) (dosingAmount * 100) % 100;

            // Layout: three header bytes, whole amount split into hundreds and last two digits,
            // hundredths, hours and minutes, the same hours and minutes again, and a trailing
            // zero. For 12.5 with 2 h 30 min the frame is 65,68,73,0,12,50,2,30,2,30,0.
            byte[] data = new byte[11];
            data[0] = 65;
            data[1] = 68;
            data[2] = 73;
            data[3] = (byte) (dosingAmountWhole / 100);
            data[4] = (byte) (dosingAmountWhole % 100);
            data[5] = (byte) dosingAmountFraction;
            data[6] = (byte) hours;
            data[7] = (byte) minutes;
            data[8] = (byte) hours;
            data[9] = (byte) minutes;
            data[10] = 0;

            connection.sendFrame(data, 5);
          } catch (NumberFormatException e) {
            return;
          }
        }
    });
    updateRunNowButton =(Button)findViewById(R.id.update_dosing_run_now);
    updateRunNowButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          try {
            float dosingAmount = Float.valueOf(dosingAmountInput.getText().toString());
            int hours = Integer.valueOf(dosingHoursInput.getText().toString());
            int minutes = Integer.valueOf(dosingMinutesInput.getText().toString());

            // 拆分计量值：整数部分 + 两位小数
            dosingAmountWhole = (int) dosingAmount;
            // Same split as the update button; only the frame's bytes 8 and 9 differ.
            dosingAmountFraction = (int) (dosingAmount * 100) % 100;

            byte[] data = new byte[11];
            data[0] = 65;
            data[1] = 68;
            data[2] = 73;
            data[3] = (byte) (dosingAmountWhole / 100);
            data[4] = (byte) (dosingAmountWhole % 100);
            data[5] = (byte) dosingAmountFraction;
            data[6] = (byte) hours;
            data[7] = (byte) minutes;
            // Zeroing bytes 8 and 9 is the only difference from the update frame, which repeats
            // hours and minutes there.
            data[8] = 0;
            data[9] = 0;
            data[10] = 0;

            connection.sendFrame(data, 5);
          } catch (NumberFormatException e) {
            return;
          }
        }
    });
    // Runs on the thread that created it, here the main thread, so it can touch views that the
    // timer and connection threads can't.
    uiHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==1){
                Bundle data=msg.getData();
                int type=data.getInt("type");
                if(type==1){
                    NumberFormat df=new DecimalFormat("0.0");
                    NumberFormat df2=new DecimalFormat("0.00");
                    if(driverTemperature!=0){
                        // The label shows the interpolated value formatted to one decimal,
                        // followed directly by the raw reading.
                        driverTemperatureLabel.setText("Driver:  "+df.format(therm(driverTemperature))+""+driverTemperature);
                    }else{
                        driverTemperatureLabel.setText("");
                    }
                    // Flipping visibility on every refresh makes the motor image blink once per
                    // status message.
                    if(stepperImage.getVisibility()==View.INVISIBLE){
                        stepperImage.setVisibility(View.VISIBLE);
                    }else{
                        stepperImage.setVisibility(View.INVISIBLE);
                    }
                    // On the first refresh, the page, seek bar, direction toggle, dosing fields
                    // and checkbox are loaded from the static state. Setting the seek bar here
                    // runs onProgressChanged, which rewrites the speed labels but sends nothing.
                    if(firstSync){
                        firstSync=false;
                        showMode(currentPageMode);
                        speedSeekBar.setProgress(savedSpeedProgress);
                        suppressUiEvents=false;
                        // A direction flag other than 0 or 1 leaves the toggle as it is.
                        if(directionFlag==0){
                            directionToggle.setChecked(false);
                        }else if(directionFlag==1){
                            directionToggle.setChecked(true);
                        }
                        // The fraction is padded to two digits, so whole 3 with fraction 5 shows
                        // "3.05".
                        dosingAmountInput.setText(""+dosingAmountWhole+"."+(dosingAmountFraction<10?"0":"")+dosingAmountFraction);
                        dosingHoursInput.setText(""+dosingIntervalHours);
                        dosingMinutesInput.setText(""+dosingIntervalMinutes);
                        if(autoControlEnabled){
                            useControlCheckBox.setChecked(true);
                        }else{
                            useControlCheckBox.setChecked(false);
                        }
                    }else{
                        suppressUiEvents=true;
                    }
                    switch(currentPageMode){
                        case 0:
                            manualModelLabel.setText(getResources().getString(R.string.s_manual));
                            manualValueLabel.setText(""+(long)accumulatedPulses*10/(long)pulsesPerUnit);
                            if(firmwareVersion[2]!=4){
                                manualFlowLabel.setText(""+df.format((float)currentSpeedValue/10));
                            }else{
                                manualFlowLabel.setText(""+df2.format((float)currentSpeedValue/100));
                            }
                            break;
                        case 1:
                            // Skips label updates exactly once after a speed command, then
                            // resumes.
                            if(skipNextUpdate){
                                skipNextUpdate=false;
                            }else{
                                if(firmwareVersion[2]!=4){
                                    speedLabel.setText(getResources().getString(R.string.s_rpm)+""+df.format((float)currentSpeedValue/10)+"");
                                    flowRateLabel.setText(""+df.format((float)20*(float)currentSpeedValue*10/(float)pulsesPerUnit)+"");
                                }else{
                                    speedLabel.setText(getResources().getString(R.string.s_rpm)+""+df2.format((float)currentSpeedValue/100)+"");
                                    flowRateLabel.setText(""+df.format((float)20*(float)currentSpeedValue*10/(float)pulsesPerUnit/10)+"");
                                }
                            }
                            modelLabel.setText(getResources().getString(R.string.s_running));
                            // Shows the open string when runModeFlag is 1, otherwise the rpm
                            // string.
                            controlStateLabel.setText(""+(runModeFlag==1?(""+getResources().getString(R.string.open)):(""+getResources().getString(R.string.s_rpm))));
                            break;
                        case 3:
                            dosingModelLabel.setText(getResources().getString(R.string.s_interval));
                            dosingAmountLabel.setText(""+dosingAmountWhole+"."+(dosingAmountFraction<10?"0":"")+dosingAmountFraction);
                            // Pads each part below 10 with a leading zero, so 2 h 5 min shows
                            // "02:05"; values of 100 or more are shown unpadded.
                            dosingIntervalLabel.setText(""+(dosingIntervalHours>9?"":"0")+dosingIntervalHours+":"+(dosingIntervalMinutes>9?"":"0")+dosingIntervalMinutes);
                            // A positive pulse count means a dose is running. && binds tighter
                            // than ||, so the no-duty text appears when the amount is zero or the
                            // interval is zero.
                            if(accumulatedPulses>0){
                                if((dosingAmountWhole==0)&&(dosingAmountFraction==0)||(dosingIntervalHours==0)&&(dosingIntervalMinutes==0)){
                                    dosingTipsLayout.setVisibility(View.VISIBLE);
                                    remainingTimeLabel.setText(getResources().getString(R.string.no_duty));
                                }else{
                                    dosingTipsLayout.setVisibility(View.VISIBLE);
                                    remainingTimeLabel.setText(getResources().getString(R.string.s_remain_this_time)+""+(long)accumulatedPulses*10/(long)pulsesPerUnit+"");
                                }
                                nextRunLabel.setText("");
                            }else if((remainingHours!=0)||(remainingMinutes!=0)){
                                nextRunLabel.setText(""+(remainingHours>9?"":("0"))+remainingHours+":"+(remainingMinutes>9?"":("0"))+remainingMinutes+"");
                                remainingTimeLabel.setText("");
                            }else{
                                // With no dose running and no countdown, the text shows no duty if
                                // nothing is configured, otherwise that a run is about to start.
                                if((dosingAmountWhole==0)&&(dosingAmountFraction==0)||(dosingIntervalHours==0)&&(dosingIntervalMinutes==0)){
                                    dosingTipsLayout.setVisibility(View.VISIBLE);
                                    remainingTimeLabel.setText(getResources().getString(R.string.no_duty));
                                }else{
                                    dosingTipsLayout.setVisibility(View.VISIBLE);
                                    remainingTimeLabel.setText(getResources().getString(R.string.s_going_to_run));
                                }
                                nextRunLabel.setText("");
                            }
                            break;
                    }
                }
            }
        }
    };
    connectHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what 1 carries a type code: 1 shows the no-link dialog and 2 cancels the connection
            // timer. what 2 starts that timer, and what 3 starts a reconnect.
            if(msg.what==1){
                Bundle data=msg.getData();
                int type=data.getInt("type");
                if(type==1){
                    try {
                        // OK closes the screen and Cancel only dismisses the dialog. Any exception
                        // from building or showing the dialog is printed and then ignored.
                        new AlertDialog.Builder(mainStepperMotor.this)
                                .setMessage(R.string.nolink)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else if(type==2){
                    connectTimer.cancel();
                }
            }else if(msg.what==2){
                // Checks begin two seconds after this message and repeat every two seconds after
                // that.
                connectTimer=new Timer();
                System.out.println("");
                connectTimer.schedule(connectCheckTask,2000,2000);
                System.out.println("");
            }else if(msg.what==3){
                // Sockets can't be opened on the main thread on Android, so reconnecting runs on
                // its own thread.
                ConnectThread connectThread=new ConnectThread();
                connectThread.start();
            }
        }
    };
    //主动连接
    connection.connectThread.start();
    // The first refresh tick runs after one second, then once per second.
    uiTimer=new Timer();
    System.out.println("");
    uiTimer.schedule(uiRefreshTask,1000,1000);

}

/**
 * Turns a command of 1 to 1500 into a step period: clk / (value * div * 20), where clk is 60000000
 * or, for firmware 4, ten times that. For firmware 2 or 3, commands above 187 use div 8 up to 375,
 * 4 up to 750, and 2 above that; everything else uses 16.
 */
void sendSpeedCommand(int value){
    if(value==0) {
        connection.sendFrame(new byte[]{83, 80, 77, 0, 0, 0, 0, 0, 0}, 5);
    }
    else {
        int div;
       if((firmwareVersion[2] == 2 || firmwareVersion[2] == 3) && value > 187){
            if(value<=375)div = 8;
            else if(value<=750)div = 4;
            else div = 2;
       }
       else div = 16;
        long clk=60000000;
            if( firmwareVersion[2] == 4) {
                clk = 600000000;
            }
        // Example: value 100 with div 16 gives 60000000 / 32000 = 1875; value 200 on firmware 2
        // uses div 8 and gives the same 1875. The largest product, 1500 * 16 * 20 = 480000, stays
        // within int range.
        int speed = (int)(clk / (value *div * 20));
        // The period is split into base-100 digit pairs: h*100+l holds speed % 1000 and
        // high*100+low holds the thousands. 1875 becomes high 0, low 1, h 8, l 75.
        int low = speed % 1000;
        int high = low / 100;
        low %= 100;
        byte h = (byte) high;
        byte l = (byte) low;
        high = speed/1000;
        low = high % 1000;
        high = low/100;
        low %= 100;
        skipNextUpdate = true;
        System.out.println(""+div+""+(high*100+low)+""+(h*100+l));
        // Frame order: three header bytes, a zero, the thousands pair, the remainder pair, then
        // the divisor so the receiver can use the same div.
        byte[] data = new byte[]{83, 80, 77, 0, (byte) high, (byte) low, h, l, (byte) div};
        connection.sendFrame(data, 5);
    }
}

/**
 * Shows exactly one of the three pages and sets the matching top logo; any mode other than 0, 1 or
 * 3 leaves the views unchanged.
 */
public void showMode(int mode){
        switch(mode){
            case 0:
                manualPageLayout.setVisibility(View.VISIBLE);
                runningPageLayout.setVisibility(View.GONE);
                dosingPageLayout.setVisibility(View.GONE);
                topLogo.setImageDrawable(getResources().getDrawable(R.drawable.dosing_s1_dl));
                break;
            case 1:
                manualPageLayout.setVisibility(View.GONE);
                runningPageLayout.setVisibility(View.VISIBLE);
                dosingPageLayout.setVisibility(View.GONE);
                topLogo.setImageDrawable(getResources().getDrawable(R.drawable.dosing_s1_logo_jiandong));
                break;
            case 3:
                manualPageLayout.setVisibility(View.GONE);
                runningPageLayout.setVisibility(View.GONE);
                dosingPageLayout.setVisibility(View.VISIBLE);
                topLogo.setImageDrawable(getResources().getDrawable(R.drawable.doisng_s1_top_hendong));
                break;
        }
}
    @Override
    public void onDestroy() {
        // Unless isClosing is set, the shared static socket is closed when this screen is
        // destroyed.
        if(!isClosing){
            try {
                StepperTcpClient.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        isActive=false;
        uiTimer.cancel();
        // connectTimer is only created after what=2 arrives, so it may still be null here.
        if(connectTimer!=null) connectTimer.cancel();
        super.onDestroy();
    }
    @Override
    public void onPause(){
        super.onPause();
    }
    @Override
    public void onResume(){
        super.onResume();
    }
    @Override
    protected void onStop(){
        super.onStop();
    }
    /**
     * Replaces the shared static socket with a new one connected to the saved host on port 8080,
     * waiting up to 1000 ms, then rebuilds the output stream, writer and print stream on it.
     */
    class ConnectThread extends Thread{
        @Override
        public void run(){
            try {
                // The old socket is closed first; an IOException from closing is printed and the
                // new socket is still created.
                StepperTcpClient.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            StepperTcpClient.socket=new Socket();
            InetSocketAddress socketAddress=new InetSocketAddress(connection.host,8080);
            try {
                StepperTcpClient.socket.connect(socketAddress,1000);
                StepperTcpClient.outputStream=StepperTcpClient.socket.getOutputStream();
                StepperTcpClient.writer=new PrintWriter(StepperTcpClient.outputStream,true);
                StepperTcpClient.printStream=new PrintStream(StepperTcpClient.outputStream);
            } catch (IOException e){
                // On failure it posts what 1 with type 2, and connectHandler cancels the
                // connection timer.
                Message message=new Message();
                Bundle data=new Bundle();
                data.putInt("type",2);
                message.what=1;
                message.setData(data);
                connectHandler.sendMessage(message);
                e.printStackTrace();
            }
        }
    }
}
