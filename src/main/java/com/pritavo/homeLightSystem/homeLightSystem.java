/*
 * Runs a screen that controls sixteen light channels and several named outputs over a TCP link
 * held in static fields of HomeLightTcpClient. Each button builds a fixed-layout byte frame and
 * passes it to connection.sendFrame. The frames either carry preset or slider levels, or the
 * device id, switch states and slider levels together. Two main-thread handlers take messages from
 * other threads: updateHandler copies the static levels and deviceIdBytes into the widgets, and
 * eventHandler drives the failure dialog, the heartbeat timer and reconnects. A heartbeat counts
 * down HomeLightTcpClient.sendType every two seconds and, when it runs out, starts ConnectThread
 * to rebuild the socket.
 */
package com.pritavo.homeLightSystem;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pritavo.mainControllerDosing.R;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class homeLightSystem extends AppCompatActivity {



    /**
     * Static so ConnectThread and other classes reach the same client and its host; onCreate
     * replaces it with a new instance each time the activity is created.
     */
    public static HomeLightTcpClient connection;

    public static ImageView stepperImage;

    /**
     * The initial four-byte array is replaced in onCreate by the "StepperVersion" intent extra,
     * which is null when the extra is absent.
     */
    public static byte[] stepperVersion = new byte[4];

    /**
     * Sixteen levels that updateHandler writes into seekbar1..seekbar16 in that order. The preset
     * and set/save buttons build their own local arrays, so they never change this field.
     */
    public static int[] levels = new int[16];

    /**
     * Thirteen bytes used in three places: save copies all of them into its frame, copy_light
     * reads bytes 3 to 8 as hex text, and updateHandler shows them in edit_device_id as a hex
     * string.
     */
    public static byte[] deviceIdBytes = new byte[13];

    /**
     * True from onCreate until onDestroy; static, so other classes can read it after the activity
     * is gone.
     */
    public static boolean   active;

    /**
     * Checked by onDestroy, which closes the shared socket only while this is false. Nothing in
     * this class sets it to true.
     */
    public static boolean stopped = false;

    public static int counter = 0;

    public static SeekBar firstSeekBar;

    /**
     * Created on the main thread in onCreate, so its messages are handled there and may touch
     * views. postMessage is the only sender shown.
     */
    static Handler updateHandler;

    /**
     * Receives connection events from the heartbeat timer thread, ConnectThread and other senders,
     * and handles them on the main thread. It can show dialogs there and create the Timer.
     */
    static Handler eventHandler;

    /**
     * Both come from the intent in onCreate. openIp becomes connection.host, and ConnectThread
     * connects to that host on port 8080.
     */
    public static String deviceId;
    public static String openIp;

    /**
     * One byte per channel, always 0 or 1, mirroring switch controlN at index N-1. The save button
     * copies all sixteen into frame bytes 17 to 32.
     */
    public static byte[] switchStates = {
            0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
            0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00
    };


    /**
     * Wires the lock switch and the sixteen channel switches. It must run after setContentView,
     * because findViewById returns null before a layout is set. The listeners only record state;
     * nothing is sent until save is pressed.
     */
    void bindSwitches(){
        Switch s = findViewById(R.id.lock_id);
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Keeps the static locked flag equal to the lock switch's checked state.
                locked = b;

            }
        });

        // Each of the sixteen listeners follows this pattern. For example, checking control1 sets
        // switchStates[0] to 1 and unchecking it sets it back to 0.
        s = findViewById(R.id.control1);
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
               if(b){
                   switchStates[0] = 1;

               }else{
                   switchStates[0] = 0;
               }

            }
        });

        s = findViewById(R.id.control2);
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    switchStates[1] = 1;

                }else{
                    switchStates[1] = 0;
                }
            }
        });

        s = findViewById(R.id.control3);
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    switchStates[2] = 1;

                }else{
                    switchStates[2] = 0;
                }
            }
        });

        s = findViewById(R.id.control4);
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    switchStates[3] = 1;

                }else{
                    switchStates[3] = 0;
                }
            }
        });

        s = findViewById(R.id.control5);
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    switchStates[4] = 1;

                }else{
                    switchStates[4] = 0;
                }
            }
        });

        s = findViewById(R.id.control6);
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    switchStates[5] = 1;

                }else{
                    switchStates[5] = 0;
                }
            }
        });

        s = findViewById(R.id.control7);
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    switchStates[6] = 1;

                }else{
                    switchStates[6] = 0;
                }
            }
        });

        s = findViewById(R.id.control8);
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    switchStates[7] = 1;

                }else{
                    switchStates[7] = 0;
                }
            }
        });

        s = findViewById(R.id.control9);
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    switchStates[8] = 1;

                }else{
                    switchStates[8] = 0;
                }
            }
        });

        s = findViewById(R.id.control10);
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    switchStates[9] = 1;

                }else{
                    switchStates[9] = 0;
                }
            }
        });

        s = findViewById(R.id.control11);
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    switchStates[10] = 1;

                }else{
                    switchStates[10] = 0;
                }
            }
        });

        s = findViewById(R.id.control12);
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    switchStates[11] = 1;

                }else{
                    switchStates[11] = 0;
                }
            }
        });

        s = findViewById(R.id.control13);
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    switchStates[12] = 1;

                }else{
                    switchStates[12] = 0;
                }
            }
        });

        s = findViewById(R.id.control14);
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    switchStates[13] = 1;

                }else{
                    switchStates[13] = 0;
                }
            }
        });

        s = findViewById(R.id.control15);
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    switchStates[14] = 1;

                }else{
                    switchStates[14] = 0;
                }
            }
        });

        // Last channel: control16 maps to index 15, the final entry of the sixteen-byte array.
        s = findViewById(R.id.control16);
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    switchStates[15] = 1;

                }else{
                    switchStates[15] = 0;
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; Android rejects the request
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);


        // Every findViewById below depends on this layout being set first.
        setContentView(R.layout.home_light_system);
        stepperImage = (ImageView)findViewById(R.id.stepper_imageView);

        firstSeekBar = (SeekBar)findViewById(R.id.seekbar1);//id of seekbar in .xml file
        Intent intent = getIntent();
        // Missing extras give null here. A null openIp becomes connection.host, so no socket can
        // connect to it.
        openIp = intent.getStringExtra("openIP");
        deviceId = intent.getStringExtra("mDeviceID");
        stepperVersion = intent.getByteArrayExtra("StepperVersion");


        active = true;

        // Runs after setContentView so the switch ids resolve to views.
        bindSwitches();

        Button button = (Button)findViewById(R.id.leave_mode);

        button.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View view) {

                // An eight-byte frame with fixed contents. It shares its first five bytes with the
                // output buttons below but differs in bytes 5 to 7.
                byte[] cmd = new byte[8];

                cmd[0] = 0x53;
                cmd[1] =  0x44;
                cmd[2] =  0x43;
                cmd[3] =  (byte)0xf4;
                cmd[4] =  0x03;
                cmd[5] =  0x68;
                cmd[6] =  0x68;
                cmd[7] =  0x60;


                // Every frame in this class is sent through the same client with 5 as the second
                // argument.
                connection.sendFrame(cmd,5);
            }

        });

        // Each named output has an open and a close button. Their frames share the first seven
        // bytes and differ only in the last.
        button = (Button)findViewById(R.id.hole_1_open);

        button.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View view) {

                byte[] cmd = new byte[8];

                cmd[0] = 0x53;
                cmd[1] =  0x44;
                cmd[2] =  0x43;
                cmd[3] =  (byte)0xf4;
                cmd[4] =  0x03;
                cmd[5] =  0x78;
                cmd[6] =  0x78;
                // In every open/close pair the open frame ends in an odd byte and the close frame
                // ends in the next lower even byte, here 0x61 and 0x60.
                cmd[7] =  0x61;

                connection.sendFrame(cmd,5);
            }

        });

        button = (Button)findViewById(R.id.hole_1_close);

        button.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View view) {

                byte[] cmd = new byte[8];

                cmd[0] = 0x53;
                cmd[1] =  0x44;
                cmd[2] =  0x43;
                cmd[3] =  (byte)0xf4;
                cmd[4] =  0x03;
                cmd[5] =  0x78;
                cmd[6] =  0x78;
                cmd[7] =  0x60;

                connection.sendFrame(cmd,5);
            }

        });


        button = (Button)findViewById(R.id.hole_2_open);

        button.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View view) {

                byte[] cmd = new byte[8];

                cmd[0] = 0x53;
                cmd[1] =  0x44;
                cmd[2] =  0x43;
                cmd[3] =  (byte)0xf4;
                cmd[4] =  0x03;
                cmd[5] =  0x78;
                cmd[6] =  0x78;
                cmd[7] =  0x71;

                connection.sendFrame(cmd,5);
            }

        });

        button = (Button)findViewById(R.id.hole_2_close);

        button.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View view) {

                byte[] cmd = new byte[8];

                cmd[0] = 0x53;
                cmd[1] =  0x44;
                cmd[2] =  0x43;
                cmd[3] =  (byte)0xf4;
                cmd[4] =  0x03;
                cmd[5] =  0x78;
                cmd[6] =  0x78;
                cmd[7] =  0x70;

                connection.sendFrame(cmd,5);
            }

        });

        button = (Button)findViewById(R.id.kitchen_line_open);

        button.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View view) {

                byte[] cmd = new byte[8];

                cmd[0] = 0x53;
                cmd[1] =  0x44;
                cmd[2] =  0x43;
                cmd[3] =  (byte)0xf4;
                cmd[4] =  0x03;
                cmd[5] =  0x78;
                cmd[6] =  0x78;
                // The cast is needed because 0x81 and the later last bytes exceed 127, which does
                // not fit a signed Java byte without it.
                cmd[7] =  (byte)0x81;

                connection.sendFrame(cmd,5);
            }

        });

        button = (Button)findViewById(R.id.kitchen_line_close);

        button.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View view) {

                byte[] cmd = new byte[8];

                cmd[0] = 0x53;
                cmd[1] =  0x44;
                cmd[2] =  0x43;
                cmd[3] =  (byte)0xf4;
                cmd[4] =  0x03;
                cmd[5] =  0x78;
                cmd[6] =  0x78;
                cmd[7] =  (byte)0x80;

                connection.sendFrame(cmd,5);
            }

        });
        button = (Button)findViewById(R.id.kitchen_1_open);

        button.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View view) {

                byte[] cmd = new byte[8];

                cmd[0] = 0x53;
                cmd[1] =  0x44;
                cmd[2] =  0x43;
                cmd[3] =  (byte)0xf4;
                cmd[4] =  0x03;
                cmd[5] =  0x78;
                cmd[6] =  0x78;
                cmd[7] =  (byte)0x83;

                connection.sendFrame(cmd,5);
            }

        });

        button = (Button)findViewById(R.id.kitchen_1_close);

        button.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View view) {

                byte[] cmd = new byte[8];

                cmd[0] = 0x53;
                cmd[1] =  0x44;
                cmd[2] =  0x43;
                cmd[3] =  (byte)0xf4;
                cmd[4] =  0x03;
                cmd[5] =  0x78;
                cmd[6] =  0x78;
                cmd[7] =  (byte)0x82;

                connection.sendFrame(cmd,5);
            }

        });
        button = (Button)findViewById(R.id.kitchen_2_open);

        button.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View view) {

                byte[] cmd = new byte[8];

                cmd[0] = 0x53;
                cmd[1] =  0x44;
                cmd[2] =  0x43;
                cmd[3] =  (byte)0xf4;
                cmd[4] =  0x03;
                cmd[5] =  0x78;
                cmd[6] =  0x78;
                cmd[7] =  (byte)0x85;

                connection.sendFrame(cmd,5);
            }

        });

        button = (Button)findViewById(R.id.kitchen_2_close);

        button.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View view) {

                byte[] cmd = new byte[8];

                cmd[0] = 0x53;
                cmd[1] =  0x44;
                cmd[2] =  0x43;
                cmd[3] =  (byte)0xf4;
                cmd[4] =  0x03;
                cmd[5] =  0x78;
                cmd[6] =  0x78;
                cmd[7] =  (byte)0x84;
                connection.sendFrame(cmd,5);
            }

        });

        button = (Button)findViewById(R.id.indoor_open);

        button.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View view) {

                byte[] cmd = new byte[8];

                cmd[0] = 0x53;
                cmd[1] =  0x44;
                cmd[2] =  0x43;
                cmd[3] =  (byte)0xf4;
                cmd[4] =  0x03;
                cmd[5] =  0x78;
                cmd[6] =  0x78;
                cmd[7] =  (byte)0x91;
                connection.sendFrame(cmd,5);
            }

        });

        button = (Button)findViewById(R.id.indoor_close);

        button.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View view) {

                byte[] cmd = new byte[8];

                cmd[0] = 0x53;
                cmd[1] =  0x44;
                cmd[2] =  0x43;
                cmd[3] =  (byte)0xf4;
                cmd[4] =  0x03;
                cmd[5] =  0x78;
                cmd[6] =  0x78;
                cmd[7] =  (byte)0x90;
                connection.sendFrame(cmd,5);
            }

        });
        button = (Button)findViewById(R.id.out_open);

        button.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View view) {

                byte[] cmd = new byte[8];

                cmd[0] = 0x53;
                cmd[1] =  0x44;
                cmd[2] =  0x43;
                cmd[3] =  (byte)0xf4;
                cmd[4] =  0x03;
                cmd[5] =  0x78;
                cmd[6] =  0x78;
                cmd[7] =  (byte)0x97;
                connection.sendFrame(cmd,5);
            }

        });

        button = (Button)findViewById(R.id.out_close);

        button.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View view) {

                byte[] cmd = new byte[8];

                cmd[0] = 0x53;
                cmd[1] =  0x44;
                cmd[2] =  0x43;
                cmd[3] =  (byte)0xf4;
                cmd[4] =  0x03;
                cmd[5] =  0x78;
                cmd[6] =  0x78;
                cmd[7] =  (byte)0x96;
                connection.sendFrame(cmd,5);
            }

        });
        button = (Button)findViewById(R.id.way_open);

        button.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View view) {

                byte[] cmd = new byte[8];

                cmd[0] = 0x53;
                cmd[1] =  0x44;
                cmd[2] =  0x43;
                cmd[3] =  (byte)0xf4;
                cmd[4] =  0x03;
                cmd[5] =  0x78;
                cmd[6] =  0x78;
                cmd[7] =  (byte)0x93;
                connection.sendFrame(cmd,5);
            }

        });

        button = (Button)findViewById(R.id.way_close);

        button.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View view) {

                byte[] cmd = new byte[8];

                cmd[0] = 0x53;
                cmd[1] =  0x44;
                cmd[2] =  0x43;
                cmd[3] =  (byte)0xf4;
                cmd[4] =  0x03;
                cmd[5] =  0x78;
                cmd[6] =  0x78;
                cmd[7] =  (byte)0x92;
                connection.sendFrame(cmd,5);
            }

        });
        button = (Button)findViewById(R.id.washroom_open);

        button.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View view) {

                byte[] cmd = new byte[8];

                cmd[0] = 0x53;
                cmd[1] =  0x44;
                cmd[2] =  0x43;
                cmd[3] =  (byte)0xf4;
                cmd[4] =  0x03;
                cmd[5] =  0x78;
                cmd[6] =  0x78;
                cmd[7] =  (byte)0x95;

                connection.sendFrame(cmd,5);
            }

        });

        button = (Button)findViewById(R.id.washroom_close);

        button.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View view) {

                byte[] cmd = new byte[8];

                cmd[0] = 0x53;
                cmd[1] =  0x44;
                cmd[2] =  0x43;
                cmd[3] =  (byte)0xf4;
                cmd[4] =  0x03;
                cmd[5] =  0x78;
                cmd[6] =  0x78;
                cmd[7] =  (byte)0x94;

                connection.sendFrame(cmd,5);
            }

        });

        button = (Button)findViewById(R.id.join_home);

        button.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View view) {
            }

        });

        button = (Button)findViewById(R.id.copy_light);

        button.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View view) {
                // A twelve-byte frame. Only bytes 0 to 6 are written; bytes 7 to 11 stay zero.
                byte[] cmd = new byte[12];

                cmd[0] = 0x53;
                cmd[1] = 0x45;

                cmd[2] = 0x46;
                cmd[3] = 0x03;

                byte[] idByte = new byte[6];

                // Reads deviceIdBytes[3] through deviceIdBytes[8], six bytes treated as hex
                // characters.
                for(int i=0;i<6;i++){
                    idByte[i] = deviceIdBytes[i+3];
                }

                String s = new String(idByte);
                System.out.println("----------S-" + s);
                // hexToBytes turns the six characters into three bytes. For example "0a1b2c" is
                // uppercased and parsed into 0x0A, 0x1B and 0x2C.
                idByte = hexToBytes(s);
                System.out.println("----------Ssss-" + toHex(idByte));

                // The three parsed bytes go into cmd[4] to cmd[6].
                for(int i=0;i<3;i++){
                    cmd[4+i] = idByte[i];
                }


                connection.sendFrame(cmd,5);


            }

        });


        button = (Button)findViewById(R.id.turn_on);

        button.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View view) {

                // A local array with every channel at 4095; the static levels field is not
                // touched.
                int[] levels = new int[16];

                for(int i=0;i<16;i++){
                    levels[i] = 4095;

                }

                // Building command frame
                byte [] cmd = new byte[37];

                cmd[0] = 0x46;
                cmd[1] =  0x52;
                cmd[2] =  0x43;
                cmd[3] =  (byte)0x04;
                cmd[4] =  (byte)0x00;


                // Each level is split into two bytes as hundreds and remainder. For 4095 that
                // gives 4095 / 100 = 40 and 4095 % 100 = 95. Channel i lands at 5+2i and 6+2i, so
                // channel 15 fills bytes 35 and 36, the last two of the 37-byte frame.
                for(int i=0;i<16;i++){
                    cmd[5+2*i] = (byte)(levels[i] / 100) ;
                    cmd[6+2*i] = (byte)(levels[i]  % 100);
                }

                connection.sendFrame(cmd,5);
            }

        });

        button = (Button)findViewById(R.id.all_close);

        button.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View view) {

                // Same frame layout as turn_on with every level 0, so all 32 payload bytes are
                // zero.
                int[] levels = new int[16];

                for(int i=0;i<16;i++){
                    levels[i] = 0;

                }

                // Building command frame
                byte [] cmd = new byte[37];

                cmd[0] = 0x46;
                cmd[1] =  0x52;
                cmd[2] =  0x43;
                cmd[3] =  (byte)0x04;
                cmd[4] =  (byte)0x00;


                for(int i=0;i<16;i++){
                    cmd[5+2*i] = (byte)(levels[i] / 100) ;
                    cmd[6+2*i] = (byte)(levels[i]  % 100);
                }

                connection.sendFrame(cmd,5);
            }

        });

        button = (Button)findViewById(R.id.white_light);

        button.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View view) {

                // Even channels get 0 and odd channels 4095, so the payload alternates between the
                // pairs (0, 0) and (40, 95).
                int[] levels = new int[16];

                for(int i=0;i<16;i++){
                    if(i%2 == 0){
                        levels[i] = 0;
                    }else{
                        levels[i] = 4095;
                    }

                }

                // Building command frame
                byte [] cmd = new byte[37];

                cmd[0] = 0x46;
                cmd[1] =  0x52;
                cmd[2] =  0x43;
                cmd[3] =  (byte)0x04;
                cmd[4] =  (byte)0x00;


                for(int i=0;i<16;i++){
                    cmd[5+2*i] = (byte)(levels[i] / 100) ;
                    cmd[6+2*i] = (byte)(levels[i]  % 100);
                }

                connection.sendFrame(cmd,5);
            }

        });

        button = (Button)findViewById(R.id.yellow_light);

        button.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View view) {

                // The mirror image of white_light: even channels get 0x0fff (4095), encoded as
                // (40, 95), and odd channels get 0.
                int[] levels = new int[16];

                for(int i=0;i<16;i++){
                    if(i%2 == 0){
                        levels[i] = 0x0fff;
                    }else{
                        levels[i] = 0;
                    }

                }

                // Building command frame
                byte [] cmd = new byte[37];

                cmd[0] = 0x46;
                cmd[1] =  0x52;
                cmd[2] =  0x43;
                cmd[3] =  (byte)0x04;
                cmd[4] =  (byte)0x00;


                for(int i=0;i<16;i++){
                    cmd[5+2*i] = (byte)(levels[i] / 100) ;
                    cmd[6+2*i] = (byte)(levels[i]  % 100);
                }

                connection.sendFrame(cmd,5);
            }

        });

        button = (Button)findViewById(R.id.set_light);

        button.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View view) {

                int[] levels = new int[16];

                // Slider positions are read fresh on each click and encoded in hundreds and
                // remainder like the presets. Their range comes from the layout, not from this
                // code.
                levels[0] = ((SeekBar)findViewById(R.id.seekbar1)).getProgress();
                levels[1] = ((SeekBar)findViewById(R.id.seekbar2)).getProgress();
                levels[2] = ((SeekBar)findViewById(R.id.seekbar3)).getProgress();
                levels[3] = ((SeekBar)findViewById(R.id.seekbar4)).getProgress();
                levels[4] = ((SeekBar)findViewById(R.id.seekbar5)).getProgress();
                levels[5] = ((SeekBar)findViewById(R.id.seekbar6)).getProgress();
                levels[6] = ((SeekBar)findViewById(R.id.seekbar7)).getProgress();
                levels[7] = ((SeekBar)findViewById(R.id.seekbar8)).getProgress();
                levels[8] = ((SeekBar)findViewById(R.id.seekbar9)).getProgress();
                levels[9] = ((SeekBar)findViewById(R.id.seekbar10)).getProgress();
                levels[10] = ((SeekBar)findViewById(R.id.seekbar11)).getProgress();
                levels[11] = ((SeekBar)findViewById(R.id.seekbar12)).getProgress();
                levels[12] = ((SeekBar)findViewById(R.id.seekbar13)).getProgress();
                levels[13] = ((SeekBar)findViewById(R.id.seekbar14)).getProgress();
                levels[14] = ((SeekBar)findViewById(R.id.seekbar15)).getProgress();
                levels[15] = ((SeekBar)findViewById(R.id.seekbar16)).getProgress();

                // Building command frame
                byte [] cmd = new byte[37];

                cmd[0] = 0x46;
                cmd[1] =  0x52;
                cmd[2] =  0x43;
                cmd[3] =  (byte)0x04;
                cmd[4] =  (byte)0x00;


                for(int i=0;i<16;i++){
                    cmd[5+2*i] = (byte)(levels[i] / 100) ;
                    cmd[6+2*i] = (byte)(levels[i]  % 100);
                }

                connection.sendFrame(cmd,5);
            }

        });

        button = (Button)findViewById(R.id.save);

        button.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View view) {
                // Layout of the 65 bytes: bytes 0 to 3 header, 4 to 16 the device id, 17 to 32 the
                // switch states, 33 to 64 the sixteen levels at two bytes each.
                byte [] cmd = new byte[65];

                int[] levels = new int[16];

                levels[0] = ((SeekBar)findViewById(R.id.seekbar1)).getProgress();
                levels[1] = ((SeekBar)findViewById(R.id.seekbar2)).getProgress();
                levels[2] = ((SeekBar)findViewById(R.id.seekbar3)).getProgress();
                levels[3] = ((SeekBar)findViewById(R.id.seekbar4)).getProgress();
                levels[4] = ((SeekBar)findViewById(R.id.seekbar5)).getProgress();
                levels[5] = ((SeekBar)findViewById(R.id.seekbar6)).getProgress();
                levels[6] = ((SeekBar)findViewById(R.id.seekbar7)).getProgress();
                levels[7] = ((SeekBar)findViewById(R.id.seekbar8)).getProgress();
                levels[8] = ((SeekBar)findViewById(R.id.seekbar9)).getProgress();
                levels[9] = ((SeekBar)findViewById(R.id.seekbar10)).getProgress();
                levels[10] = ((SeekBar)findViewById(R.id.seekbar11)).getProgress();
                levels[11] = ((SeekBar)findViewById(R.id.seekbar12)).getProgress();
                levels[12] = ((SeekBar)findViewById(R.id.seekbar13)).getProgress();
                levels[13] = ((SeekBar)findViewById(R.id.seekbar14)).getProgress();
                levels[14] = ((SeekBar)findViewById(R.id.seekbar15)).getProgress();
                levels[15] = ((SeekBar)findViewById(R.id.seekbar16)).getProgress();

                // Building command frame


                cmd[0] = 0x53;
                cmd[1] =  0x43;
                cmd[2] =  0x4c;
                cmd[3] =  (byte)0x04;
                // Copies all thirteen deviceIdBytes into cmd[4] to cmd[16].
                for(byte i=0;i<13;i++){
                    cmd[4+i] = deviceIdBytes[i];
                }


                // switchStates[i] goes to cmd[17+i], so channel 16 ends at cmd[32], next to the
                // first level byte.
                for(byte i=0;i<16;i++) {
                    cmd[17+i] = switchStates[i];
                }



                // Unlike the light frames, levels here split by 256 into high and low bytes. For
                // 1000 that gives 1000 / 256 = 3 and 1000 % 256 = 232, stored as the byte 0xE8.
                // Channel 15 ends at cmd[64], the last byte.
                for(byte i=0;i<16;i++){
                    cmd[33+2*i] = (byte)(levels[i] / 256) ;
                    cmd[34+2*i] = (byte)(levels[i]  % 256);
                }

                connection.sendFrame(cmd,5);
            }

        });

        // Only what 1 with bundle type 1 does anything; other values are ignored.
        updateHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if(msg.what == 1){
                    Bundle bundle = msg.getData();
                    int type = bundle.getInt("type");

                    // Pushes the static levels array into the sliders and shows the device id as
                    // hex. Values above a slider's maximum are limited by the SeekBar itself.
                    if(type == 1){
                        ((SeekBar)findViewById(R.id.seekbar1)).setProgress(levels[0]);
                        ((SeekBar)findViewById(R.id.seekbar2)).setProgress(levels[1]);
                        ((SeekBar)findViewById(R.id.seekbar3)).setProgress(levels[2]);
                        ((SeekBar)findViewById(R.id.seekbar4)).setProgress(levels[3]);
                        ((SeekBar)findViewById(R.id.seekbar5)).setProgress(levels[4]);
                        ((SeekBar)findViewById(R.id.seekbar6)).setProgress(levels[5]);
                        ((SeekBar)findViewById(R.id.seekbar7)).setProgress(levels[6]);
                        ((SeekBar)findViewById(R.id.seekbar8)).setProgress(levels[7]);
                        ((SeekBar)findViewById(R.id.seekbar9)).setProgress(levels[8]);
                        ((SeekBar)findViewById(R.id.seekbar10)).setProgress(levels[9]);
                        ((SeekBar)findViewById(R.id.seekbar11)).setProgress(levels[10]);
                        ((SeekBar)findViewById(R.id.seekbar12)).setProgress(levels[11]);
                        ((SeekBar)findViewById(R.id.seekbar13)).setProgress(levels[12]);
                        ((SeekBar)findViewById(R.id.seekbar14)).setProgress(levels[13]);
                        ((SeekBar)findViewById(R.id.seekbar15)).setProgress(levels[14]);
                        ((SeekBar)findViewById(R.id.seekbar16)).setProgress(levels[15]);

                        ((TextView)findViewById(R.id.edit_device_id)).setText(toHex(deviceIdBytes));


                    }
                }


            }

        };


        // Dispatches on what: 1 with type 1 shows the no-link dialog, 1 with type 2 stops the
        // heartbeat, 2 starts the heartbeat, and 3 starts a reconnect.
        eventHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if(msg.what == 1){
                    Bundle bundle = msg.getData();
                    int type = bundle.getInt("type");

                    // OK closes the activity through finish(); Cancel only dismisses the dialog
                    // and leaves the screen open.
                    if(type == 1){
                        try {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(homeLightSystem.this);
                            dialog.setMessage(R.string.nolink)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            finish();
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    }).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else if(type == 2){

                        // ConnectThread posts this when a connect attempt fails, so the heartbeat
                        // stops and no further reconnects are scheduled until a what 2 message
                        // arrives.
                        timer.cancel();
                    }

                }else if(msg.what == 2){
                    // A new Timer is built each time because a cancelled java.util.Timer refuses
                    // new tasks. The heartbeat first fires after 2000 ms and then every 2000 ms.
                    timer = new Timer();
                    System.out.println("---------44444444444");
                    timer.schedule(heartbeatTask,2000,2000);
                    System.out.println("---------55555555555");
                }else if(msg.what == 3){

                    // The connect runs on its own thread because Android forbids network I/O on
                    // the main thread, where this handler runs.
                    ConnectThread connectThread = new ConnectThread();
                    connectThread.start();
                }

            }

        };
        // The message is only queued here. updateHandler runs it on the main thread after onCreate
        // returns, by which time the views are bound.
        postMessage(1, 1);
        // The client is created and its thread started last, after both handlers exist, so
        // messages posted to them from then on have a handler to reach.
        connection =  new HomeLightTcpClient();
        connection.host = openIp;
        connection.connectThread.start();

    }

    /**
     * Null until the first what 2 message; onDestroy checks for that.
     */
    Timer timer;
    /**
     * Runs on the Timer thread. sendType counts down by one per tick and, once at zero or below,
     * is reset to 5 and a reconnect is requested. If nothing else changes sendType, ticks see 5,
     * 4, 3, 2, 1 and the sixth sees 0, so a reconnect happens every 12 seconds.
     */
    TimerTask heartbeatTask = new TimerTask() {
        @Override
        public void run() {

            System.out.println("checking connect "+HomeLightTcpClient.sendType);

            if ((HomeLightTcpClient.sendType) <= 0){
                HomeLightTcpClient.sendType = 5;


                Message m = new Message();

                m.what = 3;


                // The reconnect request goes through eventHandler, so ConnectThread is started
                // from the main thread and not from the timer thread.
                eventHandler.sendMessage(m);
            }else{
                HomeLightTcpClient.sendType--;
            }


        }
    };

    /**
     * Returns null, not an empty string, for a null or empty buffer. Otherwise each byte becomes
     * two lowercase hex digits.
     */
    public static String toHex(byte[] buffer) {
        StringBuilder sb = new StringBuilder("");
        if (buffer == null || buffer.length <= 0) {
            return null;
        }

        for (int i = 0; i < buffer.length; i++) {
            // Masking removes sign extension, so the byte -1 gives 255 and "ff" instead of a
            // negative number.
            int v = buffer[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Pads single digits: the byte 0x0A yields "a", which is written as "0a".
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
        }
        return sb.toString();
    }

    /**
     * Gives the index in an uppercase hex alphabet, 0 to 15. Any other character gives -1, so
     * callers uppercase first.
     */
    private static byte hexNibble(char hex) {
        return (byte) "0123456789ABCDEF".indexOf(hex);
    }


    /**
     * Returns null for null or "". Each pair of characters becomes one byte, so "3F" gives (3 <<
     * 4) | 15 = 0x3F.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.equals("")) {
            return null;
        } else {
            hex = hex.toUpperCase();
            // Integer division drops a trailing unpaired character: "ABC" yields one byte, 0xAB.
            int length = hex.length() / 2;
            char[] hexChars = hex.toCharArray();
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++) {
                int offset = i * 2;
                bytes[i] = (byte) (hexNibble(hexChars[offset]) << 4 | hexNibble(hexChars[offset + 1]));
            }
            return bytes;
        }
    }

    /**
     * Wraps type in a bundle under the key "type" and sends it to updateHandler. It needs onCreate
     * to have created updateHandler first.
     */
    public static void postMessage(int msg,int type){

        Message m = new Message();
        Bundle b = new Bundle();

        b.putInt("type",type);
        m.what = msg;
        m.setData(b);

        homeLightSystem.updateHandler.sendMessage(m);
    }

    /**
     * Stops the heartbeat, closes the shared socket unless stopped is set, and clears active.
     */
    @Override
    public void onDestroy(){

        if (timer != null) timer.cancel();
        // The socket is static in HomeLightTcpClient, so closing it here ends the link for every
        // user of that client.
        if(!stopped){
            try {
                HomeLightTcpClient.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        active = false;
        super.onDestroy();
    }

    @Override
    public void onPause(){
        super.onPause();

    }

    @Override
    public void onResume(){
        super.onResume();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    public static boolean    locked  = false;

    /**
     * Replaces the shared socket and its writers with a fresh connection to connection.host on
     * port 8080. On failure it asks eventHandler to stop the heartbeat.
     */
    class ConnectThread extends Thread {

        public void run() {
            // The old socket is closed first and any IOException is only printed, so the new
            // connect still runs. This assumes a socket already exists.
            try {
                HomeLightTcpClient.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {

                // A new Socket is needed because a closed java.net.Socket cannot connect again.
                HomeLightTcpClient.socket = new Socket();

                InetSocketAddress sad = new InetSocketAddress(homeLightSystem.connection.host, 8080);

                // A connect timeout of 1000 ms. A timeout raises SocketTimeoutException, an
                // IOException, so it takes the failure path below.
                HomeLightTcpClient.socket.connect(sad, 1000);
                // All three output objects are rebuilt from the new socket's stream. The
                // PrintWriter flushes automatically on println.
                HomeLightTcpClient.outputStream = HomeLightTcpClient.socket.getOutputStream();
                HomeLightTcpClient.writer = new PrintWriter(HomeLightTcpClient.outputStream, true);
                HomeLightTcpClient.printStream = new PrintStream(HomeLightTcpClient.outputStream);


            } catch (IOException e) {

                // what 1 with type 2 tells eventHandler to cancel the heartbeat timer.
                Message m = new Message();
                Bundle b = new Bundle();

                b.putInt("type",2);
                m.what = 1;
                m.setData(b);

                eventHandler.sendMessage(m);

                e.printStackTrace();
            }
        }
    }

}
