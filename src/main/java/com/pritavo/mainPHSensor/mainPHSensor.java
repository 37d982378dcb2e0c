package com.pritavo.mainPHSensor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dosing.LoadingDialog;

/**
 * Main screen of the local pH monitor/controller (device kind 6), opened by searchDevices with the
 * extras "openIP", "mDeviceID" and "PHSensorVersion". SensorConnection talks to the sensor on port
 * 8080 and fills the static fields below; sendUiMessage then redraws this screen (and the
 * calibration screen while it is in front). The pH conversion is piecewise linear over the
 * calibration points: upperCalPoints holds the standards in pH hundredths and lowerCalPoints the
 * raw readings taken at them.
 */
public class mainPHSensor extends AppCompatActivity {
    public static String openIp;
    public static String deviceId;
    public static byte[] sensorVersion = new byte[4];
    /** Any address other than the sensor's own access point (192.168.4.1) is reached through a router. */
    public static boolean isRemoteIp;
    /** While set, joining home Wi-Fi from the settings screen does nothing. */
    public static boolean isRemoteConnection = false;
    /** While set, nothing is sent to the sensor and the socket outlives this screen. */
    public static boolean sendDisabled = false;
    /** SensorConnection's read loop runs while this is set. */
    public static boolean activityActive = false;
    public static boolean deviceOnline = false;
    public static int screenWidth, screenHeight;
    static Handler dialogHandler;
    static Handler messageHandler;
    static LinearLayout calibrationLayout;
    static LinearLayout remotePageLayout;
    public static SensorConnection sensorClient;
    public static RequestQueue requestQueue;
    public static LoadingDialog loadingDialog;
    public static ImageView signalLight;
    public static int pendingValue = 0;
    /** True while the threshold slider is touched and for one second after. */
    public static boolean pendingFlag = false;
    /** Set once an "RDA" frame (limits and calibration) has arrived; cleared in onResume. */
    public static boolean wasPaused = false;
    /** The next "SHS" frame also refreshes the target and limit fields. */
    public static boolean uploadReady = true;
    /** True while calibrationActivity is in front. */
    public static boolean isCalibrating = false;
    /** Raw pH reading, averaged over the last three samples. */
    public static int rawPhReading = 0;
    /** pH in hundredths. */
    public static float phValueFloat = 0;
    /** Raw thermistor reading. */
    public static int displayMin = 0;
    /** Temperature in degrees, from displayMin with the phAdjust offset. */
    public static float currentTemperature = 26;
    public static boolean temperatureValid = false;
    /** Output relay: 0 off, 1 on. */
    public static int outputState = 0;
    /** Control direction: 1 high, anything else low. */
    public static int unusedCounterZ = 0;
    public static int unusedCounterA = 0;
    public static int unusedCounterB = 0;
    /** Control target and its hysteresis, raw. */
    public static int targetRaw = 0;
    public static int targetOffset = 0;
    public static int unusedE = 0;
    /** Temperature offset in tenths of a degree; above 100 it means -(value-100). */
    public static int phAdjust = 0;
    /** 0 ok, 1 pH too high, 2 pH too low, 5 none. */
    public static int errorState = 0;
    /** Alarm limits, raw. */
    public static int maxThreshold = 0;
    public static int minThreshold = 0;
    public static int sampleCount = 0;
    public static int sampleIndex = 0;
    /** Number of calibration points. */
    public static int dosingMode = 3;
    public static int[] upperCalPoints = new int[10];
    public static int[] lowerCalPoints = new int[10];
    TextView temperatureText;
    TextView phValueText;
    TextView phSafeValueText;
    TextView phSafeMinText;
    TextView phSafeMaxText;
    EditText phControlEdit;
    EditText minPhEdit;
    EditText maxPhEdit;
    Button uploadButton;
    ImageView phOffIcon, phOnIcon;
    LinearLayout lockLayout;
    TextView systemErrorText;
    LinearLayout backButton;
    LinearLayout settingButton;
    LinearLayout minLayout;
    LinearLayout maxLayout;
    phView phGauge;
    Timer pollTimer;
    TimerTask pollTask;

    /**
     * Thermistor resistance (kilo-ohms) per whole degree from 0 to 100.
     */
    static float[] thermistorTable = {27.4936f, 26.3245f, 25.2119f, 24.1527f, 23.1442f, 22.1835f, 21.2682f,
            20.3959f, 19.5644f, 18.7714f, 18.0151f, 17.2935f, 16.6048f, 15.9475f, 15.3198f, 14.7203f, 14.1475f,
            13.6003f, 13.0772f, 12.5771f, 12.0988f, 11.6413f, 11.2037f, 10.7848f, 10.3839f, 10.0f, 9.6324f, 9.2802f,
            8.9428f, 8.6195f, 8.3096f, 8.0124f, 7.7275f, 7.4541f, 7.1919f, 6.9403f, 6.6987f, 6.4669f, 6.2442f, 6.0304f,
            5.825f, 5.6276f, 5.4f, 5.2557f, 5.0804f, 4.9119f, 4.7498f, 4.5939f, 4.4439f, 4.2995f, 4.1605f, 4.0268f, 3.898f,
            3.7739f, 3.6544f, 3.5393f, 3.4284f, 3.3215f, 3.2185f, 3.1191f, 3.0234f, 2.931f, 2.8419f, 2.7559f, 2.6729f,
            2.5929f, 2.5156f, 2.441f, 2.369f, 2.2994f, 2.2322f, 2.1673f, 2.1046f, 2.044f, 1.9854f, 1.9288f, 1.874f, 1.8211f,
            1.7699f, 1.7204f, 1.6725f, 1.6262f, 1.5813f, 1.5379f, 1.4959f, 1.4553f, 1.4159f, 1.3778f, 1.3408f, 1.3051f, 1.2704f,
            1.2368f, 1.2043f, 1.1728f, 1.1422f, 1.1126f, 1.0839f, 1.056f, 1.029f, 1.0028f, 0.9774f};

    /**
     * Raw reading to pH hundredths, linear between calibration points 0 and 1 below point 1 and
     * between points 1 and 2 above it. 0 means "not set" and stays 0. The raw points must differ.
     */
    public static int rawToPh100(int raw) {
        int ph100;
        float k, b;
        if (raw == 0)
            return 0;
        if (raw < lowerCalPoints[1]) {
            k = (float) (upperCalPoints[1] - upperCalPoints[0]) / (lowerCalPoints[1] - lowerCalPoints[0]);
            b = upperCalPoints[0] - k * lowerCalPoints[0];
        } else {
            k = (float) (upperCalPoints[2] - upperCalPoints[1]) / (lowerCalPoints[2] - lowerCalPoints[1]);
            b = upperCalPoints[1] - k * lowerCalPoints[1];
        }
        ph100 = (int) (raw * k + b);
        return ph100;
    }

    /**
     * Raw reading to pH tenths.
     */
    public static int rawToPhWhole(int raw) {
        return rawToPh100(raw) / 10;
    }

    /**
     * pH hundredths to a raw reading: the inverse line, then up to five one-step nudges until
     * rawToPh100 gives back ph100. 0 stays 0.
     */
    public static int toRawReading(int ph100) {
        int raw;
        float k, b;
        if (ph100 == 0)
            return 0;
        if (ph100 < upperCalPoints[1]) {
            k = (float) (upperCalPoints[1] - upperCalPoints[0]) / (lowerCalPoints[1] - lowerCalPoints[0]);
            b = upperCalPoints[0] - k * lowerCalPoints[0];
        } else {
            k = (float) (upperCalPoints[2] - upperCalPoints[1]) / (lowerCalPoints[2] - lowerCalPoints[1]);
            b = upperCalPoints[1] - k * lowerCalPoints[1];
        }
        raw = (int) ((ph100 - b) / k);
        for (int i = 0; i < 5; i++) {
            if (rawToPh100(raw) < ph100)
                raw++;
            else if (rawToPh100(raw) == ph100)
                break;
            else
                raw--;
        }
        return raw;
    }

    /**
     * pH tenths to a raw reading.
     */
    public static int tenthsToRawReading(int ph10) {
        return toRawReading(ph10 * 10);
    }

    /**
     * Raw thermistor reading to degrees from the table alone. Readings above 750 (colder than the
     * table) and resistances below its last entry give 0.
     */
    public static float adcToPhTable(int adc) {
        if (adc > 750)
            return 0;
        float resistance = (float) (10 * adc) / (float) (1024 - adc);
        for (int i = 1; i < 100; i++) {
            if (resistance >= thermistorTable[i])
                return (i - 1) + (1 - (resistance - thermistorTable[i]) / (thermistorTable[i - 1] - thermistorTable[i]));
        }
        return 0;
    }

    /**
     * Raw thermistor reading to degrees with the phAdjust offset: 0 to 99 adds value/10, above 100
     * subtracts (value-100)/10. 0 stays 0.
     */
    public static float adcToPh(int adc) {
        float temperature;
        if (adc == 0)
            return 0;
        temperature = adcToPhTable(adc);
        if (phAdjust < 100 && phAdjust >= 0)
            temperature += (float) phAdjust / 10;
        else if (phAdjust > 100)
            temperature -= (float) (phAdjust - 100) / 10;
        return temperature;
    }

    /**
     * One decimal, cut rather than rounded: 25.67 gives "25.6".
     */
    public static String formatOneDecimal(float value) {
        NumberFormat format = new DecimalFormat("#.0");
        return format.format((int) (value * 10) / 10.0f);
    }

    /**
     * Raw distance that corresponds to 3 pH hundredths above raw. 0 gives 4.
     */
    public static int getCalibrationOffset(int raw) {
        if (raw == 0)
            return 4;
        return toRawReading(rawToPh100(raw) + 3) - raw;
    }

    /**
     * Posts what with the int "type" to messageHandler: type 1 or 10 redraws the reading, 9 or 11
     * the target and limits.
     */
    public static void sendUiMessage(int what, int type) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        msg.what = what;
        msg.setData(bundle);
        messageHandler.sendMessage(msg);
    }

    /**
     * Asks the web service whether deviceId is online; the last entry of the reply decides whether
     * the remote page entry is shown.
     */
    public static void checkOnline(RequestQueue queue) {
        StringRequest request = new StringRequest(Request.Method.POST, "https://www.device-cloud.example/dosing/check_online.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("MyVolley", "response=" + response);
                        // strip a UTF-8 byte order mark decoded as three Latin-1 characters
                        if (response.startsWith("\u00ef\u00bb\u00bf")) {
                            response = response.substring(3);
                        }
                        try {
                            JSONArray array = new JSONArray(response);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                if (object.getString("online").equals("1")) {
                                    remotePageLayout.setVisibility(LinearLayout.VISIBLE);
                                    deviceOnline = true;
                                } else {
                                    remotePageLayout.setVisibility(LinearLayout.GONE);
                                    deviceOnline = false;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("MyVolley", "" + error.getMessage(), error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Charset", "UTF-8");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id", deviceId);
                return params;
            }
        };
        queue.add(request);
    }

    /**
     * Keep-alive on SensorConnection.sendMode, which every received chunk resets to 5: each tick
     * spends one unit and sends a probe, and at 3 a reconnect is posted to dialogHandler.
     */
    public void controlPolling(String state) {
        if (state.equals("stop")) {
            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer = null;
            }
            if (pollTask != null) {
                pollTask.cancel();
                pollTask = null;
            }
        } else if (state.equals("start")) {
            if (pollTimer == null) {
                pollTimer = new Timer();
            }
            if (pollTask == null) {
                pollTask = new TimerTask() {
                    @Override
                    public void run() {
                        System.out.println("checking connect " + SensorConnection.sendMode);
                        if (SensorConnection.sendMode <= 3) {
                            SensorConnection.sendMode = 5;
                            Message m = new Message();
                            m.what = 3;
                            dialogHandler.sendMessage(m);
                        } else {
                            if (SensorConnection.sendMode <= 4) {
                                SensorConnection.sendFrame(new byte[]{'c', 'S', 0, 0, 0, 0, 0, 0});
                            } else {
                                SensorConnection.sendFrame(new byte[]{'c', 0, 0, 0, 0, 0, 0, 0});
                            }
                            SensorConnection.sendMode--;
                        }
                    }
                };
            }
            if (pollTimer != null && pollTask != null) {
                pollTimer.schedule(pollTask, 2000, 2000);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.main_phsensor);
        Intent intent = getIntent();
        openIp = intent.getStringExtra("openIP");
        deviceId = intent.getStringExtra("mDeviceID");
        sensorVersion = intent.getByteArrayExtra("PHSensorVersion");
        activityActive = true;
        uploadReady = true;
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getResources().getString(R.string.sync_data));
        loadingDialog.show();
        loadingDialog.setCancelable(false);
        sensorClient = new SensorConnection();
        sensorClient.host = openIp;
        isRemoteIp = !openIp.equals("192.168.4.1");

        // Defaults until the sensor's "RDA" frame brings its own calibration: the 4.00, 6.86 and
        // 9.18 standards at the readings of calibrationActivity's default button.
        dosingMode = 3;
        upperCalPoints[0] = 400;
        upperCalPoints[1] = 686;
        upperCalPoints[2] = 918;
        lowerCalPoints[0] = 273;
        lowerCalPoints[1] = 412;
        lowerCalPoints[2] = 517;

        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        temperatureText = (TextView) findViewById(R.id.temperatureTextview);
        phValueText = (TextView) findViewById(R.id.phValueText);
        phSafeValueText = (TextView) findViewById(R.id.phSafeValue);
        phSafeMinText = (TextView) findViewById(R.id.ph_safe_min);
        phSafeMaxText = (TextView) findViewById(R.id.ph_safe_max);
        minPhEdit = (EditText) findViewById(R.id.minPHEditText);
        maxPhEdit = (EditText) findViewById(R.id.maxEditText);
        phOffIcon = (ImageView) findViewById(R.id.ph_c_off);
        phOnIcon = (ImageView) findViewById(R.id.ph_c_on);
        lockLayout = (LinearLayout) findViewById(R.id.lock);
        systemErrorText = (TextView) findViewById(R.id.PHSystemErrorState);
        signalLight = (ImageView) findViewById(R.id.signalLightMain);
        minLayout = (LinearLayout) findViewById(R.id.min);
        maxLayout = (LinearLayout) findViewById(R.id.max);
        phGauge = (phView) findViewById(R.id.ph_view);
        requestQueue = Volley.newRequestQueue(mainPHSensor.this);

        backButton = (LinearLayout) findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        settingButton = (LinearLayout) findViewById(R.id.settingBtn);
        settingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent settingIntent = new Intent();
                settingIntent.setClass(mainPHSensor.this, setting.class);
                startActivity(settingIntent);
            }
        });
        // Hidden until the sensor has sent its settings ("SKS") or calibration ("RDA").
        calibrationLayout = (LinearLayout) findViewById(R.id.calibrationBtn);
        calibrationLayout.setVisibility(LinearLayout.INVISIBLE);
        calibrationLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent calibrationIntent = new Intent();
                calibrationIntent.setClass(mainPHSensor.this, calibrationActivity.class);
                startActivity(calibrationIntent);
            }
        });
        LinearLayout middleBackground = (LinearLayout) findViewById(R.id.middle_background);
        middleBackground.getBackground().setAlpha(80);
        phControlEdit = (EditText) findViewById(R.id.phControlValueEdit);
        uploadButton = (Button) findViewById(R.id.uploadControlBtn);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final float controlPh;
                final float minPh;
                final float maxPh;
                try {
                    controlPh = Float.valueOf(phControlEdit.getText().toString());
                    minPh = Float.valueOf(minPhEdit.getText().toString());
                    maxPh = Float.valueOf(maxPhEdit.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                targetRaw = toRawReading((int) (controlPh * 100));
                minThreshold = tenthsToRawReading((int) (minPh * 10));
                maxThreshold = tenthsToRawReading((int) (maxPh * 10));
                // The control step as calibrationActivity's save works it out: twice the raw step
                // of 3 hundredths, at least 4, doubled for the "normal" step stored per device.
                int controlPix = 2 * getCalibrationOffset(targetRaw);
                if (controlPix < 4) {
                    controlPix = 4;
                }
                if (searchDevices.prefs.getInt(deviceId + "controlPixType", 0) == 1) {
                    controlPix = controlPix * 2;
                }
                // "CTT": direction, target split in base 100, step and temperature offset, laid
                // out as calibrationActivity sends it. The limits follow in the status frame.
                final byte[] control = new byte[]{67, 84, 84, (byte) unusedCounterZ, 1, 1,
                        (byte) (targetRaw / 100), (byte) (targetRaw % 100), 0, (byte) controlPix, 0, 0, 0, (byte) phAdjust};
                new Thread(new Runnable() {
                    public void run() {
                        sensorClient.sendCommand(control, 5);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        SensorConnection.sendStatusRequest();
                    }
                }).start();
                uploadReady = true;
            }
        });
        remotePageLayout = (LinearLayout) findViewById(R.id.remote_page);
        remotePageLayout.setVisibility(LinearLayout.GONE);
        remotePageLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent remoteIntent = new Intent(mainPHSensor.this, PHsensorRemote.class);
                remoteIntent.putExtra("id", "" + deviceId);
                startActivity(remoteIntent);
            }
        });

        messageHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what != 1) {
                    return;
                }
                int type = msg.getData().getInt("type");
                if (type == 1 || type == 10) {
                    DecimalFormat ph2Decimal = new DecimalFormat("0.00");
                    if (rawPhReading == 0 && phValueFloat == 0)
                        phValueText.setText("--");
                    else
                        phValueText.setText(ph2Decimal.format(phValueFloat / 100f));
                    phGauge.setNorTemp((int) (phValueFloat / 10));
                    if (outputState == 0) {
                        phOffIcon.setVisibility(View.VISIBLE);
                        phOnIcon.setVisibility(View.GONE);
                    } else if (outputState == 1) {
                        phOffIcon.setVisibility(View.GONE);
                        phOnIcon.setVisibility(View.VISIBLE);
                    }
                    switch (errorState) {
                        case 0:
                            systemErrorText.setText("");
                            break;
                        case 1:
                            systemErrorText.setText(getResources().getString(R.string.ph_too_high));
                            break;
                        case 2:
                            systemErrorText.setText(getResources().getString(R.string.ph_too_low));
                            break;
                        case 5:
                            systemErrorText.setText("");
                            break;
                    }
                    if (temperatureValid && currentTemperature < 50 && currentTemperature > 0)
                        temperatureText.setText(formatOneDecimal(currentTemperature) + "\u2103");
                    else
                        temperatureText.setText("--");
                    // The light blinks once per reading; while calibrating, the calibration
                    // screen's light blinks and its strip follows the reading.
                    if (isCalibrating) {
                        calibrationActivity.nowVoltageText.setText("" + rawPhReading);
                        if (calibrationActivity.signalLight.getVisibility() != View.INVISIBLE)
                            calibrationActivity.signalLight.setVisibility(View.INVISIBLE);
                        else
                            calibrationActivity.signalLight.setVisibility(View.VISIBLE);
                        if (calibrationActivity.calibrationView != null)
                            calibrationActivity.calibrationView.refresh();
                    } else if (signalLight.getVisibility() != View.INVISIBLE) {
                        signalLight.setVisibility(View.INVISIBLE);
                    } else {
                        signalLight.setVisibility(View.VISIBLE);
                    }
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                } else if (type == 9 || type == 11) {
                    DecimalFormat ph1Decimal = new DecimalFormat("0.0");
                    DecimalFormat ph2Decimal = new DecimalFormat("0.00");
                    String controlStr = ph2Decimal.format(rawToPh100(targetRaw) / 100f);
                    String minStr = ph1Decimal.format(rawToPhWhole(minThreshold) / 10f);
                    String maxStr = ph1Decimal.format(rawToPhWhole(maxThreshold) / 10f);
                    phSafeValueText.setText(controlStr);
                    // Unset values (raw 0) hide their layouts.
                    if (targetRaw == 0)
                        lockLayout.setVisibility(LinearLayout.INVISIBLE);
                    else
                        lockLayout.setVisibility(LinearLayout.VISIBLE);
                    if (maxThreshold != 0) {
                        phSafeMaxText.setText(maxStr);
                        maxLayout.setVisibility(LinearLayout.VISIBLE);
                    } else
                        maxLayout.setVisibility(LinearLayout.INVISIBLE);
                    if (minThreshold != 0) {
                        phSafeMinText.setText(minStr);
                        minLayout.setVisibility(LinearLayout.VISIBLE);
                    } else
                        minLayout.setVisibility(LinearLayout.INVISIBLE);
                    phControlEdit.setText(controlStr);
                    minPhEdit.setText(minStr);
                    maxPhEdit.setText(maxStr);
                }
            }
        };

        // what=1: type 1 no link on start (OK closes the screen), type 2 lost link after a failed
        // reconnect (OK ends the app, polling stops), type 19 target adjusted to the nearest raw
        // step; what=2 connected; what=3 reconnect.
        dialogHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    int type = msg.getData().getInt("type");
                    if (type == 1) {
                        try {
                            new AlertDialog.Builder(mainPHSensor.this)
                                    .setMessage(R.string.nolink)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (type == 2) {
                        new AlertDialog.Builder(mainPHSensor.this).setMessage(getResources().getString(R.string.outlink))
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        System.exit(0);
                                    }
                                }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
                        controlPolling("stop");
                    } else if (type == 19) {
                        new AlertDialog.Builder(mainPHSensor.this).setMessage(getResources().getString(R.string.auto_fix))
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
                    }
                } else if (msg.what == 2) {
                    System.out.println("pH sensor connected");
                } else if (msg.what == 3) {
                    new ConnectThread().start();
                }
            }
        };
        // The socket thread starts only after both handlers exist, because it reports through them.
        sensorClient.connectThread.start();

        checkOnline(requestQueue);
    }

    /**
     * Reopens the socket after the keep-alive ran down; a closed Socket cannot reconnect, so a new
     * one replaces it together with the shared streams.
     */
    class ConnectThread extends Thread {
        @Override
        public void run() {
            try {
                SensorConnection.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            SensorConnection.socket = new Socket();
            InetSocketAddress address = new InetSocketAddress(sensorClient.host, 8080);
            try {
                SensorConnection.socket.connect(address, 1000);
                SensorConnection.outStream = SensorConnection.socket.getOutputStream();
                SensorConnection.writer = new PrintWriter(SensorConnection.outStream, true);
                SensorConnection.printStream = new PrintStream(SensorConnection.outStream);
            } catch (IOException e) {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("type", 2);
                msg.what = 1;
                msg.setData(bundle);
                dialogHandler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        wasPaused = false;
        controlPolling("start");
    }

    @Override
    public void onPause() {
        super.onPause();
        controlPolling("stop");
    }

    @Override
    public void onDestroy() {
        if (!sendDisabled) {
            try {
                if (SensorConnection.socket != null)
                    SensorConnection.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        activityActive = false;
        super.onDestroy();
    }
}
