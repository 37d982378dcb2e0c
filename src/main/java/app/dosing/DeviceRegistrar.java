/*
 * Posts a form-encoded registration with user name, password and device id to a fixed server
 * endpoint, and reports whether the reply status was 200. The reply body is read and logged, but
 * its content does not affect the result. IOExceptions from the connection or the streams
 * propagate to the caller.
 */
package app.dosing;

import android.util.Log;

import app.device.StreamUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class DeviceRegistrar {
    /**
     * 向服务器注册设备
     *
     * @param userName 用户名
     * @param userPass 密码
     * @param deviceId 设备号
     * @return 返回是否请求成功
     * @throws IOException 网络错误
     */
    public static boolean registerDevice(String userName, String userPass, String deviceId) throws IOException {
        String userParam = "t=";
        // The user name and password are URL-encoded, but deviceId is inserted as given, so it
        // must already be form-safe. The trailing "t=" sends an empty t field.
        String newStr = "u=" + URLEncoder.encode(userName, "UTF-8") + "&p=" + URLEncoder.encode(userPass, "UTF-8") + "&d=" + deviceId + "&" + userParam;
        //将字符串转换成二进制，用于输出
        byte[] writebytes = newStr.getBytes("UTF-8");

        URL url = new URL("https://www.vendor.example/app/function/regDevice.php");
        Log.d("HttpURLConnection", "提交了");
        HttpURLConnection cn = (HttpURLConnection) url.openConnection();
        cn.setRequestMethod("POST");
        cn.setDoOutput(true);

        String contenttype = "Content-Type";
        String contenttypeValue = "application/x-www-form-urlencoded";
        cn.setRequestProperty(contenttype, contenttypeValue);

        String contenttypeLen = "Content-Length";
        // The length comes from the UTF-8 byte count, not from the string length, so multi-byte
        // characters are counted correctly.
        String contenttypeLenValue = String.valueOf(writebytes.length);
        cn.setRequestProperty(contenttypeLen, contenttypeLenValue);

        //连接超时时间
        cn.setConnectTimeout(5000);

        OutputStream outLet = cn.getOutputStream();
        //向对象输出流写出数据，这些数据将存到内存缓冲区中
        outLet.write(writebytes);
        outLet.flush();
        outLet.close();
        // This getResponseCode call completes the request, and the call below returns the cached
        // code without sending again.
        Log.d("HttpURLConnection", "askData2收到了" + "getResponseCode=" + cn.getResponseCode());

        //请求成功
        if (cn.getResponseCode() == 200) {
            //cn.getInputStream获得输入流
            byte[] caz = StreamUtils.readBytes(cn.getInputStream());
            String strword = new String(caz, "UTF-8");

            Log.d("httpPost", "HttpPost方式请求成功，返回数据如下=" + strword);
            Log.d("httpPost", "长度是：" + strword.length());
            return true;
        } else {
            //返回错误信息
            Log.d("httpPost", "HttpPost方式请求失败");
            return false;
        }
    }
}
