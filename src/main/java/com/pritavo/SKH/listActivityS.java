/*
 * Shows the menu screen for one connected device. It fills the version labels, and wires each icon
 * either to open a sub-screen or to send a short command frame through SKH.tcpClient. Shared state
 * lives in static fields of SKH (deviceId, deviceIp, version, tcpClient, currentPage) and in
 * searchDevices.prefs, whose "pritavo:username" value gates the tester-only controls. onCreate
 * calls initViews before writing the version labels, and builds messageHandler, through which the
 * binding worker thread hands dialogs back to the main thread. Binding registers the device for
 * the stored account, then sends a frame holding the two strings the user typed.
 */
package com.pritavo.SKH;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.dosing.DeviceRegistrar;
import app.dosing.LoadingDialog;

import com.pritavo.Sensing.sensing;
import com.pritavo.deviceUpdate.deviceUpdate;
import com.pritavo.mainController.loadActivity;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import com.android.volley.RequestQueue;

import com.android.volley.toolbox.Volley;

@TargetApi(13)
public class listActivityS extends AppCompatActivity {
	public static byte[][] byteTable = new byte[4][3];
	public static CheckBox[] checkBoxes = new CheckBox[4];


	/**
	 * moveContent is the panel that animateMoveContent slides into view. advancedBtnLayout and
	 * testBtnLayout are hidden unless the stored username is "tester".
	 */
	private static LinearLayout moveContent,advancedBtnLayout,testBtnLayout;
	public static TextView hardwareVersionText,sensingVersionText;
	private TextView deleteButton;
	private ImageView cameraButton,withButton,safetySettingButton,thoughtButton,sleepButton,musicButton;


	/**
	 * A new loadingDialog is created each time binding is confirmed, and it is cancelled on the
	 * exit paths of the binding thread and in messageHandler.
	 */
	public static LoadingDialog loadingDialog;
	public static RequestQueue sessionManager;
	public static LayoutInflater layoutInflater;
	public static Context activityContext;
	/**
	 * Assigned at the end of onCreate with the no-argument Handler constructor, so it runs on the
	 * main thread's looper. Worker threads post dialogs here because views may only be shown from
	 * that thread.
	 */
	static Handler messageHandler;





	/**
	 * Looks up every view, hides the tester rows and attaches all click listeners. It must run
	 * after setContentView, or findViewById returns null.
	 */
	private void initViews()
	{
		hardwareVersionText = (TextView) findViewById(R.id.hver_tv);
		sensingVersionText = (TextView) findViewById(R.id.sver_tv);
		cameraButton = (ImageView) findViewById(R.id.button_composer_camera);
		withButton = (ImageView) findViewById(R.id.button_composer_with);
		safetySettingButton = (ImageView) findViewById(R.id.safe_worning_setting);
		thoughtButton = (ImageView) findViewById(R.id.button_composer_thought);
		musicButton = (ImageView) findViewById(R.id.button_composer_music);
		sleepButton = (ImageView) findViewById(R.id.button_composer_sleep);
		deleteButton = (TextView) findViewById(R.id.button_friends_delete);
		moveContent = (LinearLayout) findViewById(R.id.move_content);
		advancedBtnLayout = (LinearLayout) findViewById(R.id.advanced_btn_layout);
		testBtnLayout = (LinearLayout) findViewById(R.id.test_btn_layout);


		// The empty default means that having no stored username also hides both layouts.
		if (!searchDevices.prefs.getString("pritavo:username", "").equals("tester")){
			advancedBtnLayout.setVisibility(View.GONE);
			testBtnLayout.setVisibility(View.GONE);
		}

		//返回主页面
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				listActivityS.this.finish();
				
			}
		});

		
		cameraButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				// Copies the 3 by 24 grid of SKH.pointHoursOn into SKH.pointHoursOff element by
				// element before the timer screen opens.
				for (byte i = 0; i < 3; i++)
				{
					for (byte j = 0; j < 24; j++)
					{
						SKH.pointHoursOff[i][j] = SKH.pointHoursOn[i][j];
					}
				}

				Intent intent = new Intent();
				intent.setClass(listActivityS.this, timerActivityS.class);
				startActivity(intent);
			}
		});
		

		
		withButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(listActivityS.this, manual.class);
				startActivity(intent);
			}
		});
		
		safetySettingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(listActivityS.this, safetyActivitys.class);
				startActivity(intent);
			}
		});


		musicButton .setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (searchDevices.prefs.getString("pritavo:username", "").equals("tester")) {
					final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(listActivityS.this);
					builder.setMessage("初始化所有数据？");
					builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String currentDeviceId = SKH.deviceId;
							byte[] sendFrame = new byte[]{};
							TcpClient.sendPacket(sendFrame);

						}
					});
				}
				return false;
			}
		});
		
		// A short tap opens a three-item menu: debug, firmware update and reboot.
		musicButton .setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				final String[] sheshizhong = { getString(R.string.skh_debug), getString(R.string.skh_update), getString(R.string.skh_reboot) };
                new androidx.appcompat.app.AlertDialog.Builder(listActivityS.this)
						.setItems(
								sheshizhong,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// which is the index into sheshizhong, so 0 is debug, 1 is update
								// and 2 is reboot.
								switch (which) {
									//调试模式
									case 0:
										// For users other than "tester", choosing debug does
										// nothing. For a tester, map opens and the CHKM frame is
										// sent right after startActivity returns.
										if (searchDevices.prefs.getString("pritavo:username", "").equals("tester")){
											//跳转
											Intent intent = new Intent();
											intent.setClass(listActivityS.this, map.class);
											listActivityS.this.startActivity(intent);
											byte[] testTable = new byte[]{'C', 'H', 'K', 'M'};
											SKH.tcpClient.sendFrame(testTable, 5);}
										break;
									//升级固件
									case 1:
										//跳转
										Intent intent = new Intent();
										// The update screen receives the device IP, the device id
										// and a fresh four-byte copy of SKH.version under the key
										// "sensingVersion".
										intent.putExtra("openIP", SKH.deviceIp);
										intent.putExtra("mDeviceID", SKH.deviceId);
										byte[] versionTable = new byte[4];
										versionTable[0] = SKH.version[0];
										versionTable[1] = SKH.version[1];
										versionTable[2] = SKH.version[2];
										versionTable[3] = SKH.version[3];
										intent.putExtra("sensingVersion",versionTable);
										intent.setClass(listActivityS.this, deviceUpdate.class);
										listActivityS.this.startActivity(intent);
										break;

									// Reboot asks for confirmation first, and only the OK button
									// sends the RST frame.
									case 2:
										new androidx.appcompat.app.AlertDialog.Builder(
												listActivityS.this)
												.setMessage(getResources()
														.getString(R.string.reset_tip))
												.setPositiveButton(getResources()
																.getString(R.string.ok),
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																// 发送重新启动
																byte[] keys = {(byte) 'R', (byte) 'S',(byte)'T' };
																SKH.tcpClient.sendFrame(keys, 5);
															}
														})
												.setNegativeButton(getResources().getString(R.string.cancel),
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																dialog.cancel();
															}
														}).show();


										break;

								}
							}
						}).show();

			}
		});


		// A long press asks for confirmation, then sends the RFL frame.
		musicButton.setOnLongClickListener(new View.OnLongClickListener()
		{
			public boolean onLongClick(View arg0)
			{
				new androidx.appcompat.app.AlertDialog.Builder(listActivityS.this)
						.setMessage(" 复位 FLASH?")
						.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								byte[] sendBuf = new byte[]{'R', 'F', 'L'};
								SKH.tcpClient.sendFrame(sendBuf, 5);
							}
						})
						.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.cancel();
							}
						})
						.show();
				// Returning false leaves the long press unconsumed, so the tap menu above can also
				// open when the finger lifts.
				return false;
			}
		});

		
		thoughtButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				layoutInflater = getLayoutInflater();
				Intent intent = new Intent();
				intent.setClass(listActivityS.this, testValue.class);
				startActivity(intent);



			}
		});
		
		sleepButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				// With no stored username, the dialog offers to open loadActivity instead of
				// binding.
				if (searchDevices.prefs.getString("pritavo:username", "").equals("")) {
					androidx.appcompat.app.AlertDialog.Builder mDialog = new androidx.appcompat.app.AlertDialog.Builder(listActivityS.this);
					mDialog.setMessage(R.string.nologin);
					mDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					mDialog.setPositiveButton(R.string.good, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(listActivityS.this, loadActivity.class);
							startActivity(intent);
						}
					});
					mDialog.show();
				}
				else if(SKH.deviceId.length()!=24)
				{
					// A device id of any length other than 24 ends the tap with no dialog or
					// message.
					return;
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(listActivityS.this);
					final EditText inputText1 = new EditText(listActivityS.this);
					final EditText inputText2 = new EditText(listActivityS.this);
					final TextView t = new TextView(listActivityS.this);
					final LinearLayout editLayout = new LinearLayout(listActivityS.this);
					editLayout.setOrientation(LinearLayout.VERTICAL);

					// The first field is pre-filled with the SSID of the current Wi-Fi connection,
					// and the second field starts empty.
					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiinfo = wifiManager.getConnectionInfo();

					Log.d("SSID------", wifiinfo.getSSID());
					t.setText("请输入家庭网络");
					inputText1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					// getSSID returns the name wrapped in double quotes, so "Home" with quotes
					// becomes Home without them.
					inputText1.setText(wifiinfo.getSSID().replace("\"", ""));
					inputText1.setTextColor(0xff03a9f4);
					inputText2.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					inputText2.setText("");
					inputText2.setTextColor(0xff03a9f4);
					editLayout.addView(t);
					editLayout.addView(inputText1);
					editLayout.addView(inputText2);
					builder.setView(editLayout);

					// Focus goes to the empty second field because the first one is usually
					// already filled.
					inputText2.requestFocus();

					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});

					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface, int i) {

							loadingDialog = new LoadingDialog(listActivityS.this, R.string.bindding);
							final String str1, str2;
							// The text is read on the main thread, and only the byte arrays are
							// captured by the worker thread below.
							str1 = inputText1.getText().toString();
							str2 = inputText2.getText().toString();
							final byte[] stra2bytes = str1.getBytes();
							final byte[] strb2bytes = str2.getBytes();
							//网络绑定
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										// Registration uses the stored username and password with
										// SKH.deviceId. It runs on a worker thread, and its
										// boolean result picks the success or failure branch.
										if (DeviceRegistrar.registerDevice(searchDevices.prefs.getString("pritavo:username", ""), searchDevices.prefs.getString("pritavo:password", ""), SKH.deviceId)) {
											// An empty first field means the device is only
											// registered: the success dialog is posted and no
											// frame is sent.
											if(stra2bytes.length==0){
												androidx.appcompat.app.AlertDialog.Builder mDialog = new androidx.appcompat.app.AlertDialog.Builder(listActivityS.this);
												mDialog.setMessage(R.string.remote_success);
												mDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {

													}
												});
												messageHandler.post(mDialog::show);
												return;
											}

											try {
												// Inputs of a and b bytes fill positions 0 to
												// 23+a+b. For example, a=8 and b=10 end at index 41,
												// and the rest stays zero. If a+b is more than 76,
												// arraycopy throws, and the catch below shows the
												// failure dialog.
												byte[] sendBuf =new byte[100];
												byte[] head=new byte[]{0x4A, 0x52, 0x48, 0x0E};
												// Each length is stored as a single byte, ahead of
												// its string.
												byte[] sendAhead=new byte[]{(byte) stra2bytes.length};
												byte[] sendBhead=new byte[]{(byte) strb2bytes.length};

												// Frame layout: 4-byte header, 14-byte field, "6066", length + first input, length + second input
												System.arraycopy(head, 0, sendBuf, 0, 4);
												System.arraycopy("203.0.113.0250".getBytes(), 0, sendBuf, 4, 14);
												System.arraycopy("6066".getBytes(), 0, sendBuf, 18, 4);
												System.arraycopy(sendAhead, 0, sendBuf, 22, 1);
												System.arraycopy(stra2bytes, 0, sendBuf, 23, stra2bytes.length);
												System.arraycopy(sendBhead, 0, sendBuf, 23 + stra2bytes.length, 1);
												System.arraycopy(strb2bytes, 0, sendBuf, 24 + stra2bytes.length, strb2bytes.length);


												// over BLE during a BLE session, else over TCP
												SKH.tcpClient.sendFrame(sendBuf, 5);

												// The message with ifshow=1 makes messageHandler
												// show a success dialog whose OK button calls
												// finishAffinity. A second success dialog is also
												// posted below.
												loadingDialog.cancel();
												Message userMsg = new Message();
												Bundle userData = new Bundle();
												userData.putInt("ifshow", 1);
												userMsg.setData(userData);
												messageHandler.sendMessage(userMsg);

												loadingDialog.cancel();
												androidx.appcompat.app.AlertDialog.Builder mDialog = new androidx.appcompat.app.AlertDialog.Builder(listActivityS.this);
												mDialog.setMessage(R.string.remote_success);
												mDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {

													}
												});
												messageHandler.post(mDialog::show);

											} catch (Exception e) {
												// Any exception while building or sending the frame
												// shows the failure dialog.
												e.printStackTrace();
												Log.d("httpPost", "" + e);
												loadingDialog.cancel();
												androidx.appcompat.app.AlertDialog.Builder mDialog = new androidx.appcompat.app.AlertDialog.Builder(listActivityS.this);
												mDialog.setMessage(R.string.remote_failure);
												mDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {

													}
												});
												messageHandler.post(mDialog::show);
											}
										} else {
											// A false result from registration posts the failure
											// dialog.
											Log.d("httpPost", "");
											androidx.appcompat.app.AlertDialog.Builder mDialog = new androidx.appcompat.app.AlertDialog.Builder(listActivityS.this);
											mDialog.setMessage(R.string.remote_failure);
											mDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {

												}
											});
											messageHandler.post(mDialog::show);
											loadingDialog.cancel();
										}
									} catch (Exception e) {
										// This outer catch covers exceptions thrown by
										// registerDevice itself.
										e.printStackTrace();
										Log.d("httpPost", "" + e);
										androidx.appcompat.app.AlertDialog.Builder mDialog = new androidx.appcompat.app.AlertDialog.Builder(listActivityS.this);
										mDialog.setMessage(R.string.remote_failure);
										mDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {

											}
										});
										messageHandler.post(mDialog::show);
										loadingDialog.cancel();
									}
								}
							}).start();
						}
					});
					builder.create().show();
				}



			}
		});
	}
	
	/**
	 * true slides moveContent up from 2000 px below its place to 0 over 400 ms. false slides it
	 * back down over 200 ms. Both use an accelerate-decelerate curve.
	 */
	private void animateMoveContent(Boolean flag){
		if (flag){
			ObjectAnimator moveAnim=ObjectAnimator.ofFloat(moveContent,"translationY",2000,0);
			AnimatorSet set = new AnimatorSet();
			set.setDuration(400);
			set.playTogether(moveAnim);
			set.setInterpolator(new AccelerateDecelerateInterpolator());
			set.start();
		}else {
			ObjectAnimator moveAnim=ObjectAnimator.ofFloat(moveContent,"translationY",0,2000);
			AnimatorSet set = new AnimatorSet();
			set.setDuration(200);
			set.playTogether(moveAnim);
			set.setInterpolator(new AccelerateDecelerateInterpolator());
			set.start();
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.skh_mylist);
		sessionManager = Volley.newRequestQueue(this);
		initViews();
		//获取版本
		hardwareVersionText.setText(SKH.version[0] + "." + SKH.version[1] + "." + SKH.version[2] + "."+ SKH.version[3] );
		try {
			// The second label shows this app's versionName. If the package lookup fails, the
			// label keeps its layout text.
			sensingVersionText.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		activityContext = this; 
		// Marks this screen as the current page in shared SKH state.
		SKH.currentPage = "list";
		animateMoveContent(true);

		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		
		messageHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				Bundle showBundle = msg.getData();
				// A message without the "ifshow" key reads as 0 and matches no branch, so nothing
				// is shown.
				int showFlag = showBundle.getInt("ifshow");
				if (showFlag == 1)
				{
					// Flag 1 shows success, and its OK button closes this activity together with
					// the activities below it in the same task.
					loadingDialog.cancel();
					androidx.appcompat.app.AlertDialog.Builder mDialog = new androidx.appcompat.app.AlertDialog.Builder(listActivityS.this);
					mDialog.setMessage(R.string.remote_success);
					mDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface p1, int p2)
							{
								listActivityS.this.finishAffinity();
							}

						});
					mDialog.show();
				}
				else if (showFlag == 2)
				{
					// Flag 2 shows the failure dialog with an OK button that does nothing.
					loadingDialog.cancel();
					androidx.appcompat.app.AlertDialog.Builder mDialog = new androidx.appcompat.app.AlertDialog.Builder(listActivityS.this);
					mDialog.setMessage(R.string.remote_failure);
					mDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface p1, int p2)
							{
							}
						});
					mDialog.show();
				}
				else if (showFlag == 5){
					// Flag 5 shows a dialog with only an OK button and no message.
					androidx.appcompat.app.AlertDialog.Builder mDialog = new androidx.appcompat.app.AlertDialog.Builder(listActivityS.this);
					mDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					mDialog.show();
				}
			}
		};
	}
	
	@Override
	protected void onResume() {
		// Setting currentPage again here means it reads "list" whenever this screen returns to the
		// front, not only after onCreate.
		SKH.currentPage = "list";
		super.onResume();
	}



	@Override
	protected void onStop() {
		super.onStop();
	}
}
