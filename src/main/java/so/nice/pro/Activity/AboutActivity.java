/*
 * Shows the about screen: a fixed title and one text block that joins the app name, the version
 * name from AppUtils and the home URL from AppLinks, one per line.
 */
package so.nice.pro.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import so.nice.pro.R;
import so.nice.pro.theme.AppLinks;
import so.nice.pro.util.AppUtils;

/**
 * The about screen that UserFragment opens: the app's name, its version and the home page.
 */
public class AboutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.actionbar_refresh_title)).setText("关于");
        ((TextView) findViewById(R.id.about_text)).setText(getString(R.string.app_name) + "\n版本 " + AppUtils.getVersionName(this) + "\n" + AppLinks.getHomeUrl());
    }

    /**
     * Any click routed here closes the screen.
     */
    public void onClick(View view) {
        finish();
    }
}
