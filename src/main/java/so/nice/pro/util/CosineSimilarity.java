package so.nice.pro.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Cosine similarity of the character counts of two texts: 1 for texts of the same characters in the
 * same proportions, 0 when they share none (or one is empty).
 */
public class CosineSimilarity {
    private final Map<Character, Integer> first;
    private final Map<Character, Integer> second;

    public CosineSimilarity(String a, String b) {
        first = count(a);
        second = count(b);
    }

    private static Map<Character, Integer> count(String text) {
        Map<Character, Integer> counts = new HashMap<>();
        // White space is not counted, so "a b" and "ab" compare as equal.
        for (char c : text.toCharArray()) {
            if (!Character.isWhitespace(c)) counts.merge(c, 1, Integer::sum);
        }
        return counts;
    }

    /**
     * Order is ignored, so "ab" and "ba" give 1. "ab" against "abb": dot 1+2=3, norms 2 and 5,
     * 3/√10 ≈ 0.95.
     */
    public double similarity() {
        Set<Character> keys = new HashSet<>(first.keySet());
        keys.addAll(second.keySet());
        double dot = 0, normA = 0, normB = 0;
        for (Character key : keys) {
            int x = first.getOrDefault(key, 0), y = second.getOrDefault(key, 0);
            dot += x * y;
            normA += x * x;
            normB += y * y;
        }
        // Guards the division when either text has no counted characters.
        if (normA == 0 || normB == 0) return 0;
        return dot / Math.sqrt(normA * normB);
    }
}
