// Stand-in for the TDS helper (kind 21; not the product): keeps its flow counts, flux, setpoints A/B/C,
// readings A/B/C, pump and stepper state; applies the commands tdsHelper sends; every second it sends each
// app link (not the launcher's probe) a "SYT" status frame built from that state. While the pump is on the
// count grows by flux/10 a second. Command table (frames 01 FE 68 len payload 67 FD 02, packets "-{" 8 bytes
// ":" 8 bytes "}"): frame CHKS 00 hello; FUN 01 f/100 f%100 flux f (x10) and run; TES A A B B C C 00 k
// setpoints and factor k; CLR 01 00 00 clear count; STP 01 00 00 stop the stepper; PUM p 00 00 pump on/off.
// Packets: 'c' 'z' hello, '_' status ack, 'R' 's' reset. Text SWIFI_set_remote_mode(server,port,1).
package peers;

import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TdsPeer extends TickPeer {

	public volatile int count, start, flux, pump, running, factor, a, b, c, readA, readB, readC;
	/** The link the app last spoke on. */
	public volatile Socket link;
	private final Set<Socket> muted = ConcurrentHashMap.newKeySet();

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
	protected void tick() {
		count += pump == 1 ? flux / 10 : 0;
	}

	@Override
	protected void push(Socket s) {
		if (!muted.contains(s)) {
			super.push(s);
		}
	}

	@Override
	protected void packet(Socket s, byte c0, byte c1, byte[] p) {
		link = s;
		if (c0 == 'R' && c1 == 's') {
			reset();
		} else if (c0 == 'c' && c1 == 'z') {
			push(s);
		}
	}

	@Override
	protected void frame(Socket s, String code, byte[] p) {
		link = s;
		switch (code) {
			case "CHK":
				return;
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
		push(s);
	}

	/** The SYT payload: [5] pump, [6] stepper running, [9..11] count, [12..14] count at clear, [15..16] flux,
	 *  [17..22] readings B, C, A, [36..41] setpoints A, B, C (base-100 digits). */
	@Override
	protected byte[] status() {
		return bytes('S', 'Y', 'T', 0, 0, pump, running, 0, 0, count / 10000, count / 100 % 100, count % 100, start / 10000,
				start / 100 % 100, start % 100, flux / 100, flux % 100, readB / 100, readB % 100, readC / 100, readC % 100,
				readA / 100, readA % 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, a / 100, a % 100, b / 100, b % 100, c / 100,
				c % 100);
	}
}
