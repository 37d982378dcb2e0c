package com.pritavo.doserSensor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.format.Time;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pritavo.deviceUpdate.deviceUpdate;
import com.pritavo.function.setWifiActivity;
import com.pritavo.mainController.CloudTest;
import com.pritavo.mainController.loadActivity;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.time.LocalDateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import peers.App;
import peers.DoserSensorPeer;
import peers.Host;
import peers.Peers;
import peers.WebPeer;

@RunWith(RobolectricTestRunner.class)
public class doserSensorTest {
	static final DoserSensorPeer P = Peers.DOSER_SENSOR;
	ActivityController<doserSensor> main;

	@Before
	public void reset() {
		P.reset();
	}

	@After
	public void close() {
		if (main != null) {
			main.get().onDestroy();
		}
	}

	/** Taps the sensor's row; the launcher's intent may be given another firmware version. */
	doserSensor open(searchDevices launcher, int variant) {
		App.row(launcher, P).findViewById(R.id.ip_connect).performClick();
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		if (variant != 0) {
			intent.putExtra("StepperVersion", new byte[] {9, 22, (byte) variant, 10});
		}
		main = Robolectric.buildActivity(doserSensor.class, intent).setup();
		assertTrue(until(() -> "03:04".equals(text(main.get(), R.id.device_time))));
		return main.get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean until(java.util.function.BooleanSupplier c) {
		return Host.waitFor(c, 5000);
	}

	static boolean shows(int message) {
		return until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && RuntimeEnvironment.getApplication()
				.getString(message).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String started(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void showsTimeValuesAndTableSyncsTimeThenSettingsReachTheDevice() {
		doserSensor a = open(App.start(), 0);
		assertEquals("1234 - 2345 - 3456 - 4567 - 5678", text(a, R.id.data_info));
		ListView table = a.findViewById(R.id.water_data_ListView);
		assertTrue(until(() -> doserSensor.ready && P.acks > 0));
		assertTrue(until(() -> P.tableRequests[2] == P.tableRequests[1]));
		// a read that ends with an opening brace
		SensorConnection.scanMarkers(new byte[] {'{'}, 1);
		shadowOf(table).populateItems();
		View row = table.getChildAt(2);
		assertEquals("2", ((TextView) row.findViewById(R.id.time)).getText().toString());
		assertEquals("201", ((TextView) row.findViewById(R.id.ch1)).getText().toString());
		assertEquals("205", ((TextView) row.findViewById(R.id.ch5)).getText().toString());
		a.findViewById(R.id.device_time).performClick();
		Time phone = new Time();
		phone.setToNow();
		assertTrue(until(() -> {
			LocalDateTime clock = P.clock();
			return clock.getHour() == phone.hour && clock.getMinute() == phone.minute && clock.getMonthValue() == phone.month + 1
					&& String.format("%02d:%02d", phone.hour, phone.minute).equals(text(a, R.id.device_time));
		}));

		// on the module's access point the settings offer the home Wi-Fi entry
		DhcpInfo ap = new DhcpInfo();
		ap.gateway = 0xFE10A8C0;
		shadowOf((WifiManager) a.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(ap);
		Activity s = settings(a);
		main.pause().stop();
		assertEquals(View.VISIBLE, s.findViewById(R.id.homewifi).getVisibility());
		s.findViewById(R.id.homewifi).performClick();
		assertEquals(setWifiActivity.class.getName(), started(s));
		s.findViewById(R.id.update_device).performClick();
		Intent update = shadowOf(s).getNextStartedActivity();
		assertEquals(deviceUpdate.class.getName(), update.getComponent().getClassName());
		assertEquals(P.ip, update.getStringExtra("openIP"));
		s.findViewById(R.id.reset_button).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(until(() -> P.values[0] == 0));
		s.findViewById(R.id.hidewifi).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(until(() -> P.apMode == 1));
		assertTrue(shows(R.string.remote_success));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(s.isFinishing());
		main.restart().start().resume();
		assertTrue(until(() -> "0 - 0 - 0 - 0 - 0".equals(text(a, R.id.data_info))));
		// two frames in one read are both handled
		byte[] two = new byte[56];
		System.arraycopy(new byte[] {1, (byte) 0xFE, 0x68, 24, 'S', 'Y', 'S', 5}, 0, two, 0, 8);
		System.arraycopy(new byte[] {1, (byte) 0xFE, 0x68, 24, 'S', 'Y', 'S', 7}, 0, two, 28, 8);
		doserSensor.connection.parseFrames(two, 0);
		assertEquals(7, doserSensor.hours);
	}

	Activity settings(doserSensor a) {
		a.findViewById(R.id.setting).performClick();
		return App.startNext(a);
	}

	@Test
	public void oldFirmwareBindsThroughTheModuleUnlessTheCloudRefuses() {
		Activity s = settings(open(CloudTest.startSignedIn(), 0));
		WebPeer.BINDINGS.put(doserSensor.deviceId, "someone");
		s.findViewById(R.id.yc_button).performClick();
		assertTrue(shows(R.string.remote_failure));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(P.remote);
		WebPeer.BINDINGS.remove(doserSensor.deviceId);
		P.moduleStatus = 500;
		s.findViewById(R.id.yc_button).performClick();
		assertTrue(until(() -> !setting.progressDialog.isShowing()));
		assertTrue(shows(R.string.remote_failure));
		answer(DialogInterface.BUTTON_POSITIVE);
		P.moduleStatus = 200;
		WebPeer.BINDINGS.remove(doserSensor.deviceId);
		s.findViewById(R.id.yc_button).performClick();
		assertTrue(shows(R.string.remote_success));
		assertEquals(WebPeer.USER, WebPeer.BINDINGS.get(doserSensor.deviceId));
		assertEquals("203.0.113.10:8081", P.remote);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(s.isFinishing());
	}

	@Test
	public void newFirmwareBindingAsksForLoginThenSetsTheRemoteServer() {
		Activity s = settings(open(App.start(), 5));
		s.findViewById(R.id.yc_button).performClick();
		assertTrue(shows(R.string.nologin));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(loadActivity.class.getName(), started(s));
		searchDevices.prefs.edit().putString("pritavo:username", WebPeer.USER)
				.putString("pritavo:password", WebPeer.md5(WebPeer.PASSWORD)).commit();
		s.findViewById(R.id.yc_button).performClick();
		assertTrue(shows(R.string.addremotetip));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(shows(R.string.remote_success));
		assertTrue(until(() -> (searchDevices.remoteServer + ",6081,1").equals(P.remote)));
		assertEquals(WebPeer.USER, WebPeer.BINDINGS.get(doserSensor.deviceId));
	}
}
