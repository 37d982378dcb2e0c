/*
 * Keeps one static TCP connection to a sensor controller on port 8080, writes commands to it, and
 * decodes its status replies into the static fields of mainKHSensor. connectThread opens the
 * socket, tells mainKHSensor.connectHandler whether it succeeded, starts readThread and sends two
 * startup commands. readThread polls the input every 200 ms and hands each chunk to readHandler.
 * readHandler runs parseFrames, which joins the chunk with any bytes left from the previous read,
 * cuts out framed payloads and passes each one to parseResponse. Outgoing data uses either
 * sendFrame's framed layout or sendPacket's 20-byte layout, each write made on a new thread.
 */
package com.pritavo.mainKHSensor;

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

import app.device.StreamUtils;
import app.dosing.AppUtils;

/**
 * The socket and its streams are static, so every instance and the static send methods share one
 * connection.
 */
public class SensorConnection {
    public static PrintWriter socketWriter;
    public static PrintStream printStream;
    public static OutputStream outputStream;
    public static Socket socket;
    public int[] values = new int[50];
    /**
     * Indexed per slot like the two parameter tables below; they are not read or written in the
     * code here.
     */
    public static boolean[] sentFlags = new boolean[50];
    /**
     * readHandler resets this to 5 each time data arrives.
     */
    public static int maxRetry=5;
    public String ipAddress = "";
    public static int[][] slotParams4 = new int[50][4];
    public static int[][] slotParams7 = new int[50][7];
    public static InetAddress serverAddress=null;
    public static int serverPort=8080;
    int[] counters={0,0,0};

    public boolean connected=false;
    /**
     * Must be started after ipAddress is set; the connection is made with that address.
     */
    public Thread connectThread = new Thread() {
        public void run() {
            AppUtils.logRunning("seningTCP_connectTCP");
            socket = new Socket();
            InetSocketAddress inetSocketAddress = new InetSocketAddress(ipAddress, 8080);
            try {
                serverAddress = InetAddress.getByName(ipAddress);
            }catch (UnknownHostException e)
            {
                e.printStackTrace();
            }
            try {
                // Replaces the unconnected socket created above; this constructor blocks until
                // connected or throws, which leads to the failure message.
                socket = new Socket(ipAddress,8080);
                Message message=new Message();
                // Message what 2 tells connectHandler the connection is up; what 1 with bundle
                // type 1, sent below, reports failure.
                message.what=2;
                mainKHSensor.connectHandler.sendMessage(message);
                try {
                    outputStream = socket.getOutputStream();
                    socketWriter = new PrintWriter(outputStream, true);
                    printStream=new PrintStream(outputStream);

                    // Guarded because a Thread can be started only once; a second connect with the
                    // reader still alive reuses it.
                    if (!readThread.isAlive()) {
                        readThread.start();
                    }
                    byte[] command={'C', 'H', 'K', 'S', 0};
                    // Port id 5 is the only value for which sendFrame actually writes the frame.
                    sendFrame(command, 5);
                    try {
                        // The 200 ms pause puts a gap between the two startup writes, which run on
                        // separate threads.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendPacket(new byte[]{'c', 'z', 0, 0, 0, 0, 0, 0});
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
            catch (IOException e){
                Message message=new Message();
                Bundle bundle=new Bundle();
                int type=1;
                bundle.putInt("type",type);
                message.what=1;
                message.setData(bundle);
                mainKHSensor.connectHandler.sendMessage(message);
                e.printStackTrace();
            }
        }
    };

    /**
     * Same parsing path as readHandler; it is not wired to the reader in the code here.
     */
    Handler dataHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            byte[] byteArray = data.getByteArray("msg");
            byteArray.toString();
            scanMarkers(byteArray, byteArray.length);
            parseFrames(byteArray, mainKHSensor.retryCount);
        }
    };
    /**
     * Null or empty input returns null; otherwise each byte becomes two lowercase hex digits, e.g.
     * {0x0A, (byte)0xFF} gives "0aff".
     */
    public static String toHex(byte[] bytes) {
        String c = "";
        StringBuilder stringBuilder = new StringBuilder(c);
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            String str;
            str = Integer.toHexString(bytes[i] & 0xFF);
            if (str.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(str);
        }
        return stringBuilder.toString();
    }
    /**
     * Sends an 8-byte command as a fixed 20-byte packet; nothing is sent while mainKHSensor is
     * closing.
     */
    public static void sendPacket(byte[] dataByte)
    {
        if (mainKHSensor.isClosing) {
            return;
        }
        // The command bytes fill positions 2 to 9 and again 11 to 18; the other positions hold
        // fixed bytes.
        byte[] HeaderData = {0x2d, 0x7b, 0, 0, 0, 0, 0, 0, 0, 0, 0x3a, 0, 0, 0, 0, 0, 0, 0, 0, 0x7d};
        // A command of any length other than 8 is not copied, so the packet goes out with zeros in
        // both command areas.
        if(dataByte.length==8){
            for (byte i = 0; i < 8; i++) {
                HeaderData[i + 2] = dataByte[i];
                HeaderData[i + 11] = dataByte[i];
            }
        }

        String crc = new String(HeaderData);
        System.out.println(toHex(HeaderData));
        // The write runs on a new thread so callers on the UI thread do not block on the socket.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    printStream.write(HeaderData);
                    printStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Writes raw bytes unchanged on a fresh thread; nothing is sent while mainKHSensor is closing.
     */
    public static void writeAsync(byte[] data) {
        if (mainKHSensor.isClosing) {
            return;
        }
        new Thread(new Runnable() {
            @Override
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

    // Frame layout: 4-byte header (start marker and payload length), payload, 3-byte footer.
    public void sendFrame(byte[] payload, int portId) {
        // The length sits in a single byte, so parseFrames reads it back as 0 to 255; a 5-byte
        // payload gives a 4 + 5 + 3 = 12 byte frame.
        byte[] header = {1, -2, 'h', (byte) payload.length};
        byte[] footer = {0x67, (byte) 0xFD, 0x02};
        byte[] frame = new byte[header.length + payload.length + 3];
        System.arraycopy(header, 0, frame, 0, header.length);
        System.arraycopy(payload, 0, frame, header.length, payload.length);
        System.arraycopy(footer, 0, frame, header.length + payload.length, 3);
        // For any other portId the frame is built but never sent.
        if (portId == 5) {
            writeAsync(frame);
        }

    }
    public static boolean flagS = false;
    public static boolean flagT = false;
    public static boolean flagU = false;
    public static boolean flagV = false;
    public static boolean[] flagsW = {false,false,false,false};
    public static void scanMarkers(byte[] messageData, int dataLength) {
        String markerString = new String();
        int index = 0;
        while (index < dataLength) {
            if (messageData[index] == '{') {
                index++;
                if (index < dataLength && messageData[index] == 't') {
                    index++;
                }
            }
            index++;
        }

    }

    @SuppressLint("NewApi")
    public void parseResponse(byte[] data, int length, int selector) {
        System.out.println("---------new data");
        if (length < 3) {
            return;
        }
        // A status reply needs at least 56 bytes, since fields are read up to index 55.
        if (data[0] == 'S' && data[1] == 'Y' && data[2] == 'W' && data.length >= 56) {
            mainKHSensor.mode=data[3];
            System.out.println("runningMode="+(int)data[3]);
            System.out.println(""+(int)data[4]);
            System.out.println("pumpState="+(int)data[6]);
            // Numbers arrive as base-100 digit pairs: bytes 3 and 95 decode to 3 * 100 + 95 = 395.
            System.out.println("ph400Value="+(data[7]*100+data[8]));
            mainKHSensor.lowValue= (data[7]*100+data[8]);
            System.out.println("ph686Value="+(data[9]*100+data[10]));
            mainKHSensor.highValue= (data[9]*100+data[10]);
            System.out.println("ph420Value="+(data[11]*100+data[12]));
            mainKHSensor.calcValue= (data[11]*100+data[12]);
            System.out.println("sampleValue="+(data[13]*100+data[14]));
            System.out.println("phValue="+(data[15]*100+data[16]));
            mainKHSensor.currentValue= (data[15]*100+data[16]);
            mainKHSensor.pulseCount= data[17]*100+data[18];
            // Three-byte fields use base 10000/100/1, e.g. 1, 2, 3 gives 10203.
            mainKHSensor.stepLimit= data[20]*10000+data[21]*100+data[22];
            System.out.println("Manual Counting="+ mainKHSensor.stepLimit);
            mainKHSensor.targetValue= data[23]*100+data[24];
            mainKHSensor.totalCount= data[25]*100+data[26];
            mainKHSensor.stepsPerUnit= data[27]*10000+data[28]*100+data[29];
            System.out.println(""+ mainKHSensor.stepsPerUnit);
            mainKHSensor.stepIndex= data[30]*10000+data[31]*100+data[32];
            System.out.println("dosing test Value="+ mainKHSensor.stepIndex);
            System.out.println("first wait time="+(data[36]*100+data[37]));
            System.out.println("first add value="+(data[38]*100+data[39]));
            mainKHSensor.altCount=data[38]*100+data[39];
            mainKHSensor.sampleCount= data[40]*10000+data[41]*100+data[42];
            mainKHSensor.dosingCount=data[43]*100+data[44];
            // This field masks each byte to 0..255 before combining; the other fields use the
            // bytes' signed values.
            mainKHSensor.dosingSteps=(data[45]&0xff)*10000+(data[46]&0xff)*100+(data[47]&0xff);
            mainKHSensor.scaleFactor=data[52]*100+data[53];
            mainKHSensor.offsetValue=data[54]*100+data[55];
            // The count doubles as a row index, so an out-of-range count skips the history update
            // rather than throwing.
            if (mainKHSensor.totalCount >= 0 && mainKHSensor.totalCount < mainKHSensor.history.length) {
                mainKHSensor.history[mainKHSensor.totalCount][0]=mainKHSensor.totalCount;
                mainKHSensor.history[mainKHSensor.totalCount][1]=mainKHSensor.currentValue;
            }
            mainKHSensor.sendDisplayMessage(1,1);
            // Each decoded status reply is answered with a 'cc' packet.
            byte cmd[] = {'c', 'c',0,0,0,0,0,0};
            sendPacket(cmd);
        }
        // The SST reply copies bytes 3 to 15 into values[0..12] as unsigned numbers, so it needs
        // at least 16 bytes.
        if (data[0] == 'S' && data[1] == 'S' && data[2] == 'T' && data.length >= 16) {
            System.out.println(""+data[3]+","+data[4]+","+data[5]+","+data[6]+","+data[7]+","+data[8]+","+data[9]+","+data[10]+","+data[11]);
            for(int i=0;i<13;i++)
            {
                int temp=data[i+3]&0xff;
                mainKHSensor.values[i]=temp;
            }
            mainKHSensor.sendDisplayMessage(1,2);
        }
        if (data[0] == 'R' && data[1] == 'D') {
            byte mValue = data[2];
        }
    }

    // the start of a frame that the last read cut off, put before the next read's bytes
    private byte[] pending = new byte[0];

    /**
     * Finds frames that start with the bytes 1, -2, 'h', followed by a length byte, and hands each
     * payload to parseResponse.
     */
    public void parseFrames(byte[] data, int length) {
        data = StreamUtils.concat(pending, data);
        pending = new byte[0];
        if (data.length < 3) {
            return;
        }
        int index=0;
        for (int i = 0; i < data.length - 2; i++) {
            if(data[i]==1&&data[i+1]==-2&&data[i+2]=='h')
            {
                // If the length byte or the full payload has not arrived yet, everything from the
                // marker on is kept and the rest of this data waits for the next read.
                if(data.length-i<4||data.length-i<(data[i+3]&0xff)+4) {
                    pending = Arrays.copyOfRange(data, i, data.length);
                    return;
                }
                byte payload[] = new byte[data[i+3]&0xff];
                for(int j=0;j<(data[i+3]&0xff);j++)
                {
                    payload[j]=data[i+j+4];
                }
                parseResponse(payload,payload.length,length);
                // With the loop's own increment this moves i just past the payload, e.g. a marker
                // at 0 with 5 bytes gives i = 9; the footer bytes are then scanned like any other
                // bytes.
                i += payload.length + 3;
            }
        }
    }

    /**
     * Polls while mainKHSensor.isRunning is true; a chunk may hold part of a frame or several
     * frames, which parseFrames sorts out.
     */
    public Thread readThread = new Thread() {
        @Override
        public void run() {
            while (mainKHSensor.isRunning) {
                InputStream inputStream;
                try {
                    inputStream = socket.getInputStream();
                    // available() may be 0, giving an empty read that is skipped; only non-empty
                    // chunks are posted.
                    int dataLength = inputStream.available();
                    byte[] data = new byte[dataLength];
                    inputStream.read(data);
                    if (dataLength > 0) {
                        Message msg = new Message();
                        Bundle b = new Bundle();//存入数据
                        b.putByteArray("msg", data);
                        msg.setData(b);
                        readHandler.sendMessage(msg);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // A 200 ms poll interval means replies are handled in batches at most five
                    // times a second.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Runs on the looper of the thread that created this object, so parsing and the pending buffer
     * are handled on one thread.
     */
    Handler readHandler = new Handler() {
        public void handleMessage(Message msg) {
            maxRetry=5;
            super.handleMessage(msg);
            Bundle data = msg.getData();
            byte[] byteArray = data.getByteArray("msg");
            byteArray.toString();
            scanMarkers(byteArray, byteArray.length);
            parseFrames(byteArray,mainKHSensor.retryCount);
        }
    };
}
