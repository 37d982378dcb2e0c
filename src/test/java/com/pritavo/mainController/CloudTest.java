package com.pritavo.mainController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import app.dosing.DeviceRegistrar;

import com.pritavo.mainControllerDosing.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import peers.App;
import peers.Host;
import peers.PostedWebView;
import peers.WebPeer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostedWebView.class)
public class CloudTest {

	/** Signs in as the stand-in's account (the state loadActivity leaves) before the app starts. */
	public static searchDevices startSignedIn() {
		RuntimeEnvironment.getApplication().getSharedPreferences(searchDevices.class.getName(), 0).edit()
				.putString("pritavo:username", WebPeer.USER).putString("pritavo:password", WebPeer.md5(WebPeer.PASSWORD)).commit();
		return App.start();
	}

	private static AlertDialog dialog(String message) {
		AlertDialog[] d = new AlertDialog[1];
		assertTrue(message, Host.waitFor(() -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && d[0].isShowing()
				&& String.valueOf(shadowOf(d[0]).getMessage()).startsWith(message), 10000));
		return d[0];
	}

	private static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean asksUpdate(AlertDialog d) {
		return d != null && d.isShowing() && RuntimeEnvironment.getApplication().getString(R.string.ignore)
				.equals(String.valueOf(d.getButton(DialogInterface.BUTTON_NEUTRAL).getText()));
	}

	private static AlertDialog updateDialog() {
		assertTrue(Host.waitFor(() -> asksUpdate(ShadowAlertDialog.getLatestAlertDialog()), 10000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static View row(Activity launcher, String id) {
		ViewGroup list = launcher.findViewById(R.id.local_recycler_view);
		View[] found = new View[1];
		Host.waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView t = list.getChildAt(i).findViewById(R.id.deviceId);
				if (t != null && t.getText().toString().equals("(" + id.substring(id.length() - 4) + ")")) {
					return (found[0] = list.getChildAt(i)) != null;
				}
			}
			return false;
		}, 10000);
		return found[0];
	}

	@Test
	public void loginChecksFieldsAndAccountThenDrawerShowsUser() {
		searchDevices launcher = App.start();
		launcher.findViewById(R.id.load).performClick();
		loadActivity page = (loadActivity) App.startNext(launcher);
		EditText user = page.findViewById(R.id.user);
		EditText password = page.findViewById(R.id.passward);
		View go = page.findViewById(R.id.load);
		go.performClick();
		click(dialog(page.getString(R.string.input_username)), DialogInterface.BUTTON_POSITIVE);
		user.setText(WebPeer.USER);
		go.performClick();
		click(dialog(page.getString(R.string.input_passward)), DialogInterface.BUTTON_POSITIVE);
		password.setText("coral8");
		go.performClick();
		AlertDialog wrong = dialog(page.getString(R.string.login_incorrect));
		assertFalse(String.valueOf(shadowOf(wrong).getMessage()).contains("coral8"));
		click(wrong, DialogInterface.BUTTON_POSITIVE);
		assertFalse(page.isFinishing());
		password.setText(WebPeer.PASSWORD);
		WebPeer.Answer login = WebPeer.ROUTES.remove("/app/function/phoneLogin.php");
		assertTrue(Host.waitFor(() -> go.isEnabled(), 5000));
		go.performClick();
		click(dialog(page.getString(R.string.check_network)), DialogInterface.BUTTON_POSITIVE);
		WebPeer.ROUTES.put("/app/function/phoneLogin.php", login);
		assertTrue(Host.waitFor(() -> go.isEnabled(), 5000));
		go.performClick();
		assertTrue(Host.waitFor(page::isFinishing, 10000));
		assertEquals(WebPeer.md5(WebPeer.PASSWORD), searchDevices.prefs.getString("pritavo:password", ""));
		shadowOf(launcher).callOnActivityResult(0, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		launcher.onResume();
		assertEquals(WebPeer.USER + " (US)", ((TextView) launcher.findViewById(R.id.name)).getText().toString());
		assertEquals(launcher.getString(R.string.logout), ((TextView) launcher.findViewById(R.id.load)).getText().toString());
	}

	@Test
	public void logoutClearsLoginButKeepsLastUser() {
		searchDevices launcher = startSignedIn();
		launcher.findViewById(R.id.load).performClick();
		click(dialog(launcher.getString(R.string.logout_tip)), DialogInterface.BUTTON_POSITIVE);
		assertEquals("", searchDevices.prefs.getString("pritavo:username", "?"));
		assertEquals("", searchDevices.prefs.getString("pritavo:password", "?"));
		assertEquals(WebPeer.USER, searchDevices.prefs.getString("pritavo:username2", ""));
		assertEquals(launcher.getString(R.string.login), ((TextView) launcher.findViewById(R.id.load)).getText().toString());
	}

	@Test
	public void accountDevicesAndTanksAreListedAndRenameIsSent() {
		searchDevices launcher = startSignedIn();
		for (Map<String, String> d : WebPeer.DEVICES.get(WebPeer.USER)) {
			if (!"tank".equals(d.get("deviceType"))) {
				assertEquals(View.VISIBLE, row(launcher, d.get("deviceID")).findViewById(R.id.remote_connect).getVisibility());
			}
		}
		assertTrue(Host.waitFor(() -> row(launcher, peers.Peers.PUMP_NEW.hexId()).findViewById(R.id.ip_connect).getVisibility() == View.VISIBLE, 10000));
		ViewGroup tanks = launcher.findViewById(R.id.tank_group_view);
		assertTrue(Host.waitFor(() -> tanks.getChildCount() == 1, 5000));
		WebView page = tanks.getChildAt(0).findViewById(R.id.tankWebView);
		PostedWebView posted = Shadow.extract(page);
		assertEquals("https://devices.example/remote_devices_web/tank_system/tank_test_v2.php", posted.url);
		assertEquals("u=reefer&p=" + WebPeer.md5(WebPeer.PASSWORD) + "&id=7&name=Reef+%26+Co", posted.body);
		String id = "c0ffee0301";
		row(launcher, id).findViewById(R.id.editname).performClick();
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("Top-off");
		click(rename, DialogInterface.BUTTON_POSITIVE);
		launcher.findViewById(R.id.action_websearch).performClick();
		assertTrue(Host.waitFor(() -> "Top-off".equals(WebPeer.device(id).get("name")), 10000));
	}

	@Test
	public void noticesRotateAndTapOpensTheirPage() {
		searchDevices launcher = App.start();
		assertTrue(Host.waitFor(() -> searchDevices.noticeList.size() == 2, 10000));
		// Robolectric's ViewAnimator shadow keeps mWhichChild at 0, so setText always writes getNextView()
		TextView ticker = (TextView) searchDevices.noticesText.getNextView();
		Set<String> shown = new HashSet<>();
		for (int i = 0; i < 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			shown.add(ticker.getText().toString());
		}
		assertEquals(new HashSet<>(Arrays.asList("Maintenance:Sunday 2-3 am", "New firmware:Dosing pump v5")), shown);
		searchDevices.noticesText.performClick();
		assertEquals("https://www.vendor.example/n/" + (ticker.getText().toString().startsWith("New") ? 2 : 1),
				shadowOf(launcher).getNextStartedActivity().getDataString());
	}

	@Test
	public void newVersionAsksToUpdateIgnoreIsRememberedUpdateDownloadsAndInstalls() throws Exception {
		WebPeer.verCode = 7;
		byte[] apk = WebPeer.APK;
		try {
			App.start();
			AlertDialog ask = updateDialog();
			click(ask, DialogInterface.BUTTON_NEUTRAL);
			assertEquals(7, searchDevices.prefs.getInt("forgetVer", 0));
			long checks = WebPeer.HITS.stream().filter(p -> p.endsWith(".txt")).count();
			App.start();
			assertTrue(Host.waitFor(() -> WebPeer.HITS.stream().filter(p -> p.endsWith(".txt")).count() > checks, 10000));
			Host.waitFor(() -> false, 500);
			assertFalse(asksUpdate(ShadowAlertDialog.getLatestAlertDialog()));
			WebPeer.verCode = 8;
			searchDevices launcher = App.start();
			AlertDialog again = updateDialog();
			click(again, DialogInterface.BUTTON_POSITIVE);
			Intent[] install = new Intent[1];
			assertTrue(Host.waitFor(() -> (install[0] = shadowOf(launcher).getNextStartedActivity()) != null, 10000));
			ProgressDialog progress = searchDevices.downloadDialog;
			assertEquals(100, progress.getProgress());
			assertFalse(progress.isShowing());
			assertEquals("application/vnd.android.package-archive", install[0].getType());
			assertEquals("content", install[0].getData().getScheme());
			assertTrue(Arrays.equals(WebPeer.APK, launcher.getContentResolver().openInputStream(install[0].getData()).readAllBytes()));
			// a download that the server refuses closes the progress and says so
			WebPeer.APK = null;
			searchDevices refused = App.start();
			click(updateDialog(), DialogInterface.BUTTON_POSITIVE);
			assertTrue(Host.waitFor(() -> !searchDevices.downloadDialog.isShowing()
					&& refused.getString(R.string.download_failed).equals(ShadowToast.getTextOfLatestToast()), 10000));
		} finally {
			WebPeer.APK = apk;
			WebPeer.verCode = 0;
		}
	}

	@Test
	public void remoteRowOpensTheScreenOfItsKindWithItsId() {
		searchDevices launcher = startSignedIn();
		String screens = " 03 SensingRemote.sensingRemote 04 homeDidingRemote.homeDidingRemote 06 mainPHSensor.PHsensorRemote "
				+ "0701 ChangeWaterRemote.changeWaterRemote 0710 ChangeWater.waterManagerRemote 08 StepperMotor.stepperDosingRemote "
				+ "09 mainORPSimpleSensor.ORPSimplesensorRemote 10 SKH.KMCRemote 11 SKH.KMCRemote 16 PH_ORP_Tester.PH_ORP_TesterRemote "
				+ "17 PH_ORP_Tester.PH_ORP_TesterRemote 18 PH_ORP_Tester.PH_ORP_TesterRemote 27 PH_ORP_Tester.PH_ORP_TesterRemote "
				+ "37 PH_ORP_Tester.PH_ORP_TesterRemote 38 PH_ORP_Tester.PH_ORP_TesterRemote";
		for (Map<String, String> d : WebPeer.DEVICES.get(WebPeer.USER)) {
			String type = d.get("deviceType"), id = d.get("deviceID");
			if (type.startsWith("tank")) {
				continue;
			}
			row(launcher, id).findViewById(R.id.remote_connect).performClick();
			Intent open = shadowOf(launcher).getNextStartedActivity();
			String kind = type.substring(2, 4).equals("07") ? type.substring(2, 6) : type.substring(2, 4);
			String screen = screens.substring(screens.indexOf(" " + kind + " ") + kind.length() + 2).split(" ")[0];
			assertEquals(type, "com.pritavo." + screen, open.getComponent().getClassName());
			assertEquals(type, id, open.getStringExtra("id"));
		}
	}

	@Test
	public void bindingIsRecordedAndRefusedForWrongPasswordOrOtherAccount() throws Exception {
		peers.Peers.startAll();
		String md5 = WebPeer.md5(WebPeer.PASSWORD), id = "c0ffee0401";
		WebPeer.BINDINGS.remove(id);
		assertFalse(DeviceRegistrar.registerDevice(WebPeer.USER, "0" + md5, id));
		assertTrue(DeviceRegistrar.registerDevice(WebPeer.USER, md5, id));
		assertEquals(WebPeer.USER, WebPeer.BINDINGS.get(id));
		WebPeer.BINDINGS.put(id, "someone");
		assertFalse(DeviceRegistrar.registerDevice(WebPeer.USER, md5, id));
	}
}
