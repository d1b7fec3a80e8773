package so.nice.pro.Widget.videotype;

import i.f0;

public class VideoTypeResult {
    private final String url;
    private final String type;
    private final f0 response;//通过网络识别时保留的response，否则为null

    public VideoTypeResult(String url, String type, f0 response) {
        this.url = url;
        this.type = type;
        this.response = response;
    }

    public f0 getResponse() {
        return response;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }
}
