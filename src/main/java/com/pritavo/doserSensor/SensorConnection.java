/*
 * Holds one TCP link to a sensor on port 8080 and turns the bytes received into values stored on
 * doserSensor. connectThread opens the socket, starts readThread and sends two opening requests.
 * readThread polls the stream every 200 ms and passes each non-empty buffer to readHandler.
 * parseFrames then cuts 01 FE 68 frames out of the byte stream, carrying a partial frame over to
 * the next buffer. handleFrame stores status values and reading pages and asks for the next page.
 * The socket and streams are static, so the static send methods share them with every instance.
 */
package com.pritavo.doserSensor;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.dosing.AppUtils;
import app.device.StreamUtils;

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

public class SensorConnection {
    public int[] values = new int[50];
    public String host = "";
    public static boolean received[] = new boolean[50];
    static public int[][] rows4 = new int[50][4];
    static public int[][] rows7 = new int[50][7];
    static public InetAddress address = null;
    static public int port = 8080;
    static public boolean ready = false;
    static public boolean paused = false;
    static public boolean failed = false;
    static public boolean stopped = false;
    static public boolean statusFlags[] = {false, false, false, false};

    public static Socket socket;
    int[] counts = {0, 0, 0};
    public static PrintWriter writer;
    public static OutputStream outputStream;
    /**
     * The stream that sendRaw and sendPacket write to; connectThread assigns it.
     */
    public static PrintStream textOut;

    /**
     * readHandler sets this back to 5 on every received buffer.
     */
    public static int retryCountdown = 5;

    public boolean busy = false;


    public SensorConnection() {

    }

    public static void scanMarkers(byte[] buf, int s) {
        String str = new String();
        int i = 0;
        while (i < s) {
            if (buf[i] == '{' && i + 1 < s) {
                i++;
                if (buf[i] == 't') {
                    i++;
                }
            }
            i++;
        }
    }

    public Thread connectThread = new Thread() {
        public void run() {

            AppUtils.logRunning("seningTCP_connectTCP");

            socket = new Socket();

            try {
                // A failed lookup is only logged; the next step connects by host name again.
                address = InetAddress.getByName(host);
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            }

            try {
                // Connects with no explicit timeout, and posts what 2 to
                // doserSensor.connectHandler before the streams are set up.
                socket = new Socket(host, 8080);
                Message msg = new Message();
                msg.what = 2;
                doserSensor.connectHandler.sendMessage(msg);
                try {
                    outputStream = socket.getOutputStream();

                    writer = new PrintWriter(outputStream, true);
                    textOut = new PrintStream(outputStream);

                    // This check stops a second connect from starting the reader while it is still
                    // running.
                    if (!readThread.isAlive()) {
                        readThread.start();
                    }

                    byte[] textCommand = new byte[]{'C', 'H', 'K', 'S', 0};
                    // Opening exchange: a four-letter request in a 01 FE 68 frame, then, after 200
                    // ms, an eight-byte packet through sendPacket.
                    sendFrame(textCommand, 5);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    byte[] customCommand = new byte[]{'c', 'z', 0, 0, 0, 0, 0, 0};

                    sendPacket(customCommand);

                } catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (IOException e) {
                // A failed connect posts what 1 with type 1 to doserSensor.connectHandler.
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("type", 1);
                msg.what = 1;
                msg.setData(bundle);
                doserSensor.connectHandler.sendMessage(msg);
                e.printStackTrace();
            }
        }

    };

    /**
     * Handles a buffer the same way readHandler does, but leaves retryCountdown unchanged.
     */
    Handler replyHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            byte[] buf = data.getByteArray("msg");
            String str = buf.toString();

            scanMarkers(buf, buf.length);

            parseFrames(buf, doserSensor.counter);
        }
    };


    public Thread readThread = new Thread() {
        public void run() {
            // Each pass reads whatever available() reports, which may be zero. Only non-empty
            // reads are posted, and the 200 ms sleep sets the polling rate.
            while (doserSensor.active) {
                try {
                    InputStream inputStream = socket.getInputStream();
                    int available = inputStream.available();
                    byte[] buf = new byte[available];
                    inputStream.read(buf);
                    if (available > 0) {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("msg", buf);
                        msg.setData(bundle);
                        // Parsing happens in the handler, so handleFrame's adapter and field
                        // updates run on the handler's looper, not on this thread.
                        readHandler.sendMessage(msg);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Handler() with no arguments binds to the looper of the thread that constructs this
     * SensorConnection.
     */
    Handler readHandler = new Handler() {
        public void handleMessage(Message msg) {
            SensorConnection.retryCountdown = 5;
            super.handleMessage(msg);
            Bundle data = msg.getData();
            byte[] buf = data.getByteArray("msg");
            String str = buf.toString();
            scanMarkers(buf, buf.length);

            parseFrames(buf, doserSensor.counter);
        }
    };

    /**
     * Sends nothing while doserSensor.keepOpen is set. Otherwise each write gets its own thread,
     * since Android forbids network writes on the main thread.
     */
    public static void sendRaw(final byte[] frame) {
        if (doserSensor.keepOpen) return;

        new Thread(new Runnable() {
            public void run() {
                try {
                    textOut.write(frame);
                    textOut.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static void sendPacket(byte[] data) {
        if (doserSensor.keepOpen) return;

        // A fixed 20-byte frame: bytes 2 to 9 and bytes 11 to 18 both carry the payload. Data that
        // is not exactly 8 bytes long leaves them zero.
        byte[] frame = new byte[]{0x2d, 0x7b, 0, 0, 0, 0, 0, 0, 0, 0, 0x3a, 0, 0, 0, 0, 0, 0, 0, 0, 0x7d};
        if (data.length == 8) {
            for (int i = 0; i < 8; i++) {
                frame[2 + i] = data[i];
                frame[11 + i] = data[i];
            }
        }

        String str = new String(frame);
        System.out.println(toHex(frame));
        new Thread(new Runnable() {
            public void run() {
                try {
                    textOut.write(frame);
                    textOut.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Returns null for null or empty input. Each byte becomes two lowercase hex digits, so {0x01,
     * (byte) 0xfe} gives "01fe".
     */
    public static String toHex(byte[] buffer) {
        StringBuilder sb = new StringBuilder("");
        if (buffer == null || buffer.length <= 0) {
            return null;
        }

        for (int i = 0; i < buffer.length; i++) {
            int value = buffer[i] & 0xFF; // & 0xFF to treat as unsigned
            String hexValue = Integer.toHexString(value);
            if (hexValue.length() < 2) {
                sb.append(0);
            }
            sb.append(hexValue);
        }
        return sb.toString();
    }

    // Wraps the payload in a 01 FE 68 <length> header and sends it when flag is 5
    public void sendFrame(byte[] dHex, int flag) {
        byte[] prefixes = new byte[]{
                (byte) 0x01, (byte) 0xfe, 0x68, (byte) dHex.length        // set header flag 0x68
        };
        // Every frame ends with 67 FD 02, so {'D','R','R',1} becomes 11 bytes: 01 FE 68 04, the
        // four payload bytes, then 67 FD 02.
        byte[] suffixes = new byte[]{0x67, (byte) 0xfd, 0x02};
        byte[] resultDatas = new byte[4 + dHex.length + 3];
        int mIndex = 0;
        System.arraycopy(prefixes, 0, resultDatas, mIndex, prefixes.length);
        System.arraycopy(dHex, 0, resultDatas, mIndex + prefixes.length, dHex.length);
        System.arraycopy(suffixes, 0, resultDatas, mIndex + prefixes.length + dHex.length, 3);

        // Any flag other than 5 builds the frame but sends nothing.
        switch (flag) {
            case 5:
                sendRaw(resultDatas);
                break;
            default:;
        }
    }

    @SuppressLint("NewApi")
    public void handleFrame(byte[] frame, int len, int imgsize) {
        // 一个循环开始的标志语句
        System.out.println("---------new data");
        // The payload passed in has no marker or length byte; anything shorter than three bytes
        // cannot hold a tag.
        if (len < 3) return;

        // SYS status frame
        if (frame[0] == 'S' && frame[1] == 'Y' && frame[2] == 'S' && frame.length >= 24) {
            // Bytes 3 and 4 go to hours and minutes, and bytes 5 to 8 are copied unchanged.
            doserSensor.hours = frame[3];
            doserSensor.minutes = frame[4];
            doserSensor.reservedByte1 = frame[5];
            doserSensor.reservedByte2 = frame[6];
            doserSensor.reservedByte3 = frame[7];
            doserSensor.reservedByte4 = frame[8];

            for (int i = 0; i < 5; i++) {

                // Each of the five channels is three base-100 digits read as signed bytes, so 1,
                // 23, 45 gives 12345. Channel 4 uses bytes 21 to 23, which is why 24 bytes are
                // required.
                doserSensor.channelValues[i] = (long) (frame[3 * i + 9] * 10000 + frame[3 * i + 10] * 100 + frame[3 * i + 11]);
            }

            // Until both reading pages have arrived, each status frame requests page 1. After
            // that, it is answered with an eight-byte packet.
            if (doserSensor.ready == false) {
                doserSensor.connection.sendFrame(new byte[]{'D', 'R', 'R', 1}, 5);
                System.out.println("");
            } else {

                sendPacket(new byte[]{'_', (byte) 0, 0, 0, 0, 0, 0, 0});
            }

            System.out.println("");

            doserSensor.sendUiMessage(1, 1);
        }

        else if (frame[0] == 'R' && frame[1] == 'D')
        {
            byte enter = frame[2];
        }

        // Sensor data frame, 0x44: 'D'
        else if (frame[0] == 'D' && frame[1] == 'R' && frame[2] == 'R' && frame.length >= 4) {
            System.out.println("");
            // Page 1 holds three 24-entry columns of two-byte base-100 values at offsets 4, 52 and
            // 100, so bytes 3, 25 give 325. The last byte read is 147, hence the 148 minimum.
            if (frame[3] == 1 && frame.length >= 148) {
                for (int i = 0; i < 24; i++) {
                    doserSensor.readings[i][0] = frame[2 * i + 4] * 100 + frame[2 * i + 5];
                    doserSensor.readings[i][1] = frame[2 * i + 52] * 100 + frame[2 * i + 53];
                    doserSensor.readings[i][2] = frame[2 * i + 100] * 100 + frame[2 * i + 101];
                }
                // Page 2 is requested only after page 1 has been stored, so the pages arrive in
                // order.
                doserSensor.connection.sendFrame(new byte[]{'D', 'R', 'R', 2}, 5);
                System.out.println("");
            } else if (frame[3] == 2 && frame.length >= 100) {
                System.out.println("");
                // Page 2 fills columns 3 and 4 from offsets 4 and 52 and ends at byte 99.
                for (int i = 0; i < 24; i++) {
                    doserSensor.readings[i][3] = frame[2 * i + 4] * 100 + frame[2 * i + 5];
                    doserSensor.readings[i][4] = frame[2 * i + 52] * 100 + frame[2 * i + 53];
                    // Once ready is true, later status frames stop requesting pages.
                    doserSensor.ready = true;
                    doserSensor.adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // the start of a frame that the last read cut off, put before the next read's bytes
    private byte[] pending = new byte[0];

    // Scans the received bytes for 01 FE 68 frames and hands each payload to handleFrame
    public void parseFrames(byte[] buf, int maxFrameLength) {
        // Bytes held over from the previous call go first, so a frame split across two reads is
        // joined before scanning.
        buf = StreamUtils.concat(pending, buf);
        pending = new byte[0];
        int readLength = buf.length;
        if (readLength < 3) return;

        int x = 0;
        int r = 0;
        // The loop stops when fewer than three bytes remain, since a marker needs three; bytes
        // before a marker are skipped one at a time.
        while (r < (readLength - 2)) {

            //find start marker in stream
            if (buf[r] != 0x01 || buf[r + 1] != (byte) 0xfe || buf[r + 2] != 0x68) {
                r++;
                continue;
            }

            // incomplete frame: wait for the rest in the next TCP payload
            int frameLength = readLength - r;
            int lengthIndex = r + 3;
            // A frame needs its payload length plus four bytes from the marker. Example: a marker
            // at r = 10 with length 148 in a 100-byte buffer leaves only 90 bytes, so those 90 are
            // kept in pending and parsing stops.
            if (lengthIndex >= readLength || frameLength < (buf[lengthIndex] & 0xff) + 4) {
                pending = Arrays.copyOfRange(buf, r, readLength);
                return;
            }

            int length = buf[lengthIndex] & 0xff; // maximum length 255
            byte[] frame = new byte[length];
            for (; x < (buf[lengthIndex] & 0xff); x++) frame[x] = buf[r + x + 4];

            //handle received frame
            handleFrame(frame, length, maxFrameLength);
            // Skips only the header and payload; the 67 FD 02 trailer is then passed over by the
            // marker scan without being checked.
            r += length + 4;
            x = 0;
        }
    }
}
