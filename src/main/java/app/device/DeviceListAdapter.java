/*
 * Binds a list of device records, each a map keyed by "type", "id", "name", "time" and, for
 * Bluetooth kinds, "ble_id" and "device", to rows of ble_common_device_list. Characters 2–3 of
 * "type" pick the kind. Binding turns the kind into a label and a color taken from the static
 * color strings on searchDevices. Tapping a row either starts a remote activity with the record's
 * "id" as an extra or, for kinds "10" and "11", opens a Bluetooth connection through
 * BleController. The list belongs to the caller, and both binding and clicks read it by position
 * at the moment they run.
 */
package app.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.bluetooth.BleController;
import app.dosing.LoadingDialog;

import com.pritavo.ChangeWater.waterManagerRemote;
import com.pritavo.ChangeWaterRemote.changeWaterRemote;
import com.pritavo.PH_ORP_Tester.PH_ORP_TesterRemote;
import com.pritavo.SensingRemote.sensingRemote;
import com.pritavo.StepperMotor.stepperDosingRemote;
import com.pritavo.homeDidingRemote.homeDidingRemote;
import com.pritavo.mainController.searchDevices;
import com.pritavo.mainControllerDosing.R;
import com.pritavo.mainORPSimpleSensor.ORPSimplesensorRemote;
import com.pritavo.mainPHSensor.PHsensorRemote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class DeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * The constructor replaces this empty initial list with its argument, so the adapter reads the
     * caller's list directly and holds no copy of it.
     */
    private List<HashMap<String, Object>> items = new ArrayList<>();
    private LayoutInflater inflater;

    public DeviceListAdapter(Context context, List<HashMap<String, Object>> items) {
        this.items = items;
        this.context = context;
        // The inflater is built once here from the context and reused for every row that
        // onCreateViewHolder creates.
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Caches the four child views of one row: remoteNameText gets the kind label, remoteIdText the
     * record's name, remoteTimeText the id's last four characters with the time, and colorView the
     * kind's color.
     */
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout colorView;
        public TextView remoteIdText;
        public TextView remoteNameText;
        public TextView remoteTimeText;

        public DeviceViewHolder(View view) {
            super(view);
            this.remoteIdText = (TextView) view.findViewById(R.id.remote_id);
            this.remoteNameText = (TextView) view.findViewById(R.id.remote_name);
            this.remoteTimeText = (TextView) view.findViewById(R.id.remote_time);
            this.colorView = view.findViewById(R.id.imageColor);
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The kind code is characters 2–3 of "type", e.g. "04" from "AB0412", and the click
        // handler extracts it again the same way.
        String type = items.get(position).get("type").toString().substring(2, 4);
        if (this.items.size() == 0) {
            return;
        }
        DeviceViewHolder deviceHolder = (DeviceViewHolder) holder;
        // The listener keeps the bound position and calls items.get(position) only when the row is
        // clicked, so it acts on whatever record sits at that index at that time.
        deviceHolder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (DeviceListAdapter.this.items.size() == 0) {
                    return;
                }

                // Recomputed from the current record at click time, rather than reusing the type
                // read during binding.
                String deviceSubType = ((HashMap) DeviceListAdapter.this.items.get(position)).get("type").toString().substring(2, 4);
                // Characters 4–5, e.g. "12" from "AB0712"; this needs at least six characters, so
                // it is read only for kind "07".
                String tempTypeBit = "07".equals(deviceSubType) ? ((HashMap) DeviceListAdapter.this.items.get(position)).get("type").toString().substring(4, 6) : "";

                // 65535 is the largest char value and matches no case of the dispatch switch, so a
                // kind code missing from this table makes the click do nothing.
                char c = 65535;
                switch (deviceSubType)
                {
                    case "03":
                        c = 0;
                        break;
                    case "04":
                        c = 1;
                        break;
                    case "06":
                        c = 2;
                        break;
                    case "07":
                        c = 3;
                        break;
                    case "08":
                        c = 4;
                        break;
                    case "09":
                        c = 5;
                        break;
                    case "10":
                        c = 6;
                        break;
                    case "11":
                        c = 7;
                        break;
                    case "16":
                        c = 8;
                        break;
                    case "17":
                        c = 9;
                        break;
                    case "18":
                        c = 10;
                        break;
                    case "27":
                        c = 11;
                        break;
                    case "37":
                        c = 12;
                        break;
                    case "38":
                        c = 13;
                        break;
                }

                // Each activity branch passes the record's "id" as a string extra named "id";
                // appending to an empty StringBuilder turns a missing id into the text "null"
                // instead of failing.
                switch (c) {
                    case 0:
                    {
                        Intent intent = new Intent(DeviceListAdapter.this.context, sensingRemote.class);
                        StringBuilder sb = new StringBuilder();
                        sb.append("");
                        sb.append(((HashMap) DeviceListAdapter.this.items.get(position)).get("id"));
                        intent.putExtra("id", sb.toString());
                        DeviceListAdapter.this.context.startActivity(intent);
                        return;
                    }
                    case 1:
                    {
                        Intent intent2 = new Intent(DeviceListAdapter.this.context, homeDidingRemote.class);
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append("");
                        sb2.append(((HashMap) DeviceListAdapter.this.items.get(position)).get("id"));
                        intent2.putExtra("id", sb2.toString());
                        DeviceListAdapter.this.context.startActivity(intent2);
                        return;
                    }
                    case 2:
                    {
                        Intent intent3 = new Intent(DeviceListAdapter.this.context, PHsensorRemote.class);
                        StringBuilder sb3 = new StringBuilder();
                        sb3.append("");
                        sb3.append(((HashMap) DeviceListAdapter.this.items.get(position)).get("id"));
                        intent3.putExtra("id", sb3.toString());
                        DeviceListAdapter.this.context.startActivity(intent3);
                        return;
                    }
                    case 3:
                    {
                        // Kind "07" splits on its next two digits: 10 or more opens
                        // waterManagerRemote, and anything below opens changeWaterRemote, e.g.
                        // "AB0709" gives 9 and opens changeWaterRemote.
                        int apiVar = Integer.parseInt(tempTypeBit);
                        if (apiVar >= 10) {
                            Intent intent7 = new Intent(DeviceListAdapter.this.context, waterManagerRemote.class);
                            StringBuilder sb7 = new StringBuilder();
                            sb7.append("");
                            sb7.append(((HashMap) DeviceListAdapter.this.items.get(position)).get("id"));
                            intent7.putExtra("id", sb7.toString());
                            DeviceListAdapter.this.context.startActivity(intent7);
                            return;
                        }
                        Intent intent4 = new Intent(DeviceListAdapter.this.context, changeWaterRemote.class);
                        StringBuilder sb4 = new StringBuilder();
                        sb4.append("");
                        sb4.append(((HashMap) DeviceListAdapter.this.items.get(position)).get("id"));
                        intent4.putExtra("id", sb4.toString());
                        DeviceListAdapter.this.context.startActivity(intent4);
                        return;
                    }
                    case 4:
                    {
                        Intent intent8 = new Intent(DeviceListAdapter.this.context, stepperDosingRemote.class);
                        StringBuilder sb8 = new StringBuilder();
                        sb8.append("");
                        sb8.append(((HashMap) DeviceListAdapter.this.items.get(position)).get("id"));
                        intent8.putExtra("id", sb8.toString());
                        DeviceListAdapter.this.context.startActivity(intent8);
                        return;
                    }
                    case 5:
                    {
                        Intent intent5 = new Intent(DeviceListAdapter.this.context, ORPSimplesensorRemote.class);
                        StringBuilder sb5 = new StringBuilder();
                        sb5.append("");
                        sb5.append(((HashMap) DeviceListAdapter.this.items.get(position)).get("id"));
                        intent5.putExtra("id", sb5.toString());
                        DeviceListAdapter.this.context.startActivity(intent5);
                        return;
                    }
                    // Kinds "10" and "11" start no activity and connect over Bluetooth instead;
                    // when BleController.bleManager is null the tap does nothing.
                    case 6:
                    case 7:
                    {
                        LoadingDialog loadingCheckSetting = searchDevices.loadingDialog;

                        if (BleController.bleManager != null)
                        {
                            // "ble_id" goes into BleController.defaultPin and deviceType is filled
                            // before connect is called, so both statics already hold this device's
                            // values when the connection starts.
                            BleController.defaultPin = ((HashMap) DeviceListAdapter.this.items.get(position)).get("ble_id").toString();
                            String typeText = ((HashMap) DeviceListAdapter.this.items.get(position)).get("type").toString();
                            // Splits "type" into four two-digit numbers, e.g. "01100203" gives {1,
                            // 10, 2, 3}; "type" needs at least eight digit characters here, or
                            // substring or parseInt throws.
                            searchDevices.deviceType = new int[]{Integer.parseInt(typeText.substring(0, 2)), Integer.parseInt(typeText.substring(2, 4)), Integer.parseInt(typeText.substring(4, 6)), Integer.parseInt(typeText.substring(6, 8))};
                            // The "device" entry must hold a BluetoothDevice. connect gets the
                            // shared controller's context and gattCallback, that device, 15000L
                            // and three UUID strings.
                            BleController.bleManager.connect(searchDevices.bleController.context, (BluetoothDevice) ((HashMap) DeviceListAdapter.this.items.get(position)).get("device"), 15000L, "0000fff0-0000-1000-8000-00885f9b34fb", "0000fff2-2000-1000-8000-00885f9b34fb", "0000fff1-1000-1000-8000-00885f9b34fb", searchDevices.bleController.gattCallback);
                            Log.d("open ble", BleController.defaultPin);
                        } return;
                    }
                    // Six kind codes, "16", "17", "18", "27", "37" and "38", all open the same
                    // PH_ORP_TesterRemote activity.
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    {
                        Intent intent12 = new Intent(DeviceListAdapter.this.context, PH_ORP_TesterRemote.class);
                        StringBuilder sb12 = new StringBuilder();
                        sb12.append("");
                        sb12.append(((HashMap) DeviceListAdapter.this.items.get(position)).get("id"));
                        intent12.putExtra("id", sb12.toString());
                        DeviceListAdapter.this.context.startActivity(intent12);
                        return;
                    }
                }
            }
        });
        // Concatenating with "" turns the id into text even when it is not a String, and only its
        // last four characters are shown below.
        String deviceName = "" + this.items.get(position).get("id");
        String adviceStr = "";
        Objects.toString(this.items.get(position).get("name"));
        // This default color and the empty label stay on the row when the kind matches no case of
        // the label switch.
        int stateColor = Color.parseColor(searchDevices.defaultColor);
        // 65535 matches no case of the following switch, so an unlisted kind keeps the empty label
        // and the default color.
        char c2 = 65535;

        switch (type) {
            case "03":
                c2 = 0;
                break;
            case "04":
                c2 = 1;
                break;
            case "06":
                c2 = 2;
                break;
            case "07":
                c2 = 3;
                break;
            case "08":
                c2 = 4;
                break;
            case "09":
                c2 = 5;
                break;
            case "10":
                c2 = 6;
                break;
            case "11":
                c2 = 7;
                break;
            case "16":
                c2 = 8;
                break;
            case "17":
                c2 = 9;
                break;
            case "18":
                c2 = 10;
                break;
            case "27":
                c2 = 11;
                break;
            case "37":
                c2 = 12;
                break;
            case "38":
                c2 = 13;
                break;
            default:
                break;
        }
        // "06", "27" and "37" share the pH-control label and fallbackColor, with "37" adding "
        // pro". "09" and "18" share phOrpColor under different labels. "09" and "38" share a label
        // but differ in color. "10" and "11" use fixed text instead of a string resource.
        switch (c2) {
            case 0:
                adviceStr = this.context.getResources().getString(R.string.search_ato);
                stateColor = Color.parseColor(searchDevices.atoColor);
                break;
            case 1:
                adviceStr = this.context.getResources().getString(R.string.search_dosing);
                stateColor = Color.parseColor(searchDevices.dosingColor);
                break;
            case 2:
                adviceStr = this.context.getResources().getString(R.string.search_ph_control);
                stateColor = Color.parseColor(searchDevices.fallbackColor);
                break;
            case 3:
                adviceStr = this.context.getResources().getString(R.string.search_water_changer);
                stateColor = Color.parseColor(searchDevices.waterChangerColor);
                break;
            case 4:
                adviceStr = this.context.getResources().getString(R.string.search_step_dosing);
                stateColor = Color.parseColor(searchDevices.stepDosingColor);
                break;
            case 5:
                adviceStr = this.context.getResources().getString(R.string.search_orp_control);
                stateColor = Color.parseColor(searchDevices.phOrpColor);
                break;
            case 6:
                adviceStr = "S-KH";
                stateColor = Color.parseColor(searchDevices.khTesterColor);
                break;
            case 7:
                adviceStr = "S-KMC";
                stateColor = Color.parseColor(searchDevices.kmcTesterColor);
                break;
            case 8:
                adviceStr = this.context.getResources().getString(R.string.search_orp_ph_tester);
                stateColor = Color.parseColor(searchDevices.orpPhTesterColor);
                break;
            case 9:
                adviceStr = this.context.getResources().getString(R.string.search_ph_tester);
                stateColor = Color.parseColor(searchDevices.phTesterColor);
                break;
            case 10:
                adviceStr = this.context.getResources().getString(R.string.search_orp_tester);
                stateColor = Color.parseColor(searchDevices.phOrpColor);
                break;
            case 11:
                adviceStr = this.context.getResources().getString(R.string.search_ph_control);
                stateColor = Color.parseColor(searchDevices.fallbackColor);
                break;
            case 12:
                adviceStr = this.context.getResources().getString(R.string.search_ph_control) + " pro";
                stateColor = Color.parseColor(searchDevices.fallbackColor);
                break;
            case 13:
                adviceStr = this.context.getResources().getString(R.string.search_orp_control);
                stateColor = Color.parseColor(searchDevices.orpControlColor);
                break;
        }
        deviceHolder.remoteNameText.setText(adviceStr);
        deviceHolder.colorView.setBackgroundColor(stateColor);
        deviceHolder.remoteIdText.setText(("(" + this.items.get(position).get("name") + ")"));

        // Shows the id's last four characters in parentheses, then a space and "time", e.g. id
        // "A1B2C3D4" with time "5m" gives "(C3D4) 5m"; an id shorter than four characters makes
        // substring throw.
        deviceHolder.remoteTimeText.setText((("(" + deviceName.substring(deviceName.length() - 4, deviceName.length()) + ")") + " " + this.items.get(position).get("time")));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself; parent is
        // passed only so the layout parameters resolve.
        return new DeviceViewHolder(this.inflater.inflate(R.layout.ble_common_device_list, parent, false));
    }
}
