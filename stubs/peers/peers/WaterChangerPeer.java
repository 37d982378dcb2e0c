// Stand-in for the water changer (kind 7; not the product): keeps its mode, pumps, water level (as the
// seconds of water missing), change run, schedule, flux, warning and ATO settings and clock; applies
// each command the app sends; every second (and after each command) sends listening links a "SYS"
// status frame built from that state, laid out as com.pritavo.ChangeWater.CommandSender reads it.
// The schedule: in auto mode a change run (slots = changes in a row) starts at each switched-on slot
// hour (0, 4, .. 20) on the week's days. Commands (8 bytes): '_' poll, c z hello, p mode, e sensor use
// 0/1, w out out2 drain test, h pump (1 out, 2 in, 3 ATO) 0/1, l add to level, o change once, x stop,
// k acknowledge alarm, s salt mode 0/1, t h m clock, R s reset. Frames: CHKS hello, AUT auto, WAT ATO
// settings, SWT flux, AWO warnings, TSI clock, TMR schedule. The text line
// SWIFI_set_remote_mode(server,port,1) links it to the cloud. Loading this class adds the cloud's water
// changer routes (WaterCloud) to the web stand-in.
package peers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class WaterChangerPeer extends DevicePeer {

	public volatile int mode, state, alarm, out, in, ato, deficit, drainDone, addDone, moreDone, cycles, lastAdd;
	public volatile int flux, liveFlux, sensor, salt, warnTime, noDown, autoSensor, atoBefore, atoInterval, atoDelay, atoAlarm;
	public volatile int every, daysLeft, extraFill, slots, type2;
	/** The cloud server the device was told to link to (host,port). */
	public volatile String remote = "";
	public final int[] slotOn = new int[6], slotDone = new int[6], week = new int[7];
	private volatile boolean toLevel, drainTest;
	public volatile long clockOffset;
	private int today;
	private final Set<Socket> listening = ConcurrentHashMap.newKeySet();
	private Thread ticker;

	static {
		WaterCloud.install();
	}

	public WaterChangerPeer(int host, byte[] id, int... type) {
		super(host, id, type);
		reset();
	}

	/** The state a reset ('R','s') returns to. */
	public synchronized void reset() {
		mode = 1;
		state = alarm = out = in = ato = cycles = salt = sensor = noDown = autoSensor = atoBefore = type2 = every = daysLeft = 0;
		toLevel = drainTest = false;
		flux = 60;
		warnTime = 300;
		atoInterval = 12;
		atoDelay = 10;
		atoAlarm = 600;
		extraFill = 30;
		slots = 1;
		Arrays.fill(slotOn, 0);
		Arrays.fill(slotDone, 0);
		Arrays.fill(week, 1);
		slotOn[2] = 1;
	}

	@Override
	public synchronized void start() throws IOException {
		super.start();
		if (ticker == null) {
			ticker = new Thread(() -> {
				while (true) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
					tick();
					broadcast();
				}
			}, "peer-water-tick");
			ticker.setDaemon(true);
			ticker.start();
		}
	}

	/** Stops answering on the address (the device is switched off): the links and the listener close. */
	public synchronized void unplug() throws Exception {
		Field f = DevicePeer.class.getDeclaredField("server");
		f.setAccessible(true);
		((ServerSocket) f.get(this)).close();
		f.set(this, null);
		drop();
	}

	/** Closes the app's links, as a Wi-Fi drop does; the device keeps listening. */
	public void drop() throws IOException {
		for (Socket s : clients) {
			s.close();
		}
		listening.clear();
	}

	/** A fault: the pumps stop and the status carries state 4 with the alarm code. */
	public synchronized void fault(int code) {
		out = in = ato = cycles = 0;
		state = 4;
		alarm = code;
	}

	private synchronized void tick() {
		Calendar now = clock();
		int day = now.get(Calendar.DAY_OF_YEAR);
		for (int i = 0; i < 6; i++) {
			if (day != today) {
				slotDone[i] = 0;
			}
			if (mode == 1 && state == 0 && slotOn[i] == 1 && slotDone[i] == 0 && week[now.get(Calendar.DAY_OF_WEEK) - 1] == 1
					&& now.get(Calendar.HOUR_OF_DAY) == 4 * i && now.get(Calendar.MINUTE) == 0) {
				slotDone[i] = 1;
				cycles = Math.max(1, slots);
				drain();
			}
		}
		today = day;
		if (out == 1) {
			deficit++;
			if (drainTest) {
				liveFlux++;
			}
		}
		if ((in == 1 || ato == 1) && deficit > 0) {
			deficit--;
		}
		if (state == 1 && ++drainDone >= flux) {
			out = 0;
			in = 1;
			state = 2;
			addDone = moreDone = 0;
		} else if (state == 2 && deficit > 0) {
			if (warnTime > 0 && ++addDone > warnTime) {
				fault(2);
			}
		} else if (state == 2 && (toLevel || ++moreDone >= extraFill)) {
			in = 0;
			state = 0;
			lastAdd = addDone;
			if (mode == 4) {
				salt++;
			}
			if (!toLevel && cycles > 1) {
				cycles--;
				drain();
			} else {
				cycles = 0;
			}
		}
	}

	private void drain() {
		state = 1;
		out = 1;
		in = ato = drainDone = 0;
		toLevel = drainTest = false;
	}

	@Override
	protected void onBytes(Socket socket, byte[] data) throws IOException {
		super.onBytes(socket, data);
		String text = new String(data, "ISO-8859-1");
		int r = text.indexOf("SWIFI_set_remote_mode(");
		if (r >= 0) {
			remote = text.substring(r + 22, text.lastIndexOf(','));
		}
		boolean answer = false;
		for (int i = 0; i < data.length; ) {
			if (i + 20 <= data.length && data[i] == 0x2D && data[i + 1] == '{' && data[i + 10] == ':' && data[i + 19] == '}') {
				answer |= command(socket, Arrays.copyOfRange(data, i + 2, i + 10));
				i += 20;
			} else if (i + 4 <= data.length && data[i] == 1 && data[i + 1] == (byte) 0xFE && data[i + 2] == 0x68) {
				int len = data[i + 3] & 0xFF;
				byte[] p = Arrays.copyOfRange(data, i + 4, Math.min(data.length, i + 4 + len));
				if (p.length > 3 && indexOf(p, "CHKI".getBytes()) != 0) {
					listening.add(socket);
					answer |= applyFrame(new String(p, 0, 3, "ISO-8859-1"), p);
				}
				i += len + 7;
			} else {
				i++;
			}
		}
		if (answer) {
			sendStatus(socket);
		}
	}

	/** Applies one 8-byte command; true when it changed something the status shows. */
	private synchronized boolean command(Socket socket, byte[] c) {
		listening.add(socket);
		switch (c[0]) {
			case '_': return false;
			case 'c': return true;
			case 'p': mode = c[1]; return true;
			case 'e': sensor = c[1]; return true;
			case 's': mode = c[1] == 1 ? 4 : 1; salt = 0; return true;
			case 'k': alarm = 0; if (state == 4) state = 0; return true;
			case 'x': out = in = ato = cycles = state = 0; drainTest = toLevel = false; return true;
			case 'o': cycles = Math.max(1, slots); drain(); return true;
			case 'l': state = 2; in = 1; out = ato = addDone = 0; toLevel = true; return true;
			case 'w': out = (c[1] | c[2]) != 0 ? 1 : 0; drainTest = out == 1; if (drainTest) liveFlux = 0; return true;
			case 'h':
				if (c[1] == 1) out = c[2]; else if (c[1] == 2) in = c[2]; else if (c[1] == 3) ato = c[2];
				return true;
			case 't': setClock(-1, -1, -1, c[1], c[2], 0); return true;
			case 'R': if (c[1] == 's') reset(); return true;
			default: return false;
		}
	}

	/** Applies one frame; true when the status should be sent at once. */
	private synchronized boolean applyFrame(String tag, byte[] p) {
		switch (tag) {
			case "CHK": return false;
			case "AUT": mode = 1; return true;
			case "WAT": atoInterval = u(p, 5); atoDelay = u(p, 7); atoAlarm = pair(p, 9); return true;
			case "SWT": flux = pair(p, 3); return true;
			case "AWO":
				warnTime = pair(p, 3);
				noDown = p[5];
				autoSensor = p[6];
				sensor = p[7];
				if (p.length > 11 && u(p, 8) == 0xEE) {
					atoAlarm = pair(p, 9);
					atoBefore = p[11];
				}
				return true;
			case "TSI": setClock(u(p, 8) + 100 * u(p, 9), u(p, 7), u(p, 6), u(p, 3), u(p, 4), u(p, 5)); return true;
			case "TMR":
				every = u(p, 3);
				daysLeft = u(p, 4);
				extraFill = pair(p, 5);
				slots = u(p, 7);
				for (int i = 0; i < 6; i++) slotOn[i] = p[8 + i];
				for (int i = 0; i < 7; i++) week[i] = p[14 + i];
				type2 = p[21];
				return true;
			default: return false;
		}
	}

	private static int u(byte[] p, int i) {
		return p[i] & 0xFF;
	}

	private static int pair(byte[] p, int i) {
		return u(p, i) * 100 + u(p, i + 1);
	}

	/** Sets the device clock; a negative year, month or day keeps today's date. */
	private void setClock(int year, int month, int day, int h, int m, int s) {
		Calendar c = Calendar.getInstance();
		if (year >= 0) c.set(year, month - 1, day);
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, m);
		c.set(Calendar.SECOND, s);
		clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
	}

	/** The device's clock now. */
	public Calendar clock() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis() + clockOffset);
		return c;
	}

	/** The status payload the screens parse, from the state. */
	public synchronized byte[] status() {
		byte[] b = new byte[69];
		b[0] = 'S';
		b[1] = 'Y';
		b[2] = 'S';
		put(b, 3, liveFlux);
		b[5] = (byte) mode;
		b[6] = (byte) state;
		put(b, 7, drainDone);
		put(b, 9, flux);
		put(b, 11, addDone);
		b[13] = (byte) (deficit == 0 ? 1 : 0);
		b[14] = (byte) in;
		b[15] = (byte) out;
		b[16] = (byte) ato;
		put(b, 19, extraFill);
		put(b, 21, moreDone);
		b[23] = (byte) alarm;
		Calendar c = clock();
		b[24] = (byte) c.get(Calendar.HOUR_OF_DAY);
		b[25] = (byte) c.get(Calendar.MINUTE);
		b[26] = (byte) c.get(Calendar.DAY_OF_WEEK);
		b[27] = 1;
		b[28] = 1;
		b[29] = (byte) type2;
		b[30] = (byte) cycles;
		b[31] = (byte) slots;
		b[32] = (byte) sensor;
		b[33] = (byte) salt;
		b[34] = (byte) noDown;
		b[35] = (byte) autoSensor;
		b[36] = (byte) atoBefore;
		for (int i = 0; i < 7; i++) b[37 + i] = (byte) week[i];
		for (int i = 0; i < 6; i++) {
			b[44 + i] = (byte) slotOn[i];
			b[50 + i] = (byte) slotDone[i];
		}
		b[56] = (byte) every;
		b[57] = (byte) daysLeft;
		b[58] = (byte) atoInterval;
		b[59] = (byte) atoDelay;
		put(b, 60, atoAlarm);
		put(b, 63, flux);
		put(b, 65, warnTime);
		put(b, 67, lastAdd);
		return b;
	}

	private static void put(byte[] b, int i, int v) {
		b[i] = (byte) (v / 100);
		b[i + 1] = (byte) (v % 100);
	}

	private void sendStatus(Socket socket) {
		try {
			send(socket, frame(status()));
		} catch (IOException e) {
			listening.remove(socket);
		}
	}

	private void broadcast() {
		for (Socket s : listening) {
			sendStatus(s);
		}
	}
}
