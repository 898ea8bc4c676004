/*
 * Holds the state of one form field (label, text, password, checkbox, radio, button or multi-line
 * text) as public fields read and set directly by drawing and key code. For password fields
 * maskBuffer mirrors text with stars: setTextAndCaret resizes it to the text length,
 * updateMaskWithCaret and maskAll rebuild it, and replaceMaskCharAtCaret replaces the star at the
 * caret or adds one at the end. The mask methods do nothing for other types.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class TextInput
{

    /**
     * inputType is compared with these constants; in getLineCount, values that match none of the
     * listed non-text types are counted as one-line text fields.
     */
    public static final int TEXTINPUT_PASSWORD = 3;
    public static final int TEXTINPUT_MULTILINE = 13;
    public static final int TEXTINPUT_LABEL = -1;
    public static final int TEXTINPUT_CHECKBOX = 4;
    public static final int TEXTINPUT_RADIO = 7;
    public static final int TEXTINPUT_BUTTON = 11;
    public int colorBack;
    public int colorBorder;
    public int colorCursor;
    /**
     * Flips between 1 and 0 through toggleCheckState or switchCheckState, which behave the same.
     */
    public int checkState;

    public String title;
    public String text;
    public Image leftIcon;
    public Image rightIcon;
    public int inputType;
    public int alignment;
    public Font font;
    private StringBuffer maskBuffer;
    public int caret;
    public boolean clearOnNextKey;
    public boolean hideLabel;
    public boolean arrowsMoveCaret;
    public String[] options;
    public int index;
    public int xOffset;
    public int scrollOffset;
    public Image gridImage;
    public int gridColumns;
    public int gridRows;
    public int gridCellCount;
    /**
     * setTextAndCaret ignores text longer than this; 0 removes the limit.
     */
    public int maxChars;
    public int fixedWidth;
    public boolean hasFixedWidth;
    public Command command;
    public boolean buttonDown;
    public int rowCount;
    public boolean enabled;
    public int indent;

    public TextInput(String title, Image rightIcon)
    {
        this(title, rightIcon, TEXTINPUT_LABEL, 4, null);
    }

    public TextInput(String title, Image rightIcon, int inputType)
    {
        this(title, rightIcon, inputType, 4, null);
    }

    public TextInput(String title, Image rightIcon, int inputType, int alignment, Font font)
    {
        this.colorBack = 0xA2C0DB;
        this.colorBorder = 0x0A4579;
        this.colorCursor = 0xFFCC33;
        this.checkState = 1;
        this.inputType = 0;
        this.alignment = 0;
        this.maskBuffer = new StringBuffer();
        this.caret = 0;
        this.clearOnNextKey = false;
        this.hideLabel = false;
        this.arrowsMoveCaret = false;
        this.options = null;
        this.index = 0;
        this.xOffset = 0;
        this.scrollOffset = 0;
        this.gridColumns = 0;
        this.gridRows = 0;
        this.gridCellCount = 0;
        this.maxChars = 97;
        this.hasFixedWidth = false;
        this.command = null;
        this.buttonDown = false;
        this.rowCount = 0;
        this.enabled = true;
        this.indent = 0;

        this.title = title;
        this.inputType = inputType;
        this.alignment = alignment;
        this.font = font != null ? font : AppUi.smallFont;
        // Only the label type starts with a null text; every other input type starts with an
        // empty string, so text-based methods need a non-label input.
        this.text = inputType != TEXTINPUT_LABEL ? "" : null;
    }

    /**
     * options must be set and index within it, or the array access throws.
     */
    public String getSelectedOption() {
        return options[index];
    }

    public int getSelectedIndex() {
        return index;
    }

    public final void toggleCheckState() {
        checkState = checkState == 1 ? 0 : 1;
    }

    public final void switchCheckState() {
        checkState = checkState == 1 ? 0 : 1;
    }

    public final String getMaskedText() {
        return maskBuffer.toString();
    }

    public final char[] getTextChars() {
        return text.toCharArray();
    }

    public final void setText(String s) {
        setTextAndCaret(s, true, true);
    }

    /**
     * Empty input becomes "", and text over maxChars is ignored, leaving text and caret as they
     * were. The first flag moves the caret to the end; the second resizes a password mask by
     * adding or removing stars at its front, e.g. a 5-character text with a 3-star mask gets 2
     * more.
     */
    public final void setTextAndCaret(String s, boolean flag, boolean flag1)
    {
        if(GraphicsUtils.isEmpty(s))
            s = "";
        if(s.length() > maxChars && maxChars != 0)
            return;
        text = s;
        if(flag)
            caret = text.length();
        if(inputType == TEXTINPUT_PASSWORD && flag1)
        {
            int i = text.length();
            int j;
            for(j = maskBuffer.length(); i > j; j = maskBuffer.append('*').length())
                ;
            for(; j > i; j = maskBuffer.deleteCharAt(0).length())
                ;
        }
    }

    /**
     * Shows the character at the caret and stars elsewhere; a caret at the end of the text shows
     * only stars.
     */
    public final void updateMaskWithCaret() {
        if(inputType != TEXTINPUT_PASSWORD) {
            return;
        }
        maskBuffer.delete(0, maskBuffer.length());
        for(int i = 0; i < text.length(); i++)
            if(caret >= 0 && i == caret) {
                maskBuffer.append(text.charAt(i));
            } else {
                maskBuffer.append('*');
            }
    }

    public final void maskAll() {
        if(inputType != TEXTINPUT_PASSWORD)
            return;
        maskBuffer.delete(0, maskBuffer.length());
        for(int i = 0; i < text.length(); i++)
            maskBuffer.append('*');
    }

    /**
     * Leaves caret and mask unchanged, so callers must keep them in range themselves.
     */
    public final void setTextChars(char ac[]) {
        text = new String(ac);
    }

    /**
     * The caret stays within 0..text length, one past the last character being the end position.
     */
    public final void caretRight() {
        caret++;
        if(caret > text.length()) {
            caret = text.length();
        }
    }

    public final void caretLeft() {
        caret--;
        if(caret < 0) {
            caret = 0;
        }
    }

    public final void clear() {
        caret = 0;
        text = "";
        if(inputType == TEXTINPUT_PASSWORD) {
            maskBuffer.delete(0, maskBuffer.length());
        }
    }

    /**
     * Text and password fields take two lines when a title is shown and one otherwise; multi-line
     * fields take rowCount plus one for a title; the remaining types take one.
     */
    public final int getLineCount()
    {
        if (inputType != TEXTINPUT_LABEL && inputType != TEXTINPUT_CHECKBOX && inputType != TEXTINPUT_RADIO && inputType != TEXTINPUT_MULTILINE && inputType != TEXTINPUT_BUTTON)
            return title == null || hideLabel ? 1 : 2;

        if (inputType == TEXTINPUT_MULTILINE)
            return title == null ? rowCount : rowCount + 1;

        return 1;
    }

    /**
     * With the caret inside the mask the length stays the same; at the end a star is added, e.g.
     * "***" with caret 3 becomes "****".
     */
    public final void replaceMaskCharAtCaret() {

        if(inputType != TEXTINPUT_PASSWORD)
            return;
        if(maskBuffer.length() > caret)
            maskBuffer.deleteCharAt(caret);
        maskBuffer.insert(caret, '*');
    }

}
