package com.pritavo.tdsHelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.pritavo.mainController.CloudTest;
import com.pritavo.mainController.loadActivity;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import peers.App;
import peers.Host;
import peers.Peers;
import peers.TdsPeer;
import peers.WebPeer;

@RunWith(RobolectricTestRunner.class)
public class tdsHelperTest {
	static final TdsPeer T = Peers.TDS;
	tdsHelper main;

	@After
	public void close() {
		if (main != null) {
			main.onDestroy();
		}
	}

	void open(searchDevices launcher) {
		T.reset();
		main = (tdsHelper) App.open(launcher, T);
		assertTrue(shows(main, R.id.mainTextView, "FreCount : 1200 - 25"));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean shows(Activity a, int id, String value) {
		return until(() -> text(a, id).equals(value));
	}

	static boolean until(BooleanSupplier c) {
		return Host.waitFor(c, 5000);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void set(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	static boolean dialog(Activity a, int message) {
		return until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& a.getString(message).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Host.waitFor(() -> true, 0);
	}

	@Test
	public void runsFromTheStart() {
		open(CloudTest.startSignedIn());
		assertEquals("120 - 35 - 8", text(main, R.id.mainInfoTextView));
		assertEquals("300", text(main, R.id.nA));
		assertEquals("150", text(main, R.id.nB));
		assertEquals("50", text(main, R.id.nC));
		// a read that ends with an opening brace
		TdsSocketClient.scanMarkers(new byte[] {'{'}, 1);
		set(main, R.id.setFluxText, "");
		click(main, R.id.setFluxButton);
		set(main, R.id.setFluxText, "3.5");
		click(main, R.id.setFluxButton);
		assertTrue(until(() -> T.flux == 35 && T.running == 1));
		click(main, R.id.clearCount);
		assertTrue(shows(main, R.id.mainTextView, "FreCount : 0 - 35"));
		click(main, R.id.stop);
		assertTrue(until(() -> T.running == 0));
		set(main, R.id.nA, "");
		click(main, R.id.setN);
		set(main, R.id.nA, "310");
		set(main, R.id.nB, "160");
		set(main, R.id.nC, "60");
		click(main, R.id.setN);
		assertTrue(until(() -> T.a == 310 && T.b == 160 && T.c == 60 && T.factor == 5));
		click(main, R.id.pumpSwitch);
		assertTrue(until(() -> T.pump == 1));
		click(main, R.id.pumpSwitch);
		assertTrue(until(() -> T.pump == 0));

		click(main, R.id.settingBtn);
		Activity s = App.startNext(main);
		assertEquals("Hardware: V9.21.1.10", text(s, R.id.hardwareVersion));
		click(s, R.id.joinHome);
		assertTrue(dialog(s, R.string.cannot_homewifi));
		answer(DialogInterface.BUTTON_POSITIVE);
		click(s, R.id.reset_device);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(until(() -> T.a == 300 && T.flux == 25));
		click(s, R.id.joinRemote);
		assertTrue(dialog(s, R.string.addremotetip));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(dialog(s, R.string.remote_success));
		assertEquals(WebPeer.USER, WebPeer.BINDINGS.get(T.hexId()));
		assertTrue(until(() -> (searchDevices.remoteServer + ",6868,1").equals(T.remote)));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(s.isFinishing());
	}

	@Test
	public void joinRemoteAsksForLoginAndReportsARefusedBinding() {
		open(App.start());
		click(main, R.id.settingBtn);
		Activity s = App.startNext(main);
		click(s, R.id.joinRemote);
		assertTrue(dialog(s, R.string.nologin));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(loadActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		searchDevices.prefs.edit().putString("pritavo:username", WebPeer.USER).putString("pritavo:password", WebPeer.md5(WebPeer.PASSWORD)).commit();
		WebPeer.BINDINGS.put(T.hexId(), "someone");
		try {
			click(s, R.id.joinRemote);
			answer(DialogInterface.BUTTON_POSITIVE);
			assertTrue(dialog(s, R.string.remote_failure));
			assertNull(T.remote);
		} finally {
			WebPeer.BINDINGS.remove(T.hexId());
		}
	}

	@Test
	public void unreachableHelperShowsNolink() {
		searchDevices launcher = App.start();
		App.row(launcher, T).findViewById(R.id.ip_connect).performClick();
		Intent intent = shadowOf(launcher).getNextStartedActivity().putExtra("openIP", "127.0.0.99");
		Activity a = Robolectric.buildActivity(tdsHelper.class, intent).setup().get();
		assertTrue(dialog(a, R.string.nolink));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void reconnectsWhenStatusStops() {
		open(App.start());
		Socket first = T.link;
		T.mute();
		assertTrue(Host.waitFor(() -> T.link != first, 20000));
		T.count = 2050;
		assertTrue(shows(main, R.id.mainTextView, "FreCount : 2000 - 25"));
	}
}
