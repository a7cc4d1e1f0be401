/*
 * Loads the TV or radio on-demand channel list off the UI thread and shows it in the left-menu
 * ListView. onPreExecute swaps the list for a progress bar, and doInBackground returns the channel
 * list for the given type. onPostExecute sets the adapter, restores visibility and hides the
 * splash screen on the activity, which must be an RTPPlay for the cast to succeed.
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
import pt.rtp.rtpplay.adapters.LeftMenuList_Channels_Adapter;
import pt.rtp.rtpplay.api.Channel;
import pt.rtp.rtpplay.utils.D;
import pt.rtp.rtpplay.utils.Utils;

public class GetChannelList extends AsyncTask<Void,Void,ArrayList<Channel>>{
	final String TAG = "GetVideoChannelList";
	
	ListView listview = null;
	ProgressBar progressbar = null;
	Activity activity = null;
	String ctype = null;
	
	
	public GetChannelList(ListView l, ProgressBar p, Activity a, String ct) {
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
    protected ArrayList<Channel> doInBackground(Void... params) {
        //channel lists are fetched once and cached in Utils
    	ArrayList<Channel> channel = null;
        try{
        	if(ctype == "video"){
        		// Only the first run per type calls the connector. Later runs reuse the stored
        		// list, so a refresh needs the Utils field set back to null first.
        		if(Utils.submenu_ondemand_tv_channels == null){
        			Utils.submenu_ondemand_tv_channels = Utils.connector.getTVOnDemandChannels();
        			
        		}
        		channel = Utils.submenu_ondemand_tv_channels;
        		
        	}else if(ctype == "audio"){
        		if(Utils.submenu_ondemand_radio_channels == null){
        			Utils.submenu_ondemand_radio_channels = Utils.connector.getRadioOnDemandChannels();
        			
        		}
        		channel = Utils.submenu_ondemand_radio_channels;
        	}
        
        }catch (Exception e){
        	// A throwing fetch never assigns the cache, so it stays null and the next run tries
        	// again. Null is returned here.
        	D.log(TAG,e);
        }
        
        return channel;
    }

    @Override
    protected void onPostExecute(final ArrayList<Channel> channel){
    	D.log(TAG,"POST EXECUTE: "+channel);
    	
    	if(channel != null){
    		listview.setAdapter(new LeftMenuList_Channels_Adapter(activity,R.layout.left_menu_list_item_layout, channel));
    	}
    	
    	
    	
    	listview.setVisibility(View.VISIBLE);
    	
    	progressbar.setVisibility(View.GONE);
    	// The height is fitted to the children only when Utils.isMobile is true, and only after
    	// the adapter has been attached.
    	if(Utils.isMobile == true){
    		Utils.setListViewHeightBasedOnChildren(listview);
    	}
    	
    	((RTPPlay) activity).hideSplashscreen();
    	
    }
}
