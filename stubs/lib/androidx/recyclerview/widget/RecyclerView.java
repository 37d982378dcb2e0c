// Stand-in for androidx RecyclerView: a vertical LinearLayout that, whenever its adapter is set or
// notified (g() / notifyDataSetChanged()), drops its rows and builds one real row per item: a holder
// from the adapter's k(..) (onCreateViewHolder) for the item's view type, bound with i(..)
// (onBindViewHolder), each row offset by the gaps its item decorations ask for. It does not scroll
// by itself. Both spellings of the nested classes are here: g_2 = Adapter, a0_2 = ViewHolder,
// o_2 = LayoutManager; the real-name classes extend the obfuscated ones and only forward.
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

    private g_2 adapter;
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

    public void setLayoutManager(o_2 layoutManager) {
    }

    public void setAdapter(g_2 adapter) {
        if (this.adapter != null) {
            this.adapter.views.remove(this);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.views.add(this);
        }
        fill();
    }

    // h = addItemDecoration
    public void h(ItemDecoration decoration) {
        decorations.add(decoration);
        setWillNotDraw(false);
        fill();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ItemDecoration decoration : decorations) {
            decoration.i(canvas, this, state);
        }
    }

    @SuppressWarnings("unchecked")
    private void fill() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        int count = adapter.c();
        for (int position = 0; position < count; position++) {
            a0_2 holder = adapter.k(this, adapter.getItemViewType(position));
            adapter.i(holder, position);
            View row = holder.a;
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

    // Adapter (obfuscated g_2): c = getItemCount, i = onBindViewHolder, k = onCreateViewHolder,
    // g = notifyDataSetChanged.
    public abstract static class g_2<VH extends a0_2> {
        final List<RecyclerView> views = new ArrayList<>();

        protected g_2() {
        }

        public abstract int c();

        public abstract void i(VH holder, int position);

        public abstract VH k(ViewGroup parent, int viewType);

        public int getItemViewType(int position) {
            return 0;
        }

        public final void g() {
            for (RecyclerView view : new ArrayList<>(views)) {
                view.fill();
            }
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> extends g_2<VH> {

        public Adapter() {
        }

        public abstract int getItemCount();

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        @Override
        public int c() {
            return getItemCount();
        }

        @Override
        public void i(VH holder, int position) {
            onBindViewHolder(holder, position);
        }

        @Override
        public VH k(ViewGroup parent, int viewType) {
            return onCreateViewHolder(parent, viewType);
        }

        public final void notifyDataSetChanged() {
            g();
        }
    }

    // ViewHolder (obfuscated a0_2): the field a is the row view.
    public abstract static class a0_2 {
        public final View a;

        public a0_2(View itemView) {
            a = itemView;
        }
    }

    public abstract static class ViewHolder extends a0_2 {
        public final View itemView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }

    // LayoutManager (obfuscated o_2): rows are always laid out in one vertical column.
    public abstract static class o_2 {
    }

    public abstract static class LayoutManager extends o_2 {
    }

    public abstract static class ItemDecoration {

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }

        // i = onDraw
        public void i(Canvas c, RecyclerView parent, State state) {
        }
    }

    public static class State {
    }
}
