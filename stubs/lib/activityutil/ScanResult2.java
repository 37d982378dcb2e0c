// Stand-in for androidx ActivityCompat under the name activityutil.ScanResult2: requestPermissions.
package activityutil;

import android.app.Activity;

public class ScanResult2 {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
