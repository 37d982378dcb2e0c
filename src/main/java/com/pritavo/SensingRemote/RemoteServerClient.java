/*
 * Sends requests for one remote sensing device to a single HTTPS form-post endpoint, each carrying
 * a type field, the device id and sometimes setting values. Every method blocks on the network and
 * reports back only through Messages whose Bundle holds an int under "post" for
 * sensingRemote.timerHandler or under "get" for sensingRemote.dataHandler. requestUpdate and the
 * setters send post=1 before the request and post=0 in a finally block, so the timer side gets a
 * matching pair on every path, exceptions included. loadDeviceData instead copies the JSON reply
 * into shared arrays and counters on sensingRemote, signals get=1 or get=99, and ends with post=4.
 */
package com.pritavo.SensingRemote;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import app.device.StreamUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps only the device id between calls; each method opens its own connection and builds its
 * request body from scratch.
 */
public class RemoteServerClient {
    /**
     * Sent as the id field of every request and set only by the constructor; only
     * updateSensorSettings URL-encodes it.
     */
    private String deviceId;

    public RemoteServerClient(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Asks the server to refresh the device with type=update and reads a plain-text reply. A 200
     * reply ending in ok sends post=3 to the timer; any other reply, a non-200 status or an
     * exception sends get=99 to the data handler. The timer therefore receives 1, then possibly 3,
     * then 0, in that order.
     */
    public void requestUpdate() {
        try {
            Message timerMessage = new Message();
            Bundle timerData = new Bundle();
            timerData.putInt("post", 1);
            timerMessage.setData(timerData);
            sensingRemote.timerHandler.sendMessage(timerMessage);

            // Built by plain concatenation; with id 42 the body is type=update&id=42, which is 17
            // bytes.
            String requestData = "type=update&id=" + deviceId;
            byte[] payload = requestData.getBytes("UTF-8");

            URL url = new URL("https://www.device-service.example/remote_devices_web/sensor_v1/android_getList_com_v1.php");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The header needs the UTF-8 byte count rather than the character count, which is why
            // the payload bytes are computed before the connection is set up.
            connection.setRequestProperty("Content-Length", String.valueOf(payload.length));
            // Only connecting is bounded, at 5000 ms; reading the response uses the connection's
            // default read timeout.
            connection.setConnectTimeout(5000);

            Log.d("HttpURLConnection", "---1");
            // Opening the output stream opens the connection, so a connect failure or timeout
            // surfaces here and goes to the catch.
            OutputStream outputStream = connection.getOutputStream();
            Log.d("HttpURLConnection", "---2");
            outputStream.write(payload);
            outputStream.flush();
            outputStream.close();

            // getResponseCode blocks until the status line arrives; the second call just below
            // returns the same status.
            Log.d("HttpURLConnection", "askData2" + "收到了" + "getResponseCode=" + connection.getResponseCode());
            if (connection.getResponseCode() == 200) {
                InputStream inputStream = connection.getInputStream();
                byte[] responseBytes = StreamUtils.readBytes(inputStream);
                String result = new String(responseBytes, "UTF-8");
                Log.d("HttpURLConnection", "askData00" + "收到了" + "result=" + result + " length=" + result.length());
                // Only the last two characters are checked, so any body ending in ok passes
                // whatever comes before it. A body shorter than two characters makes substring
                // throw, and the catch turns that into the same get=99 result.
                if (result.substring(result.length() - 2).equals("ok")) {
                    Log.d("askdata", "ask_ok");
                    Message getDataMessage = new Message();
                    Bundle getDataBundle = new Bundle();
                    getDataBundle.putInt("post", 3);
                    getDataMessage.setData(getDataBundle);
                    // post=3 goes to the timer, not the data handler; on this success path
                    // dataHandler gets no message at all.
                    sensingRemote.timerHandler.sendMessage(getDataMessage);
                } else {
                    Log.d("HttpURLConnection", "ask_fail");
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    // get=99 is the only failure code this class sends to the data handler, from
                    // requestUpdate and loadDeviceData.
                    bundle.putInt("get", 99);
                    message.setData(bundle);
                    sensingRemote.dataHandler.sendMessage(message);
                }
            } else {
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("get", 99);
                message.setData(bundle);
                sensingRemote.dataHandler.sendMessage(message);
                Log.d("HttpURLConnection", "askData2" + "请求失败");
            }
        } catch (Exception e) {
            // Any exception, including Android's refusal of network work on the main thread, ends
            // here, so the caller sees get=99 instead of a thrown error.
            e.printStackTrace();
            Log.d("HttpURLConnection", "catch");
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("get", 99);
            message.setData(bundle);
            sensingRemote.dataHandler.sendMessage(message);
        } finally {
            // Runs after success, failure and exception alike, closing the post=1 sent at the
            // start.
            Message timerMessage = new Message();
            Bundle timerData = new Bundle();
            timerData.putInt("post", 0);
            timerMessage.setData(timerData);
            sensingRemote.timerHandler.sendMessage(timerMessage);
        }
    }

    /**
     * Fetches the device's full record with type=getByID and copies its fields into
     * sensingRemote's shared arrays and counters. Unlike the other methods it sends no post=1
     * first and ends with post=4 rather than 0. get=1 is sent only after every field is written,
     * so the data handler can read them once it gets that message.
     */
    public void loadDeviceData() {
        try {
            String requestData = "type=getByID&id=" + deviceId;
            byte[] payload = requestData.getBytes("UTF-8");

            URL url = new URL("https://www.device-service.example/remote_devices_web/sensor_v1/android_getList_com_v1.php");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", String.valueOf(payload.length));
            connection.setConnectTimeout(5000);

            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(payload);
            outputStream.flush();
            outputStream.close();

            Log.d("HttpURLConnection", "askData2" + "收到了" + "getResponseCode=" + connection.getResponseCode());
            if (connection.getResponseCode() == 200) {
                InputStream inputStream = connection.getInputStream();
                byte[] responseBytes = StreamUtils.readBytes(inputStream);
                String result = new String(responseBytes, "UTF-8");
                Log.d("HttpURLConnection", "askData2" + "收到了" + "result=" + result);
                // The reply must be a JSON array, and only its first object is read. An empty
                // array or a body that is not an array throws JSONException and ends in get=99.
                JSONArray jsonArray = new JSONArray(result);
                JSONObject dataObject = jsonArray.getJSONObject(0);
                // Fields are written in order straight into shared state. If a later key is
                // missing, getString or getInt throws after the earlier slots were already
                // overwritten, so a failed load can leave a mix of new and old values.
                sensingRemote.deviceState[0] = dataObject.getString("zgwd");
                sensingRemote.deviceState[1] = dataObject.getString("zgwd_min");
                sensingRemote.deviceState[2] = dataObject.getString("zgwd_max");
                sensingRemote.deviceState[3] = dataObject.getString("Bottom_wl");
                sensingRemote.deviceState[4] = dataObject.getString("bs_mode");
                sensingRemote.deviceState[5] = dataObject.getString("pump");
                sensingRemote.sensorValues[0] = dataObject.getString("bs_jg");
                sensingRemote.sensorValues[1] = dataObject.getString("bs_ys");
                sensingRemote.sensorValues[2] = dataObject.getString("bjsj");
                sensingRemote.sensorValues[3] = dataObject.getString("emergency_mode");
                sensingRemote.sensorValues[4] = dataObject.getString("ifMsgEveryDay");
                sensingRemote.sensorValues[5] = dataObject.getString("name");
                sensingRemote.sensorValues[6] = dataObject.getString("if_offline");
                // org.json's getInt also accepts numeric strings such as "12"; a non-numeric value
                // throws and aborts the load the same way a missing key does.
                sensingRemote.sensorStatus = dataObject.getInt("water_sensor_state_hex");
                sensingRemote.displayMode = dataObject.getInt("system_error_code");
                sensingRemote.dayWaterSeconds = dataObject.getInt("day_water_time_seconds");
                sensingRemote.dayWaterCount = dataObject.getInt("day_water_times");
                // Fills indices 0 to 2 from the three per-sensor counters, so the array must hold
                // at least three entries.
                sensingRemote.dayWaterFlags[0] = dataObject.getInt("senser1_times");
                sensingRemote.dayWaterFlags[1] = dataObject.getInt("senser2_times");
                sensingRemote.dayWaterFlags[2] = dataObject.getInt("senser3_times");

                Log.d("postMsg", "main_data：" + Arrays.toString(sensingRemote.deviceState) + "water_data：" + Arrays.toString(sensingRemote.sensorValues));
                Message message = new Message();
                Bundle bundle = new Bundle();
                // Reached only after all twenty fields have been set without an exception.
                bundle.putInt("get", 1);
                message.setData(bundle);
                sensingRemote.dataHandler.sendMessage(message);
            } else {
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("get", 99);
                message.setData(bundle);
                sensingRemote.dataHandler.sendMessage(message);
            }
        } catch (Exception e) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("get", 99);
            message.setData(bundle);
            sensingRemote.dataHandler.sendMessage(message);
            e.printStackTrace();
        } finally {
            Message timerMessage = new Message();
            Bundle timerData = new Bundle();
            // Sent on every path after the get message, so the timer always learns that this load
            // has finished.
            timerData.putInt("post", 4);
            timerMessage.setData(timerData);
            sensingRemote.timerHandler.sendMessage(timerMessage);
        }
    }

    /**
     * Sends both temperature bounds in one type=zgwd_two request and ignores the reply body,
     * logging only a non-200 status. Failures send nothing to dataHandler, so the post=1/post=0
     * pair is the only signal.
     */
    public void setTemperatureRange(String maxValue, String minValue) {
        // Sent before the try, so it always comes before the post=0 from finally, even if building
        // the request throws.
        Message timerMessage = new Message();
        Bundle timerData = new Bundle();
        timerData.putInt("post", 1);
        timerMessage.setData(timerData);
        sensingRemote.timerHandler.sendMessage(timerMessage);

        try {
            // With id 42, max "30" and min "10", the body is
            // type=zgwd_two&id=42&zgwd_max=30&zgwd_min=10; both values are inserted as given.
            String requestData = "type=zgwd_two" + "&id=" + deviceId + "&" + "zgwd_max=" + maxValue + "&zgwd_min=" + minValue;
            byte[] payload = requestData.getBytes("UTF-8");

            URL url = new URL("https://www.device-service.example/remote_devices_web/sensor_v1/android_getList_com_v1.php");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", String.valueOf(payload.length));
            connection.setConnectTimeout(5000);

            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(payload);
            outputStream.flush();
            outputStream.close();

            Log.d("HttpURLConnection", "askData2" + "收到了" + "getResponseCode=" + connection.getResponseCode());
            if (connection.getResponseCode() != 200) {
                Log.d("HttpURLConnection", "askData2" + "请求失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Message responseMessage = new Message();
            Bundle responseData = new Bundle();
            responseData.putInt("post", 0);
            responseMessage.setData(responseData);
            sensingRemote.timerHandler.sendMessage(responseMessage);
        }
    }

    /**
     * Single-field setter in which settingType is both the type value and the field name. For
     * example, settingType "bs_mode" with value "2" and id 42 gives type=bs_mode&id=42&bs_mode=2.
     */
    public void sendSetting(String settingType, String settingValue) {
        Message timerMessage = new Message();
        Bundle timerData = new Bundle();
        timerData.putInt("post", 1);
        timerMessage.setData(timerData);
        sensingRemote.timerHandler.sendMessage(timerMessage);

        try {
            // Values are concatenated as given, without URL encoding.
            String requestData = "type=" + settingType + "&id=" + deviceId + "&" + settingType + "=" + settingValue;
            byte[] payload = requestData.getBytes("UTF-8");

            URL url = new URL("https://www.device-service.example/remote_devices_web/sensor_v1/android_getList_com_v1.php");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", String.valueOf(payload.length));
            connection.setConnectTimeout(5000);

            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(payload);
            outputStream.flush();
            outputStream.close();

            Log.d("HttpURLConnection", "askData2" + "收到了" + "getResponseCode=" + connection.getResponseCode());
            if (connection.getResponseCode() != 200) {
                Log.d("HttpURLConnection", "askData2" + "请求失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Message responseMessage = new Message();
            Bundle responseData = new Bundle();
            responseData.putInt("post", 0);
            responseMessage.setData(responseData);
            sensingRemote.timerHandler.sendMessage(responseMessage);
        }
    }

    /**
     * Sends seven sensor settings in one type=sensor request and ignores the reply body. Like the
     * other setters, it logs only a non-200 status and signals only through the post=1/post=0
     * pair.
     */
    public void updateSensorSettings(String bsJg, String bsYs, String bjsj, String emergencyMode, String ifMsgEveryDay, String name, String ifOffline) {
        Message timerMessage = new Message();
        Bundle timerData = new Bundle();
        timerData.putInt("post", 1);
        timerMessage.setData(timerData);
        sensingRemote.timerHandler.sendMessage(timerMessage);

        try {
            // Unlike the other setters, every value here goes through URLEncoder. A name such as
            // "Tank A&B" is sent as Tank+A%26B, so it cannot split into extra form fields.
            String requestData = "type=sensor"
                    + "&id=" + URLEncoder.encode(deviceId, "UTF-8")
                    + "&bs_jg=" + URLEncoder.encode(bsJg, "UTF-8")
                    + "&bs_ys=" + URLEncoder.encode(bsYs, "UTF-8")
                    + "&bjsj=" + URLEncoder.encode(bjsj, "UTF-8")
                    + "&emergency_mode=" + URLEncoder.encode(emergencyMode, "UTF-8")
                    + "&ifMsgEveryDay=" + URLEncoder.encode(ifMsgEveryDay, "UTF-8")
                    + "&dname=" + URLEncoder.encode(name, "UTF-8")
                    + "&if_offline=" + URLEncoder.encode(ifOffline, "UTF-8");

            // URL encoding has already reduced the body to ASCII, so its byte count equals its
            // character length.
            byte[] payload = requestData.getBytes("UTF-8");

            URL url = new URL("https://www.device-service.example/remote_devices_web/sensor_v1/android_getList_com_v1.php");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", String.valueOf(payload.length));
            connection.setConnectTimeout(5000);

            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(payload);
            outputStream.flush();
            outputStream.close();

            Log.d("HttpURLConnection", "askData2" + "收到了" + "getResponseCode=" + connection.getResponseCode());
            if (connection.getResponseCode() != 200) {
                Log.d("HttpURLConnection", "askData2" + "请求失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Message responseMessage = new Message();
            Bundle responseData = new Bundle();
            responseData.putInt("post", 0);
            responseMessage.setData(responseData);
            sensingRemote.timerHandler.sendMessage(responseMessage);
        }
    }

    /**
     * Sends type=worning for the device and logs the reply body on a 200 status. The result is
     * neither parsed nor forwarded, so the post=1/post=0 pair is the only signal a caller
     * receives.
     */
    public void disableWarning() {
        Message timerMessage = new Message();
        Bundle timerData = new Bundle();
        timerData.putInt("post", 1);
        timerMessage.setData(timerData);
        sensingRemote.timerHandler.sendMessage(timerMessage);

        try {
            String requestData = "type=worning&id=" + deviceId;
            byte[] payload = requestData.getBytes("UTF-8");

            URL url = new URL("https://www.device-service.example/remote_devices_web/sensor_v1/android_getList_com_v1.php");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", String.valueOf(payload.length));
            connection.setConnectTimeout(5000);

            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(payload);
            outputStream.flush();
            outputStream.close();

            Log.d("HttpURLConnection", "warning_shut=" + connection.getResponseCode());
            if (connection.getResponseCode() == 200) {
                InputStream inputStream = connection.getInputStream();
                byte[] responseBytes = StreamUtils.readBytes(inputStream);
                String result = new String(responseBytes, "UTF-8");
                // The body is read only so it can be logged; nothing else here depends on its
                // content.
                Log.d("HttpURLConnection", "warning_shut-result=" + result);
            } else {
                Log.d("HttpURLConnection", "askData2" + "请求失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Message responseMessage = new Message();
            Bundle responseData = new Bundle();
            responseData.putInt("post", 0);
            responseMessage.setData(responseData);
            sensingRemote.timerHandler.sendMessage(responseMessage);
        }
    }
}
