/*
 * Drives the screen for one remote sensing device: it shows a temperature gauge, a water-level
 * wave, pump and auto-watering switches and daily watering figures, and it sends user changes to
 * RemoteServerClient. Every network call runs on a new Thread and only when getNetworkState
 * returns 1 or 3; the result codes 0 and 2 are treated as having no usable network. All device
 * data sits in public static arrays and fields (sensorValues, deviceState, dayWater*), and the
 * views are static too, so other classes can reach them. The screen is redrawn from those arrays
 * when dataHandler gets a message whose "get" value is 1. timerHandler switches the busy overlay
 * on and off by its "post" value, and navigateHandler opens the data map screen. onCreate must
 * bind the views and create the handlers before any message is handled.
 */
package com.pritavo.SensingRemote;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pritavo.function.myEditText;
import com.pritavo.function.waveview.WaveView;
import com.pritavo.homeDidingS.SwitchViewS;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

@SuppressLint("NewApi")
public class sensingRemote extends AppCompatActivity {
	/**
	 * Static, so each onCreate rebinds these and a newer instance replaces the references held
	 * from an older one.
	 */
	public static Button systemButton, reloadButton, backButton;
	private static LinearLayout postProgressBar;
	private static RelativeLayout bgLayout;
	public static TextView dayWaterTimeView, dayWaterTimesView;
	public static ImageView dayWaterNum1View, dayWaterNum2View;
	public static TextView infoText, statusText;
	public static SwitchViewS waterSwitch, autoWaterSwitch;
	public static tempView tempGauge;
	public static LinearLayout proDataLayout;
	public static com.pritavo.function.waveview.WaveView waterWave;
	public static String deviceId;
	/**
	 * Static guard that stops a second warning dialog from stacking on one already shown; it is
	 * cleared by OK, by Back or in onDestroy.
	 */
	public static boolean warnDialogShowing = false;
	public static RemoteServerClient remoteClient;
	public Dialog dialog;
	public static int screenWidth, screenHeight, sensorStatus, dayWaterSeconds, dayWaterCount, displayMode;
	/**
	 * Index 0–2 hold the three numeric settings for the dialog fields, 3 and 4 are "1"/"0"
	 * checkbox flags, 5 is the device name and 6 is the offline-push flag.
	 */
	public static String[] sensorValues = new String[7];
	/**
	 * Index 0 is the temperature reading, 1–2 the gauge range, 3 the water-level flag ("1" means
	 * normal), 4 auto mode and 5 the pump state; all are parsed or compared as strings.
	 */
	public static String[] deviceState = new String[6];
	/**
	 * Only indexes 1 and 2 are read here, to choose between a coloured and a grey badge.
	 */
	public static int[] dayWaterFlags = new int[3];
	public static Context appContext;
	public static Application app;
	public static boolean active = true, destroyed = false, preview;

	static Handler dataHandler, navigateHandler;

	/**
	 * Values of the "post" key handled by timerHandler; 5–8 are unused, so any such value falls
	 * through the switch and does nothing.
	 */
	private static final int DORSet = 0;
	private static final int DONotPost = 1;
	private static final int DOPost = 2;
	private static final int DODisconnect = 3;
	private static final int DODelayPost = 4;
	private static final int DODataHandlerUpdate = 9;

	public static boolean resumed;

	public static boolean validId;

	/**
	 * Chooses an action from the int under "post"; a message without that key reads as 0 and so
	 * acts as DORSet.
	 */
	public static Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			int type = bundle.getInt("post");
			switch (type) {
				// Restores full opacity and hides the progress overlay only after the 2000 ms
				// timer has run out; onTick is left empty.
				case DORSet:
					new CountDownTimer(2000, 1000) {
						@Override
						public void onTick(long millisUntilFinished) {
						}
						@Override
						public void onFinish() {
							bgLayout.animate().alpha(1.0F).setDuration(200);
							backButton.animate().alpha(0.8F).setDuration(200);
							systemButton.animate().alpha(0.8F).setDuration(200);
							postProgressBar.setVisibility(View.INVISIBLE);
							Log.d("postMsg", "low2=" + tempGauge.getWarnLTemp());
						}
					}.start();
					Log.d("postMsg", "GONE");
					break;
				// Spins the reload button, fades the background and buttons to 0.3 over 2 s and
				// shows the overlay; the reverse is DORSet or DODelayPost.
				case DONotPost:
					Log.d("postMsg", "low1=" + tempGauge.getWarnLTemp());
					animateReloadButton();
					bgLayout.animate().alpha(0.3F).setDuration(2000);
					backButton.animate().alpha(0.3F).setDuration(2000);
					systemButton.animate().alpha(0.3F).setDuration(2000);
					postProgressBar.setVisibility(View.VISIBLE);
					Log.d("postMsg", "VISIBLE");
					break;
				case DOPost:
					// getNetworkState is called twice; data is sent only when the result is 1 or
					// 3.
					if (getNetworkState(appContext) != 0 && getNetworkState(appContext) != 2) {
						tempGauge.sendTempRange();
					}
					break;
				case DODisconnect:
					// Waits 3 s, then reloads device data on a worker thread so that the network
					// call stays off the handler's thread.
					new CountDownTimer(3000, 1000) {
						@Override
						public void onTick(long l) {
						}

						@Override
						public void onFinish() {
							new Thread(new Runnable() {
								@Override
								public void run() {
									remoteClient.loadDeviceData();
								}
							}).start();
						}
					}.start();
					break;
				case DODelayPost:
					// Same restore as DORSet, but after 100 ms rather than 2 s.
					new CountDownTimer(100, 100) {
						@Override
						public void onTick(long millisUntilFinished) {
						}
						@Override
						public void onFinish() {
							bgLayout.animate().alpha(1.0F).setDuration(200);
							backButton.animate().alpha(0.8F).setDuration(200);
							systemButton.animate().alpha(0.8F).setDuration(200);
							postProgressBar.setVisibility(View.INVISIBLE);
							Log.d("postMsg", "low2=" + tempGauge.getWarnLTemp());
						}
					}.start();
					Log.d("postMsg", "GONE");
					break;
				case DODataHandlerUpdate:
					// Passes the request on as what = 1; navigateHandler opens the data map screen
					// for that value only.
					Message postMessage = new Message();
					Bundle bundle1 = new Bundle();
					postMessage.what = 1;
					postMessage.setData(bundle1);
					navigateHandler.sendMessage(postMessage);
					break;
			}
		}
	};

	//判断网络状态
	public static int getNetworkState(Context context) {
		// Return codes: 0 means no active network, 1 means a network but no connected Wi-Fi, 2
		// means Wi-Fi whose gateway equals the literal address below, and 3 means any other Wi-Fi.
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNetInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (manager.getActiveNetworkInfo() == null) {
			return 0;
		} else {
			if (wifiNetInfo != null && wifiNetInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
				//连接了WiFi，判断是否连接了设备
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

				int ip = dhcpInfo.gateway;
				String ipString = (ip & 0xFF) + "." +
						((ip >> 8) & 0xFF) + "." +
						((ip >> 16) & 0xFF) + "." +
						(ip >> 24 & 0xFF);

				if(ipString.equals("192.168.16.254")) return 2;
				else return 3;
			} else return 1;
		}
	}

	//更新按钮动画
	public static void animateReloadButton() {
		ObjectAnimator anim_1, anim_2, anim_3;
		// Sequence: drop 100 px with an overshoot (600 ms), spin, then return to 0 (200 ms), about
		// 2.6 s in all.
		anim_1 = ObjectAnimator.ofFloat(reloadButton, "translationY", 100F);
		anim_2 = ObjectAnimator.ofFloat(reloadButton, "translationY", 0F);
		// The target is the current rotation plus 1080°, three full turns, so repeated calls keep
		// turning forward instead of snapping back to a fixed angle.
		anim_3 = ObjectAnimator.ofFloat(reloadButton, "rotation", (reloadButton.getRotation()) + 1080F);
		AnimatorSet set = new AnimatorSet();
		set.play(anim_1).before(anim_3);
		set.play(anim_2).after(anim_3);
		anim_1.setDuration(600);
		anim_3.setDuration(1800);
		anim_2.setDuration(200);
		anim_1.setInterpolator(new OvershootInterpolator());
		set.start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features have to be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(com.pritavo.mainControllerDosing.R.layout.sensing_remote);

		appContext = this;
		app = getApplication();

		//读取设备参数
		Intent intent = getIntent();
		// The "id" extra must be present, because length() is called on it at once; only a
		// 24-character id counts as valid.
		deviceId = intent.getStringExtra("id");
		if(deviceId.length() == 24) validId = true;
		else validId = false;
		preview = intent.getBooleanExtra("preview", false);
		// Defaults stay in place until real values arrive; the name defaults to the sensor string
		// resource.
		remoteClient = new RemoteServerClient(deviceId);
		sensorValues[0] = "0";
		sensorValues[1] = "0";
		sensorValues[2] = "0";
		sensorValues[3] = "0";
		sensorValues[4] = "0";
		sensorValues[5] = getResources().getString(com.pritavo.mainControllerDosing.R.string.sensor);
		sensorValues[6] = "0";

		for(int i=0; i<6; i++) deviceState[i] = "0";

		//获取屏幕分辨率
		Display display = getWindowManager().getDefaultDisplay();
		// getWidth/getHeight give the default display size in pixels; the values are only stored
		// in static fields.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		//绑定控件
		postProgressBar = (LinearLayout) findViewById(R.id.post_progressbar);
		bgLayout = (RelativeLayout) findViewById(R.id.bg_ly);
		tempGauge = (tempView)findViewById(R.id.temp_view);
		waterWave = (WaveView) findViewById(R.id.water_view);
		statusText = (TextView)findViewById(R.id.sw_2);
		waterSwitch = (SwitchViewS) findViewById(R.id.water_switch);
		dayWaterTimeView = (TextView) findViewById(R.id.day_water_time_long);
		dayWaterTimesView = (TextView) findViewById(R.id.day_water_times);
		dayWaterNum1View = (ImageView) findViewById(R.id.day_water_num_1);
		dayWaterNum2View = (ImageView) findViewById(R.id.day_water_num_2);
		infoText = (TextView) findViewById(R.id.info_text);
		proDataLayout = (LinearLayout) findViewById(R.id.pro_data_line);
		autoWaterSwitch = (SwitchViewS) findViewById(R.id.autowater_switch);

		// Each toggle updates the switch at once and then sends "pump" 0 or 1 in the background;
		// with no usable network the switch still moves but nothing is sent.
		waterSwitch.setOnStateChangedListener(new SwitchViewS.OnStateChangedListener() {
			@Override
			public void toggleToOff(View v) {
				waterSwitch.toggleSwitch(false);
				if (getNetworkState(sensingRemote.this) != 0 && getNetworkState(sensingRemote.this) != 2) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							remoteClient.sendSetting("pump", "0");
						}
					}).start();
				}
			}

			@Override
			public void toggleToOn(View v) {
				waterSwitch.toggleSwitch(true);
				if (getNetworkState(sensingRemote.this) != 0 && getNetworkState(sensingRemote.this) != 2) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							remoteClient.sendSetting("pump", "1");
						}
					}).start();
				}
			}
		});

		// Turning auto mode on locks and dims the manual pump switch, and turning it off unlocks
		// it; "bs_mode" carries the same 0/1 state to the device.
		autoWaterSwitch.setOnStateChangedListener(new SwitchViewS.OnStateChangedListener() {
			@Override
			public void toggleToOff(View v) {
				autoWaterSwitch.toggleSwitch(false);
				waterSwitch.setAble(true);
				waterSwitch.setAlpha(1F);
				if (getNetworkState(sensingRemote.this) != 0 && getNetworkState(sensingRemote.this) != 2) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							remoteClient.sendSetting("bs_mode", "0");
						}
					}).start();
				}
			}

			@Override
			public void toggleToOn(View v) {
				autoWaterSwitch.toggleSwitch(true);
				waterSwitch.setAble(false);
				waterSwitch.setAlpha(.5F);
				if (getNetworkState(sensingRemote.this) != 0 && getNetworkState(sensingRemote.this) != 2) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							remoteClient.sendSetting("bs_mode", "1");
						}
					}).start();
				}
			}
		});

		reloadButton = (Button) findViewById(R.id.reload_button);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Runs on a new thread, so repeated taps can start several requests at
						// once.
						remoteClient.requestUpdate();
					}
				}).start();
			}
		});

		backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		systemButton = (Button) findViewById(R.id.system_button);
		systemButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is disabled while the dialog is built and enabled again before the
				// dialog is shown.
				systemButton.setEnabled(false);
				//设置对话框
				final View layout = getLayoutInflater().inflate(R.layout.sensing_water_remote, null);
				AlertDialog.Builder dialog = new AlertDialog.Builder(sensingRemote.this);

				final myEditText ads1 = (myEditText)layout.findViewById(R.id.ads_et1);
				final myEditText ads2 = (myEditText)layout.findViewById(R.id.ads_et2);
				final myEditText ads3 = (myEditText)layout.findViewById(R.id.ads_et3);
				final EditText adsName = (EditText)layout.findViewById(R.id.ads_name);
				final CheckBox cb1 = (CheckBox)layout.findViewById(R.id.ads_cb1);
				final CheckBox cb2 = (CheckBox)layout.findViewById(R.id.ads_cb2);
				final CheckBox notOfflinePush = (CheckBox)layout.findViewById(R.id.not_offline_push);

				// Limits handed to myEditText for the three fields, which get their values from
				// sensorValues 0–2.
				ads1.setRange(0, 200);
				ads2.setRange(0, 255);
				ads3.setRange(0, 25000);

				ads1.setText(sensorValues[0]);
				ads2.setText(sensorValues[1]);
				ads3.setText(sensorValues[2]);

				// Name priority: a stored "NAME:<id>" preference, then sensorValues[5] unless it
				// is the text "null", then the default sensor string.
				if(searchDevices.prefs.getString("NAME:" + deviceId, "").equals("")) {
					if (sensorValues[5].equals("null")) adsName.setText(R.string.sensor);
					else adsName.setText(sensorValues[5]);
				}else adsName.setText(searchDevices.prefs.getString("NAME:" + deviceId, ""));

				if (sensorValues[3].equals("1")) cb1.setChecked(true);
				else cb1.setChecked(false);
				if (sensorValues[4].equals("1")) cb2.setChecked(true);
				else cb2.setChecked(false);
				if (sensorValues[6].equals("1")) notOfflinePush.setChecked(true);
				else notOfflinePush.setChecked(false);

				systemButton.setEnabled(true);

				dialog.setView(layout, 0, 20, 0, 0);
				dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});

				dialog.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Warnings are only collected, never blocking: field 1 above 24, field 2
						// above 250, field 3 between 1 and 29, or field 3 below field 2. For
						// example, 100 and 50 add alarm_delay_tip, and the user must confirm
						// before saving.
						String tip = "";
						//警告
						if (!ads1.getText().toString().equals("") && Integer.parseInt(ads1.getText().toString()) > 24) tip += getResources().getString(R.string.interval_tip);
						if (!ads2.getText().toString().equals("") && Integer.parseInt(ads2.getText().toString()) > 250) tip += getResources().getString(R.string.delay_tip);
						if (!ads3.getText().toString().equals("") && Integer.parseInt(ads3.getText().toString()) < 30 && Integer.parseInt(ads3.getText().toString()) != 0)
							tip += getResources().getString(R.string.alarm_tip);
						if (!ads3.getText().toString().equals("") && !ads2.getText().toString().equals("")) {
							if (Integer.parseInt(ads3.getText().toString()) < Integer.parseInt(ads2.getText().toString()))
								tip += getResources().getString(R.string.alarm_delay_tip);
						}

						final String[] settings = new String[7];
						// Empty fields are sent as "0", so a cleared field resets that value on
						// the device.
						if(ads1.getText().toString().equals("")) settings[0] = "0";
						else settings[0] = ads1.getText().toString();
						if(ads2.getText().toString().equals("")) settings[1] = "0";
						else settings[1] = ads2.getText().toString();
						if(ads3.getText().toString().equals("")) settings[2] = "0";
						else settings[2] = ads3.getText().toString();
						settings[5] = adsName.getText().toString();
						if(adsName.getText().toString().equals("")) settings[5] = getResources().getString(R.string.sensor);
						// The name is saved to preferences here, before the confirm dialog and the
						// network check, so it stays even when nothing is uploaded.
						searchDevices.prefsEditor.putString("NAME:"+deviceId, settings[5]);
						searchDevices.prefsEditor.apply();
						if(cb1.isChecked()) settings[3] = "1";
						else settings[3] = "0";
						if(cb2.isChecked()) settings[4] = "1";
						else settings[4] = "0";
						if(notOfflinePush.isChecked()) settings[6] = "1";
						else settings[6] = "0";

						if(!tip.equals("")) {
							AlertDialog.Builder confirmDialog = new AlertDialog.Builder(sensingRemote.this);
							confirmDialog.setMessage(tip);
							confirmDialog.setTitle(R.string.stillsave);
							confirmDialog.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(getNetworkState(sensingRemote.this) != 0 && getNetworkState(sensingRemote.this) != 2){
										// sensorValues is replaced by the new array only when a
										// network is usable; settings[6] is then the same as
										// sensorValues[6].
										sensorValues = settings;
										new Thread(new Runnable() {
											@Override
											public void run() {
												remoteClient.updateSensorSettings(sensorValues[0], sensorValues[1], sensorValues[2], sensorValues[3], sensorValues[4], sensorValues[5], settings[6]);
											}
										}).start();
									}
								}
							});
							confirmDialog.setNegativeButton(R.string.nosave, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							confirmDialog.show();
						}else{
							if(getNetworkState(sensingRemote.this) != 0 && getNetworkState(sensingRemote.this) != 2){
								sensorValues = settings;
								new Thread(new Runnable() {
									@Override
									public void run() {
										remoteClient.updateSensorSettings(sensorValues[0], sensorValues[1], sensorValues[2], sensorValues[3], sensorValues[4], sensorValues[5], settings[6]);
									}
								}).start();
							}
						}
					}
				});
				dialog.create().show();
			}
		});

		dataHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle bundle;
				bundle = msg.getData();
				// Type 1 redraws the screen from the static arrays; type 99 offers a retry after a
				// failed sync; any other value is ignored.
				int getType = bundle.getInt("get");
				if (getType == 1) {
					int normalTempData = Integer.parseInt(deviceState[0]);
					// Readings for devices without a valid id are scaled by 10 before the check.
					// For example, "25" becomes 250 and is shown, while "60" becomes 600 and falls
					// outside 1..500, so the gauge is set to 0.
					if(!validId) normalTempData *= 10;
					if(normalTempData > 0 && normalTempData <= 500) {
						tempGauge.setNorTemp(normalTempData);
					}
					else {
						tempGauge.setNorTemp(0);
					}

					tempGauge.setTempRange(Integer.parseInt(deviceState[1]), Integer.parseInt(deviceState[2]));
					// "1" shows a blue wave at 80 % with the normal label; any other value shows a
					// translucent pink wave at 50 % with a red low label.
					if(deviceState[3].equals("1")) {
						waterWave.setProgress(80);
						waterWave.setWaveColors(0xFF036EB8, 0xFF036EB8);
						statusText.setText(R.string.normal);
						statusText.setTextColor(Color.WHITE);
					}else{
						waterWave.setProgress(50);
						waterWave.setWaveColors(0x77F06292, 0x77F06292);
						statusText.setText(R.string.low);
						statusText.setTextColor(Color.RED);
					}
					if(deviceState[4].equals("0")) {
						// setOpened is called only when the switch state differs from the device
						// state.
						if(autoWaterSwitch.isOpened()) autoWaterSwitch.setOpened(false);
						waterSwitch.setAble(true);
						waterSwitch.setAlpha(1F);
					}
					else {
						if(!autoWaterSwitch.isOpened()) autoWaterSwitch.setOpened(true);
						waterSwitch.setAble(false);
						waterSwitch.setAlpha(.5F);
					}
					if (deviceState[5].equals("1")) {
						if (!waterSwitch.isOpened()) waterSwitch.setOpened(true);
					} else if (waterSwitch.isOpened()) waterSwitch.setOpened(false);

					// No warning is built while one is already showing or auto mode is off.
					if(sensorValues[3].equals("1") && !warnDialogShowing && autoWaterSwitch.isOpened()) {
						warnDialogShowing = true;
						AlertDialog.Builder builder = new AlertDialog.Builder(sensingRemote.this);
						builder.setMessage(R.string.water_warn_tip);
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								warnDialogShowing = false;
								// OK and Back do the same thing: clear the guard, turn auto mode
								// off here, unlock the pump switch and tell the server to disable
								// the warning.
								if(autoWaterSwitch.isOpened()) autoWaterSwitch.setOpened(false);
								waterSwitch.setAble(true);
								waterSwitch.setAlpha(1F);
								new Thread(new Runnable() {
									@Override
									public void run() {
										remoteClient.disableWarning();
									}
								}).start();
							}
						});
						// Kept in the instance field so that onDestroy can cancel it.
						sensingRemote.this.dialog = builder.create();
						dialog.show();
						// Touching outside cannot dismiss it, so the flag is cleared only by OK,
						// Back or destroy.
						dialog.setCanceledOnTouchOutside(false);
						dialog.setOnKeyListener(new Dialog.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									warnDialogShowing = false;
									if(autoWaterSwitch.isOpened()) autoWaterSwitch.setOpened(false);
									waterSwitch.setAble(true);
									waterSwitch.setAlpha(1F);
									new Thread(new Runnable() {
										@Override
										public void run() {
											remoteClient.disableWarning();
										}
									}).start();
								}
								// Returning false lets the dialog still handle Back in the default
								// way and close.
								return false;
							}
						});
					}

					// Devices without a valid id never show the daily watering panel.
					if(!validId) {
						proDataLayout.setVisibility(View.INVISIBLE);
					}else{
						dayWaterTimeView.setText(dayWaterSeconds + "");
						dayWaterTimesView.setText(dayWaterCount + "");
						if (dayWaterFlags[1] > 0) dayWaterNum1View.setImageDrawable(getResources().getDrawable(R.drawable.water_num_1));
						else dayWaterNum1View.setImageDrawable(getResources().getDrawable(R.drawable.water_num_1_gray));
						if (dayWaterFlags[2] > 0)dayWaterNum2View.setImageDrawable(getResources().getDrawable(R.drawable.water_num_2));
						else dayWaterNum2View.setImageDrawable(getResources().getDrawable(R.drawable.water_num_2_gray));
						proDataLayout.setVisibility(View.VISIBLE);
					}
				}else if(getType == 99) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(sensingRemote.this);
					dialog.setMessage(getResources().getString(R.string.syn_false));
					dialog.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									remoteClient.requestUpdate();
								}
							}).start();
						}
					});
					dialog.show();
				}
			}
		};

		navigateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Only what = 1 opens the data map, passing the device id as a string.
				if(msg.what==1){
					Intent intent=new Intent(sensingRemote.this, sensingDataMapRemote.class);
					intent.putExtra("id", deviceId+"");
					startActivity(intent);
				}
			}
		};
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// warnDialogShowing is static, so it is cleared here when the dialog is cancelled;
		// otherwise a later instance could never show the warning.
		destroyed = true;
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
			warnDialogShowing = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		active = false;
	}

	@Override
	public void onResume() {
		// Marks the screen as active again after onPause cleared the flag.
		active = true;
		resumed = true;

		// A result of 0 or 2 only shows a notice; the update request below is skipped for the same
		// codes and in preview mode.
		if(getNetworkState(this) == 0 || getNetworkState(this) == 2) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(getResources().getString(R.string.no_net));
			dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
				}
			});
			dialog.show();
		}

		if(!preview && !(getNetworkState(this) == 0 || getNetworkState(this) == 2))  {
			new Thread(new Runnable() {
				@Override
				public void run() {
					remoteClient.requestUpdate();
				}
			}).start();
		}
		// The flag starts true by default and is set to false on the first resume, so after that
		// it stays false.
		if(searchDevices.prefs.getBoolean("ifUseSensingAutoStart", true)){
			searchDevices.prefsEditor.putBoolean("ifUseSensingAutoStart", false);
			searchDevices.prefsEditor.apply();
		}
		super.onResume();
	}

	@Override
	public void onStart() {
	    super.onStart();
	}

	@Override
	protected void onStop() {
	    super.onStop();
	}
}
