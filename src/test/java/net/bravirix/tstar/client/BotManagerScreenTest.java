/*
 * Drives the bot manager screen through scripted input to Host.run, which returns the run's text
 * output, and checks that output along with the screenshots the script asks for. Each script opens
 * the screen with key o, picks sidebar tabs through tab(i), and clicks controls at fixed GUI
 * coordinates. Replies are then checked for presence, for count, or for order by their index in
 * the output. The last test skips the host: it initializes the client mod, sets a debug path, and
 * counts the vertices one level render pass produces before and after a disconnect event.
 */
package net.bravirix.tstar.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.bravirix.tstar.Host;
import net.bravirix.tstar.TerminatorStarClientMod;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

// Clicks are in GUI units of the 960x540 window: sidebar tab i at (70, 52 + 24 i), Apply All at (835, 520).
class BotManagerScreenTest {
    /**
     * Footer button that sends every pending change; the settings test finds the screen's close
     * message before the replies this click produces.
     */
    private static final String APPLY_ALL = "click 835 520";

    /**
     * JUnit gives each test a fresh directory, which holds the world folder and every screenshot
     * file.
     */
    @TempDir
    Path dir;

    /**
     * Turns a sidebar index into a click line: tab 3 gives 52 + 72 = 124, so "click 70 124".
     */
    private static String tab(int i) {
        return "click 70 " + (52 + 24 * i);
    }

    @Test
    void keyOOpensTheScreenOnceAndEachTabShowsItsRows() throws Exception {
        // Expected texts for the eight tabs, index 0 to 7. Each one must appear on the first line
        // of that tab's screen-text dump.
        String[][] rows = {{"Names (comma-separated)", "Spawn Bots!"}, {"Teleport All Bots to Me", "No bot groups yet. Spawn bots first!"},
                {"Mob Targeting", "Debug A* Path"}, {"Node Cap (50 - 25000)", "Dijkstra"}, {"Max Health: 20 HP", "Target Mode"},
                {"Enable Vocals", "Playback Shaping"}, {"Refresh Library", "Saved Clips"}, {"A* Greediness (1.0 to 10.0)"}};
        // The second key o comes while the screen is already open; the count below requires that
        // it does not open a second screen.
        List<String> lines = new ArrayList<>(List.of("wait 5", "key o", "key o", "wait 2"));
        for (int i = 0; i < rows.length; i++) {
            // One click and one screenshot per tab, so the dump for tab i is the (i + 1)th piece
            // of the split below.
            lines.addAll(List.of(tab(i), "screenshot " + dir.resolve("tab" + i + ".png")));
        }
        String out = Host.run(dir.resolve("world"), lines.toArray(String[]::new));
        // With limit -1 the split keeps trailing empty pieces, so the piece count minus one equals
        // the number of occurrences, even when the text ends the output.
        assertEquals(1, out.split("Opened screen: T\\* Control Panel", -1).length - 1, out);
        // The text before the first dump is piece 0, so eight screenshots give nine pieces.
        String[] shots = out.split("\\[Client] Screen text: ");
        assertEquals(9, shots.length, out);
        for (int i = 0; i < rows.length; i++) {
            assertTrue(Files.size(dir.resolve("tab" + i + ".png")) > 0);
            // Only the first line of each dump is searched, so a row found further down would not
            // count.
            for (String row : rows[i]) assertTrue(shots[i + 1].lines().findFirst().orElseThrow().contains(row), "tab " + i + ": " + row);
        }
    }

    @Test
    void spawnerTabSpawnsTheTypedBots() throws Exception {
        // END and then ten backspaces erase up to ten characters left of the cursor, so any
        // existing text of that length is gone before the names are typed.
        List<String> lines = new ArrayList<>(List.of("wait 5", "key o", "wait 1", "click 800 114", "key END"));
        for (int i = 0; i < 10; i++) lines.add("key BACKSPACE");
        // The single backspace before "type 2" replaces a one-character count. Two names at two
        // bots each give one "Spawning 2" reply per group and four active bots.
        lines.addAll(List.of("type Alice,Bob", "click 800 138", "key BACKSPACE", "type 2",
                "click 400 40", "type x", "key BACKSPACE", "click 500 162", "click 500 162", // quick filter typed and erased
                "click 500 231", "click 550 410", "wait 40", "/bot list"));  // Phase Progression OFF, Spawn Bots!
        String out = Host.run(dir.resolve("world"), lines.toArray(String[]::new));
        assertTrue(out.contains("Spawn mode set to MANHUNT"), out);
        // Counted with the same limit -1 split as in the first test: one spawn reply for each of
        // the two names.
        assertEquals(2, out.split("Spawning 2 bot\\(s\\) on HARD", -1).length - 1, out);
        assertTrue(out.contains("Group 'Alice' role set to: HUNTER") && out.contains("Group 'Bob' role set to: HUNTER"), out);
        assertTrue(out.contains("[Client] Closed screen") && out.contains("Active bots: 4"), out);
        // The choice reaches the bots, created after the command once their skin look-up ends.
        CompoundTag saved = NbtIo.readCompressed(dir.resolve("world/data/tstar_persistent_bots.dat"), NbtAccounter.unlimitedHeap());
        // The Optional from getList makes the test fail outright if the file has no bots list.
        List<CompoundTag> bots = saved.getList("bots").orElseThrow();
        assertEquals(4, bots.size());
        // A default of true means a bot saved without the key fails as well, so each of the four
        // must store false explicitly.
        for (CompoundTag bot : bots) assertFalse(bot.getBooleanOr("phase_progression_enabled", true));
    }

    @Test
    void settingTabsApplyTheirValuesAndTheUnsavedCountReturnsToZero() throws Exception {
        // Five changes in four tabs: mob targeting, path mode, node cap, invincible and
        // greediness. The screen is reopened after Apply All so the final screenshot shows the
        // reset count.
        String out = Host.run(dir.resolve("world"), "wait 5", "key o", "wait 1",
                tab(2), "click 500 114",                                  // Settings: Mob Targeting ON
                tab(3), "click 796 100", "click 800 218", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE",
                "type 4000", "click 900 218", "wait 2",                   // A* Path: Dijkstra, Node Cap 4000 + Apply Cap
                tab(4), "click 300 304",                                  // Gameplay: Invincible ON
                tab(7), "click 920 78", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "type 3.5", // Advanced: greediness
                "screenshot " + dir.resolve("before.png"), APPLY_ALL, "wait 2", "key o", "wait 1", "screenshot " + dir.resolve("after.png"));
        // The reply to the Dijkstra click and the Apply Cap reply both come before the screen
        // shows five unsaved changes. Both controls therefore send at once, yet still count toward
        // Apply All.
        int applyCap = out.indexOf("A* node cap set to 4000");
        assertTrue(out.indexOf("Path mode set to DIJKSTRA") < applyCap && applyCap < out.indexOf("UNSAVED 5"), out);
        assertTrue(out.contains("Apply All (5)"), out);
        // The first close comes from Apply All, so any reply found after it was sent by that
        // click.
        int applied = out.indexOf("[Client] Closed screen");
        for (String reply : List.of("Mob targeting set to true", "A* Greediness set to 3.5", "Gameplay [botInvincible] = true")) {
            assertTrue(out.indexOf(reply) > applied, reply + "\n" + out);
        }
        // lastIndexOf is needed because the cap reply appears twice: once from Apply Cap and again
        // from Apply All.
        assertTrue(out.lastIndexOf("A* node cap set to 4000") > applied, out);
        // Looked for only after the close, that is in the reopened screen, where the unsaved count
        // has returned to zero.
        assertTrue(out.substring(applied).contains("ALL APPLIED"), out);
    }

    @Test
    void manageTabListsGroupsAndRunsTheirActions() throws Exception {
        // The player moves to 20 64 20 before opening the screen, so "spawnpoint here" must report
        // those coordinates.
        String out = Host.run(dir.resolve("world"), "wait 5", "/bot create Alice 1", "/bot create Bob 1", "wait 30", "tp 20 64 20",
                "key o", "wait 1", tab(1), "screenshot " + dir.resolve("manage.png"),
                "click 890 114", "click 900 172", "click 900 196",         // Teleport, Equip (Iron), Give
                "click 500 318", "click 275 390", "click 820 366",         // Alice: role, enemy Bob, spawnpoint here
                "click 925 262", "wait 2", "click 890 138", "wait 2", "/bot list"); // delete Alice, then Delete All
        assertTrue(out.contains("Alice (1 bots)") && out.contains("Bob (1 bots)"), out);
        // Teleport and equip act on both groups. Delete All runs after Alice's group is gone, so
        // it reports one bot.
        for (String reply : List.of("Teleported 2 bots to you.", "Equipped iron armor on all bots.", "Gave Diamond Sword to all bots.",
                "Group 'Alice' role set to: ESCAPE", "'Alice' and 'Bob' are now enemies.", "Group 'Alice' spawnpoint set to 20.0 64.0 20.0.",
                "Group 'Alice' deleted permanently.", "Permanently deleted 1 bots.", "Active bots: 0")) {
            assertTrue(out.contains(reply), reply + "\n" + out);
        }
    }

    @Test
    void footerTakesItsClicksAndAScrolledManageTabKeepsItsHeaderAndShowsTheLastGroup() throws Exception {
        // Done sits over Bob's rows, which are below the viewport. Closing the screen shows the
        // footer took the click rather than the row.
        String out = Host.run(dir.resolve("world"), "wait 5", "/bot create Alice 1", "/bot create Bob 1", "wait 30",
                "key o", "wait 1", tab(1), "click 905 520",                  // Done, over Bob's rows below the viewport
                "key o", "wait 1", "click 600 100", "scroll -30", "click 500 386", "click 890 114", "wait 2"); // Bob: role; Teleport
        int closed = out.indexOf("[Client] Closed screen");
        // The close must come after the first open and before the last one, so the reopen follows
        // a real close by Done.
        assertTrue(closed > 0 && closed < out.lastIndexOf("Opened screen"), out);
        assertTrue(out.contains("Group 'Bob' role set to: ESCAPE") && out.contains("Teleported 2 bots to you."), out);
    }

    @Test
    void aStarOverlayDrawsThePathOfABotWhileDebugIsOn() throws Exception {
        // A* debug is turned on through the Settings tab and Apply All. The player then moves 30
        // blocks away from the new bot before a command turns debug off again.
        String out = Host.run(dir.resolve("world"), "wait 5", "key o", "wait 1", tab(2), "click 500 234", APPLY_ALL, "wait 2",
                "/bot create Alice 1", "tp 30 64 0", "wait 40", "/bot settings debugastar false", "wait 5");
        int on = out.indexOf("A* Debug set to true"), off = out.indexOf("A* Debug set to false");
        assertTrue(on > 0 && off > on, out);
        // [1-9]\d* rejects a count of 0, so at least one overlay frame between the two replies
        // drew vertices.
        assertTrue(Pattern.compile("Level overlay: [1-9]\\d* vertices").matcher(out.substring(on, off)).find(), out);
        // After debug is off, some later frame must report an empty overlay.
        assertTrue(out.substring(off).contains("Level overlay: 0 vertices"), out);
    }

    @Test
    void disconnectClearsTheOverlay() {
        // Registers the client's event handlers, which the invokers below then call.
        new TerminatorStarClientMod().onInitializeClient();
        AStarDebugRenderer.setPath(UUID.randomUUID(), List.of(new BlockPos(0, 64, 0), new BlockPos(1, 64, 0)));
        assertTrue(renderedVertices() > 0);
        // Both arguments are null, so the disconnect handler must not need the client or its
        // handler to clear the path.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, null);
        assertEquals(0, renderedVertices());
    }

    /**
     * Runs one after-translucent-terrain pass into a fresh buffer source and returns how many
     * vertices the pass wrote.
     */
    private static int renderedVertices() {
        MultiBufferSource buffers = new MultiBufferSource();
        LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.invoker().afterTranslucentTerrain(new LevelRenderContext(new GameRenderer(), buffers));
        return buffers.takeVertexCount();
    }
}
