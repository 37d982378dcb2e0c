/*
 * Manual control screen for three water channels: out, in and top-up. Each button or switch sends
 * an 8-byte command through CommandSender.sendBytes. The command is 'h' followed by the channel (1
 * out, 2 in, 3 top-up) and 1 for on or 0 for off, and each one sets changeWater.settingsChanged.
 * The buttons act while held: a press sends on and a release sends off. Device status arrives on
 * the static handler as what==1 messages carrying a "data" byte array, which updateStatus maps
 * onto the level text and switches. A 'p' frame goes out on create and on resume, and both ways
 * off the screen send a frame that carries changeWater.savedWorkMode.
 */
package com.pritavo.ChangeWater;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.pritavo.mainControllerDosing.R;

public class waterManual extends AppCompatActivity {

	/**
	 * Static so the static updateStatus can reach the views; they are assigned in onCreate, so a
	 * status update before that would hit null fields.
	 */
	private static SwitchCompat outSwitch, inSwitch, atoSwitch;
	public static Button outWaterButton, inWaterButton, addToLevelButton;
	public static ImageView backView;
	public static TextView waterLevelText;
	public static Handler handler;

	/**
	 * Byte 13 drives the level text (1 is normal, anything else is low), byte 15 the out switch
	 * and byte 14 the in switch, so the array needs at least 16 bytes; the top-up switch is not
	 * touched here.
	 */
	public static void updateStatus( byte[] status ) {
		Log.d("getowc","waterManual-update");
		waterLevelText.setText((status[13] == 1) ? R.string.normal : R.string.low);
		// setChecked does not fire the switches' OnClickListeners, so mirroring device status
		// never sends a command back.
		if (status[15] == 1) {
			if (!outSwitch.isChecked()) {
				outSwitch.setChecked(true);
			}
		} else {
			if (outSwitch.isChecked()) {
				outSwitch.setChecked(false);
			}
		}
		if (status[14] == 1) {
			if (!inSwitch.isChecked()) {
				inSwitch.setChecked(true);
			}
		} else {
			if (inSwitch.isChecked()) {
				inSwitch.setChecked(false);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Frame of 112 then the saved work mode; the back view sends the same frame, so either way
		// out restores changeWater.savedWorkMode.
		byte[] sendData = { 112, changeWater.savedWorkMode, 0, 0, 0, 0, 0, 0 };
		CommandSender.sendBytes(sendData);
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION );
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
		setContentView(R.layout.change_water_manual);
		outWaterButton = findViewById(R.id.out_water);
		inWaterButton = findViewById(R.id.in_water);
		addToLevelButton = findViewById(R.id.addtolevel);
		backView = findViewById(R.id.manual_back);
		outSwitch = findViewById(R.id.out_switchview);
		inSwitch = findViewById(R.id.in_switchview);
		atoSwitch = findViewById(R.id.ato_switchview);
		waterLevelText = findViewById(R.id.m_water_lever);
		// The top-up row is visible only when extendedMode is 1; otherwise it is hidden, but its
		// switch is still bound and updated by the touch handlers.
		if (changeWater.extendedMode == 1) {
			((LinearLayout) findViewById(R.id.atoWaterView)).setVisibility(View.VISIBLE);
		} else {
			((LinearLayout) findViewById(R.id.atoWaterView)).setVisibility(View.GONE);
		}
		backView.setOnClickListener(new View.OnClickListener() {
			public void onClick( View v ) {
				byte[] sendData = { 112, changeWater.savedWorkMode, 0, 0, 0, 0, 0, 0 };
				CommandSender.sendBytes(sendData);
				waterManual.this.finish();
			}
		});
		addToLevelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick( View v ) {
				AlertDialog.Builder builder = new AlertDialog.Builder(waterManual.this);
				builder.setTitle( R.string.tip );
				builder.setMessage( R.string.addleveltip );
				builder.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int which ) {
					}
				});
				builder.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int which ) {
						TextView calibrationTimeText = changeWater.calibrationTimeText;
						// A single 'l' frame with no arguments, sent only after the user confirms;
						// Cancel closes the dialog without sending anything.
						byte[] sendData = {'l', 0, 0, 0, 0, 0, 0, 0};
						CommandSender.sendBytes(sendData);
					}
				});
				builder.show();
			}
		});
		outWaterButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch( View v, MotionEvent event ) {
				// Release sends 'h',1,0 to stop the out channel and unchecks all three switches.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					TextView calibrationTimeText = changeWater.calibrationTimeText;
					byte[] sendData = {'h', 1, 0, 0, 0, 0, 0, 0};
					CommandSender.sendBytes(sendData);
					changeWater.settingsChanged = true;
					if (outSwitch.isChecked()) {
						outSwitch.setChecked(false);
					}

					if (atoSwitch.isChecked()) {
						atoSwitch.setChecked(false);
					}

					if (inSwitch.isChecked()) {
						inSwitch.setChecked(false);
					}
				}

				// Press sends 'h',1,1 and leaves the out switch as the only one shown on.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					TextView calibrationTimeText = changeWater.calibrationTimeText;
					byte[] sendData = {'h', 1, 1, 0, 0, 0, 0, 0};
					CommandSender.sendBytes(sendData);
					changeWater.settingsChanged = true;
					if (!outSwitch.isChecked()) {
						outSwitch.setChecked(true);
					}

					if (atoSwitch.isChecked()) {
						atoSwitch.setChecked(false);
					}

					if (inSwitch.isChecked()) {
						inSwitch.setChecked(false);
					}
				}

				// Returning false leaves the event to the Button itself, so its pressed state and
				// click handling still run.
				return false;
			}
		});
		// Same press/release pattern for channel 2; on press the in switch is the only one set on.
		inWaterButton.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch( View v, MotionEvent event ) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					TextView calibrationTimeText = changeWater.calibrationTimeText;
					byte[] sendData = {'h', 2, 0, 0, 0, 0, 0, 0};
					CommandSender.sendBytes(sendData);
					changeWater.settingsChanged = true;
					if (outSwitch.isChecked()) {
						outSwitch.setChecked(false);
					}

					if (atoSwitch.isChecked()) {
						atoSwitch.setChecked(false);
					}

					if (inSwitch.isChecked()) {
						inSwitch.setChecked(false);
					}
				}

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					TextView calibrationTimeText = changeWater.calibrationTimeText;
					byte[] sendData = {'h', 2, 1, 0, 0, 0, 0, 0};
					CommandSender.sendBytes(sendData);
					changeWater.settingsChanged = true;
					if (outSwitch.isChecked()) {
						outSwitch.setChecked(false);
					}

					if (atoSwitch.isChecked()) {
						atoSwitch.setChecked(false);
					}

					if (!inSwitch.isChecked()) {
						inSwitch.setChecked(true);
					}
				}

				return false;
			}
		});
		((Button) findViewById(R.id.ato_water)).setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch( View v, MotionEvent event ) {
				// Release sends 'h',3,0 to stop the top-up channel.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					TextView calibrationTimeText = changeWater.calibrationTimeText;
					byte[] sendData = {'h', 3, 0, 0, 0, 0, 0, 0};
					CommandSender.sendBytes(sendData);
					changeWater.settingsChanged = true;
					if (atoSwitch.isChecked()) {
						outSwitch.setChecked(false);
					}

					if (inSwitch.isChecked()) {
						inSwitch.setChecked(false);
					}

					if (atoSwitch.isChecked()) {
						atoSwitch.setChecked(false);
					}
				}

				// Press sends 'h',3,1 and leaves the top-up switch as the only one shown on.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					TextView calibrationTimeText = changeWater.calibrationTimeText;
					byte[] sendData = {'h', 3, 1, 0, 0, 0, 0, 0};
					CommandSender.sendBytes(sendData);
					changeWater.settingsChanged = true;
					if (outSwitch.isChecked()) {
						outSwitch.setChecked(false);
					}

					if (inSwitch.isChecked()) {
						inSwitch.setChecked(false);
					}

					if (!atoSwitch.isChecked()) {
						atoSwitch.setChecked(true);
					}
				}

				return false;
			}
		});
		// A tap has already flipped the switch when OnClickListener runs, so isChecked is the new
		// state: checked sends 'h',1,1, unchecked sends 'h',1,0.
		outSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick( View v ) {
				if (outSwitch.isChecked()) {
					byte[] sendData = {'h', 1, 1, 0, 0, 0, 0, 0};
					CommandSender.sendBytes(sendData);
				} else {
					byte[] sendData = {'h', 1, 0, 0, 0, 0, 0, 0};
					CommandSender.sendBytes(sendData);
				}

				changeWater.settingsChanged = true;
			}
		});
		inSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick( View v ) {
				if (inSwitch.isChecked()) {
					byte[] sendData = {'h', 2, 1, 0, 0, 0, 0, 0};
					CommandSender.sendBytes(sendData);
				} else {
					byte[] sendData = {'h', 2, 0, 0, 0, 0, 0, 0};
					CommandSender.sendBytes(sendData);
				}

				changeWater.settingsChanged = true;
			}
		});
		atoSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick( View v ) {
				if (atoSwitch.isChecked()) {
					byte[] sendData = {'h', 3, 1, 0, 0, 0, 0, 0};
					CommandSender.sendBytes(sendData);
				} else {
					byte[] sendData = {'h', 3, 0, 0, 0, 0, 0, 0};
					CommandSender.sendBytes(sendData);
				}

				changeWater.settingsChanged = true;
			}
		});
		// Created on the thread running onCreate; only what==1 is handled, and any other message
		// is ignored.
		handler = new Handler() {
			public void handleMessage( Message msg ) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					byte[] data = msg.getData().getByteArray("data");
					updateStatus(data);
				}

			}
		};
		// onResume follows onCreate, so a fresh launch sends this 'p' frame twice.
		byte[] sendData = {'p', 0, 0, 0, 0, 0, 0, 0};
		CommandSender.sendBytes(sendData);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TextView calibrationTimeText = changeWater.calibrationTimeText;
		// Sent again each time the screen returns to the foreground.
		byte[] sendData = {'p', 0, 0, 0, 0, 0, 0, 0};
		CommandSender.sendBytes(sendData);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
