package com.pritavo.mainORPSensor;

import static com.pritavo.mainORPSimpleSensor.mainORPSimpleSensorTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.pritavo.mainController.CloudTest;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import peers.App;
import peers.OrpPeer;
import peers.Peers;
import peers.PostedWebView;
import peers.WebPeer;

@RunWith(RobolectricTestRunner.class)
public class mainORPSensorTest {
	static final OrpPeer P = Peers.ORP;
	mainORPSensor main;

	@After
	public void close() {
		if (main != null) {
			main.controlPolling("stop");
			main.onDestroy();
		}
		WebPeer.BINDINGS.remove(P.hexId());
	}

	static void tap(Activity a, int id) {
		View v = a.findViewById(id);
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	static String day(LocalDateTime t) {
		return " " + t.getDayOfMonth() + "." + t.getMonthValue();
	}

	/** Started with the extras that the launcher's tap on a kind 9 sensor carries. */
	@Test
	@Config(shadows = PostedWebView.class)
	public void readsLogsCalibratesAndBinds() {
		P.reset();
		P.clock = P.clock.minusDays(3);
		WebPeer.BINDINGS.put(P.hexId(), WebPeer.USER);
		searchDevices launcher = CloudTest.startSignedIn();
		App.row(launcher, P).findViewById(R.id.ip_connect).performClick();
		Intent intent = shadowOf(launcher).getNextStartedActivity().setClass(launcher, mainORPSensor.class);
		main = Robolectric.buildActivity(mainORPSensor.class, intent).setup().get();
		assertTrue(shows(main, R.id.phValueText, "395"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.ph_c_off).getVisibility());
		android.text.format.Time phone = new android.text.format.Time();
		phone.setToNow();
		assertTrue(until(() -> P.clock.toLocalDate().equals(LocalDate.of(phone.year, phone.month + 1, phone.monthDay))));
		P.raw = 400;
		assertTrue(shows(main, R.id.phValueText, "248"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.ph_c_on).getVisibility());

		set(main, R.id.phControlValueEdit, "6.8");
		set(main, R.id.minPHEditText, "6");
		set(main, R.id.maxEditText, "8");
		click(main, R.id.uploadControlBtn);
		assertTrue(until(() -> P.control == mainORPSensor.controlSetpoint));
		int control = P.control;
		set(main, R.id.phControlValueEdit, "14.5");
		click(main, R.id.uploadControlBtn);
		assertFalse(peers.Host.waitFor(() -> P.control != control, 1500));
		set(main, R.id.minTemperatureEditText, "25");
		set(main, R.id.maxTemperatureEditText, "30");
		click(main, R.id.setErrorTempBtn);
		assertEquals(512, mainORPSensor.minTempRaw);

		click(main, R.id.dataMapBtn);
		Activity m = App.startNext(main);
		int page = mapData.pageIndex;
		LocalDateTime today = P.clock.minusDays(page);
		assertTrue(shows(m, R.id.date_log, day(today)));
		assertEquals(P.log[page][P.clock.getHour()], mapData.waterData[P.clock.getHour()]);
		tap(m, R.id.last_page);
		assertTrue(shows(m, R.id.date_log, day(today.minusDays(1))));
		assertEquals(P.log[page + 1][5], mapData.waterData[5]);
		tap(m, R.id.last_page);
		assertTrue(until(() -> mapData.pageIndex == page + 1));
		assertEquals(day(today.minusDays(1)), text(m, R.id.date_log));
		tap(m, R.id.next_page);
		assertTrue(shows(m, R.id.date_log, day(today)));
		m.finish();

		click(main, R.id.calibrationBtn);
		Activity c = App.startNext(main);
		assertEquals("350", text(c, R.id.phControlValueEdit));
		assertEquals("20", text(c, R.id.endTimeHourEditText));
		assertEquals(P.maxMv + " " + P.minMv + " " + P.limit + " " + P.rest, text(c, R.id.maxEditText) + " "
				+ text(c, R.id.minPHEditText) + " " + text(c, R.id.limitMinute) + " " + text(c, R.id.rest_minute));
		P.raw = 450;
		click(c, R.id.cal0Btn);
		assertTrue(until(() -> P.cal[1] == 450));
		assertTrue(shows(main, R.id.phValueText, "0"));
		set(c, R.id.maxEditText, "");
		click(c, R.id.saveBtn);
		set(c, R.id.maxEditText, "480");
		set(c, R.id.minPHEditText, "200");
		set(c, R.id.phControlValueEdit, "360");
		set(c, R.id.limitMinute, "15");
		set(c, R.id.rest_minute, "45");
		click(c, R.id.saveBtn);
		assertTrue(until(() -> P.maxMv == 480 && P.minMv == 200 && P.target == 360 && P.limit == 15 && P.rest == 45));

		RuntimeEnvironment.setQualifiers("zh");
		click(main, R.id.settingBtn);
		Activity s = App.startNext(main);
		click(s, R.id.reset_device);
		answer(s.getString(R.string.reset_tip), DialogInterface.BUTTON_POSITIVE);
		assertTrue(until(() -> P.cal[1] == 502 && P.target == 350));
		click(s, R.id.joinRemote);
		answer(s.getString(R.string.addremotetip), DialogInterface.BUTTON_POSITIVE);
		answer(s.getString(R.string.remote_success), DialogInterface.BUTTON_POSITIVE);
		assertEquals(searchDevices.remoteServer + ",6868,1", P.remote);

		assertEquals(View.VISIBLE, main.findViewById(R.id.remote_page).getVisibility());
		click(main, R.id.remote_page);
		ORPsensorRemote r = (ORPsensorRemote) App.startNext(main);
		PostedWebView posted = Shadow.extract(r.webView);
		assertEquals("https://www.vendor.example/dosing/checkPHDataMap.php", posted.url);
		assertEquals("id=" + P.hexId() + "&u=reefer&p=" + WebPeer.md5(WebPeer.PASSWORD), posted.body);
	}
}
