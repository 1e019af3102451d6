/*
 * Drives the app's update flow end to end under Robolectric. A local HTTPS server publishes a
 * release document and an APK, and MainActivity is launched as installed version 5. Each test then
 * reads the dialog the updater shows, taps its button and plays the system's part. The updater's
 * background worker is reached by reflection so settle() can wait for it and then drain the main
 * looper, which is how every check, download and install step becomes visible to assertions. The
 * server and the activity belong to one test and are torn down in stop().
 */
package com.gartevel.nexo;

import static android.app.DownloadManager.STATUS_FAILED;
import static android.app.DownloadManager.STATUS_SUCCESSFUL;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import stubs.UpdateServer;

/** Jobs 2 to 4 through MainActivity as Robolectric launches it, against the stubs/ update server. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    /**
     * Package of the app under test, both as installed and as the archive's expected package; an
     * archive with any other name must be rejected.
     */
    private static final String PACKAGE = "com.gartevel.nexo";
    /**
     * Signer given to the installed app in allowedToInstall(); an archive passes verification only
     * with this same signer, as the case with a different Signature shows.
     */
    private static final Signature SIGNER = new Signature("5a17ed");
    /**
     * Gives each test a fresh directory for the copied APK, removed afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private UpdateServer server;
    private ActivityController<MainActivity> app;

    /** Serves an APK (the build's resource APK) as version 7; the app is installed as 5. */
    private void serve(int minVersionCode, String notes) throws Exception {
        // This name ends up in the download URI, the download destination and the content URI the
        // installer gets, so the tests expect it in all three.
        File apk = new File(folder.getRoot(), "dito-7.apk");
        // REPLACE_EXISTING lets serve() run again within one test, as the failed-check test does
        // after stopping the server.
        Files.copy(Paths.get("target/app.ap_"), apk.toPath(), REPLACE_EXISTING);
        // Binds port 443 on loopback, so any earlier server in the same test must be stopped
        // first. A minimum of 7 above the installed 5 makes the update required, while a minimum
        // of 5 means the app is current.
        server = new UpdateServer(new File("target/updates.p12"), apk, minVersionCode, 7, notes);
    }

    private MainActivity launch() throws Exception {
        // Granting the camera up front means launch makes no camera permission request, leaving
        // the updater as the only thing acting on the activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app = MainActivityTest.launch();
        // The update check starts during launch on the worker, so nothing about it can be asserted
        // until settle() has run.
        settle();
        return app.get();
    }

    /** The required-update dialog is up; the user has allowed installs, and the app is signed by SIGNER. */
    private MainActivity allowedToInstall() throws Exception {
        serve(7, null);
        MainActivity activity = launch();
        // Decides whether a tap downloads or sends the user to the unknown-sources settings
        // screen.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Edits the installed package record in place, so the updater's signer comparison sees
        // SIGNER as the installed app's signer.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).signingInfo = signedBy(SIGNER);
        return activity;
    }

    @After
    public void stop() {
        // A test may already have destroyed the activity itself, so only a live one is paused,
        // stopped and destroyed here.
        if (app != null && !app.get().isDestroyed()) app.pause().stop().destroy();
        // Frees port 443 for the next test.
        if (server != null) server.stop();
    }

    private ExecutorService worker() throws Exception {
        // Reads MainActivity.updater and then AppUpdater.worker by reflection; renaming either
        // field breaks every test in this class.
        Field updater = MainActivity.class.getDeclaredField("updater"), worker = AppUpdater.class.getDeclaredField("worker");
        updater.setAccessible(true);
        worker.setAccessible(true);
        // Looked up on each call, so it always gives the executor of the updater the current
        // activity holds.
        return (ExecutorService) worker.get(updater.get(app.get()));
    }

    /** Waits until the updater's worker has done what it was given, then runs what it posted to the UI. */
    private void settle() throws Exception {
        // The empty task is queued behind the updater's earlier work; the 10-second bound turns a
        // hung check into a TimeoutException instead of a blocked test.
        worker().submit(() -> { }).get(10, SECONDS);
        // Whatever the worker posted to the main thread runs only when the main looper is idled,
        // so dialogs and message changes appear after this line.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void resume() throws Exception {
        // Pausing and resuming makes the updater check again, which is how tests re-fetch the
        // release after changing server.release.
        app.pause().resume();
        settle();
    }

    private static AlertDialog dialog() {
        // Only the most recently shown dialog is returned, so the helpers below read whichever
        // dialog the updater showed last.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static Button button() {
        return dialog().getButton(AlertDialog.BUTTON_POSITIVE);
    }

    private static SigningInfo signedBy(Signature signer) {
        // SigningInfo is built as a shadow instance because its signatures are set through the
        // shadow, not a public setter.
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info).setSignatures(new Signature[] { signer });
        return info;
    }

    private DownloadManager manager() {
        return (DownloadManager) app.get().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private int downloads() {
        // Counts requests still held by the shadow DownloadManager, so 0 after a download ends
        // means the updater removed its request.
        return shadowOf(manager()).getRequestCount();
    }

    /** The download that the worker enqueues, once it is there. */
    private DownloadManager.Request awaitDownload() throws Exception {
        // Polls up to 200 × 50 ms = 10 s because the worker enqueues off the main thread; if
        // nothing appears, moveToFirst fails the assertion.
        for (int i = 0; i < 200 && downloads() == 0; i++) Thread.sleep(50);
        try (Cursor c = manager().query(new DownloadManager.Query())) {
            assertTrue(c.moveToFirst());
            // The id from the first row maps back to the Request object, so tests can inspect its
            // URI and destination.
            return shadowOf(manager()).getRequest(c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)));
        }
    }

    /**
     * Plays the host: DownloadManager fetches the request's URI into its destination and sets its
     * status, and the package manager reads the archive as this package, version and signer.
     */
    private void finish(DownloadManager.Request request, int status, String packageName, int versionCode, Signature signer) throws Exception {
        String path = shadowOf(request).getDestination().getPath();
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            // Copying the served bytes makes the file's SHA-256 match the release's hash, unless a
            // case has changed that hash.
            Files.copy(in, Paths.get(path), REPLACE_EXISTING);
        }
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.versionCode = versionCode;
        archive.signingInfo = signedBy(signer);
        // Registered under the destination path, so the updater's archive lookup of that file
        // returns these package, version and signer fields.
        shadowOf(app.get().getPackageManager()).setPackageArchiveInfo(path, archive);
        // The status is set only after the file and archive info are in place; settle() then lets
        // the updater react to it.
        shadowOf(request).setStatus(status);
        settle();
    }

    @Test
    public void oldVersionGetsOneRequiredUpdateDialog() throws Exception {
        serve(7, "Corrige o envio de fotos.");
        launch();
        assertTrue(dialog().isShowing());
        assertEquals("Atualização necessária", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The release's notes become the dialog message.
        assertEquals("Corrige o envio de fotos.", message());
        assertEquals("Atualizar agora", button().getText().toString());
        // The dialog is not cancelable, so a required update cannot be dismissed.
        assertFalse(shadowOf(dialog()).isCancelable());
        resume();
        // The check on resume finds the same release again but shows no second dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void currentVersionOrEmptyBodyGetsNoDialog() throws Exception {
        serve(5, null);
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        // An empty body is sent with response length -1 and must still give no dialog.
        server.release = "";
        resume();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedCheckGetsNoDialogAndTheNextResumeChecksAgain() throws Exception {
        serve(7, null);
        // A body that is not JSON makes the check fail without a dialog.
        server.release = "<html>manutenção</html>";
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        server.stop();
        resume();
        assertNull(ShadowDialog.getLatestDialog());
        // This release has no notes, so the message falls back to the default text asserted below.
        serve(7, null);
        resume();
        assertTrue(dialog().isShowing());
        assertEquals("Instale a versão mais recente para continuar.", message());
    }

    @Test
    public void goodReleaseIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        MainActivity activity = allowedToInstall();
        button().performClick();
        // The button stays disabled while the download and verification run.
        assertFalse(button().isEnabled());
        assertEquals("Baixando e verificando a atualização…", message());
        DownloadManager.Request request = awaitDownload();
        assertEquals("https://updates.example/downloads/dito-7.apk", shadowOf(request).getUri().toString());
        // The download is saved in the app's external Download directory under the APK's name.
        assertEquals(new File(activity.getExternalFilesDir("Download"), "dito-7.apk").getPath(), shadowOf(request).getDestination().getPath());
        finish(request, STATUS_SUCCESSFUL, PACKAGE, 7, SIGNER);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.gartevel.nexo.fileprovider/updates/dito-7.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer receives a content URI with read permission granted rather than a file
        // path.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(message().startsWith("Conclua a instalação"));
        // The button is enabled again so the user can tap once more.
        assertTrue(button().isEnabled());
    }

    @Test
    public void noInstallPermissionOrABadReleaseDownloadsNothing() throws Exception {
        MainActivity activity = allowedToInstall();
        // Revoking install permission makes the tap open settings for this package instead of
        // downloading.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        button().performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + PACKAGE, settings.getDataString());
        assertTrue(message().startsWith("Permita instalar"));
        // Lets any worker task finish, so a count of 0 proves nothing was enqueued.
        settle();
        assertEquals(0, downloads());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        String good = server.release;
        // Each bad release changes one thing: the scheme, the host, the path prefix, the
        // extension, or the hash, which becomes 65 characters with an uppercase F.
        for (String bad : new String[] { good.replace("https:", "http:"), good.replace("updates.example", "cdn.example"),
                good.replace("/downloads/", "/files/"), good.replace(".apk", ".zip"), good.replace("\"sha256\":\"", "\"sha256\":\"F") }) {
            server.release = bad;
            resume();
            // The good release is put back before the tap, so the tap acts only on the bad one
            // fetched by this resume.
            server.release = good;
            button().performClick();
            settle();
            // The bad release is passed as the assertion message to name the failing case.
            assertEquals(bad, "A atualização ainda não está pronta. Tente novamente em alguns minutos.", message());
            assertEquals(0, downloads());
        }
        // The check that the last tap started fetched the good release, which the next tap downloads
        button().performClick();
        awaitDownload();
    }

    @Test
    public void downloadThatFailsOrDoesNotVerifyIsRemovedAndReported() throws Exception {
        allowedToInstall();
        String good = server.release;
        // Each row breaks one thing: an all-zero hash, another package, version 8 instead of the
        // advertised 7, an advertised and archived 5 that is not newer than the installed app,
        // another signer, or a failed download.
        Object[][] cases = { // release, download status, archive's package, version and signer
            { good.replaceAll("[0-9a-f]{64}", "0".repeat(64)), STATUS_SUCCESSFUL, PACKAGE, 7, SIGNER },
            { good, STATUS_SUCCESSFUL, "com.gartevel.outro", 7, SIGNER },
            { good, STATUS_SUCCESSFUL, PACKAGE, 8, SIGNER },
            { good.replace("\"latestVersionCode\":7", "\"latestVersionCode\":5"), STATUS_SUCCESSFUL, PACKAGE, 5, SIGNER },
            { good, STATUS_SUCCESSFUL, PACKAGE, 7, new Signature("0ff1ce") },
            { good, STATUS_FAILED, PACKAGE, 7, SIGNER },
        };
        for (Object[] c : cases) {
            server.release = (String) c[0];
            resume();
            button().performClick();
            finish(awaitDownload(), (Integer) c[1], (String) c[2], (Integer) c[3], (Signature) c[4]);
            // Every case must leave the request removed and an error shown, with the button
            // enabled.
            assertEquals(0, downloads());
            assertTrue(message().startsWith("Não foi possível baixar ou verificar"));
            assertTrue(button().isEnabled());
        }
    }

    @Test
    public void destroyDismissesTheDialogAndStopsAPendingDownload() throws Exception {
        allowedToInstall();
        button().performClick();
        awaitDownload();
        AlertDialog dialog = dialog();
        // Destroying while a download is still pending.
        app.pause().stop().destroy();
        assertFalse(dialog.isShowing());
        // awaitTermination returns true only if destroy shut the worker down and its work ended.
        assertTrue(worker().awaitTermination(5, SECONDS));
        // The pending request is removed as well.
        assertEquals(0, downloads());
    }
}
