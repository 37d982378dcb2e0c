/*
 * Runs a TCP link to a device. A connect thread opens the socket, sets up the shared output
 * stream, starts a polling read thread and sends a greeting frame and then a command. The read
 * thread hands each chunk to a Handler, which first scans it for '{' replies (parseResponse) and
 * then cuts it into length-prefixed frames (dispatchPacket) that handleFrame decodes into fields
 * and views of the sensing and sensingData classes. Frames tagged 83 89 83 or 87 65 84 end by
 * sending the next request, so device replies drive a request loop. All sends go through the
 * static printStream, so a connection must exist before any send, and each send runs on its own
 * short-lived thread.
 */
package com.pritavo.Sensing;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import app.dosing.AppUtils;
import app.device.StreamUtils;
import com.pritavo.mainControllerDosing.R;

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

public class SensingTcpClient {
    static public boolean[] sentFlags=new boolean[50];


    public int[] dataBuffer = new int[50];
    /**
     * These are static so the static send methods can reach them; connectThread assigns them, and
     * printStream stays null until a connection succeeds.
     */
    public static Socket socket=null;
    public static InetAddress serverAddress = null;
    public static int port = 8080;
    /**
     * Set true by the first '{' 'M' reply that parseResponse finds.
     */
    public static boolean connected=false;
    public static int commandId=5;
    public static int replyCount=0;
    public boolean connecting=false;
    public static boolean ready=false;
    public static boolean paused=false;
    /**
     * Cleared when parseResponse finds a '{' 'z' reply.
     */
    public static boolean ackPending=false;
    public static PrintWriter writer=null;
    public static PrintStream printStream = null;
    public static OutputStream outputStream=null;
    public String serverHost = "192.168.16.13";// 服务器端IP地址
    static public boolean[] featureFlags={false,false,false,false};
    static public int[][] intervalTable = new int[50][4];
    static public int[][] recordTable = new int[50][7];
    /**
     * Resolves serverHost, then opens the socket on port 8080 with a blocking constructor; Android
     * rejects network calls on the main thread, so this must run on its own thread.
     */
    public Thread connectThread = new Thread() {
        public void run() {
            AppUtils.logRunning("seningTCP_connectTCP");
            socket = new Socket();
            try {
                // The resolved address is only stored; the Socket constructor below resolves
                // serverHost again itself, and a lookup failure here is only logged.
                serverAddress = InetAddress.getByName(serverHost);
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            }
            try {
                // Success posts what 2 to sensing.connectHandler; an IOException from this
                // constructor lands in the outer catch, which posts what 1 with a "type" of 1
                // instead.
                socket = new Socket(serverHost, 8080);
                Message msg=new Message();
                msg.what=2;
                sensing.connectHandler.sendMessage(msg);
                try {
                    outputStream = socket.getOutputStream();
                    writer = new PrintWriter(outputStream, true);
                    printStream = new PrintStream(outputStream);
                    // The reader starts only after printStream exists and before the greeting goes
                    // out, so the reply to the greeting is picked up; the isAlive check keeps a
                    // reconnect from calling start on a thread that is still running.
                    if (!readThread.isAlive())
                        readThread.start();
                    //send hello 发CHKS
                    byte[] inputData=new byte[5];
                    inputData[0] = (byte) 67;
                    inputData[1] = (byte) 72;
                    inputData[2] = (byte) 75;
                    inputData[3] = (byte) 83;
                    inputData[4] = (byte) 0;
                    // Passing 5 as len is what makes sendFrame send; the payload goes out wrapped
                    // in the 01 FE 'h' header, length byte and tail.
                    sendFrame(inputData,5);
                    try {
                        // Spaces the greeting and the command by 200 ms; each send starts its own
                        // thread, so nothing else orders them on the wire.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    byte[] data=new byte[8];
                    data[0]='c';
                    data[1]='z';
                    // Eight bytes, so sendCommand copies them in; the rest stay zero.
                    sendCommand(data);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                Message msg=new Message();
                Bundle b = new Bundle();
                b.putInt("type", 1);
                msg.what=1;
                msg.setData(b);
                sensing.connectHandler.sendMessage(msg);
                e.printStackTrace();

            }
        };
    };
    /**
     * A Handler built without a Looper binds to the thread that creates this object, so its
     * messages are handled there; it decodes like readHandler but leaves commandId alone, and it
     * needs a "msg" byte array in the Bundle.
     */
    Handler messageHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            byte[] data=b.getByteArray("msg");
            String tcpstr=data.toString();
            parseResponse(data,data.length);
            dispatchPacket(data,sensing.sampleCount);
        }
    };
    /**
     * Polls every 200 ms while sensing.alive is true and reads whatever is available at that
     * moment, so a chunk can end mid-frame; dispatchPacket handles that by keeping the cut-off
     * tail. Empty reads are not posted.
     */
    public Thread readThread=new Thread(){
        @Override
        public void run() {
            while(sensing.alive) {
                AppUtils.logRunning("seningTCP_getTCPPaiCha");
                try {
                    // Uses the static socket set by connectThread, so this thread must not start
                    // before the connection exists.
                    InputStream is = socket.getInputStream();
                    int MAX_BUFFER_BYTES = is.available();
                    byte[] input = new byte[MAX_BUFFER_BYTES];
                    is.read(input);
                    if (MAX_BUFFER_BYTES > 0) {
                        System.out.println("datadata::" + toHex(input));
                        Message msg = new Message();
                        Bundle b = new Bundle(); // 将要返回给主类的消息进行封装
                        b.putByteArray("msg", input);
                        msg.setData(b);
                        // The bytes cross to the Handler's thread, so parsing and the view updates
                        // in handleFrame happen there, not on this thread.
                        readHandler.sendMessage(msg);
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
    Handler readHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Every received chunk resets commandId to 5.
            commandId=5;
            super.handleMessage(msg);
            Bundle b = msg.getData();
            byte[] data=b.getByteArray("msg");
            String tcpstr=data.toString();
            // Both parsers see the whole chunk: parseResponse looks for '{' replies and
            // dispatchPacket for 01 FE 'h' frames, so one chunk can feed both.
            parseResponse(data,data.length);
            dispatchPacket(data,sensing.sampleCount);
        }
    };
    /**
     * Scans for '{' followed by a tag byte; the bounds checks before each step keep reads inside
     * dataLength, and the loop's own i++ then moves past the last byte read, so scanning goes on
     * after each reply.
     */
    public static void parseResponse(byte[]data,int dataLength){
        String returnResponse = new String();
        // Built fresh on each call, so the 'M' of case 1 and the 'z' of case 2 never carry over;
        // it has 8 bytes so sendCommand copies it in.
        byte[]sentBytes={(byte)'c',(byte)'M',0,0,0,0,0,0,};
        int j=0;
        int i=0;
        for (; i < dataLength; i++){
            if(data[i]==(byte)'{' && i+1<dataLength){
                i++;
                if(data[i]==(byte)'z'){
                    i++;
                    j=0;
                    // The four bytes after 'z' are only stepped over; their values are not used.
                    while(j<4 && i<dataLength) {
                        byte code=data[i++];
                        j++;
                    }
                    if(sensing.startupGuard){
                        sensing.startupGuard=false;
                    }
                    ackPending=false;
                }else if(data[i]==(byte)'M'){
                    i++;
                    j=0;
                    while(j<4 && i<dataLength){
                        byte stateCode=data[i++];
                        j++;
                    }

                    if(sensing.allowTouch){
                        sensing.allowTouch=false;
                    }
                    if(!connected){
                        connected=true;
                    }
                }else if(data[i]=='t' && i+2<dataLength){
                    i++;
                    sensing.pairBuffer[0]=data[i++];
                    sensing.pairBuffer[1]=data[i++];

                    // Counts 't' replies across calls: the 1st sends 'c' 'M', the 2nd sends 'c'
                    // 'z', the 3rd sends nothing and resets to 0, so the 4th starts again at 'c'
                    // 'M'.
                    replyCount++;
                    switch (replyCount){
                        case 1:
                            sendCommand(sentBytes);
                            break;
                        case 2:
                            sentBytes[1]='z';
                            sendCommand(sentBytes);
                            break;
                        default:
                            replyCount=0;
                            break;
                    }
                }
            }
        }
    }

    /**
     * Wraps a payload as 01 FE 'h', a length byte, the payload and a three-byte tail; e.g. five
     * payload bytes give 4+5+3 = 12 bytes with length byte 5. The length byte comes from
     * data.length, not len, and is cut to 8 bits (300 becomes 44); only a len of 5 leads to a
     * send.
     */
    public void sendFrame(byte[] data,int len){
        byte[] head=new byte[4];
        head[0]=(byte)1;
        head[1]=(byte)0XFE;
        head[2]=(byte)'h';
        head[3]=(byte)data.length;
        byte[] tail=new byte[3];
        tail[0]='g';
        tail[1]=(byte)'\375';
        tail[2]=(byte)'\002';

        byte[] byte_3=new byte[4+data.length+tail.length];
        System.arraycopy(head,0,byte_3,0,head.length);
        System.arraycopy(data,0,byte_3,head.length,data.length);
        System.arraycopy(tail,0,byte_3,head.length+data.length,tail.length);
        if(len==5){
            sendBytesAsync(byte_3);
        }
    }
    /**
     * Returns at once in preview mode; otherwise each call starts a new thread that writes and
     * flushes the whole array, so two calls made close together may reach the socket in either
     * order. Before connectThread has set printStream, the write throws NullPointerException on
     * that thread.
     */
    public static void sendBytesAsync(final byte[] data) {
        if (sensing.previewMode) return;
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
     * Needs at least 12 values; each is cut to its low 8 bits by the byte cast, e.g. 300 becomes
     * 44. The packet is 8 + 12 + 3 = 23 bytes, and its length byte 15 counts the three tag bytes
     * plus the 12 values.
     */
    public void sendSensorData(int[] data) {
        if (sensing.previewMode) return;
        byte[] sensorData = new byte[]{(byte) data[0], (byte) data[1], (byte) data[2],
                (byte) data[3], (byte) data[4], (byte) data[5],
                (byte) data[6], (byte) data[7], (byte) data[8],
                (byte) data[9], (byte) data[10], (byte) data[11]
        };
        // '-' prefix, frame header, length 15, "WAT", 12 data bytes, frame tail
        byte[] head = new byte[]{45, 1, (byte) 0XFE, (byte) 'h', 15, 87, 65, 84};
        byte[] tail = new byte[]{'g', (byte) '\375', (byte) '\002'};
        byte[] packet = new byte[head.length + sensorData.length + tail.length];
        System.arraycopy(head, 0, packet, 0, head.length);
        System.arraycopy(sensorData, 0, packet, head.length, sensorData.length);
        System.arraycopy(tail, 0, packet, head.length + sensorData.length, tail.length);
        sendBytesAsync(packet);
    }
    /**
     * Builds a fixed 20-byte packet whose 10-byte head carries the 8 data bytes at positions 2 to
     * 9 and whose 10-byte tail repeats them at 1 to 8 between 58 and '}'. Data of any length other
     * than 8 is ignored, and the zero-filled packet is sent.
     */
    public static void sendCommand(byte[] data) {
        if (sensing.previewMode) return;
        byte[] head = new byte[]{45, (byte) '{', 0, 0, 0, 0, 0, 0, 0, 0};
        byte[] tail = new byte[]{58, 0, 0, 0, 0, 0, 0, 0, 0, '}'};
        if (data.length == 8) {
            for (int i = 0; i < 8; i++) {
                head[i + 2] = data[i];
                tail[i + 1] = data[i];
            }
        }
        final byte[] packet = new byte[head.length + tail.length];
        System.arraycopy(head, 0, packet, 0, head.length);
        System.arraycopy(tail, 0, packet, head.length, tail.length);
        String packetLog = new String(packet);
        System.out.println(toHex(packet));
        new Thread(new Runnable() {
            public void run() {
                try {
                    printStream.write(packet);
                    printStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Renders each byte as unsigned 8-digit binary, comma separated; e.g. {5, -1} gives
     * "00000101,11111111". An empty array makes substring(0, -1) throw.
     */
    public static String toBinary(byte[] data) {// 字节数组转二进制字符串
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            StringBuffer buf = new StringBuffer();
            int a = data[i] & 0XFF;
            String tmp = Long.toString(a, 2);
            buf.append(tmp);
            for (int j = 0; j < 8 - buf.length(); j++) {
                sb.append('0');
            }
            sb.append(buf + ",");
        }
        return sb.toString().substring(0, sb.length() - 1);
    }
    /**
     * Two lowercase hex digits per byte with no separator, e.g. {1, -2} gives "01fe"; null or
     * empty input returns null, not an empty string.
     */
    public static String toHex(byte[] buf)  //  将字节数组成转换为16进制字符串
    {
        StringBuilder str=new StringBuilder("");
        if (buf == null || buf.length <= 0)
            return null;
        else {
            for (int i = 0; i < buf.length; i++) {
                String hex = Integer.toHexString(buf[i] & 0XFF);
                if (hex.length() < 2)
                    str.append(0);
                str.append(hex);
            }

        }
        return str.toString();
    }
    /**
     * Picks a decoder by the first three payload bytes; the length check in each branch covers the
     * highest index that branch reads.
     */
    @SuppressLint("NewApi")
    public void handleFrame(byte[] data,int len,int sampleCount){
        if(len<3)return;
        // Needs 33 bytes because data[32] is the highest index read outside the extended block.
        if(data[0]==83&&data[1]==89&&data[2]==83&&len>=33){
            if(sensing.syncDialog!=null)sensing.syncDialog.dismiss();
            //读取开关状态， 更新
            int deviceState=data[7];
            int connectionState=data[14];
            int faultCode=data[16];
            int sensorStatus=data[10];
            int dataReady=data[12];
            System.out.println("---------sensing:["+data[3]+"]"+"["+data[4]+"]"+"["+data[5]+"]"+"["+data[6]+"]"+"["+data[7]+"]"+"["+data[8]+"]"+"["+data[9]+"]"+"["+data[10]+"]\n"+
                    "["+data[11]+"]"+"["+data[12]+"]"+"["+data[13]+"]"+"["+data[14]+"]"+"["+data[15]+"]"+"["+data[16]+"]"+"["+data[17]+"]"+"["+data[18]+"]"+"["+data[19]+"]"+"["+data[20]+"]\n"+
                    "["+data[21]+"]"+"["+data[22]+"]"+"["+data[23]+"]"+"["+data[24]+"]"+"["+data[25]+"]"+"["+data[26]+"]");
            // A data[18] of 0 shows R.string.low in red with wave progress 50; any other value
            // shows R.string.normal in white with progress 80.
            if(data[18] == 0){
                sensing.sw2Text.setText(R.string.low);
                sensing.sw2Text.setTextColor(Color.RED);
                sensing.waterWaveView.setProgress(50);
                sensing.waterWaveView.setWaveColors(0x77F06292, 0x77F06292);
            }
            else {
                sensing.sw2Text.setText(R.string.normal);
                sensing.waterWaveView.setProgress(80);
                sensing.waterWaveView.setWaveColors(0xFF036EB8, 0xFF036EB8);
                sensing.sw2Text.setTextColor(Color.WHITE);
            }
            int oilSensor = data[19];

            // While sensing.autoSleep is set, data[20] is not applied to the views; switchSleep
            // below does the same for data[21].
            if(!sensing.autoSleep) {
                if (data[20] == 0) {
                    if (sensing.autoWaterSwitch.isOpened()) {
                        sensing.autoWaterSwitch.setOpened(false);
                    }
                    sensing.watermodeGroup.check(R.id.water_manual);
                    sensing.waterSwitch.setAble(true);
                    sensing.waterSwitch.setAlpha(1f);
                } else {
                    if (!sensing.autoWaterSwitch.isOpened()) {
                        sensing.autoWaterSwitch.setOpened(true);
                    }
                    sensing.watermodeGroup.check(R.id.water_auto);
                    sensing.waterSwitch.setAble(false);
                    sensing.waterSwitch.setAlpha(0.5f);
                }
            }
            if(!sensing.switchSleep) {
                int switchSW2=data[21]&0XFF;
                if (switchSW2 == 0) {
                    Log.d("water_switch", "关");
                    if (sensing.waterSwitch.isOpened()) {
                        sensing.waterSwitch.setOpened(false);
                    }
                } else {
                    Log.d("water_switch", "开");
                    if (!sensing.waterSwitch.isOpened()) {
                        sensing.waterSwitch.setOpened(true);
                    }
                }
            }
            if(data[22]==0){
                sensing.stopRequested=false;
            }else{
                sensing.stopRequested =true;
            }

            // Masking reads these bytes as 0 to 255 instead of negative signed values.
            sensing.pendingCount=data[23]&0XFF;
            sensing.lastCount=data[24]&0XFF;

            if(!sensing.sleeping) {
                Log.d("water_switch","温度"+sensing.pendingCount);
                sensing.temperatureView.setTargetTemps(sensing.pendingCount, sensing.lastCount);
            }

            sensing.pendingState=data[25];
            sensing.statusCode =data[26];

            // -17 is the signed value of byte 0xEF; only with it and at least 68 bytes is the
            // extended block read, since data[67] is its highest index.
            if(data[27]==-17&&len>=68){
                sensing.hasValidDeviceId=true;

                if(sensing.proDataLine.getVisibility()==View.GONE)
                    sensing.proDataLine.setVisibility(View.VISIBLE);

                byte[] protocolBytes = new byte[1];
                sensing.protocolTag = protocolBytes[0] = data[43];
                // Low byte unsigned plus high byte shifted by 8; e.g. data[48] 0x10 and data[49]
                // 0x02 give 16 + 512 = 528. The high byte is not masked, so a value of 0x80 or
                // above makes the result negative.
                sensing.tempLevel=(data[48]&0XFF)+(data[49]<<8);
                sensing.cmdCode=data[46];
                sensing.statusByte=data[47];
                // Only the low four bits of data[43] decide the lock; e.g. 0x30 leaves it off and
                // 0x31 turns it on.
                if((sensing.protocolTag & 0X0F) != 0){
                    sensing.switchLock=true;
                }else{
                    sensing.switchLock=false;
                }
                // Each pair is read as high*100+low with signed bytes, e.g. 3 and 25 give 325; a
                // byte of 0x80 or above counts as negative.
                sensing.tripleBuffer[0]=data[59]*100+data[60];
                sensing.tripleBuffer[1]=data[61]*100+data[62];
                sensing.tripleBuffer[2]=data[63]*100+data[64];

                sensing.elapsedSeconds=data[50]*100+data[51];
                sensing.lastCommand=data[52];
                int voltage=data[28]*100+data[29];

                // Raw pair times 3.3 times 11 over 4096, truncated to int; e.g. 12 and 34 give
                // 1234, and 1234*36.3/4096 is about 10.94, stored as 10.
                sensing.retryCount = (int) (voltage * 3.3 * 11.0 / 4096.0);

                Log.d("powerValue","电源"+(data[28]*100+data[29])+"温度"+(data[30]*100+data[31])+
                        "温度校准："+data[32]+"水位"+(data[33]*100+data[34])+"泵关"+(data[35]*100+data[36])+
                        "泵开"+(data[37]*100+data[38])+"电上"+(data[39]*100+data[40])+"电下"+(data[41]*100+data[42]));
                Log.d("powerValue-Water","水位: "+toBinary(protocolBytes));

                Log.d("savetest","储存: "+ sensing.cmdCode +"-"+ sensing.statusByte+"  record:"+ sensing.elapsedSeconds+" - "+sensing.lastCommand);

                // data[63] and data[64] also form the third pair of tripleBuffer above, so the
                // same two bytes feed both.
                sensing.hardwareType =data[63];
                sensing.hardwareRev =data[64];
                sensing.dayWaterTimeLong.setText((data[53]*100+data[54])+" s");

                sensing.dayWaterTimes.setText(""+(data[55]*100+data[56]));

                sensing.waterCount=data[57]*100+data[58];
                sensing.waterTotal=data[59]*100+data[60];
                sensing.minuteValue =data[65];
                sensing.hourValue =data[66];
                sensing.timeSeconds =data[67];
                sensing.infoText.setText("--"+(data[33]*100+data[34]));
                sensing.sendTypedMessage(1,2);
            }
            // A control byte of 0 or 85 passes 0 to setNorTemp; otherwise the value comes from
            // data[30..31] while hasValidDeviceId is set, else from control*10+data[7], e.g.
            // control 2 and data[7] 5 give 25.
            byte control=data[6];
            if(control==0||control==85){
                if(!sensing.sleeping)sensing.temperatureView.setNorTemp(0);
            }else{
                if(!sensing.sleeping) {
                    if(sensing.hasValidDeviceId){
                        sensing.counter=data[30]*100+data[31];
                    }else{
                        sensing.counter=(control&0XFF)*10+data[7];
                    }
                    sensing.temperatureView.setNorTemp(sensing.counter);
                }
            }

            sensing.modeIndex = data[32]&0XFF;
            Log.d("校准值",""+sensing.modeIndex);

            // Each decoded frame of this kind answers with the next request: a page request when
            // sensing.dataReady is set, else the '_' command. The page index is split into
            // hundreds and remainder, e.g. 315 sends 3 and 15.
            if(sensing.dataReady){
                byte[] readData = new byte[5];
                readData[0] = (byte) 'R';
                readData[1] = (byte) 'A';
                readData[2] = (byte) 'C';
                readData[3] = (byte)(sensingData.pageIndex/100);
                readData[4] = (byte)(sensingData.pageIndex%100);
                sensing.connection.sendFrame(readData,5);
            }else{
                byte data_1[]={'_',0,0,0,0,0,0,0};
                sendCommand(data_1);
            }
        }
        if(data[0]==87&&data[1]==65&&data[2]==84&&len>=18){
            //解析WAT数据
            int z=0;
            // The check sits inside the loop, so for z 0 to 2 it reads sensorValues[3] left from
            // the previous frame and from z 3 on the new one; it can fire on each of the 15
            // passes.
            while(z<15){
                sensing.sensorValues[z]=data[3+z]&0XFF;
                if(sensing.sensorValues[3]==1)
                    sensing.sendTypedMessage(1,1);
                z++;
            }

            // Same reply choice as the branch above, so these frames also keep the request loop
            // going.
            if(sensing.dataReady){
                byte[] readData = new byte[5];
                readData[0] = (byte) 'R';
                readData[1] = (byte) 'A';
                readData[2] = (byte) 'C';
                readData[3] = (byte)(sensingData.pageIndex/100);
                readData[4] = (byte)(sensingData.pageIndex%100);
                sensing.connection.sendFrame(readData,5);
            }else{
                byte data_1[]={'_',0,0,0,0,0,0,0};
                sendCommand(data_1);
            }
        }
        //--------------------------同步数据读取模式
        if(data[0]==82&&data[1]==65&&data[2]==67&&len>=5){
            // dataReady is cleared on any page reply, so one page is requested per setting of
            // dataReady and later frames fall back to the '_' command.
            boolean asked=sensing.dataReady;
            sensing.dataReady =false;
            // 0xFF here steps pageIndex back by one (once: a repeated request gets a repeated
            // refusal) and closes the loading dialog; the rest of the frame is ignored.
            if (data[4]==(byte)0XFF){
                if(asked)sensingData.pageIndex--;
                sensingData.sendMessage(1,1);
                return;
            }
            // Index 124, the last water byte of record 23, is the highest read, so 125 bytes are
            // needed.
            if(len<125)return;

            sensingData.pendingMode=data[4];
            sensingData.pendingFlag=data[5];
            Log.d("xxxxxxxxx","");

            // 24 records of 5 bytes each; 0xFF marks an empty value
            for(int i=0;i<24;i++){
                // Record i starts at 6+i*5: temperature from its first two bytes as a*10+b (e.g. 2
                // and 5 give 25), water from the next two as little-endian unsigned 16-bit (e.g.
                // 0x34 and 0x12 give 4660); the fifth byte is not read.
                if(data[6+i*5]==(byte)0XFF)
                {
                    sensingData.temperatureSamples[i]=0;
                }
                else{
                    sensingData.temperatureSamples[i]=(data[6+i*5])*10+data[7+i*5];
                }
                if(data[8+i*5]==(byte)0XFF){
                    sensingData.waterSamples[i]=0;
                }else if(data[8+i*5]==(byte)0XFF){
                    sensingData.waterSamples[i]=0;
                }else{
                    sensingData.waterSamples[i] = (data[8+i*5]&0xFF)+((data[9+i*5]&0xFF)<<8);
                }
            }
            System.out.println("racrac::"+data.length+" -- "+toHex(data));
            // 更新日期
            int month=sensingData.pendingFlag;
            sensingData.infoText.setText("储存: "+ sensing.cmdCode +"-"+ sensing.statusByte+"  record:"+ sensing.elapsedSeconds+" - "+sensing.lastCommand+" Mon:"+sensingData.pendingFlag+" Date:"+sensingData.pendingMode);
            // Shows pendingFlag, a dot, then pendingMode, e.g. 3 and 14 give " 3.14".
            sensingData.dateLogText.setText(" "+month+"."+sensingData.pendingMode);
            sensingData.sendMessage(1,2);
        }
    }

    // the start of a frame that the last read cut off, put before the next read's bytes
    private byte[] pending = new byte[0];

    /**
     * Finds each frame in one read chunk: header 01 FE 'h', a length byte, then that many
     * payload bytes, which go to handleFrame. The tail bytes are not checked. A frame cut off at
     * the end of the chunk is kept and put before the next read.
     */
    public void dispatchPacket(byte[] bytes,int sampleCount){
        // The kept bytes go first so a frame split over two reads is rebuilt; pending is cleared
        // at once, so if the joined data has fewer than 3 bytes it is dropped rather than kept.
        bytes = StreamUtils.concat(pending, bytes);
        pending = new byte[0];
        int dataIndex=0;
        byte[] handBuffer;
        if(bytes.length<3)return;
        Log.d("GOT MMMS","关");
        // The bound keeps bytes[dataIndex+3], the length byte, inside the array.
        for(dataIndex=0;dataIndex<bytes.length-3;dataIndex++){
            if(bytes[dataIndex]==1&&bytes[dataIndex+1]==(byte)0XFE&&bytes[dataIndex+2]==(byte)'h'){
                // Only header, length byte and payload must be present, length+4 bytes; e.g.
                // length 5 needs 9 bytes from dataIndex, and with 7 available everything from the
                // header on goes to pending and scanning stops.
                if((bytes.length-dataIndex)<(bytes[dataIndex+3]&0XFF)+4){
                    System.out.println("not right");
                    System.out.println("not right::"+toHex(bytes));
                    pending = Arrays.copyOfRange(bytes, dataIndex, bytes.length);
                    return;
                }
                Log.d("GOT MMM2S","关");
                handBuffer=new byte[bytes[dataIndex+3]&0XFF];
                int i=0;
                while(i<(bytes[dataIndex+3]&0XFF)){
                    handBuffer[i]=bytes[dataIndex+i+4];
                    i++;
                }
                handleFrame(handBuffer,handBuffer.length,sampleCount);
                // Skips the payload plus three, so the loop's own ++ lands on the first tail byte;
                // e.g. a frame at index 0 with length 5 resumes scanning at index 9.
                dataIndex+=handBuffer.length+3;
            }
        }
    }
}
