// Stand-in for the ORP sensors (kind 9; not the product): keeps the probe's raw reading, the
// thermistor, control, limits, calibration points, schedule, clock and a log of hourly mV per day.
// Every half second it sends each link one frame built from that state: a queued answer, else the
// status of the link's protocol, chosen by the link's first command: mainORPSimpleSensor's (SHS)
// or mainORPSensor's (OKS). mV = 1000 * (cal[1] - raw) / (cal[1] - cal[0]), from the points.
// Command table (frames 01 FE 68 len payload 67 FD 02; status write '-' + frame; packets "-{" 8 ":" 8 "}"):
//   SHS link: packet 'c' 'z': open, answered by SKS; 'c' 'S': answered by SKS; 'c': keep-alive;
//     frame RDA: answered by RDA; '-' WDA 00 max min n 0*12 ctl (ref cal)*n: limits and points (as RDA).
//   OKS link: packet 'c' 's': open; all zero: keep-alive; frame TSI h m s D M yy cc: clock;
//     RAC H L: answered by the log of day H*100+L back (past the log: byte 4 FF);
//     CAL H L: the raw now is the point of H*100+L mV; SET max min ctl (mV+500) start end limit rest (min).
//   both: frame CTT dir 1 1 H L ..: control raw; packet 'R' 's': factory reset;
//     text SWIFI_set_remote_mode(server,port,1): remote server.
package peers;

import java.io.IOException;
import java.net.Socket;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class OrpPeer extends DevicePeer {

	/** Raw ORP and thermistor ADC, control raw, hysteresis, temperature offset, alarm limits (raw). */
	public volatile int raw, ntc, control, delta, tcal, max, min;
	/** Calibration points: mV of each and the raw reading at it. */
	public volatile int n;
	public final int[] ref = new int[9], cal = new int[9];
	/** mainORPSensor's settings: target, limits (mV), start and end of the day (minutes), limit and rest minutes. */
	public volatile int target, minMv, maxMv, start, end, limit, rest;
	public volatile LocalDateTime clock;
	/** Hourly mV: [0] today (this hour is logged on each frame), [1] yesterday. */
	public final int[][] log = new int[2][24];
	public volatile String remote;
	/** While set the sensor sends nothing (the link has gone quiet). */
	public volatile boolean silent;
	/** The link the last command came on. */
	public volatile Socket link;
	/** Each link's answers to send and its protocol (true: OKS). */
	private final Map<Socket, Queue<byte[]>> out = new ConcurrentHashMap<>();
	private final Map<Socket, Boolean> oks = new ConcurrentHashMap<>();

	public OrpPeer(int host, byte[] id, int... type) {
		super(host, id, type);
		reset();
	}

	/** Factory state: 395 mV at 25 °C, control 346 mV, limits 250..450 mV, points 1000 mV / 0 mV at raw 92 / 502. */
	public synchronized void reset() {
		raw = 340;
		ntc = 512;
		control = 360;
		delta = 10;
		tcal = 0;
		max = 317;
		min = 399;
		n = 2;
		ref[0] = 1000;
		ref[1] = 0;
		cal[0] = 92;
		cal[1] = 502;
		target = 350;
		minMv = 250;
		maxMv = 450;
		start = 8 * 60;
		end = 20 * 60;
		limit = 30;
		rest = 60;
		clock = LocalDateTime.now();
		for (int h = 0; h < 24; h++) {
			log[0][h] = 0;
			log[1][h] = 380 + h;
		}
		remote = null;
		silent = false;
	}

	public int mv() {
		return cal[1] == cal[0] ? 0 : 1000 * (cal[1] - raw) / (cal[1] - cal[0]);
	}

	/** The output runs while the ORP is below the control value (raw above it). */
	public int relay() {
		return control != 0 && raw > control ? 1 : 0;
	}

	/** 1 above the upper limit, 2 below the lower one. */
	public int error() {
		return max != 0 && raw < max ? 1 : min != 0 && raw > min ? 2 : 0;
	}

	@Override
	protected void onBytes(Socket socket, byte[] d) throws IOException {
		super.onBytes(socket, d);
		for (int i = 0; i < d.length;) {
			int len = i + 3 < d.length ? d[i + 3] & 0xFF : 0;
			if (d[i] == 1 && i + 4 + len <= d.length && d[i + 1] == (byte) 0xFE && d[i + 2] == 0x68) {
				byte[] p = new byte[len];
				System.arraycopy(d, i + 4, p, 0, len);
				if (len >= 3) {
					frame(socket, new String(p, 0, 3, "ISO-8859-1"), p);
				}
				i += len + 7;
			} else if (d.length - i >= 20 && d[i] == '-' && d[i + 1] == '{') {
				packet(socket, d[i + 2], d[i + 3]);
				i += 20;
			} else if (new String(d, i, d.length - i, "ISO-8859-1").startsWith("SWIFI_set_remote_mode(")) {
				String s = new String(d, i, d.length - i, "ISO-8859-1");
				remote = s.substring(22, s.indexOf(')'));
				return;
			} else {
				i++;
			}
		}
	}

	private synchronized void frame(Socket s, String c, byte[] p) {
		switch (c) {
			case "CTT":
				control = p[6] * 100 + p[7];
				break;
			case "RDA":
				answer(s, rda());
				break;
			case "WDA":
			case "SET":
				int[] v = new int[7];
				for (int i = 0; i < 7; i++) {
					v[i] = p[4 + 2 * i - 1] * 100 + p[4 + 2 * i];
				}
				if (c.equals("SET")) {
					maxMv = v[0] - 500;
					minMv = v[1] - 500;
					target = v[2] - 500;
					start = v[3];
					end = v[4];
					limit = v[5];
					rest = v[6];
					break;
				}
				max = p[4] * 100 + p[5];
				min = p[6] * 100 + p[7];
				n = p[8];
				for (int i = 0; i < n; i++) {
					ref[i] = p[23 + 4 * i] * 100 + p[24 + 4 * i];
					cal[i] = p[25 + 4 * i] * 100 + p[26 + 4 * i];
				}
				break;
			case "TSI":
				clock = LocalDateTime.of(p[9] * 100 + p[8], p[7], p[6], p[3], p[4], p[5]);
				break;
			case "RAC":
				answer(s, rac(p[3] * 100 + p[4]));
				break;
			case "CAL":
				for (int i = 0; i < n; i++) {
					if (ref[i] == p[3] * 100 + p[4]) {
						cal[i] = raw;
					}
				}
				break;
			default:
				return;
		}
		link = s;
	}

	private void packet(Socket s, byte c, byte v) {
		if (c == 'R' && v == 's') {
			reset();
		} else if (c == 'c' && (v == 'z' || v == 'S')) {
			answer(s, sks());
		} else if (!(c == 0 || c == 'c' && (v == 0 || v == 's'))) {
			return;
		}
		if (!oks.containsKey(s) && c != 'R') {
			oks.put(s, c == 0 || v == 's');
			stream(s);
		}
		link = s;
	}

	private void answer(Socket s, int[] payload) {
		out.computeIfAbsent(s, k -> new ConcurrentLinkedQueue<>()).add(bytes(payload));
	}

	/** One frame every half second while the link is open: a queued answer, else the status. */
	private void stream(Socket s) {
		Thread t = new Thread(() -> {
			try {
				while (clients.contains(s)) {
					Thread.sleep(500);
					byte[] next;
					synchronized (this) {
						log[0][clock.getHour()] = mv();
						next = out.computeIfAbsent(s, k -> new ConcurrentLinkedQueue<>()).poll();
						next = next != null ? next : bytes(oks.get(s) ? oks() : shs());
					}
					if (!silent) {
						send(s, frame(next));
					}
				}
			} catch (IOException | InterruptedException e) {
				// the app closed the link
			}
			out.remove(s);
			oks.remove(s);
		}, "orp-" + ip);
		t.setDaemon(true);
		t.start();
	}

	public int[] sks() {
		return new int[] {'S', 'K', 'S', 0, 0, 0, 0, 0, raw / 100, raw % 100, control / 100, control % 100, ntc / 100, ntc % 100,
				max / 100, max % 100, min / 100, min % 100, 0, 0, 0, 0, 0, 0, error(), 0, relay(), 0};
	}

	public int[] shs() {
		return new int[] {'S', 'H', 'S', 0, 0, 0, raw / 100, raw % 100, ntc / 100, ntc % 100, raw / 100, raw % 100, relay(), 0, 0, 0,
				control / 100, control % 100, delta / 100, delta % 100, 0, 0, tcal / 100, tcal % 100, error()};
	}

	public int[] rda() {
		int[] v = new int[23 + 4 * n];
		v[0] = 'R';
		v[1] = 'D';
		v[2] = 'A';
		v[4] = max / 100;
		v[5] = max % 100;
		v[6] = min / 100;
		v[7] = min % 100;
		v[8] = n;
		for (int i = 0; i < n; i++) {
			v[23 + 4 * i] = ref[i] / 100;
			v[24 + 4 * i] = ref[i] % 100;
			v[25 + 4 * i] = cal[i] / 100;
			v[26 + 4 * i] = cal[i] % 100;
		}
		return v;
	}

	/** OKS: output at 5, mV+500 at 15, limits and minutes at 17..24, the target and day at record 0 (36). */
	public int[] oks() {
		int o = mv() + 500;
		int[] v = new int[78];
		int[] w = {'O', 'K', 'S', 0, 0, relay(), 0, 0, 0, 0, 0, 0, 0, 0, 0, o / 100, o % 100, (maxMv + 500) / 100, (maxMv + 500) % 100,
				(minMv + 500) / 100, (minMv + 500) % 100, limit / 100, limit % 100, rest / 100, rest % 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				1, (target + 500) / 100, (target + 500) % 100, start / 100, start % 100, end / 100, end % 100};
		System.arraycopy(w, 0, v, 0, w.length);
		return v;
	}

	/** RAC: the day's date (month at 4, day at 5) and its 24 hourly mV, or FF at 4 past the log. */
	public int[] rac(int page) {
		if (page >= log.length) {
			return new int[] {'R', 'A', 'C', 0, 0xFF};
		}
		LocalDateTime day = clock.minusDays(page);
		int[] v = new int[6 + 24 * 5];
		v[0] = 'R';
		v[1] = 'A';
		v[2] = 'C';
		v[3] = 100;
		v[4] = day.getMonthValue();
		v[5] = day.getDayOfMonth();
		for (int h = 0; h < 24; h++) {
			v[6 + 5 * h] = log[page][h] / 100;
			v[7 + 5 * h] = log[page][h] % 100;
		}
		return v;
	}

	private static byte[] bytes(int[] v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			b[i] = (byte) v[i];
		}
		return b;
	}
}
