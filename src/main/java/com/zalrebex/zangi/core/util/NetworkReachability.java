/*
 * Sorts the current connection into one of the ReachabilityStatus values, each carrying an int
 * code from 0 to 4. getReachability reads the transport type from the network service. When the
 * stored low-bandwidth setting is on, every connected transport is reported as 2G. Otherwise
 * mobile data is split into 2G or 3G by the telephony network type, Wi-Fi and Ethernet count as
 * Wi-Fi, and anything else counts as not reachable.
 */
package com.zalrebex.zangi.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.ZangiApplication;

public class NetworkReachability {
    
    public enum ReachabilityStatus {
        TBINotReachable(0), TBIReachableViaWWAN(1), TBIReachableViaWiFi(2), TBIReachableVia2G(3), TBIReachableVia3G(4); 
        
        private int code;
        
        private ReachabilityStatus(int code) {
            this.code = code;
        }
        
        /**
         * Returns the int given to the constant, for example 4 for TBIReachableVia3G; it equals
         * the ordinal here only because the constants are declared in code order.
         */
        public int getNetworkType() {
            return code;
        }
    }
    
    public static ReachabilityStatus getReachability() {
    	ReachabilityStatus result = ReachabilityStatus.TBINotReachable;
    	// In low-bandwidth mode, mobile data, Wi-Fi and Ethernet are all reported as 2G.
    	boolean lowBandwidthMode = AppServices.getInstance().getStorageService().getBooleanSetting(AppConstants.TURN_ON_LOW_BANDWIDTH_MODE, false);
    	if (lowBandwidthMode) {
    		int code = AppServices.getInstance().getNetworkService().getNetworkType();
            switch (code) {
	        	case ConnectivityManager.TYPE_MOBILE:
	        		result = ReachabilityStatus.TBIReachableVia2G;
	        		break;
	    		case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_ETHERNET:
	    			result = ReachabilityStatus.TBIReachableVia2G;
	    			break;
	    		default:
	    			result = ReachabilityStatus.TBINotReachable;
	    			break;
            }
    	} else {
    		int code = AppServices.getInstance().getNetworkService().getNetworkType();
    		switch (code) {
    			case ConnectivityManager.TYPE_MOBILE:
    				TelephonyManager teleM = (TelephonyManager) ZangiApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    				int type = teleM.getNetworkType();
    				// Only GPRS and EDGE count as 2G; every other mobile type, including an
    				// unknown one, is reported as 3G.
    				if (type == TelephonyManager.NETWORK_TYPE_GPRS || type == TelephonyManager.NETWORK_TYPE_EDGE) {
    					result = ReachabilityStatus.TBIReachableVia2G;
    				} else {
    					result = ReachabilityStatus.TBIReachableVia3G;
    				}
    				break;
    			case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_ETHERNET:
    				result = ReachabilityStatus.TBIReachableViaWiFi;
    				break;
    			default:
    				result = ReachabilityStatus.TBINotReachable;
    				break;
    		}
    	}
    	return result;
    }
}
