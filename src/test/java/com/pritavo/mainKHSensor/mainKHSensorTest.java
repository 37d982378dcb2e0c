package com.pritavo.mainKHSensor;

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
import peers.KhSensorPeer;
import peers.Peers;
import peers.WebPeer;

@RunWith(RobolectricTestRunner.class)
public class mainKHSensorTest {
	static final KhSensorPeer P = Peers.KH_SENSOR;
	mainKHSensor main;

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

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	void set(int id, String value) {
		((TextView) main.findViewById(id)).setText(value);
	}

	/** Taps the button and, if it asks first, answers OK. */
	void tap(int id) {
		ShadowAlertDialog.reset();
		main.findViewById(id).performClick();
		if (ShadowAlertDialog.getLatestAlertDialog() != null) {
			answer(DialogInterface.BUTTON_POSITIVE);
		}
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
	public void readoutCurveChecksCalibrationTestsAndPumpsThenSettings() {
		searchDevices launcher = CloudTest.startSignedIn();
		Intent intent = new Intent(launcher, mainKHSensor.class).putExtra("openIP", P.ip).putExtra("mDeviceID", P.hexId())
				.putExtra("KHSensorVersion", new byte[] {9, 15, 1, 10});
		main = Robolectric.buildActivity(mainKHSensor.class, intent).setup().get();
		assertTrue(until(() -> "0.0".equals(text(R.id.KHValue)) && mainKHSensor.currentValue == 520 && P.acks > 0));
		// a frame cut in two by the reads is put together
		byte[] sst = {1, -2, 'h', 16, 'S', 'S', 'T', 77, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		mainKHSensor.client.parseFrames(java.util.Arrays.copyOfRange(sst, 0, 9), 0);
		mainKHSensor.client.parseFrames(java.util.Arrays.copyOfRange(sst, 9, sst.length), 0);
		assertEquals(77, mainKHSensor.values[0]);
		// two frames in one read are both handled
		byte[] two = java.util.Arrays.copyOf(sst, 44);
		System.arraycopy(sst, 0, two, 22, 22);
		two[7] = 66;
		mainKHSensor.client.parseFrames(two, 0);
		assertEquals(77, mainKHSensor.values[0]);

		// the titration: the count rises, the reading falls, the screen shows the progress and keeps the curve;
		// an uncalibrated probe (high and calc alike) shows 0%
		int calc = P.calc;
		P.calc = P.high;
		tap(R.id.startDosingTest);
		assertTrue(until(() -> mainKHSensor.totalCount >= 2 && text(R.id.KHValue).endsWith("%")
				&& text(R.id.showMsgText).contains("(" + mainKHSensor.stepIndex + ")")));
		int n = mainKHSensor.totalCount;
		assertEquals(520 - 20 * n, mainKHSensor.history[n][1]);
		tap(R.id.closeDosingTest);
		assertTrue(until(() -> P.mode == 0 && mainKHSensor.mode == 0));
		// then the value is the acid's volume (steps * 10 ml / steps per 10 ml), calibrated (here 1/100)
		assertTrue(until(() -> P.steps > 0 && !text(R.id.KHValue).endsWith("%")
				&& Math.abs(Float.parseFloat(text(R.id.KHValue)) - P.steps * 10f / P.spu / 100) < 1e-6));
		P.calc = calc;

		tap(R.id.synCheckData);
		assertTrue(until(() -> "1,2,3,4,5,6,7,8,9".equals(text(R.id.showInfoText)) && "1213".equals(text(R.id.value9))));
		assertEquals("607", text(R.id.value6));
		// an empty field ends each of these entries
		set(R.id.value1, "");
		tap(R.id.saveCheckData);
		set(R.id.firstAddValue, "");
		tap(R.id.firstAddBtn);
		set(R.id.calibrateStepEdite, "");
		tap(R.id.calibrateStep);
		set(R.id.ph420_test_point, "");
		tap(R.id.use450Btn);
		set(R.id.value1, "21");
		set(R.id.value9, "4321");
		tap(R.id.saveCheckData);
		assertEquals(main.getString(R.string.confirm_tip), message());
		assertTrue(until(() -> P.checks[0] == 21 && P.checks[11] == 43 && P.checks[12] == 21 && P.checks[5] == 6));
		set(R.id.firstAddValue, "25");
		tap(R.id.firstAddBtn);
		assertTrue(until(() -> P.firstAdd == 25 && mainKHSensor.altCount == 25));
		set(R.id.calibrateStepEdite, "8");
		tap(R.id.calibrateStep);
		assertTrue(until(() -> P.spu == 2500));

		// pH calibration: pH 4.00 is refused while the reading is high
		P.current = 480;
		assertTrue(until(() -> mainKHSensor.currentValue == 480));
		tap(R.id.ph400Btn);
		tap(R.id.ph686Btn);
		assertTrue(until(() -> P.high == 480 && P.calc == 314));
		assertEquals(280, P.low);
		P.current = 270;
		assertTrue(until(() -> mainKHSensor.currentValue == 270));
		tap(R.id.ph400Btn);
		assertTrue(until(() -> P.low == 270 && P.calc == 299));
		set(R.id.ph420_test_point, "4.2");
		tap(R.id.use450Btn);
		assertTrue(until(() -> P.calc == 283));
		tap(R.id.use430Btn);
		assertTrue(until(() -> P.calc == 314));

		tap(R.id.testWeight);
		assertTrue(until(() -> P.mode == 10));
		tap(R.id.test9step);
		assertTrue(until(() -> P.mode == 11));
		int steps = P.steps;
		tap(R.id.calibrate1mlStep);
		assertTrue(until(() -> P.steps == steps + 250));
		tap(R.id.resetCount);
		assertTrue(until(() -> P.steps == 0 && P.total == 0));
		tap(R.id.stepRun);
		assertTrue(until(() -> P.manual == 2500));
		touch(R.id.zhengzhuan, MotionEvent.ACTION_DOWN);
		assertTrue(until(() -> P.motor == 1));
		touch(R.id.zhengzhuan, MotionEvent.ACTION_UP);
		assertTrue(until(() -> P.motor == 0));
		touch(R.id.fanzhuan, MotionEvent.ACTION_DOWN);
		assertTrue(until(() -> P.motor == 2));
		touch(R.id.fanzhuan, MotionEvent.ACTION_UP);
		assertTrue(until(() -> P.motor == 0));
		tap(R.id.addWaterBtn);
		assertTrue(until(() -> P.water == 1 && P.pulses > 0));
		tap(R.id.inSave);
		assertTrue(until(() -> P.water == 0 && P.inMl > 0));
		tap(R.id.outputWaterBtn);
		assertTrue(until(() -> P.water == 2));
		tap(R.id.outputSave);
		assertTrue(until(() -> P.water == 0 && P.outMl > 0));
		main.findViewById(R.id.resetCount).performLongClick();
		assertTrue(until(() -> P.pulses == 0));

		main.findViewById(R.id.setting).performClick();
		Activity s = peers.App.startNext(main);
		s.findViewById(R.id.joinHome).performClick();
		assertEquals(s.getString(R.string.cannot_homewifi), message());
		s.findViewById(R.id.reset_device).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(until(() -> P.spu == 2000 && P.firstAdd == 0));
		s.findViewById(R.id.joinRemote).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(until(() -> s.getString(R.string.remote_success).equals(message())));
		assertTrue(until(() -> "203,0,113,10,8040,1".equals(P.remote)));
		assertEquals(WebPeer.USER, WebPeer.BINDINGS.get(P.hexId()));
	}
}
