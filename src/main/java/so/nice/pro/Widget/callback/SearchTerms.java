package so.nice.pro.Widget.callback;

/**
 * Immutable holder for what one site is searched with: the title, its type and year, and the word
 * sent to the site.
 */
public class SearchTerms {
    private final String title;
    private final String type;
    private final String year;
    /**
     * Kept apart from title, so the word sent to the site can differ from the title being searched
     * for.
     */
    private final String searchWord;

    public SearchTerms(String title, String type, String year,String searchWord) {
        this.title = title;
        this.type = type;
        this.year = year;
        this.searchWord = searchWord;
    }

    public String getSearchWord() {
        return searchWord;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getYear() {
        return year;
    }
}
