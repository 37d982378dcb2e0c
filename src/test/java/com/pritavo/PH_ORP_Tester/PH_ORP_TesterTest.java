package com.pritavo.PH_ORP_Tester;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pritavo.mainController.CloudTest;
import com.pritavo.mainController.loadActivity;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import peers.App;
import peers.Host;
import peers.Peers;
import peers.PhOrpTesterPeer;
import peers.PostedWebView;
import peers.WebPeer;

@RunWith(RobolectricTestRunner.class)
public class PH_ORP_TesterTest {
	static final PhOrpTesterPeer P = Peers.PH_ORP_TESTER, PH = Peers.PH_TESTER, C = Peers.PH_CONTROLLER;
	static final int OK = DialogInterface.BUTTON_POSITIVE;
	PH_ORP_Tester main;

	@Before
	public void reset() {
		P.reset();
		PH.reset();
		C.reset();
	}

	@After
	public void close() {
		WebPeer.BINDINGS.remove(P.hexId());
		if (main != null) {
			main.onDestroy();
		}
	}

	void open(searchDevices launcher, PhOrpTesterPeer peer) {
		if (main != null) {
			main.onDestroy();
		}
		main = (PH_ORP_Tester) App.open(launcher, peer);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static boolean until(BooleanSupplier c) {
		return Host.waitFor(c, 5000);
	}

	boolean shows(int id, String value) {
		return until(() -> text(main, id).equals(value));
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	static void answer(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void set(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	@Test
	public void showsReadingsWarningsAndTheControllersClock() {
		searchDevices launcher = App.start();
		open(launcher, P);
		assertTrue(shows(R.id.phValueText, "8.09"));
		assertTrue(shows(R.id.orpValueText, "300"));
		assertEquals("25.5℃", text(main, R.id.temperatureText));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.errorLayout).getVisibility());
		P.orpRaw = 200;
		assertTrue(shows(R.id.worningText, main.getString(R.string.orp_too_high)));
		assertEquals("636", text(main, R.id.orpValueText));
		assertEquals(View.VISIBLE, main.findViewById(R.id.errorLayout).getVisibility());
		PH.phRaw = 300;
		open(launcher, PH);
		assertTrue(shows(R.id.worningText, main.getString(R.string.ph_too_low)));
		assertEquals("4.55", text(main, R.id.phValueText));
		assertEquals(View.GONE, main.findViewById(R.id.orpShowLayout).getVisibility());
		open(launcher, C);
		assertTrue(shows(R.id.sysTimeBtn, "09:05 W2"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.ORPControlLayout).getVisibility());
	}

	@Test
	public void longPressSetsACustomOrpPointUpTo1000() {
		open(App.start(), P);
		assertTrue(shows(R.id.orpValueText, "300"));
		for (String value : new String[] {"1200", "256"}) {
			main.findViewById(R.id.orpValueText).performLongClick();
			((EditText) shadowOf(dialog()).getView()).setText(value);
			answer(OK);
			if (value.equals("1200")) {
				assertFalse(Host.waitFor(() -> P.orpCal[1][0] != 756, 1000));
			}
		}
		assertTrue(until(() -> P.orpCal[1][0] == 756 && P.orpCal[1][1] == 368));
		assertTrue(shows(R.id.orpValueText, "256"));
	}

	@Test
	public void timedOpenHourlyCountsDosingSwitchAndClockSync() {
		open(App.start(), C);
		assertTrue(shows(R.id.showOpenTimesBtn, "3 " + main.getString(R.string.open_times)));
		assertTrue(text(main, R.id.ORPControlInfoText).startsWith(main.getString(R.string.timed)));
		click(main, R.id.startOpenTimerBtn);
		View picker = shadowOf(dialog()).getView();
		((TimePicker) picker.findViewById(R.id.timePicker)).setHour(1);
		((TimePicker) picker.findViewById(R.id.timePicker)).setMinute(30);
		picker.findViewById(R.id.set_save).performClick();
		answer(OK);
		assertTrue(until(() -> C.timer == 90));
		assertTrue(shows(R.id.ORPControlTimerText, "01:30"));
		assertTrue(shows(R.id.showOpenTimesBtn, "4 " + main.getString(R.string.open_times)));
		assertTrue(text(main, R.id.ORPControlInfoText).startsWith(main.getString(R.string.countdown_duty) + "," + main.getString(R.string.running)));
		click(main, R.id.showOpenTimesBtn);
		assertTrue(String.valueOf(((TextView) shadowOf(dialog()).getView()).getText())
				.contains("now 9:00    2" + main.getString(R.string.open_times) + " 60" + main.getString(R.string.min) + "0"));
		click(main, R.id.stopOpenTimerBtn);
		assertEquals(main.getString(R.string.disable_tip), message());
		answer(OK);
		assertTrue(until(() -> C.enabled == 0));
		assertTrue(shows(R.id.stopOpenTimerBtn, main.getString(R.string.enable)));
		assertTrue(text(main, R.id.ORPControlInfoText).startsWith(main.getString(R.string.disable)));
		Calendar now = Calendar.getInstance();
		click(main, R.id.sysTimeBtn);
		int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		assertTrue(until(() -> C.dow == now.get(Calendar.DAY_OF_WEEK) && Math.abs(C.now() - minutes) <= 1));
	}

	@Test
	public void calibrationSavesLimitsCalibratesAndResets() {
		open(App.start(), P);
		click(main, R.id.calibrationBtn);
		Activity c = App.startNext(main);
		assertTrue(until(() -> text(c, R.id.calPHText).equals("8.09") && text(c, R.id.calORPText).equals("300mV")));
		assertEquals("(468)", text(c, R.id.calPHMVText));
		set(c, R.id.maxPHEditText, "15");
		click(c, R.id.saveSaftyBtn);
		assertEquals(c.getString(R.string.ph_safe_rang_out), message());
		set(c, R.id.maxPHEditText, "");
		click(c, R.id.saveSaftyBtn);
		set(c, R.id.maxPHEditText, "8.6");
		set(c, R.id.minORPEditText, "100");
		set(c, R.id.calibrateTempEdit, "25.0");
		click(c, R.id.saveSaftyBtn);
		assertTrue(until(() -> P.maxPh == 860 && P.minOrp == 600 && P.tcal == 105 && P.maxT == 300));
		assertTrue(shows(R.id.temperatureText, "25.0℃"));
		P.phRaw = 420;
		click(c, R.id.cal686Btn);
		assertEquals(c.getString(R.string.calibration686), message());
		answer(OK);
		assertTrue(until(() -> text(c, R.id.calPHText).equals("6.86") && calibrationActivity.phCalValues[1] == 420));
		click(c, R.id.cal0MVBtn);
		answer(OK);
		assertTrue(until(() -> P.orpCal[0][0] == 456 && P.orpCal[0][1] == 368));
		int[] resets = {R.id.resetPH, R.id.resetORP, R.id.resetNormal};
		for (int id : resets) {
			click(c, id);
			answer(OK);
		}
		assertTrue(until(() -> P.phCal[1][1] == 412 && P.orpCal[0][1] == 540 && P.maxPh == 850 && P.tcal == 100));
		assertTrue(until(() -> text(c, R.id.calPHText).equals("7.03")));
	}

	@Test
	public void controllerSavesControlAndScheduleWithinTheBand() {
		open(App.start(), C);
		assertTrue(shows(R.id.phValueText, "8.09"));
		click(main, R.id.calibrationBtn);
		Activity c = App.startNext(main);
		assertEquals("8.20", text(c, R.id.pHControlEditText));
		set(c, R.id.pHControlEditText, "7.9");
		set(c, R.id.pHControlPixEditText, "0.2");
		click(c, R.id.saveSaftyBtn);
		assertEquals(c.getString(R.string.control_pix_error), message());
		set(c, R.id.pHControlPixEditText, "0.05");
		c.findViewById(R.id.low_open).performClick();
		((CheckBox) c.findViewById(R.id.week7CheckBox)).setChecked(false);
		set(c, R.id.openTimeHourEditText, "8");
		set(c, R.id.openTimeMinuteEditText, "30");
		set(c, R.id.endTimeHourEditText, "18");
		click(c, R.id.saveSaftyBtn);
		assertTrue(until(() -> C.target == 790 && C.band == 10 && C.dir == 0 && C.start == 510 && C.stop == 1080 && C.days[6] == 0
				&& C.days[0] == 1));
		assertTrue(until(() -> text(main, R.id.ORPControlInfoText).contains("7.90\u00B10.05")));
	}

	@Test
	public void unreachableTesterOffersToClose() {
		searchDevices launcher = App.start();
		App.row(launcher, P).findViewById(R.id.ip_connect).performClick();
		Intent intent = shadowOf(launcher).getNextStartedActivity().putExtra("openIP", "127.0.0.99");
		Activity a = Robolectric.buildActivity(PH_ORP_Tester.class, intent).setup().get();
		assertTrue(until(() -> dialog() != null && a.getString(R.string.nolink).equals(message())));
		answer(OK);
		assertTrue(a.isFinishing());
	}

	@Test
	@Config(qualifiers = "zh", shadows = PostedWebView.class)
	public void settingResetsAndBindsThenTheRemotePageOpens() {
		searchDevices launcher = CloudTest.startSignedIn();
		open(launcher, P);
		click(main, R.id.settingBtn);
		Activity s = App.startNext(main);
		P.maxPh = 900;
		click(s, R.id.reset_device);
		answer(OK);
		assertTrue(until(() -> P.maxPh == 850));
		click(s, R.id.joinHome);
		assertEquals(s.getString(R.string.cannot_homewifi), message());
		searchDevices.prefs.edit().putString("pritavo:username", "").commit();
		click(s, R.id.joinRemote);
		assertEquals(s.getString(R.string.nologin), message());
		answer(OK);
		assertEquals(loadActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		searchDevices.prefs.edit().putString("pritavo:username", WebPeer.USER).commit();
		assertEquals(View.VISIBLE, s.findViewById(R.id.joinRemote).getVisibility());
		click(s, R.id.joinRemote);
		answer(OK);
		assertTrue(until(() -> s.getString(R.string.remote_success).equals(message())));
		assertEquals(WebPeer.USER, WebPeer.BINDINGS.get(P.hexId()));
		assertTrue(until(() -> (searchDevices.remoteServer + "," + searchDevices.port1 + ",1").equals(P.remote)));
		answer(OK);
		assertTrue(s.isFinishing());
		open(launcher, P);
		assertTrue(until(() -> main.findViewById(R.id.remote_page).getVisibility() == View.VISIBLE));
		click(main, R.id.remote_page);
		PH_ORP_TesterRemote r = (PH_ORP_TesterRemote) App.startNext(main);
		PostedWebView posted = Shadow.extract(r.webView);
		assertEquals("https://www.vendor.example/showmysea/dosing/checkPH_ORPDataMap.php", posted.url);
		assertEquals("id=" + P.hexId() + "&u=reefer&p=" + WebPeer.md5(WebPeer.PASSWORD), posted.body);
		posted.getWebViewClient().shouldOverrideUrlLoading(r.webView, "javascript:back()");
		assertTrue(r.isFinishing());
	}
}
