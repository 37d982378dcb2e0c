/*
 * Keeps a TCP link to a light controller on port 8080 and copies the status it reports into
 * lightSystem. connectThread opens the socket, stores the output streams in static fields shared
 * by every instance, starts readThread and sends one opening packet. readThread polls the socket
 * every 200 ms and hands each chunk to readHandler, which runs findFrame to cut 0x01 0xFE 0x68
 * frames out of the stream and parseData to fill time, power, channel and lamp fields. Each send
 * writes from a new thread, so connectThread must have set printStream before sendPacket or
 * sendFrame is called.
 */
package com.pritavo.lightSystem;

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

public class LightTcpClient {
    public static int sendType = 5;
    public static Socket socket;
    public static PrintWriter writer;
    public static PrintStream printStream;
    public static OutputStream outputStream;
    public static boolean[] flags = new boolean[50];
    public int[] buffer  =new int[50];
    public String host = "";
    public static int[][] table4 = new int[50][4];
    public static int[][] table7 = new int[50][7];
    int[] counters={0,0,0};
    public static InetAddress address=null;
    public static int port = 8080;
    public boolean enabled = false;
    public static boolean connected = false;
    public static boolean sending = false;
    public static boolean receiving = false;
    public static boolean ready = false;
    static public boolean[] flagArray=new boolean[]{false, false, false, false};
    /**
     * Runs the connect sequence off the calling thread; a failed lookup of host is only logged,
     * because the Socket constructor below resolves the name again and its IOException is what
     * reports the failure.
     */
    public Thread connectThread = new Thread() {
        @Override
        public void run() {
            AppUtils.logRunning("seningTCP_connectTCP");
            socket = new Socket();
            try {
                address=InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            try {
                // Success is reported to lightSystem.eventHandler with what 2; an IOException here
                // skips to the outer catch, which reports what 1 with type 1 instead.
                socket = new Socket(host, 8080);
                Message message = new Message();
                message.what = 2;
                lightSystem.eventHandler.sendMessage(message);
                try {
                    // These writers are static and wrap the same stream, so a second connect
                    // replaces them for every instance.
                    outputStream = socket.getOutputStream();
                    writer = new PrintWriter(outputStream, true);
                    printStream = new PrintStream(outputStream);
                    if (!readThread.isAlive()) {//单次connect方法执行多次时防止重复出现read线程
                        readThread.start();
                    }
                    //发送连接命令
                    byte[] b0;
                    // Sent as the eight mode bytes of a sendPacket packet, which repeats them in
                    // both halves.
                    b0 = new byte[] {0x63, 0x7a, 0, 0, 0, 0, 0, 0};
                    sendPacket(b0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                Message message = new Message();
                Bundle data = new Bundle();
                data.putInt("type", 1);//TCP conn failure
                message.what = 1;
                message.setData(data);
                lightSystem.eventHandler.sendMessage(message);
                e.printStackTrace();
            }
        }
    };
    /**
     * Runs the same parsing path as readHandler and, like it, is bound to the looper of the thread
     * that builds this object.
     */
    Handler dataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            byte[] data = msg.getData().getByteArray("msg");
            data.toString();
            scanPacket(data,data.length);
            findFrame(data, lightSystem.statusCode);
        }
    };
    //send messages asynchronously
    public static void writeAsync(final byte[] data) {
        // Returns without writing while lightSystem.offlineMode is set; printStream must already
        // have been set by connectThread.
        if (lightSystem.offlineMode)
            return;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    printStream.write(data);
                    printStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Builds a fixed 20-byte packet of 0x2D 0x7B, the eight mode bytes, 0x3A, the same eight bytes
     * again and 0x7D, then writes it on a new thread unless offline. If modes is not exactly eight
     * bytes both copies stay zero. For example {0x63, 0x7a, 0, 0, 0, 0, 0, 0} prints as
     * 2d7b637a0000000000003a637a0000000000007d.
     */
    public static void sendPacket(final byte[] modes) {
        if (lightSystem.offlineMode)
            return;
        byte[] packet = new byte[]{0x2d, 0x7b, 0, 0, 0, 0, 0, 0, 0, 0, 0x3a, 0, 0, 0, 0, 0, 0, 0, 0, 0x7d};
        if(modes.length==8) {
            for (int j = 0; j < 8; j++) {
                packet[j + 2] = modes[j];
                packet[j + 2 + 9] = modes[j];//折返行
            }
        }
        new String(packet);
        System.out.println(toHex(packet));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    printStream.write(packet);
                    printStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }
    /**
     * Gives two lowercase hex digits per byte, padding with a leading zero, or null for a null or
     * empty array; masking with 0xFF turns a byte of -1 into ff rather than ffffffff.
     */
    public static String toHex(byte[] toCheck) {
        StringBuilder hex = new StringBuilder("");
        if(toCheck==null) return null;
        if(toCheck.length <=0)
            return null;
        for (int i = 0; i < toCheck.length; i++) {
            String s = Integer.toHexString(toCheck[i] & 0xFF);
            if (s.length() < 2) {
                hex.append("0");
            }
            hex.append(s);
        }
        return hex.toString();
    }

    // Wraps the payload in a 0x01 0xFE 0x68 <length> header followed by a 3-byte tail
    public void sendFrame(final byte[] data, int type) {
        // The length field is one byte, so it holds data.length modulo 256; the result is always
        // data.length plus 7 bytes.
        byte header[] = new byte[] { 0x01, (byte) 0xfe, 0x68, (byte) data.length };
        byte tail[] = new byte[] {0x67, (byte) 0xfd, 0x02};
        byte result[] = new byte[data.length + 4 + 3];
        System.arraycopy(header, 0, result, 0 , 4);
        System.arraycopy(data, 0, result, 4, data.length);
        System.arraycopy(tail, 0, result, 4 + data.length, 3);

        // Any other type builds the frame and drops it.
        if (type == 5)
            writeAsync(result);
    }

    /**
     * Handles one frame payload of len bytes. A payload starting 0x53 0x59 0x53 and at least 29
     * bytes long is a status report: hour and minute at 3 and 4, six power levels at 5 to 10, lamp
     * bytes at 11 to 13, six channel values at 15 to 26 and a reading at 27 and 28.
     */
    @SuppressLint("NewApi")
    public void parseData(byte[] data, int len, int mode) {
        System.out.println("---------new data");
        if (len < 3) {
            return;
        }
        if (data[0] == 0x53 && data[1] == 0x59 && data[2] == 0x53) {
            if (data.length < 29) {
                return;
            }
            lightSystem.hour = data[3];
            lightSystem.minute = data[4];
            lightSystem.powerLevels[0] = data[5];
            lightSystem.powerLevels[1] = data[6];
            lightSystem.powerLevels[2] = data[7];
            lightSystem.powerLevels[3] = data[8];
            lightSystem.powerLevels[4] = data[9];
            lightSystem.powerLevels[5] = data[10];
            // Each channel value is 100 times the first byte plus the second, so bytes 4 and 7
            // give 407.
            lightSystem.channelValues[0] = 100 * data[15] + data[16];
            lightSystem.channelValues[1] = 100 * data[17] + data[18];
            lightSystem.channelValues[2] = 100 * data[19] + data[20];
            lightSystem.channelValues[3] = 100 * data[21] + data[22];
            lightSystem.channelValues[4] = 100 * data[23] + data[24];
            lightSystem.channelValues[5] = 100 * data[25] + data[26];
            // The mask and cast give back the same byte value as data[11].
            lightSystem.lampState = (byte) (data[11] & 0xFF);
            lightSystem.lampMode = data[12];
            lightSystem.unusedByte = data[13];
            // Built the same way as the channel values from bytes 27 and 28; byte 14 is only
            // printed below.
            lightSystem.reading = 100*data[27] + data[28];
            System.out.println("---------new of data="+(data[14]&0xFF));

            // Unlike a change check, every status payload is reported with sendStatus(1, 1) and
            // then acknowledged.
            lightSystem.sendStatus(1, 1);
            //回送
            sendPacket(new byte[] { '_', 0, 0, 0, 0, 0, 0, 0 });
        }

        if (data[0] == 0x52 && data[1] == 0x44) {
            byte type = data[2];
        }
    }

    // the start of a frame that the last read cut off, put before the next read's bytes
    private byte[] pending = new byte[0];

    // Searches for a 0x01 0xFE 0x68 header and passes the payload that follows the length byte on
    public void findFrame(byte[] data, int mode) {
        // Bytes held back from the last call go in front of the new ones, then pending is cleared
        // so only a frame still incomplete after this pass is kept; a combined run under three
        // bytes is dropped.
        data = StreamUtils.concat(pending, data);
        pending = new byte[0];
        if (data.length < 3) {
            return;
        }

        // Bytes that do not start a header are passed over one at a time, so anything before a
        // frame is discarded.
        for (int i = 0; i < data.length - 2; i++) {
            if (data[i] == 0x01 && data[i + 1] == (byte) 0xfe && (data[i + 2] == 0x68)) {
                // A frame needs 4 header bytes plus the length byte's value; with length 29 at i =
                // 5 in 20 bytes, only 15 remain, fewer than 33, so everything from i waits in
                // pending for the next read.
                if (i + 3 >= data.length || (data.length - i) < (4 + (data[i + 3] & 0xff))) {
                    pending = Arrays.copyOfRange(data, i, data.length);
                    return;
                }
                int type = data[i + 3] & 0xff;
                byte[] dataHex = new byte[type];
                for (int j = 0; j < (data[i + 3] & 0xff); j++) {
                    int index = i + j + 4;
                    dataHex[j] = data[index];
                }
                parseData(dataHex, type, mode);
                // With the loop's i++ this lands on the byte just after the payload; the 3-byte
                // tail is not checked and is scanned like any other bytes.
                i += type + 3;

            }
        }
    }

    /**
     * Polls while lightSystem.active: reads what available() reports, posts only non-empty chunks
     * to readHandler and sleeps 200 ms between polls, so parsing runs on the handler's thread, not
     * here.
     */
    public Thread readThread = new Thread() {
        @Override
        public void run() {
            while(lightSystem.active) {
                try {
                    InputStream inputStream = socket.getInputStream();
                    int bytes = inputStream.available();
                    byte[] data = new byte[bytes];
                    inputStream.read(data);
                    if (bytes > 0) {
                        Message message = new Message();
                        Bundle dataBundle = new Bundle();
                        dataBundle.putByteArray("msg", data);
                        message.setData(dataBundle);
                        readHandler.sendMessage(message);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Bound to the looper of the thread that creates this object, so findFrame and pending are
     * used from that thread only, one chunk at a time; lightSystem.statusCode is passed as the
     * mode argument.
     */
    Handler readHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sendType = 5;
            super.handleMessage(msg);
            byte[] data = msg.getData().getByteArray("msg");
            data.toString();
            scanPacket(data,data.length);
            findFrame(data, lightSystem.statusCode);
        }
    };
    /**
     * Steps over a 0x7B and a following 0x74 together; the i < length check keeps the second read
     * inside the array.
     */
    public static void scanPacket(byte[] data,int length){
        new String();
        for (int i = 0; i < length; i++) {
            if(data[i]==0x7b){
                i++;
                if(i < length && data[i]==0x74){
                    i++;

                    continue;
                }
            }
        }
    }
}
