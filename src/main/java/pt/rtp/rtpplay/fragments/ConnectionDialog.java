package pt.rtp.rtpplay.fragments;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import pt.rtp.rtpplay.R;
import pt.rtp.rtpplay.utils.D;

/**
 * Shown by the live screens instead of playing when the device is on mobile data and streaming on
 * mobile data is switched off; it points to the switch in the Info tab.
 */
public class ConnectionDialog extends DialogFragment {

	private static final String TAG = "ConnectionDialog";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching, because the DialogFragment puts the returned view into its
		// dialog itself, after this method. The window calls below must stay here, as
		// requestFeature is refused once the dialog has content.
		View dialog = inflater.inflate(R.layout.connection_dialog, container, false);

		// request a window without the title
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// making it transparent, the layout draws its own background
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		D.log(TAG, "onCreateView");

		Button closeBtn = (Button) dialog.findViewById(R.id.connection_close_btn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return dialog;
	}
}
