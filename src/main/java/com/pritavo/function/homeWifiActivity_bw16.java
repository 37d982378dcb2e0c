/*
 * Lets the user pick or type a Wi-Fi SSID and password and pushes them to a device over whichever
 * link is active: a BLE session when BleController.sessionActive is set, otherwise TcpClient. The
 * scan button sends a text command over TCP, and the list shows searchDevices.ssidList again when
 * wifiHandler receives code 1. Submitting the form runs a chain of dialogs that registers the
 * device on a worker thread, sends a framed binary packet and reports the outcome through
 * resultHandler. onCreate must run first, since it creates both handlers and the views that the
 * listeners and the adapter use.
 */
package com.pritavo.function;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pritavo.SKH.SKH;
import com.pritavo.SKH.TcpClient;
import com.pritavo.mainController.loadActivity;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import app.bluetooth.BleController;
import app.dosing.DeviceRegistrar;
import app.dosing.LoadingDialog;

/*
 * 搜索wifi
 */
@SuppressLint("NewApi")
public class homeWifiActivity_bw16 extends AppCompatActivity {
	private Button scanButton = null;
	/**
	 * Static so the nested adapter and the click listeners can reach them; onCreate assigns them,
	 * and tapping a list row writes that row's SSID into ssidInput.
	 */
	public static EditText ssidInput = null, pwdInput = null;
	/**
	 * Set to this activity in onCreate; used for the toasts and for the loading dialog that
	 * resultHandler code 3 opens.
	 */
	public static Context appContext = null;

	private RecyclerView wifiListView = null;
	private RecyclerView.LayoutManager layoutManager = null;
	private RecyclerView.Adapter wifiAdapter = null;
	private static ProgressBar progressBar;
	/**
	 * Built in onCreate on the main thread with the no-argument Handler constructor, so messages
	 * posted from any thread are handled on the main thread.
	 */
	public static Handler wifiHandler = null;

	/**
	 * Receives the worker thread's binding outcome as an "ifshow" code, so result dialogs are
	 * shown from the main thread.
	 */
	static Handler resultHandler = null;

	/**
	 * A new instance is created before each bind attempt and by code 3; cancel calls reach
	 * whichever instance was assigned last.
	 */
	public static LoadingDialog progressDialog = null;

	public static AlphaAnimation fadeAnimation = null;

	public static TcpClient skhChannel = null;

	/**
	 * Filled from the launching intent in onCreate; deviceId is the id passed to DeviceRegistrar
	 * during binding.
	 */
	String beforeSettingView = "", openIp, deviceId;

	/**
	 * Frames data as a 4-byte header whose last byte is the data length, then the data, then a
	 * 3-byte trailer. For the 100-byte bind payload the packet is 4 + 100 + 3 = 107 bytes and the
	 * length byte is 100; a data length above 127 wraps to a negative byte value.
	 */
	public byte[] buildPacket(byte[] data, int command) {
		byte[] fixedPrefix = new byte[]{0x01, (byte) 0xFE, 0x68, (byte) data.length};

        byte[] fixedSuffix = new byte[]{0x67, (byte) 0xFD, 0x02};

		byte[] packet = new byte[fixedPrefix.length + data.length + fixedSuffix.length];

		System.arraycopy(fixedPrefix, 0, packet, 0, fixedPrefix.length);

		System.arraycopy(data, 0, packet, fixedPrefix.length, data.length);

		System.arraycopy(fixedSuffix, 0, packet, fixedPrefix.length + data.length, fixedSuffix.length);

		return packet;
	}

	/**
	 * Sends a text command as default-charset bytes: over BLE on a new thread when a session is
	 * active, where nothing is sent if bleManager is null, and otherwise through
	 * TcpClient.sendAsync.
	 */
	public void sendCommand(String ip, final String command) {
		//判断是蓝牙还是WiFi
		if (BleController.sessionActive) {
			new Thread(new Runnable() {

				@Override
				public void run() {
                    if (BleController.bleManager!=null) {
						BleController.bleManager.write(command.getBytes());
					}
				}
			}).start();
		} else {
			TcpClient.sendAsync(command.getBytes());
		}
	}

	/**
	 * Shows a confirm prompt, then either a log-in prompt that opens loadActivity when no username
	 * is stored, or a tip whose OK starts binding. Binding runs on a worker thread and ends by
	 * posting one "ifshow" code to resultHandler: 1 once the packet has been handed to the link, 0
	 * if building or sending it throws, and 2 if registration returns false or throws.
	 */
	public void showBindDialog(Context context, final String ssid, final String password) {
		// 先弹出确认提示框
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.mskey);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog.Builder nextBuilder;
				// An empty stored username means no account is logged in, so registration cannot
				// run.
				if (searchDevices.prefs.getString("pritavo:username", "").equals("")) {
					nextBuilder = new AlertDialog.Builder(homeWifiActivity_bw16.this);
					nextBuilder.setMessage(R.string.nologin);

					nextBuilder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener(){

								public void onClick(DialogInterface dialog, int id) {

								}
							});

					nextBuilder.setPositiveButton(R.string.good,new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(homeWifiActivity_bw16.this, loadActivity.class);
									startActivity(intent);

								}
							});
				} else {
					nextBuilder = new AlertDialog.Builder(homeWifiActivity_bw16.this);
					nextBuilder.setMessage(R.string.addremotetip);

					nextBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Shown before the thread starts; each outcome below either cancels it
							// directly or posts code 2, which cancels it.
							progressDialog = new LoadingDialog(homeWifiActivity_bw16.this, R.string.bindding);
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
                                        boolean boolrc;
										// A network call, which is why this block runs off the
										// main thread; the stored account credentials tie deviceId
										// to that account.
										boolrc = DeviceRegistrar.registerDevice(searchDevices.prefs.getString("pritavo:username", ""), searchDevices.prefs.getString("pritavo:password", ""), deviceId);
										Message msg;
										Bundle b;// 存放数据
										if (boolrc) {
											try {
												//设置远程服务器地址和端口号
												//设置WiFi名称和密码
												byte[] sbBuffUser = ssid.getBytes();
												byte[] sbBuffPwd = password.getBytes();

												// The form never passes an empty trimmed SSID; if
												// another caller does, the thread returns here
												// without cancelling the loading dialog or posting
												// any result.
												if (sbBuffUser.length == 0) {
													return;
												}
												// 组建发送包
                                                byte[] payload = new byte[100];
                                                // Payload layout: the 4-byte opcode, the domain
                                                // string bytes, the port string bytes, one SSID
                                                // length byte, the SSID, one password length byte,
                                                // then the password; unused tail bytes stay zero.
                                                // With a 4-byte SSID, userIndex is 4 + domain.length
                                                // + 4 + 1, and the password length byte comes 4
                                                // bytes later. If all of this exceeds 100 bytes,
                                                // arraycopy throws and the catch below posts code 0.
                                                byte[] opcode = new byte[]{0x4A, 0x52, 0x48, 0x0E};
                                                byte[] domain = "203.0.113.0250".getBytes();
                                                byte[] port = "6066".getBytes();
                                                byte[] userLen = new byte[]{(byte) sbBuffUser.length};
                                                byte[] passwordLen = new byte[]{(byte) sbBuffPwd.length};
                                                System.arraycopy(opcode, 0, payload, 0, opcode.length);
                                                System.arraycopy(domain, 0, payload, opcode.length, domain.length);
                                                System.arraycopy(port, 0, payload, opcode.length + domain.length, port.length);
                                                System.arraycopy(userLen, 0, payload, opcode.length + domain.length + port.length, userLen.length);
                                                int userIndex = opcode.length + domain.length + port.length + userLen.length;
                                                System.arraycopy(sbBuffUser, 0, payload, userIndex, sbBuffUser.length);
                                                int pwdIndex = userIndex + sbBuffUser.length;
                                                System.arraycopy(passwordLen, 0, payload, pwdIndex, passwordLen.length);
                                                pwdIndex += passwordLen.length;
                                                System.arraycopy(sbBuffPwd, 0, payload, pwdIndex, sbBuffPwd.length);
                                                // Sends over TCP unless a BLE session is active;
                                                // with an active session but no bleManager nothing
                                                // is sent, yet code 1 is still posted.
                                                if (!BleController.sessionActive) {
                                                    TcpClient.sendAsync(buildPacket(payload, 0x05));
                                                } else if (BleController.bleManager != null) {
												    BleController.bleManager.write(buildPacket(payload, 0x05));
                                                }

												progressDialog.cancel();

												msg = new Message();
												b = new Bundle();// 存放数据
												b.putInt("ifshow", 1);
												msg.setData(b);
												resultHandler.sendMessage(msg);
											} catch (Exception e) {
												// Reached only after registration has succeeded,
												// when building or sending the packet throws.
												e.printStackTrace();
												Log.d("httpPost", "加入远程失败" + e);

												progressDialog.cancel();

												msg = new Message();
												b = new Bundle();// 存放数据
												b.putInt("ifshow", 0);
												msg.setData(b);
												resultHandler.sendMessage(msg);
											}

										} else {
											Log.d("httpPost", "绑定失败");
											msg = new Message();
											b = new Bundle();// 存放数据
											b.putInt("ifshow", 2);
											msg.setData(b);
											resultHandler.sendMessage(msg);
										}
									} catch (Exception e) {
										// Registration threw; this is reported with the same code
										// as a refused registration.
										e.printStackTrace();
										Log.d("httpPost", "绑定失败2");
										Message msg = new Message();
										Bundle b = new Bundle();// 存放数据
										b.putInt("ifshow", 2);
										msg.setData(b);
										resultHandler.sendMessage(msg);
									}
								}
							}).start();
						}
					});

				}

				nextBuilder.show();


			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// cancel
			}
		});

		// 创建并且显示出提示框
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		super.setContentView(R.layout.setwifi_main);

		Intent intent = getIntent();
		// The intent has to carry beforeSettingView: a missing extra is null, and the equals call
		// below then throws.
		openIp = intent.getStringExtra("openIP");
		deviceId = intent.getStringExtra("deviceIDString");
		beforeSettingView = intent.getStringExtra("beforeSettingView");
		// Only an "SKH" caller sets skhChannel from SKH.tcpClient.
		if (beforeSettingView.equals("SKH")) {
			skhChannel = SKH.tcpClient;
		}

		scanButton = (Button) findViewById(R.id.butscan);
		ssidInput = (EditText) super.findViewById(R.id.ssid);
		pwdInput = (EditText) super.findViewById(R.id.pwd);
		progressBar = (ProgressBar) super.findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.GONE);
		Button but_psot = (Button) super.findViewById(R.id.but_psot);
		ImageView imageView = (ImageView) super.findViewById(R.id.setwifi_return);
		pwdInput.setFocusable(true);
		pwdInput.setFocusableInTouchMode(true);
		// Gives the password field the initial focus, which onTouchEvent relies on when it reads
		// getCurrentFocus.
		pwdInput.requestFocus();

		appContext = this;

		fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeAnimation.setDuration(500);

		wifiListView = (RecyclerView) findViewById(R.id.wifilist_view);
		wifiListView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		wifiListView.setLayoutManager(layoutManager);
		wifiAdapter = new WifiListAdapter();
		wifiListView.setAdapter(wifiAdapter);

		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Scanning runs only over TCP; with a BLE session active the button does nothing.
				// Code 3 shows the progress bar until a code 1 or 2 arrives.
				if (!BleController.sessionActive) {
					sendCommand(openIp, "SWIFI_wifi_scan()");
					Message msg = new Message();
					Bundle b = new Bundle();// 存放数据
					b.putInt("wifi", 3);
					msg.setData(b);
					wifiHandler.sendMessage(msg);
				}
			}
		});

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				homeWifiActivity_bw16.this.finish();
			}
		});

		but_psot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields are trimmed before the checks, so input made only of whitespace
				// counts as empty, and leading or trailing spaces never reach the device.
				String sbBuffUser = ssidInput.getText().toString().trim();
				String sbBuffPwd = pwdInput.getText().toString().trim();

				if (sbBuffUser.equals("")) {
					Toast.makeText(appContext, homeWifiActivity_bw16.this.getResources().getString(R.string.choose_net),
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (sbBuffPwd.equals("")) {
					Toast.makeText(appContext, homeWifiActivity_bw16.this.getResources().getString(R.string.input_key),
							Toast.LENGTH_SHORT).show();
					return;
				}
				showBindDialog(homeWifiActivity_bw16.this, sbBuffUser, sbBuffPwd);
			}
		});

		// Handles "ifshow" codes: 1 shows success, 0 shows failure, 2 closes the binding dialog,
		// and 3 opens the joining dialog.
		resultHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 处理消息
				super.handleMessage(msg);

				Bundle b = msg.getData();
				int rc = b.getInt("ifshow");

				if (rc == 1) {
					Log.d("httpPost", "ifshow");
					AlertDialog.Builder resultBuilder = new AlertDialog.Builder(homeWifiActivity_bw16.this);
					resultBuilder.setMessage(R.string.Join_home_success);
					resultBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Opens the system Wi-Fi settings, and finishAffinity closes
									// this activity together with those below it in the task.
									Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
									startActivity(wifiIntent);
									homeWifiActivity_bw16.this.finishAffinity();
								}
							});

					// 创建并且显示出提示框
					AlertDialog alertDialog = resultBuilder.create();
					alertDialog.show();
				} else if (rc == 0) {
					AlertDialog.Builder resultBuilder = new AlertDialog.Builder(homeWifiActivity_bw16.this);
					resultBuilder.setMessage(R.string.Join_home_fail);
					resultBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// cancel
								}
							});

					// 创建并且显示出提示框
					AlertDialog alertDialog = resultBuilder.create();
					alertDialog.show();
				} else if (rc == 2) {
					// On a failed registration this only closes the loading dialog; no message is
					// shown to the user.
					progressDialog.cancel();
				} else if (rc == 3) {
					progressDialog = new LoadingDialog(appContext, R.string.joining_home);
				}
			}
		};

		// Handles "wifi" codes: 1 refreshes the list from searchDevices.ssidList and hides the progress
		// bar, 2 hides it, and 3 shows it.
		wifiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 处理消息
				super.handleMessage(msg);

				Bundle b = msg.getData();
				int rc = b.getInt("wifi");
				if (rc == 1) {
					// Code 1 expects searchDevices.ssidList to be filled already; the adapter
					// reads its size and entries again after this call.
					wifiAdapter.notifyDataSetChanged();
					progressBar.setVisibility(View.GONE);

				} else if (rc == 2) {
					progressBar.setVisibility(View.GONE);
				} else if (rc == 3) {
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		};
		SKH.currentPage = "";
	}

    /**
     * Lists the "ssid" value of each entry in searchDevices.ssidList. The item count is read from it
     * each time, so the list stays in step only after code 1 triggers notifyDataSetChanged.
     */
    public class WifiListAdapter extends RecyclerView.Adapter<WifiListAdapter.WifiViewHolder> {

		@Override
		public WifiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_list, parent, false);
			return new WifiViewHolder(view);
		}

		@Override
		public void onBindViewHolder(WifiViewHolder holder, final int position) {
			// position is captured when the row is bound, so the click reads that index from
			// searchDevices.ssidList as the list stands at click time.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// toString throws for an entry with no "ssid" value, whereas the label below
					// shows the text "null" for such an entry.
					ssidInput.setText(searchDevices.ssidList.get(position).get("ssid").toString());
				}
			});

			holder.ssidText.setText(searchDevices.ssidList.get(position).get("ssid") + "");
		}

		@Override
		public int getItemCount() {
			return searchDevices.ssidList.size();
		}

		public class WifiViewHolder extends RecyclerView.ViewHolder {
			public TextView ssidText;

			public WifiViewHolder(View view) {
				super(view);
				ssidText = (TextView) view.findViewById(R.id.ssid);
			}
		}
	}

	@Override
	protected void onDestroy() {
		Log.e("setwifi", "+ ON Destroy +");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.e("setwifi", "+ ON Pause +");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.e("setwifi", "+ ON Resume +");
		super.onResume();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard on any touch that no child view consumed; getCurrentFocus must
		// return a view here, or the call throws.
		m.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		return super.onTouchEvent(event);
	}
}
