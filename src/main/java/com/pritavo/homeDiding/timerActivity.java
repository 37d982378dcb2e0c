/*
 * An Android screen that edits a 24-hour on/off schedule for four channels, plus a minute offset
 * per channel, and sends both to a device. The adapter draws one row per hour from the static
 * timerValues grid, and each row's four switches write 0 or 1 back into that grid. The upload
 * button copies the grid into timerBytes through toByteTable and then calls
 * homeDiding.deviceConnection.sendTable. Offsets are read from homeDiding.channelOffsets for
 * display and are changed in a dialog that sends an 8-byte frame. Views and data are static
 * fields, so every instance shares them and each onCreate replaces the view references.
 */
package com.pritavo.homeDiding;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pritavo.homeDidingS.SwitchViewS;
import com.pritavo.mainControllerDosing.R;

@SuppressLint("HandlerLeak")
public class timerActivity extends AppCompatActivity {
    /**
     * Static view references stay null until onCreate assigns them, so static helpers such as
     * refreshTimeLabels must not run before the screen is created.
     */
    public static ImageView returnImage;
    /**
     * timeText1 to timeText4 show each channel's minute offset in the form "--:MM".
     */
    public static TextView timeText1;
    public static TextView timeText2;
    public static TextView timeText3;
    public static TextView timeText4;
    public static Button changeTimeButton;
    public static TextView channelTitle1;
    public static TextView channelTitle2;
    public static TextView channelTitle3;
    public static TextView channelTitle4;
    public static TextView countView;
    public static TextView count1View;
    public static TextView count2View;
    public static TextView count3View;
    public static TextView count4View;
    public static TextView count11View;
    public static TextView count22View;
    public static TextView count33View;
    public static TextView count44View;
    public static ListView timerList;
    /**
     * These labels are assigned only when the change-time dialog opens, so they are null before
     * the first time it is shown.
     */
    public static TextView channelLabel1;
    public static TextView channelLabel2;
    public static TextView channelLabel3;
    public static TextView channelLabel4;
    public static Button uploadButton;
    public static TimerListAdapter timerAdapter;
    /**
     * Set to true when the upload button is pressed.
     */
    public static boolean uploadPending;
    /**
     * Set in onCreate and used by messageHandler as the context for the saved toast.
     */
    public static Context activityContext;
    /**
     * Holds 24 rows, one per hour. Column 0 holds the hour index and columns 1 to 4 hold 0 or 1
     * for channels 1 to 4.
     */
    public static int[][] timerValues = new int[24][5];
    /**
     * A byte copy of timerValues, filled by toByteTable before the table is sent.
     */
    public static byte[][] timerBytes = new byte[24][5];
    /**
     * The no-argument Handler constructor binds to the looper of the thread on which this class is
     * first initialized, so messages are handled on that thread.
     */
    static Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            msg.getData().getInt("tipflash");
            // getInt returns 0 when the key is absent, so only a message that explicitly carries
            // timersaved equal to 1 shows the toast.
            int saved2 = msg.getData().getInt("timersaved");
            if (saved2 == 1) {
                timerActivity.showSavedToast(activityContext);
            }
        }
    };

    /**
     * Copies every cell with a narrowing byte cast. Hours 0 to 23 and the 0/1 flags fit without
     * change, so row 13 with channels 1 and 4 on becomes {13,1,0,0,1}. Column 0 is written only by
     * getView, so a row that has never been displayed keeps its earlier value, which is 0 in a
     * fresh array.
     */
    public static void toByteTable ( ) {
        for (int i = 0; i < 24; i++) {
            timerBytes[i][0] = (byte) timerValues[i][0];
            for (int j = 1; j < 5; j++) {
                timerBytes[i][j] = (byte) timerValues[i][j];
            }
        }
    }

    /**
     * Shows a short toast, centred on screen, that uses the custom mytoast3 layout instead of a
     * text message.
     */
    public static void showSavedToast (Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated with no parent because a toast's view is not attached to any
        // parent view.
        @SuppressLint("InflateParams")
        View toastRoot = inflater.inflate(R.layout.mytoast3, null);
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastRoot);
        toast.show();
    }
    /**
     * Caches a row's hour label and its four switches, so a recycled row does not have to look
     * them up again with findViewById.
     */
    public static final class ViewHolder {
        public TextView timeLabel;
        public SwitchViewS switch1;
        public SwitchViewS switch2;
        public SwitchViewS switch3;
        public SwitchViewS switch4;
    }
    /**
     * The row count is fixed at 24. getItem and getItemId return placeholders because getView
     * reads timerValues directly by position.
     */
    public static class TimerListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public TimerListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return 24;
        }
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A null convertView means a new row must be inflated. Otherwise a scrolled-off row is
            // reused and its holder is taken back from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.diding_listview, null);
                holder.timeLabel = convertView.findViewById(R.id.didingTime);
                holder.switch1 = convertView.findViewById(R.id.diding_rb1);
                holder.switch2 = convertView.findViewById(R.id.diding_rb2);
                holder.switch3 = convertView.findViewById(R.id.diding_rb3);
                holder.switch4 = convertView.findViewById(R.id.diding_rb4);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            // The tag must be reset on every bind because a recycled switch may now belong to a
            // different hour. The listeners read it at toggle time to choose which row to write.
            holder.switch1.setTag(position);
            // setOpened is called only when the displayed state differs from the stored flag, so
            // the switch matches timerValues for this hour.
            if (timerValues[position][1] == 0) {
                if (holder.switch1.isOpened()) holder.switch1.setOpened(false);
            } else {
                if (!holder.switch1.isOpened()) holder.switch1.setOpened(true);
            }

            // Toggling on writes 1 and toggling off writes 0 into column 1 of the tagged row. For
            // example, switching on channel 1 in the 07:00 row sets timerValues[7][1] to 1.
            holder.switch1.setOnStateChangedListener(new SwitchViewS.OnStateChangedListener() {

                @Override
                public void toggleToOn (View v){
                    SwitchViewS sv = v.findViewById(R.id.diding_rb1);
                    sv.setOpened(true);
                    timerValues[(int) v.getTag()][1] = 1;

                }

                @Override
                public void toggleToOff (View v){
                    SwitchViewS sv = v.findViewById(R.id.diding_rb1);
                    sv.setOpened(false);
                    timerValues[(int) v.getTag()][1] = 0;
                }

            });

            // Same binding as channel 1, but it reads and writes column 2.
            holder.switch2.setTag(position);
            if (timerValues[position][2] == 0) {
                if (holder.switch2.isOpened()) holder.switch2.setOpened(false);
            } else {
                if (!holder.switch2.isOpened()) holder.switch2.setOpened(true);
            }

            holder.switch2.setOnStateChangedListener(new SwitchViewS.OnStateChangedListener() {

                @Override
                public void toggleToOn (View v){
                    SwitchViewS sv = v.findViewById(R.id.diding_rb2);
                    sv.setOpened(true);
                    timerValues[(int) v.getTag()][2] = 1;

                }

                @Override
                public void toggleToOff (View v){
                    SwitchViewS sv = v.findViewById(R.id.diding_rb2);
                    sv.setOpened(false);
                    timerValues[(int) v.getTag()][2] = 0;
                }

            });

            // Same binding as channel 1, but it reads and writes column 3.
            holder.switch3.setTag(position);
            if (timerValues[position][3] == 0) {
                if (holder.switch3.isOpened()) holder.switch3.setOpened(false);
            } else {
                if (!holder.switch3.isOpened()) holder.switch3.setOpened(true);
            }

            holder.switch3.setOnStateChangedListener(new SwitchViewS.OnStateChangedListener() {

                @Override
                public void toggleToOn (View v){
                    SwitchViewS sv = v.findViewById(R.id.diding_rb3);
                    sv.setOpened(true);
                    timerValues[(int) v.getTag()][3] = 1;

                }

                @Override
                public void toggleToOff (View v){
                    SwitchViewS sv = v.findViewById(R.id.diding_rb3);
                    sv.setOpened(false);
                    timerValues[(int) v.getTag()][3] = 0;
                }

            });

            // Same binding as channel 1, but it reads and writes column 4.
            holder.switch4.setTag(position);
            if (timerValues[position][4] == 0) {
                if (holder.switch4.isOpened()) holder.switch4.setOpened(false);
            } else {
                if (!holder.switch4.isOpened()) holder.switch4.setOpened(true);
            }

            holder.switch4.setOnStateChangedListener(new SwitchViewS.OnStateChangedListener() {

                @Override
                public void toggleToOn (View v){
                    SwitchViewS sv = v.findViewById(R.id.diding_rb4);
                    sv.setOpened(true);
                    timerValues[(int) v.getTag()][4] = 1;

                }

                @Override
                public void toggleToOff (View v){
                    SwitchViewS sv = v.findViewById(R.id.diding_rb4);
                    sv.setOpened(false);
                    timerValues[(int) v.getTag()][4] = 0;
                }

            });

            // Stamps the hour index into column 0 so that toByteTable sends it with the row's
            // flags.
            timerValues[position][0] = position;
            // Pads single-digit hours with a leading zero, so position 5 shows "05:00" and
            // position 14 shows "14:00".
            holder.timeLabel.setText(((position < 10) ? "0" : "") + position + ":00");

            return convertView;
        }
    }
    /**
     * Formats each of the four channel offsets as minutes with a leading zero below 10. For
     * example, 7 shows "--:07" and 30 shows "--:30". It requires the timeText fields that onCreate
     * assigns.
     */
    public static void refreshTimeLabels(){
        
        if (homeDiding.channelOffsets[0]<10){
            timeText1.setText("--:0" + homeDiding.channelOffsets[0]);
        }else {
            timeText1.setText("--:" + homeDiding.channelOffsets[0]);
        }

        if (homeDiding.channelOffsets[1]<10){
            timeText2.setText("--:0" + homeDiding.channelOffsets[1]);
        }else {
            timeText2.setText("--:" + homeDiding.channelOffsets[1]);
        }

        if (homeDiding.channelOffsets[2]<10){
            timeText3.setText("--:0" + homeDiding.channelOffsets[2]);
        }else {
            timeText3.setText("--:" + homeDiding.channelOffsets[2]);
        }

        if (homeDiding.channelOffsets[3]<10){
            timeText4.setText("--:0" + homeDiding.channelOffsets[3]);
        }else {
            timeText4.setText("--:" + homeDiding.channelOffsets[3]);
        }

    }
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or Android throws an
        // exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setContentView(R.layout.diding_timer);
        activityContext = this;
        timeText1 = findViewById(R.id.setting_tip11);
        timeText2 = findViewById(R.id.setting_tip22);
        timeText3 = findViewById(R.id.setting_tip33);
        timeText4 = findViewById(R.id.setting_tip44);
        changeTimeButton = findViewById(R.id.diding_ctime);
        returnImage = findViewById(R.id.adjust_return);
        channelTitle1 = findViewById(R.id.setting_c1);
        channelTitle2 = findViewById(R.id.setting_c2);
        channelTitle3 = findViewById(R.id.setting_c3);
        channelTitle4 = findViewById(R.id.setting_c4);
        countView = findViewById(R.id.setting_count);
        count1View = findViewById(R.id.setting_count1);
        count2View = findViewById(R.id.setting_count2);
        count3View = findViewById(R.id.setting_count3);
        count4View = findViewById(R.id.setting_count4);
        count11View = findViewById(R.id.setting_count11);
        count22View = findViewById(R.id.setting_count22);
        count33View = findViewById(R.id.setting_count33);
        count44View = findViewById(R.id.setting_count44);
        timerList = findViewById(R.id.diding_ListView);
        // The adapter is built with this activity as context, and its rows are drawn from the
        // current timerValues.
        timerAdapter = new TimerListAdapter(timerActivity.this);
        timerList.setAdapter(timerAdapter);
        // When the fourth version byte is below 3, an 8-byte frame of 'R', 't' and six zero bytes
        // is sent at startup. The change-time button uses the same threshold.
        if (homeDiding.versionBytes[3]<3){
            DeviceConnection.sendFrame(new byte[]{'R', 't', 0, 0, 0, 0, 0, 0});
        }
        refreshTimeLabels();
        channelTitle1.setText(homeDiding.channelName(1));
        channelTitle2.setText(homeDiding.channelName(2));
        channelTitle3.setText(homeDiding.channelName(3));
        channelTitle4.setText(homeDiding.channelName(4));
        // Each channel state is converted to text by concatenating it with an empty string.
        count11View.setText("" + homeDiding.channelStates[0]);
        count22View.setText("" + homeDiding.channelStates[1]);
        count33View.setText("" + homeDiding.channelStates[2]);
        count44View.setText("" + homeDiding.channelStates[3]);
        // One animation instance is shared by the upload, return, change-time and save buttons.
        final Animation holdAnim = AnimationUtils.loadAnimation(timerActivity.this,R.anim.hold2);
        uploadButton = findViewById(R.id.setting_upload);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The grid is copied into timerBytes before sendTable is called, so the byte table
                // reflects the latest switch changes.
                toByteTable();
                homeDiding.deviceConnection.sendTable();
                uploadPending = true;
                v.startAnimation(holdAnim);
            }
        });
        returnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(holdAnim);
                // overridePendingTransition runs right after finish so that the close uses the
                // fade and hold animations.
                finish();
                overridePendingTransition(R.anim.fade, R.anim.hold);
            }
        });

        changeTimeButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public void onClick(View v) {
                v.startAnimation(holdAnim);
                // Below version threshold 3, only a message asking for a firmware update is shown.
                // Its OK button does nothing, and Cancel dismisses the dialog.
                if (homeDiding.versionBytes[3]<3){
                    new AlertDialog.Builder(timerActivity.this).setTitle("")
                            .setMessage(getResources().getString(R.string.update_firmware))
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
                }else {
                    // Otherwise an 'R', 'w' frame with six zero bytes is sent, and then the offset
                    // dialog opens.
                    DeviceConnection.sendFrame(new byte[]{'R', 'w', 0, 0, 0, 0, 0, 0});
                    final Dialog dialog = new Dialog(timerActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.diding_changetime);
                    dialog.show();
                    Window window = dialog.getWindow();
                    // The layout is set again on the window after show, and the dialog's views are
                    // looked up through this window.
                    window.setContentView(R.layout.diding_changetime);
                    View DecorView = window.getDecorView();
                    // Side padding of 10 and a width of MATCH_PARENT make the dialog span the
                    // screen, with its height set by its content.
                    DecorView.setPadding(10, 0, 10, 0);
                    android.view.WindowManager.LayoutParams params = window
                            .getAttributes();
                    params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(params);
                    channelLabel1 = (TextView) window.findViewById(R.id.channel1);
                    channelLabel2 = (TextView) window.findViewById(R.id.channel2);
                    channelLabel3 = (TextView) window.findViewById(R.id.channel3);
                    channelLabel4 = (TextView) window.findViewById(R.id.channel4);
                    channelLabel1.setText(homeDiding.channelName(1));
                    channelLabel2.setText(homeDiding.channelName(2));
                    channelLabel3.setText(homeDiding.channelName(3));
                    channelLabel4.setText(homeDiding.channelName(4));
                    Button saveButton = (Button) window.findViewById(R.id.getian_save);
                    final NumberPicker np1 = (NumberPicker) window.findViewById(R.id.int_np1);
                    final NumberPicker np2 = (NumberPicker) window.findViewById(R.id.int_np2);
                    final NumberPicker np3 = (NumberPicker) window.findViewById(R.id.int_np3);
                    final NumberPicker np4 = (NumberPicker) window.findViewById(R.id.int_np4);
                    // Each picker allows 0 to 59 minutes and starts at that channel's current
                    // offset.
                    np1.setMinValue(0);
                    np1.setMaxValue(59);
                    np1.setValue(homeDiding.channelOffsets[0]);
                    np2.setMinValue(0);
                    np2.setMaxValue(59);
                    np2.setValue(homeDiding.channelOffsets[1]);
                    np3.setMinValue(0);
                    np3.setMaxValue(59);
                    np3.setValue(homeDiding.channelOffsets[2]);
                    np4.setMinValue(0);
                    np4.setMaxValue(59);
                    np4.setValue(homeDiding.channelOffsets[3]);
                    saveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clearing focus makes a NumberPicker commit any value typed into its
                            // text field, so getValue below returns what the user entered.
                            np1.clearFocus();
                            np2.clearFocus();
                            np3.clearFocus();
                            np4.clearFocus();
                            v.startAnimation(holdAnim);
                            // The frame is 'w', 't', the four offsets and two zero bytes. For
                            // example, offsets 5, 10, 0 and 59 give {0x77,0x74,5,10,0,59,0,0}.
                            // Every value up to 59 fits in a byte.
                            byte[] sendByte = new byte[8];
                            sendByte[0] = 0x77;       //w
                            sendByte[1] = 0x74;     //t
                            sendByte[2] = (byte) np1.getValue();
                            sendByte[3] = (byte) np2.getValue();
                            sendByte[4] = (byte) np3.getValue();
                            sendByte[5] = (byte) np4.getValue();

                            sendByte[6] = 0x00;
                            sendByte[7] = 0x00;
                            Button setupButton = homeDiding.setupButton;
                            DeviceConnection.sendFrame(sendByte);
                            // The dialog closes after the frame is sent. homeDiding.channelOffsets
                            // is not changed here, so the "--:MM" labels keep their old values
                            // until refreshTimeLabels runs again.
                            dialog.cancel();

                        }
                    });
                }

            }
        });

    }

    @Override
    protected void onResume () {
        super.onResume();
        // pendingSetup is true while this screen is between onResume and onStop.
        homeDiding.pendingSetup = true;
    }

    @Override
    protected void onStop () {
        super.onStop();
        // Cleared when the screen is no longer visible, which matches the set in onResume.
        homeDiding.pendingSetup = false;
    }
}
