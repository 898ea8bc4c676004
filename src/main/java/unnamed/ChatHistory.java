package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import ts.im.ui.IM;

public final class ChatHistory {
    public String title;
    public Vector lines;
    public int totalChars;
    public boolean trimmed;
    public int blinkCounter;
    // Track cursor position
    public int position;
    private int margin;
    public boolean scrolled;
    public boolean unread;
    public long lastActivity;
    public boolean focused;
    // composing in this chat: keys go to the input panel
    public boolean active;
    public String draft;
    private int width;

    public ChatHistory(String contact) {
        totalChars = 0;
        lastActivity = 0L;
        unread = false;
        width = 0;
        position = 0;
        margin = 0;
        blinkCounter = 0;
        trimmed = false;
        scrolled = false;
        focused = false;
        draft = "";

        title = contact;
        width = AppUi.screenWidth;
        lines = new Vector(15, 1);
        margin = AppUi.smallFont.stringWidth("<") * 2;
    }

    public final int getLineCount() {
        return lines.size();
    }

    public static int identity(int value) {
        return 0 + value;
    }

    public final void scrollToEnd() {
        position = lines.size();
        moveCursor(-1, 60);
    }

    public final void scrollDown(int count) {
        moveCursor(1, count);
    }

    public final void scrollUp(int count) {
        moveCursor(-1, count);
    }

    private int findPrevMarker() {
        int current = lines.size();
        int scanned = 0;

        do {
            current--;
            scanned++;
            if (current < 0 || current >= lines.size()) {
                break;
            }
            if (scanned == 60) {
                position = current;
                break;
            }
        } while (markerAt(current) == null);

        return current;
    }

    private void moveCursor(int step, int maxScan) {
        int pos = position;
        int scanned = 0;

        do {
            pos += step;
            scanned++;
            if (pos < 0 || pos >= lines.size()) {
                break;
            }
            if (scanned == maxScan) {
                position = pos;
                break;
            }
        } while (markerAt(pos) == null);

        if (pos >= 0 && pos < lines.size()) {
            position = pos;
        }
    }

    public final void append(String text, String direction, Account account) {
        totalChars += text.length();
        trimHistory();
        if (width == 0) {
            width = AppUi.screenWidth;
        }
        int maxWidth = width - margin * 2;
        StringBuffer prefixed = new StringBuffer(text);

        if (direction.equals("<")) {
            prefixed.insert(0, '\u0000');
        } else {
            prefixed.insert(0, '\001');
            account.getContactList(false).markDirty();
        }

        boolean autoScroll = false;
        if (findPrevMarker() == position) {
            autoScroll = true;
        }

        layoutLines(account, prefixed.toString(), maxWidth);
        if (direction.equals("<")) {
            scrollToEnd();
        } else if (direction.equals(">")) {

            if (autoScroll) {
                scrollToEnd();
                ChatScreen chat = IM.getInstance().chatScreen;
                if (chat != null) {
                    chat.scrollToBottom();
                }
            }
        }
        lastActivity = System.currentTimeMillis();

        if (position > lines.size()) {
            scrollToEnd();
        }
    }

    private void layoutLines(Account account, String text, int maxWidth) {
        Font font = AppUi.smallFont;
        int lineStart = 0;
        int currentWidth = 0;
        char[] chars = text.toCharArray();
        int breakPos = 0;

        for (int i = 0; i < text.length(); i++) {
            int smiliePos;

            if (!account.protocol.equals("gtlk") && (smiliePos = smilieLength(account, chars, i)) != 0) {
                breakPos = i + smiliePos + 1;

                if (currentWidth + account.getSmilieFrameWidth() > maxWidth) {
                    lines.addElement(text.substring(lineStart, i));
                    lineStart = i;
                    currentWidth = 0;
                    breakPos = i;
                }

                currentWidth += account.getSmilieFrameWidth();
                i += smiliePos;
            } else if (text.charAt(i) == '\n' || text.charAt(i) == '\r') {
                lines.addElement(lineStart >= i ? " " : text.substring(lineStart, i));
                if (1 + i < text.length() && text.charAt(1 + i) == '\n' && text.charAt(i) == '\r') {
                    i++;
                }

                breakPos = lineStart = i + 1;
                currentWidth = 0;
            } else if (text.charAt(i) == ' ') {
                breakPos = i + 1;
                currentWidth += font.stringWidth(" ");
            } else {
                int charWidth = font.substringWidth(text, i, 1);
                if (currentWidth + charWidth >= maxWidth) {
                    if (lineStart != breakPos) {
                        lines.addElement(text.substring(lineStart, breakPos));
                        i = breakPos;
                    } else {
                        lines.addElement(text.substring(lineStart, i));
                    }

                    lineStart = i;
                    breakPos = i;
                    currentWidth = 0;
                } else {
                    currentWidth += charWidth;
                }
            }
        }

        if (lineStart < text.length()) {
            lines.addElement(text.substring(lineStart, text.length()));
        }
    }

    // Detect smilie/emoticon length at position
    private static int smilieLength(Account account, char[] chars, int pos) {
        if (chars[pos] == ':' || chars[pos] == '8' || chars[pos] == '>' || chars[pos] == ';' || chars[pos] == 'O' || chars[pos] == '=' || chars[pos] == '(' || chars[pos] == '@' || chars[pos] == 'B' || chars[pos] == 'X' || chars[pos] == '~' || chars[pos] == '3' || chars[pos] == '%' || chars[pos] == '*' || chars[pos] == 'L' || chars[pos] == '<' || chars[pos] == '[' || chars[pos] == '$' || chars[pos] == '0') {
            if (pos + 3 < chars.length && account.indexOfSmilie(new String(chars, pos, 4)) >= 0) {
                return 3;
            }
            if (pos + 2 < chars.length && account.indexOfSmilie(new String(chars, pos, 3)) >= 0) {
                return 2;
            }
            if (pos + 1 < chars.length && account.indexOfSmilie(new String(chars, pos, 2)) >= 0) {
                return 1;
            }
        }

        return 0;
    }

    private void trimHistory() {
        while (lines.size() > 60) {
            // a message longer than the rest empties the list instead of reading past its end
            do {
                lines.removeElementAt(0);
            } while (lines.size() > 0 && markerAt(0) == null);
        }
    }

    public final void addLine(String line) {
        lines.addElement(line);
        lastActivity = System.currentTimeMillis();
    }

    public final String markerAt(int index) {
        String line = (String) lines.elementAt(index);

        if (line.length() > 0 && line.charAt(0) == '\u0000') {
            return "<";
        }
        if (line.length() > 0 && line.charAt(0) == '\001') {
            return ">";
        }

        return null;
    }

    public final int countLinesUntilMarker(int startIndex, int maxCount) {
        int count = 1;

        do {
            startIndex++;
            if (startIndex >= lines.size() || markerAt(startIndex) != null) {
                return count;
            }
            if (count == maxCount) {
                return count;
            }

            count++;
        } while (true);
    }
}
