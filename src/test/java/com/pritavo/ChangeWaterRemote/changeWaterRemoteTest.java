package com.pritavo.ChangeWaterRemote;

import static com.pritavo.ChangeWater.ChangeWaterTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pritavo.mainController.CloudTest;
import com.pritavo.mainControllerDosing.R;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import peers.App;
import peers.Host;
import peers.WaterCloud;

@RunWith(RobolectricTestRunner.class)
public class changeWaterRemoteTest {
	static final String ID = "c0ffee0701";

	/** Signed in, the cloud row's remote icon tapped: the screen that row opens. */
	public static Activity openRemote(String id) {
		Activity launcher = CloudTest.startSignedIn();
		ViewGroup list = launcher.findViewById(R.id.local_recycler_view);
		View[] row = new View[1];
		Host.waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView t = list.getChildAt(i).findViewById(R.id.deviceId);
				if (t != null && t.getText().toString().equals("(" + id.substring(6) + ")")) {
					return (row[0] = list.getChildAt(i)) != null;
				}
			}
			return false;
		}, 10000);
		row[0].findViewById(R.id.remote_connect).performClick();
		return App.startNext(launcher);
	}

	/** Waits while the screen's delays (3 s reloads) run on the main looper's clock. */
	static boolean later(BooleanSupplier c) {
		for (int i = 0; i < 12; i++) {
			if (Host.waitFor(c, 500)) return true;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		return false;
	}

	static Activity open() {
		WaterCloud.ROWS.remove(ID);
		Activity a = openRemote(ID);
		assertTrue(changeWaterRemote.loadingDialog.isShowing());
		assertTrue(later(() -> !changeWaterRemote.loadingDialog.isShowing()));
		return a;
	}

	@Test
	public void remoteStatusAndActions() {
		Activity a = open();
		Map<String, String> row = WaterCloud.row(ID);
		assertEquals("Auto mode", text(a, R.id.modeTv));
		assertEquals("Normal", text(a, R.id.water_level));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.set_auto).getVisibility());
		click(a, R.id.sensor_switch);
		assertTrue(later(() -> "1".equals(row.get("ifUseTWSensor")) && !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()));
		click(a, R.id.change_once);
		press(OK);
		assertTrue(later(() -> text(a, R.id.out_pump).equals("On")));
		click(a, R.id.add_water_to_normal);
		press(OK);
		assertTrue(later(() -> text(a, R.id.in_pump).equals("On") && text(a, R.id.out_pump).equals("Off")));
		click(a, R.id.stop);
		press(OK);
		assertTrue(later(() -> "0".equals(row.get("runningStep")) && text(a, R.id.in_pump).equals("Off")));
		// the device reports manual mode and a low level: the 60 s reload shows it
		row.put("runningMode", "0");
		row.put("waterLevel", "0");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(Host.waitFor(() -> text(a, R.id.water_level).equals("Low"), 5000));
		assertEquals(View.VISIBLE, a.findViewById(R.id.set_auto).getVisibility());
		click(a, R.id.set_auto);
		assertTrue(later(() -> text(a, R.id.modeTv).equals("Auto mode")));
		row.put("hour", "3");
		click(a, R.id.update_time);
		assertTrue(later(() -> !text(a, R.id.paicha_time).startsWith("03:")));
	}

	@Test
	public void warningsAreAcknowledged() {
		Activity a = open();
		Map<String, String> row = WaterCloud.row(ID);
		int[][] cases = {{1, R.string.levelwarntip}, {2, R.string.overtimewarntip}};
		for (int[] c : cases) {
			row.put("runningStep", "4");
			row.put("worningType", "" + c[0]);
			click(a, R.id.update_time);
			assertTrue(later(() -> dialog() != null && dialog().isShowing() && shows(dialog(), c[1])));
			press(OK);
			assertTrue(Host.waitFor(() -> "0".equals(row.get("runningStep")) && !changeWaterRemote.warningShown, 5000));
		}
	}

	@Test
	public void settingsSavedAndShownAfterReload() {
		Activity a = open();
		click(a, R.id.set_flux);
		Activity s = App.startNext(a);
		assertEquals("60", text(s, R.id.input_flux));
		assertEquals("300", text(s, R.id.over));
		((EditText) s.findViewById(R.id.input_flux)).setText("90");
		((EditText) s.findViewById(R.id.getian)).setText("3");
		((EditText) s.findViewById(R.id.device_name)).setText("Sump");
		click(s, R.id.out_switchview);
		click(s, R.id.ok);
		Map<String, String> row = WaterCloud.row(ID);
		assertTrue(later(() -> "90".equals(row.get("outWaterCount")) && "3".equals(row.get("changeDays"))
				&& "1".equals(row.get("ifStepOneWorning")) && "Sump".equals(row.get("name"))));
		assertTrue(later(() -> "90".equals(changeWaterRemote.statusValues[6])));
		click(s, R.id.back);
		click(a, R.id.set_flux);
		Activity again = App.startNext(a);
		assertEquals("90", text(again, R.id.input_flux));
		assertEquals("3", text(again, R.id.getian));
	}
}
