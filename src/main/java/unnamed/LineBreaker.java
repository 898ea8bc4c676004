package unnamed;

import javax.microedition.lcdui.Font;

/**
 * splits text into lines no wider than maxWidth in the given font; each call continues from the
 * stored position
 */
public final class LineBreaker
{
    private Font font;
    private int maxWidth;
    private String text;
    private int position;
    
    public LineBreaker(final Font font, final String text, final int maxWidth) {
        this.maxWidth = 0;
        this.position = 0;
        this.font = font;
        this.text = text;
        this.maxWidth = maxWidth;
    }
    
    public final int nextLine() {
        return this.measureNextLine(this.maxWidth);
    }
    
    /**
     * returns the index where the next line starts, or -1 once the text is used up; characters up
     * to ' ' separate words and '\n' forces a break, e.g. "ab cd" that fits only "ab" gives 3,
     * then 5, then -1; a word too wide for a line is cut, e.g. "abcd" that fits only "ab" gives 2
     */
    public final int measureNextLine(final int width) {
        int position = this.position;
        final int length = this.text.length();
        if (this.position >= length) {
            return -1;
        }
        final int lineStart = this.position;
        while (true) {
            if (position < length && this.text.charAt(position) > ' ') {
                ++position;
                continue;
            }
            final int lineWidth = this.font.substringWidth(this.text, lineStart, position - lineStart);
            if (this.position == lineStart && lineWidth > width) {
                // the first word alone is too wide: cut it where it still fits, and the next line
                // starts at the cut; when not even one character fits, the line takes one
                do {
                    --position;
                } while (this.font.substringWidth(this.text, lineStart, position - lineStart) > width);
                this.position = position;
                if (position > lineStart) {
                    return position;
                }
                break;
            }
            if (lineWidth <= width) {
                this.position = position;
            }
            if (lineWidth > width || position >= length || this.text.charAt(position) == '\n') {
                break;
            }
            ++position;
        }
        if (this.position >= length) {
            return this.position;
        }
        return ++this.position;
    }
}
