package com.pritavo.ChangeWater;

import static com.pritavo.ChangeWater.ChangeWaterTest.*;
import static com.pritavo.ChangeWater.waterManualTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.EditText;

import com.pritavo.mainControllerDosing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import peers.App;

@RunWith(RobolectricTestRunner.class)
public class waterFluxTest {

	@Test
	public void drainTestAndFlux() {
		changeWater cw = open();
		click(cw, R.id.set_flux);
		Activity a = App.startNext(cw);
		assertEquals("60", text(a, R.id.flux_tv));
		touch(a, R.id.out_water, MotionEvent.ACTION_DOWN);
		assertTrue(until(() -> PEER.out == 1 && PEER.liveFlux >= 1 && text(a, R.id.flux_tv).equals("" + PEER.liveFlux)));
		click(a, R.id.ok);
		assertTrue(shows(a, R.string.shutfirst));
		touch(a, R.id.out_water, MotionEvent.ACTION_UP);
		assertTrue(until(() -> PEER.out == 0 && changeWater.levelNormal == 0));
		((EditText) a.findViewById(R.id.input_flux)).setText("75");
		click(a, R.id.ok);
		assertTrue(until(() -> PEER.flux == 75));
		a.onBackPressed();
		assertTrue(shows(dialog(), R.string.low_to_manual));
		press(OK);
		assertEquals(waterManual.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		PEER.reset();
		PEER.deficit = 0;
	}
}
