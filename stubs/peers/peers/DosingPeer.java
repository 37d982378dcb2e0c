// Stand-in for the vendor's 4-channel dosing pumps on the LAN (not the product): the older pump (kind 4,
// variant 1, opened as homeDiding) and the newer one (newer firmware or family 12, opened as homeDidingS).
// It keeps the channels (switch, daily dose, ml setting, remaining, calibration), mode, clock, the 24x4
// timer table, frequencies, options and micro settings, applies each command and answers from that state.
// The older pump pushes its clock ({t) every 2 s, as its screen never polls. A frame is followed by 250 ms
// of silence (the screens take one frame per read).
// Commands, the app's 20-byte packet '-{c:c}' with c = 8 bytes (c0 c1 args):
//  Rd values -> {S {s (fw<=5) {z {w {m x4 {D (newer) {t, DVL (fw>5) | Ry status -> SYT | Rt timer -> SDT
//  Ru hour states -> SDD | Rl remaining -> LET | Rr running -> RUV | Ro options -> {l | Rw minutes -> {w
//  Rs reset | Md m mode -> {t | Po ch on switch -> {z | Pc pump check -> PUP x2 | Od/Om/Op ch drop, ml, purge
//  -> LET | Cs ch calibration run | Cm ch i d measured ml -> {e | Lw v / Le v rest warning / leave auto
//  Dr restart day counts -> {D | t h m clock -> {t | S/s a b c d dose whole/hundredths -> {S/{s
//  m ch i d ml -> {m | wt m1..m4 -> {w | Ds f1..f4 frequency -> {D
// Frames 01 FE 68 len payload 67 FD 02 (uploads start with '-'): SDT / PUP / MIS alone read them;
//  SDT+table, DVL+doses, LET+remaining, RUV+running write and echo; TSI clock -> {t; SAT options;
//  MIS+settings micro; CLR clears today's records -> SDD. Text line SWIFI_set_remote_mode(host,port,mode).
package peers;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DosingPeer extends DevicePeer {

	public final boolean newer;
	public final int fw;
	public volatile int mode = 1, clock = 8 * 60 + 30, drops, recordsFrom, calibrating = -1, interval, drip;
	private volatile long clockAt = System.currentTimeMillis();
	public final boolean[] on = new boolean[4];
	public final int[] dose = {1000, 550, 0, 0}, rest = {50000, 20000, 0, 0}, cal = {100, 100, 100, 100};
	public final int[][] ml = new int[4][2];
	public final int[] minute = {0, 20, 40, 30}, freq = {1, 1, 1, 1}, days = new int[4];
	public final byte[][] table = new byte[4][24];
	/** restWarn, exitAuto, autoPump, 0xEE, doserSensor, emptyFix 0..3 (the SAT frame's order). */
	public final int[] options = new int[9];
	public final byte[] micro = {10, 10, 10, 10, 0, 'P', 0, 50, 0, 5, 0, 20, 0, 30};
	public volatile String remote = "";
	private final Set<Socket> muted = ConcurrentHashMap.newKeySet();
	private Thread push;

	public DosingPeer(int host, byte[] id, int... type) {
		super(host, id, type);
		newer = type[0] == 12 || type[0] == 13 || (type[2] != 1 && type[3] >= 4);
		fw = type[3];
		table[0][8] = table[0][20] = table[1][9] = 1;
	}

	@Override
	public synchronized void start() throws IOException {
		super.start();
		if (!newer && push == null) {
			push = new Thread(() -> {
				while (true) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						return;
					}
					for (Socket s : clients) {
						try {
							synchronized (this) {
								put(s, time());
							}
						} catch (IOException e) {
							// that link has closed
						}
					}
				}
			}, "peer-push-" + ip);
			push.setDaemon(true);
			push.start();
		}
	}

	/** The links open now stop hearing from the device (as if it hung); later links are served. */
	public void mute() {
		muted.addAll(clients);
	}

	public int now() {
		return (int) ((clock + (System.currentTimeMillis() - clockAt) / 60000) % 1440);
	}

	public void setClock(int h, int m) {
		clock = h * 60 + m;
		clockAt = System.currentTimeMillis();
	}

	@Override
	protected void onBytes(Socket s, byte[] d) throws IOException {
		super.onBytes(s, d);
		for (int i = 0; i < d.length; ) {
			if (d[i] == '-' && i + 19 < d.length && d[i + 1] == '{' && d[i + 19] == '}') {
				command(s, Arrays.copyOfRange(d, i + 2, i + 10));
				i += 20;
			} else if (i + 3 < d.length && d[i] == 1 && d[i + 1] == (byte) 0xFE && d[i + 2] == 0x68) {
				int n = d[i + 3] & 0xFF;
				onFrame(s, Arrays.copyOfRange(d, i + 4, Math.min(d.length, i + 4 + n)));
				i += 7 + n;
			} else if (d[i] == 'S' && new String(d, i, d.length - i).startsWith("SWIFI_set_remote_mode(")) {
				String line = new String(d, i, d.length - i);
				remote = line.substring(line.indexOf('(') + 1, line.indexOf(')'));
				i = d.length;
			} else {
				i++;
			}
		}
	}

	private synchronized void command(Socket s, byte[] c) throws IOException {
		int a = c[2] & 0xFF, b = c[3] & 0xFF, ch = Math.min(a, 3);
		switch (c[0]) {
			case 'R':
				switch (c[1]) {
					case 'd':
						values(s);
						return;
					case 'y':
						put(s, frame(status()));
						return;
					case 't':
						put(s, frame(timer()));
						return;
					case 'u':
						put(s, frame(hours()));
						return;
					case 'l':
						put(s, frame(remaining()));
						return;
					case 'r':
						put(s, frame(running()));
						return;
					case 'o':
						put(s, new byte[]{'{', 'l', (byte) options[0], (byte) options[1], (byte) options[2]});
						return;
					case 'w':
						put(s, minutes());
						return;
					case 's':
						reset();
						return;
				}
				return;
			case 'M':
				mode = a;
				put(s, time());
				return;
			case 'P':
				if (c[1] == 'o') {
					on[ch] = b == 1;
					put(s, cmd('z', on[0] ? 1 : 0, on[1] ? 1 : 0, on[2] ? 1 : 0, on[3] ? 1 : 0));
				} else {
					put(s, frame(pumps()));
					put(s, frame(pumps()));
				}
				return;
			case 'O':
				rest[ch] = Math.max(0, rest[ch] - (c[1] == 'd' ? 5 : c[1] == 'm' ? ml[ch][0] * 100 + ml[ch][1] : 200));
				drops += c[1] == 'd' ? 1 : 0;
				put(s, frame(remaining()));
				return;
			case 'C':
				calibrating = ch;
				if (c[1] == 'm') {
					cal[ch] = b * 100 + (c[4] & 0xFF);
					calibrating = -1;
					if (newer) {
						put(s, cmd('e', cal[ch] / 100, cal[ch] % 100, ch, 0));
					}
				}
				return;
			case 'L':
				options[c[1] == 'w' ? 0 : 1] = a;
				return;
			case 'D':
				for (int i = 0; i < 4; i++) {
					if (c[1] == 's') {
						freq[i] = c[2 + i] & 0xFF;
					}
					days[i] = c[1] == 's' ? Math.min(days[i], freq[i]) : 0;
				}
				put(s, days());
				return;
			case 't':
				setClock(c[1], a);
				put(s, time());
				return;
			case 'S':
			case 's':
				for (int i = 0; i < 4; i++) {
					int v = c[1 + i] & 0xFF;
					dose[i] = c[0] == 'S' ? v * 100 + dose[i] % 100 : dose[i] / 100 * 100 + v;
				}
				put(s, doses(c[0]));
				return;
			case 'm':
				ml[c[1]][0] = a;
				ml[c[1]][1] = b;
				put(s, cmd('m', c[1], a, b, 0));
				return;
			case 'w':
				for (int i = 0; i < 4; i++) {
					minute[i] = c[2 + i] & 0xFF;
				}
				put(s, minutes());
		}
	}

	private synchronized void onFrame(Socket s, byte[] p) throws IOException {
		if (p.length < 3) {
			return;
		}
		String code = new String(p, 0, 3);
		int n = p.length - 3;
		switch (code) {
			case "SDT":
				for (int c = 0; n >= 100 && c < 4; c++) {
					System.arraycopy(p, 4 + c * 25, table[p[3 + c * 25]], 0, 24);
				}
				put(s, frame(timer()));
				return;
			case "PUP":
				put(s, frame(pumps()));
				return;
			case "MIS":
				if (n == 0) {
					put(s, frame(cat("MIS", micro)));
				} else {
					System.arraycopy(p, 3, micro, 0, micro.length);
				}
				return;
			case "DVL":
				for (int c = 0; c < 4; c++) {
					dose[c] = ((p[3 + c] & 0xFF) * 250 + (p[7 + c] & 0xFF)) * 100 + (p[11 + c] & 0xFF);
				}
				put(s, frame(doseFrame()));
				return;
			case "LET":
				for (int c = 0; c < 4; c++) {
					rest[c] = (p[3 + 3 * c] & 0xFF) * 10000 + (p[4 + 3 * c] & 0xFF) * 100 + (p[5 + 3 * c] & 0xFF);
				}
				put(s, frame(remaining()));
				return;
			case "RUV":
				interval = p[3] * 100 + p[4];
				drip = ((p[7] & 0xFF) * 250 + (p[8] & 0xFF)) * 100 + p[9];
				put(s, frame(running()));
				return;
			case "TSI":
				setClock(p[3], p[4]);
				put(s, time());
				return;
			case "SAT":
				for (int i = 0; i < 9; i++) {
					options[i] = p[3 + i] & 0xFF;
				}
				return;
			case "CLR":
				recordsFrom = now() / 60;
				put(s, frame(hours()));
		}
	}

	private void reset() {
		mode = 1;
		interval = drip = 0;
		Arrays.fill(on, false);
		Arrays.fill(dose, 0);
		Arrays.fill(options, 0);
		Arrays.fill(freq, 1);
		Arrays.fill(days, 0);
		for (int c = 0; c < 4; c++) {
			Arrays.fill(table[c], (byte) 0);
			ml[c][0] = ml[c][1] = 0;
		}
	}

	private void values(Socket s) throws IOException {
		byte[] out = cat("", cmd('z', on[0] ? 1 : 0, on[1] ? 1 : 0, on[2] ? 1 : 0, on[3] ? 1 : 0), minutes());
		for (int c = 0; c < 4; c++) {
			out = cat("", out, cmd('m', c, ml[c][0], ml[c][1], 0));
		}
		if (fw <= 5) {
			out = cat("", doses('S'), doses('s'), out);
		}
		put(s, cat("", out, newer ? days() : new byte[0], time()));
		if (fw > 5) {
			put(s, frame(doseFrame()));
		}
	}

	private byte[] time() {
		int t = now(), count = mode == 2 ? untilNext() : drops;
		return cmd('t', t / 60, t % 60, 0, mode, count / 100, count % 100);
	}

	private int untilNext() {
		return interval == 0 ? 0 : interval - now() % interval;
	}

	private byte[] doses(int letter) {
		byte[] b = cmd(letter, 0, 0, 0, 0);
		for (int c = 0; c < 4; c++) {
			b[2 + c] = (byte) (letter == 'S' ? dose[c] / 100 : dose[c] % 100);
		}
		return b;
	}

	private byte[] minutes() {
		return cmd('w', 't', minute[0], minute[1], minute[2], minute[3]);
	}

	private byte[] days() {
		return cmd('D', freq[0], freq[1], freq[2], freq[3], days[0], days[1], days[2], days[3]);
	}

	private byte[] timer() {
		byte[] p = body("SDT", 107);
		for (int c = 0; c < 4; c++) {
			p[3 + c * 25] = (byte) c;
			System.arraycopy(table[c], 0, p, 4 + c * 25, 24);
			for (byte f : table[c]) {
				p[103 + c] += f;
			}
		}
		return p;
	}

	/** Per hour and channel: 1 = dosed today (a set hour already passed since the records were cleared). */
	private byte[] hours() {
		byte[] p = body("SDD", 103);
		for (int c = 0; c < 4; c++) {
			p[3 + c * 25] = (byte) c;
			for (int h = 0; h < 24; h++) {
				p[4 + c * 25 + h] = (byte) (table[c][h] == 1 && h >= recordsFrom && h < now() / 60 ? 1 : 0);
			}
		}
		return p;
	}

	private byte[] doseFrame() {
		byte[] p = body("DVL", 15);
		for (int c = 0; c < 4; c++) {
			p[3 + c] = (byte) (dose[c] / 100 / 250);
			p[7 + c] = (byte) (dose[c] / 100 % 250);
			p[11 + c] = (byte) (dose[c] % 100);
		}
		return p;
	}

	private byte[] remaining() {
		byte[] p = body("LET", 15);
		for (int c = 0; c < 4; c++) {
			p[3 + 3 * c] = (byte) (rest[c] / 10000);
			p[4 + 3 * c] = (byte) (rest[c] / 100 % 100);
			p[5 + 3 * c] = (byte) (rest[c] % 100);
		}
		return p;
	}

	private byte[] running() {
		int next = untilNext();
		return cat("RUV", new byte[]{(byte) (interval / 100), (byte) (interval % 100), (byte) (next / 100),
				(byte) (next % 100), (byte) (drip / 100 / 250), (byte) (drip / 100 % 250), (byte) (drip % 100)});
	}

	private byte[] status() {
		byte[] p = body("SYT", 59);
		int t = now();
		p[3] = (byte) (t / 60);
		p[4] = (byte) (t % 60);
		p[5] = (byte) mode;
		p[6] = (byte) (drops / 100);
		p[7] = (byte) (drops % 100);
		byte[] d = doseFrame();
		System.arraycopy(d, 3, p, 20, 12);
		for (int c = 0; c < 4; c++) {
			p[44 + c] = (byte) (on[c] ? 1 : 0);
			p[55 + c] = (byte) options[5 + c];
		}
		p[54] = (byte) options[4];
		return p;
	}

	/** Pump self-check: per channel the calibrated ml, a healthy motor (1) and the switch. */
	private byte[] pumps() {
		byte[] p = body("PUP", 20);
		for (int c = 0; c < 4; c++) {
			p[4 + 2 * c] = (byte) (cal[c] / 100);
			p[5 + 2 * c] = (byte) (cal[c] % 100);
			p[12 + c] = 1;
			p[16 + c] = (byte) (on[c] ? 1 : 0);
		}
		return p;
	}

	private static byte[] body(String code, int n) {
		byte[] p = new byte[n];
		System.arraycopy(code.getBytes(), 0, p, 0, 3);
		return p;
	}

	private static byte[] cmd(int letter, int... v) {
		byte[] b = new byte[2 + v.length];
		b[0] = '{';
		b[1] = (byte) letter;
		for (int i = 0; i < v.length; i++) {
			b[2 + i] = (byte) v[i];
		}
		return b;
	}

	private static byte[] cat(String head, byte[]... parts) {
		byte[] out = head.getBytes();
		for (byte[] p : parts) {
			byte[] n = Arrays.copyOf(out, out.length + p.length);
			System.arraycopy(p, 0, n, out.length, p.length);
			out = n;
		}
		return out;
	}

	private void put(Socket s, byte[] b) throws IOException {
		if (muted.contains(s)) {
			return;
		}
		send(s, b);
		try {
			Thread.sleep(b[0] == 1 ? 250 : 0);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
