/*
 * Tests the message screen, MessageSender, and the push path. Before each test Ann is stored as a
 * contact. open() starts the screen the way a row tap does, and push() delivers a message
 * broadcast and then runs the service it starts. The sending tests check what the backend
 * received, the invite layout shown for a recipient without the app, and the failure toast. The
 * receiving tests check the notification, the app-user flag and SMS deletion.
 */
package com.fennotix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

public class MessagesTest extends AppTestBase {
    static final String ANN = "5550100002";

    @Before
    public void annInContacts() {
        registered();
        DatabaseActivity db = new DatabaseActivity(app);
        // Stored as "+15550100002", while open() passes "+1 555-010-0002" and push() sends the
        // bare ANN.
        db.insertContact("Ann Lee", "+1" + ANN, "0", "");
        db.close();
    }

    /** MessageSender as a tap on Ann's row opens it. */
    MessageSender open() {
        Intent intent = new Intent(app, MessageSender.class)
                .putExtra("callnumber", "+1 555-010-0002").putExtra("sendername", "Ann Lee");
        MessageSender screen = Robolectric.buildActivity(MessageSender.class, intent).setup().get();
        // The host's part: a device focuses the text field as the window opens (target SDK 22),
        // and Robolectric's getCurrentFocus() answers only what it was told.
        shadowOf(screen).setCurrentFocus(screen.findViewById(R.id.textmsg));
        return screen;
    }

    Button button(MessageSender screen, int id) {
        return (Button) screen.findViewById(id);
    }

    /** The push as the host delivers it: the receive broadcast, then the service it starts. */
    void push(String msg, String callerId) {
        Intent received = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName())
                .putExtra("msg", msg).putExtra("callerId", callerId).putExtra("callerName", "Ann");
        // sendBroadcast only queues delivery; idling the main looper runs
        // GcmBroadcastReceiver.onReceive, which starts GcmIntentService.
        app.sendBroadcast(received);
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        // onHandleIntent is called directly, so the message is handled synchronously on the test
        // thread.
        Robolectric.buildService(GcmIntentService.class, service).create().get().onHandleIntent(service);
        // The wake lock taken by startWakefulService must be released once handling ends.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void opensWithTheContactsNameAndFourSizedButtons() {
        MessageSender screen = open();
        assertEquals("Ann Lee", screen.getSupportActionBar().getTitle());
        assertEquals("HI", button(screen, R.id.btnmsg1).getText().toString());
        assertEquals("YO", button(screen, R.id.btnmsg2).getText().toString());
        assertEquals("BYE", button(screen, R.id.btnmsg3).getText().toString());
        // getMaxHeight returns the height the screen gave each button; four such rows must fit on
        // the display.
        int row = button(screen, R.id.btnmsg1).getMaxHeight();
        int screenHeight = screen.getResources().getDisplayMetrics().heightPixels;
        assertTrue(row > 0 && 4 * row < screenHeight);
        assertEquals(row, button(screen, R.id.btnmsg3).getMaxHeight());
        // The send button is 10 pixels shorter and the text field 15 pixels shorter: with a row of
        // 200, they get 190 and 185.
        assertEquals(row - 10, button(screen, R.id.btnmsg4).getMaxHeight());
        assertEquals(row - 15, ((EditText) screen.findViewById(R.id.textmsg)).getMaxHeight());
    }

    @Test
    public void sendsQuickRepliesAndTypedTextToTheBackend() throws Exception {
        // Registering Ann on the backend marks her as having the app.
        backend.users.put(ANN, new String[] {"reg-ann", "ann@example.com"});
        MessageSender screen = open();
        button(screen, R.id.btnmsg2).performClick();
        Host.settle();
        // The toast names the recipient from the sendername extra.
        assertEquals("Message sent to Ann Lee", ShadowToast.getTextOfLatestToast());
        assertEquals("reg-ann", backend.pushes.get(0).regId);
        assertEquals("YO", backend.pushes.get(0).data.get("msg"));
        assertEquals(ME, backend.pushes.get(0).data.get("callerId"));
        assertEquals("Ann Lee", backend.pushes.get(0).data.get("callerName"));

        EditText text = (EditText) screen.findViewById(R.id.textmsg);
        text.setText("see you at six");
        button(screen, R.id.btnmsg4).performClick();
        Host.settle();
        assertEquals("see you at six", backend.pushes.get(1).data.get("msg"));
        // The typed text is sent as it is, and the field is cleared afterwards.
        assertEquals("", text.getText().toString());

        button(screen, R.id.btnmsg4).performClick();
        // An empty field shows this toast at once, and settling sends no third push.
        assertEquals("please enter message", ShadowToast.getTextOfLatestToast());
        Host.settle();
        assertEquals(2, backend.pushes.size());
    }

    @Test
    public void recipientWithoutTheAppGetsTheInviteLayout() throws Exception {
        // Ann has no backend entry here, so the reply says she lacks the app.
        MessageSender screen = open();
        button(screen, R.id.btnmsg1).performClick();
        Host.settle();
        assertEquals("Ann Lee has not installed this app.", button(screen, R.id.btnmsg2).getText().toString());
        assertEquals("+Invite", button(screen, R.id.btnmsg3).getText().toString());
        // The typing field is hidden in this layout.
        assertEquals(View.GONE, screen.findViewById(R.id.textmsg).getVisibility());

        // +Invite opens a share chooser and pushes nothing.
        button(screen, R.id.btnmsg3).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(backend.pushes.isEmpty());
    }

    @Test
    public void noAnswerShowsTheToastAndCloses() throws Exception {
        // With the server gone the post fails, so the screen shows a toast and finishes.
        backend.stop();
        MessageSender screen = open();
        button(screen, R.id.btnmsg1).performClick();
        Host.settle();
        assertEquals("something went wrong, try later...", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pushedMessageNotifiesAndOpensTheContacts() {
        push("HI", ANN);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
        // The push carries callerName "Ann", yet the title shows "Ann Lee", the stored contact
        // name for the callerId.
        assertEquals("Ann Lee sent message", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Says \"HI\"", shown.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens the contacts screen.
        assertEquals(PopulateMyContact.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void installedPushFlagsTheSenderWithoutANotification() {
        // 5550100007 is not a stored contact, so this push flags nothing; Ann's push then flags
        // her row only.
        push("have installed this app.", "5550100007");
        push("have installed this app.", ANN);
        DatabaseActivity db = new DatabaseActivity(app);
        assertEquals(1, db.rowCountContactWithTiny());
        assertEquals(1, db.readContact("flag = 1").getCount());
        db.close();
        // Install pushes post no notification.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void deleteSmsDeletesOnlyTheMatchingSms() {
        // Both rows share a thread and an address and differ only in body.
        String[][] rows = {{"7", "+15550100009", "code 1234"}, {"7", "+15550100009", "hello"}};
        for (String[] row : rows) {
            ContentValues sms = new ContentValues();
            sms.put("thread_id", row[0]);
            sms.put("address", row[1]);
            sms.put("body", row[2]);
            app.getContentResolver().insert(Uri.parse("content://sms"), sms);
        }
        // Only the row whose body and address both match is deleted.
        new VerifyMSGReceiver().deleteSMS(app, "code 1234", "+15550100009");
        Cursor left = app.getContentResolver().query(Uri.parse("content://sms"), null, null, null, null);
        assertEquals(1, left.getCount());
        left.moveToFirst();
        assertEquals("hello", left.getString(left.getColumnIndex("body")));
    }
}
