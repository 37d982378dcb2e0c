// Stand-in for the KH sensor (pH titration; not the product; the launcher has no kind for it, mainKHSensor is
// started with its extras): keeps the electrode's raw reading, its pH 4.00 / 6.86 readings and end point, the
// dosing stepper (steps per 10 ml, counts), the water pumps, the nine check values and the titration: each
// second of a test adds acid (count and steps go up, the reading falls) until the reading reaches the end
// point. Pushes "SYW" and answers "SST", both from that state.
// Command table: frame CHKS 00: status; SST v1..v5 v6..v9 (as /100 %100): check values; FRS 00 0A h l: first add
//   h*100+l ml; CSL 00 00 h l: steps per 10 ml; CAL 00 lo hi end 00 (2 bytes each): calibration; CML 00: run
//   1 ml; RSC 00: reset the test counts; STR 00: run 10 ml; MOT d: stepper off (0), forward (1), reverse (2);
//   packet 'c' 'z': connect; all 0: keep-alive; 'c' 'c': SYW acknowledged; 's' 's': send SST; 't' 'w': weigh
//   test (mode 10); 't' '9': 9-step test (mode 11); 'd' 's' / 'd' 'c': start (mode 9) / stop the dosing test;
//   'w' 'a' / 'w' 'o': add / drain water; 'i' 's' / 'o' 's': stop and keep the in / out volume; 'r' 'c': reset
//   the pump count; 'R' 's': reset.
package peers;

import java.io.IOException;
import java.net.Socket;

public class KhSensorPeer extends TickPeer {

	public volatile int mode, water, motor, low, high, calc, current, pulses, manual, target, total, spu, steps,
			firstAdd, samples, tests, lastSteps, inMl, outMl, acks;
	public final byte[] checks = new byte[13];

	public KhSensorPeer(int host, byte[] id, int... type) {
		super(host, id, type);
		reset();
	}

	/** Reading 520 (sample water), calibrated at 280 (pH 4.00) and 480 (pH 6.86), end point 315, 2000 steps per 10 ml. */
	public synchronized void reset() {
		mode = water = motor = pulses = manual = total = steps = firstAdd = samples = tests = lastSteps = inMl = outMl = 0;
		acks = apMode = 0;
		low = 280;
		high = 480;
		calc = target = 315;
		current = 520;
		spu = 2000;
		for (int i = 0; i < 13; i++) {
			checks[i] = (byte) (i + 1);
		}
		remote = null;
	}

	@Override
	protected void tick() {
		if ((mode == 9 || mode == 11) && current > target) {
			total++;
			samples++;
			steps += spu / 100;
			current -= 20;
			if (current <= target) {
				mode = 0;
				tests++;
				lastSteps = steps;
			}
		}
		pulses += water == 0 ? 0 : 10;
		manual = Math.max(0, manual + (motor == 1 ? 100 : motor == 2 ? -100 : 0));
	}

	@Override
	protected byte[] status() {
		return bytes('S', 'Y', 'W', mode, 0, 0, water, low / 100, low % 100, high / 100, high % 100, calc / 100, calc % 100,
				current / 100, current % 100, current / 100, current % 100, pulses / 100, pulses % 100, 0, manual / 10000,
				manual / 100 % 100, manual % 100, target / 100, target % 100, total / 100, total % 100, spu / 10000,
				spu / 100 % 100, spu % 100, steps / 10000, steps / 100 % 100, steps % 100, 0, 0, 0, 0, 0, firstAdd / 100,
				firstAdd % 100, samples / 10000, samples / 100 % 100, samples % 100, tests / 100, tests % 100,
				lastSteps / 10000, lastSteps / 100 % 100, lastSteps % 100, 0, 0, 0, 0, 10, 0, 10, 0);
	}

	@Override
	protected void frame(Socket s, String tag, byte[] p) {
		int v = p.length > 6 ? p[5] * 100 + p[6] : 0;
		switch (tag) {
			case "SST":
				System.arraycopy(p, 3, checks, 0, 13);
				break;
			case "FRS":
				firstAdd = v;
				break;
			case "CSL":
				spu = v;
				break;
			case "CAL":
				low = p[4] * 100 + p[5];
				high = p[6] * 100 + p[7];
				calc = target = p[8] * 100 + p[9];
				break;
			case "CML":
				steps += spu / 10;
				break;
			case "RSC":
				steps = total = 0;
				break;
			case "STR":
				manual += spu;
				break;
			case "MOT":
				motor = p[3];
				break;
			default:
		}
	}

	@Override
	protected void packet(Socket s, byte c0, byte c1, byte[] p) throws IOException {
		switch (c0 << 8 | c1) {
			case 'c' << 8 | 'c':
				acks++;
				break;
			case 's' << 8 | 's':
				byte[] r = bytes('S', 'S', 'T', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
				System.arraycopy(checks, 0, r, 3, 13);
				send(s, frame(r));
				break;
			case 't' << 8 | 'w':
				mode = 10;
				break;
			case 't' << 8 | '9':
				mode = 11;
				break;
			case 'd' << 8 | 's':
				mode = 9;
				total = steps = 0;
				break;
			case 'd' << 8 | 'c':
				mode = 0;
				break;
			case 'w' << 8 | 'a':
				water = 1;
				break;
			case 'w' << 8 | 'o':
				water = 2;
				break;
			case 'i' << 8 | 's':
				water = 0;
				inMl = pulses;
				break;
			case 'o' << 8 | 's':
				water = 0;
				outMl = pulses;
				break;
			case 'r' << 8 | 'c':
				pulses = 0;
				break;
			case 'R' << 8 | 's':
				reset();
				break;
			default:
		}
	}
}
