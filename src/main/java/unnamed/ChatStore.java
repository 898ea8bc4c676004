/*
 * Keeps one account's contact list as alphabetically ordered named groups plus two built-in
 * groups, a general group and an unfiled group, and flattens them into visibleItems, the rows a
 * list screen indexes with topRow and selectedRow. Mutators change groups or contacts and mostly
 * set dirty, but visibleItems only reflects them after rebuildVisibleList runs again.
 * rebuildVisibleList reads chat history through the account, so attach must come first. Named
 * groups are written by saveToStore and read back by loadFromStore from a record store named after
 * the protocol, and only for the same login.
 */
package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import ts.im.ui.IM;

public final class ChatStore
{
    /**
     * Number of contacts listed under expanded named groups in the last rebuildVisibleList.
     */
    private int visibleContactCount;
    /**
     * Built-in group names are shared by all instances and filled from settings by the first
     * constructor; findGroup matches them exactly, isSpecialGroup ignoring case.
     */
    public static String generalGroupName;
    public static String unfiledGroupName;
    /**
     * Named groups only, kept in case-insensitive alphabetical order by insertGroup, which is why
     * getFirstGroupName returns the alphabetically first name.
     */
    private Vector groups;
    /**
     * Flattened rows mixing ContactEntry headers and ContactInfo contacts; the vector is also the
     * lock for rebuilds, row reads and markDirty.
     */
    public Vector visibleItems;
    public int topRow;
    public int selectedRow;
    private Account account;
    /**
     * Not part of groups; rebuildVisibleList empties it and refills it with every contact whose
     * state isValidState rejects.
     */
    private ContactEntry generalGroup;
    /**
     * Holds contacts added through addContact, separate from the named groups; it is always the
     * first row.
     */
    private ContactEntry unfiledGroup;
    /**
     * When true, a contact with an active chat history reopens a closed unfiled group during a
     * rebuild; ContactEntry.toggleVisibility clears it whenever a group is closed.
     */
    public boolean showOnlineFirst;
    public boolean dirty;
    
    static {
        ChatStore.generalGroupName = null;
        ChatStore.unfiledGroupName = null;
    }
    
    public final void attach(final Account account) {
        this.account = account;
    }
    
    public ChatStore() {
        this.visibleContactCount = 0;
        this.selectedRow = 0;
        this.showOnlineFirst = true;
        this.dirty = false;
        // The names are loaded only while still null, so later instances reuse the first lookup.
        if (ChatStore.generalGroupName == null) {
            ChatStore.generalGroupName = AppController.settings.getEntry(StringKeys.GENERAL_GROUP);
        }
        if (ChatStore.unfiledGroupName == null) {
            ChatStore.unfiledGroupName = AppController.settings.getEntry(StringKeys.UNFILED_GROUP);
        }
        this.groups = new Vector();
        this.visibleItems = new Vector(32, 1);
        // Visibility 1 lists a group's contacts in the rows: the general group starts collapsed
        // and the unfiled group expanded.
        this.generalGroup = new ContactEntry(ChatStore.generalGroupName, 0);
        this.unfiledGroup = new ContactEntry(ChatStore.unfiledGroupName, 1);
    }
    
    /**
     * Adds alias to the unfiled group and makes that group visible. An entry in a named group
     * supplies title and state; otherwise nickname is used when non-empty. If alias is already
     * unfiled its entry stays unchanged, yet selectedRow still rises.
     */
    public final void addContact(String alias, String nickname, long lastUpdated) {
        String title = null;
        final ContactInfo contact = this.findEntry(alias);
        int state = 0;
        if (contact != null) {
            title = contact.getTitle();
            state = contact.state;
        }
        else if (!GraphicsUtils.isEmpty(nickname)) {
            title = nickname;
        }
        this.unfiledGroup.addContactWithTime(alias, title, state, lastUpdated);
        this.dirty = true;
        if (this.unfiledGroup.visibility == 0) {
            this.unfiledGroup.visibility = 1;
        }
        ++this.selectedRow;
    }
    
    /**
     * selectedRow never drops below 0, even when alias was never added.
     */
    public final void removeContact(final String alias) {
        if (this.selectedRow > 0) {
            --this.selectedRow;
        }
        this.unfiledGroup.removeContact(alias);
        this.dirty = true;
    }
    
    public final void clearContacts() {
        this.unfiledGroup.clearEntries();
        this.dirty = true;
    }
    
    public final void markDirty() {
        synchronized (this.visibleItems) {
            this.dirty = true;
        }
    }
    
    public final void toggleDirty() {
        this.dirty = !this.dirty;
    }
    
    /**
     * An empty or null name yields null; an existing group matched ignoring case is returned as
     * is, and only a new group sets dirty.
     */
    private ContactEntry getOrCreateGroup(final String name) {
        if (GraphicsUtils.isEmpty(name)) {
            return null;
        }
        ContactEntry contactEntry;
        if ((contactEntry = this.findGroup(name)) == null) {
            contactEntry = new ContactEntry(name, 1);
            this.insertGroup(contactEntry);
            this.dirty = true;
        }
        return contactEntry;
    }
    
    /**
     * Scans for the first group whose lowercased name sorts after the new one and inserts there;
     * an equal name ignoring case inserts nothing. Example: with "Family" and "Work", "friends"
     * stops at "work" and lands at index 1.
     */
    private void insertGroup(final ContactEntry contactEntry) {
        int i = 0;
        final String string = contactEntry.name.toLowerCase();
        while (i < this.groups.size()) {
            final ContactEntry contactEntry2;
            if ((contactEntry2 = (ContactEntry)this.groups.elementAt(i)).name.toLowerCase().compareTo(string.toLowerCase()) == 0) {
                return;
            }
            if (contactEntry2.name.toLowerCase().compareTo(string.toLowerCase()) > 0) {
                break;
            }
            ++i;
        }
        if (!this.groups.contains(contactEntry)) {
            this.groups.insertElementAt(contactEntry, i);
        }
    }
    
    public final void removeGroup(final String name) {
        final ContactEntry group;
        if ((group = this.findGroup(name)) != null) {
            this.groups.removeElement(group);
            this.dirty = true;
        }
    }
    
    /**
     * getGroupNames returns a new vector, so removing groups inside the first loop does not shift
     * that loop. contains compares exactly, so a stored group whose name differs only in case is
     * removed and then recreated empty by the second loop.
     */
    public final void syncGroups(final Vector names) {
        final Vector groupNames = this.getGroupNames();
        for (int i = 0; i < groupNames.size(); ++i) {
            final String name;
            if (!names.contains(name = (String)groupNames.elementAt(i))) {
                this.removeGroup(name);
            }
        }
        for (int j = 0; j < names.size(); ++j) {
            this.getOrCreateGroup((String)names.elementAt(j));
        }
        this.dirty = true;
    }
    
    /**
     * An existing alias in the group is left unchanged, since ContactEntry.addContact returns the
     * old entry without applying nickname or state.
     */
    public final void addToGroup(final String groupName, final String alias, final String nickname, final int state) {
        if (GraphicsUtils.isEmpty(groupName)) {
            return;
        }
        ContactEntry contactEntry;
        if ((contactEntry = this.findGroup(groupName)) == null) {
            contactEntry = new ContactEntry(groupName, 1);
            this.insertGroup(contactEntry);
        }
        contactEntry.addContact(alias, nickname, state);
        this.dirty = true;
    }
    
    public final void setGroupDisplayName(final String groupName, final String displayName) {
        final ContactEntry group;
        if ((group = this.findGroup(groupName)) != null) {
            group.displayName = displayName;
        }
    }
    
    /**
     * Leaves the group holding exactly the given aliases. Contacts already present keep their
     * nickname and state; new ones start at state 0.
     */
    public final void setGroupContacts(final String groupName, final Vector aliases, final Vector nicknames) {
        ContactEntry contactEntry;
        if ((contactEntry = this.findGroup(groupName)) == null) {
            contactEntry = new ContactEntry(groupName, 1);
            this.insertGroup(contactEntry);
        }
        else {
            final Enumeration entries = contactEntry.getEntries();
            while (entries.hasMoreElements()) {
                final String alias = ((ContactInfo)entries.nextElement()).alias;
                if (!aliases.contains(alias)) {
                    contactEntry.removeContact(alias);
                }
            }
        }
        // Nicknames missing for later aliases become "": aliases a, b, c with nicknames x gives b
        // and c an empty nickname.
        for (int i = 0; i < aliases.size(); ++i) {
            contactEntry.addContact((String)aliases.elementAt(i), (nicknames.size() <= i) ? "" : ((String)nicknames.elementAt(i)), 0);
        }
        this.dirty = true;
    }
    
    /**
     * dirty is only set when the group exists and at least one alias is given.
     */
    public final void removeContactsFromGroup(final String groupName, final Vector aliases) {
        final ContactEntry group;
        if ((group = this.findGroup(groupName)) != null) {
            for (int i = 0; i < aliases.size(); ++i) {
                group.removeContact((String)aliases.elementAt(i));
                this.dirty = true;
            }
        }
    }
    
    public final void removeContactFromGroup(final String groupName, final String alias) {
        final ContactEntry group;
        if ((group = this.findGroup(groupName)) != null) {
            group.removeContact(alias);
            this.dirty = true;
        }
    }
    
    /**
     * Applies state, priority and nickname in every named group holding alias, then only the
     * nickname in the unfiled group. Returns at once when no named group holds alias, so the
     * unfiled copy is then not renamed. dirty is not set.
     */
    public final void updateContact(final String alias, final int state, final int priority, final boolean b, final String nickname) {
        final Vector groupNames;
        if ((groupNames = this.getGroupNamesOf(alias)).size() == 0) {
            return;
        }
        for (int i = 0; i < groupNames.size(); ++i) {
            final ContactEntry group;
            if ((group = this.findGroup((String)groupNames.elementAt(i))) != null) {
                group.updateContactState(alias, state, priority, b, nickname);
            }
        }
        this.unfiledGroup.setContactName(alias, nickname);
    }
    
    /**
     * Updates the flag in every named group holding alias and in the unfiled group. b2 is passed
     * through as the last argument of ContactEntry.setContactFlag.
     */
    public final void setContactFlag(final String alias, final boolean b, final boolean b2) {
        final Vector groupNames = this.getGroupNamesOf(alias);
        for (int i = 0; i < groupNames.size(); ++i) {
            final ContactEntry group;
            if ((group = this.findGroup((String)groupNames.elementAt(i))) != null) {
                group.setContactFlag(alias, b, b2);
            }
        }
        this.unfiledGroup.setContactFlag(alias, b, b2);
        this.dirty = true;
    }
    
    /**
     * Unlike most mutators this does not set dirty; the caller must rebuild or redraw.
     */
    public final void clearAll() {
        this.groups.removeAllElements();
        this.unfiledGroup.clearEntries();
        this.resetVisibleList();
        this.topRow = 0;
        this.selectedRow = 0;
    }
    
    /**
     * The general group is emptied too because rebuildVisibleList refills it from scratch on each
     * pass.
     */
    private void resetVisibleList() {
        this.visibleItems.removeAllElements();
        this.visibleItems.trimToSize();
        this.generalGroup.clearEntries();
    }
    
    /**
     * Returns a new vector in the groups' alphabetical order, so callers may change groups while
     * walking it.
     */
    public final Vector getGroupNames() {
        final Vector vector = new Vector(this.groups.size());
        for (int i = 0; i < this.groups.size(); ++i) {
            vector.addElement(((ContactEntry)this.groups.elementAt(i)).name);
        }
        return vector;
    }
    
    /**
     * Names of named groups holding alias, compared exactly; built-in groups are not searched.
     */
    private Vector getGroupNamesOf(final String alias) {
        final Vector vector = new Vector(this.groups.size());
        for (int i = 0; i < this.groups.size(); ++i) {
            final ContactEntry contactEntry = (ContactEntry)this.groups.elementAt(i);
            final Enumeration entries = contactEntry.getEntries();
            while (entries.hasMoreElements()) {
                if (((ContactInfo)entries.nextElement()).alias.equals(alias)) {
                    vector.addElement(contactEntry.name);
                }
            }
        }
        return vector;
    }
    
    /**
     * Compares ignoring case against both built-in names, so it needs a constructed ChatStore to
     * have loaded them.
     */
    public static boolean isSpecialGroup(final String name) {
        boolean b = false;
        final String lowerCase = name.toLowerCase();
        if (lowerCase.equals(ChatStore.generalGroupName.toLowerCase()) || lowerCase.equals(ChatStore.unfiledGroupName.toLowerCase())) {
            b = true;
        }
        return b;
    }
    
    /**
     * Matches alias ignoring case and returns the first holding group in alphabetical order, or
     * null; built-in groups are not searched.
     */
    public final String findGroupName(final String alias) {
        for (int i = 0; i < this.groups.size(); ++i) {
            final ContactEntry contactEntry = (ContactEntry)this.groups.elementAt(i);
            final Enumeration entries = contactEntry.getEntries();
            while (entries.hasMoreElements()) {
                if (GraphicsUtils.equalsIgnoreCase(((ContactInfo)entries.nextElement()).alias, alias)) {
                    return contactEntry.name;
                }
            }
        }
        return null;
    }
    
    /**
     * Exact alias match across named groups only; the first group in alphabetical order wins when
     * several hold the alias.
     */
    public final ContactInfo findEntry(final String alias) {
        for (int i = 0; i < this.groups.size(); ++i) {
            final Enumeration entries = ((ContactEntry)this.groups.elementAt(i)).getEntries();
            while (entries.hasMoreElements()) {
                final ContactInfo contact;
                if ((contact = (ContactInfo)entries.nextElement()).alias.equals(alias)) {
                    return contact;
                }
            }
        }
        return null;
    }
    
    /**
     * Built-in names are matched exactly before named groups, which are matched ignoring case and
     * scanned from the end; null yields null.
     */
    public final ContactEntry findGroup(final String name) {
        if (name != null) {
            if (name.equals(ChatStore.generalGroupName)) {
                return this.generalGroup;
            }
            if (name.equals(ChatStore.unfiledGroupName)) {
                return this.unfiledGroup;
            }
            int n = this.groups.size();
            while (--n >= 0) {
                if (GraphicsUtils.equalsIgnoreCase(name, ((ContactEntry)this.groups.elementAt(n)).name)) {
                    return (ContactEntry)this.groups.elementAt(n);
                }
            }
        }
        return null;
    }
    
    /**
     * Empty alias or unknown group yields null; the alias lookup inside the group is exact.
     */
    public final ContactInfo findContactInGroup(final String groupName, final String alias) {
        if (GraphicsUtils.isEmpty(alias)) {
            return null;
        }
        ContactEntry contactEntry;
        if ((contactEntry = this.findGroup(groupName)) == null) {
            return null;
        }
        return contactEntry.getContact(alias);
    }
    
    public static boolean isContact(final Object o) {
        if (o instanceof ContactInfo) {
            return true;
        }
        return false;
    }
    
    /**
     * Past the end returns null; a negative index throws from elementAt.
     */
    public final Object getVisibleItem(final int index) {
        synchronized (this.visibleItems) {
            if (index < this.visibleItems.size()) {
                return this.visibleItems.elementAt(index);
            }
            return null;
        }
    }
    
    /**
     * Header rows and positions past the end yield null.
     */
    public final String getVisibleContactName(final int index) {
        final Object visibleItem;
        if ((visibleItem = this.getVisibleItem(index)) != null && visibleItem instanceof ContactInfo) {
            return ((ContactInfo)visibleItem).alias;
        }
        return null;
    }
    
    /**
     * A contact row gives the name of the group that owns it, a header row its own name.
     */
    public final String getVisibleDisplayName(final int index) {
        final Object visibleItem;
        if ((visibleItem = this.getVisibleItem(index)) != null) {
            if (visibleItem instanceof ContactInfo) {
                return ((ContactInfo)visibleItem).group.name;
            }
            return ((ContactEntry)visibleItem).name;
        }
        return null;
    }
    
    /**
     * Uses equals through Vector.indexOf and returns -1 when the item is not a row.
     */
    public final int indexOfVisibleItem(final Object o) {
        return this.visibleItems.indexOf(o);
    }
    
    /**
     * Rows come out as: the unfiled header, its contacts by recency if expanded, then each
     * non-empty-named group's header and its sorted contacts, and finally the general header with
     * its sorted contacts if expanded.
     */
    public final void rebuildVisibleList() {
        synchronized (this.visibleItems) {
            try {
                this.resetVisibleList();
                // The unfiled header is added even when the group is empty or collapsed.
                this.visibleItems.addElement(this.unfiledGroup);
                final Enumeration entries = this.unfiledGroup.getEntries();
                while (entries.hasMoreElements()) {
                    final ContactInfo contact = (ContactInfo)entries.nextElement();
                    final ChatHistory history;
                    // Needs attach to have been called, since the account's chat view supplies the
                    // histories.
                    if ((history = this.account.getChatView().get(contact.alias)) != null && history.active && this.showOnlineFirst && this.unfiledGroup.visibility == 0) {
                        this.unfiledGroup.visibility = 1;
                    }
                }
                if (this.unfiledGroup.visibility == 1) {
                    final Vector byAge = this.sortByAge(this.unfiledGroup.getEntries());
                    for (int i = 0; i < byAge.size(); ++i) {
                        this.visibleItems.addElement(byAge.elementAt(i));
                    }
                }
                this.visibleContactCount = 0;
                // contacts with a valid state go into their open group sorted by title, the others into the general group
                for (int j = 0; j < this.groups.size(); ++j) {
                    final ContactEntry group;
                    final String name;
                    if (!GraphicsUtils.isEmpty(name = (group = (ContactEntry)this.groups.elementAt(j)).name)) {
                        this.visibleItems.addElement(group);
                        // size is the index just past this group's header, so the title sort below
                        // only scans this group's own rows.
                        final int size = this.visibleItems.size();
                        final Enumeration entries2 = group.getEntries();
                        while (entries2.hasMoreElements()) {
                            final ContactInfo contact;
                            if (ContactInfo.isValidState((contact = (ContactInfo)entries2.nextElement()).state)) {
                                // Contacts of a collapsed group are neither listed nor counted,
                                // and are not moved to the general group either.
                                if (group.visibility == 1) {
                                    ++this.visibleContactCount;
                                    final String lowerCase = contact.getTitle().toLowerCase();
                                    // Insertion sort: walks to the first row whose title sorts
                                    // after this one. Example: Bob already at size, then amy stops
                                    // at Bob ("bob" > "amy") and goes before it.
                                    int k = size;
                                    while (k < this.visibleItems.size()) {
                                        final String lowerCase2 = ((ContactInfo)this.visibleItems.elementAt(k)).getTitle().toLowerCase();
                                        if (lowerCase2.compareTo(lowerCase) > 0) {
                                            break;
                                        }
                                        ++k;
                                    }
                                    this.visibleItems.insertElementAt(contact, k);
                                }
                            }
                            else {
                                // addEntry skips an alias already present, so a contact in several
                                // groups is listed once under general.
                                this.generalGroup.addEntry(contact);
                            }
                        }
                    }
                }
                // size2 is the general header's index, so its sorted contacts start at size2 + 1.
                final int size2 = this.visibleItems.size();
                this.visibleItems.addElement(this.generalGroup);
                if (this.generalGroup.visibility == 1) {
                    final Enumeration entries3 = this.generalGroup.getEntries();
                    while (entries3.hasMoreElements()) {
                        final ContactInfo contact = (ContactInfo)entries3.nextElement();
                        final String lowerCase3 = contact.getTitle().toLowerCase();
                        int l = size2 + 1;
                        while (l < this.visibleItems.size()) {
                            final String lowerCase4 = ((ContactInfo)this.visibleItems.elementAt(l)).getTitle().toLowerCase();
                            if (lowerCase4.compareTo(lowerCase3) > 0) {
                                break;
                            }
                            ++l;
                        }
                        this.visibleItems.insertElementAt(contact, l);
                    }
                }
                this.visibleItems.trimToSize();
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * A header row toggles its own group; a contact row toggles its own group only when it is
     * neither idle nor enabled, and the general group otherwise.
     */
    public final void markItemChanged(final Object item) {
        ContactEntry visibilityGroup;
        if (item instanceof ContactEntry) {
            visibilityGroup = (ContactEntry)item;
        }
        else {
            final ContactInfo contact = (ContactInfo)item;
            if (!contact.isIdle() && !contact.enabled) {
                visibilityGroup = contact.group;
            }
            else {
                visibilityGroup = this.generalGroup;
            }
        }
        visibilityGroup.toggleVisibility();
        this.dirty = true;
    }
    
    /**
     * Record 1 holds the login, the group count, then per group its name, contact count and for
     * each contact alias, nickname, state int and flag byte, the same order saveToStore writes.
     */
    public final boolean loadFromStore(final Account account) {
        boolean loaded = true;
        RecordStore store = null;
        try {
            final String storeName;
            if ((store = RecordStore.openRecordStore(storeName = "lists" + account.protocol, false)).getNumRecords() > 0) {
                final RecordBuffer reader = new RecordBuffer();
                reader.setData(store.getRecord(1));
                String login = account.serverAddress;
                final String storedLogin = reader.readString();
                boolean isMsn = false;
                // For msn the account login is normalized before comparing, matching how
                // saveToStore wrote it.
                if (account.protocol.equals("msn")) {
                    login = IM.normalizeLogin(login);
                    isMsn = true;
                }
                // A stored list for another login is deleted, and true is still returned with
                // nothing loaded.
                if (login.equals(storedLogin)) {
                    for (int groupCount = reader.readInt(), i = 0; i < groupCount; ++i) {
                        String groupName;
                        if (!GraphicsUtils.isEmpty(groupName = reader.readString())) {
                            // getOrCreateGroup and addToGroup resolve the same group, so group is
                            // the one receiving the contacts.
                            final ContactEntry group = this.getOrCreateGroup(groupName);
                            for (int contactCount = reader.readInt(), j = 0; j < contactCount; ++j) {
                                final String alias = reader.readString();
                                final String nickname = reader.readString();
                                final int state = reader.readInt();
                                final byte flag = reader.readByteValue();
                                this.addToGroup(groupName, alias, nickname, state);
                                // A stored flag of 1 restores enabled; for msn b is true, leaving
                                // state and count untouched.
                                if (flag == 1) {
                                    group.setContactFlag(alias, true, isMsn);
                                }
                            }
                        }
                    }
                }
                else {
                    try {
                        // an open store cannot be deleted
                        store.closeRecordStore();
                        RecordStore.deleteRecordStore(storeName);
                        return loaded;
                    }
                    catch (Exception ex) {}
                }
            }
            store.closeRecordStore();
        }
        catch (Exception ex2) {
            loaded = false;
            try {
                store.closeRecordStore();
            }
            catch (Exception ex3) {}
        }
        return loaded;
    }
    
    /**
     * Only named groups are written; the unfiled and general groups are not persisted. Returns
     * false when any step throws.
     */
    public final boolean saveToStore(final Account account) {
        final String storeName = "lists" + account.protocol;
        boolean saved = true;
        try {
            final RecordBuffer writer = new RecordBuffer();
            writer.resetOutput();
            String login = account.serverAddress;
            if (account.protocol.equals("msn")) {
                login = IM.normalizeLogin(login);
            }
            writer.writeString(login);
            writer.writeInt(this.groups.size());
            for (int i = 0; i < this.groups.size(); ++i) {
                final ContactEntry contactEntry = (ContactEntry)this.groups.elementAt(i);
                writer.writeString(contactEntry.name);
                writer.writeInt(contactEntry.getContactCount());
                final Enumeration entries = contactEntry.getEntries();
                while (entries.hasMoreElements()) {
                    final ContactInfo contact = (ContactInfo)entries.nextElement();
                    final String alias = contact.alias;
                    // A null nickname is written as "", so it reads back as an empty string.
                    final String nickname = (contact.nickname != null) ? contact.nickname : "";
                    writer.writeString(alias);
                    writer.writeString(nickname);
                    writer.writeInt(contact.state);
                    writer.writeByte(contact.enabled ? ((byte)1) : ((byte)0));
                }
            }
            RecordBuffer.saveRecord(storeName, 1, writer.toByteArray(), writer.size());
        }
        catch (Exception ex) {
            saved = false;
        }
        return saved;
    }
    
    /**
     * Looks only in the unfiled group and returns "" when the alias is absent there.
     */
    public final String getDisplayName(final String alias) {
        final ContactInfo contact;
        if ((contact = this.getContact(alias)) != null) {
            return contact.getTitle();
        }
        return "";
    }
    
    /**
     * findGroupName matches the alias ignoring case, but findContactInGroup looks up the exact
     * key. So a case difference returns alias unchanged.
     */
    public final String resolveName(final String alias) {
        String name = alias;
        final String groupName;
        ContactInfo contactInGroup;
        if ((groupName = this.findGroupName(alias)) != null && (contactInGroup = this.findContactInGroup(groupName, alias)) != null) {
            name = contactInGroup.getTitle();
        }
        return name;
    }
    
    /**
     * For each contact the alias is checked before the title, both ignoring case; groups are
     * searched in alphabetical order.
     */
    public final ContactInfo findContactByNameOrDisplay(final String name) {
        for (int i = 0; i < this.groups.size(); ++i) {
            final Enumeration entries = ((ContactEntry)this.groups.elementAt(i)).getEntries();
            while (entries.hasMoreElements()) {
                final ContactInfo contact = (ContactInfo)entries.nextElement();
                if (GraphicsUtils.equalsIgnoreCase(contact.alias, name)) {
                    return contact;
                }
                if (GraphicsUtils.equalsIgnoreCase(contact.getTitle(), name)) {
                    return contact;
                }
            }
        }
        return null;
    }
    
    // sorts the unfiled group's contacts by time since their last update; the argument is not used
    private Vector sortByAge(final Enumeration enumeration) {
        final Vector ages = new Vector();
        final Vector contacts = new Vector();
        // Age is now minus lastUpdated, so the smallest age, the latest update, comes first.
        // Example: at time 1000, A updated at 900 and B at 990 give ages 100 and 10, so B precedes
        // A.
        final long time = new Date().getTime();
        final Enumeration entries = this.unfiledGroup.getEntries();
        while (entries.hasMoreElements()) {
            final ContactInfo contact;
            contacts.addElement(contact = (ContactInfo)entries.nextElement());
            ages.addElement(new Long(time - contact.lastUpdated));
        }
        // Exchange sort over two parallel vectors; each swap moves the age and its contact
        // together so index i in both keeps referring to one contact.
        for (int i = 0; i < ages.size(); ++i) {
            for (int j = i + 1; j < ages.size(); ++j) {
                if ((long)ages.elementAt(i) > (long)ages.elementAt(j)) {
                    final long longValue = (long)ages.elementAt(i);
                    final ContactInfo contact = (ContactInfo)contacts.elementAt(i);
                    ages.setElementAt(ages.elementAt(j), i);
                    ages.setElementAt(new Long(longValue), j);
                    contacts.setElementAt(contacts.elementAt(j), i);
                    contacts.setElementAt(contact, j);
                }
            }
        }
        return contacts;
    }
    
    public final String getFirstGroupName() {
        String s = null;
        if (this.groups.size() > 0) {
            s = ((ContactEntry)this.groups.elementAt(0)).name;
        }
        return s;
    }
    
    /**
     * Exact alias lookup in the unfiled group only.
     */
    public final ContactInfo getContact(final String alias) {
        return this.unfiledGroup.getContact(alias);
    }
}
