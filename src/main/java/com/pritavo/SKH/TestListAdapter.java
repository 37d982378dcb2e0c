/*
 * Shows one row per map in a shared list of test readings for the KH, Mg and Ca channels, and
 * turns taps on each row into command frames sent through SKH.tcpClient. onCreateViewHolder
 * inflates the row layout into a TestItemViewHolder that caches its child views, and
 * onBindViewHolder fills those views from the row's map and attaches fresh listeners on every
 * bind. The listeners read static SKH state: testState decides whether a new test may start,
 * deviceId is forwarded to the control screen, and several diagnostic arrays are dumped on a long
 * press of the type button.
 */
package com.pritavo.SKH;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pritavo.mainControllerDosing.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import androidx.core.content.ContextCompat;

//这是主控交互里 RecyclerView的适配器
public class TestListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each map is one row and must hold test_type, test_value and test_time, and may hold
     * test_history_value; the constructor replaces this empty list with the caller's own list
     * rather than a copy, so later changes to that list change what is shown.
     */
    private List<HashMap<String ,Object>> items = new ArrayList<>();//数据对象
    private LayoutInflater inflater;//Inflater用于将一个xml布局资源文件转化成一个View对象。
    private Context context;

    //构造器
    public TestListAdapter(Context context, List<HashMap<String ,Object>> td){
        // 构造 Adapter
        this.items = td;
        this.context = context;
        // inflater 参数设备元素视图
        this.inflater = LayoutInflater.from(context);

    }

/*                                  Adapter                                 */
    //毫无疑问的，这个方法是返回 Adapter 的数据源长度
    //RecyclerView在绘制自身的时候，会通过这个方法获取Adapter中要绘制的内容数量。
    @Override
    public int getItemCount() {
        // The count comes straight from the caller's list, so an empty list yields zero rows and
        // onBindViewHolder is never called.
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mholder, final int position) {
        // Both values are read with toString(), so every row needs non-null test_type and
        // test_value entries; value is reused by the long-press editor below.
        final String type = items.get(position).get("test_type").toString();
        String value = items.get(position).get("test_value").toString();

        if(items.size()==0) return;

        Object history=items.get(position).get("test_history_value");
        ((TestItemViewHolder)mholder).historyView.removeAllViews();
        // Recycled holders still carry the chart from their previous row, hence the removeAllViews
        // just above; a new history chart is drawn only for the first three positions (0, 1, 2)
        // and only when the row has history data.
        if(history!=null&&position<=2){
            testHistoryDrawView histView= new testHistoryDrawView(this.context,null);
            histView.setMinimumHeight(200);
            // The history entry must be a String array, and the debug print reads its first
            // element, so an empty array would throw here.
            String[]hisArr=(String[])history;
            System.out.println("-----解析到了数据 -" +hisArr[0].toString());
            histView.setData(type,hisArr);
            TestItemViewHolder mholder2 =(TestItemViewHolder)mholder;
            mholder2.historyView.addView(histView); //以程序的方式添加view
            histView.invalidate();//绘图
        }
        final TestItemViewHolder holder = (TestItemViewHolder) mholder;
        holder.typeButton.setText(type);
        holder.timeText.setText(items.get(position).get("test_time").toString());
        DecimalFormat fmt = new DecimalFormat("0.00");
        // The placeholder "--" is shown as is; any other value is formatted by type, and types
        // other than these three leave valueText unchanged.
        if(!items.get(position).get("test_value").toString().equals("--"))
            switch (type){
                case ("KH"):
                    // KH arrives as an integer in hundredths, e.g. "825" becomes 825/100 = 8.25
                    // and prints as "8.25" through the two-decimal pattern.
                    holder.valueText.setText(fmt.format((float)Integer.parseInt(value)/100));
                    break;
                case ("Mg"):
                case ("Ca"):
                    holder.valueText.setText(value);
                    break;
            }
        else
            holder.valueText.setText(items.get(position).get("test_value").toString());

        //                点击事件   单次检测
        holder.onceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A positive testState means a test is already running, so only a wait notice is
                // shown and nothing is sent.
                if(SKH.testState>0){
                    AlertDialog.Builder builder  = new AlertDialog.Builder(context);
                    builder.setMessage("请等待当前检测完成。");
                    builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //  不做任何操作
                        }
                    });
                    builder.create().show();
                }else{
                    //信息窗口。询问是否开始检测
                    AlertDialog.Builder builder  = new AlertDialog.Builder(context);
                    // The confirmation text is just the type followed by a question mark, e.g.
                    // "KH?".
                    builder.setMessage(""+type+"?");
                    builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //  不做任何操作
                        }
                    });
                    // The positive slot carries the cancel label and the negative slot the ok
                    // label, so the start command is sent from this negative-button handler.
                    builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            switch(type){
                                // The frame is the ASCII letters TST followed by the channel
                                // number, 1 for KH, 2 for Mg and 3 for Ca, the same numbering the
                                // calibration frame uses; an unknown type sends nothing.
                                case "KH":SKH.tcpClient.sendFrame(new byte[] {'T','S','T',1},5);break;
                                case "Mg":SKH.tcpClient.sendFrame(new byte[] {'T','S','T',2},5);break;
                                case "Ca":SKH.tcpClient.sendFrame(new byte[] {'T','S','T',3},5);break;
                            }
                        }
                    });
                    builder.create().show();
                }
            }
        });
        //                点击事件   单次检测>> 长按
        holder.onceButton.setOnLongClickListener(new View.OnLongClickListener() {
            // A long press on the once button runs exactly the same wait-or-confirm flow as the
            // normal click.
            @Override
            public boolean onLongClick(View v) {

                if(SKH.testState>0){
                    AlertDialog.Builder builder  = new AlertDialog.Builder(context);
                    builder.setMessage("请等待当前检测完成。");
                    builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //  不做任何操作
                        }
                    });
                    builder.create().show();
                }else{
                    //信息窗口。询问是否开始检测
                    AlertDialog.Builder builder  = new AlertDialog.Builder(context);
                    builder.setMessage(""+type+"?");
                    builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //  不做任何操作
                        }
                    });
                    builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            switch(type){
                                case "KH":SKH.tcpClient.sendFrame(new byte[] {'T','S','T',1},5);break;
                                case "Mg":SKH.tcpClient.sendFrame(new byte[] {'T','S','T',2},5);break;
                                case "Ca":SKH.tcpClient.sendFrame(new byte[] {'T','S','T',3},5);break;
                            }
                        }
                    });
                    builder.create().show();
                }
                return false;
            }
        });
        holder.controlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // The control screen receives the device id and the channel type, both as strings.
            Intent intent = new Intent(context, autoControlDeviceSettingRemote.class);
            intent.putExtra("id", ""+SKH.deviceId);
            intent.putExtra("channel",""+type);
            context.startActivity(intent);
            }
        });
        holder.valueText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder  = new AlertDialog.Builder(context);
                final EditText text = new EditText(context);
                text.setGravity(17);//设置居中
                DecimalFormat fmt = new DecimalFormat("0.00");
                // The editor is prefilled with the value in display units, so a stored KH of "825"
                // appears as "8.25", while Mg, Ca and "--" are shown unchanged.
                text.setText(type.equals("KH")&&!value.equals("--")?fmt.format((float)Integer.parseInt(value)/100):value);
                text.setTextColor(0xFF03A9F4);
                builder.setView(text);
                builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setNegativeButton(context.getResources().getString(R.string.calibration) + type, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                      try {
                        // Input that is not a number makes parseFloat throw, and the catch returns
                        // without sending anything.
                        float f=Float.parseFloat(text.getText().toString());
                        int dat=0,i=0;
                        switch(type){
                            // KH is scaled back to hundredths and truncated, e.g. 8.256 gives 825;
                            // Mg and Ca are truncated to whole numbers; an unknown type leaves dat
                            // and channel at 0.
                            case "KH":dat=(int)(f*100);i=1;break;
                            case "Mg":dat=(int)f;i=2;break;
                            case "Ca":dat=(int)f;i=3;break;
                        }
                        // 校准命令：CALV + 通道 + 数值(百位以上/百位以下)
                        byte [] b=new byte [] {'C','A','L','V',(byte)i,(byte)(dat/100),(byte)(dat%100)};
                        SKH.tcpClient.sendFrame(b,5);
                      } catch (NumberFormatException e) {
                        return;
                      }
                    }
                });
                builder.create().show();
                return false;
            }
        });
        // The shared rounded background gets a corner radius of 80 and a color chosen by type; any
        // other type keeps the resource's own color.
        GradientDrawable drawableN = (GradientDrawable) ContextCompat.getDrawable(context, R.drawable.button_bg_rounded_nocolor);
        drawableN.setCornerRadius(80);
        switch(type) {
            case "KH": drawableN.setColor(0xFF2BB920);break;
            case "Mg": drawableN.setColor(0xFF6820B9);break;
            case "Ca": drawableN.setColor(0xFF2064B9);break;
        }
        holder.typeButton.setBackground(drawableN);


        holder.typeButton.setOnLongClickListener(new View.OnLongClickListener() { // long click listener is called

            @Override
            public boolean onLongClick(View view) {
                AlertDialog.Builder builder  = new AlertDialog.Builder(context);
                String s="";
                // Collects the first ten entries of resultBuffer[0], each followed by a slash.
                for(byte i=0;i<10;i++){
                    s+=SKH.resultBuffer[0][i]+"/";
                }
                // The dialog text lists the first three resultCounts, two rows of reportTable, the
                // three channel fields joined without separators, and the first five extraBytes as
                // integers, with the result string at the end.
                String info=""+SKH.resultCounts[0]+"/"+SKH.resultCounts[1]+"/"+SKH.resultCounts[2]+"/\n";
                info+=""+SKH.reportTable[0][0]+"/"+SKH.reportTable[0][1]+"/"+SKH.reportTable[0][2]+"/\n";
                info+=""+SKH.reportTable[1][0]+"/"+SKH.reportTable[1][1]+"/"+SKH.reportTable[1][2]+"/\n";
                // These three fields are concatenated directly, so their values run together with
                // no separator.
                info+=""+SKH.channelO+""+SKH.channelP+""+SKH.channelQ+"/\n";
                info+=""+(int)SKH.extraBytes[0]+"/"+(int)SKH.extraBytes[1]+"/"+(int)SKH.extraBytes[2]+"/"+(int)SKH.extraBytes[3]+"/"+(int)SKH.extraBytes[4]+"/\n";
                builder.setMessage(info+"result:"+s);
                builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //  不做任何操作
                    }
                });
                builder.create().show();

                return false;
            }
        });
    }

    /*
        创建一个View，简单粗暴的可以理解为从layout的xml创建一个View，然后把这个view包在ViewHolder中返回。
    */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to its parent itself; the
        // parent is still passed so the layout params come from it.
        return new TestItemViewHolder(inflater.inflate(R.layout.testlist_common_device_list, parent, false));
    }

    /**
     * Looks up the row's child views once when the holder is created, so binding a recycled row
     * only changes their contents and listeners.
     */
    public static class TestItemViewHolder extends RecyclerView.ViewHolder{
        public TestItemViewHolder(View itemView){
            super(itemView);
            typeButton = (Button) itemView.findViewById(R.id.test_type);
            onceButton = (Button)itemView.findViewById(R.id.test_once);
            valueText = (TextView) itemView.findViewById(R.id.test_value);
            timeText = (TextView) itemView.findViewById(R.id.test_time);
            controlButton=(Button)itemView.findViewById(R.id.control_device);
            historyView =(LinearLayout) itemView.findViewById(R.id.test_history_view);
        }
        public Button typeButton;
        public Button onceButton;
        public Button controlButton;
        public TextView valueText;
        public TextView timeText;
        public LinearLayout historyView;
    }

}
