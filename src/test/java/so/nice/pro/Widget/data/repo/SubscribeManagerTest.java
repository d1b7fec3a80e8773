/*
 * Tests SubscribeManager with subscription pages placed in the web-code cache and a MockWebServer
 * for anything fetched live. Subscription info and custom data are written to preferences.
 * requestData then merges the named unit from every subscription that lists it, adds the custom
 * data, and answers a JsonObjectCallback. The tests cover merging across a redirect, a broken page
 * among good ones, a request after every fetch has failed, and outdated custom data, which opens
 * the upgrade screen.
 */
package so.nice.pro.Widget.data.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.net.InetAddress;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import so.nice.pro.Activity.SubscribeActivity;
import so.nice.pro.Service.DownloadServiceTest;
import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.data.JsonObjectCallback;
import so.nice.pro.event.WebCodeGetterTest;

@RunWith(RobolectricTestRunner.class)
public class SubscribeManagerTest {
    /**
     * Where the success callbacks store the answers for the analysisApi and searchManager
     * requests.
     */
    private JSONObject analysis, manager;

    @Test
    public void answersTheMergedUnitsOfEverySubscription() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Only /second is answered live; /first and /moved resolve from the cache filled below.
        String first = server.url("/first").toString(), second = server.url("/second").toString();
        String moved = server.url("/moved").toString();
        Context context = RuntimeEnvironment.getApplication();
        // the second subscription has moved: its page sends the fetch on to where it now lives
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().equals("/second")
                        ? new MockResponse().setBody("<script>window.location.href = \"" + moved + "\";</script>")
                        : new MockResponse().setResponseCode(404);
            }
        });
        // One's analysisApi holds a normal entry, one marked usable false that must be dropped,
        // and mine, which the custom data overrides.
        WebCodeGetterTest.cache(context, first, "{\"targetVersion\":1,\"name\":\"one\",\"analysisApi\":{\"a1\":{\"url\":\"1\"},"
                + "\"off\":{\"url\":\"0\",\"usable\":false},\"mine\":{\"url\":\"theirs\"}},\"searchManager\":{\"m1\":{}}}");
        // a page without targetVersion counts as version 1
        WebCodeGetterTest.cache(context, moved, "{\"name\":\"two\",\"analysisApi\":{\"a2\":{\"url\":\"2\"}},\"searchManager\":{\"m2\":{}}}");
        // Subscription one lists only analysisApi, so its m1 searchManager entry never reaches the
        // merge; subscription two lists both units.
        context.getSharedPreferences(StringDecoder.decode("IBoMGgAXSTIX"), Context.MODE_PRIVATE).edit()
                .putString("subscribeInfo", "{\"" + first + "\":{\"name\":\"one\",\"unit\":[\"analysisApi\"]},"
                        + "\"" + second + "\":{\"name\":\"two\",\"unit\":[\"analysisApi\",\"searchManager\"]}}")
                .putString("customData", "{\"targetVersion\":1,\"analysisApi\":{\"mine\":{\"url\":\"custom\"}},\"searchManager\":{}}")
                .commit();

        SubscribeManager subscribeManager = new SubscribeManager(context);
        subscribeManager.requestData("analysisApi", callback(true));
        subscribeManager.requestData("searchManager", callback(false));
        // Polls up to 100 times at 50 ms each, about 5 seconds, and idles the main looper every
        // time so posted callbacks run; it stops once the second request is answered.
        for (int i = 0; i < 100 && manager == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        subscribeManager.unregister();
        server.shutdown();

        assertEquals("1", analysis.getJSONObject("a1").getString("url"));
        assertEquals("2", analysis.getJSONObject("a2").getString("url"));
        assertEquals("custom", analysis.getJSONObject("mine").getString("url"));
        // Entries marked usable false are left out of the merge.
        assertFalse(analysis.has("off"));
        assertTrue(manager.has("m2"));
        assertFalse(manager.has("m1"));
    }

    @Test
    public void aSubscriptionThatIsNoJsonIsSkippedAndEveryCallerIsAnswered() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(404);
            }
        });
        // Every live fetch gets a 404, so both pages come only from the cache.
        String broken = server.url("/broken").toString(), good = server.url("/good").toString();
        Context context = RuntimeEnvironment.getApplication();
        // The broken page is not JSON; the manager skips it rather than failing the request.
        WebCodeGetterTest.cache(context, broken, "not json");
        WebCodeGetterTest.cache(context, good, "{\"name\":\"good\",\"analysisApi\":{\"a1\":{}}}");
        context.getSharedPreferences(StringDecoder.decode("IBoMGgAXSTIX"), Context.MODE_PRIVATE).edit()
                .putString("subscribeInfo", "{\"" + broken + "\":{\"unit\":[\"analysisApi\"]},\"" + good + "\":{\"unit\":[\"analysisApi\"]}}")
                .putString("customData", "{\"targetVersion\":1}").commit();

        SubscribeManager subscribeManager = new SubscribeManager(context);
        // Both requests for the same unit must be answered.
        subscribeManager.requestData("analysisApi", callback(true));
        subscribeManager.requestData("analysisApi", callback(false));
        DownloadServiceTest.waitFor(() -> analysis != null && manager != null);
        subscribeManager.unregister();
        server.shutdown();
        assertTrue(analysis.has("a1"));
        assertTrue(manager.has("a1"));
    }

    @Test
    public void aRequestAfterEveryFetchFailedGetsAnError() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The single queued 404 fails the only subscription, and nothing is cached for it.
        server.enqueue(new MockResponse().setResponseCode(404));
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(StringDecoder.decode("IBoMGgAXSTIX"), Context.MODE_PRIVATE).edit()
                .putString("subscribeInfo", "{\"" + server.url("/gone") + "\":{\"unit\":[\"analysisApi\"]}}")
                .putString("customData", "{\"targetVersion\":1}").commit();
        SubscribeManager subscribeManager = new SubscribeManager(context);
        String[] error = new String[1];
        JsonObjectCallback callback = errorInto(error);
        subscribeManager.requestData("analysisApi", callback);
        DownloadServiceTest.waitFor(() -> error[0] != null);
        // The slot is cleared, and it is read with no wait, so the second request's error must
        // arrive at once.
        error[0] = null;
        subscribeManager.requestData("analysisApi", callback);
        subscribeManager.unregister();
        server.shutdown();
        assertEquals("订阅更新失败！", error[0]);
    }

    /**
     * Keeps only the error message and ignores success.
     */
    private JsonObjectCallback errorInto(String[] error) {
        return new JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject data) {
            }

            @Override
            public void onError(String message) {
                error[0] = message;
            }
        };
    }

    /**
     * Stores the answer in analysis or manager, and fails the test on any error.
     */
    private JsonObjectCallback callback(boolean isAnalysis) {
        return new JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                if (isAnalysis) analysis = data;
                else manager = data;
            }

            @Override
            public void onError(String message) {
                throw new AssertionError(message);
            }
        };
    }

    @Test
    public void anOutdatedCustomDataOpensTheUpgradeScreen() {
        Context context = RuntimeEnvironment.getApplication();
        // targetVersion 0 counts as outdated, so the request is refused at once with an error and
        // the upgrade screen is started.
        context.getSharedPreferences(StringDecoder.decode("IBoMGgAXSTIX"), Context.MODE_PRIVATE).edit()
                .putString("customData", "{\"targetVersion\":0}").commit();
        SubscribeManager subscribeManager = new SubscribeManager(context);
        String[] error = new String[1];
        subscribeManager.requestData("analysisApi", errorInto(error));
        subscribeManager.unregister();
        assertEquals("升级订阅中，请稍后重试！", error[0]);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(SubscribeActivity.class.getName(), intent.getComponent().getClassName());
        // An activity started from an application context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
