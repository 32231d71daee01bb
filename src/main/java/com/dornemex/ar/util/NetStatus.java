/*
 * Reports whether the device has an active network that is available, returning false when no
 * network is active at all.
 */
package com.dornemex.ar.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetStatus {
	public static boolean isNetWorked(Context context){
		ConnectivityManager nw=(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netinfo=nw.getActiveNetworkInfo();
		if(netinfo!=null){
			return netinfo.isAvailable();
		}else{
			return false;
		}
	}
}
