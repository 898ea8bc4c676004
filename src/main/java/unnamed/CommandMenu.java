/*
 * Draws a numbered pop-up list of Commands over a parent canvas, with at most one level of
 * submenus keyed by their parent Command. appendCommand, insertCommand and the remove methods only
 * edit the lists and set layoutDirty. drawContent then lays the menu out, draws the main list
 * through drawItems and, while subMenuOpen, the selected row's submenu on top. Digit keys, the
 * arrow handlers and selectItem move selectedIndex or subSelectedIndex and pass the chosen Command
 * to commandListener, after which reset clears the selection. A repaint thread running run() every
 * 200 ms moves an overlong selected label sideways; colors, icon and bitmap font are static and
 * shared by every instance.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CommandMenu
    extends BaseCanvas
{

    /**
     * Top-level Commands in display order; the number drawn beside each row is its index plus one.
     */
    private Vector commands;
    private long lastScrollTime;
    public BaseCanvas parent;
    private Vector subCommands;
    /**
     * Maps a parent Command to its Vector of sub Commands; it is created on the first
     * addSubCommand, so it may be null, and a key stays only while its list is non-empty.
     */
    private Hashtable subMenus;
    public int commandCount;
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int contentHeight;
    private int rowHeight;
    private int charWidth;
    private int maxItemWidth;
    /**
     * Set by every change to the main list; drawContent runs layoutItems once and clears it, so
     * several edits between paints cost one layout.
     */
    private boolean layoutDirty;
    private static int colorMenuBg = 0x999B98;
    private static int colorItemBg = 0x2F73AE;
    private static int colorSelectedBg = 0xFFCC33;
    private static int colorItemText = 0xFFFFFF;
    private static int colorSelectedText = 0xFFFFFF;
    private static int colorHighlight = 0xFFCC33;
    private static int colorSelectedNumber = 0xFFFFFF;
    private static int colorNumber = 0xFFFFFF;
    private static int colorShadow = 0;
    private static int colorSeparator = 0xFFFFFF;
    public boolean subMenuOpen;
    private int subMenuX;
    private int subMenuY;
    private int subMenuWidth;
    private int subMenuContentHeight;
    private int subCount;
    private int subSelectedIndex;
    private int numberX;
    private int labelX;
    private int firstVisibleIndex;
    private int subFirstVisible;
    private int maxVisibleRows;
    /**
     * Main-row index whose submenu geometry is current; -1 makes drawContent call
     * layoutSubCommands again before drawing a submenu.
     */
    private int subMenuLayoutIndex;
    private static Image submenuIcon;
    private static Image bitmapFont;
    private static int fontColumns;
    private static int fontRows;
    /**
     * Pixels the selected label is shifted left while it scrolls; it works with scrollSteps, which
     * counts the pause frames at both ends of the scroll.
     */
    private int textScrollOffset;
    private int scrollSteps;
    public Thread scrollThread;
    private int scrollLimit;
    private Image titleImage;
    public boolean wasShown;

    /**
     * parent receives repaintScreen from run(); the no-argument constructor leaves it null, so the
     * scroll thread then repaints nothing.
     */
    public CommandMenu(BaseCanvas parent)
    {
        lastScrollTime = 0L;
        commandCount = 0;
        menuX = 0;
        menuY = 0;
        menuWidth = 0;
        contentHeight = 0;
        rowHeight = 0;
        charWidth = 0;
        maxItemWidth = 0;
        layoutDirty = true;
        subMenuX = 0;
        subMenuY = 0;
        subMenuWidth = 0;
        subMenuContentHeight = 0;
        subCount = 0;
        subSelectedIndex = 0;
        numberX = 0;
        labelX = 0;
        firstVisibleIndex = 0;
        maxVisibleRows = 0;
        textScrollOffset = 0;
        scrollSteps = 0;
        stopped = false;
        titleImage = null;
        wasShown = false;
        commands = new Vector(9, 1);
        computeSizes();
        this.parent = parent;
    }

    public CommandMenu()
    {
        lastScrollTime = 0L;
        commandCount = 0;
        menuX = 0;
        menuY = 0;
        menuWidth = 0;
        contentHeight = 0;
        rowHeight = 0;
        charWidth = 0;
        maxItemWidth = 0;
        layoutDirty = true;
        subMenuX = 0;
        subMenuY = 0;
        subMenuWidth = 0;
        subMenuContentHeight = 0;
        subCount = 0;
        subSelectedIndex = 0;
        numberX = 0;
        labelX = 0;
        firstVisibleIndex = 0;
        maxVisibleRows = 0;
        textScrollOffset = 0;
        scrollSteps = 0;
        stopped = false;
        titleImage = null;
        wasShown = false;
        commands = new Vector(9, 1);
        computeSizes();
    }

    /**
     * Static, so it changes every menu; its width is added to menuWidth at the next layoutItems.
     */
    public static final void setSubmenuIcon(Image img)
    {
        submenuIcon = img;
    }

    /**
     * setBaseColors runs first because it overwrites the two number colors with the text colors;
     * the explicit number colors must be assigned after it or they would be lost.
     */
    public static final void setAllColors(int menuBg, int itemText, int selectedText, int highlight, int itemBg, int selectedBg, int selectedNumber, int number, 
            int shadow, int separator)
    {
        setBaseColors(menuBg, itemText, selectedText, highlight, itemBg, selectedBg);
        colorSelectedNumber = selectedNumber;
        colorNumber = number;
        colorShadow = shadow;
        colorSeparator = separator;
    }

    private static void setBaseColors(int menuBg, int itemText, int selectedText, int highlight, int itemBg, int selectedBg)
    {
        colorMenuBg = menuBg;
        colorItemText = itemText;
        colorSelectedText = selectedText;
        colorHighlight = highlight;
        colorItemBg = itemBg;
        colorSelectedBg = selectedBg;
        // When only the base colors are set, the digits follow the item and selected text colors.
        colorSelectedNumber = colorSelectedText;
        colorNumber = colorItemText;
    }

    /**
     * Font metrics must be known before positions, because layoutItems uses rowHeight, labelX and
     * maxVisibleRows from computeSizes.
     */
    public final void relayout()
    {
        computeSizes();
        layoutItems();
    }

    private void computeSizes()
    {
        // A bitmap font is a grid of fontColumns by fontRows glyph cells, so one cell height plus
        // 4 px padding gives the row; e.g. a 48 px image with 4 rows gives 12 + 4 = 16.
        rowHeight = bitmapFont != null ? bitmapFont.getHeight() / fontRows + 4 : defaultFont.getHeight() + 4;
        int availableHeight = screenHeight;
        if(titleImage != null)
            availableHeight = screenHeight - titleImage.getHeight();
        // Rows that fit below the header with a 6 px margin; e.g. screenHeight 320, headerHeight
        // 20, rowHeight 16 gives (320 - 26) / 16 = 18.
        maxVisibleRows = (availableHeight - (6 + headerHeight)) / rowHeight;
        menuX = 5;
        charWidth = bitmapFont != null ? bitmapFont.getWidth() / fontColumns : defaultFont.stringWidth("0");
        // The number column is 4 px padding, one character, then 4 + 4 px before the label;
        // numberX is the column centre, used with an HCENTER anchor.
        labelX = 4 + charWidth + 4 + 4;
        numberX = 4 + charWidth / 2;
    }

    private void layoutItems()
    {
        // maxItemWidth is set here to three quarters of the screen width, replacing any value
        // appendCommand stored.
        maxItemWidth = (screenWidth * 3) / 4;
        commandCount = commands.size();
        // The selection stays on the list once it is laid out again: removing the selected last
        // item selects the new last.
        if(selectedIndex >= commandCount && commandCount > 0)
            selectedIndex = commandCount - 1;
        contentHeight = rowHeight * (commandCount <= maxVisibleRows ? commandCount : maxVisibleRows);
        if(titleImage != null)
            contentHeight += titleImage.getHeight();
        // Bottom-aligns the menu above the footer, leaving 3 px for the shadow; e.g. screenHeight
        // 320, five rows of 16 and footerHeight 20 give 320 - (80 + 3 + 20) = 217. A taller menu
        // is pinned to the top.
        menuY = (screenHeight - (contentHeight + 3 + footerHeight));
        if(menuY < 0)
            menuY = 0;
        scrollLimit = menuY - 1;
        // E.g. a 240 px screen with charWidth 6 gives 18 + 180 + 4 = 202; an 8 px icon adds 16 for
        // 218. A width above the screen drops to screenWidth - 8.
        menuWidth = labelX + maxItemWidth + 4;
        if(menuWidth < screenWidth / 2)
            menuWidth = screenWidth / 2;
        if(submenuIcon != null)
            menuWidth += 4 + submenuIcon.getWidth() + 4;
        if(menuWidth > screenWidth)
            menuWidth = screenWidth - 8;
    }

    /**
     * Sizes the submenu to its widest label and stores the list in subCommands, which
     * handleKeyPress uses for digit selection. The submenu sits right of the main menu if both
     * fit, else flush with the right edge less 3 px for the shadow. Its bottom lines up with the
     * bottom of the selected main row, clamped at 0; e.g. row 3 visible from 0, rowHeight 16,
     * menuY 217 gives bottom 281, and three items give y 281 - 48 = 233.
     */
    private void layoutSubCommands(Vector cmds)
    {
        scrollLimit = 0;
        subCount = cmds.size();
        subCommands = cmds;
        subMenuContentHeight = rowHeight * (subCount <= maxVisibleRows ? subCount : maxVisibleRows);
        int maxWidth = 0;
        for(int idx = 0; idx < subCount; idx++)
        {
            Command cmd = (Command)cmds.elementAt(idx);
            // With a bitmap font every glyph has the cell width, so width is cell width times
            // label length.
            int width = bitmapFont != null ? (bitmapFont.getWidth() / fontColumns) * cmd.getLabel().length() : defaultFont.stringWidth(cmd.getLabel());
            if(width > maxWidth)
                maxWidth = width;
        }

        subMenuWidth = labelX + maxWidth + 4;
        if(subMenuWidth > screenWidth)
            subMenuWidth = screenWidth;
        subMenuX = menuWidth + subMenuWidth <= screenWidth ? menuWidth : screenWidth - subMenuWidth - 3;
        int bottom = (selectedIndex - firstVisibleIndex + 1) * rowHeight + menuY;
        subMenuY = bottom - subMenuContentHeight > 0 ? bottom - subMenuContentHeight : 0;
    }

    /**
     * Synchronized with drawContent so a paint never sees the list half changed; the layout itself
     * waits for the next drawContent.
     */
    public final synchronized void appendCommand(Command cmd)
    {
        commands.addElement(cmd);
        int width = 0;
        defaultFont.stringWidth(cmd.getLabel());
        width = bitmapFont != null ? (bitmapFont.getWidth() / fontColumns) * cmd.getLabel().length() : defaultFont.stringWidth(cmd.getLabel());
        if(width > maxItemWidth)
            maxItemWidth = width;
        commandCount = commands.size();
        layoutDirty = true;
        subMenuLayoutIndex = -1;
    }

    /**
     * index must lie in 0..size, as Vector.insertElementAt throws otherwise.
     */
    public final synchronized void insertCommand(Command cmd, int index)
    {
        commands.insertElementAt(cmd, index);
        commandCount = commands.size();
        layoutDirty = true;
        subMenuLayoutIndex = -1;
    }

    public final synchronized void addSubCommand(Command sub, Command parent)
    {
        addSubCommandAt(sub, parent, -1);
    }

    /**
     * index -1 appends; a parent seen for the first time gets a new list and index 0, which on an
     * empty list is the same as appending.
     */
    private synchronized void addSubCommandAt(Command sub, Command parent, int index)
    {
        if(subMenus == null)
            subMenus = new Hashtable(5);
        Vector items = (Vector)subMenus.get(parent);
        if(items == null)
        {
            items = new Vector(5);
            subMenus.put(parent, items);
            index = 0;
        }
        if(index < 0)
            items.addElement(sub);
        else
            items.insertElementAt(sub, index);
        // Resetting subMenuLayoutIndex forces drawContent to lay out the submenu again the next
        // time it draws.
        subMenuLayoutIndex = -1;
        layoutSubCommands(items);
    }

    /**
     * Removing the last sub item drops the parent's key, so hasSubCommands turns false and the row
     * is drawn and fired as a plain command.
     */
    public final synchronized void removeSubCommand(Command sub, Command parent)
    {
        if(subMenus == null)
            return;
        Vector items = (Vector)subMenus.get(parent);
        if(items == null)
            return;
        items.removeElement(sub);
        if(items.size() == 0)
        {
            subMenus.remove(parent);
        }
        // an open submenu is laid out again at the next paint, as after addSubCommand
        subMenuLayoutIndex = -1;
        layoutSubCommands(items);
    }
    /**
     * The submenu list keyed by the removed Command goes too; an out-of-range selectedIndex is
     * pulled back by layoutItems at the next paint.
     */
    public final synchronized void removeCommand(Command cmd)
    {
        commands.removeElement(cmd);
        if(subMenus != null)
            subMenus.remove(cmd);
        layoutDirty = true;
        subMenuLayoutIndex = -1;
        commandCount = commands.size();
    }

    public final synchronized void removeAllCommands()
    {
        commands.removeAllElements();
        if(subMenus != null)
            subMenus.clear();
        layoutDirty = true;
        subMenuLayoutIndex = -1;
        commandCount = 0;
    }

    /**
     * Vector.elementAt throws ArrayIndexOutOfBoundsException when the menu is empty.
     */
    public final Command getSelectedCommand()
    {
        return (Command)commands.elementAt(selectedIndex);
    }

    /**
     * Order matters: the list is laid out before drawing, the soft keys are replaced with select
     * and done, the main list is drawn before the submenu so the submenu covers it, and scroll
     * indicators follow for whichever list is active. Nothing is drawn while hasPendingAction is
     * set.
     */
    public final synchronized void drawContent(Graphics g)
    {
        if(hasPendingAction)
            return;
        if(layoutDirty)
        {
            layoutItems();
            layoutDirty = false;
        }
        clearCommands();
        addCommand(AppUi.selectCommand);
        addCommand(AppUi.doneCommand);
        if(visible)
            drawHeader(g);
        drawSoftKeys(g);
        drawItems(g, commands, menuX, menuY, menuWidth, contentHeight, true, selectedIndex, firstVisibleIndex);
        if(subMenuOpen)
        {
            Vector cmds = getSubCommandsAt(selectedIndex);
            if(cmds != null)
            {
                if(subMenuLayoutIndex != selectedIndex)
                {
                    layoutSubCommands(cmds);
                    subMenuLayoutIndex = selectedIndex;
                }
                drawItems(g, cmds, subMenuX, subMenuY, subMenuWidth, subMenuContentHeight, false, subSelectedIndex, subFirstVisible);
            }
        }
        if(!subMenuOpen)
        {
            // Scroll indicators appear only when the active list has more rows than fit; scrollTop
            // is the first visible row in pixels.
            if(commandCount <= maxVisibleRows)
                return;
            scrollHeight = commandCount * rowHeight;
            scrollTop = firstVisibleIndex * rowHeight;
        } else
        {
            if(subCount <= maxVisibleRows)
                return;
            scrollHeight = subCount * rowHeight;
            scrollTop = subFirstVisible * rowHeight;
        }
        drawScrollIndicators(g);
    }

    /**
     * Returns null, never an empty list, so callers only test for null; any exception during
     * lookup also yields null.
     */
    private Vector getSubCommandsAt(int index)
    {
        try
        {
            if(index >= commands.size())
                return null;
            Command cmd = (Command)commands.elementAt(index);
            if(cmd == null || subMenus == null)
                return null;
            Vector items = (Vector)subMenus.get(cmd);
            if(items == null || items.size() == 0)
                return null;
            else
                return items;
        }
        catch(Exception e)
        {
        }
        return null;
    }

    /**
     * Draws the 3 px offset shadow, then the clipped background, then rows from firstVisible on;
     * rows beyond the box height are still drawn but cut off by the clip. height is capped at the
     * screen below the header.
     */
    private void drawItems(Graphics g, Vector cmds, int x, int y, int width, int height, boolean isParent, int sel, int firstVisible)
    {
        int count = cmds.size();
        int top = y;
        if(height > screenHeight - headerHeight)
            height = screenHeight - headerHeight;
        g.setClip(x + 3, y + 3, width, height);
        g.setColor(colorShadow);
        g.fillRect(x + 3, y + 3, width, height);
        g.setClip(x, y, width, height);
        g.setColor(colorMenuBg);
        g.fillRect(x, y, width, height);
        if(titleImage != null)
        {
            g.drawImage(titleImage, x + width / 2, y, Graphics.HCENTER | Graphics.TOP);
            top += titleImage.getHeight();
        }
        int rowY = top;
        int labelLeft = labelX + x;
        g.setFont(defaultFont);
        int numberLeft = x + numberX;
        for(int idx = firstVisible; idx < count; idx++)
        {
            Command cmd = (Command)cmds.elementAt(idx);
            if(idx == sel)
            {
                g.setColor(colorHighlight);
                g.fillRect(x, rowY + 1, width, rowHeight - 1);
            }
            g.setColor(idx == sel ? colorSelectedBg : colorItemBg);
            g.fillRect(x, rowY + 1, charWidth + 8, rowHeight);
            g.setColor(idx == sel ? colorSelectedNumber : colorNumber);
            if(bitmapFont == null)
            {
                int numberY = rowY + (rowHeight - defaultFont.getHeight()) / 2 + 1;
                // Numbers start at 1, which is why handleKeyPress maps digit key k to index k - 1.
                g.drawString(String.valueOf(idx + 1), numberLeft, numberY, Graphics.HCENTER | Graphics.TOP);
            } else
            {
                GraphicsUtils.drawText(bitmapFont, g, String.valueOf(idx + 1), numberLeft + (String.valueOf(idx + 1).length() * (bitmapFont.getWidth() / fontColumns)) / 2, rowY + 2 + 1, fontColumns, fontRows);
            }
            g.setColor(idx == sel ? colorSelectedText : colorItemText);
            String label = cmd.getLabel();
            Vector subItems = null;
            if(isParent && hasSubCommands(idx))
                subItems = getSubCommandsAt(idx);
            int iconSpace = 4;
            // The icon sits at the right edge of the main menu; iconSpace then reserves twice its
            // width plus 8 px so the label does not run under it.
            if(isParent && hasSubCommands(idx) && submenuIcon != null)
            {
                g.drawImage(submenuIcon, menuWidth - submenuIcon.getWidth(), rowY + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
                int iconWidth = submenuIcon.getWidth();
                iconSpace = 8 + (iconWidth << 1);
            }
            if(bitmapFont == null)
            {
                int labelWidth = defaultFont.stringWidth(label);
                // Room for the label is width - numberX - 11 - iconSpace; e.g. width 218, numberX
                // 7, iconSpace 4 leaves 196 px.
                if(idx == sel && labelWidth > (width - (numberLeft + 3)) + x - 8 - iconSpace)
                {
                    // selected label too long: scroll it horizontally inside a clip
                    g.setClip(labelLeft, rowY + 1, (width - (numberLeft + 3)) + x - 8 - iconSpace, rowHeight);
                    g.drawString(label, labelLeft - textScrollOffset, rowY + 2 + 1, Graphics.TOP | Graphics.LEFT);
                    g.setClip(x, top, width, height);
                    // Scroll cycle: scrollSteps counts up to 11 as a pause, then the offset grows
                    // by at most 1 px per paint and per 100 ms until the label's end is shown,
                    // then scrollSteps counts back to 0 and the offset returns to 0.
                    if(textScrollOffset > (labelWidth - width + (numberLeft + 3)) - x + 8 + iconSpace)
                    {
                        if(scrollSteps > 0)
                        {
                            scrollSteps--;
                        } else
                        {
                            textScrollOffset = 0;
                            scrollSteps = 0;
                        }
                    } else
                    if(scrollSteps > 10)
                    {
                        if(System.currentTimeMillis() - lastScrollTime > 100L)
                        {
                            lastScrollTime = System.currentTimeMillis();
                            textScrollOffset++;
                        }
                    } else
                    {
                        scrollSteps++;
                    }
                    // A repaint thread is started so the scrolling label keeps moving without key
                    // presses; it runs until stopped is set, which reset does, dropping it too.
                    if(scrollThread == null)
                    {
                        scrollThread = new Thread(this);
                        stopped = false;
                        scrollThread.start();
                    }
                } else
                if(labelWidth > (width - (numberLeft + 3)) + x - 8 - iconSpace)
                    g.drawString(GraphicsUtils.ellipsize(label, defaultFont, (width - (numberLeft + 3)) + x - 8 - iconSpace - 8), labelLeft, rowY + 2 + 1, Graphics.TOP | Graphics.LEFT);
                else
                    g.drawString(label, labelLeft, rowY + (rowHeight - defaultFont.getHeight()) / 2 + 1, Graphics.TOP | Graphics.LEFT);
            } else
            {
                GraphicsUtils.drawText(bitmapFont, g, cmd.getLabel(), labelLeft + (cmd.getLabel().length() * (bitmapFont.getWidth() / fontColumns)) / 2, rowY + 2 + 1, fontColumns, fontRows);
            }
            rowY += rowHeight;
            g.setColor(colorSeparator);
            // Main-list separators end at width + 3; submenu separators run to the screen edge and
            // are cut by the clip.
            if(isParent)
                g.drawLine(x, rowY, width + 3, rowY);
            else
                g.drawLine(x, rowY, screenWidth, rowY);
        }

        g.setColor(0);
        g.drawRect(x, top, width - 1, height - 1);
        // Restoring the full-screen clip keeps later drawing from being limited to this box.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * stopped makes run() leave its loop after the current sleep; dropping scrollThread lets the
     * next overlong label start a new thread.
     */
    public final void reset()
    {
        selectedIndex = 0;
        firstVisibleIndex = 0;
        subFirstVisible = 0;
        subMenuOpen = false;
        subSelectedIndex = 0;
        super.dirty = true;
        stopped = true;
        scrollThread = null;
    }

    /**
     * Lays out at once rather than through layoutDirty, so the geometry reflects the empty list
     * before the title image is cleared.
     */
    public final synchronized void clearAndReset()
    {
        commands.removeAllElements();
        layoutItems();
        reset();
        titleImage = null;
    }

    /**
     * Only keys 49 to 57, '1' to '9', select; any other key returns true at once. A digit past the
     * end of the active list returns false, as does a digit that opens a submenu, and a fired
     * command returns true.
     */
    public final boolean handleKeyPress(int keyCode)
    {
        super.dirty = true;
        byte b;
        switch(keyCode)
        {
        case 49: // '1'
        case 50: // '2'
        case 51: // '3'
        case 52: // '4'
        case 53: // '5'
        case 54: // '6'
        case 55: // '7'
        case 56: // '8'
        case 57: // '9'
            b = (byte)(BaseCanvas.keyToDigit(keyCode) - 1);
            break;

        default:
            return true;
        }
        if(subMenuOpen)
        {
            // In an open submenu the digit indexes subCommands, the list last laid out by
            // layoutSubCommands.
            if(b < subCommands.size())
            {
                subSelectedIndex = b;
                fireSubCommand();
            } else
            {
                return false;
            }
        } else
        if(b < commands.size())
        {
            if(hasSubCommands(b))
            {
                selectedIndex = b;
                // Moving by zero scrolls the chosen row into view and restarts label scrolling
                // before the submenu opens.
                moveSelection(0);
                subMenuOpen = true;
                subFirstVisible = 0;
                subSelectedIndex = 0;
                return false;
            } else
            {
                selectedIndex = b;
                fireCommand();
            }
        } else
        {
            return false;
        }
        return true;
    }

    /**
     * Same return rule as handleKeyPress: false only when a submenu is opened instead of firing.
     */
    public final boolean selectItem()
    {
        if(subMenuOpen)
            fireSubCommand();
        else
        if(hasSubCommands(selectedIndex))
        {
            subMenuOpen = true;
            subFirstVisible = 0;
            subSelectedIndex = 0;
            return false;
        } else
        {
            fireCommand();
        }
        return true;
    }

    public final void onUp()
    {
        super.dirty = true;
        moveSelection(-1);
    }

    /**
     * The index passes through GraphicsUtils.wrapByte with the list size, both cast to byte, so
     * sizes above 127 would overflow. The window then follows the selection: e.g. maxVisibleRows
     * 5, first row 0, selection moving to 5 gives first row 5 - 5 + 1 = 1, making it the last
     * visible row.
     */
    private void moveSelection(int d)
    {
        textScrollOffset = 0;
        scrollSteps = 0;
        if(subMenuOpen)
        {
            subSelectedIndex += d;
            subSelectedIndex = GraphicsUtils.wrapByte((byte)subSelectedIndex, (byte)subCount);
            if(subFirstVisible + maxVisibleRows <= subSelectedIndex)
                subFirstVisible = (subSelectedIndex - maxVisibleRows) + 1;
            if(subSelectedIndex < subFirstVisible)
                subFirstVisible = subSelectedIndex;
        } else
        {
            selectedIndex += d;
            selectedIndex = GraphicsUtils.wrapByte((byte)selectedIndex, (byte)commandCount);
            if(firstVisibleIndex + maxVisibleRows <= selectedIndex)
                firstVisibleIndex = (selectedIndex - maxVisibleRows) + 1;
            if(selectedIndex < firstVisibleIndex)
                firstVisibleIndex = selectedIndex;
        }
    }

    public final void onDown()
    {
        super.dirty = true;
        moveSelection(1);
    }

    /**
     * Closes the submenu and marks the main list for layout again.
     */
    public final void onLeft()
    {
        super.dirty = true;
        layoutDirty = true;
        subMenuOpen = false;
    }

    /**
     * Opens only when the selected row has sub items, starting at the first one.
     */
    public final void onRight()
    {
        super.dirty = true;
        if(hasSubCommands(selectedIndex))
        {
            subMenuOpen = true;
            subFirstVisible = 0;
            subSelectedIndex = 0;
        }
    }

    /**
     * Vector.elementAt throws for an index outside the main list.
     */
    private boolean hasSubCommands(int index)
    {
        if(subMenus == null)
            return false;
        Vector items = (Vector)subMenus.get(commands.elementAt(index));
        return items != null && items.size() != 0;
    }

    /**
     * The listener runs before reset, so it still sees the current selectedIndex.
     */
    private void fireCommand()
    {
        Command cmd = (Command)commands.elementAt(selectedIndex);
        commandListener.commandAction(cmd, this);
        reset();
    }

    /**
     * A missing list or a subSelectedIndex past its end returns without firing or resetting.
     */
    private void fireSubCommand()
    {
        if(selectedIndex >= commands.size())
            return;
        Command cmd = (Command)commands.elementAt(selectedIndex);
        Vector items = (Vector)subMenus.get(cmd);
        if(items == null || subSelectedIndex >= items.size())
        {
            return;
        } else
        {
            Command subCmd = (Command)items.elementAt(subSelectedIndex);
            commandListener.commandAction(subCmd, this);
            reset();
            return;
        }
    }

    /**
     * Repaints the parent every 200 ms until stopped; an interrupted sleep just repaints sooner.
     */
    public final void run()
    {
        while(!stopped)
        {
            try
            {
                Thread.sleep(200L);
            }
            catch(InterruptedException e) { }
            if(parent != null)
                parent.repaintScreen();
        }
    }

}
