// Stand-in for the level and temperature sensor (kind 3; not the product): keeps its temperature,
// level, pump, auto mode, target temperatures, ATO settings, warning, calibration, clock, day counters
// and a 24-hour log per day; applies each command of the sensing screens and pushes the frames that
// Sensing/SensingTcpClient parses, built from that state: SYS every second (68 bytes with the extended
// part for a 12-byte id), WAT on hello/settings/warning, RAC per log page. The app handles one frame
// per read, so frames to one link go out at least 300 ms apart. An old Wi-Fi module (variant <= 4)
// also answers its HTTP config page on port 80. The vendor's sensor service (sensor_v1 on the web
// stand-in) reads and sets the same state: a LAN sensor with a 12-byte id is in the account, and the
// account's other sensors are kept here as state only.
// Commands (2D '{' c0..c7 ':' c0..c7 '}'): "cz" hello, "_" ack, "At" lo hi targets (degrees),
// "Pw" 0|1 pump, "Am" 0|1 auto mode, "Rs" reset settings, "Rl" clear logs and day counters.
// Frames: CHKS hello; TSI h m s day month yy%100 yy/100 clock; RAC p/100 p%100 log page; WAT d0..d11
// (d1 warning, d2 interval, d4 delay, d6 d7 alarm s, d8=0xEE: d9 calibration). Lines on 8080:
// SWIFI_set_remote_mode(host,port,1), SWIFI_set_ap_mode(1).
package peers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SensingPeer extends DevicePeer {

	private static final Pattern REMOTE = Pattern.compile("SWIFI_set_remote_mode\\((.*?),1\\)");
	private static final String SERVICE = "/remote_devices_web/sensor_v1/";
	private static final Map<String, SensingPeer> CLOUD = new ConcurrentHashMap<>();

	/** temp (raw) in tenths of a degree, low/high targets in degrees, alarm (refill time limit) in seconds. */
	public volatile int temp = 253, cal, low, high, interval, delay, alarm, daySeconds, dayCount, runSeconds;
	public volatile boolean level = true, pump, auto, warning, apHidden;
	public volatile String remote;
	/** As the vendor's service keeps it: name, daily message, offline push; offline = the service cannot reach it. */
	public volatile String name = "null";
	public volatile boolean daily, offlinePush, offline;
	/** Per day: [0] hourly temperature (tenths, -1 none), [1] hourly refill seconds. */
	public final TreeMap<LocalDate, int[][]> log = new TreeMap<>();
	private volatile LocalDateTime clock = LocalDateTime.now();
	private volatile long clockAt = System.currentTimeMillis();
	private final Set<Socket> probes = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
	private final Map<Socket, Long> firstSeen = Collections.synchronizedMap(new WeakHashMap<>());
	private final Map<Socket, Long> lastSent = new ConcurrentHashMap<>();
	private boolean watDue;
	private LocalDate today = clock.toLocalDate();
	private Thread ticker;

	public SensingPeer(int host, byte[] id, int... type) {
		super(host, id, type);
		reset();
		LocalDateTime now = clock();
		for (int d = 0; d < 3; d++) {
			int[][] day = day(now.toLocalDate().minusDays(d));
			for (int h = 0; h < (d == 0 ? now.getHour() : 24); h++) {
				day[0][h] = 245 + (h * 7 + d * 3) % 11;
				day[1][h] = h % 4 == 0 ? 20 + h : 0;
			}
		}
	}

	public void reset() {
		low = 24;
		high = 28;
		interval = 12;
		delay = 5;
		alarm = 300;
		cal = 0;
		auto = false;
		warning = false;
	}

	public LocalDateTime clock() {
		return clock.plusNanos((System.currentTimeMillis() - clockAt) * 1000000);
	}

	public void setClock(LocalDateTime time) {
		clock = time;
		clockAt = System.currentTimeMillis();
	}

	/** The temperature the sensor reports: raw plus calibration (below 100 adds tenths, above subtracts cal-100). */
	public int shown() {
		return temp + (cal < 100 ? cal : 100 - cal);
	}

	public int[][] day(LocalDate date) {
		synchronized (log) {
			return log.computeIfAbsent(date, d -> {
				int[][] day = new int[2][24];
				Arrays.fill(day[0], -1);
				return day;
			});
		}
	}

	@Override
	public synchronized void start() throws IOException {
		super.start();
		if (ticker != null) {
			return;
		}
		if (type[2] <= 4) {
			HttpServer http = HttpServer.create(new InetSocketAddress(ip, 80), 0);
			http.createContext("/goform/ser2netconfigAT", ex -> {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				String reply = "";
				if ("Basic YWRtaW46YWRtaW4=".equals(ex.getRequestHeaders().getFirst("Authorization"))) {
					Matcher m = Pattern.compile("remoteip=([^&]*)&remoteport=([^&]*)").matcher(body);
					if (m.find() && body.startsWith("mode=client")) {
						remote = m.group(1) + "," + m.group(2);
					}
					reply = body.startsWith("ver=?") ? "V1.05," + remote : "ok";
				}
				ex.sendResponseHeaders(reply.isEmpty() ? 401 : 200, reply.length());
				ex.getResponseBody().write(reply.getBytes(StandardCharsets.UTF_8));
				ex.close();
			});
			http.start();
		}
		if (id.length == 12) {
			WebPeer.ROUTES.put(SERVICE + "android_getList_com_v1.php", SensingPeer::service);
			WebPeer.ROUTES.put(SERVICE + "sensingDataMap.php", f -> {
				SensingPeer s = cloud(f.get("id"));
				if (s == null || f.get("p") == null || !f.get("p").equals(WebPeer.ACCOUNTS.get(f.get("u")))) {
					return null;
				}
				StringBuilder page = new StringBuilder("<html><body><table>");
				int[][] day = s.day(s.clock().toLocalDate());
				for (int h = 0; h < 24; h++) {
					page.append("<tr><td>").append(h).append("</td><td>").append(day[0][h] / 10f).append("</td><td>").append(day[1][h]).append("</td></tr>");
				}
				return page.append("</table><a href=\"javascript:back()\">back</a></body></html>").toString();
			});
			Map<String, String> device = new ConcurrentHashMap<>();
			device.put("deviceType", String.format("%02d%02d%02d%02d", type[0], type[1], type[2], type[3]));
			device.put("deviceID", hexId());
			device.put("name", "ATO");
			device.put("datetime", "2024-05-01 10:00:00");
			WebPeer.DEVICES.get(WebPeer.USER).add(device);
		}
		ticker = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
				boolean wat = advance();
				for (Socket s : clients) {
					long now = System.currentTimeMillis();
					if (!probes.contains(s) && now - firstSeen.computeIfAbsent(s, k -> now) >= 500) {
						if (wat) {
							push(s, wat());
						}
						push(s, sys());
					}
				}
			}
		}, "peer-tick-" + ip);
		ticker.setDaemon(true);
		ticker.start();
	}

	/** One second of the device: auto refill, refill timeout, day counters, the log; true when the warning just latched. */
	private synchronized boolean advance() {
		LocalDateTime now = clock();
		int[][] day = day(now.toLocalDate());
		if (!today.equals(now.toLocalDate())) {
			today = now.toLocalDate();
			daySeconds = dayCount = 0;
		}
		if (auto) {
			pump(!level && !warning);
		}
		if (pump) {
			daySeconds++;
			day[1][now.getHour()]++;
			if (auto && alarm > 0 && ++runSeconds > alarm) {
				warning = true;
				pump(false);
				watDue = true;
			}
		}
		day[0][now.getHour()] = shown();
		boolean wat = watDue;
		watDue = false;
		return wat;
	}

	private void pump(boolean on) {
		if (on && !pump) {
			dayCount++;
			runSeconds = 0;
		}
		pump = on;
	}

	@Override
	protected void onBytes(Socket socket, byte[] data) throws IOException {
		super.onBytes(socket, data);
		if (indexOf(data, "CHKI".getBytes()) >= 0 || indexOf(data, "HEA".getBytes()) >= 0) {
			probes.add(socket);
			return;
		}
		String text = new String(data, StandardCharsets.ISO_8859_1);
		Matcher m = REMOTE.matcher(text);
		if (m.find()) {
			remote = m.group(1);
		}
		if (text.contains("SWIFI_set_ap_mode(1)")) {
			apHidden = true;
		}
		for (int i = 0; i + 3 < data.length; i++) {
			if (data[i] == 0x2D && data[i + 1] == '{' && i + 19 < data.length && data[i + 19] == '}') {
				command(socket, Arrays.copyOfRange(data, i + 2, i + 10));
				i += 19;
			} else if (data[i] == 1 && data[i + 1] == (byte) 0xFE && data[i + 2] == 0x68
					&& i + 4 + (data[i + 3] & 0xFF) <= data.length) {
				int n = data[i + 3] & 0xFF;
				frameIn(socket, Arrays.copyOfRange(data, i + 4, i + 4 + n));
				i += 3 + n;
			}
		}
	}

	private void command(Socket s, byte[] c) {
		String code = new String(c, 0, 2, StandardCharsets.ISO_8859_1);
		synchronized (this) {
			switch (code) {
			case "cz":
				push(s, wat());
				return;
			case "At":
				low = c[2];
				high = c[3];
				break;
			case "Pw":
				pump(c[2] != 0);
				break;
			case "Am":
				auto = c[2] != 0;
				break;
			case "Rs":
				reset();
				break;
			case "Rl":
				synchronized (log) {
					log.clear();
				}
				daySeconds = dayCount = 0;
				break;
			default:
				return;
			}
		}
		push(s, sys());
	}

	private void frameIn(Socket s, byte[] p) {
		String tag = new String(p, 0, Math.min(3, p.length), StandardCharsets.ISO_8859_1);
		if (tag.equals("TSI") && p.length >= 10) {
			setClock(LocalDateTime.of(p[9] * 100 + p[8], p[7], p[6], p[3], p[4], p[5]));
		} else if (tag.equals("RAC") && p.length >= 5) {
			lastSent.put(s, System.currentTimeMillis());
			push(s, rac(p[3] * 100 + p[4]));
		} else if (tag.equals("WAT") && p.length >= 15) {
			synchronized (this) {
				warning = p[4] != 0;
				interval = p[5] & 0xFF;
				delay = p[7] & 0xFF;
				alarm = (p[9] & 0xFF) * 100 + p[10];
				if ((p[11] & 0xFF) == 0xEE) {
					cal = p[12] & 0xFF;
				}
			}
			push(s, wat());
		}
	}

	/** Sends one frame, at least 300 ms after the previous one on this link (a log page 300 ms after its request). */
	private void push(Socket s, byte[] payload) {
		synchronized (s) {
			try {
				long wait = lastSent.getOrDefault(s, 0L) + 300 - System.currentTimeMillis();
				if (wait > 0) {
					Thread.sleep(wait);
				}
				send(s, frame(payload));
			} catch (IOException | InterruptedException e) {
				clients.remove(s);
			}
			lastSent.put(s, System.currentTimeMillis());
		}
	}

	private static byte[] tagged(String tag, int size) {
		byte[] p = new byte[size];
		System.arraycopy(tag.getBytes(StandardCharsets.ISO_8859_1), 0, p, 0, 3);
		return p;
	}

	public synchronized byte[] sys() {
		boolean ext = id.length == 12;
		byte[] p = tagged("SYS", ext ? 68 : 33);
		int t = shown();
		p[6] = (byte) (t / 10);
		p[7] = (byte) (t % 10);
		p[18] = (byte) (level ? 1 : 0);
		p[20] = (byte) (auto ? 1 : 0);
		p[21] = (byte) (pump ? 1 : 0);
		p[23] = (byte) low;
		p[24] = (byte) high;
		p[32] = (byte) cal;
		if (ext) {
			LocalDateTime now = clock();
			int[] pairs = {28, 1360, 30, t, 33, level ? 80 : 20, 53, daySeconds, 55, dayCount, 61, 100};
			for (int i = 0; i < pairs.length; i += 2) {
				p[pairs[i]] = (byte) (pairs[i + 1] / 100);
				p[pairs[i] + 1] = (byte) (pairs[i + 1] % 100);
			}
			p[27] = (byte) 0xEF;
			p[48] = (byte) alarms();
			p[63] = 1;
			p[64] = 1;
			p[65] = (byte) now.getMinute();
			p[66] = (byte) now.getHour();
			p[67] = (byte) now.getSecond();
		}
		return p;
	}

	private int alarms() {
		int t = shown();
		return (t < low * 10 ? 1 : 0) | (t > high * 10 ? 2 : 0) | (warning ? 4 : 0);
	}

	/** The sensor the service keeps for this id: a LAN sensor, or the state of another kind-3 device of the account. */
	static SensingPeer cloud(String id) {
		for (DevicePeer p : Peers.ALL) {
			if (p instanceof SensingPeer && p.hexId().equals(id)) {
				return (SensingPeer) p;
			}
		}
		Map<String, String> d = WebPeer.device(id);
		return d == null || !d.get("deviceType").startsWith("0903") ? null
				: CLOUD.computeIfAbsent(id, k -> new SensingPeer(0, new byte[0], 9, 3, 1, 10));
	}

	/** android_getList_com_v1.php: type=update|getByID|pump|bs_mode|zgwd_two|zgwd_max|zgwd_min|sensor|worning, id. */
	static Object service(Map<String, String> f) {
		SensingPeer s = cloud(f.get("id"));
		String type = String.valueOf(f.get("type"));
		if (s == null) {
			return "error";
		}
		synchronized (s) {
			switch (type) {
			case "update":
				return s.offline ? "offline" : "ok";
			case "getByID":
				int t = s.shown();
				Object[] kv = {"zgwd", "" + (f.get("id").length() == 24 ? t : t / 10), "zgwd_min", "" + s.low,
						"zgwd_max", "" + s.high, "Bottom_wl", s.level ? "1" : "0", "bs_mode", s.auto ? "1" : "0",
						"pump", s.pump ? "1" : "0", "bs_jg", "" + s.interval, "bs_ys", "" + s.delay, "bjsj", "" + s.alarm,
						"emergency_mode", s.warning ? "1" : "0", "ifMsgEveryDay", s.daily ? "1" : "0", "name", s.name,
						"if_offline", s.offlinePush ? "1" : "0", "water_sensor_state_hex", 0, "system_error_code", s.alarms(),
						"day_water_time_seconds", s.daySeconds, "day_water_times", s.dayCount, "senser1_times", 0,
						"senser2_times", s.dayCount, "senser3_times", 0};
				Map<String, Object> record = new HashMap<>();
				for (int i = 0; i < kv.length; i += 2) {
					record.put((String) kv[i], kv[i + 1]);
				}
				return new JSONArray().put(new JSONObject(record)).toString();
			case "pump":
				s.pump("1".equals(f.get("pump")));
				break;
			case "bs_mode":
				s.auto = "1".equals(f.get("bs_mode"));
				break;
			case "zgwd_two":
			case "zgwd_max":
			case "zgwd_min":
				s.high = f.containsKey("zgwd_max") ? Integer.parseInt(f.get("zgwd_max")) : s.high;
				s.low = f.containsKey("zgwd_min") ? Integer.parseInt(f.get("zgwd_min")) : s.low;
				break;
			case "sensor":
				s.interval = Integer.parseInt(f.get("bs_jg"));
				s.delay = Integer.parseInt(f.get("bs_ys"));
				s.alarm = Integer.parseInt(f.get("bjsj"));
				s.warning = "1".equals(f.get("emergency_mode"));
				s.daily = "1".equals(f.get("ifMsgEveryDay"));
				s.name = f.get("dname");
				s.offlinePush = "1".equals(f.get("if_offline"));
				break;
			case "worning":
				s.warning = false;
				s.auto = false;
				break;
			default:
				return "error";
			}
		}
		return "ok";
	}

	public synchronized byte[] wat() {
		byte[] p = tagged("WAT", 18);
		p[6] = (byte) (warning ? 1 : 0);
		p[7] = (byte) interval;
		p[10] = (byte) delay;
		p[12] = (byte) (alarm / 100);
		p[13] = (byte) (alarm % 100);
		return p;
	}

	/** Log page p: the day p days before the clock's date; for an earlier day with no log, a refusal (0xFF). */
	public byte[] rac(int page) {
		LocalDate date = clock().toLocalDate().minusDays(page);
		synchronized (log) {
			if (page > 0 && !log.containsKey(date)) {
				byte[] p = tagged("RAC", 5);
				p[4] = (byte) 0xFF;
				return p;
			}
		}
		int[][] day = day(date);
		byte[] p = tagged("RAC", 126);
		p[4] = (byte) date.getDayOfMonth();
		p[5] = (byte) date.getMonthValue();
		for (int h = 0; h < 24; h++) {
			p[6 + h * 5] = (byte) (day[0][h] < 0 ? 0xFF : day[0][h] / 10);
			p[7 + h * 5] = (byte) (day[0][h] < 0 ? 0 : day[0][h] % 10);
			p[8 + h * 5] = (byte) day[1][h];
			p[9 + h * 5] = (byte) (day[1][h] >> 8);
		}
		return p;
	}
}
