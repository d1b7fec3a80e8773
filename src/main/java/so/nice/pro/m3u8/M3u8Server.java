package so.nice.pro.m3u8;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;

import android.text.TextUtils;

import so.nice.pro.StringDecoder;
import so.nice.pro.download.server.HttpServer;

public class M3u8Server extends HttpServer {

	private File cacheDir;
	private M3u8Cacher cacher;
	private String sourceUrl;

	private final static String LOG_TAG = "M3U8Server";

	private HttpServer.Response serveFile(HttpServer.Request request,
										  File file, String mimeType) {
		try {
			InputStream inputStream = new FileInputStream(file);
			// available() on a freshly opened file gives its unread byte count, which is used as
			// the response length; open or read failures fall through to a 404.
			return HttpServer.newStreamResponse(Response.Status.OK, mimeType, inputStream,
					inputStream.available());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return notFound(request);
	}

	public Response serveUncached(Request request,File file){
		if (file.getAbsolutePath().endsWith(".m3u8")) {
			StringDecoder.decode("");
			try {
				String realUri=cacher.getRealM3u8Url(sourceUrl);
				String m3u8Code = cacher.getM3u8Code(realUri);

				cacher.saveKey();

				String localM3u8 = m3u8Code.replaceAll("http(s)?://(.*/)*", "").replaceAll("(/.*)*/", "");

				return HttpServer.newTextResponse(Response.Status.OK, "application/vnd.apple.mpegurl", localM3u8);

			} catch (NullPointerException | FileNotFoundException | UnknownHostException e) {
				e.printStackTrace();
				return notFound(request);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else if (file.getAbsolutePath().endsWith(".ts")) {

			StringDecoder.decode("");
			String segmentName=file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/")+1);

			// A segment already being downloaded is waited on by polling, with no timeout, until
			// the cacher reports it done.
			if (cacher.isDownloading(segmentName)){

				StringDecoder.decode("");

				while (cacher.isDownloading(segmentName)){
				}

				if (file.exists()) {
					return serveFile(request, file, StringDecoder.decode(""));
				}
			}
			else {

				// Otherwise the cacher is told to move its download position to this segment, and
				// the request polls isReady before checking the file.
				cacher.seekToSegment(segmentName,false);

				while (!cacher.isReady()){
				}

				if (file.exists()){
					String intentionSuccess= StringDecoder.decode("")+segmentName+" is success";
					return serveFile(request, file, StringDecoder.decode(""));
				}
			}
		}

		return notFound(request);
	}


	public M3u8Server(String sourceUrl,File cacheDir,M3u8Cacher cacher) {
		super("127.0.0.1", 5555);
		this.sourceUrl=sourceUrl;
		this.cacheDir=cacheDir;
		this.cacher=cacher;

        StringDecoder.decode("");
        StringDecoder.decode("");

	}

	public String getLocalUrl(){
		StringDecoder.decode("");
		// The cache directory's absolute path becomes the URL path, which serve maps straight back
		// to a file.
		return "http://0.0.0.0:5555"+ cacheDir.getAbsolutePath()+"/local.m3u8";
	}

	public Response notFound(Request request){
		String text="404 "+TextUtils.htmlEncode(String.valueOf(request.getUri()))+" not find";
		return HttpServer.newTextResponse(Response.Status.NOT_FOUND, "text/html", "<!DOCTYPE html><html><body>"+text+"</body></html>\n");
	}


	private boolean isInCacheDir(File file) {
		try {
			String base = cacheDir.getCanonicalPath();
			String path = file.getCanonicalPath();
			// Appending the separator stops a sibling such as "/cache2" from matching the base
			// "/cache".
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public HttpServer.Response serve(Request request) {
		// 只允许访问缓存目录内的文件
		String uri = request.getUri();
		// URIs containing ".." or resolving outside the cache directory get a 404.
		if (uri != null && !uri.contains("..") && isInCacheDir(new File(uri))) {
			File file;

			file = new File(request.getUri());
			if (!file.exists())
			{
				StringDecoder.decode("");
				return serveUncached(request,file);
			}

			StringDecoder.decode("");

			if (request.getUri().endsWith(".ts")) {
				// A ".son" companion file means the segment is still being written, so the request
				// polls until it disappears.
				File writeFile = new File(file.getAbsolutePath() + ".son");
				if (writeFile.exists()) {
					//如果正在写，等待
					while (writeFile.exists()) {
					}
				}
				return serveFile(request, file, "video/mp2t");
			} else if (request.getUri().endsWith(".key")) {
				return serveFile(request, file, "application/octet-stream");
			} else if (request.getUri().endsWith(".m3u8")) {
				return serveFile(request, file, "application/vnd.apple.mpegurl");
			}
		}
		return notFound(request);
	}
}
