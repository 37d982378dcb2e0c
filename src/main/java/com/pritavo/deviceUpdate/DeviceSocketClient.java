/*
 * Exchanges length-prefixed frames with a device during an update, over TCP or over a Bluetooth LE
 * session when one is active. connectThread opens the socket, sets up the shared static output
 * streams and starts readThread. readThread polls the socket every 200 ms and posts each chunk to
 * readHandler. readHandler feeds the chunks to parseFrames, which splits them into status and data
 * frames and keeps an incomplete frame for the next chunk. The frame handlers update shared state
 * in deviceUpdate (progress, busy, marker) and notify its progressHandler, while outgoing frames
 * go through sendBytes.
 */
package com.pritavo.deviceUpdate;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pritavo.SKH.SKH;
import com.pritavo.SKH.TcpClient;
import com.pritavo.mainController.searchDevices;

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

import app.bluetooth.BleController;
import app.device.StreamUtils;

public class DeviceSocketClient {
    public static boolean ready = false;
    public  boolean transferring = false;
    public static boolean busy =false;
    public static boolean paused = false;
    public static boolean waiting = false;
    /**
     * readHandler sets this back to 5 each time bytes arrive from the socket.
     */
    public static int idleTicks = 5;

    public static OutputStream outputStream;
    public static PrintWriter writer;
    public static Socket socket =null;
    /**
     * connectThread sets this once the socket connects; until then sendBytes drops TCP writes
     * without error.
     */
    public static PrintStream printStream = null;

    public static InetAddress address = null;
    public static int port = 8080;
    public static boolean[] flags = new boolean[50];

    public static boolean[] channelEnabled;
    public static int[][] slotTable = new int[50][4];
    public static int[][] channelTable = new int[50][7];

    public int[] counters = new int[50];

    /**
     * connectThread reads this when it runs, so it has to be set before that thread starts.
     */
    public String host = "192.168.16.13";

    int[] ackBytes = {0, 0, 0};

    static {
        channelEnabled = new boolean[]{false, false, false, false};
    }

    /**
     * Writes raw bytes on a new thread so the caller does not block on I/O; nothing is sent while
     * deviceUpdate.paused is set.
     */
    public static void sendBytes(byte[] bytes) {
        if (deviceUpdate.paused) {
            return;
        }
        // An active BLE session takes priority over the socket, and the write is skipped if no BLE
        // manager exists yet.
        if (BleController.sessionActive) {
            new Thread(new Runnable() {
                public void run() {
                    if (BleController.bleManager != null) {
                        BleController.bleManager.write(bytes);
                    }
                }
            }).start();
        } else {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Copied to a local so the null check and the writes use the same stream
                        // even if the field changes meanwhile.
                        PrintStream stream = printStream;
                        if (stream == null) {
                            return;
                        }
                        stream.write(bytes);
                        stream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Builds a frame from a 4-byte header (1, -2, 'h', payload length), the body and the 3-byte
     * tail 103, -3, 2, so a 3-byte body gives a 10-byte frame. The length fits in one byte, which
     * parseFrames reads back as unsigned.
     */
    public void sendShortFrame(byte[] body, int retryMax) {
        byte[] header = new byte[]{1, -2, 'h', (byte) body.length};
        byte[] tail = new byte[]{103, -3, 2};
        byte[] frame = new byte[(header.length + body.length + tail.length)];
        System.arraycopy(header, 0, frame, 0, header.length);
        System.arraycopy(body, 0, frame, header.length, body.length);
        System.arraycopy(tail, 0, frame, header.length + body.length, tail.length);
        // The frame is sent only when retryMax is exactly 5; any other value builds the frame and
        // discards it.
        if (retryMax == 5) {
            Log.d("filepart", "发送 一类");
            sendBytes(frame);
        }
    }

    /**
     * Uses header byte 7 and a 5-byte header whose length is split in base 100, so a 250-byte body
     * gives the bytes 2 and 50.
     */
    public void sendChecksumFrame(byte[] body, int retryMax) {
        byte[] header = new byte[]{7, -2, 'h', (byte) (body.length / 100), (byte) (body.length % 100)};
        byte[] tail = new byte[]{103, -3, 2};
        byte[] frame = new byte[(header.length + body.length + tail.length)];
        // Sums every byte except the last as signed values and stores the low 8 bits in the last
        // byte, overwriting the caller's array. For the body {1, 2, 3, 0}, the last byte becomes
        // 6. The body must hold at least one byte.
        int checksum = 0;
        for (int i = 0; i < body.length - 1; i++) {
            checksum += body[i];
        }
        body[body.length - 1] = (byte) checksum;
        System.arraycopy(header, 0, frame, 0, header.length);
        System.arraycopy(body, 0, frame, header.length, body.length);
        System.arraycopy(tail, 0, frame, header.length + body.length, tail.length);
        if (retryMax == 5) {
            Log.d("filepart", "发送 二类");
            sendBytes(frame);
        }
    }

    @SuppressLint("NewApi")
    public void handleDataFrame(byte[] data, int length, int devType) {
        Log.d("filepart", "二类");
        if (length < 3) {
            return;
        }
        // For these sensing versions, every incoming data frame sets TcpClient.statusCode to 10
        // before its content is checked.
        if (deviceUpdate.sensingVersion[1] == 10 || deviceUpdate.sensingVersion[1] == 11) {
            String deviceId = SKH.deviceId;
            TcpClient.statusCode = 10;

        }

        // An "SSD" frame reports transfer progress and needs at least 19 bytes.
        if (data[0] == 83 && data[1] == 83 && data[2] == 68) {
            if (length < 19 || data.length < 19) {
                return;
            }
            // The index is built from three signed base-100 digits, so the bytes 0, 12, 34 give
            // 1234.
            int currentBlockIndex = (data[3] * 10000) + (data[4] * 100) + data[5];
            // bytes 6..18 are read but not used; a shorter frame is ignored above
            for (int i = 6; i <= 18; i++) {
                byte unused = data[i];
            }

            deviceUpdate.progress = currentBlockIndex;
            deviceUpdate.busy = true;
            Handler handler = deviceUpdate.progressHandler;

            Message message;
            message = new Message();
            // The transfer counts as done once progress reaches chunkCount plus twice retryLimit
            // minus one; with 100 chunks and a limit of 3, that is 105. Message 2 then clears
            // busy, while message 1 leaves busy set.
            if (deviceUpdate.progress >= deviceUpdate.chunkCount + (deviceUpdate.retryLimit * 2) - 1) {
                message.what = 2;
                handler.sendMessage(message);
                deviceUpdate.busy = false;
            } else {
                message.what = 1;
                handler.sendMessage(message);

            }



        }


    }

    @SuppressLint("NewApi")
    public void handleStatusFrame(byte[] data, int length, int devType) {
        if (length < 3) {
            return;
        }
        Log.d("filepart", "一类");
        // An "HEA" frame carries one status byte that is stored as deviceUpdate.marker; a value
        // below 6 also clears busy.
        if (data[0] == 72 && data[1] == 69 && data[2] == 65) {
            if (length < 4 || data.length < 4) {
                return;
            }

            Log.d("filepart", "心跳包" + data[3]);
            if (data[3] < 6) {
                deviceUpdate.busy = false;
            }
            deviceUpdate.marker = data[3];

        }
        // An "ERR" frame sends message 3 and clears busy; no frame matches both checks because
        // their first bytes differ.
        if (data[0] == 69 && data[1] == 82 && data[2] == 82) {
            Message msg = new Message();

            msg.what = 3;
            deviceUpdate.progressHandler.sendMessage(msg);
            deviceUpdate.busy = false;
        }
    }

    // the start of a frame that the last read cut off, put before the next read's bytes
    private byte[] pending = new byte[0];

    /**
     * Both frame types share the layout marker, -2, 104, an unsigned length byte, then the
     * payload. Marker 1 goes to handleStatusFrame and marker 7 goes to handleDataFrame. Any other
     * byte, including the tail bytes that senders append, is skipped one at a time.
     */
    public void parseFrames(byte[] data, int devType) {
        // Bytes kept from the previous call go first, so a frame split across two reads is parsed
        // whole.
        data = StreamUtils.concat(pending, data);
        pending = new byte[0];
        if (data.length < 3) {
            return;
        }
        int i = 0;
        while (i < data.length - 2) {
            if ((data[i] == 1) && (data[i + 1] == -2) && (data[i + 2] == 104)) {
                // If the length byte or the payload has not fully arrived, everything from the
                // header's first byte is saved into pending and parsing stops. For example, the
                // header 1, -2, 104, 4 followed by only two payload bytes leaves 6 bytes where 8
                // are needed.
                if (i + 3 >= data.length || data.length - i < (data[i + 3] & 255) + 4) {
                    pending = Arrays.copyOfRange(data, i, data.length);
                    return;
                }
                byte[] buffer = new byte[(data[i + 3] & 255)];
                int j = 0;
                while (j < (data[i + 3] & 255)) {
                    buffer[j] = data[(j + i) + 4];
                    j++;
                }
                handleStatusFrame(buffer, buffer.length, devType);
                // Skips the 4 header bytes plus the payload, so a length of 4 moves the scan 8
                // bytes ahead.
                i += buffer.length + 4;
            } else if ((data[i] != 7) || (data[i + 1] != -2) || (data[i + 2] != 104)) {
                i++;
            } else if (i + 3 < data.length && data.length - i >= (data[i + 3] & 255) + 4) {
                byte[] buffer = new byte[(data[i + 3] & 255)];
                int j = 0;
                while (j < (data[i + 3] & 255)) {
                    buffer[j] = data[(j + i) + 4];
                    j++;
                }
                handleDataFrame(buffer, buffer.length, devType);
                i += buffer.length + 4;
            } else {
                pending = Arrays.copyOfRange(data, i, data.length);
                return;
            }
        }
    }



    /**
     * Parses incoming bytes like readHandler but leaves idleTicks unchanged. A Handler built with
     * no Looper runs on the constructing thread's looper, so both handlers use parseFrames and
     * pending from that one thread.
     */
    Handler parseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            byte[] data = msg.getData().getByteArray("msg");
            data.toString();
            parseFrames(data, deviceUpdate.pending);

        }
    };

    /**
     * Reports through deviceUpdate.connectHandler: message 2 on success, or message 1 with bundle
     * type 1 when the connection fails.
     */
    public Thread connectThread = new Thread() {
        @Override
        public void run() {

            AppUtils.logRunning("seningTCP_connectTCP");

            socket = new Socket();
            InetSocketAddress inetSocketAddress = new InetSocketAddress(host, 8080);

            try {
                address = InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            try {
                // This blocking constructor replaces the unconnected socket made above, and it is
                // the one the streams and readThread use.
                socket = new Socket(host, 8080);

                Message message = new Message();
                message.what = 2;
                deviceUpdate.connectHandler.sendMessage(message);

                try {
                    outputStream = socket.getOutputStream();
                    writer = new PrintWriter(outputStream, true);
                    printStream = new PrintStream(outputStream);

                    // A Java Thread object can be started only once, so the check keeps a running
                    // reader from being started again.
                    if (!readThread.isAlive())
                        readThread.start();
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) { // 获取输入,输出流
                    e.printStackTrace();

                }
            } catch (IOException e) {
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("type", 1);
                message.what = 1;
                message.setData(bundle);
                deviceUpdate.connectHandler.sendMessage(message);

                e.printStackTrace();
            }



        }
    };

    /**
     * Loops while deviceUpdate.active is true and needs connectThread to have set socket first.
     * Each non-empty read is posted to readHandler under the key "msg".
     */
    public Thread readThread = new Thread() {
        @Override
        public void run() {
            InputStream inputStream;
            while (deviceUpdate.active) {
                try {
                    inputStream = socket.getInputStream();
                    // available() counts only bytes readable without blocking, so the read does
                    // not wait on the socket; a zero count gives an empty array that is not
                    // posted.
                    int length = inputStream.available();
                    byte[] b = new byte[length];
                    inputStream.read(b);
                    if (length > 0) {
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("msg", b);
                        message.setData(bundle);
                        readHandler.sendMessage(message);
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
     * Runs the chunks posted by readThread on this object's looper thread and passes them to
     * parseFrames.
     */
    public Handler readHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Reset for every chunk before parsing, even when the chunk holds no complete frame.
            idleTicks = 5;
            super.handleMessage(msg);
            byte[] data = msg.getData().getByteArray("msg");
            data.toString();

            parseFrames(data, deviceUpdate.pending);
        }
    };
}
