/*
 * Scores how well a text matches a searched text on a scale from 0 to 3, lowercasing both with the
 * root locale so that case is ignored; one static method holds all the logic, and the private
 * constructor blocks instances.
 */
package kd.bos.orm.interceptor.relevance;

import java.util.Locale;

/**
 * Relevance of a text to the searched text, for ordering search results: an exact match scores
 * highest, then a prefix match, then a match inside the text; among the latter an earlier position
 * and a length closer to the searched text score higher. Case is ignored.
 */
final class RelativeScoreSort {

    private RelativeScoreSort() {
    }

    /**
     * @return a score in [0, 3]; 0 when value is null or does not contain matchValue
     */
    static double computeScore(String value, String matchValue) {
        // An empty searched text returns 0 here; otherwise indexOf would find it at position 0 and
        // score it as a prefix match of any text.
        if (value == null || matchValue == null || matchValue.isEmpty()) {
            return 0;
        }
        String v = value.toLowerCase(Locale.ROOT);
        String m = matchValue.toLowerCase(Locale.ROOT);
        if (v.equals(m)) {
            return 3;
        }
        int position = v.indexOf(m);
        if (position < 0) {
            return 0;
        }
        // share of the text the match covers, in (0, 1)
        double coverage = (double) m.length() / v.length();
        // Prefix matches land in (2, 3): "Abcd" searched with "ab" gives coverage 2/4, so the
        // score is 2.5.
        if (position == 0) {
            return 2 + coverage;
        }
        // earlier matches score higher, in (0, 1]
        double earliness = 1 - (double) position / v.length();
        // Inner matches always stay below 1: "xxab" with "ab" has position 2, so earliness 0.5 and
        // coverage 0.5 give 0.5.
        return (earliness + coverage) / 2;
    }
}
