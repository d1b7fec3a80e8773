/*
 * Shows one category of subscription data as a list of named JSON entries with on/off switches,
 * and lets the user edit them. Every user change is saved as JSON under "customData" in the
 * "subscribe" preferences. The intent supplies the title, the category, the source JSON and
 * whether the screen edits custom entries; loadData parses these into SubscribeItem rows, which an
 * adapter built on first use displays. Array categories name each entry by a field inside it,
 * object categories by the property name, and getNameKey, getArrayData and getObjectData pick the
 * branch. Each change (switch, dialog save, add, delete, restore, clear) rewrites customJson,
 * applies it to preferences, and most then reparse the list through refreshList.
 */
package so.nice.pro.Activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.nice.pro.R;
import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.data.repo.SubscribeJson;
import so.nice.pro.Widget.window.WindowHelper;
import so.nice.pro.theme.ThemeColors;
import so.nice.pro.util.AssetTextReader;
import so.nice.pro.util.StatusBarUtil;

/**
 * Acts as its own click listener for the action bar, list rows and dialog finish buttons, and as
 * long-click listener for rows in custom mode.
 */
public class SubscribeEditorActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {

    private String title;
    private String category;
    private String sourceCode;
    /**
     * Set from the intent's "isCustom" extra; chooses whether rows show and edit the stored custom
     * entries directly, or show source entries with custom ones held apart.
     */
    private boolean customMode;
    /**
     * Parsed "customData" preference, mapping each category name to a JSON array or object of user
     * entries; it must be loaded before parseItems, saveItem or the data getters run.
     */
    private JSONObject customJson;
    private ListView listView;
    private BaseAdapter adapter;
    /**
     * Rows currently shown; refreshList replaces the list, and the adapter reads this field on
     * every call, so it sees the new list.
     */
    private List<SubscribeItem> items;
    private SharedPreferences themePrefs;
    private SharedPreferences subscribePrefs;
    /**
     * Row index into ThemeColors.themes; columns 1 and 2 give the colors used for buttons and
     * switches.
     */
    private int themeIndex;
    /**
     * Row picked by the last long click; deleteItem and copyCustomContent act on it.
     */
    private SubscribeItem selectedItem;
    /**
     * Long-press menu labels, whose positions 0 to 3 match the cases in onItemMenuClick.
     */
    private static final String[] menuItems = {"删除自定义", "复制标题", "复制内容", "清空全部"};

    static {
        // result is not used
        StringDecoder.decode("ABoMGgAXSTIXKjcGGgYRJEMkGxk6Gxc=");
    }

    /**
     * One list row: display name, the switch state read at parse time, and the JSON entry that
     * saveItem writes back.
     */
    class SubscribeItem {
        private final String name;
        private final boolean usable;
        /**
         * Not final because customEditFinishEvent swaps in the edited JSON before saving.
         */
        private JSONObject json;

        public SubscribeItem(String name, boolean usable, JSONObject json) {
            this.name = name;
            this.usable = usable;
            this.json = json;
        }

        public JSONObject getJson() {
            return json;
        }

        public String getName() {
            return name;
        }

        public boolean isUsable() {
            return usable;
        }

        public void setJson(JSONObject json) {
            this.json = json;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe_editor);

        Intent intent = getIntent();
        // The extras are read first, because loadData and every later handler rely on category and
        // sourceCode being set.
        customMode = intent.getBooleanExtra("isCustom", false);
        title = intent.getStringExtra("name");
        category = intent.getStringExtra("index");
        sourceCode = intent.getStringExtra("code");
        themePrefs = getSharedPreferences("themeSetting", MODE_PRIVATE);
        themeIndex = themePrefs.getInt("theme", 0);
        subscribePrefs = getSharedPreferences("subscribe", MODE_PRIVATE);

        WindowHelper.setStatusBarStyle(this, true);
        WindowHelper.applyWindowFlags(this);

        LinearLayout actionBarLayout = findViewById(R.id.subscribe_editor_actionbar_container);
        actionBarLayout.setPadding(0, (int) StatusBarUtil.getStatusBarHeight(this), 0, 0);
        actionBarLayout.setBackgroundColor(Color.parseColor("#FFFAFAFA"));
        ((TextView) actionBarLayout.findViewById(R.id.actionbar_refresh_title)).setText(title);
        // In custom mode the action bar button shows an add icon, matching onClick, which then
        // opens the add dialog instead of the restore prompt.
        if (customMode) {
            ((ImageView) actionBarLayout.findViewById(R.id.actionbar_refresh)).setImageResource(R.drawable.action_bar_add);
        }
        loadData();
    }

    /**
     * Reads the stored custom data, then parses the intent's source JSON into rows. If the stored
     * data is not valid JSON, only a toast is shown and the list gets no adapter.
     */
    public void loadData() {
        try {
            customJson = new JSONObject(subscribePrefs.getString("customData", "{}"));
            listView = findViewById(R.id.subscribe_edit_list);
            items = parseItems(category, sourceCode);
            refreshAdapter();
        } catch (JSONException e) {
            Toast.makeText(this, "自定义数据异常，无法完成当前操作！", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns JSON text for a category into rows. Array categories take each entry's name from the
     * category's name field; object categories use each property name and its object value. An
     * unmatched category yields an empty list, and a JSON failure returns the rows built before
     * it.
     */
    public List<SubscribeItem> parseItems(String index, String code) {
        List<SubscribeItem> list = new ArrayList<>();
        String key = null;
        JSONArray jsonArray = null;
        JSONObject jsonObject = null;
        try {
            switch (index) {
                case "searchConfig":
                    key = "configName";
                    jsonArray = new JSONArray(code);
                    break;
                case "fastVideoList":
                    key = "fvName";
                    jsonArray = new JSONArray(code);
                    break;
                case "televisionList":
                    key = "tvName";
                    jsonArray = new JSONArray(code);
                    break;
                case "sniffUrlSkip":
                case "analysisApi":
                case "searchManager":
                    jsonObject = new JSONObject(code);
                    break;
            }
            if (jsonArray != null) {
                // Outside custom mode, this category's custom entries and the source entries go
                // through SubscribeJson.subtractByKey, and its result is listed instead of the
                // source array.
                if (!customMode && customJson.has(index)) {
                    jsonArray = SubscribeJson.subtractByKey(key, customJson.getJSONArray(index), jsonArray);
                }
                // Declared outside the loop, so an entry lacking the name field reuses the
                // previous entry's name, or the empty string if it comes first.
                String name = "";
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    if (json.has(key)) {
                        name = json.getString(key);
                    }
                    // The switch state comes from a boolean field under a decoded key and defaults
                    // to on when that field is absent.
                    list.add(new SubscribeItem(name, json.optBoolean(StringDecoder.decode("JhwPCw8A"), true), json));
                }
            }
            if (jsonObject != null) {
                if (!customMode && customJson.has(index)) {
                    // Object categories are filtered the same way: the custom object and the
                    // source object go to SubscribeJson.removeKeysFrom before the source is
                    // iterated.
                    SubscribeJson.removeKeysFrom(customJson.getJSONObject(index), jsonObject);
                }
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    // Each property value must be a JSON object; any other value throws and stops
                    // parsing with the rows collected so far.
                    JSONObject json = jsonObject.getJSONObject(name);
                    list.add(new SubscribeItem(name, json.optBoolean(StringDecoder.decode("JhwPCw8A"), true), json));
                }
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return list;
    }

    /**
     * Builds the adapter on first call and attaches it to listView; later calls only notify it,
     * since it reads items afresh.
     */
    public void refreshAdapter() {
        if (adapter == null) {
            adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return items.size();
                }

                @Override
                public Object getItem(int i) {
                    return items.get(i);
                }

                @Override
                public long getItemId(int i) {
                    return i;
                }

                @Override
                public View getView(int position, View view, ViewGroup viewGroup) {
                    SubscribeItem item = items.get(position);
                    // A new row view is inflated for every position instead of reusing the convert
                    // view, so listeners from an earlier binding never carry over.
                    view = getLayoutInflater().inflate(R.layout.item_subscribe_edit, viewGroup, false);
                    // The row's tag is the item itself; showEditDialog and
                    // customItemViewOnLongClick read it back.
                    view.setTag(item);
                    ((TextView) view.findViewById(R.id.item_subscribe_edit_name)).setText(item.getName());
                    SwitchCompat switchCompat = view.findViewById(R.id.item_subscribe_edit_switch);
                    switchCompat.setChecked(item.isUsable());
                    // The switch carries its position, so the change handler can find its item in
                    // items.
                    switchCompat.setTag(position);
                    // The listener is attached after setChecked, so setting the initial state does
                    // not fire onUsableChanged and a save.
                    switchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> onSwitchChanged(switchCompat, buttonView, isChecked));
                    ColorStateList colorStateList = ColorStateList.valueOf((Integer) ThemeColors.themes[themeIndex][2]);
                    switchCompat.setThumbTintList(colorStateList);
                    switchCompat.setTrackTintList(ColorStateList.valueOf(Color.parseColor("#33000000")));
                    view.findViewById(R.id.item_subscribe_edit_logo).setBackgroundTintList(colorStateList);
                    view.setOnClickListener(SubscribeEditorActivity.this);
                    // Long-press actions (delete, copy, clear) are offered only for custom
                    // entries.
                    if (customMode) {
                        view.setOnLongClickListener(SubscribeEditorActivity.this);
                    }
                    return view;
                }

                private void onSwitchChanged(SwitchCompat switchCompat, CompoundButton buttonView, boolean isChecked) {
                    int position = (int) switchCompat.getTag();
                    onUsableChanged(position, isChecked);
                }
            };
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; the two dialog finish buttons carry their dialog in their tag.
        switch (view.getId()) {
            case R.id.actionbar_refresh:
                if (!customMode) {
                    confirmRestore();
                } else {
                    showAddDialog();
                }
                break;
            case R.id.item_subscribe_parent:
                showEditDialog(view);
                break;
            case R.id.dialog_subscribe_editor_finish:
                customEditFinishEvent(view);
                break;
            case R.id.dialog_subscribe_editor_add_finish:
                addItemViewFinishEvent(view);
                break;
            case R.id.back:
                finish();
                break;
        }
    }

    /**
     * Writes the switch state into the item's JSON under "usable", then persists it through
     * saveItem. Outside custom mode, turning an entry off makes saveItem store it as a custom
     * entry.
     */
    public void onUsableChanged(int index, boolean isUsable) {
        SubscribeItem item = items.get(index);
        try {
            item.getJson().putOpt("usable", isUsable);
            saveItem(item, isUsable);
            if (!isUsable && !customMode) {
                Toast.makeText(this, "已存为自定义数据！", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation before restoreFromCode overwrites this category's custom data.
     */
    public void confirmRestore() {
        AlertDialog confirmDialog = new AlertDialog.Builder(this).create();
        confirmDialog.setMessage("您将还原订阅的数据，编辑过的内容将被清空！");
        confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, "继续", (dialog, which) -> onRestoreConfirmed(dialog, which));
        confirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", (dialog, which) -> {
        });
        confirmDialog.show();
        confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor((Integer) ThemeColors.themes[themeIndex][1]);
        confirmDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor((Integer) ThemeColors.themes[themeIndex][2]);
    }

    private void onRestoreConfirmed(DialogInterface dialogInterface, int i) {
        try {
            restoreFromCode();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Toast.makeText(SubscribeEditorActivity.this, "已还原", Toast.LENGTH_SHORT).show();
    }

    /**
     * Rebuilds this category's custom entries against the source JSON. Array categories store
     * SubscribeJson.subtractByKey of the source array and the current custom array; object
     * categories pass both objects to SubscribeJson.removeKeysFrom and store the custom object. It
     * then saves and reparses the list.
     */
    public void restoreFromCode() throws JSONException {
        JSONObject jsonObject = getObjectData();
        JSONArray jsonArray = getArrayData();
        String key = getNameKey();
        JSONObject originObject = null;
        JSONArray originArray = null;
        switch (category) {
            case "analysisApi":
            case "sniffUrlSkip":
            case "searchManager":
                originObject = new JSONObject(sourceCode);
                break;
            case "fastVideoList":
            case "televisionList":
            case "searchConfig":
                originArray = new JSONArray(sourceCode);
                break;
        }
        // getNameKey is non-null only for the array categories, so it picks between the two
        // storage shapes.
        if (key != null) {
            customJson.putOpt(category, SubscribeJson.subtractByKey(key, originArray, jsonArray));
        } else {
            SubscribeJson.removeKeysFrom(originObject, jsonObject);
            customJson.putOpt(category, jsonObject);
        }
        SharedPreferences.Editor editor = subscribePrefs.edit();
        editor.putString("customData", customJson.toString());
        editor.apply();
        refreshList();
    }

    /**
     * Reparses the rows: custom mode reads this category's stored custom JSON text, other modes
     * the intent's source text. If the category is missing from the custom data, getString throws;
     * the error is only logged and the list stays as it was.
     */
    public void refreshList() {
        try {
            List<SubscribeItem> subscribeItems;
            if (customMode) {
                subscribeItems = parseItems(category, customJson.getString(category));
            } else {
                subscribeItems = parseItems(category, sourceCode);
            }
            items = subscribeItems;
            refreshAdapter();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces this category's custom entries with an empty array or object, matching its shape,
     * then saves and reparses.
     */
    public void clearCustomData() {
        try {
            if (getNameKey() != null) {
                customJson.putOpt(category, new JSONArray());
            } else {
                customJson.putOpt(category, new JSONObject());
            }
            SharedPreferences.Editor editor = subscribePrefs.edit();
            editor.putString("customData", customJson.toString());
            editor.apply();
            refreshList();
            Toast.makeText(this, "已清空！", Toast.LENGTH_SHORT).show();
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    /**
     * Opens a dialog with the row's JSON pretty-printed for editing. Its root view carries the
     * item and the text view carries the original text, so customEditFinishEvent can tell whether
     * anything changed.
     */
    public void showEditDialog(View selectedItemView) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("编辑数据");
        dialog.setCanceledOnTouchOutside(false);
        SubscribeItem item = (SubscribeItem) selectedItemView.getTag();
        View dialogEditView = getLayoutInflater().inflate(R.layout.dialog_subscribe_editor, null);
        dialogEditView.setTag(item);
        // fastjson parses into a LinkedHashMap to keep the entry's key order, then prints it
        // indented with null values kept.
        String jsonText = JSON.toJSONString(JSON.parseObject(item.getJson().toString(), new TypeReference<LinkedHashMap<String, Object>>() {
        }), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
        TextView codeView = dialogEditView.findViewById(R.id.dialog_subscribe_editor_text);
        codeView.setTag(jsonText);
        codeView.setText(jsonText);
        Button finishButton = dialogEditView.findViewById(R.id.dialog_subscribe_editor_finish);
        finishButton.setTextColor((Integer) ThemeColors.themes[themeIndex][1]);
        finishButton.setTag(dialog);
        finishButton.setOnClickListener(this);
        Button cancelButton = dialogEditView.findViewById(R.id.dialog_subscribe_editor_censer);
        cancelButton.setTextColor((Integer) ThemeColors.themes[themeIndex][2]);
        cancelButton.setTag(dialog);
        cancelButton.setOnClickListener(view -> ((AlertDialog) view.getTag()).cancel());
        dialog.setView(dialogEditView);
        dialog.show();
    }

    /**
     * Opens a dialog prefilled with the asset template "init/<category>Item.json";
     * addItemViewFinishEvent reads the name and the JSON from it.
     */
    public void showAddDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("添加子项目");
        dialog.setCanceledOnTouchOutside(false);
        View dialogEditView = getLayoutInflater().inflate(R.layout.dialog_subscribe_editor_add, null);
        String jsonText = AssetTextReader.readText(this, "init/" + category + "Item.json");
        TextView codeView = dialogEditView.findViewById(R.id.dialog_subscribe_editor_add_text);
        codeView.setTag(jsonText);
        codeView.setText(jsonText);
        Button finishButton = dialogEditView.findViewById(R.id.dialog_subscribe_editor_add_finish);
        finishButton.setTextColor((Integer) ThemeColors.themes[themeIndex][1]);
        finishButton.setTag(dialog);
        finishButton.setOnClickListener(this);
        Button cancelButton = dialogEditView.findViewById(R.id.dialog_subscribe_editor_add_censer);
        cancelButton.setTextColor((Integer) ThemeColors.themes[themeIndex][2]);
        cancelButton.setTag(dialog);
        cancelButton.setOnClickListener(view -> ((AlertDialog) view.getTag()).cancel());
        dialog.setView(dialogEditView);
        dialog.show();
    }

    /**
     * Removes the long-pressed item from this category's custom entries, saves and reparses. For
     * arrays, every entry whose name field equals the item's name is dropped, so duplicates go
     * together. An entry without that field throws and nothing is saved. The toast still shows
     * after such a JSON error.
     */
    public void deleteItem() {
        try {
            JSONObject jsonObject = getObjectData();
            JSONArray jsonArray = getArrayData();
            String key = getNameKey();
            if (jsonArray != null) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    if (!json.getString(key).equals(selectedItem.getName())) {
                        array.put(json);
                    }
                }
                customJson.putOpt(category, array);
            }
            if (jsonObject != null) {
                String name = selectedItem.getName();
                if (jsonObject.has(name)) {
                    jsonObject.remove(name);
                }
                customJson.putOpt(category, jsonObject);
            }
            SharedPreferences.Editor editor = subscribePrefs.edit();
            editor.putString("customData", customJson.toString());
            editor.apply();
            refreshList();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Toast.makeText(this, "已删除！", Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies the selected item's JSON to the clipboard, pretty-printed in key order like the edit
     * dialog.
     */
    public void copyCustomContent() {
        String content = JSON.toJSONString(JSON.parseObject(selectedItem.getJson().toString(), new TypeReference<LinkedHashMap<String, Object>>() {
        }), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(ClipData.newPlainText("复制自定义内容", content));
        Toast.makeText(this, "已复制！", Toast.LENGTH_SHORT).show();
    }

    /**
     * Merges one item into this category's custom entries and saves. In custom mode a same-named
     * entry is replaced in place. Outside custom mode the custom data holds only overrides: arrays
     * drop a same-named entry and append the item back only when it is off; objects remove the key
     * when the item is on and store it otherwise. Example: custom array [B] and source item A
     * switched off gives [B, A]; switching A on again gives [B].
     */
    public void saveItem(SubscribeItem item, boolean isUsable) throws JSONException {
        JSONObject jsonObject = getObjectData();
        JSONArray jsonArray = getArrayData();
        String key = getNameKey();
        if (jsonArray != null) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                // getString throws if a stored entry lacks the name field, which aborts the whole
                // save.
                if (json.getString(key).equals(item.getName())) {
                    if (!customMode) {
                        continue;
                    }
                    json = item.getJson();
                }
                array.put(json);
            }
            // Outside custom mode, isUsable false covers both switching off and saving an edited
            // entry, so both end up stored as overrides.
            if (!customMode && !isUsable) {
                array.put(item.getJson());
            }
            customJson.putOpt(category, array);
        }
        if (jsonObject != null) {
            if (!customMode && isUsable) {
                jsonObject.remove(item.getName());
            } else {
                jsonObject.putOpt(item.getName(), item.getJson());
            }
            customJson.putOpt(category, jsonObject);
        }
        SharedPreferences.Editor editor = subscribePrefs.edit();
        editor.putString("customData", customJson.toString());
        editor.apply();
    }

    /**
     * For array categories, returns this category's custom array, or a new empty one if none is
     * stored; for any other category, returns null. A stored array is the one held in customJson,
     * so changes to it change customJson too.
     */
    public JSONArray getArrayData() throws JSONException {
        switch (category) {
            case "searchConfig":
            case "fastVideoList":
            case "televisionList":
                if (customJson.has(category)) {
                    return customJson.getJSONArray(category);
                }
                return new JSONArray();
        }
        return null;
    }

    /**
     * Object-category counterpart of getArrayData, with the same empty default and null for other
     * categories.
     */
    public JSONObject getObjectData() throws JSONException {
        switch (category) {
            case "sniffUrlSkip":
            case "analysisApi":
            case "searchManager":
                if (customJson.has(category)) {
                    return customJson.getJSONObject(category);
                }
                return new JSONObject();
        }
        return null;
    }

    /**
     * Name field used in array entries, or null for other categories; callers take null to mean
     * the object branch.
     */
    public String getNameKey() {
        switch (category) {
            case "searchConfig":
                return StringDecoder.decode("MAAADwoCbjEfCg==");
            case "fastVideoList":
                return StringDecoder.decode("NRkgCA4A");
            case "televisionList":
                return StringDecoder.decode("JxkgCA4A");
        }
        return null;
    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.item_subscribe_parent:
                customItemViewOnLongClick(view);
                return true;
        }
        return false;
    }

    /**
     * Stores the pressed row's item so the menu actions can use it, then shows the menu.
     */
    public void customItemViewOnLongClick(View view) {
        selectedItem = (SubscribeItem) view.getTag();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择：");
        builder.setItems(menuItems, (dialog, which) -> onItemMenuClick(view, dialog, which));
        builder.create().show();
    }

    private void onItemMenuClick(View view, DialogInterface dialogInterface, int which) {
        switch (which) {
            case 0:
                deleteItem();
                break;
            case 1:
                // Copies the text shown in the row, which is the parsed name.
                String copyName = ((TextView) view.findViewById(R.id.item_subscribe_edit_name)).getText().toString();
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(ClipData.newPlainText("复制标题", copyName));
                Toast.makeText(this, "已复制！", Toast.LENGTH_LONG).show();
                break;
            case 2:
                copyCustomContent();
                break;
            case 3:
                clearCustomData();
                break;
        }
    }

    /**
     * Saves an entry from the edit dialog. The finish button's grandparent is taken as the
     * dialog's root view holding the item. Unchanged text just closes the dialog. Invalid JSON
     * shows a toast and keeps the dialog open so the text can be fixed.
     */
    public void customEditFinishEvent(View finishButton) {
        ViewGroup itemView = (ViewGroup) finishButton.getParent().getParent();
        SubscribeItem item = (SubscribeItem) itemView.getTag();
        TextView textView = itemView.findViewById(R.id.dialog_subscribe_editor_text);
        String editedText = textView.getText().toString();
        String originText = (String) textView.getTag();
        AlertDialog dialog = (AlertDialog) finishButton.getTag();
        if (editedText.equals(originText)) {
            Toast.makeText(this, "未修改！", Toast.LENGTH_SHORT).show();
            dialog.cancel();
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(editedText);
            item.setJson(jsonObject);
            // Passing false stores the edited entry as a custom entry in either mode (see
            // saveItem).
            saveItem(item, false);
            Toast.makeText(this, "已存为自定义数据！", Toast.LENGTH_SHORT).show();
            dialog.cancel();
            refreshList();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "格式异常，请检查！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds a new entry from the add dialog. Text equal to the template is refused, and the dialog
     * stays open.
     */
    public void addItemViewFinishEvent(View finishButton) {
        AlertDialog dialog = (AlertDialog) finishButton.getTag();
        ViewGroup itemView = (ViewGroup) finishButton.getParent().getParent();
        String editedText = ((TextView) itemView.findViewById(R.id.dialog_subscribe_editor_add_text)).getText().toString();
        if (editedText.equals(AssetTextReader.readText(this, "init/" + category + "Item.json"))) {
            Toast.makeText(this, "内容未修改！", Toast.LENGTH_SHORT).show();
            return;
        }
        // Without multiline mode, ^ matches only at the start of the text, so only a first line
        // starting with # is cleared; for example "#hint\n{...}" becomes "\n{...}" before parsing.
        String text = Pattern.compile("^#.*").matcher(editedText).replaceAll("");
        try {
            JSONObject jsonObject = new JSONObject(text);
            JSONObject objectData = getObjectData();
            JSONArray arrayData = getArrayData();
            String nameKey = getNameKey();
            String editedName = ((TextView) itemView.findViewById(R.id.dialog_subscribe_editor_add_name)).getText().toString();
            // A blank name field is accepted only for array categories whose JSON already has a
            // non-empty name field.
            boolean isNameEmpty = TextUtils.isEmpty(editedName) || editedName.matches("\\s*");
            if (isNameEmpty && (nameKey == null || TextUtils.isEmpty(jsonObject.optString(nameKey, "")))) {
                Toast.makeText(this, "请输入名称！", Toast.LENGTH_SHORT).show();
                return;
            }
            // A name field already in the JSON wins over the typed name; the typed name is filled
            // in only when the field is absent.
            if (nameKey != null) jsonObject.putOpt(nameKey, jsonObject.optString(nameKey, editedName));
            // Object categories store the entry under the typed name, so an existing entry with
            // that name is replaced.
            if (nameKey != null) arrayData.put(jsonObject);
            else objectData.putOpt(editedName, jsonObject);
            // The data getters may return new empty containers when the category is not stored
            // yet, so putOpt is what attaches them to customJson.
            customJson.putOpt(category, nameKey != null ? arrayData : objectData);
            SharedPreferences.Editor editor = subscribePrefs.edit();
            editor.putString("customData", customJson.toString());
            editor.apply();
            refreshList();
            Toast.makeText(this, "已添加！", Toast.LENGTH_SHORT).show();
            dialog.cancel();
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            Toast.makeText(this, "Json格式异常！", Toast.LENGTH_SHORT).show();
        }
    }

}
