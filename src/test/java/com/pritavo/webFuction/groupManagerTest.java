package com.pritavo.webFuction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pritavo.mainController.CloudTest;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import peers.App;
import peers.PostedWebView;
import peers.WebPeer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostedWebView.class)
public class groupManagerTest {

	@Test
	public void opensWithLoginAndClosesOnBackUrlOrButton() {
		searchDevices launcher = CloudTest.startSignedIn();
		launcher.findViewById(R.id.add_group).performClick();
		groupManager page = (groupManager) App.startNext(launcher);
		PostedWebView posted = Shadow.extract(page.webView);
		assertEquals("https://www.device-portal.example/showmysea/remote_devices_web/tank_system/groupManager.php?u=reefer", posted.url);
		assertEquals("u=reefer&p=" + WebPeer.md5(WebPeer.PASSWORD), posted.body);
		assertTrue(groupManager.syncDialog.isShowing());
		posted.getWebChromeClient().onProgressChanged(page.webView, 100);
		assertFalse(groupManager.syncDialog.isShowing());
		posted.getWebViewClient().shouldOverrideUrlLoading(page.webView, "javascript:back()");
		assertTrue(page.isFinishing());
		launcher.findViewById(R.id.add_group).performClick();
		groupManager other = (groupManager) App.startNext(launcher);
		other.findViewById(R.id.remote_back_btn).performClick();
		assertTrue(other.isFinishing());
	}
}
