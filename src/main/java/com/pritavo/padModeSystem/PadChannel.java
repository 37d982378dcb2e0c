package com.pritavo.padModeSystem;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import app.device.StreamUtils;

/**
 * One device link of the tablet dashboard: a TCP connection to address:8080, one per role
 * (channelType 1 op sensor, 2 water manager, 3 dosing 1, 4 dosing 2, 5 pH/Ca sensor, 6 stepper
 * dosing). worker connects and then reads; what it reads is parsed on the main thread into the
 * padModeSystem statics that refreshDisplay shows. On connect it posts what=2 to
 * padModeSystem.uiHandler, on a failed first connect what=1 with "type"=1. A channel made from a lost
 * one (ChannelRestarter) takes its role, closes the old link and stays watched, so checkTask retries it.
 */
public class PadChannel {
    public String address = "";
    public int channelType;
    public boolean connected = false;
    public int retryCount = 5;
    public OutputStream output;
    private Socket socket;
    private byte[] pending = new byte[0];
    private boolean retry;

    public PadChannel() {
    }

    public PadChannel(PadChannel lost) {
        address = lost.address;
        channelType = lost.channelType;
        output = lost.output;
        connected = retry = true;
        try {
            lost.socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Created on the main looper, so messages posted from worker run after padModeSystem.onCreate
    // has set uiHandler, and parsing writes the statics on the thread that reads them.
    private final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            byte[] data = msg.getData().getByteArray("msg");
            if (data != null) {
                received(data);
            }
        }
    };

    public Thread worker = new Thread() {
        @Override
        public void run() {
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(address, 8080), 3000);
                output = socket.getOutputStream();
                connected = true;
                postToUi(2, 0);
            } catch (IOException e) {
                if (!retry) {
                    postToUi(1, 1);
                }
                return;
            }
            try {
                InputStream input = socket.getInputStream();
                byte[] buffer = new byte[1024];
                while (padModeSystem.alive) {
                    int len = input.read(buffer);
                    if (len < 0) {
                        break;
                    }
                    if (len > 0) {
                        byte[] data = new byte[len];
                        System.arraycopy(buffer, 0, data, 0, len);
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        b.putByteArray("msg", data);
                        msg.setData(b);
                        mainHandler.sendMessage(msg);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    private void postToUi(final int what, final int type) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (padModeSystem.uiHandler == null) {
                    return;
                }
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putInt("type", type);
                msg.what = what;
                msg.setData(b);
                padModeSystem.uiHandler.sendMessage(msg);
            }
        });
    }

    // "-{" + 8 bytes + ":" + the same 8 bytes + "}"; any other length leaves both fields at zero
    public void send(byte[] data) {
        byte[] packet = new byte[]{0x2d, 0x7b, 0, 0, 0, 0, 0, 0, 0, 0, 0x3a, 0, 0, 0, 0, 0, 0, 0, 0, 0x7d};
        if (data.length == 8) {
            for (int i = 0; i < 8; i++) {
                packet[i + 2] = data[i];
                packet[i + 11] = data[i];
            }
        }
        write(packet);
    }

    // 01 FE 68 <length> <payload> 67 FD 02; only type 5 is sent
    public void sendWithType(byte[] data, int type) {
        byte[] frame = new byte[4 + data.length + 3];
        frame[0] = 0x01;
        frame[1] = (byte) 0xfe;
        frame[2] = 0x68;
        frame[3] = (byte) data.length;
        System.arraycopy(data, 0, frame, 4, data.length);
        frame[4 + data.length] = 0x67;
        frame[5 + data.length] = (byte) 0xfd;
        frame[6 + data.length] = 0x02;
        if (type == 5) {
            write(frame);
        }
    }

    private void write(final byte[] bytes) {
        final OutputStream out = output;
        if (out == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (out) {
                    try {
                        out.write(bytes);
                        out.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    // Keeps bytes between reads and parses every complete 01 FE 68 <length> frame.
    private void received(byte[] data) {
        retryCount = 5;
        if (channelType >= 1 && channelType <= 6) {
            padModeSystem.signalActive[channelType - 1] = true;
        }
        byte[] all = StreamUtils.concat(pending, data);
        int start = 0;
        while (true) {
            int i = start;
            while (i < all.length - 2 && !(all[i] == 0x01 && all[i + 1] == (byte) 0xfe && all[i + 2] == 0x68)) {
                i++;
            }
            if (i >= all.length - 2) {
                start = Math.max(start, all.length - 2);
                break;
            }
            if (all.length - i < 4 || all.length - i < 4 + (all[i + 3] & 0xff)) {
                start = i;
                break;
            }
            int len = all[i + 3] & 0xff;
            byte[] payload = new byte[len];
            System.arraycopy(all, i + 4, payload, 0, len);
            parse(payload, len);
            start = i + 4 + len;
        }
        if (start < 0) {
            start = 0;
        }
        pending = new byte[all.length - start];
        System.arraycopy(all, start, pending, 0, pending.length);
    }

    private static int pair(byte[] d, int i) {
        return (d[i] & 0xff) * 100 + (d[i + 1] & 0xff);
    }

    private void parse(byte[] data, int l) {
        if (l < 3) {
            return;
        }
        switch (channelType) {
            case 1:
            case 5:
                // pH/ORP status "SPS" (cf. PH_ORP_Tester.PhOrpSocketClient)
                if (data[0] == 'S' && data[1] == 'P' && data[2] == 'S' && l > 0x34) {
                    if (channelType == 1) {
                        padModeSystem.ph = data[0x04] * 100 + data[0x05];
                        padModeSystem.orp = data[0x06] * 100 + data[0x07] - 500;
                        padModeSystem.temperature = data[0x08] * 100 + data[0x09];
                    } else {
                        padModeSystem.phCa = data[0x04] * 100 + data[0x05];
                    }
                }
                break;
            case 3:
            case 4:
                int[] values = padModeSystem.dosingValues[channelType - 3];
                int[] decimals = padModeSystem.dosingDecimals[channelType - 3];
                // dosing amounts "DVL" (cf. homeDiding.DeviceConnection) and "SYT" (cf. homeDidingS.SocketClient)
                if (data[0] == 'D' && data[1] == 'V' && data[2] == 'L' && l > 14) {
                    for (int ch = 0; ch < 4; ch++) {
                        values[ch] = (data[3 + ch] & 0xff) * 250 + (data[7 + ch] & 0xff);
                        decimals[ch] = data[11 + ch] & 0xff;
                    }
                } else if (data[0] == 'S' && data[1] == 'Y' && data[2] == 'T' && l >= 59) {
                    for (int ch = 0; ch < 4; ch++) {
                        values[ch] = (data[20 + ch] & 0xff) * 250 + (data[24 + ch] & 0xff);
                        decimals[ch] = data[28 + ch] & 0xff;
                    }
                }
                break;
            case 6:
                // stepper status "SYS" (cf. StepperMotor.StepperTcpClient), clock 60 000 000 as in setStepDosingSpeed
                if (data[0] == 'S' && data[1] == 'Y' && data[2] == 'S' && l >= 32) {
                    if (data[6] == 0) {
                        padModeSystem.stepSpeed = 0;
                    } else {
                        padModeSystem.stepSpeed = (int) (60000000L / (((data[7] & 0xff) * 100 + (data[8] & 0xff) + ((data[9] & 0xff) * 100 + (data[10] & 0xff) + 1) * 1000) * (long) (data[6] & 0xff) * 20));
                    }
                }
                break;
            case 2:
                // water changer status "SYS" (cf. ChangeWater.CommandSender)
                if (data[0] == 'S' && data[1] == 'Y' && data[2] == 'S' && l >= 69) {
                    padModeSystem.autoChangeState = data[5];
                    padModeSystem.wmState = data[6];
                    padModeSystem.wmCurrent = pair(data, 7);
                    padModeSystem.wmTarget = pair(data, 9);
                    padModeSystem.wmValue = pair(data, 11);
                    padModeSystem.waterLevel = data[13];
                    padModeSystem.addWaterFlag = data[14];
                    padModeSystem.drainedFlag = data[15];
                    padModeSystem.atoingFlag = data[16];
                    padModeSystem.wmExtraTarget = pair(data, 19);
                    padModeSystem.wmExtra = pair(data, 21);
                    padModeSystem.wmStepStart = data[30];
                    padModeSystem.wmStepEnd = data[31];
                    padModeSystem.sensorState = data[32];
                    padModeSystem.saltValue = data[33] & 0xff;
                }
                break;
        }
    }
}
