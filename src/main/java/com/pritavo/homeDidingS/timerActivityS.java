/*
 * Shows and edits a 24-row hourly table of four channel switches and opens dialogs that send short
 * byte frames to a connected device through SocketClient and homeDidingS.deviceClient.
 * TimerAdapter binds one row per hour: it reads timerSettings to set each switch and timerStates
 * with dataLoaded to pick point colours, and it writes switch changes back into timerSettings. The
 * upload tap copies timerSettings into timerSnapshot through snapshotTimers before calling
 * sendTimerTable. All state is held in static fields shared with homeDidingS, so onCreate must run
 * first to set appContext and the view fields that refreshTimeTexts, onResume and the handler's
 * toast use.
 */
package com.pritavo.homeDidingS;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;
import androidx.appcompat.app.AppCompatActivity;

import com.pritavo.function.myEditText;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

/**
 * Every view and table field below is static, so a second instance of this activity would
 * overwrite the references held by the first.
 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class timerActivityS extends AppCompatActivity {

    /**
     * Kept static so code outside the activity instance can reach the adapter that onCreate
     * attaches to timerListView.
     */
    public static TimerAdapter timerAdapter;

    /**
     * Holds the activity itself and is set in onCreate; messageHandler uses it to inflate and show
     * the saved toast, so a message handled before onCreate would pass null.
     */
    public static Context appContext;

    public static ListView timerListView;
    public static TextView timeTip1;
    public static TextView timeTip2;
    public static TextView timeTip3;
    public static TextView timeTip4;
    public static Button changeTimeButton;
    public static Button frequencyButton;
    public static ImageView returnButton;
    public static Button uploadButton;
    /**
     * Set to true after each upload tap; this class only writes it.
     */
    public static boolean uploadPending;
    public static TextView channelLabel1;
    public static TextView channelLabel2;
    public static TextView channelLabel3;
    public static TextView channelLabel4;
    public static TextView settingName1;
    public static TextView settingName2;
    public static TextView settingName3;
    public static TextView freqValue1;
    public static TextView freqValue2;
    public static TextView freqValue3;
    public static TextView freqValue4;
    public static TextView countValue1;
    public static TextView countValue2;
    public static TextView countValue3;
    public static TextView countValue4;
    public static TextView countTitle;
    public static TextView settingName4;
    public static TextView countTitle1;
    public static TextView countTitle2;
    public static TextView countTitle3;
    public static TextView countTitle4;
    /**
     * One row per hour, 0 to 23; column 0 gets the row index when the row is bound, and columns 1
     * to 4 hold 0 or 1 for the four channel switches.
     */
    public static int[][] timerSettings = new int[24][5];
    /**
     * Per hour and channel, the values 0, 1 and 2 each select a point colour in getView; any other
     * value leaves the switch's colour as it was. This class only reads the array.
     */
    public static byte[][] timerStates = new byte[24][4];
    /**
     * Byte copy of timerSettings with the same five columns, filled by snapshotTimers just before
     * an upload.
     */
    public static byte[][] timerSnapshot = new byte[24][5];
    /**
     * While false, getView paints every point white and ignores timerStates; this class never sets
     * it.
     */
    public static boolean dataLoaded = false;
    /**
     * Declared here but neither read nor written in this class.
     */
    public static boolean dosingVisible;

    /**
     * Copies all 24 rows by narrowing each int to a byte; the row indexes 0..23 and switch values
     * 0 or 1 fit unchanged, while a value such as 200 would become -56.
     */
    public static void snapshotTimers() {
        for (int i = 0; i < 24; i++) {
            timerSnapshot[i][0] = (byte) timerSettings[i][0];
            // Columns 1 to 4 are the channel switches; column 0 is copied separately above.
            for (int j = 1; j < 5; j++) {
                timerSnapshot[i][j] = (byte)
                        timerSettings[i][j];
            }
        }
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that creates it, which here is the
     * thread that first initializes this class.
     */
    static Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            int tipflash = bundle.getInt("tipflash");
            // getInt returns 0 for a missing key, so only a bundle that explicitly carries
            // timersaved = 1 shows the toast.
            if (bundle.getInt("timersaved") == 1) {
                showSavedToast(appContext);
            }
        }
    };

    public static void showSavedToast(Context context) {
        // Inflated with a null parent because the view is handed to the Toast as its whole
        // content.
        View savedView = LayoutInflater.from(context).inflate(R.layout.mytoast3, null);
        Toast savedToast = new Toast(context);
        savedToast.setGravity(Gravity.CENTER, 0, 0);
        savedToast.setDuration(Toast.LENGTH_SHORT);
        savedToast.setView(savedView);
        savedToast.show();
    }

    /**
     * Writes each channelPercents value after "--:", adding a leading zero below 10: 5 becomes
     * "--:05" and 42 becomes "--:42". All four branches differ only in the prefix.
     */
    public static void refreshTimeTexts() {
        String segment;
        TextView lock1;
        if (homeDidingS.channelPercents[0] < 10) {
            TextView lock = timeTip1;
            StringBuilder sb = new StringBuilder();
            sb.append("--:0");
            sb.append(homeDidingS.channelPercents[0]);
            lock.setText(sb.toString());
        } else {
            timeTip1.setText("--:" + homeDidingS.channelPercents[0]);
        }
        if (homeDidingS.channelPercents[1] < 10) {
            lock1 = timeTip2;
            segment = "--:0";
            lock1.setText(segment + homeDidingS.channelPercents[1]);
        } else {
            lock1 = timeTip2;
            segment = "--:";
            lock1.setText(segment + homeDidingS.channelPercents[1]);
        }
        if (homeDidingS.channelPercents[2] < 10) {
            lock1 = timeTip3;
            segment = "--:0";
            lock1.setText(segment + homeDidingS.channelPercents[2]);
        } else {
            lock1 = timeTip3;
            segment = "--:";
            lock1.setText(segment + homeDidingS.channelPercents[2]);
        }
        if (homeDidingS.channelPercents[3] < 10) {
            lock1 = timeTip4;
            segment = "--:0";
            lock1.setText(segment + homeDidingS.channelPercents[3]);
        } else {
            lock1 = timeTip4;
            segment = "--:";
            lock1.setText(segment + homeDidingS.channelPercents[3]);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.diding_timer2);
        // Stored before any listener runs so the static handler has a context for its toast.
        appContext = this;
        timeTip1 = (TextView) findViewById(R.id.setting_tip11);
        timeTip2 = (TextView) findViewById(R.id.setting_tip22);
        timeTip3 = (TextView) findViewById(R.id.setting_tip33);
        timeTip4 = (TextView) findViewById(R.id.setting_tip44);
        changeTimeButton = (Button) findViewById(R.id.diding_ctime);
        frequencyButton = (Button) findViewById(R.id.diding_fre);
        returnButton = (ImageView) findViewById(R.id.adjust_return);
        settingName1 = (TextView) findViewById(R.id.setting_c1);
        settingName2 = (TextView) findViewById(R.id.setting_c2);
        settingName3 = (TextView) findViewById(R.id.setting_c3);
        settingName4 = (TextView) findViewById(R.id.setting_c4);
        freqValue1 = (TextView) findViewById(R.id.getiantv1);
        freqValue2 = (TextView) findViewById(R.id.getiantv2);
        freqValue3 = (TextView) findViewById(R.id.getiantv3);
        freqValue4 = (TextView) findViewById(R.id.getiantv4);
        countTitle = (TextView) findViewById(R.id.setting_count);
        countTitle1 = (TextView) findViewById(R.id.setting_count1);
        countTitle2 = (TextView) findViewById(R.id.setting_count2);
        countTitle3 = (TextView) findViewById(R.id.setting_count3);
        countTitle4 = (TextView) findViewById(R.id.setting_count4);
        countValue1 = (TextView) findViewById(R.id.setting_count11);
        countValue2 = (TextView) findViewById(R.id.setting_count22);
        countValue3 = (TextView) findViewById(R.id.setting_count33);
        countValue4 = (TextView) findViewById(R.id.setting_count44);
        timerListView = (ListView) findViewById(R.id.diding_ListView);
        // The adapter draws from the static tables, so rows show whatever timerSettings holds at
        // bind time.
        timerAdapter = new TimerAdapter(this);
        timerListView.setAdapter(timerAdapter);
        // When the fourth byte of deviceVersion is below 3 an 'R','t' frame is sent as the screen
        // opens; the same check later blocks the change-time dialog.
        if (homeDidingS.deviceVersion[3] < 3) {
            SocketClient.sendPaddedBytes(new byte[]{'R', 't', 0, 0, 0, 0, 0, 0});
        }
        // Fills the four time tips from homeDidingS.channelPercents as they stand now; nothing on
        // this screen calls it again after the change-time dialog sends new minutes.
        refreshTimeTexts();
        settingName1.setText(homeDidingS.getChannelName(1));
        settingName2.setText(homeDidingS.getChannelName(2));
        settingName3.setText(homeDidingS.getChannelName(3));
        settingName4.setText(homeDidingS.getChannelName(4));
        // Prefixing "" turns the number into a String, so setText shows it instead of treating it
        // as a resource id.
        countValue1.setText("" + homeDidingS.channelAmounts[0]);
        countValue2.setText("" + homeDidingS.channelAmounts[1]);
        countValue3.setText("" + homeDidingS.channelAmounts[2]);
        countValue4.setText("" + homeDidingS.channelAmounts[3]);
        // One animation instance is shared by every button and dialog button on this screen.
        final Animation holdAnimation = AnimationUtils.loadAnimation(this, R.anim.hold2);
        uploadButton = (Button) findViewById(R.id.setting_upload);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // snapshotTimers runs first so timerSnapshot holds the switches as they are at the
                // moment of the tap, before sendTimerTable is called.
                snapshotTimers();
                homeDidingS.deviceClient.sendTimerTable();
                uploadPending = true;
                v.startAnimation(holdAnimation);
            }
        });
        // Returning true consumes the long press, so the plain click upload does not also fire.
        uploadButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Builder builder = new Builder(timerActivityS.this);
                builder.setTitle(R.string.reset);
                builder.setMessage("清除已滴定记录");
                // The negative button has an empty body; the dialog closes on its own.
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the three bytes 'C','L','R' through sendFrame with the extra
                        // argument 5, only after the user confirms.
                        homeDidingS.deviceClient.sendFrame(new byte[]{'C', 'L', 'R'}, 5);
                    }
                });
                builder.show();
                return true;
            }
        });
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(holdAnimation);
                finish();
            }
        });
        frequencyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(holdAnimation);
                // A fresh dialog view is inflated on every tap, so the fields always start from
                // the current homeDidingS.spareInts2 values.
                View curView2 = getLayoutInflater().inflate(R.layout.diding_fre, null);
                Builder frequencyBuilder = new Builder(timerActivityS.this);
                frequencyBuilder.setView(curView2);
                final AlertDialog show = frequencyBuilder.create();
                show.show();
                TextView tvName1 = (TextView) curView2.findViewById(R.id.ch1);
                TextView tvName2 = (TextView) curView2.findViewById(R.id.ch2);
                TextView tvName3 = (TextView) curView2.findViewById(R.id.ch3);
                TextView tvName4 = (TextView) curView2.findViewById(R.id.ch4);
                Button SaveButton = (Button) curView2.findViewById(R.id.getian_save);
                final myEditText et1 = (myEditText) curView2.findViewById(R.id.fre_et0);
                final myEditText et2 = (myEditText) curView2.findViewById(R.id.fre_et1);
                final myEditText et3 = (myEditText) curView2.findViewById(R.id.fre_et2);
                final myEditText et4 = (myEditText) curView2.findViewById(R.id.fre_et3);
                // The same 0 to 200 range is set on all four fields.
                et1.setRange(0.0F, 200.0F);
                et2.setRange(0.0F, 200.0F);
                et3.setRange(0.0F, 200.0F);
                et4.setRange(0.0F, 200.0F);
                final CheckBox resetBox = (CheckBox) curView2.findViewById(R.id.fre_reset);
                final CheckBox checkBox = (CheckBox) curView2.findViewById(R.id.fre_show);
                tvName1.setText(homeDidingS.getChannelName(1));
                tvName2.setText(homeDidingS.getChannelName(2));
                tvName3.setText(homeDidingS.getChannelName(3));
                tvName4.setText(homeDidingS.getChannelName(4));
                // Pre-filled with the values last saved or received in homeDidingS.spareInts2.
                et1.setText("" + homeDidingS.spareInts2[0]);
                et2.setText("" + homeDidingS.spareInts2[1]);
                et3.setText("" + homeDidingS.spareInts2[2]);
                et4.setText("" + homeDidingS.spareInts2[3]);
                // The checkbox state is remembered per device under the key deviceId + ":iffre",
                // defaulting to unchecked.
                if (searchDevices.prefs.getBoolean(homeDidingS.deviceId + ":iffre", false)) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
                et1.setFocusable(true);
                et1.setFocusableInTouchMode(true);
                et1.requestFocus();
                SaveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(holdAnimation);
                        if (checkBox.isChecked()) {
                            searchDevices.prefsEditor.putBoolean(homeDidingS.deviceId + ":iffre", true);
                        } else {
                            searchDevices.prefsEditor.putBoolean(homeDidingS.deviceId + ":iffre", false);
                        }
                        // commit writes the preference synchronously before the frame is sent.
                        searchDevices.prefsEditor.commit();
                        // An empty field is stored as 0; any other text goes through
                        // Integer.parseInt, which throws NumberFormatException if the text is not
                        // a plain integer.
                        if (et1.getText().toString().equals("")) {
                            homeDidingS.spareInts2[0] = 0;
                        } else {
                            homeDidingS.spareInts2[0] = Integer.parseInt(et1.getText().toString());
                        }
                        if (et2.getText().toString().equals("")) {
                            homeDidingS.spareInts2[1] = 0;
                        } else {
                            homeDidingS.spareInts2[1] = Integer.parseInt(et2.getText().toString());
                        }
                        if (et3.getText().toString().equals("")) {
                            homeDidingS.spareInts2[2] = 0;
                        } else {
                            homeDidingS.spareInts2[2] = Integer.parseInt(et3.getText().toString());
                        }
                        if (et4.getText().toString().equals("")) {
                            homeDidingS.spareInts2[3] = 0;
                        } else {
                            homeDidingS.spareInts2[3] = Integer.parseInt(et4.getText().toString());
                        }
                        // 'D','s' frame carrying the four channel values
                        SocketClient.sendPaddedBytes(new byte[]{68, 115, (byte) homeDidingS.spareInts2[0], (byte) homeDidingS.spareInts2[1], (byte) homeDidingS.spareInts2[2], (byte) homeDidingS.spareInts2[3], (byte) 0, (byte) 0});
                        // The 100 ms pause puts a gap between the 'D','s' frame and the following
                        // 'D','r' frame; it runs on the main thread inside the click handler.
                        if (resetBox.isChecked()) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Button button = homeDidingS.calibrateButton;
                            SocketClient.sendPaddedBytes(new byte[]{'D', 'r', 0, 0, 0, 0, 0, 0});
                        }
                        // The dialog is closed only after the frame, and the optional second
                        // frame, have been sent.
                        show.cancel();
                    }
                });
            }
        });
        changeTimeButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                v.startAnimation(holdAnimation);
                // Firmware below 3 gets a message naming the update instead of the editor; both of
                // its buttons just close it.
                if (homeDidingS.deviceVersion[3] < 3) {
                    new Builder(timerActivityS.this).setTitle("").setMessage(getResources().getString(R.string.update_firmware)).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
                } else {
                    // The 'R','w' frame goes out before the dialog opens, each time the editor is
                    // shown.
                    SocketClient.sendPaddedBytes(new byte[]{'R', 'w', 0, 0, 0, 0, 0, 0});
                    View curView1 = timerActivityS.this.getLayoutInflater().inflate(R.layout.diding_changetime2, null);
                    Builder builder1 = new Builder(timerActivityS.this);
                    builder1.setView(curView1);
                    final AlertDialog show = builder1.create();
                    show.show();
                    // These static label fields are reassigned to the new dialog's views every
                    // time the dialog opens.
                    timerActivityS.channelLabel1 = (TextView) curView1.findViewById(R.id.channel1);
                    timerActivityS.channelLabel2 = (TextView) curView1.findViewById(R.id.channel2);
                    timerActivityS.channelLabel3 = (TextView) curView1.findViewById(R.id.channel3);
                    timerActivityS.channelLabel4 = (TextView) curView1.findViewById(R.id.channel4);
                    timerActivityS.channelLabel1.setText(homeDidingS.getChannelName(1));
                    timerActivityS.channelLabel2.setText(homeDidingS.getChannelName(2));
                    timerActivityS.channelLabel3.setText(homeDidingS.getChannelName(3));
                    timerActivityS.channelLabel4.setText(homeDidingS.getChannelName(4));
                    View SaveButton1 = (Button) curView1.findViewById(R.id.getian_save);
                    final NumberPicker numberpicker1 = (NumberPicker) curView1.findViewById(R.id.int_np1);
                    final NumberPicker numberpicker2 = (NumberPicker) curView1.findViewById(R.id.int_np2);
                    final NumberPicker numberpicker3 = (NumberPicker) curView1.findViewById(R.id.int_np3);
                    final NumberPicker numberpicker4 = (NumberPicker) curView1.findViewById(R.id.int_np4);
                    // Each picker covers minutes 0 to 59 and starts at the matching
                    // channelPercents entry.
                    numberpicker1.setMinValue(0);
                    numberpicker1.setMaxValue(59);
                    numberpicker1.setValue(homeDidingS.channelPercents[0]);
                    numberpicker2.setMinValue(0);
                    numberpicker2.setMaxValue(59);
                    numberpicker2.setValue(homeDidingS.channelPercents[1]);
                    numberpicker3.setMinValue(0);
                    numberpicker3.setMaxValue(59);
                    numberpicker3.setValue(homeDidingS.channelPercents[2]);
                    numberpicker4.setMinValue(0);
                    numberpicker4.setMaxValue(59);
                    numberpicker4.setValue(homeDidingS.channelPercents[3]);
                    SaveButton1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clearing focus makes a picker accept any value typed into its text
                            // field, so getValue below returns what the user sees.
                            numberpicker1.clearFocus();
                            numberpicker2.clearFocus();
                            numberpicker3.clearFocus();
                            numberpicker4.clearFocus();
                            v.startAnimation(holdAnimation);
                            // 'w','t' frame carrying the four picked minutes
                            byte[] frame = new byte[]{119, 116, (byte) numberpicker1.getValue(), (byte) numberpicker2.getValue(), (byte) numberpicker3.getValue(), (byte) numberpicker4.getValue(), (byte) 0, (byte) 0};
                            Button button = homeDidingS.calibrateButton;
                            // The frame goes out and the dialog closes; the time tips on the main
                            // screen are not rewritten here.
                            SocketClient.sendPaddedBytes(frame);
                            show.cancel();
                        }
                    });
                }
            }
        });
    }

    /**
     * The frequency labels are refreshed from spareInts2 on every resume rather than in the
     * frequency dialog's save handler.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // spareFlag1 is true from each onResume until the next onStop.
        homeDidingS.spareFlag1 = true;
        freqValue1.setText("" + homeDidingS.spareInts2[0]);
        freqValue2.setText("" + homeDidingS.spareInts2[1]);
        freqValue3.setText("" + homeDidingS.spareInts2[2]);
        freqValue4.setText("" + homeDidingS.spareInts2[3]);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared when the screen is no longer visible, pairing with the set in onResume.
        homeDidingS.spareFlag1 = false;
    }

    /**
     * Caches the time label and four switches of one row so a recycled row skips the findViewById
     * lookups.
     */
    public static final class ViewHolder {
        public TextView timeText;
        public SwitchViewS switch1;
        public SwitchViewS switch2;
        public SwitchViewS switch3;
        public SwitchViewS switch4;

        public ViewHolder() {
        }
    }

    /**
     * Fixed list of 24 rows, one per hour; getItem returns null and getItemId returns 0 because
     * rows are addressed only by position into the static tables.
     */
    public static class TimerAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public TimerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Always 24, matching the first dimension of timerSettings and timerStates.
         */
        public int getCount() {
            return 24;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder ex = null;
            // A new row view is inflated only when the ListView has none to recycle; otherwise the
            // holder stored in its tag is reused.
            if (convertView == null) {
                ex = new ViewHolder();
                convertView = inflater.inflate(R.layout.diding_listview2, null);
                ex.timeText = (TextView) convertView.findViewById(R.id.didingTime);
                ex.switch1 = (SwitchViewS) convertView.findViewById(R.id.diding_rb1);
                ex.switch2 = (SwitchViewS) convertView.findViewById(R.id.diding_rb2);
                ex.switch3 = (SwitchViewS) convertView.findViewById(R.id.diding_rb3);
                ex.switch4 = (SwitchViewS) convertView.findViewById(R.id.diding_rb4);
                convertView.setTag(ex);
            } else {
                ex = (ViewHolder) convertView.getTag();
            }
            // While dataLoaded is true each channel's point colour follows timerStates, with one
            // colour each for 0, 2 and 1.
            if (dataLoaded) {
                if (timerStates[position][0] == 0) {
                    ex.switch1.setPointColor(0x5F40BEE7);
                } else if (timerStates[position][0] == 2) {
                    ex.switch1.setPointColor(0x8FFF00FF);
                } else if (timerStates[position][0] == 1) {
                    ex.switch1.setPointColor(0x2F000000);
                }
                if (timerStates[position][1] == 0) {
                    ex.switch2.setPointColor(0x5F40BEE7);
                } else if (timerStates[position][1] == 2) {
                    ex.switch2.setPointColor(0x8FFF00FF);
                } else if (timerStates[position][1] == 1) {
                    ex.switch2.setPointColor(0x2F000000);
                }
                if (timerStates[position][2] == 0) {
                    ex.switch3.setPointColor(0x5F40BEE7);
                } else if (timerStates[position][2] == 2) {
                    ex.switch3.setPointColor(0x8FFF00FF);
                } else if (timerStates[position][2] == 1) {
                    ex.switch3.setPointColor(0x2F000000);
                }
                if (timerStates[position][3] == 0) {
                    ex.switch4.setPointColor(0x5F40BEE7);
                } else if (timerStates[position][3] == 2) {
                    ex.switch4.setPointColor(0x8FFF00FF);
                } else if (timerStates[position][3] == 1) {
                    ex.switch4.setPointColor(0x2F000000);
                }
            } else {
                // Before data arrives every point is set to opaque white.
                ex.switch1.setPointColor(0xffffffff);
                ex.switch2.setPointColor(0xffffffff);
                ex.switch3.setPointColor(0xffffffff);
                ex.switch4.setPointColor(0xffffffff);
            }
            // The row position is stored in the switch's tag so the listener reads the row it
            // belongs to when toggled, even after the view has been recycled to a new position.
            ex.switch1.setTag(position);
            // The switch is set to match timerSettings, and setOpened is called only when the
            // current state differs.
            if (timerSettings[position][1] == 0) {
                if (ex.switch1.isOpened()) {
                    ex.switch1.setOpened(false);
                }
            } else if (!ex.switch1.isOpened()) {
                ex.switch1.setOpened(true);
            }
            // A new listener replaces the old one on every bind; each callback flips the switch
            // looked up by id from the passed view and writes 0 or 1 into column 1 of the row
            // named by that view's tag.
            ex.switch1.setOnStateChangedListener(new SwitchViewS.OnStateChangedListener() {
                @Override
                public void toggleToOff(View view) {
                    SwitchViewS targetView = (SwitchViewS) view.findViewById(R.id.diding_rb1);
                    targetView.toggleSwitch(false);
                    // The tag is an Integer set above; the cast unboxes it to the row index.
                    timerSettings[(int) view.getTag()][1] = 0;
                }

                @Override
                public void toggleToOn(View view) {
                    SwitchViewS targetView = (SwitchViewS) view.findViewById(R.id.diding_rb1);
                    targetView.toggleSwitch(true);
                    timerSettings[(int) view.getTag()][1] = 1;
                }
            });
            // Channel 2 repeats the channel 1 pattern with column 2 and diding_rb2.
            ex.switch2.setTag(position);
            if (timerSettings[position][2] == 0) {
                if (ex.switch2.isOpened()) {
                    ex.switch2.setOpened(false);
                }
            } else if (!ex.switch2.isOpened()) {
                ex.switch2.setOpened(true);
            }
            ex.switch2.setOnStateChangedListener(new SwitchViewS.OnStateChangedListener() {
                @Override
                public void toggleToOff(View view) {
                    SwitchViewS targetView = (SwitchViewS) view.findViewById(R.id.diding_rb2);
                    targetView.toggleSwitch(false);
                    timerSettings[(int) view.getTag()][2] = 0;
                }

                @Override
                public void toggleToOn(View view) {
                    SwitchViewS targetView = (SwitchViewS) view.findViewById(R.id.diding_rb2);
                    targetView.toggleSwitch(true);
                    timerSettings[(int) view.getTag()][2] = 1;
                }
            });
            // Channel 3 repeats the pattern with column 3 and diding_rb3.
            ex.switch3.setTag(position);
            if (timerSettings[position][3] == 0) {
                if (ex.switch3.isOpened()) {
                    ex.switch3.setOpened(false);
                }
            } else if (!ex.switch3.isOpened()) {
                ex.switch3.setOpened(true);
            }
            ex.switch3.setOnStateChangedListener(new SwitchViewS.OnStateChangedListener() {
                @Override
                public void toggleToOff(View view) {
                    SwitchViewS targetView = (SwitchViewS) view.findViewById(R.id.diding_rb3);
                    targetView.toggleSwitch(false);
                    timerSettings[(int) view.getTag()][3] = 0;
                }

                @Override
                public void toggleToOn(View view) {
                    SwitchViewS targetView = (SwitchViewS) view.findViewById(R.id.diding_rb3);
                    targetView.toggleSwitch(true);
                    timerSettings[(int) view.getTag()][3] = 1;
                }
            });
            // Channel 4 repeats the pattern with column 4 and diding_rb4.
            ex.switch4.setTag(position);
            if (timerSettings[position][4] == 0) {
                if (ex.switch4.isOpened()) {
                    ex.switch4.setOpened(false);
                }
            } else if (!ex.switch4.isOpened()) {
                ex.switch4.setOpened(true);
            }
            ex.switch4.setOnStateChangedListener(new SwitchViewS.OnStateChangedListener() {
                @Override
                public void toggleToOff(View view) {
                    SwitchViewS targetView = (SwitchViewS) view.findViewById(R.id.diding_rb4);
                    targetView.toggleSwitch(false);
                    timerSettings[(int) view.getTag()][4] = 0;
                }

                @Override
                public void toggleToOn(View view) {
                    SwitchViewS targetView = (SwitchViewS) view.findViewById(R.id.diding_rb4);
                    targetView.toggleSwitch(true);
                    timerSettings[(int) view.getTag()][4] = 1;
                }
            });
            // Column 0 is filled only when a row is bound, so a row that has never been shown
            // keeps 0 there, and snapshotTimers copies that 0.
            timerSettings[position][0] = position;
            // Hours below 10 get a leading zero: position 7 shows "07:00" and position 15 shows
            // "15:00".
            ex.timeText.setText((position < 10 ? "0" : "") + position + ":00");
            return convertView;
        }
    }
}
