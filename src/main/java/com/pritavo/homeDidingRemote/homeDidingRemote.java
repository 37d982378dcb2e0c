/*
 * Displays and edits the state of one four-channel dosing device, named by the "id" extra of the
 * launching Intent. onCreate binds every view into static fields, fills deviceSettings with "0",
 * creates the RenlaNorApi controller and a Volley queue, and requests an update only when the
 * connection type is neither 0 nor 2. Each dialog reads its input and hands the values to a
 * controller send method together with the shared queue. Per-device channel names, the nickname
 * and the remaining-amount baselines live in searchDevices.prefs under keys built from deviceId.
 * Two Handlers react to messages: messageHandler shows and dismisses the sync and send dialogs,
 * and timerHandler refreshes the screen or schedules a fetch. refreshView is static and uses the
 * static views, so bindViews must run before it.
 */
package com.pritavo.homeDidingRemote;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;

import com.akexorcist.roundcornerprogressbar.TextRoundCornerProgressBar;
import com.pritavo.function.myEditText;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import app.dosing.LoadingDialog;
import app.dosing.AppUtils;
import app.dosing.SendDialog;
import app.renlanor.RenlaNorApi;

import com.android.volley.RequestQueue;

import com.android.volley.toolbox.Volley;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

@SuppressLint("NewApi")
public class homeDidingRemote extends AppCompatActivity {

	/**
	 * Positional string table read by index throughout this class: 0-1 for the inspection time,
	 * 6-9 for flow, 10-13 for remaining amount, 14-17 for last-intake days, 18-21 for the
	 * frequency dialog, 22-23 for the two option checkboxes, and 25 for the device name. onCreate
	 * fills every slot with "0", so the equals checks below never see null before data arrives.
	 */
	public static String[] deviceSettings = new String[26];
	// 设备设置读取变量 0:小时 1：分钟 6-9：1-4流速 10-13：剩余药水 14-17：距离上次吸液 18-21:单次吸液液量 22：退出自动开泵 23：余液提醒
	// 25:设备昵称

	public static String[] defaultChannelNames = new String[4];

	/**
	 * Replaced in onCreate by the "didingVersion" extra; getByteArrayExtra returns null when that
	 * extra is absent.
	 */
	public static byte[] firmwareVersion = new byte[4];

	/**
	 * Prefix of every per-device preference key, such as deviceId + ":Rest1" or deviceId +
	 * ":ifyy". It holds the same value as currentId.
	 */
	public static String deviceId = "";
	// 在home中当前设备的id

	public static String currentId;

	/**
	 * True from onResume until onStop.
	 */
	public static boolean isResumed = false;
	/**
	 * A single Volley queue created in onCreate and passed to every controller request.
	 */
	public static RequestQueue deviceSession;
	public static TextView inspectionTime;
	/**
	 * Static so that the static refreshView and the handlers can reach them. They always point at
	 * the views bound by the most recent bindViews call.
	 */
	public static ImageView updateButton, fluxButton, restButton,
			frequencyButton, advancedButton, backButton, otherButton;

	/**
	 * Per-channel labels. Each channel-numbered group of four is filled by refreshView from a
	 * matching deviceSettings index or preference key.
	 */
	public static TextView channelTitle1, channelTitle2, channelTitle3,
			channelTitle4, restDays1, restDays2, restDays3, restDays4,
			laterLabel1, laterLabel2, laterLabel3, laterLabel4, usableLabel1,
			usableLabel2, usableLabel3, usableLabel4, dayUnit1, dayUnit2,
			dayUnit3, dayUnit4, lastDateText1, lastDateText2, lastDateText3,
			lastDateText4, channelName1, channelName2, channelName3,
			channelName4, fluxValue1, fluxValue2, fluxValue3, fluxValue4;

	/**
	 * One bar per channel. setBarProgress uses its remaining amount as the progress and the stored
	 * ":RestN" value as the maximum.
	 */
	public static TextRoundCornerProgressBar restProgress1, restProgress2,
			restProgress3, restProgress4;

	/**
	 * The rest layouts are shown by onCreate; refreshView then hides them unless the ":ifyy"
	 * preference is true.
	 */
	private static LinearLayout freqLayout1, freqLayout2, freqLayout3,
			freqLayout4, restLayout1, restLayout2, restLayout3, restLayout4;

	/**
	 * Set to the current time whenever the update button or the inspection-time label is tapped.
	 */
	private static Time lastUpdateTime;
	// 上次更新时间

	public static int exitConfirmMode = 1;

	/**
	 * onCreate zeroes all four entries.
	 */
	public static int[] channelFlags = new int[4];
	public static int[] channelIndexes = new int[4];

	/**
	 * onCreate sets these to 0, 20, 40 and 30.
	 */
	public static int[] channelSteps = new int[4];
	public static int[] channelCounts = new int[4];

	/**
	 * Replaced by a new SendDialog on every "sendStart" message and dismissed three seconds after
	 * "sendEnd".
	 */
	public static SendDialog sendDialog;
	/**
	 * Replaced on every "syncStart" message. The null checks let "syncEnd" or "syncErrorEnd"
	 * arrive before any sync dialog exists.
	 */
	public static LoadingDialog syncDialog;

	/**
	 * Built from the Intent id in onCreate. Every save button and every delayed fetch goes through
	 * it.
	 */
	public static RenlaNorApi dosingController;

	/**
	 * Created in bindViews with the no-argument Handler constructor, so it is tied to the Looper
	 * of the thread running onCreate.
	 */
	public static Handler messageHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.home_diding_remote);

		// Must run before the layout visibility calls below, which use the static layouts. It also
		// creates messageHandler and installs every click listener.
		bindViews();

		Intent intent = getIntent();
		firmwareVersion = intent.getByteArrayExtra("didingVersion");
		deviceId = intent.getStringExtra("id");
		// Done before any request is sent, so equals checks on any slot are safe even before the
		// first response.
		Arrays.fill(deviceSettings, "0");
		currentId = intent.getStringExtra("id");
		dosingController = new RenlaNorApi(currentId);

		channelFlags[0] = 0;
		channelFlags[1] = 0;
		channelFlags[2] = 0;
		channelFlags[3] = 0;

		defaultChannelNames[0] = getResources().getString(R.string.ch1);
		defaultChannelNames[1] = getResources().getString(R.string.ch2);
		defaultChannelNames[2] = getResources().getString(R.string.ch3);
		defaultChannelNames[3] = getResources().getString(R.string.ch4);

		AnimationUtils.loadAnimation(this, R.anim.hold2);

		// The same queue is reused by every request this activity makes.
		deviceSession = Volley.newRequestQueue(this);

		fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setDuration(1000);
		fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setDuration(1000);

		lastUpdateTime = new Time();

		// All eight layouts start visible; the first refreshView hides the four rest layouts when
		// ":ifyy" is false.
		freqLayout1.setVisibility(View.VISIBLE);
		freqLayout2.setVisibility(View.VISIBLE);
		freqLayout3.setVisibility(View.VISIBLE);
		freqLayout4.setVisibility(View.VISIBLE);

		restLayout1.setVisibility(View.VISIBLE);
		restLayout2.setVisibility(View.VISIBLE);
		restLayout3.setVisibility(View.VISIBLE);
		restLayout4.setVisibility(View.VISIBLE);

		channelSteps[0] = 0;
		channelSteps[1] = 20;
		channelSteps[2] = 40;
		channelSteps[3] = 30;

		// 网络状态为0或2时提示无网络，否则请求设备数据
		if (AppUtils.getConnectionType(this) == 0 || AppUtils.getConnectionType(this) == 2) {
			// Connection types 0 and 2 only show this notice. Its OK button just closes the dialog
			// and nothing is requested.
			new AlertDialog.Builder(homeDidingRemote.this)
					.setMessage(getResources().getString(R.string.no_net))
					.setPositiveButton(getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dia, int arg1) {

								}
							}).show();
		}
		// This is the exact complement of the test above, so exactly one of the two branches runs,
		// provided getConnectionType returns the same value both times.
		if (AppUtils.getConnectionType(this) != 0 && AppUtils.getConnectionType(this) != 2) {
			dosingController.sendUpdate(deviceSession);
		}
	}

	/**
	 * 绑定所有主界面的控件
	 */
	public void bindViews() {

		// Each lookup writes a static field. Opening this activity again rebinds the fields to the
		// new views, and refreshView and the handlers then draw into those.
		updateButton = (ImageView) findViewById(R.id.update_time);
		inspectionTime = (TextView) findViewById(R.id.paicha_time);

		fluxButton = (ImageView) findViewById(R.id.set_flux);

		restButton = (ImageView) findViewById(R.id.button_yuye);
		frequencyButton = (ImageView) findViewById(R.id.button_pinlv);
		advancedButton = (ImageView) findViewById(R.id.button_gaoji);
		otherButton = (ImageView) findViewById(R.id.button_other);
		backButton = (ImageView) findViewById(R.id.diding_back);

		fluxValue1 = (TextView) findViewById(R.id.c1_et);
		fluxValue2 = (TextView) findViewById(R.id.c2_et);
		fluxValue3 = (TextView) findViewById(R.id.c3_et);
		fluxValue4 = (TextView) findViewById(R.id.c4_et);

		lastDateText1 = (TextView) findViewById(R.id.chan_1);
		lastDateText2 = (TextView) findViewById(R.id.chan_2);
		lastDateText3 = (TextView) findViewById(R.id.chan_3);
		lastDateText4 = (TextView) findViewById(R.id.chan_4);

		channelName1 = (TextView) findViewById(R.id.channel_1);
		channelName2 = (TextView) findViewById(R.id.channel_2);
		channelName3 = (TextView) findViewById(R.id.channel_3);
		channelName4 = (TextView) findViewById(R.id.channel_4);

		channelTitle1 = (TextView) findViewById(R.id.channel_11);
		channelTitle2 = (TextView) findViewById(R.id.channel_22);
		channelTitle3 = (TextView) findViewById(R.id.channel_33);
		channelTitle4 = (TextView) findViewById(R.id.channel_44);

		restDays1 = (TextView) findViewById(R.id.restforday1);
		restDays2 = (TextView) findViewById(R.id.restforday2);
		restDays3 = (TextView) findViewById(R.id.restforday3);
		restDays4 = (TextView) findViewById(R.id.restforday4);

		laterLabel1 = (TextView) findViewById(R.id.daylater1);
		laterLabel2 = (TextView) findViewById(R.id.daylater2);
		laterLabel3 = (TextView) findViewById(R.id.daylater3);
		laterLabel4 = (TextView) findViewById(R.id.daylater4);

		usableLabel1 = (TextView) findViewById(R.id.keyong1);
		usableLabel2 = (TextView) findViewById(R.id.keyong2);
		usableLabel3 = (TextView) findViewById(R.id.keyong3);
		usableLabel4 = (TextView) findViewById(R.id.keyong4);

		dayUnit1 = (TextView) findViewById(R.id.tian1);
		dayUnit2 = (TextView) findViewById(R.id.tian2);
		dayUnit3 = (TextView) findViewById(R.id.tian3);
		dayUnit4 = (TextView) findViewById(R.id.tian4);

		restProgress1 = (TextRoundCornerProgressBar) findViewById(R.id.pro1);
		restProgress2 = (TextRoundCornerProgressBar) findViewById(R.id.pro2);
		restProgress3 = (TextRoundCornerProgressBar) findViewById(R.id.pro3);
		restProgress4 = (TextRoundCornerProgressBar) findViewById(R.id.pro4);

		freqLayout1 = (LinearLayout) findViewById(R.id.ly_fre1);
		freqLayout2 = (LinearLayout) findViewById(R.id.ly_fre2);
		freqLayout3 = (LinearLayout) findViewById(R.id.ly_fre3);
		freqLayout4 = (LinearLayout) findViewById(R.id.ly_fre4);

		restLayout1 = (LinearLayout) findViewById(R.id.ly_yy1);
		restLayout2 = (LinearLayout) findViewById(R.id.ly_yy2);
		restLayout3 = (LinearLayout) findViewById(R.id.ly_yy3);
		restLayout4 = (LinearLayout) findViewById(R.id.ly_yy4);

		// 更新按钮的旋转动画
		final Drawable drawable = updateButton.getDrawable();

		updateButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// Records the time and then asks the controller for fresh data. The icon only
				// animates when its drawable implements Animatable.
				lastUpdateTime.setToNow();

				dosingController.sendUpdate(deviceSession);

				if (drawable instanceof Animatable) {
					((Animatable) drawable).start();
				}

			}
		});
		inspectionTime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only records the time; no request is sent.
				lastUpdateTime.setToNow();

			}
		});

		// 返回按钮事件
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 其他优化点击
		otherButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A single entry, so which == 0 is the only choice the switch acts on.
				final String Items[] = {
						getResources()
								.getString(R.string.rename) };
				// 第一步:建立Dialog对象
				new AlertDialog.Builder(
						homeDidingRemote.this)
						.setItems(Items, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {

								switch (which) {
								case 0:

									final View diddingname = getLayoutInflater()
											.inflate(
													R.layout.diding_name,
													null);
									final AlertDialog.Builder nameDialog =
											new AlertDialog.Builder(
													homeDidingRemote.this);
									nameDialog.setView(diddingname);
									final AlertDialog nameDlg = nameDialog.create();
									nameDlg.show();
									// These locals shadow the static channelName fields. Inside
									// this listener the names refer to the dialog's EditTexts, not
									// to the home-screen labels.
									final EditText channelName1 = (EditText) diddingname
											.findViewById(R.id.name_et1);
									final EditText channelName2 = (EditText) diddingname
											.findViewById(R.id.name_et2);
									final EditText channelName3 = (EditText) diddingname
											.findViewById(R.id.name_et3);
									final EditText channelName4 = (EditText) diddingname
											.findViewById(R.id.name_et4);

									final Button channelNameSave = (Button) diddingname
											.findViewById(R.id.setflux_save);

									// Prefilled from the stored names, falling back to the default
									// names for channels never renamed.
									channelName1.setText(getChannelName(1));
									channelName2.setText(getChannelName(2));
									channelName3.setText(getChannelName(3));
									channelName4.setText(getChannelName(4));

									// 输入框获取焦点
									channelName1.setFocusable(true);
									channelName1
											.setFocusableInTouchMode(true);
									channelName1.requestFocus();

									channelNameSave
											.setOnClickListener(new OnClickListener() {

												// Stores all four names, edited or not, under
												// deviceId + ":RenameMsgN". The home-screen labels
												// change only on the next refreshView.
												public void onClick(
														View v) {
													// 保存到SharedPreferences
													searchDevices.prefsEditor
															.putString(deviceId
																			+ ":RenameMsg1",
																	channelName1
																			.getText()
																			.toString());
													searchDevices.prefsEditor
															.putString(deviceId
																			+ ":RenameMsg2",
																	channelName2
																			.getText()
																			.toString());
													searchDevices.prefsEditor
															.putString(deviceId
																			+ ":RenameMsg3",
																	channelName3
																			.getText()
																			.toString());
													searchDevices.prefsEditor
															.putString(deviceId
																			+ ":RenameMsg4",
																	channelName4
																			.getText()
																			.toString());
													// commit writes synchronously, so the names can be
													// read back at once by getChannelName.
													searchDevices.prefsEditor
															.commit();

													nameDlg.cancel();

												}
											});

									break;
								default:
									break;
								}

							}
						}).show();

			}
		});

		// 高级优化点击
		advancedButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				final View diddingOption = getLayoutInflater().inflate(
						R.layout.diding_options_remote, null);
				final AlertDialog.Builder optionsDialog = new AlertDialog.Builder(homeDidingRemote.this);
				optionsDialog.setView(diddingOption);
				final AlertDialog optionsDlg = optionsDialog.create();
				optionsDlg.show();
				final Button saveOptions = (Button) diddingOption
						.findViewById(R.id.setflux_save);
				final CheckBox restWarn = (CheckBox) diddingOption
						.findViewById(R.id.rest_warn);
				final CheckBox exitAuto = (CheckBox) diddingOption
						.findViewById(R.id.exit_auto);

				final TextView deviceName = (TextView) diddingOption
						.findViewById(R.id.device_name);

				// The box is checked for any value other than "0", for example "1" or "2".
				if (deviceSettings[23]
						.equals("0")) {
					restWarn.setChecked(false);
				} else {
					restWarn.setChecked(true);
				}

				// Same rule as above, applied to slot 22 and the exit-auto box.
				if (deviceSettings[22]
						.equals("0")) {
					exitAuto.setChecked(false);
				} else {
					exitAuto.setChecked(true);
				}

				// 设备昵称显示逻辑 先判断本地保存的昵称是否存在 不存在则使用设备默认昵称
				String id = deviceId;
				// Used only when no local nickname is stored. The literal string "null" in slot 25
				// selects the built-in R.string.dosing name instead.
				String name = deviceSettings[25];

				String nickname = searchDevices.prefs.getString("NAME:" + id, "");
				if (nickname.equals("")) {
					if (name.equals("null"))
						deviceName.setText(R.string.dosing);
					else
						deviceName.setText(name);
				} else {
					deviceName.setText(searchDevices.prefs.getString("NAME:" + id,
							""));
				}

				saveOptions.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// Three values in a fixed order: [0] the name, [1] "1" or "0" from
						// exitAuto, [2] "1" or "0" from restWarn.
						String[] settings = new String[3];

						// 设备名称获取和保存至本地
						settings[0] = deviceName.getText().toString();
						// An empty name is replaced by the default, so after a save the stored
						// "NAME:" value is never empty and takes precedence over slot 25 next
						// time.
						if (settings[0].equals(""))
							settings[0] = getResources().getString(
									R.string.dosing);

						searchDevices.prefsEditor.putString("NAME:" + deviceId, settings[0]);
						// apply writes asynchronously, unlike the commit calls used by the other
						// dialogs.
						searchDevices.prefsEditor.apply();

						if(exitAuto.isChecked())
							settings[1] = "1";
						else
							settings[1] = "0";

						if(restWarn.isChecked()) {
							settings[2] = "1";
						}
						else {
							settings[2] = "0";
						}

						dosingController.sendSettings(deviceSession, settings);
						optionsDlg.cancel();

					}
				});
			}
		});

		frequencyButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				final View diddingFrequency = getLayoutInflater().inflate(
						R.layout.diding_fre, null);
				final AlertDialog.Builder frequencyDialog = new AlertDialog.Builder(homeDidingRemote.this);
				frequencyDialog.setView(diddingFrequency);
				final AlertDialog frequencyDlg = frequencyDialog.create();
				frequencyDlg.show();

				TextView fre1 = (TextView) diddingFrequency
						.findViewById(R.id.ch1);
				TextView fre2 = (TextView) diddingFrequency
						.findViewById(R.id.ch2);
				TextView fre3 = (TextView) diddingFrequency
						.findViewById(R.id.ch3);
				TextView fre4 = (TextView) diddingFrequency
						.findViewById(R.id.ch4);

				final Button frequencySaveButton = (Button) diddingFrequency
						.findViewById(R.id.getian_save);
				final myEditText fre_et1 = (myEditText) diddingFrequency
						.findViewById(R.id.fre_et0);
				final myEditText fre_et2 = (myEditText) diddingFrequency
						.findViewById(R.id.fre_et1);
				final myEditText fre_et3 = (myEditText) diddingFrequency
						.findViewById(R.id.fre_et2);
				final myEditText fre_et4 = (myEditText) diddingFrequency
						.findViewById(R.id.fre_et3);

				// Each frequency field is limited to the range 0 to 200 by myEditText.setRange.
				fre_et1.setRange(0f, 200f);
				fre_et2.setRange(0f, 200f);
				fre_et3.setRange(0f, 200f);
				fre_et4.setRange(0f, 200f);

				final CheckBox frequencyReset = (CheckBox) diddingFrequency
						.findViewById(R.id.fre_reset);
				final CheckBox frequencyShow = (CheckBox) diddingFrequency
						.findViewById(R.id.fre_show);
				fre1.setText(getChannelName(1));
				fre2.setText(getChannelName(2));
				fre3.setText(getChannelName(3));
				fre4.setText(getChannelName(4));

				// Slots 18-21 are shown as raw strings, without the parseCentiValue conversion
				// that the rest and flux dialogs apply.
				fre_et1.setText(deviceSettings[18] + "");
				fre_et2.setText(deviceSettings[19] + "");
				fre_et3.setText(deviceSettings[20] + "");
				fre_et4.setText(deviceSettings[21] + "");

				// 输入框获取焦点
				fre_et1.setFocusable(true);
				fre_et1.setFocusableInTouchMode(true);
				fre_et1.requestFocus();

				frequencySaveButton.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {

						// 没有输入的置为0
						Float[] f = new Float[4];

						if (fre_et1.getText().toString().equals(""))
							f[0] = 0f;
						else
							f[0] = Float.parseFloat(fre_et1.getText()
									.toString());
						;

						if (fre_et2.getText().toString().equals(""))
							f[1] = 0f;
						else
							f[1] = Float.parseFloat(fre_et2.getText()
									.toString());
						;

						if (fre_et3.getText().toString().equals(""))
							f[2] = 0f;
						else
							f[2] = Float.parseFloat(fre_et3.getText()
									.toString());
						;

						if (fre_et4.getText().toString().equals(""))
							f[3] = 0f;
						else
							f[3] = Float.parseFloat(fre_et4.getText()
									.toString());
						;

						// The dialog closes right after the request is queued; any refresh depends
						// on later handler messages.
						dosingController.sendDosingDays(deviceSession, f);

						frequencyDlg.cancel();

					}
				});
			}
		});

		restButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				final View diddingRest = getLayoutInflater().inflate(
						R.layout.diding_rest, null);
				final AlertDialog.Builder restDialog = new AlertDialog.Builder(
						homeDidingRemote.this);
				restDialog.setView(diddingRest);
				final AlertDialog restDlg = restDialog.create();
				restDlg.show();

				final Button restSaveButton = (Button) diddingRest
						.findViewById(R.id.getian_save);

				final myEditText rest_et1 = (myEditText) diddingRest
						.findViewById(R.id.rest_et0);
				final myEditText rest_et2 = (myEditText) diddingRest
						.findViewById(R.id.rest_et1);
				final myEditText rest_et3 = (myEditText) diddingRest
						.findViewById(R.id.rest_et2);
				final myEditText rest_et4 = (myEditText) diddingRest
						.findViewById(R.id.rest_et3);

				final TextView rest1 = (TextView) diddingRest
						.findViewById(R.id.restch1);
				final TextView rest2 = (TextView) diddingRest
						.findViewById(R.id.restch2);
				final TextView rest3 = (TextView) diddingRest
						.findViewById(R.id.restch3);
				final TextView rest4 = (TextView) diddingRest
						.findViewById(R.id.restch4);

				final CheckBox restShow = (CheckBox) diddingRest
						.findViewById(R.id.yy_show);

				rest1.setText(getChannelName(1));
				rest2.setText(getChannelName(2));
				rest3.setText(getChannelName(3));
				rest4.setText(getChannelName(4));

				// The rest fields are limited to 0 to 25000, the same ceiling the save handler
				// clamps to.
				rest_et1.setRange(0f, 25000f);
				rest_et2.setRange(0f, 25000f);
				rest_et3.setRange(0f, 25000f);
				rest_et4.setRange(0f, 25000f);

				// Prefilled with slots 10-13 in the unit produced by parseCentiValue, the same
				// unit the saved values use.
				rest_et1.setText(AppUtils.parseCentiValue(deviceSettings[10]) + "");// 设置输入框的初始值
				rest_et2.setText(AppUtils.parseCentiValue(deviceSettings[11]) + "");// 设置输入框的初始值
				rest_et3.setText(AppUtils.parseCentiValue(deviceSettings[12]) + "");// 设置输入框的初始值
				rest_et4.setText(AppUtils.parseCentiValue(deviceSettings[13]) + "");// 设置输入框的初始值

				// The checkbox mirrors the stored ":ifyy" flag, which defaults to false.
				if (searchDevices.prefs.getBoolean(
						deviceId + ":ifyy", false))
					restShow.setChecked(true);
				else
					restShow.setChecked(false);

				// These are snapshots of deviceSettings[10..13], in the unit shown in the dialog,
				// taken when the dialog opens. A channel's ":RestN" key is written only when its saved value
				// differs from its snapshot. The strings are never null because onCreate fills the
				// array with "0".
				final float old_singleRest_1 = AppUtils.parseCentiValue(deviceSettings[10]);

				final float old_singleRest_2 = AppUtils.parseCentiValue(deviceSettings[11]);

				final float old_singleRest_3 = AppUtils.parseCentiValue(deviceSettings[12]);

				final float old_singleRest_4 = AppUtils.parseCentiValue(deviceSettings[13]);

				// 输入框获取焦点
				rest_et1.setFocusable(true);
				rest_et1.setFocusableInTouchMode(true);
				rest_et1.requestFocus();

				restSaveButton.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {

						// 如果用户输入的数值大于最大值则设为最大值,对于没有输入的置为0
						Float[] f = new Float[4];

						// An empty field counts as 0; any other text is parsed as a float.
						if (rest_et1.getText().toString().equals(""))
							f[0] = 0f;
						else
							f[0] = Float.parseFloat(rest_et1.getText()
									.toString());
						;

						if (rest_et2.getText().toString().equals(""))
							f[1] = 0f;
						else
							f[1] = Float.parseFloat(rest_et2.getText()
									.toString());
						;

						if (rest_et3.getText().toString().equals(""))
							f[2] = 0f;
						else
							f[2] = Float.parseFloat(rest_et3.getText()
									.toString());
						;

						if (rest_et4.getText().toString().equals(""))
							f[3] = 0f;
						else
							f[3] = Float.parseFloat(rest_et4.getText()
									.toString());
						;

						// 保留两位小数，固定使用小数点以便再次解析
						DecimalFormat df = new DecimalFormat("0.00",
								DecimalFormatSymbols.getInstance(Locale.US));

						f[0]= Float.parseFloat(df.format(f[0]));
						f[1]= Float.parseFloat(df.format(f[1]));
						f[2]= Float.parseFloat(df.format(f[2]));
						f[3]= Float.parseFloat(df.format(f[3]));

						// Clamping runs after rounding, so a value such as 25000.004 becomes
						// "25000.00" and is stored as exactly 25000.
						if (f[0] > 25000)
							f[0] = 25000f;
						if (f[1] > 25000)
							f[1] = 25000f;
						if (f[2] > 25000)
							f[2] = 25000f;
						if (f[3] > 25000)
							f[3] = 25000f;

						// Compared with the snapshot taken when the dialog opened, so an unchanged
						// channel leaves its ":RestN" baseline alone.
						if (old_singleRest_1 != f[0]) {

							searchDevices.prefsEditor.putFloat(
									deviceId + ":Rest1", f[0]);
							searchDevices.prefsEditor.commit();

						}

						if (old_singleRest_2 != f[1]) {

							searchDevices.prefsEditor.putFloat(
									deviceId + ":Rest2", f[1]);
							searchDevices.prefsEditor.commit();

						}

						if (old_singleRest_3 != f[2]) {

							searchDevices.prefsEditor.putFloat(
									deviceId + ":Rest3", f[2]);
							searchDevices.prefsEditor.commit();

						}

						if (old_singleRest_4 != f[3]) {

							searchDevices.prefsEditor.putFloat(
									deviceId + ":Rest4", f[3]);
							searchDevices.prefsEditor.commit();

						}

						// When the flag is turned on for the first time, all four baselines are
						// set to the values just entered. Example: entering 80 makes 80 the bar
						// maximum in refreshView, so that bar starts full.
						if (restShow.isChecked()) {

							if (!searchDevices.prefs.getBoolean(
									deviceId + ":ifyy", false)) {
								// 当第一次开启自定义药量判断时，使用当前剩余药量作为初始自定义药量进行显示
								searchDevices.prefsEditor.putFloat(
										deviceId + ":Rest1", f[0]);
								searchDevices.prefsEditor.putFloat(
										deviceId + ":Rest2", f[1]);
								searchDevices.prefsEditor.putFloat(
										deviceId + ":Rest3", f[2]);
								searchDevices.prefsEditor.putFloat(
										deviceId + ":Rest4", f[3]);

							}

							// The flag is written in both branches, so it always matches the
							// checkbox after a save.
							searchDevices.prefsEditor.putBoolean(
									deviceId + ":ifyy", true);

						} else {

							searchDevices.prefsEditor.putBoolean(
									deviceId + ":ifyy", false);

						}

						// Flushes the puts made in the first-time block and the ":ifyy" flag,
						// which the earlier per-channel commits do not cover.
						searchDevices.prefsEditor.commit();
						// Sends the rounded and clamped values, the same ones stored locally.
						dosingController.sendRemainRates(deviceSession, f);

						restDlg.dismiss();

					}
				});
			}
		});

		fluxButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				final View diddingFlux = getLayoutInflater().inflate(
						R.layout.diding_setflux, null);

				TextView flux1 = (TextView) diddingFlux.findViewById(R.id.tv1);
				TextView flux2 = (TextView) diddingFlux.findViewById(R.id.tv2);
				TextView flux3 = (TextView) diddingFlux.findViewById(R.id.tv3);
				TextView flux4 = (TextView) diddingFlux.findViewById(R.id.tv4);

				final myEditText flux_et1 = (myEditText) diddingFlux
						.findViewById(R.id.etwd1);
				final myEditText flux_et2 = (myEditText) diddingFlux
						.findViewById(R.id.etwd2);
				final myEditText flux_et3 = (myEditText) diddingFlux
						.findViewById(R.id.etwd3);
				final myEditText flux_et4 = (myEditText) diddingFlux
						.findViewById(R.id.etwd4);

				final Button saveFlux = (Button) diddingFlux
						.findViewById(R.id.setflux_save);

				// 给流速框内部显示赋值
				flux_et1.setText(AppUtils.parseCentiValue(deviceSettings[6]) + "");// 设置输入框的初始值
				flux_et2.setText(AppUtils.parseCentiValue(deviceSettings[7]) + "");
				flux_et3.setText(AppUtils.parseCentiValue(deviceSettings[8]) + "");
				flux_et4.setText(AppUtils.parseCentiValue(deviceSettings[9]) + "");

				// Flow entries are limited to 0 to 5000.
				flux_et1.setRange(0f, 5000f);
				flux_et2.setRange(0f, 5000f);
				flux_et3.setRange(0f, 5000f);
				flux_et4.setRange(0f, 5000f);

				flux1.setText(getChannelName(1));
				flux2.setText(getChannelName(2));
				flux3.setText(getChannelName(3));
				flux4.setText(getChannelName(4));

				// 输入框获取焦点
				flux_et1.setFocusable(true);
				flux_et1.setFocusableInTouchMode(true);
				flux_et1.requestFocus();

				final AlertDialog.Builder myDialog = new AlertDialog.Builder(
						homeDidingRemote.this);
				myDialog.setView(diddingFlux);
				final AlertDialog mDlg = myDialog.create();
				// The dialog is shown only after its fields are filled and limited.
				mDlg.show();

				saveFlux.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						Float[] f = new Float[4];

						// The four flow values from channels 1 to 4 are sent together through
						// sendDropRates.
						f[0] = flux_et1.getEditText();
						f[1] = flux_et2.getEditText();
						f[2] = flux_et3.getEditText();
						f[3] = flux_et4.getEditText();

						// Four values in channel order 1 to 4.
						dosingController.sendDropRates(deviceSession, f);

						mDlg.dismiss();

					}
				});
			}
		});

		// 消息传递
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Every message sent to this handler has to carry a "post" string in its data
				// Bundle; the branches below compare that string.
				String str = msg.getData().getString("post");

				if (str.equals("syncStart")) {
					// 开启同步进度条
					syncDialog = new LoadingDialog(homeDidingRemote.this);
					syncDialog.setMessage(getResources().getString(
							R.string.sync_data));
					syncDialog.show();
					syncDialog.setCanceledOnTouchOutside(false);
				} else if (str.equals("syncEnd")) {
					// 关闭同步进度条
					if (syncDialog != null) {
						syncDialog.dismiss();
					}
					// Refreshes the screen straight away, so the views show whatever
					// deviceSettings holds when the sync ends.
					refreshView();
				} else if (str.equals("syncErrorEnd")) {
					// 关闭同步进度条
					new CountDownTimer(3000, 1000) {
						@Override
						public void onTick(long millisUntilFinished) {

						}

						@Override
						public void onFinish() {
							if (syncDialog != null) {
								syncDialog.dismiss();

							}

						}
					}.start();
				}
				 else if (str.equals("sendStart")) {
					// 开启发送旋转等待图
					 sendDialog = new SendDialog(
								homeDidingRemote.this);
					 sendDialog.showDialog();
					 sendDialog.setTouchOutsideCancelable(false);

				} else if (str.equals("sendEnd")) {

					// 关闭发送旋转等待图
					new CountDownTimer(3000, 1000) {
						@Override
						public void onTick(long millisUntilFinished) {

						}

						@Override
						public void onFinish() {
							if (sendDialog != null) {
								sendDialog.dismissDialog();
							}

							dosingController
									.fetchDataForUi(deviceSession);
						}
					}.start();
					
				}
			}
		};
	}

	/**
	 * Created when the class loads, before any activity exists. It reads an int "post" value, and
	 * Bundle.getInt returns 0 when the key is missing, so such a message takes case 0.
	 */
	public static Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message timeMsg) {
			super.handleMessage(timeMsg);

			int dataType = timeMsg.getData().getInt("post");

			switch (dataType) {
			case 0:
				CountDownTimer countDownTimer = new CountDownTimer(2000, 1000) {
					@Override
					public void onTick(long l) {
					}

					@Override
					public void onFinish() {

					}
				};
				countDownTimer.start();
				break;
			case 1:
				// Uses the static views, so it depends on bindViews having run.
				refreshView();
				break;
			case 2:
				break;

			// Waits three seconds and then calls fetchData on the shared queue.
			case 3:
				// 3秒后重新获取设备数据
				CountDownTimer countDownTimer1 = new CountDownTimer(3000, 1000) {
					@Override
					public void onTick(long l) {
					}

					@Override
					public void onFinish() {
						dosingController
								.fetchData(deviceSession);
					}
				};
				countDownTimer1.start();
				break;
			case 4:
				CountDownTimer countDownTimer2 = new CountDownTimer(100, 100) {
					@Override
					public void onTick(long l) {
					}

					@Override
					public void onFinish() {

					}
				};
				countDownTimer2.start();
				break;
			}
		}
	};

	/**
	 * 刷新View
	 */
	public static void refreshView() {

		// 重新刷新所有
		inspectionTime.setText(AppUtils.padNumericString(deviceSettings[0]) + ":"
				+ AppUtils.padNumericString(deviceSettings[1]));

		// Picks up any names saved by the rename dialog.
		channelName1.setText(getChannelName(1));
		channelName2.setText(getChannelName(2));
		channelName3.setText(getChannelName(3));
		channelName4.setText(getChannelName(4));

		// Flow is shown with an "ml" suffix after the parseCentiValue conversion.
		fluxValue1.setText(AppUtils.parseCentiValue(deviceSettings[6]) + "ml");
		fluxValue2.setText(AppUtils.parseCentiValue(deviceSettings[7]) + "ml");
		fluxValue3.setText(AppUtils.parseCentiValue(deviceSettings[8]) + "ml");
		fluxValue4.setText(AppUtils.parseCentiValue(deviceSettings[9]) + "ml");

		// A channel with no stored baseline gets a bar maximum of 100.
		float tempRest1 = searchDevices.prefs.getFloat(deviceId + ":Rest1", 100f);
		float tempRest2 = searchDevices.prefs.getFloat(deviceId + ":Rest2", 100f);
		float tempRest3 = searchDevices.prefs.getFloat(deviceId + ":Rest3", 100f);
		float tempRest4 = searchDevices.prefs.getFloat(deviceId + ":Rest4", 100f);

		// The arguments are the bar, the remaining amount from slot 10, the stored baseline used
		// as the maximum, and the flow from slot 6 used for the low-level color test.
		setBarProgress(restProgress1,
				AppUtils.parseCentiValue(deviceSettings[10]) , tempRest1,
				AppUtils.parseCentiValue(deviceSettings[6]));

		setBarProgress(restProgress2,
				AppUtils.parseCentiValue(deviceSettings[11]), tempRest2,
				AppUtils.parseCentiValue(deviceSettings[7]));

		setBarProgress(restProgress3,
				AppUtils.parseCentiValue(deviceSettings[12]), tempRest3,
				AppUtils.parseCentiValue(deviceSettings[8]));

		setBarProgress(restProgress4,
				AppUtils.parseCentiValue(deviceSettings[13]), tempRest4,
				AppUtils.parseCentiValue(deviceSettings[9])) ;

		// 上次吸液时间
		if (deviceSettings[14].equals("0")) {
			// "0" shows the "today" text and hides the "later" label. Any other value is shown
			// verbatim with the label visible, for example "3" followed by that label.
			lastDateText1.setText(R.string.today);
			laterLabel1.setVisibility(View.GONE);
		} else {
			lastDateText1
					.setText(deviceSettings[14]
							+ "");
			laterLabel1.setVisibility(View.VISIBLE);
		}

		if (deviceSettings[15].equals("0")) {
			lastDateText2.setText(R.string.today);
			laterLabel2.setVisibility(View.GONE);
		} else {
			lastDateText2
					.setText(deviceSettings[15]
							+ "");
			laterLabel2.setVisibility(View.VISIBLE);
		}

		if (deviceSettings[16].equals("0")) {
			lastDateText3.setText(R.string.today);
			laterLabel3.setVisibility(View.GONE);
		} else {
			lastDateText3
					.setText(deviceSettings[16]
							+ "");
			laterLabel3.setVisibility(View.VISIBLE);
		}

		if (deviceSettings[17].equals("0")) {
			lastDateText4.setText(R.string.today);
			laterLabel4.setVisibility(View.GONE);
		} else {
			lastDateText4
					.setText(deviceSettings[17]
							+ "");
			laterLabel4.setVisibility(View.VISIBLE);
		}

		// 可用天数
		updateAvailable(usableLabel1, restDays1, dayUnit1,
				AppUtils.parseCentiValue(deviceSettings[6]),
				AppUtils.parseCentiValue(deviceSettings[10]));

		// Each channel pairs its flow slot with its remaining slot: 7 with 11, 8 with 12, 9 with
		// 13.
		updateAvailable(usableLabel2, restDays2, dayUnit2,
				AppUtils.parseCentiValue(deviceSettings[7]),
				AppUtils.parseCentiValue(deviceSettings[11]));

		updateAvailable(usableLabel3, restDays3, dayUnit3,
				AppUtils.parseCentiValue(deviceSettings[8]),
				AppUtils.parseCentiValue(deviceSettings[12]));

		updateAvailable(usableLabel4, restDays4, dayUnit4,
				AppUtils.parseCentiValue(deviceSettings[9]),
				AppUtils.parseCentiValue(deviceSettings[13]));

		// 开启自定义余液时显示对应布局
		boolean ifyy = searchDevices.prefs.getBoolean(
				deviceId + ":ifyy", false);

		// The rest layouts follow the stored flag, not the checkbox.
		if (ifyy) {

			restLayout1.setVisibility(View.VISIBLE);
			restLayout2.setVisibility(View.VISIBLE);
			restLayout3.setVisibility(View.VISIBLE);
			restLayout4.setVisibility(View.VISIBLE);
		} else {


			restLayout1.setVisibility(View.GONE);
			restLayout2.setVisibility(View.GONE);
			restLayout3.setVisibility(View.GONE);
			restLayout4.setVisibility(View.GONE);
		}

	}

	/**
	 * 对第几号通道的名字进行提取
	 *
	 * @param num
	 */
	public static String getChannelName(int num) {
		String name;
		int i = num;
		// Any num other than 1, 2 or 3 falls through to channel 4. Example: getChannelName(0)
		// returns channel 4's name.
		if (i==1){
			name=""+searchDevices.prefs.getString(
					deviceId+":RenameMsg1",defaultChannelNames[0]);
		}else if (i==2){
			name=""+searchDevices.prefs.getString(
					deviceId+":RenameMsg2",defaultChannelNames[1]);
		}else if (i==3){
			name=""+searchDevices.prefs.getString(
					deviceId+":RenameMsg3",defaultChannelNames[2]);
		}else{
			name=""+searchDevices.prefs.getString(
					deviceId+":RenameMsg4",defaultChannelNames[3]);
		}
		return name;
	}

	/**
	 * 为进度条设置数值
	 *
	 * @param progressBar
	 * @param rest
	 * @param tempRest
	 * @param flux
	 */
	public static void setBarProgress(
			TextRoundCornerProgressBar progressBar,
			float rest, float tempRest,
			float flux) {

		// The stored baseline is the scale, so a value equal to the baseline fills the bar.
		progressBar.setMax(tempRest);

		// Red when the remaining amount is below one flow amount, for example rest 5 with flux 10.
		// Orange otherwise, including when flux is 0.
		if (rest < flux && flux != 0)
			progressBar.setProgressColor(0xFFF00000);
		else
			progressBar.setProgressColor(0xFFFFB428);

		// A remaining amount above the maximum leaves the earlier progress in place. The text
		// still shows it: rest 120 with max 100 keeps the old bar and shows "120.0".
		if (rest <= tempRest) {
			progressBar.setProgress(rest);
		}

		// Concatenating a float with "" always gives at least one decimal, for example "80.0".
		progressBar.setProgressText(rest + "");
	}

	// 计算可用天数并更新对应文字
	public static void updateAvailable(TextView usableLabel,
			TextView restForDay, TextView dayLable, float singleFlux, float rest) {

		// A zero flow means the channel is shown as unused, and the division below is never
		// reached with zero.
		if (singleFlux == 0) {
			usableLabel.setVisibility(View.GONE);
			dayLable.setVisibility(View.GONE);
			restForDay.setText(R.string.unused);
		} else if (singleFlux > rest) {
			usableLabel.setVisibility(View.GONE);

			dayLable.setVisibility(View.GONE);
			restForDay.setText(R.string.lack);
			restForDay.setTextColor(0xFFFF0000);
			return;
		} else {
			usableLabel.setVisibility(View.VISIBLE);

			dayLable.setVisibility(View.VISIBLE);
			// Whole days by truncation: rest 250 with flux 30 gives 8.33, shown as "8".
			restForDay.setText(((int) (rest / singleFlux)) + "");
		}
		// Resets the color, because a view turned red by an earlier refresh keeps that color until
		// this line runs.
		restForDay.setTextColor(0xFF0099FF);
	}

	/**
	 * Both are created in onCreate with a one-second duration, fading out (1 to 0) and in (0 to
	 * 1).
	 */
	public static AlphaAnimation fadeOutAnimation;
	public static AlphaAnimation fadeInAnimation;

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onStart() {
		super.onStart();



	}

	// exitConfirmMode 为 0 时先弹出确认框再退出
	@Override
	public void onBackPressed() {

		// With the initial value of 1, back finishes the activity at once. Only 0 asks for
		// confirmation, and Cancel leaves the activity open.
		if (exitConfirmMode == 0) {
			final AlertDialog.Builder dialog = new AlertDialog.Builder(
					homeDidingRemote.this);
			dialog.setMessage(R.string.return_tip);
			dialog.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dia, int arg1) {

						}
					});
			dialog.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dia, int arg1) {

							finish();

						}
					});
			dialog.create().show();
		} else {
			finish();
		}
	}

	@Override
	public void onPause() {
		// Logged at error level under the "dosing" tag on every pause.
		Log.e("dosing", "+ ON Pause +");
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set after super.onResume and cleared in onStop, so it stays true while the activity is
		// only paused.
		isResumed = true;

	}

	@Override
	protected void onStop() {
		super.onStop();
		isResumed = false;
	}

}
