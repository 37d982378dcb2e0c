/*
 * Shows a settings and calibration screen for a pH, ORP and temperature controller, and turns what
 * the user enters into byte packets for the device. onCreate binds the widgets into static fields
 * and shows or hides sections from flags in PH_ORP_Tester. It then fills the fields from that
 * class's stored raw values, scaled to display units. The save handler reverses those scalings,
 * checks ranges and sends a 17- or 38-byte packet through PH_ORP_Tester.connection.wrapAndSend.
 * Each reset and calibration button sends a short fixed packet after a confirm dialog. While the
 * screen is resumed, a Timer ticks every two seconds and, driven by PhOrpSocketClient.retryCount,
 * either posts message 3 to PH_ORP_Tester.connectHandler or sends an 8-byte packet.
 */
package com.pritavo.PH_ORP_Tester;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pritavo.mainControllerDosing.R;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each onCreate rebinds every static widget and panel field to the views of the new layout, so
 * these statics always refer to the most recently created instance of this screen.
 */
public class calibrationActivity extends AppCompatActivity {


	public static RadioButton orpTimerOpenRadio;
	public static RadioButton orpLongOpenRadio;
	public static RadioButton highOpenRadio;
	public static RadioButton lowOpenRadio;
	public static EditText openTimeHourEdit;
    public static EditText openTimeMinuteEdit;
    public static EditText endTimeHourEdit;
    public static EditText endTimeMinuteEdit;
    public static EditText onceOutOfTimeEdit;
    public static EditText maxTempEdit;
    public static EditText minTempEdit;
    public static Button phCalibrateButton;
	public static Button normalSettingButton;
	public static ImageView signalLightView;
	public static EditText maxPHEdit;
    public static EditText minPHEdit;
    public static EditText maxORPEdit;
    public static EditText minORPEdit;
    public static EditText calibrateTempEdit;

	public static TextView phCalibrationText;
	public static TextView phMvText;
	public static TextView orpCalibrationText;
	public static TextView orpMvText;
	public static TextView phControlText;
	public static TextView orpControlText;

	public static TextView pHControlPixText;
	public static TextView orpControlPixText;

	/**
	 * Index 0 to 6 lines up with PH_ORP_Tester.weekDayFlags when the screen is filled, and with
	 * controlDays, which goes out as packet bytes 23 to 29 on save.
	 */
	public static CheckBox[] weekCheckBoxes = new CheckBox[7];
    public static CheckBox hour24NoOpenWarningCheck;


	/**
	 * Both panels are bound near the end of onCreate and refreshed once right after binding.
	 */
	public static orpCalibrationView orpCalibrationPanel;
	public static calibrationView calibrationPanel;

	public static int[] phCalRefs = new int[3];
	public static int[] phCalValues = new int[3];
	public static int[] orpCalRefs = new int[2];
	public static int[] orpCalValues = new int[2];

	public static int calibration686Value = 3;

	/**
	 * Both are null while polling is stopped. setPolling creates them on start and cancels and
	 * clears them on stop, so each resume gets a new Timer and a new task.
	 */
	Timer pollTimer;
	TimerTask pollTask;

	/**
	 * Only "stop" and "start" have any effect; any other string is ignored. A cancelled
	 * java.util.Timer or TimerTask cannot be scheduled again, which is why stop also sets both
	 * fields to null, so that the next start builds new ones.
	 */
	public void setPolling(String mode){
		if(mode.equals("stop")){
			if(pollTimer!=null){
				pollTimer.cancel();
				pollTimer = null;
			}
			if(pollTask!=null){
				pollTask.cancel();
				pollTask = null;
			}
		}else if(mode.equals("start")){
			if(pollTimer==null) {
				pollTimer = new Timer();
				System.out.println("---------44444444444");
			}
			if(pollTask==null) {
				// run executes on the Timer's background thread, not the UI thread, so it touches
				// no views and only posts a Message or sends a packet.
				pollTask = new TimerTask() {
					@Override
					public void run() {
						System.out.println("checking connect " + PhOrpSocketClient.retryCount);
						// If nothing else changes the count, the ticks cycle: at 5 the all-zero
						// variant is sent and the count drops to 4. At 4 the other variant is sent
						// and it drops to 3. At 3 the count is reset to 5 and message 3 is posted
						// to connectHandler.
						if (PhOrpSocketClient.retryCount <= 3) {
							PhOrpSocketClient.retryCount = 5;
							Message msg = new Message();
							msg.what = 3;
							PH_ORP_Tester.connectHandler.sendMessage(msg);
						}else{
							// Reached only when the count is above 3. A count of at most 4 sends
							// the variant with a nonzero second byte; any higher count sends the
							// variant whose bytes after the first are all zero.
							if(PhOrpSocketClient.retryCount<=4) {
								System.out.println("发送一次信号请求");
								byte[] byteBuffer = new byte[8];
								byteBuffer[0] = 99;
								byteBuffer[1] = 83;
								byteBuffer[2] = 0;
								byteBuffer[3] = 0;
								byteBuffer[4] = 0;
								byteBuffer[5] = 0;
								byteBuffer[6] = 0;
								byteBuffer[7] = 0;
								PhOrpSocketClient.sendPacket(byteBuffer);
							}else{
								byte[] byteBuffer = new byte[8];
								byteBuffer[0] = 99;
								byteBuffer[1] = 0;
								byteBuffer[2] = 0;
								byteBuffer[3] = 0;
								byteBuffer[4] = 0;
								byteBuffer[5] = 0;
								byteBuffer[6] = 0;
								byteBuffer[7] = 0;
								PhOrpSocketClient.sendPacket(byteBuffer);
							}
							// The decrement runs after either packet, so each send tick moves the
							// count one step toward the reset branch above.
							PhOrpSocketClient.retryCount--;
						}
					}
				};
			}
			if(pollTimer!=null){
				if(pollTask!=null){
					// The first run comes two seconds after start, and the task then repeats every
					// two seconds until stop cancels it.
					pollTimer.schedule(pollTask, 2000, 2000);
				}
			}
		}
	}



	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ph_orp_calibrate);

        phCalibrateButton = (Button) findViewById(R.id.calPHBtn);
        normalSettingButton = (Button) findViewById(R.id.normal_setting);
        signalLightView = (ImageView) findViewById(R.id.signalLight);

        maxPHEdit = (EditText) findViewById(R.id.maxPHEditText);
        minPHEdit = (EditText) findViewById(R.id.minPHEditText);
        maxORPEdit = (EditText) findViewById(R.id.maxORPEditText);
        minORPEdit = (EditText) findViewById(R.id.minORPEditText);
        maxTempEdit = (EditText) findViewById(R.id.maxTempEditText);
        minTempEdit = (EditText) findViewById(R.id.minTempEditText);
        calibrateTempEdit = (EditText) findViewById(R.id.calibrateTempEdit);

        phCalibrationText = (TextView) findViewById(R.id.calPHText);
	    phMvText = (TextView) findViewById(R.id.calPHMVText);
        orpCalibrationText = (TextView) findViewById(R.id.calORPText);
        orpMvText = (TextView) findViewById(R.id.calORPMVText);
        phControlText = (TextView) findViewById(R.id.pHControlEditText);
        orpControlText = (TextView) findViewById(R.id.orpControlEditText);


	    pHControlPixText = (TextView) findViewById(R.id.pHControlPixEditText);
	    orpControlPixText = (TextView) findViewById(R.id.orpControlPixEditText);


        orpTimerOpenRadio = (RadioButton) findViewById(R.id.orpControlTimerOpen);
        orpLongOpenRadio = (RadioButton) findViewById(R.id.orpControlLongOpen);
        highOpenRadio = (RadioButton) findViewById(R.id.high_open);
        lowOpenRadio = (RadioButton) findViewById(R.id.low_open);

        weekCheckBoxes[0] = (CheckBox) findViewById(R.id.week1CheckBox);
        weekCheckBoxes[1] = (CheckBox) findViewById(R.id.week2CheckBox);
        weekCheckBoxes[2] = (CheckBox) findViewById(R.id.week3CheckBox);
        weekCheckBoxes[3] = (CheckBox) findViewById(R.id.week4CheckBox);
        weekCheckBoxes[4] = (CheckBox) findViewById(R.id.week5CheckBox);
        weekCheckBoxes[5] = (CheckBox) findViewById(R.id.week6CheckBox);
        weekCheckBoxes[6] = (CheckBox) findViewById(R.id.week7CheckBox);
        hour24NoOpenWarningCheck = (CheckBox) findViewById(R.id.hour24_no_open_worning);
        openTimeHourEdit = (EditText) findViewById(R.id.openTimeHourEditText);
        openTimeMinuteEdit = (EditText) findViewById(R.id.openTimeMinuteEditText);
        endTimeHourEdit = (EditText) findViewById(R.id.endTimeHourEditText);
        endTimeMinuteEdit = (EditText) findViewById(R.id.endTimeMinuteEditText);
        onceOutOfTimeEdit = (EditText) findViewById(R.id.once_out_of_time_edit);

        // Hidden first, then shown again below only if timer mode or limit mode is on, since
        // either one can make it visible.
        LinearLayout controlTypeLayout = (LinearLayout) findViewById(R.id.limit_control_type);
        controlTypeLayout.setVisibility(View.GONE);

        // The pH calibrate tab button and the pH safety block share the phVisible flag, so hiding
        // pH removes both.
        if(PH_ORP_Tester.phVisible) {
        	phCalibrateButton.setVisibility(View.VISIBLE);
	        ((LinearLayout) findViewById(R.id.ph_safe_setting_view)).setVisibility(View.VISIBLE);
        }else{
        	phCalibrateButton.setVisibility(View.GONE);
	        ((LinearLayout) findViewById(R.id.ph_safe_setting_view)).setVisibility(View.GONE);
        }
		if(PH_ORP_Tester.orpVisible){
			((LinearLayout) findViewById(R.id.orp_safe_setting_view)).setVisibility(View.VISIBLE);
		}else{
			((LinearLayout) findViewById(R.id.orp_safe_setting_view)).setVisibility(View.GONE);
		}
		if(PH_ORP_Tester.temperatureVisible){
			((LinearLayout) findViewById(R.id.temp_safe_setting_view)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.temp_cal_setting_view)).setVisibility(View.VISIBLE);
		}else{
			((LinearLayout) findViewById(R.id.temp_safe_setting_view)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.temp_cal_setting_view)).setVisibility(View.GONE);
		}
		if(PH_ORP_Tester.timerEnabled){
			((LinearLayout) findViewById(R.id.ph_control_setting_view)).setVisibility(View.VISIBLE);
			controlTypeLayout.setVisibility(View.VISIBLE);
		}else{
			((LinearLayout) findViewById(R.id.ph_control_setting_view)).setVisibility(View.GONE);
		}
		if(PH_ORP_Tester.limitModeOn){
			((LinearLayout) findViewById(R.id.orp_control_setting_view)).setVisibility(View.VISIBLE);
			controlTypeLayout.setVisibility(View.VISIBLE);
		}else{
			((LinearLayout) findViewById(R.id.orp_control_setting_view)).setVisibility(View.GONE);
		}

        // With dosingMode 1 the time fields are hidden. This matches the long-open radio listener
        // below, which hides the same view when that radio is checked.
        if(PH_ORP_Tester.showTimerControl){
        	((LinearLayout) findViewById(R.id.time_control_setting_view)).setVisibility(View.VISIBLE);
        	if(PH_ORP_Tester.dosingMode==1) {
		        ((LinearLayout) findViewById(R.id.setting_time_view)).setVisibility(View.GONE);
	        }else{
		        ((LinearLayout) findViewById(R.id.setting_time_view)).setVisibility(View.VISIBLE);
	        }
	        ((LinearLayout) findViewById(R.id.safe_worning_setting)).setVisibility(View.VISIBLE);
        }else{
        	((LinearLayout) findViewById(R.id.time_control_setting_view)).setVisibility(View.GONE);
	        ((LinearLayout) findViewById(R.id.safe_worning_setting)).setVisibility(View.GONE);
        }

	    // "0.00" is used for the pH control setpoint and hysteresis; "0.0" is used for the safety
	    // limits and temperatures.
	    DecimalFormat format = new DecimalFormat("0.00");
		DecimalFormat formatO = new DecimalFormat("0.0");
        // The raw pH values are in hundredths and shown with one decimal, so a stored 720 appears
        // as "7.2".
        String str = formatO.format(PH_ORP_Tester.phMinRaw / 100f);
        String str2 = formatO.format(PH_ORP_Tester.phTargetRaw / 100f);

        minPHEdit.setText(str + "");
        maxPHEdit.setText(str2 + "");

        // The ORP safety limits are shown as stored, with no scaling applied here, although the
        // save handler adds 500 to whatever is typed.
        minORPEdit.setText(PH_ORP_Tester.spareT + "");
        maxORPEdit.setText(PH_ORP_Tester.spareS + "");


		// The temperature values are in tenths: a stored 255 shows as "25.5". The minimum comes
		// from tempOffset and the maximum from tempRaw.
		String str3 = formatO.format(PH_ORP_Tester.tempOffset / 10f);
		String str4 = formatO.format(PH_ORP_Tester.tempRaw / 10f);

		minTempEdit.setText(str3 + "");
		maxTempEdit.setText(str4 + "");

		// The current temperature reading is the starting value of the calibration field, so
		// saving it unchanged gives a zero correction.
		String str5 = formatO.format(PH_ORP_Tester.temperature / 10f);
	    calibrateTempEdit.setText(str5 + "");

	    if(PH_ORP_Tester.timerEnabled){
		    ((LinearLayout) findViewById(R.id.ph_control_setting_view)).setVisibility(View.VISIBLE);
		    // The limitMv hundredths become pH: 725 shows as "7.25". The save handler multiplies
		    // by 100 to reverse this.
		    str = format.format(PH_ORP_Tester.limitMv / 100f);
		    phControlText.setText(str + "");

		    int limiRaw = PH_ORP_Tester.limitRange;
		    // The stored range is the full band, and half of it is shown: 20 becomes 20 / 2 / 100
		    // = "0.10". Saving multiplies by 200 to get back to 20.
		    str = format.format(limiRaw / (float)2 / (float)100);
		    pHControlPixText.setText(str + "");

		    // spareState 1 selects high open; any other value selects low open. The ORP block
		    // below sets the same pair of radios from the same field.
		    if(PH_ORP_Tester.spareState == 1){
			    highOpenRadio.setChecked(true);
		    }else{
			    lowOpenRadio.setChecked(true);
		    }
        }

	    if(PH_ORP_Tester.limitModeOn){
		    ((LinearLayout) findViewById(R.id.orp_control_setting_view)).setVisibility(View.VISIBLE);
		    // limitMv is read here as millivolts offset by 500: a stored 650 shows as "150", and
		    // the save handler adds 500 back.
		    orpControlText.setText((PH_ORP_Tester.limitMv - 500) + "");

		    int limiRaw = PH_ORP_Tester.limitRange;
		    // Integer halving drops an odd remainder, so a stored 21 shows as "10" and would save
		    // back as 20.
		    orpControlPixText.setText((limiRaw / 2) + "");

		    if(PH_ORP_Tester.spareState == 1){
			    highOpenRadio.setChecked(true);
		    }else{
			    lowOpenRadio.setChecked(true);
		    }
	    }


	    if(PH_ORP_Tester.showTimerControl){
            if(PH_ORP_Tester.dosingMode == 1) {
                orpLongOpenRadio.setChecked(true);
            }else{
                orpTimerOpenRadio.setChecked(true);
            }
        	// Any nonzero flag checks that day's box.
        	for(byte i=0; i<7; i++){
		        if(PH_ORP_Tester.weekDayFlags[i]==0) {
			        weekCheckBoxes[i].setChecked(false);
		        }else{
			        weekCheckBoxes[i].setChecked(true);
		        }
	        }
        	// dutyMinutes is split into hours and minutes: 450 shows as "7" and "30". On save they
        	// are recombined as hours × 60 + minutes.
        	openTimeHourEdit.setText((PH_ORP_Tester.dutyMinutes / 60) + "");
	        openTimeMinuteEdit.setText((PH_ORP_Tester.dutyMinutes % 60) + "");
	        // dutySeconds is split the same way into the end-time hour and minute fields.
	        endTimeHourEdit.setText((PH_ORP_Tester.dutySeconds / 60) + "");
	        endTimeMinuteEdit.setText((PH_ORP_Tester.dutySeconds % 60) + "");
	        openTimeHourEdit.setText((PH_ORP_Tester.dutyMinutes / 60)+"");
	        onceOutOfTimeEdit.setText(PH_ORP_Tester.auxValue+"");
            // Any positive pumpState checks the 24-hour warning box; zero or negative leaves it
            // unchecked.
            if(PH_ORP_Tester.pumpState>0) {
                hour24NoOpenWarningCheck.setChecked(true);
            }else{
                hour24NoOpenWarningCheck.setChecked(false);
            }
        }
	    ((TextView) findViewById(R.id.tempCalText)).setText("(" +formatO.format((float) (PH_ORP_Tester.relayState-100))+")");

	    // This listener fires on both check and uncheck, and it reads the radio's current state
	    // rather than isChecked, so the time view follows the long-open choice either way.
	    orpLongOpenRadio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(orpLongOpenRadio.isChecked()) {
                    ((LinearLayout) findViewById(R.id.setting_time_view)).setVisibility(View.GONE);
                }else{
                    ((LinearLayout) findViewById(R.id.setting_time_view)).setVisibility(View.VISIBLE);
                }
            }
        });

	    LinearLayout backButton = (LinearLayout) findViewById(R.id.back_btn);
	    backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

	    // The two tab buttons toggle between the settings view and the pH calibration view and
	    // swap their backgrounds to mark the active tab.
	    phCalibrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LinearLayout) findViewById(R.id.orp_ph_setting)).setVisibility(View.GONE
                );
                ((LinearLayout) findViewById(R.id.phCalibrateView)).setVisibility(View.VISIBLE);
                phCalibrateButton.setBackgroundResource(R.drawable.phorpc_05);
                normalSettingButton.setBackgroundResource(R.drawable.phorpc_05_2);

            }
        });
        normalSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LinearLayout) findViewById(R.id.orp_ph_setting)).setVisibility(View.VISIBLE);
                ((LinearLayout) findViewById(R.id.phCalibrateView)).setVisibility(View.GONE);
                phCalibrateButton.setBackgroundResource(R.drawable.phorpc_05_2);
                normalSettingButton.setBackgroundResource(R.drawable.phorpc_05);
            }
        });
        // The save handler parses every visible section, stops at the first out-of-range value
        // with a dialog, and sends one packet only if all checks pass.
        Button saveButton = (Button) findViewById(R.id.saveSaftyBtn);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Every Float.valueOf and Integer.valueOf below can throw NumberFormatException on
              // empty or malformed text, and the catch at the end turns that into a silent return
              // with nothing sent.
              try {
	            AlertDialog.Builder builder2;
                // The defaults are what the packet carries for hidden sections: ORP 500 is the
                // offset-zero value, and the hysteresis starts at 10.
                int maxPhRaw = 0;
                int minPhRaw = 0;
                int phControlRaw = 0;
                int phControlCentralRaw = 10;
                int maxOrpRaw = 500;
                int minOrpRaw = 500;
                int orpControlRaw = 0;
                int orpControlCentralRaw = 10;

                int maxTempRaw = 0;
                int minTempRaw = 0;
                int calibrateTempRaw = 0;

	            // The default is 1, the high-open value, and it is used when neither control mode
	            // overwrites it.
	            int limtAutoMode = 1;
                byte[] controlDays = new byte[7];
                if(PH_ORP_Tester.phVisible) { //对ph范围检查
	                // The two separate ×10 steps make the int cast drop everything after the first
	                // decimal: 7.45 gives 74, then 740. The comma swap lets decimal-comma input
	                // parse. Empty or non-numeric text throws NumberFormatException, which ends
	                // the handler without sending.
	                maxPhRaw = (int) (Float.valueOf(maxPHEdit.getText().toString().replace(',', '.')) * 1 * 10);
	                maxPhRaw *= 10;
	                minPhRaw = (int) (Float.valueOf(minPHEdit.getText().toString().replace(',', '.')) * 1 * 10);
	                minPhRaw *= 10;


	                // The range 0 to 1400 in hundredths means 0.0 to 14.0 pH entered.
	                if (maxPhRaw > 1400 || maxPhRaw < 0) {
		                builder2 = new AlertDialog.Builder(calibrationActivity.this);
		                builder2.setMessage(getResources().getString(R.string.ph_safe_rang_out));
		                builder2.setPositiveButton(R.string.good, null);
		                builder2.show();
		                return;
	                }
	                if (minPhRaw > 1400 || minPhRaw < 0) {
		                builder2 = new AlertDialog.Builder(calibrationActivity.this);
		                builder2.setMessage(getResources().getString(R.string.ph_safe_rang_out));
		                builder2.setPositiveButton(R.string.good, null);
		                builder2.show();
		                return;
	                }
	                if (PH_ORP_Tester.timerEnabled) {
		                // One ×100 step here, so the second decimal is kept: 7.25 gives 725. The
		                // accepted range is the same 0 to 1400 as the safety limits.
		                phControlRaw = (int) (Float.valueOf(phControlText.getText().toString().replace(',', '.')) * 100);
		                if (phControlRaw > 1400 || phControlRaw < 0) {
			                builder2 = new AlertDialog.Builder(calibrationActivity.this);
			                builder2.setMessage(getResources().getString(R.string.ph_limt_out));
			                builder2.setPositiveButton(R.string.good, null);
			                builder2.show();
			                return;
		                }
		                //回差上下各控制10范围
		                phControlCentralRaw = (int) (Float.valueOf(pHControlPixText.getText().toString().replace(',', '.')) * 100 * 2);
		                // Raw values 1 to 20 are accepted, so an entry of 0.10 gives 20, the
		                // largest allowed, and 0 or any negative entry is rejected.
		                if (phControlCentralRaw > 20 || phControlCentralRaw <= 0) {
			                builder2 = new AlertDialog.Builder(calibrationActivity.this);
			                builder2.setMessage(getResources().getString(R.string.control_pix_error));
			                builder2.setPositiveButton(R.string.good, null);
			                builder2.show();
			                return;
		                }
		                // High open sends 1 and low open sends 0 at packet byte 21.
		                if (highOpenRadio.isChecked()) {
			                limtAutoMode = 1;
		                } else {
			                limtAutoMode = 0;
		                }
	                }
                }
                if(PH_ORP_Tester.orpVisible) {
	                // Millivolts are shifted by 500 and any fraction is dropped: −200 gives 300,
	                // 1000 gives 1500, and 12.7 gives 512. Entries from −500 to 1000 pass the
	                // checks below.
	                maxOrpRaw = (int) (Float.valueOf(maxORPEdit.getText().toString().replace(',', '.')) * 1) + 500;
	                minOrpRaw = (int) (Float.valueOf(minORPEdit.getText().toString().replace(',', '.')) * 1) + 500;
	                if (maxOrpRaw > 1500 || maxOrpRaw < 0) {
		                builder2 = new AlertDialog.Builder(calibrationActivity.this);
		                builder2.setMessage(getResources().getString(R.string.orp_safe_rang_out));
		                builder2.setPositiveButton(R.string.good, null);
		                builder2.show();
		                return;
	                }
	                if (minOrpRaw > 1500 || minOrpRaw < 0) {
		                builder2 = new AlertDialog.Builder(calibrationActivity.this);
		                builder2.setMessage(getResources().getString(R.string.orp_safe_rang_out));
		                builder2.setPositiveButton(R.string.good, null);
		                builder2.show();
		                return;
	                }
	                if (PH_ORP_Tester.limitModeOn) {
		                // Integer.valueOf accepts only whole numbers, so "150.5", or "150,5" after
		                // the comma swap, throws and aborts the save.
		                orpControlRaw = Integer.valueOf(orpControlText.getText().toString().replace(',', '.')) + 500;
		                orpControlCentralRaw = Integer.valueOf(orpControlPixText.getText().toString().replace(',', '.'));
		                //回差上下各控制10范围
		                orpControlCentralRaw = orpControlCentralRaw * 2;
		                // After doubling, only entries 1 to 20 pass, giving raw values 2 to 40,
		                // which is twice the pH limit of 20.
		                if (orpControlCentralRaw > 40 || orpControlCentralRaw <= 0) {
			                builder2 = new AlertDialog.Builder(calibrationActivity.this);
			                builder2.setMessage(getResources().getString(R.string.control_pix_error));
			                builder2.setPositiveButton(R.string.good, null);
			                builder2.show();
			                return;
		                }
		                // the pH control packet carries the same hysteresis value
		                phControlCentralRaw = orpControlCentralRaw;
		                // The same radios decide the mode as in the pH block; with both sections
		                // active, the ORP block runs last and its value is the one kept.
		                if (highOpenRadio.isChecked()) {
			                limtAutoMode = 1;
		                } else {
			                limtAutoMode = 0;
		                }
	                }
                }
	            int timerMode = 0; //时间控制模式
                int startTimerRaw = 0; //开始时间
                int stopTimerRaw = 0; //结束时间
                byte pumpAlarmMode = 0; //泵 超时关闭报警模式
	            int pumpAlarmTime = 0; //泵超时开启报警时间

                if(PH_ORP_Tester.showTimerControl) {
	                // The timer radio sends 0 and the long-open radio sends 1 at packet byte 22.
	                if (orpTimerOpenRadio.isChecked()) {
		                timerMode = 0;
	                } else {
		                timerMode = 1;
	                }

	                //进行有效性检查
	                for (byte i = 0; i < 7; i++) {
		                if (weekCheckBoxes[i].isChecked()) {
			                controlDays[i] = 1;
		                } else {
			                controlDays[i] = 0;
		                }
	                }
	                // Hours and minutes are combined into minutes after midnight: 8:30 gives 510.
	                // There is no check that minutes stay below 60.
	                startTimerRaw = Integer.valueOf(openTimeHourEdit.getText().toString().replace(',', '.')) * 60;
	                startTimerRaw += Integer.valueOf(openTimeMinuteEdit.getText().toString().replace(',', '.'));
	                stopTimerRaw = Integer.valueOf(endTimeHourEdit.getText().toString().replace(',', '.')) * 60;
	                stopTimerRaw += Integer.valueOf(endTimeMinuteEdit.getText().toString().replace(',', '.'));
	                // A time of 24:00 or later gives 1440 or more and ends the save with no dialog
	                // and no packet.
	                if (startTimerRaw >= 1440) {
		                return;
	                }
	                if (stopTimerRaw >= 1440) {
                        return;
	                }
	                // orpControlRaw is set only in limit mode, so with limit mode off it is still
	                // 0 and passes this check.
	                if (orpControlRaw > 1500 || orpControlRaw < 0) {
		                builder2 = new AlertDialog.Builder(calibrationActivity.this);
		                builder2.setMessage(getResources().getString(R.string.orp_limt_out));
		                builder2.setPositiveButton(R.string.good, null);
		                builder2.show();
		                return;
	                }
	                // The checked state goes out as 12 and unchecked as 0 at packet byte 34.
	                if (hour24NoOpenWarningCheck.isChecked()) {
		                pumpAlarmMode = 12;
	                } else {
		                pumpAlarmMode = 0;
	                }
	                pumpAlarmTime = Integer.valueOf(onceOutOfTimeEdit.getText().toString().replace(',', '.'));
                }else{
	                // With the timer controls hidden, every schedule and alarm field is sent as
	                // zero.
	                timerMode = 0;
	                pumpAlarmMode = 0;
	                pumpAlarmTime = 0;
	                startTimerRaw = 0;
	                stopTimerRaw = 0;
                }

                if(PH_ORP_Tester.temperatureVisible) {
	                // Temperatures are converted to tenths, with extra decimals dropped: 25.5
	                // gives 255. The checks below accept 0 to 500, meaning 0.0 to 50.0.
	                maxTempRaw = (int) (Float.valueOf(maxTempEdit.getText().toString().replace(',', '.')) * 10);
	                minTempRaw = (int) (Float.valueOf(minTempEdit.getText().toString().replace(',', '.')) * 10);
	                calibrateTempRaw = (int) (Float.valueOf(calibrateTempEdit.getText().toString().replace(',', '.')) * 10);

	                if (maxTempRaw > 500 || maxTempRaw < 0) {
		                builder2 = new AlertDialog.Builder(calibrationActivity.this);
		                builder2.setMessage(getResources().getString(R.string.temp_safe_rang_error));
		                builder2.setPositiveButton(R.string.good, null);
		                builder2.show();
		                return;
	                }
	                if (minTempRaw > 500 || minTempRaw < 0) {
                        builder2 = new AlertDialog.Builder(calibrationActivity.this);
                        builder2.setMessage(getResources().getString(R.string.temp_safe_rang_error));
                        builder2.setPositiveButton(R.string.good, null);
                        builder2.show();
                        return;
                    }
	                //计算实际温差 校零
	                int  tempCalRaw = (PH_ORP_Tester.temperature + PH_ORP_Tester.relayState - 100) - calibrateTempRaw;
	                tempCalRaw += 100;
	                // Out of range, the dialog is shown but the save is not stopped: the
	                // correction falls back to 100, meaning no change, and the packet is still
	                // sent.
	                if (tempCalRaw < 0 || tempCalRaw > 200) {
		                AlertDialog.Builder builder22 = new AlertDialog.Builder(calibrationActivity.this);
		                builder22.setMessage(getResources().getString(R.string.temp_cal_error));
		                builder22.setPositiveButton(R.string.good, null);
		                builder22.show();
		                tempCalRaw = 100;
	                }
	                calibrateTempRaw = (tempCalRaw);
                }else{
	                // With temperature hidden, byte 16 goes out as 0 rather than the neutral 100.
	                calibrateTempRaw = 0;
	                maxTempRaw = 0;
	                minTempRaw = 0;
                }

                // control packets carry 38 bytes, the safety-only packet 17
                byte[] byteBuffer = new byte[(PH_ORP_Tester.timerEnabled || PH_ORP_Tester.limitModeOn) ? 38 : 17];
	            // Every settings packet starts with the same three constant bytes, and byte 3 is
	            // zero.
	            byteBuffer[0] = 83;
	            byteBuffer[1] = 68;
	            byteBuffer[2] = 84;
	            byteBuffer[3] = 0;
	            // Each value is split base 100 into two bytes, high = v / 100 and low = v % 100.
	            // For example, 740 goes out as 7 and 40, ORP 1500 as 15 and 0, and temperature 500
	            // as 5 and 0.
	            byteBuffer[4] = (byte)(maxPhRaw/100);
	            byteBuffer[5] = (byte)(maxPhRaw%100);
	            byteBuffer[6] = (byte)(minPhRaw/100);
	            byteBuffer[7] = (byte)(minPhRaw%100);
	            byteBuffer[8] = (byte)(maxOrpRaw/100);
	            byteBuffer[9] = (byte)(maxOrpRaw%100);
	            byteBuffer[10] = (byte)(minOrpRaw/100);
	            byteBuffer[11] = (byte)(minOrpRaw%100);
	            byteBuffer[12] = (byte)(maxTempRaw/100);
	            byteBuffer[13] = (byte)(maxTempRaw%100);
	            byteBuffer[14] = (byte)(minTempRaw/100);
	            byteBuffer[15] = (byte)(minTempRaw%100);
	            // This is a single byte holding 0 to 200. The cast keeps the low 8 bits, so 200
	            // reads as negative in Java but has the same bit pattern on the wire.
	            byteBuffer[16] = (byte)calibrateTempRaw;
               // timerEnabled is tested first, so when both modes are on the timer layout wins.
               // The two branches differ only in byte 17 and in sending the pH rather than the ORP
               // setpoint.
               if(PH_ORP_Tester.timerEnabled) {
					// Byte 17 copies an element of PH_ORP_Tester.sensorVersion here, where the
					// limit-mode branch writes a constant instead.
					byteBuffer[17] = (byte)PH_ORP_Tester.sensorVersion[1];
	                byteBuffer[18] = (byte)(phControlRaw/100);
	                byteBuffer[19] = (byte)(phControlRaw%100);
	                // When ORP is visible and limit mode is on, this holds the ORP hysteresis,
	                // because the ORP block overwrote it.
	                byteBuffer[20] = (byte)phControlCentralRaw;
	                byteBuffer[21] = (byte)limtAutoMode;
	                byteBuffer[22] = (byte) timerMode;
	                byteBuffer[23] = (byte) controlDays[0];
	                byteBuffer[24] = (byte) controlDays[1];
	                byteBuffer[25] = (byte) controlDays[2];
	                byteBuffer[26] = (byte) controlDays[3];
	                byteBuffer[27] = (byte) controlDays[4];
	                byteBuffer[28] = (byte) controlDays[5];
	                byteBuffer[29] = (byte) controlDays[6];

	                // Minutes after midnight, split base 100: 1439 (23:59) goes out as 14 and 39.
	                byteBuffer[30] = (byte) (startTimerRaw / 100);
	                byteBuffer[31] = (byte) (startTimerRaw % 100);

	                byteBuffer[32] = (byte) (stopTimerRaw / 100);
	                byteBuffer[33] = (byte) (stopTimerRaw % 100);

	                byteBuffer[34] = pumpAlarmMode;
	                // auxState is passed through from PH_ORP_Tester unchanged; nothing on this
	                // screen edits it.
	                byteBuffer[35] = (byte) PH_ORP_Tester.auxState;
	                // The alarm time from the once-out-of-time field is split base 100 like the
	                // other multi-byte values.
	                byteBuffer[36] = (byte) (pumpAlarmTime / 100);
	                byteBuffer[37] = (byte) (pumpAlarmTime % 100);
	                PH_ORP_Tester.connection.wrapAndSend(byteBuffer, 5);
                }else if(PH_ORP_Tester.limitModeOn){
	                // Byte 17 is a fixed constant in this branch, where the timer branch takes it
	                // from sensorVersion.
	                byteBuffer[17] = 38;
	                byteBuffer[18] = (byte)(orpControlRaw/100);
	                byteBuffer[19] = (byte)(orpControlRaw%100);
	                byteBuffer[20] = (byte)orpControlCentralRaw;
	                byteBuffer[21] = (byte)limtAutoMode;
	                byteBuffer[22] = (byte)timerMode;
	                byteBuffer[23] = (byte)controlDays[0];
	                byteBuffer[24] = (byte)controlDays[1];
	                byteBuffer[25] = (byte)controlDays[2];
	                byteBuffer[26] = (byte)controlDays[3];
	                byteBuffer[27] = (byte)controlDays[4];
	                byteBuffer[28] = (byte)controlDays[5];
	                byteBuffer[29] = (byte)controlDays[6];

	                byteBuffer[30] = (byte)(startTimerRaw/100);
	                byteBuffer[31] = (byte)(startTimerRaw%100);

	                byteBuffer[32] = (byte)(stopTimerRaw/100);
	                byteBuffer[33] = (byte)(stopTimerRaw%100);

	                byteBuffer[34] = pumpAlarmMode;
	                byteBuffer[35] = (byte)PH_ORP_Tester.auxState;
	                byteBuffer[36] = (byte)(pumpAlarmTime/100);
	                byteBuffer[37] = (byte)(pumpAlarmTime%100);
	                PH_ORP_Tester.connection.wrapAndSend(byteBuffer, 5);
                }else {
	                // Safety-only path: the 17-byte packet carries the limits and the temperature
	                // correction but no control or schedule bytes.
	                PH_ORP_Tester.connection.wrapAndSend(byteBuffer, 5);
                }
              } catch (NumberFormatException e) {
                // Malformed input gives no message to the user; the screen simply keeps its
                // current values.
                return;
              }
            }
        });

        Button resetSafetyBtn = (Button) findViewById(R.id.resetNormal);
        resetSafetyBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A confirm dialog guards the send, and Cancel only closes it.
                AlertDialog.Builder builder = new AlertDialog.Builder(calibrationActivity.this);
                builder.setMessage(R.string.reset).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Selector 0 in byte 3 picks the safety-settings reset; the pH and ORP
                        // reset buttons below send the same three letters with selectors 1 and 2.
                        byte[] byteBuffer = new byte[4];
                        byteBuffer[0] = (byte)'R';
                        byteBuffer[1] = (byte)'S';
                        byteBuffer[2] = (byte)'T';
                        byteBuffer[3] = (byte)0;
                        PH_ORP_Tester.connection.wrapAndSend(byteBuffer, 5);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
            }
        });

	    // The panels are bound only here, so the refresh calls must stay after these lookups.
	    calibrationPanel = (calibrationView) findViewById(R.id.calibration_view);
	    orpCalibrationPanel = (orpCalibrationView) findViewById(R.id.orp_calibration_view);

        calibrationPanel.refresh();
        orpCalibrationPanel.refresh();


        Button cal400Btn = (Button) findViewById(R.id.cal400Btn);
        cal400Btn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(calibrationActivity.this);
                builder.setMessage(R.string.calibration400).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Byte 3 value 1 marks a pH calibration and byte 4 is the point index, 0
                        // here. The reference calRef1 is split base 100 into bytes 5 and 6.
                        byte[] byteBuffer = new byte[7];
                        byteBuffer[0] = (byte)'S';
                        byteBuffer[1] = (byte)'D';
                        byteBuffer[2] = (byte)'T';
                        byteBuffer[3] = (byte)0x1;
                        byteBuffer[4] = 0;
                        byteBuffer[5] = (byte)(PH_ORP_Tester.calRef1/100);
                        byteBuffer[6] = (byte)(PH_ORP_Tester.calRef1%100);
                        PH_ORP_Tester.connection.wrapAndSend(byteBuffer, 5);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
            }
        });

        Button cal686Btn = (Button) findViewById(R.id.cal686Btn);
        cal686Btn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(calibrationActivity.this);
                builder.setMessage(R.string.calibration686).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same layout as the first pH point, with index 1 and calRef2.
                        byte[] byteBuffer = new byte[7];
                        byteBuffer[0] = (byte)'S';
                        byteBuffer[1] = (byte)'D';
                        byteBuffer[2] = (byte)'T';
                        byteBuffer[3] = (byte)0x1;
                        byteBuffer[4] = 1;
                        byteBuffer[5] = (byte)(PH_ORP_Tester.calRef2/100);
                        byteBuffer[6] = (byte)(PH_ORP_Tester.calRef2%100);
                        PH_ORP_Tester.connection.wrapAndSend(byteBuffer, 5);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
            }
        });

        Button cal918Btn = (Button) findViewById(R.id.cal918Btn);
        cal918Btn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(calibrationActivity.this);
                builder.setMessage(R.string.calibration918).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same layout again, with index 2 and calRef3.
                        byte[] byteBuffer = new byte[7];
                        byteBuffer[0] = (byte)'S';
                        byteBuffer[1] = (byte)'D';
                        byteBuffer[2] = (byte)'T';
                        byteBuffer[3] = (byte)0x1;
                        byteBuffer[4] = 2;
                        byteBuffer[5] = (byte)(PH_ORP_Tester.calRef3/100);
                        byteBuffer[6] = (byte)(PH_ORP_Tester.calRef3%100);
                        PH_ORP_Tester.connection.wrapAndSend(byteBuffer, 5);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
            }
        });

        Button resetPhBtn = (Button) findViewById(R.id.resetPH);
        resetPhBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(calibrationActivity.this);
                builder.setMessage(R.string.reset).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Selector 1 in byte 3 picks the pH reset.
                        byte[] byteBuffer = new byte[4];
                        byteBuffer[0] = (byte)'R';
                        byteBuffer[1] = (byte)'S';
                        byteBuffer[2] = (byte)'T';
                        byteBuffer[3] = (byte)0x1;
                        PH_ORP_Tester.connection.wrapAndSend(byteBuffer, 5);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
            }
        });

        Button cal0mvBtn = (Button) findViewById(R.id.cal0MVBtn);
        cal0mvBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(calibrationActivity.this);
                builder.setMessage(R.string.cal0mv).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Byte 3 value 2 marks an ORP calibration and byte 4 is the point index,
                        // 0. Bytes 5 and 6 are a fixed pair rather than a stored reference.
                        byte[] byteBuffer = new byte[7];
                        byteBuffer[0] = (byte)'S';
                        byteBuffer[1] = (byte)'D';
                        byteBuffer[2] = (byte)'T';
                        byteBuffer[3] = (byte)0x2;
                        byteBuffer[4] = 0; //0mv
                        byteBuffer[5] = (byte)(4);
                        byteBuffer[6] = (byte)(56);
                        PH_ORP_Tester.connection.wrapAndSend(byteBuffer, 5);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
            }
        });

        Button cal1000mvBtn = (Button) findViewById(R.id.cal1000MVBtn);
        cal1000mvBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(calibrationActivity.this);
                builder.setMessage(R.string.cal1000mv).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The second ORP point, index 1, with its own fixed pair in bytes 5 and 6.
                        byte[] byteBuffer = new byte[7];
                        byteBuffer[0] = (byte)'S';
                        byteBuffer[1] = (byte)'D';
                        byteBuffer[2] = (byte)'T';
                        byteBuffer[3] = (byte)0x2;
                        byteBuffer[4] = 1; //1000mv
                        byteBuffer[5] = (byte)(7);
                        byteBuffer[6] = (byte)(56);
                        PH_ORP_Tester.connection.wrapAndSend(byteBuffer, 5);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
            }
        });

        Button resetOrpBtn = (Button) findViewById(R.id.resetORP);
        resetOrpBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(calibrationActivity.this);
                builder.setMessage(R.string.reset).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Selector 2 in byte 3 picks the ORP reset.
                        byte[] byteBuffer = new byte[4];
                        byteBuffer[0] = (byte)'R';
                        byteBuffer[1] = (byte)'S';
                        byteBuffer[2] = (byte)'T';
                        byteBuffer[3] = (byte)0x2;
                        PH_ORP_Tester.connection.wrapAndSend(byteBuffer, 5);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
            }
        });


    }

    /**
     * Polling stops whenever the screen leaves the foreground; together with onResume, the timer
     * runs only while the screen is resumed.
     */
    @Override
    protected void onPause() {
        super.onPause();
	    setPolling("stop");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Each resume creates a new timer and task, because onPause cleared the old ones.
     */
    @Override
    protected void onResume() {
        super.onResume();
	    setPolling("start");
    }

    /**
     * Sets the calibrationOpen flag for the visible span from onStart to onStop, which is wider
     * than the polling span from onResume to onPause.
     */
    @Override
    public void onStart() {
        super.onStart();
        PH_ORP_Tester.calibrationOpen = true;   // cleared in onStop
    }

    @Override
    protected void onStop() {
        super.onStop();
        PH_ORP_Tester.calibrationOpen = false;
    }


}
