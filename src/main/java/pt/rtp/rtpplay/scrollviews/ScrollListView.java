package pt.rtp.rtpplay.scrollviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import pt.rtp.rtpplay.utils.D;

/**
 * A ListView (headers wrapped the standard way, in a HeaderViewListAdapter) that tells an
 * OnBottomReachedListener when it has been scrolled to its last item.
 */
public class ScrollListView extends ListView {

	private static final String TAG = "ScrollListView";

	/**
	 * Called when the last item of the list is in view: once per item count, and again on each
	 * new touch scroll that starts at the bottom (so a failed page can be asked for again).
	 */
	public interface OnBottomReachedListener {
		void onBottomReached();
	}

	private OnBottomReachedListener bottomListener;
	// Item count at which the listener was last called, -1 when it may be called again
	private int bottomCount = -1;

	public ScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					bottomCount = -1;
					checkBottom(getFirstVisiblePosition(), getChildCount(), getCount());
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				checkBottom(firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
	}

	public void setOnBottomReachedListener(OnBottomReachedListener listener) {
		bottomListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		bottomCount = -1;
		super.setAdapter(adapter);
	}

	private void checkBottom(int first, int visible, int total) {
		if (bottomListener == null || total == bottomCount) return;
		// A list holding only its headers and footers has no bottom to reach yet
		if (total - getHeaderViewsCount() - getFooterViewsCount() > 0 && visible > 0 && first + visible >= total) {
			bottomCount = total;
			D.log(TAG, "onBottomReached: " + total);
			bottomListener.onBottomReached();
		}
	}
}
