/*
 * Stand-in for com.yzq.zxinglibrary.android.CaptureActivity (zxinglibrary, not served by a
 * registry). There is no camera here: the user types the code's content, and it is returned to
 * the caller, as the scanner returns it, in the result extra "codedContent".
 */
package com.yzq.zxinglibrary.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import so.nice.pro.R;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        findViewById(R.id.capture_ok).setOnClickListener(v -> {
            String code = ((EditText) findViewById(R.id.capture_code)).getText().toString();
            setResult(RESULT_OK, new Intent().putExtra("codedContent", code));
            finish();
        });
    }
}
