// Stand-in for the KH tester (kind 10) and the KMC tester (kind 11, KH/Mg/Ca) on the LAN (not the
// product): it keeps the tester's clock, test mode and step, each channel's results (value, raw reading
// and time, newest first), the hourly test schedule, safety ranges, test parameters, the service panel
// and the last titration curves; it applies each command the app sends to that state and answers with
// the frames SKH's TcpClient parses, built from it, on a TCP link or on the BLE stand-in's link. Bytes it
// does not know go to DevicePeer (Wi-Fi on a BW16 module, firmware update).
package peers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class KhTesterPeer extends DevicePeer {

	// Command table (frame payloads). "CHK"+x asks for a frame (a 5th byte names the part):
	// CHKI ID, CHKS SKH status, CHKH SSH panel, CHKT TES parameters, CHKD DKM schedule, CHKR CMR results,
	// CHKr CMr raw log (part = channel), CHKM CMM curves (part = curve). Commands, answered with SKH:
	// TSI h m s day month yy cc dow (clock), TST ch (test once, ch 1 KH 2 Mg 3 Ca), STP (stop), WSH (wash),
	// DRN (drain), CALV ch hi lo (calibrate the last result), DRP n (drop, 0 manual 1 auto), RST (restart),
	// RFL (clear the stored results), DKM + 3x24 (schedule), SAF + 6x(hi lo) + link (safety ranges),
	// TES + 31 (parameters); MAN item value (service panel, answered with SSH): item 0 mode, 1..17
	// switches, 18..20 drop/in/out speed, 21..22 save. Packet -{Rs......:Rs......} resets the settings;
	// text SWIFI_set_remote_mode(host,port,1) sets the remote server.
	public static final int[] STAGES = {1, 9, 10, 20};
	public static final long RUN_MS = 2000;

	public long clockOffset;
	public int step, error, runChannel, washes, drains, boots, link;
	long runStart;
	public final int[] tank = {800, 1350, 420};
	public final int[] calib = new int[3];
	public final int[] drops = new int[2];
	/** Per channel: records {value, raw, month, day, hour, minute}, newest first. */
	@SuppressWarnings("unchecked")
	public final List<int[]>[] results = new List[]{new ArrayList<>(), new ArrayList<>(), new ArrayList<>()};
	public final byte[][] schedule = new byte[3][24];
	public final int[] safety = new int[6];
	public final byte[] params = new byte[31];
	public int[] panel = new int[23];
	public int[] savedPanel = new int[23];
	public int[][] curves = new int[3][0];
	public int marker;
	public String remote = "";

	public KhTesterPeer(int host, byte[] id, int... type) {
		super(host, id, type);
		bw16 = true;
		Calendar start = Calendar.getInstance();
		start.set(2025, 0, 1, 8, 0, 0);
		clockOffset = start.getTimeInMillis() - System.currentTimeMillis();
		defaults();
		for (int c = 0; c < 3; c++) {
			for (int k = 6; k > 0; k--) {
				record(c, tank[c] + 10 * k, -k * 4);
			}
		}
		curves(0, tank[0]);
	}

	/** The settings a reset ('R','s') restores. */
	public synchronized void defaults() {
		int[] ranges = {700, 1200, 1200, 1500, 380, 480};
		System.arraycopy(ranges, 0, safety, 0, 6);
		link = 0;
		byte[] p = {30, 30, 30, 2, 60, 20, 3, 5, 5, 5, 10, 10, 10, 15, 2, 1, 1, 1, 0, 50, 50, 50, 50, 0, 90, 5, 5, 5, 5, 1, 20};
		System.arraycopy(p, 0, params, 0, p.length);
		for (byte[] group : schedule) {
			java.util.Arrays.fill(group, (byte) 0);
		}
		schedule[0][8] = schedule[0][20] = schedule[1][9] = schedule[2][9] = 1;
		panel = new int[23];
	}

	public synchronized Calendar clock() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis() + clockOffset);
		return c;
	}

	private void record(int c, int raw, int hours) {
		Calendar t = clock();
		t.add(Calendar.HOUR_OF_DAY, hours);
		results[c].add(0, new int[]{raw + calib[c], raw, t.get(Calendar.MONTH) + 1, t.get(Calendar.DAY_OF_MONTH),
				t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE)});
		if (results[c].size() > 30) {
			results[c].remove(30);
		}
	}

	/** The titration of one test: the colour reading drops at the end point, one sample per drop. */
	private void curves(int c, int raw) {
		int n = Math.min(99, raw / 20 + 1);
		marker = n - 4;
		curves = new int[3][n];
		for (int i = 0; i < n; i++) {
			curves[0][i] = i < marker ? 3000 - i * 5 : 1200 - i * 5;
			curves[1][i] = i * 3000 / n;
			curves[2][i] = 2000 + c * 100;
		}
	}

	/** Moves a running test on by the time it has run; at its end the result goes into the history. */
	public synchronized void advance() {
		if (step == 0 || step == 99) {
			return;
		}
		long run = System.currentTimeMillis() - runStart;
		if (run < RUN_MS) {
			step = STAGES[(int) (run * STAGES.length / RUN_MS)];
			return;
		}
		record(runChannel, tank[runChannel], 0);
		curves(runChannel, tank[runChannel]);
		tank[runChannel] -= 5;
		step = 0;
	}

	@Override
	protected void onBytes(Socket socket, byte[] data) throws IOException {
		byte[] out = reply(data);
		if (out.length > 0) {
			send(socket, out);
		} else {
			super.onBytes(socket, data);
		}
	}

	/** Applies every frame, packet and text command in the bytes; returns the frames it answers with. */
	public synchronized byte[] reply(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i + 7 <= data.length; i++) {
			int len = data[i + 3] & 0xFF;
			if (data[i] == 1 && data[i + 1] == (byte) 0xFE && data[i + 2] == 0x68 && i + 4 + len <= data.length) {
				byte[] p = new byte[len];
				System.arraycopy(data, i + 4, p, 0, len);
				out.writeBytes(command(p));
				i += len + 6;
			} else if (data[i] == '-' && data[i + 1] == '{' && i + 20 <= data.length && data[i + 19] == '}') {
				if (data[i + 2] == 'R' && data[i + 3] == 's') {
					defaults();
					out.writeBytes(status());
				}
				i += 19;
			}
		}
		String text = new String(data);
		int at = text.indexOf("SWIFI_set_remote_mode(");
		if (at >= 0 && text.indexOf(')', at) > 0) {
			remote = text.substring(at + 22, text.indexOf(')', at));
		}
		return out.toByteArray();
	}

	private byte[] command(byte[] p) {
		String tag = new String(p, 0, Math.min(p.length, 3));
		int part = p.length > 4 ? p[4] : 1;
		if (p.length >= 4 && tag.equals("CHK")) {
			switch (p[3]) {
				case 'I': return identity();
				case 'H': return panelFrame();
				case 'T': return frame(tagged("TES", params, 34));
				case 'D': return schedule();
				case 'R': return records(part);
				case 'r': return log(part);
				case 'M': return curve(part);
				default: return status();
			}
		}
		switch (tag) {
			case "TSI":
				Calendar c = Calendar.getInstance();
				c.set(p[9] * 100 + p[8], p[7] - 1, p[6], p[3], p[4], p[5]);
				clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
				break;
			case "TST":
				advance();
				if (step == 0 && p[3] >= 1 && p[3] <= 3) {
					runChannel = p[3] - 1;
					error = params[runChannel] == 0 ? 81 : 0;
					step = error > 0 ? 99 : 1;
					runStart = System.currentTimeMillis();
				}
				break;
			case "STP": step = 0; error = 0; break;
			case "WSH": washes++; break;
			case "DRN": drains++; break;
			case "DRP": drops[p[3]]++; break;
			case "RST": boots++; step = 0; break;
			case "RFL": for (List<int[]> r : results) { r.clear(); } break;
			case "CAL":
				List<int[]> r = results[p[4] - 1];
				if (!r.isEmpty()) {
					int value = p[5] * 100 + p[6];
					calib[p[4] - 1] += value - r.get(0)[0];
					r.get(0)[0] = value;
				}
				break;
			case "DKM":
				for (int g = 0; g < 72; g++) {
					schedule[g / 24][g % 24] = p[3 + g];
				}
				break;
			case "SAF":
				for (int k = 0; k < 6; k++) {
					safety[k] = (p[3 + 2 * k] & 0xFF) * 100 + (p[4 + 2 * k] & 0xFF);
				}
				link = p[15];
				break;
			case "TES": System.arraycopy(p, 3, params, 0, 31); break;
			case "MAN":
				panel[p[3]] = p[4] & 0xFF;
				if (p[3] >= 21) {
					savedPanel = panel.clone();
				}
				return panelFrame();
			default: return new byte[0];
		}
		return status();
	}

	private static byte[] tagged(String tag, byte[] body, int size) {
		byte[] b = new byte[size];
		System.arraycopy(tag.getBytes(), 0, b, 0, 3);
		System.arraycopy(body, 0, b, 3, Math.min(body.length, size - 3));
		return b;
	}

	private static void put(byte[] b, int at, int[] rec, int field) {
		b[at] = (byte) (rec[field] / 100);
		b[at + 1] = (byte) (rec[field] % 100);
		for (int k = 2; k < 6; k++) {
			b[at + k] = (byte) rec[k];
		}
	}

	private int[] result(int c, int k) {
		return k < results[c].size() ? results[c].get(k) : new int[6];
	}

	/** "SKH": clock, last result per channel, mode, step, safety ranges, error, Mg/Ca link, counts. */
	public synchronized byte[] status() {
		advance();
		byte[] b = tagged("SKH", new byte[0], 100);
		Calendar t = clock();
		int[] time = {t.get(Calendar.YEAR) / 100, t.get(Calendar.YEAR) % 100, t.get(Calendar.MONTH) + 1,
				t.get(Calendar.DAY_OF_MONTH), t.get(Calendar.DAY_OF_WEEK), t.get(Calendar.HOUR_OF_DAY),
				t.get(Calendar.MINUTE), t.get(Calendar.SECOND)};
		for (int k = 0; k < 8; k++) {
			b[3 + k] = (byte) time[k];
		}
		for (int c = 0; c < 3; c++) {
			put(b, 11 + c * 6, result(c, 0), 0);
			b[73 + 2 * c] = (byte) results[c].size();
		}
		b[29] = (byte) panel[0];
		b[30] = (byte) step;
		for (int k = 0; k < 6; k++) {
			b[58 + 2 * k] = (byte) (safety[k] / 100);
			b[59 + 2 * k] = (byte) (safety[k] % 100);
		}
		b[70] = (byte) error;
		b[71] = (byte) link;
		return frame(b);
	}

	/** "SSH": mode, speeds, shake switch, step and the number of curve samples. */
	public synchronized byte[] panelFrame() {
		advance();
		byte[] b = tagged("SSH", new byte[0], 90);
		b[8] = (byte) panel[0];
		b[12] = (byte) panel[20];
		b[13] = (byte) panel[19];
		b[15] = (byte) panel[18];
		b[16] = (byte) panel[17];
		b[27] = (byte) step;
		b[40] = (byte) ((curves[0].length - 1) / 100);
		b[41] = (byte) ((curves[0].length - 1) % 100);
		return frame(b);
	}

	/** "DKM": per group the number of test hours, then its 24 hours. */
	public synchronized byte[] schedule() {
		byte[] b = tagged("DKM", new byte[0], 78);
		for (int g = 0; g < 3; g++) {
			for (int h = 0; h < 24; h++) {
				b[4 + 25 * g + h] = schedule[g][h];
				b[3 + 25 * g] += schedule[g][h];
			}
		}
		return frame(b);
	}

	/** "CMR" part n: results 10(n-1).. of the three channels, value and time. */
	public synchronized byte[] records(int part) {
		byte[] b = tagged("CMR", new byte[]{(byte) part}, 184);
		for (int k = 0; k < 10; k++) {
			for (int c = 0; c < 3; c++) {
				put(b, 4 + c * 6 + k * 18, result(c, (part - 1) * 10 + k), 0);
			}
		}
		return frame(b);
	}

	/** "CMr" part n: the raw readings of channel n with their times. */
	public synchronized byte[] log(int part) {
		byte[] b = tagged("CMr", new byte[]{(byte) part}, 184);
		for (int k = 0; k < 30; k++) {
			put(b, 4 + k * 6, result(Math.max(0, Math.min(2, part - 1)), k), 1);
		}
		return frame(b);
	}

	/** "CMM" part n: curve n of the last test, sample count, end point marker, samples x2 newest first. */
	public synchronized byte[] curve(int part) {
		int[] s = curves[Math.max(0, Math.min(2, part - 1))];
		byte[] b = tagged("CMM", new byte[]{(byte) part, (byte) ((s.length - 1) / 100), (byte) ((s.length - 1) % 100),
				(byte) (marker / 100), (byte) (marker % 100)}, 8 + 2 * s.length);
		for (int i = 0; i < s.length; i++) {
			b[8 + 2 * i] = (byte) (s[s.length - 1 - i] * 2 / 100);
			b[9 + 2 * i] = (byte) (s[s.length - 1 - i] * 2 % 100);
		}
		return frame(b);
	}
}
