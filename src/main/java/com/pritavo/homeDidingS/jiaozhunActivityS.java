package com.pritavo.homeDidingS;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;

import com.pritavo.function.myEditTextFloat;
import com.pritavo.mainControllerDosing.R;

/**
 * Calibration screen of the newer pump (homeDidingS): the same screen as homeDiding's jiaozhunActivity,
 * sending over SocketClient. The device's calibration answer ({e, parsed by SocketClient into
 * homeDidingS.spareInts3) arrives on calibrationHandler with "ifshow" = 5 and is shown in a dialog.
 */
@SuppressLint("HandlerLeak")
public class jiaozhunActivityS extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {

    public static Handler calibrationHandler;
    public static ImageView returnImage;
    public static Button calibrateButton;
    public static TextView checkText;
    public int selectedChannel = 1;

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        if (checkedId == R.id.setting_c1) {
            selectedChannel = 1;
            checkText.setText(R.string.ch1);
        } else if (checkedId == R.id.setting_c2) {
            selectedChannel = 2;
            checkText.setText(R.string.ch2);
        } else if (checkedId == R.id.setting_c3) {
            selectedChannel = 3;
            checkText.setText(R.string.ch3);
        } else if (checkedId == R.id.setting_c4) {
            selectedChannel = 4;
            checkText.setText(R.string.ch4);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.diding_jiaozhun);

        RadioGroup channelSwitchGroup = findViewById(R.id.switch_btn_id);
        channelSwitchGroup.setOnCheckedChangeListener(this);

        calibrateButton = findViewById(R.id.c_1ml);
        returnImage = findViewById(R.id.adjust_return);
        checkText = findViewById(R.id.check_tv);

        calibrationHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (isFinishing())
                    return;
                int ifshow = msg.getData().getInt("ifshow");
                if (ifshow == 5) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(jiaozhunActivityS.this);
                    builder.setMessage("" + homeDidingS.spareInts3[0]);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }
            }
        };

        returnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        calibrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(jiaozhunActivityS.this)
                        .setMessage(R.string.jiaozhuntip)
                        .setCancelable(false)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                return;
                            }
                        })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (selectedChannel) {
                                    case 1:
                                        SocketClient.sendPaddedBytes(new byte[]{'C', 's', 0, 0, 0, 0, 0, 0});
                                        break;
                                    case 2:
                                        SocketClient.sendPaddedBytes(new byte[]{'C', 's', 1, 0, 0, 0, 0, 0});
                                        break;
                                    case 3:
                                        SocketClient.sendPaddedBytes(new byte[]{'C', 's', 2, 0, 0, 0, 0, 0});
                                        break;
                                    case 4:
                                        SocketClient.sendPaddedBytes(new byte[]{'C', 's', 3, 0, 0, 0, 0, 0});
                                        break;
                                }
                                View view = getLayoutInflater().inflate(R.layout.diding_jiaozhunml, null);
                                AlertDialog.Builder builder = new AlertDialog.Builder(jiaozhunActivityS.this);
                                builder.setView(view);
                                builder.setMessage(R.string.output_value);
                                final myEditTextFloat editText = view.findViewById(R.id.myEditText);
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
                                        String text = editText.getText().toString();
                                        int v = Math.round((text.equals("") || text.equals("0") ? 1 : Float.parseFloat(text)) * 100);
                                        switch (selectedChannel) {
                                            case 1:
                                                SocketClient.sendPaddedBytes(new byte[]{'C', 'm', 0, (byte) (v / 100), (byte) (v % 100), 0, 0, 0});
                                                break;
                                            case 2:
                                                SocketClient.sendPaddedBytes(new byte[]{'C', 'm', 1, (byte) (v / 100), (byte) (v % 100), 0, 0, 0});
                                                break;
                                            case 3:
                                                SocketClient.sendPaddedBytes(new byte[]{'C', 'm', 2, (byte) (v / 100), (byte) (v % 100), 0, 0, 0});
                                                break;
                                            case 4:
                                                SocketClient.sendPaddedBytes(new byte[]{'C', 'm', 3, (byte) (v / 100), (byte) (v % 100), 0, 0, 0});
                                                break;
                                        }
                                    }
                                });
                                Dialog d = builder.create();
                                d.setCanceledOnTouchOutside(false);
                                d.show();
                            }
                        })
                        .show();
            }
        });
    }

}
