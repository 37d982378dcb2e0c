/*
 * Shows a sliding settings panel for the water change device: firmware and app versions, plus
 * entries for Wi-Fi setup, remote binding, the timer screen, warning settings and a device reset.
 * Settings reach the device as byte packets through changeWater.socketClient or CommandSender.
 * Remote binding registers the device on a worker thread and then sends a text command over TCP in
 * sendCommand. Worker threads report back through the static resultHandler with an "ifshow" code
 * of 1 for success or 2 for failure. The panel slides up on open and slides down for 200 ms before
 * the activity finishes.
 */
package com.pritavo.ChangeWater;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.dosing.AppUtils;
import app.dosing.DeviceRegistrar;
import app.dosing.LoadingDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.pritavo.function.homeWifiActivity;
import com.pritavo.function.setWifiActivity;
import com.pritavo.mainController.loadActivity;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

@TargetApi(13)
public class waterList extends AppCompatActivity {
	/**
	 * Both are read from the launching intent in onCreate. warnTime is overwritten whenever new
	 * warning settings are sent.
	 */
	public static int warnTime,lastInWater;
	private ImageView warnButton,advanButton,timerButton,setWifiButton;
	private TextView deleteFriendsButton;
	private static LinearLayout contentLayout;
	public static TextView hardwareVersionText;
	public static TextView softwareVersionText;
	public static TextView infoText1, infoText2,infoText3,infoText4;
	/**
	 * Created when binding starts and cancelled by resultHandler, so it must exist before any
	 * result message arrives.
	 */
	public static LoadingDialog loadingDialog;

	/**
	 * Assigned in onCreate. The binding thread and sendCommand post to it, so they rely on
	 * onCreate having run.
	 */
	static Handler resultHandler;

	/** 初始化控件 */
	private void initViews() {
		hardwareVersionText = (TextView) findViewById(R.id.hver_tv);
		softwareVersionText = (TextView) findViewById(R.id.sver_tv);
		timerButton = (ImageView) findViewById(R.id.button_timer);
		warnButton = (ImageView) findViewById(R.id.button_warn);
		setWifiButton = (ImageView) findViewById(R.id.button_setwifi);
		advanButton = (ImageView) findViewById(R.id.button_advan);
		infoText1 = (TextView)findViewById(R.id.tv1);
		infoText2 = (TextView)findViewById(R.id.tv2);
		infoText3 = (TextView)findViewById(R.id.tv3);
		infoText4 = (TextView)findViewById(R.id.tv4);
		contentLayout =(LinearLayout) findViewById(R.id.move_content);
		deleteFriendsButton = (TextView)findViewById(R.id.button_friends_delete);
		setWifiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] options;
				// The remote-join option is offered only when the locale language ends in "zh";
				// with a single option, which can only be 0.
				boolean isZh = getResources().getConfiguration().locale.getLanguage().endsWith("zh");
				if (isZh) {
					options = new String[] { getResources().getString(R.string.setwifi),getResources().getString(R.string.Join_remote)};
				} else {
					options = new String[] { getResources().getString(R.string.setwifi)};
				}
				new AlertDialog.Builder(waterList.this)
						.setItems(options, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) {
									// Network type 2 opens setWifiActivity, and type 3 opens
									// homeWifiActivity with the device IP. Any other type only
									// shows the cannot_homewifi message.
									if (AppUtils.getNetworkType(waterList.this) == 2) {
										Intent intent = new Intent();
										intent.setClass(waterList.this, setWifiActivity.class);
										startActivity(intent);
									} else if (AppUtils.getNetworkType(waterList.this) == 3) {
										Intent intent = new Intent();
										intent.putExtra("openIP", changeWater.openIp);
										intent.setClass(waterList.this, homeWifiActivity.class);
										startActivity(intent);
									} else {
										new AlertDialog.Builder(waterList.this)
												.setMessage(R.string.cannot_homewifi)
												.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {

													}
												}).create().show();
									}
								} else if (which == 1){
										// Preview mode skips binding without any message.
										if (changeWater.previewMode) {
											return;
										}
										String userName = searchDevices.prefs.getString("pritavo:username", "");
										// An empty stored username means nobody is logged in, so
										// the login screen is offered instead of binding.
										if (userName.equals("")) {
											AlertDialog.Builder builder2 = new AlertDialog.Builder(waterList.this);
											builder2.setMessage(R.string.nologin);
											builder2.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,int which) {

												}
											});
											builder2.setPositiveButton(R.string.good,new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,int which) {
													Intent intent = new Intent(waterList.this,loadActivity.class);
													startActivity(intent);
												}
											});
											builder2.show();
										} else {
											AlertDialog.Builder builder2 = new AlertDialog.Builder(waterList.this);
											builder2.setMessage(R.string.addremotetip);
											builder2.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog,int which) {

														}
													});
											builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													loadingDialog = new LoadingDialog(waterList.this,R.string.bindding);
													new Thread(new Runnable() {
														public void run() {
															try {
																// Registration is a network call, so it runs off the
																// UI thread. On success the device is told to use
																// the remote server through sendCommand, which posts
																// its own result, so only failures are posted here.
																if (DeviceRegistrar.registerDevice(searchDevices.prefs.getString("pritavo:username", ""),
																		searchDevices.prefs.getString("pritavo:password", ""),
																		changeWater.deviceId)) {
																	Log.d("httpPost","绑定成功");
																	// The command text carries searchDevices' remote
																	// server and port and a final 1.
																	String cmdSet = "SWIFI_set_remote_mode("+searchDevices.remoteServer+","+searchDevices.port1+",1)";
																	sendCommand(changeWater.openIp, cmdSet);
																} else {
																	Log.d("httpPost","绑定失败");
																	Message msg = new Message();
																	Bundle data = new Bundle();
																	data.putInt("ifshow",2);
																	msg.setData(data);
																	resultHandler.sendMessage(msg);
																}
															} catch (Exception e) {
																e.printStackTrace();
																Log.d("httpPost","绑定失败2");
																Message msg = new Message();
																Bundle data = new Bundle();
																data.putInt("ifshow",2);
																msg.setData(data);
																resultHandler.sendMessage(msg);
															}

														}
													}).start();
												}
											});
											builder2.show();
										}
								}
							}
						}).show();
			}
		});
		deleteFriendsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Plays the 200 ms slide-out and finishes after the same 200 ms delay, so the
				// animation is seen before the activity closes.
				slideContent(false);
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						finish();
					}
				},200);
			}
		});
		timerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The timer screen receives changeWater.missionTimes as its "waterTimer" extra.
				intent.putExtra("waterTimer", changeWater.missionTimes);
				intent.setClass(waterList.this, waterTimer.class);
				startActivity(intent);
			}
		});
		warnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = getLayoutInflater().inflate(R.layout.change_water_warn, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(waterList.this);
				final TextInputEditText waterEdit = (TextInputEditText) view.findViewById(R.id.et1);
				final TextInputEditText atoEdit = (TextInputEditText) view.findViewById(R.id.et_ato);
				final CheckBox nodownCheck = (CheckBox) view.findViewById(R.id.nodown_warn);
				final CheckBox atoBWCheck = (CheckBox) view.findViewById(R.id.ato_before_change);
				final SwitchCompat b1Check = (SwitchCompat) view.findViewById(R.id.auto_sensor);
				final SwitchCompat b2Check = (SwitchCompat) view.findViewById(R.id.normal_change);
				// The dialog opens with the current warnTime and with changeWater.fluxValue3 as
				// the ATO time.
				waterEdit.setText(""+warnTime);
				atoEdit.setText(""+changeWater.fluxValue3);
				// The ATO timeout and ATO-before-change rows show only in extended mode, which
				// also picks the packet format on OK.
				if (changeWater.extendedMode == 1) {
					((LinearLayout)view.findViewById(R.id.ato_time_out_view)).setVisibility(View.VISIBLE);
					((LinearLayout)view.findViewById(R.id.auto_before_change_view)).setVisibility(View.VISIBLE);
					atoBWCheck.setChecked(changeWater.levelSamples == 1);
				} else {
					((LinearLayout)view.findViewById(R.id.ato_time_out_view)).setVisibility(View.GONE);
					((LinearLayout)view.findViewById(R.id.auto_before_change_view)).setVisibility(View.GONE);
				}
				// Each toggle is on exactly when its changeWater flag equals 1.
				nodownCheck.setChecked(changeWater.pumpFlagA == 1);
				b1Check.setChecked(changeWater.pumpFlagB == 1);
				b2Check.setChecked(changeWater.tempState == 1);
				waterEdit.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
					                          int before, int count) {
						if (s != null && s.length() > 0) {
							// Text that is not an int is skipped. A value above 5000 is
							// replaced by "5000", which re-enters this watcher and passes. Values
							// from 1 up to lastInWater - 1 only get an error mark and are still
							// sent on OK, and 0 gets no mark at all.
							int value;
							try {
								value = Integer.valueOf(s.toString().trim());
							} catch (NumberFormatException e) {
								return;
							}
							if (value > 5000) {
								waterEdit.setError(getResources().getString(R.string.more) + "5000");
								waterEdit.setText("5000");
							} else if (value>0 && value<lastInWater) {
								waterEdit.setError(getResources().getString(R.string.laster_add)+" "+lastInWater + " "+getResources().getString(R.string.laster_add2));
							}
						}
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start,
					                              int count, int after) {
				
					}
					
					@Override
					public void afterTextChanged(Editable s) {
				
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both fields must be non-empty; otherwise OK closes the dialog and sends
						// nothing.
						if (waterEdit.getText() != null && waterEdit.getText().length() > 0
								&& atoEdit.getText() != null && atoEdit.getText().length() > 0) {
							byte[] bytes;
							int atoTime = Integer.parseInt(atoEdit.getText().toString());
							// warnTime is stored before sending, so reopening the dialog shows the
							// new value without waiting for a reply.
							warnTime = Integer.parseInt(waterEdit.getText().toString());
							if (changeWater.extendedMode == 0) {
								// Basic packet: 'A','W','O', warnTime as hundreds and remainder,
								// then the three toggles as 0 or 1. A warnTime of 250 is sent as 2
								// and 50.
								bytes = new byte[] { 'A', 'W', 'O',(byte) (warnTime / 100),(byte) (warnTime % 100), (byte) (nodownCheck.isChecked() ? 1 : 0),(byte) (b1Check.isChecked() ? 1 : 0), (byte) (b2Check.isChecked() ? 1 : 0) };
								changeWater.socketClient.sendPacket(bytes, 5);
							 } else {
								// The extended packet appends the byte 0xee, the ATO time as
								// hundreds and remainder, the ATO-before-change toggle, and five
								// times warnTime split the same way. A warnTime of 250 gives 1250,
								// sent as 12 and 50.
								bytes = new byte[] { 'A', 'W', 'O',(byte) (warnTime / 100),(byte) (warnTime % 100), (byte) (nodownCheck.isChecked() ? 1 : 0),(byte) (b1Check.isChecked() ? 1 : 0), (byte) (b2Check.isChecked() ? 1 : 0),(byte) 0xee,(byte) (atoTime /100),(byte) (atoTime %100),(byte) (atoBWCheck.isChecked() ? 1 : 0),
										(byte)(5 * warnTime /100),(byte)(5 * warnTime %100)};
								changeWater.socketClient.sendPacket(bytes, 5);
							}
						}
					}
				});
				builder.setView(view);
				builder.show();
			}
		});
		
		advanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] options;
				// Reset is the only entry, so which is 0 whenever an item is picked.
				options = new String[] { getResources().getString(R.string.reset)};
				new AlertDialog.Builder(waterList.this)
						.setItems(options, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) {
									AlertDialog.Builder builder2 = new AlertDialog.Builder(waterList.this);
									builder2.setMessage(R.string.reset_tip);
									builder2.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,int which) {
											}
								});
									builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {
											// The reset command is sent only after the second
											// confirmation.
											CommandSender.sendBytes(new byte[]{'R','s',0,0,0,0,0,0});
										}
									});
									builder2.show();
								}
							}
						}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
			}
		});
	}

	/**
	 * Animates contentLayout's translationY. Showing moves it from 2000 px down to 0 over 400 ms,
	 * hiding moves it from 0 to 2000 over 200 ms, and both ease in and out.
	 */
	private void slideContent(Boolean ifShow) {
		if (ifShow) {
			ObjectAnimator animatorB = ObjectAnimator.ofFloat(contentLayout, "translationY", 2000,0);
			AnimatorSet animatorSetBgB = new AnimatorSet();//组合动画
			animatorSetBgB.setDuration(400);
			animatorSetBgB.playTogether(animatorB ); //设置动画
			animatorSetBgB.setInterpolator(new AccelerateDecelerateInterpolator());
			animatorSetBgB.start();
		} else {
			ObjectAnimator animatorB = ObjectAnimator.ofFloat(contentLayout, "translationY", 0,2000);
			AnimatorSet animatorSetBgB = new AnimatorSet();//组合动画
			animatorSetBgB.setDuration(200);
			animatorSetBgB.playTogether(animatorB ); //设置动画
			animatorSetBgB.setInterpolator(new AccelerateDecelerateInterpolator());
			animatorSetBgB.start();
		}
	}
	/**
	 * Opens a TCP connection to the device on port 8080 on a new thread and writes cmdSet as one
	 * line. A completed write posts ifshow 1 and an IOException posts 2, so the caller's
	 * loadingDialog is cancelled either way.
	 */
	public static void sendCommand(final String openWifiIP, final String cmdSet) {
		new Thread() {
			public void run() {
				Socket socket;
				OutputStream outputStream;
				try {
					socket = new Socket(openWifiIP, 8080);
					outputStream = socket.getOutputStream();
					PrintWriter writer = new PrintWriter(outputStream);
					writer.println(cmdSet);
					writer.flush();
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putInt("ifshow",1);
					msg.setData(data);
					resultHandler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putInt("ifshow",2);
					msg.setData(data);
					resultHandler.sendMessage(msg);
				}
			}
		}.start();
	}
	@Override
	public void onBackPressed() {
		// Same slide-out and 200 ms delayed finish as the close button, so the back key also
		// animates.
		slideContent(false);
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				finish();
			}
		},200);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_water_list);
		initViews();
		// The firmware version is shown as the four entries of changeWater.firmwareVersion joined
		// by dots.
		hardwareVersionText.setText(changeWater.firmwareVersion[0]+"."+changeWater.firmwareVersion[1]+"."+changeWater.firmwareVersion[2]+"."+changeWater.firmwareVersion[3]);
		try {
			// Shows the app's own version name; if lookup fails the text is left unchanged.
			softwareVersionText.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		Intent intent = getIntent();
		// Missing extras default to 0. With lastInWater at 0 the warning watcher never marks a
		// value as too small, because value < 0 never holds there.
		warnTime = intent.getIntExtra("warnTime", 0);
		lastInWater = intent.getIntExtra("lastInwater", 0);

		// Starts the 400 ms slide-in as soon as the views are ready.
		slideContent(true);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		resultHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// A missing "ifshow" reads as 0, which neither case handles, so such a message is
				// ignored.
				int ifShow = msg.getData().getInt("ifshow");
				switch (ifShow) {
					case 1:
						loadingDialog.cancel();
						AlertDialog.Builder builder2 = new AlertDialog.Builder(waterList.this);
						builder2.setMessage(R.string.remote_success);
						builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// After a successful binding, OK closes this activity and every
								// activity below it in the task.
								finishAffinity();
							}
						});
						builder2.show();
						break;
					case 2:
						loadingDialog.cancel();
						builder2 = new AlertDialog.Builder(waterList.this);
						builder2.setMessage(R.string.remote_failure);
						builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
						builder2.show();
						break;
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
}
