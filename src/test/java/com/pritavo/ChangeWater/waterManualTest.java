package com.pritavo.ChangeWater;

import static com.pritavo.ChangeWater.ChangeWaterTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.pritavo.mainControllerDosing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import peers.App;

@RunWith(RobolectricTestRunner.class)
public class waterManualTest {

	static void touch(Activity a, int id, int action) {
		a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	static boolean on(Activity a, int id) {
		return ((CompoundButton) a.findViewById(id)).isChecked();
	}

	@Test
	public void manualPumps() {
		changeWater cw = open();
		click(cw, R.id.manual);
		Activity a = App.startNext(cw);
		assertTrue(until(() -> PEER.mode == 0));
		touch(a, R.id.out_water, MotionEvent.ACTION_DOWN);
		assertTrue(until(() -> PEER.out == 1 && text(a, R.id.m_water_lever).equals("Low")));
		touch(a, R.id.out_water, MotionEvent.ACTION_UP);
		assertTrue(until(() -> PEER.out == 0 && !on(a, R.id.out_switchview)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.atoWaterView).getVisibility());
		click(a, R.id.ato_switchview);
		assertTrue(until(() -> PEER.ato == 1));
		click(a, R.id.ato_switchview);
		assertTrue(until(() -> PEER.ato == 0));
		click(a, R.id.in_switchview);
		assertTrue(until(() -> PEER.in == 1 && text(a, R.id.m_water_lever).equals("Normal")));
		click(a, R.id.in_switchview);
		assertTrue(until(() -> PEER.in == 0));
		PEER.deficit = 30;
		click(a, R.id.addtolevel);
		press(OK);
		assertTrue(until(() -> PEER.state == 2 && on(a, R.id.in_switchview)));
		click(a, R.id.manual_back);
		assertTrue(until(() -> PEER.mode == 1 && a.isFinishing()));
		PEER.reset();
		PEER.deficit = 0;
	}
}
