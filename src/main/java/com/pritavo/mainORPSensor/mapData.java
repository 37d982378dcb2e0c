/*
 * Displays recorded history in two chart views and pages through the records held by the device.
 * The page buttons change the static pageIndex, show syncDialog, and send a five-byte request
 * whose last two bytes carry the page number. Replies arrive through the static notifyUpdate. It
 * posts to messageHandler on the UI thread, where a matching reply redraws the chart and closes
 * the dialog. When mainORPSensor.exiting is set, the screen opens without the blocking sync dialog
 * and shows a preview notice.
 */
package com.pritavo.mainORPSensor;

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

public class mapData extends AppCompatActivity {
    /**
     * pageIndex is static, so the page position survives when this screen is closed and opened
     * again.
     */
    static int pageIndex;
    static int[] tempData = new int[24];
    static int[] waterData = new int[24];
    public static LinearLayout temperatureMap;
    public static LinearLayout waterMap;
    public static OrpChartView temperatureChart;
    public static WaterChartView waterChart;
    public static int screenWidth;
    public static int screenHeight;
    public static float chartHeight;

    public static TextView infoText;
    public static TextView dateLog;

    static Handler messageHandler;
    static byte modeByte;
    static byte flagByte;
    public static LoadingDialog syncDialog;

    /**
     * This may be called from any thread, because the work is handed to messageHandler.
     * messageHandler is only assigned in onCreate, so this must not be called before the screen
     * has been created.
     */
    public static void notifyUpdate(int modeByte, int pageByte) {
        Message dataUpdate = new Message();
        Bundle updateInfo = new Bundle();
        updateInfo.putInt("type", pageByte);
        dataUpdate.what = modeByte;
        dataUpdate.setData(updateInfo);
        messageHandler.sendMessage(dataUpdate);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setContentView(R.layout.orp_map_data);

        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        // The chart height is derived from the width in a ratio of 300 to 360. For example, a
        // 1080-pixel-wide screen gives 900.
        chartHeight = screenWidth * 300f / 360f;

        temperatureChart = new OrpChartView(this);
        temperatureChart.setMinimumHeight(200);
        temperatureChart.setMinimumWidth(screenWidth);

        waterChart = new WaterChartView(this);
        waterChart.setMinimumHeight(200);
        waterChart.setMinimumWidth(screenWidth);

        temperatureMap = findViewById(R.id.temperature_map);
        waterMap = findViewById(R.id.water_map);
        temperatureMap.addView(temperatureChart);
        waterMap.addView(waterChart);

        infoText = (TextView) findViewById(R.id.infoText);
        dateLog = (TextView) findViewById(R.id.date_log);

        infoText.setText("init");
        // In this branch the dialog is shown and cannot be cancelled. It blocks the screen until
        // messageHandler dismisses it.
        if(!mainORPSensor.exiting){
            syncDialog = new LoadingDialog(this);
            syncDialog.setMessage(getResources().getString(R.string.sync_data));
            syncDialog.show();
            syncDialog.setCancelable(false);
        }
        else{
            // nothing answers a page request here, so this dialog can be closed
            syncDialog = new LoadingDialog(this);
            syncDialog.setCancelable(true);
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(R.string.previewpage);
            dialog.setPositiveButton(R.string.good, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            dialog.show();
        }


        Button syncData = (Button) findViewById(R.id.back_button);
        syncData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapData.this.finish();
            }
        });


        final ImageView lastPage = (ImageView) findViewById(R.id.last_page);
        lastPage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch event, so the view's click handling never
                // runs. ACTION_DOWN only shrinks the icon and shows the dialog, while ACTION_UP
                // restores the icon and sends the request.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastPage.animate().scaleX(0.6f).scaleY(0.6f)
                                .setDuration(100).start();
                        syncDialog.show();

                        break;
                    case MotionEvent.ACTION_UP:
                        lastPage.animate().scaleX(1.0f).scaleY(1.0f)
                                .setDuration(100).start();
                        // This button raises pageIndex by one with no upper bound, while the other
                        // button lowers it but stops at 0.
                        pageIndex++;
                        // The page number is split into base-100 bytes. For example, page 123 is
                        // sent as 1 and 23.
                        byte[] dataPage = new byte[]{0x52, 0x41, 0x43, (byte) (pageIndex/100),(byte) (pageIndex%100)};
                        mainORPSensor.connection.sendPacket(dataPage, 5);
                        mainORPSensor.openDataMap = true;
                        break;
                }
                return true;
            }
        });

        final ImageView nextPage = (ImageView) findViewById(R.id.next_page);
        nextPage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        nextPage.animate().scaleX(0.6f).scaleY(0.6f)
                                .setDuration(100).start();
                        syncDialog.show();

                        break;
                    case MotionEvent.ACTION_UP:
                        nextPage.animate().scaleX(1.0f).scaleY(1.0f)
                                .setDuration(100).start();
                        // pageIndex stays at 0 rather than going negative. At page 0, a press
                        // re-requests page 0.
                        pageIndex = pageIndex > 0 ? pageIndex - 1 : pageIndex;
                        byte[] dataPage = new byte[]{0x52, 0x41, 0x43, (byte) (pageIndex/100),(byte) (pageIndex%100)};
                        mainORPSensor.connection.sendPacket(dataPage, 5);

                        mainORPSensor.openDataMap = true;
                        break;
                }
                return true;
            }
        });


        Button refreshData = (Button) findViewById(R.id.refresh_data);
        refreshData.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        refreshData.animate().scaleX(0.6f).scaleY(0.6f)
                                .setDuration(100).start();
                        syncDialog.show();

                        break;
                    case MotionEvent.ACTION_UP:
                        refreshData.animate().scaleX(1.0f).scaleY(1.0f)
                                .setDuration(100).start();
                        // Refresh sends the current pageIndex unchanged, which asks for the same
                        // page again.
                        byte[] dataPage = new byte[]{0x52, 0x41, 0x43, (byte) (pageIndex/100),(byte) (pageIndex%100)};
                        mainORPSensor.connection.sendPacket(dataPage, 5);
                        mainORPSensor.openDataMap = true;
                        break;
                }
                return true;
            }
        });

        // The no-argument Handler binds to the looper of the thread that creates it, which is the
        // UI thread here. That allows handleMessage to touch views.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        break;
                    // Only what = 1 is acted on. Type 2 redraws the chart before the dismiss, and
                    // type 1 only dismisses. Any other type returns early, so syncDialog stays
                    // open.
                    case 1:
                        int pageType = msg.getData().getInt("type");
                        switch (pageType) {

                            case 1:
                                break;
                            case 2:
                                temperatureChart.invalidate();
                                break;
                            default:
                                return;
                        }
                        syncDialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        };
    }

}
