/*
 * Wraps token-delimited ranges of a text in character styles and removes the tokens as it goes.
 */
package com.melrolin.utils;

import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;

/**
 * Text span helpers.
 */
public class StringUtils {

    /**
     * Removes each pair of tokens and applies the styles to the text between them:
     * ("[c]Name[c] Premium", "[c]", bold) gives "Name Premium" with "Name" bold. A token without
     * a closing partner stays in the text.
     */
    public static CharSequence setSpanBetweenTokens(CharSequence text, String token, CharacterStyle... cs) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        int tokenLen = token.length();
        int start = ssb.toString().indexOf(token);
        while (start > -1) {
            // Searches for the closing token after the opening one. Without one, the loop stops
            // and any later tokens stay in the text.
            int end = ssb.toString().indexOf(token, start + tokenLen);
            if (end < 0) {
                break;
            }
            // Deleting the closing token first keeps start valid, and end is then moved back by
            // the token's length. "[c]Name[c] Premium" gives start 0, end 7, then the text "Name
            // Premium" with a span over 0..4.
            ssb.delete(end, end + tokenLen);
            ssb.delete(start, start + tokenLen);
            end -= tokenLen;
            for (CharacterStyle c : cs) {
                // A span object can be attached only once, so each range gets a wrapped copy of
                // every style.
                ssb.setSpan(CharacterStyle.wrap(c), start, end, 0);
            }
            start = ssb.toString().indexOf(token, end);
        }
        return ssb;
    }
}
