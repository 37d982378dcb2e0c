/*
 * Lets the user set a water flux value and run a water outlet by holding a button, talking to the
 * device through changeWater's socket client and CommandSender. The flux shown in fluxText starts
 * from changeWater.fluxSetting and follows non-empty typed input. While outSwitch is on, readings
 * that arrive through updateHandler into updateFlux overwrite it. Pressing OK sends the value as a
 * hundreds/remainder packet, but only while the switch is off. Holding outWaterButton sends a
 * start command and turns the switch on, and releasing it sends a stop command and turns it off.
 */
package com.pritavo.ChangeWater;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.dosing.KeyboardHider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.pritavo.function.myEditText;
import com.pritavo.mainControllerDosing.R;

import java.util.Arrays;

public class waterFlux extends AppCompatActivity {
	/**
	 * Widgets are kept in static fields so the static updateFlux can reach them. They are assigned
	 * in onCreate, so updateFlux must not run before that.
	 */
	public static myEditText fluxInput;
	private static SwitchCompat outSwitch;
	/**
	 * Last raw high and low flux bytes from the device, stored on every update even when the
	 * display is not refreshed.
	 */
	public static byte fluxHigh,fluxLow;
	public static TextView fluxText;
	public static ImageView backButton;
	public static FloatingActionButton okButton;
	public static Button realFluxButton;
	public static LinearLayout realFluxLayout;
	public static Handler updateHandler;
	private CoordinatorLayout rootLayout;
	public static Button outWaterButton;
	
	@Override
	public void onBackPressed() {
		// When changeWater.levelNormal is 0 the user is offered the manual screen. OK starts
		// waterManual without finishing this screen, and Cancel just finishes.
		if (changeWater.levelNormal == 0) {
			new AlertDialog.Builder(waterFlux.this)
					.setMessage(R.string.low_to_manual)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Intent intent = new Intent();
							intent.setClass(waterFlux.this, waterManual.class);
							startActivity(intent);
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
		} else {
			finish();
		}
	}

	/**
	 * Reads the flux from bytes 3 and 4 of a device message, so msg needs at least five bytes.
	 * Both bytes are masked to unsigned and combined as hundreds plus remainder: 12 and 34 give
	 * 1234, and 0xFF in both gives 100*255+255 = 25755.
	 */
	public static void updateFlux(byte[] msg) {
		Log.d("getowc", "waterflux-update");
		Log.d("watergetMsg", "owc=3"+Arrays.toString(msg));
		fluxHigh =msg[3];	
		fluxLow =msg[4];
		// The display follows the device only while the outlet switch is on, so a typed value is
		// not overwritten otherwise.
		if (outSwitch.isChecked()) {
			fluxText.setText(""+(100*(msg[3]&0xFF)+(msg[4]&0xFF)));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		setContentView(R.layout.change_water_flux);
		KeyboardHider.setupHideKeyboard(findViewById(R.id.change_water_flux_ly),this);
		outWaterButton = (Button) findViewById(R.id.out_water);
		backButton = (ImageView) findViewById(R.id.back);
		okButton = (FloatingActionButton) findViewById(R.id.ok);
		realFluxButton = (Button)findViewById(R.id.real_flux);
		realFluxLayout = (LinearLayout)findViewById(R.id.real_flux_ly);
		fluxText = (TextView)findViewById(R.id.flux_tv);
		fluxInput = (myEditText) findViewById(R.id.input_flux);
		outSwitch = (SwitchCompat)findViewById(R.id.out_switchview);
		rootLayout  = (CoordinatorLayout) findViewById(R.id.layoutRoot);
		// Input is limited to 0..25000; 25000 splits into 250 and 0 for the OK packet, so the high
		// part stays under 256.
		fluxInput.setRange(0,(float) 25000);
		fluxText.setText(""+changeWater.fluxSetting);
		realFluxButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any state other than INVISIBLE, including GONE, is switched to INVISIBLE.
				if (realFluxLayout.getVisibility()==View.INVISIBLE) {
					realFluxLayout.setVisibility(View.VISIBLE);
				} else {
					realFluxLayout.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// fluxText shows the last non-empty fluxInput text or the flux measured by the
				// last drain, whichever came later; clearing the field leaves it in place.
				String flux = fluxText.getText().toString();
                // A value cannot be saved while the outlet runs; a snackbar tells the user to shut
                // it first.
                if (outSwitch.isChecked()) {
                  Snackbar.make(rootLayout, getResources().getString(R.string.shutfirst), Snackbar.LENGTH_LONG).show();
                } else {
                    // The text is split into hundreds and remainder, each truncated to a byte:
                    // "1234" gives 12 and 34, and "1234.5" also gives 12 and 34, since both casts
                    // drop the fraction.
                    byte[] bytes = new byte[]{83, 87, 84, (byte) (Float.parseFloat(flux) / 100), (byte) (Float.parseFloat(flux) % 100)};
                    changeWater.socketClient.sendPacket(bytes, 5);
                }
			}
			
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow as onBackPressed, so the on-screen back arrow and the system back key
				// behave alike.
				if (changeWater.levelNormal == 0) {
					new AlertDialog.Builder(waterFlux.this)
							.setMessage(R.string.low_to_manual)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									Intent intent = new Intent();
									intent.setClass(waterFlux.this, waterManual.class);
									startActivity(intent);
								}
							}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}).show();
				} else {
					finish();
				}
			}
			
		});
		outWaterButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Release or cancel of the touch sends the stop command, all zero after 'w', and
				// turns the switch off, so the switch tracks how long the button is held.
				if (event.getAction() ==MotionEvent.ACTION_UP || event.getAction() ==MotionEvent.ACTION_CANCEL) {
					byte[] bytes2 = new byte[] { 'w', 0, 0, 0, 0, 0, 0, 0 };
					CommandSender.sendBytes(bytes2);
					if (outSwitch.isChecked()) {
						outSwitch.setChecked(false);
					}
				}
				if (event.getAction() ==MotionEvent.ACTION_DOWN) {
					byte[] bytes2 ;
					// changeWater.resumeFlag chooses whether byte 1 or byte 2 of the start command
					// carries the 1.
					if (changeWater.resumeFlag == 1) {
						bytes2 = new byte[] { 'w', 0, 1, 0, 0, 0, 0, 0 };
					} else {
						bytes2 = new byte[] { 'w', 1, 0, 0, 0, 0, 0, 0 };
					}
					CommandSender.sendBytes(bytes2);
					if (!outSwitch.isChecked()) {
						outSwitch.setChecked(true);
					}
				}
				// Returning false leaves the event to the button's normal handling, so pressed
				// state and clicks still work.
				return false;
			}
		});
		fluxInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
			    int count) {
				// An empty field is ignored so fluxText keeps its last value.
				if (s != null && s.length() > 0) {
					fluxText.setText(""+s);
				}
			}
	
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
			    int after) {
	
			}
	
			@Override
			public void afterTextChanged(Editable s) {
	
			}
		});
		outSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    byte[] bytes;
                    if (changeWater.resumeFlag == 1) {
                        bytes = new byte[]{'w', 0, 1, 0, 0, 0, 0, 0};
                    } else {
                        bytes = new byte[]{'w', 1, 0, 0, 0, 0, 0, 0};
                    }
                }
            }
        });
		
		// Other threads post messages with what == 1 and the device bytes under "data". This
		// handler is created on the UI thread in onCreate, so updateFlux runs there and can touch
		// the views.
		updateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			  super.handleMessage(msg);
			  if (msg.what == 1) {
				 updateFlux(msg.getData().getByteArray("data"));
			  }
			}
		};
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("getowc", "onDestroy=1");
	}



}
