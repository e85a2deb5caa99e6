// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.scores;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

// A scoreboard team: a name and its members' names (kept by ServerScoreboard); its colour shows nowhere here.
public class PlayerTeam {
    private final String name;
    private final Set<String> players = new HashSet<>();

    public PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Set<String> getPlayers() {
        return players;
    }

    public void setColor(ChatFormatting color) {
    }
}
