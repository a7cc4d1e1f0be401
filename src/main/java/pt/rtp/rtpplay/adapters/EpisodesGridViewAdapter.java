/*
 * Renders a program's episodes as grid cells, with ad cells mixed in. getView branches on
 * Episode.isAd(): an ad cell is built once per position and kept in mapAds, with an Advertising
 * request whose image opens the ad's click address in WebViewer. Episode cells are inflated anew
 * on every call and filled with a media icon, episode number, formatted date, title and a
 * thumbnail loaded through the shared ImageLoader. The program id and ctype given to the
 * constructor feed the ad targeting path.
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

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import pt.rtp.rtpplay.R;
import pt.rtp.rtpplay.WebViewer;
import pt.rtp.rtpplay.api.Episode;
import pt.rtp.rtpplay.api.Program;
import pt.rtp.rtpplay.utils.Advertising;
import pt.rtp.rtpplay.utils.D;
import pt.rtp.rtpplay.utils.Utils;

public class EpisodesGridViewAdapter extends BaseAdapter {
	
	LayoutInflater inflater;
	ArrayList<Episode> objects;
	private ImageLoader imageLoader;
	String progId;
	Activity activity;
	/**
	 * Ad cell views keyed by adapter position, filled lazily in getView and never cleared here, so
	 * a position that once held an ad gets the same view back on every later call.
	 */
	HashMap<Integer, View> mapAds;
	String ctype;
	private PublisherAdView adView;
	final String TAG = "ADS";

	
	public EpisodesGridViewAdapter (Context c, Program prog, Activity act, String ctype) {
		this.inflater = LayoutInflater.from(c);
		objects = prog.getEpisodes();
		activity = act;
		progId = prog.getId();
		this.ctype = ctype;
		
		// Initialises the shared ImageLoader singleton with the app configuration, then keeps a
		// reference for the displayImage calls in getView.
		ImageLoader.getInstance().init(Utils.getImageLoaderConfig(c));
		imageLoader = ImageLoader.getInstance();
		
		mapAds = new HashMap<Integer, View>();
	}

	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are read from objects by position, so lookups through the adapter are not
		// supported: every item is null and every id is 0.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, android.view.ViewGroup parent) {
		
		D.log(TAG, "pos1: " + position);
		
		Episode item = objects.get(position);
		View v;
		
		if(item.isAd()){

			// Reusing the cached view keeps one Advertising request and one image load per ad
			// position, instead of new ones each time the grid scrolls back over it.
			if(mapAds.containsKey(position)){
				v = mapAds.get(position);
			}else{
				v = inflater.inflate(R.layout.details_grid_ad_item_layout, null);
				
				// HERE PUT THE AD
				if(Utils.isMobile){
				}
				
				// Targeting path built from the content type and program id; for example, ctype
				// "tv" and progId "123" give app_site.example/android/ondemand/tv/123.
				String arg = "app_site.example/android/ondemand/" + ctype + "/" + progId;
				
				final Advertising ad = new Advertising("245x250", "/0000000/YOUR_AD_UNIT", arg);
				
				final ImageView img = (ImageView) v.findViewById(R.id.adImage);
				String src = ad.getFileUrl();
				img.setTag(src);
				
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Go to webviewer
						Bundle bundle = new Bundle();
						// WebViewer reads this exact key in onCreate, so the name must match on
						// both sides.
						bundle.putString("WEBVIEWER_URL", ad.getClickUrl());
						Intent webViewIntent = new Intent(activity.getApplicationContext(), WebViewer.class);
						webViewIntent.putExtras(bundle);
						activity.startActivity(webViewIntent);
					}
				});
				imageLoader.displayImage(src, img, Utils.getImageLoaderOptions());

				mapAds.put(position, v);
			}
			
		}else{
			D.log(TAG, "pos2: " + position);
			// convertView is ignored and a fresh layout is inflated. Fields left untouched below,
			// such as the title when there is no episode number, therefore keep the layout's
			// defaults and never show another episode's values.
			v = inflater.inflate(R.layout.details_grid_item_layout, null);


			// Set proper symbol
			ImageView symbol = (ImageView) v.findViewById(R.id.grid_item_symbol);
			String contentType = item.getType();
			D.log("MediaApp", "CTYPE: " + item.toString());

			
			// Both audio and radio get the audio icon; any other type, including null, falls
			// through to the video icon.
			if (contentType != null && (contentType.equals("audio") || contentType.equals("radio")) ) {
				symbol.setImageResource(R.drawable.grid_item_audio_icon);
			}
			else {
				symbol.setImageResource(R.drawable.grid_item_video_icon);
			}

			// Episode nr as grid title
			TextView label = (TextView) v.findViewById(R.id.grid_item_title_text);
			if (Utils.notEmptyString(item.getNumber())) {
				label.setText("Ep. " + item.getNumber());
			}
			TextView dateT = (TextView) v.findViewById(R.id.grid_item_date_text);
			String date = Utils.formatDate("dd MMM yyyy", item.getDate());
			// The formatted date is lower-cased before display, so a month abbreviation appears in
			// lower case.
			dateT.setText(date.toLowerCase());
			TextView desc = (TextView) v.findViewById(R.id.grid_item_desc_text);

			desc.setText(item.getTitle());

			// Get image and display it in grid item
			ImageView img = (ImageView) v.findViewById(R.id.grid_item_image);
			String src = item.getAsset_thumb();
			img.setTag(src);
			imageLoader.displayImage(src, img, Utils.getImageLoaderOptions());

			
		}
		
		return v;
	}
}
