/*
 * Runs the settings screen for a connected doser sensor device, where the user can bind it for
 * remote access, start a firmware update, hide its Wi-Fi access point, join home Wi-Fi or reset
 * it. Network work runs on background threads and reports back through messageHandler with an
 * "ifshow" bundle value: 1 for success and 2 for failure. The handler closes the loading dialog
 * and shows the matching alert. Binding takes one of two paths, chosen by
 * doserSensor.stepperVersion[2]: either the HTTP chain postRegDevice, checkRemoteStatus,
 * sendRemoteModeCommand, or DeviceRegistrar followed by a socket command. The device address, id
 * and version come from static fields of doserSensor.
 */
package com.pritavo.doserSensor;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pritavo.deviceUpdate.deviceUpdate;
import com.pritavo.function.homeWifiActivity;
import com.pritavo.function.setWifiActivity;
import com.pritavo.mainController.loadActivity;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.device.StreamUtils;
import app.dosing.AppUtils;
import app.dosing.DeviceRegistrar;
import app.dosing.LoadingDialog;

@SuppressLint("NewApi")
public class setting extends AppCompatActivity {

	/**
	 * The view fields are static, so they belong to the class, and each new instance of this
	 * screen overwrites them in onCreate.
	 */
	public static Button backButton;	
	public static ImageView adjustReturnView;
	/**
	 * Worker threads post their results here. It is assigned at the end of onCreate, and clicks
	 * are only delivered after onCreate returns, so it is set before any thread can use it.
	 */
	Handler messageHandler;
	public static Button bindButton, hideWifiButton, resetButton, homeWifiButton;
	public Button updateButton;
	/**
	 * Shared between the bind flows, which create it, and messageHandler, which cancels it. It can
	 * still be null when the hide-Wi-Fi socket command reports, which is why the handler checks
	 * for null.
	 */
	public static LoadingDialog progressDialog;
	/**
	 * One-shot flag read in onResume. When it is set before this screen resumes, the screen closes
	 * itself.
	 */
	public static boolean pendingFinish;

	public void onCreate(Bundle savedInstanceState) {// oncreat 方法
		super.onCreate(savedInstanceState);

		// The title feature must be requested before setContentView, or the window rejects the
		// request.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		//透明状态栏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		//透明导航栏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		setContentView(R.layout.doser_senser_setting);

		backButton = (Button) findViewById(R.id.sensing_back);
		adjustReturnView = (ImageView) findViewById(R.id.adjust_return);
		resetButton = (Button) findViewById(R.id.reset_button);
		
		bindButton = (Button) findViewById(R.id.yc_button);
		bindButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores the tap while doserSensor.keepOpen is set; the home Wi-Fi button uses
				// the same guard.
				if (doserSensor.keepOpen) {
					return;
				}
				// With no stored username, binding cannot send credentials, so the user is offered
				// the login screen instead.
				if (searchDevices.prefs.getString("pritavo:username", "").equals("")){
					AlertDialog.Builder builder=new AlertDialog.Builder(setting.this);
					builder.setMessage(R.string.nologin);
					builder.setNegativeButton(R.string.cancel, new  DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
					builder.setPositiveButton(R.string.good, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent(setting.this, com.pritavo.mainController.loadActivity.class);
							startActivity(intent);
						}
					});
					builder.show();
					return ;
				}
				// Devices whose third version number is 4 or less are bound over HTTP. Newer ones
				// use DeviceRegistrar and then a socket command, after an extra confirmation
				// dialog.
				if (doserSensor.stepperVersion[2] <= 4) {
					setting.progressDialog = new LoadingDialog(setting.this, R.string.bindding);
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								String result = postRegDevice(searchDevices.prefs.getString("pritavo:username", ""), searchDevices.prefs.getString("pritavo:password", ""),doserSensor.deviceId);

								// The server reply counts as success only when it ends in "work".
								// A reply shorter than four characters makes substring throw, and
								// the catch below turns that into a failure message (ifshow 2),
								// just like a wrong suffix.
								if (result.substring(result.length() - 4).equals("work")) {
									Log.d("httpPost", "");
	                                // On success, checkRemoteStatus itself posts ifshow 1 through
	                                // sendRemoteModeCommand. Any IOException it throws is reported
	                                // by the catch below.
	                                checkRemoteStatus();
								} else {
									Log.d("httpPost", "");
									throw new IOException(result);
								}
							} catch (Exception exception) {
								exception.printStackTrace();
								Log.d("httpPost", "" + exception);
								Message message = new Message();
								Bundle bundle = new Bundle();
								bundle.putInt("ifshow", 2);
								message.setData(bundle);
								messageHandler.sendMessage(message);
							}
						}
					}).start();
				} else {

					AlertDialog.Builder alert= new AlertDialog.Builder(setting.this);
					alert.setMessage(R.string.addremotetip).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							setting.progressDialog = new LoadingDialog(setting.this, R.string.bindding);
							new Thread(new Runnable() {

								@Override
								public void run() {
									try {
										// registerDevice returning false and any exception it
										// throws both end in the same failure message.
										if (DeviceRegistrar.registerDevice(searchDevices.prefs.getString("pritavo:username", ""), searchDevices.prefs.getString("pritavo:password", ""),doserSensor.deviceId)) {
											Log.d("httpPost", "");

											// Points the device at searchDevices.remoteServer on
											// port 6081. sendSocketCommand posts the success or
											// failure result itself.
											String cmd = "SWIFI_set_remote_mode("+searchDevices.remoteServer + ",6081,1)";
                                            sendSocketCommand(doserSensor.openIP, cmd);
										} else {
											Log.d("httpPost", "");
											Message message = new Message();
											Bundle bundle = new Bundle();
											bundle.putInt("ifshow", 2);
											message.setData(bundle);
											messageHandler.sendMessage(message);
										}
									} catch (Exception exception) {
										exception.printStackTrace();
										Log.d("httpPost", "");
										Message message = new Message();
										Bundle bundle = new Bundle();
										bundle.putInt("ifshow", 2);
										message.setData(bundle);
										messageHandler.sendMessage(message);
									}
								}
							}).start();
						}
					}).show();
				}
			}
		});

		updateButton = (Button) findViewById(R.id.update_device);
		updateButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("openIP",doserSensor.openIP);
				// The device id passed to the update screen is a fixed literal, not
				// doserSensor.deviceId.
				intent.putExtra("mDeviceID", "123456789123456789");
				// Passes the whole stepperVersion value, whose third element also drives the bind
				// path choice.
				intent.putExtra("sensingVersion", doserSensor.stepperVersion);
				intent.setClass(setting.this, deviceUpdate.class);
				startActivity(intent);

			}
		});
		
		hideWifiButton=(Button)findViewById(R.id.hidewifi);
		hideWifiButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert= new AlertDialog.Builder(setting.this);
				alert.setTitle(R.string.tip);
				alert.setMessage(R.string.hidewifitip);
				alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {

					}
				} );
				alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								// No loading dialog is created on this path. The handler's null
								// check on progressDialog covers the result message that
								// sendSocketCommand posts, but a dialog left over from an earlier
								// bind would be cancelled.
								sendSocketCommand(doserSensor.openIP, "SWIFI_set_ap_mode(1)");
							}
						}).start();
					}
				} );
				alert.show();
			}
		});
		
		homeWifiButton=(Button)findViewById(R.id.homewifi);
		homeWifiButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (doserSensor.keepOpen) {
					return;
				}
				// The network type is queried separately for each branch: 2 opens setWifiActivity,
				// 3 opens homeWifiActivity with the device address, and any other value shows a
				// dialog saying home Wi-Fi cannot be set.
				if (AppUtils.getNetworkType(setting.this) == 2) {
					Intent intent = new Intent();
					intent.setClass(setting.this, setWifiActivity.class);
					startActivity(intent);
				}else if (AppUtils.getNetworkType(setting.this) == 3){

					Intent intent = new Intent();
					intent.putExtra("openIP",doserSensor.openIP);
					intent.setClass(setting.this, homeWifiActivity.class);
					startActivity(intent);
				}else{
					AlertDialog.Builder alert= new AlertDialog.Builder(setting.this);
					alert.setMessage(R.string.cannot_homewifi).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {

						}
					}).create().show();

				}
			}
		});

		adjustReturnView.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		resetButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				AlertDialog.Builder alert= new AlertDialog.Builder(setting.this);
				alert.setMessage(getResources().getString(R.string.reset_tip));
				alert.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						String deviceId = doserSensor.deviceId;
						// Sends an eight-byte packet through SensorConnection: the characters 'R'
						// and 's' followed by six zero bytes. No result message is posted for it.
						SensorConnection.sendPacket(new byte[] {'R', 's', 0, 0, 0, 0, 0, 0});


					}
				});
				alert.setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				alert.show();

			}
		});

		// Connection type 2 shows only the home Wi-Fi button, 3 shows only the bind button, and
		// anything else hides both.
		if (AppUtils.getConnectionType(this) == 2) {
			bindButton.setVisibility(View.GONE);
			homeWifiButton.setVisibility(View.VISIBLE);
		} else if (AppUtils.getConnectionType(this) == 3) {
			homeWifiButton.setVisibility(View.GONE);
			bindButton.setVisibility(View.VISIBLE);
		} else {
			bindButton.setVisibility(View.GONE);
			homeWifiButton.setVisibility(View.GONE);
		}
		
		// This locale check runs after the connection-type check and sets bindButton's visibility
		// in both branches, so it has the last word over the choice made above.
		Locale l = getResources().getConfiguration().locale;
		String language = l.getLanguage();
		if (language.endsWith("")) {
			bindButton.setVisibility(View.VISIBLE);
		} else {
			bindButton.setVisibility(View.GONE);
		}
		
		messageHandler = new Handler() {
			public void handleMessage(Message message) {
				super.handleMessage(message);
				Bundle bundle = message.getData();
				int num = bundle.getInt("ifshow");
				// Value 1 shows the success alert, whose OK button calls finishAffinity and closes
				// this activity together with those below it in the same task. Value 2 shows the
				// failure alert. A missing key reads as 0 and does nothing.
				if (num == 1) {
					if (setting.progressDialog != null) {
						setting.progressDialog.cancel();
					}
					AlertDialog.Builder alert= new AlertDialog.Builder(setting.this);
					alert.setMessage(R.string.remote_success);
					alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							setting.this.finishAffinity();
						}
					});
					alert.show();

				} else if (num == 2) {
					if (setting.progressDialog != null) {
						setting.progressDialog.cancel();
					}

					AlertDialog.Builder alert= new AlertDialog.Builder(setting.this);
					alert.setMessage(R.string.remote_failure);
					alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {

						}
					});
					alert.show();


				}

			}
		};
	}

	/**
	 * Posts a URL-encoded form to the registration endpoint and returns the response body as text.
	 * On any status other than 200 it returns the fixed string "kkkkkk"; its last four characters
	 * are not "work", so the caller treats it as failure.
	 */
	public static String postRegDevice(String name, String pw, String deviceid) throws IOException {
		String path = "https://www.dosing.example/function/regDevice.php";
		String baoe = "u="+URLEncoder.encode(name, "UTF-8");
		String baoe2 ="&p="+URLEncoder.encode(pw, "UTF-8");
		// The device id is added without URL encoding, unlike the username and password, and the
		// "t" field is sent empty.
		String baoe3 ="&d="+deviceid;
		String baoe4 ="&t=";
		String req = baoe+baoe2+baoe3+baoe4;

		byte[] data = req.getBytes("UTF-8");
		URL url = new URL(path);
		HttpURLConnection http = (HttpURLConnection) url.openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true); // url
		http.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		// Content-Length is the UTF-8 byte count of the body, not its character count; the two
		// differ when encoded text contains non-ASCII bytes.
		http.setRequestProperty("Content-Length", String.valueOf(data.length));
		http.setConnectTimeout(5 * 1000); // 5000
		OutputStream outStream = http.getOutputStream();
		outStream.write(data);
		outStream.flush();
		outStream.close();
		String result="";
		Log.d("HttpURLConnection", "askData2收到了" + "getResponseCode=" + http.getResponseCode());
		if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {

			InputStream response = http.getInputStream();
			result = new String(StreamUtils.readBytes(response), "UTF-8");
			Log.d("httpPost", "HttpPost方式请求成功，返回数据如下=" + result);

			int len=result.length();
			Log.d("httpPost", ""+len);
		}else {
			Log.d("httpPost", "HttpPost方式请求失败" );
			result="kkkkkk";
		}
		return result;
	}


	/**
	 * Returns true when the text contains a capital V, one digit, a dot and two digits. For
	 * example, "ver=V2.05" matches, while "V2.5" and "V12.34" do not.
	 */
	public static Boolean findMatch(String text) {
		String str = text;
		String regex = "V[0-9]\\.[0-9]{2}";
		Pattern pattern = Pattern.compile(regex);
		Matcher ma = pattern.matcher(str);
		if (ma.find()) {
			Log.d("httpPost", ""+ma.group(0));
			return true;
		}
		return false;
	}

	/**
	 * Posts a client-mode configuration to the device's local web form. On HTTP 200 it posts
	 * success (ifshow 1); any other status throws an IOException carrying that status code.
	 */
	public void sendRemoteModeCommand()throws IOException {
		String str = "http://" + doserSensor.openIP + "/goform/ser2netconfigAT";
		String reqstr = "mode=client&remoteip=203.0.113.10&remoteport=8081&net_commit=1&reconn=1";
		byte[] data = reqstr.getBytes("UTF-8");
		URL remoteUrl = new URL(str);
		HttpURLConnection http = (HttpURLConnection) remoteUrl.openConnection(); // 生成一个http连接
		http.setRequestMethod("POST");// 请求方式为方法
		http.setDoOutput(true); // 使用URL连接进行输出
		http.setRequestProperty("Content-Type","application/x-javascript; charset=" + "UTF-8");// 设置连接请求信息
		http.setRequestProperty("Host", doserSensor.openIP);
		http.setRequestProperty("Content-Length", String.valueOf(data.length));
		http.setRequestProperty("Connection", "keep-alive");
		// Uses a fixed Basic Authorization header; checkRemoteStatus sends the same one.
		http.setRequestProperty("Authorization", "Basic YWRtaW46YWRtaW4=");
		http.setConnectTimeout(5 * 1000); // 5000
		OutputStream outStream = http.getOutputStream();
		outStream.write(data);
		outStream.flush();
		outStream.close();
		System.out.println(http.getResponseCode()); // 返回运行结果
		if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
			InputStream response = http.getInputStream();
			String result = new String(StreamUtils.readBytes(response), "UTF-8");
			Log.d("httpPost", "加入远程成功="+ result);

			Message message = new Message();

			Bundle bundle = new Bundle();

			bundle.putInt("ifshow", 1);

			message.setData(bundle);

			messageHandler.sendMessage(message);

		} else {
			throw new IOException("" + http.getResponseCode());
		}

	}

	/**
	 * Queries the device for its version and remote IP. Only when the status is 200 and the reply
	 * contains a version like "V1.23" does it go on to sendRemoteModeCommand. Otherwise it throws
	 * an IOException holding the status code, even when that code is 200.
	 */
	public void checkRemoteStatus()throws IOException {
		String str = "http://" + doserSensor.openIP + "/goform/ser2netconfigAT";
		String reqstr = "ver=?&remoteip=?";
		byte[] data = reqstr.getBytes("UTF-8");
		URL url = new URL(str);
		HttpURLConnection http = (HttpURLConnection) url.openConnection(); // 生成一个http连接
		http.setRequestMethod("POST");// 请求方式为方法
		http.setDoOutput(true); // 使用URL连接进行输出
		http.setRequestProperty("Content-Type",
				"application/x-javascript; charset=" + "UTF-8");// 设置连接请求信息
		http.setRequestProperty("Host", doserSensor.openIP);
		http.setRequestProperty("Content-Length", String.valueOf(data.length));
		http.setRequestProperty("Connection", "keep-alive");
		http.setRequestProperty("Authorization", "Basic YWRtaW46YWRtaW4=");
		http.setConnectTimeout(5 * 1000); // 5000
		OutputStream outStream = http.getOutputStream();
		outStream.write(data);
		outStream.flush();
		outStream.close();
		System.out.println(http.getResponseCode()); // 返回运行结果
		Log.d("httpPost", "HttpURLConnection收到了=" + http.getResponseCode());
		if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
			InputStream response = http.getInputStream();
			String result = new String(StreamUtils.readBytes(response), "UTF-8");
			Log.d("httpPost", "HttpURLConnection收到了result=" + result);
			if (findMatch(result)) {
				sendRemoteModeCommand();
				return;
			}
		}
		throw new IOException("" + http.getResponseCode());
	}
	
	/**
	 * Always starts its own thread, even when called from a worker thread. It connects to port
	 * 8080 and writes the command as one line. It reports success as soon as the write is flushed,
	 * without reading any reply, and reports failure only on IOException.
	 */
	public void sendSocketCommand(final String stationIP,final String cmd) {
		new Thread() {
			public void run() {
				try {
					Socket socket = new Socket(stationIP,8080);
					OutputStream outputStream = socket.getOutputStream();
					PrintWriter printWriter = new PrintWriter(outputStream);
					printWriter.println(cmd);
					printWriter.flush();
					Message message = new Message();

					Bundle bundle = new Bundle();

					bundle.putInt("ifshow", 1);

					message.setData(bundle);

					messageHandler.sendMessage(message);

				} catch (IOException e) {
					e.printStackTrace();

					Message message = new Message();

					Bundle bundle = new Bundle();

					bundle.putInt("ifshow", 2);

					message.setData(bundle);

					messageHandler.sendMessage(message);

				}
			}
		}.start();
	}

	
	

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	

	@Override
	protected void onStop() {
		super.onStop();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before finish so that it fires only once and does not close a later
		// instance of this screen.
		if (setting.pendingFinish) {
			setting.pendingFinish = false;
			finish();
		}

	}




}
