/*
 * Shows one web page full screen. onCreate turns the header button into a back control that
 * finishes the activity, reads the target address from the WEBVIEWER_URL intent extra and loads it
 * into a WebView with JavaScript enabled. The other lifecycle callbacks only log and then delegate
 * to the superclass.
 */
package pt.rtp.rtpplay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import pt.rtp.rtpplay.utils.D;

public class WebViewer extends Activity {
	
	String url;
	WebView webview;
	final String TAG = "WebViewer";
	
	public WebViewer() {
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		D.log(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webviewer_layout);
        
        // Update header icon with back icon
    	ImageButton headerButton = (ImageButton) findViewById(R.id.menu_toggle);
		headerButton.setImageResource(R.drawable.menu_back);
		headerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing returns to the activity that started this one, for example the screen
				// whose ad image was tapped.
				WebViewer.this.finish();
			}
		});
		
		
		// Extract url from bundle
    	url = getIntent().getExtras().getString("WEBVIEWER_URL");
    	// The url above must arrive as the WEBVIEWER_URL extra; an intent started with no extras
    	// at all makes getExtras() return null and onCreate fail.
    	D.log(TAG, "url: " + url);
        
    	// Config Webview
    	webview = (WebView) findViewById(R.id.webview);
        // Attaching a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing each link to an external browser.
        webview.setWebViewClient(new WebViewClient());
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webview.loadUrl(url);
        
        
        
    }
	
	
	
	@Override
	protected void onStart(){
		D.log(TAG, "onStart");
		super.onStart();
	}
	@Override
	protected void onResume(){
		D.log(TAG, "onResume");
		super.onResume();
	}
	@Override
	protected void onPause(){
		D.log(TAG, "onPause");
		super.onPause();
	}
	@Override
	protected void onStop(){
		D.log(TAG, "onStop");
		super.onStop();
	}
	@Override
	protected void onDestroy(){
		D.log(TAG, "onDestroy");
		super.onDestroy();
	}


}
