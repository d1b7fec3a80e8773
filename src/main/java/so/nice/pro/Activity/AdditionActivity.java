package so.nice.pro.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The extra settings page that SettingActivity's row 1280 opens; no row of it is known, so it
 * shows its title only.
 */
public class AdditionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bare TextView is the whole content; no layout resource is inflated.
        TextView title = new TextView(this);
        title.setText("附加设置");
        setContentView(title);
    }
}
