// Stand-in for DataFixerUpper (com.mojang.datafixers.util.Pair): plain replacement so the mod runs without the game.
package com.mojang.datafixers.util;

public class Pair<F, S> {
    private final F first;
    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public String toString() { return "(" + first + ", " + second + ")"; }
}
