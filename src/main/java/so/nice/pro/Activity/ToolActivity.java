/*
 * Provides a screen of text tools that read a short input field and a larger result field and
 * write their output back into the result field. Each generated tool button passes its label to
 * runTool, which turns it into a number and dispatches to one of several tools: regex testing,
 * Unicode, Base64 or URL conversion, JSON pretty printing, subscription config encryption, or page
 * fetching. Most converters use the input text and fall back to the result text when the input is
 * empty, so one tool's output can feed the next. Page fetches are started here, and the EventBus
 * handlers at the end put fetched text or errors into the result field, but only for events whose
 * data is this activity. Theme settings must be read in onCreate before the buttons are built,
 * because each button's gradient depends on them.
 */
package so.nice.pro.Activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.android.flexbox.FlexboxLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

import lib.codec.base64.Base64Util;

import so.nice.pro.R;
import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.window.WindowHelper;
import so.nice.pro.Widget.callback.VideoSearcher;
import so.nice.pro.util.StatusBarUtil;
import so.nice.pro.http.base64.CryptoUtil;
import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;
import so.nice.pro.event.WebViewCodeGetter;
import so.nice.pro.theme.ThemeColors;
import so.nice.pro.util.UnicodeUtil;

public class ToolActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Buttons are added in the order of this array, so the order here sets the layout order.
     */
    private static final String[] toolNames = new String[]{
            "WebPage1\u83b7\u53d6\u4ee3\u7801",
            "WebPage2\u83b7\u53d6\u4ee3\u7801",
            "Unicode\u89e3\u5bc6",
            "Unicode\u52a0\u5bc6",
            "Json\u683c\u5f0f\u5316",
            "Base64\u89e3\u5bc6",
            "Base64\u52a0\u5bc6",
            "\u6d4b\u8bd5\u8868\u8fbe\u5f0f",
            "UrlCode\u89e3\u5bc6",
            "UrlCode\u52a0\u5bc6",
            "\u8ba2\u9605\u52a0\u5bc6"
    };
    /**
     * When true, buttons use the fixed colorPairs gradients; when false, they use the current
     * theme's colours.
     */
    private boolean colorful;
    /**
     * Index into colorPairs for the next button; setItemBackground advances it and wraps it back
     * to zero.
     */
    private int colorIndex;
    private int initialColorIndex;
    /**
     * Row of ThemeColors.themes used for the dialog button colour and the non-colourful button
     * gradients.
     */
    private int themeIndex;
    /**
     * Each pair holds a darker and a lighter shade; setItemBackground draws the lighter one (index
     * 1) first.
     */
    private String[][] colorPairs = new String[][]{
            {"#3578ff", "#6195ff"},
            {"#00d651", "#34f47d"},
            {"#da8a00", "#ffaa16"},
            {"#ff6196", "#ff85ae"},
            {"#1ddca8", "#3ef2c1"},
            {"#a910e8", "#c44af6"},
            {"#7dd81c", "#97ec3d"},
            {"#ff4967", "#ff7289"},
            {"#0aa6c7", "#2ec3e3"},
            {"#ed1fed", "#ff4eff"}
    };
    /**
     * Shared fetcher for the non-WebView fetch path; it is created once in onCreate with this
     * activity.
     */
    private WebCodeGetter webFetcher;
    private FlexboxLayout buttonLayout;
    private EditText resultEdit;
    private EditText inputEdit;
    private SharedPreferences prefs;

    /**
     * Parsing as a body fragment and returning the body's inner HTML re-serializes the text
     * through Jsoup; on any parse error the raw text is shown instead.
     */
    public static String normalizeHtml(String html) {
        try {
            return Jsoup.parseBodyFragment(html).body().html();
        } catch (Exception e) {
            e.printStackTrace();
            return html;
        }
    }

    /**
     * The dialog and which parameters only match the button listener's shape; the copied text is
     * the whole result that the regex dialog built.
     */
    private void copyToClipboard(StringBuilder builder, DialogInterface dialog, int which) {
        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("\u590d\u5236\u7ed3\u679c", builder.toString()));
        Toast.makeText(this, "\u5df2\u590d\u5236\uff01", Toast.LENGTH_SHORT).show();
    }

    /**
     * This runs from a posted Runnable, so the view has been laid out and getHeight is not zero
     * when the radius is set.
     */
    private void styleInputBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(this.inputEdit.getHeight() / 2);// 圆角为高度的一半，即两端为半圆
        bg.setColor(Color.parseColor("#E6E6E6"));    // 浅灰色背景
        inputEdit.setBackground(bg);
    }

    /**
     * Lists every match of the pattern in the text in a dialog. The pattern comes from the input
     * field and the text from the result field.
     */
    public void applyRegex(String pattern, String text) {
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(this, "\u8bf7\u5148\u83b7\u53d6\u6216\u8f93\u5165\u6e90\u7801\uff01", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(pattern)) {
            Toast.makeText(this, "\u8bf7\u8f93\u5165\u89c4\u5219\u8868\u8fbe\u5f0f\uff01", Toast.LENGTH_SHORT).show();
            return;
        }

        // The builder is final so the copy button's lambda can capture it.
        final StringBuilder sb = new StringBuilder();
        try {
            Pattern p = Pattern.compile(pattern);
            Matcher matcher = p.matcher(text);
            while (matcher.find()) {
                final int groupCount = matcher.groupCount();
                // A pattern with no groups lists each whole match followed by a blank line.
                if (groupCount == 0) {
                    sb.append(matcher.group() + "\n\n");
                    continue;
                }

                // With groups, each group is printed on its own line and a blank line ends each
                // match. A group that took no part in the match prints as "null" through string
                // concatenation.
                for (int i = 1; i <= groupCount; i++) {
                    sb.append(matcher.group(i) + "\n");
                    if (i == groupCount)
                        sb.append("\n");
                }
            }
            // Nothing was appended, so no match was found, and a toast is shown instead of an
            // empty dialog.
            if (sb.length() == 0) {
                Toast.makeText(this, "\u672a\u5339\u914d\u5230\u6570\u636e\uff01", Toast.LENGTH_SHORT).show();
                return;
            }
            // Removes the two trailing newlines. Example: pattern a(\d)(\w) on "a1x a2y" builds
            // "1\nx\n\n2\ny\n\n", which becomes "1\nx\n\n2\ny". Even a match of empty text adds
            // "\n\n", so at least two characters are always there to delete.
            sb.delete(sb.length() - 2, sb.length());

        } catch (PatternSyntaxException e) {
            // An invalid pattern is not an error to the user: its message is shown in the same
            // dialog in place of the matches.
            sb.append(e.toString());
        }

        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage(sb.toString());
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "\u590d\u5236\u5168\u90e8", (di, which) -> copyToClipboard(sb, di, which));
        dialog.show();
        // The button only exists after show(), so its colour can only be set after the dialog is
        // shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor((Integer) ThemeColors.themes[themeIndex][1]);
    }

    /**
     * Returns true and fills the result field only if decoding succeeds. Empty text, or a
     * RuntimeException from the decoder, leaves the field unchanged and returns false so the
     * caller can try the other text.
     */
    public boolean tryDecodeBase64(String source) {
        if (TextUtils.isEmpty(source)) return false;
        try {
            resultEdit.setText(Base64Util.decode(source));
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Works on both text fields. At least one of them must be non-empty before any tool runs.
     */
    public void runTool(String name) {
        final String inputString = inputEdit.getText().toString();
        final String resultString = resultEdit.getText().toString();
        if (TextUtils.isEmpty(inputString) && TextUtils.isEmpty(resultString)) {
            Toast.makeText(this, "\u8bf7\u5148\u8f93\u5165\u6570\u636e\uff01", Toast.LENGTH_SHORT).show();
            return;
        }

        // The names in this switch must match the entries in toolNames exactly, or tool stays -1 and
        // nothing happens. The numbers only link the two switches and have no other meaning.
        int tool = -1;
        // Shared by the two Unicode cases, which each pick their source the same way.
        String unicode;
        switch (name) {
            case "WebPage1获取代码":
                tool = 0;
                break;
            case "WebPage2获取代码":
                tool = 1;
                break;
            case "测试表达式":
                tool = 2;
                break;
            case "Unicode解密":
                tool = 3;
                break;
            case "Unicode加密":
                tool = 4;
                break;
            case "Json格式化":
                tool = 9;
                break;
            case "Base64解密":
                tool = 5;
                break;
            case "Base64加密":
                tool = 6;
                break;
            case "UrlCode解密":
                tool = 7;
                break;
            case "UrlCode加密":
                tool = 8;
                break;
            case "订阅加密":
                tool = 10;
        }
        switch (tool) {
            case 0:
                // Fetching uses only the input field. If the input is empty but the result field
                // is not, fetchWebPage fails its prefix check and shows a toast.
                fetchWebPage(false, inputString);
                break;
            case 1:
                fetchWebPage(true, inputString);
                break;
            case 2:
                // The pattern comes from the input field and the text being searched comes from
                // the result field.
                applyRegex(inputString, resultString);
                break;
            case 3:
                unicode = inputString;
                if (TextUtils.isEmpty(inputString))
                    unicode = resultString;
                resultEdit.setText(UnicodeUtil.unescape(unicode));
                break;
            case 4:
                unicode = inputString;
                if (TextUtils.isEmpty(inputString))
                    unicode = resultString;
                resultEdit.setText(UnicodeUtil.escape(unicode));
                break;
            case 5:
                // Tries the input first, then the result text, so a result can be decoded again by
                // pressing the button a second time. A toast appears only when both attempts fail.
                if (tryDecodeBase64(inputString)) break;
                if (tryDecodeBase64(resultString)) break;
                Toast.makeText(this, "\u4e0d\u80fd\u518d\u89e3\u5bc6\u54af\uff01", Toast.LENGTH_SHORT).show();
                break;
            case 6:
                if (TextUtils.isEmpty(inputString))
                    resultEdit.setText(Base64Util.encode(resultString));
                else
                    resultEdit.setText(Base64Util.encode(inputString));
                break;
            case 7:
                try {
                    // URLDecoder throws IllegalArgumentException for malformed escapes such as
                    // "%zz"; the exception text is then shown as the result.
                    resultEdit.setText(URLDecoder.decode(TextUtils.isEmpty(inputString) ? resultString : inputString, StringDecoder.decode("JhsIRFs=")));
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    resultEdit.setText(e.toString());
                }
                break;
            case 8:
                try {
                    resultEdit.setText(URLEncoder.encode(TextUtils.isEmpty(inputString) ? resultString : inputString, StringDecoder.decode("JhsIRFs=")));
                } catch (UnsupportedEncodingException e) {
                    resultEdit.setText(e.toString());
                }
                break;
            case 9:
                formatJson(TextUtils.isEmpty(inputString) ? resultString : inputString);
                break;
            case 10:
                try {
                    // Three input shapes are accepted: a whole subscription object, a module's
                    // object value, or a module's array value.
                    final String subSource = TextUtils.isEmpty(inputString) ? resultString : inputString;

                    String result;
                    // Both patterns allow trailing commas and whitespace after the closing
                    // bracket. This is looser than formatJson's patterns, which allow whitespace
                    // only.
                    final String modulePattern = "\\s*\\{[\\w\\W]*\\}[,\\s]*";

                    final String byModulePattern = "\\s*\\[[\\w\\W]*\\][,\\s]*";

                    if (subSource.matches(modulePattern)) {
                        JSONObject allObject = new JSONObject();
                        JSONObject source = new JSONObject(subSource);
                        boolean changed = false;
                        // Builds a new object with the same keys, encrypting the values of known
                        // modules by their shape.
                        for (Iterator<String> iterator = source.keys(); iterator.hasNext(); ) {
                            final String fieldName = iterator.next();
                            int index = -1;
                            switch (fieldName) {
                                case "televisionList":
                                    index = 0;
                                    break;
                                case "searchConfig":
                                    index = 1;
                                    break;
                                case "fastVideoList":
                                    index = 2;
                                    break;
                                case "sniffUrlSkip":
                                    index = 3;
                                    break;
                                case "analysisApi":
                                    index = 4;
                                    break;
                            }
                            switch (index) {
                                case 0:
                                case 1:
                                case 2:
                                    // 直接返回的[]，如电视源和搜索设置
                                    allObject.put(fieldName, encryptArray(source.getJSONArray(fieldName)));
                                    changed = true;
                                    break;
                                case 3:
                                case 4:
                                    // 以{"键":{配置},...}形式的
                                    allObject.put(fieldName, encryptEachEntry(source.getJSONObject(fieldName)));
                                    changed = true;
                                    break;
                                default:
                                    try {
                                        // An unknown key with an object value is encrypted only if
                                        // it looks like a config; otherwise it is copied as it is.
                                        // Either way, the object counts as a subscription.
                                        JSONObject objectValue = source.getJSONObject(fieldName);
                                        if (isConfigObject(objectValue))
                                            objectValue = encryptObject(objectValue);
                                        allObject.put(fieldName, objectValue);
                                        changed = true;
                                    } catch (JSONException ignored) {
                                        // 出现JSONException说明获取到的不是JsonObject
                                        allObject.put(fieldName, source.get(fieldName));
                                    }
                            }
                        }
                        // If no key held a known module or an object value, the input is treated
                        // as a single config. Example: {"api":"x","configType":1} has only
                        // non-object values, so changed stays false and encryptObject encrypts api
                        // and adds encrypted:true.
                        if (changed)
                            result = allObject.toString();
                        else
                            result = encryptObject(source).toString();
                    } else if (subSource.matches(byModulePattern)) {
                        result = encryptArray(new JSONArray(subSource)).toString();
                    } else {
                        resultEdit.setText("\u4ec5\u652f\u6301\u6574\u4e2a\u8ba2\u9605\u3001\u8ba2\u9605\u6a21\u5757\u7684\u503c\u3001\u8ba2\u9605\u6a21\u5757\u7684\u5b50\u9879\u503c\uff01");
                        return;
                    }
                    // The encrypted JSON is pretty printed into the result field by formatJson,
                    // not written raw.
                    formatJson(result);
                } catch (JSONException e) {
                    // This catches parse errors and wrongly shaped values, for example an array
                    // element or map entry that is not an object.
                    resultEdit.setText(e.toString());
                }
        }

    }

    public void formatJson(String source) {
        try {
            String resultSource;
            final String jsonObjectPattern = "\\s*\\{[\\w\\W]*\\}\\s*";
            final String jsonArrayPattern = "\\s*\\[[\\w\\W]*\\]\\s*";
            // Object keys are parsed into a LinkedHashMap so the pretty-printed output keeps the
            // input's key order; WriteMapNullValue keeps keys whose value is null.
            if (source.matches(jsonObjectPattern)) {
                resultSource = JSON.toJSONString(JSON.parseObject(source, new TypeReference<LinkedHashMap<String, Object>>() {
                }), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
            } else if (source.matches(jsonArrayPattern)) {
                resultSource = JSON.toJSONString(JSON.parseArray(source), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
            } else {
                resultEdit.setText("\u975eJson\u6570\u636e\u65e0\u6cd5\u4f7f\u7528\u6b64\u5de5\u5177\u683c\u5f0f\u5316\uff01");
                return;
            }
            resultEdit.setText(resultSource);
        } catch (Exception e) {
            resultEdit.setText(e.toString());
        }
    }

    public void fetchWebPage(boolean useWebView, String inputString) {
        // Only text starting with "http" or "POST:" is accepted, and the fetch result later
        // overwrites the placeholder text.
        if (!(inputString.startsWith("http") || inputString.startsWith("POST:"))) {
            Toast.makeText(this, "\u8bf7\u8f93\u5165htt\u6216POST\u5f00\u5934\u7684\u94fe\u63a5\uff01", Toast.LENGTH_SHORT).show();
        } else {
            resultEdit.setText("\u83b7\u53d6\u4e2d...");
            // Search placeholders are filled in before the URL is handed to either fetcher.
            inputString = buildSearchUrl(inputString);
            if (useWebView) {
                // The WebView path builds a new WebViewCodeGetter for each request, passing this
                // activity; the other path reuses webFetcher.
                new WebViewCodeGetter(this, this, 0, inputString, null, 0);
            } else {
                webFetcher.fetchUrlDefault(inputString);
            }
        }
    }

    /**
     * A config object is one that has at least one of these five keys. encryptObject refuses
     * objects that have none of them.
     */
    public boolean isConfigObject(JSONObject jsonObject) {
        return jsonObject.has("configType") || jsonObject.has("api") || jsonObject.has("skipUrl") || jsonObject.has("fvUrl") || jsonObject.has("tvUrl");
    }

    /**
     * Every element must be a JSON object, or getJSONObject throws. An element with a tvList keeps
     * its other fields as they are and only has that list encrypted recursively; putOpt writes the
     * encrypted list back into the element object itself.
     */
    public JSONArray encryptArray(JSONArray jsonArray) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject objectValue = jsonArray.getJSONObject(i);
            if (objectValue.has("tvList")) {
                objectValue.putOpt("tvList", encryptArray(objectValue.getJSONArray("tvList")));
            } else {
                objectValue = encryptObject(objectValue);
            }
            result.put(objectValue);
        }
        return result;
    }

    /**
     * Replaces the four search-word placeholders with the same decoded word, URL-encoded as UTF-8,
     * GB2312 or GBK, or left raw. VideoSearcher then handles any other placeholders.
     * "{SearchWord}" is replaced first, and this cannot touch the longer names because each of
     * them lacks the closing brace right after "SearchWord".
     */
    public String buildSearchUrl(String inputString) {
        try {
            return VideoSearcher.replacePlaceholders(this, inputString.replace("{SearchWord}",
                    URLEncoder.encode(StringDecoder.decode("tfn5jt7yxfTVhsrp"), "utf-8")
            ).replace("{SearchWordGB2312}",
                    URLEncoder.encode(StringDecoder.decode("tfn5jt7yxfTVhsrp"), "gb2312")
            ).replace("{SearchWordGBK}",
                    URLEncoder.encode(StringDecoder.decode("tfn5jt7yxfTVhsrp"), "gbk")
            ).replace("{SearchWordNoEncryption}",
                    StringDecoder.decode("tfn5jt7yxfTVhsrp")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If a charset is unsupported, the input is returned unchanged and the VideoSearcher
            // pass is skipped.
            return inputString;
        }
    }

    public void addToolButtons() {
        for (int i = 0; i < toolNames.length; i++) {
            final String name = toolNames[i];
            // Inflated with attachToRoot false and then added by hand, so the item gets the
            // FlexboxLayout's layout parameters.
            final View buttonFlowItem = getLayoutInflater().inflate(R.layout.item_flow, buttonLayout, false);
            final TextView textView = buttonFlowItem.findViewById(R.id.item_flow_name);
            textView.setText(name);
            // Each call advances colorIndex, so buttons next to each other get different
            // gradients.
            setItemBackground(textView);
            buttonLayout.addView(buttonFlowItem);
        }
    }

    /**
     * Fields whose names end in "Regex" or "Url", and the "api" field, are encrypted when their
     * values are strings; other values are copied as they are.
     */
    public JSONObject encryptObject(JSONObject source) throws JSONException {
        JSONObject result = new JSONObject();
        // A non-config object is not encrypted. It is wrapped under a single notice key, so the
        // output shows the user that it was skipped.
        if (!isConfigObject(source)) {
            result.put("\u6b64\u5185\u5bb9\u4e0d\u652f\u6301\u52a0\u5bc6", source);
            return result;
        }

        for (Iterator<String> iterator = source.keys(); iterator.hasNext(); ) {
            final String fieldName = iterator.next();
            Object wrappedValue = source.get(fieldName);
            if ((fieldName.endsWith("Regex") || fieldName.endsWith("Url") || fieldName.equals("api")) && wrappedValue instanceof String)
                wrappedValue = CryptoUtil.encrypt((String) wrappedValue);
            result.put(fieldName, wrappedValue);
        }
        // Marks the object as encrypted; this is only reached for config objects.
        result.putOpt("encrypted", true);
        return result;
    }

    /**
     * Every value must be a JSON object; any other value throws a JSONException, which runTool
     * shows as the result.
     */
    public JSONObject encryptEachEntry(JSONObject source) throws JSONException {
        JSONObject result = new JSONObject();
        for (Iterator<String> iterator = source.keys(); iterator.hasNext(); ) {
            final String key = iterator.next();
            final JSONObject config = source.getJSONObject(key);
            result.put(key, encryptObject(config));
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        // The refresh case has no break: it clears the result field and then falls through to also
        // clear the input field.
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.actionbar_refresh:
                resultEdit.setText("");
            case R.id.activity_tool_clean_input:
                inputEdit.setText("");
                break;
            case R.id.item_flow_name:
                runTool(((TextView) view).getText().toString());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool);
        ((LinearLayout) findViewById(R.id.theme_actionbar_container)).setPadding(0, (int) StatusBarUtil.getStatusBarHeight(this), 0, 0);
        WindowHelper.applyWindowFlags(this);
        WindowHelper.setStatusBarStyle(this, true);
        ((TextView) findViewById(R.id.actionbar_refresh_title)).setText("\u8f85\u52a9\u5de5\u5177");

        // Registered here and unregistered in onDestroy, so the fetch result handlers receive
        // events only while the activity exists.
        EventBus.getDefault().register(this);
        webFetcher = new WebCodeGetter(this, this);

        buttonLayout = findViewById(R.id.activity_tool_button_layout);

        resultEdit = findViewById(R.id.activity_tool_edit_text);
        inputEdit = findViewById(R.id.activity_tool_input);

        inputEdit.post(this::styleInputBackground);

        ImageView cleanInputButton = findViewById(R.id.activity_tool_clean_input);
        // Posted for the same reason as the input background: the button's height is only known
        // after layout.
        cleanInputButton.post(() -> {
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(cleanInputButton.getHeight() / 2);
            bg.setColor(Color.parseColor("#E6E6E6"));
            cleanInputButton.setBackground(bg);
        });

        // These values must be loaded before addToolButtons, because setItemBackground reads
        // themeIndex, colorful and colorIndex.
        prefs = getSharedPreferences("themeSetting", MODE_PRIVATE);
        themeIndex = prefs.getInt("theme", 0);
        colorful = prefs.getBoolean("colorful", true);
        // The random start makes the colourful buttons begin at a different pair each time the
        // screen opens.
        colorIndex = initialColorIndex = (int) (Math.random() * colorPairs.length);

        addToolButtons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeFailure(WebCodeFailure event) {
        // Events for other receivers are ignored by checking that the event's data is this
        // activity.
        if (event.getData() != this) {
            return;
        }
        String content = event.getException().toString();
        // Exception text also goes through normalizeHtml, so successes and failures are shown the
        // same way.
        resultEdit.setText(normalizeHtml(content));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeSuccess(WebCodeSuccess event) {
        if (event.getData() != this) {
            return;
        }
        String content = event.getSource();
        resultEdit.setText(normalizeHtml(content));
    }

    public void setItemBackground(View view) {
        // Wraps before indexing, so more buttons than pairs simply cycle through the pairs from
        // the start.
        if (colorIndex >= colorPairs.length)
            colorIndex = 0;
        int[] colors;
        int alpha;
        if (!colorful) {
            // Theme mode uses the theme's colours at full opacity; colourful mode uses alpha 200,
            // which is slightly see-through.
            colors = new int[]{(Integer) ThemeColors.themes[themeIndex][2], (Integer) ThemeColors.themes[themeIndex][1]};
            alpha = 255;
        } else {
            colors = new int[]{Color.parseColor(colorPairs[colorIndex][1]), Color.parseColor(colorPairs[colorIndex][0])};
            alpha = 200;
        }
        // TR_BL runs the gradient from top right to bottom left, starting with the first colour in
        // the array.
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TR_BL, colors);
        bg.setCornerRadius(15);
        bg.setAlpha(alpha);
        view.setBackground(bg);
        colorIndex++;
    }
}
