package so.nice.pro.download;

import so.nice.pro.StringDecoder;
import so.nice.pro.download.server.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

/**
 *  本地 http 代理，把请求转发到原地址
 */
public class UrlProxy extends HttpServer {
    private static final String TAG = "UrlProxy";
    private String url, baseUrl;
    private String proxyHost;
    private int proxyPort;

    public UrlProxy(String url, String host, int port) {
        super("127.0.0.1", 5555);
        this.url = url;
        this.proxyHost = host;
        this.proxyPort = port;

        StringDecoder.decode("Bh0COREKWCk=");


        int start = url.indexOf("://");
        int end = url.indexOf("/", start + 3);
        baseUrl = url.substring(0, end);
        StringDecoder.decode("Bh0COREKWCk=");
    }

    /**
     * Resolves the path against baseUrl and follows 301/302 by calling itself with the Location
     * header. Any other reply is returned as 200 with its body and length (-1 if unknown).
     */
    public Response fetch(String urlString) {
        try {
            URL url = new URL(new URL(baseUrl), urlString);
            HttpURLConnection conn = null;
            if (proxyHost == null || proxyHost.equals("")) {
                conn = (HttpURLConnection) url.openConnection();
            } else {
                InetSocketAddress addr = new InetSocketAddress(proxyHost, proxyPort);
                Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);
                conn = (HttpURLConnection) url.openConnection(proxy);
            }
            if (conn != null) {
                if (conn.getResponseCode() == 301 || conn.getResponseCode() == 302) {
                    return fetch(conn.getHeaderField("Location"));
                }
                return newStreamResponse(Response.Status.OK,
                        conn.getContentType(),
                        conn.getInputStream(),
                        conn.getContentLength());
            }
            return null;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This is reached only after an exception. The local url is out of scope here, so the page
        // names the original URL field.
        return notFound(url);
    }

    public Response notFound(String url) {
        String content = "404 " + url + " not find";
        return newTextResponse(Response.Status.NOT_FOUND,
                "text/html",
                "<!DOCTYPE html><html><body>" + content + "</body></html>\n");
    }

    @Override
    public Response serve(Request session) {
        return fetch(session.getUri());
    }

    public String getLocalUrl() {
        return "http://127.0.0.1:5555" + url.substring(baseUrl.length());
    }
}
