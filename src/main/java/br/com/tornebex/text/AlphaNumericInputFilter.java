package br.com.tornebex.text;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps letters, digits and spaces of the typed or set text, and drops every other character.
 */
public class AlphaNumericInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder(end - start);
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (Character.isLetterOrDigit(c) || c == ' ')
                kept.append(c);
        }
        // null keeps the source as it is
        return kept.length() == end - start ? null : kept;
    }
}
