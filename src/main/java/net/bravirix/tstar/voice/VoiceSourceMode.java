/*
 * Lists the three clip sources, each with the lowercase value used in commands and a display
 * label; fromCommand maps command text back and falls back to IN_GAME_RECORDING for null or
 * unknown text.
 */
package net.bravirix.tstar.voice;

import java.util.Locale;

public enum VoiceSourceMode {
    IN_GAME_RECORDING("in_game_recording", "In-Game Recording"),
    LOCAL_RECORDING("local_recording", "Local Recording"),
    UPLOAD("upload", "Upload");

    private final String commandValue;
    private final String label;

    VoiceSourceMode(String commandValue, String label) {
        this.commandValue = commandValue;
        this.label = label;
    }

    public String getCommandValue() {
        return commandValue;
    }

    public String getLabel() {
        return label;
    }

    public static VoiceSourceMode fromCommand(String rawValue) {
        if (rawValue == null) {
            return IN_GAME_RECORDING;
        }
        // Example: " Upload " trims and lower-cases to "upload", which gives UPLOAD.
        String value = rawValue.trim().toLowerCase(Locale.ROOT);
        for (VoiceSourceMode mode : values()) {
            if (mode.commandValue.equals(value)) {
                return mode;
            }
        }
        return IN_GAME_RECORDING;
    }
}
