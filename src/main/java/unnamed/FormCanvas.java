/*
 * Shows a scrollable form of TextInput items, paints each one by its numeric inputType and turns
 * key presses into editing, focus moves or item actions. Items live in one Vector; addItem grows
 * scrollHeight, and onUp/onDown move super.selectedIndex and currentItem together, then recompute
 * firstVisibleItem and scrollTop so drawItems starts painting at the right item. Text entry uses
 * multi-tap: insertKeyChar sets editPending and lastKeyCode, and the painter thread started in the
 * constructor waits about 750 ms before finishEdit commits the character. The same thread repaints
 * for the blinking cursor, the marquee label and an open dropdown. Opening a dropdown saves the
 * soft-key commands, which keyPressed or activateItem restore when it closes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ts.im.ui.IM;

public final class FormCanvas extends BaseCanvas {
  /**
   * Soft-key commands and selection saved when a dropdown opens; they are put back when it closes,
   * and the right soft key with the done command restores savedChoiceIndex.
   */
  private Command savedLeftCommand    = null;
  private Command savedRightCommand   = null;
  private int     savedChoiceIndex;
  /**
   * True from the moment insertKeyChar places a multi-tap character until run's timeout, a focus
   * move or a caret key commits it through finishEdit.
   */
  public boolean  editPending         = false;

  /**
   * TextInput items in display order; itemCount mirrors items.size() and is updated whenever items
   * are inserted or cleared.
   */
  public Vector   items;
  public TextInput currentItem;
  public int        itemCount           = 0;
  /**
   * The run loop keeps going only while this field is the running thread, so hideNotify stops
   * painting by setting it to null.
   */
  private Thread  painterThread;
  /**
   * Counter for run's 5 x 150 ms commit wait; each keystroke sets it back to 5, which restarts the
   * wait, and setting it to 0 ends the wait early.
   */
  private int     repeatCountdown     = 5;

  /**
   * One text row: font height plus 3 pixels; initMetrics recomputes it.
   */
  public int lineHeight         = 0;
  private int contentWidth      = 0;
  private int checkSize         = 0;
  private int digitWidth        = 0;
  private int backgroundColor   = 0x558FBD;
  private int labelColor        = 0xFFFFFF;
  private int selectedTextColor = 0x000000;
  private int textColor         = 0x000000;
  private int accentColor       = 0xCCCCCC;
  private int selectedBackgroundColor = 0xFFCC33;
  private int borderColor             = 0x000000;
  private int secondaryBorderColor    = 0x000000;
  private int unselectedBackgroundColor = 0xCCCCCC;
  private boolean upperCaseMode = false;
  /**
   * Set when a key press went to an open popup, so the matching keyReleased does not fire a
   * button's command.
   */
  private boolean keyConsumed   = false;
  private static Image checkedIcon;
  private static Image uncheckedIcon;
  public static Image  arrowIcon;
  public TabStrip tabStrip;
  public IM tabListener;
  /**
   * Added to every y coordinate that drawItems paints at.
   */
  private int topPadding        = 0;
  private int firstVisibleItem  = 0;
  /**
   * Used by insertKeyChar and isSpecialKey to spot a repeated press; finishEdit sets it to -9999
   * so the next press always starts a new character.
   */
  private int lastKeyCode;
  public boolean modified  = false;
  public  boolean popupOpen        = false;
  private boolean anchorSet        = false;
  private ScreenStack displayManager;
  /**
   * Dropdown that drawItems paints last, on top of the form, while popupOpen is true.
   */
  public static SelectionMenu activeChoice;
  /**
   * When true, the focused text box shows its input mode as <123>, <ABC> or <abc>.
   */
  private static boolean showInputMode  = false;
  public boolean needsRepaint      = false;
  public IM itemListener;
  public SymbolPicker editPopup;
  public Image backgroundImage = null;
  /**
   * Marquee state for a focused label that is too wide: idleTicks counts paints spent at rest,
   * scrollPause is how many rest paints are allowed before the next phase, scrollTicks paces each
   * step, and scrollOffset is the first character drawn.
   */
  private int idleTicks             = 0;
  private boolean scrollForward       = true;
  private static int  scrollStartDelay    = 10;
  private static int  scrollEndDelay      = 5;
  private int scrollTicks         = 0;
  private int scrollOffset        = 0;
  private boolean  textOverflowing   = false;
  /**
   * True after a new character is inserted and not yet committed; the next different key then
   * masks that character and moves past it before inserting.
   */
  public  boolean  charTyped   = false;
  /**
   * Counts paint ticks 0..2; on the third tick cursorVisible flips, so the cursor blinks about
   * every 600 ms.
   */
  private int animationFrame    = 0;
  private boolean  cursorVisible  = false;
  /**
   * Extra space kept clear at the bottom when computeVisibleRange measures how many items fit.
   */
  private int bottomMargin = 0;
  private int scrollPause      = scrollEndDelay;

  public FormCanvas(IM itemListener) {
    this();
    this.itemListener = itemListener;
  }

  /**
   * Starts the painter thread before initMetrics; run sleeps 200 ms before its first use of the
   * metrics. Colors come from settings only when AppUi.firstRun is set; otherwise the field
   * defaults stay.
   */
  public FormCanvas() {
    items = new Vector();
    super.messageBox = MessageCanvas.getInstance();
    painterThread = new Thread(this);
    painterThread.start();
    initMetrics();
    if (AppUi.firstRun) {
      loadColors();
    }
  }

  /**
   * Each color is read as a hexadecimal (radix 16) integer from its settings key.
   */
  private void loadColors() {
    backgroundColor = AppController.settings.getInt("FBG", 16);
    labelColor = AppController.settings.getInt("FLC", 16);
    selectedTextColor = AppController.settings.getInt("FCET", 16);
    accentColor = AppController.settings.getInt("FCOC", 16);
    selectedBackgroundColor = AppController.settings.getInt("FCSI", 16);
    borderColor = AppController.settings.getInt("FCBI", 16);
    secondaryBorderColor = AppController.settings.getInt("FCBII", 16);
    unselectedBackgroundColor = AppController.settings.getInt("FCUSI", 16);
    textColor = AppController.settings.getInt("FCUSF", 16);
  }

  /**
   * With a 16 px font and a 240 px screen: lineHeight 19, checkSize 16, contentWidth 234.
   */
  private void initMetrics() {
    lineHeight    = BaseCanvas.defaultFontHeight + 3;
    contentWidth = BaseCanvas.screenWidth - 6;
    digitWidth   = BaseCanvas.defaultFont.stringWidth("0");
    checkSize     = BaseCanvas.defaultFontHeight;
  }

  /**
   * The tab strip is resized first, and the metrics are recomputed afterwards so that line height
   * and widths follow the new screen size.
   */
  public final void sizeChanged(int w, int h) {
    super.sizeChanged(w, h);
    if (tabStrip != null) {
      tabStrip.sizeChanged(w, h);
    }
    initMetrics();
  }

  /**
   * applyColors sets textColor to cet, so textColor must be assigned after that call for itf to
   * take effect; secondaryBorderColor is set only through this method or the settings.
   */
  public final void setColorScheme(int bg, int label, int cet, int as, int cbe1, int cw,
                                   int itb, int itf, int cwl) {
    applyColors(bg, label, cet, as, cbe1, cw, itb);
    textColor = itf;
    secondaryBorderColor = cwl;
  }

  private void applyColors(int bg, int label, int cet, int as, int cbe1, int cw, int itb) {
    backgroundColor = bg;
    labelColor = label;
    selectedTextColor = cet;
    accentColor = as;
    selectedBackgroundColor = cbe1;
    borderColor = cw;
    unselectedBackgroundColor = itb;
    textColor = cet;
  }

  public static void setCheckImages(Image checked, Image unchecked) {
    checkedIcon = checked;
    uncheckedIcon = unchecked;
  }

  public static void setArrowImage(Image arrow) {
    arrowIcon = arrow;
  }

  /**
   * Nothing is drawn in debug mode or while an action is pending. Items go first so the tab strip
   * and header paint over them. Soft keys and scroll indicators are skipped while a popup is
   * shown. headerHeight is taken from the tab strip's panel height the first time it is still
   * zero.
   */
  public final void drawContent(Graphics g) {
    if (AppController.debug) {
      return;
    }
    if (super.hasPendingAction) {
      return;
    }
    drawItems(g);
    if (tabStrip != null) {
      tabStrip.drawContent(g);
    }
    drawHeader(g);
    if (!super.popupShown) {
      drawSoftKeys(g);
      if (tabStrip != null && super.headerHeight == 0) {
        setHeaderHeight(tabStrip.getPanelHeight());
      }
      drawScrollIndicators(g);
    }
  }

  private void resetScroll() {
    scrollOffset     = 0;
    idleTicks        = 0;
    scrollForward    = true;
    scrollPause      = scrollEndDelay;
    textOverflowing  = false;
  }

  /**
   * Walks items from firstVisibleItem down the screen, and each inputType branch draws its item
   * and advances y by the item's height. The loop stops once y passes the top of the footer. An
   * open dropdown is painted after every item so that it sits on top.
   */
  private void drawItems(Graphics g) {
    int checkOffset = 0;
    int y = tabStrip != null ? tabStrip.getPanelHeight() : super.headerHeight;
    drawBackground(g, backgroundColor);
    if (backgroundImage != null) {
      // Anchor 40 is RIGHT|BOTTOM, so the image's bottom-right corner sits at the screen's right
      // edge, just above the footer.
      g.drawImage(backgroundImage, BaseCanvas.screenWidth, BaseCanvas.screenHeight - super.footerHeight, 40);
    }
    final int clipHeight = BaseCanvas.screenHeight - super.headerHeight - super.footerHeight;
    // Items are clipped to the band between header and footer; the branches that narrow the clip
    // restore this band afterwards.
    g.setClip(0, super.headerHeight, BaseCanvas.screenWidth, clipHeight);
    for (int index = firstVisibleItem; index < itemCount && y < BaseCanvas.screenHeight - super.footerHeight; ++index) {
      int x = 3;
      // 3 px gap above every item.
      y += 3;
      final TextInput item = (TextInput) items.elementAt(index);
      final int inputType = item.inputType;
      final String title = item.title;
      g.setFont(item.font);
      if (title != null) {
        g.setColor(labelColor);
        final int align = item.alignment;
        int labelOffset = 0;
        // A radio item (7) draws its icon at the left, so its label starts after the icon width
        // plus 3 px.
        if (inputType == 7) {
          labelOffset = checkedIcon.getWidth() + 3;
        }
        // A checkbox (4) puts its label after the square and the item's indent; checkOffset keeps
        // the indent for drawing the square later.
        if (inputType == 4) {
          checkOffset = item.indent;
          labelOffset = checkSize + 3 + item.indent;
        }
        int labelX;
        // The values 1 and 8 are Graphics.HCENTER and Graphics.RIGHT, and they are OR-ed into the
        // anchor below. Centred labels are anchored at half the screen width plus the offset.
        if (align == 1) {
          labelX = BaseCanvas.screenWidth / 2 + labelOffset;
        } else if (align == 8) {
          labelX = BaseCanvas.screenWidth - 3;
        } else {
          labelX = 3 + labelOffset;
        }
        // A button (11) draws no separate label line; x is moved so the button, which is title
        // width + 12 wide, is centred or right-aligned. Example: 240 px screen, 60 px title,
        // centred: x = 120 - 72/2 = 84.
        if (inputType == 11) {
          if (align == 1) {
            x = BaseCanvas.screenWidth / 2 - (item.font.stringWidth(title) + 12) / 2;
          } else if (align == 8) {
            x = BaseCanvas.screenWidth - 3 - (item.font.stringWidth(title) + 12);
          }
        } else {
          int start = 0;
          // Example: contentWidth 234, digitWidth 8, indent 0 gives 234 - 16 - 3 - 0 - 3 = 212 px
          // for the label.
          final int available = contentWidth - digitWidth * 2 - 3 - item.indent - 3;
          // Marquee-scroll the focused label when it is wider than the available space
          if (index == super.selectedIndex && BaseCanvas.defaultFont.stringWidth(title) > available) {
            textOverflowing = true;
            start = scrollOffset;
            // scrollForward false means the label is moving: while the rest of the text is wider
            // than available, the label advances 2 characters every 3rd paint. Once the rest fits,
            // it waits 3 paints and goes back to rest. At rest, after scrollPause paints it either
            // starts moving from offset 1 (next pause 10) or jumps back to 0 (next pause 5).
            if (!scrollForward) {
              if (BaseCanvas.defaultFont.substringWidth(title, scrollOffset, title.length() - scrollOffset) > available) {
                ++scrollTicks;
                if (scrollTicks >= 3) {
                  scrollTicks = 0;
                  scrollOffset += 2;
                }
              } else {
                ++scrollTicks;
                if (scrollTicks >= 3) {
                  scrollTicks = 0;
                  scrollForward = true;
                }
              }
            } else if (idleTicks > scrollPause) {
              if (scrollOffset <= 0) {
                scrollForward = false;
                scrollOffset = 1;
                scrollPause = scrollStartDelay;
              } else {
                scrollOffset = 0;
                scrollPause = scrollEndDelay;
              }
              idleTicks = 0;
            } else {
              ++idleTicks;
            }
          }
          // Anchor 0x10 is TOP, combined with the item's horizontal alignment.
          g.drawSubstring(title, start, title.length() - start, labelX, topPadding + y + 3, 0x10 | align);
          if ((inputType == 13 || inputType == 1 || inputType == 2 || inputType == 3 || inputType == 0) && index == super.selectedIndex && showInputMode) {
            final String modeText = (inputType == 0) ? "<123>" : (upperCaseMode ? "<ABC>" : "<abc>");
            g.drawString(modeText, contentWidth - BaseCanvas.defaultFont.stringWidth(modeText) - 3, topPadding + y + 3, 2 | align);
          }
          // A hidden label shares its line with the box, so y only advances when the label takes a
          // row of its own.
          if (!item.hideLabel) {
            y += lineHeight;
          }
        }
        // Dropdowns (10, 12) are centred or right-aligned on their full width: text area xOffset +
        // 12 plus the arrow box.
        if (inputType == 10 || inputType == 12) {
          if (align == 1) {
            x = BaseCanvas.screenWidth / 2 - (item.xOffset + 12 + arrowIcon.getWidth()) / 2;
          } else if (align == 8) {
            x = BaseCanvas.screenWidth - 3 - (item.xOffset + 12 + arrowIcon.getWidth());
          }
        }
      }
      // Single-line text boxes: types 0, 1, 2, 3 and 6.
      if (inputType == 0 || inputType == 1 || inputType == 2 || inputType == 3 || inputType == 6) {
        if (index == super.selectedIndex) {
          g.setColor(selectedBackgroundColor);
        } else {
          g.setColor(unselectedBackgroundColor);
        }
        int labelWidth = 0;
        if (title != null) {
          labelWidth = item.font.stringWidth(title);
        }
        if (item.hideLabel) {
          // With the label inline, the box starts to the right of the label text.
          x += labelWidth;
        }
        int boxWidth;
        int textLimit;
        // Without a fixed width, the box fills contentWidth, or the rest of the line when the
        // label is inline. textLimit is the caret x past which the text is shifted left.
        if (!item.hasFixedWidth) {
          boxWidth = item.hideLabel ? BaseCanvas.screenWidth - x - 3 : contentWidth;
          textLimit = contentWidth;
        } else {
          boxWidth = item.fixedWidth;
          textLimit = item.fixedWidth + labelWidth;
        }
        // clipRect intersects with the content clip, so text cannot spill outside the box; the
        // clip is reset to the content band after the box is drawn.
        g.clipRect(x, topPadding + y, boxWidth, lineHeight + 1);
        g.fillRect(x, topPadding + y, boxWidth, lineHeight + 1);
        g.setColor(secondaryBorderColor);
        // Two outlines, 1 px apart, drawn in the two border colors.
        g.drawRect(x + 1, topPadding + y + 1, boxWidth - 1, lineHeight);
        g.setColor(borderColor);
        g.drawRect(x, topPadding + y, boxWidth - 1, lineHeight);
        final int textX = x + 3;
        final int textY = y + 3;
        final String text = item.text;
        final String maskedText = item.getMaskedText();
        if (text != null) {
          g.setColor(accentColor);
          // Type 3 shows the masked form of its text.
          final String shown = (inputType == 3) ? maskedText : text;
          int drawX = item.hideLabel ? textX : 6;
          final int caret = currentItem.caret;
          // The caret index is clamped to the length of the shown string so substringWidth stays
          // in range; caretX is only used for the focused item.
          final int caretX = textX + (currentItem.font != null ? currentItem.font : BaseCanvas.defaultFont)
              .substringWidth(shown, 0, shown.length() < caret ? shown.length() : caret);
          int cursorX = caretX;
          // Shift the text left so that the caret stays inside the box
          if (item == currentItem && caretX > textLimit) {
            final int limit = textLimit - digitWidth;
            // Example: textLimit 234, digitWidth 8, caretX 250: limit 226, drawX = 226 + 8 - 3 -
            // 250 = -19, and cursorX becomes 226 because 250 > 223.
            drawX = limit + digitWidth - 3 - caretX;
            g.clipRect(5, topPadding + y, boxWidth, lineHeight + 1);
            cursorX = caretX > limit - 3 ? limit : 3 + caretX;
          }
          if ((editPending || cursorVisible) && item == currentItem && inputType != 6) {
            g.setColor(accentColor);
            int cursorShift = -1;
            // During a pending multi-tap edit, the caret sits on the character still being cycled,
            // so the cursor is moved right by that character's width to show just after it.
            if (editPending) {
              final char[] textChars = currentItem.getTextChars();
              cursorShift = -1 + BaseCanvas.defaultFont.charWidth(textChars[currentItem.caret]);
            }
            // Upper case shows a full-height cursor, lower case a half-height bar in the lower
            // half of the line.
            if (upperCaseMode) {
              g.fillRect(cursorX + cursorShift, topPadding + textY, 2, BaseCanvas.defaultFontHeight);
            } else {
              g.fillRect(cursorX + cursorShift, topPadding + textY + BaseCanvas.defaultFontHeight / 2, 2, BaseCanvas.defaultFontHeight / 2);
            }
          }
          if (item == currentItem) {
            g.setColor(selectedTextColor);
          } else {
            g.setColor(textColor);
          }
          // Centres the font in the row. With lineHeight 19 and a 16 px font: textY + 1 - 1 =
          // textY. Anchor 20 is TOP|LEFT.
          final int baseline = textY + (lineHeight - BaseCanvas.defaultFont.getHeight()) / 2 - 1;
          g.drawString(shown, drawX, topPadding + baseline, 20);
        }
        y += lineHeight;
        g.setClip(0, super.headerHeight, BaseCanvas.screenWidth, clipHeight);
      } else if (inputType == 13) {
        try {
          // Each row is font height + 3 px. Example: 3 rows of a 16 px font give 57 px.
          final int boxHeight = BaseCanvas.defaultFontHeight * item.rowCount + item.rowCount * 3;
          if (index == super.selectedIndex) {
            g.setColor(selectedBackgroundColor);
          } else {
            g.setColor(unselectedBackgroundColor);
          }
          g.clipRect(x, topPadding + y, contentWidth, boxHeight);
          g.fillRect(x, topPadding + y, contentWidth, boxHeight);
          g.setColor(borderColor);
          g.drawRect(x, topPadding + y, contentWidth, boxHeight);
          int cursorX = x + 3;
          final int textY = y + 3;
          final String text = item.text;
          if (text != null) {
            g.setColor(accentColor);
            Vector lines = new Vector();
            if (text != null) {
              // Text wraps to contentWidth - 12 so lines stay inside the box when drawn at x = 6.
              lines = GraphicsUtils.wrapText(text, BaseCanvas.defaultFont, contentWidth - 12);
            }
            // While a character is pending, the cursor x is measured to the caret over the whole
            // unwrapped text; otherwise it sits after the last wrapped line. In both cases it is
            // drawn on the last line.
            if (editPending && index == super.selectedIndex) {
              cursorX += BaseCanvas.defaultFont.substringWidth(text, 0, currentItem.caret);
            } else if (lines.size() > 0) {
              cursorX += BaseCanvas.defaultFont.stringWidth((String) lines.elementAt(lines.size() - 1));
            }
            final int cursorY = topPadding + textY + (lines.size() - 1) * (BaseCanvas.defaultFontHeight + 3);
            g.setColor(accentColor);
            if (upperCaseMode) {
              g.fillRect(cursorX, cursorY, digitWidth, BaseCanvas.defaultFontHeight);
            } else {
              g.fillRect(cursorX, cursorY + BaseCanvas.defaultFontHeight / 2, digitWidth, BaseCanvas.defaultFontHeight / 2);
            }
            g.setColor(selectedTextColor);
            for (int line = 0; line < lines.size(); ++line) {
              g.drawString((String) lines.elementAt(line), 6, topPadding + textY + (BaseCanvas.defaultFontHeight + 3) * line, 20);
            }
          }
          // The box height plus a 6 px gap; any exception in this branch is caught, so the
          // remaining items still paint.
          y = y + boxHeight + 6;
          g.setClip(0, super.headerHeight, BaseCanvas.screenWidth, clipHeight);
        } catch (Exception ignored) {}
      } else if (inputType == 4) {
        if (index == super.selectedIndex) {
          g.setColor(selectedBackgroundColor);
        } else {
          g.setColor(unselectedBackgroundColor);
        }
        // The label branch already advanced y by one line, so y - lineHeight puts the square on
        // the label's row, left of the label text.
        int boxY = y - lineHeight;
        g.fillRect(x + checkOffset, boxY, checkSize, checkSize);
        g.setColor(borderColor);
        g.drawRect(x + checkOffset, boxY, checkSize, checkSize);
        if (index == super.selectedIndex) {
          g.setColor(selectedTextColor);
        }
        // A checked box shows an X made of two diagonals, each drawn as three adjacent 1 px lines.
        if (item.checkState == 1) {
          g.drawLine(x + checkOffset + 3, boxY + 2, x + checkSize + checkOffset - 2, boxY + checkSize - 3);
          g.drawLine(x + checkOffset + 2, boxY + 2, x + checkSize + checkOffset - 2, boxY + checkSize - 2);
          g.drawLine(x + checkOffset + 2, boxY + 3, x + checkSize + checkOffset - 3, boxY + checkSize - 2);
          g.drawLine(x + checkSize + checkOffset - 3, boxY + 2, x + checkOffset + 2, boxY + checkSize - 3);
          g.drawLine(x + checkSize + checkOffset - 2, boxY + 2, x + checkOffset + 2, boxY + checkSize - 2);
          g.drawLine(x + checkSize + checkOffset - 2, boxY + 3, x + checkOffset + 3, boxY + checkSize - 2);
        }
      } else if (inputType == 7) {
        if (index == super.selectedIndex) {
          g.setColor(selectedBackgroundColor);
        } else {
          g.setColor(unselectedBackgroundColor);
        }
        int boxY = y - lineHeight;
        Image image;
        if (item.checkState == 1) {
          image = checkedIcon;
        } else {
          image = uncheckedIcon;
        }
        // A filled circle in the selection color sits behind the icon, so focus shows through the
        // icon's transparent parts.
        g.fillArc(x, boxY, image.getWidth(), image.getHeight(), 0, 360);
        g.drawImage(image, x, boxY, 20);
      } else if (inputType == 8) {
        if (index == super.selectedIndex) {
          g.setColor(selectedBackgroundColor);
        } else {
          g.setColor(unselectedBackgroundColor);
        }
        // Spinner (8): a centred box xOffset + 12 wide, with the chosen option centred in it
        // (anchor 17 = TOP|HCENTER).
        g.fillRect(BaseCanvas.screenWidth / 2 - item.xOffset / 2 - 6, topPadding + y, item.xOffset + 12, lineHeight);
        g.setColor(borderColor);
        g.drawRect(BaseCanvas.screenWidth / 2 - item.xOffset / 2 - 6, topPadding + y, item.xOffset + 12, lineHeight);
        final int textY = y + 3;
        g.setColor(selectedTextColor);
        g.drawString(item.getSelectedOption(), BaseCanvas.screenWidth / 2, topPadding + textY, 17);
        // Left and right arrows appear only when an earlier or a later option exists and the icon
        // is set.
        if (item.index > 0 && scrollLeftIcon != null) {
          g.drawImage(scrollLeftIcon, BaseCanvas.screenWidth / 2 - item.xOffset / 2 - 6 - scrollLeftIcon.getWidth() * 2, topPadding + textY, 20);
        }
        if (item.index < item.options.length - 1 && scrollRightIcon != null) {
          g.drawImage(scrollRightIcon, BaseCanvas.screenWidth / 2 + item.xOffset / 2 + 6 + scrollRightIcon.getWidth(), topPadding + textY, 20);
        }
        y += lineHeight;
      } else if (inputType != 9 && inputType != 12) {
        if (inputType == 10) {
          if (index == super.selectedIndex && !popupOpen) {
            g.setColor(selectedBackgroundColor);
          } else {
            g.setColor(unselectedBackgroundColor);
          }
          g.fillRect(x, topPadding + y, item.xOffset + 12, lineHeight);
          g.setColor(borderColor);
          g.drawRect(x, topPadding + y, item.xOffset + 12, lineHeight);
          if (arrowIcon != null) {
            g.setColor(borderColor);
            g.drawRect(x + item.xOffset + 12, topPadding + y, arrowIcon.getWidth() * 2, lineHeight);
            g.drawImage(arrowIcon, x + item.xOffset + 12 + arrowIcon.getWidth(), topPadding + y + lineHeight / 2 - arrowIcon.getHeight() / 2, 17);
          }
          final int textX = x + 3;
          final int textY = y + 3;
          if (currentItem == item && !popupOpen) {
            g.setColor(selectedTextColor);
          } else {
            g.setColor(textColor);
          }
          // The option text is shortened to fit xOffset + 6 px before drawing.
          final String shown = GraphicsUtils.ellipsize(item.getSelectedOption(), item.font, item.xOffset + 6);
          final int baseline = textY + (lineHeight - BaseCanvas.defaultFont.getHeight()) / 2 - 1;
          g.drawString(shown, textX + 6, topPadding + baseline, 20);
          // Only the bounds are passed here; the menu itself is painted at the end of drawItems,
          // over later items.
          if (popupOpen && arrowIcon != null && index == super.selectedIndex) {
            activeChoice = (SelectionMenu) item;
            activeChoice.setBounds(3, textY + BaseCanvas.defaultFontHeight, BaseCanvas.defaultFontHeight + 3, BaseCanvas.screenWidth,
                BaseCanvas.screenHeight, super.footerHeight, super.headerHeight, arrowIcon.getWidth() * 2);
          }
          y += lineHeight;
          g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        } else if (inputType == 11) {
          // Image button: a 1 px frame in the cursor color marks focus, leftIcon shows it up and
          // rightIcon shows it pressed.
          if (item.leftIcon != null && item.rightIcon != null) {
            if (index == super.selectedIndex) {
              g.setColor(item.colorCursor);
              g.fillRect(x - 1, y - 1, item.leftIcon.getWidth() + 2, item.leftIcon.getHeight() + 2);
            }
            if (!item.buttonDown) {
              g.drawImage(item.leftIcon, x, y, 20);
            } else {
              g.drawImage(item.rightIcon, x, y, 20);
            }
          } else {
            if (index == super.selectedIndex) {
              g.setColor(item.colorCursor);
            } else {
              g.setColor(unselectedBackgroundColor);
            }
            int buttonWidth = item.font.stringWidth(title);
            int buttonX = x;
            // A fixed-width button starts at x = 0; otherwise it is the title width plus 12 px.
            if (item.hasFixedWidth) {
              buttonWidth = item.fixedWidth;
              buttonX = 0;
            } else {
              buttonWidth += 12;
            }
            g.fillRect(buttonX, topPadding + y, buttonWidth, lineHeight + 3);
            // Up: an outline in colorBack plus outer outlines in colorBorder. Down: two nested
            // colorBorder outlines.
            if (!item.buttonDown) {
              g.setColor(item.colorBack);
              g.drawRect(buttonX + 1, topPadding + y + 1, buttonWidth - 1, lineHeight + 3 - 1);
              g.setColor(item.colorBorder);
              g.drawRect(buttonX, topPadding + y, buttonWidth - 1, lineHeight + 3 - 1);
              g.setColor(item.colorBorder);
              g.drawRect(buttonX, topPadding + y, buttonWidth, lineHeight + 3);
            } else {
              g.setColor(item.colorBorder);
              g.drawRect(buttonX, topPadding + y, buttonWidth, lineHeight + 3);
              g.drawRect(buttonX + 1, topPadding + y + 1, buttonWidth - 2, lineHeight + 3 - 2);
            }
            if (index == super.selectedIndex) {
              g.setColor(selectedTextColor);
            } else {
              g.setColor(textColor);
            }
            // Anchor 36 is BOTTOM|LEFT, so the title sits on the bottom of the row.
            g.drawString(title, x + 6, topPadding + y + lineHeight - 2, 36);
          }
          // Buttons are 3 px taller than a row; insertItem and computeVisibleRange add the same 3
          // px.
          y += lineHeight + 3;
        }
      } else {
        final int iconY = y + 3;
        if (item.gridImage != null) {
          if (index == super.selectedIndex) {
            g.setColor(selectedBackgroundColor);
          } else {
            g.setColor(unselectedBackgroundColor);
          }
          g.fillRect(x, topPadding + y, item.xOffset + 12, lineHeight);
          g.setColor(borderColor);
          g.drawRect(x, topPadding + y, item.xOffset + 12, lineHeight);
          if (arrowIcon != null) {
            g.setColor(borderColor);
            g.drawRect(x + item.xOffset + 12, topPadding + y, arrowIcon.getWidth() * 2, lineHeight);
            g.drawImage(arrowIcon, x + item.xOffset + 12 + arrowIcon.getWidth(), topPadding + y + lineHeight / 2 - arrowIcon.getHeight() / 2, 17);
          }
          // Shows the tile at item.index - 1 from the grid image, which has gridColumns x gridRows
          // tiles.
          g.drawImage(GraphicsUtils.getTile(item.gridImage, item.index - 1, item.gridColumns, item.gridRows, 0), x + 3 + 6, topPadding + iconY - 3, 20);
        }
        if (inputType == 9) {
          if (item.index > 0 && scrollLeftIcon != null) {
            g.drawImage(scrollLeftIcon, BaseCanvas.screenWidth / 2 - item.xOffset / 2 - 6 - scrollLeftIcon.getWidth() * 2, topPadding + iconY, 20);
          }
          // Type 9 shows a right arrow while index is below gridCellCount, the same bound onRight
          // uses.
          if (item.index < item.gridCellCount && scrollRightIcon != null) {
            g.drawImage(scrollRightIcon, BaseCanvas.screenWidth / 2 + item.xOffset / 2 + 6 + scrollRightIcon.getWidth(), topPadding + iconY, 20);
          }
        }
        // anchorSet makes the image dropdown be centred only once per opening. It is cleared when
        // the popup closes, in activateItem or by a soft key in keyPressed.
        if (popupOpen && arrowIcon != null && index == super.selectedIndex && !anchorSet) {
          activeChoice = (SelectionMenu) item;
          activeChoice.centerImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight, super.footerHeight, super.headerHeight, arrowIcon.getWidth() * 2);
          anchorSet = true;
        }
        y += lineHeight;
      }
    }
    if (popupOpen && arrowIcon != null && activeChoice != null) {
      // With double buffering, the tiled background is redrawn before the menu is painted.
      if (BaseCanvas.doubleBuffered) {
        drawTiledBackground(g);
      }
      if (activeChoice != null) {
        activeChoice.paint(g);
      }
    }
    g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
  }

  private void setFocusIndex(int focusIndex) {
    super.selectedIndex = focusIndex;
  }

  public final void addItem(TextInput item) {
    insertItem(item, -1);
  }

  /**
   * An index of -1 or below appends the item. The first item whose inputType is not -1 gets focus
   * at itemCount - 1, its position when appended. Inserting at the selected index re-reads
   * currentItem from that index.
   */
  private void insertItem(TextInput item, int index) {
    if (index <= -1) {
      items.addElement(item);
    } else {
      items.insertElementAt(item, index);
    }
    itemCount = items.size();
    // Each item adds lineHeight times its line count plus 3 px, the same measure
    // computeVisibleRange and computeContentHeight use.
    super.scrollHeight += lineHeight * item.getLineCount() + 3;
    if (item.inputType == 11) {
      super.scrollHeight += 3;
    }
    if (item != null) {
      if (currentItem == null) {
        if (item.inputType != -1) {
          currentItem = item;
          setFocusIndex((short)(itemCount - 1));
        }
      } else if (index == super.selectedIndex) {
        syncCurrentItem();
      }
    }
    repaint();
  }

  /**
   * Items with inputType -1 never become currentItem; focus moves skip them the same way.
   */
  private void syncCurrentItem() {
    TextInput item;
    if ((item = (TextInput)items.elementAt(super.selectedIndex)).inputType != -1) {
      currentItem = item;
    }
  }

  /**
   * Resets focus, scroll and content height along with the items; a later addItem picks a new
   * currentItem.
   */
  public final void clearItems() {
    items.removeAllElements();
    super.parentScreen = null;
    setFocusIndex(0);
    firstVisibleItem = 0;
    itemCount        = 0;
    currentItem = null;
    super.scrollHeight  = 0;
  }

  /**
   * Key codes 48, 42 and 35 are the keypad 0, * and # keys. In list mode, a first press of 0
   * toggles case. A repeated 0 toggles case itself when the caret is past the text, and only
   * signals a toggle when the character at the caret is '0'. Otherwise * toggles in edit mode and
   * # toggles outside it.
   */
  private boolean isSpecialKey(int keyCode) {
    boolean toggles;
    if (keyCode == 48 && BaseCanvas.inputMode == AppUi.stateList) {
      if (keyCode != lastKeyCode) {
        toggles = true;
      } else {
        final int caretPosition = currentItem.caret;
        final char[] textChars = currentItem.getTextChars();
        if (textChars.length <= caretPosition) {
          toggleCase();
          return false;
        }
        if (textChars[caretPosition] != '0') {
          return false;
        }
        toggles = true;
      }
    } else {
      if ((keyCode != 42 || BaseCanvas.inputMode != AppUi.stateEdit) && (keyCode != 35 || BaseCanvas.inputMode == AppUi.stateEdit)) {
        return false;
      }
      toggles = true;
    }
    return toggles;
  }

  /**
   * Checks run in a fixed order: open popup, busy soft keys, clear-on-next-key, case toggle, back
   * key, type-specific input, then navigation. lastKeyCode is set at the end because insertKeyChar
   * compares against the previous key.
   */
  public final void keyPressed(int keyCode) {
    if (super.popupShown) {
      handleKey(keyCode);
      keyConsumed = true;
      return;
    }
    if (BaseCanvas.isBusy() && (BaseCanvas.isLeftSoftKey(keyCode) || BaseCanvas.isRightSoftKey(keyCode))) {
      handleKey(keyCode);
      return;
    }
    if (currentItem.clearOnNextKey) {
      currentItem.clear();
      currentItem.clearOnNextKey = false;
      repaint();
    }
    if (isSpecialKey(keyCode)) {
      repeatCountdown = 5;
      toggleCase();
      repaint();
      lastKeyCode = keyCode;
      return;
    }
    if (BaseCanvas.isBackKey(keyCode)) {
      if (currentItem.inputType != 6 && currentItem.enabled) {
        deleteChar();
        modified = true;
        repaint();
        lastKeyCode = keyCode;
      }
      return;
    }
    if (currentItem.inputType == 3 && (BaseCanvas.isDigitChar(keyCode) || BaseCanvas.isTouchSupported())) {
      // Password (3), plain text (1) and numeric (0) fields stop accepting input at 97 characters;
      // types 2 and 13 use the item's maxChars.
      if (currentItem.text.length() < 97 && currentItem.enabled) {
        insertKeyChar(keyCode);
        modified = true;
      }
    } else if ((currentItem.inputType == 2 || currentItem.inputType == 13) && (BaseCanvas.isDigitChar(keyCode) || BaseCanvas.isTouchSupported())) {
      if (currentItem.text.length() < currentItem.maxChars && currentItem.enabled) {
        insertKeyChar(keyCode);
        modified = true;
      }
    } else if (currentItem.inputType == 0 && BaseCanvas.isDigit(keyCode)) {
      if (currentItem.text.length() < 97 && currentItem.enabled) {
        appendChar(keyCode);
        modified = true;
      }
    } else if (currentItem.inputType == 1 && BaseCanvas.isDigitChar(keyCode)) {
      if (currentItem.text.length() < 97 && currentItem.enabled) {
        insertKeyChar(keyCode);
        modified = true;
      }
    } else if (currentItem.inputType == 4 && isFireKey(keyCode) && currentItem.enabled) {
      activateItem();
    } else if (currentItem.inputType == 7 && isFireKey(keyCode) && currentItem.enabled) {
      modified = true;
      activateItem();
    } else if ((currentItem.inputType == 10 || currentItem.inputType == 12) && isFireKey(keyCode)) {
      activateItem();
    } else if (currentItem.inputType == 11 && isFireKey(keyCode)) {
      activateItem();
    } else {
      int gameAction = 0;
      // A key with no game action keeps its raw code, so soft-key checks below can still match it.
      try { gameAction = getGameAction(keyCode); } catch (Exception ignored) {}
      if (gameAction == 0) {
        gameAction = keyCode;
      }
      if (popupOpen && (BaseCanvas.isLeftSoftKey(gameAction) || BaseCanvas.isRightSoftKey(gameAction))) {
        popupOpen        = false;
        anchorSet        = false;
        if (currentItem.inputType == 10 || currentItem.inputType == 12) {
          // Closing with the right soft key while it shows done restores the selection saved on
          // opening. The left soft key with select reports the current selection.
          if (BaseCanvas.isRightSoftKey(gameAction) && super.rightCommand == AppUi.doneCommand) {
            ((SelectionMenu)currentItem).setSelectedIndex(savedChoiceIndex);
          }else if (BaseCanvas.isLeftSoftKey(gameAction) && super.leftCommand == AppUi.selectCommand) {
            final int selectedIndex = ((SelectionMenu)currentItem).getSelectedIndex();
            if (itemListener != null) {
              itemListener.itemChanged(selectedIndex, currentItem);
            }
          }
        }
        super.leftCommand  = savedLeftCommand;
        super.rightCommand = savedRightCommand;
        repaint();
      } else if (currentItem.arrowsMoveCaret && (gameAction == 2 || gameAction == 5)) {
        handleCursorKey(gameAction, keyCode);
      } else {
        handleKey(keyCode);
      }
    }
    lastKeyCode = keyCode;
  }

  /**
   * An empty text passes the key on. At either end of the text the key goes to onLeft/onRight,
   * which can switch tabs. A right press with a character pending commits it instead of moving;
   * finishEdit itself calls caretRight.
   */
  private void handleCursorKey(int gameAction, int keyCode) {
    int inputType = 0;
    if ((inputType = currentItem.inputType) == 1 || inputType == 2 || inputType == 3 || inputType == 0 || inputType == 13) {
      final int caretPosition = currentItem.caret;
      final int length = currentItem.text.length();
      if (length == 0) {
        handleKey(keyCode);
        return;
      }
      switch (gameAction) {
        case 2: {
          if (caretPosition > 0) {
            currentItem.caret = caretPosition - 1;
            repaint();
            return;
          }
          onLeft();
          return;
        }
        case 5: {
          if (caretPosition < length) {
            if (editPending) {
              editPending     = false;
              finishEdit();
              repeatCountdown = 0;
              return;
            }
            currentItem.caret = caretPosition + 1;
            repaint();
            return;
          }
          onRight();
          return;
        }
      }
    }
    handleKey(keyCode);
  }

  /**
   * The button's command fires on release of the fire key, which activateItem marked as down, but
   * not when the press went to a popup or the message box is busy.
   */
  public final void keyReleased(int n) {
    if (!keyConsumed && !super.popupShown && !messageBox.busy && currentItem.inputType == 11 && isFireKey(n)) {
      commandListener.commandAction(currentItem.command, this);
      currentItem.buttonDown = false;
    }
    keyConsumed = false;
  }

  /**
   * Focus index comes from the item's position in items, so the item should already have been
   * added.
   */
  public final void setCurrentItem(TextInput item) {
    currentItem = item;
    setFocusIndex(items.indexOf(currentItem));
  }

  /**
   * A pending character is committed before moving. With a dropdown open, up moves inside the
   * menu. Otherwise focus steps upward past inputType -1 items, stopping at index 0. Example:
   * types [-1, 1, -1, 1] with focus 3 go 3 to 2 (skipped) to 1. If index 0 is non-focusable, focus
   * turns back down.
   */
  public final void onUp() {
    if (editPending) {
      editPending     = false;
      finishEdit();
    }
    if (popupOpen) {
      TextInput item;
      if ((item = (TextInput)items.elementAt(super.selectedIndex)).inputType == 10 || item.inputType == 12) {
        ((SelectionMenu)item).moveUp();
      }
      repaint();
      return;
    }
    resetScroll();
    while (super.selectedIndex != 0) {
      super.selectedIndex = GraphicsUtils.wrapInt(--super.selectedIndex, itemCount);
      currentItem = (TextInput)items.elementAt(super.selectedIndex);
      if (currentItem.inputType != -1 || super.selectedIndex <= 0) {
        break;
      }
    }
    if (super.selectedIndex == 0 && currentItem.inputType == -1) {
      onDown();
      return;
    }
    computeVisibleRange();
    computeContentHeight();
  }

  /**
   * Mirror of onUp: steps down past inputType -1 items and turns back up when the last item is
   * non-focusable.
   */
  public final void onDown() {
    if (editPending) {
      editPending     = false;
      finishEdit();
    }
    if (popupOpen) {
      TextInput item;
      if ((item = (TextInput)items.elementAt(super.selectedIndex)).inputType == 10 || item.inputType == 12) {
        ((SelectionMenu)item).moveDown();
      }
      repaint();
      return;
    }
    resetScroll();
    while (super.selectedIndex < itemCount - 1) {
      super.selectedIndex = GraphicsUtils.wrapInt(++super.selectedIndex, itemCount);
      currentItem = (TextInput)items.elementAt(super.selectedIndex);
      if (currentItem.inputType != -1) {
        break;
      }
    }
    if (super.selectedIndex >= itemCount - 1 && currentItem.inputType == -1) {
      onUp();
      return;
    }
    computeVisibleRange();
    computeContentHeight();
  }

  /**
   * With tabs, a pending character is committed and the key is also passed to the tab listener.
   * Then a spinner (8) or image picker (9) moves to its next entry within its bounds, and type 12
   * moves its menu right.
   */
  public final void onRight() {
    if (tabStrip != null && tabListener != null) {
      if (editPending) {
        editPending     = false;
        finishEdit();
        repeatCountdown = 0;
      }
      tabListener.handleRightKey();
    }
    final TextInput currentItem = (TextInput)items.elementAt(super.selectedIndex);
    if (currentItem.inputType == 8 && currentItem.index < currentItem.options.length - 1
        || currentItem.inputType == 9 && currentItem.index < currentItem.gridCellCount) {
      currentItem.index++;
    }
    if (currentItem.inputType == 12) {
      ((SelectionMenu)currentItem).moveRight();
    }
  }

  /**
   * Text types open a SymbolPicker for this form on the display stack.
   */
  public final void openEditor() {
    int inputType = 0;
    if ((inputType = currentItem.inputType) == 13 || inputType == 1 || inputType == 2 || inputType == 3 || inputType == 0) {
      editPopup = new SymbolPicker(this);
      displayManager = AppController.getInstance().displayController;
      displayManager.navigateTo(editPopup);
    }
  }

  /**
   * The star key opens the picker outside edit mode and the pound key inside it, the opposite of
   * which of the two isSpecialKey treats as a case toggle.
   */
  public final void onStar() {
    if (BaseCanvas.inputMode != AppUi.stateEdit) {
      openEditor();
    }
  }

  public final void onPound() {
    if (BaseCanvas.inputMode == AppUi.stateEdit) {
      openEditor();
    }
  }

  /**
   * With tabs, a pending character is committed; when the tab listener returns true, a character
   * is deleted unless the item is type 6. A spinner or picker then steps back when above 0, and
   * type 12 moves its menu left.
   */
  public final void onLeft() {
    if (tabStrip != null) {
      if (editPending) {
        editPending     = false;
        finishEdit();
        repeatCountdown = 0;
      }
      if (tabListener != null && tabListener.handleLeftKey()) {
        if (currentItem.inputType == 6) {
          return;
        }
        deleteChar();
        repaint();
      }
    }
    final TextInput currentItem = (TextInput)items.elementAt(super.selectedIndex);
    if (currentItem.inputType == 8 || currentItem.inputType == 9) {
      if (currentItem.index > 0) {
        currentItem.index--;
        return;
      }
    }else if (currentItem.inputType == 12) {
      ((SelectionMenu)currentItem).moveLeft();
    }
  }

  /**
   * Checkbox: toggles and reports the state from before the toggle. Radio: clears every checked
   * radio item in the whole form, then switches the current one and reports its new state.
   * Dropdown: fire toggles popupOpen. Opening saves commands and selection and shows select/done;
   * closing restores the commands and reports the selection. Button: only marks it down for
   * keyReleased.
   */
  public final void activateItem() {
    if (currentItem.inputType == 4 && currentItem.enabled) {
      final int checkState = currentItem.checkState;
      currentItem.toggleCheckState();
      modified = true;
      if (itemListener != null) {
        itemListener.itemChanged(checkState, currentItem);
      }
    } else if (currentItem.inputType == 7 && currentItem.enabled) {
      for (int i = 0; i < itemCount; ++i) {
        final TextInput textInput;
        if ((textInput = (TextInput)items.elementAt(i)).inputType == 7 && textInput.checkState == 1) {
          textInput.checkState = 0;
        }
      }
      currentItem.switchCheckState();
      modified = true;
      final int checkState = currentItem.checkState;
      if (itemListener != null) {
        itemListener.itemChanged(checkState, currentItem);
      }
    } else if (currentItem.inputType == 10 || currentItem.inputType == 12) {
      if (popupOpen = !popupOpen) {
        savedLeftCommand = super.leftCommand;
        savedRightCommand = super.rightCommand;
        savedChoiceIndex = ((SelectionMenu)currentItem).getSelectedIndex();
        clearCommands();
        addCommand(AppUi.selectCommand);
        addCommand(AppUi.doneCommand);
      } else {
        int selectedIndex = ((SelectionMenu)currentItem).getSelectedIndex();
        anchorSet = false;
        clearCommands();
        super.leftCommand  = savedLeftCommand;
        super.rightCommand = savedRightCommand;
        if (itemListener != null) {
          itemListener.itemChanged(selectedIndex, currentItem);
        }
      }
    } else if (currentItem.inputType == 11 && !super.popupShown) {
      currentItem.buttonDown = true;
    }
    repaint();
  }

  /**
   * Removes the character before the caret, or the first one when the caret is at 0. A pending
   * character is committed first; finishEdit calls caretRight, so the delete takes the character
   * just typed.
   */
  private void deleteChar() {
    String copy = null;
    if ((copy = currentItem.text) != null && copy.length() > 0) {
      final StringBuffer sb = new StringBuffer(copy);
      if (editPending) {
        editPending = false;
        finishEdit();
      }
      if (currentItem.caret > 0) {
        sb.deleteCharAt(currentItem.caret - 1);
        currentItem.caretLeft();
      } else {
        sb.deleteCharAt(0);
      }
      currentItem.setTextAndCaret(sb.toString(), false, true);
      if (itemListener != null) {
        itemListener.itemChanged(0, currentItem);
      }
    }
  }

  /**
   * keyToDigit returns an int, and StringBuffer writes it as decimal text at the caret; the caret
   * then moves right past it.
   */
  private void appendChar(int unicode) {
    if (currentItem.inputType == 6) {
      return;
    }
    final int digit = BaseCanvas.keyToDigit(unicode);
    final StringBuffer sb = new StringBuffer(currentItem.text);
    if (currentItem.caret >= sb.length()) {
      sb.append(digit);
    } else {
      sb.insert(currentItem.caret, digit);
    }
    currentItem.setTextAndCaret(sb.toString(), false, false);
    currentItem.caretRight();
    if (itemListener != null) {
      itemListener.itemChanged(0, currentItem);
    }
    repaint();
  }

  /**
   * On a repeat of the same key while pending, the character at the caret, clamped to the last
   * index, is replaced by the next one in the key's cycle. A new key first masks and steps past
   * any uncommitted character, then inserts the key's first character from the ';' seed at the
   * caret. The caret stays on it so repeats can replace it. The commit wait in run then restarts.
   */
  private void insertKeyChar(int keyCode) {
    if (currentItem.inputType == 6) {
      return;
    }
    final char[] textChars = currentItem.getTextChars();
    final char[] array = currentItem.getTextChars();
    char mapKey;
    // Repeated press of the same key cycles the character at the caret
    if (editPending && keyCode == lastKeyCode) {
      int caretPosition;
      if ((caretPosition = currentItem.caret) >= textChars.length) {
        caretPosition = textChars.length - 1;
      }
      mapKey = BaseCanvas.nextKeypadChar(keyCode, Character.toUpperCase(textChars[caretPosition]));
      if (!upperCaseMode) {
        mapKey = Character.toLowerCase(mapKey);
      }
      textChars[caretPosition] = mapKey;
      currentItem.setTextChars(textChars);
    } else {
      if (charTyped) {
        currentItem.replaceMaskCharAtCaret();
        currentItem.caretRight();
      }
      mapKey = BaseCanvas.nextKeypadChar(keyCode, ';');
      if (!upperCaseMode) {
        mapKey = Character.toLowerCase(mapKey);
      }
      final StringBuffer sb = new StringBuffer().append(array);
      if (currentItem.caret >= sb.length()) {
        sb.append(mapKey);
      } else {
        sb.insert(currentItem.caret, mapKey);
      }
      currentItem.setTextAndCaret(sb.toString(), false, false);
      charTyped = true;
    }
    currentItem.updateMaskWithCaret();
    if (itemListener != null) {
      itemListener.itemChanged(0, currentItem);
    }
    repaint();
    editPending = true;
    repeatCountdown = 5;
  }

  /**
   * Every 200 ms it repaints for an open dropdown, blink, marquee or needsRepaint. When a
   * character is pending, it waits 5 x 150 ms; keystrokes in that time reset the countdown, and it
   * commits only if nothing else has. Exceptions are swallowed so the thread keeps running.
   */
  public final void run() {
    while (!AppController.debug && !super.stopped && painterThread == Thread.currentThread()) {
      try {
        Thread.sleep(200L);
        if (popupOpen && arrowIcon != null && activeChoice != null) {
          repaint();
        }
        if (!super.popupShown && (needsRepaint || cursorVisible || textOverflowing)) {
          repaint();
        }
        if (animationFrame < 2) {
          ++animationFrame;
        } else {
          animationFrame = 0;
          cursorVisible = !cursorVisible;
        }
        if (!editPending) {
          continue;
        }
        for (repeatCountdown = 5; repeatCountdown-- > 0; ) {
          try {
            Thread.sleep(150L);
          } catch (InterruptedException ignored) {}
        }
        if (editPending) {
          editPending = false;
          finishEdit();
        }
      } catch (Exception ignored) {}
    }
  }

  /**
   * Masks the text, moves the caret past the committed character and clears the multi-tap state,
   * so the next press of the same key starts a new character.
   */
  private void finishEdit() {
    currentItem.maskAll();
    currentItem.caretRight();
    charTyped = false;
    lastKeyCode  = -9999;
    if (super.parentScreen != null) {
      super.parentScreen.repaintScreen();
    } else {
      repaint();
    }
  }

  private void toggleCase() {
    upperCaseMode = !upperCaseMode;
  }

  public final void setTabStrip(TabStrip tabs, IM listener) {
    tabStrip = tabs;
    tabListener = listener;
  }

  /**
   * Simulates a press of the first entry in BaseCanvas.keyCodes.
   */
  public final void pressDefaultKey() {
    keyPressed(BaseCanvas.keyCodes[0]);
  }

  /**
   * Subtracts item heights from the viewport, starting at the focused item and going up; the first
   * item that does not fit makes the next one firstVisibleItem. Example: 200 px and 22 px items
   * with focus 12: items 12 down to 4 use 198 px, item 3 overflows, so firstVisibleItem is 4.
   */
  private void computeVisibleRange() {
    int height = BaseCanvas.screenHeight - super.headerHeight - super.footerHeight - bottomMargin;
    if (tabStrip != null) {
      height -= tabStrip.getPanelHeight();
    }
    firstVisibleItem = 0;
    for (int i = super.selectedIndex; i >= 0; --i) {
      final TextInput textInput;
      int n = lineHeight * (textInput = (TextInput)items.elementAt(i)).getLineCount() + 3;
      if (textInput.inputType == 11) {
        n += 3;
      }
      if ((height -= n) < 0) {
        firstVisibleItem = i + 1;
        return;
      }
    }
  }

  /**
   * scrollTop becomes the total height of the items above firstVisibleItem, measured the same way
   * insertItem measures them.
   */
  private void computeContentHeight() {
    int add = 0;
    for (int i = firstVisibleItem - 1; i >= 0; --i) {
      final TextInput textInput;
      add += lineHeight * (textInput = (TextInput)items.elementAt(i)).getLineCount() + 3;
      if (textInput.inputType == 11) {
        add += 3;
      }
    }
    super.scrollTop = add;
  }

  /**
   * Starts a new painter thread only after hideNotify has cleared the old one.
   */
  public final void showNotify() {
    if (painterThread == null) {
      painterThread = new Thread(this);
      super.stopped = false;
      painterThread.start();
    }
  }

  /**
   * The old thread leaves its loop after its current sleep, because it no longer matches
   * painterThread.
   */
  public final void hideNotify() {
    super.stopped = true;
    painterThread     = null;
  }
}
