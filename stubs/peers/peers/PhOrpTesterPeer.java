// Stand-in for the pH/ORP testers and controllers (kinds 16 pH+ORP, 17 pH, 18 ORP, 27/37 pH control, 38 ORP
// control; not the product): keeps the probes' raw readings, calibration points, limits, temperature offset,
// control settings, week schedule, clock and hourly open counts; applies what PH_ORP_Tester sends and answers
// each command with an SPS status frame built from that state (pH, ORP, temperature are worked out from the
// raw readings through the calibration points; the error code from the limits).
// Command table (frames 01 FE 68 len payload 67 FD 02; packets "-{" 8 bytes ":" 8 bytes "}"):
//   CHKS 00: status; SDT 00 maxPh minPh maxOrp minOrp maxT minT tcal [type target band dir mode days*7 start
//   stop alarm aux timeout]: limits [and control]; SDT 01 i ref: pH point i at the present reading; SDT 02 i
//   ref: ORP point i (ref = mV+500); RST 00/01/02: limits and control / pH points / ORP points to factory;
//   SOT e 00: dosing on/off; STN m/100 m%100: open for m minutes; TSI h m s D M yy cc dow: clock.
//   packet 'c' x: status (keep-alive); 'R' 's': factory reset. Text SWIFI_set_remote_mode(host,port,mode).
package peers;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;

public class PhOrpTesterPeer extends DevicePeer {

	public final int kind;
	public final boolean ph, orp, control;
	/** Raw probe readings (0..1024) and temperature in tenths before the offset (tcal, 100 = none). */
	public volatile int phRaw, orpRaw, tempRaw, tcal, fault;
	/** {pH x100, raw} x3 and {mV+500, raw} x2. */
	public final int[][] phCal = new int[3][2], orpCal = new int[2][2];
	/** pH x100, ORP mV+500, temperature x10. */
	public volatile int maxPh, minPh, maxOrp, minOrp, maxT, minT;
	public volatile int target, band, dir, mode, start, stop, alarm, aux, timeout, enabled, timer, clock, dow;
	public final byte[] days = new byte[7];
	public final int[] opens = new int[24], seconds = new int[24];
	public volatile String remote;
	private volatile long clockAt, timerAt;

	public PhOrpTesterPeer(int host, byte[] id, int... type) {
		super(host, id, type);
		kind = type[1];
		ph = kind != 18 && kind != 38;
		orp = kind == 16 || kind == 18 || kind == 38;
		control = kind == 27 || kind == 37 || kind == 38;
		reset();
	}

	/** Factory state: pH 8.09, ORP 300 mV, 25.5 C, 9:05 on a Tuesday, two opens at 8:00 and one at 9:00. */
	public synchronized void reset() {
		phRaw = 468;
		orpRaw = 368;
		tempRaw = 255;
		fault = 0;
		remote = null;
		enabled = 1;
		timer = 0;
		for (int g = 0; g < 3; g++) {
			calibrate(g);
		}
		setClock(9 * 60 + 5, 3);
		Arrays.fill(opens, 0);
		Arrays.fill(seconds, 0);
		opens[8] = 2;
		seconds[8] = 150;
		opens[9] = 1;
		seconds[9] = 40;
	}

	/** Factory values of one group: 0 limits and control, 1 pH points, 2 ORP points. */
	private void calibrate(int group) {
		if (group == 0) {
			maxPh = 850;
			minPh = 750;
			maxOrp = 950;
			minOrp = 650;
			maxT = 300;
			minT = 220;
			tcal = 100;
			target = kind == 38 ? 850 : 820;
			band = 20;
			dir = 1;
			mode = start = alarm = aux = 0;
			stop = 20 * 60;
			timeout = 30;
			Arrays.fill(days, (byte) 1);
		} else if (group == 1) {
			int[][] p = {{400, 273}, {686, 412}, {918, 517}};
			for (int i = 0; i < 3; i++) {
				phCal[i] = p[i];
			}
		} else {
			orpCal[0] = new int[] {456, 540};
			orpCal[1] = new int[] {756, 390};
		}
	}

	public void setClock(int minutes, int weekday) {
		clock = minutes;
		dow = weekday;
		clockAt = System.currentTimeMillis();
	}

	public int now() {
		return (int) ((clock + (System.currentTimeMillis() - clockAt) / 60000) % 1440);
	}

	public int timerLeft() {
		return Math.max(0, timer - (int) ((System.currentTimeMillis() - timerAt) / 60000));
	}

	/** pH x100 from the raw reading, linear between the two nearest calibration points. */
	public int pH() {
		int[] a = phCal[0], b = phCal[1];
		if (phRaw > b[1]) {
			a = b;
			b = phCal[2];
		}
		return b[1] == a[1] ? a[0] : a[0] + (phRaw - a[1]) * (b[0] - a[0]) / (b[1] - a[1]);
	}

	public int mV() {
		int[] a = orpCal[0], b = orpCal[1];
		return a[0] - 500 + (b[1] == a[1] ? 0 : (orpRaw - a[1]) * (b[0] - a[0]) / (b[1] - a[1]));
	}

	public int temperature() {
		return tempRaw - (tcal - 100);
	}

	public int error() {
		int t = temperature(), p = pH(), o = mV() + 500;
		return fault != 0 ? fault : t > maxT ? 1 : t < minT ? 2 : ph && p > maxPh ? 3 : ph && p < minPh ? 4
				: orp && o > maxOrp ? 5 : orp && o < minOrp ? 6 : 0;
	}

	public boolean running() {
		int v = kind == 38 ? mV() + 500 : pH();
		return enabled == 1 && (timerLeft() > 0 || target > 0 && (dir == 1 ? v > target + band / 2 : v < target - band / 2));
	}

	@Override
	protected void onBytes(Socket socket, byte[] d) throws IOException {
		super.onBytes(socket, d);
		boolean known = false;
		for (int i = 0; i < d.length;) {
			int n = d.length - i;
			if (n >= 7 && d[i] == 1 && d[i + 1] == (byte) 0xFE && d[i + 2] == 0x68) {
				int len = d[i + 3] & 0xFF;
				known |= apply(Arrays.copyOfRange(d, i + 4, i + 4 + Math.min(len, n - 4)));
				i += len + 7;
			} else if (n >= 20 && d[i] == '-' && d[i + 1] == '{') {
				known |= d[i + 2] == 'c' || d[i + 2] == 'R' && d[i + 3] == 's';
				if (d[i + 2] == 'R' && d[i + 3] == 's') {
					reset();
				}
				i += 20;
			} else if (new String(d, i, n, "ISO-8859-1").startsWith("SWIFI_set_remote_mode(")) {
				String s = new String(d, i, n, "ISO-8859-1");
				remote = s.substring(22, s.indexOf(')'));
				return;
			} else {
				i++;
			}
		}
		if (known) {
			send(socket, frame(sps()));
		}
	}

	private synchronized boolean apply(byte[] p) {
		String c = new String(p, 0, Math.min(3, p.length));
		int a = p.length > 3 ? p[3] : 0, b = p.length > 4 ? p[4] : 0;
		switch (c) {
			case "CHK":
				return a == 'S';
			case "SDT":
				if (a == 1) {
					phCal[b] = new int[] {p[5] * 100 + p[6], phRaw};
				} else if (a == 2) {
					orpCal[b] = new int[] {p[5] * 100 + p[6], orpRaw};
				} else {
					int[] v = new int[6];
					for (int i = 0; i < 6; i++) {
						v[i] = p[4 + 2 * i] * 100 + p[5 + 2 * i];
					}
					maxPh = v[0];
					minPh = v[1];
					maxOrp = v[2];
					minOrp = v[3];
					maxT = v[4];
					minT = v[5];
					tcal = p[16] & 0xFF;
					if (p.length >= 38) {
						target = p[18] * 100 + p[19];
						band = p[20];
						dir = p[21];
						mode = p[22];
						System.arraycopy(p, 23, days, 0, 7);
						start = p[30] * 100 + p[31];
						stop = p[32] * 100 + p[33];
						alarm = p[34];
						aux = p[35];
						timeout = p[36] * 100 + p[37];
					}
				}
				return true;
			case "RST":
				calibrate(a);
				return true;
			case "SOT":
				enabled = a;
				return true;
			case "STN":
				timer = a * 100 + b;
				timerAt = System.currentTimeMillis();
				if (timer > 0) {
					opens[now() / 60]++;
					seconds[now() / 60] += timer * 60;
				}
				return true;
			case "TSI":
				setClock(a * 60 + b, p[10]);
				return true;
			default:
				return false;
		}
	}

	private static void two(byte[] b, int at, int v) {
		b[at] = (byte) (v / 100);
		b[at + 1] = (byte) (v % 100);
	}

	/** The SPS status payload, from the state: 0x35 bytes, 0xA3 with the control block. */
	public synchronized byte[] sps() {
		byte[] b = new byte[control ? 0xA3 : 0x35];
		b[0] = 'S';
		b[1] = 'P';
		b[2] = 'S';
		int[] v = {pH(), mV() + 500, temperature(), 0, maxPh, minPh, maxOrp, minOrp, maxT, minT, phCal[0][0], phCal[0][1],
				phCal[1][0], phCal[1][1], phCal[2][0], phCal[2][1], orpCal[1][0], orpCal[1][1], orpCal[0][0], orpCal[0][1]};
		for (int i = 0; i < v.length; i++) {
			two(b, 4 + 2 * i, v[i]);
		}
		b[0x2C] = (byte) error();
		b[0x30] = (byte) tcal;
		two(b, 0x31, phRaw);
		two(b, 0x33, orpRaw);
		if (control) {
			int t = now(), left = timerLeft();
			b[0x3F] = (byte) kind;
			two(b, 0x40, target);
			b[0x42] = (byte) band;
			b[0x43] = (byte) dir;
			b[0x44] = (byte) (running() ? 1 : 0);
			b[0x45] = (byte) dow;
			b[0x46] = (byte) (t / 60);
			b[0x47] = (byte) (t % 60);
			System.arraycopy(days, 0, b, 0x48, 7);
			two(b, 0x4F, left);
			two(b, 0x51, start);
			two(b, 0x53, stop);
			b[0x55] = (byte) enabled;
			b[0x56] = (byte) (left > 0 ? 2 : mode);
			for (int h = 0; h < 24; h++) {
				b[0x57 + h] = (byte) opens[h];
				two(b, 0x6F + 2 * h, seconds[h]);
			}
			b[0x9F] = (byte) alarm;
			b[0xA0] = (byte) aux;
			two(b, 0xA1, timeout);
		}
		return b;
	}

	/** checkPH_ORPDataMap.php: the signed-in user's page for one of their testers, with its readings when it is on the LAN. */
	public static Object dataMap(Map<String, String> f) {
		String u = f.get("u"), id = f.get("id");
		Map<String, String> d = WebPeer.device(id);
		if (u == null || !String.valueOf(f.get("p")).equals(WebPeer.ACCOUNTS.get(u))
				|| !u.equals(WebPeer.BINDINGS.get(id)) && (d == null || !WebPeer.DEVICES.getOrDefault(u, java.util.List.of()).contains(d))) {
			return null;
		}
		String page = d != null ? d.get("name") : id;
		for (DevicePeer p : Peers.ALL) {
			if (p instanceof PhOrpTesterPeer && p.hexId().equals(id)) {
				PhOrpTesterPeer t = (PhOrpTesterPeer) p;
				page += ": pH " + t.pH() / 100.0 + ", ORP " + t.mV() + " mV, " + t.temperature() / 10.0 + " C";
			}
		}
		return "<html><body><h3>" + page + "</h3><a href=\"javascript:back()\">back</a></body></html>";
	}
}
