package net.bravirix.tstar;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.bravirix.tstar.client.AStarDebugRenderer;
import net.bravirix.tstar.client.gui.BotManagerScreen;
import org.lwjgl.glfw.GLFW;

/**
 * Client-side entrypoint for Terminator*.
 *
 * Features:
 * - Keybind (O) to open the Bot Manager GUI
 * - A* path visualization rendering
 */
@Environment(EnvType.CLIENT)
public class TerminatorStarClientMod implements ClientModInitializer {

    // Config keybind — default O (Minecraft key code 79)
    private static KeyMapping openGuiKey;

    @Override
    public void onInitializeClient() {

        // Register the keybind
        openGuiKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "Open T* Menu",
                GLFW.GLFW_KEY_O,
                KeyMapping.Category.MISC
        ));

        // Listen for key presses
        ClientTickEvents.END_CLIENT_TICK.register((Minecraft client) -> {
            while (openGuiKey.consumeClick()) {
                if (client.screen == null) {
                    client.setScreen(new BotManagerScreen());
                }
            }
        });

        // Render A* path visualization after translucent terrain
        LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.register(AStarDebugRenderer::render);

        // Clear bot render data when disconnecting
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> AStarDebugRenderer.clearEverything());
    }
}
