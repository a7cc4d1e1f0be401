/*
 * Adapts guide programmes to list rows. Each row shows the title and a start-to-end hour range,
 * plus a play icon when getRtpPlayProgramId() is non-null. The row gets a highlighted background
 * while the current time falls inside the programme's window.
 */
package pt.rtp.rtpplay.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import pt.rtp.rtpplay.R;
import pt.rtp.rtpplay.api.Guide;
import pt.rtp.rtpplay.utils.Utils;

public class GuideListAdapter extends ArrayAdapter<Guide.Prog>{
	
	LayoutInflater inflater;
	ArrayList<Guide.Prog> objects;
	Context ctx;
	
	public GuideListAdapter (Context context, int textViewResourceId, ArrayList<Guide.Prog> objects) {
		super (context, textViewResourceId, objects);
		this.inflater = LayoutInflater.from(context);
		this.objects = objects;
		this.ctx = context;
	}
	
	/*
	 * Inflates a guide row with the programme title and its start/end hours,
	 * highlighting the programme currently on air
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Guide.Prog item = objects.get(position);
		
   		// A new row is inflated on every call. The icon and the background are only ever switched
   		// on below, so a reused convertView would leave them on for rows that do not qualify.
   		View v = inflater.inflate(R.layout.guide_list_item, null);
   		
   		TextView text = (TextView) v.findViewById(R.id.guide_item_text);
   		text.setText(item.getTitle());
   	
		TextView hours = (TextView) v.findViewById(R.id.guide_item_hours);
		// With the HH:mm pattern, a programme running from 20:00 to 21:30 reads "20:00 - 21:30".
		String hoursString = Utils.getTime("HH:mm", item.getStartDate()) + " - " + Utils.getTime("HH:mm", item.getEndDate());
		hours.setText(hoursString);
		
		//set icon
		ImageView playIcon = (ImageView) v.findViewById(R.id.guide_item_icon);
		if(item.getRtpPlayProgramId() != null){
			playIcon.setVisibility(View.VISIBLE);
		}
		
		// check if current moment is inside prog window
		Date now = Calendar.getInstance().getTime();
		boolean showing = Utils.isBetween(now, item.getStartDate(), item.getEndDate());
		if(showing){
			v.setBackgroundResource(R.color.gray_selector);
		}
	    return v;
	}
}
