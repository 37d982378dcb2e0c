package com.pritavo.mainKH;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.pritavo.mainController.CloudTest;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import peers.Host;
import peers.KhTitratorPeer;
import peers.Peers;
import peers.WebPeer;

@RunWith(RobolectricTestRunner.class)
public class mainKHTest {
	static final KhTitratorPeer P = Peers.KH_TITRATOR;
	mainKH main;

	@Before
	public void reset() throws IOException {
		P.start();
		P.reset();
	}

	@After
	public void close() {
		if (main != null) {
			main.onDestroy();
		}
	}

	static boolean until(java.util.function.BooleanSupplier c) {
		return Host.waitFor(c, 5000);
	}

	String info() {
		return ((TextView) main.findViewById(R.id.mainInfoShow)).getText().toString();
	}

	void touch(int id, int action) {
		main.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	static String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void stepsSpeedDriverPumpsAndReadoutThenSettings() {
		searchDevices launcher = CloudTest.startSignedIn();
		Intent intent = new Intent(launcher, mainKH.class).putExtra("openIP", P.ip).putExtra("mDeviceID", P.hexId())
				.putExtra("Version", new byte[] {9, 14, 1, 10});
		main = Robolectric.buildActivity(mainKH.class, intent).setup().get();
		assertTrue(until(() -> info().startsWith("812 testKHStep:0 ") && P.acks > 0));
		// a frame cut in two by the reads is put together
		byte[] khk = new byte[44];
		System.arraycopy(new byte[] {1, (byte) 0xFE, 0x68, 40, 'K', 'H', 'K', 0, 0, 43, 21}, 0, khk, 0, 11);
		mainKH.connection.parseFrames(java.util.Arrays.copyOfRange(khk, 0, 20), mainKH.deviceMode);
		mainKH.connection.parseFrames(java.util.Arrays.copyOfRange(khk, 20, khk.length), mainKH.deviceMode);
		assertEquals(4321, mainKH.phValue);
		// two frames in one read are both handled
		byte[] two = java.util.Arrays.copyOf(khk, 88);
		System.arraycopy(khk, 0, two, 44, 44);
		two[10] = 20;
		mainKH.connection.parseFrames(two, mainKH.deviceMode);
		assertEquals(4321, mainKH.phValue);
		// a read that ends with an opening brace
		ConnectionManager.scanFrames(new byte[] {'{'}, 1);
		int[] steps = {R.id.go_step_9, 9, R.id.go_step_1, 1, R.id.go_step_7, 7};
		for (int i = 0; i < steps.length; i += 2) {
			int step = steps[i + 1];
			main.findViewById(steps[i]).performClick();
			assertTrue(until(() -> P.testStep == step && info().contains(" testKHStep:" + step + " ")));
		}
		main.findViewById(R.id.changeSpeed).performClick();
		assertTrue(until(() -> P.count == 1875 && P.div == 16));
		main.findViewById(R.id.updateDriver).performClick();
		assertTrue(until(() -> P.driver == 1));
		touch(R.id.inPump, MotionEvent.ACTION_DOWN);
		touch(R.id.mixPump, MotionEvent.ACTION_DOWN);
		assertTrue(until(() -> P.in && P.mix && !P.out));
		touch(R.id.inPump, MotionEvent.ACTION_UP);
		touch(R.id.outPump, MotionEvent.ACTION_DOWN);
		assertTrue(until(() -> !P.in && P.out));
		touch(R.id.inStepPump, MotionEvent.ACTION_DOWN);
		assertTrue(until(() -> {
			int drops = P.drops, now = P.now;
			return drops >= 2 && info().contains(" nowRecordPH:" + now + " ") && info().contains(" stepValueDropCount:" + drops + " ");
		}));
		touch(R.id.step_stop, MotionEvent.ACTION_DOWN);
		assertTrue(until(() -> P.stepper == 0));
		touch(R.id.outStepPump, MotionEvent.ACTION_DOWN);
		assertTrue(until(() -> P.stepper == 2));

		main.findViewById(R.id.settingBtn).performClick();
		Activity s = peers.App.startNext(main);
		assertEquals("Hardware: V9.14.1.10", ((TextView) s.findViewById(R.id.hardwareVersion)).getText().toString());
		s.findViewById(R.id.joinHome).performClick();
		assertEquals(s.getString(R.string.cannot_homewifi), message());
		s.findViewById(R.id.reset_device).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(until(() -> P.testStep == 0 && P.stepper == 0 && !P.out));
		s.findViewById(R.id.joinRemote).performClick();
		assertEquals(s.getString(R.string.addremotetip), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(until(() -> s.getString(R.string.remote_success).equals(message())));
		assertTrue(until(() -> (searchDevices.remoteServer + ",6868,1").equals(P.remote)));
		assertEquals(WebPeer.USER, WebPeer.BINDINGS.get(P.hexId()));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(s.isFinishing());
	}
}
