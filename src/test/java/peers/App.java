package peers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import org.robolectric.Robolectric;

/** Test helper: starts the app as the start does and reaches the devices' rows and screens. */
public final class App {

	private App() {
	}

	/** Starts searchDevices on the host with every device stand-in running and waits for the LAN scan. */
	public static searchDevices start() {
		Host.setUp();
		Peers.startAll();
		searchDevices launcher = Robolectric.buildActivity(searchDevices.class).setup().get();
		TextView progress = launcher.findViewById(R.id.search_device2);
		Host.waitFor(() -> String.valueOf(progress.getText()).contains("100%"), 30000);
		return launcher;
	}

	/**
	 * The row of the device list that shows this device's address, waiting for it to appear; if the scan
	 * missed the device (the app gives a probe 550 ms to answer), the user's refresh icon scans again.
	 */
	public static View row(Activity launcher, DevicePeer peer) {
		ViewGroup list = launcher.findViewById(R.id.local_recycler_view);
		View[] found = new View[1];
		for (int tries = 0; tries < 3 && !Host.waitFor(() -> (found[0] = find(list, peer.ip)) != null, 10000); tries++) {
			launcher.findViewById(R.id.action_websearch).performClick();
		}
		return found[0];
	}

	/** Taps the device's row and starts the screen that the tap asked for. */
	public static Activity open(Activity launcher, DevicePeer peer) {
		row(launcher, peer).findViewById(R.id.ip_connect).performClick();
		return startNext(launcher);
	}

	/** Starts the activity that the given activity asked for last. */
	public static Activity startNext(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static View find(ViewGroup list, String ip) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView address = list.getChildAt(i).findViewById(R.id.deviceIP);
			if (address != null && ip.contentEquals(address.getText())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}
}
