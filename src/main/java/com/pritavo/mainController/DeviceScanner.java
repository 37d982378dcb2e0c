/*
 * Finds devices on the phone's local network and records them. A background thread first asks
 * searchDevices to reconnect to saved addresses, then tries port 8080 on hosts that share the
 * gateway's first three numbers, using a short connect timeout. Each host that accepts goes to
 * checkDevice, which sends a query frame on a new socket and hands that socket to readDeviceId.
 * readDeviceId parses the reply for a device ID and type, adds or updates an entry in the shared
 * searchDevices.foundDevices list, notifies searchDevices.videoHandler and appends new addresses
 * to the ipStoreString preference. Each check and each reply read runs on its own thread, so
 * several can work on foundDevices at the same time.
 */
package com.pritavo.mainController;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;

import app.dosing.AppUtils;

class DeviceScanner {
    /**
     * Cleared once the first reconnect to saved addresses has run, and set again when the sweep
     * completes; the scan loop's condition reads it together with running.
     */
    static boolean scanning = true;
    /**
     * Volatile, so a write from any thread is seen at once by the scan loop.
     */
    private static volatile boolean running = true;
    /**
     * Milliseconds allowed for each probe's connect; a host that has not accepted within 50 ms
     * counts as absent for this sweep.
     */
    private int connectTimeout = 50;
    /**
     * Gateway address as numbers, one per octet; only the first three are used to build probe
     * addresses, and null ends the scan before any probe.
     */
    private int[] gateway;

    /**
     * Building the object only reads the gateway; scanThread is not started here.
     */
    DeviceScanner(Context deviceContext) {
        Log.d("mTCP", "mTCP()");
        this.gateway = AppUtils.getGatewayBytes(deviceContext);
        Log.d("mTCP", "gate_ip" + Arrays.toString(gateway));
    }

    /**
     * Performs one full sweep and then ends; a Thread can be started only once, so another sweep
     * needs a new DeviceScanner.
     */
    Thread scanThread = new Thread() {
        public void run() {
            Log.d("mTCP", "findDevice_Thread start");
            searchDevices.connectSavedIps();
            scanning = false;
            Log.d("finderror", "findDevice_Thread");
            // the subnet is probed in five interleaved ranges, one address from each per round
            int num = 1;
            // firct picks which of the five counters supplies this round's host number; it cycles
            // 1 to 5, and each counter advances only on its own turn.
            int firct = 1;
            int second = 52;
            int thrid = 103;
            int fourth = 154;
            int fiveth = 203;
            int i = 0;
            // In practice the sweep ends through the fiveth check below: fiveth probes 203 to 254
            // over 52 rounds, and once it has become 255 the next probe, num = 53, is the last. By
            // then num has covered 1 to 53, second 52 to 103, thrid 103 to 154 and fourth 154 to
            // 205.
            while (running || (!scanning)) {
                if (gateway != null) {

                    switch (firct) {
                        case 1:
                            i = num;
                            // Saved addresses are retried at the start and again when the first
                            // range reaches host 25, part way through the sweep.
                            if (num == 1 || num == 25) {
                                searchDevices.connectSavedIps();
                            }
                            break;
                        case 2:
                            i = second;
                            break;
                        case 3:
                            i = thrid;
                            break;
                        case 4:
                            i = fourth;
                            break;
                        case 5:
                            i = fiveth;
                            break;
                    }
                    System.out.println("-----------" + i + "");

                    // Host number i replaces the gateway's last octet.
                    String ip_address = (gateway[0] + "." + gateway[1] + "." + gateway[2] + "." + i + "");
                    Log.d("ipS", "isAlive1--" + ip_address);
                    // A fresh socket for each probe; a refused or timed-out connect only prints
                    // the exception and leaves isConnected false, so that host is skipped.
                    Socket socket = new Socket();
                    InetSocketAddress inetSocketAddress = new InetSocketAddress(ip_address, 8080);
                    try {
                        socket.connect(inetSocketAddress, connectTimeout);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        // This socket is only a reachability test: checkDevice opens its own
                        // connection on another thread, and this one is closed right after,
                        // whether or not it connected.
                        if (socket.isConnected()) {
                            Log.d("mTCP", "succeed to connect---" + ip_address);
                            checkDevice(ip_address);
                        }
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    //发送消息到handler，实时更新正在查找的ip地址
                    android.os.Message msg = new android.os.Message();
                    Bundle b = new Bundle();
                    // Progress carries num, the first range's counter, not the host just probed,
                    // so the reported value grows by one every five probes.
                    b.putInt("searchDevices", num);
                    msg.setData(b);
                    searchDevices.searchHandler.sendMessage(msg);
                    // Checked after probing and before the counters advance, so the probe that
                    // first sees fiveth at 255 still runs; saved addresses are then retried once
                    // more and scanning is set back to true.
                    if (fiveth > 254) {
                        searchDevices.connectSavedIps();
                        scanning = true;
                        break;
                    }
                } else {
                    break;
                }
                switch (firct) {
                    case 1:
                        num++;
                        break;
                    case 2:
                        second++;
                        break;
                    case 3:
                        thrid++;
                        break;
                    case 4:
                        fourth++;
                        break;
                    case 5:
                        fiveth++;
                        break;
                }
                if (firct == 5) {
                    firct = 1;
                } else {
                    firct++;
                }
            }
            Log.d("mTCP", "findDevice_Thread over");
        }
    };

    /**
     * Renders bytes as unsigned decimals for log output, each padded to at least two digits and
     * followed by a space: byte 5 gives "05 " and byte -1 gives "255 ". Null or empty input
     * returns null.
     */
    private static String bytesToString(byte[] bytes) {
        String s = "";
        StringBuilder stringBuilder = new StringBuilder(s);
        if (bytes != null && bytes.length > 0) {
            for (byte b : bytes) {
                String al = Integer.toString(b & 0xFF);
                if (al.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(al);
                stringBuilder.append(" ");
            }
            return stringBuilder.toString();
        } else {
            return null;
        }
    }

    /**
     * Widens each byte to its unsigned value 0 to 255, so -2 becomes 254; the parser compares
     * these ints with positive constants.
     */
    private static int[] toIntArray(byte[] bytes) {
        int[] ints = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            ints[i] = bytes[i] & 0xFF;
        }
        return ints;
    }

    /**
     * Joins the values as lowercase hex, two digits each for values up to 255, so {10, 255} gives
     * "0aff". A 7-number ID gives 14 characters and a 12-number ID gives 24; this string is the
     * deviceID stored in foundDevices.
     */
    private static String toHexId(int[] ints) {
        String s = "";
        StringBuilder stringBuilder = new StringBuilder(s);
        for (int anInt : ints) {
            String al = Integer.toHexString(anInt);
            if (al.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(al);
            stringBuilder.append("");
        }
        return stringBuilder.toString();
    }

    /**
     * Queries one host on its own thread, unless some foundDevices entry already has that IP. The
     * frame is built anew on each call and is sent on a second connection to port 8080, so the
     * scan thread is not held up by the exchange. The connected socket then goes to readDeviceId,
     * which reads the reply and closes it.
     */
    static void checkDevice(final String check_ip_address) {
        Thread thread = new Thread() {
            public void run() {
                boolean IF_ip = false;
                for (int i = 0; i < searchDevices.foundDevices.size(); i++) {
                    if (searchDevices.foundDevices.get(i).get("deviceIP") != null) {
                        if (searchDevices.foundDevices.get(i).get("deviceIP").equals(check_ip_address)) {
                            IF_ip = true;
                            return;
                        }
                    }
                }
                if (!IF_ip) {
                    try {
                        Socket so = new Socket(check_ip_address, 8080);
                        // request frame: header, "CHKI" command, trailer
                        byte[] START_TWO32 = "CHKI".getBytes();
                        // The header's last byte is taken from the command's length, so the header
                        // stays in step with the command.
                        byte[] PACKAGE_SIZE = new byte[]{1, (byte) -2, (byte) 104, (byte) (START_TWO32.length)};
                        byte[] END_THREE32 = new byte[]{(byte) 103, (byte) 253, ((byte) (2))};
                        // Buffer size is 4 + 4 + 3 = 11, and the three copies place header,
                        // command and trailer back to back in that order.
                        byte[] FULL_DATA_TO_DEVICE = new byte[START_TWO32.length + PACKAGE_SIZE.length + END_THREE32.length];
                        System.arraycopy(PACKAGE_SIZE, 0, FULL_DATA_TO_DEVICE, 0, PACKAGE_SIZE.length);
                        System.arraycopy(START_TWO32, 0, FULL_DATA_TO_DEVICE, PACKAGE_SIZE.length, START_TWO32.length);
                        System.arraycopy(END_THREE32, 0, FULL_DATA_TO_DEVICE, PACKAGE_SIZE.length + START_TWO32.length, END_THREE32.length);
                        OutputStream os = so.getOutputStream();
                        PrintStream out = new PrintStream(os);
                        out.write(FULL_DATA_TO_DEVICE);
                        out.flush();
                        Log.d("ipSID", "=" + check_ip_address);
                        readDeviceId(check_ip_address, so);

                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d("mainController_mTCP", "checkconnect: " + e);
                    }


                }
            }
        };
        thread.start();
    }

    /**
     * Polls the socket up to 11 times, 50 ms apart, so a device has about half a second to answer.
     * Only a poll that finds more than 20 bytes waiting is parsed, and polling stops after it; a
     * poll with fewer bytes reads them without parsing them.
     */
    private static void readDeviceId(final String deviceIP, final Socket socket) {
        Thread thread = new Thread() {
            public void run() {
                Log.d("ipSID", "=" + deviceIP);
                int checkTime = 0;
                while (checkTime <= 10) {
                    try {

                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    checkTime++;
                    try {
                        InputStream input;
                        input = socket.getInputStream();
                        int availableBytes = input.available();
                        byte[] bytes = new byte[availableBytes];
                        input.read(bytes);
                        if (availableBytes > 20) {
                            Log.d("ipS", "getID20=" + deviceIP);
                            HashMap<String, Object> Device;
                            Log.d("mainController_mTCP", "checkconnect: 4");
                            Log.d("mTCP", deviceIP + " get the data =" + bytesToString(bytes));
                            int[] b = toIntArray(bytes);

                            // two ID formats: marker 7 carries a 7-byte ID, marker 8 a 12-byte ID
                            for (int i = 0; i < b.length - 2; i++) {
                                if (b[i] == 73) {
                                    if (b[i + 1] == 68) {
                                        if (b[i + 2] == 7 || b[i + 2] == 8) {
                                            int[] type;
                                            int[] deviceID;
                                            // At least 19 bytes from the marker are needed, enough
                                            // for format 8, whose type ends at i + 18; a shorter
                                            // tail abandons the whole reply. Example: a marker at
                                            // i = 2 in a 25-byte reply leaves 23 bytes, so it is
                                            // parsed.
                                            if (b.length - i >= 19) {


                                                Log.d("STM", "GOT ID=" + b[i + 15] + b[i + 16] + b[i + 17] + b[i + 18] + "");
                                                type = new int[4];
                                                deviceID = new int[7];

                                                // Format 8: the ID is the 12 bytes i + 3 to i + 14
                                                // and the type is i + 15 to i + 18. The type is
                                                // accepted when its first byte is 12, or is 9 with a
                                                // listed second byte; any other type ends the whole
                                                // read.
                                                if (b[i + 2] == 8) {
                                                    deviceID = new int[12];
                                                    if ((b[i + 15] == 9 && b[i + 16] == 1) || (b[i + 15] == 9 && b[i + 16] == 3) ||
                                                            (b[i + 15] == 9 && b[i + 16] == 4) || (b[i + 15] == 9 && b[i + 16] == 7) ||
                                                            (b[i + 15] == 9 && b[i + 16] == 6) || (b[i + 15] == 12) ||
                                                            (b[i + 15] == 9 && b[i + 16] == 8) || (b[i + 15] == 9 && b[i + 16] == 9) ||
                                                            (b[i + 15] == 9 && b[i + 16] == 10) || (b[i + 15] == 9 && b[i + 16] == 11) ||
                                                            (b[i + 15] == 9 && b[i + 16] == 80))
                                                    {
                                                        Log.d("mTCP", deviceIP + " get the type = " + "stm" + b[i + 15] + b[i + 16] + b[i + 17] + b[i + 18]);
                                                        //get type
                                                        type[0] = b[i + 15];
                                                        type[1] = b[i + 16];
                                                        type[2] = b[i + 17];
                                                        type[3] = b[i + 18];
                                                        deviceID[0] = b[i + 3];
                                                        deviceID[1] = b[i + 4];
                                                        deviceID[2] = b[i + 5];
                                                        deviceID[3] = b[i + 6];
                                                        deviceID[4] = b[i + 7];
                                                        deviceID[5] = b[i + 8];
                                                        deviceID[6] = b[i + 9];
                                                        deviceID[7] = b[i + 10];
                                                        deviceID[8] = b[i + 11];
                                                        deviceID[9] = b[i + 12];
                                                        deviceID[10] = b[i + 13];
                                                        deviceID[11] = b[i + 14];
                                                    } else
                                                        return;
                                                } else {
                                                    Log.d("STC", "GOT TYPE=" + b[i + 10] + b[i + 11] + b[i + 12] + b[i + 13] + "");
                                                    // Format 7: the ID is the 7 bytes i + 3 to i + 9 and
                                                    // the type is i + 10 to i + 13, five bytes earlier
                                                    // than in format 8. Both type bytes must be in the
                                                    // listed sets, or the read ends.
                                                    if ((b[i + 10] == 9 || b[i + 10] == 8 || b[i + 10] == 7 || b[i + 10] == 13 || b[i + 10] == 12)
                                                            && (b[i + 11] == 3 || b[i + 11] == 4 || b[i + 11] == 7 || b[i + 11] == 6 || b[i + 11] == 8
                                                            || b[i + 11] == 9 || b[i + 11] == 13 || b[i + 11] == 10 || b[i + 11] == 16
                                                            || b[i + 11] == 17 || b[i + 11] == 18 || b[i + 11] == 27 || b[i + 11] == 37
                                                            || b[i + 11] == 38 || b[i + 11] == 21 || b[i + 11] == 22)) {
                                                        Log.d("STC", "GOT ID=" + b[i + 15] + b[i + 16] + b[i + 17] + b[i + 18] + "");
                                                        //get type
                                                        type[0] = b[i + 10];
                                                        type[1] = b[i + 11];
                                                        type[2] = b[i + 12];
                                                        type[3] = b[i + 13];
                                                        deviceID[0] = b[i + 3];
                                                        deviceID[1] = b[i + 4];
                                                        deviceID[2] = b[i + 5];
                                                        deviceID[3] = b[i + 6];
                                                        deviceID[4] = b[i + 7];
                                                        deviceID[5] = b[i + 8];
                                                        deviceID[6] = b[i + 9];
                                                    } else
                                                        return;
                                                }
                                            } else
                                                return;

                                            // IF_ip ends true when a stored device matches, and j
                                            // then stays at that entry's index for the update
                                            // below; with an empty list, j remains 0 and the
                                            // device is added.
                                            boolean IF_ip = false;
                                            int j = 0;
                                            // check whether the device is already in the list
                                            if (searchDevices.foundDevices.size() > 0) {
                                                String hexId = toHexId(deviceID);
                                                for (j = 0; j < searchDevices.foundDevices.size(); j++) {
                                                    // a stored 6-character ID is matched against the last 6 characters
                                                    if (searchDevices.foundDevices.get(j).get("deviceID").toString().length() == 6) {
                                                        // Example: hexId "0102030405060a" gives "05060a",
                                                        // which is compared with the entry's deviceLastID,
                                                        // not its deviceID.
                                                        String name = hexId.substring(hexId.length() - 6);
                                                        if (searchDevices.foundDevices.get(j).get("deviceLastID") != null && searchDevices.foundDevices.get(j).get("deviceLastID").equals(name)) {
                                                            IF_ip = true;
                                                            break;
                                                        }
                                                    } else if (searchDevices.foundDevices.get(j).get("deviceID").equals(hexId)) {
                                                        IF_ip = true;
                                                        break;
                                                    }
                                                }
                                            }

                                            // A new entry carries ID, IP and the 4-number type; an
                                            // existing entry gets its ID and IP refreshed and
                                            // keeps its earlier type.
                                            if (!IF_ip) {
                                                Device = new HashMap<String, Object>();
                                                Device.put("deviceID", toHexId(deviceID));
                                                Device.put("deviceIP", deviceIP);
                                                Device.put("deviceTYPE", type);
                                                searchDevices.foundDevices.add(Device);
                                            } else {
                                                Device = searchDevices.foundDevices.get(j);
                                                Device.put("deviceID", toHexId(deviceID));
                                                Device.put("deviceIP", deviceIP);
                                            }
                                            android.os.Message msg = new android.os.Message();
                                            Bundle outBundle = new Bundle();
                                            outBundle.putInt("video", 2);
                                            msg.setData(outBundle);
                                            searchDevices.videoHandler.sendMessage(msg);
                                            searchDevices.ipStoreString = searchDevices.prefs.getString("ipStoreString", "/0.0.0.000");
                                            if (!searchDevices.ipStoreString.equals("/0.0.0.000")) {
                                                String[] oldIps = searchDevices.ipStoreString.split("/");
                                                int p;
                                                for (p = 0; p < searchDevices.foundDevices.size(); p++) {
                                                    boolean IF_ip1 = false;
                                                    for (String oldIp : oldIps) {
                                                        if (searchDevices.foundDevices.get(p).get("deviceIP") != null) {
                                                            if (searchDevices.foundDevices.get(p).get("deviceIP").equals(oldIp)) {
                                                                IF_ip1 = true;
                                                            }
                                                        }
                                                    }
                                                    if (!IF_ip1) {
                                                        searchDevices.ipStoreString += "/" + searchDevices.foundDevices.get(p).get("deviceIP");
                                                    }
                                                }

                                            } else {
                                                int p;
                                                for (p = 0; p < searchDevices.foundDevices.size(); p++) {
                                                    searchDevices.ipStoreString += "/" + searchDevices.foundDevices.get(p).get("deviceIP");
                                                }
                                            }
                                            // commit writes the preference synchronously on this
                                            // worker thread before it moves on.
                                            searchDevices.prefsEditor.putString("ipStoreString", searchDevices.ipStoreString);
                                            searchDevices.prefsEditor.commit();
                                        }

                                    }
                                }
                            }
                            // the whole reply has been scanned
                            break;
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                // Reached when polling ends, either after a parse or after 11 polls with too
                // little data.
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

}
