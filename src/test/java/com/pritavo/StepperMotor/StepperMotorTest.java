package com.pritavo.StepperMotor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pritavo.mainController.CloudTest;
import com.pritavo.mainController.loadActivity;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import peers.App;
import peers.Host;
import peers.Peers;
import peers.PostedWebView;
import peers.StepperPeer;
import peers.WebPeer;

@RunWith(RobolectricTestRunner.class)
public class StepperMotorTest {
	static final StepperPeer P = Peers.STEPPER;
	mainStepperMotor main;

	@Before
	public void reset() {
		P.reset();
	}

	@After
	public void close() {
		if (main != null && main.connectTimer != null) {
			main.onDestroy();
		}
	}

	/** From the start: tap the pump's row and wait for the first SYS. */
	void open() {
		open(App.start());
	}

	void open(searchDevices launcher) {
		main = (mainStepperMotor) App.open(launcher, P);
		assertTrue(Host.waitFor(() -> !mainStepperMotor.loadingDialog.isShowing(), 5000));
	}

	String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	boolean shows(int id, String value) {
		return Host.waitFor(() -> text(main, id).equals(value), 5000);
	}

	boolean until(java.util.function.BooleanSupplier c) {
		return Host.waitFor(c, 5000);
	}

	String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	String started(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void opensWithSyncUntilFirstStatus() {
		P.pulses = 2500;
		open();
		TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tv1);
		assertEquals(main.getString(R.string.sync_data), message.getText().toString());
		assertEquals("25", text(main, R.id.manual_mode_show_text));
		assertEquals("10.0", text(main, R.id.manual_mode_show_text_liusu));
		// a read that ends with a frame's start marker waits for the rest
		mainStepperMotor.connection.extractFrame(new byte[] {0, 1, (byte) 0xFE, 0x68}, 0);
	}

	@Test
	public void unreachablePumpShowsNolink() {
		searchDevices launcher = App.start();
		App.row(launcher, P).findViewById(R.id.ip_connect).performClick();
		Intent intent = shadowOf(launcher).getNextStartedActivity().putExtra("openIP", "127.0.0.99");
		Activity a = Robolectric.buildActivity(mainStepperMotor.class, intent).setup().get();
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000));
		assertEquals(a.getString(R.string.nolink), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void reconnectsWhenDataStops() {
		open();
		Socket first = P.link;
		P.silent = true;
		assertTrue(Host.waitFor(() -> P.link != first, 20000));
		P.silent = false;
		P.pulses = 4000;
		assertTrue(shows(R.id.manual_mode_show_text, "40"));
		// leaving the screen stops both timers
		main.onDestroy();
		assertTrue(Host.cancelled(main.connectTimer));
		assertTrue(Host.cancelled(main.uiTimer));
	}

	@Test
	public void showsThePagesAndSwitches() {
		open();
		assertEquals(View.VISIBLE, main.findViewById(R.id.stepper_manual_page).getVisibility());
		click(main, R.id.runningModeBtn);
		assertEquals(View.GONE, main.findViewById(R.id.stepper_manual_page).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.stepper_running_page).getVisibility());
		assertTrue(shows(R.id.speedText, "Speed: 10.0"));
		assertEquals(1, P.mode);
		assertEquals("20.0", text(main, R.id.fluxSpeedText));
		assertEquals(main.getString(R.string.open), text(main, R.id.controlState));
		click(main, R.id.dosingModeBtn);
		assertEquals(View.VISIBLE, main.findViewById(R.id.stepper_dosing_page).getVisibility());
		assertTrue(shows(R.id.stepper_dosing_show_ddl, "5.00"));
		assertEquals(3, P.mode);
		assertEquals("02:00", text(main, R.id.stepper_dosing_show_ddpl_hours));
		assertEquals("01:30", text(main, R.id.stepper_dosing_show_xcqd_hours));
	}

	@Test
	public void setsSpeedDirectionAndControl() {
		P.mode = 1;
		open();
		SeekBar bar = main.findViewById(R.id.stepperSpeedSeekbar);
		assertEquals(99, bar.getProgress());
		bar.setProgress(199);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertTrue(until(() -> P.div == 8 && P.count == 1875));
		assertTrue(shows(R.id.speedText, "Speed: 20.0"));
		click(main, R.id.ABtn);
		assertTrue(until(() -> P.count == 1865));
		click(main, R.id.DBtn);
		assertTrue(until(() -> P.count == 1875));
		ToggleButton direction = main.findViewById(R.id.directionBtn);
		direction.performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(until(() -> P.dir == 1));
		direction.performClick();
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(direction.isChecked());
		click(main, R.id.useControl);
		assertTrue(until(() -> P.control == 1));
		assertEquals(1, P.dir);
	}

	@Test
	public void dosesAndPlansIntervals() {
		open();
		click(main, R.id.dosing10mlbtn);
		assertTrue(shows(R.id.manual_mode_show_text, "10"));
		click(main, R.id.dosing1lBtn);
		assertTrue(shows(R.id.manual_mode_show_text, "1000"));
		click(main, R.id.stopDosingBtn);
		assertTrue(shows(R.id.manual_mode_show_text_liusu, "0.0"));
		((EditText) main.findViewById(R.id.dosingValueText)).setText("25");
		click(main, R.id.dosingValue);
		assertTrue(shows(R.id.manual_mode_show_text, "25"));
		click(main, R.id.dosingModeBtn);
		// an empty field ends the entry
		((EditText) main.findViewById(R.id.stepper_dosing_value)).setText("");
		click(main, R.id.update_dosing_data_btn);
		click(main, R.id.update_dosing_run_now);
		((EditText) main.findViewById(R.id.stepper_dosing_value)).setText("7.5");
		((EditText) main.findViewById(R.id.stepper_dosing_hour)).setText("3");
		((EditText) main.findViewById(R.id.stepper_dosing_minute)).setText("15");
		click(main, R.id.update_dosing_data_btn);
		assertTrue(until(() -> P.dose == 750 && P.interval == 195 && P.next == 195));
		P.pulses = 0;
		click(main, R.id.update_dosing_run_now);
		assertTrue(shows(R.id.stepper_dosing_show_now_syddl, main.getString(R.string.s_remain_this_time) + "7"));
		assertEquals("03:15", text(main, R.id.stepper_dosing_show_ddpl_hours));
	}

	@Test
	public void settingsReachCalibrationDriverRemoteAndReset() {
		P.ppu = 800;
		open();
		click(main, R.id.settingBtn);
		Activity s = App.startNext(main);
		assertEquals("Version: V9.8.2.10", text(s, R.id.step_version));
		click(s, R.id.calibrateBtn);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(stepperCelibrate.class.getName(), started(s));
		assertTrue(until(() -> P.mode == 2));
		click(s, R.id.driverSettingBtn);
		assertEquals(stepperDriverSetting.class.getName(), started(s));
		assertEquals(View.VISIBLE, s.findViewById(R.id.joinRemoteBtn).getVisibility());
		click(s, R.id.joinRemoteBtn);
		assertEquals(s.getString(R.string.nologin), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(loadActivity.class.getName(), started(s));
		click(s, R.id.calibrateReset);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(until(() -> P.ppu == StepperPeer.PPU));
		click(s, R.id.joinHomeBtn);
		assertEquals(s.getString(R.string.cannot_homewifi), message());
	}

	@Test
	public void calibratesAndRestoresTheMode() {
		P.mode = 1;
		open();
		click(main, R.id.settingBtn);
		Activity s = App.startNext(main);
		click(s, R.id.calibrateBtn);
		answer(DialogInterface.BUTTON_POSITIVE);
		Activity c = App.startNext(s);
		click(c, R.id.calibrate10ml);
		assertTrue(until(() -> P.pulses == StepperPeer.PPU));
		assertEquals(View.VISIBLE, c.findViewById(R.id.inputCalibrateValueView).getVisibility());
		((EditText) c.findViewById(R.id.stepperCalibrateText)).setText(".");
		click(c, R.id.stepperCelibrateBtn);
		assertEquals(View.VISIBLE, c.findViewById(R.id.inputCalibrateValueView).getVisibility());
		((EditText) c.findViewById(R.id.stepperCalibrateText)).setText("12.5");
		click(c, R.id.stepperCelibrateBtn);
		assertTrue(until(() -> P.ppu == 800));
		assertEquals(View.INVISIBLE, c.findViewById(R.id.inputCalibrateValueView).getVisibility());
		assertEquals(2, P.mode);
		click(c, R.id.backSearchBtn);
		assertTrue(until(() -> P.mode == 1));
		assertTrue(c.isFinishing());
	}

	@Test
	public void savesDriverPower() {
		open();
		click(main, R.id.settingBtn);
		Activity s = App.startNext(main);
		click(s, R.id.driverSettingBtn);
		Activity d = App.startNext(s);
		click(d, R.id.power60);
		click(d, R.id.saveDriverData);
		assertTrue(until(() -> P.power == 0x13));
	}

	@Test
	public void joinsRemoteWhenSignedInUnlessTheBindingIsRefused() {
		open(CloudTest.startSignedIn());
		click(main, R.id.settingBtn);
		Activity s = App.startNext(main);
		String id = mainStepperMotor.deviceId;
		WebPeer.BINDINGS.put(id, "someone");
		click(s, R.id.joinRemoteBtn);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(until(() -> s.getString(R.string.remote_failure).equals(message())));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(P.remote);
		WebPeer.BINDINGS.remove(id);
		click(s, R.id.joinRemoteBtn);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(until(() -> s.getString(R.string.remote_success).equals(message())));
		assertEquals(WebPeer.USER, WebPeer.BINDINGS.get(id));
		assertTrue(until(() -> (searchDevices.remoteServer + "," + searchDevices.port1 + ",1").equals(P.remote)));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(s.isFinishing());
	}

	@Test
	@Config(shadows = PostedWebView.class)
	public void remotePagePostsIdUserAndPassword() {
		searchDevices launcher = CloudTest.startSignedIn();
		ViewGroup list = launcher.findViewById(R.id.local_recycler_view);
		View[] row = new View[1];
		assertTrue(until(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				if ("(0801)".contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.deviceId)).getText())) {
					row[0] = list.getChildAt(i);
				}
			}
			return row[0] != null;
		}));
		row[0].findViewById(R.id.remote_connect).performClick();
		stepperDosingRemote r = (stepperDosingRemote) App.startNext(launcher);
		PostedWebView posted = Shadow.extract(r.webView);
		assertEquals("https://www.dosing-vendor.example/showmysea/dosing/stepperDosingRemote.php", posted.url);
		assertEquals("id=c0ffee0801&u=reefer&p=" + WebPeer.md5(WebPeer.PASSWORD), posted.body);
		posted.getWebViewClient().shouldOverrideUrlLoading(r.webView, "javascript:back()");
		assertTrue(r.isFinishing());
	}
}
