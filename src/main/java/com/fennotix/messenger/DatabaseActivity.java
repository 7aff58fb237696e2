package com.fennotix.messenger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * Wraps the "contactlist" table. Each instance opens its own connection, which the caller must
 * close.
 */
public class DatabaseActivity {

    // Database fields
    private SQLiteHelper dbHelper;
    private SQLiteDatabase database;

    public DatabaseActivity(Context context) {
       //create the database
         dbHelper = new SQLiteHelper(context);
        database=dbHelper.open();
    }

    public void close() {
        dbHelper.close();
        database.close();
    }

     /**
      * Deletes the table contacts from the database
      *
      */

    public void clearContact() {
        // A null where clause deletes every row but keeps the table.
        database.delete("contactlist",null,null);
    }

    /**
     * Delete one record for the table contacts
     *
     * @param rowId an integer id for the contact
     */
    public void deleteContactById(String rowId) {
        database.delete("contactlist","_id = ?" ,new String[]{rowId});
    }
    /**
     * Update contact based on the input array values
     *
     * @param friendname full name of the contact
     * @param friendnumber a 10 digit mobile number
     * @param columnName  a singl  value of columnName that needs to be changed
     * @param columnValue new vlue of the column
     */

    public int updateContact(String friendname,String friendnumber,String columnName,String columnValue) {

        // The name must match exactly, while the number only has to occur inside friendnumber. For
        // example, "123" matches "5551234".
        String[] whereArgs = new String[2];

        whereArgs[0]=friendname;
        whereArgs[1]="%"+friendnumber+"%";

        ContentValues args = new ContentValues();
        if(!columnName.equals("")){
            args.put(columnName,columnValue);
        }
        return database.update("contactlist", args,
                "friendname" +" = " + "?"+" AND " +"friendnumber" +" LIKE " + "? ", whereArgs);
    }
    /**
     * Update contact number's flag based on the column value</br>
     * flag true=>Tiny Msg user</br>
     * flag false=>not a Tiny user</br>
     *
     * @param friendnumber a 10 digit mobile number
     * @param columnValue new valuee of the column
     */
    public int updateContactFlag(String friendnumber,String columnValue) {

        ContentValues args = new ContentValues();
        args.put("flag",columnValue);
        // Substring match, so every row containing friendnumber gets the flag. Returns the number
        // of rows changed.
        return database.update("contactlist",args,
                "friendnumber"+" like " + "? ",new String[]{"%"+friendnumber+"%"});
    }

    /**
     * Returns the numbr of rows in the contact
     *
     * @return rowCount umber of rows in contact
     */
    public long rowCountContact() {
        return DatabaseUtils.longForQuery(database, " select Count(*) from " + "contactlist" , null);
    }

    /**
     * Returns the numbr of rows in the contact whose msg-flag is true
     *
     * @return rowCount umber of rows in contact</br>
     */
    public long rowCountContactWithTiny() {
        // Counts only rows flagged 1, the contacts marked as app users.
        return DatabaseUtils.longForQuery(database, " select Count(*) from " + "contactlist" +
                " WHERE "+"flag"+" = 1", null);
    }
    /**
     * Returns a cursor of all records from contact table without restriction
     *
     * @return Cursor with all entries in table
     */
    public Cursor readContact() {
        return readContact("");
    }
    /**
     * readContact reads all records for the table contact based on the
     * WHERE clause
     *
     * flag DESC order gives the deafult=0 flag records end
     * in bottom of list
     *
     * @return Cursor response with results based on the WHERE clause
     */
    public Cursor readContact(String whereClause) {
       String selection = null;
       // An empty string becomes a null selection, which returns all rows.
       if(!whereClause.equals("")) {
           selection = whereClause;
       }
        // flag DESC lists flagged rows first. Names then sort case-insensitively.
        String orderBy = "flag"+ " DESC , LOWER("+"friendname"+") ASC";

        return database.query("contactlist", null, selection
                , null, null, null, orderBy);
    }
    /**
     * readContactNumber reads phonenumber  for the table contact whose
     * flag is flagValue
     *
     * @return Cursor response with the numbers of those rows
     */
    public Cursor readContactNumber(String flagValue) {
        // The argument is appended as the compared value, so callers pass a value such as "1", not
        // a whole clause.
        String selection = "flag"+" = "+ flagValue;
        String orderBy = "flag"+ " DESC ,LOWER("+"friendname"+") ASC";
        String[] numberColumn = {"friendnumber"};
        return database.query("contactlist", numberColumn, selection
                , null, null, null, orderBy);
    }
    /**
     * Returns name if available or the mobile number
     *
     * @return name or mobil number
     */
    public String getName(String rMobileNumber){
        // Substring match on the number. With no match the number itself is returned, which
        // GcmIntentService relies on to spot unknown senders.
        String whereClause="friendnumber"+" like " + "? ";
        String[] nameColumn = {"friendname"};

        Cursor cursor = database.query(
                "contactlist",
                nameColumn,
                whereClause,
                new String[]{"%"+rMobileNumber+"%"},
                null,
                null,
                null);
        String result;
        // With several matches, the first row's name is used. No order is given, so which one
        // comes first is not fixed.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = cursor.getString(0);
        }else{
            result=rMobileNumber;
        }
        cursor.close();
        return result;
    }
    /**
     * insertContact inserts one record into the table contact
     */
    public void insertContact(String name, String number,String flag,String image){
        // No duplicate check: the same name and number can be inserted more than once.
        ContentValues values = new ContentValues();
        values.put("friendname", name);
        values.put("friendnumber", number);
        values.put("photoimage", image);
        values.put("flag", flag);
        database.insert("contactlist", null, values);
    }
    public boolean isContactExists(String userName,String phoneNumber){
        String[] selectionArgs={userName,phoneNumber};
        boolean isExists=false;
        // Exact match on both name and number, unlike the LIKE lookups above.
        long rowCount= DatabaseUtils.longForQuery(database, " select Count(*) from " + "contactlist"
                + " WHERE friendname = ? AND friendnumber = ?", selectionArgs);
        if (rowCount>0){
            isExists=true;
        }
        return isExists;
    }
}
