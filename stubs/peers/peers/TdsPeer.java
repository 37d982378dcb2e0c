// Stand-in for the TDS helper (kind 21; not the product): keeps its flow counts, flux, setpoints A/B/C,
// readings A/B/C, pump and stepper state; applies the commands tdsHelper sends; every second it sends each
// app link (not the launcher's probe) a "SYT" status frame built from that state. While the pump is on the
// count grows by flux/10 a second. Command table (frames 01 FE 68 len payload 67 FD 02, packets "-{" 8 bytes
// ":" 8 bytes "}"): frame CHKS 00 hello; FUN 01 f/100 f%100 flux f (x10) and run; TES A A B B C C 00 k
// setpoints and factor k; CLR 01 00 00 clear count; STP 01 00 00 stop the stepper; PUM p 00 00 pump on/off.
// Packets: 'c' 'z' hello, '_' status ack, 'R' 's' reset. Text SWIFI_set_remote_mode(server,port,1).
package peers;

import java.io.IOException;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TdsPeer extends DevicePeer {

	public volatile int count, start, flux, pump, running, factor, a, b, c, readA, readB, readC;
	public volatile String remote;
	/** The link the app last spoke on. */
	public volatile Socket link;
	private final Set<Socket> probes = ConcurrentHashMap.newKeySet(), seen = ConcurrentHashMap.newKeySet(),
			muted = ConcurrentHashMap.newKeySet();
	private Thread ticker;

	public TdsPeer(int host, byte[] id, int... type) {
		super(host, id, type);
		reset();
	}

	/** Factory state: count 1250 from 50, flux 2.5, pump off, setpoints 300/150/50, readings 120/35/8. */
	public synchronized void reset() {
		count = 1250;
		start = 50;
		flux = 25;
		pump = running = 0;
		factor = 5;
		a = 300;
		b = 150;
		c = 50;
		readA = 120;
		readB = 35;
		readC = 8;
		remote = null;
	}

	/** The links open now stop hearing from the device; later links are served. */
	public void mute() {
		muted.addAll(clients);
	}

	@Override
	public synchronized void start() throws IOException {
		super.start();
		if (ticker == null) {
			ticker = new Thread(() -> {
				while (true) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
					count += pump == 1 ? flux / 10 : 0;
					for (Socket s : clients) {
						if (!seen.add(s) && !probes.contains(s) && !muted.contains(s)) {
							status(s);
						}
					}
				}
			}, "peer-tds-tick");
			ticker.setDaemon(true);
			ticker.start();
		}
	}

	@Override
	protected void onBytes(Socket s, byte[] d) throws IOException {
		super.onBytes(s, d);
		if (indexOf(d, "CHKI".getBytes()) >= 0) {
			probes.add(s);
			return;
		}
		String text = new String(d, "ISO-8859-1");
		if (text.startsWith("SWIFI_set_remote_mode(")) {
			remote = text.substring(22, text.indexOf(')'));
			return;
		}
		link = s;
		boolean answer = false;
		for (int i = 0; i < d.length;) {
			if (i + 4 <= d.length && d[i] == 1 && d[i + 1] == (byte) 0xFE && d[i + 2] == 0x68) {
				int n = d[i + 3] & 0xFF;
				byte[] p = new byte[Math.min(n, d.length - i - 4)];
				System.arraycopy(d, i + 4, p, 0, p.length);
				answer |= frame(new String(p, 0, Math.min(4, p.length), "ISO-8859-1"), p);
				i += n + 7;
			} else if (i + 20 <= d.length && d[i] == '-' && d[i + 1] == '{') {
				if (d[i + 2] == 'R' && d[i + 3] == 's') {
					reset();
				}
				answer |= d[i + 2] == 'c' && d[i + 3] == 'z';
				i += 20;
			} else {
				i++;
			}
		}
		if (answer && !muted.contains(s)) {
			status(s);
		}
	}

	private synchronized boolean frame(String code, byte[] p) {
		switch (code.substring(0, Math.min(3, code.length()))) {
			case "CHK":
				return code.equals("CHKS");
			case "FUN":
				flux = p[4] * 100 + p[5];
				running = 1;
				break;
			case "TES":
				a = p[3] * 100 + p[4];
				b = p[5] * 100 + p[6];
				c = p[7] * 100 + p[8];
				factor = p[10];
				break;
			case "CLR":
				start = count;
				break;
			case "STP":
				running = 0;
				break;
			case "PUM":
				pump = p[3];
				break;
		}
		return true;
	}

	private void status(Socket s) {
		try {
			send(s, frame(syt()));
		} catch (IOException e) {
			// that link has closed
		}
	}

	/** The SYT payload: [5] pump, [6] stepper running, [9..11] count, [12..14] count at clear, [15..16] flux,
	 *  [17..22] readings B, C, A, [36..41] setpoints A, B, C (base-100 digits). */
	public synchronized byte[] syt() {
		int[] v = {'S', 'Y', 'T', 0, 0, pump, running, 0, 0, count / 10000, count / 100 % 100, count % 100, start / 10000,
				start / 100 % 100, start % 100, flux / 100, flux % 100, readB / 100, readB % 100, readC / 100, readC % 100,
				readA / 100, readA % 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, a / 100, a % 100, b / 100, b % 100, c / 100,
				c % 100};
		byte[] out = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			out[i] = (byte) v[i];
		}
		return out;
	}
}
