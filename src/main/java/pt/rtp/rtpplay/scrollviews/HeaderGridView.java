package pt.rtp.rtpplay.scrollviews;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView whose header views each take a whole row. The adapter given to setAdapter is wrapped
 * in a HeaderViewGridAdapter (what getAdapter returns) in which every header counts as
 * getNumColumns() positions: the header in the first, invisible fillers of the header's height in
 * the others. So the first item of the wrapped adapter is at headers * getNumColumns().
 * It also tells an OnBottomReachedListener when the grid has been scrolled to its last item.
 */
public class HeaderGridView extends GridView {

	/**
	 * Called when the last item of the grid is in view: once per item count, and again on each
	 * new touch scroll that starts at the bottom (so a failed page can be asked for again).
	 */
	public interface OnBottomReachedListener {
		void onBottomReached();
	}

	private static class Header {
		View view;
		HeaderFrame frame;
		Object data;
		boolean isSelectable;
	}

	private ArrayList<Header> headers = new ArrayList<Header>();
	private OnBottomReachedListener bottomListener;
	private final BottomWatcher watcher = new BottomWatcher() {
		@Override
		boolean ready() {
			// getAdapter is always the wrapper, as setAdapter wraps every adapter. Only the
			// wrapped items count, so a grid holding headers alone is not at its bottom.
			return bottomListener != null && getAdapter() != null && ((HeaderViewGridAdapter) getAdapter()).adapter.getCount() > 0;
		}

		@Override
		void onBottomReached() {
			bottomListener.onBottomReached();
		}
	};

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Another setOnScrollListener call would replace the watcher and stop the bottom calls.
		setOnScrollListener(watcher);
	}

	/**
	 * Adds a header that is not an item: the grids' item listeners count items from after the
	 * header row, and the header views handle their own clicks.
	 */
	public void addHeaderView(View v) {
		addHeaderView(v, null, false);
	}

	/**
	 * Adds a header row. The view goes into a FrameLayout as wide as the grid, so its
	 * FrameLayout.LayoutParams (gravity, margins) are kept. Can be called after setAdapter.
	 */
	public void addHeaderView(View v, Object data, boolean isSelectable) {
		Header header = new Header();
		header.view = v;
		header.frame = new HeaderFrame(getContext());
		// v must not have a parent yet, or addView throws IllegalStateException.
		header.frame.addView(v);
		header.data = data;
		header.isSelectable = isSelectable;
		headers.add(header);
		// Before setAdapter there is nothing to notify; the wrapper made later reads the header
		// list as it is then.
		notifyHeadersChanged();
	}

	/** Removes the header holding v; does nothing for null or a view that is not a header. */
	public void removeHeaderView(View v) {
		for (int i = 0; i < headers.size(); i++) {
			Header header = headers.get(i);
			// Compared by identity.
			if (header.view == v) {
				// Detached from its frame, so v can be added again.
				header.frame.removeView(v);
				headers.remove(i);
				notifyHeadersChanged();
				return;
			}
		}
	}

	public void setOnBottomReachedListener(OnBottomReachedListener listener) {
		bottomListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Without this reset, a new adapter whose item count equals the last reported bottom would
		// never be reported.
		watcher.bottomCount = -1;
		// Wrapped anew each time, so getAdapter never returns the adapter given here.
		super.setAdapter(adapter == null ? null : new HeaderViewGridAdapter(adapter));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The column count is known only now; the header rows follow it
		if (getAdapter() != null) {
			((HeaderViewGridAdapter) getAdapter()).setNumColumns(getNumColumns());
		}
	}

	private void notifyHeadersChanged() {
		if (getAdapter() != null) {
			((HeaderViewGridAdapter) getAdapter()).notifyDataSetChanged();
		}
	}

	/** Holds a header; measured as wide as the grid, not as one column. */
	private class HeaderFrame extends FrameLayout {
		HeaderFrame(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// max(0, …) keeps the spec valid before the grid has a width, or when the padding
			// exceeds it. Example: a 1080 px grid with 16 px padding on each side gives 1048.
			int width = Math.max(0, HeaderGridView.this.getMeasuredWidth()
					- HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight());
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
		}
	}

	/**
	 * Fills the rest of a header row. It is as tall as its header (measured just before it in
	 * the same row), so the next row starts below the header.
	 */
	private static class Filler extends View {
		private final View frame;

		Filler(Context context, View frame) {
			super(context);
			this.frame = frame;
			// Invisible views still take their space in the row.
			setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Relies on the header frame of its row being measured first. Its own width is
			// whatever the grid gives a column.
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), frame.getMeasuredHeight());
		}
	}

	/**
	 * The adapter the grid works with: getNumColumns() positions per header, then the wrapped
	 * adapter's items. Observers registered here also see the wrapped adapter's changes.
	 */
	public class HeaderViewGridAdapter extends BaseAdapter {
		private final ListAdapter adapter;
		private int numColumns;

		HeaderViewGridAdapter(ListAdapter adapter) {
			this.adapter = adapter;
			// getNumColumns can be below 1 before the first measure. Keeping at least 1 stops the
			// position arithmetic from dividing by zero.
			numColumns = Math.max(1, getNumColumns());
		}

		void setNumColumns(int n) {
			// Counts of 0 or below are ignored. A change re-lays out the header rows.
			if (n > 0 && n != numColumns) {
				numColumns = n;
				notifyDataSetChanged();
			}
		}

		private int headerPositions() {
			// Example: 2 headers in 3 columns take positions 0 to 5, and the wrapped adapter's
			// item 0 is at 6.
			return headers.size() * numColumns;
		}

		@Override
		public int getCount() {
			return headerPositions() + adapter.getCount();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return headers.isEmpty() && adapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			if (position < headerPositions()) {
				// Only the header's own position, the first column, can be enabled; fillers never
				// are.
				return position % numColumns == 0 && headers.get(position / numColumns).isSelectable;
			}
			return adapter.isEnabled(position - headerPositions());
		}

		@Override
		public Object getItem(int position) {
			if (position < headerPositions()) {
				// Fillers have no item, so they give null.
				return position % numColumns == 0 ? headers.get(position / numColumns).data : null;
			}
			return adapter.getItem(position - headerPositions());
		}

		@Override
		public long getItemId(int position) {
			// Gives -1 for headers and fillers alike.
			if (position < headerPositions()) return -1;
			return adapter.getItemId(position - headerPositions());
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			// Headers and fillers are never handed to the wrapped adapter as convert views
			if (position < headerPositions()) return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
			return adapter.getItemViewType(position - headerPositions());
		}

		@Override
		public int getViewTypeCount() {
			// Headers use ITEM_VIEW_TYPE_HEADER_OR_FOOTER, which is outside this count, so their
			// views are not recycled.
			return adapter.getViewTypeCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < headerPositions()) {
				HeaderFrame frame = headers.get(position / numColumns).frame;
				// The same frame is returned every time, so the header view keeps its state
				// between layouts.
				if (position % numColumns == 0) return frame;
				// A new Filler is made per call, since fillers are never recycled.
				return new Filler(parent.getContext(), frame);
			}
			return adapter.getView(position - headerPositions(), convertView, parent);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			super.registerDataSetObserver(observer);
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			super.unregisterDataSetObserver(observer);
			adapter.unregisterDataSetObserver(observer);
		}
	}
}
