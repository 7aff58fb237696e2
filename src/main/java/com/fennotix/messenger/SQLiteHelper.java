/*
 * Creates and opens the SQLite database tinycontact.db, which holds one contactlist table of
 * friend name, number, photo text and flag, all required text, keyed by an autoincrement _id.
 * SQLiteOpenHelper calls onCreate only when the file does not yet exist.
 */
package com.fennotix.messenger;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper {

  public static final int HISTORY_COUNT = 500;
		
  public static final String TABLE_NAME_CONTACT = "contactlist";
  /**
   * Cursor adapters on Android expect a column named _id.
   */
  public static final String CONTACT_COLUMN_ID = "_id";
  public static final String CONTACT_COLUMN_FRIEND_NAME = "friendname";
  public static final String CONTACT_COLUMN_FRIEND_NUMBER = "friendnumber";
  public static final String CONTACT_COLUMN_PHOTO_IMAGE = "photoimage";
  public static final String CONTACT_COLUMN_FLAG = "flag";
  
  private static final String DATABASE_NAME = "tinycontact.db";
  /**
   * Raising this calls onUpgrade, which is empty, so the existing table would stay as it is.
   */
  private static final int DATABASE_VERSION = 1;
  
	  private static final String DATABASE_CREATE_CONTACT = 
			  				   "create table "
			  				   + TABLE_NAME_CONTACT 
			                   + "(" 
			  				   + CONTACT_COLUMN_ID
			                   + " integer primary key autoincrement, "
			  				   + CONTACT_COLUMN_FRIEND_NAME
			  				   + " text not null, "
			  				   + CONTACT_COLUMN_FRIEND_NUMBER
	  						   + " text not null, "
	  						   + CONTACT_COLUMN_PHOTO_IMAGE
	  						   + " text not null, "
	  						   + CONTACT_COLUMN_FLAG
	  						   + " text not null "
	  						   + ");";

	  public SQLiteHelper(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	  }
	  
	  /**
	   * getWritableDatabase creates the file on first use and throws if it cannot be opened.
	   */
	  public SQLiteDatabase open() throws SQLException {
		  return this.getWritableDatabase();
	 }
	  
	  @Override
	  public void onCreate(SQLiteDatabase database) {
		  database.execSQL(DATABASE_CREATE_CONTACT);
	  }
	  
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
