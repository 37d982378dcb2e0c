/*
 * Shows one row per device map and opens that device's remote screen when the row is tapped.
 * Characters 2 and 3 of the "type" value choose both the row's label and colour and the activity
 * to start, which gets the device "id" as an extra. The row title is a name kept in
 * searchDevices.prefs under "NAME:" plus the id. If none is kept yet, the name the device sent is
 * used and saved. If that is also empty, the label for the kind is shown. Labels, colours and
 * preferences all come from static members of searchDevices.
 */
package app.device;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pritavo.ChangeWater.waterManagerRemote;
import com.pritavo.ChangeWaterRemote.changeWaterRemote;
import com.pritavo.PH_ORP_Tester.PH_ORP_TesterRemote;
import com.pritavo.SKH.KMCRemote;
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

public class DeviceListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Built once from the constructor's context and reused by every onCreateViewHolder call.
     */
    private LayoutInflater  inflater;
    /**
     * Each map is read by key: "type", "id", "name", "info" and "time".
     */
    private List<HashMap<String,Object>> items = new ArrayList<>();
    private Context context;

    public DeviceListAdapter2(Context context2 , List<HashMap<String,Object>> items2) {
        // Keeps the caller's list itself rather than a copy, so the count and every bind read
        // whatever the caller's list holds at that moment.
        items = items2;
        this.context = context2;
        inflater = LayoutInflater.from(context2);
    }

    @Override
    public int getItemCount() {
       return  items.size();
    }

    //실제 출력 될 화면을 결정하는 메서드
    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder,  int position) {

        // The kind code is characters 2 and 3 of the type, so "type" must have at least 4
        // characters. Example: "AB0712" gives "07".
        String  tp = items.get(position).get("type").toString().substring(2, 4);

        // This check runs only after the list has already been read at this position.
        if (items.size() == 0)
            return;

        ((DeviceViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The listener reads the list again when tapped, using the position captured at
                // bind time.
                if (items.size() == 0)
                    return;

                String tp = items.get(position).get("type").toString().substring(2, 4);
                // Characters 4 and 5 choose between the variants of kind "07", so they are read
                // only for that kind, which needs 6 characters. Example: "AB0712" gives tp2 "12".
                String tp2 = "07".equals(tp) ? items.get(position).get("type").toString().substring(4, 6) : "";

                // Each case starts one activity with the id as a String extra, and an unknown kind
                // does nothing. A missing id is sent as the text "null", because it is joined to
                // "".
                switch (tp) {
                    case "03" :
                        // ato
                        Intent i3 = new Intent(context, sensingRemote.class);
                        // Joining to "" turns whatever object is stored under "id" into text.
                        i3.putExtra("id", "" + items.get(position).get("id"));
                        context.startActivity(i3);
                        break;
                    case "04" :
                        // dosing
                        Intent i4 = new Intent(context, homeDidingRemote.class);
                        i4.putExtra("id", "" + items.get(position).get("id"));
                        context.startActivity(i4);
                        break;
                    case "06" :
                        // phmonitor
                        Intent i6 = new Intent(context, PHsensorRemote.class);
                        i6.putExtra("id", "" + items.get(position).get("id"));
                        context.startActivity(i6);
                        break;
                    // tp2 is read as a number. At 10 or above the manager screen opens, below 10
                    // the changer screen. Example: "AB0712" gives 12 and the manager, "AB0705"
                    // gives 5 and the changer. tp2 must hold only digits.
                    case "07" :
                        // changer , manager
                        if (Integer.parseInt(tp2) >= 10 ) {
                            Intent i7 = new Intent(context, waterManagerRemote.class);
                            i7.putExtra("id", "" + items.get(position).get("id"));
                            context.startActivity(i7);
                        } else {
                            Intent i7 = new Intent(context, changeWaterRemote.class);
                            i7.putExtra("id", "" + items.get(position).get("id"));
                            context.startActivity(i7);
                        }
                        break;
                    case "08" :
                        // stepper dosing
                        Intent i8 = new Intent(context, stepperDosingRemote.class);
                        i8.putExtra("id", "" + items.get(position).get("id"));
                        context.startActivity(i8);
                        break;
                    case "09" :
                        // orp monitor
                        Intent i9 = new Intent(context, ORPSimplesensorRemote.class);
                        i9.putExtra("id", "" + items.get(position).get("id"));
                        context.startActivity(i9);
                        break;
                    // Kind "10" has no break, so it falls into "11" and both open the same screen.
                    case "10" :
                        // kh
                    case "11" :
                        // kmc
                        Intent i10 = new Intent(context, KMCRemote.class);
                        i10.putExtra("id", "" + items.get(position).get("id"));
                        context.startActivity(i10);
                        break;

                    // Kinds "16", "17" and "18" share one branch. Kinds "27", "37" and "38" below
                    // open the same tester screen, each in its own branch.
                    case "16" :
                        // orp/ph combo tester
                    case "17" : // ph tester
                    case "18" : // orp tester
                        Intent i16 = new Intent(context, PH_ORP_TesterRemote.class);
                        i16.putExtra("id", "" + items.get(position).get("id"));
                        context.startActivity(i16);
                        break;
                    case "27" :
                        // ph control
                        Intent i27 = new Intent(context, PH_ORP_TesterRemote.class);
                        i27.putExtra("id", "" + items.get(position).get("id"));
                        context.startActivity(i27);
                        break;
                    case "37" :
                        // ph control pro
                        Intent i37 = new Intent(context, PH_ORP_TesterRemote.class);
                        i37.putExtra("id", "" + items.get(position).get("id"));
                        context.startActivity(i37);
                        break;
                    case "38" :
                        // orp control
                        Intent i38 = new Intent(context, PH_ORP_TesterRemote.class);
                        i38.putExtra("id", "" + items.get(position).get("id"));
                        context.startActivity(i38);
                        break;

                    default:
                        break;
                }
            }
        });

        // The last four characters of the id are shown in brackets before the time, so the id must
        // have at least 4 characters. Example: "00A1B2" gives "(A1B2) ".
        String id = "" + items.get(position).get("id");

        // A missing name becomes the text "null", which the name check below treats the same as
        // empty.
        String name = "" + items.get(position).get("name");

        String name1;
        // Kept for any kind the switch does not list. That case also leaves the label empty.
        int colorBackground = Color.parseColor(searchDevices.defaultColor);

        // This switch sets only the label and colour. Kinds "06" and "27" get the same label and
        // colour, and "37" gets that label with " pro" added.
        switch (tp) {
            case "03" :
                // ato
                name1 = context.getResources().getString(R.string.search_ato);
                colorBackground = Color.parseColor(searchDevices.atoColor);
                break;
            case "04" :
                // dosing
                name1 = context.getResources().getString(R.string.search_dosing);
                colorBackground = Color.parseColor(searchDevices.dosingColor);
                break;
            case "06" :
                // phmonitor
                name1 = context.getResources().getString(R.string.search_ph_control);
                colorBackground = Color.parseColor(searchDevices.fallbackColor);
                break;
            case "07" :
                // changer , manager
                name1 = context.getResources().getString(R.string.search_water_changer);
                colorBackground = Color.parseColor(searchDevices.waterChangerColor);
                break;
            case "08" :
                // stepper dosing
                name1 = context.getResources().getString(R.string.search_step_dosing);
                colorBackground = Color.parseColor(searchDevices.stepDosingColor);
                break;
            case "09" :
                // orp monitor
                name1 = context.getResources().getString(R.string.search_orp_control);
                colorBackground = Color.parseColor(searchDevices.phOrpColor);
                break;
            case "10" :
                // kh
                name1 = context.getResources().getString(R.string.search_kh_tester);
                colorBackground = Color.parseColor(searchDevices.khTesterColor);
                break;
            case "11" :
                // kmc
                name1 = context.getResources().getString(R.string.search_kmc_tester);
                colorBackground = Color.parseColor(searchDevices.kmcTesterColor);
                break;
            case "16" :
                // orp/ph combo tester
                name1 = context.getResources().getString(R.string.search_orp_ph_tester);
                colorBackground = Color.parseColor(searchDevices.orpPhTesterColor);
                break;
            case "17" :
                // ph tester
                name1 = context.getResources().getString(R.string.search_ph_tester);
                colorBackground = Color.parseColor(searchDevices.phTesterColor);
                break;
            case "18" :
                // orp tester
                name1 = context.getResources().getString(R.string.search_orp_tester);
                colorBackground = Color.parseColor(searchDevices.phOrpColor);
                break;
            case "27" :
                // ph control
                name1 = context.getResources().getString(R.string.search_ph_control);
                colorBackground = Color.parseColor(searchDevices.fallbackColor);
                break;
            case "37" :
                // ph control pro
                name1 = context.getResources().getString(R.string.search_ph_control) + " pro";
                colorBackground = Color.parseColor(searchDevices.fallbackColor);
                break;
            case "38" :
                // orp control
                name1 = context.getResources().getString(R.string.search_orp_control);
                colorBackground = Color.parseColor(searchDevices.orpControlColor);
                break;
            default:
                name1 = "";
        }

        // "" means no name has been stored for this id yet.
        String t1 = searchDevices.prefs.getString("NAME:"+id,"");
        // With no stored name, a real name sent by the device replaces the label and is saved, so
        // later binds read it from prefs. apply writes it asynchronously. If the device sent
        // nothing, the kind label stays.
        if (t1.equals("")) {
            if ((!name.equals("null")) && (!name.equals(""))) {
                name1 = "" + name;
                searchDevices.prefsEditor.putString("NAME:"+id,name);
                searchDevices.prefsEditor.apply();
            }
        }  else
            name1 = searchDevices.prefs.getString("NAME:"+id,"");

        ((DeviceViewHolder) holder).nameText.setText(name1);
        ((DeviceViewHolder) holder).colorBar.setBackgroundColor(colorBackground);
        ((DeviceViewHolder) holder).idText.setText(""+items.get(position).get("info"));
        ((DeviceViewHolder) holder).timeText.setText("("+ id.substring(id.length()-4,id.length())+") " + items.get(position).get("time"));
    }

    //화면에 자식을 생성하는 메서드

    // inflate  인플레이션 개념, xml에 기술된 view를 메모리에 객체화하는 작업 ;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type inflates the same row layout. It is not attached to the parent here,
        // because RecyclerView attaches rows itself.
        return new DeviceViewHolder(inflater.inflate(R.layout.remote_common_device_list, parent, false));
    }

    //실제 값을 입력할 뷰
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        /**
         * All four views are looked up once in the constructor, so each bind only sets their text
         * and colour.
         */
        public TextView idText;
        public TextView nameText;
        public TextView timeText;
        public LinearLayout colorBar;
        /**
         * The row layout must contain all four ids. findViewById returns null for any that are
         * missing, and binding would then fail.
         */
        public DeviceViewHolder( View v) {
            super(v);
            idText = v.findViewById(R.id.remote_id);
            nameText = v.findViewById(R.id.remote_name);
            timeText = v.findViewById(R.id.remote_time);
            colorBar = v.findViewById(R.id.imageColor);
        }
    }
}
