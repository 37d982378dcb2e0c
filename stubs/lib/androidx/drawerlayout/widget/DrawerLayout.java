// Stand-in for androidx DrawerLayout: a FrameLayout whose child laid out at the start (left) edge
// is the drawer. The drawer starts hidden; a drag from the left edge or setOpen(true) (the drawer
// toggle's) opens it, a touch beside it, setOpen(false) or closeDrawers() closes it. Listeners
// added with addDrawerListener get onDrawerOpened(View) when it opens and onDrawerClosed(View)
// when it closes.
package androidx.drawerlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class DrawerLayout extends FrameLayout {

    public interface DrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    private final List<DrawerListener> listeners = new ArrayList<>();
    private final float edgeWidth;
    private final int touchSlop;
    private boolean open;
    private float downX;
    private boolean fromEdge;
    private boolean outsideDrawer;

    public DrawerLayout(Context context) {
        this(context, null);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        edgeWidth = 20 * context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addDrawerListener(DrawerListener listener) {
        listeners.add(listener);
    }

    public void closeDrawers() {
        if (open) {
            setOpen(false);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View drawer = drawer();
        if (drawer != null) {
            drawer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (drawer() == null) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return outsideDrawer;
            case MotionEvent.ACTION_MOVE:
                return dragOpens(ev);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (drawer() == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return fromEdge || outsideDrawer;
            case MotionEvent.ACTION_MOVE:
                dragOpens(ev);
                return true;
            case MotionEvent.ACTION_UP:
                if (outsideDrawer && open && !onDrawer(ev)) {
                    setOpen(false);
                }
                fromEdge = false;
                outsideDrawer = false;
                return true;
            default:
                fromEdge = false;
                outsideDrawer = false;
                return true;
        }
    }

    private void startGesture(MotionEvent ev) {
        downX = ev.getX();
        fromEdge = !open && downX <= edgeWidth;
        outsideDrawer = open && !onDrawer(ev);
    }

    private boolean dragOpens(MotionEvent ev) {
        if (fromEdge && ev.getX() - downX > touchSlop) {
            fromEdge = false;
            setOpen(true);
            return true;
        }
        return false;
    }

    private boolean onDrawer(MotionEvent ev) {
        View drawer = drawer();
        return ev.getX() >= drawer.getLeft() && ev.getX() < drawer.getRight()
                && ev.getY() >= drawer.getTop() && ev.getY() < drawer.getBottom();
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        View drawer = drawer();
        this.open = open;
        drawer.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
        for (DrawerListener listener : new ArrayList<>(listeners)) {
            if (open) {
                listener.onDrawerOpened(drawer);
            } else {
                listener.onDrawerClosed(drawer);
            }
        }
    }

    // The drawer is the child whose layout_gravity puts it at the left (start) edge.
    private View drawer() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int gravity = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity;
            if (gravity != FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY
                    && (Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
                return child;
            }
        }
        return null;
    }
}
