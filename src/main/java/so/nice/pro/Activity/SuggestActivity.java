/*
 * Shows a feedback web page inside an AgentWeb view, placed under the app's own action bar.
 * onCreate builds the AgentWeb with a progress indicator in the current theme colour, installs
 * PoweredByRemovingClient and loads the page. The back key and the refresh view both act on that
 * same WebView before the screen is closed.
 */
package so.nice.pro.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebViewClient;

import so.nice.pro.R;
import so.nice.pro.StringDecoder;
import so.nice.pro.theme.ThemeColors;
import so.nice.pro.util.StatusBarUtil;
import so.nice.pro.Widget.window.WindowHelper;

public class SuggestActivity extends AppCompatActivity {

    private SharedPreferences themePrefs;
    private int themeIndex;
    private LinearLayout actionBar;

    private AgentWeb agentWeb;
    private WebView webView;

    public SuggestActivity() {
        StringDecoder.decode("ABoJDgYWVBERGzoZBx0a");
    }

    /**
     * Handles the back and refresh views by id. Refresh reloads whatever page the WebView is
     * currently showing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.actionbar_refresh:
                webView.reload();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest);
        WindowHelper.applyWindowFlags(this);
        WindowHelper.setStatusBarStyle(this, true);

        themePrefs = getSharedPreferences("themeSetting", Context.MODE_PRIVATE);
        themeIndex = themePrefs.getInt("theme", 0);
        //  顶部标题栏
        actionBar = findViewById(R.id.fragment_suggest_actionbar_container);
        actionBar.setPadding(0, (int) StatusBarUtil.getStatusBarHeight(this), 0, 0);
        actionBar.setBackgroundColor(Color.parseColor("#FFFAFAFA"));
        ((TextView) actionBar.findViewById(R.id.actionbar_refresh_title)).setText("反馈建议");

        AgentWeb.CommonBuilder builder = AgentWeb.with(this)
                .setAgentWebParent((ViewGroup) findViewById(R.id.activity_suggest_agent_web_parent), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator((Integer) ThemeColors.themes[themeIndex][1]);
        builder.setWebViewClient(new PoweredByRemovingClient());
        AgentWeb.PreAgentWeb preAgentWeb = builder.createAgentWeb();
        preAgentWeb.ready();
        agentWeb = preAgentWeb.get();
        // The WebView is taken from the built AgentWeb so that loadUrl, reload, goBack and the
        // injected script can use it directly.
        webView = agentWeb.getWebCreator().getWebView();
        webView.loadUrl("https://support.qq.com/product/YOUR_PRODUCT_ID");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back through web history. Only when there is no history does it
        // fall through and close the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs after every page finishes loading, including pages reached through links or a reload.
     */
    class PoweredByRemovingClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Injects a script that removes the first element with class power_by from the loaded
            // page.
            webView.loadUrl("javascript:document.getElementsByClassName('power_by')[0].remove()");
        }
    }
}
