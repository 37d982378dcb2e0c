/*
 * Calibration screen for one of four dosing channels. A radio group sets selectedChannel and the
 * label. The calibrate button asks for confirmation, then sends a 'C','s' start frame for that
 * channel through DeviceConnection.sendFrame and opens a second dialog for the measured volume,
 * which goes out as a 'C','m' frame. Channels 1–4 in the UI map to indexes 0–3 in the frames, and
 * both dialogs must be confirmed before the volume is sent.
 */
package com.pritavo.homeDiding;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;

import com.pritavo.function.myEditTextFloat;
import com.pritavo.mainControllerDosing.R;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class jiaozhunActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * The views sit in static fields, so they refer to the most recently created instance's
     * layout.
     */
    public static ImageView returnImage;
    public static Button calibrateButton;
    public static TextView checkText;
    public static RadioButton channel1Button;
    public static RadioButton channel2Button;
    public static RadioButton channel3Button;
    public static RadioButton channel4Button;
    public static byte[] spareBytes = new byte[4];
    /**
     * Holds 1–4 to match the radio buttons; it stays 1 until a button change is reported.
     */
    public int selectedChannel = 1;




    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Only the four channel button ids change the selection; any other id leaves it as it is.
        switch (checkedId) {
            case R.id.setting_c1:
                selectedChannel = 1;
                checkText.setText(R.string.ch1);
                break;
            case R.id.setting_c2:
                selectedChannel = 2;
                checkText.setText(R.string.ch2);
                break;
            case R.id.setting_c3:
                selectedChannel = 3;
                checkText.setText(R.string.ch3);
                break;
            case R.id.setting_c4:
                selectedChannel = 4;
                checkText.setText(R.string.ch4);

                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Translucent status and navigation bars let the layout draw behind the system bars.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        // Must run before setContentView, after which the window features are fixed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.diding_jiaozhun);

        channel1Button = findViewById(R.id.setting_c1);
        channel2Button = findViewById(R.id.setting_c2);
        channel3Button = findViewById(R.id.setting_c3);
        channel4Button = findViewById(R.id.setting_c4);
        RadioGroup channelSwitchGroup = findViewById(R.id.switch_btn_id);

        // The activity itself receives selection changes through onCheckedChanged.
        channelSwitchGroup.setOnCheckedChangeListener(this);

        calibrateButton = findViewById(R.id.c_1ml);
        returnImage = findViewById(R.id.adjust_return);

        checkText = findViewById(R.id.check_tv);


        returnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen without sending anything.
                finish();
            }
        });


        calibrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calibration takes two steps. This confirmation dialog is not cancelable, so only
                // its buttons close it.
                new AlertDialog.Builder(jiaozhunActivity.this)
                        .setMessage(R.string.jiaozhuntip)
                        .setCancelable(false)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel sends nothing and no volume dialog follows.
                                return;
                            }
                        })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sends the start command 'C','s' with the zero-based channel;
                                // sendFrame repeats these 8 bytes twice inside its frame.
                                switch (selectedChannel) {
                                    case 1:
                                        DeviceConnection.sendFrame(new byte[]{'C', 's', 0, 0, 0, 0, 0, 0});
                                        break;
                                    case 2:
                                        DeviceConnection.sendFrame(new byte[]{'C', 's', 1, 0, 0, 0, 0, 0});
                                        break;
                                    case 3:
                                        DeviceConnection.sendFrame(new byte[]{'C', 's', 2, 0, 0, 0, 0, 0});
                                        break;
                                    case 4:
                                        DeviceConnection.sendFrame(new byte[]{'C', 's', 3, 0, 0, 0, 0, 0});
                                        break;
                                }
                                // The volume dialog is built only after the start command has been
                                // handed to a send thread.
                                View view = getLayoutInflater().inflate(R.layout.diding_jiaozhunml, null);
                                AlertDialog.Builder builder = new AlertDialog.Builder(jiaozhunActivity.this);
                                builder.setView(view);
                                builder.setMessage(R.string.output_value);
                                final myEditTextFloat editText = view.findViewById(R.id.myEditText);
                                // One decimal place and a 0.01–255 range are passed to the custom
                                // field, which starts out showing 1.0.
                                editText.setLimitFloat(1);
                                editText.setText("1.0");
                                editText.setRange((float) 0.01, (float) 255);
                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        return;
                                    }
                                });
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Float ml = 0.00f;
                                        // Only an empty string or exactly "0" falls back to 1 ml.
                                        // Any other text, such as "0.0", is parsed as it is, and
                                        // non-numeric text makes parseFloat throw
                                        // NumberFormatException.
                                        if (editText.getText().toString() != null
                                                && !editText.getText().toString().equals("")
                                                && !editText.getText().toString().equals("0"))
                                            ml = Float.parseFloat(editText.getText()
                                                    .toString());
                                        else ml = (float) 1;
                                        // The volume is sent in hundredths, split into whole and
                                        // hundredths bytes. 2.35 ml gives v = 235, sent as 2 and
                                        // 35. 255 ml gives 25500, sent as 255 and 0, with 255 held
                                        // in the signed byte as -1.
                                        int v = Math.round(ml * 100);
                                        switch (selectedChannel) {
                                            case 1:
                                                DeviceConnection.sendFrame(new byte[]{'C', 'm', 0, (byte) (v / 100), (byte) (v % 100), 0, 0, 0});
                                                break;
                                            case 2:
                                                DeviceConnection.sendFrame(new byte[]{'C', 'm', 1, (byte) (v / 100), (byte) (v % 100), 0, 0, 0});
                                                break;
                                            case 3:
                                                DeviceConnection.sendFrame(new byte[]{'C', 'm', 2, (byte) (v / 100), (byte) (v % 100), 0, 0, 0});
                                                break;
                                            case 4:
                                                DeviceConnection.sendFrame(new byte[]{'C', 'm', 3, (byte) (v / 100), (byte) (v % 100), 0, 0, 0});
                                                break;
                                        }
                                    }
                                });
                                // Touching outside does not close the volume dialog; only its
                                // buttons do.
                                Dialog d = builder.create();
                                d.setCanceledOnTouchOutside(false);
                                d.show();
                            }
                        })
                        .show();

            }
        });


    }


    /**
     * Nothing is refreshed on return; only the superclass runs.
     */
    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * No connection or state is released when the screen stops.
     */
    @Override
    protected void onStop() {
        super.onStop();

    }

}
