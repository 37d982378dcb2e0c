package com.pritavo.mainORPSimpleSensor;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pritavo.mainControllerDosing.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * ORP calibration screen, opened from mainORPSimpleSensor's calibration button. It pairs the 1000 mV
 * and 0 mV standards with raw readings taken from the live sensor, shows them on calibrationView,
 * and on save writes them to mainORPSimpleSensor.calibrationRaw and sends the status to the sensor.
 * While it is in front, mainORPSimpleSensor's message handler feeds voltageText and signalLight.
 */
public class calibrationActivity extends AppCompatActivity {
    public static calibrationView calibrationView;
    /**
     * Number of points that calibrationView draws.
     */
    public static int pointCount = 2;
    /**
     * ORP of each point in mV. toPh100 maps calibrationRaw[0] to 1000 and calibrationRaw[1] to 0,
     * so slot 0 is the 1000 mV point and slot 1 the 0 mV point.
     */
    public static int[] targetMv = {1000, 0};
    /**
     * Raw reading of each point, in the same order as targetMv.
     */
    public static int[] rawPoints = new int[2];
    public static TextView voltageText;
    public static ImageView signalLight;
    LinearLayout backButton;
    LinearLayout cal0Button;
    LinearLayout cal1000Button;
    LinearLayout defaultButton;
    LinearLayout saveButton;
    Timer timer;
    TimerTask timerTask;

    /**
     * Keep-alive while this screen is in front (mainORPSimpleSensor stops its own polling in
     * onPause). "stop" discards both objects, "start" builds fresh ones, as in
     * mainORPSimpleSensor.controlPolling.
     */
    public void controlConnectTimer(String state) {
        if (state.equals("stop")) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
        } else if (state.equals("start")) {
            if (timer == null) {
                timer = new Timer();
            }
            if (timerTask == null) {
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        System.out.println("checking connect " + SensorTcpClient.replyCode);
                        if (SensorTcpClient.replyCode > 3) {
                            if (SensorTcpClient.replyCode <= 4) {
                                SensorTcpClient.sendPacket(new byte[]{'c', 'S', 0, 0, 0, 0, 0, 0});
                            } else {
                                SensorTcpClient.sendPacket(new byte[]{'c', 0, 0, 0, 0, 0, 0, 0});
                            }
                            SensorTcpClient.replyCode--;
                        } else {
                            SensorTcpClient.replyCode = 5;
                            // The reconnect runs from mainORPSimpleSensor's connectHandler on the
                            // main thread.
                            Message msg = new Message();
                            msg.what = 3;
                            mainORPSimpleSensor.connectHandler.sendMessage(msg);
                        }
                    }
                };
            }
            if (timer != null && timerTask != null) {
                timer.schedule(timerTask, 2000, 2000);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.orp_simple_calibration);
        voltageText = (TextView) findViewById(R.id.nowVolitageText);
        signalLight = (ImageView) findViewById(R.id.signalLight);
        rawPoints[0] = mainORPSimpleSensor.calibrationRaw[0];
        rawPoints[1] = mainORPSimpleSensor.calibrationRaw[1];

        backButton = (LinearLayout) findViewById(R.id.back_btn_cali);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        cal1000Button = (LinearLayout) findViewById(R.id.cal1000Btn);
        cal1000Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(calibrationActivity.this).setMessage(R.string.cal1000mv)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The reading is taken when OK is pressed.
                                rawPoints[0] = mainORPSimpleSensor.rawValue;
                                calibrationView.refresh();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
        });
        cal0Button = (LinearLayout) findViewById(R.id.cal0Btn);
        cal0Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(calibrationActivity.this).setMessage(R.string.cal0mv)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                rawPoints[1] = mainORPSimpleSensor.rawValue;
                                calibrationView.refresh();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
        });
        defaultButton = (LinearLayout) findViewById(R.id.defaultBtn);
        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The factory points, which sendStatus used to force on every status write.
                mainORPSimpleSensor.calibrationRaw[0]	= 92;
                mainORPSimpleSensor.calibrationRaw[1]	= 502;
                mainORPSimpleSensor.calibrationRaw[2]	= (502-92)/2+502;
                rawPoints[0] = mainORPSimpleSensor.calibrationRaw[0];
                rawPoints[1] = mainORPSimpleSensor.calibrationRaw[1];
                calibrationView.refresh();
            }
        });
        saveButton = (LinearLayout) findViewById(R.id.saveBtn);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toPh100 divides by the difference of the two readings, so equal readings are
                // refused.
                if (rawPoints[0] == rawPoints[1]) {
                    new AlertDialog.Builder(calibrationActivity.this).setMessage(R.string.stander_error)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                    return;
                }
                mainORPSimpleSensor.calibrationRaw[0] = rawPoints[0];
                mainORPSimpleSensor.calibrationRaw[1] = rawPoints[1];
                SensorTcpClient.sendStatus();
                mainORPSimpleSensor.ready = true;
                finish();
            }
        });
        calibrationView = (calibrationView) findViewById(R.id.calibration_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mainORPSimpleSensor.calibrating = true;
        controlConnectTimer("start");
    }

    @Override
    protected void onPause() {
        super.onPause();
        mainORPSimpleSensor.calibrating = false;
        controlConnectTimer("stop");
    }
}
