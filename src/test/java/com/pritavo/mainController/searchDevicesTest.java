package com.pritavo.mainController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pritavo.ChangeWater.changeWater;
import com.pritavo.PH_ORP_Tester.PH_ORP_Tester;
import com.pritavo.SKH.SKH;
import com.pritavo.Sensing.sensing;
import com.pritavo.StepperMotor.mainStepperMotor;
import com.pritavo.doserSensor.doserSensor;
import com.pritavo.homeDiding.homeDiding;
import com.pritavo.homeDidingS.homeDidingS;
import com.pritavo.homeLightSystem.homeLightSystem;
import com.pritavo.lightSystem.lightSystem;
import com.pritavo.mainControllerDosing.R;
import com.pritavo.mainORPSimpleSensor.mainORPSimpleSensor;
import com.pritavo.mainPHSensor.mainPHSensor;
import com.pritavo.tdsHelper.tdsHelper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;

import peers.App;
import peers.DevicePeer;
import peers.Host;
import peers.Peers;

@RunWith(RobolectricTestRunner.class)
public class searchDevicesTest {

	// Devices switched on after the scan: one the user types in, one that answers the UDP search (from a
	// short address, 127.0.0.1).
	static final DevicePeer TYPED = new DevicePeer(40, new byte[] {1, 2, 3, 4, 5, 6, 40}, 9, 3, 1, 10);
	static final DevicePeer UDP = new DevicePeer(1, new byte[] {1, 2, 3, 4, 5, 6, 41}, 9, 7, 1, 10);

	@Test
	public void scanListsEveryDeviceWithItsKindAndRefreshScansAgain() {
		searchDevices app = App.start();
		TextView progress = app.findViewById(R.id.search_device2);
		assertEquals("(100%)", progress.getText().toString());
		for (DevicePeer peer : Peers.ALL) {
			View row = App.row(app, peer);
			assertNotNull(peer.ip, row);
			assertNotEquals(peer.ip, "", ((TextView) row.findViewById(R.id.deviceInfo)).getText().toString());
		}
		assertEquals(searchDevices.kmcTesterColor, color(App.row(app, Peers.KMC_TESTER)));
		assertEquals(searchDevices.dosingColor, color(App.row(app, Peers.PUMP_FAMILY12)));
		assertEquals(searchDevices.waterChangerColor, color(App.row(app, Peers.WATER_CHANGER)));
		ViewGroup list = app.findViewById(R.id.local_recycler_view);
		app.findViewById(R.id.action_websearch).performClick();
		assertEquals(0, list.getChildCount());
		for (DevicePeer peer : Peers.ALL) {
			assertNotNull(peer.ip, App.row(app, peer));
		}
	}

	@Test
	public void manualIpAddsTheDeviceAndRejectsZeroAnd255() throws Exception {
		searchDevices app = App.start();
		TYPED.start();
		for (String[] typed : new String[][] {{"0"}, {"255"}, {"40", ""}}) {
			typeIp(app, typed);
			assertEquals(app.getString(R.string.entervalidip), shadowOf(latest()).getMessage().toString());
		}
		typeIp(app, "40");
		assertNotNull(App.row(app, TYPED));
	}

	@Test
	public void foundDevicesAreSavedAndListedAtTheNextStart() {
		App.start();
		searchDevices next = App.start();
		for (DevicePeer peer : Peers.ALL) {
			assertNotNull(App.row(next, peer));
			assertTrue(peer.ip, Arrays.asList(searchDevices.prefs.getString("ipStoreString", "").split("/")).contains(peer.ip));
		}
	}

	@Test
	public void renameByEditIconAndLongPressLastsAfterRestart() {
		searchDevices app = App.start();
		App.row(app, Peers.SENSING).findViewById(R.id.editname).performClick();
		rename(DialogInterface.BUTTON_POSITIVE, "Reef ATO");
		App.row(app, Peers.STEPPER).performLongClick();
		rename(DialogInterface.BUTTON_NEGATIVE, "Reef doser");
		searchDevices next = App.start();
		assertEquals("Reef ATO", name(App.row(next, Peers.SENSING)));
		assertEquals("Reef doser", name(App.row(next, Peers.STEPPER)));
	}

	@Test
	public void tapOpensTheScreenOfEachKindWithTheExtrasItReads() {
		Object[][] expected = {
				{Peers.LIGHT, lightSystem.class, "Version"}, {Peers.SENSING, sensing.class, "sensingVersion"},
				{Peers.PUMP_OLD, homeDiding.class, "didingVersion"}, {Peers.PUMP_NEW, homeDidingS.class, "didingVersion"},
				{Peers.PH, mainPHSensor.class, "PHSensorVersion"}, {Peers.WATER_CHANGER, changeWater.class, "changeWaterVersion"},
				{Peers.STEPPER, mainStepperMotor.class, "StepperVersion"}, {Peers.ORP, mainORPSimpleSensor.class, "sensingVersion"},
				{Peers.KH_TESTER, SKH.class, "Version"}, {Peers.KMC_TESTER, SKH.class, "Version"},
				{Peers.PH_ORP_TESTER, PH_ORP_Tester.class, "PHSensorVersion"}, {Peers.TDS, tdsHelper.class, "Version"},
				{Peers.DOSER_SENSOR, doserSensor.class, "StepperVersion"},
				{Peers.HOME_LIGHT, homeLightSystem.class, "StepperVersion"},
				{Peers.PUMP_FAMILY12, homeDidingS.class, "didingVersion"}};
		searchDevices app = App.start();
		for (Object[] e : expected) {
			DevicePeer peer = (DevicePeer) e[0];
			App.row(app, peer).findViewById(R.id.ip_connect).performClick();
			Intent intent = shadowOf(app).getNextStartedActivity();
			assertEquals(peer.ip, ((Class<?>) e[1]).getName(), intent.getComponent().getClassName());
			assertEquals(peer.ip, intent.getStringExtra("openIP"));
			assertEquals(peer.hexId(), intent.getStringExtra("mDeviceID"));
			byte[] version = intent.getByteArrayExtra((String) e[2]);
			assertNotNull(peer.ip + " " + e[2], version);
			for (int i = 0; i < 4; i++) {
				assertEquals(peer.type[i], version[i]);
			}
		}
	}

	@Test
	public void previewOpensEachScreenWithoutDevice() {
		searchDevices app = App.start();
		for (int item = 0; item < 3; item++) {
			app.findViewById(R.id.gopre).performClick();
			clickItem(item);
			Activity screen = App.startNext(app);
			assertFalse(screen.isFinishing());
			assertEquals(app.getString(R.string.previewpage), shadowOf(latest()).getMessage().toString());
		}
	}

	@Test
	public void drawerLinksWifiRestartAndDoubleBack() {
		searchDevices app = App.start();
		View drawer = app.findViewById(R.id.left_drawer);
		ViewGroup layout = app.findViewById(R.id.drawer_layout);
		touch(layout, 2, 300, 200);
		assertEquals(View.VISIBLE, drawer.getVisibility());
		touch(layout, layout.getWidth() - 2, layout.getWidth() - 2, 200);
		assertEquals(View.INVISIBLE, drawer.getVisibility());
		ImageButton navigation = find(app.findViewById(R.id.tl_custom), ImageButton.class);
		navigation.performClick();
		assertEquals(View.VISIBLE, drawer.getVisibility());
		navigation.performClick();
		assertEquals(View.INVISIBLE, drawer.getVisibility());

		app.findViewById(R.id.gosimalai).performClick();
		ListView links = clickItem(0);
		assertEquals(app.getString(R.string.link_qq), links.getAdapter().getItem(1).toString());
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals("https://www.vendor.example", page.getDataString());
		app.findViewById(R.id.gosimalai).performClick();
		clickItem(1);
		assertEquals(app.getString(R.string.qq_not_installed), ShadowToast.getTextOfLatestToast());

		assertEquals(Integer.valueOf(0), exitOf(() -> app.findViewById(R.id.changewifi).performClick()));
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

		assertEquals(Integer.valueOf(0), exitOf(() -> app.findViewById(R.id.restart).performClick()));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowPendingIntent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation);
		assertEquals(searchDevices.class.getName(), restart.getSavedIntent().getComponent().getClassName());
		assertTrue((restart.getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);

		assertNull(exitOf(() -> app.onKeyDown(KeyEvent.KEYCODE_BACK, null)));
		assertEquals(app.getString(R.string.press_again_exit), ShadowToast.getTextOfLatestToast());
		assertEquals(Integer.valueOf(0), exitOf(() -> app.onKeyDown(KeyEvent.KEYCODE_BACK, null)));
		assertTrue(app.isFinishing());
	}

	@Test
	public void udpReplyAddressReachesTheDeviceCheck() throws Exception {
		searchDevices app = App.start();
		UDP.start();
		try (DatagramSocket device = new DatagramSocket(new InetSocketAddress(UDP.ip, 0))) {
			byte[] reply = "SML_WMV2".getBytes();
			device.send(new DatagramPacket(reply, reply.length, InetAddress.getByName("127.0.0.100"), 2000));
		}
		// the answer alone adds the row (App.row would scan again)
		ViewGroup list = app.findViewById(R.id.local_recycler_view);
		assertTrue(Host.waitFor(() -> App.find(list, UDP.ip) != null, 10000));
	}

	private static String color(View row) {
		int c = ((ColorDrawable) row.findViewById(R.id.imageColor).getBackground()).getColor();
		return String.format("#%06x", c & 0xFFFFFF);
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.deviceInfo)).getText().toString();
	}

	private static AlertDialog latest() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Types each text in turn into the fourth field of the address dialog, then taps OK. */
	private static void typeIp(Activity app, String... typed) {
		app.findViewById(R.id.input_ipbt).performClick();
		AlertDialog dialog = latest();
		for (String fourth : typed) {
			((EditText) dialog.findViewById(R.id.ip_fourth)).setText(fourth);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void rename(int button, String name) {
		AlertDialog dialog = latest();
		find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView clickItem(int item) {
		ListView list = find(latest().getWindow().getDecorView(), ListView.class);
		list.performItemClick(null, item, item);
		return list;
	}

	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void touch(View view, float fromX, float toX, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
	}

	/** Runs the action and returns the status it passed to System.exit, or null if it did not exit. */
	@SuppressWarnings("removal")
	private static Integer exitOf(Runnable action) {
		Integer[] status = new Integer[1];
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit");
			}
		});
		try {
			action.run();
		} catch (SecurityException e) {
			// the app asked to exit
		} finally {
			System.setSecurityManager(before);
		}
		return status[0];
	}
}
