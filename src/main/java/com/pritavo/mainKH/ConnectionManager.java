/*
 * Keeps one TCP link to the device at host on port 8080 and turns the bytes in both directions
 * into frames. connectThread opens the socket, publishes the static streams, starts readThread and
 * sends two opening messages. readThread polls every 200 ms and hands each chunk to readHandler on
 * the main thread, which passes it to parseFrames and then handleData. handleData copies status
 * fields into mainKH's statics and asks its UI to redraw. Outgoing bytes go through sendFrame or
 * sendPacket, each written on a fresh thread through the shared static printStream, which mainKH's
 * reconnect code replaces.
 */
package com.pritavo.mainKH;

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

public class ConnectionManager {

    public Thread connectThread;
    public static Socket socket;
    public int[] values=new int[50];
    public String host="";
    int[] counters={0,0,0};
    public boolean sending=false;
    /**
     * Watchdog count shared with mainKH's timer: each received chunk resets it to 5, each 2 s tick
     * lowers it, and a reconnect starts once a tick finds it at zero.
     */
    public static int connectCountdown=5;

    public static boolean[] flags=new boolean[50];

    public ConnectionManager(){

        connectThread = new Thread(){
            @Override
            public void run(){

                AppUtils.logRunning("seningTCP_connectTCP");

                socket = new Socket();

                try {
                    address = InetAddress.getByName(host);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }

                try {
                    // This connect blocks. On success, what=2 below makes mainKH start its
                    // watchdog timer; on failure, the catch posts what=1 type=1 so mainKH shows
                    // the no-link dialog.
                    socket = new Socket(host, 8080);

                    Message msg = new Message();
                    msg.what = 2;
                    mainKH.controlHandler.sendMessage(msg);

                    try {
                        outputStream = socket.getOutputStream();
                        writer = new PrintWriter(outputStream, true);
                        printStream = new PrintStream(outputStream);

                        // Reading starts only after the streams exist, and the isAlive check keeps
                        // a reader that is still running from being started a second time.
                        if(!readThread.isAlive()) readThread.start();

                        byte[] content = {'C', 'H', 'K', 'S', 0};
                        sendFrame(content, 5);

                        try {
                            // Leaves 200 ms between the two sends, which each start their own
                            // writer thread and so have no order of their own.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        byte data[] = {'c', 'z', 0, 0, 0, 0, 0, 0};

                        sendPacket(data);


                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } catch (IOException e) {

                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", 1);
                    msg.what = 1;
                    msg.setData(bundle);
                    mainKH.controlHandler.sendMessage(msg);

                    e.printStackTrace();
                }


            }
        };


    }

    Handler receiveHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("msg");

            final String s = data.toString();
            final int num = data.length;

            scanFrames(data,num);
            parseFrames(data, mainKH.deviceMode);

        }
    };

    public static void scanFrames(final byte[] buffer, final int num){

        String msg = new String();

        for(int i = 0 ; i < num ; i++)
        {
            if (buffer[i] == 123 && i + 1 < num)
            {
                i ++;
                if (buffer[i] == 116) {
                    i ++;
                }
            }

        }


    }

    /**
     * This Handler is bound to the thread that builds ConnectionManager, which is the main thread
     * in mainKH, so parsing and the pending buffer are only touched there. Any chunk at all resets
     * the watchdog count.
     */
    Handler readHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            connectCountdown =5;
            super.handleMessage(msg);

            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("msg");

            final String s = data.toString();
            final int num = data.length;

            scanFrames(data,num);
            parseFrames(data, mainKH.deviceMode);
        }
    };

    public Thread readThread = new Thread(){
        public void run(){

            // The loop ends once onDestroy clears mainKH.running, after the current 200 ms sleep.
            while(mainKH.running){
                try {

                    // The static socket is fetched on every pass, so after ReconnectThread swaps
                    // it the reader follows the new one. While the socket is unconnected or closed
                    // this call throws and the pass is skipped.
                    InputStream inputStream = socket.getInputStream();
                    int num = 0;

                    // Only bytes already buffered are read, so read does not wait. With nothing
                    // waiting, num is 0 and no message is posted.
                    num = inputStream.available();
                    byte[]data=new byte[num];
                    inputStream.read(data);

                    if(num>0){
                        Message msg=new Message();
                        Bundle b=new Bundle();
                        b.putByteArray("msg", data);
                        msg.setData(b);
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

    public static OutputStream outputStream;
    public static PrintWriter writer;
    public static PrintStream printStream;
    public static boolean sentFlag=false;
    public static boolean receivedFlag=false;
    public static boolean readyFlag=false;
    public static boolean closedFlag=false;
    public static boolean[] channelFlags ={false,false,false,false};
    public static int[][] sampleTable=new int[50][4];
    public static int[][] recordTable=new int[50][7];

    public static InetAddress address=null;

    public static int port=8080;

    /**
     * Writes raw bytes on a new thread, so the caller, often a UI click handler, never does
     * network I/O itself; nothing is written when offline. Separate calls run on separate threads,
     * so their order on the wire is not fixed.
     */
    public static void sendAsync(final byte[] data){

        if(mainKH.offline) return;

        new Thread(new Runnable(){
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

    public static void sendPacket(byte[] data) {

        if(mainKH.offline) return;

        // Builds a 20-byte packet: fixed bytes at indexes 0, 1, 10 and 19, one copy of data at 2
        // to 9, and a second copy at 11 to 18.
        byte[] dat={0x2d, 0x7b, 0, 0, 0, 0, 0, 0, 0, 0, 0x3a, 0, 0, 0, 0, 0, 0, 0, 0, 0x7d};

        // Input of any other length leaves both copies as zeros, and the packet is still sent.
        if(data.length ==8)
            for(int i =0;i<8;i++){
                dat[i+2]=data[i];
                dat[i+11]=data[i];
            }

        final byte[] dat1 = dat;

        final String s = new String(dat1);

        System.out.println(toHexString(dat1));

        new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    printStream.write(dat1);
                    printStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Each byte is masked to the range 0 to 255 so negatives print as two digits, e.g. (byte)-1
     * gives ff, and single digits get a leading 0, e.g. 10 gives 0a. Returns null, not an empty
     * string, for null or empty input.
     */
    public static String toHexString(byte[] b) {

        StringBuilder stringBuilder = new StringBuilder("");

        if (b == null || b.length <= 0) {
            return null;
        }


        for (int i = 0; i < b.length; i++) {
            int v = b[i] & 0xFF;
            String hv = Integer.toHexString(v);

            if (hv.length() < 2) {
                stringBuilder.append(0);
            }

            stringBuilder.append(hv);
        }

        return stringBuilder.toString();

    }

    /**
     * The frame is a head of three fixed bytes plus the content length, then the content, then a
     * 3-byte tail; 5 bytes of content give a 12-byte frame whose fourth byte is 5. parseFrames
     * reads the same layout on incoming data. Only type 5 is sent; any other type builds the frame
     * and drops it.
     */
    public void sendFrame(byte []content, int type){


        byte []head = {(byte)0x01, (byte)0xFE, (byte)0x68,(byte)content.length};
        byte []tail = {0x67, (byte)0xFD, 0x02};
        byte []data = new byte[4+content.length+3];

        System.arraycopy(head, 0, data, 0, 4);// head;
        System.arraycopy(content, 0, data, 4, content.length);
        System.arraycopy(tail, 0, data, 4+content.length, 3);// tail

        switch(type){
            case 5:{

                sendAsync(data);

            }break;

            default: break;

        }
    }

    /**
     * Decodes one frame body that parseFrames has cut out, with the head, length byte and tail
     * already removed.
     */
    @SuppressLint("NewApi")
    public void handleData(final byte[] data, final int num, int deviceMode){
        System.out.println("---------new data");

        if(num <3) return;

        // A status frame needs 40 bytes because resultDrops ends at byte 39. Each two-byte value
        // is high*100+low, e.g. bytes 7 and 25 give 725.
        if (data[0] == 0x4B && data[1] == 0x48 && data[2] == 0x4B) {
            //KH
            if (num < 40) return;

            mainKH.phValue = (data[5] * 100 + data[6]);
            mainKH.stepStatus = data[4];
            mainKH.testKhStep = data[7];
            mainKH.lastRecordPh = (data[8] * 100 + data[9]);
            mainKH.nowRecordPh = (data[10] * 100 + data[11]);
            mainKH.maxPhDrop = (data[12] * 100 + data[13]);
            mainKH.maxPhDropToStep = (data[14] * 100 + data[15]);
            mainKH.stepValueDropCount = (data[16] * 100 + data[17]);
            mainKH.dropWaitTimeCount = data[18];
            mainKH.stepResult = data[19];
            for(int i = 0; i < 10; i++){
                mainKH.resultDrops[i] = (data[20+i*2] * 100 + data[21+i*2]);
            }



            System.out.println("---------new data  " +mainKH.phValue);

            // postMessage(1,1) queues a redraw on the main thread, which is also where this method
            // runs, so every field above is set before uiHandler reads it.
            mainKH.postMessage(1,1);
            // Each status frame is answered with this 8-byte payload, sent inside sendPacket's
            // 20-byte packet.
            sendPacket(new byte[]{(byte) 0x5F, (byte) 0,(byte) 0,(byte) 0,(byte) 0,(byte)0,(byte) 0,(byte) 0});
        }
        else if(data[0] == 0x52 && data[1]==0x44) {
            byte minorVersion =  data[2];

        }




    }

    // the start of a frame that the last read cut off, put before the next read's bytes
    private byte[] pending = new byte[0];

    /**
     * Puts the bytes kept from the last call in front, then walks the buffer for the 3-byte head
     * and passes each complete body to handleData. Example: a head at i with length 5 spans i to
     * i+11, the jump below moves i to i+8, and the loop's i++ resumes at i+9, the first tail byte,
     * so the tail is scanned as ordinary bytes.
     */
    public void parseFrames(byte[] data, int deviceMode) {
        data = StreamUtils.concat(pending, data);
        pending = new byte[0];

        if (data.length < 3) return;

        int num = 0;

        for(int i = 0; i < data.length - 2; i++)
        {
            if (data[i] == (byte)0x01)
                //0x01 0xFE 0x68
                if (data[i + 1] == (byte)0xFE)
                {
                    if (data[i + 2] == (byte)0x68)
                    {
                        // the length byte or the rest of the frame has not arrived yet
                        if (data.length - i < 4 || data.length - i < (data[i+3]&0xff) + 4) {
                            // Example: 10 bytes with a head at i=2 and length 12 need 16 bytes
                            // from i but have 8, so those 8 are kept for the next call and
                            // scanning stops.
                            pending = Arrays.copyOfRange(data, i, data.length);
                            break;
                        }
                        // The length byte is masked, so 0x80 and above read as 128 to 255 rather
                        // than as negative.
                        byte[] d = new byte[(data[i+3]&0xff)];
                        for(num = 0; num < (data[i + 3]&0xff); num++)
                            d[num]=data[i+num+4];

                        handleData(d, d.length, deviceMode);

                        i += d.length + 3;
                    }
                }
        }
    }


}
