/*
 * Masks a phone number for display by wrapping the source text in a CharSequence that replaces
 * digits as they are read, leaving the field's own text unchanged.
 */
package xyz.dalnozo.app;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

/** Shows a phone number with every digit after "+880" as "*"; the field's text stays as it is. */
final class PhonePrivacy implements TransformationMethod {
    @Override public CharSequence getTransformation(CharSequence source, View view) {
        return new CharSequence() {
            @Override public int length() { return source.length(); }
            @Override public char charAt(int index) {
                char c = source.charAt(index);
                // The first four positions are shown as they are, and any later digit becomes '*':
                // "+8801712345678" shows as "+880**********". Spaces and dashes stay.
                return index >= 4 && Character.isDigit(c) ? '*' : c;
            }
            @Override public CharSequence subSequence(int start, int end) {
                StringBuilder part = new StringBuilder();
                for (int i = start; i < end; i++) part.append(charAt(i));
                return part.toString();
            }
            @Override public String toString() { return subSequence(0, length()).toString(); }
        };
    }

    @Override public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {}
}
