/*
 * Drives HttpUtils against a plain-HTTP TestServer on a free local port; because the server echoes
 * requests, each assertion can read back the URI or body the client sent. The tests cover the
 * stream helpers, which give null on a non-200, and the raw calls, which return any response. They
 * also cover form encoding and headers, compressed bodies, and chunked debug logging of long
 * bodies.
 */
package com.brinetra.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
    private Application app;
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Passes a null stream through as null instead of failing inside IOUtils.
     */
    private static String read(InputStream in) throws IOException {
        return in == null ? null : IOUtils.toString(in, "UTF-8");
    }

    private static InputStream body(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void getInputStreamReturnsTheBodyOfA200() throws Exception {
        // An empty GET body makes the server echo the URI, query included; the /deflate result
        // shows the compressed body is inflated before it is returned.
        assertEquals("/echo?a=1", read(HttpUtils.getInputStream(server.url("/echo?a=1"))));
        assertEquals("/deflate", read(HttpUtils.getInputStream(server.url("/deflate"))));
    }

    @Test
    public void getWithContextAppendsVersionAndDebugFlag() throws Exception {
        // With a Context the query gains v and vn from the package info, joined with & after an
        // existing query or opened with ? when there is none; d=t appears only when the app is
        // debuggable.
        assertEquals("/echo?a=1&v=1&vn=1.0", read(HttpUtils.getInputStream(server.url("/echo?a=1"), app)));
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("/echo?v=1&vn=1.0&d=t", read(HttpUtils.getInputStream(server.url("/echo"), app)));
    }

    @Test
    public void getGivesNullForNon200AndFollowsRedirectsThatDoRawGetReturns() throws Exception {
        assertNull(HttpUtils.getInputStream(server.url("/missing")));
        // getInputStream follows the 302 to /echo, whose echoed URI is "/echo", while doRawGet
        // hands back the 302 itself.
        assertEquals("/echo", read(HttpUtils.getInputStream(server.url("/redirect"))));
        assertEquals(302, HttpUtils.doRawGet(server.url("/redirect")).getStatusLine().getStatusCode());
    }

    @Test
    public void postStringSendsTheBodyAndReturnsTheResponse() {
        // 5 is the byte length of "hello"; a gzip response is decoded, and a 404 gives null.
        assertEquals("hello", HttpUtils.postString(server.url("/echo"), body("hello"), 5, null));
        assertEquals("hello", HttpUtils.postString(server.url("/gzip"), body("hello"), 5, null));
        assertNull(HttpUtils.postString(server.url("/missing"), body("hello"), 5, null));
    }

    @Test
    public void postFileAndRawPostSendTheirBody() throws Exception {
        File file = File.createTempFile("post", ".txt");
        Files.write(file.toPath(), "file body".getBytes(StandardCharsets.UTF_8));
        assertEquals("file body", read(HttpUtils.postFile(server.url("/echo"), file, null)));
        // Unlike the stream helpers, doRawPost returns the 404 response, and the server still
        // recorded the posted body.
        HttpResponse raw = HttpUtils.doRawPost(server.url("/missing"), body("raw"), 3);
        assertEquals(404, raw.getStatusLine().getStatusCode());
        assertEquals("raw", server.lastBody);
    }

    @Test
    public void doRawPostSendsFormParamsAndCallerHeaders() throws Exception {
        List<Header> headers = List.of(new BasicHeader("x-device-id", "d1"));
        List<NameValuePair> params = List.of(new BasicNameValuePair("msg", "a b&c"));
        HttpResponse response = HttpUtils.doRawPost(server.url("/echo"), headers, params);

        assertEquals(200, response.getStatusLine().getStatusCode());
        // Form values are URL-encoded: the space becomes + and the ampersand becomes %26.
        assertEquals("msg=a+b%26c", server.lastBody);
        assertEquals("d1", server.lastHeaders.getFirst("x-device-id"));
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", server.lastHeaders.getFirst("Content-Type"));
    }

    @Test
    public void entityToStringReadsPlainGzipAndDeflateBodies() throws Exception {
        assertEquals("/plain", HttpUtils.entityToString(HttpUtils.doRawGet(server.url("/plain")).getEntity()));
        assertEquals("/gzip", HttpUtils.entityToString(HttpUtils.doRawGet(server.url("/gzip")).getEntity()));
        assertEquals("/deflate", HttpUtils.entityToString(HttpUtils.doRawGet(server.url("/deflate")).getEntity()));
    }

    @Test
    public void entityToStringLogsLongBodiesIn4000CharacterChunksAtDebugLevel() throws Exception {
        // Debuggable plus a fresh init lowers the level so LogUtils.d prints.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        LogUtils.init(app);
        String text = "x".repeat(9000);
        HttpUtils.entityToString(HttpUtils.doRawPost(server.url("/echo"), body(text), 9000).getEntity());

        List<Integer> chunks = new ArrayList<>();
        for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("HttpUtils")) {
            if(item.type == Log.DEBUG && item.msg.startsWith("EntityToString: ")) {
                chunks.add(item.msg.length() - "EntityToString: ".length());
            }
        }
        // 9000 characters split at 4000 give 4000, 4000 and the remaining 1000; the
        // "EntityToString: " prefix is subtracted from each logged message first.
        assertEquals(List.of(4000, 4000, 1000), chunks);
    }
}
