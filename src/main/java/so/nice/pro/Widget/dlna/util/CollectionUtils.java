/*
 * Treats a null collection and a collection of size zero alike as empty.
 */
package so.nice.pro.Widget.dlna.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection collection) {
        boolean empty = false;
        if (collection == null) {
            empty = true;
        } else if (collection.size() == 0) {
            empty = true;
        }
        return empty;
    }
}
