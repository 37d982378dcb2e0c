/*
 * Shows the device's test parameters in editable number fields, sends them back as one binary
 * frame, and refills the fields when asked. onCreate binds every EditText to a static field, fills
 * each from the matching SKH value, and creates the static messageHandler on the main thread. The
 * save button parses every field, narrows each value to one byte, packs them behind the letters
 * 'T','E','S', and hands the 34-byte frame to SKH.tcpClient. A call to sendMessage(1, 1) makes the
 * handler copy the SKH values into the fields again; sendMessage works only after onCreate has
 * created the handler.
 */
package com.pritavo.SKH;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.text.DecimalFormat;

/**
 * The views and the handler are static so that the static sendMessage and the click listeners can
 * reach them; they point at the views of the most recently created instance of this screen.
 */
public class testValue extends AppCompatActivity
{
    /**
     * Created in onCreate with the no-argument Handler constructor, so it is bound to the main
     * thread's Looper and its handleMessage may touch the views; it stays null until onCreate
     * runs.
     */
    static Handler messageHandler;
    /**
     * The type argument becomes msg.what and the operation argument travels in the bundle under
     * the key "type". The handler acts only on the pair 1 and 1: sendMessage(1, 1) refreshes every
     * field, and any other pair is ignored. Calling this before onCreate has assigned
     * messageHandler throws NullPointerException.
     */
    public static void sendMessage(int type, int operation)
    {
        Message message = new Message();

        Bundle bundle = new Bundle();
        bundle.putInt("type", operation);
        message.what = type;
        message.setData(bundle);
        messageHandler.sendMessage(message);
    }

    /**
     * Each group of four maps indexes 0 to 3 of the SKH array with the same name, and each group
     * of three maps indexes 0 to 2; save reads the fields back in the same index order.
     */
    public static EditText usingTestType0, usingTestType1, usingTestType2, usingTestType3;		//使用检测项目
    public static EditText rgbGotTestNum0, rgbGotTestNum1, rgbGotTestNum2, rgbGotTestNum3;		//比色取值次数
    public static EditText runSpeedCommon0, runSpeedCommon1, runSpeedCommon2, runSpeedCommon3;	//运行速度
    public static EditText testWater1Value, testWater2Value, testWater3Value;			//三组检测时，加水量
    public static EditText continusTestWaitMinute;			//连续检测，两次检测间隔时间
    public static EditText autoOutWaterSec;					//自动排水时间
    public static EditText mgCaAMoreDropCount;			//mgCaA加药量
    public static EditText onceStep;                      //一次进多少步
    public static EditText returnAngleType;    //返回角的度数

    public static EditText washWaterTimes;	//加入清水次数
    public static EditText washInWaterRoundNum; //清洗管中加入清水转动圈数的多少


    public static EditText startDrop1WaitTime, startDrop2WaitTime, startDrop3WaitTime;		//开始前，滴入药剂，等待时间
    public static EditText endDrop1WaitTime, endDrop2WaitTime, endDrop3WaitTime;				//检测完成后，等待时间

    /**
     * This field holds the dropMgCaAWaitTime value. It is bound to R.id.dropMgCaAWaitTime, filled
     * from SKH.dropMgCaAWaitTime, and written at byte 16 of the save frame.
     */
    public static EditText sendTypedMessage;				//滴入mgCaA时的等待时间

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call; otherwise each lookup returns null
        // and the setText calls below fail.
        setContentView(R.layout.skh_test_value);
        SKH.currentPage = "testValue";
        // settingsReceived is cleared when the screen opens and again after each save frame is
        // handed to sendFrame.
        SKH.settingsReceived=0;
        testWater1Value = (EditText) findViewById(R.id.testWater1ValueEditText);
        testWater2Value = (EditText) findViewById(R.id.testWater2ValueEditText);
        testWater3Value = (EditText) findViewById(R.id.testWater3ValueEditText);

        washWaterTimes = (EditText) findViewById(R.id.washWaterTimesEditText);	//清洗管加入清水次数

        continusTestWaitMinute = (EditText) findViewById(R.id.continusTestWaitMinute);
        autoOutWaterSec = (EditText) findViewById(R.id.autoOutWaterSec);

        washInWaterRoundNum = (EditText) findViewById(R.id.washInWaterRoundNum);

        startDrop1WaitTime = (EditText) findViewById(R.id.startDrop1WaitTime);
        startDrop2WaitTime = (EditText) findViewById(R.id.startDrop2WaitTime);
        startDrop3WaitTime = (EditText) findViewById(R.id.startDrop3WaitTime);
        endDrop1WaitTime = (EditText) findViewById(R.id.endDrop1WaitTime);
        endDrop2WaitTime = (EditText) findViewById(R.id.endDrop2WaitTime);
        endDrop3WaitTime = (EditText) findViewById(R.id.endDrop3WaitTime);

        sendTypedMessage = (EditText) findViewById(R.id.dropMgCaAWaitTime);	//滴入mgCaA时的等待时间
        mgCaAMoreDropCount = (EditText) findViewById(R.id.mgCaAMoreDropCount);
        returnAngleType = (EditText) findViewById(R.id.returnAngleType);//返回角度


        usingTestType0 = (EditText) findViewById(R.id.usingTestType0);
        usingTestType1 = (EditText) findViewById(R.id.usingTestType1);
        usingTestType2 = (EditText) findViewById(R.id.usingTestType2);
        usingTestType3 = (EditText) findViewById(R.id.usingTestType3);

        runSpeedCommon0 = (EditText) findViewById(R.id.runSpeedCommon0);
        runSpeedCommon1 = (EditText) findViewById(R.id.runSpeedCommon1);
        runSpeedCommon2 = (EditText) findViewById(R.id.runSpeedCommon2);
        runSpeedCommon3 = (EditText) findViewById(R.id.runSpeedCommon3);

        rgbGotTestNum0 = (EditText) findViewById(R.id.RGBGotTestNum0);
        rgbGotTestNum1 = (EditText) findViewById(R.id.RGBGotTestNum1);
        rgbGotTestNum2 = (EditText) findViewById(R.id.RGBGotTestNum2);
        rgbGotTestNum3 = (EditText) findViewById(R.id.RGBGotTestNum3);

        onceStep = (EditText) findViewById(R.id.onceStep);


        // The fields start with the values currently held in SKH, so the screen opens showing the
        // stored settings; the handler repeats the same copy on refresh.
        returnAngleType.setText((int) SKH.returnAngleType+"");


        testWater1Value.setText((int) SKH.testWaterValue[0]+"");	//第1组加入多少水
        testWater2Value.setText((int) SKH.testWaterValue[1]+"");	//第2组加入多少水
        testWater3Value.setText((int) SKH.testWaterValue[2]+"");	//第3组加入多少水

        washWaterTimes.setText((int) SKH.washWaterTimes+"");	//清洗管加水次数


        continusTestWaitMinute.setText((int) SKH.continusTestWaitMinute+"");		//两次测试间隔时间
        autoOutWaterSec.setText((int) SKH.autoOutWaterSec+"");

        washInWaterRoundNum.setText((int) SKH.washInWaterRoundNum+"");

        startDrop1WaitTime.setText((int) SKH.startDropWaitTime[0]+"");
        startDrop2WaitTime.setText((int) SKH.startDropWaitTime[1]+"");
        startDrop3WaitTime.setText((int) SKH.startDropWaitTime[2]+"");
        endDrop1WaitTime.setText((int) SKH.endDropWaitTime[0]+"");
        endDrop2WaitTime.setText((int) SKH.endDropWaitTime[1]+"");
        endDrop3WaitTime.setText((int) SKH.endDropWaitTime[2]+"");


        sendTypedMessage.setText((int) SKH.dropMgCaAWaitTime+"");

        mgCaAMoreDropCount.setText((int) SKH.mgCaAMoreDropCount+"");


        usingTestType0.setText((int) SKH.usingTestType[0]+"");
        usingTestType1.setText((int) SKH.usingTestType[1]+"");
        usingTestType2.setText((int) SKH.usingTestType[2]+"");
        usingTestType3.setText((int) SKH.usingTestType[3]+"");

        // These three groups and onceStep are concatenated without the int cast used above, so
        // their text is whatever SKH's values produce when appended to a string.
        runSpeedCommon0.setText(SKH.runSpeedCommon[0]+"");
        runSpeedCommon1.setText(SKH.runSpeedCommon[1]+"");
        runSpeedCommon2.setText(SKH.runSpeedCommon[2]+"");
        runSpeedCommon3.setText(SKH.runSpeedCommon[3]+"");

        rgbGotTestNum0.setText(SKH.rgbGotTestNum[0]+"");
        rgbGotTestNum1.setText(SKH.rgbGotTestNum[1]+"");
        rgbGotTestNum2.setText(SKH.rgbGotTestNum[2]+"");
        rgbGotTestNum3.setText(SKH.rgbGotTestNum[3]+"");

        onceStep.setText(SKH.onceStep+"");


        final Button button0 = (Button) findViewById(R.id.manualDrop);
        button0.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Four-byte frame made of the letters 'D','R','P' followed by 0. The auto-drop
                // button sends the same letters followed by 1, so only the last byte tells the two
                // actions apart.
                byte[] bb = {'D', 'R', 'P', 0};
                SKH.tcpClient.sendFrame(bb, 5);

            }

        });



        Button button1 = (Button) findViewById(R.id.autoDrop);
        button1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Identical to the manual-drop frame except that the final byte is 1.
                byte[] bb = {'D', 'R', 'P', 1};
                SKH.tcpClient.sendFrame(bb, 5);

            }

        });



        Button button2 = (Button) findViewById(R.id.save_setting);
        button2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // The zeros are only initial values: every element is overwritten before the frame
                // is built, or the listener returns before reaching it.
                int [] testWaterValue = {0,0,0};
                int [] startDropWaitTime = {0,0,0};
                int [] endDropWaitTime = {0,0,0};
                int [] usingTestType = {0,0,0,0};
                int [] runSpeedCommon = {0,0,0,0};
                int [] rgbTestNum  = {0,0,0,0};

              // Integer.valueOf throws NumberFormatException on empty or non-numeric text, such as
              // a cleared field or "12a". The catch then returns before anything is sent, so a
              // single bad field blocks the whole save and leaves settingsReceived unchanged.
              // Negative input such as "-5" parses without error.
              try {
                testWaterValue[0] = Integer.valueOf(testValue.testWater1Value.getText().toString());
                testWaterValue[1] = Integer.valueOf(testValue.testWater2Value.getText().toString());
                testWaterValue[2] = Integer.valueOf(testValue.testWater3Value.getText().toString());

                // The locals declared here shadow the static fields with the same names, so the
                // fields are read through the testValue. prefix on the right-hand side.
                int washWaterTimes = Integer.valueOf(testValue.washWaterTimes.getText().toString());

                int continusTestWaitMinute = Integer.valueOf(testValue.continusTestWaitMinute.getText().toString());
                int autoOutWaterSec = Integer.valueOf(testValue.autoOutWaterSec.getText().toString());
                int washInWaterRoundNum = Integer.valueOf(testValue.washInWaterRoundNum.getText().toString());

                startDropWaitTime[0] = Integer.valueOf(testValue.startDrop1WaitTime.getText().toString());
                startDropWaitTime[1] = Integer.valueOf(testValue.startDrop2WaitTime.getText().toString());
                startDropWaitTime[2] = Integer.valueOf(testValue.startDrop3WaitTime.getText().toString());

                endDropWaitTime[0] = Integer.valueOf(testValue.endDrop1WaitTime.getText().toString());
                endDropWaitTime[1] = Integer.valueOf(testValue.endDrop2WaitTime.getText().toString());
                endDropWaitTime[2] = Integer.valueOf(testValue.endDrop3WaitTime.getText().toString());

                int sendTypedMessage = Integer.valueOf(testValue.sendTypedMessage.getText().toString());
                int mgCaAMoreDropCount = Integer.valueOf(testValue.mgCaAMoreDropCount.getText().toString());

                rgbTestNum[0] = Integer.valueOf(testValue.rgbGotTestNum0.getText().toString());
                rgbTestNum[1] = Integer.valueOf(testValue.rgbGotTestNum1.getText().toString());
                rgbTestNum[2] = Integer.valueOf(testValue.rgbGotTestNum2.getText().toString());
                rgbTestNum[3] = Integer.valueOf(testValue.rgbGotTestNum3.getText().toString());

                usingTestType[0] = Integer.valueOf(testValue.usingTestType0.getText().toString());
                usingTestType[1] = Integer.valueOf(testValue.usingTestType1.getText().toString());
                usingTestType[2] = Integer.valueOf(testValue.usingTestType2.getText().toString());
                usingTestType[3] = Integer.valueOf(testValue.usingTestType3.getText().toString());
                runSpeedCommon[0] = Integer.valueOf(testValue.runSpeedCommon0.getText().toString());
                runSpeedCommon[1] = Integer.valueOf(testValue.runSpeedCommon1.getText().toString());
                runSpeedCommon[2] = Integer.valueOf(testValue.runSpeedCommon2.getText().toString());
                runSpeedCommon[3] = Integer.valueOf(testValue.runSpeedCommon3.getText().toString());
                int returnAngleType = Integer.valueOf(testValue.returnAngleType.getText().toString());
                // onceStep is later split into hundreds and remainder, so 1234 goes out as the
                // bytes 12 and 34. From 12800 upward, the hundreds byte wraps around.
                int onceStep = Integer.valueOf(testValue.onceStep.getText().toString());
                // The 34-byte layout is: 0-2 'T','E','S'; 3-5 water values; 6 washWaterTimes; 7
                // continusTestWaitMinute; 8 autoOutWaterSec; 9 washInWaterRoundNum; 10-12 start
                // waits; 13-15 end waits; 16 the dropMgCaAWaitTime field; 17 mgCaAMoreDropCount;
                // 18-21 usingTestType; 22-25 runSpeedCommon; 26 a fixed 0; 27 returnAngleType;
                // 28-31 rgbTestNum; 32-33 onceStep. Each (byte) cast keeps only the low 8 bits, so
                // 300 is sent as 44 and -5 as 0xFB.
                byte[] configBytes = {'T', 'E', 'S', (byte) testWaterValue[0], (byte) testWaterValue[1], (byte) testWaterValue[2],
                        (byte) washWaterTimes, (byte) continusTestWaitMinute, (byte) autoOutWaterSec, (byte) washInWaterRoundNum,
                        (byte) startDropWaitTime[0], (byte) startDropWaitTime[1], (byte) startDropWaitTime[2],
                        (byte) endDropWaitTime[0], (byte) endDropWaitTime[1], (byte) endDropWaitTime[2],
                        (byte) sendTypedMessage, (byte) mgCaAMoreDropCount,
                        (byte) usingTestType[0], (byte) usingTestType[1], (byte) usingTestType[2], (byte) usingTestType[3],
                        (byte) runSpeedCommon[0], (byte) runSpeedCommon[1], (byte) runSpeedCommon[2], (byte) runSpeedCommon[3], 0,
                        (byte) returnAngleType, (byte) rgbTestNum[0], (byte) rgbTestNum[1], (byte) rgbTestNum[2], (byte) rgbTestNum[3],
                        (byte) (onceStep / 100), (byte) (onceStep % 100)};
                SKH.tcpClient.sendFrame(configBytes, 5);
                // Reached only when every field has parsed and the frame has been passed to
                // sendFrame.
                SKH.settingsReceived=0;
              } catch (NumberFormatException e) {
                return;
              }
            }

        });


        // Only msg.what 1 with a bundle "type" of 1 does any work; messages with any other values
        // fall through without effect.
        messageHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                DecimalFormat df = new DecimalFormat("0.00");
                switch (msg.what)
                {
                    case 1:
                    {
                        // The "type" key holds sendMessage's operation argument, not its type
                        // argument, which arrives as msg.what.
                        int type = msg.getData().getInt("type");

                        // Rewrites every field from SKH, which discards any edits the user has not
                        // yet saved; the values and their order match the initial fill in
                        // onCreate.
                        if (type == 1)	//刷新界面显示的参数
                        {

                            testValue.testWater1Value.setText((int) SKH.testWaterValue[0]+"");	//第一组加入多少水
                            testValue.testWater2Value.setText((int) SKH.testWaterValue[1]+"");	//第二组加入多少水
                            testValue.testWater3Value.setText((int) SKH.testWaterValue[2]+"");	//第三组加入多少水

                            testValue.washWaterTimes.setText((int) SKH.washWaterTimes+"");	//清洗管加水次数

                            testValue.continusTestWaitMinute.setText((int) SKH.continusTestWaitMinute+"");		//两次检测间隔时间

                            testValue.autoOutWaterSec.setText((int) SKH.autoOutWaterSec+"");

                            testValue.washInWaterRoundNum.setText((int) SKH.washInWaterRoundNum+"");

                            testValue.startDrop1WaitTime.setText((int) SKH.startDropWaitTime[0]+"");
                            testValue.startDrop2WaitTime.setText((int) SKH.startDropWaitTime[1]+"");
                            testValue.startDrop3WaitTime.setText((int) SKH.startDropWaitTime[2]+"");


                            testValue.endDrop1WaitTime.setText((int) SKH.endDropWaitTime[0]+"");
                            testValue.endDrop2WaitTime.setText((int) SKH.endDropWaitTime[1]+"");
                            testValue.endDrop3WaitTime.setText((int) SKH.endDropWaitTime[2]+"");

                            testValue.sendTypedMessage.setText((int) SKH.dropMgCaAWaitTime+"");

                            testValue.mgCaAMoreDropCount.setText((int) SKH.mgCaAMoreDropCount+"");


                            testValue.usingTestType0.setText((int) SKH.usingTestType[0]+"");
                            testValue.usingTestType1.setText((int) SKH.usingTestType[1]+"");
                            testValue.usingTestType2.setText((int) SKH.usingTestType[2]+"");
                            testValue.usingTestType3.setText((int) SKH.usingTestType[3]+"");

                            testValue.runSpeedCommon0.setText(SKH.runSpeedCommon[0]+"");
                            testValue.runSpeedCommon1.setText(SKH.runSpeedCommon[1]+"");
                            testValue.runSpeedCommon2.setText(SKH.runSpeedCommon[2]+"");
                            testValue.runSpeedCommon3.setText(SKH.runSpeedCommon[3]+"");

                            testValue.rgbGotTestNum0.setText(SKH.rgbGotTestNum[0]+"");
                            testValue.rgbGotTestNum1.setText(SKH.rgbGotTestNum[1]+"");
                            testValue.rgbGotTestNum2.setText(SKH.rgbGotTestNum[2]+"");
                            testValue.rgbGotTestNum3.setText(SKH.rgbGotTestNum[3]+"");

                            testValue.returnAngleType.setText((int) SKH.returnAngleType+"");

                            testValue.onceStep.setText(SKH.onceStep+"");

                        }
                        break;
                    }

                }
            }
        };
    }

    /**
     * Both page markers are written again each time this activity returns to the foreground, so
     * they name this screen even if another screen changed them while this one was paused.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        searchDevices.currentPage = "SKH";
        SKH.currentPage = "testValue";
    }


}
