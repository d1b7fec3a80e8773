/*
 * Checks that the video type comes from the URL when the URL names one, and otherwise from the
 * Content-Type of a real request.
 */
package so.nice.pro.Widget.videotype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class VideoTypeGetterTest {

    /**
     * Runs the getter thread, waits up to 10 s for it, and returns the reported result, or null if
     * none came; the array lets the listener hand the result out.
     */
    private VideoTypeResult detect(String url) throws InterruptedException {
        VideoTypeResult[] found = new VideoTypeResult[1];
        VideoTypeGetter getter = new VideoTypeGetter(url, new VideoTypeListener() {
            public void onVideoType(VideoTypeResult result) { found[0] = result; }
            public void onError(String errInfo) { }
        });
        getter.start();
        getter.join(10000);
        return found[0];
    }

    @Test
    public void tellsTheTypeFromTheUrlOrElseFromTheContentType() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setHeader("Content-Type", "video/mp4").setBody("mp4 data"));
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        VideoTypeResult byUrl = detect(server.url("/v/index.m3u8?t=1").toString());
        assertEquals("m3u8", byUrl.getType());
        assertNull(byUrl.getResponse());
        // The .m3u8 path settles the type with no request, so the result has no response.
        assertEquals(0, server.getRequestCount());

        VideoTypeResult byMime = detect(server.url("/play.php?id=3").toString());
        // The .php path names no type, so the server is asked and video/mp4 gives mp4, with the
        // body left unread for the caller.
        assertEquals("mp4", byMime.getType());
        assertEquals("mp4 data", byMime.getResponse().body().string());
        server.shutdown();
    }
}
