package so.nice.pro.Widget.api;

import android.widget.Toast;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.callback.SearchResult;
import so.nice.pro.Widget.callback.SiteFetchThread;
import so.nice.pro.Widget.callback.ValueListener;
import so.nice.pro.Widget.callback.VideoSearcher;
import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;

public class Tyun77Parse extends SiteFetchThread {
    static {
        StringDecoder.decode("");
    }
	private String url;
	private VideoSearcher host;
    private ValueListener callback;

	public Tyun77Parse(SearchResult s, String url, VideoSearcher host, ValueListener callback) {
		super(host.getContext());
		this.url = url;
		this.host = host;
        this.callback = callback;
	}
	
    private void reportError(Exception e) {
        callback.onError(e);
    }

    private void showToast(String message) {
        Toast.makeText(host.getContext() , message, Toast.LENGTH_SHORT).show();
    }
    
    @Override
    protected void fetch(WebCodeGetter sink) {
        String parseUrl = "http://parse.tyun77.cn/973jiexi/api/api.php?pltfrom=1100&url=" + url;
        Request.Builder builder = new Request.Builder();
        builder.url(parseUrl);
        Request request = builder.build();
        sink.fetchRequestInMode(request, WebCodeGetter.FetchMode.NET_RETURN);
    }

    @Override
    protected void onFailure(WebCodeFailure e) {
    	fail(new NullPointerException("kuyun77 null url"));
    }

    @Override
    protected void onSuccess(WebCodeSuccess e) {
        try {
        	JSONObject obj = new JSONObject(e.getSource());
            if (!obj.getString("code").equals("200")) {
                reportMessage(obj.getString("msg"));
                reportError(new Exception(obj.getString("msg")));
            } else {
                callback.onValue(obj.getString("url"), obj.getString("utype"));
            }
            cancelFetch();
        } catch (JSONException ex) {
        	ex.printStackTrace();
            fail(ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            fail(ex);
        }
    }

    public void fail(final Exception e) {
        host.getActivity().runOnUiThread(() -> reportError(e));
        cancelFetch();
    }

    public void reportMessage(final String message) {
        if (!message.equals("失败"))
        host.getActivity().runOnUiThread(() -> showToast(message));
    }
}
