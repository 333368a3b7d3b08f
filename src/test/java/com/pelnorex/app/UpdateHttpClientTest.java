/*
 * Unit tests of UpdateHttpClient without a network: client() passes a connection factory that
 * looks up canned Response objects by URL string and a clock that returns the field now. Each
 * Response registers itself in responses when built, so a test builds only those it needs and an
 * unregistered URL makes the factory return null. The tests cover URL shape, the host list,
 * redirect hops, manifest type and size, download size and hash, and the request deadline.
 */
package com.pelnorex.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * The client's rules, through its own seams: each URL is answered by a canned Response, and the
 * clock is the field now.
 */
public class UpdateHttpClientTest {
    private static final String MANIFEST = BuildConfig.UPDATE_MANIFEST_URL;
    /**
     * Parent of the manifest's directory: resolving ../r1 against the manifest URL gives CHANNEL +
     * "r1".
     */
    private static final String CHANNEL = "https://gitee.com/example-owner/example-app/raw/main/channels/";
    /**
     * Under the configured download base, so it passes the release-path check.
     */
    private static final String APK = BuildConfig.UPDATE_DOWNLOAD_BASE_URL + "v1/app.apk";

    private final Map<String, Response> responses = new HashMap<>();
    private long now;

    /**
     * Fake connection answering only status, Location, content type, length and body; a length of
     * -1 means not declared, as with HttpURLConnection.
     */
    private class Response extends HttpURLConnection {
        int status = 200;
        String location;
        String type = "application/json";
        long length = -1;
        byte[] body = "{}".getBytes(UTF_8);

        Response(String url) throws Exception {
            super(new URL(url));
            responses.put(url, this);
        }

        @Override
        public int getResponseCode() {
            return status;
        }

        @Override
        public String getHeaderField(String name) {
            return "Location".equals(name) ? location : null;
        }

        @Override
        public String getContentType() {
            return type;
        }

        @Override
        public long getContentLengthLong() {
            return length;
        }

        @Override
        public InputStream getInputStream() {
            return new ByteArrayInputStream(body);
        }

        @Override
        public void connect() {}

        @Override
        public void disconnect() {}

        @Override
        public boolean usingProxy() {
            return false;
        }
    }

    /**
     * hosts replaces the configured allowed host list; everything else uses the build's values.
     */
    private UpdateHttpClient client(String hosts) throws Exception {
        return new UpdateHttpClient(
            MANIFEST,
            BuildConfig.UPDATE_DOWNLOAD_BASE_URL,
            hosts,
            url -> responses.get(url.toString()),
            () -> now
        );
    }

    private UpdateHttpClient client() throws Exception {
        return client(BuildConfig.UPDATE_ALLOWED_DOWNLOAD_HOSTS);
    }

    private void redirect(String from, String location) throws Exception {
        Response response = new Response(from);
        response.status = 302;
        response.location = location;
    }

    private static void assertRefused(String message, ThrowingRunnable action) {
        assertEquals(message, assertThrows(Exception.class, action).getMessage());
    }

    @Test
    public void secureUriRefusesAllButPlainHttps() throws Exception {
        // An explicit :443 passes; the refused list covers plain http, another port, user info, a
        // fragment, and an encoded slash or backslash.
        UpdateHttpClient.secureUri("https://gitee.com:443/a");
        String[] unsafe = {
            "http://gitee.com/a", "https://gitee.com:8443/a", "https://u@gitee.com/a",
            "https://gitee.com/a#f", "https://gitee.com/a%2Fb", "https://gitee.com/a%5cb",
        };
        for (String url : unsafe) {
            assertRefused("更新地址必须是无凭据的 HTTPS 地址。", () -> UpdateHttpClient.secureUri(url));
        }
        // Dot segments are refused whether written plainly or percent-encoded, %2e%2e being "..".
        for (String url : new String[] {"https://gitee.com/a/./b", "https://gitee.com/a/%2e%2e/b"}) {
            assertRefused("更新地址不能包含相对路径段。", () -> UpdateHttpClient.secureUri(url));
        }
    }

    @Test
    public void hostListMustBeValidAndHoldTheEntryPoints() {
        // An empty entry between commas makes the list invalid; a list without the entry host is
        // refused with its own message.
        assertRefused("更新下载主机配置无效。", () -> client("gitee.com,,foruda.gitee.com"));
        assertRefused("更新入口主机不在允许列表内。", () -> client("foruda.gitee.com"));
    }

    @Test
    public void redirectsAreCheckedAtEveryHop() throws Exception {
        // The redirect target's host is off the list, so the first hop already fails.
        redirect(MANIFEST, "https://example.com/a.json");
        assertRefused("更新下载主机未获配置允许。", () -> client().fetchManifest(MANIFEST));

        // Relative Locations resolve against the current hop: ../r1, then r2 to r5 from the loop,
        // five redirects in all, which pass; adding r5 to r6 makes six and exceeds the limit.
        redirect(MANIFEST, "../r1");
        for (int hop = 1; hop < 5; hop++) {
            redirect(CHANNEL + "r" + hop, "r" + (hop + 1));
        }
        new Response(CHANNEL + "r5");
        assertEquals(CHANNEL + "r5", client().fetchManifest(MANIFEST).finalUrl);
        redirect(CHANNEL + "r5", "r6");
        assertRefused("更新地址超过 5 次重定向上限。", () -> client().fetchManifest(MANIFEST));

        // r1 pointing back at the manifest URL revisits it on the second hop, reported as a loop
        // before the hop limit.
        redirect(CHANNEL + "r1", MANIFEST);
        assertRefused("更新地址存在重定向循环。", () -> client().fetchManifest(MANIFEST));
        // A 302 without a Location header.
        redirect(MANIFEST, null);
        assertRefused("更新重定向缺少 Location。", () -> client().fetchManifest(MANIFEST));
    }

    @Test
    public void manifestMustBeSmallJsonFromTheConfiguredUrl() throws Exception {
        Response manifest = new Response(MANIFEST);
        // A leading byte order mark is stripped before the body is returned.
        manifest.body = "\uFEFF{\"a\":1}".getBytes(UTF_8);
        assertEquals("{\"a\":1}", client().fetchManifest(MANIFEST).body);

        // Any URL but the configured one is refused, even in the same channel directory.
        assertRefused("更新清单地址与本构建配置不一致。", () -> client().fetchManifest(CHANNEL + "other.json"));
        manifest.body = "<x/>".getBytes(UTF_8);
        assertRefused("更新服务器未返回 JSON 清单。", () -> client().fetchManifest(MANIFEST));
        // A body one byte over MAX_MANIFEST_BYTES fails while being read when no length is
        // declared, and from the declared length, with the manifest limit message, when it is.
        manifest.body = new byte[(int) UpdateHttpClient.MAX_MANIFEST_BYTES + 1];
        assertRefused("更新文件超过允许大小，下载已终止。", () -> client().fetchManifest(MANIFEST));
        manifest.length = manifest.body.length;
        assertRefused("更新清单超过 1 MiB 上限。", () -> client().fetchManifest(MANIFEST));
        // An HTML type is recognised even with a charset parameter and gets its own message.
        manifest.type = "text/html; charset=utf-8";
        manifest.length = -1;
        assertRefused("更新服务器返回网页，请检查公开清单或登录限制。", () -> client().fetchManifest(MANIFEST));
    }

    @Test
    public void downloadKeepsToTheReleaseAndTheExpectedSize() throws Exception {
        // The other allowed host accepts any path; on the repository host a path that merely
        // starts with the same text, downloadx, is refused.
        client().validateDownloadUrl("https://foruda.gitee.com/any/app.apk");
        assertRefused(
            "APK 地址不属于配置的发布仓库。",
            () -> client().validateDownloadUrl("https://gitee.com/example-owner/example-app/releases/downloadx/a.apk")
        );

        Response apk = new Response(APK);
        apk.body = "abc".getBytes(UTF_8);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        UpdateHttpClient.DownloadResponse download = client().download(APK, output, 3, null);
        // The well-known SHA-256 of "abc", in lower-case hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", download.sha256);
        assertEquals("abc", output.toString("UTF-8"));

        // The expected size must be at least 1 and at most MAX_APK_BYTES.
        for (long size : new long[] {0, UpdateHttpClient.MAX_APK_BYTES + 1}) {
            assertRefused("APK 预期大小超出允许范围。", () -> client().download(APK, output, size, null));
        }
        // Three bytes against 4 expected fails after reading; once the response declares 3, the
        // mismatch is caught from the declared length with a different message.
        assertRefused("APK 文件大小与更新清单不一致。", () -> client().download(APK, output, 4, null));
        apk.length = 3;
        assertRefused("APK 响应大小与清单不一致。", () -> client().download(APK, output, 4, null));
    }

    @Test
    public void requestPastItsDeadlineTimesOut() throws Exception {
        // The constructor registers the response for its URL.
        new Response(MANIFEST) {
            @Override
            public int getResponseCode() {
                // Advances the fake clock 30 seconds while the request is in flight, past the
                // deadline, with no real waiting.
                now += 30_000;
                return 200;
            }
        };
        assertRefused("更新请求超时，请稍后重试。", () -> client().fetchManifest(MANIFEST));
    }
}
