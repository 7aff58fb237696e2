/*
 * Drives phone-number registration. On create it reads the saved number, verification flag,
 * SMS-sent flag and registration ID from default shared preferences, then either opens
 * PopulateMyContact or sets up the form. Registering verifies the number in one of two ways: by
 * matching the SIM line number, or by texting a random code to the entered number and finding that
 * text later, either here in the inbox or through VerifyMSGReceiver, which relaunches this
 * activity with a "mobileverified" extra. Once the number is verified, startRegNGCMProcess gets a
 * GCM registration ID, saves it, posts it as JSON to the server and opens PopulateMyContact. The
 * static mymobile and isExitingThis fields are shared with VerifyMSGReceiver.
 */
package com.fennotix.messenger;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("ShowToast")
public class MyRegistration extends Activity {

	GoogleCloudMessaging gcm;
	/**
	 * Sender ID passed to gcm.register in registerInBackground.
	 */
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	TextView msgTextView;
	EditText myNumberText;
	Button btnRegister;
	/**
	 * GCM registration ID; written on the background thread in registerInBackground and read
	 * afterwards in onPostExecute.
	 */
	String regId;
	/**
	 * SIM line number from TelephonyManager, possibly null; an entered number equal to it skips
	 * SMS verification.
	 */
	public static String myLineNo;
	/**
	 * Static so VerifyMSGReceiver can compare SMS senders with it; startRegNGCMProcess cuts it to
	 * its last 10 word characters.
	 */
	public static String mymobile;
	/**
	 * One-shot timer armed by verifyMobileBySMS; it is replaced on each send because a cancelled
	 * Timer cannot be scheduled again.
	 */
	public static Timer timer;
	public static Timer timerRegister;
	/**
	 * "Y" or "N", mirrors the "mobileverified" preference.
	 */
	public static String mobileverified;
	public static final String MY_MOBILE = "mymobile";
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_APP_VERSION = "appVersion";
	private ProgressDialog progressDialog;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	ResetTimerifMsgnotreceived timerTask;
	TimerRegistration timerTaskRegister;
	/**
	 * "Y" once a code SMS has gone out; the two-minute timer resets the stored value to "N".
	 */
	public static String smssent;
	/**
	 * Sender number of the matching inbox SMS, reduced to at most its last 10 characters.
	 */
	public static String numFromSMS;
	/**
	 * Set on stop and destroy; VerifyMSGReceiver starts this activity only while it is false.
	 */
	public static boolean isExitingThis=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				             WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		           
		 // Every later branch depends on these preference values, so they are read before any
		 // layout work.
		 SharedPreferences p= PreferenceManager.getDefaultSharedPreferences(this);
		  mymobile=p.getString("mymobile", "");
		  mobileverified=p.getString("mobileverified", "N");
		  smssent=p.getString("smssent", "N");
		  regId=p.getString("registration_id","");
		  // A verified number plus a stored registration ID means registration is complete, so the
		  // contacts screen opens directly.
		  if(mobileverified.equals("Y") && regId!=""){
			  Intent i = new Intent(this, PopulateMyContact.class)
	            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		     startActivity(i); finish();  
		  }
		 setContentView(R.layout.main);
		 
		 myNumberText = (EditText)findViewById(R.id.txtMobile);
		 msgTextView = (TextView) findViewById(R.id.txtMsg);
		 btnRegister = (Button) findViewById(R.id.btnRegister);
		 Typeface typeFaceReg =Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		 Typeface typeFaceThin = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
		 msgTextView.setTypeface(typeFaceReg);
		 myNumberText.setTypeface(typeFaceThin);
		 btnRegister.setTypeface(typeFaceThin);
		 
		// Three UI states: nothing sent yet, already verified, or a code SMS is pending (button
		// disabled until the timer or the SMS resolves it).
		if(smssent.equals("N") && mobileverified.equals("N")){
			  msgTextView.setText("Click on register and sit back, we will notify you once registration is successful.");
		 }
		 else if (mobileverified.equals("Y")) {
			 myNumberText.setEnabled(false);
			 msgTextView.setText("Welcome!!  Registration Successful.");
		}
		 else{
			 btnRegister.setEnabled(false);
			 myNumberText.setEnabled(false);
			 msgTextView.setText("Verification in process. please wait..");
		 }
		 
		  // A nonzero stored code means an SMS was sent earlier, so the inbox is checked in case
		  // the reply arrived while this screen was closed.
		  int verifyCode = p.getInt("verifyCode", 0);
		  if(verifyCode!=0){
			  if(isCodeReceived()){
				  SharedPreferences.Editor pref=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				  pref.putString("mobileverified", "Y");
				  // The number taken from the SMS is stored as both the number and the user ID.
				  pref.putString("mymobile", numFromSMS);
				  pref.putString("userId",numFromSMS);
				  pref.commit();
				  startRegNGCMProcess();
			  }
		    } 
		 
		 String serviceName = Context.TELEPHONY_SERVICE;
		 // create the telephonyManager object
	     TelephonyManager m_telephonyManager = (TelephonyManager) getSystemService(serviceName);
	     // getLine1Number may return null or an empty string, depending on the SIM.
	     myLineNo = m_telephonyManager.getLine1Number();
	     
	    
	     // A saved number means registration was started before, so the button offers CONTINUE;
	     // otherwise the field is prefilled from the SIM.
	     if(mymobile!= ""){
	    	 myNumberText.setText(mymobile);
   		     btnRegister.setText("CONTINUE");	
	    	 
	     }else{
	    	 if (myLineNo!=null) {
	    		 myNumberText.setText(myLineNo);
			}
	    	 btnRegister.setText("REGISTER");
	    	 // Locks the field once a code was sent, so the number stays the one the code went to.
	    	 if(smssent.equals("Y"))
	    		 myNumberText.setEnabled(false);
	    	 
	    }
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	 @Override
	  protected void onDestroy() {
		super.onDestroy();
		isExitingThis=true;
	  }	 
	 
	 @Override
	 protected void onStop() {
		super.onStop();
		isExitingThis=true;
	}
	
	/**
	 * Not an Activity callback; it runs only when called directly.
	 */
	protected void onFinish() {
		super.onDestroy();
		isExitingThis=true;
	}
	
	/**
	 * Scans at most the 21 newest inbox messages (i runs 0..20) for one whose sender contains the
	 * entered number without leading zeros and whose body is the fixed text plus the stored code.
	 * Returns false when already verified or on any exception, for example a failed query.
	 */
	@SuppressLint("DefaultLocale")
	private boolean isCodeReceived() {
		Context context=getApplicationContext();
		try{
			  SharedPreferences p= PreferenceManager.getDefaultSharedPreferences(context);
			  String verStatus=p.getString("mobileverified", "N");
			  if(verStatus.equals("N")){
				  int verifyCode = p.getInt("verifyCode", 0);
				  Uri uriSMSURI = Uri.parse("content://sms/inbox");
				  Cursor cur = getContentResolver().query(uriSMSURI, null, null,null, "date DESC"); 
				  int count=cur.getCount();
				  	if (cur.moveToFirst()) {
				  	      for (int i = 0; i < count && i<=20; i++) {
				  	          String origNumber = cur.getString(cur.getColumnIndex("address"));
				  	          String msgBody = cur.getString(cur.getColumnIndexOrThrow("body"));
				  	          String enteredno=mymobile;
				  	          // "09876543210" becomes "9876543210", which a sender such as
				  	          // "+919876543210" contains; an empty or all-zero number throws here
				  	          // and ends in false.
				  	          while(enteredno.charAt(0) == '0'){
				  	        	  enteredno = enteredno.substring(1);
				  	          }
				  	          if(origNumber.contains(enteredno) && msgBody.equals("Tiny Messenger : Registration will be Completed automatically "+verifyCode)){
				  	        	numFromSMS=origNumber;
				  	        	// "+91 98765-43210" loses '+', then \W drops the space and hyphen,
				  	        	// giving "919876543210" (12 chars); the last 10 are "9876543210".
				  	        	numFromSMS=numFromSMS.replace("+", "");
				  	        	numFromSMS=numFromSMS.replaceAll("\\W", "");
				  	        	if(numFromSMS.length()>10){
								 numFromSMS=numFromSMS.substring(numFromSMS.length()-10);
				  	        	}	
				  	        	// Closed here because the early return skips the close after the
				  	        	// loop.
				  	        	cur.close();
								return true;
				  	          }else{
				  	          cur.moveToNext();
				  	          }
				  	        }
				  	    }
				  	  cur.close();
			  }	
			}catch (Exception e) {}
		return false;
	}

	/**
	 * VerifyMSGReceiver starts this activity with SINGLE_TOP, so when it is already on top the
	 * "mobileverified" extra arrives here instead of in onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		mobileverified=intent.getStringExtra("mobileverified");
		if(mobileverified.equals("Y")){
			  startRegNGCMProcess();
		  }
	}

	 /**
	  * Texts a code to the entered number; when that number is this phone's own, the same text
	  * lands in its inbox for isCodeReceived or VerifyMSGReceiver to match.
	  */
	 private boolean verifyMobileBySMS(){
		boolean status=false;
		Random r = new SecureRandom();
		// nextInt(8888) gives 0..8887, so the code is 1111..9998 and always has four digits.
		int verifyCode = r.nextInt(8888)+1111;
		SmsManager sm = SmsManager.getDefault();
		sm.sendTextMessage(mymobile, null,"Tiny Messenger : Registration will be Completed automatically "+verifyCode, null, null);
		
		// The number and code are committed so the receiver and isCodeReceived can read them even
		// after this activity has gone.
		SharedPreferences.Editor pref=PreferenceManager.getDefaultSharedPreferences(this).edit();
		pref.putString("smssent", "Y");
		pref.putString("mymobile", mymobile);
		pref.putInt("verifyCode", verifyCode);
		pref.commit();
		msgTextView.setText("Verification in process. please wait..");
		
		btnRegister.setClickable(false);
		// Cancelling first leaves only one pending reset.
		if(timer!=null)
			 timer.cancel();
		// allow a new SMS if the code has not arrived within two minutes
		timer= new Timer();
		timerTask = new ResetTimerifMsgnotreceived();
		timer.schedule(timerTask, 2*60*1000);
		return status;
	 }

	 
	/**
	 * Accepts any entry of at least 10 characters. An unverified number is either trusted because
	 * it matches the SIM or sent a code; a verified one goes straight to GCM registration.
	 */
	public void onClickRegister(View view) {
		 mymobile = myNumberText.getText().toString();
		 if(mymobile!=null && (!mymobile.equals("")) && mymobile.length()>=10){
			 if(mobileverified.equals("N")){ 
				 btnRegister.setClickable(false);
				 btnRegister.setEnabled(false);
				 btnRegister.setText("Please Wait...");
				 if(smssent.equals("N")){
					 myNumberText.setEnabled(false);
					
					// The number is marked verified without an SMS only when it equals the SIM
					// line number and is not all zeros.
					if(mymobile.equals(myLineNo) && Long.parseLong(mymobile)!=0L){
						 SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
						 prefs.putString("mobileverified", "Y");
					     prefs.putString("smssent", "Y");
					     prefs.commit();
					     mobileverified="Y";
						 smssent="Y";
						 startRegNGCMProcess();
					}else{
						 verifyMobileBySMS();
					 }
				  }			 
				 else
					 msgTextView.setText("Verification in process. Please wait..");
			 }else{
				 // Number already verified, so only GCM and server registration remain.
				 startRegNGCMProcess();
			 }
			   
		}else{
			Toast.makeText(this,"please enter your valid mobile no(min 10 digit) without contry code",Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Normalizes the number, for example "+1 (555) 123-4567" becomes "15551234567" and then
	 * "5551234567". It then reuses a stored registration ID valid for this app version, or
	 * registers in the background. If Play services are missing, nothing more happens here.
	 */
	public void startRegNGCMProcess(){
		mymobile=mymobile.replaceAll("\\W", "");
		 if(mymobile.length()>10)
			   	 mymobile=mymobile.substring(mymobile.length()-10,mymobile.length());
		gcm = GoogleCloudMessaging.getInstance(this);
		if (checkPlayServices()){
			    // getRegistrationId returns "" when no ID is stored or the app version changed.
			    if(getRegistrationId(this)=="")
			    {
			       progressDialog = ProgressDialog.show(this, "Registering", "Please wait...",true);
			   	   registerInBackground();
			    }else
			    {
			    	SharedPreferences.Editor p=PreferenceManager.getDefaultSharedPreferences(this).edit();
			    	p.putString("mymobile", mymobile);
			    	p.putString("registration_id", getRegistrationId(this));
				    p.commit();
				    regId=getRegistrationId(this);
				    Intent i = new Intent(this, PopulateMyContact.class)
		            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			        startActivity(i); finish();
	    }
      }
	}
	 
	/**
	 * Every key, back included, still gets the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	event.getRepeatCount();
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * A stored ID counts only if it was saved under the current versionCode. The MIN_VALUE default
	 * makes a missing version never match, so an updated app registers again.
	 */
	private String getRegistrationId(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId == "") {
		    return "";
		}
		
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
		    return "";
		}
		return registrationId;
	} 

	/**
	 * versionCode of this package; a NameNotFoundException for its own package becomes a
	 * RuntimeException.
	 */
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        throw new RuntimeException("Could not get package name: " + e);
	}
	}
	
	/**
	 * Registers with GCM off the UI thread. An empty result string with a non-null regId means
	 * success, and any IOException message means failure.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>()
		{
			   protected String doInBackground(Void... arg0)
			   {
			      String msg = "";
			      try {
			         if (gcm == null) {
			        	 gcm = GoogleCloudMessaging.getInstance(MyRegistration.this);
			         }
			         // Cleared first so a failed register call leaves null, which onPostExecute
			         // treats as failure.
			         regId = null;
			         regId = gcm.register(SENDER_ID);
			         msg = "";
			      } catch (IOException ex) {
			         msg = ex.getMessage();
			      }
			      return msg;
			   }

			   protected void onPostExecute(String msg) {
			       if (msg == "" && regId != null) {
			    	   if(progressDialog!=null)
			              	progressDialog.dismiss();
			              
				      AccountManager manager = AccountManager.get(MyRegistration.this); 
				      Account[] accounts = manager.getAccountsByType("com.google"); 
				      // The first Google account's name is used as the email, or "" when the
				      // device has none.
				      String possibleEmail = accounts.length>0 ? accounts[0].name : ""; 
				      SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(MyRegistration.this).edit();
				      int appVersion = getAppVersion(MyRegistration.this);
			          // Number, ID and current app version are committed together so
			          // getRegistrationId can reuse the ID on later launches.
			          prefs.putString(MY_MOBILE, mymobile);
			          prefs.putString(PROPERTY_REG_ID, regId);
					  prefs.putInt(PROPERTY_APP_VERSION, appVersion);
					  prefs.putString("email", possibleEmail);
					  prefs.commit();
					  
					  GsonClasses.RegWithUsReq reg = new GsonClasses.RegWithUsReq();
						  reg.mynumber=mymobile;
						  reg.regId=regId;
						  reg.email=possibleEmail;
						  Gson gson = new Gson();
						  String serReg=gson.toJson(reg, GsonClasses.RegWithUsReq.class);
						  registerWithOurServer(serReg);
							  
			       }else{
			    	   // On failure the dialog closes, a toast shows and the activity ends.
			    	   if(progressDialog!=null)
			    	      progressDialog.dismiss();
			    	   Toast msgToast = Toast.makeText(MyRegistration.this,"something went wrong with network, try later...", Toast.LENGTH_SHORT);
			    	   msgToast.show();
			    	   finish();
			       }
			   }
			}.execute(null, null, null);
		}
	
	/**
	 * Recoverable errors show Google's resolution dialog with request code 9000, and others close
	 * the activity. Both return false, so registration stops.
	 */
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            finish();
	        }
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Posts the registration JSON to the register endpoint. Status 0 opens contacts, any other
	 * status shows a message and stays here, and no response shows a toast and closes.
	 */
	private void registerWithOurServer(String json){
		new AsyncTask<String, Void, String>()
		{
			   protected String doInBackground(String... params)
			   {
				      String response=null;
				      try {
				    	  // execute(null, json, null) puts the JSON at index 1, hence params[1].
				    	  response=ServerUtilities.post("https://backend.example/register",params[1]);
				      } catch (IOException e) {
				      }
						// Stays null after an IOException, which selects the network-error branch.
						return response;
			   }

			   protected void onPostExecute(String param) {
				   if(param!=null && !param.equals("")){
						 if(progressDialog!=null)
						      progressDialog.dismiss();
						Gson gson = new Gson();
						GsonClasses.RegWithUsRes responseMsg=gson.fromJson(param, GsonClasses.RegWithUsRes.class);
						if(responseMsg.status==0){
							Intent i = new Intent(MyRegistration.this, PopulateMyContact.class)
				            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					        MyRegistration.this.startActivity(i);
					        finish();
						}else{
							MyRegistration.this.msgTextView.setText("there is a some problem with registration. please try later.");
						}
				   }else{
					   Toast msgToast = Toast.makeText(MyRegistration.this,"something went wrong network, try later...", Toast.LENGTH_SHORT);
					   msgToast.show();
					   MyRegistration.this.finish();
				   }
			   	 }
			}.execute(null, json, null);
	}
	
	/**
	 * Same post-and-parse pattern as registerWithOurServer, against the email endpoint; status 0
	 * shows "mail sent".
	 */
	private void sendingWelcomeMail(String json){
		new AsyncTask<String, Void, String>()
		{
			   protected String doInBackground(String... params)
			   {
				      String response=null;
				      try {
				    	  response=ServerUtilities.post("https://backend.example/sendemail",params[1]);
				      } catch (IOException e) {
				      }
						return response;
			   }

			   protected void onPostExecute(String param) {
				   if(param!=null && !param.equals("")){
						Gson gson = new Gson();
						GsonClasses.RegWithUsRes responseMsg=gson.fromJson(param, GsonClasses.RegWithUsRes.class);
						if(responseMsg.status==0){
							Toast msgToast = Toast.makeText(MyRegistration.this,"mail sent", Toast.LENGTH_SHORT);
							msgToast.show();
						}else{
							MyRegistration.this.msgTextView.setText("mail not sent");
						}
				   }else{
					   Toast msgToast = Toast.makeText(MyRegistration.this,"something went wrong network, try later...", Toast.LENGTH_SHORT);
					   msgToast.show();
					   MyRegistration.this.finish();
				   }
			   	 }
			}.execute(null, json, null);
	}
	
	 @Override
     public boolean onCreateOptionsMenu(Menu menu) {
             // Inflate the menu; this adds items to the action bar if it is present.
             getMenuInflater().inflate(R.menu.menu, menu);
             return true;
     }
     
     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
             // Handle item selection
             if (item.getItemId() == R.id.legal) {
                      // The legal menu item opens the licence page in a browser.
                      String url ="https://backend.example/licence.html";
                      Intent i = new Intent(Intent.ACTION_VIEW);
                      i.setData(Uri.parse(url));
                      startActivity(i);
                      return true;
              }
              return super.onOptionsItemSelected(item);
      }
	   
 	/**
 	 * Runs on the timer thread two minutes after a send. If the number is still unverified, it
 	 * stores smssent "N" so the next onCreate allows a new send; the static smssent field keeps
 	 * its value until then.
 	 */
 	class ResetTimerifMsgnotreceived extends TimerTask {
      public void run() {
      {
    	  	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyRegistration.this);
			String mobileVerified=prefs.getString("mobileverified", "N");
	    	if(mobileVerified.equals("N")){
	    		SharedPreferences.Editor pref=PreferenceManager.getDefaultSharedPreferences(MyRegistration.this).edit();
				pref.putString("smssent", "N");
				pref.commit();	
				}
	    	 // Cancels the timer after its single run.
	    	 if(timer!=null)
				timer.cancel();
			}	
      	}
      }
       

    /**
     * Cancels timerRegister once the stored flag says the number is verified.
     */
    class TimerRegistration extends TimerTask {
    	  public void run() {
    	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyRegistration.this);
    			String mobileVerified=prefs.getString("mobileverified", "N");
    	    	if(mobileVerified.equals("Y")){
    	    		if(timerRegister!=null)
    					timerRegister.cancel();
    				}
    	    	}
    }
	 
}
