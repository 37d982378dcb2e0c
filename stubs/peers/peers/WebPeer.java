// Stand-in for the vendor's web service (not the product): one HTTPS server on 127.0.0.1:443 with the
// build's self-signed certificate (target/web-stand-in.jks); the test JVM maps every vendor host name to
// 127.0.0.1, so the app's own URLs reach it. It answers each endpoint from its state: accounts (user and
// the MD5 the app sends), each account's devices and tanks, notices, the update file, device bindings, cloud dosing pumps' settings.
// Later screens add their endpoints to ROUTES (path -> answer).
package peers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WebPeer {

	/** One endpoint: the request's form (query and body) to the reply body (String or byte[]); null refuses (403). */
	public interface Answer {
		Object answer(Map<String, String> form);
	}

	public static final String USER = "reefer", PASSWORD = "coral7";
	/** user -> MD5 of the password (upper-case hex, as the app sends it). */
	public static final Map<String, String> ACCOUNTS = new ConcurrentHashMap<>();
	/** user -> devices {deviceType, deviceID, name, datetime} and tanks {deviceType=tank, groupName, tankID}. */
	public static final Map<String, List<Map<String, String>>> DEVICES = new ConcurrentHashMap<>();
	public static final List<Map<String, String>> NOTICES = new CopyOnWriteArrayList<>();
	/** The update file: DosingController.txt is built from these; the .apk is APK. */
	public static volatile int verCode;
	public static volatile String verName = "1.0", updateMsg = "";
	public static volatile byte[] APK = new byte[40000];
	/** deviceID -> the user it is bound to. */
	public static final Map<String, String> BINDINGS = new ConcurrentHashMap<>();
	/** Paths served, in order. */
	public static final List<String> HITS = new CopyOnWriteArrayList<>();
	public static final Map<String, Answer> ROUTES = new ConcurrentHashMap<>();
	/** Cloud dosing pump (kind 04) id -> its settings as saveDate_d.php keeps them (ml and days as hundredths/ints); its name is the device's. */
	public static final Map<String, Map<String, String>> PUMPS = new ConcurrentHashMap<>();
	/** saveDate_d.php upload type -> the form keys it stores. */
	private static final Map<String, String> PUMP_SETS = map("set_upgrade", "deviceName ifAutoBack ifUserLeftWorning",
			"p_drop", "p_drop_1 p_drop_2 p_drop_3 p_drop_4", "D_day", "dosingDay_1 dosingDay_2 dosingDay_3 dosingDay_4",
			"p_remain", "p_remain_1 p_remain_2 p_remain_3 p_remain_4", "p_name", "p_name_1 p_name_2 p_name_3 p_name_4");
	private static HttpsServer server;

	static {
		ACCOUNTS.put(USER, md5(PASSWORD));
		List<Map<String, String>> mine = new CopyOnWriteArrayList<>();
		for (String type : new String[] {"09030110", "09060110", "09070110", "09071010", "09080110", "09090110",
				"09100110", "09110110", "09160110", "09170110", "09180110", "09270110", "09370110", "09380110"}) {
			mine.add(map("deviceType", type, "deviceID", "c0ffee" + type.substring(2, 6), "name", "Cloud " + type.substring(2, 6),
					"datetime", "2024-05-01 10:00:00"));
		}
		mine.add(map("deviceType", "09040250", "deviceID", Peers.PUMP_NEW.hexId(), "name", "Pump", "datetime", "2024-05-01 10:00:00"));
		mine.add(map("deviceType", "tank", "groupName", "Reef & Co", "tankID", "7"));
		DEVICES.put(USER, mine);
		NOTICES.add(map("state", "yes", "title", "Maintenance", "message", "Sunday 2-3 am", "url", "https://www.vendor.example/n/1"));
		NOTICES.add(map("state", "yes", "title", "New firmware", "message", "Dosing pump v5", "url", "https://www.vendor.example/n/2"));
		NOTICES.add(map("state", "no", "title", "Old", "message", "withdrawn", "url", "https://www.vendor.example/n/0"));
		Arrays.fill(APK, (byte) 'A');
		APK[0] = 'P';
		APK[1] = 'K';

		ROUTES.put("/app/function/phoneLogin.php", f -> signedIn(f.get("user"), f.get("psw")) ? "OK" : "ERROR");
		ROUTES.put("/portal/remote_devices_web/getList_test3.php",
				f -> new JSONArray(DEVICES.getOrDefault(f.get("user"), new ArrayList<>())).toString());
		ROUTES.put("/portal/remote_devices_web/dosing_pump_v1/saveDate_d.php", f -> {
			Map<String, String> device = device(f.get("id"));
			if (device == null || !"set_device_name".equals(f.get("type"))) {
				return "error";
			}
			device.put("name", f.get("device_name"));
			return "ok";
		});
		ROUTES.put("/showmysea/remote_devices_web/dosing_pump_v1/saveDate_d.php", WebPeer::pump);
		ROUTES.put("/updateApp/vendor/announcement.php", f -> new JSONArray(NOTICES).toString());
		ROUTES.put("/app/updateApp/vendor/DosingController.txt", f -> new JSONArray().put(new JSONObject(
				map("apkname", "DosingController.apk", "verCode", "" + verCode, "verName", verName, "updateMsg", updateMsg))).toString());
		ROUTES.put("/app/updateApp/vendor/DosingController.apk", f -> APK);
		ROUTES.put("/app/function/regDevice.php", f -> {
			String d = f.get("d");
			if (!signedIn(f.get("u"), f.get("p")) || d == null || d.isEmpty() || !f.get("u").equals(BINDINGS.getOrDefault(d, f.get("u")))) {
				return null;
			}
			BINDINGS.put(d, f.get("u"));
			return "OK work";
		});
		ROUTES.put("/dosing/check_online.php", f -> "[{\"online\":\"" + (BINDINGS.containsKey(String.valueOf(f.get("id"))) ? 1 : 0) + "\"}]");
		ROUTES.put("/dosing/phTempUpdateFunction.php", PhPeer::tcalUpdate);
		ROUTES.put("/showmysea/dosing/checkPHDataMap.php", PhPeer::dataMap);
		ROUTES.put("/showmysea/dosing/checkPH_ORPDataMap.php", PhOrpTesterPeer::dataMap);
		ROUTES.put("/function/regDevice.php", f -> ROUTES.get("/app/function/regDevice.php").answer(f) == null ? null : "work");
		ROUTES.put("/remote_devices_web/tank_system/tank_test_v2.php", f -> !signedIn(f.get("u"), f.get("p")) ? null
				: "<html><body><h3>" + f.get("name") + "</h3>tank " + f.get("id") + "</body></html>");
		ROUTES.put("/showmysea/dosing/stepperDosingRemote.php", f -> {
			Map<String, String> d = device(f.get("id"));
			return !signedIn(f.get("u"), f.get("p")) || !DEVICES.get(f.get("u")).contains(d) ? null : "<html><body><h3>" + d.get("name")
					+ "</h3>" + d.get("deviceType") + " seen " + d.get("datetime") + " <a href=\"javascript:back()\">back</a></body></html>";
		});
		ROUTES.put("/portal/dosing/checkORPDataMap.php", WebPeer::sensorPage);
		ROUTES.put("/dosing/checkPHDataMap.php", WebPeer::sensorPage);
		ROUTES.put("/showmysea/remote_devices_web/tank_system/groupManager.php", f -> {
			if (!signedIn(f.get("u"), f.get("p"))) {
				return null;
			}
			StringBuilder page = new StringBuilder("<html><body>");
			for (Map<String, String> tank : DEVICES.get(f.get("u"))) {
				if ("tank".equals(tank.get("deviceType"))) {
					page.append("<p>").append(tank.get("groupName")).append("</p>");
				}
			}
			return page.append("<a href=\"javascript:back()\">back</a></body></html>").toString();
		});
	}

	private WebPeer() {
	}

	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
			KeyStore keys = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
				keys.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, pass);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.createContext("/", WebPeer::serve);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "web-peer");
				t.setDaemon(true);
				return t;
			}));
			server.start();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		HITS.add(path);
		Map<String, String> form = new HashMap<>();
		parse(ex.getRequestURI().getRawQuery(), form);
		try (InputStream in = ex.getRequestBody()) {
			parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), form);
		}
		Answer route = ROUTES.get(path);
		Object body = route == null ? null : route.answer(form);
		byte[] bytes = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html");
		ex.sendResponseHeaders(route == null ? 404 : body == null ? 403 : 200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void parse(String text, Map<String, String> form) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			form.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static boolean signedIn(String user, String md5) {
		return user != null && md5 != null && md5.equals(ACCOUNTS.get(user));
	}

	/** saveDate_d.php: update stamps the pump's clock, getByID returns its settings, the uploads store theirs. */
	private static Object pump(Map<String, String> f) {
		Map<String, String> d = device(f.get("id"));
		if (d == null || !d.get("deviceType").startsWith("04", 2)) {
			return "error";
		}
		Map<String, String> p = PUMPS.computeIfAbsent(f.get("id"), id -> map("hour", "10", "minute", "0", "p_name_1", "", "p_name_2", "",
				"p_name_3", "", "p_name_4", "", "p_drop_1", "250", "p_drop_2", "100", "p_drop_3", "0", "p_drop_4", "50",
				"p_remain_1", "8000", "p_remain_2", "50", "p_remain_3", "0", "p_remain_4", "3000", "leftDosingDay_1", "0",
				"leftDosingDay_2", "1", "leftDosingDay_3", "0", "leftDosingDay_4", "3", "dosingDay_1", "1", "dosingDay_2", "2",
				"dosingDay_3", "1", "dosingDay_4", "7", "ifAutoBack", "1", "ifUserLeftWorning", "0", "runningMode", "0"));
		String type = String.valueOf(f.get("type")), keys = PUMP_SETS.get(type);
		if (type.equals("update")) {
			java.time.LocalTime now = java.time.LocalTime.now();
			p.put("hour", "" + now.getHour());
			p.put("minute", "" + now.getMinute());
			return "ok";
		}
		if (type.equals("getByID")) {
			Map<String, String> o = new HashMap<>(p);
			o.put("name", d.get("name"));
			return new JSONArray().put(new JSONObject(o)).toString();
		}
		if (keys == null) {
			return "error";
		}
		for (String k : keys.split(" ")) {
			String v = f.get(k);
			if (v == null) {
				return "error";
			}
			if (k.equals("deviceName")) {
				d.put("name", v);
			} else {
				p.put(k, k.startsWith("p_name") ? v : "" + Math.round(Double.parseDouble(v)));
			}
		}
		return "ok";
	}

	/** A sensor's data page: for a signed-in user whose device it is or to whom it is bound. */
	private static Object sensorPage(Map<String, String> f) {
		String id = "" + f.get("id"), u = f.get("u");
		Map<String, String> d = device(id);
		return !signedIn(u, f.get("p")) || !(u.equals(BINDINGS.get(id)) || DEVICES.get(u).contains(d)) ? null : "<html><body><h3>"
				+ (d == null ? id : d.get("name")) + "</h3>tcal " + f.get("tcal") + " <a href=\"javascript:back()\">back</a></body></html>";
	}

	/** The device with this id in any account, or null. */
	public static Map<String, String> device(String id) {
		for (List<Map<String, String>> list : DEVICES.values()) {
			for (Map<String, String> d : list) {
				if (d.get("deviceID") != null && d.get("deviceID").equals(id)) {
					return d;
				}
			}
		}
		return null;
	}

	public static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02X", b & 0xFF));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> map(String... kv) {
		Map<String, String> m = new ConcurrentHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}
}
