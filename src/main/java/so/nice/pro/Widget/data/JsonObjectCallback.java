/*
 * Result callback type whose success value is a JSON object.
 */
package so.nice.pro.Widget.data;

import org.json.JSONObject;

public interface JsonObjectCallback extends ResultCallback<JSONObject> {
}
