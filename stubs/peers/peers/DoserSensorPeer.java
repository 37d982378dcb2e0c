// Stand-in for the doser sensor (kind 22; not the product): a five-channel logger with a clock, each
// channel's present value and a 24-hour table per channel. It pushes "SYS" (clock, values) and answers the
// table requests with "DRR" parts, all built from that state. Its Wi-Fi module's HTTP configuration API
// (port 80, Basic admin:admin) serves the old firmware's remote binding.
// Command table: frame CHKS 00: status; DRR 01 / DRR 02: table part 1 (ch1-3) / part 2 (ch4-5);
//   TSI h m s day month(0-11) yy cc: set the clock; packet 'c' 'z': connect; '_': SYS acknowledged;
//   'R' 's': reset (clears values and table); POST /goform/ser2netconfigAT "ver=?&remoteip=?": version
//   and server; "mode=client&remoteip=a&remoteport=p...": server a:p.
package peers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

public class DoserSensorPeer extends TickPeer {

	public final int[] values = new int[5];
	public final int[][] table = new int[24][5];
	public volatile int acks;
	/** The table requests taken, by part (1 and 2). */
	public final int[] tableRequests = new int[3];
	/** The HTTP status the Wi-Fi module answers an authorised request with. */
	public volatile int moduleStatus;
	private volatile LocalDateTime clock;
	private volatile long setAt;
	private HttpServer http;

	public DoserSensorPeer(int host, byte[] id, int... type) {
		super(host, id, type);
		reset();
	}

	/** Clock 03:04, values 1234, 2345, ... and a table of row*100+channel. */
	public synchronized void reset() {
		setClock(LocalDateTime.of(2024, 5, 1, 3, 4));
		for (int c = 0; c < 5; c++) {
			values[c] = 1111 * (c + 1) + 123;
			for (int h = 0; h < 24; h++) {
				table[h][c] = h * 100 + c + 1;
			}
		}
		acks = apMode = tableRequests[1] = tableRequests[2] = 0;
		moduleStatus = 200;
		remote = null;
	}

	public void setClock(LocalDateTime t) {
		clock = t;
		setAt = System.currentTimeMillis();
	}

	public LocalDateTime clock() {
		return clock.plusSeconds((System.currentTimeMillis() - setAt) / 1000);
	}

	@Override
	public synchronized void start() throws IOException {
		super.start();
		if (http == null) {
			http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(ip), 80), 0);
			http.createContext("/goform/ser2netconfigAT", ex -> {
				String form = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
						StandardCharsets.UTF_8);
				String answer = null;
				if ("Basic YWRtaW46YWRtaW4=".equals(ex.getRequestHeaders().getFirst("Authorization"))) {
					if (form.startsWith("ver=?")) {
						answer = String.format("ver=V%d.%02d&remoteip=%s", type[2], type[3], remote);
					} else if (form.startsWith("mode=client")) {
						remote = form.replaceAll(".*remoteip=([^&]*).*remoteport=([^&]*).*", "$1:$2");
						answer = "ok";
					}
				}
				byte[] b = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(answer == null ? 401 : moduleStatus, b.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(b);
				}
			});
			http.start();
		}
	}

	@Override
	protected byte[] status() {
		LocalDateTime t = clock();
		byte[] p = bytes('S', 'Y', 'S', t.getHour(), t.getMinute(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		for (int c = 0; c < 5; c++) {
			p[9 + 3 * c] = (byte) (values[c] / 10000);
			p[10 + 3 * c] = (byte) (values[c] / 100 % 100);
			p[11 + 3 * c] = (byte) (values[c] % 100);
		}
		return p;
	}

	@Override
	protected void frame(Socket s, String tag, byte[] p) throws IOException {
		if (tag.equals("TSI")) {
			setClock(LocalDateTime.of(p[8] + p[9] * 100, p[7] + 1, p[6], p[3], p[4], p[5]));
		} else if (tag.equals("DRR")) {
			int first = p[3] == 1 ? 0 : 3, n = 3 - first / 3;
			tableRequests[p[3]]++;
			byte[] r = new byte[4 + 48 * n];
			System.arraycopy(p, 0, r, 0, 4);
			for (int c = 0; c < n; c++) {
				for (int h = 0; h < 24; h++) {
					r[4 + 48 * c + 2 * h] = (byte) (table[h][first + c] / 100);
					r[5 + 48 * c + 2 * h] = (byte) (table[h][first + c] % 100);
				}
			}
			send(s, frame(r));
		}
	}

	@Override
	protected void packet(Socket s, byte c0, byte c1, byte[] p) {
		if (c0 == '_') {
			acks++;
		} else if (c0 == 'R' && c1 == 's') {
			for (int c = 0; c < 5; c++) {
				values[c] = 0;
				for (int h = 0; h < 24; h++) {
					table[h][c] = 0;
				}
			}
		}
	}
}
