/*
 * Keeps records, each an int array paired with a byte array, in one flat Vector, with a cursor
 * that walks them forward and back, plus a separate list of strings searched by value. The cursor
 * starts at 0; rewind puts it at -1, and each current-entry getter first steps it to 0 in that
 * case.
 */
package unnamed;

import java.util.Vector;

public final class ContentHistory {
    // each entry occupies two slots: its int array, then its bytes
    public Vector entries;

    /**
     * Entry i's ints sit at slot 2*i and its bytes at slot 2*i + 1.
     */
    private static final int INT_ARRAY_SLOT = 0;

    private static final int BYTES_SLOT = 1;

    private static final int STRIDE = 2;

    private int count;

    private int position;

    private Vector strings;

    public ContentHistory() {
        count = 0;
        position = 0;
    }

    public final void clear() {
        // Must run before addEntry, since entries stays null until then; the Vector starts with
        // 200 slots and grows by 200.
        entries = new Vector(200, 200);
        count = 0;
        position = 0;
    }

    public final void addString(String value) {
        if (strings == null) {
            strings = new Vector();
        }
        strings.addElement(value);
    }

    public final int indexOfString(String value) {
        if (strings == null) {
            return -1;
        }
        return strings.indexOf(value);
    }

    /**
     * Copies the first intCount ints, so later changes to intValues don't reach the entry; the
     * byte array is stored as passed.
     */
    public final void addEntry(int[] intValues, int intCount, byte[] bytes) {
        int[] storedInts = new int[intCount];
        System.arraycopy(intValues, 0, storedInts, 0, intCount);
        entries.addElement(storedInts);
        entries.addElement(bytes);
        count++;
    }

    public final boolean movePrevious() {
        position--;
        if (position < 0) {
            position = 0;
            return false;
        }
        return true;
    }

    /**
     * Stops at the last entry, leaving position at count - 1, which is -1 when there are no
     * entries.
     */
    public final boolean moveNext() {
        position++;
        if (position >= count) {
            position = count - 1;
            return false;
        }
        return true;
    }

    public final boolean rewind() {
        if (count <= 0) {
            return false;
        }
        position = -1;
        return true;
    }

    public final byte[] getCurrentBytes() {
        if (position < 0) {
            moveNext();
        }
        // For example, position 2 reads slot 5.
        return (byte[]) entries.elementAt(BYTES_SLOT + position * STRIDE);
    }

    public final int getCurrentLength() {
        if (position < 0) {
            moveNext();
        }
        return getCurrentBytes().length;
    }

    /**
     * Reads the bytes as an unsigned big-endian number: {0x01, 0x02} gives 258; beyond four bytes
     * only the low 32 bits remain.
     */
    public final int getCurrentValue() {
        int value;
        byte[] bytes;
        int length;
        value = 0;
        length = getCurrentLength();
        bytes = getCurrentBytes();
        for (int i = 0; i < length; i++) {
            value *= 256;
            value += bytes[i] & 0xff;
        }
        return value;
    }

    public final boolean isCurrentComma() {
        byte[] bytes;
        bytes = getCurrentBytes();
        if (bytes[0] == ',') {
            return true;
        }
        return false;
    }

    public final int[] getCurrentInts() {
        if (position < 0) {
            moveNext();
        }
        return (int[]) entries.elementAt(INT_ARRAY_SLOT + position * STRIDE);
    }

    public final int getCurrentIntCount() {
        if (position < 0) {
            moveNext();
        }
        return getCurrentInts().length;
    }
}
