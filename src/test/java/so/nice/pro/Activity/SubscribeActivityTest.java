package so.nice.pro.Activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static so.nice.pro.Service.DownloadServiceTest.waitFor;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import lib.codec.base64.Base64Util;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import so.nice.pro.R;

@RunWith(RobolectricTestRunner.class)
public class SubscribeActivityTest {

    private final MockWebServer server = new MockWebServer();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port; link() and the stored urls read the real one from
        // server.url().
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    private SubscribeActivity activity;

    /** Leaves no event queued for the main looper: EventBus's main poster would wait on it in later tests. */
    @After
    public void stop() throws Exception {
        // Each test assigns activity through start(), so that instance is the one unregistered
        // here.
        EventBus.getDefault().unregister(activity);
        shadowOf(getMainLooper()).idle();
        server.shutdown();
    }

    private SubscribeActivity start(Intent intent) {
        return activity = Robolectric.buildActivity(SubscribeActivity.class, intent).setup().get();
    }

    private Intent view(String path) throws Exception {
        // linkArray is a JSON array holding one link, URL-encoded so it survives as a query
        // parameter.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("subscribe://so.nice.pro/?linkArray="
                + URLEncoder.encode("[\"" + link(path) + "\"]", "utf-8")));
    }


    private String link(String path) {
        return "SonicePro://" + Base64Util.encode(server.url(path).toString());
    }

    @Test
    public void listsSubscriptionsSharesTheirLinkAndQrCodeAndAddsByLink() throws Exception {
        String url = server.url("/a.json").toString();
        // subscribeInfo is keyed by the subscription's url, and this is the url the shared link
        // has to encode.
        context.getSharedPreferences("subscribe", 0).edit().putString("subscribeInfo", "{\"" + url
                + "\":{\"name\":\"订阅A\",\"author\":\"甲\",\"contact\":\"qq群1\",\"targetVersion\":1,\"unit\":[]}}").commit();
        SubscribeActivity activity = start(null);
        View row = ((LinearLayout) activity.findViewById(R.id.activity_subscribe_layout)).getChildAt(0);
        assertEquals("订阅A", ((TextView) row.findViewById(R.id.item_subscribe_name)).getText().toString());
        assertEquals("作者：甲", ((TextView) row.findViewById(R.id.item_subscribe_author)).getText().toString());
        assertEquals("联系：qq群1", ((TextView) row.findViewById(R.id.item_subscribe_contact)).getText().toString());

        row.performLongClick();
        // Menu item 4 copies the link, so the clip ends with the Base64 of the stored url.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith(Base64Util.encode(url)));

        row.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        AlertDialog qrcode = ShadowAlertDialog.getLatestAlertDialog();
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qrcode.findViewById(R.id.dialog_qrcode_image)).getDrawable()).getBitmap();
        // The bitmap is read as 600 by 600 pixels and decoded with ZXing, so the QR image carries
        // the same link.
        int[] pixels = new int[600 * 600];
        bitmap.getPixels(pixels, 0, 600, 0, 0, 600, 600);
        String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(600, 600, pixels)))).getText();
        assertTrue(code.endsWith(Base64Util.encode(url)));
        // The positive button saves the image under the external 二维码 folder, named after the
        // subscription; idling runs the save.
        qrcode.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(new File(activity.getExternalFilesDir("二维码"), "订阅A.jpeg").length() > 0);

        activity.findViewById(R.id.download_user_download_button).performClick();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) add.findViewById(R.id.dialog_add_subscribe_url)).setText(link("/b.json"));
        add.findViewById(R.id.dialog_add_subscribe_start).performClick();
        // Adding by link fetches the url inside the Base64, so the server sees /b.json.
        assertEquals("/b.json", server.takeRequest(5, TimeUnit.SECONDS).getPath());
    }

    @Test
    public void linkForAnotherVersionIsFetchedByItsVersionLink() throws Exception {
        // Enqueued responses are served in order: /old.json gets targetVersion 2 with a
        // version1Link, and the next request gets an empty object.
        server.enqueue(new MockResponse().setBody("{\"name\":\"旧\",\"targetVersion\":2,\"version1Link\":\"" + link("/v1.json") + "\"}"));
        server.enqueue(new MockResponse().setBody("{}"));
        Intent view = view("/old.json");
        // Checks that the manifest sends this VIEW intent to SubscribeActivity.
        assertEquals(SubscribeActivity.class.getName(), context.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        SubscribeActivity activity = start(view);
        assertEquals("/old.json", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        // The second request comes from a background fetch, so the test waits for it before taking
        // it.
        waitFor(() -> server.getRequestCount() >= 2);
        assertEquals("/v1.json", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        // When the fetches end, the indicator hides and the add button shows.
        waitFor(() -> activity.findViewById(R.id.user_download_indicator).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_user_download_button).getVisibility());
    }

    @Test
    public void indicatorStaysWhileALinkFromTheIntentIsPending() throws Exception {
        String url = server.url("/old.json").toString();
        context.getSharedPreferences("subscribe", 0).edit().putString("subscribeInfo", "{\"" + url
                + "\":{\"name\":\"旧\",\"author\":\"甲\",\"contact\":\"无\",\"targetVersion\":2}}").commit();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // /old.json answers at once, while any other path is held for 3 s before its
                // headers, so the intent's /slow.json is still pending when the check runs.
                return request.getPath().equals("/old.json") ? new MockResponse().setBody("{\"targetVersion\":2}")
                        : new MockResponse().setBody("{}").setHeadersDelay(3, TimeUnit.SECONDS);
            }
        });
        SubscribeActivity activity = start(view("/slow.json"));
        // The only prompt answer is for the stored /old.json, and its targetVersion 2 brings the
        // deletion toast while the indicator stays up for the slow link.
        waitFor(() -> "版本不适用，已删除！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("版本不适用，已删除！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.user_download_indicator).getVisibility());
    }
}
