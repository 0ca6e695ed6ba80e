/*
 * Classifies the device's network connection through Android's ConnectivityManager, mapping mobile
 * subtypes to rough generations, and offers several yes/no checks that differ in which connections
 * count.
 */
package com.jalnorio.jpushdemo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class HelperNetwork {

	/**
	 * 获取网络连接类型 <p>
	 * @return int<p>
	 * –1：未连接网络  1：WIFI 2：2G 3：3G及以上 4：其他移动网络 其他：连接类型
	 */
	public static int getNetType(Context pContext){
		ConnectivityManager connectivity = (ConnectivityManager)pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo info = connectivity.getActiveNetworkInfo();

		// Stays -1 when there is no active network or it is unavailable; an active type that is
		// neither WIFI nor MOBILE is returned as its raw ConnectivityManager type.
		int type = -1;
		if (info != null && info.isAvailable()) {
			type = info.getType();
			if (type == ConnectivityManager.TYPE_WIFI) {
				return 1;
			} else if (type == ConnectivityManager.TYPE_MOBILE) {
				// The mobile subtype is mapped by `judgeNetType`, so the result here is 2, 3 or 4.
				type = judgeNetType(info.getSubtype());
				if (type == 2) {
					return 2;
				} else if (type == 3) {
					return 3;
				} else {
					return 4;
				}
			}
		}
		return type;
	}

	public static int judgeNetType(int netType) {
		// Every branch overwrites the initial 2. The 2G group, including UNKNOWN, gives 2. UMTS
		// through HSPAP, LTE included, gives 3. Any other subtype constant gives 4.
		int res = 2;
		switch (netType) {
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			res = 2;
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_LTE:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			res = 3;
			break;
		default:
			res = 4;
			break;
		}
		return res;
	}

	public static boolean isNetActive(Context pContext) {
		ConnectivityManager connectivity = (ConnectivityManager)pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Any connected entry named "WIFI" returns true at once.
		if (connectivity != null) { 
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getTypeName().equals("WIFI") && info[i].isConnected()) {
						return true;
					}
				}
			} 
		}
		// Otherwise the result falls back to `getNetType`: no network or 2G count as inactive,
		// while 3G and above, other mobile, or another connection type count as active.
		int net = getNetType(pContext);
		if (net == -1 || net == 2) {
			return false;
		}
		return true;
	}

    /**
     *  检测网络是否可用
     */
    public static boolean checkNetwork(final Context context) {
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netinfo_arry  = conMan.getAllNetworkInfo();
        // True if any known network of any type is in the CONNECTED state.
        for(int i=0;i<netinfo_arry.length;i++){
        	if (netinfo_arry[i].getState() == NetworkInfo.State.CONNECTED)
        		return true;
        }
        return false;
    }
    

    public static boolean isWifiState(Context context) {
    	ConnectivityManager conn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    	 NetworkInfo info = conn.getActiveNetworkInfo();
		// True only when the active network exists, is available and is WIFI.
		if (info == null || !info.isAvailable()) {
			return false;
		}

		int type = info.getType();
		if (type != ConnectivityManager.TYPE_WIFI) {
			return false;
		}

		return true;
	}
    
}
