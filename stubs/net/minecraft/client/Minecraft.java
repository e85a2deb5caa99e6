// Stand-in for Minecraft 26.1 (net.minecraft.client): plain replacement so the mod runs without the game.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

// The client singleton: open screen, local player, connection to the integrated server.
// The host drives it: joinIntegratedServer, tick() once per game tick, handleInputLine for the
// player's key/mouse/text/screenshot input, disconnect() at the end.
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    // A 1920x1080 window at GUI scale 2.
    private static final int GUI_WIDTH = 960;
    private static final int GUI_HEIGHT = 540;
    private static final int GUI_SCALE = 2;
    private static final Map<String, Integer> KEY_NAMES = Map.ofEntries(
            Map.entry("SPACE", 32), Map.entry("ESCAPE", 256), Map.entry("ESC", 256), Map.entry("ENTER", 257),
            Map.entry("TAB", 258), Map.entry("BACKSPACE", 259), Map.entry("INSERT", 260), Map.entry("DELETE", 261),
            Map.entry("RIGHT", 262), Map.entry("LEFT", 263), Map.entry("DOWN", 264), Map.entry("UP", 265),
            Map.entry("PAGE_UP", 266), Map.entry("PAGE_DOWN", 267), Map.entry("HOME", 268), Map.entry("END", 269));

    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();
    private final SoundManager soundManager = new SoundManager();
    private final MultiBufferSource bufferSource = new MultiBufferSource();
    public File gameDirectory = new File(".");
    public Screen screen;
    public LocalPlayer player;
    private MinecraftServer singleplayerServer;
    private ClientPacketListener connection;
    private double mouseX;
    private double mouseY;
    private int overlayVertices;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void setScreen(Screen newScreen) {
        screen = newScreen;
        if (newScreen != null) {
            newScreen.init(GUI_WIDTH, GUI_HEIGHT);
            System.out.println("[Client] Opened screen: " + newScreen.getTitle().getString());
        } else {
            System.out.println("[Client] Closed screen");
        }
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public boolean isLocalServer() {
        return singleplayerServer != null;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    // Host: the local player has joined the integrated server (the game directory is the server's).
    public void joinIntegratedServer(MinecraftServer server, ServerPlayer serverPlayer) {
        singleplayerServer = server;
        gameDirectory = server.getServerDirectory().toFile();
        connection = new ClientPacketListener(server, serverPlayer);
        player = new LocalPlayer(serverPlayer);
    }

    // Host: one client tick (screen tick, END_CLIENT_TICK), then one frame of the level; prints what the
    // level overlays drew (vertices) whenever it changes from the frame before.
    public void tick() {
        if (screen != null) screen.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        if (player != null) {
            LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.invoker()
                    .afterTranslucentTerrain(new LevelRenderContext(gameRenderer, bufferSource));
            int drawn = bufferSource.takeVertexCount();
            if (drawn != overlayVertices) System.out.println("[Client] Level overlay: " + drawn + " vertices");
            overlayVertices = drawn;
        }
    }

    // Host: leave the world (fires DISCONNECT).
    public void disconnect() {
        if (connection == null) return;
        if (screen != null) setScreen(null);
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        connection = null;
        player = null;
        singleplayerServer = null;
    }

    // Host: `key K`, `click X Y`, `scroll D`, `type TEXT`, `screenshot FILE`, `clipboard TEXT`; false if the line is none of these.
    public boolean handleInputLine(String line) {
        String trimmed = line.trim();
        int sp = trimmed.indexOf(' ');
        String verb = sp < 0 ? trimmed : trimmed.substring(0, sp);
        String arg = sp < 0 ? "" : trimmed.substring(sp + 1).trim();
        try {
            switch (verb) {
                case "key" -> pressKey(arg);
                case "click" -> {
                    String[] xy = arg.split("\\s+");
                    click(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
                }
                case "scroll" -> scroll(Double.parseDouble(arg));
                case "type" -> {
                    String raw = line.stripLeading();
                    type(raw.length() > verb.length() + 1 ? raw.substring(verb.length() + 1) : "");
                }
                case "screenshot" -> screenshot(arg);
                case "clipboard" -> keyboardHandler.setClipboard(arg);
                default -> {
                    return false;
                }
            }
        } catch (RuntimeException e) {
            System.out.println("[Client] Bad input '" + trimmed + "': " + e);
        }
        return true;
    }

    // With a screen open the key goes to it; otherwise to the key mappings.
    private void pressKey(String name) {
        int code = keyCode(name);
        if (code < 0) {
            System.out.println("[Client] Unknown key: " + name);
            return;
        }
        if (screen != null) {
            screen.keyPressed(new KeyEvent(code));
        } else {
            KeyMapping.click(code);
        }
    }

    // GLFW key code: a single letter/digit/symbol is its upper-case character, else a key name, else a number.
    private static int keyCode(String name) {
        if (name.length() == 1) return Character.toUpperCase(name.charAt(0));
        Integer named = KEY_NAMES.get(name.toUpperCase(Locale.ROOT));
        if (named != null) return named;
        if (name.matches("(?i)F([1-9]|1[0-2])")) return 289 + Integer.parseInt(name.substring(1));
        try {
            return Integer.parseInt(name);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void click(double x, double y) {
        mouseX = x;
        mouseY = y;
        if (screen == null) return;
        frame(); // the player clicks on what the last frame showed
        screen.mouseClicked(new MouseButtonEvent(x, y, 0), false);
    }

    private void scroll(double amount) {
        if (screen != null) screen.mouseScrolled(mouseX, mouseY, 0, amount);
    }

    private void type(String text) {
        if (screen == null) return;
        text.codePoints().forEach(cp -> screen.charTyped(cp));
    }

    // One frame: the open screen drawn over a black world.
    private GuiGraphicsExtractor frame() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(GUI_WIDTH, GUI_HEIGHT, GUI_SCALE);
        g.fill(0, 0, GUI_WIDTH, GUI_HEIGHT, 0xFF000000);
        if (screen != null) {
            screen.extractBackground(g, (int) mouseX, (int) mouseY, 0f);
            screen.extractRenderState(g, (int) mouseX, (int) mouseY, 0f);
        }
        return g;
    }

    // Draws a frame, saves it as PNG and prints the texts it shows.
    private void screenshot(String fileName) {
        GuiGraphicsExtractor g = frame();
        File file = new File(fileName);
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) parent.mkdirs();
            ImageIO.write(g.image(), "png", file);
            System.out.println("[Client] Saved screenshot as " + file.getPath());
            System.out.println("[Client] Screen text: " + String.join(" | ", g.texts()));
        } catch (IOException e) {
            System.out.println("[Client] Couldn't save screenshot " + file.getPath() + ": " + e.getMessage());
        }
    }
}
