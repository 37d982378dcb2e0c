package com.pritavo.mainORPSimpleSensor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pritavo.mainController.CloudTest;
import com.pritavo.mainController.loadActivity;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import peers.App;
import peers.Host;
import peers.OrpPeer;
import peers.Peers;
import peers.PostedWebView;
import peers.WebPeer;

@RunWith(RobolectricTestRunner.class)
public class mainORPSimpleSensorTest {
	static final OrpPeer P = Peers.ORP;
	mainORPSimpleSensor main;

	@Before
	public void reset() {
		P.reset();
		WebPeer.BINDINGS.remove(P.hexId());
	}

	@After
	public void close() {
		if (main != null) {
			main.controlPolling("stop");
			main.onDestroy();
		}
	}

	void open(searchDevices launcher) {
		main = (mainORPSimpleSensor) App.open(launcher, P);
		assertTrue(shows(main, R.id.phValueText, "395"));
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static boolean shows(Activity a, int id, String value) {
		return until(() -> text(a, id).equals(value));
	}

	public static boolean until(BooleanSupplier c) {
		return Host.waitFor(c, 8000);
	}

	public static void set(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Waits for a dialog with this message and presses the button. */
	public static void answer(String message, int button) {
		assertTrue(message, until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void touch(View v, int action, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, v.getWidth() * 0.9f, y, 0));
	}

	static View find(View v, Class<?> type) {
		if (type.isInstance(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	@Config(shadows = PostedWebView.class)
	public void readsUploadsCalibratesAndBinds() {
		WebPeer.BINDINGS.put(P.hexId(), WebPeer.USER);
		open(CloudTest.startSignedIn());
		assertEquals("25℃", text(main, R.id.temperatureTextview));
		assertEquals(View.VISIBLE, main.findViewById(R.id.ph_c_off).getVisibility());
		assertEquals("", text(main, R.id.PHSystemErrorState));
		P.raw = 400;
		assertTrue(shows(main, R.id.phValueText, "248"));
		assertEquals(main.getString(R.string.ph_too_low), text(main, R.id.PHSystemErrorState));
		assertEquals(View.VISIBLE, main.findViewById(R.id.ph_c_on).getVisibility());

		set(main, R.id.phControlValueEdit, "120");
		set(main, R.id.minPHEditText, "200");
		set(main, R.id.maxEditText, "500");
		click(main, R.id.uploadControlBtn);
		int control = mainORPSimpleSensor.toRawValue(120);
		assertTrue(until(() -> P.control == control && P.min == mainORPSimpleSensor.toRawValue(200) && P.max == mainORPSimpleSensor.toRawValue(500)));
		set(main, R.id.phControlValueEdit, "300");
		set(main, R.id.minPHEditText, "220");
		click(main, R.id.uploadControlBtn);
		assertTrue(until(() -> P.min == mainORPSimpleSensor.toRawValue(220)));
		assertEquals(control, P.control);

		View scale = find(main.getWindow().getDecorView(), phView.class);
		scale.draw(new Canvas(Bitmap.createBitmap(scale.getWidth(), scale.getHeight(), Bitmap.Config.ARGB_8888)));
		touch(scale, MotionEvent.ACTION_DOWN, scale.getWidth() * 0.8f);
		touch(scale, MotionEvent.ACTION_MOVE, scale.getWidth() * 0.4f);
		touch(scale, MotionEvent.ACTION_UP, scale.getWidth() * 0.4f);
		assertTrue(until(() -> P.min == mainORPSimpleSensor.minRaw && P.max == mainORPSimpleSensor.maxRaw));
		assertNotEquals(mainORPSimpleSensor.toRawValue(220), P.min);

		assertEquals(View.VISIBLE, main.findViewById(R.id.remote_page).getVisibility());
		click(main, R.id.remote_page);
		ORPSimplesensorRemote r = (ORPSimplesensorRemote) App.startNext(main);
		PostedWebView posted = Shadow.extract(r.webView);
		assertEquals("https://www.dosing-portal.example/portal/dosing/checkORPDataMap.php", posted.url);
		assertEquals("id=" + P.hexId() + "&u=reefer&p=" + WebPeer.md5(WebPeer.PASSWORD) + "&tcal=0", posted.body);

		click(main, R.id.calibrationBtn);
		Activity c = App.startNext(main);
		P.raw = 150;
		assertTrue(until(() -> text(c, R.id.nowVolitageText).equals(mainORPSimpleSensor.toPh100(150) + "mV")));
		click(c, R.id.cal1000Btn);
		answer(c.getString(R.string.cal1000mv), DialogInterface.BUTTON_POSITIVE);
		P.raw = 450;
		assertTrue(until(() -> mainORPSimpleSensor.rawValue == 450));
		click(c, R.id.cal0Btn);
		answer(c.getString(R.string.cal0mv), DialogInterface.BUTTON_POSITIVE);
		click(c, R.id.saveBtn);
		assertTrue(until(() -> P.cal[0] == 150 && P.cal[1] == 450));
		assertTrue(shows(main, R.id.phValueText, "0"));

		RuntimeEnvironment.setQualifiers("zh");
		click(main, R.id.settingBtn);
		Activity s = App.startNext(main);
		click(s, R.id.joinHome);
		answer(s.getString(R.string.cannot_homewifi), DialogInterface.BUTTON_POSITIVE);
		click(s, R.id.reset_device);
		answer(s.getString(R.string.reset_tip), DialogInterface.BUTTON_POSITIVE);
		assertTrue(until(() -> P.cal[1] == 502 && P.raw == 340));
		assertEquals(View.VISIBLE, s.findViewById(R.id.joinRemote).getVisibility());
		click(s, R.id.joinRemote);
		answer(s.getString(R.string.addremotetip), DialogInterface.BUTTON_POSITIVE);
		answer(s.getString(R.string.remote_success), DialogInterface.BUTTON_POSITIVE);
		assertEquals(searchDevices.remoteServer + ",8040,1", P.remote);
		assertTrue(s.isFinishing());
	}

	@Test
	public void reconnectsWhenTheSensorFallsSilent() {
		open(App.start());
		Socket first = P.link;
		P.silent = true;
		assertTrue(Host.waitFor(() -> P.link != first, 20000));
		P.silent = false;
		P.raw = 400;
		assertTrue(shows(main, R.id.phValueText, "248"));
	}

	@Test
	public void unreachableSensorShowsNolink() {
		searchDevices launcher = App.start();
		App.row(launcher, P).findViewById(R.id.ip_connect).performClick();
		Intent intent = shadowOf(launcher).getNextStartedActivity().putExtra("openIP", "127.0.0.99");
		Activity a = Robolectric.buildActivity(mainORPSimpleSensor.class, intent).setup().get();
		answer(a.getString(R.string.nolink), DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		((mainORPSimpleSensor) a).controlPolling("stop");
	}

	@Test
	public void bindingAsksToSignInFirst() {
		open(App.start());
		RuntimeEnvironment.setQualifiers("zh");
		click(main, R.id.settingBtn);
		Activity s = App.startNext(main);
		click(s, R.id.joinRemote);
		answer(s.getString(R.string.nologin), DialogInterface.BUTTON_POSITIVE);
		assertEquals(loadActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertNull(P.remote);
	}
}
