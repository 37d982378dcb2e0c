// Stand-in for androidx ContextCompat under its obfuscated name l.b_2: a(Context, String) =
// checkSelfPermission. compat. and contentutil.ResourceDrawables forward here.
package l;

import android.content.Context;

public class b_2 {

    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
