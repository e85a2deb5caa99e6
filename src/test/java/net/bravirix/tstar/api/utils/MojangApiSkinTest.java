/*
 * Checks skin fetching for created bots against a local profile server started from a players
 * file. A known name is fetched once and then reused from a cache, while a failed lookup still
 * spawns the bot without a skin. The server's URL goes to the host as both the API and session
 * endpoint through system properties, and only the host's printed output is checked.
 */
package net.bravirix.tstar.api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.MojangProfileServer;
import net.bravirix.tstar.Host;

class MojangApiSkinTest {
    @TempDir
    Path dir;

    @Test
    void knownPlayersSkinIsFetchedOnceThenCachedAndUnknownPlayerSpawnsWithout() throws Exception {
        // One known player per line; Nobody is not listed, so its lookup fails.
        Path players = Files.writeString(dir.resolve("players.txt"),
                "Alice 0f6b3d4e5a2c4b1e9d8f7a6b5c4d3e2f dGV4dHVyZXM= c2lnbmF0dXJl\n");
        // Port 0 lets the system pick a free port, which is read back from the server's address
        // below.
        HttpServer profiles = MojangProfileServer.start(0, players);
        try {
            String url = "http://127.0.0.1:" + profiles.getAddress().getPort();
            String out = Host.run(dir.resolve("world"),
                    List.of("-Dtstar.mojang.apiUrl=" + url, "-Dtstar.mojang.sessionUrl=" + url),
                    "wait 5", "/bot create Alice", "wait 40", "/bot create Alice", "/bot create Nobody", "wait 40", "/bot list");
            assertTrue(out.contains("[Fetch Skin] Skin ready for 'Alice'. Spawning bots."), out);
            // An equal first and last index means the fetch message appears exactly once across
            // both creates of Alice, so the second create used the cache.
            assertEquals(out.indexOf("Fetching skin for 'Alice'"), out.lastIndexOf("Fetching skin for 'Alice'"), "second create uses the cache: " + out);
            assertTrue(out.contains("[Fetch Skin] Failed for 'Nobody'. Spawning without skin."), out);
            // Two Alice bots and one Nobody make three, so the failed fetch still spawned a bot.
            assertTrue(out.contains("Active bots: 3"), out);
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            profiles.stop(0);
        }
    }

    @Test
    void unreachableServiceSpawnsWithoutSkin() throws Exception {
        // With no endpoint properties passed, the fetch is expected to fail, and the bot must
        // still appear in the list.
        String out = Host.run(dir.resolve("world"), "wait 5", "/bot create Nobody", "wait 20", "/bot list");
        assertTrue(out.contains("[Fetch Skin] Failed for 'Nobody'. Spawning without skin."), out);
        assertTrue(out.contains("Active bots: 1"), out);
    }
}
