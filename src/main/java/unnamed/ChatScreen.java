/*
 * Shows one chat conversation on a canvas, with a tab strip for every cached conversation above
 * the status bar. loadMessages binds the ChatHistory, ChatStore and ConversationCache and must run
 * before any paint, because drawContent reads them. While the screen is not paused, run counts
 * scrollDelay down and then slides the tab strip away one pixel per tick through scrollOffset.
 * drawContent repaints the message lines, input panel, tabs, soft keys and status bar on each
 * tick. Keys act in reading mode (conversation.active false), where they scroll, switch tabs or
 * open the input, and in composing mode, where they go to the FormCanvas. tabStrip is the lock
 * shared by the tab rebuild and the tab drawing, and needsRepaint and im.avatarDirty carry
 * requests from the key and timer paths to the next paint.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;

import ts.im.ui.IM;

// Conversation screen: a tab strip of open chats, the message lines with smilies and an input panel.
public final class ChatScreen extends BaseCanvas {

	public Account account;
	/**
	 * Open conversations keyed by name: its keys become the tabs, its changed flag makes
	 * drawContent rebuild them, and current follows the tab that was opened.
	 */
	public ConversationCache conversations;
	/**
	 * Null until openInput first runs and again after closeInput, so every use checks it together
	 * with conversation.focused.
	 */
	public FormCanvas inputPanel;
	public TextInput inputModel;
	public TabStrip tabStrip;
	public UpdateChecker themeManager;
	public AppStorage resourceTable;
	public StatusBar statusBar;

	public boolean quitRequested = false;
	/**
	 * While true, run neither counts down nor repaints, but it keeps sleeping in its loop.
	 */
	public boolean paused = false;
	/**
	 * Milliseconds per run tick; 5000 / sleepInterval turns about five seconds into ticks, 50 at
	 * 100 ms.
	 */
	public int sleepInterval = 100;

	public int visibleRowCount = 0;
	public int rowHeight = 0;
	public int topIndex = 0;
	public int itemCount = 0;
	public int lastIndex = 0;
	/**
	 * Pixels the tab strip has slid up: 0 shows it whole, and tabHeight means it is hidden. The
	 * message area and status bar move up by the same amount.
	 */
	public int scrollOffset = 0;
	public int tabHeight = 0;
	private int textColor = 0;
	private int nickColor = 0;
	/**
	 * run ticks left before the slide starts; Integer.MAX_VALUE keeps the countdown from ending in
	 * practice.
	 */
	public int scrollDelay = Integer.MAX_VALUE;

	public Image avatar = null;
	public ChatStore conversationStore;
	public ChatHistory conversation;

	public String groupName = null;
	public String conversationName = null;
	public IM im = null;
	/**
	 * Asks drawContent to paint the tab strip once more on top of everything else.
	 */
	public boolean needsRepaint = false;
	public boolean contactCommandsEnabled = true;
	public int leftMarkColor;
	public int rightMarkColor;
	/**
	 * Widths of "<" in the bold and plain small fonts, used as the advance of each mark column.
	 */
	public int boldMarkWidth;
	public int markWidth;
	/**
	 * pressStart is taken on the first press of a sequence and pressDuration is measured on
	 * release, for the long '#' hold.
	 */
	private long pressDuration = 0L;
	private boolean firstPress = true;
	private long pressStart = 0L;

	public ChatScreen() {
		im = IM.getInstance();
		statusBar = StatusBar.getInstance();
		resourceTable = AppController.settings;
		themeManager = UpdateChecker.getInstance();
		tabStrip = new TabStrip();
		tabStrip.setArrows(resourceTable.getImage("/leftarrow"), resourceTable.getImage("/rightarrow"));
		// A single tab may take at most a third of the strip width.
		tabStrip.setMaxWidth(tabStrip.getWidth() / 3);
		// A default only: loadMessages recomputes it from the account's smiley frame.
		rowHeight = AppUi.smallFont.getHeight() + 1;
		boldMarkWidth = AppUi.boldSmallFont.stringWidth("<");
		markWidth = AppUi.smallFont.stringWidth("<");
	}

	/**
	 * Recomputes how many rows fit between header and footer, gaining rows as the strip slides.
	 * With screen 320, header 40, offset 0, footer 30 and rows of 16, this gives (320 - 40 - 30 -
	 * 3) / 16 = 15. It moves the status bar only while this screen is current, keeping it just
	 * under the sliding tabs.
	 */
	public final void updateScrollOffset() {
		visibleRowCount = (screenHeight - headerHeight + scrollOffset - footerHeight - 3) / rowHeight;
		if (AppController.getInstance().displayController.currentScreen == this) {
			if (tabStrip.itemCount > 1) {
				if (conversations.current == null) {
					return;
				}
				statusBar.setBarY(tabHeight - scrollOffset);
			} else {
				statusBar.setBarY(0);
			}
		}
	}

	public final void loadMessages(ChatHistory conv, ChatStore convStore, ConversationCache msgSrc, Account acct) {
		conversation = conv;
		conversationStore = convStore;
		conversations = msgSrc;
		// Forced, so the tabs are rebuilt even when the cache has not flagged a change.
		rebuildTabs(conv, true);
		ImageEntry theme = themeManager.getThemeIcon(acct);
		backgroundImage = theme.getImage();
		// The theme entry's frame width and height serve as the colors of '<' and '>' lines.
		leftMarkColor = theme.frameWidth;
		rightMarkColor = theme.frameHeight;
		contactCommandsEnabled = acct.enabled;
		Commands.writeCommand.setLabel(IM.getInstance().localizedText(StringKeys.MENU_LABEL, acct));
		Commands.unblockCommand.setLabel(IM.getInstance().localizedText(StatusCodes.disableLabel, acct));
		// Row height starts at the font height. A taller smiley sheet raises it after its inset is
		// trimmed on both sides. For example, a font of 12, smilies of 16 and an inset of 1 give
		// 16 - 2 + 1 = 15, then 16 after the increment.
		rowHeight = AppUi.smallFont.getHeight();
		if (rowHeight < acct.getSmilieFrameHeight())
			rowHeight = acct.getSmilieFrameHeight() - (2 * acct.smilieInset) + 1;
		rowHeight++;
		conversationName = conversation.title;
		ContactInfo contact = convStore.findContactByNameOrDisplay(conversationName);
		avatar = IM.getInstance().getContactIcon(contact, account);
		statusBar.setLastSender(convStore.getDisplayName(conversationName), account);
		statusBar.leftIcon = avatar;
	}

	/**
	 * Falls back to the raw conversation title as the sender name when no contact matches it.
	 */
	public final void refreshAvatar() {
		String name = conversation.title;
		ContactInfo contact = conversationStore.findContactByNameOrDisplay(name);
		Image img = IM.getInstance().getContactIcon(contact, account);
		String displayName = contact != null ? contact.getTitle() : name;
		statusBar.setLastSender(displayName, account);
		statusBar.leftIcon = img;
	}

	public final void sizeChanged(int w, int h) {
		super.sizeChanged(w, h);
		if (tabStrip != null)
			tabStrip.sizeChanged(w, h);
		// Header and footer may have changed, so the visible row count is computed again.
		updateScrollOffset();
	}

	/**
	 * Paints in layers. The order is tabs rebuilt if stale, conversation marked read, messages,
	 * input panel, tabs over the messages while not fully slid away, scroll indicators, soft keys,
	 * and then status bar.
	 */
	public final void drawContent(Graphics g) {
		// In debug mode nothing is painted.
		if (AppController.debug)
			return;
		try {
			if (tabStrip == null || conversations.changed) {
				rebuildTabs(conversation, false);
			}
			conversations.markRead(conversation);
			drawMessages(g);
			if (inputPanel != null && conversation.focused) {
				inputPanel.paint(g);
			}
			if (scrollOffset != tabHeight) {
				synchronized (tabStrip) {
					if (tabStrip.itemCount > 1)
						tabStrip.drawContent(g);
				}
			}
			// scrollHeight and scrollTop feed drawScrollIndicators. When the top line is on row
			// 0, the offset is 0 rather than one row.
			scrollHeight = itemCount * rowHeight;
			scrollTop = (ChatHistory.identity(topIndex) == 0) ? ChatHistory.identity(topIndex) * rowHeight
					: (ChatHistory.identity(topIndex) + 1) * rowHeight;
			drawScrollIndicators(g);
			// footerHeight grows only while the soft keys are drawn, so they sit below the input
			// panel. The restore keeps drawMessages and updateScrollOffset on the plain footer.
			int prevBottomMargin = footerHeight;
			if (inputPanel != null && conversation.focused) {
				footerHeight += inputPanel.lineHeight + 3;
			}
			drawSoftKeys(g);
			footerHeight = prevBottomMargin;
			// The avatar lookup tries the contact within its group first and then by title alone.
			if (im.avatarDirty) {
				conversationName = conversation.title;
				groupName = conversationStore.findGroupName(conversationName);
				ContactInfo contact = conversationStore.findContactInGroup(groupName, conversationName);
				if (contact == null)
					contact = conversationStore.getContact(conversation.title);
				avatar = IM.getInstance().getContactIcon(contact, account);
				statusBar.setLastSender(conversationStore.getDisplayName(conversationName), account);
				statusBar.leftIcon = avatar;
				im.avatarDirty = false;
			}
			statusBar.paint(g);
			if (statusBar.animating)
				statusBar.drawAnimatedIcon(g);
			else if (conversation.scrolled)
				statusBar.drawRightIcon(g);
			// While the slide has not started, a pending repaint paints the tabs last, over the
			// status bar.
			if (scrollDelay != 0 && needsRepaint) {
				synchronized (tabStrip) {
					if (tabStrip.itemCount > 1) {
						tabStrip.drawContent(g);
					}
				}
				needsRepaint = false;
			}
		} catch (Exception e) {
		}
		// These hold values only for one paint and are cleared after every frame, including one
		// cut short by an exception.
		conversationName = null;
		groupName = null;
		avatar = null;
	}

	public final void onHide() {
	}

	public final void resume() {
		showNotify();
	}

	/**
	 * Shows the tab strip whole and restarts the countdown at 5000 / 100 = 50 ticks. The
	 * slide-away then starts after about five seconds.
	 */
	public final void showNotify() {
		tabHeight = tabStrip.getPanelHeight();
		statusBar.resetAnimation();
		paused = false;
		sleepInterval = 100;
		scrollOffset = 0;
		scrollDelay = 5000 / sleepInterval;
		if (tabStrip.itemCount <= 1) {
			statusBar.setBarY(0);
			statusBar.setRightInset(true);
		} else {
			statusBar.setRightInset(false);
			updateScrollOffset();
		}
		// The highlighted line starts at the conversation's saved position.
		selectedIndex = conversation.position;
		refreshCommands();
		needsRepaint = true;
		// Makes the next paint reload the avatar and sender name.
		im.avatarDirty = true;
		popupShown = false;
		popup.reset();
	}

	/**
	 * The countdown cannot finish while paused, and the 500 ms sleep slows the loop. showNotify
	 * puts sleepInterval back to 100 before computing a new delay.
	 */
	public final void pause() {
		paused = true;
		scrollDelay = Integer.MAX_VALUE;
		scrollOffset = 0;
		sleepInterval = 500;
	}

	/**
	 * Each tick either counts down, slides one pixel, or, once fully slid, sets the right inset
	 * and asks for a repaint. With 100 ms ticks and a 20 pixel strip, the slide takes about two
	 * seconds after the five second wait. No countdown runs with one tab or while the message
	 * canvas is busy, yet the screen still repaints each tick.
	 */
	public final void run() {
		while (!AppController.debug && !IM.shuttingDown) {
			if (!paused) {
				if (tabStrip.itemCount > 1 && !MessageCanvas.getInstance().busy) {
					if (scrollDelay != 0) {
						scrollDelay--;
					} else if (scrollOffset != tabHeight) {
						// An open popup halts the slide without losing progress.
						if (!popupShown) {
							scrollOffset++;
							updateScrollOffset();
							// Sets the bar directly too, since updateScrollOffset leaves it alone
							// when this screen is not current or no conversation is current.
							statusBar.setBarY(tabHeight - scrollOffset);
						}
					} else {
						statusBar.setRightInset(true);
						needsRepaint = true;
					}
				}
				repaint();
			}
			try {
				Thread.sleep(sleepInterval);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Rebuilds all tabs when forced or when the cache changed, and selects the one whose name
	 * matches conv.title ignoring case, or the first. Otherwise it only moves the selection.
	 * Either way it resets the header height and restarts the slide-away countdown.
	 */
	private void rebuildTabs(ChatHistory conv, boolean force) {
		if (conversations.changed || force) {
			// The lock on tabStrip is shared with the draws in drawContent, so a half-built
			// strip is never painted.
			synchronized (tabStrip) {
				tabStrip.dirty = true;
				tabStrip.clear();
				byte idx = 0;
				byte selected = 0;
				for (Enumeration names = conversations.keys(); names.hasMoreElements();) {
					String name = (String) names.nextElement();
					// Each tab's color is read from settings as a hex value.
					int tabColor = resourceTable.getIntAt(StringKeys.TAB_COLOR, 16);
					ContactItem tab = new ContactItem(0, name, null, tabColor);
					if (conv != null && GraphicsUtils.equalsIgnoreCase(name, conv.title))
						selected = idx;
					tabStrip.addTab(tab);
					idx++;
				}
				tabStrip.setSelectedIndex(selected);
			}
			// Clearing the flag keeps drawContent from rebuilding on every frame.
			conversations.clearChanged();
		} else if (conv != null) {
			for (int i = 0; i < tabStrip.itemCount; i++) {
				ContactItem tab = tabStrip.getTab(i);
				if (GraphicsUtils.equalsIgnoreCase(conv.title, tab.text)) {
					tabStrip.setSelectedIndex((byte) i);
					break;
				}
			}
		}
		// The header is the status bar alone, plus the tab panel only when more than one tab
		// exists.
		headerHeight = statusBar.barHeight;
		if (tabStrip.itemCount > 1) {
			statusBar.setBarY(tabStrip.getPanelHeight());
			headerHeight += tabStrip.getPanelHeight();
		} else {
			statusBar.setBarY(0);
		}
		scrollDelay = 5000 / sleepInterval;
		statusBar.setRightInset(false);
		scrollOffset = 0;
		updateScrollOffset();
		needsRepaint = true;
	}

	/**
	 * Builds the reading-mode popup, or defers to buildCompactCommands while composing.
	 */
	private void buildCommands() {
		if (conversation.active) {
			buildCompactCommands();
			return;
		}
		removeCommand(Commands.writeCommand);
		addCommand(AppUi.backCommand);
		popup.removeAllCommands();
		// the compose menu relabels writeCommand; reading, it opens the input again
		Commands.writeCommand.setLabel(im.localizedText(StringKeys.MENU_LABEL, account));
		account.protocol.equals("msn");
		popup.appendCommand(Commands.writeCommand);
		popup.appendCommand(Commands.viewCommand);
		popup.appendCommand(Commands.contactMenu);
		if (contactCommandsEnabled) {
			String groupName = conversationStore.findGroupName(conversation.title);
			ContactInfo contact = null;
			if (groupName != null)
				contact = conversationStore.findContactInGroup(groupName, conversation.title);
			// Outside "yhoo", an enabled contact found in a group gets unblockCommand. Otherwise a
			// contact found by title alone that is disabled gets blockCommand, and any other case
			// gets unblockCommand.
			if (account.protocol.equals("yhoo")) {
				if (groupName == null)
					popup.addSubCommand(Commands.blockCommand, Commands.contactMenu);
			} else {
				if (contact != null && contact.enabled)
					popup.addSubCommand(Commands.unblockCommand, Commands.contactMenu);
				else {
					if (contact == null && conversation != null)
						contact = conversationStore.getContact(conversation.title);
					if (contact != null && !contact.enabled)
						popup.addSubCommand(Commands.blockCommand, Commands.contactMenu);
					else
						popup.addSubCommand(Commands.unblockCommand, Commands.contactMenu);
				}
			}
		}
		// Add contact is offered only when the conversation is in no group.
		if (conversationStore.findGroupName(conversation.title) == null) {
			Commands.addContact.setLabel(im.localizedText(StringKeys.ADD_CONTACT_LABEL, account));
			popup.addSubCommand(Commands.addContact, Commands.contactMenu);
		}
		popup.addSubCommand(Commands.detailsCommand, Commands.contactMenu);
		popup.appendCommand(Commands.statusMenu);
		popup.addSubCommand(Commands.onlineCommand, Commands.statusMenu);
		popup.addSubCommand(Commands.awayCommand, Commands.statusMenu);
		if (!account.isProtocol("yhoo"))
			popup.addSubCommand(Commands.idleStatusCommand, Commands.statusMenu);
		popup.addSubCommand(Commands.invisibleCommand, Commands.statusMenu);
		// the account's current status is not offered again
		if (account.state == 10)
			popup.removeSubCommand(Commands.awayCommand, Commands.statusMenu);
		else if (account.state == 12)
			popup.removeSubCommand(Commands.idleStatusCommand, Commands.statusMenu);
		else if (account.state == 11)
			popup.removeSubCommand(Commands.invisibleCommand, Commands.statusMenu);
		else
			popup.removeSubCommand(Commands.onlineCommand, Commands.statusMenu);
		// Each template appears under both the plain and the send template menus.
		if (Commands.menuItems.length > 0) {
			popup.appendCommand(Commands.templatesMenu);
			popup.appendCommand(Commands.templatesSendMenu);
			for (int i = 0; i < Commands.menuItems.length; i++) {
				popup.addSubCommand(Commands.menuItems[i], Commands.templatesMenu);
				popup.addSubCommand(Commands.menuItems[i], Commands.templatesSendMenu);
			}
		}
		popup.appendCommand(AppUi.backCommand);
	}

	/**
	 * Builds the composing popup, where the send-template menu is nested under the template menu.
	 * inputModel must be non-null, so it runs only after openInput.
	 */
	private void buildCompactCommands() {
		popup.removeAllCommands();
		Commands.writeCommand.setLabel(resourceTable.getEntry(StringKeys.COMPOSE_MENU_LABEL));
		popup.appendCommand(Commands.writeCommand);
		popup.appendCommand(Commands.sendCommand);
		popup.appendCommand(AppUi.clearCommand);
		popup.appendCommand(Commands.smileyCommand);
		if (Commands.menuItems.length > 0) {
			popup.appendCommand(Commands.templatesMenu);
			for (int i = 0; i < Commands.menuItems.length; i++)
				popup.addSubCommand(Commands.menuItems[i], Commands.templatesMenu);
			popup.addSubCommand(Commands.templatesSendMenu, Commands.templatesMenu);
		}
		popup.appendCommand(Commands.cancelCommand);
		popup.appendCommand(AppUi.backCommand);
		// With a draft typed, writeCommand takes soft key slot 1 in place of back.
		if (inputModel.text.length() > 0) {
			removeCommand(AppUi.backCommand);
			setCommand(Commands.writeCommand, (byte) 1);
		}
	}

	public final void refreshCommands() {
		String name = conversation.title;
		String groupName = conversationStore.findGroupName(name);
		ContactInfo contact = conversationStore.findContactInGroup(groupName, name);
		if (popup != null)
			popup.removeAllCommands();
		// A missing contact counts as level 4, and every level reaches buildCommands.
		int level = (contact == null) ? 4 : contact.level;
		switch (level) {
		case 4:
		default:
			buildCommands();
			break;
		}
	}

	/**
	 * The theme's decimal setting is a base key, and the text and nick colors are read as hex at
	 * fixed offsets from it.
	 */
	public final void loadSizes() {
		int base = StringKeys.THEME_BASE + IM.getInstance().getThemeIndex(account);
		int nickFontKey = AppController.settings.getIntAt(base, 10);
		textColor = AppController.settings.getIntAt(nickFontKey + StringKeys.TEXT_COLOR_OFFSET, 16);
		nickColor = AppController.settings.getIntAt(nickFontKey + StringKeys.NICK_COLOR_OFFSET, 16);
	}

	/**
	 * Scrolls topIndex so the saved position stays visible. It then draws each line from there
	 * with a doubled mark column and inline smilies until the rows run out.
	 */
	private void drawMessages(Graphics g) {
		lastIndex = conversation.getLineCount();
		int savedPos = conversation.position;
		itemCount = lastIndex;
		if (inputPanel != null && conversation.focused)
			visibleRowCount = (screenHeight - headerHeight + scrollOffset - footerHeight - 3 - inputPanel.lineHeight
					- 3) / rowHeight;
		int posRow = ChatHistory.identity(savedPos);
		// A top index beyond the line count goes back to 0.
		if (topIndex > lastIndex)
			topIndex = 0;
		int topRow = ChatHistory.identity(topIndex);
		// A position above the top row becomes the new top.
		if (posRow < topRow)
			topIndex = savedPos;
		else {
			// Makes the position's message fit below. With 10 rows, top row 0, position row 8 and
			// span 4, last is 11, and topIndex advances until its row reaches 11 - 9 = 2.
			int span = conversation.countLinesUntilMarker(savedPos, visibleRowCount);
			if (posRow + span > topRow + visibleRowCount - 1) {
				int last = posRow + span - 1;
				while (last > topRow + visibleRowCount - 1) {
					topIndex++;
					topRow = ChatHistory.identity(topIndex);
				}
			}
		}
		// Drawing starts below the header and rises with the slide; the clip keeps lines off the
		// footer.
		int y = headerHeight - scrollOffset;
		g.setColor(0xFFFFFF);
		g.fillRect(0, y, screenWidth, screenHeight - y);
		g.setClip(0, y, screenWidth, screenHeight - y - footerHeight);
		g.setFont(AppUi.smallFont);
		int bottomSpace = footerHeight;
		if (inputPanel != null && conversation.focused)
			bottomSpace += inputPanel.lineHeight;
		if (backgroundImage != null) {
			if (account.isProtocol("yhoo")) {
			}
			// the logo hugs the lower right corner above the input panel
			g.drawImage(backgroundImage, screenWidth, screenHeight - bottomSpace, Graphics.BOTTOM | Graphics.RIGHT);
		}
		// The 3 pixel top padding matches the 3 subtracted in the row count.
		y += 3;
		String currentNick = null;
		Vector lines = conversation.lines;
		int totalLines = lines.size();
		boolean highlighted = false;
		for (int i = topIndex; i < totalLines; i++) {
			// 1 when the line starts with its own nick mark, else 0; also the first text column
			int hasNick = 1;
			String marker = conversation.markerAt(i);
			// A line without a mark continues the message above and takes its nick.
			if (marker == null) {
				marker = currentNick;
				hasNick = 0;
			}
			// If the first drawn line is a continuation, the history is searched up to 60 lines
			// back from topIndex for its mark. The position is then set back to savedPos.
			if (marker == null) {
				int prevPos = savedPos;
				conversation.position = topIndex;
				conversation.scrollUp(60);
				marker = conversation.markerAt(conversation.position);
				conversation.position = prevPos;
			}
			currentNick = marker;
			if (marker != null) {
				if (marker.equals("<")) {
					g.setColor(leftMarkColor);
				} else if (marker.equals(">")) {
					g.setColor(rightMarkColor);
				}
			}
			int xOffset = 1;
			Font markFont;
			int markAdvance;
			// The selected line is drawn in bold. highlighted is not reset per line, so following
			// continuation lines keep nickColor until a non-selected line with its own mark clears
			// it.
			if (i == selectedIndex) {
				markFont = AppUi.boldSmallFont;
				markAdvance = boldMarkWidth;
				highlighted = true;
			} else {
				markFont = AppUi.smallFont;
				markAdvance = markWidth;
				g.setColor(textColor);
			}
			// When the selected line is itself a continuation, the top line is highlighted as
			// well.
			if (conversation.markerAt(selectedIndex) == null && i == topIndex && i != selectedIndex)
				highlighted = true;
			if (highlighted)
				g.setColor(nickColor);
			g.setFont(markFont);
			// The mark is drawn twice, once per column. Lines without a mark still advance both
			// columns so their text lines up: with a mark width of 6, text starts at 1 + 12 = 13.
			for (int col = 0; col < 2; col++) {
				if (hasNick == 1) {
					if (i != selectedIndex) {
						highlighted = false;
						g.setColor(textColor);
					}
					g.drawChar(marker.charAt(0), xOffset, y, Graphics.TOP | Graphics.LEFT);
				}
				xOffset += markAdvance;
			}
			g.setColor(textColor);
			Font msgFont = AppUi.smallFont;
			g.setFont(msgFont);
			String lineText = (String) lines.elementAt(i);
			char[] chars = lineText.toCharArray();
			int segmentStart = hasNick;
			// smiley codes of 4, 3 or 2 characters are drawn from the account's smiley sheet
			if (account.smilieImage.getHeight() != 1 && account.smilieImage.getWidth() != 1) {
				for (int j = hasNick; j < chars.length; j++) {
					// Only these characters can start a smiley code, and the longest match wins: 4
					// characters, then 3, then 2.
					if (chars[j] == ':' || chars[j] == '8' || chars[j] == '>' || chars[j] == ';'
							|| chars[j] == 'O' || chars[j] == '=' || chars[j] == '('
							|| chars[j] == '@' || chars[j] == 'B' || chars[j] == 'X'
							|| chars[j] == '~' || chars[j] == '3' || chars[j] == '%'
							|| chars[j] == '*' || chars[j] == 'L' || chars[j] == '<'
							|| chars[j] == '[' || chars[j] == '$' || chars[j] == '0'
							|| chars[j] == 'o' || chars[j] == 'b' || chars[j] == 'x') {
						int smileId;
						if (j + 3 < chars.length
								&& (smileId = account.indexOfSmilie(new String(chars, j, 4))) >= 0) {
							if (segmentStart != j) {
								g.drawSubstring(lineText, segmentStart, j - segmentStart, xOffset, y, Graphics.TOP | Graphics.LEFT);
								xOffset += msgFont.substringWidth(lineText, segmentStart, j - segmentStart);
							}
							// A sheet of 160 x 64 in 10 columns and 4 rows gives 16 x 16 frames,
							// and id 13 sits at 48, 16. The clip shows one frame less its inset
							// while the whole sheet is drawn shifted, and then the clip is reset
							// to the full screen.
							int fw = account.smilieImage.getWidth() / account.smilieColumns;
							int fh = account.smilieImage.getHeight() / account.smilieRows;
							int fx = (smileId % account.smilieColumns) * fw;
							int fy = (smileId / account.smilieColumns) * fh;
							g.setClip(xOffset, y, fw - account.smilieInset, fh - account.smilieInset);
							g.drawImage(account.smilieImage, xOffset - fx - account.smilieInset, y - fy
									- account.smilieInset, Graphics.TOP | Graphics.LEFT);
							g.setClip(0, 0, screenWidth, screenHeight);
							xOffset += account.getSmilieFrameWidth();
							// Skips the rest of the code, and plain text resumes after it.
							j += 3;
							segmentStart = j + 1;
						} else if (j + 2 < chars.length
								&& (smileId = account.indexOfSmilie(new String(chars, j, 3))) >= 0) {
							if (segmentStart != j) {
								g.drawSubstring(lineText, segmentStart, j - segmentStart, xOffset, y, Graphics.TOP | Graphics.LEFT);
								xOffset += msgFont.substringWidth(lineText, segmentStart, j - segmentStart);
							}
							int fw = account.smilieImage.getWidth() / account.smilieColumns;
							int fh = account.smilieImage.getHeight() / account.smilieRows;
							int fx = (smileId % account.smilieColumns) * fw;
							int fy = (smileId / account.smilieColumns) * fh;
							g.setClip(xOffset, y, fw - account.smilieInset, fh - account.smilieInset);
							g.drawImage(account.smilieImage, xOffset - fx - account.smilieInset, y - fy
									- account.smilieInset, Graphics.TOP | Graphics.LEFT);
							g.setClip(0, 0, screenWidth, screenHeight);
							xOffset += account.getSmilieFrameWidth();
							j += 2;
							segmentStart = j + 1;
						} else if (j + 1 < chars.length
								&& (smileId = account.indexOfSmilie(new String(chars, j, 2))) >= 0) {
							if (segmentStart != j) {
								g.drawSubstring(lineText, segmentStart, j - segmentStart, xOffset, y, Graphics.TOP | Graphics.LEFT);
								xOffset += msgFont.substringWidth(lineText, segmentStart, j - segmentStart);
							}
							int fw = account.smilieImage.getWidth() / account.smilieColumns;
							int fh = account.smilieImage.getHeight() / account.smilieRows;
							int fx = (smileId % account.smilieColumns) * fw;
							int fy = (smileId / account.smilieColumns) * fh;
							g.setClip(xOffset, y, fw - account.smilieInset, fh - account.smilieInset);
							g.drawImage(account.smilieImage, xOffset - fx - account.smilieInset, y - fy
									- account.smilieInset, Graphics.TOP | Graphics.LEFT);
							g.setClip(0, 0, screenWidth, screenHeight);
							xOffset += account.getSmilieFrameWidth();
							// Two-character codes advance by the frame width less the inset,
							// unlike the longer codes.
							xOffset -= account.smilieInset;
							j += 1;
							segmentStart = j + 1;
						}
					}
				}
			}
			// Draws the text left after the last smiley, or the whole line when none matched.
			if (segmentStart != chars.length)
				g.drawSubstring(lineText, segmentStart, chars.length - segmentStart, xOffset, y,
						Graphics.TOP | Graphics.LEFT);
			y += rowHeight;
			// Stops once the next row would start below the top of the footer.
			if (y > screenHeight - footerHeight)
				break;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Moves up one page, and the highlight follows the conversation's new position.
	 */
	public final void onUp() {
		conversation.scrollUp(visibleRowCount);
		selectedIndex = conversation.position;
		updateScrollOffset();
	}

	/**
	 * Moves down one page of visibleRowCount, refreshing the row count first when the conversation
	 * is scrolled.
	 */
	public final void scrollToBottom() {
		if (conversation.scrolled)
			updateScrollOffset();
		conversation.scrollDown(visibleRowCount);
		selectedIndex = conversation.position;
	}

	public final void onDown() {
		scrollToBottom();
	}

	public final void onRight() {
		tabStrip.moveRight();
		openSelected();
	}

	public final void onLeft() {
		tabStrip.moveLeft();
		openSelected();
	}

	/**
	 * Sends writeCommand through IM only when the current displayable is not an LCDUI Screen and
	 * the message canvas is idle.
	 */
	public final void openSendMenuIfScreen() {
		if (!(AppController.getInstance().displayController.currentScreen instanceof Screen)
				&& !MessageCanvas.getInstance().busy) {
			IM.getInstance().commandAction(Commands.writeCommand, this);
		}
	}

	public final void onFire() {
		openSendMenuIfScreen();
	}

	public final void updateStatusBar() {
		statusBar.setRightInset(tabStrip.itemCount <= 1);
	}

	/**
	 * Switches to the selected tab's conversation. conversations.get must find the tab name, as it
	 * does for tabs built by rebuildTabs. It then resets the slide, asks for an avatar reload and
	 * focuses the conversation.
	 */
	private void openSelected() {
		ContactItem tab = tabStrip.getSelectedTab();
		String selName = tab.text;
		statusBar.setLastSender(conversationStore.getDisplayName(selName), account);
		conversation = conversations.get(selName);
		selectedIndex = conversation.position;
		conversations.current = conversation;
		refreshCommands();
		scrollDelay = 5000 / sleepInterval;
		statusBar.setRightInset(tabStrip.itemCount <= 1);
		scrollOffset = 0;
		updateScrollOffset();
		needsRepaint = true;
		needsRepaint = true;
		im.avatarDirty = true;
		ContactInfo contact = conversationStore.getContact(selName);
		if (contact != null)
			contact.markUpdated();
		conversation.focused = true;
	}

	/**
	 * The panel and its model are built once with the settings' colors and then reused. The header
	 * height places the panel at the bottom: with a screen of 320, a line of 20 and a footer of
	 * 30, that is 320 - 53 = 267. Each open starts with empty text.
	 */
	public final void openInput() {
		if (inputPanel == null) {
			inputPanel = new FormCanvas(im);
			inputModel = new TextInput(null, null, 2);
			inputModel.maxChars = 310;
			inputPanel.commandListener = im;
			inputPanel.setColorScheme(resourceTable.getIntAt(StringKeys.INPUT_BACKGROUND_COLOR, 16), resourceTable.getIntAt(
					StringKeys.INPUT_BORDER_COLOR, 16), resourceTable.getIntAt(StringKeys.INPUT_TEXT_COLOR, 16), resourceTable
					.getIntAt(StringKeys.INPUT_CURSOR_COLOR, 16), resourceTable.getIntAt(StringKeys.INPUT_SELECTION_COLOR, 16),
					resourceTable.getIntAt(StringKeys.INPUT_SELECTED_TEXT_COLOR, 16), resourceTable.getIntAt(StringKeys.INPUT_SHADOW_COLOR,
							16), resourceTable.getIntAt(StringKeys.INPUT_LABEL_COLOR, 16), resourceTable.getIntAt(
							StringKeys.INPUT_SCROLLBAR_COLOR, 16));
		}
		inputPanel.clearItems();
		inputPanel.setHeaderHeight(screenHeight - (inputPanel.lineHeight + footerHeight + 3));
		inputPanel.addItem(inputModel);
		inputModel.setText("");
		conversation.focused = true;
	}

	/**
	 * The next openInput builds a fresh panel and model.
	 */
	public final void closeInput() {
		inputModel = null;
		inputPanel = null;
	}

	public final void keyReleased(int keyCode) {
		// Measured from the first press of the sequence, so a held key counts its whole hold.
		pressDuration = System.currentTimeMillis() - pressStart;
		if (conversation.active) {
			// Holding '#' more than 3 s while composing triggers the clear command.
			if (keyCode == KEY_POUND && pressDuration > 3000L) {
				quitRequested = true;
				im.commandAction(AppUi.clearCommand, this);
			}
		}
		// The next press starts a new timing.
		firstPress = true;
	}

	public final void keyPressed(int keyCode) {
		if (IM.shuttingDown) {
			// A key press while IM is shutting down resumes polling.
			IM.getInstance().resumePolling();
		}
		if (popupShown) {
			handleKey(keyCode);
			return;
		} else if (keyCode == -11) {
			if (AppUi.backCommand != null && !MessageCanvas.getInstance().busy)
				commandListener.commandAction(AppUi.backCommand, this);
			return;
		}
		if (firstPress) {
			pressStart = System.currentTimeMillis();
			firstPress = false;
		}
		pressDuration = 0L;
		int ga = 0;
		// getGameAction can throw for unmapped codes, which leaves the action 0.
		try { ga = getGameAction(keyCode); } catch (Exception e) {}
		if (!conversation.active) {
			// '*' shows the tab strip again and restarts the slide-away countdown.
			if (keyCode == KEY_STAR) {
				scrollDelay = 5000 / sleepInterval;
				statusBar.setRightInset(tabStrip.itemCount <= 1);
				scrollOffset = 0;
				updateScrollOffset();
				needsRepaint = true;
				return;
			} else {
				quitRequested = true;
				// Keys other than digits go to handleKey for navigation and soft keys.
				if (!BaseCanvas.isDigit(keyCode)) {
					handleKey(keyCode);
					return;
				}
				if (!quitRequested) {
					openInput();
					inputPanel.selectedIndex = 0;
					buildCompactCommands();
				} else {
					// writeCommand opens the input with the kept draft; the key itself goes to the
					// input below, so its character is not put into the draft as well
					openSendMenuIfScreen();
				}
			}
		}
		if (conversation.active) {
			switch (ga) {
			// Unless UP came from key '2', it leaves the input and keeps the typed text as the
			// draft.
			case UP:
				if (keyCode != KEY_NUM2) {
					selectedIndex = conversation.position;
					conversation.active = false;
					inputPanel.selectedIndex = -1;
					conversation.draft = inputModel.text;
					refreshCommands();
					return;
				}
				break;
			// FIRE opens the send menu unless it came from key '5'.
			case FIRE:
				if (keyCode != KEY_NUM5) {
					openSendMenuIfScreen();
				}
				break;
			default:
				break;
			}
			// Soft keys keep their command role, and every other key edits the input.
			if (BaseCanvas.isLeftSoftKey(keyCode) || BaseCanvas.isRightSoftKey(keyCode))
				handleKey(keyCode);
			else
				inputPanel.keyPressed(keyCode);
		}
		// The soft keys follow the draft: an empty draft shows back, and the first typed character
		// swaps in writeCommand.
		if (conversation.active) {
			if (inputModel.text.length() <= 0) {
				removeCommand(Commands.writeCommand);
				addCommand(AppUi.backCommand);
				return;
			}
			if (inputModel.text.length() == 1) {
				removeCommand(AppUi.backCommand);
				setCommand(Commands.writeCommand, (byte) 1);
			}
		}
	}
}
