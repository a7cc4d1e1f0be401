/*
 * Builds one channel's list item, showing its logo and current programme, and keeps that item
 * current. The constructor inflates the view, renders any EPG it was given, and posts a GetEPG
 * fetch on a Handler for when that programme ends. Each fetch result is rendered and posts the
 * next fetch, so the refresh loop runs until stopEPG removes the pending callback and sets
 * stopped. The Handler binds to the constructing thread's looper, so construction must happen on
 * such a thread.
 */
package pt.rtp.rtpplay.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;

import pt.rtp.rtpplay.R;
import pt.rtp.rtpplay.api.Channel;
import pt.rtp.rtpplay.api.EPG;

public class RelatedChannel {
	Context ctx;
	View itemView;
	Channel channel;
    ImageView imageView;
    ImageLoader imageLoader;
    EPG epg;
    TextView blackText, dateText;
    boolean selected;
    String type;
    Runnable runner;
    Handler hand;
    
    boolean stopped = false;
    
    public RelatedChannel (Channel c, Context context, boolean selected, String type, EPG epg){
    	channel = c;
    	ctx = context;
    	this.selected = selected;
    	this.type = type;
    	this.epg = epg;
    	ImageLoader.getInstance().init(Utils.getImageLoaderConfig(ctx));
		imageLoader = ImageLoader.getInstance();
		
		setView();
		
		// refresh when the current programme ends, or every 5 minutes without EPG
		long time_epg = 1000 * 60 * 5;
		if(epg != null){
			renderView();
			// The delay runs until the programme ends: an end time 90 seconds from now gives 90000
			// ms. An end time already past falls back to 5 minutes.
			time_epg = epg.getEndDate().getTime() - new Date().getTime();
			if (time_epg < 0) time_epg = 1000 * 60 * 5;
			D.log("RTPPlay", "END: "+epg.getEndDate().getTime()+"; now:"+new Date().getTime()+"; DELAY: "+time_epg);  
		} 
		
		runner = new Runnable() {
			@Override
			public void run() {
				new GetEPG().execute();
			}
		};
		hand = new Handler();
		hand.postDelayed(runner, time_epg);
    }
    
    public void setView(){
    	// The view is inflated without a parent, so it can be attached to any container later.
    	itemView = LayoutInflater.from(ctx).inflate(R.layout.related_channel, null);
    	
    	imageView = (ImageView) itemView.findViewById(R.id.related_item_img);
    	String src = channel.getImageUrl();
		imageView.setTag(src);
        this.imageLoader.displayImage(src, imageView, Utils.getImageLoaderOptions());
    	
    	dateText = (TextView) itemView.findViewById(R.id.related_item_date_text);
        blackText = (TextView) itemView.findViewById(R.id.related_item_black_text);
    	
    	ImageView selIcon = (ImageView) itemView.findViewById(R.id.related_selected_icon);
    	selIcon.setVisibility(selected?View.VISIBLE:View.GONE);  
    }
    
    public View getView(){
    	// The view is re-rendered on every call, so it shows whatever EPG is set at that moment.
    	renderView();
    	return itemView;
    }

	public void renderView(){
		if(epg != null){
			blackText.setText(epg.getTitle());
			String sd = Utils.getTime("HH:mm", epg.getStartDate());
			String ed = Utils.getTime("HH:mm", epg.getEndDate());
			dateText.setText(sd + " - " + ed);
			dateText.setVisibility(View.VISIBLE);
		} else {
			// Without EPG the time line is hidden and the title shows a fixed no-information text.
			dateText.setVisibility(View.GONE);
			blackText.setText("Sem informação disponível");}
	}
	
	public void setEPG(EPG e){
		// This does not redraw the view. The new data appears on the next getView or fetch.
		epg = e;
	}
	
	public void stopEPG(){
		D.log("RTP Play", "stopEPG: "+channel.getName());
		// A fetch already running is not cancelled. Its onPostExecute sees stopped and does not
		// post again.
		if (hand != null && runner != null){
			hand.removeCallbacks(runner);
			stopped = true;
		}
	}
	
	public class GetEPG extends AsyncTask<Void, Void, EPG>{
        @Override
        protected EPG doInBackground(Void... params) {
        	D.log("RTP Play", "GET EPG: "+channel.getName());
        	// This runs off the main thread. A null result is handled in onPostExecute.
        	return Utils.connector.getLiveEPGbyID(type, channel.getId());
        }

        @Override
        protected void onPostExecute(EPG result) {
        	long time_epg = 1000 * 60 * 5;
        	// A null result keeps the old EPG and view and tries again in 5 minutes.
        	if (result != null) {	
	        	epg = result;
	    		renderView();
	    		time_epg = epg.getEndDate().getTime() - new Date().getTime();
	    		if (time_epg < 0) time_epg = 1000 * 60 * 5;
	    		D.log("RTPPlay", "END: "+epg.getEndDate().getTime()+"; now:"+new Date().getTime()+"; DELAY: "+time_epg);
        	}
    		if (!stopped) hand.postDelayed(runner, time_epg);
        }
    }
    
}
