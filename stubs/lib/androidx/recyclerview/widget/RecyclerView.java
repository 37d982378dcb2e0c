// Stand-in for androidx RecyclerView: a vertical LinearLayout that, whenever its adapter is set or
// notified (notifyDataSetChanged()), drops its rows and builds one real row per item: a holder
// from the adapter's onCreateViewHolder(..) for the item's view type, bound with onBindViewHolder(..),
// each row offset by the gaps its item decorations ask for. It does not scroll by itself.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends LinearLayout {

    private Adapter adapter;
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final State state = new State();

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.views.remove(this);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.views.add(this);
        }
        fill();
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        setWillNotDraw(false);
        fill();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ItemDecoration decoration : decorations) {
            decoration.onDraw(canvas, this, state);
        }
    }

    @SuppressWarnings("unchecked")
    private void fill() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        int count = adapter.getItemCount();
        for (int position = 0; position < count; position++) {
            ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(position));
            adapter.onBindViewHolder(holder, position);
            View row = holder.itemView;
            // Rows inflated against this view carry LinearLayout params already.
            ViewGroup.LayoutParams params = row.getLayoutParams();
            LinearLayout.LayoutParams rowParams = params instanceof LinearLayout.LayoutParams
                    ? (LinearLayout.LayoutParams) params
                    : params != null ? generateLayoutParams(params)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            Rect gap = new Rect();
            for (ItemDecoration decoration : decorations) {
                Rect offsets = new Rect();
                decoration.getItemOffsets(offsets, row, this, state);
                gap.left += offsets.left;
                gap.top += offsets.top;
                gap.right += offsets.right;
                gap.bottom += offsets.bottom;
            }
            rowParams.setMargins(rowParams.leftMargin + gap.left, rowParams.topMargin + gap.top,
                    rowParams.rightMargin + gap.right, rowParams.bottomMargin + gap.bottom);
            addView(row, rowParams);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> views = new ArrayList<>();

        public Adapter() {
        }

        public abstract int getItemCount();

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            for (RecyclerView view : new ArrayList<>(views)) {
                view.fill();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    // Rows are always laid out in one vertical column.
    public abstract static class LayoutManager {
    }

    public abstract static class ItemDecoration {

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }

        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }
    }

    public static class State {
    }
}
