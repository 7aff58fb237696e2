// The start: the host's part of opening the app as a person does, under Robolectric. It brings up
// the backend stand-in and the device's stand-ins (SIM line number, a Google account, a few
// contacts), opens the manifest's launcher activity, presses REGISTER and writes what each screen
// shows to target/screen-registration.png and target/screen-contacts.png.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Runs as a single JUnit test under Robolectric, so main exits with 0 only when that test passes
 * and prints each failure's trace otherwise. Of the three device contacts, only Bob's number is
 * put in the backend's users beforehand, so the backend reports only Bob as a friend for the
 * contacts screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        BackendServer backend = new BackendServer();
        System.setProperty("messenger.backend", backend.url());
        Application app = RuntimeEnvironment.getApplication();
        DeviceStore.install();
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("5550100001");
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
        String[][] contacts = {{"Ann Lee", "+1 555-010-0002"}, {"Bob Stone", "555 010 0003"}, {"Cid Moss", "5550100004"}};
        for (String[] contact : contacts) {
            DeviceStore.addContact(app, contact[0], contact[1]);
        }
        backend.users.put("5550100003", new String[] {"reg-bob", "bob@example.com"});

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = open(launch);
        screenshot(screen, "target/screen-registration.png");
        screen.findViewById(com.fennotix.messenger.R.id.btnRegister).performClick();
        Host.settle();
        screen = open(shadowOf(app).getNextStartedActivity());
        Host.settle();
        screenshot(screen, "target/screen-contacts.png");
        backend.stop();
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void screenshot(Activity activity, String file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }
}
