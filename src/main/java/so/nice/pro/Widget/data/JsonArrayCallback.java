/*
 * Result callback type whose success value is a JSON array.
 */
package so.nice.pro.Widget.data;

import org.json.JSONArray;

public interface JsonArrayCallback extends ResultCallback<JSONArray> {
}
