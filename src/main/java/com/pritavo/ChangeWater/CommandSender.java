package com.pritavo.ChangeWater;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import app.device.StreamUtils;

/**
 * The water changer's link: one TCP connection to ipAddress:8080, framed the way the device family
 * frames it (see Sensing/SensingTcpClient).
 * Out: a frame is 01 FE 'h' LEN payload 'g' FD 02; a command is 2D '{' c0..c7 ':' c0..c7 '}'.
 * In: while polled ('_' command, as the sensor family acks its status), the device sends a status
 * frame at its own pace (about once a second; a poll is not answered at once), whose payload is
 *   [0..2] "SYS", [3..4] live out-water flux (hundreds, remainder), [5] workMode, [6] stateCode,
 *   [7..8] drain elapsed s, [9..10] drain target s, [11..12] add-water s, [13] level normal,
 *   [14] in pump, [15] out pump, [16] ATO pump, [17..18] (handed to the dial), [19..20] the
 *   timer's duration s, [21..22] elapsed s of that step, [23] alarmCode, [24] hour, [25] minute,
 *   [26] day of week (1 = Sunday), [27] extendedMode, [28] extendedFlagA, [29] resumeFlag, [30] startSlot, [31] totalSlots,
 *   [32] tempState, [33] saltCount, [34] pumpFlagA, [35] pumpFlagB, [36] levelSamples,
 *   [37..43] weekSchedule, [44..49] slot 0/4/8/12/16/20 on, [50..55] those slots done today,
 *   [56] interval days, [57] days left (as the dial's old-version text reads them), [58] ATO interval, [59] ATO delay, [60..61] ATO alarm,
 *   [62] flux source, [63..64] flux setting, [65..66] warnTime, [67..68] last add-water s
 * (two-byte values are hundreds and remainder, as the app sends them).
 * Each status fills the changeWater statics and goes to changeWater (what=4), waterManual and
 * waterFlux (what=1), and to waterTimer (what=1) when the schedule part changed.
 */
public class CommandSender {
    public static final int STATUS_LENGTH = 69;

    public static Socket socket = new Socket();
    public static OutputStream outputStream = null;
    public static PrintWriter writer = null;
    public static PrintStream printStream = null;
    public static int countdown = 5;

    public String ipAddress = "";
    private byte[] pending = new byte[0];
    private byte[] lastSchedule = null;
    private boolean statusSeen = false;

    /**
     * Connects to ipAddress:8080, reports what=2 to changeWater on success (the poll starts) or
     * what=1 type 1 on failure, then starts the reader and sends the hello frame and the cz command.
     */
    public Thread listenThread = new Thread() {
        public void run() {
            if (changeWater.previewMode) {
                return;
            }
            socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(ipAddress, 8080), 5000);
                outputStream = socket.getOutputStream();
                writer = new PrintWriter(outputStream, true);
                printStream = new PrintStream(outputStream);
            } catch (IOException e) {
                e.printStackTrace();
                dismissSyncDialog();
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putInt("type", 1);
                msg.what = 1;
                msg.setData(b);
                changeWater.messageHandler.sendMessage(msg);
                return;
            }
            Message msg = new Message();
            msg.what = 2;
            changeWater.messageHandler.sendMessage(msg);
            readThread.start();
            byte[] hello = {'C', 'H', 'K', 'S', 0};
            sendPacket(hello, 5);
            try {
                // each send runs on its own thread: keep the hello ahead of the cz command
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sendBytes(new byte[]{'c', 'z', 0, 0, 0, 0, 0, 0});
        }
    };

    /**
     * Reads whatever the current socket holds (changeWater's reconnect replaces it) while this
     * sender belongs to a live changeWater, and hands each chunk to the main thread.
     */
    private final Thread readThread = new Thread() {
        public void run() {
            while (changeWater.activityVisible && changeWater.socketClient == CommandSender.this) {
                try {
                    InputStream is = socket.getInputStream();
                    int available = is.available();
                    if (available > 0) {
                        byte[] input = new byte[available];
                        int n = is.read(input);
                        if (n > 0) {
                            Message msg = new Message();
                            Bundle b = new Bundle();
                            b.putByteArray("msg", Arrays.copyOf(input, n));
                            msg.setData(b);
                            readHandler.sendMessage(msg);
                        }
                    }
                } catch (IOException e) {
                    // not connected at the moment: the poll's countdown reconnects
                }
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    };

    private final Handler readHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // every received chunk keeps the link alive
            countdown = 5;
            dispatchPacket(msg.getData().getByteArray("msg"));
        }
    };

    /**
     * Takes every complete frame out of the bytes received so far; a frame cut off at the end of
     * a chunk waits for the next one.
     */
    private void dispatchPacket(byte[] chunk) {
        byte[] all = StreamUtils.concat(pending, chunk);
        int i = 0;
        while (i + 4 <= all.length) {
            if (all[i] == 1 && all[i + 1] == (byte) 0xFE && all[i + 2] == (byte) 'h') {
                int len = all[i + 3] & 0xFF;
                if (all.length - i < len + 4) {
                    break;
                }
                handleFrame(Arrays.copyOfRange(all, i + 4, i + 4 + len));
                i += len + 4;
            } else {
                i++;
            }
        }
        pending = Arrays.copyOfRange(all, i, all.length);
        if (pending.length > 1024) {
            pending = new byte[0];
        }
    }

    private static int pair(byte[] data, int index) {
        return (data[index] & 0xFF) * 100 + (data[index + 1] & 0xFF);
    }

    private void handleFrame(byte[] data) {
        if (data.length < STATUS_LENGTH || data[0] != 'S' || data[1] != 'Y' || data[2] != 'S') {
            return;
        }
        Log.d("getowc", "status " + data.length);
        changeWater.workMode = data[5];
        changeWater.stateCode = data[6];
        changeWater.levelNormal = data[13];
        changeWater.inPumpState = data[14];
        changeWater.outPumpState = data[15];
        changeWater.atoPumpState = data[16];
        changeWater.alarmCode = data[23];
        changeWater.hour = data[24];
        changeWater.minute = data[25];
        changeWater.cycleDay = data[26];
        changeWater.extendedMode = data[27];
        changeWater.extendedFlagA = data[28];
        changeWater.resumeFlag = data[29];
        changeWater.startSlot = data[30];
        changeWater.totalSlots = data[31];
        changeWater.tempState = data[32];
        changeWater.saltCount = data[33] & 0xFF;
        changeWater.pumpFlagA = data[34];
        changeWater.pumpFlagB = data[35];
        changeWater.levelSamples = data[36];
        for (int i = 0; i < 7; i++) {
            changeWater.weekSchedule[i] = data[37 + i];
        }
        for (int i = 0; i < 6; i++) {
            changeWater.missionTimes[i * 4] = data[44 + i];
            changeWater.missionTimes[24 + i * 4] = data[50 + i];
        }
        changeWater.missionTimes[48] = data[56] & 0xFF;
        changeWater.missionTimes[49] = data[57] & 0xFF;
        changeWater.fluxValue1 = data[58];
        changeWater.fluxValue2 = data[59];
        changeWater.fluxValue3 = pair(data, 60);
        changeWater.fluxSource = data[62];
        changeWater.fluxSetting = pair(data, 63);
        changeWater.warnTime = pair(data, 65);
        changeWater.lastInWaterTime = pair(data, 67);

        if (!statusSeen) {
            statusSeen = true;
            dismissSyncDialog();
        }
        post(changeWater.messageHandler, 4, data);
        post(waterManual.handler, 1, data);
        post(waterFlux.updateHandler, 1, data);
        byte[] schedule = Arrays.copyOfRange(data, 27, 58);
        if (lastSchedule != null && !Arrays.equals(schedule, lastSchedule)) {
            post(waterTimer.handler, 1, data);
        }
        lastSchedule = schedule;
    }

    private static void post(Handler handler, int what, byte[] data) {
        if (handler == null) {
            return;
        }
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putByteArray("data", data);
        msg.what = what;
        msg.setData(b);
        handler.sendMessage(msg);
    }

    private static void dismissSyncDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (changeWater.loadingDialog != null && changeWater.loadingDialog.isShowing()) {
                    changeWater.loadingDialog.dismiss();
                }
            }
        });
    }

    /** The poll: tells the device the app still listens, so its status frames keep coming. */
    public void pollStatus() {
        sendBytes(new byte[]{'_', 0, 0, 0, 0, 0, 0, 0});
    }

    /** Sends payload as one frame: 01 FE 'h', its length, the payload, 'g' FD 02 (mode 5 only). */
    public void sendPacket(byte[] payload, int mode) {
        byte[] packet = new byte[4 + payload.length + 3];
        packet[0] = 1;
        packet[1] = (byte) 0xFE;
        packet[2] = (byte) 'h';
        packet[3] = (byte) payload.length;
        System.arraycopy(payload, 0, packet, 4, payload.length);
        packet[4 + payload.length] = 'g';
        packet[5 + payload.length] = (byte) 0xFD;
        packet[6 + payload.length] = 2;
        if (mode == 5) {
            write(packet);
        }
    }

    /** Sends an 8-byte command as 2D '{' c0..c7 ':' c0..c7 '}'; another length sends zeros. */
    public static void sendBytes(byte[] cmd) {
        byte[] packet = new byte[20];
        packet[0] = 45;
        packet[1] = (byte) '{';
        packet[10] = 58;
        packet[19] = (byte) '}';
        if (cmd.length == 8) {
            System.arraycopy(cmd, 0, packet, 2, 8);
            System.arraycopy(cmd, 0, packet, 11, 8);
        }
        write(packet);
    }

    private static void write(final byte[] packet) {
        if (changeWater.previewMode) return;
        final PrintStream out = printStream;
        if (out == null) return;
        new Thread(new Runnable() {
            public void run() {
                synchronized (out) {
                    out.write(packet, 0, packet.length);
                    out.flush();
                }
            }
        }).start();
    }
}
