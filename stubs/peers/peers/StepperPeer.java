// Stand-in for the stepper dosing pump (kind 8; not the product): keeps the pump's state, applies the
// commands that StepperMotor sends and answers each with a "SYS" status frame built from that state.
// Command table (frames are 01 FE 68 len payload 67 FD 02, packets are "-{" 8 bytes ":" 8 bytes "}"):
//   frame CHKS 00: status; SPM 00 H L h l div: timer count (H*100+L)*1000+h*100+l and divider (div 0 = stop);
//   DSI 01 a b c: dose a*100+b.c ml; ADI w w f ih im nh nm 00: interval plan (next run 0:00 = run now);
//   CAL 00 0A 00 00 00: dispense 10 ml for calibration; CAL 01 0A a b c: 10 ml measured as a*100+b.c ml;
//   KKM 01 ...: driver settings, [17] power, [18] mode.
//   packet 'c' 'z': connect; all zero: keep-alive; 'm' m: page mode (0 manual, 1 running, 2 calibration,
//   3 interval); 'd' d: direction; 'a' f: use control; 'R' 's': calibration reset.
//   text SWIFI_set_remote_mode(server,port,1): remote server.
package peers;

import java.io.IOException;
import java.net.Socket;

public class StepperPeer extends DevicePeer {

	public static final int PPU = 1000;
	/** Page mode, direction, microstep divider (0 = stopped), timer count, pulses, pulses per 10 ml. */
	public volatile int mode, dir, div, count, pulses, ppu;
	/** Dose in hundredths of ml, interval and time to next run in minutes. */
	public volatile int dose, interval, next, control, ntc, power, driverMode;
	public volatile String remote;
	/** While set the pump sends nothing (the link has gone quiet). */
	public volatile boolean silent;
	/** The link the last command came on. */
	public volatile Socket link;

	public StepperPeer(int host, byte[] id, int... type) {
		super(host, id, type);
		reset();
	}

	/** Factory state: manual page, 10.0 rpm, 5 ml every 2 h, next run in 1:30. */
	public void reset() {
		mode = dir = pulses = control = driverMode = 0;
		div = 16;
		count = 1875;
		ppu = PPU;
		dose = 500;
		interval = 120;
		next = 90;
		ntc = 512;
		power = 0x19;
		remote = null;
		silent = false;
	}

	@Override
	protected void onBytes(Socket socket, byte[] d) throws IOException {
		super.onBytes(socket, d);
		boolean known = false;
		for (int i = 0; i < d.length;) {
			int n = d.length - i;
			if (n >= 7 && d[i] == 1 && d[i + 1] == (byte) 0xFE && d[i + 2] == 0x68) {
				int len = d[i + 3] & 0xFF;
				byte[] p = new byte[Math.min(len, n - 4)];
				System.arraycopy(d, i + 4, p, 0, p.length);
				known |= frame(new String(p, 0, Math.min(3, p.length), "ISO-8859-1"), p);
				i += len + 7;
			} else if (n >= 20 && d[i] == '-' && d[i + 1] == '{') {
				known |= packet(d[i + 2], d[i + 3]);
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
			link = socket;
		}
		if (known && !silent) {
			send(socket, frame(sys()));
		}
	}

	private boolean frame(String c, byte[] p) {
		switch (c) {
			case "CHK":
				return p.length > 3 && p[3] == 'S';
			case "SPM":
				div = p[8];
				if (div != 0) {
					count = (p[4] * 100 + p[5]) * 1000 + p[6] * 100 + p[7];
				}
				return true;
			case "DSI":
				pulses = (p[4] * 10000 + p[5] * 100 + p[6]) * ppu / 1000;
				return true;
			case "ADI":
				dose = p[3] * 10000 + p[4] * 100 + p[5];
				interval = p[6] * 60 + p[7];
				next = p[8] * 60 + p[9];
				if (next == 0) {
					pulses = dose * ppu / 1000;
					next = interval;
				}
				return true;
			case "CAL":
				if (p[3] == 0) {
					pulses = p[4] * ppu / 10;
				} else {
					ppu = ppu * p[4] * 100 / (p[5] * 10000 + p[6] * 100 + p[7]);
				}
				return true;
			case "KKM":
				power = p[17];
				driverMode = p[18];
				return true;
			default:
				return false;
		}
	}

	private boolean packet(byte c, byte v) {
		switch (c) {
			case 'm':
				mode = v;
				break;
			case 'd':
				dir = v;
				break;
			case 'a':
				control = v;
				break;
			case 'R':
				ppu = PPU;
				break;
			default:
				return c == 0 || c == 'c' && v == 'z';
		}
		return true;
	}

	/** The SYS status frame's payload, from the state. */
	public byte[] sys() {
		int th = count / 1000 - 1, u = count % 1000, r = div != 0 ? 1 : 0;
		int[] v = {'S', 'Y', 'S', mode, 0, dir, div, u / 100, u % 100, th / 100, th % 100, pulses / 1000000,
				pulses / 10000 % 100, pulses / 100 % 100, pulses % 100, ppu / 10000, ppu / 100 % 100, ppu % 100,
				dose / 10000, dose / 100 % 100, dose % 100, interval / 60, interval % 60, next / 60, next % 60, 0, 0,
				control, r, ntc / 100, ntc % 100, 0xEE, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xEF, power / 100,
				power % 100};
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			b[i] = (byte) v[i];
		}
		return b;
	}
}
