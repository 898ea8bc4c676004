/*
 * Shows page previews on a canvas as a grid, with each cell decoded from a byte array in the
 * inherited tiles list. An optional text label for each page sits at the same index in pages.
 * addPage appends to both lists together, so one index names the same page in each, and reset
 * empties both. drawContent recomputes the scroll extents through updateLayout, then paints one of
 * three views: a single enlarged tile, one whole image centred with a selection frame over it, or
 * the per-cell grid. startThread runs run on a new thread, which asks for one repaint.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PagePreviewCanvas extends GridMenu {
    /**
     * Page labels kept parallel to tiles; a null entry is allowed and simply draws no label.
     */
    private Vector pages;
    private boolean singleMode;
    private Image image;
    private int imageX;
    private int imageY;

    public PagePreviewCanvas() {
        this.singleMode = false;
        this.imageX = 0;
        this.imageY = 0;
        this.pages = new Vector();
    }

    /**
     * Recentres the whole image in the new canvas size and splits it evenly into the grid, so a
     * 240x160 image with 4 columns and 2 rows gives 60x80 cells; integer division drops any
     * remainder.
     */
    public void sizeChanged(int n, int n2) {
        super.sizeChanged(n, n2);
        if (this.image != null) {
            this.imageX = (this.getWidth() - this.image.getWidth()) / 2;
            this.imageY = (this.getHeight() - this.image.getHeight()) / 2;
            super.cellWidth = this.image.getWidth() / super.columns;
            super.cellHeight = this.image.getHeight() / super.rows;
        }
    }

    /**
     * The image is used at once, so it must not be null, and gap is static, so it applies to every
     * GridMenu. itemCount becomes the full grid, for example 9 for 3x3, whatever pages were added.
     */
    public final void setImage(Image image, int itemGap) {
        GridMenu.gap = itemGap;
        this.image = image;
        this.imageX = (this.getWidth() - this.image.getWidth()) / 2;
        this.imageY = (this.getHeight() - this.image.getHeight()) / 2;
        super.cellWidth = this.image.getWidth() / super.columns;
        super.cellHeight = this.image.getHeight() / super.rows;
        super.itemCount = super.columns * super.rows;
    }

    /**
     * Drops the cache reference after clearing it so the requested collection can reclaim the
     * decoded images.
     */
    public final void clearCache() {
        if (super.imageCache != null) {
            super.imageCache.clear();
            super.imageCache = null;
            System.gc();
        }
    }

    public final void reset() {
        super.itemCount = 0;
        this.pages.removeAllElements();
        super.tiles.removeAllElements();
        this.singleMode = false;
        super.dirty = false;
        super.previousIndex = 0;
        super.selectedIndex = 0;
        this.image = null;
    }

    public final void drawContent(Graphics g) {
        if (AppController.debug) {
            return;
        }
        // Runs before every paint so the scroll extents follow the current itemCount and
        // firstIndex.
        this.updateLayout();
        // Menu and exit commands are reinstalled only while initialized is still zero.
        if (super.initialized == 0) {
            this.clearCommands();
            this.addCommand(AppUi.menuCommand);
            this.addCommand(AppUi.exitCommand);
        }
        if (this.singleMode) {
            this.drawSingleImage(g);
        } else if (!BaseCanvas.busy && super.dirty && super.backgroundImage == null) {
            this.paintCells(g);
            if (!super.popupShown) {
                this.drawSoftKeys(g);
                if (super.selectionDrawn) {
                    this.drawScrollIndicators(g);
                }
            }
            super.dirty = false;
        } else {
            this.paintCells(g);
            if (!super.popupShown) {
                this.drawSoftKeys(g);
                if (super.selectionDrawn) {
                    this.drawScrollIndicators(g);
                }
            }
        }
        // With a whole image set, drawSelection frames the chosen cell instead, so the grid cursor
        // is skipped.
        if (!super.modal && super.itemCount != 0 && this.image == null) {
            this.paintCursor(g);
        }
    }

    /**
     * Decodes the selected tile again on each paint; a bad index or undecodable data is swallowed
     * and leaves only the background. Anchor 3 is HCENTER|VCENTER, centring the tile on screen.
     */
    public final void drawSingleImage(Graphics g) {
        this.drawBackground(g, super.focusColor);
        Image partImg = null;
        byte[] data = null;
        try {
            data = (byte[]) super.tiles.elementAt(super.selectedIndex);
            partImg = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
        }
        if (partImg != null) {
            g.drawImage(partImg, BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight / 2, 3);
        }
    }

    /**
     * Two nested rectangles make a 2-pixel frame covering the cell plus its gap, placed relative
     * to the centred image's origin.
     */
    public final void drawSelection(Graphics g) {
        int gap = GridMenu.gap;
        int x = this.imageX + this.columnX(super.selectedIndex);
        int y = this.imageY + this.rowY(super.selectedIndex);
        g.setColor(super.selectedColor);
        g.drawRect(x, y, super.cellWidth + gap - 1, super.cellHeight + gap - 1);
        g.drawRect(x + 1, y + 1, super.cellWidth + gap - 2, super.cellHeight + gap - 2);
    }

    public final void paintCells(Graphics g) {
        this.drawBackground(g, super.focusColor);
        super.headerBgColor = super.focusColor;
        this.drawHeader(g);
        if (this.image != null) {
            g.drawImage(this.image, this.getWidth() / 2, this.getHeight() / 2, 3);
            this.drawSelection(g);
        } else if (super.itemCount != 0) {
            String label = null;
            byte[] data = null;
            Image cellImg = null;
            int curX = GridMenu.gap;
            int curY = GridMenu.gap + super.headerHeight;
            int visIdx = super.firstIndex;
            int drawn = 0;
            if (super.hiddenCount == 0 && (super.visibleIndices == null || super.visibleIndices.length < super.itemCount)) {
                // identity mapping from visible slot to item index
                super.visibleIndices = new byte[super.itemCount];
                byte i = 0;
                while (i < super.itemCount) {
                    super.visibleIndices[i] = i;
                    i = (byte) (i + 1);
                }
            }
            // Stops at the smaller of the visible items left after firstIndex and the cells on
            // screen. For example, 10 items, none hidden, firstIndex 4 and cellCount 9 draw 6
            // cells.
            while (drawn < super.itemCount - super.hiddenCount - super.firstIndex && drawn < super.cellCount) {
                int row;
                if (super.backgroundImage == null) {
                    g.setColor(super.cellColor);
                    g.fillRect(curX, curY, super.cellWidth, super.cellHeight);
                }
                // A tile is drawn only when its index exists in tiles; the clip keeps an oversized
                // image inside its cell and is then restored.
                if (super.visibleIndices[visIdx] < super.tiles.size()) {
                    data = (byte[]) super.tiles.elementAt(super.visibleIndices[visIdx]);
                    cellImg = this.loadImage(String.valueOf(super.visibleIndices[visIdx]), data);
                    g.setClip(curX, curY, super.cellWidth, super.cellHeight);
                    if (cellImg != null) {
                        g.drawImage(cellImg, curX + super.cellWidth / 2, curY + super.cellHeight / 2, 3);
                    }
                    g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                }
                if (super.visibleIndices[visIdx] < this.pages.size() && (label = (String)this.pages.elementAt(super.visibleIndices[visIdx])) != null) {
                    g.setFont(super.font);
                    g.setColor(super.accentColor);
                    // Anchor 17 is TOP|HCENTER, and the top is raised by half the font height so
                    // the label is centred on the cell.
                    g.drawString(label, curX + super.cellWidth / 2, curY + super.cellHeight / 2 - (super.font.getHeight() >> 1), 17);
                }
                curX = curX + super.cellWidth + GridMenu.gap;
                // Wraps to a new row whenever drawn reaches a multiple of columns; with 3 columns,
                // drawn 3 gives row 1 and 1*3 equals 3, so x resets and y advances.
                if ((row = ++drawn / super.columns) > 0 && row * super.columns == drawn) {
                    curX = GridMenu.gap;
                    curY = curY + super.cellHeight + GridMenu.gap;
                }
                ++visIdx;
            }
        } else {
            // With no items, scratchY is the starting baseline and scratchX serves as the colour;
            // itemList strings stack one font height apart, otherwise the placeholder is centred.
            int txY = super.scratchY;
            int cx = BaseCanvas.screenWidth / 2;
            String placeholder = BaseCanvas.noMatchesText;
            g.setFont(AppUi.boldSmallFont);
            g.setColor(super.scratchX);
            if (super.itemList != null) {
                Enumeration e = super.itemList.elements();
                while (e.hasMoreElements()) {
                    g.drawString((String) e.nextElement(), cx, txY, 17);
                    txY += AppUi.boldSmallFont.getHeight();
                }
            } else {
                g.drawString(placeholder, BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight / 2, 17);
            }
        }
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    }

    /**
     * The cell position is offset by the header and gap to match the grid layout in paintCells,
     * and the clip keeps the outline inside the cell.
     */
    public final void paintCursor(Graphics g) {
        int y = this.rowY(super.selectedIndex) + super.headerHeight + GridMenu.gap;
        int x = this.columnX(super.selectedIndex) + GridMenu.gap;
        g.setColor(super.selectedColor);
        g.setClip(x, y, super.cellWidth, super.cellHeight);
        // A cursorStyle equal to stateLoaded draws three rounded outlines one pixel apart; any
        // other value draws two nested square ones.
        if (GridMenu.cursorStyle == AppUi.stateLoaded) {
            g.drawRoundRect(x, y, super.cellWidth - 3, super.cellHeight - 3, 10, 10);
            g.drawRoundRect(x, y, super.cellWidth - 2, super.cellHeight - 2, 10, 10);
            g.drawRoundRect(x, y, super.cellWidth - 1, super.cellHeight - 1, 10, 10);
        } else {
            g.drawRect(x, y, super.cellWidth - 1, super.cellHeight - 1);
            g.drawRect(x + 1, y + 1, super.cellWidth - 3, super.cellHeight - 3);
        }
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    }

    /**
     * selectionDrawn turns true once the pages outnumber the on-screen cells, which makes
     * drawContent show scroll indicators; with cellCount 9, the tenth page sets it.
     */
    public final void addPage(String label, byte[] data) {
        ++super.itemCount;
        super.selectionDrawn = super.itemCount > super.cellCount;
        this.pages.addElement(label);
        super.tiles.addElement(data);
    }

    public final void updateLayout() {
        // Rounds the visible item count up to whole rows: 7 visible with 3 columns gives 2 plus 1,
        // so 3 rows and scrollHeight of 3*(cellHeight+gap).
        int rows = (super.itemCount - super.hiddenCount) / super.columns;
        if ((super.itemCount - super.hiddenCount) % super.columns > 0) {
            rows += 1;
        }
        super.scrollHeight = (super.cellHeight + GridMenu.gap) * rows;
        // Scroll offset counts the whole rows passed by firstIndex.
        super.scrollTop = super.firstIndex / super.columns * (super.cellHeight + GridMenu.gap);
    }

    /**
     * Requests a single repaint and then sleeps repaintDelay without looping; an interrupt just
     * ends the thread early.
     */
    public void run() {
        this.repaint();
        try {
            Thread.sleep(super.repaintDelay);
        } catch (InterruptedException e) {
            return;
        }
    }

    public final void startThread() {
        new Thread(this).start();
    }
}
