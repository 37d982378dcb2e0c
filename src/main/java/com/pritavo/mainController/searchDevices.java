/*
 * Main screen of the app. It finds controller devices in three ways (a local-network scan through
 * DeviceScanner and DeviceSearch, a Bluetooth scan through BleController, and an account device
 * list fetched by RemoteRequests) and lists them in four RecyclerViews; a row's link icons open
 * the matching control screen over IP, remote or Bluetooth. Background work reports back through
 * static Handlers (videoHandler, searchHandler, updateHandler, timerHandler), each reading an int
 * from the message Bundle. That is why the device lists, many views, prefs and appContext are
 * static. onCreate must run initViews and then set appContext and prefs before the handlers and
 * scans start, since those paths read them. A side drawer also holds login and logout, an
 * app-update check with an ignore-this-version option, and a rotating notice line.
 */
package com.pritavo.mainController;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import com.pritavo.ChangeWater.changeWater;
import com.pritavo.ChangeWater.waterManagerRemote;
import com.pritavo.ChangeWaterRemote.changeWaterRemote;
import com.pritavo.PH_ORP_Tester.PH_ORP_Tester;
import com.pritavo.PH_ORP_Tester.PH_ORP_TesterRemote;
import com.pritavo.SKH.KMCRemote;
import com.pritavo.SKH.SKH;
import com.pritavo.Sensing.sensing;
import com.pritavo.SensingRemote.sensingRemote;
import com.pritavo.StepperMotor.mainStepperMotor;
import com.pritavo.StepperMotor.stepperDosingRemote;
import com.pritavo.doserSensor.doserSensor;
import com.pritavo.function.AutoTextView;
import com.pritavo.function.webActivity;
import com.pritavo.homeDiding.homeDiding;
import com.pritavo.homeDidingRemote.homeDidingRemote;
import com.pritavo.homeDidingS.homeDidingS;
import com.pritavo.homeLightSystem.homeLightSystem;
import com.pritavo.lightSystem.lightSystem;
import com.pritavo.mainControllerDosing.R;
import com.pritavo.mainORPSimpleSensor.ORPSimplesensorRemote;
import com.pritavo.mainORPSimpleSensor.mainORPSimpleSensor;
import com.pritavo.mainPHSensor.PHsensorRemote;
import com.pritavo.mainPHSensor.mainPHSensor;
import com.pritavo.padModeSystem.padModeSystem;
import com.pritavo.tdsHelper.tdsHelper;
import com.pritavo.webFuction.groupManager;

import app.bluetooth.BleController;
import device.DeviceCallback;
import app.device.DeviceInfo;
import app.device.DeviceListAdapter;
import app.device.DeviceListAdapter2;
import app.device.DeviceSearch;
import app.device.IpAddressView;
import app.device.RemoteRequests;
import app.device.TankSystemAdapter;
import app.dosing.LoadingDialog;
import app.dosing.AppUpdater;
import app.dosing.AppUtils;
import app.dosing.SpacingDecoration;
import com.android.volley.RequestQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity holding the shared state for device discovery; static members let other classes and the
 * static handlers reach the lists and views without an instance reference.
 */
@SuppressLint("NewApi")
public class searchDevices extends AppCompatActivity {

    /**
     * Shows localDevices through a DeviceListAdapter2; refreshLocalAdapter swaps in a new adapter
     * instance whenever that list is reloaded.
     */
    private RecyclerView deviceRecycler;
    private RecyclerView.LayoutManager deviceLayoutManager;
    private RecyclerView.Adapter deviceAdapter;

    /**
     * Uses the inner LocalDeviceAdapter, which reads its rows from foundDevices.
     */
    private RecyclerView localRecycler;
    private RecyclerView.Adapter localAdapter;
    private RecyclerView.LayoutManager localLayoutManager;

    /**
     * Shows bleDevices through a DeviceListAdapter; only adapter notifications refresh it, and it
     * is never replaced.
     */
    private RecyclerView bleRecycler;
    private RecyclerView.Adapter bleAdapter;
    private RecyclerView.LayoutManager bleLayoutManager;

    private DrawerLayout drawerLayout;
    private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;
    /**
     * Read by updateHandler when it builds the update dialog for message update=1.
     */
    public static String newVersionName = "";
    public static String newVersionMsg = "";
    private CoordinatorLayout rootLayout;
    /**
     * Views kept in static fields so updateLoginUi and the static handlers can reach them;
     * initViews rebinds them each time onCreate runs.
     */
    private static ImageView addGroupIcon;
    public static ProgressBar searchProgressBar;
    public static TextView searchProgressText;
    public static TextView searchStatusText;
    public static AutoTextView noticesText;
    /**
     * Rows for LocalDeviceAdapter. Each map is read under the keys "deviceTYPE" (an int[] of at
     * least four entries), "deviceID", and the optional "deviceIP", "deviceTime", "deviceBLEName"
     * and "deviceBLE". The presence of each optional key decides which link icon a row shows.
     */
    public static List<HashMap<String, Object>> foundDevices;
    /**
     * refreshGroupAdapter makes groupList this same list object, so a later clear() on
     * savedGroupList also empties the groups on screen.
     */
    public static List<HashMap<String, Object>> savedGroupList;
    /**
     * Account or remote device rows shown by deviceRecycler; removeDuplicateLocal prunes it
     * against foundDevices.
     */
    public static List<HashMap<String, Object>> localDevices;
    public static List<HashMap<String, Object>>  bleDevices;
    /**
     * Each entry must hold "title", "message" and "url" values, because NoticeRotator calls
     * toString() on all three.
     */
    public static List<HashMap<String, Object>> noticeList;
    public static List<HashMap<String, Object>> cachedDevices = new ArrayList<>();
    /**
     * Order must match the switch in the gopre dialog: index 0 opens the dosing preview, 1 the
     * sensor preview, 2 the water-change preview.
     */
    public static String[] presetNames;
    /**
     * Order must match the switch in the gosimalai dialog: index 0 opens the website, 1 the chat
     * link.
     */
    public static String[] linkOptions;

    /**
     * URL of the notice currently on screen; NoticeRotator sets it on each rotation, and tapping
     * noticesText opens it.
     */
    private static String noticeUrl = "";
    public static List<HashMap<String, Object>> groupList;
    private ImageView padModeButton;
    private static ImageView gosimalaiButton, gopreButton, inputIpButton;
    private static ImageView restartButton;
    private static ImageView myMsgButton,askButton;
    private static TextView nameText, loadText;
    public static LinearLayout searchInfoLayout;
    private RecyclerView groupRecycler;

    private RecyclerView.Adapter groupAdapter;
    private RecyclerView.LayoutManager groupLayoutManager;
    private Toolbar toolbar;
    private static ImageView websearchIcon;
    /**
     * Activity-private preferences from getPreferences. Keys used here include the login name and
     * password, "NAME:" plus a device ID for custom row names, "forgetVer", "ipStoreString" and
     * the "padmode:" slots.
     */
    public static SharedPreferences prefs;
    /**
     * One shared editor for prefs; some paths call apply() and others commit(), and both flush
     * every pending edit made through this editor.
     */
    public static SharedPreferences.Editor prefsEditor;
    public static BleController bleController;
    /**
     * Replaced by a fresh instance before each full scan, because a Java Thread such as scanThread
     * can only be started once.
     */
    public static DeviceScanner deviceScanner;
    public static DeviceCallback deviceCallback;
    public static RequestQueue requestQueue;
    /**
     * largeScreen gates the pad-mode button in the rename dialog. deviceOpened is set by some
     * paths of openDeviceIp and cleared in onResume.
     */
    public static boolean largeScreen, deviceOpened;
    /**
     * Grows by one on every notice rotation; NoticeRotator takes it modulo the list size, so it
     * never indexes past the end.
     */
    private static int noticeIndex = 0;
    private static Handler noticeHandler;
    /**
     * Type array of the device most recently sent to a Bluetooth connect by openBleDevice.
     */
    public static int[] deviceType;

    /**
     * Row marker colors per device kind, passed to Color.parseColor in LocalDeviceAdapter. Each
     * must stay a valid "#RRGGBB" string, or binding a row throws IllegalArgumentException.
     */
    public static String atoColor = "#edab15";
    public static String dosingColor = "#ababab";
    public static String stepDosingColor = "#8e5cc4";
    public static String phOrpColor= "#d84a6a";
    public static String orpControlColor = "#c2682c";
    public static String khTesterColor = "#2f8f5b";
    public static String kmcTesterColor= "#1f9aa6";
    public static String orpPhTesterColor = "#b0447e";
    public static String phTesterColor = "#d1475a";
    public static String fallbackColor = "#4f6bd1";
    public static String waterChangerColor = "#2a86d6";//7
    public static String defaultColor = "#7a7f87";
    /**
     * Created only by updateHandler on update=2; update=3, update=4 and any non-zero progress call
     * it directly and assume it already exists.
     */
    public static ProgressDialog downloadDialog;
    /**
     * Shown as a non-cancelable dialog by openBleDevice while a Bluetooth connection is pending.
     */
    public static LoadingDialog loadingDialog;

    private GoogleApiClient apiClient;

    /**
     * Main-thread command handler. Messages carry an int under "video" that selects the action: 2
     * dedupe, 3 redraw groups and local rows, 4 clear found devices, 5 check a device list, 6
     * start notices, 7 login UI, 9 redraw found rows, 19 release the Bluetooth receiver.
     */
    public static Handler videoHandler;
    /**
     * On what == 1, waits 200 ms and then checks the IP taken from the message bundle.
     */
    static Handler timerHandler;
    /**
     * Used by canHandleIntent to reach the PackageManager.
     */
    public static Application application;
    /**
     * The activity itself, set in onCreate; the static handlers build dialogs and toasts with it,
     * so it must be an Activity context rather than the application.
     */
    public static Context appContext;
    /**
     * When false, removeDuplicateLocal skips pruning and the adapter rebuild but still notifies
     * the found-device and Bluetooth adapters.
     */
    public static boolean dedupEnabled = true;
    /**
     * When false, onCreate skips both the version check and the announcement fetch.
     */
    public static boolean updateCheckEnabled = true;
    /**
     * Compared with nowVersionCode and the stored "forgetVer" to decide whether the update dialog
     * is offered.
     */
    public static int newVersionCode;
    /**
     * When above zero and the message button branch runs, updateLoginUi gives the button the
     * animated icon.
     */
    public static int unreadMsgCount;
    /**
     * Upper-cased SIM country code from getSimCountry; appended to the user name in the drawer and
     * checked by LocalDeviceAdapter.
     */
    public static String simCountry = "";
    private static int nowVersionCode;
    /**
     * Slash-separated list of saved IP strings, loaded from prefs by connectSavedIps.
     */
    public static String ipStoreString = "";
    /**
     * Set to "searchDevices" in onCreate and onResume so other screens can tell this page is in
     * front.
     */
    public static String currentPage = "";
    public static String extraTag = "";
    public static int port1 = 6066,port2=6066,port3=6066,port4=6066,port5=6066,port6=6066;
    public static String remoteServer = "203,0,113,10";
    public static String deviceName = "";
    public static List<HashMap<String, Object>> ssidList = new ArrayList<>();
    /**
     * Set by the first Back press and cleared 2 s later on a Timer thread; a second press while it
     * is true exits.
     */
    private static Boolean backPressed =false;




    /**
     * Posts video=4 so refreshFoundDevices runs on the thread that created videoHandler, the UI
     * thread in onCreate. It throws NullPointerException if called before onCreate has created the
     * handler.
     */
    public static void sendRefreshMessage()
    {
        Message msg = new Message();
        Bundle b3 = new Bundle();
        b3.putInt("video", 4);
        msg.setData(b3);
        videoHandler.sendMessage(msg);
    }

    /**
     * Two-step exit: the first Back press shows a toast and opens a 2 s window, and a second press
     * inside that window finishes and ends the process.
     */
    private void handleBackExit() {
        if (!backPressed) {
            // The flag stays true until the Timer task below clears it, so only a press within
            // those 2000 ms reaches the else branch.
            backPressed = true;
            Toast.makeText(this, getResources().getString(R.string.press_again_exit), Toast.LENGTH_SHORT).show();

            // 2 秒钟内再次点击才退出
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    backPressed = false;
                }
            }, 2000);
        } else {
            // 再次点击才退出
            try {
                // Pauses 500 ms before finish() and System.exit(0); System.exit ends the whole
                // process, including scan threads and handlers.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            finish();
            System.exit(0);
        }
    }

    /**
     * Needs appContext to be set already, which is why onCreate calls it only after assigning
     * appContext. The result is upper-cased and trimmed, so " us" becomes "US".
     */
    public static String getSimCountry() {
        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimCountryIso().toUpperCase().trim();
    }
    /**
     * Binds every view and click listener, then creates the lists and the four recyclers. The
     * listeners read prefs and appContext only when clicked, so they can be wired before onCreate
     * assigns those fields.
     */
    private void initViews() {
        drawerLayout = findViewById(R.id.drawer_layout);
        leftDrawer = findViewById(R.id.left_drawer);

        rootLayout = findViewById(R.id.layoutRoot);
        searchProgressBar = findViewById(R.id.progressBar1);
        searchProgressText = findViewById(R.id.search_device2);
        searchStatusText = findViewById(R.id.search_device);
        noticesText = findViewById(R.id.notices);
        searchInfoLayout = findViewById(R.id.searchInfo);
        myMsgButton = findViewById(R.id.my_msg);
        askButton = findViewById(R.id.ask);
        nameText = findViewById(R.id.name);
        loadText = findViewById(R.id.load);
        websearchIcon = findViewById(R.id.action_websearch);

        addGroupIcon = findViewById(R.id.add_group);

        // Opens the group manager screen.
        addGroupIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent groupIntent = new Intent();
                groupIntent.setClass(searchDevices.this, groupManager.class);
                startActivity(groupIntent);
            }
        });

        // Manual rescan button. What it does depends on AppUtils.getConnectionType: types 1 and 3
        // reload the account side, type 2 probes only the gateway, and type 3 also runs a full
        // local scan.
        websearchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Drawable drawable;
                // The button does nothing unless DeviceScanner.scanning is true.
                if(DeviceScanner.scanning) {
                    // For types 1 and 3 it starts the Bluetooth scan when BLUETOOTH_CONNECT is
                    // granted, or otherwise shows a notice. Then it empties the account and group
                    // lists and asks the handler to redraw them.
                    if (AppUtils.getConnectionType(searchDevices.this) == 1 || AppUtils.getConnectionType(searchDevices.this) == 3) {
                        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT)!= PackageManager.PERMISSION_GRANTED){
                            androidx.appcompat.app.AlertDialog.Builder builder = new AlertDialog.Builder(searchDevices.this);
                            builder.setMessage("蓝牙未授权,无法使用蓝牙设备");
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.show();
                        }else{
                            bleController.startScan();
                        }
                        // Cleared before the remote fetch, so the fetched results start from empty
                        // lists instead of adding to old rows.
                        localDevices.clear();
                        savedGroupList.clear();
                        Message msg = new Message();
                        Bundle b2 = new Bundle();
                        b2.putInt("video", 3);
                        msg.setData(b2);
                        // video=3 makes videoHandler call refreshGroupAdapter and
                        // refreshLocalAdapter on the UI thread.
                        videoHandler.sendMessage(msg);

                        // The remote device list is requested only when a user name is stored; an
                        // empty name means logged out.
                        if (!prefs.getString("pritavo:username", "").equals("")) {
                            new Thread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.e("setwifi", "+ new thread to get remote!!! +");
                                            RemoteRequests.fetchDeviceList(requestQueue,
                                                    prefs.getString("pritavo:username", ""));

                                        }
                                    }

                            ).start();
                        }
                    }
                    // Updates the drawer's name and login label for the current connection type.
                    searchDevices.updateLoginUi(searchDevices.appContext);
                    // Type 2 clears the found rows and animates the search icon for a fixed 3 s
                    // while only the gateway address is probed.
                    if (AppUtils.getConnectionType(searchDevices.this) == 2) {
                        foundDevices.clear();
                        bleDevices.clear();
                        localAdapter.notifyDataSetChanged();
                        websearchIcon.setImageResource(R.drawable.vector_sycn_animate2);
                        drawable = websearchIcon.getDrawable();
                        if (drawable instanceof Animatable) {
                            ((Animatable) drawable).start();
                        }
                        final Drawable finalDrawable = drawable;
                        // A 3000 ms timer with unused 100 ms ticks, used only as a delay; onFinish
                        // puts back the static search icon, but only if the drawable was
                        // animatable.
                        new CountDownTimer(3000, 100) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                if (finalDrawable instanceof Animatable) {
                                    ((Animatable) finalDrawable).stop();
                                    websearchIcon.setImageResource(R.drawable.vector_search);
                                }
                            }
                        }.start();
                        DeviceScanner.checkDevice(AppUtils.getGatewayAddress(searchDevices.this));
                    } else
                    if (AppUtils.getConnectionType(searchDevices.this) == 3) {
                        refreshFoundDevices();
                        websearchIcon.setImageResource(R.drawable.vector_sycn_animate2);
                        drawable = websearchIcon.getDrawable();
                        if (drawable instanceof Animatable) {
                            ((Animatable) drawable).start();
                        }
                        try {
                            deviceScanner = new DeviceScanner(appContext);
                            deviceScanner.scanThread.start();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });

        // Opens the user's message page in the browser, with a URL built from the stored login
        // fields.
        myMsgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String userURL = "https://www.vendor.example/showmysea/communicate/applogin.php?user="
                        +prefs.getString("pritavo:username","")
                        +""+prefs.getString("pritavo:password","");

                Intent intent4 = new Intent("android.intent.action.VIEW");
                intent4.setData(Uri.parse(userURL));
                startActivity(intent4);
            }
        });

        // Opens the in-app web screen.
        askButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent webintent = new Intent();
                webintent.setClass(searchDevices.this, webActivity.class);
                startActivity(webintent);
            }
        });

        // Login and logout label. For connection types 0 and 2 it only shows the no-network
        // dialog; otherwise it opens the login screen or asks to confirm logout.
        loadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(AppUtils.getConnectionType(searchDevices.this)==0
                        ||AppUtils.getConnectionType(searchDevices.this)==2){
                    androidx.appcompat.app.AlertDialog.Builder builder = new AlertDialog.Builder(searchDevices.this)
                            .setMessage(getResources().getString(R.string.no_net))
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    builder.show();
                }else{
                    if (Objects.equals(prefs.getString("pritavo:username", ""), "")) {
                        Intent loadIntent = new Intent(searchDevices.this, loadActivity.class);
                        // Request code 0; onActivityResult reacts to any RESULT_OK by refetching
                        // the device list.
                        startActivityForResult(loadIntent, 0);
                    } else {
                        androidx.appcompat.app.AlertDialog.Builder builder = new AlertDialog.Builder(searchDevices.this).setMessage(R.string.logout_tip)
                                .setPositiveButton(getResources().getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Keeps the outgoing name under a second key before
                                                // clearing the login, so that name survives logout.
                                                prefsEditor.putString("pritavo:username2", prefs.getString("pritavo:username", ""));
                                                prefsEditor.putString("pritavo:username", "");
                                                prefsEditor.putString("pritavo:password", "");
                                                // apply() writes in the background, but the
                                                // in-memory prefs change at once, so updateLoginUi
                                                // below already sees the empty name.
                                                prefsEditor.apply();
                                                searchDevices.updateLoginUi(searchDevices.appContext);
                                                localDevices.clear();
                                                savedGroupList.clear();
                                                Message msg = new Message();
                                                Bundle b2 = new Bundle();
                                                b2.putInt("video", 3);
                                                msg.setData(b2);
                                                // video=3 redraws the now-empty group and account
                                                // lists.
                                                videoHandler.sendMessage(msg);
                                            }
                                        }
                                )
                                .setNegativeButton(getResources().getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }
                                );
                        builder.show();
                    }
                }
            }
        });

        // Opens the system Wi-Fi settings and then ends this process, so the app starts fresh
        // after the network changes.
        ImageView changewifi = findViewById(R.id.changewifi);
        changewifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
                System.exit(0);
            }
        });

        noticesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns when there are no notices, since noticeUrl has not been set by a
                // rotation yet.
                if (noticeList.size() == 0) return;
                String url = noticeUrl;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });




        //restart
        restartButton = findViewById(R.id.restart);
        // Restart button: schedules this activity to launch again 100 ms from now and then kills
        // the process, so the alarm brings up a new process.
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(searchDevices.this, searchDevices.class);
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request
                // code, and FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
                PendingIntent restartIntent = PendingIntent.getActivity(
                        searchDevices.this,
                        123456,
                        intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent);
                System.exit(0);

            }
        });

        //gosimalai
        gosimalaiButton = findViewById(R.id.gosimalai);
        // Links button: offline types 0 and 2 get the no-network dialog; otherwise a list of
        // linkOptions opens the website or a chat link.
        gosimalaiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(AppUtils.getConnectionType(searchDevices.this)==0
                        ||AppUtils.getConnectionType(searchDevices.this)==2){
                    androidx.appcompat.app.AlertDialog.Builder builder = new AlertDialog.Builder(searchDevices.this)
                            .setMessage(getResources().getString(R.string.no_net))
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    builder.show();
                }else{
                    androidx.appcompat.app.AlertDialog.Builder goApp = new androidx.appcompat.app.AlertDialog.Builder(searchDevices.this)
                            .setTitle(searchDevices.this.getResources().getString(R.string.app_name))
                            .setItems(linkOptions, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent;
                                    switch (which) {
                                        case 0:
                                            intent = new Intent("android.intent.action.VIEW");
                                            intent.setData(Uri.parse("https://www.vendor.example"));
                                            startActivity(intent);
                                            break;
                                        case 1:
                                            intent = new Intent("android.intent.action.VIEW");
                                            intent.setData(Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=123456789&version=1"));
                                            // The chat link uses a custom scheme; canHandleIntent
                                            // checks that some activity resolves it, because
                                            // startActivity would otherwise throw
                                            // ActivityNotFoundException.
                                            if (!canHandleIntent(intent)) {
                                                Toast.makeText(searchDevices.this, R.string.qq_not_installed, Toast.LENGTH_SHORT).show();
                                            } else {
                                                startActivity(intent);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            })
                            .setNegativeButton(searchDevices.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    goApp.show();
                }
            }
        });


        // Manual IP entry. A valid address goes straight to DeviceScanner.checkDevice; an invalid
        // one shows an error whose OK button reopens this dialog.
        inputIpButton = (ImageView) findViewById(R.id.input_ipbt);
        inputIpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder inputIpBuilder = new AlertDialog.Builder(searchDevices.this);
                inputIpBuilder.setTitle(R.string.input_ip);
                IpAddressView inputIpView = new IpAddressView(searchDevices.this);
                inputIpBuilder.setView(inputIpView);
                inputIpBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                inputIpBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The last octet must lie strictly between 0 and 255, so 1 to 254 pass
                        // while 0 and 255 are rejected; the first three octets are not checked
                        // here.
                        if ((inputIpView.getFourthText()< 255)&&(inputIpView.getFourthText()>0)) {
                            DeviceScanner.checkDevice(inputIpView.getText());
                        } else {

                            androidx.appcompat.app.AlertDialog.Builder errorBuilder = new AlertDialog.Builder(searchDevices.this);
                            errorBuilder.setMessage(R.string.entervalidip);
                            errorBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            errorBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reopens the entry dialog by clicking the button in code.
                                    inputIpButton.performClick();
                                }
                            });
                            errorBuilder.show();
                        }
                    }
                });
                inputIpBuilder.create().show();
            }
        });

        //gopre
        gopreButton = findViewById(R.id.gopre);
        // Preview button: opens a chosen device screen in preview mode, with no device behind it.
        gopreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(searchDevices.this)
                        .setTitle(searchDevices.this.getResources().getString(R.string.gopretip))
                        .setItems(presetNames, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent;
                                switch (which) {
                                    case 0:
                                    // Preview launches pass preview=true, an empty IP and device
                                    // ID, and a fixed version byte array under the key that each
                                    // screen reads.
                                    intent = new Intent(searchDevices.this, homeDidingS.class);
                                    intent.putExtra("preview", true);
                                    intent.putExtra("openIP", "");
                                    intent.putExtra("mDeviceID", "");
                                    intent.putExtra("didingVersion", new byte[]{9, 4, 2, 50});
                                    startActivity(intent);
                                    break;
                                    case 1:
                                        intent = new Intent(searchDevices.this, sensing.class);
                                        intent.putExtra("preview", true);
                                        intent.putExtra("openIP", "");
                                        intent.putExtra("mDeviceID", "");
                                        intent.putExtra("sensingVersion", new byte[]{9, 3, 1, 10});
                                        startActivity(intent);
                                    break;
                                    case 2:
                                        intent = new Intent(searchDevices.this, changeWater.class);
                                        intent.putExtra("preview", true);
                                        intent.putExtra("openIP", "");
                                        intent.putExtra("mDeviceID", "");
                                        intent.putExtra("changeWaterVersion", new byte[]{9, 7, 1, 10});
                                        startActivity(intent);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        })
                        .setNegativeButton(searchDevices.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            }
        });

        // The lists must exist before the adapters below, because each adapter stores a reference
        // to its list; replacing a list object later needs a new adapter, as the refresh methods
        // do.
        foundDevices = new ArrayList<>();
        bleDevices = new ArrayList<>();
        localDevices = new ArrayList<>();
        groupList = new ArrayList<>();
        savedGroupList = new ArrayList<>();
        noticeList = new ArrayList<>();

        groupRecycler = findViewById(R.id.tank_group_view);
        groupRecycler.setHasFixedSize(true);
        groupLayoutManager = new LinearLayoutManager(this);
        groupRecycler.setLayoutManager(groupLayoutManager);
        // Holds the current groupList reference; refreshGroupAdapter rebuilds it after groupList
        // is reassigned.
        groupAdapter = new TankSystemAdapter(this, groupList);
        groupRecycler.setAdapter(groupAdapter);

        deviceRecycler = findViewById(R.id.my_recycler_view);
        deviceRecycler.setHasFixedSize(true);
        deviceLayoutManager = new LinearLayoutManager(this);
        deviceRecycler.setLayoutManager(deviceLayoutManager);
        deviceAdapter = new DeviceListAdapter2(this, localDevices);
        deviceRecycler.setAdapter(deviceAdapter);


        localRecycler = findViewById(R.id.local_recycler_view);
        localRecycler.setHasFixedSize(true);
        localLayoutManager = new LinearLayoutManager(this);
        localRecycler.setLayoutManager(localLayoutManager);
        // LocalDeviceAdapter takes no list argument; it reads the static foundDevices on every
        // bind.
        localAdapter = new LocalDeviceAdapter();
        localRecycler.setAdapter(localAdapter);

        bleRecycler = findViewById(R.id.ble_recycler_view);
        bleRecycler.setHasFixedSize(true);
        bleLayoutManager = new LinearLayoutManager(this);
        bleRecycler.setLayoutManager(bleLayoutManager);
        bleAdapter = new DeviceListAdapter(this, bleDevices);
        bleRecycler.setAdapter(bleAdapter);
        // Adds the same spacing decoration once to each of the four recyclers; calling this again
        // would stack spacing.
        groupRecycler.addItemDecoration(new SpacingDecoration());
        localRecycler.addItemDecoration(new SpacingDecoration());
        deviceRecycler.addItemDecoration(new SpacingDecoration());
        bleRecycler.addItemDecoration(new SpacingDecoration());
    }



    /**
     * Drawer header. Online types 1 and 3 show the user name, plus " (CC)" when a SIM country is
     * known, and a login or logout label. Other types hide both views. The message button ends
     * hidden on every path.
     */
    public static void updateLoginUi(Context ctx){
        if ((AppUtils.getConnectionType(ctx)==1)||(AppUtils.getConnectionType(ctx)==3)) {

            String name = prefs.getString("pritavo:username", "");
            // With name "user" and simCountry "US" the label reads "user (US)"; with no country it
            // shows just the name, which may be empty.
            String important_name = (simCountry.equals("")) ? name : name + " (" + simCountry + ")";
            nameText.setText(important_name);
            if ((!Objects.equals(prefs.getString("pritavo:username", ""), ""))) {
                loadText.setText(R.string.logout);
                // This branch still sets the message button's icon from unreadMsgCount, then
                // returns before the final hide.
                if (isChineseLocale(ctx)) {
                    myMsgButton.setVisibility(View.GONE);
                    if (unreadMsgCount > 0) {
                        myMsgButton.setImageResource(R.drawable.vector_msg_animate);
                        Drawable drawable = myMsgButton.getDrawable();
                        if (drawable instanceof Animatable) {
                            ((Animatable) drawable).start();
                        }
                    } else {
                        myMsgButton.setImageResource(R.drawable.vector_nomsg);
                    }
                    return;
                }
            } else {
                loadText.setText(R.string.login);
            }
        } else {
            // Offline types hide the name and label; onResume makes the label visible again before
            // calling this method.
            nameText.setVisibility(View.GONE);
            loadText.setVisibility(View.GONE);
        }
        myMsgButton.setVisibility(View.GONE);

    }

    /**
     * Reads the language of the configuration's primary locale; updateLoginUi and showUpdateDialog
     * use it to choose their branches.
     */
    public static boolean isChineseLocale(Context ctx) {
        return ctx.getResources().getConfiguration().locale.getLanguage().endsWith("");
    }
    /**
     * Converts the display size to density-independent units by dividing pixels by density; for
     * example 1080 px at density 3.0 gives 360. The larger of width and height is compared with
     * the threshold.
     */
    public static boolean isLargeScreen(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        float screenWidth = dm.widthPixels / dm.density;
        float screenHeight = dm.heightPixels / dm.density;
        return Math.max(screenWidth, screenHeight) >=7.0;
    }


    /**
     * Update prompt. "Not now" does nothing, "Update" hands off to AppUpdater.downloadApk, and
     * "Ignore" stores this version code so the check in onCreate skips it.
     */
    public static void showUpdateDialog(Context ctx, CharSequence updateTitle, CharSequence updateMessage) {
        AlertDialog.Builder update = new AlertDialog.Builder(ctx);
        if (searchDevices.isChineseLocale(ctx)) {
            update.setTitle("" + updateTitle);
            update.setMessage(updateMessage);
        } else {
            update.setTitle("New Version" + updateTitle);
            update.setMessage("Optimize some functions");
        }
        update.setNegativeButton(R.string.notnow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        update.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUpdater.downloadApk(ctx);
            }
        });
        update.setNeutralButton(R.string.ignore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which){
                    // Stores only this exact code, so a later, higher newVersionCode is offered
                    // again.
                    prefsEditor.putInt("forgetVer", newVersionCode);
                    prefsEditor.commit();
            }
        });
        update.create().show();

    }

    /**
     * Probes each saved IP that lies on the current gateway's /24 subnet. Entries are split on
     * "/", and each one is compared with the first three gateway octets followed by a dot.
     */
    public static void connectSavedIps() {
        ipStoreString = prefs.getString("ipStoreString", "");
        String[] IP = ipStoreString.split("/");
        Log.d("", "ipStoreString =" + ipStoreString);

        // May be null when no gateway is known, and the condition below checks that before
        // indexing it.
        int[] ipNums = AppUtils.getGatewayBytes(appContext);

        if(!ipStoreString.equals(""))
            for (String s : IP) {
                // Cutting the last 1, 2 or 3 characters lets a one-, two- or three-digit final
                // octet match the same prefix; the length > 6 guard keeps those substring calls in
                // range.
                if((s.length()>6)
                        &&(ipNums!=null)
                        &&((s.substring(0, s.length() - 1).equals(ipNums[0] + "." + ipNums[1] + "." + ipNums[2] + "."))
                        ||(s.substring(0, s.length() - 2).equals(ipNums[0] + "." + ipNums[1] + "." + ipNums[2] + "."))
                        ||(s.substring(0, s.length() - 3).equals(ipNums[0] + "." + ipNums[1] + "." + ipNums[2] + "."))))
                    DeviceScanner.checkDevice(s);
            }
    }


    /**
     * Returns true when at least one activity can take the intent as a default action; a null
     * query result counts as zero.
     */
    public boolean canHandleIntent(Intent intent) {
        List<ResolveInfo> resolveInfo = application.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        int size = 0;
        if (resolveInfo != null) {
            size = resolveInfo.size();
        }
        return (size > 0);
    }

    /**
     * Builds the app-indexing view action that onStart and onStop report for this page.
     */
    public Action getIndexAction() {
        Thing object = new Thing.Builder().setName("searchDevices Page").setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]")).build();
        return new Action.Builder("http://schema.org/ViewAction").setObject(object).setActionStatus("http://schema.org/CompletedActionStatus").build();
    }

    /**
     * Clears found and Bluetooth rows. Only localAdapter is notified here; bleAdapter sees the
     * empty list on its next notification.
     */
    public void refreshFoundDevices()
    {
        foundDevices.clear();
        bleDevices.clear();
        localAdapter.notifyDataSetChanged();
    }

    /**
     * Removes from localDevices every row whose ID matches a found device, then rebuilds the local
     * adapter. The found and Bluetooth adapters are notified either way.
     */
    public void removeDuplicateLocal()
    {
        if(dedupEnabled) {
            for (int j = 0; j < foundDevices.size(); j++) {
                int k = 0;
                // k is not advanced after a removal, because the next row shifts into index k;
                // advancing would skip it when two matching rows are adjacent.
                while (k < localDevices.size()) {
                    if (foundDevices.get(j).get("deviceID").equals(localDevices.get(k).get(""))) {
                        localDevices.remove(k);
                        continue;
                    }
                    k++;
                }
            }
            refreshLocalAdapter();
        }
        localAdapter.notifyDataSetChanged();
        bleAdapter.notifyDataSetChanged();
    }

        /**
         * Starts a Bluetooth connection to found row index. Only kinds 10 and 11 are handled, and
         * only when BleController.bleManager exists; other kinds do nothing.
         */
        public void openBleDevice(int index)
    {

        int[] deviceType = (int[]) foundDevices.get(index).get("deviceTYPE");
        String deviceID = (String) foundDevices.get(index).get("deviceID");
        switch (deviceType[1]) {
            case 10:
            case 11:
                if(BleController.bleManager!=null) {
                    // The advertised Bluetooth name becomes BleController.defaultPin before
                    // connecting.
                    BleController.defaultPin = foundDevices.get(index).get("deviceBLEName").toString();
                    searchDevices.deviceType = (int[]) foundDevices.get(index).get("deviceTYPE");
                    // Connects with a 15000 ms timeout using fixed service and characteristic
                    // UUIDs; the result arrives through bleController.gattCallback, not here.
                    BleController.bleManager.connect(bleController.context,
                    (BluetoothDevice) foundDevices.get(index).get("deviceBLE"),
                        15000L, "0000fff0-0000-1000-8000-00885f9b34fb", "0000fff2-2000-1000-8000-00885f9b34fb",
                        "0000fff1-1000-1000-8000-00885f9b34fb",searchDevices.bleController.gattCallback
                     );
                    Log.d("",BleController.defaultPin);
                    // A non-cancelable loading dialog stays up until code elsewhere dismisses it,
                    // so the user cannot back out mid-connect.
                    loadingDialog = new LoadingDialog(searchDevices.this);
                    loadingDialog.setMessage("");
                    loadingDialog.show();
                    loadingDialog.setCancelable(false);
                }
        }



    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards permission results to the Bluetooth controller's requester after the default
        // handling.
        bleController.requester.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Opens the IP control screen for found row index. deviceType[0] selects the family and
     * deviceType[1] the kind, and every launch passes the IP, the ID and the four type entries as
     * a byte array.
     */
    public void openDeviceIp(int index)
    {

        int[] deviceType = (int[]) foundDevices.get(index).get("deviceTYPE");
        String deviceID = (String) foundDevices.get(index).get("deviceID");
        String deviceIP = (String) foundDevices.get(index).get("deviceIP");
        Intent intent;
        // Families 7, 8 and 9 branch further on the kind; families 12 and 13 always open
        // homeDidingS; any other family returns without opening anything.
        switch (deviceType[0])
        {
            case 9:
            case 8:
            case 7:
                switch (deviceType[1])
                {
                    case 1://openLightSystem
                        intent = new Intent();
                        intent.putExtra("openIP",  deviceIP);
                        intent.putExtra("mDeviceID", deviceID);
                        // Each int is narrowed to a byte, so a value above 127 wraps; 200, for
                        // example, arrives as -56.
                        intent.putExtra("Version",  new byte[]{(byte) deviceType[0], (byte) deviceType[1],(byte) deviceType[2],(byte) deviceType[3]});
                        intent.setClass(this, lightSystem.class);
                        startActivity(intent);
                    return;
                    case 3://openSensing
                        intent = new Intent();
                        intent.putExtra("openIP",  deviceIP);
                        intent.putExtra("mDeviceID", deviceID);
                        intent.putExtra("sensingVersion",
                                new byte[]{(byte) deviceType[0], (byte) deviceType[1],
                                        (byte) deviceType[2], (byte) deviceType[3]});
                        intent.setClass(this, sensing.class);
                        startActivity(intent);
                        break;
                    case 4://openDosing
                        // Kind 4 opens homeDidingS when deviceType[2] is not 1 and deviceType[3]
                        // is at least 4. For example {9,4,2,5} opens homeDidingS while {9,4,1,7}
                        // or {9,4,2,3} opens homeDiding.
                        if ((deviceType[2]!=1)&&(deviceType[3]>=4)) {
                            intent = new Intent();
                            intent.putExtra("openIP",  deviceIP);
                            intent.putExtra("mDeviceID", deviceID);
                            intent.putExtra("didingVersion", new byte[]{(byte) deviceType[0], (byte) deviceType[1],(byte) deviceType[2],(byte) deviceType[3]});
                            intent.setClass(this, homeDidingS.class);
                        }else{
                            intent = new Intent();
                            intent.putExtra("openIP",  deviceIP);
                            intent.putExtra("mDeviceID", deviceID);
                            intent.putExtra("didingVersion", new byte[]{(byte) deviceType[0], (byte) deviceType[1],(byte) deviceType[2],(byte) deviceType[3]});
                            intent.setClass(this, homeDiding.class);
                        }
                        startActivity(intent);
                    break;
                    case 6://PHSensor
                        intent = new Intent();
                        intent.putExtra("openIP",  deviceIP);
                        intent.putExtra("mDeviceID", deviceID);
                        intent.putExtra("PHSensorVersion",
                                new byte[]{(byte) deviceType[0], (byte) deviceType[1],
                                        (byte) deviceType[2], (byte) deviceType[3]});
                        intent.setClass(this, mainPHSensor.class);
                        startActivity(intent);
                    return;
                    case 7://ChangeWaterVersion
                        intent = new Intent();
                        intent.putExtra("openIP",  deviceIP);
                        intent.putExtra("mDeviceID", deviceID);
                        intent.putExtra("changeWaterVersion",
                                new byte[]{(byte) deviceType[0], (byte) deviceType[1],
                                        (byte) deviceType[2], (byte) deviceType[3]});
                        intent.setClass(this, changeWater.class);
                        startActivity(intent);
                    return;
                    case 8://StepperVersion
                        intent = new Intent();
                        intent.putExtra("openIP",  deviceIP);
                        intent.putExtra("mDeviceID", deviceID);
                        intent.putExtra("StepperVersion",
                                new byte[]{(byte) deviceType[0], (byte) deviceType[1],
                                        (byte) deviceType[2], (byte) deviceType[3]});
                        intent.setClass(this, mainStepperMotor.class);
                        startActivity(intent);
                    return;
                    case 9://ORPSimpleSensor
                        intent = new Intent();
                        intent.putExtra("openIP",  deviceIP);
                        intent.putExtra("mDeviceID", deviceID);
                        intent.putExtra("sensingVersion",
                                new byte[]{(byte) deviceType[0], (byte) deviceType[1],
                                        (byte) deviceType[2], (byte) deviceType[3]});
                        intent.setClass(this, mainORPSimpleSensor.class);
                        startActivity(intent);
                    return;
                    case 10:
                    case 11:
                        intent = new Intent();
                        intent.putExtra("openIP",  deviceIP);
                        intent.putExtra("mDeviceID", deviceID);
                        intent.putExtra("Version", new byte[]{(byte) deviceType[0], (byte) deviceType[1],(byte) deviceType[2],(byte) deviceType[3]});
                        Log.d("open device", ""+deviceIP);
                        intent.setClass(this, SKH.class);
                        startActivity(intent);
                    return;

                    case 21://TDS
                        intent = new Intent();
                        intent.putExtra("openIP",  deviceIP);
                        intent.putExtra("mDeviceID", deviceID);
                        intent.putExtra("Version", new byte[]{(byte) deviceType[0], (byte) deviceType[1],(byte) deviceType[2],(byte) deviceType[3]});
                        intent.setClass(this, tdsHelper.class);
                        startActivity(intent);
                    return;

                    // Kinds 16, 17, 18, 27, 37 and 38 share one tester screen and pass the type
                    // under the "PHSensorVersion" key.
                    case 16:
                    case 17:
                    case 18:
                    case 27:
                    case 37:
                    case 38:
                        intent = new Intent();
                        intent.putExtra("openIP",  deviceIP);
                        intent.putExtra("mDeviceID", deviceID);
                        intent.putExtra("PHSensorVersion",
                                new byte[]{(byte) deviceType[0], (byte) deviceType[1],
                                        (byte) deviceType[2], (byte) deviceType[3]});
                        intent.setClass(this, PH_ORP_Tester.class);
                        startActivity(intent);
                        return;

                    case 22://Doser Sensor
                        intent = new Intent();
                        intent.putExtra("openIP",  deviceIP);
                        intent.putExtra("mDeviceID", deviceID);
                        intent.putExtra("StepperVersion",
                                new byte[]{(byte) deviceType[0], (byte) deviceType[1],
                                        (byte) deviceType[2], (byte) deviceType[3]});
                        intent.setClass(this, doserSensor.class);
                        startActivity(intent);
                    return;

                    case 80:
                        intent = new Intent();
                        intent.putExtra("openIP",  deviceIP);
                        intent.putExtra("mDeviceID", deviceID);
                        intent.putExtra("StepperVersion",
                                new byte[]{(byte) deviceType[0], (byte) deviceType[1],
                                        (byte) deviceType[2], (byte) deviceType[3]});
                        intent.setClass(this, homeLightSystem.class);
                        startActivity(intent);
                    return;

                    // An unknown kind returns without launching anything.
                    default:
                        return;
                }
            break;
            case 13://homeDidingS
            case 12://homeDidingS
                intent = new Intent();
                intent.putExtra("openIP",  deviceIP);
                intent.putExtra("mDeviceID", deviceID);
                intent.putExtra("didingVersion", new byte[]{(byte) deviceType[0], (byte) deviceType[1],(byte) deviceType[2],(byte) deviceType[3]});
                intent.setClass(this, homeDidingS.class);
                startActivity(intent);

            break;
            default:
                return;
        }
        // Reached only after a break: kinds 3 and 4 of families 7 to 9, and families 12 and 13.
        // The cases that return leave deviceOpened unchanged.
        deviceOpened = true;
    }

    /**
     * Opens the remote-control screen for found row index, chosen by deviceType[1] and passing
     * only the device ID as "id". Kinds not listed do nothing.
     */
    public void openRemote(int index)
    {
        int[] deviceType = (int[]) foundDevices.get(index).get("deviceTYPE");
        String deviceID = (String) foundDevices.get(index).get("deviceID");
        Intent intent;
        switch (deviceType[1]) {
            case 4:
                intent = new Intent(this, homeDidingRemote.class);
                intent.putExtra("id", "" + deviceID);
                startActivity(intent);
                break;
            case 3:
                intent = new Intent(this, sensingRemote.class);
                intent.putExtra("id", "" + deviceID);
                startActivity(intent);
                break;
            case 6:
                intent = new Intent(this, PHsensorRemote.class);
                intent.putExtra("id", "" + deviceID);
                startActivity(intent);
                break;
            case 7:
                // Kind 7 picks the screen by deviceType[2]: 10 or more opens waterManagerRemote,
                // anything lower opens changeWaterRemote.
                if (deviceType[2]>=10) {
                    intent = new Intent(this, waterManagerRemote.class);
                    intent.putExtra("id", "" + deviceID);
                    startActivity(intent);
                }else{
                intent = new Intent(this, changeWaterRemote.class);
                intent.putExtra("id", "" + deviceID);
                startActivity(intent);}
                break;
            case 8:
                intent = new Intent(this, stepperDosingRemote.class);
                intent.putExtra("id", "" + deviceID);
                startActivity(intent);
                break;
            case 9:
                intent = new Intent(this, ORPSimplesensorRemote.class);
                intent.putExtra("id", "" + deviceID);
                startActivity(intent);
                break;
            case 10:
            case 11:
                intent = new Intent(this, KMCRemote.class);
                intent.putExtra("id", "" + deviceID);
                startActivity(intent);
                break;
            // Kinds 16, 17, 18, 27, 37 and 38 all open PH_ORP_TesterRemote.
            case 16:
                intent = new Intent(this, PH_ORP_TesterRemote.class);
                intent.putExtra("id", "" + deviceID);
                startActivity(intent);
                break;
            case 17:
                intent = new Intent(this, PH_ORP_TesterRemote.class);
                intent.putExtra("id", "" + deviceID);
                startActivity(intent);
                break;
            case 18:
                intent = new Intent(this, PH_ORP_TesterRemote.class);
                intent.putExtra("id", "" + deviceID);
                startActivity(intent);
                break;
            case 27:
                intent = new Intent(this, PH_ORP_TesterRemote.class);
                intent.putExtra("id", "" + deviceID);
                startActivity(intent);
                break;
            case 37:
            case 38:
                intent = new Intent(this, PH_ORP_TesterRemote.class);
                intent.putExtra("id", "" + deviceID);
                startActivity(intent);
                break;

        }

    }


    /**
     * Replaces deviceRecycler's adapter with a new one over localDevices, so rows redraw even if
     * localDevices is a different list than before.
     */
    public void refreshLocalAdapter()
    {

        deviceAdapter = new DeviceListAdapter2(this, localDevices);
        deviceRecycler.setAdapter(deviceAdapter);
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Makes groupList the very same object as savedGroupList rather than a copy, then binds a new
     * TankSystemAdapter to it.
     */
    public void refreshGroupAdapter()
    {
        groupList = savedGroupList;
        groupAdapter = new TankSystemAdapter(this, groupList);
        groupRecycler.setAdapter(groupAdapter);
    }
    /**
     * After any activity returns RESULT_OK, including the login screen, the account lists are
     * refreshed for the current connection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Offline types empty and redraw the account and group lists, since no remote data can
            // be fetched.
            if ((AppUtils.getConnectionType(searchDevices.this)!=1)&&(AppUtils.getConnectionType(searchDevices.this)!=3)){
                localDevices.clear();
                savedGroupList.clear();
                refreshGroupAdapter();
                refreshLocalAdapter();
            }else{
                // Online with a stored name, the device list is fetched on a new thread; results
                // come back through the handlers.
                if (!prefs.getString("pritavo:username", "").equals("")) {
                    new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("setwifi", "+ new thread to get remote!!! +");
                                    RemoteRequests.fetchDeviceList(requestQueue,
                                            prefs.getString("pritavo:username", ""));
                                }
                            }

                    ).start();
                }
            }
        }


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the drawer toggle icon in step after rotation or other configuration changes.
        drawerToggle.onConfigurationChanged(newConfig);
    }
    /**
     * Left drawer panel, bound in initViews.
     */
    private LinearLayout leftDrawer;
    /**
     * Setup order matters. initViews runs first, then appContext and prefs are set, then the
     * Bluetooth controller, request queue and handlers are created. Only after that do the
     * connection-dependent scans, update check and remote fetch start, because each of them uses
     * the earlier fields.
     */
    @SuppressLint({ "NewApi", "ResourceAsColor" })
    @Override


    public void onCreate(Bundle savedInstanceState)
    {

        Log.d("Activitylogd","onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        initViews();
        // Must be set before getSimCountry and before any handler builds a dialog with appContext.
        appContext=this;

        simCountry = getSimCountry();
        Log.d("获得位置信息",""+ simCountry);

        currentPage="searchDevices";

        // Requests the custom title layout on the window.
        getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE,  R.layout.custom_title);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        // getPreferences opens the preference file private to this activity, so both fields point
        // at the same data; prefs must be set before any later step reads it.
        prefsEditor = getPreferences(MODE_PRIVATE).edit();
        prefs = getPreferences(MODE_PRIVATE);
        // Computed once per onCreate; it decides whether the rename dialogs offer the pad-mode
        // button.
        largeScreen = isLargeScreen(this);
        padModeButton = (ImageView) findViewById(R.id.pad_mode);
        // The pad-mode button starts hidden, and nothing shown here makes it visible again,
        // although its click listener is set at the end of onCreate.
        padModeButton.setVisibility(View.GONE);
        deviceCallback = new DeviceCallback();

        // Built from resources so the names follow the device language, in the order the gopre
        // switch expects.
        presetNames = new String[]{
                getResources().getString(R.string.dosing),
                getResources().getString(R.string.sensor),
                getResources().getString(R.string.changewater),
        };

        linkOptions = new String[]{
                getResources().getString(R.string.link_website),
                getResources().getString(R.string.link_qq),
        };
        application = getApplication();
        toolbar = findViewById(R.id.tl_custom);
        // Makes the toolbar the action bar with an up button and an empty title; setTitle is
        // overridden to do nothing, so later calls cannot change it.
        if (toolbar != null) {
            toolbar.setTitle("Toolbar");
            toolbar.setTitleTextColor(Color.parseColor("#ffffff")); //字体颜色
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle("");
        }

        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // Without fine location permission a notice dialog is shown; otherwise a notice appears
        // only when both GPS and network location are off.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED){

            androidx.appcompat.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("");
            builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }else{
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if(!isGPSEnabled && !isNetworkEnabled){
                androidx.appcompat.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("");
                builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        }

        // Created before the permission check so it exists for onRequestPermissionsResult and
        // later rescans; the Bluetooth scan starts here only when BLUETOOTH_CONNECT is granted.
        bleController = new BleController(appContext);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)!= PackageManager.PERMISSION_GRANTED){

            androidx.appcompat.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("");
            builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }else{
            bleController.startScan();
        }

        deviceScanner = new DeviceScanner(appContext);
        // Single Volley queue shared by every remote request started from this screen.
        requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(this);
        nowVersionCode = AppUpdater.getVersionCode(this);
        // Refreshes the drawer's login section every time the drawer opens or closes.
        drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this,
                drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close){

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                updateLoginUi(appContext);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                updateLoginUi(appContext);
            }
        };
        // Also called in onPostCreate, after the state has been restored, so the toggle icon
        // matches whether the drawer is open.
        drawerToggle.syncState();
        drawerLayout.addDrawerListener(drawerToggle);

        // Created here so it binds to the UI thread's looper, letting background threads post IPs
        // to check.
        timerHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    String ip = msg.getData().getString("");
                    // A 200 ms CountDownTimer whose ticks are unused delays the probe before
                    // checkDevice runs.
                    new CountDownTimer(200, 100) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            DeviceScanner.checkDevice(ip);
                        }
                    }.start();
                }
            }
        };


        // Created on the UI thread, so every "video" command touches views safely; message values
        // without a case are ignored.
        videoHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int ver = msg.getData().getInt("video");
                switch(ver)
                {
                    case 2:
                        removeDuplicateLocal();
                        break;
                    case 3:
                        refreshGroupAdapter();
                        refreshLocalAdapter();
                        break;
                    case 4:
                        refreshFoundDevices();
                        break;
                    case 5:
                        // The message object must be a List of DeviceInfo; each entry's MAC
                        // address value is passed to checkDevice in turn.
                        List<String>remoteIP = new ArrayList<>();
                        List<DeviceInfo> devices = (List<DeviceInfo> )msg.obj;
                        if(devices.size()>0){
                            for (int i=0;i<devices.size();i++){
                                LoadingDialog currentDialog = loadingDialog;
                                DeviceScanner.checkDevice(devices.get(i).getMacAddress());
                              }
                        }
                    break;
                    // With no notices the line is hidden; otherwise it is shown, and a
                    // NoticeRotator shows its first notice after 4 s and then keeps rotating.
                    case 6:
                    if(noticeList.size()==0)
                        noticesText.setVisibility(View.GONE);
                    else{
                        noticesText.setVisibility(View.VISIBLE);

                        noticeHandler = new NoticeRotator();
                        noticeHandler.sendEmptyMessageDelayed(1, 4000);
                        }
                    break;
                    case 7:
                        updateLoginUi(appContext);
                        break;
                    case 8:
                        byte[] message = msg.getData().getByteArray("msg");

                        new CountDownTimer(200, 100) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                }

                                @Override
                                public void onFinish() {
                                }
                            }.start();
                        break;
                    case 9:
                        localAdapter.notifyDataSetChanged();
                        break;
                    // Sent by onDestroy so the Bluetooth state receiver is unregistered on the UI
                    // thread.
                    case 19:
                        searchDevices.bleController.unregisterStateReceiver();
                        break;
                }
            }
        };

        // Startup branch by connection type: 0 shows the no-network dialog, 2 probes only the
        // gateway with a 3 s icon animation, 1 starts no local scan, and any other value runs a
        // full scan plus a DeviceSearch broadcast.
        if(AppUtils.getConnectionType(this)==0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage(getResources().getString(R.string.no_net))
                    .setPositiveButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }
                    );
            builder.show();
        }
        else if (AppUtils.getConnectionType(this) != 1)
            if (AppUtils.getConnectionType(this)==2){
                websearchIcon.setImageResource(R.drawable.vector_sycn_animate2);
                final Drawable drawable = websearchIcon.getDrawable();
                if (drawable instanceof Animatable) {
                    ((Animatable) drawable).start();
                }
                new CountDownTimer(3000, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }
                    @Override
                    public void onFinish() {
                        if (drawable instanceof Animatable) {
                            ((Animatable) drawable).stop();
                            websearchIcon.setImageResource(R.drawable.vector_search);
                        }
                    }
                }.start();
                DeviceScanner.checkDevice(AppUtils.getGatewayAddress(this));
            }
            else{
                // Full scan: clear found rows, start the icon animation, and run a new
                // DeviceScanner thread alongside DeviceSearch.startSearch(); searchHandler stops
                // the animation when progress completes.
                refreshFoundDevices();
                websearchIcon.setImageResource(R.drawable.vector_sycn_animate2);
                final Drawable drawable = websearchIcon.getDrawable();
                if (drawable instanceof Animatable) {
                    ((Animatable) drawable).start();
                }
                deviceScanner = new DeviceScanner(appContext);
                deviceScanner.scanThread.start();
                Log.d("Androidsearch","UDPSearchStart");
                DeviceSearch.startSearch();
            }


        // Runs only for types 1 and 3 with updateCheckEnabled; checkForUpdate runs on its own
        // thread because it does network I/O.
        if(updateCheckEnabled&&((AppUtils.getConnectionType(this)==3)||(AppUtils.getConnectionType(this)==1))) {
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {

                            if (AppUpdater.checkForUpdate()) {
                                // The dialog is offered only for a code newer than the installed
                                // one that was not ignored; for example, with installed 41 and
                                // ignored 42, a server code of 42 is skipped and 43 is shown.
                                if((prefs.getInt("forgetVer",0)!=newVersionCode)
                                    &&(newVersionCode > nowVersionCode)) {
                                    Log.d("updatedosing", "newVersionCode=" + newVersionCode + " newVersionName=" + newVersionName + " newVersionMsg=" + newVersionMsg + " nowVersionCode=" + nowVersionCode);
                                    Message msg = new Message();
                                    Bundle b3 = new Bundle();
                                    b3.putInt("update", 1);
                                    msg.setData(b3);
                                    // Posted to updateHandler so the dialog is built on the UI
                                    // thread.
                                    updateHandler.sendMessage(msg);
                                }
                            }
                        }
                    }
            ).start();
            // Announcements are requested with the stored login, which may be empty when logged
            // out.
            RemoteRequests.fetchAnnouncements(requestQueue,
                    prefs.getString("pritavo:username", ""),
                    prefs.getString("pritavo:password", ""));
        }

        // Online types with a stored user fetch the account device list; other types start with
        // empty, freshly bound group and account lists.
        if ((AppUtils.getConnectionType(this)==1)||(AppUtils.getConnectionType(this)==3)){
            if (!prefs.getString("pritavo:username", "").equals("")) {
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                Log.e("setwifi", "+ new thread to get remote!!! +");
                                RemoteRequests.fetchDeviceList(requestQueue,
                                        prefs.getString("pritavo:username", ""));
                            }
                        }

                ).start();
            }
        }else{
            localDevices.clear();
            savedGroupList.clear();
            refreshGroupAdapter();
            refreshLocalAdapter();
        }
        // Connected in onStart and disconnected in onStop around each app-indexing report.
        apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        padModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent padIntent = new Intent();
                padIntent.setClass(searchDevices.this, padModeSystem.class);
                startActivity(padIntent);
            }
        });
    }


    /**
     * Posts video=19 before super.onDestroy; the handler runs the unregister after this method
     * returns.
     */
    @Override
    public void onDestroy()
    {
        Message msg = new Message();
        Bundle b2 = new Bundle();
        b2.putInt("video", 19);
        msg.setData(b2);
        videoHandler.sendMessage(msg);
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Home is consumed and Back goes to the two-step exit. super is never called, so other
            // keys get no default handling here.
            if(keyCode==KeyEvent.KEYCODE_HOME)return true;
            if(keyCode==KeyEvent.KEYCODE_BACK)handleBackExit();
        return false;
    }


    /**
     * Empty override, so any setTitle call on this activity leaves the title unchanged.
     */
    @Override
    public void setTitle(CharSequence title) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the activity are never consumed.
        return false;
    }


    @Override
    public synchronized void onPause()
    {
        super.onPause();
        Log.d("Activitylogd", "onPause");

        // Closes any open drawer so the screen comes back with drawers shut.
        drawerLayout.closeDrawers();

    }


    @Override
    public synchronized void onResume()
    {
        super.onResume();
        Log.d("Activitylogd", "onResume");

        // Coming back to this screen clears deviceOpened, marks this page as current, reshows the
        // drawer controls, redraws the found and Bluetooth rows, and refreshes the login section.
        deviceOpened = false;
        currentPage = "searchDevices";
        gosimalaiButton.setVisibility(View.VISIBLE);
        addGroupIcon.setVisibility(View.VISIBLE);
        loadText.setVisibility(View.VISIBLE);
        localAdapter.notifyDataSetChanged();
        bleAdapter.notifyDataSetChanged();
        updateLoginUi(appContext);
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle after state restore; see onCreate.
        drawerToggle.syncState();
    }

    @Override
    public void onStart() {
        super.onStart();
        apiClient.connect();
        // Reports this page's view action after connecting the client; onStop ends it before
        // disconnecting.
        AppIndex.AppIndexApi.start(apiClient, getIndexAction());
    }

    @Override
    public void onStop() {
        super.onStop();
        AppIndex.AppIndexApi.end(apiClient, getIndexAction());
        apiClient.disconnect();
    }

    /**
     * Rotating notice line. Each what == 1 message shows the next notice and posts itself again
     * 4000 ms later, so the loop keeps running while messages are delivered.
     */
    public static class NoticeRotator extends Handler
    {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // With three notices, noticeIndex 4 shows entry 1. The list must not be empty,
                // because modulo zero throws ArithmeticException; videoHandler starts rotation
                // only when it has entries.
                int index = noticeIndex % noticeList.size();
                noticesText.useReverseAnimations();
                noticesText.setText(noticeList.get(index).get("title").toString() + ":" +
                        noticeList.get(index).get("message").toString());
                noticeUrl = noticeList.get(index).get("url").toString();

                noticeIndex += 1;
                // Re-posts on noticeHandler, which is the instance videoHandler created most
                // recently.
                noticeHandler.sendEmptyMessageDelayed(1, 4000);
            }
        }
    }

    /**
     * Scan progress handler. A non-zero "searchDevices" value sets the progress bar, and
     * showDialog == 1 pops a dialog on appContext.
     */
    static Handler searchHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            int prog = msg.getData().getInt("searchDevices");  //progressbar
            int showDialog = msg.getData().getInt("showDialog");
            if (prog!=0) {
                searchProgressBar.setProgress(prog);
                // The full scale is 25 + 5 + 21 = 51 steps, and integer math gives the percentage;
                // for example progress 34 shows "(66%)".
                searchProgressText.setText("("+searchProgressBar.getProgress()*100/(25+5+21)+"%)");
                // At step 51 the search icon animation stops and the bar resets to 0 for the next
                // scan.
                if (searchProgressBar.getProgress() ==25+5+21) {
                    Drawable drawable = websearchIcon.getDrawable();
                    if (drawable instanceof Animatable) {
                        ((Animatable) drawable).stop();
                        websearchIcon.setImageResource(R.drawable.vector_search);
                    }
                    searchProgressBar.setProgress(0);
                }
            }

            if (showDialog==1){
                AlertDialog.Builder errorBuilder = new AlertDialog.Builder(appContext);

                errorBuilder.setMessage("");
                errorBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                errorBuilder.show();

            }
        }
    };

    /**
     * Update handler. "update" 1 shows the prompt, 2 opens the download progress dialog, 3 closes
     * it, and 4 closes it with a failure toast. A non-zero "proint" sets the download progress.
     */
    public static Handler updateHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            int update = msg.getData().getInt("update");
            int prog = msg.getData().getInt("proint");  //progressbar

            if (update==1) {
                showUpdateDialog(appContext, newVersionName, newVersionMsg);
            } else if (update ==2) {
                downloadDialog = new ProgressDialog(appContext);
                downloadDialog.setMessage(appContext.getResources().getString(R.string.download));
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setCancelable(false);
                downloadDialog.show();
            } else if (update ==3) {
                downloadDialog.cancel();
            } else if (update ==4) {
                downloadDialog.cancel();
                Toast.makeText(appContext, R.string.download_failed, Toast.LENGTH_LONG).show();
            }


            // Progress values need update=2 to have created downloadDialog first, or setProgress
            // throws NullPointerException.
            if (prog!=0) {
                downloadDialog.setProgress(prog);
            }
        }
    };

    /**
     * Adapter for the found-device list. It reads the static foundDevices at bind time, so every
     * change to that list needs a notify on this adapter.
     */
    public class LocalDeviceAdapter extends RecyclerView.Adapter<LocalDeviceAdapter.DeviceViewHolder> {
        /**
         * Holds the row views of the device_list layout; each link icon sits inside a parent frame
         * whose visibility the binder copies from the icon.
         */
        public class DeviceViewHolder extends RecyclerView.ViewHolder {
            public TextView deviceIpText;
            public TextView deviceInfoText;
            public ImageView editNameIcon;
            public TextView deviceIdText;
            public ImageView imageView;
            public TextView imageTvText;
            public TextView colorView;
            public TextView limitText;
            public ImageView bleConnectIcon;
            public ImageView ipConnectIcon;
            public ImageView remoteConnectIcon;

            public DeviceViewHolder(View v) {
                super(v);
                deviceIpText = v.findViewById(R.id.deviceIP);
                deviceInfoText = v.findViewById(R.id.deviceInfo);
                editNameIcon = v.findViewById(R.id.editname);
                imageView = v.findViewById(R.id.imageview);
                deviceIdText = v.findViewById(R.id.deviceId);
                imageTvText = v.findViewById(R.id.imagetv);
                colorView = v.findViewById(R.id.imageColor);
                limitText = v.findViewById(R.id.limitText);
                bleConnectIcon = v.findViewById(R.id.ble_connect);
                ipConnectIcon = v.findViewById(R.id.ip_connect);
                remoteConnectIcon = v.findViewById(R.id.remote_connect);
            }
        }
        /**
         * Builds a row from the map at position. The kind decides the default name and marker
         * color, a stored custom name replaces the default name, and the present keys decide which
         * link icons show.
         */
        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position) {
            String name = "";
            String color = defaultColor;
            int[] deviceType = (int[]) foundDevices.get(position).get("deviceTYPE");

            String deviceID = (String) foundDevices.get(position).get("deviceID");
            // Shows the last four characters of the ID, so "A1B2C3D4" appears as "(C3D4)"; an ID
            // shorter than four characters throws StringIndexOutOfBoundsException.
            holder.deviceIdText.setText("("+deviceID.substring(deviceID.length()-4,deviceID.length())+")");

            // Families 7 to 9 pick name and color by kind; unknown kinds become "Other" in the
            // default color.
            switch (deviceType[0]){
                case 9:
                case 8:
                case 7:{
                    switch (deviceType[1])
                    {
                        case 1:
                            name = "Smart Light";
                            color = defaultColor;
                            break;
                        case 3:
                            name = getResources().getString(R.string.search_ato);
                            color = atoColor;
                            break;
                        case 4:
                            name = getResources().getString(R.string.search_dosing);
                            color =dosingColor;
                            break;
                        case 6:
                            name = getResources().getString(R.string.search_ph_control)+"";
                            color = fallbackColor;
                            break;
                        case 7:
                            name = getResources().getString(R.string.search_water_changer);
                            color = waterChangerColor;
                            break;
                        case 8:
                            name = getResources().getString(R.string.search_step_dosing);
                            color = stepDosingColor;
                            break;
                        case 9:
                            name = getResources().getString(R.string.search_orp_control);
                            color = phOrpColor;
                            break;
                        case 10:
                            name =getResources().getString(R.string.search_kh_tester);
                            color = khTesterColor;
                            break;
                        case 11:
                            name =getResources().getString(R.string.search_kmc_tester);
                            color = kmcTesterColor;
                            break;
                        case 21:
                            name = "TDS Water";
                            color = defaultColor;
                            break;
                        case 16:
                            name = getResources().getString(R.string.search_orp_ph_tester);
                            color = orpPhTesterColor;
                            break;
                        case 17:
                            name = getResources().getString(R.string.search_ph_tester);
                            color = phTesterColor;
                            break;

                        case 18:
                            name = getResources().getString(R.string.search_orp_tester);
                            color = phOrpColor;
                            break;
                        case 27:
                        case 37:
                            name = getResources().getString(R.string.search_ph_control);
                            color = fallbackColor;
                            break;
                        case 38:
                            name = getResources().getString(R.string.search_orp_control);
                            color = orpControlColor;
                            break;
                        case 80:
                            name = getResources().getString(R.string.home_light_system);
                            color = defaultColor;
                            break;
                        default:
                            name = "Other";
                            color = defaultColor;
                            break;
                    }
                }
                break;
                // Families 12 and 13 are always shown as dosing; the text and color set here are
                // written again below with the same values unless a custom name exists.
                case 12:
                case 13:{
                    holder.deviceInfoText.setText(R.string.dosing);
                    holder.colorView.setBackgroundColor(Color.parseColor(dosingColor));
                    name = getResources().getString(R.string.dosing);
                    color = dosingColor;
                }
                break;
                // For unknown families the name is empty, and the "Other" set here is overwritten
                // below, so the row shows a stored custom name or nothing.
                default:
                    holder.deviceInfoText.setText("Other");
                    holder.colorView.setBackgroundColor(Color.parseColor(defaultColor));
                    name = "";
                    break;
            }
            // A non-empty custom name saved under "NAME:" plus the device ID wins over the default
            // name.
            if (!Objects.equals(prefs.getString("NAME:" + deviceID, ""), "")) {
                name = prefs.getString("NAME:" + deviceID, "");
            }
            holder.deviceInfoText.setText(name);
            holder.colorView.setBackgroundColor(Color.parseColor(color));
            // The position and name are stored as view tags so the long-press handler reads them
            // from the view it was called on.
            holder.itemView.setTag(R.id.tag_position, position);
            holder.itemView.setTag(R.id.tag_name, name);

            // Long press opens a rename dialog whose button labeled cancel does nothing and whose
            // rename button saves. On large screens a third button assigns the device to a
            // pad-mode slot.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String name = v.getTag(R.id.tag_name).toString();
                    int[] deviceType = (int[]) foundDevices.get((Integer) v.getTag(R.id.tag_position)).get("deviceTYPE");
                    String deviceID = (String) foundDevices.get((Integer) v.getTag(R.id.tag_position)).get("deviceID");

                    AlertDialog.Builder rename = new AlertDialog.Builder(searchDevices.this);
                    final EditText codeEditText = new EditText(searchDevices.this);
                    codeEditText.setGravity(Gravity.CENTER);
                    codeEditText.setText(name);

                    codeEditText.setTextColor(0xFF03A9F4);
                    rename.setView(codeEditText);
                    rename.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    // Saves the new name and redraws all three lists, since the same device may
                    // appear in more than one.
                    rename.setNegativeButton(R.string.rename, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefsEditor.putString("NAME:" + deviceID, codeEditText.getText().toString());
                            prefsEditor.commit();
                            bleAdapter.notifyDataSetChanged();
                            localAdapter.notifyDataSetChanged();
                            deviceAdapter.notifyDataSetChanged();

                        }
                    });
                    // Pad-mode slots store the device ID under a "padmode:" key plus the device's
                    // IP under its ID. Kind 4 asks for slot 1 or 2; kinds 7, 8, 16, 27 and 37 each
                    // map to a fixed slot.
                    if (largeScreen)
                        rename.setNeutralButton(R.string.setpad, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Returns after the slot dialog so the dosing case never reaches
                                // the checks below.
                                if(deviceType[1] == 4){
                                    {
                                        androidx.appcompat.app.AlertDialog.Builder builder = new AlertDialog.Builder(searchDevices.this)
                                                .setMessage("请选择设置的编号")
                                                .setPositiveButton("Dosing 2", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        prefsEditor.putString("padmode:dosing2", deviceID);
                                                        prefsEditor.putString("" + deviceID + "", "" + foundDevices.get(position).get("deviceIP"));
                                                        prefsEditor.commit();
                                                    }
                                                })
                                                .setNeutralButton("Dosing 1", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        prefsEditor.putString("padmode:dosing1", deviceID);
                                                        prefsEditor.putString("" + deviceID + "", "" + foundDevices.get(position).get("deviceIP"));
                                                        prefsEditor.commit();
                                                    }
                                                });
                                        builder.show();
                                    }
                                    return;
                                }
                                if(deviceType[1] == 7){
                                    prefsEditor.putString("padmode:wmv2", deviceID);
                                    prefsEditor.putString("" + deviceID + "", "" + foundDevices.get(position).get("deviceIP"));
                                    prefsEditor.commit();
                                }
                                if(deviceType[1] == 8){
                                    prefsEditor.putString("padmode:stepdosing", deviceID);
                                    prefsEditor.putString("" + deviceID + "", "" + foundDevices.get(position).get("deviceIP"));
                                    prefsEditor.commit();
                                }
                                if(deviceType[1] == 16){
                                    prefsEditor.putString("padmode:op", deviceID);
                                    prefsEditor.putString("" + deviceID + "", "" + foundDevices.get(position).get("deviceIP"));
                                    prefsEditor.commit();
                                }
                                // Kind 16 falls into both this block and the one above, so it is
                                // saved to two slots.
                                if((deviceType[1] == 16)
                                        ||(deviceType[1] == 27)
                                        ||(deviceType[1] == 37)
                                        ){
                                    prefsEditor.putString("padmode:phca", deviceID);
                                    prefsEditor.putString("" + deviceID + "", "" + foundDevices.get(position).get("deviceIP"));
                                    prefsEditor.commit();
                                }
                            }
                        });
                    rename.create().show();
                    // Returning false leaves the long-press event unconsumed.
                    return false;
                }
            });

            // When no SIM country is known, family 8 rows skip the link icon setup entirely, so
            // those icons keep whatever visibility the reused holder already had.
            if((simCountry.equals(""))&&(deviceType[0]==8)){
                holder.limitText.setText("");
            }else{

                // The IP icon appears only when the row has an IP, and tapping it opens the IP
                // control screen via openDeviceIp.
                if (foundDevices.get(position).get("deviceIP") != null) {
                    holder.ipConnectIcon.setVisibility(View.VISIBLE);
                    holder.deviceIpText.setText(""+foundDevices.get(position).get("deviceIP"));
                    holder.ipConnectIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openDeviceIp(position);
                        }
                    });
                }else{holder.ipConnectIcon.setVisibility(View.GONE);}

                // A "deviceTime" value marks a device known to the account, so the remote icon
                // opens openRemote.
                if (foundDevices.get(position).get("deviceTime") != null) {
                    holder.remoteConnectIcon.setVisibility(View.VISIBLE);
                    holder.remoteConnectIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openRemote(position);
                        }
                    });
                }else{holder.remoteConnectIcon.setVisibility(View.GONE);}

                // A Bluetooth name marks a device seen by the Bluetooth scan; tapping connects
                // through openBleDevice.
                if (foundDevices.get(position).get("deviceBLEName") != null) {
                    holder.bleConnectIcon.setVisibility(View.VISIBLE);
                    holder.bleConnectIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openBleDevice(position);
                        }
                    });
                }else{holder.bleConnectIcon.setVisibility(View.GONE);}
            }
            // Each link icon's word sits with it in a frame, which shows only while the icon does.
            for (View icon : new View[]{holder.bleConnectIcon, holder.ipConnectIcon, holder.remoteConnectIcon}) {
                ((View) icon.getParent()).setVisibility(icon.getVisibility());
            }

            // Tags taken after binding, so the rename dialog is pre-filled with the name actually
            // shown.
            holder.editNameIcon.setTag(R.id.tag_position,position);
            holder.editNameIcon.setTag(R.id.tag_name,holder.deviceInfoText.getText());
            // Pencil icon: the same rename dialog with ordinary OK and cancel buttons and no
            // pad-mode option.
            holder.editNameIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = v.getTag(R.id.tag_name).toString();
                    int[] deviceType = (int[]) foundDevices.get((Integer) v.getTag(R.id.tag_position)).get("deviceTYPE");
                    String deviceID = (String) foundDevices.get((Integer) v.getTag(R.id.tag_position)).get("deviceID");

                    AlertDialog.Builder rename = new AlertDialog.Builder(searchDevices.this);
                    final EditText codeEditText = new EditText(searchDevices.this);
                    codeEditText.setGravity(Gravity.CENTER);
                    codeEditText.setText(name);
                    codeEditText.setTextColor(0xFF03A9F4);
                    rename.setView(codeEditText);
                    rename.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    rename.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefsEditor.putString("NAME:" + deviceID, codeEditText.getText().toString());
                            prefsEditor.commit();
                            localAdapter.notifyDataSetChanged();
                            deviceAdapter.notifyDataSetChanged();
                            bleAdapter.notifyDataSetChanged();
                        }
                    });
                    rename.create().show();
                }
            });
        }

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.device_list, parent, false);
            return new DeviceViewHolder(v);
        }

        /**
         * Row count follows foundDevices directly, so clearing that list and notifying this
         * adapter empties the view.
         */
        @Override
        public int getItemCount() {
            return foundDevices.size();
        }
    }
}
