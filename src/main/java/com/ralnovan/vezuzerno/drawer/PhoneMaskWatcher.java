package com.ralnovan.vezuzerno.drawer;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

/**
 * Keeps an input field in the shape of a mask such as "+7 (###) ###-##-##" through MaskFormatter.
 * The typed letters and digits are formatted again after every change, so literals come back
 * where they belong and a deleted character in the middle does not cut off the rest.
 */
public class PhoneMaskWatcher implements TextWatcher {

    private final MaskFormatter formatter;
    // The literals the mask starts with, such as "+7 (". The user does not type them.
    private final String prefix;
    // Set while this watcher changes the text itself, so that change is not formatted again.
    private boolean busy = false;

    public PhoneMaskWatcher(String mask) {
        formatter = new MaskFormatter(mask);
        int i = 0;
        while (i < mask.length() && "#?AULH*'".indexOf(mask.charAt(i)) == -1) {
            i++;
        }
        prefix = mask.substring(0, i);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (busy) {
            return;
        }
        String text = s.toString();

        // Skips what is left of the prefix, also when a part of it was deleted.
        int from = 0;
        for (int i = 0; i < prefix.length(); i++) {
            if (from < text.length() && text.charAt(from) == prefix.charAt(i)) {
                from++;
            }
        }

        // The masks in use take only letters and digits, so anything else after the prefix is a
        // literal. typedBefore counts the typed characters before the cursor.
        int cursor = Selection.getSelectionEnd(s);
        StringBuilder typed = new StringBuilder();
        int typedBefore = 0;
        for (int i = from; i < text.length(); i++) {
            if (Character.isLetterOrDigit(text.charAt(i))) {
                typed.append(text.charAt(i));
                if (i < cursor) {
                    typedBefore++;
                }
            }
        }

        // With nothing typed the field keeps its text, so "+7 (" and its remains can be deleted.
        if (typed.length() == 0) {
            return;
        }

        String formatted = formatter.format(prefix + typed);
        if (formatted.equals(text)) {
            return;
        }

        busy = true;
        s.replace(0, s.length(), formatted);
        busy = false;

        // The cursor goes after the same typed character as before, so deleting a literal moves
        // the cursor over it instead of getting stuck there.
        if (cursor >= 0) {
            int pos = prefix.length();
            for (int i = prefix.length(); i < formatted.length() && typedBefore > 0; i++) {
                if (Character.isLetterOrDigit(formatted.charAt(i))) {
                    typedBefore--;
                }
                pos = i + 1;
            }
            Selection.setSelection(s, Math.min(pos, s.length()));
        }
    }
}
