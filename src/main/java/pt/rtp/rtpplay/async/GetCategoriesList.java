/*
 * Loads the category list off the UI thread and shows it in the left-menu ListView. onPreExecute
 * hides the list and shows the progress bar. doInBackground fetches categories through
 * Utils.connector and stores them in Utils.submenu_categories. onPostExecute attaches an adapter,
 * restores visibility and hides the splash screen. The activity passed in must be an RTPPlay,
 * since onPostExecute casts it to that type.
 */
package pt.rtp.rtpplay.async;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;

import pt.rtp.rtpplay.R;
import pt.rtp.rtpplay.RTPPlay;
import pt.rtp.rtpplay.adapters.LeftMenuList_Categories_Adapter;
import pt.rtp.rtpplay.api.Category;
import pt.rtp.rtpplay.utils.D;
import pt.rtp.rtpplay.utils.Utils;

public class GetCategoriesList extends AsyncTask<Void,Void,ArrayList<Category>>{
	final String TAG = "GetCategoriesList";
	
	ListView listview = null;
	ProgressBar progressbar = null;
	Activity activity = null;
	String ctype = null;
	
	
	public GetCategoriesList(ListView l, ProgressBar p, Activity a, String ct) {
		listview = l;
		activity = a;
		ctype = ct;
		progressbar = p;
	}
	    
    @Override
    protected void onPreExecute(){
        //hide the list and show the progress bar while loading
    	listview.setVisibility(View.GONE);
    	progressbar.setVisibility(View.VISIBLE);
    }

    @Override
    protected ArrayList<Category> doInBackground(Void... params) {
    	ArrayList<Category> category = null;
        try{
        	// Both type values take the same path: a fresh fetch that also overwrites the shared
        	// Utils.submenu_categories. Any other value leaves category null.
        	if(ctype == "video"){
        		
        		category = Utils.connector.getCategories();
        		Utils.submenu_categories = category;
        	}
        	
        	if(ctype == "audio"){
        		category = Utils.connector.getCategories();
        		
        		Utils.submenu_categories = category;
        	}
        
        }catch (Exception e){
        	// A failed fetch is only logged, so null reaches onPostExecute and the list is shown
        	// again without a new adapter.
        	D.log(TAG,e);
        }
        
        return category;
    }

    @Override
    protected void onPostExecute(final ArrayList<Category> category){
    	D.log(TAG,"POST EXECUTE: "+category);
    	
    	if(category != null){
    		listview.setAdapter(new LeftMenuList_Categories_Adapter(activity,R.layout.left_menu_list_item_layout, category));
    	}
    	
    	listview.setVisibility(View.VISIBLE);
    	
    	if(Utils.isMobile == true){
    		Utils.setListViewHeightBasedOnChildren(listview);
    	}
    	
    	progressbar.setVisibility(View.GONE);
    	
    	((RTPPlay) activity).hideSplashscreen();
    	
    }
}
