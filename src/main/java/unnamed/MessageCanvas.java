/*
 * Shows one message at a time over the current screen: wrapped text in a rounded, scrollable box,
 * optionally headed by an icon line, and/or a centered image. Each show sets dialogType and a mode
 * that picks the soft commands, then refreshDisplay pushes the canvas or repaints it and arms a
 * 300 ms tick timer. When the time runs out the listener receives the OK command as if the user
 * pressed it, and reads dialogType to tell which prompt ended. The shared instance needs
 * screenManager and a command listener before its first show, and dismiss returns to the screen
 * underneath.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageCanvas extends BaseCanvas {
    private static MessageCanvas instance;

    public ScreenStack screenManager;

    /**
     * Set once a text show completes and cleared by reset; together with dialogType 1007 it makes
     * canShow refuse any new message.
     */
    public boolean busy;

    /**
     * When true, shows only repaint and dismiss leaves the display as it is.
     */
    public boolean shown;

    private Vector lines;

    private Thread timerThread;

    /**
     * Extra object a caller attaches through showTextWithData for its listener; cleared by the
     * other shows and by reset.
     */
    public Object payload;

    private Image image;

    private Command okCommand;

    private Command yesCommand;

    private Command noCommand;

    /**
     * Id of the open prompt, such as 1007, 1012 or 1013 handled by AppController.handleCommand; 0
     * after reset.
     */
    public int dialogType;

    private long durationMs;

    /**
     * Counts 300 ms ticks in run; the message times out when elapsedTicks reaches targetTicks.
     */
    private long elapsedTicks;

    private long targetTicks;

    private int textWidth;

    private int textY;

    private int boxX;

    private int boxY;

    private int boxWidth;

    private int boxHeight;

    private Font font;

    /**
     * Static defaults until setColors replaces them for every message.
     */
    private static int bgColor = 5607357;

    private static int imageFillColor = 875681;

    private static int boxColor = 16763955;

    private static int borderColor = 13408512;

    private static int textColor = 0;

    /**
     * 0 shows OK, 1 shows yes and no, 3 shows no commands and ignores the back key; 2 leaves the
     * commands as they are and makes paint draw the image area.
     */
    private int mode;

    public boolean scrollable;

    private int scrollOffset;

    private int lineHeight;

    private int visibleLines;

    public boolean dismissable;

    private int lineCount;

    /**
     * When true, paint draws nothing, and no commands, scrolling or blank scroll line are added.
     */
    private boolean noInput;

    /**
     * When true the image is drawn without the full-screen fill behind it.
     */
    private boolean noFill;

    public boolean closed;

    private Image icon;

    private String iconText;

    /**
     * The box spans the screen less 3 px on each side and text wraps 20 px narrower: a 240 px
     * screen gives boxWidth 234 and textWidth 214.
     */
    private void init() {
        busy = false;
        messageBox = this;
        shown = false;
        okCommand = AppUi.okCommand;
        yesCommand = AppUi.yesCommand;
        noCommand = AppUi.noCommand;
        dialogType = 0;
        durationMs = 0;
        elapsedTicks = 0;
        targetTicks = 0;
        textWidth = 0;
        textY = 0;
        boxX = 0;
        boxY = 0;
        boxWidth = 0;
        boxHeight = 0;
        font = AppUi.boldSmallFont;
        mode = 0;
        scrollable = false;
        scrollOffset = 0;
        lineHeight = 0;
        visibleLines = 0;
        lineCount = 0;
        noInput = false;
        noFill = false;
        closed = false;
        boxWidth = BaseCanvas.screenWidth - 6;
        boxX = 3;
        textWidth = (boxWidth - 20);
    }

    public MessageCanvas() {
        init();
    }

    public static MessageCanvas getInstance() {
        if (instance == null) {
            instance = new MessageCanvas();
        }
        return instance;
    }

    /**
     * Image only, with no text and mode 3, so no soft commands appear.
     */
    public final void showImage(Image img, long durationMs, int processId) {
        if (!canShow()) {
            return;
        }
        showImageWithText(img, null, durationMs, processId, 3);
    }

    /**
     * Unlike the text shows this skips reset, so a running timer keeps its thread and only has its
     * ticks restarted.
     */
    public final void showImageWithText(Image img, String text, long durationMs, int processId, int mode) {
        if (!canShow()) {
            return;
        }
        image = img;
        this.mode = mode;
        payload = null;
        setMessage(text, durationMs, processId, this.mode);
        refreshDisplay();
    }

    public final void showText(String text, long durationMs, int processId) {
        if (!canShow()) {
            return;
        }
        showTextWithMode(text, durationMs, processId, 0);
    }

    /**
     * reset runs first and drops the previous timer and header, so the new message gets a fresh
     * timer; busy is set only after display, so this show itself still passes canShow.
     */
    public final void showTextWithMode(String text, long durationMs, int processId, int mode) {
        if (!canShow()) {
            return;
        }
        reset();
        image = null;
        payload = null;
        setMessage(text, durationMs, processId, mode);
        refreshDisplay();
        busy = true;
    }

    public final void showTextWithData(String text, long durationMs, int processId, int mode, Object data) {
        if (!canShow()) {
            return;
        }
        showTextWithMode(text, durationMs, processId, mode);
        // Set after showTextWithMode, which clears payload.
        payload = data;
    }

    /**
     * icon and iconText head the text inside the box, while footerIcon and footerIconText go to
     * the canvas header.
     */
    public final void showTextWithIcon(String text, long durationMs, int processId, int mode, Image icon, String iconText, Image footerIcon, String footerIconText) {
        if (!canShow()) {
            return;
        }
        reset();
        image = null;
        payload = null;
        this.icon = icon;
        this.iconText = iconText;
        setHeader(footerIcon, footerIconText);
        setMessage(text, durationMs, processId, mode);
        refreshDisplay();
        busy = true;
    }

    private boolean canShow() {
        // an open update prompt (1007) cannot be replaced
        if (busy == false || !(dialogType == 1007)) {
            return true;
        }
        return false;
    }

    private void refreshDisplay() {
        super.dirty = true;
        if (!shown) {
            if (!busy) {
                screenManager.show(this);
            } else {
                repaint();
            }
        } else {
            repaint();
        }
        // Converts the duration to whole ticks: 4000 ms gives 13 ticks, about 3.9 s;
        // Integer.MAX_VALUE gives about 7.2 million ticks, roughly 24.8 days.
        targetTicks = durationMs / 300L;
        elapsedTicks = 0;
        // Only one timer thread runs at a time; a new message just resets elapsedTicks and
        // targetTicks, which the running loop picks up. reset() clears timerThread, so the next
        // show starts a new thread; an older one still sleeping ends at its next tick unheard.
        if (timerThread == null) {
            this.repaint();
            timerThread = new Thread(this);
            timerThread.start();
        }
    }

    public final void run() {
        try {
            while (elapsedTicks < targetTicks && timerThread == Thread.currentThread()) {
                Thread.sleep(300L);
                elapsedTicks++;
            }
        } catch (Exception e) {
        }
        // When the time runs out the canvas acts as if OK was pressed, so the listener handles
        // both a timeout and a user confirm the same way; the timer of a text since replaced or
        // dismissed sends nothing.
        if (timerThread == Thread.currentThread()) {
            super.commandListener.commandAction(AppUi.okCommand, this);
        }
    }

    public static void setColors(int bg, int imgFill, int box, int border, int text) {
        bgColor = bg;
        imageFillColor = imgFill;
        boxColor = box;
        borderColor = border;
        textColor = text;
    }

    public final void setCommands(Command yesCmd, Command noCmd) {
        this.yesCommand = yesCmd;
        this.noCommand = noCmd;
    }

    /**
     * Soft keys are tried first while BaseCanvas reports busy, otherwise last, after back and
     * scroll handling.
     */
    public final void handleKey(int key) {
        if (closed) {
            return;
        }
        if (BaseCanvas.isBusy() && handleSoftKey(key)) {
            return;
        }
        if (isBackKey(key)) {
            // A dismissable yes/no prompt swallows the back key, mode 3 ignores it, and any other
            // mode closes on it.
            if (mode == 1 && dismissable) {
                return;
            }
            if (mode != 3) {
                dismiss();
            }
        }
        int action = getGameAction(key);
        // Scrolling applies only to a text message without an image.
        if (!noInput && image == null) {
            switch (action) {
                case UP:
                    scrollUp();
                    repaintScreen();
                    return;
                case DOWN:
                    scrollDown();
                    repaintScreen();
                    return;
            }
        }
        if (!BaseCanvas.isBusy() && handleSoftKey(key)) {
            return;
        }
    }

    /**
     * Clearing timerThread makes a running run loop quit at its next tick without sending OK;
     * System.gc then asks the VM to reclaim the dropped lines and image.
     */
    public final void reset() {
        image = null;
        timerThread = null;
        busy = false;
        payload = null;
        lines = null;
        dialogType = 0;
        elapsedTicks = 0;
        targetTicks = 0;
        setHeader(null, null);
        icon = null;
        iconText = null;
        System.gc();
    }

    /**
     * Commands are removed and the underlying screen restored only when shown is false.
     */
    public final void dismiss() {
        reset();
        if (!shown) {
            removeCommand(okCommand);
            removeCommand(yesCommand);
            removeCommand(noCommand);
            screenManager.showCurrent();
        }
    }

    public final void resetCommands() {
        okCommand = AppUi.okCommand;
        yesCommand = AppUi.yesCommand;
        noCommand = AppUi.noCommand;
    }

    public final void paint(Graphics g) {
        if (BaseCanvas.locked) {
            return;
        }
        try {
            if (!noInput) {
                // With double buffering the tiled background is redrawn only after refreshDisplay
                // marks the canvas dirty; otherwise every paint fills with bgColor.
                if (BaseCanvas.doubleBuffered) {
                    if (super.dirty) {
                        drawTiledBackground(g);
                    }
                    super.dirty = false;
                } else {
                    drawBackground(g, bgColor);
                }
            }
            if (!noInput) {
                drawHeader(g);
                paintMessageBox(g);
                // The clip is widened again after the box narrowed it, so the image and soft keys
                // can draw across the whole screen.
                g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight + 20);
                if (mode == 2 || image != null) {
                    paintImage(g);
                }
                drawSoftKeys(g);
            }
        } catch (Exception ex) {
        }
    }

    private void paintImage(Graphics g) {
        if (image != null) {
            g.setColor(imageFillColor);
            if (!noFill) {
                g.fillRect(0, super.headerHeight, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            }
            g.drawImage(image, BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Lines are drawn from scrollOffset down, defaultFontHeight + 3 px apart, centered, or
     * left-aligned at x 8 when an icon heads the box; drawing stops once y reaches the screen
     * height.
     */
    private void paintMessageBox(Graphics g) {
        if (lines == null || lines.size() <= 0) {
            return;
        }
        synchronized (lines) {
            g.setClip(boxX, boxY, boxWidth, boxHeight);
            g.setColor(boxColor);
            g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 10, 10);
            int y = textY;
            g.setColor(textColor);
            g.setFont(font);
            int anchor = Graphics.HCENTER | Graphics.BOTTOM;
            int textX = (BaseCanvas.screenWidth - 5) / 2;
            if (icon != null) {
                anchor = Graphics.LEFT | Graphics.BOTTOM;
                textX = 8;
                y += icon.getHeight();
                g.drawImage(icon, textX, y, anchor);
                if (iconText != null) {
                    int x = icon.getWidth() + textX + 3;
                    g.drawString(GraphicsUtils.ellipsize(iconText, font, boxWidth - x), x, y, anchor);
                }
                y += 3;
            }
            y += BaseCanvas.defaultFontHeight;
            for (int i = scrollOffset; i < lines.size() && y < BaseCanvas.screenHeight; i++) {
                g.drawString((String) lines.elementAt(i), textX, y, anchor);
                y += BaseCanvas.defaultFontHeight + 3;
            }
            g.setColor(borderColor);
            g.drawRoundRect(boxX, boxY, boxWidth - 1, boxHeight - 1, 10, 10);
            g.drawRoundRect(boxX + 1, boxY + 1, boxWidth - 3, boxHeight - 3, 10, 10);
            if (scrollable) {
                paintScrollArrows(g, lines.size());
            }
        }
    }

    /**
     * Sizes the box for the wrapped text: with defaultFontHeight 12, three lines and no icon give
     * 3*12 + (3+3)*3 = 54 px, placed at boxY = (320 - 54) / 2 = 133 on a 320 px screen. A box
     * taller than the space between header and footer is cut to fit and becomes scrollable, with
     * one blank line appended.
     */
    private Vector wrapText(String text) {
        scrollOffset = 0;
        scrollable = false;
        lineHeight = AppUi.boldSmallFont.getHeight() + 3;
        Vector result = GraphicsUtils.wrapText(text, font, textWidth);
        lineCount = result.size();
        int iconHeight = 0;
        if (icon != null) {
            iconHeight = icon.getHeight() + 3;
        }
        boxHeight = lineCount * BaseCanvas.defaultFontHeight + (lineCount + 3) * 3 + iconHeight;
        if (boxHeight > BaseCanvas.screenHeight - super.footerHeight - super.headerHeight) {
            int topOffset = BaseCanvas.defaultFontHeight;
            if (super.headerImage != null && super.headerHeight > BaseCanvas.defaultFontHeight) {
                topOffset = super.headerHeight;
            }
            boxHeight = BaseCanvas.screenHeight - (super.footerHeight + 2 * topOffset) + 2;
            visibleLines = (boxHeight - iconHeight) / lineHeight;
            if (!noInput) {
                result.addElement("");
                scrollable = true;
            }
            // longer texts stay on screen longer
            if (durationMs == 4000L) {
                // Only the default 4000 ms is stretched; refreshDisplay later recomputes
                // targetTicks from this durationMs as well.
                durationMs = 12000L;
                targetTicks = durationMs / 300L;
            }
        }
        boxY = (BaseCanvas.screenHeight - boxHeight) / 2;
        // A box that would start above y 20 is pinned at y 5.
        if (boxY < 20) {
            boxY = 5;
        }
        textY = boxY + 6;
        return result;
    }

    /**
     * With no lines, total is -1, so nothing scrolls.
     */
    public final void scrollDown() {
        int total = -1;
        if (lines != null) {
            total = lines.size();
        }
        if (scrollOffset + visibleLines < total && scrollable) {
            scrollOffset++;
        }
        super.repaint();
    }

    public final void scrollUp() {
        if (scrollOffset > 0 && scrollable) {
            scrollOffset--;
        }
        super.repaint();
    }

    /**
     * A null message keeps the previous lines and only updates id, mode, duration and commands.
     */
    public final void setMessage(String message, long duration, int processId, int mode) {
        dialogType = processId;
        this.mode = mode;
        durationMs = duration;
        if (message != null) {
            lines = wrapText(message);
        }
        updateCommands(mode);
    }

    private void updateCommands(int mode) {
        if (mode == 0) {
            removeCommand(yesCommand);
            removeCommand(noCommand);
            if (!noInput) {
                setCommand(okCommand, (byte) 0);
            }
        } else if (mode == 1) {
            removeCommand(okCommand);
            removeCommand(yesCommand);
            removeCommand(noCommand);
            if (!noInput) {
                addCommand(yesCommand);
                addCommand(noCommand);
            }
        } else if (mode == 3) {
            removeCommand(okCommand);
            removeCommand(yesCommand);
            removeCommand(noCommand);
        }
    }

    private void paintScrollArrows(Graphics g, int totalLines) {
        if (BaseCanvas.scrollDownIcon == null || BaseCanvas.scrollUpIcon == null) {
            return;
        }
        // The up arrow shows once scrolled at least one line; the down arrow whenever the visible
        // window does not end exactly at the last line.
        if (scrollOffset >= 1) {
            g.drawImage(BaseCanvas.scrollUpIcon, boxX + boxWidth - BaseCanvas.scrollUpIcon.getWidth() + 3, boxY + BaseCanvas.scrollUpIcon.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
        if (scrollOffset + visibleLines != totalLines) {
            g.drawImage(BaseCanvas.scrollDownIcon, boxX + boxWidth - BaseCanvas.scrollDownIcon.getWidth() + 3, boxY + boxHeight - (BaseCanvas.scrollDownIcon.getHeight() + 2), Graphics.TOP | Graphics.HCENTER);
        }
    }
}
