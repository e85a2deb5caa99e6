// Stand-in for Brigadier: small working replacement of Mojang's Brigadier (command parsing and dispatch).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>(null, null);

    // A literal registered again is merged into the existing one.
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        return root.addChild(command.build());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        // Brigadier keeps parse errors in a map and throws unknown-command errors while executing;
        // this stub carries one exception from parsing and rethrows it here.
        if (parse.getException() != null) throw parse.getException();
        CommandContext<S> context = parse.getContext();
        // Unlike Brigadier, which follows redirects and forks, this stub only runs the matched
        // node's command once.
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String input, S source) {
        return parseFrom(root, input, 0, source, new LinkedHashMap<>());
    }

    private ParseResults<S> parseFrom(CommandNode<S> node, String input, int cursor, S source, Map<String, Object> args) {
        if (cursor >= input.length()) {
            if (node != root && node.getCommand() != null) {
                return new ParseResults<>(new CommandContext<>(source, args, node.getCommand()), null);
            }
            return fail(node == root ? "Unknown command" : "Unknown or incomplete command", input, cursor);
        }
        if (node != root) {
            if (input.charAt(cursor) != ' ') {
                return fail("Expected whitespace to end one argument, but found trailing data", input, cursor);
            }
            cursor++;
        }
        int end = input.indexOf(' ', cursor);
        if (end < 0) end = input.length();
        CommandNode<S> literal = node.getChildren().get(input.substring(cursor, end));
        if (literal != null && literal.isLiteral() && literal.canUse(source)) {
            return parseFrom(literal, input, end, source, args);
        }
        ParseResults<S> best = null;
        for (CommandNode<S> child : node.getChildren().values()) {
            if (child.isLiteral() || !child.canUse(source)) continue;
            StringReader reader = new StringReader(input);
            reader.setCursor(cursor);
            ParseResults<S> result;
            try {
                Object value = child.getType().parse(reader);
                Map<String, Object> next = new LinkedHashMap<>(args);
                next.put(child.getName(), value);
                result = parseFrom(child, input, reader.getCursor(), source, next);
            } catch (CommandSyntaxException e) {
                result = new ParseResults<>(null, e);
            }
            if (result.getException() == null) return result;
            if (best == null || result.getException().getCursor() > best.getException().getCursor()) best = result;
        }
        if (best != null) return best;
        return fail(node == root ? "Unknown command" : "Incorrect argument for command", input, cursor);
    }

    private ParseResults<S> fail(String message, String input, int cursor) {
        return new ParseResults<>(null, new CommandSyntaxException(message, input, cursor));
    }
}
