/*
 * Binds a list of Program items to grid cells, so getView returns either an ad cell or a program
 * cell for each position. Ad cells are built once per position, stored in mapAds and reused on
 * later calls. Program cells are inflated anew on each call. The constructor configures the shared
 * ImageLoader singleton, which both cell kinds then use to fetch and show their images. The
 * showDate flag chooses between episode details and promotion text, and ctype only feeds the ad
 * portal string.
 */
package pt.rtp.rtpplay.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import pt.rtp.rtpplay.R;
import pt.rtp.rtpplay.WebViewer;
import pt.rtp.rtpplay.api.Channel;
import pt.rtp.rtpplay.api.Program;
import pt.rtp.rtpplay.utils.Advertising;
import pt.rtp.rtpplay.utils.D;
import pt.rtp.rtpplay.utils.Utils;

public class ProgramsGridViewAdapter extends BaseAdapter {

	private static final String TAG = "ADS";
	
	ArrayList<Program> objects;	
	LayoutInflater inflater;
	Activity activity;
	ImageLoader imageLoader;
	Boolean showDate;
	String ctype = "video";
	
	// Ad views are cached per position so they are not reloaded on every scroll
	HashMap<Integer, View> mapAds;

	public ProgramsGridViewAdapter(Context context, ArrayList<Program> programs, Activity activity, boolean showDate, String ctype ) {
		inflater = LayoutInflater.from(context);
		this.objects = programs;
		this.activity = activity;
		this.showDate = showDate;
		this.ctype = ctype;
		
		// The singleton is configured here before it is read back, so every adapter instance
		// shares one loader.
		ImageLoader.getInstance().init(Utils.getImageLoaderConfig(context));
		imageLoader = ImageLoader.getInstance();
		
		mapAds = new HashMap<Integer, View>();
    }

	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;
		final Program item = objects.get(position);
		
		if (item.isAd()) {
			
			// A cached view is returned when the item at this position is an ad and the position
			// was built before. convertView is not used for either cell kind.
			if(mapAds.containsKey(position)) {
				rowView = mapAds.get(position);
			} else {
				rowView = inflater.inflate(R.layout.details_grid_ad_item_layout, null);
	
				final String zoneId = "/4203309/App_Play_Banner_RTP";
				
				final String portal = "app_play.rtp.pt/android/ondemand/" + ctype;

				// The ad is sized "245x250". Its file URL drives the image, and its click URL is
				// read only when the image is tapped.
				final Advertising ad = new Advertising("245x250", zoneId, portal);
				
				ImageView img = (ImageView) rowView.findViewById(R.id.adImage);
				final String src = ad.getFileUrl();
				img.setTag(src);
				
				img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("WEBVIEWER_URL", ad.getClickUrl());
						
						Intent webViewIntent = new Intent(activity.getApplicationContext(), WebViewer.class);
						webViewIntent.putExtras(bundle);
						activity.startActivity(webViewIntent);
					}
				});
				
				imageLoader.displayImage(src, img, Utils.getImageLoaderOptions());
				
				mapAds.put(position, rowView);
			}
		} else {
			rowView = inflater.inflate(R.layout.details_grid_item_layout, null);
			
			D.log("RTP Play", "ProgAdapter: " + item.toString());
			
			TextView title = (TextView) rowView.findViewById(R.id.grid_item_title_text);
			title.setText(item.getTitle());
			
			ImageView symbol = (ImageView) rowView.findViewById(R.id.grid_item_symbol);
			String contentType = null;
			
			Channel channel = item.getChannel();
			// The channel type takes precedence, and the item's own content type is used only when
			// there is no channel or its type is null or empty. For example, channel type "" with
			// item type "audio" gives the audio icon, and a null result from both leaves the
			// layout's default symbol.
			if (channel != null)
				contentType = channel.getType();
			
			if (contentType == null || contentType.isEmpty())
				contentType = item.getContentType();
			
			if (contentType != null && (contentType.equals("radio") || contentType.equals("audio")))
				symbol.setImageResource(R.drawable.grid_item_audio_icon);
			else if (contentType != null)
				symbol.setImageResource(R.drawable.grid_item_video_icon);
			
			ImageView img = (ImageView) rowView.findViewById(R.id.grid_item_image);
			final String src = item.getImage_url();
			img.setTag(src);
			imageLoader.displayImage(src, img, Utils.getImageLoaderOptions());
			
			TextView date = (TextView) rowView.findViewById(R.id.grid_item_date_text);
			// Every non-ad item needs a non-null episode here, since it is read even when the date
			// is then hidden.
			final String formattedDate = Utils.formatDate("dd MMM yyyy", item.getEpisode().getDate());
			date.setText(formattedDate.toLowerCase());
			if(!showDate) date.setVisibility(View.GONE);
	
			TextView desc = (TextView) rowView.findViewById(R.id.grid_item_desc_text);
			if(!showDate)
				desc.setText(item.getPromotion());
			else {
				String details = "";
				
				// With number "3" and title "Pilot" the text is "Ep. 3 - Pilot"; with neither it
				// stays empty.
				details += Utils.notEmptyString(item.getEpisode().getNumber()) ? "Ep. " + item.getEpisode().getNumber() : "";
				details += Utils.notEmptyString(item.getEpisode().getTitle()) ? " - " + item.getEpisode().getTitle() : "";

				desc.setText(details);
			}
			
		}
		
		return rowView;
	}

}
