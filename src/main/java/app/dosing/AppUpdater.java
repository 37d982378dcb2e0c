/*
 * Checks a remote text file for a newer app version, downloads the package into the app cache on a
 * background thread and opens the system installer for it. Progress and status go to
 * searchDevices.updateHandler as Message bundles: an "update" int marks stages and a "proint" int
 * carries download progress. checkForUpdate fills the new-version fields on searchDevices, which
 * callers can compare with getVersionCode. downloadApk saves the file under the same cache name
 * that installApk reads, so the two names must stay equal.
 */
package app.dosing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;

import androidx.core.content.FileProvider;

import com.pritavo.mainController.searchDevices;

import app.device.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUpdater {

    public static String apkName = "DosingController.apk";

    public static void downloadApk(final Context context) {
        Message message = new Message();

        Bundle bundle = new Bundle();
        // Stage 2 is posted from the calling thread before the download thread starts.
        bundle.putInt("update", 2);
        message.setData(bundle);
        searchDevices.updateHandler.sendMessage(message);
        // Network and file work run on a new thread, and the handler is the only link back to the
        // caller, so both success and failure end in a message.
        new Thread() {
            @Override
            public void run() {
                try {
                    //下载的apk地址
                    URL url = new URL("https://www.vendor.example/app/updateApp/vendor/DosingController.apk");
                    //建立一个远程连接句柄，此时尚未真正连接
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    long bytetotal = conn.getContentLength();//获得文件大小
                    BufferedInputStream is = new BufferedInputStream(conn.getInputStream());//从服务器获得一个输入流
                    File file = new File(context.getCacheDir(), "DosingController.apk"); //创建一个文件保存下载的apk文件
                    FileOutputStream fos = new FileOutputStream(file);
                    BufferedOutputStream bos = new BufferedOutputStream(fos, 1024);   //创建一个带1kb缓存的文件流
                    byte[] buffer = new byte[1024];
                    int byteread;
                    long byteCount = 0;
                    // Sizes are compared in units of 10000 bytes. With bytetotal 50000, j is 5;
                    // after 20000 bytes, p is 2, so c = 2 / 5 * 100 = 40.
                    int j = (int) (bytetotal / 10000);
                    int c = 0;
                    // read returns -1 at end of stream, which ends the loop. A progress message is
                    // posted for every chunk, before that chunk is written.
                    while ((byteread = is.read(buffer, 0, 1024)) >= 0) {
                        byteCount = byteCount + byteread;
                        int p = (int) (byteCount / 10000);
                        c = (int) ((float) p / j * 100);
                        Message message = new Message();
                        Bundle b = new Bundle();
                        b.putInt("proint", c);
                        message.setData(b);
                        searchDevices.updateHandler.sendMessage(message);
                        bos.write(buffer, 0, byteread);

                    }
                    // Closing the buffered stream flushes its last partial buffer into the file
                    // before installApk opens it.
                    bos.close();
                    is.close();

                    Message message = new Message();
                    Bundle bundle2 = new Bundle();
                    // Stage 3 is sent only after the whole file has been written and closed.
                    bundle2.putInt("update", 3);
                    message.setData(bundle2);
                    searchDevices.updateHandler.sendMessage(message);
                    installApk(context);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message failed = new Message();
                    Bundle bundle4 = new Bundle();
                    // An exception from connecting, reading, writing or starting the installer
                    // reports stage 4 instead of stage 3.
                    bundle4.putInt("update", 4);
                    failed.setData(bundle4);
                    searchDevices.updateHandler.sendMessage(failed);
                }
            }
        }.start();
    }

    /**
     * Returns the whole response body, decoded with the platform default charset. If any step
     * throws, it returns an empty string, because the builder is appended only after a full read.
     */
    public static String fetchText(String urlStr) {
        StringBuilder strBuffer = new StringBuilder();
        try {
            URL url = new URL(urlStr);
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            http.setDoInput(true);
            http.setConnectTimeout(10000);
            http.setRequestMethod("GET");
            http.setRequestProperty("accept", "*/*");
            http.getRequestProperty("location");
            // getResponseCode already opens the connection and sends the request, so the later
            // connect call has no further effect.
            http.getResponseCode();
            http.connect();

            InputStream is = http.getInputStream();
            String text = new String(StreamUtils.readBytes(is));
            strBuffer.append(text);
            http.disconnect();
            System.out.println(text);
            is.close();
        } catch (Exception e) {
            System.out.print("ee:"+e.getMessage());
        }
        return strBuffer.toString();
    }

    /**
     * Expects a JSON array whose first object holds apkname, verCode, verName and updateMsg as
     * strings, with verCode parsing as an integer. An empty array returns true and leaves the
     * fields unchanged. A body that is not a JSON array returns false.
     */
    public static boolean checkForUpdate() {
        try {
            String json = fetchText("https://www.vendor.example/app/updateApp/vendor/DosingController.txt");
            JSONArray jArray = new JSONArray(json);
            if (jArray.length() > 0) {
                JSONObject obj = jArray.getJSONObject(0);
                try {
                    apkName = obj.getString("apkname");
                    searchDevices.newVersionCode = Integer.parseInt(obj.getString("verCode"));
                    searchDevices.newVersionName = obj.getString("verName");
                    searchDevices.newVersionMsg = obj.getString("updateMsg");
                } catch (Exception e) {
                    // A missing key or a non-numeric verCode resets the code to -1 and the name to
                    // empty. apkName may already have been changed by then.
                    searchDevices.newVersionCode = -1;
                    searchDevices.newVersionName = "";
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static int getVersionCode(Context context) {
        // Stays -1 if the package manager cannot find this app's own package.
        int verCode = -1;
        try {
            verCode = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return verCode;
    }

    /**
     * 安装apk
     */
    static void installApk(Context context) {
        File file = new File(context.getCacheDir(), "DosingController.apk");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file is shared through a FileProvider whose authority is the package name plus
        // .fileprovider, which must match the provider declared for the app. The read grant lets
        // the installer open the content URI.
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file),
                "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Runs on the download thread, using the context passed to downloadApk.
        context.startActivity(intent);
    }
}
