/*
 * Timer settings screen for automatic water changes. onCreate takes the Intent's "waterTimer" int
 * array into timerValues, binds the edits, six slot switches, seven weekday boxes and a type
 * checkbox, and updateViews fills them from timerValues and from changeWater.totalSlots,
 * weekSchedule and resumeFlag. changeWater.extendedMode chooses between the week/times views and
 * the older layout, and extendedFlagA of 0 hides the type checkbox. OK packs every input into a
 * 22-byte frame that starts with 'T','M','R' and sends it through
 * changeWater.socketClient.sendPacket. A what==1 message on the static handler swaps timerValues
 * for changeWater.missionTimes and redraws.
 */
package com.pritavo.ChangeWater;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.dosing.KeyboardHider;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pritavo.function.myEditText;
import com.pritavo.mainControllerDosing.R;

public class waterTimer extends AppCompatActivity {
   public static LinearLayout weekView;
   public static LinearLayout oldVersionView;
   public static LinearLayout timesView;
   private static SwitchCompat slot0Switch, slot4Switch, slot8Switch, slot12Switch, slot16Switch, slot20Switch;
   private static CheckBox  type2CheckBox;
    /**
     * Index 0 is week1CheckBox through index 6 week7CheckBox; box i mirrors
     * changeWater.weekSchedule[i] == 1 and is sent in that same order.
     */
    public static CheckBox[] weekCheckBoxes = new CheckBox[7];
   public static myEditText startHourEdit, startMinuteEdit, durationEdit, changeTimesEdit;
   public static Handler handler;
   public static ImageView backView;
   public static FloatingActionButton okButton;
    /**
     * onCreate replaces this array with the Intent's array, and handleMessage replaces it with
     * changeWater.missionTimes, so it holds whichever array was assigned last.
     */
    public static int[] timerValues = new int[26];


   /**
    * Reads index 48 for start hour, 49 for minute and 50 for duration, and indices 0, 4, 8, 12, 16
    * and 20 for the six slot switches, so the current array must have at least 51 entries.
    */
   public static void updateViews() {
       startHourEdit.setText("" + timerValues[48]);
       startMinuteEdit.setText("" + timerValues[49]);
       Log.d("getowc","watergetTime" + timerValues[50]);
       durationEdit.setText("" + timerValues[50]);
       changeTimesEdit.setText("" + (int) changeWater.totalSlots);
       int week;
       // The counter stays between 0 and 6, so the byte cast on each increment never wraps.
       for( week = 0; week < 7; week = (byte)(week + 1) ){
          weekCheckBoxes[week].setChecked((changeWater.weekSchedule[week] == 1));
       }

      // Only resumeFlag 1 checks the type box; any other value clears it.
      if(changeWater.resumeFlag == 1){
          type2CheckBox.setChecked(true);
      }else{
          type2CheckBox.setChecked(false);
      }

       // Each slot switch is on only when its entry is exactly 1, and it is changed only when it
       // differs.
       if (timerValues[0] == 1) {
           if (!slot0Switch.isChecked()) slot0Switch.setChecked(true);
       } else {
           if (slot0Switch.isChecked()) slot0Switch.setChecked(false);
       }

       if (timerValues[4] == 1) {
           if (!slot4Switch.isChecked()) slot4Switch.setChecked(true);
       } else {
           if (slot4Switch.isChecked()) slot4Switch.setChecked(false);
       }

       if (timerValues[8] == 1) {
           if (!slot8Switch.isChecked()) slot8Switch.setChecked(true);
       } else {
           if (slot8Switch.isChecked()) slot8Switch.setChecked(false);
       }

       if (timerValues[12] == 1) {
           if (!slot12Switch.isChecked()) slot12Switch.setChecked(true);
       } else {
           if (slot12Switch.isChecked()) slot12Switch.setChecked(false);
       }

       if (timerValues[16] == 1) {
           if (!slot16Switch.isChecked()) slot16Switch.setChecked(true);
       } else {
           if (slot16Switch.isChecked()) slot16Switch.setChecked(false);
       }

       if (timerValues[20] == 1) {
           if (!slot20Switch.isChecked()) slot20Switch.setChecked(true);
       } else {
           if (slot20Switch.isChecked()) slot20Switch.setChecked(false);
       }

   }

   /**
    * Turns a checked state into the 1 or 0 byte that the frame expects.
    */
   private static byte on(android.widget.CompoundButton b) {
       return (byte) (b.isChecked() ? 1 : 0);
   }

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
      getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      this.setContentView(R.layout.change_water_timer);
      KeyboardHider.setupHideKeyboard(this.findViewById(R.id.change_water_time_ly), this);
       // getIntArrayExtra returns null when the extra is absent, and updateViews at the end of
       // onCreate would then fail reading the array.
       timerValues = getIntent().getIntArrayExtra("waterTimer");
       startHourEdit = (myEditText)this.findViewById(R.id.et1);
       startMinuteEdit = (myEditText)this.findViewById(R.id.et2);
       durationEdit = (myEditText)this.findViewById(R.id.et3);
      changeTimesEdit = (myEditText)this.findViewById(R.id.change_times);
       weekCheckBoxes[0] = this.findViewById(R.id.week1CheckBox);
       weekCheckBoxes[1] = this.findViewById(R.id.week2CheckBox);
       weekCheckBoxes[2] = this.findViewById(R.id.week3CheckBox);
       weekCheckBoxes[3] = this.findViewById(R.id.week4CheckBox);
       weekCheckBoxes[4] = this.findViewById(R.id.week5CheckBox);
       weekCheckBoxes[5] = this.findViewById(R.id.week6CheckBox);
       weekCheckBoxes[6] = this.findViewById(R.id.week7CheckBox);
       startHourEdit.setRange(0.0F, 30.0F);
       startMinuteEdit.setRange(0.0F, 30.0F);
       durationEdit.setRange(0.0F, 1000.0F);
       backView = this.findViewById(R.id.back);
       okButton = (FloatingActionButton)this.findViewById(R.id.ok);
      slot0Switch = this.findViewById(R.id.switch0);
      slot4Switch = this.findViewById(R.id.switch4);
      slot8Switch = this.findViewById(R.id.switch8);
      slot12Switch = this.findViewById(R.id.switch12);
      slot16Switch = this.findViewById(R.id.switch16);
      slot20Switch = this.findViewById(R.id.switch20);
      type2CheckBox = this.findViewById(R.id.use_type2_checkbox);
      weekView = this.findViewById(R.id.open_week_view);
      oldVersionView = this.findViewById(R.id.old_version_time_setting);
      timesView = this.findViewById(R.id.change_water_times_view);
      // Extended mode shows the weekday and change-count views and hides the older time block;
      // every other value does the reverse.
      if (changeWater.extendedMode == 1) {
         weekView.setVisibility(View.VISIBLE);
          timesView.setVisibility(View.VISIBLE);
         oldVersionView.setVisibility(View.GONE);
      } else {
         weekView.setVisibility(View.GONE);
          timesView.setVisibility(View.GONE);
         oldVersionView.setVisibility(View.VISIBLE);
      }

      if (changeWater.extendedFlagA == 0) {
         type2CheckBox.setVisibility(View.GONE);
      } else {
         type2CheckBox.setVisibility(View.VISIBLE);
      }
       backView.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            finish();
         }
      });
      okButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            // Each getEditText value is truncated to int, and hour, minute and slot count are then
            // narrowed to a byte.
            byte startHour = (byte)(int)startHourEdit.getEditText();
            byte startMinute = (byte)(int)startMinuteEdit.getEditText();
            int duration = (int)durationEdit.getEditText();
            byte totalSlots = (byte)(int)changeTimesEdit.getEditText();

             // Duration is split into hundreds and remainder, e.g. 250 becomes 2 and 50. After the
             // header come hour, minute, those two bytes and the slot count, then the six slot
             // switches in order 0 to 20, then the seven weekday boxes, then the type box, 22
             // bytes in all.
             byte[] sendData = { 'T', 'M', 'R', startHour, startMinute, (byte) (duration / 100), (byte) (duration % 100), totalSlots,
                     on(slot0Switch), on(slot4Switch), on(slot8Switch), on(slot12Switch), on(slot16Switch), on(slot20Switch),
                     on(weekCheckBoxes[0]), on(weekCheckBoxes[1]), on(weekCheckBoxes[2]), on(weekCheckBoxes[3]), on(weekCheckBoxes[4]), on(weekCheckBoxes[5]), on(weekCheckBoxes[6]), on(type2CheckBox) };

            changeWater.socketClient.sendPacket(sendData,5);
            // Clears changeWater.pollSuspended after sending; the screen stays open.
            changeWater.pollSuspended = false;
         }
      });
       // The redraw uses changeWater.missionTimes, not the message's own byte array.
       handler = new Handler() {
         public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
               byte[] data = msg.getData().getByteArray("data");
               timerValues = changeWater.missionTimes;
                updateViews();
            }

         }
      };
       // Runs after every view is bound, because updateViews dereferences all of them.
       updateViews();
   }

   @Override
   protected void onResume() {
      super.onResume();
       // Sets changeWater.initialized each time the screen comes to the foreground.
       changeWater.initialized = true;
   }

   @Override
   protected void onStop() {
      super.onStop();
   }
}
