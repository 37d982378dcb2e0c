/*
 * Screen for operating a networked sensor device: it reads the device address from the launching
 * intent, creates a SensorConnection, and ties each button to a command sent over that connection.
 * Commands take two paths: fixed 8-byte packets through the static sendPacket, and variable-length
 * frames through the instance method sendFrame. Several of these commands first ask for
 * confirmation in a dialog. Readings and settings live in public static fields; displayHandler
 * renders them on the UI thread, and the calibration values highValue, lowValue and calcValue set
 * here also drive the percentage shown. A TimerTask, started through connectHandler, pings the
 * link every two seconds and reconnects through ConnectThread once SensorConnection.maxRetry runs
 * out; onDestroy closes the socket and stops the timer.
 */
package com.pritavo.mainKHSensor;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;

import com.pritavo.mainControllerDosing.R;
import com.pritavo.widget.DrawView;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

/**
 * State is kept in static fields, so the handlers, the timer task, the background thread and any
 * other class can reach it without a reference to the activity instance; a second instance of this
 * screen would share and overwrite the same values.
 */
public class mainKHSensor extends AppCompatActivity {

    /**
     * The single connection for this screen, created in onCreate; ConnectThread reads its
     * ipAddress when it reconnects.
     */
    public static SensorConnection client;
    /**
     * Filled from the intent extra "openIP" in onCreate and copied into client.ipAddress.
     */
    public static String openIp;
    public static String deviceId;
    /**
     * Both handlers are created in onCreate on the main thread, so their handleMessage bodies run
     * there and may update views; they stay null until onCreate runs, and posting to them before
     * that throws NullPointerException.
     */
    static Handler displayHandler;
    static Handler connectHandler;
    public static ImageView stepperImage;
    /**
     * Replaced in onCreate by the intent extra "KHSensorVersion", which is null when that extra is
     * absent.
     */
    public static byte[] mKHSensorVersion = new byte[4];
    /**
     * Chooses the layout of the type-1 display: 9 or 11 give the percentage view, 10 the detailed
     * calibrated volume, and any other value the short form.
     */
    public static int mode;
    public static int altCount;
    /**
     * When true, onDestroy skips closing the socket.
     */
    public static boolean isClosing = false;
    TextView showMsgText, khValueText, showInfoText;
    Button stepRunButton, startDosingTestButton, closeDosingTestButton;
    Button settingButton, forwardButton, reverseButton;
    Button inSaveButton, outputSaveButton, addWaterButton, outputWaterButton;
    Button resetCountButton, calibrate1mlStepButton, calibrateStepButton;
    Button test9stepButton;
    EditText calibrateStepEdit;
    /**
     * The trailing = 0 initializes only retryCount; the other static ints start at 0 anyway.
     * stepIndex is the count that countToVolume converts, and currentValue is the reading that the
     * calibration buttons capture.
     */
    public static int stepIndex, currentValue, targetValue, stepLimit, pulseCount, sampleCount, dosingCount, dosingSteps, retryCount = 0;
    Timer checkTimer;

    Button ph686Bt, ph400Bt, use450Bt, use430Bt;

    EditText firstAddEdit;
    Button firstAddButton, testWeightButton, synCheckDataButton, saveCheckDataButton;
    EditText value1Edit, value2Edit, value3Edit, value4Edit, value5Edit, value6Edit, value7Edit, value8Edit, value9Edit;

    public static DrawView manualView;
    /**
     * Thirteen slots. The save dialog writes whole numbers into indexes 0 to 8, while the type-2
     * display reads indexes 5 to 12 as hundreds/remainder pairs, so 12 and 34 show as 1234.
     */
    public static int[] values = new int[13];
    public static int[][] history = new int[500][2];
    public static int totalCount = 0;

    /**
     * highValue and lowValue are raw readings captured by the two calibration buttons; calcValue
     * is the point interpolated between them and serves as the 0% end of the percentage display.
     */
    public static int stepsPerUnit, highValue, lowValue, calcValue;
    /**
     * With these defaults applyCalibration uses a scale of 1 and an offset of -1000 until other
     * values are stored.
     */
    public static int scaleFactor = 1;
    public static int offsetValue = 0;
    EditText ph420TestPointEdit;

    /**
     * Set in onCreate and cleared in onDestroy.
     */
    public static boolean isRunning = false;

    /**
     * True only between onResume and onPause.
     */
    public static boolean isResumed = false;

    /**
     * Stores showType under the key "type", which displayHandler reads back; the screen changes
     * only for what == 1 with type 1 or 2, and other values are ignored. Must not be called before
     * onCreate has created displayHandler.
     */
    public static void sendDisplayMessage(int what, int showType) {
        Message m = new Message();
        Bundle b = new Bundle();
        b.putInt("type", showType);
        m.what = what;
        m.setData(b);
        displayHandler.sendMessage(m);
    }

    /**
     * Converts pump steps to volume as count * 10 / stepsPerUnit: with stepsPerUnit 200 and count
     * 500 the result is 25.0. The division is done in float, so stepsPerUnit 0 gives Infinity or
     * NaN rather than an exception.
     */
    public float countToVolume(int count) {
        return (float) (count * 10f / stepsPerUnit);
    }

    public float applyCalibration(float volume) {
        // Both branches give offsetValue - 1000, so offsetValue holds a signed offset centred on
        // 1000: 1050 gives +50 and 950 gives -50.
        float offset = offsetValue > 1000 ? offsetValue - 1000 : -(1000 - offsetValue);
        // Worked case: volume 25, scaleFactor 1000 and offsetValue 1050 give (25 * 1000 / 1000 +
        // 50) / 100 = 0.75.
        return (float) ((volume * scaleFactor / 1000f + offset) / 100f);
    }

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView; after content is added the
        // platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION); // 设置透明导航栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); // 设置透明状态栏
        // Views can be looked up only after the layout is set, so every findViewById call below
        // depends on this line.
        setContentView(R.layout.activity_main_kh_sensor);
        stepperImage = (ImageView) findViewById(R.id.stepper_imageView);

        showMsgText = (TextView) findViewById((R.id.showMsgText));
        ph686Bt = (Button) findViewById(R.id.ph686Btn);
        ph400Bt = (Button) findViewById(R.id.ph400Btn);
        use450Bt = (Button) findViewById(R.id.use450Btn);
        use430Bt = (Button) findViewById(R.id.use430Btn);

        forwardButton = (Button) findViewById(R.id.zhengzhuan);
        reverseButton = (Button) findViewById(R.id.fanzhuan);

        stepRunButton = (Button) findViewById(R.id.stepRun);
        inSaveButton = (Button) findViewById(R.id.inSave);
        outputSaveButton = (Button) findViewById(R.id.outputSave);
        addWaterButton = (Button) findViewById(R.id.addWaterBtn);
        outputWaterButton = (Button) findViewById(R.id.outputWaterBtn);
        resetCountButton = (Button) findViewById(R.id.resetCount);
        calibrateStepButton = (Button) findViewById(R.id.calibrateStep);
        startDosingTestButton = (Button) findViewById(R.id.startDosingTest);
        closeDosingTestButton = (Button) findViewById(R.id.closeDosingTest);
        settingButton = (Button) findViewById(R.id.setting);

        showInfoText = (TextView) findViewById((R.id.showInfoText));
        khValueText = (TextView) findViewById((R.id.KHValue));
        calibrate1mlStepButton = (Button) findViewById(R.id.calibrate1mlStep);
        calibrateStepEdit = (EditText) findViewById(R.id.calibrateStepEdite);

        test9stepButton = (Button) findViewById(R.id.test9step);

        firstAddEdit = (EditText) findViewById(R.id.firstAddValue);
        firstAddButton = (Button) findViewById(R.id.firstAddBtn);
        manualView = (DrawView) findViewById(R.id.manualview);

        value1Edit = (EditText) findViewById(R.id.value1);
        value2Edit = (EditText) findViewById(R.id.value2);
        value3Edit = (EditText) findViewById(R.id.value3);
        value4Edit = (EditText) findViewById(R.id.value4);
        value5Edit = (EditText) findViewById(R.id.value5);
        value6Edit = (EditText) findViewById(R.id.value6);
        value7Edit = (EditText) findViewById(R.id.value7);
        value8Edit = (EditText) findViewById(R.id.value8);
        value9Edit = (EditText) findViewById(R.id.value9);

        testWeightButton = (Button) findViewById(R.id.testWeight);
        testWeightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Fixed 8-byte packet: two command characters followed by six zero bytes, the
                // shape used by every sendPacket call in this screen.
                SensorConnection.sendPacket(new byte[]{'t', 'w', 0, 0, 0, 0, 0, 0});
            }
        });

        ph420TestPointEdit = (EditText) findViewById(R.id.ph420_test_point);

        synCheckDataButton = (Button) findViewById(R.id.synCheckData);
        synCheckDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SensorConnection.sendPacket(new byte[]{'s', 's', 0, 0, 0, 0, 0, 0});
            }
        });

        // The extras are read before the connection is built, because client.ipAddress is copied
        // from openIp.
        Intent intent = getIntent();
        mainKHSensor.openIp = intent.getStringExtra("openIP");
        mainKHSensor.deviceId = intent.getStringExtra("mDeviceID");
        mKHSensorVersion = intent.getByteArrayExtra("KHSensorVersion");

        isRunning = true;
        // The connection object is built here, but its connectThread starts only at the end of
        // onCreate, after both handlers exist.
        client = new SensorConnection();
        client.ipAddress = openIp;

        saveCheckDataButton = (Button) findViewById(R.id.saveCheckData);
        saveCheckDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Sends the full set of nine settings to the device after confirmation; Cancel
                // sends nothing.
                new AlertDialog.Builder(mainKHSensor.this)
                        .setMessage(R.string.confirm_tip)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @SuppressLint("DefaultLocale")
                            public void onClick(DialogInterface dialog, int whichButton) {
                              try {
                                // An empty or non-numeric field makes Integer.valueOf throw, and
                                // the catch returns without sending anything; slots parsed before
                                // the failing field keep their new values.
                                values[0] = Integer.valueOf(value1Edit.getText().toString());
                                values[1] = Integer.valueOf(value2Edit.getText().toString());
                                values[2] = Integer.valueOf(value3Edit.getText().toString());
                                values[3] = Integer.valueOf(value4Edit.getText().toString());
                                values[4] = Integer.valueOf(value5Edit.getText().toString());
                                values[5] = Integer.valueOf(value6Edit.getText().toString());
                                values[6] = Integer.valueOf(value7Edit.getText().toString());
                                values[7] = Integer.valueOf(value8Edit.getText().toString());
                                values[8] = Integer.valueOf(value9Edit.getText().toString());
                                // Values 0 to 4 go out as single bytes, so only their low 8 bits
                                // survive. Values 5 to 8 are split into hundreds and remainder, so
                                // 1234 is sent as 12 and 34, the same split the type-2 display
                                // reassembles.
                                byte[] saveValues = new byte[]{(byte) 'S', (byte) 'S', (byte) 'T', (byte) values[0], (byte) values[1], (byte) values[2], (byte) values[3], (byte) values[4], (byte) (values[5] / 100), (byte) (values[5] % 100), (byte) (values[6] / 100), (byte) (values[6] % 100), (byte) (values[7] / 100), (byte) (values[7] % 100), (byte) (values[8] / 100), (byte) (values[8] % 100)};
                                client.sendFrame(saveValues, 5);
                              } catch (NumberFormatException e) {
                                return;
                              }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
            }
        });

        firstAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                new AlertDialog.Builder(mainKHSensor.this)
                        .setMessage(R.string.confirm_tip)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @SuppressLint("DefaultLocale")
                            public void onClick(DialogInterface dialog, int whichButton) {
                              try {
                                int ml = Integer.valueOf(firstAddEdit.getText().toString());
                                // Zero or negative amounts are dropped without any feedback.
                                if (ml > 0) {
                                    // The amount is split into hundreds and remainder: 250 becomes
                                    // the bytes 2 and 50.
                                    byte[] cmd = new byte[]{'F', 'R', 'S', (byte) 0, (byte) 10, (byte) (ml / 100), (byte) (ml % 100)};
                                    client.sendFrame(cmd, 5);
                                }
                              } catch (NumberFormatException e) {
                                return;
                              }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
            }
        });

        test9stepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SensorConnection.sendPacket(new byte[]{'t', '9', 0, 0, 0, 0, 0, 0});
            }
        });

        // Opens the setting activity. This screen stays beneath it on the back stack, so onPause
        // runs and isResumed becomes false.
        settingButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View arg0) {
                Intent settingIntent = new Intent();
                settingIntent.setClass(mainKHSensor.this, setting.class);
                startActivity(settingIntent);
            }
        });

        // True only when a non-empty address was passed in.
        hasOpenIp = !mainKHSensor.openIp.equals("");

        startDosingTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SensorConnection.sendPacket(new byte[]{'d', 's', 0, 0, 0, 0, 0, 0});
            }
        });
        closeDosingTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SensorConnection.sendPacket(new byte[]{'d', 'c', 0, 0, 0, 0, 0, 0});
            }
        });

        // Sends a fixed CML frame with all argument bytes zero, with no confirmation step.
        calibrate1mlStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                byte[] cmd = new byte[]{'C', 'M', 'L', 0, 0, 0, 0};
                client.sendFrame(cmd, 5);
            }
        });

        calibrateStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                new AlertDialog.Builder(mainKHSensor.this)
                        .setMessage(R.string.confirm_tip)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @SuppressLint("DefaultLocale")
                            public void onClick(DialogInterface dialog, int whichButton) {
                              try {
                                // The entered number is divided into 10 and scaled by
                                // stepsPerUnit: entering 9.5 with stepsPerUnit 200 gives 10 / 9.5
                                // * 200 = 210.5, which truncates to 210 and is sent as 2 and 10.
                                float ml10StepFloat = 10.0f / Float.valueOf(calibrateStepEdit.getText().toString());
                                int stepInt = (int) (ml10StepFloat * stepsPerUnit);
                                // A negative entry gives a negative step count, which is not sent.
                                if (stepInt > 0) {
                                    byte[] cmd = new byte[]{'C', 'S', 'L', (byte) 0, (byte) 0, (byte) (stepInt / 100), (byte) (stepInt % 100)};
                                    client.sendFrame(cmd, 5);
                                }
                              } catch (NumberFormatException e) {
                                return;
                              }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .show();
            }
        });

        resetCountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte[] cmd = new byte[]{'R', 'S', 'C', 0, 0, 0, 0};
                client.sendFrame(cmd, 5);
            }
        });
        // Returning false leaves the long press unconsumed, so releasing the button also fires the
        // click listener, and the RSC frame follows the rc packet.
        resetCountButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                SensorConnection.sendPacket(new byte[]{'r', 'c', 0, 0, 0, 0, 0, 0});
                return false;
            }
        });

        // The two water buttons send their single packets immediately, without confirmation.
        addWaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SensorConnection.sendPacket(new byte[]{'w', 'a', 0, 0, 0, 0, 0, 0});
            }
        });

        outputWaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SensorConnection.sendPacket(new byte[]{'w', 'o', 0, 0, 0, 0, 0, 0});
            }
        });

        inSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The packet goes out only after confirmation; Cancel does nothing.
                new AlertDialog.Builder(mainKHSensor.this)
                        .setMessage(R.string.confirm_tip)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                SensorConnection.sendPacket(new byte[]{'i', 's', 0, 0, 0, 0, 0, 0});
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .show();
            }
        });

        outputSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                new AlertDialog.Builder(mainKHSensor.this)
                        .setMessage(R.string.confirm_tip)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                SensorConnection.sendPacket(new byte[]{'o', 's', 0, 0, 0, 0, 0, 0});
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .show();
            }
        });
        forwardButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pressing starts the motor with argument 1 and releasing sends 0. The listener
                // returns true so it keeps receiving the gesture through ACTION_UP, and the normal
                // click path never runs for this button.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    byte[] cmd = new byte[]{'M', 'O', 'T', 0, 0, 0, 0};
                    client.sendFrame(cmd, 5);
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    byte[] cmd = new byte[]{'M', 'O', 'T', 1, 0, 0, 0};
                    client.sendFrame(cmd, 5);
                }
                return true;
            }
        });
        // Same press/release protocol as forwardButton, but with argument 2 on press.
        reverseButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    byte[] cmd = new byte[]{'M', 'O', 'T', 0, 0, 0, 0};
                    client.sendFrame(cmd, 5);
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    byte[] cmd = new byte[]{'M', 'O', 'T', 2, 0, 0, 0};
                    client.sendFrame(cmd, 5);
                }
                return true;
            }
        });

        // Sends a fixed STR frame on every tap, with no confirmation.
        stepRunButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                byte[] cmd = new byte[]{'S', 'T', 'R', 0, 0, 0, 0};
                client.sendFrame(cmd, 5);
            }
        });

        ph686Bt.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onClick(View arg0) {
                new AlertDialog.Builder(mainKHSensor.this)
                        .setMessage(R.string.confirm_tip)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Captures the current reading as the upper calibration point.
                                // stepPh is the change in reading per unit across the 286-unit
                                // span between the points, and calcValue = highValue - 236 *
                                // stepPh; with lowValue 200 and highValue 486, stepPh is 1 and
                                // calcValue is 250. Until the lower point has been captured,
                                // lowValue is 0 and stepPh is highValue / 286.
                                highValue = currentValue;
                                float stepPh = (float) (highValue - lowValue) / (686f - 400f);
                                calcValue = (int) (highValue - 686 * stepPh + 450 * stepPh);
                                System.out.println("calibrate!!=" + calcValue);
                                // The CAL frame carries lowValue, highValue and calcValue, each
                                // split into hundreds and remainder, so 486 is sent as 4 and 86.
                                byte[] cmd = new byte[]{'C', 'A', 'L', 0, (byte) (lowValue / 100), (byte) (lowValue % 100), (byte) (highValue / 100), (byte) (highValue % 100), (byte) (calcValue / 100), (byte) (calcValue % 100), 0};
                                client.sendFrame(cmd, 5);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();

            }
        });
        ph400Bt.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mainKHSensor.this)
                        .setMessage(R.string.confirm_tip)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                // For the lower point, readings above 300 are rejected silently,
                                // leaving all three values and the device unchanged.
                                if (currentValue > 300) {
                                    return;
                                }
                                lowValue = currentValue;
                                float stepPh = (float) (highValue - lowValue) / (686f - 400f);
                                // Here the interpolated point lies 440 units along: with highValue
                                // 486 and lowValue 200, calcValue = 486 - 246 = 240. The formula
                                // uses the stored highValue, so if the upper point has not been
                                // captured, highValue is 0 and stepPh comes out negative.
                                calcValue = (int) (highValue - 686 * stepPh + 440 * stepPh);
                                byte[] cmd = new byte[]{'C', 'A', 'L', 0, (byte) (lowValue / 100), (byte) (lowValue % 100), (byte) (highValue / 100), (byte) (highValue % 100), (byte) (calcValue / 100), (byte) (calcValue % 100), 0};
                                client.sendFrame(cmd, 5);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .show();
            }
        });
        use450Bt.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mainKHSensor.this)
                        .setMessage(R.string.confirm_tip)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                              try {
                                // The typed value is scaled by 100 and truncated, so "4.5" becomes
                                // 450; an empty or non-numeric field is caught below and nothing
                                // is sent.
                                int ph = (int) (100 * Float.valueOf(ph420TestPointEdit.getText().toString()));
                                float stepPh = (float) (highValue - lowValue) / (686f - 400f);
                                // Same interpolation as the fixed calibration buttons, but at the
                                // point the user entered.
                                calcValue = (int) (highValue - 686 * stepPh + ph * stepPh);
                                byte[] cmd = new byte[]{'C', 'A', 'L', 0, (byte) (lowValue / 100), (byte) (lowValue % 100), (byte) (highValue / 100), (byte) (highValue % 100), (byte) (calcValue / 100), (byte) (calcValue % 100), 0};
                                client.sendFrame(cmd, 5);
                              } catch (NumberFormatException e) {
                                return;
                              }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .show();
            }
        });
        use430Bt.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mainKHSensor.this)
                        .setMessage(R.string.confirm_tip)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                float stepPh = (float) (highValue - lowValue) / (686f - 400f);
                                // Fixed interpolation point 460: with highValue 486 and lowValue
                                // 200, calcValue = 486 - 226 = 260.
                                calcValue = (int) (highValue - 686 * stepPh + 460 * stepPh);
                                byte[] cmd = new byte[]{'C', 'A', 'L', 0, (byte) (lowValue / 100), (byte) (lowValue % 100), (byte) (highValue / 100), (byte) (highValue % 100), (byte) (calcValue / 100), (byte) (calcValue % 100), 0};
                                client.sendFrame(cmd, 5);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .show();
            }
        });

        //Handle display msg
        displayHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only what == 1 is handled; the bundle's "type" selects the live reading (1) or
                // the settings dump (2).
                if (msg.what == 1) {
                    int msgType = msg.getData().getInt("type");
                    if (msgType == 1) {
                        if (mode == 9 || mode == 11) {
                            showMsgText.setText("测试中：已添加(" + stepIndex + ") " + countToVolume(stepIndex) + "" + currentValue + " / " + targetValue + " - " + calcValue + " count:" + pulseCount + "" + sampleCount + "" + dosingCount + "/" + totalCount + "" + dosingSteps);
                            // Maps currentValue onto 0..99, with calcValue as 0% and highValue as
                            // 100%. With highValue 486, calcValue 250 and currentValue 368, (118 *
                            // 100) / 236 = 50, so 50% is shown. The equality check prevents
                            // integer division by zero, and the clamps cap readings outside the
                            // range.
                            int showValue = highValue == calcValue ? 0 : 100 - (currentValue - calcValue) * 100 / (highValue - calcValue);
                            if (showValue < 0) {
                                showValue = 0;
                            }
                            if (showValue > 99) {
                                showValue = 99;
                            }
                            khValueText.setText(showValue + "%");
                            manualView.invalidate();
                        } else if (mode == 10) {
                            showMsgText.setText("" + stepIndex + ") " + countToVolume(stepIndex) + "" + applyCalibration(countToVolume(stepIndex)) + "" + currentValue + "" + sampleCount + "" + totalCount + "/" + dosingCount + "" + dosingSteps + "" + scaleFactor);
                            // Mode 10 shows the calibrated volume, computed from stepIndex through
                            // countToVolume and then applyCalibration.
                            khValueText.setText("" + applyCalibration(countToVolume(stepIndex)));
                        } else {
                            showMsgText.setText("" + applyCalibration(countToVolume(stepIndex)) + "" + currentValue + "" + sampleCount + "" + altCount + "" + scaleFactor);
                            khValueText.setText("" + applyCalibration(countToVolume(stepIndex)) + "");
                        }
                    } else if (msgType == 2) {
                        // The info line shows the first nine slots as they are, while the last
                        // four edits rebuild values from the pairs 5/6, 7/8, 9/10 and 11/12.
                        showInfoText.setText("" + values[0] + "," + values[1] + "," + values[2] + "," + values[3] + "," + values[4] + "," + values[5] + "," + values[6] + "," + values[7] + "," + values[8]);
                        value1Edit.setText("" + values[0]);
                        value2Edit.setText("" + values[1]);
                        value3Edit.setText("" + values[2]);
                        value4Edit.setText("" + values[3]);
                        value5Edit.setText("" + values[4]);
                        value6Edit.setText("" + (values[5] * 100 + values[6]));
                        value7Edit.setText("" + (values[7] * 100 + values[8]));
                        value8Edit.setText("" + (values[9] * 100 + values[10]));
                        value9Edit.setText("" + (values[11] * 100 + values[12]));
                    }
                }
            }
        };
        connectHandler = new Handler() {
            @SuppressLint("HandlerLeak")
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // what 1 carries a type: 1 asks whether to leave after a lost link, and 2 stops
                // the link check. what 2 starts the check, and what 3 reconnects.
                if (msg.what == 1) {
                    int msgType = msg.getData().getInt("type");
                    if (msgType == 1) {
                        try {
                            // Errors while showing the dialog are printed rather than thrown, so
                            // the handler keeps working.
                            new AlertDialog.Builder(mainKHSensor.this)
                                    .setMessage(R.string.nolink)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // OK closes this screen; Cancel keeps it open with the
                                            // link down.
                                            mainKHSensor.this.finish();
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (msgType == 2) {
                        checkTimer.cancel();
                    }
                } else if (msg.what == 2) {
                    // A new Timer is created each time; the first check runs 2 s after this call
                    // and then every 2 s.
                    checkTimer = new Timer();
                    System.out.println("");
                    checkTimer.schedule(connectCheckTask, 2000, 2000);
                    System.out.println("");
                } else if (msg.what == 3) {
                    // The reconnect runs off the main thread because Socket.connect blocks. The
                    // 8-byte packet after it is sent without waiting for that thread to finish.
                    new ConnectThread().start();
                    SensorConnection.sendPacket(new byte[]{'c', 'z', 0, 0, 0, 0, 0, 0});
                }
            }
        };
        // Started last, so both handlers are already assigned when the connection thread runs.
        client.connectThread.start();
    }

    // Polls the link; once the retry budget is used up, asks for a reconnect
    TimerTask connectCheckTask = new TimerTask() {
        // Runs on the Timer's own thread, so it only posts to connectHandler and never touches
        // views. With maxRetry at 5, the task sends a zero packet on each of five ticks while
        // counting down to 0; the sixth tick, 12 s after scheduling, resets the counter and posts
        // what 3, unless maxRetry is raised in between.
        @Override
        public void run() {
            System.out.println("checking connect " + SensorConnection.maxRetry);
            if (SensorConnection.maxRetry <= 0) {
                // The counter is reset before posting, so the ticks after a reconnect send pings
                // again before the next reconnect.
                SensorConnection.maxRetry = 5;
                Message m = new Message();
                m.what = 3;
                connectHandler.sendMessage(m);
            } else {
                SensorConnection.maxRetry--;
                SensorConnection.sendPacket(new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
            }
        }
    };


    /**
     * Set in onCreate from openIp.
     */
    public static boolean hasOpenIp;


    /**
     * Rebuilds the shared socket and its writers on a separate thread, because connect can block
     * for up to its 1000 ms timeout.
     */
    class ConnectThread extends Thread {
        @Override
        public void run() {
            try {
                // The old socket is closed first; a failure there is only printed, and a new
                // socket is still created.
                SensorConnection.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            SensorConnection.socket = new Socket();
            // Connects to port 8080 at the address passed to this screen.
            InetSocketAddress socketAddress = new InetSocketAddress(client.ipAddress, 8080);
            try {
                SensorConnection.socket.connect(socketAddress, 1000);
                // The streams are replaced only after connect succeeds; on failure the static
                // stream fields keep their previous objects.
                SensorConnection.outputStream = SensorConnection.socket.getOutputStream();
                // With autoFlush true, the PrintWriter flushes on println, printf and format.
                SensorConnection.socketWriter = new PrintWriter(SensorConnection.outputStream, true);
                SensorConnection.printStream = new PrintStream(SensorConnection.outputStream);
            } catch (IOException e) {
                // A failed connect posts what 1 type 2, which makes connectHandler cancel the
                // check timer, so no further reconnects are attempted.
                Message m = new Message();
                Bundle b = new Bundle();
                b.putInt("type", 2);
                m.what = 1;
                m.setData(b);
                connectHandler.sendMessage(m);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        // isRunning and the timer are cleared whatever the value of isClosing; only the socket
        // close depends on it.
        if (!isClosing) {
            try {
                SensorConnection.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        isRunning = false;
        // checkTimer is null if connectHandler never received what 2.
        if (checkTimer != null) checkTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    public void onResume() {
        isResumed = true;
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
