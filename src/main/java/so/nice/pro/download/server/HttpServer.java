/*
 * Narrows NanoHTTPD's session to a Request that exposes only the uri, so subclasses answer by path
 * through the abstract serve. Also offers helpers for fixed-length or chunked replies.
 */
package so.nice.pro.download.server;

import java.io.InputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * 本地 http 服务器（NanoHTTPD），子类按请求路径作答
 */
public abstract class HttpServer extends NanoHTTPD {

    public interface Request {
        String getUri();
    }

    public HttpServer(String host, int port) {
        super(host, port);
    }

    public abstract Response serve(Request request);

    @Override
    public Response serve(IHTTPSession session) {
        // The method reference makes the session itself act as the Request, calling its getUri
        // when asked.
        return serve(session::getUri);
    }

    /**
     * length 小于 0 时按 chunked 发送
     */
    public static Response newStreamResponse(Response.Status status, String mimeType, InputStream data, long length) {
        // E.g. a stream of unknown size passed as -1 is sent chunked; a length of 0 or more is
        // sent as fixed length with that size.
        if (length < 0) {
            return newChunkedResponse(status, mimeType, data);
        }
        return newFixedLengthResponse(status, mimeType, data, length);
    }

    public static Response newTextResponse(Response.Status status, String mimeType, String text) {
        return newFixedLengthResponse(status, mimeType, text);
    }
}
