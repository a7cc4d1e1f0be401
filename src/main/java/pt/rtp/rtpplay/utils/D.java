/*
 * Wraps Android logging. A message goes to the given tag at warning level, or to a fixed app tag
 * at info level when the tag is null. An exception is logged at error level under its own tag and
 * under a shared exception tag, and then its stack trace is printed.
 */
package pt.rtp.rtpplay.utils;

import android.util.Log;

public final class D {
	
	// Tag
	private static final String TAG = "RTP_PLAY";
	private static final String TAG_EXCP = "RTP_PLAY_EXCEPTION";
	private static final boolean ENABLED = true;
	
	/*
	 * Methods
	*/
	
	public static void log(String tag, String msg) {
		if (tag!=null){
            Log.w(tag,tag + " : " + msg);
        } else
            Log.i(TAG,"RTP Play: "+ msg);
	}
	
	public static void log(String tag, Exception e) {
		Log.e(tag, "EXCEPTION: "+e);
		Log.e(tag, "EXCEPTION: "+e.getMessage());
		Log.e(TAG_EXCP,tag + " EXCEPTION: "+e);
		e.printStackTrace();
	}
}
