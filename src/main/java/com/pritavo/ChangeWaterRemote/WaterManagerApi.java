/*
 * Sends commands and status requests for one device to a single remote PHP endpoint through
 * Volley, and reports progress to the UI by sending Messages whose Bundle holds an int under
 * "post". Each public method builds a POST StringRequest whose form fields are a "type" command
 * plus the stored deviceId, puts it on the caller's RequestQueue and returns at once, so results
 * only arrive later in the listeners. The two load methods parse the first object of a JSON array
 * into the shared static array changeWaterRemote.statusValues, so readers should wait for a "post"
 * value of 1 before using it. Most methods notify the static handler on changeWaterRemote;
 * saveSettings notifies the one on waterRemoteSetting instead.
 */
package com.pritavo.ChangeWaterRemote;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one device ID and turns each call into one queued request; apart from the ID it keeps no
 * state, so one instance can serve any number of calls for the same device.
 */
public class WaterManagerApi {
    /**
     * Sent as the "id" form field by every request, and read when Volley builds each body in
     * getParams rather than at the moment a method is called.
     */
    private String deviceId;
    /**
     * Stores the ID as given, with no check for null or empty text.
     */
    public WaterManagerApi(String ID){deviceId = ID;}
    /**
     * Asks the server to run an "update" for this device. Sends 0 first, then 3 only if the reply
     * text ends in "ok", or 4 if the request fails; any other reply sends no message at all.
     */
    public void updateDevice(RequestQueue mQueue) {
        Message message;
        Bundle bundle;
        message = new Message();
        bundle = new Bundle();
        // Sent before the request is queued, so this 0 is enqueued ahead of any message the
        // listeners can send for the same call.
        bundle.putInt("post", 0);
        message.setData(bundle);
        changeWaterRemote.messageHandler.sendMessage(message);
        // Every method in this class posts to this same endpoint; only the "type" form field
        // selects what the server does.
        String url = "https://www.pritavo.com/showmysea/remote_devices_web/water_manager_v1/saveDate_w.php";
        // A POST, so getParams below is sent as a form-encoded body.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    // Volley runs this on the main thread by default, once the whole reply body
                    // has arrived as one string.
                    @Override
                    public void onResponse(String s) {//返回
                        Log.d("MyVolley", "response="+s);
                        // Only the tail of the body is checked: "update ok" or plain "ok" passes,
                        // but "OK", or "ok" followed by a newline, fails and leaves the handler
                        // without any message for this call.
                        if(s.endsWith("ok") ){
                            Log.d("askdata","ask_ok");
                            Message message = new Message();
                            Bundle bundle = new Bundle();
                            // 3 marks a confirmed update; no other method in this class sends 3.
                            bundle.putInt("post", 3);
                            message.setData(bundle);
                            changeWaterRemote.messageHandler.sendMessage(message);
                            Log.d("MyVolley","收到了ok");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Timeouts, lost connections and HTTP status codes outside the success
                        // range all arrive here rather than in onResponse.
                        Log.e("MyVolley", volleyError.getMessage(), volleyError);
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        // For updateDevice this 4 is the only failure signal; a reply that arrives
                        // but does not end in "ok" is silent instead.
                        bundle.putInt("post", 4);
                        message.setData(bundle);
                        changeWaterRemote.messageHandler.sendMessage(message);
                    }
                })
        {
            // Adds a plain "Charset: UTF-8" header to the request. It is separate from the
            // Content-Type Volley sets for the form body, which carries its own charset.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("Charset", "UTF-8");
                return map;
            }
            // Volley calls this when it builds the body and URL-encodes each pair with
            // getParamsEncoding, UTF-8 unless overridden, so non-ASCII characters in the ID are
            // percent-encoded.
            @Override
            protected Map<String, String> getParams() {//这里是输入表单数据，表现为：参数名，参数值
                Map<String, String> params = new HashMap<>();
                params.put("type","update");
                params.put("id",deviceId);
                return params;
            }
        };
        //把stringRequest加入队列中去，执行post请求
        mQueue.add(stringRequest);
    }

    /**
     * Fetches the stored status of this device, copies 29 fields into
     * changeWaterRemote.statusValues and sends 1 once all are in place, or 4 when the reply cannot
     * be parsed or the request fails.
     */
    public void loadDevice(RequestQueue mQueue){
        String url = "https://www.pritavo.com/showmysea/remote_devices_web/water_manager_v1/saveDate_w.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.d("MyVolley", "json=" + s.toString());
                        String json = s;
                        // When the body starts with these three characters they are dropped, so
                        // the parser sees only the text after them; a body without them is parsed
                        // unchanged.
                        if (s.startsWith("\u00ef\u00bb\u00bf")) {
                            json = s.substring(3);
                        }
                        try {
                            // The reply must be a JSON array; a bare object or an HTML error page
                            // throws JSONException here and goes to the catch below.
                            JSONArray jsonArray1 = new JSONArray(json);
                            // Only index 0 is read, so extra objects are ignored, and an empty
                            // array throws JSONException.
                            JSONObject jsonObject = jsonArray1.getJSONObject(0);
                            // Slots are filled in a fixed order that readers index by position,
                            // e.g. slot 3 holds runningStep and slot 26 ifUseTWSensor, so
                            // statusValues needs at least 29 slots. getString turns numbers into
                            // text, so a JSON 5 becomes "5". A missing key throws midway, leaving
                            // earlier slots with new values and later ones with whatever they held
                            // before.
                            changeWaterRemote.statusValues[0] = jsonObject.getString("hour");
                            changeWaterRemote.statusValues[1] = jsonObject.getString("minute");
                            changeWaterRemote.statusValues[2] = jsonObject.getString("ifMsgEveryDay");
                            changeWaterRemote.statusValues[3] = jsonObject.getString("runningStep");
                            changeWaterRemote.statusValues[4] = jsonObject.getString("runningMode");
                            changeWaterRemote.statusValues[5] = jsonObject.getString("outWaterCountTemp");
                            changeWaterRemote.statusValues[6] = jsonObject.getString("outWaterCount");
                            changeWaterRemote.statusValues[7] = jsonObject.getString("inWaterCountTemp");
                            changeWaterRemote.statusValues[8] = jsonObject.getString("waterLevel");
                            changeWaterRemote.statusValues[9] = jsonObject.getString("pumpIn");
                            changeWaterRemote.statusValues[10] = jsonObject.getString("pumpOut");
                            changeWaterRemote.statusValues[11] = jsonObject.getString("worningType");
                            changeWaterRemote.statusValues[12] = jsonObject.getString("outOfTimeCount");
                            changeWaterRemote.statusValues[13] = jsonObject.getString("addMoreWater");
                            changeWaterRemote.statusValues[14] = jsonObject.getString("addMoreWatertemp");
                            changeWaterRemote.statusValues[15] = jsonObject.getString("changeDays");
                            changeWaterRemote.statusValues[16] = jsonObject.getString("changeDaysTemp");
                            changeWaterRemote.statusValues[17] = jsonObject.getString("ifStepOneWorning");
                            changeWaterRemote.statusValues[18] = jsonObject.getString("time_0");
                            changeWaterRemote.statusValues[19] = jsonObject.getString("time_4");
                            changeWaterRemote.statusValues[20] = jsonObject.getString("time_8");
                            changeWaterRemote.statusValues[21] = jsonObject.getString("time_12");
                            changeWaterRemote.statusValues[22] = jsonObject.getString("time_16");
                            changeWaterRemote.statusValues[23] = jsonObject.getString("time_20");
                            changeWaterRemote.statusValues[24] = jsonObject.getString("datetime");
                            changeWaterRemote.statusValues[25] = jsonObject.getString("name");
                            changeWaterRemote.statusValues[26] = jsonObject.getString("ifUseTWSensor");
                            changeWaterRemote.statusValues[27] = jsonObject.getString("ifUseSaveChange");
                            changeWaterRemote.statusValues[28] = jsonObject.getString("ifAutoBackTW");

                            //在此处发出加载完成的消息
                            Message message = new Message();
                            Bundle bundle = new Bundle();
                            // 1 is sent only after all 29 assignments succeed, so a handler that
                            // reads statusValues on 1 sees a complete set taken from one reply.
                            bundle.putInt("post", 1);
                            message.setData(bundle);
                            changeWaterRemote.messageHandler.sendMessage(message);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.d("MyVolley", "catch=" + e);
                            Message message = new Message();
                            Bundle bundle = new Bundle();
                            // The handler gets 4 here, yet statusValues may already hold part of
                            // the new reply, up to the key that failed.
                            bundle.putInt("post", 4);
                            message.setData(bundle);
                            changeWaterRemote.messageHandler.sendMessage(message);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Network errors send 4, the same as a parse failure.
                        Log.e("MyVolley", volleyError.getMessage(), volleyError);
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putInt("post", 4);
                        message.setData(bundle);
                        changeWaterRemote.messageHandler.sendMessage(message);
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("Charset", "UTF-8");
                return map;
            }
            @Override
            protected Map<String, String> getParams() {//这里是输入表单数据，表现为：参数名，参数值
                Map<String, String> params = new HashMap<>();
                // "getByID" is also used by loadDeviceSilently; the two methods differ only in
                // what they report on failure.
                params.put("type","getByID");
                params.put("id",deviceId);
                return params;
            }
        };
        //把stringRequest加入队列中去，执行post请求
        mQueue.add(stringRequest);
    }

    /**
     * Runs the same fetch and parse as loadDevice, but stays quiet on failure: success sends 1,
     * while a parse error or a network error is only logged. The handler therefore cannot tell a
     * failed refresh from one still in flight.
     */
    public void loadDeviceSilently(RequestQueue mQueue){
        String url = "https://www.pritavo.com/showmysea/remote_devices_web/water_manager_v1/saveDate_w.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.d("MyVolley", "json=" + s.toString());
                        String json = s;
                        if (s.startsWith("\u00ef\u00bb\u00bf")) {
                            json = s.substring(3);
                        }
                        try {
                            JSONArray jsonArray1 = new JSONArray(json);
                            JSONObject jsonObject = jsonArray1.getJSONObject(0);
                            // This slot order matches loadDevice's, since both write the same
                            // shared array that readers index by position; a field added to one
                            // parser needs the same index in the other.
                            changeWaterRemote.statusValues[0] = jsonObject.getString("hour");
                            changeWaterRemote.statusValues[1] = jsonObject.getString("minute");
                            changeWaterRemote.statusValues[2] = jsonObject.getString("ifMsgEveryDay");
                            changeWaterRemote.statusValues[3] = jsonObject.getString("runningStep");
                            changeWaterRemote.statusValues[4] = jsonObject.getString("runningMode");
                            changeWaterRemote.statusValues[5] = jsonObject.getString("outWaterCountTemp");
                            changeWaterRemote.statusValues[6] = jsonObject.getString("outWaterCount");
                            changeWaterRemote.statusValues[7] = jsonObject.getString("inWaterCountTemp");
                            changeWaterRemote.statusValues[8] = jsonObject.getString("waterLevel");
                            changeWaterRemote.statusValues[9] = jsonObject.getString("pumpIn");
                            changeWaterRemote.statusValues[10] = jsonObject.getString("pumpOut");
                            changeWaterRemote.statusValues[11] = jsonObject.getString("worningType");
                            changeWaterRemote.statusValues[12] = jsonObject.getString("outOfTimeCount");
                            changeWaterRemote.statusValues[13] = jsonObject.getString("addMoreWater");
                            changeWaterRemote.statusValues[14] = jsonObject.getString("addMoreWatertemp");
                            changeWaterRemote.statusValues[15] = jsonObject.getString("changeDays");
                            changeWaterRemote.statusValues[16] = jsonObject.getString("changeDaysTemp");
                            changeWaterRemote.statusValues[17] = jsonObject.getString("ifStepOneWorning");
                            changeWaterRemote.statusValues[18] = jsonObject.getString("time_0");
                            changeWaterRemote.statusValues[19] = jsonObject.getString("time_4");
                            changeWaterRemote.statusValues[20] = jsonObject.getString("time_8");
                            changeWaterRemote.statusValues[21] = jsonObject.getString("time_12");
                            changeWaterRemote.statusValues[22] = jsonObject.getString("time_16");
                            changeWaterRemote.statusValues[23] = jsonObject.getString("time_20");
                            changeWaterRemote.statusValues[24] = jsonObject.getString("datetime");
                            changeWaterRemote.statusValues[25] = jsonObject.getString("name");
                            changeWaterRemote.statusValues[26] = jsonObject.getString("ifUseTWSensor");
                            changeWaterRemote.statusValues[27] = jsonObject.getString("ifUseSaveChange");
                            changeWaterRemote.statusValues[28] = jsonObject.getString("ifAutoBackTW");

                            //在此处发出加载完成的消息
                            Message message = new Message();
                            Bundle bundle = new Bundle();
                            // Carries the same value as loadDevice's 1, so the handler cannot tell
                            // which of the two loads produced it.
                            bundle.putInt("post", 1);
                            message.setData(bundle);
                            changeWaterRemote.messageHandler.sendMessage(message);
                        } catch (JSONException e) {
                            // Unlike loadDevice, no message is sent here; slots written before the
                            // failing key still keep their new values.
                            e.printStackTrace();
                            Log.d("MyVolley", "catch=" + e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Only logged, so a network failure during a silent refresh produces no
                        // message.
                        Log.e("MyVolley", volleyError.getMessage(), volleyError);
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("Charset", "UTF-8");
                return map;
            }
            @Override
            protected Map<String, String> getParams() {//这里是输入表单数据，表现为：参数名，参数值
                Map<String, String> params = new HashMap<>();
                params.put("type","getByID");
                params.put("id",deviceId);
                return params;
            }
        };
        //把stringRequest加入队列中去，执行post请求
        mQueue.add(stringRequest);
    }

    /**
     * Sends the new on/off value for ifUseTWSensor. Sends 2 before queueing and 4 once any reply
     * or error arrives; the reply text does not change which value is sent.
     */
    public void setTWSensor(RequestQueue mQueue,int TWSensorOnOff){
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("post", 2);
        message.setData(bundle);
        // Sent before the request is queued, so this 2 reaches the handler's queue ahead of the 4
        // that either listener sends.
        changeWaterRemote.messageHandler.sendMessage(message);
        String url = "https://www.pritavo.com/showmysea/remote_devices_web/water_manager_v1/saveDate_w.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {//返回
                        String json = s;
                        if (s.startsWith("\u00ef\u00bb\u00bf")) {
                            json = s.substring(3);
                        }
                        // Any successful reply, whatever its text, leads to 4, the same value the
                        // error listener sends, so the handler cannot tell success from failure by
                        // this key.
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putInt("post", 4);
                        message.setData(bundle);
                        changeWaterRemote.messageHandler.sendMessage(message);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.e("MyVolley", volleyError.getMessage(), volleyError);
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putInt("post", 4);
                        message.setData(bundle);
                        changeWaterRemote.messageHandler.sendMessage(message);
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("Charset", "UTF-8");
                return map;
            }

            @Override
            protected Map<String,String> getParams() {//这里是输入表单数据，表现为：参数名，参数值
                Map<String,String> params = new HashMap<>();
                params.put("type","useTWSensor");
                params.put("id",deviceId);
                // The int becomes text by concatenation, e.g. 1 is sent as "1" and 0 as "0"; any
                // int is accepted without a range check.
                params.put("ifUseTWSensor",""+TWSensorOnOff);
                return params;
            }
        };
        //把stringRequest加入队列中去，执行post请求
        mQueue.add(stringRequest);
    }

    /**
     * Sends the settings form for this device and reports to waterRemoteSetting's handler rather
     * than changeWaterRemote's: 2 before queueing, then 4 on any reply or error. settings must
     * hold at least nine entries, read by position.
     */
    public void saveSettings(RequestQueue mQueue,String[]settings){
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("post", 2);
        message.setData(bundle);
        waterRemoteSetting.messageHandler.sendMessage(message);
        String url = "https://www.pritavo.com/showmysea/remote_devices_web/water_manager_v1/saveDate_w.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.d("MyVolley","Yuye="+s.toString());
                String json = s;
                if (s.startsWith("\u00ef\u00bb\u00bf")) {
                    json = s.substring(3);
                }
                // As with the other write calls, any reply sends 4; the logged body above is the
                // only record of what the server answered.
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("post", 4);
                message.setData(bundle);
                waterRemoteSetting.messageHandler.sendMessage(message);
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.e("MyVolley", volleyError.getMessage(), volleyError);
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putInt("post", 4);
                        message.setData(bundle);
                        waterRemoteSetting.messageHandler.sendMessage(message);
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("Charset", "UTF-8");
                return map;
            }
            @Override
            protected Map<String, String> getParams() {//这里是输入表单数据，表现为：参数名，参数值
                Map<String, String> params = new HashMap<>();
                // settings is read here, when Volley builds the body, so changes the caller makes
                // to the array after calling saveSettings but before the request is sent go out in
                // the form.
                params.put("type","setting");
                params.put("id",deviceId);
                // Positions map to fields as 0 deviceName, 1 outWaterCount, 2 changeDays, 3
                // changeDaysTemp, 4 addMoreWater, 5 outOfTimeCount, 6 ifStepOneWorning, 7
                // ifUseSaveChange and 8 ifAutoBackTW; an array shorter than nine throws
                // ArrayIndexOutOfBoundsException when the body is built.
                params.put("deviceName",settings[0]);
                params.put("outWaterCount",settings[1]);
                params.put("changeDays",settings[2]);
                params.put("changeDaysTemp",settings[3]);
                params.put("addMoreWater",settings[4]);
                params.put("outOfTimeCount",settings[5]);
                params.put("ifStepOneWorning",settings[6]);
                params.put("ifUseSaveChange",settings[7]);
                params.put("ifAutoBackTW",settings[8]);



                return params;
            }
        };
        //把stringRequest加入队列中去，执行post请求
        mQueue.add(stringRequest);
    }

    /**
     * Sends newStep as the "device_step" field, with the same 2-then-4 reporting to
     * changeWaterRemote's handler as setTWSensor.
     */
    public void setDeviceStep(RequestQueue mQueue,int newStep) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("post", 2);
        message.setData(bundle);
        changeWaterRemote.messageHandler.sendMessage(message);
        String url = "https://www.pritavo.com/showmysea/remote_devices_web/water_manager_v1/saveDate_w.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {//返回
                        String json = s;
                        if (s.startsWith("\u00ef\u00bb\u00bf")) {
                            json = s.substring(3);
                        }
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        // 4 follows any reply here, so a caller that needs the step actually
                        // applied has to load the device again and read runningStep.
                        bundle.putInt("post", 4);
                        message.setData(bundle);
                        changeWaterRemote.messageHandler.sendMessage(message);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.e("MyVolley", volleyError.getMessage(), volleyError);
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putInt("post", 4);
                        message.setData(bundle);
                        changeWaterRemote.messageHandler.sendMessage(message);
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("Charset", "UTF-8");
                return map;
            }

            @Override
            protected Map<String,String> getParams() {//这里是输入表单数据，表现为：参数名，参数值
                Map<String,String> params = new HashMap<>();
                params.put("type","device_step");
                params.put("id",deviceId);
                // e.g. newStep 3 is sent as "3"; negative or out-of-range values are sent
                // unchanged.
                params.put("device_step",""+newStep);
                return params;
            }
        };
        //把stringRequest加入队列中去，执行post请求
        mQueue.add(stringRequest);
    }

    /**
     * Sends the "auto" command with only the type and id fields, and reports 2 before queueing and
     * 4 afterwards to changeWaterRemote's handler.
     */
    public void setAutoMode(RequestQueue mQueue){
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("post", 2);
            message.setData(bundle);
            changeWaterRemote.messageHandler.sendMessage(message);
            String url = "https://www.pritavo.com/showmysea/remote_devices_web/water_manager_v1/saveDate_w.php";
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {//返回
                            String json = s;
                            if (s.startsWith("\u00ef\u00bb\u00bf")) {
                                json = s.substring(3);
                            }
                            Message message = new Message();
                            Bundle bundle = new Bundle();
                            // Even a body the server meant as an error leads to 4 here, as long as
                            // its HTTP status counts as success.
                            bundle.putInt("post", 4);
                            message.setData(bundle);
                            changeWaterRemote.messageHandler.sendMessage(message);

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // 4 here as well, so a finished request produces exactly one 4
                            // whichever listener runs.
                            Log.e("MyVolley", volleyError.getMessage(), volleyError);
                            Message message = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putInt("post", 4);
                            message.setData(bundle);
                            changeWaterRemote.messageHandler.sendMessage(message);
                        }
                    })
            {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("Charset", "UTF-8");
                    return map;
                }

                @Override
                protected Map<String,String> getParams() {//这里是输入表单数据，表现为：参数名，参数值
                    Map<String,String> params = new HashMap<>();
                    params.put("type","auto");
                    params.put("id",deviceId);
                    return params;
                }
            };
            //把stringRequest加入队列中去，执行post请求
            mQueue.add(stringRequest);
    }
}
