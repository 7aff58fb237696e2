// Stand-in for the device's SMS and contacts providers, which Robolectric doesn't have: one
// in-memory SQLite database per authority, answering the queries, inserts and deletes the app and
// the host make on content://sms and ContactsContract, and telling observers of each change.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.util.List;

public class DeviceStore extends ContentProvider {
    private SQLiteDatabase db;

    /** Puts the two providers where the host's would be. */
    public static void install() {
        Robolectric.setupContentProvider(DeviceStore.class, "sms");
        Robolectric.setupContentProvider(DeviceStore.class, ContactsContract.AUTHORITY);
    }

    /** Adds a device contact with one phone number, as a person would in the contacts app. */
    public static void addContact(Context context, String name, String number) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        Uri contact = context.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
        values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContentUris.parseId(contact));
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        context.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table sms (_id integer primary key, thread_id integer, address text,"
                + " body text, date integer, type integer default 1)");
        db.execSQL("create table contacts (_id integer primary key, display_name text,"
                + " photo_id text, has_phone_number integer default 1)");
        db.execSQL("create table data (_id integer primary key, contact_id integer,"
                + " data1 text, data15 blob)");
        return true;
    }

    /** content://sms[/inbox], content://com.android.contacts/contacts, /data and /data/phones. */
    private SQLiteQueryBuilder table(Uri uri) {
        List<String> path = uri.getPathSegments();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        if ("sms".equals(uri.getAuthority())) {
            builder.setTables("sms");
            if (path.contains("inbox")) {
                builder.appendWhere("type = 1");
            }
        } else {
            builder.setTables(path.get(0));
            if (path.contains("phones")) {
                builder.appendWhere("data1 is not null"); // a phone row holds a number, a photo row none
            }
        }
        return builder;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return table(uri).query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insertOrThrow(table(uri).getTables(), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    /** content://sms/N deletes message N. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 1 && TextUtils.isDigitsOnly(path.get(0))) {
            selection = "_id = ?";
            selectionArgs = new String[] {path.get(0)};
        }
        int count = db.delete(table(uri).getTables(), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
