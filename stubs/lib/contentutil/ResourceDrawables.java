// Stand-in for androidx ContextCompat under the name contentutil.ResourceDrawables:
// checkSelfPermission, forwarding to l.b_2.
package contentutil;

import android.content.Context;

public class ResourceDrawables {

    public static int checkSelfPermission(Context context, String permission) {
        return l.b_2.a(context, permission);
    }
}
