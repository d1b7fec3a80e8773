package so.nice.pro.Widget.api;

import so.nice.pro.Widget.match.VideoTask;

public class Kunyu77Item extends VideoTask {
    private String status3;
	private String url;

	public Kunyu77Item(String matchTitle, String genre, String type, String releaseYear, String score,
                       String name, String picture, String desc, String year, String url) {
		super(matchTitle, genre, type, releaseYear, score, name, picture, desc, year);
		this.url = url;
	}

	@Override
    public String getMatchKey() {
        return status3;
    }

    @Override
    public void setMatchKey(String status) {
        this.status3 = status;
    }

    public String getUrl() {
        return url;
    }
}
