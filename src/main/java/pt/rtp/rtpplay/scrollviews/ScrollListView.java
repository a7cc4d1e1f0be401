package pt.rtp.rtpplay.scrollviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView (headers wrapped the standard way, in a HeaderViewListAdapter) that tells an
 * OnBottomReachedListener when it has been scrolled to its last item.
 */
public class ScrollListView extends ListView {

	/**
	 * Called when the last item of the list is in view: once per item count, and again on each
	 * new touch scroll that starts at the bottom (so a failed page can be asked for again).
	 */
	public interface OnBottomReachedListener {
		void onBottomReached();
	}

	private OnBottomReachedListener bottomListener;
	private final BottomWatcher watcher = new BottomWatcher() {
		@Override
		boolean ready() {
			// A list with only header and footer rows has nothing to reach, so it never reports a
			// bottom.
			return bottomListener != null && getCount() - getHeaderViewsCount() - getFooterViewsCount() > 0;
		}

		@Override
		void onBottomReached() {
			bottomListener.onBottomReached();
		}
	};

	public ScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The watcher is this list's own scroll listener. Setting another OnScrollListener
		// replaces it and the bottom is no longer reported.
		setOnScrollListener(watcher);
	}

	public void setOnBottomReachedListener(OnBottomReachedListener listener) {
		bottomListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// -1 matches no item count, so a new adapter reports its bottom even when it has as many
		// rows as the old one.
		watcher.bottomCount = -1;
		super.setAdapter(adapter);
	}
}
