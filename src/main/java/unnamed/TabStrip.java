/*
 * Draws a horizontal strip of ContactItem tabs below the header, with arrow images when not every
 * tab fits. relayout sizes all cells from the widest and tallest item, counts how many fit, and
 * keeps the selected tab inside the window that starts at firstVisible; addTab and size changes
 * run it again. moveLeft, moveRight and setSelectedIndex move the selection and the window
 * together. drawContent paints only the tabs in that window, plus an underline in the selected
 * tab's colour.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TabStrip extends BaseCanvas {
    /**
     * Holds ContactItem objects; itemCount follows its size through addTab and clear.
     */
    private Vector items;
    private int visibleCount = 0;
    private int maxWidth = 0;
    public int itemCount = 0;
    private int cellWidth = 0;
    private int cellHeight = 0;
    private int underlineHeight = 0;
    private int firstVisible = 0;
    /**
     * Bound passed to GraphicsUtils.wrapByte when firstVisible moves; addTab sets it to itemCount
     * - visibleCount + 1, never below 0.
     */
    private int scrollRange = 0;
    public boolean showText = false;
    private Image leftArrow;
    private Image rightArrow;
    /**
     * Set by relayout when not every tab fits; the arrows are drawn only then.
     */
    private boolean overflow = false;
    private int inactiveColor;
    private int borderColor;
    private int backgroundColor = 16777215;
    private int tabColor = 3109806;
    private int textColor = 16777215;
    private Font font = AppUi.smallFont;

    public TabStrip() {
        this.items = new Vector(5, 1);
        // The field defaults are replaced by the CTUS, CTBF and CTBG hex settings when settings
        // exist.
        if (AppController.settings != null) {
            this.tabColor = AppController.settings.getHex("CTUS");
            this.textColor = AppController.settings.getHex("CTBF");
            this.backgroundColor = AppController.settings.getHex("CTBG");
        }
    }

    public final void sizeChanged(int width, int height) {
        super.sizeChanged(width, height);
        relayout();
    }

    public final void setArrows(Image left, Image right) {
        leftArrow = left;
        rightArrow = right;
    }

    /**
     * A non-zero width caps the measured tab width; 0 means no cap.
     */
    public final void setMaxWidth(int width) {
        maxWidth = width;
        relayout();
    }

    public final void relayout() {
        // Does nothing without tabs. The cell width is the widest icon, plus its text when
        // showText is set, capped by maxWidth and padded by 4. The height is the tallest icon or
        // the font height, whichever is larger, plus 4.
        if (itemCount == 0) {
            return;
        }
        int widest = 0;
        int tallest = 0;
        for (byte i = 0; i < itemCount; i++) {
            ContactItem item = (ContactItem) items.elementAt(i);
            int width = item.getWidth();
            if (showText) {
                width += font.stringWidth(item.text);
            }
            if (width > widest) {
                widest = width;
            }
            if (item.getHeight() > tallest) {
                tallest = item.getHeight();
            }
        }
        if (tallest < font.getHeight()) {
            tallest = font.getHeight();
        }
        if (maxWidth != 0 && widest > maxWidth) {
            widest = maxWidth;
        }
        widest += 4;
        int used = 0;
        visibleCount = 0;
        int arrowsWidth = 0;
        if (leftArrow != null && rightArrow != null) {
            // Arrow widths plus 2 pixels are reserved whenever both images are set, even if they
            // end up not drawn.
            arrowsWidth = leftArrow.getWidth() + rightArrow.getWidth() + 2;
        }
        // count how many tabs of the widest size fit beside the arrows; one is always counted
        while (used + widest <= screenWidth - arrowsWidth || visibleCount == 0) {
            visibleCount++;
            used += widest;
        }
        if (visibleCount >= itemCount) {
            // When every tab fits, the width beside the arrows is split evenly: 3 tabs on 240
            // pixels without arrows get 80 each.
            cellWidth = (screenWidth - arrowsWidth) / itemCount;
            overflow = false;
        } else {
            // Spreads the width left over after whole tabs across the visible ones, e.g. widest 50
            // on 240 pixels fits 4 with 40 spare, so cells are 60. If not even one tab fits, the
            // one counted gets the width beside the arrows.
            cellWidth = (screenWidth - used - arrowsWidth) / visibleCount + widest;
            overflow = true;
        }

        cellHeight = tallest + 4;
        underlineHeight = 1;
        if (itemCount > visibleCount) {
            // A selection at or past the last visible slot scrolls the window so it becomes the
            // last tab shown: with 4 visible, selection 5 gives firstVisible 2.
            if (super.selectedIndex >= firstVisible + visibleCount - 1) {
                firstVisible = super.selectedIndex - visibleCount + 1;
                if (firstVisible < 0) {
                    firstVisible = 0;
                }
            }
        } else {
            firstVisible = 0;
        }

        // An out-of-range selection falls back to the first tab.
        if (super.selectedIndex >= itemCount) {
            super.selectedIndex = 0;
        }
    }

    public final void addTab(ContactItem item) {
        items.addElement(item);
        itemCount = items.size();
        // Each added tab reruns the layout, which can lower visibleCount and so raise scrollRange.
        relayout();
        int range = itemCount - visibleCount + 1;
        scrollRange = range < 0 ? 0 : range;
    }

    public final int getPanelHeight() {
        // Header, tab row and underline together; drawContent uses this as its clip height.
        return cellHeight + underlineHeight + super.headerHeight;
    }

    public final ContactItem getSelectedTab() {
        return (ContactItem) items.elementAt(super.selectedIndex);
    }

    public final ContactItem getTab(int index) {
        // Any exception from the lookup, such as an index out of range, yields null.
        try {
            return (ContactItem) items.elementAt(index);
        } catch (Exception e) {
            return null;
        }
    }

    public final void setSelectedIndex(byte index) {
        super.selectedIndex = index;
        // Scrolls the window only as far as needed: with firstVisible 2 and 4 visible, index 7
        // gives firstVisible 4 and index 1 gives firstVisible 1.
        if (super.selectedIndex < firstVisible) {
            firstVisible = super.selectedIndex;
        } else if (super.selectedIndex > firstVisible + visibleCount - 1) {
            firstVisible = super.selectedIndex - visibleCount + 1;
        }
    }

    public final void drawContent(Graphics g) {
        if (hasPendingAction) return;
        super.headerBgColor = 16777215;
        this.drawHeader(g);
        // Drawing is clipped to the strip, and the clip is reset to the whole screen at the end.
        g.setClip(0, super.headerHeight, screenWidth, this.getPanelHeight());
        int end;
        // end is one past the last tab drawn: the window's end, or itemCount when fewer tabs
        // remain.
        if (itemCount - firstVisible > visibleCount) {
            end = firstVisible + visibleCount;
        } else {
            end = itemCount;
        }

        int top = super.headerHeight;
        int x;
        // Tabs start after the left arrow's width whenever that image is set, drawn or not.
        if (leftArrow != null) {
            x = leftArrow.getWidth();
        } else {
            x = 0;
        }

        g.setColor(backgroundColor);
        g.fillRect(0, super.headerHeight, screenWidth, cellHeight + underlineHeight);
        if (overflow && leftArrow != null) {
            g.drawImage(leftArrow, 0, top + cellHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        }

        for (int i = firstVisible; i < end; i++) {
            ContactItem item = (ContactItem) items.elementAt(i);
            if (i == super.selectedIndex) {
                // The font field keeps its value across tabs and paints: the bold small font set
                // here stays until an unselected tab with inactiveColor 0 sets the small font
                // back.
                if (AppUi.screenType == 1) {
                    font = AppUi.boldSmallFont;
                }
                g.setColor(item.selectedColor);
            } else {
                if (inactiveColor != 0) {
                    g.setColor(inactiveColor);
                } else {
                    font = AppUi.smallFont;
                    g.setColor(tabColor);
                }
            }
            g.fillRoundRect(x, top, cellWidth, cellHeight + 2, 10, 10);

            if (borderColor >= 0) {
                g.setColor(borderColor);
            } else {
                g.setColor(16777215);
            }
            g.drawRoundRect(x, top, cellWidth, cellHeight + 2, 10, 10);
            g.setColor(tabColor);
            String text = item.text;
            Image icon = item.image;
            int textY = top + (cellHeight - font.getHeight()) / 2;

            if (icon != null) {
                if (GraphicsUtils.isEmpty(text) || !showText) {
                    g.drawImage(icon, x + cellWidth / 2, top + cellHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    int textWidth = font.stringWidth(text);
                    int iconWidth = item.getWidth();
                    int iconX;
                    // The icon and text are centred as a pair only with 6 spare pixels: cell 80,
                    // text 40 and icon 16 put the icon at x + 11 and the text at x + 29.
                    if (textWidth + iconWidth + 6 < cellWidth) {
                        iconX = x + (cellWidth - textWidth - iconWidth - 2) / 2;
                    } else {
                        iconX = x + 2;
                    }
                    g.drawImage(icon, iconX, top + cellHeight / 2, Graphics.VCENTER | Graphics.LEFT);
                    g.setColor(textColor);
                    g.drawString(text, iconX + iconWidth + 2, textY, Graphics.TOP | Graphics.LEFT);
                }
            } else if (!GraphicsUtils.isEmpty(text) && showText) {
                int textWidth = font.stringWidth(text);
                g.setFont(font);
                g.setColor(textColor);
                // Text wider than the cell minus a 2-pixel margin on each side is shortened by
                // GraphicsUtils.ellipsize to that width. Anchor 20 is TOP|LEFT.
                if (textWidth + 4 > cellWidth) {
                    String shortened = GraphicsUtils.ellipsize(text, font, cellWidth - 4);
                    g.drawString(shortened, x + 2, textY, 20);
                } else {
                    g.drawString(text, x + (cellWidth - textWidth) / 2, textY, 20);
                }
            }

            x += cellWidth;
        }

        if (overflow && rightArrow != null) {
            // The right arrow sits 1 pixel in from the screen edge, centred on the tab row.
            g.drawImage(rightArrow, screenWidth - rightArrow.getWidth() - 1, top + cellHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        }

        // The underline under the strip takes the colour of the selected tab, or the background
        // with no tabs; it overlaps the last pixel row of the cells.
        g.setColor(itemCount > 0 ? ((ContactItem) items.elementAt(super.selectedIndex)).selectedColor : backgroundColor);
        g.setFont(font);
        g.fillRect(0, cellHeight + super.headerHeight - 1, screenWidth, underlineHeight + 1);

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void moveLeft() {
        // With a single tab nothing moves. Leaving the first visible slot also moves the window
        // back, bounded by scrollRange through GraphicsUtils.wrapByte and held at 0 or more; the
        // selection then steps back within itemCount.
        if (itemCount != 1) {
            if (super.selectedIndex == firstVisible) {
                firstVisible = GraphicsUtils.wrapByte((byte) --firstVisible, (byte) scrollRange);
                if (firstVisible < 0) {
                    firstVisible = 0;
                }
            }

            super.selectedIndex = GraphicsUtils.wrapByte((byte) --super.selectedIndex, (byte) itemCount);
        }
    }

    public final void moveRight() {
        if (itemCount != 1) {
            // Leaving the last visible slot moves the window forward before the selection steps.
            if (super.selectedIndex == firstVisible + visibleCount - 1) {
                firstVisible = GraphicsUtils.wrapByte((byte) ++firstVisible, (byte) scrollRange);
            }

            super.selectedIndex = GraphicsUtils.wrapByte((byte) ++super.selectedIndex, (byte) itemCount);
        }
    }

    public final void clear() {
        // relayout returns early while itemCount is 0, so cell sizes, firstVisible and the
        // selection keep their old values until a tab is added.
        items.removeAllElements();
        itemCount = 0;
    }
}
