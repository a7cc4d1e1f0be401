/*
 * Shows program details as a floating dialog with no title bar and a transparent window
 * background. The program, channel, preformatted start time and guide type arrive through the
 * constructor or the setters. prog, ch and startTime must be set before onCreateView runs, because
 * it reads them there. onCreateView inflates the layout, fills the texts, starts a background
 * image download, and wires the close, share and replay buttons. The replay buttons dismiss the
 * dialog before asking the activity to open the program or episode, and which of them shows
 * depends on which ids the program has.
 */
package pt.rtp.rtpplay.fragments;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import pt.rtp.rtpplay.R;
import pt.rtp.rtpplay.RTPPlay;
import pt.rtp.rtpplay.api.Guide;
import pt.rtp.rtpplay.utils.D;
import pt.rtp.rtpplay.utils.Utils;

public class GuideDialog extends DialogFragment {
	final String TAG = "GuideDialog";
	Guide.Prog prog;
	int guideType;
	Guide.Channel ch;
	String startTime;

	/**
	 * With this constructor, prog, ch and startTime stay null until their setters are called, and
	 * guideType stays 0 because it has no setter.
	 */
	public GuideDialog(){}
	public GuideDialog(Guide.Prog prog, Guide.Channel ch, String startTime,int guideType) {
			
	
			this.prog = prog;
			this.ch = ch;
			this.startTime = startTime;
			this.guideType = guideType;
	
	}

    @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // The two-argument inflate attaches the view to container when container is non-null
            // and then returns container instead of the inflated view.
            View dialog = inflater.inflate(R.layout.guide_dialog, container);
            
            // request a window without the title
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // making it transparent 
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
          
            
            D.log(TAG, "DIALOG: "+ getDialog().getWindow().toString());
            
    		TextView title = (TextView) dialog.findViewById(R.id.title);
    		title.setText(prog.getTitle());

    		TextView subtitle = (TextView) dialog.findViewById(R.id.subtitle);
    		// startTime is shown exactly as passed in, with no formatting applied here.
    		subtitle.setText("Na "+ ch.getChannelTitle() + " às " + startTime);

    		TextView desc = (TextView) dialog.findViewById(R.id.desc);
    		desc.setText(prog.getDescription());
    		
    		TextView duration = (TextView) dialog.findViewById(R.id.duration);
    		duration.setText("Duração: " + Utils.secsToMin(prog.getDuration()));
    		
    		ImageView image = (ImageView) dialog.findViewById(R.id.icon);
    	    image.setBackgroundResource(0);
    	    String src = prog.getImage();
    	    // The URL rides in the tag because DownloadImageTask reads it from there, so it must
    	    // be set before execute.
    	    image.setTag(src);
    	    new DownloadImageTask().execute(image);

    		ImageButton dialogButton = (ImageButton) dialog.findViewById(R.id.close_dialog);
    		dialogButton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				// Closing is the only effect; no result is handed back.
    				dismiss();
    			}});

    		ImageButton shareBtn = (ImageButton) dialog.findViewById(R.id.share_btn);
    		shareBtn.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				// The program segment is added only for a non-empty program id, and the
    				// episode segment only inside that branch; e.g. program 7 with episode 9
    				// appends p7/e9/, while episode 9 alone appends nothing.
    				String u = "http://www.tvplay.example/play/";
    				if(Utils.notEmptyString(prog.getRtpPlayProgramId()))
    				{
    					u+="p"+ prog.getRtpPlayProgramId()+"/";
    					if(Utils.notEmptyString(prog.getRtpPlayEpisodeId())){
    						u+="e"+prog.getRtpPlayEpisodeId()+"/";
    					}
    				}
    				Utils.shareThis(getActivity(), u);
    			}});
    		
    		D.log(TAG, prog.toString());
    		
    		TextView reviewBtn = (TextView) dialog.findViewById(R.id.review_btn);
    		reviewBtn.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				// The dialog is dismissed first, then the activity opens the program for
    				// guideType.
    				dismiss();
    				((RTPPlay)getActivity()).openFromGuide(prog,guideType);
    			}});

    		TextView reviewEpBtn = (TextView) dialog.findViewById(R.id.review_ep_btn);
    		reviewEpBtn.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				// Same order as the program button, but the activity opens the episode
    				// instead.
    				dismiss();
    				((RTPPlay)getActivity()).openEpisodeFromGuide(prog,guideType);
    			}});
    		// without an episode, hide the episode button, and the program button too if there is no program
    		if(prog.getRtpPlayEpisodeId()== null){
    			reviewEpBtn.setVisibility(View.GONE);
    			// Reached only when the episode id is null: with a program id the program button
    			// stays visible, and without one neither replay button shows.
    			if(prog.getRtpPlayProgramId()== null) reviewBtn.setVisibility(View.GONE);
    		}else{
    			// if VOD we only show the episode button not the program button
    			reviewBtn.setVisibility(View.GONE);
    		}
    		
    		D.log("UTILS", ""+dialog.getWidth());
            return dialog;

        }
	
	public Guide.Prog getProg() {
		return prog;
	}
	public Guide.Channel getCh() {
		return ch;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setProg(Guide.Prog prog) {
		this.prog = prog;
	}
	public void setCh(Guide.Channel ch) {
		this.ch = ch;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	
	// loads the image whose URL is stored in the view's tag
	public class DownloadImageTask extends AsyncTask<ImageView,Void,Bitmap> {
	      /**
	       * Assigned on the worker thread in doInBackground and used on the main thread in
	       * onPostExecute.
	       */
	      ImageView imageView = null;

	        @Override
	    protected Bitmap doInBackground(ImageView... imageViews){
	      this.imageView = imageViews[0];
	      // A null tag makes new URL throw; that exception is caught inside download_Image, which
	      // then returns null.
	      return download_Image((String)imageView.getTag());
	    }

	    @Override
	    protected void onPostExecute(Bitmap result){
	        // A null result (failed download or undecodable data) leaves the view without a
	        // bitmap.
	        imageView.setImageBitmap(result); 
	    }

	    /**
	     * Every exception from URL parsing, connecting or reading is caught, so the method returns
	     * null instead of throwing.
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
	            // The null check covers failures that happen before the connection object exists;
	            // disconnect runs on both the success and failure paths.
	            if(con != null) con.disconnect();
	        }
	    
	        return bmp;
	    }
	}
}
