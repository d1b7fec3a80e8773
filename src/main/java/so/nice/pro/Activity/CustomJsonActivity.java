/*
 * Lets the user edit the custom subscription JSON stored as one string under the "subscribe" prefs
 * key "customData". onCreate parses that string, picks either the whole object or the entry named
 * by the "index" extra, and shows it pretty-printed through fastjson. saveJson parses the edited
 * text back with org.json, puts it in place and writes the whole object back. Either way the
 * screen can end itself: on unreadable stored data when it opens, or after a successful save.
 */
package so.nice.pro.Activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.nice.pro.R;

/**
 * Edits the custom subscription data (prefs "subscribe", key "customData", where SubscribeManager
 * reads it): the unit named by the "index" extra, or the whole object without it.
 */
public class CustomJsonActivity extends AppCompatActivity implements View.OnClickListener {

    private SharedPreferences subscribePrefs;
    private JSONObject customData;
    private String index;
    private EditText jsonText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_json);
        index = getIntent().getStringExtra("index");
        subscribePrefs = getSharedPreferences("subscribe", MODE_PRIVATE);
        ((TextView) findViewById(R.id.custom_json_title)).setText(index == null ? "自定义数据" : index);
        jsonText = findViewById(R.id.custom_json_text);
        try {
            customData = new JSONObject(subscribePrefs.getString("customData", "{}"));
            // With an index the stored object lacks, opt returns null and String.valueOf turns it
            // into the text "null".
            Object value = index == null ? customData : customData.opt(index);
            // OrderedField keeps the stored key order in the editor, and WriteMapNullValue keeps
            // keys whose value is null.
            jsonText.setText(JSON.toJSONString(JSON.parse(String.valueOf(value), Feature.OrderedField), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
        } catch (JSONException e) {
            Toast.makeText(this, "自定义数据异常，无法完成当前操作！", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public void saveJson() {
        String text = jsonText.getText().toString();
        try {
            if (index == null) {
                // Without an index, the text replaces the whole stored object.
                customData = new JSONObject(text);
            } else {
                // The edited text must be of the same kind as the stored value. An array entry
                // must parse as a JSONArray, and anything else, including a missing entry, as a
                // JSONObject. Otherwise JSONException shows the format toast and nothing is saved.
                customData.put(index, customData.opt(index) instanceof JSONArray ? new JSONArray(text) : new JSONObject(text));
            }
            subscribePrefs.edit().putString("customData", customData.toString()).apply();
            Toast.makeText(this, "已保存！", Toast.LENGTH_SHORT).show();
            finish();
        } catch (JSONException e) {
            Toast.makeText(this, "格式异常，请检查！", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.custom_json_save:
                saveJson();
                break;
            case R.id.back:
                finish();
                break;
        }
    }
}
