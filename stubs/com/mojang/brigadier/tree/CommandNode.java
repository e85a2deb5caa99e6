// Stand-in for Brigadier: small working replacement of Mojang's Brigadier (command parsing and dispatch).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

// One node of the command tree: a literal word (type == null) or a typed argument.
public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;
    private Predicate<S> requirement = s -> true;
    private SuggestionProvider<S> suggestions;

    public CommandNode(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() { return name; }
    public ArgumentType<?> getType() { return type; }
    public boolean isLiteral() { return type == null; }
    public Map<String, CommandNode<S>> getChildren() { return children; }
    public Command<S> getCommand() { return command; }
    public void setCommand(Command<S> command) { this.command = command; }
    public void setRequirement(Predicate<S> requirement) { this.requirement = requirement; }
    public void setSuggestions(SuggestionProvider<S> suggestions) { this.suggestions = suggestions; }
    public boolean canUse(S source) { return requirement.test(source); }

    // Adds a child; a child of the same name already there takes the new command and children.
    public CommandNode<S> addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return node;
        }
        if (node.command != null) existing.command = node.command;
        for (CommandNode<S> child : node.children.values()) existing.addChild(child);
        return existing;
    }
}
