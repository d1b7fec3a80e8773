/*
 * Extracts note content from a fetched response according to the host named in its URL, then turns
 * common HTML entities back into characters. parseContent checks three hosts in turn: for the
 * first it pulls a JSON object assigned in a script, for the second it takes the HTML of one
 * element, and for the third it reads the whole response as JSON. Each branch removes matches of a
 * pattern decoded by StringDecoder, trims the text and passes it through unescapeHtml. When no
 * branch returns, the raw response comes back unchanged.
 */
package so.nice.pro.Widget.data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import so.nice.pro.StringDecoder;

public class NoteParser {

    static {
        StringDecoder.decode("Il0FXFcIaWUCFiBaHhApUGw5HlkKCiA4DTNOZ0UW");
    }

    /**
     * 解析出云端存储的云笔记内容
     */
    public static String parseContent(String response, String url) {
        String content;
        if (url.contains("sharewh.chaoxing.com")) {
            // The greedy [\w\W]* lets the captured object span lines and nested braces, and it
            // runs up to the last "});" in the response.
            Pattern pattern = Pattern.compile("window.obj = (\\{[\\w\\W]*\\});", Pattern.MULTILINE);
            Matcher matcher = pattern.matcher(response);
            if (matcher.find()) {
                try {
                    JSONObject object = new JSONObject(matcher.group(1));
                    content = object.getJSONObject("noteDetail").getString("rtf_content");
                    return unescapeHtml(content.replaceAll(StringDecoder.decode("b0BRR0laHg=="), "").trim());
                } catch (JSONException e) {
                    // A parse failure or a missing key falls through to the later host checks and
                    // then to returning the raw response.
                    e.printStackTrace();
                }
            }
        }

        if (url.contains("mp.weixin.qq.com")) {
            Document document = Jsoup.parse(response);
            Element element = document.getElementById("js_content");
            if (element == null) {
                // A page without the element yields an empty JSON object string, so a caller's
                // JSON parse still succeeds, but any key lookup on it fails.
                return "{}";
            }
            // The element's outer HTML, its own tag included, becomes the content.
            content = element.toString();
            return unescapeHtml(content.replaceAll(StringDecoder.decode("b0BRR0laHg=="), "").trim());
        }

        if (url.contains("note.youdao.com")) {
            try {
                JSONObject object = new JSONObject(response);
                content = object.getString("content");
                return unescapeHtml(content.replaceAll(StringDecoder.decode("b0BRR0laHg=="), "").trim());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Unknown hosts return the response untouched. So do the first and third hosts when no
        // match is found or a JSON error occurs.
        return response;
    }

    /**
     * 处理字符实体
     */
    public static String unescapeHtml(String content) {
        // Replacement order matters. "&amp;" is decoded after "&lt;" and "&gt;", so "&amp;lt;"
        // becomes "&lt;" and not "<".
        return content.replaceAll("&nbsp;", " ")
                .replaceAll("&lt;", "<")
                .replaceAll("&gt;", ">")
                .replaceAll("&amp;", "&")
                .replaceAll("&quot;", "\"");
    }
}
