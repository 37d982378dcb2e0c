/*
 * Finds devices on the local network over UDP. startSearch resets the shared counter and stop
 * flag, then starts a listener thread on port 2000. It also starts a timer that broadcasts
 * "SML_SEARCH" to port 988 every 2 seconds. After four attempts the timer cancels itself and sets
 * isTimerStop, which ends the listener. Each received datagram becomes text plus "+/" plus the
 * sender address and goes to handleEvent. handleEvent filters it by name and address, appends a
 * DeviceInfo to mlist and sends the whole list to searchDevices.videoHandler.
 */
package app.device;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.pritavo.mainController.searchDevices;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceSearch {

    // 多播数据
    private static MulticastSocket multicastSocket;// 多播
    private static byte[] buffer = new byte[40];
    /**
     * Shared by every search. This class only ever appends to it, so a device that answers more
     * than once is listed more than once.
     */
    static List <DeviceInfo> mlist = new ArrayList<DeviceInfo>();
    /**
     * Counts broadcast attempts. startSearch resets it, and the fourth attempt stops the search.
     */
    static int sendCount = 0;

    /**
     * Written by the timer thread and read by the listener thread. It is the only signal that ends
     * the listener loop.
     */
    static boolean isTimerStop=false;

    public  static  void   startListener() {
        // The listener runs on its own thread because receive blocks. The loop checks isTimerStop
        // between packets and after each receive timeout, so it ends soon after the flag is set.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                byte[] recBuf = new byte[1024];
                DatagramPacket packet = new DatagramPacket(recBuf, recBuf.length);// 包
                MulticastSocket multicastSocket = null;
                try {
                    // The 2000 ms timeout makes receive throw on a quiet network, so the loop can
                    // recheck the stop flag at least every 2 seconds.
                    multicastSocket = new MulticastSocket(2000);
                    multicastSocket.setSoTimeout(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                while (!isTimerStop) {
                    try {
                        // A fresh packet for each pass has no address until a datagram arrives. A
                        // timed-out pass is therefore skipped by the address check below.
                        packet = new DatagramPacket(recBuf, recBuf.length);
                        if (multicastSocket != null) {
                            multicastSocket.receive(packet);// 接收其它在线主机地址信息
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (packet.getAddress() !=null) {
                        handleEvent(1, (new String(recBuf, 0, packet.getLength()) + "+/" + packet.getAddress().getHostAddress() ) );
                        System.out.println("client ip : "+new String(recBuf, 0, packet.getLength()));
                    }
                }
                if (multicastSocket != null) {
                    multicastSocket.close();
                }

            }
        });
        t.start();
    }

    /**
     * Tag 1 is a received reply. Tag 2 falls through into tag 3, and both start another listener
     * thread.
     */
    static   void handleEvent(int tag, String Mess) {

        String address ;
        String name ;
        Message msg;
        switch (tag) {
            case 1:
                // Splits at the first "+/": the text before it is the name, and the text after it
                // is the sender address.
                int num = Mess.indexOf("+/");
                if (num !=-1) {
                    if (Mess.length() ==0)
                        return;
                    address = Mess.substring(num+2);
                    name = Mess.substring(0,Mess.indexOf("+/"));
                    Log.d("Androidsearch","str1="+name+" addr="+address);
                    // A reply is dropped if its address text is shorter than any dotted address
                    // (7 characters, as 1.2.3.4) or its name is under 4.
                    if (address.length() < 7 )
                        break;
                    if (name.length() < 4 ) {
                        break;
                    } else {
                        // A name of 8 or more characters is kept only when it starts with "SML_",
                        // "HLK-RM04" or "Pritavo".
                        if ((name.length() >= 4) && (!Mess.substring(0,4).equals("SML_"))) {
                            if ((name.length() >= 8)  && (!name.substring(0,8).equals("HLK-RM04"))) {
                                if (((name.length() >= 7)  && (!name.substring(0,7).equals("Pritavo")))) {

                                    break;
                                }

                            }

                        }

                    }
                    ContentValues va = new ContentValues();
                    va.put("ip",address);
                    va.put("name",name);
                    va.put("mac","this is mac");

                    // The sender address is stored with setMacAddress and the name with
                    // setDeviceName.
                    DeviceInfo deviceInfo = new DeviceInfo();
                    deviceInfo.setMacAddress(address);
                    deviceInfo.setDeviceName(name);
                    deviceInfo.setSerialNumber("ip");

                    mlist.add(deviceInfo);
                    msg = new Message();
                    Bundle be = new Bundle();
                    be.putInt("video",5);
                    // The message carries the shared list itself, not just the new entry, so the
                    // handler sees every device found so far.
                    msg.obj  = mlist;
                    msg.setData(be);

                    searchDevices.videoHandler.sendMessage(msg);
                }
                break;
            case 2:
                msg = new Message();
                msg.what = 2;
                // 继续执行 case 3，重新启动监听
            case 3:

                startListener();

                break;
            default:
                break;
        }
    }

    public static void startSearch() {

        // Both are reset before the listener starts, because a flag left true by the last search
        // would end the new loop at once.
        sendCount = 0;
        isTimerStop = false;
        startListener();
        Timer t;
        // A daemon timer, so its thread does not keep the process alive.
        t = new Timer(true);

        t.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    try {
                        // A new socket is opened for each broadcast and closed right after the
                        // send.
                        multicastSocket = new MulticastSocket(2000);
                        multicastSocket.setTimeToLive(4);
                        byte[] sendBuf = ("SML_SEARCH").getBytes();



                        // The limited broadcast address reaches every host on the local network
                        // segment.
                        InetAddress  broadcast = InetAddress.getByName("255.255.255.255");
                        System.out.println(broadcast.isMulticastAddress());
                        DatagramPacket sendPacket = new DatagramPacket(sendBuf,
                                sendBuf.length, broadcast,
                                988);
                        multicastSocket.send(sendPacket);
                        //多播发送广播包

                        multicastSocket.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // This runs in finally, so failed sends count too. Sends are tried at 0,
                        // 2, 4 and 6 seconds. The fourth makes the count 4, which cancels the
                        // timer and stops the listener within about 2 more seconds.
                        sendCount++;
                        if (sendCount > 3)
                        {
                            t.cancel();
                            isTimerStop=true;
                        }
                    }

                } catch (Exception e1) {
                    e1.printStackTrace();
                }

            }

        }, 0, 2000);// 每隔2秒运行一次

    }

}
