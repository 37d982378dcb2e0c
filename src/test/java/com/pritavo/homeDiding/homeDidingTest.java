package com.pritavo.homeDiding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import peers.App;
import peers.DosingPeer;
import peers.Host;
import peers.Peers;

@RunWith(RobolectricTestRunner.class)
public class homeDidingTest {

	private final DosingPeer pump = Peers.PUMP_OLD;

	@Test
	public void olderPumpFromItsRow() {
		homeDiding home = (homeDiding) App.open(App.start(), pump);
		int dose = pump.dose[1];
		until(() -> text(home, R.id.c2_et).equals(dose / 100 + "." + homeDiding.padLeadingZero(dose % 100)));

		pump.setClock(3, 7);
		home.findViewById(R.id.update_time).performClick();
		android.text.format.Time phone = new android.text.format.Time();
		phone.setToNow();
		until(() -> pump.now() == phone.hour * 60 + phone.minute && text(home, R.id.paicha_time).equals(
				String.format("%02d:%02d", pump.now() / 60, pump.now() % 60)));

		home.findViewById(R.id.mode_manualbt).performClick();
		until(() -> pump.mode == 0 && home.findViewById(R.id.manual_ly).getVisibility() == View.VISIBLE);
		home.findViewById(R.id.mode_autobt).performClick();
		until(() -> pump.mode == 1);

		home.findViewById(R.id.diding_tb3).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.setflux_save).performClick();
		until(() -> pump.on[2] && homeDiding.channel3Switch.isOpened());
		home.findViewById(R.id.diding_tb3).performClick();
		until(() -> !pump.on[2]);

		home.findViewById(R.id.set_flux).performClick();
		Dialog flux = ShadowDialog.getLatestDialog();
		((EditText) flux.findViewById(R.id.etwd1)).setText("300");
		assertEquals("255", ((EditText) flux.findViewById(R.id.etwd1)).getText().toString());
		((EditText) flux.findViewById(R.id.etwd2)).setText("7.35");
		flux.findViewById(R.id.setflux_save).performClick();
		until(() -> pump.dose[0] == 25500 && pump.dose[1] == 735 && text(home, R.id.c1_et).equals("255.00"));

		home.findViewById(R.id.c4_mlbt).performClick();
		Dialog ml = ShadowDialog.getLatestDialog();
		((NumberPicker) ml.findViewById(R.id.int_ml1)).setValue(3);
		((NumberPicker) ml.findViewById(R.id.dec_ml1)).setValue(25);
		ml.findViewById(R.id.setflux_ok).performClick();
		until(() -> pump.ml[3][0] == 3 && pump.ml[3][1] == 25);

		home.findViewById(R.id.button_more).performClick();
		Activity list = App.startNext(home);
		assertEquals("9.4.1.3", text(list, R.id.hver_tv));
		list.findViewById(R.id.button_name).performClick();
		Dialog names = ShadowDialog.getLatestDialog();
		((EditText) names.findViewById(R.id.name_et1)).setText("Calcium");
		names.findViewById(R.id.setflux_save).performClick();
		assertEquals("Calcium", homeDiding.channelName(1));
		list.findViewById(R.id.button_setwifi).performClick();
		assertEquals(home.getString(R.string.cannot_homewifi), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

		list.findViewById(R.id.button_timer).performClick();
		timerActivity timer = (timerActivity) App.startNext(list);
		ListView rows = timer.findViewById(R.id.diding_ListView);
		boolean was = pump.table[1][14] == 1;
		rows.getAdapter().getView(14, null, rows).findViewById(R.id.diding_rb2).performClick();
		int toasts = ShadowToast.shownToastCount();
		timer.findViewById(R.id.setting_upload).performClick();
		until(() -> (pump.table[1][14] == 1) != was && ShadowToast.shownToastCount() > toasts
				&& text(timer, R.id.setting_count22).equals(String.valueOf(count(pump.table[1]))));
		timer.findViewById(R.id.diding_ctime).performClick();
		Dialog minutes = ShadowDialog.getLatestDialog();
		((NumberPicker) minutes.findViewById(R.id.int_np1)).setValue(15);
		minutes.findViewById(R.id.getian_save).performClick();
		until(() -> pump.minute[0] == 15 && text(timer, R.id.setting_tip11).equals("--:15"));

		item(list, R.id.button_advan, 0);
		Activity calibration = App.startNext(list);
		calibration.findViewById(R.id.setting_c2).performClick();
		calibration.findViewById(R.id.c_1ml).performClick();
		button(DialogInterface.BUTTON_POSITIVE);
		until(() -> pump.calibrating == 1);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.myEditText)).setText("1.5");
		button(DialogInterface.BUTTON_POSITIVE);
		until(() -> pump.cal[1] == 150);

		item(list, R.id.button_advan, 1);
		button(DialogInterface.BUTTON_POSITIVE);
		until(() -> pump.dose[0] == 0 && count(pump.table[0]) == 0);
		assertEquals(home.getString(R.string.ch1), homeDiding.channelName(1));
		destroy(home);
	}

	/** The device left the LAN after the scan: the screen says it cannot connect. */
	@Test
	public void noLinkWhenTheDeviceIsGone() {
		searchDevices launcher = App.start();
		App.row(launcher, pump).findViewById(R.id.ip_connect).performClick();
		Intent intent = shadowOf(launcher).getNextStartedActivity().putExtra("openIP", "127.0.0.250");
		homeDiding home = Robolectric.buildActivity(homeDiding.class, intent).setup().get();
		until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && home.getString(R.string.nolink)
				.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
		destroy(home);
	}

	/** When the device stops answering, the screen connects again and shows its data once more. */
	@Test
	public void reconnectsWhenDataStops() {
		homeDiding home = (homeDiding) App.open(App.start(), pump);
		until(() -> text(home, R.id.paicha_time).contains(":"));
		pump.mute();
		pump.setClock(21, 12);
		assertTrue(Host.waitFor(() -> text(home, R.id.paicha_time).equals("21:12"), 20000));
		destroy(home);
	}

	public static void until(BooleanSupplier condition) {
		assertTrue(Host.waitFor(condition, 10000));
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static void button(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		Host.waitFor(() -> true, 0);
	}

	/** Taps a button that opens a list dialog, then the item at this position. */
	public static void item(Activity activity, int id, int position) {
		activity.findViewById(id).performClick();
		ListView items = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		items.performItemClick(null, position, position);
	}

	public static <T extends View> T find(View view, Class<T> type) {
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

	public static int count(byte[] flags) {
		int n = 0;
		for (byte f : flags) {
			n += f;
		}
		return n;
	}

	public static void destroy(Activity activity) {
		new Instrumentation().callActivityOnDestroy(activity);
	}
}
