/*
 * Static helpers: an uppercase-hex MD5 digest, zero-padded text for times and numbers, a value
 * scaled down by 100 and rounded to two decimals, and readers of the active network that classify
 * the connection by its Wi-Fi DHCP gateway. Each network helper queries ConnectivityManager and
 * WifiManager afresh and unpacks the gateway int one octet at a time, starting from the low byte.
 * The helpers share no state, and each can be called on its own.
 */
package app.dosing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class AppUtils {
    /**
     * 生成md5的加密算法
     *
     * @param source 需要验证的字符串
     * @return 生成的md5印字串值
     */
    public static String md5(String source) {
        //用来将字节转换成 16 进制表示的字符
        char[] hexdigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

        try {
            // getBytes uses the platform default charset, so the digest is computed over that
            // encoding of the text.
            byte[] strtemp = source.getBytes();
            MessageDigest mdtemp = MessageDigest.getInstance("MD5");
            mdtemp.update(strtemp);
            byte[] md = mdtemp.digest();
            int j = md.length;
            char[] str = new char[j * 2];
            int k = 0;
            //执行哈希加密
            for (byte byte0 : md) {
                // Each digest byte becomes two characters, high nibble first. The >>> shift
                // sign-extends a negative byte, but & 0xf keeps only four bits, so byte -1 (0xFF)
                // gives "FF". A 16-byte MD5 digest yields 32 characters.
                str[k++] = hexdigits[byte0 >>> 4 & 0xf];
                str[k++] = hexdigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after any exception, including a null source, so callers get null rather than a
        // thrown exception.
        return null;
    }

    /**
     * 将秒数格式化为 分:秒 字符串，如 00:23
     *
     * @param seconds 秒数
     * @return 格式化后的字符串
     */
    public static String formatDuration(int seconds) {
        // 125 seconds gives minutes 2 and seconds 5, which produces "02:05". 600 gives "10:00",
        // because minutes of 10 or more are not padded. -5 gives minutes 0 and seconds -5, which
        // is clamped to "00:00".
        int minutes = seconds / 60;
        seconds = seconds % 60;
        if (minutes < 0)
            minutes = 0;
        if (seconds < 0)
            seconds = 0;

        String sumTime;
        if (minutes < 10) {
            sumTime = "0" + minutes + ":";
        } else if (minutes == 0) {
            sumTime = "00" + ":";
        } else {
            sumTime = "" + minutes + ":";
        }
        // A seconds value below 10 gets its "0" here, and the digit is appended below, so 0
        // seconds becomes "00".
        if (seconds < 10) {
            sumTime = sumTime + "0";
        } else if (seconds == 0) {
            sumTime = sumTime + "00";
            return sumTime;
        }
        sumTime = sumTime + seconds;
        return sumTime;

    }

    /**
     * Only values below 10 gain a leading zero: 7 gives "07" and 12 gives "12".
     */
    public static String padTwoDigits(int value) {
        return value < 10 ? "0" + value : "" + value;
    }


    /**
     * The parsed number only decides whether to pad, and the original text is returned.
     * Non-numeric text throws NumberFormatException.
     */
    public static String padNumericString(String value) {
        int number = Integer.parseInt(value);
        return number < 10 ? "0" + value : "" + value;
    }


    /**
     * Divides by 100 and rounds to two decimals through a US-locale format, so the separator is
     * always '.', which Float.parseFloat accepts. "1234" gives 12.34, and "5" gives ".05", which
     * parses to 0.05.
     */
    public static float parseCentiValue(String value) {
        float f1 = Float.parseFloat(value);
        DecimalFormat df = new DecimalFormat(".00", DecimalFormatSymbols.getInstance(Locale.US));
        f1 = f1 / 100;

        return Float.parseFloat(df.format(f1));
    }


    public static int getConnectionType(Context context) {
        int result = 0; // Returns connection type. 0: none; 1: mobile data; 2: aplocalnet;3:localnetwork;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            result = 0;
            Log.d("getConnectInfo", "null: " + "");
        } else {
            // 当前activeNetwork 不为空 ，
            if (activeNetwork.getState().equals(NetworkInfo.State.CONNECTED) && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                DhcpInfo wifiInfo = wifiManager.getDhcpInfo();
                int ip = wifiInfo.gateway;
                // DhcpInfo holds the first octet in the lowest byte, so masking upward from the
                // low end gives dotted order. For example, 0x0104A8C0 unpacks to 192.168.4.1.
                int a = (ip) & 0xFF;
                int b = (ip >> 8) & 0xFF;
                int h = (ip >> 16) & 0xFF;
                int d = (ip >> 24) & 0xFF;
                StringBuilder ipAddress = new StringBuilder();
                ipAddress.append(a).append(".");
                ipAddress.append(b).append(".");
                ipAddress.append(h).append(".");
                ipAddress.append(d);
                Log.d("getConnectInfo", "getConnectInfo: " + ipAddress);

                if (ipAddress.toString().equals("192.168.16.254") || ipAddress.toString().equals("192.168.4.1")) {
                    result = 2;
                    Log.d("getConnectInfo", "ap: " + "");
                } else {
                    //如果网关不是设备热点地址，则认为是连在路由器下。
                    result = 3;
                    Log.d("getConnectInfo", "sta: " + "");
                }
            } else {
                result = 1;
                Log.d("getConnectInfo", "mobile: " + "");
            }
        }
        return result;
    }

    /**
     * Returns null when there is no active network or it is not connected. Unlike
     * getConnectionType, it does not check the network type, so any connected network reads the
     * Wi-Fi DHCP gateway. The array holds the octets in dotted order.
     */
    public static int[] getGatewayBytes(Context context) {
        int[] ipAddress;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (cm.getActiveNetworkInfo() == null) {
            ipAddress = null;
        } else {
            if (activeNetwork != null && activeNetwork.getState().equals(NetworkInfo.State.CONNECTED)) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                DhcpInfo wifiInfo = wifiManager.getDhcpInfo();
                ipAddress = new int[4];
                int ip = wifiInfo.gateway;

                int a = (ip) & 0xFF;
                int b = (ip >> 8) & 0xFF;
                int h = (ip >> 16) & 0xFF;
                int d = (ip >> 24) & 0xFF;
                ipAddress[0] = a;
                ipAddress[1] = b;
                ipAddress[2] = h;
                ipAddress[3] = d;
            } else {
                ipAddress = null;
            }
        }
        return ipAddress;
    }


    public static int getNetworkType(Context context) {
        int connectType = 0;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobNetInfo = cm.getActiveNetworkInfo();
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            connectType = 0;
        } else {
            // 当前activeNetwork 不为空 ，
            if (mobNetInfo != null && mobNetInfo.getState().equals(NetworkInfo.State.CONNECTED) && mobNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {

                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                DhcpInfo wifiInfo = wifiManager.getDhcpInfo();
                int ip = wifiInfo.gateway;
                int a = (ip) & 0xFF;
                int b = (ip >> 8) & 0xFF;
                int h = (ip >> 16) & 0xFF;
                int d = (ip >> 24) & 0xFF;
                StringBuilder ipAddress = new StringBuilder();
                ipAddress.append(a).append(".");
                ipAddress.append(b).append(".");
                ipAddress.append(h).append(".");
                ipAddress.append(d);
                switch (ipAddress.toString()) {
                    case "192.168.4.1":
                        connectType = 3;
                        break;
                    case "192.168.16.254":
                        //联网模式
                        connectType = 2;
                        break;
                    case "192.168.43.1":
                        //热点模式
                        connectType = 3;
                        break;
                    default:
                        //局域网络模式
                        connectType = 4;
                }
            } else {
                //2G模式
                connectType = 1;
            }
        }
        return connectType;
    }

    /**
     * Returns "0" when no network is active or connected; otherwise it returns the dotted gateway.
     * Every branch of the address comparison returns the same text, so the result is always the
     * address itself. The network type is not checked.
     */
    public static String getGatewayAddress(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobNetInfo = cm.getActiveNetworkInfo();
        if (cm.getActiveNetworkInfo() == null) {
            return "0";
        } else {

            // 当前activeNetwork 不为空 ，
            if (mobNetInfo != null && mobNetInfo.getState().equals(NetworkInfo.State.CONNECTED)) {

                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                DhcpInfo wifiInfo = wifiManager.getDhcpInfo();
                int ip = wifiInfo.gateway;
                int a = (ip) & 0xFF;
                int b = (ip >> 8) & 0xFF;
                int h = (ip >> 16) & 0xFF;
                int d = (ip >> 24) & 0xFF;
                StringBuilder sb = new StringBuilder();
                sb.append(a).append(".");
                sb.append(b).append(".");
                sb.append(h).append(".");
                sb.append(d);

                if (sb.toString().equals("192.168.16.254")) {
                    return sb.toString();
                } else if (sb.toString().equals("192.168.4.1")) {
                    return sb.toString();
                } else if (sb.toString().equals("192.168.43.1")) {
                    //热点模式
                    return sb.toString();
                } else {
                    //局域网络模式
                    return sb.toString();
                }
            } else {
                //2G模式
                return "0";
            }
        }
    }


    public static void logRunning(String message) {
        Log.d("runningThread", "runningThread: " + message);
    }
}
