/*
 * Shows scrollable multi-line text with an optional picture on a MIDP canvas. setText splits input
 * into raw lines. layoutLines wraps those lines to the screen width and works out the scroll
 * range. paintText then draws the picture, the wrapped lines and a footer band from the current
 * scroll offset. onUp and onDown move that offset one font height at a time within the range
 * layoutLines set, so layoutLines must run after text or layout settings change and before
 * scrolling.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextScreen extends BaseCanvas {
    /**
     * Raw lines as split by setText; null until the first setText and again after reset. Repeated
     * setText calls append to these lines rather than replace them.
     */
    private Vector lines;
    /**
     * Lines after wrapping by layoutLines, and the only text paintText draws. The constructor
     * creates it so painting before any layout finds an empty list.
     */
    private Vector wrappedLines;
    public int backgroundColor = 0;
    private int textColor = 16777113;
    private int highlightColor = 16777215;
    /**
     * Number of font-height rows that fit below the header and footer, as counted by layoutLines.
     */
    private int lastVisibleIndex = 0;
    /**
     * Top y of the content; it equals headerHeight when unscrolled and goes negative as the
     * content moves up.
     */
    private int scrollY = 0;
    private int minScrollY = 0;
    private byte[] imageData;
    private Image image;
    /**
     * 0 places the image at the left with text indented beside it, 1 at the right edge, and any
     * other value (2) centers it above the text.
     */
    private int layoutMode = 1;
    /**
     * Rows beside the image; in layout 0 only these rows get the extra indent.
     */
    private int visibleLines = 0;
    private int indent = 0;
    private int contentHeight = 0;
    /**
     * 4 draws lines left from x, 1 centers them, and any other value right-aligns them.
     */
    public int alignment = 4;
    /**
     * imageAnchor and imageScale reach GraphicsUtils.drawTile only when imageOnly is set.
     */
    public int imageAnchor = 0;
    public int imageScale = 1;
    public boolean imageOnly;
    private String footerText = null;
    private Image footerImage = null;

    public TextScreen() {
        this.wrappedLines = new Vector();
        super.messageBox = MessageCanvas.getInstance();
    }

    /**
     * backgroundColor also becomes the scroll indicators' background, through applyStyle's bgColor.
     */
    public final void setColors(int backgroundColor, int textColor, int highlightColor) {
        this.applyStyle(backgroundColor, textColor, highlightColor, backgroundColor);
    }

    private void applyStyle(int backgroundColor, int textColor, int highlightColor, int bgColor) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.highlightColor = highlightColor;
        super.scrollBgColor = bgColor;
    }

    public final void setText(String text) {
        if (text == null) {
            return;
        }
        if (this.lines == null) {
            this.lines = new Vector();
        }

        String temp = null;
        // Start of the current segment; after a break it skips the one or two break characters.
        int lastIndex = 0;
        StringBuffer sb = new StringBuffer(text);
        int length = text.length();

        // Split on real line breaks and on the two-character sequence "\n"
        for (int i = 0; i < length; ++i) {
            char ch;
            if ((ch = sb.charAt(i)) == '\n') {
                temp = text.substring(lastIndex, i);
                this.lines.addElement(temp);
                lastIndex = i + 1;
            } else if (ch == '\\' && i + 1 < length && sb.charAt(i + 1) == 'n') {
                temp = text.substring(lastIndex, i);
                this.lines.addElement(temp);
                lastIndex = i + 2;
                ++i;
            }
        }

        // The tail after the last break is always added, even when empty. For example, "a\nb"
        // gives "a" and "b", "a\n" gives "a" and "", and empty text adds one empty line.
        if (lastIndex > 0) {
            text = text.substring(lastIndex);
        }
        this.lines.addElement(text);
    }


    private void releaseImage() {
        this.image = null;
        // Drops the decoded image and asks for garbage collection; paintText decodes it again only
        // if imageData is still set.
        System.gc();
    }

    /**
     * Colors, alignment, image options and footer stay as they are; only content and layout state
     * are cleared.
     */
    public final void reset() {
        this.lines = null;
        this.wrappedLines.removeAllElements();
        this.imageData = null;
        this.layoutMode = 1;
        this.visibleLines = 0;
        this.indent = 0;
        this.contentHeight = 0;
        this.lastVisibleIndex = 0;
        this.scrollY = 0;
        this.minScrollY = 0;
        this.releaseImage();
    }

    public final void drawContent(Graphics g) {
        // Nothing is painted while an action is pending or the canvas is hidden. Header and soft
        // keys are also skipped while a popup is shown.
        if (hasPendingAction)
            return;
        if (!super.visible)
            return;
        this.paintText(g);
        if (!super.popupShown) {
            super.drawHeader(g);
            super.drawSoftKeys(g);
        }
    }

    /**
     * Text is drawn before the header and footer (see drawContent), so those cover any lines scrolled up
     * under the title.
     */
    private void paintText(Graphics g) {
        super.drawBackground(g, this.backgroundColor);
        // Clip to the area below the header so lines scrolled above it are not drawn over it.
        g.setClip(0, super.headerHeight, screenWidth,
                screenHeight - super.headerHeight);
        // Drawing starts at scrollY, which layoutLines sets to headerHeight and the scroll methods
        // keep between minScrollY and headerHeight.
        int y = this.scrollY;

        // Draw image
        if (this.imageOnly && this.image != null) {
            // When text follows, the scaled image is centered horizontally at the scroll position,
            // and the text starts one unscaled image height lower. With no text, the image is
            // centered on the screen.
            if (this.lines != null) {
                GraphicsUtils.drawTile(g, this.image, screenWidth / 2
                        - this.image.getWidth() / this.imageScale / 2,
                        y, this.imageAnchor, this.imageScale);
                y += this.image.getHeight();
            } else {
                GraphicsUtils.drawTile(g, this.image, screenWidth / 2,
                        screenHeight / 2, this.imageAnchor, this.imageScale);
            }
        } else if (this.imageData != null || this.image != null) {
            if (this.image == null) {
                // The image is decoded from imageData on the first paint and then cached. If it is
                // wider than the screen or taller than the screen minus one font line, it is
                // scaled into that box. A decoding failure is ignored and leaves image null, so
                // nothing is drawn and decoding is tried again on the next paint.
                try {
                    this.image = Image.createImage(this.imageData, 0,
                            this.imageData.length);
                    if (this.image.getWidth() > screenWidth
                            || this.image.getHeight() > screenHeight
                            - defaultFontHeight) {
                        this.image = GraphicsUtils.scaleImage(this.image,
                                screenWidth, screenHeight - defaultFontHeight);
                    }
                } catch (Exception e) {
                }
            }

            if (this.image != null) {
                // Anchors 24, 20 and 17 are right-top, left-top and center-top in MIDP Graphics,
                // and 3 centers both ways. Only the centered layout with text pushes the text
                // below the image; layouts 0 and 1 let the text share rows beside it.
                if (this.layoutMode == 1) {
                    g.drawImage(this.image, screenWidth, y,
                            24);
                } else if (this.layoutMode == 0) {
                    g.drawImage(this.image, 0, y, 20);
                } else if (this.lines != null) {
                    g.drawImage(this.image, screenWidth / 2, y,
                            17);
                    y += this.image.getHeight();
                } else {
                    g.drawImage(this.image, screenWidth / 2,
                            (screenHeight - defaultFontHeight) / 2, 3);
                }
            }
        }

        // Two pixels of space above the first text line.
        y += 2;
        g.setColor(this.textColor);
        int lineCount = this.wrappedLines.size();

        String line = null;
        // Every wrapped line is drawn from the first one, even if it is scrolled off the top; the
        // clip hides those.
        for (int i = 0; i < lineCount; ++i) {
            line = (String) this.wrappedLines.elementAt(i);
            // In layout 0 the first visibleLines lines start right of the image; all other lines
            // start 3 pixels in.
            int x = i < this.visibleLines && this.layoutMode == 0 ? this.indent + 6 : 3;
            int colonIndex = line.indexOf(":");
            g.setFont(defaultFont);

            if (colonIndex != -1) {
                // Part up to the colon in the highlight color, the rest in the text color
                g.setColor(this.highlightColor);
                // Colon lines are centered only for alignment 1, using the width of the whole
                // line; for any other alignment they start at x. The part after the colon is
                // placed after the measured width of the label, colon included.
                if (this.alignment == 1) {
                    g.drawSubstring(line, 0, colonIndex + 1,
                            (screenWidth - defaultFont.stringWidth(line)) / 2, y, 20);
                } else {
                    g.drawSubstring(line, 0, colonIndex + 1, x, y, 20);
                }

                g.setColor(this.textColor);
                if (this.alignment == 1) {
                    g.drawSubstring(line, colonIndex + 1, line.length() - colonIndex - 1,
                            (screenWidth - defaultFont.stringWidth(line)) / 2
                                    + defaultFont.substringWidth(line, 0, colonIndex + 1), y, 20);
                } else {
                    g.drawSubstring(line, colonIndex + 1, line.length() - colonIndex - 1,
                            x + defaultFont.substringWidth(line, 0, colonIndex + 1), y, 20);
                }
            } else {
                // Regular text
                g.setColor(this.textColor);
                if (this.alignment == 4) {
                    g.drawString(line, x, y, 20);
                } else if (this.alignment == 1) {
                    // Centered in the space right of x. For example, x 3 on a 240-wide screen
                    // centers the line at 121.
                    g.drawString(line, x + (screenWidth - x) / 2, y, 17);
                } else {
                    g.drawString(line, screenWidth - x, y, 24);
                }
            }

            y += defaultFontHeight;
            // Stop once the next line would reach into the footer area at the bottom.
            if (y + defaultFontHeight > screenHeight - this.footerHeight) {
                break;
            }
        }

        // The full clip is restored so the scroll indicators and footer band can draw outside the
        // text area.
        g.setClip(0, 0, screenWidth, screenHeight);
        super.drawScrollIndicators(g);

        // A black band ending one pixel below headerHeight holds the footer text, in white and
        // centered, and the footer image at x 15.
        if (this.footerImage != null || this.footerText != null) {
            g.setColor(0);
            g.fillRect(0, super.headerHeight - this.footerImage.getHeight(), screenWidth, this.footerImage.getHeight() + 1);

            if (this.footerText != null) {
                g.setColor(16777215);
                g.drawString(this.footerText, screenWidth / 2, super.headerHeight
                        - defaultFontHeight, 17);
            }

            if (this.footerImage != null) {
                g.drawImage(this.footerImage, 15, super.headerHeight
                        - this.footerImage.getHeight() - 1, 20);
            }
        }

    }

    public final void onUp() {
        // scrollY never goes above headerHeight, which is the top of the content. scrollTop
        // records how far the view has moved from there.
        if (this.scrollY != super.headerHeight) {
            // Content moves down one line. For example, with 14-pixel lines and headerHeight 30,
            // scrollY -110 becomes -96 and scrollTop becomes 126.
            this.scrollY += 1 * defaultFontHeight;
            this.scrollY = this.scrollY > super.headerHeight ? super.headerHeight
                    : this.scrollY;
            super.scrollTop = GraphicsUtils.abs(this.scrollY
                    - super.headerHeight);
        }
    }

    public final void onDown() {
        // Content moves up one line, stopping at the minScrollY that layoutLines computed. For
        // example, with headerHeight 30, scrollTop is 140 once scrollY reaches -110.
        if (this.scrollY > this.minScrollY) {
            this.scrollY -= 1 * defaultFontHeight;
            this.scrollY = this.scrollY < this.minScrollY ? this.minScrollY
                    : this.scrollY;
            super.scrollTop = GraphicsUtils.abs(this.scrollY
                    - super.headerHeight);
        }
    }

    public final void layoutLines() {
        // This is the number of text lines beside the image. For example, contentHeight 40 with
        // defaultFontHeight 14 gives 42 / 14 + 1 = 4.
        this.visibleLines = (this.contentHeight + 2) / defaultFontHeight + 1;
        // Text beside the image wraps narrower by the image indent; full-width lines keep a
        // 12-pixel margin.
        int wrapWidth = screenWidth - this.indent - 12;
        int imgMaxWidth = screenWidth - 12;
        if (this.lines != null) {
            // The centered layout wraps every line to full width. The other layouts give
            // wrapLinesLimited both widths and visibleLines, for the rows beside the image.
            if (this.layoutMode != 2) {
                this.wrappedLines = GraphicsUtils.wrapLinesLimited(this.lines,
                        defaultFont, wrapWidth,
                        this.visibleLines, imgMaxWidth);
            } else {
                this.wrappedLines = GraphicsUtils.wrapLines(this.lines,
                        defaultFont, imgMaxWidth);
            }
        }

        int y = super.headerHeight + super.footerHeight;
        int i = 0;

        // Count the lines that fit between the title and the bottom of the screen
        for (this.lastVisibleIndex = i; y + defaultFontHeight < screenHeight; y += defaultFontHeight) {
            ++this.lastVisibleIndex;
        }

        int hiddenLines;
        // In the centered layout the image takes visibleLines rows above the text, so those rows
        // count towards the hidden lines and scrollHeight.
        if (this.layoutMode == 2) {
            hiddenLines = this.visibleLines + this.wrappedLines.size()
                    - this.lastVisibleIndex;
            this.scrollHeight = (this.visibleLines + this.wrappedLines.size())
                    * defaultFontHeight;
        } else {
            hiddenLines = this.wrappedLines.size() - this.lastVisibleIndex;
            this.scrollHeight = this.wrappedLines.size() * defaultFontHeight;
        }

        // minScrollY is the furthest the content may move up. For example, headerHeight 30, 10
        // hidden lines and spacing 14 give 30 - 140 = -110. If nothing is hidden, scrolling is
        // pinned at headerHeight.
        this.minScrollY = hiddenLines < 0 ? super.headerHeight : super.headerHeight
                - hiddenLines * defaultFontHeight;
        // Each layout returns the view to the top of the content.
        this.scrollY = super.headerHeight;
    }
}
