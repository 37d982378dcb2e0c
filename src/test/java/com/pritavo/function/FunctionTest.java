package com.pritavo.function;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pritavo.SKH.SKH;
import com.pritavo.SKH.SKHTest;
import com.pritavo.SKH.listActivityS;
import com.pritavo.mainController.CloudTest;
import com.pritavo.mainController.loadActivity;
import com.pritavo.mainORPSimpleSensor.mainORPSimpleSensor;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import peers.App;
import peers.DevicePeer;
import peers.Host;
import peers.KhTesterPeer;
import peers.Peers;
import peers.WebPeer;
import peers.WifiModulePeer;

@RunWith(RobolectricTestRunner.class)
public class FunctionTest {
	mainORPSimpleSensor orp;
	SKH skh;

	@After
	public void back() {
		Host.setUp();
		if (orp != null) {
			orp.controlPolling("stop");
			orp.onDestroy();
		}
		if (skh != null) {
			skh.onDestroy();
		}
	}

	/** The phone joins the network whose gateway is a.b.c.d. */
	static void gateway(int a, int b, int c, int d) {
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = a | b << 8 | c << 16 | d << 24;
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
	}

	Activity orpSettings() {
		orp = (mainORPSimpleSensor) App.open(App.start(), Peers.ORP);
		orp.findViewById(R.id.settingBtn).performClick();
		return App.startNext(orp);
	}

	static AlertDialog dialog(Activity a, int message) {
		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& a.getString(message).contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 8000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void tap(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fills the fields, sends and confirms. */
	static void join(Activity a, String ssid, String key) {
		((EditText) a.findViewById(R.id.ssid)).setText(ssid);
		((EditText) a.findViewById(R.id.pwd)).setText(key);
		a.findViewById(R.id.but_psot).performClick();
		tap(dialog(a, R.string.mskey), DialogInterface.BUTTON_POSITIVE);
	}

	static boolean rows(Activity a, String... ssids) {
		ViewGroup list = a.findViewById(R.id.wifilist_view);
		String[] shown = new String[list.getChildCount()];
		for (int i = 0; i < shown.length; i++) {
			shown[i] = ((TextView) list.getChildAt(i).findViewById(R.id.ssid)).getText().toString();
		}
		return Arrays.equals(ssids, shown);
	}

	@Test
	public void communityPage() {
		searchDevices launcher = App.start();
		Host.waitFor(() -> searchDevices.noticeList.size() > 0, 10000);
		launcher.findViewById(R.id.ask).performClick();
		webActivity web = (webActivity) App.startNext(launcher);
		ShadowWebView page = shadowOf(web.webView);
		String start = "http://fish.vendor.example/communicate/index.php", topic = "http://fish.vendor.example/communicate/topic.php";
		assertEquals(start, page.getLastLoadedUrl());
		page.getWebViewClient().shouldOverrideUrlLoading(web.webView, topic);
		assertEquals(topic, page.getLastLoadedUrl());
		page.pushEntryToHistory(start);
		page.pushEntryToHistory(topic);
		web.onBackPressed();
		assertEquals(1, page.getGoBackInvocations());
		page.getWebViewClient().shouldOverrideUrlLoading(web.webView, "https://www.vendor.example/showmysea/home/index.php");
		web.onBackPressed();
		assertEquals("确定退出社区吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(web.isFinishing());
		web.findViewById(R.id.adjust_return).performClick();
		assertTrue(web.isFinishing());
	}

	@Test
	public void moduleOnItsAccessPointJoinsHomeWifi() {
		Activity settings = orpSettings();
		WifiModulePeer.sta = "";
		gateway(192, 168, 16, 254);
		settings.findViewById(R.id.joinHome).performClick();
		setWifiActivity w = (setWifiActivity) App.startNext(settings);
		assertTrue(Host.waitFor(() -> rows(w, "ReefNet", "Guest"), 8000));
		((ViewGroup) w.findViewById(R.id.wifilist_view)).getChildAt(0).performClick();
		assertEquals("ReefNet", ((EditText) w.findViewById(R.id.ssid)).getText().toString());
		w.findViewById(R.id.but_psot).performClick();
		assertEquals(w.getString(R.string.input_key), ShadowToast.getTextOfLatestToast());
		((EditText) w.findViewById(R.id.ssid)).setText("");
		w.findViewById(R.id.but_psot).performClick();
		assertEquals(w.getString(R.string.choose_net), ShadowToast.getTextOfLatestToast());

		join(w, "Nowhere", "secret-1");
		tap(dialog(w, R.string.Join_home_fail), DialogInterface.BUTTON_POSITIVE);
		assertEquals("", WifiModulePeer.sta);
		WifiModulePeer.version = "";
		shadowOf((WifiManager) w.getSystemService(Context.WIFI_SERVICE)).setScanResults(
				Arrays.asList(ShadowScanResult.newInstance("Phone-seen", "02:00:00:00:01:00", "[WPA2]", -40, 2412)));
		try {
			w.findViewById(R.id.butscan).performClick();
			assertTrue(Host.waitFor(() -> rows(w, "Phone-seen"), 8000));
		} finally {
			WifiModulePeer.version = "V1.09";
		}
		join(w, "ReefNet", "secret-1");
		tap(dialog(w, R.string.Join_home_success), DialogInterface.BUTTON_POSITIVE);
		assertEquals("ReefNet/secret-1", WifiModulePeer.sta + "/" + WifiModulePeer.key);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(w).getNextStartedActivity().getAction());
	}

	@Test
	public void deviceOnItsAccessPointJoinsHomeWifi() {
		DevicePeer sensor = Peers.ORP;
		Activity settings = orpSettings();
		sensor.sta = "";
		gateway(192, 168, 4, 1);
		settings.findViewById(R.id.joinHome).performClick();
		homeWifiActivity w = (homeWifiActivity) App.startNext(settings);
		assertTrue(Host.waitFor(() -> rows(w, "ReefNet", "Guest"), 8000));
		((ViewGroup) w.findViewById(R.id.wifilist_view)).getChildAt(1).performClick();
		join(w, ((EditText) w.findViewById(R.id.ssid)).getText().toString(), "guest-key");
		tap(dialog(w, R.string.Join_home_success), DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.waitFor(() -> (sensor.sta + "/" + sensor.staKey).equals("Guest/guest-key"), 5000));
		assertTrue(w.isFinishing());
	}

	@Test
	public void testerOnItsAccessPointJoinsHomeWifiAndIsBound() {
		KhTesterPeer peer = Peers.KMC_TESTER;
		peer.sta = "";
		WebPeer.BINDINGS.put(peer.hexId(), "someone");
		skh = (SKH) App.open(CloudTest.startSignedIn(), peer);
		assertTrue(Host.waitFor(() -> SKH.statusReceived == 1, 8000));
		skh.findViewById(R.id.go_setting).performClick();
		listActivityS list = (listActivityS) App.startNext(skh);
		Activity settings = SKHTest.settingPage(list);
		gateway(192, 168, 4, 1);
		settings.findViewById(R.id.joinHome).performClick();
		homeWifiActivity_bw16 w = (homeWifiActivity_bw16) App.startNext(settings);
		w.findViewById(R.id.butscan).performClick();
		assertTrue(Host.waitFor(() -> rows(w, "ReefNet", "Guest"), 8000));
		((ViewGroup) w.findViewById(R.id.wifilist_view)).getChildAt(0).performClick();

		String user = searchDevices.prefs.getString("pritavo:username", "");
		searchDevices.prefsEditor.putString("pritavo:username", "").commit();
		join(w, "ReefNet", "reef-key");
		tap(dialog(w, R.string.nologin), DialogInterface.BUTTON_POSITIVE);
		assertEquals(loadActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
		searchDevices.prefsEditor.putString("pritavo:username", user).commit();

		join(w, "ReefNet", "reef-key");
		tap(dialog(w, R.string.addremotetip), DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.waitFor(() -> !homeWifiActivity_bw16.progressDialog.isShowing(), 8000));
		assertEquals("", peer.sta);
		WebPeer.BINDINGS.remove(peer.hexId());
		join(w, "ReefNet", "reef-key");
		tap(dialog(w, R.string.addremotetip), DialogInterface.BUTTON_POSITIVE);
		dialog(w, R.string.Join_home_success);
		assertEquals(WebPeer.USER, WebPeer.BINDINGS.get(peer.hexId()));
		assertTrue(Host.waitFor(() -> (peer.sta + "/" + peer.staKey).equals("ReefNet/reef-key"), 5000));
		assertEquals("203.0.113.0250,6066", peer.cloud);
	}
}
