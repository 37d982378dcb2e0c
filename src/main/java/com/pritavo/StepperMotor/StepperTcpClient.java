/*
 * Keeps one TCP link to the stepper controller and moves bytes both ways over it through shared
 * static state. connectThread opens the socket, builds the output streams, starts readThread and
 * sends two opening messages. readThread then polls the socket every 200 ms and hands each chunk
 * to receiveHandler on the Looper thread. That handler passes the chunk to extractFrame, which
 * joins frames split across reads and gives each payload to parseResponse; parseResponse copies
 * status values into the static fields of mainStepperMotor. Outgoing data goes through sendFrame,
 * which wraps a payload in a header and tail, or through sendPacket, which builds a fixed 20-byte
 * packet; both need printStream, which only connectThread sets.
 */
package com.pritavo.StepperMotor;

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

public class StepperTcpClient {
    /**
     * sendFrame only writes when its mode argument is 5; receiveHandler sets this back to 5 on
     * every received chunk.
     */
    public static int sendMode = 5;
    public static int[][] stepTable = new int[50][4];
    public static int[][] profileTable = new int[50][7];
    /**
     * Static, so the static send methods and every instance share one connection; assigned by
     * connectThread.
     */
    public static Socket socket;
    public static OutputStream outputStream;
    public static PrintWriter writer;
    public static PrintStream printStream;
    public int[] values = new int[50];
    public static boolean[] slotUsed = new boolean[50];
    public String host = "";
    public static InetAddress address = null;
    public static int port = 8080;
    public static boolean flagOne = false;
    public static boolean flagTwo = false;
    public static boolean flagThree = false;
    public static boolean flagFour = false;
    /**
     * Holds copies of the four flag values taken when the class was initialised; assigning flagOne
     * and the others later leaves this array unchanged.
     */
    public static boolean[] flagArray = new boolean[] {
            flagOne,
            flagTwo,
            flagThree,
            flagFour
    };
    int[] counters = new int[] {0, 0, 0};

    public boolean enabled = false;
    /**
     * Must run before any send, since sendPacket and sendAsync write to printStream, which is only
     * set here. On success it posts what 2 to mainStepperMotor.connectHandler; if opening the
     * socket throws, it posts what 1 with type 1 in its Bundle.
     */
    public Thread connectThread = new Thread() {
        public void run() {
            AppUtils.logRunning("seningTCP_connectTCP");
            socket = new Socket();
            try {
                // A failed lookup is only printed; the Socket constructor below resolves host
                // again and reports its own failure.
                address = InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            try {
                socket = new Socket(host, 8080);
                Message msg = new Message();
                msg.what = 2;
                // This message is posted before outputStream and printStream are assigned.
                mainStepperMotor.connectHandler.sendMessage(msg);

                try {
                    outputStream = socket.getOutputStream();
                    writer = new PrintWriter(outputStream, true);
                    printStream = new PrintStream(outputStream);

                    // The reader starts only after socket is assigned, because its loop calls
                    // socket.getInputStream on every pass; the isAlive check keeps a reconnect
                    // from starting a running thread a second time.
                    if(!readThread.isAlive()) readThread.start();
                    byte[] sendD = new byte[]{0x43, 0x48, 0x4b, 0x53, 0x00};
                    // sendFrame turns this into 01 FE 68 05, the five bytes, then 67 FD 02, twelve
                    // bytes in all; mode 5 is what makes it send.
                    sendFrame(sendD, 5);
                    try {
                        // Each send runs on its own new thread, so this pause gives the framed
                        // message time to go out before the packet that follows.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendPacket(new byte[]{0x63, 0x7a, 0, 0, 0, 0, 0, 0});
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (IOException e) {
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putInt("type", 1);
                msg.what = 1;
                msg.setData(b);
                mainStepperMotor.connectHandler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    };

    /**
     * Parses a chunk the same way as receiveHandler but does not reset sendMode. Built with the
     * default constructor, so it is bound to the Looper of the thread that constructs the client.
     */
    Handler responseHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            byte[] buff = b.getByteArray("msg");
            buff.toString();
            int l = buff.length;
            logCalibration(buff, l);
            extractFrame(buff, mainStepperMotor.reservedInt8);
        }
    };


    /**
     * Polls instead of blocking: available() reports how many bytes can be read now, and a zero
     * count posts nothing. The loop ends once mainStepperMotor.isActive is false, which is checked
     * once per 200 ms pass.
     */
    public Thread readThread = new Thread() {
        public void run() {
            while (mainStepperMotor.isActive) {
                byte[] buff = null;
                try {
                    InputStream is = socket.getInputStream();
                    int len = is.available();
                    buff = new byte[len];
                    // One read can end partway through a frame; extractFrame keeps the unfinished
                    // part for the next chunk.
                    is.read(buff);

                    if (len > 0) {
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        b.putByteArray("msg",buff);
                        msg.setData(b);
                        receiveHandler.sendMessage(msg);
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
     * Built with the default constructor, so it runs on the Looper of the thread that constructs
     * the client. All parsing and every write to mainStepperMotor fields happen there, not on
     * readThread.
     */
    Handler receiveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sendMode = 5;
            super.handleMessage(msg);
            Bundle b = msg.getData();
            byte[] buff = b.getByteArray("msg");
            buff.toString();
            int l = buff.length;
            logCalibration(buff, l);

            extractFrame(buff, mainStepperMotor.reservedInt8);
        }
    };
    /**
     * Scans for a '{' byte followed by a type byte. For 'c' then 'a', the next three bytes are
     * read as base-100 digits, most significant first: 'c','a',1,2,3 gives 1*10000 + 2*100 + 3 =
     * 10203, which is only printed.
     */
    public static void logCalibration(byte[] stream, int l) {

        String result = new String();
        for(int i = 0; i < l; i++) {
            if (stream[i] == '{' && i + 1 < l) {
                i ++;
                switch (stream[i]) {
                    case 't':
                        i ++;
                        break;
                    case 'c':
                        i ++;
                        if(i + 3 < l && stream[i] == 'a'){
                            int a = stream[i + 3] + stream[i + 2]  * 100 + stream[i + 1] * 10000;
                            System.out.println("" + "---------new calibrate:" + a);
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Writes data unframed, on a new thread per call, so the caller never blocks on the socket;
     * the order between calls is left to thread scheduling. Does nothing once
     * mainStepperMotor.isClosing is set.
     */
    public static void sendAsync(final byte[] data)
    {
        if (mainStepperMotor.isClosing) {
            return;
        }
        new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    printStream.write(data);
                    printStream.flush();
                }catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }).start();
    }

    /**
     * Builds a 20-byte packet: 2D 7B, the eight data bytes, 3A, the same eight bytes again, then
     * 7D. Data of any length other than 8 leaves both copies as zeros. Example:
     * 'R','s',0,0,0,0,0,0 puts 'R','s' at positions 2-3 and 11-12.
     */
    public static void sendPacket(final byte[] data)
    {
        if (mainStepperMotor.isClosing) {
            return;
        }
        byte[] close_pk = new byte[] {0x2d, 0x7b, 0, 0, 0, 0, 0, 0, 0, 0, 0x3a, 0, 0, 0, 0, 0, 0, 0, 0, 0x7d};
        if(data.length == 8){
            for(int i = 0; i < 8; i++) {
                close_pk[i + 2] = data[i];
                close_pk[i + 11] = data[i];
            }
        }
        final byte[] packet = close_pk;
        String aa= new String(packet);
        System.out.println(bytesToHex(packet));

        new Thread(new Runnable(){
            @Override
            public void run() {

                try {
                    printStream.write(packet);
                    printStream.flush();
                }catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Renders each byte as eight binary digits, left-padded with zeros and joined by commas; the
     * trailing comma is cut off. Example: {5, -1} gives 00000101,11111111.
     */
    public static String bytesToBinary(byte[] bytes) {
        StringBuffer result = new StringBuffer();
        StringBuffer sub = null;
        for(int i = 0; i < bytes.length; i++) {
            sub = new StringBuffer();
            // Masking maps negative bytes to 128-255 before conversion, so no minus sign appears.
            sub.append(Long.toString(bytes[i] & 0xFF,2));
            for(int j = 0; j < 8 - sub.length(); j ++)
            {
                result.append('0');
            }
            result.append(sub + ",");
        }
        return result.toString().substring(0, result.length() - 1);
    }

    /**
     * Gives two lowercase hex digits per byte, zero-padded, and returns null rather than a string
     * for null or empty input. Example: {0x0A, -1} gives 0aff.
     */
    public static String bytesToHex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder("");
        if (bytes == null || bytes.length <= 0) {
            return null;
        }

        for(int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
        }
        return sb.toString();
    }

    /**
     * Wraps data as 01 FE 68, a length byte, the data, then 67 FD 02; extractFrame looks for the
     * same header in incoming data. The length byte is data.length cast to byte, so a payload
     * longer than 255 bytes wraps. Only modes 5 sends; any other value builds the frame and drops
     * it.
     */
    public void sendFrame(byte[] data, int modes) {

        byte[] header = new byte[]{0x01, (byte)0xfe, 0x68, (byte) data.length};
        byte[] tail = new byte[]{0x67, (byte)0xfd, 0x02};

        byte[] real = new byte[4 + data.length + 3];
        System.arraycopy(header,0, real,0,4);
        System.arraycopy(data,0, real,4,data.length);
        System.arraycopy(tail,0, real,4 + data.length,3);

        System.out.println("" + "---------sendd data");
        if(modes == 5) sendAsync(real);
    }

    @SuppressLint("NewApi")
    public void parseResponse(byte[] response, int l, int mode) {
        byte[] dtime, sunit;
        System.out.println("" + "---------new data");
        if (l < 3) return;
        if(response[0] == 'S' && response[1] == 'Y' && response[2] == 'S' && l >= 32) {
            mainStepperMotor.currentPageMode = response[3];
            mainStepperMotor.directionFlag = response[5];
            System.out.println("" + "-runspeed double" + response[6]);
            long speed;
            // A zero multiplier byte gives speed 0 directly, which keeps the divisor below from
            // being zero.
            if (response[6] == 0) {
                speed = 0;
            } else {
                // The numerator is 600000000 when firmwareVersion[2] is 4 and 60000000 otherwise.
                // The divisor combines the base-100 pair in bytes 7-8 with the pair in bytes 9-10
                // plus one, weighted by 1000, then multiplies by byte 6 and by 20, all in int
                // arithmetic. Example: byte 6 = 1, bytes 7-8 = 0,50, bytes 9-10 = 0,0 gives (50 +
                // 1*1000)*1*20 = 21000, and 60000000/21000 = 2857.
                speed = (mainStepperMotor.firmwareVersion[2] == 4 ? 600000000 : 60000000) / (((response[7] & 0XFF) * 100 + (response[8] & 0XFF) + ((response[9] & 0xff) * 100 + (response[10] & 0xff) + 1) * 1000) * (response[6] & 0xFF) * 20);
            }
            System.out.println("" + "----speed：ams: " + ((response[9] & 0xff) * 100 + (response[10] & 0xff) + 1) + ""+ ((response[7] & 0XFF) * 100 + (response[8] & 0XFF)) + " all" + speed);
            mainStepperMotor.currentSpeedValue = (int) speed;
            // Kept one below the speed value, so a speed of 2857 stores 2856.
            mainStepperMotor.savedSpeedProgress = mainStepperMotor.currentSpeedValue - 1;
            // Four bytes read as base-100 digits, most significant first: 0,12,34,56 gives
            // 12*10000 + 34*100 + 56 = 123456. These bytes are used signed, unlike the masked
            // speed bytes.
            mainStepperMotor.accumulatedPulses = (response[11] * 100 + response[12]) * 10000 + response[13] * 100 + response[14];

            mainStepperMotor.pulsesPerUnit = response[15] * 10000 + response[16] * 100 + response[17];
            // Forced to 1, so pulsesPerUnit is never zero after a status payload.
            if(mainStepperMotor.pulsesPerUnit == 0) mainStepperMotor.pulsesPerUnit = 1;

            System.out.println("" + mainStepperMotor.pulsesPerUnit);

            mainStepperMotor.dosingAmountWhole = response[18] * 100 + response[19];
            mainStepperMotor.dosingAmountFraction = response[20];
            mainStepperMotor.dosingIntervalHours = response[21]; //hour
            mainStepperMotor.dosingIntervalMinutes = response[22]; //min
            mainStepperMotor.remainingHours = response[23];
            mainStepperMotor.remainingMinutes = response[24];
            mainStepperMotor.timeoutTicks = response[25] * 100 + response[26];
            // Any non-zero byte 27 turns auto control on.
            if(response[27] == 0) mainStepperMotor.autoControlEnabled = false;
            else mainStepperMotor.autoControlEnabled = true;
            mainStepperMotor.runModeFlag = response[28];

            mainStepperMotor.driverTemperature = response[29] * 100 + response[30];
            // Bytes 32-44 form an extended block, marked by 0xEE at byte 31 and read only from
            // payloads of 45 bytes or more. Byte 36 is not stored, and bytes 41-44 appear only in
            // the log line.
            if(response[31] == (byte)0xee && l >= 45){
                mainStepperMotor.reservedBytes[0] = response[32];
                mainStepperMotor.reservedBytes[1] = response[33];
                mainStepperMotor.reservedByte1 = response[34];
                mainStepperMotor.reservedByte2 = response[35];
                mainStepperMotor.reservedByte5 = response[37];
                mainStepperMotor.reservedByte6 = response[38];
                mainStepperMotor.reservedByte3 = response[39];
                mainStepperMotor.reservedByte4 = response[40];
                // A further 0xEF marker at byte 45 adds a base-100 pair in bytes 46-47; for
                // example 2,50 gives 250.
                if(l >= 48 && response[45] == (byte)0xEF) {
                    mainStepperMotor.reservedInt0 = response[46]*100 + response[47];
                    System.out.println("" + "==" + response[45] + "powerValue:: " + mainStepperMotor.reservedInt0);
                }
                System.out.println("" + "INDEX:: " + response[34] + "---" +
                        response[35] + "---" + response[37] + "---" +
                        response[38] + "---" + response[39] + "---" +
                        response[40] + "---" + (response[41] * 100 + response[42]) +
                        "/" + mainStepperMotor.driverTemperature + "---" +
                        (response[43] * 100 + response[44]) + "/" +
                        ((mainStepperMotor.reservedBytes[0] & 0xff) + (mainStepperMotor.reservedBytes[1] * 255)));
            }
            // The UI update is posted, and the loading dialog closed, only after every field above
            // is written.
            mainStepperMotor.sendUiMessage(1, 1);
            if(mainStepperMotor.loadingDialog != null) mainStepperMotor.loadingDialog.dismiss();
        }
        // MMD payloads are split into groups and printed in hex and binary; nothing is stored.
        if(response[0] == 'M' && response[1] == 'M' && response[2] == 'D' && l >= 15) {
            dtime = new byte[]{ response[4], response[5], response[6], response[7]};
            sunit = new byte[]{ response[8], response[9], response[10]};
            byte micro = response[11];
            byte milli = response[12];
            byte cent = response[13];
            byte bsp = response[14];
            byte[] bspp = new byte[]{micro, milli, cent, bsp};
            System.out.println("" + bytesToHex(dtime) + "--" + bytesToHex(sunit) + "--" + bytesToHex(bspp));
            System.out.println("" + bytesToBinary(bspp));

        }
        // KKM is checked only on its first three bytes, and the whole payload is printed.
        if(response[0] == 'K' && response[1] == 'K' && response[2] == 'M') {

            dtime = response;
            System.out.println("" + bytesToHex(dtime));

        }

    }


    // the start of a frame that the last read cut off, put before the next read's bytes
    private byte[] pending = new byte[0];

    // Looks for a frame starting with 0x01 0xFE 0x68 followed by the payload length byte
    public void extractFrame(byte[] buff, int mode) {
        // Prepending pending lets a frame cut short by the previous read be completed by this one.
        // pending is cleared at once and refilled only when another incomplete frame is found.
        buff = StreamUtils.concat(pending, buff);
        pending = new byte[0];
        int l = buff.length;
        int len;
        // With fewer than three bytes no header can match, and these bytes are not kept.
        if(l < 3) return;
        byte[] region;
        for(int i = 0; i < buff.length - 2; ) {
            if(buff[i] == 0x01 && buff[i + 1] == (byte)0xfe && buff[i + 2] == 0x68) {
                // Needs the length byte plus the whole payload, 4 + len bytes from i. Example: a
                // 10-byte buffer whose frame declares len 8 needs 12 bytes, so all 10 go to
                // pending; a following 5-byte read makes 15, and the frame is parsed.
                if(i + 3 < l && (l - i) >= ((buff[i + 3]&0xFF) + 4)) {
                    len = buff[i + 3] & 0xFF;
                    region = new byte[len];
                    for(int j = 0; j < (buff[i + 3]&0xFF); j++){
                        region[j] = buff[i + j + 4];
                    }
                    parseResponse(region, len, mode);
                    // Skips only the header and payload. The else branch then steps over the three
                    // tail bytes one at a time, since they do not start a header.
                    i += len + 4;
                }
                else {
                    // Everything from the unfinished header onward is held for the next call, and
                    // scanning stops.
                    pending = Arrays.copyOfRange(buff, i, buff.length);
                    return;
                }
            }
            else i++;
        }
    }
}
