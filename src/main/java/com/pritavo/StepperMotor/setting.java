/*
 * Settings screen for the connected stepper controller: it shows the firmware version and wires
 * buttons that send commands or open other screens. The calibration and reset buttons ask for
 * confirmation and then send 8-byte packets through StepperTcpClient.sendPacket. Before switching
 * to calibration, the calibration button saves the current page mode in
 * mainStepperMotor.reservedInt7 so the calibration screen can send it back. Remote binding
 * registers the device with the saved login through DeviceRegistrar and, on success, sends a
 * one-line text command over a separate socket via sendCommand. Binding outcomes reach
 * resultHandler as an ifshow value, 1 for success and 2 for failure, and it closes loadingDialog
 * and shows the result.
 */
package com.pritavo.StepperMotor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pritavo.function.homeWifiActivity;
import com.pritavo.function.setWifiActivity;
import com.pritavo.mainController.loadActivity;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

import app.dosing.AppUtils;
import app.dosing.DeviceRegistrar;
import app.dosing.LoadingDialog;

public class setting extends AppCompatActivity{

	Button calibrateButton;
	Button joinHomeButton;
	Button resetButton;

	TextView versionText;
	/**
	 * Created when binding starts and cancelled by resultHandler for either outcome; resultHandler
	 * expects it to be set by then.
	 */
	public static LoadingDialog loadingDialog;

	Button backButton;
	Button driverSettingButton;
	Button joinRemoteButton;
	/**
	 * Assigned at the end of onCreate. sendCommand and the binding thread post to it, and both are
	 * reached only from clicks, after onCreate has returned.
	 */
	Handler resultHandler;

	/**
	 * Opens its own socket to ip on port 8080, separate from StepperTcpClient's shared one, and
	 * writes command as one text line. The work runs on a new thread because Android forbids
	 * network calls on the UI thread. Reports ifshow 1 after the flush, or 2 if opening the socket
	 * or its stream throws.
	 */
	public void sendCommand(final String ip,final String command) {
		new Thread(){
			@Override
			public void run(){
				PrintWriter out;
				try {
					Socket socket =  new Socket(ip, 8080);
					OutputStream outputStream = socket.getOutputStream();
					out = new PrintWriter(outputStream);
					out.println(command);
					out.flush();
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putInt("ifshow", 1);
					msg.setData(b);
					resultHandler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putInt("ifshow", 2);
					msg.setData(b);
					resultHandler.sendMessage(msg);
				}
			}
		}.start();
	}


	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stepper_motor_setting);
		versionText = findViewById(R.id.step_version);
		// The version is read once, when the screen is created, as four dot-separated parts from
		// mainStepperMotor.firmwareVersion.
		versionText.setText("Version: V" + mainStepperMotor.firmwareVersion[0] + '.' + mainStepperMotor.firmwareVersion[1] + '.' + mainStepperMotor.firmwareVersion[2] + '.'
				+ mainStepperMotor.firmwareVersion[3]);

		calibrateButton = (Button) findViewById(R.id.calibrateBtn);

		calibrateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(setting.this)
						.setMessage(R.string.go_setting)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Saves the current page mode before packet 'm',2 switches the
								// device, so stepperCelibrate can send the saved mode back when it
								// exits.
								mainStepperMotor.reservedInt7 = mainStepperMotor.currentPageMode;
								StepperTcpClient.sendPacket(new byte[] {'m', 2, 0, 0, 0, 0, 0, 0});
								Intent intent = new Intent(setting.this, stepperCelibrate.class);
								startActivity(intent);
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						}).show();

			}
		});

		driverSettingButton = (Button) findViewById(R.id.driverSettingBtn);
		driverSettingButton.setVisibility(View.VISIBLE);

		driverSettingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(setting.this, stepperDriverSetting.class);
				startActivity(intent);
			}
		});

		backButton = (Button) findViewById(R.id.backSearchBtn);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		joinRemoteButton = findViewById(R.id.joinRemoteBtn);
		joinRemoteButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Without a stored username, the user is offered the login screen instead of
				// binding.
				if (searchDevices.prefs.getString("pritavo:username", "").equals("")) {
					new AlertDialog.Builder(setting.this)
							.setMessage(R.string.nologin)
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							})
							.setPositiveButton(R.string.good, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Intent i = new Intent(setting.this, loadActivity.class);
									startActivity(i);
								}
							}).show();
				} else {
					new AlertDialog.Builder(setting.this)
							.setMessage(R.string.addremotetip)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Created before the worker starts, so resultHandler has a
									// dialog to cancel for this attempt.
									loadingDialog = new LoadingDialog(setting.this, R.string.bindding);
									new Thread(new Runnable(){
										@Override
										public void run() {
											try {
												// Registration runs off the UI thread; any exception
												// is treated like a failed registration and reported
												// as ifshow 2.
												boolean success = DeviceRegistrar.registerDevice(searchDevices.prefs.getString("pritavo:username", ""), searchDevices.prefs.getString("pritavo:password", ""), mainStepperMotor.deviceId);
												Message msg;
												if(success) {
													Log.d("httpPost", "");
													// On success the device is told the remote server
													// and port from searchDevices. sendCommand reports
													// ifshow 1 or 2 itself, so no message is posted
													// here.
													String cmd = "SWIFI_set_remote_mode(" + searchDevices.remoteServer + "," + searchDevices.port1 + "," + 1 + ")";
													sendCommand(mainStepperMotor.openIp, cmd);
												}
												else {
													Log.d("httpPost", "");
													msg = new Message(); // 创建一个Message对象
													Bundle b = new Bundle();
													b.putInt("ifshow", 2);
													msg.setData(b);
													resultHandler.sendMessage(msg);
												}
											} catch (Exception e) {
												e.printStackTrace();
												Log.d("httpPost", "");
												Message msg;
												msg = new Message();
												Bundle b = new Bundle();
												b.putInt("ifshow", 2);
												msg.setData(b);
												resultHandler.sendMessage(msg);
											}
										}
									}).start();
								}
							}).show();
				}
			}
		});

		if(mainStepperMotor.hasDeviceAddress && (getResources().getConfiguration().locale.getLanguage().endsWith(""))) {
			joinRemoteButton.setVisibility(View.VISIBLE);
		} else {
			joinRemoteButton.setVisibility(View.GONE);
		}

		resetButton = (Button) findViewById(R.id.calibrateReset);
		resetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(setting.this)
						.setMessage(getResources().getString(R.string.reset_tip))
						.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								String deviceId = mainStepperMotor.deviceId;
								// Sends packet 'R','s' followed by six zero bytes; no reply is
								// awaited here.
								StepperTcpClient.sendPacket(new byte[] {'R', 's', 0, 0, 0, 0, 0, 0});
							}
						})
						.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).show();
			}

		});

		joinHomeButton = (Button) findViewById(R.id.joinHomeBtn);
		joinHomeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Type 2 opens setWifiActivity. Type 3 opens homeWifiActivity and passes
				// mainStepperMotor.openIp as the openIP extra. Any other type shows the
				// cannot_homewifi message.
				if (AppUtils.getNetworkType(setting.this) == 2) {
					Intent intent = new Intent();
					intent.setClass(setting.this, setWifiActivity.class);
					startActivity(intent);
				}
				else if(AppUtils.getNetworkType(setting.this) == 3) {
					Intent intent = new Intent();
					intent.putExtra("openIP", mainStepperMotor.openIp);
					intent.setClass(setting.this, homeWifiActivity.class);
					startActivity(intent);
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(setting.this);
					builder.setMessage(R.string.cannot_homewifi);
					builder.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
								}
							});
					Dialog dialog = builder.create();
					dialog.show();
				}
			}
		});
		// Created on the UI thread in onCreate, so the dialogs it shows run there even though its
		// messages come from worker threads.
		resultHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle b = msg.getData();
				int state = b.getInt("ifshow");
				switch(state) {
					case 1:
						loadingDialog.cancel();
						new AlertDialog.Builder(setting.this)
								.setMessage(R.string.remote_success)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// After a successful binding, finishAffinity closes this
										// screen together with the screens below it in the task.
										setting.this.finishAffinity();
									}
								}).show();
						break;
					case 2:
						// On failure the dialog closes and the screen stays open, so the user can
						// try again.
						loadingDialog.cancel();
						new AlertDialog.Builder(setting.this)
								.setMessage(R.string.remote_failure)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {

									}
								})
								.show();
						break;
					default:
						break;
				}
			}
		};
	}
}
