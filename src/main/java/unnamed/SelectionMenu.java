/*
 * Draws a selection popup over a form in one of two modes chosen by inputType: a list of options
 * with a highlighted row and a scroll thumb, or a framed grid image with a red cell cursor. In
 * list mode setItems then setBounds fix the row width, the visible height and whether the list is
 * moved above its anchor y; in grid mode centerImage places the image. The move methods change
 * index, a 0-based option position in list mode and a 1-based cell number in grid mode, and paint
 * draws from it. The colours are static, so every menu shares them.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drop-down list (input type 10) or grid cursor over an image (input type 12), painted on top of the
 * owning form.
 */
public final class SelectionMenu extends TextInput {

    // visible height of the list
    private int h = 0;

    // cursor
    private int offsetX = 0;
    /**
     * offsetX and offsetY are where the first row or the image frame is drawn; they shift as the
     * selection scrolls out of view.
     */
    private int offsetY = 0;

    /**
     * Top-left and row size of the list area; in grid mode itemWidth and itemHeight are the image
     * size.
     */
    private int areaX;
    private int areaY;
    private int itemWidth;
    private int itemHeight;

    // static colors
    private static int selRowBGR = 0xffcc33;
    private static int rowBGR = 0xffffff;
    private static int selTxtRGB = 0x000000;
    private static int txtRGB = 0x000000;
    private static int scrollBarRGB = 0xcccccc;
    private static int scrollColorRGB = 0x999999;

    /**
     * clipX and clipY bound the cursor area; marginY is kept off the bottom and marginY0 is the
     * top limit.
     */
    private int clipX = 0;
    private int clipY = 0;
    private int marginY = 0;
    private int marginY0 = 0;
    private int scrollWidth = 0;
    /**
     * Position and size of the scroll thumb, set by updateScroll.
     */
    private int xSC = 0;
    private int ySC = 0;

    private int wSC = 0;

    private int hSC = 0;

    // text scroll
    private int xPos = 0;

    public SelectionMenu(String title, Image image, int flags) {
	super(title, image, flags, 4, null);
    }

    /**
     * Needs at least one option; the first is selected with the caret at its end, and
     * fitWidth(true) forces the capped width, so a 240-pixel screen and 10-pixel arrow give 202.
     */
    public void setItems(String[] s) {
	this.options = s;
	this.index = 0;
	this.caret = options[0].length();
	fitWidth(true);
    }

    /**
     * xOffset becomes the widest option in the bold font, capped by screen width less arrows and
     * margin; max forces the capped width.
     */
    private void fitWidth(boolean max) {

	Font f = AppUi.boldSmallFont;

	for (int i = 0; i < options.length; i++) {
	    if (!GraphicsUtils.isEmpty(options[i]) && (f.stringWidth(options[i]) > xOffset)) {
		xOffset = f.stringWidth(options[i]);
	    }
	}
	if (xOffset > AppUi.screenWidth - FormCanvas.arrowIcon.getWidth() * 5 + 18 && AppUi.screenWidth != 0) {
	    xOffset = AppUi.screenWidth - FormCanvas.arrowIcon.getWidth() * 2 - 18;
	}
	if (max) {
	    xOffset = AppUi.screenWidth - FormCanvas.arrowIcon.getWidth() * 2 - 18;
	}
    }

    public static void setColors(int rowBackgroundRGB, int backgroundRGB, int selTextRGB, int textRGB,
				 int scrollBarRGB, int scrollColorRGB) {
	selRowBGR = rowBackgroundRGB;
	rowBGR = backgroundRGB;
	selTxtRGB = selTextRGB;
	txtRGB = textRGB;
	SelectionMenu.scrollBarRGB = scrollBarRGB;
	SelectionMenu.scrollColorRGB = scrollColorRGB;
    }

    public void setSelectedIndex(int i) {
	index = i;
	caret = options[index].length();
    }

    public String getSelectedOption() {
	return options[index];
    }

    public int getSelectedIndex() {
	return index;
    }

    public void paint(Graphics g) {
	if (inputType == 10) {
	    paintList(g);
	} else if (inputType == 12) {
	    paintCursor(g);
	}
    }

    private void paintList(Graphics g) {
	Image image = null;

	// Shifts the list up when the selected row would fall below the visible height h, so that it
	// is the last row shown.
	if (offsetY + itemHeight * (getSelectedIndex() + 1) > areaY + h) {
	    // With rows of 20, h 100, areaY 50 and option 7 selected, offsetY becomes -10, so row 7
	    // spans 130 to 150.
	    offsetY = areaY - itemHeight * (getSelectedIndex() - h / itemHeight + 1);
	}
	for (int i = 0; i < options.length; i++) {

	    g.setClip(this.areaX, this.areaY, this.itemWidth + 1, this.h + 1);

	    int x = 9;
	    int y = 6;

	    if (i == getSelectedIndex()) {

		String s = options[i];
		// Each paint of an over-wide selected option slides it one pixel further left, restarting
		// after half its width: a 300-pixel option slides up to 150 pixels, then returns to 0.
		if (font.stringWidth(s) > xOffset) {
		    xPos++;
		    if (xPos > font.stringWidth(s) / 2) {
			xPos = 0;
		    }
		} else {
		    xPos = 0;
		}

		// Rows whose top is above the area are not drawn at all.
		if (offsetY + itemHeight * i >= areaY) {
		    g.setColor(selRowBGR);
		    g.fillRect(this.areaX, offsetY + itemHeight * i, this.itemWidth, itemHeight);

		    g.setColor(0x000000);
		    g.drawRect(this.areaX, offsetY + itemHeight * i, this.itemWidth, itemHeight);



		    if (font.stringWidth(s) > this.xOffset) {
			g.setClip(this.areaX + x, offsetY + itemHeight * i, this.itemWidth - (x - 3), itemHeight);
		    }


		    g.setColor(selTxtRGB);
		    g.drawString(s, this.areaX + x - xPos, offsetY + itemHeight * i + y - 3, Graphics.LEFT | Graphics.TOP);

		    //reset-clip
		    g.setClip(0, 0, AppUi.screenWidth, AppUi.screenHeight);

		}

	    } else {
		g.setColor(rowBGR);

		String s = GraphicsUtils.ellipsize(options[i], font, xOffset + 6);

		if (offsetY + itemHeight * i >= areaY) {
		    g.fillRect(this.areaX, offsetY + itemHeight * i, this.itemWidth, itemHeight);

		    g.setColor(0x000000);
		    g.drawRect(this.areaX, offsetY + itemHeight * i, this.itemWidth, itemHeight);

		    g.setColor(txtRGB);
		    
		    g.drawString(s, this.areaX + x, offsetY + itemHeight * i + y - 3, Graphics.LEFT | Graphics.TOP);
		}
	    }
	}

	g.setClip(this.areaX, this.areaY, this.itemWidth + 1, this.h + 1);
	// The track spans the list height and the thumb sits at ySC from updateScroll.
	if (itemHeight * options.length > h) { //scroll bar
	    g.setColor(scrollBarRGB);
	    g.fillRect(xSC, this.areaY + 1, wSC, h - 1);

	    g.setColor(scrollColorRGB);
	    g.fillRect(xSC, ySC, wSC, hSC);
	}

	//reset-clip
	g.setClip(0, 0, AppUi.screenWidth, AppUi.screenHeight);

    }

    private void paintCursor(Graphics g) {
	keepCursorVisible();
	g.setColor(255, 255, 255);
	g.fillRect(offsetX, offsetY, gridImage.getWidth() + 6, gridImage.getHeight() + 6);
	g.setColor(0);
	g.drawRect(offsetX, offsetY, gridImage.getWidth() + 6, gridImage.getHeight() + 6);

	g.drawImage(gridImage, offsetX + 3, offsetY + 3, Graphics.LEFT | Graphics.TOP);

	g.setColor(255, 0, 0);
	// Cursor cell is xOffset by scrollOffset pixels; index is 1-based and wraps every gridColumns
	// columns.
	g.drawRect(3 + offsetX + xOffset * ((index - 1) % gridColumns), 3 + offsetY + scrollOffset
		* ((index - 1) / gridColumns), xOffset, scrollOffset);
    }

    /**
     * Moves the image by whole cells until the cursor cell fits: left edge at 0 or more and right
     * edge within clipX, top at marginY0 or more and bottom within clipY less marginY; cells 30
     * wide, 4 columns and index 7 put the cell at 3 + offsetX + 60.
     */
    private void keepCursorVisible() {
	/* keep the cursor in view */
	if (3 + offsetX + xOffset * ((index - 1) % gridColumns) < 0) {
	    while (3 + offsetX + xOffset * ((index - 1) % gridColumns) < 0) {
		offsetX += xOffset;
	    }
	} else if (3 + offsetX + xOffset * ((index - 1) % gridColumns) + xOffset > clipX) {
	    while (3 + offsetX + xOffset * ((index - 1) % gridColumns) + xOffset > clipX) {
		offsetX -= xOffset;
	    }
	}

	if (3 + offsetY + scrollOffset * ((index - 1) / gridColumns) < marginY0) {
	    while (3 + offsetY + scrollOffset * ((index - 1) / gridColumns) < marginY0) {
		offsetY += scrollOffset;
	    }
	} else if (3 + offsetY + scrollOffset * ((index - 1) / gridColumns) + scrollOffset > clipY - marginY) {
	    while (3 + offsetY + scrollOffset * ((index - 1) / gridColumns) + scrollOffset > clipY - marginY) {
		offsetY -= scrollOffset;
	    }
	}
    }

    public void setBounds(int x, int y, int itemHeight, int clipX, int clipY, int marginX, int marginY, int scrollWidth) {

	this.areaX = x;
	this.areaY = y;

	this.offsetX = areaX;
	this.offsetY = areaY;

	itemWidth = xOffset + scrollWidth + 12;
	this.itemHeight = itemHeight;

	this.clipX = clipX;
	this.clipY = clipY;
	this.marginY = marginX;
	this.marginY0 = marginY;
	this.scrollWidth = scrollWidth;

	// Whole rows that fit between areaY and clipY less the marginX argument, but at least one.
	h = ((clipY - marginX - areaY) / this.itemHeight) * this.itemHeight;
	if (h < 1 * this.itemHeight) {
	    h = 1 * this.itemHeight;
	}

	// If not even one row fits below, h becomes the whole rows between marginY0 and areaY, capped
	// at all options, and areaY moves up by h plus a row less 1; rows of 20, areaY 290, marginY0
	// 10 and 5 options give h 100 and areaY 171.
	if (areaY + this.itemHeight > clipY - marginX) {
	    h = (((areaY - (this.marginY0)) / this.itemHeight)) * this.itemHeight;

	    if (h > this.itemHeight * options.length) {
		h = this.itemHeight * options.length;
	    }

	    this.areaY -= h + this.itemHeight - 1;
	    offsetY = this.areaY;
	}

	if (inputType == 10) {
	    updateScroll();
	}

    }

    public void centerImage(int clipX, int clipY, int marginX, int marginY0, int scrollWidth) {

	this.itemWidth = gridImage.getWidth();
	this.itemHeight = gridImage.getHeight();

	this.clipX = clipX;
	this.clipY = clipY;
	this.marginY = marginX;
	this.marginY0 = marginY0;
	this.scrollWidth = scrollWidth;

	// Centres the frame, which pads the image by 3 px on each side: clipX 240 and an image 180
	// wide give offsetX 27.
	offsetX = clipX / 2 - gridImage.getWidth() / 2 - 3;
	offsetY = clipY / 2 - gridImage.getHeight() / 2 - 3;

    }

    private void updateScroll() {

	wSC = scrollWidth;
	hSC = itemHeight / 2;

	this.xSC = this.areaX + this.itemWidth - this.scrollWidth;
	// The thumb top moves in proportion to the index, itemHeight cancelling out: h 100, thumb 10,
	// 20 options and index 10 give areaY + 45; the last index pins it to the bottom.
	this.ySC = this.areaY + (this.getSelectedIndex() * (h - hSC + 1) * itemHeight) / (options.length * itemHeight);

	if (ySC < this.areaY) {
	    ySC = this.areaY;
	}

	if (getSelectedIndex() == options.length - 1) {
	    ySC = this.areaY + h - hSC;
	}

    }

    public void moveDown() {
	if (inputType == 10) {
	    if (index < options.length - 1) {
		index++;
	    }
	} else if (inputType == 12) {
	    // Grid moves by a full row of gridColumns cells and stays within 1..gridCellCount.
	    if (index <= gridCellCount - gridColumns) {
		this.index += this.gridColumns;
	    }
	}
    }

    public void moveUp() {
	if (inputType == 10) {
	    if (index > 0) {
		index--;
	    }
	} else if (inputType == 12) {
	    // Only cells below the first row can move up a row.
	    if (index > gridColumns) {
		this.index -= this.gridColumns;
	    }
	}
    }

    public void moveRight() {
	// Cells run on across rows, so right from a row's last cell goes to the next row's first, up
	// to gridCellCount; list mode ignores left and right.
	if (inputType == 12 && index < gridCellCount) {
	    this.index++;
	}
    }

    public void moveLeft() {
	if (inputType == 12 && index > 1) {
	    this.index--;
	}
    }
}
