/*
 * Shows a map page whose drawing is done by a DrawView added into mapLayout at run time, sized to
 * the screen width with a minimum height of 200 pixels. A Timer redraws that view every two
 * seconds, starting two seconds after creation, until onDestroy cancels it. Five buttons each
 * save, on a long press, the current map records from SKH through the shared preferences editor of
 * searchDevices. Their keys are built from SKH.deviceId and the slot number, so five maps can be
 * stored per device. The page, its layouts and the view sit in static fields, which each onCreate
 * overwrites with the newest instance.
 */
package com.pritavo.SKH;

import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.util.Timer;
import java.util.TimerTask;

public class map extends AppCompatActivity {
    public static Context context;
    public static LinearLayout mapLayout;
    public static LinearLayout mapContainer;
    public static int displayWidth;
    public static DrawView drawView;
    /**
     * Runs on the Timer's own background thread, so it redraws with postInvalidate, which queues
     * the redraw onto the UI thread; plain invalidate must be called from the UI thread.
     */
    TimerTask refreshTask = new TimerTask() {
        @Override
        public void run() {
            drawView.postInvalidate();
        }
    };
    /**
     * Created in onCreate and cancelled in onDestroy. A TimerTask can be scheduled only once, so
     * refreshTask is an instance field and each new page gets its own.
     */
    Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.skh_map);

        mapLayout = (LinearLayout) this.findViewById(R.id.mlight_map);
        mapContainer = (LinearLayout) this.findViewById(R.id.LinearLayout_map);

        // 获取Display对象
        Display display = getWindowManager().getDefaultDisplay();

        // 获取屏幕宽度
        displayWidth = display.getWidth();


        context = this;
        // The view is built in code with a null attribute set, not inflated from the layout, and
        // then added to mapLayout. A minimum width of displayWidth makes it span the screen.
        drawView = new DrawView(this, null);
        drawView.setMinimumHeight(200);
        drawView.setMinimumWidth(displayWidth);
        SKH.currentPage = "map";

        mapLayout.addView(drawView);


        // Asks for a first draw right away instead of waiting two seconds for the first timer
        // tick.
        drawView.invalidate();
        ImageView return_btn = (ImageView) findViewById(R.id.return_btn);
        return_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button infoSave = (Button)findViewById(R.id.saveMap1);
        // A short tap on the first save button does nothing; all five slots save only on a long
        // press.
        infoSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        infoSave.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Builds three slash-terminated strings, each led by SKH.countU and followed by
                // the first countK entries of recordValues, recordViewed and recordTasks. With
                // countU 3, countK 2 and values 10 and 20, the value string is "3/10/20/"; with
                // countK 0, each string is just "3/".
                String valueText = SKH.countU + "/";
                for(int i = 0; i < SKH.countK;i++)
                {
                    valueText += SKH.recordValues[i] + "/";
                }

                String rawText = SKH.countU + "/";
                for(int i = 0; i < SKH.countK;i++)
                {
                    rawText += SKH.recordViewed[i] + "/";
                }

                String countText = SKH.countU + "/";
                // The task string is built as a prefix plus entries and joined when stored, so its
                // stored form matches the other two strings.
                String auxText = "";
                for(int i = 0; i < SKH.countK;i++)
                {
                    auxText += SKH.recordTasks[i] + "/";
                }
                // Each key is the device id plus the slot number and a letter: v for recordValues,
                // r for recordViewed and a for recordTasks. Saving slot 1 again overwrites the
                // earlier save for that device.
                searchDevices.prefsEditor.putString(SKH.deviceId + "map1v", valueText);
                searchDevices.prefsEditor.putString(SKH.deviceId + "map1r", rawText);
                searchDevices.prefsEditor.putString(SKH.deviceId + "map1a", countText + auxText);

                // commit writes the three strings synchronously on the UI thread and returns
                // whether it succeeded. The result is not checked, so the toast shows after every
                // attempt.
                searchDevices.prefsEditor.commit();

                Toast.makeText(context , R.string.skh_saved,Toast.LENGTH_SHORT).show();

                // Returning false leaves the long press unconsumed, so the view may also treat the
                // release as a click; on this button that click listener is empty.
                return false;
            }
        });


        Button infoSave2 = (Button)findViewById(R.id.saveMap2);
        infoSave2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String toSave = "";

                // One reused variable builds and stores each string in turn, giving the same three
                // values as slot 1 under map2 keys.
                toSave = SKH.countU + "/";
                for(int i = 0; i < SKH.countK;i++)
                {
                    toSave += SKH.recordValues[i] + "/";
                }
                searchDevices.prefsEditor.putString(SKH.deviceId + "map2v", toSave);

                toSave = SKH.countU + "/";
                for(int i = 0; i < SKH.countK;i++)
                {
                    toSave += SKH.recordViewed[i] + "/";
                }
                searchDevices.prefsEditor.putString(SKH.deviceId + "map2r", toSave);

                toSave = SKH.countU + "/";
                for(int i = 0; i < SKH.countK;i++)
                {
                    toSave += SKH.recordTasks[i] + "/";
                }
                searchDevices.prefsEditor.putString(SKH.deviceId + "map2a", toSave);

                searchDevices.prefsEditor.commit();

                Toast.makeText(context , R.string.skh_saved,Toast.LENGTH_SHORT).show();

                return false;
            }
        });

        // Slot 3 builds the same three strings as slot 1 and stores them under map3 keys.
        Button infoSave3 = (Button)findViewById(R.id.saveMap3);
        infoSave3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String valueText = SKH.countU + "/";
                for(int i = 0; i < SKH.countK;i++)
                {
                    valueText += SKH.recordValues[i] + "/";
                }

                String rawText = SKH.countU + "/";
                for(int i = 0; i < SKH.countK;i++)
                {
                    rawText += SKH.recordViewed[i] + "/";
                }

                String countText = SKH.countU + "/";
                String auxText = "";
                for(int i = 0; i < SKH.countK;i++)
                {
                    auxText += SKH.recordTasks[i] + "/";
                }
                searchDevices.prefsEditor.putString(SKH.deviceId + "map3v", valueText);
                searchDevices.prefsEditor.putString(SKH.deviceId + "map3r", rawText);
                searchDevices.prefsEditor.putString(SKH.deviceId + "map3a", countText + auxText);

                searchDevices.prefsEditor.commit();

                Toast.makeText(context , R.string.skh_saved,Toast.LENGTH_SHORT).show();

                return false;
            }
        });

        // Slot 4 repeats the same build under map4 keys.
        Button infoSave4 = (Button)findViewById(R.id.saveMap4);
        infoSave4.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                String valueText = SKH.countU +"/";
                for(int i = 0; i < SKH.countK;i++)
                {
                    valueText += SKH.recordValues[i] + "/";
                }

                String rawText = SKH.countU + "/";
                for(int i = 0; i < SKH.countK;i++)
                {
                    rawText += SKH.recordViewed[i] + "/";
                }

                String countText = SKH.countU + "/";
                String auxText = "";
                for(int i = 0; i < SKH.countK;i++)
                {
                    auxText += SKH.recordTasks[i] + "/";
                }
                searchDevices.prefsEditor.putString(SKH.deviceId + "map4v", valueText);
                searchDevices.prefsEditor.putString(SKH.deviceId + "map4r", rawText);
                searchDevices.prefsEditor.putString(SKH.deviceId + "map4a", countText + auxText);

                searchDevices.prefsEditor.commit();

                Toast.makeText(context , R.string.skh_saved,Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        // Slot 5 repeats the same build under map5 keys; slots 2 to 5 have no click listener, only
        // the long press.
        Button infoSave5 = (Button)findViewById(R.id.saveMap5);
        infoSave5.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                String valueText = SKH.countU +"/";
                for(int i = 0; i < SKH.countK;i++)
                {
                    valueText += SKH.recordValues[i] + "/";
                }

                String rawText = SKH.countU + "/";
                for(int i = 0; i < SKH.countK;i++)
                {
                    rawText += SKH.recordViewed[i] + "/";
                }

                String countText = SKH.countU + "/";
                String auxText = "";
                for(int i = 0; i < SKH.countK;i++)
                {
                    auxText += SKH.recordTasks[i] + "/";
                }
                searchDevices.prefsEditor.putString(SKH.deviceId + "map5v", valueText);
                searchDevices.prefsEditor.putString(SKH.deviceId + "map5r", rawText);
                searchDevices.prefsEditor.putString(SKH.deviceId + "map5a", countText + auxText);

                searchDevices.prefsEditor.commit();

                Toast.makeText(context , R.string.skh_saved,Toast.LENGTH_SHORT).show();
                return false;
            }
        });


        timer = new Timer();
        // The first redraw comes after 2000 ms, then one every 2000 ms. The timer keeps running
        // while the page is hidden and stops only in onDestroy.
        timer.schedule(refreshTask, 2000, 2000);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Both page names are set on every return to the front, not only in onCreate, so they hold
        // again after another page has changed them.
        searchDevices.currentPage = "SKH";
        SKH.currentPage = "map";
        System.out.println("---获得初始信息  resume map");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the refresh timer so no further redraws are queued for a destroyed page; cancel
        // lets a run already in progress finish.
        timer.cancel();
    }


}
