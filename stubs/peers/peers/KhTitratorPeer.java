// Stand-in for the KH titrator (not the product; the launcher has no kind for it, mainKH is started with its
// extras): keeps the probe's pH, the titration step, the three pumps, the stepper (each second of dosing adds
// a drop of acid that lowers the pH; the readings before and after and the largest fall are kept), its speed
// and driver, and pushes "KHK" from them.
// Command table: frame CHKS 00: status; KHSS n: go to step n; SPM 00 H L h l div: stepper timer count
//   (H*100+L)*1000+h*100+l and divider (SPM all 0: stop); KHDU 01: update the driver; KHPI / KHPO / KHPM 01|00:
//   in / out / mix pump on|off; KHST d: stepper stop (0), dose (1), back (2);
//   packet 'c' 'z': connect; '_': KHK acknowledged; 'R' 's': reset.
package peers;

import java.net.Socket;

public class KhTitratorPeer extends TickPeer {

	public volatile int ph, testStep, last, now, maxDrop, maxDropAt, drops, count, div, driver, stepper, acks;
	public volatile boolean in, out, mix;

	public KhTitratorPeer(int host, byte[] id, int... type) {
		super(host, id, type);
		reset();
	}

	/** pH 8.12, nothing running. */
	public synchronized void reset() {
		ph = last = now = 812;
		testStep = maxDrop = maxDropAt = drops = count = div = driver = stepper = acks = apMode = 0;
		in = out = mix = false;
		remote = null;
	}

	@Override
	protected void tick() {
		if (stepper == 1) {
			last = now;
			now = ph -= 3 + drops % 4;
			if (last - now > maxDrop) {
				maxDrop = last - now;
				maxDropAt = drops;
			}
			drops++;
		}
	}

	@Override
	protected byte[] status() {
		byte[] p = bytes('K', 'H', 'K', 0, stepper, ph / 100, ph % 100, testStep, last / 100, last % 100, now / 100,
				now % 100, maxDrop / 100, maxDrop % 100, maxDropAt / 100, maxDropAt % 100, drops / 100, drops % 100,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		p[20] = (byte) (drops / 100);
		p[21] = (byte) (drops % 100);
		return p;
	}

	@Override
	protected void frame(Socket s, String tag, byte[] p) {
		if (tag.equals("SPM")) {
			div = p[8];
			count = (p[4] * 100 + p[5]) * 1000 + p[6] * 100 + p[7];
		} else if (tag.equals("KHS") && p[3] == 'S') {
			testStep = p[4];
		} else if (tag.equals("KHS") && p[3] == 'T') {
			stepper = p[4];
		} else if (tag.equals("KHD")) {
			driver++;
		} else if (tag.equals("KHP")) {
			boolean on = p[4] == 1;
			if (p[3] == 'I') {
				in = on;
			} else if (p[3] == 'O') {
				out = on;
			} else {
				mix = on;
			}
		}
	}

	@Override
	protected void packet(Socket s, byte c0, byte c1, byte[] p) {
		if (c0 == '_') {
			acks++;
		} else if (c0 == 'R' && c1 == 's') {
			reset();
		}
	}
}
