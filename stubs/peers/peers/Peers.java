// Stand-in for the aquarium's LAN (not the product): one device stand-in of each kind that the
// launcher's dispatch opens, each on its own loopback address, started once per JVM.
package peers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;

public final class Peers {

	private static byte[] id(int size, int seed) {
		byte[] id = new byte[size];
		for (int i = 0; i < size; i++) {
			id[i] = (byte) (seed * 16 + i);
		}
		return id;
	}

	public static final LightPeer LIGHT = new LightPeer(2, id(12, 1), 9, 1, 1, 10);
	public static final SensingPeer SENSING = new SensingPeer(3, id(7, 2), 9, 3, 1, 10);
	public static final SensingPeer SENSING_NEW = new SensingPeer(103, id(12, 0), 9, 3, 30, 10);
	public static final DosingPeer PUMP_OLD = new DosingPeer(4, id(7, 3), 9, 4, 1, 3);
	public static final DosingPeer PUMP_NEW = new DosingPeer(5, id(7, 4), 9, 4, 2, 50);
	public static final PhPeer PH = new PhPeer(6, id(7, 5), 9, 6, 1, 10);
	public static final WaterChangerPeer WATER_CHANGER = new WaterChangerPeer(7, id(7, 6), 9, 7, 1, 10);
	public static final StepperPeer STEPPER = new StepperPeer(8, id(7, 7), 9, 8, 2, 10);
	public static final OrpPeer ORP = new OrpPeer(9, id(7, 8), 9, 9, 1, 10);
	public static final KhTesterPeer KH_TESTER = new KhTesterPeer(10, id(7, 9), 9, 10, 2, 10);
	public static final KhTesterPeer KMC_TESTER = new KhTesterPeer(11, id(12, 10), 9, 11, 1, 10);
	public static final PhOrpTesterPeer PH_ORP_TESTER = new PhOrpTesterPeer(12, id(7, 11), 9, 16, 1, 10);
	public static final TdsPeer TDS = new TdsPeer(13, id(7, 12), 9, 21, 1, 10);
	public static final DoserSensorPeer DOSER_SENSOR = new DoserSensorPeer(14, id(7, 13), 9, 22, 1, 10);
	public static final HomeLightPeer HOME_LIGHT = new HomeLightPeer(15, id(12, 14), 9, 80, 1, 10);
	public static final DosingPeer PUMP_FAMILY12 = new DosingPeer(16, id(12, 15), 12, 4, 5, 60);
	public static final PhOrpTesterPeer PH_TESTER = new PhOrpTesterPeer(112, new byte[] {0x50, 0x48, 0, 0, 0, 0, 17}, 9, 17, 1, 10);
	public static final PhOrpTesterPeer PH_CONTROLLER = new PhOrpTesterPeer(212, new byte[] {0x50, 0x48, 0, 0, 0, 0, 37}, 9, 37, 1, 10);

	/** No launcher kind opens these (their kinds are not listed); their screens' tests start them. */
	public static final KhTitratorPeer KH_TITRATOR = new KhTitratorPeer(50, id(7, 16), 9, 14, 1, 10);
	public static final KhSensorPeer KH_SENSOR = new KhSensorPeer(51, id(7, 17), 9, 15, 1, 10);

	public static final List<DevicePeer> ALL = Arrays.asList(LIGHT, SENSING, PUMP_OLD, PUMP_NEW, PH,
			PH_TESTER, PH_CONTROLLER,
			WATER_CHANGER, STEPPER, ORP, KH_TESTER, KMC_TESTER, PH_ORP_TESTER, TDS, DOSER_SENSOR,
			HOME_LIGHT, PUMP_FAMILY12, SENSING_NEW);

	private Peers() {
	}

	public static synchronized void startAll() {
		try {
			for (DevicePeer peer : ALL) {
				peer.start();
			}
			WebPeer.start();
			WifiModulePeer.start();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
