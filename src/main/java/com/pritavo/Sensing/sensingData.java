/*
 * Shows logged sensing data as two chart views placed into layout slots, and lets the user page
 * through the log by sending 5-byte "RAC" request frames over sensing.connection. onCreate builds
 * the views, shows a non-cancelable sync dialog (or a preview notice when sensing.previewMode is
 * set), wires the back, page and refresh controls, and installs messageHandler last. Each page or
 * refresh press shows the sync dialog, sends the request for pageIndex and sets sensing.dataReady.
 * The dialog stays up until a message with what 1 arrives through sendMessage; that message
 * dismisses it and, for type 2, also redraws both charts. Views, dialog and handler are kept in
 * static fields, shared by every instance and reachable from other classes.
 */
package com.pritavo.Sensing;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pritavo.mainControllerDosing.R;

import app.dosing.LoadingDialog;

public class sensingData extends AppCompatActivity
{
    public static LinearLayout temperatureMapLayout;
    public static LinearLayout waterMapLayout;
    public static TemperatureChart temperatureChart;
    public static BleManager waterChart;
    static int[] temperatureSamples=new int[24];
    static int[] waterSamples=new int[24];
    public static int screenHeight;
    public static int screenWidth;
    public static float chartHeight;
    public static TextView infoText;
    public static TextView dateLogText;
    /**
     * Assigned only at the end of onCreate, so sendMessage must not be called before this activity
     * has been created.
     */
    static Handler messageHandler;
    static byte pendingFlag;
    static byte pendingMode;
    /**
     * Static, so the current page survives a new instance of the activity; it starts at 0.
     */
    static int pageIndex;
    public static LoadingDialog syncHelper;

    /**
     * Packs type into the message's Bundle under the key "type" and queues it on messageHandler,
     * so it can be called from any thread while handling runs on the handler's thread.
     */
    public static void sendMessage(int what, int type) {
        Message msg=new Message();
        Bundle data=new Bundle();
        data.putInt("type",type);
        msg.what=what;
        msg.setData(data);
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.sensing_data);

        screenWidth=getWindowManager().getDefaultDisplay().getWidth();
        screenHeight=getWindowManager().getDefaultDisplay().getHeight();
        // Keeps a 360:300 width-to-height ratio, e.g. a 1080-pixel-wide screen gives 1080*300/360
        // = 900.
        chartHeight=screenWidth*300.0f/360.0f;

        temperatureChart=new TemperatureChart(this);
        temperatureChart.setMinimumHeight(200);
        temperatureChart.setMinimumWidth(screenWidth);

        waterChart=new BleManager(this);
        waterChart.setMinimumHeight(200);
        waterChart.setMinimumWidth(screenWidth);

        temperatureMapLayout=(LinearLayout) findViewById(R.id.temperature_map);
        waterMapLayout=(LinearLayout) findViewById(R.id.water_map);

        temperatureMapLayout.addView(temperatureChart);
        waterMapLayout.addView(waterChart);
        
        infoText=(TextView)findViewById(R.id.infoText);
        dateLogText=(TextView)findViewById(R.id.date_log);
        infoText.setText("init");

        // In preview mode no LoadingDialog is created; a plain alert is shown instead, and its
        // empty click listener just lets the button close it.
        if(!sensing.previewMode) {
            syncHelper = new LoadingDialog(this);
            syncHelper.setMessage(getResources().getString(R.string.sync_data));
            syncHelper.show();
            // Made non-cancelable so back or an outside tap cannot close it; only the handler's
            // dismiss calls do.
            syncHelper.setCancelable(false);
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(sensingData.this);
            builder.setMessage(R.string.previewpage);
            builder.setPositiveButton(R.string.good, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });
            builder.show();
        }
        final Button button1 = (Button) findViewById(R.id.back_button);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sensingData.this.finish();
            }
        });
        final ImageView lastPage=(ImageView)findViewById(R.id.last_page);
        lastPage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Press shrinks the icon and shows the sync dialog; release restores the size and
                // sends the request. Returning true below consumes the DOWN event, which is needed
                // for the matching UP to be delivered here.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        lastPage.animate().scaleX(0.6f).scaleY(0.6f).setDuration(100).start();
                        syncHelper.show();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        lastPage.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
                        // Grows with no upper bound; the device decides what a page number past
                        // the end returns.
                        pageIndex++;
                        // "RAC" command requesting the logged data page at pageIndex
                        byte[] data = new byte[5];
                        data[0] = 'R';
                        data[1] = 'A';
                        data[2] = 'C';
                        // Page number is split into hundreds and remainder, e.g. pageIndex 257
                        // becomes bytes 2 and 57; the remainder byte always holds 0 to 99.
                        data[3] = (byte) (pageIndex / 100);
                        data[4] = (byte) (pageIndex % 100);
                        sensing.connection.sendFrame(data, 5);
                        // Set right after the frame is sent, marking that a reply for this request
                        // is expected.
                        sensing.dataReady = true;
                        break;
                    }
                }
                return true;
            }
        });
        final ImageView nextPage=(ImageView)findViewById(R.id.next_page);
        nextPage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        nextPage.animate().scaleX(0.6f).scaleY(0.6f).setDuration(100).start();
                        syncHelper.show();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        nextPage.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
                        // Clamped so the page number never goes below 0; at page 0 this resends
                        // page 0.
                        if(pageIndex>0) pageIndex--;
                        byte[] data=new byte[5];
                        data[0]='R';
                        data[1]='A';
                        data[2]='C';
                        data[3]=(byte)(pageIndex/100);
                        data[4]=(byte)(pageIndex%100);
                        sensing.connection.sendFrame(data,5);
                        sensing.dataReady = true;
                        break;
                    }
                }
                return true;
            }
        });
        // Re-requests the current pageIndex without changing it.
        final Button button=(Button)findViewById(R.id.refresh_data);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        button.animate().scaleX(0.6f).scaleY(0.6f).setDuration(100).start();
                        syncHelper.show();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        button.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
                        byte[] data = new byte[5];
                        data[0] = 'R';
                        data[1] = 'A';
                        data[2] = 'C';
                        data[3] = (byte) (pageIndex / 100);
                        data[4] = (byte) (pageIndex % 100);
                        sensing.connection.sendFrame(data, 5);
                        sensing.dataReady = true;
                        break;
                    }
                }
                return true;
            }
        });
        // Created on the main thread inside onCreate, so the no-argument Handler binds to its
        // Looper and the chart and dialog calls below run on the UI thread.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Only what 1 is handled; any other what, or a type other than 1 or 2, is
                    // ignored and leaves the dialog showing.
                    case 1: {
                        int type=msg.getData().getInt("type");
                        switch (type) {
                            case 1:
                                syncHelper.dismiss();
                                break;
                            // Type 2 redraws both charts before dismissing, so the newly loaded
                            // data appears as the dialog closes; type 1 dismisses without
                            // redrawing.
                            case 2:
                            {
                                waterChart.invalidate();
                                temperatureChart.invalidate();
                                syncHelper.dismiss();
                            }
                        }
                    }
                }
            }
        };
    }
}
