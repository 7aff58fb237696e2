/*
 * Keeps the local contactlist table in step with the device address book. The observer only sets
 * the "contactchanged" preference to "Y" when the provider reports a change, and a later call to
 * updateContact does the rebuild and sets it back to "N". The rebuild saves the numbers flagged 1
 * and empties the table. It then inserts each phone number of each named contact with flag 0 and
 * restores flag 1 on rows that match the saved numbers. The static syncInProcess field is shared
 * by every caller in the process.
 */
package com.fennotix.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import java.util.ArrayList;

public class ContactObserver extends ContentObserver {
    Context context=null;
    // Set while a rebuild runs in this process; a process that is killed leaves nothing set.
    static boolean syncInProcess=false;

    public ContactObserver(Context ctx) {

        super(null);
        this.context=ctx;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // Only a marker is written here, and the costly rebuild is left to updateContact. commit()
        // writes synchronously, so the marker is stored before onChange returns.
        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(context).edit();
        pref.putString("contactchanged", "Y");
        pref.commit();
    }

    /**
     * Function to update the New Contacts
     *
     * @param ctx      Context and the current Activity reference
     */
    public static void updateContact(Context ctx) {

        ArrayList<String> contactNosWithFlag = new ArrayList<String>();
        // While syncInProcess is set, another rebuild is running and this call does nothing.
        if(!syncInProcess){
            syncInProcess=true;

            DatabaseActivity dba=new DatabaseActivity(ctx);
            // Flag 1 numbers are read before clearContact empties the table, because after the
            // wipe every row would come back with flag 0.
            Cursor cursor=dba.readContactNumber("1");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                String number=cursor.getString(0);
                contactNosWithFlag.add(number);
                cursor.moveToNext();
            }
            cursor.close();
            //starts from fresh
            dba.clearContact();
            String selection = "has_phone_number =1 ";
            cursor = ctx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, selection, null, "display_name ASC");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String photoIdString = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
                if (name == null) {
                    cursor.moveToNext();
                    continue;
                }
                // Each contact gets its own Phone query, and only contacts with at least one phone
                // row are inserted.
                Cursor c = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
                if (c.moveToNext()) {
                    c.moveToFirst();
                    //for first phone number
                    String phoneNumber = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    // A null first number skips the whole contact, including any further numbers
                    // it has.
                    if (phoneNumber == null) {
                        c.close();
                        cursor.moveToNext();
                        continue;
                    }
                    // Keeps letters, digits, *, # and +, so "+1 (555) 010-2000" becomes
                    // "+15550102000".
                    phoneNumber=phoneNumber.replaceAll("[^a-zA-Z0-9*#+]", "");
                    // The empty-string photo id set here is also reused for the contact's other
                    // numbers.
                    if(photoIdString==null) photoIdString="";
                    dba.insertContact(name,phoneNumber,"0",photoIdString);
                    //to read the rest of the contacts
                    while (c.moveToNext()) {
                        String phoneNumberOther = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        if (phoneNumberOther != null) {
                            phoneNumberOther = phoneNumberOther.replaceAll("[^a-zA-Z0-9*#+]", "");
                            dba.insertContact(name,phoneNumberOther,"0",photoIdString);
                        }
                    }
                }
                c.close();
                cursor.moveToNext();
            }
            cursor.close();
            //updated the one with flag=1
            for(int i=0;i<contactNosWithFlag.size();i++){
                String number=contactNosWithFlag.get(i);
                // updateContactFlag matches with LIKE %number%, so a saved "5550102000" also sets
                // flag 1 on a new row "+15550102000", or on any row whose number contains it.
                dba.updateContactFlag(number,"1");
            }
            SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            pref.putString("contactchanged","N");
            pref.commit();
            // The guard is cleared only after the table and the preference have both been updated.
            syncInProcess=false;
            dba.close();
        }
    }
}
