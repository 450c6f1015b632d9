/*
 * Host-side helpers for the start command and the tests (not part of the app): what the device would give the app
 * (its key store, a Dalvik VM name that makes Retrofit hand replies to the main thread), the backend stand-in, and
 * running the main looper while replies arrive from the network threads.
 */
package swipefood.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

public final class Host {
    private Host() {}

    public static BackendServer prepare() {
        System.setProperty("java.vm.name", "Dalvik");
        holdPort();
        AndroidKeyStoreProvider.install();
        // the certificate an installed app is signed with (a local test certificate)
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature("5377697065466f6f64206c6f63616c2074657374")};
        ShadowSnackbarManager.forget();
        return BackendServer.start();
    }

    /** One JVM at a time uses the backend's port: a second one waits here until the first has ended. */
    private static void holdPort() {
        if (System.getProperties().get("swipefood.port.lock") != null) return;
        try {
            FileChannel channel = FileChannel.open(Path.of(System.getProperty("java.io.tmpdir"), "swipefood-backend.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            System.getProperties().put("swipefood.port.lock", channel.lock());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds or the time is up; true if it holds. */
    public static boolean idleUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
        }
    }

    /** Runs the main looper for the given time, both on the wall clock and in the looper's own time. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis, looperEnd = SystemClock.uptimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() >= end && SystemClock.uptimeMillis() >= looperEnd, 60_000);
    }

    /**
     * Spoils the next reply to a call (see {@link BackendServer#spoilNext}), runs what sends it, and waits for the
     * given message as a toast; true if it was shown.
     */
    public static boolean spoiledReplyShows(BackendServer server, String path, int status, Runnable send, String message) {
        ShadowToast.reset();
        server.spoilNext(path, status);
        send.run();
        return idleUntil(() -> ShadowToast.showedToast(message), 10_000);
    }

    /** The next activity that the given one started, waiting for it; null if none within the time. */
    public static Intent runUntilNextActivity(Activity from, long millis) {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null, millis);
        return next[0];
    }
}
