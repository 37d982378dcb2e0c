// Stand-in for androidx ContextCompat under the name util.ResourceDrawables: getDrawable(Context, int).
package util;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ResourceDrawables {

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
