package com.pritavo.homeLightSystem;

import static org.junit.Assert.*;

import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import peers.App;
import peers.HomeLightPeer;
import peers.Host;
import peers.Peers;

@RunWith(RobolectricTestRunner.class)
public class HomeLightSystemTest {
	static final HomeLightPeer P = Peers.HOME_LIGHT;
	homeLightSystem h;

	boolean until(BooleanSupplier c) {
		return Host.waitFor(c, 5000);
	}

	void click(int id) {
		h.findViewById(id).performClick();
	}

	boolean levels(int odd, int even) {
		for (int i = 0; i < 16; i++) {
			if (P.levels[i] != (i % 2 == 0 ? even : odd)) {
				return false;
			}
		}
		return true;
	}

	String id() {
		return ((TextView) h.findViewById(R.id.edit_device_id)).getText().toString();
	}

	@Test
	public void showsLevelsAndIdSwitchesZonesPlaysScenesCopiesSavesAndLocksTheId() {
		P.reset();
		P.levels[15] = 1234;
		searchDevices launcher = App.start();
		h = (homeLightSystem) App.open(launcher, P);
		SeekBar first = h.findViewById(R.id.seekbar1), last = h.findViewById(R.id.seekbar16);
		String hex = homeLightSystem.toHex(P.name);
		try {
			assertTrue(until(() -> last.getProgress() == 1234 && first.getProgress() == 1000 && id().equals(hex)));
			click(R.id.hole_1_open);
			click(R.id.washroom_open);
			assertTrue(until(() -> P.relays == (1 | 1 << 7)));
			click(R.id.hole_1_close);
			assertTrue(until(() -> P.relays == 1 << 7));
			click(R.id.leave_mode);
			assertTrue(until(() -> P.relays == 0 && P.away));
			click(R.id.turn_on);
			assertTrue(until(() -> levels(4095, 4095) && first.getProgress() == 4095));
			click(R.id.white_light);
			assertTrue(until(() -> levels(4095, 0)));
			click(R.id.yellow_light);
			assertTrue(until(() -> levels(0, 4095)));
			click(R.id.all_close);
			assertTrue(until(() -> levels(0, 0) && first.getProgress() == 0));
			last.setProgress(777);
			click(R.id.set_light);
			assertTrue(until(() -> P.levels[15] == 777));
			click(R.id.copy_light);
			assertTrue(until(() -> Arrays.equals(new byte[] {(byte) 0xE0, (byte) 0xE1, (byte) 0xE2}, P.copied)));
			click(R.id.lock_id);
			P.name = "HL-0123456789".getBytes();
			P.levels[0] = 5;
			assertTrue(until(() -> first.getProgress() == 5));
			assertEquals(hex, id());
			((Switch) h.findViewById(R.id.control3)).setChecked(true);
			click(R.id.save);
			assertTrue(until(() -> P.switches[2] == 1 && P.saved[15] == 777 && hex.equals(homeLightSystem.toHex(P.name))));
			click(R.id.lock_id);
			P.name = "HL-0123456789".getBytes();
			assertTrue(until(() -> id().equals(homeLightSystem.toHex(P.name))));
			close();
			h = (homeLightSystem) App.open(launcher, P);
			assertEquals(5, ((SeekBar) h.findViewById(R.id.seekbar1)).getProgress());
			assertEquals(homeLightSystem.toHex(P.name), id());
		} finally {
			homeLightSystem.locked = false;
			homeLightSystem.switchStates[2] = 0;
			close();
		}
	}

	void close() {
		h.timer.cancel();
		h.onDestroy();
	}
}
