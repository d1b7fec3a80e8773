package so.nice.pro.Widget.api;

import so.nice.pro.Widget.match.VideoTask;

public class Kunyu77Item extends VideoTask {
    private String matchKey;
	private String url;

	public Kunyu77Item(String type, String genre, String searchYear, String year, String altTitle, String title, String poster, String description, String excluded, String url) {
		super(type, genre, searchYear, year, altTitle, title, poster, description, excluded);
		this.url = url;
	}

	@Override
    public String getMatchKey() {
        return matchKey;
    }

    @Override
    public void setMatchKey(String matchKey) {
        this.matchKey = matchKey;
    }

    public String getUrl() {
        return url;
    }
}
