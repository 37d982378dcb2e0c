/*
 * Sends a firmware image, chosen from bundled assets by the device's reported version bytes, to
 * the device in numbered frames, and shows how far the upload has got. onCreate reads the image
 * and splits everything after its 100-byte header into 168-byte chunks. The static progress
 * counter picks the frame: 10 is the header frame and values above 10 are data chunks.
 * progressHandler and the upload button send the frame for the current progress. connectHandler
 * reports link errors, restarts the heartbeat or reopens the socket. A two-second heartbeat either
 * sends a short frame or asks for a reconnect once DeviceSocketClient.idleTicks runs out.
 */
package com.pritavo.deviceUpdate;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.bluetooth.BleController;

import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class deviceUpdate extends AppCompatActivity {
    Timer timer;
    public static byte marker;
    public byte[] firmware;
    TextView statusText;
    Button uploadButton;
    /**
     * Payload bytes per data frame; every chunk except possibly the last carries exactly this
     * many.
     */
    public int chunkSize = 168;
    public int dataLength = 0;
    public int currentChunkLength = 128;
    public int lastChunkLength = 0;
    /**
     * Static, so it holds the count computed by the most recent onCreate.
     */
    public static int chunkCount = 100;
    public int headerSize = 100;
    public static int retryLimit = 10;

    ;

    public static byte[] sensingVersion = new byte[4];
    public byte checksum = 0;
    public static int pending;
    public static boolean paused;
    public static boolean busy = false;
    static Handler linkHandler;
    static Handler progressHandler;
    byte[] header = new byte[10];
    byte pad = 10;
    static Handler connectHandler;

    public static DeviceSocketClient connection;
    public static String openIp;
    public static String deviceId;
    /**
     * Frame number passed to sendChunk by the button and progressHandler; n above 10 selects data
     * chunk n - 11. Nothing in this class advances it.
     */
    public static int progress;
    public static boolean active = false;
    public static boolean ready = false;

    /**
     * Reads a whole asset into one array sized by available(), returning null if opening or
     * reading throws.
     */
    private byte[] readAsset(String file) {
        byte[] buffer = null;
        try {
            InputStream is = getResources().getAssets().open(file);
            int size = is.available();
            buffer = new byte[size];
            ready = true;
            is.read(buffer);
            is.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return buffer;
    }

    /**
     * Builds one frame for the given number: the header frame for 10, otherwise a five-byte
     * prefix, the chunk payload and one trailing byte left at zero, all handed to
     * sendChecksumFrame.
     */
    public void sendChunk(int progress) {
        Log.d("filepart", "" + progress);
        int chunkIndex = 0;
        if (progress == 10) {
            // first 100 bytes of the image are sent as the header frame, then the checksum
            byte[] upload = new byte[104];
            // Uses the same three-byte index as data frames, so 10 becomes 0, 0, 10; bytes 3 to
            // 102 hold the image header and byte 103 stays zero.
            upload[0] = (byte) (progress / 100000);
            upload[1] = (byte) (progress / 100 % 100);
            upload[2] = (byte) (progress % 100);
            System.arraycopy(firmware, 0, upload, 3, 100);
            connection.sendChecksumFrame(upload, 5);
            return;
        } else if (progress > 10) {
            chunkIndex = progress - 11;
        } else {
            // Values 0 to 9 read the ten-byte header table and fall back to chunk 0.
            byte headerByte = header[progress];
            chunkIndex = 0;
        }
        // Indices past the last chunk wrap by chunkCount - 1: with 60 chunks, index 70 becomes 70
        // % 59 = 11.
        if (chunkIndex > (chunkCount - 1)) chunkIndex = chunkIndex % (chunkCount - 1);
        if (chunkIndex == (chunkCount - 1)) {
            currentChunkLength = lastChunkLength;
        } else {
            currentChunkLength = chunkSize;
        }
        byte[] upload = new byte[2 + 3 + currentChunkLength + 1];
        if (chunkIndex == (chunkCount - 1)) {
            // The last chunk is taken from the end of the data: with dataLength 10000 and 88 bytes
            // left it starts at 10000 - 88 + 100 = 10012, right where chunk 58 ends.
            System.arraycopy(firmware, dataLength - currentChunkLength + 100, upload, 3 + 2, currentChunkLength);
        } else {
            System.arraycopy(firmware, chunkIndex * currentChunkLength + 100, upload, 3 + 2, currentChunkLength);
        }
        upload[0] = (byte) (progress / 100000); // index msb
        upload[1] = (byte) (progress / 100 % 100);
        upload[2] = (byte) (progress % 100); // index lsb
        // The payload length also goes as two base-100 digits: 168 becomes 1, 68, and a last chunk
        // of 88 becomes 0, 88.
        upload[3] = (byte) (currentChunkLength / 100); // payload length msb
        upload[4] = (byte) (currentChunkLength % 100); // payload length lsb

        connection.sendChecksumFrame(upload, 5);

        // The percentage divides by chunkCount + 20: with 60 chunks, progress 40 shows 40 * 100 /
        // 80 = 50%.
        statusText.setText(progress * 100 / (chunkCount + 20) + "%");
        uploadButton.setText("正在更新，请等候");
    }

    protected void onCreate(Bundle savedinstancestate) {
        super.onCreate(savedinstancestate);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setContentView(R.layout.update_device_main);
        final Intent i = getIntent();
        openIp = i.getStringExtra("openIP");
        deviceId = i.getStringExtra("mDeviceID");
        sensingVersion = i.getByteArrayExtra("sensingVersion");
        active = true;
        searchDevices.currentPage = "deviceUpdate";
        connection = new DeviceSocketClient();
        // Without a BLE session the host comes from the intent and the socket thread starts at the
        // end of this method. With one, only the heartbeat timer is started and the host is left
        // unset.
        if (!BleController.sessionActive) {
            openIp = i.getStringExtra("openIP");
            deviceId = i.getStringExtra("mDeviceID");
            sensingVersion = i.getByteArrayExtra("sensingVersion");
            active = true;
            connection.host = openIp;
        } else {
            // Start the heartbeat timer
            timer = new Timer();
            timer.schedule(heartbeatTask, 2000, 2000);
        }

        // The first three version bytes choose the image. For the 9.3 family the third byte only
        // has to be at least 0x1e.
        if (sensingVersion[0] == 0x09 && sensingVersion[1] == 0x0a && sensingVersion[2] == 0x02) {
            firmware = readAsset("DS-9.10.2.bin");
        } else if (sensingVersion[0] == 0x09 && sensingVersion[1] == 0x0b && sensingVersion[2] == 0x02) {
            firmware = readAsset("DS-9.11.2.bin");
        } else if (sensingVersion[0] == 0x09 && sensingVersion[1] == 0x03 && sensingVersion[2] >= 0x1e) {
            firmware = readAsset("TW03-9.3.30.bin");
        } else if (sensingVersion[0] == 0x09 && sensingVersion[1] == 0x0b && sensingVersion[2] == 0x01) {
            firmware = readAsset("DS-9.11.1.bin");
        } else if (sensingVersion[0] == 0x09 && sensingVersion[1] == 0x01 && sensingVersion[2] == 0x01) {
            firmware = readAsset("LI-9.1.1.bin");
        }
        // Example: a 10,100-byte image gives dataLength 10000. That is 10000 / 168 = 59 full
        // chunks covering 9912 bytes, so lastChunkLength is 88 and chunkCount becomes 60.
        dataLength = firmware.length - headerSize;
        currentChunkLength = chunkSize;
        lastChunkLength = 0;
        chunkCount = dataLength / chunkSize;
        if ((chunkCount * chunkSize) < dataLength) {
            lastChunkLength = dataLength - (chunkSize * chunkCount);
            chunkCount += 1;
        } else {
            lastChunkLength = chunkSize;
        }
        checksum = 0;
        // Byte addition wraps modulo 256 and runs over image indices 0 to dataLength - 1.
        for (int i2 = 0; i2 < dataLength; i2++) {
            checksum += firmware[i2];
        }
        Log.d("filepart", checksum + "");
        statusText = (TextView) findViewById(R.id.sendInfo);
        uploadButton = (Button) findViewById(R.id.uploadData);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clicks before an asset is read are ignored. Each click resends the frame for the
                // current progress without changing it.
                if (!ready) return;
                sendChunk(progress);
            }
        });
        linkHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    Bundle data = msg.getData();
                    int disconnect = data.getInt("type");
                }
            }
        };
        // what 1 sends the current frame, what 2 sends it and then shows completion with progress
        // reset to 0, and what 3 only resets progress.
        progressHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    sendChunk(progress);
                } else if (msg.what == 2) {
                    sendChunk(progress);
                    progress = 0;
                    statusText.setText("升级完成，请退出软件重新进入。");
                    uploadButton.setText(R.string.update_done);
                    try {
                        new AlertDialog.Builder(deviceUpdate.this).setMessage(R.string.update_done)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        deviceUpdate.this.finishAffinity();

                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {
                                    }
                                }).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 3) {
                    progress = 0;
                    statusText.setText("");
                }
            }
        };
        connectHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    Bundle data = msg.getData();
                    int disconnect = data.getInt("type");
                    // Type 1 shows the no-link dialog, whose OK closes this screen. Type 2, posted
                    // by ConnectThread when a reconnect fails, stops the heartbeat.
                    if (disconnect == 1) {
                        try {
                            new AlertDialog.Builder(deviceUpdate.this).setMessage(R.string.nolink)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            deviceUpdate.this.finish();
                                        }
                                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface arg0, int arg1) {
                                        }
                                    }).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (disconnect == 2) {
                        timer.cancel();
                    }

                } else if (msg.what == 2) {
                    timer = new Timer();
                    System.out.println("");
                    timer.schedule(heartbeatTask, 2000, 2000);

                    System.out.println("");

                } else if (msg.what == 3) {
                    // what 3 comes from the heartbeat when idleTicks runs out. The socket is
                    // reopened on a new thread because Android forbids network calls on the main
                    // thread.
                    ConnectThread connectThread = new ConnectThread();
                    connectThread.start();
                }

            }
        };
        if (!BleController.sessionActive) connection.connectThread.start();
    }

    /**
     * Replaces DeviceSocketClient's static socket with a new connection to the same host on port
     * 8080, waiting at most 1000 ms, and rebuilds both writers on the new stream.
     */
    class ConnectThread extends Thread {
        public ConnectThread() {

        }

        public void run() {
            try {
                DeviceSocketClient.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            DeviceSocketClient.socket = new Socket();
            InetSocketAddress socAddress = new InetSocketAddress(connection.host, 8080);
            try {
                DeviceSocketClient.socket.connect(socAddress, 1000);
                DeviceSocketClient.outputStream = DeviceSocketClient.socket.getOutputStream();
                DeviceSocketClient.writer = new PrintWriter(DeviceSocketClient.outputStream, true);
                DeviceSocketClient.printStream = new PrintStream(DeviceSocketClient.outputStream);

            } catch (IOException e) {
                // A failed connect posts what 1 with type 2, which cancels the heartbeat timer.
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("type", 2);
                msg.what = 1;
                msg.setData(bundle);
                connectHandler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs every two seconds on the Timer's thread. Starting from 5, idleTicks allows five ticks
     * of heartbeat frames; on the sixth tick it is set back to 5 and a reconnect is requested.
     * Unless other code raises the counter, the socket is therefore reopened every 12 seconds.
     */
    TimerTask heartbeatTask = new TimerTask() {

        @Override
        public void run() {
            int count = DeviceSocketClient.idleTicks;
            Log.d("filepart", "connect count" + count);

            if (DeviceSocketClient.idleTicks <= 0) {

                DeviceSocketClient.idleTicks = 5;
                Message msg = new Message();
                msg.what = 3;

                connectHandler.sendMessage(msg);
            } else {
                // countDown ticks till executing heartbeat operation
                DeviceSocketClient.idleTicks--;
                // busy only suppresses the frame; the countdown keeps running.
                if (busy == false) {
                    byte[] familyCode = {0x48, 0x45, 0x41, 0, 0, 0, 0, 0, 0, 0};
                    connection.sendShortFrame(familyCode, 5);
                }
            }

        }
    };


    /**
     * Clears active, stops the heartbeat and closes the shared static socket before the activity
     * goes away.
     */
    public void onDestroy() {
        active = false;
        if (timer != null) timer.cancel();
        if (DeviceSocketClient.socket != null) {
            try {
                DeviceSocketClient.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        searchDevices.currentPage = "deviceUpdate";
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
