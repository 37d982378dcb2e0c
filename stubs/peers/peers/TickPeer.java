// Base of the stand-ins for devices that push their status (not a product): it reads what the app sends
// (frames 01 FE 68 len payload 67 FD 02, 20-byte packets "-{" 8 bytes ":" 8 bytes "}", text lines), and sends
// the status frame built from its state on the connect frame CHKS 00 and then every period (a second unless a
// device sets its own) on every link that has stayed open since the last push, but the launcher's probes.
// Text: SWIFI_set_remote_mode(server,port,1) and SWIFI_set_ap_mode(n) are kept.
package peers;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class TickPeer extends DevicePeer {

	public volatile String remote;
	public volatile int apMode;
	/** Milliseconds between pushes. */
	protected int period = 1000;
	private final Set<Socket> probes = ConcurrentHashMap.newKeySet(), seen = ConcurrentHashMap.newKeySet();
	private Thread ticker;

	protected TickPeer(int host, byte[] id, int... type) {
		super(host, id, type);
	}

	@Override
	public synchronized void start() throws IOException {
		super.start();
		if (ticker == null) {
			ticker = new Thread(() -> {
				while (true) {
					try {
						Thread.sleep(period);
					} catch (InterruptedException e) {
						return;
					}
					synchronized (TickPeer.this) {
						tick();
					}
					seen.retainAll(clients);
					for (Socket s : clients) {
						if (!seen.add(s) && !probes.contains(s)) {
							push(s);
						}
					}
				}
			}, "peer-tick-" + ip);
			ticker.setDaemon(true);
			ticker.start();
		}
	}

	/** The status frame's payload, from the state. */
	protected abstract byte[] status();

	/** One second of the device's own work. */
	protected void tick() {
	}

	protected abstract void frame(Socket s, String tag, byte[] p) throws IOException;

	protected void packet(Socket s, byte c0, byte c1, byte[] p) throws IOException {
	}

	protected void push(Socket s) {
		try {
			byte[] f;
			synchronized (this) {
				f = frame(status());
			}
			send(s, f);
		} catch (IOException e) {
			// that link has closed
		}
	}

	@Override
	protected void onBytes(Socket s, byte[] d) throws IOException {
		super.onBytes(s, d);
		String t = new String(d, StandardCharsets.ISO_8859_1);
		if (t.contains("CHKI") || t.contains("HEA")) {
			probes.add(s);
			return;
		} else if (t.startsWith("SWIFI_set_remote_mode(")) {
			remote = t.substring(22, t.indexOf(')'));
		} else if (t.startsWith("SWIFI_set_ap_mode(")) {
			apMode = t.charAt(18) - '0';
		}
		for (int i = 0; i + 3 < d.length;) {
			if (d[i] == 1 && d[i + 1] == (byte) 0xFE && d[i + 2] == 0x68) {
				int n = d[i + 3] & 0xFF;
				byte[] p = Arrays.copyOfRange(d, i + 4, Math.min(d.length, i + 4 + n));
				String tag = new String(p, 0, Math.min(3, p.length), StandardCharsets.ISO_8859_1);
				synchronized (this) {
					if (tag.equals("CHK") && p.length > 3 && p[3] == 'S') {
						push(s);
					} else {
						frame(s, tag, p);
					}
				}
				i += n + 7;
			} else if (d[i] == '-' && d[i + 1] == '{' && i + 20 <= d.length) {
				synchronized (this) {
					packet(s, d[i + 2], d[i + 3], Arrays.copyOfRange(d, i + 2, i + 10));
				}
				i += 20;
			} else {
				i++;
			}
		}
	}

	protected static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			b[i] = (byte) v[i];
		}
		return b;
	}
}
