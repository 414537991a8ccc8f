/* Stand-in for the host platform's resource-bundle library (kd.bos.bundle): returns the caller's default text, formatted with its arguments. */
package kd.bos.bundle;

import java.util.IllegalFormatException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Localized text lookup. No resource bundles are installed, so the default text is used. It is
 * formatted with the arguments in the placeholder style it is written in: "{0}" (indexed, filled
 * with String.valueOf of the argument) or "%s" / "%1$s" (String.format). Null or empty arguments
 * leave the text unchanged, and a formatting failure falls back to the raw text.
 */
public final class BosRes {

    private static final Pattern INDEXED = Pattern.compile("\\{(\\d+)\\}");

    private BosRes() {
    }

    public static String get(String bundle, String key, String defaultMsg, Object... args) {
        return format(defaultMsg, args);
    }

    static String format(String text, Object[] args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            Matcher m = INDEXED.matcher(text);
            if (m.find()) {
                StringBuilder sb = new StringBuilder(text.length() + 32);
                do {
                    int index = Integer.parseInt(m.group(1));
                    String value = index < args.length ? String.valueOf(args[index]) : m.group();
                    m.appendReplacement(sb, Matcher.quoteReplacement(value));
                } while (m.find());
                m.appendTail(sb);
                return sb.toString();
            }
            if (text.indexOf('%') >= 0) {
                return String.format(text, args);
            }
        } catch (IllegalFormatException | NumberFormatException e) {
            return text;
        }
        return text;
    }
}
