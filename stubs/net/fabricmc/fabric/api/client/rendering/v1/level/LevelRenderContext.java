// Stand-in for Fabric API/Loader: plain replacement so the mod runs without Fabric.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;

// What a level render listener draws with.
public record LevelRenderContext(GameRenderer gameRenderer, MultiBufferSource bufferSource) {
}
