/*
 * Feeds NoteParser.parseContent a page from each of three note hosts, chosen by the URL, and
 * checks that it pulls out the embedded note JSON with HTML entities decoded. A page that fails to
 * parse, and a page from an unknown host, come back unchanged.
 */
package so.nice.pro.Widget.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoteParserTest {
    @Test
    public void pullsTheNoteOutOfEachPageFormat() {
        // The note sits HTML-escaped inside rtf_content with spaces around it; the result is
        // trimmed, and &quot; and &amp; are decoded.
        String chaoxing = "<script>window.obj = {\"noteDetail\":{\"rtf_content\":\" {&quot;noJump&quot;:[&quot;a&amp;b&quot;]} \"}};</script>";
        assertEquals("{\"noJump\":[\"a&b\"]}", NoteParser.parseContent(chaoxing, "https://sharewh.chaoxing.com/share/note/1"));

        String youdao = "{\"content\":\"{&quot;key&quot;:&quot;1&lt;2&quot;}\"}";
        assertEquals("{\"key\":\"1<2\"}", NoteParser.parseContent(youdao, "https://note.youdao.com/yws/api/note/1"));

        String weixin = "<html><body><div id=\"js_content\">{&quot;k&quot;:1}</div></body></html>";
        assertTrue(NoteParser.parseContent(weixin, "https://mp.weixin.qq.com/s/1").contains("{\"k\":1}"));
        // A page with no js_content block gives an empty JSON object.
        assertEquals("{}", NoteParser.parseContent("<html></html>", "https://mp.weixin.qq.com/s/1"));

        // a page that does not parse, and an unknown host, come back as they are
        assertEquals("not json", NoteParser.parseContent("not json", "https://note.youdao.com/x"));
        assertEquals("{\"a\":1}", NoteParser.parseContent("{\"a\":1}", "http://127.0.0.1/note"));
    }
}
