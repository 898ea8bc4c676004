package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtils
{

    private GraphicsUtils()
    {
    }

    /**
     * Wraps by a single period, so only values within one period of the range 0..count-1 come back
     * in range. For example -1 with 5 gives 4, and 7 with 5 gives 2.
     */
    public static byte wrapByte(byte value, byte count)
    {
        if(value < 0)
            return (byte)(value + count);
        if(value > count - 1)
            return (byte)(value - count);
        else
            return value;
    }

    public static final int wrapInt(int value, int count)
    {
        if(value < 0)
            return value + count;
        if(value > count - 1)
            return value - count;
        else
            return value;
    }

    public static final boolean isEmpty(String s)
    {
        return s == null || s.length() <= 0;
    }

    /**
     * A zero target width or height is derived from the aspect ratio. For example 100x50 scaled to
     * width 0 and height 25 gives width 50. The image is scaled in two nearest-pixel passes, first
     * columns and then rows.
     */
    public static final Image scaleImage(Image image, int width, int height)
    {
        int sourceWidth = image.getWidth();
        int sourceHeight = image.getHeight();
        if(width == 0)
            width = (sourceWidth * height) / sourceHeight;
        else
        if(height == 0)
            height = (sourceHeight * width) / sourceWidth;
        Image columns = Image.createImage(width, sourceHeight);
        Graphics g = columns.getGraphics();
        // This is a 16.16 fixed-point source step, started at half a step so that each sample
        // lands at the pixel centre. For example 100 to 50 gives a step of 2<<16.
        int step = (sourceWidth << 16) / width;
        int source = step / 2;
        for(int x = 0; x < width; x++)
        {
            g.setClip(x, 0, 1, sourceHeight);
            g.drawImage(image, x - (source >> 16), 0, Graphics.TOP | Graphics.LEFT);
            source += step;
        }

        Image scaled = Image.createImage(width, height);
        Graphics rows = scaled.getGraphics();
        int rowStep = (sourceHeight << 16) / height;
        int rowSource = rowStep / 2;
        for(int y = 0; y < height; y++)
        {
            rows.setClip(0, y, width, 1);
            rows.drawImage(columns, 0, y - (rowSource >> 16), Graphics.TOP | Graphics.LEFT);
            rowSource += rowStep;
        }

        System.gc();
        return scaled;
    }

    private static Vector split(String s, String separator)
    {
        return splitInto(s, separator, null);
    }

    private static Vector splitInto(String s, String separator, Vector v)
    {
        if(v == null)
            v = new Vector(2, 1);
        int start = 0;
        int end = 0;
        // Empty pieces are kept, and input with no separator gives a vector holding the whole
        // string.
        for(; (end = s.indexOf(separator, start)) > -1; start = end + separator.length())
            v.addElement(s.substring(start, end));

        v.addElement(start > 0 ? s.substring(start) : s);
        return v;
    }

    public static final Vector wrapText(String s, Font font, int width)
    {
        // The separator is the two characters backslash and n, not a newline.
        return wrapLinesLimited(split(s, "\\n"), font, width, Integer.MAX_VALUE, width);
    }

    public static final Vector wrapLines(Vector v, Font font, int width)
    {
        return wrapLinesLimited(v, font, width, Integer.MAX_VALUE, width);
    }

    /**
     * Lines no wider than width are passed through unchanged. Wider lines are split by LineBreaker,
     * and once maxLines output lines exist, later breaks use width laterWidth.
     */
    public static final Vector wrapLinesLimited(Vector v, Font font, int width, int maxLines, int laterWidth)
    {
        Vector lines = new Vector();
        int count = v.size();
        for(int index = 0; index < count; index++)
        {
            String s = (String)v.elementAt(index);
            if(font.stringWidth(s) > width)
            {
                LineBreaker wrapper = new LineBreaker(font, s, width);
                int start = 0;
                // once maxLines lines exist, further breaks are taken at width laterWidth
                int end = lines.size() >= maxLines ? wrapper.measureNextLine(laterWidth) : wrapper.nextLine();
                while(end != -1)
                {
                    lines.addElement(s.substring(start, end));
                    start = end;
                    end = lines.size() >= maxLines ? wrapper.measureNextLine(laterWidth) : wrapper.nextLine();
                }
            } else
            {
                lines.addElement(s);
            }
        }

        lines.trimToSize();
        return lines;
    }

    public static final String ellipsize(String s, Font font, int width)
    {
        // Strings of 3 chars or fewer are returned as they are, even when too wide.
        if(s.length() <= 3)
            return s;
        if(font.stringWidth(s) > width)
        {
            int textWidth = width - font.stringWidth("...");
            int length;
            for(length = 0; length < s.length() && font.substringWidth(s, 0, length) < textWidth; length++);
            // Drops the last character measured so that the text plus "..." stays within width. A
            // width at or below the width of "..." makes length 0, and then substring(0, -1) throws.
            s = s.substring(0, length - 1) + "...";
        }
        return s;
    }

    public static final int abs(int i)
    {
        return i < 0 ? -i : i;
    }

    public static final boolean equalsIgnoreCase(String s, String s1)
    {
        if(s == null && s1 == null)
            return true;
        if(s == null || s1 == null)
            return false;
        else
            return s.toLowerCase().equals(s1.toLowerCase());
    }

    /**
     * The image is a glyph grid of columns by rows, and each char c is drawn from column
     * c % columns and row (c - 32) / columns. The text is centred on x and the clip is reset
     * afterwards.
     */
    public static void drawText(Image image, Graphics g, String s, int x, int y, int columns, int rows)
    {
        int glyphWidth = image.getWidth() / columns;
        int glyphHeight = image.getHeight() / rows;
        int left = x - (s.length() / 2) * glyphWidth;
        for(int index = 0; index < s.length(); index++)
        {
            char c = s.charAt(index);
            g.setClip((left + index * glyphWidth) - 2, y, glyphWidth, glyphHeight);
            g.drawImage(image, (left + index * glyphWidth) - 2 - (c % columns) * glyphWidth, y - ((c - 32) / columns) * glyphHeight, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, AppUi.screenWidth, AppUi.screenHeight);
    }

    public static void drawTile(Graphics g, Image image, int x, int y, int frame, int frames)
    {
        int frameWidth = image.getWidth() / frames;
        g.setClip(x, y, frameWidth, image.getHeight());
        g.drawImage(image, x - frame * frameWidth, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, AppUi.screenWidth, AppUi.screenHeight);
    }

    public static Image getTile(Image image, int cell, int columns, int rows, int transform)
    {
        return cropTile(image, cell, columns, rows, 0, transform);
    }

    private static Image cropTile(Image image, int cell, int columns, int rows, int inset, int transform)
    {
        int cellWidth = image.getWidth() / columns;
        int cellHeight = image.getHeight() / rows;
        // Cuts the cell from a grid columns wide and rows high, in row-major order, applying
        // transform.
        return Image.createImage(image, (cell % columns) * cellWidth + inset, (cell / columns) * cellHeight + inset, cellWidth - inset, cellHeight - inset, transform);
    }

    public static Image createBlankImage(int width, int height)
    {
        Image image = null;
        try
        {
            int pixels[] = new int[width * height];
            for(int i = 0; i < pixels.length; i++)
                pixels[i] = 0x9fffffff;

            image = Image.createRGBImage(pixels, width, height, true);
        }
        catch(Exception exception) { }
        return image;
    }

}
