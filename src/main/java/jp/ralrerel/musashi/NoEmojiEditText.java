/*
 * A text field that refuses any insertion containing a surrogate character or U+FE0F. Returning ""
 * drops the whole piece, so pasting "ab" plus an emoji inserts nothing; returning null keeps the
 * input unchanged.
 */
package jp.ralrerel.musashi;

import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;

class NoEmojiEditText extends EditText {
    NoEmojiEditText(Context context) {
        super(context);
        setFilters(new InputFilter[] {(source, start, end, dest, dstart, dend) -> {
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (Character.isSurrogate(c) || c == '\uFE0F') return "";
            }
            return null;
        }});
    }
}
