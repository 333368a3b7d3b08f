/*
 * Drives the plugin end to end under Robolectric: setUp serves a 6000-byte random APK from
 * ReleaseHost and starts MainActivity, and each test posts bridge messages with post() and gathers
 * the page-bound replies with call(). to() and error() then pick replies by callbackId or by
 * failure. Manifests come from serveManifest, which varies only the hash, so a test chooses
 * whether the download matches.
 */
package com.pelnorex.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Calls the plugin as the page does: through the WebView's "androidBridge" interface, reading the
 * window.Capacitor.fromNative(...) scripts that the bridge evaluates. The release host is
 * ReleaseHost.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidApkUpdaterPluginTest {
    /**
     * Must be the path of BuildConfig.UPDATE_MANIFEST_URL, since the plugin fetches only that URL
     * and ReleaseHost answers by path alone.
     */
    private static final String MANIFEST_PATH =
        "/example-owner/example-app/raw/main/channels/staging/android-latest.json";
    /**
     * A path without host; readManifest resolves it against the manifest URL, so the download goes
     * to the same server.
     */
    private static final String APK_PATH = "/example-owner/example-app/releases/download/v0.1.4/app.apk";

    private final byte[] apk = new byte[6000];
    private ReleaseHost host;
    private WebView webView;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Fixed seed, so the bytes and their hash are the same on every run.
        new Random(4).nextBytes(apk);
        host = new ReleaseHost();
        host.serve(APK_PATH, "application/vnd.android.package-archive", apk);
        activity = MainActivityTest.start();
        webView = activity.getBridge().getWebView();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void checkReportsANewerVersionAndRejectsWhatIsNoManifest() throws Exception {
        // The manifest says versionCode 5 against the build's 4, so available is true.
        serveManifest(sha256(apk));
        JSONObject answer = call("1", "checkForUpdate").get(0).getJSONObject("data");
        assertTrue(answer.getBoolean("available"));
        assertEquals(5, answer.getInt("versionCode"));
        assertEquals("0.1.4", answer.getString("versionName"));
        assertEquals(apk.length, answer.getLong("sizeBytes"));
        assertEquals(4, answer.getInt("currentVersionCode"));
        assertEquals("0.1.3", answer.getString("currentVersionName"));

        // An HTML answer on the manifest path gets the webpage message, and JSON with only
        // versionCode fails parsing in readManifest.
        host.serve(MANIFEST_PATH, "text/html", "<html></html>".getBytes(UTF_8));
        assertEquals("更新服务器返回网页，请检查公开清单或登录限制。", error(call("2", "checkForUpdate")));
        host.serve(MANIFEST_PATH, "application/json", "{\"versionCode\":5}".getBytes(UTF_8));
        assertEquals("更新清单内容无效。", error(call("3", "checkForUpdate")));
    }

    @Test
    public void downloadInstallsOnlyAnApkWithTheManifestsHash() throws Exception {
        // Listeners are registered first under callback ids p and s; their events later come back
        // as answers to those ids.
        post("p", "addListener", "{\"eventName\":\"downloadProgress\"}");
        post("s", "addListener", "{\"eventName\":\"installStatus\"}");
        // 64 zeros is valid hex, so the manifest parses and the failure comes from the hash
        // comparison after the download.
        serveManifest("0".repeat(64));
        List<JSONObject> messages = call("1", "downloadAndInstall");
        assertEquals("APK 校验值与更新清单不一致。", error(messages));
        // A mismatch must produce no install status and leave no installer session.
        assertEquals(List.of(), to("s", messages));
        assertTrue(activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());

        serveManifest(sha256(apk));
        messages = call("2", "downloadAndInstall");
        List<JSONObject> progress = to("p", messages);
        // Only the last progress event is checked; it reports the full length for both counts.
        JSONObject done = progress.get(progress.size() - 1).getJSONObject("data");
        assertEquals(apk.length, done.getLong("downloadedBytes"));
        assertEquals(apk.length, done.getLong("totalBytes"));
        assertTrue(to("2", messages).get(0).getBoolean("success"));
        assertEquals(1, to("s", messages).size());
        // The finally block in downloadAndInstall has removed the cached file.
        assertFalse(new File(activity.getCacheDir(), "update.apk").exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // Sends 100 of 6000 bytes, then posts cancel while the client still waits for the rest, so
        // cancellation hits mid-download.
        host.handle(APK_PATH, exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            OutputStream output = exchange.getResponseBody();
            output.write(apk, 0, 100);
            output.flush();
            post("c", "cancel", "{}");
        });
        serveManifest(sha256(apk));
        assertEquals("更新任务已取消。", error(call("1", "downloadAndInstall")));
    }

    @Test
    public void updateRequestsLeaveTheAppsCookieHandlerAlone() throws Exception {
        List<URI> consulted = new ArrayList<>();
        CookieHandler recorder = new CookieHandler() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
                consulted.add(uri);
                return Map.of();
            }

            @Override
            public void put(URI uri, Map<String, List<String>> headers) {
                consulted.add(uri);
            }
        };
        // Records every URI it is asked about; update requests must not consult it, and it must be
        // the default again once the call ends.
        CookieHandler.setDefault(recorder);
        serveManifest(sha256(apk));
        assertTrue(call("1", "checkForUpdate").get(0).getBoolean("success"));
        assertEquals(List.of(), consulted);
        assertEquals(recorder, CookieHandler.getDefault());
    }

    private void serveManifest(String sha256) {
        String manifest = "{\"versionCode\":5,\"versionName\":\"0.1.4\",\"downloadUrl\":\"" + APK_PATH +
            "\",\"sizeBytes\":" + apk.length + ",\"sha256\":\"" + sha256 + "\"}";
        host.serve(MANIFEST_PATH, "application/json", manifest.getBytes(UTF_8));
    }

    private static String sha256(byte[] bytes) throws Exception {
        // Same hex encoding the client uses for download.sha256, so equal bytes give equal
        // strings.
        return UpdateHttpClient.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private void post(String callbackId, String method, String options) {
        // The object the page's script calls, taken from the WebView's shadow.
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage(
            "{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"AndroidApkUpdater\",\"methodName\":\"" +
            method + "\",\"options\":" + options + "}"
        );
    }

    /**
     * Posts the call, then runs the main looper until the bridge has answered it and has nothing
     * left to do. Returns every message that reached the page meanwhile, in order.
     */
    private List<JSONObject> call(String callbackId, String method) throws Exception {
        post(callbackId, method, "{}");
        List<JSONObject> messages = new ArrayList<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Baseline, so only scripts evaluated after the post count.
        String last = shadowOf(webView).getLastEvaluatedJavascript();
        boolean answered = false;
        // Up to 20 seconds of wall time, because the answer comes from the worker thread as tasks
        // on the main looper.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            // Idle ends the wait only once the answer was seen; before that the worker may still
            // post, so it sleeps and polls again.
            if (main.isIdle()) {
                if (answered) {
                    return messages;
                }
                Thread.sleep(10);
                continue;
            }
            main.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            // Every message is a string of its own, so a new reference is a new message.
            if (script != last) {
                last = script;
                // The argument of window.Capacitor.fromNative(...), from the first '(' to just
                // before the final ')', parsed as JSON.
                JSONObject message = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
                messages.add(message);
                // Events answering listener ids don't end the wait; only the reply to this call
                // does.
                answered |= message.getString("callbackId").equals(callbackId);
            }
        }
        throw new AssertionError("no answer to " + method + ": " + messages);
    }

    /**
     * The messages that answer callbackId; the install status and the progress come as answers to
     * the listeners' calls, in an order of their own.
     */
    private static List<JSONObject> to(String callbackId, List<JSONObject> messages) throws Exception {
        List<JSONObject> answers = new ArrayList<>();
        for (JSONObject message : messages) {
            if (message.getString("callbackId").equals(callbackId)) {
                answers.add(message);
            }
        }
        return answers;
    }

    /**
     * Returns the error text of the first failed message, and fails the test when none was
     * rejected.
     */
    private static String error(List<JSONObject> messages) throws Exception {
        for (JSONObject message : messages) {
            if (!message.getBoolean("success")) {
                return message.getJSONObject("error").getString("message");
            }
        }
        throw new AssertionError("not rejected: " + messages);
    }
}
