/*
 * Runs the calibration screen. It pairs live raw readings from mainPHSensor with
 * temperature-corrected standard values (4.00, 6.86 and 9.18, stored as hundredths) and lets the
 * user edit the control target, thresholds and temperature. The pairs live in static arrays that
 * onCreate seeds from mainPHSensor; the point buttons edit them and calibrationView.refresh()
 * redraws them. Saving validates the inputs, converts them with mainPHSensor helpers and sends one
 * 14-byte command. When mainPHSensor.wasPaused is set, it also writes the points back, requests
 * status, posts the temperature adjustment and closes. While the screen is resumed, a 2-second
 * timer drives SensorConnection frames.
 */
package com.pritavo.mainPHSensor;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class calibrationActivity extends AppCompatActivity {
    /**
     * Static, like the arrays below, so the values outlive any one activity instance and are
     * shared by all of them; the click handlers call refresh() on it after every change to the
     * point arrays.
     */
    public static calibrationView calibrationView;
    /**
     * Number of leading entries of standardPoints that the point buttons search; onCreate loads it
     * from mainPHSensor.dosingMode and the default button sets it to 3.
     */
    public static int pointCount;
    /**
     * Temperature-corrected standard value for each point, in hundredths (for example 686 for
     * 6.86), at the same index as the matching calibrationReadings entry.
     */
    public static int[] calibrationValues = new int[10];
    /**
     * Raw sensor reading captured for each point, copied from mainPHSensor.rawPhReading when a
     * point is confirmed.
     */
    public static int[] calibrationReadings = new int[10];
    /**
     * Standard values in hundredths; index i here selects row i + 1 of calibrationTable, so the
     * two orders must stay aligned.
     */
    public static int[] standardPoints = {400, 686, 918};
    /**
     * Temperature used by the three point buttons for the table lookup; it stays 26 unless
     * something else assigns it, while the add-point button uses mainPHSensor.currentTemperature
     * instead.
     */
    int temperature = 26;
    TextView phValueText, phSafeValueText, tipsText;
    EditText minPhEdit, maxPhEdit, phControlEdit, temperatureEdit, valueEdit, nowTempEdit;
    LinearLayout backButton;
    Button deletePointButton, addPointButton;
    LinearLayout saveButton, defaultButton;
    public static LinearLayout cal400Button, cal686Button, cal918Button;
    public static RequestQueue requestQueue;
    public static ImageView signalLight;
    public static int calibrationSlot1 = 0;
    public static int calibrationSlot2 = 0;
    public static int calibrationSlot3 = 0;
    public static int calibrationSlot4 = 0;
    public static int calibrationSlot5 = 0;
    public static int calibrationSlot6 = 0;
    public static int calibrationSlot7 = 0;
    public static int calibrationSlot8 = 0;
    public static TextView nowVoltageText;
    private RadioGroup controlTypeGroup;
    private RadioGroup controlPixTypeGroup;
    Timer timer;
    TimerTask timerTask;
    /**
     * Row 0 holds nine temperatures from 10 to 50 in steps of 5, and rows 1 to 3 hold the standard
     * value in hundredths at each of those temperatures for the points 400, 686 and 918 in that
     * order.
     */
    static int[][] calibrationTable = {{10, 15, 20, 25, 30, 35, 40, 45, 50},
            {400, 400, 400, 400, 401, 402, 403, 404, 406},
            {692, 690, 688, 686, 685, 684, 684, 683, 683},
            {933, 928, 923, 918, 914, 910, 907, 904, 902},};

    /**
     * Posts the stored temperature adjustment and device id as form fields to the web endpoint
     * through the given Volley queue; the result is only logged, and the Message objects built
     * here and in the callbacks are not sent to any handler.
     */
    public void uploadPhTemperature(RequestQueue mQueue) {
        Message megss = new Message();
        Bundle b = new Bundle();
        b.putInt("post", 0);
        megss.setData(b);
        // 1 = POST
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://www.vendor.example/dosing/phTempUpdateFunction.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("MyVolleyphptemp", "response=" + response);
                        // Success is recognised only when the last two characters of the response
                        // body are "ok"; any other body is just logged.
                        String result = response.substring(response.length() - 2);
                        if (result.equals("ok")) {
                            Log.d("askdata", "ask_ok");
                            Message megss = new Message();
                            Bundle b = new Bundle();
                            b.putInt("post", 3);
                            megss.setData(b);
                            Log.d("MyVolley", "收到了ok");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("MyVolley", error.getMessage(), error);
                Message megss = new Message();
                Bundle b = new Bundle();
                b.putInt("post", 4);
                megss.setData(b);
            }
        }) {
            //通过Map方式向服务器传递参数名称和参数值(相当于表单传参)
            @Override
            protected Map<String, String> getParams() {
                // Form fields: tcal carries mainPHSensor.phAdjust, which the save handler sets
                // just before calling this method, and id identifies the device.
                Map<String, String> map = new HashMap<String, String>();
                map.put("tcal", "" + mainPHSensor.phAdjust);
                map.put("id", mainPHSensor.deviceId);
                return map;
            }

            //设置请求头
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Charset", "UTF-8");
                return headers;
            }
        };
        //把StringRequest添加到请求队列RequestQueue中
        mQueue.add(stringRequest);
    }

    /**
     * Accepts "stop" or "start"; any other string does nothing.
     */
    public void controlConnectTimer(String state) {
        if (state.equals("stop")) {
            if (timer != null) {
                // A cancelled Timer cannot schedule again, so both references are cleared here and
                // the next "start" builds a fresh timer and task.
                timer.cancel();
                timer = null;
            }
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
        } else {
            if (state.equals("start")) {
                if (timer == null) {
                    timer = new Timer();
                    System.out.println("---------44444444444");
                }
                if (timerTask == null) {
                    // Runs on the Timer thread, not the UI thread, so it reaches the UI only by
                    // posting to mainPHSensor.dialogHandler.
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            System.out.println("checking connect " + SensorConnection.sendMode);
                            // sendMode works as a countdown of ticks. Starting at 5, the first
                            // tick sends the second frame and leaves 4, the second tick sends the
                            // first frame and leaves 3, and the third tick resets it to 5 and
                            // posts message 3, unless other code raises sendMode between ticks.
                            if (SensorConnection.sendMode <= 3) {
                                SensorConnection.sendMode = 5;
                                Message m = new Message();
                                m.what = 3;
                                mainPHSensor.dialogHandler.sendMessage(m);
                            } else {
                                if (SensorConnection.sendMode <= 4) {
                                    System.out.println("发送一次信号请求");
                                    byte[] sendbytes = {99, 83, 0, 0, 0, 0, 0, 0};
                                    SensorConnection.sendFrame(sendbytes);
                                } else {
                                    byte[] sendbytes = {99, 0, 0, 0, 0, 0, 0, 0};
                                    SensorConnection.sendFrame(sendbytes);
                                }
                                SensorConnection.sendMode--;
                            }
                        }
                    };
                }
                if (timer != null && timerTask != null) {
                    // First run after 2000 ms, then every 2000 ms until "stop" cancels it.
                    timer.schedule(timerTask, 2000, 2000);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ph_calibration);
        // Set again in onResume and cleared in onPause, so the flag is true only while this screen
        // is in the foreground.
        mainPHSensor.isCalibrating = true;
        nowVoltageText = (TextView) findViewById(R.id.nowVolitageText);
        valueEdit = (EditText) findViewById(R.id.editValueView);
        requestQueue = Volley.newRequestQueue(this);
        deletePointButton = (Button) findViewById(R.id.deletePointBtn);
        addPointButton = (Button) findViewById(R.id.addPointBtn);
        saveButton = (LinearLayout) findViewById(R.id.saveBtn);
        defaultButton = (LinearLayout) findViewById(R.id.defaultBtn);
        nowTempEdit = (EditText) findViewById(R.id.nowTempEdit);
        phValueText = (TextView) findViewById(R.id.phValueText);
        phSafeValueText = (TextView) findViewById(R.id.phSafeValue);
        minPhEdit = (EditText) findViewById(R.id.minPHEditText);
        maxPhEdit = (EditText) findViewById(R.id.maxEditText);
        temperatureEdit = (EditText) findViewById(R.id.temperatureCal);
        tipsText = (TextView) findViewById(R.id.tipsText);
        // 显示一位小数点的格式
        DecimalFormat nf = new DecimalFormat("0.0");
        DecimalFormat ph2Decimaldf = new DecimalFormat("0.00");
        // The threshold helper's result is divided by 10 and shown with one decimal, while the
        // target helper's result is divided by 100 and shown with two decimals.
        minPhEdit.setText("" + nf.format(mainPHSensor.rawToPhWhole(mainPHSensor.minThreshold) / 10.0f));
        maxPhEdit.setText("" + nf.format(mainPHSensor.rawToPhWhole(mainPHSensor.maxThreshold) / 10.0f));
        phControlEdit = (EditText) findViewById(R.id.phControlValueEdit);
        phControlEdit.setText("" + ph2Decimaldf.format(mainPHSensor.rawToPh100(mainPHSensor.targetRaw) / 100.0f));
        tipsText.setText(tipsText.getText() + "(" + mainPHSensor.targetOffset + ")");
        // The cast to int drops any fraction of the current temperature in the editable field.
        temperatureEdit.setText("" + (int) mainPHSensor.currentTemperature);
        controlPixTypeGroup = (RadioGroup) findViewById(R.id.controlPixType);
        // The preference key is the device id followed by "controlPixType"; a missing key reads as
        // 0 and selects the quick option, and the save handler writes the same key back.
        if (searchDevices.prefs.getInt(mainPHSensor.deviceId + "controlPixType", 0) == 0) {
            controlPixTypeGroup.check(R.id.controlPixQuick);
        } else {
            controlPixTypeGroup.check(R.id.controlPixNormal);
        }
        controlTypeGroup = (RadioGroup) findViewById(R.id.controlType);
        // A value of 1 preselects the high option; every other value preselects low.
        if (mainPHSensor.unusedCounterZ == 1) {
            controlTypeGroup.check(R.id.radioHigh);
        } else {
            controlTypeGroup.check(R.id.radioLow);
        }
        // Each selection change only shows a warning dialog. Both of its buttons do nothing, so
        // the new selection stays whichever button is pressed, and the choice takes effect only
        // when Save is pressed.
        controlTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkeId) {
                if (checkeId == R.id.radioHigh) {
                    new AlertDialog.Builder(calibrationActivity.this).setMessage(R.string.ph_higher_control_warning)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).show();
                } else {
                    new AlertDialog.Builder(calibrationActivity.this).setMessage(R.string.ph_lower_control_warning)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).show();
                }
            }
        });
        backButton = (LinearLayout) findViewById(R.id.back_btn_cali);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        cal400Button = (LinearLayout) findViewById(R.id.cal400Btn);
        cal686Button = (LinearLayout) findViewById(R.id.cal686Btn);
        cal918Button = (LinearLayout) findViewById(R.id.cal918Btn);
        // Long press on the 9.18 button fills that point's reading by straight-line extrapolation
        // from the first two points instead of measuring it.
        cal918Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new AlertDialog.Builder(calibrationActivity.this).setMessage("Quict set 918 Point?")
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // extrapolate the 9.18 reading from the 4.00 and 6.86 readings
                                float value1, valueRatio, value3;
                                value1 = 400;
                                value3 = 918;
                                // Slope in hundredths per raw count between the 4.00 and 6.86
                                // readings. The next line reduces to reading0 + 518 / slope. With
                                // readings 273 and 412 the slope is 286/139 ≈ 2.058, so the result
                                // is 273 + 518/2.058 ≈ 524.8, stored as 524. Equal readings make
                                // the float slope infinite and the stored result 0.
                                valueRatio = 286.0f / (calibrationReadings[1] - calibrationReadings[0]);
                                calibrationReadings[2] = (int) ((value3 - (value1 - calibrationReadings[0] * valueRatio)) / valueRatio);
                                calibrationView.refresh();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).show();
                return false;
            }
        });
        cal400Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(calibrationActivity.this).setMessage(R.string.calibration400)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Finds the index of the 400 point among the first pointCount
                                // standard points; if none matches, nothing is stored but the view
                                // still refreshes.
                                for (int i1 = 0; i1 < pointCount; ++i1) {
                                    if (400 == standardPoints[i1]) {
                                        for (int j1 = 0; j1 < 9; ++j1) {
                                            // Linear interpolation between the two table columns
                                            // around the temperature, with integer division. At 26
                                            // the loop stops at the 30 column, and for the 9.18
                                            // row it gives 914 - (914 - 918) * (30 - 26) / (30 -
                                            // 25) = 914 - (-16/5) = 914 + 3 = 917.
                                            if (temperature < calibrationActivity.calibrationTable[0][j1] && j1 != 0) {
                                                calibrationValues[i1] = calibrationActivity.calibrationTable[i1 + 1][j1] - (calibrationActivity.calibrationTable[i1 + 1][j1] - calibrationActivity.calibrationTable[i1 + 1][j1 - 1]) * (calibrationActivity.calibrationTable[0][j1] - temperature) / (calibrationActivity.calibrationTable[0][j1] - calibrationActivity.calibrationTable[0][j1 - 1]);
                                                break;
                                            }
                                            // An exact column match takes the table value
                                            // directly; the j1 != 0 guard above lets a temperature
                                            // of 10 reach this case at the first column.
                                            if (temperature == calibrationActivity.calibrationTable[0][j1]) {
                                                calibrationValues[i1] = calibrationActivity.calibrationTable[i1 + 1][j1];
                                                break;
                                            }
                                            // Below the first column the first value is used, and
                                            // above the last column the last value is used; both
                                            // cases are decided on the first pass because the
                                            // earlier conditions cannot match there.
                                            if (temperature < calibrationActivity.calibrationTable[0][0]) {
                                                calibrationValues[i1] = calibrationActivity.calibrationTable[i1 + 1][0];
                                                break;
                                            }
                                            if (temperature > calibrationActivity.calibrationTable[0][8]) {
                                                calibrationValues[i1] = calibrationActivity.calibrationTable[i1 + 1][8];
                                                break;
                                            }
                                        }
                                        // Pairs the corrected standard value with whatever raw
                                        // reading mainPHSensor holds at the moment the dialog is
                                        // confirmed.
                                        calibrationReadings[i1] = mainPHSensor.rawPhReading;
                                        System.out.println("lastValue: " + calibrationValues[i1]);
                                        break;
                                    }
                                }
                                // Changes stay in the static arrays only; nothing reaches
                                // mainPHSensor until Save copies them back.
                                calibrationView.refresh();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).show();
            }
        });
        cal686Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(calibrationActivity.this).setMessage(R.string.calibration686)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Same lookup as the 4.00 button, applied to the 686 point and its
                                // table row.
                                for (int i1 = 0; i1 < pointCount; ++i1) {
                                    if (686 == standardPoints[i1]) {
                                        for (int j1 = 0; j1 < 9; ++j1) {
                                            if (temperature < calibrationActivity.calibrationTable[0][j1] && j1 != 0) {
                                                calibrationValues[i1] = calibrationActivity.calibrationTable[i1 + 1][j1] - (calibrationActivity.calibrationTable[i1 + 1][j1] - calibrationActivity.calibrationTable[i1 + 1][j1 - 1]) * (calibrationActivity.calibrationTable[0][j1] - temperature) / (calibrationActivity.calibrationTable[0][j1] - calibrationActivity.calibrationTable[0][j1 - 1]);
                                                break;
                                            }
                                            if (temperature == calibrationActivity.calibrationTable[0][j1]) {
                                                calibrationValues[i1] = calibrationActivity.calibrationTable[i1 + 1][j1];
                                                break;
                                            }
                                            if (temperature < calibrationActivity.calibrationTable[0][0]) {
                                                calibrationValues[i1] = calibrationActivity.calibrationTable[i1 + 1][0];
                                                break;
                                            }
                                            if (temperature > calibrationActivity.calibrationTable[0][8]) {
                                                calibrationValues[i1] = calibrationActivity.calibrationTable[i1 + 1][8];
                                                break;
                                            }
                                        }
                                        calibrationReadings[i1] = mainPHSensor.rawPhReading;
                                        System.out.println("lastValue: " + calibrationValues[i1]);
                                        break;
                                    }
                                }
                                calibrationView.refresh();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).show();
            }
        });
        cal918Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(calibrationActivity.this).setMessage(R.string.calibration918)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Same lookup as the 4.00 button, applied to the 918 point and its
                                // table row.
                                for (int i1 = 0; i1 < pointCount; ++i1) {
                                    if (918 == standardPoints[i1]) {
                                        for (int j1 = 0; j1 < 9; ++j1) {
                                            if (temperature < calibrationActivity.calibrationTable[0][j1] && j1 != 0) {
                                                calibrationValues[i1] = calibrationActivity.calibrationTable[i1 + 1][j1] - (calibrationActivity.calibrationTable[i1 + 1][j1] - calibrationActivity.calibrationTable[i1 + 1][j1 - 1]) * (calibrationActivity.calibrationTable[0][j1] - temperature) / (calibrationActivity.calibrationTable[0][j1] - calibrationActivity.calibrationTable[0][j1 - 1]);
                                                break;
                                            }
                                            if (temperature == calibrationActivity.calibrationTable[0][j1]) {
                                                calibrationValues[i1] = calibrationActivity.calibrationTable[i1 + 1][j1];
                                                break;
                                            }
                                            if (temperature < calibrationActivity.calibrationTable[0][0]) {
                                                calibrationValues[i1] = calibrationActivity.calibrationTable[i1 + 1][0];
                                                break;
                                            }
                                            if (temperature > calibrationActivity.calibrationTable[0][8]) {
                                                calibrationValues[i1] = calibrationActivity.calibrationTable[i1 + 1][8];
                                                break;
                                            }
                                        }
                                        calibrationReadings[i1] = mainPHSensor.rawPhReading;
                                        System.out.println("lastValue: " + calibrationValues[i1]);
                                        break;
                                    }
                                }
                                calibrationView.refresh();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).show();
            }
        });
        // Shows the fixed lookup temperature used by the three point buttons, not the live sensor
        // temperature.
        nowTempEdit.setText("" + mainPHSensor.formatOneDecimal(temperature));
        signalLight = (ImageView) this.findViewById(R.id.signalLight);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String controlPurposeString = phControlEdit.getText().toString();

                String minThresholdString = minPhEdit.getText().toString();
                String maxThresholdString = maxPhEdit.getText().toString();
                String temperatureString = temperatureEdit.getText().toString();
                // Empty target and threshold fields count as 0; an empty temperature field makes
                // Save return silently without sending anything.
                if (maxPhEdit.getText().toString().length() == 0) {
                    maxThresholdString = "0";
                }
                if (minPhEdit.getText().toString().length() == 0) {
                    minThresholdString = "0";
                }
                if (phControlEdit.getText().toString().length() == 0) {
                    controlPurposeString = "0";
                }
                if (temperatureString.length() == 0) {
                    return;
                }

                // Offset in tenths between the entered temperature and the value
                // mainPHSensor.adcToPhTable gives for displayMin, each truncated before
                // subtracting. Negative offsets are encoded as 100 plus their size. For example,
                // 25.0 against 26.3 gives 250 - 263 = -13, which is stored as 113, while +12 stays
                // 12.
                int phTemveratureAdjust = (int) (Float.valueOf(temperatureString) * 10) - (int) (mainPHSensor.adcToPhTable(mainPHSensor.displayMin) * 10);
                if (phTemveratureAdjust < 0) {
                    phTemveratureAdjust = 100 - phTemveratureAdjust;
                }
                // Encoded offsets above 200 (a negative offset larger than 100 tenths, or a
                // positive one above 200) stop the save with an error dialog whose buttons only
                // close it.
                if (phTemveratureAdjust > 200) {
                    new AlertDialog.Builder(calibrationActivity.this).setMessage(getResources().getString(R.string.error_temp_cal))
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).show();
                    return;
                }

                // Target entered in hundredths and truncated, for example "7.2" becomes 720, then
                // converted to a raw reading that must lie between 0 and 1024 inclusive.
                int valueTemp = (int) (Float.valueOf(controlPurposeString) * 100);
                System.out.println("发送的设置值： " + valueTemp);

                int valueTemp1 = mainPHSensor.toRawReading(valueTemp);
                if (valueTemp1 < 0) {
                    new AlertDialog.Builder(calibrationActivity.this).setMessage(getResources().getString(R.string.too_small))
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).show();
                    return;
                }
                if (valueTemp1 > 1024) {
                    new AlertDialog.Builder(calibrationActivity.this).setMessage(getResources().getString(R.string.too_big))
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).show();
                    return;
                }
                // The new raw target is stored on mainPHSensor before the command is sent, so a
                // later validation failure cannot leave a half-applied target.
                mainPHSensor.targetRaw = valueTemp1;
                int highOrLow = controlTypeGroup.getCheckedRadioButtonId() == R.id.radioHigh ? 1 : 0;
                if (highOrLow == 1) {
                    System.out.println("过高:");
                } else {
                    System.out.println("过低:");
                }
                // If converting the raw target back does not give the entered hundredths exactly,
                // message 1 with type 19 is posted to mainPHSensor.dialogHandler; the save still
                // continues.
                if (mainPHSensor.rawToPh100(mainPHSensor.targetRaw) != valueTemp) {
                    System.out.println("value: " + mainPHSensor.rawToPh100(mainPHSensor.targetRaw) + " number " + valueTemp);
                    Message megss = new Message();
                    Bundle b = new Bundle();
                    b.putInt("type", 19);
                    megss.what = 1;
                    megss.setData(b);
                    mainPHSensor.dialogHandler.sendMessage(megss);
                }
                // The quick option is stored as 0 and the other as 1, and the value is committed
                // to preferences before the command is built.
                int controlPixType = controlPixTypeGroup.getCheckedRadioButtonId() == R.id.controlPixQuick ? 0 : 1;
                searchDevices.prefsEditor.putInt(mainPHSensor.deviceId + "controlPixType", controlPixType);
                searchDevices.prefsEditor.commit();
                // Twice the offset returned by getCalibrationOffset for the raw target, raised to
                // at least 4 and doubled again for option 1. An offset of 1 gives 2, which is
                // raised to 4 (8 with option 1); an offset of 5 gives 10 (20 with option 1).
                int controlPix = mainPHSensor.getCalibrationOffset(valueTemp1);
                controlPix = 2 * controlPix;
                System.out.println("pix:" + controlPix);
                if (controlPix < 4) {
                    controlPix = 4;
                }
                if (controlPixType == 1) {
                    controlPix = controlPix * 2;
                }
                System.out.println("tempCalValue: " + phTemveratureAdjust);
                // Fixed 14-byte command: byte 3 is the high/low flag, bytes 6 and 7 split the raw
                // target, byte 9 carries the computed value above and byte 13 the encoded
                // temperature offset; the remaining bytes are constants.
                byte[] sendbytes = new byte[14];
                sendbytes[0] = 67;
                sendbytes[1] = 84;
                sendbytes[2] = 84;
                sendbytes[3] = (byte) highOrLow;
                sendbytes[4] = 1;
                sendbytes[5] = 1;
                // The raw target is split into hundreds and remainder, so 713 is sent as 7 and 13;
                // since the target is at most 1024, both parts fit in one byte.
                sendbytes[6] = (byte) (valueTemp1 / 100);
                sendbytes[7] = (byte) (valueTemp1 % 100);
                sendbytes[8] = (byte) (0);
                sendbytes[9] = (byte) controlPix;
                sendbytes[10] = (byte) (0);
                sendbytes[11] = (byte) (0);
                sendbytes[12] = (byte) (0);
                // Values above 127 keep their low 8 bits in the cast and read as negative in Java.
                sendbytes[13] = (byte) phTemveratureAdjust;
                // phAdjust is updated only after the command is queued, and uploadPhTemperature
                // later reads it from there.
                mainPHSensor.sensorClient.sendCommand(sendbytes, 5);
                mainPHSensor.phAdjust = phTemveratureAdjust;
                try {
                    // Both sleeps pause this click handler, which runs on the main thread, first
                    // after the command and again after the thresholds are updated.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Thresholds are entered as values with one decimal, converted to tenths and then
                // to raw readings, with empty fields already mapped to 0.
                mainPHSensor.minThreshold = mainPHSensor.tenthsToRawReading((int) (Float.valueOf(minThresholdString) * 10));
                mainPHSensor.maxThreshold = mainPHSensor.tenthsToRawReading((int) (Float.valueOf(maxThresholdString) * 10));
            try {
                Thread.sleep(800);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
                // When wasPaused is false, the handler stops here: the target and thresholds are
                // updated, but the calibration points are not written back and the screen stays
                // open.
                mainPHSensor.uploadReady = true;
                if (!mainPHSensor.wasPaused) {
                    return;
                }
                // Writes the first three points back to mainPHSensor and sets dosingMode to 3, the
                // same field onCreate reads as the point count.
                for (int i = 0; i < 3; i++) {
                    mainPHSensor.dosingMode = 3;
                    mainPHSensor.upperCalPoints[i] = calibrationValues[i];
                    mainPHSensor.lowerCalPoints[i] = calibrationReadings[i];
                }
                // The status request goes out every time this step is reached; the web upload
                // happens only while mainPHSensor.deviceOnline is true.
                SensorConnection.sendStatusRequest();
                if (mainPHSensor.deviceOnline) {
                    uploadPhTemperature(requestQueue);
                }
                finish();
            }
        });
        // Manual point entry: the typed value, in hundredths after truncation, must equal one of
        // the first pointCount standard points, or nothing is stored.
        addPointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int value;
                try {
                    // Text that cannot be parsed as a number makes the button do nothing, not even
                    // a view refresh.
                    value = (int) (Float.valueOf(valueEdit.getText().toString()) * 100);
                } catch (NumberFormatException e) {
                    return;
                }
                for (int i = 0; i < pointCount; i++) {
                    if (value == standardPoints[i]) {
                        for (int j = 0; j < 9; j++) {
                            // Same interpolation as the point buttons, but driven by the live
                            // mainPHSensor.currentTemperature and done in floating point before
                            // the int cast truncates the correction. At 27.5 the 4.00 row gives
                            // 401 - (int)(1 * 2.5 / 5) = 401 - 0 = 401.
                            if (mainPHSensor.currentTemperature < calibrationTable[0][j] && j != 0) {
                                calibrationValues[i] = calibrationTable[i + 1][j] -
                                        (int) ((float) (calibrationTable[i + 1][j] - calibrationTable[i + 1][j - 1]) *
                                                (calibrationTable[0][j] - mainPHSensor.currentTemperature) / (calibrationTable[0][j] - calibrationTable[0][j - 1]));
                                break;
                            } else if (mainPHSensor.currentTemperature == calibrationTable[0][j]) {
                                calibrationValues[i] = calibrationTable[i + 1][j];
                                break;
                            } else if (mainPHSensor.currentTemperature < calibrationTable[0][0]) {
                                calibrationValues[i] = calibrationTable[i + 1][0];
                                break;
                            } else if (mainPHSensor.currentTemperature > calibrationTable[0][8]) {
                                calibrationValues[i] = calibrationTable[i + 1][8];
                                break;
                            }
                        }
                        calibrationReadings[i] = mainPHSensor.rawPhReading;
                        System.out.println("lastValue: " + calibrationValues[i]);
                        break;
                    }
                }
                calibrationView.refresh();
            }
        });
        // Restores three factory points with fixed readings 273, 412 and 517 in the static arrays
        // only; Save must still be pressed to write them to mainPHSensor.
        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pointCount = 3;
                calibrationValues[0] = 400;
                calibrationValues[1] = 686;
                calibrationValues[2] = 918;
                calibrationReadings[0] = 273;
                calibrationReadings[1] = 412;
                calibrationReadings[2] = 517;
                calibrationView.refresh();
            }
        });
        // Loads all ten pairs from mainPHSensor, so its two arrays must hold at least ten entries
        // each; the click handlers that use calibrationView run only after this method returns, by
        // which time the view has been assigned.
        pointCount = mainPHSensor.dosingMode;
        for (int i = 0; i < 10; i++) {
            calibrationValues[i] = mainPHSensor.upperCalPoints[i];
            calibrationReadings[i] = mainPHSensor.lowerCalPoints[i];
        }
        calibrationView = (calibrationView) findViewById(R.id.calibration_view);
    }

    /**
     * Stops the connection timer whenever the screen leaves the foreground, so no frames are sent
     * while it is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mainPHSensor.isCalibrating = false;
        controlConnectTimer("stop");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Restarts the timer with a fresh Timer and task after each pause, as built by
     * controlConnectTimer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mainPHSensor.isCalibrating = true;
        controlConnectTimer("start");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
