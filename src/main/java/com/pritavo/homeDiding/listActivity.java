/*
 * Shows a device settings panel that slides up from the bottom of the screen. It displays the
 * device's hardware version from homeDiding.versionBytes and the app's version name, and offers
 * buttons for the timer, channel renaming, router setup, calibration/reset and closing. Channel
 * names are saved in shared preferences through searchDevices.prefsEditor under keys built from
 * homeDiding.deviceId plus ":RenameMsg1" to ":RenameMsg4". Every onResume posts a message to the
 * static messageHandler, which sends three read frames to the device through DeviceConnection.
 * Both closing paths slide the panel out over 200 ms and call finish() from a 200 ms timer, so the
 * animation runs before the activity goes away.
 */
package com.pritavo.homeDiding;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;

import app.dosing.AppUtils;

import com.pritavo.function.setWifiActivity;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class listActivity extends AppCompatActivity {
    private ImageView timerButton;    //定时
    private ImageView nameButton;        //设备改名
    private ImageView advancedButton;
    //高级设置
    private Button deleteButton;
    private ImageView setWifiButton;        //设备连接路由器
    /**
     * These public static view references are reassigned in each onCreate, so after a second
     * instance is created they point at that instance's views, not the first one's.
     */
    public static TextView firstTextView;
    public static TextView secondTextView;
    public static TextView thirdTextView;
    public static TextView fourthTextView;
    public static TextView hardwareVersionText;        //硬件版本
    public static TextView softwareVersionText;        //软件版本
    public static int spareIntOne, spareIntTwo;
    public static LinearLayout moveContent;
    public static byte[][] byteTable = new byte[4][3];


    /**
     * The no-argument Handler binds to the Looper of the thread that initializes this static
     * field. It sleeps 100 ms before each of its three sends, so one message blocks that thread
     * for about 300 ms in total.
     */
    static Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Bundle.getInt returns 0 for a missing key, so a message without "sendcheck" sends
            // nothing.
            int sendCheck = msg.getData().getInt("sendcheck");
            msg.getData().getInt("show");

            if (sendCheck == 1) {
                try {

                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Each frame is eight bytes: two ASCII command characters followed by six zero
                // bytes. The three frames go out in the fixed order 'o', 'd', 't'.
                DeviceConnection.sendFrame(new byte[]{'R', 'o', 0, 0, 0, 0, 0, 0});
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                DeviceConnection.sendFrame(new byte[]{'R', 'd', 0, 0, 0, 0, 0, 0});
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                DeviceConnection.sendFrame(new byte[]{'R', 't', 0, 0, 0, 0, 0, 0});
            }

        }
    };

    /**
     * Passing true animates translationY from 1000 px to 0 over 400 ms (slide in); passing false
     * animates from 0 to 1000 px over 200 ms (slide out). The 200 ms out-duration matches the
     * finish delay used by both closing paths. A null argument would throw when unboxed.
     */
    private void slideContent(Boolean showOrHide) {
        AnimatorSet set;
        //在屏幕内显示
        if (showOrHide) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(moveContent,
                    "translationY", 1000, 0);
            set = new AnimatorSet();
            set.setDuration(400);
            set.playTogether(anim);
            set.setInterpolator(new AccelerateDecelerateInterpolator());
            set.start();
        } else {//滑出屏幕
            ObjectAnimator anim = ObjectAnimator.ofFloat(moveContent,
                    "translationY", 0, 1000);
            set = new AnimatorSet();
            set.setDuration(200);
            set.playTogether(anim);
            set.setInterpolator(new AccelerateDecelerateInterpolator());
            set.start();
        }
    }

    /**
     * Back does not call super, so the default finish is replaced by the slide-out followed by a
     * delayed finish.
     */
    @Override
    public void onBackPressed() {

        slideContent(false);

        // finish() runs on the Timer's own background thread after 200 ms, once the 200 ms
        // slide-out has had time to play. Each close creates a new Timer.
        new Timer().schedule(new TimerTask() {
            public void run() {
                listActivity.this.finish();
            }
        }, 200);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.diding_mylist);

        hardwareVersionText = (TextView) findViewById(R.id.hver_tv);
        softwareVersionText = (TextView) findViewById(R.id.sver_tv);
        moveContent = (LinearLayout) findViewById(R.id.move_content);

        hardwareVersionText.setText("" + homeDiding.versionBytes[0] + "." + homeDiding.versionBytes[1] + "." + homeDiding.versionBytes[2] + "."
                + homeDiding.versionBytes[3]);

        try {
            // Flags 0 request only basic package info. If the lookup fails, the software version
            // text keeps its layout default.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            softwareVersionText.setText(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        timerButton = (ImageView) findViewById(R.id.button_timer);
        nameButton = (ImageView) findViewById(R.id.button_name);
        advancedButton = (ImageView) findViewById(R.id.button_advan);
        setWifiButton = (ImageView) findViewById(R.id.button_setwifi);
        deleteButton = (Button) findViewById(R.id.button_friends_delete);
        firstTextView = (TextView) findViewById(R.id.tv1);
        secondTextView = (TextView) findViewById(R.id.tv2);
        thirdTextView = (TextView) findViewById(R.id.tv3);
        fourthTextView = (TextView) findViewById(R.id.tv4);


        // The delete button closes the panel exactly as onBackPressed does.
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                slideContent(false);

                new Timer().schedule(new TimerTask() {
                    public void run() {
                        listActivity.this.finish();
                    }
                }, 200);


            }
        });

        setWifiButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only a connection type of 2 opens setWifiActivity. Any other value shows the
                // cannot_homewifi alert, whose OK button only dismisses it.
                if (AppUtils.getConnectionType(listActivity.this) == 2) {
                    Intent intent = new Intent();
                    intent.setClass(listActivity.this, setWifiActivity.class);
                    listActivity.this.startActivity(intent);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(listActivity.this);
                    builder.setMessage(R.string.cannot_homewifi);
                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                }
                            });
                    builder.create().show();
                }
            }
        });

        timerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(listActivity.this, timerActivity.class);
                listActivity.this.startActivity(intent);
            }
        });
        // Opens a full-width rename dialog with one field per channel, prefilled from
        // homeDiding.channelName(1) to channelName(4).
        nameButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                Dialog dialog = new Dialog(listActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                dialog.setContentView(R.layout.diding_name);
                dialog.show();

                Window window = dialog.getWindow();
                // Setting the content view again after show() replaces the dialog's views. The
                // EditTexts and save button are looked up from the window after this, so they
                // belong to this second inflation.
                window.setContentView(R.layout.diding_name);
                // Adds 10 px of padding on the left and right, then stretches the dialog to the
                // screen width and wraps its height to the content.
                window.getDecorView().setPadding(10, 0, 10, 0);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
                final EditText nameEdit1;//四个名字框
                final EditText nameEdit2;//四个名字框
                final EditText nameEdit3;//四个名字框
                final EditText nameEdit4;//四个名字框
                nameEdit1 = (EditText) window.findViewById(R.id.name_et1);
                nameEdit2 = (EditText) window.findViewById(R.id.name_et2);
                nameEdit3 = (EditText) window.findViewById(R.id.name_et3);
                nameEdit4 = (EditText) window.findViewById(R.id.name_et4);

                final Button saveButton = (Button) window.findViewById(R.id.setflux_save);

                nameEdit1.setText(homeDiding.channelName(1));
                nameEdit2.setText(homeDiding.channelName(2));
                nameEdit3.setText(homeDiding.channelName(3));
                nameEdit4.setText(homeDiding.channelName(4));

                nameEdit1.setFocusable(true);
                nameEdit1.setFocusableInTouchMode(true);
                // Focus goes to the first name field so typing starts there.
                nameEdit1.requestFocus();

                saveButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Saves all four fields, including unchanged or empty ones. commit()
                        // writes synchronously before the dialog closes.
                        searchDevices.prefsEditor.putString(homeDiding.deviceId + ":RenameMsg1",
                                nameEdit1.getText().toString());
                        searchDevices.prefsEditor.putString(homeDiding.deviceId + ":RenameMsg2",
                                nameEdit2.getText().toString());
                        searchDevices.prefsEditor.putString(homeDiding.deviceId + ":RenameMsg3",
                                nameEdit3.getText().toString());
                        searchDevices.prefsEditor.putString(homeDiding.deviceId + ":RenameMsg4",
                                nameEdit4.getText().toString());
                        searchDevices.prefsEditor.commit();
                        dialog.cancel();// 关闭dialog

                    }
                });
            }

        });

        advancedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The item order fixes the switch indices below: 0 is calibration, 1 is reset.
                final String[] itemsData = new String[]{
                        getResources().getString(R.string.calibration_measure),
                        getResources().getString(R.string.reset)};


                new AlertDialog.Builder(listActivity.this)
                        .setItems(itemsData, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Calibration opens jiaozhunActivity.
                                    case 0:
                                        Intent intent = new Intent();
                                        intent.setClass(listActivity.this, jiaozhunActivity.class);
                                        listActivity.this.startActivity(intent);
                                        break;

                                    // Reset first asks for confirmation. Cancel does nothing, and
                                    // only OK talks to the device.
                                    case 1:
                                        AlertDialog.Builder builder = new AlertDialog.Builder(listActivity.this);
                                        builder.setMessage(R.string.reset_tip);
                                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int id) {


                                            }
                                        });
                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int id) {
                                                // Sends the 'R','s' frame, then overwrites the four
                                                // stored names for this deviceId with
                                                // homeDiding.channelLabels[0] to [3]. Index i maps
                                                // to key RenameMsg(i+1).
                                                DeviceConnection.sendFrame(new byte[]{'R', 's', 0, 0, 0, 0, 0, 0});
                                                // 还原名字
                                                searchDevices.prefsEditor.putString(homeDiding.deviceId + ":RenameMsg1",
                                                        homeDiding.channelLabels[0]);
                                                searchDevices.prefsEditor.putString(homeDiding.deviceId + ":RenameMsg2",
                                                        homeDiding.channelLabels[1]);
                                                searchDevices.prefsEditor.putString(homeDiding.deviceId + ":RenameMsg3",
                                                        homeDiding.channelLabels[2]);
                                                searchDevices.prefsEditor.putString(homeDiding.deviceId + ":RenameMsg4",
                                                        homeDiding.channelLabels[3]);


                                                // The four puts reach storage only with this commit.
                                                searchDevices.prefsEditor.commit();
                                            }
                                        });
                                        builder.show();
                                        break;


                                }
                            }
                        })
                        .setNegativeButton(listActivity.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();

            }

        });


        // Starts the slide-in from 1000 px below its resting spot. The window is then made
        // translucent behind the status and navigation bars.
        slideContent(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A lost link closes the panel and clears the shared flag, so the next screen that checks
        // it does not also close.
        if (homeDiding.linkLost) {
            finish();
            homeDiding.linkLost = false;
        }

        // This runs on every resume, including one where finish() was just called. sendMessage
        // only queues the message, so onResume returns before the handler's sleeps and sends
        // begin.
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putInt("sendcheck", 1);
        msg.setData(data);
        messageHandler.sendMessage(msg);
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

}
