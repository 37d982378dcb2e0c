package com.pritavo.SKH;

import android.net.Uri;

/**
 * Cloud page that sets up the device controlled by one test result of a KH/KMC tester (a row of
 * SKH's list: "KH", "Mg" or "Ca"). It posts the tester's id (extra "id"), the row's channel (extra
 * "channel") and the stored username and password to the vendor's web page and shows that page.
 */
public class autoControlDeviceSettingRemote extends KMCRemote {
    public static String channel;

    @Override
    protected void post() {
        channel = getIntent().getStringExtra("channel");
        String dataToSend = "id=" + Uri.encode(deviceId) + "&channel=" + Uri.encode(channel)
                + "&u=" + Uri.encode(username) + "&p=" + Uri.encode(password);
        webView.postUrl("https://www.vendor.example/showmysea/dosing/autoControlDeviceSetting.php", dataToSend.getBytes());
    }
}
