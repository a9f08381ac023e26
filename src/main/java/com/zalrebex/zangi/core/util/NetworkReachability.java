package com.zalrebex.zangi.core.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.ZangiApplication;

/**
 * Maps the connection type to a reachability status used by callers.
 */
public class NetworkReachability {
    
    public enum ReachabilityStatus {
        TBINotReachable(0), TBIReachableViaWWAN(1), TBIReachableViaWiFi(2), TBIReachableVia2G(3), TBIReachableVia3G(4); 
        
        private int code;
        
        private ReachabilityStatus(int code) {
            this.code = code;
        }
        
        public int getNetworkType() {
            return code;
        }
    }
    
    public static ReachabilityStatus getReachability() {
    	ReachabilityStatus result = ReachabilityStatus.TBINotReachable;
    	// In low-bandwidth mode, mobile data, Wi-Fi and network type 9 are all reported as 2G.
    	boolean status = AppServices.getInstance().getStorageService().getBooleanSetting(AppConstants.TURN_ON_LOW_BANDWIDTH_MODE, false);
    	if (status) {
    		int code = AppServices.getInstance().getNetworkService().getNetworkType();
            // Type codes 0, 1 and 9 match ConnectivityManager TYPE_MOBILE, TYPE_WIFI and
            // TYPE_ETHERNET.
            switch (code) {
	        	case 0:
	        		result = ReachabilityStatus.TBIReachableVia2G;
	        		break;
	    		case 1:
                case 9:
	    			result = ReachabilityStatus.TBIReachableVia2G;
	    			break;
	    		default:
	    			result = ReachabilityStatus.TBINotReachable;
	    			break;
            }
    	} else {
    		int code = AppServices.getInstance().getNetworkService().getNetworkType();
    		switch (code) {
    			case 0:
    				// For mobile data, only GPRS and EDGE count as 2G; every other radio type,
    				// including unknown, is reported as 3G.
    				TelephonyManager teleM = (TelephonyManager) ZangiApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    				int type = teleM.getNetworkType();
    				if (type == TelephonyManager.NETWORK_TYPE_GPRS || type == TelephonyManager.NETWORK_TYPE_EDGE) {
    					result = ReachabilityStatus.TBIReachableVia2G;
    				} else {
    					result = ReachabilityStatus.TBIReachableVia3G;
    				}
    				break;
    			// Ethernet is treated the same as Wi-Fi.
    			case 1:
                case 9:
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
