/*
 * Decides whether the two titles carried by each VideoTask name the same video. filterMatches runs
 * matchTask on every task with a title. matchTask cleans both titles with cleanTitle, may drop
 * year digits with removeYear, and scores them by cosine similarity on the stripSeason forms. It
 * then applies the exclusion, isTypeCompatible, isYearMatch and title or episode checks, and
 * writes score and status back into the task. filterMatches reads those fields afterwards, so the
 * score must be set before getScore is unboxed. All members are static and share no mutable state.
 */
package so.nice.pro.Widget.match;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import so.nice.pro.StringDecoder;
import so.nice.pro.util.ChineseNumeral;
import so.nice.pro.util.CosineSimilarity;
import so.nice.pro.util.TextSanitizer;

public class TitleMatcher {
    private static final String logTag = "VideoMatcher";
    /**
     * Used with matches(), so it must cover the whole trimmed string: only values beginning with
     * four digits have a year taken out.
     */
    private static final String yearPattern = "(\\d{4}).*";

    /**
     * Because the leading .* is greedy, the capture is always the last numeral character of the
     * title, including Roman numerals Ⅰ through Ⅻ and Chinese numerals. The code below widens it
     * by at most one preceding numeral before ChineseNumeral.convert. For "海贼王12" the capture is
     * "2" and the result is convert("12").
     */
    public static String extractEpisode(String title) {
        if (title.matches(".*[0-9Ⅰ-Ⅻ一二三四五六七八九十]?.*第?([0-9Ⅰ-Ⅻ一二三四五六七八九十]+)[部季期]?.*")) {
            String pattern = ".*[0-9Ⅰ-Ⅻ一二三四五六七八九十]?.*第?([0-9Ⅰ-Ⅻ一二三四五六七八九十]+)[部季期]?.*";
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(title);

            if (m.find()) {
                String group1 = m.group(1);
                // A title whose only numeral is its first character, such as "7号房", yields null.
                if (title.startsWith(group1) && title.indexOf(group1) == title.lastIndexOf(group1)) {
                    return null;
                }
                int lastIndex = title.lastIndexOf(group1);
                // lastIndex is at least 1 here, because a sole leading numeral already returned
                // null. In "海贼王12", lastIndex is 4 and the character at 3 is "1", which is
                // prepended.
                String num = title.substring(lastIndex - 1, lastIndex);
                if (num.matches("[0-9Ⅰ-Ⅻ一二三四五六七八九十]")) {
                    group1 = num + group1;
                }
                return ChineseNumeral.convert(group1);
            }

        }
        return null;
    }

    /**
     * Removes a season or part marker for the similarity score only. When a 第 is present the
     * capture starts there, so "名侦探柯南第2季" loses "第2季" and becomes "名侦探柯南". Without 第 only the
     * final numeral is captured, so "海贼王12" becomes "海贼王1".
     */
    public static String stripSeason(String title) {
        if (title.matches("[^第]*[0-9Ⅰ-Ⅻ一二三四五六七八九十]?[^第]*(第?[0-9Ⅰ-Ⅻ一二三四五六七八九十]+[部季期]?).*")) {
            String pattern = "[^第]*[0-9Ⅰ-Ⅻ一二三四五六七八九十]?[^第]*(第?[0-9Ⅰ-Ⅻ一二三四五六七八九十]+[部季期]?).*";
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(title);

            if (m.find()) {
                String group1 = m.group(1);
                // replace drops every occurrence of the captured text, not just the matched one.
                title = title.replace(group1, "");
            }
        }
        return title;
    }

    /**
     * Keeps every CORRECT task in input order and drops INCORRECT ones. Of the UNKNOWN tasks, at
     * most one is appended at the end: the highest scorer at 0.85 or above. With UNKNOWN scores
     * 0.9 and 0.95 only the 0.95 task is kept, and a score of 0.84 is never kept.
     */
    public static ArrayList<VideoTask> filterMatches(ArrayList<VideoTask> tasks, boolean checkYear, boolean checkMediaType) {
        ArrayList<VideoTask> validTasks = new ArrayList<>();
        VideoTask highestScoreTask = null;

        for (VideoTask task : tasks) {
            // Tasks without a title are skipped before matching, so they get no score or status.
            if (task.getTitle() == null) {
                continue;
            }

            matchTask(task, checkYear, checkMediaType);

            MatchStatus matchStatus = task.getStatus();
            if (matchStatus == MatchStatus.CORRECT) {
                validTasks.add(task);
            } else if (matchStatus == MatchStatus.UNKNOWN) {
                double score = task.getScore();
                // The strict < keeps the earlier task when two scores tie.
                if (score >= 0.85 && (highestScoreTask == null || highestScoreTask.getScore() < score)) {
                    highestScoreTask = task;
                }
            }
        }

        if (highestScoreTask != null) {
            validTasks.add(highestScoreTask);
        }

        return validTasks;
    }

    /**
     * Sets score and status on the task, then returns that same task. The checks run in a fixed
     * order: exclusion, media type, year, then title comparison. The first check that fails
     * decides INCORRECT.
     */
    private static VideoTask matchTask(VideoTask task, boolean checkYear, boolean checkMediaType) {
        // Both titles pass through the same cleanup, so tags such as 国语 or 高清 on one side alone do
        // not block equality.
        String title = cleanTitle(task.getTitle());
        String altTitle = cleanTitle(task.getAltTitle());

        String msg = "matcherVideoTask: " + altTitle + " " + title;
        MatchStatus matchStatus = MatchStatus.UNKNOWN;

        // The year is kept when both titles end in three or more digits, or when the title
        // contains the searched year. Otherwise both titles lose everything up to their last long
        // digit run.
        if ((title.matches(".*\\d{3,}") && altTitle.matches(".*\\d{3,}")) || (task.getSearchYear() != null && title.contains(task.getSearchYear()))) {
        } else {
            title = removeYear(title);
            altTitle = removeYear(altTitle);
        }
        // Upper-casing makes Latin letters compare case-insensitively. As a result, an excluded
        // value only matches if it is already cleaned and upper-case.
        title = title.toUpperCase();
        altTitle = altTitle.toUpperCase();

        // only the similarity score ignores season markers; the comparisons below use the full titles
        String strippedTitle = stripSeason(title);
        String strippedAltTitle = stripSeason(altTitle);

        // The score is set before any check, so INCORRECT tasks still carry a score.
        CosineSimilarity cosineSimilarity = new CosineSimilarity(strippedAltTitle, strippedTitle);
        task.setScore(cosineSimilarity.similarity());

        // The comparison uses the cleaned, year-processed, upper-cased title against the raw
        // excluded string.
        if (task.getExcluded() != null && title.equals(task.getExcluded())) {
            msg = "matcherVideoTask：minus " + task.getExcluded();
            matchStatus = MatchStatus.INCORRECT;
        } else {
            if (checkMediaType && !isTypeCompatible(task.getType(), task.getGenre())) {
                msg = "Pg4aCgsAUgYbCzYAOggQDs/s6BsqHwssEhBBPAFPNQ4CGgY=";
                StringDecoder.decode(msg);
                matchStatus = MatchStatus.INCORRECT;
            } else {
                if (checkYear && !isYearMatch(task.getSearchYear(), task.getYear())) {
                    msg = "Pg4aCgsAUgYbCzYAOggQDs/s6BY2DhwsEhBBPAFPNQ4CGgY=";
                    StringDecoder.decode(msg);
                    matchStatus = MatchStatus.INCORRECT;
                } else {
                    if (title.equals(altTitle)) {
                        msg = "Pg4aCgsAUgYbCzYAOggQDhpwHw4nDAYMEEVUKQIKbl4=";
                        StringDecoder.decode(msg);
                        matchStatus = MatchStatus.CORRECT;
                    } else if (title.equals(altTitle + task.getSearchYear())) {
                        msg = "Pg4aCgsAUgYbCzYAOggQDhpwHw4nDAYMEEVUKQIKbl5AWA==";
                        StringDecoder.decode(msg);
                        matchStatus = MatchStatus.CORRECT;
                    } else {
                        // Only one numeral character is needed to match, since 第 and the 部季期
                        // suffix are optional; "HERO2" matches.
                        String epPattern = ".*第?[0-9一二三四五六七八九十Ⅰ-Ⅻ]+[部季期]?.*";
                        if (title.matches(epPattern) && altTitle.matches(epPattern)) {
                            msg = "Pg4aCgsAUgYbCzYAOggQDhpwHw4nDAYMEEVUKQIKbl0=";
                            StringDecoder.decode(msg);
                            String targetEpNum = extractEpisode(title);
                            String altEpNum = extractEpisode(altTitle);

                            msg = StringDecoder.decode("Pg4aCgsAUgYbCzYAOggQDhpw") + altEpNum + " " + targetEpNum;
                            // If either number cannot be extracted, the status stays UNKNOWN.
                            // Differing numbers give INCORRECT. Equal numbers give CORRECT only
                            // with a score above 0.8.
                            if (altEpNum != null && targetEpNum != null) {
                                if (!targetEpNum.equals(altEpNum)) {
                                    matchStatus = MatchStatus.INCORRECT;
                                } else {
                                    if (cosineSimilarity.similarity() > 0.8) {
                                        matchStatus = MatchStatus.CORRECT;
                                    }
                                }
                            }

                        } else if (altTitle.matches(epPattern)) {
                            msg = "Pg4aCgsAUgYbCzYAOggQDhpwHw4nDAYMEEVUKQIKblw=";
                            StringDecoder.decode(msg);
                            String altEpNum = extractEpisode(altTitle);
                            if (altEpNum != null) {
                                // If the number is 一 and altTitle contains the whole title, a
                                // score above 0.8 gives CORRECT and a lower score leaves UNKNOWN.
                                // Any other number falls through to the test against a string from
                                // StringDecoder.decode.
                                if (altEpNum.equals("一") && altTitle.contains(title)) {
                                    if (cosineSimilarity.similarity() > 0.8) {
                                        matchStatus = MatchStatus.CORRECT;
                                    }
                                } else {
                                    // Without that substring the one-sided number counts as a
                                    // mismatch. With it, the title minus the substring must equal
                                    // altTitle after every match of the decoded pattern is removed
                                    // and the result is trimmed.
                                    if (!title.contains(StringDecoder.decode("t9bl"))) {
                                        matchStatus = MatchStatus.INCORRECT;
                                    } else {
                                        String pattern = StringDecoder.decode("CF9DUIfdoLTI47fX54z4/sTq5orWworR4ICl+5bWzorj6IHggLL3zrHqzIvmxsLV1o3WyozsxYel95Dq+43rwIHgirL3xA5E");
                                        Pattern p = Pattern.compile(pattern);
                                        Matcher m = p.matcher(altTitle);
                                        if (title.replace(StringDecoder.decode("t9bl"), "").equals(m.replaceAll("").trim())) {
                                            matchStatus = MatchStatus.CORRECT;
                                        }
                                    }
                                }
                            }

                        } else if (title.matches(epPattern)) {
                            msg = "Pg4aCgsAUgYbCzYAOggQDhpwHw4nDAYMEEVUKQIKbls=";
                            StringDecoder.decode(msg);
                            String targetEpNum = extractEpisode(title);
                            if (targetEpNum != null) {
                                // Mirror of the altTitle-only branch, with title and altTitle
                                // swapped.
                                if (targetEpNum.equals(StringDecoder.decode("t9fu")) && title.contains(altTitle)) {
                                    if (cosineSimilarity.similarity() > 0.8) {
                                        matchStatus = MatchStatus.CORRECT;
                                    }
                                } else {
                                    if (!altTitle.contains(StringDecoder.decode("t9bl"))) {
                                        matchStatus = MatchStatus.INCORRECT;
                                    } else {
                                        String pattern = "CF9DUIfdoLTI47fX54z4/sTq5orWworR4ICl+5bWzorj6IHggLL3zrHqzIvmxsLV1o3WyozsxYel95Dq+43rwIHgirL3xA5E";
                                        pattern = StringDecoder.decode(pattern);
                                        Pattern p = Pattern.compile(pattern);
                                        Matcher m = p.matcher(title);
                                        if (altTitle.replace(StringDecoder.decode("t9bl"), "").equals(m.replaceAll("").trim())) {
                                            matchStatus = MatchStatus.CORRECT;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Status stays UNKNOWN whenever no branch above decided.
        task.setStatus(matchStatus);
        return task;
    }

    /**
     * The greedy .* removes everything up to and including the last run of three or more digits.
     * "ABC 2019 DEF" becomes "DEF", and "HERO 2019" becomes empty.
     */
    public static String removeYear(String title) {
        Pattern p = Pattern.compile(".*\\d{3,}");
        Matcher m = p.matcher(title);
        return m.replaceAll("").trim();
    }

    /**
     * Runs TextSanitizer.sanitize first, then strips release and format tags and punctuation, and
     * trims the result.
     */
    public static String cleanTitle(String title) {
        title = TextSanitizer.sanitize(title);
        // The outer (...)* lets one match swallow any mix of adjacent punctuation and tags, and
        // replaceAll removes such runs anywhere in the title. "三体 国语 高清" leaves "三体". \p{Punct}
        // covers ASCII punctuation, so full-width marks are listed separately. The greedy bracket
        // groups span from the first opening bracket to the last closing one, so "【A】名【B】" is
        // removed entirely.
        String pattern = "([\\s：·！—。，；\\p{Punct}]*(电视剧)?(电视)?(综艺)?(动漫)?(电影)?(国音双语)?(韩版)?(真人)?(DVD)?(大结局)?(英语)?(日语)?(原声)?(配音)?(粤语)?(国语)?(中国版)?(未删减)?(剧版)?(合击篇)?(未删减)?(中字)?(韩字)?(原版)?(泄露版)?(枪版)?(已完结)?(完结篇)?(完结)?(超清)?(高清)?(清晰)?(【.*】)?(“.*”)?(‘.*’)?(（.*）)?(BD)?(TS)?(HD)?(TC)?(ZHD)?(HC)?版?(1024)?(1280)?(720p)?(720P)?(1080p)?(1080P)?(更新至\\d+[集期话])?(更至\\d+[集期话])?(连载至\\d+[集期话])?(连载\\d+[集期话])?(更新至\\d+)?(第\\d+集)?(共\\d+集)?(全\\d+集)?(\\d+集全)?(\\d+全集)?(\\d+集)?(集数)?)*";
        return Pattern.compile(pattern).matcher(title).replaceAll("").trim();
    }

    /**
     * Defaults to true: a missing or "null" type, a missing genre, a genre equal to a decoded
     * string, or a genre containing none of 片, 综艺, 动, 剧, 作 or 电影 all pass. Only keyword-bearing
     * genres are checked against the trimmed type.
     */
    public static boolean isTypeCompatible(String type, String genre) {
        if (type != null && !type.equals("") && !type.equals("null")) {
            if (genre != null && !genre.equals("") && !genre.equals(StringDecoder.decode("PRoCBQ=="))) {
                boolean hasKeyword = genre.contains("片") || genre.contains("综艺") || genre.contains("动") || genre.contains("剧") || genre.contains("作") || genre.contains("电影");
                if (!hasKeyword) {
                    return true;
                } else {
                    type = type.trim();
                    genre = genre.trim();
                    // For type "剧集", the genre "连续剧" passes outright. Any other genre passes only
                    // if it contains none of four decoded strings.
                    if (type.equals("剧集")) {
                        if (genre.equals("连续剧"))
                            return true;
                        else if (!(genre.contains(StringDecoder.decode("tPvbjN7U"))
                                || genre.contains(StringDecoder.decode("tObp"))
                                || genre.contains(StringDecoder.decode("tNTSgerf"))
                                || genre.contains(StringDecoder.decode("tuXG"))
                        )) return true;
                    } else if (type.equals(StringDecoder.decode("tNTSgerf"))) {
                        if (genre.equals(StringDecoder.decode("tNTSgerf")))
                            return true;
                        else if (!(genre.contains(StringDecoder.decode("tPvbjN7U"))
                                || genre.contains(StringDecoder.decode("tubJ"))
                                || genre.contains(StringDecoder.decode("tObp"))
                                || genre.contains(StringDecoder.decode("tuXG"))
                        )) return true;
                    } else if (type.equals(StringDecoder.decode("tPvbjN7U"))) {
                        if (genre.equals(StringDecoder.decode("tPvbjN7U"))) return true;
                        else if (
                                !(genre.contains(StringDecoder.decode("tubJ"))
                                        || genre.contains(StringDecoder.decode("tObp"))
                                        || genre.contains(StringDecoder.decode("tNTSgerf")))
                        ) return true;
                    } else if (type.equals(StringDecoder.decode("tuXGj9/O"))) {
                        if (genre.equals(StringDecoder.decode("tuXGj9/O")))
                            return true;
                        else if (genre.equals("动漫剧"))
                            return true;
                        else if (genre.contains("番"))
                            return true;
                        else if (!(genre.contains(StringDecoder.decode("tubJ"))
                                || !genre.contains(StringDecoder.decode("tuXG"))
                                || genre.contains(StringDecoder.decode("t9Ly"))
                                || genre.contains(StringDecoder.decode("tNTSgerf"))
                        )) return true;
                    }
                    // Reached when a known type's genre tests fail, or when the type is none of
                    // the four listed.
                    return false;
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Returns true when searchYear or year is missing or a placeholder, including a searchYear of
     * "0". Otherwise searchYear must equal the year's leading four digits.
     */
    public static boolean isYearMatch(String searchYear, String year) {
        if (searchYear == null || searchYear.equals("") || searchYear.equals("null") || searchYear.equals("0")) {
            return true;
        }
        if (year == null || year.equals("") || year.equals(StringDecoder.decode("PRoCBQ==")) || year.equals(StringDecoder.decode("Yw=="))) {
            return true;
        }
        // Both values are trimmed, so surrounding spaces never cause a mismatch.
        searchYear = searchYear.trim();
        year = year.trim();
        // "2019-05-01" reduces to "2019". "May 2019" fails the pattern and is compared whole, so
        // it never equals "2019".
        if (year.matches(yearPattern)) {
            Pattern p = Pattern.compile(yearPattern);
            Matcher m = p.matcher(year);
            if (m.find()) {
                year = m.group(1);
            }
        }
        return year.equals(searchYear);
    }
}
