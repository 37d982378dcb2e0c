/*
 * Android screen that shows live readings from a sensor reached over a TCP socket, lets the user
 * upload a control setpoint and min/max limits, and keeps the link alive. Shared state lives in
 * public static fields such as rawValue, relayState, errorState, controlRaw, minRaw and maxRaw.
 * sendMessage posts to messageHandler, which redraws the screen from those fields on the main
 * thread. A Timer started in onResume and stopped in onPause sends a keep-alive packet every two
 * seconds. When replies stop, it asks connectHandler to reopen the socket in a ConnectThread. A
 * Volley request, sent once from onCreate, decides whether the remote page entry is shown.
 */
package com.pritavo.mainORPSimpleSensor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class mainORPSimpleSensor extends AppCompatActivity {
    public static  String openIp;
    public static  String deviceId;
    public static boolean remoteMode;
    public static int tickCount;
    public static boolean keepConnection;
    public static boolean active;
    public static boolean paused;
    public static int screenWidth;
    public static boolean flag;
    public static int screenHeight;
    /**
     * Used with rawValue to tell "no reading yet" apart: the value text shows "--" only while both
     * are zero.
     */
    public static float rawOffset ;
    /**
     * Latest raw sensor reading. messageHandler converts it with toPh100 for display; 0 is treated
     * as "no value" by the converters.
     */
    public static int rawValue = 0;
    /**
     * Raw limits derived from the min/max edit fields on upload; messageHandler converts them back
     * with toPh100, and a converted 0 hides the matching limit row.
     */
    public static int maxRaw=0;
    public static int minRaw =0;
    public static int guardA;
    public static int sensorMode;
    /**
     * Two-point calibration. Only indexes 0 and 1 feed the linear conversions below, giving slope
     * k = -1000/(calibrationRaw[1]-calibrationRaw[0]). onCreate seeds 200 and 400, so k = -5 and
     * the intercept is 2000.
     */
    public static int[] referenceRaw = new int[10];
    public static int[] calibrationRaw = new int[10];

    public static Boolean calibrating = false;
    /**
     * Selects the error text in messageHandler: 1 and 2 show the too-high and too-low strings, 0
     * and 5 clear it, and any other value leaves the text unchanged.
     */
    public static int errorState = 0;
    public static SensorTcpClient sensor;
    static LinearLayout calibrationLayout;
    public static int sampleCount = 0;
    public static ImageView signalLight;
    /**
     * Shown only while temperatureValid is true and the value is strictly between 0 and 50,
     * truncated to whole degrees.
     */
    public static float temperature = 26;
    ImageView phOffIcon, phOnIcon;
    public static int tickA = 0 ;
    public static int tickB = 0;
    public static float upperBound = 0;
    public static float lowerBound = 0 ;
    /**
     * Encoded offset for computePh. Values 0 to 99 add phOffset/10, and values above 100 subtract
     * (phOffset-100)/10. Exactly 100, or a negative value, applies no offset.
     */
    public static int phOffset = 0 ;
    public static boolean temperatureValid = false;
    //relay working status, 1 for auto working, 0 for off
    public static int relayState = 0;


    public static int relayCount = 0;
    public static int indexA = 0 ;
    public static int indexB = 0;
    /**
     * Raw form of the control setpoint, set by the upload button from the edit text and split into
     * two bytes of the outgoing frame.
     */
    public static int controlRaw;
    /**
     * Step added to controlRaw in computeDelta to measure how much one step moves the converted
     * value.
     */
    public static int controlDelta =0;
    public static int countE = 0;
    public static int countF = 0;
    public static int minPh100 = 0;
    public static int maxPh100 = 0;
    public static int controlPh100 = 0;
    public static boolean deviceOnline = false;
    public static int moitor_period = 1;
    public static int channelIndex = 0;
    public static boolean isTouching = false;
    LinearLayout settingButton;
    public static l1.a_2 loadingDialog;
    TextView temperatureText;
    TextView phValueText;
    TextView phSafeValueText;
    TextView phSafeMinText;
    TextView phSafeMaxText;
    EditText phControlEdit;
    EditText minPhEdit;
    EditText maxPhEdit;
    Button uploadButton;
    LinearLayout lockLayout;
    TextView systemErrorText;
    LinearLayout backButton;
    public static LinearLayout maxLayout;
    public static LinearLayout minLayout;
    Timer myTimer;
    TimerTask myTask;
    /**
     * Both handlers are created in onCreate. The no-argument Handler constructor binds them to the
     * main thread's looper, so messages posted from timer or socket threads run their UI work on
     * the main thread.
     */
    static Handler messageHandler;
    static Handler connectHandler;
    /**
     * Reset to true at the end of every upload; nothing shown here reads or clears it.
     */
    public static boolean ready = true;
    public static boolean enabled = true;
    public static RequestQueue mQueue;
    static LinearLayout remotePageLayout;
    /**
     * Filled from the launching intent's "sensingVersion" extra in onCreate, which replaces this
     * initial four-byte array.
     */
    public static byte[] sensingVersion=new byte[4];
    /**
     * Inverse of toPh100: solves value = k*raw + B for raw and truncates toward zero. With the
     * default calibration (k = -5, B = 2000), value 500 gives (500-2000)/-5 = 300. An input of 0
     * short-circuits to 0, matching toPh100's treatment of raw 0.
     */
    public static int toRawValue(int value){
        float k;
        float B;
        if (value==0) return 0;
        k=-1000/(float) (calibrationRaw[1]-calibrationRaw[0]);
        B=0-k*(int) calibrationRaw[1];
        int RawValue = (int)((value -B)/k);
        return RawValue;
    }
    /**
     * Posts the device id as form parameter "id" and reads back a JSON array. For each object, an
     * "online" value of "1" shows the remote page and sets deviceOnline, and any other value hides
     * it. When several objects arrive, the last one decides. An empty array changes nothing, and
     * malformed JSON is only logged. Volley delivers the listener on the main thread, so the view
     * can be touched directly. The caller must have assigned remotePageLayout first.
     */
    static public  void requestOnlineStatus(RequestQueue requestQueue){
        StringRequest CheckOnlineReq = new StringRequest(Request.Method.POST, "https://www.device-cloud.example/dosing/check_online.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("MyVolley", "response=" + response);
                        // strip a UTF-8 byte order mark decoded as three Latin-1 characters
                        if(response.startsWith("\u00ef\u00bb\u00bf")){
                            response = response.substring(3);
                        }
                        // Requires "online" in each object; a missing key throws JSONException and
                        // stops the loop at that object.
                        try {
                            JSONArray dffarray = new JSONArray(response);
                            Log.d("getNotices","dffarray长度为="+dffarray.length());
                            if (dffarray.length() > 0) {

                                for(int i = 0;i< dffarray.length();i++){

                                    JSONObject jsonObject = dffarray.getJSONObject(i);
                                    HashMap<String, Object> map1 = new HashMap<>();
                                    Log.d("getNotices" ,"device online state="+ jsonObject.getString("online"));
                                    if(jsonObject.getString("online").equals("1")) {
                                        remotePageLayout.setVisibility(LinearLayout.VISIBLE);
                                        deviceOnline = true;
                                    }else{
                                        remotePageLayout.setVisibility(LinearLayout.GONE);
                                        deviceOnline = false;
                                    }
                                }
                            }

                        }catch (JSONException e){
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("MyVolley", error.getMessage(), error);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Charset", "UTF-8");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id", deviceId);
                return params;
            }
        };
        requestQueue.add(CheckOnlineReq);

    }

    /**
     * Wraps two ints into a message for messageHandler: i becomes msg.what and j is stored under
     * "type". messageHandler acts only on what 1, with type 1 or 10 refreshing the reading and
     * type 9 or 11 refreshing the setpoints. messageHandler must already exist, so this can only
     * be used after onCreate has run.
     */
    public static void sendMessage(int i, int j) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("type",j);
        msg.what = i;
        msg.setData(bundle);
        messageHandler.sendMessage(msg);
    }
    /**
     * Converts value to the scaled unit with toPh100, adds a fixed 3, maps that back to raw with
     * the same line, and returns the difference from the input. With k = -5 and b = 2000, value
     * 300 gives 500+3 = 503, then (503-2000)/-5 = 299.4, cast to 299, minus 300 = -1. An input of
     * 0 returns 4 without computing.
     */
    public static int toRawCompensated(int value){
        int RawValue;
        int Temperature;
        float ph;
        float b,k;
        if (value == 0) {
            return  4 ;
        }
        Temperature =3 ;

        k =-1000/(float) (calibrationRaw[1]-calibrationRaw[0]);
        b = 0 - k * (int) (calibrationRaw[1]);
        ph =(toPh100(value) +Temperature);
        RawValue=(int)((ph -b)/k)-value;
        return  RawValue;
    }
    /**
     * Truncates toward zero to one decimal before formatting, so 6.87 becomes 68/10 = 6.8 and
     * prints "6.8". The "#.0" pattern drops a leading zero, so 0.57 prints ".5".
     */
    public  static  String formatPh(float f) {
        NumberFormat fmt1 = new DecimalFormat("#.0");
        String phStr1 = fmt1.format((int)(f * 10) / 10.0F);
        return phStr1;
    }

    /**
     * Descending lookup table searched by compPh. Adjacent entries bound one unit of the result,
     * and linear interpolation fills in between them.
     */
    static float[] phTable = {
            27.4936f, 26.3245f, 25.2119f, 24.1527f, 23.1442f,
            22.1835f, 21.2682f, 20.3959f, 19.5644f, 18.7714f,
            18.0151f, 17.2935f, 16.6048f, 15.9475f, 15.3198f,
            14.7203f, 14.1475f, 13.6003f, 13.0772f, 12.5771f,
            12.0988f, 11.6413f, 11.2037f, 10.7848f, 10.3839f,
            10.00f,
            9.6324f, 9.2802f, 8.9428f, 8.6195f,
            8.3096f, 8.0124f, 7.7275f, 7.4541f, 7.1919f,
            6.9403f, 6.6987f, 6.4669F, 6.2442f, 6.0304f,
            5.8250f, 5.6276f, 5.40f, 5.2557f, 5.0804f,
            4.9119f, 4.7498f, 4.5939f, 4.4439f, 4.2995f,
            4.1605f, 4.0268f, 3.8980f, 3.7739f, 3.6544f,
            3.5393f, 3.4284f, 3.3215f, 3.2185f, 3.1191f,
            3.0234f, 2.9310f, 2.8419f, 2.7559f, 2.6729f,
            2.5929f, 2.5156f, 2.4410f, 2.3690f, 2.2994f,
            2.2322f, 2.1673f, 2.1046f, 2.044f, 1.9854f,
            1.9288f, 1.8740f, 1.8211f, 1.7699f, 1.7204f,
            1.6725f, 1.6262f, 1.5813f, 1.5379f, 1.4959f,
            1.4553f, 1.4159f, 1.3778f, 1.3408f, 1.3051f,
            1.2704f, 1.2368f, 1.2043f, 1.1728f, 1.1422f,
            1.1126f, 1.0839f, 1.0560f, 1.029F, 1.0028f,
            0.9774f};

    /**
     * Divider formula on a 10-bit reading: 10*value/(1024-value). For example, 512 gives 5120/512
     * = 10.0. Inputs near 1024 grow without bound; compPh never calls this above 750.
     */
    public static float toResistance(int value) {  //将ADC值转换为阻值
        return (float)(10 * value)/(float)(1024 - value);
    }

    /**
     * Adds the phOffset correction to compPh's table result. Raw 0 returns 0 with no offset
     * applied.
     */
    public static  float computePh(int value){
        float ph ;
        if (value==0) return 0;
        if (phOffset<100&&phOffset>=0){
            ph = compPh(value);
            ph += ((float)phOffset/10);
        }
        else {
            ph = compPh(value);
            if (phOffset>100)
                ph-=  ((float)(phOffset-100)/10);
        }
        return ph;
    }
    /**
     * Readings above 750 return 0. Otherwise the resistance is matched against phTable. Example:
     * value 512 gives rs 10.0. Index 24 (10.3839) is above it and index 25 (10.00) is not, so the
     * result is 24 + (1 - (10-10)/(10.3839-10)) = 25.0.
     */
    public static float compPh(int value){
        float g8;
        if ( value   > 750)
            g8 = 0 ;
        else {
            float rs = toResistance( value );
            // Starts at 1 so phTable[i-1] always exists. If rs is below every entry up to index
            // 99, the loop ends and 0 is returned.
            for (int i = 1;i < 100; i++)
                if (rs >= phTable[i]) {  //如果能大于某个电阻值
                    g8 = (i - 1)
                            + ((float) 1 - ((float) (rs - phTable[i]) / (float) (phTable[i - 1] - phTable[i])));
                    return g8; //返回pH值
                }
        }
        return g8 = 0;
    }
    /**
     * Linear map from raw to the displayed integer, k*raw + b, truncated toward zero, with the
     * line fixed by calibrationRaw[0] and [1]. With defaults, raw 300 gives -1500+2000 = 500, and
     * raw 400 gives 0. Raw 0 returns 0 without computing.
     */
    public static int toPh100( int raw ){
        double k,b;
        int ph100;
        if (raw ==0) return 0 ;
        k = -1000/(float)(calibrationRaw[1]-calibrationRaw[0]);
        b = 0-k* calibrationRaw[1];
        ph100 =(int)(k * (float)raw+b);
        System.out.println( "value=" + raw +  "k=" + k +  " b=" + b +  " PH100 = " + ph100);
        return ph100 ;
    }
    /**
     * For teleNum 0, returns how far one controlDelta step shifts the converted setpoint. With
     * defaults, controlRaw 300 and controlDelta 10 give toPh100(310) - toPh100(300) = 450 - 500 =
     * -50. Any other teleNum returns 0.
     */
    public int computeDelta(int teleNum){
        int delta;
        int delta0;
        if (teleNum ==0){
            delta0 = toPh100( controlRaw +controlDelta) - toPh100(controlRaw) ;
            return delta0 ;}
        else
            delta = 0;
        return delta;
    }
    /**
     * "stop" cancels and nulls both the Timer and the task. "start" builds new ones only when the
     * fields are null, because a Timer cannot be reused after cancel and a TimerTask can be
     * scheduled only once. Each start therefore has to follow a stop or a fresh instance, and
     * onPause/onResume keep that order. Any other string does nothing.
     */
    public void controlPolling (final String msg){
        if(msg.equals("stop")){
            if(myTimer!=null) {
                myTimer.cancel();
                myTimer = null;
            }
            if(myTask!=null) {
                myTask.cancel();
                myTask = null;
            }
        }
        else if (msg.equals("start") ){
            if (myTimer == null) {
                myTimer = new Timer();
                System.out.println("---------44444444444");
            }
            if (myTask == null)
                myTask = new TimerTask() {

                    @Override
                    public void run() {

                        System.out.println( "checking connect " +  SensorTcpClient.replyCode );
                        // replyCode counts down on every poll; once it drops to 3 the socket is reopened
                        if (SensorTcpClient.replyCode >3){

                            // Starting from 5 with no outside change, the ticks send the plain 'c'
                            // packet at 5, the 'c','S' request at 4, and then trigger a reconnect
                            // at 3. That is about six seconds from the reset to the reconnect.
                            if(SensorTcpClient.replyCode <= 4){
                                System.out.println("发送一次信号请求");
                                SensorTcpClient.sendPacket( new byte[]{ 'c', 'S', 0, 0, 0, 0 ,0,0  } );
                            }
                            else {
                                SensorTcpClient.sendPacket( new byte[]{ 'c', 0, 0, 0, 0, 0, 0  ,0} );
                            }
                            SensorTcpClient.replyCode--;

                        }
                        else {

                            // Resets the countdown before asking for a reconnect, so the next
                            // cycle starts at 5 again. The reconnect itself runs on the main
                            // thread's connectHandler, which starts a ConnectThread.
                            SensorTcpClient.replyCode = 5;

                            Message msg = new Message();
                            msg.what = 3;
                            connectHandler.sendMessage(msg);

                        }

                    }

                };

            // First run after 2 s, then every 2 s on the Timer's own background thread.
            if (myTimer != null && myTask != null )
                myTimer.schedule(myTask, 2000, 2000);
        }
    }


    public static int[] pairBuffer=new int[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.orp_simple_main_phsensor);
        Intent shooseDeviceIntent = getIntent();
        // Intent extras supplied by the launching screen. The host string decides remoteMode below
        // and is used as the socket address by ConnectThread.
        openIp = shooseDeviceIntent.getStringExtra("openIP");
        deviceId  = shooseDeviceIntent.getStringExtra("mDeviceID");
        sensingVersion=shooseDeviceIntent.getByteArrayExtra("sensingVersion");
        active = true;
        loadingDialog = new l1.a_2(this);
        loadingDialog.d(getResources().getString(R.string.sync_data));
        loadingDialog.e();
        loadingDialog.c(false);
        sensor = new SensorTcpClient();
        sensor.host = openIp;
        // remoteMode is false only for an exact match with this one literal host string; any other
        // host counts as remote.
        if(sensor.host.equals("192.168.4.1")){
            remoteMode=false;
        }else{
            remoteMode=true;
        }

        // Default calibration used by every conversion until something else overwrites these
        // statics. With points 200 and 400, the slope is -5 and the intercept is 2000.
        sensorMode = 3;
        referenceRaw[0] = 400;
        referenceRaw[1] = 686;
        referenceRaw[2] = 918;
        calibrationRaw[0] = 200;
        calibrationRaw[1] = 400;
        calibrationRaw[2] = 500;
        temperatureText = (TextView)findViewById(R.id.temperatureTextview);
        phValueText = (TextView)findViewById(R.id.phValueText);
        phSafeValueText = (TextView)findViewById(R.id.phSafeValue);
        phSafeMinText = (TextView)findViewById(R.id.ph_safe_min);
        phSafeMaxText = (TextView)findViewById(R.id.ph_safe_max);
        minPhEdit = (EditText)findViewById(R.id.minPHEditText);
        maxPhEdit = (EditText)findViewById(R.id.maxEditText);
        phOffIcon  = (ImageView)findViewById(R.id.ph_c_off);
        phOnIcon  = (ImageView)findViewById(R.id.ph_c_on);
        lockLayout = (LinearLayout)findViewById(R.id.lock);
        systemErrorText  =  (TextView)findViewById(R.id.PHSystemErrorState);
        signalLight = (ImageView)findViewById(R.id.signalLightMain);
        mQueue = Volley.newRequestQueue(mainORPSimpleSensor.this);
        backButton = (LinearLayout) findViewById(R.id.back_btn);
        //设置toolbar的点击事件为关闭当前点击后页面
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        minLayout=(LinearLayout)findViewById(R.id.min);
        maxLayout=(LinearLayout)findViewById(R.id.max);


        settingButton = (LinearLayout)findViewById(R.id.settingBtn);
        settingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent setintentToss = new Intent();
                setintentToss.setClass(mainORPSimpleSensor.this, setting.class);
                startActivity(setintentToss);
            }
        });
        calibrationLayout = (LinearLayout)findViewById(R.id.calibrationBtn);
        // Starts hidden but keeps its layout space. Nothing shown here makes it visible.
        calibrationLayout.setVisibility(LinearLayout.INVISIBLE);
        // setVisibility(View.INVISIBLE)：不显示，但是实际上还在页面布局中存在，占据原来的位置。
        // setVisibility(View.GONE)：不显示，也不存在与布局中。
        // setVisibility(View.VISIBLE)：显示
        calibrationLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent CalintentToss = new Intent();
                CalintentToss.setClass(mainORPSimpleSensor.this, calibrationActivity.class);
                startActivity(CalintentToss);
            }
        });

        // Display.getWidth/getHeight return the size in pixels, stored statically for use by other
        // screens.
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();  //手机屏幕的宽度
        screenHeight = getWindowManager().getDefaultDisplay().getHeight(); //手机屏幕的高度
        LinearLayout ymiddleBackground = (LinearLayout)findViewById(R.id.middle_background);
        ymiddleBackground.getBackground().setAlpha(80);
        phControlEdit = (EditText)findViewById(R.id.phControlValueEdit);
        phControlEdit.setText("6.8");
        uploadButton =  (Button)findViewById(R.id.uploadControlBtn);
        // Sequence on each tap: parse and send the control setpoint, wait, convert the min/max
        // fields, send the status, wait, and set ready. The two 500 ms sleeps run on the UI
        // thread, so the screen is frozen for about a second on every upload.
        uploadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String editvalue = phControlEdit.getText().toString();
                String editvalue_min = minPhEdit.getText().toString();
                String editvalue_max = maxPhEdit.getText().toString();
                // Empty or non-numeric text ends the upload without sending anything. The cast
                // then drops the fraction, so "6.8" is passed to toRawValue as 6.
                float set_raw;
                try {
                    set_raw = Float.valueOf(editvalue);
                } catch (NumberFormatException e) {
                    return;
                }
                int set_value = (int) set_raw;
                int Raw = toRawValue(set_value);
                controlRaw = ((Raw));
                System.out.println("set:" + controlRaw);
                // The frame goes out only when the typed number is below 140. Min/max and
                // sendStatus still run for larger values.
                if (set_raw < 140) {
                    // controlRaw is split into hundreds and remainder bytes. "6.8" becomes
                    // set_value 6, toRawValue(6) = (6-2000)/-5 = 398.8, truncated to 398, which is
                    // sent as bytes 3 and 98. Raw values of 12800 or more overflow the signed
                    // byte.
                    byte[] info = new byte[]{67, 'T', 'T', 1, 1, 1, (byte) (controlRaw / 100), (byte) (controlRaw % 100), 0, 5, 4, 30, 0, 5};
                    sensor.frameAndSend(info, 5);
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // If the min field fails to parse, maxRaw is not updated either. If only max
                // fails, minRaw already holds the new value. Both cases still go on to sendStatus.
                try {
                    minRaw = toRawValue((int) Float.valueOf(editvalue_min).floatValue());
                    maxRaw = toRawValue((int) Float.valueOf(editvalue_max).floatValue());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                SensorTcpClient.sendStatus();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ready = true;

            }
        });
        // Hidden until requestOnlineStatus reports the device online. It must be assigned before
        // that request is sent at the end of onCreate.
        remotePageLayout = (LinearLayout)findViewById(R.id.remote_page);
        remotePageLayout.setVisibility(LinearLayout.GONE);
        remotePageLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(mainORPSimpleSensor.this, ORPSimplesensorRemote.class);
                intent.putExtra("id", "" + deviceId);
                startActivity(intent);
            }

        });
        //创建消息处理器handler对象
        messageHandler = new Handler(){
            // Only msg.what 1 is handled. Type 1 or 10 redraws the live reading, relay icons,
            // error text and temperature, and toggles a signal light. Type 9 or 11 redraws the
            // setpoints. Other types are ignored.
            public void handleMessage(Message msg){
                // 此处可以更新UI
                super.handleMessage(msg);
                if(msg.what==1){
                    int type = msg.getData().getInt("type");
                    if (type==1 || type==10)
                    { DecimalFormat df5 = new DecimalFormat(".");
                        int PH100 =toPh100(rawValue);
                        // The shown value is the integer from toPh100, not computePh. With default
                        // calibration, raw 300 displays "500".
                        if (rawValue==0 && rawOffset==0)
                            phValueText.setText("--");
                        else
                            phValueText.setText(""+PH100);
                        // relayState values other than 0 or 1 leave both icons as they were.
                        if (relayState ==0) {
                            phOffIcon.setVisibility(View.VISIBLE);
                            phOnIcon.setVisibility(View.GONE);
                        }
                        else   if (relayState ==1) {
                            phOffIcon.setVisibility(View.GONE);
                            phOnIcon.setVisibility(View.VISIBLE);
                        }
                        switch (errorState ) {
                            case 0:
                                systemErrorText.setText("");
                                break;
                            case 1:
                                systemErrorText.setText(getResources().getString(R.string.ph_too_high));
                                break;
                            case 2:
                                systemErrorText.setText(getResources().getString(R.string.ph_too_low));
                                break;
                            case 5:
                                systemErrorText.setText("");
                                break;
                        }
                        if (temperatureValid&& temperature < 50 && temperature > 0)
                            temperatureText.setText((int) (temperature) +  "℃" );
                        else
                            temperatureText.setText("--");
                        // Each refresh flips the light's visibility, so it blinks at the rate
                        // readings arrive. During calibration, the calibration screen's static
                        // views are updated instead of this screen's light, so that screen must
                        // have set them.
                        if (calibrating) {
                            String s1 = "" + toPh100(rawValue);
                            calibrationActivity.voltageText.setText(s1 + "mV");
                            System.out.println("calibrating -----  ");
                            if (calibrationActivity.signalLight.getVisibility() != View.INVISIBLE) {
                                calibrationActivity.signalLight.setVisibility(View.INVISIBLE);
                            } else {
                                calibrationActivity.signalLight.setVisibility(View.VISIBLE);
                            }
                        } else if (signalLight.getVisibility() != View.INVISIBLE) {
                            signalLight.setVisibility(View.INVISIBLE);
                        } else {
                            signalLight.setVisibility(View.VISIBLE);
                        }
                        if (loadingDialog!=null){
                            loadingDialog.a();
                        }
                    }
                    else if (type==9||type==11)

                    {
                        DecimalFormat displayFormat = new DecimalFormat("0.0");
                        // minPh100, maxPh100 and controlPh100 are stored statically for other
                        // screens, and the edit fields are overwritten with the device's current
                        // values.
                        float deltatemp = (float)computeDelta(0)/(float)10;
                        String displayText = displayFormat.format(deltatemp );
                        minPh100 =  toPh100( minRaw);
                        maxPh100 =  toPh100( maxRaw);
                        controlPh100 = toPh100(controlRaw);
                        String minStr = "" + toPh100( minRaw);
                        String maxStr = "" + toPh100( maxRaw);
                        String controlStr = "" + toPh100(controlRaw);
                        String maxsbStr = displayFormat.format(upperBound);
                        String minsbtr = displayFormat.format(lowerBound);
                        phSafeValueText.setText("" + controlStr);

                        // These branches only hide views. A later non-zero value fills in the text
                        // but leaves a hidden row hidden.
                        if (controlRaw==0)  lockLayout.setVisibility(LinearLayout.INVISIBLE);
                        if (toPh100(maxRaw) !=0 )
                            phSafeMaxText.setText("" + maxStr );
                        else
                            maxLayout.setVisibility(LinearLayout.INVISIBLE);
                        if (toPh100(minRaw) !=0 )
                            phSafeMinText.setText("" + minStr );
                        else
                            minLayout.setVisibility(LinearLayout.INVISIBLE);
                        phControlEdit.setText("" + controlStr);
                        minPhEdit.setText(""+minStr);
                        maxPhEdit.setText(""+maxStr);
                    }
                };

            }
        };

        // what 1 shows a dialog chosen by type, what 3 starts a reconnect, and what 2 only logs.
        // Runs on the main thread, so the polling TimerTask posts here to get its reconnect
        // started.
        connectHandler = new Handler(){
            public void handleMessage(Message msg){
                super.handleMessage(msg);
                if (msg.what == 1) {
                    int type = msg.getData().getInt("type");
                    // Type 1 offers to close this screen. Any failure while showing the dialog,
                    // for example after the activity has gone, is only logged.
                    if (type == 1) {
                        try{
                            new AlertDialog.Builder(mainORPSimpleSensor.this)
                                    .setMessage(R.string.nolink)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();

                                        }
                                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                                    .show();
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    } else if (type == 2) {
                        // Type 2 comes from a failed reconnect. OK ends the whole process with
                        // System.exit(0), and cancel just closes the dialog.
                        new AlertDialog.Builder(mainORPSimpleSensor.this).setMessage(getResources().getString(R.string.outlink))
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        System.exit(0);
                                    }
                                }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
                        // Polling stops as soon as the dialog appears, whichever button is later
                        // pressed, so no further reconnects are tried until onResume starts it
                        // again.
                        controlPolling("stop");

                    }
                    else if (type == 19) {
                        // Both buttons only close the dialog.
                        new AlertDialog.Builder(mainORPSimpleSensor.this).setMessage(getResources().getString(R.string.auto_fix))
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
                    }
                }
                else if(msg.what == 2){
                    System.out.println("---------55555555555");
                }
                else if (msg.what == 3) {

                    // A new thread is used because Android forbids network connects on the main
                    // thread.
                    ConnectThread ct = new ConnectThread();
                    ct.start();

                }

            }};
        // Started only after both handlers exist, so messages posted back through sendMessage or
        // connectHandler find them assigned.
        sensor.connectThread.start();

        // Sent after remotePageLayout is found, because the response handler changes its
        // visibility.
        requestOnlineStatus( mQueue);

    }

    /**
     * Replaces the shared SensorTcpClient socket and its streams. Other senders write through
     * these statics, so they pick up the new connection as soon as the fields are reassigned.
     */
    class ConnectThread extends Thread {

        @Override
        public void run() {
            // The old socket is closed first so its resources are released before the static field
            // is replaced.
            try {
                SensorTcpClient.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            SensorTcpClient.socket = new Socket();
            InetSocketAddress addr =
                    new InetSocketAddress(sensor.host, 8080); //设置服务器地址
            try {
                // Port 8080 with a one-second timeout. The three stream fields are reassigned only
                // after a successful connect, so on failure they still point at the closed socket.
                SensorTcpClient.socket.connect(addr, 1000);//连接服务器
                SensorTcpClient.outputStream = SensorTcpClient.socket.getOutputStream();
                SensorTcpClient.writer = new PrintWriter(SensorTcpClient.outputStream, true);
                SensorTcpClient.printStream = new PrintStream(SensorTcpClient.outputStream);
            } catch (IOException e) {
                // Reports failure as what 1 / type 2, which shows the lost-link dialog and stops
                // polling.
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("type",2);
                msg.what = 1;
                msg.setData(bundle);
                connectHandler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onDestroy() {
        // keepConnection lets another screen keep the socket open after this one is destroyed.
        // active is cleared in either case.
        if(!keepConnection) {
            try {
                SensorTcpClient.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        active = false;
        super.onDestroy();

    }

    @Override
    public void onPause() {
        // Stopping here pairs with the start in onResume, so the timer is never scheduled twice
        // and no keep-alive packets are sent while the screen is in the background.
        super.onPause();
        controlPolling("stop");
    }

    @Override
    public void onResume() {
        // Runs after onCreate on first launch, so polling begins two seconds after the screen
        // appears and resumes each time it returns to the foreground.
        super.onResume();
        paused = false;
        controlPolling("start");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
