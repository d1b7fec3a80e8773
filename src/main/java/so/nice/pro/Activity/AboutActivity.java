package so.nice.pro.Activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import so.nice.pro.R;
import so.nice.pro.theme.AppLinks;

/**
 * The about screen that UserFragment opens: the app's name, its version and the home page.
 */
public class AboutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.actionbar_refresh_title)).setText("关于");
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        ((TextView) findViewById(R.id.about_text)).setText(getString(R.string.app_name) + "\n版本 " + version + "\n" + AppLinks.getHomeUrl());
    }

    public void onClick(View view) {
        finish();
    }
}
