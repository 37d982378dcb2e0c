// Stand-in for the six-channel aquarium light (kind 1; not the product): keeps its running clock, the
// six channel powers, master power, mode (0 schedule, 1 manual), the fan that follows the brightest
// channel and the temperature reading; applies the commands lightSystem sends and pushes "SYS" (as
// LightTcpClient reads it) from that state. Command table (frames 01 FE 68 len payload 67 FD 02,
// packets "-{" 8 bytes ":" 8 bytes "}"):
//   frame TSI h m s DD MM YY CC: clock; SET 00 p: master power %; SETM p1..p6 00 3C: channel powers %, manual.
//   packet 'c' 'z': hello; '_': status ack; 'R' 's': factory reset. text SWIFI_set_remote_mode(server,port,1).
package peers;

import java.net.Socket;

public class LightPeer extends TickPeer {

	public final int[] power = new int[6];
	/** Clock: seconds of the day at millis 'at', date DD MM YYYY. */
	public volatile int secs, day, month, year, master, mode, temp;
	public volatile long at;

	public LightPeer(int host, byte[] id, int... type) {
		super(host, id, type);
		period = 500;
		reset();
	}

	/** Factory state: 8:00 on 1 Jan 2024, schedule mode, full master power, 25.3 degrees. */
	public synchronized void reset() {
		int[] p = {80, 80, 60, 60, 40, 40};
		System.arraycopy(p, 0, power, 0, 6);
		clock(8 * 3600, 1, 1, 2024);
		master = 100;
		mode = 0;
		temp = 253;
		remote = null;
	}

	public void clock(int s, int d, int m, int y) {
		secs = s;
		day = d;
		month = m;
		year = y;
		at = System.currentTimeMillis();
	}

	/** Seconds of the day now. */
	public int now() {
		return (int) ((secs + (System.currentTimeMillis() - at) / 1000) % 86400);
	}

	/** Channel i's output, 0..4095. */
	public int value(int i) {
		return power[i] * master * 4095 / 10000;
	}

	@Override
	protected void frame(Socket s, String c, byte[] p) {
		if (c.equals("TSI")) {
			clock(p[3] * 3600 + p[4] * 60 + p[5], p[6], p[7], p[9] * 100 + p[8]);
		} else if (c.equals("SET") && p[3] == 'M') {
			System.arraycopy(new int[] {p[4], p[5], p[6], p[7], p[8], p[9]}, 0, power, 0, 6);
			mode = 1;
		} else if (c.equals("SET")) {
			master = p[4];
		}
	}

	@Override
	protected void packet(Socket s, byte c0, byte c1, byte[] p) {
		if (c0 == 'R' && c1 == 's') {
			reset();
		}
	}

	@Override
	protected synchronized byte[] status() {
		int fan = 0, n = now();
		byte[] b = {'S', 'Y', 'S', (byte) (n / 3600), (byte) (n / 60 % 60), 0, 0, 0, 0, 0, 0, (byte) (master > 0 ? 1 : 0),
				(byte) mode, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) (temp / 100), (byte) (temp % 100)};
		for (int i = 0; i < 6; i++) {
			b[5 + i] = (byte) power[i];
			b[15 + 2 * i] = (byte) (value(i) / 100);
			b[16 + 2 * i] = (byte) (value(i) % 100);
			fan = Math.max(fan, value(i) * 100 / 4095);
		}
		b[13] = (byte) fan;
		return b;
	}
}
