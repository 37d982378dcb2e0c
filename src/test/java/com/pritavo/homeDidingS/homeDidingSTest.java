package com.pritavo.homeDidingS;

import static com.pritavo.homeDiding.homeDidingTest.button;
import static com.pritavo.homeDiding.homeDidingTest.count;
import static com.pritavo.homeDiding.homeDidingTest.destroy;
import static com.pritavo.homeDiding.homeDidingTest.text;
import static com.pritavo.homeDiding.homeDidingTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.pritavo.homeDiding.homeDidingTest;
import com.pritavo.mainController.loadActivity;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import peers.App;
import peers.DosingPeer;
import peers.Peers;
import peers.WebPeer;

@RunWith(RobolectricTestRunner.class)
public class homeDidingSTest {

	private final DosingPeer pump = Peers.PUMP_NEW;

	@Test
	public void newerPumpMainScreen() {
		homeDidingS home = (homeDidingS) App.open(App.start(), pump);
		assertTrue(homeDidingS.progressDialog.isShowing());
		int dose = pump.dose[1];
		until(() -> !homeDidingS.progressDialog.isShowing()
				&& text(home, R.id.c2_et).equals(dose / 100 + "." + homeDidingS.formatTwoDigits(dose % 100)));

		home.findViewById(R.id.c2_mlbt).performClick();
		((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.int_ml1)).setValue(2);
		((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.dec_ml1)).setValue(40);
		button(DialogInterface.BUTTON_POSITIVE);
		until(() -> pump.ml[1][0] == 2 && pump.ml[1][1] == 40);

		home.findViewById(R.id.mode_manualbt).performClick();
		until(() -> pump.mode == 0 && home.findViewById(R.id.manual_ly).getVisibility() == View.VISIBLE);
		int rest = pump.rest[2], drops = pump.drops;
		home.findViewById(R.id.c3_drop_1).performClick();
		until(() -> pump.rest[2] == Math.max(0, rest - 5) && pump.drops == drops + 1);
		home.findViewById(R.id.c3_paikong_m).performClick();
		until(() -> pump.rest[2] == Math.max(0, rest - 205));
		int second = pump.rest[1];
		home.findViewById(R.id.c2_mlbt_m).performClick();
		until(() -> pump.rest[1] == Math.max(0, second - 240));
		home.findViewById(R.id.mode_microbt).performClick();
		until(() -> pump.mode == 3 && home.findViewById(R.id.micro_ly).getVisibility() == View.VISIBLE);
		home.findViewById(R.id.mode_autobt).performClick();
		until(() -> pump.mode == 1 && home.findViewById(R.id.auto_ly).getVisibility() == View.VISIBLE);

		pump.setClock(3, 7);
		home.findViewById(R.id.update_time).performClick();
		Time phone = new Time();
		phone.setToNow();
		until(() -> pump.now() == phone.hour * 60 + phone.minute
				&& text(home, R.id.paicha_time).equals(String.format("%02d:%02d", phone.hour, phone.minute)));

		home.findViewById(R.id.diding_tb2).performClick();
		button(DialogInterface.BUTTON_POSITIVE);
		until(() -> pump.on[1] && homeDidingS.switchView2.isOpened());
		home.findViewById(R.id.diding_tb2).performClick();
		until(() -> !pump.on[1] && !homeDidingS.switchView2.isOpened());

		home.findViewById(R.id.set_flux).performClick();
		Dialog flux = ShadowDialog.getLatestDialog();
		((EditText) flux.findViewById(R.id.etwd1)).setText("300.5");
		flux.findViewById(R.id.setflux_save).performClick();
		until(() -> pump.dose[0] == 30050 && text(home, R.id.c1_et).equals("300.50"));

		home.findViewById(R.id.channel_11).performLongClick();
		EditText name = homeDidingTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
		name.setText("Iron");
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Iron", text(home, R.id.channel_1));
		assertEquals("Iron", homeDidingS.getChannelName(1));

		destroy(home);
	}

	/** The family-12 pump is the single-channel model: it runs in Running mode too. */
	@Test
	public void singleChannelModelRunningMode() {
		DosingPeer single = Peers.PUMP_FAMILY12;
		homeDidingS home = (homeDidingS) App.open(App.start(), single);
		until(() -> !homeDidingS.progressDialog.isShowing());
		home.findViewById(R.id.mode_runningbt).performClick();
		until(() -> single.mode == 2 && home.findViewById(R.id.running_ly).getVisibility() == View.VISIBLE);
		((EditText) home.findViewById(R.id.runningModePerMinuteEdit)).setText("30");
		((EditText) home.findViewById(R.id.runningValueEdit)).setText("2.5");
		home.findViewById(R.id.save_runningValue).performClick();
		until(() -> single.interval == 30 && single.drip == 250 && text(home, R.id.running_show_msg).contains(" 30 "));
		home.findViewById(R.id.mode_autobt).performClick();
		until(() -> single.mode == 1);
		destroy(home);
	}

	@Test
	public void newerPumpMoreScreens() {
		homeDidingS home = (homeDidingS) App.open(App.start(), pump);
		until(() -> !homeDidingS.progressDialog.isShowing());
		home.findViewById(R.id.button_more).performClick();
		Activity list = App.startNext(home);
		assertEquals("9.4.2.50", text(list, R.id.hver_tv));

		list.findViewById(R.id.button_composer_camera).performClick();
		timerActivityS timer = (timerActivityS) App.startNext(list);
		ListView rows = timer.findViewById(R.id.diding_ListView);
		boolean was = pump.table[3][6] == 1;
		rows.getAdapter().getView(6, null, rows).findViewById(R.id.diding_rb4).performClick();
		int toasts = ShadowToast.shownToastCount();
		timer.findViewById(R.id.setting_upload).performClick();
		until(() -> (pump.table[3][6] == 1) != was && ShadowToast.shownToastCount() > toasts
				&& text(timer, R.id.setting_count44).equals(String.valueOf(count(pump.table[3]))));
		pump.recordsFrom = -1;
		// a long press resets the record and uploads nothing: a row changed on the screen stays unsent
		boolean was7 = pump.table[3][7] == 1;
		rows.getAdapter().getView(7, null, rows).findViewById(R.id.diding_rb4).performClick();
		View upload = timer.findViewById(R.id.setting_upload);
		upload.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		upload.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
		button(DialogInterface.BUTTON_POSITIVE);
		until(() -> pump.recordsFrom == pump.now() / 60);
		assertEquals(was7, pump.table[3][7] == 1);
		timer.findViewById(R.id.diding_fre).performClick();
		Dialog fre = ShadowDialog.getLatestDialog();
		((EditText) fre.findViewById(R.id.fre_et2)).setText("3");
		fre.findViewById(R.id.getian_save).performClick();
		until(() -> pump.freq[2] == 3 && text(timer, R.id.getiantv3).equals("3"));
		timer.findViewById(R.id.diding_ctime).performClick();
		((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.int_np2)).setValue(45);
		ShadowDialog.getLatestDialog().findViewById(R.id.getian_save).performClick();
		until(() -> pump.minute[1] == 45 && text(timer, R.id.setting_tip22).equals("--:45"));

		list.findViewById(R.id.button_composer_with).performClick();
		Activity calibration = App.startNext(list);
		calibration.findViewById(R.id.setting_c3).performClick();
		calibration.findViewById(R.id.c_1ml).performClick();
		button(DialogInterface.BUTTON_POSITIVE);
		until(() -> pump.calibrating == 2);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.myEditText)).setText("2.5");
		button(DialogInterface.BUTTON_POSITIVE);
		until(() -> pump.cal[2] == 250 && "2".equals(message()));

		list.findViewById(R.id.button_composer_place).performClick();
		Dialog rest = ShadowDialog.getLatestDialog();
		((EditText) rest.findViewById(R.id.rest_et1)).setText("750.25");
		((CheckBox) rest.findViewById(R.id.yy_show)).setChecked(true);
		rest.findViewById(R.id.getian_save).performClick();
		String days = String.valueOf((int) (750.25f / (pump.dose[1] / 100f)));
		until(() -> pump.rest[1] == 75025 && home.findViewById(R.id.ly_yy2).getVisibility() == View.VISIBLE
				&& text(home, R.id.restforday2).equals(days));

		homeDidingTest.item(list, R.id.button_composer_music, 0);
		until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.one_drop_time_et1) != null);
		Dialog micro = ShadowDialog.getLatestDialog();
		// the fields start empty: a save then ends without reading them
		micro.findViewById(R.id.setflux_save).performClick();
		int[] ids = {R.id.one_drop_time_et1, R.id.drop_wait_time_et1, R.id.drop_false_limit_et3,
				R.id.drop_fill_limit_et4, R.id.max_auto_drop_limit};
		for (int id : ids) {
			((EditText) micro.findViewById(id)).setText("12");
		}
		micro.findViewById(R.id.setflux_save).performClick();
		until(() -> pump.micro[0] == 12 && pump.micro[13] == 12);

		WebPeer.PUMPS.remove(pump.hexId());
		homeDidingTest.item(list, R.id.button_composer_music, 1);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.name_et2)).setText("Magnesium");
		ShadowDialog.getLatestDialog().findViewById(R.id.setflux_save).performClick();
		assertEquals("Magnesium", homeDidingS.getChannelName(2));
		until(() -> "Magnesium".equals(WebPeer.PUMPS.getOrDefault(pump.hexId(), Map.of()).get("p_name_2")));

		list.findViewById(R.id.button_composer_thought).performClick();
		until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.rest_warn) != null);
		CheckBox warn = ShadowDialog.getLatestDialog().findViewById(R.id.rest_warn);
		warn.setChecked(!warn.isChecked());
		int want = warn.isChecked() ? 1 : 0;
		ShadowDialog.getLatestDialog().findViewById(R.id.setflux_save).performClick();
		until(() -> pump.options[0] == want);

		homeDidingTest.item(list, R.id.button_composer_sleep, 0);
		assertEquals(list.getString(R.string.cannot_homewifi), message());
		homeDidingTest.item(list, R.id.button_composer_sleep, 1);
		assertEquals(list.getString(R.string.nologin), message());
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(loadActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		searchDevices.prefs.edit().putString("pritavo:username", WebPeer.USER).putString("pritavo:password", WebPeer.md5(WebPeer.PASSWORD)).commit();
		pump.remote = "";
		WebPeer.BINDINGS.remove(pump.hexId());
		homeDidingTest.item(list, R.id.button_composer_sleep, 1);
		button(DialogInterface.BUTTON_POSITIVE);
		until(() -> pump.remote.equals(searchDevices.remoteServer + "," + searchDevices.port1 + ",1")
				&& list.getString(R.string.remote_success).equals(message()));
		assertEquals(WebPeer.USER, WebPeer.BINDINGS.get(pump.hexId()));

		homeDidingTest.item(list, R.id.button_composer_music, 2);
		button(DialogInterface.BUTTON_POSITIVE);
		until(() -> count(pump.table[0]) == 0 && pump.dose[0] == 0 && list.isFinishing());
		destroy(home);
	}

	/** Preview (the launcher's gopre, first item): the screen opens without a device and says so. */
	@Test
	public void previewWithoutDevice() {
		searchDevices launcher = App.start();
		Intent intent = new Intent(launcher, homeDidingS.class).putExtra("preview", true)
				.putExtra("didingVersion", new byte[]{9, 4, 2, 50});
		homeDidingS home = Robolectric.buildActivity(homeDidingS.class, intent).setup().get();
		assertEquals(home.getString(R.string.previewpage), message());
		destroy(home);
	}

	/** The device left the LAN after the scan: the sync dialog goes and the screen says it cannot connect. */
	@Test
	public void noLinkWhenTheDeviceIsGone() {
		searchDevices launcher = App.start();
		App.row(launcher, pump).findViewById(R.id.ip_connect).performClick();
		Intent intent = shadowOf(launcher).getNextStartedActivity().putExtra("openIP", "127.0.0.250");
		homeDidingS home = Robolectric.buildActivity(homeDidingS.class, intent).setup().get();
		until(() -> home.getString(R.string.nolink).equals(message()) && !homeDidingS.progressDialog.isShowing());
		destroy(home);
	}

	private static String message() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : null;
	}
}
