// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.scores.PlayerTeam;

// The server's teams, and which team each member (player name) belongs to.
public class ServerScoreboard {
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByMember = new HashMap<>();

    public PlayerTeam getPlayerTeam(String name) {
        return teams.get(name);
    }

    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam team = new PlayerTeam(name);
        teams.put(name, team);
        return team;
    }

    public PlayerTeam getPlayersTeam(String member) {
        return teamsByMember.get(member);
    }

    /**
     * Minecraft's ServerScoreboard also sends each team change to connected players and marks the
     * scoreboard for saving; in this stub only the two maps change.
     */
    public boolean addPlayerToTeam(String member, PlayerTeam team) {
        PlayerTeam old = teamsByMember.get(member);
        if (old == team) return false;
        if (old != null) old.getPlayers().remove(member);
        teamsByMember.put(member, team);
        team.getPlayers().add(member);
        return true;
    }

    public void removePlayerFromTeam(String member, PlayerTeam team) {
        if (teamsByMember.get(member) != team) {
            throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.getName() + "'.");
        }
        teamsByMember.remove(member);
        team.getPlayers().remove(member);
    }
}
