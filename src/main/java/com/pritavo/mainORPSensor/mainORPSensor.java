/*
 * Runs the sensor's main screen: it reads connection details from the launching Intent, opens a
 * TCP link through TcpConnection, shows readings and sends control and clock packets back.
 * Readings are held in static fields (rawOrpValue, temperature, lightState, errorState) and shown
 * when sendUpdate posts to updateHandler on the UI thread. A Timer started in onResume and stopped
 * in onPause sends one-byte probes and, when TcpConnection.sendCounter runs out, asks
 * connectHandler to run ConnectThread, which rebuilds the socket. Static helpers convert raw
 * counts to and from pH×100 using three calibration points, and to and from temperature using a
 * thermistor resistance table, while a Volley request decides whether the remote-page entry is
 * shown.
 */
package com.pritavo.mainORPSensor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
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

import app.dosing.LoadingDialog;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is mostly static so other classes can read readings and post through sendUpdate without a
 * reference to the instance; the handlers and views behind those statics are set in onCreate, so
 * static helpers that touch them need onCreate to have run first.
 */
public class mainORPSensor extends AppCompatActivity {
    /**
     * Host for the TCP link; onCreate also compares it with a fixed address to choose remoteMode.
     */
    public static String openIp;
    /**
     * Sent as the id parameter by checkOnline and passed to the remote page as its id extra.
     */
    public static String deviceId;
    public static byte[] sensingVersion=new byte[4];
    /**
     * Created in onCreate on the UI thread; receives what=1 dialog requests and what=3 reconnect
     * requests from the polling task and ConnectThread.
     */
    static Handler connectHandler;
    /**
     * Created in onCreate; sendUpdate posts to it, so view updates run on the UI thread whatever
     * thread calls sendUpdate.
     */
    static Handler updateHandler;
    public static TcpConnection connection;
    public static boolean exiting;
    public static boolean remoteMode;
    public static int unusedMode;
    public static boolean activityAlive;
    public static boolean pauseFlag;
    public static int[] swVersion=new int[2];
    public static int screenWidth,screenHeight;
    public static LoadingDialog loadingDialog;
    public static boolean unusedFlag;
    public static float unusedFloat;
    public static LinearLayout minLayout,maxLayout;
    public static int pageState;
    static LinearLayout calibrationButton;
    public static RequestQueue requestQueue;
    static LinearLayout remotePageLayout;
    public static ImageView signalLight;
    TextView temperatureView,phValueView,temperatureSafeView,phSafeValueView,phSafeMinView,
            phSafeMaxView,errorStateView;
    EditText minTempEdit,maxTempEdit,minPhEdit,maxPhEdit,phControlEdit;
    LinearLayout backButton,settingButton,lockLayout,dataMapButton;
    ImageView offIndicator,onIndicator;
    Button uploadButton,setErrorTempButton;
    public static int[] referenceValues=new int[10];
    /**
     * Both phToRaw and rawToPh100 read indexes 0 to 2 and need them ascending and distinct so each
     * slope is positive and finite.
     */
    public static int[] mapPoints=new int[10];  //ph步进校准计算用的阵列 0 4.00 ph  1 6.86 ph  2 9.18(数字的2位小数)
    public static Boolean blinkDisabled=false;
    public static int errorState=0;  //0 no, 1 too high, 2 too low
    public static int maxLimit,minLimit;  //pH上下限(raw值)
    public static int unusedCounter=0;
    private static Time clock;
    /**
     * calibrationOffset is added in rawToTemperature and subtracted in temperatureToRaw, so both
     * directions agree; temperature is displayed only while temperatureValid is true.
     */
    public static float temperature=26.0f,calibrationOffset=0f;
    public static int minTempRaw=0,maxTempRaw=0;
    public static float unusedReading=0f,unusedRatio=0f;
    Timer pollTimer;         //计时器用于轮询,发送连接检测指令
    /**
     * Both are nulled by controlPolling("stop") because a cancelled Timer or an already scheduled
     * TimerTask cannot be scheduled again.
     */
    TimerTask pollTask;
    public static boolean temperatureValid=false;
    public static int
                    unusedStep=0, unusedCount=0, unusedIndex=0, unusedLevel=0,
                    controlSetpoint=0,    //控制设定值(raw值)
                    unusedDelay=0, unusedPeriod=0, unusedRate=0, unusedVolume=0;
    public static int unusedStatus=0,unusedCode=0,sampleCount=1;
    public static boolean updateRequested=true, unusedRefresh=true;
    //温度径阵列,阻值,前面加上一个数值(0度阻值)
    static float[] thermistorTable = { 27.4936f, 26.3245f, 25.2119f, 24.1527f, 23.1442f, 22.1835f, 21.2682f,
            20.3959f , 19.5644f, 18.7714f, 18.0151f, 17.2935f, 16.6048f, 15.9475f, 15.3198f, 14.7203f, 14.1475f,
            13.6003f, 13.0772f, 12.5771f, 12.0988f, 11.6413f, 11.2037f, 10.7848f, 10.3839f, 10.0f, 9.6324f, 9.2802f,
            8.9428f,  8.6195f,  8.3096f , 8.0124f,  7.7275f,  7.4541f,  7.1919f, 6.9403f, 6.6987f, 6.4669f, 6.2442f, 6.0304f,
            5.825f, 5.6276f, 5.4f, 5.2557f, 5.0804f, 4.9119f, 4.7498f, 4.5939f, 4.4439f, 4.2995f, 4.1605f, 4.0268f, 3.898f,
            3.7739f, 3.6544f, 3.5393f, 3.4284f, 3.3215f, 3.2185f, 3.1191f, 3.0234f, 2.931f, 2.8419f, 2.7559f, 2.6729f,
            2.5929f, 2.5156f, 2.441f, 2.369f, 2.2994f, 2.2322f, 2.1673f, 2.1046f, 2.044f, 1.9854f, 1.9288f, 1.874f, 1.8211f,
            1.7699f, 1.7204f, 1.6725f, 1.6262f, 1.5813f, 1.5379f, 1.4959f, 1.4553f,  1.4159f, 1.3778f, 1.3408f, 1.3051f, 1.2704f,
            1.2368f, 1.2043f, 1.1728f, 1.1422f, 1.1126f, 1.0839f, 1.056f, 1.029f, 1.0028f, 0.9774f,};
    public static boolean unusedActive=false;
    //ORP原始值(含基准值500)
    public static int rawOrpValue=0, unusedPort=0, unusedOffset=0, unusedLimit=0, unusedRange=0, unusedTotal=0, unusedTimeout=0;
    public static byte lightState=0,unusedByte=0;   //lightState:1,光频亮 0,灭光
    public static byte[] unusedBytes=new byte[6];
    public static int[] unusedInts= new int[6];
    public static int[][] unusedTable=new int[6][2];
    public static int unusedSpan=0, unusedDuration=0;
    public static boolean openDataMap=false;
    public static int orpValue=0, unusedIntY=0, unusedIntE1=0, unusedIntF1=0, unusedIntX0=0, unusedIntY0b=0;
    public static int minValue=0, maxValue=0, limitMinutes=0, restMinutes=0;
    public static boolean touchActive=false, unusedFlagR0=false;
    //ph转换成ad值
    public static int phToRaw(int ph){   //校正用的ph值的放大100倍
        int currentRaw,scaleStart,scaleEnd,scaleStartValue,scaleSpan;
        float k,b;
        if(ph==0)
            return 0;
        // Below 6.86 the line runs through map points 0 and 1 (pH 4.00 to 6.86, a span of 2.86);
        // from 6.86 up it runs through points 1 and 2 (6.86 to 9.18, a span of 2.32).
        if(ph<686)
        {
            scaleStart=mapPoints[0];scaleEnd=mapPoints[1];
            scaleStartValue=400;scaleSpan=286;
        }
        else
        {
            scaleStart=mapPoints[1];scaleEnd=mapPoints[2];
            scaleStartValue=686;scaleSpan=232;
        }
        // With the default map points 200, 400 and 500, the lower segment gives k = 286/200 = 1.43
        // and b = 400 - 200×1.43 = 114.
        k=(float)scaleSpan/(scaleEnd-scaleStart);
        b=scaleStartValue-scaleStart*k;
        // Truncating can land one count low: ph 500 gives (500 - 114)/1.43 = 269.9, so 269, which
        // maps back to only 498.
        currentRaw=(int)((ph-b)/k);
        // Each pass steps one count toward ph and stops only on an exact match. One count moves
        // pH×100 by k (1.43 here), so some targets have none: ph 499 lies between 269 (498) and
        // 270 (500), the loop alternates and ends on 270 after five passes, while ph 500 goes from
        // 269 to 270 and stops.
        for(int i=0;i<5;i++) {
            System.out.println("匹配"+currentRaw+"的值："+rawToPh100(currentRaw)+"面对的值"+ph);
            if (rawToPh100(currentRaw) < ph)
                currentRaw++;
            else if(rawToPh100(currentRaw)<=ph)
            {
                break;
            }
            else
                currentRaw--;
        }
        return currentRaw;
    }
    /**
     * Same search as phToRaw for a pH given in tenths; it is scaled to hundredths first, so 68
     * becomes 680 and still uses the lower segment, while 69 becomes 690 and uses the upper one.
     */
    public static int tenthsToRaw(int ph){   //ph值放大10倍
        int currentRaw,scaleStart,scaleEnd,scaleStartValue,scaleSpan;
        float k,b;
        // Zero is checked before scaling and returns 0, the same value rawToPh100 gives for raw 0.
        if(ph==0)
            return 0;
        ph*=10;
        if(ph<686)
        {
            scaleStart=mapPoints[0];scaleEnd=mapPoints[1];
            scaleStartValue=400;scaleSpan=286;
        }
        else
        {
            scaleStart=mapPoints[1];scaleEnd=mapPoints[2];
            scaleStartValue=686;scaleSpan=232;
        }
        k=(float)scaleSpan/(scaleEnd-scaleStart);
        b=scaleStartValue-scaleStart*k;
        currentRaw=(int)((ph-b)/k);
        for(int i=0;i<5;i++) {
            if (rawToPh100(currentRaw) < ph)
                currentRaw++;
            else if(rawToPh100(currentRaw)<=ph)
            {
                break;
            }
            else
                currentRaw--;
        }
        return currentRaw;
    }

    /**
     * Asks the web service whether deviceId is online and shows remotePageLayout when it is.
     * Volley runs the request off the main thread and calls the listeners on the main thread, so
     * onResponse may change the view directly.
     */
    public static void checkOnline(RequestQueue queue){
        StringRequest request = new  StringRequest(Request.Method.POST, "https://api.vendor.example/dosing/check_online.php",  new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("MyVolley","response="+response);
                if(response.startsWith("\u00ef\u00bb\u00bf")) //解决BOM字节顺序标记。
                    response = response.substring(3);
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    Log.d("getNotices","dffarray长度为="+jsonArray.length());
                    // Each object sets the visibility in turn, so the last object's online flag
                    // decides; an empty array leaves the visibility unchanged.
                    if (jsonArray.length() > 0) {
                        // 检索所有表格数据
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // 获取数组每一项对象
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            Map<String, Object> map = new HashMap<>();
                            Log.d("getNotices","device online state="+jsonObject.getString("online"));
                            // Only the exact string "1" counts as online. A missing online key
                            // makes getString throw JSONException, caught below, which ends the
                            // loop early.
                            if(jsonObject.getString("online").equals("1"))
                            {
                                remotePageLayout.setVisibility(View.VISIBLE);
                            }
                            else remotePageLayout.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged, so the remote entry keeps its current visibility.
                Log.e("MyVolley", error.getMessage(), error);
            }
        }) {
            //麻烦的数据传递
            @Override
            public Map<String,String> getHeaders() {
                Map<String,String> headers = new HashMap<>();
                headers.put("Charset","UTF-8");
                return headers;
            }
            @Override
            protected Map<String,String> getParams(){
                // For a POST, Volley sends these parameters as a form-encoded body.
                Map<String, String> params = new HashMap<>();
                params.put("id",deviceId);
                return params;
            }
        };
        queue.add(request);
    }

    //已知raw计算ph100（raw值）
    public static int rawToPh100(int raw){
        int ph100,ref1,ref2;  //校正用的ph值的放大100倍
        float k,b;
        if(raw==0)
            return 0;
        if(raw<mapPoints[1])
        {
            ref1=mapPoints[0];ref2=mapPoints[1];
            k=286f/(ref2-ref1);
            b=400-(k*ref1);
        }
        else
        {
            ref1=mapPoints[1];ref2=mapPoints[2];
            k=232f/(ref2-ref1);
            b=686-(k*ref1);
        }
        ph100=(int)(raw*k+b);
        System.out.println("k="+k+" b="+b+" PH100 = "+ph100);
        return ph100;
    }
    /**
     * Starts or stops the 2-second heartbeat; any other argument does nothing. onPause and
     * onResume call it in pairs, keeping a stop before each restart; two starts in a row would
     * schedule the same TimerTask again, which Timer rejects with IllegalStateException.
     */
    public void controlPolling(String ctl)   //控制网络轮询
    {
        if(ctl.equals("stop"))
        {
            if(pollTimer!=null) {
                pollTimer.cancel();
                pollTimer = null;
            }
            if(pollTask!=null) {
                pollTask.cancel();
                pollTask = null;
            }
        }
        else if(ctl.equals("start"))
        {
            // Timer and task are created separately, so after a stop both are rebuilt fresh.
            if(pollTimer==null){
                pollTimer=new Timer();
                System.out.println("---------44444444444");
            }
            if(pollTask==null){
                pollTask=new TimerTask() {
                    @Override
                    public void run() {
                        System.out.println("checking connect "+TcpConnection.sendCounter);
                        // Runs on the Timer's own thread. Each tick spends one unit of
                        // TcpConnection.sendCounter on a one-byte probe; at zero the counter is
                        // refilled to 5 and connectHandler is asked with what=3 to start
                        // ConnectThread, so this thread only posts and does no reconnect work
                        // itself.
                        if(TcpConnection.sendCounter<=0)
                        {
                            //重置计数并重新连接
                            TcpConnection.sendCounter=5;
                            Message message=new Message();
                            message.what=3;
                            connectHandler.sendMessage(message);
                        }
                        else {
                            byte[] tmp={' '};
                            TcpConnection.sendCommand(tmp);
                            TcpConnection.sendCounter--;
                        }
                    }
                };
            }
            if(pollTimer!=null && pollTask!=null){
                // First run after 2 s, then every 2 s; if nothing else refills sendCounter, a
                // reconnect is requested on every sixth tick, about every 12 s.
                pollTimer.schedule(pollTask, 2000, 2 * 1000);
            }
        }
    }
    //计算阻值在table中的位置(即温度),超出范围返回0
    public static float tableIndex(int raw){
        float resistance;
        int returnNumber=0;
        // The cut at 750 keeps the resistance (27.37 at raw 750) under entry 0, so the
        // interpolated result stays positive.
        if(raw>750) {
            return returnNumber;
        }
        else
        {
            resistance=rawToResistance(raw);
            for(int i=1;i<100;i++){
                if(resistance>=thermistorTable[i])
                    return (i-1)+(float)(1-(resistance-thermistorTable[i])/(thermistorTable[i-1]-thermistorTable[i]));
            }
        }
        return returnNumber;
    }
    //已知raw获得温度值
    public static float rawToTemperature(int raw){
        if(raw==0)
            return 0;
        return tableIndex(raw)+calibrationOffset;
    }
    //已知raw获得阻值
    public static float rawToResistance(int raw)   //（温度传感器）
    {
        return ((float)(raw*10))/((float)(1024-raw));
    }
    //已知阻值获得raw
    public static int resistanceToAdc(float resistance)   //（温度传感器）
    {
        return (int)(1024.0f*resistance/(10.0f+resistance));
    }
    //已知温度返回raw
    public static int temperatureToRaw(float temperature){
        float value=(float)(temperature-calibrationOffset);
        int resultTableIndex=(int)value,calculateRaw,adjustCount;
        float resistance;  //Rvalue
        float matchedTemperature;
        if(temperature==0)
            calculateRaw= 0;
        else{
            // Indexes below 1 also fall back, including 0.0 to 0.99 and negatives, since the cast
            // truncates toward zero; the interpolation then extrapolates from entries 26 and 27.
            if(resultTableIndex>=100||resultTableIndex<=0)  //超出表范围时按26度计算
                resultTableIndex=26;
            // With offset 0, 25.0 gives index 25 and resistance 10.0 - 0×(10.0 - 9.6324) = 10.0,
            // so resistanceToAdc returns 512.
            resistance=thermistorTable[resultTableIndex]-(temperature-calibrationOffset-resultTableIndex)*(thermistorTable[resultTableIndex]-thermistorTable[resultTableIndex+1]);
            calculateRaw=resistanceToAdc(resistance);
            //循环校准
            matchedTemperature=((int)(rawToTemperature(calculateRaw)*10))/10.0f;
            // Higher counts mean higher resistance and so lower temperature, hence raw goes up
            // when the match is too warm. For 25.0 the first match is already 25.0 and the loop
            // breaks at once; a target with more than one decimal can never equal a tenths value,
            // so the loop runs all five steps.
            for(adjustCount=0;adjustCount<5;adjustCount++){
                if(matchedTemperature>temperature)
                    calculateRaw+=1;
                else if(matchedTemperature<temperature)
                    calculateRaw-=1;
                else {
                    System.out.println("okok break");
                    break;
                }
                matchedTemperature=((int)(rawToTemperature(calculateRaw)*10))/10.0f;
            }
            System.out.println("Rvalue "+resistance+" calibration:"+calibrationOffset+" valuevalue   "+calculateRaw+" returnRvalue"+rawToResistance(calculateRaw)+"return: "+matchedTemperature+" nowTemper:"+temperature);
        }
        return calculateRaw;
    }
    /**
     * Truncates rather than rounds to tenths before formatting, so 25.37 shows as 25.3. The #
     * allows no leading digit, so 0.5 shows as .5.
     */
    public static String formatTemperature(float temp){
        return new DecimalFormat("#.0").format(((int)(temp*10))/10.0f);
    }

    //发送信息
    public static void sendUpdate(int msgCode,int updateType){
        Message updateMessage=new Message();
        Bundle data=new Bundle();
        data.putInt("type",updateType); //用来响应响应哪一个控件刷新
        updateMessage.what=msgCode;  //msgCode确定是什么类型的信息
        updateMessage.setData(data);
        updateHandler.sendMessage(updateMessage);   //把信息传递给updateHandler去处理
    }
    /**
     * Rebuilds the TCP socket to serverHost on port 8080 off the UI thread, where Android forbids
     * network calls; connectHandler starts one on each what=3 from the polling task.
     */
    class ConnectThread extends Thread {
        @Override
        public void run(){
            try {
                //首先关闭，重新建立连接
                TcpConnection.socket.close();
            } catch (IOException e){
                e.printStackTrace();
            }
            // A closed Socket cannot connect again, so a new one replaces it before connect.
            TcpConnection.socket = new Socket();
            InetSocketAddress socketAddress = new InetSocketAddress(connection.serverHost, 8080);
            try {
                // connect waits at most 1000 ms; the writer and print stream are replaced only
                // after it succeeds, so on failure they keep pointing at the previous socket's
                // stream.
                TcpConnection.socket.connect(socketAddress, 1000);
                TcpConnection.outputStream = TcpConnection.socket.getOutputStream();
                TcpConnection.writer = new PrintWriter(TcpConnection.outputStream, true);
                TcpConnection.printStream=new PrintStream(TcpConnection.outputStream);
            } catch (IOException e) {
                // Reports failure as what=1 with type 2, which connectHandler turns into the
                // outlink dialog and a cancelled polling timer.
                Message msg=new Message();
                Bundle data=new Bundle();
                data.putInt("type",2);
                msg.what=1;
                msg.setData(data);
                connectHandler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题栏
        //实现全透明导航栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        //实现全透明状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.orp_main_phsensor);
        clock=new Time();
        //网路连接设置
        Intent intent=getIntent();
        // A missing openIP extra leaves openIp null, and the equals call below then throws
        // NullPointerException.
        openIp=intent.getStringExtra("openIP");
        deviceId=intent.getStringExtra("mDeviceID");
        sensingVersion=intent.getByteArrayExtra("sensingVersion");
        activityAlive=true;

        loadingDialog=new LoadingDialog(mainORPSensor.this);
        loadingDialog.setMessage(getResources().getString(R.string.sync_data));
        // The dialog stays up until the first type 1 or 10 update dismisses it.
        loadingDialog.show();
        loadingDialog.setCancelable(false); //点击空白地方不会关闭
        connection=new TcpConnection();
        connection.serverHost=openIp;
        // Only the fixed local address counts as a direct link; any other host turns remoteMode
        // on.
        if(openIp.equals("192.168.4.1")){
            remoteMode=false;
        }
        else{
            remoteMode=true;
        }
        pageState=3;
        referenceValues[0]=400;referenceValues[1]=686;referenceValues[2]=918;
        // Default raw calibration points for pH 4.00, 6.86 and 9.18, giving slopes of 1.43 and
        // 2.32 pH×100 per count in phToRaw and rawToPh100.
        mapPoints[0]=200;mapPoints[1]=400;mapPoints[2]=500;
        temperatureView=(TextView) findViewById(R.id.temperatureTextview);
        phValueView=(TextView)findViewById(R.id.phValueText);
        phSafeValueView=(TextView) findViewById(R.id.phSafeValue);
        phSafeMinView=(TextView) findViewById(R.id.ph_safe_min);
        phSafeMaxView=(TextView) findViewById(R.id.ph_safe_max);
        minPhEdit=(EditText) findViewById(R.id.minPHEditText);
        maxPhEdit=(EditText) findViewById(R.id.maxEditText);
        offIndicator=(ImageView) findViewById(R.id.ph_c_off);
        onIndicator=(ImageView) findViewById(R.id.ph_c_on);
        lockLayout=(LinearLayout) findViewById(R.id.lock);
        errorStateView=(TextView) findViewById(R.id.PHSystemErrorState);
        signalLight=(ImageView)findViewById(R.id.signalLightMain);
        requestQueue= Volley.newRequestQueue(mainORPSensor.this);
        backButton=(LinearLayout)findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        minLayout=(LinearLayout) findViewById(R.id.min);
        maxLayout=(LinearLayout) findViewById(R.id.max);
        settingButton=(LinearLayout)findViewById(R.id.settingBtn);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mainORPSensor.this, setting.class);
                startActivity(intent);
            }
        });
        calibrationButton=(LinearLayout)findViewById(R.id.calibrationBtn);
        calibrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mainORPSensor.this, calibrationActivity.class);
                startActivity(intent);
            }
        });
        screenWidth=getWindowManager().getDefaultDisplay().getWidth();
        screenHeight=getWindowManager().getDefaultDisplay().getHeight();
        LinearLayout middle_background=(LinearLayout)findViewById(R.id.middle_background);
        middle_background.getBackground().setAlpha(80); //背景透明度设为80(0-255)
        phControlEdit=(EditText) findViewById(R.id.phControlValueEdit);  //编辑框
        phControlEdit.setText("6.8");
        uploadButton=(Button)findViewById(R.id.uploadControlBtn);   //上传控制值按钮
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                byte[] temp=new byte[14];
                String ph_control_value=phControlEdit.getText().toString();
                String min_ph=minPhEdit.getText().toString();
                String max_ph=maxPhEdit.getText().toString();
                // Each field must hold a number; an empty or non-numeric field makes Float.valueOf
                // throw NumberFormatException. The control value is scaled to pH×100, so 6.8
                // becomes 680, which phToRaw turns into 396 with the default map points.
                float controlValue=Float.valueOf(ph_control_value)*100;
                int set= phToRaw((int)controlValue);
                controlSetpoint=set;
                System.out.println("set:"+set);
                // The control packet goes out only when the entered value is below 14.00.
                if(controlValue<1400)
                {
                    temp[0]=67;temp[1]=84;temp[2]=84;temp[3]=1;   //包头"CTT"
                    // The raw setpoint is split into hundreds and remainder, so 396 goes out as 3
                    // and 96.
                    temp[4]=1;temp[5]=1;temp[6]=(byte)(set/100);temp[7]=(byte)(set%100);temp[8]=0;temp[9]=5;temp[10]=4;temp[11]=30; temp[12]=0;temp[13]=5;
                    connection.sendPacket(temp, 5);
                }
                try
                {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The limits are converted and stored only; unlike the setpoint they are not put
                // into a packet here.
                minLimit=phToRaw((int)(100*Float.valueOf(min_ph)));
                maxLimit=phToRaw((int)(100*Float.valueOf(max_ph)));
                try
                {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                updateRequested=true;//刷新
            }
        });
        minTempEdit=(EditText)findViewById(R.id.minTemperatureEditText);
        maxTempEdit=(EditText)findViewById(R.id.maxTemperatureEditText);
        temperatureSafeView=(TextView)findViewById(R.id.temperatureSafeTextVeiw);
        setErrorTempButton=(Button)findViewById(R.id.setErrorTempBtn);
        setErrorTempButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String minTem=minTempEdit.getText().toString();
                String maxTem=maxTempEdit.getText().toString();
                // Converted to raw counts with temperatureToRaw and kept in minTempRaw and
                // maxTempRaw; nothing is sent from this handler.
                minTempRaw=temperatureToRaw(Float.valueOf(minTem));
                maxTempRaw=temperatureToRaw(Float.valueOf(maxTem));
            }
        });
        remotePageLayout=(LinearLayout)findViewById(R.id.remote_page);
        remotePageLayout.setVisibility(View.GONE);
        remotePageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mainORPSensor.this, ORPsensorRemote.class);
                i.putExtra("id", "" + deviceId);
                startActivity(i);
            }
        });
        dataMapButton=(LinearLayout)findViewById(R.id.dataMapBtn);
        dataMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDataMap=true;
                Intent intent=new Intent(mainORPSensor.this,mapData.class);
                startActivity(intent);
            }
        });
        // Built with the no-argument constructor, so it is bound to the looper of the UI thread
        // running onCreate.
        updateHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only what=1 is handled; the bundle's type picks between a readings refresh (1 or
                // 10) and a clock sync (6).
                if(msg.what==1){
                    byte[] temp=new byte[10];
                    int updateType;
                    Bundle data=msg.getData();
                    updateType=data.getInt("type");  //确认哪些信号需要更新
                    if(updateType==1 || updateType==10) {
                        DecimalFormat df;
                        df=new DecimalFormat(".00");
                        phValueView.setText(""+(rawOrpValue-500));  //减去基准值500
                        // A lightState other than 0 or 1 leaves both indicators as they were.
                        if(lightState==0){
                            offIndicator.setVisibility(View.VISIBLE);
                            onIndicator.setVisibility(View.GONE);
                        }
                        else if(lightState==1){
                            offIndicator.setVisibility(View.GONE);
                            onIndicator.setVisibility(View.VISIBLE);
                        }
                        // States 0 and 5 clear the message; any value not listed keeps the last
                        // text.
                        switch(errorState){
                            case 0:
                                errorStateView.setText("");
                                break;
                            case 1:
                                errorStateView.setText(getResources().getString(R.string.ph_too_high));
                                break;
                            case 2:
                                errorStateView.setText(getResources().getString(R.string.ph_too_low));
                                break;
                            case 5:
                                errorStateView.setText("");
                                break;
                        }
                        System.out.println("---------44444444444");
                        if(temperatureValid) {
                            temperatureView.setText(formatTemperature(temperature) + "\u2103");
                        }
                        else {
                            temperatureView.setText("--");
                        }
                        // Toggled on every refresh, so the light flickers once per update and
                        // stays in its last state once updates stop or blinking is disabled.
                        if(!blinkDisabled){        //闪动提示
                            if(signalLight.getVisibility()==View.INVISIBLE) {
                                signalLight.setVisibility(View.VISIBLE);
                            }
                            else {
                                signalLight.setVisibility(View.INVISIBLE);
                            }
                        }
                        // Dismissed on every refresh; the first one hides the sync dialog shown in
                        // onCreate.
                        if(loadingDialog!=null) {
                            loadingDialog.dismiss();
                        }
                    }
                    else if(updateType==6){
                        //同步设备时间
                        clock.setToNow();
                        // Ten-byte packet: three header bytes, then hour, minute, second, day of
                        // month, month and year.
                        temp[0] = 84; temp[1] = 83; temp[2] = 73;
                        temp[3] = (byte)clock.hour;temp[4]=(byte)clock.minute;temp[5]=(byte)clock.second;
                        // android.text.format.Time counts months from 0, hence the +1; the year
                        // goes out as year%100 then year/100, low part first.
                        temp[6] = (byte)clock.monthDay;temp[7]=(byte)(clock.month+1);temp[8]=(byte)(clock.year%100);temp[9]=(byte)(clock.year/100);
                        connection.sendPacket(temp, 5);
                    }
                }
            }
        };
        // Runs on the UI thread, so dialogs can be shown in answer to messages posted by the
        // polling task and ConnectThread.
        connectHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what==1){
                    Bundle data=msg.getData();
                    int tempValue=data.getInt("type");
                    if(tempValue==1){
                        try {
                            new AlertDialog.Builder(mainORPSensor.this)
                                    .setMessage(R.string.nolink)
                                    .setPositiveButton(R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            })
                                    .setNegativeButton(R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // 不做任何操作
                                                }
                                            }).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else if(tempValue==2){
                        // OK ends the whole process with System.exit; cancel only closes the
                        // dialog and leaves the screen open.
                        new AlertDialog.Builder(mainORPSensor.this)
                                .setMessage(getResources().getString(R.string.outlink))
                                .setPositiveButton(
                                        getResources().getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {
                                                System.exit(0);
                                            }
                                        })
                                .setNegativeButton(
                                        getResources().getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                dialog.cancel();
                                            }
                                        }).show();
                        // Cancelling the timer stops further probes and reconnects; onPause's stop
                        // later clears both fields so onResume can build fresh ones.
                        pollTimer.cancel();
                    }
                    else if(tempValue==19){
                        // Both buttons only close this dialog.
                        new AlertDialog.Builder(mainORPSensor.this)
                                .setMessage(getResources().getString(R.string.auto_fix))
                                .setPositiveButton(
                                        getResources().getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {
                                            }
                                        })
                                .setNegativeButton(
                                        getResources().getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                dialog.cancel();
                                            }
                                        }).show();
                    }
                }
                else if(msg.what==2) {
                    System.out.println("---------55555555555");
                }
                else if(msg.what==3) {
                    // A new thread per request; since the polling task refills sendCounter before
                    // posting, requests come no faster than every sixth tick.
                    new ConnectThread().start();
                }
            }
        };
        connection.connectThread.start();

        // Sent once per onCreate; the remote entry appears only if the reply reports the device
        // online.
        checkOnline(requestQueue);
    }

    @Override
    public void onDestroy(){
        // When exiting is false the shared socket is closed here; activityAlive is cleared
        // afterwards in either case.
        if(!exiting) {
            try {
                TcpConnection.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        activityAlive=false;
        super.onDestroy();
    }
    @Override
    public void onPause(){
        super.onPause();
        // Stopping the timer here pauses probes and reconnects while another activity, such as
        // settings or calibration, covers this one.
        controlPolling("stop");
    }
    @Override
    public void onResume(){
        super.onResume();
        // pauseFlag is cleared before polling restarts; onResume also follows onCreate, so the
        // first schedule happens only after both handlers exist.
        pauseFlag=false;
        controlPolling("start");
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
}
