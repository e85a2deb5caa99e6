// Stand-in for Minecraft 26.1 (net.minecraft.client): plain replacement so the mod runs without the game.
package net.minecraft.client.renderer.rendertype;

// The render types the client draws with.
public final class RenderTypes {
    private static final RenderType LINES_TRANSLUCENT = new RenderType();

    public static RenderType linesTranslucent() {
        return LINES_TRANSLUCENT;
    }
}
