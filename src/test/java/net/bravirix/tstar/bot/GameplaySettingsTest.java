package net.bravirix.tstar.bot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.HostExample;
import net.bravirix.tstar.Host;
import net.bravirix.tstar.api.TerminatorStarAPI;

class GameplaySettingsTest {
    @TempDir
    Path dir;

    @Test
    void newBotsGetTheSetHealthAndHoldTheGivenItem() throws Exception {
        String out = Host.run(dir.resolve("world"), "wait 5", "/bot gameplay bothealth 40", "/bot create Alice",
                "wait 20", "/bot give minecraft:diamond_sword", "wait 40", "entities");
        assertTrue(out.contains("Gave Diamond Sword to all bots."), out);
        assertTrue(Pattern.compile("Alice \\[.*health 40\\.0 holding Diamond Sword").matcher(out).find(), out);
    }

    @Test
    void redistributionFollowsItsSetting() throws Exception {
        assertTrue(botX("false") < 100, "a bot stays behind while redistribution is off");
        assertTrue(botX("true") > 150, "a bot far behind is moved near the player");
    }

    @Test
    void dynamicAStarAdjustsTheNodeCapFromTheBotsCalculations() throws Exception {
        AtomicInteger cap = new AtomicInteger();
        HostExample.EXTRA_INPUT.put("cap", () -> cap.set(((BotManagerImpl) TerminatorStarAPI.getBotManager()).getAStarNodeCap()));
        String input = String.join("\n", "wait 5", "/bot settings astar dynamic true", "/bot create Alice", "wait 20",
                "tp 40 64 0", "wait 80", "cap");
        HostExample.run(dir.resolve("world"), new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        assertTrue(cap.get() > 2500, "fast calculations raise the cap from 2500: " + cap.get());
    }

    private double botX(String allow) throws Exception {
        String out = Host.run(dir.resolve("world-" + allow), "wait 5", "/bot gameplay allowpearl false",
                "/bot gameplay redistdistance 20", "/bot gameplay allowredistribution " + allow,
                "/bot create Alice", "wait 20", "tp 300 64 0", "wait 100", "entities");
        Matcher bot = Pattern.compile("Alice \\[minecraft:overworld\\] (-?[\\d.]+) ").matcher(out);
        assertTrue(bot.find(), out);
        return Double.parseDouble(bot.group(1));
    }
}
