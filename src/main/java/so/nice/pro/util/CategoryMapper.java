package so.nice.pro.util;

/**
 * The category of a video page, from the category word in its address (the words of the list tabs
 * that HomeFragment opens): teleplay 剧集, film 电影, cartoon 动漫, tvshow 综艺; "" when none is there.
 */
public class CategoryMapper {
    private static final String[][] CATEGORIES = {
            {"teleplay", "剧集"},
            {"film", "电影"},
            {"cartoon", "动漫"},
            {"tvshow", "综艺"},
    };

    public static String toCategory(String url) {
        if (url != null) {
            // The first word found wins, in table order. It may sit anywhere in the address, even
            // inside a longer word.
            for (String[] category : CATEGORIES) {
                if (url.contains(category[0])) return category[1];
            }
        }
        return "";
    }
}
