/*
 * Shows a table of 24 hours with three on/off switches per hour and uploads the resulting schedule
 * as one frame. SKH.pointHoursOff[group][hour] is the shared state: the adapter reads it to set
 * each switch, and the switch listeners write 0 or 1 back into it. The upload button copies that
 * table into SKH.pointHoursOn, counts the enabled hours of each group for the counters, and sends
 * 'D','K','M' followed by 72 schedule bytes through SKH.tcpClient. A message with what 1 and
 * bundle "type" 1 posted to messageHandler redraws the list from the table.
 */
package com.pritavo.SKH;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pritavo.homeDidingS.SwitchViewS;
import com.pritavo.mainControllerDosing.R;

import java.text.DecimalFormat;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressLint("NewApi")
public class timerActivityS extends AppCompatActivity{

    public static Button uploadButton;
    public static Button dingFrequencyButton;
    public static ImageView returnAdjustImage;
    public static TextView settingCount,settingCount1,settingCount2,settingCount3;
    public static TextView settingCountSub1,settingCountSub2,settingCountSub3;
    public static TextView settingLabel1,settingLabel2,settingLabel3;
    public static TextView extraLabel1,extraLabel2,extraLabel3;
    public static ListView didingList;
    public static DidingAdapter didingAdapter;
    public static Context context;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, because Android rejects window
        // features requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.skh_timer);
        context= this;
        SKH.currentPage = "timer";
        dingFrequencyButton = (Button) findViewById(R.id.diding_fre);
        returnAdjustImage = (ImageView) findViewById(R.id.adjust_return);

        settingLabel1 = (TextView) findViewById(R.id.setting_c1);
        settingLabel2 = (TextView) findViewById(R.id.setting_c2);
        settingLabel3 = (TextView) findViewById(R.id.setting_c3);
        extraLabel1 = (TextView) findViewById(R.id.getiantv1);
        extraLabel2 = (TextView) findViewById(R.id.getiantv2);
        extraLabel3 = (TextView) findViewById(R.id.getiantv3);
        settingCount = (TextView) findViewById(R.id.setting_count);
        settingCount1 = (TextView) findViewById(R.id.setting_count1);
        settingCount2 = (TextView) findViewById(R.id.setting_count2);
        settingCount3 = (TextView) findViewById(R.id.setting_count3);
        settingCountSub1 = (TextView) findViewById(R.id.setting_count11);
        settingCountSub2 = (TextView) findViewById(R.id.setting_count22);
        settingCountSub3 = (TextView) findViewById(R.id.setting_count33);
        didingList = (ListView) findViewById(R.id.diding_ListView );
        // The counters first show SKH.pointEnabled. After an upload they show the counts computed
        // from the table instead.
        settingCountSub1.setText((int) SKH.pointEnabled[0]+"");
        settingCountSub2.setText((int) SKH.pointEnabled[1]+"");
        settingCountSub3.setText((int) SKH.pointEnabled[2]+"");
        // The adapter draws directly from SKH.pointHoursOff, so notifyDataSetChanged is enough to
        // show any change to that table.
        didingAdapter = new DidingAdapter(timerActivityS.this);
        didingList.setAdapter(didingAdapter);
        didingAdapter.notifyDataSetChanged();

        final Animation hold=AnimationUtils.loadAnimation(this, R.anim.hold2);
        uploadButton = (Button) findViewById(R.id.setting_upload);
        uploadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // didinTime holds group 0 at indexes 0-23, group 1 at 24-47 and group 2 at 48-71.
                // For example, group 1 at 5:00 lands at 1*24+5 = 29.
                byte[] didinTime = new byte[72];
                byte[] data = {'D', 'K', 'M'};
                byte[] setting_count = {0,0,0};
                byte[]dataTemp=new byte[75];
                // 复制定时表并统计每组开启的小时数
                if (SKH.version[1]==0x0a) {
                    // Taken when the second version byte is 0x0a. Only group 0 is copied and
                    // counted, and only the first counter is updated. Bytes 24-71 stay 0 but are
                    // still sent, because the frame length does not change.
                    for( byte i = 0;i<1;i++){
                        for(byte j = 0;j< 24 ;j++){
                            didinTime[i*24+j] = SKH.pointHoursOff[i][j];
                            SKH.pointHoursOn[i][j] = SKH.pointHoursOff[i][j];
                            SKH.optionReceived=0;
                            if(SKH.pointHoursOff[i][j] == 1){
                                setting_count[i]++;
                            }
                        }
                    }
                    timerActivityS.settingCountSub1.setText(setting_count[0] + "");
                }else {
                    // Otherwise all three groups are copied. Each count is the number of hours set
                    // to 1, so it ranges from 0 to 24.
                    for( byte i = 0;i<3;i++){
                        for(byte j = 0;j< 24 ;j++){
                            didinTime[i*24+j] = SKH.pointHoursOff[i][j];
                            SKH.pointHoursOn[i][j] = SKH.pointHoursOff[i][j];
                            SKH.optionReceived=0;
                            if(SKH.pointHoursOff[i][j] == 1){
                                setting_count[i]++;
                            }
                        }
                    }
                    timerActivityS.settingCountSub1.setText(setting_count[0] + "");
                    timerActivityS.settingCountSub2.setText(setting_count[1] + "");
                    timerActivityS.settingCountSub3.setText(setting_count[2] + "");
                }

                // dataTemp is 75 bytes: the three letters at 0-2, then the 72 schedule bytes at
                // 3-74.
                System.arraycopy(data, 0, dataTemp, 0, 3);
                System.arraycopy(didinTime, 0, dataTemp, 3, 72);
                SKH.tcpClient.sendFrame(dataTemp, 5);
                SKH.optionReceived=0;
            }
        });

        // Returning false leaves the long press unconsumed, so releasing it still delivers the
        // normal click and triggers the upload.
        uploadButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        returnAdjustImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.startAnimation(hold);
                // Closing the activity returns to the screen below it in the back stack; the
                // schedule table in SKH keeps any edits that were not uploaded.
                timerActivityS.this.finish();
            }
        });
        dingFrequencyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {

            }
        });
        // Uses the same what 1 and "type" 1 convention as the test-value screen. The only action
        // is a list redraw, so the rows show SKH.pointHoursOff as it stands when the message is
        // handled.
        messageHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                DecimalFormat df = new DecimalFormat("0.00");
                switch (msg.what)
                {
                    case 1:
                    {
                        int type = msg.getData().getInt("type");

                        if (type == 1)	//刷新定时列表
                        {
                            didingAdapter.notifyDataSetChanged();

                        }
                        break;
                    }

                }
            }
        };
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        SKH.currentPage = "timer";
    }

    /**
     * The page marker is written on stop as well as on resume, so it still reads "timer" after
     * this screen leaves the foreground.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        SKH.currentPage = "timer";
    }

    /**
     * Adapter with a fixed 24 rows, one per hour. It holds no data of its own and reads each row's
     * state from SKH.pointHoursOff every time a row is bound.
     */
    public static class DidingAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;

        public DidingAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return 24;
        }

        @Override
        public Object getItem(int position)
        {
            // Rows carry no item object: this returns null and getItemId returns 0, so callers can
            // only work with the position.
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View view = null;
            final DidingViewHolder holder;
            // Rows are recycled. A new row is inflated and its views cached in a DidingViewHolder
            // only when convertView is null; otherwise the cached holder is reused and every
            // switch is rebound below.
            if (convertView == null)
            {
                holder = new DidingViewHolder();
                view = inflater.inflate(R.layout.skh_listview, null);
                holder.timeLabel = (TextView) view.findViewById(R.id.didingTime);
                holder.switchView1 = (SwitchViewS) view.findViewById(R.id.diding_rb1);
                holder.switchView2 = (SwitchViewS) view.findViewById(R.id.diding_rb2);
                holder.switchView3 = (SwitchViewS) view.findViewById(R.id.diding_rb3);
                view.setTag(holder);
            } else
            {
                view = convertView;
                holder = (DidingViewHolder) convertView.getTag();
            }
            // While showPointColors is false, which is its default, all three switches get a white
            // point color; when it is true, the switches keep whatever color they already had.
            if (!timerActivityS.showPointColors) {
                holder.switchView1.setPointColor(Color.WHITE);
                holder.switchView2.setPointColor(Color.WHITE);
                holder.switchView3.setPointColor(Color.WHITE);
            }
            // The hour is stored as the switch's tag because recycled switches move between rows.
            // The listener reads the tag when toggled, so it writes to the hour the row currently
            // shows.
            holder.switchView1.setTag(position);
            // Any non-zero entry counts as on and is normalized to 1, so the upload counts it.
            // setOpened is called only when the switch's state differs from the table.
            if (SKH.pointHoursOff[0][position] == 0) {
                if (holder.switchView1.isOpened()) {
                    holder.switchView1.setOpened(false);
                }
            } else {
                SKH.pointHoursOff[0][position] = 1;
                if (!holder.switchView1.isOpened()) {
                    holder.switchView1.setOpened(true);
                }
            }
            // A new listener replaces the previous one on every bind, so a recycled switch does
            // not keep a listener from its old row.
            holder.switchView1.setOnStateChangedListener(new SwitchViewS.OnStateChangedListener() {
                // v is the switch itself, so findViewById on it returns that same switch. The
                // switch is toggled first, then the hour read from its tag is set to 0 (off) or 1
                // (on) in group 0.
                @Override
                public void toggleToOff(View v) {
                    ((SwitchViewS) v.findViewById(R.id.diding_rb1)).toggleSwitch(false);
                    SKH.pointHoursOff[0][(int) v.getTag()] = 0;
                }

                @Override
                public void toggleToOn(View v) {
                    ((SwitchViewS) v.findViewById(R.id.diding_rb1)).toggleSwitch(true);
                    SKH.pointHoursOff[0][(int) v.getTag()] = 1;
                }
            });
            // Same binding for group 1: the tag, the normalization of non-zero entries to 1, and a
            // listener that writes into SKH.pointHoursOff[1].
            holder.switchView2.setTag(position);
            if (SKH.pointHoursOff[1][position] == 0) {
                if (holder.switchView2.isOpened()) {
                    holder.switchView2.setOpened(false);
                }
            } else {
                SKH.pointHoursOff[1][position] = 1;
                if (!holder.switchView2.isOpened()) {
                    holder.switchView2.setOpened(true);
                }
            }
            holder.switchView2.setOnStateChangedListener(new SwitchViewS.OnStateChangedListener() {
                @Override
                public void toggleToOff(View v) {
                    ((SwitchViewS) v.findViewById(R.id.diding_rb2)).toggleSwitch(false);
                    SKH.pointHoursOff[1][(int) v.getTag()] = 0;
                }

                @Override
                public void toggleToOn(View v) {
                    ((SwitchViewS) v.findViewById(R.id.diding_rb2)).toggleSwitch(true);
                    SKH.pointHoursOff[1][(int) v.getTag()] = 1;
                }
            });
            // Same binding for group 2, writing into SKH.pointHoursOff[2].
            holder.switchView3.setTag(position);
            if (SKH.pointHoursOff[2][position] == 0) {
                if (holder.switchView3.isOpened()) {
                    holder.switchView3.setOpened(false);
                }
            } else {
                SKH.pointHoursOff[2][position] = 1;
                if (!holder.switchView3.isOpened()) {
                    holder.switchView3.setOpened(true);
                }
            }
            holder.switchView3.setOnStateChangedListener(new SwitchViewS.OnStateChangedListener() {
                @Override
                public void toggleToOff(View v) {
                    ((SwitchViewS) v.findViewById(R.id.diding_rb3)).toggleSwitch(false);
                    SKH.pointHoursOff[2][(int) v.getTag()] = 0;
                }

                @Override
                public void toggleToOn(View v) {
                    ((SwitchViewS) v.findViewById(R.id.diding_rb3)).toggleSwitch(true);
                    SKH.pointHoursOff[2][(int) v.getTag()] = 1;
                }
            });

            // Two-digit hour label: 7 gives "07:00" and 15 gives "15:00".
            holder.timeLabel.setText((position < 10 ? "0" : "") + position + ":00");

            return view;
        }

    }
    /**
     * Caches the hour label and the three switches of one row, so recycled rows skip the
     * findViewById lookups.
     */
    public final static class DidingViewHolder
    {
        public TextView timeLabel;
        public SwitchViewS switchView1;
        public SwitchViewS switchView2;
        public SwitchViewS switchView3;
    }

    /**
     * Assigned in onCreate and null until then.
     */
    static Handler messageHandler;

    /**
     * Static, so it starts as false and applies to every row of every adapter instance.
     */
    public static boolean showPointColors;
}
