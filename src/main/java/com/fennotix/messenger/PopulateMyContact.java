package com.fennotix.messenger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class PopulateMyContact extends ActionBarListActivity{
	//the ListView in the layout 
	private ListView contactListView;
	//ArrayList to store the items populated from database 
	ArrayList<HashMap<String, Object>> originalValues = new ArrayList<HashMap<String, Object>>();
	//ArrayList to show items searched from above list 
	ArrayList<HashMap<String, Object>> searchResults = new ArrayList<HashMap<String, Object>>(originalValues);
	//dialpad digit to letters mapping
    static final HashMap<Character, String> map = new HashMap<Character, String>() {{
	    put('0',"0"); put('1',"1"); put('2',"abc"); put('3',"def"); put('4',"ghi"); 
	    put('5',"jkl"); put('6',"mno"); put('7',"pqrs");put('8',"tuv");put('9',"wxyz");
		put('+',"+"); put('#',"#"); put('*',"*");
	    
	}}; 
	//Each string is the conglomeration of all strings in particular list view row, used for displaying contact names matching string
	private String contactnamesString;
	private String contactNameArrayAdded="";
	 // Declare a interstitial variable for ads
	  private InterstitialAd interstitial;
	  //ID for intersitial ads
	  private final String MY_AD_UNIT_ID= "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"; 
	  //Variable for ads
	  private int adsCounter=0;
	  //Store searched text
	  private String searchText="";
	  //if contacts is being searched by number
	  private boolean searchBynumber=true;
	//if manually sync button is clicked
	  private boolean ifSyncManually=false;
	  //progress Dialog
	  private ProgressDialog progressDialog;
	  //activity
	Activity activity=null;
	//database helper
	DatabaseActivity dbUtility=null;
    @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		setContentView(R.layout.mycontact);
		contactListView = (ListView) findViewById(android.R.id.list);
		editsearch = (EditText)findViewById(R.id.search_edt);
		//initialize imageButton
		buttonKeyboard = (ImageButton) findViewById(R.id.keyboardButton);
		activity=this;
		dbUtility = new DatabaseActivity(activity);
		
		//set initial values
		setInitialValues();
		
		// This dialog is dismissed in myAsyncLoadContacts.onPostExecute. The sync path reaches
		// that point by starting the load task after handling the server reply.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("Tiny Contacts Loading");
		progressDialog.setMessage("Please wait....");
		progressDialog.show();
			
		//populate data
		 if(dbUtility.rowCountContact()==0){
		    	//contact name sync with server if first time
		    	new PopulateMyContact.syncContactWithServer().execute();
		    }
		else
			new PopulateMyContact.myAsyncLoadContacts().execute();
			
	    // Create the interstitial.
	    interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId(MY_AD_UNIT_ID);
	    
	    // Create ad request. Full Screen Ad
	    AdRequest adRequest = new AdRequest.Builder().build();
	    interstitial.loadAd(adRequest);
	    
	    AdView adView = (AdView) findViewById(R.id.adView);
	    AdRequest adRequestBanner = new AdRequest.Builder().build();
	    adView.loadAd(adRequestBanner);

		inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The adapter shows searchResults; originalValues keeps the full list that searches filter
		// from.
		this.adapter = new ListAdapterContact(this, R.layout.rowlayoutcontact, searchResults);
		contactListView.setFocusable(true);
		contactListView.setAdapter(this.adapter);
		contactListView.setClickable(true);
		 
		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	       {
	          @Override
	          public void onItemClick(AdapterView<?> parent, View view,
	                int position, long id)
	          {

	             //get number from the row
	             TextView text = (TextView) view.findViewById(R.id.values);
	             String number = text.getText().toString();
	             callnumber = number;
	             
	             //get name from the contact
	             TextView textname = (TextView) view.findViewById(R.id.label);
	             String sendername = textname.getText().toString();
	             if(sendername.equals("All Contacts") || sendername.equals("Friends on Tiny")){
	            	 
	             }
	             else{
	        	     // The row's number and name are passed to MessageSender under the keys
	        	     // "callnumber" and "sendername".
	        	     Intent i = new Intent(PopulateMyContact.this,MessageSender.class);
	        	     i.putExtra("callnumber",callnumber);
	        	     i.putExtra("sendername",sendername);
	        	     startActivity(i);
	        	     // adsCounter is read before it is incremented, so the interstitial shows when
	        	     // the 4th, 7th and 10th contact is opened; from the 11th on, no more ads are
	        	     // shown.
	        	     if(adsCounter<10){
		        	     if(adsCounter==3||adsCounter==6||adsCounter==9){
		        	      // Show ad on the 3rd, 6th and 9th opened contact
					      	interstitial.show();
					      	interstitial.loadAd(new AdRequest.Builder().build());
		        	     }	 
	        	     }
	        	     adsCounter++;
	             }

	          }	          
	         
	       });
		
		//Search function
		editsearch.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Clears the "$i$" markers before each new search; they only hold for the current
				// search text.
				contactNameArrayAdded="";
	        String text = editsearch.getText().toString().toLowerCase();
			searchResults.clear();
			searchText=text;
			 	 // The name index is built on the first keystroke after the list has loaded or reloaded.
			 	 if(contactnamesString==null)
			 		createNameString();
			//search just by name
			int arraysize=originalValues.size();
			for (int i = 0; i < arraysize; i++)  {
				// This matches against the row's name and number, so typed digits also find rows by
				// friendnumber, not just by name.
				String name=(originalValues.get(i).get("friendname")+"\n"+originalValues.get(i).get("friendnumber")).toLowerCase();
				if(text.length()<=name.length()&& name.indexOf(text)>-1){
					searchResults.add(originalValues.get(i));
					// Records the row index as "$i$" so the dialpad pass below does not add the
					// same row a second time.
					contactNameArrayAdded = contactNameArrayAdded+"$"+i+"$";
				}
			}
			  
		      //search by number except if it contains #,+,* which is only possible for searching by name
			  boolean searchByDialpad=false;
			  if (searchBynumber){
				  // Input of 10 or more characters is cut to 9 to limit the number of
				  // combinations: nine keys of 7 or 9 already give 4^9 = 262144 strings.
				  if(text.length()>=10)
					  text=text.substring(0, 9);
				  //test if a character without dialpad letters typed
				  if(text.equals("")||text.indexOf("0")>-1||text.indexOf("1")>-1||text.indexOf("*")>-1||text.indexOf("#")>-1||text.indexOf("+")>-1){
					  searchByDialpad=false;
				  }
				//test if all numeric
				  else{
					 // Only plain digit strings go on to the dialpad search, e.g. "26" yes, "2*6"
					 // no.
					 searchByDialpad=text.matches("-?\\d+(\\.\\d+)?"); 
					 
				  }
			  }	  

			  // search by dialpad number
			        
			if(searchByDialpad){

			    // Each returned combination appears somewhere in the name index, e.g. "26" may
			    // give "an" or "co".
			    ArrayList<String> nameList = letterCombinations(text);
                int counter=nameList.size();
				for(int loop=0;loop<counter;loop++){			
				    String searchVal=nameList.get(loop); 
				    
				    // These are the rows whose names contain the combination; rows already listed
				    // are skipped through the markers.
				    ArrayList<Integer> searchedIndex = getIndexfromString(searchVal);
					arraysize=searchedIndex.size();
					
					for (int i = 0; i < arraysize; i++)  {
						
						
						int index=searchedIndex.get(i).intValue();
						searchResults.add(originalValues.get(index));
						
		           }		
	           
				}			    
								    
			}
			adapter.notifyDataSetChanged();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
			ContentResolver resolver = this.getContentResolver();
		    resolver.registerContentObserver(Contacts.CONTENT_URI, true, contactObserver);
   
	 }
   
    EditText editsearch;
    private ImageButton buttonKeyboard;
    private final ContactObserver contactObserver = new ContactObserver(this);
    
    

	//function to set initial value
    private void setInitialValues(){
  	// Starts in dialpad mode. This must run after editsearch and buttonKeyboard have been looked
  	// up in onCreate.
  	searchBynumber=true;//initially search by number
  		buttonKeyboard.setBackgroundResource(R.drawable.ic_allchar_dialpad);
  		editsearch.setInputType(InputType.TYPE_CLASS_PHONE);
  		setFilter(10);// set number of character can be input to 10 decimal digits

    }
    
  //set filter
    private void setFilter(int lengthOfText){
    	 // The first filter caps the length; the second lets only dialpad characters through.
    	 InputFilter[] filterArray = new InputFilter[2];
  	   
  	   filterArray[0] = new InputFilter.LengthFilter(lengthOfText);
  	   filterArray[1] = new InputFilter(){

  	      @Override
  	      public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
  	      {
  	         // end > start means text is being inserted; deletions pass untouched.
  	         if (end > start)                
  	         {  
  	            char[] acceptedChars = new char[] {'0','1','2','3','4','5','6','7','8','9','+','*','#'};
  	            for (int index = start; index < end; index++) { 
  	               if (!new String(acceptedChars).contains(String.valueOf(source.charAt(index)))) { 
  	                  // Returning "" drops the whole inserted chunk, so pasting "12a" inserts
  	                  // nothing.
  	                  return "";
  	               }
  	            }

  	         }
  	         // null keeps the inserted text as it is.
  	         return null;
  	      }

  	   };
  	   editsearch.setFilters(filterArray);
    }

    
    public void onClickKeyboard(View view){
 	   if(searchBynumber)
 		   onClickedDialPad(view);
    }
    
    public void onClickedDialPad(View view){
    	if(searchBynumber){//if searching by number, change to alphanumeric keyboard
    	searchBynumber=false;
  		buttonKeyboard.setBackgroundResource(R.drawable.ic_numeric_dialpad);
  		editsearch.setInputType(InputType.TYPE_CLASS_TEXT);
	   	 // Text mode allows 20 characters and has no character filter.
	   	 int maxLength = 20;
	     InputFilter[] filterArray = new InputFilter[1];
	   	   
	   	 filterArray[0] = new InputFilter.LengthFilter(maxLength);
	   	   
	     editsearch.setFilters(filterArray);
    	}
    	else{//if searching by alphanumeric, change to dialpad
      		searchBynumber=true;
      		buttonKeyboard.setBackgroundResource(R.drawable.button_keyboard_custom);
      		editsearch.setInputType(InputType.TYPE_CLASS_PHONE);
      		setFilter(10);
    	}
    	//open the keyboard here
      	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      	imm.showSoftInput(editsearch, InputMethodManager.SHOW_IMPLICIT);  
    	
    }
    

//get index of string from contactNamestring
    private ArrayList<Integer> getIndexfromString(String str) {
    	ArrayList<Integer> hasContainString=new ArrayList<Integer>();
    	String contactnamesStringBkp=contactnamesString;
 	   int index=contactnamesStringBkp.indexOf(str);
 	   while(index>-1){
 		   //the row index sits between '\n' and '\r' before the name
 		   int indexOrg = contactnamesStringBkp.lastIndexOf('\n', index);
		   int indexEnd = contactnamesStringBkp.lastIndexOf('\r',index+1);
		   if(indexOrg>-1 && indexEnd>-1){
		   //get the string 
			   String s = contactnamesStringBkp.substring(indexOrg + 1, indexEnd); 
			   try{
				   int indVal=Integer.parseInt(s);
				   // A row that has already been added, by the name pass or by an earlier
				   // combination, is not added again.
				   if(contactNameArrayAdded.indexOf("$"+indVal+"$")==-1){
					   hasContainString.add(indVal);
					   contactNameArrayAdded = contactNameArrayAdded+"$"+indVal+"$";
				   }
			   }
			   catch(Exception e){e.printStackTrace();}
		   }
		   //continue from the next row
		   int nextIndex = contactnamesStringBkp.indexOf('\n', index);
		   if(nextIndex>-1){
			   // Cuts at the '\n' of the next entry and keeps it, so the next match can still find
			   // its entry start.
			   contactnamesStringBkp = contactnamesStringBkp.substring(nextIndex); 
		   }
		   else
			   contactnamesStringBkp="";
		   index = contactnamesStringBkp.indexOf(str);
 	   }
		return hasContainString;
 
 }

  //function for getting all letter combinations of number 
private ArrayList<String> letterCombinations(String digits) { 
	ArrayList<String> res = new ArrayList<String>();
	ArrayList<String> resReturn = new ArrayList<String>();
	ArrayList<String> preres = new ArrayList<String>();
     
    // Starts with one empty prefix so that the first digit yields just its own letters.
    res.add("");
    for(int i=0; i<digits.length(); i++){
        for(String str : res){
            String letters = map.get(digits.charAt(i));
            for (int j=0; j<letters.length(); j++){
                String strNew=str+letters.charAt(j);
                preres.add(str+letters.charAt(j));
                // All prefixes are kept for the next round, but only full-length strings found in
                // the name index are returned. Example: "26" builds 3 × 3 = 9 strings, from "am"
                // to "co".
                if(contactnamesString.indexOf(strNew)>-1 && i==digits.length()-1)
                	resReturn.add(str+letters.charAt(j));
               
            }
        }
         
        // preres becomes the prefix list for the next digit and is then replaced by a new empty
        // list.
        res = preres;
        preres = new ArrayList<String>();
    }
    return resReturn;
    
}

//listview adapter
public class ListAdapterContact extends ArrayAdapter<HashMap<String,Object>> {

    ViewHolder viewHolder;
    //row background colours
    private int[] colorsTiny = new int[] {0x3003AEDA,0x30BFE8FF};
	private int[] colors = new int[] {0x30BFE8FF, 0x30FFFFFF};
    
    Typeface typeFaceMid = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Medium.ttf");
    Typeface typeFaceThin = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Regular.ttf");
    Typeface typeFaceItalic = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Italic.ttf");
    ColorStateList blueColor = new ColorStateList(new int[][] {new int[] {}}, new int[]{0xFF03AEDA});
    TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1,blueColor, null);

        public ListAdapterContact(Activity context, int textViewResourceId, ArrayList<HashMap<String, Object>> Strings) {
            super(context, textViewResourceId, Strings);
        }

     
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
            	convertView = inflater.inflate(R.layout.rowlayoutcontact, null);
    			viewHolder = new ViewHolder();
    			viewHolder.text = (TextView) convertView.findViewById(R.id.label);
                viewHolder.textvalues = (TextView) convertView.findViewById(R.id.values);
                viewHolder.image = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.tinyimage = (ImageView) convertView.findViewById(R.id.tinyicon);
                
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Plain rows alternate between two colours by position.
            int colorPos = (position) % colors.length;
            convertView.setBackgroundColor(colors[colorPos]);

            	ViewHolder holder = (ViewHolder) convertView.getTag();
             
             String itemValue    = searchResults.get(position).get("friendname").toString();
             String nameValue    = itemValue;
   	        String filter       = searchText;

   	        // Only the first match is highlighted. Locale.US gives a case mapping that does not
   	        // change with the device language. Example: "Anna" with "nn" highlights characters 1
   	        // to 3.
   	        int startPos        = itemValue.toLowerCase(Locale.US).indexOf(filter.toLowerCase(Locale.US));
   	        int endPos          = startPos + filter.length();

   	        // An empty filter would match at 0, so it is skipped to avoid an empty span.
   	        if (startPos != -1 && !filter.equals(""))
   	         {
   	          Spannable spannable = new SpannableString(itemValue);
   	          spannable.setSpan(highlightSpan, startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
   	          holder.text.setText(spannable);
   	         }
   	        else
   	         {
   	           holder.text.setText(itemValue);
   	         }
            	
 	        itemValue    = searchResults.get(position).get("friendnumber").toString();
	        startPos        = itemValue.toLowerCase(Locale.US).indexOf(filter.toLowerCase(Locale.US));
	        endPos          = startPos + filter.length();
 			if (startPos>-1 && !filter.equals(""))
			 {
			  Spannable spannable = new SpannableString(itemValue);
			  spannable.setSpan(highlightSpan, startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			  holder.textvalues.setText(spannable);
			 }
			else
			 {
			   holder.textvalues.setText(itemValue);
			 }               	
          //setting contact select operation clickable or non clickable
 	         if (nameValue.equals("All Contacts")||nameValue.equals("Friends on Tiny")) {
         		        holder.image.setImageResource(R.drawable.icontrans);
         		        holder.text.setTypeface(typeFaceMid);
         	            convertView.setBackgroundColor(0x30011551);

         	            convertView.setClickable(true);

         	    
             }
             else if (nameValue.equals("(none)")) {
 		        holder.image.setImageResource(R.drawable.icontrans);
 		        holder.text.setTypeface(typeFaceItalic);
 		        convertView.setClickable(true);

             }
             else {

            	 holder.text.setTypeface(typeFaceThin);
            	 
            	 
            	 /*
                  * Retrieve the small-sized contact photo
                  */
            	 String photoUri = searchResults.get(position).get("photoimage").toString();
            	
            	 if(photoUri!=""){
            		 
            		 
                 // The value is the Data._ID of the photo row. A null bitmap falls back to the
                 // default contact icon.
                 Bitmap imageBitmap = queryContactBitmap(photoUri); 
         	     if (imageBitmap == null) {
         	        holder.image.setImageResource(R.drawable.contact);
         	     } else {
         	       holder.image.setImageBitmap(imageBitmap);
         	     }
         	 }
            	 else{
            		 holder.image.setImageResource(R.drawable.contact);
            	 }
            	// Contact rows stay non-clickable so that the ListView's item click handler
            	// receives the tap.
            	convertView.setClickable(false);

             }
             
            
           //setting tiny contact set
		         if (searchResults.get(position).get("flag").toString().equals("1")) {
		        	 // A flag of "1" marks a Tiny user. It also overrides the alternating
		        	 // background; header rows have flag "" and keep their own colour.
		        	 holder.tinyimage.setImageResource(R.drawable.icon);
		        	 int colorPosTiny = (position) % colorsTiny.length;
		            convertView.setBackgroundColor(colorsTiny[colorPosTiny]);
		     }
		     else {
		         holder.tinyimage.setImageResource(R.drawable.icontrans);
		     }

             
            return convertView;
        }
        
        //create inner cclass for the adapter which will set individually for each row 
        private class ViewHolder {
            public TextView text;
            public TextView textvalues;
            public ImageView image;
            public ImageView tinyimage;
        }
 }



public class myAsyncLoadContacts extends AsyncTask<String, Integer, String> {
	
	@Override
	protected void onPreExecute() {
		
	 	
	}
	
	@Override
	protected void onPostExecute(String param) {
		//close the dialog
		if(progressDialog!=null)
			progressDialog.dismiss();
		contactnamesString=null;
		//populate the listview here
		searchResults.clear(); 
		// searchResults is the adapter's list, so it is refilled in place rather than replaced.
		searchResults.addAll(originalValues); 
        adapter.notifyDataSetChanged(); 

		
	}
	@Override
	protected String doInBackground(String... argStrings) {

		//getting contacts from database
        originalValues.clear();
    	//get cursor only for tiny user
    	Cursor cursor= dbUtility.readContact("flag = 1");
    	//get the first element here which will be new Tiny group here
	    cursor.moveToFirst();
	    // Row order is: the "Friends on Tiny" header, then "(none)" if there are no Tiny users,
	    // then the Tiny users, the "All Contacts" header and everyone else. The adapter and the
	    // click handler rely on these header names.
	    HashMap<String, Object> temp = new HashMap<String, Object>();

		temp.put("friendname", "Friends on Tiny");
		temp.put("friendnumber", "");
		temp.put("flag", "");
		temp.put("_id", "");
		temp.put("photoimage", "");
		originalValues.add(temp);
		
		//check whether there are tiny contacts or not
		if(cursor.getCount()==0){
    		//new Tiny row none 
            temp = new HashMap<String, Object>();

            temp.put("friendname", "(none)");
            temp.put("friendnumber", "");
            temp.put("flag","");
            temp.put("_id", "");
            temp.put("photoimage", "");
            originalValues.add(temp);
		}
		
		while (!cursor.isAfterLast()) {
			temp = new HashMap<String, Object>();
            String values="";
            for(int i=0; i<cursor.getColumnCount();i++)
            {
                values=cursor.getString(i);
	        	String colName = cursor.getColumnName(i);
		        // Each row is keyed by database column name. The adapter reads friendname,
		        // friendnumber, flag and photoimage.
		        temp.put(colName, values);
            }
            originalValues.add(temp);
		    cursor.moveToNext();
		}	
		cursor.close();
		
		// nontiny number added
		cursor= dbUtility.readContact("flag = 0");
	    cursor.moveToFirst();
		temp = new HashMap<String, Object>();
		temp.put("friendname", "All Contacts");
		temp.put("friendnumber", "");
		temp.put("flag", "");
		temp.put("_id", "");
		temp.put("photoimage", "");
		originalValues.add(temp);
		while (!cursor.isAfterLast()) {
			temp = new HashMap<String, Object>();
            String values="";
            for(int i=0; i<cursor.getColumnCount();i++)
            {
                values=cursor.getString(i);
	        	String colName = cursor.getColumnName(i);
		        temp.put(colName, values);
            }
            originalValues.add(temp);
		    cursor.moveToNext();
		}	
		cursor.close();
		
		return null;
		
		
	}
}

   @Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(contactObserver);
	}
	protected void onFinish() {
		
		super.onDestroy();
		
	}
	protected void onStop() {
		super.onStop();
		// The helper is closed on stop and recreated in onRestart, which always follows onStop
		// before the activity is used again.
		if(dbUtility!=null)
			dbUtility.close();
	
	}
	protected void onRestart() {
		super.onRestart();
		dbUtility = new DatabaseActivity(activity);
	}
    
//builds one string of "\n<index>\r<name>" entries for all contact names
private void createNameString(){
	// Example: rows 0 "Friends on Tiny" and 1 "Ann" give "\n0\rfriends on tiny\n1\rann".
	contactnamesString="";
	for(int iStart=0; iStart<originalValues.size(); iStart++){
			String name = originalValues.get(iStart).get("friendname").toString();
			// The index is the row's position in originalValues, which is the number
			// getIndexfromString reads back.
			contactnamesString=contactnamesString+"\n"+iStart+"\r"+name;
	}	  
      //make search caseinsensitive by converting string to lowercase
      contactnamesString = contactnamesString.toLowerCase(); 
}

// Static method for populating contacts in a database
	public static void populateContact(Context context){
		
		// The contact table is cleared and rebuilt from the device. Every phone number becomes its
		// own row with flag "0".
		DatabaseActivity dba = new DatabaseActivity(context);
		
		//clear all the contacts in database first from device
		dba.clearContact();
		
		//Querying only contact with number
		String selection = Contacts.HAS_PHONE_NUMBER + " =1"; 
		String[] projection = { 
			    Contacts._ID,
				Contacts.DISPLAY_NAME,
				Contacts.PHOTO_ID 
			       };

			// Look up the phone number if this contact has one
		String[] projectionPhone = {Phone.NUMBER};

		//Querying contact
		Cursor cursor=context.getContentResolver().
			                     query(Contacts.CONTENT_URI, 
			                    		 projection,
			                    		 selection,
			                    		 null, Contacts.DISPLAY_NAME + " ASC");

			cursor.moveToFirst();
			
			while(!cursor.isAfterLast()){
				String contactId = cursor.getString(0);
				String name = cursor.getString(1);
				//Get photo id
				String photoIdString = cursor.getString(2);
				Cursor phones = context.getContentResolver()
						.query(Phone.CONTENT_URI, 
								projectionPhone, 
								Phone.CONTACT_ID + " = ?",
								new String[] { contactId }, 
								null);
				// On a fresh cursor this moves to the first row, so it tests for at least one
				// number.
				if (phones.moveToNext()) 
				{
					phones.moveToFirst();
					String number = phones.getString(0);
					// Keeps only letters, digits, *, # and +, e.g. "+1 (555) 010-9999" becomes
					// "+15550109999".
					number = number.replaceAll("[^a-zA-Z0-9*#+]", "");
					if (photoIdString == null) 
						photoIdString = "";
					dba.insertContact(name, number, "0", photoIdString);
					while (phones.moveToNext()) {
					String numberOther = phones.getString(0);
					numberOther = numberOther.replaceAll("[^a-zA-Z0-9*#+]", "");
					dba.insertContact(name, numberOther,"0",photoIdString);
				    }
					
				
				}
				
				phones.close();
				
				
				cursor.moveToNext();
				
			}
			cursor.close();
			dba.close();
			SharedPreferences prefEnd = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefEnd.edit();
			// "N" marks the table as matching the device. The sync task repopulates while it is
			// "Y", which is also the default.
			editor.putString("contactchanged", "N");
			editor.commit();
			

}
//populate image
private Bitmap queryContactBitmap(String photoId) {
    // Query the photo blob of the contact from the Data table
    Bitmap photoBitmap = null;
    Cursor photo =getContentResolver().query(
			Data.CONTENT_URI,
			new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
			Data._ID + "=?",
			new String[] { photoId }, null);
    // With no photo row for this id, null is returned.
    if (photo.moveToFirst()) {
       byte[] photoBlob = photo.getBlob(0);
       photoBitmap = BitmapFactory.decodeByteArray(photoBlob, 0,
             photoBlob.length);
    }

    photo.close();
    return photoBitmap;
}

	
	//number of the selected contact
	private String callnumber;
    //Adapter for the contact
	ListAdapterContact adapter;
   //Layout Inflater
	LayoutInflater inflater;

	//async task to sync contacts between server and phone
	public class syncContactWithServer extends AsyncTask<String, Integer, String> {
		
		private ArrayList<String> contactnosArray =new ArrayList<String>(); 
		@Override
		protected void onPreExecute() {
			
		 	
		}
		
		@Override
		protected void onPostExecute(String param) {
			//sending synced  contact names of server here
			if((param!=null)&&(!param.equals(""))){
		    	Gson gson = new Gson();
		    	//convert JSON String object to java object
		    	GsonClasses.ContactsResultNumber hasTiny = gson.fromJson(param,GsonClasses.ContactsResultNumber.class);
		    	//update flag values
		    	for(int i=0;i<hasTiny.numbersString.size();i++){
		    		// Every number the server returns belongs to a Tiny user, so its row is
		    		// flagged "1" and listed under "Friends on Tiny".
		    		String number=hasTiny.numbersString.get(i).toString();
		    		//update flag
		    		dbUtility.updateContactFlag(number,"1");
		    	}
		    }
			//function to populate list view.
		    new PopulateMyContact.myAsyncLoadContacts().execute();


		}
		@Override
		protected String doInBackground(String... argStrings) {
	    	// isNewUser is true only when the table was empty before this sync.
	    	boolean isNewUser=false;

            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity);
		    //contact name value changed
		    String contactChanged =p.getString("contactchanged", "Y");
		    
		   //if database is empty of contacts then populate the contact
			if(dbUtility.rowCountContact()==0 || contactChanged.equals("Y")){
				//only to be used when sending to server. To ensure contact is already past sync for new user registration
				if(dbUtility.rowCountContact()==0)
				 isNewUser=true;
				// Repopulates on first run or when contacts have been flagged as changed.
				ContactObserver.updateContact(activity);
			}
			   //collect the contact numbers to send to the server
		    Cursor cursor= dbUtility.readContactNumber("0");
		    cursor.moveToFirst();
		   //iterate through all values and send to the server
			while (!cursor.isAfterLast()) {
				String number = cursor.getString(0);
				// Empty numbers are not sent.
				if(!number.equals(""))
			         contactnosArray.add(number);
			    cursor.moveToNext();
			}
			cursor.close();


	    	GsonClasses.Contacts contacts = new GsonClasses.Contacts();
	    	contacts.numbers=contactnosArray;
            String mobileNo = p.getString("mymobile", "");
	    	contacts.isNewUser=isNewUser;
	    	contacts.userNumber=mobileNo;
	    	Gson gson = new Gson();
	    	String res = gson.toJson(contacts, GsonClasses.Contacts.class);
		    String response = null;
			try {
				// If the post fails, response stays null, and onPostExecute then leaves all flags
				// unchanged.
				response = ServerUtilities.post("https://messenger-server.example/tinyfriends", res);
			} catch (IOException e) {
				e.printStackTrace();
			}
	    	return response;
			
		}
	}

           
// Creating the menu/option
public boolean onCreateOptionsMenu(Menu menu) {
	getMenuInflater().inflate(R.menu.activity_main_actions, menu);
	return super.onCreateOptionsMenu(menu);
}

//on clicking menu item of actionbar
public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.action_sync:
        onClickRefresh();
        break;
    case R.id.action_share:
          onClickMsg();
        break;
    default:
        return super.onOptionsItemSelected(item);
    }
    // Handled items return true; anything else goes to the superclass.
    return true;
}




 //share the app link
 public void onClickMsg(){
 	Intent sharingIntent = new Intent(Intent.ACTION_SEND);
 			sharingIntent.setType("text/plain");
 			String shareBody = "Your friends want to share messages. Try now https://play.google.com/store/apps/details?id="+getPackageName();
 			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Tiny Messenger");
 			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
 			startActivity(Intent.createChooser(sharingIntent, "Share via"));
 }
 
 //sync on clicking refresh icon of actionbar

 public void onClickRefresh(){
		// Reuses the dialog created in onCreate; the load task that runs after the sync dismisses
		// it.
		progressDialog.setTitle("Tiny Contacts Loading");
		progressDialog.setMessage("Please wait....");
		progressDialog.show();
		
		//sync contacts
    	ifSyncManually=true;
    	// Both lists are emptied before the sync; the load task that follows fills them again, and
    	// the dialpad name index is built again from them on the next keystroke.
    	searchResults.clear();
    	originalValues.clear();
    	contactnamesString=null;
    	adapter.notifyDataSetChanged();
    	   
    	//contact name sync with server
    	new PopulateMyContact.syncContactWithServer().execute();

 }
 
}
