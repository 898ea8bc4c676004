/*
 * Keeps the application's settings as a list of strings, caches images and other objects, and
 * stores byte records in numbered record stores tracked by an id-to-location index. initialize
 * fills the list either from a bundled text resource or from the numbered settings stores, then
 * applies key/value pairs from the updated-settings store. Element 0 of the list holds a
 * ':'-separated key list and element n holds the value of the n-th key, so every lookup by key
 * goes through indexOfEntry. putEntry leaves the list uncommitted until commitEntries writes it
 * back with the version, while putSetting and setEntry also feed settingsMap, which saveSettings
 * writes. storeBytes, removeRecord and readRecordBytes all go through recordIndex, which
 * loadRecords and saveRecords read and write as a single record.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class AppStorage {

    /**
     * Images and other objects by key; loadImage puts each image it gets here, and putObject
     * ignores a null key or value.
     */
    public Hashtable cache;
    /**
     * Settings list: element 0 is the ':'-separated key list, element n the value of the n-th key.
     */
    private Vector entries;
    /**
     * Byte size at which commitEntries starts a new settings store; the check runs before each
     * write, so a chunk can pass this size by its last string.
     */
    private static int chunkLimit = 5000;
    private static String versionStore = "version";
    public static String resourcePath = null;
    public static String settingsPrefix = "settings";
    public static String updatedSettingsStore = "updatedSettings";
    /**
     * Key/value pairs from putSetting, setEntry and loadSettings; saveSettings writes one record
     * per pair.
     */
    private Hashtable settingsMap;
    /**
     * Filled from RecordBuffer.getLastStoreName when a delete or write fails; storeBytes appends
     * to it on each failure.
     */
    private static String lastError;
    /**
     * Store that storeBytes writes new records to; starts as storePrefix + "1" and moves on to the
     * next numbered store when one is full.
     */
    private static String defaultStore;
    private static String storePrefix;
    /**
     * Record id to location, built by storeNameFor: with prefix "data", defaultStore is "data_1"
     * and record 7 is kept as "data_1_7", which baseName turns back into "data_1" and
     * parseStoreIndex into 7.
     */
    private Hashtable recordIndex;
    /**
     * Set whenever recordIndex changes; saveRecords writes the index only while this is set.
     */
    private boolean dirty;
    /**
     * findRecordIndex answers lookups in the settings store from this table alone, with -1 for an
     * id it lacks; initialize clears it.
     */
    private Hashtable indexCache;
    private static int defaultCapacity = 20;
    /**
     * False after putEntry until commitEntries writes the whole list without a failure.
     */
    public boolean committed = true;
    /**
     * Read from the version store by loadVersion, then set to the running version at the end of
     * initialize; commitEntries saves it.
     */
    private String lastVersion;
    /**
     * Sum of sampled line bytes from the last readLines call.
     */
    private static long byteSum;
    /**
     * Byte count from the last readLines call.
     */
    private static int readCount;
    /**
     * True when initialize had to fall back to the bundled resource instead of the stored
     * settings.
     */
    public boolean defaultsLoaded;

    public AppStorage() {
        this(defaultCapacity);
    }

    public AppStorage(int size) {
        cache = new Hashtable(25);
        entries = new Vector(size);
        settingsMap = new Hashtable(25);
        recordIndex = new Hashtable(25);
        dirty = false;
        indexCache = new Hashtable(size);
    }

    public final void initialize(String appResourcePath, String settingsPath, String prefix) {
        defaultsLoaded = false;
        resourcePath = appResourcePath;
        settingsPrefix = settingsPath;
        // For example prefix "data" gives storePrefix "data_" and defaultStore "data_1".
        storePrefix = prefix + "_";
        defaultStore = storePrefix + "1";

        // The returned instance is not used here; getMidlet is called on the class right after.
        AppController.getInstance();
        String version = AppController.getMidlet().getAppProperty("MIDlet-Version");

        // A missing property is replaced so that versionChanged can compare with equals.
        if (version == null) {
            version = "";
        }

        // Both tables are emptied so nothing from an earlier initialize stays.
        entries.removeAllElements();
        indexCache.clear();

        // loadVersion runs first and sets lastVersion from the stored record; no stored version,
        // or one that differs, deletes every numbered settings store and reloads the bundled
        // resource one line per entry.
        if (!loadVersion() || versionChanged(version)) {
            deleteSettingsStores();

            //go back to default resource for our initial settings
            defaultsLoaded = true;
            readLines(resourcePath, entries);
        } else {
            loadEntries(settingsPath);
        }

        // Stored key/value changes are applied over either source, and keys not yet in the list
        // are added.
        loadSettings();

        // From here on lastVersion is the running version, which the next commitEntries saves.
        lastVersion = version;
    }

    /**
     * True when no version was read or the stored one differs from the running one.
     */
    private boolean versionChanged(String version) {

        if (lastVersion == null) {

            return true;
        } else if (!lastVersion.equals(version)) {

            return true;
        }

        return false;
    }

    /**
     * Reads the version string from record 1 of the version store; a missing store or any other
     * exception returns false.
     */
    private boolean loadVersion() {

        boolean loaded = false;
        RecordStore store = null;

        try {

            store = RecordStore.openRecordStore(versionStore, false);

            if (store.getNumRecords() > 0) {

                RecordBuffer verStream = new RecordBuffer();
                verStream.setData(store.getRecord(1));
                lastVersion = verStream.readString();
                loaded = true;
            }

            store.closeRecordStore();
        } catch (Exception pError) {
        }

        return loaded;
    }

    public static void clearVersion() {

        RecordBuffer.deleteStore(versionStore);
    }

    /**
     * Deletes settingsPrefix + 1, + 2, and so on until deleteStore returns false, so the first gap
     * in the numbering ends the loop.
     */
    private static void deleteSettingsStores() {

        int i = 1;
        boolean hasNext = true;

        while (hasNext) {

            final String store = settingsPrefix + i;
            hasNext = RecordBuffer.deleteStore(store);
            i++;
        }
    }

    /**
     * For example ("data_1", 7) gives "data_1_7".
     */
    private static String storeNameFor(String base, int index) {

        return base + "_" + index;
    }

    /**
     * For example "data_1" gives "data_2" and "data" gives "data_1"; a part after the last '_'
     * that is not a number throws NumberFormatException.
     */
    private static String nextStoreName(String prevStoreName) {

        int iSep = prevStoreName.lastIndexOf('_');

        if (iSep == -1) {

            return prevStoreName + "_1";
        } else {

            int iStore = Integer.parseInt(prevStoreName.substring(iSep + 1));
            iStore++;
            return prevStoreName.substring(0, iSep + 1) + iStore;
        }
    }

    /**
     * Cuts at the last '_'; a name with no '_' makes substring(0, -1) throw.
     */
    private static String baseName(String fullName) {

        return fullName.substring(0, fullName.lastIndexOf('_'));
    }

    /**
     * Returns -1 when the part after the last '_' is not a number.
     */
    private static int parseStoreIndex(String fullName) {

        int index = -1;

        try {

            index = Integer.parseInt(fullName.substring(fullName.lastIndexOf('_') + 1));
        } catch (Exception pError) {
        }

        return index;
    }

    /**
     * Rebuilds recordIndex from record 1 of the fixed index store: a count, then that many id and
     * location strings, the layout saveRecords writes. A missing store leaves the index empty, and
     * dirty is cleared only when the read ends without an exception.
     */
    public final synchronized void loadRecords() {

        RecordStore store = null;
        RecordBuffer recReader = new RecordBuffer();
        recordIndex.clear();

        try {

            store = RecordStore.openRecordStore("siiirms", false);

            if (store.getNumRecords() > 0) {

                recReader.setData(store.getRecord(1));

                int maxIndex = recReader.readInt();

                for (int i = 0; i < maxIndex; i++) {

                    final String id = recReader.readString();
                    final String location = recReader.readString();

                    recordIndex.put(id, location);
                }
            }

            store.closeRecordStore();
            dirty = false;
        } catch (Exception pError) {
        }
    }

    /**
     * Returns null for a key not in the key list.
     */
    public final String getString(String key) {

        final int iEntry = indexOfEntry(key);

        if (iEntry > -1) {

            return getEntry(iEntry);
        } else {

            return null;
        }
    }

    /**
     * An index outside the list throws ArrayIndexOutOfBoundsException.
     */
    public final String getEntry(int index) {

        return (String) entries.elementAt(index);
    }

    /**
     * Matches on lower-cased copies but cuts the original text, so the kept text keeps its case:
     * ("Hello World", "WORLD", "there") finds index 6, appends "Hello " and "there", leaves "" and
     * returns "Hello there".
     */
    public static String replaceIgnoreCase(String sOrigText, String sFindText, String sReplace) {

        String sText = sOrigText;
        StringBuffer sb = new StringBuffer();
        String sTo = sText.toLowerCase();
        String sFindLower = sFindText.toLowerCase();
        int iPos;

        while ((iPos = sTo.indexOf(sFindLower)) != -1) {

            sb.append(sText.substring(0, iPos)).append(sReplace);
            sTo = sText.substring(iPos += sFindText.length());
            sText = sTo;
            sTo = sText.toLowerCase();
        }

        sb.append(sText);
        return sb.toString();
    }

    /**
     * Any failure, from a bad index to text that does not parse, returns -1.
     */
    public final int getIntAt(int index, int radix) {

        int result = -1;

        try {

            result = Integer.parseInt(getEntry(index), radix);
        } catch (Exception pError) {
        }

        return result;
    }

    public final int getInt(String key, int radix) {

        try {

            return Integer.parseInt(getString(key), radix);
        } catch (Exception pError) {
        }

        return -1;
    }

    /**
     * True only for a decimal value above 0; "0", negative values and text that does not parse
     * give false.
     */
    public final boolean getBoolAt(int index) {
        boolean val = false;

        if (getIntAt(index, 10) > 0) {
            val = true;
        }

        return val;
    }

    /**
     * Turns the -1 failure value into 0: "ff" gives 255 and "zz" gives 0.
     */
    public final int getHexAt(int index) {
        int val = getIntAt(index, 16);

        if (val == -1) {
            val = 0;
        }

        return val;
    }

    /**
     * Same mapping as getHexAt, but looked up by key.
     */
    public final int getHex(String key) {
        int val = getInt(key, 16);

        if (val == -1) {
            val = 0;
        }

        return val;
    }

    public final Object getObject(String sName) {

        return cache.get(sName);
    }

    public final void putObject(String key, Object o) {

        if (key != null && o != null) {
            cache.put(key, o);
        }
    }

    public final void removeObject(String sName) {

        cache.remove(sName);
    }

    /**
     * Record data stored under the name comes first. If there is none, a name with a '.' after its
     * first character is read as given, and a bare name tries .png, .jpg, .mid, .wav, .amr and
     * .3gp in that order, keeping the first non-empty result.
     */
    public final byte[] getResourceBytes(String name) {

        byte[] resBytes = readRecordBytes(name);

        if (resBytes == null || resBytes.length <= 0) {

            if (name.indexOf('.') > 0) {

                resBytes = readResource(name);
            } else {

                if (resBytes == null || resBytes.length <= 0) {

                    resBytes = readResource(name + ".png");
                }

                if (resBytes == null || resBytes.length <= 0) {

                    resBytes = readResource(name + ".jpg");
                }

                if (resBytes == null || resBytes.length <= 0) {

                    resBytes = readResource(name + ".mid");
                }

                if (resBytes == null || resBytes.length <= 0) {

                    resBytes = readResource(name + ".wav");
                }

                if (resBytes == null || resBytes.length <= 0) {

                    resBytes = readResource(name + ".amr");
                }

                if (resBytes == null || resBytes.length <= 0) {

                    resBytes = readResource(name + ".3gp");
                }
            }
        }

        return resBytes;
    }

    /**
     * Always asks loadImage for a 1x1 placeholder, so the result is not null.
     */
    public final Image getImage(String name) {

        Image image = (Image) cache.get(name);

        if (image == null) {

            image = loadImage(name, name, true);
        }

        return image;
    }

    /**
     * With guaranteeImage false a failed load returns null and caches nothing.
     */
    public final Image getImageOrLoad(String cacheKey, boolean guaranteeImage) {

        Image image = (Image) cache.get(cacheKey);

        if (image == null) {

            image = loadImage(cacheKey, cacheKey, guaranteeImage);
        }

        return image;
    }

    /**
     * Tries stored record bytes, then getResourceBytes. If the bytes are null (the .length call
     * then throws) or do not decode, it tries Image.createImage on the .png and then the .jpg
     * resource path. The image is cached under cacheKey only when one was made.
     */
    private Image loadImage(String cacheKey, String name, boolean guaranteeImage) {

        Image image = null;
        byte[] imageBytes = readRecordBytes(name);

        try {
            if (imageBytes == null) {
                imageBytes = getResourceBytes(name);
            }

            image = Image.createImage(imageBytes, 0, imageBytes.length);
        } catch (Exception pError) {

            try {

                image = Image.createImage(name + ".png");
            } catch (Exception pError2) {

                //fall back to jpg
                try {
                    image = Image.createImage(name + ".jpg");
                } catch (Exception pError2b) {

                    if (guaranteeImage) {
                        image = Image.createImage(1, 1);
                    }
                }
            }
        }

        if (image != null) {

            cache.put(cacheKey, image);
        }

        return image;
    }

    /**
     * Deletes every record store whose name starts with prefix, or with storePrefix when prefix is
     * null; the result reflects only the last deletion. recordIndex is cleared and marked dirty
     * even after an exception, so the next saveRecords writes an empty index.
     */
    public final synchronized boolean deleteStores(String prefix) {

        boolean result = false;

        try {

            String[] stores = RecordStore.listRecordStores();

            if (prefix == null) {

                prefix = storePrefix;
            }

            if (stores != null) {

                for (int i = 0; i < stores.length; i++) {

                    if (stores[i].startsWith(prefix)) {

                        result = RecordBuffer.deleteStore(stores[i]);
                    }
                }
            }

        } catch (Exception pError) {

            lastError = RecordBuffer.getLastStoreName();
            result = false;
        }

        recordIndex.clear();
        dirty = true;
        return result;
    }

    /**
     * Deletes only the store whose name is exactly prefix, or settingsPrefix when prefix is null.
     */
    public static boolean deleteSettings(String prefix) {

        if (prefix == null) {

            prefix = settingsPrefix;
        }

        return RecordBuffer.deleteStore(prefix);
    }

    /**
     * Only an indexed id is removed; its store and record id come from the "store_recordId"
     * location, and the index entry is dropped whatever deleteRecord returns.
     */
    public final synchronized boolean removeRecord(String id) {

        boolean result = false;
        String location = getRecordLocation(id);

        if (location != null) {

            String storeName = baseName(location);
            int locationIndex = parseStoreIndex(location);
            result = RecordBuffer.deleteRecord(storeName, locationIndex);
            recordIndex.remove(id);
            dirty = true;
        }

        return result;
    }

    public final boolean deleteEntry(String storeName, String id) {

        if (storeName == null) {

            storeName = settingsPrefix;
        }

        return deleteFromStore(storeName, id);
    }

    /**
     * Record ids start at 1, so a result of 0 or -1 deletes nothing.
     */
    private boolean deleteFromStore(String storeName, String id) {

        boolean result = false;
        int index = findRecordIndex(storeName, id);

        if (index > 0) {

            result = RecordBuffer.deleteRecord(storeName, index);
        }

        return result;
    }

    private synchronized void loadEntries(String storeName) {

        if (storeName == null) {

            storeName = settingsPrefix;
        }

        RecordStore store = null;
        entries.removeAllElements();
        int i = 1;
        boolean hasNext = true;

        RecordBuffer recReader = new RecordBuffer();

        try {

            // reads numbered stores until opening one fails
            while (hasNext) {

                // Store names are storeName + 1, + 2 with no separator, the names commitEntries
                // writes; opening with create false throws for the first missing one, and the
                // outer catch ends the loop.
                store = RecordStore.openRecordStore(storeName + i, false);

                if (store.getNumRecords() > 0) {

                    recReader.setData(store.getRecord(1));
                    String entry = null;

                    // Each string in record 1 becomes the next entry until readString returns
                    // null.
                    while ((entry = recReader.readString()) != null) {
                        entries.addElement(entry);
                    }
                }
                try {
                    if (store != null) {
                        store.closeRecordStore();

                    }
                } catch (Exception pError) {
                }

                i++;
            }

        } catch (Exception pError) {
        }
    }

    public final synchronized boolean setEntry(String storeName, int index, String value) {

        // Only the main settings table can be written; any other storeName returns false.
        if (index > -1 && index < entries.size() && (storeName == null || storeName.equals(settingsPrefix))) {

            entries.setElementAt(value, index);

            // keyAt(index) names the setting, so saveSettings stores the value under its own key.
            final String key = keyAt(index);

            settingsMap.put(key, value);

            return true;
        }

        return false;
    }

    /**
     * A null value is stored as an empty string. This changes the list and settingsMap but leaves
     * committed as it is, so commitEntries does not write it on its own; saveSettings stores the
     * pair.
     */
    public final synchronized boolean putSetting(String key, String value) {

        if (value == null) {
            value = "";
        }

        updateEntry(key, value);

        settingsMap.put(key, value);
        return true;
    }

    /**
     * Changes only the list and marks it for the next commitEntries; settingsMap is not touched.
     */
    public final synchronized boolean putEntry(String key, String value) {

        updateEntry(key, value);
        committed = false;
        return true;
    }

    /**
     * Writes the entries in order as strings into record 1 of settingsPrefix + 1, + 2 and so on,
     * starting a new store once a chunk reaches chunkLimit bytes. For example 12000 bytes of short
     * strings fill about three stores: two of just over 5000 bytes and one with the rest.
     */
    public final synchronized boolean commitEntries() {

        if (committed) {
            return true;
        }

        boolean result = true;

        RecordBuffer storeWriter = new RecordBuffer();

        int maxEntries = entries.size();
        int chunkSize = 0;
        int index = 0;
        int storeIndex = 1;

        while (index < maxEntries) {

            storeWriter.resetOutput();

            while (index < maxEntries && storeWriter.size() < chunkLimit) {

                storeWriter.writeString((String) entries.elementAt(index++));
            }

            chunkSize = storeWriter.size();

            if (RecordBuffer.saveRecord(settingsPrefix + storeIndex,
                    1, storeWriter.toByteArray(), chunkSize) <= -1) {

                result = false;
                break;
            }

            storeIndex++;
        }

        // The version is saved only after every chunk is written, so a failed commit leaves the
        // old version stored.
        if (result) {

            storeWriter.resetOutput();
            storeWriter.writeString(lastVersion);
            RecordBuffer.saveRecord(versionStore, 1, storeWriter.toByteArray(), storeWriter.size());
        }

        // Left false after a failed write, so the next commit writes the entries again.
        committed = result;

        return result;
    }

    /**
     * A known key has its value replaced in place. A new key is added to the end of the key list
     * and its value to the end of the list, which keeps key n at index n: ["a:b","1","2"] plus c=3
     * gives ["a:b:c","1","2","3"].
     */
    private void updateEntry(String key, String value) {

        int index = indexOfEntry(key);

        if (index > -1) {

            entries.setElementAt(value, index);
        } else {

            String keydata = (String) entries.elementAt(0);
            keydata = keydata + ':' + key;
            entries.setElementAt(keydata, 0);
            entries.addElement(value);
        }
    }

    // entries[0] holds the ':'-separated key list; the n-th key's value is entries[n]
    private int indexOfEntry(String key) {

        String entry;
        String keydata;
        int index;
        int keyNumber = 1;

        keydata = (String) entries.elementAt(0);

        index = 0;
        boolean last = false;
        int lastIndex = 0;

        try {

            // Walks the key list one ':' segment at a time, counting from 1; "a:b:c" with key "b"
            // returns 2, and no equal segment returns -1.
            do {

                entry = null;
                index = keydata.indexOf(':', lastIndex);

                if (index <= -1) {
                    index = keydata.length();
                    last = true;
                }

                entry = keydata.substring(lastIndex, index);
                lastIndex = index + 1;

                if (entry.equals(key)) {
                    return keyNumber;
                }

                keyNumber++;
            } while (!last);

        } catch (Exception pError) {
        }

        return -1;
    }

    /**
     * Index 1 is the first key; the last key has no ':' after it. An index past the last key
     * returns null.
     */
    private String keyAt(int pos) {

        String keys = (String) entries.elementAt(0);
        int end = 0;
        int start = 0;

        // With keys "a:b:c" and pos 2, pass 0 ends at 1 and pass 1 runs from 2 to 3, giving "b";
        // pos 3 finds no ':' on its last pass and uses the string's end, giving "c"; pos 4 returns
        // null on its third pass.
        for (int i = 0; i < pos; i++) {
            start = (i == 0) ? 0 : end + 1;
            end = keys.indexOf(':', start);

            if (end <= -1) {

                if (i < pos - 1) {
                    return null;
                }
                end = keys.length();
            }
        }

        return keys.substring(start, end);
    }

    private String getRecordLocation(String id) {

        return (String) recordIndex.get(id);
    }

    /**
     * In other stores it returns the first record, in id order, whose leading string starts with
     * id, so "ab" also matches a record stored for "abc". Opening with create true makes an empty
     * store when none exists, and then the result is -1.
     */
    private int findRecordIndex(String storeName, String id) {

        if (storeName.equals(settingsPrefix)) {
            Integer integer = (Integer) indexCache.get(id);

            if (integer != null) {
                return integer.intValue();
            } else {
                return -1;
            }
        }

        RecordStore store = null;
        
        int recId = -1;

        RecordBuffer recReader = new RecordBuffer();

        try {

            store = RecordStore.openRecordStore(storeName, true);

            // Record ids run up to the next id; a deleted record leaves its id unused.
            int numRecords = store.getNextRecordID() - 1;

            if (numRecords > 0) {

                for (int i = 1; i <= numRecords; i++) {

                    String storedId = null;
                    try {
                        recReader.setData(store.getRecord(i));
                    } catch (InvalidRecordIDException pGap) {
                        continue;
                    }
                    storedId = recReader.readString();

                    if (storedId.startsWith(id)) {

                        recId = i;
                        break;
                    }
                }
            }

            store.closeRecordStore();
        } catch (Exception pError) {
        }

        return recId;
    }

    /**
     * Writes the same layout loadRecords reads, a count and then id/location pairs, into record 1
     * of the fixed index store.
     */
    public final synchronized void saveRecords() {

        if (dirty) {

            Enumeration ids = recordIndex.keys();
            RecordBuffer recWriter = new RecordBuffer();
            recWriter.resetOutput();
            recWriter.writeInt(recordIndex.size());

            while (ids.hasMoreElements()) {

                final String id = (String) ids.nextElement();
                recWriter.writeString(id);
                recWriter.writeString(recordIndex.get(id).toString());
            }

            final int size = recWriter.size();
            RecordBuffer.saveRecord("siiirms", 1, recWriter.toByteArray(), size);
            dirty = false;
        }
    }

    /**
     * Each record holds the id string and then buf from off for len bytes. An id already in
     * recordIndex is written again at its stored store and record id; any other id goes to
     * locationStore, or to defaultStore when that is null, with record id -1.
     */
    public final synchronized boolean storeBytes(String locationStore, String id, byte[] buf, int off, int len) {

        boolean result = true;

        if (locationStore == null) {

            locationStore = defaultStore;
        }

        int recordId = -1;

        final int idSize = id.length();

        String location = getRecordLocation(id);

        if (location != null) {

            locationStore = baseName(location);
            recordId = parseStoreIndex(location);
        }

        RecordBuffer recWriter = new RecordBuffer();
        recWriter.resetOutput();
        recWriter.writeString(id);
        recWriter.writeSlice(buf, off, len);
        final int size = recWriter.size();
        int index = RecordBuffer.saveRecord(locationStore, recordId,
                recWriter.toByteArray(), size);

        // store full: continue in the next numbered store
        if (RecordBuffer.lastException != null && RecordBuffer.lastException instanceof RecordStoreFullException) {

            locationStore = nextStoreName(locationStore);
            index = RecordBuffer.saveRecord(locationStore, -1, recWriter.toByteArray(), size);
            // Later new records go straight to the new store.
            defaultStore = locationStore;
        }

        // A rewrite in place keeps its record id and location.
        if (index > 0) {

            recordIndex.put(id, storeNameFor(locationStore, index));
            dirty = true;
        } else {

            result = false;
            // Store names pile up in lastError across failed calls.
            lastError = (lastError != null) ? lastError + RecordBuffer.getLastStoreName()
                    : RecordBuffer.getLastStoreName();
        }

        return result;
    }

    /**
     * Reads the record at the indexed location, skips the leading id string and returns the byte
     * block after it. An id not in the index, or any read failure, gives null.
     */
    private byte[] readRecordBytes(String id) {

        byte[] data = null;

        String location = getRecordLocation(id);

        if (location != null) {

            String storeName = baseName(location);
            int locationIndex = parseStoreIndex(location);

            RecordStore store = null;
            RecordBuffer recReader;

            try {

                store = RecordStore.openRecordStore(storeName, true);
                byte[] recData = store.getRecord(locationIndex);
                recReader = new RecordBuffer();
                recReader.setData(recData);
                String recId = recReader.readString();
                data = recReader.readBytes();
                RecordBuffer.stripLengthPrefix(data);
                store.closeRecordStore();

            } catch (Exception pError) {
                try {
                    store.closeRecordStore();
                } catch (Exception pClose) {
                }
            }
        }

        return data;
    }

    /**
     * Reads a class-path resource one byte at a time; a missing resource or a read error gives
     * null.
     */
    private static byte[] readResource(String name) {

        byte[] res = null;
        Object obj = new Object();
        InputStream is = null;

        try {

            is = obj.getClass().getResourceAsStream(name);

            if (is != null) {

                int b = -1;
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();

                while ((b = is.read()) >= 0) {

                    outStream.write(b);
                }

                res = outStream.toByteArray();
            }
        } catch (Exception pError) {

            res = null;
        }

        try {
            if (is != null) {
                is.close();
            }
        } catch (Exception pError) {
        }

        return res;
    }

    /**
     * Splits the resource on '\n', decoding each line as UTF-8 and trimming it, so a '\r' before
     * '\n' is removed. An empty line adds "", and so does the end of stream when the text ends
     * with a newline; 0 bytes are skipped.
     */
    private static final void readLines(String url, Vector vector) {

        Object obj = new Object();
        InputStream is = null;
        int b = -1;
        int numReads = 0;
        boolean end = false;

        try {

            is = obj.getClass().getResourceAsStream(url);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();

            // Starting at -1 keeps the final -1 read out of the count, so a 10-byte resource
            // leaves 10.
            readCount = -1;
            byteSum = 0;

            if (is != null) {

                do {

                    b = is.read();
                    readCount++;

                    switch (b) {

                        case -1:

                        // fall-through...
                        case '\n':

                            if (outStream.size() > 0) {

                                vector.addElement(new String(outStream.toByteArray(), "UTF-8").trim());
                                numReads = 0;
                                outStream.reset();
                            } else {
                                vector.addElement("");
                            }

                            break;
                        case 0:
                            break;
                        default:

                            // sums sampled bytes of each line, see getByteSum()
                            if (numReads == 0 || numReads == 15 || numReads == 30 || numReads == 45) {

                                byteSum += b;
                            }

                            numReads++;
                            outStream.write(b);
                    }

                    if (b == -1) {

                        end = true;
                    }

                } while (!end);
            }

        } catch (Exception pError) {
        }

        try {
            if (is != null) {
                is.close();
            }
        } catch (Exception pError) {
        }
    }

    /**
     * Writes each settingsMap pair, trimmed, as key and value strings into records 1, 2 and so on
     * of the updated-settings store, in the table's enumeration order; the first failed write
     * stops it and returns false.
     */
    public final synchronized boolean saveSettings() {

        boolean saved = true;
        Enumeration keys = settingsMap.keys();
        RecordBuffer recWriter;
        int record = 1;

        recWriter = new RecordBuffer();

        while (keys.hasMoreElements()) {

            recWriter.resetOutput();

            String key = (String) keys.nextElement();
            String value = (String) settingsMap.get(key);
            recWriter.writeString(key.trim());
            recWriter.writeString(value.trim());

            if (RecordBuffer.saveRecord(updatedSettingsStore, record,
                    recWriter.toByteArray(), recWriter.size()) <= -1) {
                saved = false;
                break;
            }

            record++;
        }

        return saved;
    }

    /**
     * Each record of the updated-settings store is a key and value that goes into settingsMap and,
     * through updateEntry, into the list, so stored changes win over loaded entries. entries must
     * already hold a key list, since updateEntry reads element 0.
     */
    private synchronized void loadSettings() {

        RecordStore store = null;
        RecordEnumeration recs = null;
        byte[] recData = null;
        String key = null;
        String value = null;
        settingsMap.clear();
        RecordBuffer recReader = new RecordBuffer();

        try {

            store = RecordStore.openRecordStore(updatedSettingsStore, false);

            if (store.getNumRecords() > 0) {

                recs = store.enumerateRecords(null, null, false);

                while (recs.hasNextElement()) {

                    int recordId = recs.nextRecordId();
                    recData = store.getRecord(recordId);

                    if (recData != null) {

                        recReader.setData(recData);
                        key = recReader.readString();
                        value = recReader.readString();

                        settingsMap.put(key, value);
                        updateEntry(key, value);
                    }
                }
                recs.destroy();
            }

            store.closeRecordStore();
        } catch (Exception pError) {
        }
    }

    /**
     * Sums the signed UTF-8 bytes of the value, so bytes of 0x80 and above count as negative: "AB"
     * gives 131. An unknown key gives 0 because the exception is caught.
     */
    public final int checksum(String key) {

        int sum = 0;

        try {

            byte[] b = getString(key).getBytes("UTF-8");

            for (int i = 0; i < b.length; i++) {

                sum += b[i];
            }
        } catch (Exception pError) {
        }

        return sum;
    }

    public static long getByteSum() {

        return byteSum;
    }

    public static long getReadCount() {

        return readCount;
    }
}
