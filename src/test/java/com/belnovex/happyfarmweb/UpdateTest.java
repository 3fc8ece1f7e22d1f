/*
 * Robolectric tests of the update flow: the version check answer, the update dialog, storage
 * checks, the write-permission request with code 257, the APK download and the install intent.
 * Download progress is seen through Content.DOWNLOAD_APK broadcasts: downloadStates() lists the
 * isDownload values sent so far, and messagesAfterState() captures the dialog text as a given
 * state arrives. Some tests push raw JSON into the activity's private handler as message 17, the
 * code these tests also give HttpThread, to check answer handling without the server.
 */
package com.belnovex.happyfarmweb;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belnovex.happyfarmweb.activity.MainActivity;
import com.belnovex.happyfarmweb.entity.Content;
import com.belnovex.happyfarmweb.thread.HttpThread;
import com.belnovex.happyfarmweb.util.DownloadApkUtil;
import com.belnovex.happyfarmweb.util.FilePathUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends PortalTestBase {

    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Expected dialog text: two string resources around the version name 1.1 that the portal
     * server offers.
     */
    private String updateMessage(Context context) {
        return context.getString(R.string.update_version_cue_1) + "1.1" + context.getString(R.string.update_version_cue_2);
    }

    /**
     * Taps the yes image of the most recent dialog, which after launch is the update dialog.
     */
    private static void clickYes() {
        ShadowDialog.getLatestDialog().findViewById(R.id.cue_dialog_yes_iv).performClick();
    }

    /** isDownload states broadcast by the download, in order. */
    private static List<Integer> downloadStates() {
        List<Integer> states = new ArrayList<>();
        // Robolectric records every broadcast sent through the application, so the list holds this
        // test's states in send order.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Content.DOWNLOAD_APK.equals(intent.getAction()) && "isDownload".equals(intent.getStringExtra("what"))) {
                // -1 stands for a state broadcast lacking the extra.
                states.add(intent.getIntExtra("isDownload", -1));
            }
        }
        return states;
    }

    /**
     * The dialog's message right after the app's receiver handled each broadcast of the given state
     * (this receiver is registered after the app's); a progress broadcast may still follow it.
     */
    private static List<String> messagesAfterState(MainActivity activity, final int state) {
        final List<String> messages = new ArrayList<>();
        // Registered after the app's own receiver, so for each broadcast it runs second and reads
        // the dialog already updated.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Progress broadcasts carry no isDownload extra and read as -1, so they never
                // match a real state.
                if (intent.getIntExtra("isDownload", -1) == state) {
                    messages.add(dialogMessage());
                }
            }
        }, new IntentFilter(Content.DOWNLOAD_APK));
        return messages;
    }

    private static void grantResult(MainActivity activity, int result) {
        // 257 is the request code the app is shown to use for the write permission in the
        // permission test.
        activity.onRequestPermissionsResult(257, new String[]{WRITE}, new int[]{result});
    }

    @Test
    public void newerVersionShowsUpdateDialog() throws Exception {
        MainActivity activity = launch().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog must not be cancelable, so back cannot dismiss the update prompt.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(updateMessage(activity), dialogMessage());
    }

    @Test
    public void noDialogForSameVersionOrUnusableAnswer() throws Exception {
        // With version code 1 offered, no dialog may appear.
        portal(1);
        MainActivity activity = launch().get();
        assertNull(ShadowDialog.getLatestDialog());

        String newer = "{\"versionCode\":2,\"versionName\":\"1.1\",\"downloadPath\":\"http://www.farm-portal.example/new.apk\"}";
        // Three unusable answers in turn: errorCode 1 with valid data, errorCode 0 with no data,
        // and JSON missing its outer closing brace.
        for (String answer : new String[]{"{\"errorCode\":\"1\",\"data\":" + newer + "}", "{\"errorCode\":\"0\"}", "{\"errorCode\":\"0\",\"data\":" + newer}) {
            // Message 17 with the raw JSON as obj is the shape the tests give HttpThread, so this
            // reaches the answer handling without any network.
            handler(activity).obtainMessage(17, answer).sendToTarget();
            awaitAppThreads();
            // The answer itself is the assertion message, naming the failing case.
            assertNull(answer, ShadowDialog.getLatestDialog());
        }
    }

    private static Handler handler(MainActivity activity) throws Exception {
        // The handler is private, so reflection reads the field by name; renaming it in
        // MainActivity breaks these tests.
        Field field = MainActivity.class.getDeclaredField("handler");
        field.setAccessible(true);
        return (Handler) field.get(activity);
    }

    @Test
    public void malformedDownloadPathToastsAndCloses() throws Exception {
        portal(1);
        MainActivity activity = launch().get();

        // A download path with no scheme or host is rejected at once: a toast is shown and the
        // activity finishes.
        handler(activity).obtainMessage(17, "{\"errorCode\":\"0\",\"data\":{\"versionCode\":2,\"versionName\":\"1.1\",\"downloadPath\":\"farm/new.apk\"}}").sendToTarget();
        awaitAppThreads();

        assertEquals(activity.getString(R.string.update_version_cue_3), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // the permission answer then finds no usable URL
        grantResult(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(activity.getString(R.string.update_version_error_cue), ShadowToast.getTextOfLatestToast());
        // An empty state list shows that no download broadcast anything.
        assertTrue(downloadStates().isEmpty());
    }

    @Test
    public void failedRequestsSendHttpError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Each message is copied with Message.obtain because the looper recycles the original
        // after handleMessage returns.
        List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        };

        // Three failures in order: an unknown path gets a 404, a stopped server gives a connection
        // error, and no active network gives the network error.
        request(context, "http://www.farm-portal.example/api/app/none", handler);
        portal.stop();
        request(context, "http://www.farm-portal.example/api/app/android", handler);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes NetWorkUtil.isNetworkConnected report false, the case
        // expected to yield intent_error.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        request(context, "http://www.farm-portal.example/api/app/android", handler);

        // The 404 case expects the response_error text with the status code appended, e.g. that
        // text followed by 404.
        String[] errors = {context.getString(R.string.response_error) + 404,
                context.getString(R.string.connect_error), context.getString(R.string.intent_error)};
        assertEquals(errors.length, messages.size());
        for (int i = 0; i < errors.length; i++) {
            assertEquals(Content.HTTP_ERROR, messages.get(i).what);
            assertEquals(errors[i], messages.get(i).obj);
        }
    }

    /**
     * Runs one request synchronously: start, join, then idle the main looper so the posted message
     * reaches the handler.
     */
    private static void request(Context context, String url, Handler handler) throws InterruptedException {
        HttpThread thread = new HttpThread(context, url, handler, 17);
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void permissionAnswerWithoutVersionInfoToasts() throws Exception {
        // With the server stopped before launch the version check fails, so no version info is
        // held and no dialog appears.
        portal.stop();
        MainActivity activity = launch().get();
        assertNull(ShadowDialog.getLatestDialog());

        grantResult(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(activity.getString(R.string.update_version_error_cue), ShadowToast.getTextOfLatestToast());
        assertTrue(downloadStates().isEmpty());
    }

    @Test
    public void updateButtonAsksForStoragePermissionAndDenialToasts() throws Exception {
        MainActivity activity = launch().get();

        clickYes();
        assertEquals(257, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{WRITE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A denial toasts the missing read-write permission text and starts no download.
        grantResult(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.no_sd_card_read_and_write_permissions_1), ShadowToast.getTextOfLatestToast());
        assertTrue(downloadStates().isEmpty());
    }

    @Test
    public void updateButtonWithoutStorageToasts() throws Exception {
        MainActivity activity = launch().get();
        // Storage is unmounted after launch, so the dialog still shows but the yes tap finds no SD
        // card and asks for no permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

        clickYes();

        assertEquals(activity.getString(R.string.no_read_sd_card), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void updateButtonInstallsDownloadedApkAtOnce() throws Exception {
        MainActivity activity = launch().get();
        // A file already at the target name counts as downloaded: even one byte leads straight to
        // the installer, with no permission request or download.
        File file = FilePathUtil.getApkFile("1.1");
        Files.write(file.toPath(), new byte[]{1});

        clickYes();

        assertInstaller(shadowOf(activity).getNextStartedActivity(), file);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(downloadStates().isEmpty());
    }

    /**
     * Checks the install intent: ACTION_VIEW on the file URI with the APK MIME type.
     */
    private static void assertInstaller(Intent intent, File file) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(file), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    @Test
    public void grantedPermissionDownloadsAndInstalls() throws Exception {
        MainActivity activity = launch().get();
        List<String> afterDone = messagesAfterState(activity, 2);
        clickYes();

        grantResult(activity, PackageManager.PERMISSION_GRANTED);
        awaitAppThreads();

        File file = FilePathUtil.getApkFile("1.1");
        assertArrayEquals(apkBytes, Files.readAllBytes(file.toPath()));
        assertInstaller(shadowOf(activity).getNextStartedActivity(), file);
        // States 1 then 2 are sent; afterwards the flag is cleared and the dialog text is back to
        // the update message.
        assertEquals(List.of(1, 2), downloadStates());
        assertFalse(DownloadApkUtil.isDownload);
        assertEquals(updateMessage(activity), dialogMessage());
    }

    @Test
    public void updateButtonDownloadsWhenPermitted() throws Exception {
        // Granting the permission beforehand lets the yes tap start the download directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        MainActivity activity = launch().get();
        // an older version's APK is removed before the download
        File older = FilePathUtil.getApkFile("1.0");
        Files.write(older.toPath(), new byte[]{1});

        clickYes();
        // a second tap while downloading
        grantResult(activity, PackageManager.PERMISSION_GRANTED);
        // While a download runs, another request only shows update_version_cue_8 and starts
        // nothing.
        assertEquals(activity.getString(R.string.update_version_cue_8), ShadowToast.getTextOfLatestToast());
        awaitAppThreads();

        // The 1.0 file is gone, so older .apk files in the folder are cleared before the download.
        assertFalse(older.exists());
        assertArrayEquals(apkBytes, Files.readAllBytes(FilePathUtil.getApkFile("1.1").toPath()));
        assertEquals(List.of(1, 2), downloadStates());
    }

    @Test
    public void downloadWithoutContentLengthWritesWholeApk() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        MainActivity activity = launch().get();
        // Set after launch, as only the APK answer reads it; the download then gets no
        // Content-Length and must still write all 1,048,576 bytes.
        portal.sendWithoutLength = true;

        clickYes();
        awaitAppThreads();

        File file = FilePathUtil.getApkFile("1.1");
        assertArrayEquals(apkBytes, Files.readAllBytes(file.toPath()));
        assertInstaller(shadowOf(activity).getNextStartedActivity(), file);
        assertEquals(List.of(1, 2), downloadStates());
    }

    @Test
    public void failedDownloadShowsErrorAndRemovesFile() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        MainActivity activity = launch().get();
        // the portal no longer has the file: 404
        assertTrue(apk.delete());
        // State 3 marks failure; the message read right after it must be the error text.
        List<String> afterFailure = messagesAfterState(activity, 3);

        clickYes();
        awaitAppThreads();

        assertEquals(List.of(3), downloadStates());
        assertEquals(List.of(activity.getString(R.string.update_version_error_cue)), afterFailure);
        // The failed file is removed, so a later tap cannot take it for a finished download and
        // install it.
        assertFalse(FilePathUtil.getApkFile("1.1").exists());
        assertFalse(DownloadApkUtil.isDownload);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelledDownloadBroadcastsZeroAndRemovesFile() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        MainActivity activity = launch().get();

        clickYes();
        // Cancelling right after the tap, before any wait, clears the flag at once; the thread
        // must then end with state 0 and never send 2.
        DownloadApkUtil.destroyDownload();
        assertFalse(DownloadApkUtil.isDownload);
        awaitAppThreads();

        // Only the last state is checked, since 1 may or may not be sent before the cancel takes
        // effect.
        assertEquals(0, (int) downloadStates().get(downloadStates().size() - 1));
        assertFalse(downloadStates().contains(2));
        assertFalse(FilePathUtil.getApkFile("1.1").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void dialogShowsDownloadProgress() throws Exception {
        MainActivity activity = launch().get();

        // A hand-built progress broadcast: what DownloadSize with a float percentage, so 42.5f
        // should show as 42.5% after the cue_9 text.
        Intent progress = new Intent(Content.DOWNLOAD_APK);
        progress.putExtra("what", "DownloadSize");
        progress.putExtra("downloadSize", 42.5f);
        activity.sendBroadcast(progress);
        // Idling the main looper delivers the broadcast to the app's receiver before the dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.update_version_cue_9) + "42.5%", dialogMessage());
    }
}
