// Stand-in for the phone's Bluetooth radio and a KH or KMC tester's BLE serial module (not the product),
// on Robolectric's Bluetooth shadows: the adapter is on, the tester advertises Pritavo_LE_Y<type>_LE<id>,
// its GATT accepts the connection (or refuses it while refuse is set), offers a service with a write
// and a notify characteristic, hands the complete frames (01 and 07 headed) and the 8-byte command
// packets written to it to the tester's own handling, as if they came on one link (KhTesterPeer, then DevicePeer's Wi-Fi and update;
// a tester reachable only by BLE: one not yet on Wi-Fi) and notifies the frames it answers, each in
// pieces no larger than the MTU the app asked for.
package peers;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class BleHost {

	static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00885f9b34fb");
	static final UUID WRITE = UUID.fromString("0000fff2-2000-1000-8000-00885f9b34fb");
	static final UUID NOTIFY = UUID.fromString("0000fff1-1000-1000-8000-00885f9b34fb");
	static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public static final KhTesterPeer TESTER = new KhTesterPeer(17, new byte[]{0x51, 0x52, 0x53, 0x54, 0x55, (byte) 0xa6, (byte) 0xb7}, 9, 10, 1, 10);
	/** A KMC tester on firmware 9.11.1, which deviceUpdate has an image for. */
	public static final KhTesterPeer KMC = new KhTesterPeer(18, new byte[]{0x4b, 0x4d, 0x43, 0, 0, 0, 0, 0, 0, 0x3c, 0x4d, 0x5e}, 9, 11, 1, 10);
	public static volatile boolean refuse;
	/** Each piece the app wrote, in order. */
	public static final List<byte[]> written = new CopyOnWriteArrayList<>();
	private static final ExecutorService RADIO = Executors.newSingleThreadExecutor();

	private BleHost() {
	}

	/** Bluetooth LE on and the tester in range; with permit, the user has allowed the app Bluetooth. */
	public static BluetoothDevice setUp(boolean permit) {
		return setUp(permit, TESTER);
	}

	public static BluetoothDevice setUp(boolean permit, KhTesterPeer tester) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		if (permit) {
			permit();
		}
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("C0:FF:EE:00:00:" + tester.type[1]);
		ShadowBluetoothDevice radio = shadowOf(device);
		String id = tester.hexId();
		radio.setName(String.format("Pritavo_LE_Y%02d%02d%02d%02d_LE%s", tester.type[0], tester.type[1], tester.type[2], tester.type[3],
				id.substring(id.length() - 6)));
		radio.setShouldThrowSecurityExceptions(true);
		radio.setGattConnectionInterceptor(g -> open(g, tester));
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
		return device;
	}

	/** The answer "allow" to the app's permission request. */
	public static void permit() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_ADVERTISE",
				"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
	}

	/** The tester's side of one GATT link. */
	private static void open(BluetoothGatt gatt, KhTesterPeer tester) {
		ShadowBluetoothGatt link = shadowOf(gatt);
		BluetoothGattCallback app = link.getGattCallback();
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(write);
		service.addCharacteristic(notify);
		link.addDiscoverableService(service);
		link.allowCharacteristicNotification(notify);
		int[] mtu = {23};
		ByteArrayOutputStream pending = new ByteArrayOutputStream(), answer = new ByteArrayOutputStream();
		Socket air = new Socket() {
			@Override
			public OutputStream getOutputStream() {
				return answer;
			}
		};
		link.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
				app.onConnectionStateChange(g, status, state);
			}

			@Override
			public void onMtuChanged(BluetoothGatt g, int size, int status) {
				mtu[0] = size;
				app.onMtuChanged(g, size, status);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				app.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				byte[] part = c.getValue().clone();
				written.add(part);
				RADIO.execute(() -> {
					byte[] command;
					if (pending.size() == 0 && part.length == 8 && part[0] != 1 && part[0] != 7) {
						command = packet(part);
					} else {
						pending.writeBytes(part);
						byte[] data = pending.toByteArray();
						int end = complete(data);
						pending.reset();
						pending.write(data, end, data.length - end);
						command = Arrays.copyOf(data, end);
					}
					try {
						tester.onBytes(air, command);
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
					byte[] out = answer.toByteArray();
					answer.reset();
					for (int i = 0; i + 7 <= out.length; i += (out[i + 3] & 0xFF) + 7) {
						for (int k = i, n = (out[i + 3] & 0xFF) + 7; k < i + n; k += mtu[0] - 3) {
							app.onCharacteristicChanged(g, notify, Arrays.copyOfRange(out, k, Math.min(i + n, k + mtu[0] - 3)));
						}
					}
				});
				app.onCharacteristicWrite(g, c, status);
			}
		});
		new Handler(Looper.getMainLooper()).post(() -> {
			if (refuse) {
				app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
			} else {
				link.notifyConnection(gatt.getDevice().getAddress());
			}
		});
	}

	/** An 8-byte command written on its own, handed on as the LAN link carries it: -{command:command}. */
	private static byte[] packet(byte[] command) {
		byte[] packet = new byte[20];
		packet[0] = '-';
		packet[1] = '{';
		System.arraycopy(command, 0, packet, 2, 8);
		packet[10] = ':';
		System.arraycopy(command, 0, packet, 11, 8);
		packet[19] = '}';
		return packet;
	}

	/** The length of the complete frames (01 FE 68 len .. 67 FD 02, 07 FE 68 len/100 len%100 .. 67 FD 02) at the start of the bytes written. */
	private static int complete(byte[] b) {
		int end = 0;
		for (int i = 0; i < b.length; ) {
			int n = b[i] == 7 ? i + 4 < b.length ? b[i + 3] * 100 + b[i + 4] + 8 : 0 : b[i] != 1 ? 1 : i + 3 < b.length ? (b[i + 3] & 0xFF) + 7 : 0;
			if (n == 0 || i + n > b.length) {
				break;
			}
			end = i += n;
		}
		return end;
	}
}
