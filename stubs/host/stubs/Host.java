// The host's part that the start and the tests share: where a device runs the app's AsyncTasks and
// main thread by itself, this runs them until both are quiet.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;

public final class Host {

    /** Runs the main looper until no AsyncTask is running or queued and the looper is idle. */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        for (int i = 0; i < 1000 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
