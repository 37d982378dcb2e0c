// Stand-in base for the devices that push their status at their own pace (the lights; not a product):
// every half second each link of the app that has stayed open since the last push (not a CHKI probe, a
// SWIFI text link or a firmware update) gets the status frame built from the state; frames and "-{..:..}"
// packets the app sends go to frame(code, payload) and packet(bytes).
package peers;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class PushPeer extends DevicePeer {

	private final Set<Socket> seen = ConcurrentHashMap.newKeySet(), quiet = ConcurrentHashMap.newKeySet();
	private Thread ticker;

	protected PushPeer(int host, byte[] id, int... type) {
		super(host, id, type);
	}

	/** The status frame's payload, from the state. */
	public abstract byte[] sys();

	protected abstract void frame(String code, byte[] p);

	protected void packet(byte[] c) {
	}

	@Override
	public synchronized void start() throws IOException {
		super.start();
		if (ticker == null) {
			ticker = new Thread(() -> {
				while (true) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						return;
					}
					seen.retainAll(clients);
					quiet.retainAll(clients);
					for (Socket s : clients) {
						if (!seen.add(s) && !quiet.contains(s)) {
							try {
								send(s, frame(sys()));
							} catch (IOException e) {
								quiet.add(s);
							}
						}
					}
				}
			}, "peer-push-" + ip);
			ticker.setDaemon(true);
			ticker.start();
		}
	}

	@Override
	protected void onBytes(Socket socket, byte[] d) throws IOException {
		super.onBytes(socket, d);
		if (indexOf(d, "CHKI".getBytes()) >= 0 || indexOf(d, "SWIFI".getBytes()) >= 0 || indexOf(d, "HEA".getBytes()) >= 0) {
			quiet.add(socket);
		}
		synchronized (this) {
			for (int i = 0; i < d.length;) {
				if (i + 7 <= d.length && d[i] == 1 && d[i + 1] == (byte) 0xFE && d[i + 2] == 0x68) {
					int len = d[i + 3] & 0xFF;
					byte[] p = Arrays.copyOfRange(d, i + 4, Math.min(d.length, i + 4 + len));
					frame(new String(p, 0, Math.min(3, p.length), "ISO-8859-1"), p);
					i += len + 7;
				} else if (i + 20 <= d.length && d[i] == '-' && d[i + 1] == '{') {
					packet(Arrays.copyOfRange(d, i + 2, i + 10));
					i += 20;
				} else {
					i++;
				}
			}
		}
	}
}
