package com.pritavo.ChangeWater;

import static com.pritavo.ChangeWater.ChangeWaterTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.pritavo.mainControllerDosing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import peers.App;

@RunWith(RobolectricTestRunner.class)
public class waterTimerTest {

	@Test
	public void scheduleShownAndSaved() {
		changeWater cw = open();
		click(cw, R.id.button_more);
		Activity list = App.startNext(cw);
		click(list, R.id.button_timer);
		Activity a = App.startNext(list);
		assertEquals("30", text(a, R.id.et3));
		assertEquals("1", text(a, R.id.change_times));
		assertTrue(((CompoundButton) a.findViewById(R.id.switch8)).isChecked());
		assertTrue(((CompoundButton) a.findViewById(R.id.week7CheckBox)).isChecked());
		assertEquals(View.VISIBLE, a.findViewById(R.id.use_type2_checkbox).getVisibility());
		((EditText) a.findViewById(R.id.et1)).setText("2");
		((EditText) a.findViewById(R.id.et2)).setText("1");
		((EditText) a.findViewById(R.id.et3)).setText("45");
		((EditText) a.findViewById(R.id.change_times)).setText("3");
		click(a, R.id.switch0);
		click(a, R.id.week7CheckBox);
		click(a, R.id.use_type2_checkbox);
		click(a, R.id.ok);
		assertTrue(until(() -> PEER.every == 2 && PEER.daysLeft == 1 && PEER.extraFill == 45 && PEER.slots == 3
				&& PEER.slotOn[0] == 1 && PEER.slotOn[2] == 1 && PEER.week[6] == 0 && PEER.week[0] == 1 && PEER.type2 == 1));
		// the device's status comes back to the screen: it shows what the device now holds
		assertTrue(until(() -> changeWater.missionTimes[48] == 2 && changeWater.resumeFlag == 1));
		assertEquals("2", text(a, R.id.et1));
		assertEquals("45", text(a, R.id.et3));
		PEER.reset();
	}
}
