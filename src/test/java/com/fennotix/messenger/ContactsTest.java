/*
 * Drives the contacts screen, PopulateMyContact, against two device contacts and the local
 * backend. The first open syncs the contacts into DatabaseActivity's table and builds
 * searchResults as header rows followed by names, with app users under the first header. The tests
 * cover a failed server, text and dialpad search with highlighting, taps that open MessageSender
 * and sometimes an ad dialog, a resync after a device change, sharing, and the contact table's own
 * calls. Host.settle() is called after steps that reach the backend, before their results are
 * checked.
 */
package com.fennotix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.Contacts;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import stubs.DeviceStore;
import stubs.Host;

public class ContactsTest extends AppTestBase {
    /**
     * The bare ten digits: the device stores Ann as "+1 " plus this number, and Bob with spaces
     * inside his number.
     */
    static final String ANN = "5550100002";

    @Before
    public void deviceContacts() {
        // Seeds a verified number ME and a registration id before any screen is built.
        registered();
        DeviceStore.addContact(app, "Ann Lee", "+1 " + ANN);
        DeviceStore.addContact(app, "Bob Stone", "555 010 0003");
    }

    PopulateMyContact open() throws Exception {
        PopulateMyContact screen = Robolectric.buildActivity(PopulateMyContact.class).setup().get();
        // Lets the first open's sync finish before any assertion reads the list.
        Host.settle();
        return screen;
    }

    /**
     * Reads the friendname of each row in order, header rows included, so one assertion checks
     * both order and grouping.
     */
    static List<String> names(List<HashMap<String, Object>> rows) {
        List<String> names = new ArrayList<>();
        for (HashMap<String, Object> row : rows) {
            names.add(row.get("friendname").toString());
        }
        return names;
    }

    @Test
    public void firstOpenSyncsContactsAndListsAppUsersFirst() throws Exception {
        // users maps a number to {registration id, email}; listing Ann here makes the backend
        // report her as an app user.
        backend.users.put(ANN, new String[] {"reg-ann", "ann@example.com"});
        PopulateMyContact screen = open();
        // Header rows sit in searchResults alongside the names: Ann falls under the app-users
        // header and Bob under All Contacts.
        assertEquals(Arrays.asList("Friends on Tiny", "Ann Lee", "All Contacts", "Bob Stone"),
                names(screen.searchResults));
        DatabaseActivity db = new DatabaseActivity(app);
        // Both device contacts are stored, but only Ann carries the app-user flag.
        assertEquals(2, db.rowCountContact());
        assertEquals(1, db.rowCountContactWithTiny());
        db.close();
        // As a new user, the app lets the server tell each friend who uses the app.
        assertEquals("reg-ann", backend.pushes.get(0).regId);
        assertEquals("have installed this app.", backend.pushes.get(0).data.get("msg"));
        assertEquals(ME, backend.pushes.get(0).data.get("callerId"));
        // The adapter shows every searchResults row, headers included, so the count is four.
        assertEquals(4, ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void noAppUsersListsNone() throws Exception {
        // With no app users, the first group holds a "(none)" row and both contacts fall under All
        // Contacts.
        assertEquals(Arrays.asList("Friends on Tiny", "(none)", "All Contacts", "Ann Lee", "Bob Stone"),
                names(open().searchResults));
    }

    @Test
    public void noServerAnswerStillListsTheContacts() throws Exception {
        // The server is stopped before the screen opens, so the sync's post fails with an
        // IOException from ServerUtilities.
        backend.stop();
        assertEquals(Arrays.asList("Friends on Tiny", "(none)", "All Contacts", "Ann Lee", "Bob Stone"),
                names(open().searchResults));
        // getLatestDialog is non-null here, so a dialog was shown during the sync; it must still
        // be closed after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void closingTheScreenStopsWatchingTheDeviceContacts() throws Exception {
        ActivityController<PopulateMyContact> screen = Robolectric.buildActivity(PopulateMyContact.class).setup();
        Host.settle();
        // destroy() runs onDestroy, after which no observer may remain on the contacts URI.
        screen.destroy();
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Contacts.CONTENT_URI).isEmpty());
    }

    @Test
    public void textSearchKeepsMatchingRowsAndHighlightsTheMatch() throws Exception {
        PopulateMyContact screen = open();
        // Switches the field from phone input to text input, so letters are kept.
        screen.findViewById(R.id.keyboardButton).performClick();
        ((EditText) screen.findViewById(R.id.search_edt)).setText("lee");
        assertEquals(Arrays.asList("Ann Lee"), names(screen.searchResults));
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        TextView label = (TextView) screen.adapter.getView(0, null, list).findViewById(R.id.label);
        Spanned shown = (Spanned) label.getText();
        TextAppearanceSpan[] spans = shown.getSpans(0, shown.length(), TextAppearanceSpan.class);
        // In "Ann Lee" the match "lee" runs from index 4 up to, but not including, 7; case is
        // ignored.
        assertEquals(4, shown.getSpanStart(spans[0]));
        assertEquals(7, shown.getSpanEnd(spans[0]));
        ((EditText) screen.findViewById(R.id.search_edt)).setText("b"); // a letter of "friendnumber"
        assertEquals(Arrays.asList("Bob Stone"), names(screen.searchResults));
    }

    @Test
    public void dialpadDigitsFindNamesByTheirLetters() throws Exception {
        PopulateMyContact screen = open();
        EditText search = (EditText) screen.findViewById(R.id.search_edt);
        // The field opens in phone mode, for dialpad search.
        assertEquals(InputType.TYPE_CLASS_PHONE, search.getInputType());
        search.setText("2a");
        // In phone mode the whole text "2a" is expected to be refused, not only its letter.
        assertEquals("", search.getText().toString());
        search.setText("262"); // b-o-b
        // Letters map to dialpad keys: Bob starts 2-6-2 and matches, while Ann starts 2-6-6 and
        // does not.
        assertEquals(Arrays.asList("Bob Stone"), names(screen.searchResults));

        // Each press of the keyboard button toggles between phone input and text input.
        screen.findViewById(R.id.keyboardButton).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, search.getInputType());
        screen.findViewById(R.id.keyboardButton).performClick();
        assertEquals(InputType.TYPE_CLASS_PHONE, search.getInputType());
    }

    @Test
    public void tappingAContactOpensItsMessagesWithAnAdOnSomeTaps() throws Exception {
        PopulateMyContact screen = open();
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // Row 0 is the app-users header, and tapping it starts nothing.
        list.performItemClick(screen.adapter.getView(0, null, list), 0, 0);
        assertNull(nextStarted());

        int ann = names(screen.searchResults).indexOf("Ann Lee");
        List<Integer> adTaps = new ArrayList<>();
        for (int tap = 1; tap <= 11; tap++) {
            // Counts the dialogs shown before the tap; a higher count after the tap means this tap
            // put up the ad.
            int dialogs = ShadowDialog.getShownDialogs().size();
            list.performItemClick(screen.adapter.getView(ann, null, list), ann, ann);
            Intent messages = nextStarted();
            assertEquals(MessageSender.class.getName(), messages.getComponent().getClassName());
            // The number reaches MessageSender as stored on the device, with its space removed:
            // "+1 5550100002" becomes "+15550100002".
            assertEquals("+1" + ANN, messages.getStringExtra("callnumber"));
            assertEquals("Ann Lee", messages.getStringExtra("sendername"));
            if (ShadowDialog.getShownDialogs().size() > dialogs) {
                adTaps.add(tap);
            }
        }
        // Among these eleven taps, an ad comes on the fourth and then on every third tap after it.
        assertEquals(Arrays.asList(4, 7, 10), adTaps);
    }

    @Test
    public void syncAfterAContactChangeRebuildsTheTableAndKeepsAppUserFlags() throws Exception {
        PopulateMyContact screen = open();
        EditText search = (EditText) screen.findViewById(R.id.search_edt);
        search.setText("262"); // b-o-b: builds the dialpad name index on the rows before the sync
        search.setText("");
        DatabaseActivity db = new DatabaseActivity(app);
        db.updateContactFlag("5550100003", "1"); // Bob told us by push that he installed the app
        // Adds a third contact while the screen is watching the device store; the change is
        // expected to set contactchanged.
        DeviceStore.addContact(app, "Cid Moss", "5550100004");
        assertEquals("Y", prefs.getString("contactchanged", ""));
        prefs.edit().putString("syncinprocess", "Y").commit(); // as left by a run that was killed

        // The sync menu item must be handled, returning true, even with syncinprocess left at Y.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_sync));
        // The list is emptied at once, before the backend answers.
        assertEquals(0, ((ListView) screen.findViewById(android.R.id.list)).getCount());
        search.setText("262"); // while the list reloads
        Host.settle();
        // Even with "262" still in the field, the list after the sync is unfiltered. Bob stays an
        // app user although the table was rebuilt from the device.
        assertEquals(Arrays.asList("Friends on Tiny", "Bob Stone", "All Contacts", "Ann Lee", "Cid Moss"),
                names(screen.searchResults));
        assertEquals(3, db.rowCountContact());
        // The sync resets the change marker.
        assertEquals("N", prefs.getString("contactchanged", ""));
        // Typing again after the sync finds Bob through the dialpad index, now built on the new
        // rows.
        search.setText("262");
        assertEquals(Arrays.asList("Bob Stone"), names(screen.searchResults));
        db.close();
    }

    @Test
    public void shareMenuOffersTheAppLink() throws Exception {
        assertTrue(shadowOf(open()).clickMenuItem(R.id.action_share));
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with the store details path for this package id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.fennotix.messenger"));
    }

    @Test
    public void contactStoreCalls() {
        DatabaseActivity db = new DatabaseActivity(app);
        // Stored with the "+1" prefix; Bob's row gets "7" as its last argument.
        db.insertContact("Ann Lee", "+1" + ANN, "0", "");
        db.insertContact("Bob Stone", "5550100003", "0", "7");
        assertEquals(2, db.rowCountContact());
        // The bare number still finds the row stored as "+15550100002", and exactly one row
        // changes.
        assertEquals(1, db.updateContactFlag(ANN, "1"));
        assertEquals(1, db.rowCountContactWithTiny());
        assertEquals(1, db.readContact("flag = 1").getCount());
        assertEquals(2, db.readContact().getCount());
        // With Ann now flagged 1, the first number read for "0" is Bob's.
        Cursor numbers = db.readContactNumber("0");
        assertTrue(numbers.moveToFirst());
        assertEquals("5550100003", numbers.getString(0));
        assertEquals("Ann Lee", db.getName(ANN));
        // An unknown number comes back as itself instead of a name.
        assertEquals("5550109999", db.getName("5550109999"));
        // Unlike the lookups above, this check needs the number exactly as stored, so the bare
        // form is not found.
        assertTrue(db.isContactExists("Ann Lee", "+1" + ANN));
        assertFalse(db.isContactExists("Ann Lee", ANN));
        // A partial number, the last seven digits of Ann's, still finds her row; friendname
        // becomes "Anna Lee".
        assertEquals(1, db.updateContact("Ann Lee", "0100002", "friendname", "Anna Lee"));
        assertEquals("Anna Lee", db.getName(ANN));
        Cursor bob = db.readContact("flag = 0");
        bob.moveToFirst();
        // Deletes by the _id read from Bob's row, leaving only Ann.
        db.deleteContactById(bob.getString(bob.getColumnIndex("_id")));
        assertEquals(0, db.readContact("flag = 0").getCount());
        assertEquals(1, db.rowCountContact());
        // Empties the table.
        db.clearContact();
        assertEquals(0, db.rowCountContact());
        db.close();
    }
}
