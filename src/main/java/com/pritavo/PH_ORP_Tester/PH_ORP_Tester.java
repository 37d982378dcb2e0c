/*
 * A monitoring screen for a pH/ORP dosing controller. onCreate reads the device address, id and
 * sensor version from the launching Intent, shows only the panels that the version byte selects,
 * and starts a socket client, PhOrpSocketClient, together with two main-thread Handlers.
 * displayHandler redraws readings from the public static fields whenever sendDisplayMessage(1, 1)
 * is posted. connectHandler shows a no-link dialog, starts or stops a two-second keep-alive timer,
 * or starts a ConnectThread to reconnect. Button dialogs build short byte commands and pass them
 * to connection.wrapAndSend. A Volley POST checks whether the device is online and shows the
 * remote-page entry if it is.
 */
package com.pritavo.PH_ORP_Tester;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.pritavo.mainControllerDosing.R;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Almost all state is static, so the socket client, the calibration screen and the next instance
 * of this activity read and write the same fields; only onCreate and onDestroy reset a few of
 * them.
 */
public class PH_ORP_Tester extends AppCompatActivity {
    /**
     * Set true at the start of the TCP setup in onCreate and false in onDestroy, so code elsewhere
     * can tell whether this screen still exists.
     */
    public static boolean activityAlive = false;
    public static boolean calibrationOpen = false;   // select if Calibration activity is open
    /**
     * Taken from the "openIP" Intent extra; it becomes connection.serverIp and is the host
     * ConnectThread dials on port 8080.
     */
    public static String openIp;

    public static int screenWidth=0,screenHeight=0;
    public static boolean useRemoteServer = false;
    public static  RequestQueue requestQueue;
    public static String deviceId;
    /**
     * These flags are set only by the sensor-version switch in onCreate. A version byte that
     * matches no case keeps the values left by an earlier instance, or false on the first run.
     */
    public static boolean showTimerControl=false,limitModeOn=false,timerEnabled=false,phVisible=false,orpVisible=false,temperatureVisible=false;
    public static TextView temperatureText,orpValueText;
    /**
     * Scaled integers shown by displayHandler: phValue is in hundredths (725 shows "7.25") and
     * temperature in tenths (253 shows "25.3℃"). orpValue is shown unscaled.
     */
    public static int phValue=0,spareR=0,phRawValue=0,phTargetRaw=0,orpValue=0,orpRawValue=0,temperature=0,tempOffset=0,tempRaw=0;
    public static byte timerIndex=1,currentHour,currentMinute,dosingMode,errorCode;
    /**
     * Seven weekday flags and 24 per-hour open counts; displayHandler sums openTimesPerHour for
     * the "open times" button label.
     */
    public static byte[] weekDayFlags=new byte[7],openTimesPerHour=new byte[24];
    /**
     * Seconds of opening for each hour, split into minutes and seconds by the per-hour popup.
     */
    public static int[] openSecondsPerHour=new int[24];
    public static TextView phValueText,orpTimerText,orpInfoText;
    public static int spareS=0,spareT=0;
    /**
     * timerMinutes is the countdown shown as HH:MM. In limit mode limitMv carries an offset of
     * 500, so the display subtracts 500 and treats both 0 and 500 as not set.
     */
    public static int timerMinutes=0,dutyMinutes=0,dutySeconds=0,limitMv=0,limitRange=0,rawSensorP=0;
    public static ImageView signalLight;
    public static LinearLayout errorLayout;
    public static TextView warningText;
    public static boolean deviceOnline = false;
    /**
     * Replaced in onCreate by the "PHSensorVersion" extra; index 1 selects the panel layout.
     */
    public static byte[] sensorVersion = new byte[4];

    public static int spareJ=0;
    public static Calendar sysCalendar;
    /**
     * Both Handlers are created inside onCreate on the main thread, so their handleMessage runs
     * there even when other threads send the messages.
     */
    static Handler connectHandler,displayHandler;
    /**
     * 1 means dosing is enabled. The enable/disable dialog sends the opposite value to the device
     * rather than changing this field.
     */
    public static byte dosingEnabled=1;
    public static boolean debugFlag=false;
    static LinearLayout remotePageLayout;


    /**
     * Formats a minute count as zero-padded hours and minutes. For example, 605 gives 10 h and 5
     * min, so "10:05". A negative remainder is clamped to 0, so -30 gives "00:00". Hours have no
     * upper cap, so 6000 gives "100:00".
     */
    public static String formatMinutes(int totalmin) {
        int hours = totalmin / 60;
        int minis = totalmin % 60;
        // The clamping is needed because Java's / and % keep the sign of a negative dividend.
        if(hours < 0) hours=0;
        if(minis < 0) minis=0;

        String reTimer="";
        if(hours < 10 ) reTimer+="0"+hours+":";     // hours format
        else if(hours == 0) reTimer=reTimer+"00:";
        else reTimer+=""+hours+":";

        if(minis <10) reTimer+="0"+minis;           //  min format
        else if(minis == 0) reTimer+="00";
        else reTimer+=""+minis;

        return reTimer;
    }


    /**
     * Posts the device id to the online-check service and shows or hides remotePageLayout based on
     * the reply. Volley delivers the listener on the main thread after onCreate has returned, so
     * remotePageLayout has been assigned by the time the reply arrives, even though the call is
     * made before the assignment.
     */
    public static void checkOnline(RequestQueue queue){
        final String USER_CHECK_URL = "https://www.dosing-service.example/dosing/check_online.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, USER_CHECK_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("MyVolley", "response=" + response);
                        // The reply is copied so the byte order mark can be removed before JSON
                        // parsing; without that, JSONArray would reject the leading characters.
                        String dffsdsf=response;
                        // strip a UTF-8 byte order mark decoded as single-byte characters
                        if (response.startsWith("\u00ef\u00bb\u00bf")) {
                            dffsdsf = dffsdsf.substring(3);
                        }
                        try {
                            JSONArray dffarray = new JSONArray(dffsdsf);
                            Log.d("getNotices","dffarray长度为="+dffarray.length());
                            // Each array element overwrites the visibility and deviceOnline, so
                            // the last element decides. An empty array leaves both unchanged.
                            if(dffarray.length()>0){
                                for(int i=0; i<dffarray.length(); i++){
                                    JSONObject referNoticeObject = dffarray.getJSONObject(i);
                                    Map<String,Object> data = new HashMap<String,Object>();
                                    Log.d("getNotices","device online state="+referNoticeObject.getString("online"));
                                    // "online" must be the exact string "1"; any other value,
                                    // including "true", hides the remote entry.
                                    if(referNoticeObject.getString("online").equals("1")){
                                        remotePageLayout.setVisibility(LinearLayout.VISIBLE);
                                        deviceOnline = true;
                                    }else{
                                        remotePageLayout.setVisibility(LinearLayout.GONE);
                                        deviceOnline = false;
                                    }
                                }
                            }

                        } catch (JSONException e1) {
                            e1.printStackTrace();

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged, so the remote entry stays hidden from the
                // onCreate default.
                Log.e("MyVolley", error.getMessage(), error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Charset", "UTF-8");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // The id comes from the "mDeviceID" Intent extra read in onCreate, which runs
                // before this request is sent.
                Map<String, String> map = new HashMap<String, String>();
                map.put("id",deviceId);
                return map;
            }

        };
        queue.add(stringRequest);

    }



            /**
             * Created when connectHandler receives what == 2 and cancelled on type 2 messages and
             * in onDestroy; it stays null if the keep-alive never started.
             */
            Timer checkTimer;
            /**
             * Runs on the Timer thread every 2000 ms. While retryCount is above 0 it decrements it
             * and sends the keep-alive packet. When the count reaches 0 it resets the count to 5
             * and asks connectHandler to reconnect. Starting from 5 with nothing else changing the
             * count, ticks 1 to 5 send (5→0) and tick 6 reconnects, so about 12 s pass between
             * reconnects.
             */
            TimerTask checkTask = new TimerTask(){

                public void run() {
                    System.out.println("checking connect "+PhOrpSocketClient.retryCount);
                    if(PhOrpSocketClient.retryCount<=0){
                        PhOrpSocketClient.retryCount=5;
                        Message message = new Message();
                        message.what = 3;
                        // The socket work for the reconnect runs in ConnectThread; this task only
                        // posts what == 3 through the handler.
                        connectHandler.sendMessage(message);

                    }else{
                        PhOrpSocketClient.retryCount--;
                        PhOrpSocketClient.sendPacket(new byte[]{0x63,0x53,0,0,0,0,0,0});
                    }
                }
            };


    /**
     * The order here matters: the views are looked up first, then the Intent extras, then the
     * panel layout. The socket client is created before the handlers, and its connect thread
     * starts only after both handlers exist.
     */
    protected  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the window feature cannot be
        // applied.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉自己的标题
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        setContentView(R.layout.ph_orp_main);
        /* init  */
        screenWidth=getWindowManager().getDefaultDisplay().getWidth();
        screenHeight=getWindowManager().getDefaultDisplay().getHeight();
        signalLight = (ImageView)findViewById(R.id.signalLightMain);
        requestQueue = Volley.newRequestQueue(this);
        phValueText = (TextView)findViewById(R.id.phValueText);           // get textview ,to show pH value
        orpValueText = (TextView)findViewById(R.id.orpValueText);           // get textview ,to show ORP value
        temperatureText = (TextView)findViewById(R.id.temperatureText);           // get textview ,to show temperature value
        warningText= (TextView)findViewById(R.id.worningText);
        errorLayout = (LinearLayout)findViewById(R.id.errorLayout);
        orpControlLayout = (LinearLayout)findViewById(R.id.ORPControlLayout);
        timerControlLayout = (LinearLayout)findViewById(R.id.timerControlLayout);
        sysTimeButton = (Button)findViewById(R.id.sysTimeBtn);
        orpTimerText = (TextView)findViewById(R.id.ORPControlTimerText) ;
        orpInfoText = (TextView)findViewById(R.id.ORPControlInfoText);
        startTimerButton = (Button)findViewById(R.id.startOpenTimerBtn);
        stopTimerButton =(Button)findViewById(R.id.stopOpenTimerBtn);

        Intent intent=getIntent();
        // A missing "openIP" extra leaves openIp null, and the equals call below would then throw.
        openIp = intent.getStringExtra("openIP");
        deviceId = intent.getStringExtra("mDeviceID");
        sensorVersion = intent.getByteArrayExtra("PHSensorVersion");

        // A long press on the ORP reading opens a number entry prefilled with orpValue. It returns
        // false, so the long click is not marked as consumed.
        orpValueText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(PH_ORP_Tester.this);
                final EditText input = new EditText(PH_ORP_Tester.this);
                input.setGravity(Gravity.CENTER);
                input.setText(orpValue+"");
                input.setTextColor(0xff03a9f4);
                builder.setView(input);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int customOrp;
                        try {
                            // Input that is not a whole number closes the dialog without sending
                            // anything.
                            customOrp = Integer.parseInt(input.getText().toString());
                        } catch (NumberFormatException e) {
                            return;
                        }
                        // Values up to 1000 are sent with an offset of 500, split into hundreds
                        // and remainder. For example, 250 becomes 750, sent as bytes 7 and 50.
                        // There is no lower bound here, so a negative value is offset the same
                        // way.
                        if (customOrp<=1000) {
                            customOrp = customOrp + 500;
                            byte[] buffer = {0x53, 0x44, 0x54, 2, 1, (byte) (customOrp / 100), (byte) (customOrp % 100)};
                            connection.wrapAndSend(buffer, 5);
                        }
                    }
                });
                builder.create().show();
                return false;
            }
        });


        //show and hide controller Panel
        switch(sensorVersion[1]){                                    //sensor mode
            // Each recognized version byte sets all six flags, so the panel choice never mixes
            // values from an earlier instance.
            case 0x10:phVisible=true;orpVisible=true;temperatureVisible=true;timerEnabled=false;showTimerControl=false;limitModeOn=false;break;            // orp and ph
            case 0x11:phVisible=true;orpVisible=false;temperatureVisible=true;timerEnabled=false;showTimerControl=false;limitModeOn=false;break;            // only ph
            case 0x12:phVisible=false;orpVisible=true;temperatureVisible=true;timerEnabled=false;showTimerControl=false;limitModeOn=false;break;            // only orp
            case 0x1B:phVisible=true;orpVisible=false;temperatureVisible=true;timerEnabled=true;showTimerControl=false;limitModeOn=false;break;            // dosing
            case 0x25:phVisible=true;orpVisible=false;temperatureVisible=true;timerEnabled=true;showTimerControl=true;limitModeOn=false;break;            // dosing
            case 0x26:phVisible=false;orpVisible=true;temperatureVisible=true;timerEnabled=false;showTimerControl=true;limitModeOn=true;break;   //orp limit
        }
        // The control panel starts hidden. Only the timer-enabled case, or limit mode with timer
        // controls, turns it back on below.
        orpControlLayout.setVisibility(View.GONE);
        if(phVisible)((LinearLayout)findViewById(R.id.phShowLayout)).setVisibility(View.VISIBLE);
        else((LinearLayout)findViewById(R.id.phShowLayout)).setVisibility(View.GONE);
        if(orpVisible)((LinearLayout)findViewById(R.id.orpShowLayout)).setVisibility(View.VISIBLE);
        else((LinearLayout)findViewById(R.id.orpShowLayout)).setVisibility(View.GONE);
        if(temperatureVisible)((LinearLayout)findViewById(R.id.temperatureShowLayout)).setVisibility(View.VISIBLE);
        else((LinearLayout)findViewById(R.id.temperatureShowLayout)).setVisibility(View.GONE);
        if(timerEnabled){
            orpControlLayout.setVisibility(View.VISIBLE);
            // When timer controls are off, the layout and the open-times button are made INVISIBLE
            // rather than GONE, so they still take up their space.
            if(showTimerControl){timerControlLayout.setVisibility(View.VISIBLE);}
            else{timerControlLayout.setVisibility(View.INVISIBLE);((Button)findViewById(R.id.showOpenTimesBtn)).setVisibility(View.INVISIBLE);}
        }
        if(limitModeOn && showTimerControl){orpControlLayout.setVisibility(View.VISIBLE);}

        // TCP Client
        activityAlive = true;
        // Only this exact address string selects local mode; any other address, including an empty
        // string, sets useRemoteServer.
        if(openIp.equals("192.168.4.1")){
            useRemoteServer = false;
        }else{
            useRemoteServer = true;
        }
        // serverIp must be set before the connect thread starts at the end of handler setup,
        // because the connect thread dials that address.
        connection = new PhOrpSocketClient();
        connection.serverIp = openIp;

        checkOnline(requestQueue);

        // display refresh
        displayHandler = new Handler(){
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int what = msg.what;
                if (what == 1) {
                    Bundle bundle = msg.getData();
                    int type = bundle.getInt("type");
                    if (type == 1) {
                        NumberFormat fnum = new DecimalFormat("0.00");
                        NumberFormat fln = new DecimalFormat("0.0");
                        // Toggling visibility on each refresh makes the signal light blink once
                        // per update received.
                        if(signalLight.getVisibility()==View.INVISIBLE)signalLight.setVisibility(View.VISIBLE);
                        else signalLight.setVisibility(View.INVISIBLE);

                        String phRefreshString=fnum.format((phValue * 1.0f) / 100.0f);
                        phValueText.setText("" + phRefreshString);

                        fln.format((spareR * 1.0f) / 100.0f);
                        fln.format((phTargetRaw * 1.0f) / 100.0f);

                        String  temperatureRefreshString =  fln.format((temperature * 1.0f) / 10.0f);
                        temperatureText.setText(temperatureRefreshString+"℃");
                        fln.format((tempOffset * 1.0f) / 10.0f);
                        fln.format((tempRaw * 1.0f) / 10.0f);

                        // The clock label shows device hour and minute plus "W" followed by
                        // timerIndex - 1; the default timerIndex of 1 shows "W0".
                        sysTimeButton.setText( formatMinutes(currentHour*60+currentMinute) + " W"+(timerIndex-1));

                        // A countdown of 0 or less shows "-" instead of "00:00".
                        if(timerMinutes>0)orpTimerText.setText(""+formatMinutes(timerMinutes));
                        else orpTimerText.setText("-");

                        if(dosingRunning==1)orpTimerText.setBackgroundResource(R.drawable.ph_orp_contol_button2);
                        else orpTimerText.setBackgroundResource(R.drawable.ph_orp_contol_button1);

                        String infoInfo="";
                        if(dosingEnabled==1) {
                            stopTimerButton.setText(R.string.disable);
                            if(dosingMode == 1){infoInfo = getResources().getString(R.string.continuous);}
                            else {
                                // True when at least one weekday is flagged and a duty time of
                                // minutes or seconds is above zero. It is only checked when
                                // dosingMode is neither 1 (continuous) nor 2 (countdown).
                                boolean weeklyDuty=false;
                                for (byte u = 0; u < 7; u++) {
                                    if (weekDayFlags[u] != 0) {             //if have select  day to open
                                        if (dutyMinutes > 0 || dutySeconds > 0) {
                                            weeklyDuty = true;
                                            break;
                                        };
                                    }
                                }
                                if (dosingMode == 2){                              //  already duty{
                                    infoInfo = getResources().getString(R.string.countdown_duty);
                                } else if (weeklyDuty) infoInfo = getResources().getString(R.string.timed);
                                else {                                      //set not week dutu and not loop dosing
                                    infoInfo = getResources().getString(R.string.no_duty);
                                }
                            }
                        }else{
                            stopTimerButton.setText(getResources().getString(R.string.enable));
                            infoInfo=getResources().getString(R.string.disable);
                        }
                        if(dosingRunning==1)infoInfo+=","+ getResources().getString(R.string.running);

                        if (timerEnabled) {
                            if (limitMv>0){
                                // limitMv and limitRange are in hundredths, and the range is shown
                                // as half its width on each side. For example, limitMv 720 and
                                // limitRange 20 show "7.20±0.10".
                                infoInfo += " \r\n("+getResources().getString(R.string.limit) + " " + fnum.format((limitMv * 1.0f) / 100.0f) + "\u00B1" +  fnum.format((limitRange/2.0f) / 100.0f) + ")";
                            }else{
                                infoInfo += " \r\n("+getResources().getString(R.string.please_set_limit) + ")";
                            }
                        }else if (limitModeOn) {
                            if(limitMv == 0 || limitMv == 500){
                                infoInfo += " \r\n("+getResources().getString(R.string.please_set_limit) + ")";
                            }else{
                                // Limit mode stores the millivolt limit plus 500, the same offset
                                // the ORP entry dialog adds. A stored 650 shows "150mV", and a
                                // stored 500 would be 0 mV, which the check above treats as not
                                // set.
                                infoInfo += " \r\n("+getResources().getString(R.string.limit) + " " + (limitMv-500) + "mV)";
                            }
                        }

                        int  openTimesCount=0;
                        // Adds the 24 per-hour open counts for the button label.
                        for(byte ff=0;ff<24;ff++)openTimesCount+=openTimesPerHour[ff];
                        orpInfoText.setText(infoInfo);

                        ((Button)findViewById(R.id.showOpenTimesBtn)).setText(""+openTimesCount+" "+getResources().getString(R.string.open_times));


                        //show worning
                        if(errorCode != 0){
                            errorLayout.setVisibility(View.VISIBLE);
                            // Codes with an empty case, and codes that match no case, still show
                            // errorLayout but keep whatever text warningText last had.
                            switch (errorCode){
                                case 1: warningText.setText(getResources().getString(R.string.too_hot));
                                    break;
                                case 2: warningText.setText(getResources().getString(R.string.too_cold));
                                    break;
                                case 3: warningText.setText(getResources().getString(R.string.ph_too_high));
                                    break;
                                case 4: warningText.setText(getResources().getString(R.string.ph_too_low));
                                    break;
                                case 5: warningText.setText(getResources().getString(R.string.orp_too_high));
                                    break;
                                case 6: warningText.setText(getResources().getString(R.string.orp_too_low));
                                    break;
                                case 7: break;
                                case 8: break;
                                case 9: warningText.setText(getResources().getString(R.string.stander_error));
                                    break;
                                case 10: break;
                                case 11: warningText.setText(getResources().getString(R.string.once_open_timeout));
                                    break;
                                case 12: break;
                                case 16: break;
                                case 17: break;
                                case 18: break;
                                case 19: break;
                                case 20: break;
                                case 21: break;
                                case 22: break;
                                case 23: break;
                                case 24: warningText.setText(getResources().getString(R.string.no_open_worning_tip));
                                    break;
                            }
                        }else{
                            // INVISIBLE keeps the warning row's space in the layout, so the
                            // readings do not shift when an error clears.
                            errorLayout.setVisibility(View.INVISIBLE);
                        }


                        orpValueText.setText("" + orpValue);    // orp

                        // While the calibration screen is open, each refresh copies the current
                        // readings and the calibration reference and value pairs into that
                        // screen's static fields, then calls its panel's refresh and blinks its
                        // signal light.
                        if(calibrationOpen){
                            String calibTest = fnum.format((phValue * 1.0f) / 100.0f);
                            calibrationActivity.phCalibrationText.setText(""+calibTest);
                            calibrationActivity.phMvText.setText("("+phRawValue + ")");
                            calibrationActivity.orpCalibrationText.setText("" + orpValue + "mV");
                            calibrationActivity.orpMvText.setText("("+orpRawValue + ")");
                            calibrationActivity.phCalRefs[0] = calRef1;
                            calibrationActivity.phCalRefs[1] = calRef2;
                            calibrationActivity.phCalRefs[2] = calRef3;
                            calibrationActivity.phCalValues[0]= calValue1;
                            calibrationActivity.phCalValues[1]= calValue2;
                            calibrationActivity.phCalValues[2]= calValue3;
                            calibrationActivity.orpCalRefs[0] = orpCalRef1;
                            calibrationActivity.orpCalRefs[1] = orpCalRef2;
                            calibrationActivity.orpCalValues[0]= orpCalValue1;
                            calibrationActivity.orpCalValues[1]= orpCalValue2;
                            calibrationActivity.calibrationPanel.refresh();
                            if(calibrationActivity.signalLightView.getVisibility()==View.INVISIBLE)calibrationActivity.signalLightView.setVisibility(View.VISIBLE);
                            else calibrationActivity.signalLightView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        };

        // Message routing: what 1 with type 1 shows the no-link dialog, what 1 with type 2 stops
        // the keep-alive, what 2 starts it, and what 3 starts a ConnectThread.
        connectHandler = new Handler(){
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int what = msg.what;
                if (what == 1) {
                    Bundle bundle = msg.getData();
                    int type = bundle.getInt("type");
                    if (type == 1) {
                        // Building the dialog is wrapped in a try block, so a failure to show it
                        // is only printed.
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(PH_ORP_Tester.this);
                            builder.setMessage(R.string.nolink)
                                    .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int ed) {
                                            // Confirming the no-link dialog closes this screen;
                                            // cancelling leaves it open without a connection.
                                            finish();
                                        }
                                    }).setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,  int which) {

                                        }
                                    }).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else if(type == 2){            // stop keep-alive timer
                        // This message comes from a failed ConnectThread, so a failed reconnect
                        // stops the periodic keep-alive as well.
                        checkTimer.cancel();
                    }
                }else if(what == 2){            // start keep-alive timer
                    checkTimer = new Timer();
                    System.out.println("---------44444444444");
                    // First run after 2000 ms, then every 2000 ms. checkTask is one TimerTask
                    // field reused for each schedule call.
                    checkTimer.schedule(checkTask,2000,2000);
                    System.out.println("---------55555555555");
                }else if(what == 3){            // reconnect
                    // Socket connect blocks, so it runs on its own thread rather than on the main
                    // thread where this handler runs.
                    ConnectThread connectThread = new ConnectThread();
                    connectThread.start();
                }
            }
        };
        connection.connectThread.start();   // only now that both handlers exist
        //  POPUP  VIEW
        ((Button)findViewById(R.id.showOpenTimesBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PH_ORP_Tester.this);
                TextView timerInfoTextView = new TextView(PH_ORP_Tester.this);
                String timerinfo = getResources().getString(R.string.hour_24_list)+"\r\n";
                // Builds a 24-row text list; the row matching currentHour is marked "now", and
                // each row's seconds are split as 60 s per minute.
                for(byte ff=0;ff<24;ff++){
                    if(ff == currentHour)timerinfo+="now ";
                    timerinfo+=ff+":00    "+openTimesPerHour[ff]+getResources().getString(R.string.open_times)+" "+openSecondsPerHour[ff]/60+getResources().getString(R.string.min)+openSecondsPerHour[ff]%60+getResources().getString(R.string.sec)+"\r\n";
                }
                timerInfoTextView.setGravity(Gravity.CENTER);
                timerInfoTextView.setText(timerinfo);
                timerInfoTextView.setTextColor(0xff03a9f4);
                builder.setView(timerInfoTextView);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();

            }
        });
        backLayout = (LinearLayout) findViewById(R.id.back_btn);         //back button
        backLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        remotePageLayout = (LinearLayout) findViewById(R.id.remote_page);         //remote page entry
        // The remote entry starts hidden. Because this runs before the online check's reply can be
        // delivered, the reply has the final say.
        remotePageLayout.setVisibility(LinearLayout.GONE);         //shown once the device is reported online
        remotePageLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(PH_ORP_Tester.this,PH_ORP_TesterRemote.class);
                intent.putExtra("id", ""+deviceId);
                startActivity(intent);
            }
        });

        //Init buttons
        stopTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String builderString="";
                if(dosingEnabled == 1) builderString=getResources().getString(R.string.disable_tip); else   builderString=getResources().getString(R.string.enable_tip);
                AlertDialog.Builder builder = new AlertDialog.Builder(PH_ORP_Tester.this);
                builder.setMessage(builderString)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                byte[] transferBuffer = new byte[5];

                                transferBuffer[0] = 'S';
                                transferBuffer[1] = 'O';
                                transferBuffer[2] = 'T';
                                // Sends the opposite of the current dosingEnabled: 1 sends 0, and
                                // any other value sends 1. The local flag itself is not changed
                                // here.
                                transferBuffer[3] = (byte) (dosingEnabled!=0?0:1);        //toggled enable state
                                transferBuffer[4] = 0;
                                connection.wrapAndSend(transferBuffer, 5);
                            }
                        }).setNeutralButton(R.string.cancel, null).show();
            }
        });
        startTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View myView = getLayoutInflater().inflate(R.layout.orp_ph_settime, null); //获取自定义布局
                AlertDialog.Builder builder = new AlertDialog.Builder(PH_ORP_Tester.this);
                builder.setView(myView);                                                    //设置dialog布局
                final AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // The picker starts at the current countdown, split into hours and minutes from
                // timerMinutes.
                final TimePicker timePicker = (TimePicker)myView.findViewById(R.id.timePicker);
                timePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                timePicker.setIs24HourView(Boolean.TRUE);
                timePicker.setHour(timerMinutes/60);
                timePicker.setMinute(timerMinutes%60);


                Button saveButton= (Button)myView.findViewById(R.id.set_save);
                saveButton.setOnClickListener( new View.OnClickListener() {
                    public void onClick(View v) {
                        // Converts the picked time to total minutes. It is sent as setMinutes/100
                        // and setMinutes%100, so 90 minutes goes as bytes 0 and 90, and 23:59
                        // (1439) goes as 14 and 39.
                        final int setMinutes=timePicker.getHour()*60+timePicker.getMinute();
                        String builderString="即将设置计时开启"+(byte)(setMinutes/60)+"小时"+(byte)(setMinutes%60)+"分?";
                        AlertDialog.Builder builder = new AlertDialog.Builder(PH_ORP_Tester.this);
                        builder.setMessage(builderString)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        byte[] transferBuffer = new byte[5];
                                        transferBuffer[0] = 'S';
                                        transferBuffer[1] = 'T';
                                        transferBuffer[2] = 'N';
                                        transferBuffer[3] = (byte) (setMinutes/100);        //minutes / 100
                                        transferBuffer[4] = (byte) (setMinutes%100);                //minutes % 100
                                        connection.wrapAndSend(transferBuffer, 5);
                                    }
                                }).setNeutralButton(R.string.cancel, null).show();
                        // The time-picker dialog is cancelled right away; the confirmation dialog
                        // shown just before stays open to decide whether to send.
                        alertDialog.cancel();
                    }
                });

            }
        });

        //校准
        calibrationLayout = (LinearLayout) findViewById(R.id.calibrationBtn);
        calibrationLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(PH_ORP_Tester.this, calibrationActivity.class);
                startActivity(intent);
            }
        });


        //设置
        settingButtonLayout = (LinearLayout) findViewById(R.id.settingBtn);
        settingButtonLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(PH_ORP_Tester.this, setting.class);
                startActivity(intent);
            }
        });

        //system time   set   button
        sysTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the phone clock at the moment of the press and packs it as single bytes.
                // The month is made 1-based, the year is sent as two bytes (last two digits, then
                // century), and Calendar's DAY_OF_WEEK is 1 for Sunday.
                sysCalendar = Calendar.getInstance();
                byte[] transferBuffer={'T','S','I',(byte)(sysCalendar.get(Calendar.HOUR_OF_DAY)),
                        (byte)(sysCalendar.get(Calendar.MINUTE)),(byte)(sysCalendar.get(Calendar.SECOND)),
                        (byte)(sysCalendar.get(Calendar.DAY_OF_MONTH)),(byte)(sysCalendar.get(Calendar.MONTH)+1),
                        (byte)(sysCalendar.get(Calendar.YEAR)%100),(byte)(sysCalendar.get(Calendar.YEAR)/100),(byte)(sysCalendar.get(Calendar.DAY_OF_WEEK))};

                connection.wrapAndSend(transferBuffer,5);
                System.out.println("week : ----- "+(sysCalendar.get(Calendar.DAY_OF_WEEK)-1));
            }
        });


    }
    /**
     * Callable from any thread; it posts a message with what = way and a "type" int in the bundle
     * to displayHandler. It requires onCreate to have created displayHandler already.
     */
    public static void sendDisplayMessage(int way,int type){
        Message msg1 = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        msg1.what = way;
        msg1.setData(bundle);
        displayHandler.sendMessage(msg1);
    }
    /**
     * Shared static client; it is replaced in each onCreate and used by every command button and
     * by ConnectThread for the server address.
     */
    public static PhOrpSocketClient connection;
    @Override
    public void onDestroy() {
        // The keep-alive stops and the link closes; the other static fields keep their values
        // for the next instance.
        activityAlive =false;
        // The null check covers the case where the keep-alive was never started.
        if(checkTimer!=null)checkTimer.cancel();
        try {
            PhOrpSocketClient.socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    /**
     * dosingRunning == 1 changes the countdown background and adds the "running" note to the info
     * text.
     */
    public static byte rawSetType=0,dosingRunning=0,auxState=0,pumpState=0,relayState=0;
    public static byte spareState=0;
    public static int phMinRaw=0;
    /**
     * The pH defaults are 400, 686 and 918, and the ORP fields start at 0; displayHandler copies
     * all of them into the calibration screen on each refresh while it is open.
     */
    public static   int  calRef1 = 400, calValue1=0,calRef2 = 686, calValue2=0,calRef3 = 918, calValue3=0,orpCalRef1,orpCalRef2,orpCalValue1,orpCalValue2,auxValue=0;
    public static LinearLayout orpControlLayout,timerControlLayout ;
    public static Button sysTimeButton,startTimerButton,stopTimerButton;
    LinearLayout backLayout;
    LinearLayout calibrationLayout;
    LinearLayout settingButtonLayout;
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    protected  void onStop() {
        super.onStop();
    }
    /**
     * Replaces the shared static socket and its writers with a new connection to serverIp on port
     * 8080, with a 1000 ms connect timeout. On failure it posts what 1 with type 2, which cancels
     * the keep-alive timer.
     */
    class ConnectThread extends Thread{
        public void run(){
            try {
                // Closing the old socket first makes sure the previous connection is released
                // before the field is overwritten; a close error is only printed.
                PhOrpSocketClient.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            PhOrpSocketClient.socket = new Socket();
            InetSocketAddress isa = new InetSocketAddress(connection.serverIp, 8080);
            try {
                PhOrpSocketClient.socket.connect(isa, 1000);
                // The output stream and both writers are reassigned together, so later sends
                // through PhOrpSocketClient use the new socket.
                PhOrpSocketClient.outputStream = PhOrpSocketClient.socket.getOutputStream();
                PhOrpSocketClient.socketWriter = new PrintWriter(PhOrpSocketClient.outputStream, true);
                PhOrpSocketClient.printStream = new PrintStream(PhOrpSocketClient.outputStream);
            } catch (IOException e) {           //no connect  message
                Message msg1 = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("type",2);
                msg1.what = 1;
                msg1.setData(bundle);
                connectHandler.sendMessage(msg1);
                e.printStackTrace();
            }
        }
    }

}
