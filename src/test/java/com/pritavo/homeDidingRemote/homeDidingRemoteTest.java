package com.pritavo.homeDidingRemote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pritavo.mainController.CloudTest;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import peers.App;
import peers.Host;
import peers.Peers;
import peers.WebPeer;

@RunWith(RobolectricTestRunner.class)
public class homeDidingRemoteTest {

	private static final String ID = Peers.PUMP_NEW.hexId(), PHP = "/showmysea/remote_devices_web/dosing_pump_v1/saveDate_d.php";

	/** Signed in, the pump's cloud settings fresh: taps the pump's remote row and starts the screen. */
	private static homeDidingRemote open(boolean net) {
		WebPeer.PUMPS.remove(ID);
		searchDevices launcher = CloudTest.startSignedIn();
		if (!net) {
			shadowOf((ConnectivityManager) launcher.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		}
		CloudTest.row(launcher, ID).findViewById(R.id.remote_connect).performClick();
		return (homeDidingRemote) App.startNext(launcher);
	}

	/** Waits with the clock running (the screen waits 3 s before each fetch). */
	private static boolean until(BooleanSupplier done) {
		return Host.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return done.getAsBoolean();
		}, 15000);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** A remaining bar's fill, of 10000. */
	private static int bar(View root, int id) {
		return ((ProgressBar) ((ViewGroup) root.findViewById(id)).getChildAt(0)).getProgress();
	}

	/** Opens a settings dialog from its button on the screen. */
	private static AlertDialog tap(homeDidingRemote screen, int id) {
		screen.findViewById(id).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void synced(homeDidingRemote screen, int id, String shown) {
		assertTrue(shown, until(() -> shown.equals(text(screen.getWindow().getDecorView(), id)) && !ShadowDialog.getLatestDialog().isShowing()));
	}

	@Test
	public void openSyncsTimeDosesRemainingAndDaysLeft() {
		homeDidingRemote screen = open(true);
		synced(screen, R.id.c1_et, "2.5ml");
		Map<String, String> pump = WebPeer.PUMPS.get(ID);
		View v = screen.getWindow().getDecorView();
		assertEquals(String.format("%02d:%02d", Integer.parseInt(pump.get("hour")), Integer.parseInt(pump.get("minute"))), text(v, R.id.paicha_time));
		assertEquals("1.0ml 0.0ml 0.5ml", text(v, R.id.c2_et) + " " + text(v, R.id.c3_et) + " " + text(v, R.id.c4_et));
		assertEquals(8000, bar(v, R.id.pro1));
		assertEquals(screen.getString(R.string.today) + " 1", text(v, R.id.chan_1) + " " + text(v, R.id.chan_2));
		assertEquals("32 " + screen.getString(R.string.lack) + " " + screen.getString(R.string.unused) + " 60", text(v, R.id.restforday1)
				+ " " + text(v, R.id.restforday2) + " " + text(v, R.id.restforday3) + " " + text(v, R.id.restforday4));
	}

	@Test
	public void advancedSettingsAreSentAndShownAfterTheNextSync() {
		homeDidingRemote screen = open(true);
		synced(screen, R.id.c1_et, "2.5ml");
		try {
			AlertDialog d = tap(screen, R.id.button_gaoji);
			assertFalse(((CheckBox) d.findViewById(R.id.rest_warn)).isChecked());
			((TextView) d.findViewById(R.id.device_name)).setText("Reef doser");
			((CheckBox) d.findViewById(R.id.rest_warn)).setChecked(true);
			((CheckBox) d.findViewById(R.id.exit_auto)).setChecked(false);
			d.findViewById(R.id.setflux_save).performClick();
			assertTrue(until(() -> "1".equals(homeDidingRemote.deviceSettings[23])));
			assertEquals("Reef doser 0", WebPeer.device(ID).get("name") + " " + WebPeer.PUMPS.get(ID).get("ifAutoBack"));
			d = tap(screen, R.id.button_gaoji);
			assertTrue(((CheckBox) d.findViewById(R.id.rest_warn)).isChecked());
			assertFalse(((CheckBox) d.findViewById(R.id.exit_auto)).isChecked());
			assertEquals("Reef doser", text(d.getWindow().getDecorView(), R.id.device_name));
		} finally {
			WebPeer.device(ID).put("name", "Pump");
		}
	}

	/** Fills a settings dialog's first field, saves, and waits until the stand-in holds the value and the send dialog closed. */
	private static void save(homeDidingRemote screen, int button, int field, String value, int saveId, String key, String stored) {
		AlertDialog d = tap(screen, button);
		((TextView) d.findViewById(field)).setText(value);
		if (field == R.id.rest_et0) {
			((CheckBox) d.findViewById(R.id.yy_show)).setChecked(true);
		}
		d.findViewById(saveId).performClick();
		assertTrue(key, until(() -> stored.equals(WebPeer.PUMPS.get(ID).get(key)) && !ShadowDialog.getLatestDialog().isShowing()));
	}

	@Test
	public void frequencyDoseAndRemainingDialogsSendTheirOwnValues() {
		homeDidingRemote screen = open(true);
		synced(screen, R.id.c1_et, "2.5ml");
		assertEquals("1", text(tap(screen, R.id.button_pinlv).getWindow().getDecorView(), R.id.fre_et0));
		save(screen, R.id.button_pinlv, R.id.fre_et0, "3", R.id.getian_save, "dosingDay_1", "3");
		assertEquals("250", WebPeer.PUMPS.get(ID).get("p_drop_1"));
		save(screen, R.id.set_flux, R.id.etwd1, "1.25", R.id.setflux_save, "p_drop_1", "125");
		assertEquals("3", WebPeer.PUMPS.get(ID).get("dosingDay_1"));
		synced(screen, R.id.c1_et, "1.25ml");
		tap(screen, R.id.button_yuye).findViewById(R.id.getian_save).performClick();
		assertFalse(searchDevices.prefs.contains(ID + ":Rest1"));
		save(screen, R.id.button_yuye, R.id.rest_et0, "60", R.id.getian_save, "p_remain_1", "6000");
		View v = screen.getWindow().getDecorView();
		assertTrue(until(() -> "48".equals(text(v, R.id.restforday1))));
		assertEquals(View.VISIBLE, v.findViewById(R.id.ly_yy1).getVisibility());
		assertEquals(10000, bar(v, R.id.pro1));
	}

	@Test
	public void channelNamesAreKeptOnThePhone() {
		homeDidingRemote screen = open(true);
		synced(screen, R.id.c1_et, "2.5ml");
		((ListView) shadowOf(tap(screen, R.id.button_other)).getView()).performItemClick(null, 0, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) d.findViewById(R.id.name_et1)).setText("Calcium");
		d.findViewById(R.id.setflux_save).performClick();
		screen.findViewById(R.id.update_time).performClick();
		synced(screen, R.id.channel_1, "Calcium");
		assertEquals("", WebPeer.PUMPS.get(ID).get("p_name_1"));
	}

	@Test
	public void withoutNetworkNoNetShowsAndAFailedSyncClosesItsDialog() {
		long asked = WebPeer.HITS.stream().filter(PHP::equals).count();
		homeDidingRemote screen = open(false);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(screen.getString(R.string.no_net), shadowOf(d).getMessage().toString());
		Host.waitFor(() -> false, 300);
		assertEquals(asked, WebPeer.HITS.stream().filter(PHP::equals).count());
		WebPeer.Answer pump = WebPeer.ROUTES.remove(PHP);
		try {
			screen.findViewById(R.id.update_time).performClick();
			assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof app.dosing.LoadingDialog
					&& ShadowDialog.getLatestDialog().isShowing(), 5000));
			Dialog sync = ShadowDialog.getLatestDialog();
			assertTrue(until(() -> !sync.isShowing()));
			WebPeer.ROUTES.put(PHP, f -> "error");
			screen.findViewById(R.id.update_time).performClick();
			assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != sync && ShadowDialog.getLatestDialog().isShowing(), 5000));
			Dialog refused = ShadowDialog.getLatestDialog();
			assertTrue(until(() -> !refused.isShowing()));
		} finally {
			WebPeer.ROUTES.put(PHP, pump);
		}
	}
}
