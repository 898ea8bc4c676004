/*
 * A group of contacts keyed by alias, with a visibility flag (1 means its contacts are listed) and
 * onlineCount, the number of entries whose state ContactInfo.isValidState accepts. Each add, state
 * change, flag change and removal adjusts onlineCount so getCountLabel can report it against the
 * total. Adding never replaces an existing alias. removeContact and toggleVisibility reach the
 * current account's list through IM, so that instance must already hold an account.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import ts.im.ui.IM;

public final class ContactEntry
{
    public String name;
    private Hashtable entries;
    public int visibility;
    private int onlineCount;
    /**
     * Reused by getCountLabel; each call returns a new String built from it.
     */
    private StringBuffer labelBuffer;
    /**
     * When non-empty, getTitle shows this instead of name.
     */
    public String displayName;
    
    public ContactEntry(final String name, final int visibility) {
        this.labelBuffer = new StringBuffer(8);
        this.name = name;
        this.entries = new Hashtable(10);
        this.visibility = visibility;
        this.onlineCount = 0;
    }
    
    public final String getTitle() {
        if (!GraphicsUtils.isEmpty(this.displayName)) {
            return this.displayName;
        }
        return this.name;
    }
    
    /**
     * Stores the given object itself, so its group field still names the group it came from; the
     * general group relies on this.
     */
    public final void addEntry(final ContactInfo contact) {
        if (this.getContact(contact.alias) == null) {
            this.entries.put(contact.alias, contact);
            if (ContactInfo.isValidState(contact.state)) {
                ++this.onlineCount;
            }
        }
    }
    
    public final ContactInfo addContact(final String alias, final String nickname, int state) {
        ContactInfo contact;
        if ((contact = this.getContact(alias)) == null) {
            // A state of -1 is stored as 0; an existing alias is returned unchanged with nickname
            // and state ignored.
            if (state == -1) {
                state = 0;
            }
            contact = new ContactInfo(this, alias, nickname, state);
            this.entries.put(alias, contact);
            if (ContactInfo.isValidState(state)) {
                ++this.onlineCount;
            }
        }
        return contact;
    }
    
    public final ContactInfo addContactWithTime(final String alias, final String nickname, int state, final long lastUpdated) {
        ContactInfo contact;
        if ((contact = this.getContact(alias)) == null) {
            if (state == -1) {
                state = 0;
            }
            contact = new ContactInfo(this, alias, nickname, state, lastUpdated);
            this.entries.put(alias, contact);
            if (ContactInfo.isValidState(state)) {
                ++this.onlineCount;
            }
        }
        return contact;
    }
    
    public final void setContactName(final String alias, final String nickname) {
        final ContactInfo contact;
        if ((contact = this.getContact(alias)) != null && nickname != null) {
            contact.nickname = nickname;
        }
    }
    
    public final void setContactFlag(final String alias, final boolean enabled, final boolean b) {
        final ContactInfo contact;
        if ((contact = this.getContact(alias)) != null) {
            // With b false and an online state, flagging lowers onlineCount and unflagging raises
            // it. With b true the count and the state are left alone; flagging with b false forces
            // state 0.
            if (ContactInfo.isValidState(contact.state) && !b) {
                if (contact.enabled) {
                    if (!enabled) {
                        ++this.onlineCount;
                    }
                }
                else if (enabled) {
                    --this.onlineCount;
                }
            }
            contact.enabled = enabled;
            if (contact.enabled && !b) {
                contact.state = 0;
            }
        }
    }
    
    /**
     * Nickname (when non-empty) and priority are applied even when the state change is refused
     * below.
     */
    public final void updateContactState(final String alias, int state, final int priority, final boolean b, final String nickname) {
        final ContactInfo contact;
        if ((contact = this.getContact(alias)) != null) {
            final int oldState = contact.state;
            if (!GraphicsUtils.isEmpty(nickname)) {
                contact.nickname = nickname;
            }
            contact.priority = priority;
            if (oldState != state) {
                // -1 leaves the state alone, and an enabled contact keeps its state unless b is
                // true.
                if (state == -1) {
                    return;
                }
                if (!b && contact.enabled) {
                    return;
                }
                if (!ContactInfo.isValidState(oldState) && ContactInfo.isValidState(state)) {
                    ++this.onlineCount;
                }
                else if (ContactInfo.isValidState(oldState) && !ContactInfo.isValidState(state)) {
                    --this.onlineCount;
                }
                contact.state = state;
            }
        }
    }
    
    public final void removeContact(final String alias) {
        if (this.entries.containsKey(alias)) {
            final ContactInfo removed;
            // Removing an online entry also sets state 0 on the unfiled contact with the same
            // display name, and lowers that contact's own group's count.
            if (ContactInfo.isValidState((removed = (ContactInfo)this.entries.remove(alias)).state)) {
                final ContactInfo contact;
                if ((contact = IM.getInstance().currentAccount.getContactList(false).getContact(removed.getDisplayName())) != null) {
                    if (ContactInfo.isValidState(contact.state)) {
                        --contact.group.onlineCount;
                    }
                    contact.state = 0;
                }
                --this.onlineCount;
            }
        }
    }
    
    public final void toggleVisibility() {
        if (this.visibility == 1) {
            IM.getInstance().currentAccount.getContactList(false).showOnlineFirst = false;
            this.visibility = 0;
        }
        else {
            this.visibility = 1;
        }
    }
    
    public final int getContactCount() {
        return this.entries.size();
    }
    
    /**
     * Example: 3 counted entries out of 10 gives "(3/10)".
     */
    public final String getCountLabel() {
        this.labelBuffer.delete(0, this.labelBuffer.length());
        this.labelBuffer.append('(').append(this.onlineCount).append('/');
        this.labelBuffer.append(this.entries.size()).append(')');
        return this.labelBuffer.toString();
    }
    
    /**
     * The count is reset along with the table so the label starts at (0/0).
     */
    public final void clearEntries() {
        this.entries.clear();
        this.onlineCount = 0;
    }
    
    public final ContactInfo getContact(final String alias) {
        return (ContactInfo)this.entries.get(alias);
    }
    
    public final Enumeration getEntries() {
        return this.entries.elements();
    }
}
