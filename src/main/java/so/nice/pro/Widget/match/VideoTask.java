/*
 * Holds one candidate's inputs in final fields plus three mutable results: status, score and
 * matchKey. The constructor takes altTitle before title, so swapping those arguments changes which
 * name TitleMatcher treats as altTitle in its one-sided episode checks. TitleMatcher never reads
 * poster, description or matchKey; they are stored and returned as given. Because the class is
 * abstract, instances come from subclasses.
 */
package so.nice.pro.Widget.match;

/**
 * One search candidate: title and altTitle are the two names being compared, and the remaining
 * fields feed the exclusion, type and year checks. Status and score are filled in by
 * TitleMatcher.
 */
public abstract class VideoTask {
    private final String genre;
    private final String year;
    private final String title;
    private final String poster;
    private final String description;
    private final String altTitle;
    private final String searchYear;
    private final String type;
    private final String excluded;
    private MatchStatus status;
    /**
     * The score is a boxed Double that stays null until TitleMatcher scores the task. Unboxing
     * getScore before that throws a NullPointerException.
     */
    private Double score;
    private String matchKey;

    public VideoTask(String type, String genre, String searchYear, String year, String altTitle, String title, String poster, String description, String excluded) {
        this.type = type;
        this.genre = genre;
        this.searchYear = searchYear;
        this.year = year;
        this.altTitle = altTitle;
        this.title = title;
        this.poster = poster;
        this.description = description;
        this.excluded = excluded;
    }

    public String getTitle() {
        return title;
    }

    public String getPoster() {
        return poster;
    }

    public String getDescription() {
        return description;
    }

    public String getGenre() {
        return genre;
    }

    public String getYear() {
        return year;
    }

    public MatchStatus getStatus() {
        return status;
    }

    public void setStatus(MatchStatus status) {
        this.status = status;
    }

    public String getExcluded() {
        return excluded;
    }

    public String getMatchKey() {
        return matchKey;
    }

    public void setMatchKey(String matchKey) {
        this.matchKey = matchKey;
    }

    public Double getScore() {
        return score;
    }

    public void setScore(Double score) {
        this.score = score;
    }

    public String getAltTitle() {
        return altTitle;
    }

    public String getType() {
        return type;
    }

    public String getSearchYear() {
        return searchYear;
    }

}
