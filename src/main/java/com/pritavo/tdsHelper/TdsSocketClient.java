/*
 * Keeps one TCP link to the device and moves bytes both ways through static streams shared by
 * every instance. connectThread opens the socket, reports the result to tdsHelper.eventHandler,
 * builds the write streams, starts readThread and sends a framed handshake followed by a command.
 * readThread polls the input and posts each chunk to receiveHandler, which runs parseFrames on the
 * Handler's thread. parseFrames rejoins frames split across reads and passes each payload to
 * handleResponse. Writes go through sendAsync or sendCommand, each on its own short thread, so
 * printStream must already be set by connectThread.
 */
package com.pritavo.tdsHelper;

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
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import app.dosing.AppUtils;
import app.device.StreamUtils;

public class TdsSocketClient {
	public static int resetCounter=5 ;
	public static Socket socket = null;
	public static PrintWriter socketWriter = null;
    /**
     * Set in connectThread once the socket is open; sendAsync and sendCommand both write through
     * it.
     */
    public static PrintStream printStream = null;
    public static OutputStream outputStream = null;

    public int[] valueBuffer = new int[50];
	public static boolean[] activeFlags  = new boolean[50];
    public static int[][] frameFields4 = new int[50][4];
    public static int[][] frameFields7 = new int[50][7];
	             
	public static InetAddress serverAddress = null;

	
	public static int serverPort = 8080;
	public static boolean rxResetFlag = false; 
    public static boolean hasPendingRequest=false; 
    public static boolean isLoggedIn=false; 
    public static boolean isReady=false; 
    /**
     * Must be set before connectThread starts, since run resolves this name and connects to it.
     */
    public String host="";//ip		
	public static boolean []statusFlags={false,false,false,false};
	public static void scanMarkers(byte[] Event_Sts, int dataLength) {
		String cmdString=new String();
		             
        for (int i = 0; i < dataLength; i++){
        	if (Event_Sts[i]=='{' && i + 1 < dataLength){
        		i++;
        		if (Event_Sts[i]=='t'){
        			i++;
        			}
        		}
        	}
        }
    /**
     * Writes the bytes unchanged on a new thread per call, so the caller never waits on the
     * socket; two calls run on separate threads, so call order alone does not fix write order.
     * Does nothing once tdsHelper.exiting is set.
     */
    public static void sendAsync(byte[] d) {
    	if (tdsHelper.exiting) {
			return;
		}    	
    	Runnable tReSend = new Runnable() {
    		@Override
    		public void run(){    			
    			try {
    				printStream.write(d);
    				printStream.flush();    				
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
        	}    	
    	};
     	new Thread(tReSend).start();    	
     }
  
	public static void sendCommand(byte[] d) {
		
		if (tdsHelper.exiting){
			return;
		}
		 
		// Fixed 20-byte layout: two lead bytes, an 8-byte slot at indexes 2–9, a separator at 10,
		// a second copy of the slot at 11–18 and a closing byte at 19.
		byte[] tcpSend = {0x2d, 0x7b, 0, 0, 0, 0, 0, 0, 0, 0, 0x3a, 0, 0, 0, 0, 0, 0, 0, 0, 0x7d};
		// Only an 8-byte payload is copied; any other length leaves both slots zero. Example:
		// {'R','s',0,0,0,0,0,0} puts 'R','s' at indexes 2–3 and 11–12.
		if (d.length==8){
			for (int i=0; i < 8; i++){
				tcpSend[i+2] = d[i];
				tcpSend[i+11] = d[i];
			}	 
		}
		
		
		String str = new String(tcpSend);
		System.out.println(toHex(tcpSend));
		Runnable tReSend = new Runnable() {
    		@Override
    		public void run(){    			
    			try {
    				printStream.write(tcpSend);
    				printStream.flush();    				
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
        	}    	
    	};
     	new Thread(tReSend).start();    	
		    	
     }   	
	         
	/**
	 * Masks each byte with 0xFF so negative bytes print as 80–ff, and pads to two lowercase
	 * digits; for example {0x0A,(byte)0xFF} gives "0aff". Null or empty input returns null.
	 */
	public static String toHex(byte[] buf) {
		int len;
		String figures = "";
		StringBuilder hex = new StringBuilder("");
		if (buf == null) {
			return null;
		} else if (buf.length <= 0) {
			return null;
		} else {
			for (int i = 0; i < buf.length; i++) {
				figures = Integer.toHexString(buf[i] & 0xFF);
				len = figures.length();
				if (len < 2) {
					hex.append(0);
				}
				hex.append(figures);
			}
		}
		return hex.toString();		                              
	}
      
    int[] counters = {0,0,0};

    public boolean connecting=false;
	
	/**
	 * Connects to host on port 8080, written literally here; success posts what=2, and failure
	 * posts what=1 with "type" 1 to tdsHelper.eventHandler before any stream exists.
	 */
	public Thread connectThread=new Thread(){
		public void run(){
			AppUtils.logRunning("seningTCP_connectTCP");
			socket = new Socket();
			SocketAddress socketAddr = new InetSocketAddress(TdsSocketClient.this.host, 8080);
			try {
				serverAddress = InetAddress.getByName(TdsSocketClient.this.host);
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			}
			try{				
				socket = new Socket(TdsSocketClient.this.host,8080);
				Message msg = new Message();
				msg.what = 2;
				tdsHelper.eventHandler.sendMessage(msg);
				try {
					TdsSocketClient.outputStream = socket.getOutputStream();
					socketWriter=new PrintWriter(outputStream,true);
					printStream=new PrintStream(outputStream);
					 
					// The isAlive check keeps a reconnect from starting the reader a second time
					// while it runs.
					if (!readThread.isAlive()) {
						readThread.start();
					}
					// The first message goes out framed (mode 5 sends through sendAsync); after a
					// 200 ms pause a second one goes out in sendCommand's 20-byte layout.
					byte[] msg2 = {0x43, 0x48, 0x4b, 0x53, 0x00};
					sendFrame(msg2,5);
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}


					byte[] msgSend = new byte[]{0x63, 0x7a, 0, 0, 0, 0, 0, 0};
					sendCommand(msgSend);
				} 
				catch (IOException e) {
					e.printStackTrace();
				}			
			} catch (IOException e){				
				Message msg =new Message();
				Bundle data = new Bundle();				          
				data.putInt("type", 1);
				msg.what = 1 ;
				msg.setData(data);
				tdsHelper.eventHandler.sendMessage(msg);
				e.printStackTrace();
			}			
		}
	};
	

	Handler frameHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);	
			Bundle rcvMessage = msg.getData();
			byte[] msg2 = rcvMessage.getByteArray("msg");            
			String ftxt=msg2.toString();
			scanMarkers (msg2, msg2.length);
			 
			parseFrames(msg2,tdsHelper.mode);
		}
		
	};
	/**
	 * Polls instead of blocking: available() sizes the buffer, so a poll with nothing waiting
	 * reads zero bytes and posts nothing. The loop ends once tdsHelper.connected is false, checked
	 * every 200 ms.
	 */
	public Thread readThread = new Thread(){
		public void run(){
			while (tdsHelper.connected){				
				
				try{
					InputStream inStream = socket.getInputStream();
					int count = inStream.available();
					byte[]  bytes = new byte[count];
					inStream.read(bytes);
					          
					byte[] msg2 = bytes;
					if (count>0) {
						Message msg =new Message();
						Bundle data = new Bundle();				          
						data.putByteArray("msg", msg2);
						msg.setData(data);								
						receiveHandler.sendMessage(msg);
					}
				} catch (IOException e){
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
	 * Created with no Looper argument, so it binds to the thread that builds this object and
	 * handleMessage runs there; the client must be built on a thread with a Looper, such as the
	 * main thread.
	 */
	Handler receiveHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			resetCounter=5;
			
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			byte[] msg2 = bundle.getByteArray("msg");
			String ftxt=msg2.toString();
			scanMarkers (msg2, msg2.length);
			 
			parseFrames(msg2,tdsHelper.mode);
		}                
	};

	// Wraps the payload in a 0x01 0xFE 0x68 <length> frame
	public void sendFrame(byte[] databuf, int mode){
		// The length goes in one byte and parseFrames reads it back unsigned, 0–255. Example: a
		// 5-byte payload makes a 12-byte frame of 4 head bytes, the payload and the trailer 0x67
		// 0xFD 0x02.
		byte[] head ={(byte)0x1,(byte)0xFE,(byte)0x68,(byte)databuf.length};		 
		byte[] trail = {0x67, (byte) 0xFD, 0x02};
		byte[] msgData = new byte[4 + databuf.length + 3];
		          
		System.arraycopy(head, 0, msgData, 0, 4);			
		System.arraycopy(databuf, 0, msgData, 0 + 4, databuf.length);
		System.arraycopy(trail, 0, msgData, 0 + 4 + databuf.length, 3);
		          
		// Only mode 5 sends; any other mode builds the frame and drops it.
		switch (mode){
		case 5://TCP
			sendAsync(msgData);				
			break;
		}                  
	}	
	 
	@SuppressLint("NewApi")
	public void handleResponse(byte[] bData, int dataLen, int mode)  {
		System.out.println("---------new data");

		// Shorter payloads cannot hold a three-byte tag and are ignored.
		if (dataLen < 3) {
			return ;
		}
		        
		// "SYT" status frame: values are sent as base-100 digit groups
		if ((bData[0]=='S')&&(bData[1]=='Y')&&(bData[2]=='T')&&(dataLen > 41)&&(bData.length > 41)){	
			System.out.println("");

			tdsHelper.reservedByte1 = bData[5];
			tdsHelper.reservedByte2 = bData[6];
			tdsHelper.reservedByte3 = bData[7];
			tdsHelper.reservedByte4 = bData[8];

			// Example: bytes 9–11 of 1, 23, 45 give endCount 12345; two-byte fields such as valueA
			// follow the same rule, so 3 and 7 give 307. Bytes 3–4 and 23–35 are not read.
			tdsHelper.endCount = bData[9] * 10000 + bData[10] * 100 + bData[11];
			tdsHelper.startCount = bData[12] * 10000 + bData[13] * 100 + bData[14];
			tdsHelper.spare1 = bData[15] * 100 + bData[16];
			tdsHelper.valueB = bData[17] * 100 + bData[18];
			tdsHelper.valueC = bData[19] * 100 + bData[20];
			tdsHelper.valueA = bData[21] * 100 + bData[22];
			tdsHelper.setpointA = bData[36] * 100 + bData[37];
			tdsHelper.setpointB = bData[38] * 100 + bData[39];
			tdsHelper.setpointC = bData[40] * 100 + bData[41];
			tdsHelper.sendToUi(1,1);

			// After the UI is told, the device is sent a '_' command in sendCommand's layout.
			sendCommand(new byte[]{'_', 0, 0, 0, 0, 0, 0, 0});

		}

		if ((bData[0]=='R')&&(bData[1]=='D')){
			byte subType = bData[2];
		}
		
	}
	            
	// the start of a frame that the last read cut off, put before the next read's bytes
	private byte[] pending = new byte[0];

	// Finds each 0x01 0xFE 0x68 <length> frame and hands its payload on
	public void parseFrames(byte[] bData, int method) {
		// Bytes held back by the previous call go first, so a frame split across two reads is
		// rebuilt whole.
		bData = StreamUtils.concat(pending, bData);
		pending = new byte[0];
		                           		       
		if (bData.length < 3) {
			return;
		}
		int i, j;


		for (i = 0; i < bData.length - 2; i++) {
			if ((bData[i] ==(byte)0x01) && (bData[i + 1] ==(byte)0xFE) &&(bData[i + 2] ==(byte)0x68) ) {
				// If the length byte or the full payload has not arrived yet, everything from the
				// header on is kept in pending for the next call and the scan stops.
				if ((bData.length - i) < 4 || (bData.length - i) < (4 + (bData[i+3]&0xFF))) {
					pending = Arrays.copyOfRange(bData, i, bData.length);
					break;
				}
				byte[] msg = new byte[bData[i+3]&0xFF];
				for (j = 0; j < (bData[i+3]&0xFF); j++) {
					msg[j] = bData[i + j+4];
				}
				
						 
				handleResponse(msg, msg.length, method);
				
				// With the loop's i++ this moves i to i + 4 + length, the first byte after the
				// payload; the three trailer bytes are then scanned as ordinary bytes, not
				// checked. Example: 01 FE 68 03 a b c at i=0 leads to i=7.
				i += msg.length + 3;
			}
		}
	}
}
