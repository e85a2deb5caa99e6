// Stand-in for DataFixerUpper (com.mojang.datafixers.util.Pair): plain replacement so the mod runs without the game.
package com.mojang.datafixers.util;

public class Pair<F, S> {
    public Pair(F first, S second) {
    }
}
