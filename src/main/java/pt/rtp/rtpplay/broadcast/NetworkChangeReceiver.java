/*
 * Handles network-change broadcasts by checking connectivity with Utils.isConnected and passing
 * the result to onNetworkChanged on the RTPPlay instance. Any exception is printed and swallowed.
 */
package pt.rtp.rtpplay.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pt.rtp.rtpplay.RTPPlay;
import pt.rtp.rtpplay.utils.Utils;

public class NetworkChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			boolean status = Utils.isConnected(context);
			
			RTPPlay.getInstance().onNetworkChanged(status);

		}catch (Exception e) {
            e.printStackTrace();
        }
	}

}
