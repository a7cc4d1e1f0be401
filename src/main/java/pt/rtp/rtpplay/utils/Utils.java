/*
 * Constants, process-wide mutable static state and stateless helpers shared by the app's screens.
 * The highlights array holds at most one selected entry: setSelectHighlight writes it, and the two
 * getters read it back with fixed fallbacks. The static category and channel lists are read by the
 * lookup and filter-reset helpers, and nothing in this class assigns them. Date helpers parse
 * "yyyy-MM-dd" strings and format them, mostly in the pt-PT locale. getJSONfromURL performs a
 * blocking HTTP GET that isContentBlocked builds on, and the remaining helpers convert between dp
 * and px, measure screens and lists, and format durations.
 */
package pt.rtp.rtpplay.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import pt.rtp.rtpplay.api.Category;
import pt.rtp.rtpplay.api.Channel;
import pt.rtp.rtpplay.api.Connector;
import pt.rtp.rtpplay.api.Guide;
import pt.rtp.rtpplay.api.Highlight;

public class Utils {
	
	
	// PREFERENCES
	public static final String PREFS_NAME = "MyPrefsFile";
	public static final boolean LIVE_RADIO_AUTO_PLAY = true;
	public static final boolean AUDIO_PLAYER_AUTO_PLAY = true;
	
	// ADS SETTINGS
	public static final String ADS_DOMAIN = "p.rtp.pt";
	public static final boolean ADS_ENABLED = true;

	// MENUS SETTINGS
	public static final int startGuideMenu = 1;
	public static final int startOrderBy = 1;
	/**
	 * DESC is referenced before its declaration, but it is a compile-time constant, so both
	 * defaults resolve to "desc".
	 */
	public static final String startOrderAZ = Utils.DESC;
	public static final String startOrderDate = Utils.DESC;
	public static final String startSearchType = null;
	
	// CONTENT TYPE SETTINGS
	public static final String VIDEO_CTYPE = "video";
	public static final String AUDIO_CTYPE = "audio";
	
	// ddemand and recents order by
	public static final int ORDER_BY_AZ 	= 0;
	public static final int ORDER_BY_DATE 	= 1;
	public static final int firstAd = 2;
	public static final int interval = 10;
	
	//SHARED MENU VARIABLES
	public static ArrayList<Category> submenu_categories;
	/**
	 * These static lists live for the whole process and have no synchronization, so they are
	 * shared by every screen that reads or writes them.
	 */
	public static ArrayList<Channel> 	 submenu_ondemand_tv_channels;
	public static ArrayList<Channel> 	 submenu_ondemand_radio_channels;
	public static ArrayList<Channel> 	 submenu_live_tv_channels;
	public static ArrayList<Channel> 	 submenu_live_radio_channels;
	public static boolean menu_opened = false;
	
	// SORT
	public static final String ASC = "asc";
	public static final String DESC = "desc";
	public static final int NONE = 0;
	public static final int RECENTS = 1;
	public static final int POPULAR = 2;
	
	//ACTIVITIES RESULT CODES
	public static final int VIDEO_DETAIL = 101;
	/**
	 * Some codes repeat: 100 is used by EPISODES_LIST and VIDEO_GRID, and 101 by VIDEO_DETAIL and
	 * PROGRAMS_LIST. A handler that receives 100 or 101 cannot tell which of the pair produced it
	 * from the value alone.
	 */
	public static final int EPISODES_LIST = 100;
	public static final int PROGRAMS_LIST = 101;
	public static final int AUDIO_LIST = 102;
	public static final int GUIDE_VIEW = 103;
	public static final int VIDEO_GRID = 100;
	public static final int GUIDE_TV = 1;
	public static final int GUIDE_RADIO = 2;
	
	//NAV BAR TABS CODES
	public static final int SEARCH_TAB = 0;
	public static final int START_TAB = 1;
	public static final int DEMAND_TAB = 2;
	public static final int LIVE_TAB = 3;
	public static final int GUIDE_TAB = 4;
	public static final int INFO_TAB = 5;
	/**
	 * Each two-digit sub-tab code begins with the digit of its parent tab: 21 and 22 with
	 * DEMAND_TAB (2), 31 and 32 with LIVE_TAB (3).
	 */
	public static final int VIDEO_TAB = 21;
	public static final int AUDIO_TAB = 22;
	public static final int TV_TAB = 31;
	public static final int RADIO_TAB = 32;
	
	//NAV BAR TABS INDEXES
	public static int startTab = Utils.START_TAB;
	public static int startSection = 1;
	
	private static final String TAG = "Utils";
	public static boolean mobileDataEnable = false;
	
	/**
	 * These are unscaled values; getLeftMargin multiplies them by the screen density and uses
	 * isMobile to choose between them.
	 */
	public static final int LEFT_MARGIN = 280;
	public static final int LEFT_MARGIN_MOB = 270;
	public static boolean isMobile = false;
	
	
	/**** Frags browser semaphores ****/
	public static boolean boot = true;
	public static String notifyMenuChanges = "MENU";
	
	/*** GUIDE VIEW ***/
	public static Map<String, Guide> mapGuide;
	
	
	/** HIGHLIGHTS 
	 *  Gerais = general
	 *  Informação = info
	 *  Ficção = fiction
	 *  Entretenimento = humor
	 *  Zig Zag = zigzag
	 * */
	
	public static final Highlight[] highlights =  
		{
			new Highlight( "general"	, "gerais" 		, "Gerais"			, true),
			new Highlight( "info"		, "informacao"	, "Informação" 		, false),
			new Highlight( "fiction"	, "entretenimento", "Ficção" 		, false),
			new Highlight( "humor"		, "humor"		, "Entretenimento" 	, false),
			new Highlight( "zigzag"		, "zigzag"		, "Zig Zag" 		, false)
		};
	
	/**
	 * Selects the highligh in the position
	 * @param position
	**/
	public static void setSelectHighlight(int position){
		// Exactly one entry ends up selected when position is between 0 and length-1. Any other
		// position deselects all of them, after which getSelectedHighlight returns 0 and
		// getSelectedHighlightName returns "Gerais".
		for(int i = 0; i < highlights.length; i++){
			if(position == i){
				highlights[i].setSelected(true);
			}
			else highlights[i].setSelected(false);
		}
	}
	
	/**
	 * Gets the selected highlight
	 * @return Selected highlight
	**/
	public static int getSelectedHighlight(){
		// The first selected entry wins, and 0 is returned when none is selected.
		for(int i = 0; i < highlights.length; i++){
			if(highlights[i].isSelected()){
				return i;
			}
		}
		return 0;
	}
	
	public static String getSelectedHighlightName(){
		// Returns a fixed "Gerais" when nothing is selected instead of reading it from the array.
		for(int i = 0; i < highlights.length; i++){
			if(highlights[i].isSelected()){
				return highlights[i].getLabel();
			}
		}
		return "Gerais";
	}
	
	/*** API CONNECTOR***/
	public static Connector connector;
	
	/*** ANALYTICS ***/
	public static Analytics tracker;
	
	/*** DIMENSIONS ***/
	public static Dimensions dimensions;
	
	/*** ImageLoader config ***/
	 public static ImageLoaderConfiguration getImageLoaderConfig(Context context){
		 // Thread priority is NORM_PRIORITY minus 2, which is 3. Disk cache files are named by the
		 // MD5 hash of the image URI, and LIFO processing loads the most recently requested images
		 // first.
		 return new ImageLoaderConfiguration.Builder(context)
			.threadPriority(Thread.NORM_PRIORITY - 2)
			.denyCacheImageMultipleSizesInMemory()
			.diskCacheFileNameGenerator(new Md5FileNameGenerator())
			.diskCacheSize(50 * 1024 * 1024) // 50 Mb
			.tasksProcessingOrder(QueueProcessingType.LIFO)
			.writeDebugLogs()
			.build();
	 }	
		
	/*** ImageLoader display options ***/
	public static DisplayImageOptions getImageLoaderOptions(){
		// RGB_565 uses 2 bytes per pixel and has no alpha channel. IN_SAMPLE_INT downscales by
		// whole-number factors while decoding. The view is reset before each load, so a recycled
		// view never shows its previous image.
		return new DisplayImageOptions.Builder()
			.cacheOnDisc()
			.cacheInMemory()
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.resetViewBeforeLoading()
			.build();
	 }
	
	/**
	 * Checks for an active network connection
	 * @param context
	 * @return True if connected or connecting
	 */
	public static boolean isConnected(Context context){
		  ConnectivityManager conMngr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		  NetworkInfo networkInfo = conMngr.getActiveNetworkInfo();
		  // getActiveNetworkInfo returns null when no network is active, so the null check yields
		  // false in that case.
		  if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
		   return true;
		  } else {
		   return false;
		  }
		}
	
	/**
	 * Checks the mobile connection
	 * @param context
	 * @return
	 */
	public static boolean isConnectedMobile(Context context){
	    ConnectivityManager conMngr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo mobNetInfo = conMngr.getActiveNetworkInfo();
	    // Unlike isConnected, this requires a fully established connection of mobile type, so
	    // Wi-Fi or a connection still in progress returns false.
	    if ( mobNetInfo != null && mobNetInfo.isConnected() && (mobNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) ){
	        return true;
	    }
	    return false;
	}    
	
	/**
	 * Gets a channel from the cached menu channels list
	 * @param channelId
	 * @return
	 */
	public static Channel getChannelFromId(ArrayList<Channel> channelsList, String channelId){
		// A null list or an unmatched id returns null, and the first matching channel wins.
		if(channelsList != null){
			for(Channel ch : channelsList)
				if(ch.getId().equals(channelId))
					return ch;
		}
		return null;			
	}
	
	/**
	 * Gets a category from the cached menu category list
	 * @param categoryId
	 * @return
	 */
	public static Category getCategoryFromId(String categoryId){
		if(submenu_categories != null){
			for(Category ca : submenu_categories)
				if(ca.getId().equals(categoryId))
					return ca;
		}
		
		return null;			
	}
	
	public static void removeChannelFilters(ArrayList<Channel> channelsList){
		if(channelsList != null)
			for(Channel chFilter : channelsList)
				chFilter.setSelected(false);
	}
	
	public static void removeCategoryFilters(){
		if(submenu_categories != null)
			for(Category catFilter : submenu_categories)
				catFilter.setSelected(false);
	}
	
	/**
	 * Clears the selection on the given channels and on the shared categories together.
	 */
	public static void removeListFilters(ArrayList<Channel> channelsList){
			removeChannelFilters(channelsList);
			removeCategoryFilters();
	}	
	
	/**
	 * Transforms the API date to a pretty date
	 * @param dateString
	 * @return
	 */
	public static String formatDate(String pattern, String dateString){
		// The input is parsed with the device's default locale and must start with yyyy-MM-dd. The
		// output uses pt-PT names, and any failure, including a null pattern or string, returns
		// the input string unchanged.
		SimpleDateFormat fromUser = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat myFormat = new SimpleDateFormat(pattern, new Locale("pt", "PT"));
		String formatedDate = null;
		try {
			formatedDate = myFormat.format(fromUser.parse(dateString));
		} catch (Exception e) {
			e.printStackTrace();
			formatedDate = dateString;
		}		
		
		return formatedDate;
	}
	
	/****************************************
	 * 	 GUIDE & CONTENT TIMMING FUNCTIONS
	 ****************************************/
	
	public static Date toDate(String string_date){
		Date date = null;
		try {
			// Returns null when parsing fails. addDays passes that null through, but addTime and
			// isBetween would throw on it.
			date = new SimpleDateFormat("yyyy-MM-dd").parse(string_date);
		} catch (ParseException e1) {
			D.log(TAG, e1);
			e1.printStackTrace();
		}
		
		return date;
	}
	
	/**
	 * Transform a Date object in a pretty date
	 * @param date
	 * @return
	 */
	public static String dateToString(Date date){
		String formatedDate = null;
		try {
			// A pattern of weekday, day and month is rendered with Portuguese names and then
			// upper-cased. A null date throws inside the try block, so the method returns null.
			formatedDate = new SimpleDateFormat("EEE d MMM", new Locale("pt", "PT")).format(date);
			formatedDate = formatedDate.toUpperCase();
		} catch (Exception e) {
			D.log(TAG, e);
			e.printStackTrace();
		}
		
		return formatedDate;
	}
	
	
	/**
	 * Transform a Date object in a pretty time string
	 * @param date
	 * @return
	 */
	public static String getTime(String time_format, Date date){
		String formatedDate = null;
		D.log(TAG, "" + date);
		try {	
			// Unlike dateToString, this uses the device's default locale, and the result is
			// upper-cased, so am/pm markers come out in capitals.
			formatedDate = new SimpleDateFormat(time_format).format(date);
			formatedDate = formatedDate.toUpperCase();
		} catch (Exception e) {
			D.log(TAG, e);
			e.printStackTrace();
		}
		
		return formatedDate;
	}
	
	public static Date addDays(Date d, int amount){
		// A null date is passed through as null rather than throwing.
		if(d == null)
			return null;
		
		Calendar c = Calendar.getInstance();
	    c.setTime(d);
	    c.add(Calendar.DATE, amount);
	 
	    return c.getTime();
	}
	
	public static Date addTime(Date d, int amount){
		Calendar c = Calendar.getInstance();
	    c.setTime(d);
	    // amount is in minutes, and a negative value moves the time backwards.
	    c.add(Calendar.MINUTE, amount);
	 
	    return c.getTime();
	}
	
	public static boolean isBetween(Date current, Date start, Date end){
		// Both bounds are exclusive, so a current time equal to start or end counts as outside.
		if(current.after(start) && current.before(end))
			return true;
		else
			return false;
	}
	
	public static boolean notEmptyString(String string){
		D.log(TAG, "notEmptyString: " + string);
		if(string == null || string.isEmpty())
			return false;
		else
			return true;
	}
	
	/************************************
	 * 	RIGHTS 
	 ***********************************/
	public static boolean isContentBlocked(String rights_url){
		  D.log(TAG, "RIGHTS:" + rights_url);
		  JSONObject json;
		  // Content stays locked by default. Only a successful fetch whose JSON has a nonzero
		  // "rights" value unlocks it, while a network error, malformed JSON or a missing key all
		  // leave it locked.
		  boolean locked = true;
		  try {
		    json = new JSONObject(getJSONfromURL(rights_url));	
		    if (json.has("rights")) {
		      int rights = json.getInt("rights");
		      if (rights != 0)
		    	  locked = false;
		    }       
		  } catch (Exception e) {
			  D.log(TAG, e);
		  }
		  
		  return locked;
	}

	/**
	 * Performs a blocking HTTP GET, so it must not run on the main thread. The stream is closed
	 * and the client's connections released even if reading throws.
	 */
	public static String getJSONfromURL(String url) throws Exception{
		String result = null;
		D.log(TAG, "JSON URL: " + url);
		//http get
		InputStream is = null;
		HttpClient httpclient = new DefaultHttpClient();
	    HttpGet httpget = new HttpGet(url);
	    HttpResponse response = httpclient.execute(httpget);
	    HttpEntity httpEntity = response.getEntity();
	    is = httpEntity.getContent();

		//convert response to string
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
	    // readLine strips each line terminator, and a "\n" is appended after every line. As a
	    // result the returned text always uses \n line endings and ends with one when the body is
	    // not empty.
	    StringBuilder sb = new StringBuilder();
	    String line = null;

	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } finally {
	        is.close();
	        httpclient.getConnectionManager().shutdown();
	    }
	    result=sb.toString();
	    D.log(TAG, "JSON RESULT: " + result);
		
		return result;
	}

	public static float getLeftMargin(Context c) {
		/***************************************
		 * 	GET LEFT MARGIN IN RELATIVE VALUES
		 ****************************************/
		int leftMarginApi = isMobile ?  LEFT_MARGIN_MOB : LEFT_MARGIN;
		// A density of 2.0 with the non-mobile margin gives 280 * 2.0 = 560 px.
		float density = c.getResources().getDisplayMetrics().density;
		D.log(TAG, "density:" + density);
		float leftMargin = leftMarginApi * density;		
		D.log(TAG, "leftMargin:" + leftMargin);
		return leftMargin;
	}
	
	public static String convertTime(long mili){
		SimpleDateFormat formatterHora = new SimpleDateFormat("mm:ss");
		int miliseconds = (int) mili;
		// A trace for 125500 ms: s=125, ms=500, minutos=2, segs=5, giving the string "2:5", which
		// the parse and format below turn into "02:05". Because ms is always below 1000, ms/1000
		// is always 0, so segundos equals segs.
		int s=miliseconds/1000;

		int ms=miliseconds%1000;
		int minutos=s/60;
		int segs=s%60;
		int segundos=segs+ms/1000;
		String horaFormatada = minutos+":"+segundos;
				
		try {
			Date mDate = formatterHora.parse(horaFormatada);
			// Minutes at or above 60 roll over into hours during parsing, which are then shown
			// too, so 3600000 ms shows "1:00:00".
			horaFormatada = (minutos >= 60 ? new SimpleDateFormat("H:mm:ss") : formatterHora).format(mDate);
		} catch (ParseException e) {
			e.printStackTrace();
		} 
		return horaFormatada;
	}
	
	public static String secsToMin(float duration) {
		// duration is in seconds. For example, 5400 gives mins=90, horas=1 and min=30, producing
		// "1h30". Minutes are not zero-padded, so 3900 gives "1h5".
		float mins = duration / 60.0f;
		int horas = (int) (mins / 60.0f);
		int min = (int) (mins % 60.0f);
		
		return String.valueOf(horas) + "h" + min;
	}

	public static void setTypeface(TextView view, Context ctx, int path) {
		// path is a string resource id whose text is an asset path to the font file. A new
		// Typeface is created on every call.
		String font_path = ctx.getResources().getString(path);			
		Typeface font = Typeface.createFromAsset(ctx.getAssets(), font_path);
		view.setTypeface(font);
	}
	
	public static int[] getScreenDimensions(Activity act){
		int[] dims = new int[2];
		Display display =  act.getWindowManager().getDefaultDisplay();
		
		Point size = new Point();
		display.getSize(size);
		// Index 0 holds the display width and index 1 the height, both in pixels.
		dims[0] = size.x;
		dims[1] = size.y;
		
		return dims;	
	}  
	
	public static int dpToPx(Context ctx, int dp){
		// This uses the system density, not ctx, and adding 0.5 rounds to the nearest pixel. For
		// example, 3 dp at a density of 1.5 gives 4.5 + 0.5, which is 5 px.
		float scale = Resources.getSystem().getDisplayMetrics().density;
		return (int)(dp * scale + 0.5f);		
	}
	
	public static int pxToDp(Context ctx, int px){
		DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
		// This divides by the physical horizontal dpi relative to 160 rather than by the density
		// bucket. For example, with an xdpi of 320, 100 px becomes 50 dp.
		return Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	public static void shareThis(Activity act, String link) {
		Intent sendIntent = new Intent();
	    sendIntent.setAction(Intent.ACTION_SEND);
	    sendIntent.putExtra(Intent.EXTRA_TEXT, link);
	    sendIntent.setType("text/plain");
	    // Shows the system app chooser titled "PARTILHAR:" with the link as plain text.
	    act.startActivity(Intent.createChooser(sendIntent, "PARTILHAR:"));
	}

	/**
	 * Sets the list's height to the sum of every row and divider, so all rows show at once without
	 * the list scrolling internally.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
	    ListAdapter listAdapter = listView.getAdapter(); 
	    if (listAdapter != null) {
	        int numberOfItems = listAdapter.getCount();

	        // Get total height of all items.
	        int totalItemsHeight = 0;
	        int width = listView.getWidth();
	        // Because the mode is UNSPECIFIED, the width value itself does not constrain the
	        // measurement. Before the list is laid out, getWidth returns 0.
	        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.UNSPECIFIED);
	        View item = null;
	        for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
	            // The previous row view is passed back as convertView, so an adapter that recycles
	            // views inflates only one.
	            item = listAdapter.getView(itemPos, item, listView);
	            item.setLayoutParams( new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT ));
	            item.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
	            totalItemsHeight += item.getMeasuredHeight();
	        }

	        // Get total height of all item dividers.
	        int totalDividersHeight = listView.getDividerHeight() * Math.max(0, numberOfItems - 1);

	        // Set list height.
	        ViewGroup.LayoutParams params = listView.getLayoutParams();
	        // Dividers sit only between rows. For example, 3 rows of 100 px with a 2 px divider
	        // give 300 + 2*2 = 304, and an empty list gives 0 because of the Math.max.
	        params.height = totalItemsHeight + totalDividersHeight;
	        listView.setLayoutParams(params);
	        // The new LayoutParams take effect only after a layout pass, which requestLayout
	        // schedules.
	        listView.requestLayout();
	    } 
	}		
}
