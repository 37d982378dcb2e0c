// Stand-in for the pH monitor/controller (kind 6) on the LAN (not the product): keeps the probe's raw pH and
// thermistor readings, the output, alarm limits, control target, band and direction, the calibration points
// and the temperature offset; applies what the app sends and builds every status frame from that state.
// The ORP monitor (kind 9) speaks the same frames: construct one with its own kind and state.
// Commands (F2 = 2D '{' 8 bytes ':' 8 bytes '}', F1 = 01 FE 68 len payload 67 FD 02, F3 = 2D + F1):
//   F2 'c' 'z' (opening), 'c' (poll), 'c' 'S' (signal request): the link gets the SHS stream
//   F2 'R' 's': factory reset
//   F1 "RDA": answered with RDA (limits, point count, target, points)
//   F1 "CTT" dir 1 1 T/100 T%100 0 band 0 0 0 tcal: direction, target, band, temperature offset; answered with SKS
//   F3 "WDA" + the RDA record: limits, point count, target, points; answered with SKS
//   text "SWIFI_set_remote_mode(host,port,1)": the remote server
// Frames sent: every 500 ms to each streamed link, SHS or the reply due (RDA, SKS). Numbers are two bytes, value/100 and value%100.
package peers;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PhPeer extends DevicePeer {

	/** deviceID -> the temperature offset the cloud holds (phTempUpdateFunction.php). */
	public static final Map<String, String> TCAL = new ConcurrentHashMap<>();
	public volatile int raw, adc, output, max, min, target, band, direction, tcal, points;
	public final int[] standards = new int[3], readings = new int[3];
	public volatile String remote = "";
	/** While set the device sends nothing (as when its data stops). */
	public volatile boolean silent;
	/** The last link that asked for the stream. */
	public volatile Socket link;
	private final List<Socket> streamed = new CopyOnWriteArrayList<>();
	/** The next frame for a link, sent in place of its next SHS (the app reads one frame per chunk). */
	private final Map<Socket, byte[]> replies = new ConcurrentHashMap<>();
	private int samples;
	private Thread ticker;

	public PhPeer(int host, byte[] id, int... type) {
		super(host, id, type);
		reset();
	}

	public synchronized void reset() {
		raw = 400;
		adc = 512;
		output = max = min = target = tcal = direction = 0;
		band = 10;
		points = 3;
		System.arraycopy(new int[] {400, 686, 918}, 0, standards, 0, 3);
		System.arraycopy(new int[] {273, 412, 517}, 0, readings, 0, 3);
	}

	@Override
	public synchronized void start() throws IOException {
		super.start();
		if (ticker == null) {
			ticker = new Thread(() -> {
				while (true) {
					try {
						Thread.sleep(500);
						for (Socket s : streamed) {
							byte[] reply = replies.remove(s);
							try {
								status(s, reply != null ? reply : shs());
							} catch (IOException e) {
								streamed.remove(s);
							}
						}
					} catch (InterruptedException e) {
						return;
					}
				}
			}, "peer-stream-" + ip);
			ticker.setDaemon(true);
			ticker.start();
		}
	}

	/** Power off: the device stops listening and drops its links. start() powers it on again. */
	public synchronized void unplug() throws Exception {
		java.lang.reflect.Field f = DevicePeer.class.getDeclaredField("server");
		f.setAccessible(true);
		((java.net.ServerSocket) f.get(this)).close();
		f.set(this, null);
		for (Socket s : clients) {
			s.close();
		}
	}

	@Override
	protected void onBytes(Socket socket, byte[] data) throws IOException {
		super.onBytes(socket, data);
		String text = new String(data, StandardCharsets.ISO_8859_1);
		int at = text.indexOf("SWIFI_set_remote_mode(");
		if (at >= 0) {
			remote = text.substring(at + 22, text.indexOf(')', at));
			return;
		}
		for (int i = 0; i + 4 <= data.length; i++) {
			if (i + 20 <= data.length && data[i] == 0x2D && data[i + 1] == '{' && data[i + 10] == ':' && data[i + 19] == '}') {
				command(socket, data[i + 2], data[i + 3]);
				i += 19;
			} else if (data[i] == 1 && data[i + 1] == (byte) 0xFE && data[i + 2] == 0x68 && i + 4 + (data[i + 3] & 0xFF) <= data.length) {
				byte[] p = new byte[data[i + 3] & 0xFF];
				System.arraycopy(data, i + 4, p, 0, p.length);
				command(socket, p);
				i += 3 + p.length;
			}
		}
	}

	private void command(Socket socket, byte a, byte b) {
		if (a == 'c') {
			if (!streamed.contains(socket)) {
				streamed.add(socket);
			}
			link = socket;
		} else if (a == 'R' && b == 's') {
			reset();
		}
	}

	private void command(Socket socket, byte[] p) {
		String tag = p.length < 3 ? "" : new String(p, 0, 3, StandardCharsets.ISO_8859_1);
		if (tag.equals("RDA")) {
			replies.put(socket, rda());
			return;
		}
		synchronized (this) {
			if (tag.equals("CTT") && p.length >= 14) {
				direction = p[3];
				target = num(p, 6);
				band = p[9] & 0xFF;
				tcal = p[13] & 0xFF;
			} else if (tag.equals("WDA") && p.length >= 23) {
				max = num(p, 4);
				min = num(p, 6);
				target = num(p, 21);
				points = Math.min(p[8], 3);
				for (int i = 0; i < points && p.length >= 27 + 4 * i; i++) {
					standards[i] = num(p, 23 + 4 * i);
					readings[i] = num(p, 25 + 4 * i);
				}
			} else {
				return;
			}
		}
		replies.put(socket, sks());
	}

	private void status(Socket socket, byte[] payload) throws IOException {
		if (!silent) {
			send(socket, frame(payload));
		}
	}

	private static int num(byte[] p, int at) {
		return p[at] * 100 + p[at + 1];
	}

	private static void put(byte[] p, int at, int value) {
		p[at] = (byte) (value / 100);
		p[at + 1] = (byte) (value % 100);
	}

	/** pH x 100 from the raw reading, linear between the calibration points around it. */
	public synchronized int ph100() {
		int i = raw < readings[1] ? 0 : 1;
		return (int) Math.round(standards[i] + (double) (raw - readings[i]) * (standards[i + 1] - standards[i]) / (readings[i + 1] - readings[i]));
	}

	/** Error code: 1 above the upper limit, 2 below the lower one, 0 in range. The output follows the control rule. */
	private synchronized int control() {
		if (target == 0) {
			output = 0;
		} else if (direction == 1 ? raw < target : raw > target) {
			output = 1;
		} else if (direction == 1 ? raw >= target + band : raw <= target - band) {
			output = 0;
		}
		return max != 0 && raw > max ? 1 : min != 0 && raw < min ? 2 : 0;
	}

	private synchronized byte[] shs() {
		byte[] p = tag(25, "SHS");
		put(p, 6, raw);
		put(p, 8, adc);
		put(p, 10, samples = (samples + 1) % 10000);
		p[24] = (byte) control();
		p[12] = (byte) output;
		p[13] = (byte) direction;
		put(p, 16, target);
		put(p, 18, band);
		put(p, 22, tcal);
		return p;
	}

	private synchronized byte[] rda() {
		byte[] p = tag(23 + 4 * points, "RDA");
		put(p, 4, max);
		put(p, 6, min);
		p[8] = (byte) points;
		put(p, 21, target);
		for (int i = 0; i < points; i++) {
			put(p, 23 + 4 * i, standards[i]);
			put(p, 25 + 4 * i, readings[i]);
		}
		return p;
	}

	private synchronized byte[] sks() {
		byte[] p = tag(28, "SKS");
		p[24] = (byte) control();
		put(p, 8, ph100());
		put(p, 10, target);
		put(p, 12, adc);
		put(p, 14, max);
		put(p, 16, min);
		p[26] = (byte) output;
		p[27] = (byte) direction;
		return p;
	}

	private static byte[] tag(int size, String tag) {
		byte[] p = new byte[size];
		System.arraycopy(tag.getBytes(StandardCharsets.ISO_8859_1), 0, p, 0, 3);
		return p;
	}

	/** phTempUpdateFunction.php: the cloud keeps the device's temperature offset. */
	public static Object tcalUpdate(Map<String, String> f) {
		if (f.get("id") == null || f.get("tcal") == null) {
			return "error";
		}
		TCAL.put(f.get("id"), f.get("tcal"));
		return "ok";
	}

	/** checkPHDataMap.php: the signed-in user's page for one pH sensor. */
	public static Object dataMap(Map<String, String> f) {
		String u = f.get("u"), p = f.get("p");
		if (u == null || p == null || !p.equals(WebPeer.ACCOUNTS.get(u)) || !u.equals(WebPeer.BINDINGS.get(f.get("id")))) {
			return null;
		}
		return "<html><body>pH sensor " + f.get("id") + ", temperature offset " + TCAL.getOrDefault(f.get("id"), f.get("tcal"))
				+ " <a href=\"javascript:back()\">back</a></body></html>";
	}
}
