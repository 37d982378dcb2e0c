/*
 * Edits the settings of the device chosen in changeWaterRemote, using that activity's static
 * controller, request queue, deviceId and statusValues, so that activity must exist first.
 * onCreate binds the fields, sets their allowed ranges, fills them through loadSettings and
 * installs a messageHandler with the same post ids as the main screen. OK gathers nine strings,
 * stores the name in the searchDevices preferences and passes all nine to saveSettings.
 */
package com.pritavo.ChangeWaterRemote;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.dosing.KeyboardHider;
import app.dosing.SendDialog;
import app.dosing.LoadingDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.pritavo.function.myEditText;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

public class waterRemoteSetting extends AppCompatActivity {
    private CoordinatorLayout rootLayout;
    public static ImageView backIcon;
    public static FloatingActionButton okButton;
    public static EditText deviceNameEdit;
    public static myEditText fluxEdit;
    public static myEditText collectEdit;
    public static myEditText timesEdit;
    public static myEditText addMoreEdit;
    public static TextInputEditText overEdit;
    public static SwitchCompat outSwitch;
    public static SwitchCompat normalSwitch;
    public static SwitchCompat autoSensorSwitch;
    public static Handler	messageHandler;
    public static LoadingDialog loadingDialog;
    public static SendDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.change_water_remote_setting);
        KeyboardHider.setupHideKeyboard(findViewById(R.id.change_water_remote_ly), this);
        backIcon = (ImageView) findViewById(R.id.back);
        okButton = (FloatingActionButton) findViewById(R.id.ok);
        deviceNameEdit = (EditText) findViewById(R.id.device_name);
        fluxEdit = (myEditText) findViewById(R.id.input_flux);
        collectEdit = (myEditText) findViewById(R.id.getian);
        timesEdit= (myEditText) findViewById(R.id.xiaci);
        addMoreEdit = (myEditText) findViewById(R.id.addmore);
        overEdit = (TextInputEditText) findViewById(R.id.over);
        // Flux and add-more accept 0 to 25000; the two fields that follow accept 0 to 255.
        fluxEdit.setRange(0.0F,25000.0F);
        collectEdit.setRange(0.0F,255.0F);
        timesEdit.setRange(0.0F,255.0F);
        addMoreEdit.setRange(0.0F,25000.0F);
        outSwitch = (SwitchCompat) findViewById(R.id.out_switchview);
        autoSensorSwitch = (SwitchCompat) findViewById(R.id.autosensor_switchview);
        normalSwitch = (SwitchCompat) findViewById(R.id.normal_change);
        rootLayout = (CoordinatorLayout) findViewById(R.id.layoutRoot);
        // Slot 7 is read once at creation, so later status refreshes do not change the bound the
        // watcher checks. Integer.valueOf throws if that slot is not a whole number.
        final int minAdd = Integer.valueOf(changeWaterRemote.statusValues[7]);
        overEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text that is not a whole number is ignored. Above 25000, the text is replaced by
                // "25000", which re-enters this watcher and is not above the limit. From 1 to
                // minAdd-1, only an error is shown and the text stays. With minAdd 30, typing 20
                // shows the error, but 0 does not.
                if (s != null && s.length() > 0) {
                    String txt = s.toString().trim();
                    int val;
                    try {
                        val = Integer.valueOf(txt);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    if (val > 25000) {
                        overEdit.setError(getResources().getString(R.string.more) + "25000");
                        overEdit.setText("25000");
                    } else if (val > 0 && val < minAdd) {
                        overEdit.setError(getResources().getString(R.string.laster_add) + " " + minAdd + " " + getResources().getString(R.string.laster_add2));
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order is fixed: name, flux, the two 0-255 fields, add-more, over, then the
                // three switches as "1" or "0". Field text is passed exactly as typed, without
                // parsing.
                String[] params = new String[9];
                params[0] = deviceNameEdit.getText().toString();
                // An empty name falls back to the changewater string, and that fallback, not the
                // blank text, is saved under "NAME:" plus deviceId.
                if (params[0].equals("")) {
                    params[0] = getResources().getString(R.string.changewater);
                }
                searchDevices.prefsEditor.putString("NAME:" + changeWaterRemote.deviceId, params[0]);
                searchDevices.prefsEditor.apply();
                params[1] = fluxEdit.getText().toString();
                params[2] = collectEdit.getText().toString();
                params[3] = timesEdit.getText().toString();
                params[4] = addMoreEdit.getText().toString();
                params[5] = overEdit.getText().toString();
                params[6] = outSwitch.isChecked() ? "1" : "0";
                params[7] = normalSwitch.isChecked() ? "1" : "0";
                params[8] = autoSensorSwitch.isChecked()? "1" : "0";
                changeWaterRemote.controller.saveSettings(changeWaterRemote.device, params);
            }
        });

        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Fills the form before messageHandler is assigned, so the fields show statusValues as
        // they stand when the screen opens.
        loadSettings();
        // Same post ids as the main screen, except that id 1 refills this form through
        // loadSettings. Ids 3 and 4 reload through changeWaterRemote's controller and queue.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                int id = bundle.getInt("post");
                if(id == 0){
                    loadingDialog = new LoadingDialog(waterRemoteSetting.this);
                    loadingDialog.setMessage("同步数据中...");
                    loadingDialog.show();
                    loadingDialog.setCancelable(false);
                }else if(id == 1){
                    if(loadingDialog!=null)loadingDialog.dismiss();
                    loadSettings();
                }else if(id == 2) {
                    progressDialog = new SendDialog(waterRemoteSetting.this);
                    progressDialog.showDialog();
                    progressDialog.setCancelable(false);
                }else if(id == 3) {
                    new CountDownTimer(3000, 1000) {
                        public void onTick(long millisUntilFinished) { }
                        public void onFinish() {
                            changeWaterRemote.controller.loadDevice(changeWaterRemote.device);
                        }
                    }.start();
                }else if(id == 4) {
                    new CountDownTimer(3000, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            if(progressDialog!=null)progressDialog.dismissDialog();
                            changeWaterRemote.controller.loadDeviceSilently(changeWaterRemote.device);
                        }
                    }.start();
                }
            }
        };
    }

    /**
     * Static and uses only static fields, so it works only after onCreate has bound the views.
     */
    public static void loadSettings() {
        fluxEdit.setText(changeWaterRemote.statusValues[6]);
        String id = changeWaterRemote.deviceId;
        String defaultNAME = changeWaterRemote.statusValues[25];
        // A saved name wins. Without one, slot 25 is used, unless it holds the text "null", in
        // which case the changewater string is shown.
        String name = searchDevices.prefs.getString("NAME:" + id, "");
        if(name.equals("")){
            if(defaultNAME.equals("null"))deviceNameEdit.setText(R.string.changewater);
            else deviceNameEdit.setText(defaultNAME);
        }else{
            deviceNameEdit.setText(searchDevices.prefs.getString("NAME:" + id, ""));
        }
        collectEdit.setText(changeWaterRemote.statusValues[15]);
        timesEdit.setText(changeWaterRemote.statusValues[16]);
        addMoreEdit.setText(changeWaterRemote.statusValues[13]);
        overEdit.setText(changeWaterRemote.statusValues[12]);
        // Each switch is checked only when its slot (17, 27 or 28) is exactly "1".
        outSwitch.setChecked(changeWaterRemote.statusValues[17].equals("1"));
        normalSwitch.setChecked(changeWaterRemote.statusValues[27].equals("1"));
        autoSensorSwitch.setChecked(changeWaterRemote.statusValues[28].equals("1"));
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
}
