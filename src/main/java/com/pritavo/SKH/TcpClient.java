/*
 * Connects to a device over TCP on port 8080, sends it framed commands, and decodes its replies
 * into static fields on SKH. connectThread opens the socket, stores the shared static streams,
 * starts readThread and sends a CHKI frame. readThread polls the socket and posts each chunk to
 * parseHandler. parseHandler runs parseFrames, which cuts frames on the 01 FE 68 header and hands
 * each payload to handleCommand. handleCommand dispatches on an ASCII tag and sends CHK requests
 * for missing data until SKH.syncReceived, pageReceived and optionReceived are set. Outgoing bytes
 * go through sendAsync or sendPacket, over BLE while a BLE session is active and over TCP
 * otherwise.
 */
package com.pritavo.SKH;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pritavo.function.homeWifiActivity_bw16;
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
import java.util.HashMap;
import java.util.Arrays;

import app.dosing.AppUtils;

import app.bluetooth.BleController;
import app.device.StreamUtils;

/**
 * The socket and its streams are static, so every instance and the static send methods share one
 * connection. The threads, handlers and the pending buffer belong to one instance; handleCommand
 * sends its follow-up requests through SKH.tcpClient, not through this.
 */
public class TcpClient {

    public static PrintWriter writer;

    public static OutputStream outputStream;
    public static PrintStream printStream;
    /**
     * Replaced by the connected socket in connectThread; readThread reads from whichever socket
     * this field holds on each pass.
     */
    public static Socket socket;
    public static int[][] channelParams = new int[50][4];
    public static int[][] channelStates = new int[50][7];
    public static boolean[] channelEnabled = new boolean[50];
    public int[] sampleBuffer = new int[50];
    public String host = "";
    int[] counters = new int[]{0, 0, 0};
    public boolean started = false;
    /**
     * Runs the connection once: resolve host, connect, set up the streams, start reading, then
     * send CHKI. The result goes to SKH.connectionHandler: what=2 after CHKI is queued, what=1
     * with type=1 in the bundle when the connect fails.
     */
    public Thread connectThread = new Thread() {
        @Override
        public void run() {
            AppUtils.logRunning("seningTCP_connectTCP");
            socket = new Socket();
            InetSocketAddress inetSocketAddress = new InetSocketAddress(host, 8080);

            try {
                // When the name cannot be resolved, the error is only printed and serverAddress
                // keeps its previous value for the connect below.
                serverAddress = InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            try {
                // A failed connect throws IOException and lands in the outer catch, which reports
                // what=1.
                socket = new Socket(serverAddress, 8080);

                try {
                    outputStream = socket.getOutputStream();
                    writer = new PrintWriter(outputStream, true);
                    printStream = new PrintStream(outputStream);

                    // Checked first because a Java Thread can be started only once; a second start
                    // would throw IllegalThreadStateException.
                    if (!readThread.isAlive())
                        readThread.start();

                    // The 100 ms pause comes between starting readThread and sending CHKI, so the
                    // reader is already polling when the reply comes in.
                    Thread.sleep(100);
                    byte[] cmd = {'C', 'H', 'K', 'I'};

                    // Mode 5 is the only value for which sendFrame sends anything, through
                    // sendAsync. sendAsync returns without sending unless the page check passes
                    // and SKH.keepSocket is clear.
                    sendFrame(cmd, 5);

                    Message msg = new Message();
                    // what=2 is posted once the CHKI send has been handed to sendAsync, before any
                    // reply has arrived.
                    msg.what = 2;
                    SKH.connectionHandler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            } catch (IOException e) {
                Message msg = new Message();

                Bundle messageBundle = new Bundle();
                messageBundle.putInt("type", 1);
                // The outer catch sees only a failed socket connect; stream setup errors are
                // caught by the inner catch and post nothing.
                msg.what = 1;
                msg.setData(messageBundle);
                SKH.connectionHandler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    };
    /**
     * Takes the bytes under the "msg" key and passes them to scanFrame, then to parseFrames, on
     * the Looper of the thread that built this instance.
     */
    Handler rawHandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            byte[] message = msg.getData().getByteArray("msg");
            String valueRecieved = message.toString();

            scanFrame(message, message.length);
            parseFrames(message, SKH.channelM);
        }
    };
    /**
     * Polls instead of blocking. On each pass it takes whatever bytes are available, posts them to
     * parseHandler, then sleeps 200 ms. It stops only when SKH.tcpConnected reads false at the top
     * of a pass.
     */
    public Thread readThread = new Thread() {
        @Override
        public void run() {

            // The socket's input stream is fetched again on each pass, so a socket stored later by
            // connectThread is picked up.
            while (SKH.tcpConnected) {
                try {
                    InputStream inputStream = socket.getInputStream();
                    // available() may be 0. The zero-length array is still read into, but nothing
                    // is posted because of the size check below.
                    int bufferSize = inputStream.available();
                    byte[] buffer = new byte[bufferSize];
                    inputStream.read(buffer);
                    if (buffer != null && bufferSize > 0) {
                        Message msg = new Message();

                        Bundle messageBundle = new Bundle();
                        messageBundle.putByteArray("msg", buffer);
                        msg.setData(messageBundle);
                        // Handing the bytes to the handler moves all parsing, and every SKH field
                        // write, off this thread onto the handler's Looper thread.
                        parseHandler.sendMessage(msg);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // Sets the polling rate: bytes that arrive within one 200 ms window are
                    // delivered together as one chunk.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Handler() with no arguments binds to the Looper of the thread that constructs TcpClient, so
     * that thread must have a Looper. parseFrames and handleCommand, including their 100 ms
     * sleeps, run on it.
     */
    public Handler parseHandler = new Handler() {

        public void handleMessage(Message msg) {
            // Set to 10 on every chunk received; handleCommand sets the same value again for each
            // frame.
            statusCode = 10;
            Log.d("", "");
            super.handleMessage(msg);
            byte[] message = msg.getData().getByteArray("msg");
            String valueRecieved = message.toString();

            // SKH.channelM is passed through as the channel argument of handleCommand.
            parseFrames(message, SKH.channelM);
        }
    };
    public static int statusCode = 5;
    public static InetAddress serverAddress = null;

    public static int port = 8080;

    public static boolean sendEnabled = false;
    public static boolean receiveEnabled = false;
    public static boolean logEnabled = false;
    public static boolean debugEnabled = false;
    public static boolean[] enabledChannels = new boolean[]{false, false, false, false};


    public static void scanFrame(byte[] fm, int num) {
        String NCD = new String();

        // skips over "{t" markers
        for (int i = 0; i < num; i++) {
            if (fm[i] == (byte) 0x7B) {
                i++;
                if (fm[i] == (byte) 0x74) {
                    i++;
                }
            }
        }
    }

    /**
     * Sends raw bytes with no framing. Each call starts its own thread, so two quick calls have no
     * guaranteed write order.
     */
    public static void sendAsync(final byte[] data) {
        // Nothing is sent while SKH.keepSocket is set or when searchDevices.currentPage does not
        // match "SKH".
        if(SKH.keepSocket || searchDevices.currentPage != "SKH") return;
        // While a BLE session is active the bytes go to BleManager instead of the socket; the page
        // test is repeated inside the thread.
        if (BleController.sessionActive) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (searchDevices.currentPage == "SKH" && BleController.bleManager != null) {
                        BleController.bleManager.send(data);
                    }
                }
            }).start();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Re-checked on the worker thread because connectThread may not have created
                    // printStream yet, or the page may have changed since the call.
                    if (searchDevices.currentPage != "SKH" || printStream == null) return;
                    try {
                        printStream.write(data);
                        printStream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

    }

    /**
     * Over TCP, sends a fixed 20-byte frame that carries the 8 data bytes twice. Over BLE, sends
     * data as given without the frame.
     */
    static public void sendPacket(final byte[] data) {

        if(SKH.keepSocket) return;

        // Layout is '-', '{', 8 bytes, ':', 8 bytes, '}'. Bytes d0..d7 go to indexes 2..9 and
        // again to 11..18.
        final byte[] frame = {'-', '{', 0, 0, 0, 0, 0, 0, 0, 0, ':', 0, 0, 0, 0, 0, 0, 0, 0, '}'};
        // For any data length other than 8 the frame still goes out, with both 8-byte slots left
        // at zero.
        if (data.length == 8) {
            for (int i = 0; i < 8; i++) {
                frame[2 + i] = data[i];
                frame[11 + i] = data[i];
            }
        }
        // The BLE path sends data, not frame.
        if (BleController.sessionActive) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (BleController.bleManager != null) {
                        BleController.bleManager.send(data);
                    }
                }
            }).start();
        } else {

            String msgR = new String(frame);
            // Logs the frame as hex on stdout before the TCP send.
            System.out.println("" + TcpClient.toHex(frame));

            if (BleController.sessionActive) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (BleController.bleManager != null) {
                            BleController.bleManager.send(data);
                        }
                    }
                }).start();
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Before connectThread has run, printStream is null and the frame is
                        // dropped silently.
                        if (printStream == null) return;
                        try {
                            printStream.write(frame);
                            printStream.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }


    /**
     * Returns two lowercase hex digits per byte, for example {0x0A, (byte) 0xFF} gives "0aff".
     * Returns null, not "", for a null or empty array.
     */
    public static String toHex(byte[] buffer) {
        String string = "";
        if (buffer != null && buffer.length > 0) {
            for (int i = 0; i < buffer.length; i++) {
                // The mask stops sign extension: without it, (byte) 0xFF would print as
                // "ffffffff".
                String temp = Integer.toHexString(buffer[i] & 0xff);
                if (temp.length() < 2) {
                    // Pads single digits, so 0x0A gives "0a" and not "a", which keeps every byte
                    // exactly two characters.
                    string += 0;
                }
                string += temp;
            }
            return string;
        } else {
            return null;
        }
    }

    // frame: header 01 FE 68, payload length, payload, 3-byte trailer
    public void sendFrame(byte[] cmd, int i) {
        // The length byte stores cmd.length modulo 256, so a payload longer than 255 bytes gets a
        // wrapped length field.
        byte[] msgHead = new byte[]{1, -2, 104, (byte) cmd.length};
        byte[] info = new byte[]{0x67, (byte) 0xFD, 0x02};
        // Size is 4 header bytes, the payload, 3 info bytes and 3 more bytes that stay zero. For
        // CHKI that is 4+4+3+3 = 14 bytes: 01 FE 68 04 'C' 'H' 'K' 'I' 67 FD 02 00 00 00.
        byte[] msg = new byte[msgHead.length + cmd.length + info.length + 3];
        System.arraycopy(msgHead, 0, msg, 0, msgHead.length);


        System.arraycopy(cmd, 0, msg, msgHead.length, cmd.length);

        // The info bytes follow the payload directly; the last three array slots are never
        // written.
        System.arraycopy(info, 0, msg, msgHead.length + cmd.length, 3);
        // The frame is built for any mode but sent only when i is 5; any other value discards it.
        if (i == 5) {
            TcpClient.sendAsync(msg);
        }
    }

    /**
     * Builds the same byte layout as sendFrame and returns it unsent; i is not read.
     */
    public byte[] buildFrame(byte[] cmd, int i) {
        byte[] msgHead = new byte[]{1, -2, 104, (byte) cmd.length};
        byte[] info = new byte[]{0x67, (byte) 0xFD, 0x02};
        byte[] msg = new byte[msgHead.length + cmd.length + info.length + 3];
        System.arraycopy(msgHead, 0, msg, 0, msgHead.length);


        System.arraycopy(cmd, 0, msg, msgHead.length, cmd.length);

        System.arraycopy(info, 0, msg, msgHead.length + cmd.length, 3);
        return msg;
    }

    /**
     * Decodes one frame payload, picked by its tag, into SKH static fields. Most two-byte numbers
     * are high*100 + low of unsigned bytes, so bytes 12 and 34 give 1234. Each case checks a
     * minimum length before indexing; payloads shorter than 3 bytes return at once.
     */
    @SuppressLint("NewApi")
    public void handleCommand(byte[] cfg, int length, int channel) {
        System.out.println(searchDevices.currentPage + "-"+SKH.currentPage  + "  " + new String(cfg));
        statusCode = 10;
        if (length < 3) {
            return;
        }
        // "SKH" status frame
        if ((cfg[0] == (byte) 0x53) && (cfg[1] == (byte) 0x4b) && (cfg[2] == (byte) 0x48)) {
            // The fixed part reads up to index 71, so 72 bytes are needed. The extended block
            // below needs 100.
            if (length < 72) {
                return;
            }
            boolean testLogUpdate = false;
            // These bytes are not masked, so a byte of 0x80 or above counts as negative in the
            // year.
            SKH.deviceYear = cfg[3] * 100 + cfg[4];
            SKH.deviceMonth = cfg[5];
            SKH.deviceDay = cfg[6];
            SKH.deviceWeekday = cfg[7];

            SKH.deviceHour = cfg[8];
            SKH.deviceMinute = cfg[9];
            SKH.deviceSecond = cfg[10];
            for (int i = 0; i < 3; i++) {
                // Three result slots, 6 bytes each from index 11: value high, value low, month,
                // day, hour, minute. Slot 1 spans bytes 17..22.
                int testResultBcd = (cfg[11 + i * 6] & 0xFF) * 100 + (cfg[12 + i * 6] & 0xFF);
                // A new latest value clears syncReceived and pageReceived, so the checks below
                // request the record list (CHKR) and the chart (CHKr) again.
                if (SKH.resultValues[i][0] != testResultBcd) {
                    SKH.resultValues[i][0] = testResultBcd;
                    testLogUpdate = true;
                    SKH.syncReceived = 0;
                    SKH.pageReceived = 0;
                }
                SKH.resultMonth[i][0] = cfg[13 + i * 6] & 0xFF;
                SKH.resultDay[i][0] = cfg[14 + i * 6] & 0xFF;
                SKH.resultHour[i][0] = cfg[15 + i * 6] & 0xFF;
                SKH.resultMinute[i][0] = cfg[16 + i * 6] & 0xFF;
            }

            SKH.testMode = cfg[29];

            System.out.println("-----record data" + ((cfg[42] & 0xFF) * 100 + (cfg[43] & 0xFF)));
            SKH.stateC = cfg[37];
            SKH.stateO = cfg[38];
            SKH.modeP = cfg[39];
            SKH.stateQ = cfg[48];
            SKH.stateD = cfg[57];
            SKH.flagS1 = (cfg[58] & 0xFF) * 100 + (cfg[59] & 0xFF);
            SKH.flagT1 = (cfg[60] & 0xFF) * 100 + (cfg[61] & 0xFF);
            SKH.flagU1 = (cfg[62] & 0xFF) * 100 + (cfg[63] & 0xFF);
            SKH.flagV1 = (cfg[64] & 0xFF) * 100 + (cfg[65] & 0xFF);
            SKH.flagW1 = (cfg[66] & 0xFF) * 100 + (cfg[67] & 0xFF);
            SKH.flagX1 = (cfg[68] & 0xFF) * 100 + (cfg[69] & 0xFF);
            SKH.errorCode = cfg[70];
            SKH.stateY1 = cfg[71];
            // Index 99 is read, so the extended block needs at least 100 bytes, that is length
            // greater than 99.
            if (length > 99) {
                SKH.resultCounts[0] = (cfg[72] & 0xFF) * 100 + (cfg[73] & 0xFF);
                SKH.resultCounts[1] = (cfg[74] & 0xFF) * 100 + (cfg[75] & 0xFF);
                SKH.resultCounts[2] = (cfg[76] & 0xFF) * 100 + (cfg[77] & 0xFF);

                SKH.reportTable[0][0] = (cfg[78] & 0xFF) * 100 + (cfg[79] & 0xFF);
                SKH.reportTable[0][1] = (cfg[80] & 0xFF) * 100 + (cfg[81] & 0xFF);
                SKH.reportTable[0][2] = (cfg[82] & 0xFF) * 100 + (cfg[83] & 0xFF);

                SKH.reportTable[1][0] = (cfg[84] & 0xFF) * 100 + (cfg[85] & 0xFF);
                SKH.reportTable[1][1] = (cfg[86] & 0xFF) * 100 + (cfg[87] & 0xFF);
                SKH.reportTable[1][2] = (cfg[88] & 0xFF) * 100 + (cfg[89] & 0xFF);

                SKH.channelP = (cfg[90] & 0xFF) * 100 + (cfg[91] & 0xFF);
                SKH.channelO = (cfg[92] & 0xFF) * 100 + (cfg[93] & 0xFF);

                SKH.channelQ = (cfg[94] & 0xFF);

                SKH.extraBytes[0] = (byte) cfg[95];
                SKH.extraBytes[1] = (byte) cfg[96];
                SKH.extraBytes[2] = (byte) cfg[97];
                SKH.extraBytes[3] = (byte) cfg[98];
                SKH.extraBytes[4] = (byte) cfg[99];
            }
            // A change of test state forces the same re-fetch as a new result and marks the log
            // for a redraw.
            if (SKH.testState != cfg[30]) {
                SKH.syncReceived = 0;
                SKH.pageReceived = 0;
                SKH.testState = cfg[30];
                testLogUpdate = true;
            }
            // syncReceived stays 0 until a CMR part 1 frame arrives, so every status frame asks
            // for it again until then. The 100 ms sleeps space out the requests and block the
            // handler thread while they run.
            if (SKH.syncReceived == 0) {
                byte[] send = {'C', 'H', 'K', 'R'};
                SKH.tcpClient.sendFrame(send, 5);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // pageReceived becomes 1 only when CMr part 3 arrives, which ends the CHKr chain.
            if (SKH.pageReceived == 0) {
                byte[] send = {'C', 'H', 'K', 'r'};
                SKH.tcpClient.sendFrame(send, 5);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // optionReceived is set by a DKM frame; until then each status frame requests it with
            // CHKD.
            if (SKH.optionReceived == 0) {
                Log.d("", "");
                byte[] send = {'C', 'H', 'K', 'D'};
                SKH.tcpClient.sendFrame(send, 5);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // On the main page, message (1,1) is sent only when results or test state changed;
            // (1,2) is sent for every status frame.
            if (SKH.currentPage.equals("main")) {
                if (testLogUpdate) {
                    SKH.sendToHandler(1, 1);
                }
                SKH.sendToHandler(1, 2);
            }

        }
        // "SSH" data frame
        else if ((cfg[0] == (byte) 0x53) && (cfg[1] == (byte) 0x53) && (cfg[2] == (byte) 0x48)) {
            // Reads up to index 89, so 90 bytes are needed.
            if (length < 90) {
                return;
            }
            System.out.println("---------new data");
            // A change in the step value clears both received flags, which triggers the CHKR and
            // CHKr requests below.
            if (SKH.stepS != ((cfg[3] & 0xFF) * 100 + (cfg[4] & 0xFF))) {
                SKH.syncReceived = 0;
                SKH.pageReceived = 0;
                SKH.stepS = (cfg[3] & 0xFF) * 100 + (cfg[4] & 0xFF);
            }

            SKH.testMode = (byte) (cfg[8] & 0xFF);
            SKH.countS = (cfg[9] & 0xFF) * 100 + (cfg[10] & 0xFF);
            SKH.stateU = cfg[11];
            SKH.stateV = cfg[12];
            SKH.stateW = cfg[13];
            SKH.stateX = cfg[14];
            SKH.stateY = cfg[15];
            SKH.stateZ = cfg[16];
            SKH.stateA = cfg[17];
            SKH.stateB = cfg[18];
            SKH.stepT = (cfg[19] & 0xFF) * 100 + (cfg[20] & 0xFF);
            SKH.testState = cfg[27];
            if (SKH.testState != cfg[27] && SKH.testState != 0 && SKH.testState != cfg[31]) {
                SKH.syncReceived = 0;
                SKH.pageReceived = 0;
            }
            SKH.testState = cfg[27];
            SKH.stateL = cfg[28];
            SKH.stateM = cfg[31];

            SKH.countT = (cfg[33] & 0xFF) * 100 + (cfg[34] & 0xFF);


            // Three-byte counts use base 100 per byte: bytes 1, 2, 3 give 10203.
            SKH.pendingCount = (cfg[37] & 0xFF) * 10000 + (cfg[38] & 0xFF) * 100 + (cfg[39] & 0xFF);
            SKH.countK = (cfg[40] & 0xFF) * 100 + (cfg[41] & 0xFF);
            SKH.countZ = (cfg[42] & 0xFF) * 10000 + (cfg[43] & 0xFF) * 100 + (cfg[44] & 0xFF);
            SKH.countX = (cfg[45] & 0xFF) * 100 + (cfg[46] & 0xFF);
            SKH.countV = (cfg[47] & 0xFF) * 100 + (cfg[48] & 0xFF);
            SKH.countW = (cfg[49] & 0xFF) * 100 + (cfg[50] & 0xFF);

            SKH.doseCount = (cfg[53] & 0xFF) * 100 + (cfg[54] & 0xFF);
            SKH.statusCode = (cfg[55] & 0xFF) * 100 + (cfg[56] & 0xFF);
            SKH.retryCount = (cfg[57] & 0xFF) * 100 + (cfg[58] & 0xFF);
            SKH.waitCount = (cfg[84] & 0xFF);
            SKH.channelN = cfg[79];
            SKH.statusBytes[0] = (byte) cfg[80];
            SKH.statusBytes[1] = (byte) cfg[81];
            SKH.channelO = (cfg[82] & 0xFF) * 100 + (cfg[83] & 0xFF);
            SKH.channelP = (cfg[84] & 0xFF) * 100 + (cfg[85] & 0xFF);
            SKH.channelQ = (cfg[86] & 0xFF) * 100 + (cfg[87] & 0xFF);
            SKH.countR = (cfg[88] & 0xFF) * 100 + (cfg[89] & 0xFF);

            if (SKH.syncReceived == 0) {
                byte[] send = {'C', 'H', 'K', 'R'};
                SKH.tcpClient.sendFrame(send, 5);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (SKH.pageReceived == 0) {
                byte[] send = {'C', 'H', 'K', 'r'};
                SKH.tcpClient.sendFrame(send, 5);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Only the manual page is notified of this frame; the map and main branches do
            // nothing.
            if (SKH.currentPage.equals("manual")) {
                manual.sendMessage(1, 1);
            } else if (SKH.currentPage.equals("map")) {

            } else if (SKH.currentPage.equals("main")) {

            }
        }
        // "TES" test values frame
        else if ((cfg[0] == (byte) 0x54) && (cfg[1] == (byte) 0x45) && (cfg[2] == (byte) 0x53)) {
            // Reads up to index 33, so 34 bytes are needed.
            if (length < 34) {
                return;
            }
            // Marks settings as received; nothing in this code resets it.
            SKH.settingsReceived = 1;
            SKH.testWaterValue[0] = cfg[3];
            SKH.testWaterValue[1] = cfg[4];
            SKH.testWaterValue[2] = cfg[5];
            SKH.washWaterTimes = cfg[6];
            SKH.continusTestWaitMinute = cfg[7];
            SKH.autoOutWaterSec = cfg[8];
            SKH.washInWaterRoundNum = cfg[9];
            SKH.startDropWaitTime[0] = (byte) cfg[10];
            SKH.startDropWaitTime[1] = (byte) cfg[11];
            SKH.startDropWaitTime[2] = (byte) cfg[12];
            SKH.endDropWaitTime[0] = cfg[13];
            SKH.endDropWaitTime[1] = cfg[14];
            SKH.endDropWaitTime[2] = cfg[15];
            SKH.dropMgCaAWaitTime = cfg[16];
            SKH.mgCaAMoreDropCount = cfg[17];
            SKH.usingTestType[0] = (byte) cfg[18];
            SKH.usingTestType[1] = (byte) cfg[19];
            SKH.usingTestType[2] = (byte) cfg[20];
            SKH.usingTestType[3] = (byte) cfg[21];
            SKH.runSpeedCommon[0] = cfg[22] & 0xFF;
            SKH.runSpeedCommon[1] = cfg[23] & 0xFF;
            SKH.runSpeedCommon[2] = cfg[24] & 0xFF;
            SKH.runSpeedCommon[3] = cfg[25] & 0xFF;
            SKH.returnAngleType = cfg[27];
            SKH.rgbGotTestNum[0] = cfg[28] & 0xFF;
            SKH.rgbGotTestNum[1] = cfg[29] & 0xFF;
            SKH.rgbGotTestNum[2] = cfg[30] & 0xFF;
            SKH.rgbGotTestNum[3] = cfg[31] & 0xFF;
            SKH.onceStep = (cfg[32] & 0xFF) * 100 + (cfg[33] & 0xFF);
            if (SKH.currentPage.equals("testValue")) {
                testValue.sendMessage(1, 1);
            }
        }
        // "SAF" frames are ignored
        else if ((cfg[0] == (byte) 0x53) && (cfg[1] == (byte) 0x41) && (cfg[2] == (byte) 0x46)) {

        }

        // "CMM" sample curves, newest value first
        else if ((cfg[0] == (byte) 0x43) && (cfg[1] == (byte) 0x4d) && (cfg[2] == (byte) 0x4d)) {

            System.out.println("");
            // The header fields reach index 7; each sample after that is read only if both of its
            // bytes lie inside length.
            if (length < 8) {
                return;
            }
            // countK is the index of the newest sample. Its bytes are not masked, unlike countU.
            SKH.countK = cfg[4] * 100 + cfg[5];
            SKH.countU = (cfg[6] & 0xff) * 100 + (cfg[7] & 0xff);

            // cfg[3] is the part number. Part 1 fills recordValues and part 2 fills recordViewed;
            // each of them requests the next part. Part 3 fills recordTasks and sends no further
            // request.
            if (cfg[3] == 1) {

                for (int i = 0; i < 100; i++) {

                    // Samples are newest first and stored backwards from countK. With countK = 5,
                    // i = 0 reads bytes 8..9 into index 5 and i = 5 reads bytes 18..19 into index
                    // 0. From i = 6 on the countK >= i test skips the rest.
                    if (SKH.countK >= i && 9 + i * 2 < length && SKH.countK - i < SKH.recordValues.length) {
                        // The decoded pair is halved with integer division, so bytes 1 and 51 give
                        // 151 / 2 = 75.
                        SKH.recordValues[SKH.countK - i] = ((cfg[8 + i * 2] & 0xff) * 100 + (cfg[9 + i * 2] & 0xff)) / 2;
                    }
                }

                byte[] send = {'C', 'H', 'K', 'M', 2};
                SKH.tcpClient.sendFrame(send, 5);

            }else if (cfg[3] == 2) {

                for (int i = 0; i < 100; i++) {

                    if (SKH.countK >= i && 9 + i * 2 < length && SKH.countK - i < SKH.recordViewed.length) {
                        SKH.recordViewed[SKH.countK - i] = ((cfg[8 + i * 2] & 0xff) * 100 + (cfg[9 + i * 2] & 0xff)) / 2;
                    }
                }

                byte[] send = {'C', 'H', 'K', 'M', 3};
                SKH.tcpClient.sendFrame(send, 5);

            }else if (cfg[3] == 3) {

                    for (int i = 0; i < 100; i++) {

                        if (SKH.countK >= i && 9 + i * 2 < length && SKH.countK - i < SKH.recordTasks.length) {
                            SKH.recordTasks[SKH.countK - i] = ((cfg[8 + i * 2] & 0xff) * 100 + (cfg[9 + i * 2] & 0xff)) / 2;
                        }
                    }
                }

        }

        // "CMR" test records
        else if ((cfg[0] == (byte) 0x43) && (cfg[1] == (byte) 0x4d) && (cfg[2] == (byte) 0x52)) {
            // The part byte at index 3 must exist; part 1 needs more, as checked below.
            if (length < 4) {
                return;
            }


            if (cfg[3] == 1) {
                // The last byte read is 9 + 2*6 + 9*18 = 183, so 184 bytes are needed.
                if (length < 184) {
                    return;
                }
                // Setting this flag stops the CHKR requests sent from status and data frames.
                SKH.syncReceived = 1;
                System.out.println("" + (cfg[4] & 0xFF) * 100 + (cfg[5] & 0xFF));
                for (int i = 0; i < 10; i++) {
                    for (int c = 0; c < 3; c++) {
                        // Ten records of 18 bytes, each with three 6-byte channel slots holding
                        // value, month, day, hour and minute. Record 1, channel 2 starts at byte 4
                        // + 12 + 18 = 34.
                        SKH.resultValues[c][i] = (cfg[4 + c * 6 + i * 18] & 0xFF) * 100 + (cfg[5 + c * 6 + i * 18] & 0xFF);
                        SKH.resultMonth[c][i] = (cfg[6 + c * 6 + i * 18] & 0xFF);
                        SKH.resultDay[c][i] = (cfg[7 + c * 6 + i * 18] & 0xFF);
                        SKH.resultHour[c][i] = (cfg[8 + c * 6 + i * 18] & 0xFF);
                        SKH.resultMinute[c][i] = (cfg[9 + c * 6 + i * 18] & 0xFF);
                    }
                }
                // Tells the main page to redraw the result log.
                if (SKH.currentPage.equals("main")) {
                    SKH.sendToHandler(1, 1);
                }
            }else if (cfg[3] == 2) {

                for (int i = 0; i < 20; i++) {

                }

                // Asks for part 3 of the records.
                byte[] send = {'C', 'H', 'K', 'R', 3};
                SKH.tcpClient.sendFrame(send, 5);

            }else if (cfg[3] == 3) {

                for (int i = 0; i < 20; i++) {

                }
            }

        }
        // "CMr" record chart data, one channel per part
        else if ((cfg[0] == (byte) 0x43) && (cfg[1] == (byte) 0x4d) && (cfg[2] == (byte) 0x72)) {
            // Thirty 6-byte entries starting at index 4 end at byte 4 + 29*6 + 5 = 183, so 184
            // bytes are needed.
            if (length < 184) {
                return;
            }

            // Each part fills one channel row of resultBuffer and also overwrites the month, day,
            // hour and minute arrays that CMR and status frames fill. Parts 1 and 2 request the
            // next part.
            if (cfg[3] == 1) {
                System.out.println("---------new 记录图 source" + (cfg[4] & 0xFF) * 100 + (cfg[5] & 0xFF));
                for (int i = 0; i < 30; i++) {
                    SKH.resultBuffer[0][i] = (cfg[4 + i * 6] & 0xFF) * 100 + (cfg[5 + i * 6] & 0xFF);
                    SKH.resultMonth[0][i] = (cfg[6 + i * 6] & 0xFF);
                    SKH.resultDay[0][i] = (cfg[7 + i * 6] & 0xFF);
                    SKH.resultHour[0][i] = (cfg[8 + i * 6] & 0xFF);
                    SKH.resultMinute[0][i] = (cfg[9 + i * 6] & 0xFF);
                }

                byte[] send = {'C', 'H', 'K', 'r', 2};
                SKH.tcpClient.sendFrame(send, 5);

            }else if (cfg[3] == 2) {
                System.out.println("---------new 记录图 source" + (cfg[4] & 0xFF) * 100 + (cfg[5] & 0xFF));
                for (int i = 0; i < 30; i++) {
                    SKH.resultBuffer[1][i] = (cfg[4 + i * 6] & 0xFF) * 100 + (cfg[5 + i * 6] & 0xFF);
                    SKH.resultMonth[1][i] = (cfg[6 + i * 6] & 0xFF);
                    SKH.resultDay[1][i] = (cfg[7 + i * 6] & 0xFF);
                    SKH.resultHour[1][i] = (cfg[8 + i * 6] & 0xFF);
                    SKH.resultMinute[1][i] = (cfg[9 + i * 6] & 0xFF);
                }

                byte[] send = {'C', 'H', 'K', 'r', 3};
                SKH.tcpClient.sendFrame(send, 5);

            }else if (cfg[3] == 3) {
                // The last part sets pageReceived, so status and data frames stop sending CHKr.
                SKH.pageReceived = 1;
                System.out.println("---------new 记录图 source" + (cfg[4] & 0xFF) * 100 + (cfg[5] & 0xFF));
                for (int i = 0; i < 30; i++) {
                    SKH.resultBuffer[2][i] = (cfg[4 + i * 6] & 0xFF) * 100 + (cfg[5 + i * 6] & 0xFF);
                    SKH.resultMonth[2][i] = (cfg[6 + i * 6] & 0xFF);
                    SKH.resultDay[2][i] = (cfg[7 + i * 6] & 0xFF);
                    SKH.resultHour[2][i] = (cfg[8 + i * 6] & 0xFF);
                    SKH.resultMinute[2][i] = (cfg[9 + i * 6] & 0xFF);
                }
            }

        }
        // "DKM": three rows of 25 bytes each
        else if ((cfg[0] == (byte) 0x44) && (cfg[1] == (byte) 0x4b) && (cfg[2] == (byte) 0x4d)) {
            // Three rows of 25 bytes starting at index 3 end at index 77, so 78 bytes are needed.
            if (length < 78) {
                return;
            }
            // Stops the CHKD requests in status frames.
            SKH.optionReceived = 1;
            for (int i = 0; i < 3; i++) {
                SKH.pointEnabled[i] = cfg[3 + 25 * i];

                for (int c = 0; c < 24; c++) {
                    // Row i holds an enabled byte at 3 + 25*i followed by 24 per-hour bytes; row 1
                    // uses bytes 28..52.
                    SKH.pointHoursOn[i][c] = cfg[4 + c + 25 * i];
                }
            }
            System.out.println("" + TcpClient.toHex(cfg));
        }

        // "ID": device id and version
        else if ((cfg[0] == (byte) 0x49) && (cfg[1] == (byte) 0x44)) {
            // Only subtype 8 with at least 19 bytes is decoded; subtype 7 passes this test but
            // sets nothing.
            if (cfg[2] == 7 || cfg[2] == 8) {
                if (cfg[2] == 8 && length >= 19) {
                    // Bytes 3..14 become the device id as 24 hex characters; bytes 15..18 are the
                    // version.
                    byte[] IDBytes = {cfg[3], cfg[4], cfg[5], cfg[6], cfg[7], cfg[8], cfg[9], cfg[10], cfg[11], cfg[12], cfg[13], cfg[14]};
                    String ID = TcpClient.toHex(IDBytes);
                    SKH.version[0] = cfg[15];
                    SKH.version[1] = cfg[16];
                    SKH.version[2] = cfg[17];
                    SKH.version[3] = cfg[18];
                    SKH.deviceId = TcpClient.toHex(IDBytes);
                    SKH.statusReceived = 1;

                    Log.d("get ID STRING", ID);
                }
            }
        }


        // "WIN": list of length-prefixed SSIDs
        if ((cfg[0] == (byte) 0x57) && (cfg[1] == (byte) 0x49) && (cfg[2] == (byte) 0x4E)) {
            // This is a separate if, not part of the chain above, so it is tested after any
            // earlier tag has been handled.
            Log.d("get SSID Name", new String(cfg));
            // The list is cleared only when the count byte is positive, so a WIN frame with a
            // count of 0 keeps the previous list.
            if (length > 3 && cfg[3] > 0) {
                searchDevices.ssidList.clear();
                // i points at the next length byte. Each entry is one length byte followed by that
                // many SSID bytes.
                int i = 4;
                for (int j = 0; j < cfg[3]; j++) {
                    if (i >= length) {
                        break;
                    }
                    // A length byte of 0x80 or above reads as negative and ends the parse.
                    int len = cfg[i];
                    // The entry's last byte is at i + len, so it must be below length. With bytes
                    // 3,'a','b','c',2,'x','y' from index 4, "abc" is read, then i = 8 and "xy" is
                    // read.
                    if (len < 0 || i + len >= length) {
                        break;
                    }
                    byte[] str = new byte[len];
                    for (int k = 0; k < len; k++) {
                        str[k] = cfg[i + k + 1];
                    }

                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("ssid", new String(str));
                    Log.d("get SSID Name" + j, new String(str));
                    searchDevices.ssidList.add(map);
                    // Moves past the length byte and the name bytes to the next entry.
                    i = i + len + 1;
                }
            }
            if (SKH.currentPage.equals("")) {
                Message msg = new Message();
                Bundle messageBundle = new Bundle();
                messageBundle.putInt("wifi", 1);
                msg.setData(messageBundle);
                homeWifiActivity_bw16.wifiHandler.sendMessage(msg);
            }
        }
    }

    // the start of a frame that the last read cut off, put before the next read's bytes
    private byte[] pending = new byte[0];

    /**
     * Finds each header in the buffered bytes and passes its payload to handleCommand. A frame cut
     * off at the end is kept in pending and joined to the start of the next chunk. Bytes before a
     * header are skipped.
     */
    public void parseFrames(byte[] message, int channel) {
        // The leftover from the last call is placed in front of the new bytes and then cleared; it
        // is filled again only if another frame is cut off.
        message = StreamUtils.concat(pending, message);
        pending = new byte[0];
        int num = message.length;

        byte[] fm = message;
        System.out.println("---\u83b7\u5f97\u521d\u59cb\u4fe1\u606f - " + searchDevices.currentPage + "-" + SKH.currentPage + "  " + new String(fm));
        // Fewer than 3 bytes cannot hold a header, so the call returns. pending was already
        // cleared, so these bytes are not carried forward.
        if (num < 3) return;
        for (int i = 0; i < fm.length - 2; i++) {
            // look for the frame header 01 FE 68 followed by the payload length
            if (fm[i] == (byte) 0x01 && (fm[i + 1] == (byte) 0xFE) && (fm[i + 2] == (byte) 0x68)) {
                // totalSize counts the bytes from the header to the end of the buffer.
                int totalSize = fm.length - i;
                // The frame is complete once the length byte and len payload bytes are present
                // (len + 4); the trailer is not checked. Header at 10 in a 20-byte buffer with
                // length 12 gives 10 < 16, so bytes 10..19 are kept for the next call.
                if (totalSize < 4 || totalSize < (fm[i + 3] & 0xFF) + 4) {
                    pending = Arrays.copyOfRange(fm, i, fm.length);
                    Log.d("", "");
                    return;
                }
                // The length byte is masked, so payloads of 128..255 bytes are read as positive.
                int len = fm[i + 3] & 0xFF;
                byte[] str = new byte[len];
                for (int k = 0; k < len; k++) {
                    str[k] = fm[i + k + 4];
                }
                // The payload is handed over without its header and trailer; handleCommand checks
                // its own minimum lengths.
                handleCommand(str, len, channel);
                // Together with the loop's i++, the next search starts len + 7 bytes after the
                // header start. For a 4-byte payload that is 11 bytes on.
                i += len + 6;

            }
        }
    }

}
