/*
 * Serializes records as big-endian fields into a growable output buffer, reads them back from a
 * byte array, and stores the bytes in MIDP record stores. Reading walks data from position, and
 * each successful read advances it. Writing appends to output, which resetOutput must create
 * before the first write. Strings and byte blocks carry a two-byte big-endian length prefix, so
 * readString and readBytes read what writeString and writeLengthPrefixed wrote. The static helpers
 * open, change and close a record store on each call, and report failure through their return
 * values and lastException.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordBuffer
{
    /**
     * Source bytes for the read methods; setData replaces them wholesale and rewinds position.
     */
    private byte[] data;
    /**
     * Offset of the next unread byte in data; a read that would run past the end returns its
     * failure value and leaves this unchanged.
     */
    private int position;
    // a zero length prefix
    public static final byte[] EMPTY_PREFIX;
    /**
     * Null until resetOutput is first called, and every write method dereferences it.
     */
    private ByteArrayOutputStream output;
    private static String lastStoreName;
    /**
     * Set by saveRecord to the exception behind a -1 result, and cleared to null at the start of
     * each save.
     */
    public static RecordStoreException lastException;
    
    static {
        EMPTY_PREFIX = new byte[2];
    }
    
    public final void setData(final byte[] data) {
        this.data = data;
        this.position = 0;
    }
    
    public final void resetOutput() {
        if (this.output == null) {
            this.output = new ByteArrayOutputStream();
        }
        else {
            // Reuses the existing stream, so its grown capacity is kept between records.
            this.output.reset();
        }
    }
    
    public final String readString() {
        final int length = readUnsignedShort(this.data, this.position);
        // The two prefix bytes count toward the bound, so a truncated value returns null and
        // position stays where it was.
        if (this.position + length + 2 > this.data.length) {
            return null;
        }
        String s = "";
        try {
            // A decoding failure is swallowed: the empty string is returned and position still
            // moves past the value.
            s = new String(this.data, this.position + 2, length, "UTF-8");
        }
        catch (Exception ex) {}
        this.position += 2 + length;
        return s;
    }
    
    // returns the value together with its two byte length prefix
    public final byte[] readBytes() {
        final int length = readUnsignedShort(this.data, this.position);
        final byte[] array = new byte[length + 2];
        if (this.position + length + 2 > this.data.length) {
            return null;
        }
        // Copies prefix and payload together: length 3 yields the five bytes 00 03 p0 p1 p2, which
        // writeLengthPrefixed can write back unchanged.
        System.arraycopy(this.data, this.position, array, 0, length + 2);
        this.position += length + 2;
        return array;
    }
    
    public final int readInt() {
        if (this.position + 4 > this.data.length) {
            return -1;
        }
        // The first byte is taken signed, so the result keeps its sign: FF FF FF FE gives -2. A
        // stored -1 reads the same as the too-short result.
        int value = this.data[this.position];
        for (int i = 1; i < 4; ++i) {
            value = (value << 8) + (this.data[this.position + i] & 0xFF);
        }
        this.position += 4;
        return value;
    }
    
    public final long readLong() {
        if (this.position + 8 > this.data.length) {
            return -1L;
        }
        // The same signed big-endian assembly as readInt, over eight bytes.
        long value = this.data[this.position];
        for (int i = 1; i < 8; ++i) {
            value = (value << 8) + (this.data[this.position + i] & 0xFF);
        }
        this.position += 8;
        return value;
    }
    
    public final byte readByteValue() {
        if (this.position + 1 > this.data.length) {
            return -1;
        }
        return this.data[this.position++];
    }
    
    public final boolean writeLengthPrefixed(byte[] bytes) {
        if (bytes == null) {
            bytes = RecordBuffer.EMPTY_PREFIX;
        }
        // Writes the prefix plus as many payload bytes as the prefix declares, so the array must
        // hold at least length+2 bytes; a null array writes a zero length.
        this.output.write(bytes, 0, readUnsignedShort(bytes, 0) + 2);
        return true;
    }
    
    public final boolean writeString(String s) {
        if (s == null) {
            s = "";
        }
        try {
            final byte[] bytes = s.getBytes("UTF-8");
            // Only the low 16 bits of the UTF-8 byte count are written, high byte first.
            this.output.write((byte)(bytes.length >> 8 & 0xFF));
            this.output.write((byte)(bytes.length & 0xFF));
            this.output.write(bytes, 0, bytes.length);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    public final boolean writeSlice(final byte[] array, final int offset, final int length) {
        if (array == null) {
            // A null array is written as a zero-length field.
            return this.writeLengthPrefixed(null);
        }
        this.output.write((byte)(length >> 8 & 0xFF));
        this.output.write((byte)(length & 0xFF));
        this.output.write(array, offset, length);
        return true;
    }
    
    public final boolean writeLong(final long value) {
        // Most significant byte first, matching readLong.
        for (int i = 56; i >= 0; i -= 8) {
            this.output.write((byte)(int)(value >> i & 0xFFL));
        }
        return true;
    }
    
    public final boolean writeInt(final int value) {
        for (int i = 24; i >= 0; i -= 8) {
            this.output.write((byte)(value >> i & 0xFF));
        }
        return true;
    }
    
    public final boolean writeByte(final byte b) {
        this.output.write(b);
        return true;
    }
    
    public final int size() {
        return this.output.size();
    }
    
    public final byte[] toByteArray() {
        return this.output.toByteArray();
    }
    
    // overwrites an existing record or adds a new one; returns the record id or -1
    public static int saveRecord(final String name, int recordId, final byte[] array, final int length) {
        RecordStore store = null;
        int index = recordId;
        RecordBuffer.lastStoreName = null;
        RecordBuffer.lastException = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            // Ids from 1 up to one below the store's next id are overwritten in place. Any other
            // id, for example 0 or an id not yet issued, appends a record, and the new id is
            // returned.
            if (store.getNextRecordID() > recordId && recordId > 0) {
                store.setRecord(recordId, array, 0, length);
            }
            else {
                index = store.addRecord(array, 0, length);
            }
            store.closeRecordStore();
            store = null;
        }
        catch (RecordStoreFullException ex) {
            index = -1;
            RecordBuffer.lastException = ex;
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (RecordStoreNotOpenException closeEx) {}
            catch (RecordStoreException closeEx) {}
        }
        catch (RecordStoreNotOpenException ex) {
            index = -1;
            RecordBuffer.lastException = ex;
        }
        catch (RecordStoreException ex) {
            index = -1;
            RecordBuffer.lastException = ex;
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (RecordStoreException closeEx) {}
        }
        return index;
    }
    
    public static String getLastStoreName() {
        return RecordBuffer.lastStoreName;
    }
    
    /**
     * Any exception, including a store that does not exist, gives false.
     */
    public static boolean deleteStore(final String name) {
        boolean deleted = true;
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception ex) {
            deleted = false;
        }
        return deleted;
    }
    
    public static boolean deleteRecord(final String name, final int recordId) {
        boolean deleted = true;
        RecordStore store = null;
        try {
            // Opening with create set means a missing store is created empty; deleting the id then
            // fails and false is returned.
            store = RecordStore.openRecordStore(name, true);
            store.deleteRecord(recordId);
            store.closeRecordStore();
        }
        catch (Exception ex) {
            deleted = false;
            try {
                store.closeRecordStore();
            }
            catch (Exception closeEx) {}
        }
        return deleted;
    }
    
    // big-endian 16 bit length at offset, 0 when out of range
    public static int readUnsignedShort(final byte[] array, final int offset) {
        if (array == null) {
            return 0;
        }
        // Both bytes must be in range: bytes 01 02 give 258, and an offset at or past the last
        // byte gives 0.
        if (offset + 1 < array.length) {
            return (array[offset] & 0xFF) * 256 + (array[offset + 1] & 0xFF);
        }
        return 0;
    }
    
    public static byte[] addLengthPrefix(final byte[] array, final int length) {
        if (array == null) {
            return null;
        }
        // For example, length 3 produces 00 03 followed by the first three bytes of array, so
        // array must hold at least length bytes.
        final byte[] prefixed = new byte[length + 2];
        prefixed[0] = (byte)(length >> 8 & 0xFF);
        prefixed[1] = (byte)(length & 0xFF);
        System.arraycopy(array, 0, prefixed, 2, length);
        return prefixed;
    }
    
    // moves the payload to the start of the array in place
    public static void stripLengthPrefix(final byte[] array) {
        if (array == null) {
            return;
        }
        // The array keeps its size, so its last two bytes still hold their old values after the
        // shift.
        System.arraycopy(array, 2, array, 0, readUnsignedShort(array, 0));
    }
}
