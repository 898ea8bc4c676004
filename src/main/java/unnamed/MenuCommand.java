/*
 * Extends the LCDUI Command but keeps its own label, type and priority fields, which the
 * overriding getters return in place of the superclass values; longLabel starts null.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class MenuCommand extends Command {
    public String label;
    public String longLabel;
    public int commandType;
    public int priority;

    public MenuCommand(String label, int commandType, int priority) {
        super(label, null, commandType, priority);
        
        this.label = label;
        this.commandType = commandType;
        this.priority = priority;
    }

    public final int getCommandType() {
        return commandType;
    }

    public final String getLabel() {
        return label;
    }

    public final String getLongLabel() {
        return longLabel;
    }

    public final int getPriority() {
        return priority;
    }

    public final void setLabel(String label) {
        // A null label is ignored, so the previous label is kept.
        if (label != null) {
            this.label = label;
        }
    }

}
