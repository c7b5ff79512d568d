/*
 * Translates an SQL LIKE pattern into a Java regular expression and matches field values against
 * it locally, optionally ignoring case.
 */
package com.beldetia.dif.query.impl;

import com.beldetia.dif.query.spi.LocalFieldMatcher;

import java.util.regex.Pattern;

final class Like implements LocalFieldMatcher {

    private final Pattern pattern;

    Like(final boolean caseInsensitive, final String likePattern) {
        final StringBuilder sb = new StringBuilder();
        final int length = likePattern.length();
        for (int i = 0; i < length; i++) {
            final char character = likePattern.charAt(i);
            switch (character) {
                // A backslash before % or _ yields that character literally and consumes both;
                // before anything else, or at the end, the backslash itself is kept as a literal.
                // For "10\%" the regex is quoted "1", "0" and "%", matching only "10%".
                case '\\':
                    boolean wildcard = false;
                    if (i < length - 1) {
                        final char escaped = likePattern.charAt(i + 1);
                        if (escaped == '%' || escaped == '_') {
                            wildcard = true;
                            sb.append(Pattern.quote(String.valueOf(escaped)));
                            i++;
                        }
                    }
                    if (!wildcard) {
                        sb.append(Pattern.quote(String.valueOf(character)));
                    }
                    break;

                case '_':
                    sb.append(".");
                    break;

                case '%':
                    sb.append(".*");
                    break;
                
                default:
                    // Every other character is quoted, so regex metacharacters such as "." match
                    // only themselves.
                    sb.append(Pattern.quote(String.valueOf(character)));
                    break;
            }
        }
        // DOTALL lets % and _ match line breaks too.
        final int flags = Pattern.DOTALL | (caseInsensitive ? Pattern.CASE_INSENSITIVE : 0);
        this.pattern = Pattern.compile(sb.toString(), flags);
    }

    @Override
    public boolean match(Object fieldValue) {
        // matches() requires the whole value to fit the pattern, and the value must be a
        // CharSequence.
        return pattern.matcher((CharSequence)fieldValue).matches();
    }

    @Override
    public String toString() {
        return "matches " + pattern.pattern();
    }
}
