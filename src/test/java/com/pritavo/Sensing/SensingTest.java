package com.pritavo.Sensing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pritavo.deviceUpdate.deviceUpdate;
import com.pritavo.function.setWifiActivity;
import com.pritavo.homeDidingS.SwitchViewS;
import com.pritavo.mainController.loadActivity;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import peers.App;
import peers.Host;
import peers.Peers;
import peers.SensingPeer;
import peers.WebPeer;

@RunWith(RobolectricTestRunner.class)
public class SensingTest {

	static ActivityController<sensing> open(SensingPeer peer) {
		return open(App.start(), peer);
	}

	static ActivityController<sensing> open(searchDevices launcher, SensingPeer peer) {
		App.row(launcher, peer).findViewById(R.id.ip_connect).performClick();
		return Robolectric.buildActivity(sensing.class, shadowOf(launcher).getNextStartedActivity()).setup();
	}

	/** Draws the view once (a touch is matched against the positions of the last draw). */
	static void draw(View v) {
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	static void touch(View v, float x, float... ys) {
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(0, i, action, x, ys[i], 0));
		}
	}

	@Test
	public void sensorScreen() throws Exception {
		SensingPeer peer = Peers.SENSING_NEW;
		peer.reset();
		peer.pump = false;
		peer.setClock(LocalDateTime.now().minusHours(3));
		ActivityController<sensing> c = open(peer);
		sensing s = c.get();
		assertTrue(Host.waitFor(() -> !sensing.syncDialog.isShowing(), 10000));
		TextView level = s.findViewById(R.id.sw_2);
		assertEquals("Normal", level.getText().toString());
		assertEquals(peer.shown(), sensing.counter);
		// pump and auto switches, the radios
		s.findViewById(R.id.water_switch).performClick();
		assertTrue(Host.waitFor(() -> peer.pump, 5000));
		s.findViewById(R.id.water_switch).performClick();
		assertTrue(Host.waitFor(() -> !peer.pump, 5000));
		s.findViewById(R.id.water_auto).performClick();
		assertTrue(Host.waitFor(() -> peer.auto && !sensing.delayThread.isAlive(), 5000));
		s.findViewById(R.id.water_manual).performClick();
		assertTrue(Host.waitFor(() -> !peer.auto, 5000));
		assertTrue(Host.waitFor(() -> !sensing.autoSleep, 3000));
		// lower target dragged from 24 to 20 degrees (view 240 px: handle y = 168 * (50 - t) / 50 + 24)
		draw(s.findViewById(R.id.temp_view));
		touch(s.findViewById(R.id.temp_view), 216, 111.4f, 118, 124.8f, 124.8f);
		assertTrue(Host.waitFor(() -> peer.low == 20 && peer.high == 28, 5000));
		// clock sync, shown from the device's status
		s.findViewById(R.id.syn_time).performClick();
		Time now = new Time();
		now.setToNow();
		LocalDateTime phone = LocalDateTime.of(now.year, now.month + 1, now.monthDay, now.hour, now.minute, now.second);
		assertTrue(Host.waitFor(() -> Duration.between(peer.clock(), phone).abs().getSeconds() < 5, 5000));
		Button clock = s.findViewById(R.id.syn_time);
		assertTrue(Host.waitFor(() -> clock.getText().toString().equals(peer.clock().getHour() + ":" + peer.clock().getMinute()), 5000));
		// low level in auto: the refill runs past the alarm time, the device warns and raises the refill-timeout bit
		peer.level = false;
		assertTrue(Host.waitFor(() -> "Low".equals(level.getText().toString()), 5000));
		peer.alarm = 1;
		s.findViewById(R.id.autowater_switch).performClick();
		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& sensing.tempLevel == 4, 10000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> !peer.auto && !peer.warning && sensing.tempLevel == 0, 5000));
		assertTrue(Host.waitFor(() -> dayText(s).equals(peer.daySeconds + " s"), 5000));
		peer.level = true;
		peer.setClock(LocalDateTime.now());
		c.destroy();
		// leaving the screen stops the link check
		assertTrue(Host.cancelled(s.pollTimer));
	}

	static String dayText(sensing s) {
		return ((TextView) s.findViewById(R.id.day_water_time_long)).getText().toString();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void preview() throws Exception {
		searchDevices launcher = App.start();
		launcher.findViewById(R.id.gopre).performClick();
		((ListView) shadowOf(dialog()).getView()).performItemClick(null, 1, 1);
		ActivityController<sensing> c = Robolectric.buildActivity(sensing.class, shadowOf(launcher).getNextStartedActivity()).setup();
		sensing s = c.get();
		assertEquals(s.getString(R.string.previewpage), shadowOf(dialog()).getMessage().toString());
		SwitchViewS pump = s.findViewById(R.id.water_switch);
		pump.performClick();
		assertTrue(pump.isOpened());
		s.findViewById(R.id.system_button).performClick();
		setting settings = (setting) App.startNext(s);
		assertEquals("Hardware: V9.3.1.10", ((TextView) settings.findViewById(R.id.hardwareVersion)).getText().toString());
		assertEquals("Software: V1.0", ((TextView) settings.findViewById(R.id.softwareVersion)).getText().toString());
		c.destroy();
	}

	@Test
	public void logCharts() throws Exception {
		SensingPeer peer = Peers.SENSING_NEW;
		peer.setClock(LocalDateTime.now());
		ActivityController<sensing> c = open(peer);
		assertTrue(Host.waitFor(() -> !sensing.syncDialog.isShowing(), 10000));
		touch(c.get().findViewById(R.id.temp_view), 120, 216, 216);
		shadowOf(Looper.getMainLooper()).idle();
		sensingData d = (sensingData) App.startNext(c.get());
		TextView date = d.findViewById(R.id.date_log);
		LocalDate today = peer.clock().toLocalDate();
		assertTrue(Host.waitFor(() -> !sensingData.syncHelper.isShowing(), 10000));
		assertEquals(" " + today.getMonthValue() + "." + today.getDayOfMonth(), date.getText().toString());
		int[][] log = peer.day(today);
		assertEquals(Math.max(0, log[0][0]), sensingData.temperatureSamples[0]);
		assertEquals(log[1][0], sensingData.waterSamples[0]);
		// older pages back to the oldest day logged; one more is refused and the page stays
		for (int page = 1; page <= 3; page++) {
			page(d, R.id.last_page, today.minusDays(Math.min(page, 2)));
		}
		LocalDate yesterday = today.minusDays(1);
		page(d, R.id.next_page, yesterday);
		peer.day(yesterday)[0][5] = 301;
		peer.day(yesterday)[1][5] = 140;
		page(d, R.id.refresh_data, yesterday);
		assertEquals(301, sensingData.temperatureSamples[5]);
		assertEquals(140, sensingData.waterSamples[5]);
		peer.day(yesterday)[0][5] = 250;
		peer.day(yesterday)[1][5] = 0;
		c.destroy();
	}

	/** Touches a page button and waits for the page of that day (the app may ask twice; the second answer is let pass). */
	static void page(sensingData d, int button, LocalDate day) {
		TextView date = d.findViewById(R.id.date_log);
		touch(d.findViewById(button), 5, 5, 5);
		assertTrue(Host.waitFor(() -> !sensingData.syncHelper.isShowing() && !sensing.dataReady
				&& date.getText().toString().equals(" " + day.getMonthValue() + "." + day.getDayOfMonth()), 5000));
		Host.waitFor(() -> false, 800);
	}

	@Test
	public void settings() throws Exception {
		SensingPeer peer = Peers.SENSING;
		peer.reset();
		peer.apHidden = false;
		ActivityController<sensing> c = open(peer);
		sensing s = c.get();
		assertTrue(Host.waitFor(() -> !sensing.syncDialog.isShowing() && sensing.sensorValues[4] == 12, 10000));
		s.findViewById(R.id.system_button).performClick();
		setting set = (setting) App.startNext(s);
		assertEquals("Hardware: V9.3.1.10", ((TextView) set.findViewById(R.id.hardwareVersion)).getText().toString());
		// ATO and calibration: an interval over 24 asks first; 25.3 shown calibrated to 25.0
		set.findViewById(R.id.ad_setting2).performClick();
		AlertDialog ato = dialog();
		assertEquals("25.3", ((TextView) ato.findViewById(R.id.ads_et4)).getText().toString());
		((TextView) ato.findViewById(R.id.ads_et1)).setText("30");
		((TextView) ato.findViewById(R.id.ads_et4)).setText("25.0");
		ato.findViewById(R.id.setflux_save).performClick();
		assertEquals(set.getString(R.string.interval_tip), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> peer.interval == 30 && peer.cal == 103 && sensing.counter == 250, 5000));
		set.findViewById(R.id.reset_button).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> peer.interval == 12 && peer.cal == 0, 5000));
		set.findViewById(R.id.hidewifi).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> peer.apHidden, 5000));
		set.findViewById(R.id.update_device).performClick();
		Intent update = shadowOf(set).getNextStartedActivity();
		assertEquals(deviceUpdate.class.getName(), update.getComponent().getClassName());
		assertArrayEquals(new byte[] {9, 3, 1, 10}, update.getByteArrayExtra("sensingVersion"));
		// on the device's own access point the home Wi-Fi entry opens setWifiActivity
		DhcpInfo ap = new DhcpInfo();
		ap.gateway = 0xFE10A8C0;
		shadowOf((WifiManager) s.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(ap);
		s.findViewById(R.id.system_button).performClick();
		set = (setting) App.startNext(s);
		set.findViewById(R.id.homewifi).performClick();
		assertEquals(setWifiActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
		Host.setUp();
		c.destroy();
	}

	@Test
	@Config(qualifiers = "zh")
	public void bindRemote() throws Exception {
		Peers.SENSING.remote = Peers.SENSING_NEW.remote = null;
		searchDevices launcher = App.start();
		ActivityController<sensing> c = open(launcher, Peers.SENSING);
		c.get().findViewById(R.id.system_button).performClick();
		setting set = (setting) App.startNext(c.get());
		set.findViewById(R.id.yc_button).performClick();
		assertEquals(set.getString(R.string.nologin), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(loadActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
		searchDevices.prefs.edit().putString("pritavo:username", WebPeer.USER)
				.putString("pritavo:password", WebPeer.md5(WebPeer.PASSWORD)).commit();
		// a device bound to another account is refused, and the progress gives way to the failure
		WebPeer.BINDINGS.put(Peers.SENSING.hexId(), "someone");
		set.findViewById(R.id.yc_button).performClick();
		assertTrue(Host.waitFor(() -> dialog().isShowing()
				&& set.getString(R.string.remote_failure).equals(String.valueOf(shadowOf(dialog()).getMessage())), 10000));
		assertFalse(setting.progressDialog.isShowing());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WebPeer.BINDINGS.remove(Peers.SENSING.hexId());
		// old Wi-Fi module: the account, then the module's own config page
		set.findViewById(R.id.yc_button).performClick();
		assertTrue(Host.waitFor(() -> remoteDone(set), 10000));
		assertEquals("203.0.113.10,8081", Peers.SENSING.remote);
		assertEquals(WebPeer.USER, WebPeer.BINDINGS.get(Peers.SENSING.hexId()));
		c.destroy();
		// newer module: the account, then a line to the device
		c = open(launcher, Peers.SENSING_NEW);
		c.get().findViewById(R.id.system_button).performClick();
		setting set2 = (setting) App.startNext(c.get());
		set2.findViewById(R.id.yc_button).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> remoteDone(set2), 10000));
		assertEquals(searchDevices.remoteServer + "," + searchDevices.port1, Peers.SENSING_NEW.remote);
		assertEquals(WebPeer.USER, WebPeer.BINDINGS.get(Peers.SENSING_NEW.hexId()));
		c.destroy();
	}

	static boolean remoteDone(setting set) {
		return dialog().isShowing() && set.getString(R.string.remote_success).equals(String.valueOf(shadowOf(dialog()).getMessage()));
	}

	@Test
	public void firmwarePromptAndNoLink() throws Exception {
		Peers.SENSING_NEW.type[3] = 9;
		try {
			ActivityController<sensing> c = open(Peers.SENSING_NEW);
			Button update = dialog().getButton(DialogInterface.BUTTON_POSITIVE);
			assertEquals(c.get().getString(R.string.update), update.getText().toString());
			update.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent i = shadowOf(c.get()).getNextStartedActivity();
			assertEquals(deviceUpdate.class.getName(), i.getComponent().getClassName());
			assertArrayEquals(new byte[] {9, 3, 30, 9}, i.getByteArrayExtra("sensingVersion"));
			c.destroy();
		} finally {
			Peers.SENSING_NEW.type[3] = 10;
		}
		// a sensor that does not answer (the intent searchDevices builds for a row)
		Intent row = new Intent(RuntimeEnvironment.getApplication(), sensing.class).putExtra("openIP", "127.0.0.254")
				.putExtra("mDeviceID", Peers.SENSING.hexId()).putExtra("sensingVersion", new byte[] {9, 3, 1, 10});
		ActivityController<sensing> c = Robolectric.buildActivity(sensing.class, row).setup();
		assertTrue(Host.waitFor(() -> dialog().isShowing()
				&& c.get().getString(R.string.nolink).equals(String.valueOf(shadowOf(dialog()).getMessage())), 5000));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.get().isFinishing());
		c.destroy();
	}
}
