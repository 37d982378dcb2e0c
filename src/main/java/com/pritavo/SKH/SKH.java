/*
 * Runs the main screen for a water-test device that measures KH, and on one model also Mg and Ca,
 * over either a TCP socket or an active BLE session. onCreate picks the link from
 * BleController.sessionActive, builds one list row per measured value from version[1], wires
 * buttons that send three-letter command frames through tcpClient.sendFrame, and starts link
 * setup. A TimerTask polls every 2 s with CHK queries, alternating between a group gated by the
 * received flags and a group chosen by currentPage, while counting TcpClient.statusCode down as a
 * link watchdog. Results kept in the public static fields reach the screen when sendToHandler
 * posts to uiHandler; connectionHandler starts polling, reconnects or reports a lost link. onStop,
 * onResume and onDestroy clear received flags so later polls request that data again, and
 * onDestroy closes the link.
 */
package com.pritavo.SKH;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bluetooth.BleController;
import app.dosing.SpacingDecoration;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Nearly all state is public static, so it outlives a single instance and is shared with the link
 * code and other screens; onCreate and onDestroy reset the parts that must not carry over between
 * visits.
 */
public class SKH extends AppCompatActivity {

    /**
     * Taken from the openIP extra on the TCP path and copied into tcpClient.host, which
     * ConnectThread uses to reconnect on port 8080.
     */
    public static String deviceIp;
    public static String deviceId;
    /**
     * On the TCP path this array is replaced by the Version extra; on BLE its four bytes are
     * copied from searchDevices.deviceType. Only version[1] is read here: 0x0A gives a KH-only
     * list, 0x0B gives KH, Mg and Ca, and any other value gives an empty list.
     */
    public static byte[] version = new byte[4];
    public static int pageTotal;
    public static byte traceYear;
    public static byte traceMonth;
    public static byte traceDay;
    public static byte traceHour;
    public static byte traceMinute;
    public static byte traceSecond;
    public static byte traceWeek;
    public static byte traceIndex;
    public static byte sampleFreeMode;
    public static byte pointTableEnabled;
    // 当前检测状态，大于0表示检测进行中，99表示故障
    public static byte testState;

    public static int progressMax;
    public static int waitTime;

    public static int pendingCount;
    // set by TcpClient on the ID, TES, CMr part 3, CMR and DKM frames
    public static byte statusReceived = (byte)0;
    /**
     * While 0, the first poll group keeps sending CHKT; onStop and onDestroy clear it.
     */
    public static byte settingsReceived = (byte)0;
    public static byte pageReceived = (byte)0;
    /**
     * While 0, the second poll group sends CHKR; only onDestroy clears it, unlike statusReceived
     * and settingsReceived, which onStop also clears.
     */
    public static byte syncReceived = (byte)0;
    /**
     * While 0, the first poll group sends CHKD; only onDestroy clears it.
     */
    public static byte optionReceived = (byte)0;
    public static int settingIndex;
    public static byte editAllowed;
    public static byte controlAllowed = (byte)0;
    public static byte testMode = (byte)0;
    public static byte modeOption = (byte)0;

    public static byte deviceModel;
    public static byte[] statusBytes = new byte[5];
    /**
     * Created anew in each onCreate. Every command and poll frame in this screen goes through its
     * sendFrame with 5 as the second argument, on the BLE path as well as the TCP path.
     */
    public static TcpClient tcpClient;
    /**
     * Created in onCreate on the BLE path or by connectionHandler on what 2; cancelled by
     * connectionHandler on what 1 type 2 and by onDestroy.
     */
    Timer pollTimer;
    /**
     * Set true in onCreate on the TCP path before any connection attempt, and false in onDestroy.
     */
    public static boolean tcpConnected = false;
    /**
     * When true, onDestroy leaves TcpClient.socket open; nothing in this class sets it.
     */
    public static boolean keepSocket = false;
    /**
     * False only when the openIP extra is an empty string.
     */
    public static boolean hasHost = false;

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    TextView infoText;
    LinearLayout infoLayout;
    /**
     * Number of trailing dots on the status line; cycles 1, 2, 3.
     */
    byte dotCount = 0;

    /**
     * Row order matches the first index of resultValues: KH at 0, then Mg at 1 and Ca at 2 when
     * present.
     */
    public List<HashMap<String, Object>> testList;

    public static byte errorCode; //故障码
    /**
     * Runs on the Timer thread every 2 s after a 2 s delay. Besides sending queries it acts as a
     * watchdog: each tick lowers TcpClient.statusCode by one, and a tick that finds it at 0 or
     * below resets it to 10 and reports a lost link.
     */
    TimerTask pollTask = new TimerTask() {
        @Override
        public void run() {
            System.out.println("checking connect "+TcpClient.statusCode);
            // Both the watchdog and the polling pause while searchDevices.currentPage holds
            // "deviceUpdate".
            if (searchDevices.currentPage != "deviceUpdate") {
                // Worked timing: after a reset to 10, ten ticks take it to 0 and the eleventh
                // fires again, so with nothing else raising the count a lost link is reported
                // about every 22 s.
                if (TcpClient.statusCode <= 0) {
                    TcpClient.statusCode = 10;
                    // 连接超时：TCP 时重新连接，否则提示连接已断开
                    Message msg=null;
                    // With no BLE session the link is TCP, and what 3 makes connectionHandler
                    // start a ConnectThread; with BLE, what 4 shows a dialog whose button finishes
                    // the activity.
                    if (!BleController.sessionActive){
                        msg = new Message();
                        msg.what = 3;
                    } else {
                        msg = new Message();
                        msg.what = 4;
                    }
                    // Dialogs and threads are started from connectionHandler on the main thread,
                    // not from this timer thread.
                    connectionHandler.sendMessage(msg);
                } else {
                    Log.d("","");
                    TcpClient.statusCode--;

                    // 两组查询轮流发送
                    if (pollToggle) {
                        // Flipping first sends the next tick down the other branch, so each group
                        // goes out once every 4 s.
                        pollToggle = !pollToggle;
                        // Each gated query stops once its flag is set; a 200 ms sleep follows each
                        // sent frame, so this group can hold the timer thread for up to 600 ms.
                        if (statusReceived == 0) {
                            tcpClient.sendFrame(new byte[]{'C', 'H', 'K', 'I'}, 5);
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                // An unchecked exception ends the Timer thread, and with it every
                                // later tick of this task.
                                throw new RuntimeException(e);
                            }
                        }
                        if (settingsReceived == 0) {
                            tcpClient.sendFrame(new byte[]{'C', 'H', 'K', 'T'}, 5);
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        if (optionReceived == 0) {
                            Log.d("","");
                            tcpClient.sendFrame(new byte[]{'C', 'H', 'K', 'D'}, 5);
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                        }

                    } else {
                        pollToggle = !pollToggle;
                        // CHKR is resent every second tick until syncReceived becomes nonzero.
                        if (syncReceived == 0) {
                            tcpClient.sendFrame(new byte[]{'C', 'H', 'K', 'R'}, 5);
                        }
                        // Exactly one page query follows: CHKH for manual, CHKM for map, and CHKS
                        // for main, list, timer or any other value.
                        if (currentPage.equals("manual")) {
                            Log.d("","");
                            tcpClient.sendFrame(new byte[]{'C', 'H', 'K', 'H'}, 5);
                        } else if (currentPage.equals("map")) {
                            tcpClient.sendFrame(new byte[]{'C', 'H', 'K', 'M'}, 5);
                        } else if (currentPage.equals("main")
                                ||currentPage.equals("list")
                                ||currentPage.equals("timer")) {
                            Log.d("","");
                            tcpClient.sendFrame(new byte[]{'C', 'H', 'K', 'S'}, 5);
                        } else {
                            tcpClient.sendFrame(new byte[]{'C', 'H', 'K', 'S'}, 5);
                        }
                    }

                }
            }
        }
    };


    public static int testStatus;
    public static int progress;
    public static int pathIndex, pathCount, stepIndex, stepCount;

    public static int[] recordValues = new int[500];
    public static int recordIndex;
    public static int displayIndex;
    public static int currentRow;
    public static int currentColumn;
    public static int colorIndex;
    public static int barcodeIndex;
    public static int recordCount;
    /**
     * Defaults to false, so the first tick in the process sends the second group: CHKR if needed
     * and a page query.
     */
    public static boolean pollToggle;

    public static int retryCount;

    public static byte[] extraFlags = new byte[2];
    // 设备时间：年-月-日 时:分
    public static int deviceYear, deviceMonth, deviceDay, deviceWeekday, deviceHour, deviceMinute, deviceSecond;

    public static int[] recordViewed = new int[500];
    public static int[] recordTasks = new int[500];
    public static int[] recordTimes = new int[500];

    /**
     * uiHandler shows column 0 of each row as the latest result and columns 0 to 9 as history;
     * onCreate zeroes all 30 columns.
     */
    public static int[][] resultValues = new int[3][30];//检测结果
    public static int[][] resultBuffer= new int[3][50];
    /**
     * Parallel to resultValues: the same row and column give the month, day, hour and minute shown
     * with that value.
     */
    public static int[][] resultMonth= new int[3][30];
    public static int[][] resultDay= new int[3][30];
    public static int[][] resultHour= new int[3][30];
    public static int[][] resultMinute= new int[3][30];
    public static int[] resultCounts= new int[3];
    public static int[] taskValues = new int[50];

    public static int[][] reportTable = new int[2][3];
    public static int channelO, channelP, channelQ;
    public static byte[] extraBytes = new byte[5];
    // safety ranges (x100): KH low/high, Mg low/high, Ca low/high
    public static int flagS1, flagT1, flagU1, flagV1, flagW1, flagX1;
    public static byte stateC, stateO, modeP, stateQ, stateD, stateY1, stateA1;
    public static int channelM;
    // "SSH" debug frame
    public static int stepS, stepT, countS, countT, countK, countZ, countX, countV, countW, doseCount, statusCode, waitCount, countR;
    public static byte stateU, stateV, stateW, stateX, stateY, stateZ, stateA, stateB, stateL, stateM, channelN;
    // "CMM" curve marker
    public static int countU;
    // "TES" test parameters
    public static byte[] testWaterValue = new byte[3];
    public static byte washWaterTimes, continusTestWaitMinute, autoOutWaterSec, washInWaterRoundNum, dropMgCaAWaitTime, mgCaAMoreDropCount, returnAngleType;
    public static byte[] startDropWaitTime = new byte[3];
    public static byte[] endDropWaitTime = new byte[3];
    public static byte[] usingTestType = new byte[4];
    public static int[] runSpeedCommon = new int[4];
    public static int[] rgbGotTestNum = new int[4];
    public static int onceStep;
    /**
     * Wraps what and a Bundle holding type into a Message for uiHandler. uiHandler acts only on
     * what 1, with type 1 redrawing the result list and type 2 the status line. uiHandler is
     * assigned in onCreate, and posting moves the drawing onto the main thread.
     */
    public static void sendToHandler(int what,int type) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("type",type);
        msg.what = what;
        msg.setData(bundle);
        uiHandler.sendMessage(msg);
    }

    /*
    ----------------------点表相关-----------------------
     */
    public static byte pointQuery;
    public static byte   pointStart;
    public static byte   pointEnd;
    public static byte   pointType;
    public static byte   pointMode;
    public static byte   pointState;
    public static byte   pointCount;

    public static byte[] pointChannels = new byte[3];
    public static byte[] pointHighs = new byte[3];
    public static byte[] pointLows = new byte[3];
    public static int[] pointLimits = new int[4];
    public static int[] pointOffsets = new int[4];
    /**
     * One entry per hour for each of three rows; onCreate zeroes all 72 entries here and in
     * pointHoursOff, plus pointEnabled.
     */
    public static byte[][] pointHoursOn = new byte[3][24];
    public static byte[][] pointHoursOff = new byte[3][24];
    public static byte[] pointEnabled= new byte[3];
    public static byte[] pointReply= new byte[4];
    public static int pointTotal=0;


    public static byte buttonIndex = 0;
    public static byte buttonState = 0;
    public static int startValue,stopValue,resetValue,testValue,editValue,controlValue;

    public static byte commandState = 0;

    /**
     * Built in onCreate with the no-argument constructor on the main thread, so it runs there; the
     * timer task and ConnectThread reach the UI only through it.
     */
    static Handler connectionHandler;
    /**
     * Also built in onCreate on the main thread, so the list and status views it touches are
     * changed on their own thread.
     */
    static Handler uiHandler;

    /*
    ----------------------点表相关结束-----------------------
     */

    public static int pageIndex = 0,pageCount = 0,pageOffset = 0;

    /**
     * Selects the page query in the second poll group; onResume resets it to main.
     */
    public static String currentPage = "main";

    // 检测进行中时弹窗提示，返回当前检测状态
    public int showBusyDialog() {
        // testState is a signed byte, so only 1 to 127 counts as busy; 0 and any stored value from
        // 0x80 to 0xFF read as negative return 0 with no dialog.
        if(testState > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("请等待当前检测完成。");
            builder.setPositiveButton(R.string.cancel, (dialog, which) -> {
                // cancel
            });
            builder.create().show();
            // The dialog only informs; callers return early on a positive result, so a fault state
            // of 99 also blocks washing and draining.
            return testState;
        } else {
            return 0;
        }
    }

    /**
     * Filled on each time-sync click and read only there.
     */
    public static Calendar cal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//无标题栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);//透明状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);//透明导航栏

        setContentView(R.layout.skh_main);
        // Closes the loading dialog left open by the search screen, if it is still set.
        if (searchDevices.loadingDialog != null) {
            searchDevices.loadingDialog.dismiss();
        }
        searchDevices.currentPage = "SKH";

        //获取启动参数
        Intent intent = getIntent();

        // A fresh client per visit; on TCP its host is set below and its connectThread is started
        // at the end of onCreate.
        tcpClient = new TcpClient();
        if (!BleController.sessionActive) {
            deviceIp = intent.getStringExtra("openIP");
            deviceId = intent.getStringExtra("mDeviceID");
            // This replaces the static array, so version then has the extra's length; version[1]
            // must exist for the row checks below.
            version = intent.getByteArrayExtra("Version");
            tcpConnected = true;
            // Only an empty host string counts as no host; both comparisons test the same thing.
            if (deviceIp.equals("")||deviceIp.equals("")) {
                hasHost = false;
            } else {
                hasHost = true;
            }

            //初始化TCP客户端
            tcpClient.host = deviceIp;
        } else {
            // Each element of deviceType is narrowed to its low byte.
            version[0] = (byte) searchDevices.deviceType[0];
            version[1] = (byte) searchDevices.deviceType[1];
            version[2] = (byte) searchDevices.deviceType[2];
            version[3] = (byte) searchDevices.deviceType[3];
        }

        testList = new ArrayList<>();
        // Both 0x0A and 0x0B get the KH row first, so KH is index 0 whenever it exists.
        if (version[1] == (byte)0x0A || version[1] == (byte)0x0B) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("test_type", "KH");
            map.put("test_value", "--");
            map.put("test_time", "--");
            map.put("test_history", "");
            map.put("connect_device", "--");
            map.put("if_control", "0");
            testList.add(map);
        }
        // Only 0x0B adds Mg and Ca as rows 1 and 2; uiHandler writes rows 1 and 2 under the same
        // condition, so its testList.set calls stay in range.
        if (version[1] == (byte)0x0B) {
            HashMap<String, Object> map1 = new HashMap<>();
            HashMap<String, Object> map2 = new HashMap<>();
            map1.put("test_type", "Mg");
            map1.put("test_value", "--");
            map1.put("test_time", "--");
            map1.put("test_history", "");
            map1.put("connect_device", "--");
            map1.put("if_control", "0");
            testList.add(map1);
            map2.put("test_type", "Ca");
            map2.put("test_value", "--");
            map2.put("test_time", "--");
            map2.put("test_history", "");
            map2.put("connect_device", "--");
            map2.put("if_control", "0");
            testList.add(map2);
        }
        // 清空检测结果与点表数据
        for (byte cyclesLen = 0;cyclesLen < 3;cyclesLen++) {
            // Clears the result values for all three rows, along with the hourly point flags and
            // enable bytes below.
            for (byte itemLen = 0; itemLen < 30; itemLen++) {
                resultValues[cyclesLen][itemLen] = 0;
            }
            for (byte itemLen = 0; itemLen < 24; itemLen++) {
                pointHoursOn[cyclesLen][itemLen] = 0;
                pointHoursOff[cyclesLen][itemLen] = 0;
            }
            pointEnabled[cyclesLen]=0;
        }

        infoText = (TextView) findViewById(R.id.mainInfoTest);
        infoLayout = (LinearLayout) findViewById(R.id.mainInfoLayout);
        //初始化布局管理器
        recyclerView = (RecyclerView) findViewById(R.id.testlist_recycler_view);
        // The list's size never depends on its content, which lets RecyclerView skip re-measuring
        // itself on item changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        //初始化适配器
        adapter = new TestListAdapter(this, testList);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SpacingDecoration());

        //清洗按扭
        Button btn1 = (Button) findViewById(R.id.washCup);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocked while a test is running; see showBusyDialog.
                if(showBusyDialog() > 0) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(SKH.this);
                builder.setMessage(R.string.skh_wash_tip);
                builder.setPositiveButton(R.string.cancel, (dialog, which) -> {
                    // cancel
                });
                // The command goes on the negative button, which carries the ok label; the
                // positive button carries cancel and does nothing.
                builder.setNegativeButton(R.string.ok, (dialog, which) -> {
                    // ok
                    byte[] values = new byte[]{'W', 'S', 'H'};
                    // Same frame form as every command here: three ASCII letters sent through
                    // sendFrame.
                    tcpClient.sendFrame(values, 5);
                });
                builder.create().show();
            }
        });
        //停止测试按扭
        Button btn2 = (Button) findViewById(R.id.stopTest);
        // Stop has no busy check, so it can be sent while a test runs.
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SKH.this);
                builder.setMessage("立刻结束当前测试？");
                builder.setPositiveButton(R.string.cancel, (dialog, which) -> {
                    // cancel
                });
                builder.setNegativeButton(R.string.ok, (dialog, which) -> {
                    // ok
                    byte[] values = new byte[]{'S', 'T', 'P'};
                    tcpClient.sendFrame(values, 5);
                });
                builder.create().show();
            }
        });
        //排空按扭
        Button btn3 = (Button) findViewById(R.id.emptyWater);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showBusyDialog() > 0) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(SKH.this);
                builder.setMessage(R.string.skh_drain_tip);
                builder.setPositiveButton(R.string.cancel, (dialog, which) -> {
                    // cancel
                });
                builder.setNegativeButton(R.string.ok, (dialog, which) -> {
                    // ok
                    byte[] values = new byte[]{'D', 'R', 'N'};
                    // Sent only after the ok button, once the busy check has passed.
                    tcpClient.sendFrame(values, 5);
                });
                builder.create().show();
            }
        });
        //自动测试按扭
        Button btn4 = (Button) findViewById(R.id.autoInTest);
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showBusyDialog() > 0) {
                    return;
                }
            }
        });

        //设置按扭
        Button btn5 = (Button) findViewById(R.id.go_setting);
        btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the stored user name with an empty default; the tester account may open
                // settings even while a test runs.
                String userChart = searchDevices.prefs.getString("pritavo:username", "");
                // Unlike showBusyDialog this compares testState with 0 exactly, so a negative
                // value blocks settings but not wash or drain.
                if (userChart.equals("tester") || testState == 0) {
                    Intent intent = new Intent();
                    intent.setClass(SKH.this, listActivityS.class);
                    startActivity(intent);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SKH.this);
                    builder.setMessage(R.string.skh_busy_setting);
                    builder.setPositiveButton(R.string.cancel, (dialog, which) -> {
                        // cancel
                    });
                    builder.create().show();
                }
            }
        });

        //返回
        LinearLayout btn8 = (LinearLayout) findViewById(R.id.back_btn);
        btn8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(searchDevices.currentPage == ""){
                    searchDevices.currentPage = "";
                }
                // finish leads to onDestroy, which cancels polling and closes the TCP socket or
                // BLE link.
                finish();
            }
        });

        //同步设备时间
        Button btn10 = (Button) findViewById(R.id.syn_time);
        btn10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cal = Calendar.getInstance();
                // Eleven bytes: TSI, then hour, minute, second, day, month, the year's last two
                // digits, its century and the weekday. Calendar.MONTH counts from 0, hence the +1
                // (March is 2 and goes out as 3); DAY_OF_WEEK runs from 1 for Sunday to 7 for
                // Saturday and is sent as is.
                byte[] values = new byte[]{
                        (byte) 'T',(byte) 'S',(byte) 'I',
                        (byte) (cal.get(Calendar.HOUR_OF_DAY)),
                        (byte) cal.get(Calendar.MINUTE),
                        (byte) cal.get(Calendar.SECOND),
                        (byte) cal.get(Calendar.DAY_OF_MONTH),
                        (byte) (cal.get(Calendar.MONTH) + 1),
                        (byte) (cal.get(Calendar.YEAR) % 100),
                        (byte) (cal.get(Calendar.YEAR) / 100),
                        (byte) (cal.get(Calendar.DAY_OF_WEEK)),
                };
                tcpClient.sendFrame(values, 5);
                System.out.println("---------month:"+(cal.get(Calendar.DAY_OF_MONTH)));
            }
        });

        // Redraws the result list on type 1 and the status bar on type 2; other what values are
        // ignored.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);

                DecimalFormat df = new DecimalFormat("0.0");
                if (msg.what == 1) {
                    //获取Bundle
                    Bundle bundle = msg.getData();
                    int typeValue = bundle.getInt("type");
                    if (typeValue == 1) {
                        /*
                        * test_type test_value,test_time
                        * */
                        HashMap<String, Object> map;

                        // Device time is built without zero padding, so hour 9 and minute 5 show
                        // as "9:5".
                        String lastTime = (deviceYear) + "-" + (deviceMonth) + "-" + (deviceDay) + " " +(deviceHour)+":"+(deviceMinute);
                        Button btn10 = (Button) findViewById(R.id.syn_time);
                        btn10.setText(lastTime);

                        map = new HashMap<>();
                        // Same condition that created row 0, so set(0) below always finds the row.
                        if (version[1] == (byte)0x0A || version[1] == (byte)0x0B) {
                            // Column 0 is the latest result; its time is shown as month-day
                            // hour:minute.
                            lastTime = (resultMonth[0][0])+"-"+(resultDay[0][0])+" "+(resultHour[0][0])+":"+ resultMinute[0][0];
                            map.put("test_type", "KH");
                            map.put("test_value", resultValues[0][0]);
                            map.put("test_time", lastTime);

                            // Five parallel strings: values, months, days, hours and minutes.
                            String[] historyValue = new String[5];
                            for (byte b = 0;b < 5;b++){
                                historyValue[b] = "";
                            }

                            // 最近10条记录
                            for (byte b = 0;b < 10;b++){
                                // Each string gets ten entries, each followed by a slash; with 812
                                // and 805 in columns 0 and 1 the value string starts "812/805/"
                                // and ends in "/". Position i in each of the five strings belongs
                                // to the same result.
                                historyValue[0] += resultValues[0][b] + "/";
                                historyValue[1] += resultMonth[0][b] + "/";
                                historyValue[2] += resultDay[0][b] + "/";
                                historyValue[3] += resultHour[0][b] + "/";
                                historyValue[4] += resultMinute[0][b] + "/";
                            }
                            // The new map uses the test_history_value key and has no test_history
                            // key like the initial rows.
                            map.put("test_history_value", historyValue);

                            map.put("connect_device", "--");
                            map.put("if_control", "0");
                            // Replaces the whole row map rather than editing it in place.
                            testList.set(0, map);
                        }

                        if (version[1] == (byte)0x0B) {
                            map = new HashMap<>();
                            lastTime = (resultMonth[1][0])+"-"+(resultDay[1][0])+" "+(resultHour[1][0])+":"+ resultMinute[1][0];
                            map.put("test_type", "Mg");
                            map.put("test_value", resultValues[1][0]);
                            map.put("test_time", lastTime);

                            String[] historyValue2 = new String[5];
                            for (byte b = 0;b < 5;b++){
                                historyValue2[b] = "";
                            }

                            // 最近10条记录
                            for (byte b = 0;b < 10;b++){
                                // Same ten-entry build as the KH row, taken from result row 1.
                                historyValue2[0] += resultValues[1][b] + "/";
                                historyValue2[1] += resultMonth[1][b] + "/";
                                historyValue2[2] += resultDay[1][b] + "/";
                                historyValue2[3] += resultHour[1][b] + "/";
                                historyValue2[4] += resultMinute[1][b] + "/";
                            }
                            map.put("test_history_value", historyValue2);

                            map.put("connect_device", "--");
                            map.put("if_control", "0");
                            testList.set(1, map);

                            map = new HashMap<>();
                            lastTime = (resultMonth[2][0])+"-"+(resultDay[2][0])+" "+(resultHour[2][0])+":"+ resultMinute[2][0];
                            map.put("test_type", "Ca");
                            map.put("test_value", resultValues[2][0]);
                            map.put("test_time", lastTime);

                            String[] historyValue3 = new String[5];
                            for (byte b = 0;b < 5;b++){
                                historyValue3[b] = "";
                            }

                            // 最近10条记录
                            for (byte b = 0;b < 10;b++){
                                // Same ten-entry build, taken from result row 2.
                                historyValue3[0] += resultValues[2][b] + "/";
                                historyValue3[1] += resultMonth[2][b] + "/";
                                historyValue3[2] += resultDay[2][b] + "/";
                                historyValue3[3] += resultHour[2][b] + "/";
                                historyValue3[4] += resultMinute[2][b] + "/";
                            }
                            map.put("test_history_value", historyValue3);

                            map.put("connect_device", "--");
                            map.put("if_control", "0");
                            testList.set(2, map);
                        }

                        // Re-attaching the same adapter and then notifying redraws every row.
                        recyclerView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();

                    } else if (typeValue == 2) {
                        // An empty result hides the status bar below.
                        String text = "";

                        // Text is built only while a test runs; otherwise it stays empty.
                        if(testState>0) {
                            // 测试模式前缀
                            switch (testMode) {
                                case 0:
                                case 1:
                                case 2:
                                    text += "";
                                    break;
                            }
                            // States with no case here, such as 4, leave the text empty and hide
                            // the bar.
                            switch (testState) {
                                case 1:
                                    text += "光学传感检查";
                                    break;
                                case 2:
                                case 3:
                                case 7:
                                case 12:
                                case 14:
                                case 16:
                                    text += getString(R.string.skh_testing);
                                    break;
                                case 9:
                                    text += "准备开始检测";
                                    break;
                                case 10:
                                    text += "即将完成检测";
                                    break;
                                case 20:
                                case 21:
                                    text += "检测完成,清洗中";
                                    break;
                                case 99:
                                    // 故障：附加故障码及说明
                                    text += "("+errorCode+")";
                                    // Codes with no case show only the bracketed number, so 40
                                    // gives "(40)".
                                    switch (errorCode) {
                                        case 21:
                                            text += "KH检测液滴加量过大";
                                            break;
                                        case 31:
                                            text += "光感传感数值过大，请检查";
                                            break;
                                        case 32:
                                        case 80:
                                            text += "光感稳定时间超时，请检查";
                                            break;
                                        case 51:
                                            text += "光学传感无变化，请检查检测液";
                                            break;
                                        case 77:
                                            text += "液位传感出错(低位)";
                                            break;
                                        case 78:
                                            text += "液位传感出错(高位)";
                                            break;
                                        case 79:
                                            text += "液位传感出错(双位)";
                                            break;
                                        case 81:
                                            text += "填充水体超时";
                                            break;
                                        case 82:
                                            text += "填充检测液超时";
                                            break;
                                        case 83:
                                            text += "液位传感出错(步骤三)";
                                            break;
                                        case 86:
                                            text += "进液量过多，检测超量程";
                                            break;
                                        default:
                                            text += "";
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            if (pendingCount > 0) {
                                text += "";
                            }
                        }

                        // 状态文字后追加1~3个点作为动态提示
                        if (dotCount < 3)
                            dotCount++;
                        else
                            dotCount = 1;

                        // dotCount advances on every type 2 message, even when the bar is hidden;
                        // with text shown three successive messages end in ".", ".." and "...".
                        if (!text.equals("")) {
                            infoLayout.setVisibility(View.VISIBLE);
                            for (int i=0;i<dotCount;i++) {
                                text+=".";
                            }
                            infoText.setText(text);
                        } else {
                            infoLayout.setVisibility(View.GONE);
                        }
                    }
                }

            }
        };

        // Link events: what 1 type 1 reports no link, what 1 type 2 stops polling, what 2 starts
        // polling, what 3 reconnects and what 4 reports a lost BLE link.
        connectionHandler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    //获取Bundle
                    Bundle bundle = msg.getData();
                    int typeValue = bundle.getInt("type");
                    // OK finishes the activity; cancel keeps the screen open with whatever link
                    // remains.
                    if (typeValue == 1) {

                        // Any exception while building or showing the dialog is printed and
                        // dropped.
                        try {
                            new AlertDialog.Builder(SKH.this)
                                    .setMessage(R.string.nolink)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (typeValue == 2) {
                        // Sent by ConnectThread when a reconnect fails, so polling and the
                        // watchdog both stop.
                        pollTimer.cancel();
                    }
                } else if (msg.what == 2) {
                    // Polling starts after 2 s and repeats every 2 s.
                    pollTimer = new Timer();
                    System.out.println("");
                    pollTimer.schedule(pollTask, 2000, 2000);
                    System.out.println("");
                } else if (msg.what == 3){
                    // The reconnect runs on its own thread because Socket.connect blocks, and
                    // Android forbids network calls on the main thread.
                    ConnectThread th = new ConnectThread();
                    th.start();
                } else if (msg.what == 4) {
                    // The dialog's single button carries the cancel label and finishes the
                    // activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(SKH.this);
                    builder.setMessage("连接已断开，将返回搜索界面");
                    builder.setPositiveButton(R.string.cancel, (dialog, which) -> {
                        finish();
                    });
                    builder.create().show();
                }
            }
        };

        // TCP starts the client's own connect thread; BLE starts polling at once and sends CHKI
        // then CHKS 200 ms apart.
        if (!BleController.sessionActive) {
            tcpClient.connectThread.start();
        } else {
            pollTimer = new Timer();
            pollTimer.schedule(pollTask, 2000, 2000);
            tcpClient.sendFrame(new byte[]{'C', 'H', 'K', 'I'}, 5);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            tcpClient.sendFrame(new byte[]{'C', 'H', 'K', 'S'}, 5);
        }

        //200毫秒后再发送一次请求
        try {
            // Both paths then sleep 200 ms more and send CHKS, so on BLE that query goes out
            // twice.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        tcpClient.sendFrame(new byte[]{'C', 'H', 'K', 'S'}, 5);
    }

    @Override
    public void onDestroy() {
        // Null when polling was never started, for example on TCP before connectionHandler gets
        // what 2.
        if (pollTimer != null) pollTimer.cancel();
        System.out.println("");
        // Hands the page name back to the search screen.
        searchDevices.currentPage = "main";

        // TCP: closes the shared socket unless keepSocket is set; BLE: disconnects and ends the
        // session.
        if (!BleController.sessionActive) {
            if (!keepSocket) {
                try {
                    TcpClient.socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            tcpConnected = false;
        } else {
            if (BleController.bleManager != null){
                BleController.bleManager.disconnect();
                BleController.sessionActive = false;
            }
        }

        // Clearing the id and every received flag makes the next visit request all data again.
        deviceId = "";
        statusReceived = 0;
        settingsReceived = 0;
        pageReceived = 0;
        syncReceived = 0;
        optionReceived = 0;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the page names that pollTask and the search screen check.
        searchDevices.currentPage = "SKH";
        currentPage = "main";
        System.out.println("---获得初始信息  resume skh");
        // The next first-group tick sends CHKI again after a return from another screen.
        statusReceived = 0;
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Only these three are cleared; syncReceived and optionReceived keep their values until
        // onDestroy.
        statusReceived = 0;
        settingsReceived = 0;
        pageReceived = 0;
        System.out.println("");
    }

    /**
     * Rebuilds the TCP link from scratch off the main thread and replaces the static stream
     * objects on TcpClient; on failure it only stops polling.
     */
    class ConnectThread extends Thread {
        @Override
        public void run() {
            try {
                // close the existing connection
                TcpClient.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A closed Socket cannot be reconnected, so a new one is created for each attempt.
            TcpClient.socket = new Socket();
            // create a socket address for the device on port 8080
            InetSocketAddress socAddress = new InetSocketAddress(tcpClient.host, 8080);
            try {
                // set the connect timeout
                TcpClient.socket.connect(socAddress, 1000);
                // get the output stream through socket
                TcpClient.outputStream = TcpClient.socket.getOutputStream();

                // autoFlush: true -- 自动刷新
                TcpClient.writer = new PrintWriter(TcpClient.outputStream, true);

                // create a PrintStream
                TcpClient.printStream = new PrintStream(TcpClient.outputStream);
            } catch (IOException e) {
                // Sends what 1 type 2, which cancels pollTimer without showing a dialog.
                Message msg=new Message();
                // 创建一个Bundle
                Bundle bundle = new Bundle();
                // 存入数据
                bundle.putInt("type", 2);
                msg.what = 1;
                // 将Bundle存入当前的msg
                msg.setData(bundle);
                // Posted to the main thread, since this runs on ConnectThread.
                connectionHandler.sendMessage(msg);

                e.printStackTrace();
            }
        }
    }




}
