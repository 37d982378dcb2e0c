/*
 * Controls a networked lamp over TCP. The activity reads the device address, ID and version from
 * its launch intent, starts a LightTcpClient against that address, and turns button presses and
 * slider releases into byte frames sent through it. Two main-thread handlers take work from
 * background code: statusHandler redraws the clock, power and channel readouts from the shared
 * static fields, and eventHandler shows the no-link dialog, starts or stops the heartbeat timer,
 * and launches reconnect threads. The setting screen reads the static fields too, so onCreate must
 * fill them before that screen opens.
 */
package com.pritavo.lightSystem;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.pritavo.mainControllerDosing.R;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class lightSystem extends AppCompatActivity {
    /**
     * Shared client; onCreate sets its host to openIp before starting its connect thread.
     */
    public static LightTcpClient connection;
    public static String openIp;
    public static String deviceId;
    public static boolean hasIp;
    public static boolean active;
    public static int reading;
    public static byte hour,minute;
    /**
     * onCreate replaces this with the launch intent's "Version" array. setting reads its first
     * four entries, so the array passed in must hold at least four.
     */
    public static byte[] version = new byte[4];
    public static byte[] powerLevels = new byte[6];
    public static int[] channelValues = new int[6];
    public static int statusCode;
    public static byte unusedByte;
    public static byte lampMode;
    public static byte lampState;
    public static Button syncTimeButton;
    public static TextView infoText;
    public static boolean offlineMode;
    static Handler eventHandler;
    public static SeekBar[] seekBars = new SeekBar[6];
    /**
     * Posts a status update to statusHandler from any thread, with status as the message code and
     * num under "type". statusHandler must already be assigned by onCreate, and it redraws the
     * readouts only for status 1 with type 1.
     */
    public static void sendStatus(int status, int num){
        Message message = new Message();
        Bundle data = new Bundle();
        data.putInt("type", num);
        message.what = status;
        message.setData(data);
        statusHandler.sendMessage(message);
    }
    static Handler statusHandler;
    Calendar calendar;
    Timer timer;
    /**
     * Rebuilds the shared connection: it closes the old socket, connects a fresh one, and replaces
     * the shared writer and print stream so later sends use the new socket.
     */
    class ConnectThread extends Thread{
        @Override
        public void run() {
            try
            {
                // A close failure is only logged, so the reconnect goes ahead even if the old
                // socket was already broken.
                LightTcpClient.socket.close();
            }catch (IOException e)
            {
                e.printStackTrace();
            }
            LightTcpClient.socket = new Socket();
            SocketAddress add = null;
            try
            {
                add = new InetSocketAddress(connection.host,8080);
                // Port 8080 with a 1000 ms timeout, so an unreachable host fails here after about
                // a second instead of blocking the thread.
                LightTcpClient.socket.connect(add,1000);
                LightTcpClient.outputStream = LightTcpClient.socket.getOutputStream();
                LightTcpClient.writer = new PrintWriter(LightTcpClient.outputStream,true);
                LightTcpClient.printStream = new PrintStream(LightTcpClient.outputStream);
            }catch (IOException e)
            {
                // On failure the streams keep pointing at the old socket. eventHandler gets code 1
                // with type 2, which cancels the heartbeat timer so no further reconnects are
                // attempted.
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putInt("type", 2);
                msg.what = 1;
                msg.setData(data);
                eventHandler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    }
    //连接状态维护
    TimerTask heartbeatTask = new TimerTask() {
        @Override
        public void run() {
            System.out.println("checking connect "+LightTcpClient.sendType);

            if(LightTcpClient.sendType > 0){
                LightTcpClient.sendType--;

            }
            else{
                LightTcpClient.sendType = 5;
                Message msg = new Message();
                msg.what =  3;
                eventHandler.sendMessage(msg);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, otherwise the platform rejects
        // the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setContentView(R.layout.light_main_system);
        syncTimeButton = findViewById(R.id.synTimeBtn);
        infoText = findViewById(R.id.infoText);
        Intent intent = getIntent();
        openIp = intent.getStringExtra("openIP");
        deviceId = intent.getStringExtra("mDeviceID");
        version = intent.getByteArrayExtra("Version");
        active = true;
        // openIp must not be null here, so the launching intent has to carry an "openIP" extra. An
        // empty string marks the device as having no address, which hides the remote-binding
        // button in setting.
        if(openIp.equals(""))
            hasIp = false;
        else
            hasIp = true;
        LinearLayout return_btn = findViewById(R.id.back_btn);
        return_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        LinearLayout setting_btn = findViewById(R.id.settingBtn);
        setting_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(lightSystem.this, setting.class);
                startActivity(intent);
            }
        });


        syncTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calendar = Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getDefault());

                int time_h = calendar.get(Calendar.HOUR_OF_DAY);

                int time_m = calendar.get(Calendar.MINUTE);
                int time_s = calendar.get(Calendar.SECOND);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                // Frame layout: 'T','S','I', then hour (0–23), minute, second, day of month,
                // month, and the year split as year % 100 and year / 100. Calendar.MONTH is
                // zero-based, so January reads 0 and is sent as 1.
                byte[] cmd = {(byte)'T',(byte)'S',(byte)'I',(byte)(time_h),(byte)(time_m),(byte)(time_s),(byte)calendar.get(Calendar.DAY_OF_MONTH),(byte)month,(byte)(year%100),(byte)(year/100)};
                connection.sendFrame(cmd,5);
            }
        });
        findViewById(R.id.power100).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SeekBar power_seekbar = findViewById(R.id.powerSeekbar);
                // Progress is cast to a byte. Values above 127 keep their low eight bits but read
                // as negative in Java, so 200 becomes -56.
                byte power_level = (byte)power_seekbar.getProgress();
                byte[] cmd = {(byte)'S',(byte)'E',(byte)'T',(byte)0x00,power_level};
                connection.sendFrame(cmd,5);

            }
        });
        seekBars[0] = findViewById(R.id.seekbar0);
        seekBars[1] = findViewById(R.id.seekbar1);
        seekBars[2] = findViewById(R.id.seekbar2);
        seekBars[3] = findViewById(R.id.seekbar3);
        seekBars[4] = findViewById(R.id.seekbar4);
        seekBars[5] = findViewById(R.id.seekbar5);
        SeekBarListener seekBarListener = new SeekBarListener();
        // One listener serves all six sliders, since it reads every slider whenever any of them is
        // released.
        for(int i=0;i<6;i++)
            seekBars[i].setOnSeekBarChangeListener(seekBarListener);
        // Redraws from the static fields, not from the message, so callers of sendStatus must
        // update those fields first. The button shows hour:minute and reading / 10 with integer
        // division, so a reading of 253 shows as 25. infoText gets the six power levels as
        // percentages, then "-" followed by lampMode and lampState, and a second line with the six
        // channel values.
        statusHandler = new Handler(){
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                if(msg.what == 1) {
                    if (msg.getData().getInt("type") == 1) {
                        syncTimeButton.setText((int) hour + ":" + (int) minute + " " + (reading / 10) + "");
                        String p = "";
                        for (int i = 0; i < 6; i++)
                            p += (int) powerLevels[i] + "% ";
                        p += "-" + (int) lampMode + "" + (int) lampState;
                        p += "\r\n";
                        for (int i = 0; i < 6; i++)
                           p += (channelValues[i])+": ";
                        infoText.setText(p);
                    }
                }
            }
        };
        // Code 1 with type 1 shows a no-link dialog whose OK closes the screen, code 1 with type 2
        // cancels the heartbeat, code 2 starts it, and code 3 starts a reconnect thread.
        eventHandler = new Handler(){
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        switch (msg.getData().getInt("type")) {
                            case 1:
                                try {

                                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(lightSystem.this);

                                    builder.setMessage(R.string.nolink).
                                            setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            }).
                                            setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                    builder.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 2:
                                timer.cancel();


                                break;

                        }
                        break;

                    case 2:
                        // heartbeatTask is a single object, and java.util.Timer throws
                        // IllegalStateException when a task that was already scheduled or
                        // cancelled is scheduled again, so this case can succeed only once per
                        // activity instance.
                        timer = new Timer();
                        System.out.println("");
                        timer.schedule(heartbeatTask, 2000, 2000);
                        System.out.println("");
                        break;
                    case 3:
                        new ConnectThread().start();
                        break;
                }
            }
        };
        // Both handlers are assigned above before the client starts, so any message its background
        // work posts has a receiver.
        connection = new LightTcpClient();
        connection.host = openIp;
        connection.connectThread.start();
    }
    @Override
    public void onDestroy() {

        // Stopping the timer first keeps heartbeatTask from launching a reconnect while the socket
        // is being closed.
        if (timer != null) timer.cancel();
        if(!offlineMode) {
            try {
                LightTcpClient.socket.close();   //关闭连接

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // onCreate sets active and onDestroy clears it, so it is true only while this screen
        // exists.
        active = false;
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

    /**
     * Sends only when the user releases a slider, so a drag produces one frame per release rather
     * than one per progress step.
     */
    class SeekBarListener implements SeekBar.OnSeekBarChangeListener{
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Frame: 'S','E','T','M', the six slider values in order, then 0 and 60. Each progress
            // value is truncated to a byte as in the single-power frame.
            byte[] cmd = {(byte)'S',(byte)'E',(byte)'T',(byte)'M',(byte)seekBars[0].getProgress(),(byte)seekBars[1].getProgress(),(byte)seekBars[2].getProgress(),(byte)seekBars[3].getProgress(),(byte)seekBars[4].getProgress(),(byte)seekBars[5].getProgress(),(byte)0x00,(byte)60};
            connection.sendFrame(cmd,5);
        }
    }
}
