/*
 * Stand-in for the third-party TouchListView widget, which no package registry serves: a small
 * working replacement written from the app's calls. A ListView whose rows can be dragged by their
 * grabber view (the TouchListView_grabber attribute) and dropped on another row; on release the
 * DropListener is told drop(from, to), to being the row's final index. Other touches pass through
 * to the rows, and row heights are left as they are.
 */
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import br.com.tornebex.mirae.R;

public class TouchListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private int grabberId;
    private DropListener dropListener;
    private int dragFrom = INVALID_POSITION;

    public TouchListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView, 0, 0);
        grabberId = a.getResourceId(R.styleable.TouchListView_grabber, -1);
        a.recycle();
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (position != INVALID_POSITION && isOnGrabber(position, ev)) {
                dragFrom = position;
                return true;
            }
            dragFrom = INVALID_POSITION;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom == INVALID_POSITION)
            return super.onTouchEvent(ev);

        int action = ev.getAction();
        if (action == MotionEvent.ACTION_UP) {
            int to = dropPosition((int) ev.getX(), (int) ev.getY());
            int from = dragFrom;
            dragFrom = INVALID_POSITION;
            if (dropListener != null && to != from)
                dropListener.drop(from, to);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            dragFrom = INVALID_POSITION;
        }
        return true;
    }

    private boolean isOnGrabber(int position, MotionEvent ev) {
        View row = getChildAt(position - getFirstVisiblePosition());
        View grabber = row == null ? null : row.findViewById(grabberId);
        if (grabber == null || grabber.getVisibility() != VISIBLE)
            return false;
        Rect bounds = new Rect();
        grabber.getHitRect(bounds);
        // The grabber's rectangle in this list's coordinates, through its parents up to the row.
        for (View parent = (View) grabber.getParent(); parent != row; parent = (View) parent.getParent())
            bounds.offset(parent.getLeft(), parent.getTop());
        bounds.offset(row.getLeft(), row.getTop());
        return bounds.contains((int) ev.getX(), (int) ev.getY());
    }

    /**
     * The row under the release point; above the first row it is 0, below the last the last one.
     */
    private int dropPosition(int x, int y) {
        int position = pointToPosition(x, y);
        if (position != INVALID_POSITION)
            return position;
        if (getChildCount() > 0 && y < getChildAt(0).getTop())
            return getFirstVisiblePosition();
        return getCount() - 1;
    }
}
