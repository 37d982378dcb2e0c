/*
 * Runs a control screen for a networked device: it reads the device address, id and version from
 * the launching Intent, turns button presses into fixed byte frames handed to the shared
 * TdsSocketClient, and shows device readings kept in static fields. Background threads reach the
 * screen only through two Handlers created on the main thread: sendToUi posts refreshes to
 * uiHandler, while eventHandler shows the no-link dialog, starts a repeating connection check and
 * launches SocketConnectThread to reconnect. Both handlers are built before the connection thread
 * starts, and onDestroy closes the socket and stops the check timer.
 */
package com.pritavo.tdsHelper;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.pritavo.homeDidingS.SwitchViewS;
import com.pritavo.mainControllerDosing.R;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Timer;
import java.util.TimerTask;

public class tdsHelper extends AppCompatActivity {
    //socket information 
    public static String openIp;
    //device information
    public static String deviceId;
    //data from device
    public static byte[] version=new byte[4];
    public static byte reservedByte1;
    public static byte reservedByte2;
    public static byte reservedByte3;
    public static byte reservedByte4;
    /**
     * startCount, endCount and spare1 are only read in this class, in the uiHandler refresh, which
     * shows endCount minus startCount followed by spare1.
     */
    public static long startCount;
    public static long endCount;
    public static long spare2;
    public static int spare1;
    public static int valueB;
    public static int valueC;
    public static int valueA;
    public static int setpointA;
    public static int setpointB;
    public static int setpointC;
    /**
     * The setpoints last copied into the nA/nB/nC fields; the refresh compares them with
     * setpointA..C so the fields are rewritten only when the reported values change, and anything
     * typed there survives the other refreshes.
     */
    public static int lastSetpointA;
    public static int lastSetpointB;
    public static int lastSetpointC;
    /**
     * Set in onCreate and false only when the "openIP" extra is the empty string.
     */
    public static boolean hasOpenIp;//has ip to connect
    //UI ELEMENT
    public static ImageView stepperImage;
    public static int mode;
    /**
     * Set true in onCreate before any connection attempt has finished, and false in onDestroy.
     */
    public static boolean connected;
    /**
     * Created in onCreate with the no-argument Handler, which binds to the main thread's Looper,
     * so messages posted from socket or timer threads are handled on the UI thread.
     */
    static Handler uiHandler;//for ui update
    /**
     * Stays null until eventHandler receives what 2, which is why onDestroy checks it before
     * cancelling.
     */
    Timer checkTimer;
    public static TdsSocketClient connection;
    public static SwitchViewS pumpSwitch;

    //UI ELEMENT
    public static TextView mainText;
    public static EditText setFluxInput;
    public static TextView mainInfoText;

    /**
     * The event goes into Message.what and the type into a Bundle under "type"; uiHandler acts
     * only on event 1 with type 1 and silently drops anything else. uiHandler is assigned in
     * onCreate, so calling this earlier dereferences null.
     */
    public static void sendToUi(int event, int type) {
        Message msg1 = new Message();
        Bundle data = new Bundle();
        data.putInt("type", type);
        msg1.what = event;
        msg1.setData(data);
        uiHandler.sendMessage(msg1);
    }

    /**
     * what 1 with type 1 shows the no-link dialog, what 1 with type 2 cancels the check timer,
     * what 2 starts the check timer and what 3 starts a reconnect thread.
     */
    static Handler eventHandler;

    /**
     * When true, onDestroy leaves the socket open; nothing in this class sets it.
     */
    public static boolean exiting = false;

    @Override
    public void onDestroy() {
        // The shared static socket is closed unless exiting was set, and a close failure is only
        // printed so the rest of the teardown still runs.
        if (!exiting) {
            try {
                TdsSocketClient.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            } //close socket if normal back
        }
        connected = false;
        if (checkTimer != null) checkTimer.cancel();
        super.onDestroy();
    }
    @Override
    public void onPause()
    {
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

    @Override
    protected void onCreate(Bundle onSavedInstanceState) {

        super.onCreate(onSavedInstanceState);

        // The window feature has to be requested before setContentView, since Android rejects
        // feature requests once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.tds_water_main);
        //UI
        stepperImage = (ImageView) findViewById(R.id.stepper_imageView);
        mainText = (TextView) findViewById(R.id.mainTextView);
        setFluxInput = (EditText) findViewById(R.id.setFluxText);
        pumpSwitch = (SwitchViewS) findViewById(R.id.pumpSwitch);
        mainInfoText = (TextView) findViewById(R.id.mainInfoTextView);


        // These fields are static and outlive earlier instances, so they are zeroed here. The
        // first refresh with any non-zero setpoint then fills the fields, while setpoints that are
        // all 0 leave the fields as the layout defines them.
        lastSetpointA =0;
        lastSetpointB =0;
        lastSetpointC =0;
        //info for connect
        Intent intent = getIntent();
        openIp = intent.getStringExtra("openIP");
        deviceId = intent.getStringExtra("mDeviceID");
        version = intent.getByteArrayExtra("Version");
        // Marked connected before the socket thread has even tried to connect.
        connected = true;
        if(openIp.equals("")) hasOpenIp=false;
        else hasOpenIp=true;
// btn
        LinearLayout backBtn = (LinearLayout) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing leads to onDestroy, which closes the socket and stops the timer.
                finish();
            }
        });
        LinearLayout settingBtn = (LinearLayout) findViewById(R.id.settingBtn);
        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                i.setClass(tdsHelper.this, setting.class);
                startActivity(i);
            }
        });

        Button setFlux = (Button) findViewById(R.id.setFluxButton);
        setFlux.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //send flux setpoint
              try {
                // The value is sent in tenths, truncated: "12.57" becomes 125, sent as 125 / 100 =
                // 1 and 125 % 100 = 25 in the last two bytes after four fixed ones. Empty or
                // non-numeric text throws NumberFormatException and nothing is sent.
                int writeFlux = (int) (Float.valueOf(setFluxInput.getText().toString()) * 10);
                byte[] stepperFlux = {70, 85, 78, 1, (byte) (writeFlux / 100), (byte) (writeFlux % 100)};
                connection.sendFrame(stepperFlux, 5);
              } catch (NumberFormatException e) {
                return;
              }
            }
        });
        Button clearC = (Button) findViewById(R.id.clearCount);
        clearC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //send clear frequency counter
                byte[] clearCDataList = {67, 76, 82, 1, 0, 0};
                connection.sendFrame(clearCDataList, 5);
            }
        });

        Button s = (Button) findViewById(R.id.stop);
        s.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //send stop stepper
                byte[] stopCDataList = {83, 84, 80, 1, 0, 0};
                connection.sendFrame(stopCDataList, 5);
            }
        });
        Button n = (Button) findViewById(R.id.setN);
        n.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //send setpoint to stepper
                float TdsDependFactor=5;
                EditText tA=(EditText)findViewById(R.id.nA);
                EditText tB=(EditText)findViewById(R.id.nB);
                EditText tC=(EditText)findViewById(R.id.nC);
              try {
                // Each of the three counts is split into hundreds and remainder, e.g. 345 becomes
                // 3 and 45, giving an 11-byte frame after three fixed header bytes. If any one
                // field is empty or not an integer, the whole frame is skipped.
                int stepperNA=Integer.valueOf(tA.getText().toString());
                int stepperNB=Integer.valueOf(tB.getText().toString());
                int stepperNC=Integer.valueOf(tC.getText().toString());
                byte[] writeNDataList = {84,69,83,(byte)(stepperNA/100),(byte)(stepperNA%100),(byte)(stepperNB/100),(byte)(stepperNB%100),(byte)(stepperNC/100),(byte)(stepperNC%100),(byte)0,(byte)TdsDependFactor};
                connection.sendFrame(writeNDataList, 5);
              } catch (NumberFormatException e) {
                return;
              }
            }
        });
        pumpSwitch.setOnStateChangedListener(new SwitchViewS.OnStateChangedListener() {
            @Override
            public void toggleToOn(View v) {//switch on
                //send pump open to stepper
                pumpSwitch.toggleSwitch(true);
                byte[] pumpOnDataList = {80, 85, 77, 1, 0, 0};
                connection.sendFrame(pumpOnDataList, 5);
            }

            @Override
            public void toggleToOff(View v) {
                //send pump off to stepper
                pumpSwitch.toggleSwitch(false);
                byte[] pumpOffDataList = {80, 85, 77, 0, 0, 0};
                connection.sendFrame(pumpOffDataList, 5);
            }
        });
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        Bundle data = msg.getData();
                        int type = data.getInt("type");
                        if (type == 1) {
                            mainText.setText("FreCount : " + (endCount - startCount) + " - " + spare1);
                            mainInfoText.setText(valueA+" - "+valueB+" - "+valueC+"");
                            // Fields are refreshed only on a change, so a device that keeps
                            // repeating the same setpoints does not overwrite a value the user is
                            // typing.
                            if(lastSetpointA!=setpointA||lastSetpointB!=setpointB||lastSetpointC!=setpointC) {
                                lastSetpointA = setpointA;
                                lastSetpointB = setpointB;
                                lastSetpointC = setpointC;
                                EditText tA=(EditText)findViewById(R.id.nA);
                                EditText tB=(EditText)findViewById(R.id.nB);
                                EditText tC=(EditText)findViewById(R.id.nC);
                                tA.setText(""+setpointA);
                                tB.setText(""+setpointB);
                                tC.setText(""+setpointC);
                            }
                        }


                        break;
                }
            }
        };
        eventHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        Bundle data1 = msg.getData();
                        int type = data1.getInt("type");
                        // OK closes the activity, while Cancel only dismisses the dialog and the
                        // screen stays open; any exception from building or showing the dialog is
                        // printed rather than escaping the handler.
                        if (type == 1) {
                            //chua connect
                            try {
                                new AlertDialog.Builder(tdsHelper.this)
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
                                                //cancel
                                            }
                                        }).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else if (type == 2)//disconnected
                        {
                            // Type 2 comes from SocketConnectThread after a failed reconnect, so
                            // one failure stops the periodic check and with it any further
                            // automatic reconnects.
                            checkTimer.cancel();
                        }
                        break;
                    case 2:    //start connection check

                        checkTimer=new Timer();
                        System.out.println("");
                        // The task first runs 2000 ms after scheduling and then every 2000 ms on
                        // the Timer's own background thread.
                        checkTimer.schedule(connectCheckTask, (long) (2000), (long) (2000));
                        System.out.println("");
                        break;
                    case 3:    //reconnect socket
                        // The reconnect runs on its own thread because Android does not allow
                        // network calls on the main thread.
                        Thread socketReconnectThread=new SocketConnectThread();
                        socketReconnectThread.start();
                        break;
                }
            }
        };
        // The client is created only after both handlers exist, so messages from its thread find
        // them, and host is set before connectThread starts.
        connection = new TdsSocketClient();
//      socket client
        connection.host = openIp;
        connection.connectThread.start();
    }
    /**
     * Counts down resetCounter once per tick and asks eventHandler for a reconnect when it reaches
     * zero. Trace: at 0 it is set to 5 and a reconnect is requested, the next five ticks lower it
     * to 0, and the sixth tick reconnects again. That is one attempt per 12 s at the 2 s period,
     * unless resetCounter is raised in between.
     */
    TimerTask connectCheckTask=new TimerTask() {
        public void run() {    //function check task
            // check biết kết nối client stepper TDS ko
            System.out.println("checking connect "+ TdsSocketClient.resetCounter);
            if(TdsSocketClient.resetCounter<=0)
            {
                TdsSocketClient.resetCounter=5;
                Message msg = new Message();
                msg.what = 3;
                eventHandler.sendMessage(msg);
            }
            else {
                TdsSocketClient.resetCounter--;
            }
        }
    };

    /**
     * Swaps the shared static socket and its streams in TdsSocketClient for a freshly connected
     * socket to the same host.
     */
    class SocketConnectThread extends Thread {
        public void run() {
            try {
                // The old socket is closed first, and a failure there is only printed, so a new
                // socket is still created.
                TdsSocketClient.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            TdsSocketClient.socket = new Socket();

            // Connects to port 8080 on the stored host, giving up after a 1000 ms connect timeout.
            SocketAddress remoteAddr = new InetSocketAddress(connection.host, 8080);
            try {
                TdsSocketClient.socket.connect(remoteAddr, 1000);
                // The static stream fields are replaced together, so code that reads them
                // afterwards writes to the new socket; the PrintWriter is created with auto-flush
                // on println.
                TdsSocketClient.outputStream = TdsSocketClient.socket.getOutputStream();
                TdsSocketClient.socketWriter = new PrintWriter(TdsSocketClient.outputStream, true);
                TdsSocketClient.printStream = new PrintStream(TdsSocketClient.outputStream);


            } catch (IOException e) {//fail to connect
                // The failure is reported as what 1 with type 2, which makes eventHandler cancel
                // the connection check timer.
                Message msg1 = new Message(); //report the failure

                Bundle data1 = new Bundle();
                data1.putInt("type", 2);
                msg1.what = 1;
                msg1.setData(data1);
                eventHandler.sendMessage(msg1);
                e.printStackTrace();
            }

        }

    }

}
