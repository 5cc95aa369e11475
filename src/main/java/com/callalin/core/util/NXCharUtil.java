/*
 * Turns editable and escaped text into char arrays. getChars copies an Editable out, and unescape
 * scans an array once, replacing backslash escapes and character references, with the private
 * entity lookup resolving each reference name.
 */
package com.callalin.core.util;

import android.text.Editable;

public final class NXCharUtil {
    private NXCharUtil() {
    }

    /**
     * Copies the editable's characters without creating a String.
     */
    public static char[] getChars(Editable editable) {
        char[] chars = new char[editable.length()];
        editable.getChars(0, editable.length(), chars, 0);
        return chars;
    }

    /**
     * Replaces HTML character references (&amp;lt; &amp;gt; &amp;amp; &amp;quot; &amp;apos; &amp;#39; &amp;nbsp;
     * &amp;#NN; &amp;#xNN;) and the escapes \n, \t, \" and \\ with the characters they stand for.
     */
    public static char[] unescape(char[] chars) {
        StringBuilder out = new StringBuilder(chars.length);
        int i = 0;
        while (i < chars.length) {
            char c = chars[i];
            // A backslash before any other character, or as the last character, falls through and
            // is kept as is, so "\x" stays two characters.
            if (c == '\\' && i + 1 < chars.length) {
                char next = chars[i + 1];
                if (next == 'n' || next == 't' || next == '"' || next == '\\') {
                    out.append(next == 'n' ? '\n' : next == 't' ? '\t' : next);
                    i += 2;
                    continue;
                }
            } else if (c == '&') {
                int end = -1;
                // The ';' must come within ten characters after '&'; for "&lt;" end is i+3 and the
                // name passed on is "lt".
                for (int j = i + 1; j < chars.length && j <= i + 10; j++) {
                    if (chars[j] == ';') {
                        end = j;
                        break;
                    }
                }
                if (end > 0) {
                    String replacement = entity(new String(chars, i + 1, end - i - 1));
                    if (replacement != null) {
                        out.append(replacement);
                        i = end + 1;
                        continue;
                    }
                }
            }
            // Reached by plain characters and by an '&' whose name is unknown or has no nearby
            // ';', so "&foo;" is copied unchanged.
            out.append(c);
            i++;
        }
        char[] result = new char[out.length()];
        out.getChars(0, out.length(), result, 0);
        return result;
    }

    private static String entity(String name) {
        switch (name) {
            case "lt":
                return "<";
            case "gt":
                return ">";
            case "amp":
                return "&";
            case "quot":
                return "\"";
            case "apos":
                return "'";
            case "nbsp":
                return " ";
            default:
                break;
        }
        if (name.startsWith("#")) {
            try {
                boolean hex = name.startsWith("#x") || name.startsWith("#X");
                // "#65" parses as decimal 65 and gives "A"; "#x41" parses as hex 0x41 and gives
                // the same.
                int code = Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10);
                return new String(Character.toChars(code));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }
}
