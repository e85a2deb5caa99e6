// Stand-in for Brigadier: small working replacement of Mojang's Brigadier (command parsing and dispatch).
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

// Outcome of CommandDispatcher.parse: a context ready to run, or the error that stopped the parse.
public class ParseResults<S> {
    private final CommandContext<S> context;
    private final CommandSyntaxException exception;

    ParseResults(CommandContext<S> context, CommandSyntaxException exception) {
        this.context = context;
        this.exception = exception;
    }

    public CommandContext<S> getContext() { return context; }
    /**
     * One exception, unlike Brigadier's per-node map.
     */
    public CommandSyntaxException getException() { return exception; }
}
