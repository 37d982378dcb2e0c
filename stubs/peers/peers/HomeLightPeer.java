// Stand-in for the 16-channel home lighting and zone relay controller (kind 80; not the product): keeps
// the 16 levels, the nine zone relays and leave mode, its 13-character id, the light copied in and the
// saved switch table; applies the frames homeLightSystem sends and pushes "SYS" (as HomeLightTcpClient
// reads it) from that state: [3..4] relay bits, [5] leave mode, [6..37] levels (v/100, v%100), [38..50] id.
// Command table (frames 01 FE 68 len payload 67 FD 02):
//   CHKS 00: status; SDC F4 03 78 78 c: zone relay (c in ZONES off, c+1 on); SDC F4 03 68 68 60: leave mode, all off;
//   FRC 04 00 + 16 x (v/100, v%100): levels; SEF 03 a b c 00 x5: copy the light a b c;
//   SCL 04 + 13 id bytes + 16 switches + 16 x (v/256, v%256): save id and switch table.
//   packets "-{..:..}": 'c' 'z' hello, '_' status ack.
package peers;

import java.net.Socket;
import java.util.Arrays;

public class HomeLightPeer extends TickPeer {

	/** Hall 1, hall 2, kitchen line, kitchen 1, kitchen 2, indoor, hallway, washroom, outdoor: the "off" codes. */
	public static final int[] ZONES = {0x60, 0x70, 0x80, 0x82, 0x84, 0x90, 0x92, 0x94, 0x96};
	public final int[] levels = new int[16], saved = new int[16];
	public final byte[] switches = new byte[16], copied = new byte[3];
	public volatile byte[] name;
	public volatile int relays;
	public volatile boolean away;

	public HomeLightPeer(int host, byte[] id, int... type) {
		super(host, id, type);
		period = 500;
		reset();
	}

	/** Factory state: all relays off, every channel at 1000, nothing saved, the id "HL-" and ten hex digits. */
	public synchronized void reset() {
		Arrays.fill(levels, 1000);
		Arrays.fill(saved, 0);
		Arrays.fill(switches, (byte) 0);
		Arrays.fill(copied, (byte) 0);
		name = ("HL-" + hexId().substring(0, 10)).getBytes();
		relays = 0;
		away = false;
	}

	@Override
	protected void frame(Socket s, String c, byte[] p) {
		int z = p.length > 7 ? Arrays.binarySearch(ZONES, p[7] & 0xFE) : -1;
		if (c.equals("SDC") && p[5] == 0x68) {
			relays = 0;
			away = true;
		} else if (c.equals("SDC") && z >= 0) {
			relays = relays & ~(1 << z) | (p[7] & 1) << z;
			away &= relays == 0;
		} else if (c.equals("FRC")) {
			for (int i = 0; i < 16; i++) {
				levels[i] = p[5 + 2 * i] * 100 + p[6 + 2 * i];
			}
		} else if (c.equals("SEF")) {
			System.arraycopy(p, 4, copied, 0, 3);
		} else if (c.equals("SCL")) {
			name = Arrays.copyOfRange(p, 4, 17);
			System.arraycopy(p, 17, switches, 0, 16);
			for (int i = 0; i < 16; i++) {
				saved[i] = (p[33 + 2 * i] & 0xFF) * 256 + (p[34 + 2 * i] & 0xFF);
			}
		}
	}

	@Override
	protected synchronized byte[] status() {
		byte[] b = new byte[51];
		System.arraycopy(new byte[] {'S', 'Y', 'S', (byte) relays, (byte) (relays >> 8), (byte) (away ? 1 : 0)}, 0, b, 0, 6);
		for (int i = 0; i < 16; i++) {
			b[6 + 2 * i] = (byte) (levels[i] / 100);
			b[7 + 2 * i] = (byte) (levels[i] % 100);
		}
		System.arraycopy(name, 0, b, 38, 13);
		return b;
	}
}
