/*
 * Checks the note loader that answers keyed values through ResultCallback. When a fetch fails, the
 * loader switches to the other server once and then hands the error to both callbacks waiting on
 * the key. A cached note answers the key from the cache.
 */
package so.nice.pro.Widget.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import so.nice.pro.APPAplication;
import so.nice.pro.Widget.data.ResultCallback;
import so.nice.pro.event.WebCodeGetterTest;
import so.nice.pro.theme.AppLinks;

@RunWith(RobolectricTestRunner.class)
public class WebCodeLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();
    /**
     * Records each answer as "ok:<data>" or "error", in the order the answers arrive.
     */
    private ResultCallback callback() {
        return new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                answers.add("ok:" + data);
            }

            @Override
            public void onError(String message) {
                answers.add("error");
            }
        };
    }

    @Test
    public void aFailedNoteFetchIsRetriedOnceWithTheOtherServerThenPendingRequestsGetTheError() throws Exception {
        // Cleared so that the single server switch is still available to this test.
        APPAplication.serverSwitchTried = false;
        // Remembered so the test can check that the choice flipped.
        boolean server = APPAplication.testServer;
        WebCodeLoader loader = new WebCodeLoader(context);
        // two screens wait for the same key
        loader.requestData("key", callback());
        loader.requestData("key", callback());
        // Waits up to 100 × 50 ms = 5 s, running posted main-thread work each round, until the
        // first answer lands.
        for (int i = 0; i < 100 && answers.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        loader.unregister();
        // Both waiting callbacks get the error, once each.
        assertEquals(List.of("error", "error"), answers);
        assertNotEquals(server, APPAplication.testServer);
        // The switched choice is also saved under testServer in the setting preferences.
        assertEquals(APPAplication.testServer, context.getSharedPreferences("setting", 0).getBoolean("testServer", false));
    }

    @Test
    public void aCachedNoteAnswersAtOnce() throws Exception {
        // Seeds the cached config note so that "key" maps to "value".
        WebCodeGetterTest.cache(context, AppLinks.getDecodedValue(), "{\"key\":\"value\"}");
        WebCodeLoader loader = new WebCodeLoader(context);
        loader.requestDataWithCache("key", true, callback());
        loader.unregister();
        // its network fetch may still post: EventBus's main poster would wait on a message dropped at the test's end
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the cached answer arrives, once.
        assertEquals(List.of("ok:value"), answers);
    }
}
