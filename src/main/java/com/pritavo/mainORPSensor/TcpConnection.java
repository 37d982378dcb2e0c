/*
 * TCP client for the sensor device, with all connection state kept in static fields shared with
 * mainORPSensor and mapData. connectThread opens the socket, reports success or failure to
 * mainORPSensor.connectHandler, builds the output streams, starts readThread and sends an initial
 * command; the send methods need those streams, so they work only after a successful connect.
 * readThread polls for bytes and posts them to replyHandler, which passes them to extractFrames to
 * cut out length-prefixed frames for parseFrame. parseFrame copies status fields into
 * mainORPSensor, stores hourly record pages in mapData, and replies to each status frame with a
 * page request or a short command.
 */
package com.pritavo.mainORPSensor;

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

public class TcpConnection {

    public static Socket socket ;

    public static PrintWriter writer ;
    public static PrintStream printStream ;

    public static boolean[] enabledChannels = {false, false, false, false};

    public static OutputStream outputStream;
    public static boolean[] channelEnabled = new boolean[50];

    public int[] values = new int[50];


    public static int[][] recordTable4 = new int[50][4];
    public static int[][] recordTable7 = new int[50][7];


    public String serverHost = "192.168.16.13";

    public static InetAddress serverAddress = null;
    public static int port = 8080;


    int[] counters = {0,0,0};

    public boolean connected = false;

    /**
     * Reset to 5 by replyHandler whenever bytes arrive.
     */
    public static int sendCounter = 5;

    public Thread connectThread = new Thread() {
        @Override
        public void run() {
            AppUtils.logRunning("seningTCP_connectTCP");
            socket = new Socket();
            try {
                 // A lookup failure is only printed; the connect below still uses the host string.
                 serverAddress = InetAddress.getByName(serverHost);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            try {
                // Blocks until connected; any IOException goes to the outer catch, which posts
                // what=1 with type 1, while success posts what=2.
                socket = new Socket(serverHost, 8080);
                Message msg = new Message();
                msg.what = 2;
                mainORPSensor.connectHandler.sendMessage(msg);

                try {
                    outputStream = socket.getOutputStream();
                    writer = new PrintWriter(outputStream, true);
                    printStream = new PrintStream(outputStream);
                    // Keeps a running reader from being started a second time.
                    if(!readThread.isAlive()) {

                        readThread.start();
                    }
                    // 'c','s' and six zero bytes, wrapped by sendCommand into its 20-byte frame.
                    sendCommand(new byte[]{'c','s', 0x00, 0x00, 0x00, 0x00, 0x00,0x00});

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (IOException e) {
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putInt("type", 1);
                msg.what = 1;
                msg.setData(data);
                mainORPSensor.connectHandler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    };

    /**
     * Same path as replyHandler, but it also calls handleBytes before extracting frames.
     */
    Handler frameHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            byte[] chunk = msg.getData().getByteArray("msg");
            chunk.toString();
            TcpConnection.handleBytes(chunk, chunk.length);
            TcpConnection.this.extractFrames(chunk, mainORPSensor.unusedIntY);
        }
    };

    public Thread readThread = new Thread() {

        @Override
        public void run() {
            // Reads only what available() reports, so each pass takes whatever has arrived and
            // never waits for more; with 200 ms sleeps, replies are picked up up to 200 ms late.
            while(mainORPSensor.activityAlive) {

                int readLength = 0;
                try {
                    InputStream in = socket.getInputStream();
                    readLength = in.available();
                    byte[] buffer = new byte[readLength];
                    in.read(buffer);
                    if (readLength > 0) {
                        Message msg = new Message();
                        Bundle data = new Bundle();

                        data.putByteArray("msg", buffer);
                        msg.setData(data);
                        // The no-argument Handler is bound to the looper of the thread that built
                        // this object, so frame parsing and the pending buffer run there, not on
                        // this reader thread.
                        replyHandler.sendMessage(msg);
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

    Handler replyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sendCounter = 5;
            super.handleMessage(msg);
            byte[] chunk = msg.getData().getByteArray("msg");

            chunk.toString();

            // unusedIntY arrives as totalBytesRead and is only passed on to parseFrame.
            TcpConnection.this.extractFrames(chunk, mainORPSensor.unusedIntY);

            System.out.println(
                    "---------new data11 data length: "+chunk.length+ "/ "+ TcpConnection.toHex(chunk));
        }
    };

    // No-op hook for raw received bytes.
    public static void handleBytes(byte[] chunk,int length){
    }

    /**
     * Writes the bytes as given, with no framing; each call starts its own thread, so writes from
     * back-to-back calls have no guaranteed order.
     */
    public static void sendAsync(byte[] dataBytes) {
        if (mainORPSensor.exiting) {
            return;
        }
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    printStream.write(dataBytes);
                    printStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public static void sendCommand(byte cmd[]) {
        if (mainORPSensor.exiting) {
            return;
        }
        // Frame: '-' '{' cmd ':' cmd '}', the 8-byte command is sent twice
        byte[] sendByte = new byte[20];
        // Layout by index: 0 '-', 1 '{', 2 to 9 the command, 10 ':', 11 to 18 the same command, 19
        // '}'.
        sendByte[0] = '-';
        sendByte[1] = '{';
        sendByte[10] = ':';
        sendByte[19] = '}';
        // Any other length leaves both command slots zero: the one-byte ' ' sent after status
        // frames goes out as '-{' and eight zeros, then ':' and eight zeros, then '}'.
        if(cmd.length==8) {
            for (int i = 0; i < 8; i++) {
                sendByte[i + 2] = cmd[i];
                sendByte[i + 11] = cmd[i];
            }
        }
        String data = new String(sendByte);

        System.out.println(
                toHex(sendByte));
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    printStream.write(sendByte);
                    printStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Two lowercase hex digits per byte, so {1, -2} gives "01fe"; null or empty input returns
     * null.
     */
    public static String toHex(byte[] b) {
        String retStr = "";
        if(b != null && b.length > 0){
            for (int i = 0; i < b.length; i++) {
                String hex = Integer.toHexString(b[i] & 0xFF);
                if (hex.length() < 2) {
                    retStr += 0;
                }
                retStr = retStr + hex;
            }
            return retStr;
        }else return null;
    }

    /**
     * Wraps the payload as 01 FE 68, a one-byte length, the payload, then 67 FD 02; a 5-byte RAC
     * request becomes 12 bytes. The length byte wraps above 255, and only channel 5 sends
     * anything.
     */
    public void sendPacket(final byte[] payload, int channel) {
        // Header
        byte[] header = {1, -2, 0x68, (byte)payload.length};

        // Footer

        byte[] footer = {0x67,-3, 0x02};

        // Concatenate header, payload, and footer
        byte[] packet = new byte[header.length + payload.length + footer.length];
        System.arraycopy(header, 0, packet, 0, header.length);
        System.arraycopy(payload, 0, packet, header.length, payload.length);
        System.arraycopy(footer, 0, packet, header.length + payload.length, footer.length);

        // Send the packet
        if(channel == 5)
            sendAsync(packet);
    }



     @SuppressLint("NewApi")
    public void parseFrame(byte[] buffer, int size, int totalFullBytes) {

         System.out.println(
                 "---------new data2");
        if (size < 3){
            return;
        }
        if(buffer[0] == 'O' && buffer[1] == 'K' && buffer[2] == 'S'){
             System.out.println(
                     "---------system heart");
            // The six records below start at 36 with stride 7, and the last one ends at byte 77,
            // which is why 78 bytes are needed.
            if (buffer.length < 78) {
                return;
            }
            mainORPSensor.unusedIntE1 = buffer[3];
            mainORPSensor.unusedIntF1 = buffer[4];
            mainORPSensor.lightState = buffer[5];
            mainORPSensor.rawOrpValue = buffer[15] * 100 + buffer[16];

            mainORPSensor.maxValue = buffer[17]*100 +buffer[18];
            mainORPSensor.minValue = buffer[19]*100 +buffer[20];
            mainORPSensor.limitMinutes = buffer[21]*100 +buffer[22];
            mainORPSensor.restMinutes = buffer[23]*100 +buffer[24];
            mainORPSensor.unusedIntX0 = buffer[25]*100 +buffer[26];
            mainORPSensor.unusedIntY0b = buffer[29]*100 +buffer[30];
            mainORPSensor.unusedByte  = buffer[33];
            for(int i = 0;i<6;i++){
                mainORPSensor.unusedBytes[i] = buffer[36+7*i];
                mainORPSensor.unusedInts[i] = buffer[37+7*i]*100+buffer[38+7*i];

                mainORPSensor.unusedTable[i][0] = buffer[39+7*i]*100+buffer[40+7*i];
                mainORPSensor.unusedTable[i][1] = buffer[41+7*i]*100+buffer[42+7*i];

            }
            mainORPSensor.sendUpdate(1, 10);

            // The first status frame also sends update 6; later ones request the page in
            // mapData.pageIndex while openDataMap is set, and otherwise send the short command.
            if(!mainORPSensor.unusedFlagR0){
                mainORPSensor.unusedFlagR0 = true;
                mainORPSensor.sendUpdate(1, 6);
            }else{
                if(mainORPSensor.openDataMap) {
                    System.out.println("发送rac");
                    // Page index split into hundreds and remainder: 123 is sent as 1 and 23.
                    byte[] data = {'R','A','C',(byte)(mapData.pageIndex/100),(byte)(mapData.pageIndex%100)};
                    sendPacket(data, 5);
                }else
                {
                    sendCommand(new byte[]{' '});
                }

            }
        }else if((buffer[0] == 'R' &&
                buffer[1] == 'A' && buffer[2] == 'C')){
            // Cleared on every RAC reply, so later status frames stop requesting pages until it is
            // set again.
            mainORPSensor.openDataMap = false;
                if (buffer.length < 5) {
                    return;
                }
                if(buffer[4] == -1){
                    // the end page;
                    mapData.pageIndex--;
                    mapData.notifyUpdate(1, 2);

                    return;
                }
                // Six header bytes plus 24 records of 5 bytes each; only the first two bytes of
                // each record are read.
                if (buffer.length < 6 + 24 * 5) {
                    return;
                }
                mapData.modeByte = buffer[4];
                mapData.flagByte = buffer[5];

                for (int i = 0; i < 24; i++) {
                    mapData.waterData[i] = buffer[6 + i * 5 + 0] * 100 + buffer[6 + i * 5 + 1];
                }
                byte checkedPercentage = buffer[3];
                int totalFrame = buffer[4];
                System.out.println("racrac::" + buffer.length + " -- " + toHex(buffer));
                    mapData.dateLog.setText(" " + mapData.flagByte + "." + mapData.modeByte);
                    mapData.notifyUpdate(1, 2);
        }
    }


    // the start of a frame that the last read cut off, put before the next read's bytes
    private byte[] pending = new byte[0];

    /**
     * Scans for the 01 FE 68 header and parses each complete frame in the chunk. A truncated
     * frame waits for the next chunk.
     */
    public void extractFrames(byte[] chunk, int totalBytesRead) {
        // A frame kept in pending from the previous call is put back in front.
        chunk = StreamUtils.concat(pending, chunk);
        pending = new byte[0];
        if (chunk.length < 3) {
            return; // Incomplete data
        }

        int readPtr = 0;
        // Stop before a header whose length byte is not yet in the chunk
        while(readPtr < chunk.length - 3){
            // 1, -2 and 104 are the signed values of 01 FE 68, the header that sendPacket writes.
            if ((chunk[readPtr] == 1) && (chunk[readPtr + 1] == -2) && (chunk[readPtr + 2] == 104)) {
                byte reallen = chunk[readPtr + 3];
                // Needs the 4 header and length bytes plus the payload: for length 5, nine bytes
                // from readPtr.
                if((chunk.length - readPtr) >= ((int)reallen & 0xff) + 4 ) {
                    byte[] realData = new byte[(int) reallen & 0xff];
                    for (int i = 0; i < ((int) chunk[readPtr + 3] & 0xff); i++) {
                        realData[i] = chunk[readPtr + i + 4];
                    }
                    parseFrame(realData, ((int) reallen & 0xff), totalBytesRead);
                    // Together with the readPtr++ below, this moves past exactly length + 4 bytes:
                    // a 9-byte frame at 0 leaves readPtr at 9. Trailer bytes are not counted in
                    // the length and are skipped one at a time.
                    readPtr += ((int) reallen & 0xff) + 3;
                }else {
                    // Keeps the frame from its header onward for the next call and parses nothing
                    // after it.
                    pending = Arrays.copyOfRange(chunk, readPtr, chunk.length);
                    return;
                }
            }
            readPtr++;
        }
    }


    public static boolean unusedFlagS = false;
    public static boolean unusedFlagT = false;
    public static boolean unusedFlagU = false;
    public static boolean unusedFlagV = false;
}
