/*
 * Talks to the pH/ORP device over TCP on port 8080 and decodes its status frames into static
 * fields of PH_ORP_Tester. connectThread must run first: it opens the socket, sets outputStream
 * and printStream, and starts readThread. It then sends a wrapped handshake and, after a 200 ms
 * pause, an 8-byte command. readThread polls the socket and passes each chunk to readHandler,
 * which calls findPacket. findPacket joins frames split across reads and hands each payload to
 * parseData, which ends by calling PH_ORP_Tester.sendDisplayMessage. The outcome of the connection
 * is sent to PH_ORP_Tester.connectHandler: what 2 on success, or what 1 with bundle "type" 1 on
 * failure.
 */
package com.pritavo.PH_ORP_Tester;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

import app.dosing.AppUtils;
import app.device.StreamUtils;

public class PhOrpSocketClient {
    public static int[][] slotValues4 = new int[50][4];
    public static int[][] slotValues7 = new int[50][7];
    public int[] values = new int[50];
    public static boolean[] flags = new boolean[50];

    public static InetAddress serverAddress = null;
    public static Socket socket;
    public static int serverPort = 8080;
    public static OutputStream outputStream;
    public static PrintWriter socketWriter;
    public static PrintStream printStream;
    public String serverIp = "192.168.16.13";

    public static boolean sensorReady = false;
    public static boolean dataReady = false;
    public static boolean alarmSent = false;
    public static boolean syncDone = false;

    public static boolean[] statusFlags = {false, false, false, false};

    int[] counters = {0, 0, 0};

    /**
     * Set back to 5 each time readHandler receives bytes.
     */
    public static int retryCount = 5;

    public boolean sending = false;

    public Thread connectThread = new Thread() {
        public void run() {
            AppUtils.logRunning("seningTCP_connectTCP");
            socket = new Socket();
            new InetSocketAddress(serverIp, 8080);
            try {
                serverAddress = InetAddress.getByName(serverIp);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            try {
                // Blocks until connected or throws IOException, which jumps to the failure branch
                // that reports what 1.
                socket = new Socket(serverIp, 8080);
                Message msg = new Message();
                msg.what = 2;
                // what 2 tells PH_ORP_Tester.connectHandler that the socket is open, before the
                // streams are set up.
                PH_ORP_Tester.connectHandler.sendMessage(msg);
                try {
                    outputStream = socket.getOutputStream();
                    socketWriter = new PrintWriter(outputStream, true);
                    // The writer and the print stream wrap the same output stream; all sends shown
                    // go through printStream.
                    printStream = new PrintStream(outputStream);
                    // readThread depends on socket, which is set just above, so it can only start
                    // here.
                    if (!readThread.isAlive()) readThread.start();

                    byte[] data = new byte[]{0x43, 0x48, 0x4b, 0x53, 0x00};
                    // Command 5 is the only value for which wrapAndSend actually transmits the
                    // frame.
                    wrapAndSend(data, 5);

                    try {
                        // Separates the handshake write from the following packet by 200 ms.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    byte[] bytes = new byte[]{0x63, 0x7a, 0, 0, 0, 0, 0, 0};
                    // Sent with sendPacket's doubled 20-byte framing, not with wrapAndSend's
                    // header and trailer.
                    sendPacket(bytes);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("type", 1);
                msg.what = 1;
                msg.setData(bundle);
                PH_ORP_Tester.connectHandler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    };

    public static void scanPacket(byte[] arr, int j) {
        int k;
        String s;
        s = new String();
        for(k=0;k<j;k++)
        {
           if(arr[k]=='{')
           {
               k++;
               if(k<j && arr[k]=='t')
               {
                   k++;
               }
           }
        }
    }

    Handler replyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            byte[] arr = bundle.getByteArray("msg");
            String s = arr.toString();

            scanPacket(arr, arr.length);
            findPacket(arr, PH_ORP_Tester.spareJ);
        }
    };

    public Thread readThread = new Thread() {
        public void run() {
            while (PH_ORP_Tester.activityAlive) {
                try {
                    // Uses the static socket that connectThread set; if the connection failed,
                    // this throws and the loop keeps retrying every 200 ms.
                    InputStream input = socket.getInputStream();
                    // The buffer is sized to what is already waiting, so an empty poll makes a
                    // zero-length array that is not forwarded.
                    int bytesToRead = input.available();
                    byte[] buffer = new byte[bytesToRead];
                    input.read(buffer);
                    if (bytesToRead > 0) {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("msg", buffer);
                        msg.setData(bundle);
                        // Moves the bytes to readHandler's thread, so the parsing and the static
                        // field writes happen there, not on this thread.
                        readHandler.sendMessage(msg);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    // Poll interval; PH_ORP_Tester.activityAlive is checked once per pass, so the
                    // loop can run up to one interval after it turns false.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Created with the no-argument Handler constructor, so messages run on the Looper of the
     * thread that built this object.
     */
    Handler readHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            retryCount = 5;
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            byte[] arr = bundle.getByteArray("msg");
            String s = arr.toString();
            scanPacket(arr, arr.length);
            // PH_ORP_Tester.spareJ is passed as the command value that findPacket forwards to
            // parseData.
            findPacket(arr, PH_ORP_Tester.spareJ);
        }
    };

    /**
     * Builds header 01 FE 68 plus a length byte, then the payload, then trailer 67 FD 02; a 5-byte
     * payload gives 4 + 5 + 3 = 12 bytes with length byte 5. The length is cast to byte, so only
     * payloads up to 255 bytes get a matching length.
     */
    public void wrapAndSend(byte[] arr, int command) {
        byte[] b1 = new byte[]{0x01, (byte) 0xfe, 0x68, (byte) (arr.length)};
        byte[] b2 = new byte[]{0x67, (byte) 0xfd, 0x02};
        byte[] b = new byte[b1.length + arr.length + b2.length];
        System.arraycopy(b1, 0, b, 0, b1.length);
        System.arraycopy(arr, 0, b, b1.length, arr.length);
        System.arraycopy(b2, 0, b, (b1.length + arr.length), b2.length);

        if (command == 5) {
            sendAsync(b);
        }
    }

    /**
     * The write runs on a new thread so the caller, often the UI thread, does no network I/O;
     * while PH_ORP_Tester.debugFlag is set, nothing is sent.
     */
    public static void sendAsync(final byte[] arr) {
        if (PH_ORP_Tester.debugFlag) return;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    printStream.write(arr);
                    printStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public static void sendPacket(byte[] bytes) {
        if (PH_ORP_Tester.debugFlag) return;

        // "-{" + 8 bytes + ":" + the same 8 bytes + "}"
        byte[] arr = new byte[]{0x2d, 0x7b, 0, 0, 0, 0, 0, 0, 0, 0, 0x3a, 0, 0, 0, 0, 0, 0, 0, 0, 0x7d};

        // A payload of any other length is not copied, so both 8-byte slots stay zero.
        if (bytes.length == 8) {
            // Payload goes to indexes 2–9 and again to 11–18, around the separator at index 10.
            for (int k = 0; k < 8; k++) arr[k + 2] = bytes[k];
            for (int k = 0; k < 8; k++) arr[k + 11] = bytes[k];
        }
        String s = new String(arr);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    printStream.write(arr);
                    printStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    @SuppressLint("NewApi")
    public void parseData(byte[] data, int len, int command) {
        System.out.println("---------new data");
        if (len < 3) return;

        // More than 0x34 bytes guarantees every index read below up to 0x34; the extended block
        // further down needs a separate, larger check.
        if (data[0] == 0x53 && data[1] == 0x50 && data[2] == 0x53 && data.length > 0x34) {
            PH_ORP_Tester.rawSensorP = (data[0x0a] * 100 + data[0x0b]);
            if (PH_ORP_Tester.phVisible) {
                PH_ORP_Tester.phValue = (data[0x04] * 100 + data[0x05]);
                PH_ORP_Tester.phTargetRaw = (data[0x0c] * 100 + data[0x0d]);
                PH_ORP_Tester.phMinRaw = (data[0x0e] * 100 + data[0x0f]);
                PH_ORP_Tester.calRef1 = (data[0x18] * 100 + data[0x19]);
                PH_ORP_Tester.calValue1 = (data[0x1a] * 100 + data[0x1b]);
                PH_ORP_Tester.calRef2 = (data[0x1c] * 100 + data[0x1d]);
                PH_ORP_Tester.calValue2 = (data[0x1e] * 100 + data[0x1f]);
                PH_ORP_Tester.calRef3 = (data[0x20] * 100 + data[0x21]);
                PH_ORP_Tester.calValue3 = (data[0x22] * 100 + data[0x23]);
                PH_ORP_Tester.phRawValue = (data[0x31] * 100 + data[0x32]);

                // Over 0xa2 bytes means the control block up to index 0xa2 is present; byte 0x3f
                // selects the mode, with 27 and 37 handled here and 38 in the ORP branch.
                if (data.length > 0xa2) {
                    if (data[0x3f] == 27 || data[0x3f] == 37) {
                        PH_ORP_Tester.timerEnabled = true;
                        PH_ORP_Tester.limitMv = data[0x40] * 100 + data[0x41];
                        PH_ORP_Tester.limitRange = data[0x42];
                        PH_ORP_Tester.spareState = data[0x43];
                        PH_ORP_Tester.dosingRunning = data[0x44];
                        if (data[0x3f] == 37) {
                            // One entry per hour 0–23: count at 0x57 + p, seconds in a byte pair
                            // from 0x6f + 2p, so hour 2 reads 0x59 and 0x73/0x74; bytes 40 and 0
                            // give 4000, which is capped to 3600.
                            for (int p = 0; p < 24; p++) {
                                PH_ORP_Tester.openTimesPerHour[p] = data[0x57 + p];
                                PH_ORP_Tester.openSecondsPerHour[p] = (data[0x6f + p * 2] * 100 + data[0x70 + p * 2]);
                                if (PH_ORP_Tester.openSecondsPerHour[p] > 3600) {//max one hour
                                    PH_ORP_Tester.openSecondsPerHour[p] = 3600;
                                }
                            }
                        }
                    }
                }
            }
            if (PH_ORP_Tester.orpVisible) {
                // ORP readings and references are stored with an offset of 500, so bytes 7 and 50
                // give 750 − 500 = 250; the calibration raw values at 0x26 and 0x2a are not
                // offset.
                PH_ORP_Tester.orpValue = (data[0x06] * 100 + data[0x07] - 500);
                PH_ORP_Tester.spareS = (data[0x10] * 100 + data[0x11] - 500);
                PH_ORP_Tester.spareT = (data[0x12] * 100 + data[0x13] - 500);
                PH_ORP_Tester.orpCalRef2 = (data[0x24] * 100 + data[0x25] - 500);
                PH_ORP_Tester.orpCalValue2 = (data[0x26] * 100 + data[0x27]);
                PH_ORP_Tester.orpCalRef1 = (data[0x28] * 100 + data[0x29] - 500);
                PH_ORP_Tester.orpCalValue1 = (data[0x2a] * 100 + data[0x2b]);
                PH_ORP_Tester.orpRawValue = (data[0x33] * 100 + data[0x34]);

                if (data.length > 0xa2) {
                    if (data[0x3f] == 38) {
                        PH_ORP_Tester.limitModeOn = true;
                        PH_ORP_Tester.limitMv = data[0x40] * 100 + data[0x41];
                        PH_ORP_Tester.limitRange = data[0x42];
                        PH_ORP_Tester.spareState = data[0x43];
                        PH_ORP_Tester.dosingRunning = data[0x44];

                        if (data[0x3f] == 38) {
                            for (int p = 0; p < 24; p++) {
                                PH_ORP_Tester.openTimesPerHour[p] = data[0x57 + p];
                                PH_ORP_Tester.openSecondsPerHour[p] = (data[0x6f + p * 2] * 100 + data[0x70 + p * 2]);
                                if (PH_ORP_Tester.openSecondsPerHour[p] > 3600) {//max one hour
                                    PH_ORP_Tester.openSecondsPerHour[p] = 3600;
                                }
                            }

                        }
                    }
                }
            }

            // The timer fields are decoded for all three modes, whether or not pH or ORP is
            // visible.
            if (data.length > 0xa2) {
                if (data[0x3f] == 27 || data[0x3f] == 37 || data[0x3f] == 38) {
                    PH_ORP_Tester.timerIndex = data[0x45];
                    PH_ORP_Tester.currentHour = data[0x46];
                    PH_ORP_Tester.currentMinute = data[0x47];
                    PH_ORP_Tester.weekDayFlags[0] = data[0x48];
                    PH_ORP_Tester.weekDayFlags[1] = data[0x49];
                    PH_ORP_Tester.weekDayFlags[2] = data[0x4a];
                    PH_ORP_Tester.weekDayFlags[3] = data[0x4b];
                    PH_ORP_Tester.weekDayFlags[4] = data[0x4c];
                    PH_ORP_Tester.weekDayFlags[5] = data[0x4d];
                    PH_ORP_Tester.weekDayFlags[6] = data[0x4e];
                    PH_ORP_Tester.timerMinutes = (data[0x4f] * 100 + data[0x50]);
                    PH_ORP_Tester.dutyMinutes = (data[0x51] * 100 + data[0x52]);
                    PH_ORP_Tester.dutySeconds = (data[0x53] * 100 + data[0x54]);
                    PH_ORP_Tester.dosingEnabled = data[0x55];
                    PH_ORP_Tester.dosingMode = data[0x56];

                    // Indexes 0x9f–0xa2 are the last ones; 0xa2 is the highest index the length
                    // check allows.
                    PH_ORP_Tester.pumpState = data[0x9f];
                    PH_ORP_Tester.auxState = data[0xa0];
                    PH_ORP_Tester.auxValue = data[0xa1] * 100 + data[0xa2];
                    System.out.println("orp control:w:" + PH_ORP_Tester.timerIndex + ",h:" + PH_ORP_Tester.currentHour + ",m:" + PH_ORP_Tester.currentMinute + ",openCount:" + PH_ORP_Tester.timerMinutes + ",start:" + PH_ORP_Tester.dutyMinutes + ",end:" + PH_ORP_Tester.dutySeconds);
                }
            }

            // Temperature, its raw value, its offset and the relay state are updated only while
            // temperature is visible.
            if (PH_ORP_Tester.temperatureVisible) {
                PH_ORP_Tester.temperature = (data[0x08] * 100 + data[0x09]);
                PH_ORP_Tester.tempRaw = (data[0x14] * 100 + data[0x15]);
                PH_ORP_Tester.tempOffset = (data[0x16] * 100 + data[0x17]);
                PH_ORP_Tester.relayState = data[0x30];
            }

            System.out.println("pppph"+PH_ORP_Tester.phTargetRaw+"  "+PH_ORP_Tester.tempRaw);

            // The error code and the redraw request are applied to every frame of this kind,
            // whatever the visibility flags.
            PH_ORP_Tester.errorCode = data[0x2c];
            PH_ORP_Tester.sendDisplayMessage(1, 1);
        }
        if (data[0] == 0x52 && data[1] == 0x44) {//RD
            int g = data[2];
        }
        if (data[0] == 0x53 && data[1] == 0x53 && data[2] == 0x4c) {//SSL
            System.out.println("GOT SSID LIST" + Arrays.toString(data));
        }
    }

    // the start of a frame that the last read cut off, put before the next read's bytes
    private byte[] pending = new byte[0];

    /**
     * Parses each frame found that starts with 01 FE 68. The trailing bytes are not checked.
     */
    public void findPacket(byte[] arr, int j) {
        // Puts back the partial frame left by the previous call, so a frame split across two reads
        // is parsed whole.
        arr = StreamUtils.concat(pending, arr);
        pending = new byte[0];
        // Below 3 bytes no full start marker can exist.
        if (arr.length < 3) {
            return;
        }
        int i;

        i = 0;
        // Stops 2 short of the end so that i + 2 stays in range.
        while (i < arr.length - 2) {
            if (arr[i] == 0x01 && arr[i + 1] == (byte) 0xfe && arr[i + 2] == 0x68) {
                int len = arr.length - i;
                // len counts the bytes from the marker to the end; a frame needs 4 header bytes
                // plus the length byte's value. With the marker at i = 10 in 20 bytes and length
                // 12, it needs 16 but has 10, so those 10 bytes wait in pending. The & 0xff reads
                // the length as 0–255.
                if (len < 4 || len < (arr[i + 3] & 0x000000ff) + 4) {//full packet not found
                    pending = Arrays.copyOfRange(arr, i, arr.length);
                    return;
                }
                // The payload starts right after the 4-byte header.
                byte[] data = new byte[(arr[i + 3] & 0x000000ff)];
                for (int p = 0; p < (arr[i + 3] & 0x000000ff); p++) {
                    data[p] = arr[i + 4 + p];
                }
                parseData(data, data.length, j);
                // With this step and the i++ below, the scan resumes right after the payload; for
                // a frame at 0 with length 5 it resumes at 9, the first trailer byte.
                i += data.length + 3;
            }
            i++;
        }
    }
}
