/*
 * Shows one guide entry (a program on a channel) in a scroll view inside the hosting activity. The
 * constructor stores the channel, program and guide type. onAttach keeps the activity and its base
 * context, and onCreateView inflates the layout. onActivityCreated then calls buildUi, which needs
 * both the layout and the context, so it depends on those two callbacks having run first. buildUi
 * fills the texts, starts a background image download, and wires the share and replay buttons back
 * to the activity.
 */
package pt.rtp.rtpplay.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import pt.rtp.rtpplay.R;
import pt.rtp.rtpplay.RTPPlay;
import pt.rtp.rtpplay.api.Guide;
import pt.rtp.rtpplay.utils.D;
import pt.rtp.rtpplay.utils.Utils;

public class GuideDetailsFragment extends Fragment{
	
	final String TAG = "GuideDetailsFragment";
	RTPPlay act;
	int type;
	Context ctx;
	Guide.Channel channel;
	Guide.Prog program;
	private ScrollView layout;

	
	/**
	 * The arguments are kept only in fields, not in a Bundle, so they exist only on the instance
	 * built with this constructor.
	 */
	public GuideDetailsFragment(Guide.Channel channel,Guide.Prog p,int type) {
			
			this.channel = channel;
			this.program = p;
			this.type = type;
	}
	@Override
	public void onAttach(Activity acti) {
	    super.onAttach(acti);
	    D.log(TAG,"onAttach");
	    // The cast means attaching to any activity that is not an RTPPlay throws
	    // ClassCastException.
	    act = (RTPPlay) getActivity();       
	    ctx = act.getBaseContext();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		D.log(TAG,"onCreate");
	}

	@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			D.log(TAG,"onCreateView");
			layout = (ScrollView) inflater.inflate(R.layout.guide_dialog_mobile, container, false);
            return layout;
		}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		D.log(TAG,"onActivityCreated");
	
	
	buildUi();

	}
		
	void buildUi(){
		TextView info_title = (TextView) layout.findViewById(R.id.guide_details_title);
		// "Rádio" is chosen only when type equals Utils.GUIDE_RADIO; every other type value shows
		// "TV".
		info_title.setText("Programação "+ ((type == Utils.GUIDE_RADIO)?"Rádio":"TV"));
		Utils.setTypeface(info_title, ctx, R.string.lato_regular);

		TextView title = (TextView) layout.findViewById(R.id.title);
		title.setText(program.getTitle());
		
		TextView subtitle = (TextView) layout.findViewById(R.id.subtitle);
		// The start date goes through Utils.getTime with an HH:mm pattern and is appended after
		// the channel title.
		subtitle.setText("Na "+ channel.getChannelTitle() + " às " + Utils.getTime("HH:mm",program.getStartDate()));

		TextView desc = (TextView) layout.findViewById(R.id.desc);
		desc.setText(program.getDescription());
		
		TextView duration = (TextView) layout.findViewById(R.id.duration);
		duration.setText("Duração: " + Utils.secsToMin(program.getDuration()));
		
		
		
		ImageView image = (ImageView) layout.findViewById(R.id.icon);
		// Passing 0 removes any background drawable set by the layout before the downloaded bitmap
		// is shown.
		image.setBackgroundResource(0);
		String src = program.getImage();
		// DownloadImageTask reads the URL from the view's tag, so the tag must be set before
		// execute.
		image.setTag(src);
		new DownloadImageTask().execute(image);

		ImageButton shareBtn = (ImageButton) layout.findViewById(R.id.share_btn);
		shareBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The link grows in steps: the program segment is added only when the program id
				// passes Utils.notEmptyString. The episode segment is added only inside that
				// branch, so an episode id without a program id adds nothing; e.g. program 12 and
				// episode 34 append p12/e34/.
				String u = "http://www.tvplay.example/play/";
				if(Utils.notEmptyString(program.getRtpPlayProgramId()))
				{
					u+="p"+ program.getRtpPlayProgramId()+"/";
					if(Utils.notEmptyString(program.getRtpPlayEpisodeId())){
						u+="e"+program.getRtpPlayEpisodeId()+"/";
					}
				}
				Utils.shareThis(getActivity(), u);
			}});
		
		D.log(TAG, program.toString());
		
		TextView reviewBtn = (TextView) layout.findViewById(R.id.review_btn);
		reviewBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((RTPPlay)getActivity()).openFromGuide(program,type);
			}});
		// The button is hidden only when the program id is null; its listener is set either way.
		if(program.getRtpPlayProgramId()== null) reviewBtn.setVisibility(View.GONE);

		TextView reviewEpBtn = (TextView) layout.findViewById(R.id.review_ep_btn);
		reviewEpBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((RTPPlay)getActivity()).openEpisodeFromGuide(program,type);
			}});
		// The episode button follows the same null check, independently of the program button.
		if(program.getRtpPlayEpisodeId()== null) reviewEpBtn.setVisibility(View.GONE);

	}

	// loads the image whose URL is stored in the view's tag
	public class DownloadImageTask extends AsyncTask<ImageView,Void,Bitmap> {
	      /**
	       * Set in doInBackground on the worker thread and read in onPostExecute on the main
	       * thread; only the first view passed to execute is used.
	       */
	      ImageView imageView = null;

	        @Override
	    protected Bitmap doInBackground(ImageView... imageViews){
	      this.imageView = imageViews[0];
	      // A null tag reaches new URL(null), which throws MalformedURLException; download_Image
	      // catches it and returns null.
	      return download_Image((String)imageView.getTag());
	    }

	    @Override
	    protected void onPostExecute(Bitmap result){
	        // When the download failed, result is null and the view is left without a bitmap.
	        imageView.setImageBitmap(result); 
	    }

	    /**
	     * Returns null on any exception (bad URL, connection or read failure), and also when
	     * BitmapFactory.decodeStream cannot decode the bytes.
	     */
	    private Bitmap download_Image(String url){
	    
	        Bitmap bmp =null;
	        HttpURLConnection con = null;
	        try{
	            URL ulrn = new URL(url);
	            con = (HttpURLConnection)ulrn.openConnection();
	        InputStream is = con.getInputStream();
	        bmp = BitmapFactory.decodeStream(is);                       
	        is.close();
	        }
	        catch(Exception e){}
	        finally{
	            // con is still null if the URL or openConnection fails, hence the check; otherwise
	            // disconnect runs after both success and failure.
	            if(con != null) con.disconnect();
	        }
	    
	        return bmp;
	    }
	}
}
