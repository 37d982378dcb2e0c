// Stand-in for the Wi-Fi module of the devices that are set up on their own access point (not the
// product): its HTTP configuration API, POST /goform/ser2netconfigAT with the Basic credential the app
// sends, on 127.0.0.254:80; start() points setWifiActivity.moduleHost here. It keeps its version, the
// networks in reach and the one joined: "ver=?" is answered with the version, "wifi_Scan=?" with a line
// per network (channel, SSID, BSSID, security, signal), "...wifi_conf=SSID,,KEY..." joins a network in
// reach (200) or is refused (400).
package peers;

import com.pritavo.function.setWifiActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WifiModulePeer {

	public static final String HOST = "127.0.0.254";
	public static final List<String> NETWORKS = new CopyOnWriteArrayList<>(Arrays.asList("ReefNet", "Guest"));
	public static volatile String version = "V1.09", sta = "", key = "";
	private static HttpServer server;

	private WifiModulePeer() {
	}

	public static synchronized void start() throws IOException {
		setWifiActivity.moduleHost = HOST;
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(HOST, 80), 0);
			server.createContext("/goform/ser2netconfigAT", WifiModulePeer::serve);
			server.start();
		}
	}

	private static void serve(HttpExchange x) throws IOException {
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), reply = "";
		Matcher join = Pattern.compile("wifi_conf=([^,&]*),[^,&]*,([^&]*)").matcher(body);
		int code = 200;
		if (!"Basic YWRtaW46YWRtaW4=".equals(x.getRequestHeaders().getFirst("Authorization"))) {
			code = 401;
		} else if (body.startsWith("ver=?")) {
			reply = version;
		} else if (body.startsWith("wifi_Scan=?")) {
			for (int i = 0; i < NETWORKS.size(); i++) {
				reply += String.format("%d  %s     02:00:00:00:00:%02x  WPA2PSK/AES  %d%n", i + 1, NETWORKS.get(i), i, 90 - 9 * i);
			}
		} else if (join.find() && NETWORKS.contains(join.group(1))) {
			sta = join.group(1);
			key = join.group(2);
		} else {
			code = 400;
		}
		byte[] b = reply.getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		x.getResponseBody().write(b);
		x.close();
	}
}
