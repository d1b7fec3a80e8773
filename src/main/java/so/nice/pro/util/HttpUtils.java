package so.nice.pro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.ResponseBody;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
  public static final MediaType jsonMediaType = MediaType.parse(
    "application/json; charset=utf-8");
  public static final String[] imageExtensions = new String[]{
    ".jpg", ".png", "jpeg", ".bmp", ".tiff", ".tga"
  };

  // Replaces "[name]" placeholders in value with the matching entries of the stored cookie string.
  public static String fillCookiePlaceholders(String cookie, String value){
    if(!TextUtils.isEmpty(cookie)) {
      String[] cookies = cookie.split(";");
      String result = value;
      Pattern pattern = Pattern.compile("\\[(.*?)\\]");
      Matcher matcher = pattern.matcher(value);
      while (matcher.find()) {
        String match = matcher.group();
        String name = matcher.group(1);
        for (String item : cookies) {
          if (item.matches("\\s?" + name + ".*"))
            result = result.replace(match, item);
        }
      }
      if (!result.equals(value))
        value = result;
    }
    return value;
  }

  public static Map<String,String> parseHeaders(Context context,String url,String headers){
    String baseUrl = getBaseUrl(url);
    SharedPreferences preferences = context.getSharedPreferences("cookies",Context.MODE_PRIVATE);
    String cookie = preferences.getString(baseUrl,"");
    Map<String, String> result = new LinkedHashMap<>();
    JSONObject object;
    try {
      object = new JSONObject(headers);
      Iterator<String> iterator = object.keys();
      while (iterator.hasNext()) {
        String key = iterator.next();
        String value = object.getString(key);
        if (key.toLowerCase().equals("cookie") && value.matches(".*\\[.*\\].*")) {
          value = fillCookiePlaceholders(cookie, value);
        }
        result.put(key, value);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return result;
  }

  public static boolean isImageUrl(String url) {
    if (url.contains("cctvpic.com"))
      return false;
    for (String ext : imageExtensions) {
      if (url.endsWith(ext))
        return true;
    }
    return false;
  }

  public static void saveCookies(Context context, String url) {
    String baseUrl = getBaseUrl(url);
    String cookies = com.just.agentweb.AgentWebConfig.getCookiesByUrl(baseUrl);
    SharedPreferences preferences = context.getSharedPreferences("cookies",Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(baseUrl,cookies);
    editor.apply();
  }

  public static void restoreCookies(Context context, String url) {
    String baseUrl = getBaseUrl(url);

    SharedPreferences preferences = context.getSharedPreferences("cookies",Context.MODE_PRIVATE);
    String cookie = preferences.getString(baseUrl,"");
    if(!TextUtils.isEmpty(cookie)) {
      String[] cookies = cookie.split(";");
      for (int i = 0; i < cookies.length; i++) {
        com.just.agentweb.AgentWebConfig.syncCookie(baseUrl, cookies[i]);
      }
    }
  }

  public static void syncCookies(String url,String cookieValue){
    String baseUrl = getBaseUrl(url);
    if(!TextUtils.isEmpty(cookieValue)) {
      String[] cookies = cookieValue.split(";");
      for (int i = 0; i < cookies.length; i++) {
        com.just.agentweb.AgentWebConfig.syncCookie(baseUrl, cookies[i]);
      }
    }
  }

  public static void addHeaders(Context context,String url,String headers, Request.Builder builder){
    String baseUrl = getBaseUrl(url);
    SharedPreferences preferences = context.getSharedPreferences("cookies",Context.MODE_PRIVATE);
    String cookie = preferences.getString(baseUrl,"");
    JSONObject object;
    try {
      object = new JSONObject(headers);
      Iterator<String> keys = object.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        String value = object.optString(key);
        if (key.toLowerCase().equals("cookie") && value.matches(".*\\[.*\\].*")) {
          value = fillCookiePlaceholders(cookie, value);
        }
        builder.addHeader(key, value);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public static void addFormFields(String fields,FormBody.Builder builder){
    JSONObject object;
    try {
      object = new JSONObject(fields);
      Iterator<String> keys = object.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        String value = object.optString(key);
        builder.add(key,value);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  // Returns the scheme and host part of the url, up to the first path slash.
  public static String getBaseUrl(String url) {
    int index = url.indexOf("/",url.indexOf("//") + 2);
    if(index == -1)
      index = url.length();
    return url.substring(0,index);
  }

  // The charset that the body's Content-Type names, utf-8 when it names none, for a WebView's response.
  public static String charsetOf(ResponseBody body) {
    return body.contentType() == null ? "utf-8" : body.contentType().charset(StandardCharsets.UTF_8).name();
  }
}
