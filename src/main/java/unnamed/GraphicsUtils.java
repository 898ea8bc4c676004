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
     * Wraps by a single period, so only values within one period of the range 0..byte1-1 come back
     * in range. For example -1 with 5 gives 4, and 7 with 5 gives 2.
     */
    public static byte wrapByte(byte byte0, byte byte1)
    {
        if(byte0 < 0)
            return (byte)(byte0 + byte1);
        if(byte0 > byte1 - 1)
            return (byte)(byte0 - byte1);
        else
            return byte0;
    }

    public static final int wrapInt(int i, int j)
    {
        if(i < 0)
            return i + j;
        if(i > j - 1)
            return i - j;
        else
            return i;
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
    public static final Image scaleImage(Image image, int i, int j)
    {
        int k = image.getWidth();
        int l = image.getHeight();
        if(i == 0)
            i = (k * j) / l;
        else
        if(j == 0)
            j = (l * i) / k;
        Image image1 = Image.createImage(i, l);
        Graphics g = image1.getGraphics();
        // This is a 16.16 fixed-point source step, started at half a step so that each sample
        // lands at the pixel centre. For example 100 to 50 gives a step of 2<<16.
        int i1 = (k << 16) / i;
        int j1 = i1 / 2;
        for(int k1 = 0; k1 < i; k1++)
        {
            g.setClip(k1, 0, 1, l);
            g.drawImage(image, k1 - (j1 >> 16), 0, Graphics.TOP | Graphics.LEFT);
            j1 += i1;
        }

        Image image2 = Image.createImage(i, j);
        Graphics g1 = image2.getGraphics();
        int l1 = (l << 16) / j;
        int i2 = l1 / 2;
        for(int j2 = 0; j2 < j; j2++)
        {
            g1.setClip(0, j2, i, 1);
            g1.drawImage(image1, 0, j2 - (i2 >> 16), Graphics.TOP | Graphics.LEFT);
            i2 += l1;
        }

        System.gc();
        return image2;
    }

    private static Vector split(String s, String s1)
    {
        return splitInto(s, s1, null);
    }

    private static Vector splitInto(String s, String s1, Vector v)
    {
        if(v == null)
            v = new Vector(2, 1);
        int i = 0;
        int j = 0;
        // Empty pieces are kept, and input with no separator gives a vector holding the whole
        // string.
        for(; (j = s.indexOf(s1, i)) > -1; i = j + s1.length())
            v.addElement(s.substring(i, j));

        v.addElement(i > 0 ? s.substring(i) : s);
        return v;
    }

    public static final Vector wrapText(String s, Font font, int i)
    {
        // The separator is the two characters backslash and n, not a newline.
        return wrapLinesLimited(split(s, "\\n"), font, i, Integer.MAX_VALUE, i);
    }

    public static final Vector wrapLines(Vector v, Font font, int i)
    {
        return wrapLinesLimited(v, font, i, Integer.MAX_VALUE, i);
    }

    /**
     * Lines no wider than i are passed through unchanged. Wider lines are split by LineBreaker,
     * and once j output lines exist, later breaks use width k.
     */
    public static final Vector wrapLinesLimited(Vector v, Font font, int i, int j, int k)
    {
        Vector v1 = new Vector();
        int i1 = v.size();
        for(int l1 = 0; l1 < i1; l1++)
        {
            String s = (String)v.elementAt(l1);
            if(font.stringWidth(s) > i)
            {
                LineBreaker wrapper = new LineBreaker(font, s, i);
                int l = 0;
                // once j lines exist, further breaks are taken at width k
                int k1 = v1.size() >= j ? wrapper.measureNextLine(k) : wrapper.nextLine();
                while(k1 != -1)
                {
                    v1.addElement(s.substring(l, k1));
                    l = k1;
                    k1 = v1.size() >= j ? wrapper.measureNextLine(k) : wrapper.nextLine();
                }
            } else
            {
                v1.addElement(s);
            }
        }

        v1.trimToSize();
        return v1;
    }

    public static final String ellipsize(String s, Font font, int i)
    {
        String s1 = s;
        // Strings of 3 chars or fewer are returned as they are, even when too wide.
        if(s.length() <= 3)
            return s;
        if(font.stringWidth(s1) > i)
        {
            int j = i - font.stringWidth("...");
            int k;
            for(k = 0; k < s1.length() && font.substringWidth(s1, 0, k) < j; k++);
            // Drops the last character measured so that the text plus "..." stays within i. An i
            // at or below the width of "..." makes k 0, and then substring(0, -1) throws.
            s1 = s1.substring(0, k - 1) + "...";
        }
        return s1;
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
     * The image is a glyph grid of k columns by l rows, and each char c is drawn from column c % k
     * and row (c - 32) / k. The text is centred on x and the clip is reset afterwards.
     */
    public static void drawText(Image image, Graphics g, String s, int i, int j, int k, int l)
    {
        int i1 = image.getWidth() / k;
        int j1 = image.getHeight() / l;
        int k1 = i - (s.length() / 2) * i1;
        for(int l1 = 0; l1 < s.length(); l1++)
        {
            char c = s.charAt(l1);
            g.setClip((k1 + l1 * i1) - 2, j, i1, j1);
            g.drawImage(image, (k1 + l1 * i1) - 2 - (c % k) * i1, j - ((c - 32) / k) * j1, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, AppUi.screenWidth, AppUi.screenHeight);
    }

    public static void drawTile(Graphics g, Image image, int i, int j, int k, int l)
    {
        int i1 = image.getWidth() / l;
        g.setClip(i, j, i1, image.getHeight());
        g.drawImage(image, i - k * i1, j, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, AppUi.screenWidth, AppUi.screenHeight);
    }

    public static Image getTile(Image image, int i, int j, int k, int l)
    {
        return cropTile(image, i, j, k, 0, l);
    }

    private static Image cropTile(Image image, int i, int j, int k, int l, int i1)
    {
        int j1 = image.getWidth() / j;
        int k1 = image.getHeight() / k;
        // Cuts cell i from a grid j cells wide and k high, in row-major order, applying transform
        // i1.
        return Image.createImage(image, (i % j) * j1 + l, (i / j) * k1 + l, j1 - l, k1 - l, i1);
    }

    public static Image createBlankImage(int i, int j)
    {
        Image image = null;
        try
        {
            int ai[] = new int[i * j];
            for(int k = 0; k < ai.length; k++)
                ai[k] = 0x9fffffff;

            image = Image.createRGBImage(ai, i, j, true);
        }
        catch(Exception exception) { }
        return image;
    }

}
