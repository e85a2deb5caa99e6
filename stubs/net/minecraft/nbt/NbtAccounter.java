// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
// Limits how many bytes a read may take.
package net.minecraft.nbt;

public final class NbtAccounter {
    private final long maxBytes;

    /**
     * Only a byte cap is held here. The game's accounter also caps nesting depth, at 512 for
     * unlimitedHeap().
     */
    private NbtAccounter(long maxBytes) { this.maxBytes = maxBytes; }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }

    long maxBytes() { return maxBytes; }
}
