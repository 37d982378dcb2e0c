/*
 * Shows the sensor's limits, time window and timing settings for editing, sends them to the
 * device, and offers two calibration commands. onCreate reads the current values from static
 * fields of mainORPSensor and converts them for display. Save reverses that conversion and packs
 * the values into one packet. While the screen is in the foreground, a 2-second timer started in
 * onResume and stopped in onPause sends empty commands through TcpConnection and counts down
 * TcpConnection.sendCounter. The timer also sets mainORPSensor.blinkDisabled, which is true while
 * this screen is resumed.
 */
package com.pritavo.mainORPSensor;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pritavo.mainControllerDosing.R;

import java.util.Timer;
import java.util.TimerTask;

public class calibrationActivity extends AppCompatActivity {
    LinearLayout saveButton;
    LinearLayout backButton;
    LinearLayout cal0Button;
    LinearLayout cal1000Button;
    LinearLayout calView;

    EditText maxEdit;
    EditText minPhEdit;
    EditText phControlEdit;
    EditText startHourEdit;
    EditText startMinuteEdit;
    EditText endHourEdit;
    EditText endMinuteEdit;
    EditText limitMinuteEdit;
    EditText restMinuteEdit;
    Timer timer;
    TimerTask timerTask;

    public static ImageView signalLight;

    public static SharedPreferences preferences;

    /**
     * Only "stop" and "start" have an effect; any other string does nothing. "stop" cancels and
     * nulls both objects so the next "start" builds new ones, because a cancelled Timer or
     * TimerTask cannot be scheduled again.
     */
    public void setConnectionCheck(String flag){
        if(flag.equals("stop")){
            if(timer!=null){
                timer.cancel();
                timer = null;
            }
            if(timerTask!=null){
                timerTask.cancel();
                timerTask = null;
            }
        }
        else if(flag.equals("start")){
            if(timer==null){
                timer = new Timer();
                System.out.println("");
            }
            if(timerTask==null){
                // run() executes on the Timer's own background thread, so it reaches the main
                // screen only by posting a Message with what = 3 to mainORPSensor.connectHandler.
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        String deviceId = mainORPSensor.deviceId;
                        System.out.println("checking connect "+ TcpConnection.sendCounter);
                        // once the counter has run down, ask the main screen to reconnect
                        if(TcpConnection.sendCounter<=3){
                            TcpConnection.sendCounter=5;
                            Message checkConnection = new Message();
                            checkConnection.what = 3;
                            mainORPSensor.connectHandler.sendMessage(checkConnection);
                        }
                        else{
                            if(TcpConnection.sendCounter<=4){
                                System.out.println("发送一次信号请求");
                                TcpConnection.sendCommand(new byte[]{});
                            }
                            else{
                                TcpConnection.sendCommand(new byte[]{});
                            }
                            TcpConnection.sendCounter = TcpConnection.sendCounter - 1;
                        }
                    }
                };
            }
            if(timer!=null&&timerTask!=null){
                // The first run is 2000 ms after scheduling, and later runs follow every 2000 ms.
                timer.schedule(timerTask,2000,2000);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.orp_calibration);
        // onResume sets this again and onPause clears it, so it stays true only while this screen
        // is showing.
        mainORPSensor.blinkDisabled = true;

        preferences = getPreferences(MODE_PRIVATE);

        saveButton = findViewById(R.id.saveBtn);

        startHourEdit = findViewById(R.id.startTimeHourEditText);
        startMinuteEdit = findViewById(R.id.startTimeMinuteEditText);
        endHourEdit = findViewById(R.id.endTimeHourEditText);
        endMinuteEdit = findViewById(R.id.endTimeMinuteEditText);

        phControlEdit = findViewById(R.id.phControlValueEdit);
        minPhEdit = findViewById(R.id.minPHEditText);
        maxEdit = findViewById(R.id.maxEditText);

        limitMinuteEdit = findViewById(R.id.limitMinute);
        restMinuteEdit = findViewById(R.id.rest_minute);

        // the stored values carry an offset of 500
        phControlEdit.setText(""+(mainORPSensor.unusedInts[0]-500));

        // The table stores times as minutes since midnight. For example, 510 is shown as hour 8
        // (510/60) and minute 30 (510%60).
        startHourEdit.setText(""+mainORPSensor.unusedTable[0][0]/60);
        startMinuteEdit.setText(""+mainORPSensor.unusedTable[0][0]%60);
        endHourEdit.setText(""+mainORPSensor.unusedTable[0][1]/60);
        endMinuteEdit.setText(""+mainORPSensor.unusedTable[0][1]%60);

        minPhEdit.setText(""+(mainORPSensor.minValue-500));
        maxEdit.setText(""+(mainORPSensor.maxValue-500));

        limitMinuteEdit.setText(""+mainORPSensor.limitMinutes);
        restMinuteEdit.setText(""+mainORPSensor.restMinutes);

        backButton = findViewById(R.id.back_btn_cali);
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                calibrationActivity.this.finish();
            }
        });

        calView = findViewById(R.id.calView);
        calView.setVisibility(View.VISIBLE);

        cal0Button = findViewById(R.id.cal0Btn);
        cal0Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The two calibration packets differ only in their fourth byte: 0 here and 10 in
                // the other button.
                mainORPSensor.connection.sendPacket(new byte[]{'C', 'A', 'L', 0, 0}, 5);
            }
        });

        cal1000Button = findViewById(R.id.cal1000Btn);
        cal1000Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainORPSensor.connection.sendPacket(new byte[]{'C', 'A', 'L', 10, 0}, 5);
            }
        });

        signalLight = findViewById(R.id.signalLight);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              try {
                // An empty or non-numeric field makes valueOf throw NumberFormatException. The
                // catch below then leaves the handler and nothing is sent.
                int MAX = Integer.valueOf(maxEdit.getText().toString())+500;
                int minPH = Integer.valueOf(minPhEdit.getText().toString())+500;
                int phControl = Integer.valueOf(phControlEdit.getText().toString())+500;
                // Hour and minute are combined back into minutes since midnight. For example, 8
                // and 30 give 510.
                int startMinute = Integer.valueOf(startHourEdit.getText().toString())*60+Integer.valueOf(startMinuteEdit.getText().toString());
                int endMinute = Integer.valueOf(endHourEdit.getText().toString())*60+Integer.valueOf(endMinuteEdit.getText().toString());
                int limitMinute = Integer.valueOf(limitMinuteEdit.getText().toString());
                int restMinute = Integer.valueOf(restMinuteEdit.getText().toString());

                // Each value is split into a base-100 pair, high part first. For example, an
                // entered maximum of 650 becomes 1150, which is sent as 11 and 50. A start time of
                // 510 is sent as 5 and 10. The (byte) cast keeps only the low 8 bits, so a high
                // part above 127 wraps to a negative byte.
                byte[] saveMessage = new byte[]{'S', 'E', 'T', (byte) (MAX / 100), (byte) (MAX % 100), (byte) (minPH / 100), (byte) (minPH % 100),
                        (byte) (phControl / 100), (byte) (phControl % 100), (byte) (startMinute / 100), (byte) (startMinute % 100),
                        (byte) (endMinute / 100), (byte) (endMinute % 100), (byte) (limitMinute / 100), (byte) (limitMinute % 100),
                        (byte) (restMinute / 100), (byte) (restMinute % 100)};
                mainORPSensor.connection.sendPacket(saveMessage, 5);
              } catch (NumberFormatException e) {
                return;
              }
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        // This call is paired with the one in onPause, so the connection check runs only while the
        // screen is in the foreground.
        super.onResume();
        mainORPSensor.blinkDisabled = true;
        setConnectionCheck("start");
    }

    @Override
    protected void onPause() {
        super.onPause();
        mainORPSensor.blinkDisabled = false;
        setConnectionCheck("stop");
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
