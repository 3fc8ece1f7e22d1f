/*
 * Shared setup for the Robolectric tests: before each test it mounts external storage, clears the
 * static download flag, writes a 1 MiB random APK to a temporary file and starts a portal server
 * offering version code 2, routed through the JVM proxy settings. After each test it waits for the
 * app's background threads and stops the server. launch() and awaitAppThreads() let tests read the
 * results of background work as if it were synchronous.
 */
package com.belnovex.happyfarmweb;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.belnovex.happyfarmweb.activity.MainActivity;
import com.belnovex.happyfarmweb.thread.DownloadApkThread;
import com.belnovex.happyfarmweb.thread.HttpThread;
import com.belnovex.happyfarmweb.util.DownloadApkUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import portal.PortalStub;

import static org.robolectric.Shadows.shadowOf;

/** Starts the portal stand-in for each test; the app's requests reach it through the proxy settings. */
public abstract class PortalTestBase {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected File apk;
    protected byte[] apkBytes;
    protected PortalStub portal;

    @Before
    public void startPortal() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // isDownload is static, so a flag left set by an earlier test would otherwise carry into
        // this one.
        DownloadApkUtil.isDownload = false;
        // 1 << 20 is 1,048,576 bytes; the fixed seed 7 gives the same content every run, so
        // downloaded bytes can be compared exactly.
        apkBytes = new byte[1 << 20];
        new Random(7).nextBytes(apkBytes);
        apk = temp.newFile("new.apk");
        Files.write(apk.toPath(), apkBytes);
        // Version code 2 is offered by default; tests call portal(1) for the case treated as the
        // installed version.
        portal = portal(2);
    }

    @After
    public void stopPortal() throws InterruptedException {
        // Threads are joined before the server stops, so a late request cannot reach a closed port
        // or spill into the next test.
        awaitAppThreads();
        portal.stop();
    }

    /** Replaces the stand-in with one offering the given version code. */
    protected PortalStub portal(int versionCode) throws Exception {
        // Only one server runs at a time; the old one stops before the proxy properties point at
        // the new one.
        if (portal != null) {
            portal.stop();
        }
        portal = new PortalStub(versionCode, "1.1", apk);
        portal.useAsProxy();
        return portal;
    }

    /** Launches MainActivity as the phone does and lets the update check answer. */
    protected ActivityController<MainActivity> launch() throws InterruptedException {
        // setup() drives create, start, resume and visible, as a real launch does.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        awaitAppThreads();
        return controller;
    }

    /** Waits for the app's background threads (update check, download, progress) and runs what they posted. */
    protected static void awaitAppThreads() throws InterruptedException {
        // Works from a snapshot of live threads: the app's thread classes are joined directly, and
        // any other thread is joined when its current stack passes through app code.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HttpThread || thread instanceof DownloadApkThread) {
                // Each join waits at most 10 seconds, so a stuck thread delays the run rather than
                // hanging it.
                thread.join(10000);
            } else if (thread != Thread.currentThread()) {
                for (StackTraceElement frame : thread.getStackTrace()) {
                    if (frame.getClassName().startsWith("com.belnovex.happyfarmweb.")) {
                        thread.join(10000);
                        break;
                    }
                }
            }
        }
        // Joining only ends the threads; the messages they posted to the main looper run here,
        // which makes their effects visible after the call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the text of the latest dialog's cue_dialog_message_tv; with no dialog shown,
     * getLatestDialog gives null and this throws.
     */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.cue_dialog_message_tv)).getText().toString();
    }
}
