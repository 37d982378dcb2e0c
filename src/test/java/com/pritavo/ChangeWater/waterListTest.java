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

import peers.App;
import peers.Host;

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
}
