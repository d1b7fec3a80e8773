/*
 * Checks how search hits are filtered against the searched title, year and category. filterMatches
 * returns the hits it keeps and sets a status on the hits it judged, and its first flag switches
 * the year check on or off.
 */
package so.nice.pro.Widget.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TitleMatcherTest {

    /** A hit named title (genre, year) found for the searched altTitle (category type, year searchYear). */
    private static VideoTask hit(String title, String genre, String year, String altTitle, String type, String searchYear) {
        // The constructor takes these values in a different order from the helper's parameters, so
        // the mapping is kept in this one place.
        return new VideoTask(type, genre, searchYear, year, altTitle, title, null, null, "") { };
    }

    private static String titles(ArrayList<VideoTask> tasks) {
        StringBuilder names = new StringBuilder();
        // Each kept hit adds "title STATUS;", so an empty result reads as "".
        for (VideoTask task : tasks) names.append(task.getTitle()).append(' ').append(task.getStatus()).append(';');
        return names.toString();
    }

    @Test
    public void yearAndCategoryChecksRejectOnlyWhenAsked() {
        VideoTask otherYear = hit("庆余年", "连续剧", "2020-01-01", "庆余年", "剧集", "2019");
        assertEquals("", titles(TitleMatcher.filterMatches(new ArrayList<>(Arrays.asList(otherYear)), true, true)));
        // With the first flag off, the 2019 search keeps the 2020 hit and marks it CORRECT.
        assertEquals("庆余年 CORRECT;", titles(TitleMatcher.filterMatches(new ArrayList<>(Arrays.asList(otherYear)), false, true)));
        assertTrue(TitleMatcher.isYearMatch("2019", "2019-05-01"));
        // A searched year of 0 accepts any year, and a full date is matched by its leading year.
        assertTrue(TitleMatcher.isYearMatch("0", "2020"));
        assertFalse(TitleMatcher.isYearMatch("2019", "2020"));
        assertTrue(TitleMatcher.isTypeCompatible("剧集", "连续剧"));
        // A series search also accepts a documentary genre, and a null category accepts any genre.
        assertTrue(TitleMatcher.isTypeCompatible("剧集", "纪录"));
        assertTrue(TitleMatcher.isTypeCompatible(null, "动作片"));
        // the third listed type's category name is kept as the code hides it; a genre holding its second keyword conflicts
        assertFalse(TitleMatcher.isTypeCompatible("tPvbjN7U", "tObp剧"));
        assertTrue(TitleMatcher.isTypeCompatible("tPvbjN7U", "连续剧"));
    }

    @Test
    public void aTitleWithoutTheSearchedSeasonIsRejectedAndAnUnsettledOneNeedsAHighScore() {
        ArrayList<VideoTask> tasks = new ArrayList<>(Arrays.asList(hit("庆余年", null, null, "庆余年第二季", null, ""),
                hit("庆余年之番外", null, null, "庆余年", null, ""), hit("庆余年 高清", null, null, "庆余年", null, "")));
        assertEquals("庆余年 高清 CORRECT;", titles(TitleMatcher.filterMatches(tasks, true, true)));
        // The hit searched as the second season but titled without it is rejected outright.
        assertEquals(MatchStatus.INCORRECT, tasks.get(0).getStatus());
        // The title with the extra suffix is left UNKNOWN and is not kept.
        assertEquals(MatchStatus.UNKNOWN, tasks.get(1).getStatus());
        // a search without a year (free search) still matches
        assertEquals("庆余年 CORRECT;", titles(TitleMatcher.filterMatches(new ArrayList<>(Arrays.asList(hit("庆余年", null, null, "庆余年", null, null))), true, true)));
    }
}
