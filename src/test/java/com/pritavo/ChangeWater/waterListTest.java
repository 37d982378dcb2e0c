package com.pritavo.ChangeWater;

import static com.pritavo.ChangeWater.ChangeWaterTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pritavo.mainControllerDosing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.pritavo.mainController.searchDevices;
import com.pritavo.mainController.loadActivity;

import peers.App;
import peers.Host;
import peers.WebPeer;

@RunWith(RobolectricTestRunner.class)
public class waterListTest {

	@Test
	public void morePanel() {
		changeWater cw = open();
		click(cw, R.id.button_more);
		Activity a = App.startNext(cw);
		assertEquals("9.7.1.10", text(a, R.id.hver_tv));
		click(a, R.id.button_setwifi);
		item(0);
		assertTrue(shows(dialog(), R.string.cannot_homewifi));
		press(OK);
		click(a, R.id.button_warn);
		android.view.View warn = dialog().getWindow().getDecorView();
		assertEquals("300", ((EditText) warn.findViewById(R.id.et1)).getText().toString());
		((EditText) warn.findViewById(R.id.et1)).setText("400");
		((EditText) warn.findViewById(R.id.et_ato)).setText("700");
		((CheckBox) warn.findViewById(R.id.nodown_warn)).setChecked(true);
		press(OK);
		assertTrue(until(() -> PEER.warnTime == 400 && PEER.atoAlarm == 700 && PEER.noDown == 1));
		click(a, R.id.button_advan);
		item(0);
		press(OK);
		assertTrue(until(() -> PEER.warnTime == 300 && PEER.noDown == 0));
		click(a, R.id.button_friends_delete);
		assertTrue(Host.waitFor(a::isFinishing, 2000));
	}

	@Test
	@Config(qualifiers = "zh")
	public void joinRemoteAsksLoginThenBindsAndLinksDevice() {
		changeWater cw = open();
		click(cw, R.id.button_more);
		Activity a = App.startNext(cw);
		click(a, R.id.button_setwifi);
		item(1);
		assertTrue(shows(dialog(), R.string.nologin));
		press(OK);
		assertEquals(loadActivity.class.getName(), org.robolectric.Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		searchDevices.prefs.edit().putString("pritavo:username", WebPeer.USER).putString("pritavo:password", WebPeer.md5(WebPeer.PASSWORD)).commit();
		WebPeer.BINDINGS.remove(PEER.hexId());
		PEER.remote = "";
		click(a, R.id.button_setwifi);
		item(1);
		assertTrue(shows(dialog(), R.string.addremotetip));
		press(OK);
		assertTrue(until(() -> dialog().isShowing() && shows(dialog(), R.string.remote_success)));
		assertEquals(WebPeer.USER, WebPeer.BINDINGS.get(PEER.hexId()));
		assertTrue(until(() -> PEER.remote.equals(searchDevices.remoteServer + "," + searchDevices.port1)));
	}
}
