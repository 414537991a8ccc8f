/* Part of the stand-in for the host platform's database access layer (kd.bos.db): turns the few pieces of
 * the ORM's SQL dialect that PostgreSQL lacks into PostgreSQL; everything else is left as written. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

/**
 * Translates the ORM's SQL dialect to PostgreSQL. Only two constructs are rewritten:
 * <ul>
 * <li>{@code SELECT [DISTINCT] TOP n[,start] ...} becomes {@code SELECT [DISTINCT] ... LIMIT n [OFFSET start]},
 * wherever the SELECT stands: the LIMIT is put at the end of the statement, or before the parenthesis
 * that closes the sub-query. Comments (hints) may stand between SELECT, DISTINCT and TOP.</li>
 * <li>The one-argument {@code TO_CHAR(x)} becomes {@code CAST(x AS VARCHAR)}.</li>
 * </ul>
 * Text inside string literals, quoted identifiers and comments is never changed.
 */
final class KSqlTranslator {

    private KSqlTranslator() {
    }

    static String translate(String sql) {
        if (sql == null) {
            return null;
        }
        return translateTop(translateToChar(sql));
    }

    /**
     * @return the index after the literal, quoted identifier or comment starting at i, or i when none
     *         starts there
     */
    private static int skipQuoted(String s, int i) {
        int n = s.length();
        char c = s.charAt(i);
        if (c == '\'' || c == '"') {
            int j = i + 1;
            while (j < n) {
                if (s.charAt(j) == c) {
                    if (j + 1 < n && s.charAt(j + 1) == c) {
                        j += 2;
                        continue;
                    }
                    return j + 1;
                }
                j++;
            }
            return n;
        }
        if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
            int end = s.indexOf("*/", i + 2);
            return end < 0 ? n : end + 2;
        }
        if (c == '-' && i + 1 < n && s.charAt(i + 1) == '-') {
            int end = s.indexOf('\n', i + 2);
            return end < 0 ? n : end + 1;
        }
        return i;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    /**
     * @return whether the word stands at i, not as part of a longer word
     */
    private static boolean isWordAt(String s, int i, String word) {
        int end = i + word.length();
        return s.regionMatches(true, i, word, 0, word.length()) && (i == 0 || !isWordChar(s.charAt(i - 1)))
                && (end >= s.length() || !isWordChar(s.charAt(end)));
    }

    /**
     * @return the index of the first character at or after i that is neither white space nor part of a
     *         comment
     */
    private static int skipSpaceAndComments(String s, int i) {
        int n = s.length();
        while (i < n) {
            if (Character.isWhitespace(s.charAt(i))) {
                i++;
                continue;
            }
            char c = s.charAt(i);
            if (c == '/' || c == '-') {
                int j = skipQuoted(s, i);
                if (j > i) {
                    i = j;
                    continue;
                }
            }
            break;
        }
        return i;
    }

    private static int skipSpace(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    private static int skipDigits(String s, int i) {
        while (i < s.length() && Character.isDigit(s.charAt(i))) {
            i++;
        }
        return i;
    }

    private static String translateTop(String s) {
        int n = s.length();
        StringBuilder out = new StringBuilder(n + 32);
        // One entry per open parenthesis, plus the statement itself at index 0: the LIMIT clause
        // still to be written where that level ends.
        List<String> pending = new ArrayList<>();
        pending.add(null);
        // The end of the statement's last text that is no white space, comment or semicolon.
        int statementEnd = 0;
        int i = 0;
        while (i < n) {
            int j = skipQuoted(s, i);
            if (j > i) {
                out.append(s, i, j);
                if (s.charAt(i) == '\'' || s.charAt(i) == '"') {
                    statementEnd = out.length();
                }
                i = j;
                continue;
            }
            char c = s.charAt(i);
            if (c == '(') {
                pending.add(null);
                out.append(c);
                statementEnd = out.length();
                i++;
                continue;
            }
            if (c == ')') {
                if (pending.size() > 1) {
                    String limit = pending.remove(pending.size() - 1);
                    if (limit != null) {
                        out.append(limit).append(' ');
                    }
                }
                out.append(c);
                statementEnd = out.length();
                i++;
                continue;
            }
            if ((c == 's' || c == 'S') && isWordAt(s, i, "SELECT")) {
                int afterSelect = i + "SELECT".length();
                int p = skipSpaceAndComments(s, afterSelect);
                if (isWordAt(s, p, "DISTINCT")) {
                    p = skipSpaceAndComments(s, p + "DISTINCT".length());
                }
                int topEnd = -1;
                String limit = null;
                if (isWordAt(s, p, "TOP")) {
                    int q = skipSpace(s, p + "TOP".length());
                    int countEnd = skipDigits(s, q);
                    if (countEnd > q) {
                        limit = " LIMIT " + s.substring(q, countEnd);
                        topEnd = countEnd;
                        int r = skipSpace(s, countEnd);
                        if (r < n && s.charAt(r) == ',') {
                            int startBegin = skipSpace(s, r + 1);
                            int startEnd = skipDigits(s, startBegin);
                            if (startEnd > startBegin) {
                                limit += " OFFSET " + s.substring(startBegin, startEnd);
                                topEnd = startEnd;
                            }
                        }
                        if (topEnd < n && isWordChar(s.charAt(topEnd))) {
                            topEnd = -1;
                        }
                    }
                }
                if (topEnd < 0) {
                    out.append(s, i, afterSelect);
                    i = afterSelect;
                } else {
                    // SELECT, DISTINCT and any hint comment are kept; "TOP n[,start]" is dropped.
                    out.append(s, i, p);
                    pending.set(pending.size() - 1, limit);
                    i = skipSpace(s, topEnd);
                }
                statementEnd = out.length();
                continue;
            }
            out.append(c);
            if (!Character.isWhitespace(c) && c != ';') {
                statementEnd = out.length();
            }
            i++;
        }
        String limit = pending.get(0);
        if (limit != null) {
            out.insert(statementEnd, limit);
        }
        return out.toString();
    }

    private static String translateToChar(String s) {
        int n = s.length();
        StringBuilder out = null;
        int copied = 0;
        int i = 0;
        while (i < n) {
            int j = skipQuoted(s, i);
            if (j > i) {
                i = j;
                continue;
            }
            char c = s.charAt(i);
            if ((c == 't' || c == 'T') && isWordAt(s, i, "TO_CHAR")) {
                int open = skipSpace(s, i + "TO_CHAR".length());
                if (open < n && s.charAt(open) == '(') {
                    int close = -1;
                    boolean comma = false;
                    int depth = 0;
                    int k = open + 1;
                    while (k < n) {
                        int q = skipQuoted(s, k);
                        if (q > k) {
                            k = q;
                            continue;
                        }
                        char d = s.charAt(k);
                        if (d == '(') {
                            depth++;
                        } else if (d == ')') {
                            if (depth == 0) {
                                close = k;
                                break;
                            }
                            depth--;
                        } else if (d == ',' && depth == 0) {
                            comma = true;
                        }
                        k++;
                    }
                    if (close > 0 && !comma) {
                        if (out == null) {
                            out = new StringBuilder(n + 16);
                        }
                        out.append(s, copied, i).append("CAST(")
                                .append(translateToChar(s.substring(open + 1, close))).append(" AS VARCHAR)");
                        copied = close + 1;
                        i = close + 1;
                        continue;
                    }
                }
                i += "TO_CHAR".length();
                continue;
            }
            i++;
        }
        if (out == null) {
            return s;
        }
        out.append(s, copied, n);
        return out.toString();
    }
}
