/*
 * Holds one contact's names, state code and ranking values, and turns them into text for display.
 * Names resolve by fallback: the display name tries alias then defaultName, and the title tries
 * nickname first. State codes 0 to 6 map to localized status text through the shared IM instance
 * for a given account. markUpdated stamps the current time.
 */
package unnamed;

import ts.im.ui.IM;

public final class ContactInfo {
    public String alias;
    public String nickname;
    public ContactEntry group = null;
    public int state;
    public int priority;
    public int level;
    public boolean enabled;
    public String defaultName;
    public long lastUpdated = 0L;

    public ContactInfo(ContactEntry group, String alias, String nickname, int state) {
        // Delegates with lastUpdated 0, the same value the field starts with.
        this(group, alias, nickname, state, 0L);
    }

    /**
     * The alias is passed through IM.decodeAlias before it is stored. Priority and level
     * always start at 7 and 4, and defaultName starts null.
     */
    public ContactInfo(ContactEntry group, String alias, String nickname, int state, long lastUpdated) {
        this.group = group;
        this.alias = IM.decodeAlias(alias);
        this.nickname = nickname;
        this.state = state;
        this.priority = 7;
        this.level = 4;
        this.lastUpdated = lastUpdated;
    }

    public static final boolean isValidState(int status) {
        // Accepts only 1, 2, 4 and 6; codes 0, 3 and 5 have status text below but are rejected
        // here.
        return status == 1 || status == 2 || status == 4 || status == 6;
    }

    public final boolean isIdle() {
        return this.state == 0;
    }

    public final String getStatusText(Account account) {
        IM im = IM.getInstance();
        int status = this.state;

        switch (status) {
            case 0: return im.localizedText(StringKeys.statusText0, account);
            case 1: return im.localizedText(StringKeys.statusText1, account);
            case 2: return im.localizedText(StringKeys.statusText2, account);
            case 3: return im.localizedText(StringKeys.statusText3, account);
            case 4: return im.localizedText(StringKeys.statusText4, account);
            case 5: return im.localizedText(StringKeys.statusText5, account);
            case 6: return im.localizedText(StringKeys.statusText6, account);
            // Codes outside 0 to 6 give null, so callers must handle missing text.
            default: return null;
        }
    }

    public final String getDisplayName() {
        // An empty alias falls back to defaultName, which stays null unless assigned elsewhere,
        // since no constructor sets it.
        if (!GraphicsUtils.isEmpty(this.alias)) {
            return this.alias;
        } else {
            return this.defaultName;
        }
    }

    public final String getTitle() {
        // Nickname wins, so nickname "Bo" with alias "Robert" gives "Bo" here while getDisplayName
        // gives "Robert".
        if (!GraphicsUtils.isEmpty(this.nickname)) {
            return this.nickname;
        } else if (!GraphicsUtils.isEmpty(this.alias)) {
            return this.alias;
        } else {
            return this.defaultName;
        }
    }

    public final void markUpdated() {
        // Wall-clock milliseconds; replaces the value given to the constructor.
        this.lastUpdated = System.currentTimeMillis();
    }
}
