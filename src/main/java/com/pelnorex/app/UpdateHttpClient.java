/*
 * Fetches a JSON update manifest and downloads an APK over HTTPS. Only hosts from a
 * comma-separated allow-list are accepted, and on the download base host only paths under the
 * configured base path. fetchManifest and download each validate their input, open an
 * UpdateCookieIsolation scope and arm a timer on a shared scheduler. They then call open, which
 * follows redirects by hand and re-validates every hop, and transfer, which copies the body under
 * a byte cap. Time is bounded twice: a deadline from the Clock is checked between steps, and the
 * timer sets timedOut and disconnects activeConnection to break a blocked read. cancel works
 * through the same activeConnection, and both paths turn I/O failures into CancelledException or
 * RequestException.
 */
package com.pelnorex.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class UpdateHttpClient {
    private static final long MANIFEST_TIMEOUT_MS = 30_000L;
    /**
     * 15 × 60 × 1000 = 900,000 ms is the whole budget for one APK download, including every
     * redirect hop; per-read timeouts are capped separately in open and transfer.
     */
    private static final long APK_TIMEOUT_MS = 15L * 60L * 1000L;

    /**
     * 1024 × 1024 bytes (1 MiB), enforced both on a declared Content-Length and on the bytes
     * actually read.
     */
    static final long MAX_MANIFEST_BYTES = 1024L * 1024L;
    /**
     * Upper bound for the expectedSize accepted by download; the actual transfer cap is
     * expectedSize itself.
     */
    static final long MAX_APK_BYTES = 1024L * 1024L * 1024L;

    private static final int MAX_REDIRECTS = 5;
    /**
     * One daemon thread shared by all instances runs the timers from armDeadline; being a daemon
     * it does not keep the process alive.
     */
    private static final ScheduledExecutorService DEADLINES =
        Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "update-http-deadline");
            thread.setDaemon(true);
            return thread;
        });

    /**
     * The default constructor opens connections with URL.openConnection; the longer constructors
     * accept any factory.
     */
    interface ConnectionFactory {
        HttpURLConnection open(URL url) throws IOException;
    }

    /**
     * The default derives milliseconds from System.nanoTime, so deadlines follow elapsed time
     * rather than the wall clock.
     */
    interface Clock {
        long nowMillis();
    }

    /**
     * Receives the bytes written so far and the transfer maximum, which for a download is the
     * expected APK size.
     */
    interface Progress {
        void update(long downloadedBytes, long totalBytes);
    }

    static final class ManifestResponse {
        final String body;
        final String finalUrl;

        ManifestResponse(String body, String finalUrl) {
            this.body = body;
            this.finalUrl = finalUrl;
        }
    }

    static final class DownloadResponse {
        final long sizeBytes;
        final String sha256;

        DownloadResponse(long sizeBytes, String sha256) {
            this.sizeBytes = sizeBytes;
            this.sha256 = sha256;
        }
    }

    /**
     * Package-visible so callers can tell a cancellation apart from a failure; thrown whenever
     * cancelled is set or the thread is interrupted.
     */
    static final class CancelledException extends IOException {
        CancelledException() {
            super("更新任务已取消。");
        }
    }

    /**
     * Marks errors that already carry their final message, so the catch blocks in open and
     * transfer rethrow them instead of replacing them with a generic one.
     */
    private static final class RequestException extends IOException {
        RequestException(String message) {
            super(message);
        }
    }

    /**
     * Closing cancels the timer without interrupting it, so a request that finished in time is not
     * disconnected later.
     */
    private static final class Deadline implements AutoCloseable {
        private final ScheduledFuture<?> timer;

        Deadline(ScheduledFuture<?> timer) {
            this.timer = timer;
        }

        @Override
        public void close() {
            timer.cancel(false);
        }
    }

    private static final class OpenResponse {
        final HttpURLConnection connection;
        final String finalUrl;

        OpenResponse(HttpURLConnection connection, String finalUrl) {
            this.connection = connection;
            this.finalUrl = finalUrl;
        }
    }

    private final URI manifestUri;
    private final URI downloadBaseUri;
    private final Set<String> allowedHosts = new HashSet<>();
    private final ConnectionFactory connections;
    private final Clock clock;
    private final long manifestTimeoutMillis;
    private final long apkTimeoutMillis;
    /**
     * Written by the request thread and read by cancel and the timer thread, hence volatile.
     */
    private volatile HttpURLConnection activeConnection;
    private volatile boolean cancelled;
    private volatile boolean timedOut;

    /**
     * Uses real connections, the nanoTime clock and the default manifest and APK timeouts.
     */
    UpdateHttpClient(
        String manifestUrl,
        String downloadBaseUrl,
        String allowedDownloadHosts
    ) throws Exception {
        this(
            manifestUrl,
            downloadBaseUrl,
            allowedDownloadHosts,
            url -> (HttpURLConnection) url.openConnection(),
            () -> TimeUnit.NANOSECONDS.toMillis(System.nanoTime()),
            MANIFEST_TIMEOUT_MS,
            APK_TIMEOUT_MS
        );
    }

    UpdateHttpClient(
        String manifestUrl,
        String downloadBaseUrl,
        String allowedDownloadHosts,
        ConnectionFactory connections,
        Clock clock
    ) throws Exception {
        this(
            manifestUrl,
            downloadBaseUrl,
            allowedDownloadHosts,
            connections,
            clock,
            MANIFEST_TIMEOUT_MS,
            APK_TIMEOUT_MS
        );
    }

    /**
     * Both configured URLs must pass secureUri, and their hosts must be in the allow-list, so a
     * bad configuration fails at construction rather than at request time.
     */
    UpdateHttpClient(
        String manifestUrl,
        String downloadBaseUrl,
        String allowedDownloadHosts,
        ConnectionFactory connections,
        Clock clock,
        long manifestTimeoutMillis,
        long apkTimeoutMillis
    ) throws Exception {
        manifestUri = secureUri(manifestUrl);
        downloadBaseUri = secureUri(downloadBaseUrl);
        // String.split drops trailing empty strings, so "gitee.com," yields one host, while an
        // empty entry in the middle, as in "a.com,,b.com", fails the pattern below.
        for (String raw : allowedDownloadHosts.split(",")) {
            String host = raw.trim().toLowerCase(Locale.ROOT);
            // Entries are trimmed and lowercased first, so " Gitee.com " becomes "gitee.com". The
            // pattern then requires letters, digits, dots and hyphens that begin and end with a
            // letter or digit.
            if (!host.matches("[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?")) {
                throw new IOException("更新下载主机配置无效。");
            }
            allowedHosts.add(host);
        }
        if (
            !allowedHosts.contains(manifestUri.getHost().toLowerCase(Locale.ROOT)) ||
            !allowedHosts.contains(downloadBaseUri.getHost().toLowerCase(Locale.ROOT))
        ) {
            throw new IOException("更新入口主机不在允许列表内。");
        }
        this.connections = connections;
        this.clock = clock;
        this.manifestTimeoutMillis = manifestTimeoutMillis;
        this.apkTimeoutMillis = apkTimeoutMillis;
    }

    /**
     * The argument must equal the configured manifest URI's string exactly; resources close in
     * reverse order, the timer first, then the isolation scope.
     */
    ManifestResponse fetchManifest(String expectedManifestUrl) throws Exception {
        if (!manifestUri.toString().equals(expectedManifestUrl)) {
            throw new IOException("更新清单地址与本构建配置不一致。");
        }
        try (
            UpdateCookieIsolation.Scope ignoredScope = UpdateCookieIsolation.begin();
            Deadline ignoredDeadline = armDeadline(manifestTimeoutMillis)
        ) {
            return fetchAnonymousManifest(expectedManifestUrl);
        }
    }

    private ManifestResponse fetchAnonymousManifest(String expectedManifestUrl) throws Exception {
        // Same length as the armed timer, so whichever notices expiry first ends the request.
        long deadline = clock.nowMillis() + manifestTimeoutMillis;
        OpenResponse response = open(
            expectedManifestUrl,
            deadline,
            "application/json, text/plain"
        );
        try {
            // A value of -1 means unknown and passes here; transfer still stops at
            // MAX_MANIFEST_BYTES on the bytes actually read.
            long contentLength = response.connection.getContentLengthLong();
            if (contentLength > MAX_MANIFEST_BYTES) {
                throw new RequestException("更新清单超过 1 MiB 上限。");
            }
            String contentType = response.connection.getContentType();
            // A 200 response with an HTML content type is rejected before its body is read.
            if (contentType != null && contentType.toLowerCase(Locale.ROOT).contains("text/html")) {
                throw new RequestException("更新服务器返回网页，请检查公开清单或登录限制。");
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            transfer(response.connection, body, MAX_MANIFEST_BYTES, deadline, null, null);
            String manifest = new String(body.toByteArray(), StandardCharsets.UTF_8);
            // A leading byte-order mark is dropped so the brace check sees the first real
            // character; leading whitespace is tolerated by trim.
            if (manifest.startsWith("\uFEFF")) {
                manifest = manifest.substring(1);
            }
            if (!manifest.trim().startsWith("{")) {
                throw new RequestException("更新服务器未返回 JSON 清单。");
            }
            // Catches a deadline that passed during the last read before the body is returned.
            checkDeadline(deadline);
            // finalUrl is the URL reached after redirects, not necessarily the one requested.
            return new ManifestResponse(manifest, response.finalUrl);
        } finally {
            close(response.connection);
        }
    }

    /**
     * Rejects a bad URL, or an expectedSize outside 1 to MAX_APK_BYTES, before any connection is
     * opened.
     */
    DownloadResponse download(
        String downloadUrl,
        OutputStream output,
        long expectedSize,
        Progress progress
    ) throws Exception {
        validateDownloadUrl(downloadUrl);
        if (expectedSize <= 0 || expectedSize > MAX_APK_BYTES) {
            throw new IOException("APK 预期大小超出允许范围。");
        }
        try (
            UpdateCookieIsolation.Scope ignoredScope = UpdateCookieIsolation.begin();
            Deadline ignoredDeadline = armDeadline(apkTimeoutMillis)
        ) {
            return downloadAnonymous(downloadUrl, output, expectedSize, progress);
        }
    }

    private DownloadResponse downloadAnonymous(
        String downloadUrl,
        OutputStream output,
        long expectedSize,
        Progress progress
    ) throws Exception {
        long deadline = clock.nowMillis() + apkTimeoutMillis;
        OpenResponse response = open(
            downloadUrl,
            deadline,
            "application/vnd.android.package-archive, application/octet-stream"
        );
        try {
            long contentLength = response.connection.getContentLengthLong();
            // An unknown length (-1) is allowed, but a declared one must match exactly. transfer
            // then caps reading at expectedSize, and the check after it catches a body that ended
            // short.
            if (contentLength >= 0 && contentLength != expectedSize) {
                throw new RequestException("APK 响应大小与清单不一致。");
            }
            // The hash covers exactly the bytes written to output, because transfer updates it
            // after each write.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long bytes = transfer(
                response.connection,
                output,
                expectedSize,
                deadline,
                digest,
                progress
            );
            if (bytes != expectedSize) {
                throw new RequestException("APK 文件大小与更新清单不一致。");
            }
            // The 32-byte SHA-256 digest becomes 64 lowercase hex characters.
            return new DownloadResponse(bytes, hex(digest.digest()));
        } finally {
            close(response.connection);
        }
    }

    /**
     * Any allowed host passes; only on the download base host must the path lie under the base
     * path. A base path of "/o/a/releases/download/" loses its trailing slashes, so
     * "/o/a/releases/download/v1/app.apk" passes. "/o/a/releases/downloads/x" fails because the
     * next character must be a slash.
     */
    void validateDownloadUrl(String downloadUrl) throws Exception {
        URI uri = secureUri(downloadUrl);
        requireApprovedHost(uri);
        if (uri.getHost().equalsIgnoreCase(downloadBaseUri.getHost())) {
            String basePath = downloadBaseUri.getPath().replaceAll("/+$", "");
            String resourcePath = uri.normalize().getPath();
            if (!resourcePath.startsWith(basePath + "/")) {
                throw new IOException("APK 地址不属于配置的发布仓库。");
            }
        }
    }

    /**
     * Sets the flag before disconnecting, so the IOException the blocked read then gets is
     * reported as CancelledException.
     */
    void cancel() {
        cancelled = true;
        HttpURLConnection connection = activeConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Follows redirects manually so every hop passes secureUri and the allow-list. The initial
     * request plus at most MAX_REDIRECTS hops gives up to six connections, and a sixth redirect
     * response throws. Revisiting a normalized URL counts as a loop.
     */
    private OpenResponse open(String initialUrl, long deadline, String accept) throws Exception {
        URI current = secureUri(initialUrl);
        Set<String> seen = new HashSet<>();
        int redirects = 0;
        while (true) {
            requireApprovedHost(current);
            checkDeadline(deadline);
            if (!seen.add(current.normalize().toString())) {
                throw new RequestException("更新地址存在重定向循环。");
            }
            HttpURLConnection connection;
            try {
                connection = connections.open(current.toURL());
            } catch (IOException error) {
                throw new RequestException("无法连接 HTTPS 更新服务器。");
            }
            // Published before connecting so that cancel or the timer can disconnect during the
            // connect or the header read.
            activeConnection = connection;
            try {
                connection.setInstanceFollowRedirects(false);
                // Each timeout is the smaller of its cap and the time left. With 8,000 ms left,
                // both become 8,000; with 60,000 left, they are 15,000 and 30,000.
                connection.setConnectTimeout(timeout(deadline, 15_000));
                connection.setReadTimeout(timeout(deadline, 30_000));
                connection.setUseCaches(false);
                connection.setAllowUserInteraction(false);
                connection.setRequestProperty("Accept", accept);
                // Uncompressed bodies keep Content-Length equal to the bytes read, which the size
                // checks rely on.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("Cache-Control", "no-cache, no-store");
                connection.setRequestProperty("Cookie", "");
                connection.setRequestProperty("Authorization", "");
                connection.setRequestProperty("Referer", "");
                int status = connection.getResponseCode();
                checkDeadline(deadline);
                // Only these five codes redirect; any other status except 200 fails, including
                // 304.
                if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                    if (redirects >= MAX_REDIRECTS) {
                        throw new RequestException("更新地址超过 5 次重定向上限。");
                    }
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.trim().isEmpty()) {
                        throw new RequestException("更新重定向缺少 Location。");
                    }
                    try {
                        // A relative Location is resolved against the current URL, and the result
                        // must again pass secureUri.
                        current = secureUri(current.resolve(new URI(location)).toString());
                    } catch (URISyntaxException error) {
                        throw new RequestException("更新重定向地址格式无效。");
                    }
                    close(connection);
                    redirects += 1;
                    continue;
                }
                if (status != 200) {
                    throw new RequestException("更新服务器返回 HTTP " + status + "。");
                }
                return new OpenResponse(connection, current.toString());
            } catch (Exception error) {
                close(connection);
                if (cancelled) {
                    throw new CancelledException();
                }
                if (timedOut) {
                    throw new RequestException("更新请求超时，请稍后重试。");
                }
                if (error instanceof IOException && !(error instanceof RequestException)) {
                    throw new RequestException("当前网络状况不佳，请检查网络后重试");
                }
                throw error;
            }
        }
    }

    /**
     * Copies in 32 KiB chunks and returns the byte count. The deadline is checked before and after
     * each read, and the read timeout is lowered to the time left before every read.
     */
    private long transfer(
        HttpURLConnection connection,
        OutputStream output,
        long maximum,
        long deadline,
        MessageDigest digest,
        Progress progress
    ) throws Exception {
        long total = 0;
        long lastProgressAt = 0;
        try (InputStream input = connection.getInputStream()) {
            byte[] buffer = new byte[32 * 1024];
            while (true) {
                checkDeadline(deadline);
                connection.setReadTimeout(timeout(deadline, 30_000));
                int read = input.read(buffer);
                checkDeadline(deadline);
                if (read < 0) {
                    break;
                }
                if (read == 0) {
                    continue;
                }
                // Written as total > maximum - read so the sum cannot overflow. With maximum 100,
                // total 90 and read 20, 90 > 80 rejects the chunk before any of it is written.
                if (total > maximum - read) {
                    throw new RequestException("更新文件超过允许大小，下载已终止。");
                }
                output.write(buffer, 0, read);
                if (digest != null) {
                    digest.update(buffer, 0, read);
                }
                total += read;
                long now = clock.nowMillis();
                // Progress is reported at most once per 200 ms of Clock time; the final update
                // after the loop always reports the total.
                if (progress != null && now - lastProgressAt >= 200) {
                    progress.update(total, maximum);
                    lastProgressAt = now;
                }
            }
        } catch (IOException error) {
            if (cancelled) {
                throw new CancelledException();
            }
            if (timedOut) {
                throw new RequestException("更新请求超时，请稍后重试。");
            }
            if (!(error instanceof RequestException)) {
                throw new RequestException("更新文件读取失败，请检查网络或可用空间。");
            }
            throw error;
        }
        if (progress != null) {
            progress.update(total, maximum);
        }
        return total;
    }

    /**
     * Clamps the remaining time into 1..maximum; the floor of 1 matters because HttpURLConnection
     * treats a 0 timeout as infinite.
     */
    private int timeout(long deadline, int maximum) throws IOException {
        checkDeadline(deadline);
        long remaining = deadline - clock.nowMillis();
        return (int) Math.max(1, Math.min(maximum, remaining));
    }

    /**
     * Cancellation and interruption take precedence over a timeout when both apply.
     */
    private void checkDeadline(long deadline) throws IOException {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new CancelledException();
        }
        if (timedOut || clock.nowMillis() >= deadline) {
            throw new RequestException("更新请求超时，请稍后重试。");
        }
    }

    /**
     * When it fires, the task disconnects whichever connection is active at that moment, which may
     * be a redirect hop.
     */
    private Deadline armDeadline(long timeoutMillis) {
        ScheduledFuture<?> timer = DEADLINES.schedule(
            () -> {
                timedOut = true;
                HttpURLConnection connection = activeConnection;
                if (connection != null) {
                    connection.disconnect();
                }
            },
            timeoutMillis,
            TimeUnit.MILLISECONDS
        );
        return new Deadline(timer);
    }

    private void requireApprovedHost(URI uri) throws IOException {
        if (!allowedHosts.contains(uri.getHost().toLowerCase(Locale.ROOT))) {
            throw new RequestException("更新下载主机未获配置允许。");
        }
    }

    static URI secureUri(String value) throws Exception {
        URI uri;
        try {
            uri = new URI(value);
        } catch (URISyntaxException | NullPointerException error) {
            throw new RequestException("更新地址格式无效。");
        }
        String rawPath = uri.getRawPath() == null ? "" : uri.getRawPath().toLowerCase(Locale.ROOT);
        if (
            !"https".equalsIgnoreCase(uri.getScheme()) ||
            uri.getHost() == null ||
            uri.getUserInfo() != null ||
            (uri.getPort() != -1 && uri.getPort() != 443) ||
            uri.getFragment() != null ||
            rawPath.contains("%2f") ||
            rawPath.contains("%5c") ||
            rawPath.contains("\\")
        ) {
            throw new RequestException("更新地址必须是无凭据的 HTTPS 地址。");
        }
        // Checks the decoded path, so "/a/%2e%2e/b" decodes to a ".." segment and is rejected; the
        // -1 limit keeps trailing empty segments.
        for (String segment : uri.getPath().split("/", -1)) {
            if (segment.equals(".") || segment.equals("..")) {
                throw new RequestException("更新地址不能包含相对路径段。");
            }
        }
        return uri;
    }

    /**
     * Clears activeConnection only if it still refers to this connection, leaving a newer one in
     * place.
     */
    private void close(HttpURLConnection connection) {
        connection.disconnect();
        if (activeConnection == connection) {
            activeConnection = null;
        }
    }

    /**
     * Masking with 0xFF stops sign extension: byte -1 becomes 255 and prints as "ff".
     */
    static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(bytes.length * 2);
        for (byte item : bytes) {
            value.append(String.format(Locale.ROOT, "%02x", item & 0xFF));
        }
        return value.toString();
    }
}
