package pt.rtp.rtpplay.scrollviews;

import android.widget.AbsListView;

import pt.rtp.rtpplay.utils.D;

/**
 * Watches the scrolling of HeaderGridView and ScrollListView and calls onBottomReached when the
 * last item is in view: once per item count, and again on each new touch scroll that starts at
 * the bottom (so a failed page can be asked for again).
 */
abstract class BottomWatcher implements AbsListView.OnScrollListener {

	private static final String TAG = "BottomWatcher";

	// Item count at which onBottomReached was last called, -1 when it may be called again
	int bottomCount = -1;

	/**
	 * False while nobody listens, or while the view holds only its headers and footers (no
	 * bottom to reach yet).
	 */
	abstract boolean ready();

	abstract void onBottomReached();

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
			bottomCount = -1;
			// Rechecks at once with bottomCount cleared, so a touch scroll that starts at the
			// bottom reports it again for the same count.
			onScroll(view, view.getFirstVisiblePosition(), view.getChildCount(), view.getCount());
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: with 20 items, first visible 14 and 6 visible, 14 + 6 >= 20, so it is reported
		// and bottomCount becomes 20. visibleItemCount > 0 skips calls made while nothing is laid
		// out.
		if (totalItemCount != bottomCount && ready() && visibleItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			bottomCount = totalItemCount;
			D.log(TAG, "onBottomReached: " + totalItemCount);
			onBottomReached();
		}
	}
}
