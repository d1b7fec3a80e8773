/*
 * Three-way verdict that TitleMatcher stores on each VideoTask.
 */
package so.nice.pro.Widget.match;

public enum MatchStatus {
    CORRECT, INCORRECT, UNKNOWN
}
