// Stand-in for Brigadier: small working replacement of Mojang's Brigadier (command parsing and dispatch).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private enum Kind { WORD, QUOTABLE, GREEDY }

    private final Kind kind;

    private StringArgumentType(Kind kind) { this.kind = kind; }

    public static StringArgumentType word() { return new StringArgumentType(Kind.WORD); }
    public static StringArgumentType string() { return new StringArgumentType(Kind.QUOTABLE); }
    public static StringArgumentType greedyString() { return new StringArgumentType(Kind.GREEDY); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String value;
        if (kind == Kind.GREEDY) {
            value = reader.getRemaining();
            reader.setCursor(reader.getString().length());
        } else if (kind == Kind.WORD) {
            value = reader.readUnquotedString();
        } else {
            value = reader.readString();
        }
        // Brigadier returns an empty string here; this stub throws "Expected string" when nothing
        // was read.
        if (value.isEmpty() && reader.getCursor() == start) {
            throw new CommandSyntaxException("Expected string", reader.getString(), start);
        }
        return value;
    }
}
