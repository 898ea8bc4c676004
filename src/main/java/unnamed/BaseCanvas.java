/*
 * Base for full-screen screens that draw their own header, background, soft-key footer and scroll
 * arrows, and turn key presses into commands. Key events pass from keyPressed or keyRepeated into
 * handleKey. handleKey tries soft keys, game keys and back keys in an order set by modal and busy,
 * then either drives an open CommandMenu popup or calls the overridable onUp/onDown/onFire hooks
 * and commandListener. paint draws the subclass's drawContent, through a static offscreen buffer
 * when double buffering is on, and then overlays the popup. Screen size, soft-key geometry, fonts
 * and scroll icons are static, so every screen shares them; the constructor, sizeChanged and
 * layoutScreen recompute them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseCanvas extends Canvas implements Runnable
{
    /**
     * While set, handleKey tries soft keys before game keys on non-modal screens, and after game
     * and back keys skips soft keys entirely.
     */
    public static boolean busy;
    public static boolean locked;
    public static String noMatchesText = "No matches found";
    public static final int[] leftSoftKeys;
    public static final int[] rightSoftKeys;
    public static final int[] keyCodes;
    public static final int[] backKeys;
    /**
     * Milliseconds run sleeps between repaints; 2500 by default.
     */
    public int repaintDelay;
    /**
     * A modal screen skips game and back keys in handleKey, shows only a Cancel key when
     * backAllowed, and keeps the run repaint loop going.
     */
    public boolean modal;
    /**
     * sizeChanged is forwarded up this chain of parent screens.
     */
    public BaseCanvas parentScreen;
    public CommandMenu popup;
    /**
     * While true, arrows, fire, star and 1..9 go to popup instead of this screen, and paint draws
     * straight to the device and then overlays the popup.
     */
    public boolean popupShown;
    public Image backgroundImage;
    public Image headerImage;
    public String headerText;
    public Image footerImage;
    /**
     * one buffer shared by every screen; created by setDoubleBuffered or sizeChanged and only ever
     * replaced by a larger one; offscreenGraphics is dropped with it and taken again by paint
     */
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static Image tileImage;
    public static boolean doubleBuffered;
    public CommandListener commandListener;
    public Command selectCommand;
    public Command homeCommand;
    public Command leftCommand;
    public Command rightCommand;
    /**
     * Width follows each new size, but screenHeight only ever grows, so the buffer and footer
     * geometry use the tallest height seen.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static Font defaultFont;
    public static int defaultFontHeight;
    public static int smallFontHeight;
    public static Font textFont;
    public int selectedIndex;
    public int headerHeight;
    public int footerHeight;
    public int scrollBgColor;
    public int footerBgColor;
    public int borderColor;
    public int highlightColor;
    public int footerBorderColor;
    public static int leftButtonX;
    public static int rightButtonX;
    public static int buttonTop;
    public static int leftLabelX;
    public static int rightLabelX;
    public static int labelY;
    public static int buttonHeight;
    public static int buttonWidth;
    /**
     * On a modal screen this draws the Cancel soft key and makes the right key send
     * AppUi.saveCommand instead of rightCommand.
     */
    public boolean backAllowed;
    public int labelColor;
    public Display display;
    public int headerBgColor;
    public int headerTextColor;
    public int scrollTop;
    public int scrollHeight;
    public int scrollX;
    public int scrollWidth;
    /**
     * Pixels the footer and soft keys are pushed down while sliding; drawSoftKeys steps it by 4
     * per paint.
     */
    public int slideOffset;
    /**
     * 0 idle, 1 slide the footer down, 2 slide it back up; drawSoftKeys advances it, and handleKey
     * sets 2 on a key press while animating.
     */
    public int slideState;
    public int scratchX;
    public int scratchY;
    /**
     * Screen height minus header and footer, recomputed on each drawScrollIndicators call.
     */
    private int visibleHeight;
    public static Image scrollDownIcon;
    public static Image scrollUpIcon;
    public static Image scrollLeftIcon;
    public static Image scrollRightIcon;
    private static int centerX;
    /**
     * The y where up and down scroll arrows meet: up icon ends just above it, down icon starts
     * just below.
     */
    private static int scrollIconY;
    /**
     * When set, the next left command relays out the popup once before using it; sizeChanged sets
     * it again.
     */
    public boolean needsLayout;
    public boolean animating;
    public Vector itemList;
    public static boolean altLayout;
    public static boolean legacyLayout;
    public boolean hasPendingAction;
    public boolean stopped;
    public MessageCanvas messageBox;
    public boolean visible;
    public boolean dirty;
    public boolean digitInputMode;
    /**
     * Letters for keys 0..9 in cycling order, indexed by keyCode - KEY_NUM0 in nextKeypadChar.
     */
    private static final String[] keypadLetters;
    public static int inputMode;
    /**
     * Set at class load and again by every handleKey call through touchActivity.
     */
    private static long lastActivityTime;
    
    /**
     * Replaces the platform listener registration with nothing; commands reach commandListener,
     * which only setHomeCommand and setSelectCommand assign.
     */
    public void setCommandListener(final CommandListener commandListener) {
    }
    
    /**
     * Held soft keys are not repeated, so a command fires once per press; any other held key
     * repeats as a fresh press.
     */
    public void keyRepeated(final int n) {
        if (!isLeftSoftKey(n) && !isRightSoftKey(n)) {
            this.keyPressed(n);
        }
    }
    
    public static long getLastActivityTime() {
        return BaseCanvas.lastActivityTime;
    }
    
    public static void touchActivity() {
        BaseCanvas.lastActivityTime = System.currentTimeMillis();
    }
    
    public void keyPressed(final int n) {
        this.handleKey(n);
    }
    
    public final boolean handleSoftKey(final int n) {
        // -11 always returns true: it steps back out of an open sub-menu, closes the popup, or
        // sends AppUi.backCommand when the message box is idle; messageBox must be set for the
        // last case.
        if (n == -11) {
            if (this.popupShown) {
                if (this.popup.subMenuOpen) {
                    this.setPopupVisible(true);
                    this.popup.onLeft();
                }
                else {
                    this.setPopupVisible(false);
                    this.popup.reset();
                }
            }
            else if (AppUi.backCommand != null && !this.messageBox.busy) {
                this.commandListener.commandAction(AppUi.backCommand, this);
            }
            return true;
        }
        // The left key acts only with a left command on a non-modal screen; the right key is
        // always taken, even with no right command, and then only repaints.
        if (this.leftCommand != null && isLeftSoftKey(n) && !this.modal) {
            this.invokeLeftCommand();
            return true;
        }
        if (isRightSoftKey(n)) {
            this.invokeRightCommand();
            return true;
        }
        return false;
    }
    
    public final boolean handleGameKey(final int n) {
        if (n == Canvas.KEY_STAR) {
            if (this.popupShown) {
                this.popupShown = false;
                if (this.popup != null) {
                    this.popup.reset();
                }
                this.repaintScreen();
            }
            else {
                this.onStar();
            }
            return true;
        }
        if (n == Canvas.KEY_POUND) {
            this.onPound();
            return true;
        }
        // With the popup open, 1..9 pick popup entries directly instead of being mapped to game
        // actions.
        if (n >= Canvas.KEY_NUM1 && n <= Canvas.KEY_NUM9 && this.popupShown) {
            this.dismissPopupOnKey(keyToDigit(n), n);
            return true;
        }
        // getGameAction throws on key codes the device does not know, which lands in the catch and
        // reports the key as unhandled.
        try {
            final int gameAction = this.getGameAction(n);
            // In digit input mode digits skip the game-action mapping; returning false lets
            // handleKey still try back and soft keys.
            if (isDigit(n) && this.digitInputMode) {
                this.onDigitKey(n);
                return false;
            }
            switch (gameAction) {
                case Canvas.UP: {
                    if (this.popupShown) {
                        this.popup.onUp();
                    }
                    else {
                        this.onUp();
                    }
                    this.repaintScreen();
                    return true;
                }
                case Canvas.DOWN: {
                    if (this.popupShown) {
                        this.popup.onDown();
                    }
                    else {
                        this.onDown();
                    }
                    this.repaintScreen();
                    return true;
                }
                case Canvas.LEFT: {
                    if (this.popupShown) {
                        this.popup.onLeft();
                    }
                    else {
                        this.onLeft();
                    }
                    this.repaintScreen();
                    return true;
                }
                case Canvas.RIGHT: {
                    if (this.popupShown) {
                        this.popup.onRight();
                    }
                    else {
                        this.onRight();
                    }
                    this.repaintScreen();
                    return true;
                }
                // Fire with the popup open closes it only when selectItem reports a completed
                // choice; either way the key counts as handled.
                case Canvas.FIRE: {
                    if (this.popupShown) {
                        if (this.popup.selectItem()) {
                            this.popupShown = false;
                            this.popup.reset();
                        }
                        this.repaintScreen();
                        break;
                    }
                    this.onFire();
                    break;
                }
                default: {
                    return false;
                }
            }
        }
        catch (Exception ex) {
            return false;
        }
        return true;
    }
    
    private boolean handleBackKey(final int n) {
        if (isBackKey(n)) {
            this.onBack();
            return true;
        }
        // -50 is swallowed as handled without calling onBack.
        return n == -50;
    }
    
    public void onBack() {
    }
    
    /**
     * Order matters: on a busy non-modal screen soft keys win over game keys; otherwise game keys,
     * then back keys, and soft keys only last and only when not busy. A modal screen reaches only
     * that final soft-key step.
     */
    public void handleKey(final int n) {
        touchActivity();
        // A key press during an idle animation starts sliding the footer back to offset 0.
        if (this.animating && this.slideState == 0) {
            this.slideState = 2;
        }
        if (!this.modal) {
            if (isBusy() && this.handleSoftKey(n)) {
                return;
            }
            if (this.handleGameKey(n)) {
                return;
            }
            if (this.handleBackKey(n)) {
                return;
            }
        }
        if (!isBusy()) {
            this.handleSoftKey(n);
        }
    }
    
    /**
     * digit is 1..9 and keyCode the raw key code; 0 never closes the popup, and it closes only
     * when handleKeyPress accepts the key, but the screen repaints either way
     */
    public final void dismissPopupOnKey(final int digit, final int keyCode) {
        if (this.popupShown && digit != 0 && this.popup.handleKeyPress(keyCode)) {
            this.popupShown = false;
            this.popup.reset();
        }
        this.repaintScreen();
    }
    
    /**
     * "RED" and "GREY" select their palettes; every other value, including "BLUE", null or unknown
     * names, gets the default palette, which the constructor applies.
     */
    public final void setTheme(final String s) {
        if (GraphicsUtils.equalsIgnoreCase("RED", s)) {
            this.borderColor = 14400693;
            this.highlightColor = 9315854;
            this.footerBgColor = 14562312;
            this.footerBorderColor = 0;
        }
        else if (!GraphicsUtils.equalsIgnoreCase("BLUE", s) && GraphicsUtils.equalsIgnoreCase("GREY", s)) {
            this.borderColor = (this.highlightColor = (this.footerBgColor = 13487565));
            this.footerBorderColor = 13487565;
        }
        else {
            this.borderColor = 10666203;
            this.highlightColor = 673145;
            this.footerBgColor = 3109806;
            this.footerBorderColor = 0;
        }
    }
    
    public final void setColors(final int borderColor, final int highlightColor, final int footerBgColor, final int footerBorderColor) {
        this.borderColor = borderColor;
        this.highlightColor = highlightColor;
        this.footerBgColor = footerBgColor;
        this.footerBorderColor = footerBorderColor;
    }
    
    public void onDown() {
    }
    
    public void onUp() {
    }
    
    public void onRight() {
    }
    
    public void onLeft() {
    }
    
    public void onDigitKey(final int n) {
    }
    
    public void onStar() {
    }
    
    public void onPound() {
    }
    
    /**
     * When the select command is also the left command, fire goes through invokeLeftCommand so an
     * attached popup opens or selects instead of the command being sent directly.
     */
    public void onFire() {
        if (this.leftCommand != null && this.selectCommand == this.leftCommand && !this.modal) {
            this.invokeLeftCommand();
        }
        else if (this.selectCommand != null) {
            this.commandListener.commandAction(this.selectCommand, this);
        }
    }
    
    private void invokeLeftCommand() {
        if (this.popup != null) {
            // The popup layout is refreshed at most once per needsLayout, and the flag is cleared
            // so later presses skip it.
            if (this.needsLayout) {
                this.popup.relayout();
                this.popup.layoutScreen();
                this.needsLayout = false;
            }
            if (this.popupShown) {
                // Stopping the popup and dropping scrollThread only happens once selectItem
                // finishes a choice; otherwise the popup stays open for the next step.
                if (this.popup.selectItem()) {
                    this.popupShown = false;
                    this.popup.stopped = true;
                    this.popup.scrollThread = null;
                    this.popup.reset();
                }
            }
            else {
                // a popup that was shown before first gets updateCommand, then the left command,
                // which an empty popup otherwise sends alone
                if (this.popup.wasShown) {
                    this.commandListener.commandAction(AppUi.updateCommand, this);
                    this.commandListener.commandAction(this.leftCommand, this);
                }
                // A popup with entries opens on top of this screen; with wasShown and entries,
                // both commands are sent and the popup still opens.
                if (this.popup.commandCount > 0) {
                    this.popupShown = true;
                    this.popup.parent = this;
                }
                else if (!this.popup.wasShown) {
                    this.commandListener.commandAction(this.leftCommand, this);
                }
            }
        }
        else {
            this.commandListener.commandAction(this.leftCommand, this);
        }
        this.repaintScreen();
    }
    
    public final void invokeRightCommand() {
        // The right key always closes an open popup first, so rightCommand runs only when no popup
        // is shown.
        if (this.popupShown) {
            this.popupShown = false;
            this.popup.stopped = true;
            this.popup.scrollThread = null;
            this.popup.reset();
        }
        else if (this.rightCommand != null) {
            if (this.modal && this.backAllowed) {
                this.commandListener.commandAction(AppUi.saveCommand, this);
            }
            else {
                this.commandListener.commandAction(this.rightCommand, this);
            }
        }
        this.repaintScreen();
    }
    
    public static void setDoubleBuffered(final boolean doubleBuffered) {
        // Assigns the flag and branches on it. Enabling makes the buffer and an 8x8 tile once, at
        // the current screen size, so a screen must already have set screenWidth and screenHeight;
        // disabling drops buffer, tile and graphics.
        if (BaseCanvas.doubleBuffered = doubleBuffered) {
            if (BaseCanvas.offscreenImage != null) {
                return;
            }
            BaseCanvas.offscreenImage = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            BaseCanvas.tileImage = GraphicsUtils.createBlankImage(8, 8);
        }
        else {
            BaseCanvas.tileImage = (BaseCanvas.offscreenImage = null);
            BaseCanvas.offscreenGraphics = null;
        }
    }
    
    /**
     * the popup is painted last, straight onto the device graphics, so it
     * sits on top of the copied buffer
     */
    public void paint(Graphics graphics) {
        if (BaseCanvas.doubleBuffered) {
            final Graphics graphics2 = graphics;
            // draw into the shared offscreen buffer unless the popup is on top
            if (BaseCanvas.offscreenImage != null && !this.popupShown) {
                if (BaseCanvas.offscreenGraphics == null) {
                    BaseCanvas.offscreenGraphics = BaseCanvas.offscreenImage.getGraphics();
                }
                graphics = BaseCanvas.offscreenGraphics;
            }
            this.drawContent(graphics);
            // Only when the buffer was used is it copied to the device, at the origin.
            if (graphics != graphics2) {
                graphics2.drawImage(BaseCanvas.offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics = graphics2;
            }
        }
        else {
            this.drawContent(graphics);
        }
        if (this.popupShown) {
            this.popup.drawContent(graphics);
        }
    }
    
    public void drawContent(final Graphics graphics) {
    }
    
    public final void drawSoftKeys(final Graphics graphics) {
        if (!this.modal) {
            // With altLayout the footer band is filled only when at least one soft key exists.
            if (BaseCanvas.altLayout && (this.leftCommand != null || this.rightCommand != null)) {
                this.drawFooterBackground(graphics);
            }
            if (this.footerImage != null && (this.leftCommand != null || this.rightCommand != null)) {
                // the image's bottom edge sits on the screen's bottom
                // edge
                graphics.drawImage(this.footerImage, 0, BaseCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (this.leftCommand != null) {
                this.drawSoftKey(graphics, BaseCanvas.leftButtonX, BaseCanvas.leftLabelX, this.leftCommand.getLabel());
            }
            if (this.rightCommand != null) {
                this.drawSoftKey(graphics, BaseCanvas.rightButtonX, BaseCanvas.rightLabelX, this.rightCommand.getLabel());
            }
        }
        else if (this.backAllowed) {
            if (BaseCanvas.altLayout) {
                this.drawFooterBackground(graphics);
            }
            this.drawSoftKey(graphics, BaseCanvas.rightButtonX, BaseCanvas.rightLabelX, "Cancel");
        }
        // Each animation frame asks for another repaint, so painting drives the slide. With
        // buttonHeight 14, state 1 steps 0, 4, 8, 12, 16 and then goes idle at 16; state 2 steps
        // 16, 12, 8, 4, 0 and then goes idle.
        if (this.animating) {
            if (this.slideState == 1) {
                if (this.slideOffset < BaseCanvas.buttonHeight) {
                    this.slideOffset += 4;
                }
                else {
                    this.slideState = 0;
                }
                this.repaint();
                return;
            }
            if (this.slideState == 2) {
                if (this.slideOffset > 0) {
                    this.slideOffset -= 4;
                }
                else {
                    this.slideState = 0;
                }
                this.repaint();
                return;
            }
        }
    }
    
    public final void drawFooterBackground(final Graphics graphics) {
        graphics.setColor(this.footerBgColor);
        // The band spans the bottom footerHeight pixels, moved down by slideOffset; fill and
        // outline share the same rectangle.
        graphics.fillRect(0, BaseCanvas.screenHeight - this.footerHeight + this.slideOffset, BaseCanvas.screenWidth, this.footerHeight);
        graphics.setColor(this.footerBorderColor);
        graphics.drawRect(0, BaseCanvas.screenHeight - this.footerHeight + this.slideOffset, BaseCanvas.screenWidth, this.footerHeight);
    }
    
    /**
     * x is the button's left edge, labelX the label's center x; the framed button is drawn only with
     * neither altLayout nor a footer image
     */
    public final void drawSoftKey(final Graphics graphics, final int x, final int labelX, final String label) {
        if (AppUi.subScreenType == 1) {
            BaseCanvas.textFont = AppUi.boldSmallFont;
        }
        // The button is layered: footer fill, border-colored frame offset by one pixel, then two
        // highlight frames.
        if (!BaseCanvas.altLayout && this.footerImage == null) {
            graphics.setColor(this.footerBgColor);
            graphics.fillRect(x, BaseCanvas.buttonTop + this.slideOffset, BaseCanvas.buttonWidth, BaseCanvas.buttonHeight);
            graphics.setColor(this.borderColor);
            graphics.drawRect(x + 1, BaseCanvas.buttonTop + this.slideOffset + 1, BaseCanvas.buttonWidth - 1, BaseCanvas.buttonHeight - 1);
            graphics.setColor(this.highlightColor);
            graphics.drawRect(x, BaseCanvas.buttonTop + this.slideOffset, BaseCanvas.buttonWidth - 1, BaseCanvas.buttonHeight - 1);
            graphics.setColor(this.highlightColor);
            graphics.drawRect(x, BaseCanvas.buttonTop + this.slideOffset, BaseCanvas.buttonWidth, BaseCanvas.buttonHeight);
        }
        graphics.setColor(this.labelColor);
        graphics.setFont(BaseCanvas.textFont);
        // The label's bottom edge sits at labelY, shifted by the slide.
        int labelBottom = BaseCanvas.labelY + this.slideOffset;
        if (this.footerImage != null) {
            // With a footer image the label is centered in the footer: screenHeight 320,
            // footerHeight 30 and font height 14 give bottom 312, so the text spans 298..312
            // around 305.
            labelBottom = BaseCanvas.screenHeight - (this.footerHeight >> 1) + (BaseCanvas.textFont.getHeight() >> 1);
        }
        graphics.drawString(label, labelX, labelBottom, Graphics.BOTTOM | Graphics.HCENTER);
        if (AppUi.subScreenType == 1) {
            graphics.setFont(BaseCanvas.defaultFont);
        }
    }
    
    public final void setHeaderColors(final int headerBgColor, final int headerTextColor) {
        this.headerBgColor = headerBgColor;
        this.headerTextColor = headerTextColor;
    }
    
    /**
     * the background is filled once, by the image branch or else the
     * text branch
     */
    public final void drawHeader(final Graphics graphics) {
        if (this.headerImage != null) {
            graphics.setColor(this.headerBgColor);
            graphics.fillRect(0, 0, BaseCanvas.screenWidth, this.headerHeight);
            graphics.drawImage(this.headerImage, BaseCanvas.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        }
        if (!GraphicsUtils.isEmpty(this.headerText)) {
            if (this.headerImage == null) {
                graphics.setColor(this.headerBgColor);
                graphics.fillRect(0, 0, BaseCanvas.screenWidth, this.headerHeight);
            }
            graphics.setFont(AppUi.boldSmallFont);
            graphics.setColor(this.headerTextColor);
            // Centers the bold small text vertically; with setHeader's height of smallFontHeight +
            // 4 this gives y = 2.
            final int n = (this.headerHeight - BaseCanvas.smallFontHeight) / 2;
            graphics.drawString(this.headerText, BaseCanvas.screenWidth / 2, n, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    public final void drawBackground(final Graphics graphics, final int color) {
        if (this.backgroundImage != null) {
            graphics.drawImage(this.backgroundImage, BaseCanvas.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        }
        else {
            graphics.setColor(color);
            // Fills from below the header with a height of screenHeight + 20, which runs past the
            // bottom edge whatever the header height is.
            graphics.fillRect(0, this.headerHeight, BaseCanvas.screenWidth, BaseCanvas.screenHeight + 20);
        }
    }
    
    public static void drawTiledBackground(final Graphics graphics) {
        // The shared offscreen buffer is drawn first, then the tile is repeated on top of it.
        if (BaseCanvas.offscreenImage != null) {
            graphics.drawImage(BaseCanvas.offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (BaseCanvas.tileImage != null) {
            final int width = BaseCanvas.tileImage.getWidth();
            final int height = BaseCanvas.tileImage.getHeight();
            // Counts round down and the loops run to <=, so a partial last row and column are
            // still covered: width 244 with 8-pixel tiles gives 31 columns, the last at x 240.
            final int n = BaseCanvas.screenWidth / width;
            final int n2 = BaseCanvas.screenHeight / height;
            for (int i = 0; i <= n; ++i) {
                for (int j = 0; j <= n2; ++j) {
                    graphics.drawImage(BaseCanvas.tileImage, i * width, j * height, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
    
    public final void drawScrollIndicators(final Graphics graphics) {
        this.visibleHeight = BaseCanvas.screenHeight - this.headerHeight - this.footerHeight;
        // Vertical arrows appear when the content is taller than the visible area or already
        // scrolled, and only when both icons are loaded.
        if ((this.scrollHeight > this.visibleHeight || this.scrollTop > 0) && BaseCanvas.scrollDownIcon != null && BaseCanvas.scrollUpIcon != null) {
            graphics.setColor(this.scrollBgColor);
            final int height = BaseCanvas.scrollDownIcon.getHeight();
            final int width = BaseCanvas.scrollDownIcon.getWidth();
            if (!BaseCanvas.altLayout && this.footerImage == null) {
                // The backing box spans both icons around scrollIconY, and only without altLayout
                // or a footer image.
                graphics.fillRect(BaseCanvas.centerX - width / 2 - 2, BaseCanvas.scrollIconY - height - 1, width + 2, height * 2 + 2);
            }
            if (this.scrollTop > 0) {
                graphics.drawImage(BaseCanvas.scrollUpIcon, BaseCanvas.centerX, BaseCanvas.scrollIconY - 1, Graphics.BOTTOM | Graphics.HCENTER);
            }
            // Down arrow only while content remains below: visibleHeight 200, scrollHeight 500 and
            // scrollTop 320 leave 180, so only the up arrow shows.
            if (this.scrollHeight - this.scrollTop > this.visibleHeight) {
                graphics.drawImage(BaseCanvas.scrollDownIcon, BaseCanvas.centerX, BaseCanvas.scrollIconY + 1, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (this.scrollWidth > BaseCanvas.screenWidth && BaseCanvas.scrollLeftIcon != null && BaseCanvas.scrollRightIcon != null) {
            // A negative scrollX means the content is shifted left, so there is more to the left.
            if (this.scrollX < 0) {
                graphics.drawImage(BaseCanvas.scrollLeftIcon, BaseCanvas.centerX - BaseCanvas.scrollLeftIcon.getWidth() - 1, BaseCanvas.scrollIconY, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (this.scrollX + this.scrollWidth > BaseCanvas.screenWidth) {
                graphics.drawImage(BaseCanvas.scrollRightIcon, BaseCanvas.centerX + BaseCanvas.scrollRightIcon.getWidth() + 1, BaseCanvas.scrollIconY, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }
    
    public static boolean isDigit(final int n) {
        boolean b = false;
        if (n >= Canvas.KEY_NUM0 && n <= Canvas.KEY_NUM9) {
            b = true;
        }
        return b;
    }
    
    public static boolean isTouchSupported() {
        return false;
    }
    
    public static boolean isDigit2To9(final int n) {
        boolean b = false;
        if (n >= Canvas.KEY_NUM2 && n <= Canvas.KEY_NUM9) {
            b = true;
        }
        return b;
    }
    
    public static boolean isDigitChar(final int n) {
        boolean b = false;
        if (n >= Canvas.KEY_NUM0 && n <= Canvas.KEY_NUM9) {
            b = true;
        }
        return b;
    }
    
    public static boolean isLeftSoftKey(final int n) {
        for (int i = 0; i < BaseCanvas.leftSoftKeys.length; ++i) {
            if (n == BaseCanvas.leftSoftKeys[i]) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean isRightSoftKey(final int n) {
        for (int i = 0; i < BaseCanvas.rightSoftKeys.length; ++i) {
            if (n == BaseCanvas.rightSoftKeys[i]) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean isBackKey(final int n) {
        for (int i = 0; i < BaseCanvas.backKeys.length; ++i) {
            if (n == BaseCanvas.backKeys[i]) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Unknown key codes make getGameAction throw, which is reported as not fire.
     */
    public final boolean isFireKey(final int n) {
        boolean b = false;
        try {
            if (this.getGameAction(n) == Canvas.FIRE) {
                b = true;
            }
        }
        catch (Exception ex) {}
        return b;
    }
    
    /**
     * repaints, waits repaintDelay ms and runs again on a new thread only while modal, so the
     * loop ends on the first run after modal clears; the wait holds no event thread (as a loop
     * requeued through display.callSerially would), so start it on a thread of its own too
     */
    public void run() {
        // Each pass repaints and then sleeps repaintDelay, even on the final pass after modal
        // clears.
        this.repaint();
        try {
            Thread.sleep(this.repaintDelay);
        }
        catch (InterruptedException ex) {}
        if (this.modal) {
            new Thread(this).start();
        }
    }
    
    /**
     * scrollDownIcon must be non-null and the screen size set; layoutScreen later recomputes
     * scrollIconY, placing it in the footer's middle when a footer image exists.
     */
    public static void setScrollIcons(final Image scrollDownIcon, final Image scrollUpIcon) {
        BaseCanvas.scrollDownIcon = scrollDownIcon;
        BaseCanvas.scrollUpIcon = scrollUpIcon;
        BaseCanvas.centerX = BaseCanvas.screenWidth / 2;
        BaseCanvas.scrollIconY = BaseCanvas.screenHeight - BaseCanvas.scrollDownIcon.getHeight() - 1;
    }
    
    /**
     * For the digit keys returns their digit, e.g. KEY_NUM7 gives 7, by offsetting from KEY_NUM0.
     */
    public static final int keyToDigit(final int n) {
        if (n < Canvas.KEY_NUM0 && n > Canvas.KEY_NUM9) {
            return 0;
        }
        return n - Canvas.KEY_NUM0;
    }
    
    // cycles to the character after c on the given digit key, wrapping to the first
    public static final char nextKeypadChar(final int n, final char c) {
        // n must be KEY_NUM0..KEY_NUM9; a character not on the key gives index -1, so the first
        // letter is returned.
        final String s = BaseCanvas.keypadLetters[n - Canvas.KEY_NUM0];
        int index = s.indexOf((int)c);
        // On "ABC2", 'C' gives '2', and '2' is last so it wraps to 'A'.
        if (index + 1 >= s.length()) {
            index = -1;
        }
        return s.charAt(index + 1);
    }
    
    static {
        BaseCanvas.busy = false;
        BaseCanvas.locked = false;
        // Raw key codes matched by isLeftSoftKey, isRightSoftKey and isBackKey.
        leftSoftKeys = new int[] { -6, -21, 21 };
        rightSoftKeys = new int[] { -7, -22, 22 };
        keyCodes = new int[] { -999 };
        backKeys = new int[] { -8, -204 };
        BaseCanvas.offscreenImage = null;
        BaseCanvas.offscreenGraphics = null;
        BaseCanvas.tileImage = null;
        BaseCanvas.doubleBuffered = false;
        BaseCanvas.screenWidth = 0;
        BaseCanvas.screenHeight = 0;
        // Font metrics are read from AppUi at class load, so AppUi's fonts must exist before any
        // BaseCanvas is touched.
        BaseCanvas.defaultFont = AppUi.smallFont;
        BaseCanvas.defaultFontHeight = BaseCanvas.defaultFont.getHeight();
        BaseCanvas.smallFontHeight = AppUi.boldSmallFont.getHeight();
        BaseCanvas.textFont = AppUi.smallFont;
        BaseCanvas.leftButtonX = 0;
        BaseCanvas.rightButtonX = 0;
        BaseCanvas.buttonTop = 0;
        BaseCanvas.leftLabelX = 0;
        BaseCanvas.rightLabelX = 0;
        BaseCanvas.labelY = 0;
        BaseCanvas.buttonHeight = 0;
        BaseCanvas.buttonWidth = 0;
        BaseCanvas.scrollDownIcon = null;
        BaseCanvas.scrollUpIcon = null;
        BaseCanvas.scrollLeftIcon = null;
        BaseCanvas.scrollRightIcon = null;
        BaseCanvas.centerX = 0;
        BaseCanvas.scrollIconY = 0;
        BaseCanvas.altLayout = false;
        BaseCanvas.legacyLayout = false;
        keypadLetters = new String[] { " 0", "1@._!#$%^&*-+=[]{}|\\:,?/'~<>();", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };
        BaseCanvas.inputMode = AppUi.defaultState;
    }
    
    public BaseCanvas() {
        this.repaintDelay = 2500;
        this.modal = false;
        this.parentScreen = null;
        this.popup = null;
        this.popupShown = false;
        this.backgroundImage = null;
        this.headerImage = null;
        this.headerText = null;
        this.footerImage = null;
        this.commandListener = null;
        this.selectCommand = new Command("SELECT", Command.OK, 1);
        this.homeCommand = new Command("HOME", Command.OK, 1);
        this.leftCommand = null;
        this.rightCommand = null;
        this.selectedIndex = 0;
        this.headerHeight = 0;
        this.footerHeight = 0;
        this.scrollBgColor = 16777215;
        this.footerBgColor = 0;
        this.borderColor = 0;
        this.highlightColor = 0;
        this.footerBorderColor = 0;
        this.backAllowed = true;
        this.labelColor = 16777215;
        this.display = null;
        this.headerBgColor = 0;
        this.headerTextColor = 16777215;
        this.scrollTop = 0;
        this.scrollHeight = 0;
        this.scrollX = 0;
        this.scrollWidth = 0;
        this.slideOffset = 0;
        this.slideState = 0;
        this.scratchX = 0;
        this.scratchY = 0;
        this.visibleHeight = 0;
        this.needsLayout = true;
        this.animating = false;
        this.itemList = null;
        this.hasPendingAction = false;
        this.visible = true;
        this.dirty = false;
        this.digitInputMode = false;
        // Full-screen mode is set before reading getWidth and getHeight, so the stored size is the
        // full-screen size.
        this.setFullScreenMode(true);
        BaseCanvas.screenWidth = this.getWidth();
        if (BaseCanvas.screenHeight < this.getHeight()) {
            BaseCanvas.screenHeight = this.getHeight();
        }
        AppUi.setScreenWidth(BaseCanvas.screenWidth);
        AppUi.setScreenHeight(BaseCanvas.screenHeight);
        if (AppController.settings != null) {
            // Soft-key label color comes from the "SKLC" setting, default 16, when settings are
            // loaded.
            this.labelColor = AppController.settings.getInt("SKLC", 16);
        }
        this.setTheme("BLUE");
        this.layoutScreen();
    }
    
    public void sizeChanged(final int n, final int n2) {
        BaseCanvas.screenWidth = n;
        if (BaseCanvas.screenHeight < n2) {
            BaseCanvas.screenHeight = n2;
        }
        if (BaseCanvas.doubleBuffered) {
            if (BaseCanvas.offscreenImage != null) {
                // The buffer is only replaced by a larger one; dropping offscreenGraphics makes
                // paint take graphics from the new image.
                if (BaseCanvas.offscreenImage.getHeight() < BaseCanvas.screenHeight || BaseCanvas.offscreenImage.getWidth() < BaseCanvas.screenWidth) {
                    BaseCanvas.offscreenImage = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                    BaseCanvas.offscreenGraphics = null;
                }
            }
            else {
                BaseCanvas.offscreenImage = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                BaseCanvas.tileImage = GraphicsUtils.createBlankImage(8, 8);
            }
        }
        this.layoutScreen();
        // Both layouts refresh: this screen now, the popup through relayout here and again on the
        // next left command.
        this.needsLayout = true;
        AppUi.setScreenWidth(BaseCanvas.screenWidth);
        AppUi.setScreenHeight(BaseCanvas.screenHeight);
        if (this.popup != null) {
            this.popup.relayout();
        }
        if (this.parentScreen != null) {
            // Resizes every screen up the parent chain with the same new size.
            this.parentScreen.sizeChanged(n, n2);
        }
        this.repaint();
    }
    
    /**
     * The first command added takes the left key, the second the right key; any further commands
     * are ignored until one is removed.
     */
    public void addCommand(final Command command) {
        if (this.leftCommand == null) {
            this.leftCommand = command;
        }
        else if (this.rightCommand == null) {
            this.rightCommand = command;
        }
    }
    
    // slot 0 is the left soft key, any other value the right one
    public final void setCommand(final Command command, final byte slot) {
        if (slot == 0) {
            this.leftCommand = command;
        }
        else {
            this.rightCommand = command;
        }
    }
    
    /**
     * Matches by identity, clearing the left slot first if the command sits in both.
     */
    public void removeCommand(final Command command) {
        if (this.leftCommand == command) {
            this.leftCommand = null;
        }
        else if (this.rightCommand == command) {
            this.rightCommand = null;
        }
    }
    
    public final void layoutScreen() {
        if (this.footerImage == null && AppController.settings != null) {
            // The footer image is loaded at most once per screen and then decides button height,
            // footer height and arrow placement.
            this.footerImage = AppController.settings.getImageOrLoad("/im_footer", false);
        }
        // With width 240: buttonWidth 102, rightButtonX 138, label centers 51 and 189.
        BaseCanvas.buttonWidth = BaseCanvas.screenWidth * 3 / 7;
        BaseCanvas.buttonHeight = ((this.footerImage == null) ? (AppUi.smallFont.getHeight() + 4) : this.footerImage.getHeight());
        BaseCanvas.rightButtonX = BaseCanvas.screenWidth - BaseCanvas.buttonWidth;
        BaseCanvas.buttonTop = BaseCanvas.screenHeight - BaseCanvas.buttonHeight;
        BaseCanvas.leftLabelX = BaseCanvas.buttonWidth / 2;
        BaseCanvas.rightLabelX = BaseCanvas.screenWidth - BaseCanvas.buttonWidth / 2;
        BaseCanvas.labelY = BaseCanvas.screenHeight - 2;
        this.footerHeight = ((this.footerImage != null) ? this.footerImage.getHeight() : BaseCanvas.buttonHeight);
        BaseCanvas.centerX = BaseCanvas.screenWidth / 2;
        if (BaseCanvas.scrollDownIcon != null) {
            BaseCanvas.scrollIconY = ((this.footerImage == null) ? (BaseCanvas.screenHeight - BaseCanvas.scrollDownIcon.getHeight() - 1) : (BaseCanvas.screenHeight - (this.footerHeight >> 1)));
        }
        // altLayout then narrows the labels to thirds, e.g. 80 pixels with centers 40 and 200, and
        // puts their bottom on the screen's bottom edge.
        if (BaseCanvas.altLayout) {
            BaseCanvas.buttonWidth = BaseCanvas.screenWidth / 3;
            BaseCanvas.buttonHeight = AppUi.smallFont.getHeight();
            BaseCanvas.labelY = BaseCanvas.screenHeight;
            BaseCanvas.leftLabelX = BaseCanvas.buttonWidth / 2;
            BaseCanvas.rightLabelX = BaseCanvas.screenWidth - BaseCanvas.buttonWidth / 2;
        }
    }
    
    public void repaintScreen() {
        this.repaint();
    }
    
    public final void setHomeCommand(final CommandListener commandListener, final Command homeCommand) {
        this.commandListener = commandListener;
        this.homeCommand = homeCommand;
    }
    
    /**
     * Only attaches the menu and its left command; the popup opens later through
     * invokeLeftCommand.
     */
    public final void showPopup(final CommandMenu popup, final Command leftCommand) {
        this.popup = popup;
        this.popup.parent = this;
        this.leftCommand = leftCommand;
    }
    
    public final void setSelectCommand(final CommandListener commandListener, final Command selectCommand) {
        this.commandListener = commandListener;
        this.selectCommand = selectCommand;
    }
    
    public void setHeaderHeight(final int headerHeight) {
        this.headerHeight = headerHeight;
    }
    
    public void setHeaderImage(final Image headerImage) {
        this.headerImage = headerImage;
        this.headerHeight = ((this.headerImage == null) ? 0 : this.headerImage.getHeight());
    }
    
    public final void setHeader(final Image headerImage, final String headerText) {
        this.headerImage = headerImage;
        this.headerText = headerText;
        // Header height is the image's height, or the small bold font height plus 4 for text
        // alone, or 0 when there is neither.
        this.headerHeight = ((this.headerImage != null) ? this.headerImage.getHeight() : (GraphicsUtils.isEmpty(headerText) ? 0 : (BaseCanvas.smallFontHeight + 4)));
    }
    
    public final void setPopupVisible(final boolean popupShown) {
        // With no popup attached the flag stays unchanged and nothing repaints.
        if (this.popup != null) {
            this.popupShown = popupShown;
            this.repaintScreen();
        }
    }
    
    public int getSelectedIndex() {
        return this.selectedIndex;
    }
    
    public final void clearCommands() {
        this.leftCommand = null;
        this.rightCommand = null;
    }
    
    public static void setInputMode(final int inputMode) {
        BaseCanvas.inputMode = inputMode;
    }
    
    public static void setLocked(final boolean locked) {
        BaseCanvas.locked = locked;
    }
    
    public static boolean isBusy() {
        return BaseCanvas.busy;
    }
    
    static {
        // Seeds the activity time at class load so getLastActivityTime is set before any key
        // press.
        BaseCanvas.lastActivityTime = System.currentTimeMillis();
    }
}
