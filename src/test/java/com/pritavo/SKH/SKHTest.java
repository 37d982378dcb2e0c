package com.pritavo.SKH;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.SeekBar;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.util.List;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import peers.App;
import peers.Host;
import peers.KhTesterPeer;
import peers.Peers;
import peers.PostedWebView;
import peers.WebPeer;

@RunWith(RobolectricTestRunner.class)
public class SKHTest {
	ActivityController<SKH> skh;

	SKH open(KhTesterPeer peer) {
		searchDevices launcher = App.start();
		App.row(launcher, peer).findViewById(R.id.ip_connect).performClick();
		skh = Robolectric.buildActivity(SKH.class, shadowOf(launcher).getNextStartedActivity()).setup();
		return skh.get();
	}

	@After
	public void close() {
		if (skh != null) {
			skh.pause().stop().destroy();
		}
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Taps the button of the dialog on top that reads this label. */
	static void tap(String label) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		for (int which = -3; which < 0; which++) {
			Button b = d.getButton(which);
			if (b != null && label.contentEquals(b.getText())) {
				b.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no " + label);
	}

	@Test
	public void mainScreen() {
		KhTesterPeer peer = Peers.KMC_TESTER;
		SKH a = open(peer);
		ViewGroup rows = a.findViewById(R.id.testlist_recycler_view);
		int mg = peer.results[1].get(0)[0];
		assertTrue(Host.waitFor(() -> rows.getChildCount() == 3 && text(rows.getChildAt(1), R.id.test_value).equals("" + mg), 8000));
		assertEquals("KH", text(rows.getChildAt(0), R.id.test_type));
		assertEquals("Ca", text(rows.getChildAt(2), R.id.test_type));

		Button clock = a.findViewById(R.id.syn_time);
		clock.performClick();
		assertTrue(Host.waitFor(() -> Math.abs(peer.clockOffset) < 2000, 3000));

		int washes = peer.washes, drains = peer.drains;
		a.findViewById(R.id.washCup).performClick();
		tap("OK");
		assertTrue(Host.waitFor(() -> peer.washes == washes + 1, 3000));

		rows.getChildAt(0).findViewById(R.id.test_once).performClick();
		assertEquals("KH?", message());
		tap("OK");
		View status = a.findViewById(R.id.mainInfoTest);
		assertTrue(Host.waitFor(() -> status.isShown() && text(status, R.id.mainInfoTest).startsWith("光学传感检查"), 3000));
		a.findViewById(R.id.emptyWater).performClick();
		assertEquals("请等待当前检测完成。", message());
		a.findViewById(R.id.stopTest).performClick();
		tap("OK");
		assertTrue(Host.waitFor(() -> !status.isShown(), 3000));
		assertEquals(0, peer.step);
		a.findViewById(R.id.emptyWater).performClick();
		tap("OK");
		assertTrue(Host.waitFor(() -> peer.drains == drains + 1, 3000));

		peer.params[0] = 0;
		rows.getChildAt(0).findViewById(R.id.test_once).performClick();
		tap("OK");
		assertTrue(Host.waitFor(() -> text(status, R.id.mainInfoTest).startsWith("(81)填充水体超时"), 3000));
		peer.params[0] = 30;
		a.findViewById(R.id.stopTest).performClick();
		tap("OK");
		assertTrue(Host.waitFor(() -> !status.isShown(), 3000));

		a.findViewById(R.id.back_btn).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	@Config(shadows = PostedWebView.class)
	public void rows() {
		KhTesterPeer peer = Peers.KH_TESTER;
		SKH a = open(peer);
		ViewGroup rows = a.findViewById(R.id.testlist_recycler_view);
		String last = String.format("%.2f", peer.results[0].get(0)[0] / 100f);
		assertTrue(Host.waitFor(() -> rows.getChildCount() == 1 && text(rows.getChildAt(0), R.id.test_value).equals(last), 8000));
		int raw = peer.tank[0], value = raw + peer.calib[0], count = peer.results[0].size();

		rows.getChildAt(0).findViewById(R.id.test_once).performClick();
		tap("OK");
		String next = String.format("%.2f", value / 100f);
		assertTrue(Host.waitFor(() -> text(rows.getChildAt(0), R.id.test_value).equals(next) && peer.step == 0, 12000));
		assertEquals(Math.min(30, count + 1), peer.results[0].size());

		rows.getChildAt(0).findViewById(R.id.test_value).performLongClick();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("8.25");
		tap("Calibrate KH");
		assertTrue(Host.waitFor(() -> text(rows.getChildAt(0), R.id.test_value).equals("8.25"), 3000));
		assertEquals(825 - raw, peer.calib[0]);

		assertTrue(Host.waitFor(() -> SKH.resultBuffer[0][0] == raw, 6000));
		rows.getChildAt(0).findViewById(R.id.test_type).performLongClick();
		assertTrue(message().contains("result:" + raw + "/"));

		rows.getChildAt(0).findViewById(R.id.control_device).performClick();
		PostedWebView page = Shadow.extract(((autoControlDeviceSettingRemote) App.startNext(a)).webView);
		assertEquals("https://www.vendor.example/showmysea/dosing/autoControlDeviceSetting.php", page.url);
		assertEquals("id=" + peer.hexId() + "&channel=KH&u=&p=", page.body);
	}
	/** Opens the tester's settings list as the tester account, once the first status has come. */
	listActivityS settings(KhTesterPeer peer) {
		SKH a = open(peer);
		searchDevices.prefsEditor.putString("pritavo:username", "tester").commit();
		ViewGroup rows = a.findViewById(R.id.testlist_recycler_view);
		assertTrue(Host.waitFor(() -> !text(rows.getChildAt(0), R.id.test_value).equals("--"), 8000));
		a.findViewById(R.id.go_setting).performClick();
		return (listActivityS) App.startNext(a);
	}

	/** From the settings list: the manual panel, then its settings button, opens the setting page. */
	public static setting settingPage(Activity list) {
		list.findViewById(R.id.button_composer_with).performClick();
		Activity panel = App.startNext(list);
		panel.findViewById(R.id.settingBtn).performClick();
		return (setting) App.startNext(panel);
	}

	@Test
	public void settingsList() {
		KhTesterPeer peer = Peers.KMC_TESTER;
		listActivityS list = settings(peer);
		assertEquals("9.11.1.10", text(list.getWindow().getDecorView(), R.id.hver_tv));

		list.findViewById(R.id.button_composer_camera).performClick();
		timerActivityS timer = (timerActivityS) App.startNext(list);
		ListView hours = timer.findViewById(R.id.diding_ListView);
		boolean on = peer.schedule[2][3] == 1;
		hours.getChildAt(3).findViewById(R.id.diding_rb3).performClick();
		timer.findViewById(R.id.setting_upload).performClick();
		assertTrue(Host.waitFor(() -> peer.schedule[2][3] == (on ? 0 : 1), 3000));
		int count = 0;
		for (byte h : peer.schedule[2]) {
			count += h;
		}
		assertTrue(Host.waitFor(() -> SKH.optionReceived == 1, 3000));
		list.findViewById(R.id.button_composer_camera).performClick();
		assertEquals("" + (byte) count, text(App.startNext(list).getWindow().getDecorView(), R.id.setting_count33));

		list.findViewById(R.id.button_composer_with).performClick();
		manual panel = (manual) App.startNext(list);
		panel.findViewById(R.id.radio_mgca).performClick();
		((Switch) panel.findViewById(R.id.wash)).setChecked(true);
		SeekBar speed = panel.findViewById(R.id.drop_speed);
		speed.setProgress(40);
		shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
		assertTrue(Host.waitFor(() -> peer.panel[18] == 40 && peer.panel[0] == 1 && peer.panel[13] == 1, 3000));
		panel.findViewById(R.id.save_setting).performClick();
		assertTrue(Host.waitFor(() -> peer.savedPanel[18] == 40, 3000));
		assertEquals(1, peer.savedPanel[0]);
		assertEquals(1, peer.savedPanel[13]);
		assertTrue(Host.waitFor(() -> text(panel.getWindow().getDecorView(), R.id.infoText).contains("/dropSpeed:40/"), 3000));
		((Switch) panel.findViewById(R.id.wash)).setChecked(false);
		panel.findViewById(R.id.radio_kh).performClick();

		list.findViewById(R.id.safe_worning_setting).performClick();
		safetyActivitys safety = (safetyActivitys) App.startNext(list);
		assertEquals("7.0", safetyActivitys.khLowEdit.getText().toString());
		safetyActivitys.khHighEdit.setText("");
		safety.findViewById(R.id.save_setting).performClick();
		safetyActivitys.khHighEdit.setText("15");
		safety.findViewById(R.id.save_setting).performClick();
		safetyActivitys.khHighEdit.setText("11.5");
		safetyActivitys.mgLowEdit.setText("1250");
		safety.findViewById(R.id.save_setting).performClick();
		assertTrue(Host.waitFor(() -> peer.safety[1] == 1150, 3000));
		assertEquals(1250, peer.safety[2]);

		// the page shows the settings the device sends while it is open
		peer.params[14]++;
		peer.params[30]++;
		list.findViewById(R.id.button_composer_thought).performClick();
		testValue values = (testValue) App.startNext(list);
		assertTrue(Host.waitFor(() -> testValue.testWater1Value.getText().toString().equals("" + peer.params[0])
				&& testValue.mgCaAMoreDropCount.getText().toString().equals("" + peer.params[14])
				&& testValue.onceStep.getText().toString().equals("" + (peer.params[29] * 100 + peer.params[30])), 6000));
		testValue.onceStep.setText("");
		values.findViewById(R.id.save_setting).performClick();
		testValue.onceStep.setText("150");
		values.findViewById(R.id.save_setting).performClick();
		assertTrue(Host.waitFor(() -> peer.params[29] == 1 && peer.params[30] == 50, 3000));

		int boots = peer.boots;
		list.findViewById(R.id.button_composer_music).performClick();
		ListView menu = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("Restart", menu.getAdapter().getItem(2).toString());
		shadowOf(menu).performItemClick(2);
		tap("OK");
		assertTrue(Host.waitFor(() -> peer.boots == boots + 1, 3000));
		list.findViewById(R.id.button_composer_music).performClick();
		shadowOf((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(1);
		assertEquals(peer.ip, shadowOf(list).getNextStartedActivity().getStringExtra("openIP"));

		List<int[]> kept = new ArrayList<>(peer.results[0]);
		list.findViewById(R.id.button_composer_music).performLongClick();
		tap("OK");
		assertTrue(Host.waitFor(() -> peer.results[0].isEmpty(), 3000));
		peer.results[0].addAll(kept);
	}
	@Test
	public void map() {
		KhTesterPeer peer = Peers.KMC_TESTER;
		listActivityS list = settings(peer);
		list.findViewById(R.id.button_composer_music).performClick();
		shadowOf((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(0);
		map curves = (map) App.startNext(list);
		int[] raw = peer.curves[1];
		int n = raw.length;
		assertTrue(Host.waitFor(() -> SKH.countK == n - 1 && SKH.recordViewed[n - 1] == raw[n - 1] && SKH.recordViewed[0] == raw[0], 8000));
		curves.findViewById(R.id.saveMap2).performLongClick();
		assertEquals("Curve saved", ShadowToast.getTextOfLatestToast());
		assertTrue(searchDevices.prefs.getString(SKH.deviceId + "map2r", "").startsWith(peer.marker + "/" + raw[0] + "/" + raw[1] + "/"));
		// the other slots keep the same values and tasks as slot 2
		curves.findViewById(R.id.saveMap1).performLongClick();
		curves.findViewById(R.id.saveMap3).performLongClick();
		for (String part : new String[] {"v", "a"}) {
			String two = searchDevices.prefs.getString(SKH.deviceId + "map2" + part, "");
			assertEquals(two, searchDevices.prefs.getString(SKH.deviceId + "map1" + part, null));
			assertEquals(two, searchDevices.prefs.getString(SKH.deviceId + "map3" + part, null));
		}
		// leaving the screen stops its redraw timer
		curves.findViewById(R.id.return_btn).performClick();
		curves.onDestroy();
		assertTrue(Host.cancelled(curves.timer));
	}

	@Test
	public void setting() {
		KhTesterPeer peer = Peers.KMC_TESTER;
		listActivityS list = settings(peer);
		setting page = settingPage(list);
		assertEquals("Hardware: V 9.11.1.10", text(page.getWindow().getDecorView(), R.id.hardwareVersion));
		assertTrue(page.findViewById(R.id.joinRemote).isShown());

		page.findViewById(R.id.joinHome).performClick();
		assertEquals(page.getString(R.string.cannot_homewifi), message());

		page.findViewById(R.id.update_device).performClick();
		assertEquals(peer.ip, shadowOf(page).getNextStartedActivity().getStringExtra("openIP"));

		peer.safety[0] = 650;
		page.findViewById(R.id.reset_device).performClick();
		tap("OK");
		assertTrue(Host.waitFor(() -> peer.safety[0] == 700, 3000));
	}

	/** Stores a login the web stand-in knows for the tester; this device starts bound to another user, so binding is refused. */
	static String login() {
		WebPeer.ACCOUNTS.put("tester", WebPeer.md5(WebPeer.PASSWORD));
		searchDevices.prefsEditor.putString("pritavo:password", WebPeer.md5(WebPeer.PASSWORD)).commit();
		WebPeer.BINDINGS.put(SKH.deviceId, "someone");
		return SKH.deviceId;
	}

	static boolean shown(String text) {
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())));
	}

	@Test
	public void bindFromList() {
		listActivityS list = settings(Peers.KMC_TESTER);
		String id = login();
		list.findViewById(R.id.button_composer_sleep).performClick();
		tap("OK");
		assertTrue(Host.waitFor(() -> !listActivityS.loadingDialog.isShowing()
				&& list.getString(R.string.remote_failure).equals(message()), 5000));
		tap("Cancel");
		WebPeer.BINDINGS.remove(id);
		list.findViewById(R.id.button_composer_sleep).performClick();
		// the home network goes to the tester over its TCP link
		ViewGroup wifi = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		((EditText) wifi.getChildAt(1)).setText("ReefNet");
		((EditText) wifi.getChildAt(2)).setText("reef key");
		tap("OK");
		assertTrue(Host.waitFor(() -> shown(list.getString(R.string.remote_success)), 5000));
		assertEquals("tester", WebPeer.BINDINGS.remove(id));
		assertTrue(Host.waitFor(() -> "ReefNet".equals(Peers.KMC_TESTER.sta) && "reef key".equals(Peers.KMC_TESTER.staKey), 3000));
		Peers.KMC_TESTER.sta = "";
	}

	@Test
	public void joinRemoteFromSetting() {
		KhTesterPeer peer = Peers.KMC_TESTER;
		listActivityS list = settings(peer);
		String id = login();
		setting page = settingPage(list);
		peer.remote = "";
		page.findViewById(R.id.joinRemote).performClick();
		tap("OK");
		assertTrue(Host.waitFor(() -> page.getString(R.string.remote_failure).equals(message()), 5000));
		tap("OK");
		assertEquals("", peer.remote);
		WebPeer.BINDINGS.remove(id);
		page.findViewById(R.id.joinRemote).performClick();
		tap("OK");
		assertTrue(Host.waitFor(() -> page.getString(R.string.remote_success).equals(message()), 5000));
		assertEquals("tester", WebPeer.BINDINGS.remove(id));
		assertTrue(Host.waitFor(() -> (searchDevices.remoteServer + ",6868,1").equals(peer.remote), 3000));
		tap("OK");
		assertTrue(page.isFinishing());
	}

	@Test
	@Config(shadows = PostedWebView.class)
	public void remotePage() {
		KhTesterPeer peer = Peers.KMC_TESTER;
		searchDevices launcher = App.start();
		searchDevices.prefsEditor.putString("pritavo:username", "user1").putString("pritavo:password", "pw").commit();
		KMCRemote page = Robolectric.buildActivity(KMCRemote.class,
				new Intent(launcher, KMCRemote.class).putExtra("id", peer.hexId())).setup().get();
		PostedWebView web = Shadow.extract(page.webView);
		assertEquals("https://www.vendor.example/showmysea/dosing/checkKMCDataMap.php", web.url);
		assertEquals("id=" + peer.hexId() + "&u=user1&p=pw", web.body);
		web.getWebViewClient().shouldOverrideUrlLoading(page.webView, "https://www.vendor.example/x.php#back()");
		assertTrue(page.isFinishing());
	}

	@Test
	public void noLink() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SKH.class).putExtra("openIP", "127.0.0.99")
				.putExtra("mDeviceID", "00").putExtra("Version", new byte[]{9, 10, 1, 10});
		skh = Robolectric.buildActivity(SKH.class, intent).setup();
		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		assertEquals(skh.get().getString(R.string.nolink), message());
		AlertDialog nolink = ShadowAlertDialog.getLatestAlertDialog();
		// before any result the KH value reads "--": its calibration dialog shows it, and calibrating with it ends the tap
		ViewGroup rows = skh.get().findViewById(R.id.testlist_recycler_view);
		rows.getChildAt(0).findViewById(R.id.test_value).performLongClick();
		assertEquals("--", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		tap("Calibrate KH");
		nolink.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(skh.get().isFinishing());
	}
}
