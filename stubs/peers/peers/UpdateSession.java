// Stand-in for a device's firmware-update mode (not the product), one per link of a DevicePeer. The app's
// heartbeat (frame "HEA") starts it: the device asks for the image block by block, "SSD" + index in base
// 100 + 13 bytes in a 07 FE 68 frame; index 10 is the 100-byte header (the image's name and data length in
// ASCII), 11.. the 168-byte chunks. A block (07 FE 68, length in base 100) must carry the index asked for,
// its length and, last, the 8-bit sum of the bytes before; any other is answered "ERR" and the update
// starts over. After the last chunk the device keeps the image and asks for chunks + 19, which the app
// takes as done. A heartbeat while a block is awaited repeats the request; after the end it gets "HEA" 0.
package peers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

final class UpdateSession {

	private final DevicePeer peer;
	private int next, chunks, size;
	private boolean done;
	private String name;
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	UpdateSession(DevicePeer peer) {
		this.peer = peer;
	}

	/** The frames the device answers the bytes of one read with. */
	byte[] onBytes(byte[] d) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i + 6 < d.length; i++) {
			if (d[i + 1] != (byte) 0xFE || d[i + 2] != 0x68) {
				continue;
			}
			int len = d[i + 3] * 100 + d[i + 4];
			if (d[i] == 1 && d[i + 4] == 'H' && d[i + 5] == 'E' && d[i + 6] == 'A') {
				out.writeBytes(done ? DevicePeer.frame(new byte[] {'H', 'E', 'A', 0}) : request(next == 0 ? restart() : next));
			} else if (d[i] == 7 && len > 5 && i + 5 + len <= d.length) {
				out.writeBytes(block(Arrays.copyOfRange(d, i + 5, i + 5 + len)));
				i += 4 + len;
			}
		}
		return out.toByteArray();
	}

	private int restart() {
		data.reset();
		return next = 10;
	}

	private byte[] block(byte[] b) {
		int n = b.length, index = b[0] * 10000 + b[1] * 100 + b[2], len = b[3] * 100 + b[4];
		byte sum = 0;
		for (int k = 0; k < n - 1; k++) {
			sum += b[k];
		}
		if (done && index == next) {
			return new byte[0];
		}
		boolean chunk = index > 10 && len == Math.min(168, size - (index - 11) * 168) && n == len + 6;
		if (next == 0 || sum != b[n - 1] || index != next || index > 10 && !chunk) {
			peer.refused++;
			next = 0;
			done = false;
			return DevicePeer.frame("ERR".getBytes());
		}
		if (index == 10) {
			String[] header = new String(b, 3, n - 4).trim().split(" ");
			name = header[0];
			size = Integer.parseInt(header[1]);
			chunks = (size + 167) / 168;
			data.write(b, 3, n - 4);
		} else {
			data.write(b, 5, len);
		}
		if (++next == 11 + chunks) {
			peer.firmware = data.toByteArray();
			peer.firmwareName = name;
			done = true;
			next = chunks + 19;
		}
		return request(next);
	}

	private static byte[] request(int index) {
		byte[] p = new byte[19];
		System.arraycopy(new byte[] {'S', 'S', 'D', (byte) (index / 10000), (byte) (index / 100 % 100), (byte) (index % 100)}, 0, p, 0, 6);
		byte[] f = DevicePeer.frame(p);
		f[0] = 7;
		return f;
	}
}
