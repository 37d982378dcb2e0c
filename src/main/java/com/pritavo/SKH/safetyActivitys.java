/*
 * Lets the user view and edit the safety limits for KH, Mg and Ca, plus a Mg/Ca link choice, all
 * taken from static fields of SKH. onCreate fills the six text fields and two radio buttons from
 * those fields. It shows the Mg/Ca rows only when SKH.version[1] is 11. The save button parses and
 * range-checks the input, then packs it into one 16-byte frame sent through SKH.tcpClient. KH is
 * kept in hundredths, so it is divided by 100 for display and multiplied by 100 before sending.
 */
package com.pritavo.SKH;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class safetyActivitys extends AppCompatActivity {
    /**
     * These are static, so they always point at the views of the most recently created instance;
     * each onCreate overwrites them.
     */
    public static EditText khLowEdit , khHighEdit , mgLowEdit , mgHighEdit , caLowEdit , caHighEdit;
    public static RadioButton mgcaLinkButton , mgcaUnlinkButton;
    static  Handler handler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.skh_safety_setting);
        SKH.currentPage="safety";
        SKH.settingsReceived=0;

        khLowEdit = (EditText) this.findViewById(R.id.kh_safety_rang_low);
        khHighEdit = (EditText) this.findViewById(R.id.kh_safety_rang_high);
        mgLowEdit = (EditText) this.findViewById(R.id.mg_safety_rang_low);
        mgHighEdit = (EditText) this.findViewById(R.id.mg_safety_rang_high);
        caLowEdit = (EditText) this.findViewById(R.id.ca_safety_rang_low);
        caHighEdit = (EditText) this.findViewById(R.id.ca_safety_rang_high);
        mgcaLinkButton = (RadioButton) this.findViewById(R.id.mgca_link);
        mgcaUnlinkButton = (RadioButton) this.findViewById(R.id.mgca_unlink);
        // A stateY1 of 1 selects "unlink"; any other value selects "link". This matches the save
        // path, where link is sent as 0 and unlink as 1, so reopening the page shows what was last
        // saved.
        if(SKH.stateY1==1){
            mgcaUnlinkButton.setChecked(true);
        }else{
            mgcaLinkButton.setChecked(true);
        }



        DecimalFormat df00=new DecimalFormat(".00");
        // The ".0" pattern has no required integer digit, so flagS1 = 850 shows "8.5" but 50 shows
        // ".5". A value of zero or below skips formatting and shows "0".
        NumberFormat df0=new DecimalFormat(".0");
        if(SKH.flagS1>0){
            khLowEdit.setText(""+df0.format((float)SKH.flagS1 /100));
        }else{
            khLowEdit.setText("0");
        }
        if(SKH.flagT1>0){
            khHighEdit.setText(""+df0.format((float)SKH.flagT1 /100));
        }else{
            khHighEdit.setText("0");
        }

        // Mg and Ca limits are plain integers with no scaling, so they display and parse without
        // conversion.
        mgLowEdit.setText(""+SKH.flagU1);
        mgHighEdit.setText(""+SKH.flagV1);
        caLowEdit.setText(""+SKH.flagW1);
        caHighEdit.setText(""+SKH.flagX1);
        // When the Mg/Ca rows are hidden, their fields are still filled and still go into the
        // saved frame unchanged.
        if(SKH.version[1]==11) {
            LinearLayout mgtestview = (LinearLayout) this.findViewById(R.id.mg_test_view);
            mgtestview.setVisibility(View.VISIBLE);
            LinearLayout catestview = (LinearLayout) this.findViewById(R.id.ca_test_view);
            catestview.setVisibility(View.VISIBLE);
            LinearLayout mgcasetting = (LinearLayout) this.findViewById(R.id.mgca_setting_view);
            mgcasetting.setVisibility(View.VISIBLE);

        }else{
            LinearLayout mgtestview =(LinearLayout) this. findViewById(R.id.mg_test_view);
            mgtestview.setVisibility(View.GONE);
            LinearLayout catestview =(LinearLayout) this. findViewById(R.id.ca_test_view);
            catestview.setVisibility(View.GONE);
            LinearLayout mgcasetting =(LinearLayout) this. findViewById(R.id.mgca_setting_view);
            mgcasetting.setVisibility(View.GONE);
        }







        Button savesetting=(Button) this.findViewById(R.id.save_setting);
        savesetting.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
              try {
                // Replacing a comma lets decimal-comma locales parse. The product is cast to int,
                // which truncates, so "8.5" gives 850. Empty or non-numeric text throws
                // NumberFormatException.
                int khLow=(int)(Float.valueOf(khLowEdit.getText().toString().replace(',','.'))*10.0f *10.0f);
                int khHigh=(int)(Float.valueOf(khHighEdit.getText().toString().replace(',','.'))*10.0f*10.0f);
                int mgLow=Integer.valueOf(mgLowEdit.getText().toString());
                int mgHgh=Integer.valueOf(mgHighEdit.getText().toString());
                int caLow=Integer.valueOf(caLowEdit.getText().toString());
                int caHigh=Integer.valueOf(caHighEdit.getText().toString());

                // Accepted ranges are KH 0..1400 (0.00–14.00), Mg 0..1500 and Ca 0..500, each with
                // high ≥ low. If any check fails, nothing is sent and no message is shown.
                if(khLow>=0&&khLow<=1400&&khHigh>=0&&khHigh<=1400&&khHigh>=khLow
                        &&mgLow>=0&&mgLow<=1500&&mgHgh>=0&&mgHgh<=1500&&mgHgh>=mgLow
                        &&caLow>=0&&caLow<=500&&caHigh>=0&&caHigh<=500 && caHigh >= caLow){
                    int mgcalink= mgcaLinkButton.isChecked() ? 0:1;




                    // The frame is 'S','A','F', then each limit split into a base-100 pair
                    // (hundreds, remainder), then the link flag. For example khLow 850 becomes 8,
                    // 50 and mgHgh 1350 becomes 13, 50. The range checks keep every byte at most
                    // 99.
                    byte[] settingBytes = {'S', 'A', 'F', (byte) (khLow / 100), (byte) (khLow % 100), (byte) (khHigh / 100), (byte) (khHigh % 100),
                            (byte) (mgLow / 100), (byte) (mgLow % 100), (byte) (mgHgh / 100), (byte) (mgHgh % 100),
                            (byte) (caLow / 100), (byte) (caLow % 100), (byte) (caHigh / 100), (byte) (caHigh % 100), (byte) mgcalink};
                    SKH.tcpClient.sendFrame(settingBytes,5);
                }
              } catch (NumberFormatException e) {
                return;
              }
            }
        });

        handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                DecimalFormat dfx=new DecimalFormat("0.00");
                if(msg.what == 1){
                    Bundle bundle=msg.getData();
                    int type=bundle.getInt("type");
                }
            }
        };
    }

    @Override
    public void onResume() {
        // Both page markers are set again each time the activity returns to the front, not only
        // when it is created.
        super.onResume();
        searchDevices.currentPage = "SKH";
        SKH.currentPage="safety";
    }
}
