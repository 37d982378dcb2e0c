// Stand-in for one aquarium device on the LAN (not the product): a TCP server on its own loopback
// address 127.0.0.N:8080 that answers the app's CHKI probe with its id and type. Every kind also joins a
// home Wi-Fi: SWIFI_wifi_scan() is answered with the networks it sees, as "+CWLAP:(3,"ssid",rssi)" lines
// (then the link closes) or, on a BW16 module, as a "WIN" frame (count, then length and name each);
// SWIFI_set_wifi_sta("ssid","key") and the BW16 frame "JRH" 0E (server 14, port 4, length and ssid,
// length and key) join a network it sees. Firmware updates run in UpdateSession. Device kinds that have
// screens extend it with their own commands and status frames.
package peers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DevicePeer {

	/** Every frame the app sends starts with this header and ends with this tail. */
	public static final byte[] HEAD = {1, (byte) 0xFE, 0x68};
	public static final byte[] TAIL = {0x67, (byte) 0xFD, 2};

	public final String ip;
	public final byte[] id;
	public final int[] type;
	private ServerSocket server;
	protected final List<Socket> clients = new CopyOnWriteArrayList<>();
	/** Wi-Fi: the networks in reach, the one joined and its key, the cloud server and port the BW16 frame set. */
	public final List<String> networks = new CopyOnWriteArrayList<>(Arrays.asList("ReefNet", "Guest"));
	public volatile String sta = "", staKey = "", cloud = "";
	protected boolean bw16;
	/** Firmware: the image the last update installed (header, then data blocks), its name, the blocks refused. */
	public volatile byte[] firmware;
	public volatile String firmwareName;
	public volatile int refused;
	private final Map<Socket, UpdateSession> updates = new ConcurrentHashMap<>();

	/** type = [family, kind, variant, version]; a 7-byte id is answered with marker 7, a 12-byte id with marker 8. */
	public DevicePeer(int host, byte[] id, int... type) {
		this.ip = "127.0.0." + host;
		this.id = id;
		this.type = type;
	}

	/** The id as the app shows and stores it: lower-case hex. */
	public String hexId() {
		StringBuilder sb = new StringBuilder();
		for (byte b : id) {
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}

	public synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName(ip), 8080));
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					clients.add(socket);
					Thread reader = new Thread(() -> serve(socket), "peer-" + ip);
					reader.setDaemon(true);
					reader.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "peer-accept-" + ip);
		accept.setDaemon(true);
		accept.start();
	}

	private void serve(Socket socket) {
		byte[] buf = new byte[4096];
		try (InputStream in = socket.getInputStream()) {
			int n;
			while ((n = in.read(buf)) > 0) {
				byte[] data = new byte[n];
				System.arraycopy(buf, 0, data, 0, n);
				onBytes(socket, data);
			}
		} catch (IOException ignored) {
			// the app closed the link
		} finally {
			clients.remove(socket);
			updates.remove(socket);
		}
	}

	/** Handles what the app sent on one link; kinds with screens override this and call super for the probe, Wi-Fi and update. */
	protected void onBytes(Socket socket, byte[] data) throws IOException {
		if (indexOf(data, "CHKI".getBytes()) >= 0) {
			send(socket, identity());
		}
		String text = new String(data, "ISO-8859-1");
		Matcher join = Pattern.compile("SWIFI_set_wifi_sta\\(\"(.*)\",\"(.*)\"\\)").matcher(text);
		int j = indexOf(data, new byte[] {'J', 'R', 'H', 0x0E});
		if (text.startsWith("SWIFI_wifi_scan()")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.writeBytes(bw16 ? new byte[] {'W', 'I', 'N', (byte) networks.size()} : new byte[0]);
			for (String n : networks) {
				out.writeBytes((bw16 ? (char) n.length() + n : "+CWLAP:(3,\"" + n + "\",-50)\n").getBytes("ISO-8859-1"));
			}
			send(socket, bw16 ? frame(out.toByteArray()) : out.toByteArray());
			if (!bw16) {
				socket.close();
				return;
			}
		} else if (join.find()) {
			join(join.group(1), join.group(2));
			socket.close();
			return;
		} else if (j >= 0 && j + 24 <= data.length) {
			int n = data[j + 22], k = data[j + 23 + n];
			cloud = text.substring(j + 4, j + 18) + "," + text.substring(j + 18, j + 22);
			join(text.substring(j + 23, j + 23 + n), text.substring(j + 24 + n, j + 24 + n + k));
		}
		byte[] reply = updates.computeIfAbsent(socket, s -> new UpdateSession(this)).onBytes(data);
		if (reply.length > 0) {
			send(socket, reply);
		}
	}

	private void join(String ssid, String key) {
		if (networks.contains(ssid)) {
			sta = ssid;
			staKey = key;
		}
	}

	/** The probe reply: header, "ID", marker, id bytes, type bytes, padding to the 19 bytes the scanner reads, tail. */
	protected byte[] identity() {
		byte[] body = new byte[19];
		body[0] = 'I';
		body[1] = 'D';
		body[2] = (byte) (id.length == 12 ? 8 : 7);
		System.arraycopy(id, 0, body, 3, id.length);
		for (int i = 0; i < 4; i++) {
			body[3 + id.length + i] = (byte) type[i];
		}
		return frame(body);
	}

	/** Wraps a payload as header, length, payload, tail. */
	public static byte[] frame(byte[] payload) {
		byte[] out = new byte[HEAD.length + 1 + payload.length + TAIL.length];
		System.arraycopy(HEAD, 0, out, 0, HEAD.length);
		out[HEAD.length] = (byte) payload.length;
		System.arraycopy(payload, 0, out, HEAD.length + 1, payload.length);
		System.arraycopy(TAIL, 0, out, out.length - TAIL.length, TAIL.length);
		return out;
	}

	protected static void send(Socket socket, byte[] data) throws IOException {
		OutputStream out = socket.getOutputStream();
		synchronized (socket) {
			out.write(data);
			out.flush();
		}
	}

	public static int indexOf(byte[] data, byte[] what) {
		outer:
		for (int i = 0; i + what.length <= data.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
