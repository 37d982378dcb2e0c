/*
 * Keeps one TCP link to the dosing device and translates between its byte protocol and the shared
 * state in homeDiding, timerActivity and listActivity. connectThread opens the socket, sets up the
 * static printStream, starts readThread, and then sends an empty frame followed by the init
 * commands. readThread reads the socket and posts each chunk to readHandler. readHandler runs
 * parseCommands for '{'-prefixed commands, then findFrame, which rebuilds 0x01 0xFE 'h'
 * length-prefixed frames across reads and hands each payload to handlePacket. Outgoing frames come
 * from sendPacket, sendTable, sendStatus and sendFrame, and each one is written on a newly started
 * thread.
 */
package com.pritavo.homeDiding;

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
import java.util.Arrays;

import app.dosing.AppUtils;
import app.device.StreamUtils;

public class DeviceConnection{
	/**
	 * Static and shared by all instances; connectThread assigns it and readThread reads from it.
	 */
	public static Socket socket;
	public static OutputStream outputStream;
	public static PrintWriter writer;
	/**
	 * Every outgoing write goes through this stream. It stays null until connectThread has the
	 * socket's output stream, so sends must follow a successful connect.
	 */
	public static PrintStream printStream;
	
	public static boolean[] flags = new boolean[50];
	
	public int[] values = new int[50];
	public boolean sending = false;
	public int[] counters = {0,0,0,0};
	public static int[][] rows4 = new int[50][4];
	public static int[][] rows7 = new int[50][7];
	public static InetAddress address = null;
	public static String host = "";
	public static int port = 8080;
	public static int state = 5;
	
	public static boolean ready = false;
	public static boolean paused = false;
	public static boolean enabled = false;
	public static boolean active = false;
	public static boolean[] channelEnabled = {false,false,false,false};
	/**
	 * Scans for '{' plus a command letter and copies the fixed-size argument bytes that follow
	 * into homeDiding or listActivity fields, masking each byte with 0xff to get 0–255. If a
	 * command's arguments would run past length, the method returns and the rest of the buffer is
	 * dropped, not kept for the next read. Example: '{','S',10,20,30,40 sets channelWholeParts to
	 * 10, 20, 30, 40 and refreshes the channel values.
	 */
	public static void parseCommands(byte[] buffer,int length){
		String message = new String();
		for (int i = 0;i < length;i++) {
			// commands start with '{' followed by a command letter
			if (buffer[i] == '{') {
				if (i + 1 >= length) return;
				// The letter byte is consumed here. Each case reads its arguments with ++i, and
				// continue resumes the outer loop, whose own i++ steps past the last byte read.
				switch (buffer[++i]) {
				case 'm':
					if (i + 1 >= length) return;
					// A sub-byte of 0–3 picks the channel; any other value stores nothing but
					// still advances.
					switch (buffer[++i]) {
					case 0:
						if (i + 2 >= length) return;
						homeDiding.channelMlWhole[0] = buffer[++i] & 0xff;
						homeDiding.channelMlFraction[0] = buffer[++i] & 0xff;
						break;
					case 1:
						if (i + 2 >= length) return;
						homeDiding.channelMlWhole[1] = buffer[++i] & 0xff;
						homeDiding.channelMlFraction[1] = buffer[++i] & 0xff;
						break;
					case 2:
						if (i + 2 >= length) return;
						homeDiding.channelMlWhole[2] = buffer[++i] & 0xff;
						homeDiding.channelMlFraction[2] = buffer[++i] & 0xff;
						break;
					case 3:
						if (i + 2 >= length) return;
						homeDiding.channelMlWhole[3] = buffer[++i] & 0xff;
						homeDiding.channelMlFraction[3] = buffer[++i] & 0xff;
						break;
					default:
						break;
					}
					// One more byte is skipped after the two values, whatever the channel byte
					// was.
					i++;
					continue;
				case 's':
					if (i + 4 >= length) return;
					homeDiding.channelFractionParts[0] = buffer[++i] & 0xff;
					homeDiding.channelFractionParts[1] = buffer[++i] & 0xff;
					homeDiding.channelFractionParts[2] = buffer[++i] & 0xff;
					homeDiding.channelFractionParts[3] = buffer[++i] & 0xff;
					homeDiding.refreshChannelValues();
					continue;
				case 'l':
					if (i + 2 >= length) return;
					listActivity.spareIntOne = buffer[++i] & 0xff;
					listActivity.spareIntTwo = buffer[++i] & 0xff;
					i++;
					continue;
				case 'w':
					if (i + 5 >= length) return;
					// One byte after the letter is skipped before the four offsets are read.
					i++;
					System.out.println("");
					homeDiding.channelOffsets[0] = buffer[++i] & 0xff;
					homeDiding.channelOffsets[1] = buffer[++i] & 0xff;
					homeDiding.channelOffsets[2] = buffer[++i] & 0xff;
					homeDiding.channelOffsets[3] = buffer[++i] & 0xff;
					
					// The time labels are refreshed only while pendingSetup is set.
					if(homeDiding.pendingSetup)
						timerActivity.refreshTimeLabels();
					continue;
					
				case 'z':
					if (i + 4 >= length) return;
					homeDiding.switchStates[0] = buffer[++i] & 0xff;
					homeDiding.switchStates[1] = buffer[++i] & 0xff;
					homeDiding.switchStates[2] = buffer[++i] & 0xff;
					homeDiding.switchStates[3] = buffer[++i] & 0xff;
					homeDiding.syncSwitches();
					continue;
				case 'S':
					if (i + 4 >= length) return;
					homeDiding.channelWholeParts[0] = buffer[++i] & 0xff;
					homeDiding.channelWholeParts[1] = buffer[++i] & 0xff;
					homeDiding.channelWholeParts[2] = buffer[++i] & 0xff;
					homeDiding.channelWholeParts[3] = buffer[++i] & 0xff;
					homeDiding.refreshChannelValues();
					continue;

					
				case 't':
					++i;
					// While a mode change is in flight, the reply is ignored: the calling thread
					// sleeps 300 ms, clears modeChanged and drops the rest of this buffer.
					if(homeDiding.modeChanged){
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						homeDiding.modeChanged = false;
						return;
					}
					if (i + 3 >= length) return;
					// Both values are stored as signed bytes and combined as first*60+second
					// before formatting; 2 and 30 give 150.
					homeDiding.pairValues[0] = buffer[i];
					homeDiding.pairValues[1] = buffer[++i];
					homeDiding.setupButton.setText(""+AppUtils.formatDuration(homeDiding.pairValues[0]*60+homeDiding.pairValues[1]));
					i++;
					// After one skipped byte, the next byte is the mode, and restoreMode runs only
					// when it differs from the current mode.
					if (homeDiding.mode != (buffer[++i] & 0xff)) {
						homeDiding.mode = buffer[i] & 0xff;
						homeDiding.restoreMode();
					}

					continue;
				// 'e' and 'D' carry one byte that is skipped without being read.
				case 'e':
				case 'D':
					i++;
					continue;
				default:
					continue;
				}
			}

		}
	}
	/**
	 * Writes the whole buffer on a newly started thread, so the caller returns before the bytes go
	 * out. An IOException is only printed.
	 */
	public static void sendAsync(final byte[] buff){

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					printStream.write(buff);
					printStream.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	};



	
	
	/**
	 * Wraps packet as 0x01 0xFE 'h', a one-byte length, the payload and the trailer 0x67 0xFD
	 * 0x02, the same header findFrame looks for. Nothing is sent unless writedState is 5. An empty
	 * packet gives the seven bytes 01 FE 68 00 67 FD 02.
	 */
	public void sendPacket(byte[] packet,int writedState) {
		byte[] preamble = new byte[]{(byte)0x01,(byte)0xfe,'h',(byte)packet.length};
		byte[] packetOne = new byte[]{0x67, (byte) 0xfd, 0x02};
		byte[] frame = new byte[packet.length + preamble.length + 3];
		System.arraycopy(preamble, 0, frame, 0, preamble.length);
		System.arraycopy(packet, 0, frame, preamble.length, packet.length);
		System.arraycopy(packetOne, 0, frame, preamble.length+packet.length, 3);
		if (writedState == 5) {
			sendAsync(frame);
		}
	}

	public void sendTable(){

		// The payload is four 25-byte blocks, each a device index 0–3 followed by column device+1
		// of timerBytes rows 0–23.
		byte[] packet = new byte[100];
		for (byte device = 0;device < 4;device++){
			packet[device*25] = device;
			for (byte cell = 0;cell < 24;cell++){
				packet[(device*25) + cell + 1] = timerActivity.timerBytes[cell][device+1];
			}
		}

		// A leading 0x2d, then the 0x01 0xFE 'h' header with length 103, which is 'SDT' plus the
		// 100 table bytes.
		byte[] preamble = new byte[]{0x2d, 0x01, (byte) 0xfe, 0x68, 103, 'S', 'D', 'T'};
		byte[] tail = new byte[]{0x67, (byte) 0xfd, 0x02};
		byte[] frame = new byte[packet.length + 8 + 3];
		System.arraycopy(preamble,0,frame,0,8);
		System.arraycopy(packet,0,frame,8,packet.length);
		// Offset 108 is 8 preamble bytes plus 100 payload bytes.
		System.arraycopy(tail,0,frame,108,3);
		sendAsync(frame);
	};

	public void sendStatus(){
		byte[] packet = new byte[12];

		// Each channel total is split by 250 into a quotient and a remainder so that each fits one
		// byte; 600 gives 2 and 100. handlePacket's 'DVL' case rebuilds this as 2*250+100.
		int ch1Integer = homeDiding.ch1Integer / 250;
		int ch2Integer = (homeDiding.ch2Integer / 250);
		int ch3Integer = (homeDiding.ch3Integer / 250);
		int ch4Integer = (homeDiding.ch4Integer / 250);
		int ch1Fraction = (homeDiding.ch1Integer % 250);
		int ch2Fraction = ((homeDiding.ch2Integer % 250));
		int ch3Fraction = ((homeDiding.ch3Integer % 250));
		int ch4Fraction = ((homeDiding.ch4Integer % 250));

		packet[0] = (byte) ch1Integer;
		packet[1] = (byte) ch2Integer;
		packet[2] = (byte) ch3Integer;
		packet[3] = (byte) ch4Integer;

		packet[4] = (byte) ch1Fraction;
		packet[5] = (byte) ch2Fraction;
		packet[6] = (byte) ch3Fraction;
		packet[7] = (byte) ch4Fraction;

		packet[8] = (byte) homeDiding.ch1Fraction;
		packet[9] = (byte) homeDiding.ch2Fraction;
		packet[10] = (byte) homeDiding.ch3Fraction;
		packet[11] = (byte) homeDiding.ch4Fraction;

		// Length 15 is 'DVL' plus the 12 value bytes, and the tail starts at 8+12 = 20.
		byte[] preamble = new byte[]{0x2d, 0x01, (byte) 0xfe, 0x68, 15, 'D', 'V', 'L'};
		byte[] tail = new byte[]{0x67, (byte) 0xfd, 0x02};
		byte[] frame = new byte[8 + packet.length + 3];
		System.arraycopy(preamble,0,frame,0,8);
		System.arraycopy(packet,0,frame,8,packet.length);
		System.arraycopy(tail,0,frame,20,3);
		sendAsync(frame);
	};

	/**
	 * Builds a fixed 20-byte frame: 0x2d, '{', eight bytes, ':', the same eight bytes, '}'. It
	 * writes the frame on a new thread. If the argument is not exactly 8 bytes, both copies stay
	 * zero and the frame is still sent.
	 */
	public static void sendFrame(byte[] packetUnOne){
		byte[] packet = new byte[]{0x2d, 0x7b, 0, 0, 0, 0, 0, 0, 0, 0, 0x3a, 0, 0, 0, 0, 0, 0, 0, 0, 0x7d};
		if(packetUnOne.length == 8)
			for (int i = 0;i < 8;i++){
				packet[i+2] = packetUnOne[i];
				packet[i+11] = packetUnOne[i];
			}
		String message = new String(packet);
		new Thread(new Runnable() {
			@Override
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
	 * Receives one frame payload from findFrame; its first three bytes name the record. 'SDT'
	 * needs at least 107 bytes: 3 name bytes, four 25-byte timer blocks and four channel state
	 * bytes. 'DVL' needs at least 15 bytes.
	 */
	public void handlePacket(byte[] packet,int length,int bytesReceived) {
		if (length < 3) return;
		switch (packet[0]) {
		
		case 'S':{
			if(packet[1] == 'D' && packet[2] == 'T' && length > 106 && packet.length > 106){
				// The block indexes 0–3 at offsets 3, 28, 53 and 78 must all match before any
				// timer value is taken.
				if(packet[3] == 0 && packet[3+25] == 1 && packet[3+25*2] == 2 && packet[3+25*3] == 3){
					for(int g = 0;g < 4;g++){
						for(int r = 0;r < 24;r++){
							timerActivity.timerValues[r][g+1] = (packet[3 + r+1 + g*25]);
							System.out.print(""+timerActivity.timerValues[r][g+1]);
						}
					}

					homeDiding.channelStates[0] = packet[103] & 0xff;
					homeDiding.channelStates[1] = packet[104] & 0xff;
					homeDiding.channelStates[2] = packet[105] & 0xff;
					homeDiding.channelStates[3] = packet[106] & 0xff;

					// Views are touched only while pendingSetup is set. A pending upload is then
					// confirmed to timerActivity with a 'timersaved' message, and the flag is
					// cleared so this fires once.
					if(homeDiding.pendingSetup){
						timerActivity.timerAdapter.notifyDataSetChanged();
						timerActivity.count11View.setText(""+packet[103]);
						timerActivity.count22View.setText(""+packet[104]);
						timerActivity.count33View.setText(""+packet[105]);
						timerActivity.count44View.setText(""+packet[106]);
						if(timerActivity.uploadPending){
							Message sendMessage = new Message();
							Bundle sendBundle = new Bundle();
							sendBundle.putInt("timersaved", 1);
							sendMessage.setData(sendBundle);
							timerActivity.messageHandler.sendMessage(sendMessage);
							timerActivity.uploadPending = false;
						}
					}
				}
			}
		}break;


		case 'D':{
			if(packet[1] == 'V' && packet[2] == 'L' && length > 14 && packet.length > 14){
				System.out.println(""+ Arrays.toString(packet));
				// Reverses sendStatus' split as quotient byte times 250 plus remainder byte; 2 and
				// 100 give 600.
				homeDiding.channelWholeParts[0] = ((packet[3] & 0xff) * 250) + (packet[7] & 0xff);
				homeDiding.channelWholeParts[1] = ((packet[4] & 0xff) * 250) + (packet[8] & 0xff);
				homeDiding.channelWholeParts[2] = ((packet[5] & 0xff) * 250) + (packet[9] & 0xff);
				homeDiding.channelWholeParts[3] = ((packet[6] & 0xff) * 250) + (packet[10] & 0xff);
				homeDiding.channelFractionParts[0] = packet[11] & 0xff;
				homeDiding.channelFractionParts[1] = packet[12] & 0xff;
				homeDiding.channelFractionParts[2] = packet[13] & 0xff;
				homeDiding.channelFractionParts[3] = packet[14] & 0xff;
				homeDiding.refreshChannelValues();
			}
		}break;
		}
	}
	// the start of a frame that the last read cut off, put before the next read's bytes
	private byte[] pending = new byte[0];

	/**
	 * Prepends the bytes left from the last call, then scans for headers. A frame is 4 header
	 * bytes plus the length held in byte 3; if the buffer ends before that, everything from the
	 * header on goes into pending and scanning stops. Example: a header with length 15 and only 10
	 * bytes after it is held until the next read completes it.
	 */
	public void findFrame(byte[] buffer, int length) {
		buffer = StreamUtils.concat(pending, buffer);
		pending = new byte[0];
		if (buffer.length < 3) return;
		for (int i = 0;i < buffer.length-2;i++) {
			// a frame starts with 0x01 0xFE 'h' followed by the payload length
			if (buffer[i] == (byte)0x01
				&&
				buffer[i+1] == (byte)0xfe
				&&
				buffer[i+2] == 'h') {
				
				if (buffer.length-i < 4 || buffer.length-i < 4+(buffer[i+3]&0xff)) {
					pending = Arrays.copyOfRange(buffer, i, buffer.length);
					return;
				}
				byte[] frame = new byte[buffer[i+3]&0xff];
				for (int k = 0;k < (buffer[i+3]&0xff);k++) {
					frame[k] = buffer[i+k+4];
				}
				handlePacket(frame, (buffer[i+3]&0xff), length);
				// Skips the header and payload so that the loop's i++ lands on the first byte
				// after the payload.
				i += frame.length + 3;
			}
		}
	}
	
	/**
	 * A Thread can only be started once, so this runs once per instance. It connects to host on
	 * port 8080 with a 500 ms timeout. On failure it posts what=1 with type 1 to
	 * homeDiding.messageHandler and stops; on success it posts what=2 before setting up the
	 * streams.
	 */
	public Thread connectThread = new Thread() {
		public void run() {
			socket = new Socket();
			InetSocketAddress address = new InetSocketAddress(host,8080);
			try {
				socket.connect(address, 500);
			} catch (IOException e1) {
				Message message = new Message();
				Bundle b = new Bundle();
				b.putInt("type", 1);
				message.what = 1;
				message.setData(b);
				homeDiding.messageHandler.sendMessage(message);
				e1.printStackTrace();
				return;
			}
			
			Message message = new Message();
			message.what = 2;
			homeDiding.messageHandler.sendMessage(message);
			
			try {
				System.out.println("");
				outputStream = socket.getOutputStream();
				writer = new PrintWriter(outputStream,true);
				printStream = new PrintStream(outputStream);
				// readThread starts only after the connect succeeds, because it reads the socket's
				// input stream.
				if (!readThread.isAlive())
					readThread.start();
				byte[] packet = {};
				// An empty-payload frame goes out first, then the init commands after a 100 ms
				// pause.
				sendPacket(packet,5);
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				homeDiding.sendInitCommands();
				
				homeDiding.resumeCheck = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	};
	
	/**
	 * Follows the same path as readHandler but does not reset state. Both handlers bind to the
	 * looper of the thread that constructs this object.
	 */
	Handler dataHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (!homeDiding.ready) return;
			super.handleMessage(msg);
			Bundle b = msg.getData();
			byte[] buffer = b.getByteArray("msg");
			String sb = buffer.toString();
			DeviceConnection.parseCommands(buffer,buffer.length);
			// Each chunk goes to both parsers, so the bytes of a framed record are also scanned
			// for '{' commands.
			findFrame(buffer,homeDiding.pollCount);
		};
	};

	Handler readHandler = new Handler() {
		public void handleMessage(android.os.Message message) {
			// state is reset to 5 on every message, even when homeDiding is not ready and the data
			// is dropped.
			state = 5;
			if (!homeDiding.ready) return;
			super.handleMessage(message);
			Bundle b = message.getData();
			byte[] buff = b.getByteArray("msg");
			String sb = buff.toString();

			DeviceConnection.parseCommands(buff, buff.length);
			findFrame(buff,homeDiding.pollCount);
		
		};
	};
	
	public Thread readThread = new Thread() {
		public void run() {
			// Loops until homeDiding points to another DeviceConnection, so replacing the instance
			// ends this reader.
			while (homeDiding.deviceConnection == DeviceConnection.this) {
				InputStream inputStream;
				try {

					inputStream = socket.getInputStream();
					// available() sizes the buffer so that read does not block, and a zero-length
					// read posts nothing. An IOException is printed and polling resumes after the
					// 200 ms sleep.
					int length = inputStream.available();
					byte[] buff = new byte[length];
					inputStream.read(buff);
					if (length > 0)
					{
						Message message = new Message();
						Bundle b = new Bundle();
						b.putByteArray("msg", buff);
						message.setData(b);
						readHandler.sendMessage(message);					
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

}
