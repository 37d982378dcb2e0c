package com.pritavo.mainPHSensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pritavo.function.homeWifiActivity;
import com.pritavo.mainController.CloudTest;
import com.pritavo.mainController.loadActivity;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import peers.App;
import peers.Host;
import peers.Peers;
import peers.PhPeer;
import peers.PostedWebView;
import peers.WebPeer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostedWebView.class)
public class mainPHSensorTest {
	static final PhPeer P = Peers.PH;
	mainPHSensor main;
	calibrationActivity cal;

	@Before
	public void reset() {
		P.reset();
		P.raw = 480;
		WebPeer.BINDINGS.remove(P.hexId());
	}

	@After
	public void close() {
		if (cal != null) {
			cal.onPause();
		}
		if (main != null) {
			main.onPause();
			main.onDestroy();
		}
		WebPeer.BINDINGS.remove(P.hexId());
	}

	/** Taps the sensor's row from the start and waits for the first reading. */
	void open(boolean online) {
		if (online) {
			WebPeer.BINDINGS.put(P.hexId(), WebPeer.USER);
		}
		main = (mainPHSensor) App.open(online ? CloudTest.startSignedIn() : App.start(), P);
		assertTrue(shows(main, R.id.phValueText, "8.36"));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean shows(Activity a, int id, String value) {
		return Host.waitFor(() -> text(a, id).equals(value), 8000);
	}

	static void type(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	/** The dialog showing this message; taps the given button when which != 0. */
	static void answer(Activity a, Object message, int which) {
		String m = message instanceof Integer ? a.getString((Integer) message) : (String) message;
		AlertDialog[] d = new AlertDialog[1];
		assertTrue(m, Host.waitFor(() -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && d[0].isShowing()
				&& m.equals(String.valueOf(shadowOf(d[0]).getMessage())), 20000));
		if (which != 0) {
			d[0].getButton(which).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void drag(View gauge, float x, float from, float to) {
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			gauge.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, action == MotionEvent.ACTION_DOWN ? from : to, 0));
		}
	}

	@Test
	public void showsLiveReadingOutputErrorAndRemoteWhenOnline() {
		P.target = 500;
		P.direction = 1;
		P.max = 470;
		open(true);
		assertTrue(shows(main, R.id.temperatureTextview, "25.0\u2103"));
		assertTrue(Host.waitFor(() -> main.findViewById(R.id.ph_c_on).getVisibility() == View.VISIBLE, 5000));
		assertEquals(View.GONE, main.findViewById(R.id.ph_c_off).getVisibility());
		assertEquals(main.getString(R.string.ph_too_high), text(main, R.id.PHSystemErrorState));
		assertTrue(Host.waitFor(() -> main.findViewById(R.id.remote_page).getVisibility() == View.VISIBLE, 5000));
		P.raw = 300;
		assertTrue(shows(main, R.id.phValueText, "4.55"));
	}

	@Test
	public void reconnectsWhenDataStopsAndShowsOutlinkWhenDeviceIsGone() throws Exception {
		open(false);
		assertFalse(main.findViewById(R.id.remote_page).getVisibility() == View.VISIBLE);
		Socket first = P.link;
		P.silent = true;
		try {
			assertTrue(Host.waitFor(() -> P.link != first, 15000));
			P.silent = false;
			P.raw = 300;
			assertTrue(shows(main, R.id.phValueText, "4.55"));
			P.unplug();
			answer(main, R.string.outlink, 0);
		} finally {
			P.silent = false;
			P.start();
		}
	}

	@Test
	public void draggingTheMarkersSendsTheLimitsAndShowsThem() {
		open(false);
		View gauge = main.findViewById(R.id.ph_view);
		gauge.draw(new Canvas(Bitmap.createBitmap(gauge.getWidth(), gauge.getHeight(), Bitmap.Config.ARGB_8888)));
		float unit = (int) (gauge.getWidth() * 0.2f), track = gauge.getHeight() - unit - (int) (unit / 2), bottom = track + unit / 2;
		drag(gauge, 3.5f * unit, bottom, (140 - 80) * track / 140 + unit / 2);
		assertTrue(shows(main, R.id.ph_safe_max, "8.0"));
		drag(gauge, 4.5f * unit, bottom, (140 - 70) * track / 140 + unit / 2);
		assertTrue(shows(main, R.id.ph_safe_min, "7.0"));
		assertEquals("8.0", text(main, R.id.ph_safe_max));
		assertTrue(P.min > 0 && P.max > P.min);
	}

	@Test
	public void calibrationSavesPointsControlAndOffset() {
		open(true);
		assertTrue(Host.waitFor(() -> main.findViewById(R.id.calibrationBtn).getVisibility() == View.VISIBLE, 5000));
		main.findViewById(R.id.calibrationBtn).performClick();
		cal = (calibrationActivity) App.startNext(main);
		P.raw = 600;
		assertTrue(shows(cal, R.id.nowVolitageText, "600"));
		cal.findViewById(R.id.cal918Btn).performClick();
		answer(cal, R.string.calibration918, DialogInterface.BUTTON_POSITIVE);
		cal.findViewById(R.id.defaultBtn).performClick();
		P.raw = 280;
		assertTrue(shows(cal, R.id.nowVolitageText, "280"));
		type(cal, R.id.editValueView, "4.00");
		cal.findViewById(R.id.addPointBtn).performClick();
		P.raw = 410;
		assertTrue(shows(cal, R.id.nowVolitageText, "410"));
		cal.findViewById(R.id.cal686Btn).performClick();
		answer(cal, R.string.calibration686, DialogInterface.BUTTON_POSITIVE);
		cal.findViewById(R.id.cal918Btn).performLongClick();
		answer(cal, "Quict set 918 Point?", DialogInterface.BUTTON_POSITIVE);
		cal.findViewById(R.id.radioHigh).performClick();
		answer(cal, R.string.ph_higher_control_warning, DialogInterface.BUTTON_POSITIVE);
		cal.findViewById(R.id.controlPixNormal).performClick();
		type(cal, R.id.phControlValueEdit, "8.00");
		type(cal, R.id.minPHEditText, "7.0");
		type(cal, R.id.maxEditText, "8.5");
		type(cal, R.id.temperatureCal, "24.5");
		cal.findViewById(R.id.saveBtn).performClick();
		assertTrue(cal.isFinishing());
		assertTrue(Host.waitFor(() -> P.readings[2] == 515, 5000));
		assertArrayEquals(new int[] {400, 685, 918}, P.standards);
		assertArrayEquals(new int[] {280, 410, 515}, P.readings);
		assertEquals(1, P.direction);
		assertEquals(464, P.target);
		assertEquals(8, P.band);
		assertEquals(105, P.tcal);
		assertTrue(P.min > 0 && P.max > P.min);
		assertTrue(Host.waitFor(() -> "105".equals(PhPeer.TCAL.get(P.hexId())), 5000));
		assertTrue(shows(main, R.id.temperatureTextview, "24.5\u2103"));
	}

	@Test
	public void calibrationSaveRefusesOutOfRangeValues() {
		open(false);
		assertTrue(Host.waitFor(() -> main.findViewById(R.id.calibrationBtn).getVisibility() == View.VISIBLE, 5000));
		main.findViewById(R.id.calibrationBtn).performClick();
		cal = (calibrationActivity) App.startNext(main);
		Object[][] cases = {{"50", "7.00", R.string.error_temp_cal}, {"25", "-2", R.string.too_small}, {"25", "25", R.string.too_big}};
		for (Object[] c : cases) {
			type(cal, R.id.temperatureCal, (String) c[0]);
			type(cal, R.id.phControlValueEdit, (String) c[1]);
			cal.findViewById(R.id.saveBtn).performClick();
			answer(cal, c[2], DialogInterface.BUTTON_POSITIVE);
			assertFalse(cal.isFinishing());
		}
		assertEquals(0, P.target);
		type(cal, R.id.phControlValueEdit, "7.20");
		cal.findViewById(R.id.saveBtn).performClick();
		answer(main, R.string.auto_fix, 0);
		assertTrue(Host.waitFor(() -> P.target == 428, 5000));
	}

	@Test
	public void settingsBindAfterLoginJoinHomeWifiAndReset() {
		String qualifiers = RuntimeEnvironment.getQualifiers();
		RuntimeEnvironment.setQualifiers("zh");
		try {
			open(false);
			main.findViewById(R.id.settingBtn).performClick();
			setting s = (setting) App.startNext(main);
			P.max = 470;
			s.findViewById(R.id.reset_device).performClick();
			answer(s, R.string.reset_tip, DialogInterface.BUTTON_POSITIVE);
			assertTrue(Host.waitFor(() -> P.max == 0, 5000));
			DhcpInfo onDeviceHotspot = new DhcpInfo();
			onDeviceHotspot.gateway = 0x0104A8C0;
			shadowOf(s.getSystemService(WifiManager.class)).setDhcpInfo(onDeviceHotspot);
			s.findViewById(R.id.joinHome).performClick();
			Intent home = shadowOf(s).getNextStartedActivity();
			assertEquals(homeWifiActivity.class.getName(), home.getComponent().getClassName());
			assertEquals(P.ip, home.getStringExtra("openIP"));
			assertEquals(View.VISIBLE, s.findViewById(R.id.joinRemote).getVisibility());
			s.findViewById(R.id.joinRemote).performClick();
			answer(s, R.string.nologin, DialogInterface.BUTTON_POSITIVE);
			assertEquals(loadActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
			searchDevices.prefs.edit().putString("pritavo:username", WebPeer.USER).putString("pritavo:password", WebPeer.md5(WebPeer.PASSWORD)).commit();
			s.findViewById(R.id.joinRemote).performClick();
			answer(s, R.string.addremotetip, DialogInterface.BUTTON_POSITIVE);
			answer(s, R.string.remote_success, DialogInterface.BUTTON_POSITIVE);
			assertEquals(WebPeer.USER, WebPeer.BINDINGS.get(P.hexId()));
			assertEquals("203,0,113,10,6066,1", P.remote);
			assertTrue(s.isFinishing());
		} finally {
			RuntimeEnvironment.setQualifiers(qualifiers);
		}
	}

	@Test
	public void remotePagePostsTheAccountAndClosesOnBack() {
		P.tcal = 3;
		open(true);
		assertTrue(Host.waitFor(() -> main.findViewById(R.id.remote_page).getVisibility() == View.VISIBLE, 5000));
		main.findViewById(R.id.remote_page).performClick();
		PHsensorRemote page = (PHsensorRemote) App.startNext(main);
		PostedWebView posted = Shadow.extract(page.webView);
		assertEquals("https://www.reef-portal.example/showmysea/dosing/checkPHDataMap.php", posted.url);
		assertEquals("id=" + P.hexId() + "&u=reefer&p=" + WebPeer.md5(WebPeer.PASSWORD) + "&tcal=3", posted.body);
		posted.getWebViewClient().shouldOverrideUrlLoading(page.webView, "javascript:back()");
		assertTrue(page.isFinishing());
	}
}
