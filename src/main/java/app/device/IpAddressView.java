/*
 * Lets the user finish an address whose first three octets come from AppUtils.getGatewayBytes and
 * are shown read-only, while only the fourth octet is typed into an EditText. A TextWatcher keeps
 * fourthInput in step with that field. getText and getFourthText build their results from
 * fourthInput together with the stored octets, so both reflect the field as of its last change.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dosing.AppUtils;

import com.pritavo.mainControllerDosing.R;

public class IpAddressView extends LinearLayout {
    private TextView firstOctet;
    private TextView secondOctet;
    private TextView thirdOctet;
    private EditText fourthOctet;

    private boolean fourthInvalid = false;

    private int[] octets;

    private SharedPreferences configPrefs;

    private String fourthInput;

    public IpAddressView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.custom_my_edittext, this);
        firstOctet = findViewById(R.id.ip_first);
        secondOctet = findViewById(R.id.ip_second);
        thirdOctet = findViewById(R.id.ip_third);
        fourthOctet = findViewById(R.id.ip_fourth);
        // Caps the fourth field at three characters, so typed values go up to 999 and the watcher
        // checks them against 254.
        fourthOctet.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        configPrefs = context.getSharedPreferences("config_IP", Context.MODE_PRIVATE);
        watchFourthField(context);
        // Only entries 0 to 2 of the returned array are read, so it must have at least three.
        octets = AppUtils.getGatewayBytes(context);
        firstOctet.setText("" + octets[0]);
        secondOctet.setText("" + octets[1]);
        thirdOctet.setText("" + octets[2]);
    }
    private void watchFourthField(Context context) {
        fourthOctet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field clears fourthInput as well.
                if (s != null && s.length() > 0) {
                    // Text containing a dot counts as no entry, so getText returns null and
                    // getFourthText returns 255 until the dot is removed.
                    if (s.toString().trim().contains(".")) {
                        fourthInput = "";
                    } else {
                        fourthInput = s.toString().trim();
                        // Values above 254 set fourthInvalid, e.g. "255" sets it and "254" clears
                        // it; fourthInput keeps the number either way.
                        if (Integer.parseInt(fourthInput) > 254) {
                            fourthInvalid = true;
                        } else {
                            fourthInvalid = false;
                        }
                    }
                } else {
                    fourthInput = "";
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public int getFourthText() {
        if (TextUtils.isEmpty(fourthInput)) {
            // An empty or cleared field reports 255 rather than throwing.
            return 255;
        }
        return Integer.parseInt(fourthInput);
    }

    public String getText() {
        if (TextUtils.isEmpty(fourthInput)) {
            return null;
        }
        // The fourth part is parsed again, so leading zeros drop out, e.g. input "007" ends the
        // string with ".7".
        return octets[0] + "." + octets[1] + "." + octets[2] + "." +Integer.parseInt(fourthInput);
    }
}
