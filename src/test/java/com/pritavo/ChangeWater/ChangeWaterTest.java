package com.pritavo.ChangeWater;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pritavo.mainControllerDosing.R;

import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import peers.App;
import peers.Host;
import peers.Peers;
import peers.WaterChangerPeer;

@RunWith(RobolectricTestRunner.class)
public class ChangeWaterTest {
	public static final WaterChangerPeer PEER = Peers.WATER_CHANGER;

	/** The launcher, a tap on the water changer's row, and the screen once its sync dialog closed. */
	public static changeWater open() {
		return open(App.start());
	}

	public static changeWater open(Activity launcher) {
		PEER.reset();
		PEER.deficit = 0;
		changeWater a = (changeWater) App.open(launcher, PEER);
		assertTrue(until(() -> !changeWater.loadingDialog.isShowing()));
		return a;
	}

	public static boolean until(BooleanSupplier c) {
		return Host.waitFor(c, 5000);
	}

	public static String text(Activity a, int id) {
		return String.valueOf(((TextView) a.findViewById(id)).getText());
	}

	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps a button of the latest dialog. */
	public static void press(int which) {
		dialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static final int OK = DialogInterface.BUTTON_POSITIVE;

	/** Taps an item of the latest list dialog. */
	public static void item(int i) {
		ListView list = find(dialog().getWindow().getDecorView(), ListView.class);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	public static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return (T) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) return t;
			}
		}
		return null;
	}

	public static boolean shows(Activity a, int string) {
		String s = a.getString(string);
		return find(a.getWindow().getDecorView(), s) != null;
	}

	public static View find(View v, String s) {
		if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View t = find(((ViewGroup) v).getChildAt(i), s);
				if (t != null) return t;
			}
		}
		return null;
	}

	@Test
	public void statusAndCommands() {
		changeWater a = open();
		assertEquals("Idle/Auto mode", text(a, R.id.modeTv));
		assertEquals("Normal", text(a, R.id.water_level));
		assertEquals(View.VISIBLE, a.findViewById(R.id.set_auto).getVisibility());
		click(a, R.id.auto_change_switch);
		assertTrue(until(() -> PEER.mode == 0 && text(a, R.id.modeTv).equals("Idle/Manual mode")));
		click(a, R.id.set_auto);
		assertTrue(until(() -> PEER.mode == 1));
		click(a, R.id.sensor_switch);
		assertTrue(until(() -> PEER.sensor == 1));
		click(a, R.id.change_once);
		press(OK);
		assertTrue(until(() -> text(a, R.id.out_pump).equals("Outlet pump On") && text(a, R.id.modeTv).startsWith("Changing/")));
		click(a, R.id.stop);
		press(OK);
		assertTrue(until(() -> PEER.state == 0 && text(a, R.id.out_pump).equals("Outlet pump Off")));
		PEER.deficit = 30;
		click(a, R.id.add_salt_stander);
		press(OK);
		assertTrue(until(() -> PEER.state == 2 && text(a, R.id.in_pump).equals("Inlet pump On")));
		click(a, R.id.salt_mode);
		press(OK);
		assertTrue(until(() -> text(a, R.id.modeTv).startsWith("Salt mode: ")));
		click(a, R.id.salt_mode);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(until(() -> PEER.mode == 1));
		// ATO settings: prefilled from the device; an interval over 24 asks before saving
		click(a, R.id.ato_setting);
		View ato = dialog().getWindow().getDecorView();
		EditText interval = ato.findViewById(R.id.ads_et1);
		assertEquals("12", interval.getText().toString());
		interval.setText("");
		ato.findViewById(R.id.setflux_save).performClick();
		interval.setText("30");
		ato.findViewById(R.id.setflux_save).performClick();
		assertTrue(shows(dialog(), R.string.stillsave));
		press(OK);
		assertTrue(until(() -> PEER.atoInterval == 30));
		// clock sync
		PEER.clockOffset = -3 * 3600_000L;
		assertTrue(until(() -> changeWater.hour == PEER.clock().get(Calendar.HOUR_OF_DAY)));
		click(a, R.id.update_time);
		assertTrue(until(() -> Math.abs(PEER.clock().getTimeInMillis() - System.currentTimeMillis()) < 2000));
		// leaving the screen stops the poll
		assertTrue(changeWater.timerHandler.hasCallbacks(a.pollTask));
		a.onDestroy();
		assertFalse(changeWater.timerHandler.hasCallbacks(a.pollTask));
		PEER.reset();
		PEER.deficit = 0;
	}

	@Test
	public void alarmsAreAcknowledged() {
		changeWater a = open();
		int[][] cases = {{1, R.string.levelwarntip}, {2, R.string.overtimewarntip}, {5, R.string.water_warn_tip}};
		for (int[] c : cases) {
			PEER.fault(c[0]);
			assertTrue(until(() -> dialog() != null && dialog().isShowing() && shows(dialog(), c[1])));
			press(OK);
			assertTrue(until(() -> PEER.alarm == 0 && PEER.state == 0));
			assertTrue(Host.waitFor(() -> !changeWater.warningShowing, 3000));
		}
	}

	public static boolean shows(AlertDialog d, int string) {
		return find(d.getWindow().getDecorView(), d.getContext().getString(string)) != null;
	}

	@Test
	public void linkLostAndFound() throws Exception {
		Activity launcher = App.start();
		changeWater a = open(launcher);
		PEER.drop();
		PEER.deficit = 5;
		assertTrue(polls(() -> text(a, R.id.water_level).equals("Low")));
		PEER.unplug();
		try {
			assertTrue(polls(() -> shows(a, R.string.outlink)));
			Activity b = App.open(launcher, PEER);
			assertTrue(until(() -> shows(b, R.string.nolink) && !changeWater.loadingDialog.isShowing()));
			find(b.getWindow().getDecorView(), b.getString(R.string.ok)).performClick();
			assertTrue(b.isFinishing());
		} finally {
			PEER.start();
			PEER.deficit = 0;
		}
	}

	/** Lets the screen's 2 s poll run (the main looper's clock) until the condition holds. */
	public static boolean polls(BooleanSupplier c) {
		for (int i = 0; i < 12; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			if (Host.waitFor(c, 600)) return true;
		}
		return false;
	}

	@Test
	public void previewWithoutDevice() {
		Activity launcher = App.start();
		click(launcher, R.id.gopre);
		item(2);
		changeWater a = (changeWater) App.startNext(launcher);
		assertTrue(shows(dialog(), R.string.previewpage));
		click(a, R.id.button_more);
		Activity more = App.startNext(a);
		assertEquals("9.7.1.10", text(more, R.id.hver_tv));
	}
}
