/*
 * Builds left-menu rows for an array of highlights, recycling rows passed in as convertView. Each
 * row shows the highlight label in the bold typeface. The selected entry gets an active background
 * chosen by its position plus the active text style, while every other row is reset to the plain
 * look.
 */
package pt.rtp.rtpplay.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import pt.rtp.rtpplay.R;
import pt.rtp.rtpplay.api.Highlight;
import pt.rtp.rtpplay.utils.Utils;

public class LeftMenuList_Highlights_Adapter extends ArrayAdapter<Highlight>{

	LayoutInflater inflater;
	Highlight[] objects;
	Context ctx;

	public LeftMenuList_Highlights_Adapter (Context context, int textViewResourceId, Highlight[] objects) {
		super (context, textViewResourceId, objects);
		this.inflater = LayoutInflater.from(context);
		this.objects = objects;
		this.ctx = context;
	}

	/*
	 * - For each highlight, reuse or inflate a left menu list item layout setting its label
	 * - The selected highlight gets the active background and text style
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Index of the last row. Position 0 is tested first, so in a one-item array (LAST is 0)
		// the only row gets the first-row background; with four items, 0 is first, 3 is last, and
		// 1 and 2 are middle.
		final int LAST = objects.length -1;

		View v = convertView;
		Highlight item = objects[position];

		// A row is inflated only when no recycled one is offered; a reused row still carries the
		// styling of the highlight it showed before.
		if (v == null) {
			v = inflater.inflate(R.layout.left_menu_list_item_layout, null);
		}

		TextView label = (TextView) v.findViewById(R.id.list_item_text);
		label.setText(objects[position].getLabel());
		Utils.setTypeface(label, ctx, R.string.archivo_bold);

		if(item.isSelected()){
			
			if(position == 0)
				v.setBackgroundResource(R.drawable.blue_list_item_first_active);
			else if (position == LAST)
				v.setBackgroundResource(R.drawable.blue_list_item_last_active);
			else 
				v.setBackgroundResource(R.drawable.blue_list_item_active);
			label.setTextAppearance(ctx, R.style.blue_button_active);

		}else{
			// Both background and text style must be reset because of recycling; otherwise an
			// unselected row could keep the active look of its previous highlight.
			v.setBackgroundResource(0);
			label.setTextAppearance(ctx, R.style.blue_button);
		}

		return v;
	}
}
