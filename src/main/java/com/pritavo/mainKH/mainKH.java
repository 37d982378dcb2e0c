/*
 * Runs the device control screen. It reads the device address, id and version bytes from the
 * launching intent, creates a ConnectionManager for that address, starts its connect thread, and
 * sends command frames when buttons are pressed. Two main-thread handlers tie this together:
 * uiHandler redraws the status text after ConnectionManager parses a frame, and controlHandler
 * reacts to link events by showing the no-link dialog, starting the 2 s watchdog timer or starting
 * a reconnect. Parsed status values live in public statics that ConnectionManager writes and this
 * class reads.
 */
package com.pritavo.mainKH;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pritavo.mainControllerDosing.R;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class mainKH extends AppCompatActivity {

    /**
     * Cleared in onDestroy; ConnectionManager's read loop runs only while it is true.
     */
    public static boolean running;
    Timer timer;

    /**
     * Static so ReconnectThread, the timer task and the button handlers all reach the same
     * manager.
     */
    public static ConnectionManager connection;

    /**
     * Handles what=1 (type 1 means the first connect failed, type 2 means a reconnect failed),
     * what=2 (connected) and what=3 (watchdog ran out).
     */
    static Handler controlHandler;
    public static ImageView stepperImage;
    public static boolean offline = false;
    public static boolean hasOpenIp = false;
    public static int deviceMode;
    public static TextView infoView;
    public static int phValue;

    public static byte stepStatus;
    public static byte testKhStep;
    public static int lastRecordPh;
    public static int nowRecordPh;
    public static int maxPhDrop;
    public static int maxPhDropToStep;
    public static int stepValueDropCount ;
    public static byte dropWaitTimeCount;
    public static byte stepResult;
    /**
     * Filled from frame bytes 20 to 39, two bytes per entry.
     */
    public static int resultDrops[] = new int[10];
    /**
     * Replaced by the intent extra in onCreate; setSpeed reads index 2, so the extra needs at
     * least 3 bytes.
     */
    public static byte version[] = new byte[4];

    public static String deviceId;
    public static String openIp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(67108864);
        getWindow().addFlags(134217728);
        this.setContentView(R.layout.kh_main);

        stepperImage = findViewById(R.id.stepper_imageView);
        infoView = (TextView)findViewById(R.id.mainInfoShow);

        Intent intent=getIntent();
        openIp=intent.getStringExtra("openIP");
        deviceId=intent.getStringExtra("mDeviceID");
        version = intent.getByteArrayExtra("Version");
        running = true;

        if(openIp.equals("")) hasOpenIp = false; else hasOpenIp = true;

        LinearLayout back_btn=(LinearLayout)this.findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayout settingBtn=(LinearLayout)this.findViewById(R.id.settingBtn);
        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.setClass(mainKH.this,setting.class);
                startActivity(intent);
            }
        });

        connection = new ConnectionManager();
        // host has to be set before connectThread starts, because the thread reads it only once,
        // when it runs.
        connection.host = openIp;

        // Acts only on what=1 with type 1, which handleData sends through postMessage(1,1) after
        // storing a status frame.
        uiHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what==1){
                    Bundle bundle = msg.getData();
                    int type = bundle.getInt("type");
                    if(type == 1){
                        infoView.setText("" + phValue + " testKHStep:" + testKhStep + " lastRecordPH:"+lastRecordPh+" nowRecordPH:"+nowRecordPh +
                                " maxPHDrop:"+maxPhDrop + " maxPHDropToStepValue:"+maxPhDropToStep+ " stepValueDropCount:"+stepValueDropCount +
                                " dropWaitTimeCount:"+dropWaitTimeCount+" resultDropValue[0]:"+resultDrops[0] );
                    }
                }
            }
        };

        // The three step buttons share StepClickListener, and each button's tag supplies the step
        // number that is sent.
        Button runStep1 = (Button)findViewById(R.id.go_step_9);
        runStep1.setOnClickListener(new StepClickListener());

        Button runStep2 = (Button)findViewById(R.id.go_step_1);
        runStep2.setOnClickListener(new StepClickListener());

        Button runStep4 = (Button)findViewById(R.id.go_step_7);
        runStep4.setOnClickListener(new StepClickListener());

        Button runnerUpdate = (Button)findViewById(R.id.updateDriver);

        runnerUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte[] buffer = {'K', 'H', 'D', 'U', 1};
                connection.sendFrame(buffer, 5);
            }
        });

        Button changeSpeed = (Button)findViewById(R.id.changeSpeed);

        changeSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses a fixed speed of 100; the example in setSpeed shows the bytes this
                // produces.
                setSpeed(100);

            }
        });

        Button inPump = (Button)findViewById(R.id.inPump);

        // Press-and-hold control: ACTION_DOWN sends the pump command with 1 and ACTION_UP sends it
        // with 0, while other actions send nothing. Returning false lets the button's own touch
        // handling run as well. The out and mix pumps below follow the same pattern with their own
        // letter.
        inPump.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() ==  MotionEvent.ACTION_UP){
                    connection.sendFrame(new byte[]{'K', 'H', 'P', 'I', 0}, 5);
                }
                else if (event.getAction() ==  MotionEvent.ACTION_DOWN){

                    connection.sendFrame(new byte[]{'K', 'H', 'P', 'I', 1}, 5);
                }
                return false;
            }
        });

        Button outPump = (Button)findViewById(R.id.outPump);

        outPump.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() ==  MotionEvent.ACTION_UP){
                    connection.sendFrame(new byte[]{'K', 'H', 'P', 'O', 0}, 5);
                }
                else if (event.getAction() ==  MotionEvent.ACTION_DOWN){

                    connection.sendFrame(new byte[]{'K', 'H', 'P', 'O', 1}, 5);
                }
                return false;
            }
        });

        Button mixPump = (Button)findViewById(R.id.mixPump);

        mixPump.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() ==  MotionEvent.ACTION_UP){
                    connection.sendFrame(new byte[]{'K', 'H', 'P', 'M', 0}, 5);
                }
                else if (event.getAction() ==  MotionEvent.ACTION_DOWN){

                    connection.sendFrame(new byte[]{'K', 'H', 'P', 'M', 1}, 5);
                }
                return false;
            }
        });

        Button stopStapr = (Button)findViewById(R.id.step_stop);

        // These step commands are sent on press only: stop sends 0, and the two buttons below send
        // 1 and 2 with the same prefix.
        stopStapr.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() ==  MotionEvent.ACTION_UP){
                }
                else if (event.getAction() ==  MotionEvent.ACTION_DOWN){
                    byte[] buffer = {'K', 'H', 'S', 'T', 0};
                    connection.sendFrame(buffer, 5);
                }
                return false;
            }
        });

        Button inStepPump = (Button)findViewById(R.id.inStepPump);

        inStepPump.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() ==  MotionEvent.ACTION_UP){
                }
                else if (event.getAction() ==  MotionEvent.ACTION_DOWN){
                    byte[] buffer = {'K', 'H', 'S', 'T', 1};
                    connection.sendFrame(buffer, 5);
                }
                return false;
            }
        });

        Button outStepPump = (Button)findViewById(R.id.outStepPump);

        outStepPump.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() ==  MotionEvent.ACTION_UP){
                }
                else if (event.getAction() ==  MotionEvent.ACTION_DOWN){
                    byte[] buffer = {'K', 'H', 'S', 'T', 2};
                    connection.sendFrame(buffer, 5);
                }
                return false;
            }
        });

        controlHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if(msg.what == 1){
                    Bundle bundle = msg.getData();
                    int type = bundle.getInt("type");
                    if (type == 1) {
                        try {

                            // On a connect failure, OK closes the screen and cancel only dismisses
                            // the dialog. No watchdog is running at that point, so nothing retries
                            // the link.
                            new AlertDialog.Builder(mainKH.this)
                                    .setMessage(R.string.nolink)
                                    .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else if(type == 2){
                        // A failed reconnect stops the watchdog, so no further reconnect is tried.
                        // timer is set by then, because only its ticks start ReconnectThread, and
                        // it is created on what=2.
                        timer.cancel();
                    }
                }
                else if(msg.what == 2){

                    timer = new Timer();
                    System.out.println("");
                    // The first check runs 2 s after connecting, then again every 2 s.
                    timer.schedule(timerTask, 2000,2000);
                    System.out.println("");

                }
                else if(msg.what == 3){
                    // The reconnect runs on its own thread because closing and connecting a socket
                    // block.
                    new ReconnectThread().start();
                }
            }
        };
        // Started last, after host and both handlers are set, because the connect thread posts to
        // controlHandler and the data it reads ends up in uiHandler.
        connection.connectThread.start();
    }


    /**
     * Runs on the Timer's thread and only posts what=3 to controlHandler. Example: starting from 5
     * with no data arriving, ticks at 2, 4, 6, 8 and 10 s lower the count to 0, and the tick at 12
     * s resets it to 5 and asks for a reconnect. Any data read in between puts the count back to
     * 5.
     */
    TimerTask timerTask = new TimerTask(){

        @Override
        public void run() {

            System.out.println("checking connect "+connection.connectCountdown);

            if(connection.connectCountdown<=0){

                connection.connectCountdown=5;

                Message msg=new Message();
                msg.what=3;
                controlHandler.sendMessage(msg);
            }
            else  connection.connectCountdown--;
        }
    };

    /**
     * Sends a 5-byte step frame whose last byte is the button's tag parsed as an int and cut to a
     * byte, e.g. tag "9" gives 9. A tag that is not a number throws NumberFormatException.
     */
    class StepClickListener implements View.OnClickListener {



        @Override
        public void onClick(View v) {

            byte[] buffer = {0x4B, 0x48, 0x53, 0x53, (byte)Integer.parseInt(v.getTag().toString())};
            connection.sendFrame(buffer, 5);
        }
    }

    /**
     * Can be called from any thread, because the message is handled on uiHandler's thread. It only
     * works once onCreate has set uiHandler. sub travels in the bundle under the key type.
     */
    public static void postMessage(int type, int sub){
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("type", sub);
        msg.what = type;
        msg.setData(bundle);
        uiHandler.sendMessage(msg);
    }

    /**
     * Speed 0 sends a frame whose parameters are all zero. Otherwise a divisor is picked by range
     * (up to 187 gives 16, up to 375 gives 8, up to 750 gives 4, anything higher gives 2), and
     * dutyCycle = chicken / (speed*divisor*20), where chicken is 60000000, or 600000000 when
     * version[2] is 0x04.
     */
    void setSpeed(int speed){
        if(speed == 0){
            byte[] buffer = {83, 80, 77, 0, 0, 0, 0, 0, 0};
            mainKH.connection.sendFrame(buffer, 5);
        }
        else{
            int devisor = 0;
            int chicken = 60000000;

            if(speed<=0xBB) //187
                devisor = 16;
            else if(speed<=0x177) //375
                devisor = 8;
            else if(speed<=0x2Ee) //750
                devisor = 4;
            else devisor=2;

            if (mainKH.version[2] ==(byte)0x04)
                chicken = 600*1000000;

            // Example for speed 100: the divisor is 16, so dutyCycle = 60000000 / 32000 = 1875.
            long dutyCycle = chicken/(speed*devisor*20);
            dutyCycle = (int)dutyCycle;

            // The next lines split dutyCycle into a thousands part and a remainder, each sent as a
            // hundreds digit plus a two-digit value, so that (lm0_3*100+lm4_5)*1000 +
            // hm0_3*100+hm4_5 equals dutyCycle for values below 1000000. For 1875 this gives
            // lm0_3=0, lm4_5=1, hm0_3=8, hm4_5=75.
            int hm0_3 = (int)dutyCycle%1000;
            int hm4_5 = (int)((dutyCycle%100));

            int lm0_3 = (int)((int)(dutyCycle/1000));
            int lm4_5 = (int)(lm0_3%100);

            hm0_3 = (int) (hm0_3 / 100);
            lm0_3 = (int) (lm0_3 % 1000 / 100);

            System.out.println(""+devisor + "" + (lm0_3 * 100 + lm4_5) + ""+ (hm0_3 * 100 + hm4_5));

            byte[] buffer = {0x53, 0x50, 0x4D, 0x00, (byte)lm0_3, (byte)lm4_5, (byte)hm0_3, (byte)hm4_5, (byte)devisor};
            mainKH.connection.sendFrame(buffer, 5);
        }
    }

    /**
     * Closes the old socket, connects a new one to host:8080 with a 1 s timeout, and replaces
     * ConnectionManager's static streams so later sends use the new link. The reader follows the
     * swap without a restart. A failure posts what=1 type=2, which stops the watchdog.
     */
    class ReconnectThread extends Thread{

        @Override
        public void run(){

            try {
                connection.socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            connection.socket = new Socket();

            InetSocketAddress snkAddr = new InetSocketAddress(connection.host, 8080);

            try {
                connection.socket.connect(snkAddr,1000);
                ConnectionManager.outputStream = connection.socket.getOutputStream();
                ConnectionManager.writer = new PrintWriter(ConnectionManager.outputStream, true);
                ConnectionManager.printStream = new PrintStream(ConnectionManager.outputStream);

            } catch (IOException e) {

                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("type", 2);
                msg.what = 1;
                msg.setData(bundle);
                controlHandler.sendMessage(msg);

                e.printStackTrace();
            }
        }
    }

    static Handler uiHandler;

    @Override
    public void onDestroy(){

        // Offline sessions skip closing the socket.
        if(!offline){
            try {
                connection.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Stops the read loop, which exits after its current sleep.
        running = false;
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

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
