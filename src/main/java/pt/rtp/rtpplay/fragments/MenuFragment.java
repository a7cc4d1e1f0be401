/*
 * Drives the left navigation menu of the RTPPlay activity. It keeps the chosen tab, the
 * Recents/Popular section, the A-Z or date sort and the channel and category filters, and turns
 * each choice into a call on the activity, such as setGridContent, setSearchContent, showGuide or
 * updateLiveTVChannel. onCreateView inflates the layout and buildUi wires every listener.
 * onActivityCreated then calls selectTab, which shows one submenu panel and runs that tab's
 * routine (video, audio, livetv, liveradio, guide and so on). Those routines fill lists from
 * channel and category caches held statically in Utils, or start background loads that fill both
 * the caches and the lists. Utils.boot marks the first automatic load after start; each routine
 * that performs that load clears it.
 */
package pt.rtp.rtpplay.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import pt.rtp.rtpplay.R;
import pt.rtp.rtpplay.RTPPlay;
import pt.rtp.rtpplay.adapters.LeftMenuList_Categories_Adapter;
import pt.rtp.rtpplay.adapters.LeftMenuList_Channels_Adapter;
import pt.rtp.rtpplay.adapters.LeftMenuList_Highlights_Adapter;
import pt.rtp.rtpplay.adapters.LeftMenuList_LiveChannels_Adapter;
import pt.rtp.rtpplay.api.Category;
import pt.rtp.rtpplay.api.Channel;
import pt.rtp.rtpplay.api.Program;
import pt.rtp.rtpplay.async.GetCategoriesList;
import pt.rtp.rtpplay.async.GetChannelList;
import pt.rtp.rtpplay.utils.D;
import pt.rtp.rtpplay.utils.Utils;

/**
 * Menu state lives in plain fields, not in the saved-state Bundle. The two constructors seed it
 * from the Utils start values, and later calls change it only through selectTab, the setters and
 * the list and button listeners.
 */
public class MenuFragment extends Fragment {
	final String TAG = "MenuFragment";
	
	/**
	 * Set in onAttach by casting the attached activity. All content, guide and live-channel
	 * requests go through it.
	 */
	RTPPlay act;
	/**
	 * The activity's base context, used for text styles, typefaces and the input method service.
	 */
	Context ctx;
	/**
	 * Root of the inflated menu. Every findViewById in the class searches it, so it must be
	 * assigned before buildUi or any tab routine runs.
	 */
	private View layout;

	private LinearLayout searchTab,highlightsTab,onDemandTab,liveTab;
	private LinearLayout videoTab,audioTab;
	private LinearLayout liveTVTab,liveRadioTab;
	private LinearLayout guideTab;
	private LinearLayout infoTab;
	
	private TextView submenu_title;
	
	/**
	 * Panels shown under the tab bar, toggled with toogleView. ondemand_sub_layout and
	 * live_sub_layout are the child-tab rows under On Demand and Live; openSubTab and closeSubTab
	 * switch them, and hideAllSubmenuElements leaves them alone.
	 */
	private View search_layout,highlights_layout,ondemand_layout,ondemand_sub_layout,live_layout,live_sub_layout,guide_layout,info_layout;
	
	private EditText search_input;
	private TextView all_btn,video_btn,audio_btn;
	
	private ListView highlightsListView;
	private ListView channelFilterListView;
	private ListView categoryFilterListView;
	private ListView channelLiveListView;
	private ListView guide_channels_list;
	/**
	 * Filled by GetGuideChannels with the same list handed to the guide adapter. Because of that,
	 * a row position from the guide list indexes the right channel here.
	 */
	private ArrayList<Channel> guide_channels;
	/**
	 * Holds Utils.GUIDE_TV or Utils.GUIDE_RADIO. It is set by setGuideMenu and read on the
	 * background thread by GetGuideChannels.
	 */
	private int guideType;
	
	private TextView recents_btn,populars_btn;
	private TextView az_text;
	private TextView date_text;
	private RelativeLayout az_btn,date_btn;
	private ImageView az_arrow;
	private ImageView date_arrow;
	private TextView tv_btn,radio_btn;
	
	/**
	 * Set by loadContent to Utils.EPISODES_LIST or Utils.PROGRAMS_LIST and passed on to
	 * setGridContent. The public getter and setter let the activity read or override it.
	 */
	Integer gridLevel;

	/**
	 * When no section is active and this is set, loadContent asks for that program's episodes
	 * instead of a program list. Changing the A-Z order or a filter clears it.
	 */
	Program selectedProgram;
	

	private Integer activeTab; //0-search 1-highlights 2-ondemand 3-live 4-guide 5-info 21-video 22-audio 31-live tv 32-live radio
	
	/**
	 * Utils.NONE means neither section is chosen. That is the only state in which the A-Z and date
	 * buttons react to taps and the sort order is applied.
	 */
	private Integer activeSection;// 1-recents 2-populars;
	
	private Integer activeOrderBy; // 0-az 1-date
	
	private String activeOrderAZ; // asc desc
	/**
	 * Set by enableAZ, disableAZ and setAZOrder so that it mirrors whether the A-Z button is drawn
	 * active.
	 */
	private boolean enabledAZ = true;
	
	private String activeOrderDate; // asc desc
	private boolean enabledDate = true;
	
	/**
	 * Id of the selected channel, or null when there is no channel filter. activeCategoryFilter
	 * works the same way for categories, and loadContent sends both.
	 */
	private String activeChannelFilter;
	private String activeCategoryFilter;
	/**
	 * Holds "video", "audio" or null. Null means all types, as set by the All button; the value is
	 * passed unchanged to setSearchContent.
	 */
	private String activeSearchType;//video audio
	
	public void setGridLevel(Integer level){
		gridLevel = level;
	}
	public Integer getGridLevel(){
		return gridLevel;
	}
	
	/**
	 * Any null argument falls back to the matching Utils start value. The sort string is stored
	 * only for the order type that was chosen, so the other order field stays null. Example:
	 * sortType ORDER_BY_DATE with sort null gives activeOrderDate "desc" and leaves activeOrderAZ
	 * null. activeSearchType is not set here, so search starts with all types.
	 */
	public MenuFragment(Integer tab,Integer section,Integer sortType,String sort) {	
		D.log(TAG,"constructor2()");
		
		activeTab = tab == null ? Utils.startTab : tab;
		activeSection = section == null ? Utils.startSection : section;
		
		activeOrderBy = sortType == null ? Utils.startOrderBy : sortType;
		// A sortType that is neither ORDER_BY_AZ nor ORDER_BY_DATE leaves both order strings null.
		if(activeOrderBy == Utils.ORDER_BY_AZ){
			activeOrderAZ = sort == null ? "desc" : sort;
		}
		else if(activeOrderBy == Utils.ORDER_BY_DATE){
			activeOrderDate = sort == null ? "desc" : sort;
		}
	}
	
	public MenuFragment() {	
		D.log(TAG,"constructor");
		
		activeTab = Utils.startTab;
		// On mobile the menu starts with no section selected. On other devices it starts with
		// Utils.startSection.
		activeSection = Utils.isMobile ? Utils.NONE : Utils.startSection;
		activeOrderAZ = "desc";
		activeOrderDate = "desc";
		activeOrderBy = Utils.startOrderBy;
		activeSearchType = Utils.startSearchType;
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        D.log(TAG,"onAttach");
        act = (RTPPlay) getActivity();
        ctx = act.getBaseContext();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        D.log(TAG,"onCreate");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreateView(inflater, container, savedInstanceState);
		D.log(TAG,"onCreateView");
		// The layout is inflated without attaching it to the container, because the framework adds
		// the returned view itself.
		layout = inflater.inflate(R.layout.left_menu_layout, container,false);
		buildUi();
		return layout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		D.log(TAG,"onActivityCreated");
		
		selectTab(-1,true);
	}
	
	/**
	 * Looks up views, applies fonts and attaches listeners. It loads no content: apart from
	 * reading the mobile-data switch preference, its last effect is styling the section and sort
	 * buttons through setRecentsPopulares(activeSection,false), which does not trigger a load.
	 */
	private void buildUi(){
		D.log(TAG,"buildUi");
		
		TextView searchLabel = (TextView) layout.findViewById(R.id.search_label);
		TextView highlightsLabel = (TextView) layout.findViewById(R.id.start_label);
		TextView ondemandLabel = (TextView) layout.findViewById(R.id.ondemand_label);
		TextView videoLabel = (TextView) layout.findViewById(R.id.video_label);
		TextView audioLabel = (TextView) layout.findViewById(R.id.audio_label);
		TextView liveLabel = (TextView) layout.findViewById(R.id.live_label);
		TextView tvLabel = (TextView) layout.findViewById(R.id.livetv_label);
		TextView radioLabel = (TextView) layout.findViewById(R.id.liveradio_label);
		TextView guideLabel = (TextView) layout.findViewById(R.id.guide_label);
		TextView infoLabel = (TextView) layout.findViewById(R.id.info_label);
		
		Utils.setTypeface(searchLabel, ctx, R.string.archivo_bold);
		Utils.setTypeface(highlightsLabel, ctx, R.string.archivo_bold);
		Utils.setTypeface(ondemandLabel, ctx, R.string.archivo_bold);
		Utils.setTypeface(videoLabel, ctx, R.string.archivo_bold);
		Utils.setTypeface(audioLabel, ctx, R.string.archivo_bold);
		Utils.setTypeface(liveLabel, ctx, R.string.archivo_bold);
		Utils.setTypeface(tvLabel, ctx, R.string.archivo_bold);
		Utils.setTypeface(radioLabel, ctx, R.string.archivo_bold);
		Utils.setTypeface(guideLabel, ctx, R.string.archivo_bold);
		Utils.setTypeface(infoLabel, ctx, R.string.archivo_bold);
		
		// Every tab row routes its tap through selectTab. selectTab ignores a tap on the tab that
		// is already active and a tap on a parent tab while one of its children is open.
		searchTab = (LinearLayout) layout.findViewById(R.id.search_tab);
		searchTab.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				selectTab(Utils.SEARCH_TAB,true);
			}
		});
		
		highlightsTab = (LinearLayout) layout.findViewById(R.id.start_tab);
		highlightsTab.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				selectTab(Utils.START_TAB,true);
			}
		});
		
		onDemandTab = (LinearLayout) layout.findViewById(R.id.ondemand_tab);
		onDemandTab.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				selectTab(Utils.DEMAND_TAB,true);
			}
		});
		
		videoTab = (LinearLayout) layout.findViewById(R.id.video_tab);
		videoTab.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				selectTab(Utils.VIDEO_TAB,true);
			}
		});
		
		audioTab = (LinearLayout) layout.findViewById(R.id.audio_tab);
		audioTab.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				selectTab(Utils.AUDIO_TAB,true);
			}
		});
		
		liveTab = (LinearLayout) layout.findViewById(R.id.live_tab);
		liveTab.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				selectTab(Utils.LIVE_TAB,true);
			}
		});
		
		liveTVTab = (LinearLayout) layout.findViewById(R.id.live_tv_tab);
		liveTVTab.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				selectTab(Utils.TV_TAB,true);
			}
		});
		
		liveRadioTab = (LinearLayout) layout.findViewById(R.id.live_radio_tab);
		liveRadioTab.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				selectTab(Utils.RADIO_TAB,true);
			}
		});
		
		guideTab = (LinearLayout) layout.findViewById(R.id.guide_tab);
		guideTab.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				selectTab(Utils.GUIDE_TAB,true);
			}
		});
		
		infoTab = (LinearLayout) layout.findViewById(R.id.info_tab);
		infoTab.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				selectTab(Utils.INFO_TAB,true);
			}
		});
		
		submenu_title = (TextView) layout.findViewById(R.id.submenu_title);
		Utils.setTypeface(submenu_title, ctx, R.string.lato_bold);
		
		search_layout = layout.findViewById(R.id.search_submenu_layout);
		highlights_layout = layout.findViewById(R.id.highlights_submenu_layout);
		ondemand_layout = layout.findViewById(R.id.ondemand_submenu_layout);
		ondemand_sub_layout = layout.findViewById(R.id.ondemand_sub_tab);
		live_layout = layout.findViewById(R.id.live_submenu_layout);
		live_sub_layout = layout.findViewById(R.id.live_sub_tab);
		guide_layout = layout.findViewById(R.id.guide_submenu_layout);
		info_layout = layout.findViewById(R.id.info_submenu_layout);
		
		search_input = (EditText) layout.findViewById(R.id.search_input_text);
		// Only the IME search action is handled; any other action returns false so the default
		// editor behaviour continues. After the query is sent, the soft keyboard is hidden using
		// the field's window token.
		search_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					handled = true;
					searchContent(search_input.getText().toString());
					InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		    		imm.hideSoftInputFromWindow(search_input.getWindowToken(), 0);
				}
				return handled;
			}
		});
		
		// Each of the three type buttons first resets all three to their inactive look, then marks
		// itself active, then reruns the search with the current input text. setTextAppearance
		// applies the style's text attributes, so the custom font is set again after it, here and
		// throughout the class.
		all_btn = (TextView) layout.findViewById(R.id.all_btn);
		all_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				disableAllSearchFilter();
				all_btn.setTextAppearance(ctx, R.style.blue_button_active);
				all_btn.setBackgroundResource(R.drawable.blue_button_left_active);
				Utils.setTypeface(all_btn, ctx, R.string.archivo_bold);
				// Null means no type restriction, so the search covers both video and audio.
				setSearchFilter(null);
			}
		});
		video_btn = (TextView) layout.findViewById(R.id.video_btn);
		video_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				disableAllSearchFilter();
				video_btn.setTextAppearance(ctx, R.style.blue_button_active);
				video_btn.setBackgroundResource(R.drawable.blue_button_active);
				Utils.setTypeface(video_btn, ctx, R.string.archivo_bold);
				setSearchFilter("video");
			}
		});
		audio_btn = (TextView) layout.findViewById(R.id.audio_btn);
		audio_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				disableAllSearchFilter();
				audio_btn.setTextAppearance(ctx, R.style.blue_button_active);
				audio_btn.setBackgroundResource(R.drawable.blue_button_right_active);
				Utils.setTypeface(audio_btn, ctx, R.string.archivo_bold);
				setSearchFilter("audio");
			}
		});
		Utils.setTypeface(all_btn, ctx, R.string.archivo_bold);
		Utils.setTypeface(video_btn, ctx, R.string.archivo_bold);
		Utils.setTypeface(audio_btn, ctx, R.string.archivo_bold);
		
		//Highlights
		highlightsListView = (ListView) layout.findViewById(R.id.highlights_list);
		// The adapter reads the static Utils.highlights list directly. On mobile the list view is
		// sized to the full height of its rows by the Utils helper.
		highlightsListView.setAdapter(new LeftMenuList_Highlights_Adapter(act,R.layout.left_menu_list_item_layout,Utils.highlights));
		
		if(Utils.isMobile)
			Utils.setListViewHeightBasedOnChildren(highlightsListView);
		
		highlightsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Records the tapped position in Utils, redraws the list so the selection mark moves,
			// logs a screen view with the highlight's name and asks the activity to show that
			// highlight's content.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Utils.setSelectHighlight(position);
				((LeftMenuList_Highlights_Adapter)highlightsListView.getAdapter()).notifyDataSetChanged();
				Utils.tracker.trackScreenView("Início - "+Utils.getSelectedHighlightName());
				act.setHighlightContent();
			}
		});
		
		//Live
		channelLiveListView = (ListView) layout.findViewById(R.id.channel_live_list);
		channelLiveListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The position indexes the TV live list while the TV child tab is active and the radio
			// list otherwise. Both lists are the ones the live adapter was built from in livetv,
			// liveradio or GetLiveChannelList.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				D.log(TAG,"channelLiveListView onItemClick: pos: "+position);
				Channel channel = (activeTab == Utils.TV_TAB ? Utils.submenu_live_tv_channels.get(position) : Utils.submenu_live_radio_channels.get(position)); 
				updateLiveChannel(channel);
			}
		});
		
		//OnDemand
		TextView orderTitle = (TextView) layout.findViewById(R.id.order_title);
		Utils.setTypeface(orderTitle, ctx, R.string.lato_bold);
		
		TextView title_listChannels = (TextView) layout.findViewById(R.id.title_listChannels);
		Utils.setTypeface(title_listChannels, ctx, R.string.lato_bold);

		channelFilterListView = (ListView) layout.findViewById(R.id.channel_list);
		channelFilterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// VIDEO_TAB maps to the TV on-demand channel list and any other tab to the radio list.
			// This matches the list getChannels gave the adapter for the open child tab.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				D.log(TAG,"channelFilterListView onItemClick: pos: "+position);
				Channel channel = (activeTab == Utils.VIDEO_TAB ? Utils.submenu_ondemand_tv_channels.get(position) : Utils.submenu_ondemand_radio_channels.get(position));
				setChannelFilter(channel);
			}
		});
		
		TextView title_listCategories = (TextView) layout.findViewById(R.id.title_listCategories);
		Utils.setTypeface(title_listCategories, ctx, R.string.lato_bold);
		
		
		categoryFilterListView = (ListView) layout.findViewById(R.id.theme_list);
		categoryFilterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				D.log(TAG,"categoryFilterListView onItemClick: pos: "+position);
				// Category taps are ignored unless the Video or Audio child tab is open.
				if(activeTab == Utils.VIDEO_TAB || activeTab == Utils.AUDIO_TAB)
					setCategoryFilter(Utils.submenu_categories.get(position));
			}
		});
		
		recents_btn = (TextView) layout.findViewById(R.id.recents_btn);
		recents_btn.setOnClickListener(new View.OnClickListener(){
			// Chooses Recents and reloads, unless Recents is already active, in which case it only
			// resets the sort buttons. removeListFilters then drops the channel and category
			// filters and their marks.
			public void onClick(View v){
				setRecentsPopulares(Utils.RECENTS,true);
				removeListFilters();
			}
		});
		populars_btn = (TextView) layout.findViewById(R.id.populars_btn);
		populars_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				setRecentsPopulares(Utils.POPULAR,true);
				removeListFilters();
			}
		});
		Utils.setTypeface(recents_btn, ctx, R.string.archivo_bold);
		Utils.setTypeface(populars_btn, ctx, R.string.archivo_bold);
		
		az_btn = (RelativeLayout) layout.findViewById(R.id.az_btn);
		az_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Sorting reacts only when no section is active. Each tap flips the order between
				// "asc" and "desc"; for example "desc" becomes "asc". setAZOrder also makes A-Z
				// the active sort and turns the date button off.
				if(activeSection == Utils.NONE) {
					setAZOrder(activeOrderAZ == "asc" ? "desc" : "asc");
					loadContent();
				}
			}
		});
		
		az_text = (TextView) layout.findViewById(R.id.order_az_text);
		
		az_arrow = (ImageView) layout.findViewById(R.id.order_az_arrow);

		date_btn = (RelativeLayout) layout.findViewById(R.id.date_btn); 
		date_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Same flip for the date order. setDateOrder does not load content itself, so
				// loadContent is called here to fetch the list in the new order.
				if(activeSection == Utils.NONE) {
					setDateOrder(activeOrderDate == "asc" ? "desc" : "asc");
					loadContent();
				}
			}
		});
		
		date_text = (TextView) layout.findViewById(R.id.order_date_text);
		date_arrow = (ImageView) layout.findViewById(R.id.order_date_arrow);
		
		Utils.setTypeface(az_text, ctx, R.string.archivo_bold);
		Utils.setTypeface(date_text, ctx, R.string.archivo_bold);
		
		// Draws the section and sort buttons for the initial activeSection without loading. A set
		// section dims both sort buttons.
		setRecentsPopulares(activeSection,false);
		

		tv_btn = (TextView) layout.findViewById(R.id.tv_btn);
		radio_btn = (TextView) layout.findViewById(R.id.radio_btn);
		
		// One listener serves both guide buttons and tells them apart by view id.
		tv_btn.setOnClickListener(guideBtnListener);
		radio_btn.setOnClickListener(guideBtnListener);
		
		Utils.setTypeface(tv_btn, ctx, R.string.archivo_bold);
		Utils.setTypeface(radio_btn, ctx, R.string.archivo_bold);
		
		// The guide channel list is wired only on mobile. A tap opens the guide of the chosen type
		// for the channel at that row.
		if(Utils.isMobile){
			guide_channels_list = (ListView) layout.findViewById(R.id.guide_channels_list);
			guide_channels_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					act.showGuideMobile(guideType,guide_channels.get(position));
				}
			});
		}
		
		// Mode 0 is Context.MODE_PRIVATE. The "switch3g" flag defaults to false, is copied into
		// Utils.mobileDataEnable when the menu is built, and sets the switch's starting state.
		SharedPreferences settings = act.getSharedPreferences(Utils.PREFS_NAME, 0);
		Utils.mobileDataEnable = settings.getBoolean("switch3g", false);
		
		Switch switch_btn = (Switch) layout.findViewById(R.id.switch_btn);
		switch_btn.setChecked(Utils.mobileDataEnable);
		
        switch_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	// Each toggle updates the shared flag and writes it back at once. commit() writes
            	// synchronously, so the value is stored before the listener returns.
            	Utils.mobileDataEnable = isChecked;

    			SharedPreferences.Editor editor = settings.edit();
    			editor.putBoolean("switch3g", Utils.mobileDataEnable);

    			// Commit the edits!
    			editor.commit();
            }
        });
	}
	
	/**
	 * A field initializer, so it exists once the fragment is constructed, before buildUi attaches
	 * it.
	 */
	private View.OnClickListener guideBtnListener = new View.OnClickListener() {
		public void onClick(View v) {
			setGuideMenu(v.getId() == R.id.tv_btn ? Utils.GUIDE_TV : Utils.GUIDE_RADIO);
		}
	};
	
	/**
	 * Stores the guide type and draws the TV/radio pair with one side active. It runs on every
	 * tap, even for the type already shown, so tapping again reloads. On mobile the channel list
	 * for that type is fetched in the background; on other devices the splash screen is hidden and
	 * the activity shows the guide directly.
	 */
	void setGuideMenu(int type){
		guideType = type;
		
		if(guideType == Utils.GUIDE_TV)//tv==1 radio=2
		{
			tv_btn.setBackgroundResource(R.drawable.blue_button_left_active);
			tv_btn.setTextAppearance(ctx, R.style.blue_button_active);
			
			radio_btn.setBackgroundResource(R.drawable.blue_button_right);
			radio_btn.setTextAppearance(ctx, R.style.blue_button);
			
			Utils.setTypeface(tv_btn, ctx, R.string.archivo_bold);
			Utils.setTypeface(radio_btn, ctx, R.string.archivo_bold);
		}
		else
		{
			tv_btn.setBackgroundResource(R.drawable.blue_button_left);
			tv_btn.setTextAppearance(ctx, R.style.blue_button);
			
			radio_btn.setBackgroundResource(R.drawable.blue_button_right_active);
			radio_btn.setTextAppearance(ctx, R.style.blue_button_active);
			
			Utils.setTypeface(tv_btn, ctx, R.string.archivo_bold);
			Utils.setTypeface(radio_btn, ctx, R.string.archivo_bold);
		}
		
		if(Utils.isMobile)
			new GetGuideChannels().execute();
		else{
			act.hideSplashscreen();
			act.showGuide(guideType);
		}
	}
	
	/**
	 * Stores the new type and reruns the search with whatever is in the input field. Empty input
	 * sends nothing, because searchContent checks it first.
	 */
	void setSearchFilter(String ctype){
		activeSearchType = ctype;
		
		searchContent(search_input.getText().toString());
	}
	
	void disableAllSearchFilter(){

		all_btn.setTextAppearance(ctx, R.style.blue_button);
		all_btn.setBackgroundResource(R.drawable.blue_button_left);
		video_btn.setTextAppearance(ctx, R.style.blue_button);
		video_btn.setBackgroundResource(R.drawable.blue_button);
		audio_btn.setTextAppearance(ctx, R.style.blue_button);
		audio_btn.setBackgroundResource(R.drawable.blue_button_right);
		
		Utils.setTypeface(all_btn, ctx, R.string.archivo_bold);
		Utils.setTypeface(video_btn, ctx, R.string.archivo_bold);
		Utils.setTypeface(audio_btn, ctx, R.string.archivo_bold);
	}
	
	/**
	 * Gives the A-Z button its inactive background, text style and arrow. The arrow image is
	 * chosen from activeOrderAZ.
	 */
	void disableAZ(){
		
		az_btn.setBackgroundResource(R.drawable.blue_button_rounded);
		az_text.setTextAppearance(ctx, R.style.blue_button);
		az_arrow.setImageResource( activeOrderAZ == "desc" ? R.drawable.asc_arrow : R.drawable.desc_arrow);
		Utils.setTypeface(az_text, ctx, R.string.archivo_bold);
		enabledAZ = false;
	}
	
	void enableAZ(){
		az_btn.setBackgroundResource(R.drawable.blue_button_rounded_active);
		az_text.setTextAppearance(ctx, R.style.blue_button_active);
		az_arrow.setImageResource( activeOrderAZ == "desc" ? R.drawable.asc_arrow_active : R.drawable.desc_arrow_active);
		Utils.setTypeface(az_text, ctx, R.string.archivo_bold);
		enabledAZ = true;
	}
	
	/**
	 * Has three cases. If a section is active, the button is drawn inactive and dimmed to alpha
	 * 100 of 255. If order is null, it is drawn inactive and its alpha is left as it is. Otherwise
	 * A-Z becomes the active sort with the given order, the selected program is cleared, the
	 * button gets full alpha, the date button is turned off and content is reloaded.
	 */
	void setAZOrder(String order) {
				
		if(activeSection != Utils.NONE) {
			disableAZ();
			// getBackground is read after disableAZ set a new background resource, so the alpha
			// applies to the drawable now shown.
			az_btn.getBackground().setAlpha(100);
		}
		else if(order == null) {
			disableAZ();
		}
		else {
			
			az_btn.getBackground().setAlpha(255);
			
			selectedProgram = null;
			
			enabledAZ = true;
			activeOrderAZ = order;
			activeOrderBy = Utils.ORDER_BY_AZ;
			az_btn.setBackgroundResource(R.drawable.blue_button_rounded_active);
			az_text.setTextAppearance(ctx, R.style.blue_button_active);
			az_arrow.setImageResource( activeOrderAZ == "desc" ? R.drawable.asc_arrow_active : R.drawable.desc_arrow_active);
			Utils.setTypeface(az_text, ctx, R.string.archivo_bold);
			// With order null, setDateOrder goes to one of its disable branches, which never call
			// back here. The mutual calls between the two setters therefore stop after one step.
			setDateOrder(null);
			
			loadContent();
		}
	}
	
	void disableDate(){
		date_btn.setBackgroundResource(R.drawable.blue_button_rounded);
		date_text.setTextAppearance(ctx, R.style.blue_button);
		date_arrow.setImageResource( activeOrderDate == "asc" ? R.drawable.asc_arrow : R.drawable.desc_arrow);
		Utils.setTypeface(date_text, ctx, R.string.archivo_bold);
		enabledDate = false;
	}
	
	void enableDate(){
		date_btn.setBackgroundResource(R.drawable.blue_button_rounded_active);
		date_text.setTextAppearance(ctx, R.style.blue_button_active);
		date_arrow.setImageResource( activeOrderDate == "asc" ? R.drawable.asc_arrow_active : R.drawable.desc_arrow_active);
		Utils.setTypeface(date_text, ctx, R.string.archivo_bold);
		enabledDate = true;
	}
	
	/**
	 * Mirrors setAZOrder for the date button. Unlike setAZOrder, it neither clears selectedProgram
	 * nor loads content, so every caller that needs a reload calls loadContent itself.
	 */
	void setDateOrder(String order) {
		
		if(activeSection != Utils.NONE) {
			disableDate();
			date_btn.getBackground().setAlpha(100);
		}
		else if(order == null) {
			disableDate();
		}
		else {
			
			date_btn.getBackground().setAlpha(255);
			
			enabledDate = true;
			activeOrderDate = order;
			activeOrderBy = Utils.ORDER_BY_DATE;
			date_btn.setBackgroundResource(R.drawable.blue_button_rounded_active);
			date_text.setTextAppearance(ctx, R.style.blue_button_active);
			date_arrow.setImageResource( activeOrderDate == "asc" ? R.drawable.asc_arrow_active : R.drawable.desc_arrow_active);
			Utils.setTypeface(date_text, ctx, R.string.archivo_bold);
			// Turns the A-Z button off. Because order is null, setAZOrder ends in a disable branch
			// and does not reload.
			setAZOrder(null);
		}
	}
	
	
	/**
	 * If trigger is set and the section tapped is already active, only the sort buttons are reset
	 * and nothing loads. Otherwise the Recents/Popular pair is styled for sectionValue; any other
	 * value, such as Utils.NONE, leaves both unhighlighted. The new section is stored before the
	 * sort buttons are reset, so those resets see it: a section dims them and NONE leaves their
	 * alpha unchanged. Content loads only when trigger is true.
	 */
	void setRecentsPopulares(int sectionValue,boolean trigger){
		if(trigger && activeSection == sectionValue){
			setAZOrder(null);
			setDateOrder(null);
		}
		else
		{
			if(sectionValue == Utils.RECENTS)
			{
				
				date_btn.getBackground().setAlpha(100);
				az_btn.getBackground().setAlpha(100);
				
				recents_btn.setTextAppearance(ctx, R.style.blue_button_active);
				recents_btn.setBackgroundResource(R.drawable.blue_button_left_active);
				populars_btn.setTextAppearance(ctx, R.style.blue_button);
				populars_btn.setBackgroundResource(R.drawable.blue_button_right);
			}
			else if(sectionValue == Utils.POPULAR)
			{
				
				date_btn.getBackground().setAlpha(100);
				az_btn.getBackground().setAlpha(100);
				
				recents_btn.setTextAppearance(ctx, R.style.blue_button);
				recents_btn.setBackgroundResource(R.drawable.blue_button_left);
				populars_btn.setTextAppearance(ctx, R.style.blue_button_active);
				populars_btn.setBackgroundResource(R.drawable.blue_button_right_active);
			}
			else
			{
				recents_btn.setTextAppearance(ctx, R.style.blue_button);
				recents_btn.setBackgroundResource(R.drawable.blue_button_left);
				populars_btn.setTextAppearance(ctx, R.style.blue_button);
				populars_btn.setBackgroundResource(R.drawable.blue_button_right);
			}
			
			// Must come before the two order resets below, because they branch on activeSection.
			activeSection = sectionValue;
			
			setAZOrder(null);
			setDateOrder(null);
			
			Utils.setTypeface(recents_btn, ctx, R.string.archivo_bold);
			Utils.setTypeface(populars_btn, ctx, R.string.archivo_bold);
			
			if(trigger) {
				loadContent();
			}
		}
		
		
		
	}
    
    /**
     * Toggles the tapped channel as the filter. Selecting one first clears every mark in the
     * current on-demand list, so at most one channel is marked. When both filters end up empty,
     * the menu falls back to Recents and reloads. Otherwise it switches to the program list under
     * the date order. Example: in Recents, tapping channel X stores X's id, and
     * setRecentsPopulares(NONE,true) loads once; afterwards the sort buttons regain full alpha and
     * the date order is reapplied.
     */
    void setChannelFilter(Channel selected) {
    	
		if(selected.isSelected()) {
			selected.setSelected(false);
			activeChannelFilter = null;
		}
		else {
			
        	// Uses the radio list for the Audio tab and the TV list for any other tab.
        	Utils.removeChannelFilters(activeTab == Utils.AUDIO_TAB ? Utils.submenu_ondemand_radio_channels : Utils.submenu_ondemand_tv_channels);
        	
        	selected.setSelected(true);
        	
			activeChannelFilter = selected.getId();
		}
		
		((LeftMenuList_Channels_Adapter)channelFilterListView.getAdapter()).notifyDataSetChanged();
		
		if(activeCategoryFilter == null && activeChannelFilter == null) {
			setRecentsPopulares(Utils.RECENTS,true);
		}
		else {

			selectedProgram = null;
			
			// Already in the program list: restore the sort buttons, reapply the date order and
			// reload with the new filter.
			if(activeSection == Utils.NONE) {
				
				date_btn.getBackground().setAlpha(255);
				az_btn.getBackground().setAlpha(255);
				
				setDateOrder(activeOrderDate);
				loadContent();
			}
			else {
				// Leaving a section: this call stores NONE and loads content. The sort buttons are
				// re-enabled after that load.
				setRecentsPopulares(Utils.NONE,true);
				
				date_btn.getBackground().setAlpha(255);
				az_btn.getBackground().setAlpha(255);
				setDateOrder(activeOrderDate);
			}
		}
    }
    
    /**
     * Same flow as setChannelFilter, for categories. Utils.removeCategoryFilters takes no list,
     * because a single category list serves both video and audio.
     */
    void setCategoryFilter(Category selected) {
    	if(selected.isSelected()) {
    		selected.setSelected(false);
			activeCategoryFilter = null;
		}
		else {
        	Utils.removeCategoryFilters();
        	selected.setSelected(true);
			activeCategoryFilter = selected.getId();
		}
		
		((LeftMenuList_Categories_Adapter)categoryFilterListView.getAdapter()).notifyDataSetChanged();
		
		if(activeCategoryFilter == null && activeChannelFilter == null) {
			setRecentsPopulares(Utils.RECENTS,true);
		}
		else {
			
			selectedProgram = null;
			
			if(activeSection == Utils.NONE) {
				
				date_btn.getBackground().setAlpha(255);
				az_btn.getBackground().setAlpha(255);
				
				setDateOrder(activeOrderDate);
				loadContent();
			}
			else {
				setRecentsPopulares(Utils.NONE,true);
				
				date_btn.getBackground().setAlpha(255);
				az_btn.getBackground().setAlpha(255);
				setDateOrder(activeOrderDate);
			}
		}
    }
	
	
	/**
	 * Drops the channel and category filters and clears their selection marks in the current
	 * on-demand channel list (radio for 22, TV otherwise). The null checks allow calls before
	 * adapters are attached, as happens on the first selectTab.
	 */
	void removeListFilters(){
		
		activeChannelFilter = null;
		activeCategoryFilter = null;
		Utils.removeListFilters(activeTab == Utils.AUDIO_TAB ? Utils.submenu_ondemand_radio_channels : Utils.submenu_ondemand_tv_channels);
		
		if(channelFilterListView != null && channelFilterListView.getAdapter() != null)
			((LeftMenuList_Channels_Adapter)channelFilterListView.getAdapter()).notifyDataSetChanged();
		
		if(categoryFilterListView != null && categoryFilterListView.getAdapter() != null)
			((LeftMenuList_Categories_Adapter)categoryFilterListView.getAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * Clears the section, sort and filters, then fills the channel and category lists for video.
	 * Content is loaded every time on non-mobile devices. On mobile it is loaded only while
	 * Utils.boot is set, which is then cleared, so only the first on-demand view after start loads
	 * by itself.
	 */
	void video(){
		D.log(TAG,"VIDEO");
	
    	resetSelectors();
    	
    	getChannels("video");
		getCategories("video");
    	
		if(!Utils.isMobile) 
			loadContent();
		else if(Utils.boot){
			loadContent();
			Utils.boot = false;
		}
	}
	
	/**
	 * Audio counterpart of video(), with the same load rule driven by Utils.boot.
	 */
	void audio(){
		D.log(TAG,"AUDIO");
		
    	resetSelectors();
    	
    	getChannels("audio");
		getCategories("audio");
    	
		if(!Utils.isMobile) 
			loadContent();
		else if(Utils.boot)
		{
			loadContent();
			Utils.boot = false;
		}
	}
	
	void resetSelectors(){
		D.log(TAG,"resetSelectors");
		
    	// On mobile after boot the menu opens with no section, so the user picks one. During boot,
    	// or on other devices, it opens with Utils.startSection.
    	activeSection = Utils.isMobile && !Utils.boot ? Utils.NONE :  Utils.startSection;
		
		activeOrderBy = Utils.startOrderBy;
		activeOrderAZ = "desc";
		activeOrderDate = "desc";
		
		activeCategoryFilter = null;
		activeChannelFilter = null;
		
		// Redraws the section and sort buttons for the reset state without loading; trigger is
		// false.
		setRecentsPopulares(activeSection,false);
	}
	
	void guide(){
		D.log(TAG,"GUIDE");
		
		// Always opens the guide on Utils.startGuideMenu, which also starts that guide's load.
		setGuideMenu(Utils.startGuideMenu);
	}
	
	/**
	 * With a cached radio list, clears the old marks, rebuilds the adapter and hides the progress
	 * bar. On non-mobile devices, or during boot, it also plays the first channel. An empty list
	 * leaves nothing selected. Without a cache the list is fetched in the background under the
	 * same auto-select rule.
	 */
	void liveradio(){
		D.log(TAG,"LIVE RADIO");
		
		if(Utils.submenu_live_radio_channels != null)
		{
			Utils.removeListFilters(Utils.submenu_live_radio_channels);
			channelLiveListView.setAdapter(new LeftMenuList_LiveChannels_Adapter(act,R.layout.left_menu_list_item_layout,Utils.submenu_live_radio_channels));
			
			boolean loadFirstChannel = (!Utils.isMobile || Utils.boot);
			
			if(loadFirstChannel && !Utils.submenu_live_radio_channels.isEmpty()) {
				updateLiveChannel(Utils.submenu_live_radio_channels.get(0));
				Utils.boot = false;
			}
			
			ProgressBar pb = (ProgressBar) layout.findViewById(R.id.channels_live_loading);
			channelLiveListView.setVisibility(View.VISIBLE);
			pb.setVisibility(View.GONE);
			
			if(Utils.isMobile)
				Utils.setListViewHeightBasedOnChildren(channelLiveListView);
		}
		else
		{
			getLiveChannels("audio");
		}
	}
	
	/**
	 * TV counterpart of liveradio: it uses the TV cache, or fetches with "video" when there is
	 * none.
	 */
	void livetv(){
		D.log(TAG,"LIVE TV");
		
		if(Utils.submenu_live_tv_channels != null)
		{
			Utils.removeListFilters(Utils.submenu_live_tv_channels);
			channelLiveListView.setAdapter(new LeftMenuList_LiveChannels_Adapter(act,R.layout.left_menu_list_item_layout,Utils.submenu_live_tv_channels));

			boolean loadFirstChannel = (!Utils.isMobile || Utils.boot);
			
			if(loadFirstChannel && !Utils.submenu_live_tv_channels.isEmpty()) {
				updateLiveChannel(Utils.submenu_live_tv_channels.get(0));
				Utils.boot = false;
			}
			
			ProgressBar pb = (ProgressBar) layout.findViewById(R.id.channels_live_loading);
			channelLiveListView.setVisibility(View.VISIBLE);
			pb.setVisibility(View.GONE);
			
			if(Utils.isMobile)
				Utils.setListViewHeightBasedOnChildren(channelLiveListView);
		}
		else
		{
			getLiveChannels("video");
		}

	}
	
	void search(){
		D.log(TAG,"SEARCH");
		
		act.hideSplashscreen();
	}
	
	void highlights(){
		
		D.log(TAG,"HIGHLIGHTS");
		
		act.hideSplashscreen();
		
		if(!Utils.isMobile)
			act.setHighlightContent();
		else if(Utils.boot)
		{	
			act.setHighlightContent();
			Utils.boot = false;
		}
	}
	
	void info(){
		D.log(TAG,"INFO");
		
		Utils.tracker.trackScreenView("RTP Info");
		
		act.hideSplashscreen();
	}
	

	/**
	 * Callers pass the literals "video" or "audio". If the matching on-demand channel cache
	 * exists, a fresh adapter is set and the progress bar is hidden. If it does not,
	 * GetChannelList receives the list view and the progress bar to fill them when the load
	 * finishes.
	 */
	void getChannels(String ctype){
		
		boolean exists = false;
		
		if(ctype == "video" && Utils.submenu_ondemand_tv_channels != null) {			
			exists = true;
			
			channelFilterListView.setAdapter(new LeftMenuList_Channels_Adapter(act,R.layout.left_menu_list_item_layout,Utils.submenu_ondemand_tv_channels));
			
			if(Utils.isMobile)
				Utils.setListViewHeightBasedOnChildren(channelFilterListView);
		}
		if(ctype == "audio" && Utils.submenu_ondemand_radio_channels != null) {			
			exists = true;
			
			channelFilterListView.setAdapter(new LeftMenuList_Channels_Adapter(act,R.layout.left_menu_list_item_layout,Utils.submenu_ondemand_radio_channels));

			if(Utils.isMobile)
				Utils.setListViewHeightBasedOnChildren(channelFilterListView);
		}
		
		if(!exists) {
			ProgressBar pb = (ProgressBar) layout.findViewById(R.id.channels_od_loading);
			GetChannelList asyncTask = new GetChannelList(channelFilterListView,pb,act,ctype);
			asyncTask.execute();
		}
		else {
			((ProgressBar) layout.findViewById(R.id.channels_od_loading)).setVisibility(View.GONE);
		}
	}
	
	/**
	 * One shared category cache serves both types; ctype only matters for the background load when
	 * the cache is still empty.
	 */
	void getCategories(String ctype){
		if(Utils.submenu_categories != null) {
			categoryFilterListView.setAdapter(new LeftMenuList_Categories_Adapter(act,R.layout.left_menu_list_item_layout,Utils.submenu_categories));
			
			if(Utils.isMobile)
				Utils.setListViewHeightBasedOnChildren(categoryFilterListView);
			
			((ProgressBar) layout.findViewById(R.id.categories_loading)).setVisibility(View.GONE);
		}
		else {
			ProgressBar pb = (ProgressBar) layout.findViewById(R.id.categories_loading);
			
			GetCategoriesList asyncTask = new GetCategoriesList(categoryFilterListView,pb,act,ctype);
			asyncTask.execute();
		}
	}
	
	void getLiveChannels(String ctype){
		// The auto-select flag is computed now, when the task is created, not when it finishes.
		GetLiveChannelList asyncTask = new GetLiveChannelList(ctype,(!Utils.isMobile || Utils.boot));
		asyncTask.execute();
		
	}
	
	
	/**
	 * Only stores the program. The next loadContent made while no section is active shows that
	 * program's episodes.
	 */
	public void setProgram(Program p){
		D.log(TAG,"SET PROGRAM: "+p);
		
		selectedProgram = p;
	}
	
	/**
	 * Opens On Demand with the Video or Audio child tab directly, without going through selectTab.
	 * For that reason no video() or audio() reset runs and no grid content is loaded here; only
	 * the channel and category lists are filled. The section becomes NONE and the date button is
	 * turned off. If tab is neither VIDEO_TAB nor AUDIO_TAB, activeTab stays VIDEO_TAB and no
	 * lists are filled.
	 */
	public void openFromGuide(int tab,String order,int orderBy){

		hideAllSubmenuElements();
		deselectTab(activeTab);
		activeTab = Utils.VIDEO_TAB;
		
		// Runs before setDateOrder(null) so that, with the section now NONE, the date button takes
		// the plain disable branch without dimming.
		setRecentsPopulares(Utils.NONE,false);
		setDateOrder(null);

		TextView tabLabel = (TextView) layout.findViewById(R.id.ondemand_label);
    	
    	setActiveTab(tabLabel);
    	
    	submenu_title.setText(R.string.vod);

		toogleView(ondemand_layout,true);
		
		switch(tab)
		{
			case Utils.VIDEO_TAB:
			{
				deselectTab(Utils.AUDIO_TAB);
				
				TextView subTabLabel = (TextView) layout.findViewById(R.id.video_label);
		    	
		    	setActiveTab(subTabLabel);
		    	
		    	submenu_title.setText(R.string.vod);

				toogleView(ondemand_layout,true);
				openSubTab(Utils.DEMAND_TAB);
		
				activeTab = tab;
				
				act.resetBackStack();
				
				getChannels("video");
				getCategories("video");
				
				
				
				break;
			}
			
			case Utils.AUDIO_TAB:
			{
				deselectTab(Utils.VIDEO_TAB);
				
				TextView subTabLabel = (TextView) layout.findViewById(R.id.audio_label);
		    	
		    	setActiveTab(subTabLabel);
		    	
		    	submenu_title.setText(R.string.aod);

				toogleView(ondemand_layout,true);
				
				openSubTab(Utils.DEMAND_TAB);
		
				activeTab = tab;
				
				act.resetBackStack();
				
				getChannels("audio");
				getCategories("audio");
				
				break;
			}
		}
		
		
	}
	
	/**
	 * Returns at once for the tab already active; -1 stands for the current activeTab. A tap on On
	 * Demand while Video or Audio is open, or on Live while TV or Radio is open, is ignored.
	 * Example: from Start, tapping On Demand marks the parent tab, opens its child row and calls
	 * selectTab(VIDEO_TAB), which shows the on-demand panel and runs video().
	 */
	public void selectTab(int tabName,boolean triggerLoad){
		D.log(TAG,"MenuFragment selectTab: "+tabName+", activeTab: "+activeTab);
		
		
		if(tabName == activeTab)
			return;
		
		if(tabName < 0)
			tabName = activeTab;
		
		if((tabName == Utils.DEMAND_TAB && (activeTab == Utils.AUDIO_TAB || activeTab == Utils.VIDEO_TAB)))
			return;
		
		if((tabName == Utils.LIVE_TAB && (activeTab == Utils.TV_TAB || activeTab == Utils.RADIO_TAB)))
			return;
		
		
		// Parent tabs keep the current panel, because the child call they make replaces it.
		// Top-level leaf tabs also collapse both parent tabs and their child rows.
		if(!(tabName == Utils.DEMAND_TAB || tabName == Utils.LIVE_TAB)) {
			hideAllSubmenuElements();
			
			if(!(tabName == Utils.AUDIO_TAB || tabName == Utils.VIDEO_TAB || tabName == Utils.TV_TAB || tabName == Utils.RADIO_TAB)) {
				deselectTab(Utils.DEMAND_TAB);
				deselectTab(Utils.LIVE_TAB);
			}
		}
		
		// Runs while activeTab still names the tab being left, so the marks are cleared on that
		// tab's channel list.
		removeListFilters();

		
		TextView tabLabel;
		
		switch (tabName) {
			case Utils.SEARCH_TAB: {
				// Top-level tabs deselect whatever tab was active before.
				deselectTab(activeTab);
				
				tabLabel = (TextView) layout.findViewById(R.id.search_label);
				setActiveTab(tabLabel);
				
				submenu_title.setText(R.string.search);
				
				toogleView(search_layout,true);
				
				activeTab = tabName;
				
				search();
				
				break;
			}
			case Utils.START_TAB: {
				deselectTab(activeTab);
				
				tabLabel = (TextView) layout.findViewById(R.id.start_label);
				setActiveTab(tabLabel);
				
				submenu_title.setText(R.string.destaques);
				
				toogleView(highlights_layout,true);
				
				activeTab = tabName;
				
				act.resetBackStack();
				
				highlights();
				
				break;
			}
			case Utils.DEMAND_TAB: {
				deselectTab(activeTab);
				
				deselectTab(Utils.LIVE_TAB);
				
				tabLabel = (TextView) layout.findViewById(R.id.ondemand_label);
				
				setActiveTab(tabLabel);
				
				// activeTab is set to the parent before the child call below, so that call passes
				// the same-tab check and the parent check.
				activeTab = tabName;
				
				openSubTab(Utils.DEMAND_TAB);
				
				selectTab(Utils.VIDEO_TAB,true);
				
				break;
			}
			case Utils.VIDEO_TAB: {
				// Child tabs deselect only their sibling. The parent label stays drawn active.
				deselectTab(Utils.AUDIO_TAB);
				
				tabLabel = (TextView) layout.findViewById(R.id.video_label);
				
				setActiveTab(tabLabel);
				
				submenu_title.setText(R.string.vod);
				
				toogleView(ondemand_layout,true);
				
				
				openSubTab(Utils.DEMAND_TAB);
				
				activeTab = tabName;
				
				act.resetBackStack();
				
				video();
				
				break;
			}
			case Utils.AUDIO_TAB: {
				deselectTab(Utils.VIDEO_TAB);
				
				tabLabel = (TextView) layout.findViewById(R.id.audio_label);
				
				setActiveTab(tabLabel);
				
				submenu_title.setText(R.string.aod);
				
				toogleView(ondemand_layout,true);
				
				openSubTab(Utils.DEMAND_TAB);
				
				activeTab = tabName;
				
				act.resetBackStack();
				
				audio();
				
				break;
			}
			case Utils.LIVE_TAB: {
				deselectTab(activeTab);
				
				deselectTab(Utils.DEMAND_TAB);
				
				tabLabel = (TextView) layout.findViewById(R.id.live_label);
				
				setActiveTab(tabLabel);
				
				activeTab = tabName;
				
				openSubTab(Utils.LIVE_TAB);
				
				selectTab(Utils.TV_TAB,true);
				
				break;
			}
			case Utils.TV_TAB: {
				deselectTab(Utils.RADIO_TAB);
				
				tabLabel = (TextView) layout.findViewById(R.id.livetv_label);
				
				setActiveTab(tabLabel);
				
				submenu_title.setText(R.string.livetv);
				
				toogleView(live_layout,true);
				
				activeTab = tabName;
				
				openSubTab(Utils.LIVE_TAB);
				
				act.resetBackStack();
				
				livetv();
				
				break;
			}
			case Utils.RADIO_TAB: {
				deselectTab(Utils.TV_TAB);
				
				tabLabel = (TextView) layout.findViewById(R.id.liveradio_label);
				
				setActiveTab(tabLabel);
				
				submenu_title.setText(R.string.liveradio);
				
				toogleView(live_layout,true);
				
				activeTab = tabName;
				
				openSubTab(Utils.LIVE_TAB);
				
				act.resetBackStack();
				
				liveradio();
				
				break;
			}
			case Utils.GUIDE_TAB: {
				deselectTab(activeTab);
				
				tabLabel = (TextView) layout.findViewById(R.id.guide_label);
				setActiveTab(tabLabel);
				
				submenu_title.setText(R.string.guide);
				
				toogleView(guide_layout,true);
				
				activeTab = tabName;
				
				act.resetBackStack();
				
				guide();
				
				break;
			}
			case Utils.INFO_TAB: {
				deselectTab(activeTab);
				
				tabLabel = (TextView) layout.findViewById(R.id.info_label);
				setActiveTab(tabLabel);
				
				submenu_title.setText(R.string.info);
				
				toogleView(info_layout,true);
				
				activeTab = tabName;
				
				act.resetBackStack();
				
				info();
				
				break;
			}
		}
	}
	
	/**
	 * Draws a tab label as active: active text style, dark blue background and the bold font
	 * applied again.
	 */
	void setActiveTab(TextView tabLabel){
		tabLabel.setTextAppearance(ctx, R.style.tab_style_active);
		tabLabel.setBackgroundResource(R.color.dark_blue);
		Utils.setTypeface(tabLabel, ctx, R.string.archivo_bold);
	}
	
	void setInactiveTab(TextView tabLabel){
		tabLabel.setTextAppearance(ctx, R.style.tab_style);
		// Resource id 0 removes the background.
		tabLabel.setBackgroundResource(0);
		Utils.setTypeface(tabLabel, ctx, R.string.archivo_bold);
	}
	
	/**
	 * Parent tabs also collapse their child row. Child tabs get back the plain text style and
	 * font; their background is not changed here. An unknown tab code does nothing.
	 */
	void deselectTab(int tabName){
		
		D.log(TAG,"deselectTab: "+tabName);
		
		TextView tabLabel;
		
		switch (tabName) {
			case Utils.SEARCH_TAB: {
				tabLabel = (TextView) layout.findViewById(R.id.search_label);
				setInactiveTab(tabLabel);
				break;
			}
			case Utils.START_TAB: {
				tabLabel = (TextView) layout.findViewById(R.id.start_label);
				setInactiveTab(tabLabel);
				break;
			}
			case Utils.DEMAND_TAB: {
				
				tabLabel = (TextView) layout.findViewById(R.id.ondemand_label);
				setInactiveTab(tabLabel);
				
				closeSubTab(Utils.DEMAND_TAB);
				
				break;
			}
			case Utils.VIDEO_TAB: {
				tabLabel = (TextView) layout.findViewById(R.id.video_label);
				tabLabel.setTextAppearance(ctx, R.style.tab_style);
				
				Utils.setTypeface(tabLabel, ctx, R.string.archivo_bold);
				break;
			}
			case Utils.AUDIO_TAB: {
				tabLabel = (TextView) layout.findViewById(R.id.audio_label);
				tabLabel.setTextAppearance(ctx, R.style.tab_style);
				Utils.setTypeface(tabLabel, ctx, R.string.archivo_bold);
				break;
			}
			case Utils.LIVE_TAB: {
				tabLabel = (TextView) layout.findViewById(R.id.live_label);
				
				setInactiveTab(tabLabel);
				
				closeSubTab(Utils.LIVE_TAB);
				
				break;
			}
			case Utils.TV_TAB: {
				tabLabel = (TextView) layout.findViewById(R.id.livetv_label);
				tabLabel.setTextAppearance(ctx, R.style.tab_style);
				Utils.setTypeface(tabLabel, ctx, R.string.archivo_bold);
				break;
			}
			case Utils.RADIO_TAB: {
				tabLabel = (TextView) layout.findViewById(R.id.liveradio_label);
				tabLabel.setTextAppearance(ctx, R.style.tab_style);
				Utils.setTypeface(tabLabel, ctx, R.string.archivo_bold);
				break;
			}
			case Utils.GUIDE_TAB: {
				tabLabel = (TextView) layout.findViewById(R.id.guide_label);
				setInactiveTab(tabLabel);
				break;
			}
			case Utils.INFO_TAB: {
				tabLabel = (TextView) layout.findViewById(R.id.info_label);
				setInactiveTab(tabLabel);
				break;
			}
		}
	}
	
	/**
	 * Hides the six main panels. The child-tab rows are left as they are.
	 */
	void hideAllSubmenuElements(){
		toogleView(search_layout,false);
		toogleView(highlights_layout,false);
		toogleView(ondemand_layout,false);
		toogleView(live_layout,false);
		toogleView(guide_layout,false);
		toogleView(info_layout,false);
	}
	
	/**
	 * Shows one child row and closes the other, so at most one of the two is open.
	 */
	void openSubTab(int tab){
		if(tab == Utils.DEMAND_TAB){
			ondemand_sub_layout.setVisibility(View.VISIBLE);
			closeSubTab(Utils.LIVE_TAB);
		}
		else{
			live_sub_layout.setVisibility(View.VISIBLE);
			closeSubTab(Utils.DEMAND_TAB);
		}
		
	}
	
	void closeSubTab(int tab){
		if(tab == Utils.DEMAND_TAB)
			ondemand_sub_layout.setVisibility(View.GONE);
		else
			live_sub_layout.setVisibility(View.GONE);
	}
	
	/**
	 * Picks what to ask the activity for, checking in this order. Recents or Popular gives an
	 * episode list titled with a type prefix. A selected program gives its episodes ordered by
	 * date using activeOrderDate. Otherwise the result is a program list sorted by the active
	 * order and titled with the filter names. Example: a channel filter named "A" and a category
	 * named "B" give "Programas: A / B"; only the channel gives "Programas: A"; no filters gives
	 * "Programas: ".
	 */
	void loadContent() {
		
		D.log(TAG,"loadVideoContent --> TAB: "+activeTab+" ; SECTION: "+activeSection);
		
		String title = "";

		if(activeSection == Utils.RECENTS) {
			// The prefix is "Vídeos: " for the Video tab and "Áudios: " for the Audio tab. Any
			// other tab gets no prefix.
			title = activeTab == Utils.VIDEO_TAB ? "Vídeos: " : activeTab == Utils.AUDIO_TAB ? "Áudios: " : "";
			title += getString(R.string.details_title_recents);
			
			gridLevel = Utils.EPISODES_LIST;	
			act.setGridContent(activeTab,title,activeSection,null,null,activeChannelFilter,activeCategoryFilter,gridLevel,null,false);	
		}
		else if(activeSection == Utils.POPULAR) {
			title = activeTab == Utils.VIDEO_TAB ? "Vídeos: " : activeTab == Utils.AUDIO_TAB ? "Áudios: " : "";
			title += getString(R.string.details_title_populars);

			gridLevel = Utils.EPISODES_LIST;	
			act.setGridContent(activeTab,title,activeSection,null,null,activeChannelFilter,activeCategoryFilter,gridLevel,null,false);	
		}
		else if(selectedProgram != null) {
			title = "Programas: ";
			title += selectedProgram.getTitle();
			
			gridLevel = Utils.EPISODES_LIST;	
			act.setGridContent(activeTab,title,Utils.NONE,activeOrderDate,Utils.ORDER_BY_DATE,activeChannelFilter,activeCategoryFilter,gridLevel,selectedProgram,false);
		}
		else {
			
			// Looks the filter id up in the radio list for the Audio tab and in the TV list
			// otherwise. A null result simply leaves the channel name out of the title.
			Channel ch = Utils.getChannelFromId(activeTab == Utils.AUDIO_TAB ? Utils.submenu_ondemand_radio_channels : Utils.submenu_ondemand_tv_channels,activeChannelFilter);
			
			String chname = ch != null ? ch.getName() : null;
			
			Category cat = Utils.getCategoryFromId(activeCategoryFilter);
			
			String catname = cat != null ? cat.getName() : null;
			
			title = "Programas: ";
			title += chname != null ? chname : "";
			title += chname != null && catname != null ? " / " : "";
			title += catname != null ? catname : "";
			
			gridLevel = Utils.PROGRAMS_LIST;	
			// The order string sent follows activeOrderBy: activeOrderAZ for A-Z and
			// activeOrderDate otherwise.
			act.setGridContent(activeTab,title,Utils.NONE,activeOrderBy == Utils.ORDER_BY_AZ ? activeOrderAZ : activeOrderDate,activeOrderBy,activeChannelFilter,activeCategoryFilter,gridLevel,null,false);
		}
		
	}

	
	/**
	 * Blank input sends no request.
	 */
	void searchContent(String inputString){
		if(Utils.notEmptyString(inputString)){
			act.setSearchContent(inputString,activeSearchType);
		}
	}
	
	/**
	 * Lets the activity mark a channel. It clears the marks on the list that belongs to the active
	 * tab; any other tab clears nothing. A null channel only clears. The live channel adapter is
	 * redrawn afterwards.
	 */
	public void setSelectedChannel(Channel channel) {

		switch(activeTab) {
			case Utils.VIDEO_TAB : {
				Utils.removeChannelFilters(Utils.submenu_ondemand_tv_channels);
				break;
			}
			case Utils.AUDIO_TAB : {
				Utils.removeChannelFilters(Utils.submenu_ondemand_radio_channels);
				break;
			}
			case Utils.TV_TAB : {
				Utils.removeChannelFilters(Utils.submenu_live_tv_channels);
				break;
			}
			case Utils.RADIO_TAB : {
				Utils.removeChannelFilters(Utils.submenu_live_radio_channels);
				break;
			}
		}
		
		if(channel != null) channel.setSelected(true);
		
		((LeftMenuList_LiveChannels_Adapter)channelLiveListView.getAdapter()).notifyDataSetChanged();
	}
	
	
	
    /**
     * Tapping the channel already marked does nothing, so the stream is not restarted. Otherwise
     * all marks in the current live list are cleared, this channel is marked, and the TV or radio
     * player is told to switch, with false as the second argument.
     */
    void updateLiveChannel(Channel livech) {
    	
		if(!livech.isSelected()) {
			Utils.removeChannelFilters(activeTab == Utils.RADIO_TAB ? Utils.submenu_live_radio_channels : Utils.submenu_live_tv_channels);
			
			livech.setSelected(true);
			
			((LeftMenuList_LiveChannels_Adapter)channelLiveListView.getAdapter()).notifyDataSetChanged();

			if(activeTab == Utils.TV_TAB)
				act.updateLiveTVChannel(livech,false);
			
			if(activeTab == Utils.RADIO_TAB)
				act.updateLiveRadioChannel(livech,false);
		}
    }
	
	/**
	 * GONE also removes the view from layout, so hidden panels take no space.
	 */
	void toogleView(View v,boolean show){
		if(show)
			v.setVisibility(View.VISIBLE);
		else
			v.setVisibility(View.GONE);
	}

    
	/**
	 * Loads guide channels for the current guideType on mobile. On failure the result is an empty
	 * list, which is handed to the adapter and stored in guide_channels; tapping TV or radio again
	 * retries.
	 */
	public class GetGuideChannels extends AsyncTask<Void,Void,ArrayList<Channel>> {
		
		@Override
		protected void onPreExecute() {
			// The list is hidden and the spinner shown until onPostExecute swaps them back.
			guide_channels_list.setVisibility(View.GONE);
			
			ProgressBar pb = (ProgressBar) layout.findViewById(R.id.channels_loading);
			pb.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected ArrayList<Channel> doInBackground(Void... arg0) {
			try{
				// guideType is read on the background thread when the task runs. A value set by a
				// later tap before this point is the one fetched.
				return Utils.connector.getGuideChannels(guideType);
			}
			catch(Exception e){
				D.log(TAG,e);
			}
			return new ArrayList<Channel>();
		}
		
		@Override
		protected void onPostExecute(ArrayList<Channel> channels) {
			D.log(TAG,"POST EXECUTE: "+channels);
			
			// Replaced before the adapter changes, so item taps always index the list the adapter
			// shows.
			guide_channels = channels;
			
			guide_channels_list.setAdapter(new LeftMenuList_LiveChannels_Adapter(act,R.layout.left_menu_list_item_layout,channels));
			
			act.hideSplashscreen();
			
			guide_channels_list.setVisibility(View.VISIBLE);
			
			ProgressBar pb = (ProgressBar) layout.findViewById(R.id.channels_loading);
			pb.setVisibility(View.GONE);
			
			if(Utils.isMobile)
				Utils.setListViewHeightBasedOnChildren(guide_channels_list);
		}
	}
	
	/**
	 * Loads a live channel list into the Utils cache, fetching only while that cache is null, then
	 * shows it. The list is hidden and the spinner shown during the load; in every outcome the
	 * spinner is hidden and the list and splash screen are updated.
	 */
	public class GetLiveChannelList extends AsyncTask<Void,Void,ArrayList<Channel>> {

		final String TAG = "GetVideoChannelList";
		
		/**
		 * Chosen by the caller: true on non-mobile devices or during boot, when the first channel
		 * should start playing.
		 */
		boolean autoSelect;
		String ctype;
		
		public GetLiveChannelList(String ct, boolean autoselectfirst){	
			ctype = ct;
			autoSelect = autoselectfirst;
		}
		
		@Override
		protected void onPreExecute() {
			
			ProgressBar pb = (ProgressBar) layout.findViewById(R.id.channels_live_loading);
			channelLiveListView.setVisibility(View.GONE);
			pb.setVisibility(View.VISIBLE);
			
		}
		
		@Override
		protected ArrayList<Channel> doInBackground(Void... arg0) {

			ArrayList<Channel> channels = null;
			
			try{
				
				// Callers pass the literals "video" or "audio"; any other value falls through and
				// returns null.
				if(ctype == "video") {
					if(Utils.submenu_live_tv_channels == null) {
						channels = Utils.connector.getTVLiveChannels();
						// The cache is written on the background thread, so later tab visits reuse
						// it without a new request.
						Utils.submenu_live_tv_channels = channels;
					}
					return Utils.submenu_live_tv_channels;
				}
				else if(ctype == "audio") {
					if(Utils.submenu_live_radio_channels == null) {
						channels = Utils.connector.getRadioLiveChannels();
						Utils.submenu_live_radio_channels = channels;
					}
					return Utils.submenu_live_radio_channels;
				}
			}
			catch(Exception e){
				D.log(TAG,e);
			}
			
			// Reached only on an exception or an unknown type. It is null unless the fetch itself
			// had already returned.
			return channels;
		}
		
		@Override
		protected void onPostExecute(ArrayList<Channel> channels) {
			D.log(TAG,"POST EXECUTE: "+channels);
			
			// A null result leaves the previous adapter in place; only the spinner and visibility
			// are updated.
			if(channels != null) {
				channelLiveListView.setAdapter(new LeftMenuList_LiveChannels_Adapter(act,R.layout.left_menu_list_item_layout,channels));

				if(autoSelect && !channels.isEmpty()) {
					// Plays the first channel and clears Utils.boot, so the automatic start
					// happens once per boot on mobile.
					updateLiveChannel(channels.get(0));
					Utils.boot = false;
				}
			}
			
			ProgressBar pb = (ProgressBar) layout.findViewById(R.id.channels_live_loading);
			channelLiveListView.setVisibility(View.VISIBLE);
			pb.setVisibility(View.GONE);
			
			if(Utils.isMobile)
				Utils.setListViewHeightBasedOnChildren(channelLiveListView);
			
			// Hidden in every outcome, including a failed load, so the splash screen cannot stay
			// on top.
			act.hideSplashscreen();
		}
	}


}
