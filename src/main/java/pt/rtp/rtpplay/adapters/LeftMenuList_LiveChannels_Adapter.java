/*
 * Builds left-menu rows for live channels, each freshly inflated with the channel name in the bold
 * typeface. The selected channel's row gets an active background chosen by its position and the
 * blue_button_list_active text style.
 */
package pt.rtp.rtpplay.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import pt.rtp.rtpplay.R;
import pt.rtp.rtpplay.api.Channel;
import pt.rtp.rtpplay.utils.Utils;

public class LeftMenuList_LiveChannels_Adapter extends ArrayAdapter<Channel>{

	LayoutInflater inflater;
	ArrayList<Channel> objects;
	Context ctx;

	public LeftMenuList_LiveChannels_Adapter (Context context, int textViewResourceId, ArrayList<Channel> objects) {
		super (context, textViewResourceId, objects);
		this.inflater = LayoutInflater.from(context);
		this.objects = objects;
		this.ctx = context;
	}

	/*
	 * - For each live channel, inflate a left menu list item layout setting the channel name
	 * - The selected channel gets the active background and text style
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Position 0 is checked before LAST, so a single-channel list shows the first-row
		// background; with three channels, positions 0, 1 and 2 get the first, middle and last
		// backgrounds.
		final int LAST = objects.size() -1;

		// Each row is newly inflated, so unselected rows need no reset and simply keep the
		// layout's default look.
		View v = inflater.inflate(R.layout.left_menu_list_item_layout, null);

		TextView label = (TextView) v.findViewById(R.id.list_item_text);
		label.setText(objects.get(position).getName());
		Utils.setTypeface(label, ctx, R.string.archivo_bold);

		if(objects.get(position).isSelected()){
			
			if(position == 0)
				v.setBackgroundResource(R.drawable.blue_list_item_first_active);
			else if (position == LAST)
				v.setBackgroundResource(R.drawable.blue_list_item_last_active);
			else 
				v.setBackgroundResource(R.drawable.blue_list_item_active);
			label.setTextAppearance(ctx, R.style.blue_button_list_active);

		}
		return v;
	}
}
