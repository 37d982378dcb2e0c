package com.pritavo.ChangeWater;

import static org.junit.Assert.*;

import com.pritavo.ChangeWaterRemote.changeWaterRemoteTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import peers.PostedWebView;
import peers.WebPeer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostedWebView.class)
public class waterManagerRemoteTest {

	@Test
	public void pagePostsDeviceAndLoginAndBackCloses() {
		waterManagerRemote page = (waterManagerRemote) changeWaterRemoteTest.openRemote("c0ffee0710");
		PostedWebView posted = Shadow.extract(page.webView);
		assertEquals("https://www.aquarium-portal.example/dosing/waterManagerRemote.php", posted.url);
		assertEquals("id=c0ffee0710&u=reefer&p=" + WebPeer.md5(WebPeer.PASSWORD), posted.body);
		posted.getWebChromeClient().onProgressChanged(page.webView, 100);
		assertFalse(waterManagerRemote.loadingDialog.isShowing());
		posted.getWebViewClient().shouldOverrideUrlLoading(page.webView, "javascript:back()");
		assertTrue(page.isFinishing());
	}
}
