/*
 * Keeps a TCP link to the sensor on port 8080 and turns the bytes it receives into updates of
 * mainPHSensor's static fields. Set host before starting connectThread: it opens the socket,
 * reports success or failure to mainPHSensor.dialogHandler, builds the static output streams,
 * starts readThread and sends an opening frame. readThread polls the socket every 200 ms and posts
 * each chunk to dataHandler, which calls extractFrames on that handler's thread. extractFrames
 * splits out 01 FE 68 length-prefixed frames, and parseFrame dispatches each one by its first
 * three bytes. Outgoing frames go through sendAsync or sendFrame; each writes on a new thread and
 * does nothing while mainPHSensor.sendDisabled is set.
 */
package com.pritavo.mainPHSensor;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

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

public class SensorConnection {
    public int[] readings = new int[50];
    public String host = "";

    /**
     * The last three raw pH readings, for the moving average in parseFrame; a zero first slot
     * means the window has not been seeded yet.
     */
    int[] readingWindow = {0, 0, 0};
    public boolean active = false;
    public static Socket socket;
    public static OutputStream outStream;
    public static int[][] dataTable = new int[50][4];
    public static int[][] recordTable = new int[50][7];
    public static InetAddress address = null;
    public static int port = 8080;
    public static boolean initDone = false;
    public static boolean sendReady = false;
    public static boolean recvReady = false;
    public static boolean closing = false;
    public static boolean[] ackFlags = new boolean[50];
    public static boolean[] sensorFlags = {false, false, false, false};

    public static int sendMode = 5;

    public SensorConnection() {
    }

    /**
     * Socket setup blocks, so it runs on its own thread. A Thread can be started only once, so one
     * connection attempt is made per SensorConnection.
     */
    public Thread connectThread = new Thread() {
        @Override
        public void run() {
            AppUtils.logRunning("seningTCP_connectTCP");
            socket = new Socket();
            InetSocketAddress socketAddress = new InetSocketAddress(host, 8080);
            try {
                address = InetAddress.getByName(host);
            } catch (UnknownHostException e2) {
                e2.printStackTrace();
            }
            try {
                // If the connect fails, the IOException skips to the outer catch, which sends
                // dialogHandler a what=1 message carrying type 1. On success what=2 is sent first,
                // before the streams exist.
                socket = new Socket(host, 8080);
                Message msg = new Message();
                msg.what = 2;
                mainPHSensor.dialogHandler.sendMessage(msg);
                try {
                    outStream = socket.getOutputStream();
                    writer = new java.io.PrintWriter(outStream, true);
                    printStream = new java.io.PrintStream(outStream);
                    // readThread reads from the static socket, so it is started only after the
                    // connect succeeds.
                    if (!readThread.isAlive()) {
                        readThread.start();
                    }

                    // The opening request is the letters c and z, padded to the eight bytes
                    // sendFrame requires; the 200 ms sleep holds this thread after the request is
                    // queued.
                    byte[] initData = {'c', 'z', 0, 0, 0, 0, 0, 0};
                    sendFrame(initData);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } catch (IOException e) {
                Message msg = new Message();
                Bundle bdl = new Bundle();
                bdl.putInt("type", 1);
                msg.what = 1;
                msg.setData(bdl);
                mainPHSensor.dialogHandler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    };

    public static void discardBytes(byte[] newBuffer, int bytes) {
        String readMessage = new String();
    }
    /**
     * Writes the frame unchanged on a new thread, so the caller never blocks on the socket.
     * printStream exists only after connectThread has connected.
     */
    public static void sendAsync(final byte[] data) {
        if (mainPHSensor.sendDisabled) return;
        new Thread(new Runnable() {
            public void run() {
                try {
                    printStream.write(data);
                    printStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Wraps an 8-byte payload in a fixed 20-byte frame that carries it twice, at offsets 2 and 11.
     * Any other length leaves both copies zero, and that frame is still sent; a hex dump goes to
     * standard output first.
     */
    public static void sendFrame(final byte[] strbyte) {
        if (mainPHSensor.sendDisabled) return;
        byte[] sendBytes = {0x2d, 0x7b, 0, 0, 0, 0, 0, 0, 0, 0, 0x3a, 0, 0, 0, 0, 0, 0, 0, 0, 0x7d};
        if (strbyte.length == 8) {
            for (int i = 0; i < 8; i++) {
                sendBytes[i + 2] = strbyte[i];
                sendBytes[i + 11] = strbyte[i];
            }
        }
        String msgStr = new String(sendBytes);
        System.out.println(toHex(sendBytes));
        new Thread(new Runnable() {
            public void run() {
                try {
                    printStream.write(sendBytes);
                    printStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    public static PrintWriter writer;
    public static PrintStream printStream;

    /**
     * Builds the WDA write of thresholds and calibration pairs. Each value goes out as two bytes,
     * hundreds then remainder, matching the b1*100+b2 decoding in parseFrame: a maxThreshold of
     * 745 goes as 7 and 45. Bytes 12 to 17 stay zero.
     */
    public static void sendStatusRequest() {
        if (mainPHSensor.sendDisabled) return;
        // Twenty fixed bytes plus four per calibration pair: dosingMode 2 gives 28 payload bytes.
        int payloadLen = 4 * 5 + mainPHSensor.dosingMode * 4;
        byte[] payload = new byte[payloadLen];
        payload[0] = (byte) (0 / 100);
        payload[1] = (byte) (mainPHSensor.maxThreshold / 100);
        payload[2] = (byte) (mainPHSensor.maxThreshold % 100);
        payload[3] = (byte) (mainPHSensor.minThreshold / 100);
        payload[4] = (byte) (mainPHSensor.minThreshold % 100);
        payload[5] = (byte) (mainPHSensor.dosingMode);
        payload[6] = (byte) (0);
        payload[7] = (byte) (0);
        payload[8] = (byte) (0);
        payload[9] = (byte) (0);
        payload[10] = (byte) (0);
        payload[11] = (byte) (0);
        payload[18] = (byte) (mainPHSensor.targetRaw / 100);
        payload[19] = (byte) (mainPHSensor.targetRaw % 100);
        for (int i = 0; i < mainPHSensor.dosingMode; i++) {
            payload[i * 4 + 20] = (byte) (mainPHSensor.upperCalPoints[i] / 100);
            payload[i * 4 + 21] = (byte) (mainPHSensor.upperCalPoints[i] % 100);
            payload[i * 4 + 22] = (byte) (mainPHSensor.lowerCalPoints[i] / 100);
            payload[i * 4 + 23] = (byte) (mainPHSensor.lowerCalPoints[i] % 100);
        }
        // After the 0x2D lead byte and 01 FE 68, the length byte counts the three command letters
        // plus the payload, which is 31 for dosingMode 2. The whole frame is then 8 + 28 + 3 = 39
        // bytes, including the fixed three-byte trailer.
        byte[] header = {0x2D, 0x01, (byte) 0xFE, 0x68, (byte) (3 + payloadLen), 'W', 'D', 'A'};
        byte[] checksum = {0x67, (byte) 0xFD, 0x02};
        int frameLen = 8 + payloadLen + 3;
        byte[] frame = new byte[frameLen];
        System.arraycopy(header, 0, frame, 0, 8);
        System.arraycopy(payload, 0, frame, 8, payloadLen);
        System.arraycopy(checksum, 0, frame, 8 + payloadLen, 3);
        sendAsync(frame);
    }

    /**
     * Lower-case hex with two digits per byte: {10, -1} gives 0aff. Null or empty input returns
     * null, not an empty string.
     */
    public static String toHex(byte[] buffer) {
        StringBuilder sb = new StringBuilder("");
        int length;
        if (buffer == null || (length = buffer.length) <= 0) {
            return null;
        }
        for (int i = 0; i < length; i++) {
            String hex = Integer.toHexString(buffer[i] & 0xff);
            if (hex.length() < 2) {
                sb.append(0);
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Frames a command as 01 FE 68, a one-byte length, the command bytes and the same fixed
     * trailer. The RDA request is 10 bytes with length byte 3. Only send_mode 5 sends; any other
     * mode builds the frame and drops it.
     */
    public void sendCommand(final byte[] strbyte, int send_mode) {
        byte[] header = {};
        header = new byte[4];
        header[0] = 0x01;
        header[1] = (byte) 0xFE;
        header[2] = 0x68;
        header[3] = (byte) strbyte.length;
        byte[] checksum = {0x67, (byte) 0xFD, 0x02};
        byte[] frame = new byte[4 + strbyte.length + 3];
        System.arraycopy(header, 0, frame, 0, 4);
        System.arraycopy(strbyte, 0, frame, 4, strbyte.length);
        System.arraycopy(checksum, 0, frame, 4 + strbyte.length, 3);
        if (send_mode == 5) {
            sendAsync(frame);
        }
    }

    /**
     * Values are decoded from two signed bytes as b1*100+b2, so a field sent as 7 and 45 reads as
     * 745. The SHS and RDA branches form a handshake: until an RDA reply sets wasPaused, each SHS
     * reply only requests RDA.
     */
    @SuppressLint("NewApi")
    public void parseFrame(byte[] recvBuffer, int size, int send_mode) {
        System.out.println("---------new data");
        if (size < 3) return;
        // "SKS" reply
        if (size >= 28 && recvBuffer[0] == 0x53 && recvBuffer[1] == 0x4B && recvBuffer[2] == 0x53) {
            // The 28-byte minimum covers byte 27, the highest index read in this branch.
            mainPHSensor.phValueFloat = (recvBuffer[8] * 100 + recvBuffer[9]);
            mainPHSensor.displayMin = recvBuffer[12] * 100 + recvBuffer[13];
            mainPHSensor.outputState = recvBuffer[26];
            mainPHSensor.unusedCounterZ = recvBuffer[27];
            mainPHSensor.targetRaw = (recvBuffer[10] * 100 + recvBuffer[11]);
            mainPHSensor.maxThreshold = (recvBuffer[14] * 100 + recvBuffer[15]);
            mainPHSensor.minThreshold = (recvBuffer[16] * 100 + recvBuffer[17]);
            mainPHSensor.errorState = recvBuffer[24];
            mainPHSensor.calibrationLayout.setVisibility(View.VISIBLE);
            mainPHSensor.sendUiMessage(1, 11);
            mainPHSensor.sendUiMessage(1, 10);
        }
        // "SHS" reply
        if (recvBuffer[0] == 0x53 && recvBuffer[1] == 0x48 && recvBuffer[2] == 0x53) {
            // Before the first RDA reply the reading is not parsed; the RDA request is sent
            // instead and this frame is dropped.
            if (!mainPHSensor.wasPaused) {
                byte[] cmdArray = {'R', 'D', 'A'};
                sendCommand(cmdArray, 5);
                return;
            }
            // Byte 24 is the last byte read, so shorter frames are ignored.
            if (size < 25) return;
            mainPHSensor.rawPhReading = recvBuffer[6] * 100 + recvBuffer[7];
            int sampleCounter = recvBuffer[10] * 100 + recvBuffer[11];
            mainPHSensor.displayMin = (recvBuffer[8] * 100 + recvBuffer[9]);
            mainPHSensor.outputState = (recvBuffer[12]);
            mainPHSensor.unusedCounterZ = (recvBuffer[13]);
            mainPHSensor.unusedCounterA = (recvBuffer[14]);
            mainPHSensor.unusedCounterB = (recvBuffer[15]);
            mainPHSensor.targetRaw = (recvBuffer[16] * 100 + recvBuffer[17]);
            mainPHSensor.targetOffset = (recvBuffer[18] * 100 + recvBuffer[19]);
            mainPHSensor.unusedE = (recvBuffer[20] * 100 + recvBuffer[21]);
            mainPHSensor.phAdjust = (recvBuffer[22] * 100 + recvBuffer[23]);
            mainPHSensor.errorState = (recvBuffer[24]);

            System.out.println("" + mainPHSensor.errorState + " Sample" + sampleCounter + ""
                    + mainPHSensor.rawPhReading + "" + mainPHSensor.displayMin + "" + mainPHSensor.phAdjust
                    + "" + mainPHSensor.outputState + "" + mainPHSensor.unusedCounterZ + ""
                    + mainPHSensor.unusedCounterA + "" + mainPHSensor.unusedCounterB + " temp: "
                    + mainPHSensor.targetRaw + "" + (mainPHSensor.rawToPhWhole(mainPHSensor.targetRaw)) + "" + mainPHSensor.targetOffset);

            // moving average over the last three readings
            if (readingWindow[0] == 0) {
                // Filling all three slots with the first reading makes the first average equal
                // that reading instead of pulling it toward zero. Example: a first reading of 400
                // averages 400; a second reading of 430 shifts the window to 400, 400, 430, which
                // averages 410.
                readingWindow[0] = mainPHSensor.rawPhReading;
                readingWindow[1] = mainPHSensor.rawPhReading;
                readingWindow[2] = mainPHSensor.rawPhReading;
            } else {
                readingWindow[0] = readingWindow[1];
                readingWindow[1] = readingWindow[2];
                readingWindow[2] = mainPHSensor.rawPhReading;
            }
            // The smoothed value replaces rawPhReading, so calibrationView's cursor and
            // phValueFloat both use the averaged number; integer division truncates.
            mainPHSensor.rawPhReading = (readingWindow[0] + readingWindow[1] + readingWindow[2]) / 3;
            mainPHSensor.phValueFloat = mainPHSensor.rawToPh100(mainPHSensor.rawPhReading);
            // Only values 11 to 999 count as valid, but currentTemperature is converted either
            // way.
            if (mainPHSensor.displayMin > 10 && mainPHSensor.displayMin < 1000) {
                mainPHSensor.temperatureValid = true;
            } else {
                mainPHSensor.temperatureValid = false;
            }
            mainPHSensor.currentTemperature = mainPHSensor.adcToPh(mainPHSensor.displayMin);

            mainPHSensor.sendUiMessage(1, 1);
            // uploadReady is set by an RDA reply, so UI message 9 fires once, on the first SHS
            // reading after each RDA.
            if (mainPHSensor.uploadReady) {
                mainPHSensor.uploadReady = false;
                mainPHSensor.sendUiMessage(1, 9);
            }

            byte changeSample = recvBuffer[7];
            byte samplingDuration = recvBuffer[14];
            byte testValueB = recvBuffer[16];
            byte sampleCounter2 = recvBuffer[10];
            if (recvBuffer[12] != 0) {
                byte operatingMode = recvBuffer[19];
            }
        }


        // "RDA" reply
        if (size >= 14 && recvBuffer[0] == 0x52 && recvBuffer[1] == 0x44 && recvBuffer[2] == 0x41) {
            // The calibration layout is shown only on the first RDA reply; setting wasPaused lets
            // later SHS replies through.
            if (!mainPHSensor.wasPaused) mainPHSensor.calibrationLayout.setVisibility(View.VISIBLE);
            mainPHSensor.wasPaused = true;
            mainPHSensor.maxThreshold = recvBuffer[4] * 100 + recvBuffer[5];
            mainPHSensor.minThreshold = recvBuffer[6] * 100 + recvBuffer[7];
            mainPHSensor.sampleCount = recvBuffer[9] * 100 + recvBuffer[10];

            mainPHSensor.sampleIndex = recvBuffer[11] * 100 + recvBuffer[12];

            // The pair count is accepted only in 0 to 9 and only when the frame holds every pair.
            // Pair i sits at 23+4i, so dosingMode 2 needs 31 bytes and reads bytes 23 to 30.
            // Otherwise dosingMode and both arrays keep their old values.
            if (recvBuffer[8] >= 0 && recvBuffer[8] < 10 && size >= 23 + recvBuffer[8] * 4) {
                mainPHSensor.dosingMode = recvBuffer[8];
                for (int i = 0; i < mainPHSensor.dosingMode; i++) {
                    mainPHSensor.upperCalPoints[i] = recvBuffer[23 + i * 4] * 100 + recvBuffer[24 + i * 4];
                    mainPHSensor.lowerCalPoints[i] = recvBuffer[25 + i * 4] * 100 + recvBuffer[26 + i * 4];
                }
            }
            System.out.println("" + recvBuffer[13] + "=" + mainPHSensor.lowerCalPoints[0] + "==" + mainPHSensor.lowerCalPoints[1] + "==" + mainPHSensor.lowerCalPoints[2] + "--");
            mainPHSensor.uploadReady = true;
        }

    }

    // the start of a frame that the last read cut off, put before the next read's bytes
    private byte[] pending = new byte[0];

    // Finds each 01 FE 68 header, copies the length-prefixed payload and parses it
    public void extractFrames(byte[] recvBuffer, int send_mode) {
        // A frame cut off by the previous read resumes by putting its bytes first. pending is
        // cleared right away, so each byte is carried over at most once.
        recvBuffer = StreamUtils.concat(pending, recvBuffer);
        pending = new byte[0];
        if (recvBuffer.length < 3) return;
        for (int i = 0; i < recvBuffer.length - 2; i++)
        {
            if ((recvBuffer[i] != 1) || (recvBuffer[i + 1] != (byte) 254) || (recvBuffer[i + 2]) != ((byte) 0x68))
            {
                continue;
            }
            else if ((recvBuffer.length - i) < 4 || (recvBuffer.length - i) < (recvBuffer[i+3] & 0xff) + 4)
            {
                // A header with no length byte, or with fewer payload bytes than it announces, is
                // kept whole for the next call, and scanning stops. Example: a header at index 5
                // announcing 10 bytes in a 12-byte buffer keeps bytes 5 to 11.
                pending = Arrays.copyOfRange(recvBuffer, i, recvBuffer.length);
                return;
            }
            int frameLen = (recvBuffer[i+3] & 0xff);
            byte[] frameBuffer = new byte[frameLen];
            for (int j=0;j<(recvBuffer[i+3] & 0xff);j++) {
                frameBuffer[j] = recvBuffer[i + j + 4];
            }
            parseFrame(frameBuffer, frameLen, send_mode);
            // Together with the loop increment, scanning resumes at i + frameLen + 4, the first
            // byte after the payload. The trailer bytes are then scanned but cannot match 01 FE
            // 68.
            i += frameLen + 3;
        }
    }

    /**
     * A Handler built with no arguments runs handleMessage on the Looper of the thread that
     * created this object. Frame parsing and the view changes in parseFrame therefore happen
     * there, not on readThread.
     */
    Handler dataHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            sendMode = 5;
            super.handleMessage(msg);
            byte[] responseBuffer = msg.getData().getByteArray("msg");
            String content = responseBuffer.toString();
            discardBytes(responseBuffer, responseBuffer.length);
            // pendingValue is passed as send_mode; the RDA request inside parseFrame always uses
            // mode 5.
            extractFrames(responseBuffer, mainPHSensor.pendingValue);
        }
    };

    /**
     * Takes the same path as dataHandler but leaves sendMode alone; readThread posts only to
     * dataHandler.
     */
    Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            byte[] recvBuffer = msg.getData().getByteArray("msg");
            String content = recvBuffer.toString();
            discardBytes(recvBuffer, recvBuffer.length);
            extractFrames(recvBuffer, mainPHSensor.pendingValue);
        }
    };

    public Thread readThread = new Thread() {
        @Override
        public void run() {
            // Runs until mainPHSensor.activityActive turns false, polling instead of blocking in
            // read.
            while (mainPHSensor.activityActive) {
                try {
                    InputStream inputStream = socket.getInputStream();
                    // available() sizes the buffer, so read takes only bytes already buffered. A
                    // count of zero gives an empty read and posts no message.
                    int ret = inputStream.available();
                    byte[] recvBuffer = new byte[ret];
                    inputStream.read(recvBuffer);
                    if (ret > 0) {
                        Message msg = new Message();
                        Bundle bdl = new Bundle();
                        bdl.putByteArray("msg", recvBuffer);
                        msg.setData(bdl);
                        dataHandler.sendMessage(msg);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // The sleep also runs after an IOException, so a failing socket is retried
                    // every 200 ms until activityActive clears.
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
