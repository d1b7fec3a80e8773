package so.nice.pro.Widget.scrape;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import so.nice.pro.Widget.callback.SiteFetchThread;
import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;
import so.nice.pro.event.WebViewCodeGetter;

public class MengmianLogin extends SiteFetchThread {
    private Activity activity;

	public MengmianLogin(Activity activity) {
		super(activity);
        this.activity = activity;
	}

	@Override
	protected void fetch(WebCodeGetter sink) {
        new WebViewCodeGetter(activity, this, 0, "https://www.mengmiandaxia.com/", null, 0);
	}

	@Override
	protected void onFailure(WebCodeFailure e) {

	}

	@Override
	protected void onSuccess(WebCodeSuccess e) {
        String regex = "<input type=\"hidden\" name=\"_token\" value=\"(.*?)\">";
        Pattern pattern = Pattern.compile(regex);
        String content = e.getSource();
        Matcher m = pattern.matcher(content);
        if (m.find()) {
            String cookie = m.group(1);
            SharedPreferences sharedPreferences = activity.getSharedPreferences("sourceData", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("www.mengmiandaxia.com", cookie);
            editor.apply();
        }
	}
}
