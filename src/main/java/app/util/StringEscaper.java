/*
 * Joins strings into one space-separated line, putting a backslash before each space, quote and
 * backslash inside an item so item boundaries stay recoverable. For example ["a b", "c"] becomes
 * a\ b c.
 */
package app.util;

import java.util.Iterator;

public final class StringEscaper {
    public static final StringEscaper instance = new StringEscaper();

    private StringEscaper() {
    }

    public final String escape(Iterable<String> list) {
        // A null list gives an empty string.
        if (null == list) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        Iterator<String> iter = list.iterator();
        while (iter.hasNext()) {
            String str = iter.next();
            // The separator depends on output length, not item position, so leading empty items
            // add nothing: ["", "x"] gives "x".
            if (out.length() > 0) {
                out.append(' ');
            }
            for (char chr : str.toCharArray()) {
                switch (chr) {
                    case ' ':  // the list separator
                    case '\"': // character shielding is followed by a special character
                    case '\'':
                    case '\\': // character shielding is followed by a special character
                        // These cases have no break, so after the backslash they fall through to
                        // default, which appends the character itself.
                        out.append('\\');
                    default:
                        out.append(chr);
                        break;
                }
            }
        }
        return out.toString();
    }
}
