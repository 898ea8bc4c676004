/*
 * Shows a paged grid of image tiles decoded from byte arrays, with a cursor frame around the
 * selected visible item. Every layout change calls setGrid, which derives cell sizes from the
 * screen, header and footer. setMask chooses the visible items, and paintCells walks them from
 * firstIndex, drawing at most cellCount per page. Arrow handlers move selectedIndex, remember
 * previousIndex and call normalizeScroll, which shifts firstIndex by whole rows and clears dirty
 * on a page change so drawContent redraws every cell rather than just the cursor.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GridMenu extends BaseCanvas {
    /**
     * Pixels between cells and around the grid edge; the cursor frame is drawn inside this margin.
     */
    public static int gap = 2;
    public Vector tiles;
    /**
     * Created by setGrid on its first call only, sized to cellCount with a growth step of one.
     */
    public Vector cache;
    /**
     * Decoded tile images keyed by the item's mask index as text; loadImage creates it with
     * capacity as the initial size.
     */
    public Hashtable imageCache;
    /**
     * resetView keeps it no larger than the tile count, and setMask sets it to 0.
     */
    public int capacity;
    public int cellCount = 0;
    /**
     * Visible position shown in the top-left cell; normalizeScroll only moves it to row
     * boundaries.
     */
    public int firstIndex = 0;
    /**
     * Total items, hidden ones included; itemCount - hiddenCount is the number of visible
     * positions the cursor moves over.
     */
    public int itemCount = 0;
    public boolean selectionDrawn = false;
    public int columns;
    public int rows;
    public int cellWidth;
    public int cellHeight;
    /**
     * Position whose frame paintCursor erases before drawing the frame at selectedIndex.
     */
    public int previousIndex = 0;
    public int hiddenCount = 0;
    public int selectedColor = 16711680;
    public int focusColor = 16777215;
    public int cellColor = 16777215;
    public int accentColor = 0;
    public Font font;
    public byte[] visibilityMask;
    /**
     * Mask indices of the visible items in display order; paintCells fills in an identity list
     * when no mask has been set.
     */
    public byte[] visibleIndices;
    public int initialized = 0;
    public static int cursorStyle;
    /**
     * When true, moves that would wrap past the first or last visible item are refused.
     */
    private boolean clampNavigation;
    /**
     * Lets drawContent redraw only the two cursor frames while dirty is set; showNotify turns it
     * off.
     */
    public boolean partialRepaint = false;

    public GridMenu() {
        this.font = AppUi.smallFont;
        this.tiles = new Vector();
        this.columns = 2;
        this.rows = 2;
        this.setGrid(this.columns, this.rows);
        super.messageBox = MessageCanvas.getInstance();
    }

    /**
     * A new screen size changes the cell sizes, and reapplying the mask rebuilds visibleIndices
     * and resets capacity to 0.
     */
    public void sizeChanged(int width, int height) {
        super.sizeChanged(width, height);
        this.setGrid(this.columns, this.rows);
        if (this.visibilityMask != null) {
            this.setMask(this.visibilityMask);
        }
    }

    public final void setGrid(int newColumns, int newRows) {
        this.columns = newColumns;
        this.rows = newRows;
        // A zero in either count falls back to a 2 by 2 grid.
        if (this.rows == 0 || this.columns == 0) {
            this.columns = 2;
            this.rows = 2;
        }
        this.cellCount = newColumns * newRows;
        // The width leaves a gap before, between and after the cells: a 240-pixel screen with 3
        // columns and gap 2 gives (240 - 4*2)/3 = 77. Heights subtract the header and footer
        // first.
        this.cellWidth = (screenWidth - (this.columns + 1) * gap) / this.columns;
        this.cellHeight = (screenHeight - super.headerHeight - super.footerHeight - (this.rows + 1) * gap) / this.rows;
        if (this.cache == null) {
            this.cache = new Vector(this.cellCount, 1);
        }
    }

    /**
     * Clamps capacity to the tile count and leaves modal mode, so the next paint draws the cursor
     * again.
     */
    public final void resetView() {
        if (this.tiles.size() < this.capacity) {
            this.capacity = this.tiles.size();
        }
        super.modal = false;
        super.repaintDelay = 2500;
        this.repaint();
    }

    // a zero in the mask hides the item at that position
    public final void setMask(byte[] mask) {
        this.hiddenCount = 0;
        this.visibilityMask = new byte[mask.length];

        for (byte i = 0; i < mask.length; i++) {
            this.visibilityMask[i] = mask[i];
            if (mask[i] == 0) {
                this.hiddenCount++;
            }
        }

        // Example: mask {1,0,1,1} gives hiddenCount 1 and visibleIndices {0,2,3}.
        this.visibleIndices = new byte[mask.length - this.hiddenCount];
        byte next = 0;
        for (byte i = 0; i < mask.length; i++) {
            if (mask[i] != 0) {
                this.visibleIndices[next++] = i;
            }
        }

        this.setGrid(this.columns, this.rows);
        this.capacity = 0;
    }

    public final void resize(int newColumns, int newRows) {
        this.resetGrid(newColumns, newRows);
    }

    /**
     * Makes every item visible: the grid shape is applied, then a mask of all ones over itemCount
     * items sets hiddenCount to 0.
     */
    public final void resetGrid(int newColumns, int newRows) {
        this.setGrid(newColumns, newRows);
        byte[] mask = new byte[this.itemCount];

        for (int i = 0; i < this.itemCount; i++) {
            mask[i] = 1;
        }
        this.setMask(mask);
    }

    /**
     * The header height is the top of the grid area, so cell heights are recomputed from it.
     */
    public final void setTopOffset(int top) {
        super.headerHeight = top;
        this.setGrid(this.columns, this.rows);
    }

    public final void setHeaderImage(Image image) {
        super.headerImage = image;
        // The header takes the image's height, or none without an image, and the grid is resized
        // to the space that remains.
        super.headerHeight = (short) (super.headerImage == null ? 0 : super.headerImage.getHeight());
        this.setGrid(this.columns, this.rows);
    }

    public final void setGridColors(int selected, int focus, int cell, int accent) {
        this.selectedColor = selected;
        this.focusColor = focus;
        this.cellColor = cell;
        this.accentColor = accent;
    }

    public void drawContent(Graphics g) {
        // Nothing is drawn while hasPendingAction is set.
        if (hasPendingAction) return;
        // While initialized is 0, every paint replaces the commands with the menu and exit
        // commands.
        if (this.initialized == 0) {
            this.clearCommands();
            this.addCommand(AppUi.menuCommand);
            this.addCommand(AppUi.exitCommand);
        }

        // A partial repaint redraws only the old and new cursor frames, which is faster than
        // drawing every cell, and is skipped while an overlay is shown or after the grid scrolled.
        if (this.partialRepaint && super.dirty && super.backgroundImage == null) {
            this.paintCursor(g);
            super.dirty = false;
        } else {
            this.paintCells(g);
            // In modal mode the cells are painted without the cursor frame.
            if (!super.modal) {
                this.paintCursor(g);
            }

            this.drawSoftKeys(g);
        }
    }

    /**
     * Erases the old frame by redrawing it in focusColor, the same colour paintCells uses for the
     * background, then draws the new frame in selectedColor. Each frame starts one gap left of and
     * above its cell and spans the cell plus two gaps, so it fits in the margin around the cell.
     * With a background image the erase step is skipped.
     */
    public void paintCursor(Graphics g) {
        int y = this.rowY(this.previousIndex) + super.headerHeight;
        int x = this.columnX(this.previousIndex);
        int border = gap * 2;
        if (super.backgroundImage == null) {
            g.setColor(this.focusColor);
            g.drawRect(x, y, this.cellWidth + border - 1, this.cellHeight + border - 1);
            g.drawRect(x + 1, y + 1, this.cellWidth + border - 3, this.cellHeight + border - 3);
        }

        y = this.rowY(super.selectedIndex) + super.headerHeight;
        x = this.columnX(super.selectedIndex);
        g.setColor(this.selectedColor);
        // When cursorStyle equals AppUi.stateLoaded, the frame is three rounded rectangles, each
        // one pixel larger than the last; otherwise it is two nested square ones.
        if (cursorStyle == AppUi.stateLoaded) {
            g.drawRoundRect(x, y, this.cellWidth + border - 1, this.cellHeight + border - 1, 10, 10);
            g.drawRoundRect(x, y, this.cellWidth + border, this.cellHeight + border, 10, 10);
            g.drawRoundRect(x, y, this.cellWidth + border + 1, this.cellHeight + border + 1, 10, 10);
        } else {
            g.drawRect(x, y, this.cellWidth + border - 1, this.cellHeight + border - 1);
            g.drawRect(x + 1, y + 1, this.cellWidth + border - 3, this.cellHeight + border - 3);
        }
    }

    public void paintCells(Graphics g) {
        // Fills the background and header, then lays out cells left to right starting one gap in
        // from the edge.
        this.drawBackground(g, this.focusColor);
        super.headerBgColor = this.focusColor;
        this.drawHeader(g);

        int y = GridMenu.gap + super.headerHeight;
        int x = GridMenu.gap;
        int tileIndex = this.firstIndex;
        int drawn = 0;

        // without a mask every item is shown in its own order
        if (this.hiddenCount == 0 && this.visibleIndices == null) {
            this.visibleIndices = new byte[this.itemCount];

            for (byte i = 0; i < this.itemCount; i++) {
                this.visibleIndices[i] = i;
            }
        }

        // Draws one cell per visible item from firstIndex on, up to cellCount; for example, 7
        // visible items with firstIndex 3 and 6 cells draw 4.
        for (drawn = 0; drawn < this.itemCount - this.hiddenCount - this.firstIndex && drawn < this.cellCount;) {
            if (super.backgroundImage == null) {
                g.setColor(this.cellColor);
                g.fillRect(x, y, this.cellWidth, this.cellHeight);
            }

            // A mask index beyond the tile list leaves that cell as a plain fill.
            if (this.visibleIndices[tileIndex] < this.tiles.size()) {
                byte[] data = (byte[]) this.tiles.elementAt(this.visibleIndices[tileIndex]);
                Image image;
                if ((image = this.loadImage(String.valueOf(this.visibleIndices[tileIndex]), data)) != null) {
                    // Anchor 3 is HCENTER|VCENTER, which centres the image in the cell.
                    g.drawImage(image, x + this.cellWidth / 2, y + this.cellHeight / 2, 3);
                }
            }

            x = x + this.cellWidth + GridMenu.gap;
            ++drawn;
            // The row ends when drawn reaches a multiple of columns: with 3 columns, the third
            // cell sends x back to gap and moves y down one cell plus a gap.
            int row = drawn / this.columns;
            if (row > 0 && row * this.columns == drawn) {
                x = GridMenu.gap;
                y = y + this.cellHeight + GridMenu.gap;
            }
            ++tileIndex;
        }

    }

    /**
     * Clearing dirty and partialRepaint makes the first paint after showing the canvas draw every
     * cell.
     */
    public void showNotify() {
        super.dirty = false;
        this.partialRepaint = false;
    }

    public final void onLeft() {
        if (!this.clampNavigation || super.selectedIndex > 0) {
            this.previousIndex = super.selectedIndex;
            // Steps one visible position back; the new index comes from GraphicsUtils.wrapByte
            // bounded by the visible count.
            super.selectedIndex = GraphicsUtils.wrapByte((byte) (super.selectedIndex - 1), (byte) (this.itemCount - this.hiddenCount));
            super.dirty = true;
            this.normalizeScroll();
        }
    }

    public final void onRight() {
        if (!this.clampNavigation || super.selectedIndex < this.itemCount - this.hiddenCount - 1) {
            this.previousIndex = super.selectedIndex;
            super.selectedIndex = GraphicsUtils.wrapByte((byte) (super.selectedIndex + 1), (byte) (this.itemCount - this.hiddenCount));
            super.dirty = true;
            this.normalizeScroll();
        }
    }

    public final void onUp() {
        this.previousIndex = super.selectedIndex;
        // Steps one row, or by the item count when there are fewer items than columns.
        int step = this.columns > this.itemCount ? this.itemCount : this.columns;
        super.selectedIndex = GraphicsUtils.wrapByte((byte) (super.selectedIndex - step), (byte) (this.itemCount - this.hiddenCount));
        // With clamping on, a result above the old index means the move crossed the top, so the
        // old selection is restored and nothing is marked for repaint.
        if (this.clampNavigation && super.selectedIndex > this.previousIndex) {
            super.selectedIndex = this.previousIndex;
        } else {
            super.dirty = true;
            this.normalizeScroll();
        }
    }

    public final void onDown() {
        this.previousIndex = super.selectedIndex;
        super.selectedIndex = GraphicsUtils.wrapByte((byte) (super.selectedIndex + this.columns), (byte) (this.itemCount - this.hiddenCount));
        // With clamping on, a result below the old index means the move crossed the bottom, so the
        // selection stays where it was.
        if (this.clampNavigation && super.selectedIndex < this.previousIndex) {
            super.selectedIndex = this.previousIndex;
        } else {
            super.dirty = true;
            this.normalizeScroll();
        }
    }

    public final void normalizeScroll() {
        // An index past the last visible item resets to 0.
        if (super.selectedIndex + 1 > this.itemCount - this.hiddenCount) {
            super.selectedIndex = 0;
        } else {
            // Scrolls down once the selection is a full page past firstIndex, so that its row
            // becomes the last one shown: with 3 columns, 6 cells and selection 7, firstIndex
            // becomes 7/3*3 + 3 - 6 = 3.
            if (super.selectedIndex >= this.cellCount && super.selectedIndex - this.firstIndex >= this.cellCount) {
                this.firstIndex = super.selectedIndex / this.columns * this.columns + this.columns - this.cellCount;
                // another page is shown, so every cell is drawn again, not just the cursor
                super.dirty = false;
            }
        }

        // Scrolling up puts the selected row at the top: selection 2 with firstIndex 3 gives
        // firstIndex 0.
        if (super.selectedIndex < this.firstIndex) {
            this.firstIndex = super.selectedIndex / this.columns * this.columns;
            super.dirty = false;
        }
    }

    // maps the selected position among visible items back to its index in the mask
    public final int getRealIndex() {
        int result = super.selectedIndex;
        // Without a mask, no item counts as hidden and the selection is returned unchanged.
        if (this.visibilityMask == null) {
            this.hiddenCount = 0;
        }

        if (this.hiddenCount > 0) {
            int maskIndex = 0;
            int visibleSeen = 0;

            // Advances through the mask until selectedIndex + 1 visible entries have been passed:
            // mask {1,0,1,1} with selection 1 stops with maskIndex 3, which gives 2.
            for (int selected = super.selectedIndex; visibleSeen <= selected; maskIndex++) {
                if (this.visibilityMask[maskIndex] != 0) {
                    visibleSeen++;
                }
            }

            result = maskIndex - 1;
        }

        return result;
    }

    public final Image loadImage(String key, byte[] data) {
        Image image = null;
        // The first call only creates the cache, which would be empty anyway.
        if (this.imageCache == null) {
            this.imageCache = new Hashtable(this.capacity);
        } else {
            image = (Image) this.imageCache.get(key);
        }

        if (image == null) {
            // A decode that throws returns null and caches nothing, so the same bytes are tried
            // again on the next paint.
            try {
                image = Image.createImage(data, 0, data.length);
                this.imageCache.put(key, image);
            } catch (Exception e) {
            }
        }

        return image;
    }

    public final int columnX(int index) {
        // Column within its row times the cell pitch: index 7 with 3 columns is column 1, at
        // cellWidth + gap. No edge gap is added, which puts the cursor frame one gap left of the
        // cell.
        return (index - index / this.columns * this.columns) * (this.cellWidth + gap);
    }

    public final int rowY(int index) {
        // The row counts from the page top: index 7 with 3 columns and firstIndex 3 is row 2 - 1 =
        // 1. The caller adds the header height.
        int row = index / this.columns;
        if (this.firstIndex > 0) {
            row -= this.firstIndex / this.columns;
        }

        return row * (this.cellHeight + gap);
    }
}
