/*
 * Gives each test class a fresh host: before every test it starts a BackendServer, routes
 * ServerUtilities.post to it, loads the default preferences, installs DeviceStore and adds one
 * com.google account, and after the test it stops the server. Tests call registered() to seed a
 * verified user and nextStarted() to read the next launched activity.
 */
package com.fennotix.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BackendServer;
import stubs.DeviceStore;

/** The host as the app finds it: the backend stand-in, the device's stores and a Google account. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String ME = "5550100001";
    BackendServer backend;
    Application app;
    SharedPreferences prefs;

    @Before
    public void startHost() throws Exception {
        backend = new BackendServer();
        // ServerUtilities.post keeps only the path of each endpoint and puts this URL's scheme and
        // host in front of it.
        System.setProperty("messenger.backend", backend.url());
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        DeviceStore.install();
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
        // A static field, so it is reset here; otherwise one test's value would carry into the
        // next.
        MyRegistration.isExitingThis = false;
    }

    @After
    public void stopHost() {
        backend.stop();
    }

    void registered() {
        prefs.edit().putString("mymobile", ME).putString("mobileverified", "Y")
                .putString("registration_id", "reg-me").commit();
    }

    Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }
}
