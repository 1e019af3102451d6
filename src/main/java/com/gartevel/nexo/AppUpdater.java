/*
 * Enforces a minimum app version. On every check, a single background worker fetches a JSON
 * release document and compares its minVersionCode with the installed versionCode. If the
 * installed build is too old, it shows a dialog that cannot be dismissed. Tapping its button
 * downloads the APK through DownloadManager on the same worker and polls until the download
 * finishes. The worker then verifies the digest, package, version and signers, and hands the file
 * to the system installer. The release, dialog and the checking/downloading flags are shared
 * between the UI thread and the worker.
 */
package com.gartevel.nexo;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class AppUpdater {
    private final MainActivity activity;
    /**
     * Check and download tasks both run on this one thread, so they never overlap. shutdownNow in
     * close interrupts the download polling loop.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * These flags are written on both the UI thread and the worker, and volatile lets each thread
     * see the other's writes. They keep a second check or download from starting while one is
     * still pending.
     */
    private volatile boolean checking, downloading;
    /**
     * The worker sets this before posting showRequired. Later it is read on the UI thread and in
     * the download task.
     */
    private JSONObject release;
    private AlertDialog dialog;

    AppUpdater(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns at once while a check or download is in flight, so repeated resumes don't queue up
     * duplicate requests.
     */
    void check() {
        if (checking || downloading) return;
        checking = true;
        worker.execute(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL("https://updates.example/api/v1/app-version").openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.setUseCaches(false);
                // The "\\A" delimiter makes the whole body one token. An empty body parses as
                // "{}", so minVersionCode defaults to 1 and no dialog appears. With installed 5
                // and minVersionCode 7, the dialog is shown.
                try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                    JSONObject value = new JSONObject(s.hasNext() ? s.next() : "{}");
                    int installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                    if (installed < value.optInt("minVersionCode", 1)) {
                        release = value;
                        activity.runOnUiThread(this::showRequired);
                    }
                }
            } catch (Exception ignored) { } finally {
                if (c != null) c.disconnect();
                // This is cleared in finally so that a failed check doesn't block later ones.
                checking = false;
            }
        });
    }

    private void showRequired() {
        // Skips the dialog when the activity is going away or one is already showing, because each
        // resume can trigger another check.
        if (activity.isFinishing() || activity.isDestroyed() || dialog != null && dialog.isShowing()) return;
        dialog = new AlertDialog.Builder(activity)
            .setTitle("Atualização necessária")
            .setMessage(release.optString("notes", "Instale a versão mais recente para continuar."))
            .setCancelable(false)
            .setPositiveButton("Atualizar agora", null)
            .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> download());
    }

    private void download() {
        if (downloading) return;
        // On Android O and later, without install permission it opens the settings screen and
        // stops. The user taps again after coming back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            dialog.setMessage("Permita instalar atualizações do Dito e volte para tocar em Atualizar agora.");
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
            return;
        }
        String sha = release.optString("sha256");
        Uri uri = Uri.parse(release.optString("downloadUrl"));
        // Only accept an HTTPS APK from the update host together with a well-formed SHA-256 digest
        if (!"https".equals(uri.getScheme()) || !"updates.example".equals(uri.getHost()) || !uri.getPath().startsWith("/downloads/") || !uri.getPath().endsWith(".apk") || !sha.matches("[a-f0-9]{64}")) {
            dialog.setMessage("A atualização ainda não está pronta. Tente novamente em alguns minutos.");
            // A release missing a valid URL or digest triggers a fresh fetch instead of a
            // download.
            check();
            return;
        }
        // The flag is set and the button disabled before the task is queued, so repeated taps
        // return early.
        downloading = true;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        dialog.setMessage("Baixando e verificando a atualização…");
        worker.execute(() -> {
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            long id = -1;
            try {
                // getInt throws if latestVersionCode is absent, which sends control to the catch
                // path. An old file at this path is deleted first, and if it can't be, the
                // download aborts.
                File target = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "dito-" + release.getInt("latestVersionCode") + ".apk");
                if (target.exists() && !target.delete()) throw new Exception("arquivo ocupado");
                id = dm.enqueue(new DownloadManager.Request(uri)
                    .setTitle("Atualização do Dito")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setDestinationUri(Uri.fromFile(target)));
                // 180000 ms is three minutes. Polling every 500 ms gives roughly 360 status
                // queries before the timeout exception.
                long deadline = System.currentTimeMillis() + 180000;
                while (System.currentTimeMillis() < deadline && !Thread.currentThread().isInterrupted()) {
                    try (Cursor c = dm.query(new DownloadManager.Query().setFilterById(id))) {
                        if (c != null && c.moveToFirst()) {
                            int state = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                            if (state == DownloadManager.STATUS_SUCCESSFUL) {
                                // A failed check throws into the catch below, which removes the
                                // download.
                                verify(target, sha, release.getInt("latestVersionCode"));
                                Uri install = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", target);
                                activity.runOnUiThread(() -> {
                                    try {
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(install, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                                        dialog.setMessage("Conclua a instalação para continuar. Se cancelou, toque em Atualizar agora.");
                                    } catch (Exception e) {
                                        dialog.setMessage("Não foi possível abrir o instalador. Tente novamente.");
                                    }
                                });
                                // Returning skips the timeout throw. The finally still clears
                                // downloading and re-enables the button, so the user can retry if
                                // they cancel the installer.
                                return;
                            }
                            if (state == DownloadManager.STATUS_FAILED) throw new Exception("download falhou");
                        }
                    }
                    Thread.sleep(500);
                }
                throw new Exception("tempo esgotado");
            } catch (Exception ignored) {
                // id stays -1 unless enqueue succeeded, so this only removes a download that was
                // actually queued.
                if (id >= 0) dm.remove(id);
                activity.runOnUiThread(() -> { if (dialog != null) dialog.setMessage("Não foi possível baixar ou verificar a atualização. Confira sua conexão e tente novamente."); });
            } finally {
                downloading = false;
                activity.runOnUiThread(() -> { if (dialog != null) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); });
            }
        });
    }

    // Checks the digest, package name, version and signing certificates of the downloaded APK
    private void verify(File apk, String wanted, int expectedVersion) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(apk)) {
            byte[] bytes = new byte[8192]; int read;
            while ((read = input.read(bytes)) != -1) digest.update(bytes, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        // Masking with 255 stops negative bytes from sign-extending. The lowercase output matches
        // the format the download check required.
        for (byte b : digest.digest()) hex.append(String.format("%02x", b & 255));
        if (!wanted.equals(hex.toString())) throw new Exception("integridade inválida");

        PackageManager pm = activity.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), flags);
        // The archive must be the same package, exactly the advertised version, and strictly newer
        // than the installed build. With installed 5 and expected 7, an archive at 7 passes, while
        // one at 5 or 8 fails.
        if (archive == null || !installed.packageName.equals(archive.packageName) || archive.versionCode != expectedVersion || archive.versionCode <= installed.versionCode) {
            throw new Exception("pacote inválido");
        }
        Signature[] installedSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        Signature[] archiveSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archive.signingInfo.getApkContentsSigners() : archive.signatures;
        // Equal lengths plus containsAll means the archive's signer set matches the installed
        // app's signers.
        if (installedSignatures == null || archiveSignatures == null || installedSignatures.length != archiveSignatures.length || !Arrays.asList(installedSignatures).containsAll(Arrays.asList(archiveSignatures))) {
            throw new Exception("assinatura inválida");
        }
    }

    /**
     * Interrupts any running task, and the executor accepts no new work afterwards.
     */
    void close() {
        worker.shutdownNow();
        if (dialog != null) dialog.dismiss();
    }
}
