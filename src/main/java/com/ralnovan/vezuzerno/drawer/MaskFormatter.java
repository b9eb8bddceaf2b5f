package com.ralnovan.vezuzerno.drawer;

import java.util.ArrayList;

/**
 * Formats a value according to a mask.
 *
 * <p>
 * Special mask characters:
 * <table cellpadding=4 cellspacing=4 border=1 summary="Legend of special mask characters">
 * <tr><td><b>Mask Char</b></td><td><b>Description</b></td></tr>
 * <tr><td>'</td><td>Escapes the following character, which is then used as a literal</td></tr>
 * <tr><td>#</td><td>Any valid number, uses Character.isDigit</td></tr>
 * <tr><td>?</td><td>Any character (Character.isLetter)</td></tr>
 * <tr><td><b>A</b></td><td>Any character or number (Character.isLetter or Character.isDigit)</td></tr>
 * <tr><td>H</td><td>Any hex character (0-9, a-f or A-F)</td></tr>
 * <tr><td><b>U</b></td><td>Any character (Character.isLetter). All lowercase letters are mapped to upper case.</td></tr>
 * <tr><td><b>L</b></td><td>Any character (Character.isLetter). All upper case letters are mapped to lower case.</td></tr>
 * <tr><td>*</td><td>Anything</td></tr>
 * </table>
 * Any other mask character is inserted as a literal.
 */
public class MaskFormatter {


    /**
     * When not null, these restrict or forbid characters for non-literal slots. The check runs
     * after transform, so a U slot compares the uppercased character.
     */
    private String allowedChars;
    private String excludedChars;

    /**
     * String that should be inserted into positions that the user has not
     * input yet, null indicates the placeHolder character should be used.
     */
    private String fillChars;

    /**
     * Character inserted into positions that have no input when no fill string is set.
     */
    private char placeholder = ' ';

    /**
     * Shared empty array used when the mask is null or compiles to no slots.
     */
    private static final Slot[] EMPTY_SLOTS = new Slot[0];

    private String mask;

    /**
     * Creates a formatter with no mask.
     */
    public MaskFormatter() {
    }

    /**
     * Creates a MaskFormatter with the specified mask.
     *
     * @param mask String used to format input.
     */
    public MaskFormatter(String mask) {
        this();
        setMask(mask);
    }

    /**
     * Array of the Slots compiled from the mask.
     */
    private transient Slot[] slots = EMPTY_SLOTS;

    /**
     * Base slot, used directly for '*'. It accepts any character that passes the allowed and
     * excluded checks.
     */
    public class Slot {

        /**
         * Returns true if this slot is a literal.
         */
        public boolean isLiteral() {
            return false;
        }

        /**
         * Returns true if <code>c</code> matches this Slots mask.
         */
        public boolean accepts(char c) {
            // A literal accepts only the character it would emit itself.
            if (isLiteral()) {
                return (transform(c) == c);
            }

            c = transform(c);

            String allowedChars = getAllowedChars();
            if (allowedChars != null &&
                    allowedChars.indexOf(c) == -1) {
                return false;
            }

            String excludedChars = getExcludedChars();
            if (excludedChars != null &&
                    excludedChars.indexOf(c) != -1) {
                return false;
            }
            return true;
        }

        /**
         * Converts <code>c</code> and returns the result, or <code>c</code>.
         */
        public char transform(char c) {
            return c;
        }

        /**
         * Applys the mask to the buffer. This will update the cursor as
         * necessary. Returns false once the value is used up or a character
         * is not accepted.
         */
        public boolean apply(StringBuffer buffer, String value,
                             int[] index, String placeHolder) {
            // The cursor is kept in a one-element array so each slot advances it for the slots
            // after it.
            int pos = index[0];
            char c;
            boolean atEnd = (pos >= value.length());

            if (!atEnd) {
                c = value.charAt((pos));
            } else {
                c = 0;
            }
            // Once the value is used up, this slot emits nothing and formatting ends. Mask "(###)"
            // on "12" gives "(12".
            if (atEnd) {
                return false;
            }
            // A literal is always written. It consumes the input character only when the input
            // already holds that literal, so "12" and "(12)" both give "(12)" under mask "(##)".
            if (isLiteral()) {
                buffer.append(transform(c));

                if (!atEnd && c == transform(c)) {
                    index[0]++;
                }
            } else if (atEnd) {
                buffer.append((placeHolder != null && pos <
                        placeHolder.length()) ? placeHolder.charAt(pos) :
                        getPlaceholder());
                index[0]++;
            } else if (accepts(c)) {
                buffer.append(transform(c));
                index[0]++;
            } else {
                // A rejected character ends formatting, and the output keeps only what was built
                // before it.
                return false;
            }
            return true;
        }
    } // Slot


    /**
     * A LiteralSlot matches and inserts the character it was created with.
     */
    public class LiteralSlot extends Slot {
        private char literal;

        /**
         * Creates a LiteralSlot representing the specified character.
         */
        public LiteralSlot(char aLiteral) {
            super();
            literal = aLiteral;
        }

        /**
         * Always true for a literal slot.
         */
        public boolean isLiteral() {
            return true;
        }

        /**
         * Any input maps to the literal, which is why accepts is true only for that character.
         */
        public char transform(char aChar) {
            return literal;
        }
    } // LiteralSlot

    /**
     * A DigitSlot will match any valid digit.
     */
    private class DigitSlot extends Slot {

        public boolean accepts(char c) {
            return Character.isDigit(c) && super.accepts(c);
        }

    } // DigitSlot

    /**
     * Defines a Slot for a letter.
     */
    private class LetterSlot extends Slot {

        public boolean accepts(char c) {
            return Character.isLetter(c) && super.accepts(c);
        }

    } // LetterSlot


    /**
     * Defines a Slot for any letter or digit.
     */
    private class AlnumSlot extends Slot {

        public boolean accepts(char c) {
            return Character.isLetterOrDigit(c) && super.accepts(c);
        }

    } // AlnumSlot


    /**
     * LowerLetterSlot will match any letter and returns it in lowercase.
     */
    private class LowerLetterSlot extends Slot {

        public boolean accepts(char c) {
            return Character.isLetter(c) && super.accepts(c);
        }

        public char transform(char c) {
            return Character.toLowerCase(c);
        }
    } // LowerLetterSlot


    /**
     * UpperLetterSlot will match any letter and returns it in uppercase.
     */
    private class UpperLetterSlot extends Slot {

        public boolean accepts(char c) {
            return Character.isLetter(c) && super.accepts(c);
        }

        public char transform(char c) {
            return Character.toUpperCase(c);
        }
    } // UpperLetterSlot


    /**
     * HexDigitSlot matches any number 0-9 or a-f (upper or lower cased).
     */
    private class HexDigitSlot extends Slot {

        public boolean accepts(char c) {
            // Lowercase a-f is accepted, and transform writes it in uppercase.
            return ("0123456789abcedfABCDEF".indexOf(c) != -1) &&
                    super.accepts(c);
        }

        public char transform(char c) {
            return Character.isDigit(c) ? c : Character.toUpperCase(c);
        }
    } // HexDigitSlot

    /**
     * Returns the mask used to format values.
     */
    public String getMask() {
        return mask;
    }

    /**
     * Returns the value formatted by the mask.
     */
    public String format(Object value)  {
        // A null value is treated as "". That always gives an empty result, because the first slot
        // finds no input.
        if (value == null) {
            value = "";
        }
        StringBuffer stringBuffer = new StringBuffer();
        // format does not need the final cursor position.
        int[] ignore = new int[1];
        String string = value.toString();
        String filler = getFillChars();

        applySlots(stringBuffer, string, ignore, filler, slots);
        return stringBuffer.toString();
    }

    /**
     * Applies the slots in order to the value, stopping at the first slot
     * that cannot be applied.
     */
    private void applySlots(StringBuffer buffer, String value, int[] index,
                           String placeHolder, Slot[] slots) {
        for (int counter = 0; counter < slots.length; counter++) {
            if (!slots[counter].apply(buffer, value, index, placeHolder)) {
                break;
            }
        }
    }

    /**
     * Creates the Slots based on the mask.
     */
    private void compileMask() {
        // Makes one slot per mask character, except that a quote and the character after it become
        // one literal slot.
        ArrayList<Slot> collection = new ArrayList<Slot>();
        String mask = getMask();
        if (mask != null) {
            int last = mask.length();
            for (int counter = 0; counter < last; counter++) {
                char mChar = mask.charAt(counter);
                Slot slot = null;
                switch (mChar) {
                    case 'A':
                        /* Any letter or number */
                        slot = new AlnumSlot();
                        break;
                    case 'U':
                        /* Any letter, converted to uppercase */
                        slot = new UpperLetterSlot();
                        break;
                    case 'L':
                        /* Any letter, converted to lowercase */
                        slot = new LowerLetterSlot();
                        break;
                    case 'H':
                        /* Any hex value */
                        slot = new HexDigitSlot();
                        break;
                    case '?':
                        /* Any letter */
                        slot = new LetterSlot();
                        break;
                    case '#':
                        /* Any numeric */
                        slot = new DigitSlot();
                        break;
                    // "'#" gives a literal '#'. A lone quote at the end of the mask adds no slot.
                    case '\'':
                        /* The literal value that follows */
                        counter++;
                        if (counter < last) {
                            collection.add(new LiteralSlot(mask.
                                    charAt(counter)));
                        }
                        break;
                    case '*':
                        /* Anything */
                        slot = new Slot();
                        break;
                    default:
                        slot = new LiteralSlot(mChar);
                        break;
                }
                if (slot != null) {
                    collection.add(slot);
                }
            }
        }
        if (collection.size() == 0) {
            this.slots = EMPTY_SLOTS;
        } else {
            this.slots = new Slot[collection.size()];
            collection.toArray(this.slots);
        }
    }

    /** Sets the mask used to format values and compiles it. */
    public void setMask(final String mask) {
        // Recompiles right away, so the slots always match the current mask.
        this.mask = mask;
        compileMask();
    }

    /**
     * Returns the valid characters that can be input for the unspecified slots
     * in the mask, or null, if all characters are allowed.
     */
    public String getAllowedChars() {
        return allowedChars;
    }

    /**
     * Returns the characters in the mask that can not be input for the
     * unspecified slots in the mask, or null, if all characters are allowed.
     */
    public String getExcludedChars() {
        return excludedChars;
    }

    /**
     * @return Returns the characters used for positions that have no input yet
     */
    public String getFillChars() {
        return fillChars;
    }

    /**
     * @return Returns the placeholder char to be used when no value entered.
     */
    public char getPlaceholder() {
        return placeholder;
    }
}
