/*
 * Watches incoming SMS and rebroadcasts their text inside the app. For any message that mentions
 * wisp in any letter case, the first standalone four-digit number is sent as a pin code. Every
 * non-null message body is also sent as generic text. Both broadcasts are limited to this package
 * with setPackage.
 */
package com.zalrebex.wispapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.zalrebex.zangi.core.util.AppConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsListener extends BroadcastReceiver
{
    private SharedPreferences preferences;
 
  @Override
  public void onReceive(Context context, Intent intent)
  {
      if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
      {
            Bundle bundle = intent.getExtras();

            if (bundle != null)
            {
                // Any exception while reading the PDUs or broadcasting is caught and dropped,
                // which ends processing of the remaining messages.
                try
                {
                    // receive new sms
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    // There is one message per PDU, so each part of a multipart SMS is matched and
                    // broadcast on its own.
                    final SmsMessage[] messages = new SmsMessage[pdus.length];

                    for (int i = 0; i < messages.length; i++)
                    {
                        messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

                        messages[i].getOriginatingAddress();
                        String message = messages[i].getMessageBody();
                        
                        // toLowerCase makes the keyword check case-insensitive, so "Your WISP code
                        // is 4821" qualifies and yields pin "4821", while a five-digit run such as
                        // 48210 never matches because of the word boundaries.
                        if (message != null && message.toLowerCase().contains("wisp")) {
                            // first standalone 4-digit number is taken as the pin code
                            String regex = "\\b\\d{4}\\b";
                            
                            Pattern pattern = Pattern.compile(regex);
                            Matcher matcher = pattern.matcher(message);
                            if (matcher.find()) {
                                int start = matcher.start();
                                String pinCode = message.substring(start, start+4);
                                Intent in = new Intent("com.zalrebex.wispapp.pin_from_sms_receiver");
                                in.setPackage(context.getPackageName());
                                in.putExtra(AppConstants.PIN_CODE_FROM_SMS, pinCode);
                                context.sendBroadcast(in); 
                            }
                        }

                        // Sent for every non-null body, including ones that already produced a pin
                        // broadcast.
                        if (message != null) {
                            Intent in = new Intent("com.zalrebex.wispapp.generic_sms_receiver");
                            in.setPackage(context.getPackageName());
                            in.putExtra("com.zalrebex.wispapp.generic_sms_text", message);
                            context.sendBroadcast(in);
                        }

                    }
                }
                catch(Exception e)
                {
                }
            }
        }
    }
}
