package so.nice.pro.Widget.videotype;

import okhttp3.Response;

public class VideoTypeResult {
    private final String url;
    private final String type;
    private final Response response;//通过网络识别时保留的response，否则为null

    public VideoTypeResult(String url, String type, Response response) {
        this.url = url;
        this.type = type;
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }
}
