/*
 * Exposes three bridge methods to the page: checkForUpdate and downloadAndInstall each fetch and
 * parse the release manifest through a fresh UpdateHttpClient on a background thread, while cancel
 * stops whichever client runInBackground stored last in activeClient. downloadAndInstall streams
 * the APK into the cache dir and compares its SHA-256 with the manifest. It then copies the file
 * into a PackageInstaller session through UpdateInstallSession and InstallerSession. The commit's
 * outcome arrives later as a broadcast to installStatusReceiver, registered in load and
 * unregistered in handleOnDestroy, which passes it to the page as an installStatus event; download
 * progress goes out as downloadProgress events.
 */
package com.pelnorex.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

/**
 * The page's entry to the updater: checks the release channel's manifest, downloads the APK and
 * installs it through PackageInstaller. Checks and downloads run on a thread of their own, so
 * Capacitor's plugin thread stays free to serve cancel().
 */
@CapacitorPlugin(name = "AndroidApkUpdater")
public class AndroidApkUpdaterPlugin extends Plugin {
    /**
     * Action of the broadcast that a commit sends back; the application ID prefix keeps it apart
     * from other apps' actions, and commit() also addresses the intent to this package.
     */
    private static final String INSTALL_STATUS_ACTION =
        BuildConfig.APPLICATION_ID + ".UPDATE_INSTALL_STATUS";

    /**
     * Body of one background run; whatever it throws becomes the call's rejection message in
     * runInBackground.
     */
    private interface Job {
        void run(UpdateHttpClient client) throws Exception;
    }

    /**
     * Filled by readManifest: downloadUrl is already absolute and host-checked, sizeBytes is the
     * expected download length, and sha256 is 64 hex digits of either case.
     */
    private static final class UpdateManifest {
        int versionCode;
        String versionName;
        String downloadUrl;
        long sizeBytes;
        String sha256;
    }

    /**
     * Each run gets a new client, since a client stays cancelled once cancel() was called.
     */
    private volatile UpdateHttpClient activeClient;

    /**
     * Handles the status broadcast of a committed session; a pending user action only opens the
     * system prompt, and every other status, success or failure, is passed to the page.
     */
    private final BroadcastReceiver installStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a status extra counts as STATUS_FAILURE.
            int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE
            );
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                // NEW_TASK is needed because the receiver's context is not necessarily an
                // activity.
                confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirmation);
                // No event yet: the final status comes in a later broadcast once the user has
                // answered the prompt.
                return;
            }
            JSObject result = new JSObject();
            result.put("status", status);
            result.put("message", intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            // Listeners added with eventName installStatus get the PackageInstaller status code
            // and the system's message, which may be null.
            notifyListeners("installStatus", result);
        }
    };

    @Override
    public void load() {
        IntentFilter filter = new IntentFilter(INSTALL_STATUS_ACTION);
        // From API 33 the export flag can be given; RECEIVER_NOT_EXPORTED keeps other apps'
        // broadcasts out, while the commit's PendingIntent is sent on this app's behalf.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(installStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(installStatusReceiver, filter);
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Pairs with the registration in load(); without it the receiver would outlive the plugin.
        getContext().unregisterReceiver(installStatusReceiver);
    }

    @PluginMethod
    public void checkForUpdate(PluginCall call) {
        runInBackground(call, client -> {
            UpdateManifest manifest = readManifest(client);
            JSObject result = new JSObject();
            // Strictly greater only: manifest 5 against installed 4 gives true, manifest 4 against
            // 4 gives false.
            result.put("available", manifest.versionCode > BuildConfig.VERSION_CODE);
            result.put("versionCode", manifest.versionCode);
            result.put("versionName", manifest.versionName);
            result.put("sizeBytes", manifest.sizeBytes);
            result.put("currentVersionCode", BuildConfig.VERSION_CODE);
            result.put("currentVersionName", BuildConfig.VERSION_NAME);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        runInBackground(call, client -> {
            UpdateManifest manifest = readManifest(client);
            // Same rule as available in checkForUpdate, so an equal or older version rejects
            // before anything is downloaded.
            if (manifest.versionCode <= BuildConfig.VERSION_CODE) {
                throw new IOException("当前已是最新版本。");
            }
            // A fixed name, so each run overwrites the previous file, and the finally block
            // removes it whether the install succeeded or failed.
            File apk = new File(getContext().getCacheDir(), "update.apk");
            try {
                UpdateHttpClient.DownloadResponse download;
                // The stream is closed before the hash check and the install, so every byte is on
                // disk before the file is read back.
                try (OutputStream output = new FileOutputStream(apk)) {
                    // download is given sizeBytes as the expected length and returns the SHA-256
                    // and size of what it wrote; the callback forwards each downloadedBytes and
                    // totalBytes pair as a downloadProgress event.
                    download = client.download(
                        manifest.downloadUrl,
                        output,
                        manifest.sizeBytes,
                        (downloadedBytes, totalBytes) -> {
                            JSObject progress = new JSObject();
                            progress.put("downloadedBytes", downloadedBytes);
                            progress.put("totalBytes", totalBytes);
                            notifyListeners("downloadProgress", progress);
                        }
                    );
                }
                // Compared ignoring case because the manifest may use upper-case hex; a mismatch
                // rejects before any install session exists.
                if (!download.sha256.equalsIgnoreCase(manifest.sha256)) {
                    throw new IOException("APK 校验值与更新清单不一致。");
                }
                PackageInstaller installer = getContext().getPackageManager().getPackageInstaller();
                // MODE_FULL_INSTALL installs the downloaded APK as the whole app rather than
                // adding splits to the installed one.
                int sessionId = installer.createSession(
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                );
                // writeAndCommit copies download.sizeBytes bytes into the session and commits; it
                // closes the input stream and the session itself, as the steps in
                // UpdateInstallSessionTest show.
                UpdateInstallSession.writeAndCommit(
                    new FileInputStream(apk),
                    download.sizeBytes,
                    new InstallerSession(installer.openSession(sessionId))
                );
                // Resolves once the session is committed, not installed; the outcome reaches the
                // page later as an installStatus event.
                call.resolve();
            } finally {
                // Runs after success and after any failure, including a cancelled download or a
                // hash mismatch.
                apk.delete();
            }
        });
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // Read once into a local so a run starting meanwhile can't change the client that is
        // checked and cancelled; only the most recently started run is reached, and with none the
        // call just resolves.
        UpdateHttpClient client = activeClient;
        if (client != null) {
            client.cancel();
        }
        call.resolve();
    }

    /**
     * Any failure rejects the call with the exception's message.
     */
    private void runInBackground(PluginCall call, Job job) {
        // The constructor checks the configured URLs and host list, so a bad build configuration
        // rejects here without starting a thread.
        try {
            UpdateHttpClient client = new UpdateHttpClient(
                BuildConfig.UPDATE_MANIFEST_URL,
                BuildConfig.UPDATE_DOWNLOAD_BASE_URL,
                BuildConfig.UPDATE_ALLOWED_DOWNLOAD_HOSTS
            );
            // Stored before the thread starts, so a cancel() arriving right away already finds
            // this client.
            activeClient = client;
            // Errors from the job, including the client's cancellation and timeout errors, become
            // rejections carrying their message.
            new Thread(() -> {
                try {
                    job.run(client);
                } catch (Exception error) {
                    call.reject(error.getMessage());
                }
            }, "apk-updater").start();
        } catch (Exception error) {
            call.reject(error.getMessage());
        }
    }

    /**
     * A relative downloadUrl is resolved against the manifest's final URL, after redirects.
     */
    private static UpdateManifest readManifest(UpdateHttpClient client) throws Exception {
        // fetchManifest refuses any URL but the configured one and follows redirects, returning
        // the body with the URL it finally came from.
        UpdateHttpClient.ManifestResponse response = client.fetchManifest(BuildConfig.UPDATE_MANIFEST_URL);
        UpdateManifest manifest = new UpdateManifest();
        try {
            JSONObject json = new JSONObject(response.body);
            manifest.versionCode = json.getInt("versionCode");
            manifest.versionName = json.getString("versionName");
            // resolve turns a relative path absolute against the final URL, so the test's
            // /example-owner/example-app/releases/... keeps the manifest's host; a malformed
            // downloadUrl makes resolve throw IllegalArgumentException, caught below.
            manifest.downloadUrl = new URI(response.finalUrl).resolve(json.getString("downloadUrl")).toString();
            manifest.sizeBytes = json.getLong("sizeBytes");
            manifest.sha256 = json.getString("sha256");
            // Exactly 64 hex digits, the length of a SHA-256 digest in hex; anything else is
            // treated like a missing field.
            if (!manifest.sha256.matches("[0-9a-fA-F]{64}")) {
                throw new JSONException("sha256");
            }
        } catch (JSONException | IllegalArgumentException error) {
            // The cause is dropped, so the page sees one fixed message for any missing, mistyped
            // or malformed field.
            throw new IOException("更新清单内容无效。");
        }
        // Checked here rather than in downloadAndInstall, so checkForUpdate also rejects a
        // manifest pointing outside the allowed release locations.
        client.validateDownloadUrl(manifest.downloadUrl);
        return manifest;
    }

    /**
     * Hands a PackageInstaller session to UpdateInstallSession. The status of the commit comes
     * back to installStatusReceiver.
     */
    private final class InstallerSession implements UpdateInstallSession.Session {
        private final PackageInstaller.Session session;

        InstallerSession(PackageInstaller.Session session) {
            this.session = session;
        }

        @Override
        public OutputStream openWrite(long sizeBytes) throws IOException {
            // The session gets a single entry named base.apk, written from offset 0 with the exact
            // length in bytes.
            return session.openWrite("base.apk", 0, sizeBytes);
        }

        @Override
        public void fsync(OutputStream output) throws IOException {
            // Flushes the written bytes to storage before UpdateInstallSession commits.
            session.fsync(output);
        }

        @Override
        public void commit() {
            // setPackage makes the broadcast explicit to this app, which the not-exported receiver
            // requires.
            Intent intent = new Intent(INSTALL_STATUS_ACTION).setPackage(getContext().getPackageName());
            // From API 31 a PendingIntent must state its mutability; it must be mutable because
            // the installer adds the status extras to the intent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT |
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every commit.
            session.commit(PendingIntent.getBroadcast(getContext(), 0, intent, flags).getIntentSender());
        }

        @Override
        public void abandon() {
            // Discards the staged bytes; UpdateInstallSession calls it when writing or syncing
            // fails.
            session.abandon();
        }

        @Override
        public void close() {
            session.close();
        }
    }
}
