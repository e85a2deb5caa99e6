// Stand-in for Brigadier: small working replacement of Mojang's Brigadier (command parsing and dispatch).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        // Never records a stack trace; Brigadier follows ENABLE_COMMAND_STACK_TRACES.
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    public int getCursor() { return cursor; }

    // Message followed by where in the input it happened, as "... at position N: text<--[HERE]".
    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (input == null || cursor < 0) return message;
        int at = Math.min(cursor, input.length());
        int from = Math.max(0, at - 10);
        return message + " at position " + at + ": " + (from > 0 ? "..." : "") + input.substring(from, at) + "<--[HERE]";
    }
}
