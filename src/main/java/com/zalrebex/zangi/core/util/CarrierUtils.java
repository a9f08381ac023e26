/*
 * Reads the operator name and operator code for a given SIM slot by reflecting over the platform's
 * TelephonyManager and calling methods that take one int slot argument. getSimInfoSlot1 and
 * getSimInfoSlot2 each call findSimValue twice, once for the name and once for the code, and join
 * the two results with a hyphen. findSimValue scans the manager's public methods for a matching
 * name and passes it to invokeTelephonyMethod, which looks the method up again and calls it.
 * Failures are printed and become null instead of being thrown.
 */
package com.zalrebex.zangi.core.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.ZangiApplication;

import java.lang.reflect.Method;

public class CarrierUtils {
	
	// Looks up the last TelephonyManager method whose name contains callName and takes a single int.
	private static String findSimValue(Context context, String callName, int simSlot) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		String methodSIM = null;
		try {
			Class<?> cVM = Class.forName(manager.getClass().getName());
			Method[] classesMethods = cVM.getMethods();
			for(Method method: classesMethods){
				String name = method.getName();
				// This is a substring match, but names containing callName followed by "Name" are
				// skipped, so "getSimOperator" does not match "getSimOperatorName"; the last match
				// in getMethods order is kept, and that order is unspecified.
				if(name.contains(callName) && !name.contains(callName + "Name")){
					Class<?>[] type = method.getParameterTypes();
					if(type.length== 1 && type[0].getName().equals("int")){
						methodSIM = name;
					}
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		if (methodSIM != null) {
			try {
				return invokeTelephonyMethod(manager, methodSIM, simSlot, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * A simArgument of -1 selects the no-argument form of the method, and any other value selects
	 * the one-int form. isBoolean switches the lookup to getDeclaredMethod, which searches only
	 * that exact class. Any reflection or invocation failure returns null, and a non-null return
	 * value becomes text through toString.
	 */
	private static String invokeTelephonyMethod(TelephonyManager manager, String name, int simArgument, boolean isBoolean) {
		String result = null;

		Method telephonyMethod = null;
		try {
			Class<?> telephonyClass = Class.forName(manager.getClass().getName());
			Class<?>[] parameter = new Class[1];
			parameter[0] = int.class;

			if(simArgument != -1){
				if (isBoolean) {
					telephonyMethod = telephonyClass.getDeclaredMethod(name, parameter);
				} else {				
					telephonyMethod = telephonyClass.getMethod(name, parameter);
				}
			}else {
				if (isBoolean) {
					telephonyMethod = telephonyClass.getDeclaredMethod(name);
				} else {                
					telephonyMethod = telephonyClass.getMethod(name);
				}
			}

			Object[] arg = new Object[1];
			arg[0] = simArgument;
			Object retObject = null;
			if (telephonyMethod != null) {
				if(simArgument != -1){
					retObject = telephonyMethod.invoke(manager, arg);
				} else {
					retObject = telephonyMethod.invoke(manager);
				}

				if(retObject != null){
					result = retObject.toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}
		Logger.info("ZangiCarrierUtils", "Result: " + result);
		return result;
	}
	
	/**
	 * On API 22 or later the result is the name, a hyphen, then the code. A failed lookup gives
	 * null, which string concatenation writes as the text null, so a failed name with code 12345
	 * gives "null-12345". On older levels the result is the empty string.
	 */
	public static String getSimInfoSlot1(Context context){
		String res = "";
		if (ZangiApplication.getSDKVersion() >= Build.VERSION_CODES.LOLLIPOP_MR1) {/* lollipop version 1 */
			res = findSimValue(context, "getSimOperatorName",1) + "-" + findSimValue(context, "getSimOperator",1);
		}else if(ZangiApplication.getSDKVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2){}
		return res;
	}

	/**
	 * This works the same as slot 1 but passes 2 as the slot argument, which reaches the reflected
	 * method unchanged.
	 */
	public static String getSimInfoSlot2(Context context){
		String res = "";
		if (ZangiApplication.getSDKVersion() >= Build.VERSION_CODES.LOLLIPOP_MR1) {/* lollipop version 1 */
			res = findSimValue(context, "getSimOperatorName",2) + "-" + findSimValue(context, "getSimOperator",2);
		}else if(ZangiApplication.getSDKVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2){}
		return res;
	}
}
