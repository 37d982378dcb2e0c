package com.pritavo.padModeSystem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import peers.App;
import peers.DevicePeer;
import peers.DosingPeer;
import peers.Host;
import peers.Peers;
import peers.PhOrpTesterPeer;
import peers.StepperPeer;
import peers.WaterChangerPeer;

@RunWith(RobolectricTestRunner.class)
public class padModeSystemTest {
	static final DosingPeer D1 = Peers.PUMP_NEW, D2 = Peers.PUMP_OLD;
	static final StepperPeer S = Peers.STEPPER;
	static final WaterChangerPeer W = Peers.WATER_CHANGER;
	static final PhOrpTesterPeer T = Peers.PH_ORP_TESTER, C = Peers.PH_CONTROLLER;
	padModeSystem pad;

	static boolean until(BooleanSupplier c) {
		return Host.waitFor(c, 5000);
	}

	/** Long-press the device's row, then "setpad" (and for a pump the slot's button). */
	static void setpad(searchDevices launcher, DevicePeer peer, int slotButton) {
		App.row(launcher, peer).performLongClick();
		press(DialogInterface.BUTTON_NEUTRAL);
		if (slotButton != 0) {
			press(slotButton);
		}
	}

	static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text(int id) {
		return ((TextView) pad.findViewById(id)).getText().toString();
	}

	boolean linked(int id) {
		return ((TextView) pad.findViewById(id)).getCurrentTextColor() == 0xff00d814;
	}

	padModeSystem open(searchDevices launcher) {
		return Robolectric.buildActivity(padModeSystem.class, new Intent(launcher, padModeSystem.class)).setup().get();
	}

	@Test
	public void showsTheRolesAndReachesTheirDevices() {
		int[] doses = D1.dose.clone(), doses2 = D2.dose.clone();
		int raw = C.phRaw;
		C.phRaw = 412;
		S.reset();
		W.reset();
		D1.dose[0] = 1234;
		D1.dose[1] = 505;
		D2.dose[3] = 700;
		searchDevices launcher = App.start();
		setpad(launcher, D1, DialogInterface.BUTTON_NEUTRAL);
		setpad(launcher, D2, DialogInterface.BUTTON_POSITIVE);
		setpad(launcher, S, 0);
		setpad(launcher, W, 0);
		searchDevices.prefs.edit().putString("padmode:op", "gone").putString("gone", "127.0.0.99").commit();
		pad = open(launcher);
		assertTrue(until(() -> ShadowDialog.getLatestDialog() != null && pad.getString(R.string.nolink)
				.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()))));
		press(DialogInterface.BUTTON_NEGATIVE);
		pad.onDestroy();
		setpad(launcher, T, 0);
		setpad(launcher, C, 0);
		pad = open(launcher);
		try {
			assertTrue(until(() -> "12.34".equals(text(R.id.dosing1CH1)) && "5.05".equals(text(R.id.dosing1CH2))
					&& "7".equals(text(R.id.dosing2CH4)) && "10.0".equals(text(R.id.stepDosingText))));
			// each role's link shows as up at a refresh (a reply may fall into the next 2 s window)
			for (int signal : new int[] {R.id.signal1, R.id.signal2, R.id.signal3, R.id.signal4, R.id.signal5, R.id.signal6}) {
				assertTrue(until(() -> linked(signal)));
			}
			assertTrue(until(() -> "8.09".equals(text(R.id.phText)) && "300".equals(text(R.id.orpText))
					&& "25.5".equals(text(R.id.tempText)) && "6.86".equals(text(R.id.phCAText))));
			assertTrue(until(() -> text(R.id.wmInfoText).startsWith(pad.getString(R.string.automode))));
			assertEquals(pad.getString(R.string.normal), text(R.id.waterLevelText));

			pad.findViewById(R.id.sensor_switch).performClick();
			assertTrue(until(() -> W.sensor == 1));
			pad.findViewById(R.id.auto_change_switch).performClick();
			assertTrue(until(() -> W.mode == 0 && text(R.id.wmInfoText).startsWith(pad.getString(R.string.manualmode))));
			pad.findViewById(R.id.change_once).performClick();
			press(DialogInterface.BUTTON_POSITIVE);
			assertTrue(until(() -> W.state == 1 && text(R.id.wmInfoText).contains(pad.getString(R.string.drained))));
			pad.findViewById(R.id.stop).performClick();
			press(DialogInterface.BUTTON_POSITIVE);
			assertTrue(until(() -> W.state == 0 && W.out == 0));
			pad.findViewById(R.id.add_salt_stander).performClick();
			press(DialogInterface.BUTTON_POSITIVE);
			assertTrue(until(() -> W.state == 2 && W.in == 1));
			pad.findViewById(R.id.salt_mode).performClick();
			press(DialogInterface.BUTTON_POSITIVE);
			assertTrue(until(() -> W.mode == 4 && text(R.id.wmInfoText).contains(pad.getString(R.string.cw_saltmode))));

			pad.findViewById(R.id.dosing1View).performClick();
			Dialog dosing = ShadowDialog.getLatestDialog();
			assertTrue(until(() -> D1.mode == 0));
			dosing.findViewById(R.id.diding1_tb2).performClick();
			assertTrue(until(() -> D1.on[1]));
			dosing.findViewById(R.id.diding1_tb3).performClick();
			assertTrue(until(() -> D1.on[2]));
			assertFalse(((android.widget.CompoundButton) dosing.findViewById(R.id.diding1_tb2)).isChecked());
			dosing.findViewById(R.id.diding1_tb3).performClick();
			assertTrue(until(() -> !D1.on[2]));
			dosing.cancel();
			assertTrue(until(() -> D1.mode == 1));

			pad.findViewById(R.id.stepView).performClick();
			SeekBar speed = ShadowDialog.getLatestDialog().findViewById(R.id.stepperSpeedSeekbar);
			speed.setProgress(200);
			shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
			assertTrue(until(() -> S.count == 1875 && S.div == 8 && "20.0".equals(text(R.id.stepDosingText))));
			speed.setProgress(0);
			shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
			assertTrue(until(() -> S.div == 0 && "0.0".equals(text(R.id.stepDosingText))));

			Socket first = S.link;
			S.silent = true;
			assertTrue(Host.waitFor(() -> S.link != first, 20000));
			S.silent = false;
			S.div = 8;
			assertTrue(until(() -> "20.0".equals(text(R.id.stepDosingText)) && linked(R.id.signal6)));
		} finally {
			pad.onDestroy();
			S.reset();
			W.reset();
			C.phRaw = raw;
			System.arraycopy(doses, 0, D1.dose, 0, 4);
			System.arraycopy(doses2, 0, D2.dose, 0, 4);
			D1.on[1] = false;
		}
	}
}
