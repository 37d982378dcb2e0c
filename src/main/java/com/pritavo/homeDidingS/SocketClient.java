/*
 * Keeps one TCP connection to a device on port 8080 and moves byte frames both ways. connectThread
 * opens the socket, stores the output streams in static fields, starts readThread, then sends an
 * empty frame and the startup commands. readThread polls the input every 200 ms and posts any
 * bytes to receiveHandler. receiveHandler passes them to handleCommandBytes for short '{'-prefixed
 * commands and to extractFrame for 01 FE 68 framed packets, and extractFrame hands each complete
 * payload to parseFrame, which dispatches on a three-byte ASCII tag. Both parsers write into
 * statics shared with homeDidingS and the activity classes and post Handler messages so the
 * screens refresh, while the send methods write each buffer on a new thread.
 */
package com.pritavo.homeDidingS;

import static com.pritavo.homeDidingS.homeDidingS.*;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

import app.dosing.AppUtils;
import app.device.StreamUtils;

public class SocketClient {
    /**
     * Static so the static send methods can reach the connection without an instance;
     * connectThread replaces it on each connect attempt.
     */
    public static Socket socket;
    public static OutputStream socketOutputStream;
    public static PrintWriter socketWriter;
    /**
     * The stream every send method writes through; it exists only after a connect has succeeded.
     */
    public static PrintStream socketPrintStream;
    /**
     * Gate for sendBytes and sendPaddedBytes; it is set true only once the output streams have
     * been built.
     */
    private static boolean  connected = false;
    public static InetAddress serverAddress;
    /**
     * receiveHandler puts this back to 5 each time bytes arrive from the device.
     */
    public static int pendingCount = 5;
    /**
     * Read inside connectThread.run, so it must hold the host before that thread is started.
     */
    public String serverIp = "";
    /**
     * A Thread object can be started only once, so each connect attempt needs this SocketClient's
     * thread to be fresh.
     */
    public Thread connectThread = new Thread() {
        @Override
        public void run() {
            // In preview mode no network work is done at all.
            if(previewMode)
                return;
            SocketClient.socket = new Socket();

            try {
                // A failed lookup is only printed; the connect below still tries serverIp and
                // reports its own failure.
                SocketClient.serverAddress = InetAddress.getByName(serverIp);
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            }
            try {

                // This constructor blocks until connected; any IOException jumps to the outer
                // catch, which reports failure to eventHandler.
                SocketClient.socket = new Socket(serverIp, 8080);
                Message m = new Message();
                // what = 2 tells eventHandler the socket is open, before the streams are set up.
                m.what = 2;
                eventHandler.sendMessage(m);
                try {
                    SocketClient.socketOutputStream = SocketClient.socket.getOutputStream();
                    SocketClient.socketWriter = new PrintWriter(SocketClient.socketOutputStream, true);
                    SocketClient.socketPrintStream = new PrintStream(socketOutputStream);
                    // Set only after the streams exist, so sendBytes cannot reach a null
                    // socketPrintStream through this path.
                    connected = true;

                    // The isAlive check keeps a later connect from starting the same reader while
                    // it is still running.
                    if(!readThread.isAlive())
                        readThread.start();
                    byte[] b = {};
                    // An empty frame with type 5 goes out as seven bytes: 01 FE 68 00 followed by
                    // the tail 67 FD 02.
                    sendFrame(b, 5);
                    try {
                        // sendBytes writes on its own thread, so this pause gives the empty frame
                        // time to go out before the startup commands are queued.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    homeDidingS.sendStartupCommands();
                    // Raised only after the startup commands have been sent.
                    pendingSync = true;


                } catch(IOException e) {
                    e.printStackTrace();
                }
            } catch (IOException e1) {
                Message m = new Message();
                Bundle b = new Bundle();
                b.putInt("type", 1);
                // what = 1 with type 1 in the bundle reports the failed connect to eventHandler.
                m.what = 1;
                m.setData(b);
                eventHandler.sendMessage(m);
                e1.printStackTrace();
            }
        }
    };

    /**
     * Writes the buffer as is on a fresh thread, so the caller never blocks. Calls in preview mode
     * or before a connect are dropped silently, and two quick calls run on separate threads with
     * no order between them.
     */
    public static void sendBytes(final byte[] frame) {
        if (previewMode)
            return;
        if(!connected)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socketPrintStream.write(frame);
                    socketPrintStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static void sendPaddedBytes(final byte[] frame) {
        if (previewMode)
            return;
        if(!connected)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Template bytes: 0x2d, then '{', eight slots, ':', eight more slots, '}'; the
                // eight command bytes are written into both slot groups.
                byte[] payload = {0x2d, 0x7b, 0, 0, 0, 0, 0, 0, 0, 0, 0x3a, 0, 0, 0, 0, 0, 0, 0, 0, 0x7d};
                // Any frame that is not exactly 8 bytes sends the template with all slots zero.
                // For {'R','r',0,0,0,0,0,0}, bytes 2..9 and 11..18 both become 'R','r' plus six
                // zeros, 20 bytes in all.
                if (frame.length == 8) {
                    for (int i = 0; i < 8; i++) {
                        payload[i + 2] = frame[i];
                        payload[i + 11] = frame[i];
                    }
                }
                try {
                    socketPrintStream.write(payload);
                    socketPrintStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Each int keeps only its low byte, so 300 becomes 44; the three bytes go at offsets 8..10 of
     * a 14-byte buffer.
     */
    public static void sendThreeBytes(int first, int second, int third) {
        byte[] frame = { (byte)first,(byte)second,(byte)third};
        byte[] payload = {};
        byte[] n = {};
        // 8-byte header, 3 data bytes, 3-byte tail
        byte[] o = new byte[8 + frame.length + 3];
        System.arraycopy(payload, 0, o, 0, 8);
        System.arraycopy(frame, 0, o, 8, frame.length);
        System.arraycopy(n, 0, o, 8 + frame.length, 3);
        sendBytes(o);
    }

    /**
     * Unlike sendBytes it checks neither previewMode nor connected, so callers must use it only
     * after connectThread has set up socketPrintStream.
     */
    public static void sendAsync(final byte[] bytes) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    socketPrintStream.write(bytes);
                    socketPrintStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The length goes into one byte, so a frame must be at most 255 bytes to be described
     * correctly. Example: a 2-byte frame AB CD becomes 01 FE 68 02 AB CD 67 FD 02, 9 bytes.
     */
    public void sendFrame(byte[] frame,int type) {
        // frame header 01 FE 68 followed by the payload length
        byte[] payload = { (byte) 0x01, (byte) 0xfe, (byte) 0x68, (byte) frame.length};

        byte[] n = {0x67, (byte) 0xfd, 0x02};
        byte[] o = new byte[payload.length + frame.length + 3];
        System.arraycopy(payload, 0, o, 0, payload.length);
        System.arraycopy(frame, 0, o, payload.length, frame.length);
        System.arraycopy(n, 0, o, payload.length + frame.length, 3);
        // Only type 5 is sent; for any other type the built buffer is dropped.
        if(type==5)
            sendBytes(o);

    }

    /**
     * Polls rather than blocking: available() says how many bytes can be read now, and only that
     * many are read. The loop runs while the shared alive flag holds, and each pass sleeps 200 ms.
     */
    public Thread readThread = new Thread() {
        @Override
        public void run() {
            while(alive) {
                try {
                    InputStream socketInputStream = socket.getInputStream();
                    int length = socketInputStream.available();

                    // With nothing waiting, length is 0, the read fills nothing and no message is
                    // posted.
                    byte[] in = new byte[length];
                    socketInputStream.read(in);

                    if(length > 0) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putByteArray("msg", in);
                        msg.setData(data);
                        // Posting moves parsing off this thread onto the thread that owns
                        // receiveHandler.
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
     * Same parsing path as receiveHandler, but it leaves pendingCount alone.
     */
    Handler dataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Until firstRun is set, incoming bytes are dropped and never reach either parser.
            if (!firstRun)
                return;
            super.handleMessage(msg);
            byte[] data = msg.getData().getByteArray("msg");
            data.toString();
            // Both parsers see the same bytes; each ignores what it does not recognise.
            handleCommandBytes(data, data.length);
            extractFrame(data, spareInt1);
        }
    };

    /**
     * Handler() binds to the Looper of the thread that constructs this SocketClient, so parsing
     * and the UI calls inside it run there.
     */
    Handler receiveHandler = new Handler() {
        @Override

        public void handleMessage(Message msg) {
            // Done before the firstRun check, so the counter is refreshed even when the bytes are
            // then dropped.
            pendingCount = 5;
            if (!firstRun)
                return;
            super.handleMessage(msg);
            byte[] data = msg.getData().getByteArray("msg");
            data.toString();
            handleCommandBytes(data, data.length);
            extractFrame(data, spareInt1);
        }
    };

    /**
     * Scans for '{' (0x7b); the byte after it picks a fixed layout, and each case stores its bytes
     * masked with 0xFF, so values are 0..255. After a case, i points at or near the command's last
     * byte, and the loop's i++ moves the scan on. A command cut short by the end of the buffer
     * stops the whole scan, and no tail is kept for the next read.
     */
    public static void handleCommandBytes(byte[] data, int length) {
        new String();
        // Keeps the bounds check below from trusting a length larger than the array.
        length = Math.min(length, data.length);
        int i;
        Message msg1;
        Bundle data1;
        for (i = 0; i < length; i++) {
            // single-byte commands start with '{'
            if (data[i] == 0x7b) {
                // commandSpan gives the highest offset past '{' that each case reads. Example: 7B
                // 65 01 02 03 with length 5 gives 0 + 5 >= 5, so the scan stops; one more byte
                // would let it through.
                if (i + 1 >= length || i + commandSpan(data[i+1]) >= length)
                    break;

                switch(data[i+1]) {
                    case 0x65:
                        spareInts3[0] = data[i+2] & 0xFF;
                        spareInts3[1] = data[i+3] & 0xFF;
                spareInts3[2] = data[i+4] & 0xFF;
                spareInts3[3] = data[i+5] & 0xFF;
                        // After i += 5 and the loop's i++, the scan resumes right after the
                        // command's fifth byte.
                        i=i+5;
                System.out.println(spareInts3[0] + "");

                msg1 = new Message();
                data1 = new Bundle();
                data1.putInt("ifshow",5);
                msg1.setData(data1);
                // ifshow = 5 tells the calibration screen to update from spareInts3.
                jiaozhunActivityS.calibrationHandler.sendMessage(msg1);
                        break;
                    case 0x77:
                        // Byte i+2 is skipped; the four channel values are at i+3..i+6.
                        channelPercents[0] = data[i+3]&0xFF;
                        channelPercents[1] = data[i+4]&0xFF;
                channelPercents[2] = data[i+5]&0xFF;
                channelPercents[3] = data[i+6]&0xFF;
                        i=i+6;
                        // The timer screen is touched only while spareFlag1 is set.
                        if((boolean)spareFlag1){
                            timerActivityS.refreshTimeTexts();
                        }
                        break;
                    case 0x7a:
                        switchStates[0] = data[i+2]&0xFF;
                        switchStates[1] = data[i+3]&0xFF;
                switchStates[2] = data[i+4]&0xFF;
                switchStates[3] = data[i+5]&0xFF;
                        i=i+5;
                        syncSwitchStates();
                        break;
                    case 0x6c:
                        listActivityS.restWarnFlag = data[i+2]&0xFF;
                        listActivityS.exitAutoFlag = data[i+3]&0xFF;
                        // The third byte counts only once a PUP frame in parseFrame has set
                        // warnOnManual.
                        if(warnOnManual){
                            if((data[i+4]&0xFF)==1)
                                spareFlag4 = true;
                            else
                                spareFlag4 = false;
                        }

                        Message msg2 = new Message();
                        Bundle data2 = new Bundle();
                        data2.putString("update", "updateUpgradeSetting");
                        msg2.setData(data2);
                        // Tells the list screen to refresh its setting views after both flags are
                        // stored.
                        listActivityS.updateHandler.sendMessage(msg2);
                        i=i+4;
                        break;
                    case 0x6d:
                        // Byte i+2 picks the channel. Example: 7B 6D 02 0A 05 sets
                        // channelRateLimits[2] = 10 and channelDelays[2] = 5; a channel byte
                        // outside 0..3 stores nothing.
                        switch(data[i+2]){
                            case 0:
                                channelRateLimits[0] = (data[i+3]&0xFF)*1;
                                channelDelays[0]=data[i+4]&0xFF;
                                i=i+5;
                                break;
                            case 1:
                                channelRateLimits[1] = (data[i+3]&0xFF)*1;
                                channelDelays[1]=data[i+4]&0xFF;
                                i=i+5;
                                break;
                            case 2:
                                channelRateLimits[2] = (data[i+3]&0xFF)*1;
                                channelDelays[2]=data[i+4]&0xFF;
                                i=i+5;
                                break;
                            case 3:
                                channelRateLimits[3] = (data[i+3]&0xFF)*1;
                                channelDelays[3]=data[i+4]&0xFF;
                                i=i+5;
                                break;
                            default:
                                i=i+3;
                                break;
                        }
                        break;
                    case 0x53:
                       // Whole-number dose parts per channel; the 0x73 case below fills the
                       // matching fraction parts, and each posts "flash" to commandHandler.
                       doseIntParts[0] =data[i+2]&0xFF;
                        doseIntParts[1] =data[i+3]&0xFF;
                doseIntParts[2] =data[i+4]&0xFF;
                doseIntParts[3] =data[i+5]&0xFF;
                        i=i+5;
                        msg1 = new Message();
                        data1 = new Bundle();
                        data1.putString("update", "flash");
                        msg1.setData(data1);
                        commandHandler.sendMessage(msg1);

                        break;

                    case 0x73:
                        doseFracParts[0] = data[i+2]&0xFF;
                        doseFracParts[1] = data[i+3]&0xFF;
                doseFracParts[2] = data[i+4]&0xFF;
                doseFracParts[3] = data[i+5]&0xFF;
                        i=i+5;

                        msg1 = new Message();
                        data1 = new Bundle();
                        data1.putString("update", "flash");
                        msg1.setData(data1);
                        commandHandler.sendMessage(msg1);

                        break;
                    case 0x44:  //D
                        // Four frequency bytes come first, then four day-count bytes at i+6..i+9.
                        spareInts2[0] = data[i+2]&0xFF;
                        spareInts2[1] = data[i+3]&0xFF;
                spareInts2[2] = data[i+4]&0xFF;
                spareInts2[3] = data[i+5]&0xFF;

                        Log.d("freValue","ControlByByte: "+spareInts2[0]+"--"+spareInts2[1]+"--"+spareInts2[2]+"--"+spareInts2[3]);

                        dayCounts[0] =  data [i+6]&0xFF;
                        dayCounts[1] =  data [i+7]&0xFF;
                        dayCounts[2] =  data [i+8]&0xFF;
                        dayCounts[3] =  data [i+9]&0xFF;
                        i=i+9;
                        if((boolean)spareFlag1){
                            // Text views are set only while spareFlag1 is set, but day labels
                            // update either way.
                            timerActivityS.freqValue1.setText(spareInts2[0]+"");
                            timerActivityS.freqValue2.setText(spareInts2[1]+"");
                            timerActivityS.freqValue3.setText(spareInts2[2]+"");
                            timerActivityS.freqValue4.setText(spareInts2[3]+"");
                        }
                        updateDayLabels();
                        break;
                    case 0x74:
                        // Just after a mode change, one status is skipped. This sleeps 300 ms on
                        // the handler's thread, clears the flag and returns, so later bytes in
                        // this buffer are not scanned.
                        if(modeChanged){
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            modeChanged=false;
                            return;
                        }
                        pairBuffer[0] = data[i+2];
                        pairBuffer[1] = data[i+3];
                        spareFlag3 = true;
                        // The two bytes read as minutes and seconds-style parts: 2 and 30 give
                        // 2*60+30 = 150 for formatDuration. The bytes are not masked, so values
                        // above 127 count as negative.
                        calibrateButton.setText(""+AppUtils.formatDuration(pairBuffer[0]*60+pairBuffer[1]));

                        // Only a real change calls refreshMode; when the new mode is 2, an 'R','r'
                        // request is sent.
                        if (mode != (data[i + 5]&0xFF)) {
                            mode = data[i + 5]&0xFF;
                            refreshMode();
                            if(mode==2){
                                sendPaddedBytes(new byte[]{'R', 'r', 0, 0, 0, 0, 0, 0});
                            }
                        }
                        // Two bytes read as hundreds and units: 3 and 45 give 345.
                        spareCounter = data[i+6]*100 + data[i+7];
                        dropCountText.setText(spareCounter+"");

                        if(mode==2){
                            minutesUntilNext = data[i+6]*100 + data[i+7];
                            msg1 = new Message();
                            data1 = new Bundle();
                            data1.putString("update", "UIRunning");
                            msg1.setData(data1);
                            commandHandler.sendMessage(msg1);

                        }
                        // spareFlag5 flips on every status, so replies alternate. When it is true,
                        // 'R','l' is sent; otherwise 'R','t' goes out until resumeFlag is set, and
                        // after that 'R','u' is sent only while timer data isn't loaded and
                        // deviceVersion[3] is at least 21.
                        if((boolean)spareFlag5) {

                            byte[] b = {'R', 'l', 0, 0, 0, 0, 0, 0};
                            sendPaddedBytes(b);
                        }
                        else if(!resumeFlag){
                            byte[] b = {'R', 't', 0, 0, 0, 0, 0, 0};
                            sendPaddedBytes(b);
                        }
                        else if(resumeFlag){
                            if(!(boolean)timerActivityS.dataLoaded&&deviceVersion[3]>=21){

                                byte[] b = {'R', 'u', 0, 0, 0, 0, 0, 0};
                                sendPaddedBytes(b);
                            }
                        }
                        spareFlag5 = !(boolean)spareFlag5;

                        i=i+6;
                        break;
                    default:
                        // An unknown command byte is skipped along with '{', since i moves past
                        // both.
                        i=i+1;
                        break;

                }
            }
        }
    }




    /**
     * Must match the highest offset each case in handleCommandBytes reads, or the bounds check
     * there would let a case read past the buffer; unknown bytes count as 1.
     */
    private static int commandSpan(byte command) {
        switch (command) {
            case 0x65: case 0x7a: case 0x53: case 0x73:
                return 5;
            case 0x77:
                return 6;
            case 0x6c: case 0x6d:
                return 4;
            case 0x44:
                return 9;
            case 0x74:
                return 7;
            default:
                return 1;
        }
    }

    /**
     * Flattens valueBytes row by row into 12 bytes, the same 4×3 layout parseFrame reads back from
     * an incoming LET frame. The leading 0x2d sits before the 01 FE 68 header; length 15 is the
     * 3-byte tag plus 12 data bytes, for 23 bytes in all.
     */
    public void sendScheduleTable() {
        int i, j;
        byte[] p = new byte[12];
        for (i = 0; i < 4; i++) {
            for (j = 0; j < 3; j++) {
                p[i * 3 + j] = listActivityS.valueBytes[i][j];
            }
        }
        byte[] payload = {0x2d, 0x01, (byte) 0xfe, 0x68, 15, 'L', 'E', 'T'};
        byte[] n = {0x67, (byte) 0xfd, 0x02};
        byte[] o = new byte[8 + p.length + 3];
        System.arraycopy(payload, 0, o, 0, 8);
        System.arraycopy(p, 0, o, 8, p.length);
        System.arraycopy(n, 0, o, 8 + p.length, 3);
        sendBytes(o);
    }

    /**
     * Builds four 25-byte blocks, each a channel index followed by 24 values from column i+1 of
     * timerSnapshot. This matches the block check parseFrame applies to SDT frames at offsets 3,
     * 28, 53 and 78. Length 103 is the tag plus 100 bytes.
     */
    public void sendTimerTable() {
        int i, j;
        byte[] p = new byte[100];
         for (i = 0; i < 4; i++) {
            for (j = 0; j < 24; j++) {
                p[i * 25 + j+1] = timerActivityS.timerSnapshot[j][i + 1];
                if(j==0)
                    p[i*25] = (byte)i;
            }
        }
        byte[] payload = {0x2d, 0x01, (byte) 0xfe, 0x68, 103, 'S', 'D', 'T'};
        byte[] n = {0x67, (byte) 0xfd, 0x02};
        byte[] o = new byte[8 + p.length + 3];
        System.arraycopy(payload, 0, o, 0, 8);
        System.arraycopy(p, 0, o, 8, p.length);
        System.arraycopy(n, 0, o, 8 + p.length, 3);
        sendBytes(o);
    }

    public void sendStatus() {
        byte[] p = new byte[12];
        // Each value is split by 250 so both parts fit in a byte: 1234 gives 4 and 234, and the
        // DVL branch of parseFrame rebuilds 4*250+234 = 1234. This round-trips up to 255*250+249 =
        // 63999.
        int int1 = fluxInt1 /250;
        int int2 = fluxInt2 /250;
        int int3 = fluxInt3 /250;
        int int4 = fluxInt4 /250;

        int flux1 = fluxInt1 %250;
        int flux2 = fluxInt2 %250;
        int flux3 = fluxInt3 %250;
        int flux4 = fluxInt4 %250;

        p[0] = (byte)int1;
        p[1] = (byte)int2;
        p[2] = (byte)int3;
        p[3] = (byte)int4;
        p[4] = (byte)flux1;
        p[5] = (byte)flux2;
        p[6] = (byte)flux3;
        p[7] = (byte)flux4;
        // The decimal parts go as single bytes after the four quotients and four remainders.
        p[8] = (byte)fluxDec1;
        p[9] = (byte)fluxDec2;
        p[10] = (byte)fluxDec3;
        p[11] = (byte)fluxDec4;

        byte[] payload = {0x2d, 0x01, (byte) 0xfe, 0x68, 15, 'D', 'V', 'L'};
        byte[] n = {0x67, (byte) 0xfd, 0x02};
        byte[] o = new byte[8 + p.length + 3];
        System.arraycopy(payload, 0, o, 0, 8);
        System.arraycopy(p, 0, o, 8, p.length);
        System.arraycopy(n, 0, o, 8 + p.length, 3);
        sendBytes(o);
    }
    /**
     * payload holds only the bytes after the length byte, and n is their count. The first three
     * bytes are an ASCII tag that picks a branch, and each branch checks n against the highest
     * index it reads before touching the array.
     */
    public void parseFrame(byte[] payload, int n,int type) {
        if (n < 3 || payload.length < n)
            return;
        int i,j;
        Message msg;
        Bundle data;
        if(payload[0] == 0x53&&payload[1] == 0x59&&payload[2] == 0x54) {
            // SYT status reads up to payload[58], hence the 59-byte minimum.
            if (n < 59)
                return;
            // Same one-shot skip as the 0x74 command: one status after a mode change is ignored,
            // after a 300 ms sleep.
            if(modeChanged){
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                modeChanged=false;
                return;
            }
            statusReceived=true;
            pairBuffer[0] = payload[3];
			pairBuffer[1] = payload[4];
			spareFlag3 = true;
			calibrateButton.setText(""+AppUtils.formatDuration(pairBuffer[0]*60+pairBuffer[1]));
			if (mode != (payload[5]&0xFF)) {
				mode = payload[5]&0xFF;
				refreshMode();
                if(mode==2){
                    sendPaddedBytes(new byte[]{'R', 'r', 0, 0, 0, 0, 0, 0});
                }
            }
			// Hundreds and units from two signed bytes, as in the 0x74 command.
			spareCounter = payload[6]*100 + payload[7];


            statusCode = payload[12];
			spareInt2 = payload[13]&0xFF;
			spareInt3 = payload[14]*100 + payload[15];
			// Bytes 8..11, 16..19 and 32..43 are not read by this branch.
			targetStatus[0] = payload[44];
            targetStatus[1] = payload[45];
            targetStatus[2] = payload[46];
            targetStatus[3] = payload[47];

            statusFlags[0] = payload[48];
            statusFlags[1] = payload[49];
            statusFlags[2] = payload[50];
            statusFlags[3] = payload[51];

            warnLevel = payload[52];
            reservedByte = payload[53];
            sensorState = payload[54];
            spareStatus[0]=payload[55];
            spareStatus[1] = payload[56];
            spareStatus[2] = payload[57];
            spareStatus[3] = payload[58];

            dropCountText.setText("DCount:"+spareCounter+""+sensorState+" FixCh:"+spareStatus[0]+""+spareStatus[1]+""+spareStatus[2]+""+spareStatus[3]+
            ""+statusCode+""+warnLevel+""+spareInt2 + "" + spareInt3+""+targetStatus[0]+"/"+targetStatus[1]+"/"+targetStatus[2]+"/"+targetStatus[3]+""+
                    statusFlags[0]+"/"+statusFlags[1]+"/"+statusFlags[2]+"/"+statusFlags[3]);

			// Rebuilds each dose from a quotient and a remainder of 250: bytes 4 and 234 give
			// 1234.
			doseIntParts[0] = (payload[20]&0xFF)*250 + (payload[24]&0xFF);
			doseIntParts[1] = (payload[21]&0xFF)*250 + (payload[25]&0xFF);
			doseIntParts[2] = (payload[22]&0xFF)*250 + (payload[26]&0xFF);
			doseIntParts[3] = (payload[23]&0xFF)*250 + (payload[27]&0xFF);
			doseFracParts[0] = payload[28]&0xFF;
			doseFracParts[1] = payload[29]&0xFF;
			doseFracParts[2] = payload[30]&0xFF;
			doseFracParts[3] = payload[31]&0xFF;
			msg = new Message();
			data = new Bundle();
            data.putString("update", "flash");
			msg.setData(data);
			commandHandler.sendMessage(msg);

            // Same alternating request logic as the 0x74 command, so either status path drives it.
            if((boolean)spareFlag5) {

                byte[] b = {'R', 'l', 0, 0, 0, 0, 0, 0};
                sendPaddedBytes(b);
            }
            else if(!resumeFlag){
                byte[] b = {'R', 't', 0, 0, 0, 0, 0, 0};
                sendPaddedBytes(b);
            }
            else if(resumeFlag){
                if(!(boolean)timerActivityS.dataLoaded&&deviceVersion[3]>=21){

                    byte[] b = {'R', 'u', 0, 0, 0, 0, 0, 0};
                    sendPaddedBytes(b);
                }
            }
            spareFlag5 = !(boolean)spareFlag5;


        } else if(payload[0] == 0x53&&payload[1] == 0x44&&payload[2] == 0x54) {
            // Reads up to payload[106]: four 25-byte blocks from offset 3, then four counts.
            if (n < 107)
                return;

            // four 25-byte blocks, each starting with its channel index
            if ((payload[3] == 0) && (payload[28] == 1)&&(payload[53] == 2)&&(payload[78] == 3)) {
                for (i = 0; i < 4; i++) {
                    for (j = 0; j < 24; j++) {
                        // Column 0 of timerSettings is not written. Example: channel 2, slot 5
                        // comes from payload[5+4+50] = payload[59].
                        timerActivityS.timerSettings[j][i + 1] = payload[j+4+i*25];
                    }
                }
                channelAmounts[0] = payload[103] &0xFF;
                channelAmounts[1] = payload[104] &0xFF;
                channelAmounts[2] = payload[105] &0xFF;
                channelAmounts[3] = payload[106] &0xFF;

                if((boolean)spareFlag1){
                    timerActivityS.timerAdapter.notifyDataSetChanged();
                    timerActivityS.countValue1.setText(payload[103]+"");
                    timerActivityS.countValue2.setText(payload[104]+"");
                    timerActivityS.countValue3.setText(payload[105]+"");
                    timerActivityS.countValue4.setText(payload[106]+"");

                    // Confirms a pending upload to the timer screen once, then clears the flag so
                    // later frames don't repeat it.
                    if(timerActivityS.uploadPending){
                        msg = new Message();
                        data = new Bundle();
                        data.putInt("timersaved", 1);
                        msg.setData(data);
                        timerActivityS.messageHandler.sendMessage(msg);
                        timerActivityS.uploadPending=false;
                    }
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // From now on, status replies stop sending 'R','t' and may send 'R','u' instead.
                resumeFlag = true;
                if(progressDialog!=null){
                    progressDialog.dismiss();
                }
            }

        } else if(payload[0] == 0x53&&payload[1] == 0x44&&payload[2] == 0x44) {
            // The highest index read is 23+4+3*25 = 102.
            if (n < 103)
                return;

            if ((payload[3] == 0) && (payload[28] == 1)&&(payload[53] == 2)&&(payload[78] == 3)) {
                System.out.println("");
                // Set before the copy; it also stops the 'R','u' requests in the status paths.
                timerActivityS.dataLoaded = true;
                for (i = 0; i < 4; i++) {
                    for (j = 0; j < 24; j++) {
                        // Unlike timerSettings, columns are not shifted by one here.
                        timerActivityS.timerStates[j][i] = payload[j+4+i*25];
                    }
                }
                if((boolean)spareFlag1){
                    timerActivityS.timerAdapter.notifyDataSetChanged();
                }
            }

        }else if(payload[0] == 0x52&&payload[1] == 0x55&&payload[2] == 0x56) {
            // Reads payload[3..9].
            if (n < 10)
                return;

            // Hundreds-and-units pairs; dripWhole uses base 250, like the dose values.
            mlPerMinute = payload[3]*100 + payload[4];
			minutesUntilNext = payload[5]*100 + payload[6];
            dripWhole = payload[7]*250+payload[8];
            dripFraction = payload[9];
			msg = new Message();
			data = new Bundle();
			data.putString("update", "UIRunningALL");
			msg.setData(data);
			commandHandler.sendMessage(msg);
            System.out.println("");

        }
        else if((payload[0] == 0x50)&&(payload[1] == 0x55)&&(payload[2] == 0x50)) {
            if (n < 20)
                return;

            String result ="";
            Boolean hasChannelAlert = false;
            byte stateByte = payload[3];
            byte[] MCUStatus = {(byte)(payload[12]&0xFF),(byte)(payload[13]&0xFF),(byte)(payload[14]&0xFF),(byte)(payload[15]&0xFF)};

            // Turns on the third byte of the '{' 0x6c command in handleCommandBytes.
            warnOnManual = true;

            // Four hundreds-and-units pairs from bytes 4..11, then the raw bytes 16..19. For
            // example, bytes 4 and 5 of 1 and 20 give "120".
            result = payload[4]*100 + payload[5]+"/"+(payload[6]*100 + payload[7])+"/"+(payload[8]*100 + payload[9])+"/"+(payload[10]*100 + payload[11])+
                    "--"+payload[16]+"/"+payload[17]+"/"+payload[18]+"/"+payload[19]+"";
            // Channel texts are built only when pendingMode is exactly 2. Statuses 2, 3 and 4 mark
            // an alert, 0 appends the channel number, and 1 or any other value adds nothing.
            if(pendingMode==2){
                    for (i = 0; i<4; i++) {

                    switch(MCUStatus[i]){
                        case 1:
                            break;
                        case 2:
                            result =""+result+(i+1) + "通道卡住，请检测;\n\r";
                            hasChannelAlert = true;
                            break;
                        case 3:
                            result =""+result+(i+1) + "可能未启动，请检测;\n\r";
                            hasChannelAlert = true;
                            break;
                        case 4:
                            result =""+result+(i+1) + "";
                            hasChannelAlert = true;
                            break;
                        case 0:
                            result =result+(i+1) + "";
                            break;
                    }
                }
                // forceManualSet shows the result even with no alert, and it is cleared once used.
                if(hasChannelAlert||forceManualSet){
                    forceManualSet = false;
                    Bundle data1 = new Bundle();
                    data1.putString("msg", result);
                    Message msg1 = new Message();
                    // what = 11 asks eventHandler to show the text in the bundle.
                    msg1.what = 11;
                    msg1.setData(data1);
                    eventHandler.sendMessage(msg1);
                }
            }
            // Counts down once per PUP frame and stops at 0. Starting at 3, the first frame only
            // decrements, and the second is the one checked at 2.
            if(pendingMode>0)
                pendingMode-=1;

        }else if ((payload[0] == 'M')&&(payload[1] == 'I')&&(payload[2] == 'S')) {
            msg = new Message();
            data = new Bundle();
            data.putString("update", "MicroSetting");
            msg.setData(data);
            listActivityS.updateHandler.sendMessage(msg);
        }else if ((payload[0] == 0x4c)&&(payload[1] == 0x45)&&(payload[2] == 0x54)) {
            if (n < 15)
                return;
            Log.d("rest", Arrays.toString(payload));
            for(i=0;i<4;i++){
                for(j=0;j<3;j++){
                    restRawValues[i][j] =payload[3+i*3+j] & 0xFF;
                }
            }
            // getRest is posted before UIflash, so the stored values are handled before the screen
            // refresh.
            msg = new Message();
            data = new Bundle();
            data.putString("update", "getRest");
            msg.setData(data);
            commandHandler.sendMessage(msg);

            msg = new Message();
            data = new Bundle();
            data.putString("update", "UIflash");
            msg.setData(data);
            commandHandler.sendMessage(msg);

        }else if ((payload[0] == 0x44)&&(payload[1] == 0x56)&&(payload[2] == 0x4c)) {
            // Reads payload[3..14], the exact layout sendStatus writes: quotients, remainders,
            // then decimals.
            if (n < 15)
                return;

                doseIntParts[0] = (payload[3]&0xFF)*250 + (payload[7]&0xFF);
                doseIntParts[1] = (payload[4]&0xFF)*250 + (payload[8]&0xFF);
                doseIntParts[2] = (payload[5]&0xFF)*250 + (payload[9]&0xFF);
                doseIntParts[3] = (payload[6]&0xFF)*250 + (payload[10]&0xFF);
                doseFracParts[0] = payload[11]&0xFF;
                doseFracParts[1] = payload[12]&0xFF;
                doseFracParts[2] = payload[13]&0xFF;
                doseFracParts[3] = payload[14]&0xFF;
                msg = new Message();
                data = new Bundle();
                data.putString("update", "flash");
                msg.setData(data);
                commandHandler.sendMessage(msg);

        }
    }
    // the start of a frame that the last read cut off, put before the next read's bytes
    private byte[] pending = new byte[0];

    /**
     * Frames may span reads: a frame cut off at the end is saved in pending and joined to the next
     * call's bytes. Bytes outside a header match are skipped, including the 67 FD 02 tail.
     * Example: 01 FE 68 03 'M' 'I' 'S' has n = 3 and needs 3+4 = 7 bytes, which are present, so
     * "MIS" goes to parseFrame.
     */
    public void extractFrame(byte[] data,int type) {
        data = StreamUtils.concat(pending, data);
        // Cleared right after the join, so leftovers are used once; they are saved again only when
        // a frame is cut off.
        pending = new byte[0];
        // Too short to hold even a header, so no frame can start here.
        if (data.length < 3)
            return;
        int i,offset,n;
        offset = 0;
        byte[] payload;
        for (i = 0; i < data.length - 2; i++) {
            // frame header 01 FE 68, next byte is the payload length
            if ((data[i] == 0x01)&&(data[i+1] == (byte)0xfe)&&(data[i+2] == 0x68)) {
                // Stops when the length byte has not arrived or the payload is incomplete. For 01
                // FE 68 05 'D' 'V', six bytes are present and nine are needed, so everything from
                // the header on is saved.
                if (i + 3 >= data.length || (data.length - i) < (data[i + 3]&0xFF) + 4) {
                    pending = Arrays.copyOfRange(data, i, data.length);
                    return;
                }
                n =(data[i + 3]&0xFF);
                payload = new byte[n];

                for (offset = 0; offset < (data[i+3]&0xFF); offset++) {
                    payload[offset] = data[i + offset + 4];
                }

                parseFrame(payload,n,type);
                // Together with the loop's i++, this lands on the first byte after the payload, so
                // payload bytes are not scanned as headers.
                i += n + 3;
            }
        }
    }


}
