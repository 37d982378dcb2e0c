/*
 * Exchanges data with the sensor over a TCP socket on port 8080 and copies the decoded values into
 * static fields of mainORPSimpleSensor. connectThread opens the socket, reports the result to
 * mainORPSimpleSensor.connectHandler and starts readThread. readThread polls the stream and passes
 * raw chunks to readHandler, which rebuilds frames in parseFrames and decodes each payload in
 * parseMessage. Outgoing bytes go through sendPacket, sendStatus or frameAndSend, and nothing is
 * sent while mainORPSimpleSensor.keepConnection is true. host must be set before connectThread
 * starts, and the client must be built on a thread with a Looper, because its Handlers bind to
 * that thread.
 */
package com.pritavo.mainORPSimpleSensor;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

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

public class SensorTcpClient {
	public static InetAddress address = null;
	public static int port=8080;
	public static Socket socket;
	public static OutputStream outputStream;
	public int[] values = new int[50];

	public static int[][]	pointTable	= new int[50][4];
	public static int[][]	dataTable	= new int[50][7];
	public static boolean[] sentFlags	= new boolean[50];
	public static boolean[] enabledFlags= new boolean[]{false,false,false,false};

	public static boolean connected	= false;
	public static boolean ready		= false;
	public static boolean active		= false;
	public static boolean listening 	= false;

	public String	host	= "";
	/**
	 * Holds the last three raw samples for the moving average in parseMessage; a zero first entry
	 * means the average has not been seeded yet.
	 */
	int[]	recent	= {0, 0, 0};
	public boolean closed= false;
	public static int replyCode = 0x05;
	public static PrintWriter	writer;
	public static PrintStream printStream;

	public SensorTcpClient(){

	}

	/**
	 * A Thread can start only once, so each instance connects once. A failed lookup is only
	 * printed; the Socket constructor below then fails and reports what=1.
	 */
	public Thread connectThread = new Thread() {
		@Override
		public void run() {

			AppUtils.logRunning("seningTCP_connectTCP");
			socket = new Socket();
			new InetSocketAddress(host, 8080);
			try {
				address = InetAddress.getByName(host);
			} catch (UnknownHostException e2) {
				e2.printStackTrace();
			}  

			try{
				socket = new Socket(host, 8080);
				Message m = new Message();
				m.what = 2;
				mainORPSimpleSensor.connectHandler.sendMessage(m);
				try {
					outputStream = socket.getOutputStream();
					writer = new PrintWriter(outputStream, true);
					printStream	= new PrintStream(outputStream);
					// The isAlive check keeps a running reader from being started a second time.
					if(!readThread.isAlive()) readThread.start();
					byte[] data = new byte[]{'c', 'z', 0, 0, 0, 0, 0, 0};
					sendPacket(data);
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			catch (IOException e) {
				Message m =new Message();
				Bundle b = new Bundle();
				b.putInt("type", 1);
				m.what = 1;
				m.setData(b);
				mainORPSimpleSensor.connectHandler.sendMessage(m);
				e.printStackTrace();
			}
		}
	};
	Handler sendHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {						
			super.handleMessage(msg);
			byte[] msgData=msg.getData().getByteArray("msg");
			msgData.toString();
			consumeData(msgData,msgData.length);
			parseFrames(msgData,mainORPSimpleSensor.channelIndex);
		}
	};				
	/**
	 * Polls instead of blocking: each pass reads what available() reports, posts non-empty chunks
	 * to readHandler and sleeps 200 ms. The loop stops when mainORPSimpleSensor.active becomes
	 * false. An IOException is printed and polling goes on.
	 */
	public Thread readThread = new Thread() {
		@Override
		public void run() {

			while (mainORPSimpleSensor.active) {
				try {
					InputStream inputStream 	= socket.getInputStream();
					int available 				= inputStream.available();
					byte[] b = new byte[available];
					inputStream.read(b);
					if (available>0) {
						Message	 msg = new Message();
						Bundle	 b1	 = new Bundle();
						b1.putByteArray("msg", b);
						msg.setData(b1);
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
	static public void consumeData(byte[] datas,int length) {
		String data1 = new String();
	}
	/**
	 * Builds the frame 01 FE 68, length, payload, 67 FD 02, which is the layout parseFrames reads
	 * back. The frame is written only when replyCode1 is 0x05.
	 */
	public void frameAndSend(byte[] data,int replyCode1) {
		byte[] header = new byte[]{(byte) 0x01, (byte) 0xFE, (byte) 0x68, (byte)data.length};
		byte[] footer = new byte[]{0x67, (byte) 0xFD, 0x02};
		byte[] result = new byte[header.length+data.length+3];
		System.arraycopy(header, 0, result, 0, header.length);  
		System.arraycopy(data, 0, result, header.length, data.length);             
		System.arraycopy(footer, 0, result, header.length+data.length, 3);
		if (replyCode1 == 0x05)
		{
			sendBytes(result);           
		}    
	}

	@SuppressLint("NewApi")
	public void parseMessage(byte[] bytes,int length,int replyCode) {
		System.out.println("---------new data");
		if (length < 3) {

			return;
		}
		if (bytes[0] == 0x53&&bytes[1] == 0x4B&&bytes[2] == 0x53&&bytes.length >= 28) {

				mainORPSimpleSensor.rawOffset		= bytes[8]* 100+bytes[9];
				mainORPSimpleSensor.guardA			= bytes[12]*100+bytes[13];
				mainORPSimpleSensor.relayState		= bytes[26];
				mainORPSimpleSensor.relayCount		= bytes[27];
				mainORPSimpleSensor.controlRaw		= bytes[10]* 100+bytes[11];
				mainORPSimpleSensor.maxRaw			= bytes[14] * 100+bytes[15];
				mainORPSimpleSensor.minRaw			= bytes[16] * 100+bytes[17];
				mainORPSimpleSensor.errorState		= bytes[24];

				mainORPSimpleSensor.calibrationLayout.setVisibility(View.VISIBLE);
				mainORPSimpleSensor.sendMessage(1,11);
				mainORPSimpleSensor.sendMessage(1,10);			
				System.out.println(""+mainORPSimpleSensor.maxRaw+" min"
						+ ""+mainORPSimpleSensor.minRaw+" control："+mainORPSimpleSensor.controlRaw);

		}

		if (bytes[0] == 0x53&&bytes[1] == 0x48&&bytes[2] == 0x53) {

			// A live reading is decoded only after an RDA payload has set paused. Until then each
			// reading sends an RDA request instead, so the first reading after connecting asks for
			// the table.
			if (mainORPSimpleSensor.paused==true) {
				if (bytes.length < 25) {
					return;
				}
				int sample = bytes[10]* 100+bytes[11];
				mainORPSimpleSensor.guardA		= bytes[8]* 100+bytes[9];
				mainORPSimpleSensor.rawValue	= bytes[6]* 100+bytes[7];

				mainORPSimpleSensor.relayState	= bytes[12];
				mainORPSimpleSensor.relayCount	= bytes[13];
				mainORPSimpleSensor.indexA		= bytes[14];
				mainORPSimpleSensor.indexB		= bytes[15];
				mainORPSimpleSensor.controlRaw	= bytes[16]*100+bytes[17];				
				mainORPSimpleSensor.controlDelta= bytes[18]*100+bytes[19];
				mainORPSimpleSensor.countE		= bytes[20] *100+bytes[21];
				mainORPSimpleSensor.phOffset	= bytes[22] *100+bytes[23];
				mainORPSimpleSensor.errorState	= bytes[24];

				System.out.println(""+mainORPSimpleSensor.errorState+" Sample"+sample+""
						+ ""+mainORPSimpleSensor.rawValue+""
						+ ""+mainORPSimpleSensor.guardA+""
						+ ""+mainORPSimpleSensor.phOffset+""
						+ ""+mainORPSimpleSensor.relayState+""
						+ ""+mainORPSimpleSensor.relayCount+""
						+ ""+mainORPSimpleSensor.indexA+""
						+ ""+mainORPSimpleSensor.indexB+" temp: "+mainORPSimpleSensor.controlRaw+""
						+ ""+mainORPSimpleSensor.toPh100(mainORPSimpleSensor.controlRaw)+""
						+ ""+mainORPSimpleSensor.controlDelta);


				// This is a three-sample integer moving average. After seeding with 700, a reading
				// of 703 gives (700+700+703)/3 = 701, and a reading of 706 then gives
				// (700+703+706)/3 = 703. rawValue is replaced by the average, so later readers see
				// the smoothed value.
				if (recent[0] == 0){
					recent[0] = mainORPSimpleSensor.rawValue;
					recent[1] = mainORPSimpleSensor.rawValue;
					recent[2] = mainORPSimpleSensor.rawValue;
				}else {
					recent[0] = recent[1];
					recent[1] = recent[2];
					recent[2] = mainORPSimpleSensor.rawValue;
				}
				mainORPSimpleSensor.rawValue = (recent[0]+recent[1]+recent[2])/3;
				mainORPSimpleSensor.rawOffset    = mainORPSimpleSensor.toPh100(mainORPSimpleSensor.rawValue);

				if (mainORPSimpleSensor.guardA > 10 && mainORPSimpleSensor.guardA < 1000) {
					mainORPSimpleSensor.temperatureValid = true;
				} else {
					mainORPSimpleSensor.temperatureValid = false;
				}
				mainORPSimpleSensor.temperature = mainORPSimpleSensor.computePh(mainORPSimpleSensor.guardA);

				mainORPSimpleSensor.sendMessage(1, 1);
				// ready is set by an RDA payload, so message 9 is sent once, for the first live
				// reading after each table.
				if (mainORPSimpleSensor.ready) {
					mainORPSimpleSensor.ready = false;
					mainORPSimpleSensor.sendMessage(1,9);
				}

				int td = bytes[7];
				int td1 = bytes[14];
				int  aVal17= bytes[16];
				int  aVal11 = bytes[10];

				if (bytes[12] != 0) {
					int b20 = bytes[19];
				}
			} else  {
				frameAndSend(new byte[]{'R', 'D', 'A'}, 0x05);
				return;
			}
		}
		// The calibration layout is shown only when paused changes from false to true; later RDA
		// payloads just refresh the values.
		if (bytes[0] == 0x52&&bytes[1] == 0x44&&bytes[2] == 0x41&&bytes.length >= 14) {
			if (mainORPSimpleSensor.paused==false) {
				mainORPSimpleSensor.calibrationLayout.setVisibility(View.VISIBLE);
			}      
			mainORPSimpleSensor.paused = true;
			mainORPSimpleSensor.maxRaw 					= bytes[4]*100+bytes[5];
			mainORPSimpleSensor.minRaw 					= bytes[6]*100+bytes[7];
			mainORPSimpleSensor.tickA 					= bytes[9]*100+bytes[10]; 
			mainORPSimpleSensor.tickB 					= bytes[11]*100+bytes[12]; 
			int	size 							= bytes[8];
			// The table is read only when the count is below 10 and every point is present, at
			// four bytes each from index 23. For size 3 that needs 23+12 = 35 bytes, with points
			// at 23..26, 27..30 and 31..34. Otherwise sensorMode and both arrays keep their old
			// values.
			if(size < 10 && bytes.length >= 23 + size * 4){
				mainORPSimpleSensor.sensorMode=size;
				for(int i = 0; i < mainORPSimpleSensor.sensorMode; i++)
				{
					mainORPSimpleSensor.referenceRaw[i]	= bytes[23 + i*4]*100+bytes[24 + i*4];
					mainORPSimpleSensor.calibrationRaw[i]= bytes[25 + i*4]*100+bytes[26 + i*4];

				}
			}
			System.out.println(""+bytes[13]+"="+mainORPSimpleSensor.calibrationRaw[0]
					+"=="+mainORPSimpleSensor.calibrationRaw[1]+"=="+mainORPSimpleSensor.calibrationRaw[2]
					+"--"); 

			mainORPSimpleSensor.ready = true;
		}

	}
	/**
	 * Sends max, min, control and the point table as a WDA frame, the reverse of the RDA decoding:
	 * each value is split into value/100 and value%100.
	 */
	public static void sendStatus() { 
		if(mainORPSimpleSensor.keepConnection){
        	return;
        }
		// The frame has 20 fixed bytes plus four per point, and bytes 12..17 stay zero. With
		// sensorMode 2 this gives 28 data bytes, a length byte of 31 and a 39-byte frame.
		int dataSize = 20 + mainORPSimpleSensor.sensorMode * 4;			
		byte[] data = new byte[dataSize];
		data[0]			= (byte)0x00;
		data[1]			= (byte)(mainORPSimpleSensor.maxRaw /100);
		data[2]			= (byte)(mainORPSimpleSensor.maxRaw %100);
		data[3]			= (byte)(mainORPSimpleSensor.minRaw /100);
		data[4]			= (byte)(mainORPSimpleSensor.minRaw  %100);
		data[5]			= (byte)(mainORPSimpleSensor.sensorMode);
		data[6]			= (byte)0x00;
		data[7]			= (byte)0x00;
		data[8]			= (byte)0x00;
		data[9]			= (byte)0x00;
		data[10]		= (byte)0x00;
		data[11]		= (byte)0x00;
		data[18]		= (byte)(mainORPSimpleSensor.controlRaw/100);
		data[19]		= (byte)(mainORPSimpleSensor.controlRaw%100);		

		for(int i = 0; i < mainORPSimpleSensor.sensorMode; i++)
		{
			data[20 + i*4]	    = (byte)(mainORPSimpleSensor.referenceRaw[i]  / 100);
			data[21 + i*4]		= (byte)(mainORPSimpleSensor.referenceRaw[i]  %100);						
			data[22 + i*4]	    = (byte)(mainORPSimpleSensor.calibrationRaw[i]/100);
			data[23 + i*4]		= (byte)(mainORPSimpleSensor.calibrationRaw[i]%100);
		}
		// A 45 byte comes before the 01 FE 68 marker. The length byte counts the three letters W,
		// D, A plus the data.
		byte[] header = new byte[]{45, 1, (byte) 0xFE, 0x68, (byte) (3 + dataSize), 'W', 'D', 'A'};
		byte[] footer = new byte[]{0x67, (byte) 0xFD, 0x02};
		byte[] result = new byte[8+dataSize+3];
		System.arraycopy(header, 0, result, 0, 8);  
		System.arraycopy(data,   0, result, 8, dataSize);
		System.arraycopy(footer, 0, result, 8+dataSize, 3);

		sendBytes(result);    
	}

	/**
	 * Each call writes on a new thread, so the caller returns before the write happens;
	 * printStream must already have been set up by connectThread.
	 */
	static public void sendBytes(final byte[] data) { 
		if(mainORPSimpleSensor.keepConnection){
        	return;
        }
			Thread sendthread = new Thread(new Runnable() { 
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

			sendthread.start();
	} 

	/**
	 * Sends 20 bytes: 45, '{', eight bytes, 58, the same eight bytes again, and '}'. Only an input
	 * of exactly eight bytes is copied, into positions 2..9 and 11..18. Any other length sends
	 * both slots as zeros.
	 */
	static public void sendPacket(final byte[] byte_data){
		if(mainORPSimpleSensor.keepConnection){
        	return;
        }
			byte[] sendData=new byte[]{45, '{', 0, 0, 0, 0, 0, 0, 0, 0, 58, 0, 0, 0, 0, 0, 0, 0, 0, '}'};

			if(byte_data.length==8 ){			
				for(int i=0;i<8;i++){
					sendData[i+2]=byte_data[i];
					sendData[i+3+8]=byte_data[i];				
				}

			}
			String str = new String(sendData);

			System.out.println(""+toHex(sendData));
			Thread sendthread = new Thread(new Runnable() { 
				@Override 
				public void run() {
					try {
						printStream.write(sendData);
						printStream.flush();
					} catch (IOException e) { 
						e.printStackTrace(); 
					} 
				} 
			}); 
			sendthread.start();
	} 
	/**
	 * Produces lowercase hex with two digits per byte, so -1 gives ff and 5 gives 05; null or
	 * empty input returns null.
	 */
	public static String toHex(byte[] bytes) {
		StringBuilder ret = new StringBuilder("");
		if (bytes != null && bytes.length > 0) {
			for (int i = 0; i < bytes.length; i++) {
				String hex = Integer.toHexString(bytes[i] & 0xFF);
				if (hex.length() < 2) {
					ret.append(0);
				}
				ret.append(hex);
			}
			return ret.toString();
		}
		return null;
	}
	// the start of a frame that the last read cut off, put before the next read's bytes
	private byte[] pending = new byte[0];

	// Looks for each frame (01 FE 68, length, payload) and parses its payload.
	public void parseFrames(byte[] data, int size) {
		data = StreamUtils.concat(pending, data);
		pending = new byte[0];
		if (data.length < 3) {
			return;
		}
		for (int i = 0; i < data.length - 2; i++) {
			if (data[i + 0] == 0x01 && data[i + 1] == (byte) 0xfe
					&& data[i + 2] == 0x68) {
				if (data.length - i < 3 + 1) {
					pending = Arrays.copyOfRange(data, i, data.length);
					return;
				}
				// A full frame needs four header bytes plus the payload, and the footer is not
				// checked. After parsing, i moves by length+3 and the loop adds one more. So for
				// length 5 at i=0, scanning resumes at 9, just past the payload.
				if (data.length - i >= ((data[i + 3] & 0x00ff) + 4)) {
					byte[] bytes = new byte[data[i + 3] & 0x00ff];
					for (int j = 0; j < (data[i + 3] & 0x00ff); j++) {
						bytes[j] = data[i + 4 + j];
					}
					parseMessage(bytes, bytes.length, size);
					i += bytes.length + 3;
				} else {
					pending = Arrays.copyOfRange(data, i, data.length);
					break;
				}
			}
		}  
	}

	/**
	 * This runs on the creating thread's Looper, so parseMessage and the view changes it makes run
	 * there, one chunk at a time.
	 */
	Handler	readHandler= new Handler() {
		@Override
		public void handleMessage(Message msg) {
			replyCode = 5;
			super.handleMessage(msg);
			byte[] b = msg.getData().getByteArray("msg");
			b.toString();
			consumeData(b,b.length);
			parseFrames(b,mainORPSimpleSensor.channelIndex);

		}
	};

}
