/*
 * Holds the mutable settings of one named bot group: its role, whether it tracks players, which
 * groups it treats as enemies, optional allowed mob targets, an optional spawnpoint and a phase
 * progression switch. The constructor sets the defaults: hunter role, tracking and progression on,
 * and no enemies, target filter or spawnpoint.
 */
package net.bravirix.tstar.bot;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

public class BotGroup {
    private final String groupName;
    private BotRole role;
    private boolean canTrackPlayers;
    /**
     * Enemy links are one-way names: addEnemy changes only this group, so two groups fight both
     * ways only if each lists the other.
     */
    private final Set<String> enemyGroups;
    /**
     * Null by default, which is distinct from an empty set; the setter keeps the caller's set
     * itself.
     */
    private Set<String> allowedMobTargets;
    private Vec3 spawnpoint;
    private boolean phaseProgressionEnabled;

    public BotGroup(String groupName) {
        this.groupName = groupName;
        this.role = BotRole.HUNTER;
        this.canTrackPlayers = true;
        this.enemyGroups = new HashSet<>();
        this.allowedMobTargets = null;
        this.spawnpoint = null;
        this.phaseProgressionEnabled = true;
    }

    public String getGroupName() {
        return groupName;
    }

    public BotRole getRole() {
        return role;
    }

    public void setRole(BotRole role) {
        this.role = role;
    }

    public boolean canTrackPlayers() {
        return canTrackPlayers;
    }

    public void setCanTrackPlayers(boolean canTrackPlayers) {
        this.canTrackPlayers = canTrackPlayers;
    }

    /**
     * Returns the live set, so changes made by a caller alter this group's enemies.
     */
    public Set<String> getEnemyGroups() {
        return enemyGroups;
    }

    public void addEnemy(String otherGroupName) {
        this.enemyGroups.add(otherGroupName);
    }

    public void removeEnemy(String otherGroupName) {
        this.enemyGroups.remove(otherGroupName);
    }

    public boolean isEnemy(String otherGroupName) {
        return this.enemyGroups.contains(otherGroupName);
    }

    public Set<String> getAllowedMobTargets() {
        return allowedMobTargets;
    }

    public void setAllowedMobTargets(Set<String> allowedMobTargets) {
        this.allowedMobTargets = allowedMobTargets;
    }

    public Vec3 getSpawnpoint() {
        return spawnpoint;
    }

    public void setSpawnpoint(Vec3 spawnpoint) {
        this.spawnpoint = spawnpoint;
    }

    public boolean isPhaseProgressionEnabled() {
        return phaseProgressionEnabled;
    }

    public void setPhaseProgressionEnabled(boolean phaseProgressionEnabled) {
        this.phaseProgressionEnabled = phaseProgressionEnabled;
    }
}
