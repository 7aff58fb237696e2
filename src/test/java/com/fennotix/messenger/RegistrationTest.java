/*
 * Walks MyRegistration through its states, which are read from preferences each time the screen
 * opens: unregistered, verification pending, verified, and registered, which jumps straight to the
 * contacts screen. A number equal to the SIM's own registers with the backend at once. Any other
 * number gets a code by SMS, and the registration is completed either by an SMS_RECEIVED broadcast
 * built by smsReceived() or by a matching SMS already in the inbox. The tests also cover too-short
 * numbers, a missing account, a stopped server, wrong codes or senders, and the legal menu.
 */
package com.fennotix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import stubs.Host;

public class RegistrationTest extends AppTestBase {
    static final String OTHER = "5550100009";
    /**
     * The app's SMS text before the code; the code is taken from the verifyCode preference.
     */
    static final String SMS_TEXT = "Tiny Messenger : Registration will be Completed automatically ";

    ActivityController<MyRegistration> open() {
        return Robolectric.buildActivity(MyRegistration.class).setup();
    }

    String text(MyRegistration screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the screen, types the number and presses REGISTER. */
    ActivityController<MyRegistration> register(String number) {
        ActivityController<MyRegistration> controller = open();
        ((TextView) controller.get().findViewById(R.id.txtMobile)).setText(number);
        controller.get().findViewById(R.id.btnRegister).performClick();
        return controller;
    }

    /** The SMS_RECEIVED broadcast the host delivers for an SMS, with its GSM deliver pdu. */
    static Intent smsReceived(String from, String body) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0); // no SMSC
        pdu.write(0x04); // SMS-DELIVER
        // The address length counts digits only: "+15550100009" gives 11.
        pdu.write(from.replace("+", "").length());
        // numberToCalledPartyBCD writes the type-of-address byte, international for a leading "+",
        // followed by the digits as swapped BCD.
        pdu.writeBytes(PhoneNumberUtils.numberToCalledPartyBCD(from));
        pdu.writeBytes(new byte[9]); // protocol, 7-bit alphabet, time stamp
        // The packed body begins with its septet count, which serves as the user-data length.
        pdu.writeBytes(GsmAlphabet.stringToGsm7BitPacked(body));
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu.toByteArray()});
    }

    @Test
    public void showsTheTextAndButtonForEachSavedState() {
        MyRegistration screen = open().get();
        assertEquals("Click on register and sit back, we will notify you once registration is successful.",
                text(screen, R.id.txtMsg));
        assertEquals("REGISTER", text(screen, R.id.btnRegister));

        // A sent SMS for another number puts the screen into verification, with the button
        // disabled.
        prefs.edit().putString("smssent", "Y").putString("mymobile", OTHER).commit();
        screen = open().get();
        assertEquals("Verification in process. please wait..", text(screen, R.id.txtMsg));
        assertEquals("CONTINUE", text(screen, R.id.btnRegister));
        assertFalse(screen.findViewById(R.id.btnRegister).isEnabled());

        // Adding only the verified flag shows the success text.
        prefs.edit().putString("mobileverified", "Y").commit();
        assertEquals("Welcome!!  Registration Successful.", text(open().get(), R.id.txtMsg));

        // With a registration id as well, the screen starts the contacts screen and finishes
        // itself.
        registered();
        screen = open().get();
        assertEquals(PopulateMyContact.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void shortOrEmptyNumberAsksForTenDigitsAndSendsNothing() {
        // Clears sends left from earlier tests, so the null check below sees only this test's SMS.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // An empty number and a six-digit number both fall below the ten-digit minimum.
        for (String number : new String[] {"", "555010"}) {
            register(number);
            assertEquals("please enter your valid mobile no(min 10 digit) without contry code",
                    ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertTrue(backend.users.isEmpty());
        // smssent is never written, so the default "N" is what reads back.
        assertEquals("N", prefs.getString("smssent", "N"));
    }

    @Test
    public void simsOwnNumberRegistersAtOnce() throws Exception {
        // With the SIM reporting ME, the screen fills the field with it and skips the SMS step.
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(ME);
        MyRegistration screen = open().get();
        assertEquals(ME, text(screen, R.id.txtMobile));
        screen.findViewById(R.id.btnRegister).performClick();
        Host.settle();

        String regId = prefs.getString("registration_id", "");
        // The id comes from the backend, whose ids begin with "reg-".
        assertTrue(regId.startsWith("reg-"));
        // The backend stores {registration id, email} under the number, here with the account's
        // email.
        assertEquals(regId, backend.users.get(ME)[0]);
        assertEquals("me@example.com", backend.users.get(ME)[1]);
        assertEquals(ME, prefs.getString("mymobile", ""));
        assertEquals("me@example.com", prefs.getString("email", ""));
        // The app version saved with the id is 1.
        assertEquals(1, prefs.getInt("appVersion", 0));
        assertEquals(PopulateMyContact.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void registrationWithNoGoogleAccountSendsNoEmail() throws Exception {
        // With no accounts the email sent is empty, but the registration still goes on.
        shadowOf(AccountManager.get(app)).removeAllAccounts();
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(ME);
        register(ME);
        Host.settle();
        assertEquals("", backend.users.get(ME)[1]);
        assertEquals(PopulateMyContact.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void registrationWithNoAnswerShowsTheNetworkToast() throws Exception {
        // The server is stopped before the register press, so the post fails.
        backend.stop();
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(ME);
        MyRegistration screen = register(ME).get();
        Host.settle();
        assertEquals("something went wrong network, try later...", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anotherNumberGetsACodeBySmsAndMayAskAgainLater() {
        MyRegistration screen = register(OTHER).get();
        // OTHER differs from the SIM's number, so a code goes by SMS to OTHER itself.
        assertEquals(OTHER, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(SMS_TEXT + prefs.getInt("verifyCode", 0),
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals("Verification in process. please wait..", text(screen, R.id.txtMsg));
        assertEquals("Y", prefs.getString("smssent", ""));
        // Nothing reaches the backend until the code is verified.
        assertTrue(backend.users.isEmpty());

        screen.timerTask.run(); // two minutes on, no SMS
        // The timer resets smssent, so the user may register again.
        assertEquals("N", prefs.getString("smssent", ""));
    }

    @Test
    public void verificationSmsCompletesTheRegistration() throws Exception {
        ActivityController<MyRegistration> controller = register(OTHER);
        // The sender "+15550100009" still matches the saved "5550100009".
        app.sendBroadcast(smsReceived("+1" + OTHER, SMS_TEXT + prefs.getInt("verifyCode", 0)));
        Host.settle();
        assertEquals("Y", prefs.getString("mobileverified", ""));
        assertEquals(OTHER, prefs.getString("mymobile", ""));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // One notification announces the verification.
        assertEquals(1, shadowOf(notifications).size());

        Intent back = nextStarted();
        assertEquals(MyRegistration.class.getName(), back.getComponent().getClassName());
        // The started intent is delivered to the open screen through onNewIntent, which then
        // completes the registration with the backend.
        controller.newIntent(back);
        Host.settle();
        assertEquals(prefs.getString("registration_id", ""), backend.users.get(OTHER)[0]);
        assertEquals(PopulateMyContact.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void smsWithAWrongCodeOrSenderChangesNothing() throws Exception {
        register(OTHER);
        int code = prefs.getInt("verifyCode", 0);
        // One SMS has the wrong code; the other has the right code but comes from a different
        // number.
        app.sendBroadcast(smsReceived("+1" + OTHER, SMS_TEXT + (code + 1)));
        app.sendBroadcast(smsReceived("+15550100008", SMS_TEXT + code));
        Host.settle();
        assertEquals("N", prefs.getString("mobileverified", "N"));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        // No activity is started.
        assertNull(nextStarted());
    }

    @Test
    public void codeAlreadyInTheInboxCompletesVerificationOnOpen() throws Exception {
        // The state left after an SMS with code 4321 was sent; the matching SMS is already in the
        // inbox.
        prefs.edit().putString("smssent", "Y").putString("mymobile", OTHER).putInt("verifyCode", 4321).commit();
        ContentValues sms = new ContentValues();
        sms.put("address", "+1" + OTHER);
        sms.put("body", SMS_TEXT + 4321);
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);

        // Opening the screen reads the inbox and finishes verification without any broadcast.
        open();
        Host.settle();
        assertEquals("Y", prefs.getString("mobileverified", ""));
        assertEquals(prefs.getString("registration_id", ""), backend.users.get(OTHER)[0]);
        assertEquals(PopulateMyContact.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void legalMenuOpensTheLicencePage() {
        MyRegistration screen = open().get();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.legal));
        Intent page = nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Legal opens a VIEW intent on the licence page.
        assertEquals("https://backend.example/licence.html", page.getDataString());
    }
}
