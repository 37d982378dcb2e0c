// Stand-in for androidx LinearLayoutManager: the vertical list layout, which the RecyclerView
// stand-in always uses.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }
}
