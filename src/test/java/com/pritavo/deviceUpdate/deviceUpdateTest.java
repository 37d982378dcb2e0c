package com.pritavo.deviceUpdate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.pritavo.SKH.SKH;
import com.pritavo.mainControllerDosing.R;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import peers.App;
import peers.Host;
import peers.KhTesterPeer;
import peers.Peers;

@RunWith(RobolectricTestRunner.class)
public class deviceUpdateTest {

	static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getMessage());
	}

	@Test
	public void testerTakesTheImageBlockByBlock() throws Exception {
		update(Peers.KMC_TESTER, "DS-9.11.1", true);
	}

	@Test
	public void khTesterTakesTheImageOfItsVersion() throws Exception {
		update(Peers.KH_TESTER, "DS-9.10.2", false);
	}

	/** From SKH's settings: the update sends the version's image; with again, a second upload is refused. */
	static void update(KhTesterPeer peer, String name, boolean again) throws Exception {
		SKH skh = (SKH) App.open(App.start(), peer);
		deviceUpdate u = null;
		try {
			// a tester with a 12-byte id reports its id and version first; a 7-byte one's come with the row
			assertTrue(Host.waitFor(() -> SKH.statusReceived == 1 || peer.hexId().length() == 14, 8000));
			skh.findViewById(R.id.go_setting).performClick();
			Activity list = App.startNext(skh);
			list.findViewById(R.id.button_composer_music).performClick();
			shadowOf((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(1);
			peer.firmware = null;
			u = (deviceUpdate) App.startNext(list);
			TextView status = u.findViewById(R.id.sendInfo);
			assertTrue(Host.waitFor(() -> status.getText().toString().equals("50%"), 10000));
			String done = u.getString(R.string.update_done);
			assertTrue(Host.waitFor(() -> done.equals(message()), 10000));
			assertEquals("升级完成，请退出软件重新进入。", status.getText().toString());
			byte[] image = Files.readAllBytes(Paths.get("src/main/assets/" + name + ".bin"));
			assertArrayEquals(image, peer.firmware);
			assertEquals(name, peer.firmwareName);
			if (!again) {
				// leaving the screen stops the heartbeat and closes the link
				u.onDestroy();
				assertTrue(Host.cancelled(u.timer));
				assertTrue(DeviceSocketClient.socket.isClosed());
				return;
			}

			int refused = peer.refused;
			u.findViewById(R.id.uploadData).performClick();
			assertTrue(Host.waitFor(() -> status.getText().length() == 0, 5000));
			assertEquals(refused + 1, peer.refused);
		} finally {
			if (u != null) {
				u.onDestroy();
			}
			skh.onDestroy();
		}
	}

	@Test
	public void unreachableDeviceShowsNolink() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), deviceUpdate.class).putExtra("openIP", "127.0.0.99")
				.putExtra("sensingVersion", new byte[] {9, 1, 1, 10});
		deviceUpdate u = Robolectric.buildActivity(deviceUpdate.class, intent).setup().get();
		assertTrue(Host.waitFor(() -> u.getString(R.string.nolink).equals(message()), 5000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(u.isFinishing());
	}
}
