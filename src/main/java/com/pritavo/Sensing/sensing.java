/*
 * Activity that monitors and controls a watering device over TCP through SensingTcpClient.
 * onCreate reads the host, device id, version bytes and preview flag from the launching intent,
 * builds the views, and wires the switches, radio buttons and time-sync button to send commands on
 * the shared client connection. Outside preview mode it starts the client's connect thread and
 * shows a loading dialog. uiHandler shows the water warning, updates the time button and opens
 * sensingData. connectHandler handles connection failures, starts a 2-second poll, and reconnects.
 * The poll counts SensingTcpClient.commandId down and asks for a reconnect each time it reaches
 * zero.
 */
package com.pritavo.Sensing;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pritavo.deviceUpdate.deviceUpdate;
import com.pritavo.function.waveview.WaveView;
import com.pritavo.homeDidingS.SwitchViewS;
import com.pritavo.mainControllerDosing.R;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import app.dosing.LoadingDialog;

@SuppressLint("NewApi")
public class sensing extends AppCompatActivity {

	/**
	 * Message codes: what 1 with type 1 shows the no-link dialog and with type 2 cancels the poll
	 * timer; what 2 starts the poll timer; what 3 starts a ConnectThread unless in preview mode.
	 */
	static Handler connectHandler;
	public static String openIp;
	public static String deviceId;
	public static Button systemButton;
	public static Button backButton;
	public static SwitchViewS waterSwitch;
	public static SwitchViewS autoWaterSwitch;
	public static TextView sw2Text;

	public static tempView temperatureView;
	public static WaveView waterWaveView;
	public static RadioGroup watermodeGroup;

	public static RadioButton waterManualRadio;
	public static RadioButton waterAutoRadio;
	public static Handler uiHandler;

	public Button syncTimeButton;
	public static TextView dayWaterTimeLong;
	public static TextView dayWaterTimes;
	public static TextView infoText;
	public static LinearLayout proDataLine;
	/**
	 * Cleared by sleepHandler one second after it receives a "sleep" value of 1.
	 */
	public static boolean sleeping = false;
	private static Time nowTime;
	/**
	 * True from onCreate until onDestroy.
	 */
	public static boolean alive = false;
	public static SensingTcpClient connection;
	/**
	 * True between onResume and onPause.
	 */
	public static boolean visible = true;
	/**
	 * Set whenever an auto-mode command is sent. It is cleared after 2 s by the switch threads, or
	 * after 500 ms by startSleepDelay when a radio button sent the command.
	 */
	public static boolean autoSleep = false;
	/**
	 * Held true for 2 s after each toggle of the water switch.
	 */
	public static boolean switchSleep = false;
	/**
	 * True only when deviceId is exactly 24 characters long. It decides whether proDataLine is
	 * shown and whether the firmware check runs.
	 */
	public static boolean hasValidDeviceId;
	/**
	 * Slots 1, 2, 4, 6 and 7 are filled from sensorValues and sent by the water-warning handlers.
	 */
	public static int commandValues[] = new int[15];
	/**
	 * Only indices 4, 7, 9 and 10 are read here; they are copied into commandValues.
	 */
	public static int sensorValues[] = new int[15];;
	public static int screenWidth;
	public static int screenHeight;
	public static int retryCount;
	public static byte cmdCode;
	public static int statusCode;
	public static int counter;
	public static byte statusByte;
	public static boolean dataReady;
	public static int elapsedSeconds;
	/**
	 * Replaced in onCreate by the intent's byte array, whose index 3 is compared with
	 * minFirmwareVersion, so that array must have at least four bytes.
	 */
	public static byte versionBytes[] = new byte[4];
	/**
	 * A device whose version byte 3 is below this value gets the firmware-update prompt. Both
	 * values are signed bytes.
	 */
	public static byte minFirmwareVersion = 10;
	public static boolean stopRequested;
	public static int pendingCount;
	/**
	 * Cleared by a timer 2 s after each onStart.
	 */
	public static boolean startupGuard = true;
	public static int pendingState;
	public static boolean allowTouch = true;
	public static boolean switchLock;
	public static int lastCount;
	public static AlphaAnimation fadeInAnim;
	public static AlphaAnimation fadeOutAnim;

	public static int[] pairBuffer = new int[2];
	public static int[] tripleBuffer = new int[3];
	public static byte lastCommand;
	/**
	 * When set, the next onResume clears it and closes the activity.
	 */
	public static boolean finishOnResume;
	public static boolean resumedOnce;
	public static byte hardwareType;
	public static byte hardwareRev;
	public static boolean previewMode;
	public static byte protocolTag;
	public static int sensingWindowId;
	public static int modeIndex;
	public static int lastValue;
	public static byte modeByte;
	/**
	 * hourValue and minuteValue are shown on the sync button when uiHandler receives what 1 with
	 * type 2.
	 */
	public static byte hourValue;
	public static byte minuteValue;
	public static byte timeSeconds;
	public static int tempLevel;
	public static int sampleCount;

	// Clears autoSleep after 500 ms; a new delay thread is made once the last one has ended.
	public static void startSleepDelay() {
		// A new thread is made only when none exists or the last one has ended. A call during a
		// running 500 ms wait therefore does not restart the wait; autoSleep is cleared on the
		// earlier thread's timing.
		if (delayThread == null || !delayThread.isAlive()) {
			delayThread = new Thread(new Runnable() {
				public void run() {

					delayActive = true;
					try {
						Thread.sleep(500L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					autoSleep = false;
					delayActive = false;
				}
			});
			if (delayActive == false) {
				delayThread.start();
			}
		}

	}

	static Thread delayThread;
	public static boolean delayActive;

	/**
	 * Because Thread.sleep runs on this handler's looper thread, that thread handles no other
	 * message for the one second before sleeping is cleared.
	 */
	static Handler sleepHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Bundle bundle;
			bundle = msg.getData();
			if (bundle.getInt("sleep") == 1) {
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				sleeping = false;
			}
		}
	};

	/**
	 * Wraps type in a Bundle and posts it to uiHandler, which is created only in onCreate. Calling
	 * this earlier throws a NullPointerException. For example, (1, 1) shows the water warning, (1,
	 * 2) refreshes the time button and (2, 3) opens sensingData.
	 */
	public static void sendTypedMessage(int what, int type) {
		Message message;
		Bundle bundle;
		message = new Message();
		bundle = new Bundle();
		bundle.putInt("type", type);
		message.what = what;
		message.setData(bundle);
		uiHandler.sendMessage(message);
	}

	public void onCreate(Bundle savedInstanceState) {
		Intent intent;

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		setContentView(R.layout.sensing);
		nowTime = new Time();
		alive = true;
		intent = getIntent();
		openIp = intent.getStringExtra("openIP");
		deviceId = intent.getStringExtra("mDeviceID");
		// getStringExtra returns null when the extra is absent, so the launching intent must carry
		// mDeviceID.
		if (deviceId.length() == 24) {
			hasValidDeviceId = true;
		} else {
			hasValidDeviceId = false;
		}
		versionBytes = intent.getByteArrayExtra("sensingVersion");
		previewMode = intent.getBooleanExtra("preview", false);
		connection = new SensingTcpClient();
		connection.serverHost = openIp;
		dayWaterTimeLong = (TextView) findViewById(R.id.day_water_time_long);
		dayWaterTimes = (TextView) findViewById(R.id.day_water_times);
		infoText = (TextView) findViewById(R.id.info_text);
		syncTimeButton = (Button) findViewById(R.id.syn_time);
		proDataLine = (LinearLayout) findViewById(R.id.pro_data_line);
		if (hasValidDeviceId == false) {
			proDataLine.setVisibility(View.GONE);
		} else {
			proDataLine.setVisibility(View.VISIBLE);
			// The dialog is shown once from onCreate. Its only button starts deviceUpdate with the
			// host and the same version bytes.
			if (versionBytes[3] < minFirmwareVersion) {
				try {
					AlertDialog.Builder builder;
					builder = new AlertDialog.Builder(this);
					builder.setMessage("有重要设备固件需要更新！");

					builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent inte = new Intent();
							inte.putExtra("openIP", openIp);
							inte.putExtra("mDeviceID", "123456789123456789");
							inte.putExtra("sensingVersion", versionBytes);
							inte.setClass(sensing.this, deviceUpdate.class);
							startActivity(inte);
						}
					}).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// what 1 and what 2 are tested by two separate ifs, so one message can match only one
		// branch through its type value.
		uiHandler = new Handler() {
			public void handleMessage(Message msg) {
				Bundle bundle;
				super.handleMessage(msg);
				if (msg.what == 1) {
					int type;
					bundle = msg.getData();
					type = bundle.getInt("type");
					if (type == 1) {
						Dialog waterWarn;
						// Stops a second warning dialog from stacking while one is open. The flag
						// is reset when the user confirms or presses back.
						if (warnShowing) {
							return;
						}
						// The warning is skipped entirely while the auto-water switch is off.
						if (autoWaterSwitch.isOpened() == false) {
							return;
						}
						warnShowing = true;

						AlertDialog.Builder builder = new AlertDialog.Builder(sensing.this);

						builder.setMessage(R.string.water_warn_tip);
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								// Puts the device back into manual mode and mirrors that in both
								// switches and the radio group. After a 500 ms pause on the UI
								// thread it sends commandValues, with slot 1 zeroed and the other
								// slots copied from the latest sensorValues.
								SensingTcpClient.sendCommand(new byte[]{'A', 'm', 0, 0, 0, 0, 0, 0});

								if (autoWaterSwitch.isOpened()) {
									autoWaterSwitch.setOpened(false);
								}
								watermodeGroup.check(R.id.water_manual);
								waterSwitch.setAble(true);
								waterSwitch.setAlpha(1.0f);
								try {
									Thread.sleep(500);
								} catch (Exception x) {
								}
								sensing.commandValues[1] = 0;
								sensing.commandValues[2] = sensing.sensorValues[4];
								sensing.commandValues[4] = sensing.sensorValues[7];
								sensing.commandValues[6] = sensing.sensorValues[9];
								sensing.commandValues[7] = sensing.sensorValues[10];
								sensing.connection.sendSensorData(sensing.commandValues);
								warnShowing = false;
							}
						});
						waterWarn = builder.create();
						waterWarn.show();

						waterWarn.setCanceledOnTouchOutside(false);
						waterWarn.setOnKeyListener(new DialogInterface.OnKeyListener() {
							public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
								boolean bl;
								// Key code 4 is KeyEvent.KEYCODE_BACK. It runs the same
								// manual-mode steps as the OK button. Returning false lets the
								// dialog still treat the key normally.
								if (keyCode == 4) {

									SensingTcpClient.sendCommand(new byte[]{'A', 'm', 0, 0, 0, 0, 0, 0});

									if (autoWaterSwitch.isOpened()) {
										autoWaterSwitch.setOpened(false);
									}
									watermodeGroup.check(R.id.water_manual);
									waterSwitch.setAble(true);
									waterSwitch.setAlpha(1.0f);
									try {
										Thread.sleep(500);
									} catch (Exception x) {
									}
									commandValues[1] = 0;
									commandValues[2] = sensorValues[4];
									commandValues[4] = sensorValues[7];
									commandValues[6] = sensorValues[9];
									commandValues[7] = sensorValues[10];
									connection.sendSensorData(commandValues);
									warnShowing = false;
									bl = false;
								} else {
									bl = false;
								}

								return bl;
							}
						});
					} else if (type == 2) {
						// The numbers are joined without padding, so hour 9 and minute 5 show as
						// "9:5".
						syncTimeButton.setText(hourValue + ":" + minuteValue);
					}
				}
				if (msg.what == 2 && msg.getData().getInt("type") == 3) {
					Intent waterCountIntent;
					waterCountIntent = new Intent(sensing.this, sensingData.class);
					startActivity(waterCountIntent);
				}

			}
		};
		connectHandler = new Handler() {
			public void handleMessage(Message msg) {
				AlertDialog.Builder builder;
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					int type;
					type = msg.getData().getInt("type");
					if (type == 1) {
						try {
							builder = new AlertDialog.Builder(sensing.this);
							builder.setMessage(R.string.nolink)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										sensing.this.finish();
									}
								})
								.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								}).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (type == 2) {
						// Stops the reconnect poll after a failed connect, so no further automatic
						// reconnects happen until what 2 schedules the poll again.
						pollTimer.cancel();
					}

					break;
				case 2:
					// The same pollTask instance is scheduled on the new Timer: first after 2 s,
					// then every 2 s.
					pollTimer = new Timer();
					System.out.println("");
					pollTimer.schedule(pollTask, 2000, 2000);
					System.out.println("");

					break;
				case 3:
					if (previewMode) {
						break;
					}
					// In preview mode no socket is ever opened, so reconnect requests are ignored.
					new ConnectThread().start();
					break;
				}
			}
		};
		syncTimeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// A ten-byte frame: a three-byte header, then hour, minute, second, day of month,
				// month, the last two digits of the year and year / 100.
				byte nowtime[] = { 0x54, 0x53, 0x49, 0x00,
					0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

				nowTime.setToNow();

				nowtime[0x03] = (byte) nowTime.hour;
				nowtime[0x04] = (byte) nowTime.minute;
				nowtime[0x05] = (byte) nowTime.second;
				nowtime[0x06] = (byte) nowTime.monthDay;
				// Time.month counts from 0, so the first month is sent as 1.
				nowtime[0x07] = (byte) (nowTime.month + 1);
				nowtime[0x08] = (byte) (nowTime.year % 100);
				nowtime[0x09] = (byte) (nowTime.year / 100);
				connection.sendFrame(nowtime, 5);

				System.out.println("month : ----- " + nowTime.month);
			}
		});

		screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		// fadeInAnim runs alpha from 1 to 0 and fadeOutAnim from 0 to 1, each over one second.
		fadeInAnim = new AlphaAnimation(1, 0);
		fadeInAnim.setDuration(1000);
		fadeOutAnim = new AlphaAnimation(0, 1);
		fadeOutAnim.setDuration(1000);
		temperatureView = (tempView)findViewById(R.id.temp_view);
		waterWaveView = (WaveView)findViewById(R.id.water_view);
		sw2Text = (TextView)findViewById(R.id.sw_2);
		waterSwitch = (SwitchViewS)findViewById(R.id.water_switch);
		autoWaterSwitch = (SwitchViewS)findViewById(R.id.autowater_switch);
		waterSwitch.setOnStateChangedListener(new SwitchViewS.OnStateChangedListener() {
			@Override
			public void toggleToOff(View view) {
				// The switch view is updated first, then 'P','w' is sent with a third byte of 0
				// for off or 1 for on. switchSleep stays true for the next 2 s.
				waterSwitch.toggleSwitch(false);
				SensingTcpClient.sendCommand(new byte[]{'P', 'w', 0, 0, 0, 0, 0, 0});

				Log.d("water_switch", "switchSleep =" + switchSleep);
				switchSleep = true;
				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(2000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						switchSleep = false;
					}
				}).start();
			}

			@Override
			public void toggleToOn(View view) {
				waterSwitch.toggleSwitch(true);
				SensingTcpClient.sendCommand(new byte[]{'P', 'w', 1, 0, 0, 0, 0, 0});

				Log.d("water_switch", "switchSleep =" + switchSleep);
				switchSleep = true;

				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(2000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						switchSleep = false;
					}
				}).start();
			}
		});

		autoWaterSwitch.setOnStateChangedListener(new SwitchViewS.OnStateChangedListener() {
			@Override
			public void toggleToOff(View view) {
				autoWaterSwitch.toggleSwitch(false);
				// Turning auto off re-enables the water switch at full opacity. Turning it on
				// disables the switch and dims it to half opacity, so manual water can't be
				// toggled while auto mode is on.
				waterSwitch.setAble(true);
				waterSwitch.setAlpha(1.0f);
				SensingTcpClient.sendCommand(new byte[]{'A', 'm', 0, 0, 0, 0, 0, 0});

				autoSleep = true;
				new Thread(new Runnable() {
					public void run() {

						try {
							Thread.sleep(2000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						autoSleep = false;
					}
				}).start();
			}

			@Override
			public void toggleToOn(View view) {
				autoWaterSwitch.toggleSwitch(true);
				waterSwitch.setAble(false);
				waterSwitch.setAlpha(0.5f);
				SensingTcpClient.sendCommand(new byte[]{'A', 'm', 1, 0, 0, 0, 0, 0});

				autoSleep = true;
				new Thread(new Runnable() {
					public void run() {

						try {
							Thread.sleep(2000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						autoSleep = false;
					}
				}).start();
			}

		});

		watermodeGroup = (RadioGroup)findViewById(R.id.sensing_watermode);
		waterManualRadio = (RadioButton)findViewById(R.id.water_manual);
		waterManualRadio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This mirrors the auto switch's off branch, but it clears autoSleep through
				// startSleepDelay after 500 ms instead of a 2 s thread.
				if (waterManualRadio.isChecked()) {
					SensingTcpClient.sendCommand(new byte[]{'A', 'm', 0, 0, 0, 0, 0, 0});
					autoSleep = true;
					startSleepDelay();
					waterSwitch.setAble(true);
					waterSwitch.setAlpha(1.0f);
					waterSwitch.isOpened();

				}
			}
		});

		waterAutoRadio = (RadioButton)findViewById(R.id.water_auto);
		waterAutoRadio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This mirrors the auto switch's on branch: it sends 'A','m' with third byte 1 and
				// dims the water switch.
				if (waterAutoRadio.isChecked()) {

					SensingTcpClient.sendCommand(new byte[]{'A', 'm', 1, 0, 0, 0, 0, 0});

					autoSleep = true;
					startSleepDelay();
					waterSwitch.setAble(false);
					waterSwitch.setAlpha(0.5f);
					waterSwitch.isOpened();

  				}
			}
		});
		systemButton = (Button) findViewById(R.id.system_button);
		backButton = (Button) findViewById(R.id.back_button);
		systemButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent temp;
				temp = new Intent(sensing.this, setting.class);
				startActivity(temp);

			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Preview mode only shows an information dialog and never connects. Otherwise the client's
		// connect thread starts and a non-cancelable loading dialog is shown.
		if (previewMode) {
			AlertDialog.Builder builder = new AlertDialog.Builder(sensing.this);
			builder.setMessage(R.string.previewpage);
			builder.setPositiveButton(R.string.good, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		} else {
			connection.connectThread.start();
			syncDialog = new LoadingDialog(sensing.this);
			syncDialog.setMessage(sensing.this.getResources().getString(R.string.sync_data));
			syncDialog.show();
			syncDialog.setCancelable(false);
		}

	}

	/**
	 * Static, so it can be reached without an activity instance.
	 */
	public static LoadingDialog syncDialog;
	/**
	 * Guards the water-warning dialog in uiHandler against duplicates.
	 */
	public static boolean warnShowing;
	public static int waterCount;
	public static int waterTotal;

	public void onDestroy() {
		// The shared socket is closed only outside preview mode, because preview mode never
		// connects. The poll timer is cancelled after that, when one was created.
		if (previewMode == false) {
			try {
				SensingTcpClient.socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		alive = false;
		if (pollTimer != null) pollTimer.cancel();
		super.onDestroy();
	}

	public void onPause() {
		super.onPause();
		visible = false;
	}

	/**
	 * resumedOnce is set on every resume, before the finishOnResume check.
	 */
	public void onResume() {
		visible = true;
		resumedOnce = true;
		super.onResume();
		if (finishOnResume) {
			finishOnResume = false;
			finish();
		}
	}
	Timer pollTimer;

	/**
	 * Runs every 2 s and uses commandId as a countdown. Starting at 2, the ticks give 1, then 0,
	 * then the third tick resets it to 5 and posts what 3 to reconnect. If nothing else raises
	 * commandId, a reconnect is then requested every sixth tick, which is every 12 s.
	 */
	TimerTask pollTask = new TimerTask() {
		public void run() {
			if (SensingTcpClient.commandId <= 0) {
				SensingTcpClient.commandId = 5;
				Message msg = new Message();
				msg.what = 3;
				connectHandler.sendMessage(msg);

			} else {
				SensingTcpClient.commandId--;
			}
		}
	};

	@Override
	protected void onStop() {

		super.onStop();
	}

	public void onStart() {
		super.onStart();

		// Runs on a timer thread, so startupGuard is cleared 2 s after each onStart.
		new Timer().schedule(new TimerTask() {
			public void run() {

				startupGuard = false;

			}
		} , 2000);
	}

	/**
	 * Replaces the shared socket with a new one connected to serverHost on port 8080, with a
	 * 1-second timeout. It then rebuilds the client's output stream, its auto-flushing writer and
	 * its print stream. If the connect fails, it posts what 1 with type 2, which cancels the poll
	 * timer.
	 */
	class ConnectThread extends Thread {
		public void run() {

			try {
				// The previous socket must already exist, because close is called on it before the
				// new one is made.
				SensingTcpClient.socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			SensingTcpClient.socket = new Socket();
			InetSocketAddress address = new InetSocketAddress(connection.serverHost, 8080);
			try {
				SensingTcpClient.socket.connect(address, 1000);
				SensingTcpClient.outputStream = SensingTcpClient.socket.getOutputStream();
				SensingTcpClient.writer = new PrintWriter(SensingTcpClient.outputStream, true);
				SensingTcpClient.printStream = new PrintStream(SensingTcpClient.outputStream);
			} catch (IOException e) {
				Message message;
				Bundle bundle;
				message = new Message();
				bundle = new Bundle();
				bundle.putInt("type", 2);
				message.what = 1;
				message.setData(bundle);
				connectHandler.sendMessage(message);
				e.printStackTrace();
			}

		}

	}

}
