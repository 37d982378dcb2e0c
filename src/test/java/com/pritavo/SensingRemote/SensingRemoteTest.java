package com.pritavo.SensingRemote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pritavo.mainController.CloudTest;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import peers.App;
import peers.Host;
import peers.Peers;
import peers.PostedWebView;
import peers.SensingPeer;
import peers.WebPeer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostedWebView.class)
public class SensingRemoteTest {

	static final SensingPeer PEER = Peers.SENSING_NEW;

	static ActivityController<sensingRemote> open() {
		searchDevices launcher = CloudTest.startSignedIn();
		App.row(launcher, PEER).findViewById(R.id.remote_connect).performClick();
		return Robolectric.buildActivity(sensingRemote.class, shadowOf(launcher).getNextStartedActivity()).setup();
	}

	/** Waits with the screen's clock running (it waits on CountDownTimers). */
	static boolean until(BooleanSupplier condition) {
		return Host.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return condition.getAsBoolean();
		}, 10000);
	}

	static AlertDialog dialog(Context c, int message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && c.getString(message).equals(String.valueOf(shadowOf(d).getMessage())) ? d : null;
	}

	static void touch(View v, float x, float... ys) {
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(0, i, action, x, ys[i], 0));
		}
	}

	static boolean shown(sensingRemote s) {
		return ("" + PEER.daySeconds).equals(((TextView) s.findViewById(R.id.day_water_time_long)).getText().toString())
				&& ("" + PEER.shown()).equals(sensingRemote.deviceState[0]);
	}

	@Test
	public void remoteSensor() {
		PEER.reset();
		PEER.pump = PEER.offline = false;
		ActivityController<sensingRemote> c = open();
		sensingRemote s = c.get();
		assertTrue(until(() -> shown(s)));
		assertEquals(s.getString(R.string.normal), ((TextView) s.findViewById(R.id.sw_2)).getText().toString());
		s.findViewById(R.id.water_switch).performClick();
		assertTrue(until(() -> PEER.pump));
		s.findViewById(R.id.autowater_switch).performClick();
		assertTrue(until(() -> PEER.auto));
		// lower limit dragged from 24 to 20 degrees (240 px view, as the local one)
		View gauge = s.findViewById(R.id.temp_view);
		gauge.draw(new Canvas(Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)));
		touch(gauge, 216, 111.4f, 118, 124.8f, 124.8f);
		assertTrue(until(() -> PEER.low == 20 && PEER.high == 28));
		// system settings
		s.findViewById(R.id.system_button).performClick();
		AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) settings.findViewById(R.id.ads_et1)).setText("10");
		((TextView) settings.findViewById(R.id.ads_name)).setText("Tank A");
		settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(until(() -> PEER.interval == 10 && "Tank A".equals(PEER.name)));
		// the device warns; a reload shows it and OK acknowledges it
		PEER.warning = true;
		s.findViewById(R.id.reload_button).performClick();
		assertTrue(until(() -> dialog(s, R.string.water_warn_tip) != null));
		dialog(s, R.string.water_warn_tip).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(until(() -> !PEER.warning && !PEER.auto));
		// the bulb opens the day's log page
		touch(gauge, 120, 216, 216);
		shadowOf(Looper.getMainLooper()).idle();
		sensingDataMapRemote map = (sensingDataMapRemote) App.startNext(s);
		PostedWebView page = Shadow.extract(map.webView);
		assertEquals("https://www.device-service.example/remote_devices_web/sensor_v1/sensingDataMap.php", page.url);
		assertEquals("id=" + PEER.hexId() + "&u=" + WebPeer.USER + "&p=" + WebPeer.md5(WebPeer.PASSWORD), page.body);
		PEER.reset();
		c.destroy();
	}

	@Test
	public void noNetworkAndFailedSync() {
		PEER.offline = true;
		ActivityController<sensingRemote> c = open();
		sensingRemote s = c.get();
		assertTrue(until(() -> dialog(s, R.string.syn_false) != null));
		PEER.offline = false;
		dialog(s, R.string.syn_false).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(until(() -> shown(s)));
		shadowOf((ConnectivityManager) s.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		int hits = WebPeer.HITS.size();
		c.pause().resume();
		assertNotNull(dialog(s, R.string.no_net));
		Host.waitFor(() -> false, 500);
		assertEquals(hits, WebPeer.HITS.size());
		Host.setUp();
		c.destroy();
	}
}
