/*
 * Fills a grid with highlight items. An item flagged as an ad supplies its own prebuilt view,
 * which is returned unchanged. Every other item gets a freshly inflated cell with its title, an
 * audio or video symbol, a thumbnail from the shared ImageLoader and its description, with the
 * date field hidden.
 */
package pt.rtp.rtpplay.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import pt.rtp.rtpplay.R;
import pt.rtp.rtpplay.api.Highlight;
import pt.rtp.rtpplay.utils.D;
import pt.rtp.rtpplay.utils.Utils;

public class HighlightsGridViewAdapter extends BaseAdapter {
	
	String TAG = "HighlightsGridViewAdapter";
		
	LayoutInflater inflater;
	ArrayList<Highlight.HighlightItem> objects;
	ImageLoader imageLoader;
	
	public HighlightsGridViewAdapter (Context c, ArrayList<Highlight.HighlightItem> objs) {
		this.inflater = LayoutInflater.from(c);
		objects = objs;
		
		ImageLoader.getInstance().init(Utils.getImageLoaderConfig(c));
		imageLoader = ImageLoader.getInstance();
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
	public View getView(int position, View convertView, android.view.ViewGroup parent) {
		
		// Get current item
		Highlight.HighlightItem item = objects.get(position);
		D.log(TAG, item.toString());
		
		View v;
		
		// Check if it is a Ad
		if(item.isAd()){
			// Get it's View
			v = item.getView();
		}else{
			// Generate a View
			v = inflater.inflate(R.layout.details_grid_item_layout, null);
			
			// Title in grid
			TextView label = (TextView) v.findViewById(R.id.grid_item_title_text);
			label.setText(item.getTitle());
			
			// Icon symbol
			ImageView symbol = (ImageView) v.findViewById(R.id.grid_item_symbol);
			
			// A non-ad item must carry a non-null type; values other than audio or video leave the
			// layout's default symbol in place.
			if(item.getType().equals("audio")){
				symbol.setImageResource(R.drawable.grid_item_audio_icon);
			}
			
			if(item.getType().equals("video")){
				symbol.setImageResource(R.drawable.grid_item_video_icon);
			}
			
			// Thumbnail
			ImageView img = (ImageView) v.findViewById(R.id.grid_item_image);
			String src = item.getImageUrl();
			img.setTag(src);
			// The thumbnail URL is stored as the view's tag, and ImageLoader then loads it
			// asynchronously with the shared display options.
			imageLoader.displayImage(src, img, Utils.getImageLoaderOptions());
			
			// Description
			TextView desc = (TextView) v.findViewById(R.id.grid_item_desc_text);
			desc.setText(item.getDescription());
			
			// Hide date
			TextView date = (TextView) v.findViewById(R.id.grid_item_date_text);
			// Highlights show no date, so the field is set to GONE, which frees its space instead
			// of leaving an empty gap.
			date.setVisibility(View.GONE);
		}
		
		
		
		return v;
	}
}
