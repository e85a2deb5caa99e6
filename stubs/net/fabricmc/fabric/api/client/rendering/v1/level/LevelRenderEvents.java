// Stand-in for Fabric API/Loader: plain replacement so the mod runs without Fabric.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelRenderEvents {
    // Fired each frame after the translucent terrain is drawn.
    public static final Event<AfterTranslucentTerrain> AFTER_TRANSLUCENT_TERRAIN = new Event<>(listeners -> context -> {
        for (AfterTranslucentTerrain l : listeners) l.afterTranslucentTerrain(context);
    });

    @FunctionalInterface
    public interface AfterTranslucentTerrain {
        void afterTranslucentTerrain(LevelRenderContext context);
    }
}
