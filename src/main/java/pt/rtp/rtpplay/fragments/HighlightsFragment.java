/*
 * Shows one highlight category as a grid with a header row, above two horizontal rows of live TV
 * and radio channel tiles. onActivityCreated sets up the shared ImageLoader and starts three
 * AsyncTasks. GetHighlights loads the category's items plus a padding list into remainingItems,
 * then calls renderUi. GetLiveChannelList fills each channel row from lists cached in Utils.
 * renderUi picks a header and grid arrangement from Utils.isMobile, the screen orientation and
 * Utils.menu_opened, and every tile ends in openHighlight or a channel open on the RTPPlay
 * activity. Between onResume and onStop a ThreadListener waits on Utils.notifyMenuChanges and
 * posts to the handler, which re-renders on non-mobile devices.
 */
package pt.rtp.rtpplay.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import pt.rtp.rtpplay.R;
import pt.rtp.rtpplay.RTPPlay;
import pt.rtp.rtpplay.WebViewer;
import pt.rtp.rtpplay.adapters.HighlightsGridViewAdapter;
import pt.rtp.rtpplay.api.Channel;
import pt.rtp.rtpplay.api.Highlight;
import pt.rtp.rtpplay.api.Highlight.HighlightItem;
import pt.rtp.rtpplay.api.Program;
import pt.rtp.rtpplay.scrollviews.HeaderGridView;
import pt.rtp.rtpplay.utils.Advertising;
import pt.rtp.rtpplay.utils.D;
import pt.rtp.rtpplay.utils.Utils;

public class HighlightsFragment extends Fragment {

	final String TAG = "HighlightsFragment";

	/**
	 * Items built from the category's program list, appended after the highlight items to pad the
	 * grid. It is replaced on the background thread in GetHighlights.doInBackground and read on
	 * the main thread once onPostExecute runs.
	 */
	ArrayList<Highlight.HighlightItem> remainingItems;

	Context ctx;
	RTPPlay act;
	ImageLoader imageLoader;
	private View layout;
	private View loadingMain;
	private View loadingTv;
	private View loadingRadio;
	HeaderGridView gridView;
	LinearLayout liveTvList;
	LinearLayout liveRadioList;
	View adView;
	FrameLayout adElementContainer;
	Highlight highlight;
	/**
	 * Index into Utils.highlights that selects this fragment's category.
	 */
	int highlightPosition = 0;
	View firstElementView;
	FrameLayout firstElementContainer;
	View headerView;
	
	
	//Re-renders the UI when the menu changes (non-mobile only)
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the thread that built the fragment, because the no-argument Handler binds to
			// that thread's Looper.
			D.log(TAG, "RENDER UI 3");
			if(!Utils.isMobile)
				renderUi();
		}
	};
	/**
	 * Identifies the one live listener thread. It is volatile because the main thread writes it in
	 * onResume and onStop while the listener thread reads it in its loop.
	 */
	volatile ThreadListener threadListener;

	/**
	 * Reads the category from Utils.highlights at once, so that array must already be filled and
	 * the index must be in range when the fragment is built.
	 */
	public HighlightsFragment(int highlightPosition) {
		super();
		D.log(TAG, "constructor");
		this.highlightPosition = highlightPosition;
		this.highlight = Utils.highlights[highlightPosition];
	}

	@Override
	public void onAttach(Activity activity) {
		D.log(TAG, "onAttach");
		super.onAttach(activity);
		// The host activity must be an RTPPlay, or this cast throws.
		act = (RTPPlay) getActivity();
		ctx = act.getBaseContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		D.log(TAG, "onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		D.log(TAG, "onCreateView");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.highlights_layout, container, false);
		layout = v;
		// Caches the views before onActivityCreated starts the tasks, whose onPreExecute toggles
		// them.
		buildUi();
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		D.log(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		// Each render method calls imageLoader.displayImage, so the loader must be set here before
		// any task reaches renderUi or buildChannelList.
		ImageLoader.getInstance().init(Utils.getImageLoaderConfig(ctx));
		imageLoader = ImageLoader.getInstance();

		// execute runs each task's onPreExecute on the main thread right away, so the loading
		// views appear before any data arrives.
		new GetLiveChannelList("tv").execute();
		new GetLiveChannelList("radio").execute();
		new GetHighlights().execute();
	}

	/**
	 * Only looks up views. Each id must exist in highlights_layout, or the later toggleLoading and
	 * render calls fail on null.
	 */
	private void buildUi() {
		loadingMain = layout.findViewById(R.id.loading_main);
		loadingTv = layout.findViewById(R.id.loading_tv);
		loadingRadio = layout.findViewById(R.id.loading_radio);

		gridView = (HeaderGridView) layout.findViewById(R.id.grid_view);
		liveTvList = (LinearLayout) layout.findViewById(R.id.tv_list);
		liveRadioList = (LinearLayout) layout.findViewById(R.id.radio_list);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		D.log(TAG, "RENDER UI 1");
		// The header layout depends on orientation, so the whole grid is rebuilt after each
		// configuration change.
		renderUi();
	}
	
	@SuppressWarnings("deprecation")
	private void renderUiMobile() {
		// Mobile layout: the first item becomes the header, an ad tile goes into the grid list,
		// and padding items follow until the list is long enough.
		if (highlight != null && highlight.getItems() != null && !highlight.getItems().isEmpty()) {

			final ArrayList<HighlightItem> items = new ArrayList<HighlightItem>();
			// A copy, so removing the first item and inserting the ad leave highlight's own list
			// unchanged for later renders.
			items.addAll(highlight.getItems());
			
			HighlightItem firstItem = items.remove(0);
			
			//Remove first view
			gridView.removeHeaderView(headerView);
			
			// The header view is kept in a field so the next render can remove it, and headers
			// don't pile up across re-renders.
			headerView = renderFirstItemView(firstItem, R.layout.highlight_first_item_layout);
			gridView.addHeaderView(headerView);

			//Insert ad in position 2
			if(items.size() > 1){
				items.add(2, highlight.new HighlightItem(renderAdView()));
			}
			
			if (remainingItems != null) {
				for (HighlightItem item : remainingItems) {
					// Adds padding until the count is even and at least 12, so every row of two is
					// full. Example: 4 items plus the ad make 5; padding adds 7 more and stops at
					// 12. If remainingItems runs out first, the count can stay odd or below 12.
					if (items.size() % 2 == 0 && items.size() >= 12) {
						break;
					}
					items.add(item);
				}
			}
			
			gridView.setAdapter(new HighlightsGridViewAdapter(ctx, items));
			gridView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// The header fills the first row of adapter positions, one per column, so
					// subtracting the column count gives the index into items.
					position -= gridView.getNumColumns(); //header shift
					openHighlight(items.get(position));
				}
			});
		}
	}
	
	private void renderUi() {
		if (highlight != null && highlight.getItems() != null && !highlight.getItems().isEmpty()) {
			
			D.log(TAG, "RENDER UI");
			
			// Mobile has its own method; the branch below handles tablet layouts, keyed on
			// orientation and whether the menu is open.
			if(Utils.isMobile){
				renderUiMobile();
			}
			else{
				
				int colCount = 0;
				D.log(TAG, "HIGH: "+highlight);
				final ArrayList<HighlightItem> items = new ArrayList<HighlightItem>();
				items.addAll(highlight.getItems());
				
				// Stays here as a guard before the first item is taken off the list.
				if(items == null || items.isEmpty()) return;

				
				HighlightItem firstItem = items.remove(0);
				
				//Remove first view
				gridView.removeHeaderView(headerView);
				
				LinearLayout row = new LinearLayout(ctx);
				// Draws a vertical divider between the header's children, for example between the
				// first item and the ad.
				row.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
				row.setDividerDrawable(act.getResources().getDrawable(R.drawable.black_v_divider));
				
				int ori = act.getResources().getConfiguration().orientation;

				//Landscape mode
				if(ori == Configuration.ORIENTATION_LANDSCAPE){
					
					//Show menu opened - 4 columns
					if(Utils.menu_opened){
						// In the code shown, colCount is read only by the padding loop further
						// down, where it decides when a row is complete.
						colCount = 4;
						int colSpan = 3;
						View firstItemView = renderFirstItemView(firstItem, R.layout.highlight_first_item_layout);
						// TableLayout.LayoutParams gives each view the row's full width, and the
						// weights 1 + 3 take the excess back in proportion: the first item keeps
						// three of the four columns and the ad one.
						row.addView(firstItemView, new TableLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
						row.addView(renderAdView(), new TableLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, colSpan));
						headerView = row;
					}
					//Show menu closed - 5 columns
					else{
						// With the menu closed the header holds up to three tiles, so one fewer
						// item is left for the grid.
						colCount = 5;
						View firstItemView = renderFirstItemView(firstItem, R.layout.highlight_first_item_layout);
						row.addView(firstItemView, new TableLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
						// The same way, weights 1 + 2 + 2 leave the first item three of the five
						// columns and the second item and the ad one each. The second item, when
						// there is one, moves into the header, so it leaves the grid list.
						if(!items.isEmpty())
							row.addView(renderSingleItem(items.remove(0)), new TableLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
						row.addView(renderAdView(), new TableLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
						headerView = row;
					}
				}
				
				//Portrait mode
				if(ori == Configuration.ORIENTATION_PORTRAIT){
					
					//Show menu opened - 2 columns
					if(Utils.menu_opened){
						colCount = 2;
						
						// Sizes the description panel to one grid column, less 4 px of spacing for
						// each gap between columns. Example: grid width 800 and 2 columns give
						// 800/2 = 400, minus (2-1)*4 = 396 px.
						int nCol = gridView.getNumColumns();
						int hSpc = 4;
						int totalSpc = (nCol-1)*hSpc;
						
						int w = gridView.getWidth() / nCol;
						w -= totalSpc;
							
						// Uses the _2 layout variant, whose description panel is aligned to the
						// right edge with the width computed above.
						View firstItemView = renderFirstItemView(firstItem, R.layout.highlight_first_item_layout_2);
						LinearLayout v = (LinearLayout) firstItemView.findViewById(R.id.grid_item_desc);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, LayoutParams.MATCH_PARENT);
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						v.setLayoutParams(params);
						row.addView(firstItemView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
						
						headerView = row;
						
						
						//Insert ad in position 1, or last when fewer items are left
						items.add(Math.min(1, items.size()), highlight.new HighlightItem(renderAdView()));
						
					}
					//Show menu closed - 3 columns
					else{
						colCount = 3;
						View firstItemView = renderFirstItemView(firstItem, R.layout.highlight_first_item_layout);
						// In this branch the header holds only the first item, so the ad goes into
						// the grid list instead.
						row.addView(firstItemView, new TableLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
						headerView = row;
						
						//Insert ad in position 2, or last when fewer items are left
						items.add(Math.min(2, items.size()), highlight.new HighlightItem(renderAdView()));
					}
					
				}
			
				D.log(TAG, "HIGH ITEMS: " + highlight.getItems().size());
				D.log(TAG, "ITEMS: " + items.size());
				
				// The header is added before the adapter is set; HeaderGridView may depend on that
				// order.
				gridView.addHeaderView(headerView);
				gridView.setAdapter(new HighlightsGridViewAdapter(ctx, items));
				
				if (remainingItems != null) {
					
					for (HighlightItem item : remainingItems) {
						// Pads to full rows: it stops once the count is a multiple of colCount and
						// at least 9. Example: 3 columns with 7 items add 2 and stop at 9. Without
						// enough padding the last row can be partly filled.
						if (items.size() % colCount == 0 && items.size() >= 9) {
							break;
						}
						items.add(item);
					}
				}
				
				// The adapter and the click listener share the same final items list, so a clicked
				// position indexes exactly what is shown.
				gridView.setAdapter(new HighlightsGridViewAdapter(ctx, items));
				gridView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						position -= gridView.getNumColumns(); //header shift
						openHighlight(items.get(position));
					}
				});
			}
		}
	}
	
	/**
	 * Builds the large header tile. It also stores the view in firstElementView, so that field
	 * always holds the most recently built header tile.
	 */
	private View renderFirstItemView(final HighlightItem item, int rId){
		
		firstElementView = LayoutInflater.from(ctx).inflate(rId, null);

		TextView label = (TextView) firstElementView.findViewById(R.id.grid_item_title_text);
		label.setText(item.getTitle());
		
		TextView desc  = (TextView) firstElementView.findViewById(R.id.grid_item_desc_text);
		desc.setText(item.getDescription());
		
		ImageView symbol = (ImageView) firstElementView.findViewById(R.id.grid_item_symbol);
		
		//for audio symbol
		if (item.getType().equals("audio")) {
			symbol.setImageResource(R.drawable.grid_item_audio_icon);
		}
		//for video symbol
		if (item.getType().equals("video")) {
			symbol.setImageResource(R.drawable.grid_item_video_icon);
		}
		
		ImageView img = (ImageView) firstElementView.findViewById(R.id.grid_item_image);
		String src = item.getImageUrl();
		img.setTag(src);
		imageLoader.displayImage(src, img, Utils.getImageLoaderOptions());

		firstElementView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openHighlight(item);
			}
		});
		
		return firstElementView;
	}
	
	/**
	 * Used only for the second header tile in landscape with the menu closed. It always shows the
	 * video icon, whatever the item type, and hides the date.
	 */
	private View renderSingleItem(final HighlightItem item){
		View itemView = LayoutInflater.from(ctx).inflate(R.layout.details_grid_item_layout, null);

		TextView label = (TextView) itemView.findViewById(R.id.grid_item_title_text);
		label.setText(item.getTitle());
		
		//for video symbol
		ImageView symbol = ((ImageView) itemView.findViewById(R.id.grid_item_symbol));
		symbol.setImageResource(R.drawable.grid_item_video_icon);

		//for thumbnail image
		ImageView img = (ImageView) itemView.findViewById(R.id.grid_item_image);
		String src = item.getImageUrl();
		img.setTag(src);
		imageLoader.displayImage(src, img, Utils.getImageLoaderOptions());
		
		TextView desc  = (TextView) itemView.findViewById(R.id.grid_item_desc_text);
		desc.setText(item.getDescription());

		//hide date
		TextView date  = (TextView) itemView.findViewById(R.id.grid_item_date_text);
		date.setVisibility(View.GONE);
		
		itemView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openHighlight(item);
			}
		});
		
		return itemView;
	}
	
	
	private View renderAdView(){
		// Each call inflates a new ad tile and overwrites adView, so the field holds only the
		// latest one; a render can create two, one for the header and one for the grid.
		adView = LayoutInflater.from(ctx).inflate(R.layout.details_grid_ad_item_layout, null);

		if(Utils.isMobile){
		}
		
		// The ad request carries a per-category page string built from the highlight's pub key,
		// together with a fixed size and ad unit path.
		String s = "app_play.rtp.pt/android/destaques/" + highlight.getPubKey();
		final Advertising ad = new Advertising("245x250", "/4203309/App_Play_Banner_RTP", s);

		//for ad image
		ImageView adImg = (ImageView) adView.findViewById(R.id.adImage);
		String adSrc = ad.getFileUrl();
		adImg.setTag(adSrc);
		adImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// The click URL goes to WebViewer under the extra key WEBVIEWER_URL.
				bundle.putString("WEBVIEWER_URL", ad.getClickUrl());
				Intent intent = new Intent(act.getApplicationContext(), WebViewer.class);
				intent.putExtras(bundle);
				act.startActivity(intent);
			}
		});
		
		imageLoader.displayImage(adSrc, adImg, Utils.getImageLoaderOptions());
		
		return adView;
	}
	
	/**
	 * Routes by type. Live types open a channel on the TV or radio tab when a channel id is
	 * present. Any other type opens an episode when both episode and program ids are present,
	 * otherwise the program when only the program id is present. If the type fails
	 * Utils.notEmptyString, or the needed ids are missing, nothing happens.
	 */
	public void openHighlight(HighlightItem item) {
		String type = item.getType();
		if (Utils.notEmptyString(type)) {
			if (type.equals("live-tv")) {
				if (Utils.notEmptyString(item.getChannelId())) {
					Channel ch = new Channel(item.getChannelId());
					// true here marks an open from a highlight item; channel tiles in
					// buildChannelList pass false.
					act.openChannelFromHighlight(ch, Utils.TV_TAB, true);
				}
			} else if (type.equals("live-radio")) {
				if (Utils.notEmptyString(item.getChannelId())) {
					Channel ch = new Channel(item.getChannelId());
					act.openChannelFromHighlight(ch, Utils.RADIO_TAB, true);
				}				
			} else {
				if (Utils.notEmptyString(item.getEpisodeId()) && Utils.notEmptyString(item.getProgramId())) {
					((RTPPlay) getActivity()).openEpisodeFromHighlight(item.getProgramId(), item.getEpisodeId(), type);
				} else if(Utils.notEmptyString(item.getProgramId())){
					((RTPPlay) getActivity()).openProgFromHighlight(item.getProgramId(), type);
				}
			}
		}
	}

	public class GetHighlights extends AsyncTask<Void, Void, ArrayList<Highlight.HighlightItem>> {

		@Override
		protected void onPreExecute() {
			toggleLoading(loadingMain, gridView);
			super.onPreExecute();
		}

		@Override
		protected ArrayList<HighlightItem> doInBackground(Void... params) {
			// Runs on a background thread. The highlight items come from the category key, and the
			// key also picks which extra list pads the grid.
			ArrayList<HighlightItem> highlights = Utils.connector.getHighlights(highlight.getKey());
			ArrayList<Program> list = new ArrayList<Program>();
			try {
				if (highlight.getKey().equals("general")) {
					list = Utils.connector.getVideoRecents(null);
				} else if (highlight.getKey().equals("info")) {
					// The info, fiction and humor branches differ only in the second argument, and
					// zigzag passes its value as the first argument instead.
					list = Utils.connector.getPrograms(null, "1", "desc", null, "tvlinear", true, 0, "video");
				} else if (highlight.getKey().equals("fiction")) {
					list = Utils.connector.getPrograms(null, "9", "desc", null, "tvlinear", true, 0, "video");
				} else if (highlight.getKey().equals("humor")) {
					list = Utils.connector.getPrograms(null, "10", "desc", null, "tvlinear", true, 0, "video");
				} else if (highlight.getKey().equals("zigzag")) {
					list = Utils.connector.getPrograms("1036", null, "desc", null, "tvlinear", true, 0, "video");
				}
			} catch (Exception e) {}
			// Any exception above, or a key not listed, leaves list empty, so remainingItems ends
			// up empty and the grid gets no padding.
			remainingItems = new ArrayList<HighlightItem>();
			for (Program prog : list) {
				remainingItems.add(highlight.new HighlightItem(prog));
			}
			return highlights;
		}

		@Override
		protected void onPostExecute(ArrayList<Highlight.HighlightItem> result) {
			// Stores the items before renderUi, which reads them from highlight. A null or empty
			// result leaves renderUi doing nothing, but the grid is still shown.
			highlight.setItems(result);
			D.log(TAG, "RENDER UI 2");
			renderUi();
			toggleLoading(gridView, loadingMain);
			super.onPostExecute(result);
		}
	}

	public class GetLiveChannelList extends AsyncTask<Void, Void, ArrayList<Channel>> {

		/**
		 * "tv" selects the TV branches; any other value is treated as radio.
		 */
		String type = "tv";

		public GetLiveChannelList(String type) {
			super();
			this.type = type;
		}

		@Override
		protected void onPreExecute() {
			D.log(TAG, "PRE:" + type);
			if(type.equals("tv")){
				toggleLoading(loadingTv, liveTvList);
			}else{
				toggleLoading(loadingRadio, liveRadioList);
			}
			super.onPreExecute();
		}

		@Override
		protected ArrayList<Channel> doInBackground(Void... arg0) {
			ArrayList<Channel> res = null;
			try {
				if(type.equals("tv")){
					// Channel lists are cached in static Utils fields, so the network is called
					// only while a field is still null.
					if (Utils.submenu_live_tv_channels == null) {
						Utils.submenu_live_tv_channels = Utils.connector.getTVLiveChannels();
					}
					res = Utils.submenu_live_tv_channels;
				}
				else{
					if (Utils.submenu_live_radio_channels == null) {
						Utils.submenu_live_radio_channels = Utils.connector.getRadioLiveChannels();
					}
					res = Utils.submenu_live_radio_channels;
				}
			} catch (Exception e) {
				D.log(TAG, e);
				// On failure the static field stays null, so a later run tries again; the empty
				// list returned here is not what onPostExecute uses.
				res = new ArrayList<Channel>();
			}
			return res;
		}

		@Override
		protected void onPostExecute(ArrayList<Channel> result) {
			D.log(TAG, "POST:" + type);
			if(type.equals("tv")){
				toggleLoading(liveTvList, loadingTv);
				// Builds from the Utils field rather than from result, so after a failure that
				// field is null and buildChannelList leaves the row unchanged.
				buildChannelList(Utils.TV_TAB, liveTvList, Utils.submenu_live_tv_channels);
			}else{
				toggleLoading(liveRadioList, loadingRadio);
				buildChannelList(Utils.RADIO_TAB, liveRadioList, Utils.submenu_live_radio_channels);
			}
			super.onPostExecute(result);
		}
	}

	private void buildChannelList(final int type, final LinearLayout listView, final ArrayList<Channel> channelsList) {

		if (channelsList != null) {
			// Clears the row first, so running this again does not add duplicate channel tiles.
			listView.removeAllViews();

			int w;
			if(Utils.isMobile){
				w = Utils.dpToPx(ctx, 85);
			}
			else{
				w = Utils.dpToPx(ctx, 140);
			}
			int h = LinearLayout.LayoutParams.MATCH_PARENT;

			// A single LayoutParams object is shared by every tile: 85 dp wide on mobile and 140
			// dp otherwise, full height, with a right margin of 4 dp or 2 dp.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h);
			if(Utils.isMobile){
				layoutParams.setMargins(0, 0, Utils.dpToPx(ctx, 4), 0);
			}
			else{
				layoutParams.setMargins(0, 0, Utils.dpToPx(ctx, 2), 0);
			}
			
			for (final Channel channel : channelsList) {
				View itemView = LayoutInflater.from(ctx).inflate(R.layout.highlight_channel, null);

				//for thumbnail image
				ImageView imageView = (ImageView) itemView.findViewById(R.id.related_item_img);
				String src = channel.getImageUrl();
				imageView.setTag(src);
				imageLoader.displayImage(src, imageView, Utils.getImageLoaderOptions());

				listView.addView(itemView, layoutParams);

				itemView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						act.openChannelFromHighlight(channel, type, false);
					}
				});
			}
		}
	}

	void toggleLoading(View toShow, View toHide) {
		// Both views must be non-null, so buildUi has to run first.
		toShow.setVisibility(View.VISIBLE);
		toHide.setVisibility(View.GONE);
	}
	
	@Override
	public void onResume() {
		// A new listener each time the fragment resumes; onStop retires the previous one by
		// clearing the field.
		threadListener = new ThreadListener(handler);
		threadListener.start();
		
		super.onResume();
	}

	@Override
	public void onStop() {
		// Clearing the field ends the loop; the interrupt wakes the thread at once, and it leaves
		// without sending a message.
		Thread listener = threadListener;
		threadListener = null;
		if (listener != null)
			listener.interrupt();
		super.onStop();
	}
	
	//Waits for menu change notifications and forwards them to the handler
	public class ThreadListener extends Thread {
		/**
		 * Handler that receives one empty message per menu change notification.
		 */
		Handler mHandler;
		
		public ThreadListener(Handler h) {
			mHandler = h;
		}

		@Override
		public void run() {
			// The loop runs only while this thread is still the one stored in threadListener, so a
			// listener replaced or cleared by onStop ends after its next wake-up.
			Thread thread = Thread.currentThread();

			while (thread == threadListener) {
				// Object.wait must be called while holding the monitor of the object waited on,
				// hence the synchronized block.
				synchronized (Utils.notifyMenuChanges) {
					try {
						// Blocks until Utils.notifyMenuChanges is notified or onStop interrupts it.
						Utils.notifyMenuChanges.wait();
					} catch (InterruptedException e) {
						// The interrupt from onStop lands here and is only logged. The identity
						// check below then keeps the thread from sending anything, and the loop
						// exits.
						e.printStackTrace();
					}
				}
				// A listener that is no longer the current one sends nothing.
				if (thread == threadListener) {
					Message msg = mHandler.obtainMessage();
					mHandler.sendMessage(msg);
				}
			}
		}
	}

}
