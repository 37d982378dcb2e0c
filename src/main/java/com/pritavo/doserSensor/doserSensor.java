/*
 * Shows live readings from a networked sensor: a 24-row table of five channel values, the device
 * clock and a blinking link marker, and lets the user push the phone's time to the device.
 * Connection state lives in static fields shared with SensorConnection, which gets its host from
 * the launching intent and is started only after both handlers exist. statusHandler turns status
 * messages into screen updates, while connectHandler shows a no-link dialog, starts or stops a
 * watchdog timer and launches reconnect threads. The watchdog counts
 * SensorConnection.retryCountdown down every two seconds and, at zero, asks for a fresh socket to
 * the same host on port 8080.
 */
package com.pritavo.doserSensor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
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

public class doserSensor extends AppCompatActivity{

    /**
     * Host address from the launching intent's "openIP" extra, copied into connection.host.
     */
    public static String openIP;
    public static byte[] stepperVersion = new byte[4];
    static Handler statusHandler,connectHandler;

    public static SensorConnection connection;

    ListView listView;

    public static WaterDataAdapter adapter;
    public static boolean active;
    /**
     * One row per slot shown by WaterDataAdapter (24 rows), five channel readings per row, indexed
     * as readings[row][channel].
     */
    public static int[][] readings = new int[24][5];

    public static Button timeButton;
    public static boolean ready = false;
    /**
     * Latest value per channel, printed as "a - b - c - d - e" on each status update.
     */
    public static long[] channelValues = new long[5];

    /**
     * hours and minutes are drawn on timeButton as hours*60+minutes passed to formatTime.
     */
    public static byte hours,minutes,reservedByte1,reservedByte2,reservedByte3,reservedByte4;
    private static Time clock;
    public TextView dataInfoView;

    public static ImageView stepperSignal;

    public static String deviceId;
    public static int counter = 0;
    Timer timer;

    // Counts down every tick; when it runs out a reconnect is requested
    TimerTask timerTask = new TimerTask() {

        @Override
        public void run() {

            System.out.println("checking connect "+SensorConnection.retryCountdown);

            // At zero the counter is reset to 5 before the request, so with a 2 s period the next
            // reconnect follows about 12 s later (five ticks decrement, the sixth fires) unless
            // the counter is raised elsewhere.
            if(SensorConnection.retryCountdown<=0){
                SensorConnection.retryCountdown = 5;

                Message msg = new Message();

                // what 3 makes connectHandler start a new ConnectThread.
                msg.what = 3;
                connectHandler.sendMessage(msg);
            }
            else SensorConnection.retryCountdown--;
        }
    };


    /********************help functions ****************************/

    Button settingButton;

    /**
     * When true, onStop and onDestroy leave SensorConnection.socket open.
     */
    public static boolean keepOpen = false;



    /**
     * Builds a zero-padded "HH:MM"; e.g. 605 gives hour 10 and minute 5, so "10:05", and 65 gives
     * "01:05". Negative parts are clamped to 0, so -30 yields "00:00"; hours are not wrapped at
     * 24, so 1500 gives "25:00".
     */
    public static String formatTime(int totalMinutes){
        int hour = totalMinutes/60;
        int min  = totalMinutes%60;

        String timeString = "";

        if(hour<0) hour = 0;
        if(min<0) min = 0;

        if(hour<10) timeString = "0"+hour+":";
        else if(hour==0) timeString = "00:";
        else timeString = ""+hour+":";

        if(min<10) timeString += "0"+min;
        else if(min==0) timeString += "00";
        else timeString += min;

        return timeString;
    }


    /**
     * Puts accessory in msg.what and messageType under "type"; only what 1 with type 1 changes the
     * screen. statusHandler must already exist, so this works only after onCreate has run.
     */
    public static void sendUiMessage(int accessory,int messageType){

        Message msg = new Message();
        Bundle bundle = new Bundle();

        bundle.putInt("type", messageType);

        msg.what = accessory;
        msg.setData(bundle);

        statusHandler.sendMessage(msg);


    }


    /**************** main onCreate function  **********************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must precede setContentView, since window features cannot be requested once content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);


        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);


        setContentView(R.layout.doser_sensor);

        stepperSignal = findViewById(R.id.stepper_signal);

        settingButton = (Button)findViewById(R.id.setting);

        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(doserSensor.this,setting.class);
                startActivity(intent);

            }
        });

        // Reused by the time button, which refreshes it with setToNow on each click.
        clock = new Time();

        listView = (ListView)findViewById(R.id.water_data_ListView);

        adapter = new WaterDataAdapter(this);

        listView.setAdapter(adapter);

        Intent intent = getIntent();

        openIP = intent.getStringExtra("openIP");
        deviceId = intent.getStringExtra("mDeviceID");
        // Replaces the default 4-byte array with the intent's array, which is null if the extra is
        // absent.
        stepperVersion = intent.getByteArrayExtra("StepperVersion");


        // Static flags visible beyond this screen; ready starts false on every open.
        active = true;
        ready = false;

        timeButton = (Button)findViewById(R.id.device_time);

        dataInfoView = (TextView) findViewById(R.id.data_info);

        connection = new SensorConnection();

        connection.host = openIP;

        // Created on the UI thread, so handleMessage runs there and may touch views even when
        // messages come from network or timer threads.
        statusHandler = new Handler() {

            @Override

            public void handleMessage(Message msg) {

            super.handleMessage(msg);

            switch(msg.what){



                case 1:



                    int messageType = msg.getData().getInt("type");

                    if(messageType!=1) break;

                    timeButton.setText(""+formatTime((hours)*60+minutes));

                    dataInfoView.setText(channelValues[0]+" - "+channelValues[1]+" - "+channelValues[2]+" - "+channelValues[3]+" - "+channelValues[4]);

                    // Toggling on every update makes the marker blink while data arrives; a
                    // stalled link leaves it frozen in one state.
                    if(stepperSignal.getVisibility()==View.INVISIBLE)stepperSignal.setVisibility(View.VISIBLE);
                    else stepperSignal.setVisibility(View.INVISIBLE);


                    break;


                }

            }

        };


        timeButton.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v){

                clock.setToNow();

                // Three marker bytes 'T','S','I', then hour, minute, second, day of month, month
                // (counted from 0 in android.text.format.Time), and the year split into its last
                // two digits (year%100) and its century (year/100).
                byte[] bytesSend = new byte[]{'T','S','I',(byte)clock.hour,(byte)clock.minute,(byte)clock.second,(byte)clock.monthDay,(byte)clock.month,(byte)(clock.year%100),(byte)(clock.year/100)};
                connection.sendFrame(bytesSend,5);

            }

        });


        // what 1 with type 1 asks the user about a lost link, what 1 with type 2 stops the
        // watchdog, what 2 starts it and what 3 opens a new connection thread.
        connectHandler = new Handler() {

            @Override

            public void handleMessage(Message msg) {

                super.handleMessage(msg);


                switch(msg.what){

                    case 1:



                        int messageType = msg.getData().getInt("type");

                        if(messageType==1){


                            try {

                                AlertDialog.Builder builder = new AlertDialog.Builder(doserSensor.this);

                                builder.setMessage(R.string.nolink).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { //confirmOK

                                    @Override

                                    public void onClick(DialogInterface dialog, int which) {

                                        // OK closes this screen, which leads to the socket close
                                        // in onStop and onDestroy; Cancel only dismisses the
                                        // dialog.
                                        finish();

                                    }

                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() { //confirmCancel

                                    @Override

                                    public void onClick(DialogInterface dialog, int which) {



                                    }

                                }).show();

                            } catch (Exception e) {

                                e.printStackTrace();

                            }

                        }

                        else if(messageType==2){

                            // ConnectThread sends this on a failed connect, so a failed reconnect
                            // stops the periodic retries.
                            timer.cancel();



                        }



                        break;



                    case 2:

                        timer = new Timer();

                        System.out.println("---------44444444444");

                        // First tick after 2 s, then every 2 s, each running the countdown in
                        // timerTask.
                        timer.schedule(timerTask, 2000, 2000);

                        System.out.println("---------55555555555");

                        break;


                    case 3:

                        ConnectThread connectThread=new ConnectThread();
                        connectThread.start();

                        break;


                }

            }

        };

        // Started last so that connection.host, statusHandler and connectHandler are all set
        // before the connection code can use them.
        connection.connectThread.start();
    }




    /**
     * Runs off the UI thread because Android forbids socket I/O on the main thread; swaps the
     * shared socket for a new one and rebuilds both output wrappers on it.
     */
    class ConnectThread extends Thread {

        @Override
        public void run() {


            try {

                // Closing first releases the old socket; a close failure is only logged and the
                // reconnect goes ahead.
                SensorConnection.socket.close();

            } catch (IOException e1) {

                e1.printStackTrace();

            }

            SensorConnection.socket = new Socket();

            InetSocketAddress address = new InetSocketAddress(connection.host,8080);


            try {

                // Waits at most 1000 ms; on success the PrintWriter flushes on println because it
                // is built with autoFlush true.
                SensorConnection.socket.connect(address,1000);

                SensorConnection.outputStream=SensorConnection.socket.getOutputStream();

                SensorConnection.writer = new PrintWriter(SensorConnection.outputStream,true);

                SensorConnection.textOut = new PrintStream(SensorConnection.outputStream);

            } catch (IOException e) {

                // Reported as what 1, type 2, which makes connectHandler cancel the watchdog
                // timer.
                Message msg = new Message();

                Bundle bundle = new Bundle();



                bundle.putInt("type", 2);



                msg.what = 1;

                msg.setData(bundle);



                connectHandler.sendMessage(msg);

                e.printStackTrace();

            }



        }

    }

    /******* WaterDataAdapter Class for Listview about Water Sensor  ****************/

    public static class WaterDataAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public WaterDataAdapter(Context context){

            inflater = LayoutInflater.from(context);

        }

        @Override
        public int getCount() {

            // Fixed at 24 to match the first dimension of readings; getItem and getItemId carry no
            // data.
            return 24;

        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }


        /***************   View  getView() ********************/
        @Override
        public View getView(final int i, View convertView, final ViewGroup parent){

            final DataViewHolder holder;


            // A new row is inflated once and its six TextViews cached in the tag; recycled rows
            // reuse the holder and skip findViewById.
            if (convertView == null) {

                holder = new DataViewHolder();

                convertView = this.inflater.inflate(R.layout.doser_senser_data_listview, null);

                holder.timeView = (TextView)convertView.findViewById(R.id.time);
                holder.ch1View = (TextView)convertView.findViewById(R.id.ch1);
                holder.ch2View = (TextView)convertView.findViewById(R.id.ch2);
                holder.ch3View = (TextView)convertView.findViewById(R.id.ch3);
                holder.ch4View = (TextView)convertView.findViewById(R.id.ch4);
                holder.ch5View = (TextView)convertView.findViewById(R.id.ch5);

                convertView.setTag(holder);

            }

            else{

                holder = (DataViewHolder) convertView.getTag();

            }


            // Row index i is the slot label and the cells read readings[i][0..4] at draw time, so
            // new values show only after the list redraws.
            holder.timeView.setText(""+i);
            holder.ch1View.setText(""+readings[i][0]);
            holder.ch2View.setText(""+readings[i][1]);
            holder.ch3View.setText(""+readings[i][2]);
            holder.ch4View.setText(""+readings[i][3]);
            holder.ch5View.setText(""+readings[i][4]);


            return convertView;

        }

    }

    /**
     * Holds one row's label and five channel TextViews.
     */
    public static final class DataViewHolder {
        public TextView timeView;
        public TextView ch1View;
        public TextView ch2View;
        public TextView ch3View;
        public TextView ch4View;
        public TextView ch5View;
    }


    /*************************************************/


    @Override

    public void onDestroy() {

        // With keepOpen set the socket survives for whatever screen follows.
        if(!keepOpen){try {
            SensorConnection.socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }}

        active = false;
        // timer is null until connectHandler gets what 2, hence the check; cancelling stops
        // countdown ticks once the screen is gone.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }



    public void onPause()
    {

        super.onPause();

    }



    @Override

    public void onResume()
    {

        super.onResume();
    }


    //######### stop ####################

    @Override

    protected void onStop() {

        super.onStop();
        if (!isFinishing()) return; // a screen on top (the settings) still uses the link
        // This is the same close as in onDestroy: the socket is released as the screen is left.
        if(!keepOpen){try {
            SensorConnection.socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }}


        // Cleared only when finishing, matching the early return above.
        active = false;
    }


}
