/*
 * Shows a scrollable grid of either programs or one program's episodes, loaded page by page from
 * Utils.connector on background AsyncTasks. The lifecycle callbacks build the views and then pick
 * one loader: a search, a program listing, or the episodes of selectedProgram. Reaching the bottom
 * of the grid bumps pageNum and reruns the same loader with loadingMore set, so its results are
 * appended instead of replacing the adapter. On each page, placeholder items built with a true
 * flag are inserted every Utils.interval positions, and lastAdPosition carries that spacing across
 * pages. Taps either play an episode through the activity or ask the activity to open a deeper
 * grid for the tapped program.
 */
package pt.rtp.rtpplay.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import pt.rtp.rtpplay.R;
import pt.rtp.rtpplay.RTPPlay;
import pt.rtp.rtpplay.adapters.EpisodesGridViewAdapter;
import pt.rtp.rtpplay.adapters.ProgramsGridViewAdapter;
import pt.rtp.rtpplay.api.Category;
import pt.rtp.rtpplay.api.Channel;
import pt.rtp.rtpplay.api.Episode;
import pt.rtp.rtpplay.api.Program;
import pt.rtp.rtpplay.scrollviews.HeaderGridView;
import pt.rtp.rtpplay.utils.D;
import pt.rtp.rtpplay.utils.Utils;

public class GridFragment extends Fragment {
	final String TAG = "GridFragment";
    /**
     * Set while an appended page is in flight; it blocks a second bottom-reached request and tells
     * both tasks to append rather than rebuild.
     */
    private boolean loadingMore = false;
	
	private ArrayList<Program> programsList;
	
	Context ctx;
	RTPPlay act;
	private View layout;
	
	private ProgressBar loading;
	private ProgressBar loading_more;
	private HeaderGridView gridView;
	private View loadMoreView;
	private View noResults;
	private TextView noResultsText;
	private TextView noResultsTitle;
	
	/**
	 * Replaced in onCreate by the ACTIVE_TAB argument, so the value given to a constructor lasts
	 * only until then.
	 */
	private Integer tab;
	private String title;
	private Integer section;
	/**
	 * Ascending or descending direction kept separately for A-Z and date ordering, so switching
	 * orderBy reuses the last direction chosen for that mode.
	 */
	private String orderAZ;
	private String orderDate;
	private Integer orderBy;
	private String channelFilter;
	private String categoryFilter;
	
	private String searchQuery;
	private String searchFilter;
	
	/**
	 * Index of the last inserted placeholder; later pages continue from here so the gap stays
	 * Utils.interval across page boundaries.
	 */
	int lastAdPosition = 0;
	
	/**
	 * Either Utils.PROGRAMS_LIST or Utils.EPISODES_LIST; it decides what a tap does.
	 */
	private Integer gridLevel;
	private Integer pageNum;
	private TextView titleText;
	/**
	 * When non-null the fragment lists this program's episodes instead of programs, and is
	 * replaced by the fetched program after the first page.
	 */
	private Program selectedProgram;
	
	private int adCount; 

	
	public GridFragment(){
		tab = Utils.startTab;
		section = Utils.startSection;
		orderAZ = "desc";
		orderDate = "desc";
		orderBy = Utils.startOrderBy;
	}
	/**
	 * Only when _orderBy is given is _order stored, and it goes into the direction field of that
	 * ordering mode, leaving the other at null.
	 */
	public GridFragment(Integer _tab, String _title, Integer _section, String _order,  Integer _orderBy, String _channelFilter, String _categoryFilter, Integer _level, Program _prog){
		tab = _tab;
		title = _title;
		section = _section;
		if(_orderBy != null){
			orderBy = _orderBy;
			if(_orderBy == Utils.ORDER_BY_AZ)
				orderAZ = _order;
			else
				orderDate = _order;
		}
		channelFilter = _channelFilter;
		categoryFilter = _categoryFilter;
		gridLevel = _level;
		selectedProgram = _prog;
		pageNum = 1;
		programsList = null;
	}
	
	//Search constructor
	public GridFragment(Integer _tab, String _search, String _filter){
		tab = _tab;
		title = "Resultados da pesquisa";
		searchQuery = _search;
		searchFilter = _filter;
		pageNum = 1;
		programsList = null;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		D.log(TAG, "onAttach");
		// The activity is kept as RTPPlay because taps, menus and adapters call back into it; ctx
		// must be set here because buildUi uses it before onActivityCreated.
		act = (RTPPlay) getActivity();
		ctx = act.getBaseContext();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		D.log(TAG, "onCreate");
		//Initiate using arguments in local bundle
		Bundle args = getArguments();
		tab = args.getInt("ACTIVE_TAB", Utils.startTab);
		D.log(TAG, "TAB: " + tab);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		D.log(TAG, "onCreateView");
		layout = inflater.inflate(R.layout.details_grid_layout, container, false);
        buildUi();
		return layout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		D.log(TAG, "onActivityCreated");
		//Initiate content 
		if(tab == Utils.SEARCH_TAB && selectedProgram == null)
			loadSearch();
		else{
			// Search results that have been drilled into carry a selectedProgram and so load
			// episodes instead.
			if(selectedProgram == null){
				String order = null;
				if(orderBy != null)
					order = (orderBy == Utils.ORDER_BY_AZ ? orderAZ : orderDate);
				loadContent(tab, title, section, order, orderBy, channelFilter, categoryFilter);
			}
			else
				loadEpisodes();
		}
	}
	
    private void buildUi(){
    	D.log(TAG, "buildUi");
    	loading = (ProgressBar)layout.findViewById(R.id.loading);
    	loading_more = (ProgressBar)layout.findViewById(R.id.loading_more);
    	noResults = layout.findViewById(R.id.no_results);
    	noResultsTitle = (TextView)layout.findViewById(R.id.no_results_title);
    	noResultsText = (TextView)layout.findViewById(R.id.no_results_text);
    	
    	titleText = getTitleView();
    	gridView = (HeaderGridView)layout.findViewById(R.id.details_grid_view);
    	// The title is a non-selectable header, so grid positions include the header cells.
    	gridView.addHeaderView(titleText, null, false);
    	gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    		@Override
    		public void onItemClick(AdapterView<?> parent, View v, int position, long id){
    			onGridItemClick(position);
    		}
    	});
    	gridView.setOnBottomReachedListener(new HeaderGridView.OnBottomReachedListener(){
			@Override
			public void onBottomReached() {
				D.log(TAG, "REACHED");
				loadMore();
			}
    	});
    	
    	
    }
    
	private void onGridItemClick(int position){
	    D.log(TAG, "onGridItemClick: " + position);
		//Adjust position to take headerView into account
		position = position - gridView.getNumColumns();
	    D.log(TAG, "onGridItemClick: " + position);
		
	    //Check current grid level
		if(gridLevel == Utils.EPISODES_LIST){
			Program prog ;
			//If episode in same program
			if(selectedProgram == null)
				prog = programsList.get(position);
			else{
				// The tapped index is stored on the program, and the same program object is handed
				// to the player.
				selectedProgram.setEpisodeFromIndex(position);
				prog = selectedProgram;
			}
	
    		D.log(TAG, "cont type: " +prog.getContentType());
			//Video episode
	    	if(prog.getContentType().equals("video")  || prog.getContentType().contains("tv")){
				openVideoEpisode(prog);
			}
			//Audio episode
			if(prog.getContentType().equals("audio") || prog.getContentType().equals("radio")){
				openAudioEpisode(prog);
			}
		}
		else{
			Program p = programsList.get(position);
			// Drilling down hands the tapped program to the activity, which builds the episode
			// grid; the date direction is passed whatever orderBy is.
			act.setGridContent(tab, p.getTitle(), section, orderDate, orderBy, channelFilter, categoryFilter, gridLevel, p, true);
		}
	}
    
    void loadMore(){
    	D.log(TAG, "loadMore: " + pageNum + "; selectedProg:" + selectedProgram);
    	if(!loadingMore){
    		Utils.tracker.trackEvent("Window", "Infinite scroll");
    		// pageNum is bumped before the reload and loadingMore stays true until a task's
    		// onPostExecute resets it, so repeated bottom events during a fetch are ignored.
    		loadingMore = true;
			pageNum++;
	    	
	    	if(selectedProgram == null){
				String order = null;
				if(orderBy != null)
					order = (orderBy == Utils.ORDER_BY_AZ ? orderAZ : orderDate);
				loadContent(tab, title, section, order, orderBy, channelFilter, categoryFilter);
	    	}
	    	else
	    		loadEpisodes();
    	}
	}
    
    void loadSearch(){
    	Utils.tracker.trackSearchView("Pesquisa - " + searchQuery + " - " + searchFilter);
		gridLevel = Utils.PROGRAMS_LIST;
		new GetProgramsGrid().execute();
	}
    /**
     * The arguments are copied into fields because GetProgramsGrid reads the fields, not these
     * parameters.
     */
    void loadContent(Integer _tab, String _title, Integer _section, String order, Integer _orderBy, String channelFilter, String categoryFilter) {
    	D.log(TAG, "loadContent");
    	titleText.setText(_title);

   	 	section = _section;
		this.channelFilter = channelFilter;
		this.categoryFilter = categoryFilter;
		if(_orderBy != null){
			//Update order local var
			orderBy = _orderBy;
			if(_orderBy == Utils.ORDER_BY_AZ)
				orderAZ = order;
			else{
				orderDate = order;
			}
		}
        new GetProgramsGrid().execute();
    }
    
    
	void openVideoEpisode(Program prog){
		act.showVideoEpisode(prog);
	}
	
	void openAudioEpisode(Program prog){
		act.showAudioEpisode(prog);
	}
	
	void loadEpisodes(){
		gridLevel = Utils.EPISODES_LIST;
		// Episodes are only sorted by date, so the menu's A-Z option is turned off and date turned
		// on.
		act.getMenuFragment().disableAZ();
		act.getMenuFragment().enableDate();
		new GetEpisodesGrid().execute();
	}
	public class GetEpisodesGrid extends AsyncTask<Void, Void, Program>{

		@Override
		protected void onPreExecute() {
			// A first page hides the grid behind the full-screen spinner; an appended page only
			// shows the small bottom spinner.
			if(!loadingMore)
				toogleLoading(true);
			else
				toogleLoadingMore(true);
		}

		@Override
		protected Program doInBackground(Void... params) {
			
			Program result = null;
			try {
				Utils.tracker.trackEpisodesView(tab, selectedProgram.getTitle(), channelFilter, categoryFilter, orderDate);
				//if tab search use program content type (video/audio) else use the tab (21 = video 22 = audio)
				String type = null;
				if(tab == Utils.VIDEO_TAB)
					type = "video";
				else
					type = "audio";
				// Search results mix media, so the program's own content type is used there; other
				// tabs map VIDEO_TAB to "video" and anything else to "audio".
				type = tab == Utils.SEARCH_TAB ? selectedProgram.getContentType() : type;
				result = Utils.connector.getProgramEpisodes(selectedProgram.getId(), pageNum, type, orderDate); 
			} catch (Exception e) {
				// Any failure leaves result null, which onPostExecute treats as no new data.
				D.log(TAG, e);
				e.printStackTrace();
			} 
			return result;
		}
		 
		@Override
		protected void onPostExecute(Program result) {
			if(result != null){
				//If load more
				if(loadingMore){
					loadingMore = false;
					selectedProgram.getEpisodes().addAll(result.getEpisodes());
					// The bound reads the live size, so it grows as placeholders go in; with
					// interval 10, lastAdPosition 20 and 45 items after appending, placeholders
					// land at 30 and 40 and the list ends at 47.
					for(int ad=lastAdPosition+Utils.interval; ad<selectedProgram.getEpisodes().size(); ad+=Utils.interval){
						selectedProgram.getEpisodes().add(ad, new Episode(true));
						lastAdPosition = ad;
					}
					((HeaderGridView.HeaderViewGridAdapter)gridView.getAdapter()).notifyDataSetChanged();
					toogleLoadingMore(false);
				}
				else{
					// The fetched program replaces the stub passed in, so later appended pages
					// extend this object's episode list.
					selectedProgram = result;
					//Update title view with new title
					if(gridLevel == Utils.EPISODES_LIST){
						titleText.setText((tab == Utils.AUDIO_TAB ? "\u00c1udios: " : "V\u00eddeos: ") + selectedProgram.getTitle());
						Utils.setTypeface(titleText, ctx, R.string.lato_regular);
					}

					lastAdPosition = 0;
					int size = result.getEpisodes().size();
					if(size >= Utils.firstAd){
						// The bound is the size before insertion; with firstAd 4, interval 10 and
						// 25 episodes, placeholders land at 4, 14 and 24, giving 28 items.
						for(int ad=Utils.firstAd; ad<size; ad+=Utils.interval){
							result.getEpisodes().add(ad, new Episode(true));
							lastAdPosition = ad;
						}
					}

					//Start set adapter to grid
					EpisodesGridViewAdapter adapter = new EpisodesGridViewAdapter(
							act, 
							selectedProgram, 
							act,
							tab == Utils.AUDIO_TAB ? "audio" : "video");

					// The adapter is given selectedProgram, which is the same object as result, so
					// the placeholders inserted above are shown.
					gridView.setAdapter(adapter);
				}
			} 
			
			loadingMore = false;
			toogleLoading(false);
			//Check if empty and set grid visibility
			if((selectedProgram == null ||  selectedProgram.getEpisodes() == null || selectedProgram.getEpisodes().isEmpty())
					&& (result == null ||  result.getEpisodes() == null || result.getEpisodes().isEmpty())){
				toogleNoResults(true);
			}
			else{
				toogleNoResults(false);
				toogleLoadingMore(false);
			}
		}
	}
	
	/**
	 * The full-screen spinner and the grid are swapped so only one is visible.
	 */
	void toogleLoading(boolean state){
		if(state){
			loading.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
		}
		else{
			loading.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
		}
	}
	void toogleLoadingMore(boolean state){
		if(state){
			loading_more.setVisibility(View.VISIBLE);
		}
		else{
			loading_more.setVisibility(View.GONE);
		}
	}
	/**
	 * Fades the view over 500 ms and changes visibility only when the animation ends; it does
	 * nothing unless the state actually changes from what is shown.
	 */
	void toogleView(final View v, boolean state){
		if(v.getVisibility() == View.VISIBLE && !state)
			v.animate().alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter(){
				@Override
			    public void onAnimationEnd(Animator animation) {
					v.setVisibility(View.GONE);
		        }
			});
		else if(v.getVisibility() == View.GONE && state)
			v.animate().alpha(1).setDuration(500).setListener(new AnimatorListenerAdapter(){
				@Override
			    public void onAnimationEnd(Animator animation) {
					v.setVisibility(View.VISIBLE);
		        }
			});
	}
	
	void toogleNoResults(boolean state){
		if(state){
			noResults.setVisibility(View.VISIBLE);
			
			//Determine text to show
			String ttl = null;
			String txt = "";
			// Search messages quote the query; program listings name the active channel and
			// category, joined by " / " only when both resolve; episode grids show only a title
			// with empty text.
			if(tab == Utils.SEARCH_TAB){
				ttl = "Sem resultados";
				txt = "N\u00e3o foram encontrados resultados \npara \"" + searchQuery + "\"";
			}
			else{
				if(selectedProgram == null){
					// The channel is looked up in the radio channel list on the audio tab and in
					// the TV list otherwise.
					Channel ch = Utils.getChannelFromId(tab == Utils.AUDIO_TAB ? Utils.submenu_ondemand_radio_channels : Utils.submenu_ondemand_tv_channels, channelFilter);
					String chname = ch != null ? ch.getName() : null;
					Category cat = Utils.getCategoryFromId(categoryFilter);
					String catname = cat != null ? cat.getName() : null;
					ttl = "Sem programas";
					txt = "N\u00e3o foram encontrados programas em \n";
					txt += chname != null ? chname : "";
					txt += chname != null && catname != null ? " / " : "";
					txt += catname != null ? catname : "";
				}
				else
					ttl = "Sem epis\u00f3dios";
			}
			noResultsTitle.setText(ttl);
			noResultsText.setText(txt);
			
			gridView.setVisibility(View.GONE);
		}
		else{
			noResults.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
		}
	}
	
	private TextView getTitleView(){
		TextView titleView = new TextView(ctx);
		titleView.setText(title);
		titleView.setTextAppearance(ctx, R.style.details_title);
		
		if(Utils.isMobile)
			titleView.setTextSize(18);
		
		//Retrieve params 
		FrameLayout.LayoutParams params =
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT, 
						FrameLayout.LayoutParams.WRAP_CONTENT,
						Gravity.CENTER_HORIZONTAL);
		// The negative bottom margin pulls the grid up under the title.
		params.setMargins(0, 10, 0, -10);
		titleView.setLayoutParams(params);
		Typeface type = Typeface.createFromAsset(ctx.getAssets(),"Lato-Regular.ttf");
		titleView.setTypeface(type);
		Utils.setTypeface(titleView, ctx, R.string.lato_regular);
		return titleView;
	}

	public class GetProgramsGrid extends AsyncTask<Void, Void, ArrayList<Program>>{

		@Override
		protected void onPreExecute() {
			if(!loadingMore)
				toogleLoading(true);
			else
				toogleLoadingMore(true);
				
		}

		@Override
		protected ArrayList<Program> doInBackground(Void... params) {
			
			ArrayList<Program> result = null;
			try {
				D.log(TAG, "GetProgramsGrid: tab:" + tab + ", section:" + section + ", pageNum:" + pageNum);
				
				// Recents and popular sections call their own endpoints; any other section lists
				// programs filtered by channel and category. Tabs outside video, audio and search
				// leave result null.
				if(tab == Utils.VIDEO_TAB){
					if(section == Utils.RECENTS){
						Utils.tracker.trackRecentsPopulares(tab, Utils.RECENTS);
						result = Utils.connector.getVideoRecents(pageNum);
					}
					else if(section == Utils.POPULAR){
						//Track Populares tab
						Utils.tracker.trackRecentsPopulares(tab, Utils.POPULAR);
						result = Utils.connector.getVideosPopular(pageNum);
					}
					else{
						Utils.tracker.trackGridView(tab, channelFilter, categoryFilter, (orderBy == Utils.ORDER_BY_AZ ? "AZ":"DATE"), (orderBy == Utils.ORDER_BY_AZ ? orderAZ : orderDate));
						result = Utils.connector.getPrograms(
								channelFilter, 
								categoryFilter, 
								orderBy == Utils.ORDER_BY_AZ ? orderAZ : orderDate,
								orderBy == Utils.ORDER_BY_AZ ? "program_title": null,
								"tvlinear",
								true,
								pageNum,
								"video");
					}
				}
				else if(tab == Utils.AUDIO_TAB){
					if(section == Utils.RECENTS){
						Utils.tracker.trackRecentsPopulares(tab, Utils.RECENTS);
						result = Utils.connector.getAudioRecents(pageNum);
					}
					else if(section == Utils.POPULAR){
						Utils.tracker.trackRecentsPopulares(tab, Utils.POPULAR);
						result = Utils.connector.getAudiosPopular(pageNum);
					}
					else{
						Utils.tracker.trackGridView(tab, channelFilter, categoryFilter, (orderBy == Utils.ORDER_BY_AZ ? "AZ":"DATE"), (orderBy == Utils.ORDER_BY_AZ ? orderAZ : orderDate));
						result = Utils.connector.getPrograms(
								channelFilter, 
								categoryFilter, 
								orderBy == Utils.ORDER_BY_AZ ? orderAZ : orderDate, 
								orderBy == Utils.ORDER_BY_AZ ? "program_title": null,
								"radio",
								true,
								pageNum,
								"audio");
					}
				}
				else if(tab == Utils.SEARCH_TAB){
					result = Utils.connector.getSearch(searchQuery, searchFilter, pageNum);
				}
			} catch (Exception e) {
				D.log(TAG, e);
			} 
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<Program> result) {
			if(result != null){
				//If load more
				if(loadingMore){
					// Appending assumes a first page has already set programsList.
					programsList.addAll(result);
					// Same live-bound placeholder spacing as the episode task, continuing from
					// lastAdPosition.
					for(int ad=lastAdPosition+Utils.interval; ad<programsList.size(); ad+=Utils.interval){
						programsList.add(ad, new Program(true));
						lastAdPosition = ad;
					}
					((HeaderGridView.HeaderViewGridAdapter)gridView.getAdapter()).notifyDataSetChanged();
				}
				else{
					//Start set adapter to grid
					lastAdPosition = 0;
					int size = result.size();
					
					if(size >= Utils.firstAd){
						// Same fixed-bound first-page placeholder spacing as the episode task,
						// starting at Utils.firstAd.
						for(int ad=Utils.firstAd; ad<size; ad+=Utils.interval){
							result.add(ad, new Program(true));
							lastAdPosition = ad;
						}
					}
					
					programsList = result;
					// Dates are shown only for recents and popular sections; search grids, whose
					// section is null, get false.
					Boolean showDate = section != null ? (section == Utils.RECENTS || section == Utils.POPULAR) : false;
					ProgramsGridViewAdapter adapter = new ProgramsGridViewAdapter(
							act,
							programsList, 
							act,
							showDate,
							tab == Utils.AUDIO_TAB ? "audio" : "video");
					
					gridView.setAdapter(adapter);
					
				}
			}	
			
			// Unlike the episode task, the reset of loadingMore here depends on it being set, and
			// the bottom spinner is hidden in the same step.
			if(loadingMore){
				loadingMore = false;
				toogleLoadingMore(false);
			}
			toogleLoading(false);
			
			// The empty message appears only when neither the held list nor the new page has
			// entries.
			if((programsList != null &&  !programsList.isEmpty()) 
					|| (result != null && !result.isEmpty())){
				toogleNoResults(false);
			}
			else
				toogleNoResults(true);
			
		}
	}
	

	
}
