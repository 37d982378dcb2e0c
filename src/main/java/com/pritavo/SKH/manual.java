/*
 * Acts as a manual control page for a device reached through SKH.tcpClient: every radio button,
 * switch and seek bar, and both save buttons, send a five-byte frame starting with the letters M,
 * A, N, where the fourth byte picks the function and the fifth carries its value or on/off state.
 * The page also shows live status: callers use the static sendMessage, which queues a Message on
 * messageHandler. That handler is built in onCreate on the UI thread, reads shared fields of SKH
 * and writes them into the two static text views. Because messageHandler and both views are
 * assigned only in onCreate, sendMessage needs this page to have been created first.
 */
package com.pritavo.SKH;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pritavo.mainControllerDosing.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class manual extends AppCompatActivity {

    /**
     * Static so the static messageHandler can reach them; each onCreate points them at the views
     * of the newest instance of this page.
     */
    public static TextView autoInfo;
    public static TextView infoText;



    //向信息显示的 handler 发送消息
    public static void sendMessage(int state, int type) {
        // Packs state into what and type into the bundle under the key "type". The handler only
        // redraws when both are 1, so sendMessage(1, 1) refreshes both text views and any other
        // pair has no visible effect.
        Message m = new Message();
        Bundle b = new Bundle();
        b.putInt("type", type);
        m.what = state;
        m.setData(b);

        // Handler.sendMessage only queues the message, so this returns at once. The text views
        // change later on the looper the handler was built on, not on the caller's thread.
        messageHandler.sendMessage(m);
    }

    /**
     * Assigned anew in each onCreate, so messages reach the handler of the latest created manual
     * page. It stays null until the first onCreate runs, so sendMessage must not be called before
     * then.
     */
    static Handler messageHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.skh_manual);
        // Records this page in the shared SKH.currentPage field. map.onCreate overwrites it with
        // "map", which is why onResume sets it again.
        SKH.currentPage = "manual";

        infoText = (TextView) findViewById(R.id.infoText);
        autoInfo = (TextView) findViewById(R.id.autoInfo);

        //选项1
        final RadioButton radio_kh = (RadioButton) findViewById(R.id.radio_kh);
        radio_kh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen option is kept in SKH.stateA1 as 0, 1 or 2, and the same number goes
                // out as the last byte of a function-0 frame. The three radio buttons therefore
                // send M,A,N,0,0 through M,A,N,0,2.
                SKH.stateA1 = 0;
                SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 0, 0}, 5);
            }
        });
        //选项2
        final RadioButton radio_mgca = (RadioButton) findViewById(R.id.radio_mgca);
        radio_mgca.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SKH.stateA1 = 1;
                SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 0, 1}, 5);
            }
        });


        //选项3
        final RadioButton radio_ca = (RadioButton) findViewById(R.id.radio_ca);
        radio_ca.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SKH.stateA1 = 2;
                SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 0, 2}, 5);
            }
        });

        //打开设置页
        final LinearLayout settingBtn = (LinearLayout)findViewById(R.id.settingBtn) ;
        // Opens the setting page on top of this one; this page stays in the back stack, and its
        // onResume runs when the user comes back.
        settingBtn.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       Intent m4 = new Intent();
                       m4.setClass(manual.this,setting.class);
                       startActivity(m4);
                   }
        });

        //显示地图信息
        final Button test_map = (Button) findViewById(R.id.test_map);
        test_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startActivity only queues the new page, so the CHKM request below is sent while
                // this click handler still runs, before the map page is created.
                Intent m5 = new Intent();
                m5.setClass(manual.this, map.class);
                startActivity(m5);

                SKH.tcpClient.sendFrame(new byte[]{'C', 'H', 'K', 'M'}, 5);

            }
        });

        //保存参数
        final Button save_setting = (Button) findViewById(R.id.save_setting);
        save_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Function bytes 21 and 22 are the two save commands; each sends the fixed value 1
                // and has no off frame.
                SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 21, 1}, 5);
            }
        });
        final Button save_driver = (Button) findViewById(R.id.save_driver);
        save_driver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 22, 1}, 5);
            }
        });

        //测试
        final Switch auto_test = (Switch) findViewById(R.id.auto_test);
        auto_test.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Each switch has its own function byte, from 1 here up to 17, and sends 1 when turned
            // on and 0 when turned off. onCheckedChanged also fires when the checked state is
            // changed from code, which would send a frame too.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 1, 1}, 5);
                } else {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 1, 0}, 5);
                }
            }
        });
        final Switch auto_test_continous = (Switch) findViewById(R.id.auto_test_continous);
        auto_test_continous.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 2, 1}, 5);
                } else {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 2, 0}, 5);
                }
            }
        });
        final Switch auto_test_noclean = (Switch) findViewById(R.id.auto_test_noclean);
        auto_test_noclean.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 3, 1}, 5);
                } else {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 3, 0}, 5);
                }
            }
        });
        final Switch auto_test_nowater = (Switch) findViewById(R.id.auto_test_nowater);
        auto_test_nowater.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 4, 1}, 5);
                } else {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 4, 0}, 5);
                }
            }
        });
        // Function bytes 5 and 6 go to the two water switches; as with every switch, only a state
        // change sends, so tapping a switch back to its old state sends a second frame with the
        // opposite value.
        final Switch outWater = (Switch) findViewById(R.id.outWater);
        outWater.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 5, 1}, 5);
                } else {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 5, 0}, 5);
                }
            }
        });
        final Switch inwater = (Switch) findViewById(R.id.inwater);
        inwater.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 6, 1}, 5);
                } else {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 6, 0}, 5);
                }
            }
        });
        final Switch goStep = (Switch) findViewById(R.id.goStep);
        goStep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 7, 1}, 5);
                } else {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 7, 0}, 5);
                }
            }
        });
        final Switch dropStep1 = (Switch) findViewById(R.id.dropStep1);
        dropStep1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 8, 1}, 5);
                } else {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 8, 0}, 5);
                }
            }
        });
        final Switch dropStep2 = (Switch) findViewById(R.id.dropStep2);
        dropStep2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 9, 1}, 5);
                } else {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 9, 0}, 5);
                }
            }
        });
        final Switch dropStep3 = (Switch) findViewById(R.id.dropStep3);
        dropStep3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 10, 1}, 5);
                } else {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 10, 0}, 5);
                }
            }
        });
        final Switch fill_drop1 = (Switch) findViewById(R.id.fill_drop1);
        fill_drop1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 11, 1}, 5);
                } else {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 11, 0}, 5);
                }
            }
        });
        final Switch fill_outWater = (Switch) findViewById(R.id.fill_outWater);
        fill_outWater.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 12, 1}, 5);
                } else {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 12, 0}, 5);
                }
            }
        });
        final Switch wash = (Switch) findViewById(R.id.wash);
        wash.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 13, 1}, 5);
                } else {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 13, 0}, 5);
                }
            }
        });
        final Switch deepwash = (Switch) findViewById(R.id.deepwash);
        deepwash.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 14, 1}, 5);
                } else {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 14, 0}, 5);
                }
            }
        });
        final Switch test1_light = (Switch) findViewById(R.id.test1_light);
        test1_light.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 15, 1}, 5);
                } else {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 15, 0}, 5);
                }
            }
        });
        final Switch test2_light = (Switch) findViewById(R.id.test2_light);
        test2_light.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 16, 1}, 5);
                } else {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 16, 0}, 5);
                }
            }
        });
        // 17 is the highest switch function byte. 18 to 20 belong to the seek bars below and 21
        // and 22 to the save buttons, so a new control needs a byte outside 0 to 22 to stay
        // distinct.
        final Switch shakeopen = (Switch) findViewById(R.id.shakeopen);
        shakeopen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 17, 1}, 5);
                } else {
                    SKH.tcpClient.sendFrame(new byte[]{'M', 'A', 'N', 17, 0}, 5);
                }
            }
        });

        //测试参数选择
        final SeekBar drop_speed = (SeekBar) findViewById(R.id.drop_speed);
        drop_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Nothing is sent while the thumb is dragged. Only the final position goes out in
            // onStopTrackingTouch, so one drag produces one frame.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The cast keeps only the low eight bits of the progress. 100 sends 100, 200 sends
                // the bit pattern of 200 (the Java byte -56), and 256 would send 0, so the bar's
                // maximum decides whether wrapping can happen.
                byte currentState[] = {'M', 'A', 'N', 18, (byte) seekBar.getProgress()};
                SKH.tcpClient.sendFrame(currentState, 5);
            }
        });
        final SeekBar inwater_speed = (SeekBar) findViewById(R.id.inwater_speed);
        inwater_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Function byte 19 uses the same one-byte encoding as the drop speed bar.
                byte currentState[] = {'M', 'A', 'N', 19, (byte) seekBar.getProgress()};
                SKH.tcpClient.sendFrame(currentState, 5);
            }
        });
        final SeekBar outwater_speed = (SeekBar) findViewById(R.id.outwater_speed);
        outwater_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Function byte 20. As with the other two bars, a touch release is needed to send,
                // so progress changed only from code is never sent.
                byte currentState[] = {'M', 'A', 'N', 20, (byte) seekBar.getProgress()};
                SKH.tcpClient.sendFrame(currentState, 5);
            }
        });

        //信息显示
        messageHandler = new Handler() {
            // The no-argument Handler constructor binds to the looper of the thread running
            // onCreate, which is the UI thread. handleMessage can therefore touch the text views
            // even when sendMessage was called from another thread.
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Two-decimal formatter for SKH.countS, which is shown divided by 100: countS 1234
                // appears as 12.34 and countS 5 as 0.05.
                NumberFormat nf2 = new DecimalFormat("0.00");
                // Only what 1 with type 1 is handled; all other messages are consumed and leave
                // the display unchanged.
                if (msg.what == 1) {
                    int type = msg.getData().getInt("type");
                    if (type == 1) {
                        String stateStrings = "";
                        String stateStrings1 = "";
                        String stateStrings2 = "";
                        // Reads the first ten columns of rows 0, 1 and 2 of SKH.resultBuffer, so
                        // each row must hold at least ten entries. Each value is prefixed with a
                        // bar, giving per row a string such as "|3|7|0" and so on.
                        for (byte i = 0; i < 10; i++) {
                            stateStrings += "|" + SKH.resultBuffer[0][i];
                            stateStrings1 += "|" + SKH.resultBuffer[1][i];
                            stateStrings2 += "|" + SKH.resultBuffer[2][i];
                        }
                        // The empty-string joins add nothing, so fields such as channelN, stepS
                        // and doseCount run together without separators: values 1, 2 and 0 print
                        // as "code:120". Only the labelled fields are set off by a slash and a
                        // label, and the cast fields print as their int values.
                        infoText.setText("code:" + SKH.channelN + "" + SKH.stepS + "" + SKH.doseCount + "" + SKH.statusCode + "" + SKH.retryCount
                                + "" + SKH.stepT + "" + SKH.waitCount
                                + "/outSpeed:" + (int) SKH.stateV
                                + "/inSpeed:" + (int) SKH.stateW
                                + "/dropEN:" + (int) SKH.stateX
                                + "/dropSpeed:" + (int) SKH.stateY
                                + "/needShake:" + (int) SKH.stateZ
                                + "" + (int) SKH.stateA
                                + "" + (int) SKH.stateB
                                + "/wifi_re:" + (int) SKH.stateC
                                + "/ATCount:" + (int) SKH.stateD);

                        // Follows the same scheme as infoText: labelled fields get a slash and a
                        // label, and the rest are appended directly. The two statusBytes show as
                        // int values split by a slash, and the three resultBuffer row strings
                        // close the text, followed by two CR LF line breaks.
                        autoInfo.setText(
                                "step:" + (int) SKH.testState
                                        + "/DropCount:" + SKH.countK
                                        + "/DropStep:" + SKH.countZ
                                        + "" + (int) SKH.stateM
                                        + "" + SKH.countT
                                        + "" + SKH.countV
                                        + "/" + SKH.countW
                                        + ":" + SKH.countX
                                        + "" + nf2.format((float) SKH.countS / 100.0)
                                        + "" + (int) SKH.statusBytes[0] + "/" + (int) SKH.statusBytes[1]
                                        + ""
                                        + SKH.channelO
                                        + ""
                                        + SKH.channelP
                                        + ""
                                        + SKH.channelQ
                                        + ""
                                        + (int) SKH.modeP
                                        + ""
                                        + SKH.countR
                                        + ""
                                        + stateStrings
                                        + ""
                                        + stateStrings1
                                        + ""
                                        + stateStrings2
                                        + "\r\n\r\n");
                    }
                }
            }
        };
    }
    @Override
    public void onResume() {
        super.onResume();
        System.out.println("---获得初始信息  resume manual");
        // Sets the page name again because the map page overwrites SKH.currentPage with "map" and
        // does not restore it when it finishes.
        SKH.currentPage = "manual";
    }
}
