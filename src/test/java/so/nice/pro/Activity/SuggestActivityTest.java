/*
 * A Robolectric test that the feedback screen sets its action-bar title, loads the feedback page
 * in a WebView placed inside its parent layout, and reloads that page from the action-bar button.
 */
package so.nice.pro.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import so.nice.pro.R;

@RunWith(RobolectricTestRunner.class)
public class SuggestActivityTest {
    @Test
    public void feedbackPageOpensInTheWebViewOfTheParentAndTheActionBarReloadsIt() {
        SuggestActivity activity = Robolectric.buildActivity(SuggestActivity.class).setup().get();
        assertEquals("反馈建议", ((TextView) activity.findViewById(R.id.actionbar_refresh_title)).getText().toString());
        // The WebView is added in code as the first child of this parent, not declared with its
        // own id.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(R.id.activity_suggest_agent_web_parent)).getChildAt(0);
        assertEquals("https://support.qq.com/product/YOUR_PRODUCT_ID", shadowOf(webView).getLastLoadedUrl());

        activity.findViewById(R.id.actionbar_refresh).performClick();
        // One click on the action-bar refresh button leads to exactly one reload of the same
        // WebView.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }
}
