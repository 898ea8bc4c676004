/*
 * Paints a vertical list of text rows, each with an optional icon and a 1-based number column,
 * highlights the selected row and moves the selection with up, down and digit keys. addItem keeps
 * a key and a display text in two parallel vectors, and getSelectedText returns the key, not the
 * text. layout derives row height, visible row count and scroll limits from font, image and screen
 * sizes, and reruns when the size or header change. When the selected text is too wide, paintRows
 * starts a thread whose run loop shifts textScrollX every 200 ms and repaints.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageListView extends BaseCanvas {

    // rendering
    private Vector texts, keys;
    private int rowHeight = 0, visibleRows = 0, height = 0, textWidth = 0, textOffsetY = 0, imageWidth = 0;
    private boolean showImages = false, showNumbers;
    /**
     * defaultImage serves unselected rows with no image of their own, placeholderImage selected
     * rows with no selected image of their own.
     */
    private Image defaultImage, placeholderImage;
    /**
     * Both are indexed by row; rows past their size fall back to the images above.
     */
    private Vector selectedImages, images;

    // colors
    private int selectedTextColor = 0x06447B, textColor = 0x06447B,
            rowColor = 0x8DCBF7, selectedRowColor = 0xFFFBAA, backgroundColor = 0x06447B, imageBackground = 0xffffff;
    private int numberColor = 0xffffff, selectedNumberColor = 0xffffff, numberBackground = 0x00AF33,
            selectedNumberBackground = 0xff0000;

    /**
     * topRow is the first row painted; textScrollX is the zero-or-negative pixel shift of the
     * selected row's text.
     */
    public int topRow = 0, itemCount, textScrollX = 0;
    private int spareHeight = 0, maxTopRow = 0, digitWidth;
    /**
     * run keeps looping only while this field refers to the thread running it, so setting it to
     * null stops scrolling.
     */
    private Thread scrollThread;
    /**
     * pauseCount counts 200 ms ticks; scrollDelay turns true once the end of the text has scrolled
     * into view.
     */
    private int pauseCount = 0;
    private boolean scrollDelay = false;

    public ImageListView() {
	texts = new Vector(visibleRows, visibleRows);
	keys = new Vector(visibleRows, visibleRows);
	layout();
	messageBox = MessageCanvas.getInstance();
	digitInputMode = true;
    }

    public void sizeChanged(int w, int h) {
	super.sizeChanged(w, h);
	layout();
    }

    private void layout() {
	digitWidth = defaultFont.stringWidth("0");

	int minHeight = defaultFontHeight;
	Image image = defaultImage;
	if (images != null && images.size() > 0) {
	    image = (Image) images.elementAt(0);
	}
	if (showImages) {
	    minHeight = defaultFontHeight > image.getHeight() ? defaultFontHeight : image.getHeight();
	    imageWidth = image.getWidth() + 4;
	    textWidth = screenWidth - 4 - image.getWidth();
	} else {
	    imageWidth = 4;
	    textWidth = screenWidth - 6;
	}
	// Row height adds 4 + 2 of padding to the content; the pitch adds 2 more as a gap, so with
	// defaultFontHeight 16 the band is 22 and the pitch 24.
	height = minHeight + 4 + 2;
	rowHeight = height + 2;
	visibleRows = 0;
	int y = headerHeight + footerHeight;
	// Counts only rows that fit wholly before the screen bottom: with screenHeight 320, header and
	// footer 30 each and pitch 24, ten rows fit and spareHeight is 20.
	while (y + rowHeight < screenHeight) {
	    y += rowHeight;
	    visibleRows++;
	}
	// Pixels left over after whole rows, added to scrollHeight so the scroll range covers the
	// partial space.
	spareHeight = screenHeight - headerHeight - footerHeight - visibleRows * rowHeight;
	itemCount = texts.size();
	scrollHeight = itemCount * rowHeight + spareHeight;
	// With 15 items and 10 visible rows this gives 6; fewer items than rows clamp to 0.
	maxTopRow = itemCount - visibleRows + 1;
	if (maxTopRow < 0) {
	    maxTopRow = 0;
	}
    }

    public void setHeaderHeight(int height) {
	headerHeight = height;
	layout();
    }

    public void setHeaderImage(Image image) {
	headerImage = image;
	headerHeight = (short) (headerImage == null ? 0 : headerImage.getHeight());
	layout();
    }

    public void setColors(int background, int textColor, int selTextColor, int rowColor, int selRowColor, int imageBackground) {
	this.backgroundColor = background;
	this.textColor = textColor;
	this.selectedTextColor = selTextColor;
	this.rowColor = rowColor;
	this.selectedRowColor = selRowColor;
	this.imageBackground = imageBackground;
    }

    public String getSelectedText() {
	return (String) keys.elementAt(selectedIndex);
    }

    public void addItem(String key, String text) {
	// A duplicate key is ignored and its old text kept; the scroll limits are then recomputed as
	// in layout.
	if (keys.contains(key)) {
	    return;
	}
	keys.addElement(key);
	texts.addElement(text);
	itemCount = texts.size();
	scrollHeight = itemCount * rowHeight + spareHeight;
	maxTopRow = itemCount - visibleRows + 1;
	if (maxTopRow < 0) {
	    maxTopRow = 0;
	}
    }

    public void drawContent(Graphics g) {
	if (locked) {
	    return;
	}
	if (hasPendingAction) {
	    return;
	}

	paintRows(g);
	scrollTop = topRow * rowHeight;
	if (!popupShown) {
	    drawScrollIndicators(g);
	    drawSoftKeys(g);
	}
    }

    public void hideNotify() {
	// Stops the text scroll thread while the canvas is hidden.
	scrollThread = null;
    }

    private void paintRows(Graphics g) {
	int y = 0;
	drawBackground(g, backgroundColor);
	if (headerImage != null || !GraphicsUtils.isEmpty(headerText)) {
	    drawHeader(g);
	    y += 2;
	}
	y += headerHeight;
	// When more items follow the window one extra row is painted so the partly visible bottom row
	// shows; topRow 3, 10 visible and 20 items paint rows 3 to 13.
	int last = topRow + visibleRows;
	if (itemCount - topRow > visibleRows) {
	    last = topRow + visibleRows;
	} else {
	    last = itemCount;
	}
	if (last < itemCount) {
	    last++;
	}
	Image icon = null;
	int numbersWidth = 0;
	if (showNumbers) {
	    // Wide enough for the digit count of itemCount in 'M' widths plus 4, so 120 items and an
	    // 8-pixel 'M' give 28.
	    numbersWidth = defaultFont.charWidth('M') * String.valueOf(itemCount).length() + 4;
	}
	g.setFont(defaultFont);
	for (int i = topRow; i < last; i++) {
	    String s = (String) texts.elementAt(i);
	    int x = 2;
	    if (i == selectedIndex) {
		if (showNumbers) {
		    g.setColor(selectedNumberBackground);
		    g.fillRect(0, y, numbersWidth, height);
		}
		g.setColor(selectedRowColor);
		g.fillRect(numbersWidth, y, screenWidth, height);
		if (selectedImages != null && selectedImages.size() > i) {
		    icon = (Image) selectedImages.elementAt(i);
		} else {
		    icon = placeholderImage;
		}
	    } else {
		if (images != null && images.size() > i) {
		    icon = (Image) images.elementAt(i);
		} else {
		    icon = defaultImage;
		}
		if (showNumbers) {
		    g.setColor(numberBackground);
		    g.fillRect(0, y, numbersWidth, height);
		}
		if (icon != null) {
		    g.setColor(imageBackground);
		    g.fillRect(numbersWidth, y, imageWidth, height);
		    g.setColor(backgroundColor);
		    g.setColor(rowColor);
		    g.fillRect(numbersWidth + imageWidth + 1, y, screenWidth, height);
		} else {
		    g.setColor(rowColor);
		    g.fillRect(numbersWidth, y, screenWidth, height);
		}
	    }
	    if (showNumbers) {
		g.setColor(i == selectedIndex ? selectedNumberColor : numberColor);
		g.drawString(String.valueOf(i + 1), numbersWidth / 2, y + 3, Graphics.HCENTER | Graphics.TOP);
		x += numbersWidth;
	    }
	    if (icon != null) {
		g.drawImage(icon, x, y + height / 2, Graphics.LEFT | Graphics.VCENTER);
		x += icon.getWidth() + 4;
	    }
	    if (s != null) {
		g.setColor(i == selectedIndex ? selectedTextColor : textColor);
		g.setFont(defaultFont);
		int textX = (x + 4);

		// Text wider than textWidth less two digit widths scrolls only on the selected row; once
		// textScrollX passes the whole overflow, scrollDelay starts the closing pause.
		if (defaultFont.stringWidth(s) > textWidth - (digitWidth * 2) && i == selectedIndex) {
		    startScroll();
		    if (textScrollX < -(defaultFont.stringWidth(s) - textWidth + textX + digitWidth) && scrollDelay == false) {
			scrollDelay = true;
			pauseCount = 0;
		    }
		    g.setClip(textX, y + 3 + textOffsetY, textWidth, height);
		    g.drawString(s, textX + textScrollX, y + 3 + textOffsetY, Graphics.LEFT | Graphics.TOP);
		    g.setClip(0, 0, screenWidth, screenHeight);
		} else {
		    if (i == selectedIndex) {
			// A selected text that fits needs no scrolling, so the thread is stopped.
			scrollThread = null;
		    }
		    g.drawString(GraphicsUtils.ellipsize(s, defaultFont, textWidth), textX, y + 3 + textOffsetY,
				 Graphics.LEFT | Graphics.TOP);
		}
	    }
	    y += rowHeight;
	}
    }

    private void startScroll() {
	if (scrollThread == null) {
	    scrollThread = new Thread(this);
	    scrollThread.start();
	}
    }

    public void onUp() {
	if (selectedIndex > 0) {
	    // The window moves up only when the selection is on the top painted row; at the first item
	    // nothing moves.
	    if (selectedIndex == topRow && maxTopRow > 0) {
		topRow--;
		topRow = GraphicsUtils.wrapInt(topRow, maxTopRow);
	    }
	    selectedIndex--;
	    selectedIndex = GraphicsUtils.wrapInt(selectedIndex, itemCount);
	    resetScroll();
	}
    }

    public void onDown() {
	if (selectedIndex < itemCount - 1) {
	    // The window moves down once the selection is on the last whole visible row.
	    if (selectedIndex == topRow + visibleRows - 1) {
		topRow++;
		topRow = GraphicsUtils.wrapInt(topRow, maxTopRow);
	    }
	    selectedIndex++;
	    selectedIndex = GraphicsUtils.wrapInt(selectedIndex, itemCount);
	    resetScroll();
	}
    }

    public void onDigitKey(int key) {
	switch (key) {
	case Canvas.KEY_NUM1:
	case Canvas.KEY_NUM2:
	case Canvas.KEY_NUM3:
	case Canvas.KEY_NUM4:
	case Canvas.KEY_NUM5:
	case Canvas.KEY_NUM6:
	case Canvas.KEY_NUM7:
	case Canvas.KEY_NUM8:
	case Canvas.KEY_NUM9:
	    byte line;
	    // Key n selects row n-1, so key 3 selects the third row; a key past the item count does
	    // nothing.
	    if ((line = (byte) (keyToDigit(key) - 1)) >= texts.size()) {
		return;
	    }
	    // Stepping through onUp and onDown keeps topRow following the selection before onFire acts
	    // on it.
	    while (line != selectedIndex) {
		if (line < selectedIndex) {
		    onUp();
		} else if (line > selectedIndex) {
		    onDown();
		}
	    }
	    onFire();
	    break;
	default:
	}
    }

    public void setNumberColors(int selectedBackground, int background, int selectedColor, int color) {
	this.selectedNumberBackground = selectedBackground;
	this.numberBackground = background;
	this.selectedNumberColor = selectedColor;
	this.numberColor = color;
    }

    public void setShowNumbers(boolean showNumbers) {
	this.showNumbers = showNumbers;
	dirty = true;
    }

    public void run() {
	while (scrollThread == Thread.currentThread()) {
	    try {
		// Each tick first waits until pauseCount exceeds 10, about 2.2 s, then shifts 2 px; after
		// the end is reached it waits the same again and resetScroll puts the text back at its
		// start, so the cycle repeats.
		if (!scrollDelay) {
		    if (pauseCount > 10) {
			textScrollX -= 2;
		    } else {
			pauseCount++;
		    }
		} else {
		    pauseCount++;
		    if (pauseCount > 10) {
			resetScroll();
		    }
		}
		repaint();
		Thread.sleep(200);
	    } catch (Exception ex) {
	    }
	}

    }

    private void resetScroll() {
	textScrollX = 0;
	pauseCount = 0;
	scrollDelay = false;
    }

}
