/*
 * Bridges a BLE manager to the app's screens by building a BleManager, listening to system adapter
 * broadcasts, requesting runtime permissions and starting a scan once all of them are granted.
 * Each system broadcast, scan result and GATT client event is wrapped in a Message with a what
 * code and posted to one Handler, so all reactions run one at a time on that handler's thread. The
 * handler keeps only scan results whose names carry the expected prefix, parses two ID blocks out
 * of each name, and adds or refreshes entries in searchDevices.foundDevices. On connection it
 * opens the SKH screen, then forwards incoming data to whichever screen searchDevices.currentPage
 * names. bleManager, sessionActive and parsingDevice are static, so they are shared by every
 * BleController.
 */
package app.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.pritavo.SKH.SKH;
import com.pritavo.SKH.TcpClient;
import com.pritavo.deviceUpdate.deviceUpdate;
import com.pritavo.mainController.permission.PermissionRequest;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import androidx.core.content.ContextCompat;
import app.dosing.LoadingDialog;
import permission.PermissionCallback;

public class BleController {
    /**
     * Static, so building a new BleController replaces the manager that startScan uses.
     */
    public static BleManager bleManager;

    public StateReceiver stateReceiver;//蓝牙状态广播；
    public Context context;

    /**
     * Handler what codes; the literals 4 (onDataSent) and 12 (record device) are also in use, so a
     * new code must avoid them as well as these values.
     */
    public final static int STATE_STARTDISCOVERY = 8;
    public final static int STATE_FINISHDISCOVERY = 9;
    public final static int STATE_OPEN = 13;
    public final static int STATE_CLOSE = 14;
    public final static int BLE_NOTIFY = 5;
    public static final int REV_BLE_IN_MSG = 6;
    public final static int CONNECT_BLE_SUC = 1;
    public final static int CONNECT_BLE_FAIL = 2;
    public final static int BT_DISCONNECT_SUC = 3;

    private final static int ISFOUND_BLE_DEVICE = 10;
    private final static int SHOWMSG = 7;
    private final static int BLE_SCAN_TIMEOUT_CALLBACK = 11;
    /**
     * Scan period in milliseconds (15 seconds), passed to bleManager.startScan.
     */
    private static final long BLE_SCAN_PERIOD = 15000L;

    /**
     * Gate for REV_BLE_IN_MSG: incoming data is forwarded to a screen only after CONNECT_BLE_SUC
     * has set this true.
     */
    public static boolean sessionActive = false;
    /**
     * An advertised name must begin with this string, at index 0, or the handler drops the scan
     * result.
     */
    public static String BLE_NAME_PREFIX = "Pritavo_LE";
    /**
     * True while one scan result is being parsed; a result handled while it is true is discarded,
     * and each early return in the parser resets it.
     */
    public static boolean parsingDevice = false;

    /**
     * The scan is started from onAllGranted, so it waits on the answer for this whole list.
     */
    private String[] requiredPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE
    };
    /**
     * Replaced by the list passed to onDenied; empty until a denial arrives.
     */
    private List<String> deniedPermissions = new ArrayList<>();

    /**
     * Set by a handler message with what 12.
     */
    public BluetoothDevice connectedDevice;

    public static String defaultPin = "0000";
    /**
     * Cleared by the connection-failure and disconnect messages in the handler.
     */
    private boolean busy = false;//蓝牙忙标志

    /**
     * Order matters: requestPermissions can call startScan, which needs bleManager, so
     * initBleManager must run first.
     */
    public BleController(Context context) {
        this.context = context;
        initBleManager();
        registerStateReceiver();
        requestPermissions();
    }

    private void registerStateReceiver() {
        // 动态注册系统蓝牙广播接收事件:
        stateReceiver = new StateReceiver();
        // Only these three actions reach StateReceiver; the registration stays until
        // unregisterStateReceiver is called.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(stateReceiver, filter);
    }

    /**
     * 系统蓝牙状态广播接收器.
     * 1.BluetoothAdapter.ACTION_DISCOVERY_STARTED -> 开始搜索设备
     * 2.BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> 结束搜索设备
     * 3.BluetoothAdapter.ACTION_STATE_CHANGED -> 打开/关闭蓝牙
     */

    private class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Message msg;
            if (TextUtils.equals(action, BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                msg = new Message();
                msg.what = STATE_STARTDISCOVERY;
                handler.sendMessage(msg);
            } else if (TextUtils.equals(action, BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                msg = new Message();
                msg.what = STATE_FINISHDISCOVERY;
                handler.sendMessage(msg);
            } else if (TextUtils.equals(action, BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Defaults to 0 when the extra is missing; only STATE_ON and STATE_OFF are
                // forwarded, and the turning-on and turning-off states fall through the switch
                // without a message.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:{
                        msg = new Message();
                        msg.what = STATE_OPEN;
                        handler.sendMessage(msg);
                    }
                    break;
                    case BluetoothAdapter.STATE_OFF:{
                        msg = new Message();
                        msg.what = STATE_CLOSE;
                        handler.sendMessage(msg);
                    }
                    break;
                }
            }
        }
    }

    private void initBleManager() {
        // 初始化蓝牙管理器
        bleManager = new BleManager();
        // When BLE is unsupported only a dialog is shown on searchDevices.appContext; bleManager
        // still holds the new instance.
        if (!bleManager.isBleSupported(context)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(searchDevices.appContext);
            builder.setMessage("该设备不支持低功耗蓝牙");
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        } else {
            // Enabling is requested only when the adapter is currently off.
            if (!bleManager.isBluetoothEnabled()) {
                bleManager.enableBluetooth(context, false);
            }
        }
    }

    /** searchDevices hands it the system's answer to the permission request. */
    public PermissionRequest requester;

    /**
     * The result arrives later through the callback, once the system answers the request.
     */
    private void requestPermissions() {
        requester = new PermissionRequest();
        requester.requestAllPermissions(context, requiredPermissions, new PermissionCallback() {
            @Override
            public void onAllGranted() {
                // 所有权限已授予，可以执行需要权限的操作
                Log.d("BLEMain", "所有权限已被授予");
                startScan();
            }

            @Override
            public void onDenied(List<String> deniedPermissions) {
                BleController.this.deniedPermissions = deniedPermissions;

                // 有权限被拒绝，可以提示用户或禁用相关功能
                for (String permission : deniedPermissions) {
                    Log.e("BLEMain", "被拒绝权限：" + permission);
                }
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        @SuppressLint("SetTextI18n")
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            // 检查权限
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            switch (msg.what) {
                case CONNECT_BLE_FAIL:
                    Log.d("BLEMain", "连接失败");
                    busy = false;// 释放忙标志
                    if (searchDevices.loadingDialog != null) {
                        searchDevices.loadingDialog.dismiss();
                    }
                    Toast.makeText(searchDevices.appContext, R.string.nolink, Toast.LENGTH_SHORT).show();
                    break;

                case CONNECT_BLE_SUC:
                    // Opens the SKH screen with an empty id extra; setting sessionActive
                    // afterwards lets REV_BLE_IN_MSG data through.
                    Intent in = new Intent(context, SKH.class);
                    in.putExtra("id", "");
                    context.startActivity(in);
                    LoadingDialog loadingDialog = searchDevices.loadingDialog;
                    sessionActive = true;
                    break;

                case REV_BLE_IN_MSG:
                    byte[] blebuf = (byte[]) msg.obj;
                    if (sessionActive == true) {
                        // Empty arrays are dropped even during an active session.
                        if (blebuf.length > 0) {
                            Message msgs = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putByteArray("msg", blebuf);
                            msgs.setData(bundle);
                            // Data goes to the handler of the screen named by currentPage. Any
                            // other view receives nothing.
                            if (searchDevices.currentPage == "SKH") {
                                Log.d("BLEMain", "发送蓝牙"  );
                                SKH.tcpClient.parseHandler.sendMessage(msgs);
                                //连接设备View
                            } else {
                                if (searchDevices.currentPage == "deviceUpdate") { //升级固件View
                                    Log.d("BLEMain", "发送升级蓝牙  "  );
                                    deviceUpdate.connection.readHandler.sendMessage(msgs);
                                }

                            }
                        }
                    }
                    break;

                case BLE_NOTIFY:
                    byte[] bleInMsg = (byte[]) msg.obj;
                    // The whole array is handed over as one frame, its length passed alongside;
                    // frame parsing happens in TcpClient.
                    TcpClient.scanFrame(bleInMsg, bleInMsg.length);
                    break;

                case SHOWMSG:
                    String str = (String) msg.obj;
                    break;

                case ISFOUND_BLE_DEVICE:
                    // Guard against starting a second parse while parsingDevice is still set.
                    if (parsingDevice == true) {
                        return;
                    }

                    ScanResult2 result = (ScanResult2) msg.obj;
                    String name = result.getDevice().getName();
                    if (name == null)
                        return;
                    // indexOf must be exactly 0, so names that contain the prefix anywhere but the
                    // start are rejected.
                    if (name.indexOf(BLE_NAME_PREFIX) != 0)
                        return;// 只解析为当前设备开发的BLE从设备

                    parsingDevice = true;
                    BluetoothDevice device = result.getDevice();
                    Log.d("BLEMain", "ble list... 搜索到设备..." + result.getDevice().getName());
                    {
                        String deviceNameTemp = name;
                        String deviceIDTemp;

                        String deviceIDTemps;
                        String deviceName = deviceNameTemp;

                        int i = 0;
                        int[] digital;

                        /* 模块广播的名称：Pritavo_LE_Y6321025_LE007AE */
                        // 提取Y开头的8位数字
                        int yIndex = deviceName.lastIndexOf("_Y");
                        if (yIndex == -1 || yIndex >= deviceName.length() - 1) {
                            parsingDevice = false;
                            return;
                        }

                        // Takes exactly the 8 characters after "_Y"; a shorter tail fails the
                        // length check. For "Pritavo_LE_Y12345678_LE123456" this gives "12345678".
                        deviceIDTemp = deviceName.substring(yIndex + 2, Math.min(yIndex + 10, deviceName.length()));
                        if (deviceIDTemp.length() != 8) {
                            parsingDevice = false;
                            return;
                        }
                        //提取LE开头的6位数字
                        int leIndex = deviceName.lastIndexOf("_LE");
                        if (leIndex == -1 || leIndex >= deviceName.length() - 1) {
                            parsingDevice = false;
                            return;
                        }
                        // Takes at most six characters after "_LE": a tail "_LE0A1B2C3" gives
                        // "0A1B2C", and the extra character is ignored; no digit check is made on
                        // this block.
                        deviceIDTemps = deviceName.substring(leIndex + 3, Math.min(leIndex + 9, deviceName.length()));
                        if (deviceIDTemps.length() != 6) {
                            parsingDevice = false;
                            return;
                        }

                        // 将提取的Y加上8位数转换为数字数组
                        digital = new int[4];
                        digital[0] = Integer.parseInt(deviceIDTemp.substring(0, 2));
                        digital[1] = Integer.parseInt(deviceIDTemp.substring(2, 4));
                        digital[2] = Integer.parseInt(deviceIDTemp.substring(4, 6));
                        digital[3] = Integer.parseInt(deviceIDTemp.substring(6, 8));

                        // This branch and the not-found branch below build the same entry:
                        // deviceID and deviceLastID both hold the six-character LE block,
                        // deviceTYPE the four numbers, plus the advertised name and the
                        // BluetoothDevice; videoHandler is then sent a bundle with video set to 2.
                        if (searchDevices.foundDevices.size() == 0) {
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("deviceID", deviceIDTemps);
                            map.put("deviceLastID", deviceIDTemps);
                            map.put("deviceTYPE", digital);
                            map.put("deviceBLEName", name);
                            map.put("deviceBLE", device);
                            searchDevices.foundDevices.add(map);
                            android.os.Message msgvideo = new android.os.Message();
                            Bundle bundle = new Bundle();
                            bundle.putInt("video", 2);
                            msgvideo.setData(bundle);
                            searchDevices.videoHandler.sendMessage(msgvideo);
                            Log.d("BLEMain", "ble list... deviceLastIDTemp 11..." + deviceIDTemps + "  name" + deviceIDTemps);

                        } else {
                            int find = 0;
                            int j = 0;
                            // Linear search keyed on the LE block; a stored deviceID longer than
                            // six characters is compared by its last six, so "99123456" matches a
                            // new "123456". The first match wins and its index is kept in j.
                            for (i = 0; i < searchDevices.foundDevices.size(); i++) {
                                String deviceLastIDTemps = searchDevices.foundDevices.get(i).get("deviceID").toString();
                                if (deviceLastIDTemps.length() > 6)
                                    deviceLastIDTemps = deviceLastIDTemps.substring(deviceLastIDTemps.length() - 6);//缩减6位
                                if (deviceLastIDTemps.equals(deviceIDTemps)) {
                                    find = 1;
                                    j = i;
                                    break;
                                }
                            }
                            // No match, so the device is new and is appended.
                            if (find == 0) {
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                map.put("deviceID", deviceIDTemps);
                                map.put("deviceLastID", deviceIDTemps);
                                map.put("deviceTYPE", digital);
                                map.put("deviceBLEName", name);
                                map.put("deviceBLE", device);
                                searchDevices.foundDevices.add(map);
                                android.os.Message msgvideo = new android.os.Message();
                                Bundle bundle = new Bundle();
                                bundle.putInt("video", 2);
                                msgvideo.setData(bundle);
                                searchDevices.videoHandler.sendMessage(msgvideo);
                                Log.d("BLEMain", "ble list... deviceLastIDTemp 11..." + deviceIDTemps + "  name" + deviceIDTemps);

                            } else {
                                // A matching entry is refreshed only when its deviceLastID is null
                                // or missing; entries built in this method always set it, so a
                                // known device that advertises again changes nothing.
                                HashMap<String, Object> map = searchDevices.foundDevices.get(j);
                                Object deviceLastIDTemp = searchDevices.foundDevices.get(j).get(
                                        "deviceLastID");
                                if (deviceLastIDTemp == null) {
                                    map.put("deviceLastID", deviceIDTemps);
                                    map.put("deviceBLEName", name);
                                    map.put("deviceBLE", device);
                                    android.os.Message msgvideo = new android.os.Message();
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("video", 2);
                                    msgvideo.setData(bundle);
                                    searchDevices.videoHandler.sendMessage(msgvideo);
                                    Log.d("BLEMain", "ble list... deviceLastIDTemp 22..." + deviceIDTemps + "  name" + deviceIDTemps);
                                }
                            }
                        }

                    }
                    // Reset on the success path so the next scan result can be parsed.
                    parsingDevice = false;

                    break;

                case 12: // 记录当前设备
                    // Records the device carried in msg.obj; the code 12 is a literal with no
                    // named constant.
                    connectedDevice = (BluetoothDevice) msg.obj;
                    break;

                // A toast is shown for each discovery start and finish reported by the system
                // broadcast.
                case STATE_STARTDISCOVERY:
                    Log.d("BLEMain", "开始搜索设备..."  );
                    str = "开始搜索设备";
                    Toast.makeText(searchDevices.appContext, str, Toast.LENGTH_SHORT).show();
                    break;


                case STATE_FINISHDISCOVERY:
                    Log.d("BLEMain", "停止搜索设备..."  );
                    str = "停止搜索设备";
                    Toast.makeText(searchDevices.appContext, str, Toast.LENGTH_SHORT).show();
                    break;


                case STATE_OPEN:
                    Log.d("BLEMain", "系统蓝牙已打开"  );
                    break;

                case STATE_CLOSE:
                    Log.d("BLEMain", "系统蓝牙已关闭"  );
                    break;


                case BT_DISCONNECT_SUC:
                    Log.d("BLEMain", "断开成功"  );
                    // The status sent in msg.obj is not read here.
                    busy = false;
                    break;
            }
        }
    };

    /**
     * 搜索ble蓝牙设备.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onDeviceFound(ScanResult2 result) {
            Message msg = new Message();
            msg.what = ISFOUND_BLE_DEVICE;
            msg.obj = result;
            handler.sendMessage(msg);
        }

        @Override
        public void onScanFinished() {
            Message msg = new Message();
            msg.what = BLE_SCAN_TIMEOUT_CALLBACK;
            handler.sendMessage(msg);
        }

    };

    /**
     * Restarts rather than stacks scans: a running scan is stopped, searchDevices.bleDevices is
     * cleared, and a new scan runs for BLE_SCAN_PERIOD with scanCallback. It is called from
     * onAllGranted and is public so it can be started again.
     */
    public void startScan() {
        // bleManager is static and is only assigned in initBleManager, so this covers a call made
        // before any controller was constructed.
        if (bleManager == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(searchDevices.appContext);
            builder.setMessage("蓝牙初始化失败");
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            builder.show();
            Log.d("BLEMain", "searchBtDevice()-->bleManager == null")
            ;
            return;
        }

        if (bleManager.isScanning()) {
            bleManager.stopScan();
        }
        searchDevices.bleDevices.clear();
        bleManager.startScan(scanCallback, BLE_SCAN_PERIOD);
    }


    /**
     * Must match the single registration made in the constructor; unregistering a receiver that is
     * not registered throws IllegalArgumentException.
     */
    public void unregisterStateReceiver() {
        context.unregisterReceiver(stateReceiver);
    }



    /**
     * GATT客户端回调.
     */
    public GattCallback gattCallback = new GattCallback() {
        // Each GATT event that matters becomes a handler message; the methods with empty bodies
        // leave events unhandled.
        @Override
        public void onConnectionStateChanged(BluetoothGatt gatt, BluetoothDevice device, int newState) {
        }

        @Override
        public void onConnectSuccess(BluetoothGatt gatt, BluetoothDevice device, int status) {
            Message msg = new Message();
            msg.what = CONNECT_BLE_SUC;
            handler.sendMessage(msg);
        }

        @Override
        public void onDataSent(BluetoothGatt gatt, BluetoothDevice device, byte[] value) {
            Message msg = new Message();
            // Code 4 is a literal with no named constant; the written bytes travel in obj.
            msg.what = 4;
            msg.obj = value;
            handler.sendMessage(msg);
        }

        @Override
        public void onConnectFailed(BluetoothGatt gatt, BluetoothDevice device, String address, final int status) {
            Message msg = new Message();
            msg.what = CONNECT_BLE_FAIL;
            handler.sendMessage(msg);
        }

        @Override
        public void onStatusMessage(String state) {
        }

        @Override
        public void onError(BluetoothGatt gatt, BluetoothDevice device, String errorMsg) {
            // An error is handled exactly like a failed connection: busy is cleared, the loading
            // dialog is dismissed and a toast is shown.
            Message msg = new Message();
            msg.what = CONNECT_BLE_FAIL;
            handler.sendMessage(msg);
        }

        /**
         * 收取到的BLE发送过来的消息
         */
        @Override
        public void onNotify(BluetoothGatt gatt, BluetoothDevice device, byte[] value, String msg) {
            // Notifications go to TcpClient.scanFrame on the handler thread. Data from onDataReceived
            // takes the REV_BLE_IN_MSG route instead.
            Message mess = new Message();
            mess.what = BLE_NOTIFY;
            mess.obj = value;
            handler.sendMessage(mess);
        }

        @Override
        public void onDataReceived(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattCharacteristic characteristic, byte[] value) {
            // This data reaches a screen only while sessionActive is true and the array is not
            // empty.
            Message mess = new Message();
            mess.what = REV_BLE_IN_MSG;
            mess.obj = value;
            handler.sendMessage(mess);

        }




        @Override
        public void onScanDevice(String deviceName, int rssi) {
        }


        @Override
        public void onSendResult(BluetoothGatt gatt, int type, int status) {

        }

        @Override
        public void onDisconnected(BluetoothGatt gatt, BluetoothDevice device, int status) {
            Message msg = new Message();
            msg.what = BT_DISCONNECT_SUC;
            // The int status is boxed into an Integer to travel in obj.
            msg.obj = status;
            handler.sendMessage(msg);
        }

        @Override
        public void onGattOpened(BluetoothGatt gatt, BluetoothDevice device) {

        }

        @Override
        public void onGattReleased(BluetoothGatt gatt, BluetoothDevice device) {
        }
    };
}
