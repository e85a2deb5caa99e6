// Stand-in for Brigadier: small working replacement of Mojang's Brigadier (command parsing and dispatch).
package com.mojang.brigadier.suggestion;

import java.util.List;

// The suggested texts for the word being typed.
public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) { this.list = list; }
}
