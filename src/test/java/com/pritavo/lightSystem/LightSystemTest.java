package com.pritavo.lightSystem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pritavo.deviceUpdate.deviceUpdate;
import com.pritavo.mainController.CloudTest;
import com.pritavo.mainController.loadActivity;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import peers.App;
import peers.Host;
import peers.LightPeer;
import peers.Peers;
import peers.WebPeer;

@RunWith(RobolectricTestRunner.class)
public class LightSystemTest {
	static final LightPeer P = Peers.LIGHT;
	lightSystem main;

	@Before
	public void reset() {
		P.reset();
	}

	@After
	public void close() {
		if (main != null) {
			main.onDestroy();
		}
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean until(BooleanSupplier c) {
		return Host.waitFor(c, 5000);
	}

	static String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void showsStatusSyncsClockSetsPowerAndChannelsAndSettings() {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:00"));
		try {
			main = (lightSystem) App.open(App.start(), P);
			assertTrue(until(() -> text(main, R.id.synTimeBtn).equals("8:0 25")));
			assertEquals("80% 80% 60% 60% 40% 40% -01\r\n3276: 3276: 2457: 2457: 1638: 1638: ", text(main, R.id.infoText));
			main.findViewById(R.id.synTimeBtn).performClick();
			Calendar c = Calendar.getInstance();
			int phone = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
			assertTrue(until(() -> Math.abs(P.now() / 60 - phone) <= 1 && text(main, R.id.synTimeBtn).equals(P.now() / 3600 + ":" + P.now() / 60 % 60 + " 25")));
			((SeekBar) main.findViewById(R.id.powerSeekbar)).setProgress(50);
			main.findViewById(R.id.power100).performClick();
			assertTrue(until(() -> text(main, R.id.infoText).endsWith("\n1638: 1638: 1228: 1228: 819: 819: ")));
			for (int i = 0; i < 6; i++) {
				lightSystem.seekBars[i].setProgress(10 * i + 10);
			}
			shadowOf(lightSystem.seekBars[2]).getOnSeekBarChangeListener().onStopTrackingTouch(lightSystem.seekBars[2]);
			assertTrue(until(() -> text(main, R.id.infoText).startsWith("10% 20% 30% 40% 50% 60% -11\r\n204: 409: ")));

			main.findViewById(R.id.settingBtn).performClick();
			Activity s = App.startNext(main);
			assertEquals("Hardware: V9.1.1.10", text(s, R.id.hardwareVersion));
			s.findViewById(R.id.update_device).performClick();
			Intent update = shadowOf(s).getNextStartedActivity();
			assertEquals(deviceUpdate.class.getName(), update.getComponent().getClassName());
			assertEquals(P.hexId(), update.getStringExtra("mDeviceID"));
			assertArrayEquals(new byte[] {9, 1, 1, 10}, update.getByteArrayExtra("Version"));
			s.findViewById(R.id.joinRemote).performClick();
			assertEquals(s.getString(R.string.nologin), message());
			answer(DialogInterface.BUTTON_POSITIVE);
			assertEquals(loadActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
			s.findViewById(R.id.joinHome).performClick();
			assertEquals(s.getString(R.string.cannot_homewifi), message());
			s.findViewById(R.id.reset_device).performClick();
			answer(DialogInterface.BUTTON_POSITIVE);
			assertTrue(until(() -> P.master == 100 && P.mode == 0 && P.power[0] == 80));
			// leaving the screen stops the heartbeat
			main.onDestroy();
			assertTrue(Host.cancelled(main.timer));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void joinsRemoteWhenSignedInUnlessTheBindingIsRefused() {
		main = (lightSystem) App.open(CloudTest.startSignedIn(), P);
		main.findViewById(R.id.settingBtn).performClick();
		Activity s = App.startNext(main);
		WebPeer.BINDINGS.put(P.hexId(), "someone");
		s.findViewById(R.id.joinRemote).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(until(() -> s.getString(R.string.remote_failure).equals(message())));
		answer(DialogInterface.BUTTON_POSITIVE);
		WebPeer.BINDINGS.remove(P.hexId());
		s.findViewById(R.id.joinRemote).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(until(() -> s.getString(R.string.remote_success).equals(message())));
		assertEquals(WebPeer.USER, WebPeer.BINDINGS.get(P.hexId()));
		assertTrue(until(() -> (searchDevices.remoteServer + "," + searchDevices.port1 + ",1").equals(P.remote)));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(s.isFinishing());
	}

	@Test
	public void unreachableLightShowsNolink() {
		searchDevices launcher = App.start();
		App.row(launcher, P).findViewById(R.id.ip_connect).performClick();
		Intent intent = shadowOf(launcher).getNextStartedActivity().putExtra("openIP", "127.0.0.99");
		Activity a = Robolectric.buildActivity(lightSystem.class, intent).setup().get();
		assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals(a.getString(R.string.nolink), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}
}
