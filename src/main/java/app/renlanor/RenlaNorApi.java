/*
 * Sends each exchange with one server endpoint for a four-pump dosing device as an asynchronous
 * Volley form POST. The "type" parameter picks the action, and "id" is the device id given at
 * construction. Nothing is returned to callers. Outcomes show up only as messages and, for the two
 * fetch methods, as strings parsed into the shared homeDidingRemote.deviceSettings array. The sync
 * and send methods post a start message to homeDidingRemote.messageHandler before queueing, and
 * their listeners post the outcome. The Bundle key "post" carries a String on messageHandler and
 * an int on timerHandler, so a receiver must read it with the matching getter.
 */
package app.renlanor;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.pritavo.homeDidingRemote.homeDidingRemote;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云端数据同步 API 封装类。
 * <p>
 * 封装了与服务器 saveDate_d.php 接口的所有网络交互，
 * 包括数据同步（update）、设置上传（set_upgrade）、蠕动泵和加药量等。
 * 所有方法均通过 Volley RequestQueue 异步执行。
 */
public class RenlaNorApi {

    /**
     * Sent as the "id" parameter by all seven request methods. It is set once by the constructor
     * and never changed here.
     */
    private String deviceId;

    /**
     * The id is stored without any check and reused unchanged by every request this instance
     * builds.
     */
    public RenlaNorApi(String deviceId) {
        this.deviceId = deviceId;
    }

    // ==================== 数据同步 ====================

    /**
     * 向服务器请求数据同步（update）。
     * <p>
     * 发送 type=update 到服务器，服务器返回 ok 后通过 Handler 发送 post=3。
     */
    public void sendUpdate(RequestQueue rq) {
        // syncStart goes to messageHandler before the request is queued, so it always precedes any
        // message that the listeners of this call post.
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("post", "syncStart");
        msg.setData(b);
        homeDidingRemote.messageHandler.sendMessage(msg);
        // Every method here posts to this same endpoint. Only the parameters built in getParams
        // and the listeners differ between them.
        StringRequest mStrRequest = new StringRequest(Request.Method.POST, "https://www.pump-cloud.example/showmysea/remote_devices_web/dosing_pump_v1/saveDate_d.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("MyVolley", "response=" + response);
                        // endsWith is used rather than equals, so a BOM or other text before "ok"
                        // still counts as success. Any other body closes syncStart with
                        // syncErrorEnd, as the error listener does.
                        if(response.endsWith("ok")) {
                            Log.d("askdata", "ask_ok");
                            // 通过 Handler 发送 post=3
                            Message msg_i = new Message();
                            Bundle b_i = new Bundle();
                            b_i.putInt("post",3);
                            msg_i.setData(b_i);
                            // On success the only message is this int 3 on timerHandler. This
                            // method posts no closing string message to messageHandler in that
                            // case.
                            homeDidingRemote.timerHandler.sendMessage(msg_i);
                            Log.d("MyVolley", "收到了ok");
                        } else {
                            // Any body not ending in "ok", for example "fail" or an empty string,
                            // ends the sync as syncErrorEnd on messageHandler.
                            Message msg_e = new Message();
                            Bundle b_e = new Bundle();
                            b_e.putString("post", "syncErrorEnd");
                            msg_e.setData(b_e);
                            homeDidingRemote.messageHandler.sendMessage(msg_e);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("MyVolley", error.getMessage(), error);
                // Volley treats transport failures and non-2xx HTTP statuses as errors and sends
                // them here. Both end the sync with syncErrorEnd, the same as a bad body.
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putString("post", "syncErrorEnd");
                msg.setData(b);
                homeDidingRemote.messageHandler.sendMessage(msg);
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                // Replaces Volley's empty default header map with a single header named Charset.
                // The form body's encoding comes from Volley's params encoding, not from this
                // header.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Charset", "UTF-8");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                //在这里设置需要post的参数
                Map<String, String> params = new HashMap<String, String>();
                // The update action's body carries only type and id.
                params.put("type", "update");
                params.put("id",deviceId);
                return params;
            }
        };
        // Queueing returns at once and the listeners run later. No handler message from the
        // listeners can have arrived when this method returns.
        rq.add(mStrRequest);
    }

    // ==================== 数据拉取 ====================

    /**
     * 从服务端拉取设备完整数据并解析写入 deviceSettings。
     * <p>
     * 发送 type=getByID 到服务器，解析 26 个字段的 JSONArray 结果。
     * 完成后（包括解析失败时）通过 Handler 发送 post=syncEnd。
     */
    public void fetchData(RequestQueue rq) {
        // Sends the same request as fetchDataForUi but reports completion differently. Here
        // syncEnd goes to messageHandler after success, after a parse failure and after a network
        // error alike.
        StringRequest mStrRequest = new StringRequest(Request.Method.POST, "https://www.pump-cloud.example/showmysea/remote_devices_web/dosing_pump_v1/saveDate_d.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("MyVolley", "json=" + response);
                        String json;
                        // 检查返回的字符串是否以 BOM 标记开头
                        if (response.startsWith("\u00ef\u00bb\u00bf")) {
                            // 去除 BOM 标记
                            json = response.substring(3);
                        } else {
                            // A body without the three-character prefix is parsed as is. With the
                            // prefix, those characters are dropped first, because JSONArray needs
                            // the text to start with "[".
                            json = response;
                        }
                        try {
                            // The reply must be a JSON array, and only element 0 is read, so extra
                            // elements are ignored. An empty array makes getJSONObject(0) throw
                            // JSONException, which lands in the catch below.
                            JSONArray jsonArray = new JSONArray(json);
                            final JSONObject jsonObject = jsonArray.getJSONObject(0);
                            // Each getString throws if its key is missing, and the writes run in
                            // order. A missing "dosingDay_2", for example, leaves indices 0 to 18
                            // updated and 19 to 25 holding their previous values. Android's
                            // getString coerces non-string values, so a numeric 8 is stored as
                            // "8".
                            homeDidingRemote.deviceSettings[0] = jsonObject.getString("hour");
                            homeDidingRemote.deviceSettings[1] = jsonObject.getString("minute");
                            // Indices 2 to 21 form five groups of four, one slot per pump: base 2
                            // for names, 6 for drops, 10 for remains, 14 for left days and 18 for
                            // days. Pump n's value sits at base + n − 1, so p_remain_3 lands at 10
                            // + 2 = 12.
                            homeDidingRemote.deviceSettings[2] = jsonObject.getString("p_name_1");
                            homeDidingRemote.deviceSettings[3] = jsonObject.getString("p_name_2");
                            homeDidingRemote.deviceSettings[4] = jsonObject.getString("p_name_3");
                            homeDidingRemote.deviceSettings[5] = jsonObject.getString("p_name_4");
                            homeDidingRemote.deviceSettings[6] = jsonObject.getString("p_drop_1");
                            homeDidingRemote.deviceSettings[7] = jsonObject.getString("p_drop_2");
                            homeDidingRemote.deviceSettings[8] = jsonObject.getString("p_drop_3");
                            homeDidingRemote.deviceSettings[9] = jsonObject.getString("p_drop_4");
                            homeDidingRemote.deviceSettings[10] = jsonObject.getString("p_remain_1");
                            homeDidingRemote.deviceSettings[11] = jsonObject.getString("p_remain_2");
                            homeDidingRemote.deviceSettings[12] = jsonObject.getString("p_remain_3");
                            homeDidingRemote.deviceSettings[13] = jsonObject.getString("p_remain_4");
                            homeDidingRemote.deviceSettings[14] = jsonObject.getString("leftDosingDay_1");
                            homeDidingRemote.deviceSettings[15] = jsonObject.getString("leftDosingDay_2");
                            homeDidingRemote.deviceSettings[16] = jsonObject.getString("leftDosingDay_3");
                            homeDidingRemote.deviceSettings[17] = jsonObject.getString("leftDosingDay_4");
                            homeDidingRemote.deviceSettings[18] = jsonObject.getString("dosingDay_1");
                            homeDidingRemote.deviceSettings[19] = jsonObject.getString("dosingDay_2");
                            homeDidingRemote.deviceSettings[20] = jsonObject.getString("dosingDay_3");
                            homeDidingRemote.deviceSettings[21] = jsonObject.getString("dosingDay_4");
                            // Indices 22 to 25 hold device-wide values after the per-pump groups.
                            // deviceSettings needs at least 26 slots, and an index error would not
                            // be caught by the JSONException handler.
                            homeDidingRemote.deviceSettings[22] = jsonObject.getString("ifAutoBack");
                            homeDidingRemote.deviceSettings[23] = jsonObject.getString("ifUserLeftWorning");
                            homeDidingRemote.deviceSettings[24] = jsonObject.getString("runningMode");
                            homeDidingRemote.deviceSettings[25] = jsonObject.getString("name");
                            // syncEnd is posted only after all 26 writes, so a handler that reacts
                            // to it sees the complete set from this reply.
                            Message msg = new Message();
                            Bundle b = new Bundle();
                            b.putString("post", "syncEnd");
                            msg.setData(b);
                            homeDidingRemote.messageHandler.sendMessage(msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.d("MyVolley", "catch=" + e);
                            // A parse failure posts the same syncEnd as success, so the message
                            // alone does not tell the two apart. deviceSettings may by then be
                            // partly overwritten.
                            Message msg = new Message();
                            Bundle b = new Bundle();
                            b.putString("post", "syncEnd");
                            msg.setData(b);
                            homeDidingRemote.messageHandler.sendMessage(msg);
                        }
                    }
                }, new Response.ErrorListener() {

            // A network error is logged here, and syncEnd follows it as well.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("MyVolley", error.getMessage(), error);
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putString("post", "syncEnd");
                msg.setData(b);
                homeDidingRemote.messageHandler.sendMessage(msg);
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Charset", "UTF-8");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                //在这里设置需要post的参数
                Map<String, String> params = new HashMap<String, String>();
                // getByID is the read action. Like update, its body carries only type and id.
                params.put("type", "getByID");
                params.put("id",deviceId);
                return params;
            }
        };
        // The parsed values appear in deviceSettings only after the reply arrives, never by the
        // time this method returns.
        rq.add(mStrRequest);
    }

    /**
     * 从服务端拉取设备完整数据并解析写入 deviceSettings。
     * <p>
     * 成功后通过 timerHandler 发送 post=1；解析失败时不发送消息。
     */
    public void fetchDataForUi(RequestQueue rq) {
        // Parses exactly as fetchData but signals only success, as int 1 on timerHandler. A
        // network error is only logged and posts no message to either handler.
        StringRequest mStrRequest = new StringRequest(Request.Method.POST, "https://www.pump-cloud.example/showmysea/remote_devices_web/dosing_pump_v1/saveDate_d.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("MyVolley", "json=" + response.toString());
                        String json;
                        // 检查返回的字符串是否以 BOM 标记开头
                        if (response.startsWith("\u00ef\u00bb\u00bf")) {
                            // 去除 BOM 标记
                            json = response.substring(3);
                        } else {
                            json = response;
                        }
                        try {
                            // Follows the same parse rules as fetchData: an array with an object
                            // at index 0, 26 keys written in the same order to the same indices,
                            // and partial writes if a later key is missing.
                            JSONArray jsonArray = new JSONArray(json);
                            final JSONObject jsonObject = jsonArray.getJSONObject(0);
                            homeDidingRemote.deviceSettings[0] = jsonObject.getString("hour");
                            homeDidingRemote.deviceSettings[1] = jsonObject.getString("minute");
                            homeDidingRemote.deviceSettings[2] = jsonObject.getString("p_name_1");
                            homeDidingRemote.deviceSettings[3] = jsonObject.getString("p_name_2");
                            homeDidingRemote.deviceSettings[4] = jsonObject.getString("p_name_3");
                            homeDidingRemote.deviceSettings[5] = jsonObject.getString("p_name_4");
                            homeDidingRemote.deviceSettings[6] = jsonObject.getString("p_drop_1");
                            homeDidingRemote.deviceSettings[7] = jsonObject.getString("p_drop_2");
                            homeDidingRemote.deviceSettings[8] = jsonObject.getString("p_drop_3");
                            homeDidingRemote.deviceSettings[9] = jsonObject.getString("p_drop_4");
                            homeDidingRemote.deviceSettings[10] = jsonObject.getString("p_remain_1");
                            homeDidingRemote.deviceSettings[11] = jsonObject.getString("p_remain_2");
                            homeDidingRemote.deviceSettings[12] = jsonObject.getString("p_remain_3");
                            homeDidingRemote.deviceSettings[13] = jsonObject.getString("p_remain_4");
                            homeDidingRemote.deviceSettings[14] = jsonObject.getString("leftDosingDay_1");
                            homeDidingRemote.deviceSettings[15] = jsonObject.getString("leftDosingDay_2");
                            homeDidingRemote.deviceSettings[16] = jsonObject.getString("leftDosingDay_3");
                            homeDidingRemote.deviceSettings[17] = jsonObject.getString("leftDosingDay_4");
                            homeDidingRemote.deviceSettings[18] = jsonObject.getString("dosingDay_1");
                            homeDidingRemote.deviceSettings[19] = jsonObject.getString("dosingDay_2");
                            homeDidingRemote.deviceSettings[20] = jsonObject.getString("dosingDay_3");
                            homeDidingRemote.deviceSettings[21] = jsonObject.getString("dosingDay_4");
                            homeDidingRemote.deviceSettings[22] = jsonObject.getString("ifAutoBack");
                            homeDidingRemote.deviceSettings[23] = jsonObject.getString("ifUserLeftWorning");
                            homeDidingRemote.deviceSettings[24] = jsonObject.getString("runningMode");
                            homeDidingRemote.deviceSettings[25] = jsonObject.getString("name");
                            Message msg = new Message();
                            Bundle b = new Bundle();
                            // Put as an int, so the receiver must use getInt. Bundle.getString on
                            // this key returns null instead of the value.
                            b.putInt("post", 1);
                            msg.setData(b);
                            homeDidingRemote.timerHandler.sendMessage(msg);
                        } catch (JSONException e) {
                            // No message is posted here, so a receiver waiting on timerHandler
                            // gets no signal. deviceSettings may hold a mix of new and old values.
                            e.printStackTrace();
                            Log.d("MyVolley", "catch=" + e);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Only logged. Unlike fetchData, neither handler hears about the failure.
                Log.e("MyVolley", error.getMessage(), error);
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Charset", "UTF-8");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                //在这里设置需要post的参数
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", "getByID");
                params.put("id",deviceId);
                return params;
            }
        };
        rq.add(mStrRequest);
    }

    // ==================== 数据上传 ====================

    /**
     * 上传蠕动泵速度设置 p_drop（乘以100）。
     *
     * @param rq       Volley 请求队列
     * @param dropRates 四路泵速率数组
     */
    public void sendDropRates(RequestQueue rq, Float[] dropRates) {
        // sendStart is posted before queueing. Both listener paths below post exactly one sendEnd,
        // so a completed request yields one start/end pair on messageHandler.
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("post", "sendStart");
        msg.setData(b);
        homeDidingRemote.messageHandler.sendMessage(msg);
        StringRequest mStrRequest = new StringRequest(Request.Method.POST, "https://www.pump-cloud.example/showmysea/remote_devices_web/dosing_pump_v1/saveDate_d.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response.startsWith("\u00ef\u00bb\u00bf")) {
                            String str = response.substring(3);
                        }
                        // The body is not checked for success. Any reply that Volley delivers here
                        // ends as sendEnd, the same as an error does.
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        b.putString("post", "sendEnd");
                        msg.setData(b);
                        homeDidingRemote.messageHandler.sendMessage(msg);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("MyVolley", error.getMessage(), error);
                // Errors are logged and then close the send with the same sendEnd as success, so
                // the pair stays balanced either way.
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putString("post", "sendEnd");
                msg.setData(b);
                homeDidingRemote.messageHandler.sendMessage(msg);
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Charset", "UTF-8");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                //在这里设置需要post的参数
                Map<String, String> params = new HashMap<String, String>();
                // The p_drop action carries id plus four rates, one per pump, keyed p_drop_1 to
                // p_drop_4.
                params.put("type", "p_drop");
                params.put("id",deviceId);
                // Each Float is unboxed, multiplied by 100 as a float and concatenated with its
                // decimal part. 1.5 goes out as "150.0", whereas sendRemainRates truncates to an
                // int. A null element throws NullPointerException on unboxing, and the array needs
                // at least four elements.
                params.put("p_drop_1", "" + dropRates[0] * 100);
                params.put("p_drop_2", "" + dropRates[1] * 100);
                params.put("p_drop_3", "" + dropRates[2] * 100);
                params.put("p_drop_4", "" + dropRates[3] * 100);
                return params;
            }
        };
        // The array is held by reference, and getParams reads it when Volley builds the request
        // body rather than here. The values sent are whatever the elements hold at that moment.
        rq.add(mStrRequest);
    }

    /**
     * 上传设备设置（设备名、ifAutoBack、ifUserLeftWorning）。
     * <p>
     * type=set_upgrade。
     *
     * @param rq       Volley 请求队列
     * @param settings String[3]：[设备名, ifAutoBack, ifUserLeftWorning]
     */
    public void sendSettings(RequestQueue rq, String[] settings) {
        // Uses the same start/end pattern as sendDropRates: sendStart first, then one sendEnd from
        // whichever listener runs.
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("post", "sendStart");
        msg.setData(b);
        homeDidingRemote.messageHandler.sendMessage(msg);
        StringRequest mStrRequest = new StringRequest(Request.Method.POST, "https://www.pump-cloud.example/showmysea/remote_devices_web/dosing_pump_v1/saveDate_d.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response.startsWith("\u00ef\u00bb\u00bf")) {
                            String str = response.substring(3);
                        }
                        // The reply is not inspected, so any delivered body counts as a finished
                        // send.
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        b.putString("post", "sendEnd");
                        msg.setData(b);
                        homeDidingRemote.messageHandler.sendMessage(msg);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("MyVolley", error.getMessage(), error);
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putString("post", "sendEnd");
                msg.setData(b);
                homeDidingRemote.messageHandler.sendMessage(msg);
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Charset", "UTF-8");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                //在这里设置需要post的参数
                Map<String, String> params = new HashMap<String, String>();
                // set_upgrade carries the device name and two flags, passed through as the
                // caller's strings without conversion.
                params.put("type", "set_upgrade");//参数名，参数值，，参数名，参数值，
                params.put("id", deviceId);
                // Order matters: settings[0] goes out as deviceName, [1] as ifAutoBack and [2] as
                // ifUserLeftWorning. The fetch methods read the name back under the key "name",
                // into deviceSettings index 25.
                params.put("deviceName", settings[0]);
                params.put("ifAutoBack", settings[1]);
                params.put("ifUserLeftWorning", settings[2]);
                return params;
            }
        };
        rq.add(mStrRequest);
    }

    /**
     * 上传蠕动泵加药天数设置 D_day。
     *
     * @param rq        Volley 请求队列
     * @param dosingDays Float[4]：四路加药天数
     */
    public void sendDosingDays(RequestQueue rq, Float[] dosingDays) {
        // Uses the same start/end pattern as the other send methods: sendStart here, then one
        // sendEnd from either listener.
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("post", "sendStart");
        msg.setData(b);
        homeDidingRemote.messageHandler.sendMessage(msg);
        StringRequest mStrRequest = new StringRequest(Request.Method.POST, "https://www.pump-cloud.example/showmysea/remote_devices_web/dosing_pump_v1/saveDate_d.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response.startsWith("\u00ef\u00bb\u00bf")) {
                            String str = response.substring(3);
                        }
                        // The reply body is ignored, and sendEnd is posted for any delivered
                        // response.
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        b.putString("post", "sendEnd");
                        msg.setData(b);
                        homeDidingRemote.messageHandler.sendMessage(msg);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("MyVolley", error.getMessage(), error);
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putString("post", "sendEnd");
                msg.setData(b);
                homeDidingRemote.messageHandler.sendMessage(msg);
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Charset", "UTF-8");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                //在这里设置需要post的参数
                Map<String, String> params = new HashMap<String, String>();
                // D_day sends the four per-pump dosing-day values without any scaling.
                params.put("type", "D_day");//参数名，参数值，，参数名，参数值，
                params.put("id", deviceId);
                // String concatenation uses Float's toString, so 7 goes out as "7.0". With no
                // arithmetic there is no unboxing, so a null element is sent as the text "null"
                // rather than throwing.
                params.put("dosingDay_1", "" + dosingDays[0]);
                params.put("dosingDay_2", "" + dosingDays[1]);
                params.put("dosingDay_3", "" + dosingDays[2]);
                params.put("dosingDay_4", "" + dosingDays[3]);
                return params;
            }
        };
        rq.add(mStrRequest);
    }

    /**
     * 上传蠕动泵剩余量 p_remain（传输时乘以100并取整）。
     *
     * @param rq         Volley 请求队列
     * @param remainRates Float[4]：四路剩余量
     */
    public void sendRemainRates(RequestQueue rq, Float[] remainRates) {
        // Uses the same start/end pattern as the other send methods.
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("post", "sendStart");
        msg.setData(b);
        homeDidingRemote.messageHandler.sendMessage(msg);
        StringRequest mStrRequest = new StringRequest(Request.Method.POST, "https://www.pump-cloud.example/showmysea/remote_devices_web/dosing_pump_v1/saveDate_d.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Unlike the other send methods, this one logs the raw reply before
                        // posting sendEnd.
                        Log.d("MyVolley", "Yuye=" + response.toString());
                        if (response.startsWith("\u00ef\u00bb\u00bf")) {
                            String str = response.substring(3);
                        }
                        // sendEnd is posted for any delivered reply, whatever its content.
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        b.putString("post", "sendEnd");
                        msg.setData(b);
                        homeDidingRemote.messageHandler.sendMessage(msg);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("MyVolley", error.getMessage(), error);
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putString("post", "sendEnd");
                msg.setData(b);
                homeDidingRemote.messageHandler.sendMessage(msg);
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Charset", "UTF-8");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                //在这里设置需要post的参数
                Map<String, String> params = new HashMap<String, String>();
                // p_remain sends four scaled integer values plus id.
                params.put("type", "p_remain");//参数名，参数值，，参数名，参数值，
                params.put("id", deviceId);
                // Each value is multiplied by 100 and cast to int, which truncates toward zero.
                // 12.5 gives 1250, 3.456 gives about 345.6 and is sent as "345", and −1.5 gives
                // −150. A null element throws on unboxing.
                params.put("p_remain_1", "" + (int) (remainRates[0] * 100));
                params.put("p_remain_2", "" + (int) (remainRates[1] * 100));
                params.put("p_remain_3", "" + (int) (remainRates[2] * 100));
                params.put("p_remain_4", "" + (int) (remainRates[3] * 100));
                // Logs only pump 2's scaled value, computed the same way as the parameter above.
                Log.d("MyVolley", "send=" + (int) (remainRates[1] * 100));
                return params;
            }
        };
        // As with sendDropRates, the array is read when Volley builds the body, not at this call.
        rq.add(mStrRequest);
    }
}
