/*
 * Combines and filters subscription JSON that is grouped under six unit keys. Three units
 * (searchConfig, televisionList, fastVideoList) hold arrays of objects matched by an identifying
 * property, and the rest hold objects keyed by entry name. mergeUnits removes from new data what
 * older data already has, mergeObjects joins two objects unit by unit, pickUnits keeps whitelisted
 * units, and the filter methods drop entries whose "usable" flag is false. No state is shared, but
 * removeKeysFrom, append and appendMissing change an argument and return that same instance.
 */
package so.nice.pro.Widget.data.repo;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.nice.pro.StringDecoder;

public class SubscribeJson {
    static {
        StringDecoder.decode("HlklQlBQeWJGWR9dV1w5Jm9lPgYfWSJbWlBQKTNaIw4ZXFcIaWdFFh5aD186UFAxR1oJPBhc");
    }

    private static final String[] unitKeys = {
            "searchConfig",
            "analysisApi",
            "searchManager",
            "sniffUrlSkip",
            "televisionList",
            "fastVideoList"};

    /**
     * Starts from a copy of newObject made by a toString round trip, so keys outside the six
     * units, and known units absent from oldObject, pass through whole. A unit found in both is
     * cut down to the entries old lacks: array units are compared by a property name produced by
     * StringDecoder.decode, and object units lose every key old has. That object case edits the
     * nested object inside newObject itself, not the copy. Example: old searchConfig with ids a,b
     * and new with a,c leaves only c.
     */
    public static JSONObject mergeUnits(JSONObject oldObject, JSONObject newObject) throws JSONException {
        JSONObject result = new JSONObject(newObject.toString());
        Iterator<String> keys = newObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (isKnownKey(key)) {
                if (oldObject.has(key)) {
                    if (key.equals("searchConfig")) {
                        String property = StringDecoder.decode("MAAADwoCbjEfCg==");
                        result.put(key, SubscribeJson.subtractByKey(property, oldObject.getJSONArray(key), newObject.getJSONArray(key)));
                    } else if (key.equals("televisionList")) {
                        String property = StringDecoder.decode("JxkgCA4A");
                        result.put(key, SubscribeJson.subtractByKey(property, oldObject.getJSONArray(key), newObject.getJSONArray(key)));

                    } else if (key.equals("fastVideoList")) {
                        String property = StringDecoder.decode("NRkgCA4A");
                        result.put(key, SubscribeJson.subtractByKey(property, oldObject.getJSONArray(key), newObject.getJSONArray(key)));

                    } else {
                        JSONObject oldTemp = oldObject.getJSONObject(key);
                        JSONObject newTemp = newObject.getJSONObject(key);
                        newTemp = SubscribeJson.removeKeysFrom(oldTemp, newTemp);
                        result.put(key, newTemp);
                    }
                }
            }
        }
        return result;
    }

    //按照指定属性去除重复添加项
    public static JSONArray subtractByKey(String key, JSONArray oldArray, JSONArray newArray) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < newArray.length(); i++) {
            JSONObject newTemp = newArray.getJSONObject(i);
            String value = newTemp.getString(key);
            boolean found = false;
            for (int j = 0; j < oldArray.length(); j++) {
                if (value.equals(oldArray.getJSONObject(j).getString(key))) {
                    found = true;
                }
            }
            if (!found) {
                result.put(newTemp);
            }
        }
        return result;
    }

    //去除newObj中与oldObj相同的部分（项）
    public static JSONObject removeKeysFrom(JSONObject oldObj, JSONObject newObj) {
        Iterator<String> keys = oldObj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (newObj.has(key)) {
                newObj.remove(key);
            }
        }
        return newObj;
    }

    /**
     * Exact, case-sensitive match against the same six names as unitKeys.
     */
    public static boolean isKnownKey(String key) {
        return key.equals("searchConfig") ||
                key.equals("searchManager") ||
                key.equals("analysisApi") ||
                key.equals("sniffUrlSkip") ||
                key.equals("televisionList") ||
                key.equals("fastVideoList");
    }

    /**
     * Joins two arrays by the key property, and source entries win. Ids are collected from source
     * before any element is added, so two target elements with the same new id are both appended.
     * If source is empty, target itself is returned. Otherwise source is changed and returned.
     * Example: source ids [a,b] with target [b,c] gives [a,b,c].
     */
    public static JSONArray append(String key, JSONArray source, JSONArray target) throws JSONException {
        if (source.length() == 0)
            return target;
        List<String> stringList = new LinkedList<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject jsonObject = source.getJSONObject(i);
            String id = jsonObject.getString(key);
            stringList.add(id);
        }
        for (int i = 0; i < target.length(); i++) {
            JSONObject jsonObject = target.getJSONObject(i);
            String id = jsonObject.getString(key);
            if (!stringList.contains(id))
                source.put(jsonObject);
        }
        return source;
    }

    /**
     * Copies into source only the keys it lacks, so values already in source win. An empty source
     * returns the target instance itself.
     */
    public static JSONObject appendMissing(JSONObject source, JSONObject target) throws JSONException {
        if (source.length() == 0) return target;
        Iterator<String> iterator = target.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (source.has(key)) continue;
            source.put(key, target.get(key));
        }
        return source;
    }

    /**
     * When oldObj has entries, the result is built only from unitKeys, so any other key is
     * dropped. An empty oldObj returns newObj whole, including unknown keys. For each unit, old
     * entries come first and win on conflicts, and a unit present on one side only is taken as it
     * is. append and appendMissing change oldObj's nested values.
     */
    public static JSONObject mergeObjects(JSONObject oldObj, JSONObject newObj) throws JSONException {
        if (oldObj.length() == 0)
            return newObj;
        JSONObject result = new JSONObject();
        for (String key : unitKeys) {
            String idKey = null;
            Object value;
            if (key.equals("searchConfig")) {
                idKey = StringDecoder.decode("MAAADwoCbjEfCg==");
            } else if (key.equals("televisionList")) {
                idKey = StringDecoder.decode("JxkgCA4A");
            } else if (key.equals("fastVideoList")) {
                idKey = StringDecoder.decode("NRkgCA4A");
            }
            if (oldObj.has(key) && newObj.has(key)) {
                value = idKey != null ?
                        SubscribeJson.append(idKey, oldObj.getJSONArray(key), newObj.getJSONArray(key)) :
                        SubscribeJson.appendMissing(oldObj.getJSONObject(key), newObj.getJSONObject(key));
            } else if (oldObj.has(key))
                value = oldObj.get(key);
            else if (newObj.has(key))
                value = newObj.get(key);
            else continue;
            result.put(key, value);
        }
        return result;
    }


    /**
     * An element without a "usable" flag counts as usable. Each element must be a JSONObject.
     */
    public static JSONArray filterUsable(JSONArray source) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.getJSONObject(i);
            if (item.optBoolean("usable", true))
                result.put(item);
        }
        return result;
    }

    /**
     * Drops every unknown key, then filters array units element by element and object units value
     * by value.
     */
    public static JSONObject filterUsableGroups(JSONObject jsonObject) throws JSONException {
        JSONObject result = new JSONObject();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (!isKnownKey(key)) continue;
            result.put(key, key.equals("searchConfig") || key.equals("televisionList") || key.equals("fastVideoList") ?
                    filterUsable(jsonObject.getJSONArray(key)) : filterUsableItems(jsonObject.getJSONObject(key)));
        }
        return result;
    }


    /**
     * Each value must itself be a JSONObject, or getJSONObject throws.
     */
    public static JSONObject filterUsableItems(JSONObject jsonObject) throws JSONException {
        JSONObject result = new JSONObject();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONObject item = jsonObject.getJSONObject(key);
            if (item.optBoolean("usable", true))
                result.putOpt(key, item);
        }
        return result;
    }

    /**
     * Whitelisted names that source lacks are ignored, and the result follows source's key order.
     * A whitelisted value must match its unit type (array for the three list units, object for any
     * other name), or a JSONException stops the pick.
     */
    public static JSONObject pickUnits(JSONObject source, JSONArray whiteList) throws JSONException {
        List<String> whiteStrings = new LinkedList<>();
        for (int i = 0; i < whiteList.length(); i++) {
            String unitName = whiteList.getString(i);
            whiteStrings.add(unitName);
        }
        JSONObject result = new JSONObject();
        Iterator<String> iterator = source.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (whiteStrings.contains(key)) {
                Object object = !key.equals("searchConfig") && !key.equals("televisionList") && !key.equals("fastVideoList") ?
                        source.getJSONObject(key) : source.getJSONArray(key);
                result.put(key, object);
            }
        }
        return result;
    }
}
