/*
 * Maps each gear persistence mode to the lowercase string used as its command value, and parses
 * such strings back into a mode.
 */
package net.bravirix.tstar.bot;

public enum GearPersistenceMode {
    KEEP_ON_RESPAWN_NO_DROP("keep_on_respawn_no_drop"),
    KEEP_AND_DROP("keep_and_drop"),
    DROP_AND_LOSE("drop_and_lose");

    private final String commandValue;

    GearPersistenceMode(String commandValue) {
        this.commandValue = commandValue;
    }

    public String getCommandValue() {
        return commandValue;
    }

    /**
     * Case is ignored, so "Drop_And_Lose" gives DROP_AND_LOSE; null or any unmatched string falls
     * back to KEEP_ON_RESPAWN_NO_DROP.
     */
    public static GearPersistenceMode fromCommandValue(String value) {
        if (value == null) {
            return KEEP_ON_RESPAWN_NO_DROP;
        }
        for (GearPersistenceMode mode : values()) {
            if (mode.commandValue.equalsIgnoreCase(value)) {
                return mode;
            }
        }
        return KEEP_ON_RESPAWN_NO_DROP;
    }
}
