/*
 * Launcher for the start command: does the phone's part under Robolectric, the phone's host here, and no more.
 * Starts the portal stand-in (PortalStub) on a free loopback port with the given newer version
 * (versionCode versionName apkFile), launches MainActivity as the phone does with external storage mounted,
 * runs the main looper until the update check has answered, prints what the screen shows, and exits.
 */
package portal;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.belnovex.happyfarmweb.R;
import com.belnovex.happyfarmweb.activity.MainActivity;
import com.belnovex.happyfarmweb.thread.HttpThread;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

public class Start {

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: Start versionCode versionName apkFile");
            System.exit(2);
        }
        PortalStub portal = new PortalStub(Integer.parseInt(args[0]), args[1], new File(args[2]));
        portal.useAsProxy();
        System.out.println("portal stand-in on 127.0.0.1:" + portal.port());
        Result result = new JUnitCore().run(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        portal.stop();
        // Robolectric leaves non-daemon threads behind
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Phone {
        @Test
        public void launch() throws InterruptedException {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
            MainActivity activity = controller.get();
            WebView wv = activity.findViewById(R.id.main_wv);
            // onResume then loads javascript:musicPlay(): the page is the url loaded in onCreate
            System.out.println("main_wv: " + shadowOf(wv).getLastLoadedUrl());
            controller.start().postCreate(null).resume().visible();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof HttpThread) {
                    thread.join();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();

            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                TextView message = dialog.findViewById(R.id.cue_dialog_message_tv);
                System.out.println("update dialog: " + message.getText());
            } else {
                System.out.println("update dialog: none");
            }
        }
    }
}
