/*
 * Handles incoming SMS broadcasts while the stored flag is still "N". It checks the first PDU's
 * sender against MyRegistration.mymobile and its body against the fixed text plus the stored code.
 * On a match it stores the verified flag and the sender number and posts a notification with
 * sound. Unless MyRegistration has marked itself as stopped, it then starts that activity with
 * mobileverified=Y, which reaches onNewIntent when the activity is on top. Any exception is
 * swallowed, so the broadcast ends without changes.
 */
package com.fennotix.messenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;

public class VerifyMSGReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
	try{  
	 Bundle extras = intent.getExtras();
	 if (extras != null){
	  SharedPreferences p= PreferenceManager.getDefaultSharedPreferences(context);
      String verStatus=p.getString("mobileverified", "N");
      int verifyCode = p.getInt("verifyCode", 0);
	  if(verStatus.equals("N")){
		  	// Only the first PDU is decoded, so a multi-part message is judged by its first part.
		  	Object[] smsextras = (Object[]) extras.get("pdus");
		  	SmsMessage smsmsg = SmsMessage.createFromPdu((byte[])smsextras[0]);
		   
		  	String origNumber = smsmsg.getOriginatingAddress();
		  	String msgBody = smsmsg.getMessageBody();
		  	
		    String enteredno="";
		    
		    // Strips a single leading zero; if the static number is null or empty, the exception
		    // ends processing silently.
		    if(MyRegistration.mymobile.substring(0, 1).equals("0"))
		    	enteredno=MyRegistration.mymobile.substring(1, MyRegistration.mymobile.length());
		    else
		    	enteredno=MyRegistration.mymobile;
		    
		 	if(origNumber.contains(enteredno) && msgBody.equals("Tiny Messenger : Registration will be Completed automatically "+verifyCode)){
		 			
		                   // Only '+' is removed: "+919876543210" becomes "919876543210" and then
		                   // its last 10, "9876543210".
		                   origNumber=origNumber.replace("+", "");
		                  
				 		   if(origNumber.length()>10)
				 			   origNumber=origNumber.substring(origNumber.length()-10,origNumber.length());
		                   
				 		   SharedPreferences.Editor pref=PreferenceManager.getDefaultSharedPreferences(context).edit();
		                   pref.putString("mobileverified", "Y");
		                   pref.putString("mymobile", origNumber);
		                   pref.commit();
		                   
		                   createNotification(context, intent);
		                   // Avoids relaunching a registration screen that has already stopped.
		                   if(MyRegistration.isExitingThis==false){
		                   Intent callingIntent = new Intent(context, MyRegistration.class);
		                   callingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                   callingIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		       		       callingIntent.putExtra("mobileverified","Y");
		                   context.startActivity(callingIntent);
		                   }
		 		}
	  }
	 }
	}catch (Exception e) {}
 }

 
 public void deleteSMS(Context context, String message, String number) {
	    try {
	        Uri uriSms = Uri.parse("content://sms");
	        Cursor cursor = context.getContentResolver().query(uriSms, null, null, null, null);
	        while (cursor.moveToNext()) {
	                int idColumn = cursor.getColumnIndex("_id");
	                int addressColumn = cursor.getColumnIndex("address");
	                int bodyColumn = cursor.getColumnIndex("body");
	                
	                String tstBody = cursor.getString(bodyColumn);
	                String tstNumber = cursor.getString(addressColumn);
	                long messageId = cursor.getLong(idColumn);
	                
	                Uri sms = Uri.parse("content://sms/" + messageId);
	                if(message.equals(tstBody)& number.equals(tstNumber))
	                	context.getContentResolver().delete(sms, null, null);
	        }
	        cursor.close();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
 public void createNotification(Context context,Intent notifyIntent){
	 
	 NotificationManager notificationManager = (NotificationManager)
             context.getSystemService(Context.NOTIFICATION_SERVICE);
	 Intent intent = new Intent(context, MyRegistration.class);
	 // Request code 111 with FLAG_UPDATE_CURRENT reuses one pending intent; tapping opens
	 // MyRegistration.
	 PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, 111,intent, PendingIntent.FLAG_UPDATE_CURRENT);
	 Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.icon)
			 .setTicker("Tiny Messenger Registration Success").setWhen(System.currentTimeMillis())
			 .setContentTitle("Rgistration Succesful").setContentText("Mobile number verified")
			 .setContentIntent(pendingNotificationIntent).setAutoCancel(true).build();
	 // Fixed ID 111, so repeat notifications replace the earlier one.
	 notificationManager.notify(111, notification);
     try {
    	    // The default notification sound plays separately, and any failure to play it is
    	    // ignored.
    	    Uri notifySound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, notifySound);
            r.play();
       } catch (Exception e) {}
 }
 
 }
