/*
 * Reports whether the device has a connected active network, by asking the system connectivity
 * service for its active network info.
 */
package sk.sysara.matej.bible.base.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	/**
	 * True if the active network is connected. Needs the ACCESS_NETWORK_STATE permission.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service counts as no active network, so both cases give false.
		NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
		return networkInfo != null && networkInfo.isConnected();
	}
}
