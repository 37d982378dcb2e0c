/*
 * Lets the user pick a driver power level from a radio group. On save, it sends one fixed 83-byte
 * configuration frame through mainStepperMotor.connection.sendFrame with a second argument of 5.
 * Apart from the power byte taken from the checked button and a mode byte that is always 0x14,
 * every byte is a constant. mainStepperMotor.connection must already be set up when save is
 * pressed. Because powerGroup is static, it refers to the group of the most recently created
 * screen.
 */
package com.pritavo.StepperMotor;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.pritavo.mainControllerDosing.R;

public class stepperDriverSetting extends AppCompatActivity {
    Button backButton;
    Button saveButton;

    public static RadioGroup powerGroup;

    /**
     * Both values are rewritten at the start of every save click, so no choice carries over
     * between clicks.
     */
    byte modeByte;
    byte powerByte;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stepper_driver_setting);

        backButton = (Button)findViewById(R.id.backSearchBtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        powerGroup = (RadioGroup) findViewById(R.id.controlPower);

        saveButton = (Button)findViewById(R.id.saveDriverData);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no button checked, getCheckedRadioButtonId returns -1 and the default
                // branch keeps 0x19, the same byte the power80 option selects.
                modeByte = 0x14;
                powerByte = 0x19;

                // Each option maps to one fixed byte. The five values rise from 0x13 to 0x1F in
                // steps of 3, ordered like the option ids.
                switch (powerGroup.getCheckedRadioButtonId()) {
                    case R.id.power60:
                        powerByte = 0x13;
                        break;
                    case R.id.power70:
                        powerByte = 0x16;
                        break;
                    case R.id.power80:
                        powerByte = 0x19;
                        break;
                    case R.id.power90:
                        powerByte = 0x1c;
                        break;
                    case R.id.power100:
                        powerByte = 0x1F;
                        break;
                    default:
                        break;
                }

                // fixed 83-byte frame; only the power and mode bytes (17, 18) depend on the selection
                byte[] sendBytes_m = new byte[83];

                // Bytes 0 to 3 form the fixed leading header. Bytes 4 to 11 are one constant group
                // that ends in 1 rather than 0.
                sendBytes_m[0] = 0x4b;   //'K'
                sendBytes_m[1] = 0x4b;   //'K'
                sendBytes_m[2] = 0x4d;   //'M'
                sendBytes_m[3] = 1;

                sendBytes_m[4] = -11;
                sendBytes_m[5] = 0;
                sendBytes_m[6] = -128;
                sendBytes_m[7] = 0;

                sendBytes_m[8] = 0;
                sendBytes_m[9] = 1;

                sendBytes_m[10] = -127;
                sendBytes_m[11] = 1;

                // Bytes 12 to 16 are -11, 0, -112, 0, 14, the same five bytes that reappear at 76
                // to 80.
                sendBytes_m[12] = -11;
                sendBytes_m[13] = 0;
                sendBytes_m[14] = -112;
                sendBytes_m[15] = 0;

                sendBytes_m[16] = 14;
                // Only positions 17 and 18 change with the user's choice. Moving either index
                // would put the selection into a constant field.
                sendBytes_m[17] = powerByte;
                sendBytes_m[18] = modeByte;

                // Bytes 19 to 74 are seven identical eight-byte groups of 0, -11, 0, -128, 0, 0,
                // 1, -127. A change meant for all groups has to be repeated in each copy.
                sendBytes_m[19] = 0;
                sendBytes_m[20] = -11;
                sendBytes_m[21] = 0;
                sendBytes_m[22] = -128;
                sendBytes_m[23] = 0;
                sendBytes_m[24] = 0;
                sendBytes_m[25] = 1;
                sendBytes_m[26] = -127;

                sendBytes_m[27] = 0;
                sendBytes_m[28] = -11;
                sendBytes_m[29] = 0;
                sendBytes_m[30] = -128;
                sendBytes_m[31] = 0;
                sendBytes_m[32] = 0;
                sendBytes_m[33] = 1;
                sendBytes_m[34] = -127;

                sendBytes_m[35] = 0;
                sendBytes_m[36] = -11;
                sendBytes_m[37] = 0;
                sendBytes_m[38] = -128;
                sendBytes_m[39] = 0;
                sendBytes_m[40] = 0;
                sendBytes_m[41] = 1;
                sendBytes_m[42] = -127;

                sendBytes_m[43] = 0;
                sendBytes_m[44] = -11;
                sendBytes_m[45] = 0;
                sendBytes_m[46] = -128;
                sendBytes_m[47] = 0;
                sendBytes_m[48] = 0;
                sendBytes_m[49] = 1;
                sendBytes_m[50] = -127;

                sendBytes_m[51] = 0;
                sendBytes_m[52] = -11;
                sendBytes_m[53] = 0;
                sendBytes_m[54] = -128;
                sendBytes_m[55] = 0;
                sendBytes_m[56] = 0;
                sendBytes_m[57] = 1;
                sendBytes_m[58] = -127;

                sendBytes_m[59] = 0;
                sendBytes_m[60] = -11;
                sendBytes_m[61] = 0;
                sendBytes_m[62] = -128;
                sendBytes_m[63] = 0;
                sendBytes_m[64] = 0;
                sendBytes_m[65] = 1;
                sendBytes_m[66] = -127;

                sendBytes_m[67] = 0;
                sendBytes_m[68] = -11;
                sendBytes_m[69] = 0;
                sendBytes_m[70] = -128;
                sendBytes_m[71] = 0;
                sendBytes_m[72] = 0;
                sendBytes_m[73] = 1;
                sendBytes_m[74] = -127;
                sendBytes_m[75] = 0;
                sendBytes_m[76] = -11;
                sendBytes_m[77] = 0;
                sendBytes_m[78] = -112;
                sendBytes_m[79] = 0;
                sendBytes_m[80] = 14;
                // The last two bytes are constants as well, so every 83-byte frame differs only at
                // positions 17 and 18.
                sendBytes_m[81] = 0x11;
                sendBytes_m[82] = 0x08;

                // The call runs on the click (UI) thread. Nothing here waits for a reply or checks
                // whether the send worked.
                mainStepperMotor.connection.sendFrame(sendBytes_m, 5);
            }
        });
    }
}
