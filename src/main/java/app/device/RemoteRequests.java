/*
 * Sends form-encoded POST requests through a Volley queue and, when a response arrives, fills
 * static lists on searchDevices, then signals searchDevices.videoHandler with an int stored under
 * "video" in the message Bundle. Announcements are decoded, filtered and stored in noticeList. The
 * device list is split into foundDevices entries and savedGroupList tank groups. For any device
 * whose locally stored name differs from the server's name, a rename is queued through
 * updateDosingName. Callers only enqueue and return, so searchDevices.prefs, requestQueue,
 * videoHandler and the lists must exist before a response is delivered.
 */
package app.device;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import app.dosing.AppUtils;

import com.pritavo.mainController.searchDevices;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteRequests {

    /**
     * Posts user, the AppUtils.md5 digest of password and a fixed "lan" of "zh". noticeList is
     * replaced only when the parsed array is non-empty, so an empty array keeps the previous
     * notices.
     */
    public static void fetchAnnouncements(RequestQueue queue ,final String user, final String password) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.vendor.example/updateApp/vendor/announcement.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("MyVolley", "response=" + response);
                        String data = response;
                        // strip a UTF-8 BOM read as ISO-8859-1
                        if(data.startsWith("ï»¿")){
                            // Drops exactly the three marker characters so that the text handed to
                            // JSONArray starts at the array itself.
                            data = data.substring(3);
                        }
                        try {
                            // Volley's StringRequest decodes the body with the response's charset,
                            // or ISO-8859-1 if none is given. Each ISO-8859-1 character maps back
                            // to one byte, so this round trip recovers the raw bytes and decodes
                            // them again as UTF-8.
                            data = new String(data.getBytes("ISO8859-1"), "UTF-8"); //中文不转换码的话会出现乱码
                        } catch (UnsupportedEncodingException e) {
                            // Both charset names are standard on every Java platform; if this ever
                            // fails, data keeps the text as Volley decoded it.
                            e.printStackTrace();
                        }
                        try {
                            JSONArray array = new JSONArray(data);
                            Log.d("getNotices", "dffarray长度为=" + array.length());
                            if(array.length()>0) {
                                // The clear runs only after a non-empty array has parsed. If a
                                // later element lacks a key, the JSONException leaves the list
                                // partly rebuilt and sends no message.
                                searchDevices.noticeList.clear();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jsonObject = array.getJSONObject(i);
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    // getString throws when "state" is missing. Entries whose
                                    // state is anything other than "yes" are skipped, so
                                    // noticeList can end up empty even when the array was not.
                                    if (jsonObject.getString("state").equals("yes")) {

                                        Log.d("getNotices", "信息为  " + jsonObject.getString("message"));
                                        map.put("title", jsonObject.getString("title"));
                                        map.put("message", jsonObject.getString("message"));
                                        map.put("url", jsonObject.getString("url"));
                                        searchDevices.noticeList.add(map);
                                    }
                                }

                                // This message is sent once after the loop whenever the array was
                                // non-empty, even if no notice was kept.
                                Message msg = new Message();
                                Bundle d = new Bundle();
                                d.putInt("video", 6);
                                msg.setData(d);
                                searchDevices.videoHandler.sendMessage(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }



                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("MyVolley", error.getMessage(), error);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                // The extra "Charset" header goes to the server; it does not change how Volley
                // decodes the response body.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Charset", "UTF-8");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Volley calls this while building the body and form-encodes the map, so the
                // digest is computed from the captured password at send time.
                Map<String, String> map = new HashMap<String, String>();

                map.put("user", user);
                map.put("password", AppUtils.md5(password));
                map.put("lan", "zh");


                return map;
            }
        };

        // add returns at once; both listeners run later on the queue's delivery thread, which is
        // the main thread for a default queue.
        queue.add(stringRequest);

    }

    /**
     * Posts only user. Unlike fetchAnnouncements, no ISO-8859-1 to UTF-8 round trip is applied, so
     * names are used as Volley decoded them.
     */
    public static void fetchDeviceList(RequestQueue queue ,final String user) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.vendor.example/portal/remote_devices_web/getList_test3.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("MyVolley", "response=" + response);
                        String data = response;
                        // strip a UTF-8 BOM read as ISO-8859-1
                        if(data.startsWith("ï»¿")){
                            data = data.substring(3);
                        }
                        try {
                            JSONArray array = new JSONArray(data);


                            Log.d("MyVolley", "response=length=" + array.length());

                            // These two lists are rebuilt from this response. foundDevices is not
                            // cleared, so devices already present are matched and updated in place
                            // rather than duplicated.
                            searchDevices.localDevices.clear();
                            searchDevices.savedGroupList.clear();
                            for (int n = 0; n < array.length(); n++)
                            {
                                JSONObject jsonObject = array.getJSONObject(n);

                                // deviceType decides the branch: if its first four characters are
                                // "tank" the entry is a group; otherwise it is expected to hold
                                // eight digits.
                                final String deviceType = jsonObject.getString("deviceType");
                                String deviceID = "";
                                // Stays all zeros for tank entries, which never fill it.
                                int[] deviceTYPE = new int[4];
                                Log.d("getDeviceList22", "n=" + n);
                                Log.d("getDeviceList22", "getDeviceListdata2=" + deviceType.substring(0, 4));


                                if (!deviceType.substring(0, 4).equals("tank"))
                                {

                                    deviceID = jsonObject.getString("deviceID");

                                    // A preference stored under "NAME:" plus the device ID holds a
                                    // locally edited name; the empty default means there is no
                                    // local rename.
                                    String last_deviceName = searchDevices.prefs.getString("NAME:" + jsonObject.getString("deviceID"),"");

                                    String deviceName = jsonObject.getString("name");

                                    // The rename uses searchDevices.requestQueue, not the queue
                                    // passed in. names may be null because the update_device_name
                                    // branch never reads it. This response still carries the old
                                    // server name, and that name is what gets stored in
                                    // foundDevices below.
                                    if(!deviceName.equals(last_deviceName) && !last_deviceName.isEmpty())
                                    {
                                        //last_deviceName 为当前apk中动态更新的名称，如果 deviceName 和 last_deviceName不相同，需同步到  远程服务器（加药泵）

                                        updateDosingName(searchDevices.requestQueue,deviceID,"update_device_name",last_deviceName,null);
                                        Log.d("MyVolley", "need update dosing name");


                                    }

                                    // Four two-digit fields are parsed, e.g. "01030204" gives {1,
                                    // 3, 2, 4}, since parseInt("01") is 1.
                                    deviceTYPE[0] = Integer.parseInt(deviceType.substring(0, 2));
                                    deviceTYPE[1] = Integer.parseInt(deviceType.substring(2, 4));
                                    deviceTYPE[2] = Integer.parseInt(deviceType.substring(4, 6));
                                    deviceTYPE[3] = Integer.parseInt(deviceType.substring(6, 8));
                                }

                                // Characters 2 to 4 pick the device kind. For a tank entry this is
                                // "nk", which matches no code, so control reaches the tank branch.
                                String deviceTpye = "" + deviceType.substring(2, 4);
                                Log.d("deviceTpyedeviceTpye", "" + deviceTpye);
                                // Only these kind codes are added to foundDevices. Other non-tank
                                // types are still parsed and may still trigger a rename, but they
                                // are not listed.
                                if ( deviceTpye.equals("03") || deviceTpye.equals("04")|| deviceTpye.equals("07")  || deviceTpye.equals("06") ||deviceTpye.equals("08") || deviceTpye.equals("09") || deviceTpye.equals("10") || deviceTpye.equals("11") || deviceTpye.equals("16") || deviceTpye.equals("17") || deviceTpye.equals("18") || deviceTpye.equals("21") || deviceTpye.equals("27") || deviceTpye.equals("37") || deviceTpye.equals("38"))
                                {
                                    if (searchDevices.foundDevices.size() > 0)
                                    {

                                        boolean isExist = false;
                                        int isIndex = 0;
                                        for (int j = 0; j < searchDevices.foundDevices.size(); j++)
                                        {

                                            // An existing entry whose deviceID has six characters
                                            // is matched by its "deviceLastID" against the tail of
                                            // the server ID. All other entries are compared by the
                                            // full ID.
                                            if (searchDevices.foundDevices.get(j).get("deviceID").toString().length() == 6) {

                                                // entries with a 6-char ID are matched on the last 6 chars
                                                String afterSixChar = deviceID.substring(deviceID.length() - 6);
                                                // For example, server ID "A1B2C3D4E5F6" gives
                                                // afterSixChar "D4E5F6", which must equal
                                                // deviceLastID.
                                                if (searchDevices.foundDevices.get(j).get("deviceLastID") != null && searchDevices.foundDevices.get(j).get("deviceLastID").equals(afterSixChar)) {
                                                    isExist = true;//存在，跳出
                                                    isIndex = j;
                                                    break;
                                                }
                                            }else{

                                                if (searchDevices.foundDevices.get(j).get("deviceID") != null && searchDevices.foundDevices.get(j).get("deviceID").equals(deviceID)) {
                                                    isExist = true;//存在，跳出
                                                    isIndex = j;
                                                    break;
                                                }

                                            }
                                        }

                                        // New entries get deviceTYPE. A matched entry keeps its
                                        // own deviceTYPE and deviceLastID, but its deviceID is
                                        // replaced by the full server ID, so on later fetches a
                                        // former six-character entry is matched by the full ID.
                                        if (!isExist) {

                                            HashMap<String, Object> map = new HashMap<String, Object>();
                                            map.put("deviceID", deviceID);
                                            map.put("deviceTime", jsonObject.getString("datetime"));
                                            map.put("deviceName", jsonObject.getString("name"));
                                            map.put("deviceTYPE", deviceTYPE);
                                            searchDevices.foundDevices.add(map);
                                        }else{
                                            //if exist then update it
                                            HashMap<String, Object> obj = searchDevices.foundDevices.get(isIndex);
                                            obj.put("deviceID", deviceID);
                                            obj.put("deviceTime", jsonObject.getString("datetime"));
                                            obj.put("deviceName", jsonObject.getString("name"));

                                        }
                                        // Sent once per supported device, so a response with N
                                        // such devices sends N of these before the single "video"
                                        // = 3 message after the loop.
                                        Message msg = new Message();
                                        Bundle d = new Bundle();
                                        d.putInt("video", 2);
                                        msg.setData(d);
                                        searchDevices.videoHandler.sendMessage(msg);

                                    }
                                    else
                                    {
                                        // With no found devices there is nothing to match against,
                                        // so the entry is added with the same keys as in the
                                        // not-found case.
                                        HashMap<String, Object> map = new HashMap<String, Object>();
                                        map.put("deviceID", deviceID);
                                        map.put("deviceTime", jsonObject.getString("datetime"));
                                        map.put("deviceName", jsonObject.getString("name"));
                                        map.put("deviceTYPE", deviceTYPE);
                                        searchDevices.foundDevices.add(map);
                                        Message msg = new Message();
                                        Bundle d = new Bundle();
                                        d.putInt("video", 2);
                                        msg.setData(d);
                                        searchDevices.videoHandler.sendMessage(msg);

                                    }
                                }else if (deviceType.substring(0, 4).equals("tank")) {

                                    // Tank entries carry groupName and tankID instead of device
                                    // fields and are stored under snake_case keys.
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    String groupName = jsonObject.getString("groupName");
                                    String tankID = jsonObject.getString("tankID");
                                    map.put("group_name", groupName);
                                    map.put("tank_id", tankID);
                                    searchDevices.savedGroupList.add(map);

                                }

                            }

                            // Sent once after all entries, including when the array is empty; it
                            // is skipped when a JSONException ends parsing early.
                            Message msg = new Message();
                            Bundle d = new Bundle();
                            d.putInt("video", 3);
                            msg.setData(d);
                            searchDevices.videoHandler.sendMessage(msg);



                        } catch (JSONException e) {
                            // A JSONException stops the loop, and entries handled before it stay
                            // in the lists.
                            Log.d("getDeviceList22", "error=");
                            e.printStackTrace();
                        }



                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e("MyVolley", error.getMessage(), error);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Charset", "UTF-8");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();

                // Only the user name is posted for the device list.
                map.put("user", user);


                return map;
            }
        };

        queue.add(stringRequest);

    }

    /**
     * type selects which fields are posted: "update_ch_name" sends four channel names, so names
     * needs at least four elements; "update_device_name" sends deviceName. Any other type posts an
     * empty body. The reply is only logged.
     */
    public static void updateDosingName(RequestQueue queue , final String id, final String type ,final String deviceName,final String[] names) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.vendor.example/portal/remote_devices_web/dosing_pump_v1/saveDate_d.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        Log.d("MyVolley", "Yuye=" + response.toString());
                        String res = response;
                        // The marker is stripped, but res is not used further.
                        if (res.startsWith("ï»¿")) {
                            res = res.substring(3);
                        }
                        Log.d("MyVolley", "now update dosing ch name");
                    }
                },
                new Response.ErrorListener() {
                    // Errors are ignored. A failed rename is requested again only when a later
                    // fetchDeviceList still finds the local and server names different.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Charset", "UTF-8");
                return headers;
            }

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> map = new HashMap<String, String>();

                // Concatenating with "" turns a null element into the text "null".
                if(type.equals("update_ch_name")) {
                    map.put("type","p_name");
                    map.put("id", id);
                    map.put("p_name_1", "" + names[0]);
                    map.put("p_name_2", "" + names[1]);
                    map.put("p_name_3", "" + names[2]);
                    map.put("p_name_4", "" + names[3]);
                    Log.d("MyVolley", "update dosing ch name");
                }else if(type.equals("update_device_name")) {
                    map.put("type","set_device_name");
                    map.put("id", id);

                    map.put("device_name", deviceName);

                    Log.d("MyVolley", "update device name");
                }


                return map;
            }
        };

        // Goes onto whichever queue is passed in; fetchDeviceList passes
        // searchDevices.requestQueue.
        queue.add(stringRequest);

    }
}
