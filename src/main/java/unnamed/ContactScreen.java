/*
 * Draws one account's contact list on a canvas: a status bar header, a scrolling list of groups
 * and contacts, rotating tips while the account connects, and a notice when there is nothing to
 * list. It also rebuilds the soft-key and popup commands for the selected row. setAccount must run
 * before the screen is shown, because showNotify, drawContent and the key handlers read account,
 * contactList and rowHeight. showNotify starts a repaint thread; its run loop counts down an idle
 * period, then raises scrollOffset one pixel per tick while it differs from scrollTarget, and
 * requests repaints. Key handlers move selectedIndex and topRow, copy them into the contact list,
 * and set refreshPending so the next list draw calls selectItem.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ts.im.ui.IM;

public final class ContactScreen extends BaseCanvas
{
    /**
     * Its width becomes iconWidth, and its height sets rowHeight together with the bold font, so
     * every row is laid out from this icon's size.
     */
    public Image statusOnlineIcon;
  
    /**
     * Default palette, which setColors replaces. backColor fills the list area, selectedRowColor
     * is the highlight bar, selectedTextColor and textColor are the row text colors, and tipColor
     * is the tip title.
     */
    private int backColor        = 0xffffff;
    private int selectedRowColor = 0xffeb87;
    private int selectedTextColor= 0x000000;
    private int textColor        = 0x000000;
    private int tipColor         = 0x000000;
  
    /**
     * Group rows show downArrowIcon when their visibility is 1 and rightArrowIcon otherwise.
     */
    public Image rightArrowIcon;
    public Image downArrowIcon;
    /**
     * Supplies visibleItems, the rows drawn by index, and stores selectedRow and topRow so the
     * position survives leaving the screen.
     */
    public ChatStore contactList;
    public StatusBar statusBar;
    /**
     * Chat histories looked up by contact alias; they drive the unread blink icons and keep the
     * run loop repainting while any chat is unread.
     */
    public ConversationCache conversations;
  
    public AppStorage resources;
    public UpdateChecker avatarCache;

    public Account account;
    /**
     * While true, the run loop only repaints and skips the idle countdown and header slide;
     * showNotify and resetScroll clear it.
     */
    public boolean suspended = false;
    /**
     * Set by handlers to ask the run loop for a repaint; drawContent clears it only on the list
     * path, so the tips and busy message box keep it set.
     */
    public boolean repaintNeeded = true;
  
    /**
     * visibleRows comes from updateVisibleRows, topRow is the first visibleItems index drawn, and
     * contactCount caches visibleItems.size().
     */
    public int visibleRows = 0, topRow = 0, contactCount = 0;
    public Font plainFont = AppUi.smallFont;
    public Font boldFont = AppUi.boldSmallFont;
    /**
     * needsRedraw is passed to paintHeaderBar during the slide; refreshPending makes the next
     * drawContactList call selectItem, which rebuilds the commands.
     */
    public boolean needsRedraw, refreshPending = true;
    /**
     * rowHeight is 0 until setAccount runs, and updateVisibleRows divides by it.
     */
    public int iconWidth = 0, rowHeight = 0;

    /**
     * idleCounter counts run-loop ticks left before the header slide starts. scrollOffset is how
     * far the list has moved up, and it grows toward scrollTarget. textScrollOffset is the
     * character index where the selected row's marquee starts.
     */
    public int idleCounter = Integer.MAX_VALUE, scrollOffset = 0, scrollTarget = 0, 
               textScrollOffset = 0;
    /**
     * True while the selected name is too wide for its row; the run loop keeps repainting while it
     * is set.
     */
    public boolean textScrolling = false;
    /**
     * textScrollTicks paces the marquee in frames. tipCounter counts frames since the current tip
     * was loaded, and its start value of -1 makes the first drawTips call load a tip.
     */
    public int textScrollTicks = 0, tipCounter = -1;
    public java.util.Vector tipLines = null;
    /**
     * Frames a non-scrolling tip stays up; at the 100 ms tick, 80 frames is about eight seconds.
     */
    public int tipDelay = 80;
    public IM im;

    
    /**
     * charWidth is the width of 'W', kept free at the right of each name. textBaseline moves text
     * down to centre it against a taller icon.
     */
    public int charWidth = 0, textBaseline = 0;
  
    /**
     * tipScrolling is set when the tip's lines do not fit above the footer. tipScrollIndex is the
     * first line drawn. tipLayoutPending asks the next draw to work out the fit again.
     */
    private boolean tipScrolling = false;
    private int tipScrollIndex = 0;
    private boolean tipLayoutPending = true;
  
    /**
     * tipFrame is the current frame of the animated tip icon, and tipFrameTime is when it last
     * advanced.
     */
    private long tipScrollTime = 0;
    public int tipFrame = 0;
    public long tipFrameTime = 0;
    /**
     * The run loop keeps going only while this names its own thread, so setting it to null stops
     * the loop.
     */
    private Thread repaintThread;

    /**
     * Takes the shared singletons and settings. The account is attached later by setAccount.
     */
    public ContactScreen()
    {
        this.im = IM.getInstance();
        this.statusBar = StatusBar.getInstance();
        this.resources = AppController.settings;
        this.messageBox = MessageCanvas.getInstance();
        this.avatarCache = UpdateChecker.getInstance();
        this.charWidth = plainFont.charWidth('W');
    }

    /**
     * Icon paths are "/" + protocol + name, so callers pass names that start with "/"; for example
     * "/status_away" becomes "/<protocol>/status_away".
     */
    private Image loadIcon(String name)
    {
        StringBuffer buf = new StringBuffer();
        buf.append("/").append(account.protocol).append(name);
        return resources.getImageOrLoad(buf.toString(), false);
    }

    public final void setAccount(Account account)
    {
        this.account = account;
        String base = "/" + account.protocol;
        this.statusOnlineIcon = resources.getImageOrLoad(base + "/status_online", false);
        this.rightArrowIcon = resources.getImageOrLoad(base + "/rightarrow", false);
        this.downArrowIcon = resources.getImageOrLoad(base + "/downarrow", false);
        this.contactList = account.getContactList(false);
        this.conversations = account.getChatView();
        // The commands are shared objects, so their labels are set again whenever the account
        // changes.
        Commands.profileCommand.setLabel(this.im.localizedText(StatusCodes.profileLabel, this.account));
        Commands.helpCommand.setLabel(this.resources.getString(StatusCodes.helpLabel));
        Commands.onlineCommand.setLabel(this.im.localizedText(StatusCodes.onlineLabel, this.account));
        Commands.detailsCommand.setLabel(this.im.localizedText(StatusCodes.detailsLabel, this.account));
        Commands.renameCommand.setLabel(this.im.localizedText(StatusCodes.renameLabel, this.account));
        Commands.blockCommand.setLabel(this.im.localizedText(StatusCodes.enableLabel, this.account));
        Commands.unblockCommand.setLabel(this.im.localizedText(StatusCodes.disableLabel, this.account));
        Commands.historyCommand.setLabel(this.im.localizedText(StatusCodes.historyLabel, this.account));
        Commands.statusMenu.setLabel(this.im.localizedText(StatusCodes.closeLabel, this.account));
        Commands.chatCommand.setLabel(this.im.localizedText(StatusCodes.chatLabel, this.account));
        Commands.awayCommand.setLabel(this.im.localizedText(StatusCodes.awayLabel, this.account));
        Commands.invisibleCommand.setLabel(this.im.localizedText(StatusCodes.invisibleLabel, this.account));
        
        
        // This restores the selection and first visible row stored in the contact list, so the position
        // survives switching accounts.
        this.selectedIndex = this.contactList.selectedRow;
        this.topRow = this.contactList.topRow;
        this.contactCount = this.contactList.visibleItems.size();
        this.iconWidth = this.statusOnlineIcon.getWidth();
        int iconH = this.statusOnlineIcon.getHeight();
        int fontH = this.boldFont.getHeight();
        // A row is as tall as the taller of the icon and the bold font, plus one pixel of spacing.
        // Example: a 16 px icon and a 12 px font give rowHeight 17 and textBaseline (16-12)/2 = 2.
        this.rowHeight = iconH > fontH ? iconH : fontH;
        this.rowHeight += 1;
        this.textBaseline = iconH > fontH ? (iconH - fontH) / 2 : 0;
        // The account's theme image is drawn behind the list in drawContactList.
        this.backgroundImage = this.avatarCache.getThemeIcon(this.account).getImage();
        // This runs after rowHeight is set, because updateVisibleRows divides by it.
        this.updateVisibleRows();
        // The commands for the restored selection are rebuilt on the next list draw.
        this.refreshPending = true;
    }

    /**
     * Counts the rows that fit between the header and the footer, with the header reduced by
     * scrollOffset. Example: screen 320, header 40, offset 0, footer 30 and row 17 give
     * (280-30+3)/17 = 14 rows.
     */
    private void updateVisibleRows()
    {
        int available = BaseCanvas.screenHeight - this.headerHeight + this.scrollOffset;
        this.visibleRows = (available - this.footerHeight + 3) / this.rowHeight;
        // The status bar's y follows the slide and reaches 0 when scrollOffset equals
        // scrollTarget.
        this.statusBar.setBarY(this.scrollTarget - this.scrollOffset);
        // The marquee restarts because the list geometry may have changed.
        this.textScrollOffset = 0;
        this.textScrolling = false;
        
        // When the selection sits more than visibleRows-2 rows below topRow, the window moves down
        // by only one row per call. Example: with 14 rows, topRow 0 and selection 13, 13 > 12
        // gives topRow 1.
        if(selectedIndex - topRow > visibleRows - 2 && selectedIndex < contactCount) {
            topRow++;
        }
        
        else if(selectedIndex < topRow)
          topRow = selectedIndex;
    }

    /**
     * Rebuilds the soft keys and popup for one row. groupType is 1 for an ordinary group, 2 for
     * the general group and 3 for the unfiled group, as chosen by selectItem. expanded is the
     * group's visibility, and contact is null when a group row is selected.
     */
    private void updateCommands(int groupType, int expanded, ContactInfo contact)
    {
        removeCommand(Commands.chatCommand);
        removeCommand(Commands.expandCommand);
        removeCommand(Commands.collapseCommand);
        
        popup.removeAllCommands();
        // The label is reset first because case 3 below may switch it to noNameLabel.
        Commands.detailsCommand.setLabel(im.localizedText(StatusCodes.detailsLabel, account));
        if(contact == null) {
            
            if(groupType == 1 && !account.isSelected() && account.index != 0)
              popup.appendCommand(AppUi.deleteCommand);
            
            // For a group row, the soft key is doneCommand below state 9; from state 9 up it is
            // expand when visibility is 0 and collapse otherwise.
            if(account.state < 9) {
                setCommand(AppUi.doneCommand, (byte) 1);
            } else {
                removeCommand(AppUi.doneCommand);
                if(expanded == 0) {
                    setCommand(Commands.expandCommand, (byte) 1);
                } else {
                    setCommand(Commands.collapseCommand, (byte) 1);
                }
            }
        }
        
        // From state 9 up doneCommand is removed for contact rows as well.
        if(account.state >= 9) {
            removeCommand(AppUi.doneCommand);
        }

        
        // For contacts in the unfiled group (type 3), the top-level popup entries are appended
        // inside case 3 below, after newCommand.
        if(contact != null) {
            
            if (groupType != 3) {
                popup.appendCommand(Commands.contactMenu);
                popup.appendCommand(Commands.optionsCommand);
                popup.appendCommand(Commands.statusMenu); // own status
            }
          
        } else {
            popup.appendCommand(Commands.optionsCommand);
            popup.appendCommand(Commands.statusMenu);
            popup.appendCommand(Commands.contactMenu);
        }

        // For a group row, the contact menu holds only detailsCommand.
        if(contact == null)
          popup.addSubCommand(Commands.detailsCommand, Commands.contactMenu);

        // Every status entry is added first, then the one for the current state is removed below.
        popup.addSubCommand(Commands.onlineCommand, Commands.statusMenu);
        popup.addSubCommand(Commands.awayCommand, Commands.statusMenu);
        
        // The "yhoo" protocol gets no idle entry, and "gtlk" gets no invisible entry.
        if(!account.isProtocol("yhoo"))
          popup.addSubCommand(Commands.idleStatusCommand, Commands.statusMenu);
        
        if(!account.protocol.equals("gtlk"))
          popup.addSubCommand(Commands.invisibleCommand, Commands.statusMenu);
        
        // The entry removed matches the icon drawContent shows: 10 is away, 12 idle and 11
        // invisible; any other state removes online.
        if(account.state == 10) {
            popup.removeSubCommand(Commands.awayCommand, Commands.statusMenu);
        } else if(account.state == 12) {
            popup.removeSubCommand(Commands.idleStatusCommand, Commands.statusMenu);
        } else if(account.state == 11) {
           popup.removeSubCommand(Commands.invisibleCommand, Commands.statusMenu);
        } else {
           popup.removeSubCommand(Commands.onlineCommand, Commands.statusMenu);
        }

        Commands.chatCommand.setLabel(IM.getInstance().localizedText(StatusCodes.chatLabel, account));
        // Per-contact commands are added only for a contact row whose group visibility is 1.
        if(expanded == 1 && contact != null) {
            switch(groupType) {
                case 1:
                    
                    // The popup always gets chat at the top; the chat soft key is set only when
                    // loginState is not 1.
                    if(account.loginState != 1)
                        setCommand(Commands.chatCommand, (byte)1); 
                    popup.insertCommand(Commands.chatCommand, 0);
                    
                    // On enabled accounts other than "yhoo", a contact with enabled set gets
                    // unblockCommand, and any other contact gets blockCommand.
                    if(account.enabled == true && !account.protocol.equals("yhoo")) {
                        if(contact.enabled) {
                            popup.addSubCommand(Commands.unblockCommand, Commands.contactMenu);
                        } else {
                            popup.addSubCommand(Commands.blockCommand, Commands.contactMenu);
                        }
                    }
                    
                    popup.addSubCommand(Commands.historyCommand, Commands.contactMenu);
                    popup.addSubCommand(Commands.renameCommand, Commands.contactMenu);
                    popup.addSubCommand(Commands.detailsCommand, Commands.contactMenu);

                    // For an enabled contact, chat is taken out of the popup and the soft keys,
                    // and unblockCommand is added as a screen command.
                    if(account.enabled == true && !account.protocol.equals("yhoo") && contact.enabled) {
                        popup.removeCommand(Commands.chatCommand);

                        removeCommand(Commands.chatCommand);

                        addCommand(Commands.unblockCommand);
                    }
                    break;

                case 2:
                    
                    // In the general group, chat is offered only when the account has autoReply
                    // and the contact is not enabled.
                    if(account.autoReply && !contact.enabled) {
                        
                        if(account.loginState != 1)
                          setCommand(Commands.chatCommand, (byte)1); 
                        
                        popup.insertCommand(Commands.chatCommand, 0);
                    }
                    
                    if(account.enabled == true && !account.protocol.equals("yhoo")) {
                        if(contact.enabled) {
                            popup.addSubCommand(Commands.unblockCommand, Commands.contactMenu);
                        } else {
                            popup.addSubCommand(Commands.blockCommand, Commands.contactMenu);
                        }
                    }
                    
                    popup.addSubCommand(Commands.historyCommand, Commands.contactMenu);
                    popup.addSubCommand(Commands.renameCommand, Commands.contactMenu);
                    popup.addSubCommand(Commands.detailsCommand, Commands.contactMenu);
                    popup.removeCommand(Commands.collapseCommand);
                    
                    // The soft key is chat with autoReply and collapse without it.
                    if(account.autoReply) 
                        addCommand(Commands.chatCommand);
                    else
                        setCommand(Commands.collapseCommand, (byte) 1);
                    
                    if(account.enabled == true && !account.protocol.equals("yhoo") && contact.enabled) {
                        popup.removeCommand(Commands.chatCommand);
                        
                        removeCommand(Commands.chatCommand);
                        
                        addCommand(Commands.unblockCommand);
                    }
                    break;
                    
                // Unfiled-group contacts get a "new" menu holding group and sort, followed by the
                // contact, options and status menus.
                case 3:
                    
                    if(account.state >= 9) 
                        setCommand(Commands.groupCommand, (byte)1);
                    
                    popup.appendCommand(Commands.newCommand);
                    popup.addSubCommand(Commands.groupCommand, Commands.newCommand);
                    popup.addSubCommand(Commands.sortCommand, Commands.newCommand);
                    popup.appendCommand(Commands.contactMenu);
                    popup.appendCommand(Commands.optionsCommand);
                    popup.appendCommand(Commands.statusMenu);
                    // If no group name is found for the alias, the details label becomes
                    // noNameLabel.
                    String groupName = this.contactList.findGroupName(contact.alias);
                    
                    if(groupName == null)
                        Commands.detailsCommand.setLabel(im.localizedText(StatusCodes.noNameLabel, account));
                    
                    if(groupName != null)
                        Commands.detailsCommand.setLabel(im.localizedText(StatusCodes.detailsLabel, account));

                    if(account.enabled) {
                        ContactInfo entry = this.contactList.findContactInGroup(groupName, contact.alias);
                        // For "yhoo", block is offered only when the alias has no entry in that
                        // group. Other protocols fall back to the account-wide contact and choose
                        // block or unblock from its enabled flag.
                        if(account.protocol.equals("yhoo")) {
                           if(entry == null) 
                              popup.addSubCommand(Commands.blockCommand, Commands.contactMenu);
                        } else {
                            if(entry == null || entry != null && !entry.enabled) {
                                if(entry == null) entry = this.contactList.getContact(contact.alias);
                                if(!entry.enabled) {
                                    popup.addSubCommand(Commands.blockCommand, Commands.contactMenu);
                                } else  {
                                    popup.addSubCommand(Commands.unblockCommand, Commands.contactMenu);
                                }
                            }  else {
                                 popup.addSubCommand(Commands.unblockCommand, Commands.contactMenu);
                            }
                        }
                    }
                    
                    popup.addSubCommand(Commands.historyCommand, Commands.contactMenu);
                    popup.addSubCommand(Commands.detailsCommand, Commands.contactMenu);
            }
        }
    }

    // [ Canvas events ] ======================================================
    
    public final void drawContent(Graphics g)
    {
        // Paints the whole screen on each repaint and picks one of three bodies: the empty notice
        // for state 2 or status 0, tips for any other state below 4, or the contact list.
        if(AppController.debug || this.contactList == null) return;
        
        // Any exception while painting is caught and dropped, so a frame can end partly drawn.
        try 
        {
            
            // Painting stops unless this canvas is the screen the display controller currently
            // shows.
            Displayable current = AppController.getInstance().displayController.currentScreen;
            if(current != this)
              return; 
              
            statusBar.setStatusText(account.serverAddress, account);
            
            // After a list change, the contact list is rebuilt and the count is recomputed. If the
            // last item vanished, the selection steps back one place.
            if(this.contactList.dirty) {
                account.getContactList(true);
                this.contactCount = this.contactList.visibleItems.size();
                if (selectedIndex == contactCount)  {
                    selectedIndex--;
                }
                
                this.contactList.toggleDirty();
                
                this.repaintNeeded = true;
                // Raising im.needsRefresh makes the status icon below load again for the rebuilt
                // list.
                im.needsRefresh = true;
            }
            
            // The header bar is painted only while the slide is still moving.
            if (this.scrollOffset != this.scrollTarget)
              IM.getInstance().paintHeaderBar(g, this.needsRedraw);
            
            if(im.needsRefresh) {
                Image icon = null;
                // States 1 to 4 show an offline icon, which is not_logged_in for "msn"; a state
                // not listed leaves the status bar with no left icon.
                switch(account.state) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        if(account.protocol.equals("msn"))
                            icon = loadIcon("/not_logged_in");
                        else 
                            icon = loadIcon("/status_offline");
                        break;
                    case 9:
                        icon = loadIcon("/status_online");
                        break;
                    case 10:
                        icon = loadIcon("/status_away");
                        break;
                    case 12:
                        icon = loadIcon("/status_idle");
                        break;
                    case 11:
                       icon = loadIcon("/status_invisible");
                       break;
                }
            
                statusBar.leftIcon = icon;
                im.needsRefresh = false;
            }
            statusBar.paint(g);
            
            // The area below the header is cleared before the notice. The fill height grows with
            // scrollOffset, so it reaches the bottom of the screen.
            if (account.state == 2 || account.status == 0) {
                g.setColor(this.backColor);
                g.fillRect(0, this.headerHeight - this.scrollOffset, BaseCanvas.screenWidth,
                        BaseCanvas.screenHeight - this.headerHeight + this.scrollOffset);

                this.drawEmptyMessage(g);
                this.drawSoftKeys(g);
                return;
            }
            
            if(account.state < 4) {
                g.setColor(this.backColor);
                g.fillRect(0, this.headerHeight - this.scrollOffset, BaseCanvas.screenWidth,
                        BaseCanvas.screenHeight - this.headerHeight + this.scrollOffset);
            
                this.drawTips(g);
                this.drawSoftKeys(g);
               return;
            }
            
            // repaintNeeded is cleared only on the list path, so the tips and empty-notice paths
            // keep the run loop repainting.
            this.repaintNeeded = false;
            this.drawContactList(g);
            this.drawSoftKeys(g);
            // scrollHeight is the full list height in pixels, for example 20 rows × 17 = 340.
            this.scrollHeight = this.contactCount * this.rowHeight;
            
            if(this.scrollOffset == this.scrollTarget) {
                int listHeight = BaseCanvas.screenHeight - this.headerHeight
                        + this.scrollOffset - this.footerHeight + 3;
                // listHeight is the height of the list area. When all rows fit, scrollHeight
                // becomes 0 and no scroll indicator is drawn.
                if(listHeight > this.contactCount * this.rowHeight) {
                    this.scrollHeight = 0; 
                } else {
                    // Once the slide is done, the indicator position adds scrollTarget. Example:
                    // topRow 3, rowHeight 17 and scrollTarget 20 give 71; topRow 0 pins it at 0.
                    this.scrollTop = (this.topRow == 0) ? 0 : this.scrollTarget + this.topRow * this.rowHeight;
                }
            }
            else 
              this.scrollTop = this.topRow * this.rowHeight;
            
            this.drawScrollIndicators(g);
            // A busy message box keeps the repaint loop going.
            if (this.messageBox.busy)
              this.repaintNeeded = true; 
              
        } catch(Exception e) {}
    }

    /**
     * Re-runs showNotify, which reloads the header, restores the position and restarts the idle
     * countdown.
     */
    public final void refreshView() { this.showNotify(); }

    public final void repaintScreen()
    {
        this.repaintNeeded = true;
        this.repaint();
    }

    public final void showNotify()
    {
        // Each show reads the header height and slide target from IM again, because they may
        // differ between accounts or after a resize.
        statusBar.setAccount(account);
        this.headerHeight = IM.getInstance().getHeaderHeight();
        this.scrollTarget = IM.getInstance().getScrollTarget();
        
        statusBar.setBarY(IM.getInstance().getScrollTarget());
        statusBar.setStatusText(account.serverAddress, account);
        
        // The 100 ms tick is the visible-screen rate. resetScroll uses 500 ms. It is set before
        // startIdleCountdown, which turns the idle time into ticks of this length.
        this.repaintDelay = 100;
        this.startIdleCountdown();
        
        this.suspended = false;
        this.needsRedraw = true;
        // Restores the position kept in the contact list, which key handlers and setAccount may
        // have changed while hidden.
        this.selectedIndex = this.contactList.selectedRow;
        this.topRow = this.contactList.topRow;
        
        // This applies the same one-row window correction as updateVisibleRows, and saves the
        // result back to the contact list.
        if (this.selectedIndex > this.topRow + this.visibleRows - 2) {
            this.topRow++;
            this.contactList.topRow = this.topRow;
        } else if (this.selectedIndex < this.topRow) {
            this.topRow = this.selectedIndex;
            this.contactList.topRow = this.topRow;
        }
        
        this.refreshPending = true;
        im.needsRefresh = true;
        
        // This does nothing if a repaint thread is already registered.
        this.startRepaintThread();
    }

    /**
     * Returns the list to full header height and slows the tick to 500 ms. idleCounter at
     * Integer.MAX_VALUE means the run loop would need that many ticks to reach zero, so the slide
     * does not start in practice.
     */
    public final void resetScroll()
    {
        this.suspended = false;
        this.repaintDelay = 500;
        this.idleCounter = Integer.MAX_VALUE;
        this.needsRedraw = false;
        this.scrollOffset = 0;
    }

    public final void sizeChanged(int w, int h)
    {
        // IM's active instance gets the new size too. showNotify then recomputes header height,
        // visible rows and the idle countdown for the new dimensions.
        super.sizeChanged(w, h);
        if (IM.activeInstance != null) IM.activeInstance.sizeChanged(w, h);
        this.showNotify();
        if(this.statusBar != null)
            statusBar.layout();
    }

    // [ - colors - ] ========================================================

    public final void setColors(int x, int y, int backColor, int selectedRowColor,
                          int selectedTextColor, int textColor, int tipColor)
    {
        // The five colors replace the defaults and take effect from the next paint.
        this.backColor = backColor;
        this.selectedRowColor = selectedRowColor;
        this.selectedTextColor = selectedTextColor;
        this.textColor = textColor;
        this.tipColor = tipColor;
    }

    
    /**
     * Fills the area below the header, draws the theme image in the bottom-right corner above the
     * footer, then draws rows from topRow within a clip until one passes the footer. Finally it
     * calls selectItem for the selection if refreshPending is set.
     */
    private void drawContactList(Graphics gc)
    {
        int x = 3;
        Image icon = null;
        int y = this.headerHeight - this.scrollOffset;
        
        gc.setColor(backColor);
        gc.fillRect(0, y, BaseCanvas.screenWidth, BaseCanvas.screenHeight - y);
        
        if(backgroundImage != null)
            gc.drawImage(backgroundImage, BaseCanvas.screenWidth, 
                    BaseCanvas.screenHeight - footerHeight, Graphics.RIGHT|Graphics.BOTTOM);
        
        // Rows are drawn only when isHeaderInvalid returns true; otherwise only the background
        // shows.
        if(!account.isHeaderInvalid())
          return; 
        
        // The clip keeps a partly visible last row off the footer and the soft keys.
        gc.setClip(0, y, BaseCanvas.screenWidth, BaseCanvas.screenHeight - y - this.footerHeight);
        // This 3 px top padding matches the +3 in updateVisibleRows.
        y += 3;
        
        Object item = null;
        java.util.Vector list = null;
        
        if(this.contactList != null) {
            if (((list = this.contactList.visibleItems) != null)) {
                // The list is locked for the whole loop, so code that locks the same vector cannot
                // change it between size() and elementAt.
                synchronized(list) {
                    // The unfiled group is looked up once per frame instead of once per row.
                    ContactEntry unfiled = contactList.findGroup(ChatStore.unfiledGroupName);
                    for(int i = this.topRow; i < list.size(); i++) {
                        icon = null;
                        x = 3;
                        gc.setFont(this.plainFont);
                        item = list.elementAt(i);
                        gc.setColor(i == this.selectedIndex ? this.selectedTextColor : this.textColor);

                        String contactName = null;
                        if (item instanceof ContactInfo) {
                            ContactInfo contact = (ContactInfo)item;
                            contactName = contact.getTitle();
                            
                            try {
                                // Contacts are indented 3 px more than groups, so x is 6 for a
                                // contact and 3 for a group.
                                x += 3;
                                
                                // Contacts in the unfiled group show message-state icons from
                                // their chat, while all other contacts show a presence icon.
                                if(contact.group == unfiled) {
                                    ChatHistory chat = conversations.get(contact.alias);
                                   
                                    if(chat.unread) {
                                        // This is the per-frame blink cycle for unread dialogs,
                                        // since blinkCounter is incremented in each test it reaches.
                                        // Counts 0 to 4 show the new-message icon, 5 and 7 show
                                        // the read icon, and 9 shows the new icon and resets to 0.
                                        if(chat.blinkCounter++ < 5)
                                          icon = loadIcon("/status_newim");
                                        else if(chat.blinkCounter++ < 10)
                                          icon = loadIcon("/status_readim");
                                        else {
                                            icon = loadIcon("/status_newim");
                                            chat.blinkCounter = 0;
                                        } 
                                    } else 
                                       icon = loadIcon("/status_readim");
                                    
                                } else 
                                  icon = IM.getInstance().getContactIcon(contact, account);
                                
                            } catch(Exception ignored) {}
                        } else {
                            ContactEntry group = (ContactEntry)item;
                            contactName = group.getTitle();
                            // An expanded group, with visibility 1, shows the down arrow and a
                            // bold title.
                            icon = group.visibility == 1 ? downArrowIcon : rightArrowIcon;
                            
                            if(group.visibility == 1) 
                              gc.setFont(boldFont);
                            
                            StringBuffer display = new StringBuffer();
                            
                            // Ordinary groups show "title countLabel", and the title is replaced
                            // by account.lastMessage when the account is selected. Special groups
                            // show their contact count in brackets, for example "Friends (4)".
                            if (!ChatStore.isSpecialGroup(group.name)) {
                              if(account.isSelected()) 
                                contactName = account.lastMessage;
                              display.append(contactName);
                              display.append(" ").append(group.getCountLabel());
                            } else {
                              display.append(contactName);
                              display.append(" (").append(group.getContactCount()).append(")");
                            }
                            
                            contactName = display.toString();
                        }
                        
                        // The highlight starts one pixel above the text row, using the extra pixel
                        // added to rowHeight.
                        if(i == this.selectedIndex) {
                            gc.setColor(this.selectedRowColor);
                            gc.fillRect(0, y - 1, BaseCanvas.screenWidth - 1, this.rowHeight);
                            gc.setColor(this.textColor);
                        }
                        
                        if (icon != null)
                          gc.drawImage(icon, x, y, Graphics.LEFT|Graphics.TOP);
                          
                        // Text starts after the icon plus twice the indent. With iconWidth 16,
                        // contacts start at 16+12 = 28 and groups at 16+6 = 22.
                        x = this.iconWidth + x * 2;
                        int scroll = 0;
                        
                        // One 'W' width is kept free at the right edge.
                        int maxNameWidth = BaseCanvas.screenWidth - (x + this.charWidth);

                        // The width test uses the row's current font, which is bold for expanded
                        // groups, while the remainder test below uses plainFont.
                        if (i == this.selectedIndex && gc.getFont().stringWidth(contactName) > maxNameWidth) {
                            
                            this.textScrolling = true;
                            scroll = this.textScrollOffset;

                            // While the text from the offset, plus 25 px, is still too wide, the
                            // offset moves one character every 3 frames. Once it fits, ticks keep
                            // counting: past 10 the row is drawn from its start, and at 28 the
                            // offset and ticks reset so the marquee starts over.
                            if(this.plainFont.substringWidth(contactName, this.textScrollOffset, contactName.length() 
                                   - this.textScrollOffset) + 25 > maxNameWidth) {
                                if(++this.textScrollTicks >= 3) {
                                    this.textScrollTicks = 0;
                                    this.textScrollOffset++;
                                }            
                            } else {
                                this.textScrollTicks++;
                                if(this.textScrollTicks > 10) 
                                    scroll = 0;
                                
                                if(this.textScrollTicks >= 28)  {
                                    this.textScrollTicks = 0;
                                    this.textScrollOffset = 0;
                                }
                            }
                        }

                        
                        gc.setColor(i == this.selectedIndex 
                                ? this.selectedTextColor : this.textColor);
                        gc.drawSubstring(contactName, scroll, contactName.length() - scroll,
                                        x, y + this.textBaseline, Graphics.LEFT|Graphics.TOP);
                        y += this.rowHeight;
                        // The loop ends after the first row whose next top passes the footer.
                        if(y > BaseCanvas.screenHeight - this.footerHeight) 
                          break;
                        
                    }

                    
                    // The size check keeps elementAt within range after the list shrinks.
                    if(this.refreshPending && list.size() > 
                            selectedIndex) {
                        
                        this.selectItem(list.elementAt(selectedIndex));
                        refreshPending = false;
                    }
                }
            }
        }
        
        gc.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    }

    /**
     * Finds the group that decides the commands: an idle contact outside the unfiled group is
     * treated as part of the general group. It then calls updateCommands and appends the menus
     * shared by every row: refresh, add-contact with move and copy, next, and exit with back,
     * profile, settings and help.
     */
    public final void selectItem(Object item)
    {
        ContactEntry group = null;
        ContactInfo contact = null;
        String groupName = null;
        if(item instanceof ContactInfo) {
            contact = (ContactInfo)item;
            ContactEntry owner = this.contactList.findGroup(ChatStore.unfiledGroupName);
            group = (owner != contact.group && contact.isIdle()) ?
                this.contactList.findGroup(ChatStore.generalGroupName) : contact.group;
        } else {
            group = (ContactEntry)item;
        }
        
        groupName = group.getTitle();
        int groupType = 1;
        if(groupName.equals(ChatStore.generalGroupName))
            groupType = 2;
        else if(groupName.equals(ChatStore.unfiledGroupName)) 
            groupType = 3;
        
        this.updateCommands(groupType, group.visibility, contact);
        
        if(account.loginState != 1)
            popup.appendCommand(Commands.refreshCommand);
        
        popup.appendCommand(Commands.addContactCommand);
        popup.addSubCommand(Commands.moveCommand, Commands.addContactCommand);
        
        // Copy is offered only when the allowCopy setting is 1; the default passed is 10, so
        // without a stored value it is left out.
        if(resources.getInt(StatusCodes.allowCopy, 10) == 1)
           popup.addSubCommand(Commands.copyCommand, Commands.addContactCommand);
        
        popup.appendCommand(AppUi.nextCommand);
        popup.appendCommand(AppUi.exitCommand);
        
        // Back appears only when more than one account is enabled.
        if(im.countEnabledAccounts() > 1)
          popup.addSubCommand(AppUi.backCommand, AppUi.exitCommand);
        
        popup.addSubCommand(Commands.profileCommand, AppUi.exitCommand);
        popup.addSubCommand(Commands.settingsCommand, AppUi.exitCommand);
        popup.addSubCommand(Commands.helpCommand, AppUi.exitCommand);
    }

    // [ - key events - ] =====================================================

    public final void onUp()
    {
        // Moving up from row 0 wraps to the last row and puts the window at the end. Example: 20
        // rows and 14 visible give topRow 20-14+2 = 8, so row 19 sits three rows above the
        // window's bottom.
        if(this.selectedIndex == 0) {
            this.selectedIndex = this.contactCount - 1;
            
            if (this.visibleRows <= this.contactCount)
              this.topRow = this.contactCount - this.visibleRows + 2;
            
        } else {
            // Moving up from the first visible row scrolls the window up by one.
            if(this.selectedIndex == this.topRow) 
              this.topRow--;
            
            this.selectedIndex--;
        }
        
        this.repaintNeeded = true;
        this.textScrollOffset = 0;
        this.textScrolling = false;
        // The new position is stored in the contact list so showNotify and setAccount can restore
        // it.
        this.contactList.topRow = this.topRow;
        this.contactList.selectedRow = this.selectedIndex;
        this.refreshPending = true;
        this.repaintScreen();
        // At the top of the list the scroll indicator is reset to 0.
        if(this.topRow == 0 && scrollTop > 0) 
            scrollTop = this.topRow;
        
    }

    public final void onDown()
    {
        // The modulo wraps the last row to 0. Example: 20 rows with row 19 selected gives 0, and
        // then the check below sets topRow to 0. With no rows the index is left as it is.
        if(this.contactCount > 0) {
            this.selectedIndex++;
            this.repaintNeeded = true;
            this.selectedIndex %= this.contactCount;
        }
        
        // This is the same one-row window shift that updateVisibleRows uses.
        if(this.selectedIndex - this.topRow > this.visibleRows - 2 && this.selectedIndex < this.contactCount)
          this.topRow++;
        
        if(this.selectedIndex < this.topRow)
          this.topRow = this.selectedIndex;
        
        this.textScrollOffset = 0;
        this.textScrolling = false;
        this.contactList.topRow = this.topRow;
        this.contactList.selectedRow = this.selectedIndex;
        this.refreshPending = true;
        this.repaintScreen();
        if(this.topRow == 0 && scrollTop > 0) {
           scrollTop = this.topRow;
        }
    }

    public final void onFire()
    {
        String groupName;
        // The item is looked up before the screen check, but nothing is changed unless this canvas
        // is current.
        Object item = this.contactList.getVisibleItem(this.selectedIndex);
        
        if (AppController.getInstance().displayController.currentScreen != this)
            return; 
        
        if(item != null) {
            // Unfiled contacts open through openCommand. Other contacts start a chat when they are
            // outside the general group and not idle; otherwise they do so only when the account
            // has autoReply.
            if(ChatStore.isContact(item)) {
                ContactEntry group = ((ContactInfo)item).group;
                groupName = group.name;
                if(groupName.equals(ChatStore.unfiledGroupName)) {
                    this.commandListener.commandAction(Commands.openCommand, this);
                } else {
                    boolean notGeneralGroup = !groupName.equals(ChatStore.generalGroupName);
                    if(notGeneralGroup == true && !((ContactInfo)item).isIdle())
                        this.commandListener.commandAction(Commands.chatCommand, this);
                    else if(this.account.autoReply)
                        this.commandListener.commandAction(Commands.chatCommand, this);
                }
                
            } else {
                // Selecting a group row toggles it through markItemChanged, turns off
                // showOnlineFirst, and recounts the rows, since they change.
                this.contactList.showOnlineFirst = false;
                this.contactList.markItemChanged(item);
                this.contactCount = this.contactList.visibleItems.size();
            }
        }
        
        this.refreshPending = true;
    }

    public final void collapseSelected() {
        Object item = contactList.getVisibleItem(getSelectedIndex());
        if(item != null) {
            if(ChatStore.isContact(item)) {
                ContactInfo contact = (ContactInfo)item;
                // The selection moves to the row of the group that markItemChanged toggles.
                int index = this.contactList.indexOfVisibleItem(!contact.isIdle() && !contact.enabled
                        ? contact.group : this.contactList.findGroup(ChatStore.generalGroupName));
                // The window moves by the same distance as the selection and never goes above 0.
                // Example: selection 12, group row 9 and topRow 6 give topRow 3 and selection 9.
                this.topRow -= this.selectedIndex - index;
                if(topRow < 0)  this.topRow = 0;
                this.selectedIndex = index;
                this.contactList.topRow = this.topRow;
                this.contactList.selectedRow = this.selectedIndex;
            }
            
            // The group, or the selected contact's group, is then toggled and the rows are counted
            // again.
            this.contactList.markItemChanged(item);
            this.contactCount = this.contactList.visibleItems.size();
        }
        this.refreshPending = true;
           
        
    }

    public final void onRight()
    {
        this.refreshPending = true;
        // The position is saved before IM switches screens, so it can be restored on return.
        this.contactList.selectedRow = this.selectedIndex;
        
        IM im = IM.getInstance();
        this.startIdleCountdown();
        this.needsRedraw = true;
        im.nextScreen();
    }

    public final void onLeft()
    {
        this.refreshPending = true;
        this.contactList.selectedRow = this.selectedIndex;
        IM im = IM.getInstance();
        this.startIdleCountdown();
        this.needsRedraw = true;
        im.previousScreen();
    }

    // [ - idle counter - ] ================================================
    private void startIdleCountdown()
    {
        // Turns a 5-second idle period into ticks of the current repaintDelay: 100 ms gives 50
        // ticks and 500 ms gives 10. scrollOffset goes back to 0 so the header shows in full, and
        // the right inset is applied only when exactly one account is enabled.
        this.repaintNeeded = true;
        this.idleCounter = 5000 / this.repaintDelay;
        this.scrollOffset = 0;
        this.statusBar.setRightInset(im.countEnabledAccounts() == 1);
        this.updateVisibleRows();
    }

    // [ - tips - ] =========================================================

    private void drawTips(Graphics g)
    {
        // Nothing is drawn once IM.tipIndex has reached IM.tipCount.
        if (IM.tipIndex == IM.tipCount)
            return;
        
        this.repaintNeeded = true;
        this.tipCounter++;
        // A new tip loads on the first call, when tipCounter goes from -1 to 0. It also loads
        // after tipDelay frames when not scrolling, or once scrolling has reached the line two
        // before the end.
        if(tipCounter == 0 || (tipCounter > tipDelay) && !tipScrolling 
                || tipScrolling && tipScrollIndex >= tipLines.size() - 2) {
            this.tipCounter = 0;
            byte index = IM.tipIndex;
            // Tips are read from keys "TIP0", "TIP1" and so on; a missing key wraps back to index
            // 0.
            String tip = this.resources.getString("TIP" + index);
            
            if(tip == null) {
                index = 0;
                IM.tipIndex = index;
                tip = this.resources.getString("TIP" + index);
            }
            
            if(tip != null) {
                this.tipLines = GraphicsUtils.wrapText(tip, this.plainFont, 
                        BaseCanvas.screenWidth - 6);
                
                this.tipLayoutPending = true;
                this.tipScrollIndex = 0;
                
                // The index moves on only when a tip was found. The next index is saved as a
                // decimal string under "TIPSEN", so the order carries over.
                index = (byte)(IM.tipIndex + 1);
            }
            
            IM.tipIndex = index;
            this.resources.putSetting("TIPSEN", index + "");
        }
    
        if(this.tipLines != null) {
            g.setColor(0x000000);
            int tx = BaseCanvas.screenWidth / 2, tipLineCount = this.tipLines.size();
            int fontHeight = this.plainFont.getHeight();
            int tipTitleHeight = AppUi.boldSmallFont.getHeight();
            // Content starts 8 px below the status bar.
            int ty = 0, topInset = statusBar.barY + statusBar.barHeight + 8;
            int lineY = 0;
            
            // With a template, %CommunityName% becomes the screen name and %UserID% the server
            // address. The wrapped lines are drawn centred, and ty moves below the last line by
            // the header icon's height, or by one title line if there is no icon. Without a
            // template, the tip lines are centred vertically.
            if (resources.getString(StatusCodes.tipTemplate) != null) {
                g.setFont(AppUi.boldSmallFont);
                String block = AppStorage.replaceIgnoreCase(resources.getString(StatusCodes.tipTemplate), "%CommunityName%", account.screenName);
                String title = AppStorage.replaceIgnoreCase(block, "%UserID%", account.serverAddress);
                
                
                Vector v = GraphicsUtils.wrapText(title, AppUi.boldSmallFont, screenWidth - 9);
                int lineCount = v.size();
               
                synchronized (v) {
                    for (int i = 0; i < lineCount; i++) {
                        g.drawString((String)v.elementAt(i), tx, topInset + i * tipTitleHeight + 2, Graphics.TOP 
                            | Graphics.HCENTER);
                        lineY = topInset + i * tipTitleHeight + 2;
                    }
                }
                
                Image headerIcon = resources.getImageOrLoad("/tipicon", false);
              
                if(headerIcon != null)
                    ty = lineY + headerIcon.getHeight();
                else 
                    ty = lineY + tipTitleHeight;
            } else {
                ty = (BaseCanvas.screenHeight - tipLineCount * (fontHeight - 1)) / 2;
            }
            
            
            // ty is held at least 1.5 times topInset; with topInset 40 the minimum is 60.
            if(ty < topInset + (topInset >> 1))
                    ty = topInset + (topInset >> 1);
            
            ty += 2 + AppUi.boldSmallFont.getHeight();
            
            Image tipIcon = resources.getImageOrLoad("/" + account.protocol + "/tipicon", false);
            int frameWidth = 0, centerX = tx;
            
            if(tipIcon != null)
                frameWidth += tipIcon.getHeight();
            
            String tipTitle = resources.getString(StatusCodes.tipTitle);
            
            // The title and icon are centred together. frameWidth is the strip's height, since frames
            // are square.
            tx -= (AppUi.boldSmallFont.stringWidth(tipTitle) + frameWidth >> 1);
            // The shift right by frameWidth leaves the icon's space to the left of the title.
            // Example: a 60 px title and 16 px frames give tx = centre - 38 + 16.
            tx += (frameWidth);
            
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(this.tipColor);
            g.drawString(tipTitle, tx, ty, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x000000);
            
            ty += 2 + AppUi.boldSmallFont.getHeight();
            
            if(tipIcon != null) {
                // the icon is a horizontal strip of square frames
                int framesCount = tipIcon.getWidth() / tipIcon.getHeight();
                int frameSize = tipIcon.getHeight();
                // The icon sits 6 px left of the title.
                int clipX = tx - 6 - frameWidth;
                // Frames advance by wall-clock time, once every 100 ms at most, and wrap to 0 at
                // framesCount.
                if(System.currentTimeMillis() - this.tipFrameTime > 100) {
                    this.tipFrameTime = System.currentTimeMillis();
                    this.tipFrame++;
                }
            
                if(this.tipFrame >= framesCount)
                  this.tipFrame = 0;
            
                g.setClip(clipX, ty - frameSize, frameWidth, frameSize);
                // The strip is shifted left by tipFrame frames, so the clip shows only one square,
                // bottom-aligned at ty.
                g.drawImage(tipIcon, clipX - (this.tipFrame * frameWidth), ty,
                        Graphics.LEFT|Graphics.BOTTOM);
                
                g.setClip(0, 0, getWidth(), getHeight());
            }
          
            g.setFont(AppUi.smallFont);
            g.drawLine(8, ty, BaseCanvas.screenWidth - 8, ty);
            ty += 3;
            
            // On the first draw of a new tip, scrolling turns on if the lines would run past the
            // footer.
            if(this.tipLayoutPending) {
                this.tipScrolling = false;
                this.tipScrollIndex = 0;
                
                if (ty + tipLineCount * fontHeight + 2 > BaseCanvas.screenHeight - this.footerHeight) {
                    this.tipScrolling = true;
                    this.tipScrollTime = System.currentTimeMillis();
                }
                
                tipLayoutPending = false;
            } else if(this.tipScrolling) {
                // A scrolling tip moves one line every 2 seconds; abs keeps a clock that jumps
                // backwards from stalling the scroll.
                if (Math.abs(this.tipScrollTime - System.currentTimeMillis()) > 2000) {
                    this.tipScrollIndex++;
                    this.tipScrollTime = System.currentTimeMillis();
                }
            }
            
            synchronized(this.tipLines) {
                // Lines are centred on centerX, the screen centre saved before tx was shifted for
                // the title.
                for (int line = this.tipScrollIndex; line < tipLineCount; line++) 
                  g.drawString((String)this.tipLines.elementAt(line), centerX, ty +
                          (line - this.tipScrollIndex) * fontHeight + 2, Graphics.TOP
                            | Graphics.HCENTER);
            }
        }
    }

    private void drawEmptyMessage(Graphics g)
    {
        // Clears the commands. A nonzero account status adds search and the no-contacts text;
        // status 0 shows the no-accounts text.
        this.clearCommands();
        String text;
        
        if(account.status != 0) {
            setCommand(Commands.searchCommand, (byte) 1);
            text = this.resources.getString(StatusCodes.noContactsMessage);
        } else {
            text = this.resources.getString(StatusCodes.noAccountsMessage);
        }

        java.util.Vector lines = GraphicsUtils.wrapText(text,
                AppUi.boldSmallFont, BaseCanvas.screenWidth - 6);
        
        int fontH = AppUi.boldSmallFont.getHeight() + 2;
        // The text is centred in the space below the status bar and starts at least one line below
        // it. Example: screen 320, bar at 0 with height 20, 14 px lines and 3 lines give
        // (320-62)/2 = 129.
        int startY = (BaseCanvas.screenHeight - (this.statusBar.barY + this.statusBar.barHeight + fontH
                *  lines.size())) / 2;
        int minY = this.statusBar.barY + this.statusBar.barHeight + fontH;
        if(startY < minY) 
        	startY = 
            minY;
        
        g.setColor(0x000000);
        for(int i = 0; i < lines.size(); i++) 
          g.drawString((String)lines.elementAt(i), BaseCanvas.screenWidth / 2,
                  startY + i * fontH, Graphics.TOP | Graphics.HCENTER);
        
    }
    
    public final void hideNotify()
    {
        // Dropping the thread reference ends the run loop at its next check. The tip layout resets
        // so the tip starts again from its top line on the next show.
        this.popupShown = false;
        this.popup.reset();
        repaintThread = null;
        this.tipLayoutPending = true;
        this.tipScrolling = false;
        this.tipScrollIndex = 0;
    }

    /**
     * Each tick, and only when the account is at state 9 or above and IM is not paused, counts
     * idleCounter down. At zero it moves scrollOffset one step toward scrollTarget, recomputing
     * visible rows, and requests one repaint when the slide finishes. It then repaints for a dirty
     * list or repaintNeeded, and a further repaint is requested every tick.
     */
    public final void run() 
    {
        // resetRefresh allows one repaint after each slide ends. repaint marks a repaint caused by
        // the slide, which does not set refreshPending.
        boolean resetRefresh = true;
        boolean repaint = false;
    	// The loop ends when repaintThread no longer names this thread (hideNotify clears it), when
    	// IM.shuttingDown is set, or when AppController.debug is set. Because startRepaintThread only
    	// creates a thread while the field is null, at most one loop runs per show.
    	while(!AppController.debug && !IM.shuttingDown && repaintThread == Thread.currentThread())
    	{
	        if(this.suspended)
	        {
	            repaint();
	        }
	        else
	        {
	            if(account != null && account.state >= 9 && !IM.paused) {
	                 if(this.idleCounter == 0) {
	                     if(this.scrollOffset != this.scrollTarget) {
	                         this.scrollOffset++;
	            
	                         this.repaintNeeded = true;
	                         this.updateVisibleRows();
	                         this.repaintNeeded = true;
	                         repaint = true;
	                         resetRefresh = true;
	                     } else {
	                         this.statusBar.setRightInset(true);
	                         if(resetRefresh) {
	                         	resetRefresh = false;
	                         	repaint = true;
	                         	this.repaintNeeded = true;
	                         }
	                     }
	                 } else
	                     this.idleCounter--;
	             }
	
	            if(contactList.dirty || this.repaintNeeded) {
	            	// A repaint not caused by the slide also sets refreshPending, so the next list
	            	// draw rebuilds the commands.
	            	if (!repaint) {
	            		refreshPending = true;
	            	}
	            	repaint = false;
	            	repaint();	            	
	            } else if (statusBar.animating || this.textScrolling || conversations.hasUnread()) {
	            	repaint();
	            }
	            
	             repaint();
	        }
	        try { Thread.sleep(this.repaintDelay); } catch(InterruptedException e) {}
        }
    	
    	// The field is cleared only if it still names this thread, so a newer thread started after
    	// hideNotify and showNotify stays registered.
    	if (repaintThread == Thread.currentThread())
    	    repaintThread = null;
    }
    
    // [ - key events - ] ================================================
    public final void keyPressed(int keyCode)
    {
    	// Keys go first to an open popup, then to a back shortcut for code -11, then through the
    	// empty-screen filter, star, and a busy message box. After that, left, right and the right
    	// soft key are handled; other keys only at state 9 or above, or up and down at state 4
    	// when the account is not selected.
    	if (IM.shuttingDown) {
    		IM.getInstance().resumePolling();
    	}
        if(this.popupShown) {
            this.repaintNeeded = true;
            this.handleKey(keyCode);
            return;
        }
        
        int action = -9999;
        
        if(keyCode == -11) {
            if (AppUi.backCommand != null)
               if (!messageBox.busy) this.commandListener.commandAction
                    (AppUi.backCommand, this);
            return;
        }
        
        // getGameAction may throw for an unmapped code; action then stays -9999, which matches no
        // game action.
        try { action = getGameAction(keyCode); } catch(Exception e) {}
        
        // This condition matches drawContent's empty-notice branch, so list navigation is ignored
        // while there is no list.
        if((action == UP || action == DOWN || isLeftSoftKey(keyCode) || isFireKey(keyCode)) 
            && (account.status == 0 || account.state == 2)) return;
            
        // The star key restores the header and restarts the idle countdown.
        if(keyCode == KEY_STAR) {
            this.startIdleCountdown();
            return;
        }
        
        if(messageBox.busy) {
           messageBox.handleKey(keyCode);
           return;
         }
        
        // The left, right and right-soft keys are handled in every state not filtered out above.
        if(action == LEFT || action == RIGHT || isRightSoftKey(keyCode)) {
            this.handleKey(keyCode);
        } else if(account.state >= 9 || account.state == 4 
                && !account.isSelected() && (action == UP 
                    || action == DOWN)) {
          this.handleKey(keyCode);
        }
    }
    
    /**
     * A thread is created only when none is registered, at priority 7, above the default of 5, so
     * repaints are favoured over normal-priority threads.
     */
    public final void startRepaintThread() {
    	if (repaintThread == null) {
    		repaintThread = new Thread(this);
    		repaintThread.setPriority(7);
    		repaintThread.start();
    	}
	}
}
