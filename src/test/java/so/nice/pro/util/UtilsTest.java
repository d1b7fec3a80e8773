/*
 * Robolectric unit tests of the app's helpers. They cover season matching across numeral styles
 * and cosine similarity, MD5-based hashes and cache paths, mapping a list URL to a category,
 * Base64 and encrypted round trips with rejection of bad input, filling cookie placeholders,
 * Unicode escaping, and joining ts segments in playlist order. Each test builds its input inline,
 * and the merge test writes its files under a temporary folder that the rule removes afterwards.
 */
package so.nice.pro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import lib.codec.base64.Base64Util;
import so.nice.pro.Widget.match.MatchStatus;
import so.nice.pro.Widget.match.TitleMatcher;
import so.nice.pro.Widget.match.VideoTask;
import so.nice.pro.http.base64.Base64InputStream;
import so.nice.pro.http.base64.CryptoUtil;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The empty braces make an anonymous subclass; only the title and the alternative title are
     * set, and every other argument is empty or null.
     */
    private static VideoTask task(String title, String altTitle) {
        return new VideoTask("", "", "", "", altTitle, title, null, null, null) {};
    }

    @Test
    public void titleMatcherComparesSeasonsWrittenInAnyNumerals() {
        // Arabic, Roman and Chinese numerals all come back as Chinese numerals: 2 and Ⅱ become 二,
        // and 12 and 十二 become 十二.
        assertEquals("二", TitleMatcher.extractEpisode("庆余年第2季"));
        assertEquals("二", TitleMatcher.extractEpisode("庆余年Ⅱ"));
        assertEquals("十二", TitleMatcher.extractEpisode("名侦探第十二部"));
        assertEquals("十二", TitleMatcher.extractEpisode("名侦探12"));
        VideoTask same = task("庆余年第二季", "庆余年2"), other = task("庆余年第三季", "庆余年2");
        // 第二季 and 2 name the same season, so that task is kept with a score of 1.0; 第三季 and 2
        // differ, so the other task is marked INCORRECT and dropped.
        ArrayList<VideoTask> kept = TitleMatcher.filterMatches(new ArrayList<>(Arrays.asList(same, other)), false, false);
        assertEquals(Arrays.asList(same), kept);
        assertEquals(MatchStatus.INCORRECT, other.getStatus());
        assertEquals(1.0, same.getScore(), 1e-9);
        // An empty side gives 0. For "ab" and "bc", the character counts share only b, so the
        // value is 1 / (√2·√2) = 0.5.
        assertEquals(0.0, new CosineSimilarity("abc", "").similarity(), 0);
        assertEquals(0.5, new CosineSimilarity("ab", "bc").similarity(), 1e-9);
    }

    @Test
    public void urlHashesAndCachePathsAreStable() {
        String md5 = "900150983cd24fb0d6963f7d28e17f72";
        assertEquals(md5, UrlHashUtil.md5("abc"));
        // The short hash is the middle 16 hex characters of the MD5, positions 8 to 23.
        assertEquals("3cd24fb0d6963f7d", UrlHashUtil.shortHash("abc"));
        String separator = so.nice.pro.StringDecoder.decode("fA==");
        // The path is a separator, the first two hex characters "90", a separator again, then the
        // full hash.
        assertEquals(separator + "90" + separator + md5, UrlHashUtil.urlToPath("abc"));
    }

    @Test
    public void categoryComesFromTheListTabWord() {
        // The listTab value alone picks the category; a URL with no listTab gives the empty
        // string.
        assertEquals("剧集", CategoryMapper.toCategory("https://waptv.sogou.com/list?listTab=teleplay&fee=%E6%AD%A3%E7%89%87&class=1&fr=filter"));
        assertEquals("电影", CategoryMapper.toCategory("https://waptv.sogou.com/list?listTab=film&class=1"));
        assertEquals("动漫", CategoryMapper.toCategory("https://waptv.sogou.com/list?listTab=cartoon&class=1"));
        assertEquals("综艺", CategoryMapper.toCategory("https://waptv.sogou.com/list?listTab=tvshow"));
        assertEquals("", CategoryMapper.toCategory("https://waptv.sogou.com/star?query=x"));
    }

    @Test
    public void base64AndCryptoRoundTripAndRejectBadInput() throws Exception {
        String text = "http://127.0.0.1/api?wd=庆余年&x=1";
        assertEquals("aGVsbG8=", Base64Util.encode("hello"));
        assertEquals(text, Base64Util.decode(Base64Util.encode(text)));
        // The space and '!' are outside the Base64 alphabet, so decoding fails instead of
        // returning garbage.
        assertThrows(IllegalArgumentException.class, () -> Base64Util.decode("not base64!"));
        String hidden = CryptoUtil.encrypt(text);
        // Differing from plain Base64 shows that encrypt does more than encode.
        assertNotEquals(Base64Util.encode(text), hidden);
        assertEquals(text, CryptoUtil.decrypt(hidden));
        assertThrows(IllegalArgumentException.class, () -> CryptoUtil.decrypt("%%%%"));
        // a line break after the padding ends the text like any other line break
        Base64InputStream in = new Base64InputStream(new ByteArrayInputStream("QUI=\r\n".getBytes()));
        int bytes = 0;
        while (in.read() != -1) bytes++;
        // Four characters with one pad decode to two bytes, and the CRLF after them adds none.
        assertEquals(2, bytes);
    }

    @Test
    public void cookiePlaceholdersAreFilledFromTheStoredCookiesAndOtherwiseKept() {
        // [sid] is replaced by the stored sid=1, and lang is unused; when no sid is stored,
        // including an empty cookie string, the placeholder stays as written.
        assertEquals("sid=1; a=1", HttpUtils.fillCookiePlaceholders("sid=1; lang=zh", "[sid]; a=1"));
        assertEquals("[sid]; a=1", HttpUtils.fillCookiePlaceholders("lang=zh", "[sid]; a=1"));
        assertEquals("[sid]; a=1", HttpUtils.fillCookiePlaceholders("", "[sid]; a=1"));
    }

    @Test
    public void unicodeEscapesRoundTrip() {
        assertEquals("\\u5f71a", UnicodeUtil.escape("影a"));
        assertEquals("{\"n\":\"影a\"}", UnicodeUtil.unescape("{\"n\":\"\\u5f71a\"}"));
    }

    @Test
    public void mergeTsJoinsListedSegmentsInOrder() throws Exception {
        File dir = folder.newFolder();
        // The playlist lists b.ts before a.ts, so the output follows the list rather than file
        // names: "B" + "AA" = "BAA".
        Files.write(new File(dir, "local.m3u8").toPath(), "#EXTM3U\n#EXTINF:2,\nb.ts\n#EXTINF:2,\na.ts\n#EXT-X-ENDLIST\n".getBytes());
        Files.write(new File(dir, "a.ts").toPath(), "AA".getBytes());
        Files.write(new File(dir, "b.ts").toPath(), "B".getBytes());
        String[] message = new String[1];
        // The callback receives status messages, and the one-slot array lets the lambda keep the
        // latest one.
        VideoFileUtil.mergeTs(dir, dir, msg -> message[0] = msg);
        assertEquals("合并完成", message[0]);
        assertEquals("BAA", new String(Files.readAllBytes(new File(dir, "local.mp4").toPath())));
        // Afterwards only local.mp4 remains, because the playlist and the segments are removed.
        assertEquals(Arrays.asList("local.mp4"), Arrays.asList(dir.list()));

        File broken = folder.newFolder();
        // The playlist names a segment that does not exist, so the merge reports a failure and
        // writes no mp4.
        Files.write(new File(broken, "local.m3u8").toPath(), "missing.ts\n".getBytes());
        VideoFileUtil.mergeTs(broken, broken, msg -> message[0] = msg);
        assertTrue(message[0].startsWith("合并失败"));
        assertFalse(new File(broken, "local.mp4").exists());
    }
}
