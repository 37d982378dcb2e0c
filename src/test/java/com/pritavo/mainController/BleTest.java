package com.pritavo.mainController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.Timer;

import com.pritavo.SKH.SKH;
import com.pritavo.SKH.SKHTest;
import com.pritavo.SKH.listActivityS;
import com.pritavo.SKH.timerActivityS;
import com.pritavo.deviceUpdate.deviceUpdate;
import com.pritavo.function.homeWifiActivity_bw16;
import com.pritavo.mainControllerDosing.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.bluetooth.BleController;
import peers.App;
import peers.BleHost;
import peers.Host;
import peers.KhTesterPeer;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
	ActivityController<SKH> skh;

	@After
	public void close() {
		BleHost.refuse = false;
		if (skh != null) {
			skh.pause().stop().destroy();
		}
	}

	/** The list's row that offers a BLE connect, waiting for it. */
	static View bleRow(searchDevices app) {
		return bleRow(app, 5000);
	}

	static View bleRow(searchDevices app, long millis) {
		ViewGroup list = app.findViewById(R.id.local_recycler_view);
		View[] found = new View[1];
		Host.waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (list.getChildAt(i).findViewById(R.id.ble_connect).getVisibility() == View.VISIBLE) {
					return (found[0] = list.getChildAt(i)) != null;
				}
			}
			return false;
		}, millis);
		return found[0];
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps the button of the dialog on top that reads OK. */
	static void ok() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		for (int which = -3; which < 0; which++) {
			if (d.getButton(which) != null && "OK".contentEquals(d.getButton(which).getText())) {
				d.getButton(which).performClick();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int[] type(View row) {
		return (int[]) searchDevices.foundDevices.get(((ViewGroup) row.getParent()).indexOfChild(row)).get("deviceTYPE");
	}

	/** From the start with Bluetooth allowed: a tap on the tester's BLE icon, then SKH once connected. */
	SKH openOverBle(searchDevices app) {
		bleRow(app).findViewById(R.id.ble_connect).performClick();
		assertTrue(searchDevices.loadingDialog.isShowing());
		assertTrue(Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
		skh = Robolectric.buildActivity(SKH.class, shadowOf(app).getNextStartedActivity()).setup();
		return skh.get();
	}

	@Test
	public void scanListsTheTesterOnceAllowedAndByRefresh() {
		BleHost.setUp(false);
		searchDevices app = App.start();
		ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
		assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.BLUETOOTH_CONNECT));
		assertNull(bleRow(app, 0));
		BleHost.permit();
		app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
		View row = bleRow(app);
		assertEquals(app.getString(R.string.search_kh_tester), text(row, R.id.deviceInfo));
		assertEquals("(a6b7)", text(row, R.id.deviceId));
		assertArrayEquals(new int[]{9, 10, 1, 10}, type(row));

		app.findViewById(R.id.action_websearch).performClick();
		assertTrue(searchDevices.foundDevices.stream().noneMatch(d -> d.containsKey("deviceBLE")));
		assertArrayEquals(new int[]{9, 10, 1, 10}, type(bleRow(app)));
	}

	@Test
	public void bleListRowTapReadsTheKindFromTheTypeText() {
		android.bluetooth.BluetoothDevice device = BleHost.setUp(true);
		searchDevices app = App.start();
		BleHost.refuse = true;
		java.util.HashMap<String, Object> item = new java.util.HashMap<>();
		item.put("type", "09100110");
		item.put("id", "00a6b7");
		item.put("ble_id", "0000");
		item.put("device", device);
		searchDevices.bleDevices.add(item);
		ViewGroup list = app.findViewById(R.id.ble_recycler_view);
		ReflectionHelpers.<androidx.recyclerview.widget.RecyclerView.Adapter<?>>getField(app, "bleAdapter").notifyDataSetChanged();
		searchDevices.deviceType = null;
		list.getChildAt(0).performClick();
		assertArrayEquals(new int[] {9, 10, 1, 10}, searchDevices.deviceType);
	}

	@Test
	public void tapConnectsAndShowsTheTesterOrSaysItCannot() {
		BleHost.setUp(true);
		searchDevices app = App.start();
		BleHost.refuse = true;
		bleRow(app).findViewById(R.id.ble_connect).performClick();
		assertTrue(searchDevices.loadingDialog.isShowing());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(searchDevices.loadingDialog.isShowing());
		assertEquals(app.getString(R.string.nolink), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		BleHost.refuse = false;
		SKH a = openOverBle(app);
		assertTrue(BleController.sessionActive);
		assertFalse(searchDevices.loadingDialog.isShowing());
		ViewGroup rows = a.findViewById(R.id.testlist_recycler_view);
		String last = String.format("%.2f", BleHost.TESTER.results[0].get(0)[0] / 100f);
		assertTrue(Host.waitFor(() -> rows.getChildCount() == 1 && text(rows.getChildAt(0), R.id.test_value).equals(last), 8000));
	}

	@Test
	public void screenCommandsGoOutOverBle() throws InterruptedException {
		BleHost.setUp(true);
		KhTesterPeer tester = BleHost.TESTER;
		SKH a = openOverBle(App.start());
		int washes = tester.washes;
		a.findViewById(R.id.washCup).performClick();
		ok();
		assertTrue(Host.waitFor(() -> tester.washes == washes + 1, 3000));

		searchDevices.prefsEditor.putString("pritavo:username", "tester").commit();
		a.findViewById(R.id.go_setting).performClick();
		listActivityS list = (listActivityS) App.startNext(a);
		list.findViewById(R.id.button_composer_camera).performClick();
		timerActivityS timer = (timerActivityS) App.startNext(list);
		boolean on = tester.schedule[0][3] == 1;
		((ListView) timer.findViewById(R.id.diding_ListView)).getChildAt(3).findViewById(R.id.diding_rb1).performClick();
		timer.findViewById(R.id.setting_upload).performClick();
		assertTrue(Host.waitFor(() -> tester.schedule[0][3] == (on ? 0 : 1), 3000));

		// a schedule whose first piece the stack refuses is dropped whole: what goes out next starts a frame
		ShadowBluetoothGatt link = shadowOf(ReflectionHelpers.<BluetoothGatt>getField(BleController.bleManager, "gatt"));
		link.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		timer.findViewById(R.id.setting_upload).performClick();
		for (Thread sender : Thread.getAllStackTraces().keySet()) {
			if (!running.contains(sender) && sender.getName().startsWith("Thread-")) {
				sender.join(3000);
			}
		}
		link.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
		BleHost.written.clear();
		((ListView) timer.findViewById(R.id.diding_ListView)).getChildAt(3).findViewById(R.id.diding_rb1).performClick();
		timer.findViewById(R.id.setting_upload).performClick();
		assertTrue(Host.waitFor(() -> tester.schedule[0][3] == (on ? 1 : 0), 3000));
		assertArrayEquals(new byte[]{1, -2, 104}, Arrays.copyOf(BleHost.written.get(0), 3));
	}

	@Test
	public void wifiFrameAndResetGoOutOverBle() {
		BleHost.setUp(true, BleHost.KMC);
		KhTesterPeer tester = BleHost.KMC;
		tester.sta = "";
		SKH a = openOverBle(CloudTest.startSignedIn());
		assertTrue(Host.waitFor(() -> tester.hexId().equals(SKH.deviceId), 5000));
		a.findViewById(R.id.go_setting).performClick();
		listActivityS list = (listActivityS) App.startNext(a);
		Activity settings = SKHTest.settingPage(list);
		tester.safety[0] = 650;
		settings.findViewById(R.id.reset_device).performClick();
		ok();
		assertTrue(Host.waitFor(() -> tester.safety[0] == 700, 3000));
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0104A8C0;
		shadowOf((WifiManager) a.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		settings.findViewById(R.id.joinHome).performClick();
		homeWifiActivity_bw16 w = (homeWifiActivity_bw16) App.startNext(settings);
		((EditText) w.findViewById(R.id.ssid)).setText("Guest");
		((EditText) w.findViewById(R.id.pwd)).setText("guest-key");
		w.findViewById(R.id.but_psot).performClick();
		ok();
		ok();
		assertTrue(Host.waitFor(() -> (tester.sta + "/" + tester.staKey).equals("Guest/guest-key"), 8000));
		assertEquals("203.0.113.0250,6066", tester.cloud);
	}

	@Test
	public void firmwareUploadsOverBle() throws Exception {
		BleHost.setUp(true, BleHost.KMC);
		KhTesterPeer tester = BleHost.KMC;
		tester.firmware = null;
		SKH a = openOverBle(App.start());
		a.findViewById(R.id.go_setting).performClick();
		Activity list = App.startNext(a);
		list.findViewById(R.id.button_composer_music).performClick();
		shadowOf((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(1);
		deviceUpdate u = (deviceUpdate) App.startNext(list);
		try {
			String done = u.getString(R.string.update_done);
			assertTrue(Host.waitFor(() -> done.equals(text(u.getWindow().getDecorView(), R.id.uploadData)), 10000));
			byte[] image = Files.readAllBytes(Paths.get("src/main/assets/DS-9.11.1.bin"));
			assertArrayEquals(image, tester.firmware);
		} finally {
			ReflectionHelpers.<Timer>getField(u, "timer").cancel();
		}
	}
}
