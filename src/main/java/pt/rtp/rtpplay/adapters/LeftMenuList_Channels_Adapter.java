package pt.rtp.rtpplay.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pt.rtp.rtpplay.R;
import pt.rtp.rtpplay.api.Channel;
import pt.rtp.rtpplay.utils.Utils;

public class LeftMenuList_Channels_Adapter extends ArrayAdapter<Channel>{

	LayoutInflater inflater;
	ArrayList<Channel> objects;
	Context ctx;

	public LeftMenuList_Channels_Adapter (Context context, int textViewResourceId, ArrayList<Channel> objects) {
		super (context, textViewResourceId, objects);
		this.inflater = LayoutInflater.from(context);
		this.objects = objects;
		this.ctx = context;
	}

	/*
	 * - For each channel, inflate a left menu list item layout setting the channel name
	 * - The selected channel gets the active background and the remove filter icon
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The first and last rows get their own active backgrounds. With a single row, position 0
		// wins the first-row style.
		final int LAST = objects.size() -1;

		// A fresh view is inflated on every call, so rows that are not selected need no reset of
		// background or icon.
		View v = inflater.inflate(R.layout.left_menu_list_item_layout, null);

		TextView label = (TextView) v.findViewById(R.id.list_item_text);
		label.setText(objects.get(position).getName());
		Utils.setTypeface(label, ctx, R.string.archivo_bold);

		// remove filter icon, shown only for the selected item
		ImageView icon = (ImageView) v.findViewById(R.id.remove_filter_icon);

		if(objects.get(position).isSelected()){
			
			if(position == 0)
				v.setBackgroundResource(R.drawable.blue_list_item_first_active);
			else if (position == LAST)
				v.setBackgroundResource(R.drawable.blue_list_item_last_active);
			else 
				v.setBackgroundResource(R.drawable.blue_list_item_active);
			icon.setVisibility(View.VISIBLE);
			label.setTextAppearance(ctx, R.style.blue_button_active);

		}

		return v;
	}
}
