/*
 * Keeps a second ListView scrolled in step with the list this listener is attached to. On each
 * scroll callback it estimates both lists' pixel offsets and scrolls the synced list by the
 * difference.
 */
package br.com.tornebex.widget;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

@TargetApi(Build.VERSION_CODES.FROYO)
public class SyncedOnScrollListener implements AbsListView.OnScrollListener {

    private ListView syncedView;

    /**
     * Trick to listView have the same scroll postion
     *
     * @param syncedView List that sync with the current List
     */
    public SyncedOnScrollListener(ListView syncedView) {
        if (syncedView == null) {
            throw new IllegalArgumentException("syncedView is null");
        }

        this.syncedView = syncedView;
    }

    /**
     * Assumes every row is as tall as the first visible one. For example, first visible position
     * 3, 50 px rows and a top of -10 give 3*50 + 3 + 10 = 163. Returns 0 when no child is laid
     * out.
     */
    private static int getTrueScrollY(AbsListView absListView) {
        int scrollY = 0;
        View subview = absListView.getChildAt(0);
        if (subview != null) {
            int firstVisibleItem = absListView.getFirstVisiblePosition();
            scrollY = (firstVisibleItem * subview.getHeight()) + firstVisibleItem - subview.getTop();
        }
        return scrollY;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Skips the callback when the scrolled list has no rows laid out.
        View subview = view.getChildAt(0);
        if (subview != null) {
            int myScrollY = getTrueScrollY(view);
            int tgtScrollY = getTrueScrollY(this.syncedView);

            int deltaY = myScrollY - tgtScrollY;

            if (deltaY != 0) {
                // A positive delta means this list is further down, so the synced list scrolls
                // down by that many pixels, with no animation time.
                this.syncedView.smoothScrollBy(deltaY, 0);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

}
