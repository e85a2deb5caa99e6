// Stand-in for Minecraft 26.1 (net.minecraft.client): plain replacement so the mod runs without the game.
package net.minecraft.client.renderer.rendertype;

// A way of drawing geometry (lines, quads, ...); buffers are handed out per render type.
public final class RenderType {
    RenderType() {
    }
}
